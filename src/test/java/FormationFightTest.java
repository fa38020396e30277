import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Level 18, seen from above: the kind-64 leader marches its formation of kind-6 soldiers from node
 * to node and hurts on touch; a thrown pot scatters it, the leader flees and takes the hero's
 * blow, regroups and marches again; beaten, it opens the way on.
 */
@RunWith(MidletLoaderRunner.class)
public class FormationFightTest {

    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;

    /**
     * Puts both heroes at (x, y) and snaps the camera to them, as after a warp.
     */
    static void place(int x, int y) throws Exception {
        Engine.player.setPosition(GameCanvas.toFixed(x), GameCanvas.toFixed(y));
        Engine.partner.setPosition(GameCanvas.toFixed(x - 16), GameCanvas.toFixed(y));
        Engine.anchorEntity.setFlag(0x1000000);
        Play.frames(2);
    }

    static Engine soldier() {
        Engine a = Engine.firstEntity;
        while (a.kind != 6) {
            a = a.nextActor;
        }
        return a;
    }

    /**
     * Picks up the pot at (x, 70) in the hall, then throws it into the formation once it stands
     * or marches.
     */
    static void throwPot(Engine leader, int x) throws Exception {
        place(x - 20, 70);
        Play.hold(RIGHT, 6);
        Play.frames(12);
        assertTrue(Engine.player.hasStateBit(65536));
        for (int i = 0; i < 900 && leader.actionId != 1000 && leader.actionId != 1001; ++i) {
            Play.frames(1);
        }
        // from behind the formation, which hurts the hero on its way
        int side = leader.direction == 2 ? 1 : -1;
        place(leader.pixelX + 70 * side, leader.pixelY);
        Play.hold(side > 0 ? LEFT : RIGHT, 1);
        Play.frames(6);
        Play.hold(FIRE, 1);
        for (int i = 0; i < 30 && leader.actionId != 1002; ++i) {
            Play.frames(1);
        }
    }

    static void strike(Engine leader) throws Exception {
        for (int i = 0; i < 100 && leader.actionId == 1002; ++i) {
            Engine.player.setPosition(leader.posX - GameCanvas.toFixed(22), leader.posY);
            Play.hold(RIGHT, 1);
            Play.hold(FIRE, 1);
            Play.frames(4);
        }
    }

    @Test
    public void theFormationMarchesScattersFleesRegroupsAndFalls() throws Exception {
        Play.start(18);
        Engine leader = Play.actor(40);
        throwPot(leader, 80);
        assertTrue(leader.pixelX > 390);
        assertEquals(1002, leader.actionId);
        assertTrue(soldier().actionId == 1045 || soldier().actionId == 1046);
        strike(leader);
        assertTrue(leader.actionPoints < 60);
        place(318, 225);
        for (int i = 0; i < 900 && leader.actionId != 1001; ++i) {
            Play.frames(1);
        }
        assertEquals(1044, soldier().actionId);
        int hearts = Engine.activeCount;
        Engine.player.setPosition(leader.posX, leader.posY);
        Play.frames(3);
        assertTrue(Engine.activeCount < hearts);
        Play.frames(40);

        throwPot(leader, 120);
        assertEquals(1002, leader.actionId);
        leader.actionPoints = 10;
        strike(leader);
        assertEquals(1006, leader.actionId);
        Play.frames(30);
        assertNull(Play.actor(40));
        assertFalse(Play.actor(61).hasFlag(2048));
        place(505, 505);
        Play.frames(60);
        assertEquals(0, GameScreen.levelIndex);
    }
}
