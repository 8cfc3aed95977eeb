package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Logo (1002), sound prompt (1001), loading screen (GameScreen 1), music; each up to its gate. */
public class TitleScreensTest {

    private static GameScreen screen;
    private static SpriteLibrary resources;
    private static Image image;

    @BeforeClass
    public static void boot() throws Exception {
        // The start chain up to initState's gate (targetFps, surface), then loadAssets' work.
        Emulator.Midlet midlet = Emulator.boot();
        GameCanvas.getInstance().startOrResume(midlet);
        resources = Emulator.loaders();
        screen = (GameScreen) GameState.getInstance();
        setField("screenWidth", 240);
        setField("screenHeight", 320);
        image = Image.createImage(240, 320);
        GameCanvas.getInstance().surface.graphics = image.getGraphics();
    }

    @Test
    public void logoAnimationRunsToItsGate() {
        enter(1002);
        screen.update(); // ends the logo pack's load (paintOverlay needs state 1's bar images)
        assertFalse(resources.busy);
        step(3);
        assertEquals(0x2050C0, centre()); // animation 0
        screen.pressKey(-6); // left soft skips to the end of the animation
        screen.update();
        assertEquals(2000 / 60 + 1, screen.timer);
        assertEquals(0xC05020, centre()); // animation 1
        try {
            step(100);
            fail("changeState(1001) passed its gate");
        } catch (NullPointerException gate) {
        }
        assertEquals(1001, screen.timer);
        assertEquals(1002, screen.state);
    }

    @Test
    public void soundPromptStopsAtItsGate() {
        resources.busy = false;
        screen.hintShown = false;
        enter(1001);
        assertNotNull(screen.logoImage.image);
        assertEquals(0x806040, centre());
        screen.pressKey(-6);
        try {
            screen.update();
            fail("updateLogo passed its gate");
        } catch (NullPointerException gate) {
        }
        assertFalse(screen.hintShown);
        assertEquals(1001, screen.state);
    }

    @Test
    public void loadingScreenStepsToItsGate() throws Exception {
        resources.busy = false;
        enter(1);
        gated(); // step 1: createStateTable; the rest of the step:
        Emulator.loaders();
        MapLayer.setTileSet(new ValueBox[] {new ValueBox()});
        screen.afterTick(); // step 2: main index
        assertTrue(resources.resources.length > 1466);
        screen.afterTick(); // step 3: sync pass, then the loop ends the load
        assertTrue(resources.busy);
        screen.update();
        assertFalse(resources.busy);
        screen.afterTick(); // step 4: every module
        assertNotNull(Emulator.get(screen, "session"));
        int requests = resources.requestCount;
        gated(); // step 5: 397, then MapScene.enter's gate
        assertEquals(requests + 1, resources.requestCount);
        screen.afterTick(); // step 6: BattleCanvas.preloadResources
        assertEquals(requests + 16, resources.requestCount);
        gated(); // step 7: changeState(100)
        assertEquals(1, screen.state);
        assertEquals(7, ((Integer) Emulator.get(screen, "stepIndex")).intValue());
    }

    @Test(timeout = 20000)
    public void musicPlaysOnlyWhenSoundIsOn() throws Exception {
        screen.hintShown = false;
        screen.playMusic(1, true, true);
        assertNull(Play.track(1));
        // MicroEmulator's MIDI player needs an audio line (README: ALSA_CONFIG_PATH).
        screen.hintShown = true; // what the sound prompt sets after its gate
        screen.playMusic(1, true, true);
        assertTrue(SoundManager.isPlaying(1));
        GameScreen.stopMusic();
        assertFalse(SoundManager.isPlaying(1));
        SoundManager.releaseAll();
    }

    /** changeState's work after its gate. */
    private static void enter(int state) {
        screen.state = state;
        screen.updateState();
        screen.lastState = state;
    }

    private static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            screen.update();
            screen.render(GameCanvas.getInstance().surface);
        }
    }

    private static void gated() {
        try {
            screen.afterTick();
            fail("a gated step passed");
        } catch (NullPointerException gate) {
        }
    }

    private static int centre() {
        screen.render(GameCanvas.getInstance().surface);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 120, 160, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static void setField(String name, int value) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(screen, value);
    }
}
