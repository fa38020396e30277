import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 3: on level 3 the block pushed onto its socket calls the raft, which the hero leaps onto
 * and leaves on the far bank; the wheel turns its rafts. On level 2 the moles pop up and
 * the one that offers itself is caught.
 */
@RunWith(MidletLoaderRunner.class)
public class TopDownMechanismsTest {

    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final int FIRE = 53;

    @Test
    public void theSocketedBlockCallsTheRaftAcrossTheRiver() throws Exception {
        Play.start(3);
        Engine raft = Play.actor(6);
        Engine wheeled = Play.actor(20);
        int wheelX = wheeled.tileX;
        Engine.player.setPosition(GameCanvas.toFixed(170), GameCanvas.toFixed(80));
        Play.hold(RIGHT, 3);
        Play.hold(FIRE, 1);
        Play.hold(RIGHT, 100);
        assertEquals(1002, Play.actor(4).actionId);
        Play.frames(60);
        assertTrue(Math.abs(raft.tileX - 200) < 6);
        assertTrue(wheeled.tileX != wheelX);
        Engine.player.setPosition(GameCanvas.toFixed(200), GameCanvas.toFixed(110));
        GloftASTC.engine.keyPressed(DOWN);
        boolean rode = false;
        for (int i = 0; i < 40; ++i) {
            Play.frames(1);
            // standing on the water is standing on the raft
            rode |= Engine.player.actionId == 0 && Engine.player.tileY > 140 && Engine.player.tileY < 170;
        }
        GloftASTC.engine.keyReleased(DOWN);
        Play.frames(10);
        assertTrue(rode);
        assertTrue(Engine.player.tileY > 180);
        assertEquals(0, Engine.player.actionId);
    }

    @Test
    public void molesPopUpAndOneIsCaught() throws Exception {
        Play.start(2);
        // The moles come and go at random: try the next one that offers itself, a few times.
        for (int i = 0; i < 300 && !Engine.player.hasStateBit(262144); ++i) {
            Play.frames(1);
            for (int id = 100; id < 110; ++id) {
                Engine a = Play.actor(id);
                if (a != null && a.kind == 53 && a.actionId == 1004 && a.animator.isFinished()) {
                    Engine.player.setPosition(a.posX - GameCanvas.toFixed(16), a.posY);
                    Play.hold(RIGHT, 3);
                    break;
                }
            }
        }
        assertTrue(Engine.player.hasStateBit(262144));
        assertEquals(147, Engine.player.animator.getSequenceIndex());
    }
}
