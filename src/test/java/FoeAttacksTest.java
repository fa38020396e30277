import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 10, job 1: each foe of levels 6 and 8 attacks in its own way and costs the hero health.
 */
@RunWith(MidletLoaderRunner.class)
public class FoeAttacksTest {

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

    @Test
    public void eachFoeAttacksInItsOwnWayAndCostsHealth() throws Exception {
        for (int[] c : ATTACKS) {
            Play.start(c[0]);
            LevelFlowTest.place(c[1], c[2]);
            assertTrue("striker of " + c[1], hurtBy(c[3], c[4], 150));
            assertTrue("hit at " + c[1], Engine.activeCount < 5);
        }
    }
}
