import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Taps act like their keys: a main-menu row opens its menu (as DOWN, Select), the BACK box at the bottom left goes
 * back (as BACK); holding the screen speeds the credits up; an options row opens its screen and a match-settings row's
 * arrow changes its value; in a match a tap plays the kick-off (as FIRE), the buttons at the bottom right pass and take
 * a goal kick, and the button at the top right pauses (as OK). The friendly's set-up goes by taps to its match settings,
 * whose rows answer where they are drawn.
 */
class TouchTest {
    @Test
    void theFriendlySetUpByTapsReachesItsMatchSettingsRows() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 2
                && Emulator.getInt("GameCanvas", "screenId") == 101, 30000), "main menu");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "menuY") != 0, 5000), "main menu drawn");
        Emulator.tap(100, 70);
        assertTrue(Emulator.menu(146), "play menu");
        Emulator.tap(100, 70);
        assertTrue(Emulator.menu(103), "team picker");
        // a tap on a team moves the cursor to it, the soft key at the bottom right chooses it
        Emulator.tap(300, 230);
        Emulator.tap(8 + 38 + 18, 146 + 9);
        Emulator.tap(300, 230);
        assertTrue(Emulator.menu(104), "kits");
        Emulator.tap(300, 230);
        assertTrue(Emulator.menu(102), "match settings");
        // the rows stand 19 px higher than from the options (64, 93, ...); the first row's right arrow changes the length
        int length = Emulator.getInt("GameCanvas", "matchLengthIndex");
        Emulator.tap(262, 76);
        assertEquals(0, Emulator.getInt("GameCanvas", "menuCursor"), "the first row");
        assertNotEquals(length, Emulator.getInt("GameCanvas", "matchLengthIndex"), "the match length changed");
        Emulator.tap(60, 105);
        assertEquals(1, Emulator.getInt("GameCanvas", "menuCursor"), "a tap on the second row's label selects it");
    }

    @Test
    void aTapOnRowOneOpensPlayAndTheBackBoxReturns() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 2
                && Emulator.getInt("GameCanvas", "screenId") == 101, 30000), "main menu");
        // The rows' hit boxes follow where the main menu last drew them (rows 35 px apart).
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "menuY") != 0, 5000), "main menu drawn");
        Emulator.tap(100, 70);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 146, 5000), "row 1 opens Play");
        Emulator.tap(30, 225);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenState") == 2
                && Emulator.getInt("GameCanvas", "screenId") == 101, 10000), "the BACK box returns to the main menu");

        // the credits (options, About) scroll 2 a frame, 4 while the screen is held
        Emulator.press(-3);
        Emulator.press(-3);
        Emulator.press(-5);
        assertTrue(Emulator.menu(120), "options");
        while (Emulator.getInt("GameCanvas", "menuCursor") != 8) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        assertTrue(Emulator.menu(119), "credits");
        int top = Emulator.getInt("GameCanvas", "fadeStep");
        Emulator.frames(10);
        int free = top - Emulator.getInt("GameCanvas", "fadeStep");
        Emulator.display().pointerPressed(120, 160);
        Emulator.frames(2);
        top = Emulator.getInt("GameCanvas", "fadeStep");
        Emulator.frames(10);
        int held = top - Emulator.getInt("GameCanvas", "fadeStep");
        Emulator.display().pointerReleased(120, 160);
        Emulator.frames(2); // the release is taken on the credits, before BACK opens the options' rows
        assertTrue(free > 0 && held == 2 * free, "held " + held + ", free " + free);
        Emulator.press(-7);
        assertTrue(Emulator.menu(120), "options");

        // back on the options' last four rows (5-8, 28 px apart from y 67): a tap on a row sends its select
        Emulator.tap(80, 108);
        assertTrue(Emulator.menu(121), "row 6 opens help");
        Emulator.press(-7);
        assertTrue(Emulator.menu(120), "options");
        Emulator.tap(80, 136);
        assertTrue(Emulator.menu(102), "row 7 opens the match settings");
        // their second row (difficulty) is chosen and changed by a tap on its right arrow
        int difficulty = Emulator.getInt("GameCanvas", "aiSkill");
        Emulator.tap(262, 134);
        assertTrue(Emulator.getInt("GameCanvas", "menuCursor") == 1 && Emulator.getInt("GameCanvas", "aiSkill") != difficulty,
                "difficulty row changed");
        Emulator.press(-7);
        assertTrue(Emulator.menu(120), "options");
        Emulator.press(-7);
        assertTrue(Emulator.menu(101), "main menu");

        Emulator.press(-5);
        assertTrue(Emulator.menu(103), "quick match");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameState", "gameMode") == 2
                && Emulator.getInt("GameState", "subMode") == 5, 30000), "kick-off");
        Emulator.tap(160, 120);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameState", "gameMode") == 0, 5000), "a tap kicks off");

        // The buttons at the bottom right act for the user's side: his carrier out of shooting range passes (as FIRE),
        // in range (the power bar shows) he shoots from where he stands (as '0'), and his keeper takes a goal kick.
        Object home = Emulator.get("GameState", "home");
        Object carrier = Emulator.unit("home", 9);
        carrier.getClass().getMethod("takeBall").invoke(carrier);
        assertTrue(Emulator.get("Unit", "userUnit") == carrier, "the user's carrier is his player");
        Emulator.tap(300, 215);
        assertTrue(Emulator.waitFor(() -> fromBall(carrier) > 8192, 1000), "a pass");
        int goal = home.getClass().getField("flipped").getBoolean(home) ? 1 : -1;
        Object striker = Emulator.unit("home", 8);
        striker.getClass().getField("worldX").setInt(striker, goal * 110000);
        striker.getClass().getField("worldY").setInt(striker, 0);
        Object ball = Emulator.putBall(goal * 111536, 0);
        striker.getClass().getMethod("takeBall").invoke(striker);
        assertTrue(Emulator.waitFor(() -> (Boolean) Emulator.get("GameCanvas", "powerBarVisible"), 1000), "in range");
        Emulator.tap(300, 215);
        assertTrue(Emulator.waitFor(() -> goal * ball.getClass().getField("worldX").getInt(ball) > 120000, 1000), "a shot");
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameState", "gameMode") == 0
                || Emulator.getInt("GameState", "gameMode") == 2 && Emulator.getInt("GameState", "subMode") == 5, 30000));
        if (Emulator.getInt("GameState", "gameMode") == 2) {
            Emulator.tap(160, 120);
            assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameState", "gameMode") == 0, 5000), "kicked off");
        }
        // the ball out over the line the computer's side attacks, last touched by it
        Emulator.dropBall();
        Object away = Emulator.get("GameState", "away");
        Emulator.set("Unit", "userUnit", Emulator.unit("away", 5));
        Emulator.putBall(away.getClass().getField("flipped").getBoolean(away) ? 140000 : -140000, 40000);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameState", "gameMode") == 4
                && Emulator.getInt("GameState", "subMode") == 5, 5000), "a goal kick");
        assertTrue(Emulator.getInt("GameState", "restartSide") == 0, "the user's");
        Emulator.tap(300, 215);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameState", "gameMode") == 0, 3000), "a tap takes it");

        Emulator.tap(305, 10);
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "screenId") == 3, 5000), "the top-right button pauses");
    }

    private static int fromBall(Object unit) throws Exception {
        Object ball = Emulator.get("Actor", "ball");
        return Math.abs(ball.getClass().getField("worldX").getInt(ball) - unit.getClass().getField("worldX").getInt(unit))
                + Math.abs(ball.getClass().getField("worldY").getInt(ball) - unit.getClass().getField("worldY").getInt(unit));
    }
}
