/*
 * Opens main-menu rows 3 and 4 in turn: down moves the cursor to the row, FIRE opens it, the
 * screen id must become the row's screen, and back must land on the main menu with screenState 2
 * before the next row.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Main-menu rows 3 and 4 open the outside component's screens; its back key returns to the rebuilt main menu. */
class MenuEntriesTest {
    @Test
    void rowsThreeAndFourOpenTheirScreenAndBackReturns() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101, 30000), "main menu");
        // screens[row - 3] gives 132 for row 3 and 180 for row 4.
        int[] screens = {132, 180};
        for (int row = 3; row <= 4; row++) {
            while (Emulator.getInt("GameCanvas", "menuCursor") != row) {
                Emulator.press(-3);
            }
            Emulator.press(-5);
            int screen = screens[row - 3];
            assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == screen, 5000), "row " + row);
            Emulator.press(-7);
            assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 2
                    && Emulator.getInt("GameCanvas", "screenId") == 101, 10000), "back to the main menu from " + screen);
        }
    }
}
