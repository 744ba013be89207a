/**
 * An actor that moves toward targets through the numbered dragMode states and turns one direction
 * step at a time among eight directions.
 */
public final class Unit extends Actor {
    public GameState player2;
    public GameState army;
    public int slot;
    public int aimAngle;
    public int cell;
    public int hitCount;
    public int attackRange2;
    private int pendingIdle;
    private int sprintSpeed;
    public int dirB;
    private int pendingGuard;
    public int guardX;
    public int bias;
    public int priority;
    public boolean moved;
    public int heading;
    public boolean isDead;
    public int prevLastX;
    public int prevLastY;
    public int lastTileX;
    public int lastStandIdx;
    public int lastX;
    public int lastY;
    public int blockTotal;
    public int angle;
    public boolean arrived;
    private boolean dirty2;
    private int baseDepth;
    public long lastMoveTick;
    private long lastTime;
    /**
     * These flags are static, so every unit shares them. pendingInput marks arrival in
     * chaseTarget, and debugMode2 requests a velocity recomputation there.
     */
    private static boolean pendingInput;
    private static boolean debugMode2;
    public int actionState;
    public int actionPhase;
    public int facing;
    protected int desiredDir;
    private int targetX;
    private int targetY;
    private int dragMode;
    public int requestedDirection;
    private boolean isFollowing;
    private boolean isTurning;
    private boolean hasOrders;
    private boolean hasPower = false;
    private int shotCount;
    private static int gravityLevel = 4;
    private int ammo;
    private int reload;
    private int guardMode;
    private int hitCombo = 0;
    private int lastHitCount = 0;
    private static int globalTick = 0;
    private int[] hitHistory = new int[6];
    /**
     * Rows are picked by stepRow in turnTo and copied into hitHistory. Each row must have exactly
     * six entries.
     */
    private static final int[][] stepTable = {{0, 0, 0, 0, 0, -1}, {0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0},
            {1, 0, 1, 0, 0, 0}, {1, 1, 1, 0, 0, 0}};
    private long chargeTime;
    public int lastFrame = -1;
    private long lastChargeTime = 0L;
    public boolean aggressive;
    public static int globalTurn;
    public static int globalRound;
    private static int lastFacing;
    private int frame2 = 0;
    public boolean blocked2;
    private boolean returning;
    boolean isHeld;
    public boolean canRetreat;
    /**
     * These static slots each hold at most one unit shared by all units. Movement code compares
     * against them with ==.
     */
    public static Unit activeUnit;
    public static Unit commander;
    public static Unit bottomTarget;
    public boolean isFast;
    private boolean dirty;
    public int action;
    public static int offsetX;
    public static int offsetY;
    public int role;
    public int idleCounter;

    private void decayVelocity() {
        if (velX != 0) {
            // Friction is only added while it cannot flip the sign. Once a step would cross zero,
            // the axis is set to 0 so the unit stops instead of drifting back: velX 100 with
            // frictionX -30 gives 70, 40, 10, then 0.
            if (velX > 0 && velX + frictionX < 0 || velX < 0 && velX + frictionX > 0) {
                velX = 0;
            }
            else {
                velX += frictionX;
            }
        }

        if (velY != 0) {
            if (velY > 0 && velY + frictionY < 0 || velY < 0 && velY + frictionY > 0) {
                velY = 0;
            }
            else {
                velY += frictionY;
            }
        }

    }

    public final void endTurn() {
        if ((GameCanvas.audioReady || GameCanvas.gameMode3 == 99) && (GameState.mode == 4 || GameState.mode == 9) && GameCanvas.choiceIndex != 6 && !GameCanvas.isPlaying()) {
            GameCanvas.playSong(6);
        }

        velX = 0;
        velY = 0;
        actionState = 0;
        actionPhase = 0;
        desiredDir = facing;
        if (returning) {
            returning = false;
            setAction(40);
        } else if (isHeld) {
            // A held unit stays in action 91 until startTime passes lastMoveTick. At that point it
            // returns to action 0 and the hold is released.
            if (GameCanvas.startTime > lastMoveTick) {
                setAction(0);
                isHeld = false;
            } else {
                setAction(91);
            }
        } else if (GameState.kind == 11 && GameCanvas.startTime < lastMoveTick) {
            setAction(42);
        } else {
            setAction(0);
        }

        // A locked unit is launched again after every turn ends.
        if (canRetreat) {
            launch(this);
        }

    }

    private void moveTowardsTarget() {
        if (blocked2 && dragMode == 0) {
            ++guardMode;
        }

        if (dragMode == 0 || dragMode == 1 || dragMode == 2 || dragMode == 8) {
            if (actionState != 1) {
                // When not already moving (actionState 1), the arrival radius falls back to 512,
                // because baseDepth may still hold a value from an earlier move.
                baseDepth = 512;
            }

            if (GameCanvas.approxDistance(targetX - worldX, targetY - worldY) <= baseDepth) {
                arrived = true;
                worldX = targetX;
                worldY = targetY;
            }
            else {
                // Outside the snap radius, the target counts as reached when the next step would
                // increase the Manhattan distance, so the unit never steps past it.
                arrived = Math.abs(targetX - (worldX + velX)) + Math.abs(targetY - (worldY + velY)) > Math.abs(targetX - worldX) + Math.abs(targetY - worldY);
            }

            if (arrived) {
                guardMode = 0;
                // The bottomTarget unit does not end its turn on arrival. It drops back to mode 0
                // and carries on into the switch below.
                if (this != bottomTarget) {
                    if (GameCanvas.gameState != 6) {
                        if (role != 8 && (role != 7 || activeUnit == null)) {
                            if (isFast && activeUnit == null && state != 0 && state != 5) {
                                int goalX = player.lastGroundX;
                                int goalY = player.lastGroundY;
                                int distance;
                                if (bounced) {
                                    goalX = player.worldX;
                                    goalY = player.worldY;
                                }

                                if ((distance = GameCanvas.approxDistance(goalX - worldX, goalY - worldY)) > baseDepth && player2.count != 0) {
                                    moveToSmart(goalX, goalY, distance > 12800);
                                    return;
                                }

                                endTurn();
                                return;
                            }

                            if (role == 5) {
                                resetAction(false);
                                return;
                            }
                        }
                        else {
                            if (role == 8) {
                                player2.adjustCount(idleCounter, 1);
                            }
                            else {
                                player2.adjustCount(activeUnit.slot, 1);
                            }

                            if (GameCanvas.approxDistance(targetX - GameState.homeX, targetY - GameState.homeY) > baseDepth) {
                                moveToSmart(GameState.homeX, GameState.homeY, false);
                                return;
                            }
                        }
                    }

                    endTurn();
                    return;
                }
                else {
                    dragMode = 0;
                    frame2 = 0;
                    blocked2 = false;
                }
            }
        }

        int speed = -1;
        switch (dragMode) {
            case 0:
                if (dirty2 && !isDead) {
                    speed = (GameState.kind == 11 || GameState.kind == 13) ? 512 : (canRetreat ? pendingIdle : attackRange2);
                    // frame2 only matters when locked. A value of 1 sends the unit into startDash
                    // instead of launch at the end of this method.
                    if (speed == pendingIdle) {
                        frame2 = (lastY == 3 && lastX == 3 && GameCanvas.gameState != 6) ? 1 : 0;
                    }

                    setVelocity(speed, targetX - worldX, targetY - worldY);
                    dirty2 = false;
                }

                // After being blocked for more than three ticks in mode 0, the unit switches to
                // mode 8 and flags its velocity for recomputation on the next tick.
                if (blocked2 && guardMode > 3) {
                    guardMode = 0;
                    dragMode = 8;
                    frame2 = 1;
                    dirty2 = true;
                }
                setAction(1);
                break;
            case 1:
            case 2:
                if (canRetreat) {
                    endTurn();
                    desiredDir = facing;
                    return;
                }

                if (dirty2 && !isDead) {
                    speed = (slot == 0 && role != 17) ? attackRange2 : sprintSpeed;
                    setVelocity(speed, targetX - worldX, targetY - worldY);
                    dirty2 = false;
                }

                if (dragMode == 2) {
                    setAction(24);
                    break;
                }else{
                    setAction(23);
                    break;
                }
            case 3:
                int homeDir = 0;
                if (activeUnit != null) {
                    player2.adjustCount(activeUnit.slot, 1);
                    homeDir = angleSector(GameState.homeX - worldX, GameState.homeY - worldY);
                }

                speed = canRetreat ? pendingIdle : attackRange2;
                if (activeUnit == null && facing == heading) {
                    setVelocity(speed, player.worldX - worldX, player.worldY - worldY);
                }
                else if (!aggressive || !GameState.leaderNear) {
                    if (activeUnit != null && activeUnit.player2.index != player2.index && Math.abs(wrapDelta(facing, homeDir)) <= 1) {
                        setVelocity(speed, GameState.homeX - worldX, GameState.homeY - worldY);
                        facing = homeDir;
                    }
                    else {
                        setDirVelocity(speed, facing);
                    }
                }
                else {
                    setDirVelocity(speed, facing);
                }

                if (this == bottomTarget && this == commander && !canRetreat) {
                    if (action == 0) {
                        setAction(1);
                        break;
                    }
                    else {
                        setAction(action);
                        break;
                    }
                }

                if (globalTurn == 4 && globalRound > 3) {
                    // Halving happens before the rescale below, so it halves the final velocity.
                    // For example, 1024 becomes 512, which scales to 960.
                    speed >>= 1;
                }
                setAction(1);
                break;
            case 4:
            case 5:
                if (canRetreat) {
                    endTurn();
                    desiredDir = facing;
                    return;
                }

                speed = sprintSpeed;
                setDirVelocity(speed, targetX);
                if (dragMode == 5) {
                    setAction(24);
                    break;
                }
                else{
                    setAction(23);
                    break;
                } 
            case 7:
                if (bottomTarget == this || canRetreat) {
                    speed = blockTotal > 100 ? pendingIdle : pendingGuard;
                }else{
                    speed = blockTotal > 100 ? attackRange2 : dirB;
                }

                if (bottomTarget != this && facing != heading) {
                    setDirVelocity(speed, facing);
                    setAction(32);
                    break;
                }

                if (heading != facing) {
                    // Facing values lie in 0..7, so a difference of 4 means heading is exactly
                    // opposite to facing. In kind 9 that deactivates the unit instead of turning
                    // it.
                    if (GameState.kind == 9 && Math.abs(heading - facing) == 4) {
                        deactivate();
                        endTurn();
                        return;
                    }

                    // This tick only turns the unit. Movement in mode 7 resumes once facing equals
                    // heading.
                    desiredDir = heading;
                    turnTo();
                    frame2 = 0;
                    blocked2 = false;
                    return;
                }

                if (canRetreat) {
                    setDirVelocity(speed, facing);
                } else {
                    setVelocity(speed, player.worldX - worldX, player.worldY - worldY);
                }
                setAction(32);
                break;
            case 8:
                if (dirty2 && !isDead) {
                    if (bottomTarget == this || canRetreat) {
                        speed = blockTotal > 100 ? pendingIdle : pendingGuard;
                    }
                    else{
                        speed = blockTotal > 100 ? attackRange2 : dirB;
                    }

                    if (GameState.kind == 11) {
                        speed = 1024;
                    }

                    setVelocity(speed, targetX - worldX, targetY - worldY);
                    dirty2 = false;
                }

                setAction(32);
                actionPhase = 1;
                dragMode = 8;
                break;
            default:
                break;
        }

        // The setter calls leave their result in the static offsetX/offsetY, so velocity is copied
        // from there and rescaled to speed*480>>8. Speed 512 gives a scaled length of 960.
        // baseDepth, the arrival radius, is scaled by the same ratio.
        if (speed != -1) {
            baseDepth = (speed >> 1) + 256;
            velX = offsetX;
            velY = offsetY;
            int magnitude = GameCanvas.isoProject(velX, velY);
            // A zero projection skips the rescale, avoiding division by zero, and leaves velocity
            // and baseDepth unscaled.
            if (magnitude != 0) {
                int scaled = speed * 480 >> 8;
                velX = velX * scaled / magnitude;
                velY = velY * scaled / magnitude;
                baseDepth = baseDepth * scaled / magnitude;
            }
        }

        // Facing follows the velocity only in modes 0, 3, 7 and 8, and only while moving. In the
        // other modes the unit keeps its facing while it moves.
        if (GameState.kind != 0 && facing != angleSector(velX, velY) && (velX != 0 || velY != 0) && (dragMode == 0 || dragMode == 3 || dragMode == 8 || dragMode == 7)) {
            facing = angleSector(velX, velY);
            setAction(action);
        }

        actionState = 1;
        actionPhase = 1;
        if (canRetreat) {
            if (actionState == 1 && frame2 == 1) {
                startDash();
            }
            else {
                launch(this);
            }
        }
    }

    private void chaseTarget() {
        if (blocked2 && dragMode == 0) {
            ++guardMode;
        }

        if (dragMode == 0 || dragMode == 1 || dragMode == 2 || dragMode == 8) {
            if (actionState != 1) {
                baseDepth = 512;
            }

            if (GameCanvas.approxDistance(targetX - worldX, targetY - worldY) <= baseDepth) {
                // Only snap to the target after staying within range for a few ticks
                if (globalTick > 2) {
                    pendingInput = true;
                    worldX = targetX;
                    worldY = targetY;
                    GameCanvas.isFullScreen = false;
                    GameCanvas.isDragging = false;
                    globalTick = 0;
                }
                else {
                    ++globalTick;
                }
            }
            else {
                pendingInput = Math.abs(targetX - (worldX + velX)) + Math.abs(targetY - (worldY + velY)) > Math.abs(targetX - worldX) + Math.abs(targetY - worldY);
            }

            if (pendingInput) {
                guardMode = 0;
                if (this == bottomTarget) {
                    dragMode = 0;
                    frame2 = 0;
                    blocked2 = false;
                }
                else {
                    if (GameCanvas.gameState != 6) {
                        if (role != 8 && (role != 7 || activeUnit == null)) {
                            if (isFast && activeUnit == null && state != 0 && state != 5) {
                                int goalX = player.lastGroundX;
                                int goalY = player.lastGroundY;
                                int distance;
                                if (bounced) {
                                    goalX = player.worldX;
                                    goalY = player.worldY;
                                }

                                if ((distance = GameCanvas.approxDistance(goalX - worldX, goalY - worldY)) > baseDepth && player2.count != 0) {
                                    moveToRun(goalX, goalY, distance > 10240);
                                }
                                else {
                                    endTurn();
                                }
                            }
                            else if (role == 5) {
                                resetAction(false);
                            }
                            else {
                                endTurn();
                            }
                        }
                        else if (role == 8) {
                            resetAction(false);
                        }
                        else {
                            endTurn();
                        }
                    }
                    else {
                        endTurn();
                    }

                    // The method returns only if the unit was left idle, with both state fields 0,
                    // as endTurn always leaves them. Otherwise movement continues below.
                    if (actionState == 0 && actionPhase == 0) {
                        return;
                    }
                }
            }
        }

        int speed = -1;
        if (debugMode2 && !isDead) {
            speed = (GameState.kind == 11 || GameState.kind == 13) ? 512 : pendingGuard;
            if (speed == pendingIdle) {
                frame2 = (lastY == 3 && lastX > 5 && GameCanvas.gameState != 6) ? 1 : 0;
            }

            setVelocity(speed, targetX - worldX, targetY - worldY);
            debugMode2 = false;
        }

        if (GameCanvas.isFullScreen) {
            if (GameCanvas.approxDistance(targetX - worldX, targetY - worldY) > 18000) {
                frame2 = 1;
                setAction(32);
            }
            else {
                frame2 = 0;
                setAction(1);
            }
        }

        if (blocked2 && guardMode > 3) {
            guardMode = 0;
            dragMode = 8;
            frame2 = 1;
            debugMode2 = true;
        }

        if (GameCanvas.isFullScreen && GameCanvas.approxDistance(targetX - worldX, targetY - worldY) > 18000) {
            setAction(32);
        }
        else {
            setAction(1);
        }

        // A unit starting from rest, outside kinds 11 and 13, begins the ramp at step 1 of
        // gravityLevel.
        if (velX == 0 && velY == 0 && GameState.kind != 11 && GameState.kind != 13) {
            hasPower = true;
            lastHitCount = 1;
            hitCombo = 0;
            if (action == 32) {
                shotCount = 1;
            }
            else if (action == 1) {
                shotCount = 1;
            }
        }

        if (speed != -1) {
            baseDepth = (speed >> 1) + 256;
            velX = offsetX;
            velY = offsetY;
            int magnitude;
            if ((magnitude = GameCanvas.isoProject(velX, velY)) != 0) {
                int scaled = speed * 480 >> 8;
                velX = velX * scaled / magnitude;
                velY = velY * scaled / magnitude;
                baseDepth = baseDepth * scaled / magnitude;
            }

            // ammo and reload keep the full target velocity that the ramp below works toward.
            ammo = velX;
            reload = velY;
        }

        // Ramp the velocity up to the stored target over gravityLevel steps
        if (hasPower) {
            // For example, with gravityLevel 4 and shotCount 1, lastHitCount starts at 1 and rises
            // by one each tick. Velocity becomes 2/4 and then 3/4 of ammo/reload, and ramping
            // stops when the count reaches 4.
            ++hitCombo;
            if (shotCount == hitCombo) {
                hitCombo = 0;
                ++lastHitCount;
            }

            if (lastHitCount >= gravityLevel) {
                hasPower = false;
            }
            else {
                velX = ammo * lastHitCount / gravityLevel;
                velY = reload * lastHitCount / gravityLevel;
            }
        } else if (velX >= ammo && velY >= reload) {
            hasPower = false;
        }

        if (GameState.kind != 0 && facing != angleSector(velX, velY) && (velX != 0 || velY != 0) && dragMode == 0) {
            facing = angleSector(velX, velY);
            setAction(action);
        }

        actionState = 1;
        actionPhase = 15;
        if (canRetreat) {
            if (actionState == 1 && frame2 == 1) {
                startDash();
            }
            else {
                launch(this);
            }
        }
    }

    private void startDash() {
        // frame2 2 releases the bottomTarget slot and launches. Any other value claims the slot
        // for this unit and bounces from it.
        if (frame2 == 2) {
            bottomTarget = null;
            launch(this);
        } else {
            deactivate();
            bottomTarget = this;
            bounceFrom(this);
        }

    }

    private void turnTo() {
        int moveSteps = 4;
        int turn;
        // Any turn other than a single step, and any turn at all by a fast unit, stops the unit in
        // place.
        if ((turn = wrapDelta(facing, desiredDir)) != 1 && turn != -1 || isFast) {
            velX = 0;
            velY = 0;
        }

        boolean sharpTurn = canRetreat && actionState == 1 && !hasOrders && (blocked2 || isFollowing);
        // Without a sharp turn, a three-step turn is cut to two. This means cases -3 and 3 below
        // act only when sharpTurn is true.
        if (!sharpTurn) {
            if (turn == 3) {
                turn = 2;
            }
            else if (turn == -3) {
                turn = -2;
            }
        }

        // A pending order softens a two-step turn to one step, and it is used up either way.
        if (hasOrders) {
            hasOrders = false;
            if (turn == 2) {
                turn = 1;
            }
            else if (turn == -2) {
                turn = -1;
            }
        }

        int stepRow = -1;
        switch (turn) {
            case -3:
                if (sharpTurn) {
                    moveSteps = 6 + (isTurning ? 2 : 0);
                    stepRow = isTurning ? 3 : 1;
                    dirty = true;
                    setAction(8);
                }
                break;
            case -2:
                if (sharpTurn) {
                    moveSteps = 5;
                    stepRow = 0;
                    dirty = true;
                    setAction(8);
                }
                else {
                    dirty = true;
                    setAction(4);
                }
                break;
            case -1:
            case 1:
                dirty = true;
                moveSteps = 1;
                break;
            case 2:
                if (sharpTurn) {
                    moveSteps = 5;
                    stepRow = 0;
                    dirty = true;
                    setAction(9);
                }
                else {
                    dirty = true;
                    setAction(5);
                }
                break;
            case 3:
                if (sharpTurn) {
                    moveSteps = 6 + (isTurning ? 2 : 0);
                    stepRow = isTurning ? 3 : 1;
                    dirty = true;
                    setAction(9);
                }
                break;
            case 4:
                if (sharpTurn) {
                    stepRow = isTurning ? 4 : 2;
                    dirty = true;
                    setAction(9);
                    moveSteps = 6;
                }
                else {
                    moveSteps = 4;
                    dirty = true;
                    setAction(7);
                }
                break;
            default:
                break;
        }

        // The chosen stepTable row is copied whole into hitHistory, so both arrays must keep six
        // entries.
        if (stepRow != -1) {
            System.arraycopy(stepTable[stepRow], 0, hitHistory, 0, 6);
        }

        // The mask wraps facing into 0..7 in both directions, since + binds before &: facing 7
        // turning 2 gives 9 & 7 = 1, and facing 0 turning -1 gives -1 & 7 = 7.
        facing = facing + turn & 7;
        if (canRetreat) {
            // When the turn finishes while locked, the next attack is delayed by 5 ticks.
            if (!aggressive && facing == desiredDir && actionPhase != 1 && slot != 0) {
                lastTime = GameCanvas.startTime + 5;
                actionState = 10;
            }

            setDirVelocity(2048, facing);
            moveTo(worldX + velX + offsetX, worldY + velY + offsetY, moveSteps);
        }

    }

    private void startDelay(int delay) {
        chargeTime = GameCanvas.startTime + delay;
        if (action != 16 && action != 17) {
            velX = 0;
            velY = 0;
            frictionY = 0;
            frictionX = 0;
        } else {
            int divisor = 5;
            if (action == 17) {
                divisor = 9;
            }

            scaleVelocity(attackRange2, facing);
            velX = offsetX;
            velY = offsetY;
            // The friction is set so decayVelocity stops the slide in about divisor ticks. For
            // example, velX 905 with divisor 9 gives frictionX -100; after nine steps 5 remains,
            // and the next step would cross zero, so it is clamped to 0.
            frictionX = -velX / divisor;
            frictionY = -velY / divisor;
        }

        actionState = 9;
        actionPhase = 0;
        facing = heading;
        desiredDir = heading;
        if (stunned) {
            setAction(0);
        }

    }

    private void pushAway(int points) {
        if (GameState.kind != 0 || GameCanvas.gameState == 2 || GameCanvas.gameState == 6) {
            return;
        }

        // The palette holds 16 entries per pile, indexed by slot. Points are discarded when this
        // push would take bias above 1 and the entry is 11 or more.
        if (bias + points > 1 && GameCanvas.selectedPile != -1 && GameCanvas.paletteA[(GameCanvas.selectedPile << 4) + slot] >= 11) {
            points = 0;
        }

        if (player2.occupies(worldX, worldY)) {
            int opponent = 1 - player2.index;
            int effectX = GameState.owner == player2.index ? -101120 : GameCanvas.highScoreLimit << 8;
            int ownerIndex = GameState.owner;
            int teamIndex = player2.index;
            GameState.addEffect(8, opponent, effectX, 0);
            GameState.lastHitter = this;
            priority = points;
            // bias is updated before the counters below, so the extra counter 7 is added when a
            // single point pushes bias above 1.
            bias += points;
        } else {
            GameState.lastHitter = this;
            priority = points;
            bias += points;
            GameState.addEffect(7, 1 - player2.index, worldX, worldY);
        }

        GameCanvas.incrementCounter(player2.index, 4);
        // Counter 4 counts every push. A single point adds counter 6, and more than one adds
        // counter 7.
        if (points > 0) {
            GameCanvas.incrementCounter(player2.index, points == 1 ? 6 : 7);
            if (points == 1 && bias > 1) {
                GameCanvas.incrementCounter(player2.index, 7);
            }
        }

        // bias is capped at 2. Reaching 2 clears the selection.
        if (bias > 2) {
            bias = 2;
        }

        if (bias > 1) {
            clearSelection();
        }
    }

    private void updateSpecial() {
        actionState = 11;
        velX = velY = frictionX = 0;
        switch(dragMode) {
            case 1:
            case 20:
                // Mode 1 moves at 1365 and mode 20 at 512. The arrival radius comes from the same
                // (speed >> 1) + 256 rule used elsewhere.
                int speed = dragMode == 1 ? 1365 : 512;
                baseDepth = scaledSteps(speed, targetX - worldX, targetY - worldY, (speed >> 1) + 256);
                velX = offsetX;
                velY = offsetY;
                if (GameCanvas.approxDistance(targetX - worldX, targetY - worldY) <= baseDepth) {
                    arrived = true;
                    worldX = targetX;
                    worldY = targetY;
                }

                // In mode 1 the move also ends once the unit is as far from 0 on the Y axis as the
                // target is, even if X still differs.
                if (dragMode == 1 && GameCanvas.absoluteValue(worldY) >= GameCanvas.absoluteValue(targetY)) {
                    arrived = true;
                }

                if (arrived) {
                    endTurn();
                }
                else {
                    if (dirty2 && !isDead) {
                        dirty2 = false;
                    }

                    facing = desiredDir = angleSector(targetX - worldX, targetY - worldY);
                    int mode = dragMode;
                    setAction(1);
                    actionPhase = 11;
                }
                break;
            case 2:
                setAction(33);
                if ((GameCanvas.audioReady || GameCanvas.gameMode3 == 99) && GameCanvas.choiceIndex != 11 && GameCanvas.choiceIndex != 4 && !GameCanvas.isPlaying()) {
                    if (GameCanvas.choiceIndex != 3 && GameCanvas.choiceIndex != 7 && GameCanvas.choiceIndex != 8) {
                        GameCanvas.playSong(11);
                    }
                }
                actionPhase = 11;
                break;
            case 5:
                setAction(37);
                actionPhase = 11;
                break;
            case 6:
                setAction(38);
                break;
            case 7:
                setAction(39);
                break;
            case 11:
                // cardState holds 13 entries per slot and 16 slots (208 entries) per player.
                GameCanvas.cardState[player2.index * 208 + slot * 13 + 4] = 3;
                applyKnockback(-4);
                // Odd directions are rounded to an even one (7 to 0, 1 to 2, 3 to 4, 5 to 6),
                // keeping facing and desiredDir equal.
                switch(facing) {
                    case 0:
                    case 7:
                        facing = 0;
                        desiredDir = 0;
                        break;
                    case 1:
                    case 2:
                        facing = 2;
                        desiredDir = 2;
                        break;
                    case 3:
                    case 4:
                        facing = 4;
                        desiredDir = 4;
                        break;
                    case 5:
                    case 6:
                        facing = 6;
                        desiredDir = 6;
                        break;
                    default:
                        break;
                }

                int labelKind = GameCanvas.randomRange(0, 1);
                // Bits 8-11 of difficulty2 select the row, and the low byte selects the column in
                // textTable. The '~' in label 364 or 365 is replaced by the chosen text.
                int textRow = GameCanvas.difficulty2 >> 8 & 0xf;
                GameCanvas.hintText = GameCanvas.replaceChar(GameCanvas.getLabel(labelKind + 364), '~', labelKind == 0 ? GameCanvas.labels[textRow] : GameCanvas.textTable[textRow][GameCanvas.difficulty2 & 0xff]);

                setAction(53);
                break;
            case 16:
                setAction(71);
                actionPhase = 11;
                break;
            case 17:
                setAction(72);
                actionPhase = 11;
                break;
            case 18:
                setAction(41);
                halted = true;
                actionPhase = 11;
                break;
            case 19:
                // targetX2 holds the direction here, targetY2 the coordinate to reach
                scaleVelocity(256, targetX);
                velX = offsetX;
                velY = offsetY;
                if (facing != targetX) {
                    facing = targetX;
                }

                // Direction 0 measures progress along Y. Any other direction compares worldX with
                // targetY2. Within 256 the unit snaps to the target.
                if (targetX == 0) {
                    if (Math.abs(targetY - worldY) <= 256) {
                        arrived = true;
                        worldY = targetY;
                    }
                }else if (Math.abs(targetY - worldX) <= 256) {
                    arrived = true;
                    worldX = targetY;
                }

                if (arrived) {
                    endTurn();
                }
                else {
                    if (dirty2 && !isDead) {
                        dirty2 = false;
                        facing = targetX;
                    }

                    setAction(57);
                    actionPhase = 11;
                }
                break;
            default:
                break;
        }

    }

    private void startDeath() {
        actionState = 12;
        if (action == 17) {
            setAction(31);
        }
    }

    private void launchShot() {
        switch (dragMode) {
            case 1:
                desiredDir = facing;
                int speed = attackRange2 >> 1;
                // The shot keeps its charge for 12 ticks after launch.
                lastChargeTime = GameCanvas.startTime + 12L;
                scaleVelocity(speed, facing & 7);
                velX = offsetX;
                velY = offsetY;
                setAction(63);
                break;
            case 2:
                lastFacing = -1;
                speed = attackRange2 >> 1;
                lastChargeTime = GameCanvas.startTime + 12L;
                // Mode 2 fires in a direction offset from facing by commandArg, wrapped into 0..7.
                // Mode 1 fires straight ahead.
                scaleVelocity(speed, facing + requestedDirection & 7);
                velX = offsetX;
                velY = offsetY;
                setAction(62);
                break;
            default:
                break;
        }

        lastFrame = dragMode;
        actionState = 13;
        actionPhase = 1;
        launch(this);
        // The unit is launched first and then hidden, with lastFrame recording which shot mode was
        // used.
        hidden = true;
    }

    public final boolean isInView(int path) {
        return isNearPathPoint(worldX, worldY, 4);
    }

    private boolean isBlocked(int path) {
        return isNearPathSegment(worldX, worldY, 2);
    }
}
