import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Plays the game as the phone runs it: GloftASTC is started once on a MIDlet context of the
 * headless emulator, and the test paints frames of 66 ms into an image of the 320x224 screen
 * while it presses and releases keys on the canvas. Each start of a level seeds the game's random
 * generator alike, so a test plays the same frames on every run.
 */
final class Play {

    static GloftASTC midlet;
    static Image screen = Image.createImage(320, 224);
    static long clock = 1L << 40;

    /**
     * Starts the MIDlet on the first call, then begins the given level afresh. The phone holds
     * only the game's record store, so the stores other tests made go first.
     */
    static void start(int level) throws Exception {
        if (midlet == null) {
            String[] stores = RecordStore.listRecordStores();
            // listRecordStores returns null when no store exists.
            for (int i = 0; stores != null && i < stores.length; ++i) {
                RecordStore.deleteRecordStore(stores[i]);
            }
            // GloftASTC's constructor runs on this thread, so the MIDlet context is set on it
            // first.
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            midlet = new GloftASTC();
            midlet.startApp();
            // Paint runs only once the game thread has started, which takes its own time.
            Field ready = GameCanvas.class.getDeclaredField("ready");
            ready.setAccessible(true);
            // Waits at most 5 s (1000 x 5 ms).
            for (int i = 0; i < 1000 && ready.getBoolean(null); ++i) {
                Thread.sleep(5);
            }
            frames(1);
        }
        Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(level);
        GameScreen.loadLevel(level, false);
        // Keys still held from an earlier test do not carry into the level.
        GameCanvas.clearKeys();
        frames(10);
    }

    /**
     * Waits for the game thread to end the MIDlet after an exit; the next start makes a new one.
     */
    static boolean ended() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; i < 100 && !destroyed.getBoolean(midlet); ++i) {
            Thread.sleep(20);
        }
        boolean ended = destroyed.getBoolean(midlet);
        // Cleared so the next start builds a new MIDlet.
        midlet = null;
        GloftASTC.screen = null;
        return ended;
    }

    /**
     * The game's clock (MidletLoaderRunner has the game read it): it moves on 66 ms a frame.
     */
    static long currentTimeMillis() {
        return clock;
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; ++i) {
            // The clock moves before the paint, so each frame sees 66 ms elapsed.
            clock += 66;
            GloftASTC.screen.paint(screen.getGraphics());
        }
    }

    /**
     * Holds a key for the given frames, then releases it.
     */
    static void hold(int key, int count) throws Exception {
        GloftASTC.screen.keyPressed(key);
        frames(count);
        GloftASTC.screen.keyReleased(key);
        // One frame with the key released, so the game sees it go up before the next input.
        frames(1);
    }

    /**
     * The live actor of this id, or null.
     */
    static Engine actor(int id) {
        return (Engine) GameScreen.scriptCache.get(Integer.valueOf(id));
    }

    /**
     * Puts an actor at (x, y); for the hero the view snaps to it.
     */
    static void place(Engine actor, int x, int y) {
        actor.setPosition(GameCanvas.toFixed(x), GameCanvas.toFixed(y));
        Engine.anchorEntity.setFlag(0x1000000);
    }

    /**
     * The screen pixel at (x, y), RGB.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }
}
