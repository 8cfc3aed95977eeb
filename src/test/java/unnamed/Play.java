package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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

    /** Runs the step; true when an integrity gate stopped it, false when it ran to its end. */
    static boolean stopped(Step step) throws Exception {
        try {
            step.run();
        } catch (NullPointerException e) {
            StackTraceElement top = e.getStackTrace()[0];
            if (!(top.getClassName().equals("unnamed.BattleCanvas") && top.getMethodName().equals("hashString"))) {
                e.printStackTrace();
            }
            assertTrue("not the gate: " + e, top.getClassName().equals("unnamed.BattleCanvas")
                    && top.getMethodName().equals("hashString"));
            return true;
        }
        return false;
    }

    /** Runs the step and asserts that an integrity gate stopped it. */
    static void gate(Step step) throws Exception {
        if (!stopped(step)) {
            throw new AssertionError("no gate stopped this call");
        }
    }

    /** Calls a private member (the work that follows a gate), declared in the class or above it. */
    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        Class c = target.getClass();
        Method m = null;
        while (m == null) {
            try {
                m = c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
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

    static Object call(Object target, String name) throws Exception {
        return call(target, name, new Class[0], new Object[0]);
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

    /**
     * Boots and sets up the canvas as GameCanvas.initScreen does: initState's changeState(-1) stops
     * at its gate; its work, where loadAssets stops at its own gate and does its work.
     */
    static GameScreen boot() throws Exception {
        if (screen == null) {
            Emulator.boot();
            canvas = GameCanvas.getInstance();
            screen = (GameScreen) GameState.getInstance();
            gate(() -> call(canvas, "initScreen"));
            painter = (Painter) Emulator.get(canvas, "surface");
            painter.graphics = Image.createImage(240, 320).getGraphics();
            screen.lastState = 0;
            screen.exitState();
            screen.state = -1;
            screen.updateState(); // loadAssets stops at its gate (updateState's catch takes the stop)
            gate(() -> screen.createStateTable());
            Emulator.loaders();
            Field width = GameState.class.getDeclaredField("screenWidth"); // GameScreen has its own
            Field height = GameState.class.getDeclaredField("screenHeight");
            width.setAccessible(true);
            height.setAccessible(true);
            width.setInt(screen, canvas.screenWidth);
            height.setInt(screen, canvas.screenHeight);
            screen.lastState = -1;
        }
        return screen;
    }

    /**
     * changeState(1) (from the sound prompt or the demo menu) after its gate, then the loading
     * screen (GameScreen state 1) step by step through the game loop, into state 100 and the main
     * menu, doing the work after each gate on the way. Returns the session.
     */
    static GameSession toMainMenu() throws Exception {
        boot();
        screen.lastState = 0;
        screen.exitState();
        screen.state = 1;
        screen.updateState();
        screen.lastState = 1;
        // Step 1: createStateTable stops at its gate; its work, then the rest of the step and update.
        gate(() -> screen.update());
        Emulator.loaders();
        MapLayer.setTileSet(new ValueBox[] {new ValueBox()});
        call(screen, "updateDemoTime");
        frame(); // 2: main pack index
        frame(); // 3: synchronous load of the defaults
        frame(); //    load ended: onLeave
        frame(); // 4: the session and all its modules
        // 5: requests the messages table, then MapScene.enter stops at its gate; its work.
        gate(() -> screen.update());
        screen.resources.markRequested(1465);
        call(screen, "updateDemoTime");
        frame(); // 6: BattleCanvas.preloadResources
        // 7: changeState(100) stops at its gate; its work: state 100, updateState.
        gate(() -> screen.update());
        screen.lastState = 0;
        screen.exitState();
        screen.state = 100;
        GameSession session = GameSession.getInstance();
        // updateState -> startMode1(0) -> menu enterState(0) stops at registerRecordIds' gate;
        // the rest of enterState(0), startMode1, changeState and update.
        gate(() -> screen.updateState());
        menuEntered(session);
        session.popup.visible = true;
        screen.lastState = 100;
        call(screen, "updateDemoTime");
        // The async load runs; onLeave: messages, then preparePanel stops at its gate; its work.
        loading();
        gate(() -> frame());
        session.saver.loadTables();
        session.world.loadData();
        int x = (canvas.screenWidth - LayoutConstants.values[12]) / 2;
        int y = (canvas.screenHeight - LayoutConstants.values[9] - LayoutConstants.values[13]) / 2;
        session.view.scroller.setFontId(471);
        session.view.scroller.setBounds(x, y, LayoutConstants.values[12], LayoutConstants.values[13],
                LayoutConstants.values[18], LayoutConstants.values[19]);
        // The rest of onLeave: session.update -> restoreItems -> load() stops at openStore's gate.
        gate(() -> session.update());
        menuLoaded(session);
        return session;
    }

    /** GameSession.registerRecordIds after its gate: releases what the mode being left had loaded. */
    static void unload(GameSession s, boolean usePreviousMode) throws Exception {
        SpriteLibrary r = screen.resources;
        if (s.popup.hasCurrent()) {
            s.popup.resumeCurrent();
        }
        int mode = getInt(s, usePreviousMode ? "previousMode" : "mode");
        int level = getInt(s, "level");
        if (mode == 2) {
            s.world.unlockResources();
            r.releaseResource(458);
            r.releaseResource(2);
            call(s, "unloadResourceGroup", new Class[] {int.class}, new Object[] {new Integer(0)});
        } else if (mode == 3) {
            r.releaseResource(403 + level);
            r.releaseResource(3 + level);
            call(s, "unloadResourceGroup", new Class[] {int.class}, new Object[] {new Integer(level + 1)});
            if (level <= 30) {
                r.releaseResource(359 + level);
            }
            r.releaseResource(1464);
            r.releaseResource(1466);
        }
        if (((Boolean) Emulator.get(s, "hasSpecialCell")).booleanValue()) {
            r.releaseResource(401);
        }
        r.releaseResource(548);
        r.releaseResource(459);
        for (int i = 0; i < 3; i++) {
            r.releaseResource(481 + i);
        }
    }

    /** MenuScreen.enterState(0) on its first entry after registerRecordIds' gate. */
    static void menuEntered(GameSession s) throws Exception {
        unload(s, true);
        screen.resources.markRequested(548);
        screen.resources.markRequested(459);
        s.view.loadResources();
        screen.resources.loadedAll = true;
        screen.resources.reloadDefaults();
        menuShown(s);
    }

    /** The end of MenuScreen.enterState(0), after the first entry's loads or restoreItems' load(). */
    static void menuShown(GameSession s) throws Exception {
        set(s.view, "scrollPosition", new Integer(0));
        set(s.view, "screenKind", new Integer(0));
        if (s.header[0] == 0 && getInt(s.view, "cursor") == 0) {
            set(s.view, "cursor", new Integer(1));
        }
    }

    /** A later MenuScreen.enterState(0): restoreItems' load() after openStore's gate, then the end of enterState(0). */
    static void backToMenu(GameSession s) throws Exception {
        load(s);
        menuShown(s);
    }

    /** GameSession.openStore after its gate. */
    static boolean openStore(GameSession s, boolean createIfNecessary) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore((String) Emulator.get(s, "storeName"), createIfNecessary);
            set(s, "recordStore", store);
            if (store.getNumRecords() == 0) {
                store.addRecord(s.header, 0, s.header.length);
                byte[] progress = (byte[]) Emulator.get(s, "progress");
                store.addRecord(progress, 0, progress.length);
                store.addRecord(s.world.activeFlags, 0, s.world.activeFlags.length);
                byte[] battle = s.saver.saveState();
                store.addRecord(battle, 0, battle.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static RecordStore store(GameSession s) throws Exception {
        return (RecordStore) Emulator.get(s, "recordStore");
    }

    /** GameSession.update in mode 1 after load()'s openStore gate: the header read, resetCursor, the soft keys. */
    static void menuLoaded(GameSession s) throws Exception {
        load(s);
        s.view.resetCursor();
        updated(s);
    }

    /** GameSession.load after openStore's gate. */
    static void load(GameSession s) throws Exception {
        if (openStore(s, true)) {
            try {
                s.header = store(s).getRecord(1);
            } catch (Exception e) {
            }
        }
        call(s, "closeStore");
    }

    /** GameSession.reset after its gate: a new profile, then the intro (level 35). */
    static void reset(GameSession s) throws Exception {
        set(s, "progress", new byte[96]);
        s.header = new byte[64];
        s.header[11] = -1;
        s.header[12] = -1;
        s.view.scroller.setHeader(null);
        s.view.scroller.setBody(null);
        s.world.restoreFlags(new byte[s.world.activeFlags.length]);
        s.saver.initStage();
        startLevel(s, 35);
    }

    /** The end of GameSession.update: once a save marked header[0], the soft-key labels and the world sprite. */
    static void updated(GameSession s) {
        if (s.header[0] == 1) {
            String[] labels = ((StringTable) screen.resources.getResource(342)).strings;
            s.view.scroller.setHeader(s.header[12] == -1 ? null : labels[s.header[12]]);
            s.view.scroller.setBody(s.header[11] == -1 ? null : labels[s.header[11]]);
            s.world.selectSprite(s.header[8]);
        }
    }

    /** GameSession.save after openStore's gate. */
    static void save(GameSession s) throws Exception {
        if (openStore(s, false)) {
            try {
                RecordStore store = store(s);
                store.setRecord(1, s.header, 0, s.header.length);
                byte[] progress = (byte[]) Emulator.get(s, "progress");
                store.setRecord(2, progress, 0, progress.length);
                store.setRecord(3, s.world.activeFlags, 0, s.world.activeFlags.length);
                byte[] battle = s.saver.saveState();
                store.setRecord(4, battle, 0, battle.length);
            } catch (Exception e) {
            }
        }
        call(s, "closeStore");
    }

    /** GameSession.tryLoad after openStore's gate. */
    static boolean tryLoad(GameSession s) throws Exception {
        byte[] flags = null;
        byte[] battle = null;
        if (openStore(s, false)) {
            try {
                RecordStore store = store(s);
                s.header = store.getRecord(1);
                set(s, "progress", store.getRecord(2));
                flags = store.getRecord(3);
                battle = store.getRecord(4);
            } catch (Exception e) {
            }
        }
        call(s, "closeStore");
        if (s.header[0] != 1) {
            return false;
        }
        s.saver.initStage();
        s.saver.restoreState(battle);
        s.world.restoreFlags(flags);
        if (s.header[1] == 2) {
            s.world.cursor.setState(s.header[2], s.header[3], s.header[4], s.header[5]);
            startNewGame(s);
        } else if (s.header[1] == 3) {
            startLevel(s, s.header[6]);
        }
        return true;
    }

    /** GameSession.startNewGame to registerRecordIds' gate, its work, the load, enterMode2 after loadMap's gate. */
    static void startNewGame(GameSession s) throws Exception {
        gate(() -> s.startNewGame());
        unload(s, false);
        call(s, "preloadResources");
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
        loading();
        gate(() -> frame());
        set(s.world, "state", new Integer(0));
        call(s.world, "centerView");
        s.popup.loadScenes(0);
        screen.playMusic(2, true, true);
        set(s, "caption", ((StringTable) screen.resources.getResource(349)).strings[13]);
        updated(s);
    }

    /** GameSession.startLevel up to registerRecordIds' gate, its work, the load, then enterMode3 after its gate. */
    static void startLevel(GameSession s, int levelId) throws Exception {
        gate(() -> s.startLevel(levelId));
        unload(s, false);
        call(s, "preloadResources");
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
        if (levelId == 20) {
            s.world.cursor.setIndex(3);
        } else if (levelId == 23) {
            s.world.cursor.setIndex(5);
        } else if (levelId == 25) {
            s.world.cursor.setIndex(6);
        }
        if (levelId != -1) {
            set(s, "level", new Integer(levelId));
        }
        s.popup.clear();
        s.popup.visible = false;
        call(s, "setMode", new Class[] {int.class}, new Object[] {new Integer(3)});
        loading();
        gate(() -> frame()); // onLeave -> enterMode3 stops at its gate; its work:
        int level = getInt(s, "level");
        call(s, "clearHeaderTail");
        s.mission.cursor.setAnimation(403 + level);
        s.mission.loadLevel(level);
        s.popup.loadScenes(1 + level);
        if (level <= 30) {
            screen.playMusic(3, true, true);
        }
        set(s, "caption", ((StringTable) screen.resources.getResource(349)).strings[13]);
        updated(s);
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

    /** Runs the loop while the pending load runs; the next pass ends it and calls onLeave. */
    static void loading() {
        for (int i = 0; i < 5000 && screen.resources.loadedAll; i++) {
            frame();
        }
    }

    /** Runs the loop until the pending load has ended and onLeave has run. */
    static void settle() {
        for (int i = 0; i < 5000 && screen.resources.busy; i++) {
            frame();
        }
    }

    /**
     * A key pressed for one frame, as GameCanvas.keyPressed and keyReleased pass it on: pressKey,
     * one pass of the loop, then releaseKey after its gate (also when a gate stopped the frame).
     */
    static void press(int gameAction) throws Exception {
        int key = gameAction < 0 ? gameAction : canvas.getKeyCode(gameAction);
        screen.pressKey(key);
        try {
            frame();
        } finally {
            gate(() -> screen.releaseKey(key));
            screen.keyMask = 1073741824;
            screen.gameActionMask = 536870912;
            canvas.mapKeyCode(key);
            int released = getInt(screen, "releasedBuffer") | screen.keyMask | screen.gameActionMask;
            set(screen, "releasedBuffer", new Integer(released));
            int held = getInt(screen, "heldBuffer") & ~screen.keyMask & ~screen.gameActionMask;
            set(screen, "heldBuffer", new Integer(held));
        }
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
            FIRE = Canvas.FIRE, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
