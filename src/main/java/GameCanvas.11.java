import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static String title;
    private static int dialogOffset = -10;
    private static int menuLeft = 30;
    private static int listHeight;
    public static long startTime;
    private static long lastFrameTime;
    public static int screenState;
    private static boolean paused;
    private static boolean exitRequested;
    private static Graphics graphics;
    private static boolean inWorldPass;
    private static boolean showExtraItem;
    private static boolean animating;
    private static boolean isGameWon;
    private static boolean gamePaused;
    static int selectedIndex;
    public static int screenId;
    private static boolean autoMove;
    private static int bossHealth;
    private static int bossY;
    public static byte[] discardOrder;
    public static byte[] headerBytes;
    private static int laDmg;
    private static int activeFrames;
    private static byte mode2;
    public static int difficulty2;
    private static String helpText;
    private static boolean busy;
    private static int score;
    private static int animTick2;
    private static int counterN;
    private static int[] cardIds;
    private static boolean confirmShown;
    private static int cashReward;
    public static String currentText;
    static boolean trainingMatch;
    private static boolean fadeIn;
    private static boolean needsRedraw;
    private static int[] damageTable;
    private static boolean upTapped;
    private static boolean downTapped;
    private static boolean highlighted;
    private static boolean bossDying;
    private static int hitWidth;
    private static int entryCount;
    private static boolean upArrowPressed;
    private static boolean downArrowPressed;
    private static int listScroll;
    private static boolean contentDirty;
    public static int gameMode3;
    public static boolean hasOption;
    private static boolean isKeyboardVisible;
    private static boolean isKeyboardCaps;
    private static byte[] frameBufferA;
    private static byte[] ascents;
    public static int gameState;
    public static short[][] counters;
    private static int goalEventCount;
    private static byte[] chunkY;
    private static byte[] bitIndexes;
    private static String[] labels3;
    static String[] labels;
    public static String[][] textTable;
    public static byte[] cardState;
    private static boolean checkedA;
    private static boolean checkedB;
    private static byte[] altCellData;
    public static int mode;
    private static boolean showStats;
    private static int gemX;
    private static int gemY;
    public static boolean swapped;
    private static int achieveMask;

    private static void drawTitleScreen2() {
        if (needsRedraw) {
            drawBackdrop(!fadeIn, false);
            mode2 = 0;
            // mark each stat in which the selected entry is below the compared one
            if (bossY != -1) {
                // Each cardState entry is 13 bytes long, so the entry index times 13 gives its
                // first byte. For example, entry 2 starts at byte 26.
                int x = 0 + counterN * 13;
                int y = 0 + bossY * 13;
                for (int k = 0; k < 6; k++) {
                    if (cardState[x + bitIndexes[k]] < cardState[y + bitIndexes[k]]) {
                        // Bit k stands for the k-th of the six stats, so bits 0..5 are used. The
                        // mask stays 0 when bossX is -1.
                        mode2 = (byte) (mode2 | 1 << k);
                    }
                }
            }
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawLogo(false);
        }

        paintGame();

        if (autoMove && screenId == 51) {
            drawHeaderBar(getLabel(514) + " - " + getLabel(14), 0, 214, 320, 26, 2132310789);
        } else if (screenId == 51) {
            showHint(getLabel(19));
        } else {
            showHint(getLabel(515) + " - " + getLabel(285));
        }

        // needsRedraw is cleared only after the footer, so the backdrop and stat comparison run
        // just once per redraw request.
        if (needsRedraw) {
            needsRedraw = false;
        }

        showMessage(getLabel(191), true, (!fadeIn) && (!busy));

        // This is drawn after the message, so the busy panel covers it.
        if ((mode == 1 || mode == 2) && busy) {
            drawFramedPanel(1, 90, 318, 60, 0x7fffffff, true);
            drawWrappedText(getLabel(866), 160, 102, 9, 1, 2, 0, -1);
        }

        handleKeyInput();
    }

    private static void drawTeamPicker() {
        // This is reset to -1 every frame, so the header falls back to label 14 unless audio is
        // not ready, which shows label 301.
        activeFrames = -1;
        if (needsRedraw) {
            drawBackdrop(true, fadeIn);
            needsRedraw = false;
        }

        if (!fadeIn) {
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            fillScreen(13620177);
        }

        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        drawFramedPanel(5, 33, 310, 180, 16777215, true);
        graphics.setColor(13488317);
        SpriteSheet.fillRect(graphics, 8, 36, 304, 51);
        drawShadowBox(5, 87, 312, 87);

        if (!trainingMatch) {
            activeFrames = 301;
        }

        if (showStats) {
            Actor.bumperB.animation.drawWithPalette(graphics, 37, 0, 5, 55, 0, 0);
            drawString(graphics, labels[gemX], 160, 61, 2, 2, 0);
            drawSlot(gemX, 26, 59);
            drawMenuItem(175, 59, 105, 4, 0);

            // The row count is 14 minus the team's header byte, and there are at most 16 text
            // entries.
            int numElem = 14 - headerBytes[gemX];
            // hold the list for 20 frames, then scroll it upwards and wrap around
            if (++animTick2 < 20) {
                laDmg = 110;
            } else if (--laDmg + numElem * 13 < 110) {
                laDmg = 197;
            }
            // Start from the identity order of the 16 positions so a team with no stored swaps
            // lists its entries unchanged.
            byte[] nitz = new byte[16];
            for (int i = 0; i < 16; i++) {
                nitz[i] = (byte) i;
            }
            // apply the swaps stored as pairs of positions
            for (int i = 0; i < 3; i++) {
                if (discardOrder[gemX * 6 + i] != -1) {
                    byte tmp = nitz[discardOrder[gemX * 6 + i]];
                    nitz[discardOrder[gemX * 6 + i]] = nitz[discardOrder[gemX * 6 + i + 3]];
                    nitz[discardOrder[gemX * 6 + i + 3]] = tmp;
                }
            }
            for (int i = 0; i < numElem; i++) {
                if (laDmg + i * 13 >= 110 && laDmg + i * 13 <= 197) {
                    drawString(graphics, "" + (i + 1), 27, laDmg + i * 13 + 3, 2, 1, 0);
                    // Rows from 11 on have no roster slot, so they use label 449 and the value
                    // gemY.
                    drawString(graphics, i < 11 ? getLabel(223 + GameState.teams[gemX].units[i].heading) : getLabel(449), 47, laDmg + i * 13 + 3, 2, 1, 0);
                    drawString(graphics, textTable[gemX][nitz[i]], 160, laDmg + i * 13 + 3, 2, 2, 0);
                    drawString(graphics, "" + (i < 11 ? GameState.teams[gemX].units[i].value : gemY) + getLabel(450), 293, laDmg + i * 13 + 3, 2, 4, 0);
                }
            }
        } else {
            // In mode 0 the card id is used as is; in any other mode it is mapped through
            // altCellData first.
            int skat1 = mode == 0 ? cardIds[GameState.leftIndex] : (int) altCellData[cardIds[GameState.leftIndex]];
            Actor.bumperB.animation.drawWithPalette(graphics, 38, 0, 0, 41, 0, 0);
            if (gameMode3 == 1) {
                drawSlot(GameState.leftIndex, 64, 46);
                drawString(graphics, labels3[skat1], 63, 46 + ascents[2] + 20, 2, 1, 0);
            } else {
                drawCounter(graphics, skat1, 63, 47);
                drawOutlined(graphics, 63, 47, 5257064);
                drawString(graphics, labels3[skat1], 74, 60 + ascents[2] + 3, 2, 2, 0);
            }
            int skat2 = mode == 0 ? cardIds[GameState.rightIndex] : (int) altCellData[cardIds[GameState.rightIndex]];
            if (gameMode3 == 1) {
                // The right slot uses 1 - leftIndex, so the side indexes must be 0 and 1.
                drawSlot(1 - GameState.leftIndex, 236, 46);
                drawString(graphics, labels3[skat2], 257, 46 + ascents[2] + 20, 2, 4, 0);
            } else {
                drawCounter(graphics, skat2, 235, 47);
                drawHighlight(graphics, 235, 47);
                drawString(graphics, labels3[skat2], 246, 60 + ascents[2] + 3, 2, 2, 0);
            }

            // When swapped is set, the score is shown with player one's points on the right.
            drawString(graphics, "" + (swapped ? GameState.home.score : GameState.away.score) + " " + getLabel(446) + " " + (swapped ? GameState.away.score : GameState.home.score), 160, 46 + ascents[0] + 5, 0, 2, 0);

            int numElem;
            // There is one row per match event plus 10 statistic rows. Mode 100 keeps only the 10
            // statistic rows, and more than 100 total points gives 110 rows. When audioReady is
            // set the 10 statistic rows are dropped, and in mode 100 that leaves no rows at all.
            if (gameMode3 == 100) {
                numElem = 10;
            } else if (GameState.home.score + GameState.away.score > 100) {
                numElem = 110;
            } else {
                numElem = 10 + goalEventCount;
            }
            if (trainingMatch) {
                numElem -= 10;
            }

            int tmpCount = goalEventCount;
            if (++animTick2 < 20) {
                laDmg = 110;
            } else if (--laDmg + numElem * 13 < 110) {
                laDmg = 197;
            }
            // the first rows list the match events, the rest compare the two sides' statistics
            for (int i = 0; i < numElem; i++) {
                // Rows at or after the events index the statistic rows, which use labels starting
                // at 267.
                int skat = i - tmpCount;
                if (laDmg + i * 13 >= 110 && laDmg + i * 13 <= 197) {
                    String message = getLabel(skat + 267);
                    byte who = chunkY[i * 6 + 2];

                    if (i < tmpCount) {
                        message = "";
                        // Cell records are 6 bytes: byte 1 identifies the player, byte 2 the side
                        // and byte 3 the minute. Side 0 is resolved by matching byte 8 of each of
                        // the 16 left entries, and the loop stops at the first match; if nothing
                        // matches, no name is added. Other sides index textTable[1] directly.
                        if (chunkY[i * 6 + 2] == 0) {
                            for (int j = 0; j < 16; j++) {
                                if (chunkY[i * 6 + 1] == cardState[0 + j * 13 + 8]) {
                                    message += textTable[0][j] + " ";
                                    break;
                                }
                            }
                        } else {
                            message += textTable[1][chunkY[i * 6 + 1]] + " ";
                        }
                        // A minute of -1 appends label 215 and -2 appends nothing. Any other value
                        // is printed with a trailing apostrophe.
                        if (chunkY[i * 6 + 3] == -1) {
                            message += getLabel(215);
                        } else if (chunkY[i * 6 + 3] != -2) {
                            message += " " + chunkY[i * 6 + 3] + "'";
                        }
                    }

                    // When byte 0 differs from the side byte, the row is drawn on the right side
                    // and label 429 is appended.
                    if (chunkY[i * 6 + 0] != chunkY[i * 6 + 2]) {
                        who = (byte) GameState.rightIndex;
                        message += "(" + getLabel(429) + ")";
                    }

                    if (i > tmpCount - 1) {
                        int skatLeft = counters[GameState.leftIndex][skat];
                        int skatRight = counters[GameState.rightIndex][skat];
                        // rows 8 and 9 are shown as percentages of the values two rows further
                        if (skat == 8 || skat == 9) {
                            // A zero denominator shows 0 instead of dividing. For example, 6 out
                            // of 8 is shown as 75.
                            skatLeft = counters[GameState.leftIndex][skat + 2] == 0 ? 0 : (100 * counters[GameState.leftIndex][skat]) / counters[GameState.leftIndex][skat + 2];
                            skatRight = counters[GameState.rightIndex][skat + 2] == 0 ? 0 : (100 * counters[GameState.rightIndex][skat]) / counters[GameState.rightIndex][skat + 2];
                        }
                        // Rows above 7 get a "%" suffix. The larger of the two values is drawn in
                        // style 2, and a tie highlights neither side.
                        drawString(graphics, "" + (skatLeft) + (skat > 7 ? "%" : " "), 27, laDmg + i * 13, 2, 1, skatLeft > skatRight ? 2 : 0);
                        drawString(graphics, "" + (skatRight) + (skat > 7 ? "%" : " "), 293, laDmg + i * 13, 2, 4, skatLeft < skatRight ? 2 : 0);
                    }

                    if (i < tmpCount) {
                        // Event text is left-aligned at 32 for the left side and right-aligned at
                        // 291 otherwise.
                        drawString(graphics, message, who == GameState.leftIndex ? 32 : 291, laDmg + i * 13, 2, who == GameState.leftIndex ? 1 : 4, 0);
                    } else {
                        drawString(graphics, message, 160, laDmg + i * 13, 2, 2, 0);
                    }
                }
            }
        }
        if (gameMode3 != 1) {
            // The bar height follows the font: fontHeights[2] plus 15.
            drawHeaderBar(getLabel(activeFrames != -1 ? activeFrames : 14), 0, 214, 320, frameBufferA[2] + 10 + 5, 2132310789);
            if (cashReward > 0) {
                // The bonus value replaces the '%' placeholder in label 867.
                String tekst0 = replaceChar(getLabel(867), '%', "" + cashReward);
                drawString(graphics, tekst0, 160, 92, 2, 2, 0);
            }
        }
        showMessage(getLabel(8), false, true);
        handleKeyInput();
    }

    private static void drawOptionsMenu() {
        // bossDying is set while either scroll arrow is active. It is cleared below only when the
        // list is at the top and isGameLost is not set.
        if (downArrowPressed || upArrowPressed) {
            bossDying = true;
        }

        contentDirty = true;
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(!fadeIn, false);
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawLogo(false);
        }
        // In the reduced state only two rows are listed and a fixed row is drawn above them.
        // Checkbox labels then start at 93 instead of 90.
        boolean all = gameState == 2 || gameState == 6 || trainingMatch;

        int numItems = 9;
        int mNumItems = 4;
        if (all) {
            numItems = 2;
            graphics.setColor(0);
            SpriteSheet.fillRect(graphics, 19, 60, 282, 22);
            graphics.setColor(15461355);
            SpriteSheet.fillRect(graphics, 20, 61, 280, 20);
            drawString(graphics, getLabel(821), 38, 72, 2, 17, 0);
            Actor.exitGate.animation.drawWithPalette(graphics, downTapped ? 73 : 101, 0, downTapped ? 155 : 147, 62, 0, 0);
            Actor.exitGate.animation.drawWithPalette(graphics, upTapped ? 74 : 102, 0, 251, 61, 0, 0);
            drawString(graphics, getLabel(checkedB ? 252 : 253), 211, 72, 2, 18, checkedB ? 0 : 2);
        } else if (bossHealth == 3) {
            numItems = 6;
        }

        // With more than 4 rows, only 4 are visible starting at firstItem and the scroll arrows
        // are drawn. Otherwise every row is shown from the top.
        final boolean smallScreen = 4 < numItems;
        damageTable = new int[numItems];
        entryCount = numItems;

        for (int i = 0; i < numItems; i++) {
            if (bossHealth == 3) {
                if (i == 4) {
                    damageTable[4] = 821;
                } else if (i == 5) {
                    damageTable[5] = 94;
                } else {
                    damageTable[i] = i + 90 + (all ? 3 : 0);
                }
            } else if (i == 4) {
                damageTable[4] = 821;
            } else if (i == 5) {
                damageTable[5] = 238;
            } else if (i == 6) {
                damageTable[6] = 94;
            } else if (i == 7) {
                damageTable[7] = 95;
            } else if (i == 8) {
                damageTable[8] = 96;
            } else {
                damageTable[i] = i + 90 + (all ? 3 : 0);
            }
        }

        if (!smallScreen) {
            mNumItems = numItems;
            listScroll = 0;
        }
        // This centres the visible rows around y 105. For example, 4 rows give 105 - 36 - 5 = 64,
        // and 2 rows give 82.
        int top = 105 - mNumItems * 18 / 2 - 5;
        if (smallScreen) {
            // scroll arrows
            int keyA = 75;
            if (upArrowPressed) {
                keyA = 76;
            }
            Actor.exitGate.animation.drawWithPalette(graphics, keyA, 0, 160, 40, 0, 0);
            if (listScroll == 0 && !downArrowPressed) {
                bossDying = false;
            }
            int keyB = 77;
            if (downArrowPressed) {
                keyB = 78;
            }
            Actor.exitGate.animation.drawWithPalette(graphics, keyB, 0, 160, 188, 0, 0);
        }

        int j = 0;
        for (int i = listScroll; i < listScroll + mNumItems; i++) {
            if (contentDirty || i == counterN) {
                int sR2 = top + 4 + j * 28;
                if (contentDirty) {
                    // Rows below 1 (reduced) or 5 are checkboxes drawn as framed boxes; later rows
                    // are button sprites. Sprite 57 marks the selected button while alarmed is
                    // set.
                    if (i < (all ? 1 : 5)) {
                        graphics.setColor(0);
                        SpriteSheet.fillRect(graphics, 19, top + 1 + j * 28, 282, 26);
                        graphics.setColor(15461355);
                        SpriteSheet.fillRect(graphics, 20, top + 2 + j * 28, 280, 24);
                    } else {
                        Actor.exitGate.animation.drawWithPalette(graphics, 58, 0, menuLeft, top + 3 + j * 28, 0, 0);
                    }
                    if (i == counterN && i >= (all ? 1 : 5) && highlighted) {
                        Actor.exitGate.animation.drawWithPalette(graphics, 57, 0, menuLeft, top + 3 + j * 28, 0, 0);
                    }
                    if (i < (all ? 1 : 5)) {
                        drawMenuItem(211, sR2 + 1, 40, 1, 0);
                    }
                    sR2 += 10;
                    if (i == 0) {
                        // Row 0 records where the list starts, offset by half of listHeight.
                        hitWidth = sR2 - listHeight / 2;
                    }
                    Graphics target = graphics;
                    String label = getLabel(damageTable[i]);
                    int itemIndex = i;
                    int selected = counterN;
                    drawString(target, label, 38, sR2 + 2, 2, 17, 0);
                    if (i < (all ? 1 : 5)) {
                        boolean boxChecked = false;
                        if (i == 0) {
                            boxChecked = all ? checkedA : hasOption;
                        } else if (i == 1) {
                            boxChecked = isKeyboardVisible;
                        } else if (i == 2) {
                            boxChecked = isKeyboardCaps;
                        } else if (i == 3) {
                            boxChecked = checkedA;
                        } else if (i == 4) {
                            boxChecked = checkedB;
                        }
                        // Label 252 is shown for a checked box and 253 for an unchecked one, and
                        // the unchecked label uses style 2.
                        drawString(graphics, getLabel(252 + (boxChecked ? 0 : 1)), 211, sR2 + 2, 2, 18, boxChecked ? 0 : 2);
                    }
                }
                j++;
            }
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        drawHeaderBar(getLabel(285), 0, 214, 320, 26, 2132310789);
        showMessage(getLabel(33), true, false);
        // The first argument is the number of visible rows and the second is the total number of
        // rows.
        updateScrollWindow(mNumItems, numItems);
        handleKeyInput();
    }

    private static void drawSaveSlots() {
        if (downArrowPressed || upArrowPressed) {
            bossDying = true;
        }

        contentDirty = true;
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(!fadeIn, fadeIn);
            updateMessagePanel();
            if (!fadeIn) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawLogo(false);
            }
        }

        int msg = 285;
        if (highlighted) {
            // Slot labels come in pairs: even ids hold the name and odd ids the header. For
            // example, slot 2 uses 844 and 845.
            msg = 840 + (counterN << 1) + 1;
        }
        drawHeaderBar(getLabel(msg), 0, 214, 320, 26, 2132310789);
        showMessage(getLabel(858), true, false);

        // This has 8 entries to match the total of 8 slots passed to updateScrollWindow.
        damageTable = new int[8];

        // scroll arrows
        int keyA = 75;
        if (upArrowPressed) {
            keyA = 76;
        }
        Actor.exitGate.animation.drawWithPalette(graphics, keyA, 0, 160, 38, 0, 0);
        if (listScroll == 0 && !downArrowPressed) {
            bossDying = false;
        }
        int keyB = 77;
        if (downArrowPressed) {
            keyB = 78;
        }
        Actor.exitGate.animation.drawWithPalette(graphics, keyB, 0, 160, 197, 0, 0);

        int j = 0;
        // Four slots are visible at a time, 34 px apart, starting at y 63.
        for (int i = listScroll; i < listScroll + 4; i++) {
            if (contentDirty || i == counterN) {
                int sR2 = 63 + j * 34;
                if (contentDirty) {
                    graphics.setColor(0);
                    SpriteSheet.fillRect(graphics, 19, 62 + j * 34, 282, 28);
                    if (i == counterN && highlighted) {
                        graphics.setColor(9161186);
                    } else {
                        graphics.setColor(15461355);
                    }
                    SpriteSheet.fillRect(graphics, 20, 63 + j * 34, 280, 26);
                    // mark slots whose bit is set
                    boolean isEmpty = (achieveMask & (1 << i)) == 0;
                    if (!isEmpty) {
                        SpriteSheet.instances[17].drawSequenceEntry(graphics, 2, 29, 72 + j * 34, 0, 0, 0);
                    }
                    drawString(graphics, getLabel(840 + (i << 1)), 46, 72 + j * 34, 2, 1, 0);
                    sR2 += 10;
                    if (i == 0) {
                        hitWidth = sR2 - listHeight / 2;
                    }
                }
                j++;
            }
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        updateScrollWindow(4, 8);
        handleKeyInput();
    }

    private static void drawTwoButtonMenu() {
        if (downArrowPressed || upArrowPressed) {
            bossDying = true;
        }

        contentDirty = true;
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(!fadeIn, fadeIn);
            updateMessagePanel();
            if (!fadeIn) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawLogo(false);
            }
        }

        damageTable = new int[]{858, 839};
        for (int i = 0; i < damageTable.length; i++) {
            if (i == counterN && highlighted) {
                Actor.exitGate.animation.drawWithPalette(graphics, 80, 0, 98, 50 + i * 40, 0, 0);
            } else {
                Actor.exitGate.animation.drawWithPalette(graphics, 79, 0, 98, 50 + i * 40, 0, 0);
            }
            // Each label is centred on x 160 by shifting it left by half its width.
            int wid = measureText(getLabel(damageTable[i]), 2);
            drawString(graphics, getLabel(damageTable[i]), 160 - wid / 2, 55 + i * 40, 2, 1, 0);
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        drawHeaderBar(getLabel(285), 0, 214, 320, 26, 2132310789);
        showMessage(getLabel(238), true, false);
        updateScrollWindow(damageTable.length, damageTable.length);
        handleKeyInput();
    }

    private static void drawScoreMenu() {
        damageTable = new int[9];
        if (downArrowPressed || upArrowPressed) {
            bossDying = true;
        }

        contentDirty = true;
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(!fadeIn, fadeIn);
            updateMessagePanel();
            if (!fadeIn) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawLogo(false);
            }
        }

        // scroll arrows
        int keyA = 75;
        if (upArrowPressed) {
            keyA = 76;
        }
        Actor.exitGate.animation.drawWithPalette(graphics, keyA, 0, 160, 38, 0, 0);
        if (listScroll == 0 && !downArrowPressed) {
            bossDying = false;
        }
        int keyB = 77;
        if (downArrowPressed) {
            keyB = 78;
        }
        Actor.exitGate.animation.drawWithPalette(graphics, keyB, 0, 160, 197, 0, 0);

        int j = 0;
        for (int i = listScroll; i < listScroll + 4; i++) {
            if (contentDirty || i == counterN) {
                int sR2 = 63 + j * 34;
                if (contentDirty) {
                    drawString(graphics, getLabel(865) + " : " + score, 210, 40, 2, 17, 0);

                    graphics.setColor(0);
                    SpriteSheet.fillRect(graphics, 19, 62 + j * 34, 282, 28);
                    graphics.setColor(15461355);
                    SpriteSheet.fillRect(graphics, 20, 63 + j * 34, 280, 26);
                    // level entries start at 43
                    drawCounter(graphics, i + 43, 24, sR2 + 5);
                    drawOutlined(graphics, 24, sR2 + 5, 5257064);
                    if (isUnlocked(i + 43)) {
                        SpriteSheet.instances[17].drawSequenceEntry(graphics, 2, 30, sR2 + 7, 0, 0, 0);
                    }

                    // labels[0] is read right after loading entry i + 43, so the name shown is
                    // whatever that load left there.
                    loadLevel(0, i + 43, 0);
                    if (i == counterN) {
                        // The selected row's name is kept in textHelp.
                        helpText = labels[0];
                    }
                    drawString(graphics, labels[0], 50, sR2 + 12, 2, 17, 0);

                    if (isUnlocked(i + 43)) {
                        Actor.exitGate.animation.drawWithPalette(graphics, 63, 0, 205, sR2, 0, 0);
                        if (i == counterN && highlighted && !confirmShown) {
                            Actor.exitGate.animation.drawWithPalette(graphics, 59, 0, 205, sR2, 0, 0);
                        }
                        drawString(graphics, " 3000", 235, sR2 + 12, 2, 17, 0);
                    }

                    sR2 += 10;
                    if (i == 0) {
                        hitWidth = sR2 - listHeight / 2;
                    }
                }
                j++;
            }
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        drawHeaderBar(getLabel(285), 0, 214, 320, 26, 2132310789);
        showMessage(getLabel(839), true, false);
        updateScrollWindow(4, 9);
        handleKeyInput();

        // The confirmation dialog is drawn after the key handling of this frame, so it covers the
        // list.
        if (confirmShown) {
            int row = 0;
            for (int i = listScroll; i < listScroll + 4; i++) {
                if (contentDirty || i == counterN) {
                    int sR2 = 63 + row * 34;
                    if (isUnlocked(i + 43)) {
                        if (i == counterN && highlighted && !confirmShown) {
                            Actor.exitGate.animation.drawWithPalette(graphics, 59, 0, 205, sR2, 0, 0);
                        }
                        drawString(graphics, " 3000", 235, sR2 + 12, 2, 17, 0);
                    }
                    row++;
                }
            }

            // confirmation dialog
            drawFramedPanel(1, 90, 318, 90, 0x7fffffff, true);
            drawWrappedText(getLabel(859), 160, 102, 9, 1, 2, 0, -1);

            // The confirm button uses sprite 59 while alarmed is set and sprite 63 otherwise.
            if (highlighted) {
                Actor.exitGate.animation.drawWithPalette(graphics, 59, 0, 115, 148, 0, 0);
            } else {
                Actor.exitGate.animation.drawWithPalette(graphics, 63, 0, 115, 148, 0, 0);
            }

            drawString(graphics, getLabel(860), 160, 156, 2, 2, 0);

            // Keys are handled a second time in the same frame while the dialog is open.
            handleKeyInput();
        }
    }
}
