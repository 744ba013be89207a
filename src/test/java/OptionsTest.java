/*
 * Starts the game with record stores kept as files, toggles two checkboxes and the music row in
 * the options, visits the credits and help, and leaves with back, which saves game_sav. A second
 * start with file storage reopens the options and checks that rows 0 and 1 came back from the
 * save. The helpers read boolean canvas fields and press down until the cursor reaches a row.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

/**
 * Main-menu row 2 opens the options: left/right toggle the checkboxes, Help and About/credits open and return,
 * and back saves game_sav, in a record-store file that the game started again reads: the row keeps its choice.
 */
class OptionsTest {
    private static boolean flag(String name) throws Exception {
        return (Boolean) Emulator.get("GameCanvas", name);
    }

    /**
     * This returns only once menuCursor equals row; each -3 press moves the cursor down one row.
     */
    private static void toRow(int row) throws Exception {
        while (Emulator.getInt("GameCanvas", "menuCursor") != row) {
            Emulator.press(-3);
        }
    }

    private static void openOptions() throws Exception {
        toRow(2);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 120, 5000), "options");
    }

    @Test
    void rowsWorkAndBackSavesTheCheckboxes() throws Exception {
        Emulator.startWithFiles("options");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101
                && Emulator.getInt("GameCanvas", "screenState") == 2, 30000), "main menu");
        openOptions();

        // Each flag is read before its toggle and compared with its negation, so the test holds
        // whatever the files held at start.
        boolean first = flag("hasOption");
        toRow(0);
        Emulator.press(-2);
        assertEquals(!first, flag("hasOption"), "right toggles row 0");
        boolean second = flag("isKeyboardVisible");
        toRow(1);
        Emulator.press(-2);
        assertEquals(!second, flag("isKeyboardVisible"), "right toggles row 1");
        boolean music = flag("checkedA");
        toRow(3);
        Emulator.press(-1);
        assertEquals(!music, flag("checkedA"), "left toggles the music");

        // Up from row 0 wraps to About/credits (row 8); its text scrolls, back returns to the options.
        while (Emulator.getInt("GameCanvas", "menuCursor") != 0) {
            Emulator.press(-4);
        }
        // One more up from row 0 wraps to row 8, About/credits.
        Emulator.press(-4);
        assertEquals(8, Emulator.getInt("GameCanvas", "menuCursor"), "row 8 is reachable");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 119, 5000), "credits");
        // A change in fadeStep within 3 s shows that the credits text is moving.
        int start = Emulator.getInt("GameCanvas", "fadeStep");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "fadeStep") != start, 3000), "credits scroll");
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 120, 5000), "back from credits");

        toRow(6);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 121, 5000), "help");
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 120, 5000), "back from help");

        // This back is what writes game_sav; the restart below reads it.
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101, 5000), "back to the main menu");
        assertFalse(flag("painting"), "no paint left the guard set");

        // The game closed and started again reads game_sav at start-up.
        Emulator.start("--rms", "file");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101
                && Emulator.getInt("GameCanvas", "screenState") == 2, 30000), "main menu");
        openOptions();
        // Only rows 0 and 1 are checked after the restart; the music toggle is not.
        assertEquals(!first, flag("hasOption"), "game_sav keeps row 0 after a restart");
        assertEquals(!second, flag("isKeyboardVisible"), "and row 1");
    }
}
