import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 10, job 3: each hazard of levels 7 and 8 hurts or tosses the hero on its own cycle.
 */
@RunWith(MidletLoaderRunner.class)
public class HazardsTest {

    /**
     * Level, hero x and y, the hazard's id and the action it hurts in, and the hero's action
     * after the hit (110 tossed, -1 any): the spring, a block, the spike and a spike of the grid
     * when they are out, the leaper, the chain, the hopper, the darting and the flying hazard, the
     * vertical mover, the shuttle and the patroller on its nodes.
     */
    static final int[][] HAZARDS = { { 7, 380, 191, 11, 0, 110 }, { 7, 580, 160, 13, -1, 110 },
        { 7, 780, 191, 15, 1001, -1 }, { 7, 916, 191, 101, 1001, -1 }, { 7, 1182, 215, 17, -1, -1 },
        { 7, 1440, 191, 18, 0, -1 }, { 7, 1585, 191, 19, 0, -1 }, { 7, 1700, 191, 20, 1004, -1 },
        { 7, 1900, 191, 21, 1001, -1 }, { 8, 760, 215, 12, -1, -1 }, { 8, 1040, 215, 13, -1, -1 },
        { 8, 1620, 215, 16, 0, -1 } };

    @Test
    public void eachHazardHurtsOrTossesOnItsCycle() throws Exception {
        for (int[] c : HAZARDS) {
            Play.start(c[0]);
            LevelFlowTest.place(c[1], c[2]);
            Engine hazard = (Engine) GameScreen.scriptCache.get(Integer.valueOf(c[3]));
            boolean off = false;
            for (int i = 0; i < 200 && Engine.activeCount == 5; ++i) {
                off |= hazard.actionId != c[4];
                Play.frames(1);
            }
            assertTrue("hurt at " + c[1], Engine.activeCount < 5);
            if (c[4] > 0) {
                // It spent a while in its other states without harm, and struck in this one.
                assertTrue(off);
                assertEquals(c[4], hazard.actionId);
            }
            if (c[5] > 0) {
                assertEquals(c[5], Engine.player.actionId);
            }
        }
    }
}
