import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * Competition 1 (Play, competitions row 0): the intro, the cup settings and the draw (FIRE places the
 * team, OK fills the rest) lead to the bracket, which saves cl_sav1. Quitting the first match from the
 * tactics screen records a 0-3 loss; the round results lead back to the bracket, one step on, and the
 * save holds that step. The second match starts with the walk-out (modes 11 to 13: FIRE moves on from the
 * stadium panel and the line-ups, the teams' walk ends by itself) and goes on to the kick-off.
 */
class CompetitionTest {
    /**
     * The field is private and declared on the team object's own class, so it is found with
     * getDeclaredField and made accessible first.
     */
    private static int score(String team) throws Exception {
        Object t = Emulator.get("GameState", team);
        Field f = t.getClass().getDeclaredField("score");
        f.setAccessible(true);
        return f.getInt(t);
    }

    /**
     * Each call opens cl_sav1 without creating it (false), reads record 1 and closes it again;
     * byte 0 holds the step and byte 1 the team's slot.
     */
    private static byte[] save() throws Exception {
        // RecordStore is loaded through the game's class loader, so this is the store the running
        // MIDlet wrote.
        Class<?> rs = Emulator.gameClass("javax.microedition.rms.RecordStore");
        Object store = rs.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "cl_sav1", false);
        byte[] saved = (byte[]) rs.getMethod("getRecord", int.class).invoke(store, 1);
        rs.getMethod("closeRecordStore").invoke(store);
        return saved;
    }

    @Test
    void quittingTheFirstCupMatchRecordsALossAndMovesTheBracketOn() throws Exception {
        Emulator.startWithFiles("competition");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101
                && Emulator.getInt("GameCanvas", "screenState") == 2, 30000), "main menu");
        assertTrue(Emulator.competitions(), "competitions");
        Emulator.press(-5);
        assertTrue(Emulator.menu(123), "intro of a new competition");
        assertEquals(1, Emulator.getInt("GameCanvas", "competition"));
        Emulator.press(-5);
        assertTrue(Emulator.menu(102), "cup settings");
        Emulator.press(-5);
        assertTrue(Emulator.menu(103), "draw");

        Emulator.press(-5);
        assertEquals(1, Emulator.getInt("GameCanvas", "filledSlots"), "FIRE places the team");
        Emulator.press(-6);
        assertEquals(16, Emulator.getInt("GameCanvas", "filledSlots"), "OK fills the draw");
        Emulator.press(-6);
        assertTrue(Emulator.menu(114), "bracket");
        // The slot is kept so that later checks can show the team still holds it after the match.
        int slot = Emulator.getInt("GameCanvas", "userSlot");
        assertEquals(0, save()[0], "cl_sav1 holds step 0");
        assertEquals(slot, save()[1], "and the team's slot");

        Emulator.press(-5);
        assertTrue(Emulator.menu(116), "next fixture");
        Emulator.press(-5);
        assertTrue(Emulator.menu(104), "kits");
        Emulator.press(-5);
        assertTrue(Emulator.menu(105), "tactics");
        Emulator.press(-7);
        assertTrue(Emulator.menu(139), "quit the match?");
        // After the quit prompt, these two keys confirm the quit; the result screen follows only
        // on a confirmed quit.
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue(Emulator.menu(106), "result");
        assertEquals(0, score("home"));
        assertEquals(3, score("away"));
        Emulator.press(-5);
        assertTrue(Emulator.menu(115), "round results");
        Emulator.press(-5);
        assertTrue(Emulator.menu(114), "bracket again");

        assertEquals(1, Emulator.getInt("GameCanvas", "round"), "one step on");
        assertEquals(slot, Emulator.getInt("GameCanvas", "userSlot"));
        int[] ids = (int[]) Emulator.get("GameCanvas", "matchTeams");
        // The bracket pairs slots in groups of four. Slot 5 has 5 % 4 = 1, so it meets slot 7;
        // slot 6 has 6 % 4 = 2, so it meets slot 4.
        assertEquals(slot + (slot % 4 < 2 ? 2 : -2), ids[1], "round 2 meets the other pair of the group");
        assertEquals(1, save()[0], "cl_sav1 holds step 1");
        // This must still be false at the bracket, or painting would stay blocked.
        assertFalse((Boolean) Emulator.get("GameCanvas", "painting"), "no paint left the guard set");

        // Menu 51 is the line-up, where OK starts the match.
        for (int menu : new int[] {116, 104, 105, 51}) {
            Emulator.press(-5);
            assertTrue(Emulator.menu(menu));
        }
        Emulator.press(-6);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 10, 20000), "press prompt");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameState", "gameMode") == 11, 10000), "walk-out");
        Emulator.press(-5);
        // No wait is needed here: the change happens within the frames that press lets pass.
        assertEquals(12, Emulator.getInt("GameState", "gameMode"), "the line-ups");
        Emulator.press(-5);
        assertEquals(13, Emulator.getInt("GameState", "gameMode"), "the teams come out");
        // Mode 13 ends without a key, so this waits for up to 30 s.
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameState", "gameMode") == 2, 30000), "kick-off");
    }
}
