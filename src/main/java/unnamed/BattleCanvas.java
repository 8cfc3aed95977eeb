package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import platform.api.AppEntrance;

/**
 * Runnable is used only by startSplash, which runs run on a new thread for the splash timing loop;
 * LayoutConstants supplies the values table that drawTitleBar reads.
 */
public final class BattleCanvas extends Canvas implements LayoutConstants, Runnable {
    /**
     * Set by setBusy at the same moment every layer is forced into state 7; startBattle clears it.
     */
    public boolean animating;
    /**
     * Static so other classes can read the field size; the battle constructor copies it from the
     * host screen, and moveSprites multiplies it by 128 for its off-field test.
     */
    public static int screenWidth;
    /**
     * Field height is the host height minus 80; render centres the field with oy = (host height -
     * screenHeight) >> 1, so a 320-pixel host gives a 240-pixel field drawn 40 pixels down.
     */
    public static int screenHeight;
    public int centerX;
    /**
     * Pixel size of one map cell, set to 12 by startBattle through initMap; area cells and route
     * cells are multiplied by it.
     */
    public int tileSize;
    public int minDimension;
    public int maxDimension;
    /**
     * Horizontal shift of 3 * tileSize * scale / 256 pixels; drawScene and the burst effects are
     * translated left by it, and moveSprites widens its right bound by the same amount.
     */
    public int shakeOffset;
    /**
     * Map file group; initMap loads "/" + mapGroup + "_" + mapIndex + ".tra", and startBattle
     * passes mapGroup to configureChoices as the card-pool kind.
     */
    public int mapGroup;
    public int mapIndex;
    /**
     * Selects resource 491 + terrainKind, the tile animation that drawMap, drawCounterBar and
     * checkAreas all read.
     */
    public int terrainKind;
    /**
     * Animation frame shared by drawCounterBar and drawMap; drawMap advances it once per call.
     */
    private int frameCount;
    /**
     * Route spec rows per layer from loadMap: four shorts (kind, x, y, extra) for kinds 1 to 4,
     * three (kind, x, y) for the rest.
     */
    public short[][][] tileLayers;
    /**
     * Per layer, one six-int segment per spec row as built by computePath; initLayers hands each
     * array to its UnitGroup as the route.
     */
    public int[][][] layerPoints;
    public int[] layerSizes;
    public int cellsAcross;
    /**
     * Fixed-point scales where 128 means 1.0; positions are kept in 1/128 pixel, which is why
     * pixelsToCell and drawMap divide by 128.
     */
    public int scaleX;
    public int scaleY;
    /**
     * Single scale used for diagonals and halfTile; initMap makes it equal to scaleX because both
     * axes use the same dimension.
     */
    public int scale;
    /**
     * Half a tile in 1/128-pixel units: tileSize 12 at scale 128 gives 768, which is 6 pixels.
     * computePath builds its turn geometry from it.
     */
    public int halfTile;
    /**
     * Size of the events pool; enterStage sets 120, which still fits the signed byte entries of
     * order.
     */
    public int maxEvents;
    /**
     * Highest event index seen in use; checkBlockers tests events 0 to maxDepth, so it must grow
     * whenever a higher slot is handed out, as firstFreeSlot and drawScene do.
     */
    public int maxDepth;
    public int layerCount;
    public int unitCount;
    /**
     * Event pool indexed by Event.index; initSprites reuses entries across battles and only resets
     * active.
     */
    public Event[] events;
    /**
     * Extra event created once by initSprites and kept across battles.
     */
    public Event cursorEvent;
    public int spacing;
    /**
     * Queue of indexes of free-moving sprites, oldest first; each sprite's queueIndex is its
     * position here, and removeSprite and snapSprite shift later entries down to keep that true.
     * startBattle sizes it to 2.
     */
    public byte[] order;
    private int orderCount;
    /**
     * nearest[0] is the index of the closest event a moving sprite would hit this step and
     * nearest[1] the contact coordinate along its travel axis; -1 means none. moveSprites resets
     * it after every sprite.
     */
    private int[] nearest;
    /**
     * Closest area trigger found by checkAreas: [0] area group, [1] entry, [2] distance, [3] area
     * size; -1 in [0] means none.
     */
    private int[] blockers;
    public UnitGroup[] layers;
    /**
     * Lane start values read at the end of the map file and passed to every UnitGroup.setup;
     * loadMap overrides startY with 30.
     */
    private int startX;
    private int startY;
    private int startZ;
    /**
     * Identity order 0 to 3; configureChoices copies its first choiceCount entries into
     * choiceOrder.
     */
    private int[] choiceBuffer;
    /**
     * Card pools drawn by configureChoices for map groups 0, 1 and 2; pool2 lists card 2 twice, so
     * it is picked more often.
     */
    private static final int[] pool2;
    private static final int[] pool3;
    private static final int[] pool4;
    /**
     * Empty card list used while progress is 0.
     */
    private static final int[] none;
    /**
     * Cards offered this battle; slot 0 is always card 2 and pickCard draws the rest from here.
     */
    public int[] choices;
    /**
     * Draw pool of sprite kinds indexed by kind; -1 marks a kind removed by markUnusedSlots or
     * removeColor, and pickRandomSlot skips it.
     */
    public int[] choiceOrder;
    public int choiceCount;
    /**
     * Count of entries in choiceOrder that are not -1.
     */
    public int liveCount;
    /**
     * Set when a kind is removed so moveSprites gives sprites of removed kinds a new one;
     * updateFrame clears it after moveSprites has run.
     */
    public boolean dirty;
    /**
     * Rows of resource 1441; tickGroupState reads [0][2] and [0][0] as the frame limits of group
     * states 0 and 4.
     */
    public short[][] tileMap;
    public UnitController[] units;
    /**
     * Per area group, entries of [cell count, size, then x, y cell pairs]; checkAreas and drawMap
     * read only entry 0 of each group.
     */
    public int[][][] areaTriggers;
    private int areaCount;
    /**
     * Per area group: [0] a byte stored by loadMap, [1] the number of entries in areaTriggers for
     * that group.
     */
    private int[][] areaData;
    public Random random;
    public GameScreen context;
    public Creature playerUnit;
    public Unit enemyParty;
    public int partyIndex;
    /**
     * Grids cached by loadTables; a stage row keeps a battle reference in column 0 whose sign
     * picks allyTable (positive) or enemyTable (negated), and 0 with a row above 0 means an empty
     * stage.
     */
    private short[][] stageTable;
    private short[][] enemyTable;
    private short[][] allyTable;
    private short[][] levelTable;
    private short[][] terrainTable;
    /**
     * Static so it can be read without a canvas instance; loaded from resource 1455 by loadTables.
     */
    public static short[][] mapTable;
    /**
     * Screen state shared by render, updateFrame and handleInput: 0 play, 1 bonus summary, 2
     * confirm, 3 stat allocation, 5 message dialog, 6 loading wait, 8 titled dialog, 9 victory
     * dialog, 10 panel animation, 11 timers only, 13 shake, 14 animator.
     */
    public int state;
    /**
     * Frames during which the dialog states ignore the accept keys; updateFrame counts it down and
     * the dialogs set it to 10.
     */
    private int timer;
    /**
     * Lets state 6 skip exactly one frame before updateFrame falls through.
     */
    private boolean animWait;
    /**
     * Counts down in tickEffectTimer; while above 0, play-state input is ignored, and the tick
     * where it equals 13 marks layers near units that hold bombs.
     */
    public int effectTimer;
    /**
     * Level-ups from the last won battle; resetBuyCounts gives 3 points per level-up, and no stat
     * slot may take more than levelUps points.
     */
    public int levelUps;
    /**
     * Bonuses gathered through addAttackBonus and addDefenseBonus; endTurn adds them to experience
     * and time on a win, and startBattle and enterStage zero them.
     */
    private int bonusAttack;
    private int bonusDefense;
    /**
     * Unspent stat points on the allocation screen; handleInput case 3 only commits once it
     * reaches 0.
     */
    public int points;
    /**
     * Points queued on each of the five stats before commit; the allocation screen adds them to
     * the current effort for display.
     */
    public int[] queuedSlots;
    public int cursorRow;
    public int stageNo;
    public int enemyLevel;
    public int partnerIndex;
    public int allyIndex;
    public int winnerSide;
    public int selectedIndex;
    /**
     * One bit per dialog index already shown; handleInput sets bit selectedIndex on accept, and
     * isFlagSet(15) lets the level-up path skip its explanation dialog.
     */
    public int unlockFlags;
    /**
     * Battles finished, capped at 20 by endTurn; while 0 configureChoices offers no cards, and
     * enterDefend takes one back before a retry.
     */
    public int progress;
    public boolean chargeReady;
    /**
     * Battle mode from enterStage; mode 0 lets a lost battle be retried and makes startBattle
     * store a snapshot for that retry.
     */
    public int mode;
    /**
     * endTurn must see every layer done on two separate ticks: the first only sets this flag.
     */
    private boolean settled;
    /**
     * Difficulty row from enterStage, reused by restartBattle, currentEffect and releaseAssets, so
     * it must not change between enterStage and endBattle.
     */
    public int stageRow;
    /**
     * Set by enterDefend; makes startBattle restore the snapshot held in the saved fields below.
     */
    public boolean refresh;
    public int attackBonus;
    public int defenseBonus;
    public int savedHp;
    public int savedLevelProgress;
    public int savedTime;
    public int[] savedStats;
    /**
     * Counts drawField calls.
     */
    public int drawTicks;
    public ScrollList dialog;
    /**
     * Frames during which drawScene skips the background bar and map; startFade sets 10 and play
     * ticks count it down.
     */
    private int fadeTimer;
    /**
     * Frames left in state 13; startShake sets it to the frame count of resource 520, and drawHud
     * shows frame (frames - shakeTime) of that resource.
     */
    public int shakeTime;
    /**
     * Owner and kind passed to every layer's markByType when the shake ends.
     */
    public int shakeX;
    public int shakeY;
    /**
     * Kinds of active events gathered by buildOrder; orderLen is how many are valid, and
     * pickNextTarget draws from it when it is above 0.
     */
    public int[] orderBuffer;
    public int orderLen;
    /**
     * Set to 1 or 2 by the input handlers and reset to 0 by enterStage; this class does not read
     * it.
     */
    public byte mapAction;
    /**
     * Two-colour ramp shared by both gradient painters, created on first use and refilled on every
     * call.
     */
    public ColorRamp gradient;
    /**
     * Quarter sine wave from 0 to 90 degrees scaled so that 256 is 1.0; sinScaled and cosScaled
     * fold every angle into it.
     */
    public static final short[] sinTable;
    /**
     * Save buffer; initStage allocates 40 bytes, which covers the 34 that saveState writes.
     */
    public byte[] saveData;
    /**
     * While true, updateFrame forces every layer into state 7 each play tick.
     */
    public boolean skipAnim;
    /**
     * Mode set by setCursorMode; 1 makes resetGroup and releaseGroup start the next wave, and
     * drawSpriteMarker picks its colour from it.
     */
    private int cursorMode;
    public boolean groupReleased;
    /**
     * Start rectangle of the animated panel (state 10), set by setBarValues; drawBarAnim
     * interpolates between it and the barMin/barMax rectangle.
     */
    public int barFromX;
    public int barFromY;
    public int barWidth;
    public int barHeight;
    public int barMinX;
    public int barMinY;
    public int barMaxWidth;
    public int barMaxHeight;
    /**
     * Signed step count of the panel animation: positive grows the panel toward full size,
     * negative shrinks it back; barRange is its starting magnitude.
     */
    public int barValue;
    public int barRange;
    /**
     * Enables random events and the Streamer animator; saved and restored as the last byte of the
     * save layout.
     */
    public boolean loaded;
    public Streamer animator;
    public boolean showAnimator;
    public boolean enableInput;
    /**
     * Play ticks since the last random-event roll.
     */
    public int idleCounter;
    /**
     * Card ids 0 to 12: cardLimits is how often pickCard may hand each one out, cardUsed how often
     * it has.
     */
    public byte[] cardLimits;
    public byte[] cardUsed;

    // Splash screen and integrity check state
    private static String[] checkStrings;
    /**
     * Raw contents of /_bb read by the static initializer; loadSplash replaces it with the
     * decrypted payload and then drops it.
     */
    private static byte[] data;
    /**
     * Next checkStrings entry for paint to rewrite; it stops at 20.
     */
    private int decodeIndex = 0;
    private int frameDelay;
    private long splashDuration;
    /**
     * Static splash time in milliseconds, advanced by frameDelay per shown frame in run; the isKey
     * checks subtract it from their hashes.
     */
    private static long splashElapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * First byte the encrypted resource must carry for decrypt to accept it.
     */
    private byte formatVersion = 2;
    /**
     * RC4 permutation and its two indexes; rc4Init fills them and rc4Crypt carries them forward
     * between calls.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, processed-bit count and the partial 64-byte block with its fill
     * level; shaReset starts them and shaFinish drops the buffers.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    private long shaBitCount;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * Incremented by markStarted after the splash loop; timeStamp, openResource,
     * currentDisplayable and paint all behave differently before it reaches 1.
     */
    private static int startCount;
    /**
     * isKey2Invalid, isKey6Invalid and isKey13Invalid compare checkKey2, checkKey6 and checkKey13
     * with hashes of the matching checkStrings.
     */
    private static int checkKey0 = -93731927;
    private static long checkKey1 = -1923111440;
    private static int checkKey2 = 815846602;
    private static long checkKey3 = 3172577;
    private static int checkKey4 = -1757983097;
    private static long checkKey5 = -106482985;
    private static int checkKey6 = -140614749;
    private static long checkKey7 = 1181748058;
    private static int checkKey8 = -282501177;
    private static long checkKey9 = -500986963;
    private static int checkKey10 = 1788025160;
    private static long checkKey11 = 3172577;
    private static int checkKey12 = -956485776;
    private static long checkKey13 = 299178279;
    private static int checkKey14 = 3172581;
    private static long checkKey15 = 162494330;
    private static int checkKey16 = -380046988;
    private static long checkKey17 = 183730398;
    private static int checkKey18 = 19526;
    private static long checkKey19 = 1333439271;

    static {
        // The static block sizes the splash buffers and fills the constant tables before any
        // constructor runs.
        checkStrings = new String[20];
        data = new byte[1083];
        startCount = 0;
        pool2 = new int[]{2, 2, 6, 9};
        pool3 = new int[]{2, 2, 6, 12, 9};
        pool4 = new int[]{2, 6, 7, 12, 9};
        none = new int[0];
        // 91 entries, one per degree from 0 to 90.
        sinTable = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95,
                100, 104, 108, 112, 116, 120, 124, 128, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174,
                177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230,
                232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255,
                255, 255, 255, 255, 256};
        try {
            // A missing or unreadable resource is swallowed here and leaves data zero-filled; its
            // first byte then fails the formatVersion test, decrypt throws, and loadSplash ends
            // the MIDlet.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(data);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Battle constructor: takes the shared GameState instance as a GameScreen and derives the
     * field size from it; tables and units come later from loadTables and startBattle.
     */
    public BattleCanvas() {
        shakeOffset = 0;
        choiceBuffer = new int[]{0, 1, 2, 3};
        timer = 0;
        animWait = false;
        winnerSide = -1;
        mode = -1;
        orderLen = -1;
        idleCounter = 0;
        // Cards 2 and 5 may be handed out 2 and 10 times, cards 6, 7, 9 and 12 once, and cards
        // with limit 0 make pickCard return -1.
        cardLimits = new byte[]{0, 0, 2, 0, 0, 10, 1, 1, 0, 1, 0, 0, 1};
        cardUsed = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        context = (GameScreen) GameState.getInstance();
        random = new Random();
        screenWidth = context.screenWidth;
        screenHeight = context.screenHeight - 80;
        centerX = screenWidth / 2;
        unlockFlags = 0;
        progress = 0;
    }

    /**
     * Marks the data resources that loadTables and initStage read (1455, 1456, 1458 to 1462) plus
     * others in the same library, so they must be requested before those calls.
     */
    public static void preloadResources() {
        SpriteLibrary resources = GameState.getInstance().resources;
        resources.markRequested(1443);
        resources.markRequested(1444);
        resources.markRequested(1445);
        resources.markRequested(1446);
        resources.markRequested(1447);
        resources.markRequested(1456);
        resources.markRequested(1451);
        resources.markRequested(1452);
        resources.markRequested(1453);
        resources.markRequested(1459);
        resources.markRequested(1460);
        resources.markRequested(1455);
        resources.markRequested(1461);
        resources.markRequested(1458);
        resources.markRequested(1462);
    }

    /**
     * Caches the five grids and mapTable, then resets the player through initStage, so this must
     * run before enterStage, whose stage lookups read these tables.
     */
    public final void loadTables() {
        SpriteLibrary resources = context.resources;
        stageTable = ((ShortGrid) resources.getResource(1459)).cells;
        enemyTable = ((ShortGrid) resources.getResource(1461)).cells;
        allyTable = ((ShortGrid) resources.getResource(1460)).cells;
        levelTable = ((ShortGrid) resources.getResource(1458)).cells;
        terrainTable = ((ShortGrid) resources.getResource(1462)).cells;
        mapTable = ((ShortGrid) resources.getResource(1455)).cells;
        initStage();
    }

    /**
     * Builds a fresh player from row 0 of grid 1456 at level 0 with experience 1 and clears
     * progress, flags and the party, which also makes configureChoices offer no cards until a
     * battle is finished.
     */
    public final void initStage() {
        saveData = new byte[40];
        SpriteLibrary resources = context.resources;
        FrameTable.init(this);
        LevelTable.init();
        playerUnit = Creature.fromStats(((ShortGrid) resources.getResource(1456)).cells[0]);
        savedStats = new int[3];
        playerUnit.resetToLevel(0);
        playerUnit.setExperience(1);
        progress = 0;
        unlockFlags = 0;
        savedStats = new int[3];
        enemyParty = null;
        partyIndex = -1;
    }

    /**
     * Builds one battle. The order matters: the enemy and map theme choose mapGroup and mapIndex,
     * initMap loads that map and fills layerPoints, initSprites makes the events, and initUnits
     * must come before initLayers because resetGroup there touches events and units[0].
     */
    private void startBattle(int stage, int mapId, int difficulty) {
        stageNo = stage;
        layerCount = 1;
        unitCount = 2;
        tileMap = ((ShortGrid) context.resources.getResource(1441)).cells;
        animating = false;
        choiceCount = choiceBuffer.length;
        liveCount = choiceCount;
        resetFlags();
        if (order != null) {
            order = null;
        }
        order = new byte[2];
        orderCount = 0;
        nearest = new int[2];
        nearest[0] = -1;
        nearest[1] = -1;
        blockers = new int[4];
        blockers[0] = -1;
        blockers[1] = -1;
        blockers[2] = -1;
        blockers[3] = -1;
        settled = false;
        dirty = false;
        Creature enemy = createEnemy(playerUnit, difficulty);
        int experience = enemy.getExperience();
        int level = 0;
        short allyRef;
        // A positive ally reference takes its level straight from allyTable column 2; otherwise
        // the loop picks the first levelTable row whose column 1 reaches the enemy's experience,
        // capped at the last row. With column 1 values 5, 10, 20 and experience 12 it stops at row
        // 2.
        if ((allyRef = stageTable[difficulty][0]) > 0) {
            level = allyTable[allyRef][2];
        } else {
            for (; levelTable[level][1] < experience && level < levelTable.length - 1; level++) {
            }
        }
        playerUnit.applyLevelUp();
        enemy.applyLevelUp();
        enemy.statusCode = difficulty;
        if (allyRef > 0) {
            setStageTheme(level);
        } else {
            setTerrainTheme(levelTable[level][2]);
        }
        // Uses the map group just chosen by the theme, so the card pool matches the map.
        configureChoices(mapGroup);
        initMap(screenWidth, screenHeight, 12);
        initSprites();
        initUnits();
        initLayers();
        // Partner battles pair the saved party unit with an ally built for the enemy; other
        // battles pair the player with the enemy.
        if (hasPartner()) {
            Unit ally = Unit.create(allyIndex, enemy, terrainTable);
            enemyParty.recalculate();
            ally.recalculate();
            updateUnits(enemyParty, partyIndex, ally, allyIndex);
        } else {
            updateUnits(playerUnit, stageNo, enemy, enemyLevel);
        }
        Effect.allocate(60);
        bonusAttack = 0;
        bonusDefense = 0;
        // Adding the negative of each bonus zeroes it without a setter.
        playerUnit.addBonus(-playerUnit.getBonus());
        enemy.addBonus(-enemy.getBonus());
        skipAnim = false;
        state = 0;
        // A retry restores the snapshot stored by the mode 0 block below in an earlier
        // startBattle: the player when there is no partner, the party unit otherwise.
        if (refresh) {
            if (mapId < 0) {
                playerUnit.restore(savedHp, savedLevelProgress, savedTime, savedStats);
                playerUnit.applyLevelUp();
            } else {
                enemyParty.applyFrame(savedHp, savedLevelProgress, savedTime, savedStats);
                enemyParty.recalculate();
            }
        }
        // Only mode 0 stores that snapshot, handing this canvas to save or copyTo so the saved
        // fields are filled before any retry.
        if (mode == 0) {
            if (mapId >= 0) {
                enemyParty.save(this);
            } else {
                playerUnit.copyTo(this);
            }
        }
        playerUnit.setCondition(2);
        effectTimer = 0;
        fadeTimer = 0;
    }

    /**
     * Draws string 3 of table 397 centred in a panel whose size comes from resource 454; x is the
     * panel centre from the right edge and y minus half a line height centres the text vertically,
     * with anchor 17 meaning horizontal centre and top.
     */
    private void drawTitle(Painter painter) {
        SpriteLibrary resources = GameState.getInstance().resources;
        StringTable strings = (StringTable) resources.getResource(397);
        String title = strings.strings[3];
        painter.setColor(16776960);
        int panelHeight = resources.getResourceValueAt(454, 0, 0, 3);
        int y = GameCanvas.getInstance().screenHeight - panelHeight / 2;
        int fontHeight = GameCanvas.getInstance().getLineHeight();
        int panelWidth = resources.getResourceValueAt(454, 0, 0, 2);
        GraphicsUtil.drawAlignedString(painter, title, GameCanvas.getInstance().screenWidth - panelWidth / 2,
                y - fontHeight / 2, 17);
    }

    /**
     * With progress 0 no cards are offered. Otherwise slot 0 is card 2 and the remaining slots
     * draw from the kind's pool. A draw matching an earlier slot decrements i after the write, so
     * the loop comes back to the same position and overwrites it. kind must be 0..2, since any
     * other value leaves pool null. choiceCount becomes 3 for kind 0 and choiceBuffer.length (4)
     * for kinds 1 and 2.
     */
    private void configureChoices(int kind) {
        // configureChoices also fixes the size of choiceOrder, which pickRandomSlot and
        // markUnusedSlots index by kind.
        if (progress == 0) {
            choices = none;
        } else {
            int[] pool = null;
            int count = 4;
            switch (kind) {
                case 0:
                    count = 2;
                    pool = pool2;
                    break;
                case 1:
                    count = 3;
                    pool = pool3;
                    break;
                case 2:
                    count = 4;
                    pool = pool4;
                    break;
                default:
                    break;
            }
            choices = new int[count];
            choices[0] = 2;
            for (int i = 1; i < count; i++) {
                choices[i] = -1;
                int idx = randomBelow(pool.length);
                choices[i] = pool[idx];
                for (int k = 0; k < i; k++) {
                    if (pool[idx] == choices[k]) {
                        i--;
                        break;
                    }
                }
            }
        }
        switch (kind) {
            case 0:
                choiceCount = 3;
                break;
            case 1:
                choiceCount = choiceBuffer.length;
                break;
            case 2:
                choiceCount = choiceBuffer.length;
                break;
            default:
                break;
        }
        liveCount = choiceCount;
        // choiceOrder is reallocated only when its size changes; the copy below still overwrites
        // any -1 left by the previous battle.
        if (choiceOrder == null || choiceCount != choiceOrder.length) {
            choiceOrder = new int[choiceCount];
        }
        for (int i = 0; i < choiceCount; i++) {
            choiceOrder[i] = choiceBuffer[i];
        }
    }

    /**
     * Records the stage parameters and requests every resource the battle will draw, then waits in
     * state 6; the field itself is built later by startBattle through restartBattle.
     */
    public final void enterStage(int stage, int mapId, int difficulty, int terrainKind, int battleMode) {
        SpriteLibrary resources = context.resources;
        this.terrainKind = terrainKind;
        stageNo = stage;
        mode = battleMode;
        partnerIndex = mapId;
        layerCount = 1;
        unitCount = 2;
        maxEvents = 120;
        mapAction = 0;
        allyIndex = -1;
        stageRow = difficulty;
        // The sign of the stage reference picks the table: positive rows come from allyTable,
        // negative ones from enemyTable row -battleId; 0 on a row above 0 is an empty stage and
        // returns with only the fields above changed.
        int battleId = stageTable[difficulty][0];
        if (difficulty > 0 && battleId == 0) {
            return;
        }
        if (battleId > 0) {
            resources.markRequested(1463);
            enemyLevel = allyTable[battleId][1];
        } else {
            resources.markRequested(1457);
            enemyLevel = enemyTable[-battleId][1];
        }
        // A map id of 0 or more is a partner battle and loads art for both the party unit and the
        // ally.
        if (mapId >= 0) {
            resources.markRequested(481 + partyIndex);
            if (difficulty > 0 && battleId == 0) {
                return;
            }
            short[][] table;
            if (battleId > 0) {
                table = allyTable;
            } else {
                battleId = -battleId;
                int level = playerUnit.getExperience();
                int target;
                // The target level is the player's experience clamped to columns 2 and 3; in
                // between it is start + randomBelow(max(3, col3) - start) with start = max(-3,
                // col2). With columns 4 and 10 and experience 6 that gives 4 to 9.
                if (level <= enemyTable[battleId][2]) {
                    target = enemyTable[battleId][2];
                } else if (level >= enemyTable[battleId][3]) {
                    target = enemyTable[battleId][3];
                } else {
                    int start = Math.max(-3, enemyTable[battleId][2]);
                    target = start + randomBelow(Math.max(3, enemyTable[battleId][3]) - start);
                }
                int row;
                // Takes the first levelTable row whose column 1 is at most the target, or the last
                // row, and uses its column 2 as the terrain theme.
                for (row = 0; levelTable[row][1] > target && row < levelTable.length - 1; row++) {
                }
                setTerrainTheme(levelTable[row][2]);
                table = enemyTable;
            }
            // Column 1 of the chosen row names the ally art, requested as 481 + allyIndex.
            allyIndex = table[battleId][1];
            resources.markRequested(481 + allyIndex);
        } else {
            resources.markRequested(498);
            if (battleId > 0) {
                // Per-stage resource id: n > 0 maps to 499 + n - 1, and -n maps to 514 + n - 1.
                // Example: 2 -> 500, -3 -> 516. stageEffectCode and releaseAssets use the same
                // mapping.
                resources.markRequested(499 + battleId - 1);
            } else {
                resources.markRequested(514 - battleId - 1);
            }
        }
        resources.markRequested(473);
        resources.markRequested(474);
        if (mapId >= 0) {
            resources.markRequested(481 + partyIndex);
            resources.markRequested(481 + allyIndex);
            resources.markRequested(498);
            resources.markRequested(currentEffect());
        } else {
            resources.markRequested(498);
            resources.markRequested(499 + enemyLevel);
        }
        resources.markRequested(476);
        resources.markRequested(478);
        resources.markRequested(475);
        resources.markRequested(477);
        resources.markRequested(480);
        resources.markRequested(479);
        resources.markRequested(491 + terrainKind);
        resources.markRequested(391);
        resources.markRequested(390);
        resources.markRequested(1441);
        bonusAttack = 0;
        bonusDefense = 0;
        resources.retainScene = true;
        resources.loadedAll = true;
        resources.markRequested(520);
        if (partnerIndex >= 0) {
            resources.markRequested(521);
        }
        resources.markRequested(393);
        resources.markRequested(395);
        resources.markRequested(394);
        resources.markRequested(396);
        resources.markRequested(522);
        resources.markRequested(524);
        resources.markRequested(525);
        resources.markRequested(526);
        resources.markRequested(528);
        resources.markRequested(397);
        resources.markRequested(454);
        resources.markRequested(529);
        resources.markRequested(530);
        resources.markRequested(531);
        resources.markRequested(519);
        resources.markRequested(398);
        resources.markRequested(533);
        resources.markRequested(523);
        resources.markRequested(1441);
        // Random events need the Streamer animator and its resource 527, so both are set up only
        // when loaded is true.
        if (loaded) {
            resources.markRequested(527);
            animator = new Streamer();
        }
        resources.reloadDefaults();
        // State 6 draws nothing and waits one frame in updateFrame.
        state = 6;
        animWait = false;
        refresh = false;
        enableInput = true;
    }

    private void drawUnitInfo(Painter painter) {
        for (int i = 0; i < units.length; i++) {
            units[i].drawUnitInfo(painter);
        }
    }

    /**
     * Returns -1 for an empty stage row, the same test enterStage and createEnemy use.
     */
    private int stageEffectCode(int stageRef) {
        short stage;
        if ((stage = stageTable[stageRef][0]) == 0 && stageRef > 0) {
            return -1;
        }
        if (stage > 0) {
            return 499 + stage - 1;
        }
        return 514 - stage - 1;
    }

    public final int currentEffect() {
        return stageEffectCode(stageRow);
    }

    /**
     * Rebuilds the battle from the values enterStage stored, and is also the retry path taken by
     * enterDefend.
     */
    public final void restartBattle() {
        startBattle(0, partnerIndex, stageRow);
        state = 0;
    }

    /**
     * Attaches each side's stats and class id to its controller; index 0 is the player side.
     */
    private void updateUnits(Stats unit0data, int unit0class, Stats unit1data, int unit1class) {
        units[0].attachUnit(unit0data, unit0class);
        units[1].attachUnit(unit1data, unit1class);
    }

    public final void addAttackBonus(int delta) {
        bonusAttack += delta;
    }

    public final void addDefenseBonus(int delta) {
        bonusDefense += delta;
    }

    /**
     * Drops per-battle arrays so the next startBattle rebuilds them; releaseAssets still needs
     * stageTable and stageRow, so those stay intact.
     */
    public final void endBattle() {
        tileMap = null;
        tileLayers = null;
        layerPoints = null;
        layerSizes = null;
        blockers = null;
        nearest = null;
        order = null;
        events = null;
        units = null;
        areaData = null;
        areaTriggers = null;
        layers = null;
        orderBuffer = null;
        Effect.clear();
        clearBuyCounts();
        releaseAssets();
    }

    /**
     * The first switch picks the background for each state, the second draws that state's overlay;
     * oy is the vertical offset that centres the field on the host screen.
     */
    public final void render(Painter painter) {
        int oy = context.screenHeight - screenHeight >> 1;
        painter.currentFont = GameCanvas.getInstance().font;
        switch (state) {
            case 3:
            case 6:
                break;
            case 13:
            case 14:
                drawHud(painter, oy);
                break;
            default:
                drawField(painter, oy);
                drawTitle(painter);
                break;
        }
        switch (state) {
            case 0:
                return;
            case 1:
                drawBar(painter, 20, oy);
                drawShop(painter);
                return;
            case 2:
                drawTitleBar(painter);
                drawConfirm(painter);
                if (mode == 0) {
                    drawMessage(painter);
                    return;
                }
                context.drawChoiceBoxes(painter, 0, 3);
                return;
            case 3:
                drawTitleBar(painter);
                drawStats(painter);
                return;
            case 5:
                drawBar(painter, 20, oy);
                drawMessageDialog(painter);
                return;
            case 8:
                drawBar(painter, 20, oy);
                drawTitledDialog(painter);
                return;
            case 9:
                drawBar(painter, 20, oy);
                drawVictory(painter);
                return;
            case 10:
                drawBarAnim(painter);
                drawTitle(painter);
                break;
            case 11:
                return;
            default:
                break;
        }
    }

    /**
     * Draws the field with a vertical shake of 4 pixels that flips sign each frame in state 13 and
     * is 0 in state 14; every translate is undone in reverse order so the next frame starts at the
     * origin.
     */
    private void drawHud(Painter painter, int oy) {
        int shake = 4;
        if (state == 13) {
            if (shakeTime % 2 == 0) {
                shake = -4;
            }
        } else {
            shake = 0;
        }
        painter.translate(0, shake);
        painter.translate(0, oy);
        drawScene(painter);
        painter.translate(0, -oy);
        painter.translate(0, -shake);
        SpriteLibrary resources = GameState.getInstance().resources;
        if (state != 14) {
            // frames - shakeTime steps the overlay through frames 0 to frames - 1 as startShake's
            // countdown runs down, so it plays once per shake.
            int frames = resources.getResourceValue(520, 0);
            context.resources.drawResource(painter, 520, 0, frames - shakeTime, context.screenWidth / 2,
                    context.screenHeight / 2);
        }
        painter.translate(0, shake);
        drawOverlay(painter, context.screenWidth, oy);
        drawUnitInfo(painter);
        if (hasPartner()) {
            context.resources.drawResource(painter, 475, 0, 1, 0, 0);
            context.resources.drawResource(painter, 475, 1, 1, 0, context.screenHeight);
        } else {
            context.resources.drawResource(painter, 475, 0, 0, 0, 0);
            context.resources.drawResource(painter, 475, 1, 0, 0, context.screenHeight);
        }
        for (int i = 0; i < unitCount; i++) {
            units[i].drawPanel(painter);
        }
        for (int i = 0; i < unitCount; i++) {
            units[i].drawMarkers(painter);
        }
        // The first pair cancels out; texts are drawn unshifted, then bursts are shifted left by
        // shakeOffset to line up with the scene, and the last translate restores the origin.
        painter.translate(-shakeOffset, 0);
        painter.translate(shakeOffset, 0);
        Effect.drawTexts(painter);
        painter.translate(-shakeOffset, 0);
        Effect.drawBursts(painter);
        painter.translate(shakeOffset, 0);
        Effect.drawLevels(painter);
        painter.translate(0, -shake);
    }

    /**
     * Same layering as drawHud without the shake or the overlay animation; the UI bands and panels
     * are drawn after the field so they cover its edges.
     */
    private void drawField(Painter painter, int oy) {
        drawTicks++;
        painter.translate(0, oy);
        drawScene(painter);
        painter.translate(0, -oy);
        drawOverlay(painter, context.screenWidth, oy);
        drawUnitInfo(painter);
        if (hasPartner()) {
            context.resources.drawResource(painter, 475, 0, 1, 0, 0);
            context.resources.drawResource(painter, 475, 1, 1, 0, context.screenHeight);
        } else {
            context.resources.drawResource(painter, 475, 0, 0, 0, 0);
            context.resources.drawResource(painter, 475, 1, 0, 0, context.screenHeight);
        }
        for (int i = 0; i < unitCount; i++) {
            units[i].drawPanel(painter);
        }
        for (int i = 0; i < unitCount; i++) {
            units[i].drawMarkers(painter);
        }
        painter.translate(-shakeOffset, 0);
        painter.translate(shakeOffset, 0);
        Effect.drawTexts(painter);
        painter.translate(-shakeOffset, 0);
        Effect.drawBursts(painter);
        painter.translate(shakeOffset, 0);
        Effect.drawLevels(painter);
    }

    /**
     * Shows the scrolling text and frame selectedIndex - 2 of resource 533 centred at y 90.
     */
    private void drawVictory(Painter painter) {
        if (dialog != null) {
            painter.setColor(16777215);
            dialog.font = GameCanvas.getInstance().font;
            dialog.draw(painter, 20);
        }
        int midX = context.screenWidth / 2;
        SpriteLibrary resources = GameState.getInstance().resources;
        resources.drawResource(painter, 533, selectedIndex - 2, 0, midX, 90);
        drawTitle(painter);
    }

    /**
     * Draws the outlined heading from table 390 above the scrolling text, using the same
     * selectedIndex - 2 offset.
     */
    private void drawTitledDialog(Painter painter) {
        int midX = context.screenWidth / 2;
        StringTable table = (StringTable) context.resources.getResource(390);
        String label = table.strings[selectedIndex - 2];
        painter.setColor(16776960);
        outlineText(painter, label, midX, 100, 17);
        if (dialog != null) {
            painter.setColor(16777215);
            dialog.font = GameCanvas.getInstance().font;
            dialog.draw(painter, 20);
        }
        drawTitle(painter);
    }

    /**
     * Asks whether to retry, with choice boxes 4 and 5; only mode 0 reaches it from state 2.
     */
    private void drawMessage(Painter painter) {
        StringTable messages = (StringTable) context.resources.getResource(394);
        painter.setColor(16776960);
        GraphicsUtil.drawAlignedString(painter, messages.strings[1], context.screenWidth / 2,
                context.screenHeight / 2, 17);
        context.drawChoiceBoxes(painter, 4, 5);
    }

    /**
     * Retry after a loss: refresh makes startBattle restore the snapshot, and progress is
     * decremented so that the next win increments it only once.
     */
    private void enterDefend() {
        refresh = true;
        progress--;
        restartBattle();
    }

    /**
     * Starts the panel growing (state 10) from a 12 by 12 box at (x, y) to the full dialog
     * rectangle in maxCount() frames; (0, 0) means the default corner near the bottom right. A
     * given y is field-relative, so oy is added.
     */
    public final void openMessagePanel(int index, int x, int y) {
        selectedIndex = index;
        state = 10;
        int fromX;
        int fromY;
        if (x == 0 && y == 0) {
            fromX = context.screenWidth - 89;
            fromY = context.screenHeight - 30;
        } else {
            int oy = context.screenHeight - screenHeight >> 1;
            fromX = x;
            fromY = y + oy;
        }
        setBarValues(fromX, fromY, maxCount());
    }

    /**
     * Called when the panel has finished growing; the 10-frame timer keeps the same key press from
     * closing the new dialog.
     */
    private void enterResult() {
        state = 5;
        timer = 10;
        createDialog();
    }

    /**
     * Returns to play; the panel has shrunk back by the time this runs.
     */
    private void returnToMenu() {
        state = 0;
    }

    /**
     * Text index is selectedIndex - 2, so every dialog state needs selectedIndex of at least 2;
     * drawTitledDialog and drawVictory use the same offset.
     */
    private void createDialog() {
        // The dialog sits 35 pixels in from each side and 80 pixels below the top of the field,
        // with height screenHeight - 70.
        int w = context.screenWidth - 70;
        int h = screenHeight - 40 - 30;
        int oy = context.screenHeight - screenHeight >> 1;
        dialog = new ScrollList(35, 50 + oy + 30, w, h, true);
        StringTable table = (StringTable) context.resources.getResource(391);
        dialog.setText(table.strings[selectedIndex - 2], 2, GameCanvas.getInstance().font);
    }

    private void drawMessageDialog(Painter painter) {
        if (dialog != null) {
            painter.setColor(16777215);
            dialog.draw(painter, 20);
        }
        int midX = context.screenWidth / 2;
        SpriteLibrary resources = GameState.getInstance().resources;
        resources.drawResource(painter, 533, selectedIndex - 2, 0, midX, 90);
        drawTitle(painter);
    }

    /**
     * Gives 3 points per level-up and clears queued points; the array is created once and reused.
     */
    private void resetBuyCounts() {
        points = 3 * levelUps;
        if (queuedSlots == null) {
            queuedSlots = new int[5];
        } else {
            for (int i = 0; i < queuedSlots.length; i++) {
                queuedSlots[i] = 0;
            }
        }
        cursorRow = 0;
    }

    private void clearBuyCounts() {
        queuedSlots = null;
    }

    /**
     * Lists five stats 30 pixels apart from y 60. The left arrow shows when the slot has queued
     * points and the right arrow when another may be added; handleInput case 3 also stops a slot
     * at effort 100.
     */
    private void drawStats(Painter painter) {
        SpriteLibrary resources = context.resources;
        TextMetrics font = GameCanvas.getInstance().font;
        painter.setColor(16776960);
        StringTable table = (StringTable) context.resources.getResource(393);
        outlineText(painter, table.strings[0], context.screenWidth / 2, 27, 17);
        for (int i = 0; i < queuedSlots.length; i++) {
            GraphicsUtil.drawAlignedString(painter, table.strings[i + 1], 40, 60 + i * 30, 20);
        }
        // Switches to font mode 471 for the numbers and restores the previous mode before the
        // label on the right is drawn.
        int fontId = font.fontId;
        font.setMode(471);
        for (int i = 0; i < queuedSlots.length; i++) {
            GraphicsUtil.drawAlignedString(painter,
                    "" + Creature.computeStatValue(i, playerUnit.getEffort(i) + queuedSlots[i]), 80, 60 + i * 30, 20);
        }
        for (int i = 0; i < queuedSlots.length; i++) {
            int y = 60 + i * 30;
            resources.drawResource(painter, 475, 10, 0, 170, y - 2);
            if (cursorRow == i) {
                resources.drawResource(painter, 475, 10, 1, 170, y - 2);
                if (queuedSlots[i] > 0) {
                    resources.drawResource(painter, 475, 9, 1, 170, y - 2);
                }
            }
            GraphicsUtil.drawAlignedString(painter, "" + (queuedSlots[i] + playerUnit.getEffort(i)), 170, y, 17);
            if (cursorRow == i && queuedSlots[i] < levelUps && points > 0) {
                resources.drawResource(painter, 475, 9, 0, 170, y - 2);
            }
        }
        int menuX = screenWidth / 2;
        // The remaining points sit one row below the last stat, at y 60 + 5 * 30 = 210.
        resources.drawResource(painter, 475, 10, 1, menuX + 16, 60 + queuedSlots.length * 30 - 2);
        GraphicsUtil.drawAlignedString(painter, "" + points, 16 + menuX, 60 + queuedSlots.length * 30, 17);
        font.setMode(fontId);
        GraphicsUtil.drawAlignedString(painter, table.strings[6], menuX - 5, 60 + queuedSlots.length * 30, 24);
        // Choice box 0 appears only when every point is spent, matching the commit rule in
        // handleInput.
        if (points == 0) {
            context.drawChoiceBoxes(painter, 0, 3);
        } else {
            context.drawChoiceBoxes(painter, -1, 3);
        }
    }

    private void drawConfirm(Painter painter) {
        StringTable messages = (StringTable) context.resources.getResource(394);
        painter.setColor(16776960);
        GraphicsUtil.drawAlignedString(painter, messages.strings[0], context.screenWidth / 2, 80, 17);
    }

    /**
     * Shows attackBonus and defenseBonus with the bonuses earned in battle beside them; string 4
     * appears only when there are level-ups to spend.
     */
    private void drawShop(Painter painter) {
        painter.setColor(255);
        TextMetrics font = GameCanvas.getInstance().font;
        painter.setColor(16776960);
        StringTable table = (StringTable) context.resources.getResource(395);
        outlineText(painter, table.strings[0], context.screenWidth / 2, 80, 17);
        GraphicsUtil.drawAlignedString(painter, table.strings[1], 40, 110, 20);
        GraphicsUtil.drawAlignedString(painter, table.strings[2], 40, 140, 20);
        int keepFont = font.fontId;
        font.setMode(471);
        GraphicsUtil.drawAlignedString(painter, "" + attackBonus, 85, 110, 20);
        GraphicsUtil.drawAlignedString(painter, "" + defenseBonus, 85, 140, 20);
        GraphicsUtil.drawAlignedString(painter, "+" + bonusAttack, 155, 110, 20);
        GraphicsUtil.drawAlignedString(painter, "+" + bonusDefense, 155, 140, 20);
        font.setMode(keepFont);
        if (levelUps > 0) {
            outlineText(painter, table.strings[4], context.screenWidth / 2, 200, 17);
        }
        drawTitle(painter);
    }

    /**
     * Draws the text four times one pixel off diagonally in the dark colour, then once in yellow
     * on top, and leaves the painter colour yellow.
     */
    private static void outlineText(Painter painter, String text, int x, int y, int anchor) {
        painter.setColor(6033927);
        GraphicsUtil.drawAlignedString(painter, text, x + 1, y - 1, anchor);
        GraphicsUtil.drawAlignedString(painter, text, x + 1, y + 1, anchor);
        GraphicsUtil.drawAlignedString(painter, text, x - 1, y - 1, anchor);
        GraphicsUtil.drawAlignedString(painter, text, x - 1, y + 1, anchor);
        painter.setColor(16776960);
        GraphicsUtil.drawAlignedString(painter, text, x, y, anchor);
    }

    /**
     * Fills a gradient panel inset 20 pixels from each side and margin pixels from the top and
     * bottom of the field, framed with resource 480.
     */
    private void drawBar(Painter painter, int margin, int oy) {
        int w = context.screenWidth - 40;
        int h = screenHeight - margin * 2;
        drawGradientV(painter, 20, margin + oy, w, h, 12719638, 6885135);
        GraphicsUtil.drawNineSlice(painter, 20, margin + oy, w, h, 480, 16, 16, false, false);
    }

    /**
     * Full-width panel whose height leaves LayoutConstants.values[9] pixels free at the bottom.
     */
    private void drawTitleBar(Painter painter) {
        int margin = LayoutConstants.values[9];
        int w = context.screenWidth;
        int h = context.screenHeight - margin;
        drawGradientV(painter, 0, 0, w, h, 12719638, 6885135);
        GraphicsUtil.drawNineSlice(painter, 0, 0, w, h, 480, 16, 16, false, false);
    }

    /**
     * Draws back to front: black fill, background bar, markers, layer backs and shadows in partner
     * battles, area tiles, layers, stats, units, layer effects, animator, queued sprites and
     * countdowns. While fadeTimer is above 0 the background and map are skipped.
     */
    private void drawScene(Painter painter) {
        painter.setColor(0);
        painter.fillRect(0, 0, screenWidth, screenHeight);
        if (fadeTimer == 0) {
            drawCounterBar(painter, 2);
        }
        painter.translate(-shakeOffset, 0);
        Effect.drawMarkers(painter);
        if (fadeTimer == 0) {
            if (hasPartner() && enableInput) {
                for (int i = 0; i < layerCount; i++) {
                    layers[i].renderBack(painter);
                    if (maxDepth < layers[i].highestSlot) {
                        maxDepth = layers[i].highestSlot;
                    }
                }
            }
            if (hasPartner() && enableInput) {
                for (int i = 0; i < layerCount; i++) {
                    layers[i].renderShadow(painter);
                }
            }
            drawMap(painter);
        }
        for (int i = 0; i < layerCount; i++) {
            layers[i].render(painter);
            if (maxDepth < layers[i].highestSlot) {
                maxDepth = layers[i].highestSlot;
            }
        }
        Effect.drawStats(painter);
        for (int i = 0; i < unitCount; i++) {
            units[i].paint(painter);
        }
        for (int i = 0; i < layerCount; i++) {
            layers[i].renderEffects(painter);
        }
        if (showAnimator) {
            animator.render(painter);
        }
        for (int i = 0; i < orderCount; i++) {
            byte slot = order[i];
            events[slot].draw(painter);
        }
        for (int i = 0; i < unitCount; i++) {
            units[i].drawCountdown(painter);
        }
        painter.translate(shakeOffset, 0);
    }

    public final boolean hasPartner() {
        return partnerIndex >= 0;
    }

    /**
     * Advances one frame of the current state. In play, layers update before moveSprites so
     * sprites test the latest positions, overlaps are resolved after movement, and endTurn runs
     * last so it sees this tick's results.
     */
    public final void updateFrame() {
        switch (state) {
            case 0:
                tickEffectTimer();
                for (int i = 0; i < unitCount; i++) {
                    units[i].tickTimers();
                    units[i].decrementBombs();
                }
                for (int i = 0; i < layerCount; i++) {
                    layers[i].updateAll();
                    tickGroupState(i);
                }
                moveSprites();
                resolveOverlaps();
                for (int i = 0; i < unitCount; i++) {
                    units[i].update();
                }
                maybeRandomEvent();
                endTurn();
                dirty = false;
                // skipAnim forces every layer into state 7 each tick, and tickGroupState never ends
                // state 7.
                if (skipAnim) {
                    setBusy(true);
                }
                if (fadeTimer > 0) {
                    fadeTimer--;
                    return;
                }
                break;
            case 1:
            case 2:
            case 5:
            case 8:
            case 9:
                // Dialog states only count down the input delay; the accept keys are handled in
                // handleInput.
                if (timer > 0) {
                    timer--;
                    return;
                }
                break;
            case 6:
                if (!animWait) {
                    animWait = true;
                    return;
                }
                break;
            case 10:
                updateBarAnim();
                return;
            case 11:
                tickEffectTimer();
                for (int i = 0; i < unitCount; i++) {
                    units[i].tickTimers();
                    units[i].decrementBombs();
                }
                break;
            case 13:
                updateShake();
                return;
            case 14:
                // When the animator finishes, play resumes and every layer is marked through
                // markAll.
                animator.update();
                if (animator.isFinished()) {
                    state = 0;
                    enableInput = true;
                    markAllForPop();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts shakeTime down. At 0 play resumes and every layer gets shakeX and shakeY (owner and
     * kind) through markByType. Unit timers keep running during the shake.
     */
    private void updateShake() {
        if (shakeTime > 0) {
            shakeTime--;
        }
        if (shakeTime <= 0) {
            state = 0;
            enableInput = true;
            for (int i = 0; i < layers.length; i++) {
                layers[i].markByType(shakeX, shakeY);
            }
        }
        for (int i = 0; i < unitCount; i++) {
            units[i].tickTimers();
        }
    }

    /**
     * Stops input and runs state 13 for as many frames as resource 520 has, so drawHud's overlay
     * plays once before updateShake resumes play.
     */
    public final void startShake(int x, int y) {
        state = 13;
        shakeTime = GameState.getInstance().resources.getResourceValue(520, 0);
        shakeX = x;
        shakeY = y;
        enableInput = false;
    }

    public final void startFade() {
        fadeTimer = 10;
    }

    /**
     * The markNear pass runs only on the tick where effectTimer equals 13; unit 0 picks its move
     * index from the PP of its current condition through LevelTable, and unit 1 always uses 3.
     */
    private void tickEffectTimer() {
        if (effectTimer > 0) {
            if (effectTimer == 13) {
                for (int i = 0; i < unitCount; i++) {
                    if (units[i].bombCount > 0) {
                        int condition = units[i].unit.getCondition();
                        int pp = units[i].unit.getMovePpOrDefault(condition);
                        int move = LevelTable.getTable().indexFor(pp);
                        if (i == 1) {
                            move = 3;
                        }
                        for (int j = 0; j < layerCount; j++) {
                            layers[j].markNear(units[i].posX, move, i);
                        }
                    }
                }
            }
            effectTimer--;
        }
    }

    /**
     * With the cheat flag on, one key drains unit 1's hp and sets winnerSide 1, the other drains
     * unit 0's hp in mode 0 or requests mapAction 1; both go through setSkipAnim so the battle
     * ends at once.
     */
    public final void handleInput() {
        if (GameCanvas.cheatActivated) {
            if (context.isPressed(2)) {
                units[1].unit.addPendingChange(-units[1].unit.getHp());
                attackBonus = units[1].unit.getLevelProgress();
                defenseBonus = units[1].unit.getTime();
                setSkipAnim(true);
                winnerSide = 1;
            } else if (context.isPressed(1)) {
                if (mode == 0) {
                    units[0].unit.addPendingChange(-units[0].unit.getHp());
                    setSkipAnim(true);
                    winnerSide = 0;
                } else {
                    mapAction = 1;
                }
            }
        }
        switch (state) {
            case 0: {
                // Play input waits while any layer has a scratch sprite or is in state 4, and
                // while effectTimer runs.
                for (int i = 0; i < layers.length; i++) {
                    if (layers[i].scratch != null || layers[i].state == 4) {
                        return;
                    }
                }
                if (effectTimer > 0) {
                    return;
                }
                // The three key pairs are tested in priority order and map to actions 1, 2 and 3;
                // none works while unit 0's status timer 2 is running.
                if (!context.isHeld(262144) && !context.isHeld(16)) {
                    if (!context.isHeld(524288) && !context.isHeld(64)) {
                        if ((context.isHeld(32768) || context.isHeld(32)) && units[0].getStatusTimer(2) == 0) {
                            units[0].handleKeyAction(3);
                        }
                    } else if (units[0].getStatusTimer(2) == 0) {
                        units[0].handleKeyAction(2);
                    }
                } else if (units[0].getStatusTimer(2) == 0) {
                    units[0].handleKeyAction(1);
                }
                if (context.isPressed(65536) && units[0].getStatusTimer(2) == 0) {
                    units[0].performAction();
                }
                if (context.isPressed(131072)) {
                    return;
                }
                return;
            }
            case 1:
                // After a win with level-ups, the first time shows explanation dialog 15 (state 8)
                // before the stat screen; once flag 15 is set it goes straight to state 3. Without
                // level-ups the accept key only requests mapAction 1.
                if (levelUps > 0) {
                    if (!context.isPressed(32) && !context.isPressed(32768)) {
                        return;
                    }
                    if (isFlagSet(15)) {
                        state = 3;
                        resetBuyCounts();
                        return;
                    }
                    state = 8;
                    selectedIndex = 15;
                    timer = 10;
                    createDialog();
                    return;
                }
                if (!context.isPressed(32) && !context.isPressed(32768)) {
                    return;
                }
                mapAction = 1;
                return;
            case 2:
                if (!context.isPressed(32) && !context.isPressed(32768) && !context.isPressed(8192)) {
                    if (context.isPressed(16384) && mode == 0) {
                        mapAction = 2;
                        return;
                    }
                    return;
                }
                if (mode == 0) {
                    enterDefend();
                    return;
                }
                mapAction = 1;
                return;
            case 3: {
                // Commits only when every point is spent: queued points become effort, stats are
                // recalculated and levelUps is cleared so the next win starts from none.
                if (points == 0 && (context.isPressed(32) || context.isPressed(32768) || context.isPressed(8192))) {
                    for (int i = 0; i < queuedSlots.length; i++) {
                        playerUnit.addEffort(i, queuedSlots[i]);
                        queuedSlots[i] = 0;
                    }
                    playerUnit.recalculateStats();
                    mapAction = 1;
                    levelUps = 0;
                }
                if (context.isPressed(262144)) {
                    if (queuedSlots[cursorRow] > 0) {
                        queuedSlots[cursorRow]--;
                        points++;
                    }
                } else if (context.isPressed(524288) && queuedSlots[cursorRow] < levelUps && points > 0
                        && queuedSlots[cursorRow] + playerUnit.getEffort(cursorRow) < 100) {
                    queuedSlots[cursorRow]++;
                    points--;
                }
                if (context.isPressed(65536)) {
                    if (cursorRow > 0) {
                        cursorRow--;
                        return;
                    }
                    return;
                }
                if (context.isPressed(131072) && cursorRow < queuedSlots.length - 1) {
                    cursorRow++;
                    return;
                }
                return;
            }
            case 5:
                if (timer > 0) {
                    return;
                }
                if (!context.isPressed(32) && !context.isPressed(32768)) {
                    return;
                }
                // Cases 5 and 9 mark the dialog as seen and break out to
                // startBarAnim(-maxCount()), which shrinks the panel and then returns to play;
                // case 8 goes straight to the stat screen.
                unlockFlags |= 1 << selectedIndex;
                dialog = null;
                break;
            case 8:
                if (timer > 0) {
                    return;
                }
                if (!context.isPressed(32) && !context.isPressed(32768)) {
                    return;
                }
                state = 3;
                resetBuyCounts();
                unlockFlags |= 1 << selectedIndex;
                return;
            case 9:
                if (timer > 0) {
                    return;
                }
                if (!context.isPressed(32) && !context.isPressed(32768) && !context.isPressed(8192)) {
                    return;
                }
                resetBuyCounts();
                unlockFlags |= 1 << selectedIndex;
                break;
            default:
                return;
        }
        startBarAnim(-maxCount());
    }

    /**
     * Returns the index of the first inactive event and raises maxDepth so checkBlockers will
     * cover it; returns 0 when none of the maxEvents slots is inactive.
     */
    public final int firstFreeSlot() {
        for (int i = 0; i < maxEvents; i++) {
            if (!events[i].isActive()) {
                if (maxDepth < events[i].index) {
                    maxDepth = events[i].index;
                }
                return events[i].index;
            }
        }
        return 0;
    }

    /**
     * Reuses existing events across battles and only resets their active flag; the pool is sized
     * from maxEvents on first use.
     */
    private void initSprites() {
        if (events == null) {
            events = new Event[maxEvents];
        }
        for (int i = 0; i < maxEvents; i++) {
            if (events[i] == null) {
                events[i] = new Event(this);
                events[i].index = i;
            }
            events[i].active = 0;
        }
        spacing = 9 * scale;
        if (cursorEvent == null) {
            cursorEvent = new Event(this);
        }
    }

    /**
     * Needs layerPoints and the start values from initMap, and events and units for resetGroup, so
     * startBattle calls it after initMap, initSprites and initUnits.
     */
    private void initLayers() {
        chargeReady = true;
        if (layers == null || layers.length != layerCount) {
            layers = new UnitGroup[layerCount];
        }
        for (int i = 0; i < layerCount; i++) {
            if (layers[i] == null) {
                layers[i] = new UnitGroup(this);
            }
            layers[i].setRoute(layerPoints[i]);
            layers[i].setup(i, startX, startY, startZ);
        }
        for (int i = 0; i < layerCount; i++) {
            resetGroup(i);
        }
        // setup put every lane in cursor mode 1, which resetGroup turns into its first wave. The
        // mode is left here, or every later finishRound would start another wave.
        cursorMode = 0;
    }

    /**
     * The array is created once with unitCount entries, and each controller is told its side
     * index.
     */
    private void initUnits() {
        if (units == null) {
            units = new UnitController[unitCount];
        }
        for (int i = 0; i < unitCount; i++) {
            if (units[i] == null) {
                units[i] = new UnitController(this);
            }
            units[i].setSide(i);
        }
    }

    /**
     * Rejection sampling over choiceOrder; it loops until it draws a kind that is not -1, so at
     * least one live kind must remain, which removeColor keeps and moveSprites checks through
     * liveCount.
     */
    public final int pickRandomSlot() {
        int slot;
        while ((slot = choiceOrder[randomBelow(choiceCount)]) == -1) {
        }
        return slot;
    }

    /**
     * With no active kinds (orderLen 0) it draws from choiceOrder until it hits a live kind. When
     * buildOrder found some, the first draw is discarded and the result comes from orderBuffer, so
     * targets follow the kinds already on the lanes.
     */
    public final int pickNextTarget() {
        buildOrder();
        int slot = choiceOrder[randomBelow(choiceCount)];
        boolean checking = orderLen <= 0;
        while (true) {
            int[] pool;
            int count;
            if (checking) {
                if (slot != -1) {
                    return slot;
                }
                if (orderLen > 0) {
                    checking = false;
                    continue;
                }
                pool = choiceOrder;
                count = choiceCount;
            } else {
                pool = orderBuffer;
                count = orderLen;
            }
            slot = pool[randomBelow(count)];
            checking = true;
        }
    }

    /**
     * Collects kinds of active events, walking layers from last to first, and collects nothing
     * with fewer than 4 layers. Collection stops once the last slot is filled. The buffer is sized
     * from choiceCount on first use only.
     */
    private void buildOrder() {
        if (orderBuffer == null) {
            orderBuffer = new int[choiceCount];
        }
        orderLen = 0;
        for (int i = 0; i < choiceCount; i++) {
            orderBuffer[i] = -1;
        }
        if (layerCount < 4) {
            return;
        }
        for (int i = layerCount - 1; i >= 0; i--) {
            for (int j = 0; j < layers[i].count; j++) {
                Event ev = events[layers[i].slots[j]];
                if (layers[i].isActive(ev)) {
                    orderBuffer[orderLen++] = ev.frameIndex;
                    if (orderLen == orderBuffer.length) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Marks every kind that no layer has seen as -1; with kinds 0 to 3 and only 1 and 3 seen,
     * choiceOrder becomes [-1, 1, -1, 3] and liveCount 2. dirty makes moveSprites recolour sprites
     * of removed kinds.
     */
    public final void markUnusedSlots() {
        liveCount = choiceCount;
        for (int i = 0; i < choiceCount; i++) {
            boolean active = false;
            for (int j = 0; j < layerCount; j++) {
                if (layers[j].kindsSeen[i]) {
                    active = true;
                }
            }
            if (!active) {
                choiceOrder[i] = -1;
                liveCount--;
            }
        }
        dirty = true;
    }

    /**
     * Drops one colour from the draw pool, the way markUnusedSlots drops an unseen kind. The last
     * live colour is kept, so pickRandomSlot can still find one.
     */
    public final void removeColor(int owner, int kind) {
        if (choiceOrder[kind] != -1 && liveCount > 1) {
            choiceOrder[kind] = -1;
            liveCount--;
            dirty = true;
        }
    }

    /**
     * Copies every movement and ownership field, the shared base first through copySpriteBase.
     */
    public final void copyEvent(Event event, Event replacement) {
        event.index = replacement.index;
        copySpriteBase(event, replacement);
        event.active = replacement.active;
        event.wait = replacement.wait;
        event.slot = replacement.slot;
        event.frameIndex = replacement.frameIndex;
        event.turn = replacement.turn;
        event.cellX = replacement.cellX;
        event.group = replacement.group;
        event.cellY = replacement.cellY;
        event.dx = replacement.dx;
        event.dy = replacement.dy;
        event.queueIndex = replacement.queueIndex;
        event.lag = replacement.lag;
        event.marker = replacement.marker;
        event.effect = replacement.effect;
        event.owner = replacement.owner;
        event.stamp = replacement.stamp;
    }

    /**
     * Copies the position and route fields shared by every event.
     */
    public static void copySpriteBase(Event event, Event replacement) {
        event.posX = replacement.posX;
        event.posY = replacement.posY;
        event.cellX = replacement.cellX;
        event.lane = replacement.lane;
        event.routeIndex = replacement.routeIndex;
        event.heading = replacement.heading;
        event.endY = replacement.endY;
    }

    /**
     * Puts an event into flight: active 2 marks a free sprite, and dx and dy are its step per tick
     * in 1/128 pixel. The order array holds two entries, so at most two sprites can be queued at
     * once.
     */
    public final void placeSprite(Event event, int dx, int dy) {
        event.active = 2;
        event.queueIndex = orderCount;
        order[orderCount] = (byte) event.index;
        event.dx = dx;
        event.dy = dy;
        event.wait = 0;
        orderCount++;
    }

    /**
     * Tests each moving sprite against the older ones in the queue. A colliding pair is stopped
     * (marker 1, collided 1) and pushed apart using the first sprite's radius r, so their centres
     * end 2r apart or one radius off each axis.
     */
    private void resolveOverlaps() {
        if (orderCount < 2) {
            return;
        }
        for (int i = orderCount - 1; i > 0; i--) {
            byte first = order[i];
            if (events[first].marker == 0) {
                for (int j = i - 1; j >= 0; j--) {
                    byte second = order[j];
                    if (events[second].marker == 0 && willCollide(events[first], events[second])) {
                        events[first].marker = 1;
                        events[second].marker = 1;
                        events[first].collided = 1;
                        events[second].collided = 1;
                        int r = events[first].cellX;
                        if (events[first].dx == 0) {
                            if (events[second].dx == 0) {
                                // Both vertical: the pair is set around their midpoint. With posY
                                // 1000 and 1100 and r 64, r turns to -64, giving 986 and 1114,
                                // exactly 128 apart.
                                if (events[first].posY < events[second].posY) {
                                    r = -r;
                                }
                                events[first].posY = (events[first].posY + events[second].posY) / 2 + r;
                                events[second].posY = events[first].posY - r * 2;
                                continue;
                            }
                            // Mixed cases only move the pair when the other sprite is purely
                            // horizontal or purely vertical; the pair stays stopped even when this
                            // branch skips the repositioning.
                            if (events[second].dy != 0) {
                                continue;
                            }
                            if (events[first].posY < events[second].posY) {
                                r = -r;
                            }
                            events[first].posY = events[second].posY + r;
                            if (events[first].posX < events[second].posX) {
                                r = -r;
                            }
                            events[second].posX = events[first].posX - r;
                        } else {
                            if (events[first].dy != 0) {
                                continue;
                            }
                            if (events[second].dy == 0) {
                                if (events[first].posX < events[second].posX) {
                                    r = -r;
                                }
                                events[first].posX = (events[first].posX + events[second].posX) / 2 + r;
                                events[second].posX = events[first].posX - r * 2;
                            } else {
                                if (events[second].dx != 0) {
                                    continue;
                                }
                                if (events[first].posY < events[second].posY) {
                                    r = -r;
                                }
                                events[second].posY = events[first].posY - r;
                                if (events[first].posX < events[second].posX) {
                                    r = -r;
                                }
                                events[first].posX = events[second].posX + r;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the queue from newest to oldest. marker 0 means moving, 1 means stopped and waiting
     * for cancel, and higher values count down to 1. A moving sprite is tested against
     * events and area triggers. An area hit stops it and shifts it by the distance plus the area
     * height. An event hit snaps it when it is not locked. Otherwise a locked sprite attaches to
     * the nearest layer target, and the sprite advances one step.
     */
    private void moveSprites() {
        for (int i = orderCount - 1; i >= 0; i--) {
            byte slot = order[i];
            if (events[slot].marker >= 1) {
                if (events[slot].marker == 1) {
                    if ((!isLocked(events[slot]) || events[slot].collided == 1) && events[slot].cancel()) {
                        Effect.spawnMarker(events[slot]);
                        removeSprite(events[slot]);
                    }
                } else {
                    events[slot].marker--;
                }
            } else {
                // After a kind has been removed, a sprite still carrying it is given a live kind;
                // liveCount 0 is skipped because pickRandomSlot would never return.
                if (dirty && choiceOrder[events[slot].frameIndex] == -1 && liveCount != 0) {
                    events[slot].frameIndex = pickRandomSlot();
                }
                checkBlockers(events[slot]);
                checkAreas(events[slot]);
                // An area hit stops the sprite and moves it by the stored distance toward its
                // travel direction, then down by the area height scaled to 1/128 pixel.
                if (hasTarget()) {
                    if (isLocked(events[slot])) {
                        events[slot].collided = 1;
                    }
                    events[slot].marker = 1;
                    if (events[slot].dy > 0) {
                        events[slot].posY += blockers[2];
                    } else {
                        events[slot].posY -= blockers[2];
                    }
                    events[slot].posY += tileHeight(blockers[3]) * scaleY;
                } else if (!isLocked(events[slot]) && hasNearest()) {
                    trySnap(events[slot]);
                } else {
                    if (isLocked(events[slot])) {
                        attachToLayer(events[slot], 7);
                    }
                    advanceSprite(events[slot]);
                }
                // Clears the per-sprite search results so the next sprite starts without hits;
                // blockers[3] is read only when blockers[0] is set.
                nearest[0] = -1;
                nearest[1] = -1;
                blockers[0] = -1;
                blockers[1] = -1;
                blockers[2] = -1;
                // Sprites that leave the field, whose right edge is widened by shakeOffset to
                // match the shifted drawing, are taken out of the queue.
                if (events[slot].posX < 0 || events[slot].posX > screenWidth * 128 + shakeOffset * 128
                        || events[slot].posY < 0 || events[slot].posY > screenHeight * 128) {
                    removeSprite(events[slot]);
                }
            }
        }
    }

    /**
     * Moves only sprites that are still flying (marker 0).
     */
    private static void advanceSprite(Event event) {
        if (event.marker == 0) {
            event.posX += event.dx;
            event.posY += event.dy;
        }
    }

    /**
     * Stops the event and closes the gap in the queue by shifting later entries down one and
     * decrementing their queueIndex; orderCount is kept from going negative.
     */
    private void removeSprite(Event event) {
        event.stop();
        for (int i = event.queueIndex + 1; i < orderCount; i++) {
            if (i - 1 >= 0) {
                order[i - 1] = order[i];
                events[order[i - 1]].queueIndex--;
            }
        }
        orderCount--;
        if (orderCount < 0) {
            orderCount = 0;
        }
    }

    /**
     * Aligns the sprite to the contact coordinate on its travel axis. A hit on a kind 5 event
     * stops it with marker 2 instead, which counts down to 1 and then waits for cancel; otherwise
     * it joins the hit event's lane right after it and leaves the queue.
     */
    private void snapSprite(Event event) {
        if (event.dx == 0) {
            event.posY = nearest[1];
        } else if (event.dy == 0) {
            event.posX = nearest[1];
        }
        if (events[nearest[0]].frameIndex == 5) {
            event.marker = 2;
            return;
        }
        layers[events[nearest[0]].lane].insertAfter(event, events[nearest[0]]);
        for (int i = event.queueIndex + 1; i < orderCount; i++) {
            if (i - 1 >= 0) {
                order[i - 1] = order[i];
                events[order[i - 1]].queueIndex--;
            }
        }
        orderCount--;
    }

    private boolean hasTarget() {
        return blockers[0] != -1;
    }

    private boolean hasNearest() {
        return nearest[0] != -1;
    }

    /**
     * From moveSprites, blockers[0] is always -1 here because area hits are handled first, so a
     * found event hit goes straight to snapSprite. With both present, the contact coordinate is
     * compared with square(blockers[2]) on the side set by the travel direction.
     */
    private void trySnap(Event event) {
        if (nearest[0] == -1) {
            if (blockers[0] >= 0) {
                return;
            }
        } else {
            if (blockers[0] != -1) {
                boolean canSnap = false;
                if (event.dx == 0
                        ? event.dy < 0 ? nearest[1] >= square(blockers[2]) : nearest[1] <= square(blockers[2])
                        : event.dy == 0
                                && (event.dx < 0 ? nearest[1] >= square(blockers[2]) : nearest[1] <= square(blockers[2]))) {
                    canSnap = true;
                }
                if (!canSnap) {
                    return;
                }
            }
            snapSprite(event);
        }
    }

    /**
     * Tests the sprite against events 0 to maxDepth; checkHit keeps only the closest hit in
     * nearest.
     */
    private void checkBlockers(Event event) {
        for (int i = 0; i < maxDepth + 1; i++) {
            checkHit(event, events[i]);
        }
    }

    /**
     * Finds, across all layers, the target closest to the sprite along its travel axis, gives it
     * the sprite's owner and a fresh timeStamp, marks its neighbours with the given kind and
     * aligns the sprite to it.
     */
    private void attachToLayer(Event event, int kind) {
        Event best = null;
        int bestLayer = 0;
        for (int i = 0; i < layers.length; i++) {
            Event target = layers[i].findTarget(event);
            if (best == null) {
                best = target;
                bestLayer = i;
            } else if (target != null && (event.dx == 0 ? Math.abs(best.posY - event.posY) > Math.abs(event.posY - target.posY)
                    : event.dy == 0 && Math.abs(best.posX - event.posX) > Math.abs(event.posX - target.posX))) {
                best = target;
                bestLayer = i;
            }
        }
        if (best != null) {
            best.owner = event.owner;
            best.stamp = timeStamp();
            layers[bestLayer].markAround(best, kind);
            if (event.dx == 0) {
                event.posY = best.posY;
                return;
            }
            if (event.dy == 0) {
                event.posX = best.posX;
            }
        }
    }

    /**
     * Tests the sprite against entry 0 of every area group. Cells become pixel centres (cell 5
     * with tileSize 12 gives 66), the box is scaled to 1/128 pixel, and areas whose size has no
     * matching animation row are skipped, the same rule drawMap uses to draw them.
     */
    private void checkAreas(Event event) {
        for (int i = 0; i < areaTriggers.length; i++) {
            for (int j = 0; j < areaTriggers[i][0][0]; j++) {
                int cx = areaTriggers[i][0][2 + 2 * j] * tileSize + tileSize / 2;
                int cy = areaTriggers[i][0][3 + 2 * j] * tileSize + tileSize / 2;
                int size = areaTriggers[i][0][1];
                int w = tileWidth(size);
                int h = tileHeight(size);
                int resId = 491 + terrainKind;
                TileMap anim = (TileMap) context.resources.getResource(resId);
                switch (size) {
                    case 3:
                        if (anim.getRowCount() < 3) {
                            continue;
                        }
                        break;
                    default:
                        if (anim.getRowCount() < 2) {
                            continue;
                        }
                        break;
                }
                int left = (cx - w / 2) * scaleX;
                int top = (cy - h / 2) * scaleY;
                int width = w * scaleX;
                int height = h * scaleY;
                // The sprite's box spans its diameter and reaches up by dy when moving up, so an
                // area it will enter this step is caught before it overlaps.
                if (hitsArea(left, top, width, height, event.posX - event.cellX,
                        event.posY - event.cellX + (event.dy < 0 ? event.dy : 0), event.cellX * 2,
                        event.cellX * 2 + Math.abs(event.dy))) {
                    int distance = Math.abs(top - height / 2 - event.posY) - (height / 2 + event.cellX);
                    // Keeps the nearest area, and only when no event hit is closer; the distance
                    // is the vertical gap between the area's edge and the sprite minus its radius.
                    if (blockers[2] < 0 || distance < blockers[2]) {
                        int nearestDistance = -1;
                        if (nearest[0] >= 0) {
                            Event hit = events[nearest[0]];
                            nearestDistance = Math.abs(hit.posY - event.posY - hit.cellX - event.cellX);
                        }
                        if (!hasNearest() || nearestDistance > distance) {
                            blockers[0] = i;
                            blockers[1] = j;
                            blockers[2] = distance;
                            blockers[3] = size;
                        }
                    }
                }
            }
        }
    }

    public final boolean eventsOverlap(int first, int second) {
        return circlesOverlap(events[first], events[second]);
    }

    /**
     * Treats cellX as each event's radius; the circles overlap when the squared centre distance is
     * at most the squared radius sum.
     */
    private boolean circlesOverlap(Event a, Event b) {
        return square(a.posX - b.posX) + square(a.posY - b.posY) - square(a.cellX + b.cellX) <= 0;
    }

    public final int eventDistance(int first, int second) {
        return circleDistance(events[first], events[second]);
    }

    /**
     * Returns the gap between the two circles, negative when they overlap; aligned centres skip
     * the square root.
     */
    private int circleDistance(Event a, Event b) {
        if (a.posX == b.posX) {
            return absValue(a.posY - b.posY) - (a.cellX + b.cellX);
        }
        if (a.posY == b.posY) {
            return absValue(a.posX - b.posX) - (a.cellX + b.cellX);
        }
        return integerSqrt(square(a.posX - b.posX) + square(a.posY - b.posY)) - (a.cellX + b.cellX);
    }

    /**
     * Distance from an event's centre to a point, with the same axis shortcut as circleDistance.
     */
    public final int distanceTo(int index, int x, int y) {
        if (events[index].posX == x) {
            return absValue(events[index].posY - y);
        }
        if (events[index].posY == y) {
            return absValue(events[index].posX - x);
        }
        return integerSqrt(square(events[index].posX - x) + square(events[index].posY - y));
    }

    /**
     * |a + b| <= |a - b| holds exactly when a and b have opposite signs or one is 0; both tests
     * compare dx. Passing pairs are compared as boxes stretched by each sprite's step along its
     * motion.
     */
    private boolean willCollide(Event a, Event b) {
        int dxA = a.dx;
        int dxB = b.dx;
        int dxA2 = a.dx;
        int dxB2 = b.dx;
        if (Math.abs(dxA + dxB) <= Math.abs(dxA - dxB) && Math.abs(dxA2 + dxB2) <= Math.abs(dxA2 - dxB2)) {
            return boxesOverlap(a.posX - a.cellX + a.dx * (a.dx < 0 ? 0 : 1), a.posY - a.cellX + a.dy * (a.dy < 0 ? 0 : 1),
                    a.cellX * 2 + Math.abs(a.dx), a.cellX * 2 + Math.abs(a.dy),
                    b.posX - b.cellX + b.dx * (b.dx < 0 ? 0 : 1), b.posY - b.cellX + b.dy * (b.dy < 0 ? 0 : 1),
                    b.cellX * 2 + Math.abs(b.dx), b.cellX * 2 + Math.abs(b.dy));
        }
        return false;
    }

    /**
     * Only events placed in a lane (active 1) and not released can be hit. The contact coordinate
     * is where the mover's centre would be when the circles touch: with minDist 100 and lateral
     * offset 60 it is 80 from the other centre.
     */
    private void checkHit(Event event, Event other) {
        if (other.active == 1 && !other.released) {
            int minDist = event.cellX + other.cellX;
            int nx = event.posX + event.dx;
            int ny = event.posY + event.dy;
            int hit;
            if (event.dx == 0) {
                if (other.posX < event.posX - minDist || other.posX > event.posX + minDist) {
                    return;
                }
                if (event.dy < 0 && other.posY <= event.posY && other.posY >= ny - minDist - (other.cellX >> 1)) {
                    // A locked mover claims the event it meets instead of snapping, except kind 5
                    // events; moving vertically it also removes the event from its lane, moving
                    // horizontally it only claims it.
                    if (isLocked(event) && other.frameIndex != 5) {
                        other.owner = event.owner;
                        other.stamp = timeStamp();
                        layers[other.lane].removeUnit(other);
                        return;
                    }
                    // Keeps the hit only when it is closer along the direction of travel than the
                    // one already stored.
                    if ((hit = other.posY + integerSqrt(absValue(square(minDist) - square(event.posX - other.posX)))) <= nearest[1]
                            && nearest[0] != -1) {
                        return;
                    }
                } else {
                    if (event.dy < 0 || other.posY < event.posY || other.posY > ny + minDist) {
                        return;
                    }
                    if (isLocked(event) && other.frameIndex != 5) {
                        other.owner = event.owner;
                        other.stamp = timeStamp();
                        layers[other.lane].removeUnit(other);
                        return;
                    }
                    if ((hit = other.posY - integerSqrt(absValue(square(minDist) - square(event.posX - other.posX)))) >= nearest[1]
                            && nearest[0] != -1) {
                        return;
                    }
                }
            } else {
                if (event.dy != 0 || other.posY < event.posY - minDist || other.posY > event.posY + minDist) {
                    return;
                }
                if (event.dx < 0 && other.posX <= event.posX && other.posX >= nx - minDist) {
                    if (isLocked(event) && other.frameIndex != 5) {
                        other.owner = event.owner;
                        other.stamp = timeStamp();
                        return;
                    }
                    if ((hit = other.posX + integerSqrt(absValue(square(minDist) - square(event.posY - other.posY)))) <= nearest[1]
                            && nearest[0] != -1) {
                        return;
                    }
                } else {
                    if (event.dx < 0 || other.posX < event.posX || other.posX > nx + minDist) {
                        return;
                    }
                    if (isLocked(event) && other.frameIndex != 5) {
                        other.owner = event.owner;
                        other.stamp = timeStamp();
                        return;
                    }
                    if ((hit = other.posX - integerSqrt(absValue(square(minDist) - square(event.posY - other.posY)))) >= nearest[1]
                            && nearest[0] != -1) {
                        return;
                    }
                }
            }
            nearest[0] = other.index;
            nearest[1] = hit;
        }
    }

    /**
     * Inclusive box test: touching edges count as overlap.
     */
    private static boolean boxesOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax <= bx + bw && ax + aw >= bx && ay <= by + bh && ay + ah >= by;
    }

    /**
     * Same inclusive rectangle test, used for area triggers.
     */
    private static boolean hitsArea(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax <= bx + bw && ax + aw >= bx && ay <= by + bh && ay + ah >= by;
    }

    /**
     * Converts 1/128-pixel positions to whole pixels.
     */
    public static int pixelsToCellX(int px) {
        return px / 128;
    }

    public static int pixelsToCellY(int py) {
        return py / 128;
    }

    public static int pixelsToCell(int v) {
        return v / 128;
    }

    /**
     * Folds the angle into the first quadrant of sinTable: sinScaled(150) is sinTable[30] = 128,
     * i.e. 0.5. The angle must not be negative, because % keeps the sign and a negative index
     * would be read.
     */
    public static int sinScaled(int degrees) {
        int angle;
        if ((angle = degrees % 360) < 90) {
            return sinTable[angle];
        }
        if (angle < 180) {
            return sinTable[180 - angle];
        }
        if (angle < 270) {
            return -sinTable[angle - 180];
        }
        return -sinTable[360 - angle];
    }

    /**
     * cosScaled(120) is -sinTable[30] = -128, the same folding shifted by 90 degrees; negative
     * angles are not supported either.
     */
    public static int cosScaled(int degrees) {
        int angle;
        if ((angle = degrees % 360) < 90) {
            return sinTable[90 - angle];
        }
        if (angle < 180) {
            return -sinTable[angle - 90];
        }
        if (angle < 270) {
            return -sinTable[270 - angle];
        }
        return sinTable[angle - 270];
    }

    // Digit-by-digit integer square root
    public static int integerSqrt(int n) {
        // Below 100 it counts down from 9 to the largest root whose square fits; above, it takes
        // the root of n / 100 and adds one decimal digit. For 150: the root of 1 is 1, rest 50,
        // digit 50 / 20 = 2 passes 2 * 22 <= 50, giving 12. n must be 0 or more.
        int result;
        if (n < 100) {
            for (result = 9; n < result * result; result--) {
            }
        } else {
            int root = integerSqrt(n / 100);
            int rest;
            int digit;
            // The first guess for the digit can be too high, as with 399 where it starts at 14, so
            // it is lowered until digit * (20 * root + digit) fits the rest, here at 9 for a
            // result of 19.
            for (digit = (rest = n - root * root * 100) / (root * 20); digit * (root * 20 + digit) > rest; digit--) {
            }
            result = root * 10 + digit;
        }
        return result;
    }

    public static int square(int value) {
        return value * value;
    }

    public static int absValue(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    /**
     * limit must be above 0; the result lies from 0 to limit - 1.
     */
    public final int randomBelow(int limit) {
        return absValue(random.nextInt()) % limit;
    }

    /**
     * Clears every layer's timers and puts it in state 7, which tickGroupState leaves alone and
     * movementBudget gives the top budget.
     */
    private void setBusy(boolean value) {
        for (int i = 0; i < layerCount; i++) {
            layers[i].clearTimers();
            layers[i].state = 7;
        }
        animating = value;
    }

    /**
     * Waits until every layer is done on two ticks. Then progress grows (to at most 20);
     * winnerSide 1 leads to the bonus screen with level-ups from the earned bonuses, anything else
     * to the confirm screen.
     */
    private void endTurn() {
        for (int i = 0; i < layerCount; i++) {
            if (!layers[i].isDone()) {
                return;
            }
        }
        if (settled) {
            if (progress < 20) {
                progress++;
            }
            if (winnerSide == 1) {
                state = 1;
                levelUps = playerUnit.gainExperience(bonusAttack + attackBonus);
                playerUnit.addTime(bonusDefense + defenseBonus);
                return;
            }
            state = 2;
            return;
        }
        settled = true;
    }

    /**
     * Both dimensions come from the smaller screen side, so scaleX equals scaleY and scale equals
     * both. A 240 by 240 field with tile 12 gives 240 * 128 / 240 = 128, shakeOffset 18 and
     * halfTile 768.
     */
    private void initMap(int width, int height, int tile) {
        tileSize = tile;
        if (width > height) {
            minDimension = height;
            maxDimension = height;
        } else {
            minDimension = width;
            maxDimension = width;
        }
        cellsAcross = 20;
        scaleX = minDimension * 128 / (cellsAcross * tileSize);
        scaleY = maxDimension * 128 / (20 * tileSize);
        if (scaleX >= 128 && scaleY >= 128) {
            scale = scaleX > scaleY ? scaleY : scaleX;
        } else if (scaleX <= 128 && scaleY <= 128) {
            scale = scaleX > scaleY ? scaleX : scaleY;
        } else {
            scale = scaleX > scaleY ? scaleY : scaleX;
        }
        shakeOffset = 3 * tileSize * scale / 256;
        halfTile = tileSize * scale / 2;
        tileLayers = null;
        // setTerrainTheme sets mapIndex -1 for groups other than 0 to 2, which names a file ending
        // in "_-1.tra".
        loadMap("/" + mapGroup + '_' + mapIndex + ".tra");
        layerPoints = new int[layerCount][][];
        layerSizes = new int[layerCount];
        for (int i = 0; i < layerCount; i++) {
            layerSizes[i] = tileLayers[i].length;
            layerPoints[i] = new int[layerSizes[i]][6];
            computePath(i, tileLayers[i], layerPoints[i]);
        }
    }

    /**
     * Draws row 0 of the terrain animation at the current frame, only while input is enabled.
     */
    private void drawCounterBar(Painter painter, int y) {
        if (enableInput) {
            context.resources.drawResource(painter, 491 + terrainKind, 0, frameCount, 0, y);
        }
    }

    /**
     * Covers the bands above and below the field, each oy + 2 pixels high, with gradients running
     * in opposite directions so they mirror.
     */
    private void drawOverlay(Painter painter, int width, int bandHeight) {
        bandHeight += 2;
        drawGradientH(painter, 0, 0, width, bandHeight, 4401201, 11363210);
        drawGradientH(painter, 0, context.screenHeight - bandHeight, width, bandHeight, 11363210, 4401201);
    }

    /**
     * Paints w / 4 vertical strips of equal width; w must be at least 4 or steps is 0 and the
     * division fails. Remainder pixels stay unpainted: w 242 gives 60 strips of 4, filling 240.
     */
    private void drawGradientH(Painter painter, int x, int y, int w, int h, int c1, int c2) {
        if (gradient == null) {
            gradient = new ColorRamp(2);
        }
        gradient.clear();
        gradient.add(c1);
        gradient.add(c2);
        int steps = w / 4;
        int stepWidth = w / steps;
        for (int i = 0; i < steps; i++) {
            painter.setColor(gradient.sample(i, steps));
            painter.fillRect(x + stepWidth * i, y, stepWidth, h);
        }
    }

    /**
     * Vertical version of drawGradientH with the same rule on h.
     */
    private void drawGradientV(Painter painter, int x, int y, int w, int h, int c1, int c2) {
        if (gradient == null) {
            gradient = new ColorRamp(2);
        }
        gradient.clear();
        gradient.add(c1);
        gradient.add(c2);
        int steps = h / 4;
        int stepHeight = h / steps;
        for (int i = 0; i < steps; i++) {
            painter.setColor(gradient.sample(i, steps));
            painter.fillRect(x, y + stepHeight * i, w, stepHeight);
        }
    }

    // Converts a route spec into segments: [type, fromX, fromY, toX, toY, length]
    private void computePath(int layer, short[][] spec, int[][] result) {
        int[] prev = new int[2];
        int[] prevCell = new int[2];
        int[] cell = new int[2];
        int pivot = 0;
        int turnAxis = 0;
        int straight = 1;
        for (int i = 0; i < layerSizes[layer]; i++) {
            short routeType;
            switch (routeType = spec[i][0]) {
                case 1:
                    prev[0] = result[i - 1][3];
                    prev[1] = result[i - 1][4];
                    result[i][0] = routeType;
                    result[i][1] = prev[0];
                    result[i][2] = prev[1];
                    // After a turn that finished on this axis, one cell of the run was already
                    // covered by the arc, so the span is shortened by one cell toward the previous
                    // point: cells 2 to 6 become 3 cells.
                    if (turnAxis == 1) {
                        result[i][3] = prev[0] + (spec[i][1] - spec[i - 1][1]
                                + (spec[i][1] - spec[i - 1][1] > 0 ? -1 : 1)) * tileSize * scaleX;
                    } else {
                        result[i][3] = prev[0] + (spec[i][1] - spec[i - 1][1]) * tileSize * scaleX;
                    }
                    result[i][4] = prev[1];
                    result[i][5] = absValue(result[i][1] - result[i][3]);
                    turnAxis = 0;
                    straight = 1;
                    break;
                case 2:
                    prev[0] = result[i - 1][3];
                    prev[1] = result[i - 1][4];
                    result[i][0] = routeType;
                    result[i][1] = prev[0];
                    result[i][2] = prev[1];
                    result[i][3] = prev[0];
                    if (turnAxis == 2) {
                        result[i][4] = prev[1] + (spec[i][2] - spec[i - 1][2]
                                + (spec[i][2] - spec[i - 1][2] > 0 ? -1 : 1)) * tileSize * scaleY;
                    } else {
                        result[i][4] = prev[1] + (spec[i][2] - spec[i - 1][2]) * tileSize * scaleY;
                    }
                    result[i][5] = absValue(result[i][2] - result[i][4]);
                    turnAxis = 0;
                    straight = 1;
                    break;
                case 3:
                case 4:
                    prev[0] = result[i - 1][3];
                    prev[1] = result[i - 1][4];
                    result[i][0] = routeType;
                    result[i][1] = prev[0];
                    result[i][2] = prev[1];
                    // Diagonals scale both axes by scale and take their length from integerSqrt.
                    result[i][3] = prev[0] + (spec[i][1] - spec[i - 1][1]) * tileSize * scale;
                    result[i][4] = prev[1] + (spec[i][2] - spec[i - 1][2]) * tileSize * scale;
                    result[i][5] = integerSqrt(square(result[i][3] - result[i][1]) + square(result[i][4] - result[i][2]));
                    turnAxis = 0;
                    straight = 0;
                    break;
                case 5:
                case 6:
                case 7:
                case 8: {
                    prev[0] = result[i - 1][3];
                    prev[1] = result[i - 1][4];
                    prevCell[0] = spec[i - 1][1];
                    prevCell[1] = spec[i - 1][2];
                    cell[0] = spec[i][1];
                    cell[1] = spec[i][2];
                    result[i][0] = routeType;
                    int axis;
                    // Quarter turns of radius 1.5 tiles; the kind picks the sides, and turnAxis
                    // remembers the axis the turn ends on for the next straight run.
                    if (prevCell[0] != cell[0] && turnAxis != 2) {
                        result[i][1] = prev[0];
                        if (routeType == 6 || routeType == 5) {
                            result[i][2] = prev[1] + halfTile * 3;
                        } else if (routeType == 7 || routeType == 8) {
                            result[i][2] = prev[1] - halfTile * 3;
                        }
                        if (prevCell[0] > cell[0]) {
                            result[i][3] = result[i][1] - halfTile * 3;
                        } else if (prevCell[0] < cell[0]) {
                            result[i][3] = result[i][1] + halfTile * 3;
                        }
                        result[i][4] = result[i][2];
                        axis = 2;
                    } else {
                        if (routeType == 6 || routeType == 7) {
                            result[i][1] = prev[0] + halfTile * 3;
                        } else if (routeType == 5 || routeType == 8) {
                            result[i][1] = prev[0] - halfTile * 3;
                        }
                        result[i][2] = prev[1];
                        result[i][3] = result[i][1];
                        if (prevCell[1] > cell[1]) {
                            result[i][4] = result[i][2] - halfTile * 3;
                        } else if (prevCell[1] < cell[1]) {
                            result[i][4] = result[i][2] + halfTile * 3;
                        }
                        axis = 1;
                    }
                    turnAxis = axis;
                    // Length is a quarter circle, r * 3.14 / 2: with halfTile 768, r is 2304 and
                    // the length 3617.
                    result[i][5] = halfTile * 3 * 314 / 2 / 100;
                    straight = 1;
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12: {
                    prev[0] = result[i - 1][3];
                    prev[1] = result[i - 1][4];
                    result[i][0] = routeType;
                    // Straight-to-diagonal and diagonal-to-straight pieces alternate on the
                    // straight flag; the ends are offset by fixed fractions 565/1000 and 326/1000
                    // of a tile, and the length is the sum of the two legs.
                    if (straight != 0) {
                        result[i][1] = prev[0];
                        if (routeType == 9 || routeType == 10) {
                            result[i][2] = prev[1] - halfTile;
                            pivot = result[i][2] + halfTile * 2 * 326 / 1000;
                        } else if (routeType == 11 || routeType == 12) {
                            result[i][2] = prev[1] + halfTile;
                            pivot = result[i][2] - halfTile * 2 * 326 / 1000;
                        }
                        if (routeType == 9 || routeType == 11) {
                            result[i][3] = result[i][1] - halfTile * 2;
                            result[i][1] = result[i][1] - halfTile * 2 * 565 / 1000;
                        } else {
                            result[i][3] = result[i][1] + halfTile * 2;
                            result[i][1] = result[i][1] + halfTile * 2 * 565 / 1000;
                        }
                        result[i][4] = result[i][2];
                        result[i][2] = pivot;
                        straight = 0;
                    } else {
                        if (routeType == 9 || routeType == 11) {
                            result[i][1] = prev[0] + halfTile * 2;
                            pivot = result[i][1] - halfTile * 2 * 565 / 1000;
                        } else if (routeType == 10 || routeType == 12) {
                            result[i][1] = prev[0] - halfTile * 2;
                            pivot = result[i][1] + halfTile * 2 * 565 / 1000;
                        }
                        result[i][2] = prev[1];
                        result[i][3] = result[i][1];
                        result[i][1] = pivot;
                        if (routeType == 9 || routeType == 10) {
                            result[i][4] = result[i][2] + halfTile;
                            result[i][2] = result[i][2] + halfTile * 2 * 326 / 1000;
                        } else {
                            result[i][4] = result[i][2] - halfTile;
                            result[i][2] = result[i][2] - halfTile * 2 * 326 / 1000;
                        }
                        straight = 1;
                    }
                    result[i][5] = integerSqrt(square(halfTile * 2 * 565 / 1000) + square(halfTile * 2 * 326 / 1000 - halfTile))
                            + integerSqrt(square(halfTile * 2 * 565 / 1000 - halfTile * 2) + square(halfTile * 2 * 326 / 1000));
                    turnAxis = 0;
                    continue;
                }
                case 13:
                case 14:
                case 15:
                case 16: {
                    prev[0] = result[i - 1][3];
                    prev[1] = result[i - 1][4];
                    result[i][0] = routeType;
                    if (straight != 0) {
                        if (routeType == 13 || routeType == 15) {
                            result[i][1] = prev[0] - halfTile;
                            pivot = result[i][1] + halfTile * 2 * 326 / 1000;
                        } else if (routeType == 14 || routeType == 16) {
                            result[i][1] = prev[0] + halfTile;
                            pivot = result[i][1] - halfTile * 2 * 326 / 1000;
                        }
                        result[i][2] = prev[1];
                        result[i][3] = result[i][1];
                        result[i][1] = pivot;
                        if (routeType == 13 || routeType == 14) {
                            result[i][4] = result[i][2] - halfTile * 2;
                            result[i][2] = result[i][2] - halfTile * 2 * 565 / 1000;
                        } else {
                            result[i][4] = result[i][2] + halfTile * 2;
                            result[i][2] = result[i][2] + halfTile * 2 * 565 / 1000;
                        }
                        straight = 0;
                    } else {
                        result[i][1] = prev[0];
                        if (routeType == 13 || routeType == 14) {
                            result[i][2] = prev[1] + halfTile * 2;
                            pivot = result[i][2] - halfTile * 2 * 565 / 1000;
                        } else if (routeType == 15 || routeType == 16) {
                            result[i][2] = prev[1] - halfTile * 2;
                            pivot = result[i][2] + halfTile * 2 * 565 / 1000;
                        }
                        if (routeType == 13 || routeType == 15) {
                            result[i][3] = result[i][1] + halfTile;
                            result[i][1] = result[i][1] + halfTile * 2 * 326 / 1000;
                        } else {
                            result[i][3] = result[i][1] - halfTile;
                            result[i][1] = result[i][1] - halfTile * 2 * 326 / 1000;
                        }
                        result[i][4] = result[i][2];
                        result[i][2] = pivot;
                        straight = 1;
                    }
                    turnAxis = 0;
                    continue;
                }
                case 17: {
                    // Reads the next row to aim the first half-tile leg; when that row is not a
                    // plain straight or diagonal, the direction comes from comparing the two
                    // cells. The segment length is left at 0.
                    short next = spec[i + 1][0];
                    result[i][1] = spec[i][1] * tileSize * scaleX + halfTile;
                    result[i][2] = spec[i][2] * tileSize * scaleY + halfTile;
                    if (next != 1 && next != 2 && next != 3 && next != 4) {
                        if (spec[i][1] == spec[i + 1][1]) {
                            next = 2;
                        } else if (spec[i][2] < spec[i + 1][2]) {
                            next = 1;
                        }
                    }
                    if (next == 1) {
                        result[i][0] = 1;
                        if (spec[i][1] < spec[i + 1][1]) {
                            result[i][3] = result[i][1] + halfTile;
                        } else {
                            result[i][3] = result[i][1] - halfTile;
                        }
                        result[i][4] = result[i][2];
                        straight = 1;
                    } else if (next == 2) {
                        result[i][0] = 2;
                        result[i][3] = result[i][1];
                        if (spec[i][2] < spec[i + 1][2]) {
                            result[i][4] = result[i][2] + halfTile;
                        } else {
                            result[i][4] = result[i][2] - halfTile;
                        }
                        straight = 1;
                    } else if (next == 3 || next == 4) {
                        result[i][0] = next;
                        if (spec[i][1] < spec[i + 1][1]) {
                            result[i][3] = spec[i][1] * tileSize * scaleX + halfTile + halfTile;
                        } else {
                            result[i][3] = spec[i][1] * tileSize * scaleX + halfTile - halfTile;
                        }
                        if (spec[i][2] < spec[i + 1][2]) {
                            result[i][4] = spec[i][2] * tileSize * scaleY + halfTile + halfTile;
                        } else {
                            result[i][4] = spec[i][2] * tileSize * scaleY + halfTile - halfTile;
                        }
                        straight = 0;
                    }
                    turnAxis = 0;
                    continue;
                }
                case 18:
                    // Places an absolute point with no end point or length.
                    result[i][0] = routeType;
                    result[i][1] = spec[i][1] * tileSize * scaleX;
                    result[i][2] = spec[i][2] * tileSize * scaleY;
                    turnAxis = 0;
                    straight = 1;
                    break;
                default:
                    continue;
            }
        }
    }

    /**
     * File layout: layer count, then per layer an entry count, one ignored byte and the entries;
     * then area groups with their entries; then three start bytes. Counts are signed bytes, so
     * each must stay under 128.
     */
    private void loadMap(String path) {
        DataReader in = new DataReader(path);
        layerCount = in.readByte();
        tileLayers = new short[layerCount][][];
        for (int i = 0; i < layerCount; i++) {
            byte count = in.readByte();
            tileLayers[i] = new short[count][];
            in.readByte();
            for (int j = 0; j < tileLayers[i].length; j++) {
                byte kind;
                if ((kind = in.readByte()) >= 1 && kind <= 4) {
                    tileLayers[i][j] = new short[4];
                    tileLayers[i][j][0] = kind;
                    tileLayers[i][j][1] = in.readByte();
                    tileLayers[i][j][2] = in.readByte();
                    tileLayers[i][j][3] = in.readByte();
                } else {
                    tileLayers[i][j] = new short[3];
                    tileLayers[i][j][0] = kind;
                    tileLayers[i][j][1] = in.readByte();
                    tileLayers[i][j][2] = in.readByte();
                }
            }
        }
        // Each area group stores its entry count in areaData[i][1] and one more byte in
        // areaData[i][0] before its entries.
        areaCount = in.readByte();
        areaTriggers = new int[areaCount][][];
        areaData = new int[areaCount][2];
        for (int i = 0; i < areaCount; i++) {
            areaData[i][1] = in.readByte();
            areaTriggers[i] = new int[areaData[i][1]][];
            areaData[i][0] = in.readByte();
            for (int j = 0; j < areaData[i][1]; j++) {
                byte count = in.readByte();
                int payload = count * 2;
                areaTriggers[i][j] = new int[payload + 2];
                areaTriggers[i][j][0] = count;
                areaTriggers[i][j][1] = in.readByte();
                for (int k = 0; k < payload / 2; k++) {
                    areaTriggers[i][j][2 + k * 2] = in.readByte();
                    areaTriggers[i][j][2 + k * 2 + 1] = in.readByte();
                }
            }
        }
        startX = in.readByte();
        startY = in.readByte();
        startZ = in.readByte();
        startY = 30;
        in.close();
    }

    /**
     * Scans layers from last to first and their slots from count - 2 down, keeping the event with
     * the highest turn. Once a turn of 1 has been recorded, the first higher turn is returned at
     * once: turns 0, 1, 3 return the 3. Returns null when no event was examined.
     */
    public final Event findMostAdvanced() {
        byte bestSlot = -1;
        int bestRank = -1;
        for (int i = layerCount - 1; i >= 0; i--) {
            for (int j = layers[i].count - 2; j >= 0; j--) {
                Event ev = events[layers[i].slots[j]];
                if (ev.turn > bestRank) {
                    if (bestRank == 1) {
                        return events[layers[i].slots[j]];
                    }
                    bestRank = ev.turn;
                    bestSlot = layers[i].slots[j];
                }
            }
        }
        if (bestRank == -1) {
            return null;
        }
        return events[bestSlot];
    }

    /**
     * Builds the party unit against the player and terrainTable; a negative index clears it.
     */
    public final void setPartyIndex(int index) {
        partyIndex = index;
        enemyParty = index < 0 ? null : Unit.create(partyIndex, playerUnit, terrainTable);
    }

    /**
     * Layout: bytes 0-4 effort, 5-6 hp, 7-10 level progress, 11-14 time, 15 experience, 16-21
     * three PP values, 22 level, 23 party index, 24-27 party hp, 28-31 unlock flags, 32 progress,
     * 33 loaded; 34 bytes in all.
     */
    public final byte[] saveState() {
        if (saveData == null) {
            saveData = new byte[64];
        }
        int i = 0;
        for (int j = 0; j < 5; j++) {
            saveData[j] = (byte) playerUnit.getEffort(j);
            i++;
        }
        GraphicsUtil.writeShort((short) playerUnit.getHp(), saveData, i);
        i += 2;
        GraphicsUtil.writeInt(playerUnit.getLevelProgress(), saveData, i);
        i += 4;
        GraphicsUtil.writeInt(playerUnit.getTime(), saveData, i);
        i += 4;
        saveData[i] = (byte) playerUnit.getExperience();
        i++;
        for (int j = 0; j < 3; j++) {
            GraphicsUtil.writeShort((short) playerUnit.getMovePp(j), saveData, i);
            i += 2;
        }
        saveData[i] = (byte) playerUnit.level;
        i++;
        saveData[i] = (byte) partyIndex;
        i++;
        GraphicsUtil.writeInt(partyIndex > -1 && enemyParty != null ? enemyParty.getHp() : 0, saveData, i);
        i += 4;
        GraphicsUtil.writeInt(unlockFlags, saveData, i);
        i += 4;
        saveData[i] = (byte) progress;
        i++;
        saveData[i] = loaded ? (byte) 1 : (byte) 0;
        return saveData;
    }

    /**
     * Reads the saveState layout in the same order, so both must change together; playerUnit and
     * terrainTable must already exist. Each value is set by subtracting the current one and adding
     * the saved one.
     */
    public final void restoreState(byte[] bytes) {
        saveData = bytes;
        int i = 0;
        for (int j = 0; j < 5; j++) {
            playerUnit.addEffort(j, -playerUnit.getEffort(j));
            int value = saveData[i];
            i++;
            // Effort was written as a byte, so values above 127 come back negative and are moved
            // back into 0 to 255.
            if (value < 0) {
                value += 256;
            }
            playerUnit.addEffort(j, value);
        }
        playerUnit.recomputeBase();
        short hp = GraphicsUtil.readShort(saveData, i);
        i += 2;
        int levelProgress = GraphicsUtil.readInt(saveData, i);
        i += 4;
        int time = GraphicsUtil.readInt(saveData, i);
        i += 4;
        playerUnit.addTime(-playerUnit.getTime());
        playerUnit.addTime(time);
        byte experience = saveData[i];
        i++;
        for (int j = 0; j < 3; j++) {
            short stat = GraphicsUtil.readShort(saveData, i);
            i += 2;
            playerUnit.setMovePp(j, stat);
        }
        byte level = saveData[i];
        i++;
        playerUnit.level = level;
        playerUnit.addPendingChange(-playerUnit.getHp());
        playerUnit.addPendingChange(hp);
        // The hp change is applied repeatedly until no pending change is left.
        while (playerUnit.getPendingChange() != 0) {
            playerUnit.applyPendingChange();
        }
        playerUnit.gainExperience(-playerUnit.getLevelProgress());
        playerUnit.gainExperience(levelProgress);
        playerUnit.setExperience(experience);
        playerUnit.applyLevelUp();
        partyIndex = saveData[i];
        i++;
        // Party index -1 means no party; its four hp bytes are skipped so the reads that follow
        // stay aligned.
        if (partyIndex == -1) {
            enemyParty = null;
            i += 4;
        } else {
            enemyParty = Unit.create(partyIndex, playerUnit, terrainTable);
            enemyParty.adjustValue(-enemyParty.getHp());
            int partyHp = GraphicsUtil.readInt(saveData, i);
            i += 4;
            enemyParty.adjustValue(partyHp);
        }
        unlockFlags = GraphicsUtil.readInt(saveData, i);
        i += 4;
        progress = saveData[i];
        i++;
        loaded = saveData[i] > 0;
    }

    public final boolean isFlagSet(int index) {
        return (unlockFlags & 1 << index) != 0;
    }

    /**
     * Every event's marker becomes 15, so each stops and counts down before it can be cancelled,
     * and owners are cleared; unit 0's pending changes are dropped.
     */
    public final void setSkipAnim(boolean value) {
        skipAnim = value;
        for (int i = events.length - 1; i >= 0; i--) {
            events[i].marker = (byte) maxCount();
            events[i].owner = 0;
        }
        units[0].unit.clearChanges();
    }

    /**
     * Draws entry 0 of every area group in pixel coordinates; size 3 uses animation row 2 and
     * other sizes row 1, skipping areas the animation has no row for.
     */
    private void drawMap(Painter painter) {
        for (int i = 0; i < areaTriggers.length; i++) {
            for (int j = 0; j < areaTriggers[i][0][0]; j++) {
                painter.setColor(255);
                int cx = areaTriggers[i][0][2 + 2 * j] * tileSize + tileSize / 2;
                int cy = areaTriggers[i][0][3 + 2 * j] * tileSize + tileSize / 2;
                int size = areaTriggers[i][0][1];
                int w = tileWidth(size);
                int h = tileHeight(size);
                int left = cx - w / 2;
                int top = cy - h / 2;
                int x = left * scaleX / 128;
                int y = top * scaleY / 128;
                int resId = 491 + terrainKind;
                TileMap anim = (TileMap) context.resources.getResource(resId);
                int row;
                switch (size) {
                    case 3:
                        if (anim.getRowCount() >= 3) {
                            row = 2;
                            break;
                        }
                        continue;
                    default:
                        if (anim.getRowCount() >= 2) {
                            row = 1;
                            break;
                        }
                        continue;
                }
                context.resources.drawResource(painter, resId, row, frameCount, x, y);
            }
        }
        frameCount++;
    }

    /**
     * Area size is counted in half tiles: size 2 is one tile, size 3 one and a half.
     */
    public final int tileWidth(int size) {
        return size * tileSize / 2;
    }

    public final int tileHeight(int size) {
        return size * tileSize / 2;
    }

    /**
     * Returns null for a row past the table or an empty stage. Positive references build a fixed
     * creature from grid 1463; negative ones pick a level from the grid 1457.
     */
    private Creature createEnemy(Creature player, int stageRef) {
        GameState game = GameState.getInstance();
        if (stageRef >= stageTable.length) {
            return null;
        }
        short stage = stageTable[stageRef][0];
        if (stageRef > 0 && stage == 0) {
            return null;
        }
        if (stage > 0) {
            enemyLevel = allyTable[stage][1];
            Creature enemy = Creature.fromShorts(((ShortGrid) game.resources.getResource(1463)).cells[stage]);
            enemy.statusCode = stageRef;
            return enemy;
        }
        int row = -stage;
        enemyLevel = enemyTable[row][1];
        int experience = player.getExperience();
        // The level lies in the 5-wide band containing the player's experience, clamped to columns
        // 2 and 3. Experience 13 with columns 8 and 12 gives low 10 and high 12, so level 10 or
        // 11; an empty band falls back to column 2.
        int low = Math.max(experience / 5 * 5, enemyTable[row][2]);
        int high = Math.min(experience / 5 * 5 + 5, enemyTable[row][3]);
        short condition = enemyTable[row][4];
        int span = high - low;
        int level = enemyTable[row][2];
        if (span > 0) {
            level = low + randomBelow(span);
        }
        Creature enemy = Creature.fromGrid(level, ((ShortGrid) game.resources.getResource(1457)).cells);
        enemy.statusCode = stageRef;
        enemy.setCondition(condition);
        return enemy;
    }

    /**
     * Groups 0 and 2 pick one of 4 maps, group 1 one of 6; any other group gets mapIndex -1.
     */
    private void setTerrainTheme(int level) {
        mapGroup = level;
        switch (level) {
            case 0:
            case 2:
                mapIndex = randomBelow(4);
                break;
            case 1:
                mapIndex = randomBelow(6);
                break;
            default:
                mapIndex = -1;
                break;
        }
    }

    /**
     * Levels 0-3 map to group 0, 4-9 to group 1 and 10 up to group 2, with the index counted from
     * the start of the group: level 7 is map 1_3.
     */
    private void setStageTheme(int level) {
        if (level < 4) {
            mapGroup = 0;
            mapIndex = level;
        } else if (level < 10) {
            mapGroup = 1;
            mapIndex = level - 4;
        } else {
            mapGroup = 2;
            mapIndex = level - 10;
        }
    }

    /**
     * Unloads the stage resources enterStage loaded, chosen by stageRow and partner state. The two
     * lists must stay in step.
     */
    private void releaseAssets() {
        SpriteLibrary resources = context.resources;
        short stage = stageTable[stageRow][0];
        if (hasPartner()) {
            resources.releaseResource(481 + allyIndex);
            resources.releaseResource(481 + partyIndex);
        } else {
            resources.releaseResource(498);
            if (stage > 0) {
                resources.releaseResource(499 + stage - 1);
            } else {
                resources.releaseResource(514 - stage - 1);
            }
        }
        resources.releaseResource(473);
        resources.releaseResource(474);
        resources.releaseResource(478);
        resources.releaseResource(477);
        resources.releaseResource(491 + terrainKind);
        resources.releaseResource(391);
        resources.releaseResource(390);
        resources.releaseResource(1441);
        resources.releaseResource(479);
        resources.releaseResource(520);
        resources.releaseResource(393);
        resources.releaseResource(395);
        resources.releaseResource(394);
        resources.releaseResource(396);
        resources.releaseResource(522);
        resources.releaseResource(524);
        resources.releaseResource(525);
        resources.releaseResource(526);
        resources.releaseResource(529);
        resources.releaseResource(530);
        resources.releaseResource(531);
        resources.releaseResource(519);
        if (partnerIndex >= 0) {
            resources.releaseResource(521);
        }
    }

    /**
     * Clears the flag set by resetGroup and releaseGroup.
     */
    private void resetFlags() {
        groupReleased = false;
    }

    /**
     * Actions 0 and 4 put every layer into that state with a fresh timer and matching movement
     * budget; 1, 3 and 5 set the controller's state to 4, 2 and 3; 2 asks for a reset.
     */
    public final void applyAction(UnitController controller, int action) {
        switch (action) {
            case 0:
            case 4:
                for (int i = 0; i < layerCount; i++) {
                    UnitGroup group = layers[i];
                    group.state = action;
                    group.timer = 0;
                    group.setWaitAll(movementBudget(i));
                }
                return;
            case 1:
                controller.state = 4;
                break;
            case 2:
                controller.wantsReset = true;
                return;
            case 3:
                controller.state = 2;
                break;
            case 5:
                controller.state = 3;
                break;
            default:
                return;
        }
    }

    /**
     * States 0, 4 and 9 end after a limit from tileMap or 10 * maxCount() frames and clear the
     * layer's timers; other states end after 30 frames. State 7 and negative states never end
     * here, and the end of state 4 clears chargeReady.
     */
    private void tickGroupState(int layerIndex) {
        UnitGroup group = layers[layerIndex];
        if (group.state >= 0 && group.state != 7) {
            boolean clear = false;
            group.timer++;
            int limit;
            switch (group.state) {
                case 0:
                    limit = tileMap[0][2];
                    clear = true;
                    break;
                case 4:
                    limit = tileMap[0][0];
                    clear = true;
                    break;
                case 9:
                    limit = 10 * maxCount();
                    clear = true;
                    break;
                default:
                    limit = 30;
                    break;
            }
            if (group.timer >= limit) {
                if (group.state == 4) {
                    chargeReady = false;
                }
                if (clear) {
                    group.clearTimers();
                }
                group.state = -1;
                group.timer = 0;
            }
        }
    }

    /**
     * Per-layer step budget divided by maxCount() = 15: states 0 and 7 give 2560, state 4 gives
     * 853, state 9 gives 256, others 128.
     */
    public final int movementBudget(int layerIndex) {
        int base;
        switch (layers[layerIndex].state) {
            case 0:
            case 7:
                base = 38400;
                break;
            case 4:
                base = 12800;
                break;
            case 9:
                base = 3840;
                break;
            default:
                base = 1920;
                break;
        }
        return base / maxCount();
    }

    /**
     * Same table as movementBudget, for a state that is not yet set on a layer.
     */
    public final int movementBudgetFor(int groupState) {
        int base;
        switch (groupState) {
            case 0:
            case 7:
                base = 38400;
                break;
            case 4:
                base = 12800;
                break;
            case 9:
                base = 3840;
                break;
            default:
                base = 1920;
                break;
        }
        return base / maxCount();
    }

    public final boolean isCharging(int layerIndex) {
        UnitGroup group = layers[layerIndex];
        return group.state == 4 || group.state == 0 || group.state == 9;
    }

    /**
     * Regroups the layer into the given state.
     */
    public final void setSpriteMode(int layerIndex, int animState) {
        layers[layerIndex].regroup(animState, false);
    }

    /**
     * An event with effect 1 claims what it meets instead of snapping to it.
     */
    public static boolean isLocked(Event ev) {
        return ev.effect == 1;
    }

    /**
     * Draws a cross at the layer's scratch sprite, cyan in mode 1 and yellow in mode 2; any other
     * mode draws nothing.
     */
    public final void drawSpriteMarker(Painter painter, int layerIndex) {
        UnitGroup group = layers[layerIndex];
        if (group.scratch != null) {
            if (cursorMode == 1) {
                painter.setColor(65535);
            } else {
                if (cursorMode != 2) {
                    return;
                }
                painter.setColor(16776960);
            }
            int sx = pixelsToCellX(group.scratch.posX);
            int sy = pixelsToCellY(group.scratch.posY);
            painter.drawLine(sx - 5, sy, sx + 5, sy);
            painter.drawLine(sx, sy - 5, sx, sy + 5);
        }
    }

    /**
     * Launches the layer's scratch sprite at speed 25600 / 15 = 1706 in mode 1 or 12800 / 15 = 853
     * in mode 2; other kinds only store the mode.
     */
    public final void setCursorMode(int layerIndex, boolean flag, int kind) {
        if (flag) {
            UnitGroup group = layers[layerIndex];
            cursorMode = kind;
            if (cursorMode == 1) {
                group.launchScratch(25600 / maxCount());
            } else if (cursorMode == 2) {
                group.launchScratch(12800 / maxCount());
            }
        }
    }

    /**
     * Only cursor mode 1 starts the next wave; the lane's first event becomes hittable again and
     * unit 0's action 4 is disabled.
     */
    public final void resetGroup(int layerIndex) {
        UnitGroup group = layers[layerIndex];
        group.scratch = null;
        if (cursorMode == 1) {
            groupReleased = true;
            events[group.slots[0]].released = false;
            units[0].disable(4);
            group.nextWave();
        }
    }

    /**
     * Like resetGroup, but puts the layer into state 9 with its smaller budget before the next
     * wave.
     */
    public final void releaseGroup(int layerIndex) {
        UnitGroup group = layers[layerIndex];
        group.scratch = null;
        if (cursorMode == 1) {
            groupReleased = true;
            events[group.slots[0]].released = false;
            group.state = 9;
            group.timer = 0;
            group.setWaitAll(movementBudget(layerIndex));
            group.nextWave();
        }
    }

    /**
     * Frames per animation step; it divides every budget and speed here, sets the panel animation
     * length and the idle count between random events.
     */
    public static int maxCount() {
        return 15;
    }

    /**
     * The panel grows from a 12 by 12 box at (x, y) to the field inset by 20 pixels; value is the
     * signed frame count.
     */
    private void setBarValues(int x, int y, int value) {
        barFromX = x;
        barFromY = y;
        barWidth = 12;
        barHeight = 12;
        int oy = context.screenHeight - screenHeight >> 1;
        barMinX = 20;
        barMinY = 20 + oy;
        barMaxWidth = context.screenWidth - barMinX * 2;
        barMaxHeight = screenHeight - 40;
        barValue = value;
        barRange = Math.abs(value);
    }

    /**
     * Growing interpolates from the start box by (range - remaining) / range, shrinking by
     * remaining / range; with range 15 and 5 steps left the growing panel is two thirds of the
     * way. barValue 0 draws nothing.
     */
    private void drawBarAnim(Painter painter) {
        int remaining = Math.abs(barValue);
        int x;
        int y;
        int w;
        int h;
        if (barValue > 0) {
            x = (barMinX - barFromX) * (barRange - remaining) / barRange + barFromX;
            y = (barMinY - barFromY) * (barRange - remaining) / barRange + barFromY;
            w = (barMaxWidth - barWidth) * (barRange - remaining) / barRange + barWidth;
            h = (barMaxHeight - barHeight) * (barRange - remaining) / barRange + barHeight;
        } else {
            if (barValue >= 0) {
                return;
            }
            x = (barMinX - barFromX) * remaining / barRange + barFromX;
            y = (barMinY - barFromY) * remaining / barRange + barFromY;
            w = (barMaxWidth - barWidth) * remaining / barRange + barWidth;
            h = (barMaxHeight - barHeight) * remaining / barRange + barHeight;
        }
        drawGradientV(painter, x, y, w, h, 12719638, 6885135);
        GraphicsUtil.drawNineSlice(painter, x, y, w, h, 528, 16, 16, false, false);
    }

    /**
     * Reuses the start box from the last setBarValues; a negative value shrinks the panel toward
     * it.
     */
    private void startBarAnim(int value) {
        barValue = value;
        barRange = Math.abs(value);
        state = 10;
    }

    /**
     * Steps barValue toward 0; growing ends in the result dialog, shrinking ends back in play.
     */
    private void updateBarAnim() {
        if (barValue > 0) {
            barValue--;
            if (barValue == 0) {
                enterResult();
                return;
            }
        } else if (barValue < 0) {
            barValue++;
            if (barValue == 0) {
                returnToMenu();
            }
        }
    }

    /**
     * Lays the animator out over the field below the top band and hands over to state 14 with
     * input off.
     */
    private void startRandomEvent() {
        showAnimator = true;
        animator.layout(0, 40, screenWidth, screenHeight);
        state = 14;
        enableInput = false;
    }

    public final void enableRandomEvents() {
        loaded = true;
    }

    private void markAllForPop() {
        for (int i = 0; i < layers.length; i++) {
            layers[i].markAll();
        }
    }

    /**
     * Every 15 * maxCount() + 1 = 226 play ticks rolls a 30 percent chance of a random event, then
     * starts counting again.
     */
    private void maybeRandomEvent() {
        if (loaded) {
            idleCounter++;
            if (idleCounter > 15 * maxCount()) {
                if (randomBelow(100) < 30) {
                    startRandomEvent();
                }
                idleCounter = 0;
            }
        }
    }

    /**
     * Hands out level-gated cards first, each once: card 7 above level 20, card 9 or 12 from 11 to
     * 20, card 6 from 6 to 10. Otherwise it draws from choices, redrawing up to 13 times while a
     * card is used up, and returns -1 for a card with limit 0. choices must not be empty.
     */
    public final int pickCard() {
        int level = playerUnit.getExperience();
        for (int i = 0; i < cardLimits.length; i++) {
            if (cardLimits[i] > 0 && cardUsed[i] == 0) {
                if (level > 20) {
                    if (i == 7) {
                        cardUsed[i]++;
                        return i;
                    }
                } else if (level > 10) {
                    if (i == 12 || i == 9) {
                        cardUsed[i]++;
                        return i;
                    }
                } else if (level > 5 && i == 6) {
                    cardUsed[i]++;
                    return i;
                }
            }
        }
        int index = randomBelow(choices.length);
        int selected = choices[index];
        int tries = 0;
        while (cardUsed[selected] >= cardLimits[selected] && tries < cardUsed.length) {
            index = randomBelow(choices.length);
            selected = choices[index];
            tries++;
        }
        if (cardLimits[selected] == 0) {
            return -1;
        }
        cardUsed[selected]++;
        return selected;
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        // j = (j + S[i] + key byte) & 0xff; the mask is applied to the whole sum, so signed byte
        // values still give an index from 0 to 255.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = t;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Multiplies by 147 and XORs each byte, walking from the last byte to the first.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int i = bytes.length;
            while (i > 0) {
                i--;
                hash = hash * 147 ^ bytes[i];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash has finished, so stamps set in checkHit and attachToLayer before
     * then are 0.
     */
    public static long timeStamp() {
        if (startCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null until the splash has finished; without an owner class the name is made absolute
     * before the lookup.
     */
    public static InputStream openResource(Class owner, String name) {
        if (startCount >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Each char c at position k becomes (c - 1) ^ k, since subtraction binds tighter than XOR:
     * "AB" becomes "@@".
     */
    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int counter = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ counter++);
        }
        return new String(chars);
    }

    /**
     * Continues the keystream from the saved indexes, so consecutive calls behave like one long
     * call.
     */
    private void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte t = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = t;
            out[outOff + k] = (byte) (in[inOff + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 state reset
    private final void shaReset() {
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = 0;
        shaBitCount = 0L;
        shaBufferLength = 0;
        shaH4 = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Writes value big-endian.
     */
    private static void writeInt32(byte[] out, int off, int value) {
        out[off] = (byte) (value >>> 24);
        out[off + 1] = (byte) (value >>> 16);
        out[off + 2] = (byte) (value >>> 8);
        out[off + 3] = (byte) value;
    }

    /**
     * Standard SHA-1 compression of one 64-byte block; the top byte needs no mask because shifting
     * by 24 drops its sign bits.
     */
    private void shaProcessBlock(byte[] block, int off) {
        int[] w = shaWords;
        int i = 0;
        while (i < 16) {
            w[i] = block[off] << 24 | (block[off + 1] & 0xff) << 16 | (block[off + 2] & 0xff) << 8 | block[off + 3] & 0xff;
            i++;
            off += 4;
        }
        for (int t = 16; t < 80; t++) {
            int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = x << 1 | x >>> 31;
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        shaBitCount += 512L;
    }

    /**
     * Appends 0x80, zero padding and the 64-bit bit length; when the 0x80 byte leaves more than 56
     * bytes filled, an extra block is processed first. After the buffer is dropped, later calls
     * only write out the same chaining values.
     */
    private final void shaFinish(byte[] out, int off) {
        byte[] buffer = shaBuffer;
        if (buffer != null) {
            int pos = shaBufferLength;
            long bits = shaBitCount + (pos << 3);
            buffer[pos++] = (byte) -128;
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = (byte) 0;
                }
                shaProcessBlock(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = (byte) 0;
            }
            writeInt32(buffer, 56, (int) (bits >> 32));
            writeInt32(buffer, 60, (int) bits);
            shaProcessBlock(buffer, 0);
            shaBuffer = null;
            shaWords = null;
        }
        writeInt32(out, off, shaH0);
        writeInt32(out, off + 4, shaH1);
        writeInt32(out, off + 8, shaH2);
        writeInt32(out, off + 12, shaH3);
        writeInt32(out, off + 16, shaH4);
    }

    private final byte[] shaDigest() {
        byte[] out = new byte[20];
        shaFinish(out, 0);
        return out;
    }

    /**
     * Tops up a partial block first, hashes whole blocks straight from the input, then buffers the
     * rest.
     */
    private final void shaUpdate(byte[] in, int off, int len) {
        if (shaBufferLength > 0) {
            int rem = 64 - shaBufferLength;
            if (len >= rem) {
                System.arraycopy(in, off, shaBuffer, shaBufferLength, rem);
                shaProcessBlock(shaBuffer, 0);
                shaBufferLength = 0;
                off += rem;
                len -= rem;
            }
        }
        for (; len >= 64; len -= 64) {
            shaProcessBlock(in, off);
            off += 64;
        }
        System.arraycopy(in, off, shaBuffer, shaBufferLength, len);
        shaBufferLength += len;
    }

    /**
     * Returns null before the splash has finished or when nothing is on screen.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null
                : startCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markStarted() {
        startCount++;
    }

    /**
     * Reads a big-endian int.
     */
    private static int readInt32(byte[] buf, int off) {
        return (buf[off] & 0xff) << 24 | (buf[off + 1] & 0xff) << 16 | (buf[off + 2] & 0xff) << 8 | buf[off + 3] & 0xff;
    }

    // Decrypts and verifies the packed splash resource
    private byte[] decrypt(byte[] key, byte[] input) {
        // Layout: byte 0 version, bytes 1-7 salt hashed with the key into the RC4 key, then
        // ciphertext. The plaintext ends with a 20-byte SHA-1 of the 8 header bytes plus the rest
        // of the plaintext; after it come a size, a marker that must be -1, and the payload.
        int length = input.length;
        if (length >= 36 && input[0] == formatVersion) {
            shaReset();
            shaUpdate(input, 1, 7);
            shaUpdate(key, 0, key.length);
            rc4Init(shaDigest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(input, 8, plain, 0, length - 8);
            shaReset();
            shaUpdate(input, 0, 8);
            shaUpdate(plain, 0, length - 28);
            byte[] digest = shaDigest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readInt32(plain, 0);
            int marker = readInt32(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                // The payload is everything between the 8 plaintext header bytes and the digest,
                // length - 36 bytes; 36 is also the smallest accepted input.
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-char strings; any failure, including a rejected
     * resource, returns null.
     */
    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("8a2b7>@7").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("5d556>?e").getBytes(), 0, key, 8, 8);
            return decrypt(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first 80 decrypted bytes give the 20 check values as 4-byte ints; the image starts at
     * byte 80. Any failure drops the data and ends the MIDlet.
     */
    private void loadSplash() {
        try {
            data = decryptData();
            int offset = 0;
            for (int i = 0; i < checkStrings.length; i++) {
                checkStrings[i] = "" + ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
                        | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff);
                offset += 4;
            }
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws white text over a black one-pixel outline on four sides, anchored top-left.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Hands control back to the MIDlet's first-start and resume hooks; run swallows anything they
     * throw.
     */
    public void finishSplash() throws Exception {
        ((AppEntrance) midlet).onFirstStart();
        ((AppEntrance) midlet).onResumeHook();
    }

    private void tick() {
    }

    /**
     * Splash constructor: 64 ms frames for 2048 ms, i.e. 32 shown frames; the resource is
     * decrypted before the canvas is made current so paint has the image at once.
     */
    public BattleCanvas(MIDlet app) {
        frameDelay = 64;
        splashDuration = 2048L;
        splashElapsed = 0L;
        midlet = app;
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Adds frameDelay per shown frame whether or not the frame took longer, so the loop always
     * ends after 32 shown frames; while the canvas is hidden it spins without advancing. After the
     * loop splashElapsed is exactly 2048.
     */
    public void run() {
        while (splashElapsed < splashDuration) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - start);
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception e) {
                    }
                    splashElapsed += (long) frameDelay;
                    continue;
                }
                splashElapsed += (long) frameDelay;
            }
        }
        // Must come before finishSplash so the gated helpers already answer when the hooks run.
        markStarted();
        try {
            finishSplash();
        } catch (Exception e) {
        }
    }

    /**
     * Starts the splash loop on its own thread so the constructor and paint are not blocked.
     */
    public void startSplash() {
        new Thread(this).start();
    }

    /**
     * Rewrites one check value per paint; run requests 32 repaints, more than the 20 needed. After
     * the splash it paints nothing.
     */
    public void paint(Graphics graphics) {
        if (startCount < 1) {
            if (decodeIndex < 20) {
                checkStrings[decodeIndex] = decodeString(checkStrings[decodeIndex]);
                decodeIndex++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    /**
     * True when the stored value differs from the hash of decoded entry 13 minus the elapsed
     * splash time; it depends on paint having rewritten that entry first.
     */
    public static boolean isKey13Invalid() {
        return checkKey13 != hashString(checkStrings[13]) - splashElapsed;
    }

    public static boolean isKey2Invalid() {
        return checkKey2 != hashString(checkStrings[2]) - splashElapsed;
    }

    public static boolean isKey6Invalid() {
        return checkKey6 != hashString(checkStrings[6]) - splashElapsed;
    }
}
