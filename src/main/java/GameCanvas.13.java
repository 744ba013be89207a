import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   private static String statusMessage;
   private static int fadeLevel = 253;
   public static int kickoffLine;
   public static int viewOffset;
   public static int focusX;
   public static int focusY;
   public static long frameTime;
   private static long lastTickTime;
   public static long startTime;
   private static boolean matchFinished;
   public static boolean repaintNeeded;
   private static Actor focusActor;
   private static Graphics graphics;
   private static boolean keyLock;
   private static boolean soundOn;
   static int frameCounter;
   private static int[][] layoutTable;
   private static int[] colorTable;
   private static int[] paletteTable;
   private static int[] periodStats;
   private static byte[][] teamGrid;
   private static final short[] shortTable;
   private static int gridRow;
   private static int gridCol;
   private static int gridColBase;
   private static int gridColStart;
   private static int gridColMax;
   private static final byte[] byteTable;
   public static boolean quickMatch;
   public static int gameState;
   public static int nextState;
   private static boolean keyRepeat;
   private static int menuOffset;
   private static Image menuImage;
   private static Image overlayImage;
   private static Image iconImage;
   private static Image menuBackground;
   public static int difficulty;
   private static int introStep;
   private static int saveStatus;
   private static byte[] saveBuffer;
   public static int selectedPlayer;
   private static int cursorX;
   private static int cursorY;
   private static String tickerText;
   private static int transitionTimer;
   private static boolean selectionDone;
   private static int creditsScroll;
   private static int scrollOffset;
   private static int previousState;
   private static String titleText;
   private static boolean resourcesLoaded;
   private static byte[] cupProgress;
   private static int cash;
   private static int statsPage;
   private static boolean resultShown;
   private static int menuScroll;
   private static int menuIndex;
   private static int subMenuIndex;
   private static int animFrame;
   private static int roundIndex;
   private static int blinkTimer;
   private static int stateTimer;
   private static int matchLengthIndex;
   private static int teamSlot;
   private static int[] matchTeams;
   private static int cashReward;
   private static int menuTimer;
   static boolean penaltyMode;
   private static int kitVariant;
   private static int optionCount;
   public static int homeSelection;
   public static int awaySelection;
   private static boolean redrawMenu;
   private static int customTacticA;
   private static int customTacticB;
   private static int[] goalCounts;
   private static boolean introSkipped;
   private static boolean resumeAvailable;
   private static int scrollY;
   public static int matchPhase;
   public static int phaseTimer;
   private static int endTimer;
   private static long matchClock;
   private static long pauseClock;
   private static boolean teamConfirmed;
   protected static int pointerX;
   protected static int pointerY;
   private static Image[] teamLogos;
   static int pitchIndex;
   static int[] pitchLayouts;
   public static int[] replayEvents;
   public static boolean replayActive;
   public static int replayFrame;
   public static int replayLength;
   public static boolean replayPaused;
   public static int matchType;
   public static short[][] matchStats;
   private static int goalEventCount;
   /**
    * Six bytes per goal; see the tally for state 106 in setState.
    */
   private static byte[] goalEvents;
   private static String[] messageLines;
   public static String[][] teamPlayerNames;
   public static byte[] playerData;
   private static byte[] kitColors;
   public static int currentSong;
   public static int stageIndex;
   private static byte[] matchLengths;
   private static boolean extraTimeEnabled;
   private static boolean penaltiesEnabled;
   private static byte[] leagueSlots;
   private static short[] seasonGoals;
   private static short[] seasonAssists;
   private static short[] seasonRatings;
   private static byte seasonGoalsFor;
   private static byte seasonGoalsAgainst;
   private static int gamesPlayed;
   private static int tableScroll;
   private static int leagueProgress;
   private static boolean saveRequested;
   private static int currentRound;
   public static int careerMode;
   private static boolean teamLocked;
   private static int teamMorale;
   private static int roundCounter;
   private static int competitionId;
   private static boolean twoLegged;
   private static int firstLegGoalsA;
   private static int firstLegGoalsB;
   public static boolean playerIsHome;
   private static boolean careerActive;
   private static int savedProgress;
   public static int matchesPlayed;
   private static int fixtureCount;
   private static byte[] fixtureList;
   private static int[] cardCounts;
   private static boolean rewardPending;

   /**
    * Resets the per-state counters and cursor, then runs the entry action for newState. Most
    * actions return early; states 124, 53 and 139 only set menuIndex to 1.
    */
   public static void setState(int newState) {
      if(newState == 102) {
         resumeAvailable = false;
      }

      transitionTimer = 180;
      // Keys survive only transitions into or out of state 3.
      if(gameState != 3 && newState != 3) {
         clearKeys();
      }

      // Leaving team selection resets its choices before gameState changes.
      if(gameState == 103) {
         teamConfirmed = false;
         selectionDone = false;
         homeSelection = 5;
         awaySelection = 5;
         optionCount = 2;
      }

      // previousState must be taken before gameState is overwritten.
      previousState = gameState;
      gameState = newState;
      redrawMenu = true;
      animFrame = 0;
      menuIndex = 0;
      menuScroll = 0;
      if(gameState == 3) {
         menuIndex = -1;
         introSkipped = false;
      }

      scrollY = 0;
      roundIndex = 0;
      stateTimer = 0;
      menuTimer = 0;
      cursorY = 176;
      cursorX = 109;
      scrollOffset = 0;
      blinkTimer = 0;
      // messageLines survives only while state 103 is active.
      if(gameState != 103) {
         messageLines = null;
      }

      if(newState == 103) {
         if(careerMode != 0) {
            roundCounter = 0;

            for(int i = 0; i < leagueSlots.length; ++i) {
               leagueSlots[i] = -1;
               leagueProgress = -2;
            }
         }

         teamLocked = false;
         gridRow = 0;
         // Column range per competition: no career 0 to 39, competitions 2 and 4 from 24 to 39, 0
         // and 3 from 0 to 15, and 1 from 0 to 7. Any other id keeps the current column.
         if(careerMode == 0) {
            gridCol = 0;
            gridColMax = 39;
         } else if(competitionId != 2 && competitionId != 4) {
            if(competitionId != 0 && competitionId != 3) {
               if(competitionId == 1) {
                  gridCol = 0;
                  gridColMax = 7;
               }
            } else {
               gridCol = 0;
               gridColMax = 15;
            }
         } else {
            gridCol = 24;
            gridColMax = 39;
         }

         gridColBase = gridCol;
         gridColStart = gridCol;
         teamSlot = 0;
         if(quickMatch) {
            // draw two different random teams from one block of eight grid columns
            do {
               gridColMax = 31;
               // gridColMax / 8 is 3, and << 3 multiplies by eight, so the block start is a
               // multiple of eight.
               gridColBase = randomRange(0, gridColMax / 8) << 3;
               int[][] candidates = new int[32][2];
               int count = 0;

               for(int col = 0; col < 8; ++col) {
                  for(int row = 0; row < 4; ++row) {
                     // Cells holding -1 and ids 43 to 51 are never drawn.
                     if(teamGrid[row][col + gridColBase] != -1 && (teamGrid[row][col + gridColBase] < 43 || teamGrid[row][col + gridColBase] > 51)) {
                        candidates[count][0] = row;
                        candidates[count][1] = col + gridColBase;
                        ++count;
                     }
                  }
               }

               int lastRow = (count - 1) / 8;
               gridRow = randomRange(0, lastRow);
               gridCol = randomRange(0, gridRow == lastRow?count % 8:8);
               matchTeams[0] = teamGrid[gridRow][gridCol];
               matchTeams[1] = teamGrid[gridRow][gridCol];
               // With one or no candidate both slots hold the same team, so the loop condition
               // forces another draw.
               if(count > 1) {
                  int first = randomRange(0, count - 1);
                  gridRow = candidates[first][0];
                  gridCol = candidates[first][1];
                  matchTeams[0] = teamGrid[gridRow][gridCol];
                  int second = randomRange(0, count - 1);
                  // Equal picks move the second to the next candidate, wrapping: with count 5, 4
                  // and 4 become 4 and 0.
                  if(first == second) {
                     second = (second + 1) % count;
                  }

                  matchTeams[1] = teamGrid[candidates[second][0]][candidates[second][1]];
               }

               loadLevel(0, matchTeams[0], 0);
               loadLevel(1, matchTeams[1], 1);
               kitVariant = 1;
               // kitColors is compared only after both loads.
               if(kitColors[0] == kitColors[1]) {
                  // same kit colours: the second team switches kits
                  kitVariant = 0;
                  loadLevel(1, matchTeams[1], 0);
               }

               teamSlot = 1;
            } while(matchTeams[0] == matchTeams[1] || isUnlocked(matchTeams[0]) || isUnlocked(matchTeams[1]));

            return;
         }

         matchTeams[0] = matchTeams[1] = teamGrid[gridRow][gridCol];
         loadLevel(teamSlot, matchTeams[0], 0);
         return;
      }

      if(newState != 124 && newState != 53 && newState != 139) {
         if(newState == 112) {
            try {
               // Deletion failures, such as a missing store, are ignored. State 112 leaves
               // saveStatus alone, while 113 sets it to 2.
               RecordStore.deleteRecordStore("cl_sav" + competitionId);
            } catch (Exception ex) {
               ;
            }

            return;
         }

         if(newState == 106 && matchPhase != 1) {
            statsPage = 0;
            int eventCount = goalEventCount;

            // each goal record takes six bytes; count goals and assists per player
            for(int i = 0; i < eventCount; ++i) {
               if(goalEvents[i * 6] == goalEvents[i * 6 + 2] && goalEvents[i * 6 + 1] < 11 && goalEvents[i * 6 + 5] < 11) {
                  if(goalEvents[i * 6] == 0) {
                     if(careerMode != 0) {
                        ++seasonGoalsFor;
                        ++seasonGoals[goalEvents[i * 6 + 1]];
                        if(goalEvents[i * 6 + 5] != -1 && goalEvents[i * 6 + 5] != 0) {
                           ++seasonAssists[goalEvents[i * 6 + 5]];
                        }
                     }

                     ++Team.home.players[goalEvents[i * 6 + 1]].goals;
                     if(goalEvents[i * 6 + 5] != -1 && goalEvents[i * 6 + 5] != 0) {
                        ++Team.home.players[goalEvents[i * 6 + 5]].assists;
                     }
                  } else {
                     if(careerMode != 0) {
                        ++seasonGoalsAgainst;
                     }

                     ++Team.away.players[goalEvents[i * 6 + 1]].goals;
                     if(goalEvents[i * 6 + 5] != -1 && goalEvents[i * 6 + 5] != 0) {
                        ++Team.away.players[goalEvents[i * 6 + 5]].assists;
                     }
                  }
               }
            }

            // player ratings, kept between 3 and 10
            for(int side = 0; side < 2; ++side) {
               for(int i = 0; i < 11; ++i) {
                  Team team = side == 0?Team.home:Team.away;
                  // Half the match length scales the stat bonuses. A length of 10 gives divisor 5,
                  // so every 15 passes, 20 tackles or 10 shots adds a point. matchLengths entries
                  // below 2 make the divisor 0 and the division throws.
                  int divisor = matchLengths[matchLengthIndex] / 2;
                  // Goals and assists add half, rounded up: 1 gives 1, 2 gives 1, 3 gives 2. The
                  // last term adds 1 for the winning side and subtracts 1 for the losing side.
                  team.players[i].rating = 6 + 0 / (divisor * 3) + team.players[i].passes / (divisor * 3) + team.players[i].tackles / (divisor * 4) + team.players[i].shots / (divisor * 2) + (team.players[i].goals + 1) / 2 + (team.players[i].assists + 1) / 2 + (team == Team.home?1:-1) * (Team.home.goals > Team.away.goals?1:(Team.home.goals < Team.away.goals?-1:0));
                  if(team.players[i].rating < 3) {
                     team.players[i].rating = 3;
                  } else if(team.players[i].rating > 10) {
                     team.players[i].rating = 10;
                  }

                  if(careerMode != 0 && side == 0) {
                     // Running average scaled by 100: a rating of 8 after two games averaging 650
                     // gives (800 + 1300) / 3 = 700. gamesPlayed must still hold the count before
                     // this match.
                     seasonRatings[i] = (short)((team.players[i].rating * 100 + seasonRatings[i] * gamesPlayed) / (gamesPlayed + 1));
                  }
               }
            }

            // Morale is 7 after a win, 6 after a draw and 5 after a loss.
            teamMorale = 6 + (Team.home.goals > Team.away.goals?1:(Team.home.goals < Team.away.goals?-1:0));
            return;
         }

         if(newState == 114 || newState == 126) {
            // The save on state 114 is skipped after game 7 in competitions 0 to 2.
            if(newState == 114 && (gamesPlayed != 7 || competitionId > 2)) {
               syncSave(true, "cl_sav" + competitionId);
            }

            // leagueProgress packs the round into its upper bits: career mode 1 uses four steps
            // per round (>> 2), otherwise 16 (>> 4), with the low four bits as roundIndex. For
            // example, 37 gives round 2 and index 5.
            if(careerMode == 1) {
               menuIndex = currentRound = leagueProgress >> 2;
            } else {
               menuIndex = currentRound = leagueProgress >> 4;
               roundIndex = (gamesPlayed == 0?leagueProgress:savedProgress) % 16;
            }

            buildSortedEntries();
            tableScroll = 0;
            return;
         }

         if(newState == 101) {
            quickMatch = false;
            teamPlayerNames = null;
            teamPlayerNames = new String[2][16];
            menuIndex = 0;
            penaltyMode = false;
            careerMode = 0;
            Team.startSide = 0;
            Team.otherSide = 1;
            careerActive = false;
            gamesPlayed = 0;
            matchType = 0;
            subMenuIndex = 0;
            menuOffset = 0;
            return;
         }

         if(newState == 146) {
            menuImage = null;
            menuBackground = null;
            menuIndex = 0;
            penaltyMode = false;
            careerMode = 0;
            Team.startSide = 0;
            Team.otherSide = 1;
            return;
         }

         if(newState == 3) {
            menuIndex = 0;
            menuOffset = 0;
            subMenuIndex = 0;
            scrollY = 0;
            introStep = 3;
            return;
         }

         if(newState == 130) {
            creditsScroll = 0;
            return;
         }

         if(newState == 125) {
            if(fixtureCount == 0) {
               Utils.showPopup(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
               return;
            }

            menuIndex = fixtureCount;
            // fixtureList holds two bytes per fixture; this reads the second byte of entry
            // fixtureCount, e.g. byte 7 for count 3.
            loadLevel(0, fixtureList[(menuIndex << 1) + 1], 0);
            return;
         }

         if(newState == 104 && careerMode != 0) {
            kitVariant = 0;
            // kitVariant is 0 here, so both teams load variant 0 first, and only the second team
            // switches to 1 on a colour clash.
            loadLevel(0, leagueSlots[matchTeams[0]], kitVariant / 2);
            loadLevel(1, leagueSlots[matchTeams[1]], kitVariant % 2);
            if(kitColors[0] == kitColors[1]) {
               kitVariant = 1;
               loadLevel(1, leagueSlots[matchTeams[1]], 1);
            }

            return;
         }

         if(newState == 102 || newState == 120) {
            syncGame(false);
            return;
         }

         if(newState == 110) {
            saveRequested = false;
            syncSave(false, "cl_sav" + competitionId);
            if(careerActive && gamesPlayed >= 0) {
               menuIndex = 1;
            }

            return;
         }

         if(newState == 105 || newState == 51 || newState == 109) {
            redrawMenu = true;
            return;
         }

         if(newState == 113) {
            try {
               RecordStore.deleteRecordStore("cl_sav" + competitionId);
            } catch (Exception ex) {
               ;
            }

            saveStatus = 2;
         }

         return;
      }

      menuIndex = 1;
   }

   private static boolean hasRedCard(int mode, int competition) {
      // syncRedCards(false, ...) runs before the scan, which checks home slots 0 to 10 for
      // cardState 2.
      syncRedCards(false, mode, competition);

      for(int i = 0; i < 11; ++i) {
         if(Team.home.players[i].cardState == 2) {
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
            cardCounts[i + block * 11] = 0;
            if(Team.home.players[i].cardState == 2) {
               Team.home.players[i].cardState = 0;
            }
         }
      }

   }

   private static void resetMatchState() {
      Team.home.side = 0;
      Team.away.side = 1;
      // matchType 3 starts the home team on side 1; matchType 2 applies the custom tactics.
      if(matchType == 3) {
         Team.home.side = 1;
      } else if(matchType == 2) {
         Team.home.tacticA = customTacticA;
         Team.home.tacticB = customTacticB;
      }

      Team.activeSide = Team.startSide = playerIsHome?0:1;
      Team.otherSide = 1 - Team.startSide;
      Team.home.human = playerIsHome;
      Team.away.human = !playerIsHome;
      Team.hasTarget = false;
      Team.heldInput = 0;

      for(int i = 0; i < 12; ++i) {
         matchStats[0][i] = 0;
         matchStats[1][i] = 0;
      }

      // The finished match's score must be copied into firstLegGoalsA/B before the goals are
      // zeroed. Reversing the order would make every first leg read 0-0.
      firstLegGoalsA = Team.home.goals;
      firstLegGoalsB = Team.away.goals;
      Team.home.goals = 0;
      Team.away.goals = 0;
      goalEventCount = 0;
      Team.lastEvent = null;
      Team.pendingEvent = null;
      Player.selected = null;
      Team.focusSlot = -1;

      for(int side = 0; side < 2; ++side) {
         for(int i = 0; i < 11; ++i) {
            Team.teams[side].players[i].clampMinSpeed(0);
            Team.teams[side].players[i].inBoostZone();
            Team.teams[side].players[i].actionTimer = 0;
         }
      }

   }

   private static void startMatch() {
      resetMatchState();
      periodStats = new int[5];
      matchClock = 0L;
      pauseClock = 0L;
      rewardPending = true;

      for(int i = 0; i < 2; ++i) {
         Team.teams[i].shotCount = 0;
         Team.teams[i].cornerCount = 0;
      }

      Team.inputLocked = false;
      // Difficulty 0 or 1 starts the turn timer at -2, higher levels at -1.
      Team.turnTimer = difficulty < 2?-2:-1;
      if(matchType == 4) {
         Actor.setOrigin(83968, 0);
         updateHud(true);
         Team.pickedA = 0;
      } else {
         if(matchType != 2 && matchType != 6) {
            Team.clearTurnData();
            Team.pickedA = -1;
            Team.pickedB = -1;
            if(quickMatch) {
               // In a quick match the active resource is released before System.gc() so it can be
               // collected.
               if(Actor.active != null && Actor.active.resource != null) {
                  Actor.active.resource.release();
               }

               System.gc();
               Team.startPhase(2, Team.activeSide, 0, 1536);
            } else if(!penaltyMode) {
               placeCamera(true, 598, 140, 0, -1);
               updateHud(true);
               initCamera(0, 2);
               Team.startPhase(11, Team.activeSide, 0, 1536);
               Actor.setOrigin(0, 0);
            } else {
               Team.humanFirst = false;
               Team.pickedSlot = 0;
               // Subtraction binds before the shift, so this is (528 - viewOffset) * 256;
               // viewOffset 48 gives 122880.
               moveCamera(528 - viewOffset << 8, 0, 0);
               placeCamera(true, focusX, focusY, 0, -1);
               updateHud(true);
            }

            // line both teams up at their start positions
            for(int i = 0; i < 11; ++i) {
               Player player = playerIsHome?Team.home.players[i]:Team.away.players[i];
               // All eleven of a side share one spot. The two lines stay 2560 apart in either
               // layout: -1280 against 1280, or 1280 against 3840.
               player.posX = pitchLayouts[pitchIndex] == 0?-1280:1280;
               player.posY = pitchLayouts[pitchIndex] == 0?-106496:-103936;
               player.facing = pitchLayouts[pitchIndex] == 0?4:5;
               player.resetAction(true);
               player.blocked2 = false;
               Player opponent = playerIsHome?Team.away.players[i]:Team.home.players[i];
               opponent.posX = pitchLayouts[pitchIndex] == 0?1280:3840;
               opponent.posY = pitchLayouts[pitchIndex] == 0?-106496:-103936;
               opponent.facing = pitchLayouts[pitchIndex] == 0?4:5;
               opponent.resetAction(true);
               opponent.blocked2 = false;
            }
         } else if(careerMode == 1 && competitionId == 0) {
            Team.startPhase(2, 0, 0, 1536);
         } else {
            Team.startPhase(2, Team.activeSide, 0, 1536);
         }

         matchPhase = 0;
         resetTurn();
         resetView();
         Actor leftGoal = Actor.leftGoal;
         leftGoal.setAnimation(pitchLayouts[pitchIndex] == 0?2:3, false);
         leftGoal.posX = pitchLayouts[pitchIndex] == 0?-8960:-147968;
         leftGoal.posY = pitchLayouts[pitchIndex] == 0?-89088:-75776;
         // Each goal copies focusX/focusY right after moveCamera for that goal, so the move must
         // precede the copy.
         moveCamera(leftGoal.posX, leftGoal.posY, 0);
         leftGoal.targetX = focusX;
         leftGoal.targetY = focusY;
         Actor rightGoal = Actor.rightGoal;
         rightGoal.setAnimation(pitchLayouts[pitchIndex] == 0?0:1, false);
         rightGoal.posX = pitchLayouts[pitchIndex] == 0?7680:-133888;
         rightGoal.posY = pitchLayouts[pitchIndex] == 0?-89088:-91136;
         moveCamera(rightGoal.posX, rightGoal.posY, 0);
         rightGoal.targetX = focusX;
         rightGoal.targetY = focusY;
      }

      // This runs after the branch above, so penalty mode always ends with matchPhase 99 even
      // where that branch set 0.
      if(penaltyMode) {
         matchPhase = 99;
         Team.endCount = 0;
         Team.activeSide = 0;
         Team.home.human = true;
         Team.away.human = false;
         Actor.setOrigin(528 - viewOffset << 8, 256);
         updateHud(true);
         // Same as the origin above, shifted one unit further: (529 - viewOffset) << 8.
         Team.startPhase(8, Team.activeSide, 528 - viewOffset + 1 << 8, 1024);
      }

      replayFrame = 0;
      replayLength = 0;
      replayPaused = false;
      replayActive = false;
      if((matchType == 0 || matchType == 3) && !penaltyMode && !quickMatch) {
         // Replay entries are four ints apart, with -1 in the first marking an empty slot. Ten
         // slots need at least 37 entries.
         for(int i = 0; i < 10; ++i) {
            replayEvents[i << 2] = -1;
         }

         for(int i = 0; i < 11; ++i) {
            Team.home.players[i].markTarget = -1;
            Team.away.players[i].markTarget = -1;
         }
      }

   }

   public static void endMatch() {
      setMode(5);
      updatePointer(pointerX, pointerY);
      clearEffects();
      setPaused(false, false);
      matchFinished = true;
      Player.lastActionTime = 0L;
      Player.actionCount = 0;
      if(careerMode == 1 || careerMode == 2) {
         for(int i = 0; i < 5; ++i) {
            cupProgress[i] = 0;
         }
      }

      for(int i = 0; i < 16; ++i) {
         setPlayerFlag(0, i);
         if(i < 11) {
            if(careerMode != 1 && careerMode != 2) {
               Team.away.players[i].cardState = 0;
               Team.home.players[i].cardState = 0;
            } else {
               // in a career only red cards carry over to the next match
               if(Team.home.players[i].cardState == 1) {
                  Team.home.players[i].cardState = 0;
               }

               Team.away.players[i].cardState = 0;
            }

            Team.home.players[i].clampMinSpeed(0);
            Team.away.players[i].clampMinSpeed(0);
         }
      }

      selectedPlayer = -1;
      if(stageIndex == 5 && isPlayerAhead()) {
         toggleAchievement(0);
      }

      int last = 6 * (Team.home.goals + Team.away.goals);

      for(int i = 0; i <= last; ++i) {
         if(goalEvents[i * 6 + 2] == 0) {
            for(int j = 0; j < 16; ++j) {
               // playerData holds 13 bytes per player; byte 8 is matched against the scorer byte.
               if(goalEvents[i * 6 + 1] == playerData[j * 13 + 8]) {
                  if(j < 17) {
                     goalCounts[j] = goalCounts[j] + 1;
                  }
                  break;
               }
            }
         }
      }

      int hatTrick = 0;

      // Three or more goals by any of entries 1 to 16 triggers achievement 2.
      for(int j = 1; j < 17; ++j) {
         if(goalCounts[j] > 2) {
            hatTrick = 1;
         }
      }

      if(hatTrick != 0) {
         toggleAchievement(2);
      }

      phaseTimer = 0;
      endTimer = 0;
   }

   public static boolean isMatchOver() {
      boolean over = false;
      if(matchPhase == 2) {
         // After phase 2 the match ends unless extra time is on and the tie is still open. In one
         // leg the tie is open while the score is level. Over two legs it is open when this leg
         // mirrors the first exactly (away equals firstLegGoalsA, home equals firstLegGoalsB),
         // e.g. 2-1 then 1-2.
         over = !extraTimeEnabled || Team.home.goals != Team.away.goals && !twoLegged || twoLegged && (Team.away.goals != firstLegGoalsA || Team.home.goals != firstLegGoalsB);
      } else if(matchPhase == 4) {
         over = !penaltiesEnabled || Team.home.goals != Team.away.goals && !twoLegged || twoLegged && (Team.away.goals != firstLegGoalsA || Team.home.goals != firstLegGoalsB);
      } else if(matchPhase == 99) {
         over = true;
      } else if(matchPhase == 100) {
         over = true;
      }

      return over;
   }

   public static void onPeriodEnd() {
      if(isMatchOver()) {
         for(int i = 0; i < 16; ++i) {
            // Yellow cards (state 1) are cleared once the match is over.
            if(i < 11 && Team.home.players[i].cardState == 1) {
               Team.home.players[i].cardState = 0;
            }
         }

         // rewardPending limits the cash reward to once per match: 200 for a win, 100 for a draw,
         // 50 for a loss.
         if(rewardPending) {
            if(Team.home.goals > Team.away.goals) {
               cashReward = 200;
            } else if(Team.home.goals < Team.away.goals) {
               cashReward = 50;
            } else {
               cashReward = 100;
            }

            cash += cashReward;
            syncCash(true);
            rewardPending = false;
         }

         if(careerMode == 1 || careerMode == 2) {
            syncRedCards(true, careerMode, competitionId);
         }

         if(matchStats[playerIsHome?Team.startSide:Team.otherSide][4] == 0) {
            toggleAchievement(1);
         }

         resultShown = true;
         // State 139 skips endMatch.
         if(gameState != 139) {
            endMatch();
         }

         nextState = 106;
         // matchesPlayed stops at 255.
         if(matchesPlayed < 255) {
            ++matchesPlayed;
         }
      } else if(matchPhase == 4) {
         matchPhase = 99;
         Team.endCount = 0;
         Team.activeSide = 0;
         Team.home.human = true;
         Team.away.human = false;
         Team.startPhase(8, Team.activeSide, kickoffLine << 8, 0);
      } else if(matchPhase == 1) {
         playSound(14);
         setState(106);
         setMode(2);
      } else {
         // A finished period that doesn't end the match swaps the kicking side and which team is
         // human.
         Team.activeSide = 1 - Team.activeSide;
         Team.home.human = !Team.home.human;
         Team.away.human = !Team.away.human;
         Team.startPhase(2, Team.activeSide, 0, 1536);
         resetTurn();
      }

      // The song is stopped when the player isn't ready or it isn't a music track; failures to
      // stop are ignored.
      if(!isReady() || !isMusicType(currentSong)) {
         try {
            stopSong();
         } catch (Exception ex) {
            ;
         }
      }

   }

   public static boolean isPlayerAhead() {
      if(matchPhase == 99) {
         if(twoLegged) {
            // In phase 99 a level aggregate or score never counts as ahead.
            return Team.home.goals + firstLegGoalsA > Team.away.goals + firstLegGoalsB;
         }

         return Team.home.goals > Team.away.goals;
      } else {
         // Outside phase 99 a two-legged tie is decided on aggregate. A level aggregate goes to
         // the player if firstLegGoalsA beats this leg's away goals (player at home) or this leg's
         // home goals beat firstLegGoalsB (player away). For example, 2-3 then 2-1 at home gives
         // 4-4, and 2 > 1, so the player is ahead.
         return !twoLegged && Team.home.goals > Team.away.goals || twoLegged && (Team.home.goals + firstLegGoalsA > Team.away.goals + firstLegGoalsB || Team.home.goals + firstLegGoalsA == Team.away.goals + firstLegGoalsB && (playerIsHome && firstLegGoalsA > Team.away.goals || !playerIsHome && Team.home.goals > firstLegGoalsB));
      }
   }

}
