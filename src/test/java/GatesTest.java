import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 9, job 3: level 4's gates open by the crank and by the item that flies to the HUD.
 */
@RunWith(MidletLoaderRunner.class)
public class GatesTest {

    static final int RIGHT = -4;
    static final int FIRE = 53;

    @Test
    public void theCrankOpensOneGateAndTheItemTheOther() throws Exception {
        Play.start(4);
        PickupsTest.place(940);
        Play.hold(RIGHT, 3);
        assertSame(Play.actor(30), Engine.player.target);
        int view = Engine.originX;
        // Quick taps fill the bar; the camera travels to the rising gate, then control returns.
        for (int i = 0; i < 16; ++i) {
            Play.hold(FIRE, 1);
        }
        assertEquals(1005, Play.actor(30).actionId);
        assertTrue(Engine.player.hasStateBit(2));
        Play.frames(40);
        assertEquals(1006, Play.actor(31).actionId);
        assertTrue(Engine.originX > view + 100);
        assertFalse(Engine.player.hasStateBit(2));
        // The second gate holds the hero until crate 23's item has flown to the HUD.
        Engine gate = Play.actor(32);
        PickupsTest.place(1290);
        Play.hold(RIGHT, 20);
        assertTrue(Engine.player.pixelX < gate.bounds[0]);
        assertEquals(1000, gate.actionId);
        BreakablesTest.strike(Play.actor(23));
        Play.frames(30);
        assertTrue(Engine.player.hasStateBit(16));
        // It rises for two seconds and holds until it is up.
        PickupsTest.place(1290);
        Play.hold(RIGHT, 60);
        assertEquals(1006, gate.actionId);
        assertTrue(Engine.player.pixelX > gate.bounds[2]);
    }
}
