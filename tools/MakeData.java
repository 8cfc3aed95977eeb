import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the plain placeholder game data the readers in src/main/java parse: blank PNGs, the logo
 * pack, the main pack (/d.bin + /r0.bin), /sea.m, the battle maps /G_I.tra and /0.mid../16.mid.
 * Run from the project root: java tools/MakeData.java src/main/resources
 */
public class MakeData {
    // Resource types (SpriteLibrary loaders, GameState.createStateTable).
    static final int SPRITESET = 0, TILEMAP = 1, FRAME = 2, MAPLAYER = 5, STAGE = 6, STRINGS = 7, GRID = 8;
    static final int LEVELS = 45;      // levelData has 46 groups: group 0 = world, group L+1 = level L
    static final int SPOTS = 8;        // world locations; startLevel puts the cursor on 0..7
    static final int FIRST_FRAME = 549; // PNG frames go after every TileMap (401..548)

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        looseImages();
        logoPack();
        mainPack();
        seaMap();
        battleMaps();
        music();
    }

    // ---------------------------------------------------------------- loose files

    static void looseImages() throws IOException {
        // 10-12, 14, 15: soft-key images (GameState.loadSoftKeys); 13: sound prompt picture.
        int[] keyColours = {0xFF40A040, 0xFF4040A0, 0xFFA04040, 0, 0xFF40A040, 0xFFA04040};
        for (int n = 10; n <= 15; n++) {
            write("/" + n + ".png", n == 13 ? png(64, 32, 0xFF806040, false) : png(24, 8, keyColours[n - 10], false));
        }
        // Progress bar pieces (GameScreen): fill, left cap, right cap, back, progress.
        String[] bars = {"a", "b", "c", "d", "e"};
        int[] barColours = {0xFFC08040, 0xFFC08040, 0xFFC08040, 0xFF402010, 0xFFFFC040};
        for (int i = 0; i < bars.length; i++) {
            write("/bar_" + bars[i] + ".png", png(4, 6, barColours[i], false));
        }
    }

    static void music() throws IOException {
        // SoundManager slots 0..16: one short middle C each (format 0, one track).
        for (int n = 0; n <= 16; n++) {
            Bin b = new Bin();
            b.bytes("MThd").i32(6).s16(0).s16(1).s16(96);
            byte[] track = {0x00, (byte) 0x90, 0x3C, 0x40, 0x60, (byte) 0x80, 0x3C, 0x40, 0x00, (byte) 0xFF, 0x2F, 0x00};
            b.bytes("MTrk").i32(track.length).raw(track);
            write("/" + n + ".mid", b.get());
        }
    }

    // ---------------------------------------------------------------- logo pack

    static void logoPack() throws IOException {
        Map<Integer, byte[]> res = new TreeMap<Integer, byte[]>();
        // res 0: demo menu message by selectedIndex (GameState.initMenu); res 1: exit panel text.
        res.put(0, strings("Demo menu text", "Demo ended by key text", "Demo time over text"));
        res.put(1, strings("Demo exit text"));
        // res 2: logo animations 0 and 1 (GameState.drawCountdown), frames 3 and 4 after it.
        res.put(2, tileMap(new int[][] {{3}, {4}}, 1, -32, -16));
        res.put(3, frame(png(64, 32, 0xFF2050C0, false)));
        res.put(4, frame(png(64, 32, 0xFFC05020, false)));
        pack("/logo_d.bin", "/logo_r0.bin", res);
    }

    // ---------------------------------------------------------------- main pack

    /** One TileMap: rows x frames, each frame one part; row r uses pngs[rowPng(r)]. */
    static class Sprite {
        int rows, frames, offX, offY;
        byte[][] pngs;
        int[] rowPng;

        Sprite(int rows, int frames, int offX, int offY, byte[]... pngs) {
            this.rows = rows;
            this.frames = frames;
            this.offX = offX;
            this.offY = offY;
            this.pngs = pngs;
        }
    }

    static Sprite centred(int rows, int frames, int w, int h, int argb) {
        return new Sprite(rows, frames, -w / 2, -h / 2, png(w, h, argb, false));
    }

    static Sprite sprite(int id) {
        if (id >= 403 && id < 403 + LEVELS) {
            // AnimCursor: row 0 backdrop, row 1 the one mission spot (labels 359+id, slots 1464).
            Sprite s = new Sprite(2, 2, -48, -24, png(96, 48, 0xFF204060, false), png(16, 16, 0xFFFFE040, false));
            s.rowPng = new int[] {0, 1};
            return s;
        }
        switch (id) {
            case 401: return centred(4, 1, 24, 24, 0xFFB08060);   // text box portrait by speaker
            case 402: return centred(5, 1, 24, 24, 0xFF60B080);   // one row per upgrade (FrameTable 0..4)
            case 449: case 450: case 451: case 452: case 453: {
                // nine-slice panel: rows 0-3 corners, 4-7 edges, 8 fill (see-through, drawn over text)
                Sprite s = new Sprite(9, 1, 0, 0, png(4, 4, 0xFFE0C060, false), png(4, 4, 0, false));
                s.rowPng = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1};
                return s;
            }
            case 454: return new Sprite(2, 2, -24, -8, png(48, 16, 0xFFE0C060, true)); // soft-key box, drawn over its label
            case 455: return centred(2, 4, 8, 8, 0xFFFFFF00);     // arrows
            case 457: return centred(5, 1, 24, 24, 0xFF8080C0);
            case 458: return centred(6, SPOTS, 16, 16, 0xFFFF4040); // cursor, overlay, box per location, route dot, marker
            case 462: {
                // world map tiles, 48x48 drawn around the cell centre: row 0 land, row 1 sea
                Sprite s = new Sprite(2, 1, -24, -24, png(48, 48, 0xFF40804A, false), png(48, 48, 0xFF2A4A90, false));
                s.rowPng = new int[] {0, 1};
                return s;
            }
            case 469: case 470: case 471: case 472: case 523: case 524: case 525: case 526:
                // font pages (BitmapFont): A-] 29 glyphs, a-} 29, 0-9 10, !-/ and | 15, :-@ and ~ 8
                return new Sprite(5, 30, 0, 0, png(6, 8, 0xFFFFFFFF, false));
            case 473: return centred(12, 4, 16, 16, colour(id));  // markers row 0, stat rows 10-11 (Effect)
            case 474: case 522: return centred(16, 4, 12, 12, colour(id));
            case 475: return centred(11, 4, 16, 16, colour(id));  // battle HUD rows 0-10
            case 476: return centred(13, 4, 16, 16, colour(id));  // effect icons 2-14 (Event, Effect)
            case 477: return centred(20, 4, 16, 16, colour(id));  // status rows 0-7, 8 and 19, bursts 17-18
            // Bomb: row 0's frame count is the countdown (collectCoins). UnitController shakes on
            // frames 4-9 and shows the blast from frame 10; with 23 frames tickShake marks (at
            // effectTimer 13) on that frame.
            case 479: return centred(8, 23, 16, 16, colour(id));
            case 480: {
                // battle panel, nine-slice of 16x16 tiles (drawBar, drawTitleBar)
                Sprite s = new Sprite(9, 1, 0, 0, png(16, 16, 0xFFE0C060, false), png(16, 16, 0, false));
                s.rowPng = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1};
                return s;
            }
            case 519: return centred(21, 4, 16, 16, colour(id));  // row currentEffect() - 498 for 499-518
            case 532: return centred(3, 1, 32, 24, 0xFF80A0C0);   // help pictures, one per 399 entry
            case 533: return centred(17, 4, 12, 12, colour(id));  // result pictures, selectedIndex 2-18
            // Main menu: state 0 paints no background of its own, so both rows cover the screen.
            case 548: return centred(2, 4, 240, 320, 0xFF604080);
            default: return centred(8, 4, 16, 16, colour(id));
        }
    }

    static void mainPack() throws IOException {
        Map<Integer, byte[]> res = new TreeMap<Integer, byte[]>();
        res.put(0, spriteSet());
        res.put(1, mapLayer());
        for (int s = 0; s <= LEVELS; s++) {
            res.put(2 + s, s == 0 ? worldScript() : levelScript(s - 1));
        }
        for (int id = 48; id < 342; id++) {
            res.put(id, strings("Story text " + (id - 48) + " line 1", "Story text " + (id - 48) + " line 2"));
        }
        namedStrings(res);
        res.put(400, strings("Unused 400"));
        int next = FIRST_FRAME;
        for (int id = 401; id <= 548; id++) {
            Sprite s = sprite(id);
            int[][] parts = new int[s.rows][];
            int[] ids = new int[s.pngs.length];
            for (int p = 0; p < s.pngs.length; p++) {
                ids[p] = next;
                res.put(next++, frame(s.pngs[p]));
            }
            for (int r = 0; r < s.rows; r++) {
                parts[r] = new int[] {ids[s.rowPng == null ? 0 : s.rowPng[r]]};
            }
            res.put(id, tileMap(parts, s.frames, s.offX, s.offY));
        }
        for (int id = next; id < 1441; id++) {
            res.put(id, strings());
        }
        grids(res);
        pack("/d.bin", "/r0.bin", res);
    }

    static void namedStrings(Map<Integer, byte[]> res) {
        res.put(342, numbered("Soft key label", 4));
        for (int id = 343; id < 400; id++) {
            res.put(id, numbered("Text " + id + " entry", 4));
        }
        res.put(344, numbered("Item hint", 4));
        String[] party = new String[11];
        for (int i = 0; i < 10; i++) {
            party[i] = "Party " + (i + 1);
        }
        party[10] = "No party";
        res.put(345, strings(party));
        res.put(346, strings("Stats", "Speaker 1", "Speaker 2", "Speaker 3"));
        res.put(347, numbered("Mission hint", LEVELS));
        res.put(348, numbered("Location", SPOTS));
        String[] common = numberedArray("Label", 20);
        common[16] = "/";
        res.put(349, strings(common));
        res.put(350, numbered("Upgrade", 5));
        res.put(351, numbered("Item", 4));
        res.put(352, strings("Help text 1", "Help text 2", "About text"));
        res.put(353, strings("Continue", "New game", "Sound", "Help", "About", "Exit"));
        res.put(354, strings("Story", "Stats", "Upgrades", "Record", "Items", "Save"));
        res.put(355, strings("Resume", "Help", "Sound", "Quit"));
        res.put(356, strings("Controls", "Rules", "Pictures"));
        res.put(357, strings("Exit the game?", "Start a new game?", "Quit to the menu?", "Prompt 4", "Paused", "Game saved"));
        res.put(358, strings("Sound", "On", "Off"));
        for (int level = 0; level <= 30; level++) {
            res.put(359 + level, strings("Mission " + level + " spot 1"));
        }
        res.put(390, numbered("Battle result text", 16));
        res.put(391, numbered("Battle dialog text", 17)); // selectedIndex - 2: effects 2-14, 15, tutorial 18
        res.put(392, numbered("Dialog page", 4));
        res.put(393, numbered("Battle stats text", 8));
        res.put(395, strings("Battle won", "Attack bonus", "Defense bonus", "Battle won text", "Level up"));
        res.put(397, numbered("Soft key message", 8));
        res.put(399, numbered("Picture text", 3));
    }

    static void grids(Map<Integer, byte[]> res) {
        for (int id = 1441; id <= 1466; id++) {
            res.put(id, grid(new int[][] {{0}}));
        }
        // Battle timers: [0] state-4 ticks, [1] flash ticks, [2] state-0 ticks.
        res.put(1441, grid(new int[][] {{60, 10, 60}}));
        // FrameTable slots 0..4: rows {stat value, cost of the next level}, one row per level.
        int[][] upgrades = {{0, 10}, {1, 20}, {2, 40}, {3, 80}, {4, 160}};
        for (int id = 1443; id <= 1447; id++) {
            res.put(id, grid(upgrades));
        }
        // LevelTable 0..2: column 1 ascending thresholds.
        int[][] thresholds = {{0, 0}, {1, 10}, {2, 20}, {3, 40}, {4, 80}};
        for (int id = 1451; id <= 1453; id++) {
            res.put(id, grid(thresholds));
        }
        // mapTable: stat i = [i][0] * x + [i][1] for hp, bonus, attack, 3, 4; [i][0] also FrameTable offset.
        res.put(1455, grid(new int[][] {{2, 20}, {5, 10}, {1, 5}, {1, 2}, {1, 1}}));
        // Player row 0 (9 stats: hp, bonus, attack, 3, 4, level, condition, progress, time).
        res.put(1456, grid(new int[][] {{30, 0, 5, 10, 1, 0, 2, 0, 0}}));
        // Enemy stats by level L: row 0 slope, row 1 intercept; stat 5 is L itself.
        res.put(1457, grid(new int[][] {{5, 0, 1, 1, 1, 1, 0, 0, 0}, {20, 5, 5, 10, 1, 0, 2, 0, 0}}));
        // levelTable rows {_, experience threshold (ascending), terrain group 0..2}.
        res.put(1458, grid(new int[][] {{0, 0, 0}, {1, 5, 1}, {2, 10, 2}}));
        // stageTable by difficulty: [0] > 0 = ally row, < 0 = -enemy row, 0 only for difficulty 0.
        res.put(1459, grid(new int[][] {{0}, {-1}, {-2}, {1}, {2}}));
        // allyTable rows {_, unit index 0..2, stage theme level 0..13}.
        res.put(1460, grid(new int[][] {{0, 0, 0}, {1, 1, 5}, {2, 2, 11}}));
        // enemyTable rows {_, unit index 0..2, min level, max level, condition}.
        res.put(1461, grid(new int[][] {{0, 0, 1, 3, 2}, {1, 0, 1, 5, 2}, {2, 1, 3, 8, 2}}));
        // terrainTable by party/ally index: {hp / 10, value, max percent, ...} (Unit has 10 slots).
        res.put(1462, grid(new int[][] {{20, 1, 100, 0, 0, 0, 0, 0, 0, 0}, {25, 1, 100, 0, 0, 0, 0, 0, 0, 0}, {30, 1, 100, 0, 0, 0, 0, 0, 0, 0}}));
        // Ally stats by ally row (9 stats, as 1456).
        res.put(1463, grid(new int[][] {{30, 0, 5, 10, 1, 1, 2, 0, 0}, {35, 0, 6, 10, 1, 2, 2, 0, 0}, {40, 0, 7, 10, 1, 3, 2, 0, 0}}));
        // Mission slots per level, ending at -1: one spot each.
        int[][] missions = new int[LEVELS][];
        for (int level = 0; level < LEVELS; level++) {
            missions[level] = new int[] {0, -1, -1, -1};
        }
        res.put(1464, grid(missions));
        // World decorations {x, y, animation, frame}, one row per header byte 32..63.
        int[][] deco = new int[32][];
        for (int i = 0; i < 32; i++) {
            deco[i] = new int[] {(i % 10) * 48 + 24, (i / 10) * 48 + 24, 0, 0};
        }
        res.put(1465, grid(deco));
        // Row 0: saved cursor frame per level id.
        res.put(1466, grid(new int[][] {new int[LEVELS]}));
    }

    // ---------------------------------------------------------------- world map

    static int spotX(int k) {
        return (1 + 2 * (k < 4 ? k : 7 - k)) * 48 + 24;
    }

    static int spotY(int k) {
        return (k < 4 ? 2 : 6) * 48 + 24;
    }

    static byte[] spriteSet() {
        // One entry, one weight: tile value v selects values[v] = TileMap 462 row v.
        Bin b = new Bin().u8(SPRITESET).s16(1).u8(1).s16(2).s16(2);
        for (int row = 0; row < 2; row++) {
            b.varShort(462).varShort(row);
        }
        return b.get();
    }

    static byte[] mapLayer() {
        Bin b = new Bin().u8(MAPLAYER).s16(-1).u8(10).u8(10).u8(0).u8(1);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                boolean land = y >= 1 && y <= 7 && x <= 8;
                b.u8(0).s16(land ? 0 : 1);
            }
        }
        return b.u8(1).s16(462).get();
    }

    /** /sea.m: locations (DialogBox2) with the route index for up/down/left/right, and routes between them. */
    static void seaMap() throws IOException {
        Bin spots = new Bin().s16(SPOTS);
        for (int k = 0; k < SPOTS; k++) {
            int up = -1, down = -1, left = -1, right = -1;
            if (k < 4) {
                left = k > 0 ? k - 1 : -1;
                right = k < 3 ? k : -1;
                down = k == 3 ? 3 : -1;
            } else {
                up = k == 4 ? 3 : -1;
                right = k - 1 >= 4 ? k - 1 : -1;
                left = k < 7 ? k : -1;
            }
            spots.s16(spotX(k)).s16(spotY(k)).s16(up).s16(down).s16(left).s16(right);
        }
        Bin routes = new Bin().s16(SPOTS - 1);
        for (int r = 0; r < SPOTS - 1; r++) {
            int steps = 6;
            routes.s16(steps + 1);
            for (int i = 0; i <= steps; i++) {
                routes.s16(spotX(r) + (spotX(r + 1) - spotX(r)) * i / steps);
                routes.s16(spotY(r) + (spotY(r + 1) - spotY(r)) * i / steps);
            }
            routes.s16(r).s16(r + 1);
        }
        byte[] a = spots.get(), c = routes.get();
        write("/sea.m", new Bin().s16(0).s16(a.length).raw(a).s16(0).s16(c.length).raw(c).get());
    }

    // ---------------------------------------------------------------- scene scripts

    // Command rows: type + 6 shorts (opcode 5 reads cmd[1..6]); condition rows: type + 3 shorts.
    static final int CMD_SHORTS = 6, COND_SHORTS = 3, CMD_TYPES = 26, COND_TYPES = 11;

    static class Scene {
        List<int[]> steps = new ArrayList<int[]>();
        List<int[]> conds = new ArrayList<int[]>();

        Scene when(int... c) { conds.add(c); return this; }
        Scene then(int... c) { steps.add(c); return this; }
    }

    static byte[] script(Scene... scenes) {
        Bin b = new Bin().u8(STAGE).u8(CMD_TYPES);
        for (int i = 0; i < CMD_TYPES; i++) b.u8(CMD_SHORTS);
        b.u8(COND_TYPES);
        for (int i = 0; i < COND_TYPES; i++) b.u8(COND_SHORTS);
        b.u8(scenes.length);
        for (Scene s : scenes) {
            b.u8(0);
            rows(b, s.steps, CMD_SHORTS);
            rows(b, s.conds, COND_SHORTS);
        }
        return b.u8(0).get();
    }

    static void rows(Bin b, List<int[]> rows, int shorts) {
        b.u8(rows.size());
        for (int[] r : rows) {
            b.u8(r[0]);
            for (int i = 1; i <= shorts; i++) b.s16(i < r.length ? r[i] : 0);
        }
    }

    /** World (res 2): on the first visit open every route; FIRE on location k enters level k. */
    static byte[] worldScript() {
        Scene[] scenes = new Scene[1 + SPOTS];
        scenes[0] = new Scene().when(4, 0, 0, 0);          // progress[0] == 0
        for (int r = 0; r < SPOTS - 1; r++) scenes[0].then(7, r, 1);
        scenes[0].then(6, 0, 1);                            // progress[0] = 1
        for (int k = 0; k < SPOTS; k++) {
            scenes[1 + k] = new Scene().when(3, k).then(1, k);
        }
        return script(scenes);
    }

    /** First story text of level L: row 1 of the game's LevelData group L + 1 (table 48 + n), -1 = none. */
    static final int[] LEVEL_TEXT = {2, 17, 21, -1, -1, -1, -1, 72, 159, 135, 159, 11, 8, 3, 18, 108, 159, -1, 41, -1,
        35, 159, 46, 53, -1, 182, -1, 159, 159, 118, 73, -1, -1, -1, -1, 0, 22, 37, 207, 59, 65, 74, 212, -1, 5};

    /**
     * Level L (res 3+L): its story text, then a battle that returns to the world when won. The
     * intro (35) gives the party that training needs; level 0 offers the other scripted jobs.
     */
    static byte[] levelScript(int level) {
        int text = LEVEL_TEXT[level];
        Scene s = new Scene();
        if (level > 30) {
            // No mission spots above 30 (GameRenderer.loadLevel): text, then the world map.
            s.when(6, 100);
            if (text >= 0) s.then(0, text, -1);
            if (level == 35) s.then(23, 0);                 // party 0 joins, loaded with every later mode
            s.then(2, level == 35 ? 0 : -1);
        } else {
            s.when(2, 0);                                   // FIRE on mission spot 0
            if (text >= 0) s.then(0, text, -1);
            if (level == 0) {
                // Training (ends on the right soft key), a dialog page (FIRE), the upgrade shop
                // (right soft key), scrolling story text 6 (of this level's group), then the story
                // page's two labels. ActionSink.run goes on in the frame of the key that ends a
                // step, so no step follows one that ends on the same key.
                s.then(3).then(24, 0).then(4).then(14, 6).then(8, 0).then(9, 1);
            }
            s.then(5, 0, -1, 1, 0, 0, -1);                  // stage 0, no partner, stageTable row 1, theme 0, mode 0; won -> world
        }
        return script(s);
    }

    // ---------------------------------------------------------------- battle maps

    static void battleMaps() throws IOException {
        int[] indexes = {4, 6, 4}; // setTerrainTheme / setStageTheme: group 0 -> 0..3, 1 -> 0..5, 2 -> 0..3
        for (int g = 0; g < 3; g++) {
            for (int i = 0; i < indexes[g]; i++) {
                write("/" + g + "_" + i + ".tra", tra(2 + (i % 3) * 4));
            }
        }
    }

    /** One layer: a path that snakes across the 20-cell field; no areas; start, spawn interval. */
    static byte[] tra(int top) {
        int[][] path = {{17, 1, top}, {1, 18, top, 0}, {2, 18, top + 3, 0}, {1, 1, top + 3, 0}, {2, 1, top + 6, 0}, {1, 18, top + 6, 0}};
        Bin b = new Bin().u8(1).u8(path.length).u8(0);
        for (int[] p : path) {
            for (int v : p) b.u8(v);
        }
        return b.u8(0).u8(0).u8(30).u8(40).get();
    }

    // ---------------------------------------------------------------- records

    static byte[] strings(String... s) {
        Bin b = new Bin().u8(STRINGS).u8(s.length);
        for (String x : s) b.utf(x);
        return b.get();
    }

    static String[] numberedArray(String name, int n) {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) s[i] = name + " " + (i + 1);
        return s;
    }

    static byte[] numbered(String name, int n) {
        return strings(numberedArray(name, n));
    }

    static byte[] grid(int[][] cells) {
        Bin b = new Bin().u8(GRID).u8(cells.length).u8(cells[0].length);
        for (int[] row : cells) {
            for (int v : row) b.s16(v);
        }
        return b.get();
    }

    static byte[] frame(byte[] png) {
        return new Bin().u8(FRAME).raw(png).get();
    }

    /** rowParts[r] = frame ids drawn for every frame of row r, each at (offX, offY). */
    static byte[] tileMap(int[][] rowParts, int frames, int offX, int offY) {
        Bin b = new Bin().u8(TILEMAP).u8(rowParts.length);
        for (int[] parts : rowParts) {
            b.u8(frames);
            for (int f = 0; f < frames; f++) {
                b.s16(parts.length);
                for (int id : parts) b.s16(id).s16(coord(offX)).s16(coord(offY));
            }
        }
        return b.get();
    }

    /** SpriteLayer packed offset with flag bits 13-14 clear. */
    static int coord(int c) {
        return c >= 0 ? c : (c & 0x9FFF);
    }

    static int colour(int id) {
        return 0xFF000000 | ((id * 0x2F5B17) & 0x7F7F7F) | 0x404040;
    }

    /** Index <name>.bin + data <prefix>0.bin: resources must be numbered 0..n-1 without gaps. */
    static void pack(String index, String data, Map<Integer, byte[]> res) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int[] offsets = new int[res.size()];
        for (int id = 0; id < offsets.length; id++) {
            byte[] r = res.get(id);
            if (r == null) throw new IllegalStateException("missing resource " + id + " in " + data);
            offsets[id] = all.size();
            all.write(r);
        }
        Bin head = new Bin().i32(0).i32(1).i32(all.size()).i32(offsets.length);
        for (int o : offsets) head.i32(o);
        byte[] h = head.get();
        h[0] = (byte) (h.length >>> 24); h[1] = (byte) (h.length >>> 16); h[2] = (byte) (h.length >>> 8); h[3] = (byte) h.length;
        write(index, h);
        write(data, all.toByteArray());
    }

    // ---------------------------------------------------------------- PNG

    /** A w x h RGBA PNG of one colour (argb); border = only a 1-px frame, see-through inside. */
    static byte[] png(int w, int h, int argb, boolean border) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                int c = border && !edge ? 0 : argb;
                raw.write(c >>> 16); raw.write(c >>> 8); raw.write(c); raw.write(c >>> 24);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        Bin b = new Bin().raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(b, "IHDR", new Bin().i32(w).i32(h).u8(8).u8(6).u8(0).u8(0).u8(0).get());
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.get();
    }

    static void chunk(Bin b, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        b.i32(data.length).bytes(type).raw(data).i32((int) crc.getValue());
    }

    // ---------------------------------------------------------------- output

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(out, name.substring(1)));
        f.write(data);
        f.close();
    }

    /** Big-endian writer (java.io.DataOutputStream). */
    static class Bin {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);

        Bin u8(int v) { try { o.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Bin s16(int v) { try { o.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Bin i32(int v) { try { o.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Bin utf(String s) { try { o.writeUTF(s); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Bin raw(byte[] b) { try { o.write(b); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Bin bytes(String s) { return raw(s.getBytes()); }

        /** GraphicsUtil.readVarShort: 0..127 in one byte, 128..16383 as 0x80|hi, lo. */
        Bin varShort(int v) { return v < 128 ? u8(v) : u8(0x80 | (v >> 8)).u8(v & 0xFF); }

        byte[] get() { return bytes.toByteArray(); }
    }
}
