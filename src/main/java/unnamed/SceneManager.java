/*
 * Builds a list of scenes from a stage resource and runs one current scene at a time. loadScenes
 * turns each section of StageLoader resource 2 + sceneIndex into an ActionSink, adding first-table
 * entries as steps and second-table entries as conditions. All scenes share one EventCondition and
 * one ScriptRunner. A scene becomes current through selectScene or selectFirstReady, and
 * tickCurrent drops it once it reports done.
 */
package unnamed;

import java.util.Vector;

public final class SceneManager
        implements LayoutConstants {

	private EventCondition evaluator = null;
	private ScriptRunner runner = null;
	private Vector scenes = null;
	private ActionSink currentScene = null;
	public boolean visible = false;

	public SceneManager() {
		GameSession.getInstance();
		evaluator = new EventCondition();
		runner = new ScriptRunner();
		scenes = new Vector();
		currentScene = null;
	}

	public final void clear() {
		scenes.removeAllElements();
		currentScene = null;
	}

	public final void loadScenes(int sceneIndex) {
		int startIndex = 0;
		// Scene resources start at index 2, so sceneIndex 0 reads resource 2. New scenes are
		// appended to any already loaded.
		StageLoader config = (StageLoader) SpriteLibrary.getInstance().getResource(2 + sceneIndex);
		SpriteTable[] sections = config.sections;
		int count = sections.length;
		for (int i = startIndex; i < count; i++) {
			ActionSink scene = new ActionSink(evaluator, runner);
			for (int j = 0; j < sections[i].firstTable.length; j++) {
				scene.addStep(sections[i].firstTable[j]);
			}
			for (int j = 0; j < sections[i].secondTable.length; j++) {
				scene.addCondition(sections[i].secondTable[j]);
			}
			scenes.addElement(scene);
		}
	}

	public final boolean hasCurrent() {
		if (currentScene != null) {
			return true;
		}
		return false;
	}

	public final void selectScene(int index) {
		// An out-of-range index is ignored and leaves the current scene unchanged.
		if (0 > index || index >= scenes.size()) {
			return;
		}
		ActionSink scene = (ActionSink) scenes.elementAt(index);
		scene.activate();
		currentScene = scene;
		currentScene.select(0);
	}

	public final void selectFirstReady() {
		// Scenes are checked in list order and the first ready one becomes current. If none is
		// ready, currentScene stays as it was.
		for (int i = 0; i < scenes.size(); i++) {
			ActionSink scene = (ActionSink) scenes.elementAt(i);
			scene.checkConditions();
			if (scene.isReady()) {
				currentScene = scene;
				currentScene.select(0);
				return;
			}
		}
	}

	public final void startCurrent() {
		// Like every current-scene method except removePending, this needs hasCurrent() to be
		// true; with no current scene it throws NullPointerException.
		currentScene.dispatchInput();
	}

	public final void tickCurrent() {
		currentScene.run();
		// The scene's done flag is cleared before it stops being current.
		if (currentScene != null && currentScene.done) {
			currentScene.clearDone();
			currentScene = null;
		}
	}

	public final boolean isCurrentFinished() {
		return currentScene.isCurrentConfirm();
	}

	public final void pauseCurrent() {
		currentScene.finishCurrent();
	}

	public final void resumeCurrent() {
		currentScene.cancelCurrent();
	}

	public final boolean isCurrentActive() {
		return currentScene.tryConsumeCurrent();
	}

	public final void renderCurrent(Painter g) {
		currentScene.draw(g);
	}

	public final void removePending(int index) {
		if (currentScene != null) {
			currentScene.removePending(index);
		}
	}
}
