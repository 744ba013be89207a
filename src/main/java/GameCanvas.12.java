import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share one set of menu, draw and match state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static String title;
    private static int rightPanelShift = 25;
    private static int cellWidth = 25;
    private static int panelWidth = 314;
    private static int headerTabOffset = 3;
    private static int menuLeft = 30;
    private static int sideMargin = 12;
    private static int menuIndex = 0;
    private static int leftMargin = 55;
    private static int cursorY = 4;
    private static int animFrame = 0;
    private static int consoleBarHeight = 31;
    private static int baseOffset = 1;
    private static int ammoCount = 23;
    private static int animationFrame = 0;
    private static int bannerHeight = 71;
    private static int bonusBase = 134;
    public static int targetX;
    public static long startTime;
    private static long lastFrameTime;
    public static long elapsedTime;
    private static long frameStartTime;
    private static int barProgress;
    private static boolean running2;
    public static boolean debugMode;
    private static boolean exitRequested;
    private static Actor activeSprite;
    private static Graphics graphics;
    private static SpriteSheet backgroundSprite;
    private static boolean isGameWon;
    private static boolean gamePaused;
    static int selectedIndex;
    private static int itemCount2;
    private static byte[][] cachedPageData;
    private static int[][] cellCounts;
    private static Actor bankImage;
    private static byte[] cellCodes;
    private static int[] counters2;
    private static byte[][] chunkC;
    private static final short[] frameDelays;
    private static int cursorRow;
    private static int cameraCol;
    private static int teamColumn;
    private static int teamRangeStart;
    private static int gridColMax;
    /**
     * Row and column of each pick, stored at 2k and 2k + 1.
     */
    private static int[] pickHistory;
    private static byte[] menuActions;
    public static boolean animating2;
    public static int screenId;
    public static int nextState;
    private static boolean confirmPending;
    private static int cupStage;
    private static boolean showExtraInfo;
    private static int clearBonus;
    private static int bonusCounter;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static Image cursorImage;
    private static Image arrowImage;
    private static Graphics timerGraphics;
    public static int levelCount;
    private static boolean autoMove;
    private static boolean cupStarted;
    /**
     * Used as the id of the screen to return to from shared screens.
     */
    private static int bossHealth;
    /**
     * On screen 51, the slot picked first for a move, or -1 when none is picked.
     */
    private static int bossY;
    private static int infoPage;
    private static int bossVelocity;
    private static int bossPhaseTimer;
    private static int blinkCount;
    public static byte[] paletteA;
    public static byte[] discardOrder;
    public static byte[] headerBytes;
    public static byte[] currentData;
    private static byte[] colorMapB;
    private static Unit activeUnit;
    private static boolean knockoutStage;
    private static int scrollX;
    private static boolean drawnTop;
    private static int softKeyLabel;
    private static int laDmg;
    private static boolean refresh;
    private static String message;
    private static String helpText;
    private static boolean bannerShown;
    private static boolean busy;
    /**
     * Entries 0 to 4 flag bench slots 11 to 15.
     */
    private static byte[] keyStates;
    private static int score;
    private static boolean altMusic;
    private static boolean inputLocked;
    private static int flashCounter;
    private static int animTick2;
    private static boolean resultPending;
    private static boolean awaitingChoice;
    private static int counterN;
    private static int counterO;
    private static int counterP;
    private static int counterQ;
    private static int counterR;
    private static int depthIndex;
    private static int pickCount;
    /**
     * Team ids in mode 0. Draw slots resolved through altCellData in modes 1 and 2.
     */
    private static int[] cardIds;
    private static boolean confirmShown;
    private static int cashReward;
    private static int matchClock;
    private static int cursorX;
    private static boolean showHints;
    private static boolean menuFlag;
    static boolean trainingMatch;
    private static int levelIndex;
    private static int kitChoice;
    private static int tactic;
    public static int attackLevel;
    public static int defenseLevel;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static int subOption;
    public static int formationIndex;
    private static boolean needsRedraw;
    private static int pressX;
    private static int pressY;
    private static boolean highlighted;
    private static boolean bossEntering;
    private static boolean bossDying;
    private static int hitWidth;
    private static int savedOptionsCol;
    private static int entryCount;
    private static boolean upArrowPressed;
    private static int listScroll;
    private static int savedOptionsCursor;
    private static int attackFrames;
    private static boolean contentDirty;
    private static int repaintFrames;
    public static int gameMode3;
    private static SpriteSheet[] overlaySprites;
    private static Image[] iconImages;
    static int actionMode;
    private static int energy;
    static int bonusLevel;
    static int bonusPoints;
    static int bonusMultiplier;
    public static boolean hasOption;
    private static boolean isKeyboardVisible;
    private static boolean isKeyboardCaps;
    public static int gameState;
    private static int highlightColor;
    private static int textColor;
    private static int shadowColor;
    private static int goalEventCount;
    private static byte[] chunkY;
    private static boolean checkedA;
    private static boolean checkedB;
    private static byte[] matchLengths;
    private static int mapIndex;
    private static boolean canSwap;
    private static boolean canRetry;
    private static byte[][] boardStates;
    private static byte[] adjacencyTable;
    private static byte[] adjacencyOffsets;
    private static short[] adjacencyCounts;
    /**
     * Draw slot to team id, where -1 marks a free slot.
     */
    private static byte[] altCellData;
    private static byte[] history;
    private static int boardSize;
    private static int gold2;
    private static int focusIndex;
    private static int historyCount;
    private static byte baseWeight;
    private static boolean hasBonus;
    private static int boardDim;
    public static int mode;
    private static boolean drawActive;
    private static boolean slotPicked;
    private static boolean showStats;
    private static int gemX;
    private static int frameCounter2;
    private static int gemTimer;
    private static int difficulty;
    private static boolean advancedMode;
    private static int unlockMask;
    public static boolean swapped;
    private static boolean hasCheckpoint;
    private static byte[] cornerIndices;
    private static int lastIndex;
    private static byte[] colorTable;
    private static int resumeIndex;
    /**
     * Two bytes per difficulty: a set flag and a team id.
     */
    private static byte[] iconTable;

    /** Handles key input for the menu screen given by screenId. */
    private static void handleKeyInput() {
        switch (screenId) {
            case 15:
                if (isPressed(8448)) {
                    checkedA = counterN == 0;
                    changeState(101);
                    return;
                }
                break;
            case 51:
                if (isPressed(4096)) {
                    if (busy) {
                        busy = false;
                    } else {
                        changeState(fadeIn ? 3 : 105);
                        bossY = -1;
                        cursorX = 0;
                        counterN = 0;
                        autoMove = false;
                        bossVelocity = 0;
                    }
                }
                if (anyPressed() && !isPressed(256) && autoMove && !fadeIn) {
                    autoMove = false;
                    counterN = 0;
                    needsRedraw = true;
                } else if (isPressed(16)) {
                    if (busy) {
                        return;
                    }
                    // counterN runs over 16 rows, with 0 to 10 as field slots and 11 to 15 as
                    // bench slots. cursorX is the top of a 6-row window, so it ranges from 0 to
                    // 10. Reaching the last visible row scrolls the window. For example, with
                    // cursorX 10 and counterN 15, moving down wraps both to 0.
                    if (counterN == cursorX + 6 - 1) {
                        if (cursorX == 10) {
                            cursorX = 0;
                        } else {
                            cursorX++;
                        }
                    }
                    counterN = wrapModulo(++counterN, 16);
                    bossPhaseTimer = 71;
                    needsRedraw = true;
                } else if (isPressed(1)) {
                    if (busy) {
                        return;
                    }
                    // Moving up from the top visible row scrolls the window up. From row 0 it
                    // wraps cursorX to 10 and counterN to 15.
                    if (counterN == cursorX) {
                        if (cursorX == 0) {
                            cursorX = 10;
                        } else {
                            cursorX--;
                        }
                    }
                    counterN = wrapModulo(--counterN, 16);
                    bossPhaseTimer = 71;
                    needsRedraw = true;
                } else if (isPressed(64)) {
                    if (busy) {
                        return;
                    }
                    // Adding 2 modulo 3 steps backwards through 0, 1, 2. For example, 0 becomes 2
                    // and 2 becomes 1.
                    bossVelocity = (bossVelocity + 2) % 3;
                    needsRedraw = true;
                } else if (isPressed(4)) {
                    if (busy) {
                        return;
                    }
                    bossVelocity = (bossVelocity + 1) % 3;
                    needsRedraw = true;
                }
                if (isPressed(8192) && !fadeIn || isPressed(256)) {
                    if (isPressed(256) && (!autoMove || fadeIn)) {
                        if (bossY == -1) {
                            bossY = counterN;
                        } else if (bossY != counterN) {
                            boolean moved = false;
                            // When fadeIn is set, choosing a flagged bench slot (keyStates 1) as
                            // the target leaves the whole switch, so the 512 handling below is
                            // skipped too.
                            if (fadeIn && counterN >= 11 && keyStates[counterN - 11] == 1) {
                                break;
                            }
                            int allowed = 1;
                            // In modes 1 and 2 with fadeIn, a flagged bench slot may not trade
                            // places with a field slot in either direction.
                            if (mode == 1 || mode == 2 && fadeIn) {
                                if (bossY < 11) {
                                    if (counterN >= 11 && keyStates[counterN - 11] == 1) {
                                        allowed = 0;
                                    }
                                } else if (bossY >= 11 && counterN < 11 && keyStates[bossY - 11] == 1) {
                                    allowed = 0;
                                }
                            }
                            if (allowed != 0) {
                                moved = tryMoveCard(0, bossY, counterN);
                            }
                            // After a move in modes 1 and 2 outside fadeIn, the value 2 on a
                            // unit's chargeTicks and the flag 1 in keyStates are exchanged between
                            // the field index and the bench index of that move.
                            if (moved && (mode == 1 || mode == 2) && !fadeIn) {
                                if (bossY < 11) {
                                    if (counterN >= 11) {
                                        if (GameState.home.units[bossY].chargeTicks == 2) {
                                            keyStates[counterN - 11] = 1;
                                            GameState.home.units[bossY].chargeTicks = 0;
                                            syncRedCards(true, mode, difficulty);
                                        } else if (keyStates[counterN - 11] == 1) {
                                            keyStates[counterN - 11] = 0;
                                            GameState.home.units[bossY].chargeTicks = 2;
                                        }
                                    }
                                } else if (bossY >= 11) {
                                    if (GameState.home.units[counterN].chargeTicks == 2) {
                                        keyStates[bossY - 11] = 1;
                                        GameState.home.units[counterN].chargeTicks = 0;
                                    } else if (keyStates[bossY - 11] == 1) {
                                        keyStates[bossY - 11] = 0;
                                        GameState.home.units[counterN].chargeTicks = 2;
                                    }
                                }
                            }
                            // A bench slot records the moved field unit's blockTotal, clamped to
                            // 0..99, but only when paletteA for that field slot exceeds 10.
                            // Otherwise it records 0.
                            if (moved && counters2 != null) {
                                if (bossY < 11 && counterN >= 11) {
                                    if (paletteA[bossY] > 10) {
                                        counters2[counterN - 11] = clamp(GameState.home.units[bossY].blockTotal, 0, 99);
                                    } else {
                                        counters2[counterN - 11] = 0;
                                    }
                                } else if (bossY >= 11 && counterN < 11) {
                                    if (paletteA[counterN] > 10) {
                                        counters2[bossY - 11] = clamp(GameState.home.units[counterN].blockTotal, 0, 99);
                                    } else {
                                        counters2[bossY - 11] = 0;
                                    }
                                }
                            }
                            bossY = -1;
                            if (moved) {
                                playSong(3);
                                blinkCount = 10;
                            }
                        } else if (bossY == counterN) {
                            bossY = -1;
                            needsRedraw = true;
                        }
                        needsRedraw = true;
                    } else if (!(busy = hasRedCard(mode, difficulty) && !fadeIn && (mode == 1 || mode == 2))) {
                        gameState = 0;
                        bossY = -1;
                        cursorX = 0;
                        // Columns 5 and 6 of boardStates are zeroed for rows 0 to boardDim - 1,
                        // taken in groups of four. For example, boardDim 32 covers rows 0 to 31.
                        if (difficulty == 2 && boardSize >= 3 && !advancedMode) {
                            for (int j = 0; j < boardDim / 4; j++) {
                                for (int h = 0; h < 4; h++) {
                                    boardStates[(j << 2) + h][5] = 0;
                                    boardStates[(j << 2) + h][6] = 0;
                                }
                            }
                        }
                        try {
                            Thread.sleep(500L);
                        } catch (Exception exception) {}
                        setState(6);
                        bossVelocity = 0;
                    }
                }
                if (isPressed(512) && bossY > 0) {
                    bossY = -1;
                    needsRedraw = true;
                    return;
                }
                break;
            case 101:
                // bossHealth is used as the id of the screen that opened a shared screen such as
                // 102 or 139, so that screen knows where to go back to.
                bossHealth = 101;
                if (!inputLocked) {
                    if (isPressed(16)) {
                        counterO = wrapModulo(++counterO, bonusCounter);
                        counterN++;
                        // The menu has rows 0 to 4. Row 3 is skipped unless the device is wide and
                        // row 4 unless it is tall. Going down checks 3 before 4, so both can be
                        // skipped in one step. For example, on a device that is neither, pressing
                        // down from 2 passes 3, 4 and 5 and lands on 0.
                        if (!DisplaySetup.isCompact() && counterN == 3) {
                            counterN++;
                        }
                        if (!DisplaySetup.isLarge() && counterN == 4) {
                            counterN++;
                        }
                        if (counterN >= 5) {
                            counterN = 0;
                            return;
                        }
                        break;
                    }
                    if (isPressed(1)) {
                        counterO = wrapModulo(--counterO, bonusCounter);
                        // Going up checks 4 before 3, the reverse of going down. For example, on a
                        // device that is neither wide nor tall, pressing up from 0 passes 4 and 3
                        // and lands on 2.
                        if (--counterN < 0) {
                            counterN = 4;
                        }
                        if (!DisplaySetup.isLarge() && counterN == 4) {
                            counterN--;
                        }
                        if (!DisplaySetup.isCompact() && counterN == 3) {
                            counterN--;
                            return;
                        }
                        break;
                    }
                    // Confirming only locks input and notes barProgress. The chosen action runs
                    // once barProgress has moved more than 2 past that mark, which leaves time for
                    // the highlight to show.
                    if (isPressed(8448) && !inputLocked) {
                        needsRedraw = true;
                        inputLocked = true;
                        flashCounter = barProgress;
                        return;
                    }
                    break;
                }
                if (barProgress - flashCounter > 2) {
                    inputLocked = false;
                    levelCount = counterN;
                    menuFlag = false;
                    swapped = true;
                    trainingMatch = false;
                    if (counterN == 0) {
                        animating2 = true;
                        refresh = true;
                        changeState(103);
                        mode = 0;
                        return;
                    }
                    if (counterN == 1) {
                        changeState(146);
                        return;
                    }
                    if (counterN == 2) {
                        bossDying = false;
                        changeState(120);
                        listScroll = 0;
                        return;
                    }
                    if (counterN == 3) {
                        // free rendering resources before leaving the menu
                        try {
                            backgroundSprite.release();
                            backgroundSprite = null;
                            for (int i = 0; i < 22; i++) {
                                // Tile sheet 21 (21 + 528 = 549) is kept. Every other loaded sheet
                                // is released before switching screens.
                                if (i + 528 != 549 && SpriteSheet.instances[i] != null) {
                                    SpriteSheet.instances[i].release();
                                }
                            }
                            stopSong();
                            releaseResources();
                            System.gc();
                            Thread.sleep(200L);
                            Thread.yield();
                        } catch (Exception exception) {}
                        changeState(132);
                        DisplaySetup.setCaption("", 0);
                        return;
                    }
                    if (counterN == 4) {
                        try {
                            stopSong();
                            System.gc();
                            Thread.sleep(30L);
                        } catch (Exception exception1) {}
                        changeState(180);
                        DisplaySetup.applyConfig();
                        return;
                    }
                    if (counterN == 6) {
                        subOption = 1;
                        changeState(124);
                        playSong(3);
                        return;
                    }
                }
                break;
            case 102:
                if (isSupported()) {
                    return;
                }
                // From options only 4096 confirms. From other screens 256 or 8192 confirms.
                if (isPressed(256) && isPressed(256) && bossHealth != 120 || bossHealth != 120 && isPressed(8192) || bossHealth == 120 && isPressed(4096)) {
                    syncGame(true);
                    if (levelIndex == 2) {
                        levelIndex = randomRange(0, 1);
                    }
                    if (energy == 2) {
                        energy = randomRange(0, 1);
                    }
                    if (bonusLevel == 6) {
                        bonusLevel = randomRange(0, 6);
                    }
                    // The value 3 means random. Below a bonusMultiplier of 3 it always becomes 0.
                    // Otherwise a roll of 1 gives 1, a roll divisible by 5 gives 2, and anything
                    // else gives 0. A non-zero result pins a still-random energy to 1.
                    if (actionMode == 3) {
                        if (itemCount2 < 3) {
                            actionMode = 0;
                        } else {
                            int roll;
                            if ((actionMode = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0) != 0 && energy == 2) {
                                energy = 1;
                            }
                        }
                    }
                    if (energy == 2) {
                        energy = randomRange(0, 1);
                    }
                    if (bonusMultiplier == 5) {
                        // A random referee level is 0 half of the time, and a draw from 0 to 4
                        // otherwise.
                        bonusMultiplier = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
                    }
                    // kitChoice 0 to 3 packs two kit bits. Team 0 uses kitChoice / 2 and team 1
                    // uses kitChoice % 2. For example, 3 gives kits 1 and 1, and 1 gives kits 0
                    // and 1.
                    loadLevel(0, cardIds[0], kitChoice / 2);
                    loadLevel(1, cardIds[1], kitChoice % 2);
                    // Opened from the options screen, so the saved options cursor, row and column
                    // are restored on the way back.
                    if (bossHealth == 120) {
                        // The duration is in milliseconds. For example, a length of 3 gives 3 * 60
                        // * 1000 = 180000.
                        mapIndex = matchLengths[depthIndex] * 60 * 1000;
                        changeState(bossHealth);
                        upArrowPressed = true;
                        bossDying = true;
                        counterN = listScroll = savedOptionsCursor;
                        entryCount = attackFrames;
                        hitWidth = savedOptionsCol;
                        syncGame(true);
                        return;
                    }
                    if (mode == 0) {
                        tactic = 2;
                        attackLevel = 5;
                        defenseLevel = 5;
                        changeState(105);
                    } else {
                        changeState(103);
                    }
                    if (bonusPoints == 4) {
                        bonusPoints = randomRange(0, 3);
                    }
                    mapIndex = matchLengths[depthIndex] * 60 * 1000;
                    if (mode == 0) {
                        canRetry = canSwap = levelIndex == 0;
                        return;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    listScroll = 0;
                    if (bossHealth == 120) {
                        changeState(bossHealth);
                        return;
                    }
                    changeState(mode == 0 ? 104 : bossHealth);
                    return;
                }
                break;
            case 103:
                if (mode == 1 || mode == 2) {
                    if (isPressed(2048)) {
                        needsRedraw = true;
                        drawActive = false;
                        scrollX = 320;
                        if (drawActive) {
                            slotPicked = false;
                            counterP = -1;
                            counterN = 0;
                            counterR = 0;
                            counterQ = 0;
                        }
                    }
                    if (isPressed(8192)) {
                        needsRedraw = true;
                        // Once gold2 reaches boardDim every slot is filled, and the player's slot
                        // becomes cardIds[0].
                        if (frameCounter2 == boardDim) {
                            cardIds[0] = focusIndex;
                            changeState(difficulty > 2 ? 122 : 111);
                        } else {
                            // If nothing is placed yet, the pending team goes into a random slot
                            // first.
                            if (frameCounter2 == 0 && drawActive && !slotPicked) {
                                focusIndex = randomRange(0, boardDim - 1);
                                altCellData[focusIndex] = (byte) counterP;
                                frameCounter2++;
                            }
                            fillSlots(true, boardDim);
                            counterP = -1;
                            if (!drawActive) {
                                drawActive = true;
                                counterR = focusIndex;
                            }
                        }
                    }
                }
                if (!isPressed(256) && (!isPressed(8192) || mode != 0)) {
                    if (isPressed(4096)) {
                        drawActive = false;
                        needsRedraw = true;
                        if (animating2) {
                            running2 = true;
                            changeState(101);
                            return;
                        }
                        if (pickCount > 0) {
                            pickCount--;
                            // pickHistory keeps the row and column of pick k at 2k and 2k + 1.
                            // Backing out pops the last pick and reloads its kit.
                            cursorRow = pickHistory[pickCount << 1];
                            cameraCol = pickHistory[(pickCount << 1) + 1];
                            loadLevel(pickCount, chunkC[cursorRow][cameraCol], 0);
                            return;
                        }
                        if (trainingMatch) {
                            trainingMatch = false;
                            changeState(137);
                            return;
                        }
                        if (awaitingChoice) {
                            awaitingChoice = false;
                            changeState(131);
                            return;
                        }
                        changeState(mode == 0 ? 146 : 102);
                        return;
                    }
                    if (isPressed(85)) {
                        if (mode == 0) {
                            laDmg = softKeyLabel;
                            refresh = true;
                        }
                        if (drawActive) {
                            if (difficulty <= 2) {
                                // Up to difficulty 2, counterN moves over boardDim / 4 rows of
                                // four without wrapping, and counterR is that row's first slot.
                                // For example, boardDim 16 gives rows 0 to 3.
                                counterR = (counterN = adjustIndex(64, 4, counterN, boardDim >> 2, false)) << 2;
                                counterQ = adjustIndex(1, 16, counterQ, 4, true);
                                return;
                            }
                            counterN = adjustIndex(64, 4, counterN, 2, true);
                            if (isPressed(68)) {
                                counterR = counterN * (boardDim >> 1) + counterR % (boardDim >> 1);
                            }
                            if (isPressed(1) && counterR == counterQ + counterN * (boardDim >> 1)) {
                                if (--counterR < counterN * (boardDim >> 1)) {
                                    counterR = (counterN + 1) * (boardDim >> 1) - 1;
                                }
                            } else if (isPressed(16) && (counterR == counterQ + counterN * (boardDim >> 1) - 3 || counterR == counterQ + counterN * (boardDim >> 1) + 13)
                                    && ++counterR > (counterN + 1) * (boardDim >> 1) - 1) {
                                counterR = counterN * (boardDim >> 1);
                            }
                            counterQ = adjustIndex(1, 16, counterQ, boardDim >> 1, true);
                            return;
                        }
                        if (pickCount < 2) {
                            needsRedraw = true;
                            return;
                        }
                        break;
                    }
                    if (isPressed(130) && pickCount < 2 && gridColMax - teamRangeStart > 7) {
                        needsRedraw = true;
                        laDmg = softKeyLabel;
                        if (isPressed(2)) {
                            // Teams are grouped in blocks of 8 columns. Left and right jump a
                            // whole block, wrap within teamRangeStart to teamRangeEnd, and skip
                            // blocks whose row 0 is -1. At least one block in the range must have
                            // a team in row 0, or this loop never ends.
                            if ((cameraCol = teamColumn + 8) > gridColMax) {
                                cameraCol = teamRangeStart;
                            }
                            cursorRow = 0;
                            while (chunkC[cursorRow][cameraCol] == -1) {
                                if ((cameraCol += 8) > gridColMax) {
                                    cameraCol = teamRangeStart;
                                }
                            }
                        } else if (isPressed(128)) {
                            if ((cameraCol = teamColumn - 8) < teamRangeStart) {
                                cameraCol = gridColMax - 7;
                            }
                            cursorRow = 0;
                            while (chunkC[cursorRow][cameraCol] == -1) {
                                if ((cameraCol -= 8) < teamRangeStart) {
                                    cameraCol = gridColMax - 8;
                                }
                            }
                        }
                        teamColumn = cameraCol;
                        if (animating2) {
                            loadLevel(0, chunkC[cursorRow][cameraCol], 0);
                            cardIds[0] = chunkC[cursorRow][cameraCol];
                            return;
                        }
                        loadLevel(pickCount, chunkC[cursorRow][cameraCol], 0);
                        cardIds[pickCount] = chunkC[cursorRow][cameraCol];
                        return;
                    }
                    break;
                }
                needsRedraw = true;
                if (animating2 && !isUnlocked(chunkC[cursorRow][cameraCol])) {
                    animating2 = true;
                    prepareQuickMatch();
                    gameState = 0;
                    resetTeamSlot(0);
                    resetTeamSlot(1);
                    depthIndex = 0;
                    canSwap = true;
                    canRetry = true;
                    levelIndex = 1;
                    energy = 0;
                    bonusPoints = 0;
                    hasOption = true;
                    bonusMultiplier = 0;
                    bonusLevel = 6;
                    actionMode = 0;
                    tactic = 2;
                    defenseLevel = 5;
                    attackLevel = 5;
                    try {
                        Thread.sleep(500L);
                        stopSong();
                    } catch (Exception exception) {}
                    setState(6);
                } else if (mode != 1 && mode != 2) {
                    if (!isUnlocked(chunkC[cursorRow][cameraCol])) {
                        pickHistory[pickCount << 1] = cursorRow;
                        pickHistory[(pickCount << 1) + 1] = cameraCol;
                        cardIds[pickCount] = chunkC[cursorRow][cameraCol];
                        if (pickCount == 0) {
                            if (gameState != 2 && gameState != 2) {
                                pickCount++;
                                // Rounding down to a multiple of 8 gives the block start. For
                                // example, column 19 becomes 16.
                                teamColumn = cameraCol >> 3 << 3;
                                cursorRow = 0;
                                // The second team defaults to the first team of the same block, or
                                // the next column when that team is already the first pick.
                                cameraCol = (cameraCol = teamColumn) + (cardIds[0] == chunkC[cursorRow][cameraCol] ? 1 : 0);
                                pickHistory[2] = cursorRow;
                                pickHistory[3] = cameraCol;
                                cardIds[1] = chunkC[cursorRow][cameraCol];
                                loadLevel(pickCount, cardIds[1], 0);
                            }
                            if (mode == 0) {
                                laDmg = softKeyLabel;
                                refresh = true;
                            }
                        } else {
                            kitChoice = 1;
                            loadLevel(0, cardIds[0], kitChoice / 2);
                            loadLevel(1, cardIds[1], kitChoice % 2);
                            // When both teams would wear the same kit, team 1 is moved to its kit
                            // 1, so kitChoice 1 means kit 0 against kit 1.
                            if (chunkY[0] == chunkY[1]) {
                                kitChoice = 1;
                                loadLevel(1, cardIds[1], 1);
                            }
                            changeState(104);
                        }
                    }
                } else {
                    // Draw slots are numbered counterN * j + counterQ, where j is 4 columns up to
                    // difficulty 2 and boardDim / 2 beyond that.
                    int j = difficulty <= 2 ? 4 : boardDim >> 1;
                    if (drawActive) {
                        if (counterP == -1) {
                            counterP = counterN * j + counterQ;
                            slotPicked = true;
                        } else if (counterP != counterN * j + counterQ && slotPicked) {
                            if (bossEntering) {
                                swapSlots((byte) counterP, (byte) (counterN * j + counterQ));
                                counterP = -1;
                                bossEntering = false;
                                slotPicked = false;
                                blinkCount = 10;
                            }
                        } else if (counterP == counterN * j + counterQ) {
                            counterP = -1;
                        }
                    } else {
                        drawActive = true;
                        counterP = chunkC[cursorRow][cameraCol];
                        counterN = 0;
                        slotPicked = false;
                        int i;
                        // This finds the first free draw slot, marked -1 in altCellData, and
                        // places the chosen team there. When no slot is free, nothing is placed.
                        for (i = 0; i < boardDim && altCellData[i] != -1; i++) {}
                        if (i != boardDim) {
                            swapSlots((byte) counterP, (byte) i);
                            counterN = i / j;
                            counterQ = i % j;
                            if (j > 4) {
                                counterR = counterQ;
                            }
                        }
                    }
                    refreshDraw();
                }
                if (gameState == 2 && !isUnlocked(chunkC[cursorRow][cameraCol])) {
                    awaitingChoice = false;
                    setState(6);
                    return;
                }
                break;
            case 104:
                if (isPressed(8448)) {
                    highlightColor = 4474111;
                    textColor = 16776960;
                    shadowColor = darkenColor(16776960);
                    if (trainingMatch) {
                        gameState = 0;
                        selectedIndex = randomRange(0, 1);
                        setState(6);
                    } else if (mode == 0) {
                        changeState(102);
                    } else {
                        tactic = 2;
                        attackLevel = 5;
                        defenseLevel = 5;
                        changeState(105);
                    }
                    for (int j = 0; j < 32; j++) {
                        // Masking with 0xF fills both 32-entry tables with 0 to 15 twice. For
                        // example, index 17 gets 1.
                        paletteA[j] = colorMapB[j] = (byte) (j & 0xF);
                    }
                    for (int j = 0; j < discardOrder.length; j++) {
                        discardOrder[j] = -1;
                    }
                    headerBytes[0] = currentData[0] = 3;
                    headerBytes[1] = currentData[1] = 3;
                    return;
                }
                if (isPressed(4096)) {
                    if (mode == 0) {
                        changeState(103);
                        return;
                    }
                    if (mode != 1 && mode != 2) {
                        break;
                    }
                    changeState(116);
                    return;
                }
                if (isPressed(68)) {
                    playSong(14);
                    int next;
                    if (isPressed(64)) {
                        next = kitChoice - 1;
                        kitChoice = next;
                    } else {
                        next = kitChoice + 1;
                        kitChoice = next;
                    }
                    kitChoice = wrapModulo(next, 4);
                    // In cup modes cardIds hold draw slots, so the team id is read through
                    // altCellData.
                    loadLevel(0, mode == 0 ? cardIds[0] : (int) altCellData[cardIds[0]], kitChoice / 2);
                    loadLevel(1, mode == 0 ? cardIds[1] : (int) altCellData[cardIds[1]], kitChoice % 2);
                    return;
                }
                break;
            case 105:
                {
                    if (isPressed(2048)) {
                        showHints = !showHints;
                    }
                    GameState team = GameState.home;
                    if (isPressed(12544)) {
                        if (tactic == 2) {
                            team.targetX = pressX;
                            team.targetY = pressY;
                        } else {
                            // Shift binds looser than subtraction, so this is (5 - attackLevel) *
                            // 2. For example, attack 7 gives -4, and defence 3 gives (3 - 5) * 2 =
                            // -4.
                            team.targetX = 5 - attackLevel << 1;
                            team.targetY = defenseLevel - 5 << 1;
                        }
                        if (isPressed(8448) && !fadeIn) {
                            changeState(fadeIn ? 3 : 51);
                            if (!fadeIn) {
                                autoMove = true;
                            }
                        } else if (isPressed(4096)) {
                            if (fadeIn) {
                                changeState(3);
                            } else if (mode != 0) {
                                bossHealth = 105;
                                changeState(139);
                            } else if (mode == 0) {
                                changeState(102);
                            } else {
                                changeState(104);
                            }
                        }
                    }
                    if (counterN == 0) {
                        if (isPressed(68)) {
                            int next;
                            if (isPressed(4)) {
                                next = formationIndex + 1;
                                formationIndex = next;
                            } else {
                                next = formationIndex - 1;
                                formationIndex = next;
                            }
                            formationIndex = wrapModulo(next, goalEventCount);
                            team.setFormation(formationIndex);
                            needsRedraw = true;
                        }
                    } else if (counterN == 1) {
                        // Tactics 0 to 4 split 10 points between defence and attack: 10/0, 7/3,
                        // 5/5, 3/7 and 0/10.
                        if ((tactic = adjustIndex(64, 4, tactic, 5, true)) == 4) {
                            defenseLevel = 0;
                            attackLevel = 10;
                        } else if (tactic == 3) {
                            defenseLevel = 3;
                            attackLevel = 7;
                        } else if (tactic == 2) {
                            attackLevel = 5;
                            defenseLevel = 5;
                        } else if (tactic == 1) {
                            defenseLevel = 7;
                            attackLevel = 3;
                        } else if (tactic == 0) {
                            defenseLevel = 10;
                            attackLevel = 0;
                        }
                    }
                    counterN = adjustIndex(1, 16, counterN, 2, true);
                    return;
                }
            case 106:
                // resultPending makes this bookkeeping run once per result. Half time (matchPhase
                // 1) and mode 0 skip it.
                if (resultPending && gameMode3 != 1 && mode != 0) {
                    resultPending = false;
                    // The result weight is 3 for a win, 2 for a draw and 1 for a loss. It also
                    // picks the colorTable counter below.
                    if (GameState.home.score > GameState.away.score) {
                        baseWeight = 3;
                    } else if (GameState.home.score == GameState.away.score) {
                        baseWeight = 2;
                    } else {
                        baseWeight = 1;
                    }
                    if (history == null) {
                        history = new byte[10];
                    }
                    for (int i = 0; i < 10; i++) {
                        if (boardSize == 0) {
                            history[i] = (byte) (randomRange(-1, 1) * 100);
                        } else {
                            byte b2 = (byte) randomRange(-1, 1);
                            // This keeps a running average over rounds of random -100, 0 or 100
                            // draws, weighted by how many rounds have been played. For example,
                            // with boardSize 3, an old value of 40 and a draw of 1, the result is
                            // (100 + 120) / 4 = 55. The result stays within -100 to 100.
                            history[i] = (byte) ((b2 * 100 + history[i] * boardSize) / (boardSize + 1));
                        }
                    }
                    // colorTable holds three counters per team. The index 3 * id + 3 - baseWeight
                    // adds 0 for a win, 1 for a draw and 2 for a loss.
                    if (colorTable[3 * altCellData[cardIds[0]] + 3 - baseWeight] < 255) {
                        colorTable[3 * altCellData[cardIds[0]] + 3 - baseWeight]++;
                    }
                    if (mode == 1) {
                        computePairs();
                        if (difficulty == 2) {
                            if (boardSize == 0 && advancedMode) {
                                boardSize += 3;
                                advancedMode = false;
                            } else if (boardSize != 2 && (boardSize >= 2 || boardSize < 0 || !advancedMode)) {
                                if (boardSize > 2 && boardSize < 6 && !advancedMode) {
                                    advancedMode = true;
                                } else {
                                    boardSize++;
                                    advancedMode = false;
                                }
                            } else {
                                if (advancedMode) {
                                    boardSize--;
                                }
                                advancedMode = true;
                            }
                        } else {
                            boardSize++;
                        }
                        // With gemTimer 1, round 3 is passed over.
                        if (boardSize == 3 && gemTimer == 1) {
                            boardSize++;
                        }
                        // Progress is saved only before round 7 and when there is no bonus.
                        if (boardSize < 7 && !hasBonus) {
                            syncSave(true, "cl_sav" + difficulty);
                        }
                    } else {
                        boardSize++;
                        updateLeagueTable();
                        syncSave(true, "cl_sav" + difficulty);
                    }
                }
                if (isPressed(8448)) {
                    showStats = false;
                    gemX = 0;
                    // At half time the kickoff side and both teams' animation flags flip before
                    // play restarts.
                    if (gameMode3 == 1) {
                        GameState.restartSide = 1 - GameState.restartSide;
                        GameState.home.human = !GameState.home.human;
                        GameState.away.human = !GameState.away.human;
                        setState(4);
                        GameState.restart(2, GameState.restartSide, 0, 1536);
                        startPeriod();
                        return;
                    }
                    if (mode == 0) {
                        changeState(101);
                        // In mode 0, cardIds already hold team ids, so the counters are indexed
                        // directly rather than through altCellData.
                        if (GameState.home.score > GameState.away.score && colorTable[3 * cardIds[0]] < 255) {
                            colorTable[3 * cardIds[0]]++;
                        } else if (GameState.home.score == GameState.away.score && colorTable[3 * cardIds[0] + 1] < 255) {
                            colorTable[3 * cardIds[0] + 1]++;
                        } else if (colorTable[3 * cardIds[0] + 2] < 255) {
                            colorTable[3 * cardIds[0] + 2]++;
                        }
                    }
                    if (mode == 1) {
                        changeState(115);
                    } else if (mode == 2) {
                        changeState(122);
                    } else {
                        changeState(101);
                        try {
                            Thread.sleep(500L);
                            stopSong();
                        } catch (Exception exception) {}
                        playSong(12);
                    }
                    syncGame(true);
                }
                if (isPressed(2048) && !trainingMatch && gameMode3 != 1) {
                    showStats = !showStats;
                    animTick2 = 0;
                    if (backgroundImage == null || arrowImage == null) {
                        buildIcons();
                    }
                }
                if (showStats) {
                    gemX = adjustIndex(4, 4, gemX, 2, true);
                    if (isPressed(4)) {
                        animTick2 = 0;
                        return;
                    }
                }
                break;
            case 110:
                counterN = adjustIndex(1, 16, counterN, 2, true);
                if (isPressed(4096)) {
                    if (clearBonus == 0 && mode == 1 && difficulty == 1) {
                        changeState(137);
                    } else {
                        changeState(129);
                    }
                    difficulty = 0;
                    return;
                }
                if (isPressed(8448)) {
                    if (counterN == 0) {
                        if (difficulty <= 2) {
                            // With a saved run in progress (boardSize >= 0), the confirm screen
                            // 139 is shown first, with 110 as its return screen.
                            if (hasCheckpoint && boardSize >= 0) {
                                changeState(139);
                                bossHealth = 110;
                            } else {
                                // Difficulty 1 plays on 16 cells and the others on 32.
                                boardDim = difficulty == 1 ? 16 : 32;
                                resetBoardState();
                                knockoutStage = false;
                                advancedMode = false;
                                changeState(123);
                            }
                        } else if (hasCheckpoint && boardSize >= 0) {
                            changeState(139);
                            bossHealth = 110;
                        } else {
                            showExtraInfo = true;
                            cupStage = 3;
                            // gemTimer 0 gives 32 cells and gemTimer 1 gives 16.
                            boardDim = 32 - (gemTimer << 4);
                            allocPairGrid();
                            clearOwners();
                            resetCells();
                            buildPairTable2();
                            changeState(123);
                        }
                        bossHealth = 110;
                        cupStarted = true;
                        cupStage = 3;
                        clearScoreArrays();
                        return;
                    }
                    if (hasCheckpoint && boardSize >= 0) {
                        changeState(114);
                        loadLevel(0, altCellData[focusIndex], 0);
                        if (mode != 1 && mode != 2) {
                            break;
                        }
                        syncRedCards(false, mode, difficulty);
                        for (int j = 0; j < 11; j++) {
                            GameState.home.units[j].chargeTicks = getRedCard(j, mode, difficulty);
                        }
                    }
                }
                break;
            case 111:
                if (boardSize == 0) {
                    // In round 0 the opponent is the neighbouring slot of the pair. For example,
                    // slot 5 meets 4 and slot 6 meets 7.
                    historyCount = focusIndex + (focusIndex % 2 == 0 ? 1 : -1);
                } else if (boardSize == 1) {
                    // In round 1 the opponent is two slots away inside the same group of four. For
                    // example, slot 1 meets 3 and slot 2 meets 0.
                    if (focusIndex % 4 / 2 == 0) {
                        historyCount = (byte) (focusIndex + 2);
                    } else {
                        historyCount = (byte) (focusIndex - 2);
                    }
                } else if (boardSize == 2) {
                    // In round 2 the opponent is the mirror slot inside the group of four. For
                    // example, slot 5 gives 4 + 3 - 1 = 6.
                    historyCount = (byte) ((focusIndex >> 2 << 2) + 3 - focusIndex % 4);
                } else if (boardSize < 7) {
                    if (hasBonus && (difficulty != 2 || difficulty == 2 && !advancedMode)) {
                        changeState(112);
                        return;
                    }
                    int j;
                    // Rounds 3 to 6 look the opponent up in adjacencyTable. The block for this
                    // round starts at adjacencyOffsets[boardSize - 3] and holds pairCounts[7 -
                    // boardSize] entries, stored as neighbouring pairs. The scan stops at the
                    // entry equal to focusIndex, so focusIndex must be present in that block.
                    for (j = 0; j < adjacencyCounts[7 - boardSize] && adjacencyTable[adjacencyOffsets[boardSize - 3] + j] != focusIndex; j++) {}
                    // The opponent is the other half of the pair. An even position takes the next
                    // entry and an odd position takes the previous one.
                    historyCount = adjacencyTable[adjacencyOffsets[boardSize - 3] + j + (j % 2 == 0 ? 1 : -1)];
                } else if (boardSize == 8) {
                    if (baseWeight == 1) {
                        changeState(112);
                        return;
                    }
                    // A boardSize of -1 marks a finished run. The checks of the form
                    // "hasCheckpoint && boardSize >= 0" then no longer offer to resume it.
                    boardSize = -1;
                    changeState(113);
                    saveSlot();
                    syncSave(true, "cl_sav" + difficulty);
                    syncGame(true);
                    return;
                }
                cardIds[1] = historyCount;
                loadLevel(1, altCellData[cardIds[1]], 0);
                changeState(114);
                return;
            case 112:
                if (isPressed(8448)) {
                    running2 = true;
                    changeState(101);
                    return;
                }
                break;
            case 113:
                if (isPressed(8192)) {
                    // The first press only arms the confirmation, and the second press records the
                    // trophy.
                    if (confirmPending) {
                        int slot;
                        resumeIndex = slot = difficulty;
                        // Each difficulty owns two trophy bytes: a set flag, then the team id. For
                        // example, difficulty 2 writes entries 4 and 5.
                        iconTable[slot << 1] = 1;
                        iconTable[(slot << 1) + 1] = altCellData[cardIds[0]];
                        changeState(difficulty <= 2 ? 101 : 123);
                        bankImage = null;
                        confirmPending = false;
                    } else {
                        confirmPending = true;
                    }
                    resetPending();
                    clearInputState();
                    highlighted = false;
                    return;
                }
                break;
            case 114:
            case 126:
                if (isPressed(2048) && (boardSize > 0 || advancedMode)) {
                    playSong(14);
                    // The page cycles 0 to 3, and the banner shows on every page but 0. This is
                    // only available after round 0 or in advanced mode.
                    gold2 = ++gold2 % 4;
                    counterQ = 0;
                    if (gold2 == 0) {
                        bannerShown = false;
                    } else {
                        bannerShown = true;
                    }
                }
                if (isPressed(8448)) {
                    if (screenId == 114) {
                        if (mode == 1) {
                            // Swaps and retries open up from round 3, with extra conditions on
                            // difficulty 2.
                            canSwap = canRetry = boardSize > 2 && (difficulty != 2 || advancedMode || boardSize == 6);
                            if (boardSize == 7) {
                                boardSize++;
                                changeState(111);
                            } else {
                                changeState(116);
                                prepareCupRound();
                                knockoutStage = boardSize >= 3;
                            }
                        } else if (boardSize == (boardDim >> 1) - 1) {
                            boardSize++;
                            changeState(122);
                        } else {
                            changeState(116);
                            scoreCells();
                        }
                        // The sides follow homeSide, and the right side is always the other one.
                        GameState.leftTeam = swapped ? 0 : 1;
                        GameState.rightTeam = 1 - GameState.leftTeam;
                    } else {
                        gold2 = 0;
                        changeState(hasBonus ? 112 : 111);
                    }
                } else if (isPressed(4096) && screenId == 114) {
                    changeState(110);
                }
                if (gold2 > 0) {
                    if (isPressed(1)) {
                        playSong(14);
                        counterQ = counterQ <= 0 ? 6 : --counterQ;
                        return;
                    }
                    if (isPressed(16)) {
                        playSong(14);
                        counterQ = counterQ >= 6 ? 0 : ++counterQ;
                        return;
                    }
                    break;
                }
                if (mode == 1) {
                    counterN = adjustIndex(64, 4, counterN, boardDim >> 2, false);
                    return;
                }
                counterN = adjustIndex(64, 4, counterN, 2, true);
                counterQ = adjustIndex(1, 16, counterQ, (boardDim >> 1) - 3, true);
                return;
            case 115:
                if (isPressed(8448)) {
                    counterN = 0;
                    if (boardSize == 3 + gemTimer % 2 && mode == 1 && !advancedMode) {
                        changeState(126);
                        return;
                    }
                    try {
                        if (hasBonus && (difficulty == 1 || difficulty == 0)) {
                            RecordStore.deleteRecordStore("cl_sav" + difficulty);
                        }
                    } catch (Exception exception) {}
                    changeState(mode == 1 ? 111 : 114);
                    return;
                }
                break;
            case 116:
                if (isPressed(4096)) {
                    changeState(114);
                    return;
                }
                if (isPressed(8448)) {
                    bonusPoints = randomRange(0, 3);
                    bonusLevel = randomRange(0, 6);
                    int i;
                    energy = (actionMode = (i = randomRange(0, 9)) == 1 ? 1 : i % 5 == 0 ? 2 : 0) > 0 ? 1 : 0;
                    changeState(104);
                    return;
                }
                break;
            case 119:
                if (isPressed(4096)) {
                    message = null;
                    changeState(120);
                    upArrowPressed = true;
                    bossDying = true;
                    counterN = listScroll = savedOptionsCursor;
                    return;
                }
                break;
            case 120:
                {
                    // n is 1 during a match or training. That shortens the list and shifts k by 3,
                    // so k names the same option either way. For example, with fadeIn and n = 1,
                    // counterN 0 and 1 give k 3 and 4.
                    int n = gameState != 2 && gameState != 6 && !trainingMatch ? 0 : 1;
                    int k = counterN = adjustIndex(1, 16, counterN, fadeIn ? n != 0 ? 2 : 6 : 8, true);
                    if (gameState == 2 || gameState == 6 || trainingMatch) {
                        k += 3;
                    }
                    if (isPressed(68)) {
                        if (k == 0) {
                            hasOption = !hasOption;
                        } else if (k == 1) {
                            isKeyboardVisible = !isKeyboardVisible;
                        } else if (k == 2) {
                            isKeyboardCaps = !isKeyboardCaps;
                        } else if (k == 3) {
                            // checkedA is toggled inside the test. Turning it off stops the music,
                            // and turning it on restarts the current song.
                            if (!(checkedA = !checkedA)) {
                                try {
                                    stopSong();
                                } catch (Exception e) {
                                }
                            } else if (altMusic) {
                                playSong(16);
                            } else {
                                playSong(12);
                            }
                        } else if (k == 4) {
                            // checkedB is toggled inside the test. Turning it on stops the music,
                            // and the click sound plays either way.
                            if (checkedB = !checkedB) {
                                try {
                                    stopSong();
                                } catch (Exception e) {
                                }
                            }
                            playSong(3);
                        }
                        syncGame(true);
                    }
                    if (isPressed(8448) && k > 4 || isPressed(8448) && n != 0) {
                        syncGame(true);
                        if (bossHealth == 3) {
                            if (k < 5 && n == 0) {
                                changeState(fadeIn ? 3 : 101);
                            } else if (k == 5) {
                                savedOptionsCursor = listScroll;
                                playSong(3);
                                changeState(121);
                            }
                        } else if (k < 5 && n == 0) {
                            changeState(fadeIn ? 3 : 101);
                        } else if (k == 5) {
                            playSong(3);
                            savedOptionsCursor = listScroll;
                            changeState(148);
                        } else if (k == 6) {
                            savedOptionsCursor = listScroll;
                            playSong(3);
                            changeState(121);
                        }
                        if (n != 0 && counterN == 1) {
                            savedOptionsCursor = listScroll;
                            playSong(3);
                            changeState(121);
                        } else if (k == 7) {
                            savedOptionsCursor = listScroll;
                            attackFrames = entryCount;
                            savedOptionsCol = hitWidth;
                            playSong(3);
                            changeState(102);
                            bossHealth = 120;
                        } else if (k == 8) {
                            savedOptionsCursor = listScroll;
                            playSong(3);
                            changeState(119);
                            infoPage = 2;
                        }
                    }
                    if (isPressed(4096)) {
                        syncGame(true);
                        listScroll = 0;
                        if (fadeIn) {
                            changeState(3);
                            return;
                        }
                        running2 = true;
                        changeState(101);
                        running2 = true;
                        return;
                    }
                    break;
                }
            case 121:
                if (isPressed(4096)) {
                    changeState(120);
                    upArrowPressed = true;
                    bossDying = true;
                    counterN = listScroll = savedOptionsCursor;
                    return;
                }
                break;
            case 122:
                // When the group stage ends, bracket entries 14 and 17, and 15 and 16, swap their
                // teams. The player's team then has to be found again because its slot may have
                // moved.
                if (boardSize == boardDim >> 1) {
                    buildPairTable();
                    byte c = altCellData[cornerIndices[14]];
                    byte c2 = altCellData[cornerIndices[15]];
                    byte c3 = altCellData[focusIndex];
                    altCellData[cornerIndices[14]] = altCellData[cornerIndices[17]];
                    altCellData[cornerIndices[15]] = altCellData[cornerIndices[16]];
                    altCellData[cornerIndices[17]] = c;
                    altCellData[cornerIndices[16]] = c2;
                    for (int i = 0; i < boardDim; ++i) {
                        if (c3 == altCellData[i]) {
                            cardIds[0] = i;
                            focusIndex = i;
                            break;
                        }
                    }
                    clearScoreArrays();
                    resetCells();
                    boardSize = 0;
                    cupStage = 0;
                    showExtraInfo = false;
                    cupStarted = false;
                    // lastIndex decides the next stage: 0 finishes the run, 14 or 15 set cupStage
                    // -1, and 16 or 17 set cupStage 2.
                    if (lastIndex == 0) {
                        cupStage = 1;
                        changeState(113);
                        saveSlot();
                        return;
                    }
                    if (lastIndex == 14 || lastIndex == 15) {
                        cupStage = -1;
                    }
                    if (lastIndex == 16 || lastIndex == 17) {
                        cupStage = 2;
                    }
                    changeState(123);
                    return;
                }
                if (boardSize == 0) {
                    scoreCells();
                    changeState(114);
                    return;
                }
                buildPairTable();
                changeState(115);
                return;
            case 124:
                if (isPressed(8448)) {
                    if (counterN == 0) {
                        // cursorOffset 0 restarts the round, and any other value exits.
                        if (subOption == 0) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex4) {}
                            resetRound();
                            for (int k = 0; k < 32; ++k) {
                                paletteA[k] = (byte) (k % 16);
                                if (k < discardOrder.length) {
                                    discardOrder[k] = -1;
                                }
                            }
                            int previousState = gameState;
                            nextState = 101;
                            fadeIn = false;
                            fadeOut = false;
                        } else {
                            shutdown();
                        }
                    } else {
                        // Any answer other than the first returns to where the dialog came from.
                        changeState(fadeIn ? 3 : 101);
                    }
                }
                counterN = adjustIndex(1, 16, counterN, 2, true);
                break;
            case 125:
                if (isPressed(4352)) {
                    bankImage = null;
                    return;
                }
                break;
            case 129:
                counterN = adjustIndex(1, 16, counterN, clearBonus == 0 ? 3 : 2, true);
                if (isPressed(8448)) {
                    boardSize = 0;
                    if (clearBonus == 0) {
                        mode = 1;
                        difficulty = counterN;
                        gemTimer = 0;
                    } else {
                        gemTimer = 0;
                        // The second selector offsets difficulty by 3, so its choices follow those
                        // of the first.
                        difficulty = counterN + 3;
                        if (counterN == -1) {
                            mode = 1;
                        } else {
                            mode = 2;
                            boardDim = 32;
                            lastIndex = 0;
                            allocPairGrid();
                        }
                    }
                    // The flag is cleared before loading, so a missing save leaves it false. There
                    // is one record store per difficulty.
                    hasCheckpoint = false;
                    syncSave(false, "cl_sav" + difficulty);
                    if (hasCheckpoint && boardSize >= 0) {
                        changeState(110);
                    } else {
                        boardDim = 32;
                        if (difficulty <= 2) {
                            boardDim = difficulty == 1 ? 16 : 32;
                            resetBoardState();
                            knockoutStage = false;
                            advancedMode = false;
                        } else {
                            showExtraInfo = true;
                            cupStage = 3;
                            // gemTimer 0 gives 32 cells and gemTimer 1 gives 16.
                            boardDim = 32 - (gemTimer << 4);
                            allocPairGrid();
                            clearOwners();
                            resetCells();
                            buildPairTable2();
                        }
                        changeState(123);
                        cupStage = 3;
                        cupStarted = true;
                        cupStage = 3;
                        clearScoreArrays();
                    }
                }
                if (isPressed(4096)) {
                    difficulty = 0;
                    changeState(137);
                    return;
                }
                break;
            case 131:
                gameState = 0;
                awaitingChoice = false;
                if (isPressed(8448)) {
                    loadLevel(0, 1, 0);
                    loadLevel(1, 1, 1);
                    if (counterN == 1) {
                        awaitingChoice = true;
                        gameState = 2;
                        drawnTop = true;
                        hasOption = false;
                        changeState(103);
                    } else {
                        awaitingChoice = false;
                        gameState = 6;
                        drawnTop = true;
                        GameState.matchType = counterN;
                        levelCount = 3;
                        setState(6);
                    }
                    selectedIndex = randomRange(0, 1);
                    // Team.turnState is 2 for match type 0 and 1 otherwise.
                    if (GameState.matchType == 0) {
                        GameState.turnState = 2;
                        return;
                    }
                    GameState.turnState = 1;
                    return;
                }
                if (isPressed(4096)) {
                    awaitingChoice = false;
                    changeState(137);
                    return;
                }
                break;
            case 137:
                if (isPressed(16)) {
                    counterN = wrapModulo(++counterN, 5);
                    return;
                }
                if (isPressed(1)) {
                    counterN = wrapModulo(--counterN, 5);
                    return;
                }
                if (isPressed(8448)) {
                    trainingMatch = false;
                    menuFlag = false;
                    swapped = true;
                    if (counterN == 0) {
                        boardSize = 0;
                        clearBonus = 0;
                        mode = 1;
                        difficulty = 1;
                        // difficulty was just set to 1, so gemTimer is always 1 here and the board
                        // below is 16 cells.
                        gemTimer = ((difficulty == 1) ? 1 : 0);
                        hasCheckpoint = false;
                        syncSave(false, "cl_sav" + difficulty);
                        if (hasCheckpoint && boardSize >= 0) {
                            changeState(110);
                            return;
                        }
                        boardDim = 32;
                        if (difficulty <= 2) {
                            boardDim = difficulty == 1 ? 16 : 32;
                            resetBoardState();
                            knockoutStage = false;
                            advancedMode = false;
                        } else {
                            showExtraInfo = true;
                            cupStage = 3;
                            boardDim = 32 - (gemTimer << 4);
                            allocPairGrid();
                            clearOwners();
                            resetCells();
                            buildPairTable2();
                        }
                        changeState(123);
                        cupStage = 3;
                        cupStarted = true;
                        return;
                    }
                    if (counterN == 1) {
                        clearBonus = 0;
                        changeState(129);
                        return;
                    }
                    if (counterN == 4) {
                        mode = 0;
                        changeState(131);
                        return;
                    }
                    if (counterN == 2) {
                        boardSize = 0;
                        mode = 2;
                        canSwap = false;
                        canRetry = false;
                        clearBonus = 1;
                        changeState(129);
                        return;
                    }
                    if (counterN == 3) {
                        trainingMatch = true;
                        mode = 0;
                        mapIndex = matchLengths[0] * 60 * 1000;
                        canSwap = true;
                        canRetry = true;
                        changeState(103);
                        levelCount = 3;
                        return;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    difficulty = 0;
                    changeState(146);
                    return;
                }
                break;
            case 139:
                if (isPressed(8448)) {
                    if (counterN == 0) {
                        // An unlock costs 3000 credits and flips bit unlockIndex of unlockMask.
                        // Both values are stored straight away.
                        if (bossHealth == 147) {
                            highlighted = true;
                            score -= 3000;
                            unlockMask ^= 1 << cashReward;
                            contentDirty = true;
                            repaintFrames = 2;
                            syncUnlocks(true);
                            syncCash(true);
                            playSong(3);
                            changeState(147);
                        } else if (bossHealth == 3) {
                            // A title of null or "0" means no platform request is made.
                            if (title != null && !title.equals("0")) {
                                try {
                                    stopSong();
                                    ((MIDlet) GloftRF14.instance).platformRequest(title);
                                    shutdown();
                                } catch (Exception ex5) {}
                            }
                        } else {
                            // A new run discards the stored progress for this difficulty before
                            // the draw screen.
                            if (bossHealth == 110) {
                                clearCards(mode, difficulty);
                                syncRedCards(true, mode, difficulty);
                                boardDim = difficulty == 1 ? 16 : 32;
                                resetBoardState();
                                knockoutStage = false;
                                advancedMode = false;
                                try {
                                    if (difficulty == 0) {
                                        RecordStore.deleteRecordStore("cl_sav" + difficulty);
                                    } else {
                                        RecordStore.deleteRecordStore("cl_sav" + difficulty);
                                    }
                                } catch (Exception ex6) {}
                                changeState(123);
                                return;
                            }
                            if (difficulty == 2 && boardSize >= 3 && !advancedMode) {
                                for (int k = 0; k < boardDim / 4; ++k) {
                                    for (int n = 0; n < 4; ++n) {
                                        boardStates[(k << 2) + n][5] = 0;
                                        boardStates[(k << 2) + n][6] = 0;
                                    }
                                }
                            }
                            clearCards(mode, difficulty);
                            syncRedCards(true, mode, difficulty);
                            resetMatchState();
                            matchClock = 0;
                            // Leaving a match mid-way records it as 0 to 3 and goes through the
                            // normal results screen.
                            GameState.home.score = 0;
                            GameState.away.score = 3;
                            gameMode3 = 99;
                            onPeriodEnd();
                            buildIcons();
                            resultPending = true;
                            changeState(106);
                        }
                    } else if (bossHealth == 147) {
                        playSong(3);
                        changeState(147);
                    } else if (bossHealth == 3) {
                        changeState(3);
                    } else if (bossHealth == 110) {
                        changeState(110);
                    } else {
                        changeState(105);
                    }
                } else if (isPressed(4096)) {
                    if (bossHealth == 110) {
                        changeState(110);
                    } else {
                        if (bossHealth == 147) {
                            break;
                        }
                        changeState(105);
                    }
                }
                counterN = adjustIndex(1, 16, counterN, 2, true);
                return;
            case 146:
                // This resets every time the screen handles input, not only when it is entered.
                gameState = 0;
                difficulty = 0;
                if (isPressed(16)) {
                    counterN = wrapModulo(++counterN, 2);
                    needsRedraw = true;
                    return;
                }
                if (isPressed(1)) {
                    counterN = wrapModulo(--counterN, 2);
                    needsRedraw = true;
                    return;
                }
                if (isPressed(8448)) {
                    menuFlag = false;
                    swapped = true;
                    trainingMatch = false;
                    if (counterN == 0) {
                        changeState(103);
                        mode = 0;
                        return;
                    }
                    if (counterN == 1) {
                        changeState(137);
                        return;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    running2 = true;
                    changeState(101);
                    return;
                }
                break;
            case 147:
                if (isPressed(-252) && !confirmShown) {
                    cashReward = counterN;
                    bossHealth = 147;
                    changeState(139);
                }
                if (isPressed(4096) && !confirmShown) {
                    bossDying = false;
                    if (!confirmShown) {
                        changeState(148);
                    }
                    listScroll = 0;
                    return;
                }
                break;
            case 148:
                if (isPressed(-252)) {
                    if (counterN == 0) {
                        playSong(3);
                        changeState(149);
                    } else if (counterN == 1) {
                        playSong(3);
                        changeState(147);
                    }
                }
                if (isPressed(4096)) {
                    changeState(120);
                    upArrowPressed = true;
                    bossDying = true;
                    counterN = listScroll = savedOptionsCursor;
                    return;
                }
                break;
            case 149:
                if (isPressed(4096)) {
                    bossDying = false;
                    changeState(148);
                    listScroll = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

}
