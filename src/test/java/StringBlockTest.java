/*
 * Builds a string block in memory, wraps it as the only entry of a pack, stored plain or
 * LZMA-compressed, and loads it with GameCanvas.loadStringBlock at entry 0, so both storage forms
 * must pass the same lookups in assertLoaded. formatString is also checked alone on percent signs
 * that begin no placeholder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * String blocks: loadStringBlock, getString, formatString.
 */
@RunWith(MidletLoaderRunner.class)
public class StringBlockTest {

    /**
     * Covers an empty string, a placeholder and characters that take two and three UTF-8 bytes, so
     * offsets must count bytes, not chars.
     */
    private static final String[] strings = {"Start", "", "%s0 wins", "Gr\u00fc\u00dfe", "\u65e5\u672c"};

    /**
     * A block is the string count, each string's end offset, then the UTF-8 bytes, as ints.
     */
    private static byte[] block(String[] strings) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Packs.put(out, strings.length, 4);
        for (int i = 0; i < strings.length; ++i) {
            data.write(strings[i].getBytes("UTF-8"));
            // data.size() is the running byte total, so each offset is the string's end: "Start"
            // gives 5, and the empty string again gives 5.
            Packs.put(out, data.size(), 4);
        }
        data.writeTo(out);
        return out.toByteArray();
    }

    private static void assertLoaded() {
        assertEquals("Start", GameCanvas.getString(0));
        // An empty string reads as null.
        assertNull(GameCanvas.getString(1));
        assertEquals("Ann wins", GameCanvas.formatString(GameCanvas.getString(2), "Ann"));
        assertEquals(strings[3], GameCanvas.getString(3));
        assertEquals(strings[4], GameCanvas.getString(4));
    }

    @Test
    public void loadsDecodesAndFormatsStrings() throws Exception {
        GameCanvas.loadStringBlock(Packs.write("strings.pack", new byte[][] {Packs.raw(block(strings))}), 0);
        assertLoaded();
    }

    @Test
    public void loadsCompressedStringBlock() throws Exception {
        GameCanvas.loadStringBlock(Packs.write("strings.lzma.pack", new byte[][] {Packs.lzma(0, block(strings), 3, 0, 2)}), 0);
        assertLoaded();
    }

    @Test
    public void formatStringKeepsPercentSignsThatStartNoPlaceholder() {
        // "%s0" takes the argument, while a lone trailing "%" and "%s" without a digit stay as
        // written.
        assertEquals("50% off x%", GameCanvas.formatString("50% off %s0%", "x"));
        assertEquals("%sx and %s", GameCanvas.formatString("%sx and %s", "x"));
    }
}
