import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Font: a sprite read from a pack entry, its frame data and its drawing.
 */
@RunWith(MidletLoaderRunner.class)
public class FontTest {

    private static final int white = 0xFFFFFFFF;
    private static final int green = 0xFF00FF00;
    private static final int red = 0xFFFF0000;

    private static Font load(String name, short[][] sprite) throws Exception {
        return new Font(Packs.write(name, new byte[][] {Packs.plain(sprite)}), 0);
    }

    private static int[] pixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /**
     * Short rows repeat, empty rows take their defaults, out-of-range indices read the nearest.
     */
    @Test
    public void readsFrameDataFromAPackEntry() throws Exception {
        short[][] sprite = {{3, 1, 2}, {2, 1, 4}, {1, 3}, {-4, -32, 16, 32, 0, 0, 0, 0}, {}, {16, 32, 4, 4}};
        Font font = load("frames.pack", sprite);
        assertArrayEquals(new int[] {0, 2, 3, 7}, font.frameOffsets);
        assertEquals(4, font.frameCount(9));
        assertEquals(3, font.frameDuration(0, 1));
        assertEquals(3, font.frameDuration(2, 0));
        assertEquals(1, font.frameDuration(2, 1));
        assertEquals(-1, font.getFrameEvent(1, 0));
        int[] rect = new int[4];
        font.fillBounds(2, 3, 0, rect, 1);
        assertArrayEquals(new int[] {-12, -32, 16, 32}, rect);
        font.getFrameRect(2, 9, 1, rect, 0);
        assertArrayEquals(new int[4], rect);
        assertEquals(16, font.getImageWidth(font.getImageIndex(0, 0)));
        assertEquals(4, font.getImageHeight(font.getImageIndex(2, 3)));
    }

    /**
     * The image's top-left sits at the anchor plus the body rectangle's corner; flip X mirrors
     * it around the anchor. The outline takes the palette's colour, the inside stays clear.
     */
    @Test
    public void drawsFramesAroundTheirAnchor() throws Exception {
        Font font = load("body.pack", new short[][] {{1, 0, 2}, {1}, {}, {-4, -32, 16, 32, 0, 0, 0, 0}});
        Image canvas = Image.createImage(64, 64);
        Graphics g = canvas.getGraphics();
        font.drawFrame(g, 0, 0, 32, 40, 0);
        font.setPalette(1);
        font.drawFrame(g, 0, 0, 32, 40, 1);
        int[] pixels = pixels(canvas);
        assertEquals(green, pixels[20 * 64 + 28]);
        assertEquals(green, pixels[39 * 64 + 43]);
        assertEquals(white, pixels[20 * 64 + 40]);
        assertEquals(red, pixels[20 * 64 + 20]);
        assertEquals(red, pixels[39 * 64 + 35]);
        assertEquals(white, pixels[20 * 64 + 19]);
    }

    /**
     * With GameCanvas's effect flag set, frames go through drawImageEffect: scaled by attribute
     * 11, or drawn as they are when the attributes ask for no change.
     */
    @Test
    public void drawsThroughGameCanvasEffects() throws Exception {
        Font font = load("tile.pack", new short[][] {{1, 0, 1}, {1}, {}, {0, 0, 8, 8, 0, 0, 0, 0}});
        Image canvas = Image.createImage(64, 64);
        Graphics g = canvas.getGraphics();
        GameCanvas.resetAttributes();
        GameCanvas.setFlag(11);
        GameCanvas.setAttribute(11, 1, 200);
        font.draw(g, 0, 10, 10, 0);
        GameCanvas.setAttribute(11, 1, 100);
        font.draw(g, 0, 40, 40, 0);
        GameCanvas.clearMaskedFlags();
        int[] pixels = pixels(canvas);
        // 200 % of 8 pixels is drawn 17 wide, so its right edge is column 26.
        assertEquals(green, pixels[15 * 64 + 26]);
        assertEquals(white, pixels[15 * 64 + 27]);
        assertEquals(green, pixels[47 * 64 + 47]);
        assertEquals(white, pixels[48 * 64 + 48]);
        // Without the flag the pixels come back to be drawn by the caller.
        int[] plain = {green, white};
        assertSame(plain, GameCanvas.applyEffects(g, plain, 0, 0, 2, 1, 0, true, false));
    }

    /**
     * For each Sprite.TRANS_ code, transformPixels with the game flags that
     * AudioSpriteManager.setTransform gives for it must match MIDP's drawRegion.
     */
    @Test
    public void transformPixelsMatchesDrawRegion() {
        int[] source = {0xFF000010, 0xFF000020, 0xFF000030, 0xFF000040, 0xFF000050, 0xFF000060};
        Image image = Image.createRGBImage(source, 3, 2, false);
        AudioSpriteManager flags = new AudioSpriteManager();
        for (int trans = 0; trans < 8; ++trans) {
            flags.setTransform(trans);
            int w = (flags.transform & 4) != 0 ? 2 : 3;
            Image canvas = Image.createImage(w, 5 - w);
            canvas.getGraphics().drawRegion(image, 0, 0, 3, 2, trans, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] actual = new int[6];
            System.arraycopy(Font.transformPixels((int[]) source.clone(), w, 5 - w, flags.transform), 0, actual, 0, 6);
            assertArrayEquals("TRANS " + trans, pixels(canvas), actual);
        }
    }
}
