import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 9, job 4: level 5's triggers start, stop and walk actors; its areas hold the player,
 * steer the camera and fire; its hints show.
 */
@RunWith(MidletLoaderRunner.class)
public class TriggersAndAreasTest {

    /**
     * Key codes as in TopDownFoesTest.
     */
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * Places the hero in a camera area; the area takes the camera on the first frame there, so
     * the snap is asked of it again.
     */
    static void enter(int x) throws Exception {
        PickupsTest.place(x);
        Play.frames(1);
        // The second place snaps the hero back after the area's first frame has moved him.
        PickupsTest.place(x);
    }

    @Test
    public void triggersStartStopPowerAndWalk() throws Exception {
        Play.start(5);
        Engine coin = Play.actor(15);
        Engine sign = Play.actor(16);
        // Flag 2048 is set on both at the start. The trigger at 400 clears it, and the one past
        // 610 sets it again.
        assertTrue(coin.hasFlag(2048) && sign.hasFlag(2048));
        PickupsTest.place(400);
        Play.hold(RIGHT, 8);
        assertFalse(coin.hasFlag(2048) || sign.hasFlag(2048));
        PickupsTest.place(610);
        Play.hold(RIGHT, 10);
        assertTrue(sign.hasFlag(2048) && Play.actor(18).hasFlag(2048));
        // The power-up lets the hero run, past the walking speed of 3 pixels a frame.
        enter(1320);
        Play.hold(RIGHT, 8);
        Play.frames(20);
        // State bit 128 is the power-up's effect.
        assertTrue(Engine.player.hasStateBit(128));
        int x = Engine.player.pixelX;
        Play.hold(RIGHT, 15);
        // Walking covers 15 × 3 = 45 pixels in 15 frames, so more than 50 means he ran.
        assertTrue(Engine.player.pixelX - x > 50);
        // The last trigger walks the hero along the waypoints' line, through the exit.
        PickupsTest.place(1620);
        Play.hold(RIGHT, 12);
        // gamePhase 3 holds while the hero is walked along the waypoints.
        assertEquals(3, GameScreen.gamePhase);
        assertSame(Play.actor(31), Engine.player.target);
        // Screen pixels are level pixels less the origin. The white line is checked one pixel
        // above y 215.
        assertEquals(0xFFFFFF, Play.pixel(1700 - Engine.originX, 215 - Engine.originY - 1));
        // Waits at most 80 frames for the exit to change level.
        for (int i = 0; i < 80 && GameScreen.levelIndex == 5; ++i) {
            Play.frames(1);
        }
        assertTrue(GameScreen.levelIndex != 5);
    }

    @Test
    public void areasHoldSteerAndFireAndHintsShow() throws Exception {
        Play.start(5);
        Engine hint = Play.actor(10);
        assertTrue(hint.hasFlag(32));
        PickupsTest.place(160);
        Play.frames(2);
        assertFalse(hint.hasFlag(32));
        // Entering the first area plays its sound once; leaving the second brings the heart back.
        PickupsTest.place(215);
        Play.frames(2);
        // The sound actor (11) is gone after the first entry.
        assertNull(Play.actor(11));
        PickupsTest.place(330);
        Play.frames(30);
        assertNull(Play.actor(12));
        PickupsTest.place(420);
        Play.frames(2);
        // The heart (actor 12) is removed inside the second area and comes back once the hero
        // leaves.
        assertNotNull(Play.actor(12));
        // The wall keeps the hero in until both boxes are broken.
        PickupsTest.place(630);
        Play.hold(LEFT, 20);
        // The wall stops him at x 600.
        assertEquals(600, Engine.player.pixelX);
        BreakablesTest.strike(Play.actor(21));
        BreakablesTest.strike(Play.actor(22));
        Play.frames(12);
        // Twelve frames after both boxes break, the wall (actor 20) is gone.
        assertNull(Play.actor(20));
        PickupsTest.place(630);
        Play.hold(LEFT, 30);
        assertTrue(Engine.player.pixelX < 600);
        // The checkpoint shows it was reached.
        PickupsTest.place(900);
        Play.frames(3);
        assertEquals(2, Play.actor(25).animator.getSequenceIndex());
        // The clamp holds the view on its room, the pin keeps the hero 40 pixels from the left.
        enter(1000);
        Play.frames(2);
        // The clamp holds the origin at 960, even after 30 frames of walking right.
        assertEquals(960, Engine.originX);
        Play.hold(RIGHT, 30);
        assertEquals(960, Engine.originX);
        // He skids to a stand before he is put in the next area.
        for (int i = 0; i < 20 && Engine.player.actionId != 0; ++i) {
            Play.frames(1);
        }
        enter(1300);
        Play.frames(2);
        assertEquals(40, Engine.player.pixelX - Engine.originX);
    }
}
