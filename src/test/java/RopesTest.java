import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 11, job 2: in level 9 the hero hangs on the rope and goes hand over hand, lets go,
 * climbs the pole over its top and slides down the zip-line.
 */
@RunWith(MidletLoaderRunner.class)
public class RopesTest {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final int KEY3 = 51;

    /**
     * The hero's animation sequence, which tells hanging (73) from sliding (71).
     */
    static int sequence() {
        return Engine.player.animator.getSequenceIndex();
    }

    @Test
    public void ropePoleAndZipLineHoldAndMoveTheHero() throws Exception {
        // A jump from the valley's rim catches the rope: the hero hangs, then goes hand over hand.
        Play.start(9);
        RidingTest.place(455, 167);
        // KEY3 held for 22 frames is the long jump that reaches the rope.
        Play.hold(KEY3, 22);
        assertEquals(73, sequence());
        // The hero hangs from the rope at y 108.
        assertEquals(108, Engine.player.pixelY);
        Play.hold(RIGHT, 20);
        assertTrue(Engine.player.pixelX > 520);
        // Down lets go: the hero drops into the valley.
        Play.hold(DOWN, 1);
        Play.frames(10);
        // Below y 170 means he is down in the valley, lower than the rim at 167.
        assertTrue(Engine.player.pixelY > 170);
        // Up beside the pole catches it; held, the hero climbs to its top and hops onto the floor
        // above.
        Play.start(9);
        RidingTest.place(1800, 167);
        // 45 frames of Up climb the pole, and 25 more let him hop over its top.
        Play.hold(UP, 45);
        Play.frames(25);
        assertEquals(0, Engine.player.actionId);
        // y 72 or less means he is on the high floor.
        assertTrue(Engine.player.pixelY <= 72);
        // Off the high floor's end the hero catches the zip-line and slides down to the ground.
        RidingTest.place(2140, 71);
        Play.hold(RIGHT, 10);
        Play.frames(8);
        assertEquals(71, sequence());
        Play.frames(30);
        assertTrue(Engine.player.pixelX > 2250);
        // y 167 is the ground.
        assertEquals(167, Engine.player.pixelY);
    }

    @Test
    public void downLetsGoOnTheRopesRightPart() throws Exception {
        // Down held at x 550 or more lets go for good: the hero is not caught again and falls.
        Play.start(9);
        RidingTest.place(455, 167);
        Play.hold(KEY3, 22);
        GloftASTC.screen.keyPressed(RIGHT);
        // This moves right until x reaches 550, for at most 60 frames.
        for (int i = 0; i < 60 && Engine.player.pixelX < 550; ++i) {
            Play.frames(1);
        }
        GloftASTC.screen.keyReleased(RIGHT);
        Play.frames(1);
        // He is still on the rope, short of x 576.
        assertTrue(Engine.player.pixelX >= 550 && Engine.player.pixelX < 576);
        assertEquals(73, sequence());
        // Ten frames of Down held leave him in the valley instead of being caught again.
        Play.hold(DOWN, 10);
        assertTrue(Engine.player.pixelY > 170);
    }
}
