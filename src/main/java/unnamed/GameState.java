/*
 * Drives a state machine of splash, intro, logo, countdown and menu screens, with a demo time
 * limit read from the application properties. changeState runs exitState for the old state, then
 * updateState to set up the new one. On each frame, update latches the key buffers and calls tick
 * and afterTick for the current state. render draws by lastState, which stays 0 during a state
 * change so nothing is drawn mid-switch. Key events fill bit-mask buffers that latchKeys copies
 * once per frame for isPressed and isHeld. While the sprite library is busy, update either
 * continues loading or ends the load, and render calls paintOverlay instead.
 */
package unnamed;

public class GameState  {
	public boolean paused;
	public boolean demoMode;
	public boolean moreGamesEnabled;
	public boolean visitSiteEnabled;
	public boolean exitAfterConnect = true;
	public long demoTimeLeft;
	public byte textAlign = 0; 
	public String demoUrl;
	public GameImage logoImage;
	private GameImage leftSoftKey;
	private GameImage rightSoftKey;
	private ScrollList leftPanel;
	private ScrollList rightPanel;
	private int selectedIndex;
	private TextMetrics font;
	private int screenWidth;
	private int screenHeight;
	private int logoFrames;
	private boolean optionToggled;
	public int lastState;
	public int state;
	public boolean hintShown;
	public int keyMask;
	public int gameActionMask;
	public int pressedKeys;
	public int heldKeys;
	private int pressedBuffer;
	private int releasedBuffer;
	private int heldBuffer;
	public int timer;
	public SpriteLibrary resources;
	private static GameState instance = null;

	public GameState() {
		resources = SpriteLibrary.getInstance();
	}

	public static GameState getInstance() {
		if (instance == null) {
			// The shared instance is a GameScreen, so calls to the non-final methods may run
			// GameScreen code.
			instance = new GameScreen();
		}
		return instance;
	}

	public final void initState()
	{
		changeState(-1);
	}

	public final void skipDemo()
	{
		if (demoMode) {
			// selectedIndex 1 puts the menu in its non-zero branch, where one key opens demoUrl
			// and another stops the game.
			selectedIndex = 1;
			optionToggled = false;
			changeState(1003);
			return;
		}
		GameCanvas.getInstance().stopRunning();
	}

	public void pause(){
		paused = true;
	}
	
	public void resume() {
		// The key masks and buffers are cleared so a key held across a pause does not read as
		// pressed or held on resume.
		paused = false;
		keyMask = 0;
		gameActionMask = 0;
		pressedBuffer = 0;
		heldBuffer = 0;
	}

	public final void pressKey(int key) {
		// Both masks are preset to fallback bits, which mapKeyCode overwrites. The result is added
		// to pressedBuffer, and heldBuffer is replaced so only the latest key counts as held.
		keyMask = 1073741824;
		gameActionMask = 536870912;
		GameCanvas.getInstance().mapKeyCode(key);
		pressedBuffer |= keyMask;
		pressedBuffer |= gameActionMask;
		heldBuffer = 0;
		heldBuffer |= keyMask;
		heldBuffer |= gameActionMask;
	}

	public final void releaseKey(int key) {
		 if(BattleCanvas.isKey2Invalid()) return;
		keyMask = 1073741824;
		gameActionMask = 536870912;
		GameCanvas.getInstance().mapKeyCode(key);
		releasedBuffer |= keyMask;
		releasedBuffer |= gameActionMask;
		// Clears the released key's bits from heldBuffer.
		heldBuffer &= ~keyMask;
		heldBuffer &= ~gameActionMask;
	}

	public final void latchKeys() {
		// Called once per update before tick, so isPressed sees each press for exactly one frame
		// even when it arrived between frames. heldKeys keeps its bits until a release.
		pressedKeys = pressedBuffer;
		heldKeys = heldBuffer;
		pressedBuffer = 0;
		releasedBuffer = 0;
	}

	public final boolean isPressed(int keys) {
		// Every bit in keys must be set, so isPressed(8192 | 16384) needs both keys in the same
		// frame.
		if ((pressedKeys & keys) == keys) {
			return true;
		}
		return false;
	}

	public final boolean isHeld(int keys) {
		if ((heldKeys & keys) == keys) {
			return true;
		}
		return false;
	}

	public final void render(Painter g) {
		// While resources.busy is set, paintOverlay draws instead of the state and the timer.
		if (!resources.busy) {
			renderState(g);
			drawTimer(g);
			return;
		}
		paintOverlay(g);
	}

	public final void createStateTable() {
		 if(BattleCanvas.isKey13Invalid()) return;
		// Nine Loadable readers are installed as resources.loaders, and their positions are fixed
		// by this order.
		Loadable[] screens = new Loadable[9];
		screens[0] = new SpriteSet();
		screens[1] = new TileMap();
		screens[2] = new SpriteFrame();
		screens[3] = new HelpScreen();
		screens[4] = new PngSpriteFrame();
		screens[5] = new MapLayer();
		screens[6] = new StageLoader();
		screens[7] = new StringTable();
		screens[8] = new ShortGrid();
		resources.loaders = screens;
	}

	public final void update() {
		if (!paused) {
			if (!resources.busy) {
				latchKeys();
				tick();
				// busy is checked again after tick, so if a state change made in tick leaves the
				// library busy, afterTick and the demo timer are skipped this frame.
				if (!resources.busy) {
					afterTick();
					updateDemoTime();
				}
			} else if (!resources.loadedAll) {
				resources.busy = false;
				onLeave();
			} else {
				resources.loadPending();
			}
		}
	}

	public final void changeState(int nextState) {
		 if(BattleCanvas.isKey2Invalid()) return;
		// lastState is 0 during the switch, so renderState draws nothing while the old state is
		// released and the new one set up. System.gc frees what exitState dropped before the new
		// state loads.
		lastState = 0;
		exitState();
		System.gc();
		state = nextState;
		updateState();
		lastState = nextState;
	}

	public void updateState() {
		// An exception during setup is dropped, and state keeps the new value.
		try {
			switch (state) {
				case -1:// splash
					loadAssets();
					break;

				case 1000:// intro
					showIntro();
					break;

				case 1001:// logo
					loadLogo();
					break;

				case 1002:// logo screen
					initLogoScreen();
					break;

				case 1003: //Menu
					initMenu();
					break;

			}
		} catch (Exception e) {
		}
	}

	public void tick() {
		switch (state) {
			case 1000:// intro
				updateIntro();
				break;
			case 1001:// logo
				updateLogo();
				break;

			case 1002:// logo screen
				updateTimer();
				break;

			case 1003: //Menu
				updateMenu();
				break;

		}
	}

	public void afterTick() {
		switch (state) {
			case -1:
				// The splash state moves to the countdown state (1002) on its first update after
				// loadAssets.
				goNext();
				break;
			case 1000:
				break;
			case 1001:
				break;
			case 1002:
				updateCountdown();
				break;

		}
	}

	public void renderState(Painter g) {
		switch (lastState) {
			case -1:
				drawSplash(g);
				break;
			case 1000:
				drawIntro(g);
				break;
			case 1001:
				drawLogo(g);
				break;
			case 1002:
				drawCountdown(g);
				break;
			case 1003:
				drawMenu(g);
				break;

		}
	}

	public void exitState() {
		switch (state) {//current state
			case 1000://intro
				break;
			case 1001://logo
				releaseLogo();
				break;
			case 1002://logo screen
				releaseCountdown();
				break;
			case 1003://menu
				releaseMenu();
				break;

		}
	}

	public void paintOverlay(Painter g) {
	}

	public void onLeave() {
	}

	private void loadAssets() {
		 if(BattleCanvas.isKey2Invalid()) return;
		createStateTable();
		screenWidth = GameCanvas.getInstance().screenWidth;
		screenHeight = GameCanvas.getInstance().screenHeight;
	}

	private void goNext() {
		changeState(1002);
	}

	private void drawSplash(Painter g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void showIntro() {
		loadSoftKeys("/10.png", null);
	}

	public final void updateIntro() {
		// Keys 8192, 32768 and 16384 all lead to the logo state, and 1048576 calls skipDemo.
		if (isPressed(8192) || isPressed(32768)) {
			changeState(1001);
		} else if (isPressed(16384)) {
			changeState(1001);
		} else if (isPressed(1048576)) {
			skipDemo();
		}
	}

	public final void drawIntro(Painter g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawSoftKeys(g);
	}

	public final void loadLogo() {
		logoImage = GameImage.load("/13.png");
		loadSoftKeys("/14.png", "/15.png");
	}

	public final void updateLogo() {
		 if(BattleCanvas.isKey2Invalid()) return;
		if (isPressed(8192) || isPressed(32768)) {
			// show hint
			hintShown = true;
			// Demo mode goes to the menu (1003); otherwise the game enters state 1, an in-game
			// state counted by the demo timer.
			if (demoMode) {
				changeState(1003);
			} else {
				changeState(1);
			}
		} else if (isPressed(16384)) {
			// no hint
			hintShown = false;
			if (demoMode) {
				changeState(1003);
			} else {
				changeState(1);
			}
		} else if (isPressed(1048576)) {
			skipDemo();
		}
	}

	public final void drawLogo(Painter g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Anchor 3 is Graphics HCENTER|VCENTER, so the logo is centred on screen.
		g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
		drawSoftKeys(g);
	}

	public final void releaseLogo() {
		logoImage = null;
		leftSoftKey = null;
		rightSoftKey = null;
		System.gc();
	}

	public final void initLogoScreen() {
		// Requests resource 2, which drawCountdown shows. logoFrames is 2000 / targetFps, so 33 at
		// 60; a result of 1 or less becomes 10.
		timer = 0;
		resources.busy = false;
		resources.loadedAll = false;
		resources.loadPackages("/logo_d");
		resources.markRequested(2);
		resources.reloadPackages("/logo_r");
		logoFrames = 2000 / (GameCanvas.getInstance().targetFps);
		if (logoFrames <= 1) {
			logoFrames = 10;
		}
	}

	public final void updateTimer() {
		boolean skipLogo = false;
		if (isPressed(8192) || isPressed(32) || isPressed(32768)) {
			skipLogo = true;
		} else if (isPressed(1048576)) {
			skipDemo();
		}
		if (skipLogo) {
			// A skip key moves an early timer up to logoFrames, or moves a timer past logoFrames +
			// 1 to 1000. updateCountdown leaves for the logo state once the timer passes 1000.
			// With logoFrames 33, a skip at timer 10 sets 33 and a skip at timer 40 sets 1000.
			if (timer > 1 && timer < logoFrames) {
				timer = logoFrames;
			} else if (timer > logoFrames + 1) {
				timer = 1000;
			}
		}
	}

	public final void updateCountdown() {
		// At exactly logoFrames + 1 the application properties are read once. Past logoFrames +
		// 1000 / targetFps (33 + 16 = 49 at 60) the timer jumps to 1000, and above 1000 the logo
		// state starts.
		if (timer == logoFrames + 1) {
			readAppProperties();
		} else if (timer > 1000) {
			changeState(1001);
		} else if (timer > logoFrames + 1000 / GameCanvas.getInstance().targetFps) {
			timer = 1000;
		}
	}

	public final void drawCountdown(Painter g) {
		// Frame 0 of resource 2 is shown until the timer reaches logoFrames, then frame 1, with
		// timer as the animation time.
		if (timer < logoFrames) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			resources.drawResource(g, 2, 0, timer, screenWidth / 2, screenHeight / 2);
		} else {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			resources.drawResource(g, 2, 1, timer, screenWidth / 2, screenHeight / 2);
		}
	}

	public final void releaseCountdown() {
		resources.releaseUnused();
		SoundManager.releaseAll();
		System.gc();
	}

	public final void initMenu() {
		SpriteFrame.pngMode = false;
		resources.busy = false;
		resources.loadedAll = false;
		resources.loadPackages("/logo_d");
		// String resources 0 and 1 are requested. The left panel shows entry selectedIndex of
		// resource 0, so selectedIndex must be a valid index there. The right panel shows entry 0
		// of resource 1.
		resources.markRequested(0);
		resources.markRequested(1);
		resources.reloadPackages("/logo_r");
		font = new TextMetrics();
		font.setMode(-1);
		
		StringTable menuSideText1 = (StringTable) resources.getResource(0);
		String[] msgs = menuSideText1.strings;
		leftPanel = ScrollList.create(0, 0, screenWidth, screenHeight, false);
		leftPanel.setColors(0xffffff, 0x0);
		leftPanel.setText(msgs[selectedIndex], 2, font);
		
		StringTable menuSideText2 = (StringTable) resources.getResource(1);
		String[] msgs2 = menuSideText2.strings;
		rightPanel = ScrollList.create(0, 0, screenWidth, screenHeight, false);
		rightPanel.setColors(0xffffff, 0x0);
		rightPanel.setText(msgs2[0], 2, font);
		
		String leftKey = "/11.png";
		if (selectedIndex == 0) {
			leftKey = "/10.png";
		}
		loadSoftKeys(leftKey, "/12.png");
	}

	public final void updateMenu() {
		// On page 0, the accept keys quit when optionToggled is set. Otherwise they start play in
		// state 1, or reopen the menu on page 2 once demoTimeLeft is 0 or less. Key 16384 toggles
		// the panels and swaps the soft-key images. On other pages, 8192 opens demoUrl and 16384
		// quits.
		if (selectedIndex == 0) {
			if (isPressed(8192) || isPressed(32768)) {
				if (optionToggled) {
					GameCanvas.getInstance().stopRunning();
				} else {
					if (demoTimeLeft <= 0) {
						selectedIndex = 2;
						changeState(1003);
					} else {
						changeState(1);
					}
				}
			} else if (isPressed(16384)) {
				optionToggled = !optionToggled;
				if (optionToggled) {
					loadSoftKeys("/14.png", "/15.png");
				} else {
					loadSoftKeys("/10.png", "/12.png");
				}
			} else if (isPressed(1048576)) {
				skipDemo();
			}
		} else {
			if (isPressed(8192)) {
				openUrl(demoUrl);
			} else if (isPressed(16384)) {
				GameCanvas.getInstance().stopRunning();
			}
		}
	}

	public final void drawMenu(Painter g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x0);
		// optionToggled chooses which panel is drawn.
		ScrollList panel = optionToggled ? rightPanel : leftPanel;
		panel.draw(g, 3);
		drawSoftKeys(g);
	}

	public final void releaseMenu() {
		resources.releaseUnused();
		leftPanel = null;
		rightPanel = null;
		leftSoftKey = null;
		rightSoftKey = null;
		System.gc();
	}

	private void readAppProperties() {
		GameCanvas.getAppProperty("MIDlet-Version");
		// game cheat
		String gameCheat = GameCanvas.getAppProperty("Game-Cheat");
		if (gameCheat != null && gameCheat.toLowerCase().equals("on")) {
			// the cheat setting is read but not applied
		}
		demoMode = false;
		String demoMod = GameCanvas.getAppProperty("Demo-Mode");
		new StringBuffer().append("Demo-Mode: ").append(demoMod).toString();
		if (demoMod != null && demoMod.toLowerCase().equals("on")) {
			demoMode = true;
		}
		if (demoMode) {
			String demoTime = GameCanvas.getAppProperty("Demo-Time");
			new StringBuffer().append("DemoTime: ").append(demoTime).toString();
			if (demoTime != null) {
				// Demo-Time is given in minutes and stored in milliseconds, so "5" becomes 300000.
				demoTimeLeft = Integer.parseInt(demoTime);
				demoTimeLeft = demoTimeLeft * 60 * 1000;
			}
			demoUrl = GameCanvas.getAppProperty("Demo-URL");
		}

		String moreGames = GameCanvas.getAppProperty("More-Games-Enable");
		if (moreGames != null && moreGames.toLowerCase().equals("on")) {
			moreGamesEnabled = true;
		}
		if (moreGamesEnabled) {
			GameCanvas.getAppProperty("More-Games-Name");

			GameCanvas.getAppProperty("More-Games-URL");
		}

		String visitSite = GameCanvas.getAppProperty("Visit-Disney-Enable");
		if (visitSite != null && visitSite.toLowerCase().equals("on")) {
			visitSiteEnabled = true;
		}
		if (visitSiteEnabled) {
			GameCanvas.getAppProperty("Visit-Disney-Name");

			GameCanvas.getAppProperty("Visit-Disney-URL");
		}
		String isExit = GameCanvas.getAppProperty("Exit-After-Connect");
		if (isExit != null && isExit.toLowerCase().equals("true")) {
			exitAfterConnect = true;
		}
	}

	private void updateDemoTime() {
		if (demoMode) {
			if (isTimedState()) {
				// targetFps is subtracted as one frame's milliseconds, so at 60 a 300000 ms budget
				// lasts 5000 updates spent in states 1..999. When the budget runs out, unused
				// resources are released and the menu opens on page 2.
				demoTimeLeft -= GameCanvas.getInstance().targetFps;
				if (demoTimeLeft <= 0) {
					resources.releaseUnused();
					System.gc();
					selectedIndex = 2;
					changeState(1003);//skip to menu
				}
			}
		}
	}

	private void drawTimer(Painter g) {
		if (demoMode) {
			if (isTimedState() || state == 1003) {
				String text = "";
				// Formats the time as m:ss, so 125000 ms shows as 2:05. textAlign 1 centres the
				// text, 2 right-aligns it 2 pixels from the edge, and any other value draws it at
				// x 2.
				long second = (demoTimeLeft / 1000) % 60;
				if (second < 10) {
					text += "0";
				}
				text += second;
				text = (demoTimeLeft / 1000 / 60) + ":" + text;
				int tw = font.getWidth(text);
				int th = font.getHeight();
				int x = 2;
				int y = 1;
				if (textAlign == 1) {
					x = screenWidth / 2;
					x -= (tw / 2);
				} else if (textAlign == 2) {
					x = screenWidth - tw;
					x -= 2;
				}
				g.setColor(0xFFFFFF);
				g.fillRect(x, 1, tw, th);
				g.setColor(0xFF0000);
				g.drawString(text, x, y);
			}
		}
	}

	// states 1..999 are the in-game states counted against the demo time
	public final boolean isTimedState() {
		if (state >= 1 && state <= 999) {
			return true;
		}
		return false;
	}

	private void loadSoftKeys(String left, String right) {
		// A null path clears that soft key, and drawSoftKeys then skips it.
		leftSoftKey = left == null ? null : GameImage.load(left);
		rightSoftKey = right == null ? null : GameImage.load(right);
	}

	private void drawSoftKeys(Painter g) {
		if (leftSoftKey != null) {
			// Anchors 36 and 40 are Graphics BOTTOM|LEFT and BOTTOM|RIGHT, so the images sit in
			// the bottom corners 2 pixels in.
			g.drawImage(leftSoftKey, 2, screenHeight - 2, 36);
		}
		if (rightSoftKey != null) {
			g.drawImage(rightSoftKey, screenWidth - 2, screenHeight - 2, 40);
		}
	}

	private void openUrl(String url) {
		// Sound is stopped before platformRequest hands the URL to the platform. skipDemo runs and
		// the midlet is destroyed on every path, whether the request succeeds, fails or throws.
		SoundManager.stopAll();
		try {
			if (GameCanvas.getMidlet().platformRequest(url) && exitAfterConnect) {
				skipDemo();
				GameCanvas.getMidlet().notifyDestroyed();
			}
			skipDemo();
			GameCanvas.getMidlet().notifyDestroyed();
		} catch (Exception e) {
			skipDemo();
			GameCanvas.getMidlet().notifyDestroyed();
		}
	}
}
