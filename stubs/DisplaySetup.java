import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside promotion/portal component that the game opens from main-menu rows 3
 * and 4 (menus 132 and 180). The original component is not in the tree and is not rebuilt. This
 * plain version reports both entries available, paints a plain screen while one is open, and
 * closes on the game's back code (26) or on a tap, so that the game's own code for these entries
 * runs: handleKey then returns true and the game rebuilds its menus (screen 14).
 */
public final class DisplaySetup {
    /** Key code the game passes to handleKey for its back key (mask 4096). */
    private static final int KEY_BACK = 26;

    private static Canvas canvas;
    private static int width = 320;
    private static int height = 240;
    /** The plain screen, drawn once at the game's size (width x height). */
    private static Image screen;
    /** An entry (menu 132 or 180) is open. */
    private static volatile boolean open;
    /** A pointer press arrived while open; its release leaves the screen. */
    private static volatile boolean pressed;
    /** A tap asked to leave; the next handleKey call reports it. */
    private static volatile boolean leave;

    private DisplaySetup() {
    }

    /** Called once at start-up with the MIDlet, the game canvas and the game's screen size. */
    public static void setup(MIDlet midlet, Canvas gameCanvas, int w, int h) {
        canvas = gameCanvas;
        width = w;
        height = h;
    }

    /** Main-menu row 3 (menu 132) is available. */
    public static boolean isRow3Available() {
        return true;
    }

    /** Main-menu row 4 (menu 180) is available. */
    public static boolean isRow4Available() {
        return true;
    }

    /** Read once at start-up: row 3 is available. */
    public static boolean exists() {
        return true;
    }

    /** The game forwards pointer events only while this is true and activeCount() > 0. */
    public static boolean isEnabled() {
        return true;
    }

    public static int activeCount() {
        return open ? 1 : 0;
    }

    /** Opens the entry of row 3 (menu 132). */
    public static void openRow3(String caption, int mode) {
        open();
    }

    /** Opens the entry of row 4 (menu 180). */
    public static void openRow4() {
        open();
    }

    private static void open() {
        open = true;
        pressed = false;
        leave = false;
    }

    /** Called every frame while open with the game's key code (0 = none); true = the user left. */
    public static boolean handleKey(int code) {
        if (code == KEY_BACK || leave) {
            open = false;
            pressed = false;
            leave = false;
            screen = null;
            return true;
        }
        return false;
    }

    /** Not 0, so the game does not draw its "loading" label over this screen. */
    public static int getMenuIndex() {
        return 1;
    }

    /**
     * Paints the plain screen. The game passes the device's Graphics and turns its 320x240 scene
     * a quarter turn onto a portrait device (SpriteSheet's helpers), so the screen is turned the
     * same way when the canvas is taller than wide.
     */
    public static void paint(Graphics g) {
        if (screen == null) {
            screen = Image.createImage(width, height);
            Graphics s = screen.getGraphics();
            s.setColor(0x000000);
            s.fillRect(0, 0, width, height);
            s.setColor(0xFFFFFF);
            Font font = Font.getDefaultFont();
            s.setFont(font);
            s.drawString("Not available", width / 2, height / 2 - font.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
            s.drawString("Back", width - 4, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        boolean turned = canvas != null && canvas.getWidth() < canvas.getHeight();
        g.setClip(0, 0, turned ? height : width, turned ? width : height);
        g.drawRegion(screen, 0, 0, width, height, turned ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE,
                0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void onPointerPressed(int x, int y) {
        if (open) {
            pressed = true;
        }
    }

    public static void onPointerDragged(int x, int y) {
    }

    public static void onPointerReleased(int x, int y) {
        if (open && pressed) {
            pressed = false;
            leave = true;
        }
    }
}
