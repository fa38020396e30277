/*
 * Runs a MIDP game loop and bundles the static helpers the game uses. A thread launched by start
 * repaints about every frameDelay milliseconds. Each paint snapshots per-action key counters,
 * measures the elapsed time and calls the subclass's render, which draws through currentGraphics.
 * The remaining helpers are static and share static fields: fixed-point trigonometry, square roots
 * and angles from lookup tables loaded out of a resource; a packed-resource reader that finds
 * entries across numbered chunk files, unpacks LZMA-compressed entries and decodes typed arrays
 * and string tables; record-store persistence; and pixel-buffer drawing with clipping, scaling and
 * alpha. The reader keeps one open stream and its byte position, so entries are read by calling
 * setResource and then readObject, decompressChunk or the string loaders.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvas extends Canvas implements Runnable {

    /**
     * Graphics of the frame being painted, set by paint just before render. setColor, setClip,
     * fillScreenRect and the other drawing helpers go through it.
     */
    public static Graphics currentGraphics = null;
    /**
     * Holds the same Graphics as currentGraphics. drawRgbTile clips blocks to the screen only when
     * it is handed this object.
     */
    private static Graphics frameGraphics = null;
    /**
     * Set by pause and cleared by resume. While it is set, the run loop only polls and paint
     * returns at once.
     */
    static boolean paused;
    /**
     * Thread state: -1 stopped, 0 running. start launches the thread only from -1, the run loop
     * continues while it is non-negative, and stop or an exception in run or render sets it back
     * to -1.
     */
    private static int runState;
    /**
     * Clock time at the start of the current paint; resume also resets it.
     */
    private static long tickTime;
    /**
     * True from resume until the end of the next paint, so render can tell the first frame after a
     * resume.
     */
    static boolean resumed;
    /**
     * Defaults to 320 by 224, restored by start and replaced by sizeChanged. drawRgbTile clips to
     * this size and resetAttributes copies it.
     */
    private static int screenWidth = 320;
    private static int screenHeight = 224;
    private static Display display;
    /**
     * Guards paint. It is true from construction until the run thread starts, and during each
     * paint; paint does nothing while it is set.
     */
    private static boolean ready;
    static MIDlet midlet;
    /**
     * Target length of one frame in milliseconds. The run loop sleeps whatever part of it painting
     * left over.
     */
    private static int frameDelay = 66;
    private long lastFrameTime;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean enabled = true;
    /**
     * Milliseconds between the current paint and the previous one, clamped to 0..1000.
     */
    static int frameElapsed;
    private static long lastTick;
    /**
     * Running sum of every frameElapsed.
     */
    private static int totalElapsed;
    static int frameCount;
    static GameCanvas instance = null;
    /**
     * Per-action counters for 20 actions, one byte each. 0 means up. A value n > 0 means held for
     * n frames: 1 on the frame of the press, capped at 126 so the byte cannot overflow. A negative
     * value means released, with the hold length kept as the magnitude. Key events write keyState,
     * and each paint copies it here before advancing it, so the query methods see a snapshot that
     * stays fixed during render.
     */
    private static byte[] prevKeyState;
    private static byte[] keyState;
    private static int noKey = -9999;
    /**
     * While it is positive, every paint clears all keys and subtracts frameElapsed from it. The
     * value Integer.MAX_VALUE never counts down.
     */
    private static int countdown;
    /**
     * Maps Integer key codes to Integer action slots 0..19. mapKeyCode tries it before
     * navigationKeyMap.
     */
    private static Hashtable keyMap;
    private static Hashtable navigationKeyMap;
    /**
     * 256 is the fixed-point unit (8 fraction bits) and the number of steps in angleTable. Half of
     * it, 128, is the rounding term in fromFixed and mulFixed.
     */
    private static int tableSize = 256;
    private static Random random;
    /**
     * Sort layout: the key of item i is sortKeys[i * stride + offset]. sortedOrder sets these to 1
     * and 0.
     */
    private static int stride;
    private static int offset;
    /**
     * Shared result array of sortedOrder, reallocated only when the item count changes.
     */
    private static int[] sortedIndex;
    private static int[] sortKeys;
    /**
     * Loaded as resource entry 0 by loadTables. cosine indexes it only from 0 to quarterTurn.
     */
    private static int[] cosineTable;
    private static int[] sqrtTable;
    /**
     * Built on the first call of angleFromVector, with tableSize + 1 entries. Entry i holds the
     * first-octant angle whose 8-bit tangent is i.
     */
    private static int[] angleTable;
    /**
     * Angle units per full turn, giving quarterTurn 64, halfTurn 128, threeQuarterTurn 192 and
     * fullTurn 256. It must stay declared above those constants: static fields initialize in
     * textual order, so degreesToAngle would otherwise read 0 here and make them all 0.
     */
    private static int circleUnits = 256;
    private static int quarterTurn = degreesToAngle(90);
    private static int halfTurn = degreesToAngle(180);
    private static int threeQuarterTurn = degreesToAngle(270);
    /**
     * Since fullTurn is a power of two, fullTurn - 1 (255) works as a mask that reduces any angle
     * to one turn.
     */
    static final int fullTurn = degreesToAngle(360);
    private static int bufferLimit = 804;
    /**
     * divFixed(256, 360) = 182, the degree-to-angle ratio 256/360 in 8-bit fixed point.
     * degreeToFixed uses it.
     */
    private static final int degreeScale = divFixed(256, 360);
    /**
     * The two endpoints written by clipLine, as {x, y} pairs.
     */
    private static int[][] intersections = new int[2][2];

    /**
     * Path of the open packed resource. setResource returns early when asked for the same path,
     * and seekChunk nulls it to force a full reopen.
     */
    private static String currentResource;
    private static InputStream resourceStream;
    /**
     * Bytes consumed from resourceStream since it was opened, header included. seekChunk compares
     * it with an entry's position to decide whether to skip forward or reopen. Any read that
     * bypasses readByte and readBytes must add its count here.
     */
    private static int streamPos = 0;
    /**
     * Total number of entries in the resource, across all chunk files.
     */
    private static short entryCount;
    /**
     * Byte positions of the current chunk's entries within that chunk's file, plus one end
     * position. Entry i spans from position i to position i + 1.
     */
    private static int[] entryPositions;
    private static short chunkCount;
    /**
     * Global index of the first entry in each chunk. Chunk 0 is the base file, and chunk n is the
     * file named path + "." + n.
     */
    private static short[] chunkOffsets;
    private static int chunkIndex;
    /**
     * The low part of the flag byte of the last entry seeked, set by seekChunk.
     */
    static int entryTag;
    /**
     * True when the last entry seeked holds LZMA data.
     */
    private static boolean compressed;
    private static byte[] skipBuffer = null;
    /**
     * Strings from loadStringTable kept as raw UTF-8 bytes and decoded on each getRawString call.
     */
    private static byte[][] rawStrings = null;
    /**
     * LZMA decoder state, valid only during decompressChunk: input bytes and read position, range
     * size and code, output buffer and adaptive bit probabilities.
     */
    private static byte[] lzInput;
    private static int lzInputLength;
    private static long rangeSize;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int lzInputPos;
    private static short[] probs;
    /**
     * Bytes consumed by readValue and readStreamFully. readObject adds this count to streamPos
     * after an uncompressed read.
     */
    private static int bytesRead;
    private static int stringCount;
    private static String charset = "UTF-8";
    /**
     * The current string table. stringData holds all strings back to back, and string i spans
     * stringOffsets[i] to stringOffsets[i + 1]. buildStringCache turns them into stringCache and
     * drops both arrays.
     */
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static String localeEN = "EN";
    private static String localeDE = "DE";
    private static String localeFR = "FR";
    private static String localeIT = "IT";
    private static String localeES = "ES";
    private static String localeBR = "BR";
    private static String localePT = "PT";
    private static String localeJP = "JP";
    private static String localeCN = "CN";
    private static String localeKR = "KR";
    private static String localeRU = "RU";
    private static String localeTR = "TR";
    private static String localePL = "PL";
    private static String localeCZ = "CZ";
    private static String localeNL = "NL";
    private static RecordStore recordStore = null;
    /**
     * A 16 by 16 block (256 ints) of fillColor pixels, drawn repeatedly by fillTiledRect.
     */
    private static int fillColor;
    private static int[] fillTile;
    private static boolean initialized = false;
    final static boolean checkFlag = true;
    private static boolean stateReady = false;
    private static int flags = 0;
    /**
     * Effect parameter table. resetAttributes creates only row 11, holding {alpha mode, scale
     * percent, alpha}.
     */
    private static int[][] attributes = null;
    /**
     * Values recorded by applyEffects: its alpha flag, and the width and height after any
     * transform.
     */
    static boolean effectProcessAlpha;
    static int effectWidth;
    static int effectHeight;
    private static Image cachedImage = null;
    private static Graphics cachedGraphics = null;
    private static int modeBits = 0;
    private static int spare = 0;
    private static int cursorX;
    private static int cursorY;
    private static int viewWidth;
    private static int viewHeight;
    private static int accumulator;
    /**
     * The duration of a state row that never times out.
     */
    static final int maxDuration = Integer.MAX_VALUE;

    abstract void render();

    /**
     * Digits and '#'/'*' map through keyMap. The two soft keys (-6, -7) map to actions 18 and 19,
     * which paint releases after one frame. The navigation and select codes go through
     * navigationKeyMap, which is looked up only after keyMap misses.
     */
    public GameCanvas(Object midlet, Object display) {
        instance = this;
        // Setting -1 lets start launch the thread.
        runState = -1;
        // Keeps paint from rendering until the run thread has started.
        ready = true;
        GameCanvas.midlet = (MIDlet) midlet;
        GameCanvas.display = (Display) display;
        setupDisplay();
        navigationKeyMap = new Hashtable();
        keyMap = new Hashtable();
        keyMap.put(new Integer(KEY_NUM0), new Integer(6));
        keyMap.put(new Integer(KEY_NUM1), new Integer(7));
        keyMap.put(new Integer(KEY_NUM2), new Integer(1));
        keyMap.put(new Integer(KEY_NUM3), new Integer(9));
        keyMap.put(new Integer(KEY_NUM4), new Integer(3));
        keyMap.put(new Integer(KEY_NUM5), new Integer(5));
        keyMap.put(new Integer(KEY_NUM6), new Integer(4));
        keyMap.put(new Integer(KEY_NUM7), new Integer(13));
        keyMap.put(new Integer(KEY_NUM8), new Integer(2));
        keyMap.put(new Integer(KEY_NUM9), new Integer(15));
        keyMap.put(new Integer(KEY_POUND), new Integer(17));
        keyMap.put(new Integer(KEY_STAR), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        navigationKeyMap.put(new Integer(-5), new Integer(5));
        navigationKeyMap.put(new Integer(-1), new Integer(1));
        navigationKeyMap.put(new Integer(-2), new Integer(2));
        navigationKeyMap.put(new Integer(-3), new Integer(3));
        navigationKeyMap.put(new Integer(-4), new Integer(4));
        // Both timing bases start now, so the first frame measures its time from construction.
        lastTick = System.currentTimeMillis();
        lastFrameTime = lastTick;
    }

    /**
     * Launches the game thread only when it is stopped; a call while it runs returns at once. Each
     * launch reallocates the key arrays and reseeds the shared Random from the clock.
     */
    protected final void start() {
        if (runState >= 0) {
            return;
        }
        // Replaces any size reported by sizeChanged with the defaults.
        screenWidth = 320;
        screenHeight = 224;
        prevKeyState = new byte[20];
        keyState = new byte[20];
        long seed = System.currentTimeMillis();
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
        runState = 0;
        new Thread(this).start();
    }

    /**
     * Marks the game paused and calls AudioSpriteManager.flushChannels. Repeated calls before
     * resume do nothing.
     */
    protected void pause() {
        if (!paused) {
            paused = true;
            AudioSpriteManager.flushChannels();
        }
    }

    protected final void resume() {
        if (paused) {
            // Restarts the timing bases at now, so the first frame after a pause does not count
            // the paused time in frameElapsed.
            long timestamp = tickTime = System.currentTimeMillis();
            lastTick = timestamp;
            lastFrameTime = timestamp;
            paused = false;
            setupDisplay();
            resumed = true;
            // A false ready means the run thread is live and no paint is in progress, so a frame
            // can be requested at once.
            if (!ready) {
                repaint();
            }
            // Drops key state left from before the pause, so keys held while hidden are ignored
            // until pressed again.
            clearKeys();
        }
    }

    /**
     * The platform calls this when the canvas leaves the screen. showNotify is its counterpart and
     * resumes.
     */
    public void hideNotify() {
        pause();
    }

    public void showNotify() {
        resume();
    }

    /**
     * Only records the new size. drawRgbTile clipping and resetAttributes read it later.
     */
    public void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * Makes this canvas the current displayable if it is not already, then requests full-screen
     * mode.
     */
    void setupDisplay() {
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    /**
     * Only sets the flag. The run thread finishes its current frame or sleep, leaves the loop,
     * frees the key arrays and destroys the MIDlet.
     */
    protected static final void stop() {
        runState = -1;
    }

    @Override
    public void run() {
        try {
            setupDisplay();
            ready = false;
            while (runState >= 0) {
                if (!paused) {
                    // serviceRepaints blocks until paint has run, so the sleep below starts after
                    // the frame is drawn.
                    repaint();
                    serviceRepaints();
                    long now = System.currentTimeMillis();
                    // Keeps lastFrameTime from being later than now, so the difference below is
                    // never negative.
                    lastFrameTime = Math.min(lastFrameTime, now);
                    // Sleeps for the rest of the frame, but at least 1 ms. A 20 ms paint sleeps 46
                    // ms; an 80 ms paint sleeps 1 ms.
                    Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
                    // Timing for the next frame starts when the sleep ends.
                    lastFrameTime = System.currentTimeMillis();
                    continue;
                }
                // While paused, polls every millisecond without painting.
                lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            runState = -1;
        }
        // The key handlers check keyState for null, so from here on they ignore input.
        prevKeyState = null;
        keyState = null;
        rawStrings = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    @Override
    public void paint(Graphics g) {
        // Skips while paused, before the run thread starts, and while another paint is in
        // progress.
        if (paused || ready) {
            return;
        }
        ready = true;
        // Copies each counter into the snapshot, then advances it. A release seen in this snapshot
        // returns to 0, and a held key counts up. Trace: keyPressed sets 1; the next paint
        // snapshots 1 (pressed) and stores 2; later paints snapshot 2, 3 and so on (held).
        // keyReleased turns 5 into -5, which the next snapshot reports as released before
        // resetting it to 0.
        for (int key = 0; key < 20; ++key) {
            prevKeyState[key] = keyState[key];
            if (keyState[key] == 0) continue;
            if (keyState[key] < 0) {
                keyState[key] = 0;
                continue;
            }
            if (keyState[key] >= 126) continue;
            keyState[key] = (byte) (keyState[key] + 1);
            if (key < 18) continue;
            // soft keys register a single press and are released immediately
            keyState[key] = (byte) (-keyState[key]);
        }
        // Uses the previous frame's frameElapsed, since that value is recomputed below. Clearing
        // keys every frame ignores all input until the countdown runs out.
        if (countdown > 0) {
            if (countdown != Integer.MAX_VALUE) {
                countdown -= frameElapsed;
            }
            GameCanvas.clearKeys();
        }
        tickTime = System.currentTimeMillis();
        frameElapsed = (int) (tickTime - lastTick);
        // A clock that steps back gives 0, and a stall longer than a second counts as 1000 ms, so
        // one frame never advances game time by more than that.
        if (frameElapsed < 0) {
            frameElapsed = 0;
        }
        if (frameElapsed > 1000) {
            frameElapsed = 1000;
        }
        lastTick = tickTime;
        totalElapsed += frameElapsed;
        ++frameCount;
        try {
            // Both references are set before render so the static drawing helpers reach this
            // frame's Graphics.
            frameGraphics = g;
            currentGraphics = g;
            render();
        } catch (Exception e) {
            runState = -1;
        }
        // resumed lasts exactly one frame. Clearing ready lets the next paint render.
        resumed = false;
        ready = false;
    }

    @Override
    protected void keyPressed(int key) {
        // Unmapped codes map to action 0, so slot 0 collects every unknown key.
        byte action = GameCanvas.mapKeyCode(key);
        if (keyState == null) {
            return;
        }
        // A repeated press event while the key is held is ignored; paint keeps counting the hold.
        if (keyState[action] > 0) {
            return;
        }
        // A release that no paint has reported yet is dropped, and the key restarts as a fresh
        // press at 1.
        if (keyState[action] < 0) {
            keyState[action] = 0;
        }
        if (keyState[action] < 126) {
            keyState[action] = (byte) (keyState[action] + 1);
        }
    }

    @Override
    protected void keyReleased(int key) {
        // Negating keeps the hold length and makes the next snapshot report a release. A release
        // without a press, or a second release, finds 0 or a negative value and changes nothing.
        byte action = GameCanvas.mapKeyCode(key);
        if (keyState == null) {
            return;
        }
        if (keyState[action] > 0) {
            keyState[action] = (byte) (-keyState[action]);
        }
    }

    /**
     * Binds a raw key code to an action, replacing any earlier binding of that code in keyMap. The
     * action must be 0..19, because mapKeyCode truncates it to a byte that indexes the key arrays.
     */
    public static void setKeyMapping(boolean remove, int code, int action) {
        Integer keyCode = new Integer(code);
        Integer oldAction = (Integer) keyMap.get(keyCode);
        if (oldAction != null) {
            keyMap.remove(keyCode);
        }
        keyMap.put(keyCode, new Integer(action));
    }

    /**
     * For a code in both maps, keyMap wins over navigationKeyMap. Unknown codes, and any call
     * before construction, give action 0.
     */
    private static byte mapKeyCode(int keyCode) {
        Integer key = new Integer(keyCode);
        if (keyMap == null) {
            return 0;
        }
        Integer action = (Integer) keyMap.get(key);
        if (action != null) {
            return action.byteValue();
        }
        action = (Integer) navigationKeyMap.get(key);
        if (action != null) {
            return action.byteValue();
        }
        return 0;
    }

    /**
     * Zeroes both arrays, so render sees no key this frame. A key still held stays at 0 until it
     * is released and pressed again. Does nothing before start or after the thread ends.
     */
    public static void clearKeys() {
        if (prevKeyState == null || keyState == null) {
            return;
        }
        int n = 20;
        while (n-- > 0) {
            prevKeyState[n] = 0;
            keyState[n] = 0;
        }
    }

    /**
     * Reads the snapshot, so it is true on the press frame and on every frame the key stays down.
     * Like the other queries, it needs start to have run and the thread to be alive, since
     * prevKeyState is null otherwise.
     */
    public static boolean isKeyHeld(int action) {
        if (prevKeyState[action] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Scans actions from 19 down, so when several presses started this frame the highest-numbered
     * one wins. Returns -1 when none did.
     */
    public static int findFirstPressed() {
        int n = 20;
        while (--n >= 0) {
            if (prevKeyState[n] != 1) continue;
            return n;
        }
        return -1;
    }

    /**
     * Runs the same scan for actions released in this frame's snapshot.
     */
    public static int findFirstReleased() {
        int n = 20;
        while (--n >= 0) {
            if (prevKeyState[n] >= 0) continue;
            return n;
        }
        return -1;
    }

    /**
     * True only while the counter is 1, on the first frame of a press.
     */
    public static boolean isKeyPressed(int action) {
        if (prevKeyState[action] == 1) {
            return true;
        }
        return false;
    }

    /**
     * True for the one frame after keyReleased.
     */
    public static boolean isKeyReleased(int action) {
        if (prevKeyState[action] < 0) {
            return true;
        }
        return false;
    }

    /**
     * Entry 0 is the cosine table and entry 1 the square-root table. The stream is closed
     * afterwards.
     */
    static void loadTables(String resource, int fixedPointScale, int reserved) {
        GameCanvas.setResource(resource);
        cosineTable = (int[]) GameCanvas.readObject(0);
        sqrtTable = (int[]) GameCanvas.readObject(1);
        GameCanvas.closeStream();
    }

    /**
     * Converts an integer to 8-bit fixed point: 3 becomes 768.
     */
    static final int toFixed(int n) {
        return n << 8;
    }

    /**
     * Rounds to the nearest integer by adding 128 before the shift. 384 (1.5) gives 2, 383 gives
     * 1, and -384 gives -1.
     */
    static final int fromFixed(int n) {
        return n + (tableSize >> 1) >> 8;
    }

    /**
     * For max > min, returns a value in [min, max): the absolute random value modulo the span. For
     * example, min 5, max 8 and value 10 give 5 + 10 % 3 = 6. Equal bounds return max.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }
            return min + value % (max - min);
        }
        return max;
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    /**
     * Integer division truncates: 90 gives 64, 45 gives 32 and 1 gives 0.
     */
    static final int degreesToAngle(int degrees) {
        return degrees * circleUnits / 360;
    }

    /**
     * sin(a) = cos(quarterTurn - a). With quarterTurn 64 and a = 0 this reads cosineTable[64].
     */
    static final int sine(int angle) {
        return GameCanvas.cosine(quarterTurn - angle);
    }

    /**
     * Angles use 256 units per full turn, so masking with fullTurn - 1 reduces any angle into one
     * turn. cosineTable holds only the first quarter (0..64 inclusive); the other quadrants
     * mirror or negate it. Example: angle 200 falls past threeQuarterTurn 192 and reads
     * cosineTable[256 - 200] = cosineTable[56].
     */
    static int cosine(int angle) {
        // cos(-a) = cos(a), so a negative angle reads as its absolute value.
        if (angle < 0) {
            angle = -angle;
        }
        int reduced;
        if ((reduced = angle & fullTurn - 1) <= quarterTurn) {
            return cosineTable[reduced];
        }
        // The second quadrant mirrors the first: angle 100 reads -cosineTable[28].
        if (reduced < halfTurn) {
            return -cosineTable[halfTurn - reduced];
        }
        // The third quadrant negates the first: angle 150 reads -cosineTable[22].
        if (reduced <= threeQuarterTurn) {
            return -cosineTable[reduced - halfTurn];
        }
        return cosineTable[fullTurn - reduced];
    }

    /**
     * Returns sin/cos in 8-bit fixed point, or Integer.MAX_VALUE where the cosine is zero. This is
     * used only to build the angle lookup.
     */
    private static int tangent(int angle) {
        int cos;
        if ((cos = GameCanvas.cosine(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        // Shifting before dividing keeps 8 fraction bits. At angle 32 the sine equals the cosine,
        // so the result is 256 (1.0).
        return (GameCanvas.sine(angle) << 8) / cos;
    }

    /**
     * Linear search for the first angle in [angle1, angle2) whose tangent bracket contains
     * target. Falls back to the quarter or three-quarter turn when the range touches it, otherwise
     * 0.
     */
    private static int findAngleSegment(int angle1, int angle2, int target) {
        int angle = angle1;
        while (angle < angle2) {
            if (GameCanvas.tangent(angle) <= target && target < GameCanvas.tangent(angle + 1)) {
                return angle;
            }
            ++angle;
        }
        if (angle1 == quarterTurn || angle2 == quarterTurn) {
            return quarterTurn;
        }
        if (angle1 == threeQuarterTurn || angle2 == threeQuarterTurn) {
            return threeQuarterTurn;
        }
        return 0;
    }

    /**
     * Returns the direction of (dx, dy) in 256-unit angles, measured from the positive x axis,
     * with positive dy at quarterTurn. (0, 0) gives 0.
     */
    static int angleFromVector(int dx, int dy) {
        if (angleTable == null) {
            angleTable = new int[tableSize + 1];
            for (int i = 0; i < tableSize + 1; ++i) {
                int numerator = i;
                int denominator = tableSize;
                // Here numerator i and denominator tableSize are never negative, so entry i
                // becomes findAngleSegment(0, quarterTurn, i), and 0 for i = 0.
                angleTable[i] = denominator > 0 ? (numerator > 0 ? GameCanvas.findAngleSegment(0, quarterTurn, numerator * tableSize / denominator) : (numerator == 0 ? 0 : GameCanvas.findAngleSegment(threeQuarterTurn, fullTurn, numerator * tableSize / denominator))) : (denominator == 0 ? (numerator > 0 ? quarterTurn : (numerator == 0 ? 0 : threeQuarterTurn)) : (numerator > 0 ? GameCanvas.findAngleSegment(quarterTurn, halfTurn, numerator * tableSize / denominator) : (numerator == 0 ? halfTurn : GameCanvas.findAngleSegment(halfTurn, threeQuarterTurn, numerator * tableSize / denominator))));
            }
        }
        if (dx == 0) {
            if (dy > 0) {
                return quarterTurn;
            }
            if (dy == 0) {
                return 0;
            }
            return threeQuarterTurn;
        }
        // Each octant divides the smaller component by the larger, which keeps the index in
        // 0..tableSize, then mirrors the first-octant angle. Examples: dx 100, dy 50 reads
        // angleTable[128]; dx 50, dy 100 returns quarterTurn - angleTable[128]; dx -100, dy 50
        // returns halfTurn - angleTable[128].
        if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) {
                    return angleTable[dy * tableSize / dx];
                }
                return quarterTurn - angleTable[dx * tableSize / dy];
            }
            if (dx >= -dy) {
                return fullTurn - angleTable[-dy * tableSize / dx];
            }
            return threeQuarterTurn + angleTable[dx * tableSize / -dy];
        }
        if (dy >= 0) {
            if (-dx >= dy) {
                return halfTurn - angleTable[dy * tableSize / -dx];
            }
            return quarterTurn + angleTable[-dx * tableSize / dy];
        }
        if (-dx >= -dy) {
            return halfTurn + angleTable[-dy * tableSize / -dx];
        }
        return threeQuarterTurn - angleTable[-dx * tableSize / -dy];
    }

    /**
     * Square root by table. Each range shifts value right by an even count 2k so the index fits
     * the table, and shifts the entry by k to restore the scale, because halving the root matches
     * quartering the value. Every branch therefore ends on the scale of the 16384..65535 branch,
     * which returns sqrtTable[value >> 8] unchanged. Example: 65536 returns sqrtTable[65536 >> 10]
     * << 1 = sqrtTable[64] << 1. Values below 256 index the table directly, so it needs at least
     * 256 entries. Negative values return 0.
     */
    static int sqrtFixed(int value) {
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 1073741824) {
                        return sqrtTable[value >> 24] << 8;
                    }
                    return sqrtTable[value >> 22] << 7;
                }
                if (value >= 67108864) {
                    return sqrtTable[value >> 20] << 6;
                }
                return sqrtTable[value >> 18] << 5;
            }
            if (value >= 1048576) {
                if (value >= 4194304) {
                    return sqrtTable[value >> 16] << 4;
                }
                return sqrtTable[value >> 14] << 3;
            }
            if (value >= 262144) {
                return sqrtTable[value >> 12] << 2;
            }
            return sqrtTable[value >> 10] << 1;
        }
        if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384) {
                    return sqrtTable[value >> 8];
                }
                return sqrtTable[value >> 6] >> 1;
            }
            if (value >= 1024) {
                return sqrtTable[value >> 4] >> 2;
            }
            return sqrtTable[value >> 2] >> 3;
        }
        if (value >= 0) {
            return sqrtTable[value] >> 4;
        }
        return 0;
    }

    /**
     * Tests whether segment A-B meets segment C-D. Returns 0 when they miss and 1 for a crossing.
     * Returns -1 when the denominator is 0 and both numerators are 0, which means the segments are
     * collinear and their bounding boxes overlap. Bounding boxes are rejected first on x, then on
     * y. Products use long so int coordinates cannot overflow them.
     */
    static int segmentIntersection(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        int lo;
        int hi;
        long abX = bx - ax;
        // cdX and cdY run from D to C, the opposite direction to abX and abY; the range tests
        // below are written for that.
        long cdX = cx - dx;
        if (abX < 0L) {
            hi = ax;
            lo = bx;
        } else {
            hi = bx;
            lo = ax;
        }
        if (cdX > 0L) {
            if (hi < dx || cx < lo) {
                return 0;
            }
        } else if (hi < cx || dx < lo) {
            return 0;
        }
        long abY = by - ay;
        long cdY = cy - dy;
        if (abY < 0L) {
            hi = ay;
            lo = by;
        } else {
            hi = by;
            lo = ay;
        }
        if (cdY > 0L) {
            if (hi < dy || cy < lo) {
                return 0;
            }
        } else if (hi < cy || dy < lo) {
            return 0;
        }
        // numeratorA / denominator and numeratorB / denominator are the positions along A-B and
        // C-D. Both must lie in [0, 1], which is checked by sign without dividing. Example: A(0,0)
        // B(10,0) C(5,-5) D(5,5) give denominator 100, numeratorA 50 and numeratorB 50, both
        // halfway, so the result is 1.
        long acX = ax - cx;
        long acY = ay - cy;
        long numeratorA = cdY * acX - cdX * acY;
        long denominator = abY * cdX - abX * cdY;
        if (denominator > 0L) {
            if (numeratorA < 0L || numeratorA > denominator) {
                return 0;
            }
        } else if (numeratorA > 0L || numeratorA < denominator) {
            return 0;
        }
        long numeratorB = abX * acY - abY * acX;
        if (denominator > 0L) {
            if (numeratorB < 0L || numeratorB > denominator) {
                return 0;
            }
        } else if (numeratorB > 0L || numeratorB < denominator) {
            return 0;
        }
        if (denominator == 0L) {
            return -1;
        }
        return 1;
    }

    /**
     * Returns indices into sourceData ordered by ascending value, leaving sourceData itself
     * unchanged. The returned array is the shared sortedIndex, so the next call overwrites it.
     * sourceData must not be empty, because quickSort reads sortedIndex[0].
     */
    static final int[] sortedOrder(int[] sourceData) {
        GameCanvas.stride = 1;
        GameCanvas.offset = 0;
        GameCanvas.sortKeys = sourceData;
        int itemCount = sourceData.length / stride;
        // A size change drops the old array and requests garbage collection before the new one is
        // allocated.
        if (sortedIndex != null && sortedIndex.length != itemCount) {
            sortedIndex = null;
            System.gc();
        }
        if (sortedIndex == null) {
            sortedIndex = new int[itemCount];
        }
        for (int i = 0; i < itemCount; ++i) {
            sortedIndex[i] = i;
        }
        GameCanvas.quickSort(0, itemCount - 1);
        return sortedIndex;
    }

    /**
     * Sorts sortedIndex[min..max] in place by key. The first index is the pivot. The scans move
     * entries into the hole it leaves, alternating from the right and the left, and the pivot
     * index goes into the last hole. The method then recurses on the lower part and loops on the
     * upper part.
     */
    private static void quickSort(int min, int max) {
        while (true) {
            int start = min;
            int end = max;
            int tempIndex = sortedIndex[min];
            int pivotValue = sortKeys[tempIndex * stride + offset];
            while (min < max) {
                // Entries whose key equals the pivot's may end up on either side.
                while (sortKeys[sortedIndex[max] * stride + offset] >= pivotValue && min < max) {
                    --max;
                }
                if (min != max) {
                    sortedIndex[min] = sortedIndex[max];
                    ++min;
                }
                while (sortKeys[sortedIndex[min] * stride + offset] <= pivotValue && min < max) {
                    ++min;
                }
                if (min == max) continue;
                sortedIndex[max] = sortedIndex[min];
                --max;
            }
            sortedIndex[min] = tempIndex;
            int pivotPos = min;
            max = end;
            if (start < pivotPos) {
                GameCanvas.quickSort(start, pivotPos - 1);
            }
            // Done when the pivot landed at the end of the range.
            if (max <= pivotPos) return;
            // continue with the upper partition instead of recursing
            min = pivotPos + 1;
        }
    }

    /**
     * Multiplies two 8-bit fixed values in long and rounds. Example: 384 (1.5) × 512 (2.0) =
     * 196608; adding 128 and shifting by 8 gives 768 (3.0).
     */
    static int mulFixed(int a, int b) {
        return (int) ((long) a * b + (tableSize >> 1) >> 8);
    }

    /**
     * Divides with 8 fraction bits, rounding to nearest by computing twice the quotient, adding 1
     * and halving. Example: 1 / 3 gives (512 / 3 = 170, + 1) >> 1 = 85, about 0.33. Two integers
     * or two fixed values both give a fixed-point result. b must not be 0.
     */
    static int divFixed(int a, int b) {
        return (int) (((long) a << 8) * 2L / b + 1L) >> 1;
    }

    /**
     * Converts degrees to 256-unit angles with rounding: 90 gives (90 × 182 + 128) >> 8 = 64, and
     * 360 gives 256.
     */
    static final int degreeToFixed(int degrees) {
        return GameCanvas.mulFixed(degrees, degreeScale);
    }

    /**
     * Clips the whole line through (x1, y1) and (x2, y2), not just the segment, to the rectangle
     * left..left + width by top..top + height, edges included. It writes the two ends into
     * intersections and returns 4, or 2 when both ends coincide, or 0 when the line misses.
     * Example: the line through (0, 0) and (10, 10) against a 5 by 8 rectangle at the origin has
     * slope 256 and intercept 0, and gives (0, 0) and (5, 5).
     */
    static int clipLine(int x1, int y1, int x2, int y2, int left, int top, int width, int height) {
        int endY;
        int endX;
        int startY;
        int startX;
        int right = left + width;
        int bottom = top + height;
        // A vertical line spans the full height at x2.
        if (x1 - x2 == 0) {
            if (x2 < left || x2 > right) {
                return 0;
            }
            startX = x2;
            startY = top;
            endX = x2;
            endY = bottom;
        } else {
            int slope;
            // A slope small enough to round to 0 in fixed point is treated as a horizontal line at
            // y2.
            if ((slope = GameCanvas.divFixed(y1 - y2, x1 - x2)) == 0) {
                if (y2 < top || y2 > bottom) {
                    return 0;
                }
                startX = left;
                startY = y2;
                endX = right;
                endY = y2;
            } else {
                // The intercept b of y = slope × x + b, computed from the point (x2, y2).
                int intercept = -GameCanvas.mulFixed(slope, x2) + y2;
                startX = left;
                startY = GameCanvas.mulFixed(slope, left) + intercept;
                // When the line leaves through the top or bottom before it reaches the left edge,
                // the start moves to where the line crosses that edge: x = (intercept - y) /
                // -slope.
                if (startY < top || startY > bottom) {
                    if (startY < top) {
                        startY = top;
                    } else {
                        startY = bottom;
                    }
                    startX = GameCanvas.divFixed(intercept - startY, -slope);
                    if (startX < left || startX > right) {
                        return 0;
                    }
                }
                // The end is found the same way, starting from the right edge.
                endX = right;
                endY = GameCanvas.mulFixed(slope, right) + intercept;
                if (endY < top || endY > bottom) {
                    if (endY < top) {
                        endY = top;
                    } else {
                        endY = bottom;
                    }
                    endX = GameCanvas.divFixed(intercept - endY, -slope);
                    if (endX < left || endX > right) {
                        return 0;
                    }
                }
            }
        }
        intersections[0][0] = startX;
        intersections[0][1] = startY;
        intersections[1][0] = endX;
        intersections[1][1] = endY;
        if (startX == endX && startY == endY) {
            return 2;
        }
        return 4;
    }

    static final int absValue(int value) {
        return Math.abs(value);
    }

    static final int maxValue(int a, int b) {
        return Math.max(a, b);
    }

    static final int minValue(int a, int b) {
        return Math.min(a, b);
    }

    /**
     * Opens a packed resource and reads its header, unless the path equals the current one. The
     * header holds a 16-bit entry count, a 16-bit chunk count and one 16-bit first-entry index per
     * chunk, all little-endian; chunk 0's offset table follows and is read by loadChunk. streamPos
     * then counts every header byte, so it measures from the file start, as the entry positions
     * do.
     */
    static void setResource(String resourcePath) {
        if (currentResource != null && resourcePath.compareTo(currentResource) == 0) {
            return;
        }
        // Any earlier stream is closed first, which also resets streamPos to 0.
        GameCanvas.closeStream();
        currentResource = resourcePath;
        resourceStream = GameCanvas.openResource(resourcePath);
        entryCount = (short) GameCanvas.readShort();
        chunkCount = (short) GameCanvas.readShort();
        chunkOffsets = new short[chunkCount];
        for (int i = 0; i < chunkCount; ++i) {
            chunkOffsets[i] = (short) GameCanvas.readShort();
        }
        chunkIndex = 0;
        GameCanvas.loadChunk();
    }

    /**
     * Resolves the path through String's class, so a name without a leading '/' resolves relative
     * to java.lang. Returns null when the resource does not exist.
     */
    private static InputStream openResource(String resourcePath) {
        return "".getClass().getResourceAsStream(resourcePath);
    }

    /**
     * Reads the offset table of the current chunk: one 32-bit little-endian byte position per
     * entry, plus one trailing entry. Entry i's length is therefore
     * entryPositions[i + 1] - entryPositions[i].
     */
    private static void loadChunk() {
        int chunkEnd;
        // Example: with 10 entries and chunkOffsets {0, 6}, chunk 0 holds 6 entries and reads 7
        // positions, and chunk 1 holds 4 entries and reads 5.
        if (chunkIndex == chunkCount - 1) {
            chunkEnd = entryCount - chunkOffsets[chunkIndex];
        } else {
            chunkEnd = chunkOffsets[chunkIndex + 1] - chunkOffsets[chunkIndex];
        }
        entryPositions = new int[chunkEnd + 1];
        for (int i = 0; i < chunkEnd + 1; ++i) {
            entryPositions[i] = (GameCanvas.readByte() & 0xFF) | (GameCanvas.readByte() & 0xFF) << 8 | (GameCanvas.readByte() & 0xFF) << 16 | (GameCanvas.readByte() & 0xFF) << 24;
        }
    }

    /**
     * Closes the stream, ignoring errors, and resets streamPos to 0 to match the next freshly
     * opened stream. currentResource is kept, so setResource with the same path returns without
     * reopening, while seekChunk reopens when it finds the stream null.
     */
    static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        streamPos = 0;
        System.gc();
    }

    /**
     * Positions resourceStream on a global entry index, switching chunk files when needed. It then
     * reads the entry's flag byte and returns the payload length that follows. The stream cannot
     * move backward, so a target behind streamPos reopens the file and skips from its start.
     */
    private static int seekChunk(int chunkOffset) {
        int index;
        // Finds the last chunk whose first index is at or below the entry. With chunkOffsets {0,
        // 6}, entry 7 selects chunk 1 and entry 5 selects chunk 0.
        for (index = chunkCount - 1; index >= 0 && chunkOffsets[index] > chunkOffset; --index) {
        }
        if (chunkIndex != index) {
            chunkIndex = index;
            GameCanvas.closeStream();
            if (chunkIndex == 0) {
                // Nulling currentResource makes setResource reopen the base file and reread its
                // header, which also reloads chunk 0's positions.
                String path = currentResource;
                currentResource = null;
                GameCanvas.setResource(path);
            } else {
                // A numbered chunk file begins with its own offset table, which loadChunk reads
                // right after opening.
                resourceStream = GameCanvas.openResource(currentResource + "." + chunkIndex);
                GameCanvas.loadChunk();
            }
        } else if (resourceStream == null) {
            if (chunkIndex == 0) {
                String path = currentResource;
                currentResource = null;
                GameCanvas.setResource(path);
            } else {
                resourceStream = GameCanvas.openResource(currentResource + "." + chunkIndex);
            }
        }
        int localOffset = chunkOffset - chunkOffsets[chunkIndex];
        int target = entryPositions[localOffset];
        int chunkLength = entryPositions[localOffset + 1] - entryPositions[localOffset];
        // Example: at streamPos 120, a target of 200 skips 80 bytes, while a target of 80 reopens
        // the file and skips 80 bytes from the start.
        if (streamPos != target) {
            int skipBytes;
            if (streamPos > target) {
                GameCanvas.closeStream();
                if (chunkIndex == 0) {
                    resourceStream = GameCanvas.openResource(currentResource);
                } else {
                    resourceStream = GameCanvas.openResource(currentResource + "." + chunkIndex);
                }
                skipBytes = target;
            } else {
                skipBytes = target - streamPos;
            }
            GameCanvas.skipBytes(skipBytes);
        }
        compressed = false;
        // An empty entry has no flag byte. It returns 0 with compressed false, and entryTag keeps
        // its previous value.
        if (chunkLength > 0) {
            // The first payload byte is a flag. Values of 127 and up mark LZMA data, with the
            // excess kept in entryTag. Lower values are kept as-is in entryTag.
            if ((entryTag = GameCanvas.readByte() & 0xFF) >= 127) {
                entryTag -= 127;
                compressed = true;
            }
            // The returned length excludes the flag byte.
            --chunkLength;
        }
        return chunkLength;
    }

    // Decodes an LZMA-compressed chunk (13-byte header followed by range-coded data).
    static byte[] decompressChunk(int chunkOffset) {
        // Seeks the entry itself, so it also works right after a seekChunk on the same entry:
        // streamPos is then one past the entry start, so the file is reopened and skipped back to
        // it. Uncompressed entries are read as they are. Any failure while decoding returns null.
        int chunkLength = GameCanvas.seekChunk(chunkOffset);
        byte[] dataBytes = null;
        if (compressed) {
            try {
                InputStream inputStream = resourceStream;
                // Header byte 0 holds lc, lp and pb, and bytes 5 to 8 hold the little-endian
                // output size. The rest of the entry is the range-coded stream.
                byte[] header = new byte[13];
                byte[] compressedData = new byte[chunkLength - 13];
                GameCanvas.readStreamFully(inputStream, header, 0, 13);
                GameCanvas.readStreamFully(inputStream, compressedData, 0, chunkLength - 13);
                int[] properties = new int[5];
                for (int i = 0; i < 5; ++i) {
                    properties[i] = header[i] & 0xFF;
                }
                int decompressedSize = 0;
                // Example: size bytes 00 10 00 00 give 4096.
                for (int i = 0; i < 4; ++i) {
                    decompressedSize += (header[i + 5] & 0xFF) << (i << 3);
                }
                // the properties byte packs pb * 45 + lp * 9 + lc
                int propertyByte = properties[0];
                // Example: the value 93 gives pb 2, lp 0 and lc 3.
                int pb = propertyByte / 45;
                int remainder = propertyByte % 45;
                int lp = remainder / 9;
                int lc = remainder % 9;
                // Probability layout: isMatch at 0, isRep at 192, isRepG0 at 204, isRepG1 at 216,
                // isRepG2 at 228, isRep0Long at 240, distance slots at 432, distance bit trees at
                // 688, alignment bits at 802, match lengths at 818, repeat lengths at 1332, and
                // literals from 1846 with 768 per literal context. With lc 3 and lp 0 that totals
                // 1846 + 6144 = 7990.
                int probCount = 1846 + (768 << lc + lp);
                outputBuffer = new byte[decompressedSize];
                probs = new short[probCount];
                int probLength = probCount << 1;
                int totalProbs = 1846 + (768 << lc + lp);
                int state = 0;
                int afterMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int pos = 0;
                // pb and lp set how many low position bits enter the contexts; pb 2 gives posMask
                // 3.
                int posMask = (1 << pb) - 1;
                int literalPosMask = (1 << lp) - 1;
                if (probLength >= totalProbs << 1) {
                    for (int i = 0; i < totalProbs; ++i) {
                        // 1024 is half of the 11-bit scale 2048, so every bit starts at
                        // probability one half.
                        probs[i] = 1024;
                    }
                    lzInput = compressedData;
                    lzInputLength = compressedData.length;
                    lzInputPos = 0;
                    rangeCode = 0L;
                    // The range starts at its 32-bit maximum, and the code is primed with the
                    // first five input bytes.
                    rangeSize = 4294967295L;
                    for (int i = 0; i < 5; ++i) {
                        rangeCode = rangeCode << 8 | (long) nextLzByte();
                    }
                    while (pos < decompressedSize) {
                        int posState = pos & posMask;
                        // isMatch chooses between a literal (0) and a match (1).
                        if (decodeBit((state << 4) + posState) == 0) {
                            // The literal context combines the low lp bits of the position with
                            // the top lc bits of the previous byte. With lc 3, lp 0 and previous
                            // byte 0xE0, that is context 7, base 1846 + 5376.
                            int literalBase = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                            // State update after a literal: states below 4 return to 0, and higher
                            // states step back toward the literal states.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // Right after a match, the literal is decoded against the byte rep0
                            // positions back. Each bit of that byte selects one of two probability
                            // halves until a decoded bit differs from it, and the remaining bits
                            // use the plain literal tree.
                            if (afterMatch != 0) {
                                byte matchByte = outputBuffer[pos - rep0];
                                int symbol = 1;
                                do {
                                    int matchBit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                                    symbol = symbol << 1 | bit;
                                    if (matchBit != bit) {
                                        while (symbol < 256) {
                                            symbol = symbol << 1 | decodeBit(literalBase + symbol);
                                        }
                                        break;
                                    }
                                } while (symbol < 256);
                                prevByte = symbol & 0xFF;
                                afterMatch = 0;
                            } else {
                                int symbol = 1;
                                while ((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {
                                }
                                prevByte = symbol & 0xFF;
                            }
                            outputBuffer[pos++] = (byte) prevByte;
                            continue;
                        }
                        // Records that the next literal follows a match.
                        afterMatch = 1;
                        int matchLength;
                        // isRep chooses a repeated distance over a new one.
                        if (decodeBit(state + 192) == 1) {
                            if (decodeBit(state + 204) == 0) {
                                // A short repeat copies a single byte from distance rep0.
                                if (decodeBit(240 + (state << 4) + posState) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[pos - rep0] & 0xFF;
                                    outputBuffer[pos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                // The chosen repeat distance moves to rep0, and the distances
                                // before it shift down one place.
                                int distance;
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            // Repeat matches read their length from the repeat-length coder at
                            // 1332.
                            matchLength = decodeLength(1332, posState);
                            state = state < 7 ? 8 : 11;
                        } else {
                            // A new match pushes the distance history down, decodes its length,
                            // then decodes its distance slot. The slot's probabilities are chosen
                            // by that length: 0, 1, 2, or 3 and more.
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            matchLength = decodeLength(818, posState);
                            int slot;
                            if ((slot = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6)) >= 4) {
                                // Slots 4 and up encode a distance whose top two bits are 1 and
                                // slot & 1, followed by numDirectBits more bits. Example: slot 9
                                // covers 24 to 31, with 3 more bits.
                                int numDirectBits = (slot >> 1) - 1;
                                int baseDistance = (2 | slot & 1) << numDirectBits;
                                // Slots below 14 read their low bits through a reverse bit tree in
                                // the 688 area.
                                if (slot < 14) {
                                    rep0 = baseDistance + decodeDirect(baseDistance + 688 - slot - 1, numDirectBits);
                                } else {
                                    // Larger slots read the middle bits at a fixed probability of
                                    // one half, decoded inline by halving the range, and the last
                                    // 4 bits through the alignment tree at 802.
                                    int remainingBits = numDirectBits - 4;
                                    long range = rangeSize;
                                    long code = rangeCode;
                                    int directBits = 0;
                                    for (int i = remainingBits; i > 0; i--) {
                                        range >>= 1;
                                        directBits <<= 1;
                                        if (code >= range) {
                                            code -= range;
                                            directBits |= 1;
                                        }
                                        if (range < 16777216L) {
                                            range <<= 8;
                                            code = code << 8 | nextLzByte();
                                        }
                                    }
                                    rangeSize = range;
                                    rangeCode = code;
                                    rep0 = baseDistance + (directBits << 4) + decodeDirect(802, 4);
                                }
                            } else {
                                rep0 = slot;
                            }
                            // Distances are coded minus one, so this makes rep0 the real distance
                            // back.
                            ++rep0;
                        }
                        // Match lengths are coded minus two.
                        matchLength += 2;
                        // Copying byte by byte lets a match overlap its own output: a 5-byte match
                        // at rep0 1 writes the last byte five times. The copy stops at
                        // decompressedSize.
                        do {
                            prevByte = outputBuffer[pos - rep0] & 0xFF;
                            outputBuffer[pos++] = (byte) prevByte;
                        } while (--matchLength > 0 && pos < decompressedSize);
                    }
                }
                probs = null;
                lzInput = null;
                System.gc();
                // readStreamFully does not update streamPos, so the compressed bytes are added
                // here to keep later seeks correct.
                streamPos += chunkLength;
                dataBytes = outputBuffer;
                outputBuffer = null;
            } catch (Exception e) {
            }
        } else {
            // readBytes adds these bytes to streamPos itself.
            GameCanvas.readBytes(dataBytes = new byte[chunkLength], 0, dataBytes.length);
        }
        return dataBytes;
    }

    /**
     * Discards bytes by reading them in 256-byte blocks through readBytes, which adds them to
     * streamPos. The scratch buffer is allocated once.
     */
    private static void skipBytes(int bytesToSkip) {
        if (bytesToSkip == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (bytesToSkip > 256) {
            GameCanvas.readBytes(skipBuffer, 0, 256);
            bytesToSkip -= 256;
        }
        if (bytesToSkip > 0) {
            GameCanvas.readBytes(skipBuffer, 0, bytesToSkip);
        }
    }

    /**
     * Reads one byte, or -1 at the end of the stream. Any exception, including a null stream from
     * a missing resource, gives 0. streamPos advances on every call either way.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception e) {}
        ++streamPos;
        return value;
    }

    /**
     * Reads a little-endian unsigned value: bytes 0x34, 0x12 give 0x1234.
     */
    private static int readShort() {
        return (GameCanvas.readByte() & 0xFF) | (GameCanvas.readByte() & 0xFF) << 8;
    }

    /**
     * Loops because a single read may return fewer bytes than requested. streamPos advances by the
     * requested count, even when a read fails.
     */
    private static int readBytes(byte[] destination, int destinationIndex, int count) {
        int destinationOffset = 0;
        int remainingBytes = count;
        try {
            while (remainingBytes > 0) {
                int bytesRead;
                remainingBytes -= (bytesRead = resourceStream.read(destination, destinationOffset, remainingBytes));
                destinationOffset += bytesRead;
            }
        } catch (Exception e) {}
        streamPos += count;
        return count;
    }

    /**
     * Decodes the typed array stored at a global entry index. Compressed entries are first
     * unpacked into memory, with decompressChunk seeking the entry again. Uncompressed entries are
     * parsed straight from the stream, and the bytes readValue counted are then added to
     * streamPos.
     */
    static Object readObject(int offset) {
        GameCanvas.seekChunk(offset);
        bytesRead = 0;
        Object object;
        if (compressed) {
            byte[] data = GameCanvas.decompressChunk(offset);
            object = GameCanvas.readValue(new ByteArrayInputStream(data));
        } else {
            object = GameCanvas.readValue(resourceStream);
            streamPos += bytesRead;
        }
        return object;
    }

    /**
     * Loads the raw string list once; while rawStrings is set, later calls do nothing. Format: a
     * count byte, then a length byte and the bytes for each string, which allows at most 255
     * strings of up to 255 bytes. The packed stream is set aside during the read and put back
     * afterward.
     */
    static void loadStringTable(String resourcePath) {
        if (rawStrings == null) {
            InputStream inputStream = resourceStream;
            resourceStream = GameCanvas.openResource(resourcePath);
            int count;
            rawStrings = new byte[count = GameCanvas.readByte()][];
            for (int i = 0; i < count; ++i) {
                int length = GameCanvas.readByte();
                rawStrings[i] = new byte[length];
                GameCanvas.readBytes(rawStrings[i], 0, length);
            }
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = inputStream;
        }
    }

    /**
     * Decodes string index as UTF-8. An index past the end, or a decoding failure, gives "".
     * loadStringTable must have run first.
     */
    static String getRawString(int index) {
        if (index >= rawStrings.length) {
            return "";
        }
        try {
            return new String(rawStrings[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Past the end of the input it returns 255 instead of failing.
     */
    private static int nextLzByte() {
        if (lzInputPos == lzInputLength) {
            return 255;
        }
        return lzInput[lzInputPos++] & 0xFF;
    }

    /**
     * Adaptive binary range decoding. probs[i] is the chance of a 0 on an 11-bit scale (0..2048),
     * and the range splits at bound. Below bound the bit is 0 and the probability moves 1/32 of
     * the way up toward 2048. Otherwise the bit is 1 and the probability drops by 1/32 of itself.
     * Example: range 2^32 - 1 and probability 1024 give bound 2097151 × 1024 = 2147482624, about
     * half the range.
     */
    private static int decodeBit(int probIndex) {
        long bound = (rangeSize >> 11) * probs[probIndex];
        if (rangeCode < bound) {
            rangeSize = bound;
            probs[probIndex] += (1 << 11) - probs[probIndex] >> 5;
            // Renormalizes: once the range falls below 2^24, the next input byte is shifted into
            // the code.
            if (rangeSize < 16777216L) {
                rangeCode = (rangeCode << 8) | (long) nextLzByte();
                rangeSize = rangeSize << 8;
            }
            return 0;
        }
        rangeSize -= bound;
        rangeCode -= bound;
        probs[probIndex] -= probs[probIndex] >> 5;
        if (rangeSize < 16777216L) {
            rangeCode = (rangeCode << 8) | (long) nextLzByte();
            rangeSize = rangeSize << 8;
        }
        return 1;
    }

    /**
     * Decodes numBits bits, high bit first, through a binary tree of probabilities in which node
     * symbol has children 2 × symbol and 2 × symbol + 1. The leading 1 is removed at the end.
     * Example: 3 bits 1, 0, 1 walk 1, 3, 6, 13 and return 13 - 8 = 5.
     */
    private static int decodeBitTree(int probsOffset, int numBits) {
        int symbol = 1;
        for (int remaining = numBits; remaining > 0; --remaining) {
            symbol = (symbol << 1) + decodeBit(probsOffset + symbol);
        }
        return symbol - (1 << numBits);
    }

    /**
     * Decodes a match length minus 2 using two choice bits. 0..7 come from a 3-bit tree per
     * posState at +2, 8..15 from another 3-bit tree per posState at +130, and 16..271 from a
     * shared 8-bit tree at +258.
     */
    private static int decodeLength(int probsOffset, int posState) {
        if (decodeBit(probsOffset) == 0) {
            return decodeBitTree(probsOffset + 2 + (posState << 3), 3);
        }
        if (decodeBit(probsOffset + 1) == 0) {
            return 8 + decodeBitTree(probsOffset + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(probsOffset + 258, 8);
    }

    /**
     * Reverse bit tree: the tree is walked from the root as in decodeBitTree, but each bit is
     * placed into result starting from the low end. Example: 4 bits 1, 1, 0, 0 give 3.
     */
    private static int decodeDirect(int probsOffset, int numBits) {
        int result = 0;
        int symbol = 1;
        for (int i = 0; i < numBits; ++i) {
            int bit = decodeBit(probsOffset + symbol);
            symbol = (symbol << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    static final void requestGc() {
        System.gc();
    }

    static final void setColor(int color) {
        currentGraphics.setColor(color);
    }

    /**
     * Packs the channels into 0xAARRGGBB with full alpha. Each channel must be 0..255, or its bits
     * spill into the next one.
     */
    static final void setColorRgb(int r, int g, int b) {
        currentGraphics.setColor(0xFF000000 | r << 16 | g << 8 | b);
    }

    static final void setClip(int x, int y, int width, int height) {
        currentGraphics.setClip(x, y, width, height);
    }

    static final void fillScreenRect(int x, int y, int width, int height) {
        currentGraphics.fillRect(x, y, width, height);
    }

    static final void drawScreenRect(int x, int y, int width, int height) {
        currentGraphics.drawRect(x, y, width, height);
    }

    static final Image createImageFromRgb(int[] rgbData, int imageWidth, int imageHeight, boolean processAlpha) {
        return Image.createRGBImage(rgbData, imageWidth, imageHeight, processAlpha);
    }

    /**
     * Draws a tileW by tileH block from an ARGB array whose rows are atlasWidth long. column + row
     * × atlasWidth rebuilds tileIndex, so tileIndex is simply the array offset of the block's
     * top-left pixel.
     */
    static final void drawRgbTile(Graphics graphics, int[] rgbData, int tileIndex, int atlasWidth, int tileX, int tileY, int tileW, int tileH, boolean processAlpha) {
        int column = tileIndex % atlasWidth;
        int row = tileIndex / atlasWidth;
        int graphicsWidth = screenWidth;
        int graphicsHeight = screenHeight;
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        // Removes the translation and draws in screen coordinates, restoring the translation at
        // the end, so the screen tests below compare real positions.
        graphics.translate(-translateX, -translateY);
        int drawX = tileX + translateX;
        int drawY = tileY + translateY;
        int dataOffset = column + row * atlasWidth;
        // Only for the frame Graphics: blocks fully off screen are skipped, and overhanging parts
        // are trimmed while dataOffset advances so drawRGB starts on the first visible pixel.
        // Example: drawX -5 and tileW 16 give offset +5, width 11 and drawX 0.
        if (graphics == frameGraphics) {
            if (drawX >= graphicsWidth || drawX + tileW <= 0) return;
            if (drawY >= graphicsHeight || drawY + tileH <= 0) return;
            if (drawX <= 0) {
                dataOffset -= drawX;
                tileW += drawX;
                drawX = 0;
            }
            if (drawX + tileW >= graphicsWidth) {
                tileW = graphicsWidth - drawX;
            }
            if (drawY + tileH >= graphicsHeight) {
                tileH = graphicsHeight - drawY;
            }
            if (drawY <= 0) {
                dataOffset -= drawY * atlasWidth;
                tileH += drawY;
                drawY = 0;
            }
        }
        graphics.drawRGB(rgbData, dataOffset, atlasWidth, drawX, drawY, tileW, tileH, processAlpha);
        graphics.translate(translateX, translateY);
    }

    public static final Image createImageFromBytes(byte[] imageData, int offset, int dataLength) {
        return Image.createImage(imageData, 0, dataLength);
    }

    public static final Image createBlankImage(int imageWidth, int imageHeight) {
        return Image.createImage(imageWidth, imageHeight);
    }

    public static final Graphics getImageGraphics(Image image) {
        return image.getGraphics();
    }

    public static final void readImageRgb(Image image, int[] target, int targetOffset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(target, targetOffset, scanLength, x, y, width, height);
    }

    /**
     * Returns the next free index so writes can be chained.
     */
    static int writeByte(byte[] data, int byteIndex, byte value) {
        data[byteIndex++] = value;
        return byteIndex;
    }

    /**
     * Writes little-endian and returns index + 2: 0x1234 becomes 0x34, 0x12.
     */
    static int writeShort(byte[] data, int byteIndex, short value) {
        data[byteIndex++] = (byte) value;
        data[byteIndex++] = (byte) (value >>> 8);
        return byteIndex;
    }

    static byte readByteAt(byte[] data, int byteIndex) {
        return data[byteIndex];
    }

    /**
     * Reads a little-endian short and sign-extends it: bytes FF FF give -1.
     */
    static short readShortAt(byte[] data, int byteIndex) {
        return (short) ((data[byteIndex++] & 0xFF) | (data[byteIndex] & 0xFF) << 8);
    }

    // Header byte: high nibble is the element width, bit 3 selects a 16-bit length, low bits the array type.
    private static Object readValue(InputStream stream) {
        Object value = null;
        try {
            // The length counts elements. Example: header 0x2A has mode 2, the 16-bit length bit
            // and type 2, so it is followed by a 16-bit count of 32-bit ints.
            int header = GameCanvas.readUnsignedByte(stream);
            int readMode = header >> 4;
            int arrayType = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = GameCanvas.readUnsignedShort(stream);
            } else {
                length = GameCanvas.readUnsignedByte(stream);
            }
            switch (arrayType) {
                case 0: {
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        bytes[i] = (byte) GameCanvas.readUnsignedByte(stream);
                    }
                    value = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[length];
                    // Mode 0 stores each value in one signed byte; any other mode uses 16 bits.
                    if (readMode == 0) {
                        for (int i = 0; i < length; ++i) {
                            shorts[i] = (byte) GameCanvas.readUnsignedByte(stream);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            shorts[i] = (short) GameCanvas.readUnsignedShort(stream);
                        }
                    }
                    value = shorts;
                    break;
                }
                case 2: {
                    int[] intArray = new int[length];
                    // For ints, mode 0 reads signed bytes, mode 1 reads signed 16-bit values, and
                    // any other mode reads full 32-bit values.
                    if (readMode == 0) {
                        for (int i = 0; i < length; ++i) {
                            intArray[i] = (byte) GameCanvas.readUnsignedByte(stream);
                        }
                    } else if (readMode == 1) {
                        for (int i = 0; i < length; ++i) {
                            intArray[i] = (short) GameCanvas.readUnsignedShort(stream);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            intArray[i] = GameCanvas.readInt(stream);
                        }
                    }
                    value = intArray;
                    break;
                }
                // Types 3 to 7 are nested arrays. arrayType & 3 picks byte, short or int elements.
                // Mode 2 gives one level of nesting and any other mode gives two. Each element is
                // read by a recursive call.
                default: {
                    Object[] objectArray;
                    switch (arrayType & 3) {
                        case 0: {
                            objectArray = readMode == 2 ? new byte[length][] : new byte[length][][];
                            break;
                        }
                        case 1: {
                            objectArray = readMode == 2 ? new short[length][] : new short[length][][];
                            break;
                        }
                        default: {
                            objectArray = readMode == 2 ? new int[length][] : new int[length][][];
                        }
                    }
                    for (int i = 0; i < length; ++i) {
                        objectArray[i] = GameCanvas.readValue(stream);
                    }
                    value = objectArray;
                }
            }
        } catch (Exception e) {}
        return value;
    }

    /**
     * Counts each byte read into bytesRead. The -1 returned at the end of the stream is not
     * counted.
     */
    private static int readUnsignedByte(InputStream stream) throws IOException {
        int value;
        if ((value = stream.read()) >= 0) {
            ++bytesRead;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream stream) throws IOException {
        return (GameCanvas.readUnsignedByte(stream) & 0xFF) | (GameCanvas.readUnsignedByte(stream) & 0xFF) << 8;
    }

    /**
     * Reads a little-endian 32-bit value: bytes 01 00 00 80 give 0x80000001.
     */
    private static int readInt(InputStream stream) throws IOException {
        return (GameCanvas.readUnsignedByte(stream) & 0xFF) | (GameCanvas.readUnsignedByte(stream) & 0xFF) << 8 | (GameCanvas.readUnsignedByte(stream) & 0xFF) << 16 | (GameCanvas.readUnsignedByte(stream) & 0xFF) << 24;
    }

    /**
     * Loops until the requested length has been read. bytesRead grows by the requested length, not
     * by the number of bytes actually read.
     */
    private static int readStreamFully(InputStream stream, byte[] destination, int destinationIndex, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int count = stream.read(destination, position, remaining);
                remaining -= count;
                position += count;
            }
        } catch (Exception e) {}
        bytesRead += length;
        return length;
    }

    /**
     * Maps language numbers 0..14 to two-letter codes; any other number gives null.
     */
    static String getLocaleCode(int language) {
        switch (language) {
            case 0:  return localeEN;
            case 1:  return localeDE;
            case 2:  return localeFR;
            case 3:  return localeIT;
            case 4:  return localeES;
            case 5:  return localeBR;
            case 6:  return localePT;
            case 7:  return localeJP;
            case 8:  return localeCN;
            case 9:  return localeKR;
            case 10: return localeRU;
            case 11: return localeTR;
            case 12: return localePL;
            case 13: return localeCZ;
            case 14: return localeNL;
        }
        return null;
    }

    /**
     * Reads a string table: a 32-bit count, then count end offsets (stringOffsets[0] stays 0),
     * then the string bytes, whose length is the last offset. Returns the number of bytes read: 3
     * strings totalling 20 bytes give 20 + 4 × 4 = 36.
     */
    private static int readStringBlock(InputStream stream) {
        int totalRead = 0;
        try {
            stringOffsets = new int[(stringCount = GameCanvas.readInt(stream)) + 1];
            for (int i = 1; i < stringCount + 1; ++i) {
                stringOffsets[i] = GameCanvas.readInt(stream);
            }
            stringData = new byte[stringOffsets[stringCount]];
            GameCanvas.readStreamFully(stream, stringData, 0, stringData.length);
        } catch (Exception e) {}
        totalRead = stringData.length + (stringCount + 1 << 2);
        return totalRead;
    }

    /**
     * Replaces the string table with resource entry 0 and caches all its strings. The stream is
     * closed afterward, so the next entry read reopens the file.
     */
    static void loadStringBlock(String resourcePath, int block) {
        GameCanvas.clearStringCache();
        GameCanvas.setResource(resourcePath);
        GameCanvas.seekChunk(0);
        if (compressed) {
            byte[] data = GameCanvas.decompressChunk(0);
            GameCanvas.readStringBlock(new ByteArrayInputStream(data));
        } else {
            GameCanvas.readStringBlock(resourceStream);
        }
        GameCanvas.closeStream();
        GameCanvas.buildStringCache();
    }

    /**
     * Loads entry 0 and then entry block2 and joins them into one table, with the strings of
     * block2 following those of entry 0.
     */
    static void appendStringBlock(String resourcePath, int block1, int block2) {
        GameCanvas.clearStringCache();
        GameCanvas.setResource(resourcePath);
        GameCanvas.seekChunk(0);
        if (compressed) {
            byte[] data = GameCanvas.decompressChunk(0);
            GameCanvas.readStringBlock(new ByteArrayInputStream(data));
        } else {
            // readStringBlock reads through readInt and readStreamFully, which leave streamPos
            // unchanged, so the count is added here before the next seek.
            streamPos += GameCanvas.readStringBlock(resourceStream);
        }
        int previousCount = stringCount;
        int[] previousOffsets = stringOffsets;
        byte[] previousData = stringData;
        // Only resets the fields; the local variables still hold the first table.
        GameCanvas.clearStringCache();
        GameCanvas.seekChunk(block2);
        if (compressed) {
            byte[] data = GameCanvas.decompressChunk(block2);
            GameCanvas.readStringBlock(new ByteArrayInputStream(data));
        } else {
            streamPos += GameCanvas.readStringBlock(resourceStream);
        }
        int newCount = stringCount;
        int[] newOffsets = stringOffsets;
        byte[] newData = stringData;
        // Shifts the second table's offsets by the first table's data length. Example: a first
        // table of 3 strings in 20 bytes plus a second with offsets {0, 5, 9} gives offsets ending
        // 20, 25, 29 and 29 bytes of data.
        for (int i = 1; i < newCount + 1; ++i) {
            newOffsets[i] += previousOffsets[previousCount];
        }
        GameCanvas.clearStringCache();
        GameCanvas.closeStream();
        stringOffsets = new int[(stringCount = previousCount + newCount) + 1];
        System.arraycopy(previousOffsets, 0, stringOffsets, 0, previousOffsets.length);
        // The second table's leading 0 is skipped, because the first table's last offset already
        // marks where the second begins.
        System.arraycopy(newOffsets, 1, stringOffsets, previousOffsets.length, newOffsets.length - 1);
        stringData = new byte[stringOffsets[stringCount]];
        System.arraycopy(previousData, 0, stringData, 0, previousData.length);
        System.arraycopy(newData, 0, stringData, previousData.length, newData.length);
        GameCanvas.buildStringCache();
    }

    /**
     * getString uses its own decoder only while charset equals "UTF-8"; any other name is passed
     * to the String constructor.
     */
    static final void setCharset(String encoding) {
        charset = encoding;
    }

    /**
     * Decodes 1-, 2- and 3-byte UTF-8 sequences. A byte that fits no pattern, such as a stray
     * continuation byte, makes the whole result "". Example: C3 A9 gives 0xE9.
     */
    private static String decodeUtf8(byte[] bytes, int start, int length) {
        char[] chars = new char[length];
        int charCount = 0;
        int pos = start;
        int end = length + start;
        while (pos < end) {
            if ((bytes[pos] & 128) == 0) {
                chars[charCount++] = (char) bytes[pos++];
                continue;
            }
            // The 3-byte test comes first because a 3-byte lead byte would also pass the 2-byte
            // test below.
            if ((bytes[pos] & 224) == 224 && pos + 2 < end && (bytes[pos + 1] & 192) == 128 && (bytes[pos + 2] & 192) == 128) {
                chars[charCount++] = (char) ((bytes[pos] & 15) << 12 | (bytes[pos + 1] & 63) << 6 | bytes[pos + 2] & 63);
                pos += 3;
                continue;
            }
            if ((bytes[pos] & 192) == 192 && pos + 1 < end && (bytes[pos + 1] & 192) == 128) {
                chars[charCount++] = (char) ((bytes[pos] & 31) << 6 | bytes[pos + 1] & 63);
                pos += 2;
                continue;
            }
            return "";
        }
        return new String(chars, 0, charCount);
    }

    /**
     * After buildStringCache, returns the cached string. Before that, it decodes string index from
     * stringData, and a zero-length string or a decoding error gives null.
     */
    static String getString(int index) {
        if (stringCache != null) {
            return stringCache[index];
        }
        String string = null;
        try {
            int length;
            if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
                return null;
            }
            if (!charset.equals("UTF-8")) {
                string = new String(stringData, stringOffsets[index], length, charset);
            } else {
                string = decodeUtf8(stringData, stringOffsets[index], length);
            }
        } catch (Exception exception) {
            string = null;
        }
        return string;
    }

    private static void buildStringCache() {
        String[] cache = new String[stringCount];
        for (int i = 0; i < stringCount; ++i) {
            cache[i] = GameCanvas.getString(i);
        }
        // The field is assigned only after the loop, because getString returns from the cache as
        // soon as the field is set.
        stringCache = cache;
        // The raw table is dropped, so later getString calls are served only from the cache.
        stringOffsets = null;
        stringData = null;
        System.gc();
    }

    /**
     * Drops both the cache and the raw table, leaving no strings loaded.
     */
    private static void clearStringCache() {
        if (stringCache != null) {
            for (int i = 0; i < stringCount; ++i) {
                stringCache[i] = null;
            }
            stringCache = null;
        }
        stringOffsets = null;
        stringData = null;
        stringCount = 0;
    }

    /**
     * Replaces each "%s" followed by a digit with the argument of that number. Only argument 0
     * exists here, so "%s0" is the only marker that may appear. Other '%' sequences are copied
     * unchanged. Example: "Score: %s0 pts" with "12" gives "Score: 12 pts".
     */
    public static final String formatString(String source, String arg0) {
        String[] formatArgs = {arg0};
        String result = "";
        if (source.indexOf('%') < 0) {
            return source;
        }
        int segmentStart = 0;
        int position = 0;
        do {
            if ((position = source.indexOf('%', position)) < 0 || position == source.length() - 1) {
                result = result + source.substring(segmentStart);
                break;
            }
            if (source.charAt(position + 1) != 's') {
                ++position;
                continue;
            }
            int argIdentifier = -1;
            if (position + 2 < source.length()) {
                argIdentifier = source.charAt(position + 2) - '0';
            }
            if (argIdentifier < 0 || argIdentifier > 9) {
                ++position;
                continue;
            }
            result = result + source.substring(segmentStart, position);
            result = result + formatArgs[argIdentifier];
            // Skips the three marker characters, and the next copied segment starts after them.
            segmentStart = (position += 3);
        } while (position >= 0);
        return result;
    }

    /**
     * Closes the store, ignoring errors, and forgets it.
     */
    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException exception) {
        }
        recordStore = null;
    }

    /**
     * Opens the named store, creating it if it does not exist.
     */
    private static void openRecordStore(String storeName) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(storeName, true);
    }

    static byte[] readRecord(String storeName) {
        return GameCanvas.readRecordData(storeName);
    }

    /**
     * Each store holds one record, with ID 1. Returns its bytes, or null when the store is empty
     * or cannot be read, then closes the store.
     */
    private static byte[] readRecordData(String storeName) {
        byte[] recordBytes = null;
        try {
            GameCanvas.openRecordStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                recordBytes = recordStore.getRecord(1);
            }
        } catch (RecordStoreException exception) {
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(exception);
            recordBytes = null;
        }
        GameCanvas.closeRecordStore();
        return recordBytes;
    }

    /**
     * Overwrites record 1 when the store has any record; otherwise adds the bytes as its first
     * record. Errors are ignored, and the store is closed afterward.
     */
    static void writeRecord(String storeName, byte[] recordBytes) {
        int length = recordBytes.length;
        try {
            GameCanvas.openRecordStore(storeName);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordBytes, 0, length);
            } else {
                recordStore.addRecord(recordBytes, 0, length);
            }
        } catch (RecordStoreException exception) {
        }
        GameCanvas.closeRecordStore();
    }

    /**
     * Fills the 256-pixel block with the color. The same color with an existing block returns
     * without refilling. Must be called before fillTiledRect.
     */
    public static void setFillColor(int clearColor) {
        if (clearColor == fillColor && fillTile != null) {
            return;
        }
        fillColor = clearColor;
        if (fillTile == null) {
            fillTile = new int[256];
        }
        int i = 256;
        while (i > 0) {
            fillTile[--i] = clearColor;
        }
    }

    /**
     * Intersects the rectangle with the current clip first. Areas under 256 pixels are drawn in
     * one call using width as the scan length, so they fit in the 256 pixels of fillTile (for
     * example, 10 x 20 = 200). Larger areas are stamped in 16x16 tiles, and the clip trims the
     * edges. The clip is restored afterwards.
     */
    public static void fillTiledRect(Graphics g, int x, int y, int width, int height) {
        int clipX = currentGraphics.getClipX();
        int clipY = currentGraphics.getClipY();
        int clipW = currentGraphics.getClipWidth();
        int clipH = currentGraphics.getClipHeight();
        // The clip is read from currentGraphics, while drawing goes to g.
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int right = x + width < clipX + clipW ? x + width : clipX + clipW;
        int bottom = y + height < clipY + clipH ? y + height : clipY + clipH;
        width = right - left;
        height = bottom - top;
        if (width > 0 && height > 0) {
            GameCanvas.setClip(left, top, width, height);
            int tileWidth = 16;
            int tileHeight = 16;
            if (width * height < 256) {
                GameCanvas.drawRgbTile(g, fillTile, 0, width, left, top, width, height, true);
            } else {
                int maxX = left + width;
                int maxY = top + height;
                for (int tileX = left; tileX < maxX; tileX += tileWidth) {
                    for (int tileY = top; tileY < maxY; tileY += tileHeight) {
                        GameCanvas.drawRgbTile(g, fillTile, 0, tileWidth, tileX, tileY, tileWidth, tileHeight, true);
                    }
                }
            }
            GameCanvas.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Draws from the start of rgbData, which is where applyEffects fills its output buffer.
     */
    private static final void drawRgbTileAt(Graphics graphics, int[] rgbData, int tileIndex, int atlasWidth, int tileX, int tileY, int tileW, int tileH, boolean processAlpha) {
        GameCanvas.drawRgbTile(graphics, rgbData, 0, atlasWidth, tileX, tileY, tileW, tileH, processAlpha);
    }

    /**
     * Resets the effect state: flags and accumulator to 0, cursor to the origin and view to the
     * screen size. Row 11 holds alpha mode -1 (use the caller's choice), scale 100 percent and
     * alpha -1 (none), the values for which applyEffects returns the pixels unchanged.
     */
    static final void resetAttributes() {
        flags = 0;
        accumulator = 0;
        cursorX = 0;
        cursorY = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        attributes = new int[12][];
        GameCanvas.attributes[11] = new int[3];
        switch (11) {
            case 11: {
                GameCanvas.attributes[11][1] = 100;
                GameCanvas.attributes[11][2] = -1;
                GameCanvas.attributes[11][0] = -1;
                break;
            }
            default: {
                break;
            }
        }
        modeBits = 0;
        stateReady = true;
    }

    /**
     * Sets bit 11 (0x800), which applyEffects tests to run its scale-and-alpha pass.
     */
    static final void setFlag(int flagIndex) {
        int bit = 11;
        flags |= 1 << bit;
        if ((1 << bit & 0x27f) != 0) {
            flags &= ~0x27f;
        }
        if ((1 << bit & 0x1f) != 0) {
            modeBits |= 1 << bit;
        }
    }

    /**
     * Clears bit 0 in both flags and modeBits.
     */
    static final void clearFlag(int flagIndex) {
        int bit = 0;
        flags &= ~(1 << bit);
        if ((1 << bit & 0x1f) != 0) {
            modeBits &= ~(1 << bit);
        }
    }

    static final boolean isFlagSet(int flagIndex) {
        if ((flags & 1 << flagIndex) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The mask 0xde0 covers bits 5 to 8, 10 and 11.
     */
    static final int getMaskedFlags() {
        return flags & 0xde0;
    }

    static final void clearMaskedFlags() {
        flags &= ~0xde0;
    }

    /**
     * Writes entry index of row 11 (0 mode, 1 scale, 2 alpha). resetAttributes must run first,
     * since attributes is null until then.
     */
    static final void setAttribute(int group, int index, int value) {
        attributes[11][index] = value;
    }

    static final int getAttribute(int group, int index) {
        return attributes[11][1];
    }

    static final void addAccumulated(int amount) {
        accumulator += amount;
    }

    static void onFrameStart(Graphics g) {
    }

    /**
     * Copies the image's pixels into the array returned by Font.obtainBuffer, using scan length
     * width, then passes them to applyEffects and returns its result.
     */
    static final int[] drawImageEffect(Graphics graphics, Image image, int x, int y, int width, int height, int transform, boolean processAlpha, boolean blendAlpha) {
        int[] pixels = Font.obtainBuffer((int[]) null);
        GameCanvas.readImageRgb(image, pixels, 0, width, 0, 0, width, height);
        return GameCanvas.applyEffects(graphics, pixels, x, y, width, height, transform, processAlpha, blendAlpha);
    }

    /**
     * Applies the effects selected in flags to a pixel block. Any of bits 7, 8, 10 or 11 runs the
     * pixels through Font.transformPixels, with transform bit 4 swapping width and height first.
     * With bit 11 and non-default parameters, the block is drawn scaled and with alpha straight to
     * graphics, and null is returned. Otherwise the possibly transformed pixels are returned for
     * the caller to draw.
     */
    static final int[] applyEffects(Graphics graphics, int[] rgbData, int x, int y, int width, int height, int transform, boolean processAlpha, boolean blendAlpha) {
        GameCanvas.effectProcessAlpha = processAlpha;
        GameCanvas.effectWidth = width;
        GameCanvas.effectHeight = height;
        if ((flags & 0xd80) != 0) {
            if ((transform & 4) != 0) {
                GameCanvas.effectWidth = height;
                GameCanvas.effectHeight = width;
                width = effectWidth;
                height = effectHeight;
            }
            rgbData = Font.transformPixels(rgbData, width, height, transform);
        }
        int[] output = Font.obtainBuffer(rgbData);
        if ((flags & 0x800) != 0) {
            int alphaMode = attributes[11][0];
            // Mode 1 forces no blending, mode 2 forces blending, and any other mode uses the
            // caller's blendAlpha.
            boolean blend = alphaMode == 1 ? false : (alphaMode == 2 ? true : blendAlpha);
            if (attributes[11][1] == 100 && attributes[11][2] == -1) {
                return rgbData;
            }
            int scale = attributes[11][1];
            int alpha = attributes[11][2];
            boolean drawAlpha = processAlpha;
            int length = rgbData.length;
            int outIndex = 0;
            // Scaled size in pixels, one more than the exact product: width 20 at 150 percent
            // gives 31.
            int scaledWidth = width * scale / 100 + 1;
            int scaledHeight = height * scale / 100 + 1;
            // the output buffer is flushed in bands of whole rows
            int bandRows;
            // Output is flushed in bands of whole rows that fit the buffer. A 4096-int buffer at
            // width 31 holds 132 rows.
            int rowsLeft = bandRows = output.length / scaledWidth;
            int drawY = y;
            // No alpha set: copies the nearest source pixels unchanged.
            if (alpha < 0) {
                for (int row = 0; row < scaledHeight; row++) {
                    // Nearest-neighbour sampling: output row r reads source row r × height /
                    // scaledHeight, and column c reads c × width / scaledWidth. Indices at or past
                    // the end of rgbData give 0.
                    int rowStart = row * height / scaledHeight * width;
                    for (int col = 0; col < scaledWidth; col++) {
                        int source;
                        if ((source = rowStart + col * width / scaledWidth) < length) {
                            output[outIndex++] = rgbData[source];
                        } else {
                            output[outIndex++] = 0;
                        }
                    }
                    // When a band is full, it is drawn and refilling restarts at the top of the
                    // buffer.
                    if (--rowsLeft == 0) {
                        drawRgbTileAt(graphics, output, 0, scaledWidth, x, drawY, scaledWidth, bandRows, drawAlpha);
                        drawY += bandRows;
                        rowsLeft = bandRows;
                        outIndex = 0;
                    }
                }
            } else if (!blend && !drawAlpha) {
                drawAlpha = true;
                int alphaBits = alpha << 24;
                for (int row = 0; row < scaledHeight; row++) {
                    int rowStart = row * height / scaledHeight * width;
                    for (int col = 0; col < scaledWidth; col++) {
                        int source;
                        if ((source = rowStart + col * width / scaledWidth) < length) {
                            output[outIndex++] = alphaBits | rgbData[source] & 0xffffff;
                        } else {
                            output[outIndex++] = 0;
                        }
                    }
                    if (--rowsLeft == 0) {
                        drawRgbTileAt(graphics, output, 0, scaledWidth, x, drawY, scaledWidth, bandRows, true);
                        drawY += bandRows;
                        rowsLeft = bandRows;
                        outIndex = 0;
                    }
                }
            } else if (!blend && drawAlpha) {
                drawAlpha = true;
                int alphaBits = alpha << 24;
                for (int row = 0; row < scaledHeight; row++) {
                    int rowStart = row * height / scaledHeight * width;
                    for (int col = 0; col < scaledWidth; col++) {
                        int source;
                        if ((source = rowStart + col * width / scaledWidth) < length) {
                            int color;
                            // magenta marks transparent pixels
                            if ((color = rgbData[source] & 0xffffff) != 0xff00ff) {
                                output[outIndex++] = alphaBits | color;
                            } else {
                                output[outIndex++] = 0;
                            }
                        } else {
                            output[outIndex++] = 0;
                        }
                    }
                    if (--rowsLeft == 0) {
                        drawRgbTileAt(graphics, output, 0, scaledWidth, x, drawY, scaledWidth, bandRows, true);
                        drawY += bandRows;
                        rowsLeft = bandRows;
                        outIndex = 0;
                    }
                }
            } else {
                drawAlpha = true;
                for (int row = 0; row < scaledHeight; row++) {
                    int rowStart = row * height / scaledHeight * width;
                    for (int col = 0; col < scaledWidth; col++) {
                        int source;
                        if ((source = rowStart + col * width / scaledWidth) < length) {
                            int pixelAlpha = ((rgbData[source] >>> 24) * alpha >> 8 & 0xff) << 24;
                            output[outIndex++] = pixelAlpha | rgbData[source] & 0xffffff;
                        } else {
                            output[outIndex++] = 0;
                        }
                    }
                    if (--rowsLeft == 0) {
                        drawRgbTileAt(graphics, output, 0, scaledWidth, x, drawY, scaledWidth, bandRows, true);
                        drawY += bandRows;
                        rowsLeft = bandRows;
                        outIndex = 0;
                    }
                }
            }
            // Draws the rows of a final partial band. Example: 300 rows in bands of 132 leave 36.
            if (rowsLeft != bandRows) {
                drawRgbTileAt(graphics, output, 0, scaledWidth, x, drawY, scaledWidth, bandRows - rowsLeft, drawAlpha);
            }
            return null;
        }
        return rgbData;
    }
}
