/**
 * 继承自Actor的游戏单位类。
 */
public final class Unit extends Actor {
    public GameState player2;
    public GameState army;
    public int slot;
    public int aimAngle;
    public int cell;
    public int actionCount;
    public int hitCount;
    public int bonusCount;
    public int attackRange2;
    private int pendingIdle;
    public int dirB;
    private int pendingGuard;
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
    public int prevTileX;
    public int prevStandIdx;
    public int prevLastX;
    public int prevLastY;
    public int lastTileX;
    public int lastStandIdx;
    public int lastX;
    public int lastY;
    public int blockTotal;
    public int angle;
    public boolean arrived;
    private long lastTime;
    private static boolean debugMode2;
    public int actionState;
    public int actionPhase;
    public int facing;
    protected int desiredDir;
    private int targetX;
    private int targetY;
    private int dragMode;
    public int pathStep2 = -1;
    public int followIndex;
    public int requestedKick;
    public int requestedDirection;
    private boolean holdBack;
    private boolean isFollowing;
    private boolean isTurning;
    private boolean hasOrders;
    public boolean tall;
    public long invulnUntil;
    private int[] hitHistory = new int[6];
    private long chargeTime;
    public int lastFrame = -1;
    private long lastChargeTime = 0L;
    private int kickX;
    private int kickY;
    private int cooldown;
    public static Unit focused = null;
    private static boolean debugMode;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTile;
    protected static boolean autoFire;
    public boolean aggressive;
    public static Unit playerRef;
    public static int globalTurn;
    public static int globalRound;
    private static int nextId;
    public static long elapsed;
    private static long lastSeenTime = -1L;
    public static int lastAction = -1;
    private static int lastFacing;
    private int frame2 = 0;
    public boolean blocked2;
    private boolean returning;
    boolean isHeld;
    private static int modeAttack = 1;
    private static int modeRetreat = 2;
    public boolean canRetreat;
    public static Unit activeUnit;
    public static Unit commander;
    public static Unit bottomTarget;
    public static int activeTicks;
    private static int counter;
    public boolean isFast;
    public static Unit[] playerSprites = new Unit[2];
    private boolean dirty;
    public int action;
    public static int offsetX;
    public static int offsetY;
    public int idleCounter;
    private byte[] cellRenderLayer = new byte[32];
    private int frameCounter;
    private int animSpeed;
    private boolean oneShot;
    public int animFrame;

    /** 每帧更新单位（输入/移動/攻撃） */
    public final void update() {
        if (waitTicks != 0) {
            return;
        }
        // In game state 6, team 0 units stay idle and skip everything else in these cases: on
        // stage 40 unless 2048 is held, on stage 16 for every unit but playerRef, and on stage 14
        // for non-player units while selection is -1.
        if (GameCanvas.gameState == 6 && player2.teamId == 0 && (GameState.stage == 40 && !GameCanvas.isHeld(2048)
                || GameState.stage == 16 && this != playerRef
                || GameState.stage == 14 && this != playerRef && GameState.selection == -1)) {
            idle();
            return;
        }
        // On stage 29, the first home member walks to a point computed from the player's position.
        // This happens when another unit is active and the player stands inside the away team's
        // area.
        if (GameCanvas.gameState == 6 && GameState.stage == 29 && this == GameState.homeTeam.members[0] && activeUnit != null
                && this != activeUnit && GameState.awayTeam.contains(Actor.player.worldX, Actor.player.worldY)) {
            GameState.computePoint(60, 135168, 0, Actor.player.worldX, Actor.player.worldY);
            moveTo(GameState.resultX, GameState.resultY, false);
        }

        // 残影记录: 4项, 每项8字节
        final Unit u = this;
        // In action mode 2, action 15 records an entry every tick. Otherwise, and in mode 1, an
        // entry is recorded only on every fourth pass while the unit has velocity. animSpeed is
        // bumped whenever the modulo test is reached, even if the velocity test then fails.
        if (GameCanvas.actionMode == 2) {
            if (u.action == 15) {
                // Each trail entry is 8 bytes, so frameCounter 0..3 gives offsets 0, 8, 16, 24 in
                // the 32-byte frameData. The layout is: sheet 10, sequence, that sequence's frame,
                // 0, then screen X and screen Y as little-endian 16-bit pairs. For example,
                // targetX 300 is stored as 44 followed by 1.
                int base = u.frameCounter << 3;
                u.cellRenderLayer[base] = 10;
                int seq;
                // Facing 4 uses sequence 3, facings 2, 3 and 7 use sequence 4, and every other
                // facing uses sequence 2.
                if (u.facing == 4) {
                    seq = 3;
                } else if (u.facing != 2 && u.facing != 3 && u.facing != 7) {
                    seq = 2;
                } else {
                    seq = 4;
                }
                u.cellRenderLayer[base + 1] = (byte) seq;
                u.cellRenderLayer[base + 2] = (byte) SpriteSheet.instances[10].seqFrame[seq];
                u.cellRenderLayer[base + 3] = 0;
                // projectCoords leaves its result in the shared GameCanvas.targetX/targetY, so
                // they are read right after the call.
                GameCanvas.projectCoords(u.worldX, u.worldY, u.worldZ);
                u.cellRenderLayer[base + 4] = (byte) GameCanvas.targetX;
                u.cellRenderLayer[base + 4 + 1] = (byte) (GameCanvas.targetX >> 8);
                u.cellRenderLayer[base + 6] = (byte) GameCanvas.targetY;
                u.cellRenderLayer[base + 6 + 1] = (byte) (GameCanvas.targetY >> 8);
                // The entries form a ring of four, so the fifth record overwrites the first.
                u.frameCounter = (u.frameCounter + 1) % 4;
            } else if (u.animSpeed++ % 4 == 0 && (u.velX != 0 || u.velY != 0)) {
                int base = u.frameCounter << 3;
                u.cellRenderLayer[base] = 10;
                u.cellRenderLayer[base + 1] = 6;
                u.cellRenderLayer[base + 2] = (byte) SpriteSheet.instances[10].seqFrame[6];
                u.cellRenderLayer[base + 3] = 0;
                GameCanvas.projectCoords(u.worldX, u.worldY, u.worldZ);
                u.cellRenderLayer[base + 4] = (byte) GameCanvas.targetX;
                u.cellRenderLayer[base + 4 + 1] = (byte) (GameCanvas.targetX >> 8);
                u.cellRenderLayer[base + 6] = (byte) GameCanvas.targetY;
                u.cellRenderLayer[base + 6 + 1] = (byte) (GameCanvas.targetY >> 8);
                u.frameCounter = (u.frameCounter + 1) % 4;
            }
        } else if (GameCanvas.actionMode == 1 && u.animSpeed++ % 4 == 0 && (u.velX != 0 || u.velY != 0)) {
            int base = u.frameCounter << 3;
            u.cellRenderLayer[base] = 10;
            u.cellRenderLayer[base + 1] = 0;
            u.cellRenderLayer[base + 2] = (byte) SpriteSheet.instances[10].seqFrame[0];
            u.cellRenderLayer[base + 3] = 0;
            GameCanvas.projectCoords(u.worldX, u.worldY, u.worldZ);
            u.cellRenderLayer[base + 4] = (byte) GameCanvas.targetX;
            u.cellRenderLayer[base + 4 + 1] = (byte) (GameCanvas.targetX >> 8);
            u.cellRenderLayer[base + 6] = (byte) GameCanvas.targetY;
            u.cellRenderLayer[base + 6 + 1] = (byte) (GameCanvas.targetY >> 8);
            u.frameCounter = (u.frameCounter + 1) % 4;
        }

        // 占用一个特效槽(共10个), 朝向超过4时镜像
        if (u.oneShot) {
            // gameMode serves as a ring counter over ten effect slots, 0..9, and the eleventh
            // claim reuses slot 0. Each slot holds four ints, so slot 3 starts at offset 12.
            u.animFrame = GameCanvas.gameMode++;
            if (GameCanvas.gameMode >= 10) {
                GameCanvas.gameMode = 0;
            }
            int offset = u.animFrame << 2;
            int mirror = 0;
            int dir;
            // The direction is shifted back by one, and values above 4 are folded and tagged with
            // 64. Facing 7 gives 6, stored as 2 | 64 = 66. Facing 0 gives 7, stored as 1 | 64 =
            // 65.
            if ((dir = u.facing - 1 & 7) > 4) {
                dir = 8 - dir;
                mirror = 64;
            }
            GameCanvas.effectData[offset] = dir + 0 | mirror;
            // The second int restarts at 0. While it stays below 4, the last two ints track the
            // unit's screen position, but only during action 15 or 90.
            GameCanvas.effectData[offset + 1] = 0;
            // Clearing the lock means a slot is claimed only once per lock.
            u.oneShot = false;
        }
        if (u.animFrame >= 0 && (u.action == 15 || u.action == 90)) {
            int offset = u.animFrame << 2;
            if (GameCanvas.effectData[offset + 1] < 4) {
                GameCanvas.projectCoords(u.worldX, u.worldY, u.worldZ);
                GameCanvas.effectData[offset + 2] = GameCanvas.targetX;
                GameCanvas.effectData[offset + 3] = GameCanvas.targetY;
            }
        }
        // Off screen, the first byte of all four entries is overwritten with -1, so none of them
        // keeps sheet 10.
        if (!u.onScreen) {
            for (int entry = 0; entry < 4; entry++) {
                u.cellRenderLayer[entry << 3] = -1;
            }
        }

        // The corner cell runs only this scripted sequence and always returns before input or
        // state handling.
        if (this == Actor.cornerCell) {
            if (GameState.phase == 2 && finished) {
                if (action == 80) {
                    setAction(7);
                    velY = 0;
                    velX = 0;
                    return;
                }
                // This flips between facings 2 and 6; any other facing becomes 2.
                if (action == 7) {
                    if (facing == 2) {
                        facing = 6;
                    } else {
                        facing = 2;
                    }
                    setAction(13);
                    // scaleVelocity leaves its result in the static offsetX/offsetY, so it is
                    // copied into velX/velY immediately.
                    scaleVelocity(256, facing);
                    velX = offsetX;
                    velY = offsetY;
                    return;
                }
            } else if (GameState.phase == 12 && frame == 200 && finished) {
                facing = 4;
                scaleVelocity(512, facing);
                velX = offsetX;
                velY = offsetY;
                setAction(1);
            }
            return;
        }

        // Input is skipped when GameState.lastInputTick equals the current tick. In game state 6,
        // only stages below 33 and stage 40 accept input.
        if (aggressive && GameState.lastInputTick != GameCanvas.tick
                && (GameCanvas.gameState != 6 || GameState.stage < 33 || GameState.stage == 40)) {
            final Unit u2 = this;
            if (GameState.mode == 0 && GameCanvas.menuState != 99 || GameState.autoPlay && GameState.phase > 4 && !GameCanvas.isHeld(3840)) {
                // A unit in a slot other than 0 is sent to (0, 0) instead of reading input while
                // the camera is frozen or the mode is 4.
                if (u2.slot != 0 && (Actor.freezeCamera || GameState.mode == 4)) {
                    u2.moveTo(0, 0, false);
                } else if (GameCanvas.gameState != 6 || GameCanvas.tick - GameState.stageStartTick >= 5L) {
                    if (u2.pathStep2 == 3 && GameCanvas.anyPressed()) {
                        u2.pathStep2 = -1;
                    }
                    // Turns 5, 2 and 3 are charges started by buttons 256, 512 and 1024.
                    // globalRound grows while the button stays held, and the action fires on
                    // release or once the round reaches 12.
                    if (globalTurn == 5) {
                        if (GameCanvas.isHeld(256) && globalRound < 12) {
                            // Turn 5 steps by 1 up to round 4 and then by 5, so the sequence runs
                            // 0, 1, 2, 3, 4, 9, 14.
                            if (globalRound <= 3) {
                                globalRound++;
                            } else {
                                globalRound += 5;
                            }
                        } else {
                            if (GameState.heading == null) {
                                u2.simulatePath(u2.desiredDir, 0);
                                if (u2.canRetreat && u2.state != 13) {
                                    u2.scaleSpeed(cursorX, cursorY, cursorTile);
                                } else {
                                    u2.requestedKick = 2;
                                }
                            } else if (u2.canRetreat && u2.state != 13) {
                                u2.scaleSpeed(GameState.aimX, GameState.aimY, GameState.heading.slot);
                                // If the heading unit is within 2048 of targetX2/targetY2, it is
                                // made idle.
                                if (GameCanvas.approxDistance(GameState.heading.worldX - u2.targetX, GameState.heading.worldY - u2.targetY) <= 2048) {
                                    GameState.heading.idle();
                                }
                            } else {
                                u2.requestedKick = 2;
                            }
                            globalTurn = 0;
                            // The 15-tick hold in elapsed is set only for turn 5 charges that
                            // reached round 3.
                            if (globalRound >= 3) {
                                elapsed = GameCanvas.tick + 15L;
                            }
                        }
                    } else if (globalTurn == 2) {
                        if (GameCanvas.isHeld(512) && globalRound < 12) {
                            // The round is capped at 12; from the starting round 4 the charge runs
                            // 4, 7, 10, 12.
                            if ((globalRound += 3) > 12) {
                                globalRound = 12;
                            }
                        } else {
                            if (!u2.simulatePath(u2.desiredDir, 2) && u2.isAtEdge()) {
                                u2.moveTowardEdge();
                            }
                            if (u2.canRetreat && u2.state != 13) {
                                if (GameCanvas.gameState == 6) {
                                    GameState.dashTriggered = true;
                                    // On stage 9, the target is computed toward away member 8,
                                    // unless that member is the active unit.
                                    if (GameState.stage == 9 && activeUnit != GameState.awayTeam.members[8]) {
                                        GameState.computePoint(100, u2.worldX, u2.worldY, GameState.awayTeam.members[8].worldX, GameState.awayTeam.members[8].worldY);
                                        u2.setMoveAction(GameState.resultX, GameState.resultY, 5120);
                                    } else if (GameState.stage != 19 && GameState.stage != 11 || !u2.isAtEdge()) {
                                        u2.setMoveAction(cursorX, cursorY, 5120);
                                    } else {
                                        u2.setMoveAction(122368, 0, 5120);
                                        GameState.exitTriggered = true;
                                    }
                                } else {
                                    u2.setMoveAction(cursorX, cursorY, 5120);
                                }
                            } else {
                                u2.requestedKick = 3;
                            }
                            globalTurn = 0;
                            elapsed = GameCanvas.tick + 15L;
                        }
                    } else if (globalTurn == 3) {
                        if (GameCanvas.isHeld(1024) && globalRound < 12) {
                            // The round is capped at 12; from 4 the charge runs 4, 6, 8, 10, 12.
                            if ((globalRound += 2) > 12) {
                                globalRound = 12;
                            }
                        } else {
                            if (u2.canRetreat && u2.state != 13) {
                                if (globalRound < 3) {
                                    u2.release(0);
                                } else {
                                    // Strength is 16640 * (round - r) / 12, with r taken from
                                    // randomRange(0, 3) and integer division. Round 12 with r = 0
                                    // gives 16640, and round 6 with r = 2 gives 5546. Below round
                                    // 3 the strength is 0.
                                    u2.release(16640 * (globalRound - GameCanvas.randomRange(0, 3)) / 12);
                                }
                            } else {
                                u2.requestedKick = 4;
                            }
                            globalTurn = 0;
                            elapsed = GameCanvas.tick + 15L;
                        }
                    } else if (globalTurn == 6) {
                        if (u2.canRetreat && nextId != -1 && globalTurn == 9) {
                            u2.setCommand(nextId);
                            if (nextId != 1) {
                                globalRound = 0;
                                globalTurn = 0;
                            } else {
                                globalTurn = 6;
                            }
                            nextId = -1;
                        } else {
                            long heldTime = GameCanvas.keyAge(2048);
                            // Turn 6 (button 2048) runs in stages. At round 2 it waits for the key
                            // to be released, then moves to round 3. At round 3, pressing 1024
                            // switches into a turn 3 charge with queuedAction 13. Holding 2048 for
                            // more than 3 ticks issues command 1 and resets the turn.
                            if (globalRound == 2) {
                                if (GameCanvas.isJustReleased(2048)) {
                                    globalRound = 3;
                                }
                            } else {
                                if (globalRound == 3 && GameCanvas.isHeld(1024)) {
                                    u2.requestedKick = 13;
                                    globalTurn = 3;
                                    globalRound = 1;
                                }
                                if (heldTime > 3L) {
                                    if (globalTurn == 9) {
                                        nextId = 1;
                                    } else {
                                        u2.setCommand(1);
                                        globalRound = 0;
                                        globalTurn = 0;
                                    }
                                }
                            }
                        }
                    } else if (!GameState.autoPlay && GameCanvas.isPressed(3840)) {
                        // This covers slot 0 in state 8 during action 107 or 108. Button 256 aims
                        // at GameState.heading when it is set, otherwise at the cursor after
                        // simulatePath with 6. Any other button uses simulatePath with 3.
                        if (u2.slot == 0 && u2.state == 8 && (u2.action == 107 || u2.action == 108)) {
                            if (GameCanvas.isPressed(256)) {
                                if (GameState.heading != null) {
                                    u2.setMoveAction(GameState.heading.worldX, GameState.heading.worldY, 5120);
                                } else {
                                    u2.simulatePath(u2.facing, 6);
                                    u2.setMoveAction(cursorX, cursorY, 5120);
                                }
                            } else {
                                u2.simulatePath(u2.facing, 3);
                                u2.setMoveAction(cursorX, cursorY, 5120);
                            }
                        } else if (!u2.isFast && u2 != bottomTarget) {
                            if (u2.canRetreat) {
                                // A press in state 13 with dragMode 2 finishes the animation and
                                // clears lastChargeTime, so state 13 stops waiting.
                                if (u2.state == 13 && u2.dragMode == 2) {
                                    u2.finished = true;
                                    u2.lastChargeTime = 0L;
                                }
                                // Charges start as follows: 256 starts turn 5 at round 0, 512
                                // starts turn 2 at 4, 1024 starts turn 3 at 4, and 2048 starts
                                // turn 6 at 2.
                                if (GameCanvas.isPressed(256)) {
                                    globalTurn = 5;
                                    globalRound = 0;
                                } else if (GameCanvas.isPressed(512)) {
                                    globalTurn = 2;
                                    globalRound = 4;
                                } else if (GameCanvas.isPressed(1024)) {
                                    globalTurn = 3;
                                    globalRound = 4;
                                } else if (GameCanvas.isPressed(2048)) {
                                    globalTurn = 6;
                                    globalRound = 2;
                                    nextId = -1;
                                }
                            } else if (activeUnit != null && u2.player2 != activeUnit.player2 || bottomTarget != null && u2.player2 != bottomTarget.player2) {
                                if (GameCanvas.isPressed(512)) {
                                    u2.player2.switchControl(true);
                                } else if (u2.army.leader.state != 8) {
                                    boolean acted = false;
                                    if (GameCanvas.isPressed(256)) {
                                        // Within 2560 the unit engages, except on stage 40;
                                        // otherwise it pursues.
                                        if (u2.distance <= 2560 && GameState.stage != 40) {
                                            acted = true;
                                            u2.engage();
                                        } else {
                                            u2.pursue(activeUnit != null ? activeUnit.slot : bottomTarget.slot);
                                        }
                                    } else if (GameCanvas.isPressed(512)) {
                                        acted = true;
                                        u2.defend();
                                    } else if (GameCanvas.isPressed(1024)) {
                                        acted = true;
                                        u2.defend();
                                    }
                                    // An order given while following a teammate (followMode 0)
                                    // ends the follow.
                                    if (acted && u2.pathStep2 == 0) {
                                        u2.stopFollowing();
                                    }
                                }
                            } else {
                                // Any press here puts the unit into follow mode 1. With
                                // controlMode 1, the buttons only queue actions and set round 6.
                                u2.pathStep2 = 1;
                                if (u2.player2.controlMode == 1) {
                                    if (GameCanvas.isPressed(256)) {
                                        u2.requestedKick = 2;
                                        globalRound = 6;
                                    } else if (GameCanvas.isPressed(512)) {
                                        u2.requestedKick = 3;
                                        globalRound = 6;
                                    } else if (GameCanvas.isPressed(1024)) {
                                        u2.requestedKick = 4;
                                        globalRound = 6;
                                    }
                                } else if (GameCanvas.isPressed(512)) {
                                    u2.player2.switchControl(true);
                                } else if (GameCanvas.isPressed(1024)) {
                                    u2.requestedKick = 4;
                                    globalRound = 6;
                                }
                            }
                        } else if (GameCanvas.isPressed(256)) {
                            if (u2.player2.controlMode == 1) {
                                globalTurn = 5;
                                globalRound = 0;
                            } else {
                                globalRound = 6;
                                u2.requestedKick = 2;
                            }
                        } else if (GameCanvas.isPressed(512)) {
                            if (u2.canRetreat) {
                                globalTurn = 2;
                                globalRound = 4;
                            } else if (u2.player2.controlMode == 1) {
                                globalRound = 6;
                                u2.requestedKick = 3;
                            } else {
                                u2.player2.switchControl(true);
                            }
                        } else if (GameCanvas.isPressed(1024)) {
                            globalTurn = 3;
                            globalRound = 4;
                        }
                    }

                    if (u2.actionPhase == 1 || u2.actionPhase == 0) {
                        final Unit unit2 = u2;
                        int delta = -1;
                        int targetDir = -1;
                        boolean released = false;
                        int padDir = -1;
                        int key = 0;
                        // 斜向键
                        while (key < 4) {
                            // Diagonal pad keys are bits 14 to 17. Key k maps to odd direction 2k
                            // + 1, so bits 14, 15, 16 and 17 give 1, 3, 5 and 7.
                            if (GameCanvas.isJustReleased(1 << key + 14)) {
                                released = true;
                                lastSeenTime = 0L;
                                break;
                            }
                            if (!GameCanvas.isHeld(1 << key + 14)) {
                                key++;
                                continue;
                            }
                            padDir = (key << 1) + 1 & 7;
                            // A diagonal one step away from the last direction used within the
                            // previous 10 ticks is ignored, except for bottomTarget.
                            if (lastAction != -1 && lastAction != padDir && unit2 != bottomTarget
                                    && Math.abs(wrapDelta(lastAction, padDir)) == 1 && GameCanvas.tick - lastSeenTime < 10L) {
                                padDir = -1;
                            }
                            break;
                        }
                        if (padDir != -1) {
                            // A diagonal two steps off the current facing turns only halfway:
                            // facing plus half of delta, wrapped to 0..7. Facing 0 with delta -2
                            // gives 7.
                            if ((delta = wrapDelta(unit2.facing, padDir)) != 2 && delta != -2) {
                                targetDir = padDir;
                            } else {
                                targetDir = unit2.facing + (delta >> 1) + 8 & 7;
                            }
                            // When a selected walking unit is asked to turn more than 2 steps, the
                            // direction is not recorded as lastAction.
                            if (unit2.canRetreat && unit2.state == 1 && Math.abs(delta) > 2) {
                                lastSeenTime = 0L;
                                lastAction = -1;
                            } else {
                                lastSeenTime = GameCanvas.tick;
                                lastAction = targetDir;
                            }
                        } else if (lastAction == -1 || unit2 == bottomTarget) {
                            // 八方向键
                            int dir = 0;
                            while (dir <= 7) {
                                if (GameCanvas.isJustReleased(1 << dir)) {
                                    released = true;
                                    globalTurn = 4;
                                    globalRound = 0;
                                    break;
                                }
                                if (GameCanvas.isHeld(1 << dir)) {
                                    targetDir = dir;
                                    // A quick tap (keyAge below holdThreshold) toward the
                                    // direction the drag turn is heading stores that direction in
                                    // delta; otherwise delta stays -1.
                                    if (dir == (unit2.facing + unit2.requestedDirection & 7) && unit2.state == 13 && unit2.dragMode == 2
                                            && GameCanvas.keyAge(1 << dir) < GameCanvas.holdThreshold) {
                                        delta = targetDir;
                                    }
                                    break;
                                }
                                dir++;
                            }
                        } else {
                            targetDir = lastAction;
                        }
                        if (targetDir != -1) {
                            if (unit2.frame2 == 0 || unit2.frame2 == 2) {
                                unit2.blocked2 = false;
                                if (unit2.lastTileX == 3 && unit2.lastY == 3 && GameCanvas.gameState != 6) {
                                    unit2.frame2 = 1;
                                }
                            }
                            // The key bit checked is one direction back, wrapped, so targetDir 0
                            // tests bit 7. For a pad key, the diagonal's own bit is tested: pad 1
                            // tests bit 14 and pad 3 tests bit 15.
                            if (GameCanvas.isFlagged(1 << (targetDir - 1 + 8 & 7))
                                    || padDir != -1 && GameCanvas.isFlagged(1 << ((padDir - 1 + 8 & 7) >> 1) + 14)) {
                                if (unit2 == bottomTarget && targetDir != unit2.facing) {
                                    unit2.holdBack = true;
                                }
                                unit2.frame2 = 1;
                                unit2.blocked2 = true;
                            }
                        }
                        // Releasing any direction key clears frame2 and blocked2.
                        if (released) {
                            unit2.frame2 = 0;
                            unit2.blocked2 = false;
                        }
                        if (unit2.pathStep2 == 0 && targetDir != -1) {
                            unit2.stopFollowing();
                        }
                        // With classifyDirection result 1 (modeAttack), the unit steps toward the
                        // key; with 2 (modeRetreat), it copies the leader's facing.
                        if (unit2.isFast && unit2.classifyDirection(targetDir) == 0) {
                            unit2.updateState(targetDir);
                        } else if (unit2.classifyDirection(targetDir) == 0 && unit2.player2.controlMode != 1 && GameCanvas.isHeld(256)
                                && !GameCanvas.isPressed(256) && !unit2.canRetreat) {
                            // Within 2560 the unit engages; with no activeUnit, it walks to the
                            // player instead.
                            if (unit2.distance < 2560 && activeUnit != null) {
                                unit2.pathStep2 = -1;
                                unit2.engage();
                            } else if (activeUnit == null) {
                                unit2.moveTo(Actor.player.worldX, Actor.player.worldY, true);
                            } else {
                                unit2.pursue(activeUnit.slot);
                            }
                        } else if (GameCanvas.isHeld(2048) && !GameCanvas.isPressed(2048) && !unit2.canRetreat) {
                            // Holding 2048 uses the unit's own bias as the engage distance, and
                            // with an active unit it delays player2 by 30720.
                            if (unit2.distance < unit2.bias && activeUnit != null) {
                                if (GameState.stage != 40) {
                                    unit2.engage();
                                }
                            } else {
                                unit2.moveTo(Actor.player.worldX, Actor.player.worldY, true);
                            }
                            if (activeUnit != null) {
                                unit2.player2.delay(30720);
                            }
                        } else if (unit2.state != 1 && unit2.state != 0 || !GameCanvas.isHeld(1024) || GameCanvas.isPressed(1024) || unit2.canRetreat) {
                            if (unit2.pathStep2 == 1) {
                                // A pending release coast cancels follow mode 1.
                                if (globalTurn == 4) {
                                    unit2.pathStep2 = -1;
                                    globalRound = 0;
                                }
                                if (targetDir != -1 && commander != unit2 && bottomTarget != unit2 && focused != unit2
                                        && unit2.classifyDirection(targetDir) == modeAttack) {
                                    unit2.requestedDirection = -1;
                                    unit2.requestedKick = -1;
                                    if (globalTurn == 4) {
                                        globalTurn = 0;
                                        globalRound = 0;
                                    }
                                    unit2.stepTo(targetDir);
                                } else if (unit2.classifyDirection(targetDir) == modeRetreat) {
                                    Unit leader;
                                    if (activeUnit != null) {
                                        leader = activeUnit;
                                    } else {
                                        leader = bottomTarget;
                                    }
                                    unit2.stepTo(leader.facing);
                                } else {
                                    unit2.moveTo(Actor.player.worldX, Actor.player.worldY, true);
                                }
                            } else if (unit2.pathStep2 == 3) {
                                if (unit2.arrived || unit2.distance < 2560) {
                                    unit2.engage();
                                    unit2.pathStep2 = -1;
                                }
                            } else if (targetDir != -1) {
                                if (unit2 == bottomTarget) {
                                    if (unit2.action == 32) {
                                        unit2.isFollowing = true;
                                    }
                                    unit2.stepTo(unit2.facing);
                                    // bottomTarget keeps moving along its current facing and
                                    // stores a different requested direction in turnOffset.
                                    if (targetDir != unit2.facing) {
                                        unit2.blocked2 = false;
                                        unit2.frame2 = 2;
                                        unit2.requestedDirection = targetDir;
                                        unit2.requestedKick = -1;
                                        unit2.pathStep2 = 1;
                                    }
                                } else if (activeUnit == null && bottomTarget == null) {
                                    if (targetDir != -1 && commander != unit2 && focused != unit2) {
                                        unit2.requestedDirection = -1;
                                        unit2.requestedKick = -1;
                                        if (globalTurn == 4) {
                                            globalTurn = 0;
                                            globalRound = 0;
                                        }
                                        unit2.stepTo(targetDir);
                                    } else {
                                        unit2.pathStep2 = 1;
                                        unit2.turnToward(targetDir);
                                    }
                                } else if (unit2.canRetreat) {
                                    unit2.isFollowing = false;
                                    int turnDelta;
                                    int abs = Math.abs(turnDelta = wrapDelta(unit2.facing, targetDir));
                                    // A walking selected unit asked to turn 3 or 4 steps stops and
                                    // is marked as returning. A turn of exactly 2 steps, outside
                                    // isInRange actions, becomes a command 2 turn using
                                    // turnOffset.
                                    if (unit2.state == 1 && abs > 1) {
                                        if (abs > 2) {
                                            globalTurn = 0;
                                            lastFacing = targetDir;
                                            unit2.resetAction(false);
                                            unit2.frame2 = 0;
                                            unit2.blocked2 = false;
                                            unit2.returning = true;
                                        } else if (abs == 2 && !isInRange(unit2.action)) {
                                            unit2.requestedDirection = turnDelta;
                                            unit2.requestedKick = -1;
                                            unit2.holdBack = false;
                                            if (globalTurn == 4) {
                                                globalTurn = 0;
                                                globalRound = 0;
                                            }
                                            unit2.setCommand(2);
                                        }
                                    } else if (unit2.state != 13) {
                                        unit2.requestedDirection = -1;
                                        unit2.requestedKick = -1;
                                        if (globalTurn == 4) {
                                            globalTurn = 0;
                                            globalRound = 0;
                                        }
                                        unit2.stepTo(targetDir);
                                    } else if (unit2.dragMode == 2) {
                                        if (abs == 4) {
                                            unit2.facing = unit2.facing + unit2.requestedDirection & 7;
                                            unit2.desiredDir = unit2.facing;
                                            unit2.finished = true;
                                            unit2.setCommand(2);
                                        } else if (delta == -1 && targetDir == (unit2.facing + unit2.requestedDirection + 8 & 7)) {
                                            unit2.dragMode = unit2.blocked2 ? 7 : 3;
                                            unit2.heading = targetDir;
                                            unit2.facing = targetDir;
                                            unit2.desiredDir = targetDir;
                                            unit2.actionPhase = 1;
                                            unit2.state = 1;
                                            Actor.hidden = false;
                                            unit2.walk();
                                        } else if (globalTurn == 4
                                                && (targetDir == (unit2.facing + unit2.requestedDirection + 8 & 7) || targetDir == (unit2.facing - unit2.requestedDirection + 8 & 7))) {
                                            unit2.requestedDirection = turnDelta;
                                            unit2.finished = true;
                                            unit2.setCommand(2);
                                        } else if (unit2.blocked2 || delta == -1) {
                                            unit2.actionPhase = 1;
                                            unit2.state = 1;
                                            unit2.setAction(1);
                                            Actor.hidden = false;
                                            unit2.finished = true;
                                            unit2.requestedDirection = -1;
                                            unit2.requestedKick = -1;
                                            unit2.holdBack = false;
                                            if (globalTurn == 4) {
                                                globalTurn = 0;
                                                globalRound = 0;
                                            }
                                            unit2.hasOrders = true;
                                            unit2.stepTo(targetDir);
                                        }
                                    } else if (abs == 1) {
                                        unit2.holdBack = true;
                                        unit2.facing = targetDir;
                                        unit2.frame2 = 1;
                                        unit2.blocked2 = true;
                                        unit2.stepTo(targetDir);
                                    }
                                } else {
                                    boolean canEngage = true;
                                    // canEngage starts true. With an active unit, it stays true
                                    // only if that unit does not face this one and faces exactly
                                    // opposite, or if the distance is within 1280 and isAligned
                                    // accepts the opposite facing.
                                    if (activeUnit != null
                                            && !(canEngage = !activeUnit.faces(unit2.worldX, unit2.worldY) && (unit2.facing + 4 & 7) == activeUnit.facing)
                                            && unit2.distance < 1280 && isAligned(unit2.facing + 4 & 7, activeUnit.facing)) {
                                        canEngage = true;
                                    }
                                    if (unit2.distance < 2560 && activeUnit != null && canEngage) {
                                        unit2.pathStep2 = -1;
                                        unit2.engage();
                                    } else if (unit2.classifyDirection(targetDir) == modeRetreat) {
                                        Unit leader;
                                        if (activeUnit != null) {
                                            leader = activeUnit;
                                        } else {
                                            leader = bottomTarget;
                                        }
                                        unit2.stepTo(leader.facing);
                                    } else if (unit2.classifyDirection(targetDir) == 0) {
                                        if (activeUnit == null) {
                                            unit2.moveTo(Actor.player.worldX, Actor.player.worldY, true);
                                        } else {
                                            unit2.pursue(activeUnit.slot);
                                        }
                                    } else {
                                        unit2.requestedDirection = -1;
                                        unit2.requestedKick = -1;
                                        if (globalTurn == 4) {
                                            globalTurn = 0;
                                            globalRound = 0;
                                        }
                                        unit2.stepTo(targetDir);
                                    }
                                }
                                // lastFacing keeps the last requested direction so the coast after
                                // release has one.
                                lastFacing = targetDir;
                            } else if (unit2.state == 1) {
                                unit2.requestedDirection = -1;
                                unit2.isTurning = false;
                                if (unit2 == bottomTarget) {
                                    unit2.stepTo(unit2.heading);
                                    unit2.blocked2 = false;
                                    unit2.frame2 = 2;
                                    if (unit2.requestedKick == -1 && !GameCanvas.isHeld(3840)) {
                                        globalRound = 6;
                                    }
                                } else if (globalTurn == 0) {
                                    if (lastFacing != -1 && unit2.canRetreat) {
                                        globalTurn = 4;
                                        globalRound = 0;
                                        unit2.stepTo(lastFacing);
                                        unit2.blocked2 = false;
                                        unit2.frame2 = 2;
                                    } else {
                                        unit2.resetAction(false);
                                        unit2.frame2 = 0;
                                        unit2.blocked2 = false;
                                    }
                                } else if (globalTurn == 4) {
                                    // The coast lasts while globalRound counts from 0 to 10; then
                                    // lastFacing is cleared and the unit stops.
                                    if (globalRound < 10) {
                                        globalRound++;
                                        unit2.stepTo(lastFacing);
                                    } else {
                                        globalTurn = 0;
                                        lastFacing = -1;
                                        unit2.resetAction(false);
                                        unit2.frame2 = 0;
                                        unit2.blocked2 = false;
                                    }
                                }
                            } else if (unit2.state == 0 && !unit2.canRetreat && !unit2.isFast && unit2.facing != unit2.heading) {
                                unit2.setFacing(-1);
                            }
                        } else if (unit2.distance < 6400 && activeUnit != null) {
                            unit2.pathStep2 = -1;
                            unit2.defend();
                        } else {
                            unit2.moveTo(Actor.player.worldX, Actor.player.worldY, true);
                        }
                    }
                }
            }
        }

        if ((GameState.mode == 5 && GameState.phase == 6 || GameState.gathering) && player2.teamId == GameState.activeTeamId && slot != 0
                && GameCanvas.showMarkers
                && (GameState.focusUnit == null || slot != GameState.focusUnit.slot) && (GameState.markedUnit == null || slot != GameState.markedUnit.slot)) {
            GameCanvas.projectCoords(worldX, worldY, 0);
            // The projected position must lie strictly within 10 of the pointer on both axes,
            // which makes a 19 by 19 box.
            if (GameCanvas.targetX < GameCanvas.pointerX + 10 && GameCanvas.targetY < GameCanvas.pointerY + 10
                    && GameCanvas.targetX > GameCanvas.pointerX - 10 && GameCanvas.targetY > GameCanvas.pointerY - 10) {
                if (GameState.mode == 5) {
                    flipX = GameState.focusUnit.worldY < 0;
                    playAnimation(GameState.focusUnit.worldY < 0 ? 198 : 199, false);
                } else if (GameState.gathering) {
                    velY = 0;
                    velX = 0;
                    looping = false;
                    GameState.gatherSlot = slot;
                    // The unit faces the focus unit. Facing 0 or anything above 4 is drawn
                    // flipped, and facings 3 to 6 use animation 199 instead of 198.
                    facing = angleSector(GameState.focusUnit.worldX - worldX, GameState.focusUnit.worldY - worldY);
                    flipX = facing > 4 || facing == 0;
                    int back;
                    if (facing > 2 && facing < 7) {
                        back = 1;
                    } else {
                        back = 0;
                    }
                    playAnimation(back + 198, false);
                }
                // States 0, 1 and 11 dispatch command 11 to pose(). targetX2/targetY2 become the
                // current spot.
                actionPhase = 11;
                targetX = worldX;
                targetY = worldY;
                dragMode = 0;
            }
        }

        // A carried unit faces the player and always returns early. Within 12800, it starts action
        // 13 if the player is above height 2560, otherwise it retires its slot at once. Finishing
        // action 13 also retires the slot.
        if (tall) {
            int dir = angleSector(Actor.player.worldX - worldX, Actor.player.worldY - worldY);
            if (facing != dir) {
                facing = dir;
                desiredDir = dir;
                idle();
            }
            if (distance < 12800) {
                if (Actor.player.worldZ > 2560) {
                    setAction(13);
                } else {
                    idleCounter = 0;
                    player2.retired[slot] = true;
                }
            }
            if (action == 13 && finished) {
                idleCounter = 0;
                player2.retired[slot] = true;
            }
            if (!GameState.quiet && GameCanvas.randomRange(0, 1) == 0 && tryEngage()) {
                attackTarget();
            }
            return;
        }
        // activeTicks counts ticks while selected; the commander adds Actor.tickCount to counter
        // instead.
        if (canRetreat) {
            activeTicks++;
        } else if (commander == this) {
            counter += Actor.tickCount;
        }
        if (pathStep2 == 0) {
            // In follow mode 0, the unit aims 2048 along the teammate's facing from that teammate.
            // Within 2560, the two swap slots and this unit heads to the home point.
            Unit mate = army.members[followIndex];
            if (GameCanvas.approxDistance(mate.worldX - worldX, mate.worldY - worldY) < 2560) {
                player2.swapMembers(slot, followIndex);
                moveTo(GameState.homeX, GameState.homeY, false);
            } else {
                offsetAlong(2048, mate.facing);
                moveTo(mate.worldX + offsetX, mate.worldY + offsetY, true);
            }
        }
        if (isFollowing && canRetreat && frame >= 126 && frame <= 129) {
            // hitHistory holds counts for the steps of frames 126 to 129. A negative next entry
            // ends the sequence, and positive counts are spent one per step back. The bounds
            // checks keep sequenceStep + 1 below 6 and sequenceStep - 1 at 0 or more.
            if (sequenceStep < hitHistory.length - 1 && hitHistory[sequenceStep + 1] < 0) {
                finished = true;
            } else if (finished) {
                if (hitHistory[sequenceStep] > 0) {
                    hitHistory[sequenceStep]--;
                    sequenceStep--;
                    finished = false;
                }
            } else if (sequenceStep > 0 && hitHistory[sequenceStep - 1] > 0) {
                hitHistory[sequenceStep - 1]--;
                sequenceStep--;
            }
        }

        switch (actionState) {
            case 0:
            case 1: {
                // An unfinished, non-looping animation can be interrupted only in these cases: by
                // evade or engage during isInRange actions, or by launch during actions 29 and 30
                // of a selected unit.
                if (!finished && !looping) {
                    if (isInRange(action)) {
                        if (shouldEvade()) {
                            evade();
                            return;
                        }
                        if (tryEngage()) {
                            attackTarget();
                            return;
                        }
                        break;
                    }
                    if (action != 29 && action != 30 || !canRetreat) {
                        break;
                    }
                    Actor.launch(this);
                    return;
                }
                if (!canRetreat && isHeld) {
                    isHeld = false;
                    invulnUntil = 0L;
                }
                if (actionPhase == 7) {
                    endTurn(false);
                    return;
                }
                final Unit unit8 = this;
                // At AI level 1 in mode 0, the unit counters or attacks a nearby (within 2560)
                // enemy activeUnit when all of these hold: the enemy has been selected longer than
                // pickByOrientation(10, 9, 7) ticks, it does not face this unit, and it is not
                // slot 0 in state 5, 7 or 8. On difficulty below 2 and without flag 0x20, the
                // facings must also line up.
                if (GameState.mode == 0 && unit8.player2.aiLevel == 1 && unit8.distance < 2560 && activeUnit != null
                        && activeUnit.player2.teamId != unit8.player2.teamId
                        && (activeUnit.slot != 0 || activeUnit.state != 8 && activeUnit.state != 7 && activeUnit.state != 5)
                        && activeTicks > GameCanvas.pickByOrientation(10, 9, 7)
                        && !activeUnit.faces(unit8.worldX, unit8.worldY)
                        ? GameCanvas.difficulty < 2 && (unit8.flags & 0x20) == 0 ? isAligned(unit8.facing + 4 & 7, activeUnit.facing) : true : false) {
                    // A counter requires all of the following: the unit is not aggressive, it is
                    // outside its own zone if it is slot 0, canCounter accepts the facings, and a
                    // random draw succeeds. Otherwise it makes a plain attack.
                    if (!aggressive && (slot != 0 || !player2.inZone(worldX, worldY)) && canCounter(facing + 4 & 7, activeUnit.facing)
                            && GameCanvas.randomRange(0, 2) < 1) {
                        counterAttack();
                        return;
                    }
                    startAttack();
                    return;
                }
                // Only the low 3 bits are compared, so desiredDir 9 matches facing 1. Evade and
                // engage are checked before turning, and bottomTarget already at its heading skips
                // the turn.
                if ((desiredDir & 7) != (facing & 7)) {
                    if (shouldEvade()) {
                        evade();
                        return;
                    }
                    if (tryEngage()) {
                        attackTarget();
                        return;
                    }
                    if (bottomTarget == this && facing == heading) {
                        break;
                    }
                    turn();
                    return;
                }
                switch (actionPhase) {
                    case 0:
                        idle();
                        break;
                    case 1:
                        walk();
                        break;
                    case 2:
                        performSkill(2, false);
                        break;
                    case 3:
                        performSkill(3, false);
                        break;
                    case 4:
                        performSkill(4, false);
                        break;
                    case 5:
                        startAttack();
                        break;
                    case 6:
                        counterAttack();
                        break;
                    case 8:
                        recover();
                        break;
                    case 11:
                        pose();
                        break;
                    case 13:
                        dash();
                        break;
                    case 15:
                        special();
                        break;
                    default:
                        break;
                }
                if (shouldEvade()) {
                    evade();
                    return;
                }
                if (tryEngage()) {
                    attackTarget();
                    return;
                }
                break;
            }
            case 2:
            case 3:
            case 4:
                if (finished) {
                    if (action == 47) {
                        land();
                        return;
                    }
                    // After the animation, a unit beyond ±86016 on Y is walked back to that line
                    // first; otherwise it recoils by half of guardX.
                    if (worldY > 86016) {
                        idle();
                        moveTo(worldX, 86016, false);
                        return;
                    }
                    if (worldY < -86016) {
                        idle();
                        moveTo(worldX, -86016, false);
                        return;
                    }
                    recoil(guardX >> 1);
                    return;
                }
                // A selected unit steers. During action 15, the animation advances from step 2 and
                // the unit moves while it has velocity.
                if (canRetreat) {
                    steer();
                    return;
                }
                if (action == 15) {
                    if (sequenceStep >= (action == 15 ? 2 : 1)) {
                        updateAnimation();
                    }
                    if (velX == 0 && velY == 0) {
                        break;
                    }
                    moveStep();
                    return;
                }
                break;
            case 5:
                if (finished) {
                    endGuard();
                    if (activeUnit != null) {
                        recoil(guardX + 2);
                        return;
                    }
                    idle();
                    return;
                }
                // Block repeats while sequenceStep is below 4. When the animation finishes, the
                // guard ends and the unit recoils by guardX + 2 if there is an active unit.
                if (sequenceStep < 4) {
                    block();
                    return;
                }
                break;
            case 6:
                if (finished) {
                    endGuard();
                    if (activeUnit != null) {
                        recoil(guardX + 2);
                        return;
                    }
                    idle();
                    return;
                }
                // Parry repeats while sequenceStep is below 3.
                if (sequenceStep < 3) {
                    parry();
                    return;
                }
                break;
            case 7:
                knockedDown();
                return;
            case 8: {
                if (!canRetreat) {
                    resetAction(false);
                }
                int pickDir = -1;
                // When several keys are pressed, the later check wins: 4 over 64, 64 over 16, and
                // 16 over 1.
                if (GameCanvas.isPressed(1)) {
                    pickDir = 1;
                }
                if (GameCanvas.isPressed(16)) {
                    pickDir = 5;
                }
                if (GameCanvas.isPressed(64)) {
                    pickDir = 7;
                }
                if (GameCanvas.isPressed(4)) {
                    pickDir = 3;
                }
                if (GameState.heading != null) {
                    // A successful path probe moves the heading to the away member at cursorTile.
                    if (pickDir != -1 && GameState.heading.simulatePath(pickDir, 4)) {
                        GameState.heading = GameState.awayTeam.members[cursorTile];
                    }
                    // markerX/markerY first take the world position, then are replaced by its
                    // screen projection.
                    GameState.markerX = GameState.heading.worldX;
                    GameState.markerY = GameState.heading.worldY;
                    GameCanvas.projectCoords(GameState.markerX, GameState.markerY, 0);
                    GameState.markerX = GameCanvas.targetX;
                    GameState.markerY = GameCanvas.targetY;
                }
                // After more than 100 selected ticks, the unit acts toward the cursor on its own.
                if (aggressive && activeTicks > 100) {
                    simulatePath(facing, 3);
                    setMoveAction(cursorX, cursorY, 5120);
                }
                if (finished) {
                    // Actions 103 and 104 lead to 107 with the camera frozen; 107 then recovers.
                    if (action != 104 && action != 103) {
                        if (action == 107) {
                            recover();
                            return;
                        }
                        if (GameCanvas.gameState == 0 && action == 108 && GameState.mode == 0 && !player2.inZone(worldX, worldY)) {
                            exit(0);
                            return;
                        }
                        // The target is copied into fallDist, goalY and cooldown before state 3
                        // begins. Closer than 102400 uses action 110, otherwise 109.
                        if (actionPhase == 3) {
                            kickX = targetX;
                            kickY = targetY;
                            cooldown = dragMode;
                            final Unit unit10 = this;
                            facing = unit10.player2.leftSide ? 2 : 6;
                            unit10.desiredDir = unit10.facing;
                            unit10.state = 3;
                            unit10.actionPhase = 3;
                            if (GameCanvas.approxDistance(unit10.targetX - unit10.worldX, unit10.targetY - unit10.worldY) < 102400) {
                                unit10.setAction(110);
                                break;
                            }
                            unit10.setAction(109);
                            return;
                        }
                        break;
                    }
                    Actor.freezeCamera = true;
                    autoFire = false;
                    setAction(107);
                    return;
                }
                break;
            }
            case 9:
                if (finished) {
                    velY = 0;
                    velX = 0;
                    if (action == 17) {
                        land();
                        return;
                    }
                    // Until chargeTime has passed, action 0 is replayed.
                    if (chargeTime <= GameCanvas.tick) {
                        if (actionPhase == 5) {
                            startAttack();
                            return;
                        }
                        idle();
                        return;
                    }
                    setAction(0);
                    return;
                }
                updateAnimation();
                return;
            case 10:
                // For actions 2 to 7, every unfinished tick pushes lastTime one tick later, which
                // extends the movement window below.
                if (action >= 2 && action <= 7) {
                    if (shouldEvade()) {
                        evade();
                    } else if (tryEngage()) {
                        attackTarget();
                    }
                    if (!finished) {
                        lastTime += 1L;
                        return;
                    }
                    setAction(1);
                    return;
                }
                // Until lastTime, the unit keeps moving along its facing. With blocked2 it uses
                // pendingGuard or dirB and action 32; otherwise pendingIdle or attackRange2 and
                // action 1. The first value of each pair applies when selected.
                if (GameCanvas.tick <= lastTime) {
                    int speed;
                    if (blocked2) {
                        speed = canRetreat ? pendingGuard : dirB;
                        setAction(32);
                    } else {
                        speed = canRetreat ? pendingIdle : attackRange2;
                        setAction(1);
                    }
                    scaleVelocity(speed, facing);
                    velX = offsetX;
                    velY = offsetY;
                    if (canRetreat) {
                        if (frame2 != 0) {
                            startRun();
                            break;
                        }
                        Actor.launch(this);
                    }
                    return;
                }
                actionState = 1;
                return;
            case 11:
                if (looping) {
                    if (finished) {
                        if (facing != desiredDir) {
                            turn();
                            return;
                        }
                        switch (actionPhase) {
                            case 0:
                                idle();
                                return;
                            case 1:
                                walk();
                                return;
                            case 11:
                                pose();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                updateAnimation();
                if (finished) {
                    idle();
                    return;
                }
                break;
            case 12:
                // The unit idles only once the animation is finished and chargeTime has passed.
                if (finished && chargeTime <= GameCanvas.tick) {
                    idle();
                    return;
                }
                break;
            case 13:
                if (!finished && !looping) {
                    break;
                }
                // When Actor.player is outside X ±135168 or Y ±86016, the state is dropped and the
                // unit idles.
                if (Actor.player.worldX <= 135168 && Actor.player.worldX >= -135168 && Actor.player.worldY <= 86016 && Actor.player.worldY >= -86016) {
                    if (actionPhase == 13) {
                        dash();
                        return;
                    }
                    if (dragMode == 1) {
                        // dragMode 1 waits while lastChargeTime lies ahead, or while an aggressive
                        // unit has a turn 6 charge running; after that it clears orderIndex.
                        if (aggressive && globalTurn == 6 || lastChargeTime > GameCanvas.tick) {
                            break;
                        }
                        lastChargeTime = 0L;
                        player2.orderIndex = -1;
                    } else if (dragMode == 2) {
                        if (lastChargeTime > GameCanvas.tick) {
                            break;
                        }
                        requestedDirection = -1;
                        lastChargeTime = 0L;
                    } else {
                        requestedDirection = -1;
                    }
                    Actor.hidden = false;
                    Actor.launch(this);
                    arrived = true;
                    // dragMode 2 ends in idle with returning set, rather than walking.
                    if (dragMode == 2) {
                        actionState = 0;
                        actionPhase = 0;
                        returning = true;
                        idle();
                        return;
                    }
                    // lastFacing is seeded so a later release coast has a direction.
                    if (lastFacing == -1) {
                        lastFacing = facing;
                    }
                    if (requestedKick != -1) {
                        frame2 = 1;
                    }
                    // Walking resumes with dragMode 7 when blocked2 is set, otherwise 3, matching
                    // the drag tap rule above.
                    dragMode = blocked2 ? 7 : 3;
                    walk();
                    break;
                }
                actionState = 0;
                actionPhase = 0;
                Actor.hidden = false;
                idle();
                return;
            default:
                break;
        }
    }
}
