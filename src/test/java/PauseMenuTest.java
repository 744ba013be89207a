import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * In a quick match OK opens the pause menu (3), whose first item is the support link when the JAD sets URL-SUPPORT:
 * back resumes the match, options open with their reduced rows, exit and quit ask first (124), quit returns to the
 * main menu, and the support link's "yes" hands the URL to the platform and ends the game. An interruption stops
 * the music and pauses a running match; showing the canvas again lets the game run on.
 */
class PauseMenuTest {
    /**
     * Only compared with what reaches platformRequest.
     */
    private static final String URL = "http://localhost/support";

    private static int state() throws Exception {
        return Emulator.getInt("GameCanvas", "screenState");
    }

    private static int menu() throws Exception {
        return Emulator.getInt("GameCanvas", "screenId");
    }

    /** The MIDP hideNotify/showNotify of the game's canvas, as the platform calls them. */
    private static void notify(String name) throws Exception {
        Method m = Emulator.gameClass("GameCanvas").getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(Emulator.current());
    }

    private static void quickMatchAndPause() throws Exception {
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> menu() == 103, 5000), "team picker");
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> state() == 4 && Emulator.getInt("GameState", "subMode") >= 2, 30000), "match");
        Emulator.press(-6);
        assertTrue(state() == 2 && menu() == 3, "OK opens the pause menu");
        // There are four items only because the JAD below sets URL-SUPPORT, which puts the support
        // link in row 0.
        assertEquals(4, Emulator.getInt("GameCanvas", "menuItemCount"), "support link, options, quit, exit");
    }

    /**
     * In the pause menu the cursor moves with right (-2), not down.
     */
    private static void toRow(int row) throws Exception {
        while (Emulator.getInt("GameCanvas", "menuCursor") != row) {
            Emulator.press(-2);
        }
    }

    @Test
    void pauseMenuItemsInterruptionAndSupportLink() throws Exception {
        // A temporary JAD carrying URL-SUPPORT, passed to the emulator as the MIDlet's properties.
        File jad = File.createTempFile("support", ".jad");
        Files.write(jad.toPath(), ("MIDlet-1: Football,,GloftRF14\nMIDlet-Name: Football\nMIDlet-Vendor: test\n"
                + "MIDlet-Version: 1.0.0\nURL-SUPPORT: " + URL + "\n").getBytes(StandardCharsets.UTF_8));
        Emulator.start("--propertiesjad", jad.getPath());
        assertTrue(Emulator.waitFor(() -> state() == 2 && menu() == 101, 30000), "main menu");

        // An interruption stops the menu music.
        assertTrue(Emulator.waitFor(() -> Emulator.getInt("GameCanvas", "currentSound") == 12, 5000), "menu music");
        notify("hideNotify");
        // The interruption both stops the sound (-1) and releases the player.
        assertEquals(-1, Emulator.getInt("GameCanvas", "currentSound"));
        assertNull(Emulator.get("GameCanvas", "soundPlayer"));
        notify("showNotify");

        // The match stands still while paused and back resumes it.
        quickMatchAndPause();
        int clock = Emulator.getInt("GameCanvas", "matchTick");
        Emulator.frames(5);
        assertEquals(clock, Emulator.getInt("GameCanvas", "matchTick"), "paused");
        Emulator.press(-7);
        assertEquals(4, state(), "back resumes");
        assertTrue(Emulator.getInt("GameCanvas", "matchTick") > clock);

        // An interruption pauses the running match; once the frame in progress ends, the game loop waits until the
        // canvas is shown again.
        notify("hideNotify");
        assertTrue(state() == 2 && menu() == 3 && (Boolean) Emulator.get("GameCanvas", "pausedInMatch"), "interruption pauses");
        // The first sleep lets the frame in progress finish. After that, 300 ms with no new loop
        // frame shows the loop is waiting.
        Thread.sleep(200);
        long frame = ((Number) Emulator.get("GameCanvas", "loopFrames")).longValue();
        Thread.sleep(300);
        assertEquals(frame, ((Number) Emulator.get("GameCanvas", "loopFrames")).longValue(), "hidden");
        notify("showNotify");
        Emulator.frames(3);
        // Showing the canvas again keeps the pause menu. Only back resumes play.
        assertEquals(3, menu(), "still paused once shown");

        // Options from the pause menu list 6 rows: up from row 0 wraps to row 5; back returns to the pause menu.
        toRow(1);
        Emulator.press(-5);
        assertEquals(120, menu(), "options");
        // One up from row 0 lands on row 5, so the options list six rows here.
        Emulator.press(-4);
        assertEquals(5, Emulator.getInt("GameCanvas", "menuCursor"), "reduced rows");
        Emulator.press(-7);
        assertEquals(3, menu(), "back from the options");

        // Exit asks first; "no" (the default) returns to the pause menu.
        toRow(3);
        Emulator.press(-5);
        assertEquals(124, menu(), "exit asks");
        Emulator.press(-5);
        assertEquals(3, menu(), "no");

        // Quit asks first; "yes" returns to the main menu.
        toRow(2);
        Emulator.press(-5);
        assertEquals(124, menu(), "quit asks");
        // Up moves from the default "no" to "yes".
        Emulator.press(-4);
        Emulator.press(-5);
        assertTrue(Emulator.waitFor(() -> state() == 2 && menu() == 101, 10000), "quit to the main menu");

        // The support link asks (139); "yes" hands the URL to the platform and ends the game.
        quickMatchAndPause();
        Emulator.press(-5);
        assertEquals(139, menu(), "support link asks");
        Emulator.press(-4);
        Class<?> game = Emulator.gameClass("GameCanvas");
        Class<?> midlet = Emulator.gameClass("GloftRF14");
        Emulator.display().keyPressed(-5);
        assertTrue(Emulator.waitFor(() -> Emulator.PLATFORM_REQUESTS.contains(URL), 5000), "platformRequest");
        // running and instance are static, so they are read with get(null).
        Field running = game.getDeclaredField("running");
        running.setAccessible(true);
        Field instance = midlet.getDeclaredField("instance");
        instance.setAccessible(true);
        assertTrue(Emulator.waitFor(() -> instance.get(null) == null, 5000), "the game thread ended and destroyed the MIDlet");
        assertFalse((Boolean) running.get(null));
    }
}
