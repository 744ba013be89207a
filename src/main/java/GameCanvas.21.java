import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All fields are static, so every instance shares one set of level, audio and fixture tables.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static String title;
    private static int frameCounter = 0;
    private static int ringCenterX = GameCanvas.panelTop + GameCanvas.cellHeight / 2 - 45;
    private static int menuLeft = 30;
    static int selectedIndex;
    private static String[] stadiumFiles;
    private static int[] tileCounts;
    private static byte[] cellCodes;
    private static int[] pickHistory;
    private static byte[] menuActions;
    public static int screenId;
    private static Image iconImage2;
    private static Image backImage;
    private static Image cursorImage;
    private static Graphics timerGraphics;
    public static byte[] discardOrder;
    private static String message;
    private static String helpText;
    private static int[] cardIds;
    public static int formationIndex;
    public static int dragY2;
    private static InputStream resourceStream;
    private static short bestScore;
    private static Image[] iconImages;
    private static int energy;
    private static long[] checksums;
    private static byte[] chunkY;
    static String[] labels;
    public static String[][] textTable;
    private static byte[][] cellInfo;
    /**
     * 13 bytes per card, 16 cards per slot, 208 bytes per slot.
     */
    public static byte[] cardState;
    private static byte[] cachedBytes;
    private static boolean checkedA;
    private static boolean checkedB;
    private static Player musicPlayer;
    private static byte[][] itemData;
    public static int choiceIndex;
    private static String[] dialogLines;
    public static int dialogPage;
    /**
     * Per entry: 0 strength, 1 points, 2-4 wins/draws/losses, 5-6 signed difference, 7 running
     * own-score total.
     */
    private static byte[][] boardStates;
    private static byte[] adjacencyTable;
    private static byte[] adjacencyOffsets;
    private static byte npcState;
    private static byte enemyHits;
    private static int boardSize;
    private static int focusIndex;
    private static byte[] messageData;
    private static int historyCount;
    private static byte baseWeight;
    private static boolean hasBonus;
    private static int boardDim;
    private static int gemTimer;
    private static int difficulty;
    private static boolean advancedMode;
    public static boolean swapped;

    private static void loadLevel(int slot, int levelIndex, final int variant) {
        initSlot(slot);
        // 14-byte level record: name offset (2), name length (1), three skipped bytes, four packed
        // bytes, direction (1), and three info bytes.
        int offset = 92 + levelIndex * 14;
        // chunkY is loaded on first use, before any offset into it is read.
        if (GameCanvas.chunkY == null) {
            loadStrings();
        }
        final short nameOffset = readShort(GameCanvas.chunkY, offset);
        offset += 2;
        final byte nameLength = GameCanvas.chunkY[offset++];
        GameCanvas.labels[slot] = readString(nameOffset, nameLength);
        offset += 3;
        // Each of the next four bytes packs two 4-bit values
        final int packed1 = GameCanvas.chunkY[offset++] & 0xFF;
        final int high1 = packed1 >> 4;
        final int low1 = packed1 & 0xF;
        final int packed2 = GameCanvas.chunkY[offset++] & 0xFF;
        final int high2 = packed2 >> 4;
        final int low2 = packed2 & 0xF;
        final int packed3 = GameCanvas.chunkY[offset++] & 0xFF;
        final int high3 = packed3 >> 4;
        final int low3 = packed3 & 0xF;
        final int packed4 = GameCanvas.chunkY[offset++] & 0xFF;
        final int high4 = packed4 >> 4;
        final int low4 = packed4 & 0xF;
        if (slot == 0) {
            GameCanvas.formationIndex = GameCanvas.chunkY[offset++];
            GameState.home.setFormation(GameCanvas.formationIndex);
        }
        else {
            GameCanvas.dragY2 = GameCanvas.chunkY[offset++];
            GameState.away.setFormation(GameCanvas.dragY2);
        }
        if (variant == 0) {
            GameCanvas.cachedBytes[slot] = (byte)high1;
            SpriteSheet.buildPaletteRow(slot, 19, high1, high2, high3, 19, 19, false, GameCanvas.energy == 1, high4, 0);
        }
        else {
            GameCanvas.cachedBytes[slot] = (byte)low1;
            SpriteSheet.buildPaletteRow(slot, 19, low1, low2, low3, 19, 19, false, GameCanvas.energy == 1, low4, 0);
        }
        // 16 cards per slot, 13 bytes of state each; source records are 7 bytes long
        for (int i = 0; i < 16; ++i) {
            final int cardBase = slot * 208 + i * 13;
            // 7-byte card record. Bytes 0-1 hold the text offset. In byte 2 the high nibble is the
            // text length and the low nibble goes to state 7. Byte 3 holds four 2-bit sides, byte
            // 4 two more sides plus a low nibble, byte 5 the style, and byte 6 the flags.
            final int recordPos = 1380 + ((levelIndex << 4) + i) * 7;
            final short textOffset = readShort(GameCanvas.chunkY, recordPos);
            final int lengthByte = GameCanvas.chunkY[recordPos + 2] & 0xFF;
            int textLength = lengthByte >> 4;
            // A zero length nibble means 16 characters, since a nibble only reaches 15.
            if (textLength == 0) {
                textLength = 16;
            }
            GameCanvas.textTable[slot][i] = readString(textOffset, textLength);
            final byte sides = GameCanvas.chunkY[recordPos + 3];
            // Each 2-bit field is stored inverted: raw 0 becomes 3 and raw 3 becomes 0.
            GameCanvas.cardState[cardBase + 2] = (byte)(3 - (sides >> 6 & 0x3));
            GameCanvas.cardState[cardBase + 3] = (byte)(3 - (sides >> 4 & 0x3));
            GameCanvas.cardState[cardBase + 1] = (byte)(3 - (sides >> 2 & 0x3));
            GameCanvas.cardState[cardBase] = (byte)(3 - (sides & 0x3));
            final byte extra = GameCanvas.chunkY[recordPos + 4];
            GameCanvas.cardState[cardBase + 12] = (byte)(extra & 0xF);
            GameCanvas.cardState[cardBase + 10] = (byte)(3 - (extra >> 6 & 0x3));
            GameCanvas.cardState[cardBase + 11] = (byte)(3 - (extra >> 4 & 0x3));
            GameCanvas.cardState[cardBase + 7] = (byte)(lengthByte & 0xF);
            final byte styleHigh = (byte)(GameCanvas.chunkY[recordPos + 5] >> 6 & 0x3);
            final byte styleMid = (byte)(GameCanvas.chunkY[recordPos + 5] >> 2 & 0x3);
            final byte styleLow = (byte)(GameCanvas.chunkY[recordPos + 5] & 0x3);
            GameCanvas.cardState[cardBase + 9] = (byte)(styleHigh << 6 | styleMid << 4 | styleLow << 2);
            final byte styleByte = GameCanvas.chunkY[recordPos + 5];
            if (GameCanvas.screenId == 103 || GameCanvas.screenId == 110 || GameCanvas.screenId == 104) {
                randomizeCell(slot, i);
            }
            GameCanvas.cardState[cardBase + 5] = (byte)(styleByte & 0xF);
            GameCanvas.cardState[cardBase + 6] = GameCanvas.chunkY[recordPos + 6];
            GameCanvas.cardState[cardBase + 8] = (byte)i;
        }
        final byte info1 = GameCanvas.chunkY[offset++];
        GameCanvas.cellInfo[slot][0] = (byte)(3 - (info1 >> 6 & 0x3));
        GameCanvas.cellInfo[slot][1] = (byte)(3 - (info1 >> 4 & 0x3));
        GameCanvas.cellInfo[slot][2] = (byte)(3 - (info1 >> 2 & 0x3));
        GameCanvas.cellInfo[slot][3] = (byte)(3 - (info1 & 0x3));
        final byte info2 = GameCanvas.chunkY[offset++];
        // Unlike info1, bits 4-5 go to index 4 and bits 6-7 to index 5.
        GameCanvas.cellInfo[slot][4] = (byte)(3 - (info2 >> 4 & 0x3));
        GameCanvas.cellInfo[slot][5] = (byte)(3 - (info2 >> 6 & 0x3));
        final byte info3 = GameCanvas.chunkY[offset];
        // The last two fields are plain nibbles, not inverted.
        GameCanvas.cellInfo[slot][6] = (byte)(info3 >> 4 & 0xF);
        GameCanvas.cellInfo[slot][7] = (byte)(info3 & 0xF);
        int uniqueCount = 0;
        // Distinct palette combinations already built for this slot
        final byte[][] combos = new byte[22][4];
        for (int j = 0; j < 16; ++j) {
            final int cardBase = slot * 208 + j * 13;
            final int style = GameCanvas.cardState[cardBase + 9] & 0xFF;
            final byte pattern = (byte)(style >> 2 & 0x3);
            final byte primary = (byte)((style >> 6 & 0x3) + 12);
            final byte secondaryRaw = (byte)((style >> 4 & 0x3) + 15);
            // Pattern 2 uses the primary colour for both parts.
            final byte secondary = (pattern == 2) ? primary : secondaryRaw;
            // Flag priority: 0x20, then 0x10, 0x02, 0x04, then a zero in byte 0.
            int marker = 0;
            if ((GameCanvas.cardState[cardBase + 6] & 0x20) != 0x0) {
                marker = 5;
            }
            else if ((GameCanvas.cardState[cardBase + 6] & 0x10) != 0x0) {
                marker = 4;
            }
            else if ((GameCanvas.cardState[cardBase + 6] & 0x2) != 0x0) {
                marker = 3;
            }
            else if ((GameCanvas.cardState[cardBase + 6] & 0x4) != 0x0) {
                marker = 2;
            }
            else if (GameCanvas.cardState[cardBase] == 0) {
                marker = 1;
            }
            // The first card also builds row slot+2.
            if (j == 0) {
                SpriteSheet.buildPaletteRow(slot + 2, 6, 6, 6, 6, primary, secondary, pattern == 1, GameCanvas.energy == 1, high4, marker);
            }
            boolean found = false;
            // Reuses an earlier palette row when secondary, primary, marker and pattern all match.
            // Byte 9 then stops holding style bits and holds the row index.
            for (int k = 1; k < uniqueCount; ++k) {
                if (combos[k][0] == secondary && combos[k][1] == primary && combos[k][2] == marker && combos[k][3] == pattern) {
                    found = true;
                    GameCanvas.cardState[cardBase + 9] = (byte)(6 + slot * 22 + k);
                    break;
                }
            }
            if (!found) {
                combos[uniqueCount][0] = secondary;
                combos[uniqueCount][1] = primary;
                combos[uniqueCount][2] = (byte)marker;
                combos[uniqueCount][3] = pattern;
                final boolean highEnergy = GameCanvas.energy == 1;
                if (variant == 0) {
                    SpriteSheet.buildPaletteRow(6 + slot * 22 + uniqueCount, 19, high1, high2, high3, primary, secondary, pattern == 1, highEnergy, high4, marker);
                }
                else {
                    SpriteSheet.buildPaletteRow(6 + slot * 22 + uniqueCount, 19, low1, low2, low3, primary, secondary, pattern == 1, highEnergy, low4, marker);
                }
                // Rows for slot s run from 6 + s*22. Sixteen cards need at most 16 of the 22.
                GameCanvas.cardState[cardBase + 9] = (byte)(6 + slot * 22 + uniqueCount);
                ++uniqueCount;
            }
        }
        loadLevelSet();
    }
    private static int findRowWithType(final int levelIndex) {
        for (int i = 10; i >= 0; --i) {
            final int rowBase = 1380 + ((levelIndex << 4) + i) * 7;
            // Checks the low nibble of record byte 4, the value later kept in state 12. The scan
            // goes from card 10 down to 0 and returns the highest match, or 8 when none match.
            final int typePos = rowBase + 2 + 2;
            if ((byte)(GameCanvas.chunkY[typePos] & 0xF) == 4) {
                return i;
            }
        }
        return 8;
    }
    private static void randomizeCell(final int slot, final int card) {
        final int cardBase = slot * 208 + card * 13;
        // Rolls up to 50 give 1, 51 to 70 give 0, and anything higher gives 2.
        final int roll = randomRange(1, 100);
        if (roll <= 50) {
            GameCanvas.cardState[cardBase + 4] = 1;
        }
        else if (roll <= 70) {
            GameCanvas.cardState[cardBase + 4] = 0;
        }
        else {
            GameCanvas.cardState[cardBase + 4] = 2;
        }
    }
    private static int readResource(final String path, final byte[] buffer) {
        InputStream resourceAsStream = null;
        try {
            // Resolved against String's class, so the path needs a leading slash to be absolute. A
            // missing resource throws inside the try and yields -1.
            resourceAsStream = path.getClass().getResourceAsStream(path);
            // A single read, so the count can be smaller than the buffer.
            final int read = resourceAsStream.read(buffer);
            resourceAsStream.close();
            return read;
        }
        catch (Exception ex) {
            return -1;
        }
    }
    private static String readString(final int start, final int length) {
        final char[] chars = new char[length];
        int i;
        for (i = 0; i < length; ++i) {
            // Text starts at 11684 in chunkY, with one byte per character taken as 0..255.
            chars[i] = (char)(GameCanvas.chunkY[11684 + start + i] & 0xFF);
        }
        return new String(chars, 0, i);
    }
    private static void loadSongs() {
        // Returns without reloading once any player exists.
        if (GameCanvas.musicPlayer != null) {
            return;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            final byte[] header = new byte[4];
            dataInputStream.read(header);
            final int entryCount = readInt2(header, 0);
            // Header: entry count N, then N four-byte offsets. Only differences between offsets
            // are used, so the data must follow the table directly.
            final byte[] offsets = new byte[entryCount << 2];
            dataInputStream.readFully(offsets, 0, entryCount << 2);
            // Arrays hold N slots, but only N-1 entries are filled; the last stays null.
            GameCanvas.itemData = new byte[entryCount - 1 + 1][];
            GameCanvas.dialogLines = new String[entryCount - 1 + 1];
            for (int i = 0; i < entryCount - 1; ++i) {
                final int length = readInt2(offsets, i + 1 << 2) - readInt2(offsets, i << 2);
                GameCanvas.itemData[i] = new byte[length];
                dataInputStream.read(GameCanvas.itemData[i], 0, length);
                // "RIFF"
                if (GameCanvas.itemData[i][0] == 82 && GameCanvas.itemData[i][1] == 73 && GameCanvas.itemData[i][2] == 70 && GameCanvas.itemData[i][3] == 70) {
                    try {
                        GameCanvas.dialogLines[i] = "audio/wav";
                        continue;
                    }
                    catch (Exception ex) {}
                }
                // "#!AMR"
                if (GameCanvas.itemData[i][0] == 35 && GameCanvas.itemData[i][1] == 33 && GameCanvas.itemData[i][2] == 65 && GameCanvas.itemData[i][3] == 77 && GameCanvas.itemData[i][4] == 82) {
                    try {
                        GameCanvas.dialogLines[i] = "audio/amr";
                        continue;
                    }
                    catch (Exception ex) {}
                }
                // Data with neither a RIFF nor an AMR header is typed by index.
                if (i == 0 || i == 1 || i == 2 || i == 3 || i == 4 || i == 5 || i == 6 || i == 11 || i == 14 || i == 15) {
                    GameCanvas.dialogLines[i] = "audio/mp3";
                }
                else {
                    try {
                        GameCanvas.dialogLines[i] = "audio/midi";
                    }
                    catch (Exception ex) {}
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    /**
     * Indices 7, 8, 9, 10, 12, 13 and 16 are effects; every other index counts as music.
     */
    public static boolean isSfxType(final int index) {
        return index == 12 || index == 13 || index == 9 || index == 10 || index == 7 || index == 8 || index == 16;
    }
    public static boolean isMusicType(final int index) {
        return !isSfxType(index);
    }
    static boolean isPlaying() {
        if (GameCanvas.musicPlayer != null) {
            try {
                // 400 is Player.STARTED.
                return GameCanvas.musicPlayer.getState() == 400;
            }
            catch (Exception ex) {
                return false;
            }
        }
        return false;
    }
    public static void playSong(final int index) {
        // checkedA gates effects and checkedB gates music; with both off nothing plays.
        if (!GameCanvas.checkedA && !GameCanvas.checkedB) {
            return;
        }
        if (!GameCanvas.checkedA && isSfxType(index)) {
            return;
        }
        if (!GameCanvas.checkedB && isMusicType(index)) {
            return;
        }
        if (index < 0 || index >= GameCanvas.itemData.length) {
            return;
        }
        try {
            // A music request does not cut off an effect that is still playing.
            if (isMusicType(index) && isSfxType(GameCanvas.choiceIndex) && isPlaying()) {
                return;
            }
            // Only one player exists at a time, so the current one is stopped first.
            stopSong();
            final InputStream stream = new ByteArrayInputStream(GameCanvas.itemData[index]);
            GameCanvas.musicPlayer = Manager.createPlayer(stream, GameCanvas.dialogLines[index]);
            // Closing a ByteArrayInputStream has no effect, so the player can still read the data.
            stream.close();
            GameCanvas.musicPlayer.realize();
            GameCanvas.choiceIndex = index;
            GameCanvas.musicPlayer.start();
        }
        catch (Exception ex) {}
    }
    public static void stopSong() {
        if (GameCanvas.musicPlayer == null) {
            return;
        }
        try {
            GameCanvas.musicPlayer.stop();
            GameCanvas.musicPlayer.close();
            GameCanvas.musicPlayer = null;
        }
        catch (Exception ex) {
            GameCanvas.musicPlayer = null;
        }
        // -1 marks that nothing is playing. It is reset even when stop or close throws.
        GameCanvas.choiceIndex = -1;
    }
    public static int pickByOrientation(final int whenZero, final int whenOne, final int otherwise) {
        if (GameCanvas.dialogPage == 0) {
            return whenZero;
        }
        if (GameCanvas.dialogPage == 1) {
            return whenOne;
        }
        return otherwise;
    }
    // Result code: 3 when the first side wins, 2 on a draw, 1 when the second side wins
    private static byte choosePairOrder(final int first, final int second) {
        if (first != GameCanvas.focusIndex && second != GameCanvas.focusIndex) {
            final int[] strengths = new int[2];
            strengths[0] = GameCanvas.boardStates[first][0];
            strengths[1] = GameCanvas.boardStates[second][0];
            final int average = (strengths[0] + strengths[1]) / 2;
            final int stronger = (strengths[0] >= strengths[1]) ? 0 : 1;
            // Example: strengths 9 and 3 give average 6 and margin 1. Strengths 5 and 4 give
            // margin 0, which is raised to 1 below.
            int margin = (strengths[stronger] - average) / 3;
            if (margin == 0) {
                margin = 1;
            }
            int strongScore = margin + randomRange(-2, 2);
            if (strongScore < 0) {
                strongScore = 0;
            }
            final int weakScore = randomRange(0, 2);
            // From round 3 on, a level score gets one added to the stronger side, so these matches
            // never draw.
            if (GameCanvas.boardSize > 2 && weakScore == strongScore) {
                ++strongScore;
            }
            final short firstDiff = readShort(GameCanvas.boardStates[first], 5);
            final int newFirstDiff;
            if (stronger == 0) {
                newFirstDiff = firstDiff + (strongScore - weakScore);
            }
            else {
                newFirstDiff = firstDiff + (weakScore - strongScore);
            }
            // The difference is kept as a signed 16-bit value, high byte at 5 and low byte at 6.
            GameCanvas.boardStates[first][5] = (byte)(newFirstDiff >> 8 & 0xFF);
            GameCanvas.boardStates[first][6] = (byte)newFirstDiff;
            GameCanvas.boardStates[first][7] += (stronger == 0) ? strongScore : weakScore;
            final short secondDiff = readShort(GameCanvas.boardStates[second], 5);
            final int newSecondDiff;
            if (stronger == 0) {
                newSecondDiff = secondDiff + (weakScore - strongScore);
            }
            else {
                newSecondDiff = secondDiff + (strongScore - weakScore);
            }
            GameCanvas.boardStates[second][5] = (byte)(newSecondDiff >> 8 & 0xFF);
            GameCanvas.boardStates[second][6] = (byte)newSecondDiff;
            GameCanvas.boardStates[second][7] += (stronger == 0) ? weakScore : strongScore;
            // Must be evaluated before the four writes below, because it compares this call's
            // total against the record already stored at the same history position. The comparison
            // is then XOR-ed with swapped.
            final boolean tieBreak = GameCanvas.messageData[(GameCanvas.historyCount << 2) + 2] + GameCanvas.messageData[(GameCanvas.historyCount << 2) + 3] > (byte)strongScore + (byte)weakScore ^ GameCanvas.swapped;
            GameCanvas.messageData[GameCanvas.historyCount << 2] = (byte)first;
            GameCanvas.messageData[(GameCanvas.historyCount << 2) + 1] = (byte)second;
            GameCanvas.messageData[(GameCanvas.historyCount << 2) + 2] = (byte)((stronger == 0) ? strongScore : weakScore);
            GameCanvas.messageData[(GameCanvas.historyCount << 2) + 3] = (byte)((stronger == 0) ? weakScore : strongScore);
            ++GameCanvas.historyCount;
            // In this mode a match is never drawn. The first entry's running difference decides:
            // above zero gives 3, below zero gives 1, and exactly zero falls to tieBreak (true
            // gives 3).
            if (GameCanvas.difficulty == 2 && GameCanvas.boardSize >= 3 && GameCanvas.advancedMode) {
                if (readShort(GameCanvas.boardStates[first], 5) <= 0 && (readShort(GameCanvas.boardStates[first], 5) != 0 || !tieBreak)) {
                    return 1;
                }
                return 3;
            }
            if (strongScore > weakScore) {
                return (byte)((stronger == 0) ? 3 : 1);
            }
            if (strongScore == weakScore) {
                return 2;
            }
            return (byte)((stronger == 0) ? 1 : 3);
        }
        GameCanvas.messageData[GameCanvas.historyCount << 2] = (byte)first;
        GameCanvas.messageData[(GameCanvas.historyCount << 2) + 1] = (byte)second;
        final short firstDiff = readShort(GameCanvas.boardStates[first], 5);
        final int newFirstDiff;
        if (first == GameCanvas.focusIndex) {
            GameCanvas.messageData[(GameCanvas.historyCount << 2) + 2] = (byte)GameState.home.score;
            GameCanvas.messageData[(GameCanvas.historyCount << 2) + 3] = (byte)GameState.away.score;
            newFirstDiff = firstDiff + (GameState.home.score - GameState.away.score);
        }
        else {
            GameCanvas.messageData[(GameCanvas.historyCount << 2) + 3] = (byte)GameState.home.score;
            GameCanvas.messageData[(GameCanvas.historyCount << 2) + 2] = (byte)GameState.away.score;
            newFirstDiff = firstDiff + (GameState.away.score - GameState.home.score);
        }
        GameCanvas.boardStates[first][5] = (byte)(newFirstDiff >> 8 & 0xFF);
        GameCanvas.boardStates[first][6] = (byte)newFirstDiff;
        GameCanvas.boardStates[first][7] += (first == GameCanvas.focusIndex) ? GameCanvas.npcState : GameCanvas.enemyHits;
        final short secondDiff = readShort(GameCanvas.boardStates[second], 5);
        final int newSecondDiff;
        if (first == GameCanvas.focusIndex) {
            newSecondDiff = secondDiff + (GameState.away.score - GameState.home.score);
        }
        else {
            newSecondDiff = secondDiff + (GameState.home.score - GameState.away.score);
        }
        GameCanvas.boardStates[second][5] = (byte)(newSecondDiff >> 8 & 0xFF);
        GameCanvas.boardStates[second][6] = (byte)newSecondDiff;
        GameCanvas.boardStates[second][7] += (first == GameCanvas.focusIndex) ? GameCanvas.enemyHits : GameCanvas.npcState;
        ++GameCanvas.historyCount;
        if (GameCanvas.difficulty == 2 && GameCanvas.boardSize >= 3 && GameCanvas.advancedMode) {
            if (readShort(GameCanvas.boardStates[first], 5) >= 0) {
                return 3;
            }
            return 1;
        }
        // baseWeight is taken from the focus side's point of view. When the focus index is the
        // second entry it is mirrored, so 3 becomes 1 and 1 becomes 3.
        return (byte)((first == GameCanvas.focusIndex) ? GameCanvas.baseWeight : 4 - GameCanvas.baseWeight);
    }
    private static void computePairs() {
        GameCanvas.historyCount = 0;
        // 16 four-byte records: first, second, first's score and second's score.
        for (int i = 0; i < 64; ++i) {
            GameCanvas.messageData[i] = -1;
        }
        if (GameCanvas.boardSize < 3) {
            for (int j = 0; j < GameCanvas.boardDim / 4; ++j) {
                // Round boardSize pairs the four entries of group j. Round 0 plays 0v1 and 2v3,
                // round 1 plays 0v2 and 1v3, round 2 plays 0v3 and 1v2, so three rounds cover
                // every pairing once.
                byte result = choosePairOrder(j << 2, (j << 2) + GameCanvas.boardSize + 1);
                // Result 3/2/1 increments column 2/3/4 for the first entry and column 4/3/2 for
                // the second, so column 2 counts wins, 3 draws and 4 losses. The result must stay
                // in 1..3, or the counter would land on the difference bytes at 5.
                ++GameCanvas.boardStates[j << 2][5 - result];
                ++GameCanvas.boardStates[(j << 2) + GameCanvas.boardSize + 1][result + 1];
                if (result == 3) {
                    GameCanvas.boardStates[j << 2][1] += 3;
                }
                else if (result == 2) {
                    ++GameCanvas.boardStates[j << 2][1];
                    ++GameCanvas.boardStates[(j << 2) + GameCanvas.boardSize + 1][1];
                }
                else {
                    GameCanvas.boardStates[(j << 2) + GameCanvas.boardSize + 1][1] += 3;
                }
                result = choosePairOrder((j << 2) + (4 - GameCanvas.boardSize) / 2, (j << 2) + 3 - GameCanvas.boardSize / 2);
                ++GameCanvas.boardStates[(j << 2) + (4 - GameCanvas.boardSize) / 2][5 - result];
                ++GameCanvas.boardStates[(j << 2) + 3 - GameCanvas.boardSize / 2][result + 1];
                if (result == 3) {
                    GameCanvas.boardStates[(j << 2) + (4 - GameCanvas.boardSize) / 2][1] += 3;
                }
                else if (result == 2) {
                    ++GameCanvas.boardStates[(j << 2) + (4 - GameCanvas.boardSize) / 2][1];
                    ++GameCanvas.boardStates[(j << 2) + 3 - GameCanvas.boardSize / 2][1];
                }
                else {
                    GameCanvas.boardStates[(j << 2) + 3 - GameCanvas.boardSize / 2][1] += 3;
                }
            }
            // && binds tighter than ||. Ranking runs after round 2 unless difficulty is 2, or
            // after round 0 when difficulty is 2 in advanced mode.
            if (GameCanvas.boardSize == 2 && GameCanvas.difficulty != 2 || (GameCanvas.boardSize == 0 && GameCanvas.difficulty == 2 && GameCanvas.advancedMode)) {
                for (int k = 0; k < GameCanvas.boardDim / 4; ++k) {
                    final byte[] points = new byte[4];
                    final short[] diffs = new short[4];
                    for (int l = 0; l < 4; ++l) {
                        points[l] = GameCanvas.boardStates[(k << 2) + l][1];
                        diffs[l] = readShort(GameCanvas.boardStates[(k << 2) + l], 5);
                    }
                    final byte[] order = { 0, 1, 2, 3 };
                    // Sort by points, then by difference, descending
                    for (int p = 0; p < 4; ++p) {
                        for (int q = p + 1; q < 4; ++q) {
                            if (points[p] < points[q] || (points[p] == points[q] && diffs[p] < diffs[q])) {
                                final byte tmpPoints = points[p];
                                points[p] = points[q];
                                points[q] = tmpPoints;
                                final byte tmpOrder = order[p];
                                order[p] = order[q];
                                order[q] = tmpOrder;
                                final short tmpDiff = diffs[p];
                                diffs[p] = diffs[q];
                                diffs[q] = tmpDiff;
                            }
                        }
                    }
                    // When the focus index finishes third or fourth level on both points and
                    // difference with second place, it swaps into second place. Only order is
                    // swapped; points and diffs keep the sorted values.
                    if ((k << 2) <= GameCanvas.focusIndex && GameCanvas.focusIndex <= (k << 2) + 3) {
                        if (order[3] + (k << 2) == GameCanvas.focusIndex) {
                            if (points[3] == points[1] && diffs[3] == diffs[1]) {
                                final byte tmp = order[3];
                                order[3] = order[1];
                                order[1] = tmp;
                            }
                        }
                        else if (order[2] + (k << 2) == GameCanvas.focusIndex && points[2] == points[1] && diffs[2] == diffs[1]) {
                            final byte tmp = order[2];
                            order[2] = order[1];
                            order[1] = tmp;
                        }
                        // hasBonus is cleared when the focus index ends in the top two of its
                        // group and set otherwise.
                        if (order[0] + (k << 2) == GameCanvas.focusIndex || order[1] + (k << 2) == GameCanvas.focusIndex) {
                            GameCanvas.hasBonus = false;
                        }
                        else {
                            GameCanvas.hasBonus = true;
                        }
                    }
                    // Two 16-byte banks chosen by gemTimer parity. Group k writes its first place
                    // at 2k and its second place at 2k+1.
                    GameCanvas.adjacencyTable[(GameCanvas.gemTimer % 2 << 4) + (k << 1)] = (byte)(order[0] + (k << 2));
                    GameCanvas.adjacencyTable[(GameCanvas.gemTimer % 2 << 4) + (k << 1) + 1] = (byte)(order[1] + (k << 2));
                }
                // Trades second places with entries from the later half. With boardDim 32, entry 1
                // swaps with entry 8 and entry 3 with entry 10.
                for (int m = 0; m < GameCanvas.boardDim / 8; ++m) {
                    final byte tmp = GameCanvas.adjacencyTable[(GameCanvas.gemTimer % 2 << 4) + (m << 1) + 1];
                    GameCanvas.adjacencyTable[(GameCanvas.gemTimer % 2 << 4) + (m << 1) + 1] = GameCanvas.adjacencyTable[(GameCanvas.gemTimer % 2 << 4) + (m << 1) + GameCanvas.boardDim / 4];
                    GameCanvas.adjacencyTable[(GameCanvas.gemTimer % 2 << 4) + (m << 1) + GameCanvas.boardDim / 4] = tmp;
                }
            }
        }
        else if (GameCanvas.boardSize < 7) {
            GameCanvas.hasBonus = true;
            for (int m = 0; m < powerOfTwo(2, 6 - GameCanvas.boardSize); ++m) {
                // Pair m sits at entries 2m and 2m+1 of this round's block, and the winner goes to
                // entry m of the next block. Any result other than 3 advances the second entry.
                if (choosePairOrder(GameCanvas.adjacencyTable[GameCanvas.adjacencyOffsets[GameCanvas.boardSize - 3] + (m << 1)], GameCanvas.adjacencyTable[GameCanvas.adjacencyOffsets[GameCanvas.boardSize - 3] + (m << 1) + 1]) == 3) {
                    GameCanvas.adjacencyTable[GameCanvas.adjacencyOffsets[GameCanvas.boardSize - 2] + m] = GameCanvas.adjacencyTable[GameCanvas.adjacencyOffsets[GameCanvas.boardSize - 3] + (m << 1)];
                    // hasBonus is cleared when cardIds[0] advances in this round.
                    if (GameCanvas.adjacencyTable[GameCanvas.adjacencyOffsets[GameCanvas.boardSize - 3] + (m << 1)] == GameCanvas.cardIds[0]) {
                        GameCanvas.hasBonus = false;
                    }
                }
                else {
                    GameCanvas.adjacencyTable[GameCanvas.adjacencyOffsets[GameCanvas.boardSize - 2] + m] = GameCanvas.adjacencyTable[GameCanvas.adjacencyOffsets[GameCanvas.boardSize - 3] + (m << 1) + 1];
                    if (GameCanvas.adjacencyTable[GameCanvas.adjacencyOffsets[GameCanvas.boardSize - 3] + (m << 1) + 1] == GameCanvas.cardIds[0]) {
                        GameCanvas.hasBonus = false;
                    }
                }
            }
        }
    }
}
