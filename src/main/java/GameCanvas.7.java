import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

   private static String title;
   public static long startTime;
   public static int screenState;
   private static int barProgress;
   public static String hintText;
   private static Graphics graphics;
   private static SpriteSheet backgroundSprite;
   private static Actor bankImage;
   private static int[] pickHistory;
   public static int screenId;
   private static SpriteSheet dialog;
   private static Image iconImage2;
   private static Image arrowImage;
   public static int levelCount;
   public static int activePile;
   public static byte[] paletteA;
   public static byte[] discardOrder;
   public static byte[] headerBytes;
   private static String statusText;
   private static int hintX;
   private static int charIndex;
   private static boolean drawnTop;
   private static boolean confirming = false;
   private static int softKeyLabel;
   private static int laDmg;
   private static int dragOffset;
   private static int dragOriginX;
   private static String message;
   public static boolean disposed;
   private static boolean flashRequested;
   private static int activeFrames;
   private static byte[][][] blockTable;
   private static int[] counts;
   private static int animFrame2;
   private static int scrollPos;
   private static int slideSpeed;
   private static int boxHeight;
   private static boolean bannerShown;
   private static boolean inputLocked;
   private static boolean confirmShown = false;
   public static String currentText;
   private static boolean fadeIn;
   public static int formationIndex;
   public static int dragY2;
   private static boolean needsRedraw;
   private static boolean bossDefeated;
   private static boolean bossEntering;
   public static int menuButtonX;
   public static int menuButtonY;
   public static int gameMode3;
   private static boolean isCheatEnabled;
   protected static int viewX;
   protected static int viewY;
   public static int dKeyLeft;
   private static boolean hudVisible;
   public static int barCursorX;
   private static byte[] frameBufferA;
   private static byte[] ascents;
   public static int gameState;
   private static String[] labels3;
   static String[] labels;
   public static String[][] textTable;
   public static boolean swapped;


   private static void drawBackdrop(boolean skipCells, boolean withLines) {
      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      if(!skipCells && fadeIn) {
         drawScrolledMap(viewX, viewY);
         renderFrame();
      }

      if(withLines) {
         // This draws a white line on every second row, 120 lines in all.
         for(int y = 0; y < 240; y += 2) {
            graphics.setColor(16777215);
            SpriteSheet.drawLine(graphics, 0, y, 320, y);
         }
      }

   }

   private static void showMessage(String text, boolean flagA, boolean flagB) {
      // The fields keep the caller's flags. The overrides for screens 124 and 3 below change only
      // what drawNavArrows receives.
      drawnTop = flagA;
      confirming = flagB;
      String s2;
      int textWidth;
      // The header band is skipped only for screen 101 while screenState is 2.
      if(screenState != 2 || screenId != 101) {
         int i1 = 22;
         int i2 = 0;
         graphics.setColor(0, 0, 0);
         SpriteSheet.setClipRegion(graphics, 0, 3, 320, 24);
         fillGradientRect(graphics, 0, 4, 320, 240, 5924978, 14147297, 1);
         graphics.setColor(16777215);
         SpriteSheet.fillRect(graphics, 0, 3, 320, 1);
         SpriteSheet.fillRect(graphics, 0, 26, 320, 1);
      }

      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      textWidth = measureText(s2 = text.trim(), 0);
      drawString(graphics, s2, 160 - textWidth / 2, 10, 0, 1, 0);
      if(screenState != 2 || screenId != 101) {
         graphics.setColor(12500672);
         SpriteSheet.fillTriangle(graphics, 0, 30, 0, 75, 40, -1);
         SpriteSheet.fillTriangle(graphics, 0, 30, 15, -1, 40, -1);
      }

      if(screenId == 124) {
         flagB = false;
      }

      if(screenId == 3) {
         flagA = true;
      }

      if(!confirmShown) {
         drawNavArrows(flagA, flagB);
      }

   }

   private static void drawNavArrows(boolean left, boolean right) {
      // On screen 124 with fadeIn, the arrow frames shift by 3. The left arrow uses frames 8 and 9
      // and the right arrow 6 and 7, with the later one chosen while bossEntering or bossDefeated
      // is set.
      int offset = screenId == 124 && fadeIn?3:0;
      if(screenId == 3) {
         right = false;
      }

      int x = 268;
      if(screenId == 3 || screenId == 124 && fadeIn) {
         x += 2;
      }

      if(left) {
         int frame = 8;
         if(bossEntering) {
            frame = 9;
         }

         Actor.bumperB.animation.drawWithPalette(graphics, frame + offset, 0, -x + 2, 214, 0, 0);
      }

      if(right) {
         int frame = 6;
         if(bossDefeated) {
            frame = 7;
         }

         Actor.bumperB.animation.drawWithPalette(graphics, frame + offset, 0, x, 214, 0, 0);
      }

   }

   private static void showHint(String text) {
      drawHeaderBar(text, 0, 214, 320, 26, 2132310789);
   }

   private static void drawHeaderBar(String text, int x, int y, int w, int h, int color) {
      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      softKeyLabel = 0;
      laDmg = 318;
      graphics.setColor(5329233);
      if(screenId == 124) {
         // Screen 124 gets a band 5 pixels taller.
         SpriteSheet.fillRect(graphics, 0, y, 320, h + 5);
      } else {
         SpriteSheet.fillRect(graphics, 0, y, 320, h);
      }

      // scrolls the text to the left and restarts it at the right edge once it has left the screen
      charIndex = drawString(graphics, text, dragOffset, y + h / 2, 2, 17, 0);
      // isCheatEnabled is set each time the text finishes a full pass.
      if((dragOffset -= 3) + charIndex < 0) {
         dragOffset = laDmg;
         isCheatEnabled = true;
      }

   }

   private static void fillGradientRect(Graphics graphics, int x, int y, int w, int h, int colorFrom, int colorTo, int steps) {
      // With steps 0 this is a solid fill in colorTo, with the width cut so it ends at x 320.
      if(steps == 0) {
         graphics.setColor(colorTo);
         SpriteSheet.fillRect(graphics, x, y, x + w > 320?320 - x:w, h);
      } else {
         // Channels are taken as 0xRRGGBB, so any bits above 24 end up in the red value. Worked
         // example: at step 160 of w 320, each channel is from + d * 160 / 320, halfway between
         // the two colours. If w is 0 the loop runs zero times, so nothing divides by it.
         int fromR = colorFrom >> 16;
         int fromG = colorFrom >> 8 & 255;
         int fromB = colorFrom & 255;
         int toR = colorTo >> 16;
         int toG = colorTo >> 8 & 255;
         int toB = colorTo & 255;
         int dR = toR - fromR;
         int dG = toG - fromG;
         int dB = toB - fromB;

         for(int px = x; px < (x + w > 320?320:x + w); ++px) {
            int step = px - x;
            graphics.setColor(fromR + dR * step / w, fromG + dG * step / w, fromB + dB * step / w);
            SpriteSheet.drawLine(graphics, px, y, px, y + h > 240?240:y + h);
         }
      }

   }

   private static int drawWrappedText(String text, int x, int y, int step, int spare, int align, int extra, int maxLines) {
      return drawTextLines(text, x, y, step, align, extra, maxLines, false, false);
   }

   // Lines are separated by '^'; on text screens a leading '-' marks a highlighted line
   private static int drawTextLines(String text, int x, int y, int step, int align, int extra, int maxLines, boolean flagA, boolean keepStep) {
      int labelWidth = measureText(text);
      int left = x;
      if((align & 4) != 0) {
         left = x - labelWidth;
      } else if((align & 2) != 0) {
         left = x - (labelWidth >> 1);
      }

      if(left < 25) {
         left = 25;
      }

      if(message == null && screenId == 119) {
         message = wrapText(text, left, 295);
      } else if(screenId == 119) {
         text = message;
      }

      if(!keepStep) {
         step = (step << 2) / 3;
      }

      if(text == null) {
         return 0;
      } else {
         int length = text.length();
         int start = 0;
         int lineCount = 0;
         int dashes = 0;

         while(start < length) {
            int end;
            if((end = text.indexOf(94, start)) == -1) {
               end = length;
            }

            // Only lines whose y falls strictly between 0 and 240 are drawn, but every line still
            // advances y and counts toward the returned total.
            if(y > 0 && y < 240) {
               String line = text.substring(start, end);
               if(screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) {
                  // Once exactly one '-' line has been counted and the text is over 150
                  // characters, the dashed line gets the MIDlet-Version property appended, except
                  // on screen 121.
                  if(dashes == 1 && screenId != 121 && text.length() > 150 && line != null && !line.equals("") && line.trim().charAt(0) == 45) {
                     line = line + " " + ((MIDlet)GloftRF14.instance).getAppProperty("MIDlet-Version");
                  }

                  graphics.setColor(16777215);
                  if(line.length() != 0 && line.charAt(0) == 45) {
                     graphics.setColor(16776960);
                     line = line.substring(1, line.length());
                  }
               }

               if(screenId != 119 && screenId != 121 && screenId != 113 && screenId != -1) {
                  if(maxLines == -1) {
                     drawString(graphics, line, x, y, 2, align, extra);
                  } else if(y >= dragOriginX && y <= dragOriginX + step * (maxLines - 1)) {
                     drawString(graphics, line, x, y, 2, align, extra);
                  }
               } else if(y >= 47 && y <= 195 - (frameBufferA[2] << 1)) {
                  if(screenId != 119 && screenId != 113) {
                     if(screenId == 121) {
                        drawStyledString(graphics, line, x, y, 2, 1, 1, 0);
                     } else if(screenId == -1) {
                        drawString(graphics, line, x, y, 2, 1, 0);
                     } else {
                        drawString(graphics, line, x, y, 2, 1, 1);
                     }
                  } else {
                     drawStyledString(graphics, line, x, y, 2, 2, 0, 0);
                  }
               }
            }

            String check;
            // Dashes are counted from the raw line after drawing, so the version suffix goes on
            // the second dashed line, not the first.
            if((screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) && (check = text.substring(start, end)) != null && !check.equals("") && check.trim().charAt(0) == 45) {
               ++dashes;
            }

            y += step;
            start = end + 1;
            ++lineCount;
         }

         return lineCount;
      }
   }

   /**
    * i2 is not used and the wrap limit is always 295. Null gives an empty string, and text that
    * already fits is returned unchanged. At x 53, lines wrap at 242 pixels.
    */
   private static String wrapText(String text, int x, int i2) {
      String result = "";
      if(text == null) {
         return result;
      } else {
         if(x + measureText(text) > 295) {
            text = splitLines(text, 295 - x);
         }

         return text;
      }
   }

   // width of the widest '^'-separated line
   private static int measureText(String text) {
      int i = 0;
      int start = 0;
      int max = 0;
      // Without '^' the whole string is measured as one line.
      if(text.indexOf(94) == -1) {
         return measureText(text, 2);
      } else {
         for(; i < text.length(); ++i) {
            if(text.charAt(i) == 94 || i == text.length() - 1) {
               String part = "";
               if(start < i) {
                  part = text.substring(start, i);
               }

               int partWidth = measureText(part, 2);
               if(max < partWidth) {
                  max = partWidth;
               }

               start = i + 1;
            }
         }

         return max;
      }
   }

   // Drops single '^' breaks that touch a space, then breaks the text again at spaces to fit maxWidth
   private static String splitLines(String text, int maxWidth) {
      int limit = maxWidth;
      String work = text;
      int start = 0;
      int end = 1;
      String result = "";

      int idx = 0;
      while(idx < work.length()) {
         if(idx != 0 && idx != work.length() - 1 && work.charAt(idx - 1) != 94 && work.charAt(idx) == 94 && work.charAt(idx + 1) != 94) {
            String before = work.substring(0, idx);
            String after = work.substring(idx + 1, work.length());
            String sep = "";
            if(work.charAt(idx - 1) != 32 && work.charAt(idx + 1) != 32) {
               sep = "^";
               ++idx;
            }

            work = before + sep + after;
            continue;
         }

         ++idx;
      }

      int lineWidth;
      do {
         // The segment grows one character at a time until its width reaches limit or it meets an
         // existing '^'.
         if((lineWidth = measureText(work.substring(start, end), 2)) < limit && work.charAt(end) != 94) {
            ++end;
            continue;
         }

         if(work.charAt(end) != 94) {
            if(work.charAt(end) == 32) {
               --end;
            }

            // This backs end off to the last space so words stay whole. If the segment holds no
            // space, a single long word is cut at the width limit.
            for(; end >= 0 && work.charAt(end) != 32 && work.substring(start, end).indexOf(32) != -1; --end) {
               ;
            }
         }

         result += work.substring(start, end) + "^";
         // The next segment starts after the character at end, so the break space or '^' is
         // consumed and not carried into the next line.
         end = (start = end + 1) + 1;
      } while(end < work.length());

      int length = work.length();
      result += work.substring(start, length);
      return result;
   }

   private static void drawLoadingBar() {
      if(activeFrames != 0) {
         if(needsRedraw) {
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
         } else {
            // Without a full redraw, only the bar's own rectangle is repainted.
            SpriteSheet.setClipRegion(graphics, 87, 220, 146, 9);
         }

         if(flashRequested) {
            fillScreen(10855847);
            // The flash is one-shot and the request clears after a single fill.
            flashRequested = false;
         }

         if(needsRedraw) {
            fillScreen(15132641);
            if(dialog == null) {
               dialog = new SpriteSheet();
            }

            dialog.kind = 25;
            dialog.load(getLabel(565));
            dialog.setPalette(0);
            dialog.drawSequenceEntry(graphics, 0, 124, 47, 0, 0, 0);
            needsRedraw = false;
         }

         if(activeFrames != 0) {
            drawProgressBar(87, 220, 146, activeFrames, 58);
         }

      }
   }

   private static void drawSummary() {
      if(barProgress != 0) {
         fillScreen(13488317);
         if(dialog == null) {
            graphics.setColor(16777215);
            SpriteSheet.fillTriangle(graphics, 0, 30, 0, 75, 40, -1);
            SpriteSheet.fillTriangle(graphics, 0, 30, 15, -1, 40, -1);
            graphics.setColor(15305790);
            SpriteSheet.fillTriangle(graphics, 0, 100, 0, 145, 79, -1);
            SpriteSheet.fillTriangle(graphics, 0, 100, 54, -1, 79, -1);
            if(!fadeIn) {
               SpriteSheet.fillTriangle(graphics, 287, 236, 331, 125, 355, 125);
               SpriteSheet.fillTriangle(graphics, 343, 151, 287, 237, 310, 237);
               SpriteSheet.fillTriangle(graphics, 288, 237, 321, 156, 338, 159);
            } else {
               SpriteSheet.fillTriangle(graphics, 293, 225, 337, 114, 361, 114);
               SpriteSheet.fillTriangle(graphics, 349, 140, 293, 226, 316, 226);
               SpriteSheet.fillTriangle(graphics, 294, 226, 327, 145, 344, 148);
            }

            if(!fadeIn) {
               SpriteSheet.fillTriangle(graphics, 262, 239, 291, 170, 304, 170);
               SpriteSheet.fillTriangle(graphics, 304, 170, 263, 237, 275, 237);
               graphics.setColor(16777215);
               SpriteSheet.fillTriangle(graphics, 235, 239, 253, 195, 271, 195);
               SpriteSheet.fillTriangle(graphics, 271, 195, 236, 237, 253, 237);
            }
         }

         needsRedraw = false;
         drawWhitePanel(9, 59, 302, 117);
         drawString(graphics, getLabel(249), 160, 74 + frameBufferA[2] / 2 - 15 + 2, 2, 2, 0);
         int selected = counts[0];
         String s1;
         // Wrapped text of up to 3 lines is centred. One line starts at y 68 + 18 + 16 = 102.
         // Label ids from 320 on are indexed by counts[0].
         drawWrappedText(s1 = splitLines(getLabel(selected + 320), 288), 160, 68 + (3 - countLines(s1)) * 9 + 16, 9, 1, 2, 1, -1);
         if((levelCount >= 1 || screenState != 10) && gameState != 2 && gameState != 6 && barProgress < 0 && labels[0] != null) {
            drawString(graphics, labels[0] + " " + getLabel(430) + " " + labels[1], 160, 139, 2, 2, 1);
         }

         if(barProgress < 38) {
            drawProgressBar(69, 125, 181, barProgress, 38);
         }

         if(blockTable != null && selected < blockTable.length && blockTable[selected] != null) {
            ;
         }

      }
   }

   private static void drawProgressBar(int x, int y, int w, int value, int max) {
      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      if(disposed) {
         graphics.setColor(8359057);
         SpriteSheet.fillRect(graphics, x - 1, y - 1, w + 2, 6);
         SpriteSheet.fillRect(graphics, x - 2, y, w + 4, 4);
         SpriteSheet.fillRect(graphics, x - 3, y + 1, w + 6, 2);
         graphics.setColor(14622220);
         // Fill width is value * w / max, so max must be nonzero. For example, 29 of 58 on a
         // 146-wide bar fills 73.
         if(value > max) {
            value = max;
         }

         SpriteSheet.fillRect(graphics, x, y, value * w / max, 4);
      } else {
         graphics.setColor(8359057);
         SpriteSheet.fillRect(graphics, x, y, w, 5);
         SpriteSheet.fillRect(graphics, x - 1, y + 1, w + 2, 3);
         graphics.setColor(14622220);
         if(value > max) {
            value = max;
         }

         SpriteSheet.fillRect(graphics, x + 1, y + 1, value * w / max - 2, 3);
      }

   }

   private static void drawBanner(String text) {
      SpriteSheet.setClipRegion(graphics, 0, 35, 320, 43);
      // The banner timeline runs by frame: from 7 it draws, at 7 it may start song 6 once, the
      // arrow shows until 40, the text until 41, the band closes over frames 41 to 45, and after
      // 45 slideSpeed climbs by 160 per frame.
      if(animFrame2 > 6) {
         if(GameState.subMode == 0 && GameState.grounded >= 3 && GameState.grounded <= 8 && gameMode3 != 99 && animFrame2 == 7) {
            playSong(6);
         }

         graphics.setColor(0);
         SpriteSheet.fillRect(graphics, 0, 36 + scrollPos - 2, 320, 2);
         SpriteSheet.fillRect(graphics, 0, 36 + scrollPos + 40 - (scrollPos << 1), 320, 2);
         fillGradientRect(graphics, 0, 36 + scrollPos, 320, 40 - (scrollPos << 1), 0, 5329233, 0);
         SpriteSheet.setClipRegion(graphics, 0, 19, 320, 240);
         int x = 288 - arrowImage.getWidth();
         if(animFrame2 < 40) {
            SpriteSheet.drawImage(graphics, arrowImage, x, 27 + arrowImage.getHeight(), 0);
         }

         if(animFrame2 < 41) {
            drawString(graphics, text, x >> 1, 56, 0, 18, 0);
         }

         if(animFrame2 > 40 && animFrame2 < 46) {
            // Five steps add 20, which takes a band of height 40 - 2 * scrollPos from 40 to 0 if
            // scrollPos starts at 0.
            scrollPos += 4;
         }

         if(animFrame2 > 45) {
            slideSpeed += 160;
         }
      }

      ++animFrame2;
   }

   private static void drawDifficultyPanel() {
      hudVisible = true;
      if(GameState.grounded != 1) {
         // The box shrinks by a quarter each frame while grounded is not 1, starting from the
         // reset at the end. With frameBufferA[2] 9 it goes from 33 to 24.
         boxHeight = boxHeight * 3 / 4;
      }

      if(gameState != 2) {
         SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
         drawProgressBar(175 + (GameState.grounded == 2?0:-1), boxHeight, 54);
         if(animFrame2 > 6 && animFrame2 < 49) {
            int baseY = 175 + (boxHeight >> 1) + (GameState.grounded == 2?0:-1) + 1;
            int rowY = baseY - (GameState.grounded == 1?6:0);
            drawSlotIcon(GameState.leftIndex, 83, rowY, 16);
            drawButtonShadow(graphics, 83, rowY, 0, 16);
            drawSlotIcon(GameState.rightIndex, 216, rowY, 16);
            drawButtonShadow(graphics, 216, rowY, 0, 16);
            drawString(graphics, labels3[GameState.leftIndex], 73, rowY, 0, 20, 0);
            drawString(graphics, labels3[GameState.rightIndex], 250, rowY, 0, 17, 0);
            // while a side is selected the other side's value blinks
            if(GameState.grounded != 1 || GameState.selectedIndex == GameState.leftIndex || GameState.blinkTick % 6 < 3) {
               // swapped exchanges which state's label appears on which side of the dash.
               GameState owner = swapped?GameState.home:GameState.away;
               drawString(graphics, "" + owner.label, 152, rowY, 0, 20, 0);
            }

            if(GameState.grounded != 1 || GameState.selectedIndex == GameState.rightIndex || GameState.blinkTick % 6 < 3) {
               GameState owner = swapped?GameState.away:GameState.home;
               drawString(graphics, "" + owner.label, 169, rowY, 0, 17, 0);
            }

            drawString(graphics, "-", 160, rowY, 0, 18, 0);
            if(GameState.grounded == 1) {
               int statusY = rowY + frameBufferA[2];
               drawString(graphics, statusText, 160, statusY, 2, 2, 0);
            }
         }

         // This resets only when gameState is not 2.
         boxHeight = frameBufferA[2] * 3 + 6;
      }
   }

   private static void drawRowsPanel() {
      hudVisible = true;
      drawHud();
      int lineCount;
      // creditsText is overwritten with its wrapped form, so the wrapping carries over to later
      // frames. The box grows only past 3 lines.
      if(GameState.subMode != 3 && (lineCount = countLines(hintText = wrapText(hintText, 53, 295))) > 3) {
         boxHeight = frameBufferA[2] * lineCount + 6;
      }

      drawProgressBar(158, boxHeight + 6, 70);
      if(animFrame2 > 6 && animFrame2 < 65) {
         if(activePile != -1 && headerBytes[activePile] != discardOrder[activePile] && GameState.subMode == 12) {
            byte xOff = 0;
            if(animFrame2 < 35) {
               xOff = 3;
            }

            int pileIndex = activePile;
            drawSlot(pileIndex, 53, 163);
            graphics.setColor(13421772);
            int diff = headerBytes[pileIndex] - discardOrder[pileIndex];

            for(int row = 0; row < headerBytes[pileIndex] - discardOrder[pileIndex]; ++row) {
               SpriteSheet.setClipRegion(graphics, 53, 145, 267, boxHeight + 6);
               graphics.setColor(xOff == 3?14745636:39168);
               // Rows are 10 pixels apart and centred on y 181. With diff 2, row 0 gets rowTop 176
               // and row 1 gets 186.
               int rowTop = 178 + ((row << 1) - diff + 1) * 10 / 2 + 3;
               SpriteSheet.fillTriangle(graphics, 191, rowTop - (xOff == 0?0:5), 200, rowTop - (xOff == 0?0:5), 195, rowTop - ((xOff == 0?5:0)));
               // buf24 holds 6 entries per pile. Before frame 35, xOff 3 picks the upper three of
               // them, and the triangle colour and direction flip at the same time.
               drawString(graphics, textTable[pileIndex][paletteA[pileIndex * 6 + row + xOff + 3 - headerBytes[pileIndex]]], 78, 175 + ascents[2] + ((row << 1) - diff + 1) * 10 / 2 + 10, 2, 9, 0);
            }
         } else {
            int textLines = countLines(hintText = wrapText(hintText = splitLines(hintText, 247), 53, 295));
            // The text block is centred vertically at 9 pixels per line.
            int textY = (boxHeight - textLines * 9) / 2;
            drawWrappedText(hintText, 53, textY + 158, 9, 1, 1, 0, -1);
         }

         if(GameState.subMode == 2) {
            drawHighlight(5, 154 + boxHeight - hintX, 1);
         } else {
            drawHighlight(5, 154 + boxHeight - hintX, 0);
         }
      }

      // This resets to a three-line box every frame, so the taller size applies only while the
      // branch above sets it again.
      boxHeight = frameBufferA[2] * 3 + 6;
   }
}
