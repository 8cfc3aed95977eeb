package unnamed;

import java.util.Vector;

public final class SceneManager
        implements Layout, Interactive {

	private Theme theme = null;
	private ScriptRunner assets = null;
	private Vector scenes = null;
	private ActionSink currentScene = null;
	public boolean visible = false;

	public SceneManager() {
		GameSession.getInstance();
		theme = new Theme();
		assets = new ScriptRunner();
		scenes = new Vector();
		currentScene = null;
	}

	public final void clear() {
		scenes.removeAllElements();
		currentScene = null;
	}

	/**
	 * Uses resource 2 + sceneIndex. Scenes are appended to any already loaded, so call clear first
	 * for a fresh set.
	 */
	public final void loadScenes(int sceneIndex) {
		int startIndex = 0;
		StageLoader config = (StageLoader) SpriteLibrary.getInstance().getResource(2 + sceneIndex);
		LevelSection[] sections = config.sections;
		int count = sections.length;
		for (int i = startIndex; i < count; i++) {
			ActionSink escene = new ActionSink(theme, assets);
			for (int j = 0; j < sections[i].firstTable.length; j++) {
				escene.addCommand(sections[i].firstTable[j]);
			}
			for (int j = 0; j < sections[i].secondTable.length; j++) {
				escene.addOption(sections[i].secondTable[j]);
			}
			scenes.addElement(escene);
		}
	}

	public final boolean hasCurrent() {
		if (currentScene != null) {
			return true;
		}
		return false;
	}

	public final void selectScene(int index) {
		// Indexes outside the list are ignored and the current scene is kept.
		if (0 > index || index >= scenes.size()) {
			return;
		}
		ActionSink scene = (ActionSink) scenes.elementAt(index);
		scene.reset();
		currentScene = scene;
		currentScene.enter(0);
	}

	/**
	 * Each scene is prepared in order until one is ready. If none is, currentScene stays as it
	 * was.
	 */
	public final void selectFirstReady() {
		for (int i = 0; i < scenes.size(); i++) {
			ActionSink scene = (ActionSink) scenes.elementAt(i);
			scene.prepare();
			if (scene.isReady()) {
				currentScene = scene;
				currentScene.enter(0);
				return;
			}
		}
	}

	/**
	 * This and the methods below assume hasCurrent() is true.
	 */
	public final void startCurrent() {
		currentScene.start();
	}

	public final void tickCurrent() {
		currentScene.tick();
		// Once finished, the scene is released and dropped, so hasCurrent turns false.
		if (currentScene != null && currentScene.finished) {
			currentScene.release();
			currentScene = null;
		}
	}

	public final boolean isCurrentFinished() {
		return currentScene.isFinished();
	}

	public final void pauseCurrent() {
		currentScene.pause();
	}

	public final void resumeCurrent() {
		currentScene.resume();
	}

	public final boolean isCurrentActive() {
		return currentScene.isActive();
	}

	public final void renderCurrent(Painter g) {
		currentScene.render(g);
	}
}
