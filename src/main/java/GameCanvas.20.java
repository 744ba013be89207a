import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas implements Runnable {
    private static String title;
    private static int dialogOffset = -10;
    private static int panelLeft = 50;
    private static int cellWidth = 25;
    private static int panelWidth = 314;
    private static int colorMax = 253;
    private static int bannerHeight = 71;
    private static int dialogOffsetY = 33;
    private static int bonusBase = 134;
    public static long startTime;
    private static long lastFrameTime;
    public static long elapsedTime;
    public static int screenState;
    private static Actor activeSprite;
    private static Graphics graphics;
    static int selectedIndex;
    private static Actor bankImage;
    private static byte[] menuActions;
    public static int screenId;
    private static SpriteSheet dialog;
    private static Image counterImage;
    private static byte[] buffer;
    private static int charIndex;
    private static boolean drawnTop;
    private static boolean confirming;
    private static boolean centerText;
    private static int softKeyLabel;
    private static int laDmg;
    private static int activeFrames;
    private static int animFrame2;
    private static int scrollPos;
    private static int bonusX;
    private static int bonusY;
    private static int counterN;
    public static String currentText;
    public static String[] playerTitles;
    private static boolean bossDefeated;
    private static boolean bossEntering;
    private static boolean actionTriggered;
    public static int gameMode3;
    public static String hintText;
    private static int anchorX;
    private static int anchorY;
    private static int pitchTop;
    private static int nameCursorPos;
    private static int pitchBottom;
    private static int idleTicks;
    public static int barCursorX;
    private static int barLength;
    private static int pointerX2;
    private static int lowerBase;
    private static int lastTextWidth;
    private static byte[] charAdvance;
    private static byte[] frameBufferA;
    private static byte[] ascents;
    private static short[] lightMap;
    private static int commandCount;
    static String[] labels;
    public static String[][] textTable;
    private static byte[][] cellInfo;
    public static boolean swapped;

    private static void drawMenuContent(int n) {
        if (n == 2) {
            return;
        }
        if (n != 0) {
            int n2 = 0;
            if (GameState.phaseTicks > 315 && GameState.phaseTicks < 588) {
                n2 = GameState.phaseTicks - 301 - 14;
            } else if (n == 1) {
                n2 = GameState.phaseTicks - 14;
            }
            if (n2 >= 24 && n2 < 44) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                graphics.setColor(0xFFFFFF);
                SpriteSheet.fillRect(graphics, 0, 193, 320, 2);
                SpriteSheet.fillRect(graphics, 0, 219 + frameBufferA[2], 320, 2);
                GameCanvas.fillGradientRect(graphics, 0, 195, 320, 24 + frameBufferA[2], 0, 11383733, 0);
            } else if (GameState.phaseTicks > 9 && GameState.phaseTicks < 293 || GameState.phaseTicks > 311 && GameState.phaseTicks < 594) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                graphics.setColor(0xFFFFFF);
                SpriteSheet.fillRect(graphics, 0, 193, 320, 2);
                SpriteSheet.fillRect(graphics, 0, 219, 320, 2);
                GameCanvas.fillGradientRect(graphics, 0, 195, 320, 24, 0, 11383733, 0);
            }
            if ((GameState.phaseTicks > 9) && (GameState.phaseTicks < 301)) {
                GameCanvas.updateTicker(53, 207, 0, 3, 272);
            }
            if (GameState.phaseTicks - 301 == 0) {
                GameCanvas.resetAnimation();
            }
            if (GameState.phaseTicks > 311) {
                GameCanvas.updateTicker(53, 207, 0, 3, 272);
            }
        }
        // Outside the first showing window, drawing continues only during the second-half window
        // (ticks 316..587), which switches to the other team through n = 2.
        if (((GameState.phaseTicks < 14) || (GameState.phaseTicks > 287)) && (n != 0)) {
            if (GameState.phaseTicks <= 315 || GameState.phaseTicks >= 588) {
                return;
            }
            n = 2;
        }
        if (n == 0) {
            if (GameState.phaseTicks >= 18 && GameState.phaseTicks < 90) {
                GameCanvas.fillGradientRect(graphics, 0, 86, 320, 90, 0xFFFFFF, 11383733, 0);
                graphics.setColor(0xFFFFFF);
                SpriteSheet.fillRect(graphics, 0, 84, 320, 2);
                SpriteSheet.fillRect(graphics, 0, 176, 320, 2);
                Actor.exitGate.animation.drawWithPalette(graphics, 55, 0, 160, 130, 0, 0);
                int n3 = GameCanvas.drawString(graphics, labels[GameState.homeTeamId].toUpperCase(), 27, 125, 2, 1, 0);
                GameCanvas.drawSlot(GameState.homeTeamId, n3 + 27 + 7, 124);
                int n4 = GameCanvas.drawString(graphics, labels[GameState.awayTeamId].toUpperCase(), 293, 125, 2, 4, 0);
                GameCanvas.drawSlot(GameState.awayTeamId, 293 - n4 - 21 - 7, 124);
                return;
            }
            if (GameState.phaseTicks == 90) {
                GameCanvas.resetAnimation();
                return;
            }
            if (GameState.phaseTicks > 90 && animFrame2 > 6 && animFrame2 < 75) {
                int n3 = animFrame2 - 4;
                int n4 = GameCanvas.countLines(hintText = GameCanvas.wrapText(hintText, 50, 295));
                byte by = frameBufferA[2];
                // frames spent on each scrolled line
                int n5 = 62 / (n4 - 2 == 0 ? 1 : n4 - 2);
                SpriteSheet.setClipRegion(graphics, 0, 183, 320, scrollPos + 1 + 8);
                graphics.setColor(0);
                SpriteSheet.fillRect(graphics, 0, 182, 320, 2);
                SpriteSheet.fillRect(graphics, 0, 184 + scrollPos + 1, 320, 2);
                GameCanvas.fillGradientRect(graphics, 0, 184, 320, scrollPos + 1, 0, 1846243, 1);
                activeFrames = 188;
                // The text holds still for 10 frames. After that, each n5-frame period slides it
                // up one pixel per frame for `by` frames and then holds. With by=12, n5=20 and
                // n3=35, this is 5 + 12 = 17 pixels.
                GameCanvas.drawTextLines(hintText, 50,
                        188 - (n3 <= 10 ? 0
                        : (n3 - 10) % n5 < by ? (n3 - 10) % n5 + (n3 - 10) / n5 * by : (n3 - 10) / n5 * by + by), by, 1,
                        0, 3, false, true);
                GameCanvas.drawHighlight(5, 187 - charIndex + 20, 0);
            }
            return;
        }
        // Team index; swapped reverses which team each showing uses.
        int n2 = swapped ? n - 1 : 2 - n;
        int n3;
        // n3 counts ticks since this team's sheet started. 0-11 shows the name, 12-23 the level,
        // 24-43 and 44-63 the two tiers, and from 64 on the formation.
        if ((n3 = n == 1 ? GameState.phaseTicks - 14 : GameState.phaseTicks - 301 - 14) != 1 && n3 == 64) {
            GameCanvas.drawPanelFrame(1, 49, 35, 222, 150);
        }
        if (n3 < 64) {
            int n4 = 160 - bannerHeight;
            int n5 = 38 - dialogOffsetY;
            int n6 = bonusBase;
            GameCanvas.drawBevelBox(n4, n5, n6, 176, 4, 0xFFFFFF, false);
            GameCanvas.fillGradientRect(graphics, 160 - bannerHeight + 1, 38 - dialogOffsetY + 3, bonusBase + 3, 177, 0, 11383733, 0);
            int n7 = 38;
            GameCanvas.drawSlot(n2, 100, 15);
            GameCanvas.drawString(graphics, labels[n2], 172, 17, 2, 2, 0);
            for (int i = 0; i < 11; ++i) {
                Unit player = GameState.teams[n2].units[i];
                String string = GameCanvas.getLabel(223 + player.role) + GameCanvas.getLabel(442) + GameCanvas.truncateWithDots(textTable[n2][i], 13);
                GameCanvas.drawString(graphics, string, 105, n7 - 5, 2, 1, 0);
                n7 += 13;
            }
        } else {
            GameCanvas.setViewBounds(-13, 55, 260, 170, 0, true);
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            GameCanvas.drawPanelFrame(1, 49, 35, 222, 150);
        }
        // Centres the text vertically in the bar at y 207, using half of the height minus the
        // ascent.
        int n4 = 207 - (frameBufferA[2] - ascents[2] >> 1);
        if (n3 >= 0 && n3 < 12) {
            GameCanvas.drawString(graphics, labels[n2], 73, n4, 2, 1, 0);
        } else if (n3 >= 12 && n3 < 24) {
            GameCanvas.drawString(graphics, GameCanvas.getLabel(218) + ": " + playerTitles[n2], 73, n4, 2, 1, 0);
        } else if (n3 >= 24 && n3 < 44) {
            GameCanvas.drawString(graphics, GameCanvas.getLabel(112) + ": ", 73, n4, 2, 1, 0);
            GameCanvas.drawString(graphics, GameCanvas.getLabel(105 + GameCanvas.tierOf(cellInfo[n2][6], 6)),
                    88 + GameCanvas.measureText(GameCanvas.getLabel(112) + ": ", 2), n4, 2, 1, 0);
        } else if (n3 >= 44 && n3 < 64) {
            GameCanvas.drawString(graphics, GameCanvas.getLabel(109 + GameCanvas.tierOf(cellInfo[n2][7], 7)), 73, n4, 2, 1, 0);
        }
        if (n3 >= 64) {
            GameCanvas.fillGradientRect(graphics, 0, 7, 320, 15, 0, 5329233, 0);
            GameCanvas.drawSlot(n2, 60, 8);
            graphics.setColor(0);
            SpriteSheet.fillRect(graphics, 0, 7, 320, 2);
            SpriteSheet.fillRect(graphics, 0, 22, 320, 2);
            GameCanvas.drawString(graphics, labels[n2], 90, 10, 2, 1, 0);
            GameCanvas.drawString(graphics, playerTitles[n2], 215, 10, 2, 4, 0);
            for (int i = 0; i < 11; ++i) {
                Unit player = GameState.teams[n2].units[i];
                // Rows are halved around -16, so row 0 becomes -8 and n8 becomes 256.
                int n5 = -16 + (player.row + 16) / 2;
                // One more player is revealed every 19 ticks after tick 64; i <= n6 keeps the
                // earlier ones on screen, and the newest one blinks with a 10-tick period.
                int n6 = n3 < 64 ? -1 : (n3 - 64) / 19;
                int n7 = player.column << 5;
                int n8 = -(n5 << 5);
                // project the formation position onto the perspective pitch
                int n9 = screenState != 4 ? n8 : 528 - n8;
                // Maps a depth of 0..528 onto the pitch height (n9 * height / 528); with height
                // 100 and n9 264 this gives 50.
                int n10 = (n9 * (pitchBottom - pitchTop) << 1) / 1056;
                // The row width is interpolated linearly between topWidth and bottomWidth at depth
                // n10, and the column is scaled by that width over 336 (the "<< 1 ... / 672").
                int n11 = (n7 * ((idleTicks * n10 + nameCursorPos * (pitchBottom - pitchTop - n10)) / (pitchBottom - pitchTop)) << 1) / 672;
                bonusX = (n11 >> 1) + (anchorY >> 1) + anchorX;
                bonusY = pitchTop + n10;
                if (i <= n6) {
                    int n12 = bonusY - 16;
                    if (player.role == 0) {
                        n12 -= 5;
                    }
                    // The x position is mirrored across the 320-pixel screen and offset by the
                    // 41-pixel icon width.
                    GameCanvas.drawSoftKeyIcon(320 - (bonusX + 41), n12, player.role, n6 == i && (n2 == 0 ? GameState.phaseTicks % 10 < 5 : (GameState.phaseTicks - 301) % 10 < 5));
                    GameCanvas.drawString(graphics, GameCanvas.truncateWithDots(textTable[n2][i], 7), 320 - (bonusX + 41), n12 + 8, 2, 2, 0);
                }
                if (n6 == i) {
                    GameCanvas.drawString(graphics, GameCanvas.getLabel(223 + player.role) + GameCanvas.getLabel(442) + textTable[n2][i],
                            73, n4, 2, 1, 0);
                }
            }
        }
        if (GameState.gameMode - 11 > 0 && n3 < 287) {
            GameCanvas.drawSlot(n2, 49, n4 - 3);
            SpriteSheet.setClipRegion(graphics, 49, n4 - 4, 22, 15);
            graphics.setColor(0);
            GameCanvas.drawHighlight(5, 195 - charIndex + 20, 0);
        }
    }

    /**
     * Screen state 2 uses animation 25 plus the role. Otherwise roles 0..3 use 25..28 when
     * highlighted and 21..24 when not.
     */
    private static void drawSoftKeyIcon(int n, int n2, int n3, boolean bl) {
        Actor sprite;
        if (screenState == 2) {
            sprite = Actor.exitGate;
            sprite.setAnimation(n3 + 25, true);
            if (n3 == 0) {
                n2 += 3;
            }
        } else {
            sprite = Actor.exitGate;
            if (n3 == 0) {
                sprite.setAnimation(bl ? 25 : 21, false);
            } else if (n3 == 1) {
                sprite.setAnimation(bl ? 26 : 22, false);
            } else if (n3 == 2) {
                sprite.setAnimation(bl ? 27 : 23, false);
            } else {
                sprite.setAnimation(bl ? 28 : 24, false);
            }
        }
        // In screen state 2 the highlighted icon animates only on screen 51, and only during two
        // ticks of every four.
        if (bl && (screenState != 2 || counterN % 4 > 1 && screenId == 51)) {
            sprite.advanceFrame();
        }
        sprite.animation.drawAt(graphics, n, n2, false, false, sprite.spriteId, 0);
    }

    private static void drawPanelFrame(int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(0xFFFFFF);
        GameCanvas.drawBorderedBox(49, 35, 222, 150);
        Actor.exitGate.animation.drawWithPalette(graphics, 41, 0, 18, 6, 0, 0);
        GameCanvas.drawBorderedBox(94, 35, 132, 60);
        GameCanvas.drawBorderedBox(133, 35, 54, 18);
        SpriteSheet.drawArc(graphics, 136, 86, 50, 22, 0, -180);
        SpriteSheet.drawArc(graphics, 130, 158, 60, 54, 0, 180);
    }

    /**
     * Two nested rectangles give a 2-pixel outline.
     */
    private static void drawBorderedBox(int n, int n2, int n3, int n4) {
        SpriteSheet.drawRect(graphics, n, n2, n3, n4);
        SpriteSheet.drawRect(graphics, n + 1, n2 + 1, n3 - 2, n4 - 2);
    }

    private static int drawString(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5) {
        if (string == null) {
            return 0;
        }
        // Resets the clip to the whole screen, because earlier drawing may leave a narrower clip
        // set.
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        return GameCanvas.drawMarkupString(graphics, string, 0, string.length(), n, n2, n4, n3, n5);
    }

    private static int drawStyledString(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6) {
        if (string == null) {
            return 0;
        }
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        int n7 = string.length();
        int n8 = 0;
        int n9 = 2;
        int n10 = n5;
        if (n9 == 0) {
            n10 = 0;
        }
        // This variant always uses font 2.
        SpriteSheet font = SpriteSheet.instances[n9 + 19];
        font.setPalette(n10);
        byte by = frameBufferA[n9];
        int n11 = frameBufferA[n9] - ascents[n9];
        int n12;
        lastTextWidth = n12 = GameCanvas.measureText(string, n9);
        if ((n4 & 4) != 0) {
            n -= n12;
        } else if ((n4 & 2) != 0) {
            n -= n12 >> 1;
        }
        if ((n4 & 8) != 0) {
            n2 -= by;
        } else if ((n4 & 0x10) != 0) {
            n2 -= n11 >> 1;
        }
        int n13 = 0;
        for (int i = 0; i < n7; ++i) {
            char c = string.charAt(i);
            if (c != '~' && c != '|') {
                // '!' toggles between the default and the given palette
                if (c == '!') {
                    // An odd count of '!' switches to palette n8 (0) and an even count switches
                    // back to n5.
                    if (++n13 % 2 == 1) {
                        font.setPalette(n8);
                    } else {
                        font.setPalette(n10);
                    }
                    continue;
                }
                int n14 = GameCanvas.glyphIndex(c);
                if (n14 != -1) {
                    int n15 = GameCanvas.glyphAdvance(font, n14) + charAdvance[n9];
                    if (!centerText || n > softKeyLabel && n + n15 < laDmg) {
                        if (n + n15 < 320 && n > 0 && n2 > 0 && n2 + by < 240 && n > 0) {
                            font.drawSequenceEntry(graphics, n14, n, n2, 0, 0, 0);
                        }
                    }
                    n += n15;
                    continue;
                }
                n += 4 + charAdvance[n9];
                continue;
            }
            if (c == '|') {
                if (!centerText || n - 3 > softKeyLabel && n - 3 + 6 < laDmg) {
                    GameCanvas.drawCrosshair(n - 2, n2 + 2, 16753664, 16740608);
                }
                continue;
            }
            boolean bl = c == '~';
            int n14 = bl ? 13 : 33;
            int n15 = bl ? 0 : 3;
            Actor.icons.animation.drawSequence(graphics, n14, 0, n + 2 + n15, n2 + (bl ? 9 : 2), 0, 0, 0);
        }
        return lastTextWidth;
    }

    /**
     * Counts lines separated by '^'; a string without one counts as one line.
     */
    private static int countLines(String string) {
        int n = 1;
        int n2 = -1;
        while ((n2 = string.indexOf(94, n2 + 1)) > 0) {
            ++n;
        }
        return n;
    }

    private static void drawMessageScreen(int n, boolean bl) {
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        graphics.setColor(0x515151);
        if (screenState != 9 && GameState.softKeysVisible) {
            SpriteSheet.fillRect(graphics, 0, 0, 320, 24);
            SpriteSheet.fillRect(graphics, 0, 216, 320, 24);
        }
        if (n != -1) {
            // Labels 100, 101, 221 and 347 are drawn in the bottom bar at y 233. Any other label
            // is placed at y 233 or y 120 depending on the label.
            if (n == 100 || n == 101 || n == 221 || n == 347) {
                drawnTop = true;
                if (n == 100 || n == 101) {
                    if (bossDefeated && actionTriggered) {
                        Actor.exitGate.animation.drawWithPalette(graphics, 16, 0, 3, 215, 0, 0);
                    } else {
                        Actor.exitGate.animation.drawWithPalette(graphics, 15, 0, 3, 215, 0, 0);
                    }
                }
                int n2 = 53;
                if (n == 221) {
                    n2 = 160;
                }
                if (n == 347) {
                    n2 += 40;
                }
                // Screen state 2 shifts the bottom label 65 pixels to the right.
                if (screenState == 2) {
                    n2 += 65;
                }
                GameCanvas.drawString(graphics, GameCanvas.getLabel(n), n2, 233, 2, 10, 0);
            } else {
                confirming = true;
                if (n == 347) {
                    GameCanvas.drawString(graphics, GameCanvas.getLabel(n), 160, (int)'x', (int)2, (int)10, (int)0);
                } else {
                    GameCanvas.drawString(graphics, GameCanvas.getLabel(n), 8, (int)'\u00e9', (int)2, (int)9, (int)0);
                }
            }
        }
        if (GameState.softKeysVisible) {
            confirming = true;
            if (bossEntering) {
                Actor.exitGate.animation.drawWithPalette(graphics, 16, 0, 273 - 56, 215, 0, 0);
            } else {
                Actor.exitGate.animation.drawWithPalette(graphics, 15, 0, 273 - 56, 215, 0, 0);
            }
            GameCanvas.drawString(graphics, GameCanvas.getLabel(432), 267, (int)'\u00e9', (int)2, (int)10, (int)0);
        }
        if (screenState != 9) {
            GameCanvas.drawString(graphics, GameCanvas.getLabel(347), 160, (int)colorMax, (int)2, (int)2, (int)0);
        }
    }

    private static void updateMessagePanel() {
        if (GameState.gameMode == 11 || GameState.gameMode == 16) {
            GameCanvas.drawMessageScreen(-1, true);
        } else if (GameState.gameMode == 12) {
            GameCanvas.drawMessageScreen(-1, false);
        }
    }

    private static void drawPendingOptions() {
        if (GameState.overlayState == 0) {
            int[] nArray = new int[]{0, 0, 0, 0};
            int n = 0;
            switch (GameState.eventType) {
                case 5:
                    if (GameState.isPlayerControlled()) {
                        ++n;
                        nArray[0] = 288;
                        ++n;
                        nArray[1] = 289;
                    }
                    break;
                case 6:
                    ++n;
                    nArray[0] = 298;
                    ++n;
                    nArray[1] = 299;
                    if (GameState.isPlayerControlled()) {
                        ++n;
                        nArray[2] = 293;
                        break;
                    }
                    // The pending player is shown once and then cleared, so it is not shown again
                    // on the next frame.
                    if (GameState.pendingPlayer != -1) {
                        GameCanvas.showPlayer(GameState.current.units[GameState.pendingPlayer]);
                        GameState.pendingPlayer = -1;
                    }
                    break;
                case 9:
                    ++n;
                    nArray[0] = 294;
                    ++n;
                    nArray[1] = 292;
                    break;
                default:
                    break;
            }
            if (n > 0) {
                // The header sits one row above the list, and the list ends at y 197. With two
                // options, the header is at 177 and the items at 187 and 197.
                GameCanvas.drawString(graphics, GameCanvas.getLabel(250), 5, 207 - (n + 1) * 10, 2, 1, 0);
                for (int i = 0; i < n; ++i) {
                    GameCanvas.drawString(graphics, GameCanvas.getLabel(nArray[i]), 5, 207 + (i - n) * 10, 2, 1, 0);
                }
            }
        }
    }

    private static String truncateWithDots(String string, int n) {
        if (string.length() <= n) {
            return string;
        }
        // The result is exactly n characters long, for example "GOALKEEPERS" with n 7 becomes
        // "GOALKE.". n must be at least 1 whenever the string is longer than n.
        return string.substring(0, n - 1) + ".";
    }

    private static int drawMarkupString(Graphics graphics, String string, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        if (n6 == 0) {
            n7 = 0;
        }
        SpriteSheet font = SpriteSheet.instances[n6 + 19];
        font.setPalette(n7);
        int n8 = frameBufferA[n6];
        int n9 = frameBufferA[n6] - ascents[n6];
        // n7 is reused. It holds the palette first, then the measured width, then the loop index.
        // Font 0 always uses palette 0.
        lastTextWidth = n7 = GameCanvas.measureText(string, n6);
        // Flag 4 right-aligns and flag 2 centres horizontally. Flag 8 lifts the text by the full
        // height and flag 0x10 centres it by half the height minus the ascent.
        if ((n5 & 4) != 0) {
            n3 -= n7;
        } else if ((n5 & 2) != 0) {
            n3 -= n7 >> 1;
        }
        if ((n5 & 8) != 0) {
            n4 -= n8;
        } else if ((n5 & 0x10) != 0) {
            n4 -= n9 >> 1;
        }
        for (n7 = 0; n7 < n2; ++n7) {
            int n10;
            int n11;
            char c = string.charAt(n7);
            // '$' draws module 0 of sheet 17 and advances 17 pixels.
            if (c == 36) {
                SpriteSheet.instances[17].drawSequenceEntry(graphics, 0, n3 + 7, n4 + 7, 0, 0, 0);
                n3 += 17;
                continue;
            }
            // '|' draws a crosshair and '~' draws an icon, and neither advances the pen.
            if (c == 126 || c == 124) {
                if (c == 124) {
                    if (!centerText || n3 - 3 > softKeyLabel && n3 - 3 + 6 < laDmg) {
                        GameCanvas.drawCrosshair(n3 - 2, n4 + 2, 16753664, 16740608);
                    }
                    continue;
                }
                boolean bl = c == 126;
                n11 = bl ? 13 : 33;
                n10 = bl ? 0 : 3;
                Actor.icons.animation.drawSequence(graphics, n11, 0, n3 + 2 + n10, n4 + (bl ? 9 : 2), 0, 0, 0);
                continue;
            }
            n11 = GameCanvas.glyphIndex(c);
            if (n11 == -1) {
                n3 += 4 + charAdvance[n6];
                continue;
            }
            n10 = GameCanvas.glyphAdvance(font, n11) + charAdvance[n6];
            // When centerText is set, a glyph is drawn only if it lies strictly inside
            // clipLeft..clipRight. In every case it must also fit inside the 320x240 screen. The
            // pen advances whether or not the glyph is drawn.
            if (!centerText || n3 > softKeyLabel && n3 + n10 < laDmg) {
                if (n3 + n10 < 320 && n3 > 0 && n4 > 0 && n4 + n8 < 240 && n3 > 0) {
                    font.drawSequenceEntry(graphics, n11, n3, n4, 0, 0, 0);
                }
            }
            n3 += n10;
        }
        return lastTextWidth;
    }

    /**
     * Letters and digits map through their base offsets, and anything else is looked up in the
     * table string. The result is -1 when the character has no glyph.
     */
    private static int glyphIndex(char c) {
        int n;
        if (c >= 'A' && c <= 'Z') {
            n = c - 65 + pointerX2;
        } else if (c >= 'a' && c <= 'z') {
            n = c - 97 + lowerBase;
        } else if (c >= '0' && c <= '9') {
            n = c - 48 + barLength;
        } else {
            String string = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&$$\u20ac\u00a3";
            n = string.indexOf(c);
        }
        return n;
    }

    private static int measureText(String string, int n) {
        int n6;
        int n2 = 0;
        int n3 = string.length();
        SpriteSheet font = SpriteSheet.instances[n + 19];
        for (int i = 0; i < n3; ++i) {
            char c = string.charAt(i);
            n6 = GameCanvas.glyphIndex(c);
            if (n6 == -1) {
                // Characters with no glyph take 4 pixels plus spacing, the same as in the drawing
                // loops.
                n2 += 4 + charAdvance[n];
                continue;
            }
            n2 += GameCanvas.glyphAdvance(font, n6) + charAdvance[n];
        }
        // The spacing after the last glyph is excluded. Advances of 5 and 6 with spacing 1 give 6
        // + 7 - 1 = 12. An empty string yields -charAdvance[n].
        return n2 - charAdvance[n];
    }

    private static int glyphAdvance(SpriteSheet font, int n) {
        // partExtra stores four values per glyph, and the third of them is the horizontal advance.
        return font.partExtra[n * 4 + 2];
    }

    /**
     * Only screen state 4 can hide the HUD, during phase 0, event 11, or the first 14 ticks of
     * phase 1 with event 0.
     */
    private static boolean isHudVisible() {
        if (screenState == 4) {
            if (GameState.gameMode == 0 || GameState.eventType == 11) {
                return false;
            }
            if (GameState.gameMode == 1 && GameState.eventType == 0 && GameState.phaseTicks <= 14) {
                return false;
            }
        }
        return true;
    }

    // queues one sprite draw command as four packed shorts
    public static void queueSprite(int n, int n2, int n3, boolean bl, boolean bl2, int n4, int n5) {
        if (!GameCanvas.isHudVisible()) {
            // Packs the command into four shorts: the first holds n in the high byte and n5 in the
            // low byte, so n5 must stay within 0..255 for n to be recoverable (n=3, n5=10 gives
            // 778); the next two carry the flag in bit 0 (n2=100 with bl gives 201). Commands are
            // queued only while isHudVisible() is false.
            lightMap[commandCount++] = (short)((n << 8) + n5);
            lightMap[commandCount++] = (short)((n2 << 1) + (bl ? 1 : 0));
            lightMap[commandCount++] = (short)((n3 << 1) + (bl2 ? 1 : 0));
            lightMap[commandCount++] = (short)n4;
        }
    }

}
