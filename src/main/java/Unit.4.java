/**
 * Ball ownership (carrier, last toucher, challenger, passer) is held in static fields shared by
 * every unit, so a change here is seen by all players of both teams.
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
    public int dirB;
    public int guardX;
    private int guardY;
    public int bias;
    public int idleTimer;
    public int priority;
    public boolean moved;
    public boolean armed;
    public byte flags = 0;
    public int waitTicks;
    public int distance;
    public boolean isDead;
    public int prevLastX;
    public int prevLastY;
    public int lastStandIdx;
    public int lastY;
    private int cooldown2;
    public boolean arrived;
    private boolean dirty2;
    public long lastMoveTick;
    public int actionState;
    public int actionPhase;
    public int facing;
    protected int desiredDir;
    private int targetX;
    private int targetY;
    private int dragMode;
    public int requestedKick;
    public int requestedDirection;
    private int aiAimX;
    private int aiAimY;
    private boolean holdBack;
    private boolean isFollowing;
    private boolean isTurning;
    private boolean hasOrders;
    public boolean tall;
    private int kickX;
    private int kickY;
    private int cooldown;
    private int kickHeight;
    public static Unit focused = null;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTile;
    public boolean aggressive;
    public static int globalRound;
    private static int lastFacing;
    private int frame2 = 0;
    public boolean blocked2;
    public boolean canRetreat;
    public static Unit activeUnit;
    public static Unit commander;
    public static Unit bottomTarget;
    private static int counter;
    public static Unit anchor;
    public boolean isFast;
    private boolean dirty;
    public int action;
    public static int offsetX;
    public static int offsetY;
    public int role;

    public final boolean canControlBall() {
        // A set piece ends once anyone other than its taker has the ball.
        if (GameState.setPieceMode != 0 && activeUnit != null && activeUnit != GameState.setPieceTaker) {
            GameState.setPieceMode = 0;
        }
        if (activeUnit != null) {
            return false;
        }
        // For the first 3 frames after a touch, neither the player who touched it nor any opponent
        // can take the ball.
        if (counter < 3) {
            if (commander != null && commander.player2.side != player2.side) {
                return false;
            }
            if (commander == this) {
                return false;
            }
        }
        if (bottomTarget != null && bottomTarget != this && bottomTarget.player2.side == player2.side) {
            return false;
        }
        // On a set piece in phase 9, a computer-team player among the last setPieceMode indices
        // ignores the ball about one time in four.
        if (GameState.setPieceMode != 0 && Actor.state == 9 && GameCanvas.random(0, 3) == 0 && player2 != GameState.teams[GameState.humanIndex] && slot >= 11 - GameState.setPieceMode) {
            return false;
        }
        if (GameState.restartMode != 0) {
            return false;
        }
        // A first-time receiver must be closer (20480) than a normal one (25600).
        if (isFast && distance < 20480 || !isFast && distance < 25600) {
            if (distance <= 2048 && Actor.player.worldZ <= 6656) {
                return true;
            }
            // Reach height is 8704 for tall players and 6656 otherwise. The close-range check
            // above uses the same 6656.
            int reachHeight = 5120 + (tall ? 3584 : 1536);
            if (Actor.player.worldZ <= reachHeight || Actor.pathZ[Actor.pathStep] <= reachHeight) {
                boolean reachable;
                // Both the ball now and its next path point are tested. In open play, a pass from
                // a team mate also counts if it crosses the player's next movement step.
                if (!(reachable = Actor.isNearPathPoint(worldX, worldY, 0)) && Actor.state == 0 && commander.player2.side == player2.side) {
                    // also accept the ball if it crosses the stretch the player is running along
                    int aheadX = worldX + velX;
                    int aheadY = worldY + velY;
                    if (Actor.isNearPathPoint(aheadX, aheadY, 0) && GameCanvas.nearSegment(Actor.pathX[Actor.pathStep], Actor.pathY[Actor.pathStep], worldX, worldY, aheadX, aheadY, 2048)) {
                        reachable = true;
                    }
                }
                return reachable;
            }
        }
        if (isFast && this != bottomTarget && Actor.player.worldZ < 12800) {
            if (requestedKick == 4 && slot != 0 && player2.diveRequest != 0 && !Actor.ballLocked && Actor.isNearPathPoint(player2.predictX, player2.predictY, player2.predictIndex - 1)) {
                performRequestedKick();
                return false;
            }
            if (arrived) {
                int ready = 0;
                if (dirty && (Actor.state == 1 || Actor.state == 10) && rollChance(2)) {
                    dirty = false;
                    if (Actor.pathZ[Actor.pathStep + 2] > 5120 && Actor.pathZ[Actor.pathStep + 2] < 6400) {
                        ready = 1;
                    }
                }
                if (ready != 0 && requestedKick != -1) {
                    if (GameCanvas.random(0, 5) > 3 && requestedKick == 4) {
                        player2.setPieceKind = 4;
                    } else {
                        player2.setPieceKind = 0;
                    }
                    performRequestedKick();
                }
            }
        }
        return false;
    }

    private void receiveBall() {
        // A nearby opponent who was challenging loses out: one time in four a short stumble (delay
        // 5), otherwise a longer one (delay 20).
        if (bottomTarget != null && bottomTarget.player2.side != player2.side && GameCanvas.distance(bottomTarget.worldX - worldX, bottomTarget.worldY - worldY) < 5120) {
            if (GameCanvas.random(0, 3) == 0) {
                bottomTarget.setAction(16);
                bottomTarget.setDelay(5);
            } else {
                bottomTarget.setAction(17);
                bottomTarget.setDelay(20);
            }
        }
        // An assist counts only for the receiver's own side. The candidate is cleared whatever
        // happens.
        if (focused != null && focused.player2.side == player2.side) {
            focused.actionCount++;
            GameCanvas.addStat(player2.side, 9);
        }
        focused = null;
        if (commander != this && commander.player2.side == player2.side && (Actor.state == 0 || Actor.state == 1 || Actor.state == 10)) {
            // completed pass from a team mate
            anchor = commander;
            commander.hitCount++;
            GameCanvas.addStat(player2.side, 8);
            if (player2.controller == 0 && GameCanvas.mode == 6
                    && (GameState.trainingTask == 7 || GameState.trainingTask == 14 && GameState.trainingTarget == slot || GameState.trainingTask == 9 && GameState.trainingFlag && Actor.state == 10)) {
                GameState.trainingDone = true;
            }
            if ((player2.attacksPositive && commander.worldX < worldX && worldX > 0 || !player2.attacksPositive && commander.worldX > worldX && worldX < 0) && GameState.restartMode == 0) {
                // forward pass into the opponents' half: count it double when no opponent is close
                int unmarked = 1;
                // The forward pass counts as unmarked only if no active opponent (status 0) is
                // within 8192 of the ball.
                for (int i = 0; i < 11; i++) {
                    if (army.players[i].status == 0 && army.players[i].ballDistance < 8192) {
                        unmarked = 0;
                        break;
                    }
                }
                if (unmarked != 0) {
                    if (commander.player2.controller == 0) {
                        GameCanvas.announce = true;
                        Actor.commentary.say(10, true);
                    }
                    player2.addMomentum(20);
                } else {
                    player2.addMomentum(10);
                }
            } else {
                player2.addMomentum(10);
            }
        }
        int ballDir = angleSector(Actor.player.velX, Actor.player.velY);
        int moveDir;
        Math.abs(wrapDelta(moveDir = velX == 0 && velY == 0 ? ballDir : angleSector(velX, velY), ballDir));
        if (performRequestedKick()) {
            return;
        }
        int turnRequested = requestedDirection != -1 && requestedDirection != facing ? 1 : 0;
        int turnDiff = 7;
        if (!isTurning) {
            isTurning = isFollowing && holdBack;
        }
        if (isTurning && requestedDirection != -1) {
            turnDiff = wrapDelta(facing, requestedDirection + 8 & 7);
        }
        if (bottomTarget == this && Math.abs(turnDiff) < 3 && actionState == 1) {
            if (frame2 == 1) {
                resetMove();
                continueTurn();
                return;
            }
            if (aggressive) {
                isTurning = turnDiff != 0;
                blocked2 = true;
                frame2 = 1;
                // A quick turn moves the facing at most one step; a two-step request is halved.
                // The & 7 keeps it in 0..7.
                if (Math.abs(turnDiff) == 2) {
                    turnDiff >>= 1;
                }
                facing += turnDiff;
                facing &= 7;
                desiredDir = facing;
                dragMode = 7;
                arrived = false;
                lastMoveTick = 0L;
                lastFacing = facing;
                resetMove();
                startTurn();
                return;
            }
        }
        // Just after taking the ball from someone else (under 3 frames first time, else 5), it is
        // steered with a touch instead of being controlled.
        if (commander != this && GameCanvas.mode != 6 && counter < (isFast ? 3 : 5)) {
            if (turnRequested != 0) {
                desiredDir = requestedDirection;
                takeBallTowards(desiredDir);
                return;
            }
            takeBallTowards(facing);
            return;
        }
        if (holdBack) {
            blocked2 = true;
            frame2 = 1;
        }
        if (turnRequested != 0) {
            desiredDir = requestedDirection;
            resetMove();
            startDribble();
            actionPhase = 0;
            return;
        }
        // A ball above 4096 is taken on the body: it is dropped at the player's feet and knocked
        // 2560 ahead along the facing.
        if (commander != this && Actor.player.worldZ > 4096 && Actor.state != 4 && Actor.state != 5) {
            Unit self = this;
            halt();
            self.setAction(10);
            self.resetMove();
            self.resetTurn();
            setDirVelocity(2560, self.facing);
            Actor.player.worldX = self.worldX;
            Actor.player.worldY = self.worldY;
            Actor.setMode(5, self.worldX + offsetX, self.worldY + offsetY, 0, -1, -1);
            return;
        }
        Unit self = this;
        if (bottomTarget == null || self != bottomTarget) {
            self.velX = 0;
            self.velY = 0;
            self.halt();
        }
        int pushSteps;
        if (Actor.player.velX == 0 && Actor.player.velY == 0) {
            pushSteps = 2;
        } else if (Math.abs(wrapDelta(self.facing, angleSector(Actor.player.velX, Actor.player.velY))) >= 2) {
            if (self.distance < 2048 && Actor.state == 0) {
                setDirVelocity(2048, self.facing);
                Actor.player.worldX = self.worldX + offsetX;
                Actor.player.worldY = self.worldY + offsetY;
            } else if (Actor.state == 1 || Actor.state == 10) {
                self.halt();
            }
            self.setAction(29);
            pushSteps = 4;
        } else if (self.pathBlocked(Actor.player.worldX, Actor.player.worldY)) {
            self.setAction(30);
            pushSteps = 4;
        } else {
            pushSteps = 2;
        }
        // The push target leads the player by pushSteps frames of its own velocity. Example: vx
        // 100 with 4 steps adds 400.
        setDirVelocity(2048, self.facing);
        self.resetMove();
        Actor.moveTo(self.worldX + offsetX + self.velX * pushSteps, self.worldY + offsetY + self.velY * pushSteps, pushSteps);
    }

    private void takeBallTowards(int direction) {
        if (commander != this && player2.controller == 1) {
            halt();
        }
        // Facing the right way with a ball slower than 1024: trap it instead of pushing it.
        if (direction == facing && GameCanvas.distance(Actor.player.velX, Actor.player.velY) <= 1024) {
            resetMove();
            Actor.launch(this);
            return;
        }
        // Already in animation 1 or 32, the touch goes farther (4608) and no new animation starts.
        if (action != 1 && action != 32) {
            setDirVelocity(2560, direction);
            setAction(29);
        } else {
            setDirVelocity(4608, direction);
        }
        resetMove();
        resetTurn();
        Actor.player.worldX = worldX;
        Actor.player.worldY = worldY;
        Actor.setMode(5, worldX + offsetX, worldY + offsetY, 0, -1, -1);
    }

    private boolean performRequestedKick() {
        int savedKick = actionPhase;
        if (requestedKick == 2) {
            if (player2.controller == 0) {
                if (commander.player2.side != player2.side) {
                    return false;
                }
                if (requestedDirection == -1) {
                    requestedDirection = facing;
                }
                if (GameState.passReceiver == null) {
                    findPassTarget(requestedDirection, 0);
                    setAim(cursorX, cursorY, cursorTile);
                } else {
                    setAim(GameState.passX, GameState.passY, GameState.passReceiver.index);
                    // The receiver stops when already within 2048 of the pass point, so he meets
                    // the ball instead of running past it.
                    if (GameCanvas.distance(GameState.passReceiver.x - targetX, GameState.passReceiver.y - targetY) <= 2048) {
                        GameState.passReceiver.halt();
                    }
                }
            } else {
                setAim(aiAimX, aiAimY, -1);
            }
            // Restores queuedKick to its entry value before prepareKick, whatever the aim search
            // did in between.
            actionPhase = savedKick;
            prepareKick(2, true);
            return true;
        }
        if (requestedKick == 3) {
            if (player2.controller == 0) {
                if (requestedDirection == -1) {
                    requestedDirection = facing;
                }
                if (!findPassTarget(requestedDirection, 2)) {
                    if (nearGoal()) {
                        aimAtGoal();
                    } else if (!player2.attacksPositive ? worldX >= 32768 : worldX <= -32768) {
                        findPassTarget(player2.attacksPositive ? 2 : 6, 2);
                    }
                }
                setAimArea(cursorX, cursorY, 5120);
            } else {
                setAimArea(aiAimX, aiAimY, 5120);
            }
            actionPhase = savedKick;
            prepareKick(3, true);
            return true;
        }
        if (requestedKick == 4) {
            if (globalRound < 3) {
                chargeShot(0);
            } else {
                // Worked number: shotPower 6 with a roll of 2 gives 16640 * 4 / 12 = 5546. Below 3
                // the shot is not charged at all.
                chargeShot(16640 * (globalRound - GameCanvas.random(0, 3)) / 12);
            }
            // The branch is chosen on queuedKick as it stands after chargeShot, but prepareKick
            // always sees the value saved on entry.
            if (actionPhase == 4) {
                actionPhase = savedKick;
                prepareKick(4, true);
            } else {
                actionPhase = savedKick;
                prepareKick(3, true);
            }
            return true;
        }
        return false;
    }

    private void releaseKick() {
        // Fires once per queued kick: team.kickQueued is cleared after the ball is placed, and
        // nothing happens while someone holds the ball.
        if (commander != this && activeUnit == null && player2.kickQueued) {
            // the ball leaves the foot on the animation's contact frame
            if (frame == (action == 15 ? 2 : 1)) {
                resetMove();
                resetTurn();
                if (actionState == 2) {
                    if ((flags & 8) != 0) {
                        Actor.ballCurve = 40;
                    }
                    Actor.setMode(0, kickX, kickY, 0, -1, -1);
                    GameCanvas.addStat(player2.side, 10);
                    GameCanvas.recordKick(1);
                } else if (actionState == 3) {
                    Actor.setMode(1, kickX, kickY, cooldown, -1, -1);
                    GameCanvas.addStat(player2.side, 10);
                    GameCanvas.recordKick(1);
                } else if (actionState == 4) {
                    if (commander.player2.controller == 0) {
                        if (action == 15) {
                            GameCanvas.announce = true;
                            Actor.commentary.say(4, true);
                        } else {
                            GameCanvas.announce = true;
                            Actor.commentary.say(7, true);
                        }
                    }
                    Actor.ballCurve = cooldown2;
                    Actor.setMode(2, kickX, kickY, cooldown, -1, -1);
                    GameCanvas.addStat(player2.side, 0);
                    if (shotOnTarget()) {
                        GameCanvas.addStat(player2.side, 1);
                    }
                    GameCanvas.recordKick(0);
                }
                // The ball leaves at about half height from a dive (animation 15), set 3072 ahead
                // of the player.
                int height = action == 15 ? 2560 : 5120;
                setDirVelocity(3072, facing);
                Actor.player.worldX = worldX + offsetX;
                Actor.player.worldY = worldY + offsetY;
                Actor.player.worldZ = height;
                player2.kickQueued = false;
            }
            return;
        }
    }

    /** Whether the predicted ball path crosses the goal line between the posts and below the bar. */
    private boolean shotOnTarget() {
        int goalLineX = player2.attacksPositive ? 135168 : -135168;
        int offset = Actor.pathX[0] - goalLineX;
        int step;
        // Checks only path indices 1 to 99. A point lying exactly on the line (offset 0) counts as
        // no crossing, so the next strictly opposite point must follow.
        for (step = 1; step < 100; step++) {
            int previous = offset;
            if ((offset = Actor.pathX[step] - goalLineX) > 0 && previous < 0 || offset < 0 && previous > 0) {
                break;
            }
        }
        if (step == 100) {
            return false;
        }
        // Linear interpolation between the two path points either side of the goal line. The
        // divisor cannot be zero because the sign test needs pathX to differ across the step.
        // Example: pathX 134000 to 136000 with the line at 135168 takes 1168/2000 of the Y and Z
        // change.
        int crossY = Actor.pathY[step - 1] + (Actor.pathY[step] - Actor.pathY[step - 1]) * (goalLineX - Actor.pathX[step - 1]) / (Actor.pathX[step] - Actor.pathX[step - 1]);
        int crossZ = Actor.pathZ[step - 1] + (Actor.pathZ[step] - Actor.pathZ[step - 1]) * (goalLineX - Actor.pathX[step - 1]) / (Actor.pathX[step] - Actor.pathX[step - 1]);
        // Between the posts (|y| < 12800) and under the bar (z < 15616); a path that never crosses
        // within 100 steps is off target.
        if (crossY > -12800 && crossY < 12800 && crossZ < 15616) {
            return true;
        }
        return false;
    }

    private void prepareKick(int kind, boolean requested) {
        if (!requested) {
            if (!canRetreat) {
                actionPhase = 0;
                return;
            }
            if (GameState.restartMode != 0) {
                if (distance > 2048) {
                    setVelocity(guardX, Actor.player.worldX - worldX, Actor.player.worldY - worldY);
                    velX = offsetX;
                    velY = offsetY;
                    dirty2 = false;
                    setAction(1);
                    return;
                }
                velX = 0;
                velY = 0;
                dirty2 = false;
            }
        }
        int heightAboveGround = Actor.player.worldZ - Actor.player.groundZ;
        if (Actor.throwIn && GameState.setPieceTaker == this) {
            actionState = kind;
            kickX = targetX;
            kickY = targetY;
            cooldown = dragMode;
            facing = angleSector(kickX - worldX, kickY - worldY);
            setAction(46);
        } else if (!requested && heightAboveGround > 5120) {
            setVelocity(guardY, Actor.player.velX, Actor.player.velY);
            velX = offsetX;
            velY = offsetY;
            setAction(24);
        } else {
            if (kind != 4 || requested || !isNear(facing, angleSector(kickX - worldX, kickY - worldY))) {
                velY = 0;
                velX = 0;
            }
            actionState = kind;
            kickX = targetX;
            kickY = targetY;
            cooldown = dragMode;
            kickHeight = Actor.player.worldZ;
            if (requested && player2.diveRequest == 1) {
                desiredDir = facing;
                if (pathBlocked(kickX, kickY)) {
                    if (kind == 2) {
                        findPassTarget(facing, 0);
                        setAim(cursorX, cursorY, cursorTile);
                    } else {
                        findPassTarget(facing, 1);
                        setAimArea(cursorX, cursorY, 5120);
                    }
                    kickX = targetX;
                    kickY = targetY;
                    cooldown = dragMode;
                }
                // Clamps a long dive kick to 16 * 1920 = 30720 along the same line.
                if (GameCanvas.distance(kickX - worldX, kickY - worldY) > 30720) {
                    setVelocity(1920, kickX - worldX, kickY - worldY);
                    kickX = worldX + (offsetX << 4);
                    kickY = worldY + (offsetY << 4);
                }
                int toX = player2.predictX;
                int toY = player2.predictY;
                int dx = toX - player2.predictFromX;
                int dy = toY - player2.predictFromY;
                // Leap is half the predicted ball travel, capped at twice diveReach. Example:
                // travel 10000 with diveReach 2000 gives 4000.
                int leap = GameCanvas.distance(dx, dy) / 2;
                setAction(15);
                if (leap > bias << 1) {
                    leap = bias << 1;
                }
                setVelocity(leap, dx, dy);
                velX = offsetX;
                velY = offsetY;
                // A leap pointing back against the facing is replaced by one along the facing.
                if (isNear(angleSector(velX, velY), facing + 4 & 7)) {
                    setDirVelocity(leap, facing);
                    velX = offsetX;
                    velY = offsetY;
                }
                frictionX = -velX / 5;
                frictionY = -velY / 5;
                player2.diveRequest = 0;
            } else if (requested && (Actor.state == 1 || Actor.state == 10) && (player2.kickQueued ? player2.setPieceKind == 0 : rollChance(2) && Actor.pathZ[Actor.pathStep + 2 - 2] > 5120)) {
                resetMove();
                int dx = kickX - worldX;
                int dy = kickY - worldY;
                desiredDir = facing = angleSector(dx, dy);
                int maxDistance = 25600;
                if (kind == 2) {
                    maxDistance = 65536;
                }
                if (GameCanvas.distance(dx, dy) > maxDistance) {
                    // Scaling to maxDistance >> 4 and shifting back by 4 puts the target
                    // maxDistance away, up to rounding. For a pass that is 4096 << 4 = 65536.
                    setVelocity(maxDistance >> 4, dx, dy);
                    kickX = worldX + (offsetX << 4);
                    kickY = worldY + (offsetY << 4);
                }
                setAction(13);
                Unit rival;
                if ((rival = findNearestUnit(1 - player2.side, false)) != null && GameCanvas.distance(worldX - rival.worldX, worldY - rival.worldY) < 8192) {
                    // Parsed as (-facing + jitter) & 7: the rival turns to the mirrored direction
                    // with up to one step of jitter. Facing 2 gives 6, or 5 or 7.
                    rival.desiredDir = rival.facing = -facing + GameCanvas.random(-1, 1) & 7;
                    rival.velX >>= 1;
                    rival.velY >>= 1;
                    rival.setAction(13);
                }
            } else if (requested && (Actor.state == 1 || Actor.state == 10) && kind == 4
                    && (player2.kickQueued ? player2.setPieceKind == 4 : rollChance(2) && Actor.pathZ[Actor.pathStep + 2 - 2] > 7168)) {
                resetMove();
                int dx = kickX - worldX;
                int dy = kickY - worldY;
                // snap the facing to one of the four main directions
                switch (angleSector(-dx, -dy)) {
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
                if (GameCanvas.distance(dx, dy) > 25600) {
                    setVelocity(1600, dx, dy);
                    kickX = worldX + (offsetX << 4);
                    kickY = worldY + (offsetY << 4);
                }
                setAction(47);
                Unit rival;
                if ((rival = findNearestUnit(1 - player2.side, false)) != null && GameCanvas.distance(worldX - rival.worldX, worldY - rival.worldY) < 8192) {
                    rival.desiredDir = rival.facing = -facing + GameCanvas.random(-1, 1) & 7;
                    rival.velX >>= 1;
                    rival.velY >>= 1;
                    rival.setAction(13);
                }
            } else {
                if (requested) {
                    resetMove();
                }
                // A target two or three steps to either side gives a side kick and turns the
                // facing two steps (a quarter turn) that way. A target straight behind (4) takes
                // targetFacing.
                switch (wrapDelta(facing, angleSector(kickX - worldX, kickY - worldY))) {
                    case -3:
                    case -2:
                        if (kind != 2 && kind != 3) {
                            if (kind == 4) {
                                setAction(25);
                            }
                        } else {
                            setAction(19);
                        }
                        facing = facing - 2 & 7;
                        break;
                    case -1:
                    case 0:
                    case 1:
                        if (kind == 2) {
                            setAction(11);
                            break;
                        }
                        if (kind == 3) {
                            setAction(12);
                            break;
                        }
                        if (kind == 4) {
                            setAction(18);
                        }
                        break;
                    case 2:
                    case 3:
                        if (kind != 2 && kind != 3) {
                            if (kind == 4) {
                                setAction(26);
                            }
                        } else {
                            setAction(20);
                        }
                        facing = facing + 2 & 7;
                        break;
                    case 4:
                        if (kind != 2 && kind != 3) {
                            if (kind == 4) {
                                setAction(28);
                            }
                        } else {
                            setAction(22);
                        }
                        facing = desiredDir;
                        break;
                    default:
                        break;
                }
            }
        }
        desiredDir = facing;
        // The bounds check keeps kickTarget a valid index into the 11 players before the intended
        // receiver is stopped. He only stops if he is in kickType 1 and within 2048 of the aim
        // point.
        if (kind == 2 && cooldown >= 0 && cooldown < 11 && player2.players[cooldown].kickType == 1
                && GameCanvas.distance(player2.players[cooldown].x - kickX, player2.players[cooldown].y - kickY) <= 2048) {
            player2.players[cooldown].halt();
        }
    }

    public final void animate() {
        int contactTime = sumTicks(contactFrame());
        int time = currentTicks();
        int savedStep = -1;
        // shorten the step so the contact frame is not skipped
        if (time + Actor.tickCount > contactTime && time < contactTime) {
            savedStep = Actor.tickCount;
            Actor.tickCount = contactTime - time;
        }
        super.advanceFrame();
        // Actor.timeStep is static and shared by every actor, so it must be restored here or all
        // later actors would advance by the shortened step too.
        if (savedStep != -1) {
            Actor.tickCount = savedStep;
        }
    }

    /**
     * Frame on which the ball leaves the foot for each animation; 1 when not listed.
     */
    private int contactFrame() {
        int frameIndex = 1;
        switch (action) {
            case 12:
                frameIndex = 2;
                break;
            case 13:
                frameIndex = 2;
                break;
            case 18:
                if (cooldown <= 0) {
                    frameIndex = 2;
                    break;
                }
            // Animation 18 reaches here only when kickTarget > 0, so it gets contact frame 2
            // either way.
            case 15:
                frameIndex = 2;
                break;
            case 22:
            case 28:
                frameIndex = 2;
                break;
            case 25:
            case 26:
                frameIndex = 2;
                break;
            case 46:
                frameIndex = 3;
                break;
            case 47:
                frameIndex = 2;
                break;
            case 109:
                frameIndex = 4;
                break;
            case 110:
                frameIndex = 2;
                break;
            default:
                break;
        }
        return frameIndex;
    }
}
