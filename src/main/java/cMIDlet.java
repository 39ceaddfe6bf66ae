/*
 * Entry point of the MIDlet. startApp gets the display and creates the GameCanvas once, shows it
 * and runs it on its own thread, so later startApp calls reuse them. Any exception or error during
 * startup tears the app down through destroyApp and notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    static Display display = null;
    public static GameCanvas canvas = null;
    public static long buildId = 24437824L;

    protected void startApp() {
        try {
            if (display == null) {
                display = Display.getDisplay(this);
            }
            if (canvas == null) {
                canvas = new GameCanvas(this);
                display.setCurrent(canvas);
                new Thread(canvas).start();
            }
        } catch (Exception | Error e) {
            destroyApp(false);
            this.notifyDestroyed();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unused) {
        if (cMIDlet.canvas != null) {
            // The canvas is shut down only when running is 0.
            if (GameCanvas.running == 0) {
                cMIDlet.canvas.shutdown();
            }
        }
    }
}
