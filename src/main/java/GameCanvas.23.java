import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose game state is all static. It saves progress to several record stores: lockinfo,
 * lockachieve, a named checkpoint store, game_sav, record_redcard and cash_pack.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private static String title;
   private static int cursorX2 = 16;
   private static int cursorY = 4;
   private static int animFrame = 0;
   private static int consoleBarHeight = 31;
   private static int baseOffset = 1;
   private static int ammoCount = 23;
   private static int animationFrame = 0;
   private static int bannerHeight = 71;
   private static int dialogOffsetY = 33;
   private static int bonusBase = 134;
   public static int screenState;
   private static boolean exitRequested2;
   static int selectedIndex;
   private static int[] cupDepths;
   private static final byte[] altMenuActions;
   public static int screenId;
   private static boolean confirmPending;
   private static int menuItemCount;
   private static Image iconImage2;
   private static Image cursorImage;
   private static Graphics timerGraphics;
   private static int bossHealth;
   public static boolean disposed;
   private static boolean flashRequested;
   private static boolean active;
   private static String helpText;
   private static int score;
   private static boolean inputLocked;
   private static int animTick2;
   private static int counterN;
   private static int counterO;
   private static int counterP;
   private static int counterQ;
   private static int counterR;
   private static int depthIndex;
   private static int[] cardIds;
   private static int cursorX;
   private static int levelIndex;
   private static int kitChoice;
   public static int attackLevel;
   public static int defenseLevel;
   private static boolean fadeIn;
   private static boolean needsRedraw;
   private static int pressX;
   private static int pressY;
   private static boolean highlighted;
   private static InputStream resourceStream;
   static int actionMode;
   private static int energy;
   static int bonusLevel;
   static int bonusPoints;
   public static boolean hasOption;
   private static boolean isKeyboardVisible;
   private static boolean isKeyboardCaps;
   private static long[] checksums;
   public static int heldKeys;
   private static Random random;
   private static boolean checkedB;
   public static int choiceIndex;
   public static int dialogPage;
   private static byte[] matchLengths;
   private static int mapIndex;
   private static byte[][] boardStates;
   private static byte[] adjacencyTable;
   private static byte[] altCellData;
   private static byte[] history;
   private static short[] npcX;
   private static short[] bonusCounts;
   private static short[] npcDir;
   private static int boardSize;
   private static int focusIndex;
   private static byte[] messageData;
   private static int historyCount;
   private static byte baseWeight;
   private static boolean hasBonus;
   private static int boardDim;
   private static int difficulty;
   private static boolean advancedMode;
   private static int firstLegGoalsA;
   private static int hits;
   private static int unlockMask;
   public static boolean swapped;
   private static RecordStore saveStore;
   private static byte[] saveBuffer;
   private static boolean hasCheckpoint;
   private static byte[][] pairGrid;
   private static byte[] cornerIndices;
   private static int lastIndex;
   public static int gold;
   private static byte[] gameBuffer;
   private static byte[] colorTable;
   private static int resumeIndex;
   private static byte[] iconTable;
   private static int[] lineScores;
   private static boolean rewardPending;
   private boolean isMenuActive = false;
   private int menuDepth;
   private static int achieveMask;
   private static RecordStore cashStore;

   /**
    * Keeps unlockMask bits 0-8 as nine 0/1 bytes in record 1 of "lockinfo". Loading from an empty
    * store writes the current mask as that record. The save path uses setRecord(1), so it relies
    * on the record already existing. Errors are ignored.
    */
   private static void syncUnlocks(boolean save) {
      try {
         byte count = 9;
         byte[] flags = new byte[count];
         saveStore = RecordStore.openRecordStore("lockinfo", true);
         if (save) {
            for (int bit = 0; bit < count; bit++) {
               if ((unlockMask & (1 << bit)) != 0) {
                  flags[bit] = 1;
               } else {
                  flags[bit] = 0;
               }
            }

            saveStore.setRecord(1, flags, 0, flags.length);
         } else if (saveStore.getNumRecords() > 0) {
            saveStore.getRecord(1, flags, 0);
            unlockMask = 0;

            for (int bit = 0; bit < count; bit++) {
               if (flags[bit] == 1) {
                  unlockMask |= 1 << bit;
               }
            }
         } else {
            for (int bit = 0; bit < count; bit++) {
               if ((unlockMask & (1 << bit)) != 0) {
                  flags[bit] = 1;
               } else {
                  flags[bit] = 0;
               }
            }

            saveStore.addRecord(flags, 0, flags.length);
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Ids 43 to 51 map to bits 0 to 8; id 45 checks bit 2. Any other id counts as locked.
    */
   private static boolean isUnlocked(int id) {
      return id >= 43 && id < 52 && (unlockMask & 1 << id - 43) != 0;
   }

   // Layout of the 426-byte save record; shorts are stored low byte first
   private static void packSaveBuffer() {
      // Offsets: 0-2 header, 3-258 boardStates (32 x 8), 259-290 adjacencyTable, 291-292 depth and
      // page, 293-324 altCellData, 325-329 flags and counters, 330-339 history, 340-371 npcX,
      // 372-403 bonusCounts, 404-425 npcDir. syncSave reads the same offsets, so both must change
      // together. Byte fields hold only -128..127; 200 reads back as -56.
      saveBuffer[0] = (byte)boardSize;
      saveBuffer[1] = (byte)focusIndex;
      saveBuffer[2] = (byte)boardDim;

      for (int cell = 0; cell < 32; cell++) {
         System.arraycopy(boardStates[cell], 0, saveBuffer, 3 + (cell << 3), 8);
      }

      System.arraycopy(adjacencyTable, 0, saveBuffer, 259, 32);
      saveBuffer[291] = (byte)depthIndex;
      saveBuffer[292] = (byte)dialogPage;

      for (int cell = 0; cell < 32; cell++) {
         saveBuffer[cell + 293] = altCellData[cell];
      }

      if (hasBonus) {
         saveBuffer[325] = 1;
      } else {
         saveBuffer[325] = 0;
      }

      saveBuffer[326] = baseWeight;
      saveBuffer[327] = (byte)(advancedMode ? 1 : 0);
      saveBuffer[328] = (byte)firstLegGoalsA;
      saveBuffer[329] = (byte)hits;

      for (int entry = 0; entry < 10; entry++) {
         saveBuffer[entry + 330] = history[entry];
      }

      for (int entry = 0; entry < 16; entry++) {
         // 0x0203 is written as 3, then 2.
         saveBuffer[340 + entry * 2] = (byte)npcX[entry];
         saveBuffer[340 + entry * 2 + 1] = (byte)(npcX[entry] >> 8 & 0xFF);
      }

      for (int entry = 0; entry < 16; entry++) {
         saveBuffer[372 + entry * 2] = (byte)bonusCounts[entry];
         saveBuffer[372 + entry * 2 + 1] = (byte)(bonusCounts[entry] >> 8 & 0xFF);
      }

      for (int entry = 0; entry < 11; entry++) {
         saveBuffer[404 + entry * 2] = (byte)npcDir[entry];
         saveBuffer[404 + entry * 2 + 1] = (byte)(npcDir[entry] >> 8 & 0xFF);
      }
   }

   /**
    * Reads or writes the 426-byte checkpoint in record 1 of storeName. On load, a missing store
    * clears hasCheckpoint and returns. hasCheckpoint turns true only after a record is read.
    * Exceptions are swallowed.
    */
   private static void syncSave(boolean save, String storeName) {
      try {
         int savedDifficulty = difficulty;
         saveBuffer = new byte[426];
         if (save) {
            saveStore = RecordStore.openRecordStore(storeName, true);
            if (saveStore.getNumRecords() > 0) {
               packSaveBuffer();
               saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else {
               packSaveBuffer();
               saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
         } else {
            try {
               saveStore = RecordStore.openRecordStore(storeName, false);
            } catch (Exception ex) {
               hasCheckpoint = false;
               return;
            }

            if (saveStore.getNumRecords() > 0) {
               saveStore.getRecord(1, saveBuffer, 0);
               boardSize = saveBuffer[0];
               cardIds[0] = focusIndex = saveBuffer[1];
               boardDim = saveBuffer[2];

               for (int cell = 0; cell < 32; cell++) {
                  System.arraycopy(saveBuffer, 3 + (cell << 3), boardStates[cell], 0, 8);
               }

               System.arraycopy(saveBuffer, 259, adjacencyTable, 0, 32);
               depthIndex = saveBuffer[291];
               // The chunkC entry is scaled by 60 * 1000, so 3 gives 180000.
               mapIndex = matchLengths[depthIndex] * 60 * 1000;
               dialogPage = saveBuffer[292];

               for (int cell = 0; cell < 32; cell++) {
                  altCellData[cell] = saveBuffer[cell + 293];
               }

               hasBonus = saveBuffer[325] == 1;
               baseWeight = saveBuffer[326];
               advancedMode = saveBuffer[327] == 1;
               firstLegGoalsA = saveBuffer[328];
               hits = saveBuffer[329];

               for (int entry = 0; entry < 10; entry++) {
                  history[entry] = saveBuffer[entry + 330];
               }

               for (int entry = 0; entry < 16; entry++) {
                  // The low byte is masked so its sign does not spread. The high byte is not, so
                  // it carries the sign of the short: bytes FF FF give -1.
                  npcX[entry] = (short)(saveBuffer[340 + entry * 2] & 0xFF);
                  npcX[entry] = (short)(npcX[entry] | saveBuffer[340 + entry * 2 + 1] << 8);
               }

               for (int entry = 0; entry < 16; entry++) {
                  bonusCounts[entry] = (short)(saveBuffer[372 + entry * 2] & 0xFF);
                  bonusCounts[entry] = (short)(bonusCounts[entry] | saveBuffer[372 + entry * 2 + 1] << 8);
               }

               for (int entry = 0; entry < 11; entry++) {
                  npcDir[entry] = (short)(saveBuffer[404 + entry * 2] & 0xFF);
                  npcDir[entry] = (short)(npcDir[entry] | saveBuffer[404 + entry * 2 + 1] << 8);
               }

               // pairGrid and cornerIndices are not in the record, so they are rebuilt from the
               // restored boardDim.
               if (difficulty > 2) {
                  allocPairGrid();
                  buildPairTable2();
               }

               attackLevel = 5;
               defenseLevel = 5;
               kitChoice = 2;
               hasCheckpoint = true;
            }
         }

         saveStore.closeRecordStore();
         saveBuffer = null;
      } catch (Exception ex) {
      }
   }

   private static void allocPairGrid() {
      // Both groups share one schedule of boardDim/2 entries; locateTarget and scoreCells offset
      // the second group by 16. An odd boardDim would leave one entry out of the grid.
      pairGrid = new byte[boardDim >> 1][boardDim >> 1];
      cornerIndices = new byte[boardDim];
   }

   private static void resetCells() {
      boardSize = 0;

      for (int cell = 0; cell < boardDim; cell++) {
         for (int slot = 0; slot < 8; slot++) {
            boardStates[cell][slot] = 0;
         }
      }
   }

   private static void clearOwners() {
      for (int cell = 0; cell < boardDim; cell++) {
         altCellData[cell] = -1;
      }
   }

   // Fills pairGrid[row][col] (row < col) with the round in which the two entries meet
   private static void buildPairTable2() {
      int half = boardDim >> 1;

      // The diagonal and everything below it stay 0, meaning no meeting.
      for (int row = 0; row < half; row++) {
         for (int col = 0; col < half; col++) {
            pairGrid[row][col] = 0;
         }
      }

      // Entry 0 meets entry col in round col, which seeds the table.
      for (byte col = 1; col < half; col++) {
         pairGrid[0][col] = col;
      }

      // Each later row starts one round after the pairing in the row above (same column). It must
      // avoid rounds its own index already used as a column in earlier rows. With half 4 the
      // result is 0-1:1, 0-2:2, 0-3:3, 1-2:3, 1-3:2, 2-3:1, so every round pairs all four entries
      // once. The last row is skipped because it has no column to its right.
      for (byte row = 1; row < half - 1; row++) {
         for (int col = row + 1; col < half; col++) {
            byte round = (byte)(pairGrid[row - 1][col] + 1);
            int placed = 0;

            // Repeats until this row has not already used the round against an earlier row. Each
            // clash bumps the round and rescans from prev 0; a round above half-1 wraps back to 1.
            while (placed == 0) {
               if (round > half - 1) {
                  round = (byte)(round - (half - 1));
               }

               boolean taken = false;

               for (int prev = 0; prev < row; prev++) {
                  if (pairGrid[prev][row] == round) {
                     taken = true;
                     round++;
                     break;
                  }
               }

               if (!taken) {
                  placed = 1;
               }
            }

            pairGrid[row][col] = round;
         }
      }
   }

   /**
    * Finds the pairings of the next round (boardSize + 1) in both groups and writes each as row
    * and column entry at a stride of 4. It then picks the opponent of cardIds[0]. swapped is true
    * when cardIds[0] is the row side. If no pairing holds cardIds[0], cardIds[1] keeps its
    * previous value.
    */
   private static void locateTarget() {
      // boardDim*2 slots cover boardDim/2 pairings at stride 4.
      for (int slot = 0; slot < boardDim << 1; slot++) {
         messageData[slot] = -1;
      }

      int pairCount = 0;

      for (int group = 0; group < 2; group++) {
         for (int row = 0; row < boardDim >> 1; row++) {
            for (int col = 0; col < boardDim >> 1; col++) {
               if (pairGrid[row][col] == boardSize + 1) {
                  messageData[pairCount * 4] = (byte)(group == 0 ? row : row + 16);
                  messageData[pairCount * 4 + 1] = (byte)(group == 0 ? col : col + 16);
                  if (messageData[pairCount << 2] == cardIds[0]) {
                     cardIds[1] = messageData[(pairCount << 2) + 1];
                     swapped = true;
                  } else if (messageData[(pairCount << 2) + 1] == cardIds[0]) {
                     cardIds[1] = messageData[pairCount << 2];
                     swapped = false;
                  }

                  pairCount++;
               }
            }
         }
      }

      loadLevel(1, altCellData[cardIds[1]], 0);
   }

   /**
    * Plays every pairing of round boardSize in both groups. Slot 1 of a boardStates row is points:
    * outcome 3 gives the row entry 3, outcome 2 gives each entry 1, and anything else gives the
    * column entry 3.
    */
   private static void scoreCells() {
      historyCount = 0;
      int half = boardDim >> 1;

      for (int group = 0; group < 2; group++) {
         int base = group == 0 ? 0 : 16;

         for (int row = 0; row < half; row++) {
            for (int col = 0; col < half; col++) {
               if (pairGrid[row][col] == boardSize) {
                  byte outcome = choosePairOrder(row + base, col + base);
                  // With outcome 3, 2 or 1, the row entry's counter lands in slot 2, 3 or 4. The
                  // column entry's lands in 4, 3 or 2, so the two sides mirror each other.
                  boardStates[row + base][5 - outcome]++;
                  boardStates[col + base][outcome + 1]++;
                  if (outcome == 3) {
                     boardStates[row + base][1] = (byte)(boardStates[row + base][1] + 3);
                  } else if (outcome == 2) {
                     boardStates[row + base][1]++;
                     boardStates[col + base][1]++;
                  } else {
                     boardStates[col + base][1] = (byte)(boardStates[col + base][1] + 3);
                  }
               }
            }
         }
      }
   }

   /**
    * Sorts each group on its own (0..half-1 and 16..16+half-1) by points, descending, then by the
    * short read at slot 5. cornerIndices ends up holding cell numbers in rank order.
    */
   private static void rankCells() {
      int half = boardDim >> 1;
      byte[] points = new byte[boardDim];
      short[] tieBreaks = new short[boardDim];

      for (int cell = 0; cell < boardDim; cell++) {
         cornerIndices[cell] = (byte)cell;
         points[cell] = boardStates[cell][1];
         tieBreaks[cell] = readShort(boardStates[cell], 5);
      }

      for (int group = 0; group < 2; group++) {
         for (int first = group == 0 ? 0 : 16; first < half + (group == 0 ? 0 : 16); first++) {
            for (int second = first + 1; second < half + (group == 0 ? 0 : 16); second++) {
               // Swaps when a later entry has more points, or equal points and a larger tie-break.
               // This exchange sort does not keep equal entries in input order.
               if (points[first] < points[second] || points[first] == points[second] && tieBreaks[first] < tieBreaks[second]) {
                  byte pointsTmp = points[first];
                  points[first] = points[second];
                  points[second] = pointsTmp;
                  byte indexTmp = cornerIndices[first];
                  cornerIndices[first] = cornerIndices[second];
                  cornerIndices[second] = indexTmp;
                  short tieTmp = tieBreaks[first];
                  tieBreaks[first] = tieBreaks[second];
                  tieBreaks[second] = tieTmp;
               }
            }
         }
      }

      // Scans all ranks, so cardIds[0] is found in either group; if it is absent, lastIndex keeps
      // its old value.
      for (int rank = 0; rank < boardDim; rank++) {
         if (cornerIndices[rank] == cardIds[0]) {
            lastIndex = rank;
         }
      }
   }

   /**
    * game_sav layout: 0-281 colorTable, 282 resumeIndex, 283-292 iconTable, 293 gold, 294-296
    * option flags, 297-303 progress. With bossHealth 120, bytes 0-293 keep whatever gameBuffer
    * already held. With fadeIn, bytes 297-303 do too, and syncGame's load skips them under the
    * same test.
    */
   private static void packGameBuffer() {
      if (bossHealth != 120) {
         for (int index = 0; index < 282; index++) {
            gameBuffer[index] = colorTable[index];
         }

         gameBuffer[282] = (byte)resumeIndex;
         System.arraycopy(iconTable, 0, gameBuffer, 283, 10);
         // gold is stored in one signed byte, so only -128..127 survive a save.
         gameBuffer[293] = (byte)gold;
      }

      gameBuffer[294] = (byte)(hasOption ? 1 : 0);
      gameBuffer[295] = (byte)(isKeyboardVisible ? 1 : 0);
      gameBuffer[296] = (byte)(isKeyboardCaps ? 1 : 0);
      if (fadeIn) {
         return;
      }

      gameBuffer[297] = (byte)dialogPage;
      gameBuffer[298] = (byte)depthIndex;
      gameBuffer[299] = (byte)bonusLevel;
      gameBuffer[300] = (byte)actionMode;
      gameBuffer[301] = (byte)energy;
      gameBuffer[302] = (byte)bonusPoints;
      gameBuffer[303] = (byte)levelIndex;
   }

   /**
    * Load opens with create true, so an empty store is seeded with the current state. Save uses
    * setRecord(1) and depends on that record existing.
    */
   private static void syncGame(boolean save) {
      try {
         if (save) {
            saveStore = RecordStore.openRecordStore("game_sav", true);
            packGameBuffer();
            saveStore.setRecord(1, gameBuffer, 0, gameBuffer.length);
         } else {
            saveStore = RecordStore.openRecordStore("game_sav", true);
            if (saveStore.getNumRecords() > 0) {
               saveStore.getRecord(1, gameBuffer, 0);

               for (int index = 0; index < 282; index++) {
                  colorTable[index] = gameBuffer[index];
               }

               resumeIndex = gameBuffer[282];
               System.arraycopy(gameBuffer, 283, iconTable, 0, 10);
               gold = gameBuffer[293];
               hasOption = gameBuffer[294] == 1;
               isKeyboardVisible = gameBuffer[295] == 1;
               isKeyboardCaps = gameBuffer[296] == 1;
               if (!fadeIn) {
                  dialogPage = gameBuffer[297];
                  depthIndex = gameBuffer[298];
                  bonusLevel = gameBuffer[299];
                  actionMode = gameBuffer[300];
                  energy = gameBuffer[301];
                  bonusPoints = gameBuffer[302];
                  levelIndex = gameBuffer[303];
               }
            } else {
               packGameBuffer();
               saveStore.addRecord(gameBuffer, 0, gameBuffer.length);
            }
         }

         saveStore.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   /**
    * iconTable holds two bytes per difficulty: a used flag, then the altCellData value of
    * cardIds[0]. Its 10 bytes allow difficulty 0-4; difficulty 2 writes iconTable[4] and [5].
    */
   private static void saveSlot() {
      int slot = difficulty;
      iconTable[slot << 1] = 1;
      iconTable[(slot << 1) + 1] = altCellData[cardIds[0]];
      resumeIndex = slot;
      syncGame(true);
   }

   /**
    * Maps group and variant to slot 0-4, with 11 lineScores per slot; group 2, variant 4, player 3
    * uses lineScores[47]. Any other pair falls to slot 0. getRedCard must use the same mapping.
    */
   private static void syncRedCards(boolean save, int group, int variant) {
      try {
         saveStore = RecordStore.openRecordStore("record_redcard", true);
         byte[] data = new byte[220];
         int slot = 0;
         if (group == 1) {
            if (variant == 0) {
               slot = 1;
            } else if (variant == 2) {
               slot = 2;
            }
         } else if (group == 2) {
            if (variant == 3) {
               slot = 3;
            } else if (variant == 4) {
               slot = 4;
            }
         }

         if (save) {
            for (int player = 0; player < 11; player++) {
               lineScores[player + slot * 11] = GameState.current.units[player].bumps;
               writeInt(data, (player << 2) + slot * 11, lineScores[player + slot * 11]);
            }

            saveStore.setRecord(1, data, 0, data.length);
         } else if (saveStore.getNumRecords() > 0) {
            saveStore.getRecord(1, data, 0);

            for (int player = 0; player < 11; player++) {
               lineScores[player + slot * 11] = readInt2(data, (player << 2) + slot * 11);
            }
         } else {
            for (int player = 0; player < 11; player++) {
               writeInt(data, (player << 2) + slot * 11, lineScores[player + slot * 11]);
            }

            saveStore.addRecord(data, 0, data.length);
         }
      } catch (Exception ex) {
      } finally {
         try {
            saveStore.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   private static int getRedCard(int player, int group, int variant) {
      int slot = 0;
      if (group == 1) {
         if (variant == 0) {
            slot = 1;
         } else if (variant == 2) {
            slot = 2;
         }
      } else if (group == 2) {
         if (variant == 3) {
            slot = 3;
         } else if (variant == 4) {
            slot = 4;
         }
      }

      return lineScores[player + slot * 11];
   }

   protected final void hideNotify() {
      releaseKeys();
      pressX = -1000;
      pressY = -1000;
      highlighted = false;
      rewardPending = true;
      heldKeys = 0;
      int inSpecialScreen = screenState == 2 && screenId == 50 ? 1 : 0;
      // Pausing sets fadeIn, which makes later game_sav saves and loads leave bytes 297-303 alone.
      if ((screenState == 4 || screenState == 2 && screenId == 50) && inSpecialScreen == 0) {
         setState(2);
         changeState(3);
         fadeIn = true;
      }

      // Screen 120 writes game_sav whenever the canvas is hidden.
      if (screenState == 2 && screenId == 120) {
         syncGame(true);
      }

      try {
         // Remembers the choice so showNotify can restart music; only menuDepth 13 is replayed
         // there.
         if (choiceIndex == 13 || choiceIndex == 11 || choiceIndex == 7 || choiceIndex == 7) {
            this.isMenuActive = true;
            this.menuDepth = choiceIndex;
         }

         if (screenState == 2 && screenId == 101) {
            this.isMenuActive = true;
            this.menuDepth = choiceIndex;
         }

         // The try keeps a failing stopSong from skipping the exitRequested2 check below.
         stopSong();
      } catch (Exception ex) {
      }

      if (screenId == 139 && bossHealth == 3) {
         exitRequested2 = true;
      }
   }

   protected final void showNotify() {
      releaseKeys();
      pressX = -1000;
      pressY = -1000;
      highlighted = false;
      rewardPending = false;
      resetInput();
      needsRedraw = true;
      // States 5 and 10 request a flash unless the canvas is disposed.
      if ((screenState == 5 || screenState == 10) && !disposed) {
         flashRequested = true;
      }

      if (screenId == 101) {
         counterP = 0;
         counterN = 0;
         animTick2 = 0;
         counterO = 0;
         counterQ = 0;
         counterR = 0;
         cursorX = 0;
         inputLocked = false;
      }

      if (screenId == 101) {
         menuItemCount = 0;
      }

      if (screenState == 1) {
         counterN = 1;
      }

      if (screenState == 2 && (screenId == 124 || screenId == 139 || screenId == 53) && counterN == 0 || screenState == 9) {
         counterN = 1;
      }

      // Music resumes only for menuDepth 13, and not in screen states 4, 6 or 10 or on screenId 3.
      // The flag is cleared either way, so a replay happens at most once per hide.
      if (checkedB && this.isMenuActive) {
         if (this.menuDepth == 13 && screenState != 6 && screenState != 4 && screenId != 3 && screenState != 10) {
            playSong(this.menuDepth);
         }

         this.isMenuActive = false;
      }

      if (screenId == 139 && bossHealth == 3) {
         exitRequested2 = true;
      }
   }

   /**
    * Only ever clears a bit, since the XOR runs just when the bit is set. A mask of exactly 256
    * (bit 8 alone) is reset to 0, and the result is saved at once.
    */
   private static void toggleAchievement(int bit) {
      if ((achieveMask & 1 << bit) != 0) {
         achieveMask ^= 1 << bit;
      }

      if (achieveMask == 256) {
         achieveMask = 0;
      }

      syncAchievements(true);
   }

   /**
    * Same nine-byte 0/1 format as syncUnlocks, kept in "lockachieve" through the cashStore handle.
    */
   private static void syncAchievements(boolean save) {
      try {
         byte count = 9;
         byte[] flags = new byte[count];
         cashStore = RecordStore.openRecordStore("lockachieve", true);
         if (save) {
            for (int bit = 0; bit < count; bit++) {
               if ((achieveMask & 1 << bit) != 0) {
                  flags[bit] = 1;
               } else {
                  flags[bit] = 0;
               }
            }

            cashStore.setRecord(1, flags, 0, flags.length);
         } else if (cashStore.getNumRecords() > 0) {
            cashStore.getRecord(1, flags, 0);
            achieveMask = 0;

            for (int bit = 0; bit < count; bit++) {
               if (flags[bit] == 1) {
                  achieveMask |= 1 << bit;
               }
            }
         } else {
            for (int bit = 0; bit < count; bit++) {
               if ((achieveMask & 1 << bit) != 0) {
                  flags[bit] = 1;
               } else {
                  flags[bit] = 0;
               }
            }

            cashStore.addRecord(flags, 0, flags.length);
         }
      } catch (Exception ex) {
      }
   }

   /**
    * score is kept as a 4-byte big-endian int. Save adds the record when the store is empty, so it
    * works before any load.
    */
   private static void syncCash(boolean save) {
      try {
         cashStore = RecordStore.openRecordStore("cash_pack", true);
         byte[] data = new byte[4];
         if (save) {
            writeInt(data, 0, score);
            if (cashStore.getNumRecords() == 0) {
               cashStore.addRecord(data, 0, data.length);
            } else {
               cashStore.setRecord(1, data, 0, data.length);
            }
         } else if (cashStore.getNumRecords() > 0) {
            cashStore.getRecord(1, data, 0);
            score = readInt2(data, 0);
         } else {
            writeInt(data, 0, score);
            cashStore.addRecord(data, 0, data.length);
         }
      } catch (Exception ex) {
      } finally {
         try {
            cashStore.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   // Big-endian 32-bit write
   private static void writeInt(byte[] data, int offset, int value) {
      // 0x01020304 is written as 1, 2, 3, 4.
      data[offset] = (byte)(value >> 24);
      data[offset + 1] = (byte)(value >> 16 & 0xFF);
      data[offset + 2] = (byte)(value >> 8 & 0xFF);
      data[offset + 3] = (byte)value;
   }

   /**
    * Each byte is masked with 255 so its sign does not spread into higher bits; FF FF FF FE reads
    * back as -2.
    */
   private static int readInt2(byte[] data, int offset) {
      return (data[offset] & 255) << 24
         | (data[offset + 1] & 255) << 16
         | (data[offset + 2] & 255) << 8
         | data[offset + 3] & 255;
   }
}
