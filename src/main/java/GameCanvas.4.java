import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static String title;
    private static int gridTopOffset = 30;
    private static int borderWidth = 3;
    private static int leftPanelShift = 70;
    private static int cellWidth = 25;
    private static int panelHeight = 90;
    private static int pauseTimer = 0;
    private static int frameCounter = 0;
    private static int ringCenterX = ((GameCanvas) null).panelX + ((GameCanvas) null).panelWidth / 2 - 45;
    private static int menuIndex = 0;
    private static int cursorY = 4;
    private static int ammoCount = 23;
    private static int animationFrame = 0;
    private static int pendingEvent = 0;
    private static int cameraOffsetX = 0;
    private static int cameraOffsetY = 0;
    private static int musicOn = 0;
    private static int vibrateOn = 0;
    private static int hudOffsetX;
    public static int targetX;
    public static int targetY;
    public static long startTime;
    public static long elapsedTime;
    private static long frameStartTime;
    public static int screenState;
    private static boolean paused;
    private static int barProgress;
    public static boolean debugMode;
    private static boolean exitRequested;
    private static Actor activeSprite;
    private static Graphics graphics;
    private static boolean inWorldPass;
    private static boolean showExtraItem;
    private static int currentLevel;
    private static SpriteSheet backgroundSprite;
    private static boolean animating;
    private static boolean isGameLost;
    private static boolean isGameWon;
    private static int paintTicks;
    private static boolean gamePaused;
    static int selectedIndex;
    private static int itemCount2;
    private static String[] stadiumFiles;
    private static String[] altStadiumFiles;
    private static byte[][] cachedPageData;
    private static int dataOffset;
    public static boolean useAltStadium;
    private static boolean fontLoaded;
    private static byte[][] cupData;
    private static int[][] cellCounts;
    private static int[] tileCounts;
    private static int[] cupDepths;
    private static Actor bankImage;
    private static int[][] collisionMap;
    private static int imageWidth;
    private static int imageHeight;
    private static int[] cellIndices;
    private static byte[] cellCodes;
    private static byte[][] chunkC;
    private static final short[] frameDelays;
    private static int[] pickHistory;
    private static byte[] menuActions;
    private static byte[] blobSeven;
    private static final byte[] altMenuActions;
    public static boolean animating2;
    public static int nextState;
    private static boolean confirmPending;
    private static int menuItemCount;
    private static SpriteSheet dialog;
    private static Image backgroundImage;
    private static SpriteSheet powerGauge;
    private static Image digitImage;
    private static Image counterImage;
    private static Image bannerImage;
    private static Image iconImage2;
    private static Image backImage;
    private static Image overlayImage;
    private static Image cursorImage;
    private static Image arrowImage;
    private static Image barImage;
    private static Image bgImage;
    private static Image panelImage;
    private static Graphics backBuffer;
    private static Graphics timerGraphics;
    private static Graphics bufferGraphics3;
    public static int levelCount;
    private static boolean autoMove;
    private static boolean cupStarted;
    public static byte[] paletteA;
    public static byte[] discardOrder;
    public static byte[] headerBytes;
    private static byte[] buffer;
    private static byte[] colorMapB;
    private static Unit activeUnit;
    private static int fadeLevel2;
    private static int fadeStep;
    private static boolean drawnTop;
    private static boolean confirming;
    private static String bonusText;
    private static boolean centerText;
    private static String message;
    public static boolean disposed;
    private static boolean flashRequested;
    private static int activeFrames;
    private static byte[][][] blockTable;
    public static int menuCount;
    private static int[][] pathNodes;
    private static boolean active;
    private static boolean bannerShown;
    private static boolean busy;
    private static boolean altMusic;
    private static boolean transitionDone;
    private static boolean inputLocked;
    private static int animTick2;
    private static int counterN;
    private static int depthIndex;
    private static int pickCount;
    private static int[] cardIds;
    static boolean trainingMatch;
    private static int levelIndex;
    public static int attackLevel;
    private static boolean fadeIn;
    private static boolean fadeOut;
    public static int formationIndex;
    public static int dragY2;
    public static boolean showDirection;
    private static int targetWorldX;
    private static int targetWorldY;
    public static boolean highlightDirection;
    private static int pressX;
    private static int pressY;
    private static int dragX;
    private static int dragY;
    private static int selectedScreenX;
    private static int selectedScreenY;
    public static int menuButtonX;
    public static int gameMode3;
    public static int bestTime2;
    private static int expGained;
    private static int goldCost;
    protected static int viewX;
    protected static int viewY;
    private static Image backBuffer2;
    private static Graphics backBufferGraphics;
    private static byte[][] levelTiles;
    private static byte[][] levelObjects;
    private static int[] overlayColumns;
    private static SpriteSheet[] overlaySprites;
    static byte[] paletteTable;
    private static final String[] categoryNames;
    private static final String[] altResourceSuffixes;
    private static final int[] levelIds;
    private static final int[] endOffsets;
    private static Image[] iconImages;
    private static int[] tileIndex;
    private static int[] colors2;
    static int actionMode;
    private static int energy;
    static int bonusLevel;
    static int[] pitchLayouts;
    static int bonusPoints;
    static int bonusMultiplier;
    private static int blinkState2;
    private static int blinkCounter;
    private static int blinkTarget;
    public static int dKeyLeft;
    private static boolean hudVisible;
    public static boolean dimmed;
    public static boolean hasOption;
    public static boolean showOpponentMarker;
    private static boolean isKeyboardCaps;
    private static int[] channelVolumes;
    private static int idleTicks;
    public static int barCursorX;
    private static boolean barRising;
    public static int barX;
    private static int barLength;
    private static boolean powerBarVisible;
    public static int effectX;
    public static int effectY;
    public static int lastAimX;
    public static boolean effectPending;
    private static byte[] frameBufferA;
    private static byte[] ascents;
    private static int randomRange2;
    private static int spriteHeight;
    private static short[] ringBuffer;
    public static int heldKeys;
    public static int keysPressed;
    private static int keysReleased;
    private static int repeatKeys;
    private static int lastTapKeys;
    static int doubleTapKeys;
    private static int commandCount;
    private static int[] commandQueue;
    private static byte eventType;
    private static byte eventFlag;
    public static int gameState;
    private static String[] descriptionTable;
    private static String[] labels3;
    private static boolean checkedB;
    public static int choiceIndex;

    protected final void paint(Graphics g) {
        // paint is not re-entrant. inGame must be cleared on every exit path, which is why each
        // early return below resets it first.
        if (GameCanvas.showExtraItem) {
            return;
        }
        GameCanvas.showExtraItem = true;

        final long currentTimeMillis = System.currentTimeMillis();
        // Elapsed time is capped at 166 ms, so a long stall between paints cannot make Actor time
        // jump far ahead in a single step.
        elapsedTime = currentTimeMillis - frameStartTime;
        if (elapsedTime > 166L) {
            elapsedTime = 166L;
        }
        frameStartTime = currentTimeMillis;
        Actor.advanceTime((int) elapsedTime);
        GameCanvas.graphics = g;

        // Take the next queued key state, or the live one when the queue is empty
        final int eventFlag;
        if (GameCanvas.eventType == GameCanvas.eventFlag) {
            eventFlag = commandCount;
        } else {
            eventFlag = commandQueue[GameCanvas.eventFlag];
            GameCanvas.eventFlag = (byte) ((GameCanvas.eventFlag + 1) % 6);
        }
        // Only edges are kept here. With held 0101 and new 0110, keysPressed becomes 0010 and
        // keysReleased becomes 0001.
        GameCanvas.keysPressed = ~heldKeys & eventFlag;
        GameCanvas.keysReleased = heldKeys & ~eventFlag;
        heldKeys = eventFlag;
        ++repeatKeys;
        if (keysPressed != 0) {
            // The same key set pressed again within 5 frames of the first tap counts as a double
            // tap. Clearing lastTapKeys stops a third quick press from counting as a second double
            // tap.
            if (lastTapKeys != 0 && repeatKeys < 5 && lastTapKeys == keysPressed) {
                GameCanvas.doubleTapKeys = keysPressed;
                GameCanvas.lastTapKeys = 0;
            } else {
                GameCanvas.repeatKeys = 0;
                GameCanvas.doubleTapKeys = 0;
                GameCanvas.lastTapKeys = keysPressed;
            }
        } else if (GameCanvas.doubleTapKeys != 0) {
            GameCanvas.doubleTapKeys = 0;
        }

        switch (screenState) {
            case 1: {
                fillScreen(0);
                // The first frame of this state loads the background image and the animated
                // sprite. Every later frame draws them and runs one loading step.
                if (barProgress == 0) {
                    try {
                        backgroundImage = Image.createImage("/l1");
                        activeSprite = Actor.create();
                        activeSprite.animation.load("/ml");
                        activeSprite.setAnimation(0, true);

                        System.gc();
                        // This break leaves the state switch, so nothing is drawn on the loading
                        // frame.
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
                // Shift binds looser than + and -, so x is (320 - w) / 2. With anchor 36 (BOTTOM |
                // LEFT), y is the bottom edge at (240 + h) / 2, which centres the image on both
                // axes. A 100x60 image gets x 110 and a bottom edge at 150.
                SpriteSheet.drawImage(graphics, backgroundImage, 320 - backgroundImage.getWidth() >> 1, 240 + backgroundImage.getHeight() >> 1, 36);

                activeSprite.advanceFrame();
                try {
                    switch (barProgress) {

                        case 1: {
                            animating = true;
                            loadStringTable();
                            pauseTimerInit();
                            isGameWon = false;

                            // Retrieve the property by name
                            title = ((MIDlet) GloftRF14.instance).getAppProperty("URL-SUPPORT");
                            // A missing property, or the value "0", leaves isGameWon false.
                            if (title != null && !title.equals("0")) {
                                isGameWon = true;
                            }

                            isGameLost = DisplaySetup.exists();
                            break;
                        }

                        case 2:
                        case 3: {
                            break;
                        }

                        case 5: {
                            Actor.initObjects();
                            break;
                        }

                        case 7: {
                            if (disposed) {
                                updateGame();
                                updateState2();
                                renderFrame();
                                GameState.saveProgress();
                            }
                            System.gc();
                            break;
                        }

                        case 9: {
                            initMenu(5);
                            Actor.objectsById[29].animation = SpriteSheet.instances[Actor.objectsById[29].kind];
                            Actor.objectsById[29].setAnimation(Actor.objectsById[29].frame, true);
                            break;
                        }

                        case 11: {
                            initMenu(19);
                            break;
                        }

                        case 13: {
                            initMenu(20);
                            break;
                        }

                        case 15: {
                            initMenu(21);
                            break;
                        }
                        case 17: {
                            loadSongs();
                            break;
                        }

                        case 19: {
                            backgroundImage = null;
                            animating = false;
                            // Counting stops here: state 12 switches straight to state 13, which
                            // performs the menu and data loading.
                            GameCanvas.setState(12);
                            counterN = 1;
                            break;
                        }
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                    }
                } catch (Exception ex2) {
                }
                break;
            }
            case 2: {
                updateState2();
                break;
            }
            case 3: {
                startMatch();
                GameCanvas.setState(4);
                if (trainingMatch) {
                    GameCanvas.exitRequested = true;
                }
                fillScreen(0);
                break;
            }
            case 4: {
                ++startTime;
                if (gameState == 6) {
                    if (GameCanvas.isPressed(4096)) {
                        GameState.running = false;
                        if (levelCount >= 2) {
                            resetRound();
                            GameCanvas.nextState = 131;
                            GameState.running = true;
                            GameCanvas.showExtraItem = false;
                            // Returning here skips the barProgress increment, the fade ticks and
                            // processKeys for this frame.
                            return;
                        }
                        gameState = 0;
                        GameCanvas.setState(3);
                    }
                } else if (isPressed(8192) && GameState.gameMode != 11 && GameState.gameMode != 12 && GameState.gameMode != 13 && GameState.gameMode != 16 && GameState.gameMode != 9 && (GameState.gameMode != 1 || GameState.subMode != 0) && GameState.subMode != 1) {
                    try {
                        GameCanvas.stopSong();
                    } catch (Exception ex3) {
                    }
                    GameCanvas.playSong(3);
                    GameCanvas.setState(2);
                    changeState(3);
                    fadeIn = true;
                    fadeOut = false;
                    GameCanvas.showExtraItem = false;
                    return;
                }
                if (gameState == 6 && !GameState.running && isPressed(8192) && GameState.gameMode == 0) {
                    GameCanvas.setState(2);
                    changeState(3);
                    fadeIn = true;
                    fadeOut = false;
                    GameCanvas.showExtraItem = false;
                    GameState.running = true;
                    // 0xFFFFDFFF equals ~8192. Clearing that bit stops the same press from being
                    // handled again later in this frame.
                    keysPressed &= 0xFFFFDFFF;
                    break;
                }
                // Advance the tutorial script
                if (!GameState.running && gameState == 6 && (GameState.gameMode == 0 || (GameState.gameMode == 2 && GameState.subMode == 5) || GameState.gameMode == 1 || GameState.gameMode == 10)) {
                    GameState.advance();
                    if (screenState == 5) {
                        GameCanvas.showExtraItem = false;
                        return;
                    }
                }
                if (GameState.running && screenState != 5) {
                    if ((startTime > GameState.ruler && isPressed(8192) && GameState.messageId != 415 && GameState.messageId != 404) || (isPressed(8192) && gameState == 6 && (GameState.messageId == 415 || GameState.messageId == 404))) {
                        if (GameCanvas.isPressed(8192)) {
                            GameCanvas.setState(2);
                            changeState(3);
                            fadeIn = true;
                            fadeOut = false;
                            GameCanvas.showExtraItem = false;
                            break;
                        }
                        if (GameState.messageId == 415) {
                            gameState = 0;
                            GameCanvas.setState(3);
                        } else {
                            GameState.running = false;
                            GameState.lastEventTime = startTime;
                            GameCanvas.resetInput();
                        }
                    }
                    drawScrolledMap(viewX, viewY);
                    drawEffects();
                    renderFrame();
                    if (actionMode == 1) {
                        updateWindParticles();
                    } else if (actionMode == 2) {
                        drawRain();
                    }

                    int message;
                    if (levelCount < 2) {
                        message = 100;
                    } else {
                        message = 101;
                    }
                    drawMessageScreen(message, true);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);

                    drawHud();
                    ++idleTicks;
                    // idleTicks cycles through 0..15.
                    if (idleTicks > 15) {
                        idleTicks = 0;
                    }
                    String text = null;
                    if (GameState.messageId != -1) {
                        text = getLabel(GameState.messageId);
                    }
                    // Text starts 10 pixels to the right of the icon, and wraps 10 pixels before
                    // the right screen edge.
                    final int textX = cursorImage.getWidth() + 10;
                    if (text != null) {
                        final String splitLines = splitLines(text, 320 - textX - 10);
                        final int countLines = countLines(splitLines);
                        // The text block is centred vertically in a 52-pixel band. Each line takes
                        // 8 pixels plus 4 of spacing, plus one extra line's height. Two lines give
                        // 8 * 3 + 8 = 32, so the block starts 10 pixels down, at y 173.
                        final int textTop = 52 - (8 * (countLines + 1) + countLines * 4) >> 1;
                        final int color = 5329233;
                        // Explicitly clip to dialog box area before drawing
                        SpriteSheet.setClipRegion(graphics, 0, 159, 320, 62);
                        graphics.setColor(0);
                        SpriteSheet.drawLine(graphics, 0, 160, 320, 160);
                        SpriteSheet.drawLine(graphics, 0, 212, 320, 212);
                        fillGradientRect(graphics, 0, 161, 320, 51, 0, color, 0);
                        drawWrappedText(splitLines, textX, textTop + 163, 9, 1, 1, 0, -1);
                        // "next action" indicator
                        drawHighlight(5, 212 - fadeStep, 0);
                    }
                    break;
                }
                updateTimer();
                updateWorld();
                updateCamera(false);
                // The AI is stepped only when the active unit's team has control 0 and the unit is
                // not busy.
                if (Unit.activeUnit != null && Unit.activeUnit.player2.controller == 0 && !Unit.activeUnit.busy) {
                    Unit.activeUnit.updateAi();
                }
                drawScrolledMap(viewX, viewY);
                inWorldPass = true;
                // Screen positions are recomputed every frame from world coordinates minus the
                // view origin. The carrier's position is updated only while playerStart has no
                // active index.
                if (screenState == 4 && Unit.playerRef != null) {
                    if (Unit.playerRef != null) {
                        projectCoords(Unit.playerRef.worldX, Unit.playerRef.worldY, Unit.playerRef.worldZ);
                        selectedScreenX = targetX - viewX;
                        selectedScreenY = targetY - viewY;
                    }
                    if (GameState.passReceiver != null) {
                        projectCoords(GameState.passReceiver.x, GameState.passReceiver.y, GameState.passReceiver.z);
                        pressX = targetX - viewX;
                        pressY = targetY - viewY;
                    }
                    if (screenState == 4 && Unit.activeUnit != null && GameState.home.activeIndex == -1) {
                        projectCoords(Unit.activeUnit.worldX, Unit.activeUnit.worldY, Unit.activeUnit.worldZ);
                        dragX = targetX - viewX;
                        dragY = targetY - viewY;
                    }
                    if (!showDirection) {
                        Actor.selectionMarker.animation.drawWithPalette(graphics, 64, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                    } else {
                        // Marker frame follows the selected unit's facing
                        switch (Unit.playerRef.facing) {
                            case 0:
                                Actor.directionMarker.animation.drawWithPalette(graphics, highlightDirection ? 81 : 65, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 1:
                                Actor.directionMarker.animation.drawWithPalette(graphics, highlightDirection ? 86 : 70, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 2:
                                Actor.directionMarker.animation.drawWithPalette(graphics, highlightDirection ? 83 : 67, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 3:
                                Actor.directionMarker.animation.drawWithPalette(graphics, highlightDirection ? 88 : 72, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 4:
                                Actor.directionMarker.animation.drawWithPalette(graphics, highlightDirection ? 84 : 68, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 5:
                                Actor.directionMarker.animation.drawWithPalette(graphics, highlightDirection ? 87 : 71, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 6:
                                Actor.directionMarker.animation.drawWithPalette(graphics, highlightDirection ? 82 : 66, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 7:
                                Actor.directionMarker.animation.drawWithPalette(graphics, highlightDirection ? 85 : 69, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
                inWorldPass = false;
                if ((barProgress == 1 || GameState.gameMode != 0) && (GameState.gameMode == 2 && GameState.restartSide == 0 || GameState.gameMode == 1 && GameState.subMode == 5 && GameState.restartSide == 0)) {
                    paused = true;
                    // The prompt blinks: it is shown for 5 frames, then hidden for 5.
                    if (barProgress % 10 < 5) {
                        drawString(graphics, getLabel(347), 160, 150, 2, 2, 0);
                    }
                }
                inWorldPass = true;
                drawEffects();
                renderFrame();
                inWorldPass = false;
                if (isKeyboardCaps && gameMode3 != 99 && (GameState.gameMode == 0 && gameState != 5 || GameState.gameMode <= 7 && GameState.gameMode > 0 || GameState.gameMode == 8 && GameState.subMode == 9)
                        && gameState != 2 && gameState != 6) {
                    drawAimArrow();
                }
                drawOverlay();
                if ((GameState.gameMode == 0 || GameState.gameMode == 1 || GameState.gameMode == 2 || GameState.subMode > 5 || GameState.scriptId >= 10010)
                        && (GameState.subMode != 0 || Unit.target == null || Unit.target.player2.side == GameState.restartSide)) {
                    Actor.gateLeft.chaseDraw(graphics, viewX, viewY, Unit.playerRef);
                    if (showOpponentMarker && GameState.gameMode != 8 && GameState.gameMode != 5 && !trainingMatch) {
                        Actor.gateRight.chaseDraw(graphics, viewX, viewY, GameState.passReceiver);
                    }
                }
                // The bar is shown only for a unit that can shoot, on a team with control 0, and
                // with a non-empty power range. During tutorial steps other than 11 and 29 it is
                // hidden.
                powerBarVisible = (GameState.gameMode == 0 && gameMode3 != 99 || GameState.practiceMode) && Unit.activeUnit != null && Unit.activeUnit.player2.controller == 0 && Unit.playerRef != null
                        && Unit.playerRef.updateSteerBounds() && Unit.minBound != Unit.maxBound;
                if (gameState == 6 && GameState.tutorialStep != 11 && GameState.tutorialStep != 29) {
                    powerBarVisible = false;
                }
                if (!powerBarVisible) {
                    if (GameState.gameMode == 0) {
                        barRising = true;
                        // While the bar is hidden, the cursor waits near the middle of the
                        // 115-pixel bar, moving upward, so the next sweep starts from there.
                        barCursorX = barX + 57;
                    }
                } else {
                    final int innerHeight = powerGauge.heights[2] - 2;
                    barLength = 115;
                    // The short bar loses 46 pixels, and its zone start moves right by half of
                    // that (23), so the shorter scale sits centred inside the full 115-pixel
                    // gauge.
                    if (GameState.isSetPiece() && GameState.shortBar) {
                        barLength -= 46;
                    }
                    int range;
                    // A range of zero is forced to 1 so that the two divisions below cannot divide
                    // by zero.
                    if ((range = Unit.maxBound - Unit.minBound) == 0) {
                        range = 1;
                    }
                    // Map the target zone of the power range onto the bar
                    final int zoneLength = 24576 * barLength / range;
                    int zoneStart = barX + (-12288 - Unit.minBound) * barLength / range;
                    if (GameState.isSetPiece() && GameState.shortBar) {
                        zoneStart += 23;
                    }
                    // The zone is clipped so that it never runs past the bar end at barX + 115.
                    int zoneWidth = zoneStart + zoneLength <= barX + 115 ? zoneLength : barX + 115 - zoneStart;
                    // A zone starting left of the bar keeps only its visible part. Its width
                    // shrinks by the overhang, and its start moves to barX.
                    if (zoneStart < barX) {
                        zoneWidth = zoneStart + zoneWidth - barX;
                        zoneStart = barX;
                    }
                    // The zone is never drawn narrower than 2 pixels, and its start never lies
                    // beyond the bar end, so some of it always stays on screen.
                    final int visibleWidth = zoneWidth < 2 ? 2 : zoneWidth;
                    final int visibleStart = zoneStart - barX > 115 ? 115 + barX : zoneStart;
                    SpriteSheet.setClipRegion(graphics, barX, hudOffsetX, powerGauge.widths[2], powerGauge.heights[2]);
                    powerGauge.drawFrame(graphics, 2, barX, hudOffsetX, 0);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    graphics.setColor(0);
                    // The bar interior is painted black on both sides of the zone, leaving only
                    // the zone showing the gauge module underneath.
                    SpriteSheet.fillRect(graphics, barX + 1, hudOffsetX + 1, visibleStart - barX - 1, innerHeight);
                    SpriteSheet.fillRect(graphics, visibleStart + visibleWidth, hudOffsetX + 1, barX + powerGauge.widths[2] - (visibleStart + visibleWidth + 1), innerHeight);
                    final byte cursorWidth = powerGauge.widths[4];
                    powerGauge.drawFrame(graphics, 4, barCursorX - (cursorWidth + 1) / 2, hudOffsetX, 0);
                    if (Unit.shotPhase != 3 && (Unit.playerRef == null || Unit.playerRef.actionState != 4) || GameState.gameMode != 0 && GameState.subMode != 10) {
                        // Sweep the cursor back and forth along the bar
                        if ((barCursorX += barRising ? 9 : -9) >= barX + 110) {
                            barCursorX = barX + 110;
                            barRising = false;
                        } else if (barCursorX <= barX) {
                            barCursorX = barX;
                            barRising = true;
                        }
                    }
                }
                drawScoreboard();
                if (effectPending) {
                    // effectDone is flagged whenever an effect is pending and the player has no
                    // control or the mode is 5, even when the effect is not drawn this frame.
                    if (GameState.gameMode == 5 || !GameState.hasControl()) {
                        hudVisible = true;
                    }
                    if (screenState == 4 && (GameState.gameMode == 5 || GameState.gameMode == 4 || GameState.gameMode == 7 || GameState.gameMode == 6 || GameState.gameMode == 3)) {
                        Actor.playerStart.screenX = effectX;
                        Actor.playerStart.screenY = effectY;
                        effectPending = false;
                        Actor.playerStart.draw(graphics, viewX, viewY);
                        Actor.playerStart.advanceFrame();
                    }
                }
                if (GameState.gameMode == 0 && showDirection) {
                    Actor.playerStart.setAnimation(39, false);
                    Actor.playerStart.screenX = targetWorldX;
                    Actor.playerStart.screenY = targetWorldY;
                    Actor.playerStart.draw(graphics, viewX, viewY);
                    Actor.playerStart.advanceFrame();
                }
                graphics.setColor(16711680);
                if (!GameState.running && gameState == 6 && (GameState.gameMode == 0 || GameState.gameMode == 2 && GameState.subMode == 5 || GameState.gameMode == 1 || GameState.gameMode == 10)) {
                    int message;
                    if (levelCount < 2) {
                        message = 100;
                    } else {
                        message = 101;
                    }
                    drawMessageScreen(message, true);
                }
                break;
            }
            case 5: {
                transitionDone = false;
                animTick2 = 0;
                inputLocked = false;

                try {
                    // tileCounts[0] is reset to 7 on every loading frame, before the step runs.
                    channelVolumes[0] = 7;
                    switch (barProgress) {
                        case 1: {
                            GameCanvas.releaseResources();
                            overlayImage = null;
                            panelImage = null;
                            counterImage = null;
                            if (backgroundSprite == null) {
                                backgroundSprite = new SpriteSheet();
                                backgroundSprite.kind = 26;
                                backgroundSprite.load("/mbg");
                            }
                            break;
                        }
                        case 2: {
                            if (!disposed) {
                                System.gc();
                                Thread.sleep(50L);
                                // This holds step 2 for extra frames: barProgress is pulled back
                                // while dataOffset runs from 0 to 5, giving six repeats, and then
                                // dataOffset is reset to 0 for the next use.
                                if (dataOffset <= 5) {
                                    --barProgress;
                                    ++dataOffset;
                                } else {
                                    dataOffset = 0;
                                }
                            }
                            if (!disposed) {
                                cachedPageData = null;
                                System.gc();
                                loadStringTable();
                            }
                            break;
                        }
                        case 3: {
                            collisionMap = null;
                            collisionMap = new int[4][256];
                            cupData = new byte[7][];
                            cellCounts = new int[7][];
                            cupDepths = new int[7];
                            tileCounts = new int[7];
                            break;
                        }
                        case 4:
                        case 9:
                        case 13:
                        case 15:
                        case 19:
                        case 21:
                            break;
                        // The default label sits mid-switch, but it only catches step numbers that
                        // have no label of their own. Cases 7 and later still match directly.
                        case 5: {
                            if (disposed) {
                                GameState.advance();
                                new GameState().reset();
                            }
                            syncRedCards(false, mode, built);
                        }
                        // falls through
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                        case 7: {
                            System.gc();
                            Thread.sleep(50L);
                            loadStrings();
                            break;
                        }
                        case 11: {
                            digitImage = Image.createImage(getLabel(555));
                            break;
                        }
                        case 23: {
                            loadImage(getLabel(558), 0);
                            bgImage = loadImage(getLabel(561), 0);
                            break;
                        }
                        case 25: {
                            collisionMap = null;
                            break;
                        }
                        case 27: {
                            final byte[] tempBuffer = new byte[900];
                            readResource("/a", tempBuffer);
                            loadChunk(tempBuffer, 0);
                            loadChunk(tempBuffer, 1);
                            break;
                        }
                        case 29: {
                            gameState = 0;
                            GameState.stage = 11;
                            GameState.cardsLocked = false;
                            GameState.cardsHidden = false;
                            GameState.showHud = true;
                            GameState.pausePending = false;
                            GameState.resumePending = false;
                            break;
                        }
                        case 31: {
                            fadeIn = false;
                            if (gamePaused) {
                                gamePaused = false;
                                GameCanvas.playSong(12);
                            }
                            // When disposed is set, this step returns to state 2 and frees the
                            // dialog and the loading sprite instead of starting a match.
                            if (disposed) {
                                GameCanvas.setState(2);
                                changeState(nextState);
                                dialog.release();
                                dialog = null;
                                GameCanvas.playSong(12);
                                disposed = false;
                                backgroundImage = null;
                                if (activeSprite != null) {
                                    activeSprite.animation.release();
                                    activeSprite = null;
                                }
                                System.gc();
                                break;
                            }
                            // Both teams are assumed to have 11 units each once the player's first
                            // unit exists. Every unit's waitTicks is cleared before play resumes.
                            if (GameState.home != null && GameState.home.units[0] != null) {
                                for (int k = 0; k < 11; ++k) {
                                    final Unit unit = GameState.home.units[k];
                                    final Unit unit2 = GameState.away.units[k];
                                    unit2.waitTicks = 0;
                                    unit.waitTicks = 0;
                                }
                            }
                            GameCanvas.setState(2);
                            changeState(nextState);
                            levelCount = 0;
                            menuItemCount = 0;
                            depthIndex = 0;
                            counterN = 0;
                            break;
                        }
                    }
                    if (disposed) {
                        ++activeFrames;
                    }
                    if (gamePaused) {
                        ++paintTicks;
                    }
                } catch (Exception ex5) {
                }
                // Nothing is drawn on the frame where barProgress is 0.
                if (barProgress != 0) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    if (disposed) {
                        drawLoadingBar();
                        break;
                    }
                    if (gamePaused) {
                        fillScreen(13488317);
                        drawStatusLine();
                        break;
                    }

                    if (flashRequested) {
                        fillScreen(13488317);
                        flashRequested = false;
                    }
                    fillScreen(0);
                    if (GameCanvas.nextState == 106) {
                        drawBackdrop(false, false);
                    }
                    drawString(graphics, getLabel(319), 160, 210, 2, 18, 0);
                    if (barProgress != 0) {
                        drawProgressBar(87, 220, 146, barProgress, 30);
                    }
                    graphics.setColor(15658734);
                    SpriteSheet.drawRect(graphics, 87, 220, 146, 4);
                }
                break;
            }
            case 6: {
                // The current song is stopped unless it is a music track that is still playing.
                if (!isMusicType(choiceIndex) || !isPlaying()) {
                    try {
                        stopSong();
                    } catch (Exception ex6) {
                    }
                }

                try {
                    resetInput();
                    switch (barProgress) {
                        case 1: {
                            if (backgroundSprite != null) {
                                backgroundSprite.release();
                                backgroundSprite = null;
                            }
                            if (dialog != null) {
                                dialog.release();
                                dialog = null;
                            }
                            itemCount2++;
                            Unit.combo = 0;
                            dimmed = false;
                            autoMove = false;

                            // A bonusLevel of 6 means no level has been chosen yet, so a random
                            // one from 0..5 is drawn here.
                            if (bonusLevel == 6) {
                                bonusLevel = randomRange(0, 5);
                            }
                            // actionMode selects the frame effect: 1 runs the wind particles and 2
                            // the rain. It is forced to 0 when gameState is 2, and the random pick
                            // applies only once at least 4 matches have been loaded.
                            if (GameCanvas.gameState == 2) {
                                GameCanvas.actionMode = 0;
                            } else if (GameCanvas.actionMode == 3) {
                                if (itemCount2 < 4) {
                                    GameCanvas.actionMode = 0;
                                } else {
                                    final int roll = randomRange(0, 9);
                                    // A roll of 1 gives actionMode 1. Rolls of 0 or 5 give 2.
                                    // Anything else gives 0 and also clears bonusMultiplier.
                                    if ((GameCanvas.actionMode = (roll == 1) ? 1 : ((roll % 5 == 0) ? 2 : 0)) == 0) {
                                        GameCanvas.bonusMultiplier = 0;
                                    }
                                }
                            }
                            // A bonusMultiplier of 5 is replaced by 0 or by a random value from
                            // 0..4.
                            if (GameCanvas.bonusMultiplier == 5) {
                                GameCanvas.bonusMultiplier = ((randomRange(0, 1) == 0) ? 0 : randomRange(0, 4));
                            }
                            buildIcons();
                            if (GameCanvas.mode == 0) {
                                GameCanvas.labels3[0] = GameCanvas.descriptionTable[GameCanvas.cardIds[0]];
                                GameCanvas.labels3[1] = GameCanvas.descriptionTable[GameCanvas.cardIds[1]];
                            } else {
                                GameCanvas.labels3[0] = GameCanvas.descriptionTable[GameCanvas.altCellData[GameCanvas.cardIds[0]]];
                                GameCanvas.labels3[1] = GameCanvas.descriptionTable[GameCanvas.altCellData[GameCanvas.cardIds[1]]];
                            }
                            randomRange2 = randomRange(1, 5);
                            // randomSeedB is drawn from 20..30, 0..5 or 6..19, depending on
                            // whether actionMode is 0, 1 or something else.
                            GameCanvas.spriteHeight = ((GameCanvas.actionMode == 0) ? randomRange(20, 30) : ((GameCanvas.actionMode == 1) ? randomRange(0, 5) : randomRange(6, 19)));
                            GameCanvas.releaseResources();
                            // Frame images of set 0 from index 75 upward are dropped to free
                            // memory before the match assets load.
                            for (int i = 75; i < Actor.selectionMarker.animation.frameImages[0].length; ++i) {
                                Actor.selectionMarker.animation.frameImages[0][i] = null;
                            }
                            initParticles();
                            GameCanvas.formationIndex = GameState.home.formation;
                            GameCanvas.dragY2 = GameState.away.formation;
                            GameState.away.setFormation(GameCanvas.dragY2);
                            break;
                        }
                        case 2: {
                            decodeStrings2();
                            break;
                        }
                        case 3: {
                            final Image image = Image.createImage(256, 336);
                            backBuffer2 = image;
                            backBufferGraphics = image.getGraphics();
                            break;
                        }
                        case 5: {
                            System.gc();
                            Thread.sleep(50L);
                            // This holds step 5 for six extra frames in the same way as the other
                            // loader, using dataOffset as the repeat counter.
                            if (dataOffset <= 5) {
                                --barProgress;
                                ++dataOffset;
                                break;
                            }
                            dataOffset = 0;
                            break;
                        }
                        case 6:
                        case 7:
                        case 11:
                        case 31: {
                            break;
                        }
                        case 9: {
                            if (overlaySprites[1] == null) {
                                overlaySprites[1] = new SpriteSheet();
                            }
                            int sheetWidth;
                            if (stadiumFiles[bonusLevel] == "/o1") {
                                overlaySprites[1].kind = 22;
                                sheetWidth = 320;
                            } else {
                                overlaySprites[1].kind = 23;
                                sheetWidth = 352;
                            }
                            overlaySprites[1].load(useAltStadium ? altStadiumFiles[bonusLevel] : stadiumFiles[bonusLevel]);
                            overlaySprites[1].setPalette(paletteTable[bonusLevel * 3 + 2]);
                            // The overlay column count is the sheet width in 16-pixel tiles: 20
                            // for the 320-wide sheet and 22 for the 352-wide one.
                            overlayColumns[1] = sheetWidth / 16;
                            break;
                        }
                        case 10: {
                            // blinkState2 is -1 or 1. At -1 the first blink comes after 2 frames;
                            // at 1 it comes after the random 40..60 target.
                            blinkState2 = ((randomRange(0, 9) < 5) ? (-1) : 1);
                            blinkTarget = randomRange(40, 60);
                            blinkCounter = ((blinkState2 == -1) ? 2 : blinkTarget);
                            break;
                        }
                        case 13: {
                            SpriteSheet.instances[1].load("/g");
                            if (GameCanvas.bonusPoints == 4) {
                                GameCanvas.bonusPoints = randomRange(0, 3);
                            }
                            SpriteSheet.instances[3].load("/g1");
                            Actor.leftWall.setAnimation(1, true);
                            Actor.rightWall.setAnimation(0, true);
                            SpriteSheet.instances[15].load("/r");
                            SpriteSheet.instances[16].load("/c");
                            if (pitchLayouts[bonusLevel] == 1) {
                                SpriteSheet.instances[14].load("/t3");
                            }
                            SpriteSheet.instances[11].load("/t1");

                            // Objects of the kinds whose tilesets were just reloaded get their
                            // current frame set again, so that they use the new images.
                            for (int k = 0; k < Actor.objectCount; ++k) {
                                if (Actor.objectsById[k].kind == 3 || Actor.objectsById[k].kind == 1 || Actor.objectsById[k].kind == 15 || Actor.objectsById[k].kind == 16 || Actor.objectsById[k].kind == 14) {
                                    Actor.objectsById[k].setAnimation(Actor.objectsById[k].frame, true);
                                }
                            }
                            break;
                        }
                        case 15: {
                            if (powerGauge == null) {
                                powerGauge = new SpriteSheet();
                            }
                            powerGauge.kind = 50;
                            powerGauge.load("/m7");
                            if (overlaySprites[0] == null) {
                                overlaySprites[0] = new SpriteSheet();
                            }
                            overlaySprites[0].kind = 21;
                            overlaySprites[0].load("/po");
                            // The palette index comes from the level's entry in paletteTable,
                            // moved 6 entries further on when actionMode is 2.
                            overlaySprites[0].setPalette(paletteTable[bonusLevel * 3 + 1] + (actionMode == 2 ? 6 : 0));
                            overlayColumns[0] = 8;
                            break;
                        }
                        case 17: {
                            ringBuffer = new short[2580];
                            SpriteSheet.instances[1].allocateImages();
                            // Shared frame 77 is taken from the frame set picked by
                            // bonusMultiplier.
                            SpriteSheet.images[77] = SpriteSheet.instances[2].frameImages[bonusMultiplier][0];
                            break;
                        }
                        case 19: {
                            // The picture is decoded only when gameState is 0, 3 or 6. In any
                            // other state this step does nothing.
                            if (gameState != 0 && gameState != 3 && gameState != 6) {
                                break;
                            }

                            final String src = "/t";
                            // The header layout is 8 skipped bytes, a little-endian 16-bit width
                            // and height, 10 skipped bytes, one ignored byte, and then the colour
                            // count. Palette entries follow as little-endian 32-bit values.
                            DataInputStream dis = new DataInputStream(src.getClass().getResourceAsStream(src));
                            dis.skipBytes(8);
                            int imageWidth = readLittleEndian16(dis);
                            int imageHeight = readLittleEndian16(dis);
                            dis.skipBytes(10);
                            dis.readUnsignedByte();
                            int colorCount = dis.readUnsignedByte();

                            // Bits needed for one palette index
                            int tiles = (colorCount - 1);
                            int width = 1;
                            int x = 0;

                            while (tiles != 0) {
                                tiles >>= 1;
                                width <<= 1;
                                x++;
                            }
                            int bitsPerColor = x;
                            int colorMask = width - 1;

                            // Read palette
                            int maxIntensity = 0;
                            int[] tempColors = new int[colorCount];
                            for (int i = 0; i < colorCount; i++) {
                                final int clut = readLittleEndian32(dis);
                                int intensity;
                                // A zero top byte marks the entry transparent (-1). Otherwise bits
                                // 8 to 15 of the entry are kept as its intensity, and the largest
                                // intensity is tracked for scaling.
                                if ((clut & 0xFF000000) == 0) {
                                    intensity = -1;
                                } else {
                                    intensity = 0xFF & (clut >> 8);
                                    if (maxIntensity < intensity) {
                                        maxIntensity = intensity;
                                    }
                                }
                                tempColors[i] = intensity;
                            }

                            // Build colours
                            colors2 = new int[colorCount];
                            for (int i = 0; i < colorCount; i++) {
                                if (tempColors[i] == -1) {
                                    colors2[i] = -1;
                                } else {
                                    // Intensities are scaled so that the brightest entry becomes
                                    // 256. With maxIntensity 200, an entry of 100 becomes 100 *
                                    // 256 / 200 = 128.
                                    colors2[i] = (tempColors[i] << 8) / maxIntensity;
                                }
                            }
                            dis.skipBytes(4);

                            // Run-length coded pixels: the high bits hold the repeat count
                            int j = 0;
                            int dataSize = imageWidth * imageHeight;
                            tileIndex = new int[dataSize];
                            // Runs are read until width * height pixels have been filled.
                            while (j < dataSize) {
                                int readByte = dis.readUnsignedByte() & 0xff;
                                int runLength = readByte >> bitsPerColor;
                                // The inner loop writes runLength + 1 copies, because it stops
                                // only once the counter has gone below zero. With 3 bits per
                                // colour, byte 0x1B gives runLength 3 and colour 3, so four pixels
                                // of colour 3 are written.
                                do {
                                    final int value = runLength;
                                    runLength = value - 1;
                                    if (value < 0) {
                                        break;
                                    }
                                    tileIndex[j++] = readByte & colorMask;
                                } while (true);
                            }

                            dis.close();
                            final int[][] instruction = new int[8][];

                            instruction[0] = new int[3];
                            instruction[0][0] = 0;
                            instruction[0][1] = 0;
                            instruction[0][2] = 1;

                            // The array holds 297 entries: 14 * 21 = 294 pixels of a 14x21 block
                            // read from background, followed by its width, height and a 1. Entries
                            // 0, 2, 4 and 6 carry only the three trailing fields, and entries 3
                            // and 7 stay null.
                            instruction[1] = new int[297];
                            instruction[1][294] = 14;
                            instruction[1][295] = 21;
                            instruction[1][296] = 1;
                            counterImage.getRGB(instruction[1], 0, 14, 0, 0, 14, 21);

                            instruction[2] = new int[3];
                            instruction[2][0] = 0;
                            instruction[2][1] = 0;
                            instruction[2][2] = 1;

                            instruction[4] = new int[3];
                            instruction[4][0] = 0;
                            instruction[4][1] = 0;
                            instruction[4][2] = 1;

                            instruction[5] = new int[297];
                            instruction[5][294] = 14;
                            instruction[5][295] = 21;
                            instruction[5][296] = 1;
                            // This reads the block starting at x = 14, the right half of the
                            // 28-pixel-wide strip whose left half went into entry 1.
                            counterImage.getRGB(instruction[5], 0, 14, 14, 0, 14, 21);

                            instruction[6] = new int[3];
                            instruction[6][0] = 0;
                            instruction[6][1] = 0;
                            instruction[6][2] = 1;

                            buildTileImages(instruction);
                            startTileScroll(0, 2);
                            break;
                        }
                        case 21: {
                            barImage = loadImage("/m4", 0);
                            break;
                        }
                        case 23: {
                            overlayImage = loadImage("/m2", 0);
                            break;
                        }
                        case 25: {
                            loadLevelFile(categoryNames[bonusLevel]);
                            levelTiles[0] = readChunk(levelIds[bonusLevel]);
                            levelObjects[0] = readChunk(levelIds[bonusLevel] + 2);
                            closeResource();

                            loadLevelFile(altResourceSuffixes[bonusLevel]);
                            levelTiles[1] = readChunk(endOffsets[bonusLevel]);
                            levelObjects[1] = readChunk(endOffsets[bonusLevel] + 2);
                            closeResource();

                            expGained = 0x9ff;
                            goldCost = 0x2cf;
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                        case 27: {
                            cursorImage = loadImage("/ma", 0);
                            fadeLevel2 = imageWidth;
                            fadeStep = imageHeight;
                            break;
                        }
                        case 29: {
                            arrowImage = loadImage("/m3", 0);
                            break;
                        }
                        case 35: {
                            bgImage = loadImage("/mb", 0);
                            break;
                        }
                        case 37: {
                            // Small offscreen images are drawn once here. backImage gets a fill
                            // with a black rule along its bottom and right edges (y 85 and x 29).
                            bannerImage = Image.createImage(28, 42);
                            backImage = Image.createImage(30, 86);
                            iconImage2 = Image.createImage(14, 89);

                            backBuffer = bannerImage.getGraphics();
                            bufferGraphics3 = backImage.getGraphics();
                            bufferGraphics3.setClip(0, 0, 30, 86);
                            bufferGraphics3.setColor(1369854);
                            bufferGraphics3.fillRect(0, 0, 30, 86);
                            bufferGraphics3.setColor(0);
                            bufferGraphics3.drawLine(0, 85, 29, 85);
                            bufferGraphics3.drawLine(29, 0, 29, 85);

                            timerGraphics = iconImage2.getGraphics();
                            timerGraphics.setClip(0, 0, 14, 89);
                            timerGraphics.setColor(14745636);
                            timerGraphics.fillRect(0, 0, 14, 89);
                            backBuffer.setClip(0, 0, 28, 42);
                            fillGradientRect(backBuffer, 0, 268, 42, 28, 0, 1846243, 1);
                            drawFrame(backBuffer, 0, 268, 42, 14);
                            fillGradientRect(backBuffer, 0, 0, 42, 28, 0, 1846243, 1);
                            drawFrame(backBuffer, 0, 0, 42, 14);
                            break;
                        }
                        case 39: {
                            // The tutorial starts automatically only for the first match
                            // (introCount below 1), and only if cheats, audioReady and fontLoaded
                            // are all off.
                            if (introCount < 1 && mode == 0 && !animating2 && gameState == 0 && !trainingMatch && !fontLoaded) {
                                GameState.stage = 2;
                                gameState = 6;
                                GameState.tutorialIndex = introCount;
                                introCount++;
                                syncGame(true);
                                fontLoaded = true;
                            }
                            // With the cheat on, the match starts at once in state 3. Otherwise
                            // the game waits in state 10.
                            if (animating2) {
                                gameState = 0;
                                setState(3);
                            } else {
                                setState(10);
                            }
                            // After the increment at the end of paint, barProgress is 39 again.
                            barProgress = 38;
                            break;
                        }
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                    }
                } catch (Exception ex7) {
                }
                drawSummary();
                break;
            }
            case 8: {
                dialog.setPalette(0);
                dialog.drawSequenceEntry(graphics, 0, 124, 47, 0, 0, 0);
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                graphics.setColor(3355443);
                SpriteSheet.fillRect(graphics, 0, 240 - frameBufferA[2] - 19 + ascents[2] - 2, 320, 16);
                // The prompt blinks at the same 5-on, 5-off rate as in play.
                if (barProgress % 10 < 5) {
                    drawString(graphics, getLabel(347), 160, 212, 2, 2, 0);
                }
                // Key bit 256 leaves this screen. The dialog is released and input is reset, so
                // the press does not carry into the next state.
                if (isPressed(256)) {
                    setState(2);
                    changeState(nextState);
                    dialog.release();
                    dialog = null;
                    resetInput();
                }
                break;
            }
            case 10: {
                if (isPressed(256)) {
                    GameCanvas.playSong(3);
                    blockTable = null;
                    GameCanvas.setState(3);
                    System.currentTimeMillis();
                }
                drawSummary();
                if (barProgress % 10 < 5) {
                    GameCanvas.drawString(graphics, getLabel(347), 160, 222, 2, 2, 0);
                }
                break;
            }
            case 11: {
                fillScreen(0);
                // The message is shown up to frame 36 of this state, after which the game moves on
                // to state 13.
                if (barProgress <= 36) {
                    drawWrappedText(splitLines(getLabel(490), 280), 160, 100, 9, 1, 2, 0, -1);
                    break;
                }
                if (barProgress > 36) {
                    GameCanvas.setState(13);
                    checkedB = true;
                    checkedB = true;
                }
                break;
            }
            case 12: {
                GameCanvas.setState(13);
                backgroundImage = null;
                System.gc();
                break;
            }
            case 13: {
                try {
                    switch (barProgress) {
                        case 1: {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException ex8) {
                            }
                            // One menu is built per frame. barProgress stays at 1 until initMenu
                            // has run for 0..21, then it is set to 24 so that step 25 runs on the
                            // next frame.
                            if (currentLevel < 22) {
                                --barProgress;
                                initMenu(currentLevel++);
                                break;
                            }
                            linkMenus();
                            currentLevel = 0;
                            barProgress = 24;
                            break;
                        }
                        case 25: {
                            final byte[] tempBuffer = new byte[900];
                            readResource("/a", tempBuffer);
                            loadChunk(tempBuffer, 2);
                            loadChunk(tempBuffer, 3);
                            loadChunk(tempBuffer, 4);
                            loadChunk(tempBuffer, 5);
                            loadChunk(tempBuffer, 6);
                            loadChunk(tempBuffer, 7);
                            loadChunk(tempBuffer, 8);
                            paletteA = new byte[32];
                            colorMapB = new byte[32];
                            discardOrder = new byte[12];
                            // Both halves of each 32-entry slot table hold 0..15 in order. All 12
                            // swap slots start empty (-1).
                            for (byte index = 0; index < 16; index++) {
                                paletteA[index + 16] = index;
                                colorMapB[index + 16] = index;
                                colorMapB[index] = index;
                                paletteA[index] = index;
                            }
                            for (byte index = 0; index < 6; index++) {
                                discardOrder[index + 6] = -1;
                                discardOrder[index] = -1;
                            }
                            break;
                        }
                        case 27: {
                            if (dialog == null) {
                                dialog = new SpriteSheet();
                            }
                            dialog.kind = 25;
                            dialog.load(getLabel(565));
                            syncGame(false);
                            resetOptions();
                            pickCount = 1;
                            replayCount = 0;
                            bonusLevel = 6;
                            actionMode = 0;
                            energy = 2;
                            bonusPoints = 4;
                            replayCount = 0;
                            bonusMultiplier = 0;
                            levelIndex = 0;
                            hasOption = true;
                            enableShake(false);
                            enableReplay(false);
                            enableHints(false);
                            break;
                        }
                        case 29: {
                            GameCanvas.setState(5);
                            counterN = 1;
                            break;
                        }
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                    }
                    if (disposed) {
                        ++activeFrames;
                    }
                } catch (Exception ex9) {
                }
                drawLoadingBar();
                checkedB = true;
                checkedB = true;
                break;
            }
            case 14: {
                try {
                    switch (barProgress) {
                        case 1: {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException ex10) {
                            }
                            // Menus are built one per frame in the same way as state 13, then
                            // execution jumps to step 25.
                            if (currentLevel < 22) {
                                --barProgress;
                                initMenu(currentLevel++);
                                break;
                            }
                            linkMenus();
                            currentLevel = 0;
                            barProgress = 24;
                            break;
                        }
                        case 25: {
                            nextState = 101;
                            GameCanvas.setState(5);
                            changeState(101);
                            break;
                        }
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                    }
                    ++paintTicks;
                } catch (Exception ex11) {
                }
                drawStatusLine();
                break;
            }
            default:
                break;
        }
        // Any frame that ends in state 3 is blanked, including frames where state 3 was entered
        // during this paint.
        if (screenState == 3) {
            fillScreen(0);
        }
        // Every state's step counter advances here, once per paint. The loading states do one step
        // per frame, keyed on barProgress, and hold a step by decrementing barProgress before this
        // line.
        barProgress++;
        // While fadeIn is set, every unit on both teams, 11 per side, gains one fade tick per
        // frame.
        if (fadeIn) {
            for (int i = 0; i < 11; ++i) {
                GameState.home.units[i].fadeTicks += 1L;
                GameState.away.units[i].fadeTicks += 1L;
            }
        }
        // The guard is cleared before processKeys and serviceRepaint, so it cannot block a paint
        // that those calls lead to.
        GameCanvas.showExtraItem = false;
        processKeys();
        serviceRepaint();
    }
}
