/*
 * Starts MicroEmulator once per JVM without a window and hands tests a fresh GameScreen on a clean
 * in-memory record store. Tests then run frames themselves: frame backdates lastFrameTime so the
 * next tick sees a chosen frame length, key wraps a press and a release in one frame each, and
 * paint renders into an offscreen image for pixel checks.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator in-process with no window: a 240x320 device and an in-memory record store; and a
 * driver that runs GameScreen frame by frame with chosen frame times.
 */
public final class MeTestSupport {
    public static final NoUiDisplayComponent DISPLAY_COMPONENT = new NoUiDisplayComponent();
    static Common common;

    /**
     * Synchronized and guarded by common, so the emulator is set up once and every later call
     * returns at once.
     */
    public static synchronized void init() throws Exception {
        if (common != null) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return DISPLAY_COMPONENT;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources come from the test classpath.
            public InputStream getResourceAsStream(String name) {
                return MeTestSupport.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        common = new Common(ctx);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        // The resizable device's display is fixed at 240 by 320, the size the tests' coordinates
        // assume.
        DeviceImpl device = DeviceImpl.create(ctx, MeTestSupport.class.getClassLoader(),
                "org/microemu/device/resizable/device.xml", J2SEDevice.class);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        common.setDevice(device);
    }

    /** A fresh record store, so each test starts as a new player. */
    static void clearRecords() throws Exception {
        init();
        // A new manager drops every record and also undoes a refusing manager installed by an
        // earlier test.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** A game made as the MIDlet makes it, with event 0 sent, not yet ticked. */
    static GameScreen newGame() throws Exception {
        clearRecords();
        GameScreen game = new GameScreen(new GameMidlet());
        game.sendEvent(0);
        return game;
    }

    /** Runs one frame that took ms milliseconds. */
    static void frame(GameScreen game, int ms) {
        // tick measures the frame from lastFrameTime, so backdating it by ms makes the frame that
        // long whatever real time has passed.
        game.lastFrameTime = System.currentTimeMillis() - ms;
        game.tick();
    }

    static void frames(GameScreen game, int count) {
        for (int i = 0; i < count; ++i) {
            frame(game, 35);
        }
    }

    /** A press and its release, each seen by one frame. */
    static void key(GameScreen game, int keyCode) {
        game.keyPressed(keyCode);
        frame(game, 35);
        game.keyReleased(keyCode);
        // Two frames, so each key costs 70 ms of game time.
        frame(game, 35);
    }

    static Image paint(GameScreen game) {
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(image.getGraphics());
        return image;
    }
}
