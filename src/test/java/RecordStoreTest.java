import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * GameCanvas's record store: one record per store, on MicroEmulator's memory record store. Each
 * test removes its store again: the game reads the only store the phone holds.
 */
@RunWith(MidletLoaderRunner.class)
public class RecordStoreTest {

    /**
     * deleteRecordStore throws when the store does not exist, so each test's last line also checks
     * that a store of that name is left behind.
     */
    @Test
    public void readsBackWhatWasWritten() throws Exception {
        GameCanvas.writeRecord("save", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.readRecord("save"));
        RecordStore.deleteRecordStore("save");
    }

    @Test
    public void secondWriteReplacesTheRecord() throws Exception {
        GameCanvas.writeRecord("options", new byte[] {1});
        // readRecord must return the second write alone, so the store keeps a single record rather
        // than adding one per write.
        GameCanvas.writeRecord("options", new byte[] {9, 8});
        assertArrayEquals(new byte[] {9, 8}, GameCanvas.readRecord("options"));
        RecordStore.deleteRecordStore("options");
    }

    @Test
    public void storeNeverWrittenReadsNull() throws Exception {
        assertNull(GameCanvas.readRecord("never"));
        // This delete passes only if readRecord itself left a store named "never" behind.
        RecordStore.deleteRecordStore("never");
    }
}
