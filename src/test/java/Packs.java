import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Builds resource packs in the format GameCanvas reads, and writes them where the game classes
 * find resources (MidletLoaderRunner.dataDir). All numbers are little-endian. A pack is the entry
 * count, the chunk count (1) and chunk 0's first entry (0) as shorts, then entry count + 1 file
 * offsets as ints, the last one being the end of the file, then the entries. Each entry is a flag
 * byte (127 and up for LZMA) and its payload. This class is loaded outside the MIDlet loader (see
 * MidletLoaderRunner), since that loader's instrumentation cannot read XZ for Java's classes; so it
 * and its members are public.
 */
public final class Packs {

    /**
     * Writes the entries as pack `name` and returns its resource path.
     */
    public static String write(String name, byte[][] entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: with 2 entries the shorts take 6 bytes and the 3 offsets 12, so entry 0 starts
        // at 18.
        put(out, entries.length, 2);
        put(out, 1, 2);
        put(out, 0, 2);
        int offset = 6 + 4 * (entries.length + 1);
        for (int i = 0; i <= entries.length; ++i) {
            put(out, offset, 4);
            // The last pass adds nothing, so the final offset written is the end of the file.
            offset += i < entries.length ? entries[i].length : 0;
        }
        for (int i = 0; i < entries.length; ++i) {
            out.write(entries[i]);
        }
        FileOutputStream file = new FileOutputStream(new File(MidletLoaderRunner.dataDir, name));
        out.writeTo(file);
        file.close();
        // The leading "/" makes the name absolute. "".getClass() is String, and a relative name
        // would be looked up under java/lang.
        return "/" + name;
    }

    /**
     * An uncompressed entry: flag 0, then the payload.
     */
    public static byte[] raw(byte[] payload) {
        // A new array is zero-filled, so the flag byte at index 0 is 0.
        byte[] entry = new byte[payload.length + 1];
        System.arraycopy(payload, 0, entry, 1, payload.length);
        return entry;
    }

    public static byte[] plain(Object value) {
        return raw(value(value));
    }

    /**
     * An LZMA entry: flag 127 + tag, then the payload as a .lzma stream (13-byte header holding
     * the size, no end marker) made by XZ for Java with the given literal context bits, literal
     * position bits and position bits.
     */
    public static byte[] lzma(int tag, byte[] payload, int lc, int lp, int pb) throws IOException {
        LZMA2Options options = new LZMA2Options();
        // A 64 KiB dictionary.
        options.setDictSize(1 << 16);
        options.setLcLp(lc, lp);
        options.setPb(pb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write keeps only the low 8 bits, so 127 + tag wraps once tag passes 128.
        out.write(127 + tag);
        // Giving the size up front yields a .lzma header that holds it and no end marker.
        LZMAOutputStream lzma = new LZMAOutputStream(out, options, payload.length);
        lzma.write(payload);
        lzma.finish();
        return out.toByteArray();
    }

    /**
     * A byte[], short[], int[] or array of those, encoded as GameCanvas.readValue reads it: a
     * header byte (element mode << 4, 8 for a 16-bit length, the array type), the length, the
     * elements.
     */
    public static byte[] value(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // 0x08: 16-bit length, type 0. 0x19: mode 1, type 1. 0x3A: mode 3, type 2.
            header(out, 0x08, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof short[]) {
            short[] shorts = (short[]) value;
            header(out, 0x19, shorts.length);
            for (int i = 0; i < shorts.length; ++i) {
                put(out, shorts[i], 2);
            }
        } else if (value instanceof int[]) {
            int[] ints = (int[]) value;
            header(out, 0x3A, ints.length);
            for (int i = 0; i < ints.length; ++i) {
                put(out, ints[i], 4);
            }
        } else {
            Object[] rows = (Object[]) value;
            // Nested arrays are mode 2 with type 4, 5 or 6. Any other Object[], byte[][] included,
            // gets 0x2C, and each row is encoded on its own. A value that is no array at all
            // throws ClassCastException above.
            header(out, rows instanceof short[][] ? 0x2D : rows instanceof int[][] ? 0x2E : 0x2C, rows.length);
            for (int i = 0; i < rows.length; ++i) {
                byte[] row = value(rows[i]);
                out.write(row, 0, row.length);
            }
        }
        return out.toByteArray();
    }

    private static void header(ByteArrayOutputStream out, int header, int length) {
        out.write(header);
        // The length is two bytes, so only lengths up to 65535 encode.
        put(out, length, 2);
    }

    public static void put(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; ++i) {
            // Least significant byte first; write keeps the low 8 bits of each shift. Example:
            // put(out, 0x1234, 2) writes 34 12, and negatives come out in two's complement.
            out.write(value >> 8 * i);
        }
    }
}
