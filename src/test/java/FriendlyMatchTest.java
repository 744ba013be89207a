/*
 * Drives one friendly-match set-up from the main menu and checks the game's fields by reflection
 * after each step. Choices made on the way (the teams, kit, length, difficulty, weather,
 * formation, tactic and line-up order) are kept in locals and compared again once the match screen
 * runs. The helpers read the two match team ids, test a team's lock bit and read fields of the
 * home team object that GameState holds.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * Friendly match with the full set-up: Play, team picker, kits, match settings (rain chosen for the weather), tactics
 * and line-up reach the match (or the tutorial the first normal match plays first, whose last message starts the match),
 * where the rain falls.
 */
class FriendlyMatchTest {
    @Test
    void theChosenSetUpReachesTheMatch() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101, 30000), "main menu");
        // Down moves the main-menu cursor to Play; FIRE opens the play menu and a second FIRE
        // opens its first row, the team picker.
        Emulator.press(-3);
        Emulator.press(-5);
        assertTrue(Emulator.menu(146), "play menu");
        Emulator.press(-5);
        assertTrue(Emulator.menu(103), "team picker");

        // home pick, back undoes it, pick again; a tap on the right side arrow shows the next block of 8 teams for the
        // away pick, '9' and '3' jump a block on and back, and a tap picks a team in the block's third row
        Emulator.press(-5);
        assertEquals(1, Emulator.getInt("GameCanvas", "pickCount"), "home picked");
        Emulator.press(-7);
        assertEquals(0, Emulator.getInt("GameCanvas", "pickCount"), "back undoes the pick");
        Emulator.press(-5);
        // The tap lands on the right-side arrow; gridCol holds the first column of the shown block
        // of 8, so each block step moves it by 8.
        Emulator.tap(290, 129);
        assertEquals(8, Emulator.getInt("GameCanvas", "gridCol"), "the side arrow: next block");
        Emulator.press('9');
        assertEquals(16, Emulator.getInt("GameCanvas", "gridCol"), "'9': next block");
        // This check runs only when the highlighted away team has its lock bit set, which depends
        // on the saved unlock state; FIRE must then leave the picker open.
        if (locked(cardIds()[1])) {
            Emulator.press(-5);
            assertEquals(103, Emulator.getInt("GameCanvas", "screenId"), "a locked team cannot be chosen");
        }
        Emulator.press('3');
        assertEquals(8, Emulator.getInt("GameCanvas", "gridCol"), "'3': previous block");
        // Cells are 38 by 21 pixels from (8, 146), so the centre of column 2, row 2 is (102, 197);
        // with the block starting at column 8, that cell is teamGrid[2][10].
        Emulator.tap(8 + 2 * 38 + 18, 146 + 2 * 21 + 9);
        assertEquals(((byte[][]) Emulator.get("GameCanvas", "teamGrid"))[2][10], cardIds()[1], "row 2, column 2 tapped");
        int home = cardIds()[0];
        int away = cardIds()[1];
        assertNotEquals(home, away);
        Emulator.press(-5);
        assertTrue(Emulator.menu(104), "kits");

        int kit = Emulator.getInt("GameCanvas", "kitChoice");
        Emulator.press(-2);
        assertEquals((kit + 1) % 4, Emulator.getInt("GameCanvas", "kitChoice"), "next kit pair");
        Emulator.press(-5);
        assertTrue(Emulator.menu(102), "match settings");

        // row 0 length and row 1 difficulty are saved at once
        int length = Emulator.getInt("GameCanvas", "matchLengthIndex") == 4 ? 3 : Emulator.getInt("GameCanvas", "matchLengthIndex") + 1;
        // At index 4 the test steps left to 3, otherwise right to index + 1, so the expected
        // length never relies on the row's top end.
        Emulator.press(Emulator.getInt("GameCanvas", "matchLengthIndex") == 4 ? -1 : -2);
        assertEquals(length, Emulator.getInt("GameCanvas", "matchLengthIndex"), "length row");
        Emulator.press(-3);
        int difficulty = Emulator.getInt("GameCanvas", "aiSkill") == 5 ? 4 : Emulator.getInt("GameCanvas", "aiSkill") + 1;
        Emulator.press(difficulty == 4 ? -1 : -2);
        assertEquals(difficulty, Emulator.getInt("GameCanvas", "aiSkill"), "difficulty row");
        // The store is opened through the game's own class so it sees the game's storage; with
        // create false, MIDP throws if game_sav is absent, so the read shows the rows were saved
        // at once.
        Object store = Emulator.gameClass("javax.microedition.rms.RecordStore")
                .getMethod("openRecordStore", String.class, boolean.class).invoke(null, "game_sav", false);
        byte[] saved = (byte[]) store.getClass().getMethod("getRecord", int.class).invoke(store, 1);
        store.getClass().getMethod("closeRecordStore").invoke(store);
        assertEquals(difficulty, saved[297], "difficulty in game_sav");
        assertEquals(length, saved[298], "length in game_sav");
        // Three more downs go from the difficulty row (1) to row 4, the weather row.
        for (int row = 1; row < 4; row++) {
            Emulator.press(-3);
        }
        // The loop makes at most four right presses, so a row that never reaches rain fails the
        // next assert instead of looping forever.
        for (int i = 0; i < 4 && Emulator.getInt("GameCanvas", "weather") != 2; i++) {
            Emulator.press(-2);
        }
        assertEquals(2, Emulator.getInt("GameCanvas", "weather"), "weather row: rain");
        Emulator.press(-5);
        assertTrue(Emulator.menu(105), "tactics");
        // matchLengths maps the length index to minutes; an entry of 3 would give 180000 ms.
        int minutes = ((byte[]) Emulator.get("GameCanvas", "matchLengths"))[length];
        assertEquals(minutes * 60000, Emulator.getInt("GameCanvas", "matchLengthMs"), "match length follows the setting");
        assertTrue(Emulator.getInt("GameCanvas", "kitAccents") < 2 && Emulator.getInt("GameCanvas", "goalPalette") < 4,
                "random settings resolved");

        int formation = (Emulator.getInt("GameCanvas", "formationIndex") + 1) % 5;
        Emulator.press(-2);
        assertEquals(formation, Emulator.getInt("GameCanvas", "formationIndex"), "formation row");
        Emulator.press(-3);
        Emulator.press(-2);
        assertEquals(3, Emulator.getInt("GameCanvas", "tactic"), "tactic row");
        Emulator.press(-5);
        assertTrue(Emulator.menu(51), "line-up");

        // the first key leaves the quick start; swap rows 2 and 3, then pick row 4 and cancel it
        Emulator.press(-3);
        Emulator.press(-3);
        Emulator.press(-5);
        Emulator.press(-3);
        // This snapshot is taken before the swap: names[3] and third hold row 3's occupant, which
        // the checks after kick-off expect to find in row 2.
        String[] names = ((String[][]) Emulator.get("GameCanvas", "playerNames"))[0].clone();
        Object third = units()[3];
        Emulator.press(-5);
        Emulator.press(-3);
        Emulator.press(-5);
        assertEquals(4, Emulator.getInt("GameCanvas", "pickedRow"), "row 4 picked");
        // 42 is the key code of '*'.
        Emulator.press(42);
        assertEquals(-1, Emulator.getInt("GameCanvas", "pickedRow"), "'*' cancels the pick");
        // This is read before the match: with no match played yet, the match opens as the tutorial
        // (matchKind 6).
        int matchesPlayed = Emulator.getInt("GameCanvas", "matchesPlayed");
        Emulator.press(-6);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 10, 20000), "press prompt");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 4, 10000), "match");

        assertEquals(matchesPlayed < 1 ? 6 : 0, Emulator.getInt("GameCanvas", "matchKind"), "tutorial first");
        assertEquals(home, cardIds()[0]);
        assertEquals(away, cardIds()[1]);
        assertEquals((kit + 1) % 4, Emulator.getInt("GameCanvas", "kitChoice"));
        assertEquals(minutes * 60000, Emulator.getInt("GameCanvas", "matchLengthMs"));
        // The formation and the targets are read from the home team object the match built, not
        // from the menu's fields.
        Object team = Emulator.get("GameState", "home");
        assertEquals(formation, field(team, "formation"));
        assertEquals(-4, field(team, "targetX"), "tactic 3: attack 7, defence 3");
        assertEquals(-4, field(team, "targetY"));
        String[] lineUp = ((String[][]) Emulator.get("GameCanvas", "playerNames"))[0];
        // Rows 2 and 3 hold each other's players, while row 4, whose pick was cancelled, is
        // unchanged.
        assertEquals(names[3], lineUp[2], "swapped players");
        assertEquals(names[2], lineUp[3]);
        assertEquals(names[4], lineUp[4]);
        // assertSame shows the swap moved the same unit object into row 2.
        assertSame(third, units()[2]);
        assertEquals(2, Emulator.getInt("GameCanvas", "weather"));
        short drop = ((short[]) Emulator.get("GameCanvas", "particleY"))[0];
        Emulator.frames(2);
        assertNotEquals(drop, ((short[]) Emulator.get("GameCanvas", "particleY"))[0], "the rain falls");

        // the tutorial played with keys from its first message to its last, whose OK starts the match
        assertTrue(Emulator.waitFor(() -> (Boolean) Emulator.get("GameState", "messageShown"), 5000), "first message");
        assertEquals(403, Emulator.getInt("GameState", "messageId"));
        assertEquals(0, Emulator.tutorial(), "the other side's forward plays his steps out at once");
        assertEquals(415, Emulator.getInt("GameState", "messageId"), "last message");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "matchKind") == 0
                && Emulator.getInt("GameCanvas", "screenState") == 4, 10000), "the match after the tutorial");
    }

    /**
     * Reading through Array.get and Number gives int ids whatever the primitive element type of
     * matchTeams.
     */
    private static int[] cardIds() throws Exception {
        Object ids = Emulator.get("GameCanvas", "matchTeams");
        return new int[] {((Number) Array.get(ids, 0)).intValue(), ((Number) Array.get(ids, 1)).intValue()};
    }

    /**
     * Ids 43 to 51 map to bits 0 to 8 of unlockMask, and a set bit means locked; id 45 tests bit 2
     * (mask 4). Any other id counts as unlocked.
     */
    private static boolean locked(int id) throws Exception {
        return id >= 43 && id < 52 && (Emulator.getInt("GameCanvas", "unlockMask") & 1 << id - 43) != 0;
    }

    private static Object[] units() throws Exception {
        return (Object[]) field(Emulator.get("GameState", "home"), "units");
    }

    /**
     * getDeclaredField finds only fields declared by the object's own class, not inherited ones;
     * setAccessible opens private ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
