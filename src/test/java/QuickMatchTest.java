import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A quick match played from the main menu to its result with FIRE at each kick-off, restart, period end and report:
 * the clock runs to half time after 2 or 3 minutes of stoppage time (mode 9, report 106), the teams change ends for the second half, a level score goes on
 * to extra time and a shoot-out (quick matches have both), and full time awards the cash for the result, counts the
 * match and returns to the main menu. The user scores first with his own keyed play: with the ball his player turns
 * toward the goal and shoots with '0' in range; without it he runs at the ball, tackles with FIRE and hands over with
 * '*' to a team mate nearer the ball. After the celebration the replay is offered and back returns to the match. The
 * match length (matchLengthMs, ms of play for 90 minutes) is cut to 20 s once the goal is in.
 */
class QuickMatchTest {
    private static int gameMode() throws Exception {
        return Emulator.getInt("GameState", "gameMode");
    }

    private static int period() throws Exception {
        return Emulator.getInt("GameCanvas", "matchPhase");
    }

    private static int score(String team) throws Exception {
        Object t = Emulator.get("GameState", team);
        return t.getClass().getField("score").getInt(t);
    }

    private static long frame() throws Exception {
        return ((Number) Emulator.get("GameCanvas", "loopFrames")).longValue();
    }

    /** The key that moves a player in each of the eight facings, clockwise from up (-y): arrows and the touch pad's diagonals. */
    private static final int[] TOWARD = {-4, -249, -2, -247, -3, -248, -1, -250};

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
        // the taker (slot 10) stands at the ball: his side's unit nearest to it (Unit.findNearestUnit)
        Object taker = ((Object[]) Emulator.member(Emulator.get("GameState", "restartTeam"), "units"))[10];
        assertEquals(taker, Emulator.gameClass("Unit").getMethod("findNearestUnit", int.class, boolean.class)
                .invoke(null, firstKickOff, true), "the kick-off taker is the nearest to the ball");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> gameMode() == 0, 5000), "play on");

        // the user's side (home) attacks +x in the first half. With the ball its player turns a step at a time (a sharper
        // turn stops him) toward the goal and shoots ('0', 1024) within 55000 of its centre, a keeper turns and kicks it
        // upfield (FIRE); without it he runs at the ball (goal side of a CPU holder), tackles (FIRE) near the holder and
        // hands over ('*', 512) to a team mate 4000 nearer the ball. The user's restarts are taken with right held (the
        // taker runs on), a CPU goal's celebration is cut with FIRE and its replay with back.
        Emulator.set("GameCanvas", "matchLengthMs", 4000000);
        Object user = Emulator.get("GameState", "home");
        Object[] mates = (Object[]) Emulator.member(user, "units");
        int held = 0;
        long end = frame() + 4000;
        for (int k = 0; score("home") == 0 && frame() < end; k++) {
            Emulator.frames(2);
            int mode = gameMode();
            int subMode = Emulator.getInt("GameState", "subMode");
            Object me = Emulator.get("Unit", "userUnit");
            Object carrier = Emulator.get("Unit", "carrier");
            Object ball = Emulator.get("Actor", "ball");
            boolean ours = carrier != null && Emulator.member(carrier, "team") == user;
            int key = 0;
            int press = 0;
            if (score("home") > 0) {
                break;
            } else if (mode == 0 && me != null) {
                int x = Emulator.field(me, "worldX");
                int y = Emulator.field(me, "worldY");
                int d = Emulator.field(me, "ballDistance");
                boolean keeper = ours && Emulator.field(carrier, "slot") == 0;
                if (!keeper && Math.hypot(135168 - x, y) < 55000 && (ours || carrier == null && d < 5000)) {
                    press = '0';
                } else if (ours) {
                    int to = keeper ? 2 : Emulator.facing(120000 - x, -y);
                    int now = Emulator.field(me, "facing");
                    int turn = (to - now + 12 & 7) - 4;
                    key = TOWARD[Math.abs(turn) <= 1 ? to : now + Integer.signum(turn) & 7];
                    press = keeper && Math.abs(turn) <= 1 ? -5 : 0;
                } else {
                    int bx = Emulator.field(ball, "worldX");
                    int nearest = Integer.MAX_VALUE;
                    for (int i = 1; i < 11; i++) {
                        nearest = Math.min(nearest, Emulator.field(mates[i], "ballDistance"));
                    }
                    key = TOWARD[Emulator.facing((carrier != null && x < bx ? bx - 6000 : bx) - x, Emulator.field(ball, "worldY") - y)];
                    press = carrier != null && d < 3000 ? -5 : d > nearest + 4000 && k % 10 == 0 ? '*' : 0;
                }
            } else if (k % 10 == 0) {
                if (Emulator.getInt("GameCanvas", "screenState") == 2 || mode == 16) {
                    press = -7; // a CPU goal's replay
                } else if (mode == 1 && subMode < 4) {
                    press = -5; // its celebration
                } else if (mode != 9 && subMode == 5) {
                    key = -2;
                    press = -5;
                }
            }
            if (key != held) {
                if (held != 0) {
                    Emulator.display().keyReleased(held);
                }
                if (key != 0) {
                    Emulator.display().keyPressed(key);
                }
                held = key;
            }
            if (press != 0) {
                Emulator.press(press, press == '0' ? 4 : 2);
            }
        }
        if (held != 0) {
            Emulator.display().keyReleased(held);
        }
        assertTrue(Emulator.waitFor(() -> gameMode() == 1, 5000), "goal");
        assertEquals(1, score("home"), "the user's goal is counted");
        assertEquals(1, Emulator.getInt("GameState", "restartSide"), "the other side kicks off");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 50
                && Emulator.getInt("GameCanvas", "screenState") == 2, 30000), "the replay after the celebration");
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 4, 5000), "back leaves the replay");
        Emulator.set("GameCanvas", "matchLengthMs", 20000);

        boolean halfTimeReport = false;
        int halfTimeMinute = -1;
        int secondHalfKickOff = -1;
        boolean shootOut = false;
        for (int k = 0; k < 2500 && !(Boolean) Emulator.get("GameCanvas", "resultPending"); k++) {
            Emulator.frames(2);
            int mode = gameMode();
            if (Emulator.getInt("GameCanvas", "screenId") == 106 && Emulator.getInt("GameCanvas", "screenState") == 2) {
                halfTimeReport |= period() == 1;
            }
            if (mode == 9 && period() == 1 && halfTimeMinute < 0) {
                halfTimeMinute = Emulator.getInt("GameCanvas", "clockMinute");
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
        assertTrue(halfTimeMinute == 47 || halfTimeMinute == 48, "2 or 3 minutes of stoppage time: " + halfTimeMinute);
        assertNotEquals(firstKickOff, secondHalfKickOff, "the other side kicks off the second half");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 106
                && Emulator.getInt("GameCanvas", "screenState") == 2, 20000), "result");
        assertEquals(0, Emulator.getInt("GameState", "leftIndex"), "the user's team on the left");
        assertEquals(1, Emulator.getInt("GameState", "rightIndex"), "the other team on the right");
        int home = score("home");
        int away = score("away");
        assertTrue(home != away || !shootOut, "a shoot-out has a winner");
        assertTrue(home + away >= 1, "the goal stays on the scoreboard");
        assertEquals(home > away ? 200 : home < away ? 50 : 100, Emulator.getInt("GameCanvas", "score"), "cash for the result");
        assertEquals(1, Emulator.getInt("GameCanvas", "matchesPlayed"), "matches played");
        Emulator.press(-5);
        assertTrue(Emulator.menu(101), "back at the main menu");
    }
}
