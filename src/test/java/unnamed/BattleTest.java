package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battle: BattleCanvas loaded with its tables as script opcode 5 does (enterStage, then
 * restartBattle), its two UnitControllers firing pooled sprites that the world moves into a lane.
 * The gated steps (UnitGroup.updateCollisions/advance/applyEffect, UnitController.changeHp) are
 * replaced by the work that runs after their gates.
 */
public class BattleTest {

    /** BattleCanvas.preloadResources: the tables loadTables and initStage read. */
    static final int[] TABLES = {1443, 1444, 1445, 1446, 1447, 1456, 1451, 1452, 1453, 1459, 1460, 1455, 1461,
            1458, 1462};

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.mainPack(TABLES);
        // GameCanvas.initScreen's size, which the loading screen copies into GameScreen.
        GameScreen screen = (GameScreen) GameState.getInstance();
        screen.screenWidth = 240;
        screen.screenHeight = 320;
    }

    /** The world's opcode 5 (stage 0, no partner, stageTable row 1, theme 0, mode 0), loaded as GameState.update loads. */
    static BattleCanvas battle() throws Exception {
        return battle(-1);
    }

    /** The same with the party unit (setPartyIndex) fighting in the player's place when party >= 0. */
    static BattleCanvas battle(int party) throws Exception {
        SpriteLibrary resources = GameState.getInstance().resources;
        BattleCanvas bc = new BattleCanvas();
        bc.loadTables();
        bc.setPartyIndex(party);
        bc.enterStage(0, party, 1, 0, 0);
        assertEquals(6, bc.state);
        for (int i = 0; i < 100 && resources.loadedAll; i++) {
            resources.loadPending();
        }
        resources.busy = false;
        bc.random = new Random(7);
        bc.restartBattle();
        return bc;
    }

    static void moveUnit(UnitGroup g, Event unit, int distance) throws Exception {
        Play.call(g, "moveUnit", new Class[] {Event.class, int.class}, new Object[] {unit, new Integer(distance)});
    }

    /**
     * Lays the first wave out touching along route row 1 (horizontal), head furthest along, with
     * the given colours, as the lane's own mover places units.
     */
    static void layRow(BattleCanvas bc, int headDistance, int[] colours) throws Exception {
        UnitGroup g = bc.layers[0];
        for (int i = 0; i < colours.length; i++) {
            Event unit = bc.events[g.slots[i]];
            unit.frozen = false;
            unit.effect = 0;
            unit.frameIndex = colours[i];
            moveUnit(g, unit, headDistance - i * 2 * unit.cellX);
        }
    }

    /** updateFrame's state-0 step, with UnitGroup.updateAll's work after updateCollisions' gate. */
    static void tick(BattleCanvas bc) throws Exception {
        Play.call(bc, "tickEffectTimer");
        for (int i = 0; i < bc.unitCount; i++) {
            bc.units[i].tickTimers();
            bc.units[i].decrementBombs();
        }
        for (int i = 0; i < bc.layerCount; i++) {
            UnitGroup g = bc.layers[i];
            Play.call(g, "updateMovement");
            Play.call(g, "checkBreach");
            Play.call(g, "updateCounters");
            Play.call(g, "updateTimers");
            Play.call(g, "advanceQueue");
            if (!bc.animating && bc.units[1].spriteActive) { // updateCollisions after its gate
                for (int j = 0; j < g.count - 2; j++) {
                    Object[] args = {new Integer(j)};
                    if (Play.stopped(() -> Play.call(g, "processUnit", new Class[] {int.class}, args))) {
                        turn(bc, g, j);
                    }
                }
            }
            Play.call(g, "checkFinish");
            Play.call(bc, "tickGroupState", new Class[] {int.class}, new Object[] {new Integer(i)});
        }
        Play.call(bc, "moveSprites");
        Play.call(bc, "resolveOverlaps");
        for (int i = 0; i < bc.unitCount; i++) {
            bc.units[i].update();
        }
        Play.call(bc, "maybeRandomEvent");
        Play.call(bc, "endTurn");
        bc.dirty = false;
        if (bc.skipAnim) {
            Play.call(bc, "setBusy", new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
        }
        int fade = ((Integer) Emulator.get(bc, "fadeTimer")).intValue();
        if (fade > 0) {
            Play.set(bc, "fadeTimer", new Integer(fade - 1));
        }
    }

    /** UnitGroup.processUnit after findHostile's gate: the turn from the neighbour ahead and the opponent's sprite. */
    static void turn(BattleCanvas bc, UnitGroup g, int slot) throws Exception {
        Event unit = bc.events[g.slots[slot]];
        Event hostile = bc.units[1].sprite;
        Event ahead = (Event) Play.call(g, "findNeighborAhead", new Class[] {int.class}, new Object[] {new Integer(slot)});
        if (ahead == null && hostile.frameIndex != unit.frameIndex) {
            return;
        }
        for (int l = 0; l < bc.layerCount; l++) {
            UnitGroup layer = bc.layers[l];
            for (int k = layer.count - 1; k >= 0; k--) {
                if (((Boolean) Play.call(g, "sitsAbove", new Class[] {Event.class, Event.class},
                        new Object[] {bc.events[layer.slots[k]], unit})).booleanValue()) {
                    return;
                }
            }
        }
        int[][][] triggers = bc.areaTriggers;
        for (int t = 0; t < triggers.length; t++) {
            for (int p = 0; p < triggers[t][0][0]; p++) {
                int cellX = triggers[t][0][2 + 2 * p] * 12 + 6;
                int cellY = triggers[t][0][3 + 2 * p] * 12 + 6;
                int tileW = bc.tileWidth(triggers[t][0][1]);
                int tileH = bc.tileHeight(triggers[t][0][1]);
                int areaX = (cellX - tileW / 2) * bc.scaleX * bc.scaleX / 128;
                int areaY = (cellY - tileH / 2) * bc.scaleY * bc.scaleY / 128;
                if (unit.posY > areaY && unit.posX > areaX && unit.posX < areaX + tileW * bc.scaleX) {
                    return;
                }
            }
        }
        if (hostile.frameIndex == unit.frameIndex) {
            unit.turn = ahead != null && ahead.frameIndex == unit.frameIndex ? 2 : 1;
        } else if (ahead == null) {
            return;
        } else if (ahead.frameIndex == unit.frameIndex) {
            unit.turn = -1;
        } else if (ahead.frameIndex == hostile.frameIndex) {
            unit.turn = 1;
        }
    }

    /** Fires units[0]'s held sprite straight up from under the target and lets the world move it. */
    static Event shootAt(BattleCanvas bc, Event target) throws Exception {
        UnitController shooter = bc.units[0];
        shooter.posX = target.posX;
        shooter.sprite.posX = target.posX;
        Event shot = shooter.sprite;
        shooter.handleKeyAction(3);
        assertEquals(2, shot.active);
        for (int i = 0; i < 40 && shot.active == 2; i++) {
            Play.call(bc, "moveSprites");
        }
        return shot;
    }

    @Test
    public void enterStageLoadsAndRestartBattleBuildsTheField() throws Exception {
        BattleCanvas bc = battle();
        assertEquals(0, bc.state);
        assertEquals(1, bc.layerCount);
        assertEquals(7 - bc.mapGroup, bc.layers[0].count);
        assertEquals(3, bc.units[0].sprite.active);
        assertEquals(3, bc.units[1].sprite.active);
        assertTrue(bc.units[0].unit.getHp() > 0);
        assertTrue(bc.units[1].unit.getHp() > 0);
    }

    /** The lane's own step: the first wave leaves the start and rolls along row 1; no further wave floods in. */
    @Test
    public void firstWaveRollsInWithoutFlooding() throws Exception {
        BattleCanvas bc = battle();
        UnitGroup g = bc.layers[0];
        int startX = bc.events[g.slots[0]].posX;
        for (int i = 0; i < 30; i++) {
            tick(bc);
        }
        Event head = bc.events[g.slots[0]];
        assertEquals(7 - bc.mapGroup, g.count);
        assertEquals(1, head.routeIndex);
        assertTrue(head.posX > startX);
        assertTrue(g.isActive(bc.events[g.slots[1]]));
    }

    /** A shot of the row's colour joins the lane as a lane unit, pops the run of four and scores 4 - 2. */
    @Test
    public void shotIntoMatchingRowPopsTheRunAndScores() throws Exception {
        BattleCanvas bc = battle();
        UnitGroup g = bc.layers[0];
        int c = bc.units[0].sprite.frameIndex;
        int d = (c + 1) % 4;
        layRow(bc, 20000, new int[] {d, c, c, c, d, d});
        Event shot = shootAt(bc, bc.events[g.slots[2]]);

        // Joined lane 0 as a state-1 unit (not layers[group], not the colour of the hit unit).
        assertEquals(1, shot.active);
        assertEquals(0, shot.lane);
        assertEquals(c, shot.frameIndex);
        assertEquals(7, g.count);
        assertEquals(shot.index, g.slots[shot.slot]);
        // The insertion countdown lives in mode; the special code (drawn by Event) stays 0.
        assertEquals(3, shot.mode);
        assertEquals(0, shot.effect);

        // advance (gated) ends in snapToTarget; the settling move then regroups the run.
        Play.call(g, "snapToTarget", new Class[] {Event.class, boolean.class}, new Object[] {shot, Boolean.TRUE});
        Play.call(g, "updateMovement");
        for (int i = 0; i < g.count; i++) {
            Event unit = bc.events[g.slots[i]];
            assertEquals("slot " + i, unit.frameIndex == c ? 1 : 0, unit.popping);
        }
        try {
            Play.call(g, "updateCounters");
            fail("applyEffect passed its gate");
        } catch (NullPointerException gate) {
            // onRemoved reached applyEffect's gate with the first popped unit.
        }
        assertEquals(4 - 2, ((Integer) Emulator.get(bc, "bonusAttack")).intValue());
        assertEquals(0, bc.events[g.slots[1]].active);
    }

    /** The enemy falls: the lane runs out, the reward state opens and FIRE leaves with mapAction 1. */
    @Test
    public void enemyDefeatedEndsInRewardAndLeaves() throws Exception {
        BattleCanvas bc = battle();
        Stats enemy = bc.units[1].unit;
        enemy.addPendingChange(-enemy.getHp());
        // The HP bar drains over the unit's updates; the lanes wait (their pops would meet applyEffect's gate).
        for (int i = 0; i < 100 && !bc.skipAnim; i++) {
            bc.units[1].update();
        }
        for (int i = 0; i < 2000 && bc.state == 0; i++) {
            tick(bc);
        }
        assertEquals(1, bc.winnerSide);
        assertEquals(1, bc.state);
        assertEquals(1, bc.progress);
        assertEquals(0, bc.layers[0].count);
        bc.context.pressedKeys = 32;
        bc.handleInput();
        bc.context.pressedKeys = 0;
        if (bc.levelUps == 0) {
            assertEquals(1, bc.mapAction);
        } else {
            assertEquals(8, bc.state);
        }
    }

    /** The player falls (mode 0): state 2; FIRE retries with the player's saved HP, right soft quits. */
    @Test
    public void playerDefeatedRetriesOrQuits() throws Exception {
        BattleCanvas bc = battle();
        Stats player = bc.units[0].unit;
        int hp = player.getHp();
        player.addPendingChange(-hp);
        for (int i = 0; i < 100 && !bc.skipAnim; i++) {
            bc.units[0].update();
        }
        for (int i = 0; i < 2000 && bc.state == 0; i++) {
            tick(bc);
        }
        assertEquals(0, bc.winnerSide);
        assertEquals(2, bc.state);
        bc.context.pressedKeys = 16384;
        bc.handleInput();
        assertEquals(2, bc.mapAction);
        bc.context.pressedKeys = 32;
        bc.handleInput();
        bc.context.pressedKeys = 0;
        assertEquals(0, bc.state);
        assertEquals(0, bc.progress);
        assertFalse(bc.skipAnim);
        assertEquals(hp, bc.playerUnit.getHp());
    }

    /** saveState/restoreState (the save game) round trip, with a party and without. */
    @Test
    public void saveStateRoundTrip() throws Exception {
        BattleCanvas bc = new BattleCanvas();
        bc.loadTables();
        Creature p = bc.playerUnit;
        p.addEffort(1, 200);
        p.addTime(1234567);
        p.gainExperience(25);
        p.setMovePp(2, 300);
        bc.setPartyIndex(1);
        bc.enemyParty.adjustValue(-3);
        bc.unlockFlags = 1 << 15 | 1 << 3;
        bc.progress = 7;
        bc.enableRandomEvents();
        byte[] saved = bc.saveState().clone();

        BattleCanvas back = new BattleCanvas();
        back.loadTables();
        back.restoreState(saved.clone());
        assertEquals(200, back.playerUnit.getEffort(1));
        assertEquals(1234567, back.playerUnit.getTime());
        assertEquals(p.getExperience(), back.playerUnit.getExperience());
        assertEquals(p.getLevelProgress(), back.playerUnit.getLevelProgress());
        assertEquals(300, back.playerUnit.getMovePp(2));
        assertEquals(p.getHp(), back.playerUnit.getHp());
        assertEquals(1, back.partyIndex);
        assertEquals(bc.enemyParty.getHp(), back.enemyParty.getHp());
        assertEquals(bc.unlockFlags, back.unlockFlags);
        assertEquals(7, back.progress);
        assertTrue(back.loaded);
        assertEquals(java.util.Arrays.toString(saved), java.util.Arrays.toString(back.saveState()));

        back.setPartyIndex(-1);
        byte[] none = back.saveState().clone();
        BattleCanvas again = new BattleCanvas();
        again.loadTables();
        again.restoreState(none);
        assertEquals(-1, again.partyIndex);
        assertEquals(null, again.enemyParty);
        assertEquals(7, again.progress);
    }
}
