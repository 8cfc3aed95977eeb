package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Save and continue through MicroEmulator RMS (in memory), in the "pirates" store that the
 * main menu's load() made. save() and tryLoad() stop at openStore's gate; Play does their work
 * after it (openStore(false), then the record writes or reads).
 */
public class SaveLoadTest {
    static GameSession session;

    @BeforeClass
    public static void enterWorld() throws Exception {
        session = Play.toMainMenu();
        ((byte[]) Emulator.get(session, "progress"))[0] = 1;
        Play.startNewGame(session);
        Play.warmUp();
    }

    @Test
    public void saveThenContinueResumesTheWorldMidRoute() throws Exception {
        byte[] flags = {1, 0, 1, 0, 1, 0, 1};
        session.world.restoreFlags(flags);
        session.world.cursor.setIndex(0);
        byte[] progress = (byte[]) Emulator.get(session, "progress");
        progress[7] = (byte) 200;
        session.saver.playerUnit.addTime(25);
        int gold = session.saver.playerUnit.getTime();
        Creature player = session.saver.playerUnit;
        player.addEffort(0, 1); // a level-up's point spent on HP, as the reward screen does
        player.recalculateStats();
        int hp = player.getHp(); // above a new player's
        Actor cursor = session.world.cursor;
        Play.press(Play.RIGHT); // onto route 0
        Play.frame();
        Play.frame();
        // The pause list's Save: state 16's first tick saves, and save() stops at openStore's gate.
        Play.press(Play.LEFT_SOFT);
        Play.press(Play.UP);
        int step = session.world.getAnim(0).getIndex();
        Play.gate(() -> Play.press(Play.FIRE));
        Play.save(session);

        // Play on: back to the map, the cursor walks on to node 1; flags, progress and gold change.
        for (int i = 0; i < 10; i++) {
            Play.frame(); // the save message
        }
        Play.press(Play.RIGHT_SOFT);
        for (int i = 0; i < 20 && cursor.getState() != 0; i++) {
            Play.frame();
        }
        assertEquals(1, cursor.getIndex());
        session.world.restoreFlags(new byte[7]);
        progress[7] = 0;
        session.saver.playerUnit.addTime(-gold);
        // Quit from the in-game menu: the main menu's first entry stops at registerRecordIds' gate,
        // and its load() at openStore's gate.
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.UP); // the list wraps to its last option: quit
        Play.press(Play.FIRE);
        Play.gate(() -> Play.press(Play.FIRE));
        Play.menuEntered(session);
        Play.loading();
        Play.gate(() -> Play.frame());
        Play.menuLoaded(session);
        // Continue: tryLoad stops at openStore's gate.
        assertEquals(0, Play.getInt(session.view, "cursor"));
        Play.gate(() -> Play.press(Play.FIRE));
        assertTrue(Play.tryLoad(session));
        Play.call(session.view, "resetSelection");

        assertEquals(2, Play.getInt(session, "mode"));
        assertEquals(1, cursor.getState()); // back on route 0 at the saved step, walking on to node 1
        assertEquals(step, session.world.getAnim(0).getIndex());
        for (int i = 0; i < 20 && cursor.getState() != 0; i++) {
            Play.frame();
        }
        Play.frame();
        assertEquals(1, cursor.getIndex());
        assertArrayEquals(flags, session.world.activeFlags);
        assertEquals(-56, session.getProgress(7)); // a byte: 200 reads back sign-extended
        assertEquals(gold, session.saver.playerUnit.getTime());
        assertEquals(hp, session.saver.playerUnit.getHp());
    }
}
