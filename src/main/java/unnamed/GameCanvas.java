/*
 * Runs the game loop on a MIDP Canvas through a single shared instance. startOrResume puts the
 * canvas on the display and starts a thread. Each pass of that thread's run loop updates
 * GameState, repaints and sleeps, until stopRunning clears the running flag. Key events go to
 * GameState, which calls back mapKeyCode to turn a raw key code into a keypad bit in keyMask and
 * an action bit in gameActionMask. paint hands the Graphics to the shared Painter and lets
 * GameState draw, while hideNotify and showNotify pause and resume the state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	private boolean painting;
	public Painter surface;
	public TextMetrics font;
	private static MIDlet midlet;
	private GameState gameState;
	public int screenWidth;
	public int screenHeight;
	private static GameCanvas instance = null;
	public int targetFps;
	private long frameStart;
	private boolean running;

	public GameCanvas() {
		gameState = GameState.getInstance();
	}

	public static final GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * A call made while already running only resumes. The midlet, screen and thread are set up
	 * once, and runtime errors during start-up are dropped.
	 */
	public final void startOrResume(MIDlet midlet) {
		try {
			if (!running) {
				GameCanvas.midlet = midlet;
				initScreen();
				Display.getDisplay(GameCanvas.midlet).setCurrent(this);
				running = true;
				Thread mainThread = new Thread(this);
				mainThread.start();
			} else {
				resumeGame();
			}
		} catch (RuntimeException rx) {
		}
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		resumeGame();
	}

	private void resumeGame() {
		gameState.resume();
	}

	public final void pauseGame() {
		SpriteLibrary resources = SpriteLibrary.getInstance();
		// While the sprite library is busy, only sound is stopped and the state is not marked
		// paused.
		if (resources.busy) {
			SoundManager.stopAll();
			return;
		}
		gameState.pause();
	}

	public final void stopRunning() {
		running = false;
	}

	private void initScreen() {
		surface = new Painter();
		// run uses targetFps as a frame time in milliseconds, stretching each frame to 60 ms, and
		// GameState subtracts it from the demo time on each update.
		targetFps = 60;
		setFullScreenMode(true);
		// This fixed size is what GameState.initState sees; run replaces it with getWidth and
		// getHeight on every frame.
		screenWidth = 240;
		screenHeight = 320;
		font = new TextMetrics();
		font.setMode(-1);
		surface.currentFont = font;
		gameState.initState();
	}

	public final void run() {
		while (running) {
			// The frame is skipped while paint is in progress, polling every 10 ms.
			if (painting) {
				sleepFor(10);
				continue;
			}
			frameStart = BattleCanvas.timeStamp();
			screenWidth = getWidth();
			screenHeight = getHeight();

			gameState.update();
			repaint();
			serviceRepaints();
			// frameStart now holds the elapsed time of the frame, and the sleep is whatever is
			// left of targetFps, with a floor of 10 ms. At 60, a 25 ms frame sleeps 35 ms and a 55
			// ms frame sleeps 10 ms.
			frameStart = BattleCanvas.timeStamp() - frameStart;
			int delay = (int) (targetFps - frameStart);
			if (delay < 10) {
				delay = 10;
			}
			sleepFor(delay);
		}
		// Once the loop ends, skipDemo either switches to the menu state or calls stopRunning
		// again, and then the midlet is destroyed.
		gameState.skipDemo();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics g) {
		try {
			// The flag makes run skip updates while drawing. finally clears it even when rendering
			// throws, and exceptions from rendering are dropped.
			painting = true;
			surface.graphics = g;
			gameState.render(surface);
		} catch (Exception e) {
		} finally {
			painting = false;
		}
	}

	private static void sleepFor(int milliseconds) {
		if (milliseconds <= 0) {
			Thread.yield();
			return;
		}
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException ex) {
		}
	}

	public static String getAppProperty(String s) {
		return midlet.getAppProperty(s);
	}

	public final void resetFont(int i) {
		// The argument is ignored; the font is always reset to mode -1.
		font.setMode(-1);
		surface.currentFont = font;
	}

	public final int getLineHeight() {
		// Line spacing is 4 pixels less than the font height.
		return font.getHeight() - 4;
	}

	public final int getStringWidth(String text) {
		return font.getWidth(text);
	}
	//cheat code
	public static boolean cheatActivated = false;
	private final int[] cheatCode = {Canvas.KEY_NUM1, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM1, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM1, Canvas.KEY_NUM6, Canvas.KEY_NUM8};
	private int cheatIndex = 0;

	public final void keyPressed(int code) {
		// Each matching key advances cheatIndex and a wrong key resets it to 0. After all nine
		// keys match, cheatActivated is set and the index restarts. Key code 0 leaves the index as
		// it is, and every key is still passed to GameState.
		if (cheatIndex < cheatCode.length && code != 0) {
			if (code == cheatCode[cheatIndex]) {
				cheatIndex++;
				if (cheatIndex == cheatCode.length) {
					cheatActivated = true;
					cheatIndex = 0;
				}
			} else {
				cheatIndex = 0;
			}
		}
		gameState.pressKey(code);
	}

	public final void keyReleased(int code) {
		gameState.releaseKey(code);
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void pointerDragged(int x, int y) {
	}

	/**
	 * pressKey and releaseKey preset both masks, call this method, then read the results back from
	 * the gameState fields. Key -10 sets only the action mask. Every other key first puts the
	 * fallback 1073741824 in keyMask.
	 */
	public final void mapKeyCode(int key) {
		if (key == -10) {
			gameState.gameActionMask = 536870912;
			return;
		}
		gameState.keyMask = 1073741824;
		// -6 and -7 skip getGameAction and map straight to the bits 8192 and 16384.
		if (key == -6) {
			gameState.gameActionMask = 8192;
			return;
		}
		if (key == -7) {
			gameState.gameActionMask = 16384;
			return;
		}
		gameState.gameActionMask = getGameAction(key);
		// Game actions are replaced by single bits, and any action not listed falls back to
		// 536870912.
		switch (gameState.gameActionMask) {
			case 6:
				gameState.gameActionMask = 131072;
				break;

			case 5:
				gameState.gameActionMask = 524288;
				break;

			case 2:
				gameState.gameActionMask = 262144;
				break;

			case 1:
				gameState.gameActionMask = 65536;
				break;

			case 8:
				if (gameState.keyMask == -10) {
					gameState.gameActionMask = 536870912;
				} else {
					gameState.gameActionMask = 32768;
				}
				break;

			default:
				gameState.gameActionMask = 536870912;
				break;

		}
		// Digit keys set bit n for digit n, so KEY_NUM5 gives 32. Star and pound use 2048 and
		// 4096, and other keys keep the fallback keyMask.
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			gameState.keyMask = 1 << (key - Canvas.KEY_NUM0);
			return;
		}
		if (key == Canvas.KEY_STAR) {
			gameState.keyMask = 2048;
			return;
		}
		if (key == Canvas.KEY_POUND) {
			gameState.keyMask = 4096;
			return;
		}
	}
}
