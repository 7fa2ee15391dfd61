/*
 * Starts the game as a MIDlet: the first startApp launches the sound polling thread, creates the
 * GameCanvas, shows it and runs it on its own thread, while later startApp calls after a pause
 * reuse it. pauseApp forwards to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet {

    public static cMIDlet instance = null;
    public static GameCanvas engine = null;
    public static Display display = null;
    public SoundManager soundManager;

    public cMIDlet() {
        instance = this;
        soundManager = new SoundManager();
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (engine == null) {
            soundManager.start();
            engine = new GameCanvas();
            display.setCurrent(engine);
            (new Thread(engine)).start();
        }
    }

    public final void pauseApp() {
        engine.requestPause();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
