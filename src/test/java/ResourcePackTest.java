import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * GameCanvas's pack reader: setResource, readObject and decompressChunk.
 */
@RunWith(MidletLoaderRunner.class)
public class ResourcePackTest {

    @Test
    public void readsPlainAndCompressedEntriesInAnyOrder() throws Exception {
        // An empty row and both short extremes check that empty arrays survive and that -32768 and
        // 32767 keep their signs.
        short[][] rows = {{3, 0, -2}, {}, {-32768, 32767}};
        int[] table = new int[3000];
        for (int i = 0; i < table.length; ++i) {
            // Values run from -500 to 499; for example, i = 30 gives 1110 % 1000 - 500 = -390.
            table[i] = i * 37 % 1000 - 500;
        }
        byte[] bytes = {1, 2, 3, (byte) 0xFF};
        // Entry 1 is compressed with tag 5 and lc, lp, pb = 3, 0, 2; entries 0 and 2 are stored
        // plain.
        GameCanvas.setResource(Packs.write("mixed.pack", new byte[][] {
                Packs.plain(rows), Packs.lzma(5, Packs.value(table), 3, 0, 2), Packs.plain(bytes)}));
        // Reading the last entry first leaves the stream past entries 0 and 1.
        assertArrayEquals(bytes, (byte[]) GameCanvas.readObject(2));
        // Entry 0 lies behind the stream: the reader reopens the pack and skips forward.
        short[][] read = (short[][]) GameCanvas.readObject(0);
        assertEquals(rows.length, read.length);
        for (int i = 0; i < rows.length; ++i) {
            assertArrayEquals(rows[i], read[i]);
        }
        assertArrayEquals(table, (int[]) GameCanvas.readObject(1));
        // entryTag is the first argument that Packs.lzma was given for the entry read last.
        assertEquals(5, GameCanvas.entryTag);
        // A forward seek after a compressed entry must start from the bytes that entry consumed.
        assertArrayEquals(Packs.value(bytes), GameCanvas.decompressChunk(2));
        // Entry 1 again, after entry 2, is a second backward seek into a compressed entry.
        assertArrayEquals(table, (int[]) GameCanvas.readObject(1));
    }

    /**
     * Data with literals, short and long matches, near and far distances and repeated distances,
     * compressed by XZ for Java under several literal-context, literal-position and position-bit
     * settings, must come back byte for byte.
     */
    @Test
    public void lzmaDecoderMatchesXzUnderEverySetting() throws Exception {
        Random random = new Random(7);
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length;) {
            // The first 500 bytes are all literals, so later matches have history to copy from.
            int kind = i < 500 ? 0 : random.nextInt(5);
            if (kind == 0) {
                data[i++] = (byte) random.nextInt(256);
                continue;
            }
            // Kind 1 copies from 1 to 4 bytes back, kind 2 from 200 to 20199 back, and kinds 3 and
            // 4 from anywhere already written.
            int distance = kind == 1 ? 1 + random.nextInt(4) : kind == 2 ? 200 + random.nextInt(20000) : 1 + random.nextInt(i);
            // The cap keeps data[i - distance] inside the bytes already filled.
            distance = Math.min(distance, i);
            // Kind 1 runs 20 to 419 bytes; the other kinds run 2 to 31.
            int length = kind == 1 ? 20 + random.nextInt(400) : 2 + random.nextInt(30);
            for (int k = 0; k < length && i < data.length; ++k, ++i) {
                // An occasional changed byte makes the encoder resume at the same distance.
                data[i] = kind == 3 && k == length / 2 ? (byte) random.nextInt(256) : data[i - distance];
            }
        }
        // Each triple is lc, lp, pb, reaching lc 0 and 4, lp 3 and pb 4.
        int[][] settings = {{3, 0, 2}, {0, 2, 0}, {1, 3, 4}, {4, 0, 1}};
        byte[][] entries = new byte[settings.length][];
        for (int i = 0; i < settings.length; ++i) {
            entries[i] = Packs.lzma(0, data, settings[i][0], settings[i][1], settings[i][2]);
        }
        GameCanvas.setResource(Packs.write("lzma.pack", entries));
        for (int i = 0; i < settings.length; ++i) {
            String setting = "lc, lp, pb = " + settings[i][0] + ", " + settings[i][1] + ", " + settings[i][2];
            assertArrayEquals(setting, data, GameCanvas.decompressChunk(i));
        }
    }
}
