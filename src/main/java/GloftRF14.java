/*
 * MIDlet entry point that creates one GameCanvas on first start, sizes and shows it at 320 by 240,
 * sets a brand flag from the application properties, then runs the canvas on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF14 extends MIDlet {
    static GloftRF14 instance;
    private static GameCanvas gameCanvas;
    // Counted up by each construction from this start value; nothing reads it.
    private static long constructCount = 1161981756646125696L;

    public GloftRF14() {
        GloftRF14.instance = this;
        ++GloftRF14.constructCount;
    }

    public void startApp() {
        // Resuming after pauseApp calls startApp again, so this check stops a second canvas and
        // thread.
        if(gameCanvas == null) {
            gameCanvas = new GameCanvas();
            DisplaySetup.setup(this, gameCanvas, 320, 240);
            Display.getDisplay(this).setCurrent(gameCanvas);
            try {
                // A missing GL-BRAND property gives null, so trim throws and the catch runs,
                // leaving useAltStadium unchanged.
                GameCanvas.useAltStadium = instance.getAppProperty("GL-BRAND").trim().equals("1");
            }
            catch(Exception e ) {
                if(GameCanvas.portalUrl == "") {
                    GameCanvas.portalUrl = "http://portal.example/p/";
                }
            }
            new Thread(gameCanvas).start();
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        // Clearing this lets a later startApp build a fresh canvas.
        gameCanvas = null;
    }
}
