import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static String title;
    private static int hudOffsetX;
    public static long startTime;
    public static int screenState;
    public static boolean debugMode;

    private static Actor activeSprite;
    private static Graphics graphics;
    private static int[] counters2;
    public static int screenId;
    private static Image counterImage;
    private static Image bannerImage;
    private static Image cursorImage;
    private static Image bgImage;
    private static boolean autoMove;
    private static int bossY;
    private static int bossVelocity;
    private static int bossPhaseTimer;
    private static int bossShots;
    private static int blinkCount;
    private static int[] colors;
    private static int[] hiScoreDates;
    public static int activePile;
    public static byte[] paletteA;
    public static byte[] discardOrder;
    public static byte[] headerBytes;
    public static byte[] currentData;
    private static byte[] buffer;
    private static byte[] colorMapB;
    private static Unit activeUnit;
    private static int fadeLevel2;
    private static int fadeStep;
    private static int fadeTarget;
    private static boolean knockoutStage;
    private static String statusText;
    private static int hintX;
    private static int scrollX;
    private static int charIndex;
    private static boolean centerText;
    private static int softKeyLabel;
    private static int laDmg;
    private static int bonusX;
    private static int bonusY;
    public static int difficulty2;
    private static byte[] keyStates;
    private static int animTick2;
    private static int counterN;
    private static int[] cardIds;
    public static String currentText;
    private static int cursorX;
    private static StringBuffer logBuffer;
    public static int attackLevel;
    public static int defenseLevel;
    private static boolean fadeIn;
    private static boolean needsRedraw;
    public static int bestTime2;
    private static boolean isCheatEnabled;
    private static SpriteSheet[] overlaySprites;
    private static Image[] iconImages;
    static String emptyText;
    private static byte[] frameBufferA;
    private static byte[] chunkY;
    private static String[] labels3;
    static String[] labels;
    public static String[][] textTable;
    public static byte[] cardState;
    private static byte[] altCellData;
    private static int boardSize;
    private static byte[] messageData;
    private static int boardDim;
    public static int mode;
    private static int difficulty;
    private static boolean advancedMode;

    private static void paintGame() {
        // Forced to true, so every needsRedraw branch below always runs.
        needsRedraw = true;
        int totalHeight = 82;

        if (needsRedraw) {
            drawWhitePanel(0, 32, 320, 179);
            graphics.setColor(0x515151);
            SpriteSheet.fillRect(graphics, 3, 35, 314, 20);
            drawShadowBox(181, 32, 181, 208);
            drawShadowBox(0, 55, 314, 55);

            if (counterImage != null) {
                drawCounter(graphics, mode == 0 ? cardIds[0] : altCellData[cardIds[0]], 23, 38);
            } else {
                drawSlot(0, 23, 38);
            }

            graphics.setColor(Integer.MAX_VALUE);
            drawString(graphics, labels[0], 80, 40, 2, 1, 0);
        }

        int percentWidth = measureText("99%", 2);

        for (int row = cursorX; row < cursorX + 6; row++) {
            // The low four bits pick the card slot; a locked reserve value of 43 gives 11.
            int localIndex = paletteA[row] % 16;

            if (row == counterN && (!autoMove || fadeIn)) {
                measureText(textTable[0][localIndex], 2);
            }

            if (needsRedraw) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);

                if (row >= 11) {
                    graphics.setColor(2695209);
                    SpriteSheet.fillRect(graphics, 1, totalHeight - 4, 180, 18);
                } else if (GameState.home.units[row].waitTicks == 1) {
                    graphics.setColor(11084328);
                    SpriteSheet.fillRect(graphics, 5 - hudOffsetX, totalHeight - 4, 137, 18);
                } else if (GameState.home.units[row].chargeTicks == 1) {
                    graphics.setColor(15378996);
                    SpriteSheet.fillRect(graphics, 5 - hudOffsetX, totalHeight - 4, 137, 18);
                }

                if (screenId == 51) {
                    if (row == bossY) {
                        graphics.setColor(7243826);
                        SpriteSheet.fillRect(graphics, 3, totalHeight - 4, 139, 18);
                    } else if (row == counterN && (!autoMove || fadeIn)) {
                        graphics.setColor(9161186);

                        // Blinks every other frame while blinkCount counts down. Once the count
                        // reaches 0 it stays at 0 and the fill stays on.
                        if (blinkCount % 2 == 0) {
                            SpriteSheet.fillRect(graphics, 3, totalHeight - 4, 139, 18);
                        }

                        --blinkCount;

                        if (blinkCount < 0) {
                            blinkCount = 0;
                        }
                    }
                }

                int labelId = 0;

                if (row >= 11) {
                    for (int i = 0; i < 4; ++i) {
                        // The first match wins. With none of bits 0-2 of byte 7 set the label is
                        // 223; otherwise bit i-1 gives label 223 + i.
                        if ((cardState[0 + row * 13 + 7] & 7) == 0 && i == 0) {
                            labelId = 223;
                            break;
                        }

                        if ((cardState[0 + row * 13 + 7] & 1 << i - 1) != 0) {
                            labelId = i + 223;
                            break;
                        }
                    }
                } else {
                    labelId = 223 + GameState.teams[0].units[row].aimAngle;
                }

                int textStyle = 1;

                if (row == bossY || row == counterN && (!autoMove || fadeIn) || row > 10 || GameState.home.units[row].waitTicks == 1) {
                    textStyle = 0;
                }

                drawString(graphics, getLabel(labelId), 5, totalHeight + 1, 2, 1, textStyle);

                // long names of the selected row scroll inside the clip window
                if (row == counterN && (!autoMove || fadeIn) && measureText(textTable[0][localIndex], 2) > 75) {
                    softKeyLabel = 29;
                    laDmg = 110;
                    centerText = true;
                    bossShots = drawString(graphics, textTable[0][localIndex].trim(), bossPhaseTimer, totalHeight + 1, 2, 1, textStyle);
                    bossPhaseTimer -= 3;
                    centerText = false;

                    // The value drawString returns is added to the start x. Once the text's right
                    // end passes the left clip edge at 29, it restarts at the right edge at 110;
                    // the text moves 3 pixels per frame.
                    if (bossPhaseTimer + bossShots < 29) {
                        bossPhaseTimer = laDmg;
                        isCheatEnabled = true;
                    }
                } else {
                    softKeyLabel = 29;
                    laDmg = 110;
                    centerText = true;
                    drawString(graphics, textTable[0][localIndex].trim(), 30, totalHeight + 1, 2, 1, textStyle);
                    centerText = false;
                }

                logBuffer.delete(0, logBuffer.length());
                int barValue;

                if (row < 11) {
                    // blockTotal is clamped to 0..99 and inverted, and results under 10 show as 0.
                    // Rows whose entry is above 10 count as no blocks and show 99.
                    barValue = 99 - (paletteA[row] > 10 ? 0 : clamp(GameState.home.units[row].blockTotal, 0, 99));

                    if (barValue > 99) {
                        barValue = 99;
                    }

                    if (barValue < 10) {
                        barValue = 0;
                    }
                } else {
                    barValue = 99;
                }

                if (row > 10 && counters2 != null) {
                    drawScoreBar(166, totalHeight - 1, 99 - counters2[row - 11]);
                } else {
                    drawScoreBar(166, totalHeight - 1, barValue);
                }

                // The icon sits 9 pixels left of where a right-aligned "99%" ending at column 180
                // would begin (-4 - 12 + 7 = -9).
                int iconX = 180 - percentWidth - 4 - 12 + 7;
                // Together with the += 19 at the end of the loop, this places rows 18 pixels
                // apart, starting at y 82.
                --totalHeight;
                // The 10x10 clip shows one 12-pixel frame of the vertical bgImage strip. Anchor 36
                // is BOTTOM|LEFT, so subtracting 12 * k brings frame k into the clip.
                SpriteSheet.setClipRegion(graphics, iconX + 1, totalHeight + 1, 10, 10);
                byte status = cardState[0 + localIndex * 13 + 4];
                int iconHeight = bgImage.getHeight();

                if (row < 11 && paletteA[row] < 11 && GameState.home.units[row].chargeTicks > 0) {
                    // A unit with one charge tick gets frame 4 and one with more gets frame 5. A
                    // flagged reserve row also gets frame 5, and status 0, 1 and 2 get frames 0, 1
                    // and 2.
                    SpriteSheet.drawImage(graphics, bgImage, iconX, totalHeight + iconHeight - 12 * (GameState.home.units[row].chargeTicks > 1 ? 5 : 4), 36);
                } else if (row - 11 > -1 && keyStates[row - 11] == 1) {
                    SpriteSheet.drawImage(graphics, bgImage, iconX, totalHeight + iconHeight - 60, 36);
                } else if (status == 0) {
                    SpriteSheet.drawImage(graphics, bgImage, iconX, totalHeight + iconHeight, 36);
                } else if (status == 1) {
                    SpriteSheet.drawImage(graphics, bgImage, iconX, totalHeight + iconHeight - 12, 36);
                } else if (status == 2) {
                    SpriteSheet.drawImage(graphics, bgImage, iconX, totalHeight + iconHeight - 24, 36);
                } else {
                    SpriteSheet.drawImage(graphics, bgImage, iconX, totalHeight + iconHeight - 36, 20);
                }
            }

            totalHeight += 19;
        }

        if (needsRedraw) {
            Actor.bumperB.animation.drawWithPalette(graphics, 46, 0, 250, 183, 0, 0);
            drawFramedPanel(160, 187, 88, 45, 0, true);

            for (int slot = 0; slot < 11; ++slot) {
                if (needsRedraw || slot == counterN) {
                    Unit unit = GameState.teams[0].units[slot];
                    int aim = unit.aimAngle;

                    if (aim == 1) {
                        computeCursorPosition(unit.critRate + 2, unit.moveRange2, false);
                    } else {
                        computeCursorPosition(unit.critRate, unit.moveRange2, false);
                    }

                    if (GameState.teams[0].units[slot].waitTicks == 0) {
                        drawSoftKeyIcon(bonusX + 48, bonusY - 33, aim, slot == counterN && !autoMove);
                    }
                }
            }
        }

        // Only the low five bits are used, so a locked reserve value such as 43 still resolves to
        // slot 11.
        int playerIndex = 0x1f & paletteA[counterN];
        int cardOffset = playerIndex * 13;
        // stat jitter comes from a java.util.Random style LCG seeded by the shown card and player
        long seed = ((long) (cardIds[0] + playerIndex) ^ 25214903917L) & 281474976710655L;

        if (needsRedraw) {
            if (bossVelocity == 0) {
                boolean firstLabelAlt = counterN == 0 || (cardState[0 + counterN * 13 + 7] & 7) == 0;

                for (int stat = 0; stat < 6; ++stat) {
                    if (firstLabelAlt && stat == 0) {
                        drawString(graphics, getLabel(stat + 170), 187, 33 + stat * 15 + 30, 2, 1, 1);
                    } else {
                        drawString(graphics, getLabel(stat + 164), 187, 33 + stat * 15 + 30, 2, 1, 1);
                    }

                    // The six stat rows read record bytes 2, 3, 0, 1, 10 and 11, in that order.
                    int statOffset = 0;

                    if (stat == 0) {
                        statOffset += 2;
                    } else if (stat == 1) {
                        statOffset += 3;
                    } else if (stat == 3) {
                        ++statOffset;
                    } else if (stat == 4) {
                        statOffset += 10;
                    } else if (stat == 5) {
                        statOffset += 11;
                    }

                    seed = (seed * 25214903917L + 11L) & 281474976710655L;
                    int raw = (int) (seed >>> 16);
                    int jitter = raw > 0 ? raw : -raw;
                    // The stat byte sets the tens and the jitter the units. A byte of 3 gives 60
                    // to 69, and any value of 70 or more is drawn in style 2.
                    int value = (9 - cardState[cardOffset + statOffset]) * 10 + jitter % 10;

                    if (value > 99) {
                        value = 99;
                    }

                    int valueColor = 0;

                    if (value >= 70) {
                        valueColor = 2;
                    }

                    drawString(graphics, (new StringBuffer()).append("").append(value).toString(), 303, 33 + stat * 15 + 30, 2, 4, valueColor);
                }

            } else if (bossVelocity == 1) {
                drawString(graphics, getLabel(172), 189, 63, 2, 1, 2);
                int line = 0;

                for (int bit = 0; bit < 8; ++bit) {
                    // Each set bit of byte 6 adds one line, 15 pixels below the previous one.
                    if ((cardState[cardOffset + 6] & 1 << bit) != 0) {
                        drawString(graphics, getLabel(228 + bit), 189, 83 + line++ * 15, 2, 1, 0);
                    }
                }

            } else if (bossVelocity == 2) {
                drawString(graphics, getLabel(451), 186, 60, 2, 1, 0);
                String positions = "";

                for (int i = 0; i < 4; ++i) {
                    if ((cardState[0 + playerIndex * 13 + 7] & 7) == 0 && i == 0) {
                        positions = (new StringBuffer()).append(positions).append(' ').append(getLabel(223)).toString();
                    } else if ((cardState[0 + playerIndex * 13 + 7] & 1 << i - 1) != 0) {
                        if (positions != getLabel(451)) {
                            positions = (new StringBuffer()).append(positions).append(' ').toString();
                        }

                        positions = (new StringBuffer()).append(positions).append(getLabel(223 + i)).toString();
                    }
                }

                drawString(graphics, positions, 299, 60, 2, 4, 0);
                int selectedOffset = 0 + (0x1f & paletteA[counterN]) * 13;
                drawSelectedItem(256, 110, 28);
                // The selected card's ring is drawn first, then the ring for row bossX as a
                // comparison, unless bossX is -1.
                drawPolygonRing(256, 110, 2, cardState, selectedOffset, 1, 197631);

                if (bossY != -1) {
                    int compareOffset = 0 + (0x1f & paletteA[bossY]) * 13;
                    drawPolygonRing(256, 110, 2, cardState, compareOffset, 2, 14745636);
                }
            }
        }

        drawMenuItemSimple(254, 36, 38, 1);
        drawMenuItemSimple(88, 137, 75, 0);
        // bossVelocity selects the page: 0 shows stats, 1 the flag list, 2 positions and rings.
        drawString(graphics, getLabel(173 + bossVelocity), 254, 40, 2, 2, 0);
    }

    private static void drawScoreBar(int x, int y, int score) {
        graphics.setColor(colors[0]);
        SpriteSheet.fillRect(graphics, 166, y, 5, 12);
        int[] offsets = new int[]{0, 2, 5, 7, 10};
        // score has to stay within 0 to 99: step 0..4 indexes colors[1..5] and offsets, and 100
        // would step past both. For 45, step is 2: the bar is filled with colors[3], then its top
        // 5 pixels are repainted with colors[1], leaving the bottom 5 lit.
        int step = score / 20;
        graphics.setColor(colors[step + 1]);
        SpriteSheet.fillRect(graphics, 167, y + 1, 3, 10);
        graphics.setColor(colors[1]);
        SpriteSheet.fillRect(graphics, 167, y + 1, 3, 10 - offsets[step]);
    }

    private static void shuffleRandoms() {
        for (int i = 0; i < 6; ++i) {
            int digit;
            // A zero is drawn again, so all six entries end up nonzero.
            do {
                digit = randomRange(0, 9);
            } while (digit == 0);
            hiScoreDates[i] = digit;
        }

    }

    static void swapCards(int teamIndex, int indexA, int indexB) {
        // Each team owns 16 records of 13 bytes (16 * 13 = 208), so slot 3 of team 1 starts at 208
        // + 39 = 247.
        int idxA = teamIndex * 208 + indexA * 13;
        int idxB = teamIndex * 208 + indexB * 13;
        byte temp;

        for (int i = 0; i < 13; ++i) {
            temp = cardState[idxA + i];
            cardState[idxA + i] = cardState[idxB + i];
            cardState[idxB + i] = temp;
        }

        if (teamIndex == 0 && fadeIn && indexB > 10) {
            GameState.home.units[indexA].chargeTicks = 0;
        }

        String tempString = textTable[teamIndex][indexA];
        textTable[teamIndex][indexA] = textTable[teamIndex][indexB];
        textTable[teamIndex][indexB] = tempString;
        int pos;

        if (indexA < 11) {
            Unit unitA = GameState.teams[teamIndex].units[indexA];
            if (indexB < 11) {
                Unit unitB = GameState.teams[teamIndex].units[indexB];
                activeUnit = new Unit();
                activeUnit = unitB;
                GameState.teams[teamIndex].units[indexB] = unitA;
                GameState.teams[teamIndex].units[indexA] = activeUnit;
                GameState.teams[teamIndex].units[indexB].slot = indexB;
                GameState.teams[teamIndex].units[indexA].slot = indexA;
                GameState.relink(unitA, unitB);
                // Whichever unit lands in slot 0 becomes the leader with kind 1 and tileset 1, and
                // the displaced unit gets kind 0. Only indexA is checked, so slot 0 must be passed
                // as the first index.
                if (indexA == 0) {
                    GameState.teams[teamIndex].keeper = GameState.teams[teamIndex].units[0];
                    GameState.teams[teamIndex].keeper.idleCounter = 14;
                    GameState.teams[teamIndex].keeper.attackRange2 = 1024;
                    GameState.teams[teamIndex].units[indexA].kind = 1;
                    GameState.teams[teamIndex].units[indexA].tileset = SpriteSheet.instances[1];
                    GameState.teams[teamIndex].units[indexB].kind = 0;
                    GameState.teams[teamIndex].units[indexB].tileset = SpriteSheet.instances[0];
                }

                if (fadeIn) {
                    byte posA = -1;
                    byte posB = -1;

                    // Both indices have to appear in this team's 16-entry colorMapB; the two
                    // positions holding them trade contents.
                    for (pos = 0; pos < 16; ++pos) {
                        if (colorMapB[(teamIndex << 4) + pos] == indexA) {
                            posA = (byte) pos;
                        }

                        if (colorMapB[(teamIndex << 4) + pos] == indexB) {
                            posB = (byte) pos;
                        }
                    }

                    temp = colorMapB[(teamIndex << 4) + posA];
                    colorMapB[(teamIndex << 4) + posA] = colorMapB[(teamIndex << 4) + posB];
                    colorMapB[(teamIndex << 4) + posB] = temp;
                }
            } else {
                byte posA = -1;
                byte posB = -1;
                if (screenState != 2 || fadeIn) {
                    for (pos = 0; pos < 16; ++pos) {
                        if (colorMapB[(teamIndex << 4) + pos] == indexA) {
                            posA = (byte) pos;
                        }

                        if (colorMapB[(teamIndex << 4) + pos] == indexB) {
                            posB = (byte) pos;
                        }
                    }

                    temp = colorMapB[(teamIndex << 4) + posA];
                    colorMapB[(teamIndex << 4) + posA] = colorMapB[(teamIndex << 4) + posB];
                    colorMapB[(teamIndex << 4) + posB] = temp;
                }

                unitA.clampMinSpeed(bestTime2);
            }

            unitA.angle = bestTime2 - 1;
            unitA.setAngle(bestTime2);
        }
    }

    public static boolean isGameOver() {
        // True when either of the first two bytes of currentData differs from headerBytes.
        return currentData[0] == headerBytes[0] && currentData[1] == headerBytes[1] ? false : true;
    }

    static boolean tryMoveCard(int teamIndex, int fromCardIndex, int toCardIndex) {
        if (fromCardIndex == toCardIndex) {
            return false;
        }

        // two slots at 11 or above cannot be swapped with each other
        if (fromCardIndex >= 11 && toCardIndex >= 11) {
            return false;
        }

        // From here fromCardIndex is the lower index, so only toCardIndex can be a reserve slot,
        // and swapCards gets the lower index first, which its slot 0 leader check needs.
        if (fromCardIndex > toCardIndex) {
            int swap = fromCardIndex;
            fromCardIndex = toCardIndex;
            toCardIndex = swap;
        }

        boolean markable = false;
        int offset = teamIndex * 16;

        if (toCardIndex >= 11) {
            // rebuildPile takes one from headerBytes[team] for each reserve change it applies, so
            // at 0 no move into the reserve is accepted.
            if (headerBytes[teamIndex] == 0) {
                return false;
            }

            // Values of 32 or more mark reserve slots that rebuildPile has locked.
            if (paletteA[offset + toCardIndex] >= 32) {
                return false;
            }

            if (GameState.teams[teamIndex].units[fromCardIndex].waitTicks != 0) {
                return false;
            }
        }

        boolean from_empty_db = (cardState[0 + fromCardIndex * 13 + 7] & 7) == 0;
        boolean to_empty_db = (cardState[0 + toCardIndex * 13 + 7] & 7) == 0;
        // The move goes ahead only when both cards have bits 0-2 of byte 7 clear, or both have one
        // set; the four branches amount to from_empty_db == to_empty_db.
        if (from_empty_db) {
            if (to_empty_db) {
                markable = true;
            } else {
                markable = false;
            }
        } else {
            if (to_empty_db) {
                markable = false;
            } else {
                markable = true;
            }
        }

        if (!markable) {
            return false;
        }

        if (teamIndex == 1 || fadeIn) {
            if (teamIndex == 1 || toCardIndex >= 11) {
                byte usedReserves = 0;

                // Counts reserve slots that hold a field card or a locked value, stopping once the
                // count passes 2.
                for (int i = 0; i < 5; ++i) {
                    if (paletteA[offset + 11 + i] < 11 || paletteA[offset + 11 + i] >= 32) {
                        ++usedReserves;
                    }

                    if (usedReserves > 2) {
                        break;
                    }
                }

                // Once three or more reserve slots hold a field card or are locked, another
                // field-to-reserve exchange is refused.
                if (usedReserves > 2 && paletteA[offset + fromCardIndex] < 11 && paletteA[offset + toCardIndex] > 10) {
                    return false;
                }

                byte fromValue;

                // If the field slot already points at a different reserve slot, that link is
                // undone first: the field entry takes back the reserve's value and the reserve
                // entry points at itself.
                if ((fromValue = paletteA[offset + fromCardIndex]) > 10 && fromValue != toCardIndex) {
                    paletteA[offset + fromCardIndex] = paletteA[offset + fromValue];
                    paletteA[offset + fromValue] = fromValue;
                }

                // A link involving a reserve entry is only recorded in paletteA; no card records
                // are swapped on this path.
                if (fromValue == toCardIndex || paletteA[offset + toCardIndex] >= 11) {
                    byte swapValue = paletteA[offset + fromCardIndex];
                    paletteA[offset + fromCardIndex] = paletteA[offset + toCardIndex];
                    paletteA[offset + toCardIndex] = swapValue;
                } else {
                    swapCards(teamIndex, paletteA[offset + fromCardIndex], paletteA[offset + toCardIndex]);
                }

                activePile = teamIndex;
                return true;
            } else {
                // This path is only reached for team 0, so paletteA is read without the team
                // offset.
                byte valueA = paletteA[fromCardIndex];
                byte valueB = paletteA[toCardIndex];
                swapCards(0, fromCardIndex, toCardIndex);

                // A field slot holding a reserve number has that reserve entry pointing back at
                // it. After the swap the back-pointer follows the card to its new slot, and the
                // vacated slot reverts to its own index unless the other card also carried a link.
                if (valueA >= 11) {
                    paletteA[valueA] = (byte) toCardIndex;
                    paletteA[toCardIndex] = valueA;
                    paletteA[fromCardIndex] = valueB >= 11 ? valueB : (byte) fromCardIndex;
                }

                if (valueB >= 11) {
                    paletteA[valueB] = (byte) fromCardIndex;
                    paletteA[fromCardIndex] = valueB;
                    paletteA[toCardIndex] = valueA >= 11 ? valueA : (byte) toCardIndex;
                }

                GameState.home.units[fromCardIndex].inBoostZone();
                GameState.home.units[toCardIndex].inBoostZone();
                return true;
            }
        } else {
            swapCards(teamIndex, fromCardIndex, toCardIndex);
            return true;
        }
    }

    public static void rebuildPile(int team) {
        int remaining = headerBytes[team];
        int base = team * 16;

        for (int i = 0; i < 5; ++i) {
            if (paletteA[base + 11 + i] < 11) {
                // A reserve entry below 11 is a field card waiting to come in. With
                // headerBytes[team] at 3 these go to buffer[team*3 + 0..2] and discardOrder[team*6
                // + 3..5], and each one uses up one count of headerBytes[team].
                buffer[team * 3 + 3 - headerBytes[team]] = paletteA[base + 11 + i];
                discardOrder[team * 6 + 6 - headerBytes[team]] = paletteA[base + 11 + i];
                --headerBytes[team];
                // 43+i is 32 or more, so tryMoveCard refuses further moves into this slot, while
                // 43+i & 0x1f still gives 11+i for drawing.
                paletteA[base + 11 + i] = (byte) (43 + i);
            } else if (paletteA[base + 11 + i] < 32) {
                // Reserve entries from 11 to 31 carry no pending change and go back to the
                // identity value 11+i.
                paletteA[base + 11 + i] = (byte) (11 + i);
            }
        }

        for (int i = 0; i < 11; ++i) {
            if (paletteA[base + i] > 10) {
                // remaining keeps the count from before the first loop, so a start of 3 fills
                // discardOrder offsets 0, 1 and 2 of this team's six.
                discardOrder[team * 6 + 3 - remaining] = paletteA[base + i];
                --remaining;
            }

            // After both loops every field entry is its own index again.
            paletteA[base + i] = (byte) i;
        }

    }

    private static void paintCardList() {
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        drawWhitePanel(20, 56, 280, 138);
        graphics.setColor(0);
        SpriteSheet.fillRect(graphics, 20, 41, 280, 18);
        String s;
        if (mode == 1) {
            int titleBase = 0;
            if (screenId != 115 || difficulty == 2 && advancedMode) {
                titleBase = 3;
            } else {
                titleBase = 4;
            }

            if (!knockoutStage) {
                s = getLabel(206);
            } else {
                // The title label is 207 + boardSize, less 3 or 4.
                s = getLabel(207 + boardSize - titleBase);
            }
        } else {
            s = getLabel(29);
        }

        drawString(graphics, s, 160, 45, 2, 2, 0);

        // count the entries up to the first -1 marker
        for (fadeLevel2 = 0; fadeLevel2 < boardDim >> 1 && messageData[fadeLevel2 << 2] != -1; ++fadeLevel2) {
        }

        // fadeStep is the list's top y. It drops by 1 each frame, so the list scrolls upward.
        fadeTarget = fadeStep;

        for (int entry = 0; entry < fadeLevel2; ++entry) {
            if (entry % 2 == 0 && !knockoutStage && mode == 1) {
                // Entries come in pairs. Each pair's header adds 27 + 4 pixels and is lettered 'A'
                // + entry/2.
                if ((fadeTarget += 27) > 60 + frameBufferA[2] && fadeTarget < 147 - frameBufferA[2]) {
                    drawString(graphics, (new StringBuffer()).append(getLabel(205)).append(" ").append((char) (65 + (entry >> 1))).toString(), 45, fadeTarget + 3, 2, 1, 0);
                }

                fadeTarget += 4;
            }

            // Entries are 18 pixels apart and are drawn only between y 72 and 147.
            if ((fadeTarget += 18) > 72 && fadeTarget < 147) {
                int flip = 0;
                if (difficulty == 2) {
                    if (screenId == 115) {
                        // flip swaps the two sides, and the numbers at 2+flip and 3-flip swap with
                        // them.
                        flip = (!advancedMode || boardSize < 3) && (boardSize != 1 || advancedMode) && boardSize != 2 && boardSize != 7 ? 1 : 0;
                    } else {
                        flip = advancedMode && boardSize < 6 ? 1 : 0;
                    }
                }

                // The entry matching cardIds[0] is skipped for 5 of every 10 animTick2 values, so
                // it blinks.
                if (messageData[(entry << 2) + flip] != cardIds[0] || animTick2 % 10 < 5) {
                    drawCounter(graphics, altCellData[messageData[(entry << 2) + flip]], 45, fadeTarget);
                    drawHighlight(graphics, 45, fadeTarget);
                }

                drawString(graphics, labels3[altCellData[messageData[(entry << 2) + flip]]], 80, fadeTarget + 3, 2, 1, 0);
                if (messageData[(entry << 2) + (1 - flip)] != cardIds[0] || animTick2 % 10 < 5) {
                    drawCounter(graphics, altCellData[messageData[(entry << 2) + (1 - flip)]], 254, fadeTarget);
                    drawHighlight(graphics, 254, fadeTarget);
                }

                drawString(graphics, labels3[altCellData[messageData[(entry << 2) + (1 - flip)]]], 240, fadeTarget + 3, 2, 4, 0);
                if (screenId == 115) {
                    drawString(graphics, (new StringBuffer()).append(messageData[(entry << 2) + 2 + flip]).append(getLabel(447)).append(messageData[(entry << 2) + 3 - flip]).toString(), 161, fadeTarget + 3, 2, 2, 0);
                } else {
                    drawString(graphics, getLabel(448), 160, fadeTarget + 3, 2, 2, 0);
                }
            }
        }

        --fadeStep;
        // Once the estimated bottom of the list rises above y 36, scrolling restarts at 150.
        if (fadeStep + (fadeLevel2 * (!knockoutStage && mode == 1 ? 3 : 2) * 21) / 2 < 36) {
            fadeStep = 150;
        }

    }

    public static void updateStatusText() {
        int record;
        // The combined goal count has to be at least 1. The result, capped at 99, picks a 6-byte
        // cellData record.
        if ((record = GameState.home.score + GameState.away.score - 1) > 99) {
            record = 99;
        }

        // When bytes 0 and 2 differ, byte 2 decides the source and label 429 is appended.
        if (chunkY[record * 6] != chunkY[record * 6 + 2]) {
            if (chunkY[record * 6 + 2] == 0) {
                hintX = 0;
                statusText = describeCard(record, hintX);
            } else {
                hintX = 1;
                statusText = textTable[1][chunkY[record * 6 + 1]];
            }

            statusText = (new StringBuffer()).append(statusText).append(getLabel(429)).toString();
        } else if (chunkY[record * 6] == 0) {
            hintX = 0;
            statusText = describeCard(record, hintX);
        } else {
            hintX = 1;
            statusText = textTable[1][chunkY[record * 6 + 1]];
        }

        // A byte 4 of 30 or more rounds byte 3 up, so 12 with 45 shows "13'".
        if (chunkY[record * 6 + 4] >= 30) {
            statusText = (new StringBuffer()).append(statusText).append(" ").append(chunkY[record * 6 + 3] + 1).append("'").toString();
        } else {
            statusText = (new StringBuffer()).append(statusText).append(" ").append(chunkY[record * 6 + 3]).append("'").toString();
        }

    }

    private static String describeCard(int record, int team) {
        // Byte 1 of the record is matched against byte 8 of each of the 16 card records. A match
        // for the other side returns emptyText, and no match returns "".
        for (int slot = 0; slot < 16; ++slot) {
            if (chunkY[record * 6 + 1] == cardState[0 + slot * 13 + 8]) {
                if (team != GameState.home.side) {
                    return emptyText;
                }

                return (new StringBuffer()).append(textTable[team][slot]).append(" ").toString();
            }
        }

        return "";
    }

    private static void drawHighlight(int x, int y, int param) {
        SpriteSheet.setClipRegion(graphics, 5, y, scrollX, charIndex);

        if (param == 1) {
            SpriteSheet.drawImage(graphics, bannerImage, 5, y + bannerImage.getHeight(), 0);
        } else {
            SpriteSheet.drawImage(graphics, cursorImage, 5, y + cursorImage.getHeight(), 0);
        }
    }

}
