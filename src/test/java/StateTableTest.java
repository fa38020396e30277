import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Engine's table-driven states, on a coin of level 0 (kind 16, state table 8).
 */
@RunWith(MidletLoaderRunner.class)
public class StateTableTest {

    @Test
    public void rowsAreEnteredMissingKeysAreKeptAndTheDestroyKeyRemoves() throws Exception {
        Play.start(0);
        Integer id = Integer.valueOf(100);
        // The coin is the cached actor with id 100.
        Engine coin = (Engine) GameScreen.scriptCache.get(id);
        // A row found: its animation is queued.
        assertTrue(coin.changeState(0, 1001, 0));
        assertEquals(1, coin.animator.getSequenceIndex());
        // No row: the state is still taken, and the call says so.
        assertFalse(coin.changeState(0, 1234, 0));
        assertEquals(1234, coin.actionId);
        // 668 << 16 removes the actor.
        assertTrue(coin.changeState(43778048, 0, 0));
        // Removal takes the actor out of scriptCache at once.
        assertNull(GameScreen.scriptCache.get(id));
    }
}
