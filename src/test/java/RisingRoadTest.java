import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 14, job 1: on level 11 the road rises under the single hero, who walks, turns and skids,
 * jumps off a ramp, is pulled by a whirlpool, and strikes the nearest flyer or shooter.
 */
@RunWith(MidletLoaderRunner.class)
public class RisingRoadTest {

    /**
     * Directions are negative key codes; FIRE is 53, the character code of '5'.
     */
    static final int UP = -1;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;

    @Test
    public void theRoadRisesAndTheHeroWalksTurnsAndSkids() throws Exception {
        Play.start(11);
        // The hero starts at the foot of the road with the view on him.
        assertEquals(36, Engine.player.kind);
        assertTrue(Engine.player.pixelY > 1380);
        // originY is the top of the view, which starts low, with the hero near the foot of the
        // road.
        assertTrue(Engine.originY > 1150);
        int top = Engine.originY;
        int y = Engine.player.pixelY;
        Play.frames(15);
        // With no key pressed, both the view and the hero rise more than 20 px in 15 frames.
        assertTrue(Engine.originY < top - 20);
        assertTrue(Engine.player.pixelY < y - 20);
        GloftASTC.screen.keyPressed(RIGHT);
        Play.frames(2);
        // After 2 frames of Right held, the hero is in action 209.
        assertEquals(209, Engine.player.actionId);
        Play.frames(20);
        assertEquals(6, Engine.player.animator.getSequenceIndex());
        // Left while running right: the hero turns and skids on to the right.
        int x = Engine.player.pixelX;
        GloftASTC.screen.keyPressed(LEFT);
        Play.frames(4);
        // Action 208 is the skid, and the hero still goes on more than 4 px to the right.
        assertEquals(208, Engine.player.actionId);
        assertTrue(Engine.player.pixelX > x + 4);
        // Keys are released so none is still held when the next test starts.
        GloftASTC.screen.keyReleased(LEFT);
        GloftASTC.screen.keyReleased(RIGHT);
    }

    /**
     * Issue 17: after a turn the skid went on with no key held, and the narrows' wall pushed the
     * hero out through the road's wall. With no key after the tap, then with Left held.
     */
    @Test
    public void theSkidDiesDownAndTheHeroStaysOnTheRoad() throws Exception {
        // On pass 0 Left is only tapped; on pass 1 it stays held until the end.
        for (int held = 0; held < 2; ++held) {
            Play.start(11);
            GloftASTC.screen.keyPressed(RIGHT);
            Play.frames(24);
            GloftASTC.screen.keyReleased(RIGHT);
            GloftASTC.screen.keyPressed(LEFT);
            Play.frames(5);
            if (held == 0)
                GloftASTC.screen.keyReleased(LEFT);
            int x = 0;
            for (int i = 0; i < 150; ++i) {
                Play.frames(1);
                int y = Engine.player.pixelY;
                // x is taken at frame 20; with no key held it must not have changed by frame 40.
                if (i == 20)
                    x = Engine.player.pixelX;
                // With no key the skid is over by then; on the road, and in the narrows' gap.
                assertTrue(held == 1 || i != 40 || Engine.player.pixelX == x);
                // The road's walls keep x strictly between 24 and 312.
                assertTrue(Engine.player.pixelX > 24 && Engine.player.pixelX < 312);
                // Between y 1032 and 1079 lies the narrows, whose gap allows only x from 121 to
                // 215.
                assertTrue(y < 1032 || y > 1079 || Engine.player.pixelX > 120 && Engine.player.pixelX < 216);
            }
            GloftASTC.screen.keyReleased(LEFT);
        }
    }

    @Test
    public void aRampJumpsTheObstaclesAndAWhirlpoolPulls() throws Exception {
        Play.start(11);
        Play.place(Engine.player, 168, 1150);
        GloftASTC.screen.keyPressed(UP);
        boolean jumped = false;
        for (int i = 0; i < 40; ++i) {
            Play.frames(1);
            // Action 202 may last only some frames, so any frame showing it counts as the jump.
            jumped |= Engine.player.actionId == 202;
        }
        assertTrue(jumped);
        // Over the obstacles beyond the ramp, none touched.
        assertEquals(5, Engine.activeCount);
        // Actor 16 is still in action 1000, so it was not touched.
        assertEquals(1000, Play.actor(16).actionId);
        // The whirlpool at x 100 takes hold and draws him to the left.
        Play.frames(10);
        // Action 212 is the whirlpool's hold on the hero.
        assertEquals(212, Engine.player.actionId);
        int x = Engine.player.pixelX;
        Play.frames(10);
        assertTrue(Engine.player.pixelX < x - 8);
        GloftASTC.screen.keyReleased(UP);
    }

    @Test
    public void fireStrikesTheNearestFlyerOrShooter() throws Exception {
        Play.start(11);
        Play.place(Engine.player, 150, 1300);
        Play.frames(2);
        Engine flyer = Play.actor(20);
        Engine shooter = Play.actor(40);
        // The shooter stands 26 px to the left at the hero's height, and the flyer 80 px to the
        // right, so the shooter is nearer.
        Play.place(shooter, 124, Engine.player.pixelY);
        Play.place(flyer, 230, Engine.player.pixelY - 14);
        Play.frames(1);
        Play.hold(FIRE, 1);
        Play.frames(3);
        // The shooter is struck, action 1044, while the flyer stays in 1000.
        assertEquals(1044, shooter.actionId);
        assertEquals(1000, flyer.actionId);
        // Now the flyer is the nearest; the hero turns to strike it.
        Play.frames(6);
        Play.place(flyer, 190, Engine.player.pixelY - 14);
        Play.frames(1);
        Play.hold(FIRE, 1);
        Play.frames(3);
        assertEquals(1003, flyer.actionId);
        // Still 5 hearts after both strikes.
        assertEquals(5, Engine.activeCount);
    }
}
