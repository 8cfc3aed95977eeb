package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every id the code requests is in the packs with the type its reader site casts to, and
 * every loose file the code opens is there.
 */
public class GameDataTest {

    @Test
    public void logoPack() throws Exception {
        SpriteLibrary resources = Emulator.loaders();
        resources.busy = false;
        resources.loadPackages("/logo_d");
        all(resources);
        resources.loadedAll = false;
        resources.reloadPackages("/logo_r");
        resources.busy = false;
        // GameState.initMenu: msgs[selectedIndex], selectedIndex 0..2; drawCountdown: animations 0, 1.
        assertTrue(((StringTable) resources.getResource(0)).strings.length >= 3);
        assertNotNull(((StringTable) resources.getResource(1)).strings[0]);
        assertEquals(2, resources.getResourceSize(2));
        frames(resources, 2);
    }

    @Test
    public void mainPack() throws Exception {
        SpriteLibrary resources = Emulator.loaders();
        MapLayer.setTileSet(new ValueBox[] {new ValueBox()});
        resources.busy = false;
        resources.loadDefaultPackage();
        all(resources);
        resources.loadedAll = false;
        resources.reloadDefaults();
        resources.busy = false;
        assertTrue(resources.getResource(0) instanceof SpriteSet);
        assertTrue(resources.getResource(1) instanceof MapLayer);
        // SceneManager 2 + scene, GameSession.startLevel 3 + level, one level per LevelData group after 0.
        type(resources, StageLoader.class, 2, 2 + LevelData.levelData.length - 1);
        // Story texts 48 + n: LevelData row 1 and ScriptRunner; named tables 342-399 (MenuScreen,
        // GameRenderer, ScriptRunner, BattleCanvas, GameScreen 397, mission labels 359 + level 0..30).
        type(resources, StringTable.class, 342, 342);
        type(resources, StringTable.class, 344, 395);
        type(resources, StringTable.class, 397, 397);
        type(resources, StringTable.class, 399, 399);
        assertNotNull(resources.getResource(396));
        assertNotNull(resources.getResource(398));
        // Sprites 401-548 (MenuScreen, MapScene.lockResources, BattleCanvas.enterStage, 403 + level,
        // LevelData row 0 + 534), each drawn from SpriteFrames.
        for (int id = 401; id <= 548; id++) {
            frames(resources, id);
        }
        for (int g = 0; g < LevelData.levelData.length; g++) {
            short[][] group = LevelData.levelData[g];
            for (int i = 0; group[0] != null && i < group[0].length; i++) {
                type(resources, TileMap.class, group[0][i] + 534, group[0][i] + 534);
            }
            for (int i = 0; group[1] != null && i < group[1].length; i++) {
                type(resources, StringTable.class, group[1][i] + 48, group[1][i] + 48);
            }
        }
        // Tables of preloadResources, enterStage, GameRenderer, MapScene.enter.
        type(resources, ShortGrid.class, 1441, 1441);
        type(resources, ShortGrid.class, 1443, 1447);
        type(resources, ShortGrid.class, 1451, 1453);
        type(resources, ShortGrid.class, 1455, 1466);
        // The entries the code indexes: {id, strings} of each table, highest index read + 1.
        for (int i = 0; i < STRINGS.length; i++) {
            String[] strings = ((StringTable) resources.getResource(STRINGS[i][0])).strings;
            assertTrue("strings of " + STRINGS[i][0], strings.length >= STRINGS[i][1]);
        }
        // {id, rows} of each sprite; {id, row, frames} where a frame count is a bound or duration.
        for (int i = 0; i < ROWS.length; i++) {
            assertTrue("rows of " + ROWS[i][0], resources.getResourceSize(ROWS[i][0]) >= ROWS[i][1]);
        }
        for (int i = 0; i < FRAMES.length; i++) {
            int[] f = FRAMES[i];
            assertTrue("frames of " + f[0] + " row " + f[1], resources.getResourceValue(f[0], f[1]) >= f[2]);
        }
        // MenuScreen state 0 paints no background: sprite 548 covers the screen.
        assertTrue(resources.getResourceValueAt(548, 0, 0, 2) >= 240 && resources.getResourceValueAt(548, 0, 0, 3) >= 320);
        // {id, rows, columns} of each grid.
        for (int i = 0; i < GRIDS.length; i++) {
            short[][] cells = ((ShortGrid) resources.getResource(GRIDS[i][0])).cells;
            assertTrue("rows of " + GRIDS[i][0], cells.length >= GRIDS[i][1]);
            for (int r = 0; r < cells.length; r++) {
                assertTrue("columns of " + GRIDS[i][0], cells[r].length >= GRIDS[i][2]);
            }
        }
    }

    /**
     * Menus and panels (MenuScreen, GameRenderer 347 by level id to 30, MapScene 348 by location,
     * ScriptRunner 342/392 by the shipped cmd[1], 349/350), battle texts (BattleCanvas: 391 at
     * selectedIndex - 2 up to 18, 395 the level-up line, 397 by drawChoiceBoxes), help 399 one per
     * row of 532.
     */
    static final int[][] STRINGS = {{342, 2}, {344, 1}, {345, 11}, {346, 1}, {347, 31}, {348, 8}, {349, 17},
            {350, 5}, {351, 1}, {352, 3}, {353, 6}, {354, 6}, {355, 4}, {356, 3}, {357, 6}, {358, 3}, {390, 14},
            {391, 17}, {392, 1}, {393, 7}, {394, 2}, {395, 5}, {397, 6}, {399, 3}};

    /** Nine-slice panels (9), HUD and battle sprites by the highest row they draw. */
    static final int[][] ROWS = {{402, 5}, {449, 9}, {450, 9}, {451, 9}, {452, 9}, {453, 9}, {454, 2}, {455, 2},
            {458, 6}, {473, 12}, {474, 16}, {475, 11}, {476, 13}, {477, 20}, {478, 7}, {479, 7}, {480, 9},
            {481, 5}, {490, 7}, {498, 3}, {519, 21}, {520, 2}, {521, 4}, {522, 9}, {527, 2}, {529, 2},
            {530, 2}, {531, 7}, {533, 17}, {548, 2}};

    /**
     * The bomb countdown (479 row 0; tickEffectTimer marks at 13), font pages (BitmapFont: A-], a-}, 0-9,
     * !-/ and |, :-@ and ~) of the fonts the battle sets, the location boxes (458 row 3), the menu.
     */
    static final int[][] FRAMES = {{479, 0, 13}, {471, 0, 29}, {471, 1, 29}, {471, 2, 10}, {471, 3, 15},
            {471, 4, 8}, {523, 0, 29}, {523, 1, 29}, {523, 2, 10}, {523, 3, 15}, {523, 4, 8}, {524, 0, 29},
            {524, 1, 29}, {524, 2, 10}, {524, 3, 15}, {524, 4, 8}, {525, 0, 29}, {525, 1, 29}, {525, 2, 10},
            {525, 3, 15}, {525, 4, 8}, {526, 0, 29}, {526, 1, 29}, {526, 2, 10}, {526, 3, 15}, {526, 4, 8},
            {458, 3, 8}, {548, 0, 1}};

    /** Battle timers, upgrade and level tables, stats, stage/ally/enemy/terrain rows, levels, world. */
    static final int[][] GRIDS = {{1441, 1, 3}, {1443, 1, 2}, {1444, 1, 2}, {1445, 1, 2}, {1446, 1, 2},
            {1447, 1, 2}, {1451, 1, 2}, {1452, 1, 2}, {1453, 1, 2}, {1455, 5, 2}, {1456, 1, 9}, {1457, 2, 9},
            {1458, 1, 3}, {1459, 2, 1}, {1460, 3, 3}, {1461, 3, 5}, {1462, 3, 1}, {1463, 3, 9},
            {1464, LevelData.levelData.length - 1, 1}, {1465, 32, 4}, {1466, 1, 31}};

    @Test
    public void looseFiles() throws Exception {
        Emulator.boot();
        String[] images = {"/10.png", "/11.png", "/12.png", "/13.png", "/14.png", "/15.png", "/bar_a.png",
                "/bar_b.png", "/bar_c.png", "/bar_d.png", "/bar_e.png"};
        for (int i = 0; i < images.length; i++) {
            assertNotNull(images[i], GameImage.load(images[i]).image);
        }
        // Opened with the owner each caller passes: MapScene.loadData, SoundPlayer, DataReader (loadMap).
        assertNotNull(BattleCanvas.openResource(MapScene.class, "/sea.m"));
        for (int n = 0; n < 17; n++) {
            assertNotNull(n + ".mid", BattleCanvas.openResource(SoundPlayer.class, "/" + n + ".mid"));
        }
        // setTerrainTheme / setStageTheme: group 0 and 2 index 0-3, group 1 index 0-5.
        int[] indexes = {4, 6, 4};
        for (int g = 0; g < 3; g++) {
            for (int i = 0; i < indexes[g]; i++) {
                assertNotNull(g + "_" + i, BattleCanvas.openResource(GameCanvas.getMidlet().getClass(), "/" + g + "_" + i + ".tra"));
            }
        }
    }

    private static void all(SpriteLibrary resources) {
        for (int id = 0; id < resources.resources.length; id++) {
            resources.markRequested(id);
        }
    }

    private static void type(SpriteLibrary resources, Class type, int from, int to) {
        for (int id = from; id <= to; id++) {
            assertTrue("resource " + id + " is " + resources.getResource(id), type.isInstance(resources.getResource(id)));
        }
    }

    /** A TileMap whose every part is a SpriteFrame with an image (SpriteLayer casts them). */
    private static void frames(SpriteLibrary resources, int id) throws Exception {
        type(resources, TileMap.class, id, id);
        CellGroup[] rows = ((TileMap) resources.getResource(id)).rows;
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].cells.length; c++) {
                short[] parts = (short[]) Emulator.get(rows[r].cells[c], "layerIds");
                for (int p = 0; p < parts.length; p++) {
                    Object frame = resources.getResource(parts[p]);
                    assertTrue("part " + parts[p] + " of " + id, frame instanceof SpriteFrame);
                    assertNotNull(((SpriteFrame) frame).image.image);
                }
            }
        }
    }
}
