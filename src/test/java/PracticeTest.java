import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Competitions row 4 opens practice (131), whose two rows wrap round. Row 0 runs the tutorial (matchKind 6): its first message stops play until
 * OK and back leaves it for 131; played with keys, step by step, its last message (428) returns there too. Row 1 picks
 * a team for free practice against the keeper (matchKind 2), which kicks off and plays on (after the drills too): its
 * forward runs at the goal and scores with '0', the practice kicks off again, he has the ball again, and it pauses with
 * OK; quit and "yes" there return to the main menu.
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

    /** FIRE until play goes on (mode 0) from the kick-off. */
    private static void kickOff(String message) throws Exception {
        for (int i = 0; i < 20 && get("GameState", "gameMode") != 0; i++) {
            Emulator.press(-5);
            Emulator.frames(10);
        }
        assertEquals(0, get("GameState", "gameMode"), message);
    }

    /** Holds right (toward the goal at +x) until the user's player has the ball beyond x. */
    private static boolean runWithBall(int x) throws Exception {
        Emulator.display().keyPressed(-2);
        boolean past = Emulator.waitFor(() -> {
            Object me = Emulator.get("Unit", "userUnit");
            return me != null && me == Emulator.get("Unit", "carrier") && Emulator.field(me, "worldX") > x;
        }, 20000);
        Emulator.display().keyReleased(-2);
        return past;
    }

    @Test
    void drillsAndFreePractice() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenId") == 101, 30000), "main menu");
        assertTrue(Emulator.competitions(), "competitions");
        practiceRow(0);
        startPlay();
        assertEquals(6, get("GameCanvas", "matchKind"), "the tutorial");
        assertTrue(Emulator.waitFor(() -> (Boolean) Emulator.get("GameState", "messageShown"), 10000), "first message");
        assertEquals(403, get("GameState", "messageId"));
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenId") == 131 && get("GameCanvas", "screenState") == 2, 10000),
                "back leaves the tutorial for practice");

        // again (down twice wraps round its two rows), played to its end with keys
        Emulator.press(-3);
        Emulator.press(-3);
        Emulator.press(-5);
        startPlay();
        assertEquals(0, get("GameState", "matchType"), "the tutorial again");
        assertEquals(0, Emulator.tutorial(), "the other side's forward plays his steps out at once");
        assertEquals(428, get("GameState", "messageId"), "last message");
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenId") == 131 && get("GameCanvas", "screenState") == 2, 10000),
                "the end returns to practice");

        Emulator.press(-7);
        assertTrue(Emulator.menu(137), "competitions");
        practiceRow(1);
        assertTrue(Emulator.menu(103), "team picker");
        Emulator.press(-5);
        startPlay();
        assertEquals(2, get("GameCanvas", "matchKind"), "free practice");
        kickOff("play on after the kick-off");
        assertTrue(runWithBall(90000), "in front of the goal");
        Emulator.press('0', 4);
        assertTrue(Emulator.waitFor(() -> get("GameState", "gameMode") == 1, 5000), "a goal");
        Object home = Emulator.get("GameState", "home");
        assertEquals(1, Emulator.field(home, "score"));
        kickOff("play on after the goal");
        assertTrue(runWithBall(0), "the ball is the user's again");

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
