package unnamed;

import java.lang.reflect.Field;

import platform.api.AppEntrance;

/**
 * Test helper: boots MicroEmulator headless (RMS in memory) once per test JVM with {@link Midlet},
 * an AppEntrance whose start does nothing, so the game's classes find a display, RMS and their
 * resources, and with {@link #jad} set, the properties of that JAD among the test data (MicroEmulator's
 * --propertiesjad), as a distributor's JAD hands them to the MIDlet. The packed splash is not
 * there, so the tests begin behind it: {@link #boot()} marks
 * the splash as run (what BattleCanvas.run does when it ends), stores the MIDlet where the splash
 * and GameCanvas.startOrResume keep it, and {@link #loaders()} installs the
 * loader table that createStateTable installs after its gate.
 */
public final class Emulator {

    /** The MIDlet the emulator starts; startApp only records it. */
    public static class Midlet extends AppEntrance {
        static volatile Midlet started;

        public void startApp() {
            started = this;
        }
    }

    /** A JAD among the test data (a resource name) whose properties the MIDlet gets; set before boot. */
    public static String jad;

    private Emulator() {
    }

    public static synchronized Midlet boot() throws Exception {
        if (Midlet.started == null) {
            System.setProperty("java.awt.headless", "true");
            final String[] args = jad == null
                    ? new String[] {"--rms", "memory", "--usesystemclassloader", Midlet.class.getName()}
                    : new String[] {"--rms", "memory", "--usesystemclassloader", Midlet.class.getName(),
                            "--propertiesjad", new java.io.File(Emulator.class.getResource(jad).toURI()).getPath()};
            Thread t = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(args);
                }
            };
            t.setDaemon(true);
            t.start();
            for (int i = 0; i < 200 && Midlet.started == null; i++) {
                Thread.sleep(50);
            }
            setStatic(BattleCanvas.class, "startCount", new Integer(1));
            // What the splash constructor and GameCanvas.startOrResume store before their gates.
            setStatic(BattleCanvas.class, "midlet", Midlet.started);
            setStatic(GameCanvas.class, "midlet", Midlet.started);
        }
        return Midlet.started;
    }

    /** The work of GameState.createStateTable after its gate. */
    public static SpriteLibrary loaders() throws Exception {
        boot();
        SpriteLibrary resources = GameState.getInstance().resources;
        resources.loaders = new Loadable[] {new SpriteSet(), new TileMap(), new SpriteFrame(), new HelpScreen(),
                new PngSpriteFrame(), new MapLayer(), new StageLoader(), new StringTable(), new ShortGrid()};
        return resources;
    }

    /** Loads the main pack synchronously with the given ids requested, as the loading screen does. */
    public static SpriteLibrary mainPack(int[] ids) throws Exception {
        SpriteLibrary resources = loaders();
        resources.loadDefaultPackage();
        for (int i = 0; i < ids.length; i++) {
            resources.markRequested(ids[i]);
        }
        resources.loadedAll = false;
        resources.reloadDefaults();
        resources.busy = false;
        return resources;
    }

    public static void setStatic(Class owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object get(Object target, String name) throws Exception {
        Class c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
