public final class Unit extends Actor
{
    public GameState player2, army;
    public int slot, aimAngle, cell, kills, actionCount, attackRange2,
              dirB, guardX;
    private int guardY;
    public int bias;
    public int idleTimer, priority;
    public boolean moved, armed;
    public byte flags = 0;
    public int waitTicks, heading, distance;
    public boolean isDead;
    public int prevLastY, lastStandIdx, lastY;
    private boolean dirty2;
    private static boolean debugMode2;
    public int actionState, actionPhase, facing;
    protected int desiredDir;
    private int dragMode;
    public int pathStep2 = -1;
    public int requestedKick, requestedDirection;
    private boolean holdBack, hasOrders;
    public boolean tall;
    private long chargeTime;
    public int lastFrame = -1;
    private long lastChargeTime = 0L;
    private static boolean debugMode;
    public static int cursorX, cursorY;
    private static int[] speedSteps = {
        30, 40, 50, 58, 66, 74
    };
    public static int minBound, maxBound, screenRight, laneWidth, targetZ;
    private static int attackMode;
    protected static boolean autoFire;
    public boolean aggressive;
    public static Unit playerRef;
    public static int globalTurn;
    private static int lastFacing;
    private int frame2 = 0;
    private static int modeAttack = 1;
    public boolean canRetreat;
    public static Unit activeUnit, commander;
    public static Unit bottomTarget;
    public static Unit lastUsed;
    public static int activeTicks;
    private static int counter;
    public static Unit anchor;
    public static Unit allUnits[playerSpritesUnit[2];
    public static Unit previousUnit;
    public int action;
    public static int offsetX, offsetY;
    public int role;
    public int idleCounter;

    public final boolean updateSteerBounds()
    {
        int i = player2.toCell(worldX);
        int flag = player2.toCell(worldY);
        if(i < 0x4e00)
            return false;
        if(player2.toCell(army.goal.posX) < i)
        {
            minBound = -13056;
            maxBound = 13056;
            return true;
        }
        if(i >= 0x1e900 && Math.abs(flag) < 0x3000)
        {
            minBound = -13056;
            maxBound = 13056;
            return true;
        }
        int j = facing;
        // This is parsed as (8 - j) & 7. It mirrors the sector for the side that is not mirrored,
        // so 0 and 4 stay put and 2 becomes 6.
        if(!player2.mirrored)
            j = 8 - j & 7;
        int k;
        if(GameCanvas.dialogPage == 1 || GameCanvas.dialogPage == 0)
        {
            int ai[] = {
                20, 23, 26, 29, 32
            };
            int i1 = GameCanvas.dialogPage != 0 ? 0 : 1;
            // On page 0 the index is speedLevel, and on page 1 it is speedLevel + 1. With five
            // entries, speedLevel must stay within 0..4 on page 0 and 0..3 on page 1.
            k = ai[(1 + lastStandIdx) - i1];
        } else
        {
            // The index 1 + speedLevel keeps slot 0 free for the blocked case below, so speedLevel
            // must stay within 0..4.
            k = speedSteps[1 + lastStandIdx];
            if(GameState.grounded == 0 && (flags & 1) != 0 && player2.isBlocked(worldX, worldY))
                k = speedSteps[0];
        }
        // Pulls the half-width toward 88 as the unit's cell moves back from 0x21000. At i = 0x4e00
        // the factor is 0x1c200 / 0x1c200, so k becomes exactly 88. At i = 0x21000 the factor is
        // zero and k keeps its table value.
        k += (88 - k) * (0x21000 - i) / 0x1c200;
        int l = 8;
        int j1 = 8;
        if(GameCanvas.dialogPage == 1 || GameCanvas.dialogPage == 0)
        {
            l = 0;
            j1 = 0;
        }
        if(j == 0 || j == 4)
            k += l;
        else
        if(j == 5 || j == 6 || j == 7)
            k += l << 1;
        if(GameCanvas.dialogPage != 1 && GameCanvas.dialogPage != 0)
            k += Math.abs(flag) >> 12;
        int k1 = worldY >> 12;
        if(j == 0)
            k1 -= j1 << 1;
        else
        if(j == 4)
            k1 += j1 << 1;
        else
        if(j == 1 || j == 7)
            k1 -= j1;
        else
        if(j == 3 || j == 5)
            k1 += j1;
        k <<= 8;
        k1 <<= 8;
        minBound = k1 - k;
        maxBound = k1 + k;
        // With grounded 8, mode 0 widens both bounds by 7168. Other modes use the full ±13056
        // range.
        if(GameState.grounded == 8)
            if(player2.mode == 0)
            {
                minBound -= 7168;
                maxBound += 7168;
            } else
            {
                minBound = -13056;
                maxBound = 13056;
            }
        return true;
    }

    public static Unit findNearestUnit(int i, boolean flag)
    {
        Unit unit1 = null;
        // Only units closer than 0x51c00 with waitTicks 0 count. A tie keeps the first found. The
        // result is null when none qualify.
        int k = 0x51c00;
        if(GameCanvas.gameState == 6 && i == 0 && GameState.scenario == 9 && GameState.scenario == 9)
            return GameState.armies[0].units[8];
        // flag false skips index 0.
        for(int j = flag ? 0 : 1; j < 10; j++)
        {
            Unit unit2;
            if((unit2 = GameState.armies[i].units[j]).waitTicks == 0 && unit2.distance < k)
            {
                k = unit2.distance;
                unit1 = unit2;
            }
        }

        return unit1;
    }

    public static void resolveOverlap()
    {
        if(GameCanvas.gameState == 2 || GameCanvas.gameState == 6)
            return;
        if(GameState.grounded != 0)
            return;
        Unit unit2 = null;
        Unit unit3 = null;
        if(activeUnit == null)
        {
            if(playerSprites[0] == null)
                unit2 = findNearestUnit(0, true);
            else
                unit2 = playerSprites[0];
            if(playerSprites[1] == null)
                unit3 = findNearestUnit(1, true);
            else
                unit3 = playerSprites[1];
            Unit unit4;
            Unit unit5;
            if(commander == null)
            {
                unit4 = unit2;
                unit5 = unit3;
            } else
            {
                unit4 = commander.player2.side != 0 ? unit2 : unit3;
                unit5 = commander.player2.side != 0 ? unit3 : unit2;
            }
            unit2 = unit4;
            unit3 = unit5;
            // Swaps the units if needed so that unit2 is the one with the larger attackRange2.
            // unit2 keeps its place and unit3 is the one moved.
            if(unit2 != null && unit3 != null && unit2.attackRange2 < unit3.attackRange2)
            {
                Unit unit6 = unit3;
                unit3 = unit2;
                unit2 = unit6;
            }
        } else
        {
            unit2 = activeUnit;
            if(activeUnit.army.mode == 1)
            {
                for(int i = 0; i < 11; i++)
                {
                    Unit unit8;
                    if((unit8 = activeUnit.army.units[i]).waitTicks == 0 && unit8.role == 7)
                    {
                        unit3 = unit8;
                        break;
                    }
                }

            } else
            {
                unit3 = playerRef;
            }
            if(unit3 == null)
                unit3 = findNearestUnit(1 - unit2.player2.side, true);
        }
        if(unit2 == null || unit3 == null)
            return;
        if(unit2.actionState == 9 || unit2.action == 15 || unit2.action == 17 || unit2.action == 31 || unit3.actionState == 9 || unit3.action == 15 || unit3.action == 17 || unit3.action == 31 || unit3.pathStep2 == 0)
            return;
        // Acts only when the units are within an isometric distance of 2048.
        if(GameCanvas.isoProject(unit2.worldX - unit3.worldX, unit2.worldY - unit3.worldY) > 2048)
            return;
        boolean flag = false;
        int k = angleSector(unit3.worldX - unit2.worldX, unit3.worldY - unit2.worldY);
        int l = GameCanvas.approxDistance(unit3.velX, unit3.velY);
        if(unit2.isAheadOf(unit3.worldX, unit3.worldY))
        {
            int j = angleSector(unit2.worldX - unit3.worldX, unit2.worldY - unit3.worldY);
            if(isNear(unit3.facing, j) && l > GameCanvas.approxDistance(unit2.velX, unit2.velY))
            {
                int j1;
                if(unit3.isBeyond(unit2.worldX, unit2.worldY, unit3.facing))
                    j1 = k + 1 & 7;
                else
                    j1 = k - 1 & 7;
                // setDirVelocity leaves its result in offsetX/offsetY. That offset is read on the
                // next lines to place unit3.
                setDirVelocity(1536, j1);
                unit3.worldX = unit2.worldX + offsetX;
                unit3.worldY = unit2.worldY + offsetY;
                unit3.dirty2 = true;
                unit3.isDead = true;
            }
        } else
        {
            int j2 = unit2.facing;
            int l1;
            if(unit2.isBeyond(unit3.worldX, unit3.worldY, unit2.facing))
            {
                l1 = unit2.facing + 1 & 7;
                if(k == unit2.facing)
                    j2 = unit2.facing - 1 & 7;
            } else
            {
                l1 = unit2.facing - 1 & 7;
                if(k == unit2.facing)
                    j2 = unit2.facing + 1 & 7;
            }
            setDirVelocity(512, l1);
            unit3.worldX += offsetX;
            unit3.worldY += offsetY;
            flag = true;
            if(k == unit2.facing)
            {
                setDirVelocity(512, j2);
                unit2.worldX += offsetX;
                unit2.worldY += offsetY;
                unit2.dirty2 = true;
                unit2.isDead = true;
            }
            int k1;
            // Keeps pushing unit3 in 512-unit steps along l1 until the two units are at least 1536
            // apart.
            while((k1 = GameCanvas.approxDistance(unit2.worldX - unit3.worldX, unit2.worldY - unit3.worldY)) < 1536) 
            {
                setDirVelocity(512, l1);
                unit3.worldX += offsetX;
                unit3.worldY += offsetY;
            }
        }
        // Catches a unit that unit2 passed over during this tick, anywhere on the segment from
        // prevX/prevY to posX/posY. That unit is set 1536 off to the side unit2 is turning toward.
        if(GameCanvas.isPointNearSegment(unit3.worldX, unit3.worldY, unit2.prevX, unit2.prevY, unit2.worldX, unit2.worldY, 1536))
        {
            int i2;
            if(unit2.isBeyond(unit3.worldX, unit3.worldY, unit2.facing))
                i2 = unit2.facing + 1 & 7;
            else
                i2 = unit2.facing - 1 & 7;
            setDirVelocity(1536, i2);
            unit3.worldX = unit2.worldX + offsetX;
            unit3.worldY = unit2.worldY + offsetY;
            flag = true;
        }
        // Final guard. Whatever happened above, unit3 ends at least 1536 from unit2, along the
        // line between them.
        if(GameCanvas.approxDistance(unit3.worldX - unit2.worldX, unit3.worldY - unit2.worldY) < 1536)
        {
            setVelocity(1536, unit3.worldX - unit2.worldX, unit3.worldY - unit2.worldY);
            unit3.worldX = unit2.worldX + offsetX;
            unit3.worldY = unit2.worldY + offsetY;
            flag = true;
        }
        // A pushed unit is paused for 5 and turned back to its heading. The exception is the
        // aggressive unit in actionState 1 with dragMode 7.
        if(flag && (!unit3.aggressive || unit3.actionState != 1 || unit3.dragMode != 7))
        {
            unit3.dirty2 = true;
            unit3.isDead = true;
            if(unit3.facing != unit3.heading)
                unit3.desiredDir = unit3.heading;
            unit3.pauseFor(5);
        }
    }

    private void updateAction()
    {
        if(action >= 100 && action <= 106)
        {
            boolean handled = false;
            if(activeUnit == null && attackMode >= -1)
            {
                Unit unit1 = this;
                boolean hit;
                if(GameCanvas.gameState == 6)
                {
                    hit = false;
                } else
                {
                    // reach of the move: side extents, then upper and lower height
                    int k1 = -4608;
                    int j = 4608;
                    int l = 9216;
                    int j1 = 0;
                    if(unit1.action == 102)
                    {
                        k1 = -4608;
                        j = 4608;
                        l = 9216;
                        j1 = 0;
                    } else
                    if(unit1.action == 100 || unit1.action == 101)
                    {
                        k1 = -4608;
                        j = 4608;
                        l = 20992;
                        j1 = 0;
                    } else
                    if(unit1.action == 103 || unit1.action == 104)
                    {
                        k1 = -9216;
                        j = 9216;
                        l = 15360;
                        j1 = 0;
                    } else
                    if(unit1.action == 105 || unit1.action == 106)
                    {
                        k1 = -7680;
                        j = 7680;
                        l = 23040;
                        j1 = 9216;
                    }
                    // Bit 0x80 fixes the padding at 256; otherwise bias is used. Positive padding
                    // widens both sides, raises the top and lowers the bottom. The bottom never
                    // goes below 0.
                    int pad = (unit1.flags & 0x80) != 0 ? 256 : unit1.bias;
                    k1 -= pad;
                    j += pad;
                    if(pad > 0)
                    {
                        l += pad;
                        j1 -= pad;
                    }
                    if(j1 < 0)
                        j1 = 0;
                    if(unit1.player2.mode == 1 && GameCanvas.dialogPage > 1)
                    {
                        k1 -= 256;
                        j += 256;
                    }
                    // For facings 0 and 4 the plane lies across X at posY. For every other facing
                    // it lies across Y at posX.
                    if(unit1.facing != 0 && unit1.facing != 4)
                        hit = Actor.player.bounceOffPlane(3, unit1.worldX, unit1.worldY + k1, unit1.worldY + j, unit1.worldZ + l, unit1.worldZ + j1);
                    else
                        hit = Actor.player.bounceOffPlane(2, unit1.worldY, unit1.worldX + k1, unit1.worldX + j, unit1.worldZ + l, unit1.worldZ + j1);
                }
                if(hit)
                {
                    int i1 = GameCanvas.approxDistance(Actor.player.velX, Actor.player.velY);
                    boolean flag2 = true;
                    boolean flag1 = action >= 100 && action <= 106;
                    boolean flag3 = Actor.player.lastGroundY >> 8 > 24 && !player2.mirrored || Actor.player.lastGroundY >> 8 < -24 && player2.mirrored;
                    boolean flag4 = Actor.player.lastGroundY >> 8 > 24 && player2.mirrored || Actor.player.lastGroundY >> 8 < -24 && !player2.mirrored;
                    // Pairs each move with a side. 101, 104 and 106 miss on flag4, while 100, 103
                    // and 105 miss on flag3. A fast ball from that side is never held.
                    boolean wrongSide = flag4 && (action == 101 || action == 104 || action == 106) || flag3 && (action == 100 || action == 103 || action == 105);
                    int l1;
                    // a fast ball may slip through
                    if((lastUsed == null || lastUsed.player2.side != player2.side) && (flag1 || isEngaged()) && (l1 = i1 - guardY) > 0)
                    {
                        if(wrongSide)
                        {
                            flag2 = false;
                        } else
                        {
                            // Each 1280 of speed above guardY adds one to the threshold, capped at
                            // 2. For example, an excess of 3000 gives 2, so the check becomes
                            // randomRange(0, range) < 4.
                            int i2 = l1 / 1280;
                            if(i2 > 2)
                                i2 = 2;
                            int range = 4;
                            if(GameCanvas.actionMode != 0)
                                range = 3;
                            if(GameCanvas.randomRange(0, range) < i2 + 2)
                                flag2 = false;
                        }
                    }
                    if(flag2)
                    {
                        if(player2.mode == 0)
                        {
                            GameCanvas.isNewRecord = true;
                            Actor.cannon.setAnimation(15, true);
                        }
                        Actor.player.worldX = worldX;
                        Actor.player.worldY = worldY;
                        // For 100 and 101 the ball is set at height 5120. For 105 and 106 it keeps
                        // its own height. For the rest it takes the unit's worldZ.
                        if(action == 100 || action == 101)
                            Actor.player.worldZ = 5120;
                        else
                        if(action != 105 && action != 106)
                            Actor.player.worldZ = worldZ;
                        Actor.player.velX = velX;
                        Actor.player.velY = velY;
                        Actor.player.velZ = 0;
                        activate();
                        actionCount++;
                    } else
                    {
                        if(player2.mode == 0)
                        {
                            GameCanvas.isNewRecord = true;
                            Actor.cannon.setAnimation(16, true);
                        }
                        // On a miss the ball is launched first. activate runs before deactivate so
                        // the commander and order resets still happen.
                        Actor.launchFromCar(this);
                        activate();
                        deactivate();
                        actionCount++;
                    }
                    handled = true;
                }
            }
            if(!handled && attackMode < -1 && (action == 103 || action == 104) && sequenceStep < 4)
                clearOrders();
        }
        if(canRetreat)
        {
            Actor.resetPlayer(Actor.player.worldX, Actor.player.worldY);
            Actor.freezeCamera = true;
        }
        // Stops movement on the hold frame of each move: step 4 for 103 and 104, step 7 for 100
        // and 101.
        if((action == 103 || action == 104) && sequenceStep == 4 || (action == 101 || action == 100) && sequenceStep == 7)
        {
            velY = 0;
            velX = 0;
        }
        if(animDone)
            if(action == 100 || action == 101 || action == 105 || action == 106 || action >= 102 && action <= 104)
            {
                velX = 0;
                velY = 0;
                // The result is always an odd sector. For example, facing 0 gives ((7 / 2) << 1) +
                // 3 = 9, which masks to 1. Facing 2 gives 3.
                if(action == 103)
                    facing = desiredDir = (((facing - 1 & 7) / 2 << 1) + 3) & 7;
                else
                if(action == 104)
                    facing = desiredDir = (((facing - 1 & 7) / 2 << 1) + 7) & 7;
                else
                if(action == 100 || action == 105)
                    desiredDir = facing = worldX <= 0 ? 2 : 0;
                else
                if(action == 101 || action == 106)
                    facing = desiredDir = worldX <= 0 ? 0 : 2;
                setAction(107);
            } else
            if(action == 107)
            {
                // After 107 the pause is guardX / 4; after any other finished action it is guardX
                // / 2.
                if(canRetreat)
                    startSpin();
                else
                    pauseFor(guardX >> 2);
            } else
            {
                pauseFor(guardX >> 1);
            }
    }

    private void chooseApproach(boolean flag)
    {
        if(GameCanvas.screenMode == 99 && !GameState.resetPending)
            return;
        // attackMode is replaced by 2, 3 or 4 in every branch except the far one at or beyond
        // 0x7800. There it stays -1.
        attackMode = flag ? -2 : -1;
        velX = 0;
        velY = 0;
        actionState = 7;
        int i = activeUnit != null ? Actor.player.worldX : screenRight;
        int j = activeUnit != null ? Actor.player.worldY : laneWidth;
        int k = activeUnit != null ? Actor.player.worldZ : targetZ;
        facing = desiredDir = heading;
        int l = GameCanvas.approxDistance(i - worldX, j - worldY);
        int i1 = heading;
        int j1 = wrapDelta(facing, angleSector(i - worldX, j - worldY));
        // Distance bands: below 0x1800, then 0x3c00 to 0x7800, then farther. Anything in between
        // falls to the last branch. A target above 0x2400 gets the high moves 100, 101, 105 or
        // 106.
        if(!flag && l < 0x1800)
        {
            if(k > 0x2400)
            {
                if(j1 == 0)
                {
                    if(worldX > 0)
                        setAction(Actor.player.velY > 0 ? 101 : 100);
                    else
                        setAction(Actor.player.velY > 0 ? 100 : 101);
                } else
                {
                    setAction(j1 < 0 ? 101 : 100);
                }
            } else
            if(l < 0xc00 && (GameState.steer != 0 || GameState.steerLock != 1))
                setAction(102);
            else
                setAction(j1 < 0 ? 104 : 103);
            attackMode = 2;
        } else
        if(!flag && l >= 0x3c00)
        {
            if(l < 0x7800)
            {
                if(GameState.resetPending)
                {
                    if(GameState.steer == 1)
                        velY = 1024;
                    else
                    if(GameState.steer == -1)
                        velY = -1024;
                    // The sign of the x velocity comes from which side of x = 0 the target lies
                    // on.
                    velX = i <= 0 ? 512 : -512;
                } else
                {
                    setDirVelocity(256, i1);
                    velX = offsetX;
                    velY = offsetY;
                }
                if(k > 0x2400)
                    setAction(j1 < 0 ? 101 : 100);
                else
                    setAction(j1 < 0 ? 104 : 103);
                attackMode = 3;
            } else
            {
                setAction(j1 < 0 ? 104 : 103);
            }
        } else
        {
            if(flag)
                setDirVelocity(256, facing);
            else
                setDirVelocity(256, i1);
            velX = offsetX;
            velY = offsetY;
            if(k > 0x2400)
            {
                setAction(j1 < 0 ? 106 : 105);
                attackMode = 4;
            } else
            {
                setAction(j1 < 0 ? 104 : 103);
                attackMode = 3;
            }
        }
        // The reset request is used up by any call that gets past the first check.
        GameState.resetPending = false;
    }

    private boolean canShoot()
    {
        if(slot == 0 && counter >= 3 && GameState.grounded == 0)
        {
            // Requires slot 0, at least 3 counts, no active unit, and no last touch by this side.
            // The unit must be within 4096, facing within two sectors of its heading, with the
            // ball below 3072.
            if(activeUnit == null && (lastUsed == null || lastUsed.player2.side != player2.side) && player2.inShotZone(worldX, worldY) && distance < 4096 && Math.abs(wrapDelta(heading, facing)) < 3 && Actor.player.worldZ < 3072)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    private void catchHold()
    {
        velX = 0;
        velY = 0;
        actionState = 8;
        actionPhase = actionState;
        setAction(wrapDelta(facing, heading) < 0 ? 104 : 103);
        Actor.player.worldX = worldX;
        Actor.player.worldY = worldY;
        Actor.player.worldZ = worldZ;
        Actor.player.velX = velX;
        Actor.player.velY = velY;
        Actor.player.velZ = velZ;
        autoFire = true;
        activate();
    }

    private void startSpin()
    {
        velX = 0;
        velY = 0;
        Actor.resetPlayer(worldX, worldY);
        Actor.player.worldZ = 6400;
        actionState = 8;
        actionPhase = actionState;
        facing = player2.mirrored ? 2 : 6;
        desiredDir = facing;
        Actor.freezeCamera = true;
        setAction(108);
    }

    public static boolean hasPendingDeploy()
    {
        if(activeUnit == null && commander != null && commander.slot == 0 && (commander.action == 109 || commander.action == 110) && counter == 0)
            return true;
        else
            return false;
    }

    public final void select()
    {
        if(playerRef != this)
        {
            // The previous selection loses its orders and aggression before this unit takes over.
            if(playerRef != null)
            {
                playerRef.requestedDirection = -1;
                playerRef.requestedKick = -1;
                playerRef.aggressive = false;
                playerRef.hasOrders = false;
                playerRef.holdBack = false;
                playerRef.resetAction(false);
            }
            aggressive = true;
            playerRef = this;
            chargeTime = 0L;
            if(GameState.grounded == 0 && !canRetreat)
                pathStep2 = 1;
            if(slot != 0)
                resetAction(false);
            lastFacing = -1;
            frame2 = 0;
            globalTurn = 0;
            pathStep2 = -1;
            GameCanvas.setOverlayText(GameCanvas.cellNames[slot]);
        }
    }

    public static void clearSelection()
    {
        if(playerRef != null)
        {
            playerRef.requestedDirection = -1;
            playerRef.requestedKick = -1;
            playerRef.holdBack = false;
            playerRef.aggressive = false;
            playerRef.resetAction(false);
            playerRef = null;
        }
        globalTurn = 0;
    }

    private void moveTowardEdge()
    {
        int i = angleSector(player2.toCell(0x21000) - worldX, 0 - worldY);
        // Fallback direction when the turn toward the edge cell is refused: sector 4 when posY <=
        // 0, else 0.
        int j = worldY <= 0 ? 4 : 0;
        if(!tryTurnTo(i, 5))
            tryTurnTo(j, 2);
        if(GameCanvas.gameState == 6 && GameState.scenario == 11)
            GameState.audioEnabled = true;
    }

    private int evaluateDirection(int i)
    {
        // Returns modeAttack only when control mode allows it, a sector is given, the heading is
        // not near it, and distance is at least 0x1900.
        if(player2.controlMode == 1 || i == -1)
            return 0;
        if(isNear(heading, i))
            return 0;
        if(distance < 0x1900)
            return 0;
        else
            return modeAttack;
    }

    public final void activate()
    {
        GameState.pendingTarget = -1;
        if(activeUnit != null)
        {
            activeUnit.canRetreat = false;
            commander = activeUnit;
        }
        chargeTime = 0L;
        pathStep2 = -1;
        if(anchor != null && player2.side != anchor.player2.side)
            anchor = null;
        if(GameCanvas.gameState == 6 && requestedKick != 4)
            GameState.reachedLimit = false;
        canRetreat = true;
        activeUnit = this;
        activeTicks = 0;
        // A pending bottomTarget is consumed, and activeTicks then starts at 3 instead of 0.
        if(bottomTarget != null)
        {
            bottomTarget = null;
            activeTicks = 3;
        }
        if(player2.mode == 0)
            select();
        clearSlots();
        // Only units with index 1..10 of playerArmy are candidates, and only when player2.mode is
        // 1. The nearest one without waitTicks is selected after the loop.
        int i = 0x51c00;
        Unit unit = null;
        for(int j = 0; j < 11; j++)
        {
            Unit unit1 = GameState.playerArmy.units[j];
            if(j != 0 && player2.mode == 1 && unit1.waitTicks == 0 && (unit == null || unit1.distance < i))
            {
                unit = unit1;
                i = unit1.distance;
            }
            // Orders for both armies are cleared unless this unit is the lead while grounded is
            // nonzero. Carried units give their slot back to freeSlots.
            if(GameState.lead != this || GameState.grounded == 0)
            {
                unit1.requestedDirection = -1;
                unit1.requestedKick = -1;
                unit1.pathStep2 = -1;
                unit1.holdBack = false;
                if(unit1.tall)
                {
                    unit1.idleCounter = 0;
                    unit1.player2.freeSlots[unit1.slot] = true;
                    unit1.tall = false;
                }
                Unit unit2;
                (unit2 = GameState.enemyArmy.units[j]).requestedDirection = -1;
                unit2.requestedKick = -1;
                unit2.pathStep2 = -1;
                if(unit2.tall)
                {
                    unit2.idleCounter = 0;
                    unit2.player2.freeSlots[unit2.slot] = true;
                    unit2.tall = false;
                }
            }
        }

        if(unit != null)
            unit.select();
        // Returns before previousUnit is cleared, so it still points here after the event is
        // queued for the other side.
        if(previousUnit == this && GameState.isActiveFor(this))
        {
            GameState.launchTick = this;
            GameState.queueEvent(6, 1 - player2.side, worldX, worldY);
            GameCanvas.incrementCounter(player2.side, 5);
            return;
        }
        previousUnit = null;
    }
}
