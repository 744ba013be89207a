import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A quick match played from the main menu to its result with FIRE at each kick-off, restart, period end and report:
 * the clock runs to half time (mode 9, report 106), the teams change ends for the second half, a level score goes on
 * to extra time and a shoot-out (quick matches have both), and full time awards the cash for the result, counts the
 * match and returns to the main menu. A goal is scored by putting the ball over the goal line in play; after its celebration the replay is offered
 * and back returns to the match. The match length (mapIndex, ms of play for 90 minutes) is cut to 20 s.
 */
class QuickMatchTest {
    private static int gameMode() throws Exception {
        return Emulator.getInt("GameState", "gameMode");
    }

    private static int period() throws Exception {
        return Emulator.getInt("GameCanvas", "gameMode3");
    }

    private static int score(String team) throws Exception {
        Object t = Emulator.get("GameState", team);
        return t.getClass().getField("score").getInt(t);
    }

    @Test
    void aQuickMatchRunsFromKickOffToTheResult() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101, 30000), "main menu");
        Emulator.press(-5);
        assertTrue(Emulator.menu(103), "teams drawn");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 4, 20000), "match");
        assertTrue(Emulator.waitFor(() -> gameMode() == 2 && Emulator.getInt("GameState", "subMode") == 5, 10000), "kick-off");
        int firstKickOff = Emulator.getInt("GameState", "restartSide");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> gameMode() == 0, 5000), "play on");

        // the ball put over the goal line at +x, between the posts: a goal for the side attacking +x, kick-off to the other
        int scorer = Emulator.getInt("GameState", "halfIndex");
        Object ball = Emulator.get("Actor", "player");
        Emulator.set("Unit", "activeUnit", null);
        Emulator.set("Actor", "state", 6);
        for (String f : new String[] {"velX", "velY", "velZ", "worldY", "worldZ"}) {
            Emulator.gameClass("Actor").getField(f).setInt(ball, 0);
        }
        Emulator.gameClass("Actor").getField("worldX").setInt(ball, 137000);
        assertTrue(Emulator.waitFor(() -> gameMode() == 1, 5000), "goal");
        assertEquals(1, score(scorer == 0 ? "home" : "away"), "the goal is counted");
        assertEquals(1 - scorer, Emulator.getInt("GameState", "restartSide"), "the other side kicks off");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 50
                && Emulator.getInt("GameCanvas", "screenState") == 2, 30000), "the replay after the celebration");
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 4, 5000), "back leaves the replay");
        Emulator.set("GameCanvas", "mapIndex", 20000);

        boolean halfTimeReport = false;
        int secondHalfKickOff = -1;
        boolean shootOut = false;
        for (int k = 0; k < 2500 && !(Boolean) Emulator.get("GameCanvas", "resultPending"); k++) {
            Emulator.frames(2);
            int mode = gameMode();
            if (Emulator.getInt("GameCanvas", "screenId") == 106 && Emulator.getInt("GameCanvas", "screenState") == 2) {
                halfTimeReport |= period() == 1;
            }
            if (period() == 2 && secondHalfKickOff < 0) {
                secondHalfKickOff = Emulator.getInt("GameState", "restartSide");
            }
            shootOut |= period() == 99;
            if (k % 10 == 0 && (mode != 0 && mode != 9 && Emulator.getInt("GameState", "subMode") == 5
                    || mode == 9 && Emulator.getInt("GameState", "phaseTicks") > 63
                    || Emulator.getInt("GameCanvas", "screenId") == 106 && Emulator.getInt("GameCanvas", "screenState") == 2)) {
                Emulator.press(-5);
            }
        }
        assertTrue(halfTimeReport, "half-time report");
        assertNotEquals(firstKickOff, secondHalfKickOff, "the other side kicks off the second half");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 106
                && Emulator.getInt("GameCanvas", "screenState") == 2, 20000), "result");
        int home = score("home");
        int away = score("away");
        assertTrue(home != away || !shootOut, "a shoot-out has a winner");
        assertTrue(home + away >= 1, "the goal stays on the scoreboard");
        assertEquals(home > away ? 200 : home < away ? 50 : 100, Emulator.getInt("GameCanvas", "score"), "cash for the result");
        assertEquals(1, Emulator.getInt("GameCanvas", "gold"), "matches played");
        Emulator.press(-5);
        assertTrue(Emulator.menu(101), "back at the main menu");
    }
}
