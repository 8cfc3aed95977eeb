package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 6: every id the code requests is in the packs with the type its reader site casts to, and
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
        // Indexes the code uses without a bound check.
        assertTrue(((StringTable) resources.getResource(353)).strings.length >= 6);
        assertTrue(((StringTable) resources.getResource(357)).strings.length >= 6);
        assertTrue(((StringTable) resources.getResource(345)).strings.length >= 11);
        assertTrue(((ShortGrid) resources.getResource(1464)).cells.length >= LevelData.levelData.length - 1);
    }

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
