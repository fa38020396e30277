import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Jobs 5 and 6: the checkpoint and the continue, death and the restart, the level's exit and the
 * door's warp.
 */
@RunWith(MidletLoaderRunner.class)
public class LevelFlowTest {

    static final int RIGHT = -4;

    /**
     * Puts the player at (x, y) and snaps the camera to it, as after a warp.
     */
    static void place(int x, int y) {
        Engine.player.setPosition(GameCanvas.toFixed(x), GameCanvas.toFixed(y));
        Engine.anchorEntity.setFlag(0x1000000);
    }

    static byte[] record() {
        // Play.start deletes every other store, so the first store listed is the game's save.
        return GameCanvas.readRecord(RecordStore.listRecordStores()[0]);
    }

    @Test
    public void checkpointSavesAndAStartContinuesThere() throws Exception {
        Play.start(0);
        Play.hold(RIGHT, 100);
        Play.frames(40);
        place(590, 215);
        Play.frames(5);
        // Byte 27 of the save holds the level of the last checkpoint: 0 here, 9 on level 9, and -1
        // once a fresh start clears it.
        assertEquals(0, record()[27]);
        // The MIDlet starts again: its first frame reads the save and continues level 0.
        GameScreen.sprites = null;
        Play.frames(1);
        assertEquals(600, Engine.player.pixelX);
        assertNull(GameScreen.scriptCache.get(Integer.valueOf(100)));
        assertNotNull(GameScreen.scriptCache.get(Integer.valueOf(105)));
        assertNotNull(GameScreen.scriptCache.get(Integer.valueOf(3)));
        // A fresh start of the level forgets the checkpoint.
        GameScreen.loadLevel(0, false);
        assertEquals(-1, record()[27]);
    }

    @Test
    public void deathFadesOutAndRestartsTheLevel() throws Exception {
        Play.start(0);
        place(200, 215);
        // Zero health kills the hero within two frames, and he takes action 54.
        Engine.activeCount = 0;
        Play.frames(2);
        assertEquals(54, Engine.player.actionId);
        // Moving deathTime back stands in for waiting. 2100 ms past the death starts the fade-out
        // (phase step 8); 1000 ms more restarts the level with health 5 and the hero at x 90.
        Engine.deathTime -= 2100;
        Play.frames(10);
        assertEquals(8, GameScreen.phaseStep);
        Engine.deathTime -= 1000;
        Play.frames(2);
        assertEquals(5, Engine.activeCount);
        assertEquals(90, Engine.player.pixelX);
    }

    /**
     * After a checkpoint of this level, a death restarts there rather than at the level's start.
     */
    @Test
    public void deathAfterTheCheckpointRestartsThere() throws Exception {
        Play.start(0);
        place(590, 215);
        Play.frames(5);
        Engine.activeCount = 0;
        Play.frames(2);
        // 3100 ms is both waits at once, so the fade and the restart pass in two frames.
        Engine.deathTime -= 3100;
        Play.frames(2);
        assertEquals(5, Engine.activeCount);
        assertEquals(600, Engine.player.pixelX);
    }

    /**
     * The coin counter shows the game's own count: none after a death that restarts the level,
     * the saved count on a continue from the checkpoint.
     */
    @Test
    public void theCounterShowsTheGamesCountAfterADeathAndAContinue() throws Exception {
        Play.start(0);
        Play.hold(RIGHT, 100);
        Play.frames(40);
        // Coins must be collected first, or the reset to "0" below would prove nothing.
        assertTrue(Engine.coinCount > 0);
        Engine.activeCount = 0;
        Play.frames(2);
        Engine.deathTime -= 3100;
        Play.frames(2);
        assertEquals("0", counter());
        Play.hold(RIGHT, 100);
        Play.frames(40);
        place(590, 215);
        Play.frames(5);
        int saved = Engine.coinCount;
        GameScreen.sprites = null;
        Play.frames(1);
        assertEquals(saved, Engine.coinCount);
        assertEquals(String.valueOf(saved), counter());
    }

    /**
     * Level 9's first checkpoint has the id of level 8's first: reached on level 8, it is still
     * new on level 9, and saves there.
     */
    @Test
    public void aCheckpointOfTheNextLevelIsNewThoughItsIdWasReached() throws Exception {
        Play.start(8);
        // x 1100 reaches level 8's first checkpoint and x 2700 its exit. Thirty frames later level
        // 9 is running.
        place(1100, 215);
        Play.frames(5);
        place(2700, 119);
        Play.frames(30);
        assertEquals(9, GameScreen.levelIndex);
        Play.frames(10);
        place(640, 167);
        Play.frames(5);
        assertEquals(9, record()[27]);
    }

    static String counter() throws Exception {
        // coinText is private, so the text the HUD draws is read by reflection.
        Field text = GameScreen.class.getDeclaredField("coinText");
        text.setAccessible(true);
        return (String) text.get(GameScreen.statBoard);
    }

    @Test
    public void theExitLeadsToLevelOneWhoseDoorWarps() throws Exception {
        Play.start(0);
        place(890, 215);
        Play.frames(30);
        assertEquals(1, GameScreen.levelIndex);
        assertTrue(Engine.isTopDown());
        Play.frames(10);
        // The door at (400, 120) warps the hero to within 12 px of (420, 300), and phase step 0
        // means the warp's fade has ended.
        place(400, 120);
        Play.frames(40);
        assertEquals(0, GameScreen.phaseStep);
        assertTrue(Math.abs(Engine.player.pixelX - 420) < 12);
        assertTrue(Math.abs(Engine.player.pixelY - 300) < 12);
    }
}
