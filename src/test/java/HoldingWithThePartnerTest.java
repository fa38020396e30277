import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 4 on level 12: at the boulder (kind 41, push gauge) fire makes both heroes hold it; tapping
 * fire fills the gauge until the boulder rolls aside, and when the tapping stops the gauge runs
 * out and they let go.
 */
@RunWith(MidletLoaderRunner.class)
public class HoldingWithThePartnerTest {

    /**
     * 53 is the MIDP key code of the 5 key; DOWN is this device's code for the down direction.
     */
    static final int DOWN = -2;
    static final int FIRE = 53;

    /** Walks the hero into the boulder and takes hold of it with the partner. */
    static void holdOn() throws Exception {
        // DOWN stays pressed through the fire tap, so the hero is still pressing into the boulder
        // when fire takes hold of it.
        GloftASTC.screen.keyPressed(DOWN);
        Play.frames(10);
        Play.hold(FIRE, 1);
        GloftASTC.screen.keyReleased(DOWN);
        Play.frames(1);
    }

    @Test
    public void theHeroesHoldTheBoulderTogetherAndPushItAside() throws Exception {
        Play.start(12);
        Engine boulder = (Engine) GameScreen.scriptCache.get(Integer.valueOf(20));
        Engine.player.setPosition(GameCanvas.toFixed(234), GameCanvas.toFixed(200));
        Play.frames(10);
        holdOn();
        assertEquals(47, Engine.player.actionId);
        assertEquals(47, Engine.partner.actionId);
        // no tapping: the gauge runs out and both let go
        Play.frames(20);
        assertEquals(0, Engine.player.actionId);
        assertEquals(1011, boulder.actionId);
        holdOn();
        // Taps alternate one frame down and one frame up and stop once the boulder leaves 1011.
        // The 30-tap limit turns a gauge that never fills into a failed assert rather than an
        // endless loop.
        for (int i = 0; i < 30 && boulder.actionId == 1011; ++i) {
            Play.hold(FIRE, 1);
            Play.frames(1);
        }
        assertEquals(1012, boulder.actionId);
        assertTrue(Engine.player.actionId != 47 && Engine.partner.actionId != 47);
        Play.frames(10);
        // Walking down past y 240 shows the boulder's old place is now open.
        Play.hold(DOWN, 12);
        assertTrue(Engine.player.pixelY > 240);
    }
}
