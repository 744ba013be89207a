import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A cup saved at its bracket is offered to continue (110) after the game is closed and started again; three
 * lost group matches knock the team out (126, 112), which deletes the save. A cup won at its last step (put
 * at the round results, as after the final) ends at 113: OK skips to the credits, and the second OK after them records the trophy and returns to the
 * main menu.
 */
class CupAndLeagueTest {
    /**
     * Competition 1 is row 0, so no row is stepped and menu 129 is skipped.
     */
    private static void competitionOne() throws Exception {
        competitionsRow(0);
    }

    /** From the main menu, the competitions menu's row: 0 competition 1, 1 the cups, 2 the leagues (both 129, whose first row is chosen). */
    private static void competitionsRow(int row) throws Exception {
        competitionsRow(row, 0);
    }

    /** The same, with the given row of the cups or leagues (129). */
    private static void competitionsRow(int row, int entry) throws Exception {
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101
                && Emulator.getInt("GameCanvas", "screenState") == 2, 30000), "main menu");
        assertTrue(Emulator.competitions(), "competitions");
        // Each -3 moves one row down.
        for (int i = 0; i < row; i++) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
        // Only rows past 0 open the cups-or-leagues list (129).
        if (row > 0) {
            assertTrue(Emulator.menu(129), "cups or leagues");
            for (int i = 0; i < entry; i++) {
                Emulator.press(-3);
            }
            Emulator.press(-5);
        }
    }

    /** A new competition's intro, settings and draw (FIRE places the team, OK fills the rest), to its bracket or table. */
    private static void draw() throws Exception {
        assertTrue(Emulator.menu(123), "intro");
        Emulator.press(-5);
        assertTrue(Emulator.menu(102));
        Emulator.press(-5);
        assertTrue(Emulator.menu(103));
        Emulator.press(-5);
        // The first OK fills the draw and the second leaves it for the bracket.
        Emulator.press(-6);
        Emulator.press(-6);
        assertTrue(Emulator.menu(114), "bracket");
    }

    /** From the bracket: the next fixture, quit from the tactics screen as a 0-3 loss, to the round results. */
    private static void quitMatch() throws Exception {
        // FIRE on each screen leads to the next one, and each arrival is checked before the next
        // key.
        for (int menu : new int[] {116, 104, 105}) {
            Emulator.press(-5);
            assertTrue(Emulator.menu(menu));
        }
        // -7 on the tactics screen opens the quit prompt; -4 and then FIRE confirm it as a 0-3
        // loss.
        Emulator.press(-7);
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue(Emulator.menu(106), "a 0-3 loss");
        Emulator.press(-5);
        assertTrue(Emulator.menu(115));
    }

    @Test
    void aCupContinuesAfterARestartAndEndsKnockedOutOrWithTheTrophy() throws Exception {
        Emulator.startWithFiles("cup");
        competitionOne();
        draw();
        int slot = Emulator.getInt("GameCanvas", "userSlot");

        // user.home still points at the directory from startWithFiles, so the restarted game reads
        // the cup saved by the first run.
        Emulator.start("--rms", "file");
        competitionOne();
        assertTrue(Emulator.menu(110), "continue offered after a restart");
        Emulator.press(-5);
        assertTrue(Emulator.menu(114), "the saved bracket");
        assertEquals(slot, Emulator.getInt("GameCanvas", "userSlot"));
        // Each quitMatch stops at the round results, and the extra FIRE leaves them. After the
        // third loss, the group table comes in place of the bracket.
        for (int match = 0; match < 3; match++) {
            quitMatch();
            Emulator.press(-5);
        }
        assertTrue(Emulator.menu(126), "the group table");
        Emulator.press(-5);
        assertTrue(Emulator.menu(112), "knocked out");
        Class<?> rs = Emulator.gameClass("javax.microedition.rms.RecordStore");
        List<String> stores = Arrays.asList((String[]) rs.getMethod("listRecordStores").invoke(null));
        assertFalse(stores.contains("cl_sav1"), "the save is deleted");
        Emulator.press(-5);

        competitionOne();
        draw();
        quitMatch();
        // These two values are what the round results read as a won final, so the test skips the
        // other rounds. lastResult is cast to byte because reflective set unboxes but never
        // narrows an Integer into a byte field.
        Emulator.set("GameCanvas", "round", 8);
        Emulator.set("GameCanvas", "lastResult", (byte) 3);
        Emulator.press(-5);
        assertTrue(Emulator.menu(113), "the final won");
        Emulator.press(-6);
        // Passing 110 shows that OK skipped the animation to the credits.
        assertTrue(Emulator.getInt("GameCanvas", "animCounter") > 110, "OK skips to the credits");
        Emulator.press(-6);
        // The second OK only arms the exit, and the third one leaves.
        assertEquals(113, Emulator.getInt("GameCanvas", "screenId"), "the next OK only arms");
        Emulator.press(-6);
        assertTrue(Emulator.menu(101), "main menu");
        // For competition 1, the trophy is checked at index 2.
        assertEquals(1, ((byte[]) Emulator.get("GameCanvas", "trophies"))[2], "the trophy of competition 1");
    }

    /**
     * League 1: a matchday quit as a 0-3 loss counts in the table, a loss for the team and 3 points for the opponent, and
     * the round results list that matchday's fixtures with their scores;
     * the league continues after a restart, and its season ends at the table after the last matchday.
     */
    @Test
    void aLeagueMatchdayCountsInTheTable() throws Exception {
        Emulator.startWithFiles("league");
        competitionsRow(2);
        draw();
        assertEquals(3, Emulator.getInt("GameCanvas", "competition"), "league 1");
        int user = Emulator.getInt("GameCanvas", "userSlot");
        int opponent = ((int[]) Emulator.get("GameCanvas", "matchTeams"))[1];
        quitMatch();
        // the round results: the matchday's fixtures, every team once, scored as the table counts them
        byte[] results = (byte[]) Emulator.get("GameCanvas", "fixtures");
        byte[][] table = (byte[][]) Emulator.get("GameCanvas", "standings");
        java.util.Set<Integer> teams = new java.util.HashSet<Integer>();
        boolean own = false;
        for (int i = 0; i < Emulator.getInt("GameCanvas", "teamCount") / 2; i++) {
            int a = results[4 * i], b = results[4 * i + 1], goalsA = results[4 * i + 2], goalsB = results[4 * i + 3];
            // Set.add returns false on a repeat, so a team listed twice fails; a negative goal
            // count means the fixture was not scored.
            assertTrue(goalsA >= 0 && goalsB >= 0 && teams.add(a) && teams.add(b), "fixture " + i + " scored");
            // Column 1 holds the points. After the first matchday, a team's points equal what this
            // one fixture gave: 3 for a win, 1 for a draw, 0 for a loss.
            assertEquals(goalsA > goalsB ? 3 : goalsA == goalsB ? 1 : 0, table[a][1]);
            assertEquals(goalsB > goalsA ? 3 : goalsA == goalsB ? 1 : 0, table[b][1]);
            // The user's fixture may list either team first, so both orders are accepted.
            own |= a == user && b == opponent && goalsA == 0 && goalsB == 3 || a == opponent && b == user && goalsA == 3 && goalsB == 0;
        }
        assertTrue(own, "the user's 0-3 among them");
        Emulator.press(-5);
        assertTrue(Emulator.menu(114), "the table again");
        assertEquals(1, Emulator.getInt("GameCanvas", "round"), "one matchday on");
        assertEquals(0, table[user][1], "no points for the loss");
        // Column 4 counts the losses.
        assertEquals(1, table[user][4], "one loss");
        assertEquals(3, table[opponent][1], "three for the win");

        // closed and continued; at the table after the last matchday the season ends, the team below the top
        Emulator.start("--rms", "file");
        competitionsRow(2);
        assertTrue(Emulator.menu(110), "continue");
        Emulator.press(-5);
        assertTrue(Emulator.menu(114), "the saved table");
        assertEquals(3, ((byte[][]) Emulator.get("GameCanvas", "standings"))[opponent][1]);
        // With 8 teams, this puts round at 3, the step after which the season ends.
        Emulator.set("GameCanvas", "round", Emulator.getInt("GameCanvas", "teamCount") / 2 - 1);
        Emulator.press(-5);
        assertTrue(Emulator.menu(123), "the next season");
        // A lastIndex above 0 is taken as not champions, since the team quit its matchday.
        assertTrue(Emulator.getInt("GameCanvas", "lastIndex") > 0, "not champions");
        assertEquals(0, Emulator.getInt("GameCanvas", "round"));
    }

    /** From the bracket through the next fixture to the line-up (51), where OK starts the match. */
    private static void lineUp() throws Exception {
        for (int menu : new int[] {116, 104, 105, 51}) {
            Emulator.press(-5);
            assertTrue(Emulator.menu(menu));
        }
    }

    /**
     * A player of the user's side sent off (a foul worth two cards) in a cup match stays suspended after the match and
     * after a restart of the game and a league matchday played meanwhile: the next line-up refuses OK until he is swapped to the bench.
     */
    @Test
    void aRedCardSuspendsThePlayerForTheNextMatch() throws Exception {
        Emulator.startWithFiles("cards");
        competitionsRow(1);
        draw();
        lineUp();
        Emulator.press(-6);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 10, 30000), "loaded");
        Emulator.press(-5);
        // The loop is bounded at 400 steps. FIRE moves on through the walk-out (modes 11 and up)
        // and through mode 2 with subMode 5; otherwise frames pass until mode 0 is reached.
        for (int k = 0; k < 400 && Emulator.getInt("GameState", "gameMode") != 0; k++) {
            int mode = Emulator.getInt("GameState", "gameMode");
            if (mode >= 11 || mode == 2 && Emulator.getInt("GameState", "subMode") == 5) {
                Emulator.press(-5);
            } else {
                Emulator.frames(5);
            }
        }
        Object player = Emulator.unit("home", 5);
        java.lang.reflect.Method foul = player.getClass().getDeclaredMethod("commitFoul", int.class);
        foul.setAccessible(true);
        // A foul worth two cards sends the player off at once.
        foul.invoke(player, 2);
        assertEquals(7, Emulator.getInt("GameState", "gameMode"), "a free kick to the other side");
        assertEquals(player, Emulator.get("GameState", "focusUnit"), "the fouler's name and card are shown");
        assertEquals(2, player.getClass().getField("bookings").getInt(player), "sent off");

        // the match played out (its clock cut, a win put on the score), to the bracket
        Object home = Emulator.get("GameState", "home");
        while (Emulator.getInt("GameCanvas", "screenState") != 2 || Emulator.getInt("GameCanvas", "screenId") != 114) {
            int state = Emulator.getInt("GameCanvas", "screenState");
            int mode = Emulator.getInt("GameState", "gameMode");
            // On every pass while the match runs, the clock is cut to 2 s and home is given 3
            // goals, so the cup goes on with a win.
            if (state == 4) {
                Emulator.set("GameCanvas", "matchLengthMs", 2000);
                home.getClass().getField("score").setInt(home, 3);
            }
            // FIRE is pressed on menus (2), on the press prompt (10), on a match pause with
            // subMode 5, and in mode 9 once its phaseTicks pass 63.
            if (state == 2 || state == 10 || state == 4 && (mode != 0 && mode != 9
                    && Emulator.getInt("GameState", "subMode") == 5 || mode == 9 && Emulator.getInt("GameState", "phaseTicks") > 63)) {
                Emulator.press(-5);
            }
            Emulator.frames(5);
        }

        // a matchday of league 2 played meanwhile saves its own red cards beside the cup's
        Emulator.start("--rms", "file");
        // League 2 is entry 1 of the leagues list. Its own save must leave the cup's red cards
        // untouched.
        competitionsRow(2, 1);
        draw();
        quitMatch();
        Emulator.start("--rms", "file");
        competitionsRow(1);
        assertTrue(Emulator.menu(110), "continue");
        Emulator.press(-5);
        assertTrue(Emulator.menu(114), "the bracket");
        lineUp();
        Emulator.press(-6);
        // busy stays true after OK, so the kick-off is refused while the suspended player is in
        // the line-up.
        assertTrue((Boolean) Emulator.get("GameCanvas", "busy"), "the suspended player blocks the kick-off");
        Emulator.press(-7);
        Emulator.press(-4);
        // Six rows down picks the suspended player, and seven more rows pick the bench player to
        // swap with him.
        for (int row = 0; row < 6; row++) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
        for (int row = 5; row < 12; row++) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
        // Slot 5 now holds a player with no bookings.
        assertEquals(0, Emulator.unit("home", 5).getClass().getField("bookings").getInt(Emulator.unit("home", 5)), "swapped to the bench");
        Emulator.press(-6);
        // With the swap made, OK loads the match (screenState 6).
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 6, 5000), "the match loads");
    }
}
