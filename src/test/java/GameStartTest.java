import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 1: the MIDlet starts and shows level 0 running.
 */
@RunWith(MidletLoaderRunner.class)
public class GameStartTest {

    @Test
    public void showsLevelZeroWithItsActors() throws Exception {
        Play.start(0);
        assertEquals(0, GameScreen.state);
        // The ground's tiles, the player and the partner, drawn as outlines.
        assertEquals(0x00FF00, Play.pixel(0, 216 - Engine.originY));
        assertEquals(0x00FF00, Play.pixel(Engine.player.pixelX - 9 - Engine.originX, 200 - Engine.originY));
        assertEquals(0x00FF00, Play.pixel(Engine.partner.pixelX - 8 - Engine.originX, 200 - Engine.originY));
        // The enemy, the checkpoint, the exit and the coins of the grid are live.
        for (int id = 3; id <= 5; ++id) {
            assertNotNull(GameScreen.scriptCache.get(Integer.valueOf(id)));
        }
        assertEquals(16, ((Engine) GameScreen.scriptCache.get(Integer.valueOf(100))).kind);
    }
}
