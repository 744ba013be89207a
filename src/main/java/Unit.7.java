import javax.microedition.lcdui.Graphics;

/**
 * A unit on one side (team) that runs toward targets and picks its animation from an action code
 * and an 8-way facing. Directions 0..7 run clockwise from up (negative y), as angleSector returns
 * them.
 */
public final class Unit extends Actor
{
    public GameState              player2;
    public int                    slot;
    public int                    aimAngle;
    public int                    cell;
    public int                    attackRange2;
    public int                    dirB;
    public int                    guardX;
    public boolean                moved;
    public boolean                armed;
    public int                    waitTicks;
    public int                    heading;
    public int                    lastY;
    public boolean                arrived;
    public int                    facing;
    protected int                 desiredDir;
    public int                    requestedDirection;
    private int                   cooldown;
    public boolean                aggressive;
    public static int             globalTurn;
    public static int             globalRound;
    public static int             lastAction = -1;
    private int                   frame2 = 0;
    public boolean                blocked2;
    public boolean                canRetreat;
    public static Unit            activeUnit;
    public static Unit            commander;
    public static Unit            bottomTarget;
    public static Unit            lastUsed;
    private static int            counter;
    public boolean                isFast;
    /**
     * One "fast" unit per side, indexed by team.playerIndex; the unit stored here is the one with
     * isFast set, and activate2 and clearSlots keep the two in step.
     */
    public static Unit[]          playerSprites = new Unit[2];
    private int                   followStage;
    private boolean               dirty;
    public static Unit            previousUnit;
    private boolean               activeCnt;
    public int                    action;
    public static int             offsetX;
    public static int             offsetY;
    /**
     * Four 8-byte draw entries that paint reads; a negative first byte marks an entry as empty.
     */
    private byte[]                cellRenderLayer = new byte[32];
    private boolean               oneShot;

    /**
     * Clears the shared selection state; the previous activeUnit is kept in cornerCell, and in
     * lastUsed when this unit's slot is not 0.
     */
    public final void deactivate()
    {
        if (GameState.stageNo == 40 && player2.playerIndex == 1 && GameCanvas.isHeld(2048)) GameState.endingSeen = true;
        if (activeUnit == this) {
            lastAction = -1;
            if (slot == 0) Actor.holdActive = false;
            canPlay = false;
        }
        if (slot != 0) {
            // Must run before activeUnit is cleared below, or lastUsed and cornerCell would
            // receive null.
            lastUsed = activeUnit;
        }
        canRetreat = false;
        commander = activeUnit;
        activeUnit = null;
        bottomTarget = null;
        counter = 0;
        globalTurn = 0;
    }

    public final void activate2()
    {
        // Does nothing for the unit that already holds its side's fast slot, so repeated calls do
        // not reset followStage or the team timers.
        if (!isFast) {
            int pidx;
            // The previous holder loses isFast before this unit takes the slot, so each side has
            // at most one fast unit.
            if (playerSprites[player2.playerIndex] != null) {
                playerSprites[player2.playerIndex].isFast = false;
            }
            isFast = true;
            followStage = 1;
            // turnTarget changes only when the slot moves to a different unit that
            // GameState.qualifies accepts.
            if (playerSprites[player2.playerIndex] != this && GameState.qualifies(this)) {
                previousUnit = this;
            }
            playerSprites[player2.playerIndex] = this;
            player2.delay = 0;
            frame2 = 0;
            blocked2 = false;
            dirty = true;
            if (player2.busy) {
                // For the leading side, states 3, 4, 2 and 1 are each picked for 20 of the 100
                // values, and 0 for the rest. A slot-0 cornerCell, or game state 6 on stage 11,
                // forces 0.
                int chance = GameCanvas.randomRange(0, 99);
                if (player2.playerIndex == GameState.leaderIndex) {
                    if (commander != null && commander.slot == 0)
                        pidx = 0;
                    else if (GameCanvas.gameState == 6 && GameState.stageNo == 11)
                        pidx = 0;
                    else if (chance < 20) pidx = 3;
                    else if (chance < 40) pidx = 4;
                    else if (chance < 60) pidx = 2;
                    else if (chance < 80) pidx = 1;
                    else pidx = 0;
                } else {
                    // Both branches give 0, so the other side always gets state 0 here.
                    if (commander != null && (commander.slot == 0 || commander.isAtEdge()))
                        pidx = 0;
                    else pidx = 0;
                }
                player2.setState(pidx);
                // Sector from this unit toward the team point. The unit turns only when team.stage
                // is 0 and it is not already facing that sector.
                int angle_q1 = angleSector(player2.worldX - worldX, player2.worldY - worldY);
                if (player2.stage == 0 && wrapDelta(facing, angle_q1) != 0) {
                    setFacing(angle_q1);
                }
            }
        }
    }

    public static void clearSlots()
    {
        if (playerSprites[0] != null) {
            playerSprites[0].isFast = false;
            playerSprites[0].followStage = 0;
            playerSprites[0] = null;
        }
        if (playerSprites[1] != null) {
            playerSprites[1].isFast = false;
            playerSprites[1].followStage = 0;
            playerSprites[1] = null;
        }
    }

    // number of steps at the given speed until the target is within reach
    static int countStepsTo(int spd, int fromX, int fromY, int toX, int toY)
    {
        int steps = 0;
        int targetRadius = 256 + (spd >> 1);
        setVelocity(spd, toX - fromX, toY - fromY);
        int totalDist;
        if ((totalDist = GameCanvas.isoProject(offsetX, offsetY)) != 0) {
            // Step length is rescaled to spd*480/256 in isoProject units, e.g. spd 256 gives 480;
            // the reach radius is scaled by the same factor.
            int scaledSpd = spd * 480 >> 8;
            offsetX = offsetX * scaledSpd / totalDist;
            offsetY = offsetY * scaledSpd / totalDist;
            targetRadius = targetRadius * scaledSpd / totalDist;
        }
        // spd must be positive: a zero step never closes the distance and the loop does not end.
        // offsetX/offsetY are left holding the step on return.
        while (GameCanvas.approxDistance(toX - fromX, toY - fromY) > targetRadius) {
            fromX += offsetX;
            fromY += offsetY;
            steps++;
        }
        return steps;
    }

    /**
     * Drives the follow state machine: 1 picks a target, 2 runs, 3 waits for the animation, 4
     * keeps tracking. A lookDir of -1 means no look target.
     */
    private void updateState(int lookDir)
    {
        if (lookDir != -1) setLookTarget(lookDir);
        // The look target is still applied before this early exit.
        if (GameCanvas.gameState == 6 && GameState.stageNo >= 33) return;
        switch (followStage) {
            // state 1: choose where to run
            case 1:
                boolean useSpeed2 = false;
                if (player2.busy) {
                    int approachSteps;
                    // Steps at attackRange2 speed plus bias; if that would overrun the countdown,
                    // dirB speed is tried and the run uses it.
                    if ((approachSteps = countStepsTo(attackRange2, worldX, worldY, player2.targetX, player2.targetY)
                            + player2.bias) > player2.countdown) {
                        approachSteps = countStepsTo(dirB, worldX, worldY, player2.targetX, player2.targetY)
                                + player2.bias;
                        useSpeed2 = true;
                    }
                    // Still early: wait one tick so the run starts when the step count equals the
                    // countdown exactly.
                    if (approachSteps < player2.countdown) {
                        player2.countdown--;
                        return;
                    }
                    if (approachSteps == player2.countdown) {
                        moveToSmart(player2.targetX, player2.targetY, useSpeed2);
                    } else {
                        // The target cannot be reached in time, so run to the player's ground
                        // point, clamped to x within ±135168 and y within ±86016, and leave busy
                        // mode.
                        moveToSmart(GameCanvas.clamp(Actor.player.lastGroundX, -135168, 135168),
                                GameCanvas.clamp(Actor.player.lastGroundY, -86016, 86016), true);
                        player2.busy = false;
                        player2.delay = 0;
                    }
                    // -1 marks the countdown as spent; the machine skips stages 2 and 3.
                    player2.countdown = -1;
                    followStage = 4;
                    return;
                }
                int targetPosX = Actor.player.lastGroundX;
                int targetPosY = Actor.player.lastGroundY;
                if ((Actor.state == 1 || Actor.state == 10) && player2.pathMode == 1) {
                    player2.setState(1);
                    targetPosX = player2.targetX;
                    targetPosY = player2.targetY;
                }
                // The step count is discarded; only the side effect on offsetX/offsetY is kept.
                countStepsTo(attackRange2, worldX, worldY, Actor.player.lastGroundX, Actor.player.lastGroundY);
                if (Actor.bounced) {
                    if (Actor.state != 0) {
                        moveToSmart(Actor.player.lastGroundX, Actor.player.lastGroundY, true);
                    } else {
                        moveToSmart(Actor.player.worldX, Actor.player.worldY, true);
                    }
                } else {
                    moveToSmart(targetPosX, targetPosY, false);
                }
                followStage = 2;
                return;
            // state 2: running
            case 2:
                if (arrived) {
                    // On arrival, turn toward heading unless already facing or turning there,
                    // heading is in view, or tryEngage succeeds.
                    if (facing != heading && desiredDir != heading && !isInView(4) && !tryEngage()) {
                        setFacing(-1);
                    }
                    followStage = 3;
                    return;
                }
                if (!Actor.bounced) {
                    return;
                }
                if (Actor.state != 0) {
                    moveToSmart(Actor.player.lastGroundX, Actor.player.lastGroundY, true);
                    return;
                }
                moveToSmart(Actor.player.worldX, Actor.player.worldY, true);
                return;
            // state 3: wait for the animation
            case 3:
                // Looping animations never finish, so they release this stage at once.
                if (!finished && !looping) {
                    return;
                }
                followStage = 4;
                return;
            // state 4: follow the ball
            case 4:
                break;
            default:
                return;
        }

        if (Actor.bounced) {
            // Only state 0 chases the live position; other states aim at the last ground point.
            if (Actor.state == 0 && Actor.state != 6) {
                moveToSmart(Actor.player.worldX, Actor.player.worldY, true);
                return;
            }
            moveToSmart(Actor.player.lastGroundX, Actor.player.lastGroundY, true);
            return;
        }
        if (!aggressive) {
            return;
        }
        if (Actor.state == 6) {
            moveToSmart(Actor.player.worldX, Actor.player.worldY, true);
            return;
        }
        if (Actor.state != 0) {
            return;
        }
        // In state 0, an aggressive unit closes in only when lookDir is within one step of
        // heading.
        if (lookDir == -1 || !isNear(lookDir, heading)) {
            return;
        }
        moveToSmart(Actor.player.worldX, Actor.player.worldY, false);
    }

    /**
     * Sets currentAction and looping, then chooses a sheet (slot 0 only) and the frame index
     * animIdx + direction. Codes with no direction rule leave the animation unchanged.
     */
    public final void setAction(int action)
    {
        Unit.action = action;
        // Actions 71 and 72 also loop; they set looping in the switch below.
        looping = action == 0 || action == 1 || action == 23 || action == 24 || action == 33
                || action == 34 || action == 37 || action == 39 || action == 62 || action == 63
                || action == 57 || action == 32;
        int animIdx = 0;

        // --- Animation index resolution ---
        switch (action) {
            case 0:
                if (slot == 0) {
                    animIdx = 10;
                } else if (GameState.difficulty == 0) {
                    animIdx = 0;
                } else if (player2.playerIndex == GameState.playerSide
                        && slot == GameState.teamIndex && GameState.phase >= 5 && GameState.phase != 12) {
                    animIdx = GameState.difficulty == 3 ? 140 : 135;
                }
                break;
            case 1:
            case 34:
                animIdx = 64;
                break;
            case 4:
            case 5:
                if (canRetreat) {
                    animIdx = 55;
                }
                break;
            case 6:
            case 7:
                if (canRetreat) {
                    animIdx = 59;
                } else {
                    animIdx = 99;
                }
                break;
            case 8:
            case 9:
                animIdx = 126;
                break;
            case 10:
                if (lastY == 0) {
                    animIdx = 35;
                } else if (lastY == 3) {
                    animIdx = 45;
                } else {
                    animIdx = 40;
                }
                break;
            case 11:
                if (player2.stage == 0 && globalRound >= 3) {
                    animIdx = 156;
                } else {
                    animIdx = 15;
                }
                break;
            case 12:
                animIdx = 94;
                break;
            case 13:
                animIdx = 75;
                break;
            case 14:
                animIdx = 50;
                break;
            case 15:
                animIdx = 89;
                oneShot = true;
                break;
            case 16:
                animIdx = 79;
                break;
            case 17:
                animIdx = 121;
                break;
            case 18:
                if (cooldown > 0) {
                    animIdx = 161;
                } else {
                    animIdx = 156;
                }
                break;
            case 19:
            case 20:
                animIdx = 102;
                break;
            case 21:
            case 22:
                animIdx = 110;
                break;
            case 23:
                animIdx = 10;
                break;
            case 24:
                animIdx = 69;
                break;
            case 25:
            case 26:
                animIdx = 106;
                break;
            case 27:
            case 28:
                animIdx = 113;
                break;
            case 29:
            case 30:
                if (lastY == 0) {
                    animIdx = 20;
                } else if (lastY == 3) {
                    animIdx = 30;
                } else {
                    animIdx = 25;
                }
                break;
            case 31:
                animIdx = 116;
                break;
            case 32:
                animIdx = 130;
                break;
            case 33:
                animIdx = 144;
                break;
            case 37:
                animIdx = 146;
                break;
            case 38:
                animIdx = 151;
                break;
            case 39:
                animIdx = 135;
                break;
            case 40:
                animIdx = 177;
                break;
            case 41:
                animIdx = 182;
                break;
            case 46:
                animIdx = 142;
                break;
            case 47:
                animIdx = 153;
                break;
            case 53:
                animIdx = 166;
                break;
            case 54:
                animIdx = 144;
                break;
            case 57:
                animIdx = 62;
                break;
            case 62:
                if (requestedDirection < 0) {
                    animIdx = 193;
                } else {
                    animIdx = 188;
                }
                break;
            case 63:
                animIdx = 172;
                break;
            case 64:
                animIdx = 183;
                break;
            case 71:
                animIdx = 144;
                looping = true;
                break;
            case 72:
                animIdx = 144;
                looping = true;
                break;
            case 90:
                animIdx = 84;
                oneShot = true;
                break;
            case 91:
                animIdx = 0;
                break;
            case 102:
                animIdx = 0;
                break;
            case 103:
            case 104:
                animIdx = 21;
                Actor.poseFlag = false;
                break;
            case 107:
                if (canRetreat) animIdx = 5;
                else animIdx = 116;
                Actor.poseFlag = true;
                break;
            case 108:
                animIdx = 17;
                break;
            case 109:
                animIdx = 19;
                break;
            case 110:
                animIdx = 25;
                break;
            default:
                break;
        }

        // A slot-0 unit other than focusUnit switches sheets: codes 1..99, and 107 without
        // canRetreat, use sheet 0, everything else sheet 1. A sheet change forces the animation to
        // restart.
        if (slot == 0 && this != Actor.focusUnit)
        {
            if (canRetreat == true && (action == 0 || action == 1)) Actor.holdActive = false;
            SpriteSheet sheet;
            if (action > 0 && action < 100) {
                sheet = SpriteSheet.instances[0];
            } else if (action == 107 && canRetreat == false) {
                sheet = SpriteSheet.instances[0];
            } else
                sheet = SpriteSheet.instances[1];
            if (animation != sheet) {
                animation = sheet;
                activeCnt = true;
            }
        }

        // Direction index and flip for the resolved animation
        int direction = facing;
        // Facings 5..7 are drawn mirrored from 3..1, so most sequences hold only five directions,
        // 0..4.
        boolean flip = direction > 4;
        boolean resolved = true;

        switch (action) {
            case 0:
                // Side is chosen by worldY: positive y mirrors 140, otherwise 141 is used
                // unmirrored.
                if (animIdx == 140) {
                    if (worldY > 0) {
                        flip = true;
                    } else {
                        flip = false;
                        animIdx = 141;
                    }
                    direction = 0;
                    break;
                }
                if (flip) direction = 8 - direction;
                break;

            case 1:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 17:
            case 18:
            case 23:
            case 24:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 37:
            case 39:
            case 40:
            case 63:
            case 90:
            case 91:
            case 107:
                if (flip) direction = 8 - direction;
                break;

            case 4:
            case 9:
            case 19:
            case 25:
                // Four-frame sequences: facing 0..7 maps to 0..3 with no mirroring.
                direction = direction >> 1;
                flip = false;
                break;

            case 5:
            case 8:
            case 20:
            case 26:
                // Parsed as (4 - d/2) & 3, mirrored: facing 2 gives 3, facing 0 gives 0.
                direction = 4 - (direction >> 1) & 3;
                flip = true;
                break;

            case 6:
            case 7:
            case 21:
            case 22:
            case 27:
            case 28:
                // Parsed as (8 - d) >> 1: facing 6 gives 1, facing 2 gives 1.
                if (flip)
                    direction = 8 - direction >> 1;
                else direction = direction >> 1;
                break;

            case 13:
                if (Actor.player.velY < 0) {
                    if (direction != 2 && direction != 6) {
                        if (direction == 1 || direction == 7) {
                            // Moving up swaps 1 and 3 (or 7 and 5) and turns sides 2 and 6 into 0
                            // and 8; moving down swaps 3 and 5.
                            direction = direction ^ 2;
                        }
                    } else {
                        direction = direction == 2 ? 0 : 8;
                    }
                } else if (Actor.player.velY > 0) {
                    if (direction == 3 || direction == 5) {
                        direction = direction ^ 2;
                    }
                }
                if (flip) direction = 8 - direction;
                break;

            case 33:
            case 38:
            case 46:
                // Two-frame sequence: facings 3..6 use frame 1, and facing 0 counts as mirrored.
                flip = facing > 4 || facing == 0;
                if (facing > 2 && facing < 7) direction = 1;
                else direction = 0;
                break;

            case 41:
            case 42:
            case 71:
                direction = 0;
                flip = false;
                break;

            case 47:
                flip = !player2.mirrored;
                if (facing > 2 && facing < 7) direction = 0;
                else direction = 1;
                break;

            case 54:
                direction = 0;
                break;

            case 57:
                direction = 0;
                flip = false;
                if (facing == 2) {
                    animIdx = 62;
                } else if (facing == 6) {
                    animIdx = 63;
                } else if (facing == 0) {
                    animIdx = 62;
                    flip = true;
                }
                break;

            case 62:
                if (flip) {
                    if (requestedDirection < 0) animIdx = 188;
                    else animIdx = 193;
                    direction = 8 - direction;
                }
                break;

            case 64:
                // Drawn facing the opposite way: facing 1 becomes 5, then mirrors to 3.
                direction = (direction + 4) & 7;
                flip = direction > 4;
                if (flip) direction = 8 - direction;
                break;

            case 72:
                direction = 0;
                flip = true;
                break;

            case 80:
                direction = facing == 2 ? 0 : 1;
                flip = facing == 6;
                break;

            case 100:
            case 105:
                // 100/105 and 101/106 pick the sequence from which half of the field the unit is
                // on.
                animIdx = worldX > 0 ? 16 : 15;
                direction = 0;
                flip = worldX <= 0;
                break;

            case 101:
            case 106:
                animIdx = worldX < 0 ? 15 : 16;
                direction = 0;
                flip = worldX >= 0;
                break;

            case 103:
                direction = direction / 2;
                flip = false;
                break;

            case 104:
                direction = 4 - (direction >> 1) & 3;
                flip = true;
                break;

            case 108:
            case 109:
            case 110:
                direction = 0;
                // The mirrored variant is the next sequence, not a flipped frame.
                if (flip) animIdx++;
                break;

            default:
                // activeCnt is not cleared here, so a pending restart carries over to the next
                // resolved action.
                resolved = false;
                break;
        }

        if (resolved) {
            // A change of mirroring restarts the animation as well.
            if (flipX != flip) activeCnt = true;
            flipX = flip;
            setAnimation(animIdx + direction, activeCnt);
            activeCnt = false;
        }
    }

    /**
     * True when the point lies strictly in the half-plane opposite the facing; facing 2 (right)
     * accepts points with dx < 0. Values outside 0..7 give false.
     */
    private boolean isAheadOf(int px, int py)
    {
        int dx = px - worldX;
        int dy = py - worldY;
        switch (facing) {
            case 0:
                return dy > 0;
            case 1:
                return dy > dx;
            case 2:
                return dx < 0;
            case 3:
                return dy < -dx;
            case 4:
                return dy < 0;
            case 5:
                return dy < dx;
            case 6:
                return dx > 0;
            case 7:
                return dy > -dx;
            default:
                return false;
        }
    }

    /**
     * Half-plane test toward sector (dieTime + 2) & 7: 0 tests right (dx > 0), 6 tests up. Values
     * outside 0..7 give false.
     */
    public final boolean isBeyond(int x, int y, int dieTime)
    {
        int dx = x - worldX;
        int dy = y - worldY;
        switch (dieTime) {
            case 0:
                return dx > 0;
            case 1:
                return dy > -dx;
            case 2:
                return dy > 0;
            case 3:
                return dy > dx;
            case 4:
                return dx < 0;
            case 5:
                return dy < -dx;
            case 6:
                return dy < 0;
            case 7:
                return dy < dx;
            default:
                return false;
        }
    }

    /**
     * Eight 45° sectors. dx and dy both 0 give 0. Example: dx 100, dy 50 gives ratio 128, a
     * diagonal, so 3. |dy| must stay below 2^23 for the shift.
     */
    public static int angleSector(int dx, int dy)
    {
        if (dx == 0) {
            if (dy > 0) return 4;
            return 0;
        }

        if (dy == 0) {
            if (dx > 0) return 2;
            return 6;
        }

        int ratio = (dy << 8) / dx;
        if (ratio < 0) ratio = -ratio;

        if (ratio <= 106) { // |dy/dx| <= tan(22.5°)
            if (dx > 0) return 2;
            return 6;
        }

        if (ratio >= 618) { // |dy/dx| >= tan(67.5°)
            if (dy > 0) return 4;
            return 0;
        }
        // Diagonal case
        if (dx > 0) {
            if (dy > 0) return 3;
            return 1;
        } else {//dx<0
            if (dy > 0) return 5;
            return 7;
        }
    }

    /**
     * Signed turn from a to b, kept in -3..4 for inputs 0..7. Example: a 7, b 1 gives -6, returned
     * as 2; opposite directions give 4.
     */
    public static int wrapDelta(int a, int b)
    {
        int d;
        if ((d = b - a) > 4) return d - 7 - 1;
        if (d < -3) return d + 7 + 1;
        return d;
    }

    /**
     * True when a and b are equal or adjacent directions.
     */
    public static boolean isNear(int a, int b)
    {
        int d;
        if ((d = b - a) < 2 && d > -2) return true;
        if (d == 7 || d == -7) return true; // neighbours across the 7/0 wrap
        return false;
    }

    /**
     * True when a and b are at most two directions apart, including across the 7/0 wrap
     * (differences of 6 and 7).
     */
    public static boolean isFar(int a, int b)
    {
        int d;
        if ((d = b - a) < 3 && d > -3) return true;
        return d > 5 || d < -5;
    }

    /**
     * Unit step of length speed for direction key; any other key leaves offsetX/offsetY unchanged.
     */
    public static void setDirVelocity(int speed, int key)
    {
        switch (key) {
            case 0:
                offsetX = 0;
                offsetY = -speed;
                break;
            case 1:
                // 362/512 ≈ 1/√2 keeps diagonals the same length: speed 256 gives 181 on each
                // axis.
                offsetX = speed * 362 >> 9;
                offsetY = -offsetX;
                break;
            case 2:
                offsetX = speed;
                offsetY = 0;
                break;
            case 3:
                offsetX = speed * 362 >> 9;
                offsetY = offsetX;
                break;
            case 4:
                offsetX = 0;
                offsetY = speed;
                break;
            case 5:
                offsetY = speed * 362 >> 9;
                offsetX = -offsetY;
                break;
            case 6:
                offsetX = -speed;
                offsetY = 0;
                break;
            case 7:
                offsetX = -(speed * 362 >> 9);
                offsetY = offsetX;
                break;
            default:
                break;
        }
    }

    /**
     * Scales (dx, dy) to length speed by approxDistance. Zero distance gives a zero step instead
     * of dividing by zero.
     */
    public static void setVelocity(int speed, int dx, int dy)
    {
        int steps;
        if ((steps = GameCanvas.approxDistance(dx, dy)) == 0) {
            offsetY = 0;
            offsetX = 0;
        } else {
            offsetX = speed * dx / steps;
            offsetY = speed * dy / steps;
        }
    }

    private static void scaleVelocity(int speed, int key)
    {
        setDirVelocity(speed, key);
        // Same 480/256 rescale as countStepsTo; a zero projected length leaves the raw step.
        int spd480 = speed * 480 >> 8;
        int steps;
        if ((steps = GameCanvas.isoProject(offsetX, offsetY)) != 0) {//scaleTo480
            offsetX = offsetX * spd480 / steps;
            offsetY = offsetY * spd480 / steps;
        }
    }

    /**
     * Sets the rescaled step and returns diff converted by the same factor; returns 0 when diff is
     * 0 or the projected length is 0.
     */
    public static int scaledSteps(int speed, int dx, int dy, int diff)
    {
        setVelocity(speed, dx, dy);
        int spd480 = speed * 480 >> 8;
        int a;
        if ((a = GameCanvas.isoProject(offsetX, offsetY)) != 0) {
            offsetX = offsetX * spd480 / a;
            offsetY = offsetY * spd480 / a;
            if (diff != 0) return diff * spd480 / a;
        }
        return 0;
    }

    public final boolean isAtEdge()
    {
        // Needs |worldX| >= 32768 on the side given by team.mirrored and |worldY| >= 23296.
        if (player2.mirrored ? worldX < 32768 : worldX > -32768) return false;
        if ((worldY < 23296) && (worldY > -23296)) return false;
        return true;
    }

    private static boolean isInRange(int a)
    {
        // Inclusive range 2..9.
        if (a < 2 || a > 9) return false;
        return true;
    }

    @Override
    public final void paint(Graphics g)
    {
        // four 8-byte entries: sheet, sequence|mode, length, frame, x (lo, hi), y (lo, hi)
        int offset;
        for (int baseX = 0; baseX < 4; baseX = baseX + 1) {
            offset = baseX << 3;
            // Byte 0 selects the tile set; a negative value skips the entry.
            if (0 <= (cellRenderLayer[offset + 0])) {
                SpriteSheet tileToRender = SpriteSheet.instances[cellRenderLayer[offset + 0]];
                // Byte 3 counts drawn frames up to byte 2. An exhausted entry stays in place but
                // is not drawn.
                if (cellRenderLayer[offset + 3] < cellRenderLayer[offset + 2]) {
                    // Low 6 bits give the sequence; the top two bits are passed as the mode.
                    int cellMirrorSprite = cellRenderLayer[offset + 1] & 63;
                    int sourceTile = (cellRenderLayer[offset + 1] & 0xc0) >> 6;
                    // Positions are little-endian signed 16-bit: bytes 0x10, 0xFF give 16 - 256 =
                    // -240. They are converted to screen space by the view origin, and the frame
                    // counter advances on each draw.
                    tileToRender.drawSequence(g, cellMirrorSprite, (cellRenderLayer[offset + 3]++), ((cellRenderLayer[offset + 4] & 0xff) + ((cellRenderLayer[offset + 4 + 1]) << 8)) - GameCanvas.viewX, ((cellRenderLayer[offset + 6] & 0xff) + ((cellRenderLayer[offset + 6 + 1]) << 8)) - GameCanvas.viewY, sourceTile, 0, 0);
                }
            }
        }
    }
}
