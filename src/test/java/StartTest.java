import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Start: the MIDlet runs in MicroEmulator, loads, and reaches the main menu, whose cursor the keys move. */
class StartTest {
    @Test
    void reachesTheMainMenuAndTheArrowsMoveItsCursor() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 2
                && Emulator.getInt("GameCanvas", "screenId") == 101, 30000), "main menu");
        int row = Emulator.getInt("GameCanvas", "counterN");
        // The scene is turned a quarter onto the portrait screen: the device's left arrow is down.
        Emulator.press(-3);
        assertEquals(row + 1, Emulator.getInt("GameCanvas", "counterN"));
        Emulator.press(-4);
        assertEquals(row, Emulator.getInt("GameCanvas", "counterN"));
    }
}
