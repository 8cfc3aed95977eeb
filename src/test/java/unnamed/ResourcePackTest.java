package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteLibrary index + data packs, the readers, the async pass and the releases. */
public class ResourcePackTest {

    private static SpriteLibrary resources;

    @BeforeClass
    public static void boot() throws Exception {
        resources = Emulator.loaders();
    }

    /** Sync pass over the logo pack: only requested ids are read, through the names the game calls. */
    @Test
    public void syncPassReadsRequestedResources() {
        resources.busy = false;
        resources.loadPackages("/logo_d");
        resources.markRequested(0);
        resources.markRequested(2);
        resources.loadedAll = false;
        resources.reloadPackages("/logo_r");
        assertTrue(resources.busy);
        assertEquals(3, ((StringTable) resources.getResource(0)).strings.length);
        assertNull(resources.getResource(1));
        // Logo TileMap 2: two animations of one frame, each a 64x32 part at (-32,-16).
        assertEquals(2, resources.getResourceSize(2));
        assertEquals(1, resources.getResourceValue(2, 1));
        assertEquals(-32, resources.getResourceValueAt(2, 0, 0, 0));
        assertEquals(64, resources.getResourceValueAt(2, 0, 0, 2));
        assertEquals(32, resources.getResourceValueAt(2, 1, 0, 3));
        // Frames the TileMap names are requested and read in the same pass.
        assertTrue(resources.getResource(3) instanceof SpriteFrame);
        assertTrue(resources.getResource(4) instanceof SpriteFrame);
        // Not a TileMap: the count getters give 0.
        assertEquals(0, resources.getResourceSize(0));
    }

    /**
     * Async pass: GameState.update steps loadPending to the end, then ends the load and calls onLeave once;
     * a request made after the last step is read before the pass ends.
     */
    @Test
    public void asyncPassEndsInOnLeave() throws Exception {
        final int[] leaves = new int[1];
        GameState game = new GameState() {
            public void onLeave() {
                leaves[0]++;
            }
        };
        resources.busy = false;
        resources.loadDefaultPackage();
        resources.markRequested(353);
        resources.markRequested(548);
        resources.markRequested(1441);
        resources.loadedAll = true;
        resources.reloadDefaults();
        for (int i = 0; i < 1000 && resources.loadedCount < resources.requestCount + resources.loadingRequestCount; i++) {
            game.update();
        }
        resources.markRequested(357);
        for (int i = 0; i < 1000 && resources.busy; i++) {
            game.update();
        }
        assertFalse(resources.busy);
        assertFalse(resources.loadedAll);
        assertEquals(1, leaves[0]);
        assertEquals("Continue", ((StringTable) resources.getResource(353)).strings[0]);
        assertEquals(60, ((ShortGrid) resources.getResource(1441)).cells[0][0]);
        assertEquals(2, resources.getResourceSize(548));
        assertTrue(resources.getResource(frameOf(548)) instanceof SpriteFrame);
        assertTrue(resources.getResource(357) instanceof StringTable);
        assertEquals(0, resources.requestCount + resources.loadingRequestCount);
    }

    /** releaseResource drops a TileMap and the frames it requested; releaseUnused keeps what is requested. */
    @Test
    public void releases() throws Exception {
        Emulator.mainPack(new int[] {353, 548});
        int frame = frameOf(548);
        resources.releaseUnused();
        assertNotNull(resources.getResource(353));
        assertNotNull(resources.getResource(frame));
        resources.releaseResource(548);
        assertNull(resources.getResource(548));
        assertNull(resources.getResource(frame));
        assertNotNull(resources.getResource(353));
        // Requested again, both come back on the next pass.
        resources.markRequested(548);
        resources.loadedAll = false;
        resources.reloadDefaults();
        resources.busy = false;
        assertTrue(resources.getResource(frame) instanceof SpriteFrame);
    }

    private static int frameOf(int tileMap) throws Exception {
        Object layer = ((TileMap) resources.getResource(tileMap)).rows[0].cells[0];
        return ((short[]) Emulator.get(layer, "layerIds"))[0];
    }
}
