import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Competitions row 4 opens practice (131). Row 0 runs the drills (gameState 6), which back leaves for 131; row 1 picks
 * a team for free practice against the keeper (gameState 2), which kicks off and plays on (after the drills too) and
 * pauses with OK; quit and "yes" there return to the main menu.
 */
class PracticeTest {
    private static int get(String className, String field) throws Exception {
        return Emulator.getInt(className, field);
    }

    private static void practiceRow(int row) throws Exception {
        for (int i = 0; i < 4; i++) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
        assertTrue(Emulator.menu(131), "practice");
        for (int i = 0; i < row; i++) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
    }

    private static void startPlay() throws Exception {
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenState") == 10, 20000), "press prompt");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenState") == 4, 10000), "on the pitch");
    }

    @Test
    void drillsAndFreePractice() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenId") == 101, 30000), "main menu");
        assertTrue(Emulator.competitions(), "competitions");
        practiceRow(0);
        startPlay();
        assertEquals(6, get("GameCanvas", "gameState"), "drills");
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenId") == 131 && get("GameCanvas", "screenState") == 2, 10000),
                "back leaves the drills for practice");

        Emulator.press(-7);
        assertTrue(Emulator.menu(137), "competitions");
        practiceRow(1);
        assertTrue(Emulator.menu(103), "team picker");
        Emulator.press(-5);
        startPlay();
        assertEquals(2, get("GameCanvas", "gameState"), "free practice");
        for (int i = 0; i < 20 && get("GameState", "gameMode") != 0; i++) {
            Emulator.press(-5);
            Emulator.frames(10);
        }
        assertEquals(0, get("GameState", "gameMode"), "play on after the kick-off");

        Emulator.frames(100);

        Emulator.press(-6);
        assertEquals(3, get("GameCanvas", "screenId"), "pause menu");
        Emulator.press(-3);
        Emulator.press(-5);
        assertEquals(124, get("GameCanvas", "screenId"), "quit asks");
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenId") == 101 && get("GameCanvas", "screenState") == 2, 10000),
                "yes returns to the main menu");
    }
}
