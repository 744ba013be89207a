public final class Unit extends Actor {
	public GameState player2;
	public GameState army;
	public int slot;
	public int aimAngle;
	public int stamina;
	public int cell;
	public int kills;
	public int deaths;
	public int actionCount;
	public int hitCount;
	public int bonusCount;
	public int attackRange2;
	private int pendingIdle;
	private int sprintSpeed;
	public int dirB;
	private int pendingGuard;
	public int guardX;
	private int guardY;
	public int bias;
	public int idleTimer;
	public int priority;
	public boolean moved;
	public boolean armed;
	private int moveType;
	public byte flags = 0;
	public int waitTicks;
	public int heading;
	public int distance;
	public boolean isDead;
	// Values of the four ratings before the last adjustment
	public int prevTileX;
	public int prevStandIdx;
	public int prevLastX;
	public int prevLastY;
	public int lastTileX;
	public int lastStandIdx;
	public int lastX;
	public int lastY;
	private int cooldown2;
	public int blockTotal;
	private int blockCount;
	private int blockPart;
	private int baseAngle;
	public int angle;
	private int lastBlockPart;
	private int angleRate;
	public boolean arrived;
	private boolean dirty2;
	private int baseDepth;
	public long lastMoveTick;
	private long lastTime;
	private static boolean pendingInput;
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
	private int aiAimX;
	private int aiAimY;
	private boolean holdBack;
	private boolean isFollowing;
	private boolean isTurning;
	private boolean hasOrders;
	public boolean tall;
	public long invulnUntil;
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
	private static final int[][] stepTable = {{0, 0, 0, 0, 0, -1}, {0, 0, 0, 0,
			0, 0}, {1, 0, 0, 0, 0, 0}, {1, 0, 1, 0, 0, 0}, {1, 1, 1, 0, 0, 0}};
	private long chargeTime;
	public int lastFrame = -1;
	private long lastChargeTime = 0L;
	private int kickX;
	private int kickY;
	private int cooldown;
	private int kickHeight;
	public static Unit focused = null;
	private static boolean debugMode;
	public static int cursorX;
	public static int cursorY;
	public static int cursorTile;
	private static int[] speedSteps = {30, 40, 50, 58, 66, 74};
	public static int minBound;
	public static int maxBound;
	public static int screenRight;
	public static int laneWidth;
	public static int targetZ;
	private static int attackMode;
	protected static boolean autoFire;
	public boolean aggressive;
	public static Unit playerRef;
	public static int globalTurn;
	public static int globalRound;
	public static int combo;
	private static int nextId;
	public static long elapsed;
	private static long lastSeenTime = -1L;
	public static int lastAction = -1;
	private static int lastFacing;
	private int frame2 = 0;
	public boolean blocked2;
	private boolean returning;
	boolean isHeld;
	private static int modeIdle_CHARGE = 0;
	private static int modeAttack = 1;
	private static int modeRetreat = 2;
	public boolean canRetreat;
	public static Unit activeUnit;
	public static Unit commander;
	public static Unit bottomTarget;
	public static Unit topTarget;
	public static Unit lastUsed;
	public static int activeTicks;
	private static int counter;
	public static Unit anchor;
	public static Unit lastPlayer;
	public boolean isFast;
	public static Unit[] playerSprites = new Unit[2];
	private int followStage;
	private boolean dirty;
	public static Unit previousUnit;
	private boolean activeCnt;
	public int action;
	// Offset last produced by setVelocity
	public static int offsetX;
	public static int offsetY;
	public int attackPower;
	public int defense;
	public int accuracy;
	public int evasion;
	public int critRate;
	public int moveRange2;
	public int attackRange;
	public int maxHp;
	public int role;
	public int curMp;
	public int exp;
	public int gold;
	public int idleCounter;
	public int speedStat;
	public int luck;
	public int resist;
	public int magic;
	public int vitality;
	public int morale;
	private byte[] cellRenderLayer = new byte[32];
	private int frameCounter;
	private int animSpeed;
	private boolean oneShot;
	public int animFrame;

	/** Loads this unit's base values from the table. */
	protected final void inBoostZone() {
		// Each team has 208 table entries of 13 per unit, so 16 slots per team. For example, team
		// 1, slot 2 starts at 234. Offsets 0 to 3 hold the four ratings, 4 picks the starting
		// adjustment, 5 the move type, 6 the flags (low four bits only), 7 a bit mask and 11 the
		// power level.
		int base = player2.teamIndex * 208 + slot * 13;
		lastX = GameCanvas.unitTable[base];
		lastY = GameCanvas.unitTable[base + 1];
		lastTileX = GameCanvas.unitTable[base + 2];
		lastStandIdx = GameCanvas.unitTable[base + 3];
		cooldown2 = GameCanvas.unitTable[base + 11];
		moveType = GameCanvas.unitTable[base + 5];
		flags = (byte) (GameCanvas.unitTable[base + 6] & 15);
		kills = deaths = actionCount = cell = hitCount = bonusCount = 0;
		stamina = 6;
		GameCanvas.cellNames[slot] = GameCanvas.textTable[0][slot];
		// Entry value 0 lowers each rating by one, 2 raises it by one, 3 raises it by four (so the
		// clamp sets it to 3), and any other value only recomputes the derived ranges.
		if (GameCanvas.unitTable[base + 4] == 0)
			applyKnockback(1);
		else if (GameCanvas.unitTable[base + 4] == 2)
			applyKnockback(-1);
		else if (GameCanvas.unitTable[base + 4] == 3)
			applyKnockback(-4);
		else
			applyKnockback(0);
		if (slot != 0)
			if ((GameCanvas.unitTable[base + 7] & 1 << aimAngle - 1) == 0)
				applyKnockback(-1);
		// Snapshot of the values as loaded
		prevLastX = lastX;
		prevLastY = lastY;
		prevTileX = lastTileX;
		prevStandIdx = lastStandIdx;
	}

	/** Lowers the four ratings by offset and recomputes the derived ranges. */
	public final void applyKnockback(int offset) {
		// Save before adjusting, so the previous values always lag exactly one adjustment behind.
		// A negative offset raises the ratings.
		prevLastX = lastX;
		prevLastY = lastY;
		prevTileX = lastTileX;
		prevStandIdx = lastStandIdx;
		lastTileX -= offset;
		lastStandIdx -= offset;
		lastX -= offset;
		lastY -= offset;
		lastTileX = GameCanvas.clamp(lastTileX, 0, 3);
		lastStandIdx = GameCanvas.clamp(lastStandIdx, 0, 3);
		lastX = GameCanvas.clamp(lastX, 0, 3);
		lastY = GameCanvas.clamp(lastY, 0, 3);
		// powerLevel is not shifted, but it is clamped into the same 0 to 3 range.
		cooldown2 = GameCanvas.clamp(cooldown2, 0, 3);
		// lastX 0 to 3 gives 1152, 1024, 896 and 768.
		attackRange2 = 1024 + ((1 - lastX) << 7);
		baseDepth = attackRange2;
		if (player2.mode == 1) pendingIdle = attackRange2 - 288;
		else pendingIdle = attackRange2 - 72;
		// For example, with attackRange2 1024: slot 0 gets 819 on difficulty above 1 and otherwise
		// 170; every other slot gets 341.
		sprintSpeed = slot == 0 ? (GameCanvas.difficultyLevel > 1 ? 4 * attackRange2 / 5 : (attackRange2 >> 1) / 3) : attackRange2 / 3;
		// attackRange2 times 1.25, so 1024 gives 1280.
		dirB = attackRange2 * 5 >> 2;
		if (player2.mode == 1) pendingGuard = dirB - 288;
		else pendingGuard = dirB - 72;
		// Ranges from 4 to 16 as lastStandIdx goes from 0 to 3.
		guardX = 4 + (lastStandIdx << 2);
		if (slot == 0) {
			// Slot 0 goes from 4352 down to 3200, and bias from 256 down to -512.
			guardY = 4352 - lastTileX * 384;
			bias = 256 - (lastStandIdx << 8);
		} else {
			// Other slots go from 256 up to 2560, and bias from 6656 down to 5120.
			guardY = 256 + lastTileX * 768;
			bias = 5120 + ((3 - lastStandIdx) << 9);
		}
	}

	/** Resets the angle tracking around a new base angle. */
	public final void setBaseAngle(int base) {
		blockTotal = blockCount = blockPart = angle = 0;
		baseAngle = base;
		// An aimAngle outside 0 to 3 keeps the previous rate.
		if (aimAngle == 0)
			angleRate = 40;
		else if (aimAngle == 1)
			angleRate = 50;
		else if (aimAngle == 2)
			angleRate = 60;
		else if (aimAngle == 3) angleRate = 70;
		// Flag 0x40 overrides the rate chosen by aimAngle.
		if ((flags & 64) != 0) angleRate = 30;
	}

	/** Updates the angle; a large total lowers the ratings. */
	public final void setAngle(int a) {
		// Match modes 3 and 4 shift the incoming angle before any comparison, including the one
		// against the stored angle.
		if (GameCanvas.matchMode == 3) a += 90;
		if (GameCanvas.matchMode == 4) a += 105;
		if (waitTicks == 1) return;
		if (angle == a) {
			return;
		}
		angle = a;
		// For example, 90 past the base at rate 60 gives 60.
		blockPart = (angle - baseAngle) * angleRate / 90;
		blockTotal = blockPart + blockCount;
		// Adjust only when the part changes. Each change while the total stays above 80 raises the
		// ratings again, until the clamp holds them at 3.
		if (lastBlockPart != blockPart) {
			lastBlockPart = blockPart;
			if (blockTotal > 100)
				applyKnockback(-2);
			else if (blockTotal > 80) applyKnockback(-1);
		}
	}

	private void bumpBlockCount(int delta) {
		// Units with flag 0x40 don't accumulate
		if ((flags & 64) != 0) return;
		{
			blockCount++;
		}
	}

	/**
	 * The unit can take a new order only when it has finished turning, has no phase pending or has
	 * arrived, its delay has passed, its animation is finished or looping, and its pose (16
	 * entries per slot) is not 13, unless it can retreat.
	 */
	public final boolean canAct() {
		if (actionState == 10) return false;
		if (facing == desiredDir &&
				(actionPhase == 0 || arrived) &&
				GameCanvas.frameTime >= lastMoveTick &&
				(finished || looping) && (player2.pose[
				slot << 4] != 13 || canRetreat)) return true;
		return false;
	}

	public final void resetAction(boolean full) {
		if (full) {
			actionState = 0;
			actionPhase = 0;
			desiredDir = facing;
			activeCnt = true;
			// In ground states 11 and 13 the unit resets into action 41 and counts as already
			// arrived.
			if (GameState.grounded != 11 &&
					GameState.grounded != 13) {
				setAction(0);
				arrived = false;
			} else {
				setAction(41);
				arrived = true;
			}
		} else {
			// This toggles: it becomes true only if it was false, so a second call clears it.
			returning = !returning && canRetreat &&
							 GameState.grounded ==
									 0 && actionState != 0 &&
							 facing ==
							 desiredDir;
			actionPhase = 0;
		}

		// Zero means no delay, because frameTime is already at or past it.
		lastMoveTick = 0;
	}

	/** Schedules the next move after the given number of ticks. */
	public final void delayAction(int ticks) {
		if (actionState != 0) resetAction(false);
		lastMoveTick = GameCanvas.frameTime + (long) ticks;
	}

	public final void simulatePath(int startX, int startY) {
		// Directions come in eight sectors, so a difference of 4 means the target lies straight
		// behind.
		int angleStart = angleSector(startX - worldX, startY - worldY);
		int diff = wrapDelta(facing, angleStart);
		int dist = GameCanvas.approxDistance(worldX - startX, worldY - startY);
		if ((diff == 0 ||
				 canRetreat) || dist > 16384) {
			actionPhase = 1;
			// Short moves keep the current facing.
			if (dist > 1024) desiredDir = angleStart;
			targetX = startX;
			targetY = startY;
			dragMode = (canRetreat ||
									dist < 9216) ? 0 : 8;
			// Ground state 11 never uses drag mode 8.
			if (GameState.grounded == 11) dragMode = 0;
		} else {
			actionPhase = 1;
			// When the target is off to the side and near, the unit keeps its heading. Drag mode 2
			// covers straight-ahead and straight-behind targets.
			desiredDir = heading;
			targetX = startX;
			targetY = startY;
			if (diff != 4 && diff != 0)
				dragMode = 1;
			else
				dragMode = 2;
		}
		arrived = false;
		dirty2 = true;
		lastMoveTick = 0;
	}

	public final void moveToSmart(int x, int y, boolean urgent) {
		// Guard mode 3 applies while in action state 1, when aggressive, or when fast. Only then
		// do urgent moves get drag mode 8.
		guardMode =
				(actionState != 1 && !aggressive && !isFast) ? 0 : 3;
		int angle = angleSector(x - worldX, y - worldY);
		int dist = GameCanvas.approxDistance(worldX - x, worldY - y);
		int diff = wrapDelta(facing, angle);
		if (GameState.grounded == 11) {
			actionPhase = 1;
			desiredDir = angle;
			targetX = x;
			targetY = y;
			dragMode = 0;
		} else if ((diff < -1 || diff > 1) &&
				heading ==
				facing && !canRetreat && !isFast &&
				!(diff == 4 && activeUnit == null ?
						dist > 10240 :
						dist > 24576)) {
			actionPhase = 1;
			targetX = x;
			targetY = y;
			if (diff != 4 && diff != 0)
				dragMode = 1;
			else
				dragMode = 2;
		} else {
			actionPhase = 1;
			if (dist > 512) desiredDir = angle;
			targetX = x;
			targetY = y;
			if (urgent || GameState.grounded ==
					0 && dist > 51200) {
				blocked2 = true;
				if (guardMode != 0) {
					frame2 = 1;
					dragMode = 8;
				} else {
					frame2 = 0;
					dragMode = 0;
				}
			} else {
				blocked2 = false;
				frame2 = 0;
				dragMode = 0;
			}
			// This runs after the urgency branch, so a unit that cannot retreat always ends with
			// frame2 = 2.
			if (!canRetreat) frame2 = 2;
		}
		if (GameState.grounded ==
				0 || GameState.grounded == 3) {
			// Keeps the target within the field limits. 135168 is 528 << 8, the same goal line
			// that updateAi steers toward.
			targetX = GameCanvas.clamp(targetX, -135168, 135168);
			targetY = GameCanvas.clamp(targetY, -86016, 86016);
		}
		arrived = false;
		dirty2 = true;
		lastMoveTick = 0;
	}

	public final void moveToRun(int x, int y, boolean urgent) {
		guardMode =
				(actionState != 1 && !aggressive && !isFast) ? 0 : 3;
		int angle = angleSector(x - worldX, y - worldY);
		int dist = GameCanvas.approxDistance(worldX - x, worldY - y);
		int diff = wrapDelta(facing, angle);
		if (GameState.grounded == 11) {
			actionPhase = 1;
			desiredDir = angle;
			targetX = x;
			targetY = y;
			dragMode = 0;
		} else if (diff >= -1 && diff <= 1 ||
				heading !=
				facing || canRetreat || isFast ||
				(diff == 4 && activeUnit == null ?
						dist > 10240 :
						dist > 24576)) {
			actionPhase = 15;
			if (dist > 512) desiredDir = angle;
			targetX = x;
			targetY = y;
			if (urgent || GameState.grounded ==
					0 && dist > 51200) {
				blocked2 = true;
				if (guardMode != 0) {
					frame2 = 1;
					dragMode = 8;
				} else {
					frame2 = 0;
					dragMode = 0;
				}
			} else {
				blocked2 = false;
				frame2 = 0;
				dragMode = 0;
			}
			if (!canRetreat) frame2 = 2;
		} else {
			actionPhase = 1;
			targetX = x;
			targetY = y;
			if (diff != 4 && diff != 0)
				dragMode = 1;
			else
				dragMode = 2;
		}
		// Unlike moveToSmart, ground states 4 and 5 are clamped as well.
		if (GameState.grounded ==
				0 ||
				GameState.grounded == 3 ||
				GameState.grounded == 5 ||
				GameState.grounded == 4) {
			targetX = GameCanvas.clamp(targetX, -135168, 135168);
			targetY = GameCanvas.clamp(targetY, -86016, 86016);
		}
		pendingInput = false;
		debugMode2 = true;
		lastMoveTick = 0;
	}

	/** Turns toward the given direction. */
	private void stepTo(int targetAngle) {
		int diff;
		if ((diff = wrapDelta(facing, targetAngle)) >= -1 &&
				diff <= 1 || heading != facing || canRetreat || isFast) {
			desiredDir = targetAngle;
			dragMode = blocked2 ? 7 : 3;
		} else {
			desiredDir = facing;
			// In this branch targetX holds the direction, not a coordinate.
			targetX = targetAngle;
			if (diff == 4)
				dragMode = 5;
			else
				dragMode = 4;
		}
		actionPhase = 1;
		arrived = false;
		lastMoveTick = 0;
	}

	public final void setFacing(int direction) {
		// -1 means face along the current heading.
		desiredDir = direction == -1 ? heading : direction;
		if (player2.mode == 1) resetAction(false);
	}

	public final void setLookTarget(int idx) {
		requestedDirection = idx;
		requestedKick = -1;
	}

	public final void scaleVelocity(int wx, int wy, int m) {
		actionPhase = 2;
		targetX = wx;
		targetY = wy;
		if (GameState.grounded ==
				0 &&
				(player2.laneAt(targetX) >=
						 0 || (globalRound >= 3 &&
						 player2.mode == 0))) {
			// Push the target further along the attack direction
			int dx, dist, shift = 1;
			// For example, aiCounter 6 gives 16384.
			if (globalRound >= 3 &&
					player2.mode == 0)
				dx = 65536 * (globalRound - 3) / 12;
			else if (moveType == 4 &&
					GameCanvas.randomRange(0, 1) == 0) {
				int d = GameCanvas.randomRange(0, 1) == 0 ? 6 : 8;
				// This gives 10922 or 8192. Both are below 12288, so the minimum below always
				// applies.
				dx = 65536 / d;
			} else {
				// This is a quarter of the distance, capped so that distance plus push stays at or
				// below 65536. For example, 40000 gives 10000, and 60000 gives 5536. No minimum
				// applies here.
				dx = (dist = GameCanvas
											 .approxDistance(targetX - worldX, targetY - worldY)) >> 2;
				if (dx > 65536 - dist)
					dx = 65536 - dist;
				shift = 0;
			}
			if (shift != 0 && dx < 12288)
				dx = 12288;
			targetX += player2.facesRight ? dx : -dx;
		}
		dragMode = m;
	}

	public final void applyImpulse(int aimX, int aimY) {
		requestedKick = 2;
		this.aiAimX = aimX;
		this.aiAimY = aimY;
	}

	public final void setMoveAction(int wx, int wy, int m) {
		actionPhase = 3;
		targetX = wx;
		targetY = wy;
		dragMode = m;
	}

	public final void updateAi(int sel) {
		if (GameCanvas.gameState == 6) GameState.swapRequested =
				true;
		if (GameCanvas.matchMode ==
				99) {
			GameState.resumeTime =
					GameCanvas.frameTime + 25L;
			GameState.alertActive = false;
		}
		if (!updateSteerBounds()) {
			// Without valid steer bounds, the unit heads for the goal line at y 0. Once it is past
			// ±32768 it uses the fixed sectors 2 or 6.
			actionPhase = 3;
			if (player2.facesRight) {
				if (worldX <= -32768)
					advanceLane(2, 3);
				else
					advanceLane(
							angleSector((528 << 8) - worldX,
													0 - worldY),
							2);
			} else if (worldX >= 32768)
				advanceLane(6, 3);
			else
				advanceLane(
						angleSector((-528 << 8) - worldX,
												0 - worldY),
						2);
			targetX = cursorX;
			targetY = cursorY;
			dragMode = 0;
			return;
		}
		// When the unit is already near the line, the target is moved out to 533 << 8.
		if (Math.abs(player.worldX) >
				132608) targetX =
				player2.facesRight ? 136448 : -136448;
		else
			targetX =
					player2.facesRight ? 135168 : -135168;
		// In mode 0 the banner offset maps linearly: 0 gives minBound and 115 gives maxBound.
		// Otherwise the range is widened by guardY, more on the low side at difficulty 1 or below.
		if (player2.mode == 0)
			targetY = minBound + (maxBound - minBound) *
							(GameCanvas.bannerX - GameCanvas.bannerBaseY) /
							115;
		else if (GameCanvas.difficultyLevel > 1)
			targetY = GameCanvas.randomRange(minBound - 2 * guardY,
																			 maxBound + 2 * guardY);
		else
			targetY = GameCanvas.randomRange(minBound - 4 * guardY,
																			 maxBound + 2 * guardY);
		int stickAngle;
		int diff = wrapDelta(stickAngle =
								 angleSector(
										 player2.laneAt(135168) - worldX, 0 -
																					 worldY),
				 facing);
		int dist0 = GameCanvas.approxDistance(worldX - targetX,
																					worldY - targetY);
		boolean plop;
		if (aggressive)
			plop = requestedKick == 13;
		else {
			int ax = army.focusUnit.worldX;
			int ay = army.focusUnit.worldY;
			int d1 = GameCanvas.approxDistance(ax - worldX,
																				 ay - worldY);
			// There is a one-in-three chance, and only when the focus unit is on the same side,
			// within 16384, and closer to this unit than to the target.
			plop =
					(GameCanvas.randomRange(0, 2) == 0 &&
					 GameCanvas.sameSide(ax, ay, worldX, worldY,
															 targetX, targetY) != false) &&
					(d1 <
					 16384) && (d1 <
																			GameCanvas.approxDistance(
																					ax - targetX, ay - targetY));
		}
		if (plop) {
			if (globalRound < 6 &&
					army.isCrowded(worldX, worldY))
				dragMode = 0;
			else
				dragMode =
						sel + GameCanvas.randomRange(0, guardY);
			int speed = 25600;
			speed += (globalRound - 1) * dist0 /
							 11;
			// setVelocity leaves its result in the static offsetX and offsetY, so read them before
			// any other call to setVelocity.
			setVelocity(speed, (targetX -
															 worldX) >> 8,
									(targetY -
									 worldY) >> 8);
			targetX = worldX + offsetX;
			targetY = worldY + offsetY;
			pathStep2 = 4;
			actionPhase = 3;
		} else {
			GameState.passFlag = false;
			if (globalRound < 6 &&
					army.isCrowded(worldX, worldY))
				dragMode = 0;
			else
				dragMode =
						sel + GameCanvas.randomRange(0, guardY);
			// powerLevel 0 to 3 gives 51200 down to 20480, before the turn penalty below.
			int speed = 51200 -
						 cooldown2 * 10240;
			speed += (globalRound - 1) * dist0 /
							 11;
			// Turning away costs speed: 40% remains for a reversal, 60% for three sectors and 80%
			// for two.
			if (diff == 4)
				speed = speed * 40 / 100;
			else if (diff == -3 ||
					 diff == 3)
				speed = speed * 60 / 100;
			else if (diff == -2 ||
					 diff == 2)
				speed = speed * 80 / 100;
			setVelocity(speed, (targetX -
															 worldX) >> 8,
									(targetY -
									 worldY) >> 8);
			targetX = worldX + offsetX;
			targetY = worldY + offsetY;
			actionPhase = 4;
		}
	}

	public final void applyFriction() {
		requestedKick = 4;
	}

	public final void setAttackMode() {
		// Ignored while the focus unit is in action state 8.
		if (army.focusUnit.actionState !=
				8)
			actionPhase = 5;
	}

	public final void setGuardMode() {
		if (army.focusUnit.actionState !=
				8)
			actionPhase = 6;
	}

	public final void updateGrab() {
		actionPhase = 7;
	}

	public final void setSpin(int index) {
		pathStep2 = 0;
		followIndex = index;
	}

	public final void updateGrab2() {
		// 1 only when there is no leader, no bottom target, and the unit is aggressive. Otherwise
		// -1.
		pathStep2 =
				activeUnit == null && bottomTarget == null && aggressive ?
						1 : -1;
	}

	public final void setSpecialMove(int wx, int wy, int m) {
		actionPhase = 11;
		targetX = wx;
		targetY = wy;
		dragMode = m;
		if (m == 1 || m == 6 || m == 2) {
			int angle = m == 1 ? angleSector(targetX - worldX,
																		 targetY - worldY) : facing;
			if (m == 1) {
				desiredDir = angle;
				arrived = false;
				dirty2 = true;
				lastMoveTick = 0;
			}
			// Modes 6 and 2 round an odd sector up to the next even one, wrapping 7 to 0.
			if ((angle & 1) != 0 && m != 1)
				desiredDir = angle + 1 & 7;
		}
		if (m == 18) {
			desiredDir = facing;
			arrived = true;
			// In mode 18, targetY is the delay in ticks, not a coordinate.
			lastMoveTick = GameCanvas.frameTime + targetY;
		}
		if (m == 19) {
			// In mode 19, targetX is the direction to face.
			desiredDir = targetX;
			arrived = false;
			dirty2 = true;
			lastMoveTick = 0;
		}
	}

	public final void setCommand(int m) {
		actionPhase = 13;
		dragMode = m;
		arrived = false;
		dirty2 = true;
	}
}
