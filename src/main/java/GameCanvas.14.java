import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static String title;
    private static int listHeight;
    public static long startTime;
    private static long bestTime;
    public static int screenState;
    private static boolean paused;
    private static boolean showExtraItem;
    static int selectedIndex;
    public static boolean useAltStadium;
    private static int[] tileCounts;
    private static int[] cupDepths;
    private static int[] pickHistory;
    public static int screenId;
    public static int nextState;
    private static boolean confirmPending;
    private static Image backgroundImage;
    private static Image iconImage2;
    private static Image cursorImage;
    public static int levelCount;
    private static boolean drawnTop;
    private static boolean confirming;
    private static int counterN;
    private static boolean fadeIn;
    public static boolean highlightDirection;
    private static int cursorRow2;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static boolean highlighted;
    private static int lastLeft;
    private static int lastRight;
    private static int dragX;
    private static int dragY;
    private static int headerY;
    private static int markerSpeed;
    private static int softKeyWidth;
    private static boolean bossActive;
    private static boolean bossEntering;
    private static boolean bossDying;
    private static long dragDuration;
    private static long frameEndNanos;
    private static int listScroll;
    private static int savedOptionsCursor;
    private static boolean actionTriggered;
    private static int attackFrames;
    public static int gameMode3;
    public static int gameState;
    private static int boardDim;
    private static boolean drawActive;
    private static int frameCounter2;

    // Handles a tap on the soft-key buttons; returns true when the tap was consumed.
    private boolean handleTouchInput() {
        if (drawnTop || confirming) {
            // The right button is flush with the right and bottom edges. For example, canvasWidth
            // 60 and buttonWidth 30 give a box at (260, 210) sized 60x30.
            int i = 320 - softKeyWidth;
            int i2 = 240 - listHeight;
            int i3 = softKeyWidth;
            int i4 = listHeight;
            int i5 = 0;
            if (screenState == 4
                && GameState.gameMode != 11
                && GameState.gameMode != 12
                && GameState.gameMode != 13) {
                // In screen state 4, outside phases 11 to 13, the button moves to x 283 at the
                // top. Otherwise it sits at x 0.
                i5 = 283;
            }
            // These flags only mark buttons held during this call, so they are cleared every time.
            bossEntering = false;
            bossDying = false;
            bossActive = false;
            highlightDirection = false;
            if (screenState == 4) {
                if (confirming) {
                    // A press inside the box only highlights. The action runs on release, checked
                    // against the release position.
                    if (GetInput(i5, 0, i3, i4)
                        && GameState.gameMode != 11
                        && GameState.gameMode != 12
                        && GameState.gameMode != 13) {
                        actionTriggered = false;
                        bossEntering = true;
                    } else if (isReleasedIn(i5, 0, i3, i4) && GameState.gameMode != 11
                        && GameState.gameMode != 12
                        && GameState.gameMode != 13) {
                        setState(2);
                        changeState(3);
                        counterN = -1;
                        highlighted = false;
                        // A failure to stop the current song is ignored so the new song still
                        // starts.
                        try {
                            stopSong();
                        }
                        catch (Exception exception) {}
                        playSong(3);
                        fadeIn = true;
                        return true;
                    }
                    if (gameState == 6) {
                        if (GetInput(0, 215, 105, 25)) {
                            bossEntering = true;
                            actionTriggered = true;
                        } else if (GetInput(215, 215, 105, 25)) {
                            bossDying = true;
                        }
                        if (isReleasedIn(0, 215, 105, 25)) {
                            GameState.menuOpen = false;
                            // With two or more levels the round restarts at state 131 with the
                            // menu open. Otherwise the game returns to state 3.
                            if (levelCount >= 2) {
                                playSong(3);
                                resetRound();
                                nextState = 131;
                                GameState.menuOpen = true;
                                showExtraItem = false;
                                return true;
                            } else {
                                gameState = 0;
                                setState(3);
                            }
                        } else if (isReleasedIn(215, 215, 105, 25)) {
                            if (GameState.menuOpen || GameState.gameMode != 0) {
                                playSong(3);
                            } else {
                                GameState.menuOpen = true;
                                keyPressed(-7);
                            }
                            if (!GameState.menuOpen
                                && gameState == 6
                                && (GameState.gameMode == 0
                                    || GameState.gameMode == 2 && GameState.subMode == 5
                                    || GameState.gameMode == 1 || GameState.gameMode == 10)) {
                                GameState.advance();
                                if (screenState == 5) {
                                    showExtraItem = false;
                                    return true;
                                }
                            }
                            if (GameState.menuOpen
                                && screenState != 5
                                && (startTime > GameState.ruler
                                    && GameState.messageId != 415 && GameState.messageId != 404
                                    || gameState == 6
                                    && (GameState.messageId == 415 || GameState.messageId == 404))) {
                                // Result 415 leaves the game. Any other qualifying result closes
                                // the menu, stamps the action time and clears input.
                                if (GameState.messageId == 415) {
                                    gameState = 0;
                                    setState(3);
                                } else {
                                    GameState.menuOpen = false;
                                    GameState.lastEventTime = startTime;
                                    resetInput();
                                }
                            }
                        }
                        
                    }
                }
            } else if (screenId != 103 && confirming) {
                if (screenState != 4
                    && screenId != 3
                    && screenId != 124
                    && screenId != 101
                    && screenId != 50) {
                    if (GetInput(i, i2, i3, i4)) {
                        bossEntering = true;
                    } else if (isReleasedIn(i, i2, i3, i4)) {
                        if (screenId != 106 || gameMode3 != 1) {
                            playSong(3);
                        }
                        keyPressed(-6);
                        keyReleased(-6);
                        return true;
                    }
                }
            } else if (drawActive && confirming) {
                if (GetInput(i, i2, i3, i4))
                    bossEntering = true;
                else if (isReleasedIn(i, i2, i3, i4)) {
                    playSong(3);
                    keyPressed(-6);
                    return true;
                }
            }
            if (screenId == 103 || !drawnTop) {
                if ((frameCounter2 >= boardDim || !drawActive) && screenState != 4) {
                    if (GetInput(0, i2, i3, i4))
                        bossDying = true;
                    else if (isReleasedIn(0, i2, i3, i4)) {
                        if (screenId != 101 && screenId != 106)
                            playSong(3);
                        keyPressed(-7);
                        return true;
                    }
                }
            } else if (screenState != 4
                && screenId != 3
                && screenId != 124
                && screenId != 101) {
                if (GetInput(0, i2, i3, i4))
                    bossDying = true;
                else if (isReleasedIn(0, i2, i3, i4)) {
                    if (screenId != 148) {
                        playSong(3);
                    }
                    keyPressed(-7);
                    return true;
                }
            }
            // Body taps (y from 35 down) act only when no soft-key box was pressed in this call.
            if (!bossDying && !bossEntering) {
                if (GameState.gameMode == 1 && GameState.subMode == 0 && screenState == 4 && gameState != 6
                    && isReleasedIn(0, 35, 320, 205)) {
                    keyPressed(-6);
                }
                if (drawnTop && screenState == 2 && screenId == 50 && isReleasedIn(0, 35, 320, 205)) {
                    dismissOverlay();
                    if (!paused && !isPlaying()) {
                        playSong(14);
                    }
                    keyPressed(-7);
                }
                if (drawnTop && GameState.gameMode == 16 && screenState == 4
                    && isReleasedIn(0, 35, 320, 205)) {
                    if (!isPlaying() && !paused) {
                        playSong(14);
                    }
                    keyPressed(-7);
                    dismissOverlay();
                }
                return false;
            }
            return false;
        } else {
            return false;
        }
    }
    private static boolean isReleasedIn(int x, int y, int w, int h) {
        return isInBounds(releaseX, releaseY, x, y, x + w, y + h);
    }
    private static boolean containsPoint(
        int px,
        int py,
        int x,
        int y,
        int w,
        int h) {
        return isInBounds(px, py, x, y, x + w, y + h);
    }
    private static boolean isReleasedInScreen() {
        return isInBounds(releaseX, releaseY, 0, 0, 320, 240);
    }
    /**
     * Tests the press position, while isReleasedIn tests the release position.
     */
    private static boolean GetInput(int x, int y, int w, int h) {
        return isInBounds(pressX, pressY, x, y, x + w, y + h);
    }
    private static boolean isInBounds(
        int px,
        int py,
        int left,
        int top,
        int right,
        int bottom) {
        // Strict comparisons exclude the edges, so a point on x == left or y == top is outside.
        // The -1000 sentinel is never inside a box that starts at zero or more.
        return px > left && py > top && px < right && py < bottom;
    }
    private boolean canAcceptTap() {
        // -1000 means no release has been recorded since the last reset. A tap counts for the game
        // only if the soft-key handling did not consume it.
        return releaseX != -1000 && releaseY != -1000 && !handleTouchInput();
    }
    protected final void pointerDragged(int x, int y) {
        if (DisplaySetup.isEnabled()) {
            if (DisplaySetup.activeCount() > 0) {
                DisplaySetup.onPointerDragged(x, y);
            }
        }
        // The screen is rotated by 90 degrees.
        int rotatedX = y;
        // The touch panel is rotated 90 degrees against the 320x240 game space. For example, a raw
        // (40, 100) maps to game (100, 200).
        int rotatedY = 240 - x;
        dragX = rotatedX;
        dragY = rotatedY;
        if (screenState == 4 && Unit.playerRef != null) {
            // While a player exists in screen state 4, a drag cancels the measured tap interval.
            dragDuration = 0L;
        }
    }
    protected final void pointerPressed(int x, int y) {
        if (DisplaySetup.isEnabled()) {
            if (DisplaySetup.activeCount() > 0) {
                DisplaySetup.onPointerPressed(x, y);
            }
        }
        // The screen is rotated by 90 degrees.
        int rotatedX = y;
        int rotatedY = 240 - x;
        pressX = rotatedX;
        pressY = rotatedY;
        lastLeft = rotatedX;
        lastRight = rotatedY;
        headerY = 0;
        attackFrames = 0;
    }
    protected final void pointerReleased(int x, int y) {
        if (DisplaySetup.isEnabled()) {
            if (DisplaySetup.activeCount() > 0) {
                DisplaySetup.onPointerReleased(x, y);
            }
        }
        // Milliseconds since the previous release. This must be read before the next line
        // overwrites the timestamp, or it would always be about zero.
        dragDuration = System.currentTimeMillis() - frameEndNanos;
        frameEndNanos = System.currentTimeMillis();
        
        // The screen is rotated by 90 degrees.
        int rotatedX = y;
        int rotatedY = 240 - x;
        // Clearing the press position makes every GetInput test fail until the next press. Only
        // the release position in pointerX/bottomBound stays valid.
        pressX = -1000;
        pressY = -1000;
        dragY = -1000;
        dragX = -1000;
        headerY = 0;
        attackFrames = 0;
        releaseX = rotatedX;
        releaseY = rotatedY;
        // The held key code is released before it is replaced by the -256 sentinel, so that key is
        // not left pressed.
        keyReleased(cursorRow2);
        cursorRow2 = -256;
        markerSpeed = 0;
    }
    private static void updateScrollWindow(int visible, int count) {
        // Keeps counterN inside a window of visible rows. For example, with visible 5 and count
        // 10, cursor 9 gives firstItem 5. Moving down to 7 from outside gives firstItem 3, and
        // moving up past the top scrolls back one row.
        if (counterN == count - 1)
            listScroll = count - visible;
        else if (counterN < listScroll
            || counterN > listScroll + visible - 1)
            if (savedOptionsCursor > counterN)
                listScroll--;
            else
                listScroll = counterN - visible + 1;
        // The previous cursor is stored last, so the next call can tell the direction of movement.
        savedOptionsCursor = counterN;
    }
}
