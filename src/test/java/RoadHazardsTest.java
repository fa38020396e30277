import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Issue 14, job 2: on level 11's road the obstacles, rocks, the rising boulder, carts, flyers and
 * shooters do their part and cost the hero hearts; the power-up lets him smash through.
 */
@RunWith(MidletLoaderRunner.class)
public class RoadHazardsTest {

    /**
     * Runs frames until the hero has fewer than the given hearts, at most count frames.
     */
    static void until(int hearts, int count) throws Exception {
        // activeCount is the hero's hearts; this stops as soon as they drop below the given
        // number.
        for (int i = 0; i < count && Engine.activeCount >= hearts; ++i) {
            Play.frames(1);
        }
    }

    @Test
    public void theRockFallsBackOntoTheBarrelAndAnObstacleCostsAHeart() throws Exception {
        Play.start(11);
        Engine rock = Play.actor(12);
        Play.frames(10);
        // Come into view, the rock rides above the hero's head, then is thrown and comes down.
        assertEquals(Engine.player.pixelX, rock.pixelX);
        assertTrue(rock.pixelY < Engine.player.pixelY - 28);
        Play.frames(60);
        // After 60 frames both the rock (12) and actor 13 are gone.
        assertNull(Play.actor(12));
        assertNull(Play.actor(13));
        assertEquals(5, Engine.activeCount);
        // Obstacle 10 is put 20 px above the hero, in his way as the road rises.
        Play.place(Play.actor(10), Engine.player.pixelX, Engine.player.pixelY - 20);
        until(5, 10);
        assertEquals(4, Engine.activeCount);
        // The hit puts the hero in action 5.
        assertEquals(5, Engine.player.actionId);
        Play.frames(6);
        // The obstacle that hit him is removed within 6 frames.
        assertNull(Play.actor(10));
    }

    /**
     * Each from a fresh start of the level: a flyer dives, a cart lets its flyer out, a shot
     * flies across, the boulder rises after its marker.
     */
    @Test
    public void flyersCartsShotsAndTheBoulderCostHearts() throws Exception {
        Play.start(11);
        Play.place(Engine.player, 150, 1300);
        Play.frames(2);
        // The flyer starts 90 px to the left of the hero and 80 px above him.
        Play.place(Play.actor(20), 60, Engine.player.pixelY - 80);
        until(5, 120);
        assertEquals(4, Engine.activeCount);
        assertEquals(1003, Play.actor(20).actionId);
        Play.start(11);
        // Cart 43 is put at (24, 40) and the hero at (168, 420), so the cart comes toward him.
        Play.place(Play.actor(43), 24, 40);
        Play.place(Engine.player, 168, 420);
        until(5, 120);
        assertEquals(4, Engine.activeCount);
        // The cart's flyer was parked until the cart let it out.
        assertEquals(0, Play.actor(51).flags & 0x800);
        assertEquals(1003, Play.actor(51).actionId);
        Play.start(11);
        Play.place(Engine.player, 200, 500);
        Play.frames(2);
        // The shooter is placed 100 px to the left of the hero.
        Play.place(Play.actor(40), 100, Engine.player.pixelY - 10);
        until(5, 90);
        assertEquals(4, Engine.activeCount);
        Play.start(11);
        Play.place(Engine.player, 168, 290);
        Play.frames(4);
        // At y 290 the boulder's marker has fired: actor 53 is in action 1002, then in 1004 after
        // the hit.
        assertEquals(1002, Play.actor(53).actionId);
        until(5, 90);
        assertEquals(4, Engine.activeCount);
        assertEquals(1004, Play.actor(53).actionId);
    }

    @Test
    public void thePowerUpSmashesThrough() throws Exception {
        Play.start(11);
        Play.place(Engine.player, 172, 640);
        Play.frames(6);
        // At y 640 the hero picks up the power-up, action 214.
        assertEquals(214, Engine.player.actionId);
        // An obstacle lands right on the hero and a flyer lands 30 px ahead of him; with the
        // power-up neither costs a heart.
        Play.place(Play.actor(33), Engine.player.pixelX, Engine.player.pixelY - 20);
        Play.place(Play.actor(21), Engine.player.pixelX + 30, Engine.player.pixelY - 14);
        Play.frames(12);
        assertEquals(5, Engine.activeCount);
        assertNull(Play.actor(33));
        // The flyer is either removed or in action 1003 or later.
        assertTrue(Play.actor(21) == null || Play.actor(21).actionId >= 1003);
    }
}
