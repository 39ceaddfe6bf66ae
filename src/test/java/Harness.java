import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game without a window: a MicroEmulator device the way its Headless launcher sets one
 * up, the game's MIDlet current, and GameCanvas driven one frame at a time.
 */
public class Harness {
    static Common emulator;
    static Graphics screen;

    /**
     * The display, input and fonts of the J2SE device, with no window behind them.
     */
    static class Context implements EmulatorContext {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return display; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fonts; }
        public java.io.InputStream getResourceAsStream(String name) {
            // Resources come from the game's classes, so they load from the test classpath.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    }

    /** A fresh game, as cMIDlet creates it, with an empty record store. */
    static GameCanvas start() {
        try {
            // The store may not exist yet, so a failure to delete it is ignored.
            javax.microedition.rms.RecordStore.deleteRecordStore("POP2RECORD");
        } catch (Exception e) {
        }
        // These settings are static and outlive a test, so each fresh game resets them.
        GameCanvas.soundLevel = 2;
        GameCanvas.hintsOn = 1;
        java.util.Arrays.fill(GameCanvas.levelScores, (short) 0);
        return restart();
    }

    /** The game started again on the record store that the last run left. */
    static GameCanvas restart() {
        if (emulator == null) {
            // Built once per JVM; game.jad is read from the working directory.
            emulator = new Common(new Context()) {
                {
                    try {
                        jad.read(new java.io.FileInputStream("game.jad"));
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            // --rms memory keeps record stores in memory: they survive restart() within one JVM
            // and are gone when it ends.
            emulator.initParams(new java.util.ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        // GameCanvas state is static, so a new canvas would otherwise start from the last test's
        // screen and input.
        GameCanvas.running = 1;
        GameCanvas.firstFrame = true;
        GameCanvas.frameDelay = 80L;
        GameCanvas.subMenuIndex = -1;
        GameCanvas.resetInput();
        Hero.inputLocked = false;
        cMIDlet midlet = new cMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        cMIDlet.canvas = new GameCanvas(midlet);
        // Painting goes to an offscreen 240 by 320 image.
        screen = Image.createImage(240, 320).getGraphics();
        canvas = cMIDlet.canvas;
        canvas.init();
        return canvas;
    }

    static GameCanvas canvas;

    /** One pass of the game loop: the state logic, then paint. */
    static void frame() {
        // The real clock, so timed logic sees real time pass between frames.
        GameCanvas.now = System.currentTimeMillis();
        canvas.update();
        // Nothing is painted after a quit.
        if (GameCanvas.running != 0) {
            canvas.paint(screen);
        }
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Runs frames until the screen is reached, at most 400. */
    static void until(int state) {
        for (int i = 0; i < 400 && GameCanvas.gameState != state; i++) {
            frame();
        }
        if (GameCanvas.gameState != state) {
            throw new AssertionError("state " + GameCanvas.gameState + " instead of " + state);
        }
    }

    /** A key held for one frame, past the 300 ms guard against repeats. */
    static void tap(int key) {
        // Clears the guard so that taps in consecutive frames all register.
        GameCanvas.inputDelayed = false;
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    static void press(int key) {
        GameCanvas.inputDelayed = false;
        canvas.keyPressed(key);
    }

    static void release(int key) {
        canvas.keyReleased(key);
    }

    /** From the start to the main menu: intro pages, loading, "Press any key". */
    static void menu() {
        start();
        until(15);
        frame();
        tap(53);
    }

    /** A level started the way Continue starts it, with hints off, once its loading screen ends. */
    static Hero play(int level) {
        menu();
        // Hints go off after start() turned them on.
        GameCanvas.hintsOn = 0;
        GameCanvas.currentLevel = level;
        // Straight to the level's loading screen, without going through the menu.
        GameCanvas.gameState = 4;
        GameCanvas.stateTicks = 0;
        until(0);
        // One more frame once play begins, so the hero is placed.
        frame();
        return SpriteManager.player;
    }
}
