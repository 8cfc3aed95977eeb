package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J20 save and J7 continue through MicroEmulator RMS (in memory). save() and tryLoad() both stop
 * at openStore's gate, so the test does openStore's work (open "pirates", seed records 1-4 when
 * empty, keep it in recordStore) and the record reads/writes that follow it.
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

    static RecordStore openStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("pirates", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(session.header, 0, session.header.length);
            byte[] progress = (byte[]) Emulator.get(session, "progress");
            store.addRecord(progress, 0, progress.length);
            store.addRecord(session.world.activeFlags, 0, session.world.activeFlags.length);
            byte[] battle = session.saver.saveState();
            store.addRecord(battle, 0, battle.length);
        }
        Play.set(session, "recordStore", store);
        return store;
    }

    static void closeStore() throws Exception {
        Play.call(session, "closeStore", new Class[0], new Object[0]);
    }

    @Test
    public void saveThenLoadResumesTheWorldMidRoute() throws Exception {
        byte[] flags = {1, 0, 1, 0, 1, 0, 1};
        session.world.restoreFlags(flags);
        session.world.cursor.setIndex(0);
        ((byte[]) Emulator.get(session, "progress"))[7] = (byte) 200;
        session.saver.playerUnit.addTime(25);
        int gold = session.saver.playerUnit.getTime();
        Play.press(Play.RIGHT); // onto route 0
        Play.frame();
        Play.frame();
        Actor cursor = session.world.cursor;
        int step = session.world.getAnim(0).getIndex();
        Play.call(session, "setMode", new Class[] {int.class}, new Object[] {new Integer(1)}); // the pause menu
        Play.gate(() -> session.save());
        // save() after openStore's gate.
        RecordStore store = openStore();
        store.setRecord(1, session.header, 0, session.header.length);
        byte[] progress = (byte[]) Emulator.get(session, "progress");
        store.setRecord(2, progress, 0, progress.length);
        store.setRecord(3, session.world.activeFlags, 0, session.world.activeFlags.length);
        byte[] battle = session.saver.saveState();
        store.setRecord(4, battle, 0, battle.length);
        closeStore();

        // A later run: a fresh profile, then Continue -> tryLoad after openStore's gate.
        session.header = new byte[64];
        Play.set(session, "progress", new byte[96]);
        session.world.restoreFlags(new byte[7]);
        session.saver.initStage();
        cursor.setIndex(5);
        store = openStore();
        session.header = store.getRecord(1);
        Play.set(session, "progress", store.getRecord(2));
        byte[] savedFlags = store.getRecord(3);
        byte[] savedBattle = store.getRecord(4);
        closeStore();
        assertEquals(1, session.header[0]);
        session.saver.initStage();
        session.saver.restoreState(savedBattle);
        session.world.restoreFlags(savedFlags);
        assertEquals(2, session.header[1]);
        cursor.setState(session.header[2], session.header[3], session.header[4], session.header[5]);
        Play.startNewGame(session);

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
    }
}
