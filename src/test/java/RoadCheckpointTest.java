import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 14, job 3: on level 11 the checkpoint line saves, a death stops the road, fades and
 * restarts at the checkpoint, and the exit gives the power-up and leads to the next level.
 */
@RunWith(MidletLoaderRunner.class)
public class RoadCheckpointTest {

    static final int UP = -1;

    @Test
    public void deathStopsTheRoadAndRestartsAtTheCheckpoint() throws Exception {
        Play.start(11);
        Play.place(Engine.player, 168, 740);
        Play.frames(30);
        // Crossing the checkpoint line writes the save: byte 27 of the record in the only store
        // holds the level, 11.
        assertEquals(11, GameCanvas.readRecord(RecordStore.listRecordStores()[0])[27]);
        // activeCount is the hero's hearts; setting it to 0 kills him.
        Engine.activeCount = 0;
        Play.frames(2);
        // Action 54 is the death.
        assertEquals(54, Engine.player.actionId);
        int top = Engine.originY;
        Play.frames(10);
        // The road has stopped: the top of the view does not move.
        assertEquals(top, Engine.originY);
        // 2.1 s after the death the view has begun to fade, and after 3 s the level starts again.
        Engine.deathTime = Play.clock - 2100;
        Play.frames(10);
        // phaseStep 8 means the fade has begun.
        assertEquals(8, GameScreen.phaseStep);
        Engine.deathTime = Play.clock - 3000;
        Play.frames(2);
        // The restart refills the hearts to 5.
        assertEquals(5, Engine.activeCount);
        assertEquals(36, Engine.player.kind);
        assertEquals(168, Engine.player.pixelX);
        // The restart puts him within 8 px of y 680, the checkpoint.
        assertTrue(Math.abs(Engine.player.pixelY - 680) < 8);
        // A ramp jump after the restart, which has no partner.
        assertNull(Engine.partner);
        // Actor 14, the ramp, is put 10 px above the hero so that Up jumps from it.
        Play.place(Play.actor(14), 168, Engine.player.pixelY - 10);
        GloftASTC.screen.keyPressed(UP);
        Play.frames(6);
        GloftASTC.screen.keyReleased(UP);
        assertEquals(201, Engine.player.actionId);
        Play.frames(40);
        // After 40 frames he has landed, back in action 0.
        assertEquals(0, Engine.player.actionId);
    }

    @Test
    public void theExitGivesThePowerUpAndLeadsOn() throws Exception {
        Play.start(11);
        Play.place(Engine.player, 168, 240);
        // The first line brings out the exit, the second walks the hero to it.
        Play.frames(5);
        // Flag 0x800 is clear on actor 56 once the exit has come out.
        assertEquals(0, Play.actor(56).flags & 0x800);
        boolean powered = false;
        // This stops once the level has changed, after at most 60 frames.
        for (int i = 0; i < 60 && GameScreen.levelIndex == 11; ++i) {
            Play.frames(1);
            // Action 214, the power-up, counts on any frame it shows.
            powered |= Engine.player.actionId == 214;
        }
        assertTrue(powered);
        assertTrue(GameScreen.levelIndex != 11);
    }
}
