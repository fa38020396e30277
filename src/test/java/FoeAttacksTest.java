import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 10, job 1: each foe of levels 6 and 8 attacks in its own way and costs the hero health.
 */
@RunWith(MidletLoaderRunner.class)
public class FoeAttacksTest {

    static final int UP = -1;
    static final int RIGHT = -4;
    static final int KEY3 = 51;

    /**
     * Level, hero x and y, then the kind and action of what strikes him: the guard's blow, the
     * shooter's shot, the lobber's arc, the thrower's rock, the launcher's ball, the keeper's
     * lash, the kind-43 thrower's shot and the boomerang.
     */
    static final int[][] ATTACKS = { { 6, 230, 215, 6, 1003 }, { 6, 430, 215, 21, 1000 },
        { 6, 720, 215, 21, 1001 }, { 6, 1040, 215, 6, 1016 }, { 6, 1320, 215, 6, 1022 },
        { 6, 1680, 215, 6, 1038 }, { 8, 480, 215, 43, 1003 }, { 8, 1250, 215, 34, 1021 } };

    /**
     * An active actor of the kind in the action (any action for -1), or null.
     */
    static Engine active(int kind, int action) {
        for (Engine e = Engine.firstEntity; e != null; e = e.nextActor) {
            if (e.kind == kind && e.hasFlag(4096) && (action < 0 || e.actionId == action)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Plays until the hero loses health or the frames run out; true if the striker was seen.
     */
    static boolean hurtBy(int kind, int action, int frames) throws Exception {
        boolean seen = false;
        for (int i = 0; i < frames && Engine.activeCount == 5; ++i) {
            Play.frames(1);
            seen |= active(kind, action) != null;
        }
        return seen;
    }

    /**
     * Holds right with a jump key (up or 3) as long as a jump lasts, up to four times until the
     * hero stands at height y, then walks on: his x there, or -1 if he never got up.
     */
    static int climb(int key, int y) throws Exception {
        for (int i = 0; i < 4 && Engine.player.pixelY != y; ++i) {
            GloftASTC.screen.keyPressed(RIGHT);
            Play.hold(key, 20);
            GloftASTC.screen.keyReleased(RIGHT);
            Play.frames(4);
        }
        Play.hold(RIGHT, 6);
        return Engine.player.pixelY == y ? Engine.player.pixelX : -1;
    }

    /**
     * Issue 20: the shooter and the lobber of level 6 keep their posts. A hero who walks into the
     * ditch (x 456-503) jumps out onto its far rim, which the shooter (x 560) no longer holds; one
     * below the lobber's block (x 780-839) jumps onto it beside the lobber (x 828), which no
     * longer walks to the block's edge.
     */
    @Test
    public void theHeroClimbsOutOfTheDitchAndOntoTheLobbersBlock() throws Exception {
        Play.start(6);
        LevelFlowTest.place(430, 215);
        Play.hold(RIGHT, 12);
        Play.frames(30);
        assertEquals(227, Engine.player.pixelY);
        assertTrue(climb(KEY3, 215) > 515);
        assertEquals(560, Play.actor(11).pixelX);
        Play.start(6);
        LevelFlowTest.place(760, 215);
        Play.frames(40);
        int x = climb(UP, 179);
        assertTrue(x > 779 && x < 828);
    }

    @Test
    public void eachFoeAttacksInItsOwnWayAndCostsHealth() throws Exception {
        for (int[] c : ATTACKS) {
            Play.start(c[0]);
            LevelFlowTest.place(c[1], c[2]);
            assertTrue("striker of " + c[1], hurtBy(c[3], c[4], 150));
            assertTrue("hit at " + c[1], Engine.activeCount < 5);
        }
    }

    /**
     * The keeper (x 1760) faces the hero on its left and charges at him, not away from him.
     */
    @Test
    public void theKeeperChargesTheWayItFaces() throws Exception {
        Play.start(6);
        LevelFlowTest.place(1680, 215);
        Engine keeper = Play.actor(16);
        for (int i = 0; i < 60 && keeper.actionId != 1038; ++i) {
            Play.frames(1);
        }
        int x = keeper.pixelX;
        Play.frames(10);
        assertTrue(keeper.hasFlag(1));
        assertTrue(keeper.pixelX < x - 10);
    }
}
