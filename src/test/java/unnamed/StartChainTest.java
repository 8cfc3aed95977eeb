package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start chain: splash end -> AppEntrance hooks -> GameCanvas.startOrResume, and the gates it meets. */
public class StartChainTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.boot();
    }

    /** finishSplash reaches GameCanvas.startOrResume/initScreen; initState's gate then stops the chain. */
    @Test
    public void finishSplashStartsGameCanvas() throws Exception {
        GameCanvas canvas = GameCanvas.getInstance();
        assertNull(canvas.surface);
        new BattleCanvas().finishSplash(); // what run() calls once the splash ends; midlet is static
        assertNotNull(canvas.surface);
        assertNotNull(canvas.font);
        assertSame(canvas.font, canvas.surface.currentFont);
        assertEquals(60, canvas.targetFps);
        // changeState(-1) is gated: no state, no loader table, the loop thread is not started.
        assertEquals(0, GameState.getInstance().state);
        assertNull(SpriteLibrary.getInstance().loaders);
        assertFalse(((Boolean) Emulator.get(canvas, "running")).booleanValue());
    }

    /** Without /_bb the gated methods stop before their work (the gate throws from hashString(null)). */
    @Test
    public void gatesStopTheirMethods() throws Exception {
        GameState game = GameState.getInstance();
        game.state = 1002;
        try {
            game.changeState(1001);
            fail("changeState passed its gate");
        } catch (NullPointerException gate) {
        }
        assertEquals(1002, game.state);
        try {
            game.createStateTable();
            fail("createStateTable passed its gate");
        } catch (NullPointerException gate) {
        }
        assertNull(SpriteLibrary.getInstance().loaders);
        game.state = 0;
    }
}
