package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** World map (cursor along /sea.m routes), pause menu, in-game menu, save, interrupts. */
public class WorldMapTest {
    static GameSession session;
    static Actor cursor;

    @BeforeClass
    public static void enterWorld() throws Exception {
        session = Play.toMainMenu();
        // A campaign past its first visit: the opening scene (progress[0] == 0) has run.
        ((byte[]) Emulator.get(session, "progress"))[0] = 1;
        Play.startNewGame(session);
        session.world.restoreFlags(new byte[] {1, 1, 1, 1, 1, 1, 1});
        cursor = session.world.cursor;
        Play.warmUp();
    }

    @Before
    public void onNodeZero() throws Exception {
        if (Play.getInt(session, "mode") != 2) {
            session.resumeMode();
        }
        cursor.setIndex(0);
    }

    static void walk() {
        for (int i = 0; i < 20 && cursor.getState() != 0; i++) {
            Play.frame();
        }
        Play.frame();
    }

    @Test
    public void arrowsMoveTheCursorAlongARouteToTheNeighbour() throws Exception {
        Play.press(Play.UP); // node 0 has no route up
        walk();
        assertEquals(0, cursor.getIndex());
        Play.press(Play.RIGHT); // route 0 leads to node 1
        assertEquals(1, cursor.getState());
        walk();
        assertEquals(1, cursor.getIndex());
        DialogBox2 node = session.world.getSprite(1);
        assertEquals(node.originX, cursor.worldX);
        assertEquals(node.originY, cursor.worldY);
        Play.press(Play.LEFT); // and back along it, through the route's first point
        OptionCycler route = session.world.getAnim(0);
        for (int i = 0; i < 20 && !cursor.isMoved(0); i++) {
            Play.frame();
        }
        assertTrue(cursor.isAt(((short[]) Emulator.get(route, "frameX"))[0], ((short[]) Emulator.get(route, "frameY"))[0]));
        walk();
        assertEquals(0, cursor.getIndex());
    }

    @Test
    public void softKeysOpenThePauseAndInGameMenusAndBackResumesTheMap() throws Exception {
        Play.press(Play.LEFT_SOFT);
        assertEquals(1, Play.getInt(session, "mode"));
        assertEquals(10, Play.getInt(session.view, "menuState"));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(2, Play.getInt(session, "mode"));
        Play.press(Play.RIGHT_SOFT);
        assertEquals(20, Play.getInt(session.view, "menuState"));
        Play.press(Play.FIRE); // item 0: resume
        assertEquals(2, Play.getInt(session, "mode"));
    }

    @Test
    public void pauseMenuSaveWritesTheHeaderBeforeOpeningTheStore() throws Exception {
        Play.press(Play.RIGHT);
        walk();
        Play.press(Play.UP); // no route up from node 1: the cursor keeps route -1
        Play.set(session, "level", new Integer(-3));
        Play.press(Play.LEFT_SOFT);
        Play.press(Play.UP); // the list wraps to its last item, Save
        // State 16's first tick saves: save() fills the header, then openStore's gate stops it.
        Play.gate(() -> Play.press(Play.FIRE));
        Play.save(session);
        assertEquals(16, Play.getInt(session.view, "menuState"));
        byte[] h = session.header;
        assertEquals(1, h[0]);
        assertEquals(2, h[1]); // the mode to resume
        assertEquals(0, h[2]);
        assertEquals(1, h[3]); // cursor on node 1
        assertEquals(-1, h[4]); // no route: no route position is asked for
        assertEquals(0, h[5]);
        assertEquals(-3, h[6]);
    }

    @Test
    public void anInterruptStopsTheLoopAndOpensTheInGameMenuOrTheResumePrompt() throws Exception {
        Play.canvas.hideNotify(); // in play on the map
        assertEquals(1, Play.getInt(session, "mode"));
        assertEquals(20, Play.getInt(session.view, "menuState"));
        int timer = Play.screen.timer;
        Play.frame(); // paused: the loop does nothing
        assertEquals(timer, Play.screen.timer);
        Play.canvas.showNotify();
        assertFalse(Play.screen.paused);
        Play.frame();
        assertEquals(timer + 1, Play.screen.timer);

        Play.press(Play.FIRE); // resume play, then open the pause list
        Play.press(Play.LEFT_SOFT);
        assertEquals(10, Play.getInt(session.view, "menuState"));
        Play.canvas.hideNotify(); // in a menu: the prompt
        Play.canvas.showNotify();
        assertEquals(17, Play.getInt(session.view, "menuState"));
        assertEquals(((StringTable) Play.screen.resources.getResource(357)).strings[4], Emulator.get(session.view, "title"));
        Play.press(Play.RIGHT_SOFT); // back restores the pause list
        assertEquals(10, Play.getInt(session.view, "menuState"));
        assertEquals(1, Play.getInt(session, "mode"));
    }
}
