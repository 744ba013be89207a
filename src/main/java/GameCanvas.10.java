import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static String title;
    private static int gridTopOffset = 30;
    private static int leftPanelShift = 70;
    private static int rightPanelShift = 25;
    private static int dialogOffset = -10;
    private static int panelLeft = 50;
    private static int cellWidth = 25;
    private static int panelWidth = 314;
    private static int panelHeight = 90;
    private static int headerTabOffset = 3;
    /**
     * 50 + 157 - 45 = 162.
     */
    private static int ringCenterX = panelLeft + panelWidth / 2 - 45;
    private static int hudOffsetX;
    private static int fieldTop;
    private static int listHeight;
    private static int tileX;
    private static int tileY;
    private static boolean running;
    public static long startTime;
    public static long elapsedTime;
    public static int screenState;
    private static boolean paused;
    private static Graphics graphics;
    private static boolean showExtraItem;
    private static boolean gamePaused;
    static int selectedIndex;
    private static int[] tileCounts;
    private static byte[][] chunkC;
    private static int cursorRow;
    private static int cameraCol;
    private static int teamColumn;
    private static int teamRangeStart;
    private static int gridColMax;
    private static byte[] menuActions;
    private static final byte[] altMenuActions;
    public static boolean animating2;
    private static int clearBonus;
    private static int menuItemCount;
    private static Image cursorImage;
    public static int levelCount;
    private static int bossHealth;
    private static int bossY;
    public static byte[] discardOrder;
    public static byte[] headerBytes;
    public static int selectedPlayer;
    private static boolean drawnTop;
    private static boolean confirming;
    private static int softKeyLabel;
    private static boolean refresh;
    public static boolean disposed;
    private static byte mode2;
    private static int bonusX;
    private static int bonusY;
    private static boolean active;
    private static String helpText;
    private static boolean bannerShown;
    private static boolean busy;
    private static int animTick2;
    private static int counterN;
    private static int counterQ;
    private static int counterR;
    private static int highlightRow;
    private static int depthIndex;
    private static int pickCount;
    private static int[] cardIds;
    public static String currentText;
    static boolean trainingMatch;
    private static int levelIndex;
    public static int attackLevel;
    public static String[] playerTitles;
    private static boolean fadeIn;
    private static int subOption;
    private static boolean needsRedraw;
    private static int[] damageTable;
    private static boolean highlighted;
    private static int lastLeft;
    private static int menuTop;
    private static int listScroll;
    private static int attackFrames;
    private static boolean contentDirty;
    public static int gameMode3;
    public static int bestTime2;
    protected static int viewX;
    protected static int viewY;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static int chunkWriteIndex;
    private static int energy;
    private static byte[] frameBufferA;
    public static int gameState;
    private static byte[] chunkY;
    private static String[] labels3;
    static String[] labels;
    private static byte[][] boardStates;
    private static byte[] altCellData;
    private static int boardSize;
    private static int boardDim;
    public static int mode;
    private static boolean drawActive;
    private static boolean slotPicked;
    private static int difficulty;
    private static byte[] iconTable;

    private static void updateMenu()
    {
        // While suspended, no drawing or key handling happens for this screen.
        if (disposed) {
            return;
        }

        drawnTop = false;
        confirming = false;

        boolean fromReplay = gameMode3 == 99;
        boolean inGame = fromReplay || GameState.gameMode != 0 || gameState == 6
                || (GameState.gameMode == 9 && canContinue());
        boolean inSubMenu = gameState == 2;
        boolean pauseMenu = fromReplay || trainingMatch;
        // contentDirty is only ever set in this method, never cleared, so after the first full
        // repaint the item boxes are redrawn every frame.
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawScrolledMap(viewX, viewY);
            drawEffects();
            renderFrame();
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawLogo(false);
            needsRedraw = false;
        }

        if (pauseMenu) {
            if (showExtraItem) {
                damageTable = new int[] {822, 193, 196, 195};
            } else {
                damageTable = new int[] {193, 196, 195};
            }
        } else if (inSubMenu) {
            if (showExtraItem) {
                damageTable = new int[] {822, 193, 196, 195};
            } else {
                damageTable = new int[] {193, 196, 195};
            }
        } else if (inGame) {
            if (showExtraItem) {
                damageTable = new int[] {822, 193, 196, 195};
            } else {
                damageTable = new int[] {193, 196, 195};
            }
        } else if (showExtraItem) {
            damageTable = new int[] {822, 191, 192, 190, 193, 194, 195};
        } else {
            damageTable = new int[] {191, 192, 190, 193, 194, 195};
        }

        int len = damageTable.length;
        menuItemCount = 0;

        for (int i = 0; i < damageTable.length; ++i) {
            ++menuItemCount;
        }

        lastLeft = menuItemCount;
        if (contentDirty) {
            final Graphics g = graphics;
            final int count = damageTable.length;
            final int[] labels = damageTable;
            menuTop = 20;
            int x = 20;
            int y = 18;
            attackFrames = count;
            SpriteSheet.setClipRegion(g, 0, 0, 320, 240);
            // items are laid out in two columns
            for (int i = 0; i < count; ++i) {
                // Two columns: y steps down only at the start of each row, by 40 for the first row
                // and 38 after that, and x alternates between 20 and 175. Items 0..3 land at
                // (20,58), (175,58), (20,96), (175,96).
                y += i % 2 == 0 ? i == 0 ? 40 : 38 : 0;
                int frame = 79;
                // Without the extra entry, item i sits at cursor index i + 1, which is why the
                // highlight compares against cursorCol - 1.
                if ((showExtraItem ? i == counterN : i == counterN - 1) && highlighted) {
                    frame = 80;
                }

                Actor.exitGate.animation.drawWithPalette(g, frame, 0, x, y, 0, 0);
                drawString(g, getLabel(labels[i]), x + 62, y + 7, 2, 2, 0);
                x += i % 2 == 0 ? 155 : -155;
            }
        }

        // Visible rows are capped at 5, 29 px each. Three items give 52 + (87 - 13) / 2 = 89, and
        // five or more give 118.
        int arrowBase = 52 + ((menuItemCount < 5 ? menuItemCount : 5) * 29 - 13) / 2;
        if (!needsRedraw) {
            // Clears 35x20 areas just below and above the visible list. With three items these
            // start at y 135 and y 27.
            SpriteSheet.setClipRegion(graphics, 88, arrowBase + (menuItemCount < 5 ? menuItemCount : 5) * 29 / 2 + 3, 35, 20);
            SpriteSheet.setClipRegion(graphics, 88, arrowBase - (menuItemCount < 5 ? menuItemCount : 5) * 29 / 2 - 14 - 5, 35, 20);
        }

        final String footer = getLabel(285);
        if (gameState == 0) {
            drawHeaderBar(footer, 0, 217, 320, frameBufferA[2] + 10, 2132310789);
        }

        showMessage(getLabel(251), true, true);
        // Without the extra entry, cursor index 0 is a reserved slot and labels sit at 1..len-1.
        // len counts that slot here.
        if (!showExtraItem) {
            ++len;
        }

        counterN = adjustIndex(64, 4, counterN, len, true);
        if (isPressed(1)) {
            if (clearBonus == 0) {
                counterQ = clearBonus = menuItemCount < 5 ? 0 : menuItemCount - 5;
            } else {
                --clearBonus;
            }

            // Each step moves one row in the two-column layout. The checks below wrap to the last
            // row and skip the reserved index 0. With the extra entry and len 4, 0 wraps to 3 and
            // 1 wraps to 2.
            counterN -= 2;
            if (counterN < -1) {
                if (len % 2 == 0) {
                    counterN = len - 1;
                } else {
                    counterN = len - 2;
                }
            }

            if (counterN == -1) {
                if (len % 2 == 0) {
                    counterN = len - 2;
                } else {
                    counterN = len - 1;
                }
            }

            if (counterN == 0 && !showExtraItem) {
                if (len % 2 == 0) {
                    counterN = len - 1;
                } else {
                    counterN = len - 2;
                }
            }

            counterQ = counterN;
        }

        if (isPressed(16)) {
            if (clearBonus == menuItemCount - 5) {
                clearBonus = 0;
                counterQ = 0;
            } else {
                ++clearBonus;
            }

            // Wraps to the top row. Without the extra entry the targets are 1 or 2, never 0. For
            // example, with len 7, 5 goes to 2 and 6 goes to 1.
            counterN += 2;
            if (counterN == len) {
                if (len % 2 == 0) {
                    counterN = 1;
                } else if (showExtraItem) {
                    counterN = 0;
                } else {
                    counterN = 2;
                }
            }

            if (counterN > len) {
                if (len % 2 == 0) {
                    if (showExtraItem) {
                        counterN = 0;
                    } else {
                        counterN = 2;
                    }
                } else {
                    counterN = 1;
                }
            }

            counterQ = counterN;
        }

        if (isPressed(64)) {
            if (counterN < 0 && showExtraItem || counterN < 1 && !showExtraItem) {
                counterN = len - 1;
            }

            counterQ = counterN;
        }

        if (isPressed(4)) {
            if (showExtraItem && counterN >= damageTable.length) {
                counterN = 0;
            }

            if (!showExtraItem && counterN == 0) {
                counterN = 1;
            }

            counterQ = counterN;
        }

        int selected = counterN;
        // In phases 7 and 8 of the plain in-game menu, selections above 2 skip three action slots,
        // so 3 becomes 6.
        if (!pauseMenu && !inSubMenu && inGame && (GameState.gameMode == 8 || GameState.gameMode == 7) && selected > 2) {
            selected += 3;
        }

        // 8448 is 8192 | 256, so either of those two keys confirms.
        if (isPressed(8448)) {
            if (gameState != 6) {
                levelCount = counterN;
            }

            // Index 0 is the extra entry. It opens screen 139 and returns before any action table
            // is read. needsRedraw forces a full repaint on return.
            if (selected == 0) {
                gamePaused = true;
                needsRedraw = true;
                bossHealth = 3;
                changeState(139);
                return;
            }

            byte action = 0;
            // With the lists built above, menuLabels always has 3, 4, 6 or 7 entries. So this else
            // branch runs only for the sub-menu while the extra entry is shown.
            if ((!inSubMenu && damageTable.length != 5 || !showExtraItem) && (damageTable.length != 4 || showExtraItem)) {
                if (selected >= 0) {
                    action = pauseMenu ? altMenuActions[selected]
                            : inSubMenu ? altMenuActions[selected + 1] : menuActions[selected + 1];
                }

                if (selected == 1) {
                    if (!pauseMenu && !inSubMenu && !inGame) {
                        action = 51;
                    } else {
                        action = 120;
                    }
                }
            } else {
                if (selected >= 0) {
                    action = menuActions[selected];
                }

                if (selected == 2) {
                    action = 120;
                }

                // Net effect of this block: selection 1 maps to action 120 and every other
                // non-negative selection to menuActions[selected]. The 120 set for selection 2
                // above is overwritten here.
                if (selected >= 0 && selected != 1) {
                    action = menuActions[selected];
                }

                if (selected == 1) {
                    action = 120;
                }
            }

            if (action == 107) {
                active = true;
            }

            // A negative selection opens no screen but still runs the subOption updates below.
            if (selected >= 0) {
                changeState(action);
            }

            // Selections 5 and 6 give subOption 0 and 1. The pause menu overrides this below with
            // selected - 2, since that assignment runs later.
            if (selected == 5 || selected == 6) {
                subOption = selected - 5;
            }

            if (pauseMenu) {
                subOption = selected - 2;
            }

            if (gameState == 2 || gameState == 6 || damageTable.length == 4 && showExtraItem
                    || damageTable.length == 3 && !showExtraItem) {
                // Selection 3 falls through after opening screen 124, while selection 2 returns at
                // once.
                if (selected == 3) {
                    subOption = 1;
                    changeState(124);
                }

                if (selected == 2) {
                    subOption = 0;
                    changeState(124);
                    return;
                }
            }
        } else if (isPressed(4096)) {
            // A failure to stop the song is swallowed so that backing out always changes state.
            try {
                stopSong();
            } catch (Exception ignored) {
            }

            setState(4);
            fadeIn = false;
            // The event is queued only with a save slot set, level below 11, and the first byte of
            // currentState differing from savedState. Short-circuiting keeps the arrays unread
            // when saveSlot is -1.
            if (selectedPlayer != -1 && GameState.level < 11 && headerBytes[0] != discardOrder[0]) {
                GameState.restart(20, GameState.touchX, GameState.touchY, GameState.touchValue);
            }
        }
    }

    private static void drawHighScore()
    {
        // -1 means no soft-key label. Only the open list sets one, to 863.
        softKeyLabel = -1;
        String info = "";
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(true, fadeIn);
            mode2 = 0;
            if (!fadeIn) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawLogo(false);
            }

            // one bit per stat in which the first player beats the second
            if (pickCount > 0 && mode == 0) {
                for (int i = 0; i < 6; ++i) {
                    if (boardStates[0][chunkY[i]] > boardStates[1][chunkY[i]]) {
                        mode2 += 1 << i;
                    }
                }
            }
        } else if (drawActive && !fadeIn) {
            // Without a full redraw, only the list area is cleared before it is repainted.
            SpriteSheet.setClipRegion(graphics, 1, 41, 318, 128);
            drawLogo(false);
        }

        if (drawActive) {
            int rows = mode == 1 ? 4 : boardDim >> 1;
            // The panel grows from 130 to 160 px for more than 8 rows or for listType 4.
            drawWhitePanel(20, 40, 280, rows <= 8 && difficulty != 4 ? 130 : 160);
            graphics.setColor(8359057);
            SpriteSheet.fillRect(graphics, 20, 41, 280, 18);
            if (difficulty == 4) {
                drawMenuItem(160, 41, 105, 1, 1);
            }

            // 65 + cursorCol gives the column letter, so 'A' for 0 and 'B' for 1.
            drawString(graphics, getLabel(difficulty > 2 && difficulty <= 4 ? 495 : 205) + " " + (char) (65 + counterN),
                    160, 45, 2, 2, 0);
            softKeyLabel = 863;
            drawString(graphics, getLabel(242), 118, 65, 2, 2, 0);
            drawString(graphics, getLabel(434), 247, 65, 2, 2, 0);

            // perPage stays 0 when listType is above 4, and the modulo below would then throw
            // ArithmeticException. An open list therefore needs listType between 0 and 4.
            int perPage = 0;
            if (difficulty <= 2) {
                perPage = 4;
            } else if (difficulty <= 4) {
                perPage = boardDim >> 1;
            }

            for (int row = depthIndex; row < 4 + depthIndex; ++row) {
                // Slot is the row within the page plus one page per column letter. For example,
                // perPage 4, cursorCol 1 and row 2 give slot 6.
                int slot = row % perPage + perPage * counterN;
                // highlightRow is compared with the row within the page, but markedRow is compared
                // with the absolute slot. The marked colour wins when both match.
                if (slot % perPage == highlightRow || slot == counterR && slotPicked) {
                    if (slot == counterR && slotPicked) {
                        graphics.setColor(7243826);
                    } else if (slot % perPage == highlightRow) {
                        graphics.setColor(9161186);
                    }

                    // The fill shows only on even counter values. The counter drops once per
                    // highlighted row drawn and stops at 0, so the blinking settles into a solid
                    // bar.
                    if (bossY % 2 == 0) {
                        SpriteSheet.fillRect(graphics, 23, 87 + (row - depthIndex) * 20, 274, 20);
                    }

                    if (--bossY < 0) {
                        bossY = 0;
                    }
                }

                // The selected slot's icon is hidden for 5 of every 10 animTick values so that it
                // flashes.
                if (slot != boardSize || animTick2 % 10 < 5) {
                    if (altCellData[slot] != -1) {
                        drawCounter(graphics, altCellData[slot], 36, 90 + (row - depthIndex) * 20);
                    } else {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        graphics.setColor(8947848);
                        SpriteSheet.fillRect(graphics, 36, 90 + (row - depthIndex) * 20, 21, 14);
                    }

                    drawHighlight(graphics, 36, 90 + (row - depthIndex) * 20);
                }

                drawString(graphics, "" + (altCellData[slot] != -1 ? labels3[slot] : getLabel(453)), 118,
                        94 + (row - depthIndex) * 20, 2, 2, 0);
                drawString(graphics, "" + (slot == boardSize ? getLabel(435) : getLabel(436)), 247,
                        94 + (row - depthIndex) * 20, 2, 2, 0);
            }

            if (perPage != 4) {
                drawMenuItemSimple(47, 130, 64, 0);
            }

            if (difficulty != 4) {
                drawMenuItemSimple(160, 40, 105, 1);
            }
        } else {
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            // Eight columns per page, so cursorIndex 19 is page 2, column 3, grid index (2 << 3) +
            // 3 = 19.
            int page = cameraCol >> 3;
            // 25 + 90 + 2 = 117.
            int gridTop = cellWidth + panelHeight + 2;
            if (contentDirty) {
                for (int p = 0; p < (mode == 0 && !busy ? 2 : 1); ++p) {
                    // With playerIndex 0 the second panel gets no icon and shows the fixed labels
                    // 454 and 452.
                    if (pickCount != 0 || p != 1) {
                        // Left panel x is 50 + 78 - 21 - 70 = 37 and right panel x is 50 + 314 -
                        // 78 - 25 = 261, since 314 / 4 truncates to 78.
                        drawCounter(graphics, cardIds[p], p == 0 ? panelLeft + panelWidth / 4 - 21 - leftPanelShift
                                : panelLeft + panelWidth - panelWidth / 4 - rightPanelShift, 37);
                        if (isUnlocked(cardIds[p])) {
                            SpriteSheet.instances[17].drawSequenceEntry(graphics, 2,
                                    p == 0 ? panelLeft + panelWidth / 4 - 21 - leftPanelShift + 6
                                    : panelLeft + panelWidth - panelWidth / 4 - rightPanelShift + 6, 39, 0, 0, 0);
                        }
                    }

                    drawOutlined(graphics, p == 0 ? panelLeft + panelWidth / 4 - 21 - leftPanelShift
                            : panelLeft + panelWidth - panelWidth / 4 - rightPanelShift, 37, 5257064);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    if (pickCount != 0 || p != 1) {
                        loadLevel(p, cardIds[p], 0);
                    }

                    final Graphics g = graphics;
                    String name = pickCount == 0 && p == 1 ? getLabel(454) : labels[p];
                    int nameX = p == 0 ? panelLeft + panelWidth / 4 - 10 - leftPanelShift
                            : panelLeft + panelWidth - panelWidth / 4 + 10 - rightPanelShift;
                    drawString(g, name, nameX, 58, 2, 2, 1);
                    SpriteSheet.setClipRegion(g, 0, 0, 320, 240);
                    drawString(graphics, pickCount == 0 && p == 1 ? getLabel(452) : playerTitles[p],
                            p == 0 ? panelLeft + panelWidth / 4 - 10 + 1 - leftPanelShift
                            : panelLeft + panelWidth - panelWidth / 4 + 10 - rightPanelShift, 72, 2, 2, 1);
                }

                drawSelectedItem(ringCenterX, 70, 28);
                if (mode == 0) {
                    drawPolygonRing(ringCenterX, 70, 2, boardStates[0], 0, 1, 197631);
                    if (pickCount > 0) {
                        drawPolygonRing(ringCenterX, 70, 2, boardStates[1], 0, 2, 14745636);
                    }
                }

                if (mode == 1 || mode == 2) {
                    drawPolygonRing(ringCenterX, 70, 2, boardStates[0], 0, 1, 197631);
                }

                graphics.setColor(8359057);
                SpriteSheet.fillRect(graphics, 7, gridTop + 3, 309, 18);
            }

            if (mode != 1 || difficulty != 1) {
                drawMenuItem(161, gridTop + headerTabOffset, 118, 1, 0);
            }

            if (contentDirty) {
                for (int row = 0; row < 4; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        byte item = chunkC[row][(page << 3) + col];
                        boolean hidden;
                        if (mode != 0) {
                            // Outside viewMode 0, items 43 to 51 are not drawn. -1 marks an empty
                            // cell.
                            hidden = item >= 43 && item < 52;
                        } else {
                            hidden = false;
                        }

                        if (item != -1 && !hidden) {
                            int x = 8 + col * 38;
                            int y = gridTop + gridTopOffset + row * (hudOffsetX + 2);
                            x += 7;
                            // Shift binds looser than minus, so this centres a 14 px icon:
                            // cellHeight 20 gives an offset of 3.
                            int iconY = y + (hudOffsetX - 14 >> 1);
                            drawCounter(graphics, item, x, iconY);
                            drawOutlined(graphics, x, iconY, 5257064);
                            if (isUnlocked(item)) {
                                SpriteSheet.instances[17].drawSequenceEntry(graphics, 2, x + 6, iconY + 2, 0, 0, 0);
                            }
                        }
                    }
                }
            }

            // Pages above 14 reuse the title label of page 0.
            String pageTitle = getLabel(482 + (page > 14 ? 0 : page));
            drawString(graphics, pageTitle, 161, gridTop + 7, 2, 2, 0);
            int frameCount = Actor.exitGate.animation.getSeqFrame(48);
            // blinking cursor over the selected cell
            if (pickCount < 2 && animTick2 % 7 < 6) {
                int col = cameraCol % 8;
                int row = cursorRow;
                int cursorX = 6 + col * 38 + 7 - 2;
                int cursorY = gridTop + gridTopOffset - 4 + row * (hudOffsetX + 2) + (hudOffsetX - 14 >> 1) - 1;
                if (pickCount == 0) {
                    Actor.exitGate.animation.drawWithPalette(graphics, pickCount != 0 && !animating2 ? 49 : 48,
                            animTick2 % frameCount, cursorX, cursorY, 0, 0);
                } else if (pickCount <= 1) {
                    Actor.exitGate.animation.drawWithPalette(graphics, animating2 ? 48 : 49,
                            animTick2 % frameCount, cursorX, cursorY, 0, 0);
                }
            }
        }

        // In viewMode 0, current indexes itemAttributes as current * 3. The cursor cell must
        // therefore hold an item, because an empty cell (-1) gives a negative index.
        byte current = chunkC[cursorRow][cameraCol];
        if (mode == 0) {
            info = info + labels[animating2 ? 0 : pickCount] + ":" + getLabel(442);
            for (int i = 0; i < 3; ++i) {
                // Attributes are stored as signed bytes; adding 256 to negatives reads them as
                // 0..255, so -56 shows as 200.
                info = info + (iconTable[current * 3 + i] + (iconTable[current * 3 + i] < 0 ? 256 : 0))
                        + getLabel(442) + getLabel(i + 277) + (i == 2 ? ". " : getLabel(443));
            }
        }

        String text;
        if (teamColumn == 40) {
            if (isUnlocked(cardIds[pickCount])) {
                text = labels[pickCount] + getLabel(402) + "    " + getLabel(296);
            } else {
                text = info + (mode == 2 ? "" : getLabel(296)) + "   "
                        + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
            }
        } else if (refresh) {
            text = info + getLabel(296) + "   " + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
        } else if (drawActive) {
            text = (softKeyLabel != -1
                    ? getLabel(softKeyLabel) + " - " + getLabel(14) + " - " + getLabel(302)
                    : "") + info;
        } else if (difficulty != 4 && difficulty != 1) {
            if (difficulty == 3) {
                text = getLabel(296) + " " + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
            } else if (difficulty == 0) {
                if (mode == 0) {
                    text = info + getLabel(296);
                } else if (mode == 1) {
                    text = info + getLabel(296) + "   " + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
                } else {
                    text = (softKeyLabel != -1 ? getLabel(softKeyLabel) : "") + info;
                }
            } else {
                text = getLabel(296) + "   " + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "") + info;
            }
        } else {
            text = (!drawActive && gridColMax - teamRangeStart > 7 ? getLabel(296) : getLabel(481)) + " "
                    + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
        }

        if (mode == 1 || mode == 2) {
            text = getLabel(297) + "   " + text;
        }

        drawHeaderBar(text, 0, 214, 320, 26, 2132310789);
        // Clearing here keeps the full repaint to one frame.
        if (needsRedraw) {
            needsRedraw = false;
        }

        boolean canSelect = true;
        // The message's third argument is false when the cursor item is unlocked.
        if (isUnlocked(chunkC[cursorRow][cameraCol])) {
            canSelect = false;
        }

        showMessage(getLabel(2), true, canSelect);
        handleKeyInput();
    }

    private static void drawQuad(final Graphics g, final int color, final int x0, final int y0, final int x1, final int y1, final int x2,
        final int y2, final int x3, final int y3)
    {
        // Lines go x0 to x1 to x2 to x3 and back to x0, so the four corners must be given in order
        // around the outline.
        g.setColor(color);
        SpriteSheet.drawLine(g, x0, y0, x3, y3);
        SpriteSheet.drawLine(g, x0, y0, x1, y1);
        SpriteSheet.drawLine(g, x1, y1, x2, y2);
        SpriteSheet.drawLine(g, x2, y2, x3, y3);
    }

    private static void drawTitleScreen()
    {
        final GameState state = GameState.current;
        contentDirty |= needsRedraw;

        if (needsRedraw) {
            drawBackdrop(!fadeIn, false);
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawLogo(false);
            measureText(labels[0], 2);
            // Arithmetic shift floors, so levelProgress 9 gives frame 5 and levels 5 and 6 give 3,
            // which draws no formation.
            int frame = 3 + (attackLevel - 5 >> 1);
            graphics.setColor(7643430);
            // The rectangle plus two triangles fill the same trapezoid that drawQuad outlines
            // below, with corners (60,29), (40,124), (280,124) and (260,29).
            SpriteSheet.fillRect(graphics, 60, 29, 200, 95);
            SpriteSheet.fillTriangle(graphics, 60, 29, 40, 124, 60, 124);
            SpriteSheet.fillTriangle(graphics, 260, 29, 260, 124, 280, 124);
            if (frame != 3 && counterN == 1) {
                Actor.bumperB.animation.drawWithPalette(graphics, frame, 0, 158, 78, 0, 0);
            }

            // field outline and markings
            final Graphics g = graphics;
            final int white = 16777215;
            drawQuad(g, white, 60, 29, 40, 124, 280, 124, 260, 29);
            drawQuad(g, white, 54, 59, 47, 89, 81, 89, 84, 59);
            drawQuad(g, white, 235, 59, 238, 89, 273, 89, 265, 59);
            g.setColor(white);
            SpriteSheet.drawLine(g, 160, 29, 160, 126);
            SpriteSheet.drawArc(g, 127, 61, 66, 33, 0, 360);
            cameraShakeX = 279;
            cameraShakeY = 127;
            energy = 66;
            chunkWriteIndex = 225;

            // state.units must hold at least 11 entries. Only units with waitTicks 0 get an icon.
            for (int i = 0; i < 11; ++i) {
                Unit unit = state.units[i];
                int cooldownRing = unit.aimAngle;
                computeCursorPosition(unit.critRate, unit.moveRange2, false);
                if (state.units[i].waitTicks == 0) {
                    drawSoftKeyIcon(bonusX - tileX, bonusY - 22 - tileY, cooldownRing, false);
                }
            }
        }

        for (int row = 0; row < 2; ++row) {
            int textY = 155 + row * 28;
            String text = "";

            switch (row) {
                case 0:
                    text = getLabel(218);
                    break;
                case 1:
                    text = getLabel(13);
                    break;
                default:
                    break;
            }

            final int top = fieldTop + (listHeight + 2 + 3) * row;
            if (contentDirty) {
                graphics.setColor(0);
                // A black 304x26 box under a 302x24 fill leaves a 1 px border.
                SpriteSheet.fillRect(graphics, 8, top - 1, 304, 26);
                graphics.setColor(15461355);
                SpriteSheet.fillRect(graphics, 9, top, 302, 24);
            }

            if (contentDirty) {
                drawString(graphics, text, 87, textY, 2, 2, 0);
                drawMenuItem(225, textY - 4, 40, 1, 2);
            }

            if (row == 0) {
                text = playerTitles[0];
            } else if (row == 1) {
                text = getLabel(180 + levelIndex);
            }

            // Values are drawn every frame, while boxes and captions are drawn only when content
            // is dirty.
            drawString(graphics, text, 225, textY + 2, 2, 2, 0);
        }

        // The " - " suffix with label 14 is shown only outside overlay mode.
        drawHeaderBar(getLabel(18) + (fadeIn ? "" : " - " + getLabel(14)), 0, 214, 320, 26, 0);
        if (needsRedraw) {
            needsRedraw = false;
        }

        showMessage(getLabel(188), true, !fadeIn);
        handleKeyInput();
    }
}
