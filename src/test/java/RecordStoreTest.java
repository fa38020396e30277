import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * GameCanvas's record store: one record per store, on MicroEmulator's memory record store.
 */
@RunWith(MidletLoaderRunner.class)
public class RecordStoreTest {

    @Test
    public void readsBackWhatWasWritten() {
        GameCanvas.writeRecord("save", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.readRecord("save"));
    }

    @Test
    public void secondWriteReplacesTheRecord() {
        GameCanvas.writeRecord("options", new byte[] {1});
        GameCanvas.writeRecord("options", new byte[] {9, 8});
        assertArrayEquals(new byte[] {9, 8}, GameCanvas.readRecord("options"));
    }

    @Test
    public void storeNeverWrittenReadsNull() {
        assertNull(GameCanvas.readRecord("never"));
    }
}
