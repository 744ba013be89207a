import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static String title;
   public static int targetX;
   public static int targetY;
   private static int tileX;
   private static int tileY;
   private static boolean running;
   private static long lastFrameTime;
   private static long frameStartTime;
   private static long bestTime;
   public static int screenState;
   private static int barProgress;
   private static Graphics graphics;
   private static int paintTicks;
   private static boolean gamePaused;
   private static byte[] cellCodes;
   private static Image cursorImage;
   private static int activeFrames;
   private static int[] counts;
   private static boolean fadeIn;
   private static long lastInputTime;
   private static long lastKeyTime;
   private static long lastResumeTime;
   private static Image[] iconImages;
   private static boolean rewardPending;

   // Converts screen coordinates back into scene coordinates, stored in hitX / hitY.
   private static void computeScaled(int screenX, int screenY) {
      int shiftedX = screenX << 8;
      int shiftedY;
      long offsetY = (shiftedY = screenY << 8) - 156928;
      // Inputs are shifted into 8-bit fixed point and the screen origin removed: 389120 is 1520 <<
      // 8 and 156928 is 613 << 8, the same offsets projectCoords adds. Long arithmetic is needed
      // because these products exceed int range.
      long sceneX = (shiftedX - 389120) * 131984523264L / (106261512192L + 160512L * (2L * offsetY + 160512L));
      long scaledY = offsetY * 672L / 627L;
      long scaledX = sceneX * 1056L / 1606L;
      tileY = (int)scaledY;
      tileX = (int)scaledX;
   }

   // Projects scene coordinates (x, y, height) onto the screen, stored in targetX / targetY.
   public static void projectCoords(int sceneX, int sceneY, int height) {
      int scaledX = sceneX * 1606 / 1056 >> 8;
      int scaledY = sceneY * 627 / 672 >> 8;
      int scaledHeight;
      long screenY = scaledY + 613 - (scaledHeight = height * 627 / 672 >> 8) * 627 / 1254;
      long screenX = 1520L + scaledX * (1621422L + 627L * (scaledY * 2 + 627)) / 2013924L;
      targetY = (int)screenY;
      targetX = (int)screenX;
   }

   // Converts screen coordinates back into scene coordinates, stored in targetX / targetY.
   public static void setMapCoords(int screenX, int screenY) {
      int shiftedX = screenX << 8;
      int shiftedY;
      long offsetY = (shiftedY = screenY << 8) - 156928;
      long sceneX = (shiftedX - 389120) * 131984523264L / (106261512192L + 160512L * (2L * offsetY + 160512L));
      long scaledY = offsetY * 672L / 627L;
      long scaledX = sceneX * 1056L / 1606L;
      targetY = (int)scaledY;
      targetX = (int)scaledX;
   }

   public final void run() {
      while(running) {
         if (rewardPending) {
            Thread.yield();
            continue;
         }

         // True when bits 1 to 4 of the frame counter are clear, so frames 0, 1, 32, 33, 64, 65
         // and so on. That gives two collections every 32 frames, skipped in state 4.
         if ((lastFrameTime & 0x1eL) == 0L && screenState != 4) {
            System.gc();
         }

         Thread.yield();
         long now = System.currentTimeMillis();
         if (lastInputTime > 0L) {
            if (!fadeIn) {
               lastKeyTime = now;
            } else {
               // While fading in, this holds the milliseconds since the last recorded key time.
               lastResumeTime = System.currentTimeMillis() - lastKeyTime;
            }
         }

         // A long gap since the previous frame is treated like the canvas being hidden and shown again.
         if (running && System.currentTimeMillis() - bestTime > 2000L) {
            hideNotify();
            showNotify();
         }

         // The 2 second gap check compares against this value on the next frame.
         bestTime = now;
         // Clamping keeps the elapsed time from going negative, so the sleep below never exceeds
         // 55 ms.
         frameStartTime = Math.min(frameStartTime, now);

         try {
            // Pads each frame to about 55 ms: if 40 ms have passed, it sleeps 15. It always sleeps
            // at least 1 ms.
            Thread.sleep(Math.max(1L, 55L - (now - frameStartTime)));
         } catch (Exception e) {
         }
         frameStartTime = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         lastFrameTime += 1L;
      }

      // Runs only once the loop ends, after running is cleared.
      GloftRF14.instance.destroyApp(true);
      GloftRF14.instance = null;
   }

   private static void shutdown() {
      try {
         stopSong();
      } catch (Exception e) {
      }

      // Runs even if stopping the song throws, so the loop still ends.
      running = false;
   }

   public static void setState(int state) {
      if (state == 13) {
         activeFrames = 0;
      }

      if (state == 14) {
         gamePaused = true;
         paintTicks = 0;
      }

      screenState = state;
      // Every state change restarts the bar.
      barProgress = 0;
      if (state == 6) {
         for(int index = 0; index < 1; ++index) {
            int value;
            while((value = randomRange(0, 4)) == 13) {
            }

            counts[0] = value;
         }
      }

   }

   private static final void fillScreen(int color) {
      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      graphics.setColor(color);
      SpriteSheet.fillRect(graphics, 0, 0, 320, 240);
   }

}
