import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 11, job 3: in level 10 a lever lifts its platform, a support lets the hero sink
 * through, mud slows him, pads and the partner boost send him higher than a jump, and the crusher
 * drops on him.
 */
@RunWith(MidletLoaderRunner.class)
public class MechanismsTest {

    /**
     * 48 and 51 are the MIDP key codes of keys 0 and 3, and 53 is that of key 5.
     */
    static final int UP = -1;
    static final int RIGHT = -4;
    static final int FIRE = 53;
    static final int KEY0 = 48;
    static final int KEY3 = 51;

    /**
     * The highest point (smallest y) the hero's feet reach in the given frames.
     */
    static int peak(int frames) throws Exception {
        // Starting from the current y means the result is never below where the hero began.
        int top = Engine.player.pixelY;
        for (int i = 0; i < frames; ++i) {
            Play.frames(1);
            top = Math.min(top, Engine.player.pixelY);
        }
        return top;
    }

    @Test
    public void leversSupportsMudPadsBoostAndCrusherActOnTheHero() throws Exception {
        // Fire at the lever sends its platform up to the shelf.
        Play.start(10);
        Engine platform = Play.actor(52);
        RidingTest.place(350, 167);
        Play.hold(FIRE, 1);
        Play.frames(40);
        // bounds[1] under 80 means the platform has risen to the shelf.
        assertTrue(platform.bounds[1] < 80);
        // The support over the shelf's gap holds the hero, who sinks through it.
        RidingTest.place(550, 60);
        Play.frames(10);
        int held = Engine.player.pixelY;
        assertTrue(held < 80);
        Play.frames(30);
        // Sinking more than 20 px in 30 frames shows the support lets him through rather than
        // holding him.
        assertTrue(Engine.player.pixelY > held + 20);
        // In the mud the hero walks at half speed.
        RidingTest.place(790, 167);
        Play.hold(RIGHT, 20);
        // At full speed 20 frames would carry him at least 40 px.
        assertTrue(Engine.player.pixelX < 790 + 40);
        // A held jump stays below the block's top (y 72); a pad bounces the hero above it.
        Play.start(10);
        RidingTest.place(900, 167);
        GloftASTC.screen.keyPressed(UP);
        // Even a held jump peaks below y 80, under the block's top at 72.
        assertTrue(peak(30) > 80);
        GloftASTC.screen.keyReleased(UP);
        RidingTest.place(958, 120);
        assertTrue(peak(40) < 72);
        // Key 0 in the trigger before the wall: the partner boosts the hero over it.
        Play.start(10);
        RidingTest.place(170, 167);
        Play.frames(20);
        Play.hold(KEY0, 1);
        assertTrue(peak(30) < 72);
        // The crusher drops on the hero under it.
        RidingTest.place(1320, 167);
        Play.frames(10);
        // Health below its full 5 shows the crusher hit.
        assertTrue(Engine.activeCount < 5);
    }

    @Test
    public void theMudHoldsThePartnerByItsOwnPlace() throws Exception {
        // The hero jumps out of the mud (3): the partner still sinks in it, then jumps after him
        // and is free of it in the air while the hero sinks again.
        Play.start(10);
        RidingTest.place(830, 167);
        Play.frames(20);
        Play.hold(KEY3, 1);
        Play.frames(2);
        assertTrue(Engine.player.pixelY < 160 && Engine.partner.hasStateBit(16777216));
        Play.frames(10);
        assertTrue(Engine.partner.pixelY < 160 && !Engine.partner.hasStateBit(16777216));
    }

    @Test
    public void thePadDropsACoinForTheCounter() throws Exception {
        // A jump onto the pad at x 958 drops a coin; the hero picks it up and the counter counts it.
        Play.start(10);
        RidingTest.place(935, 167);
        Play.hold(KEY3, 1);
        // Sixty frames leave time for the coin to drop and be picked up.
        Play.frames(60);
        assertTrue(Engine.coinCount > 0);
    }
}
