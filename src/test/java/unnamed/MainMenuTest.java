package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loading screen, main menu, new game, sound, help, about, exit. */
public class MainMenuTest {
    static GameSession session;
    static MenuScreen menu;

    @BeforeClass
    public static void load() throws Exception {
        session = Play.toMainMenu();
        menu = session.view;
        Play.warmUp();
    }

    static int menuState() throws Exception {
        return Play.getInt(menu, "menuState");
    }

    static int cursor() throws Exception {
        return Play.getInt(menu, "cursor");
    }

    static String[] table(int id) {
        return ((StringTable) Play.screen.resources.getResource(id)).strings;
    }

    /** Back to the main menu: enterState(0)'s load() stops at openStore's gate; the rest of both. */
    static void back() throws Exception {
        Play.gate(() -> Play.press(Play.RIGHT_SOFT));
        Play.backToMenu(session);
    }

    /** Puts the main menu back on state 0 with the cursor on the item. */
    static void onItem(int item) throws Exception {
        if (menuState() != 0) {
            back();
        }
        Play.set(menu, "cursor", new Integer(item));
    }

    @Test
    public void loadingStepsEndInTheMainMenu() throws Exception {
        assertEquals(100, Play.screen.state);
        assertEquals(1, Play.getInt(session, "mode"));
        assertArrayEquals(table(353), (String[]) Emulator.get(menu, "items"));
        assertArrayEquals(table(397), (String[]) Emulator.get(Play.screen, "messages"));
        // Step 6's battle tables and step 5's decorations are there for preparePanel.
        assertNotNull(Play.screen.resources.getResource(1459));
        assertNotNull(session.world.getFrameRow(0));
    }

    @Test
    public void leftAndRightCycleTheItemsSkippingContinueWithoutASave() throws Exception {
        onItem(1);
        session.header[0] = 0;
        Play.press(Play.LEFT);
        assertEquals(5, cursor());
        Play.press(Play.RIGHT);
        assertEquals(1, cursor());
        session.header[0] = 1;
        Play.press(Play.LEFT);
        assertEquals(0, cursor());
        session.header[0] = 0;
    }

    @Test
    public void soundItemFlipsMusicOnAndOff() throws Exception {
        onItem(2);
        Play.press(Play.FIRE);
        assertEquals(2, menuState());
        Play.screen.hintShown = false;
        Play.press(Play.RIGHT); // on: the main menu's music (needs an audio line, README)
        assertTrue(Play.screen.hintShown);
        assertTrue(SoundManager.isPlaying(1));
        Play.press(Play.LEFT);
        assertFalse(Play.screen.hintShown);
        assertFalse(SoundManager.isPlaying(1));
        back();
        assertEquals(0, menuState());
    }

    @Test
    public void helpListOpensItsPagesAndAboutShowsItsText() throws Exception {
        onItem(3);
        Play.press(Play.FIRE);
        assertEquals(1, menuState());
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(5, menuState());
        assertEquals(table(356)[1], Emulator.get(menu, "title"));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1, menuState());
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(8, menuState());
        Play.press(Play.RIGHT_SOFT);
        back();
        assertEquals(0, menuState());
        assertEquals(3, cursor());
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(3, menuState());
        assertEquals(table(353)[4], Emulator.get(menu, "title"));
    }

    @Test(timeout = 20000)
    public void exitAsksFirstThenConfirmEndsTheRunLoopAndTheMidlet() throws Exception {
        onItem(5);
        Play.press(Play.FIRE);
        assertEquals(7, menuState());
        assertEquals(table(357)[0], Emulator.get(menu, "title"));
        // The game loop as startOrResume runs it; the key arrives as from the event thread.
        Play.set(Play.canvas, "running", Boolean.TRUE);
        Thread loop = new Thread(Play.canvas);
        loop.start();
        Play.screen.pressKey(Play.canvas.getKeyCode(Play.FIRE));
        loop.join(10000);
        boolean ended = !loop.isAlive();
        Play.set(Play.canvas, "running", Boolean.FALSE); // a loop that did not end stops here
        assertTrue(ended);
        assertEquals(Boolean.TRUE, Emulator.get(Emulator.Midlet.started, "destroyed"));
    }

    @Test
    public void newGameAsksFirstThenResetsTheSession() throws Exception {
        onItem(1);
        Play.press(Play.FIRE);
        assertEquals(6, menuState());
        back();
        assertEquals(0, menuState());
        Play.press(Play.FIRE);
        assertEquals(6, menuState());
        // Confirming reaches GameSession.reset, whose gate stops it; its work starts the intro.
        Play.gate(() -> Play.press(Play.FIRE));
        Play.reset(session);
        Play.call(menu, "resetSelection");
        assertEquals(3, Play.getInt(session, "mode"));
        assertEquals(35, Play.getInt(session, "level"));
        assertEquals(-1, session.header[11]);
    }
}
