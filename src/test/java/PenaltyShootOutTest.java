/*
 * Enters the penalty shoot-out from the competitions menu and follows it frame by frame, keeping
 * its own tally of kicks and goals. After every kick it checks that the game ends the shoot-out
 * exactly when the tally is decided, and otherwise that the other side kicks next. FIRE takes the
 * user's kicks, then walks the result screens back to the main menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Competitions row 3 is the penalty shoot-out (period 99): the sides take turns, FIRE takes the user's kick, each kick
 * goes on the tally, and the shoot-out ends as soon as one side cannot be caught (five each, then pairs); its result
 * screen leads back to the main menu.
 */
class PenaltyShootOutTest {
    private static int get(String className, String field) throws Exception {
        return Emulator.getInt(className, field);
    }

    @Test
    void kicksAlternateUntilOneSideCannotBeCaught() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenId") == 101, 30000), "main menu");
        assertTrue(Emulator.competitions(), "competitions");
        for (int i = 0; i < 3; i++) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
        assertTrue(Emulator.menu(103), "team picker");
        for (int i = 0; i < 40 && get("GameCanvas", "screenState") != 4; i++) {
            Emulator.press(-5);
            Emulator.frames(10);
        }
        assertEquals(99, get("GameCanvas", "matchPhase"), "shoot-out");

        int kicks = 0;
        int[] goals = new int[2];
        for (int k = 0; k < 3000 && get("GameState", "gameMode") != 9; k++) {
            Emulator.frames(1);
            if (get("GameState", "kicksTaken") > kicks) {
                // kickScored holds the last 10 kicks, so kick n sits at n % 10; even-numbered
                // kicks are side 0's.
                boolean scored = ((boolean[]) Emulator.get("GameState", "kickScored"))[kicks % 10];
                int kicker = kicks & 1;
                goals[kicker] += scored ? 1 : 0;
                kicks++;
                // These count kicks left of the first five each: after 3 kicks side 0 has taken 2,
                // so left0 = 3, and side 1 has taken 1, so left1 = 4.
                int left0 = Math.max(0, 5 - (kicks + 1) / 2);
                int left1 = Math.max(0, 5 - kicks / 2);
                // Within ten kicks, the shoot-out is decided once one side's goals plus its kicks
                // left fall below the other's goals; after ten, it is decided only at the end of a
                // pair with unequal goals.
                boolean decided = kicks <= 10 ? goals[0] + left0 < goals[1] || goals[1] + left1 < goals[0]
                        : (kicks & 1) == 0 && goals[0] != goals[1];
                assertEquals(decided, get("GameState", "gameMode") == 9, "decided after kick " + kicks);
                if (!decided) {
                    assertEquals(1 - kicker, get("GameState", "restartSide"), "the other side takes the next kick");
                }
            }
            if (k % 30 == 0 && get("GameState", "gameMode") == 8 && get("GameState", "subMode") == 5) {
                Emulator.press(-5);
            }
        }
        assertEquals(9, get("GameState", "gameMode"), "the shoot-out ends");
        assertTrue(goals[0] != goals[1], "with a winner");
        for (int i = 0; i < 40 && get("GameCanvas", "screenId") != 101; i++) {
            Emulator.press(-5);
            Emulator.frames(10);
        }
        assertEquals(101, get("GameCanvas", "screenId"), "back at the main menu");
    }
}
