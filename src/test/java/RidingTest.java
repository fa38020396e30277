import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 11, job 1: in level 9 the hero rides the ball and the platforms, and the boulder kills.
 */
@RunWith(MidletLoaderRunner.class)
public class RidingTest {

    /**
     * Directions are the negative key codes; KEY3 is 51, the character code of '3'.
     */
    static final int UP = -1;
    static final int RIGHT = -4;
    static final int KEY3 = 51;

    /**
     * Puts the hero at (x, y), the partner just behind him, and the camera on them.
     */
    static void place(int x, int y) throws Exception {
        // setPosition takes fixed-point values, so pixel coordinates go through toFixed.
        Engine.player.setPosition(GameCanvas.toFixed(x), GameCanvas.toFixed(y));
        Engine.partner.setPosition(GameCanvas.toFixed(x - 20), GameCanvas.toFixed(y));
        Engine.anchorEntity.setFlag(0x1000000);
        // Three frames let the new positions and the camera settle before any key is pressed.
        Play.frames(3);
    }

    @Test
    public void theBallAndThePlatformsCarryTheHeroAndTheBoulderKills() throws Exception {
        // A jump beside the ball lands the hero on top; right rolls it over the spikes.
        Play.start(9);
        Engine ball = Play.actor(10);
        place(143, 167);
        Play.hold(UP, 25);
        // Standing on the ball means the hero's pixelY equals the ball's bounds[1].
        assertEquals(ball.bounds[1], Engine.player.pixelY);
        Play.hold(RIGHT, 50);
        assertTrue(ball.pixelX > 280);
        assertEquals(ball.bounds[1], Engine.player.pixelY);
        // Still 5 hearts: rolling over the spikes on the ball cost none.
        assertEquals(5, Engine.activeCount);
        // The crumbling platform holds the hero, shakes and is gone.
        place(748, 150);
        Play.frames(60);
        assertNull(Play.actor(20));
        // The platform on waypoints carries the hero across its pit.
        Play.start(9);
        place(1230, 150);
        Play.frames(90);
        assertTrue(Engine.player.pixelX > 1340);
        assertEquals(168, Engine.player.pixelY);
        // The boulder rolls to and fro in its valley, and touching it ends the hero's hearts.
        Play.start(9);
        place(528, 200);
        // This stops as soon as the hearts reach 0, after at most 60 frames.
        for (int i = 0; i < 60 && Engine.activeCount > 0; ++i) {
            Play.frames(1);
        }
        assertEquals(0, Engine.activeCount);
    }

    @Test
    public void theSwingingPlatformCarriesTheHeroOverTheFourthPit() throws Exception {
        // A jump from the left rim, made as the platform swings back left past x 1660, lands the
        // hero on its near end.
        Play.start(9);
        Engine swing = Play.actor(27);
        place(1528, 167);
        int x = swing.pixelX;
        // This waits up to 40 frames for the swing to move left, less than last frame's x, while
        // between x 1655 and 1665.
        for (int i = 0; i < 40 && !(swing.pixelX < x && swing.pixelX > 1655 && swing.pixelX < 1665); ++i) {
            x = swing.pixelX;
            Play.frames(1);
        }
        Play.hold(UP, 3);
        // It carries him to the right end of its swing, and a long jump (3 held) from there
        // comes down on the far side.
        for (int i = 0; i < 30 && swing.pixelX < 1691; ++i) {
            Play.frames(1);
        }
        assertEquals(swing.bounds[1], Engine.player.pixelY);
        Play.hold(KEY3, 20);
        // The jump is over once actionId is back to 0; wait at most 20 frames.
        for (int i = 0; i < 20 && Engine.player.actionId != 0; ++i) {
            Play.frames(1);
        }
        assertTrue(Engine.player.pixelX >= 1704);
        assertEquals(167, Engine.player.pixelY);
    }
}
