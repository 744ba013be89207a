import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen; every field below is static, so all instances share one game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static String title;

    public static int targetX;

    public static int targetY;

    public static long startTime;

    private static Graphics graphics;

    private static byte[][] chunkC;

    public static boolean animating2;

    public static int screenId;

    private static boolean autoMove;

    private static boolean drawnTop;

    private static boolean confirming;

    private static boolean flashRequested;

    private static boolean active;

    private static StringBuffer logBuffer;

    protected static int viewX;

    protected static int viewY;

    private static byte[][] cachedStrings;

    private static int chunkReadIndex;

    private static int chunkWriteIndex;

    private static int chunkCapacity;

    private static long gameTimeMs;

    private static int mapWidth;

    private static int mapHeight;

    private static byte[] graphicsData;

    private static byte[] layerB;

    private static short[] inShorts;

    private static short[] outShorts;

    private static int countA;

    private static int countB;

    private static int tileShiftX;

    private static int tileShiftY;

    private static Image[] iconImages;

    private static int[] tileIndex;

    private static int[] colors2;

    private static long nextEventTime;

    private static short[] spawnTable;

    private static short[] particleX;

    private static short[] particleY;

    private static byte[] particleSpeedX;

    private static byte[] particleSpeedY;

    private static int textOffset;

    private static int textLength;

    private static int[] colorTable2;

    private static boolean hasPendingSave;

    private static int blinkCounter;

    public static int dKeyLeft;

    public static int barCursorX;

    private static int lastKey;

    private static boolean demoMode;

    private static int commandCount;

    private static Random random;

    /**
     * Render the palette-cached tiles: expand each used tile-id into a
     * strip of per-color Image pairs.
     */
    private static void buildTileImages(int[][] nextTiles) {
        final int MAX_COLORS = 64;
        int[] uniqueColors = new int[MAX_COLORS];
        int numColors = 0;
        for (int t = 0; t < 8; t++) {
            if (nextTiles[t] != null) {
                mapWidth = nextTiles[t][nextTiles[t].length - 3];
                mapHeight = nextTiles[t][nextTiles[t].length - 2];
                // Each cached string holds width*height cell bytes in row-major order, then width,
                // height and tile type in its last three bytes. A 10x6 map takes 63 bytes, with
                // width at index 60. Width and height are stored as bytes, so values above 127
                // read back negative.
                cachedStrings[t] = new byte[(mapWidth * mapHeight) + 3];
                cachedStrings[t][mapWidth * mapHeight] = (byte) mapWidth;
                cachedStrings[t][(mapWidth * mapHeight) + 1] = (byte) mapHeight;
                cachedStrings[t][(mapWidth * mapHeight) + 2] = (byte) nextTiles[t][nextTiles[t].length - 1];
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        int index;
                        int color = nextTiles[t][x + (y * mapWidth)];
                        // A zero alpha byte marks an empty cell as -1. Any other colour becomes an
                        // index into uniqueColors, which holds at most 64 distinct colours.
                        if ((color & -16777216) == 0) {
                            cachedStrings[t][x + (y * mapWidth)] = (byte) -1;
                        } else if (numColors == 0) {
                            uniqueColors[numColors] = color;
                            cachedStrings[t][x + (y * mapWidth)] = (byte) numColors;
                            numColors++;
                        } else {
                            for (index = 0; index < numColors && uniqueColors[index] != color; index++) {
                            }
                            if (index < MAX_COLORS) {
                                if (index >= numColors) {
                                    uniqueColors[index] = color;
                                    numColors++;
                                }
                                cachedStrings[t][x + (y * mapWidth)] = (byte) index;
                            }
                        }
                    }
                }
            }
        }
        // rgb must hold at least 96 entries for the 24x4 image. The same buffer is refilled for
        // every colour.
        int[] rgb = new int[tileIndex.length];
        iconImages = new Image[numColors << 1];
        for (int c = 0; c < numColors; c++) {
            int color = uniqueColors[c];
            int[] colorData = rgb;
            for (int i = 0; i < colorData.length; i++) {
                int alpha;
                if ((alpha = colors2[tileIndex[i]]) != -1) {
                    // Red and blue are scaled together under mask 0xFF00FF and green alone under
                    // 0xFF00. For alpha up to 255 each product stays below the next channel, so
                    // the channels do not mix. For example, 0xFF8040 at alpha 128 gives 0x7F4020.
                    // The result is always fully opaque.
                    colorData[i] = -16777216 | ((color & 16711935) * alpha >> 8 & 16711935) | ((color & 65280) * alpha >> 8 & 65280);
                } else {
                    colorData[i] = 0;
                }
            }
            Image image = Image.createRGBImage(rgb, 24, 4, true);
            for (int f = 0; f < 2; f++) {
                // Each 24x4 strip is split into two 12x4 frames, stored at 2c and 2c+1.
                iconImages[(c << 1) + f] = Image.createImage(image, f * 12, 0, 12, 4, 0);
            }
        }
        // Both tables are released here, so this method cannot run again until they are refilled.
        tileIndex = null;
        colors2 = null;
    }

    /**
     * Advance the tile queues one step. {@code isSet} picks the second
     * layer's queue instead of the first.
     */
    private static void stepTiles(boolean isSet) {
        boolean done = false;
        // Steps only once startTime reaches gameTimeMs, or right away while either map dimension
        // is zero.
        if (startTime >= gameTimeMs || mapWidth == 0 || mapHeight == 0) {
            int nextTileId;
            if ((nextTileId = nextTileIndex()) >= 0) {
                byte[] string = cachedStrings[nextTileId];
                int tileType = cachedStrings[nextTileId][cachedStrings[nextTileId].length - 1];
                int w = string[string.length - 3];
                int h = string[string.length - 2];
                if (tileType == 1) {
                    // At most 30 randomly chosen cells are redrawn per call. Each one is removed
                    // by shifting the tail down, which keeps the queue dense.
                    for (int i = 0; i < 30; i++) {
                        if (isSet) {
                            if (countB <= 0) {
                                done = true;
                                break;
                            }
                            // Each queued cell packs x in the high byte and y in the low byte, so
                            // (3,2) is 0x0302. Both must stay below 256.
                            int index = randomRange(0, countB - 1);
                            int x = (outShorts[index] >> 8) & 0xFF;
                            int y = outShorts[index] & 0xFF;
                            // Cells outside the incoming chunk are cleared to -1, so the previous
                            // chunk's leftovers disappear.
                            if (x < w && y < h) {
                                setTile(x, y, string[x + (y * w)], layerB);
                            } else {
                                setTile(x, y, -1, layerB);
                            }
                            for (int m = index + 1; m < countB; m++) {
                                outShorts[m - 1] = outShorts[m];
                            }
                            countB--;
                        } else {
                            if (countA <= 0) {
                                done = true;
                                break;
                            }
                            int index = randomRange(0, countA - 1);
                            int x = (inShorts[index] >> 8) & 0xFF;
                            int y = inShorts[index] & 0xFF;
                            if (x < w && y < h) {
                                setTile(x, y, string[x + (y * w)], graphicsData);
                            } else {
                                setTile(x, y, -1, graphicsData);
                            }
                            for (int m = index + 1; m < countA; m++) {
                                inShorts[m - 1] = inShorts[m];
                            }
                            countA--;
                        }
                    }
                }
                // Only when the queue runs empty is the next step scheduled 50 after startTime and
                // the read index advanced. In layer-B mode the index is stepped back by 4 after
                // refilling.
                if (done) {
                    gameTimeMs = startTime + 50;
                    chunkReadIndex = nextTileId;
                    initTileQueues(cachedStrings[chunkReadIndex]);
                    if (isSet) {
                        chunkReadIndex -= 4;
                    }
                }
            }
        }
    }

    /**
     * Start a quick tile scroll at chunk {@code fromChunk}, filling both layers.
     */
    static void startTileScroll(int fromChunk, int deltaChunks) {
        gameTimeMs = startTime + 50;
        chunkWriteIndex = fromChunk;
        chunkCapacity = 2;
        chunkReadIndex = chunkWriteIndex;
        byte[] string = cachedStrings[chunkReadIndex];
        // Layer B reads the chunk paired 4 away: 0..3 map to 4..7 and 4..7 map back to 0..3.
        // fromChunk must therefore be 0..7, and both strings must be non-null.
        byte[] string2 = cachedStrings[chunkReadIndex + 4 < 8 ? chunkReadIndex + 4 : chunkReadIndex - 4];
        byte[] nextString = string;
        initTileQueues(nextString);
        int w = nextString[nextString.length - 3];
        int h = nextString[nextString.length - 2];
        for (int y = 0; y < 25; y++) {
            for (int x = 0; x < 56; x++) {
                if (x < w && y < h) {
                    setTile(x, y, nextString[x + (y * w)], graphicsData);
                    setTile(x, y, string2[x + (y * w)], layerB);
                } else {
                    setTile(x, y, -1, graphicsData);
                    setTile(x, y, -1, layerB);
                }
            }
        }
    }

    /**
     * Refill the two pending-cell queues from the sizes of the next tile strings.
     */
    private static void initTileQueues(byte[] string) {
        mapWidth = string[string.length - 3];
        mapHeight = string[string.length - 2];
        int nextTileId = nextTileIndex();
        byte[] string2;
        if ((string2 = cachedStrings[nextTileId]) != null) {
            int w = string2[string2.length - 3];
            int h = string2[string2.length - 2];
            // Each queue spans the larger of the current and next chunk sizes, so every cell of
            // either chunk is visited. inShorts and outShorts must hold at least that many
            // entries. A null next string leaves its count unchanged.
            if (w < mapWidth) {
                w = mapWidth;
            }
            if (h < mapHeight) {
                h = mapHeight;
            }
            countA = w * h;
            for (int i = 0; i < countA; i++) {
                inShorts[i] = (short) (((i % w) << 8) | ((i / w) & 255));
            }
        }
        byte[] string3;
        if ((string3 = cachedStrings[nextTileId + 4 < 8 ? nextTileId + 4 : nextTileId - 4]) != null) {
            int w = string3[string3.length - 3];
            int h = string3[string3.length - 2];
            if (w < mapWidth) {
                w = mapWidth;
            }
            if (h < mapHeight) {
                h = mapHeight;
            }
            countB = w * h;
            for (int i = 0; i < countB; i++) {
                outShorts[i] = (short) (((i % w) << 8) | ((i / w) & 255));
            }
        }
    }

    /**
     * Next queued tile id to render, wrapping to the base id.
     */
    private static int nextTileIndex() {
        // Cycles through chunkWriteIndex .. chunkWriteIndex + chunkCapacity - 1. With write 2 and
        // capacity 2, a read index of 2 yields 3 and 3 yields 2.
        if (chunkReadIndex < chunkWriteIndex + chunkCapacity - 1) {
            return chunkReadIndex + 1;
        }
        return chunkWriteIndex;
    }

    /**
     * Store a tile code into {@code string} at the given grid cell.
     */
    private static void setTile(int x, int y, int tileCode, byte[] string) {
        if (tileCode != -1) {
            int variant = randomRange(0, 1);
            tileCode = variant << 8 | tileCode;
        }
        // Grids are 56 cells wide with 25 rows, so the array needs 1400 entries and x must be
        // below 56.
        string[x + (y * 56)] = (byte) tileCode;
    }

    /**
     * Draw one tile layer from the given screen origin in the given layout mode;
     * only mode 1 paints images.
     */
    private static void drawTileLayer(int startX, int startY, int viewMode, byte[] string) {
        // Any exception, such as an index past the palette, silently ends drawing of the whole
        // layer.
        try {
            int firstX;
            int firstY;
            int xInc;
            int yInc;
            int xInc2;
            if (viewMode == 1) {
                firstX = 3 + tileShiftX;
                firstY = -5 + tileShiftY;
                xInc = 5;
                xInc2 = 0;
            } else if (viewMode == 2) {
                firstX = 3;
                firstY = -5;
                xInc = 3;
                xInc2 = 3;
            } else {
                firstX = 6;
                firstY = 2;
                xInc = -3;
                xInc2 = 3;
            }
            int x = startX;
            int y = startY;
            int stringIndex = 0;
            for (int j = 0; j < 25; j++) {
                int x2 = x;
                int y2 = y;
                int i = 0;
                while (true) {
                    if (i >= 56) {
                        break;
                    }
                    int tileCode;
                    // Empty cells and cells off the left or bottom still advance the draw
                    // position, which keeps later cells aligned.
                    if ((tileCode = string[i + stringIndex]) == -1) {
                        x2 += firstX;
                        y2 += firstY;
                    } else if (x2 + 12 < 0 || y2 + 24 >= 240) {
                        x2 += firstX;
                        y2 += firstY;
                    } else if (x2 >= 320 || y2 + 4 < 24) {
                        break;
                    } else {
                        if (viewMode == 1) {
                            // Masking with 255 turns the signed byte back into a palette index
                            // 0..255. Frame 1 of each colour pair is drawn, anchored top-left (20
                            // is TOP|LEFT).
                            SpriteSheet.drawImage(graphics, iconImages[((tileCode & 255) << 1) + 1], x2, y2, 20);
                        }
                        x2 += firstX;
                        y2 += firstY;
                    }
                    i++;
                }
                x += xInc;
                y += xInc2;
                stringIndex += 56;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Place the tunnel entry at a random spot for the current stage and view,
     * at most once per event interval.
     */
    private static void advanceScreen() {
        // nextEventTime is pushed 1 to 5 past startTime only when an entry is placed.
        if (startTime < nextEventTime) {
            return;
        }
        if (GameState.stage <= 11 && viewY + 240 < 393) {
            Actor.tunnelEntry.screenX = randomRange(viewX, (viewX + 320) - 1);
            Actor.tunnelEntry.screenY = randomRange(viewY, (viewY + 240) - 1);
            setMapCoords(Actor.tunnelEntry.screenX, Actor.tunnelEntry.screenY);
            // A random point is kept only if trueX and trueY, read after setMapCoords, fall in
            // this window. Otherwise nothing is scheduled and the next call tries again.
            if (-528 < targetX && targetX < 528 && -672 < targetY && targetY < -426) {
                nextEventTime = startTime + randomRange(1, 5);
                Actor.tunnelEntry.setAnimation(0, true);
                return;
            }
        } else {
            int start;
            int count;
            // The index ranges per area (0-2, 24-31, 3-11, 18-23, 12-17) select x,y pairs, so
            // spawnTable needs at least 64 shorts.
            if (GameState.stage == 11) {
                start = 0;
                count = 3;
            } else if (viewX < 716) {
                start = 24;
                count = 8;
            } else if (viewX < 1520) {
                start = 3;
                count = 9;
            } else if (viewX < 2323) {
                start = 18;
                count = 6;
            } else {
                start = 12;
                count = 6;
            }
            int i = randomRange(start, (start + count) - 1);
            Actor.tunnelEntry.screenX = spawnTable[i << 1];
            Actor.tunnelEntry.screenY = spawnTable[(i << 1) + 1];
            nextEventTime = startTime + randomRange(1, 5);
            Actor.tunnelEntry.setAnimation(0, true);
        }
    }

    /**
     * Seed the particle positions, speeds and colours.
     */
    private static void initParticles() {
        for (int i = 0; i < 60; i++) {
            // nextInt() % 100 lies in -99..99. That puts x in -316..316, y in -237..237,
            // particleSpeedX in 1..11 and particleSpeedY in -1..7.
            particleX[i] = (short) ((((random.nextInt() % 100) *
                    320) / 100));
            particleY[i] = (short) ((((random.nextInt() % 100) *
                    240) / 100));
            particleSpeedX[i] = (byte) (6 + (((random.nextInt() % 100) *
                    6) / 100));
            particleSpeedY[i] = (byte) (3 + (((random.nextInt() % 100) *
                    5) / 100));
            colorTable2[i] = randomRange(0,
                    16777215);
        }
    }

    /**
     * One frame of particle simulation and draw.
     */
    private static void updateSnowParticles() {
        hasPendingSave = true;
        int seed = 0;
        if (textLength > 1) {
            textLength--;
        } else {
            // Each drift period lasts 121..279 frames, with textOffset a sideways drift of -9..9.
            textLength = 200 + ((random.nextInt() % 100) * 80) / 100;
            textOffset = (random.nextInt() % 100) / 10;
        }
        for (int i = 0; i < 60; i++) {
            // One random int feeds nine particles, one decimal digit each. A 9 raises the sideways
            // speed, and anything below 2 lowers it, which includes every digit of a negative
            // seed.
            if (i % 9 == 0) {
                seed = random.nextInt();
            }
            // The vertical step uses particleSpeedX, while the horizontal step uses particleSpeedY
            // plus the drift.
            particleY[i] = (short) (particleY[i] + particleSpeedX[i]);
            if (particleY[i] > 240) {
                particleY[i] = 0;
            }
            particleX[i] = (short) (particleX[i] + (particleSpeedY[i] + textOffset));
            if (particleX[i] > 320) {
                particleX[i] = 0;
            }
            if (particleX[i] < 0) {
                particleX[i] = (short) (particleX[i] + 320);
            }
            int digit = seed % 10;
            seed /= 10;
            if (digit > 8) {
                particleSpeedY[i] = (byte) (particleSpeedY[i] + 1);
            }
            if (digit < 2) {
                particleSpeedY[i] = (byte) (particleSpeedY[i] - 1);
            }
            if (particleSpeedY[i] < 0) {
                particleSpeedY[i] = 0;
            }
            // Sideways speed is held in 0..5, and exceeding 5 drops it to 4.
            if (particleSpeedY[i] > 5) {
                particleSpeedY[i] = 4;
            }
            graphics.setColor(colorTable2[i]);
            int w = randomRange(1, 4);
            int h = randomRange(1, 4);
            SpriteSheet.fillRect(graphics, particleX[i], particleY[i], w, h);
        }
    }

    /**
     * One frame of drifting dot particles, wrapped to the view.
     */
    private static void updateWindParticles() {
        int adjustX = 0;
        int adjustY = 0;
        int adjustTimer = 0;
        if (textLength > 1) {
            textLength--;
        } else {
            textLength = 200 + ((random.nextInt() % 100) * 80) / 100;
            textOffset = (random.nextInt() % 100) / 10;
        }
        graphics.setColor(-1);
        if (screenId == 50 && !demoMode) {
            // While playing on screen 50, drift follows keys 64 and 4 only if the last key was
            // neither left nor right and flashTimer is positive; otherwise it stops. Other screens
            // always use the default drift.
            if (lastKey == barCursorX || lastKey == dKeyLeft || commandCount <= 0) {
                adjustX = 0;
                adjustY = 0;
                adjustTimer = 0;
            } else if (isHeld(64) || isPressed(64)) {
                adjustX = -1;
                adjustY = -1;
                adjustTimer = -textOffset;
            } else if (isHeld(4) || isPressed(4)) {
                adjustX = 1;
                adjustY = 1;
                adjustTimer = textOffset;
            } else {
                adjustX = 0;
                adjustY = 0;
                adjustTimer = 0;
            }
        } else {
            adjustX = 1;
            adjustY = 1;
            adjustTimer = textOffset;
        }
        // Only the first blinkCounter particles move, so blinkCounter must not exceed 60.
        for (int i = 0; i < blinkCounter; i++) {
            if (particleSpeedY[i] > 0) {
                particleX[i] += adjustX;
            } else {
                particleX[i] -= adjustX;
            }
            particleX[i] += adjustTimer >> 1;
            particleY[i] += adjustY;
            // These are loops rather than one step because a large view jump can leave a particle
            // several screens away. They bring it back inside the 320x240 window at viewX, viewY.
            for (;
                 particleY[i] < viewY;
                particleY[i] = (short) (particleY[i] + 240)) {
            }
            for (;
                 particleY[i] > viewY + 240;
                particleY[i] = (short) (particleY[i] - 240)) {
            }
            for (;
                 particleX[i] > viewX + 320;
                particleX[i] = (short) (particleX[i] - 320)) {
            }
            for (;
                 particleX[i] < viewX;
                particleX[i] = (short) (particleX[i] + 320)) {
            }
            SpriteSheet.fillRect(graphics, particleX[i] - viewX, particleY[i] - viewY, 1, 1);
            // A second 2x2 dot, offset by (28, 36) and wrapped once, doubles the density from the
            // same positions.
            int x2 = particleX[i] + 28;
            int y2 = particleY[i] + 36;
            if (x2 > viewX + 320) {
                x2 -= 320;
            }
            if (y2 > viewY + 240) {
                y2 -= 240;
            }
            SpriteSheet.fillRect(graphics, x2 - viewX, y2 - viewY, 2, 2);
        }
    }

    /**
     * Rain: falling streaks over the first half of the particles, wrapped to the view.
     */
    private static void drawRain() {
        int horiz = 0;
        int vert = 0;
        graphics.setColor(-2368549);
        // Rain uses only the first half of the blinkCounter particles.
        int drops = blinkCounter >> 1;
        if (screenId == 50 && !demoMode) {
            if (lastKey != barCursorX && lastKey != dKeyLeft && commandCount > 0) {
                if (isHeld(64) || isPressed(64)) {
                    horiz = 9;
                    vert = -15;
                } else if (isHeld(4) || isPressed(4)) {
                    horiz = -9;
                    vert = 15;
                } else {
                    horiz = 0;
                    vert = 0;
                }
            } else {
                horiz = 0;
                vert = 0;
            }
        } else {
            horiz = -9;
            vert = 15;
        }
        for (int i = 0; i < drops; i++) {
            particleX[i] += horiz;
            particleY[i] += vert;
            for (;
                 particleY[i] < viewY;
                particleY[i] = (short) (particleY[i] + 240)) {
            }
            for (;
                 particleY[i] > viewY + 240;
                particleY[i] = (short) (particleY[i] - 240)) {
            }
            for (;
                 particleX[i] > viewX + 320;
                particleX[i] = (short) (particleX[i] - 320)) {
            }
            for (;
                 particleX[i] < viewX;
                particleX[i] = (short) (particleX[i] + 320)) {
            }
            // Each drop is a streak ending 2 pixels left and 5 down from its point.
            SpriteSheet.drawLine(graphics, particleX[i] - viewX, particleY[i] - viewY, (particleX[i] - viewX) - 2, (particleY[i] - viewY) + 5);
        }
    }
}
