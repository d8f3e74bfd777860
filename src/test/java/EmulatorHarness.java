import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator in this JVM, without a window (java.awt.headless): the device of device/device.xml (240x320),
 * RMS in memory. Keys go straight to the current Displayable through its Display's event queue.
 * startMidlet(cls, false) runs the classes of the test class path: tests read game statics directly, and the
 * statics survive a restart. startMidlet(cls, true) loads them anew through MicroEmulator's instrumenting class
 * loader: fresh statics (read them with get()); on destroy its threads get 5 s to end, then an interrupt.
 */
public abstract class EmulatorHarness {
    private static final Object LOCK = new Object();
    private static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();
    private static BufferedImage frame;
    private static int frames;
    private static EmulatorContext context;
    /** What MIDlet.getAppProperty answers (the jar's manifest is not read when starting by class name). */
    public static String appProperties = "MIDlet-Name: Tactics\nMIDlet-Vendor: ACME Studio\nMIDlet-Version: 1.0.0\n";

    /** Sets up the display, fonts and input once per JVM. */
    public static synchronized void boot() {
        // Later calls return at once, because the display, fonts and input are made only once per
        // JVM.
        if (context != null) return;
        // Must be set before any AWT graphics are created, or it has no effect.
        System.setProperty("java.awt.headless", "true");
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        screen.addDisplayRepaintListener(image -> {
            BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
            synchronized (LOCK) {
                // The frame is made at the size of the first paint and is only copied into under
                // LOCK, so a reader never sees half a frame.
                if (frame == null) frame = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                frame.getGraphics().drawImage(src, 0, 0, null);
                frames++;
                // Wakes waitFrame.
                LOCK.notifyAll();
            }
        });
        context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources are loaded through the running MIDlet's class, so an isolated class
                // loader finds them too.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Platform requests are always refused.
            public boolean platformRequest(String url) { return false; }
        };
    }

    /** Starts the game's MIDlet, Main, from the test class path. */
    public static MIDlet startMidlet() throws IOException { return startMidlet("Main", false); }

    /** Starts a MIDlet by class name, destroying the one before; returns once its startApp has returned. */
    public static synchronized MIDlet startMidlet(String className, boolean isolated) throws IOException {
        boot();
        // The jad only carries appProperties for getAppProperty.
        File jad = File.createTempFile("midlet", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), appProperties.getBytes("UTF-8"));
        Common emulator = new Common(context);
        // Every start shares one in-memory store, so saves survive a restart until resetRms.
        emulator.setRecordStoreManager(RMS);
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--classpath",
                new File("").getAbsoluteFile().toURI().toString(), "--device", "device/device.xml"));
        if (!isolated) args.add("--usesystemclassloader");
        args.addAll(Arrays.asList(className, "--propertiesjad", jad.getPath()));
        emulator.initParams(args, new DeviceEntry("Default", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // The new MIDlet must be the requested class, which guards against a launcher or the
        // MIDlet from before.
        if (m == null || !m.getClass().getName().equals(className)) throw new IllegalStateException("not started: " + className);
        return m;
    }

    /** Calls destroyApp on the running MIDlet and cleans its Display. */
    public static void stopMidlet() throws Exception {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        // A Launcher is never destroyed.
        if (ma != null && !(ma.midlet instanceof Launcher)) ma.destroyApp(true);
    }

    /** Deletes every record store; they live in memory and are kept across starts in this JVM. */
    public static void resetRms() { RMS.deleteStores(); }

    /** How long press() holds a key: the game thread polls keys once a frame and keyReleased clears them. */
    public static long holdMs = 150;

    /** Presses a key, holds it holdMs, releases it (-21, -22, '5', -1..-5 = up, down, left, right, fire). */
    public static void press(int keyCode) throws InterruptedException { hold(keyCode, holdMs); }

    /** Presses a key, holds it ms, releases it; returns once the release has been delivered. */
    public static void hold(int keyCode, long ms) throws InterruptedException {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Frames are counted before the press, so the release waits for frames painted after it.
        int painted = frames();
        da.keyPressed(keyCode);
        // The press is delivered before the hold time starts.
        sync();
        Thread.sleep(ms);
        // on a busy machine a frame takes longer: the key is held until a frame begun after the press has ended
        waitFor(() -> frames() >= painted + 2, 5000);
        da.keyReleased(keyCode);
        sync();
    }

    /** Waits until the event thread has handled every event queued so far (keys, callSerially, repaints). */
    public static void sync() throws InterruptedException {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs only after the events queued before it.
        Display.getDisplay(ma.midlet).callSerially(done::countDown);
        long end = System.currentTimeMillis() + 5000;
        // Short polls let a destroyed MIDlet end the wait instead of reaching the 5 s limit.
        while (!done.await(20, TimeUnit.MILLISECONDS)) {
            if (ma.getDisplayAccess() == null) return; // the MIDlet was destroyed meanwhile
            if (System.currentTimeMillis() > end) throw new AssertionError("event thread stuck");
        }
    }

    /** Polls the condition every 10 ms; false if it did not hold within ms. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /** Frames painted so far. */
    public static int frames() { synchronized (LOCK) { return frames; } }

    /** Waits up to ms for a frame painted after this call; false on time out. */
    public static boolean waitFrame(long ms) throws InterruptedException {
        synchronized (LOCK) {
            int n = frames;
            long end = System.currentTimeMillis() + ms;
            while (frames == n && System.currentTimeMillis() < end) LOCK.wait(Math.max(1, end - System.currentTimeMillis()));
            return frames != n;
        }
    }

    /** A copy of the last whole frame, 240x320 RGB (null before the first paint). */
    public static BufferedImage screenshot() {
        synchronized (LOCK) {
            if (frame == null) return null;
            BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
            // A copy, so frames painted later do not change the returned image.
            copy.getGraphics().drawImage(frame, 0, 0, null);
            return copy;
        }
    }

    /** Writes the last frame to a PNG file, e.g. target/shot.png. */
    public static void savePng(String path) throws Exception { ImageIO.write(screenshot(), "png", new File(path)); }

    /** Reads a static field of a class of the running MIDlet (isolated MIDlets too). */
    public static Object get(String className, String field) throws Exception {
        // The running MIDlet's loader is used, so an isolated MIDlet's own statics are read, not
        // those of the test class path.
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        java.lang.reflect.Field f = Class.forName(className, true, loader).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }
}
