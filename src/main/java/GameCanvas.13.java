import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   private static String title;
   private static int colorMax = 253;
   public static int targetX;
   public static int targetY;
   public static int focusX;
   public static int focusY;
   public static long startTime;
   private static long lastFrameTime;
   public static long elapsedTime;
   private static boolean paused;
   public static boolean debugMode;
   private static Actor activeSprite;
   private static Graphics graphics;
   private static boolean showExtraItem;
   private static boolean gamePaused;
   static int selectedIndex;
   private static int[][] cellCounts;
   private static int[] tileCounts;
   private static int[] cupDepths;
   private static int[] cellIndices;
   private static byte[][] chunkC;
   private static final short[] frameDelays;
   private static int cursorRow;
   private static int cameraCol;
   private static int teamColumn;
   private static int teamRangeStart;
   private static int gridColMax;
   private static final byte[] altMenuActions;
   public static boolean animating2;
   public static int screenId;
   public static int nextState;
   private static boolean confirmPending;
   private static int menuItemCount;
   private static Image backgroundImage;
   private static Image digitImage;
   private static Image counterImage;
   private static Image cursorImage;
   public static int levelCount;
   private static int bossHealth;
   private static int bossY;
   private static byte[] buffer;
   public static int selectedPlayer;
   private static int fadeLevel2;
   private static int fadeStep;
   private static String statusText;
   private static int hintX;
   private static boolean drawnTop;
   private static int softKeyLabel;
   private static int laDmg;
   private static int dragOriginX;
   private static String message;
   private static boolean flashRequested;
   private static byte[] keyStates;
   private static int score;
   private static int animTick2;
   private static boolean resultPending;
   private static int savedY2;
   private static int counterN;
   private static int counterO;
   private static int counterP;
   private static int counterQ;
   private static int counterR;
   private static int highlightRow;
   private static int depthIndex;
   private static int pickCount;
   private static int[] cardIds;
   private static int cashReward;
   private static int cursorX;
   static boolean trainingMatch;
   private static int kitChoice;
   private static int tactic;
   public static int attackLevel;
   public static int defenseLevel;
   private static boolean fadeIn;
   private static int subOption;
   private static int savedX;
   private static int[] damageTable;
   private static boolean highlighted;
   private static boolean bossDying;
   private static int listScroll;
   public static int gameMode3;
   public static int bestTime2;
   private static int expNeeded;
   private static long lastKeyTime;
   private static long lastResumeTime;
   private static boolean isCheatEnabled;
   protected static int viewX;
   protected static int viewY;
   private static Image[] iconImages;
   static int bonusLevel;
   static int[] pitchLayouts;
   public static int[] effectData;
   public static boolean hasOption;
   public static int barCursorX;
   public static int barX;
   public static boolean introDone;
   public static int gameState;
   public static short[][] counters;
   private static int goalEventCount;
   /**
    * Six bytes per goal; see the tally for state 106 in setState.
    */
   private static byte[] chunkY;
   private static String[] labels3;
   public static String[][] textTable;
   public static byte[] cardState;
   private static byte[] cachedBytes;
   public static int choiceIndex;
   public static int dialogPage;
   private static byte[] matchLengths;
   private static boolean canSwap;
   private static boolean canRetry;
   private static byte[] altCellData;
   private static short[] npcX;
   private static short[] bonusCounts;
   private static short[] npcDir;
   private static byte npcState;
   private static byte enemyHits;
   private static int boardSize;
   private static int focusIndex;
   private static int historyCount;
   private static boolean hasBonus;
   private static int boardDim;
   public static int mode;
   private static boolean drawActive;
   private static int frameCounter2;
   private static int gemTimer;
   private static int difficulty;
   private static boolean advancedMode;
   private static int firstLegGoalsA;
   private static int unlockMask;
   public static boolean swapped;
   private static boolean hasCheckpoint;
   private static int lastIndex;
   public static int gold;
   private static int resumeIndex;
   private static byte[] iconTable;
   private static int[] lineScores;
   private static boolean rewardPending;

   /**
    * Resets the per-state counters and cursor, then runs the entry action for newState. Most
    * actions return early; states 124, 53 and 139 only set menuIndex to 1.
    */
   public static void changeState(int newState) {
      if(newState == 102) {
         bossDying = false;
      }

      hintX = 180;
      // Keys survive only transitions into or out of state 3.
      if(screenId != 3 && newState != 3) {
         clearKeys();
      }

      // Leaving team selection resets its choices before gameState changes.
      if(screenId == 103) {
         isCheatEnabled = false;
         drawnTop = false;
         attackLevel = 5;
         defenseLevel = 5;
         tactic = 2;
      }

      // previousState must be taken before gameState is overwritten.
      dragOriginX = screenId;
      screenId = newState;
      fadeIn = true;
      counterP = 0;
      counterN = 0;
      savedY2 = 0;
      if(screenId == 3) {
         counterN = -1;
         highlighted = false;
      }

      listScroll = 0;
      counterQ = 0;
      highlightRow = 0;
      cursorX = 0;
      fadeStep = 176;
      fadeLevel2 = 109;
      laDmg = 0;
      counterR = 0;
      // messageLines survives only while state 103 is active.
      if(screenId != 103) {
         labels3 = null;
      }

      if(newState == 103) {
         if(mode != 0) {
            gemTimer = 0;

            for(int i = 0; i < altCellData.length; ++i) {
               altCellData[i] = -1;
               historyCount = -2;
            }
         }

         drawActive = false;
         cursorRow = 0;
         // Column range per competition: no career 0 to 39, competitions 2 and 4 from 24 to 39, 0
         // and 3 from 0 to 15, and 1 from 0 to 7. Any other id keeps the current column.
         if(mode == 0) {
            cameraCol = 0;
            gridColMax = 39;
         } else if(difficulty != 2 && difficulty != 4) {
            if(difficulty != 0 && difficulty != 3) {
               if(difficulty == 1) {
                  cameraCol = 0;
                  gridColMax = 7;
               }
            } else {
               cameraCol = 0;
               gridColMax = 15;
            }
         } else {
            cameraCol = 24;
            gridColMax = 39;
         }

         teamColumn = cameraCol;
         teamRangeStart = cameraCol;
         pickCount = 0;
         if(animating2) {
            // draw two different random teams from one block of eight grid columns
            do {
               gridColMax = 31;
               // gridColMax / 8 is 3, and << 3 multiplies by eight, so the block start is a
               // multiple of eight.
               teamColumn = randomRange(0, gridColMax / 8) << 3;
               int[][] candidates = new int[32][2];
               int count = 0;

               for(int col = 0; col < 8; ++col) {
                  for(int row = 0; row < 4; ++row) {
                     // Cells holding -1 and ids 43 to 51 are never drawn.
                     if(chunkC[row][col + teamColumn] != -1 && (chunkC[row][col + teamColumn] < 43 || chunkC[row][col + teamColumn] > 51)) {
                        candidates[count][0] = row;
                        candidates[count][1] = col + teamColumn;
                        ++count;
                     }
                  }
               }

               int lastRow = (count - 1) / 8;
               cursorRow = randomRange(0, lastRow);
               cameraCol = randomRange(0, cursorRow == lastRow?count % 8:8);
               cardIds[0] = chunkC[cursorRow][cameraCol];
               cardIds[1] = chunkC[cursorRow][cameraCol];
               // With one or no candidate both slots hold the same team, so the loop condition
               // forces another draw.
               if(count > 1) {
                  int first = randomRange(0, count - 1);
                  cursorRow = candidates[first][0];
                  cameraCol = candidates[first][1];
                  cardIds[0] = chunkC[cursorRow][cameraCol];
                  int second = randomRange(0, count - 1);
                  // Equal picks move the second to the next candidate, wrapping: with count 5, 4
                  // and 4 become 4 and 0.
                  if(first == second) {
                     second = (second + 1) % count;
                  }

                  cardIds[1] = chunkC[candidates[second][0]][candidates[second][1]];
               }

               loadLevel(0, cardIds[0], 0);
               loadLevel(1, cardIds[1], 1);
               kitChoice = 1;
               // kitColors is compared only after both loads.
               if(cachedBytes[0] == cachedBytes[1]) {
                  // same kit colours: the second team switches kits
                  kitChoice = 0;
                  loadLevel(1, cardIds[1], 0);
               }

               pickCount = 1;
            } while(cardIds[0] == cardIds[1] || isUnlocked(cardIds[0]) || isUnlocked(cardIds[1]));

            return;
         }

         cardIds[0] = cardIds[1] = chunkC[cursorRow][cameraCol];
         loadLevel(pickCount, cardIds[0], 0);
         return;
      }

      if(newState != 124 && newState != 53 && newState != 139) {
         if(newState == 112) {
            try {
               // Deletion failures, such as a missing store, are ignored. State 112 leaves
               // saveStatus alone, while 113 sets it to 2.
               RecordStore.deleteRecordStore("cl_sav" + difficulty);
            } catch (Exception ex) {
               ;
            }

            return;
         }

         if(newState == 106 && gameMode3 != 1) {
            animTick2 = 0;
            int eventCount = goalEventCount;

            // each goal record takes six bytes; count goals and assists per player
            for(int i = 0; i < eventCount; ++i) {
               if(chunkY[i * 6] == chunkY[i * 6 + 2] && chunkY[i * 6 + 1] < 11 && chunkY[i * 6 + 5] < 11) {
                  if(chunkY[i * 6] == 0) {
                     if(mode != 0) {
                        ++npcState;
                        ++npcX[chunkY[i * 6 + 1]];
                        if(chunkY[i * 6 + 5] != -1 && chunkY[i * 6 + 5] != 0) {
                           ++bonusCounts[chunkY[i * 6 + 5]];
                        }
                     }

                     ++GameState.home.units[chunkY[i * 6 + 1]].goals;
                     if(chunkY[i * 6 + 5] != -1 && chunkY[i * 6 + 5] != 0) {
                        ++GameState.home.units[chunkY[i * 6 + 5]].assists;
                     }
                  } else {
                     if(mode != 0) {
                        ++enemyHits;
                     }

                     ++GameState.away.units[chunkY[i * 6 + 1]].goals;
                     if(chunkY[i * 6 + 5] != -1 && chunkY[i * 6 + 5] != 0) {
                        ++GameState.away.units[chunkY[i * 6 + 5]].assists;
                     }
                  }
               }
            }

            // player ratings, kept between 3 and 10
            for(int side = 0; side < 2; ++side) {
               for(int i = 0; i < 11; ++i) {
                  GameState team = side == 0?GameState.home:GameState.away;
                  // Half the match length scales the stat bonuses. A length of 10 gives divisor 5,
                  // so every 15 passes, 20 tackles or 10 shots adds a point. matchLengths entries
                  // below 2 make the divisor 0 and the division throws.
                  int divisor = matchLengths[depthIndex] / 2;
                  // Goals and assists add half, rounded up: 1 gives 1, 2 gives 1, 3 gives 2. The
                  // last term adds 1 for the winning side and subtracts 1 for the losing side.
                  team.units[i].rating = 6 + 0 / (divisor * 3) + team.units[i].passes / (divisor * 3) + team.units[i].tackles / (divisor * 4) + team.units[i].shots / (divisor * 2) + (team.units[i].goals + 1) / 2 + (team.units[i].assists + 1) / 2 + (team == GameState.home?1:-1) * (GameState.home.score > GameState.away.score?1:(GameState.home.score < GameState.away.score?-1:0));
                  if(team.units[i].rating < 3) {
                     team.units[i].rating = 3;
                  } else if(team.units[i].rating > 10) {
                     team.units[i].rating = 10;
                  }

                  if(mode != 0 && side == 0) {
                     // Running average scaled by 100: a rating of 8 after two games averaging 650
                     // gives (800 + 1300) / 3 = 700. gamesPlayed must still hold the count before
                     // this match.
                     npcDir[i] = (short)((team.units[i].rating * 100 + npcDir[i] * boardSize) / (boardSize + 1));
                  }
               }
            }

            // Morale is 7 after a win, 6 after a draw and 5 after a loss.
            frameCounter2 = 6 + (GameState.home.score > GameState.away.score?1:(GameState.home.score < GameState.away.score?-1:0));
            return;
         }

         if(newState == 114 || newState == 126) {
            // The save on state 114 is skipped after game 7 in competitions 0 to 2.
            if(newState == 114 && (boardSize != 7 || difficulty > 2)) {
               syncSave(true, "cl_sav" + difficulty);
            }

            // leagueProgress packs the round into its upper bits: career mode 1 uses four steps
            // per round (>> 2), otherwise 16 (>> 4), with the low four bits as roundIndex. For
            // example, 37 gives round 2 and index 5.
            if(mode == 1) {
               counterN = boardDim = historyCount >> 2;
            } else {
               counterN = boardDim = historyCount >> 4;
               counterQ = (boardSize == 0?historyCount:lastIndex) % 16;
            }

            buildSortedEntries();
            focusIndex = 0;
            return;
         }

         if(newState == 101) {
            animating2 = false;
            textTable = null;
            textTable = new String[2][16];
            counterN = 0;
            trainingMatch = false;
            mode = 0;
            GameState.startSide = 0;
            GameState.otherSide = 1;
            hasCheckpoint = false;
            boardSize = 0;
            gameState = 0;
            counterO = 0;
            menuItemCount = 0;
            return;
         }

         if(newState == 146) {
            backgroundImage = null;
            cursorImage = null;
            counterN = 0;
            trainingMatch = false;
            mode = 0;
            GameState.startSide = 0;
            GameState.otherSide = 1;
            return;
         }

         if(newState == 3) {
            counterN = 0;
            menuItemCount = 0;
            counterO = 0;
            listScroll = 0;
            bossHealth = 3;
            return;
         }

         if(newState == 130) {
            softKeyLabel = 0;
            return;
         }

         if(newState == 125) {
            if(resumeIndex == 0) {
               SpriteSheet.buildPaletteRow(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
               return;
            }

            counterN = resumeIndex;
            // fixtureList holds two bytes per fixture; this reads the second byte of entry
            // fixtureCount, e.g. byte 7 for count 3.
            loadLevel(0, iconTable[(counterN << 1) + 1], 0);
            return;
         }

         if(newState == 104 && mode != 0) {
            kitChoice = 0;
            // kitVariant is 0 here, so both teams load variant 0 first, and only the second team
            // switches to 1 on a colour clash.
            loadLevel(0, altCellData[cardIds[0]], kitChoice / 2);
            loadLevel(1, altCellData[cardIds[1]], kitChoice % 2);
            if(cachedBytes[0] == cachedBytes[1]) {
               kitChoice = 1;
               loadLevel(1, altCellData[cardIds[1]], 1);
            }

            return;
         }

         if(newState == 102 || newState == 120) {
            syncGame(false);
            return;
         }

         if(newState == 110) {
            hasBonus = false;
            syncSave(false, "cl_sav" + difficulty);
            if(hasCheckpoint && boardSize >= 0) {
               counterN = 1;
            }

            return;
         }

         if(newState == 105 || newState == 51 || newState == 109) {
            fadeIn = true;
            return;
         }

         if(newState == 113) {
            try {
               RecordStore.deleteRecordStore("cl_sav" + difficulty);
            } catch (Exception ex) {
               ;
            }

            bossY = 2;
         }

         return;
      }

      counterN = 1;
   }

   private static boolean hasRedCard(int mode, int competition) {
      // syncRedCards(false, ...) runs before the scan, which checks home slots 0 to 10 for
      // cardState 2.
      syncRedCards(false, mode, competition);

      for(int i = 0; i < 11; ++i) {
         if(GameState.home.units[i].cardState == 2) {
            return true;
         }
      }

      return false;
   }

   private static void clearCards(int mode, int competition) {
      // each competition keeps its own block of 11 card counters
      int block = 0;
      if(mode == 1) {
         if(competition == 0) {
            block = 1;
         } else if(competition == 2) {
            block = 2;
         }
      } else if(mode == 2) {
         if(competition == 3) {
            block = 3;
         } else if(competition == 4) {
            block = 4;
         }
      }

      // Only slots below 11 are touched, and only red cards (state 2) are cleared.
      for(int i = 0; i < 16; ++i) {
         if(i < 11) {
            lineScores[i + block * 11] = 0;
            if(GameState.home.units[i].cardState == 2) {
               GameState.home.units[i].cardState = 0;
            }
         }
      }

   }

   private static void resetMatchState() {
      GameState.home.side = 0;
      GameState.away.side = 1;
      // matchType 3 starts the home team on side 1; matchType 2 applies the custom tactics.
      if(gameState == 3) {
         GameState.home.side = 1;
      } else if(gameState == 2) {
         GameState.home.tacticA = subOption;
         GameState.home.tacticB = savedX;
      }

      GameState.restartSide = GameState.startSide = swapped?0:1;
      GameState.otherSide = 1 - GameState.startSide;
      GameState.home.human = swapped;
      GameState.away.human = !swapped;
      GameState.hasTarget = false;
      GameState.heldInput = 0;

      for(int i = 0; i < 12; ++i) {
         counters[0][i] = 0;
         counters[1][i] = 0;
      }

      // The finished match's score must be copied into firstLegGoalsA/B before the goals are
      // zeroed. Reversing the order would make every first leg read 0-0.
      firstLegGoalsA = GameState.home.score;
      unlockMask = GameState.away.score;
      GameState.home.score = 0;
      GameState.away.score = 0;
      goalEventCount = 0;
      GameState.lastEvent = null;
      GameState.pendingEvent = null;
      Unit.selected = null;
      GameState.focusSlot = -1;

      for(int side = 0; side < 2; ++side) {
         for(int i = 0; i < 11; ++i) {
            GameState.teams[side].units[i].clampMinSpeed(0);
            GameState.teams[side].units[i].inBoostZone();
            GameState.teams[side].units[i].actionTimer = 0;
         }
      }

   }

   private static void startMatch() {
      resetMatchState();
      cellIndices = new int[5];
      lastKeyTime = 0L;
      lastResumeTime = 0L;
      rewardPending = true;

      for(int i = 0; i < 2; ++i) {
         GameState.teams[i].shotCount = 0;
         GameState.teams[i].cornerCount = 0;
      }

      GameState.inputLocked = false;
      // Difficulty 0 or 1 starts the turn timer at -2, higher levels at -1.
      GameState.turnTimer = levelCount < 2?-2:-1;
      if(gameState == 4) {
         Actor.resetPlayer(83968, 0);
         updateCamera(true);
         GameState.pickedA = 0;
      } else {
         if(gameState != 2 && gameState != 6) {
            GameState.clearTurnData();
            GameState.pickedA = -1;
            GameState.pickedB = -1;
            if(animating2) {
               // In a quick match the active resource is released before System.gc() so it can be
               // collected.
               if(Actor.active != null && Actor.active.resource != null) {
                  Actor.active.resource.release();
               }

               System.gc();
               GameState.restart(2, GameState.restartSide, 0, 1536);
            } else if(!trainingMatch) {
               panCameraTo(true, 598, 140, 0, -1);
               updateCamera(true);
               startTileScroll(0, 2);
               GameState.restart(11, GameState.restartSide, 0, 1536);
               Actor.resetPlayer(0, 0);
            } else {
               GameState.humanFirst = false;
               GameState.pickedSlot = 0;
               // Subtraction binds before the shift, so this is (528 - viewOffset) * 256;
               // viewOffset 48 gives 122880.
               projectCoords(528 - targetY << 8, 0, 0);
               panCameraTo(true, focusX, focusY, 0, -1);
               updateCamera(true);
            }

            // line both teams up at their start positions
            for(int i = 0; i < 11; ++i) {
               Unit player = swapped?GameState.home.units[i]:GameState.away.units[i];
               // All eleven of a side share one spot. The two lines stay 2560 apart in either
               // layout: -1280 against 1280, or 1280 against 3840.
               player.worldX = pitchLayouts[bonusLevel] == 0?-1280:1280;
               player.worldY = pitchLayouts[bonusLevel] == 0?-106496:-103936;
               player.facing = pitchLayouts[bonusLevel] == 0?4:5;
               player.resetAction(true);
               player.blocked2 = false;
               Unit opponent = swapped?GameState.away.units[i]:GameState.home.units[i];
               opponent.worldX = pitchLayouts[bonusLevel] == 0?1280:3840;
               opponent.worldY = pitchLayouts[bonusLevel] == 0?-106496:-103936;
               opponent.facing = pitchLayouts[bonusLevel] == 0?4:5;
               opponent.resetAction(true);
               opponent.blocked2 = false;
            }
         } else if(mode == 1 && difficulty == 0) {
            GameState.restart(2, 0, 0, 1536);
         } else {
            GameState.restart(2, GameState.restartSide, 0, 1536);
         }

         gameMode3 = 0;
         startPeriod();
         resetView();
         Actor leftGoal = Actor.gateLeft;
         leftGoal.setAnimation(pitchLayouts[bonusLevel] == 0?2:3, false);
         leftGoal.worldX = pitchLayouts[bonusLevel] == 0?-8960:-147968;
         leftGoal.worldY = pitchLayouts[bonusLevel] == 0?-89088:-75776;
         // Each goal copies focusX/focusY right after moveCamera for that goal, so the move must
         // precede the copy.
         projectCoords(leftGoal.worldX, leftGoal.worldY, 0);
         leftGoal.screenX = focusX;
         leftGoal.screenY = focusY;
         Actor rightGoal = Actor.gateRight;
         rightGoal.setAnimation(pitchLayouts[bonusLevel] == 0?0:1, false);
         rightGoal.worldX = pitchLayouts[bonusLevel] == 0?7680:-133888;
         rightGoal.worldY = pitchLayouts[bonusLevel] == 0?-89088:-91136;
         projectCoords(rightGoal.worldX, rightGoal.worldY, 0);
         rightGoal.screenX = focusX;
         rightGoal.screenY = focusY;
      }

      // This runs after the branch above, so penalty mode always ends with matchPhase 99 even
      // where that branch set 0.
      if(trainingMatch) {
         gameMode3 = 99;
         GameState.endCount = 0;
         GameState.restartSide = 0;
         GameState.home.human = true;
         GameState.away.human = false;
         Actor.resetPlayer(528 - targetY << 8, 256);
         updateCamera(true);
         // Same as the origin above, shifted one unit further: (529 - viewOffset) << 8.
         GameState.restart(8, GameState.restartSide, 528 - targetY + 1 << 8, 1024);
      }

      barCursorX = 0;
      barX = 0;
      introDone = false;
      hasOption = false;
      if((gameState == 0 || gameState == 3) && !trainingMatch && !animating2) {
         // Replay entries are four ints apart, with -1 in the first marking an empty slot. Ten
         // slots need at least 37 entries.
         for(int i = 0; i < 10; ++i) {
            effectData[i << 2] = -1;
         }

         for(int i = 0; i < 11; ++i) {
            GameState.home.units[i].markTarget = -1;
            GameState.away.units[i].markTarget = -1;
         }
      }

   }

   public static void endMatch() {
      setState(5);
      drawScrolledMap(viewX, viewY);
      clearEffects();
      setPaused(false, false);
      paused = true;
      Unit.lastActionTime = 0L;
      Unit.actionCount = 0;
      if(mode == 1 || mode == 2) {
         for(int i = 0; i < 5; ++i) {
            keyStates[i] = 0;
         }
      }

      for(int i = 0; i < 16; ++i) {
         setPlayerFlag(0, i);
         if(i < 11) {
            if(mode != 1 && mode != 2) {
               GameState.away.units[i].cardState = 0;
               GameState.home.units[i].cardState = 0;
            } else {
               // in a career only red cards carry over to the next match
               if(GameState.home.units[i].cardState == 1) {
                  GameState.home.units[i].cardState = 0;
               }

               GameState.away.units[i].cardState = 0;
            }

            GameState.home.units[i].clampMinSpeed(0);
            GameState.away.units[i].clampMinSpeed(0);
         }
      }

      selectedPlayer = -1;
      if(dialogPage == 5 && isPlayerAhead()) {
         toggleAchievement(0);
      }

      int last = 6 * (GameState.home.score + GameState.away.score);

      for(int i = 0; i <= last; ++i) {
         if(chunkY[i * 6 + 2] == 0) {
            for(int j = 0; j < 16; ++j) {
               // playerData holds 13 bytes per player; byte 8 is matched against the scorer byte.
               if(chunkY[i * 6 + 1] == cardState[j * 13 + 8]) {
                  if(j < 17) {
                     damageTable[j] = damageTable[j] + 1;
                  }
                  break;
               }
            }
         }
      }

      int hatTrick = 0;

      // Three or more goals by any of entries 1 to 16 triggers achievement 2.
      for(int j = 1; j < 17; ++j) {
         if(damageTable[j] > 2) {
            hatTrick = 1;
         }
      }

      if(hatTrick != 0) {
         toggleAchievement(2);
      }

      bestTime2 = 0;
      expNeeded = 0;
   }

   public static boolean isMatchOver() {
      boolean over = false;
      if(gameMode3 == 2) {
         // After phase 2 the match ends unless extra time is on and the tie is still open. In one
         // leg the tie is open while the score is level. Over two legs it is open when this leg
         // mirrors the first exactly (away equals firstLegGoalsA, home equals firstLegGoalsB),
         // e.g. 2-1 then 1-2.
         over = !canSwap || GameState.home.score != GameState.away.score && !advancedMode || advancedMode && (GameState.away.score != firstLegGoalsA || GameState.home.score != unlockMask);
      } else if(gameMode3 == 4) {
         over = !canRetry || GameState.home.score != GameState.away.score && !advancedMode || advancedMode && (GameState.away.score != firstLegGoalsA || GameState.home.score != unlockMask);
      } else if(gameMode3 == 99) {
         over = true;
      } else if(gameMode3 == 100) {
         over = true;
      }

      return over;
   }

   public static void onPeriodEnd() {
      if(isMatchOver()) {
         for(int i = 0; i < 16; ++i) {
            // Yellow cards (state 1) are cleared once the match is over.
            if(i < 11 && GameState.home.units[i].cardState == 1) {
               GameState.home.units[i].cardState = 0;
            }
         }

         // rewardPending limits the cash reward to once per match: 200 for a win, 100 for a draw,
         // 50 for a loss.
         if(rewardPending) {
            if(GameState.home.score > GameState.away.score) {
               cashReward = 200;
            } else if(GameState.home.score < GameState.away.score) {
               cashReward = 50;
            } else {
               cashReward = 100;
            }

            score += cashReward;
            syncCash(true);
            rewardPending = false;
         }

         if(mode == 1 || mode == 2) {
            syncRedCards(true, mode, difficulty);
         }

         if(counters[swapped?GameState.startSide:GameState.otherSide][4] == 0) {
            toggleAchievement(1);
         }

         resultPending = true;
         // State 139 skips endMatch.
         if(screenId != 139) {
            endMatch();
         }

         nextState = 106;
         // matchesPlayed stops at 255.
         if(gold < 255) {
            ++gold;
         }
      } else if(gameMode3 == 4) {
         gameMode3 = 99;
         GameState.endCount = 0;
         GameState.restartSide = 0;
         GameState.home.human = true;
         GameState.away.human = false;
         GameState.restart(8, GameState.restartSide, targetX << 8, 0);
      } else if(gameMode3 == 1) {
         playSong(14);
         changeState(106);
         setState(2);
      } else {
         // A finished period that doesn't end the match swaps the kicking side and which team is
         // human.
         GameState.restartSide = 1 - GameState.restartSide;
         GameState.home.human = !GameState.home.human;
         GameState.away.human = !GameState.away.human;
         GameState.restart(2, GameState.restartSide, 0, 1536);
         startPeriod();
      }

      // The song is stopped when the player isn't ready or it isn't a music track; failures to
      // stop are ignored.
      if(!isPlaying() || !isMusicType(choiceIndex)) {
         try {
            stopSong();
         } catch (Exception ex) {
            ;
         }
      }

   }

   public static boolean isPlayerAhead() {
      if(gameMode3 == 99) {
         if(advancedMode) {
            // In phase 99 a level aggregate or score never counts as ahead.
            return GameState.home.score + firstLegGoalsA > GameState.away.score + unlockMask;
         }

         return GameState.home.score > GameState.away.score;
      } else {
         // Outside phase 99 a two-legged tie is decided on aggregate. A level aggregate goes to
         // the player if firstLegGoalsA beats this leg's away goals (player at home) or this leg's
         // home goals beat firstLegGoalsB (player away). For example, 2-3 then 2-1 at home gives
         // 4-4, and 2 > 1, so the player is ahead.
         return !advancedMode && GameState.home.score > GameState.away.score || advancedMode && (GameState.home.score + firstLegGoalsA > GameState.away.score + unlockMask || GameState.home.score + firstLegGoalsA == GameState.away.score + unlockMask && (swapped && firstLegGoalsA > GameState.away.score || !swapped && GameState.home.score > unlockMask));
      }
   }

}
