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
    private static void competitionOne() throws Exception {
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101
                && Emulator.getInt("GameCanvas", "screenState") == 2, 30000), "main menu");
        assertTrue(Emulator.competitions(), "competitions");
        Emulator.press(-5);
    }

    /** A new competition's intro, settings and draw (FIRE places the team, OK fills the rest), to its bracket or table. */
    private static void draw() throws Exception {
        assertTrue(Emulator.menu(123), "intro");
        Emulator.press(-5);
        assertTrue(Emulator.menu(102));
        Emulator.press(-5);
        assertTrue(Emulator.menu(103));
        Emulator.press(-5);
        Emulator.press(-6);
        Emulator.press(-6);
        assertTrue(Emulator.menu(114), "bracket");
    }

    /** From the bracket: the next fixture, quit from the tactics screen as a 0-3 loss, to the round results. */
    private static void quitMatch() throws Exception {
        for (int menu : new int[] {116, 104, 105}) {
            Emulator.press(-5);
            assertTrue(Emulator.menu(menu));
        }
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
        int slot = Emulator.getInt("GameCanvas", "focusIndex");

        Emulator.start("--rms", "file");
        competitionOne();
        assertTrue(Emulator.menu(110), "continue offered after a restart");
        Emulator.press(-5);
        assertTrue(Emulator.menu(114), "the saved bracket");
        assertEquals(slot, Emulator.getInt("GameCanvas", "focusIndex"));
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
        Emulator.set("GameCanvas", "boardSize", 8);
        Emulator.set("GameCanvas", "baseWeight", (byte) 3);
        Emulator.press(-5);
        assertTrue(Emulator.menu(113), "the final won");
        Emulator.press(-6);
        assertTrue(Emulator.getInt("GameCanvas", "animCounter") > 110, "OK skips to the credits");
        Emulator.press(-6);
        assertEquals(113, Emulator.getInt("GameCanvas", "screenId"), "the next OK only arms");
        Emulator.press(-6);
        assertTrue(Emulator.menu(101), "main menu");
        assertEquals(1, ((byte[]) Emulator.get("GameCanvas", "iconTable"))[2], "the trophy of competition 1");
    }

    /** League 1: a matchday quit as a 0-3 loss counts in the table, a loss for the team and 3 points for the opponent. */
    @Test
    void aLeagueMatchdayCountsInTheTable() throws Exception {
        Emulator.startWithFiles("league");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101
                && Emulator.getInt("GameCanvas", "screenState") == 2, 30000), "main menu");
        assertTrue(Emulator.competitions(), "competitions");
        Emulator.press(-3);
        Emulator.press(-3);
        Emulator.press(-5);
        assertTrue(Emulator.menu(129), "leagues");
        Emulator.press(-5);
        draw();
        assertEquals(3, Emulator.getInt("GameCanvas", "difficulty"), "league 1");
        int user = Emulator.getInt("GameCanvas", "focusIndex");
        int opponent = ((int[]) Emulator.get("GameCanvas", "cardIds"))[1];
        quitMatch();
        Emulator.press(-5);
        assertTrue(Emulator.menu(114), "the table again");
        assertEquals(1, Emulator.getInt("GameCanvas", "boardSize"), "one matchday on");
        byte[][] table = (byte[][]) Emulator.get("GameCanvas", "boardStates");
        assertEquals(0, table[user][1], "no points for the loss");
        assertEquals(1, table[user][4], "one loss");
        assertEquals(3, table[opponent][1], "three for the win");
    }
}
