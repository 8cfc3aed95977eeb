/*
 * Draws short-lived effects held in five fixed static pools: markers, stat animations, floating
 * texts, bursts and level notices. allocate must run before any spawn or draw call, and after
 * clear the pools must be allocated again. A spawn method claims the first finished slot, fills
 * its params and marks it live; when no slot is free the request is dropped. spawnText instead
 * takes the next text slot in rotation. Each per-frame draw method skips finished slots, draws the
 * live ones, then advances their tick until a limit marks them finished and free again.
 */
package unnamed;

public final class Effect {

    /**
     * Entries are reused in place, and finished marks a slot as free to claim.
     */
    private static Effect[] markerEffects, statEffects, textEffects, burstEffects, levelEffects;

    private boolean finished;

    /**
     * Slots are used as 0 x, 1 y, 2 owner or side, 3 tick counter, 4 kind or code, and 5 value or
     * variant.
     */
    private int[] params = new int[6];

    private final void drawStat(Painter g) {
        // The stat frame is 10 plus the owner, so owners 0 and 1 pick frames 10 and 11; other
        // owners draw nothing.
        int frame = 10 + params[2];

        if (params[2] == 0 || params[2] == 1) {
            SpriteLibrary resources = GameState.getInstance().resources;
            resources.drawResource(g, 474, frame, params[3], params[0], params[1]);
            // Ends the effect once its tick reaches the value read from resource 473 at the same
            // frame, which can come before the 7-tick limit in advance.
            if (params[3] >= resources.getResourceValue(473, frame)) {
                finished = true;
            }
        }

    }

    private final void drawText(Painter g) {
        SpriteLibrary resources = GameState.getInstance().resources;
        TextMetrics font = GameCanvas.getInstance().font;
        int old = font.fontId;
        // params[4] selects the style. Codes 0, 1, 4 and 6 draw a resource sprite and the number
        // in a switched font mode. The other codes draw a coloured prefix and the number with the
        // current font.
        switch (params[4]) {

            case 0:
                font.setMode(523);
                resources.drawResource(g, 522, 5 + params[2], 0, params[0], params[1]);
                GraphicsUtil.drawAlignedString(g, "" + params[5], params[0], params[1], 20);
                // The previous font mode is restored so that later text drawing is unaffected.
                font.setMode(old);
                break;
            case 1:
                font.setMode(523);
                resources.drawResource(g, 522, 7 + params[2], 0, params[0], params[1]);
                GraphicsUtil.drawAlignedString(g, "" + params[5], params[0], params[1], 20);
                font.setMode(old);
                break;
            case 2:
                g.setColor(0xff00);
                g.drawString("+MP " + params[5], params[0], params[1]);
                break;
            case 3:
                g.setColor(0xff00);
                g.drawString("-MP" + params[5], params[0], params[1]);
                break;
            case 4:
                g.setColor(0xffffff);
                resources.drawResource(g, 522, 1, 0, params[0], params[1]);
                font.setMode(525);
                GraphicsUtil.drawAlignedString(g, "" + params[5], params[0], params[1], 20);
                font.setMode(old);
                break;
            case 5:
                g.setColor(0xffffff);
                g.drawString("-EXP" + params[5], params[0], params[1]);
                break;
            case 6:
                g.setColor(0xffff);
                resources.drawResource(g, 522, 3, params[3], params[0] - 3, params[1]);
                font.setMode(524);
                GraphicsUtil.drawAlignedString(g, "" + params[5], params[0], params[1], 20);
                font.setMode(old);
                // Cancels the upward step below, so gold text stays at a fixed height.
                params[1] += 4;
                break;
            case 7:
                g.setColor(0xffff);
                g.drawString("-Gold " + params[5], params[0], params[1]);
                break;
            case 8:
                g.setColor(0xff00ff);
                g.drawString("+" + params[5], params[0], params[1]);
                break;
            case 9:
                g.setColor(0xff00ff);
                g.drawString("-" + params[5], params[0], params[1]);
                break;
            case 10:
                g.setColor(0xff0000);
                g.drawString("+XX " + params[5], params[0], params[1]);
                break;
        }
        // Moves the text up 4 on each draw, so over its seven draws a text rises 28 in total.
        params[1] -= 4;
    }

    private final void drawMarker(Painter g) {
        SpriteLibrary resources = GameState.getInstance().resources;
        // Variant 1, set when the spawning event's effect is 1, uses a different sprite.
        if (params[5] == 0) {
            resources.drawResource(g, 473, 0, params[3], params[0], params[1]);
        } else {
            resources.drawResource(g, 520, 1, params[3], params[0], params[1]);
        }
    }

    private final void drawBurst(Painter g) {
        GameScreen gameScreen = (GameScreen) GameState.getInstance();
        final int BURST_ANIM = 17;
        int dX = 0;
        int dY = 0;
        // The burst sprite plays at the spawn point for ticks 0 to 4 only.
        if (params[3] < 5) {
            gameScreen.resources.drawResource(g, 477, BURST_ANIM, params[3], params[0], params[1]);
        }
        if (params[3] > 0 && params[3] <= 8) {
            // Side 0 flies toward the lower-left corner of the screen; any other side flies toward
            // the upper right.
            if (params[2] == 0) {
                dX = 10;
                dY = gameScreen.screenHeight - 28 - 5 + 10;
            } else {
                dX = gameScreen.screenWidth - 40 + 10;
                dY = 18;
            }
            // Offsets grow with the square of the tick and reach the full distance at tick 8. For
            // a start x of 90, a target of 10 and tick 4, dX is (10-90)*16/64 = -20.
            dX = (dX - params[0]) * params[3] * params[3] / 64;
            dY = (dY - params[1]) * params[3] * params[3] / 64;
            gameScreen.resources.drawResource(g, 477, BURST_ANIM + 1, params[3], params[0] + dX, params[1] + dY);

            // Three sprites are drawn along the path, at 1, 1.5 and 0.5 times the offset. The
            // middle one uses the burst kind minus 2 as its frame.
            gameScreen.resources.drawResource(g, 476, params[4] - 2, params[3], params[0] + dX + dX / 2, params[1] + dY + dY / 2);
            gameScreen.resources.drawResource(g, 477, BURST_ANIM + 1, params[3], params[0] + dX / 2, params[1] + dY / 2);
        }
        // drawBursts increments the tick after drawing, so tick 8 is the last frame drawn.
        if (params[3] == 8) {
            finished = true;
        }
    }

    private final void drawLevel(Painter g) {
        if (params[2] == 0) {
            g.setColor(0xff0000);
        } else {
            g.setColor(0xff00);
        }
        TextMetrics font = GameCanvas.getInstance().font;
        SpriteLibrary resources = GameState.getInstance().resources;
        GameScreen gameScreen = (GameScreen) GameState.getInstance();
        resources.drawResource(g, 522, 2, 0, params[0], params[1]);

        final int old = font.fontId;
        font.setMode(526);

        // Tick 0 gives -8, tick 1 gives -4 and later ticks give 0, so the number starts 8 below
        // its box and slides up into place.
        final int offsetY = Math.min(params[3], 2) * 4 - 8;

        // The clip limits the number to a 20 by 12 box at the effect position, hiding the part
        // still below it; the full-screen clip is restored right after drawing.
        g.setClip(params[0], params[1], 20, 12);

        GraphicsUtil.drawAlignedString(g, "" + params[4], params[0], params[1] - offsetY, 0);

        g.setClip(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);

        font.setMode(old);
    }

    /**
     * Draw, then count the tick; drawBurst ends a burst at tick 8. Finished slots are skipped and
     * stay free for reuse.
     */
    public static final void drawBursts(Painter g) {
        for (int i = 0; i < burstEffects.length; i++) {
            if (burstEffects[i].finished == false) {
                burstEffects[i].drawBurst(g);
                burstEffects[i].params[3]++;
            }
        }

    }

    /**
     * Stat and text effects last 7 ticks.
     */
    private final void advance() {
        params[3]++;
        if (params[3] >= 7) {
            finished = true;
        }
    }

    private final void advanceQuick() {
        params[3]++;
        // Markers finish after 5 drawn ticks.
        if (params[3] >= 5) {
            finished = true;
        }
    }

    public static final void drawStats(Painter g) {
        for (int i = 0; i < statEffects.length; i++) {
            if (statEffects[i].finished == false) {
                statEffects[i].drawStat(g);
                statEffects[i].advance();
            }
        }
    }

    public static final void drawMarkers(Painter g) {
        for (int i = 0; i < markerEffects.length; i++) {
            if (markerEffects[i].finished == false) {
                markerEffects[i].drawMarker(g);
                markerEffects[i].advanceQuick();
            }
        }
    }

    public static final void drawTexts(Painter g) {
        for (int i = 0; i < textEffects.length; i++) {
            if (textEffects[i].finished == false) {
                textEffects[i].drawText(g);
                textEffects[i].advance();
            }
        }
    }

    public static final void spawnMarker(Event unit) {
        Effect e = null;
        for (int i = 0; i < markerEffects.length; i++) {
            if (markerEffects[i].finished == true) {
                e = markerEffects[i];
                break;
            }
        }
        if (e != null) {
            // Event positions are integer-divided by 128 to get drawing coordinates.
            e.params[0] = unit.posX / 128;
            e.params[1] = unit.posY / 128;
            e.params[4] = unit.frameIndex / 128;
            e.params[2] = unit.owner;
            e.params[3] = 0;
            e.params[5] = unit.effect == 1 ? 1 : 0;
            e.finished = false;
        }
    }
    /**
     * Index of the next text slot for spawnText, wrapping at the pool size.
     */
    public static int cursor;

    public static final void spawnStat(Event unit) {
        Effect e = null;
        for (int i = 0; i < statEffects.length; i++) {
            if (statEffects[i].finished == true) {
                e = statEffects[i];
                break;
            }
        }
        if (e != null) {
            e.params[0] = unit.posX / 128;
            e.params[1] = unit.posY / 128;
            e.params[4] = unit.frameIndex / 128;
            e.params[2] = unit.owner;
            e.params[3] = 0;
            e.finished = false;
        }
    }

    public static final void drawLevels(Painter g) {
        for (int i = 0; i < levelEffects.length; i++) {
            if (levelEffects[i].finished == false) {
                levelEffects[i].drawLevel(g);
                levelEffects[i].params[3]++;
                // Level notices stay on screen for 20 ticks.
                if (levelEffects[i].params[3] >= 20) {
                    levelEffects[i].finished = true;
                }
            }
        }
    }

    // Text slots are reused round-robin, overwriting the oldest one.
    public static final void spawnText(int textCode, int value, UnitController unit) {
        Effect e = textEffects[cursor];

        cursor++;
        cursor %= textEffects.length;

        e.params[4] = textCode;
        e.params[5] = value;

        GameScreen gameScreen = (GameScreen) GameState.getInstance();
        if (unit.side == 0) {
            e.params[0] = 30;
            e.params[1] = gameScreen.screenHeight - 20;
        } else {
            e.params[0] = gameScreen.screenWidth - 20;
            // cursor has already moved on, so the height uses the next slot's index. Filling slot
            // 7 of 8 wraps cursor to 0 and gives y 18, while filling slot 2 gives 18 + 3*4 = 30.
            e.params[1] = 18 + cursor * 4;
        }
        e.params[3] = 0;
        e.finished = false;

    }

    public static final void spawnTextAt(int textCode, int value, int x, int y) {
        Effect e = null;
        for (int i = 0; i < textEffects.length; i++) {
            if (textEffects[i].finished == true) {
                e = textEffects[i];
                break;
            }
        }
        if (e != null) {
            e.params[4] = textCode;
            e.params[5] = value;
            e.params[0] = x;
            e.params[1] = y;
            e.params[3] = 0;
            e.params[2] = 0;
            e.finished = false;
        }
    }

    public static final void spawnGold(int value) {
        Effect e = null;
        for (int i = 0; i < textEffects.length; i++) {
            if (textEffects[i].finished == true) {
                e = textEffects[i];
                break;
            }
        }
        if (e != null) {
            e.params[4] = 6;
            e.params[5] = value;
            // Gold text is placed from BattleCanvas's static width rather than from the GameScreen
            // width used by the other spawns.
            e.params[0] = BattleCanvas.screenWidth - 50;
            e.params[1] = 30;
            e.params[3] = 0;
            e.finished = false;
        }
    }

    public static final void spawnBurst(Event mover, UnitController unit) {
        Effect e = null;
        for (int i = 0; i < burstEffects.length; i++) {
            if (burstEffects[i].finished == true) {
                e = burstEffects[i];
                break;
            }
        }
        if (e != null) {
            GameScreen gameScreen = (GameScreen) GameState.getInstance();
            // The shift binds more loosely than the subtraction, so this is half the height
            // difference. For heights 320 and 240 it is 40, which is added to the event's y.
            int centering = gameScreen.screenHeight - BattleCanvas.screenHeight >> 1;
            e.params[0] = mover.posX / 128;
            e.params[1] = mover.posY / 128 + centering;
            e.params[2] = unit.side;
            // The event's effect becomes the burst kind, which picks the frame of drawBurst's
            // middle sprite.
            e.params[4] = mover.effect;
            e.params[3] = 0;
            e.finished = false;
        }
    }

    public static final void clear() {
        // After this, every spawn or draw call throws a NullPointerException on the missing pool
        // until allocate runs again.
        textEffects = null;
        statEffects = null;
        markerEffects = null;
        burstEffects = null;
        levelEffects = null;
    }

    private Effect() {
    }

    public static final void spawnLevel(int side, int level) {
        Effect e = null;
        for (int i = 0; i < levelEffects.length; i++) {
            if (levelEffects[i].finished == true) {
                e = levelEffects[i];
                break;
            }
        }
        if (e != null) {
            GameScreen gameScreen = (GameScreen) GameState.getInstance();
            // Level notices appear at mid-height, 40 in from the right edge.
            int centering = gameScreen.screenHeight >> 1;
            e.params[0] = gameScreen.screenWidth - 40;
            e.params[1] = centering;
            e.params[2] = side;
            e.params[4] = level;
            e.params[3] = 0;
            e.finished = false;
        }
    }

    public static final void allocate(int n) {
        // Markers, stats and bursts get n slots each, while texts always get 8 and level notices
        // 4. Every slot starts finished, so all of them are free.
        markerEffects = new Effect[n];
        statEffects = new Effect[n];
        textEffects = new Effect[8];
        burstEffects = new Effect[n];
        for (int i = 0; i < n; i++) {
            markerEffects[i] = new Effect();
            markerEffects[i].finished = true;
            statEffects[i] = new Effect();
            statEffects[i].finished = true;
            burstEffects[i] = new Effect();
            burstEffects[i].finished = true;
        }
        for (int i = 0; i < textEffects.length; i++) {
            textEffects[i] = new Effect();
            textEffects[i].finished = true;
        }
        levelEffects = new Effect[4];
        for (int i = 0; i < levelEffects.length; i++) {
            levelEffects[i] = new Effect();
            levelEffects[i].finished = true;
        }
    }
}
