// Emulator: runs GameMidlet in this JVM on MicroEmulator 2.0.4, set up as org.microemu.app.Headless.main does (default 176x220
// device, --rms memory) plus --usesystemclassloader: GameMidlet/GameScreen are the test's own classes, so read their statics.
// start(jadLines) = new MIDlet, empty RMS; restart() = new MIDlet, same RMS; key() goes through the Display event queue as a
// phone key does; screen() = last frame shown; rms(name) = records; urls = platformRequest URLs; errors = uncaught exceptions.
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.util.*;

public final class Emulator {
    public static final List<String> urls = new CopyOnWriteArrayList<>(); // platformRequest URLs; nothing is opened
    public static volatile boolean platformRequestResult; // what platformRequest returns (true: "MIDlet must exit first")
    public static final List<Throwable> errors = new CopyOnWriteArrayList<>(); // a throw in keyPressed/paint kills the event thread
    private static final InputMethod im = new J2SEInputMethod(); // shared: each one starts 2 threads
    private static Common common;
    private static NoUiDisplayComponent screen;
    static {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { // MicroEmulator's own slips: closeMediaPlayers at exit counts
            String s = e + Arrays.toString(e.getStackTrace()); // players closed already; a paint queued as a MIDlet is replaced
            if (!s.contains("closeMediaPlayers") && !s.contains("getDisplayAccess()\" is null")) errors.add(e);
            e.printStackTrace();
        });
        Message.addListener((lvl, title, text, e) -> { if (lvl == Message.ERROR) errors.add(new IllegalStateException(title + ": " + text, e)); });
    }

    /** Starts GameMidlet with an empty RMS; jadLines like "X-Mrg-GMG-URL: http://x" are what getAppProperty returns. */
    public static void start(String... jadLines) throws Exception {
        // The old MIDlet's threads are stopped first, or they would keep writing the shared
        // statics.
        stop();
        urls.clear();
        errors.clear();
        // Reset here so a true set by an earlier test does not carry over.
        platformRequestResult = false;
        // A new component each start, so screen() cannot return a frame from the previous MIDlet.
        screen = new NoUiDisplayComponent();
        EmulatorContext ctx = new EmulatorContext() { // Headless's context, but platformRequest is recorded
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return GameMidlet.class.getResourceAsStream(n); }
            public boolean platformRequest(String url) { urls.add(url); return platformRequestResult; }
        };
        String dev = "org/microemu/device/default/device.xml"; // -d: a new device on this context each start
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "-d", dev, "GameMidlet"));
        if (jadLines.length > 0) {
            File jad = File.createTempFile("emulator", ".jad");
            // The file is only removed at JVM exit, so each start leaves one more until then.
            jad.deleteOnExit();
            Files.write(jad.toPath(), (String.join("\n", jadLines) + "\n").getBytes("UTF-8"));
            args.addAll(Arrays.asList("--propertiesjad", jad.getPath()));
        }
        common = new Common(ctx);
        common.initParams(args, new DeviceEntry("Default device", null, dev, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        check();
    }

    /** stop(), then a new GameMidlet: same RMS, JAD and classes (statics keep their values until the game sets them). */
    public static void restart() throws Exception { stop(); common.initMIDlet(true); check(); }

    /** destroyApp(true) as on exit; waits (the idle menu loop sleeps up to 10 s) until no other thread runs game (default package) code, unless the MIDlet failed. */
    public static void stop() throws Exception {
        if (midlet() != null) MIDletBridge.notifyDestroyed(); // the emulator's launcher MIDlet becomes current
        Field ready = GameScreen.class.getDeclaredField("frameReady"); // a loop waiting for a paint that no longer comes
        ready.setAccessible(true);
        // Sets frameReady again each pass so a loop waiting on it can finish. Stops at once on a
        // recorded error, because a failed MIDlet's threads may never end.
        for (long end = System.currentTimeMillis() + 20000; errors.isEmpty() && gameThreads(); Thread.sleep(10)) {
            ready.set(null, true);
            if (System.currentTimeMillis() > end) throw new AssertionError("game threads survive destroyApp");
        }
    }

    private static boolean gameThreads() {
        Thread.getAllStackTraces().forEach((t, st) -> { // a paint dropped at destroy leaves serviceRepaints() waiting forever
            if (Arrays.stream(st).anyMatch(f -> f.getMethodName().equals("serviceRepaints"))
                    && Arrays.stream(st).anyMatch(f -> f.getClassName().indexOf('.') < 0)) t.interrupt();
        });
        // The calling thread is skipped: test classes are in the default package too.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().indexOf('.') < 0));
    }

    /** A GameScreen static: the game keeps all its state in statics. */
    public static Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    public static GameMidlet midlet() {
        Object m = MIDletBridge.getCurrentMIDlet();
        // Null after notifyDestroyed, when the launcher MIDlet is current.
        return m instanceof GameMidlet ? (GameMidlet) m : null;
    }

    /** Throws the first uncaught exception or emulator error, or if GameMidlet is not running. */
    public static void check() {
        // Only the first error is reported; later ones stay in the list.
        if (!errors.isEmpty()) throw new AssertionError("MIDlet failed: " + errors.get(0), errors.get(0));
        if (midlet() == null) throw new AssertionError("GameMidlet is not running");
    }

    /** Press+release: '0'..'9' '*' '#', UP -1 DOWN -2 LEFT -3 RIGHT -4 FIRE -5 soft -6 -7; returns when both are handled.
     *  Also sets GameCanvas.getKeyStates (latched: a press+release is seen by the next call). */
    public static void key(int keyCode) throws Exception { press(keyCode); release(keyCode); }
    public static void press(int code) throws Exception { check(); display().keyPressed(code); sync(); }
    public static void release(int code) throws Exception { check(); display().keyReleased(code); sync(); }
    private static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    /** Waits until the event queue (keys, repaints, callSerially) has handled all queued so far. */
    public static void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        // Polls in 10 ms steps for up to about 5 s. It gives up early on an error so that check()
        // reports the cause instead of a timeout.
        for (int i = 0; i < 500 && errors.isEmpty() && !done.await(10, TimeUnit.MILLISECONDS); i++) ;
        check();
        if (done.getCount() > 0) throw new TimeoutException("event queue stuck");
    }

    public static void waitFor(BooleanSupplier cond, long timeoutMs) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns at once.
        for (long end = System.currentTimeMillis() + timeoutMs; !cond.getAsBoolean(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) throw new TimeoutException("condition not met in " + timeoutMs + " ms");
    }

    /** Copy of the last frame shown (whole display, TYPE_INT_RGB), null before the first paint. */
    public static BufferedImage screen() {
        MutableImage img = screen.getDisplayImage();
        if (img == null) return null;
        // A copy, because later frames redraw the display image.
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(((J2SEMutableImage) img).getImage(), 0, 0, null);
        return copy;
    }

    /** Records of a store (id i at [i-1], null if deleted), null if no such store. Not via openRecordStore: closing that
     *  would close the game's own open store (one shared object). */
    public static byte[][] rms(String store) throws Exception {
        Field f = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
        f.setAccessible(true);
        RecordStoreImpl rs = (RecordStoreImpl) ((Map<?, ?>) f.get(MIDletBridge.getRecordStoreManager())).get(store);
        if (rs == null) return null;
        boolean open = rs.isOpen();
        // getRecord needs the store open; finally puts the flag back so the game still sees its
        // store as it left it.
        rs.setOpen(true);
        try {
            // Record IDs run from 1 to nextRecordID - 1, so nextRecordID 3 gives two slots.
            byte[][] r = new byte[rs.getNextRecordID() - 1][];
            // A deleted ID throws, and its slot stays null.
            for (int i = 1; i <= r.length; i++) try { r[i - 1] = rs.getRecord(i); } catch (Exception deleted) { }
            return r;
        } finally { rs.setOpen(open); }
    }
}
