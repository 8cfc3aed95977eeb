package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story scripts (shipped StageLoader scenes), mission screen, the intro after reset, upgrade shop. */
public class StoryScriptTest {
    static GameSession session;

    @BeforeClass
    public static void load() throws Exception {
        session = Play.toMainMenu();
        ((byte[]) Emulator.get(session, "progress"))[0] = 1; // past the opening scene
    }

    static short[] currentStep() throws Exception {
        Object scene = Emulator.get(session.popup, "currentScene");
        java.util.Vector steps = (java.util.Vector) Emulator.get(scene, "steps");
        return (short[]) steps.elementAt(Play.getInt(scene, "index"));
    }

    static String[] dialogLines() throws Exception {
        Object runner = Emulator.get(session.popup, "runner");
        return (String[]) Emulator.get(Emulator.get(runner, "commands"), "items");
    }

    /** Confirms the text box line by line until the next step runs into a gate. */
    static int confirmUntilGate() throws Exception {
        for (int i = 1; i < 10; i++) {
            try {
                Play.press(Play.FIRE);
            } catch (NullPointerException e) {
                Play.gate(() -> {
                    throw e;
                });
                return i;
            }
        }
        throw new AssertionError("the text never ended");
    }

    @Test
    public void fireOnAWorldNodeRunsItsScriptThatStartsTheLevel() throws Exception {
        Play.startNewGame(session);
        Play.warmUp();
        session.world.cursor.setIndex(4);
        // Scene 5: FIRE on node 4 -> opcode 1 startLevel(4), which starts behind its gate.
        Play.press(Play.FIRE);
        Play.gate(() -> Play.frame());
        assertArrayEquals(new short[] {1, 4, 0, 0, 0, 0, 0}, currentStep());
    }

    @Test
    public void missionSpotShowsTheLevelTextThenStartsTheBattle() throws Exception {
        Play.startLevel(session, 1);
        Play.warmUp();
        assertEquals(3, Play.getInt(session, "mode"));
        assertEquals(1, session.mission.cursor.frame);
        Play.press(Play.RIGHT); // one spot: the cursor wraps onto it
        assertEquals(1, session.mission.cursor.frame);
        Play.press(Play.FIRE); // the level scene's condition: spot 0 activated
        Play.frame();
        assertEquals(0, currentStep()[0]);
        assertArrayEquals(((StringTable) Play.screen.resources.getResource(48 + 17)).strings, dialogLines());
        // Each line takes one confirm; then opcode 5 prepares the battle behind registerRecordIds' gate.
        assertEquals(2, confirmUntilGate());
        assertEquals(5, currentStep()[0]);
    }

    @Test
    public void newGameIntroShowsItsTextThenOpensTheWorld() throws Exception {
        // The intro, level 35, as GameSession.reset starts it (MainMenuTest goes through reset).
        Play.startLevel(session, 35);
        Play.warmUp();
        assertEquals(0, currentStep()[0]);
        assertArrayEquals(((StringTable) Play.screen.resources.getResource(48)).strings, dialogLines());
        assertEquals(2, confirmUntilGate());
        assertArrayEquals(new short[] {2, 0, 0, 0, 0, 0, 0}, currentStep()); // startNewGame, cursor on node 0
        assertTrue(session.popup.hasCurrent());
    }

    /**
     * The intro gives the party, and level 0 runs training, a dialog page, the shop, scrolling
     * story text and the story page's labels before its battle, each step ended by its own key.
     */
    @Test
    public void levelZeroRunsEveryScriptedJobBeforeItsBattle() throws Exception {
        Play.startLevel(session, 35);
        Play.warmUp();
        confirmUntilGate(); // the text, then party 0 joins, then startNewGame's gate
        assertEquals(0, session.saver.partyIndex);
        Play.startLevel(session, 0);
        Play.warmUp();
        Play.press(Play.FIRE);
        Play.frame();
        Play.press(Play.FIRE);
        Play.press(Play.FIRE); // two lines of text 2
        assertEquals(3, currentStep()[0]);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(24, currentStep()[0]);
        Play.press(Play.FIRE);
        assertEquals(4, currentStep()[0]);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(14, currentStep()[0]);
        // FIRE skips the scroll; the labels (8, 9) follow at once, then opcode 5 meets registerRecordIds' gate.
        Play.gate(() -> Play.press(Play.FIRE));
        assertEquals(5, currentStep()[0]);
        assertEquals(0, session.header[12]);
        assertEquals(1, session.header[11]);
    }

    @Test
    public void upgradeShopSellsTheNextLevelAtItsTableCostAndRefusesWhatGoldCannotPay() throws Exception {
        Play.startNewGame(session);
        Play.warmUp();
        // A scene running opcode 4, as a StageLoader step would, made current on the world map.
        ActionSink shop = new ActionSink(new EventCondition(), (ScriptRunner) Emulator.get(session.popup, "runner"));
        shop.addStep(new short[] {4, 0, 0, 0, 0, 0, 0});
        java.util.Vector scenes = (java.util.Vector) Emulator.get(session.popup, "scenes");
        scenes.addElement(shop);
        session.popup.selectScene(scenes.size() - 1);
        Creature player = session.saver.playerUnit;
        player.addTime(25 - player.getTime()); // 25 gold
        Play.press(Play.LEFT); // wraps to the last option, 4: FrameTable slot 4 feeds the hit points
        int level = FrameTable.getState(4);
        int hp = player.getBaseHp();
        int cost = FrameTable.getFrameHeightAt(4, level); // 10: table 1447 row level-1
        Play.press(Play.FIRE);
        assertEquals(level + 1, FrameTable.getState(4));
        assertEquals(25 - cost, player.getTime());
        assertTrue(player.getBaseHp() > hp);
        // The next level costs 20, more than the 15 left: refused.
        assertTrue(FrameTable.getFrameHeightAt(4, level + 1) > player.getTime());
        Play.press(Play.FIRE);
        assertEquals(level + 1, FrameTable.getState(4));
        assertEquals(25 - cost, player.getTime());
        Play.press(Play.RIGHT_SOFT); // leaves the shop: the scene ends
        assertFalse(session.popup.hasCurrent());
    }

    @Test
    public void trainingRefusesAStepGoldCannotPayAndSellsOneItCan() throws Exception {
        session.saver.setPartyIndex(0); // a party: startNewGame loads its sprite
        Play.startNewGame(session);
        Play.warmUp();
        Unit party = session.saver.enemyParty;
        party.adjustValue(-15); // 15 below the top of the range
        int hp = party.getHp();
        Creature player = session.saver.playerUnit;
        player.addTime(10 - player.getTime()); // 10 gold
        ActionSink training = new ActionSink(new EventCondition(), (ScriptRunner) Emulator.get(session.popup, "runner"));
        training.addStep(new short[] {3, 0, 0, 0, 0, 0, 0});
        java.util.Vector scenes = (java.util.Vector) Emulator.get(session.popup, "scenes");
        scenes.addElement(training);
        session.popup.selectScene(scenes.size() - 1);
        Play.frame();
        Play.press(Play.RIGHT); // clamped to the top: costs 15, more than the 10 gold: undone
        Play.press(Play.FIRE);
        assertEquals(hp, party.getHp());
        assertEquals(10, player.getTime());
        player.addTime(10);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(party.getBaseHp(), party.getHp());
        assertEquals(5, player.getTime());
    }

    /** The text box: a '|' after a line's leading space may end the text; line mode ends once the last line shows. */
    @Test
    public void textBoxWrapsABreakAtTheEndAndScrollsLineByLineToTheLastLine() throws Exception {
        DialogBox box = new DialogBox();
        box.setFont(471);
        box.setBounds(200, Play.canvas.getLineHeight() * 3, 0, 0); // three lines visible with no spacing
        box.setText("Yes| |", 0, false);
        assertArrayEquals(new String[] {"Yes", ""}, (String[]) Emulator.get(box, "lines"));
        box.setText("One|Two|Three|Four|Five", 0, false);
        box.scrollDown(); // Two to Four shown
        assertFalse(box.isLastPage());
        box.scrollDown();
        assertTrue(box.isLastPage());
    }
}
