import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Jobs 4 and 7: the phone's pause, resume and exit, and the sounds Engine asks for.
 */
@RunWith(MidletLoaderRunner.class)
public class LifecycleTest {

    @Test
    public void soundPlaysOnAChannelAndThePauseStopsIt() throws Exception {
        Play.start(0);
        GameScreen.playSound(11);
        // The sound worker starts it on one of its passes; the pause stops it at once, or on the
        // worker's next pass when the worker is in a pass (the sound itself lasts over 3 s).
        for (int i = 0; i < 100 && !AudioSpriteManager.isChannelPlaying(1); ++i) {
            Thread.sleep(10);
        }
        assertEquals(11, AudioSpriteManager.getChannelSound(1));
        assertTrue(AudioSpriteManager.isChannelPlaying(1));
        Play.midlet.pauseApp();
        // Polls for up to 1 s (100 x 10 ms), long enough for the worker's next pass.
        for (int i = 0; i < 100 && AudioSpriteManager.isChannelPlaying(1); ++i) {
            Thread.sleep(10);
        }
        assertFalse(AudioSpriteManager.isChannelPlaying(1));
        // Play.midlet is shared, so it is resumed for the tests that follow.
        Play.midlet.startApp();
    }

    @Test
    public void pauseStopsTheFramesResumeGoesOnAndExitEnds() throws Exception {
        Play.start(0);
        Play.midlet.pauseApp();
        int frame = GameCanvas.frameCount;
        // These paints still move Play's clock by 198 ms, but frameCount must not change while
        // paused.
        Play.frames(3);
        assertEquals(frame, GameCanvas.frameCount);
        Thread.sleep(300);
        // Back from the pause, the first frame does not take the pause as elapsed time.
        Play.midlet.startApp();
        // paint is called directly rather than through Play.frames, so the clock does not move for
        // this frame. frameElapsed under 100 therefore means the paused 198 ms were not counted.
        GloftASTC.screen.paint(Play.screen.getGraphics());
        assertEquals(frame + 1, GameCanvas.frameCount);
        assertTrue(GameCanvas.frameElapsed < 100);
        Play.midlet.destroyApp(true);
        // Exiting empties the actor cache.
        assertNull(GameScreen.scriptCache.get(Integer.valueOf(3)));
        assertTrue(Play.ended());
    }
}
