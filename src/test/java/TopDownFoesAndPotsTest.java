/*
 * Drives level 2, seen from above, with Play frames and held keys. A spear guard placed 25 px
 * right of the hero must cost him a heart, then fall to repeated right-facing strikes and leave
 * the actor table. A pot, reached by walking right, is carried, thrown with Fire, and must leave a
 * heart actor beyond x 120.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Level 2, seen from above: the spear guards fight the heroes and are beaten (job 1); a pot is
 * caught, carried, thrown, breaks on the wall and drops its heart (job 2).
 */
@RunWith(MidletLoaderRunner.class)
public class TopDownFoesAndPotsTest {

    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;

    @Test
    public void theSpearGuardStabsAndFallsToTwoBlows() throws Exception {
        Play.start(2);
        Engine guard = Play.actor(5);
        guard.setPosition(GameCanvas.toFixed(250), GameCanvas.toFixed(60));
        Engine.player.setPosition(GameCanvas.toFixed(225), GameCanvas.toFixed(60));
        // Stops on the first lost heart, with 90 frames as the limit.
        for (int i = 0; i < 90 && Engine.activeCount == 5; ++i) {
            Play.frames(1);
        }
        assertTrue(Engine.activeCount < 5);
        for (int i = 0; i < 40 && guard.actionId != 1005; ++i) {
            // Re-placed each round so the hero is 22 px left of wherever the guard now stands;
            // toFixed gives the units posX uses.
            Engine.player.setPosition(guard.posX - GameCanvas.toFixed(22), guard.posY);
            Play.hold(RIGHT, 1);
            Play.hold(FIRE, 1);
            Play.frames(8);
        }
        assertEquals(1005, guard.actionId);
        Play.frames(10);
        assertNull(Play.actor(5));
    }

    @Test
    public void thePotIsCarriedThrownAndBreaksIntoAHeart() throws Exception {
        Play.start(2);
        Engine.player.setPosition(GameCanvas.toFixed(80), GameCanvas.toFixed(60));
        Play.hold(RIGHT, 6);
        assertNull(Play.actor(3));
        Play.frames(10);
        assertEquals(85, Engine.player.animator.getSequenceIndex());
        Play.hold(FIRE, 1);
        Play.frames(40);
        boolean heart = false;
        // The heart is a new actor of unknown id, so every cached actor is scanned for kind 10 at
        // sequence 7 past x 120.
        for (Enumeration e = GameScreen.scriptCache.elements(); e.hasMoreElements();) {
            Engine a = (Engine) e.nextElement();
            heart |= a.kind == 10 && a.animator.getSequenceIndex() == 7 && a.pixelX > 120;
        }
        assertTrue(heart);
        // Bit 65536 must be clear once the pot has been thrown.
        assertTrue(!Engine.player.hasStateBit(65536));
    }
}
