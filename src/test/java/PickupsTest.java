import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 9, job 1: level 4's pickups heal, fill health, count coins and keys, and show on the HUD.
 */
@RunWith(MidletLoaderRunner.class)
public class PickupsTest {

    /**
     * Puts the player's feet at (x, 215) and snaps the camera to it.
     */
    static void place(int x) {
        Engine.player.setPosition(GameCanvas.toFixed(x), GameCanvas.toFixed(215));
        Engine.anchorEntity.setFlag(0x1000000);
    }

    /**
     * An actor of the kind within 20 pixels of x, or null.
     */
    static Engine near(int kind, int x) {
        for (Enumeration e = GameScreen.scriptCache.elements(); e.hasMoreElements();) {
            Engine actor = (Engine) e.nextElement();
            // The first match in the Hashtable's enumeration order wins, so with two such actors
            // in range either may be returned.
            if (actor.kind == kind && Math.abs(actor.pixelX - x) < 20) {
                return actor;
            }
        }
        return null;
    }

    @Test
    public void pickupsHealCountAndShowOnTheHud() throws Exception {
        Play.start(4);
        // Health starts at 3 so both heals show: 3 to 4 at x 250, then 4 to 5 at x 350.
        Engine.activeCount = 3;
        place(250);
        Play.frames(2);
        assertEquals(4, Engine.activeCount);
        assertNotNull(GameScreen.healthAnim);
        assertEquals(3, GameScreen.shownHealth);
        place(350);
        Play.frames(2);
        assertEquals(5, Engine.activeCount);
        // The bag sends ten coins to the counter, one each 200 ms.
        place(420);
        // Sixty frames are 3960 ms, enough for ten coins at 200 ms each.
        Play.frames(60);
        assertEquals(1, Engine.coinBags);
        assertEquals(10, Engine.coinCount);
        place(480);
        Play.frames(2);
        assertEquals(1, Engine.lives);
        int keys = Engine.keyCount;
        place(540);
        Play.frames(2);
        assertEquals(keys + 1, Engine.keyCount);
        assertTrue(GameScreen.counterTimer > 0);
        assertNotNull(GameScreen.counterAnims[2]);
    }
}
