import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose drawing and touch state live in static fields, so every helper shares the single
 * graphics and timerGraphics targets.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static String title;
    private static int borderWidth = 3;
    private static int leftPanelShift = 70;
    private static int cellWidth = 25;
    private static int consoleBarHeight = 31;
    public static long startTime;
    public static int screenState;
    private static Graphics graphics;
    public static boolean animating2;
    public static int screenId;
    private static Image backgroundImage;
    private static Image digitImage;
    private static Image counterImage;
    private static Image bannerImage;
    private static Image overlayImage;
    private static Image cursorImage;
    private static Image arrowImage;
    private static Graphics timerGraphics;
    private static Graphics iconGraphics;
    private static int laDmg;
    private static int dragOffset;
    private static String message;
    private static byte mode2;
    private static boolean active;
    private static int counterN;
    private static int[] cardIds;
    static boolean trainingMatch;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static boolean needsRedraw;
    private static boolean upTapped;
    private static boolean downTapped;
    private static boolean tapConsumed;
    private static boolean tapHandled;
    private static boolean highlighted;
    private static int lastLeft;
    private static int arrowPadding;
    private static boolean bossEntering;
    private static boolean bossDying;
    private static boolean upArrowPressed;
    private static boolean downArrowPressed;
    private static boolean contentDirty;
    private static int repaintFrames;
    public static int gameMode3;
    public static int bestTime2;
    private static int expNeeded;
    private static int goldCost;
    private static int itemWeight;
    private static int flagLeft;
    private static boolean isHintShown;
    private static boolean isCheatEnabled;
    private static StringBuffer hudBuf;
    public static boolean dimmed;
    static String emptyText;
    public static int gameState;
    private static byte[] chunkY;
    private static byte[] altCellData;
    public static int mode;

    public static void drawTimer()
    {
        // The timer strip is a 28x42 area laid out in rotated coordinates.
        timerGraphics.setClip(0, 0, 28, 42);
        fillGradientRect(timerGraphics, 0, 212, 42, 28, 0, 0, 0);
        drawFrame(timerGraphics, 0, 212, 42, 14);
        boolean hudActive = isHintShown;
        if (hudActive)
        {
            // Shown as "0" + (goldCost-1, floored at 0) + ":" + two-digit itemWeight, e.g.
            // goldCost 3 and itemWeight 7 give "02:07".
            int rem = goldCost - 1;
            if (rem < 0) rem = 0;
            hudBuf.delete(0, hudBuf.length());
            hudBuf.append('0');
            hudBuf.append(rem);
            hudBuf.append(':');
            if (itemWeight < 10) hudBuf.append('0');
            hudBuf.append(itemWeight);
            drawString(timerGraphics, hudBuf.toString(), 21, 21, 2, 18, 0);
        }
        hudBuf.delete(0, hudBuf.length());
        // The limit is 45 in matchMode 1 and 90 otherwise. At or past it the text is frozen at
        // "45:00" or "90:00". Otherwise it is mm:ss zero-padded, e.g. 5 and 3 give "05:03".
        int limitMin = gameMode3 == 1 ? 45 : 90;
        if (bestTime2 >= limitMin) {
            hudBuf.append(limitMin);
            hudBuf.append(':');
            hudBuf.append(0);
            hudBuf.append(0);
        } else {
            if (bestTime2 < 10) hudBuf.append('0');
            hudBuf.append(bestTime2);
            hudBuf.append(':');
            if (expNeeded < 10) hudBuf.append('0');
            hudBuf.append(expNeeded);
        }
        drawString(timerGraphics, hudBuf.toString(), 21, 219, 2, 18, 0);
    }

    private static void drawScrollBanner()
    {
        // Drawn only in screenState 4.
        if (4 != screenState) return;
        SpriteSheet.setClipRegion(graphics, 97, 7, 42, 14);
        SpriteSheet.drawImageAnchored(graphics, bannerImage, 97, 7 + bannerImage.getWidth(), 0, 0);
        if (isHintShown)
        {
            // flagLeft grows by 2 each frame, and the slide offset caps at 14, so the banner is
            // fully in after 7 frames.
            flagLeft += 2;
            int offset = flagLeft > 14 ? 14 : flagLeft;
            SpriteSheet.setClipRegion(graphics, 96, 35 - offset, 42, 14);
            SpriteSheet.drawImage(graphics, bannerImage, 96, 7, 0);
        }
        // At minute 39 or 84 the marquee restarts at the right edge, ready for minutes 40-44 and
        // 85-89.
        if (bestTime2 == 39 || bestTime2 == 84) {
            laDmg = 320;
        }
        if (((bestTime2 > 39 && bestTime2 < 45) || (bestTime2 > 84 && bestTime2 < 90)) && !isCheatEnabled) {
            message = String.valueOf(getLabel(459)) + goldCost + getLabel(460);
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            fillGradientRect(graphics, 0, 22, 320, 15, 0, 1846243, 0);
            graphics.setColor(0);
            SpriteSheet.fillRect(graphics, 0, 21, 320, 1);
            SpriteSheet.fillRect(graphics, 0, 37, 320, 1);
            SpriteSheet.setClipRegion(graphics, 0, 22, 320, 15);
            // The value returned by print is used as the text width for the wrap test below.
            dragOffset = drawString(graphics, message, laDmg, 29, 2, 17, 0);
            // Scrolls 3 px per frame. Once the text has fully left the screen, bannerShown stops
            // it for the rest of that window.
            laDmg -= 3;
            if (laDmg + dragOffset < 0) {
                laDmg = 320;
                isCheatEnabled = true;
            }
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        }
        graphics.setColor(0);
    }

    private static void drawConsole() {
        // No console in gameState 3.
        if (gameState == 3) return;
        SpriteSheet.setClipRegion(graphics, 202, 198, 125, 37);
        SpriteSheet.drawImageAnchored(graphics, cursorImage, 226, 231, 0, 0);
        graphics.setColor(7730942);
        // Integer half of consoleBarHeight, 15 for 31.
        SpriteSheet.fillRect(graphics, 227, 202, 84, consoleBarHeight / 2);
        if (highlighted) graphics.setColor(12960964);
        else graphics.setColor(4608860);
        SpriteSheet.fillRect(graphics, 225, 231, 88, 3);
        SpriteSheet.fillRect(graphics, 311, 202, 2, 30);
        SpriteSheet.fillRect(graphics, 225, 202, 2, 30);
        SpriteSheet.fillRect(graphics, 227, 201, 84, 1);
        // Latches true once the primary actor passes posY 107. Nothing here clears it.
        if (!dimmed && GameState.home.posY > 107) dimmed = true;
        String statusText = emptyText;
        if (GameState.gameMode == 1 && GameState.subMode < 4 && gameState != 6 && gameState != 2) {
            // Capped at 99. Records are 6 bytes each and byte 2 is read, so cellData needs at
            // least 600 bytes.
            int cell = GameState.home.score + GameState.away.score - 1;
            if (cell > 99) cell = 99;
            statusText = describeCard(cell, chunkY[cell * 6 + 2]);
        }
        // Status text over 13 characters is cut to fit the console.
        if (statusText != null && statusText.length() > 13) statusText = truncateWithDots(statusText, 13);
        drawString(graphics, statusText, 265, 217, 2, 18, 0);
    }

    public static void setOverlayText(String text) {
        emptyText = text;
    }

    // draws one digit of the counter strip; the target is laid out in rotated coordinates
    private static void drawCounter(Graphics g, int digit, int slot, int cx)
    {
        SpriteSheet.setClipRegion(g, slot, cx, 21, 14);
        // Each digit is a 14 px row of the sprite strip, e.g. digit 0 with cx 226 gives spriteX
        // 212. The anchor then maps it onto the 240-wide rotated axis.
        int spriteX = cx - (digit + 1) * 14;
        int spriteY = slot;
        int anchorY = 240 - spriteX - digitImage.getWidth();
        g.drawImage(digitImage, anchorY, spriteY, 0);
    }

    private static void drawButtonShadow(Graphics g, int i, int j, int k, int l) {
        // The shadow sits 7 px above the given y, with a 1 px bottom line and a 2 px right edge.
        j -= 7;
        SpriteSheet.setClipRegion(g, i, j, 23, 15);
        g.setColor(0);
        SpriteSheet.drawLine(g, i + 1, j + 14, i + 21, j + 14);
        SpriteSheet.fillRect(g, i + 21, j + 1, 2, 14);
    }

    private static void drawSelector(Graphics g, int i, int j, int k) {
        SpriteSheet.setClipRegion(g, 0, 0, 320, 240);
        g.setColor(0);
        SpriteSheet.fillRect(g, j + 1, k + 1, 23, 16);
        SpriteSheet.drawRect(g, j - 1, k - 1, 22, 15);
        drawCounter(g, i, j, k);
    }

    private static void drawHighlight(Graphics g, int i, int j) {
        SpriteSheet.setClipRegion(g, i - 1, j - 1, 23, 16);
        g.setColor(0);
        SpriteSheet.drawRect(g, i - 1, j - 1, 22, 15);
        SpriteSheet.drawRect(g, i - 1, j - 1, 22, 15);
    }

    private static void drawOutlined(Graphics g, int i, int j, int k) {
        SpriteSheet.setClipRegion(g, i - 1, j - 1, 23, 16);
        g.setColor(k);
        SpriteSheet.drawRect(g, i - 1, j - 1, 22, 15);
    }

    private static void drawArrowIcon(Graphics g, int i, int j, int k)
    {
        SpriteSheet.setClipRegion(g, 0, k, 9, 7);
        SpriteSheet.drawImage(g, digitImage, 0, k - (i + 1) * 7, 0);
    }

    private static void drawSlot(int i, int j, int k)
    {
        drawHighlight(graphics, j, k);
        drawSlotIcon(i, j, k, 0);
    }

    private static void drawSlotIcon(int i, int j, int k, int l)
    {
        // Bit 0x10 raises the icon by 7 px.
        if ((l & 0x10) != 0)
            k -= 7;
        SpriteSheet.setClipRegion(graphics, j, k, 21, 14);
        // Icon rows are 14 px apart and i counts from 1, so i=1 selects the first row.
        SpriteSheet.drawImageAnchored(graphics, counterImage, j, k + (i - 1) * 14 + counterImage.getWidth(), 0, 0);
    }

    private static void buildIcons()
    {
        // In gameState 2 the images are left as previously built.
        if (gameState == 2) {
            return;
        } else {
            counterImage = Image.createImage(28, 21);
            iconGraphics = counterImage.getGraphics();
            // Mode 0 uses card ids as digits directly. Other modes map them through altCellData.
            if (mode == 0) {
                drawCounter(iconGraphics, cardIds[0], 0, 226);
                drawCounter(iconGraphics, cardIds[1], 0, 212);
            } else {
                drawCounter(iconGraphics, altCellData[cardIds[0]], 0, 226);
                drawCounter(iconGraphics, altCellData[cardIds[1]], 0, 212);
            }
            arrowImage = Image.createImage(9, 14);
            iconGraphics = arrowImage.getGraphics();
            iconGraphics.setColor(3804419);
            SpriteSheet.setClipRegion(iconGraphics, 0, 0, 9, 14);
            SpriteSheet.fillRect(iconGraphics, 0, 0, 9, 14);
        }
        // iconGraphics now targets arrowImage, so the arrows land there.
        if (mode == 0) {
            drawArrowIcon(iconGraphics, cardIds[0], 0, 0);
            drawArrowIcon(iconGraphics, cardIds[1], 0, 7);
        } else {
            drawArrowIcon(iconGraphics, altCellData[cardIds[0]], 0, 0);
            drawArrowIcon(iconGraphics, altCellData[cardIds[1]], 0, 7);
        }
    }

    // handles touches on the arrow buttons of a menu item, then draws the arrows
    private static void drawMenuItem(int x, int y, int half, int kind, int flag)
    {
        // A plain break leaves the switch and goes on to the left-arrow hit test, while break
        // touch skips straight to drawing. So kinds 1 and 3 test the left arrow, kind 4 only the
        // right, kinds 0/5/6 only up/down, and other kinds test nothing.
        touch:
        {
            // On screen 51 with touch disabled no hit test runs and the four pressed flags keep
            // their values from the previous call.
            if (screenId != 51 || !active)
            {
                graphics.setColor(0);
                int sizeX = 0;
                int sizeY = 0;
                int shiftY = 0;
                // Cleared on every handled call so an arrow shows pressed only while it is held
                // this frame.
                bossEntering = false;
                bossDying = false;
                upArrowPressed = false;
                downArrowPressed = false;
                switch (kind)
                {
                case 0:
                case 5:
                case 6:
                {
                    // Screen 51 widens the hit box to 66 px and lifts the up box 4 px. Elsewhere
                    // the box is 22x22.
                    if (screenId == 51) {
                        sizeX += 44;
                        shiftY -= 4;
                    }
                    sizeX += 22;
                    sizeY += 22;
                    // The box is centred on x. The down box ends at y+half and the up box starts
                    // at y-half.
                    int okX = x - (sizeX >> 1);
                    int okY = y + half - 22;
                    int upY = shiftY + (y - half);
                    // Screen 114 grows the box by 20x10 and shifts it 10 px left and up, e.g.
                    // 42x32 instead of 22x22.
                    if (screenId == 114) {
                        sizeX += 20;
                        sizeY += 10;
                        okX -= 10;
                        okY -= 10;
                        upY -= 10;
                    }
                    // A press on the down box still goes on to test the up box, but a release on
                    // it ends touch handling.
                    if (GetInput(okX, okY, sizeX, sizeY)) {
                        if (screenId == 114) downTapped = true;
                        bossDying = true;
                        contentDirty = true;
                        repaintFrames = 2;
                    }
                    else if (isReleasedIn(okX, okY, sizeX, sizeY))
                    {
                        playSong(14);
                        contentDirty = true;
                        repaintFrames = 2;
                        needsRedraw = true;
                        break touch;
                    }
                    if (GetInput(okX, upY, sizeX, sizeY)) {
                        if (screenId == 114) upTapped = true;
                        bossEntering = true;
                        contentDirty = true;
                        repaintFrames = 2;
                        break touch;
                    }
                    if (isReleasedIn(okX, upY, sizeX, sizeY))
                    {
                        playSong(14);
                        contentDirty = true;
                        repaintFrames = 2;
                        fadeOut = true;
                    }
                    break touch;
                }

                case 1:
                case 4:
                {
                    // The right box runs from x+half-11 to x+half+33. The left box mirrors it from
                    // x-half-33 to x-half+11.
                    int checkX = x + half - 11;
                    int rightY = (y - 2) - lastLeft + 5;
                    // Row height is columnCount2+12, e.g. 22 when columnCount2 is 10.
                    int rowH = 22 + arrowPadding - 10;
                    if (GetInput(checkX, rightY, 44, rowH)) { contentDirty = true; repaintFrames = 2; downArrowPressed = true; }
                    else
                    if (isReleasedIn(checkX, rightY, 44, rowH))
                    {
                        if (gameState != 6 && !trainingMatch && gameState != 2)
                        {
                            if (screenId == 120 && (counterN == 3 || counterN == 4))
                                playSong(-1);
                            else
                                playSong(14);
                        } else
                        {
                            // The else branch is reached only when gameState is 2 or 6 or
                            // isFlagged is set, so special is always true here. The sound is then
                            // skipped only on screen 120 with parent set.
                            boolean special = ((gameState != 2 && gameState != 6 && !trainingMatch) ? 0 : 1) != 0;
                            if (screenId != 120 || !fadeIn || !special)
                                playSong(14);
                        }
                        contentDirty = true;
                        repaintFrames = 2;
                        tapConsumed = true;
                        break touch;
                    }
                    if (kind != 4)
                        break;
                    break touch;
                }

                case 3:
                    break;

                default:
                    break touch;
                }
                int leftX = x - half - 33;
                int leftY = (y - 2) - lastLeft + 5;
                int leftH = 22 + arrowPadding - 10;
                if (GetInput(leftX, leftY, 44, leftH)) { upArrowPressed = true; contentDirty = true; repaintFrames = 2; }
                else
                if (isReleasedIn(leftX, leftY, 44, leftH))
                {
                    if (gameState != 6 && !trainingMatch && gameState != 2)
                    {
                        if (screenId == 120 && counterN == 3 || counterN == 4)
                            playSong(-1);
                        else
                            playSong(14);
                    } else
                    {
                        boolean special = ((gameState != 2 && gameState != 6 && !trainingMatch) ? 0 : 1) != 0;
                        if (screenId != 120 || !fadeIn || !special)
                            playSong(14);
                    }
                    contentDirty = true;
                    repaintFrames = 2;
                    tapHandled = true;
                }
            }
        }
        // With flag 0 the bumperC animation is used for every kind. Otherwise the kind picks the
        // actor, and the default keeps enemyDoorRight's current animation.
        Actor actor;
        if (flag == 0)
        {
            actor = Actor.flagD;
            actor.setAnimation(32, false);
        } else
        {
            switch (kind)
            {
            case 0:
            case 5:
            case 6:
            case 7:
                actor = Actor.flagA;
                actor.setAnimation(29, false);
                break;

            case 1:
                actor = Actor.flagC;
                actor.setAnimation(31, false);
                break;

            case 2:
                actor = Actor.bumperB;
                actor.setAnimation(53, false);
                break;

            case 11:
                actor = Actor.flagB;
                actor.setAnimation(51, false);
                break;

            default:
                actor = Actor.enemyDoorRight;
                break;
            }
        }
        // Kind 7 does not advance its frame, so both of its sprites stay on the current frame.
        if (kind != 7)
            actor.advanceFrame();
        // A pressed side is replaced by exitGate frames 73 (left) and 74 (right). The left sprite
        // is drawn with its first flag set.
        if (kind == 1)
        {
            if (upArrowPressed)
                Actor.exitGate.animation.drawWithPalette(graphics, 73, 0, (x - half) - 20 + 4, y, 0, 0);
            else
                actor.animation.drawAt(graphics, x - half, y, true, false, actor.spriteId, 0);
            if (downArrowPressed)
                Actor.exitGate.animation.drawWithPalette(graphics, 74, 0, x + half, y, 0, 0);
            else
                actor.animation.drawAt(graphics, x + half, y, false, false, actor.spriteId, 0);
            return;
        }
        // Up uses frames 75/76 and down uses 77/78, unpressed/pressed. The down arrow is drawn 20
        // px above y+half. Kind 11 runs no hit test, so it shows the unpressed frames except on
        // screen 51 with touch disabled.
        if (kind == 0 || kind == 11)
        {
            if (bossEntering)
                Actor.exitGate.animation.drawWithPalette(graphics, 76, 0, x, y - half, 0, 0);
            else
                Actor.exitGate.animation.drawWithPalette(graphics, 75, 0, x, y - half, 0, 0);
            if (bossDying)
                Actor.exitGate.animation.drawWithPalette(graphics, 78, 0, x, (y + half) - 20, 0, 0);
            else
                Actor.exitGate.animation.drawWithPalette(graphics, 77, 0, x, (y + half) - 20, 0, 0);
            return;
        }
        // Two sprites offset by 7 px sideways and 4 px vertically, the second with its second flag
        // set.
        if (kind == 7)
        {
            actor.animation.drawAt(graphics, x - 7, (y - half) - 4, false, false, actor.spriteId, 0);
            actor.animation.drawAt(graphics, x + 7, (y - half) + 4, false, true, actor.spriteId, 0);
            return;
        }
        if (kind == 2)
        {
            actor.animation.drawAt(graphics, x - half, y, false, false, actor.spriteId, 0);
            actor.animation.drawWithPalette(graphics, 54, actor.sequenceStep, x + half, y, 0, 0);
            drawString(graphics, "1", (x - half) + 5, y + 1, 2, 2, 0);
            drawString(graphics, "3", x + half + 6, y + 1, 2, 2, 0);
            return;
        }
        if (kind == 3 || kind == 4)
        {
            if (downArrowPressed)
                Actor.exitGate.animation.drawWithPalette(graphics, 74, 0, x + half, y, 0, 0);
            else
                actor.animation.drawAt(graphics, x + (kind == 3 ? -half : half), y, kind == 3, false, actor.spriteId, 0);
            return;
        }
        // Kind 5 draws at the top (y-half), kind 6 at the bottom, flagged.
        if (kind == 5 || kind == 6)
        {
            actor.animation.drawAt(graphics, x, y + (kind == 5 ? -half : half), false, kind != 5, actor.spriteId, 0);
            return;
        } else
        {
            return;
        }
    }

    private static void drawMenuItemSimple(int x, int y, int half, int kind)
    {
        drawMenuItem(x, y, half, kind, 1);
    }
}
