package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Root manager for the game.
 *
 * <p>This class owns the long-lived game-side modules, drives the per-frame update/paint flow
 * and handles save/load behavior.</p>
 */
public final class GameSession implements LayoutConstants, LevelData {

    private GameScreen scene = null;
    private static GameSession instance = null;
    private SpriteLibrary resources;
    private RecordStore recordStore = null;
    private String storeName = "pirates";
    public SceneManager popup = null;
    public MapScene world = null;
    public GameRenderer mission = null;
    public BattleCanvas saver = null;
    public MenuScreen view = null;

    // ===== 游戏状态 =====
    // 进度/头部记录
    private int level = 0;
    private int mode = 0;
    private int previousMode = 0;
    private byte[] progress = null;
    public byte[] header = null;
    private int frameCount = 0;
    private String caption = null;

    private Random random;

    private GameSession() {
        this.scene = (GameScreen) GameState.getInstance();
        resources = SpriteLibrary.getInstance();
    }

    /**
     * Retrieves the singleton game-session instance.
     *
     * @return application facade
     */
    public static GameSession getInstance() {
        if (instance == null) {
            instance = new GameSession();
            // The instance is stored before init() runs, so a module built in init() that calls
            // getInstance() gets this object back instead of constructing a second session.
            instance.init();
        }
        return instance;
    }

    private void init() {
        random = new Random();
        progress = new byte[96];
        header = new byte[64];
        // A -1 in header[11] or header[12] means no soft-key label, and update() turns it into
        // null for the right or left key.
        header[11] = -1;
        header[12] = -1;
        mission = new GameRenderer();
        saver = new BattleCanvas();
        popup = new SceneManager();
        world = new MapScene();
        view = new MenuScreen();
    }

    /**
     * Reads a byte-backed progress record and widens it to a short.
     *
     * @param index progress index
     * @return widened progress value
     */
    public final short getProgress(int index) {
        // Bytes are sign-extended, so a stored 200 reads back as -56. The usable range is -128 to
        // 127.
        return (short) progress[index];
    }

    /**
     * Writes one byte-backed progress record from an integer value.
     *
     * @param index progress index
     * @param value progress value
     */
    public final void setProgress(int index, int value) {
        Object unused = null;
        if (BattleCanvas.isKey13Invalid()) {
            return;
        }
        // Only the low byte is kept, so 300 is stored as 44.
        progress[index] = (byte) value;
    }

    /**
     * Stores one header field using the original byte semantics.
     *
     * @param fieldIndex header field index
     * @param value value to store
     */
    public final void setHeader(int fieldIndex, int value) {
        header[fieldIndex] = (byte) value;
    }

    /**
     * Prepares the lightweight in-canvas scroller panel used by the game session.
     */
    public final void preparePanel() {
        Object unused = null;
        if (BattleCanvas.isKey13Invalid()) {
            return;
        }
        saver.loadTables();
        world.loadData();
        // For example, a 240-wide screen and a values[12] of 200 give x = 20. y centers values[13]
        // in the height above the values[9] band.
        int x = (GameCanvas.getInstance().screenWidth
                - LayoutConstants.values[12]) / 2;
        int y = (GameCanvas.getInstance().screenHeight
                - LayoutConstants.values[9]
                - LayoutConstants.values[13]) / 2;
        view.scroller.setFontId(471);
        view.scroller.setBounds(x, y, LayoutConstants.values[12],
                LayoutConstants.values[13], LayoutConstants.values[18],
                LayoutConstants.values[19]);
    }

    /**
     * Updates the currently active scene state and top-level session flags.
     */
    public final void update() {
        // Outside menu mode, an active popup is paused and both the mode step and the soft-key
        // refresh are skipped for this call.
        if (mode != 1 && popup.hasCurrent()) {
            popup.pauseCurrent();
            return;
        }
        switch (mode) {
            case 1: {
                view.restoreItems();
                view.resetCursor();
                break;
            }
            case 2: {
                this.enterMode2();
                break;
            }
            case 3: {
                this.enterMode3();
            }
        }
        // Soft-key labels and the world sprite are refreshed only once header byte 0 is 1, which
        // save() sets.
        if (header[0] == 1) {
            String[] labels = ((StringTable) resources
                    .getResource(342)).strings;
            String string = header[12] == -1 ? null : labels[header[12]];
            view.scroller.setHeader(string);
            string = header[11] == -1 ? null : labels[header[11]];
            view.scroller.setBody(string);
            world.selectSprite(header[8]);
        }
    }

    /**
     * Advances the active scene by one frame.
     */
    public final void tick() {
        if (frameCount < 4) {
            return;
        }
        // While popup.visible is false, a current popup takes the tick from the scene. With none
        // current, the first ready one is selected and the scene still ticks this frame.
        if (!popup.visible) {
            if (popup.hasCurrent()) {
                popup.tickCurrent();
                return;
            }
            popup.selectFirstReady();
        }
        switch (mode) {
            case 1: {
                view.tick();
                return;
            }
            case 2: {
                world.tick();
                return;
            }
            case 3: {
                mission.advanceCursor();
            }
        }
    }

    /**
     * Routes the active scene's key-trigger handling.
     */
    public final void checkTrigger() {
        if (frameCount < 5) {
            return;
        }
        // Scene input runs only when popups are suspended or none is current; otherwise the
        // current popup is started instead.
        if (popup.visible || !popup.hasCurrent()) {
            switch (mode) {
                case 1: {
                    view.update();
                    return;
                }
                case 2: {
                    world.update();
                    // In both world and mission mode, key 8192 opens menu 10 and key 16384 opens
                    // menu 20.
                    if (scene.isPressed(8192)) {
                        this.startMode1(10);
                        return;
                    }
                    if (scene.isPressed(16384)) {
                        this.startMode1(20);
                        return;
                    }
                    return;
                }
                case 3: {
                    mission.handleCursorKeys();
                    if (scene.isPressed(8192)) {
                        this.startMode1(10);
                        return;
                    }
                    if (scene.isPressed(16384)) {
                        this.startMode1(20);
                        return;
                    }
                    return;
                }
            }
            return;
        }
        popup.startCurrent();
    }

    /**
     * Paints the currently active scene into the current back buffer.
     *
     * @param g current frame renderer
     */
    public final void paint(Painter g) {
        // frameCount only advances here and is reset to 0 by startNewGame and startLevel. After a
        // mode switch the first five paints draw nothing, tick resumes after four of them, and
        // input and drawing resume after five.
        if (frameCount < 5) {
            ++frameCount;
            return;
        }
        // A finished current popup replaces the whole frame, while an unfinished one is drawn over
        // the scene below.
        if (!popup.visible && popup.hasCurrent() && popup.isCurrentFinished()) {
            popup.renderCurrent(g);
            return;
        }
        switch (mode) {
            case 1: {
                view.paint(g);
                break;
            }
            case 2: {
                world.render(g);
                this.scene.drawChoiceBoxes(g, 2, 3);
                break;
            }
            case 3: {
                mission.paint(g);
            }
        }
        if (!popup.visible && popup.hasCurrent()) {
            popup.renderCurrent(g);
        }
    }

    /**
     * Resets the full game session for a fresh campaign.
     */
    public final void reset() {
        Object unused = null;
        if (BattleCanvas.isKey2Invalid()) {
            return;
        }
        progress = new byte[96];
        header = new byte[64];
        header[11] = -1;
        header[12] = -1;
        view.scroller.setHeader((String) null);
        view.scroller.setBody(null);
        byte[] arrby = new byte[world.activeFlags.length];
        world.restoreFlags(arrby);
        this.saver.initStage();
        // Level 35 is above 30 and outside the cursor cases, so it loads no 359-based resource,
        // leaves the world cursor alone and runs no transition.
        this.startLevel(35);
    }

    /**
     * Starts the overworld campaign mode from the beginning.
     */
    public final void startNewGame() {
        // Unloading must come before setMode(2), because registerRecordIds picks its unload set
        // from the current mode.
        frameCount = 0;
        GameScreen.stopMusic();
        this.registerRecordIds(false);
        this.preloadResources();
        this.world.lockResources();
        resources.markRequested(458);
        resources.markRequested(2);
        this.loadResourceGroup(0);
        resources.loadedAll = true;
        resources.reloadDefaults();
        popup.clear();
        popup.visible = false;
        this.setMode(2);
    }

    private void enterMode2() {
        this.world.loadMap();
        popup.loadScenes(0);
        this.scene.playMusic(2, true, true);
        this.caption = ((StringTable) resources.getResource(349))
                .strings[13];
    }

    /**
     * Starts one mission from the world map.
     *
     * @param levelId mission identifier
     */
    public final void startLevel(int levelId) {
        frameCount = 0;
        GameScreen.stopMusic();
        this.registerRecordIds(false);
        this.preloadResources();
        resources.markRequested(403 + levelId);
        resources.markRequested(3 + levelId);
        // The group is levelId + 1 because group 0 is the world map's set.
        this.loadResourceGroup(levelId + 1);
        if (levelId <= 30) {
            resources.markRequested(359 + levelId);
        }
        resources.markRequested(1464);
        resources.markRequested(1466);
        resources.loadedAll = true;
        resources.reloadDefaults();
        // Levels 0 to 7 put the world cursor at the same index, and levels 20, 23 and 25 map to 3,
        // 5 and 6.
        if (levelId <= 7) {
            world.cursor.setIndex(levelId);
        }
        if (levelId == 20) {
            world.cursor.setIndex(3);
        } else if (levelId == 23) {
            world.cursor.setIndex(5);
        } else if (levelId == 25) {
            world.cursor.setIndex(6);
        }
        // With -1 the previous level number is kept.
        if (levelId != -1) {
            level = levelId;
        }
        this.popup.clear();
        this.popup.visible = false;
        this.setMode(3);
    }

    private void preloadResources() {
        this.view.loadResources();
        int loadVariant = this.saver.partyIndex;
        // registerRecordIds releases 481 to 483, which matches partyIndex 0 to 2.
        resources.markRequested(481 + loadVariant);
    }

    private void enterMode3() {
        Object unused = null;
        if (BattleCanvas.isKey2Invalid()) {
            return;
        }
        // Header bytes 32 and up are cleared on each mission entry, while the saved fields and
        // soft-key indexes below 32 survive.
        this.clearHeaderTail();
        this.mission.cursor.setAnimation(403 + level);
        this.mission.loadLevel(level);
        this.popup.loadScenes(1 + level);
        // Levels above 30 enter without a scene transition, and the same limit gates resource 359
        // + level.
        if (level <= 30) {
            this.scene.playMusic(3, true, true);
        }
        this.caption = ((StringTable) resources.getResource(349))
                .strings[13];
    }

    private void clearHeaderTail() {
        for (int i = 32; i < this.header.length; ++i) {
            this.header[i] = 0;
        }
    }

    private boolean hasSpecialCell;

    private void loadResourceGroup(int group) {
        // hasSpecialCell reflects only the most recent group loaded, and registerRecordIds uses it
        // to decide whether resource 401 is released.
        hasSpecialCell = false;
        for (int i = 0; i < levelData[group].length; ++i) {
            if (levelData[group][i] == null) {
                continue;
            }
            // Row 0 ids are offset by 534, row 1 by 48 and later rows by nothing. For example, a
            // row-0 entry of 5 loads 539 and marks hasSpecialCell. unloadResourceGroup must use
            // the same offsets.
            int offset = i == 0 ? 534 : (i == 1 ? 48 : 0);
            for (int j = 0; j < levelData[group][i].length; ++j) {
                int id = levelData[group][i][j] + offset;
                if (id == 539 || id == 540 || id == 542) {
                    hasSpecialCell = true;
                }
                resources.markRequested(levelData[group][i][j] + offset);
            }
        }
    }

    private void unloadResourceGroup(int group) {
        for (int i = 0; i < levelData[group].length; ++i) {
            if (levelData[group][i] == null) {
                continue;
            }
            int offset = i == 0 ? 534 : (i == 1 ? 48 : 0);
            for (int j = 0; j < levelData[group][i].length; ++j) {
                resources.releaseResource(levelData[group][i][j]
                        + offset);
            }
        }
    }

    /**
     * Opens one mode-1 menu scene.
     *
     * @param menuId requested menu identifier
     */
    public final void startMode1(int menuId) {
        // The call is ignored while already in mode 1, so previousMode keeps the gameplay mode to
        // return to.
        if (mode != 1) {
            this.setMode(1);
            this.view.showState(menuId);
            // Setting visible stops tick, checkTrigger and paint from driving the popup while the
            // menu is open. resumeMode clears it again.
            this.popup.visible = true;
        }
    }

    /**
     * Returns from mode 1 to the previous gameplay mode.
     */
    public final void resumeMode() {
        this.setMode(previousMode);
        if (popup.hasCurrent() && popup.isCurrentActive()) {
            popup.visible = false;
            return;
        }
        switch (mode) {
            case 2: {
                popup.visible = false;
                this.scene.playMusic(2, true, true);
                return;
            }
            case 3: {
                popup.visible = false;
                if (level <= 30) {
                    this.scene.playMusic(3, true, true);
                }
            }
        }
    }

    /**
     * Returns the mode that should be restored after leaving a sub-menu.
     *
     * @return previous gameplay mode
     */
    public final int getPreviousMode() {
        // Anything other than 2 or 3 gives -1, for example directly after resumeMode.
        if (previousMode == 2) {
            return 2;
        }
        if (previousMode == 3) {
            return 3;
        }
        return -1;
    }

    private void setMode(int value) {
        // Calling this twice in a row loses the first previous mode, and after resumeMode
        // previousMode is 1.
        previousMode = mode;
        mode = value;
        this.scene.resetState();
    }

    /**
     * Writes the current session state into the manual save record.
     */
    public final void save() {
        // Header layout: [0] = 1 marks a valid save, [1] is the mode to restore (2 or 3), [2..4]
        // are the cursor code, row and column, [5] is the animation code for that column or 0 when
        // the column is -1, and [6] is the level as a signed byte.
        header[0] = 1;
        header[1] = (byte) previousMode;
        header[2] = world.cursor.getState();
        header[3] = world.cursor.getIndex();
        header[4] = world.cursor.getValue();
        header[5] = 0;
        if (header[4] != -1) {
            header[5] = world.getAnim(header[4]).getIndex();
        }
        header[6] = (byte) level;
        // Passing false creates no store here, so if none exists yet the open fails and nothing is
        // written. Records 1 to 4 hold the header, progress, flags and battle state, in that
        // order.
        if (this.openStore(false)) {
            try {
                recordStore.setRecord(1, header, 0, header.length);
                recordStore.setRecord(2, progress, 0, progress.length);
                recordStore.setRecord(3, world.activeFlags, 0,
                        world.activeFlags.length);
                byte[] arrby = this.saver.saveState();
                recordStore.setRecord(4, arrby, 0, arrby.length);
            } catch (Exception e) {
            }
        }
        this.closeStore();
    }

    /**
     * Loads only the saved header record.
     */
    public final void load() {
        if (this.openStore(true)) {
            try {
                // Opening with creation means a first run creates and seeds the store, and only
                // the header is read back.
                header = recordStore.getRecord(1);
            } catch (Exception e) {
            }
        }
        this.closeStore();
    }

    /**
     * Restores a previously saved session if a valid save exists.
     *
     * @return `true` when a valid save was found and restored
     */
    public final boolean tryLoad() {
        byte[] arrby = null;
        byte[] battleData = null;
        if (this.openStore(false)) {
            try {
                header = recordStore.getRecord(1);
                progress = recordStore.getRecord(2);
                arrby = recordStore.getRecord(3);
                battleData = recordStore.getRecord(4);
            } catch (Exception e) {
            }
        }
        this.closeStore();
        // Only header[0] == 1 counts as a save. A store seeded from a header whose byte 0 is not 1
        // fails this check.
        if (header[0] != 1) {
            return false;
        }
        this.saver.initStage();
        this.saver.restoreState(battleData);
        world.restoreFlags(arrby);
        if (header[1] == 2) {
            // The cursor is restored before startNewGame, which does not move it.
            world.cursor.setState(header[2], header[3], header[4],
                    header[5]);
            this.startNewGame();
        } else if (header[1] == 3) {
            this.startLevel(header[6]);
        }
        return true;
    }

    private boolean openStore(boolean createIfNecessary) {
        Object unused = null;
        if (BattleCanvas.isKey2Invalid()) {
            return false;
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName,
                    createIfNecessary);
            // A store with no records is seeded with these four in this order so they take ids 1
            // to 4, which save and tryLoad address by number.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(header, 0, header.length);
                recordStore.addRecord(progress, 0, progress.length);
                recordStore.addRecord(world.activeFlags, 0,
                        world.activeFlags.length);
                byte[] arrby = this.saver.saveState();
                recordStore.addRecord(arrby, 0, arrby.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void closeStore() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            // If closing throws, the reference is not cleared.
            recordStore = null;
        } catch (Exception e) {
        }
    }

    /**
     * Draws one resource-backed frame stretched to the requested bounds.
     *
     * @param g current frame renderer
     * @param frameId source frame identifier
     * @param topLeftX panel top-left X
     * @param topLeftY panel top-left Y
     * @param width panel width
     * @param height panel height
     */
    public final void drawSprite(Painter g, int frameId, int topLeftX,
            int topLeftY, int width, int height) {
        // Negative frame ids draw nothing.
        if (frameId > -1) {
            GraphicsUtil.drawNineSlice(g, topLeftX, topLeftY,
                    width, height, frameId, resources
                            .getResourceValueAt(frameId, 0, 0, 2), resources.getResourceValueAt(frameId, 0,
                                    0, 3)
                 ,true,true);
        }
    }

    /**
     * Draws text with a one-pixel outline.
     *
     * @param g current frame renderer
     * @param str text to draw
     * @param x anchor X
     * @param y anchor Y
     * @param innerColor inner text color
     * @param outerColor outline color
     * @param anchor text anchor
     */
    public static void drawOutlinedText(Painter g, String str, int x,
            int y, int innerColor, int outerColor, int anchor) {
        // The outline is drawn at the four diagonal offsets first so the inner pass lands on top.
        g.setColor(outerColor);
        GraphicsUtil.drawAlignedString(g, str, x + 1, y + 1, anchor);
        GraphicsUtil.drawAlignedString(g, str, x - 1, y + 1, anchor);
        GraphicsUtil.drawAlignedString(g, str, x - 1, y - 1, anchor);
        GraphicsUtil.drawAlignedString(g, str, x + 1, y - 1, anchor);
        g.setColor(innerColor);
        GraphicsUtil.drawAlignedString(g, str, x, y, anchor);
    }

    /**
     * Draws the unit-caption label for the active mission.
     *
     * @param g current frame renderer
     */
    public final void drawLabel(Painter g) {
        if (mode == 2 || mode == 3) {
            GameCanvas.getInstance().resetFont(471);
            int n = GameCanvas.getInstance().getLineHeight();
            // 16776960 is 0xFFFF00.
            g.setColor(16776960);
            GraphicsUtil.drawAlignedString(g, saver.playerUnit.getTime()
                    + caption, GameCanvas.getInstance().screenWidth
                    / 2, GameCanvas.getInstance().screenHeight
                    - LayoutConstants.values[9] / 2 - n / 2, 17);
        }
    }

    /**
     * Fills a rectangle with one linearly-interpolated vertical gradient.
     *
     * @param g current frame renderer
     * @param x X coordinate in pixels
     * @param y Y coordinate in pixels
     * @param w area width in pixels
     * @param h area height in pixels
     * @param color1 top RGB color
     * @param color2 bottom RGB color
     * @param borderWidth inset applied on every side, in pixels
     */
    public final void fillGradientRect(Painter g, int x, int y, int w,
            int h, int color1, int color2, int borderWidth) {
        // The border is taken from every side, so x 0, w 10 and border 2 fill from 2 with a width
        // of 6.
        int fillX = x + borderWidth;
        int fillY = y + borderWidth;
        int fillW = w - 2 * borderWidth;
        int fillH = h - 2 * borderWidth;
        if (color1 == color2) {
            g.setColor(color1);
            g.fillRect(fillX, fillY, fillW, fillH);
            g.setColor(color2);
        } else {
            // Row i is i / fillH of the way along, so the last row stops one step short of color2;
            // with fillH 4 the rows use 0, 1/4, 2/4 and 3/4. A fillH of zero or less draws
            // nothing.
            for (int i = 0; i < fillH; ++i) {
                g.setColor(lerpColor(color1, color2, i, fillH));
                g.drawLine(fillX, fillY + i, fillX + fillW, fillY + i);
            }
        }
    }

    /**
     * Rolls one random percentage chance.
     *
     * @param chance percentage
     * @return `true` when the roll succeeds
     */
    public final boolean rollPercent(int chance) {
        // nextInt() % 100 lies in -99..99, so the absolute value is 0..99. A chance of 0 never
        // succeeds, and 100 or more always does.
        int n = Math.abs(random.nextInt() % 100);
        if (n < chance) {
            return true;
        }
        return false;
    }

    private static int lerpColor(int color1, int color2, int frame,
            int totalFrames) {
        // Zero rows would divide by zero below, so the end color is returned directly.
        if (totalFrames == 0) {
            return color2;
        }
        int red = color1 >> 16 & 255;
        int green = color1 >> 8 & 255;
        int blue = color1 & 255;
        // Each channel moves linearly and truncates, so red going from 0 to 255 at frame 1 of 2
        // gives 127. Bits above 24 are dropped.
        return (red + ((color2 >> 16 & 255) - red) * frame / totalFrames
                & 255) << 16
                | (green + ((color2 >> 8 & 255) - green) * frame
                        / totalFrames & 255) << 8
                | blue + ((color2 & 255) - blue) * frame
                        / totalFrames & 255;
    }

    /**
     * Counts the asterisks in one string.
     *
     * @param str source text
     * @return number of asterisks
     */
    public static int countAsterisks(String str) {
        int n = 0;
        int n2 = 0;
        while (n2 != -1) {
            // 42 is '*'. The search resumes one past each hit and stops when indexOf returns -1.
            if ((n2 = str.indexOf(42, n2)) == -1) {
                continue;
            }
            ++n;
            ++n2;
        }
        return n;
    }

    /**
     * Returns the selected field from an asterisk-delimited string.
     *
     * @param str source string
     * @param selector 0 for pre-first text, N for field N
     * @return selected field, or `null` when out of range
     */
    public static String getAsteriskField(String str, int selector) {
        // Selector 0 gives the text before the first '*', and N gives the text between the Nth '*'
        // and the next one or the end. "a*b*c" gives "a", "b" and "c" for 0 to 2 and null for 3. A
        // string with no '*' yields null even for 0.
        int count = 0;
        int n = 0;
        int n2 = -1;
        int n3 = str.length();
        while (n != -1) {
            if ((n = str.indexOf(42, n)) == -1)
                continue;
            ++count;
            ++n;
            if (n2 != -1) {
                n3 = n - 1;
                break;
            }
            if (count >= selector) {
                n2 = n;
            }
        }
        if (n2 == -1) {
            return null;
        }
        if (selector == 0) {
            return str.substring(0, n2 - 1).trim();
        }
        return str.substring(n2, n3).trim();
    }

    /**
     * Counts the hashes in one string.
     *
     * @param str source string
     * @return number of hashes
     */
    public static int countHashes(String str) {
        int n = 0;
        int n2 = 0;
        while (n2 != -1) {
            // 35 is '#', and the counting works as in countAsterisks.
            if ((n2 = str.indexOf(35, n2)) == -1) continue;
            ++n;
            ++n2;
        }
        return n;
    }

    /**
     * Returns one field from a hash-delimited string.
     *
     * @param str source string
     * @param fieldNumber field index, 0 for the text before the first hash
     * @return selected field
     */
    public static String getHashField(String str, int fieldNumber) {
        // "a#b#c" gives "a", "b" and "c" for 0 to 2. A field number past the last '#' returns the
        // whole string, trimmed.
        int n = 0;
        int start = 0;
        int end = 0;
        int n3 = 0;
        while (n != -1) {
            if ((n = str.indexOf(35, n)) == -1) continue;
            ++n3;
            ++n;
            if (n3 == fieldNumber) {
                start = n;
            }
            if (n3 <= fieldNumber) continue;
            end = n - 1;
            break;
        }
        if (end == 0) {
            end = str.length();
        }
        return str.substring(start, end).trim();
    }

    // Unloads the resources of the current (or previous) mode
    public final void registerRecordIds(boolean usePreviousMode) {
        unload : {
            Object unused = null;
            if (BattleCanvas.isKey13Invalid()) {
                return;
            }
            if (this.popup.hasCurrent()) {
                this.popup.resumeCurrent();
            }
            // Callers other than MenuScreen pass false, so the resources of the mode being left are released. They
            // run before setMode, while mode still holds the old value.
            int modeToUnload = usePreviousMode ? this.previousMode : this.mode;
            if (modeToUnload == 2) {
                this.world.unlockResources();
                resources.releaseResource(458);
                resources.releaseResource(2);
                this.unloadResourceGroup(0);
                break unload;
            }
            if (modeToUnload != 3) break unload;
            resources.releaseResource(403 + this.level);
            resources.releaseResource(3 + this.level);
            this.unloadResourceGroup(this.level + 1);
            if (this.level <= 30) {
                resources.releaseResource(359 + this.level);
            }
            resources.releaseResource(1464);
            resources.releaseResource(1466);
        }
        if (this.hasSpecialCell) {
            resources.releaseResource(401);
        }
        resources.releaseResource(548);
        resources.releaseResource(459);
        for (int i = 0; i < 3; ++i) {
            resources.releaseResource(481 + i);
        }
    }

    /**
     * Requests the menu prompt while in mode 1, otherwise opens menu 20 from gameplay.
     */
    public final void openPauseMenu() {
        if (this.mode == 1) {
            this.view.requestPrompt();
            return;
        }
        // In mode 0, before any game starts, this does nothing.
        if (this.mode > 1) {
            this.startMode1(20);
        }
    }
}
