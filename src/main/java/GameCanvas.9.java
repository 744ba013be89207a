import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static String title;
    private static int dialogOffset = -10;
    private static int cellWidth = 25;
    private static int pauseTimer = 0;
    private static int frameCounter = 0;
    private static int menuIndex = 0;
    private static int cursorX2 = 16;
    private static int cursorY = 4;
    private static int ammoCount = 23;
    private static int hudOffsetX;
    private static boolean running;
    public static long startTime;
    public static int screenState;
    private static boolean paused;
    private static boolean running2;
    private static boolean exitRequested;
    private static Graphics graphics;
    private static boolean inWorldPass;
    private static boolean showExtraItem;
    private static SpriteSheet backgroundSprite;
    private static boolean animating;
    private static boolean isGameLost;
    private static boolean isGameWon;
    private static boolean gamePaused;
    static int selectedIndex;
    private static int[] tileCounts;
    private static Actor bankImage;
    private static final byte[] altMenuActions;
    public static boolean animating2;
    public static int screenId;
    private static int cupStage;
    private static boolean showExtraInfo;
    private static int clearBonus;
    private static int menuItemCount;
    private static int bonusCounter;
    private static Image counterImage;
    private static Image iconImage2;
    private static boolean autoMove;
    private static int bossHealth;
    public static int selectedPlayer;
    private static int fadeLevel2;
    private static boolean centerText;
    private static int dragOriginX;
    private static boolean flashRequested;
    private static byte mode2;
    public static int difficulty2;
    private static int animCounter;
    private static int comboMax;
    private static boolean active;
    private static String helpText;
    private static boolean bannerShown;
    private static boolean busy;
    private static int animTick2;
    private static int counterN;
    private static int depthIndex;
    private static int[] cardIds;
    private static StringBuffer logBuffer;
    static boolean trainingMatch;
    private static int levelIndex;
    private static int kitChoice;
    private static int tactic;
    public static int attackLevel;
    private static boolean fadeIn;
    private static int subOption;
    private static boolean needsRedraw;
    private static int[] damageTable;
    private static boolean highlighted;
    private static boolean bossEntering;
    private static boolean bossDying;
    private static int itemCount;
    private static int entryCount;
    private static boolean upArrowPressed;
    private static boolean downArrowPressed;
    private static int listScroll;
    private static boolean contentDirty;
    public static int gameMode3;
    public static int bestTime2;
    private static boolean isSceneChanged;
    static int actionMode;
    private static int energy;
    static int bonusLevel;
    static int bonusPoints;
    static int bonusMultiplier;
    private static boolean hasPendingSave;
    public static boolean hasOption;
    private static byte[] frameBufferA;
    private static byte[] ascents;
    public static int maxStages;
    public static int endTime;
    private static int lastKey;
    private static boolean demoMode;
    public static int gameState;
    static String[] labels;
    private static boolean checkedB;
    public static int dialogPage;
    private static byte[] matchLengths;
    private static byte[] altCellData;
    private static int boardSize;
    private static int historyCount;
    public static int mode;
    private static int difficulty;
    private static boolean advancedMode;
    public static boolean swapped;
    private static boolean hasCheckpoint;
    private static byte[] iconTable;

    /**
     * Per-frame dispatch on screenId. Each case draws one screen and handles its input.
     * needsRedraw requests a one-time full repaint of the backdrop and is cleared once that
     * repaint is done.
     */
    private static void updateState2() {
        switch (screenId) {
            case 3: {
                busy = true;
                updateMenu();
                break;
            }
            case 50: {
                drawFrame();
                // Runs initParticles once per pending flag. Clearing the flag afterwards stops it
                // from re-running every frame.
                if (hasPendingSave) {
                    initParticles();
                    hasPendingSave = false;
                }
                // Only actionMode 1 and 2 have particle effects. Any other value, including 0 and
                // 3, draws none.
                if (actionMode == 2) {
                    drawRain();
                } else if (actionMode == 1) {
                    updateWindParticles();
                }
                // Key 256 toggles demoMode, but a press or hold of 64 or 4 later in the same frame
                // clears it again.
                if (isPressed(256)) {
                    demoMode = !demoMode;
                }
                // Key 4096 leaves this screen. The break skips the HUD for this frame. The first
                // press while active runs the full exit, and later presses only call setState(4).
                if (isPressed(4096)) {
                    if (paused) {
                        playSong(14);
                        paused = false;
                    }
                    demoMode = true;
                    isSceneChanged = true;
                    GameState.resumeRequested = true;
                    if (active) {
                        setState(2);
                        changeState(3);
                        // counter is set to -1 so that no menu row is selected when screen 3
                        // opens.
                        counterN = -1;
                        highlighted = false;
                        // An exception from stopSong is swallowed, so the flags below are still
                        // reset and the transition completes.
                        try {
                            stopSong();
                        } catch (Exception ex) {
                        }
                        fadeIn = true;
                        active = false;
                    } else {
                        setState(4);
                    }
                    break;
                }
                final int y = frameBufferA[2] + 2;
                graphics.setColor(0);
                SpriteSheet.fillRect(graphics, 0, 0, 320, 26);
                drawMessageScreen(347, false);
                // The label blinks on for 5 of every 10 ticks of animTick2.
                if (animTick2 % 10 < 5) {
                    drawString(graphics, getLabel(440), 5, 12, 0, 17, 0);
                }
                for (int i = 0; i < 2; ++i) {
                    boolean b = false;
                    // i == 0 is the 64 key shown at x 21 and i == 1 is the 4 key at x 84. A press
                    // or hold swaps the frame (116 and 115 instead of 112 and 111) and clears
                    // demoMode.
                    if (((isPressed(64) || isHeld(64)) && i == 0) || ((isPressed(4) || isHeld(4)) && i == 1)) {
                        graphics.setColor(251, 207, 2);
                        demoMode = false;
                        b = true;
                    }
                    if (i == 0) {
                        if (b) {
                            Actor.exitGate.animation.drawWithPalette(graphics, 116, 0, 21 + hudOffsetX, y - 10, 0, 0);
                        } else {
                            Actor.exitGate.animation.drawWithPalette(graphics, 112, 0, 21 + hudOffsetX, y - 10, 0, 0);
                        }
                    } else if (b) {
                        Actor.exitGate.animation.drawWithPalette(graphics, 115, 0, 84 + hudOffsetX, y - 10, 0, 0);
                    } else {
                        Actor.exitGate.animation.drawWithPalette(graphics, 111, 0, 84 + hudOffsetX, y - 10, 0, 0);
                    }
                }
                graphics.setColor(16777215);
                SpriteSheet.drawRect(graphics, 39 + hudOffsetX, y + 1 - 6, 36, 5);
                graphics.setColor(228, 140, 6);
                // The two positions wrap at 2580, so a negative difference gets 2580 added.
                // Example: maxStages 2500, lastKey 100 and endTime 200 give n = 180 and n3 = 280,
                // so the fill is 180 * 35 / 280 = 22 pixels wide.
                int n = lastKey - maxStages;
                final int n2 = endTime - maxStages;
                if (n < 0) {
                    n = lastKey + 2580 - maxStages;
                }
                // n2 must be strictly positive to be used as it is. When endTime equals maxStages,
                // the span becomes the full 2580 rather than zero.
                final int n3 = (n2 > 0) ? n2 : (endTime + 2580 - maxStages);
                // The fill starts one pixel inside the 36-wide outline and is 35 wide at most,
                // which it reaches when n equals n3.
                SpriteSheet.fillRect(graphics, 40 + hudOffsetX, y + 2 - 6, n * 35 / n3, 4);
                graphics.setColor(16711680);
                // The indicator blinks only while lastKey has not reached endTime. Its frame and x
                // depend on demoMode.
                if (lastKey != endTime && animTick2 % 10 < 5) {
                    if (demoMode) {
                        Actor.exitGate.animation.drawWithPalette(graphics, 114, 0, 129 + hudOffsetX, y - 10, 0, 0);
                        break;
                    }
                    Actor.exitGate.animation.drawWithPalette(graphics, 113, 0, 131 + hudOffsetX, y - 10, 0, 0);
                    break;
                }
                break;
            }
            case 51: {
                drawTitleScreen2();
                break;
            }
            case 101: {
                if (running2) {
                    if (comboMax == 124 || comboMax == 101 || comboMax == 113) {
                        playSong(12);
                    }
                    if (checkedB) {
                        running2 = false;
                    }
                }
                // bonusCounter counts the five entries, skipping index 3 unless isGameLost. The
                // result is therefore 4 or 5.
                damageTable = new int[] { 26, 25, 33, 35, 44 };
                bonusCounter = 0;
                for (int j = 0; j < damageTable.length; ++j) {
                    if (isGameLost || j != 3) {
                        ++bonusCounter;
                    }
                }
                int n4 = 0;
                int n5 = 0;
                int n6 = 0;
                // Steps until 5 entries count as visible. The slot where n6 + comboCounter == 3 is
                // skipped unless isGameLost, so n4 ends at 5 or 6. The item count drawn below is
                // capped at 5.
                while (n5 < 5) {
                    if (isGameLost || n6 + menuItemCount != 3) {
                        ++n5;
                    }
                    ++n4;
                    ++n6;
                }
                // ORed in before needsRedraw is cleared, so the menu items are still drawn on the
                // frame that repaints the backdrop.
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawLogo(true);
                }
                if (contentDirty) {
                    // The menu top is y 47, or 35 when isCompact() holds, and 23 if isLarge()
                    // also holds.
                    drawMenuItems(graphics, 70, 47 + (DisplaySetup.isCompact() ? (-12 - (DisplaySetup.isLarge() ? 12 : 0)) : 0), (menuItemCount + n4 > 5) ? 5 : (n4 + menuItemCount), counterN, damageTable, 0);
                }
                if (screenState != 2 || screenId != 101) {
                    if (needsRedraw) {
                        showMessage(getLabel(0), false, true);
                        needsRedraw = false;
                    }
                    drawHeaderBar(getLabel(285), 0, 214, 320, frameBufferA[2] + 14, 2132310789);
                }
                drawHeaderBar(getLabel(0), 0, 214, 320, 26, 5329233);
                int n7 = 96;
                if (bossEntering) {
                    n7 = 97;
                }
                Actor.bumperB.animation.drawWithPalette(graphics, n7, 0, 268, 214, 0, 0);
                handleKeyInput();
                break;
            }
            case 102: {
                if (downArrowPressed || upArrowPressed) {
                    bossDying = true;
                }
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, fadeIn);
                    if (!fadeIn) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawLogo(false);
                    }
                }
                int n8 = (mode == 0) ? 9 : 2;
                if (bossHealth == 120) {
                    n8 = 2;
                }
                damageTable = new int[] { 117, 118, 119, 120, 121, 122, 123, 124, 125 };
                // Vertically centers the rows. Example: 9 rows give 103 - 10 * 15 / 2 = 28, and 2
                // rows give 103 - 3 * 15 / 2 = 81.
                final int n9 = 103 - (n8 + 1) * 15 / 2;
                int n10 = 0;
                if (screenId == 102 && (comboMax == 104 || comboMax == 105)) {
                    n10 = -19;
                }
                boolean b2 = false;
                int n11;
                // More than 6 rows switches to a paged view of 4 rows starting at cardPage, with
                // scroll arrows. With 9 rows, the down arrow shows while cardPage is below 5, the
                // last page start.
                if (n8 > 6) {
                    n11 = 4;
                    b2 = true;
                } else {
                    n11 = n8;
                }
                if (b2) {
                    int n12 = 75;
                    if (upArrowPressed) {
                        n12 = 76;
                    }
                    int n13;
                    // bossDying latches once either arrow key is pressed, and the up arrow is only
                    // drawn while it is latched. It is cleared again only on page 0 with the down
                    // arrow released.
                    if (listScroll > 0 && bossDying) {
                        n13 = n12;
                        Actor.exitGate.animation.drawWithPalette(graphics, n13, 0, 160, 35, 0, 0);
                    }
                    if (listScroll == 0 && !downArrowPressed) {
                        bossDying = false;
                    }
                    int n14 = 77;
                    if (downArrowPressed) {
                        n14 = 78;
                    }
                    if (listScroll < 5) {
                        n13 = n14;
                        Actor.exitGate.animation.drawWithPalette(graphics, n13, 0, 160, 185, 0, 0);
                    }
                }
                for (int i = listScroll; i < listScroll + n11; ++i) {
                    // Row top. Example: 9 rows, the first visible row, and n10 = 0 give 28 + 4 + 0
                    // + 8 + 43 = 83. The 43 is the paged-mode shift 29 * (7 - 4) / 2.
                    int n15 = n9 + 4 + (i - listScroll) * 29 + n10;
                    if (screenId == 102) {
                        n15 += 8;
                    }
                    int n16 = 16 + ammoCount;
                    if (b2) {
                        n15 += 29 * (7 - n11) / 2;
                    }
                    graphics.setColor(0);
                    SpriteSheet.fillRect(graphics, 19, n15 - 1, 282, 26);
                    graphics.setColor(15461355);
                    SpriteSheet.fillRect(graphics, 20, n15, 280, 24);
                    drawMenuItemSimple(211, n15 + 3, 40, 1);
                    int n17 = n15 + (frameBufferA[2] / 2 + cursorY);
                    String e = "";
                    // With the default ammoCount of 23, n16 ends at 44, so the row label starts at
                    // x = 44 - 12 = 32.
                    n16 += 5;
                    final Graphics graphics2 = graphics;
                    drawString(graphics2, getLabel(damageTable[i]), n16 - 4 - 8, n17, 2, 17, 0);
                    Label_1932: {
                        int n18;
                        switch (i) {
                            case 0: {
                                e = matchLengths[depthIndex] + " " + getLabel(103);
                                break Label_1932;
                            }
                            case 1: {
                                n18 = 136 + dialogPage;
                                break;
                            }
                            case 2: {
                                n18 = 236 + levelIndex;
                                break;
                            }
                            case 3: {
                                // The last value of each setting maps to the shared label 126
                                // instead of continuing its own label series. These values are
                                // bonusLevel 6, actionMode 3, energy 2 and bonusPoints 4. The
                                // counts passed to adjustIndex below (7, 4, 3, 5) are one more
                                // than each of these values.
                                n18 = ((bonusLevel == 6) ? 126 : (127 + bonusLevel));
                                break;
                            }
                            case 4: {
                                n18 = ((actionMode == 3) ? 126 : (142 + actionMode));
                                break;
                            }
                            case 5: {
                                n18 = ((energy == 2) ? 126 : (145 + energy));
                                break;
                            }
                            case 6: {
                                n18 = ((bonusPoints == 4) ? 126 : (147 + bonusPoints));
                                break;
                            }
                            case 7: {
                                n18 = 252 + (hasOption ? 0 : 1);
                                break;
                            }
                            case 8: {
                                // bonusMultiplier breaks its series twice: 4 shows label 149 and 5
                                // shows the shared label 126. The values 0 to 3 map to 151 to 154.
                                n18 = ((bonusMultiplier == 4) ? 149 : ((bonusMultiplier == 5) ? 126 : (151 + bonusMultiplier)));
                                break;
                            }
                            default: {
                                break Label_1932;
                            }
                        }
                        // Cases 1 to 8 assign n18. Case 0 and the default leave the labeled block
                        // early so that n18 is never read unassigned. The default leaves e as the
                        // empty string.
                        e = getLabel(n18);
                    }
                    final Graphics graphics3 = graphics;
                    drawString(graphics3, e, 211, n17, 2, 18, 0);
                }
                if (bossHealth != 120) {
                    drawHeaderBar(getLabel(17), 0, 214, 320, 26, 2132310789);
                }
                if (needsRedraw) {
                    needsRedraw = false;
                    showMessage(getLabel(1), true, bossHealth != 120);
                }
                drawHeaderBar(getLabel(285), 0, 214, 320, 26, 2132310789);
                showMessage(getLabel(1), true, bossHealth != 120);
                needsRedraw = false;
                // Keys 1 and 16 move the selected row over n8 rows with wrap-around. Every other
                // branch then edits only the setting on the selected row.
                if ((counterN = adjustIndex(1, 16, counterN, n8, true)) == 0) {
                    final int depthIndex2 = depthIndex;
                    // Changing depthIndex or dialogPage calls syncGame(true). The other settings
                    // are stored without it.
                    depthIndex = adjustIndex(64, 4, depthIndex, 5, false);
                    if (depthIndex2 != depthIndex) {
                        syncGame(true);
                    }
                }
                if (counterN == 1) {
                    final int dialogPage2 = dialogPage;
                    dialogPage = adjustIndex(64, 4, dialogPage, 6, false);
                    if (dialogPage2 != dialogPage) {
                        syncGame(true);
                    }
                }
                else if (counterN == 2) {
                    levelIndex = adjustIndex(64, 4, levelIndex, 2, false);
                }
                else if (counterN == 3) {
                    bonusLevel = adjustIndex(64, 4, bonusLevel, 7, false);
                }
                else if (counterN == 4) {
                    // actionMode is the only setting here stepped with wrap-around (true). The
                    // others are passed false.
                    actionMode = adjustIndex(64, 4, actionMode, 4, true);
                }
                else if (counterN == 5) {
                    energy = adjustIndex(64, 4, energy, 3, false);
                }
                else if (counterN == 6) {
                    bonusPoints = adjustIndex(64, 4, bonusPoints, 5, false);
                }
                else if (counterN == 7) {
                    // Either horizontal key (64 or 4) flips the boolean option, so there is no
                    // separate on or off direction.
                    if (isPressed(64) || isPressed(4)) {
                        hasOption = !hasOption;
                    }
                }
                else if (counterN == 8) {
                    bonusMultiplier = adjustIndex(64, 4, bonusMultiplier, 6, false);
                }
                // Records the row count of this layout. itemCount becomes 100 for the 2-row layout
                // and 55 for the 9-row one.
                entryCount = n8;
                if (n8 == 2) {
                    itemCount = 100;
                }
                else {
                    itemCount = 55;
                }
                handleKeyInput();
                break;
            }
            case 103: {
                drawHighScore();
                break;
            }
            case 104: {
                if (needsRedraw) {
                    drawBackdrop(true, fadeIn);
                    if (!fadeIn) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawLogo(false);
                    }
                    drawString(graphics, labels[GameState.leftIndex], 79, 80, 2, 2, 1);
                    // 1 - playerIndex picks the other side, which holds only while playerIndex is
                    // 0 or 1.
                    drawString(graphics, labels[1 - GameState.leftIndex], 241, 80, 2, 2, 1);
                    // In mode 0 the card id is drawn directly. Other modes look it up through
                    // altCellData.
                    drawCounter(graphics, (mode == 0) ? cardIds[0] : altCellData[cardIds[GameState.leftIndex]], 65, 54);
                    drawCounter(graphics, (mode == 0) ? cardIds[1] : altCellData[cardIds[1 - GameState.leftIndex]], 234, 54);
                    drawOutlined(graphics, 65, 54, 5257064);
                    drawOutlined(graphics, 234, 54, 5257064);
                    Actor.exitGate.animation.drawWithPalette(graphics, 55, 0, 160, kitChoice, 0, 0);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    graphics.setColor(8359057);
                    SpriteSheet.fillRect(graphics, 8, 120, 305, 18);
                }
                drawMenuItem(160, 136 - cursorX2, 101, 1, 1);
                // cursorOffset packs two binary choices: / 2 gives one and % 2 the other, and
                // swapped exchanges which side shows which. Example: with cursorOffset 2 and not
                // swapped, the left side shows label 177 and the right side label 176.
                drawString(graphics, getLabel(176 + (swapped ? (tactic / 2) : (tactic % 2))), 95, 129, 2, 18, 0);
                drawString(graphics, getLabel(176 + (swapped ? (tactic % 2) : (tactic / 2))), 225, 129, 2, 18, 0);
                drawColoredBand(8, 141, 150, 67, 20, 7842841, 7842841, 1);
                drawColoredBand(162, 141, 150, 67, 20, 7842841, 7842841, 1);
                graphics.setColor(0);
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                Actor.previewActor.looping = true;
                Actor.previewActor.advanceFrame();
                // The pose cycles through 0 to 7 every 400 ticks. Poses 5 to 7 fold back to 3 to 1
                // with flipX set, so the figure sweeps back and forth. The +200 makes tick 0 start
                // at pose 4.
                int n19 = (animTick2 + 200) % 400 / 50;
                if (n19 > 4) {
                    n19 = 8 - n19;
                    Actor.previewActor.flipX = true;
                }
                else {
                    Actor.previewActor.flipX = false;
                }
                // For 30 of every 37 ticks the base animation is 64, and 161 otherwise. The folded
                // pose is added to either base.
                Actor.previewActor.setAnimation(((animTick2 % 37 < 30) ? 64 : 161) + n19, false);
                Actor.previewActor.animation.drawAt(graphics, 85, 200, false, false, Actor.previewActor.spriteId, GameState.leftIndex);
                // The right-hand figure is drawn with flipX inverted, so it mirrors the left one.
                Actor.previewActor.animation.drawAt(graphics, 235, 200, !Actor.previewActor.flipX, Actor.previewActor.flipY, Actor.previewActor.spriteId, GameState.rightIndex);
                drawHeaderBar(getLabel(16), 0, 214, 320, 26, 2132310789);
                if (needsRedraw) {
                    needsRedraw = false;
                }
                if (mode == 6) {
                    showMessage(getLabel(3), false, true);
                }
                else {
                    showMessage(getLabel(3), true, true);
                }
                handleKeyInput();
                break;
            }
            case 105: {
                drawTitleScreen();
                break;
            }
            case 106: {
                drawTeamPicker();
                break;
            }
            case 107: {
                isSceneChanged = true;
                // Making lastKey equal maxStages starts the screen-50 progress bar at zero.
                lastKey = maxStages;
                changeState(50);
                break;
            }
            case 108: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fadeIn) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawLogo(false);
                }
                damageTable = new int[] { 186, 187, 188, 0 };
                drawMenuItems(graphics, 154, 76, 4, counterN, damageTable, 0);
                showMessage(getLabel(11), true, true);
                handleKeyInput();
                break;
            }
            case 109: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fadeIn) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawLogo(false);
                    }
                }
                mode2 = 0;
                drawPanelFrame();
                if (needsRedraw) {
                    showMessage(getLabel(10), true, true);
                    needsRedraw = false;
                }
                handleKeyInput();
                break;
            }
            case 110: {
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, fadeIn);
                    if (!fadeIn) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawLogo(false);
                    }
                    drawWhitePanel(13, 123, 294, 68);
                    if (counterN == 0) {
                        // The shift picks label 255 for difficulty 2 or lower and 257 above.
                        drawString(graphics, getLabel(255 + (((difficulty <= 2) ? 0 : 1) << 1)), 160, 148, 2, 2, 0);
                        if (hasCheckpoint && boardSize >= 0) {
                            drawString(graphics, getLabel(259), 160, 135, 2, 2, 0);
                            drawWrappedText(splitLines(getLabel(260), 274), 160, 161, 9, 1, 2, 0, -1);
                        }
                    }
                    else if (hasCheckpoint && boardSize >= 0) {
                        drawCounter(graphics, altCellData[cardIds[0]], 119, 153 + frameBufferA[2] - ascents[2] - 14);
                        drawHighlight(graphics, 119, 153 + frameBufferA[2] - ascents[2] - 14);
                        loadLevel(0, altCellData[cardIds[0]], 0);
                        drawString(graphics, labels[0], 156, 153, 2, 1, 1);
                    }
                    else {
                        drawWrappedText(splitLines(getLabel(256 + (((difficulty <= 2) ? 0 : 1) << 1)), 274), 160, 173, 9, 1, 2, 1, -1);
                    }
                    needsRedraw = false;
                }
                // Without a checkpoint, or while boardSize is negative, the menu offers only the
                // first item.
                if (screenId == 110 && (!hasCheckpoint || boardSize < 0)) {
                    damageTable = new int[] { 197 };
                }
                else {
                    damageTable = new int[] { 197, 198 };
                }
                if (contentDirty) {
                    drawMenuItems(graphics, 154, 55, damageTable.length, counterN, damageTable, 0);
                }
                // For difficulties 0 to 4 this equals 80 + difficulty. Any other value falls back
                // to label 198.
                int n20 = 0;
                switch (difficulty) {
                    case 0: {
                        n20 = 80;
                        break;
                    }
                    case 1:
                    case 2: {
                        n20 = 80 + difficulty;
                        break;
                    }
                    case 3:
                    case 4: {
                        n20 = 83 + difficulty - 3;
                        break;
                    }
                    default: {
                        n20 = 198;
                        break;
                    }
                }
                drawHeaderBar(getLabel(285), 0, 214, 320, 26, 2132310789);
                showMessage(getLabel(n20), true, false);
                handleKeyInput();
                break;
            }
            case 111:
            case 122: {
                handleKeyInput();
                break;
            }
            case 112: {
                if (!fadeIn) {
                    drawLogo(false);
                }
                ++animCounter;
                final byte[] array = { 0, 1, 2, 1, 0, -1, -2, -1 };
                showMessage(getLabel(239), false, true);
                String label;
                if (difficulty == 0) {
                    label = getLabel(45);
                }
                else {
                    label = getLabel(80 + difficulty);
                }
                drawWhitePanel(5, 68, 310, 104);
                drawWrappedText(getLabel(455) + label + getLabel(456), 160 + array[animCounter / 4 % 8], 80, 20, 2, 2, 0, -1);
                handleKeyInput();
                break;
            }
            case 113: {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fadeIn) {
                    drawLogo(false);
                }
                drawWhitePanel(15, 41, 290, 150);
                final byte[] array2 = { 0, 1, 2, 1, 0, -1, -2, -1 };
                // Within the window of 9 to 98, difficulties 0 to 4 toggle entries 3 to 7. That is
                // difficulty + 3, repeated on every frame spent in the window.
                if (animCounter < 99 && animCounter >= 9) {
                    showMenu(0);
                    final int difficulty3 = difficulty;
                    int n21 = 1;
                    switch (difficulty3) {
                        case 0: {
                            final int n22 = 3;
                            toggleAchievement(n22);
                            break;
                        }
                        case 1: {
                            final int n23 = 4;
                            toggleAchievement(n23);
                            break;
                        }
                        case 2: {
                            final int n24 = 5;
                            toggleAchievement(n24);
                            break;
                        }
                        case 3: {
                            final int n25 = 6;
                            toggleAchievement(n25);
                            break;
                        }
                        case 4: {
                            final int n26 = 7;
                            toggleAchievement(n26);
                            break;
                        }
                    }
                    // The wobble table shifts x by -2 to 2. Here it advances every 2 counts (a
                    // 16-count cycle), while screen 112 uses / 4 (a 32-count cycle).
                    drawTextLines(getLabel(80 + difficulty) + getLabel(457), 160 + array2[animCounter / 2 % 8], 61, frameBufferA[2], 2, 0, -1, false, true);
                }
                // The confirm mask 8448 skips ahead by adding 110, which pushes animCounter past
                // the 9 to 98 window. clearInputState keeps the same press from reaching
                // handleKeyInput this frame. Example: a press at 20 becomes 130, then 131 after
                // the increment below.
                if (animCounter > 110 || isPressed(8448)) {
                    drawDialog(getLabel(318));
                    if (!isPlaying()) {
                        playSong(12);
                    }
                    if (animCounter < 110) {
                        animCounter += 110;
                        clearInputState();
                    }
                }
                if (++animCounter > 110) {
                    showMessage(getLabel(36), false, true);
                }
                else {
                    showMessage(getLabel(238), false, true);
                }
                handleKeyInput();
                break;
            }
            case 114:
            case 126: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                    clearInputState();
                }
                // Reset on every frame before the sub-screen draws. The header shows a label only
                // when bestTime2 is no longer -1 by the time the header is drawn.
                dragOriginX = -1;
                if (!fadeIn) {
                    drawLogo(false);
                }
                if (historyCount > 0 && (boardSize > 0 || advancedMode) && bannerShown) {
                    drawResultScreen();
                }
                else if (boardSize >= 3 && mode != 2 && screenId != 126) {
                    drawBoardScreen();
                }
                else {
                    drawRankingScreen();
                }
                drawHeaderBar("   " + ((dragOriginX != -1) ? getLabel(dragOriginX) : ""), 0, 214, 320, frameBufferA[2] + 10 + 5, 2132310789);
                // Difficulty 2 shows label 6, difficulties 3 and 4 show label 7, and all others
                // show label 5.
                showMessage(getLabel(5 + ((difficulty == 2) ? 1 : ((difficulty >= 3 && difficulty <= 4) ? 2 : 0))), screenId == 114, mode != 6);
                handleKeyInput();
                break;
            }
            case 115: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fadeIn) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawLogo(false);
                }
                paintCardList();
                drawHeaderBar("", 0, 214, 320, frameBufferA[2] + 14 + 5, 2132310789);
                showMessage(getLabel(9), false, true);
                handleKeyInput();
                break;
            }
            case 116: {
                dragOriginX = -1;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!fadeIn) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawLogo(false);
                }
                paintCardList();
                drawHeaderBar(getLabel(14) + "   " + ((dragOriginX != -1) ? getLabel(dragOriginX) : ""), 0, 214, 320, frameBufferA[2] + 13 + 5, 2132310789);
                showMessage(getLabel(6 + ((difficulty <= 2) ? 0 : 1)), true, true);
                handleKeyInput();
                break;
            }
            case 119: {
                if (!isPlaying()) {
                    playSong(12);
                }
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fadeIn) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawLogo(false);
                    }
                    showMessage(getLabel(36), true, false);
                    needsRedraw = false;
                }
                else {
                    drawHeaderBar(getLabel(526), 0, 214, 320, 26, 2132310789);
                    drawNavArrows(true, false);
                }
                drawDialog(getLabel(318));
                handleKeyInput();
                break;
            }
            case 120: {
                drawOptionsMenu();
                break;
            }
            case 121: {
                if (needsRedraw) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawLogo(true);
                    if (fadeIn) {
                        drawBackdrop(!fadeIn, false);
                    }
                    needsRedraw = false;
                }
                drawHeaderBar("", 0, 214, 320, 26, 2132310789);
                showMessage(getLabel(94), true, false);
                if (!trainingMatch) {
                    drawDialog(getLabel(348));
                }
                else {
                    drawDialog(getLabel(869));
                }
                handleKeyInput();
                break;
            }
            case 123: {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                if (needsRedraw) {
                    drawBackdrop(true, fadeIn);
                    needsRedraw = false;
                    if (!fadeIn) {
                        drawLogo(false);
                    }
                    String label2;
                    if (showExtraInfo || autoMove) {
                        // Difficulty 4 uses the same offset as difficulty 3 (difficulty - 1).
                        label2 = getLabel(310 + cupStage + ((difficulty == 4) ? (difficulty - 1) : difficulty));
                    }
                    else {
                        label2 = getLabel(310 + cupStage);
                    }
                    final String splitLines = wrapText(label2, 5 + ((!showExtraInfo && !autoMove) ? 5 : 18), 295);
                    countLines(splitLines);
                    int n27 = (!showExtraInfo && !autoMove) ? 140 : 170;
                    final int n28 = 240;
                    // Centers the panel between y 30 and 190. Because - binds tighter than >>,
                    // this is (240 - n27 - 50) / 2 + 30. Example: n27 = 140 gives 55, and n27 =
                    // 170 gives 40. dialogOffset (default -10) trims the height.
                    drawWhitePanel(5, (n28 - n27 - 50 >> 1) + 30, 310, n27 + dialogOffset);
                    if (!showExtraInfo && !autoMove) {
                        drawTextLines(getLabel(310 + cupStage), 160, 96, frameBufferA[2], 3, 0, -1, false, true);
                    }
                    else {
                        drawTextLines(splitLines, 14, 65, frameBufferA[2], 1, 1, -1, false, true);
                    }
                }
                drawHeaderBar("", 0, 214, 320, 26, 2132310789);
                showMessage(getLabel(307 + ((!showExtraInfo && !autoMove) ? 0 : 1)), true, true);
                if (isPressed(8448)) {
                    // gold2 = 123 records this screen as the origin before screen 102 opens.
                    changeState((!showExtraInfo && !autoMove) ? 122 : 102);
                    if (showExtraInfo || autoMove) {
                        bossHealth = 123;
                        break;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    if (autoMove) {
                        if (comboMax == 139 || screenId == 123) {
                            if (difficulty == 1) {
                                changeState(137);
                            }
                            else {
                                changeState(129);
                            }
                            needsRedraw = true;
                            break;
                        }
                        changeState(comboMax);
                        break;
                    }
                    else {
                        changeState(110);
                    }
                    break;
                }
                break;
            }
            case 124: {
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(!fadeIn, false);
                    needsRedraw = false;
                    drawLogo(true);
                }
                if (gameState == 2) {
                    if (subOption == 1) {
                        showMessage(getLabel(195), false, true);
                    }
                    else {
                        showMessage(getLabel(196), false, true);
                    }
                }
                else if (subOption == 0 && gameState == 6) {
                    showMessage(getLabel(196), false, true);
                }
                else {
                    showMessage(getLabel(194 + subOption), false, true);
                }
                damageTable = new int[] { 236, 237 };
                if (contentDirty) {
                    drawMenuItems(graphics, 154, 80, 2, counterN, damageTable, 5);
                    if (fadeIn) {
                        drawWhitePanel(20, 141, 280, 66);
                        String s;
                        if (subOption == 0) {
                            s = splitLines(getLabel(864), 260);
                        }
                        else {
                            s = splitLines(getLabel(868), 260);
                        }
                        // Centers the wrapped text on y 174 using a 12-pixel line height. Example:
                        // 3 lines start at 174 - 18 = 156.
                        drawWrappedText(s, 160, 174 - countLines(s) * 12 / 2, 12, 1, 2, 1, -1);
                    }
                }
                drawHeaderBar(getLabel(15), 0, 214, 320, frameBufferA[2] + 14, 2132310789);
                handleKeyInput();
                break;
            }
            case 125: {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fadeIn) {
                        drawLogo(false);
                    }
                }
                final int n29 = 8962934;
                final int n30 = 4;
                final int n31 = 135;
                final int n32 = 258;
                final int n33 = 61;
                final int n34 = 31;
                final int n35 = 0;
                final int n36 = n29;
                final int n37 = 0;
                final int n38 = n30;
                final int n39 = n31;
                final int n40 = n32;
                final int n41 = n33;
                final int n42 = n34;
                graphics.setColor(n36);
                // Each edge is drawn twice, offset by one pixel, to give an octagonal frame two
                // pixels thick. The frame starts at x 31, y 61, is 258 + 8 wide and 135 + 8 tall,
                // and has corner cuts of 4.
                SpriteSheet.drawLine(graphics, n42 + n38, n41, n42 + n40, n41);
                SpriteSheet.drawLine(graphics, n42 + n38 + 1, n41 - 1, n42 + n40 - 1, n41 - 1);
                SpriteSheet.drawLine(graphics, n42 + n38, n41, n42, n41 + n38);
                SpriteSheet.drawLine(graphics, n42 + n38 - 1, n41, n42, n41 + n38 - 1);
                SpriteSheet.drawLine(graphics, n42, n41 + n38, n42, n41 + n39);
                SpriteSheet.drawLine(graphics, n42 - 1, n41 + n38 + 1, n42 - 1, n41 + n39 - 1);
                SpriteSheet.drawLine(graphics, n42, n41 + n39, n42 + n38, n41 + n38 + n39);
                SpriteSheet.drawLine(graphics, n42, n41 + n39 + 1, n42 + n38 - 1, n41 + n38 + n39);
                SpriteSheet.drawLine(graphics, n42 + n40, n41, n42 + n40 + n38, n41 + n38);
                SpriteSheet.drawLine(graphics, n42 + n40 + 1, n41, n42 + n40 + n38, n41 + n38 - 1);
                SpriteSheet.drawLine(graphics, n42 + n40 + n38, n41 + n38, n42 + n40 + n38, n41 + n39);
                SpriteSheet.drawLine(graphics, n42 + n40 + n38 + 1, n41 + n38 + 1, n42 + n40 + n38 + 1, n41 + n39 - 1);
                SpriteSheet.drawLine(graphics, n42 + n40 + n38, n41 + n39, n42 + n40, n41 + n39 + n38);
                SpriteSheet.drawLine(graphics, n42 + n40 + n38, n41 + n39 + 1, n42 + n40 + 1, n41 + n39 + n38);
                SpriteSheet.drawLine(graphics, n42 + n38, n41 + n39 + n38, n42 + n40, n41 + n39 + n38);
                SpriteSheet.drawLine(graphics, n42 + n38 + 1, n41 + n39 + n38 + 1, n42 + n40 - 1, n41 + n39 + n38 + 1);
                graphics.setColor(5525841);
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawBevelBox(31, 61, 258, 122, 4, 2003762994, true);
                final String label3 = getLabel(80 + counterN);
                final int n43 = 1;
                final int n44 = 2;
                final int n45 = 0;
                final int n46 = 2;
                final String s2 = label3;
                final int n47 = 176;
                final int n48 = 39;
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                Actor.bumperB.animation.drawWithPalette(graphics, 20, 0, n48, n47, 0, 0);
                Actor.bumperB.animation.drawWithPalette(graphics, 17, 0, 79, 178, 0, 0);
                drawString(graphics, s2, 160, 185, n46, n44, n45);
                drawMenuItem(160, 180, 105, 1, 0);
                fadeLevel2 = 50;
                int n49;
                // iconTable holds two bytes per entry: a flag at counter * 2, then an id at
                // counter * 2 + 1. With counter stepped over 5 values, this reads 10 bytes.
                if (iconTable[counterN << 1] == 1) {
                    n49 = 0;
                }
                else {
                    n49 = 1;
                }
                if (n49 == 1) {
                    graphics.setColor(16777215);
                    final String splitLines2 = splitLines(getLabel(254), 246);
                    drawWrappedText(splitLines2, 160, 71, 9, 1, 2, 0, -1);
                }
                else {
                    loadLevel(0, iconTable[(counterN << 1) + 1], 0);
                    final String string = labels[0] + " " + getLabel(102);
                    drawCounter(graphics, iconTable[(counterN << 1) + 1], 149, 71);
                    drawString(graphics, string, 160, 89, 2, 2, 0);
                }
                showMenu(n49);
                if (isPressed(64) || isPressed(4)) {
                    // The level is reloaded as soon as the selection moves, so the drawn counter
                    // and labels follow the new entry.
                    counterN = adjustIndex(64, 4, counterN, 5, true);
                    loadLevel(0, iconTable[(counterN << 1) + 1], 0);
                }
                if (needsRedraw) {
                    showMessage(getLabel(94), true, false);
                    needsRedraw = false;
                }
                handleKeyInput();
                break;
            }
            case 129: {
                final int n50 = clearBonus == 0 ? 80 : 83;
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!fadeIn) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawLogo(true);
                    }
                    needsRedraw = false;
                }
                // clearBonus 0 offers labels 80 to 82 and 1 offers 83 and 84. Any other value
                // keeps the previous damageTable.
                if (clearBonus == 0) {
                    damageTable = new int[] { n50, n50 + 1, n50 + 2 };
                }
                else if (clearBonus == 1) {
                    damageTable = new int[] { n50, n50 + 1 };
                }
                if (contentDirty) {
                    drawMenuItems(graphics, 70, 80, damageTable.length, counterN, damageTable, 0);
                }
                drawHeaderBar(getLabel(285), 0, 214, 320, 26, 2132310789);
                showMessage(getLabel(28 + clearBonus), true, false);
                handleKeyInput();
                break;
            }
            case 131: {
                if (needsRedraw) {
                    drawBackdrop(!fadeIn, fadeIn);
                    if (!fadeIn) {
                        drawLogo(true);
                    }
                    needsRedraw = false;
                    showMessage(getLabel(32), true, false);
                }
                damageTable = new int[] { 97, 99 };
                drawMenuItems(graphics, 70, 80, 2, counterN, damageTable, 0);
                handleKeyInput();
                counterN = adjustIndex(1, 16, counterN, 3, true);
                showHint(getLabel(285));
                drawNavArrows(true, false);
                break;
            }
            case 132:
            case 180: {
                int n51 = 0;
                // Maps the first matching key mask to the code that DisplaySetup.isActionKey
                // checks. n51 stays 0 when none of these keys is pressed.
                if (isPressed(8448)) {
                    n51 = 25;
                }
                else if (isPressed(1)) {
                    n51 = 21;
                }
                else if (isPressed(16)) {
                    n51 = 32;
                }
                else if (isPressed(64)) {
                    n51 = 23;
                }
                else if (isPressed(4)) {
                    n51 = 24;
                }
                else if (isPressed(4096)) {
                    n51 = 26;
                }
                if (DisplaySetup.isActionKey(n51)) {
                    setState(14);
                }
                DisplaySetup.paint(graphics);
                if (DisplaySetup.getMenuIndex() == 0) {
                    drawString(graphics, getLabel(319), 160, 100, 2, 2, 0);
                    break;
                }
                break;
            }
            case 137: {
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawLogo(true);
                    showMessage(getLabel(39), true, false);
                    needsRedraw = false;
                }
                damageTable = new int[] { 81, 28, 29, 31, 32 };
                if (contentDirty) {
                    drawMenuItems(graphics, 70, 40, damageTable.length, counterN, damageTable, 0);
                }
                drawHeaderBar(getLabel(285), 0, 214, 320, frameBufferA[2] + 14 + 5, 2132310789);
                showMessage(getLabel(39), true, false);
                handleKeyInput();
                break;
            }
            case 139: {
                if (needsRedraw) {
                    drawBackdrop(!fadeIn, false);
                    needsRedraw = false;
                    // exitRequested forces one logo repaint even during a fade, and is consumed
                    // there.
                    if (!fadeIn || gamePaused) {
                        gamePaused = false;
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawLogo(false);
                    }
                }
                damageTable = new int[] { 236, 237 };
                drawMenuItems(graphics, 154, 76, 2, counterN, damageTable, 5);
                drawHeaderBar(getLabel(15), 0, 214, 320, 26, 2132310789);
                if (bossHealth == 3) {
                    showMessage(getLabel(822), false, false);
                }
                else if (bossHealth == 147) {
                    showMessage(helpText, false, false);
                }
                else {
                    showMessage(getLabel(479), false, false);
                }
                drawWhitePanel(20, 141, 280, 66);
                // gold2 selects the hint text: 110, 147 and 3 each have their own, and any other
                // value shows label 463.
                String s2 = splitLines(getLabel(463), 260);
                if (bossHealth == 110) {
                    s2 = splitLines(getLabel(260), 260);
                }
                else if (bossHealth == 147) {
                    s2 = splitLines(getLabel(861), 260);
                }
                else if (bossHealth == 3) {
                    s2 = splitLines(getLabel(862), 260);
                }
                drawWrappedText(s2, 160, 174 - countLines(s2) * 12 / 2, 12, 1, 2, 1, -1);
                handleKeyInput();
                break;
            }
            case 146: {
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawLogo(true);
                    showMessage(getLabel(25), true, true);
                    needsRedraw = false;
                }
                damageTable = new int[] { 27, 39 };
                if (contentDirty) {
                    drawMenuItems(graphics, 70, 60, damageTable.length, counterN, damageTable, 0);
                }
                drawHeaderBar(getLabel(0), 0, 214, 320, 26, 2132310789);
                showMessage(getLabel(25), true, false);
                handleKeyInput();
                break;
            }
            case 147:
            {
                drawSaveSlots();
                break;
            }
            case 148: {
                drawTwoButtonMenu();
                break;
            }
            case 149: {
                drawScoreMenu();
                break;
            }
        }
        // Advances once per call on every screen, including after the early exits. All the blink
        // and pose timing above is measured in these ticks.
        ++animTick2;
    }

}
