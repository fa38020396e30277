import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASTC
extends MIDlet { 
    /**
     * Set by the constructor so other classes can reach the running MIDlet.
     */
    public static GloftASTC instance;
    public static GameScreen screen;

    public GloftASTC() {
        GloftASTC.instance = this;
    }

    /**
     * Creates and starts the screen on the first call, then resumes it.
     */
    public final void startApp() {
        // The screen is built and started only once; later calls after a pause only resume it.
        if (screen == null) {
            screen = new GameScreen(this, Display.getDisplay(this));
            GloftASTC.screen.start();
        }
        GloftASTC.screen.resume(); 
    }

    public final void pauseApp() {
        // Assumes startApp has already run, so the screen exists.
        GloftASTC.screen.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // Engine shutdown runs even if the screen was never created.
        Engine.shutdown();
        if (GloftASTC.screen != null) {
            GameCanvas.stop();
        }
        
    }
}
