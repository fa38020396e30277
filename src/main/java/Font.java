import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: sequences of frames drawn from a set of images. Frames are also counted over all
 * sequences, so frame f of sequence s is frame frameOffsets[s] + f of the sprite, and that frame
 * shows image min(frame, imageCount - 1). Transform flags are 1 flip X, 2 flip Y and 4 rotate 90
 * degrees clockwise (applied before the flips).
 */
final class Font {

    /**
     * Bit 0x8000 says that frames carry rectangles; every sprite of this format has it.
     */
    int flagBits;
    /**
     * The first frame of each sequence, then the total frame count.
     */
    int[] frameOffsets;
    private int sequenceCount;
    private int tileMode;
    private short[] durations;
    private short[] rects;
    private short[] events;
    private Image[][] images;
    private int palette;
    private int mapping = -1;
    /**
     * Palette p draws its outlines in colour p % 4, so palettes 4 and up reuse these colours.
     */
    private static int[] paletteColours = {0xFF00FF00, 0xFFFF0000, 0xFFFFFF00, 0xFF00FFFF};
    /**
     * Indexed by the three transform flags. Each entry is the matching Sprite.TRANS_ constant of
     * MIDP: flag 1 (flip X) gives 2, TRANS_MIRROR; 3 gives 3, TRANS_ROT180; 4 gives 5,
     * TRANS_ROT90.
     */
    private static int[] midpTransforms = {0, 2, 1, 3, 5, 4, 7, 6};
    private static int[][] buffers = new int[2][];
    /**
     * Shared by every sprite and only ever raised, so it ends as the largest image loaded so far.
     */
    private static int bufferSize = 1024;

    /**
     * Loads entry `entry` of the resource pack at `path`. The entry is a short[][] of up to six
     * rows; a missing or empty row takes its default, and a row shorter than its count repeats from
     * its start, so {1} gives every frame a duration of 1.
     * 0: sequence count, tile mode, palette count.
     * 1: frames per sequence (default 1).
     * 2: duration of each frame in ticks of 66 ms (default 1).
     * 3: eight values per frame, the body rectangle x, y, w, h and the attack rectangle x, y, w, h,
     * relative to the anchor (default empty).
     * 4: event marker of each frame, -1 for none (default -1).
     * 5: width and height of each image (default one image the size of frame 0's body).
     * The images hold no pixel data in the pack: each is built here as an outline in the colour of
     * its palette, with the game's transparent magenta inside.
     */
    Font(String path, int entry) {
        GameCanvas.setResource(path);
        short[][] rows = (short[][]) GameCanvas.readObject(entry);
        short[] header = row(rows, 0);
        // At least one sequence, so sequenceCount - 1 in sequence() never goes below 0.
        sequenceCount = Math.max(1, at(header, 0, 1));
        tileMode = header.length > 1 ? header[1] : 0;
        // At least one palette, so images always has a row for setPalette to clamp into.
        int paletteCount = Math.max(1, header.length > 2 ? header[2] : 1);
        short[] counts = row(rows, 1);
        durations = row(rows, 2);
        rects = row(rows, 3);
        events = row(rows, 4);
        short[] sizes = row(rows, 5);
        frameOffsets = new int[sequenceCount + 1];
        for (int s = 0; s < sequenceCount; ++s) {
            // Each sequence has at least one frame, so frameCount is never 0. Counts {3, 2} give
            // offsets {0, 3, 5}.
            frameOffsets[s + 1] = frameOffsets[s] + Math.max(1, at(counts, s, 1));
        }
        // A trailing odd value in row 5 is ignored.
        int imageCount = Math.max(1, sizes.length >> 1);
        images = new Image[paletteCount][imageCount];
        for (int i = 0; i < imageCount; ++i) {
            // Images are at least 2 pixels each way: callers halve the height as a divisor.
            int w = Math.max(2, sizes.length > 1 ? sizes[i << 1] : at(rects, 2, 0));
            // Without row 5, the size falls back to values 2 and 3 of the rectangles, frame 0's
            // body width and height.
            int h = Math.max(2, sizes.length > 1 ? sizes[(i << 1) + 1] : at(rects, 3, 0));
            // Raised before any buffer is requested, so obtainBuffer can hold any image of this
            // sprite.
            bufferSize = Math.max(bufferSize, w * h);
            for (int p = 0; p < paletteCount; ++p) {
                int colour = paletteColours[p % paletteColours.length];
                int[] pixels = new int[w * h];
                for (int k = 0; k < pixels.length; ++k) {
                    int x = k % w;
                    int y = k / w;
                    // Only the one-pixel border is opaque. A 3 by 3 image has a single inside
                    // pixel, which is 0x00FF00FF with alpha 0.
                    pixels[k] = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? colour : 0x00FF00FF;
                }
                images[p][i] = GameCanvas.createImageFromRgb(pixels, w, h, true);
            }
        }
        flagBits = 0x8000;
    }

    private static short[] row(short[][] rows, int index) {
        return index < rows.length && rows[index] != null ? rows[index] : new short[0];
    }

    /**
     * Value i of a row that repeats from its start, or the default for an empty row.
     */
    private static int at(short[] row, int i, int defaultValue) {
        // i must not be negative; every caller passes an index that is already clamped.
        return row.length == 0 ? defaultValue : row[i % row.length];
    }

    /**
     * A sequence out of range reads as the nearest one, so no index throws.
     */
    private int sequence(int seq) {
        return seq < 0 ? 0 : Math.min(seq, sequenceCount - 1);
    }

    int frameCount(int seq) {
        seq = sequence(seq);
        return frameOffsets[seq + 1] - frameOffsets[seq];
    }

    /**
     * The sprite-wide index of frame `frame` of `seq`, both clamped into range.
     */
    private int frameIndex(int seq, int frame) {
        // frameCount clamps seq itself, so both lookups use the same sequence.
        return frameOffsets[sequence(seq)] + (frame < 0 ? 0 : Math.min(frame, frameCount(seq) - 1));
    }

    private int clampFrame(int f) {
        // frameOffsets[sequenceCount] is the total frame count, so this clamps to the last frame
        // of the sprite.
        return f < 0 ? 0 : Math.min(f, frameOffsets[sequenceCount] - 1);
    }

    /**
     * Image `img` in the current palette; an index past the last image reads the last.
     */
    private Image image(int img) {
        // Every palette has the same number of images, so row 0 gives the bound for all of them.
        return images[palette][img < 0 ? 0 : Math.min(img, images[0].length - 1)];
    }

    /**
     * In ticks of 66 ms, never below 1.
     */
    int frameDuration(int seq, int frame) {
        return Math.max(1, at(durations, frameIndex(seq, frame), 1));
    }

    /**
     * A marker of -1 means none; 0 and above mark an active frame.
     */
    int getFrameEvent(int seq, int frame) {
        return at(events, frameIndex(seq, frame), -1);
    }

    /**
     * Writes rectangle rectIdx (0 body, 1 attack) of the frame to out as x, y, w, h relative to
     * the anchor. With flags bit 1 (facing left) the rectangle is mirrored: x becomes -x - w. An
     * empty rectangle is all zeros.
     */
    void getFrameRect(int seq, int frame, int rectIdx, int[] out, int flags) {
        // Eight shorts per frame, and the attack rectangle starts four in. The attack rectangle of
        // frame 2 starts at 2 * 8 + 4 = 20.
        int base = frameIndex(seq, frame) * 8 + rectIdx * 4;
        for (int i = 0; i < 4; ++i) {
            out[i] = at(rects, base + i, 0);
        }
        if ((flags & 1) != 0) {
            // x = -4, w = 10 covers -4..6; mirrored it becomes -6, covering -6..4.
            out[0] = -out[0] - out[2];
        }
    }

    /**
     * Same as getFrameRect.
     */
    void fillBounds(int seq, int frame, int rectIdx, int[] out, int flags) {
        getFrameRect(seq, frame, rectIdx, out, flags);
    }

    /**
     * Frames of this format are drawn at their body rectangle with no further offset, so both
     * offsets are 0.
     */
    int offsetX(int frame) {
        return 0;
    }

    int offsetY(int frame) {
        return 0;
    }

    /**
     * 0 draws tile layers with drawSimple, anything else with drawFlagged.
     */
    int mode() {
        return tileMode;
    }

    /**
     * Selects the palette used by the next draws; out-of-range values take the nearest palette.
     */
    void setPalette(int palette) {
        this.palette = palette < 0 ? 0 : Math.min(palette, images.length - 1);
    }

    /**
     * Selects the module mapping, -1 for none. The format has a single mapping, so the value is
     * only kept.
     */
    void setMapping(int mapping) {
        this.mapping = mapping;
    }

    int getImageIndex(int seq, int frame) {
        // The image shown is the sprite-wide frame, capped at the last image.
        return Math.min(frameIndex(seq, frame), images[0].length - 1);
    }

    int getImageWidth(int img) {
        return image(img).getWidth();
    }

    int getImageHeight(int img) {
        return image(img).getHeight();
    }

    /**
     * A new array of width * height ARGB pixels, row by row, which the caller may change.
     */
    int[] getImagePixels(int img) {
        Image source = image(img);
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        GameCanvas.readImageRgb(source, pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    /**
     * Draws frame `frame` of `seq` anchored at (x + dx, y + dy).
     */
    void render(Graphics g, int seq, int frame, int x, int y, int transform, int dx, int dy) {
        draw(g, frameIndex(seq, frame), x + dx, y + dy, transform);
    }

    void drawFrame(Graphics g, int seq, int frame, int x, int y, int flags) {
        render(g, seq, frame, x, y, flags, 0, 0);
    }

    /**
     * Draws sprite-wide frame f anchored at (x, y): the image's top-left lands at the anchor plus
     * the body rectangle's x and y, and flip X or Y mirrors it around the anchor.
     */
    void draw(Graphics g, int f, int x, int y, int flags) {
        f = clampFrame(f);
        Image source = image(f);
        // A quarter turn swaps the drawn width and height, and the flip offsets use the swapped
        // sizes.
        int w = (flags & 4) != 0 ? source.getHeight() : source.getWidth();
        int h = (flags & 4) != 0 ? source.getWidth() : source.getHeight();
        int left = at(rects, f * 8, 0);
        int top = at(rects, f * 8 + 1, 0);
        // With flip X, x 100, left 2 and w 10, the image starts at 88 and covers 88..98, the
        // mirror of 102..112 around 100.
        drawImage(g, source, (flags & 1) != 0 ? x - left - w : x + left, (flags & 2) != 0 ? y - top - h : y + top, flags);
    }

    /**
     * Same as draw.
     */
    void drawGlyph(Graphics g, int f, int x, int y, int flags) {
        draw(g, f, x, y, flags);
    }

    /**
     * Draws the image of tile (a sprite-wide frame) with its top-left at (x, y); tile flag bits 0
     * and 1 flip it in place.
     */
    void drawSimple(Graphics g, int tile, int x, int y, int tileFlags) {
        // Only the flips are kept; tiles are never rotated.
        drawImage(g, image(clampFrame(tile)), x, y, tileFlags & 3);
    }

    /**
     * Draws tile as a frame anchored at (x, y), mirrored around the anchor by tile flag bits 0 and
     * 1; the caller moves the anchor by a tile for each flip.
     */
    void drawFlagged(Graphics g, int tile, int x, int y, int tileFlags) {
        draw(g, tile, x, y, tileFlags & 3);
    }

    /**
     * While GameCanvas has effect flags set, the image goes through its scale and alpha path.
     * That path draws the image itself when it changes it, and otherwise hands the pixels back.
     */
    private static void drawImage(Graphics g, Image image, int x, int y, int transform) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (GameCanvas.getMaskedFlags() != 0) {
            // Returned pixels are GameCanvas.effectWidth wide, not w.
            int[] pixels = GameCanvas.drawImageEffect(g, image, x, y, w, h, transform, true, false);
            if (pixels != null) {
                GameCanvas.drawRgbTile(g, pixels, 0, GameCanvas.effectWidth, x, y, GameCanvas.effectWidth, GameCanvas.effectHeight, true);
            }
            return;
        }
        // The mask keeps the index inside the eight-entry table.
        g.drawRegion(image, 0, 0, w, h, midpTransforms[transform & 7], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Two shared pixel buffers, each as large as the largest image loaded (at least 1024 pixels);
     * returns the one that is not `avoid`.
     */
    static int[] obtainBuffer(int[] avoid) {
        // Both buffers are replaced together, so they always have the same length; their contents
        // are lost.
        if (buffers[0] == null || buffers[0].length < bufferSize) {
            buffers[0] = new int[bufferSize];
            buffers[1] = new int[bufferSize];
        }
        // Passing one buffer back always yields the other, so source and result never share an
        // array. A null avoid gets buffers[0].
        return avoid == buffers[0] ? buffers[1] : buffers[0];
    }

    /**
     * Returns src rotated and flipped by the transform flags, in a shared buffer (or src itself
     * for no transform). w and h are the size of the result, already swapped for a rotation.
     */
    static int[] transformPixels(int[] src, int w, int h, int transform) {
        // The caller gets src itself here, not a copy.
        if ((transform & 7) == 0) {
            return src;
        }
        // w * h must fit bufferSize. The result goes to the buffer src is not, because src is
        // still being read while out is written.
        int[] out = obtainBuffer(src);
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // The flips are undone first because, in the flags, they are applied after the
                // rotation.
                int fx = (transform & 1) != 0 ? w - 1 - x : x;
                int fy = (transform & 2) != 0 ? h - 1 - y : y;
                // Before a clockwise turn the source was h wide, and this pixel came from column
                // fy of row w - 1 - fx.
                out[y * w + x] = src[(transform & 4) != 0 ? (w - 1 - fx) * h + fy : fy * w + fx];
            }
        }
        return out;
    }
}
