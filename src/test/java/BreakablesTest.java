import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 9, job 2: level 4's crates and box break under the hero's attack and drop their items.
 */
@RunWith(MidletLoaderRunner.class)
public class BreakablesTest {

    static final int FIRE = 53;

    /**
     * Attacks from 20 pixels left of the actor, facing it once the last swing is over, until it
     * starts to break.
     */
    static void strike(Engine target) throws Exception {
        Play.frames(10);
        PickupsTest.place(target.pixelX - 20);
        Play.hold(-4, 1);
        Play.frames(10);
        Play.hold(FIRE, 1);
        for (int i = 0; i < 10 && target.actionId != 1001; ++i) {
            Play.frames(1);
        }
        assertEquals(1001, target.actionId);
    }

    @Test
    public void cratesAndTheBoxBreakAndDrop() throws Exception {
        Play.start(4);
        // Crate 20 drops the pickup that appears with a puff: a heart, then a pickup.
        strike(Play.actor(20));
        assertNotNull(PickupsTest.near(23, 660));
        Engine drop = PickupsTest.near(10, 660);
        assertEquals(1007, drop.actionId);
        assertEquals(7, drop.animator.getSequenceIndex());
        PickupsTest.place(500);
        Play.frames(12);
        assertNull(Play.actor(20));
        assertEquals(1000, drop.actionId);
        // Crate 21 drops a bouncing coin.
        strike(Play.actor(21));
        assertNotNull(PickupsTest.near(16, 720));
        // The box leaves no drop of its own: the trigger watching it brings out the parked key.
        Engine key = Play.actor(27);
        assertEquals(2048, key.flags & 2048);
        strike(Play.actor(25));
        Play.frames(12);
        assertNull(Play.actor(25));
        assertFalse(key.hasFlag(2048));
    }
}
