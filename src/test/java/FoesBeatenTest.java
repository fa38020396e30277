import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 10, job 2: each foe that can be beaten takes the hero's blows, is beaten and drops what
 * it drops; the kind-8 pursuer also lets out the actor it hides.
 */
@RunWith(MidletLoaderRunner.class)
public class FoesBeatenTest {

    static final int FIRE = 53;
    static final int LEFT = -3;

    /**
     * Level, foe id, and the kind of its drop (0 none; 10 a heart, 16 a coin): the guard, shooter,
     * lobber, thrower, launcher and keeper (kind 6), the two pursuers (kind 8), level 7's walker,
     * the boomerang thrower and the kind-43 thrower and walker.
     */
    static final int[][] FOES = { { 6, 10, 16 }, { 6, 11, 10 }, { 6, 12, 16 }, { 6, 14, 10 },
        { 6, 15, 16 }, { 6, 16, 10 }, { 6, 17, 16 }, { 6, 21, 16 }, { 7, 12, 16 }, { 8, 15, 0 },
        { 8, 11, 0 }, { 8, 10, 0 } };

    static int count(int kind) {
        int n = 0;
        for (Engine e = Engine.firstEntity; e != null; e = e.nextActor) {
            n += e.kind == kind ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eachFoeIsBeatenAndDropsItsItem() throws Exception {
        for (int[] c : FOES) {
            Play.start(c[0]);
            Integer id = Integer.valueOf(c[1]);
            int drops = c[2] == 0 ? 0 : count(c[2]);
            for (int i = 0; i < 60 && GameScreen.scriptCache.get(id) != null; ++i) {
                Engine foe = (Engine) GameScreen.scriptCache.get(id);
                // The hero stands just right of the foe, turns to it and strikes.
                LevelFlowTest.place(foe.bounds[2] + 12, foe.pixelY);
                Engine.activeCount = 5;
                Play.hold(LEFT, 1);
                Play.hold(FIRE, 1);
                Play.frames(4);
            }
            assertNull("foe " + c[1], GameScreen.scriptCache.get(id));
            assertEquals("drop of " + c[1], drops + (c[2] == 0 ? 0 : 1), c[2] == 0 ? 0 : count(c[2]));
            if (c[1] == 17) {
                // The pursuer hid the walker 18, which is now in play.
                assertFalse(((Engine) GameScreen.scriptCache.get(Integer.valueOf(18))).hasFlag(2048));
            }
        }
    }
}
