package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Test helper for the screen/menu/save tests: drives the game's own GameScreen loop (update =
 * latch keys, tick, afterTick, or one load step; render = paint one frame) and lets a call run
 * into an integrity gate. Without /_bb every gate stops its method with a NullPointerException
 * thrown by BattleCanvas.hashString(null); {@link #gate} accepts exactly that and nothing else,
 * and the test then does the work that follows the gate.
 */
final class Play {
    interface Step {
        void run() throws Exception;
    }

    static GameScreen screen;
    static GameCanvas canvas;
    static Painter painter;

    private Play() {
    }

    /** Runs the step and asserts that an integrity gate stopped it. */
    static void gate(Step step) throws Exception {
        try {
            step.run();
        } catch (NullPointerException e) {
            StackTraceElement top = e.getStackTrace()[0];
            if (!(top.getClassName().equals("unnamed.BattleCanvas") && top.getMethodName().equals("hashString"))) {
                e.printStackTrace();
            }
            assertTrue("not the gate: " + e, top.getClassName().equals("unnamed.BattleCanvas")
                    && top.getMethodName().equals("hashString"));
            return;
        }
        throw new AssertionError("no gate stopped this call");
    }

    /** Calls a private member (the work that follows a gate). */
    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class c = target.getClass();
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** SoundManager's player for a track slot (null when no playMusic created it). */
    static Object track(int id) throws Exception {
        java.lang.reflect.Field f = SoundManager.class.getDeclaredField("tracks");
        f.setAccessible(true);
        return ((Object[]) f.get(null))[id];
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) Emulator.get(target, name)).intValue();
    }

    /** Boots and sets up the canvas as GameCanvas.initScreen does (it stops at initState's gate). */
    static GameScreen boot() throws Exception {
        if (screen == null) {
            Emulator.boot();
            canvas = GameCanvas.getInstance();
            screen = (GameScreen) GameState.getInstance();
            gate(() -> call(canvas, "initScreen", new Class[0], new Object[0]));
            painter = (Painter) Emulator.get(canvas, "surface");
            painter.graphics = Image.createImage(240, 320).getGraphics();
        }
        return screen;
    }

    /**
     * The loading screen (GameScreen state 1) step by step through the game loop, into state 100
     * and the main menu, doing the work after each gate on the way. Returns the session.
     */
    static GameSession toMainMenu() throws Exception {
        boot();
        screen.state = 1; // changeState(1) after its gate
        screen.updateState();
        // Step 1: createStateTable stops at its gate; its work, then the rest of the step.
        gate(() -> screen.update());
        Emulator.loaders();
        MapLayer.setTileSet(new ValueBox[] {new ValueBox()});
        frame(); // 2: main pack index
        frame(); // 3: synchronous load of the defaults
        frame(); //    load ended: onLeave
        frame(); // 4: the session and all its modules
        // 5: requests the messages table, then MapScene.enter stops at its gate; its work.
        gate(() -> screen.update());
        screen.resources.markRequested(1465);
        frame(); // 6: BattleCanvas.preloadResources
        // 7: changeState(100) stops at its gate; its work: state 100, updateState.
        gate(() -> screen.update());
        screen.exitState();
        screen.state = 100;
        GameSession session = GameSession.getInstance();
        // updateState -> startMode1(0) -> menu enterState(0) stops at registerRecordIds' gate;
        // the rest of enterState(0), startMode1 and changeState.
        gate(() -> screen.updateState());
        screen.resources.markRequested(548);
        screen.resources.markRequested(459);
        session.view.loadResources();
        screen.resources.loadedAll = true;
        screen.resources.reloadDefaults();
        session.popup.visible = true;
        screen.lastState = 100;
        // The async load runs; onLeave: messages, then drawCenteredPanel stops at its gate.
        for (int i = 0; i < 5000 && screen.resources.loadedAll; i++) {
            frame();
        }
        gate(() -> frame());
        session.saver.loadTables();
        session.world.loadData();
        // The rest of onLeave: session.update -> restoreItems stops at load()'s openStore gate.
        gate(() -> session.update());
        return session;
    }

    /** GameSession.startNewGame after registerRecordIds' gate, the load, then enterMode2 after loadMap's gate. */
    static void startNewGame(GameSession s) throws Exception {
        set(s, "frameCount", new Integer(0));
        call(s, "preloadResources", new Class[0], new Object[0]);
        s.world.lockResources();
        screen.resources.markRequested(458);
        screen.resources.markRequested(2);
        call(s, "loadResourceGroup", new Class[] {int.class}, new Object[] {new Integer(0)});
        screen.resources.loadedAll = true;
        screen.resources.reloadDefaults();
        s.popup.clear();
        s.popup.visible = false;
        call(s, "setMode", new Class[] {int.class}, new Object[] {new Integer(2)});
        // The load, then onLeave: enterMode2 -> loadMap stops at setState(0)'s gate.
        for (int i = 0; i < 5000 && screen.resources.loadedAll; i++) {
            frame();
        }
        gate(() -> frame());
        call(s.world, "centerView", new Class[0], new Object[0]);
        s.popup.loadScenes(0);
        screen.playMusic(2, true, true);
    }

    /** GameSession.startLevel after registerRecordIds' gate, the load, then enterMode3 after its gate. */
    static void startLevel(GameSession s, int levelId) throws Exception {
        set(s, "frameCount", new Integer(0));
        call(s, "preloadResources", new Class[0], new Object[0]);
        screen.resources.markRequested(403 + levelId);
        screen.resources.markRequested(3 + levelId);
        call(s, "loadResourceGroup", new Class[] {int.class}, new Object[] {new Integer(levelId + 1)});
        if (levelId <= 30) {
            screen.resources.markRequested(359 + levelId);
        }
        screen.resources.markRequested(1464);
        screen.resources.markRequested(1466);
        screen.resources.loadedAll = true;
        screen.resources.reloadDefaults();
        if (levelId <= 7) {
            s.world.cursor.setIndex(levelId);
        }
        set(s, "level", new Integer(levelId));
        s.popup.clear();
        s.popup.visible = false;
        call(s, "setMode", new Class[] {int.class}, new Object[] {new Integer(3)});
        for (int i = 0; i < 5000 && screen.resources.loadedAll; i++) {
            frame();
        }
        gate(() -> frame()); // onLeave -> enterMode3 stops at its gate; its work:
        call(s, "clearHeaderTail", new Class[0], new Object[0]);
        s.mode1.progressBar.setAnimation(403 + levelId);
        s.mode1.loadLevel(levelId);
        s.popup.loadScenes(1 + levelId);
        screen.playMusic(3, true, true);
    }

    /** Runs frames until the session takes input again (paint counts five frames after a mode switch). */
    static void warmUp() {
        for (int i = 0; i < 6; i++) {
            frame();
        }
    }

    /** One pass of the game loop: GameState.update, then one paint. */
    static void frame() {
        screen.update();
        screen.render(painter);
    }

    /** Runs the loop until the pending load has ended and onLeave has run. */
    static void settle() {
        for (int i = 0; i < 5000 && screen.resources.busy; i++) {
            frame();
        }
    }

    /** Presses and releases a key for one frame, as GameCanvas.keyPressed does. */
    static void press(int gameAction) {
        screen.pressKey(gameAction < 0 ? gameAction : canvas.getKeyCode(gameAction));
        frame();
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
