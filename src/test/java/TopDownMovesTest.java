/*
 * Drives the top-down heroes with key presses and frame steps, checking up and down strikes, the
 * charged special, the river leap, the fall into the hole and its restart, and the hero swap.
 * guard restarts level 2 and parks the hero at (100, 140), and place sets the guard at a pixel
 * offset from him, so each strike sets the facing key first, then the guard, then FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 4: the heroes seen from above strike up and down, charge the special, leap the river, fall
 * into the hole and start again, and swap at will on level 3.
 */
@RunWith(MidletLoaderRunner.class)
public class TopDownMovesTest {

    /**
     * Canvas key codes as keyPressed takes them: negatives are directions, 53 and 48 the number
     * keys 5 and 0.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = 53;
    static final int KEY0 = 48;

    static Engine guard() throws Exception {
        Play.start(2);
        Engine guard = (Engine) GameScreen.scriptCache.get(Integer.valueOf(6));
        Engine.player.setPosition(GameCanvas.toFixed(100), GameCanvas.toFixed(140));
        return guard;
    }

    static void place(Engine guard, int dx, int dy) {
        // Pixel offsets become fixed point before adding to the hero's fixed position, so (0, 20)
        // puts the guard 20 pixels below him.
        guard.setPosition(Engine.player.posX + GameCanvas.toFixed(dx), Engine.player.posY + GameCanvas.toFixed(dy));
    }

    @Test
    public void strikesUpAndDownAndTheSpecialFellsAGuard() throws Exception {
        Engine guard = guard();
        Play.hold(DOWN, 1);
        place(guard, 0, 20);
        Play.hold(FIRE, 1);
        Play.frames(4);
        assertEquals(10, guard.actionPoints);
        Play.frames(20);
        Play.hold(UP, 1);
        place(guard, 0, -16);
        Play.hold(FIRE, 1);
        Play.frames(4);
        // The downward blow leaves the guard 10 points, and the upward one from 16 pixels above
        // takes the rest.
        assertEquals(0, guard.actionPoints);

        // A fresh level gives a fresh guard for the special.
        guard = guard();
        Play.hold(RIGHT, 1);
        GloftASTC.screen.keyPressed(FIRE);
        Play.frames(40);
        assertEquals(52, Engine.player.actionId);
        // The guard is placed only once the charge (action 52) is held, so the released special is
        // what fells it.
        place(guard, 30, 0);
        GloftASTC.screen.keyReleased(FIRE);
        Play.frames(8);
        assertEquals(1005, guard.actionId);
    }

    @Test
    public void leapsTheRiverButFallsIntoTheHole() throws Exception {
        Play.start(2);
        Engine.player.setPosition(GameCanvas.toFixed(300), GameCanvas.toFixed(40));
        Play.hold(RIGHT, 20);
        assertTrue(Engine.player.pixelX > 360);
        Engine.player.setPosition(GameCanvas.toFixed(170), GameCanvas.toFixed(230));
        Play.hold(RIGHT, 12);
        Play.frames(6);
        assertEquals(21, Engine.player.actionId);
        // Pulling deathTime back 3100 counts the restart wait as spent, so three frames later he
        // is back at x 40.
        Engine.deathTime -= 3100;
        Play.frames(3);
        assertEquals(40, Engine.player.pixelX);
    }

    @Test
    public void swapsAtWillOnThePadAndBackBesideThePartner() throws Exception {
        Play.start(3);
        Engine.player.setPosition(GameCanvas.toFixed(60), GameCanvas.toFixed(94));
        Play.frames(80);
        Play.hold(KEY0, 1);
        assertEquals(2, Engine.player.kind);
        Play.hold(LEFT, 6);
        Play.frames(80);
        Play.hold(KEY0, 1);
        assertEquals(1, Engine.player.kind);
    }
}
