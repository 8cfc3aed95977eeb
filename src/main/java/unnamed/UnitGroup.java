/*
 * Keeps one lane's queue of units as byte indices into the shared battle.events pool, with slot 0
 * furthest along the route and the tail at the route start, and keeps events[slots[i]].slot equal
 * to i through every insert and removal. updateAll drives each frame in a fixed order: movement,
 * end-of-route checks, popping and removal, pace hand-off, spawning and release, turn decisions,
 * then the finish check. All movement goes through moveUnit, which feeds distance to stepRoute row
 * by row. Inserted units are walked into place over a few frames, and runs of three or more
 * same-type units pop with their effects applied.
 */
package unnamed;

/**
 * One lane of units moving along a route on the battle field.
 *
 * <p>A group owns its own slot array into the shared {@link Event} sprite pool
 * plus the route for the lane it serves. Most behaviour here is about laying
 * out a compact queue of units along the route: spawning new waves from
 * behind, advancing units along the route, and popping runs of three or more
 * units of the same type within one group.
 */
public final class UnitGroup {

    /**
     * State value with no special phase; leader pacing, the type 5 hold and the stop at group
     * boundaries act only while state equals it.
     */
    private static final int STATE_IDLE    = -1;
    /**
     * End-game state: clearTimers gives every active unit the same forward pace, updateTimers
     * hands units ahead movementBudgetFor(state), applyEffect applies nothing, and isDone reports
     * true once the queue is empty.
     */
    private static final int STATE_ENDGAME = 7;

    /**
     * Owning canvas; holds the shared sprite pool, the cursor scratch sprite and the battle-wide
     * flags this group reads.
     */
    private BattleCanvas battle;

    /** Route rows: [moveType, x, y, endX, endY]. */
    private int[][] route;
    /**
     * Cached route.length; stepRoute treats routeIndex >= routeLength - 1 as the end, so units
     * never walk along the last row.
     */
    private int routeLength;

    public byte[] slots;            // slot indices into BattleCanvas.events[]
    public int count;               // number of units in the queue
    public int sequence;            // group number counter
    public int interval;            // ticks between waves while the queue is empty
    /**
     * Compared with spawnCount plus phase in advanceQueue to decide whether another wave may
     * spawn; 0 disables that check. It is separate from battle.spacing.
     */
    public int spacing;

    /**
     * Spawn point taken from row 0 in setRoute; spawned, scratch and reset units are placed here.
     */
    private int startX;
    private int startY;

    private int laneId;             // which lane this group belongs to
    /**
     * Units spawned since the last nextWave; spawnWave adds one per unit.
     */
    private int spawnCount;
    /**
     * Fixed at 5 by setup and added to spawnCount in the spawn check of advanceQueue.
     */
    private int phase;

    // group number stamped onto the wave just spawned
    private int batch;
    /**
     * Ticks counted by advanceQueue while no frozen unit waits at the tail; reaching interval
     * starts nextWave and resets it.
     */
    private int cooldown;
    /**
     * Sideways distance steer uses to push an inserted unit off the line between its neighbours;
     * derived in setup.
     */
    private int sideOffset;

    /**
     * While true advanceQueue spawns nothing new, and together with dirty it makes updateTimers
     * rebuild kindsSeen.
     */
    public boolean blocked;
    /**
     * Set only in setup, so advanceQueue can call setCursorMode with mode 2 just once per setup.
     */
    public boolean ready;
    /**
     * Set by onRemoved when a removed unit's cancel() succeeds; cleared by updateTimers after it
     * refreshes kindsSeen while blocked.
     */
    public boolean dirty;
    /**
     * Indexed by frameIndex and filled by updateTimers only while blocked and dirty; type 5 is
     * never recorded.
     */
    public boolean[] kindsSeen;

    /**
     * Lane phase: STATE_IDLE, STATE_ENDGAME, or 4, 8 and 9, which updateTimers also drives through
     * movementBudgetFor; state 4 returns to idle when the head reaches the end, a unit breaches,
     * or a hold is released.
     */
    public int state;
    /**
     * Set to 0 each time state returns to STATE_IDLE in this class.
     */
    public int timer;

    /**
     * Extra sprite outside slots[], created by launchScratch and moved each frame by
     * updateScratch.
     */
    public Event scratch;

    /**
     * Owner credited for the previous popped run in regroup; combo counts grow only while the next
     * run has the same owner, and the level effect fires only when it is 0.
     */
    private int lastOwner;

    // effect given to the marked unit of each wave
    private static final int[] defaultKinds = {5};

    /** Highest sprite id seen during the last render pass. */
    public int highestSlot;

    /**
     * setup and setRoute must both run before updateAll, since they allocate slots and fix the
     * spawn point.
     */
    public UnitGroup(BattleCanvas parent) {
        battle = parent;
    }

    /**
     * True only in end-game once every unit has been removed.
     */
    public final boolean isDone() {
        return state == STATE_ENDGAME && count == 0;
    }

    /**
     * Initialises this lane and clears all state.
     *
     * @param line      lane index
     * @param reserved  not used
     * @param gap       initial spacing value
     * @param spawnRate ticks between waves while the queue is empty
     */
    public final void setup(int line, int reserved, int gap, int spawnRate) {

        // The steps below clear all lane state so the group can be reused for a new round.
        spacing = gap;
        interval = spawnRate;
        phase = 5;
        laneId = line;
        sequence = 0;
        count = 0;
        // Sized by battle.maxEvents; count itself is clamped against battle.events.length by
        // enqueue and insertAfter.
        slots = new byte[battle.maxEvents];
        // slots was just zeroed, so this line unfreezes battle.events[0].
        battle.events[slots[0]].frozen = false;
        // sideOffset is the leg of a right triangle with hypotenuse 2 * spacing and other leg 1.5
        // * spacing. Example: spacing 20 gives 1600 - 900 = 700 and an offset of about 26.
        int step = BattleCanvas.square(battle.spacing * 2);
        int mid = BattleCanvas.square(battle.spacing * 3 / 2);
        sideOffset = BattleCanvas.integerSqrt(step - mid);
        cooldown = 0;
        // Calls setCursorMode with mode 1 for this lane; advanceQueue may later switch it to mode
        // 2.
        battle.setCursorMode(laneId, true, 1);
        state = STATE_IDLE;
        timer = 0;
        blocked = false;
        kindsSeen = new boolean[battle.choiceCount];
        dirty = false;
        ready = true;
    }

    /**
     * Appends a new unit to the tail of this queue.
     *
     * @param unit    sprite instance being inserted
     * @param groupId group/wave id shared by spawned units
     * @param type    unit type
     */
    private void enqueue(Event unit, int groupId, byte type) {
        // set and setTarget receive the spawn point, battle.spacing, the type, the lane, the group
        // id and the new slot index count.
        unit.set((byte) 1, startX, startY, battle.spacing, type);
        unit.setTarget(laneId, 0, groupId, count);
        slots[count] = (byte) unit.index;
        count++;
        // count never reaches battle.events.length. At that size the newest unit stays in slots[]
        // but is no longer counted.
        if (count >= battle.events.length) {
            count--;
        }
        // New units stay frozen, so isActive ignores them until advanceQueue releases them one at
        // a time from the start.
        unit.frozen = true;
        unit.owner = -1;
        unit.stamp = -1L;
        unit.turn = -1;
    }

    /**
     * Inserts a unit next to a unit already in the queue, in front of or
     * behind it depending on where it hit.
     *
     * @param unit sprite instance being inserted
     * @param ref  unit that was hit
     */
    public final void insertAfter(Event unit, Event ref) {
        // The inserted unit copies ref's lane state, row and pace so it moves with ref's group;
        // mode 3 starts the walk-in run by advance.
        unit.active = ref.active;
        unit.stamp = BattleCanvas.timeStamp();
        unit.lane = laneId;
        unit.wait = ref.wait;
        unit.routeIndex = ref.routeIndex;
        unit.mode = 3;
        unit.frozen = false;

        // from is the start of ref's row: the previous row's end, or the row's own point for row 0
        // and for types 2 and 3.
        int ri = ref.routeIndex;
        int mt = route[ri][0];
        int fromX;
        int fromY;
        if (ri != 0 && mt != 2 && mt != 3) {
            fromX = route[ri - 1][3];
            fromY = route[ri - 1][4];
        } else {
            fromX = route[ri][1];
            fromY = route[ri][2];
        }
        // side 0 puts the unit in ref's slot, ahead of ref, and ref shifts back one; side 1 puts
        // it right behind ref.
        int side;
        // On type 2 rows the choice tests y against the row start; a hit more than 1.75 radii off
        // sideways picks the opposite side from a closer one. Example: radius 16 gives a threshold
        // of 28.
        if (mt == 2) {
            if (BattleCanvas.absValue(unit.posX - ref.posX) > unit.cellX * 7 / 4) {
                side = fromY > ref.posY ? 0 : 1;
            } else if (fromY <= ref.posY) {
                side = 0;
            } else {
                side = 1;
            }
        } else if (route[ref.routeIndex][0] == 1) {
            if (unit.posX < ref.posX) {
                side = fromX >= ref.posX ? 0 : 1;
            } else if (fromX < ref.posX) {
                side = 0;
            } else {
                side = 1;
            }
        } else {
            // Example: radius 20 gives a margin of 8 around ref.posX for choosing the side on other
            // row types.
            int margin = unit.cellX * 4 / 10;
            if (fromX >= ref.posX) {
                if (fromY >= ref.posY) {
                    side = unit.posX < ref.posX - margin ? 0 : 1;
                } else {
                    side = unit.posX < ref.posX + margin ? 0 : 1;
                }
            } else if (fromY >= ref.posY) {
                side = unit.posX >= ref.posX + margin ? 0 : 1;
            } else {
                side = unit.posX >= ref.posX - margin ? 0 : 1;
            }
        }
        // count grows before the shift, so the loop below starts at the new tail slot.
        count++;
        if (count >= battle.events.length) {
            count--;
        }
        unit.group = ref.group;
        unit.slot = ref.slot + side;
        // lowest is the insert slot; Math.max keeps it non-negative.
        int lowest = Math.max(0, ref.slot + side);
        int pos;
        // Shifts every unit from the insert point back by one slot. Each shifted unit's stored
        // slot is bumped, which keeps events[slots[i]].slot == i for all i.
        for (pos = count - 1; pos > lowest; pos--) {
            slots[pos] = slots[pos - 1];
            battle.events[slots[pos]].slot++;
        }
        // pos ends at lowest, or at the new tail when lowest lies past it, and unit.slot is
        // corrected to match.
        slots[pos] = (byte) unit.index;
        unit.slot = pos;
        // neighbor is always ref. tag 1 marks a unit at the front edge of its group, 2 at the back
        // edge, 0 one between two group members; advance chooses its path from the tag.
        if (side == 0) {
            unit.neighbor = slots[unit.slot + 1];
            if (unit.slot == 0) {
                unit.tag = 1;
            } else if (battle.events[slots[unit.slot - 1]].group == unit.group) {
                unit.tag = 0;
            } else {
                unit.tag = 1;
            }
        } else {
            unit.neighbor = slots[unit.slot - 1];
            if (unit.slot == count - 1 || battle.events[slots[unit.slot + 1]].group != unit.group) {
                unit.tag = 2;
            } else {
                unit.tag = 0;
            }
        }
    }

    /**
     * Moves an inserted unit one step closer to its place in the queue.
     *
     * @param unit unit being inserted
     * @return distance the rest of the group should be pushed forward
     */
    private int advance(Event unit) {
        // While BattleCanvas.isKey2Invalid() holds, the unit neither moves nor counts down its
        // mode.
        if (BattleCanvas.isKey2Invalid()) {
            return 0;
        }
        int result = 0;
        // mode counts down from the 3 set by insertAfter. Example: 3 to 2 steers the unit beside
        // the queue, 2 to 1 snaps it onto the route, then updateMovement clears it to 0 and moves
        // it normally.
        unit.mode--;
        // A unit between two group members returns one radius, which updateMovement adds to the
        // units ahead in the group so they open a gap.
        if (unit.tag == 0) {
            result = unit.cellX;
            if (unit.slot - 1 >= 0) {
                steer(unit, battle.events[slots[unit.slot - 1]], battle.events[slots[unit.slot + 1]]);
            }
        } else {
            // A front-edge unit keeps steering only while the units on either side of it still
            // overlap; otherwise it snaps straight onto the route beside ref.
            if (unit.tag == 1) {
                if (unit.slot != 0 && battle.eventsOverlap(slots[unit.slot - 1], slots[unit.slot + 1])) {
                    steer(unit, battle.events[slots[unit.slot - 1]], battle.events[slots[unit.slot + 1]]);
                } else {
                    snapToTarget(unit, false);
                }
            } else {
                // Tags other than 0, 1 and 2 do nothing and return 0.
                if (unit.tag != 2) {
                    return result;
                }
                if (unit.slot != count - 1 && battle.eventsOverlap(slots[unit.slot - 1], slots[unit.slot + 1])) {
                    steer(unit, battle.events[slots[unit.slot - 1]], battle.events[slots[unit.slot + 1]]);
                    return result;
                }
                snapToTarget(unit, false);
            }
            // Edge units never push the group forward.
            result = 0;
        }
        return result;
    }

    /**
     * Places an inserted unit between its two neighbours, pushed sideways
     * off the line joining them.
     *
     * @param unit   unit being inserted
     * @param ahead  neighbouring unit ahead on the route
     * @param behind neighbouring unit behind on the route
     */
    private void steer(Event unit, Event ahead, Event behind) {
        // At mode 1 the sideways phase is over and the unit is snapped onto the route.
        if (unit.mode == 1) {
            snapToTarget(unit, true);
            return;
        }

        // The shared cursor holds a copy of the unit ahead, moved forward by its pace plus one
        // radius to predict where it will be.
        Event cursor = battle.cursorEvent;
        battle.copyEvent(cursor, ahead);
        moveUnit(cursor, cursor.wait + cursor.cellX);
        // The unit goes to the midpoint between the predicted front neighbour and the rear
        // neighbour, then sideOffset off the line joining them.
        int midX = (cursor.posX + behind.posX) / 2;
        int midY = (cursor.posY + behind.posY) / 2;
        // Same column: push horizontally, toward the side the unit is already on.
        if (midX == behind.posX) {
            if (unit.posX >= behind.posX) {
                unit.posX = midX + sideOffset;
            } else {
                unit.posX = midX - sideOffset;
            }
            unit.posY = midY;
        } else if (midY == behind.posY) {
            unit.posX = midX;
            if (unit.posY >= behind.posY) {
                unit.posY = midY + sideOffset;
            } else {
                unit.posY = midY - sideOffset;
            }
        } else {
            int dx = BattleCanvas.absValue(cursor.posX - behind.posX);
            int dy = BattleCanvas.absValue(cursor.posY - behind.posY);
            int dist = BattleCanvas.integerSqrt(BattleCanvas.square(dy) + BattleCanvas.square(dx));
            // (offX, offY) is perpendicular to the line joining the two neighbours and has length
            // sideOffset. Example: dx = 30, dy = 40, dist = 50, offset 21 give offX = 16, offY = 12.
            int offX = sideOffset * dy / dist;
            int offY = sideOffset * dx / dist;
            // forward picks the side of the line from the unit's velocity (dx, dy) and its
            // position against the two neighbours; plusX flips the x part of the offset depending
            // on which quadrant the predicted front neighbour lies in relative to the rear one.
            boolean forward;
            boolean plusX;
            if (cursor.posX > behind.posX) {
                if (cursor.posY <= behind.posY) {
                    forward = unit.dy < 0 && unit.posX >= behind.posX || unit.dx < 0 && unit.posY >= cursor.posY
                            || unit.dy > 0 && unit.posX > cursor.posX || unit.dx > 0 && unit.posY > behind.posY;
                    plusX = true;
                } else {
                    forward = unit.dy < 0 && unit.posX <= cursor.posX || unit.dx > 0 && unit.posY >= behind.posY
                            || unit.dy > 0 && unit.posX < behind.posX || unit.dx < 0 && unit.posY > cursor.posY;
                    plusX = false;
                }
            } else if (cursor.posY > behind.posY) {
                forward = unit.dy < 0 && unit.posX >= cursor.posX || unit.dx < 0 && unit.posY >= behind.posY
                        || unit.dy > 0 && unit.posX > behind.posX || unit.dx > 0 && unit.posY > cursor.posY;
                plusX = true;
            } else {
                forward = unit.dy < 0 && unit.posX <= behind.posX || unit.dx > 0 && unit.posY >= cursor.posY
                        || unit.dy > 0 && unit.posX < cursor.posX || unit.dx < 0 && unit.posY > behind.posY;
                plusX = false;
            }

            if (forward) {
                unit.posX = plusX ? midX + offX : midX - offX;
                unit.posY = midY + offY;
            } else {
                unit.posX = plusX ? midX - offX : midX + offX;
                unit.posY = midY - offY;
            }
        }
    }

    /**
     * Snaps a unit onto the route next to its neighbour.
     *
     * @param unit subject unit
     * @param jump true to keep one radius of distance instead of two
     */
    private void snapToTarget(Event unit, boolean jump) {
        // Copies the neighbour into the shared cursor and walks that copy along the route, so the
        // unit lands on the route at a fixed spacing from it.
        Event cursor = battle.cursorEvent;
        battle.copyEvent(cursor, battle.events[unit.neighbor]);
        int distance;
        // Neighbour behind: land two radii further along. Neighbour ahead: land behind it, offset
        // by its pace. Example: wait 10 and radius 16 give 10 - 32 = -22, or 10 - 16 = -6 with
        // jump.
        if (cursor.slot > unit.slot) {
            distance = cursor.cellX * 2;
        } else if (jump) {
            distance = cursor.wait - cursor.cellX;
        } else {
            distance = cursor.wait - cursor.cellX * 2;
        }
        moveUnit(cursor, distance);

        // Heading and row come along so later stepRoute calls continue from the same spot, even on
        // an arc; mode 1 lets updateMovement finish the insert next frame.
        unit.posX = cursor.posX;
        unit.posY = cursor.posY;
        unit.heading = cursor.heading;
        unit.routeIndex = cursor.routeIndex;
        unit.mode = 1;
    }

    /**
     * Attaches a route.
     *
     * @param route route rows
     */
    public final void setRoute(int[][] route) {
        // Must be set before any movement or spawning; row 0's x and y become the spawn point.
        this.route = route;
        this.routeLength = route.length;
        startX = route[0][1];
        startY = route[0][2];
    }

    /**
     * Draws all active units in this group.
     */
    public final void render(Painter g) {
        // Only active units are drawn, so frozen units waiting at the start stay hidden;
        // highestSlot is only ever raised by these loops.
        for (int i = 0; i < count; i++) {
            byte id = slots[i];
            if (isActive(battle.events[id])) {
                if (highestSlot < slots[i]) {
                    highestSlot = slots[i];
                }
                battle.events[id].draw(g);
            }
        }

        battle.drawSpriteMarker(g, laneId);
    }

    /**
     * Draws the back layer of all active units.
     */
    public final void renderBack(Painter g) {
        // Same walk as render, drawing each unit with drawBox.
        for (int i = 0; i < count; i++) {
            byte id = slots[i];
            if (isActive(battle.events[id])) {
                if (highestSlot < slots[i]) {
                    highestSlot = slots[i];
                }
                battle.events[id].drawBox(g);
            }
        }

        battle.drawSpriteMarker(g, laneId);
    }

    /**
     * Draws shadows for all active units.
     */
    public final void renderShadow(Painter g) {
        // Same walk as render, drawing each unit with drawCross.
        for (int i = 0; i < count; i++) {
            byte id = slots[i];
            if (isActive(battle.events[id])) {
                if (highestSlot < slots[i]) {
                    highestSlot = slots[i];
                }
                battle.events[id].drawCross(g);
            }
        }

        battle.drawSpriteMarker(g, laneId);
    }

    /**
     * Draws effects of all active units.
     */
    public final void renderEffects(Painter g) {
        // Unlike the other three passes this one leaves highestSlot alone.
        for (int i = 0; i < count; i++) {
            byte id = slots[i];
            if (isActive(battle.events[id])) {
                battle.events[id].updateFire(g);
            }
        }

        battle.drawSpriteMarker(g, laneId);
    }

    /**
     * Central per-frame group update.
     */
    public final void updateAll() {
        // Order matters: positions settle before checkBreach and updateCounters read them, paces
        // are handed on after removals close the queue, and checkFinish reads the head last.
        updateMovement();
        checkBreach();
        updateCounters();
        updateTimers();
        advanceQueue();
        updateCollisions();
        checkFinish();
    }

    /**
     * Checks whether the head of the queue has reached the start or end of
     * the route.
     */
    private void checkFinish() {
        // Slot 0 holds the unit furthest along the route.
        Event head = battle.events[slots[0]];
        // In state 4 the lane returns to idle once the head reaches the end row, and chargeReady
        // is cleared.
        if (state == 4) {
            // routeLength - 2 + 1 equals routeLength - 1, the row where stepRoute stops units.
            if (head.routeIndex >= routeLength - 2 + 1) {
                clearTimers();
                state = STATE_IDLE;
                timer = 0;
                battle.chargeReady = false;
                return;
            }
        } else if (!battle.skipAnim && head.routeIndex < 2) {
            finishRound();
        }
    }

    /**
     * Decides for each unit whether it turns, unless the battle is animating.
     */
    private void updateCollisions() {
        // Turn decisions run only while no animation plays and the opponent's sprite is active.
        if (BattleCanvas.isKey13Invalid()) {
            return;
        }
        if (battle.animating) {
            return;
        }
        if (!battle.units[1].spriteActive) {
            return;
        }
        // The last two slots are never tested. Example: count 5 tests slots 0 to 2.
        for (int slot = 0; slot < count - 2; slot++) {
            processUnit(slot);
        }
    }

    /**
     * Sets the turn direction of one unit from its neighbours and the
     * opponent's sprite.
     *
     * @param slot slot index under test
     */
    private void processUnit(int slot) {
        // Inactive units are skipped and keep their old turn value.
        Event unit = battle.events[slots[slot]];
        if (!isActive(unit)) {
            return;
        }
        // turn is cleared first and stays 0 whenever one of the early returns below fires.
        unit.turn = 0;
        // Units within half of unit 0's width of either screen edge get no turn; the right edge is
        // screenWidth * 128, the scale posX is compared on here.
        if (unit.posX < battle.units[0].width / 2
                || unit.posX > BattleCanvas.screenWidth * 128 - battle.units[0].width / 2) {
            return;
        }
        // hostile is the opponent's sprite, ahead the queue neighbour with a larger posX.
        Event hostile = findHostile();
        Event ahead = findNeighborAhead(slot);
        // With no neighbour further right, only a match with the opponent's type can set a turn.
        if (ahead == null && hostile.frameIndex != unit.frameIndex) {
            return;
        }
        // Any unit of any layer lying fully above this one blocks the turn; every layer's whole
        // queue is scanned.
        for (int layerIndex = 0; layerIndex < battle.layerCount; layerIndex++) {
            UnitGroup layer = battle.layers[layerIndex];
            for (int k = layer.count - 1; k >= 0; k--) {
                byte other = layer.slots[k];
                if (sitsAbove(battle.events[other], unit)) {
                    return;
                }
            }
        }
        // Row 0 of each trigger holds a point count, a tile id, then x,y cell pairs; a unit inside
        // any of those tiles' areas gets no turn.
        int[][][] triggers = battle.areaTriggers;
        for (int t = 0; t < triggers.length; t++) {
            for (int p = 0; p < triggers[t][0][0]; p++) {
                // Cell coordinates become the centre of a 12-unit cell. Example: cell 3 gives 42.
                int cellX = triggers[t][0][2 + 2 * p] * 12 + 6;
                int cellY = triggers[t][0][3 + 2 * p] * 12 + 6;
                int tile = triggers[t][0][1];
                int tileW = battle.tileWidth(tile);
                int tileH = battle.tileHeight(tile);
                int left = (cellX - tileW / 2) * battle.scaleX;
                int top = (cellY - tileH / 2) * battle.scaleY;
                int areaX = left * battle.scaleX / 128;
                int areaY = top * battle.scaleY / 128;
                int areaW = tileW * battle.scaleX;
                // Only the top edge and the horizontal span are tested, so anything lower than the
                // top inside the span counts as inside.
                if (unit.posY > areaY && unit.posX > areaX && unit.posX < areaX + areaW) {
                    return;
                }
            }
        }
        int turn;
        // Same type as the opponent gives 2 when the neighbour ahead also matches, else 1;
        // otherwise a matching neighbour ahead gives -1, a neighbour of the opponent's type gives
        // 1, and anything else leaves 0.
        if (hostile.frameIndex == unit.frameIndex) {
            if (ahead != null && ahead.frameIndex == unit.frameIndex) {
                turn = 2;
            } else {
                turn = 1;
            }
        } else {
            if (ahead == null) {
                return;
            }
            if (ahead.frameIndex == unit.frameIndex) {
                turn = -1;
            } else if (ahead.frameIndex == hostile.frameIndex) {
                turn = 1;
            } else {
                return;
            }
        }
        unit.turn = turn;
    }

    /**
     * Returns the opponent's sprite.
     */
    private Event findHostile() {
        if (BattleCanvas.isKey13Invalid()) {
            return null;
        }
        return battle.units[1].sprite;
    }

    /**
     * Finds the neighbouring unit further right than the unit at the given
     * slot, or null.
     */
    private Event findNeighborAhead(int slot) {
        // The unit ahead in the queue is checked first without an activity test; the unit behind
        // must be active.
        Event unit = battle.events[slots[slot]];
        int before = slot - 1;
        if (before >= 0 && battle.events[slots[before]].posX > unit.posX) {
            return battle.events[slots[before]];
        }
        int after = slot + 1;
        if (after < count && isActive(battle.events[slots[after]]) && battle.events[slots[after]].posX > unit.posX) {
            return battle.events[slots[after]];
        }
        return null;
    }

    /**
     * True when the first sprite lies fully above the second and overlaps it
     * horizontally.
     */
    private static boolean sitsAbove(Event upper, Event lower) {
        // y grows downward here: upper's bottom edge must be at or above lower's top edge, with
        // cellX used as each sprite's radius.
        if (upper != lower && upper.posY + upper.cellX <= lower.posY - lower.cellX) {
            int left1 = upper.posX - upper.cellX;
            int right1 = upper.posX + upper.cellX;
            int left2 = lower.posX - lower.cellX;
            int right2 = lower.posX + lower.cellX;
            // Overlap holds when either of upper's edges falls inside lower's span; an upper wider
            // than lower on both sides does not count.
            if (left1 >= left2 && left1 < right2 || right1 > left2 && right1 <= right2) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the sprite is a live, unfrozen unit of this lane.
     */
    public final boolean isActive(Event sprite) {
        // Units of other lanes share the sprite pool. Only state 1, this lane and unfrozen count as
        // active.
        if (sprite.active == 1) {
            if (sprite.lane == laneId) {
                if (!sprite.frozen) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Spawns new waves when needed and releases units waiting at the start
     * of the route.
     */
    private void advanceQueue() {
        // Only a tick with groupReleased set spawns or releases anything.
        if (!battle.groupReleased) {
            return;
        }
        // noo ends at the last active unit; yak counts the frozen units waiting behind it at the
        // start.
        int noo = count - 1;
        int yak = 0;
        // Slot 0 is not tested, so with a non-empty queue noo stops at 0 or above.
        for (; noo > 0 && !isActive(battle.events[slots[noo]]); noo--) {
            yak++;
        }
        // New waves never appear while blocked or animating.
        if (!blocked && !battle.animating) {
            // Units still wait at the start: top up only when three or fewer wait.
            if (noo != count - 1 && count != 0) {
                if (yak <= 3) {
                    // Once spawnCount + phase reaches a non-zero spacing, waves stop only while
                    // spawnCount equals spacing exactly. Example: spacing 20 and phase 5 reach
                    // this branch at spawnCount 15.
                    if (spacing != 0 && spawnCount + phase >= spacing) {
                        if (spawnCount != spacing) {
                            spawnWave();
                        }
                    } else {
                        spawnWave();
                    }
                }
            } else {
                // No unit waiting, or an empty queue: after interval ticks a new wave starts and
                // its first unit, now at slot noo + 1, is unfrozen. With an empty queue noo is -1,
                // so that is slot 0.
                cooldown++;
                if (cooldown >= interval) {
                    nextWave();
                    battle.events[slots[noo + 1]].frozen = false;
                    cooldown = 0;
                }
            }
        }
        // Empty queue: nothing to release.
        if (noo < 0) {
            return;
        }
        // pace is 1.5 times the lane's movement budget. Example: budget 8 gives 12.
        int budget = battle.movementBudget(laneId);
        int pace = budget + budget / 2;
        battle.events[slots[noo]].wait = pace;
        battle.events[slots[noo]].frozen = false;
        // With a non-negative pace, waiting units are released one by one once the unit before
        // them is two spacings clear of the start; a unit of the same group is moved forward by
        // the surplus so spacing stays even.
        if (pace >= 0) {
            int gap;
            while (noo < count - 1 && (gap = battle.distanceTo(slots[noo], startX, startY) - battle.spacing * 2) >= 0) {
                noo++;
                if (battle.events[slots[noo]].group == battle.events[slots[noo - 1]].group) {
                    moveUnit(battle.events[slots[noo]], gap);
                }
                battle.events[slots[noo]].wait = pace;
                battle.events[slots[noo]].frozen = false;
                // The first time the tail type 5 unit is released while blocked, setCursorMode
                // switches to mode 2 and ready is cleared.
                if (blocked && noo == count - 1 && battle.events[slots[noo]].frameIndex == 5 && ready) {
                    battle.setCursorMode(laneId, blocked, 2);
                    ready = false;
                }
            }
        } else {
            // With a negative pace, the last released unit is put back at the start and frozen
            // once it comes within one spacing of it.
            if (battle.distanceTo(slots[noo], startX, startY) - battle.spacing < 0) {
                resetToStart(battle.events[slots[noo]]);
            }
        }
    }

    /**
     * Spawns one wave of units at the start of the route.
     */
    private void spawnWave() {
        // No waves are spawned while animations are skipped.
        if (battle.skipAnim) {
            return;
        }
        // Example: a mapGroup of 2 gives waves of 5 units.
        int waveSize = 7 - battle.mapGroup;
        // markedIndex picks which unit of the wave gets defaultKinds[0].
        int markedIndex = battle.randomBelow(waveSize);
        for (int n = 0; n < waveSize; n++) {
            spawnCount++;
            byte type = (byte) battle.pickRandomSlot();
            Event unit = battle.events[battle.firstFreeSlot()];
            enqueue(unit, batch, type);
            // n stays below waveSize, so position equals n.
            int position = n % waveSize;
            // One random unit per wave is marked with defaultKinds[0]. In state 4 while
            // battle.chargeReady holds, it gets no effect.
            if (position == markedIndex) {
                if (state == 4 && battle.chargeReady) {
                    continue;
                }
                unit.effect = defaultKinds[0];
            } else {
                int special;
                // Only the middle unit (waveSize / 2, e.g. 2 for a wave of 5) can carry a card
                // effect, and only when choices exist and pickCard returns one; if it is also the
                // marked unit, the marked branch wins.
                if (position != waveSize / 2 || battle.choices.length <= 0 || (special = battle.pickCard()) < 0) {
                    continue;
                }
                // In state 4 a card whose flag is not set is replaced by the default effect.
                if (state == 4 && !battle.isFlagSet(special)) {
                    unit.effect = defaultKinds[0];
                } else {
                    unit.effect = special;
                }
            }
        }
    }

    /**
     * Starts a new wave under a fresh group number.
     */
    public final void nextWave() {
        // A fresh group number keeps the wave a separate group from units already on the route.
        spawnCount = 0;
        sequence++;
        batch = sequence;
        spawnWave();
    }

    /**
     * Places the scratch sprite at the start of the route with the given pace.
     */
    public final void launchScratch(int pace) {
        // The scratch sprite is created once and reused across launches.
        if (scratch == null) {
            scratch = new Event(battle);
        }
        // It gets type 10 and slot value count but is not added to slots[], so the queue passes
        // never see it.
        scratch.set((byte) 1, startX, startY, battle.spacing, 10);
        scratch.setTarget(laneId, 0, sequence, count);
        scratch.wait = pace;
        scratch.frozen = false;
    }

    private void updateScratch() {
        if (scratch != null) {
            // updateScratch runs from checkBreach each frame; reaching the last row or any
            // animation ends the round.
            int step = scratch.takePendingValue();
            moveUnit(scratch, step);
            if (scratch.routeIndex >= routeLength - 1 || battle.animating) {
                finishRound();
            }
        }
    }

    private void finishRound() {
        clearTimers();
        battle.resetGroup(laneId);
    }

    /**
     * Puts a unit back to the start of the route and freezes it.
     */
    private void resetToStart(Event unit) {
        // Frozen units are invisible to isActive, so advanceQueue will release this one again
        // later.
        unit.posX = startX;
        unit.posY = startY;
        unit.routeIndex = 0;
        unit.wait = 0;
        unit.heading = -1;
        unit.frozen = true;
        unit.owner = -1;
        unit.stamp = -1L;
    }

    /**
     * Gives every active unit not currently pulled back the given pace.
     */
    public final void setWaitAll(int pace) {
        for (int i = 0; i < count; i++) {
            Event unit = battle.events[slots[i]];
            // Units on the negative pull-back pace keep it, so a group closing back onto a
            // matching group is not overridden.
            if (isActive(unit) && unit.wait != -12800 / BattleCanvas.maxCount()) {
                unit.wait = pace;
            }
        }
    }

    /**
     * Resets the pace of the last unit of each group.
     */
    public final void clearTimers() {
        // Walks from the tail forward, so the first active unit met in each group is its rearmost
        // member.
        int seenGroup = -1;
        for (int i = count - 1; i >= 0; i--) {
            Event unit = battle.events[slots[i]];
            if (!isActive(unit)) {
                continue;
            }
            // End-game: every active unit gets the same forward pace.
            if (state == STATE_ENDGAME) {
                unit.wait = 38400 / BattleCanvas.maxCount();
            } else {
                if (seenGroup == unit.group) {
                    continue;
                }
                seenGroup = unit.group;
                // Type 5 units and units of the newest wave get the standard forward pace.
                if (unit.frameIndex == 5) {
                    unit.wait = 1920 / BattleCanvas.maxCount();
                } else if (unit.group == batch) {
                    unit.wait = 1920 / BattleCanvas.maxCount();
                } else {
                    // The group's rearmost unit is the queue tail, so there is nothing behind to
                    // compare with.
                    if (i + 1 > count - 1) {
                        continue;
                    }
                    // If the unit right behind the group matches its rearmost unit's type, the
                    // group is pulled backward onto it; otherwise it stops.
                    if (sameType(i, i + 1)) {
                        unit.wait = -12800 / BattleCanvas.maxCount();
                    } else {
                        unit.wait = 0;
                    }
                }
            }
        }
    }

    /**
     * Counts down popping units and removes finished runs.
     */
    private void updateCounters() {
        // Walks tail to head; run counts consecutive units with popping 1 seen so far.
        int run = 0;
        for (int i = count - 1; i >= 0; i--) {
            Event unit = battle.events[slots[i]];
            // A run is removed when the unit ahead of it has popping 0 or it reaches slot 0.
            // removeRun shifts only slots at or behind i, so the slots still to be visited keep
            // their indices.
            if (unit.popping == 1) {
                run++;
                if (i - 1 < 0 || battle.events[slots[i - 1]].popping == 0) {
                    removeRun(i, run);
                }
            } else if (isActive(unit)) {
                // popping above 1 is a countdown to 1; a unit counting down also breaks the
                // current run, which is found again on a later frame.
                if (unit.popping > 1) {
                    unit.popping--;
                } else if (unit.frameIndex == 5) {
                    if (i == 0) {
                        unit.popping = 2;
                        continue;
                    }
                    if (sameType(i, i - 1)) {
                        unit.popping = 2;
                    }
                    continue;
                }
                run = 0;
            }
        }
    }

    /**
     * Removes slots start to start + length - 1 and, if the gap split a group, stops the front
     * part.
     */
    private void removeRun(int start, int length) {
        removeRange(start, start + length - 1);
        stopGroupBefore(start, splitGroupAt(start));
    }

    /**
     * Removes the units in the slot range and closes the gap.
     */
    private void removeRange(int from, int to) {
        // The first pass finds the owner with the latest stamp and that unit's exitFlag, and sums
        // positions for the run's centre.
        int removed = to - from + 1;
        int owner = -1;
        long latest = -1L;
        int exitFlag = 0;
        int sumX = 0;
        int sumY = 0;
        for (int i = from; i <= to; i++) {
            if (from <= i && i <= to) {
                Event unit = battle.events[slots[i]];
                if (unit.owner >= 0 && latest < unit.stamp) {
                    owner = unit.owner;
                    latest = unit.stamp;
                    exitFlag = unit.exitFlag;
                }
                sumX += unit.posX;
                sumY += unit.posY;
            }
        }
        // Only runs that did not leave at the route end score; owner 0 with three or more units
        // shows text at the centre and adds size - 2 to the attack bonus. Example: 5 units add 3.
        if (exitFlag == 0) {
            int size = to - from + 1;
            if (owner == 0 && size >= 3) {
                // Offsets the text by half of the difference between the game screen height and
                // the battle canvas height.
                int offsetY = (((GameScreen) GameState.getInstance()).screenHeight - BattleCanvas.screenHeight) / 2;
                Effect.spawnTextAt(4, size - 2, BattleCanvas.pixelsToCellX(sumX / size) - battle.savedHp,
                        BattleCanvas.pixelsToCellY(sumY / size) + offsetY);
                battle.addAttackBonus(size - 2);
            }
        }
        // The second pass compacts: removed units take the run's owner and stamp and fire
        // onRemoved; units behind move down by removed with their slot fields lowered to keep the
        // slot invariant.
        for (int i = from; i < count; i++) {
            if (from <= i && i <= to) {
                Event unit = battle.events[slots[i]];
                unit.owner = owner;
                unit.stamp = latest;
                onRemoved(unit);
            } else {
                battle.events[slots[i]].slot -= removed;
                slots[i - removed] = slots[i];
            }
        }
        // The clamp keeps count at 0 or above.
        count -= removed;
        if (count < 0) {
            count = 0;
        }
        // When units remain on both sides of the closed gap, both inherit the owner and stamp, so
        // a match made when they meet is credited to the same owner.
        if (from > 0 && from < count) {
            Event before = battle.events[slots[from - 1]];
            Event after = battle.events[slots[from]];
            before.owner = owner;
            before.stamp = latest;
            after.owner = owner;
            after.stamp = latest;
        }
    }

    /**
     * Gives the units before the slot a new group number when they share a
     * group with the unit at the slot.
     */
    private boolean splitGroupAt(int slot) {
        // The slot now holds the first unit behind the gap. If it shares a group with the unit
        // ahead, that front part gets a new number from sequence and true is returned.
        if (slot != 0 && slot < count) {
            if (battle.events[slots[slot]].group != battle.events[slots[slot - 1]].group) {
                return false;
            }
            int group = battle.events[slots[slot]].group;
            int j = slot - 1;
            sequence++;
            for (; j >= 0 && battle.events[slots[j]].group == group; j--) {
                battle.events[slots[j]].group = sequence;
            }
            return true;
        }
        return false;
    }

    /**
     * Removes a single unit from the queue.
     */
    public final void removeUnit(Event unit) {
        // A slot at or beyond count lies outside the live queue, so nothing is removed.
        int index = unit.slot;
        if (index >= count) {
            return;
        }
        // A type 5 unit right behind in the same group is marked released, so updateMovement holds
        // it for a few frames.
        if (index + 1 < count && battle.events[slots[index + 1]].frameIndex == 5
                && battle.events[slots[index + 1]].group == battle.events[slots[index]].group) {
            battle.events[slots[index + 1]].released = true;
        }
        removeRange(index, index);
        stopGroupBefore(index, splitGroupAt(index));
    }

    /**
     * When the removal split a group, every unit of the front part gets pace 0 and stops.
     */
    private void stopGroupBefore(int slot, boolean split) {
        int j = slot - 1;
        if (slot == 0) {
            return;
        }
        if (split) {
            int group = battle.events[slots[j]].group;
            for (; j >= 0 && battle.events[slots[j]].group == group; j--) {
                battle.events[slots[j]].wait = 0;
            }
        }
    }

    /**
     * Passes the pace of each unit on to the unit behind it.
     */
    private void updateTimers() {
        // kindsSeen is rebuilt from scratch only when blocked and something was removed.
        if (blocked && dirty) {
            for (int i = 0; i < battle.choiceCount; i++) {
                kindsSeen[i] = false;
            }
        }
        // Runs tail to head, so each unit hands the pace it just received to the unit ahead; a
        // group's rearmost pace reaches its head in one pass.
        for (int i = count - 1; i >= 0; i--) {
            byte id = slots[i];
            if (i - 1 >= 0) {
                byte prevId = slots[i - 1];
                if (isActive(battle.events[id])) {
                    // States 4, 7, 8 and 9 give every unit ahead of an active unit
                    // movementBudgetFor(state) instead.
                    if (state != STATE_ENDGAME && state != 8 && state != 9 && state != 4) {
                        if (battle.events[id].group == battle.events[prevId].group) {
                            battle.events[prevId].wait = battle.events[id].wait;
                        } else if (battle.events[prevId].frameIndex != 5) {
                            if (sameType(i, i - 1)) {
                                battle.events[prevId].wait = -12800 / BattleCanvas.maxCount();
                            } else if (state == STATE_IDLE || !battle.isCharging(laneId)) {
                                battle.events[prevId].wait = 0;
                            }
                        }
                    } else {
                        battle.events[prevId].wait = battle.movementBudgetFor(state);
                    }
                }
            }
            if (blocked && dirty) {
                markKindSeen(battle.events[id]);
            }
        }
        if (blocked && dirty) {
            battle.markUnusedSlots();
            dirty = false;
        }
    }

    /**
     * True when both slots are in range and hold units of the same type.
     */
    private boolean sameType(int first, int second) {
        // Only the lower bound of first and the upper bound of second are checked; callers pass
        // neighbouring slots.
        boolean same = false;
        if (first >= 0) {
            if (second < count) {
                same = battle.events[slots[first]].frameIndex == battle.events[slots[second]].frameIndex;
            }
        }

        return same;
    }

    /**
     * Marks the run of same-type units around a slot for popping when it is
     * three or more long, and keeps the combo count.
     *
     * @param slot          slot index of the unit that just settled
     * @param continueSpawn when true, nothing happens unless the run reaches
     *                      past the slot
     */
    public final void regroup(int slot, boolean continueSpawn) {
        // A run must stay inside one group, with each unit sharing frameIndex with its neighbour.
        byte id = slots[slot];
        int group = battle.events[id].group;
        int low = slot - 1;
        int high = slot + 1;
        if (slot >= count) {
            return;
        }
        // low walks toward the head until the group changes or the type differs, then steps back
        // to the last match; running past slot 0 leaves -1, clamped to 0.
        for (; low >= 0; low--) {
            if (battle.events[slots[low]].group != group || !sameType(low, low + 1)) {
                low++;
                break;
            }
        }
        if (low < 0) {
            low = 0;
        }
        int holdIndex = -1;
        // high walks toward the tail the same way; if the first type mismatch inside the group is
        // a type 5 unit, it is remembered as holdIndex.
        while (high < count) {
            if (battle.events[slots[high]].group != group) {
                high--;
                break;
            }
            if (sameType(high - 1, high)) {
                high++;
                continue;
            }
            if (battle.events[slots[high]].frameIndex == 5) {
                holdIndex = high;
            }
            high--;
            break;
        }
        // With continueSpawn, a run that does not reach behind the slot is ignored; updateMovement
        // passes true when two groups join.
        if (continueSpawn && high == slot) {
            return;
        }
        if (high >= count) {
            high = count - 1;
        }
        // Three or more units pop. Example: low 3 and high 5 give 5 - 3 = 2, so three units are
        // marked.
        if (high - low >= 2) {
            for (int j = low; j <= high; j++) {
                battle.events[slots[j]].popping = 1;
            }
            if (holdIndex != -1) {
                battle.events[slots[holdIndex]].released = true;
            }
            boolean followed = false;
            Event unit = battle.events[slots[slot]];
            Event next = battle.events[slots[slot + 1]];
            // owner is the owner with the latest stamp inside the run, found as in removeRange.
            int owner = -1;
            long latest = 0L;
            for (int j = low; j <= high; j++) {
                Event other = battle.events[slots[j]];
                if (other.owner >= 0 && latest < other.stamp) {
                    owner = other.owner;
                    latest = other.stamp;
                }
            }
            // If the unit and the one behind carry the same positive combo and the last credited
            // owner is 0, a level effect of combo + 1 shows and the defence bonus grows.
            if (unit.combo == next.combo && unit.combo > 0 && lastOwner == 0) {
                Effect.spawnLevel(0, unit.combo + 1);
                battle.addDefenseBonus(unit.combo);
            }
            // A run at the head has nothing ahead to chain with.
            if (low == 0) {
                return;
            }
            if (high < count - 1 && isActive(battle.events[slots[high + 1]])) {
                followed = true;
            }
            // When a live unit follows the run and the owner repeats, both units that will meet
            // after removal carry combo + 1; otherwise both reset and the new owner is remembered.
            if (followed && owner == lastOwner) {
                battle.events[slots[low - 1]].combo = unit.combo + 1;
                battle.events[slots[high + 1]].combo = unit.combo + 1;
                return;
            }
            battle.events[slots[low - 1]].combo = 0;
            battle.events[slots[high + 1]].combo = 0;
            lastOwner = owner;
        }
    }

    /**
     * Marks every active unit of the given type for popping.
     */
    public final void markByType(int owner, int type) {
        // Matching units get popping 1 at once, so updateCounters removes them on its next pass;
        // chained is set on each.
        for (int i = count - 1; i >= 0; i--) {
            Event unit = battle.events[slots[i]];
            if (unit.canPop() && isActive(unit) && unit.frameIndex == type) {
                unit.popping = 1;
                unit.owner = owner;
                unit.stamp = BattleCanvas.timeStamp();
                unit.chained = true;
            }
        }
    }

    /**
     * Marks every active unit for popping.
     */
    public final void markAll() {
        // Owner 0 is credited for every marked unit.
        for (int i = count - 1; i >= 0; i--) {
            Event unit = battle.events[slots[i]];
            if (unit.canPop() && isActive(unit)) {
                unit.popping = 1;
                unit.owner = 0;
                unit.stamp = BattleCanvas.timeStamp();
            }
        }
    }

    /**
     * cancel() returning true gates everything; units that left at the route end (exitFlag set)
     * skip markers and effects but still return their card.
     */
    private void onRemoved(Event unit) {
        if (unit.cancel()) {
            dirty = true;
            if (unit.exitFlag == 0) {
                Effect.spawnMarker(unit);
                Effect.spawnStat(unit);
                applyEffect(unit);
            }
            // Returns one use of the card the unit carried.
            if (unit.effect > 0 && battle.cardUsed[unit.effect] > 0) {
                battle.cardUsed[unit.effect]--;
            }
        }
    }

    /**
     * Applies the effect carried by a popped unit to the units of the battle.
     */
    private void applyEffect(Event unit) {
        if (BattleCanvas.isKey13Invalid()) {
            return;
        }
        // Effects need a non-negative owner and a unit that did not leave at the route end, and
        // never apply in end-game.
        if (state != STATE_ENDGAME && unit.effect > 1 && unit.exitFlag == 0 && unit.owner >= 0) {
            switch (unit.effect) {
                case 2:
                    {
                        // Heals one twentieth of base HP. Example: base 400 heals 20.
                        int heal = battle.units[unit.owner].unit.getBaseHp() / 20;
                        battle.units[unit.owner].changeHp(heal);
                        Effect.spawnText(0, heal, battle.units[unit.owner]);
                        Effect.spawnBurst(unit, battle.units[unit.owner]);
                        int maxHp = battle.units[unit.owner].unit.getBaseHp();
                        new StringBuffer().append("emitter ").append(unit.owner).append(" get hp ").append(heal)
                                .append(",MAX HP :").append(maxHp).toString();
                        return;
                    }
                case 3:
                    return;
                case 4:
                    return;
                case 5:
                    {
                        // Damage goes to the other side, which is unit 1 - owner, so owners are
                        // always 0 or 1. Buff 0 doubles the damage.
                        Effect.spawnBurst(unit, battle.units[1 - unit.owner]);
                        // Damage equals the owner's attack, doubled while status 0 runs. Example:
                        // attack 30 gives 60.
                        int damage = battle.units[unit.owner].unit.getAttack();
                        if (battle.units[unit.owner].getStatusTimer(0) > 0) {
                            damage <<= 1;
                        }
                        Effect.spawnText(1, damage, battle.units[1 - unit.owner]);
                        // HP only changes while no animation plays or is being skipped.
                        if (!battle.animating && !battle.skipAnim) {
                            battle.units[1 - unit.owner].changeHp(-damage);
                            new StringBuffer().append("emittor ").append(unit.owner).append(" attack emittor ")
                                    .append(1 - unit.owner).append(" damage ").append(damage).toString();
                            // When the target's HP falls to 0 or below, winnerSide gets the
                            // target's index and, for owner 0, both bonuses come from the defeated
                            // unit.
                            if (battle.units[1 - unit.owner].unit.getHp() <= 0) {
                                battle.winnerSide = 1 - unit.owner;
                                if (unit.owner == 0) {
                                    battle.attackBonus = battle.units[1 - unit.owner].unit.getLevelProgress();
                                    battle.defenseBonus = battle.units[1 - unit.owner].unit.getBonus();
                                }
                                battle.setSkipAnim(true);
                                return;
                            }
                            // Status 5 reflects half the damage back to the owner. Example: damage
                            // 30 costs the owner 15.
                            if (battle.units[unit.owner].getStatusTimer(5) > 0) {
                                battle.units[unit.owner].changeHp(-damage / 2);
                                new StringBuffer().append("emittor ").append(unit.owner)
                                        .append(" counter attack self damage ").append(damage / 2).toString();
                                Effect.spawnText(1, damage / 2, battle.units[unit.owner]);
                                if (battle.units[unit.owner].unit.getHp() <= 0) {
                                    battle.winnerSide = unit.owner;
                                    if (unit.owner == 1) {
                                        battle.attackBonus = battle.units[unit.owner].unit.getLevelProgress();
                                        battle.defenseBonus = battle.units[unit.owner].unit.getBonus();
                                    }
                                    // setSkipAnim sets every event's owner to 0, so it runs last.
                                    battle.setSkipAnim(true);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                case 6:
                    {
                        // Status 0 for 100, the same status that doubles damage in case 5.
                        battle.units[unit.owner].setStatus(0, 100);
                        Effect.spawnBurst(unit, battle.units[unit.owner]);
                        return;
                    }
                case 7:
                    {
                        new StringBuffer().append("emittor ").append(unit.owner).append(" get buffer : dis color-- ")
                                .append(unit.frameIndex).toString();
                        Effect.spawnBurst(unit, battle.units[unit.owner]);
                        // Removes the popped unit's type from the owner's colours.
                        battle.removeColor(unit.owner, unit.frameIndex);
                        return;
                    }
                case 8:
                    return;
                case 9:
                    {
                        // Puts status 2 on the opponent for 50.
                        battle.units[1 - unit.owner].setStatus(2, 50);
                        Effect.spawnBurst(unit, battle.units[unit.owner]);
                        new StringBuffer().append("emittor ").append(unit.owner).append(" let emittor ")
                                .append(1 - unit.owner).append(" frozen!").toString();
                        return;
                    }
                case 10:
                    return;
                case 11:
                    return;
                // Ends a state 4 hold and releases the lane's group.
                case 12:
                    {
                        releaseHold();
                        if (unit.owner >= 0) {
                            Effect.spawnBurst(unit, battle.units[unit.owner]);
                        }
                        break;
                    }
                case 13:
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Leaving state 4 clears paces first, as in checkFinish and checkBreach.
     */
    private void releaseHold() {
        if (state == 4) {
            clearTimers();
            state = STATE_IDLE;
            timer = 0;
        }
        battle.releaseGroup(laneId);
    }

    /**
     * Marks units that reached the end of the route for removal.
     */
    private void checkBreach() {
        int i = 0;
        // An empty queue is skipped only while blocked or in end-game.
        if (count == 0 && (blocked || state == STATE_ENDGAME)) {
            return;
        }
        // From the head, each active unit on the end row is marked to pop with exitFlag set, so
        // removeRange and onRemoved give no score or effect; a unit without forward pace gets one.
        while (isActive(battle.events[slots[i]]) && battle.events[slots[i]].routeIndex >= routeLength - 1) {
            if (state == 4) {
                clearTimers();
                state = STATE_IDLE;
                timer = 0;
            }
            Event unit = battle.events[slots[i]];
            unit.popping = 1;
            unit.exitFlag = 1;
            if (unit.wait <= 0) {
                unit.wait = 38400 / BattleCanvas.maxCount();
            }
            i++;
            // The loop stops before the tail slot.
            if (i >= count - 1) {
                break;
            }
        }
        // The scratch sprite moves even when no unit reached the end.
        updateScratch();
    }

    /**
     * Moves every active unit along the route and joins groups that touch.
     */
    private void updateMovement() {
        // currentGroup is the group being followed from the tail, carry the push from an inserting
        // unit in that group, and leading marks the first freely moving unit.
        int currentGroup = -1;
        int carry = 0;
        boolean leading = true;
        // Tail to head, so each unit can be placed relative to the unit behind it, which was
        // updated first.
        for (int i = count - 1; i >= 0; i--) {
            byte id = slots[i];
            Event unit = battle.events[id];
            boolean sameGroup = true;
            if (isActive(unit)) {
                if (currentGroup != unit.group) {
                    carry = 0;
                    sameGroup = false;
                }
                // Units being inserted: mode 1 finishes by moving the pending distance, higher
                // modes go through advance.
                if (unit.mode > 0) {
                    if (unit.mode == 1) {
                        unit.mode = 0;
                        carry = 0;
                        moveUnit(unit, unit.takePendingValue());
                        battle.setSpriteMode(laneId, i);
                    } else {
                        carry = advance(unit);
                    }
                } else if (sameGroup && i != count - 1 && isActive(battle.events[slots[i + 1]])
                        && battle.events[slots[i + 1]].mode <= 0) {
                    // keep the unit two radii behind the one in front
                    BattleCanvas.copySpriteBase(battle.cursorEvent, battle.events[slots[i + 1]]);
                    moveUnit(battle.cursorEvent, unit.cellX * 2);
                    BattleCanvas.copySpriteBase(battle.events[slots[i]], battle.cursorEvent);
                } else {
                    // If the first free unit in idle state (not type 5) has a positive pace, it
                    // runs at the standard pace until two spacings clear of the start, then stops.
                    if (leading && state == STATE_IDLE && unit.frameIndex != 5) {
                        if (unit.wait > 0) {
                            if (battle.distanceTo(id, startX, startY) - battle.spacing * 2 >= 0) {
                                unit.wait = 0;
                            } else {
                                unit.wait = 1920 / BattleCanvas.maxCount();
                            }
                        }
                    }
                    leading = false;
                    // A released type 5 unit holds still, then resumes the standard pace. Example:
                    // holdTicks passes 15 on the sixteenth frame.
                    if (state == STATE_IDLE && unit.frameIndex == 5 && unit.released) {
                        unit.wait = 0;
                        unit.holdTicks++;
                        if (unit.holdTicks > 15) {
                            unit.wait = 1920 / BattleCanvas.maxCount();
                            unit.holdTicks = 0;
                            unit.released = false;
                        }
                    }
                    // carry is the push returned by advance for an inserting unit behind this one
                    // in the same group.
                    moveUnit(unit, unit.takePendingValue() + carry);
                }
                // At a group's rearmost unit, check whether it touches the unit behind.
                if (currentGroup != unit.group) {
                    if (i != count - 1 && isActive(battle.events[slots[i + 1]])) {
                        int gap = battle.eventDistance(id, slots[i + 1]);
                        // Touching or overlapping: close the gap, merge this group into the one
                        // behind with its pace, then test the joint for a run of three.
                        if (gap <= 0) {
                            moveUnit(unit, -gap);
                            reassignGroup(i, currentGroup, -gap, battle.events[slots[i + 1]].wait);
                            regroup(i, true);
                        } else {
                            currentGroup = unit.group;
                        }
                    } else {
                        currentGroup = unit.group;
                    }
                }
            }
        }
    }

    /**
     * Moves the group of the unit at the slot into another group.
     */
    private void reassignGroup(int slot, int newGroup, int shift, int pace) {
        // Every unit from slot toward the head whose group equals the old one is moved, not only
        // neighbouring ones; lag records shift plus the old pace for all but the joining unit.
        int j = slot;
        int oldGroup = battle.events[slots[j]].group;
        for (; j >= 0; j--) {
            Event unit = battle.events[slots[j]];
            if (unit.group == oldGroup) {
                if (j == slot) {
                    unit.lag = 0;
                } else {
                    unit.lag = shift + unit.wait;
                }
                unit.wait = pace;
                unit.group = newGroup;
            }
        }
    }

    /**
     * Moves a unit the given distance along the route, across segments.
     */
    private void moveUnit(Event unit, int distance) {
        // stepRoute returns the distance left when a row ends, so the loop keeps going across rows
        // until it is used up; shiftX records the net horizontal move.
        int originX = unit.posX;
        int remaining = distance;
        while ((remaining = stepRoute(unit, remaining)) != 0) {
        }
        unit.shiftX = unit.posX - originX;
    }

    /**
     * Moves a unit along its current route segment.
     *
     * @return distance left over after reaching the end of the segment
     */
    private int stepRoute(Event unit, int distance) {
        // Zero distance ends moveUnit's loop.
        if (distance == 0) {
            return distance;
        }
        int index = unit.routeIndex;
        // Units on the end row stay there.
        if (index >= routeLength - 1) {
            return 0;
        }
        int rest = 0;
        int moveType = route[index][0];
        int fromX;
        int fromY;
        // from is where the unit entered the row: the spawn point for row 0, else the previous
        // row's end.
        if (index == 0) {
            fromX = route[index][1];
            fromY = route[index][2];
        } else {
            fromX = route[index - 1][3];
            fromY = route[index - 1][4];
        }
        int toX = route[index][3];
        int toY = route[index][4];
        int x = unit.posX;
        int y = unit.posY;
        boolean passed = false;
        switch (moveType) {
            // Horizontal rows move in x only; passing either end snaps to it, steps the row and
            // returns the leftover. Example: row from 0 to 100, posX 90, distance 25 gives 115, so
            // 15 is left and routeIndex grows.
            case 1:
                {
                    int dir = toX - fromX > 0 ? 1 : -1;
                    int newX = x + dir * distance;
                    if (distance > 0) {
                        if (dir > 0 ? newX > toX : newX < toX) {
                            passed = true;
                        }
                        if (passed) {
                            rest = distance - dir * (toX - unit.posX);
                            unit.posX = toX;
                            unit.posY = toY;
                            unit.routeIndex++;
                        } else {
                            unit.posX = newX;
                        }
                    } else {
                        if (dir > 0 ? newX < fromX : newX > fromX) {
                            passed = true;
                        }
                        if (passed) {
                            rest = distance - dir * (fromX - unit.posX);
                            unit.posX = fromX;
                            unit.posY = fromY;
                            unit.routeIndex--;
                        } else {
                            unit.posX = newX;
                        }
                    }
                    unit.heading = -1;
                    break;
                }
            // Vertical rows: the same in y.
            case 2:
                {
                    int dir = fromY - toY < 0 ? 1 : -1;
                    int newY = y + dir * distance;
                    if (distance > 0) {
                        if (dir > 0 ? newY > toY : newY < toY) {
                            passed = true;
                        }
                        if (passed) {
                            rest = distance - dir * (toY - unit.posY);
                            unit.posX = toX;
                            unit.posY = toY;
                            unit.routeIndex++;
                        } else {
                            unit.posY = newY;
                        }
                    } else {
                        if (dir > 0 ? newY < fromY : newY > fromY) {
                            passed = true;
                        }
                        if (passed) {
                            rest = distance - dir * (fromY - unit.posY);
                            unit.posX = fromX;
                            unit.posY = fromY;
                            unit.routeIndex--;
                        } else {
                            unit.posY = newY;
                        }
                    }
                    unit.heading = -1;
                    break;
                }
            // Straight diagonal rows use stepAlong; any leftover means an end was passed, so the
            // row steps in the direction of travel.
            case 3:
            case 4:
                if ((rest = stepAlong(fromX, fromY, toX, toY, distance, unit)) != 0) {
                    if (distance > 0) {
                        unit.routeIndex = unit.routeIndex + 1;
                    } else {
                        unit.routeIndex = unit.routeIndex - 1;
                    }
                }
                unit.heading = -1;
                break;
            // Arc rows: angleStep turns arc length into tenths of a degree with 628 / 100 standing
            // for 2π. Example: radius 30 and distance 10 give 3600000 / 18840 = 191, about 19.1
            // degrees.
            case 5:
            case 6:
            case 7:
            case 8:
                {
                    // quarter-circle arcs; angles are in tenths of a degree
                    int turn;
                    if (moveType != 6 && moveType != 5) {
                        turn = fromX > toX ? -1 : 1;
                    } else {
                        turn = fromX <= toX ? -1 : 1;
                    }
                    int radius = battle.halfTile * 3;
                    int angleStep = distance * 360 * 1000 / (628 * radius);
                    // Each type covers one quarter: 5 spans 0 to 900, 6 spans 900 to 1800, 7 spans
                    // 1800 to 2700, 8 spans 2700 to 3600.
                    int startAngle = 900 * (moveType - 5);
                    int endAngle = 900 + startAngle;
                    // heading -1 means the unit just entered the row; it starts at the end
                    // matching its turn and direction of travel.
                    if (unit.heading == -1) {
                        if (turn > 0) {
                            unit.heading = distance <= 0 ? endAngle : startAngle;
                        } else {
                            unit.heading = distance > 0 ? endAngle : startAngle;
                        }
                    }
                    int angle = unit.heading + turn * angleStep;
                    // Passing either limit turns the excess angle back into distance, steps the
                    // row and clears heading.
                    if (turn * distance > 0) {
                        if (angle > endAngle) {
                            rest = turn * (angle - endAngle) * (628 * radius) / 360 / 1000;
                            unit.routeIndex += turn;
                            unit.heading = -1;
                        } else {
                            unit.heading = angle;
                        }
                    } else if (angle < startAngle) {
                        rest = turn * (angle - startAngle) * (628 * radius) / 360 / 1000;
                        unit.routeIndex -= turn;
                        unit.heading = -1;
                    } else {
                        unit.heading = angle;
                    }
                    // Inside the arc, the row's own point is the centre; the scaled cosine and
                    // sine are divided by 256 and y is negated.
                    if (rest == 0) {
                        unit.posX = BattleCanvas.cosScaled(unit.heading / 10) * radius / 256 + route[unit.routeIndex][1];
                        unit.posY = -BattleCanvas.sinScaled(unit.heading / 10) * radius / 256 + route[unit.routeIndex][2];
                        break;
                    }
                    if (distance > 0) {
                        unit.posX = toX;
                        unit.posY = toY;
                        break;
                    }
                    unit.posX = fromX;
                    unit.posY = fromY;
                    break;
                }
            // Bent rows: the row's own point joins two straight pieces, and which piece the unit
            // is on is judged by x distance from the row start.
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                {
                    // two straight pieces joined at the row's own point
                    int midX = route[index][1];
                    int midY = route[index][2];
                    if (distance > 0) {
                        if (BattleCanvas.absValue(fromX - midX) <= BattleCanvas.absValue(fromX - x)) {
                            if ((rest = stepAlong(midX, midY, toX, toY, distance, unit)) != 0) {
                                unit.routeIndex++;
                            }
                        } else {
                            rest = stepAlong(fromX, fromY, midX, midY, distance, unit);
                        }
                    } else if (BattleCanvas.absValue(fromX - midX) >= BattleCanvas.absValue(fromX - x)) {
                        if ((rest = stepAlong(fromX, fromY, midX, midY, distance, unit)) != 0) {
                            unit.routeIndex--;
                        }
                    } else {
                        rest = stepAlong(midX, midY, toX, toY, distance, unit);
                    }
                    unit.heading = -1;
                    break;
                }
            // Types 17 and 18 never move a unit.
            case 17:
            case 18:
                rest = 0;
                break;
            default:
                break;
        }
        // Backing past row 0 puts the unit back at the start, frozen.
        if (unit.routeIndex < 0) {
            resetToStart(unit);
            rest = 0;
        }
        return rest;
    }

    /**
     * Moves a unit along a straight piece from (fromX, fromY) to (toX, toY).
     *
     * @return distance left over when an end of the piece was passed, else 0
     */
    private int stepAlong(int fromX, int fromY, int toX, int toY, int distance, Event unit) {
        // Moves dx/length and dy/length of distance on each axis. Example: piece (0,0) to (30,40),
        // length 50, distance 10 steps by (6, 8).
        int x = unit.posX;
        int y = unit.posY;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int length = BattleCanvas.integerSqrt(BattleCanvas.square(dx) + BattleCanvas.square(dy));
        int stepX = dx * distance / length;
        int stepY = dy * distance / length;
        boolean passed = false;
        // Passing an end is judged on x only, using the direction of dx.
        int dir = dx >= 0 ? 1 : -1;
        int newX = x + stepX;
        int newY = y + stepY;
        if (distance > 0) {
            if (dir > 0 ? newX > toX : newX < toX) {
                passed = true;
            }
            if (passed) {
                unit.posX = toX;
                unit.posY = toY;
                // Leftover is the requested distance minus the real distance to the end reached.
                return distance - BattleCanvas.integerSqrt(BattleCanvas.square(toX - x) + BattleCanvas.square(toY - y));
            }
        } else {
            if (dir > 0 ? newX < fromX : newX > fromX) {
                passed = true;
            }
            if (passed) {
                unit.posX = fromX;
                unit.posY = fromY;
                return distance + BattleCanvas.integerSqrt(BattleCanvas.square(fromX - x) + BattleCanvas.square(fromY - y));
            }
        }
        unit.posX = newX;
        unit.posY = newY;
        return 0;
    }

    /**
     * kindsSeen is indexed by frameIndex; type 5 is not recorded.
     */
    private void markKindSeen(Event unit) {
        if (unit.frameIndex != 5) {
            kindsSeen[unit.frameIndex] = true;
        }
    }

    /**
     * Finds the nearest unit in the shooter's line of fire.
     */
    public final Event findTarget(Event shooter) {
        if (BattleCanvas.isKey2Invalid()) {
            return null;
        }
        // Keeps the in-line candidate nearest the shooter: y distance for vertical shots, x
        // distance for horizontal ones; inLine admits no other direction.
        Event best = null;
        for (int i = 0; i < count; i++) {
            Event candidate = battle.events[slots[i]];
            if (inLine(shooter, candidate) && (best == null || (shooter.dx == 0
                    ? Math.abs(best.posY - shooter.posY) > Math.abs(shooter.posY - candidate.posY)
                    : shooter.dy == 0 && Math.abs(best.posX - shooter.posX) > Math.abs(shooter.posX - candidate.posX)))) {
                best = candidate;
            }
        }
        return best;
    }

    private boolean inLine(Event shooter, Event other) {
        // reach widens the line of fire by both radii; endX and endY mark the shot's tip.
        int reach = shooter.cellX + other.cellX;
        int endX = shooter.posX + shooter.dx;
        int endY = shooter.posY + shooter.dy;
        if (shooter.dx == 0) {
            if (other.posX >= shooter.posX - reach && other.posX <= shooter.posX + reach) {
                // Upward shots reach half the target's radius further past the tip than downward
                // ones.
                if (shooter.dy < 0 && other.posY <= shooter.posY && other.posY >= endY - reach - (other.cellX >> 1)) {
                    // Type 5 units are never targets, and isLocked(shooter) must hold.
                    if (BattleCanvas.isLocked(shooter) && other.frameIndex != 5) {
                        return true;
                    }
                } else if (shooter.dy >= 0 && other.posY >= shooter.posY && other.posY <= endY + reach
                        && BattleCanvas.isLocked(shooter) && other.frameIndex != 5) {
                    return true;
                }
            }
        } else if (shooter.dy == 0 && other.posY >= shooter.posY - reach && other.posY <= shooter.posY + reach) {
            // Horizontal shots use the same test on x, without the extra half radius.
            if (shooter.dx < 0 && other.posX <= shooter.posX && other.posX >= endX - reach) {
                if (BattleCanvas.isLocked(shooter) && other.frameIndex != 5) {
                    return true;
                }
            } else if (shooter.dx >= 0 && other.posX >= shooter.posX && other.posX <= endX + reach
                    && BattleCanvas.isLocked(shooter) && other.frameIndex != 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the touching units around the given unit for popping, up to half
     * the range on each side.
     */
    public final void markAround(Event unit, int range) {
        // Finds the unit's slot first; up to range / 2 units on each side join, as long as each
        // touches its neighbour. Example: range 4 marks up to five units.
        int index;
        for (index = 0; index < count + 1 && unit != battle.events[slots[index]]; index++) {
        }
        int low = index;
        int high = index;
        for (; low > 0 && low > index - range / 2 && battle.eventDistance(slots[low], slots[low - 1]) <= 0; low--) {
        }
        for (; high < count - 1 && high < index + range / 2 && battle.eventDistance(slots[high], slots[high + 1]) <= 0; high++) {
        }
        if (low < 0) {
            low = 0;
        }
        if (high >= count) {
            high = count - 1;
        }
        // All marked units share one stamp and the given unit's owner.
        long now = BattleCanvas.timeStamp();
        for (int j = low; j <= high; j++) {
            battle.events[slots[j]].popping = 1;
            battle.events[slots[j]].owner = unit.owner;
            battle.events[slots[j]].stamp = now;
        }
    }

    /**
     * Marks the units close to the given x position for popping.
     */
    public final void markNear(int x, int range, int owner) {
        // Units within range radii of x that are not already popping are marked. Example: radius
        // 16 and range 3 give a band under 48 on either side.
        for (int i = 0; i < count; i++) {
            Event unit = battle.events[slots[i]];
            if (Math.abs(unit.posX - x) < unit.cellX * range && unit.popping == 0) {
                unit.popping = 1;
                unit.owner = owner;
                unit.stamp = BattleCanvas.timeStamp();
            }
        }
    }
}
