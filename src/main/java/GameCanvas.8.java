import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so every instance shares one drawing state. Helpers that take no Graphics
 * argument draw through the static graphics field, which must be set before they are called.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
  private static String title;
  private static int baseOffset = 1;
  public static long startTime;
  private static Graphics graphics;
  private static SpriteSheet backgroundSprite;
  private static byte[][] cachedPageData;
  private static int[][] cellCounts;
  public static int screenId;
  private static int clearBonus;
  private static int menuItemCount;
  private static SpriteSheet dialog;
  private static int bossHealth;
  private static int animFrame2;
  private static int scrollPos;
  private static int slideSpeed;
  private static int[][] pathNodes;
  private static int[][] pathCosts;
  private static int bubbleX;
  private static int bubbleY;
  private static int bonusX;
  private static int bonusY;
  private static int counterN;
  private static int counterP;
  private static boolean fadeIn;
  private static boolean highlighted;
  private static int headerY;
  private static int markerSpeed;
  private static int tapCount;
  private static int arrowPadding;
  private static int energy;
  private static int anchorX;
  private static int pitchTop;
  private static int nameCursorPos;
  private static int pitchBottom;
  private static int idleTicks;
  private static int barLength;
  private static byte[] frameBufferA;
  private static byte[] ascents;
  private static byte[] chunkZ;
  private static byte[] bitIndexes;
  private static byte[][] cellInfo;
  private static int boardSize;
  private static boolean hasCheckpoint;

  /**
   * Draws one row per entry of labelIds up to itemCount. The layout depends on screenId. A hidden
   * row does not advance y, so the rows after it close up.
   */
  private static void drawMenuItems(Graphics g, int x, int y, int itemCount, int selection, int[] labelIds, int textOffset)
  {
    if ((screenId == 137) || (screenId == 101) || (screenId == 131) || (screenId == 146)) {
      headerY = x;
    }
    int iconX;
    if (screenId == 124)
    {
      if ((screenId == 124) && ((bossHealth == 3) || (bossHealth == 101)))
      {
        headerY = x - 55;
        iconX = x - 55;
      }
      else
      {
        headerY = x - 100;
        iconX = x - 100;
      }
    }
    else if (screenId == 110)
    {
      headerY = x - 89;
      iconX = x - 60;
    }
    else if ((screenId != 129) && (screenId != 131))
    {
      headerY = x;
      iconX = 72;
    }
    else
    {
      iconX = x - 30;
      headerY = x - 45;
    }
    markerSpeed = y;
    tapCount = itemCount;
    // The clip is widened to the full 320x240 screen because earlier draws may have narrowed it.
    SpriteSheet.setClipRegion(g, 0, 0, 320, 240);
    boolean resumeCombo = (screenId == 101) || (screenId == 3) || (screenId == 137);
    // Only screens 101 and 3 keep comboCounter. Every other screen, including 137, starts drawing
    // from item 0.
    if ((screenId != 101) && (screenId != 3)) {
      menuItemCount = 0;
    }
    int index = resumeCombo ? menuItemCount : 0;
    for (;;)
    {
      DisplaySetup.isLarge();
      if (index >= itemCount) {
        return;
      }
      // Rows are hidden as follows. On screen 101, item 3 shows only on compact displays and item
      // 4 only on large ones. On screen 129, item 1 is hidden while clearBonus is 0. On screen
      // 110, only item 0 shows unless hasCheckpoint is set and boardSize is not negative.
      if (((DisplaySetup.isCompact()) || (screenId != 101) || (index != 3))
          && ((DisplaySetup.isLarge()) || (screenId != 101) || (index != 4))
          && ((screenId != 129) || (clearBonus != 0) || (index != 1))
          && ((screenId != 110) || ((hasCheckpoint) && (boardSize >= 0)) || (index <= 0)))
      {
        if (counterP != selection) {
          counterP = selection;
        }
        int frame;
        // A row uses its highlighted frame only when it is the counterN row and alarmed is set.
        if ((index == counterN) && (highlighted)) {
          frame = 108;
        } else {
          frame = 107;
        }
        if ((screenId == 101) && ((index == 3) || (index == 4)))
        {
          if ((index == counterN) && (highlighted)) {
            frame = 95;
          } else {
            frame = 94;
          }
        }
        if ((screenId == 124) || (screenId == 139) || (screenId == 110))
        {
          if ((index == counterN) && (highlighted))
          {
            if (index == 0) {
              frame = 119;
            } else {
              frame = 121;
            }
          }
          else if (index == 0) {
            frame = 118;
          } else {
            frame = 120;
          }
        }
        if ((screenId == 139) || (screenId == 3000)) {
          Actor.exitGate.animation.drawWithPalette(g, frame, 0, iconX + 28, y, 0, 0);
        }
        if ((screenId == 129) || (screenId == 131)) {
          Actor.exitGate.animation.drawWithPalette(g, frame, 0, iconX + 5, y, 0, 0);
        }
        if ((screenId != 139) && (screenId != 129) && (screenId != 3000) && (screenId != 131)) {
          Actor.exitGate.animation.drawWithPalette(g, frame, 0, iconX, y, 0, 0);
        }
        int textY = y + baseOffset + frameBufferA[2] / 2;
        int textX = x + textOffset;
        if ((screenId == 137) || (screenId == 101) || (screenId == 131) || (screenId == 129) || (screenId == 146))
        {
          if (DisplaySetup.isLarge()) {
            iconX += 3;
          }
          textX = iconX + 60;
          iconX -= 16;
        }
        if ((screenId == 101) && (index == 3))
        {
          String label = getLabel(labelIds[index]);
          if (label != null) {
            drawMarkupString(g, label, 0, label.length(), textX + 2, textY, 2, 2, 0);
          }
        }
        else if ((screenId != 129) && (screenId != 131))
        {
          drawString(g, getLabel(labelIds[index]), textX + 1, textY, 2, (screenId != 101) && (screenId != 146) ? 2 : 2, 0);
        }
        else
        {
          drawString(g, getLabel(labelIds[index]), textX + 2, textY, 2, (screenId != 101) && (screenId != 146) ? 2 : 2, 0);
        }
        // The row pitch is 35 pixels, or 32 on large displays.
        y += 35;
        if (DisplaySetup.isLarge()) {
          y -= 3;
        }
      }
      index += 1;
    }
  }

  /**
   * The corner cuts extend past x+width and y+height by corner pixels. The painted box is
   * therefore (width+corner) by (height+corner). With inset, it shrinks by one pixel on every
   * side. Each edge is drawn twice, one pixel apart, to make a two-pixel outline.
   */
  private static void drawBevelBox(int x, int y, int width, int height, int corner, int color, boolean inset)
  {
    if (inset)
    {
      x += 1;
      y += 1;
      width -= 2;
      height -= 2;
    }
    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
    graphics.setColor(color);
    SpriteSheet.fillRect(graphics, x + corner, y, width - corner, height + corner);
    SpriteSheet.fillRect(graphics, x, y + corner, width + corner, height - corner);
    SpriteSheet.fillTriangle(graphics, x + corner, y, x, y + corner, x + corner, y + corner);
    SpriteSheet.fillTriangle(graphics, x, y + height, x + corner, y + height, x + corner, y + height + corner);
    SpriteSheet.fillTriangle(graphics, x + width, y, x + width, y + corner, x + width + corner, y + corner);
    SpriteSheet.fillTriangle(graphics, x + width, y + height + corner, x + width, y + height, x + width + corner, y + height);
    SpriteSheet.drawLine(graphics, x + corner, y, x + width, y);
    SpriteSheet.drawLine(graphics, x + corner + 1, y - 1, x + width - 1, y - 1);
    SpriteSheet.drawLine(graphics, x + corner, y, x, y + corner);
    SpriteSheet.drawLine(graphics, x + corner - 1, y, x, y + corner - 1);
    SpriteSheet.drawLine(graphics, x, y + corner, x, y + height);
    SpriteSheet.drawLine(graphics, x - 1, y + corner + 1, x - 1, y + height - 1);
    SpriteSheet.drawLine(graphics, x, y + height, x + corner, y + corner + height);
    SpriteSheet.drawLine(graphics, x, y + height + 1, x + corner - 1, y + corner + height);
    SpriteSheet.drawLine(graphics, x + width, y, x + width + corner, y + corner);
    SpriteSheet.drawLine(graphics, x + width + 1, y, x + width + corner, y + corner - 1);
    SpriteSheet.drawLine(graphics, x + width + corner, y + corner, x + width + corner, y + height);
    SpriteSheet.drawLine(graphics, x + width + corner + 1, y + corner + 1, x + width + corner + 1, y + height - 1);
    SpriteSheet.drawLine(graphics, x + width + corner, y + height, x + width, y + height + corner);
    SpriteSheet.drawLine(graphics, x + width + corner, y + height + 1, x + width + 1, y + height + corner);
    SpriteSheet.drawLine(graphics, x + corner, y + height + corner, x + width, y + height + corner);
    SpriteSheet.drawLine(graphics, x + corner + 1, y + height + corner + 1, x + width - 1, y + height + corner + 1);
    // The colour and the full-screen clip are left set, so later draws do not inherit the fill
    // colour or a narrower clip.
    graphics.setColor(5525841);
    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
  }

  private static void drawPanel(int x, int y, int width, int height, int color, boolean framed)
  {
    graphics.setColor(color);
    SpriteSheet.fillRect(graphics, x, y, width, height);
    if (framed) {
      drawFrameCorners(x, y, width, height);
    }
  }

  private static void drawFramedPanel(int x, int y, int width, int height, int color, boolean framed)
  {
    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
    graphics.setColor(color);
    SpriteSheet.fillRect(graphics, x, y, width, height);
    drawFrameCorners(x, y, width, height);
  }

  private static void drawShadowBox(int x1, int y1, int x2, int y2)
  {
    graphics.setColor(8359057);
    // The fill covers x1 to x2+2 inclusive. For example, x1=10 and x2=20 give a width of 13.
    SpriteSheet.fillRect(graphics, x1, y1, x2 - x1 + 3, y2 - y1 + 3);
    graphics.setColor(8359057);
    SpriteSheet.drawLine(graphics, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
  }

  /**
   * The 3-pixel border and the one-pixel inner lines all stay within x..x+width-1 and
   * y..y+height-1.
   */
  private static void drawFrameCorners(int x, int y, int width, int height)
  {
    graphics.setColor(8359057);
    SpriteSheet.fillRect(graphics, x, y, width, 3);
    SpriteSheet.fillRect(graphics, x, y, 3, height);
    SpriteSheet.fillRect(graphics, x, y + height - 3, width, 3);
    SpriteSheet.fillRect(graphics, x + width - 3, y, 3, height);
    int left = x + 1;
    int top = y + 1;
    int right = x + width - 2;
    int bottom = y + height - 2;
    graphics.setColor(8359057);
    SpriteSheet.drawLine(graphics, left, top, right, top);
    SpriteSheet.drawLine(graphics, left, top, left, bottom);
    SpriteSheet.drawLine(graphics, right, top, right, bottom);
    SpriteSheet.drawLine(graphics, left, bottom, right, bottom);
  }

  private static void drawHeaderBar(int x, int y, int width, int height, boolean framed)
  {
    drawPanel(15, y, 290, height, 16777215, true);
  }

  private static void drawWhitePanel(int x, int y, int width, int height)
  {
    drawPanel(x, y, width, height, 16777215, true);
  }

  /**
   * This overwrites the first row of pathNodes and pathCosts with a fixed radius-28 hexagon. The
   * six labels are then placed relative to its corners.
   */
  private static void drawSelectedItem(int centerX, int centerY, int selected)
  {
    Actor.exitGate.animation.drawWithPalette(graphics, 47, 0, centerX - 28, centerY - 28, 0, 0);
    int[] nodesX = pathNodes[0];
    pathNodes[0][3] = centerX;
    nodesX[0] = centerX;
    pathCosts[0][0] = centerY - 28 - 3;
    pathNodes[0][1] = pathNodes[0][2] = centerX + (28 * bubbleY >> 8);
    pathCosts[0][1] = pathCosts[0][5] = centerY - (28 * bubbleX >> 8);
    pathCosts[0][2] = pathCosts[0][4] = centerY + (28 * bubbleX >> 8);
    pathCosts[0][3] = centerY + 28 + 3;
    pathNodes[0][4] = pathNodes[0][5] = centerX - (28 * bubbleY >> 8);
    drawString(graphics, getLabel(160), pathNodes[0][0], pathCosts[0][0] - frameBufferA[2] + ascents[2], 2, 2, 1);
    drawString(graphics, getLabel(158), pathNodes[0][0] + 64 - 8, pathCosts[0][1] - frameBufferA[2], 2, 4, 1);
    drawString(graphics, getLabel(437), pathNodes[0][0] + 64 - 8, pathCosts[0][2] + (frameBufferA[2] >> 1), 2, 4, 1);
    drawString(graphics, getLabel(161), pathNodes[0][3], pathCosts[0][3], 2, 2, 1);
    drawString(graphics, getLabel(438), pathNodes[0][0] - 64 + 4, pathCosts[0][4] + 7, 2, 1, 1);
    drawString(graphics, getLabel(163), pathNodes[0][0] - 64 + 4, pathCosts[0][5] - frameBufferA[2], 2, 1, 1);
  }

  // Builds a hexagon around the centre whose corners move inward by each of six values, then outlines it.
  private static void drawPolygonRing(int centerX, int centerY, int size, byte[] values, int offset, int ring, int color)
  {
    int scale = 2;
    byte[] indexTable;
    // Arrays are compared by reference. Only the cellInfo[0] and cellInfo[1] arrays themselves
    // read through chunkZ.
    if ((values != cellInfo[0]) && (values != cellInfo[1])) {
      indexTable = bitIndexes;
    } else {
      indexTable = chunkZ;
    }
    byte top = values[indexTable[0] + offset];
    byte bottom = values[indexTable[1] + offset];
    byte upperLeft = values[indexTable[2] + offset];
    byte upperRight = values[indexTable[3] + offset];
    byte lowerRight = values[indexTable[4] + offset];
    byte lowerLeft = values[indexTable[5] + offset];
    pathNodes[ring][0] = centerX;
    pathCosts[ring][0] = centerY - (10 - top) * scale;
    pathNodes[ring][1] = centerX + ((10 - upperRight) * scale * bubbleY >> 8);
    pathCosts[ring][1] = centerY - ((10 - upperRight) * scale * bubbleX >> 8);
    pathNodes[ring][2] = centerX + ((10 - lowerRight) * scale * bubbleY >> 8);
    pathCosts[ring][2] = centerY + ((10 - lowerRight) * scale * bubbleX >> 8);
    pathNodes[ring][3] = centerX;
    pathCosts[ring][3] = centerY + (10 - bottom) * scale;
    pathNodes[ring][4] = centerX - ((10 - lowerLeft) * scale * bubbleY >> 8);
    pathCosts[ring][4] = centerY + ((10 - lowerLeft) * scale * bubbleX >> 8);
    pathNodes[ring][5] = centerX - ((10 - upperLeft) * scale * bubbleY >> 8);
    pathCosts[ring][5] = centerY - ((10 - upperLeft) * scale * bubbleX >> 8);
    graphics.setColor(color);
    // The modulo wraps the last corner back to the first, which closes the hexagon. The second
    // line, one pixel higher, thickens each edge. The loop count comes from pathNodes[0], so the
    // ring row must be at least that long.
    for (int i = 0; i < pathNodes[0].length; i++)
    {
      SpriteSheet.drawLine(graphics, pathNodes[ring][(i % pathNodes[0].length)], pathCosts[ring][(i % pathNodes[0].length)], pathNodes[ring][((i + 1) % pathNodes[0].length)], pathCosts[ring][((i + 1) % pathNodes[0].length)]);
      SpriteSheet.drawLine(graphics, pathNodes[ring][(i % pathNodes[0].length)], pathCosts[ring][(i % pathNodes[0].length)] - 1, pathNodes[ring][((i + 1) % pathNodes[0].length)], pathCosts[ring][((i + 1) % pathNodes[0].length)] - 1);
    }
  }

  private static void drawCrosshair(int x, int y, int fillColor, int borderColor)
  {
    graphics.setColor(fillColor);
    SpriteSheet.fillRect(graphics, x, y, 3, 3);
    graphics.setColor(borderColor);
    SpriteSheet.drawLine(graphics, x - 1, y, x - 1, y + 2);
    SpriteSheet.drawLine(graphics, x + 3, y, x + 3, y + 2);
    SpriteSheet.drawLine(graphics, x, y - 1, x + 2, y - 1);
    SpriteSheet.drawLine(graphics, x, y + 3, x + 2, y + 3);
  }

  /**
   * Integer.MIN_VALUE has no positive counterpart and comes back unchanged, still negative.
   */
  public static int absoluteValue(int value)
  {
    if (value < 0) {
      return -value;
    }
    return value;
  }

  /**
   * The phase is chosen by animFrame2, which always advances. During frames 0-3, a 70-pixel line
   * slides in from the right in steps of 133: x=320, 187, then 54 twice. The 53 limit stops it
   * there. Frame 5 snaps slideSpeed to 53. During frames 272-275, the line slides out to the right
   * until slideSpeed reaches 320. All other frames draw nothing. The clip limits drawing to rows
   * 206-207.
   */
  private static void updateTicker(int x, int y, int width, int height, int color)
  {
    if ((animFrame2 < 4) && (animFrame2 >= 0))
    {
      SpriteSheet.setClipRegion(graphics, 0, 206, 320, 2);
      graphics.setColor(Integer.MAX_VALUE);
      SpriteSheet.drawLine(graphics, 320 - slideSpeed, 207, 320 - slideSpeed + 70, 207);
      if (320 - slideSpeed - 1 > 53) {
        slideSpeed += 133;
      }
    }
    else if ((animFrame2 > 4) && (animFrame2 < 6))
    {
      slideSpeed = 53;
    }
    else if ((animFrame2 < 276) && (animFrame2 >= 272))
    {
      SpriteSheet.setClipRegion(graphics, 0, 206, 320, 2);
      graphics.setColor(Integer.MAX_VALUE);
      SpriteSheet.drawLine(graphics, slideSpeed, 207, slideSpeed + 70, 207);
      if (slideSpeed < 320) {
        slideSpeed += 133;
      }
    }
    animFrame2 += 1;
  }

  /**
   * Past duration+20, this returns before animFrame2 advances, so the count stays frozen. The band
   * closes from both edges by step per frame during frames duration-5 to duration-1. step is an
   * eighth of the height. For example, height 80 gives step 10, and after five steps scrollPos is
   * 50, so the gradient is no longer drawn. The two-pixel black edges appear only while more than
   * 10 pixels of band remain.
   */
  private static void drawProgressBar(int top, int height, int duration)
  {
    if (animFrame2 > duration + 20) {
      return;
    }
    int step = (height >> 1) / 4;
    SpriteSheet.setClipRegion(graphics, 0, top, 320, height + 1);
    graphics.setColor(10289013);
    if (animFrame2 > 6)
    {
      if (height - 1 - (scrollPos << 1) > 0) {
        fillGradientRect(graphics, 0, top + 1 + scrollPos, 320, height - 1 - (scrollPos << 1), 0, 5329233, 0);
      }
      if (height - 1 - (scrollPos << 1) > 10)
      {
        graphics.setColor(0);
        SpriteSheet.fillRect(graphics, 0, top + 1 + scrollPos - 2, 320, 2);
        SpriteSheet.fillRect(graphics, 0, top + 1 + scrollPos + height - 1 - (scrollPos << 1), 320, 2);
      }
      if ((animFrame2 > duration - 6) && (animFrame2 < duration)) {
        scrollPos += step;
      }
      if (animFrame2 > duration) {
        slideSpeed += 160;
      }
    }
    animFrame2 += 1;
  }

  /**
   * dialH receives the width argument and dialW receives the height argument. The other methods
   * read them that way.
   */
  private static void setViewBounds(int x, int y, int width, int height, int margin, boolean flag)
  {
    arrowPadding = x;
    energy = y;
    anchorX = width;
    pitchTop = height;
    nameCursorPos = energy;
    pitchBottom = (anchorX - (margin << 1));
    idleTicks = (energy + pitchTop - 5);
    barLength = anchorX;
  }

  // Maps a board position onto the view area set by setViewBounds.
  private static void computeCursorPosition(int column, int row, boolean flag)
  {
    // Coordinates are scaled by 32 before the divide so that integer division loses less. Column 0
    // and row 0 land at the centre of the view. For example, dialH=264 and column 3 give
    // 96*264/1056 = 24 pixels right of centre.
    int scaledColumn = column << 5;
    int scaledRow = row << 5;
    bonusX = (scaledColumn * anchorX / 1056 + (anchorX >> 1) + arrowPadding);
    bonusY = (scaledRow * pitchTop / 672 + (pitchTop >> 1) + energy);
  }

  private static void drawLogo(boolean showSprite)
  {
    if (!fadeIn) {
      fillScreen(Integer.MAX_VALUE);
    }
    // The triangle shapes are drawn only when dialog is null. With fadeIn set, the right-hand
    // group moves 17 pixels right and the background fill is skipped.
    if (dialog == null)
    {
      graphics.setColor(12500672);
      SpriteSheet.fillTriangle(graphics, 0, 30, 0, 75, 40, -1);
      SpriteSheet.fillTriangle(graphics, 0, 30, 15, -1, 40, -1);
      graphics.setColor(15305790);
      SpriteSheet.fillTriangle(graphics, 0, 100, 0, 145, 79, -1);
      SpriteSheet.fillTriangle(graphics, 0, 100, 54, -1, 79, -1);
      if (!fadeIn)
      {
        SpriteSheet.fillTriangle(graphics, 276, 225, 320, 114, 344, 114);
        SpriteSheet.fillTriangle(graphics, 332, 140, 276, 226, 299, 226);
        SpriteSheet.fillTriangle(graphics, 277, 226, 310, 145, 327, 148);
      }
      else
      {
        SpriteSheet.fillTriangle(graphics, 293, 225, 337, 114, 361, 114);
        SpriteSheet.fillTriangle(graphics, 349, 140, 293, 226, 316, 226);
        SpriteSheet.fillTriangle(graphics, 294, 226, 327, 145, 344, 148);
      }
      if (!fadeIn)
      {
        SpriteSheet.fillTriangle(graphics, 251, 228, 280, 159, 293, 159);
        SpriteSheet.fillTriangle(graphics, 293, 159, 252, 226, 264, 226);
        graphics.setColor(12500672);
        SpriteSheet.fillTriangle(graphics, 224, 228, 242, 184, 260, 184);
        SpriteSheet.fillTriangle(graphics, 260, 184, 225, 226, 242, 226);
      }
    }
    if ((backgroundSprite != null) && (showSprite)) {
      backgroundSprite.drawSequenceEntry(graphics, 0, 124, 50, 0, 0, 0);
    }
  }

  /**
   * animFrame2, slideSpeed and scrollPos are shared by updateTicker and drawProgressBar. This
   * reset restarts both sequences.
   */
  public static void resetAnimation()
  {
    animFrame2 = 0;
    slideSpeed = 0;
    scrollPos = 0;
  }

  /**
   * Only the first occurrence is replaced. An empty replacement just deletes the character. With
   * no occurrence, the same string is returned. A null text throws when the StringBuffer is built.
   */
  public static String replaceChar(String text, char target, String replacement)
  {
    StringBuffer buffer = new StringBuffer(text);
    int index = text.indexOf(target);
    if (index != -1)
    {
      buffer.deleteCharAt(index);
      return buffer.insert(index, replacement).toString();
    }
    return text;
  }

  private static boolean isSupported()
  {
    return false;
  }

  private static void drawColoredBand(int x, int y, int width, int height, int alpha, int color, int borderColor, int flags)
  {
    graphics.setColor(color);
    SpriteSheet.fillRect(graphics, x, 141, 151, 68);
  }
}
