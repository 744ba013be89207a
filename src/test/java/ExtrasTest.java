import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * Options row 5 opens the extras (148); the achievements list (149) and the team shop (147) are reached by
 * touch, as their code has it. A shop purchase confirmed in 139 spends 3000 cash and unlocks the team; the
 * saved lockinfo and cash_pack are read back through the game's own load methods. The record stores are
 * files in a fresh home; the cash is set by reflection, as if earned in matches.
 */
class ExtrasTest {
    /**
     * Runs one of GameCanvas's static sync methods by reflection. With false it reads the record
     * store back into the field, as the asserts after each call show.
     */
    private static void load(String sync) throws Exception {
        Method m = Emulator.gameClass("GameCanvas").getDeclaredMethod(sync, boolean.class);
        m.setAccessible(true);
        m.invoke(null, false);
    }

    @Test
    void shopSpendsCashUnlocksTheTeamAndKeepsBoth() throws Exception {
        Emulator.startWithFiles("extras");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 101
                && Emulator.getInt("GameCanvas", "screenState") == 2, 30000), "main menu");
        // 511 is nine set bits, one per team. locked() in FriendlyMatchTest maps team 43 to bit 0.
        assertEquals(511, Emulator.getInt("GameCanvas", "unlockMask"), "all nine teams locked (set bit = locked)");
        while (Emulator.getInt("GameCanvas", "menuCursor") != 2) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
        assertTrue(Emulator.menu(120), "options");
        while (Emulator.getInt("GameCanvas", "menuCursor") != 5) {
            Emulator.press(-3);
        }
        Emulator.press(-5);
        assertTrue(Emulator.menu(148), "extras");

        Emulator.press(-5);
        assertTrue(Emulator.menu(149), "achievements");
        // The achievements list draws its 8 entries (drawAchievements), the shop its 9 teams (drawScoreMenu).
        assertTrue(Emulator.waitFor(() -> ((int[]) Emulator.get("GameCanvas", "menuLabels")).length == 8, 3000),
                "149 draws the achievements list");
        Emulator.press(-7);
        assertTrue(Emulator.menu(148), "back from the achievements");

        // The shop is reached only by touch, so this taps its entry on the extras screen.
        Emulator.tap(168, 102);
        assertTrue(Emulator.menu(147), "shop");
        assertTrue(Emulator.waitFor(() -> ((int[]) Emulator.get("GameCanvas", "menuLabels")).length == 9, 3000),
                "147 draws the team shop");
        // Too little cash: the price button raises the "not enough" box and nothing is bought.
        Emulator.tap(250, 75);
        assertTrue((Boolean) Emulator.get("GameCanvas", "confirmShown"), "not enough cash");
        assertEquals(147, Emulator.getInt("GameCanvas", "screenId"));
        // Closing the box lets the next tap reach the price button again.
        Emulator.tap(150, 160);

        // 5000 covers the 3000 price and leaves 2000 to check afterwards.
        Emulator.set("GameCanvas", "score", 5000);
        Emulator.tap(250, 75);
        assertTrue(Emulator.menu(139), "purchase asks first");
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue(Emulator.menu(147), "back to the shop");
        assertEquals(2000, Emulator.getInt("GameCanvas", "score"), "3000 spent");
        // 510 is 511 with bit 0 cleared, and bit 0 is team 43.
        assertEquals(510, Emulator.getInt("GameCanvas", "unlockMask"), "team 43 unlocked");

        // Spoil both in memory and read them back from lockinfo and cash_pack.
        Emulator.set("GameCanvas", "score", 0);
        // Both fields go back to their start values, so only a read from lockinfo and cash_pack
        // can bring back 2000 and 510.
        Emulator.set("GameCanvas", "unlockMask", 511);
        load("syncUnlocks");
        load("syncCash");
        assertEquals(2000, Emulator.getInt("GameCanvas", "score"), "cash_pack");
        assertEquals(510, Emulator.getInt("GameCanvas", "unlockMask"), "lockinfo");

        Emulator.press(-7);
        assertTrue(Emulator.menu(148), "back to the extras");
        Emulator.press(-7);
        assertTrue(Emulator.menu(120), "back to the options");
        assertFalse((Boolean) Emulator.get("GameCanvas", "painting"), "no paint left the guard set");
    }
}
