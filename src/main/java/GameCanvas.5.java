import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static String title;
    public static long startTime;
    public static int screenState;
    private static Graphics graphics;
    private static SpriteSheet backgroundSprite;
    private static boolean isGameWon;
    private static int paintTicks;
    private static boolean gamePaused;
    static int selectedIndex;
    private static int[] levelDataTable;
    private static byte[][] cachedPageData;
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
    private static byte[] menuActions;
    private static byte[] blobSeven;
    private static final byte[] altMenuActions;
    public static boolean animating2;
    public static int screenId;
    private static SpriteSheet powerGauge;
    private static Image counterImage;
    private static Image bannerImage;
    private static Image iconImage2;
    private static Image backImage;
    private static Image cursorImage;
    private static Image arrowImage;
    private static Image barImage;
    private static Image bgImage;
    private static Graphics backBuffer;
    private static Graphics timerGraphics;
    private static Graphics bufferGraphics3;
    private static Graphics iconGraphics;
    private static int bossHealth;
    private static byte[] buffer;
    private static byte[] colorMapB;
    private static int fadeStep;
    private static String message;
    private static boolean flashRequested;
    private static byte[][][] blockTable;
    private static int boxHeight;
    private static boolean needsRedraw;
    private static Image backBuffer2;
    private static Graphics backBufferGraphics;
    private static InputStream resourceStream;
    private static byte[][] levelTiles;
    private static byte[][] levelObjects;
    private static SpriteSheet[] overlaySprites;
    private static byte[][] cachedStrings;
    private static Image[] iconImages;
    public static String hintText;
    static String emptyText;
    private static byte[] frameBufferA;
    private static byte[] ascents;
    private static short[] ringBuffer;
    private static byte[] chunkY;
    private static byte[] chunkZ;
    private static byte[] bitIndexes;
    private static byte[] matchLengths;
    private static byte[] adjacencyOffsets;
    private static short[] adjacencyCounts;

    private static void drawStatusLine() {
        fillScreen(0xCDD0BD);
        // With no ticks only the background fill is drawn.
        if (paintTicks == 0) {
            return;
        }
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        if (flashRequested) {
            fillScreen(0xCDD0BD);
            flashRequested = false;
        }
        drawWhitePanel(19, 99, 282, 42);
        drawString(graphics, getLabel(319), 160, 114, 2, 18, 0);
        if (paintTicks != 0) {
            drawProgressBar(87, 128, 146, paintTicks, 104);
        }
    }

    private static void releaseResources() {
        try {
            int i;
            for (i = 0; i < 2; i++) {
                overlaySprites[i] = null;
                levelTiles[i] = null;
                levelObjects[i] = null;
            }
            cupData = null;
            cellCounts = null;
            tileCounts = null;
            cupDepths = null;

            if (SpriteSheet.instances[1] != null) {
                (SpriteSheet.instances[1]).release();
            }

            if (SpriteSheet.instances[3] != null) {
                (SpriteSheet.instances[3]).release();
            }

            if (SpriteSheet.instances[15] != null) {
                (SpriteSheet.instances[15]).release();
            }

            if (SpriteSheet.instances[16] != null) {
                (SpriteSheet.instances[16]).release();
            }

            if (SpriteSheet.instances[11] != null) {
                (SpriteSheet.instances[11]).release();
            }

            if (SpriteSheet.instances[14] != null) {
                (SpriteSheet.instances[14]).release();
            }

            if (powerGauge != null) {
                powerGauge.release();
            }

            SpriteSheet.images = null;

            iconImages = null;

            chunkC = null;
            cursorImage = null;
            arrowImage = null;
            counterImage = null;
            bgImage = null;

            barImage = null;

            iconGraphics = null;

            backImage = null;
            bannerImage = null;
            backBuffer2 = null;
            backBufferGraphics = null;

            bannerImage = null;
            iconImage2 = null;
            timerGraphics = null;
            backBuffer = null;

            backImage = null;
            bufferGraphics3 = null;

            chunkY = null;
            ringBuffer = null;

            emptyText = null;
            hintText = null;
            message = null;
            for (i = 0; i < 8; i++) {
                cachedStrings[i] = null;
            }

            System.gc();
            Thread.sleep(50);
        } catch (Exception ignored) {
        }
    }

    private static void decodeStrings2() {
        try {
            // Ids in levelDataTable must be below 870. Ids not in the table stay null here.
            cachedPageData = new byte[870][];
            int i;
            for (i = 0; i < levelDataTable.length; i++) {
                int id = levelDataTable[i];
                int length = cellIndices[id + 1] - cellIndices[id];
                cachedPageData[id] = new byte[length];
                System.arraycopy(cellCodes, cellIndices[id], cachedPageData[id], 0, length);
            }
            // The shared buffers are dropped only after every listed string has been copied. From
            // here on, getLabel can only answer from the cache.
            cellCodes = null;
            cellIndices = null;
            System.gc();
        } catch (Exception ignored) {
        }
    }

    private static void showMenu(int id) {
        // The actor and its sheet are built once and reused until something replaces bankImage
        // with a different kind.
        if (bankImage == null || bankImage.kind != 20) {
            bankImage = new Actor();
            bankImage.kind = 20;
            bankImage.animation = new SpriteSheet();
            bankImage.animation.kind = 20;
            bankImage.animation.load(getLabel(563));
        }
        if (id == 0) {
            bankImage.setAnimation(1, false);
            bankImage.advanceFrame();
        } else {
            bankImage.setAnimation(0, true);
        }
        bankImage.animation.drawAt(graphics, 160, 90, false, false, bankImage.spriteId, id);
    }

    private static Image loadImage(String path, int variant) {
        try {
            int paletteIndex = 0;
            // The String class serves only as a loader, so the path must be absolute from the
            // resource root.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));

            // After the first 8 bytes come width and height, both little endian, followed by 10
            // more bytes that are skipped.
            stream.skipBytes(8);
            int width = readLittleEndian16(stream);
            int height = readLittleEndian16(stream);
            stream.skipBytes(10);
            int[] pixels = new int[height * width];
            int paletteCount = stream.readUnsignedByte();
            int colorCount = stream.readUnsignedByte();

            // number of bits a colour index takes, and the mask selecting them
            int remaining = colorCount - 1;
            int mask = 1;
            int indexBits = 0;
            while (remaining != 0) {
                remaining >>= 1;
                mask <<= 1;
                indexBits++;
            }
            // For 16 colours this gives indexBits 4 and mask 15. Five colours give 3 bits and mask
            // 7. A single colour gives 0 bits and mask 0.
            mask--;

            // In state 5 the previous map is reused as it stands. It must already have
            // paletteCount rows of at least colorCount entries.
            if (screenState != 5) {
                collisionMap = null;
                collisionMap = new int[paletteCount][];
            }

            if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                // The fifth character is a digit starting at '1', so "cup1" fills slot 0 and
                // "cup2" fills slot 1.
                int cup = path.charAt(4) - 49;
                cellCounts[cup] = new int[paletteCount * colorCount];
                tileCounts[cup] = colorCount;
            }

            for (int p = 0; p < paletteCount; p++) {
                if (screenState != 5) {
                    collisionMap[p] = new int[colorCount];
                }

                for (int c = 0; c < colorCount; c++) {
                    int color;
                    // fully transparent entries become 0
                    if (((color = readLittleEndian32(stream)) & 0xFF000000) == 0) {
                        color = 0;
                    }

                    collisionMap[p][c] = color;
                    if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                        cellCounts[path.charAt(4) - 49][p * colorCount + c] = color;
                    }
                }
            }

            int encoding = readLittleEndian16(stream);
            int dataLength = readLittleEndian16(stream);
            // Cup images keep only their palette and raw packed data, and no Image is returned.
            // imageWidth and imageHeight keep their previous values.
            if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                int cup = path.charAt(4) - 49;
                cupDepths[cup] = indexBits;
                cupData[cup] = new byte[dataLength];
                stream.readFully(cupData[cup]);
                stream.close();
                return null;
            }

            int pos = 0;
            int total = width * height;
            if (encoding == 25840) {
                // low bits: colour index, high bits: run length minus one
                while (pos < total) {
                    // Example with indexBits 4: byte 0x35 selects colour 5 and writes 3 + 1 = 4
                    // pixels, so every byte writes at least one pixel.
                    int packed = stream.readUnsignedByte() & 0xff;
                    int color = collisionMap[paletteIndex][packed & mask];
                    // Runs are not limited to the remaining pixel count. The stream must end
                    // exactly at width * height pixels, or the write fails and the caller gets the
                    // rethrown error.
                    for (int run = packed >> indexBits; run >= 0; run--) {
                        pixels[pos++] = color;
                    }
                }
            } else if (encoding == 10225) {
                // codes above 127 repeat the following colour (code - 128) times
                while (pos < total) {
                    int code = stream.readUnsignedByte() & 0xff;
                    if (code > 127) {
                        int color = collisionMap[paletteIndex][stream.readUnsignedByte() & 0xff];
                        // Code 130 writes the colour twice. Code 128 still consumes the colour
                        // byte but writes nothing.
                        for (int run = code - 128; run > 0; run--) {
                            pixels[pos++] = color;
                        }
                    } else {
                        pixels[pos++] = collisionMap[paletteIndex][code];
                    }
                }
            } else if (encoding == 22258) {
                // codes above 127 are followed by (code - 128) literal colours,
                // others repeat the following colour code times
                while (pos < total) {
                    int code = stream.readUnsignedByte() & 0xff;
                    if (code > 127) {
                        for (int run = code - 128; run > 0; run--) {
                            pixels[pos++] = collisionMap[paletteIndex][stream.readUnsignedByte() & 0xff];
                        }
                    } else {
                        int color = collisionMap[paletteIndex][stream.readUnsignedByte() & 0xff];
                        for (int run = code; run > 0; run--) {
                            pixels[pos++] = color;
                        }
                    }
                }
            }

            // In states 5 and 6 the palette map stays in place for later lookups; otherwise it is
            // dropped once the pixels are decoded.
            if (screenState != 5 && screenState != 6) {
                collisionMap = null;
            }

            stream.close();
            imageWidth = width;
            imageHeight = height;
            Image image = Image.createRGBImage(pixels, width, height, true);
            System.gc();
            return image;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static void loadStringTable() throws IOException {
        String name = "/o";
        DataInputStream resourceStr = new DataInputStream(name.getClass().getResourceAsStream(name));
        // The first byte of the resource is skipped before the string count.
        resourceStr.readByte();

        int size = readLittleEndian32(resourceStr);
        // Entry 0 stays 0, and entry i + 1 holds the end offset of string i. The length of string
        // i is therefore cellIndices[i + 1] - cellIndices[i].
        cellIndices = new int[size + 1];
        int index = 1;

        for (; index < size + 1; ++index) {
            cellIndices[index] = readLittleEndian32(resourceStr);
        }

        cellCodes = new byte[cellIndices[size]];
        resourceStr.read(cellCodes, 0, cellCodes.length);
        resourceStr.close();
    }

    public static String getLabel(int id) {
        try {
            if (cachedPageData != null) {
                if (cachedPageData[id] != null) {
                    return new String(cachedPageData[id], "UTF-8");
                }
                // Once the cache exists, an id outside levelDataTable yields "MIS:" followed by
                // the id and never reaches the freed buffers.
                return new StringBuffer().append("MIS:").append(id).toString();
            }
            int length;
            // A zero-length entry and any failure, such as an id past the table, both give null.
            if ((length = cellIndices[id + 1] - cellIndices[id]) == 0) {
                return null;
            }
            return new String(cellCodes, cellIndices[id], length, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static void initMenu(int id) {
        if (id == 20) {
            return;
        }
        if (SpriteSheet.instances == null) {
            SpriteSheet.instances = new SpriteSheet[25];
        }
        if (!gamePaused && !isGameWon) {
            // Label ids 533, 547, 548 and 549 are Tileset slots 5, 19, 20 and 21. They are loaded
            // only while paused or after a win.
            if (id + 528 == 533 || id + 528 == 547 || id + 528 == 548
                    || id + 528 == 549) {
                return;
            }
        }
        if (gamePaused && id + 528 == 549) {
            return;
        }
        (SpriteSheet.instances[id] = new SpriteSheet()).kind = id;
        // Slots 3, 1, 15, 16, 14 and 11 receive an empty sheet with no load. These are the same
        // slots released in releaseResources.
        if (id + 528 == 531 || id + 528 == 529
                || id + 528 == 543 || id + 528 == 544
                || id + 528 == 542 || id + 528 == 539) {
            return;
        } else {
            SpriteSheet.instances[id].load(getLabel(id + 528));
            if (id >= 19 && id != 17 && id != 18) {
                // Slot 19 maps to index 0 and slot 21 to index 2. Only index 2 gets 3 extra
                // pixels, so ascents[2] is 3 and the others are 0.
                frameBufferA[id - 22 + 3] = (byte) (SpriteSheet.instances[id].heights[0] + (id - 22 + 3 == 2 ? 3 : 0));
                ascents[id - 22 + 3] = (byte) (frameBufferA[id - 22 + 3] - SpriteSheet.instances[id].heights[0]);
            }
        }
    }

    private static void linkMenus() {
        // Three rows of frameBufferA[2] plus 6. With a height of 12 this gives 42.
        boxHeight = (frameBufferA[2] * 3) + 6;
        int i = 0;

        for (; i < Actor.objectCount; ++i) {
            // Each actor must be relinked after initMenu, because that method replaces Tileset
            // slots with new sheets. Kinds 1, 3, 14, 15, 16 and 20 are relinked without restarting
            // their animation.
            Actor.objectsById[i].animation = SpriteSheet.instances[Actor.objectsById[i].kind];
            if (Actor.objectsById[i].kind != 3 && Actor.objectsById[i].kind != 1 && Actor.objectsById[i].kind != 15 && Actor.objectsById[i].kind != 16 && Actor.objectsById[i].kind != 14 && Actor.objectsById[i].kind != 20) {
                Actor.objectsById[i].setAnimation(Actor.objectsById[i].frame, true);
            }
        }
    }

    private static void loadChunk(byte[] data, int chunk) {
        // header: chunk count, then the offset of each chunk after the first
        int offset = 2 + (readShort(data, 0) << 1);
        if (chunk != 0) {
            offset += readShort(data, 2 + (chunk - 1 << 1));
        }

        byte count;
        int size;
        int j;
        byte[] bytes;
        int i;
        if (chunk == 0) {
            // Counts and sizes are signed bytes, so each must be between 0 and 127.
            count = data[offset++];
            blockTable = new byte[count][][];

            for (i = 0; i < count; ++i) {
                byte rows = data[offset++];
                blockTable[i] = new byte[rows][];

                for (j = 0; j < rows; j++) {
                    blockTable[i][j] = new byte[8];
                    System.arraycopy(data, offset, blockTable[i][j], 0, 8);
                    offset += 8;
                }
            }
        } else if (chunk == 1) {
            count = data[offset++];
            chunkC = new byte[count][];

            for (i = 0; i < count; ++i) {
                size = data[offset++];
                chunkC[i] = new byte[size];
                System.arraycopy(data, offset, chunkC[i], 0, size);
                offset += size;
            }
        } else if (chunk >= 2 && chunk <= 7) {
            count = data[offset++];
            bytes = new byte[count];
            System.arraycopy(data, offset, bytes, 0, count);
            if (chunk == 2) {
                chunkZ = bytes;
            } else if (chunk == 3) {
                bitIndexes = bytes;
            } else if (chunk == 4) {
                matchLengths = bytes;
            } else if (chunk == 5) {
                adjacencyOffsets = bytes;
            } else if (chunk == 6) {
                menuActions = bytes;
            } else if (chunk == 7) {
                blobSeven = bytes;
            }
        } else if (chunk == 8) {
            count = data[offset++];
            adjacencyCounts = new short[count];

            for (i = 0; i < count; ++i) {
                adjacencyCounts[i] = readShort(data, offset);
                offset += 2;
            }
        }
    }

    private static int readLittleEndian16(DataInputStream stream) throws IOException {
        int value;
        // Reads the low byte first, so the bytes 0x34 0x12 give 0x1234. The result is always
        // between 0 and 65535.
        return value = (byte) stream.readByte() & 255 | ((byte) stream.readByte() & 255) << 8;
    }

    private static int readLittleEndian32(DataInputStream stream) throws IOException {
        int value;
        // Bytes are assembled low byte first into a 32-bit int. A top byte of 0x80 or more
        // therefore gives a negative value; for example FF FF FF FF reads as -1.
        value = (value = (value = (value = (byte) stream.readByte() & 255 | ((byte) stream.readByte() & 255) << 8) | ((byte) stream.readByte() & 255) << 16) | ((byte) stream.readByte() & 255) << 24);
        return value;
    }

    private static int wrapModulo(int value, int modulus) {
        needsRedraw = true;
        // The result is correct for values from -modulus upward; for example, -1 with 5 gives 4.
        // It also sets needsRedraw to true.
        return (value + modulus) % modulus;
    }

    private static int adjustIndex(int keyPrev, int keyNext, int index, int count,
                                   boolean redraw) {
        if (isPressed(keyPrev) || isPressed(keyNext)) {
            int next;
            // When both keys are down, keyPrev wins.
            if (isPressed(keyPrev)) {
                index--;
                next = index;
            } else {
                index++;
                next = index;
            }

            index = wrapModulo(next, count);
            // This overrides the flag that wrapModulo just set, so the caller decides whether a
            // redraw follows.
            needsRedraw = redraw;
        }

        return index;
    }

    private static void drawDialog(String text) {
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        if (screenId != 113) {
            if (screenId == 121) {
                drawHeaderBar(15, 36, 290, 165, true);
            } else {
                drawHeaderBar(15, 41, 290, 150, true);
            }
        }
        SpriteSheet.setClipRegion(graphics, 15, 51, 290, 128);
        graphics.setColor(Integer.MAX_VALUE);
        int lineCount;

        lineCount = drawTextLines(splitLines(text, 260), screenId != 121 ? 160 : 33, fadeStep, 12, screenId != 121 ? 2 : 1, 0, -1, false, true);
        // scroll the text up and restart once it has left the box
        if ((fadeStep -= bossHealth) + lineCount * 12 < 35) {
            fadeStep = 195;
        }
    }

}
