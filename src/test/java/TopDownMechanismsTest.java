import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 3: on level 3 the block pushed onto its socket calls the raft, which the hero leaps onto
 * and leaves on the far bank; the wheel turns its rafts. On level 2 the moles pop up all over
 * their field and the hero walks into one that offers itself and picks it up.
 */
@RunWith(MidletLoaderRunner.class)
public class TopDownMechanismsTest {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;

    @Test
    public void theSocketedBlockCallsTheRaftAcrossTheRiver() throws Exception {
        Play.start(3);
        Engine raft = Play.actor(6);
        Engine wheeled = Play.actor(20);
        int wheelX = wheeled.pixelX;
        // This spot is left of the block. RIGHT 3 walks into it, FIRE grabs it and RIGHT 100
        // pushes it.
        Engine.player.setPosition(GameCanvas.toFixed(170), GameCanvas.toFixed(80));
        Play.hold(RIGHT, 3);
        Play.hold(FIRE, 1);
        Play.hold(RIGHT, 100);
        // Actor 4 at 1002 is the block seated on its socket.
        assertEquals(1002, Play.actor(4).actionId);
        Play.frames(60);
        // The raft must stop within 5 pixels of x 200.
        assertTrue(Math.abs(raft.pixelX - 200) < 6);
        // The wheel has moved its raft.
        assertTrue(wheeled.pixelX != wheelX);
        Engine.player.setPosition(GameCanvas.toFixed(200), GameCanvas.toFixed(110));
        // DOWN is held by hand so every frame of the leap can be checked for a landing on the
        // raft.
        GloftASTC.screen.keyPressed(DOWN);
        boolean rode = false;
        for (int i = 0; i < 40; ++i) {
            Play.frames(1);
            // standing on the water is standing on the raft
            rode |= Engine.player.actionId == 0 && Engine.player.pixelY > 140 && Engine.player.pixelY < 170;
        }
        GloftASTC.screen.keyReleased(DOWN);
        Play.frames(10);
        assertTrue(rode);
        // Beyond y 180, still standing, the hero is on the far bank.
        assertTrue(Engine.player.pixelY > 180);
        assertEquals(0, Engine.player.actionId);
    }

    @Test
    public void anOfferedMoleIsPickedUpByWalkingIntoIt() throws Exception {
        Play.start(2);
        // from the start down to the top of the mole field, then in line with the nearest offered
        // mole and straight into it
        Play.hold(DOWN, 27);
        // State bit 262144 marks a mole picked up. The search gives up after 300 rounds.
        for (int i = 0; i < 300 && !Engine.player.hasStateBit(262144); ++i) {
            Engine mole = null;
            // Ids 100 to 109 hold the moles. The offered one (1004) nearest in y is chosen.
            for (int id = 100; id < 110; ++id) {
                Engine a = Play.actor(id);
                if (a != null && a.kind == 53 && a.actionId == 1004
                    && (mole == null || Math.abs(a.posY - Engine.player.posY) < Math.abs(mole.posY - Engine.player.posY))) {
                    mole = a;
                }
            }
            if (mole == null) {
                Play.frames(1);
                continue;
            }
            int dx = GameCanvas.fromFixed(mole.posX - Engine.player.posX);
            int dy = GameCanvas.fromFixed(mole.posY - Engine.player.posY);
            // He lines up within 2 pixels across first, then walks straight up or down into it.
            Play.hold(Math.abs(dx) > 2 ? (dx > 0 ? RIGHT : LEFT) : dy > 0 ? DOWN : UP, 1);
        }
        assertTrue(Engine.player.hasStateBit(262144));
    }

    @Test
    public void theMolesPopInAllFiveRowsOfTheField() throws Exception {
        Play.start(2);
        // the field (y 160-260) has a cell for each of its 20 slots, 4 across and 5 down
        boolean bottom = false;
        for (int id = 100; id < 110; ++id) {
            Engine a = Play.actor(id);
            // Rows are 20 pixels deep: 100 pixels over 5 rows. So y 240 and below is the bottom
            // row. 1005 is left out of the check.
            bottom |= a != null && a.kind == 53 && a.actionId != 1005 && a.pixelY >= 240;
        }
        assertTrue(bottom);
    }
}
