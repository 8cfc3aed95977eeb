package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J4 demo mode: the demo time counted down in the play states and the demo menu (GameState 1003).
 * demoMode and demoTimeLeft are set as readAppProperties sets them for Demo-Mode=on; each
 * changeState stops at its gate and the test does its work (exitState, state, updateState).
 */
public class DemoModeTest {
    static GameScreen screen;

    @BeforeClass
    public static void load() throws Exception {
        Play.toMainMenu();
        Play.warmUp();
        screen = Play.screen;
        // loadAssets' work after its gate: GameState's own screen size, which the menu panels use.
        for (String name : new String[] {"screenWidth", "screenHeight"}) {
            java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(screen, name.equals("screenWidth") ? 240 : 320);
        }
    }

    /** changeState's work after its gate. */
    static void enterMenu() throws Exception {
        screen.exitState();
        screen.state = 1003;
        screen.updateState();
        screen.lastState = 1003;
        screen.update(); // the logo pack's load ends
    }

    static String[] panelLines(String panel) throws Exception {
        return (String[]) Emulator.get(Emulator.get(screen, panel), "lines");
    }

    static String[] menuText(int id) {
        return ((StringTable) screen.resources.getResource(id)).strings;
    }

    @Test
    public void demoTimeRunsOutInPlayAndTheMenuOffersPlayExitOrTheUrl() throws Exception {
        screen.demoMode = true;
        screen.demoTimeLeft = 2 * Play.canvas.targetFps; // two frames left
        screen.update(); // state 100 is a play state: one frame counted
        assertEquals(Play.canvas.targetFps, screen.demoTimeLeft);
        Play.gate(() -> screen.update()); // expired: changeState(1003)
        assertEquals(0, screen.demoTimeLeft);
        enterMenu();
        assertArrayEquals(new String[] {menuText(0)[2]}, panelLines("leftPanel")); // "time over"
        screen.update(); // 1003 is not counted
        assertEquals(0, screen.demoTimeLeft);
        // Left soft: openUrl -> platformRequest (MicroEmulator only logs it and returns false),
        // then skipDemo reopens the menu on message 1, which changeState's gate stops.
        screen.demoUrl = "http://example.invalid/";
        Play.gate(() -> Play.press(Play.LEFT_SOFT));
        assertEquals(1, Play.getInt(screen, "selectedIndex"));
        Play.set(Play.canvas, "running", Boolean.TRUE);
        Play.press(Play.RIGHT_SOFT); // exit
        assertFalse(running());

        // Message 0 (entered from the sound prompt with time left): right soft toggles the exit panel.
        screen.demoTimeLeft = 5 * 60 * 1000; // Demo-Time: 5
        Play.set(screen, "selectedIndex", new Integer(0));
        enterMenu();
        assertArrayEquals(new String[] {menuText(0)[0]}, panelLines("leftPanel"));
        assertArrayEquals(new String[] {menuText(1)[0]}, panelLines("rightPanel"));
        Play.set(Play.canvas, "running", Boolean.TRUE);
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.FIRE); // on the exit panel confirm exits
        assertFalse(running());
        Play.set(Play.canvas, "running", Boolean.TRUE);
        Play.press(Play.RIGHT_SOFT); // back on the play page confirm plays on: changeState(1)
        Play.gate(() -> Play.press(Play.FIRE));
        assertTrue(running());
        assertEquals(0, Play.getInt(screen, "selectedIndex"));
        assertEquals(5 * 60 * 1000, screen.demoTimeLeft);
        screen.demoTimeLeft = 0; // used up: confirm reopens the menu on "time over"
        Play.gate(() -> Play.press(Play.FIRE));
        assertEquals(2, Play.getInt(screen, "selectedIndex"));
    }

    static boolean running() throws Exception {
        return ((Boolean) Emulator.get(Play.canvas, "running")).booleanValue();
    }
}
