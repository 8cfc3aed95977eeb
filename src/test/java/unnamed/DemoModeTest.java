package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Demo mode: the MIDlet runs with a distributor's JAD (test data demo.jad: Demo-Mode on,
 * Demo-Time 1, Demo-URL), which readAppProperties reads; the demo time is counted down in the
 * play states and the demo menu (GameState 1003) offers play, exit or the URL. Each changeState
 * stops at its gate and the test does its work (exitState, state, updateState).
 */
public class DemoModeTest {
    static GameScreen screen;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.jad = "/demo.jad";
        screen = Play.boot();
    }

    /** changeState(1003)'s work after its gate. */
    static void enterMenu() throws Exception {
        screen.lastState = 0;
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

    static boolean running() throws Exception {
        return ((Boolean) Emulator.get(Play.canvas, "running")).booleanValue();
    }

    @Test
    public void theJadsDemoTimeRunsOutInPlayAndTheMenuOffersPlayExitOrTheUrl() throws Exception {
        // State 1002's updateCountdown reads the JAD's properties.
        Play.call(screen, "readAppProperties");
        assertTrue(screen.demoMode);
        assertEquals(60 * 1000, screen.demoTimeLeft);
        assertEquals("http://example.invalid/", screen.demoUrl);

        // The sound prompt (updateLogo after its gate, no sound): demo mode opens the menu on message 0.
        enterMenu();
        assertArrayEquals(new String[] {menuText(0)[0]}, panelLines("leftPanel"));
        assertArrayEquals(new String[] {menuText(1)[0]}, panelLines("rightPanel"));
        Play.set(Play.canvas, "running", Boolean.TRUE);
        Play.press(Play.RIGHT_SOFT); // the exit panel, where confirm exits
        Play.press(Play.FIRE);
        assertFalse(running());
        Play.set(Play.canvas, "running", Boolean.TRUE);
        Play.press(Play.RIGHT_SOFT); // back on the play page confirm plays on: changeState(1)
        Play.gate(() -> Play.press(Play.FIRE));
        assertTrue(running());
        assertEquals(60 * 1000, screen.demoTimeLeft); // 1003 is not counted

        // The loading screen and the main menu are play states: each frame counts targetFps ms.
        Play.toMainMenu();
        for (int i = 0; i < 2000 && screen.demoTimeLeft > Play.canvas.targetFps; i++) {
            screen.update();
        }
        Play.gate(() -> screen.update()); // expired: changeState(1003)
        assertEquals(0, screen.demoTimeLeft);
        enterMenu();
        assertArrayEquals(new String[] {menuText(0)[2]}, panelLines("leftPanel")); // "time over"
        Play.press(Play.RIGHT_SOFT); // exit
        assertFalse(running());
        // Left soft: openUrl(Demo-URL) -> platformRequest (MicroEmulator only logs it and returns
        // false), then skipDemo reopens the menu on message 1, which changeState's gate stops.
        Play.gate(() -> Play.press(Play.LEFT_SOFT));
        assertEquals(1, Play.getInt(screen, "selectedIndex"));
    }
}
