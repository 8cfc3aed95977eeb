package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the battle rests on. */
public class BattleRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        BattleTest.boot();
    }

    /**
     * A full bonus bar under condition 2 sets a bomb whose countdown is sprite 479's frame count; the
     * countdown marks lane units near the bomber with that side as owner (markNear's 3rd arg).
     */
    @Test
    public void bombMarksUnitsNearTheBomberForItsSide() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        UnitGroup g = bc.layers[0];
        BattleTest.layRow(bc, 20000, new int[] {0, 1, 2, 3, 0, 1});
        Event target = bc.events[g.slots[3]];
        UnitController bomber = bc.units[1];
        bomber.posX = target.posX;
        assertEquals(2, bomber.unit.getCondition());
        bomber.unit.addBonus(bomber.unit.getMaxValue());
        bomber.performAction();
        // updateFrame's state-0 steps up to the lanes, then state 11 until the countdown ends.
        Play.call(bc, "tickEffectTimer");
        bomber.decrementBombs();
        for (int i = 0; i < 100 && bc.state == 11; i++) {
            bc.updateFrame();
        }
        assertEquals(0, bc.state);
        for (int i = 0; i < g.count; i++) {
            Event unit = bc.events[g.slots[i]];
            boolean near = Math.abs(i - 3) <= 1;
            assertEquals("slot " + i, near ? 1 : 0, unit.popping);
            assertEquals("slot " + i, near ? 1 : -1, unit.owner);
        }
    }

    /** A shot held by a type-5 unit stops, then leaves queue and pool; a newer shot stays queued and flying. */
    @Test
    public void stoppedShotLeavesTheQueueNewerShotFliesOn() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        BattleTest.layRow(bc, 20000, new int[] {0, 1, 5, 3, 0, 1});
        Event held = bc.events[bc.layers[0].slots[2]];
        Event old = bc.units[0].sprite;
        bc.units[0].posX = old.posX = held.posX;
        bc.units[0].handleKeyAction(3);
        for (int i = 0; i < 20 && old.marker != 2; i++) {
            Play.call(bc, "moveSprites");
        }
        Event newer = bc.units[1].sprite;
        bc.units[1].posX = newer.posX = 27000;
        bc.units[1].handleKeyAction(3);
        for (int i = 0; i < 20 && old.active != 0; i++) {
            Play.call(bc, "moveSprites");
        }
        assertEquals(0, old.active);
        assertEquals(1, ((Integer) Emulator.get(bc, "orderCount")).intValue());
        assertEquals(newer.index, bc.order[0]);
        assertEquals(0, newer.queueIndex);
        int y = newer.posY;
        Play.call(bc, "moveSprites");
        assertEquals(y + newer.dy, newer.posY);
    }

    /**
     * A touching chain at rest across a corner stays put through updateMovement, which places each
     * unit 2 radii ahead of the one behind through the cursor copy (route row and heading carried).
     */
    @Test
    public void restingChainKeepsItsPlaceAcrossACorner() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        UnitGroup g = bc.layers[0];
        BattleTest.layRow(bc, 768 + 26112 + 1000 + 5 * 2 * bc.spacing, new int[] {0, 1, 2, 3, 0, 1});
        int[][] before = new int[g.count][];
        for (int i = 0; i < g.count; i++) {
            Event unit = bc.events[g.slots[i]];
            before[i] = new int[] {unit.posX, unit.posY, unit.routeIndex};
        }
        assertEquals(3, before[0][2]);
        assertEquals(2, before[g.count - 1][2]);
        Play.call(g, "updateMovement");
        for (int i = 0; i < g.count; i++) {
            Event unit = bc.events[g.slots[i]];
            assertEquals("x " + i, before[i][0], unit.posX);
            assertEquals("y " + i, before[i][1], unit.posY);
            assertEquals("row " + i, before[i][2], unit.routeIndex);
        }
    }

    /** Event draws the special code (effect), not UnitGroup's insertion countdown (mode 3 while joining). */
    @Test
    public void joiningShotDrawsNoSpecialCodeAMarkedUnitDoes() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        UnitGroup g = bc.layers[0];
        BattleTest.layRow(bc, 20000, new int[] {0, 1, 2, 3, 0, 1});
        Event shot = BattleTest.shootAt(bc, bc.events[g.slots[2]]);
        assertEquals(3, shot.mode);
        Painter painter = new Painter();
        painter.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        g.renderEffects(painter);
        assertEquals(0, bc.state);
        bc.events[g.slots[4]].effect = 7;
        g.renderEffects(painter);
        assertEquals(10, bc.state);
        assertEquals(7, bc.selectedIndex);
    }

    /** In the end run (state 7) every unit gets the state's budget, divided by maxCount once. */
    @Test
    public void endRunPaceIsTheStateBudget() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        UnitGroup g = bc.layers[0];
        BattleTest.layRow(bc, 20000, new int[] {0, 1, 2, 3, 0, 1});
        g.state = 7;
        Play.call(g, "updateTimers");
        for (int i = 0; i < g.count - 1; i++) {
            assertEquals("slot " + i, 38400 / BattleCanvas.maxCount(), bc.events[g.slots[i]].wait);
        }
    }

    /** A colour dropped from the pool re-rolls the colour of the held sprite, never its pool slot. */
    @Test
    public void droppedColourReRollsTheHeldSprite() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        Event held = bc.units[0].sprite;
        int colour = held.frameIndex;
        int slot = held.index;
        bc.choiceOrder[colour] = -1;
        bc.liveCount--;
        bc.dirty = true;
        bc.units[0].update();
        assertTrue(held.frameIndex != colour);
        assertTrue(bc.choiceOrder[held.frameIndex] != -1);
        assertEquals(slot, held.index);
        assertEquals(held, bc.events[slot]);
    }

    /** A burst flies its eased path for 8 ticks into the gauge corner, then frees its slot. */
    @Test
    public void burstFliesItsWholePath() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        Event mover = bc.events[bc.layers[0].slots[0]];
        mover.effect = 2;
        Effect.spawnBurst(mover, bc.units[0]);
        java.lang.reflect.Field pool = Effect.class.getDeclaredField("burstEffects");
        pool.setAccessible(true);
        Effect burst = ((Effect[]) pool.get(null))[0];
        Painter painter = new Painter();
        painter.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        for (int tick = 0; tick < 8; tick++) {
            Effect.drawBursts(painter);
        }
        assertEquals(Boolean.FALSE, Emulator.get(burst, "finished"));
        Effect.drawBursts(painter);
        assertEquals(Boolean.TRUE, Emulator.get(burst, "finished"));
    }

    /** restartBattle's recalculate gives the party unit an attack scaled by its HP. */
    @Test
    public void partyAttackFollowsItsHp() throws Exception {
        BattleCanvas bc = BattleTest.battle(0);
        Unit party = bc.enemyParty;
        int full = party.getAttack();
        party.adjustValue(-party.getBaseHp() / 4);
        bc.restartBattle();
        assertEquals(party, bc.units[0].unit);
        assertEquals(full * party.getHp() / party.getBaseHp(), party.getAttack());
    }

    /** A run removed from mid-lane credits its owner to the units now either side of the gap. */
    @Test
    public void removedRunCreditsTheUnitsEitherSide() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        UnitGroup g = bc.layers[0];
        BattleTest.layRow(bc, 20000, new int[] {0, 1, 2, 2, 0, 1});
        Event ahead = bc.events[g.slots[1]];
        Event behind = bc.events[g.slots[4]];
        for (int i = 2; i <= 3; i++) {
            bc.events[g.slots[i]].exitFlag = 1; // left at the route end: no effect, no score
        }
        bc.events[g.slots[2]].owner = 1;
        bc.events[g.slots[2]].stamp = 5L;
        int count = g.count;
        Play.call(g, "removeRange", new Class[] {int.class, int.class}, new Object[] {new Integer(2), new Integer(3)});
        assertEquals(count - 2, g.count);
        assertEquals(behind, bc.events[g.slots[2]]);
        assertEquals(1, ahead.owner);
        assertEquals(1, behind.owner);
        assertEquals(5L, behind.stamp);
    }

    /** With four lanes and one active unit, the next shot takes that unit's colour. */
    @Test(timeout = 5000)
    public void loneActiveUnitOfFourLanesIsTheNextColour() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        UnitGroup g = bc.layers[0];
        bc.layers = new UnitGroup[] {g, new UnitGroup(bc), new UnitGroup(bc), new UnitGroup(bc)};
        bc.layerCount = 4;
        for (int i = 0; i < g.count; i++) {
            bc.events[g.slots[i]].frozen = true;
        }
        Event lone = bc.events[g.slots[2]];
        lone.frozen = false;
        lone.frameIndex = 3;
        assertEquals(3, bc.pickNextTarget());
    }

    /** A lane that has spawned exactly its limit (setup's spacing) spawns no further wave. */
    @Test
    public void spawnLimitHoldsTheNextWave() throws Exception {
        BattleCanvas bc = BattleTest.battle();
        UnitGroup g = bc.layers[0];
        BattleTest.layRow(bc, 20000, new int[] {0, 1, 2, 3, 0, 1});
        bc.events[g.slots[g.count - 1]].frozen = true;
        g.spacing = Play.getInt(g, "spawnCount");
        bc.groupReleased = true;
        int count = g.count;
        Play.call(g, "advanceQueue");
        assertEquals(count, g.count);
    }
}
