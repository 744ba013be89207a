import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Start: the MIDlet runs in MicroEmulator, loads, and reaches the main menu, whose cursor the keys move. */
class StartTest {
    @Test
    void reachesTheMainMenuTheArrowsMoveItsCursorAndDestroyDropsTheCanvas() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 2
                && Emulator.getInt("GameCanvas", "screenId") == 101, 30000), "main menu");
        int row = Emulator.getInt("GameCanvas", "menuCursor");
        // The scene is turned a quarter onto the portrait screen: the device's left arrow is down.
        Emulator.press(-3);
        assertEquals(row + 1, Emulator.getInt("GameCanvas", "menuCursor"));
        Emulator.press(-4);
        assertEquals(row, Emulator.getInt("GameCanvas", "menuCursor"));
        // A key held over several frames is seen as held, and as released once let go.
        Emulator.display().keyPressed(-3);
        Emulator.frames(3);
        assertEquals(16, Emulator.getInt("GameCanvas", "heldKeys") & 16, "held");
        Emulator.display().keyReleased(-3);
        Emulator.frames(2);
        assertEquals(0, Emulator.getInt("GameCanvas", "heldKeys") & 16, "released");

        Object canvas = Emulator.get("GloftRF14", "gameCanvas");
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        midlet.startApp();
        assertSame(canvas, Emulator.get("GloftRF14", "gameCanvas"), "a second startApp keeps the canvas");
        midlet.destroyApp(true);
        assertNull(Emulator.get("GloftRF14", "gameCanvas"));
    }
}
