import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 3: level 0's actors act by their kind, and collide with the tile map.
 */
@RunWith(MidletLoaderRunner.class)
public class ActorsTest {

    static final int RIGHT = -4;
    static final int FIRE = 53;

    @Test
    public void coinsAreCountedAndTheWallStopsThePlayer() throws Exception {
        Play.start(0);
        Play.hold(RIGHT, 100);
        Play.frames(40);
        assertEquals(5, Engine.coinCount);
        // The one-tile wall at x 336 stands in the way; the player stays on the ground before it.
        assertTrue(Engine.player.pixelX < 336);
        assertEquals(215, Engine.player.pixelY);
    }

    @Test
    public void theEnemyChasesHitsAndIsBeaten() throws Exception {
        Play.start(0);
        Engine enemy = (Engine) GameScreen.scriptCache.get(Integer.valueOf(3));
        Engine.player.setPosition(GameCanvas.toFixed(400), GameCanvas.toFixed(215));
        int start = enemy.pixelX;
        for (int i = 0; i < 60 && Engine.activeCount == 5; ++i) {
            Play.frames(1);
        }
        assertTrue(enemy.pixelX < start);
        assertTrue(Engine.activeCount < 5);
        for (int i = 0; i < 30 && GameScreen.scriptCache.get(Integer.valueOf(3)) != null; ++i) {
            Play.hold(FIRE, 1);
            Play.frames(6);
        }
        assertNull(GameScreen.scriptCache.get(Integer.valueOf(3)));
    }
}
