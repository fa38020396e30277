import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASTC
extends MIDlet { 
    /**
     * Set by the constructor so other classes can reach the running MIDlet.
     */
    public static GloftASTC instance;
    public static GameScreen engine;

    public GloftASTC() {
        GloftASTC.instance = this;
    }

    /**
     * Creates and starts the screen on the first call, then resumes it.
     */
    public final void startApp() {
        // The screen is built and started only once; later calls after a pause only resume it.
        if (engine == null) {
            engine = new GameScreen(this, Display.getDisplay(this));
            GloftASTC.engine.start();
        }
        GloftASTC.engine.resume(); 
    }

    public final void pauseApp() {
        // Assumes startApp has already run, so the engine exists.
        GloftASTC.engine.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // Engine shutdown runs even if the screen was never created.
        Engine.shutdown();
        if (GloftASTC.engine != null) {
            GameCanvas.stop();
        }
        
    }
}
