import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the game's MIDlet headless in MicroEmulator inside the test's JVM, as its launcher does. */
final class Emulator {
    /**
     * Returning false tells the MIDlet that it need not exit for the request; the URLs are kept
     * for tests to check.
     */
    static final List<String> PLATFORM_REQUESTS = new ArrayList<String>();
    private static NoUiDisplayComponent screen;

    /**
     * Starts GloftRF14 on a 240x320 device with its record stores in memory and target/football.jad's properties; extra
     * launcher options (for example "--rms", "file", or "--propertiesjad" and another JAD) follow, and the last one wins.
     */
    static void start(String... options) throws Exception {
        // This must be set before any AWT class loads, or the headless mode is not taken up.
        System.setProperty("java.awt.headless", "true");
        // The field is static and replaced on each start, so screenshot always reads the latest
        // game.
        screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { PLATFORM_REQUESTS.add(url); return false; }
        };
        Common common = new Common(context);
        // The defaults come first so that options passed later override them. The device arguments
        // go last.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--propertiesjad", "target/football.jad"));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("--resizableDevice", "240", "320", "GloftRF14"));
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    static DisplayAccess display() {
        // The current MIDlet is looked up on each call, so after a restart every helper reaches
        // the new game.
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** A static field of one of the game's classes, read through the class loader that runs the game. */
    static Object get(String className, String field) throws Exception {
        // Only fields declared on that class itself are found, and get(null) reads static fields
        // only.
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String className, String field) throws Exception {
        // Number covers byte, short, int and long fields; a boolean field throws
        // ClassCastException here.
        return ((Number) get(className, field)).intValue();
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        // Field.set unboxes and widens but never narrows: an Integer into a byte field throws
        // IllegalArgumentException, so callers cast to the field's type.
        f.set(null, value);
    }

    static Class<?> gameClass(String name) throws Exception {
        // The game's classes come from the MIDlet's own loader, so their statics exist only there;
        // initialize true runs static initializers on first use.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** Presses a key code, holds it for the given number of game frames, releases it and lets two frames pass. */
    static void press(int code, int frames) throws Exception {
        // The hold is counted in game frames, not time, so slow runs press for the same number of
        // frames.
        display().keyPressed(code);
        frames(frames);
        display().keyReleased(code);
        // Two frames after the release let the game see the key go up before the next press.
        frames(2);
    }

    static void press(int code) throws Exception {
        press(code, 2);
    }

    /** Waits until the game loop has run the given number of frames. */
    static void frames(int count) throws Exception {
        // The target is counted from the frame count at the call: from 100 with count 5, this
        // waits until 105. It gives up after 10 s without failing.
        long end = ((Number) get("GameCanvas", "loopFrames")).longValue() + count;
        waitFor(() -> ((Number) get("GameCanvas", "loopFrames")).longValue() >= end, 10000);
    }

    /** Starts the game with its record stores as files in a fresh home directory, as a phone keeps them. */
    static void startWithFiles(String name) throws Exception {
        // Each call uses a new temporary directory, so file record stores never carry over between
        // tests; later start calls keep this home.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory(name).toString());
        start("--rms", "file");
    }

    /** Taps the point (x, y) of the 320x240 game space, which the portrait screen shows turned a quarter. */
    static void tap(int x, int y) throws Exception {
        // Game point (x, y) maps to screen (240 - y, x). For example, (0, 0) lands at (240, 0) and
        // (320, 240) at (0, 320).
        display().pointerPressed(240 - y, x);
        frames(3);
        display().pointerReleased(240 - y, x);
        frames(3);
    }

    /** Unit slot of GameState's team ("home" or "away"). */
    static Object unit(String team, int slot) throws Exception {
        Object t = get("GameState", team);
        return ((Object[]) t.getClass().getField("units").get(t))[slot];
    }

    /** The carrier, if any, loses the ball. */
    static void dropBall() throws Exception {
        Object carrier = get("Unit", "carrier");
        if (carrier != null) {
            carrier.getClass().getMethod("loseBall").invoke(carrier);
        }
    }

    /** The ball lies still at (x, y); returns it. */
    static Object putBall(int x, int y) throws Exception {
        // ballState is set to 6, the value the tutorial helper reads as a ball left lying. All
        // motion and height are cleared before the ball is placed.
        Object ball = get("Actor", "ball");
        set("Actor", "ballState", 6);
        for (String f : new String[] {"velX", "velY", "velZ", "worldZ"}) {
            ball.getClass().getField(f).setInt(ball, 0);
        }
        ball.getClass().getField("worldX").setInt(ball, x);
        ball.getClass().getField("worldY").setInt(ball, y);
        return ball;
    }

    /** From the main menu: Play (146), then its competitions row (137); whether both menus came. */
    static boolean competitions() throws Exception {
        press(-3);
        press(-5);
        if (!menu(146)) {
            return false;
        }
        press(-3);
        press(-5);
        return menu(137);
    }

    /**
     * Plays the tutorial (GameCanvas.matchKind 6) with keys until it leaves the pitch, up to 4 minutes: OK closes each
     * message; then, by GameState.stage, FIRE plays the kick-off (2); the carrier takes the ball toward the user's unit 9
     * and passes to him with FIRE, '*' switches to him once he is the nearest to the ball (7, 14; a ball left lying is
     * walked to); '*' lobs (9) or crosses (19), '0' shoots (11, 29), right dribbles into the area (16) and '#' is held
     * while the other side's forward has the ball (40); from 33 to 38 the keys move no unit. Returns how often a step
     * from 33 on was shown again (404).
     */
    static int tutorial() throws Exception {
        Object home = get("GameState", "home");
        Object mate = unit("home", 9);
        int again = 0;
        long end = System.currentTimeMillis() + 240000;
        // The loop ends when the tutorial leaves the pitch (matchKind or screenState change) or
        // after 4 minutes.
        while (getInt("GameCanvas", "matchKind") == 6 && getInt("GameCanvas", "screenState") == 4 && System.currentTimeMillis() < end) {
            int stage = getInt("GameState", "stage");
            boolean passing = stage == 7 || stage == 14;
            Object carrier = get("Unit", "carrier");
            // nearest starts false when unit 9 is already the user's unit, so '*' is not pressed
            // again to switch to him.
            boolean nearest = get("Unit", "userUnit") != mate;
            // Unit 0 is left out of the comparison; unit 9 compared with itself always passes.
            for (int i = 1; i < 11; i++) {
                nearest &= field(mate, "ballDistance") <= field(unit("home", i), "ballDistance");
            }
            if ((Boolean) get("GameState", "messageShown")) {
                // Only 404 messages after stage 29 are counted.
                again += stage > 29 && getInt("GameState", "messageId") == 404 ? 1 : 0;
                frames(22);
                press(-6);
            } else if (stage == 2 || stage == 40) {
                // '#', '*' and '0' are passed as their character codes, which are the MIDP key
                // codes for those keys.
                press(stage == 2 ? -5 : '#', 20);
            } else if (getInt("GameState", "gameMode") != 0 || stage > 29 || carrier != null && member(carrier, "team") != home) {
                frames(5);
            } else if (carrier != null && !passing) {
                press(stage == 16 ? -2 : stage == 11 || stage == 29 ? '0' : '*', stage == 16 ? 20 : 6);
            } else if (carrier != null && Math.hypot(field(mate, "worldX") - field(carrier, "worldX"), field(mate, "worldY") - field(carrier, "worldY")) > 40960) {
                press(toward(carrier, mate), 10);
            } else if (carrier != null) {
                // The direction is held down while FIRE is pressed, so the pass goes toward unit
                // 9.
                int key = toward(carrier, mate);
                display().keyPressed(key);
                press(-5);
                display().keyReleased(key);
            } else if (passing && nearest) {
                press('*');
            } else if (passing && getInt("Actor", "ballState") == 6) {
                press(toward(get("Unit", "userUnit"), get("Actor", "ball")), 10);
            } else {
                frames(5);
            }
        }
        return again;
    }

    /** The arrow or pad key that points from unit a toward b (direction 0 up, 2 right). */
    private static int toward(Object a, Object b) throws Exception {
        int facing = facing(field(b, "worldX") - field(a, "worldX"), field(b, "worldY") - field(a, "worldY"));
        // The table is indexed by facing, 0 to 7, clockwise from up.
        return new int[] {-4, '9', -2, '7', -3, '1', -1, '3'}[facing];
    }

    /** The facing (0 up, 2 right, as Unit.facing) nearest the direction (dx, dy). */
    static int facing(int dx, int dy) {
        // Screen y grows downward, hence -dy. For example, (0, -10) gives 0 (up), (10, 0) gives 2
        // (right), and (-10, 0) gives -2, which & 7 turns into 6.
        return (int) Math.round(Math.atan2(dx, -dy) / (Math.PI / 4)) & 7;
    }

    /** A public field of a game object (a unit, a team). */
    static Object member(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    static int field(Object o, String name) throws Exception {
        return ((Number) member(o, name)).intValue();
    }

    /** Waits up to 5 s for the menu state (GameCanvas.screenId) to become id. */
    static boolean menu(int id) throws Exception {
        return waitFor(() -> getInt("GameCanvas", "screenId") == id, 5000);
    }

    /** Waits until the condition holds, up to the given milliseconds. */
    static boolean waitFor(Condition condition, long millis) throws Exception {
        // The condition is checked once more after the deadline, so a condition met during the
        // last sleep still counts.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }

    static BufferedImage screenshot() {
        // The cast holds only for the J2SE display that start sets up.
        return (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
