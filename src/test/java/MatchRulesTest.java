import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The ball out of play in a quick match, after a touch by a player of one side: over a touch line it is a throw-in
 * for the other side at the line, over the toucher's own goal line a corner for the other side at the flag, and
 * over the goal line he attacks a goal kick for the other side's keeper. The taker is the other side's, placed by
 * the ball, and play goes on once he plays it (FIRE for the user's side, by itself for the computer's). A goal's
 * replay plays and pauses with FIRE, steps with left and right while paused, and back returns to the match.
 */
class MatchRulesTest {
    private static int get(String className, String field) throws Exception {
        return Emulator.getInt(className, field);
    }

    /** The last toucher's kick leaves the ball at (x, y); returns the taker of the restart. */
    private static Object out(Object toucher, int x, int y, int mode, int side) throws Exception {
        Emulator.dropBall();
        // Marks the toucher as the last to play the ball. That decides which side restarts.
        Emulator.set("Unit", "userUnit", toucher);
        Object ball = Emulator.putBall(x, y);
        assertTrue(Emulator.waitFor(() -> get("GameState", "gameMode") != 0, 3000), "out of play");
        assertEquals(mode, get("GameState", "gameMode"));
        assertEquals(side, get("GameState", "restartSide"));
        // subMode 5 is reached once the taker stands at the ball.
        assertTrue(Emulator.waitFor(() -> get("GameState", "subMode") == 5, 5000), "taker in place");
        Object taker = Emulator.get("GameState", "setPieceTaker");
        Object team = Emulator.member(taker, "team");
        assertEquals(side, Emulator.field(team, "side"), "the other side's taker");
        // The taker must be within 4096 world units of the ball along x.
        assertTrue(Math.abs(Emulator.field(taker, "worldX") - Emulator.field(ball, "worldX")) < 4096, "by the ball");
        // FIRE is what restarts play when side 0, the user's, takes it. For side 1 the restart
        // goes on by itself.
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> get("GameState", "gameMode") == 0, 5000), "play on");
        return taker;
    }

    /** A quick match from the main menu, kicked off and its clock slowed. */
    private static void kickOff() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenId") == 101, 30000), "main menu");
        Emulator.press(-5);
        assertTrue(Emulator.menu(103), "teams drawn");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> get("GameState", "gameMode") == 2 && get("GameState", "subMode") == 5, 30000), "kick-off");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> get("GameState", "gameMode") == 0, 5000), "play on");
        // 4000000 ms (about 67 minutes) keeps every check in the first half, where the attacking
        // directions below hold.
        Emulator.set("GameCanvas", "matchLengthMs", 4000000);
    }

    /** The unit at (x, y) commits a foul worth the given cards (Unit.commitFoul, the game's own foul). */
    private static void foul(Object player, int x, int y, int cards) throws Exception {
        // worldX and worldY are public fields. commitFoul needs getDeclaredMethod and
        // setAccessible.
        player.getClass().getField("worldX").setInt(player, x);
        player.getClass().getField("worldY").setInt(player, y);
        java.lang.reflect.Method pushAway = player.getClass().getDeclaredMethod("commitFoul", int.class);
        pushAway.setAccessible(true);
        pushAway.invoke(player, cards);
    }

    /**
     * A foul gives the other side a free kick at its spot, taken by the computer once its taker is there; a second
     * booking sends the player off; a foul in the player's own penalty area gives a penalty, which the computer's
     * taker shoots at the goal.
     */
    @Test
    void foulsGiveFreeKicksCardsAndPenalties() throws Exception {
        kickOff();
        Object player = Emulator.unit("home", 5);
        // The last argument is the cards: 1 books the player, 0 gives a foul with no card.
        foul(player, 20000, 30000, 1);
        assertEquals(7, get("GameState", "gameMode"), "a free kick");
        assertEquals(1, get("GameState", "restartSide"), "to the other side");
        assertEquals(20000, get("GameState", "restartX"));
        assertEquals(1, Emulator.field(player, "bookings"), "booked");
        assertTrue(Emulator.waitFor(() -> get("GameState", "gameMode") == 0, 10000), "taken");
        foul(player, 20000, 30000, 1);
        assertEquals(2, Emulator.field(player, "bookings"), "a second booking sends him off");
        assertTrue(Emulator.waitFor(() -> get("GameState", "gameMode") == 0, 10000), "taken");

        // the user's side defends -x in the first half
        foul(Emulator.unit("home", 3), -120000, 5000, 0);
        assertEquals(8, get("GameState", "gameMode"), "a penalty");
        assertEquals(1, get("GameState", "restartSide"));
        Object ball = Emulator.get("Actor", "ball");
        // The penalty spot at the -x end lies at x = -101120.
        assertEquals(-101120, Emulator.field(ball, "worldX"), "on the penalty spot");
        assertTrue(Emulator.waitFor(() -> get("GameState", "gameMode") == 0, 10000), "taken");
        // Past x = -115000 the ball is heading into the goal at the -x end.
        assertTrue(Emulator.waitFor(() -> Emulator.field(ball, "worldX") < -115000, 3000), "shot at the goal");
    }

    @Test
    void theBallOutOfPlayRestartsForTheOtherSide() throws Exception {
        kickOff();
        Object home = Emulator.unit("home", 5);
        Object away = Emulator.unit("away", 5);

        // the user's side (home) attacks +x in the first half
        out(home, 20000, 90000, 3, 1);
        // x = -140000 is beyond home's own goal line, so the result is a corner (mode 5). x =
        // 140000 is beyond the line home attacks, so the result is a goal kick (mode 4) taken by
        // slot 0. An away touch over a touch line gives the throw-in to side 0.
        out(home, -140000, 40000, 5, 1);
        assertEquals(0, Emulator.field(out(home, 140000, 40000, 4, 1), "slot"), "the keeper takes the goal kick");
        out(away, 20000, -90000, 3, 0);

        // A goal's replay: FIRE plays it and pauses it, left and right step it while paused, back leaves.
        Emulator.dropBall();
        // x = 137000 at y = 0 is taken as a goal for home, which leads to the replay screen (50).
        Emulator.putBall(137000, 0);
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenId") == 50 && get("GameCanvas", "screenState") == 2, 30000), "replay");
        int start = get("GameCanvas", "replayCursor");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "replayCursor") != start, 3000), "FIRE plays");
        Emulator.press(-5);
        int paused = get("GameCanvas", "replayCursor");
        Emulator.frames(5);
        assertEquals(paused, get("GameCanvas", "replayCursor"), "FIRE pauses");
        Emulator.press(-1, 3);
        assertTrue(get("GameCanvas", "replayCursor") != paused, "left steps back");
        int back = get("GameCanvas", "replayCursor");
        Emulator.press(-2, 3);
        assertTrue(get("GameCanvas", "replayCursor") != back, "right steps on");
        Emulator.press(-7);
        assertTrue(Emulator.waitFor(() -> get("GameCanvas", "screenState") == 4, 5000), "back to the match");
    }
}
