import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that also runs as a Runnable. All game state is in static fields, so every instance
 * shares it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static String title;
    private static int frameCounter = 0;
    private static int headerTabOffset = 3;
    private static int sideMargin = 12;
    private static int menuIndex = 0;
    private static int leftMargin = 55;
    private static int colorMax = 253;
    private static int frameTick = 0;
    private static int keyHeld = 0;
    private static int animTick = 0;
    public static long startTime;
    public static int screenState;
    private static int barProgress;
    private static Graphics graphics;
    private static byte[] cellCodes;
    private static byte[][] chunkC;
    private static int cursorRow, cameraCol;
    private static Image backImage;
    private static Graphics backBuffer;
    private static int activeFrames;
    private static String helpText;
    private static int animTick2;
    private static int counterN, counterP, counterQ;
    private static int[] cardIds;
    private static boolean fadeIn, upTapped;
    private static InputStream resourceStream;
    private static Image[] iconImages;
    private static byte[] frameBufferA;
    private static String[] labels3;
    private static byte[][] boardStates;
    private static byte[] adjacencyTable;
    private static byte[] adjacencyOffsets;
    private static short[] adjacencyCounts;
    private static byte[] altCellData;
    private static byte[] history;
    private static short[][][] collisionData;
    private static short[] npcX;
    private static short[] bonusCounts;
    private static short[] npcDir;
    private static int boardSize;
    private static int gold2;
    private static int focusIndex;
    private static byte[] messageData;
    private static int historyCount;
    private static int boardDim;
    public static int mode;
    private static boolean slotPicked;
    private static int frameCounter2;
    private static int gemTimer;
    private static int difficulty;
    private static boolean advancedMode;
    public static boolean swapped;

    /**
     * Fills messageData with the pairs for the current boardSize, four bytes per pair with the two
     * slots first, and finds the opponent of cardIds[0]. If cardIds[0] is in no pair, cardIds[1]
     * and swapped keep their old values.
     */
    private static void buildPairTable() {
        historyCount = 0;
        // Only the first 64 bytes are cleared, which is room for 16 pairs.
        for (int i = 0; i < 64; i++) {
            messageData[i] = -1;
        }
        if (boardSize < 3) {
            // This builds two pairs per group of four slots. boardSize 0 gives (0,1) (2,3), 1
            // gives (0,2) (1,3), and 2 gives (0,3) (1,2). Over the three values, every slot meets
            // each other slot of its group once.
            for (int i = 0; i < boardDim >> 2; i++) {
                messageData[historyCount << 2] = (byte) (i << 2);
                messageData[(historyCount << 2) + 1] = (byte) ((i << 2) + boardSize + 1);
                historyCount++;
                messageData[historyCount << 2] = (byte) ((i << 2) + (4 - boardSize) / 2);
                messageData[(historyCount << 2) + 1] = (byte) ((i << 2) + 3 - boardSize / 2);
                historyCount++;
            }
            for (int i = 0; i < boardDim >> 1; i++) {
                if (messageData[i << 2] == cardIds[0]) {
                    cardIds[1] = messageData[(i << 2) + 1];
                    // swapped is true when cardIds[0] is the first slot of its pair; advancedMode
                    // inverts that.
                    swapped = !advancedMode;
                    break;
                } else if (messageData[(i << 2) + 1] == cardIds[0]) {
                    cardIds[1] = messageData[i << 2];
                    swapped = advancedMode;
                    break;
                }
            }
        } else if (boardSize < 7) {
            // boardSize 3 to 6 read 8, 4, 2 and 1 pairs from adjacencyTable, starting at that
            // size's offset. From 7 on, the table stays empty.
            for (int i = 0; i < powerOfTwo(2, 6 - boardSize); i++) {
                messageData[historyCount << 2] = adjacencyTable[adjacencyOffsets[boardSize - 3] + (i << 1)];
                messageData[(historyCount << 2) + 1] = adjacencyTable[adjacencyOffsets[boardSize - 3] + (i << 1) + 1];
                if (messageData[historyCount << 2] == cardIds[0]) {
                    cardIds[1] = messageData[(historyCount << 2) + 1];
                    swapped = !advancedMode;
                } else if (messageData[(historyCount << 2) + 1] == cardIds[0]) {
                    cardIds[1] = messageData[historyCount << 2];
                    swapped = advancedMode;
                }
                historyCount++;
            }
        }
    }

    // Returns 2 raised to the second argument; the first argument is not used.
    private static int powerOfTwo(int a, int b) {
        int dx = 1;
        for (int x = 0; x < b; x++) {
            dx <<= 1;
        }
        return dx;
    }

    private static void resetBoardState() {
        boardSize = 0;
        for (int i = 0; i < boardStates.length; i++) {
            for (int j = 0; j < 8; j++) {
                boardStates[i][j] = 0;
            }
        }
        for (int i = 0; i < adjacencyTable.length; i++) {
            adjacencyTable[i] = -1;
        }
    }

    /**
     * With highlightFlag, a and b are both slots and their contents are exchanged. Otherwise a is
     * an entry value that moves into slot b. In both cases the focus follows the moved entry and
     * counterP is reset.
     */
    private static void swapSlots(byte a, byte b) {
        byte bak = altCellData[b];
        if (slotPicked) {
            // If both slots are empty nothing changes, counterP included.
            if (altCellData[b] == -1 && altCellData[a] == -1) {
                return;
            }
            altCellData[b] = altCellData[a];
            altCellData[a] = (byte) bak;
            if (altCellData[a] != -1) {
                boardStates[a][0] = frameBufferA[altCellData[a]];
            }
            if (focusIndex == a || focusIndex == b) {
                focusIndex = focusIndex == a ? b : a;
            }
        } else {
            // frameCounter2 counts filled slots. Moving a from another slot into an occupied b
            // loses one, moving it into an empty b keeps the count, and a new a in an empty b adds
            // one.
            for (int i = 0; i < boardDim; i++) {
                if (altCellData[i] == a) {
                    altCellData[i] = -1;
                    // Clearing bak stops the increment below when a only moved.
                    bak = 0;
                    if (i == focusIndex) {
                        focusIndex = b;
                    }
                    if (altCellData[b] != -1) {
                        frameCounter2--;
                    }
                }
            }
            altCellData[b] = a;
            // The first placement on an empty board takes the focus.
            if (frameCounter2 == 0) {
                focusIndex = b;
            }
            if (bak == -1) {
                frameCounter2++;
            }
        }
        if (altCellData[b] != -1) {
            boardStates[b][0] = frameBufferA[altCellData[b]];
        }
        counterP = -1;
    }

    /**
     * Fills each empty slot below zp with a random frameData entry that is not -1, not unlocked
     * and not already on the board. Then it refreshes column 0 of every board state.
     */
    private static void fillSlots(boolean a, int zp) {
        int chunk = 0;
        for (int i = cursorRow; i < cameraCol; i++) {
            for (int j = 0; j < 4; j++) {
                if (chunkC[j][i] != -1 && !isUnlocked(chunkC[j][i])) {
                    chunk++;
                }
            }
        }
        // Special layout: entries 13 and 23 are placed in different groups of four
        if (difficulty == 1 && cameraCol == 7 && cursorRow == 0 && zp == 16) {
            int a2 = altCellData[focusIndex >= 0 ? focusIndex : 0] == 13 || altCellData[focusIndex >= 0 ? focusIndex : 0] == 23 ? 1 : 0;
            // When the focused slot already holds 13 or 23, the other one goes in at slot 4 or
            // later.
            int s1 = randomRange((a2 != 0 ? 4 : 0), zp - 1);
            int s2 = s1 < zp - 1 ? s1 + 1 : s1 - 1;
            if (a2 != 0) {
                altCellData[s1] = (byte) (altCellData[focusIndex] == 13 ? 23 : 13);
            } else {
                altCellData[s1] = 13;
                while (s1 / 4 == s2 / 4) {
                    s2 = randomRange(1, zp - 1);
                }
                altCellData[s2] = 23;
            }
        }
        for (int i = 0; i < zp; i++) {
            if (altCellData[i] == -1) {
                int card = randomRange(0, chunk - 1);
                // card is row * width + offset, where width = cameraZ - cameraY + 1. With cameraY
                // 0 and cameraZ 7, card 19 is frameData[2][3].
                byte b = chunkC[card / (cameraCol - cursorRow + 1)][cursorRow + card % (cameraCol - cursorRow + 1)];
                boolean a3;
                // This is a linear probe that wraps over all 4 * width cards and ends only on an
                // eligible entry. There must be at least as many eligible entries as empty slots.
                do {
                    a3 = false;
                    for (int j = 0; j < zp; j++) {
                        if (altCellData[j] == b || b == -1 || isUnlocked(b)) {
                            card++;
                            card %= (cameraCol - cursorRow + 1) << 2;
                            b = chunkC[card / (cameraCol - cursorRow + 1)][cursorRow + card % (cameraCol - cursorRow + 1)];
                            a3 = true;
                            break;
                        }
                    }
                } while (a3);
                altCellData[i] = b;
                if (frameCounter2 == 0) {
                    focusIndex = randomRange(0, zp - 1);
                }
            }
        }
        if (frameBufferA == null) {
            loadStrings();
        }
        // Every slot below boardDim must hold an entry by now, because its value indexes
        // dataTable.
        for (int i = 0; i < boardDim; i++) {
            boardStates[i][0] = frameBufferA[altCellData[i]];
        }
        decodeStrings();
        // All slots now count as filled.
        frameCounter2 = boardDim;
    }

    private static void clearScoreArrays() {
        for (int i = 0; i < npcX.length; i++) {
            npcX[i] = 0;
        }
        for (int i = 0; i < bonusCounts.length; i++) {
            bonusCounts[i] = 0;
        }
        for (int i = 0; i < npcDir.length; i++) {
            npcDir[i] = 0;
        }
        for (int i = 0; i < history.length; i++) {
            history[i] = 0;
        }
    }

    private static void buildSortedEntries() {
        int max = difficulty <= 2 ? boardDim : boardDim >> 1;
        int dim = 0;
        if (difficulty > 2) {
            dim = boardDim >> 1;
        }
        int a = focusIndex;
        byte b = (byte) (1);
        if (dim != 0) {
            // Above difficulty 2 the board splits into two groups of boardDim / 2. Then a is the
            // focused entry's position within its group, and b says whether that group is
            // counterN.
            a = focusIndex % dim;
            b = (byte) (counterN == focusIndex / dim ? 1 : 0);
        }
        int[] count = new int[3];
        // With b set, list 0 has 2 * (max - 1) rows for the other entries plus 16 from npcX, so
        // max = 8 gives 30.
        count[0] = (max << 1) + (b != 0 ? 14 : 0);
        count[1] = max + (b != 0 ? 15 : 0);
        count[2] = 10 + (b != 0 ? 11 : 0);
        collisionData = new short[3][][];
        collisionData[0] = new short[count[0]][2];
        collisionData[1] = new short[count[1]][2];
        collisionData[2] = new short[count[2]][2];
        for (int i = 0; i < count[0]; i++) {
            if (i >> 1 < a || b == 0) {
                if (i % 2 == 0) {
                    // Each entry gives two rows from its column-7 value v: v/3 + v%3 tagged 10,
                    // and v/3 tagged 9. For example, v = 8 gives 4 and 2.
                    collisionData[0][i][0] = (short) (boardStates[counterN * dim + (i >> 1)][7] / 3 + boardStates[counterN * dim + (i >> 1)][7] % 3);
                    collisionData[0][i][1] = 10;
                } else {
                    collisionData[0][i][0] = (short) (boardStates[counterN * dim + (i >> 1)][7] / 3);
                    collisionData[0][i][1] = 9;
                }
                // Column 1 packs the owner's index in the upper byte and a tag in the low byte.
                // Readers unpack them with >> 8 & 0xFF and & 0xFF.
                collisionData[0][i][1] |= i >> 1 << 8;
            } else if (i >> 1 >= a && i < (max << 1) - 2) {
                if (i % 2 == 0) {
                    collisionData[0][i][0] = (short) (boardStates[counterN * dim + (i + 2 >> 1)][7] / 3 + boardStates[counterN * dim + (i + 2 >> 1)][7] % 3);
                    collisionData[0][i][1] = 10;
                } else {
                    collisionData[0][i][0] = (short) (boardStates[counterN * dim + (i + 2 >> 1)][7] / 3);
                    collisionData[0][i][1] = 9;
                }
                collisionData[0][i][1] |= i + 2 >> 1 << 8;
            } else if (i >= (max << 1) - 2) {
                // When the focused entry is in this group, its two rows are dropped and the last
                // 16 rows come from npcX, all owned by a.
                collisionData[0][i][1] = (short) (i - ((max << 1) - 2));
                collisionData[0][i][1] |= a << 8;
                collisionData[0][i][0] = npcX[i - (max << 1) + 2];
            }
        }
        // List 1 reads rows of list 0 by position, so it has to be built before the sort below
        // reorders list 0.
        for (byte i = 0; i < count[1]; i++) {
            if (i < a || b == 0) {
                collisionData[1][i][1] = (short) findRowWithType(i);
                collisionData[1][i][1] |= i << 8;
                // This is the list 0 even-row value halved and rounded up, so 5 gives 3.
                collisionData[1][i][0] = (short) (collisionData[0][i << 1][0] / 2 + collisionData[0][i << 1][0] % 2);
            } else if (i >= a && i < max - 1) {
                collisionData[1][i][1] = (short) findRowWithType(i + 1);
                collisionData[1][i][1] |= i + 1 << 8;
                collisionData[1][i][0] = (short) (collisionData[0][i + 1 << 1][0] / 2 + collisionData[0][i + 1 << 1][0] % 2);
            } else if (i >= max - 1) {
                collisionData[1][i][1] = (short) (i - (max - 1));
                collisionData[1][i][1] |= a << 8;
                collisionData[1][i][0] = bonusCounts[i - (max - 1)];
            }
        }
        // List 2 is built only on the last pass, after lists 0 and 1 are sorted, so it copies tags
        // from their highest-valued rows.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                int j = 0;
                for (byte i1 = 0; i1 < count[2]; i1++) {
                    if (i1 < 10) {
                        collisionData[2][i1][0] = (short) (history[i1] + 800);
                        if (i1 == 5) {
                            j = 0;
                        }
                        // Rows owned by the entry at position a are skipped. The first five tags
                        // come from list 0 and the next five from list 1, with j restarting at 5.
                        while ((collisionData[i1 < 5 ? 0 : 1][j][1] >> 8 & 0xFF) == a) {
                            j++;
                        }
                        collisionData[2][i1][1] = collisionData[i1 < 5 ? 0 : 1][j][1];
                        j++;
                    } else {
                        collisionData[2][i1][1] = (short) (i1 - 10);
                        collisionData[2][i1][1] |= a << 8;
                        collisionData[2][i1][0] = npcDir[i1 - 10];
                    }
                }
            }
            // Sort each list by value, highest first
            for (int j = 0; j < count[i]; j++) {
                for (int i1 = j + 1; i1 < count[i]; i1++) {
                    if (collisionData[i][j][0] < collisionData[i][i1][0]) {
                        short[] tmp = collisionData[i][j];
                        collisionData[i][j] = collisionData[i][i1];
                        collisionData[i][i1] = tmp;
                    }
                }
            }
        }
    }

    /**
     * Shows seven rows of list gold2 - 1, starting at counterQ, so counterQ may not exceed the
     * list length minus 7.
     */
    private static void drawResultScreen() {
        int o = difficulty <= 2 ? boardDim : boardDim >> 1;
        int min = difficulty <= 2 ? 0 : boardDim >> 1;
        drawWhitePanel(17, 41, 285, 218);
        Actor.exitGate.animation.drawWithPalette(graphics, 58, 0, 30, 31, 0, 0);
        Actor.exitGate.animation.drawWithPalette(graphics, (fadeIn ? 76 : 75), 0, 190, 62, 0, 0);
        Actor.exitGate.animation.drawWithPalette(graphics, (upTapped ? 78 : 77), 0, 190, 198, 0, 0);
        String[] t = {getLabel(240), getLabel(242), getLabel(246 + gold2 - 1)};
        activeFrames = 301;
        for (int i = 0; i < 3; i++) {
            drawString(graphics, t[i], 127 + i * 65, 37, 2, 2, 0);
        }
        for (int i = 0; i < 7; i++) {
            int ty = 77 + (i << 4);
            int b = collisionData[gold2 - 1][i + counterQ][1] >> 8 & 0xFF;
            // The focused entry blinks, hidden on ticks 5 to 9 of every 10.
            if (counterN * o + b != focusIndex || animTick2 % 10 < 5) {
                drawSelector(graphics, altCellData[counterN * min + b], 30, 72 + (i << 4) + 8);
                drawString(graphics, labels3[altCellData[counterN * min + b]], 56, 75 + (i << 4) + 8, 2, 1, 0);
            }
            drawString(graphics, "" + (i + 1 + counterQ), 125, ty + 6, 2, 2, 0);
            byte t0 = altCellData[counterN * min + b];
            int int0 = collisionData[gold2 - 1][i + counterQ][1] & 0xFF;
            // Records are 7 bytes each, 16 per entry, starting at offset 1380. Entry 2 with tag 9
            // reads at 1380 + 41 * 7 = 1667. The high nibble of the record's third byte is passed
            // along.
            drawString(graphics, "" + readString(readShort(frameBufferA, 1380 + ((t0 << 4) + int0) * 7), (frameBufferA[1382 + ((t0 << 4) + int0) * 7] & 0xFF) >> 4), 187, ty + 6, 2, 2, 0);
            int t2 = collisionData[gold2 - 1][i + counterQ][0];
            String t3 = "" + t2;
            if (gold2 == 3) {
                // List 3 values are hundredths, so 705 shows as 7.05 and 7 as 0.07.
                int t4 = t2 % 100;
                t3 = "" + (t2 / 100) + "." + (t4 / 10 == 0 ? "0" : "") + t4;
            }
            // A stored value of -68 is shown as 7.00
            if (t3.equals("0.-68")) {
                t3 = "7.00";
            }
            drawString(graphics, t3, 262, ty + 6, 2, 2, 0);
        }
    }

    private static void drawRankingScreen() {
        int dim = mode == 1 ? 4 : boardDim >> 1;
        byte[] order = new byte[dim];
        for (int i = 0; i < dim; i++) {
            order[i] = (byte) (i);
        }
        byte[] tempOrder = new byte[dim];
        short[] temp = new short[dim];
        for (int i = 0; i < dim; i++) {
            tempOrder[i] = boardStates[counterN * dim + i][1];
            temp[i] = readShort(boardStates[counterN * dim + i], 5);
        }
        // Ranks by column 1, then by the short at offset 5, highest first. The three arrays are
        // swapped together so they stay aligned.
        for (int i = 0; i < dim; i++) {
            for (int j = i + 1; j < dim; j++) {
                if (tempOrder[i] < tempOrder[j] || (tempOrder[i] == tempOrder[j] && temp[i] < temp[j])) {
                    byte t = tempOrder[i];
                    tempOrder[i] = tempOrder[j];
                    tempOrder[j] = t;
                    t = order[i];
                    order[i] = order[j];
                    order[j] = t;
                    short t2 = temp[i];
                    temp[i] = temp[j];
                    temp[j] = t2;
                }
            }
        }
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        drawWhitePanel(5, 58, 310, 140);
        graphics.setColor(0);
        SpriteSheet.fillRect(graphics, 5, 41, 310, 18);
        if (boardSize > 0) {
            activeFrames = 301;
        }
        Actor.rankingAssets.animation.drawWithPalette(graphics, 20, barProgress % Actor.rankingAssets.animation.getSeqFrame(20), 5, 147, 0, 0);
        Actor.rankingAssets.animation.drawWithPalette(graphics, 17, 0, 78, 149, 0, 0);
        // This is the group letter: counterN 0 gives A, 1 gives B.
        drawString(graphics, "" + getLabel(difficulty > 2 ? 29 : 205) + " " + (char) (65 + counterN), 160, 47, 2, 2, 0);
        drawMenuItem(160, 42, 105, 1, 1);
        graphics.setColor(0);
        for (int i = 0; i < 6; i++) {
            drawString(graphics, getLabel(i + 199), 130 + (i << 5), 72, 2, 2, 0);
        }
        // Scrolls so the focused entry is in view, clamped so four rows still fit. This needs dim
        // of at least 4.
        if (mode == 2 && animTick2 == 1) {
            for (int i = 0; i < dim; i++) {
                if (focusIndex == order[i]) {
                    counterQ = i;
                    break;
                }
            }
            if (counterQ > dim - 4) {
                counterQ = dim - 4;
            }
        }
        for (int i = 0; i < 4; i++) {
            int ty = 51 + i * 20 + 44;
            if (counterN * dim + order[i + counterQ] != focusIndex || animTick2 % 10 < 5) {
                drawSelector(graphics, altCellData[counterN * dim + order[i + counterQ]], 29, ty - 4);
            }
            if (boardSize <= 14 || difficulty <= 4) {
                if (counterN * dim + order[i + counterQ] != focusIndex || animTick2 % 10 < 5) {
                    drawSelector(graphics, altCellData[counterN * dim + order[i + counterQ]], 29, ty - 4);
                    drawString(graphics, labels3[altCellData[counterN * dim + order[i + counterQ]]], 55, ty - 2, 2, 1, 0);
                }
            }
            drawString(graphics, "" + (i + 1 + counterQ), 130, ty - 2, 2, 2, 0);
            for (int j = 1; j < 5; j++) {
                drawString(graphics, "" + boardStates[counterN * dim + order[i + counterQ]][j], 162 + (j - 1 << 5), ty - 2, 2, 2, 0);
            }
            int pts = readShort(boardStates[counterN * dim + order[i + counterQ]], 5);
            drawString(graphics, "" + pts, 290, ty - 2, 2, 2, 0);
        }
        if (dim > 8 || difficulty == 4) {
            drawMenuItemSimple(41, 134, 61, 0);
        }
    }

    private static void drawBoardScreen() {
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        drawWhitePanel(1, 41, 318, 169);
        // Odd gemTimer shows 4 entries a side, 38 px apart; even shows 8 a side, 19 px apart. s
        // centres the column, giving 41 and 50.
        int o = gemTimer % 2;
        int s = 114 - (8 / (o + 1) - 1) * (19 + o * 19) / 2 - 7;
        for (int i = 0; i < 8 / (o + 1); i++) {
            int ty = s + (o == 1 ? 17 : 7) + i * (19 + o * 19);
            int tx = 62 + o * 10;
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            // The left side reads adjacencyTable from o * 16 and the right side reads the next 8 /
            // (o + 1) entries. That is 0..7 and 8..15, or 16..19 and 20..23.
            drawString(graphics, labels3[altCellData[adjacencyTable[(o << 4) + i]]], tx - 18, ty + 3, 2, 1, 0);
            if (adjacencyTable[(o << 4) + i] != cardIds[0] || animTick2 % 10 < 5) {
                drawSelector(graphics, altCellData[adjacencyTable[(o << 4) + i]], tx + 10, ty);
            }
            tx = 259 - o * 10;
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawString(graphics, labels3[altCellData[adjacencyTable[(o << 4) + i + 8 / (o + 1)]]], tx - 1, ty + 3, 2, 1, 0);
            if (adjacencyTable[(o << 4) + i + 8 / (o + 1)] != cardIds[0] || animTick2 % 10 < 5) {
                drawSelector(graphics, altCellData[adjacencyTable[(o << 4) + i + 8 / (o + 1)]], tx - 30, ty);
            }
        }
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        // Draw the bracket lines round by round; the selected entry's path is highlighted
        for (int i = 4; i > 0; i--) {
            if (gemTimer != 1 || i != 4) {
                for (int j = 0; j < 2 << i - 1; j++) {
                    int t = j % 4 <= 1 ? 1 : -1;
                    int t2 = j % 2;
                    t2 = (t2 << 1) - 1;
                    // A round is coloured once boardSize exceeds 6 - i. It is red-orange 0xFF3000
                    // on cardIds[0]'s path, blue otherwise, and grey while undecided.
                    if (boardSize > 6 - i) {
                        if (i == 1) {
                            if (adjacencyTable[28 + (j % 2)] == cardIds[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(255);
                            }
                        } else if (adjacencyTable[((4 - i) * (10 - 2 * (4 - i)) << 1) + (j % 2) * adjacencyCounts[i - 1] + j / 2] == cardIds[0]) {
                            graphics.setColor(16723968);
                        } else {
                            graphics.setColor(255);
                        }
                    } else {
                        graphics.setColor(10329501);
                    }
                    int x1 = 10 * (adjacencyCounts[4 - i] - 1) + j / 2 * adjacencyCounts[4 + (4 - i)];
                    int x2 = 10 * (adjacencyCounts[4 - (i - 1)] - 1) + j / 2 / 2 * adjacencyCounts[4 + (4 - (i - 1))];
                    // Scales by 19/18 in integers, so x = 18 gives 19.
                    int y1 = x1 * 19 * 10 / 18 / 10;
                    int y2 = x2 * 19 * 10 / 18 / 10;
                    // Each line is drawn twice, one pixel apart, for a 2-pixel stroke.
                    for (int k = 0; k < 2; k++) {
                        SpriteSheet.drawLine(graphics, 62 + (j % 2) * 197 - t2 * 35 - 10 * (4 - i) * t2 + t2 * 1, s + 16 + y1 + k * t, 62 + (j % 2) * 197 - t2 * 35 - 10 * (4 - i + 1) * t2, s + 16 + y1 + k * t);
                    }
                    if (i != 1) {
                        // The connector is coloured only when the next round is decided and its
                        // winner is this segment's entry.
                        if (adjacencyTable[16 + (4 - i) * (10 - 2 * (4 - i)) + (j % 2) * adjacencyCounts[i - 2] + j / 2 / 2] == adjacencyTable[((4 - i) * (10 - 2 * (4 - i)) << 1) + (j % 2) * adjacencyCounts[i - 1] + j / 2] && boardSize > 6 - i + 1) {
                            if (adjacencyTable[16 + (4 - i) * (10 - 2 * (4 - i)) + (j % 2) * adjacencyCounts[i - 2] + j / 2 / 2] == cardIds[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(255);
                            }
                        } else {
                            graphics.setColor(10329501);
                        }
                        for (int k = 0; k < 2; k++) {
                            SpriteSheet.drawLine(graphics, 62 + (j % 2) * 197 - t2 * 35 - 10 * (4 - i + 1) * t2 + k * t2, s + 16 + y1, 62 + (j % 2) * 197 - t2 * 35 - 10 * (4 - i + 1) * t2 + k * t2, s + 16 + y2);
                        }
                    }
                }
            }
        }
        SpriteSheet.setClipRegion(graphics, 150, 129, 20, 22);
        Actor.exitGate.animation.drawWithPalette(graphics, 55, 0, 160, 134, 0, 0);
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        activeFrames = 301;
    }
}
