// This class is used to track the state of a team unit.
public final class Unit extends Actor {
  public GameState player2;
  public GameState army;
  public int slot;
  public int aimAngle;
  public int cell;
  public int attackRange2;
  private int sprintSpeed;
  public int guardX;
  public int bias;
  public int idleTimer;
  public int priority;
  public boolean moved;
  public boolean armed;
  public byte flags = 0;
  public int waitTicks;
  public int heading;
  public int distance;
  public int prevLastX;
  public int lastStandIdx;
  public int lastY;
  private int cooldown2;
  public int blockTotal;
  private long lastTime;
  private static boolean debugMode2;
  public int actionState;
  public int actionPhase;
  // facing direction (0-7)
  public int facing;
  protected int desiredDir;
  public int pathStep2 = -1;
  public int followIndex;
  public int requestedKick;
  private boolean hasOrders;
  public boolean tall;
  private int kickX;
  private int kickY;
  private int cooldown;
  private int kickHeight;
  public static Unit focused = null;
  private static boolean debugMode;
  public static int cursorX;
  public static int cursorY;
  public static int cursorTile;
  private static int attackMode;
  public boolean aggressive;
  public static int globalRound;
  private static long lastSeenTime = -1;
  public static Unit activeUnit;
  public static Unit commander;
  public int action;
  public static int offsetX;
  public static int offsetY;
  public int role;

  // Moves the player along with this unit during its current action and starts
  // the follow-up mode when the action's animation ends.
  private void chaseLeader() {
    int seqLength = getSequenceLength();
    int n2 = GameCanvas.approxDistance(player.prevX - worldX, player.prevY - worldY);
    // A closer previous position pulls the player back and stores the new distance and heading.
    // Only actionState 4 on the ground pushes the player along facing instead.
    if (distance > n2) {
      if (actionState != 4 || player2.airborne) {
        player.worldX = player.prevX;
        player.worldY = player.prevY;
        distance = n2;
        heading = angleSector(player.prevX - worldX, player.prevY - worldY);
      } else {
        setDirVelocity(2816, facing);
        if (GameState.grounded == 0) {
          player.worldX = worldX + offsetX;
          player.worldY = worldY + offsetY;
        }
      }
    }
    if (action == 13 || action == 47) {
      int n3 = action == 13 ? 6400 : 7168;
      if (sequenceStep < seqLength) {
        // worldZ eases from dashTime toward n3 as the sequence advances, by integer division. For
        // example, with seqLength 4, frameTicks 0, n3 6400 and dashTime 10400, step 0 gives 6400 +
        // 4000*4/5 = 9600 and step 3 gives 6400 + 4000*1/5 = 7200.
        player.worldZ = n3 + (kickHeight - n3) * (seqLength + 1 - sequenceStep - frameTicks - 1) / (seqLength + 1);
        if (distance < 2048) {
          setDirVelocity(2048, facing);
          player.worldX = worldX + offsetX;
          player.worldY = worldY + offsetY;
        }
      } else {
        setDirVelocity(2048, facing);
        player.worldZ = n3;
        player.worldX = worldX + offsetX;
        player.worldY = worldY + offsetY;
      }
    } else if (distance < 2048 && Math.abs(wrapDelta(facing, heading)) <= 1) {
      setDirVelocity(2048, facing);
      player.worldX = worldX + offsetX;
      player.worldY = worldY + offsetY;
    }
    int n4;
    // the action ends on the last frame of the animation sequence
    if ((n4 = animation.seqEntries[(animation.seqOffset[frame] + sequenceStep) * 5 + 1] & 0xFF) > 1
            && sequenceStep == seqLength - 1
            && frameTicks == n4 - 1
        || n4 == 1 && sequenceStep == seqLength - 1
        || n4 == 1 && sequenceStep == seqLength) {
      if (player2.playerKind == 0 && army.airborne) {
        GameCanvas.isNewRecord = true;
        Actor.cannon.setAnimation(12, true);
      }
      // A combo above 4 releases the grounded state and the jump lock.
      if (GameState.grounded != 0 && GameState.comboCount > 4) {
        GameState.grounded = 0;
        GameState.jumpLocked = false;
      }
      if (Actor.flagB && GameState.activeUnit == this) {
        deactivate();
        Actor.flagB = false;
        // worldY is kept within ±86015.
        player.worldY = GameCanvas.clamp(player.worldY, -86015, 86015);
        player.worldZ = 8448;
        if (actionState == 3) {
          Actor.setMode(0, kickX, kickY, 0, -1, -1);
          GameCanvas.incrementCounter(player2.teamId, 10);
        }
      } else if (action == 13) {
        deactivate();
        if (actionState == 2 || actionState == 3) {
          Actor.setMode(0, kickX, kickY, 0, -1, -1);
          GameCanvas.incrementCounter(player2.teamId, 10);
          GameCanvas.playSong(1);
        } else if (actionState == 4) {
          if (player2.playerKind == 0) {
            GameCanvas.isNewRecord = true;
            Actor.cannon.setAnimation(5, true);
          }
          Actor.pendingBoost = cooldown2;
          Actor.setMode(2, kickX, kickY, cooldown + (player.worldZ >> 2), -1, -1);
          GameCanvas.incrementCounter(player2.teamId, 0);
          if (isPathPassable()) {
            GameCanvas.incrementCounter(player2.teamId, 1);
          }
          GameCanvas.playSong(0);
        }
      } else {
        deactivate();
        if (actionState == 2) {
          if ((flags & 8) != 0) {
            Actor.pendingBoost = 40;
          }
          Actor.setMode(0, kickX, kickY, 0, -1, -1);
          GameCanvas.incrementCounter(player2.teamId, 10);
          if (commander.player2.playerKind == 0 && globalRound >= 3) {
            GameCanvas.isNewRecord = true;
            Actor.cannon.setAnimation(9, true);
          }
          GameCanvas.playSong(1);
        } else if (actionState == 3) {
          if (slot == 0) {
            if (action == 110) {
              Actor.setMode(10, kickX, kickY, cooldown, -1, -1);
            } else {
              Actor.setMode(1, kickX, kickY, cooldown, -1, -1);
            }
          } else if (pathStep2 == 4) {
            if (GameCanvas.gameState == 6 && GameState.stageId == 29) {
              GameState.roundEnded = true;
            }
            pathStep2 = -1;
            Actor.setMode(1, kickX, kickY, cooldown, -1, -1);
          } else if (player2.facingLeft ? worldX <= -32768 : worldX >= 32768) {
            Actor.setMode(1, kickX, kickY, cooldown, -1, -1);
          } else if ((flags & 2) != 0) {
            if (player2.playerKind == 0) {
              GameCanvas.isNewRecord = true;
              Actor.cannon.setAnimation(8, true);
            }
            Actor.pendingBoost = cooldown2;
            Actor.setMode(10, kickX, kickY, cooldown, 150, 0);
          } else {
            Actor.pendingBoost = cooldown2;
            Actor.setMode(10, kickX, kickY, cooldown, -1, -1);
          }
          GameCanvas.incrementCounter(player2.teamId, 10);
          if (action != 110 && action != 46) GameCanvas.playSong(1);
        } else if (actionState == 4) {
          bumpBlockCount(1);
          if (commander.player2.playerKind == 0 && GameCanvas.gameMode3 != 99) {
            if (action == 47) {
              GameCanvas.isNewRecord = true;
              Actor.cannon.setAnimation(6, true);
            } else if ((flags & 4) != 0 && globalRound >= 6) {
              GameCanvas.isNewRecord = true;
              Actor.cannon.setAnimation(2, true);
            } else if ((flags & 2) != 0 && cooldown > 0) {
              GameCanvas.isNewRecord = true;
              Actor.cannon.setAnimation(3, true);
            } else if (globalRound < 6) {
              GameCanvas.isNewRecord = true;
              Actor.cannon.setAnimation(0, true);
            } else if (player2.airborne) {
              GameCanvas.isNewRecord = true;
              Actor.cannon.setAnimation(4, true);
            } else {
              GameCanvas.isNewRecord = true;
              Actor.cannon.setAnimation(1, true);
            }
          }
          Actor.pendingBoost = cooldown2;
          // For flag 4, a kind 0 team needs aiCounter of at least 6, and a kind 1 team gets it on
          // one of two rolls.
          if ((flags & 4) != 0
              && (player2.playerKind == 0 && globalRound >= 6
                  || player2.playerKind == 1 && GameCanvas.randomRange(0, 1) == 0)) {
            Actor.setMode(9, kickX, kickY, cooldown, -1, -1);
          } else if ((flags & 2) != 0 && cooldown > 0 && GameCanvas.randomRange(0, 1) == 0) {
            Actor.setMode(2, kickX, kickY, cooldown, 150, 0);
          } else {
            Actor.setMode(2, kickX, kickY, cooldown, -1, -1);
          }
          GameCanvas.projectCoords(player.worldX, player.worldY, player.worldZ);
          Actor.tunnelExit.screenX = GameCanvas.targetX;
          Actor.tunnelExit.screenY = GameCanvas.targetY;
          if (cooldown2 == 0) GameCanvas.isRecording = true;
          Actor.tunnelExit.setAnimation(0, true);
          GameCanvas.incrementCounter(player2.teamId, 0);
          if (isPathPassable()) {
            GameCanvas.incrementCounter(player2.teamId, 1);
          }
          if (!GameCanvas.isPlaying()) GameCanvas.playSong(0);
        }
      }
      // airborne needs state 10 or 1 and a run of at least 20480, and for slot 0 the last ground
      // tile must also be past -4. It reads Actor.lastDistance, so it must stay ahead of the reset
      // below.
      player2.airborne =
          (Actor.state == 10 || Actor.state == 1)
              && Actor.lastDistance >= 20480
              && (slot != 0 || player2.toRelativeTile(player.lastGroundX) > -4);
      army.airborne = player2.airborne;
      GameState.lastTeam = player2.teamId;
      // The run distance restarts from zero for the next action.
      Actor.lastDistance = 0;
      // This runs after every cannon trigger above, so while grounded is nonzero no new-record
      // flag survives this call.
      if (GameState.grounded != 0) GameCanvas.isNewRecord = false;
    }
  }

  // Starts a challenge against the other team's active unit.
  public final void engageLeader() {
    // With no opposing active unit this returns before trackTarget and before audioDone is
    // cleared.
    if (activeUnit == null || activeUnit.player2.teamId == player2.teamId) {
      actionPhase = 0;
      return;
    } else if (slot == 0 && player2.isBlocked(worldX, worldY)) {
      facing = heading;
      desiredDir = facing;
      chooseApproach(true);
      attackMode = -2;
    } else {
      boolean bl = false;
      if (!aggressive
          && activeUnit.moveState == 1
          && isNear(activeUnit.facing, facing + 4 & 7)) {
        velX = 0;
        velY = 0;
        setAction(64);
        // In game state 6 this returns here, skipping trackTarget.
        if (GameCanvas.gameState == 6) {
          return;
        }
      } else if (GameCanvas.gameState == 6) {
      }
      if (actionState == 1
          && lastStandIdx - activeUnit.offsetY2 > 0
          && cooldown2 - activeUnit.cooldown2 > 0
          && !player2.isBlocked(worldX, worldY)) {
        setAction(16);
      } else {
        if (!Actor.freezeCamera && Actor.audioEnabled) {
          setAction(14);
        }
        setDirVelocity(sprintSpeed, heading);
        velX = offsetX;
        velY = offsetY;
        if (!Actor.freezeCamera && Actor.audioEnabled) bl = true;
        GameCanvas.incrementCounter(player2.teamId, 11);
      }
      actionState = 5;
      boolean bl2 = false;
      if (activeUnit.actionState != 0 && !aggressive) {
        // bl2 is true only when a roll from 0 to 99 beats n. With n at 100 or more it stays false,
        // so only the stance or flag 0x10 step (n = 75, 24 of 100 rolls) can set it.
        int n = 100;
        if (lastStandIdx - activeUnit.offsetY2 > 0)
          n += (lastStandIdx - activeUnit.offsetY2) * 25;
        if (activeUnit.stance == 1 || (activeUnit.flags & 0x10) != 0) n -= 25;
        if (player2.toRelativeTile(activeUnit.worldX) < -8
            && Math.abs(player2.toRelativeTile(activeUnit.worldY)) < 5)
          n += 100;
        bl2 = GameCanvas.randomRange(0, 99) > n;
      }
      // trackTarget reads debugMode to cancel an in-range hit. It is forced true when no sprint
      // action was started above.
      debugMode = bl2;
      if (!bl) debugMode = true;
      bumpBlockCount(1);
    }
    GameCanvas.audioDone = false;
    trackTarget();
  }

  // Resolves the challenge against the other team's active unit.
  private void trackTarget() {
    if (activeUnit == null || activeUnit.player2.teamId == player2.teamId) {
      actionPhase = 0;
      return;
    }
    boolean bl = false;
    if (slot == 0 && player2.isBlocked(worldX, worldY)) {
      bl = distance <= 6144;
    } else {
      facing = heading;
      // Reach is the larger of bias and 2560, and only up to height 6656.
      bl = (2560 > bias ? distance <= 2560 : distance <= bias) && player.worldZ <= 6656;
      if (bl && debugMode) {
        bl = false;
      }
      if (bl
          && GameState.stageId != 37
          && GameCanvas.approxDistance(worldX - activeUnit.worldX, worldY - activeUnit.worldY)
              < 2560
          && activeUnit.isAheadOf(worldX, worldY)
          && isNear(facing, activeUnit.facing)
          && (GameCanvas.useExtendedPalette > 1 || GameCanvas.randomRange(0, 2) == 0)) {
        // A higher blockTotal lowers the roll: above 100 by 3, above 80 by 2, above 60 by 1. For
        // example, blockTotal 90 with actionMode 0 gives 0..9 minus 2, so a kind 0 team blocks on
        // 4 of 10 rolls and a kind 1 team on 7.
        int n2 = GameCanvas.randomRange(0, 9) - (blockTotal > 100 ? 3 : (blockTotal > 80 ? 2 : (blockTotal > 60 ? 1 : 0)));
        if (GameCanvas.actionMode != 0) n2 -= 3;
        if (n2 < 5 && player2.playerKind == 1 || n2 < 2 && player2.playerKind == 0) {
          bl = false;
          activeUnit.setAction(17);
          activeUnit.velX = 0;
          activeUnit.velY = 0;
          if (activeUnit.actionState == 0 || activeUnit.actionState == 1) {
            GameState.lastTarget = activeUnit;
            GameCanvas.targetCode = GameState.lastTarget.slot;
            GameCanvas.targetCode = 0;
            GameCanvas.targetCode = GameCanvas.targetCode + (GameState.lastTarget.player2.teamId << 8) + GameState.lastTarget.slot;
          } else {
            GameState.lastTarget = null;
          }
          n2 = GameCanvas.randomRange(0, 99);
          if (player2.isSliding()) {
            if (n2 < 50) setCommand(1);
            else setCommand(0);
          } else if (n2 < 25) {
            setCommand(1);
          } else {
            setCommand(0);
          }
        }
      }
    }
    if (bl || GameCanvas.gameState == 6) {
      int n3 = 0;
      if (GameCanvas.actionMode != 0) n3 = 5;
      int n5;
      if (GameCanvas.randomRange(0, 9) <= n3) {
        activeUnit.setAction(17);
        n5 = 20;
      } else {
        activeUnit.setAction(16);
        n5 = 5;
      }
      // The charge switches to guardX whenever guardX is more than half of n5. For example, with
      // n5 20, guardX 11 gives 22 > 20 and a charge of 11, while guardX 9 keeps 20.
      if (activeUnit.player2.playerKind == 1 && activeUnit.guardX << 1 > n5)
        n5 = activeUnit.guardX;
      activeUnit.setCharge(n5);
      activeUnit.deactivate();
      if (actionState == 7) {
        activate();
        if (Math.abs(wrapDelta(facing, commander.facing)) <= 1
            && GameCanvas.randomRange(0, 9) < 2) setCommand(0);
      } else {
        Unit lc = null;
        // When facing opposite the commander, either unit is launched, with one of two rolls.
        if (facing == (commander.facing + 4 & 7)) {
          if (GameCanvas.randomRange(0, 1) == 0) {
            lc = commander;
          } else {
            lc = this;
          }
        }
        activate();
        deactivate();
        if (lc != null) {
          player.velX = 3072;
          player.velY = 3072;
          Actor.launchFromCar(lc);
        } else {
          setDirVelocity(5120, facing);
          Actor.setMode(
              5, player.worldX + offsetX, player.worldY + offsetY, 0, -1, -1);
          // Bit 0x100 is cleared from all three key masks so the same press cannot retrigger.
          GameCanvas.keysPressed &= ~0x100;
          GameCanvas.heldKeys &= ~0x100;
          GameCanvas.doubleTapKeys &= ~0x100;
        }
        focused = this;
        if (GameState.grounded == 0) pathStep2 = 1;
      }
      GameCanvas.playSong(15);
    }
  }

  // Notifies both teams when no unit is active and the commander holds this unit's slot.
  private void checkGuardOrder() {
    if (GameState.grounded != 0) return;
    if (activeUnit != null) return;
    if (commander.slot != slot) return;
    if (player2.playerKind == 0) {
      if (actionState == 5) {
        GameCanvas.isNewRecord = true;
        Actor.cannon.setAnimation(13, true);
      } else {
        GameCanvas.isNewRecord = true;
        Actor.cannon.setAnimation(14, true);
      }
    }
    player2.setTimer(20);
    army.notify(10);
  }

  // Starts a lunge toward the other team's active unit.
  private void startFlee() {
    if (activeUnit == null
        || activeUnit.player2.teamId == player2.teamId
        || action == 15) {
      actionPhase = 0;
      return;
    }
    int n = 768;
    // actionMode raises the lunge speed from 768 to 1152.
    if (GameCanvas.actionMode != 0) n = 1152;
    scaleVelocity(n, facing);
    velX = offsetX;
    velY = offsetY;
    // From actionState 0 the lunge starts at half speed.
    if (actionState == 0) {
      velX >>= 1;
      velY >>= 1;
    }
    // The acceleration opposes velocity at one twentieth of it. A velocity component under 20
    // gives zero by integer division.
    frictionX = -velX / 20;
    frictionY = -velY / 20;
    setAction(15);
    GameCanvas.incrementCounter(player2.teamId, 11);
    bumpBlockCount(1);
    GameCanvas.playSong(15);
    tryRunAttack();
  }

  // Resolves the lunge started by startFlee().
  private void tryRunAttack() {
    resetFlags();
    if (activeUnit == null || activeUnit.player2.teamId == player2.teamId) {
      actionPhase = 0;
      return;
    }
    boolean bl = false;
    bl =
        (isNear(heading, facing) && distance <= 6400 && player.worldZ <= 5120);
    if (bl
        && activeUnit.isAheadOf(worldX, worldY)
        && isNear(facing, activeUnit.facing)
        && GameState.stageId != 37
        && (GameCanvas.useExtendedPalette > 1 || GameCanvas.randomRange(0, 2) == 0)) {
      setAction(90);
      activeUnit.setAction(17);
      activeUnit.velX = 0;
      activeUnit.velY = 0;
      if (activeUnit.actionState == 0 || activeUnit.actionState == 1) {
        GameState.lastTarget = activeUnit;
        GameCanvas.targetCode = GameState.lastTarget.slot;
        GameCanvas.targetCode = 0;
        GameCanvas.targetCode = GameCanvas.targetCode + (GameState.lastTarget.player2.teamId << 8) + GameState.lastTarget.slot;
      } else {
        GameState.lastTarget = null;
      }
      int n = GameCanvas.randomRange(0, 99);
      if (player2.isSliding()) {
        if (n < 50) setCommand(2);
        else if (n < 60) setCommand(1);
        else setCommand(0);
      } else if (n < 30) {
        setCommand(2);
      } else if (n < 60) {
        setCommand(1);
      } else {
        setCommand(0);
      }
      // A block cancels the hit branch below.
      bl = false;
    }
    // In game state 6 on stage 37's neighbour 38, any distance up to 12800 forces the hit, even
    // after a block.
    if (GameCanvas.gameState == 6 && GameState.stageId == 38 && distance <= 12800) {
      bl = true;
    }
    if (bl) {
      setAction(90);
      int n3;
      if (GameCanvas.randomRange(0, 9) < 4) {
        activeUnit.setAction(17);
        n3 = 20;
      } else {
        activeUnit.setAction(16);
        n3 = 5;
      }
      activeUnit.velX >>= 1;
      activeUnit.velY >>= 1;
      Unit lc = null;
      if (!activeUnit.isAheadOf(worldX, worldY) && GameCanvas.randomRange(0, 2) == 0) {
        if (GameCanvas.randomRange(0, 1) == 0) {
          lc = activeUnit;
        } else {
          lc = this;
        }
      }
      if (activeUnit.player2.playerKind == 1 && activeUnit.guardX << 1 > n3)
        n3 = activeUnit.guardX;
      activeUnit.setCharge(n3);
      activeUnit.deactivate();
      activate();
      deactivate();
      if (lc != null) {
        player.velX = 3072;
        player.velY = 3072;
        Actor.launchFromCar(lc);
      } else {
        setDirVelocity(5120, facing);
        Actor.setMode(
            5,
            player.worldX + offsetX + velX * 6,
            player.worldY + offsetY + velY * 6,
            0,
            -1,
            -1);
      }
      focused = this;
      return;
    }
    if (resetAfterMiss) actionPhase = 0;
  }

  // Finds the nearest teammate in direction n suited to mode n2 and stores the aim
  // point in cursorX, cursorY and cursorTile. Returns whether a target was found.
  public final boolean chooseTarget(int n, int n2) {
    int n15 = 0;
    // Modes 0, 4, 9 and 7 skip teammates whose lane is blocked.
    int n3 = n2 == 0
            || n2 == 4
            || n2 == 9
            || n2 == 7
        ? 1
        : 0;
    int n4;
    int n5;
    int n6;
    int n7;
    if (n2 == 0) {
      n5 = 12288;
      n4 = 65536;
      n6 = 25600;
      n7 = 1;
    } else if (n2 == 9) {
      n5 = 12288;
      n4 = 92160;
      n6 = 25600;
      n7 = 0;
    } else if (n2 == 7) {
      n5 = 6144;
      n4 = 32768;
      n6 = 25600;
      n7 = 0;
    } else if (n2 == 8) {
      n5 = 6144;
      n4 = 131072;
      n6 = 25600;
      n7 = 0;
    } else if (n2 == 1) {
      n5 = 20480;
      n4 = 92160;
      n6 = 56320;
      n7 = 0;
    } else if (n2 == 2 || n2 == 5) {
      // Modes 2 and 5 widen the window with aiCounter, and n6 takes the midpoint before the
      // clamps. For example, aiCounter 4 gives n5 15360, n4 38400, n6 26880, and then n5 is raised
      // to 20480. Below aiCounter 2 the upper bound falls under 20480, so no teammate fits.
      n5 = 7680 * (globalRound - 2);
      n4 = n5 + 23040;
      n6 = n5 + n4 >> 1;
      if (n5 < 20480) n5 = 20480;
      if (n4 > 92160) n4 = 92160;
      n7 = 0;
    } else if (n2 == 3) {
      setDirVelocity(92160, n);
      cursorX = player.worldX + offsetX;
      cursorY = player.worldY + offsetY;
      cursorTile = -1;
      return false;
    } else if (n2 == 4) {
      n5 = 6144;
      n4 = GameState.grounded == 3 ? 65536 : 131072;
      n6 = 25600;
      n7 = 0;
    } else if (n2 == 6) {
      if (actionState == 8) {
        n5 = 76800;
        n4 = 102400;
        n6 = 89600;
      } else {
        n5 = 40960;
        n4 = 92160;
        n6 = 56320;
      }
      n7 = 0;
    } else {
      return false;
    }
    int n8 = 0;
    int n16 = -1;
    int n17 = 0;
    int n18 = 0;
    // Only slots 1 to 10 are candidates. Modes 4 and 6 read activeUnit.slot, so they need an
    // active unit.
    for (int i = 1; i < 11; ++i) {
      Unit lc;
      if (i == slot
          || (n2 == 4 || n2 == 6)
              && (activeUnit.slot == i || i == 0)
          || GameState.lastOwner == player2.teamId
              && GameState.fallback != null
              && GameState.fallback.slot == i
          || (lc = player2.units[i]).waitTicks != 0) continue;
      for (int j = 0; j < 2; ++j) {
        int n9;
        int n10;
        int n11;
        int n14;
        if (j == 0) {
          n9 = lc.worldX;
          n10 = lc.worldY;
          if (n2 == 4 || n2 == 6) {
            n11 = angleSector(n9 - worldX, n10 - worldY);
            n14 = GameCanvas.approxDistance(n9 - worldX, n10 - worldY);
          } else {
            // Outside modes 4 and 6 the teammate's own stored heading is reversed and its stored
            // distance is reused instead of measuring fresh.
            n11 = lc.heading + 4 & 7;
            n14 = lc.distance;
          }
          n15 = n14;
        } else {
          // The second candidate is the teammate's last ground point. It applies only in mode 0,
          // for curHp 2 or 3, when that point is not 0,0, and when it lies within 8192 of the
          // first candidate's distance.
          if (n7 == 0
              || lc.role != 3 && lc.role != 2
              || lc.lastGroundX == 0 && lc.lastGroundY == 0) continue;
          n9 = lc.lastGroundX;
          n10 = lc.lastGroundY;
          n11 = angleSector(n9 - player.worldX, n10 - player.worldY);
          n14 = GameCanvas.approxDistance(n9 - player.worldX, n10 - player.worldY);
          if (Math.abs(n15 - n14) > 8192) continue;
        }
        if (n3 != 0 && player2.isBlockedBy(this, n9, n10)) continue;
        if (n2 == 4 || n2 == 6) {
          if (isNear(n11, n)) {
          } else continue;
        } else if (n11 != n) continue;
        // Mode 5 records the last teammate in the right direction before the range check, as a
        // fallback when none is in range.
        if (n2 == 5) {
          n17 = n9;
          n18 = n10;
          n16 = i;
        }
        if (n14 < n5 || n14 > n4) continue;
        // Mode 9 rejects a teammate if any army unit with zero waitTicks stands within 15360 of
        // it.
        if (n2 == 9) {
          boolean bl = true;
          for (int i2 = 0; i2 < 11; ++i2) {
            int n12;
            Unit lc2 = army.units[i2];
            Actor lf = lc2;
            if (lc2.waitTicks != 0 || (n12 = GameCanvas.approxDistance(lf.worldX - lc.worldX, lf.worldY - lc.worldY)) >= 15360)
              continue;
            bl = false;
            break;
          }
          if (!bl) continue;
        }
        if (n8 != 0 && n14 >= n8) continue;
        cursorX = n9;
        cursorY = n10;
        cursorTile = i;
        n8 = n14;
      }
    }
    if (n8 == 0) {
      if (n2 == 5 && n16 != -1) {
        // Mode 5 steers toward the recorded teammate, using one sixteenth of each offset.
        setVelocity(
            n6,
            n17 - player.worldX >> 4,
            n18 - player.worldY >> 4);
        cursorX = player.worldX + offsetX;
        cursorY = player.worldY + offsetY;
        cursorTile = n16;
        return true;
      }
      setDirVelocity(n6, n);
      cursorX = player.worldX + offsetX;
      cursorY = player.worldY + offsetY;
      cursorTile = -1;
      return false;
    }
    // At the edge, the aim is redirected toward the point orientX(135168), 0 at one eighth of the
    // found distance. cursorX is then capped at 111872 on the side the team faces.
    if (isAtEdge()) {
      int n13 = angleSector(
              player2.orientX(135168) - cursorX, 0 - cursorY);
      int n14 = n8 >> 3;
      setDirVelocity(n14, n13);
      cursorX += offsetX;
      cursorY += offsetY;
      if (player2.facingLeft && cursorX > 111872) cursorX = 111872;
      else if (!player2.facingLeft && cursorX < -111872) cursorX = -111872;
    }
    return true;
  }

}
