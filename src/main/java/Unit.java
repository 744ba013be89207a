import javax.microedition.lcdui.Graphics;

/**
 * A unit on one side (team) that runs toward targets and picks its animation from an action code
 * and an 8-way facing. Directions 0..7 run clockwise from up (negative y), as angleSector returns
 * them.
 * <p>
 * It moves toward targets through the numbered move modes (orderArg) and turns one direction step at a
 * time among eight directions.
 * <p>
 * Ball ownership (carrier, last toucher, dribbler, last passer) is held in static fields shared by
 * every unit, so a change here is seen by all players of both teams.
 */
public final class Unit extends Actor {
	/**
	 * The unit's own side. The tackle, receiver, save and chase code dereferences team and
	 * opponents (including opponents.keeper and opponents.units) without null checks, so both must
	 * be set before update runs.
	 */
	public GameState team;
	public GameState opponents;
	/**
	 * Index of this unit in team.units. Slot 0 takes its own branches throughout: saves and
	 * catches, the hand-held ball, separate guardY and reach formulas, and the sprite sheet switch
	 * in setAction. findReceiver searches slots 1 to 10.
	 */
	public int slot;
	/**
	 * loadRatings tests bit line - 1 of record entry 7 with it, and resetFatigue picks fatigueRate
	 * from it.
	 */
	public int line;
	/**
	 * loadRatings resets this to 6 together with the counters below.
	 */
	public int matchRating;
	public int shots;
	public int goals;
	public int assists;
	/**
	 * Incremented by receiveBall when a tackle won by lastTackler is followed by its own side
	 * receiving the ball, and by updateSave on every save contact, held or not.
	 */
	public int actionCount;
	/**
	 * Incremented on the passer, not the receiver, when receiveBall sees a teammate's touch
	 * completed.
	 */
	public int passes;
	public int bonusCount;
	/**
	 * Base running speed, derived from pace in adjustRatings. arriveRadius, dribbleSpeed,
	 * sideSpeed, sprintSpeed and dribbleSprintSpeed are all derived from it there, so changing
	 * pace needs another adjustRatings call before the speeds follow.
	 */
	public int runSpeed;
	/**
	 * Speed with the ball: runSpeed minus 288 for teamMode 1 and minus 72 otherwise.
	 */
	private int dribbleSpeed;
	/**
	 * Side-step speed used by move modes 1, 2, 4 and 5 and by the lunge in tackle.
	 */
	private int sideSpeed;
	public int sprintSpeed;
	private int dribbleSprintSpeed;
	/**
	 * 4 plus 4 times lastStandIdx, so 4 to 16 ticks. startRecovery receives fractions or multiples
	 * of it after kicks, tackles and saves.
	 */
	public int recoveryTicks;
	/**
	 * Derived in adjustRatings from lastTileX. It is reused as the random spread added to shot
	 * strength and target Y in orderShot, as the speed of the high-ball step in prepareKick, and
	 * as the ball speed a save can absorb in updateSave.
	 */
	private int guardY;
	/**
	 * For slot 0 this is 256 - 256 * lastStandIdx (256 down to -512); for other slots 5120 + 512 *
	 * (3 - lastStandIdx) (6656 down to 5120). resolveTackle uses it as tackle range, updateSave
	 * pads the save box with it, the 2048-hold uses it as engage distance, and prepareKick caps a
	 * leap at twice it.
	 */
	public int reach;
	/**
	 * Card count kept by commitFoul, capped at 2; reaching 2 clears the user selection.
	 */
	public int bookings;
	/**
	 * Points of the last foul, written by commitFoul.
	 */
	public int foulCard;
	/**
	 * The order code drives movement through arrived and the order fields.
	 */
	public boolean moved;
	public boolean armed;
	private int moveType;
	/**
	 * Bit flags for special traits. loadRatings keeps only bits 0 to 3 of the record (0x01 shot
	 * width, 0x02 extra kick arguments, 0x04 shot kind 9, 0x08 pass boost); the tests of 0x10,
	 * 0x20, 0x40 and 0x80 elsewhere see a set bit only after a later write to flags.
	 */
	public byte flags = 0;
	/**
	 * Nonzero freezes the unit: update returns at once, and findReceiver, findNearestUnit,
	 * takeBall's selection and the marking checks in receiveBall skip it.
	 */
	public int waitTicks;
	/**
	 * Sector from this unit toward the ball. It is read throughout; here it is written only by
	 * updateKick when the ball is pulled back and by the tap turn in update's input code.
	 */
	public int ballDir;
	/**
	 * Approximate distance from this unit to the ball, compared against tackle, receive, catch and
	 * engage radii throughout.
	 */
	public int ballDistance;
	/**
	 * Set by resolveOverlap when it moves this unit. While true, the movement code skips
	 * recomputing velocity from the target, so the displacement is not undone by steering.
	 */
	public boolean pushed;
	// Values of the four ratings before the last adjustment
	public int prevTileX;
	/**
	 * Copies taken by loadRatings and adjustRatings before each change.
	 */
	public int prevStandIdx;
	public int prevPace;
	public int prevBallControl;
	/**
	 * Ratings clamped to 0..3 by adjustRatings. lastTileX sets guardY; lastStandIdx sets
	 * recoveryTicks and reach and indexes the shot width tables, and both feed the tackle odds.
	 */
	public int lastTileX;
	public int lastStandIdx;
	/**
	 * Rating 0..3 where a lower value is faster, since runSpeed is 1024 + (1 - pace) * 128.
	 */
	public int pace;
	/**
	 * 0..3; picks the action 10 and 29/30 animations in setAction, and 3 together with pace 3 lets
	 * a dribbler knock the ball ahead.
	 */
	public int ballControl;
	/**
	 * 0..3 from record entry 11. Each level takes 10240 off shot speed in orderShot, and it is
	 * passed on as Actor.pendingBoost for shots and some lobs.
	 */
	private int powerLevel;
	/**
	 * timeFatigue + effortFatigue. Above 100 move modes 7 and 8 fall back to the normal speeds,
	 * and setMinute worsens the ratings above 80 and above 100.
	 */
	public int fatigue;
	/**
	 * Grows by one for each shot, tackle and slide through addEffortFatigue.
	 */
	private int effortFatigue;
	/**
	 * Fatigue from elapsed minutes, (minute - startMinute) * fatigueRate / 90.
	 */
	private int timeFatigue;
	private int startMinute;
	public int minute;
	/**
	 * Last timeFatigue for which the ratings penalty was applied, so the penalty fires once per
	 * change.
	 */
	private int lastTimeFatigue;
	/**
	 * Fatigue gained over 90 minutes: 40, 50, 60 or 70 by line, or 30 with flag 0x40.
	 */
	private int fatigueRate;
	/**
	 * Set when a move reaches its target. canAct needs it (or order 0), updateChase reads it to
	 * leave the running stage, and resolveSlideTackle drops the order once it is set.
	 */
	public boolean arrived;
	/**
	 * Requests one velocity recomputation toward the target in moveTowardsTarget. The move methods
	 * set it and the case that computes the velocity clears it.
	 */
	private boolean velocityDirty;
	/**
	 * Arrival distance for moves. It is set to 512 when a move starts from rest; once a velocity
	 * is computed it becomes (speed / 2 + 256) scaled by the same factor as the velocity.
	 */
	private int arriveRadius;
	/**
	 * matchTick before which canAct refuses. delayAction sets it ahead, the move methods and
	 * resetAction clear it, and goIdle and setSpecialMove(18) also use it as a hold deadline.
	 */
	public long busyUntil;
	/**
	 * Last tick of the state 10 run-on that turnTo starts for a carrier not steered by the user;
	 * every unfinished tick of actions 2 to 7 pushes it back by one.
	 */
	private long runOnUntil;
	/**
	 * runArrived marks this unit's arrival in chaseTarget, and runVelocityDirty requests a velocity
	 * recomputation there.
	 */
	private boolean runArrived;
	/**
	 * Cleared by chaseTarget once it has recomputed velocity; moveToRun sets it.
	 */
	private boolean runVelocityDirty;
	/**
	 * State dispatched by update's switch. 0 and 1 are idle and moving, 2 to 4 are entered by
	 * prepareKick, 5 by tackle, 7 by startSave, 8 by claimBall and holdInHands, 9 by
	 * startRecovery, 10 by turnTo, 11 by updateSpecial, 12 by startGettingUp and 13 by launchShot.
	 */
	public int actionState;
	/**
	 * Pending order, read in states 0, 1 and 11: 0 none, 1 move, 2 orderPass, 3 orderLob, 4 shot
	 * from orderShot, 5 orderTackle, 6 orderSlideTackle, 7 orderSave, 8 holdInHands, 11
	 * setSpecialMove, 13 setCommand and 15 moveToRun.
	 */
	public int order;
	// facing direction (0-7)
	public int facing;
	/**
	 * Direction the unit is turning toward. update calls turnTo until facing matches it, and
	 * canAct requires the two to be equal.
	 */
	protected int desiredDir;
	/**
	 * Target point of the current order. For move modes 4 and 5 and for special case 19, targetX
	 * holds a direction instead.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Variant of the order. For order 1 it is the move mode (0 walk, 1 and 2 side step to a point,
	 * 3 run along facing, 4 and 5 side step along a direction, 7 sprint, 8 sprint to a point); for
	 * kicks it becomes kickArg; for orders 11 and 13 it is the case number.
	 */
	private int orderArg;
	/**
	 * -1 off. 0 makes update chase opponents.units[pursuedSlot]; 1 follows user input; 3 makes the
	 * input code tackle on arrival or within 2560; 4 marks a chip from orderShot, which updateKick
	 * kicks as kind 1.
	 */
	public int followMode = -1;
	/**
	 * Index into opponents.units of the unit being pursued while followMode is 0.
	 */
	public int pursuedSlot;
	/**
	 * Kick asked for before the ball arrives, fired by performRequestedKick: 2 pass, 3 lob, 4
	 * shot. 13 is set by the charge input and read by orderShot as the user's chip choice; -1
	 * means none.
	 */
	public int requestedKick;
	/**
	 * A direction in most paths, but command 2 of launchShot and the tap turn read it as a turn
	 * relative to facing; -1 means none.
	 */
	public int requestedDirection;
	/**
	 * Pass or lob target stored by requestPass, used by performRequestedKick for teams whose
	 * controller is not 0.
	 */
	private int aiAimX;
	private int aiAimY;
	/**
	 * Set when a dribbler's sprint turns away from its facing; it makes receiveBall and launches
	 * continue as a sprint with knock-ahead.
	 */
	private boolean holdBack;
	/**
	 * Set while a sprint dribble runs in action 32; with holdBack it latches isTurning in
	 * receiveBall and enables sharp turns in turnTo.
	 */
	private boolean isFollowing;
	/**
	 * Latched in receiveBall; picks the slower step rows (with more steps) for sharp turns in
	 * turnTo.
	 */
	private boolean isTurning;
	/**
	 * Set when the user breaks a command 2 turn into a run; turnTo consumes it and limits the next
	 * turn to a single step.
	 */
	private boolean hasOrders;
	/**
	 * While true update only keeps the unit facing the ball and lets it receive; takeBall clears
	 * it on every unit and frees its slot.
	 */
	public boolean tall;
	/**
	 * Cleared by update when a held unit no longer has the ball.
	 */
	public long invulnUntil;
	/**
	 * Velocity ramp state for chaseTarget: rampStep counts up to rampSteps, advancing every
	 * rampStepTicks ticks, while rampVelX and rampVelY hold the full target velocity.
	 */
	private boolean ramping = false;
	private int rampStepTicks;
	private static int rampSteps = 4;
	private int rampVelX;
	private int rampVelY;
	/**
	 * Counts ticks of a sprint in mode 0; above 3 the move upgrades to mode 8. moveToSmart and
	 * moveToRun seed it with 3 for units allowed to sprint at once.
	 */
	private int sprintTicks;
	private int rampTicks = 0;
	private int rampStep = 0;
	/**
	 * Static and shared by all units, so in-range ticks of any unit running through chaseTarget
	 * add to the same count.
	 */
	private static int snapTicks = 0;
	/**
	 * Per-step hold counts for the sharp turn frames 126 to 129, copied from a stepHoldRows row by
	 * turnTo and spent by update; a -1 entry ends the sequence early.
	 */
	private int[] stepHolds = new int[6];
	/**
	 * Rows are picked by stepRow in turnTo and copied into stepHolds. Each row must have exactly
	 * six entries.
	 */
	private static final int[][] stepHoldRows = {{0, 0, 0, 0, 0, -1}, {0, 0, 0, 0,
			0, 0}, {1, 0, 0, 0, 0, 0}, {1, 0, 1, 0, 0, 0}, {1, 1, 1, 0, 0, 0}};
	/**
	 * Tick before which states 9 and 12 keep the unit down; select and takeBall clear it.
	 */
	private long recoverUntil;
	/**
	 * launchShot stores its orderArg here.
	 */
	public int lastFrame = -1;
	/**
	 * launchShot sets it 12 ticks ahead; state 13 waits for it before ending the launch.
	 */
	private long lastChargeTime = 0L;
	/**
	 * Kick target and argument copied from targetX, targetY and orderArg when a kick state begins,
	 * so later orders that reuse the target fields do not change the kick in flight.
	 */
	private int kickX;
	private int kickY;
	private int kickArg;
	/**
	 * Ball height at the start of a kick, which updateKick eases toward the carry height.
	 */
	private int kickHeight;
	/**
	 * Unit that last knocked the ball from a carrier. receiveBall credits it when its own side
	 * gets the ball and then clears it in every case.
	 */
	public static Unit lastTackler = null;
	/**
	 * Set by tackle from the success roll; resolveTackle cancels an in-range win while it is true.
	 */
	private static boolean tackleMissed;
	/**
	 * Output of findReceiver, shared by all units, so callers read aimX, aimY and aimSlot right
	 * after the call; aimSlot is -1 when no teammate was chosen.
	 */
	public static int aimX;
	public static int aimY;
	public static int aimSlot;
	/**
	 * Shot half widths for skill levels above 1, indexed by 1 + lastStandIdx; entry 0 is used for
	 * a unit with flag 1 inside its blocked area.
	 */
	private static int[] shotHalfWidths = {30, 40, 50, 58, 66, 74};
	/**
	 * Y range of the shot target, written by updateShotRange and read by orderShot.
	 */
	public static int shotMinY;
	public static int shotMaxY;
	/**
	 * startSave aims at these when no unit carries the ball.
	 */
	public static int screenRight;
	public static int laneWidth;
	public static int targetZ;
	// Only the canvas's touch code uses these: it copies defaultActionMode, which nothing sets,
	// into actionMode.
	static int actionMode;
	static int defaultActionMode;
	/**
	 * -2 for a rush out, -1 while pending, then 2, 3 or 4 as startSave chooses. updateSave tests
	 * contact only at -1 and above and re-orders the save below -1.
	 */
	private static int saveKind;
	/**
	 * Set by claimBall and cleared when a catch becomes action 107.
	 */
	protected static boolean autoFire;
	/**
	 * Kept in step with userUnit by select and clearSelection: at most one unit at a time has
	 * both.
	 */
	public boolean userControlled;
	public static Unit userUnit;
	/**
	 * Charge in progress for the user unit: 5, 2 and 3 from buttons 256, 512 and 1024, 6 from
	 * 2048, 4 a coast after a direction is released, 0 none.
	 */
	public static int chargeKind;
	/**
	 * Charge level shared by all units. findReceiver modes 2 and 5 and orderPass read it for
	 * distance, orderShot for speed and shot strength, and the coast counts with it.
	 */
	public static int kickPower;
	public static int combo;
	/**
	 * Command held back while a charge is pending; -1 means none.
	 */
	private static int queuedCommand;
	/**
	 * The gauge stays visible until 15 ticks after a charge is released.
	 */
	public static long gaugeUntil;
	/**
	 * Debounce for diagonals: a diagonal one step away from lastPadDir within 10 ticks of
	 * lastPadDirTime is ignored, so rolling between keys does not jitter the heading.
	 */
	private static long lastPadDirTime = -1L;
	public static int lastPadDir = -1;
	/**
	 * Direction the carrier keeps running in after the direction keys are released; -1 means none.
	 */
	private static int coastDir;
	/**
	 * How a carrier moves the ball: 0 plain dribble, 1 knockAhead kicks it forward and makes this
	 * unit the dribbler, 2 releases the dribbler slot and dribbles.
	 */
	private int knockMode = 0;
	public boolean sprinting;
	/**
	 * Toggled by resetAction(false) and set by the input and launch code; goIdle plays action 40
	 * once for a returning unit and clears it.
	 */
	private boolean returning;
	/**
	 * While set, goIdle holds action 91 until matchTick passes busyUntil.
	 */
	boolean isHeld;
	/**
	 * Values compared with evaluateDirection's result in the input code.
	 */
	private static int modeIdle_CHARGE = 0;
	private static int modeAttack = 1;
	private static int modeRetreat = 2;
	/**
	 * hasBall on a unit and carrier == that unit are changed together by takeBall and loseBall.
	 */
	public boolean hasBall;
	public static Unit carrier;
	public static Unit lastToucher;
	/**
	 * Unit that knocked the ball ahead and is running onto it. It has no hasBall meanwhile;
	 * canControlBall keeps its teammates off the ball, and takeBall consumes it.
	 */
	public static Unit dribbler;
	public static Unit topTarget;
	/**
	 * Set by loseBall for units whose slot is not 0. canClaimBall and updateSave refuse a slot 0
	 * catch or hold while it is a unit of the same side.
	 */
	public static Unit lastOutfieldCarrier;
	/**
	 * Ticks the current carrier has had the ball; restarts at 0 in takeBall, or at 3 when a
	 * dribble is taken over.
	 */
	public static int carryTicks;
	/**
	 * Ticks since the last loseBall; canControlBall blocks the last toucher and the other side for
	 * the first 3.
	 */
	private static int ticksSinceTouch;
	/**
	 * Last teammate whose pass was completed; takeBall forgets it when the other side takes the
	 * ball.
	 */
	public static Unit lastPasser;
	public static Unit lastPlayer;
	/**
	 * True for the unit stored in chasers for its side.
	 */
	public boolean isChaser;
	/**
	 * One chaser per side, indexed by team.side; the unit stored here is the one with
	 * isChaser set, and becomeChaser and clearChasers keep the two in step.
	 */
	public static Unit[] chasers = new Unit[2];
	/**
	 * Stage of updateChase: 1 choose a destination, 2 run, 3 wait for the turn animation, 4 follow
	 * the ball; 0 after clearChasers.
	 */
	private int chaseStage;
	/**
	 * Set by becomeChaser and by turnTo; canControlBall consumes it, so its ready check passes
	 * once per chase start or turn.
	 */
	private boolean dirty;
	/**
	 * Set by becomeChaser when GameState.qualifies accepts a new chaser; takeBall restarts play
	 * for the other side when this unit is the one that takes the ball.
	 */
	public static Unit rearChaser;
	/**
	 * Forces setAnimation to restart at the next resolved action; set by resetAction and by sprite
	 * sheet changes.
	 */
	private boolean restartAnimation;
	/**
	 * Set through setAction, which also resolves the animation and the looping flag.
	 */
	public int action;
	// Offset last produced by setVelocity
	public static int offsetX;
	public static int offsetY;
	public int attackPower;
	public int defense;
	public int accuracy;
	public int evasion;
	public int placeX;
	public int placeY;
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
	/**
	 * Four 8-byte trail entries written in update and drawn by paint; a negative first byte
	 * disables an entry.
	 */
	private byte[] afterimages = new byte[32];
	private int afterimageIndex;
	private int afterimageTicks;
	/**
	 * Set by setAction for actions 15 and 90; update then claims an effect slot for the unit.
	 */
	private boolean effectPending;
	/**
	 * Index of the claimed effect slot, 0..9, whose four ints in GameCanvas.effectData start at
	 * effectSlot * 4.
	 */
	public int effectSlot;

	/** Loads this unit's base values from the table. */
	protected final void loadRatings() {
		// Each side owns 208 record entries and each slot 13, so side 1 slot 2 starts at 208 + 26
		// = 234. Entries 0 to 3 are the four ratings, 5 the moveType, 6 the flags and 11 the
		// powerLevel.
		int base = team.side * 208 + slot * 13;
		pace = GameCanvas.playerRecords[base];
		ballControl = GameCanvas.playerRecords[base + 1];
		lastTileX = GameCanvas.playerRecords[base + 2];
		lastStandIdx = GameCanvas.playerRecords[base + 3];
		powerLevel = GameCanvas.playerRecords[base + 11];
		moveType = GameCanvas.playerRecords[base + 5];
		flags = (byte) (GameCanvas.playerRecords[base + 6] & 15);
		goals = assists = actionCount = shots = passes = bonusCount = 0;
		matchRating = 6;
		GameCanvas.unitNames[slot] = GameCanvas.playerNames[0][slot];
		// Every branch calls adjustRatings, even with 0, because that call also derives runSpeed
		// and the other speeds. Entry 4 value 0 lowers each rating by one (faster, since lower
		// pace is faster), 2 raises them by one, and 3 raises them by four, which the clamp turns
		// into 3 for all four.
		if (GameCanvas.playerRecords[base + 4] == 0)
			adjustRatings(1);
		else if (GameCanvas.playerRecords[base + 4] == 2)
			adjustRatings(-1);
		else if (GameCanvas.playerRecords[base + 4] == 3)
			adjustRatings(-4);
		else
			adjustRatings(0);
		// For slot 1 and above, a clear bit line - 1 in entry 7 raises each rating by one more.
		if (slot != 0)
			if ((GameCanvas.playerRecords[base + 7] & 1 << line - 1) == 0)
				adjustRatings(-1);
		// Snapshot of the values as loaded
		prevPace = pace;
		prevBallControl = ballControl;
		prevTileX = lastTileX;
		prevStandIdx = lastStandIdx;
	}

	/** Lowers the four ratings by offset and recomputes the derived ranges. */
	public final void adjustRatings(int offset) {
		prevPace = pace;
		prevBallControl = ballControl;
		prevTileX = lastTileX;
		prevStandIdx = lastStandIdx;
		// A negative offset raises the ratings. Since a lower pace gives a higher runSpeed,
		// adjustRatings(-2) from setMinute turns pace 1 into 3 and runSpeed 896 into 640 before
		// the clamp caps at 768.
		lastTileX -= offset;
		lastStandIdx -= offset;
		pace -= offset;
		ballControl -= offset;
		// The clamps keep every rating inside 0..3, which the shot width tables and the speed
		// formulas rely on; powerLevel is clamped here although offset does not change it.
		lastTileX = GameCanvas.clamp(lastTileX, 0, 3);
		lastStandIdx = GameCanvas.clamp(lastStandIdx, 0, 3);
		pace = GameCanvas.clamp(pace, 0, 3);
		ballControl = GameCanvas.clamp(ballControl, 0, 3);
		powerLevel = GameCanvas.clamp(powerLevel, 0, 3);
		// pace 0 to 3 gives 1152, 1024, 896 and 768.
		runSpeed = 1024 + ((1 - pace) << 7);
		// Only a starting value: moveTowardsTarget and chaseTarget overwrite arriveRadius as soon
		// as they compute a velocity.
		arriveRadius = runSpeed;
		// With runSpeed 1024 this gives 736 for teamMode 1 and 952 otherwise.
		if (team.teamMode == 1) dribbleSpeed = runSpeed - 288;
		else dribbleSpeed = runSpeed - 72;
		// For example, with runSpeed 1024: slot 0 gets 819 on difficulty above 1 and otherwise
		// 170; every other slot gets 341.
		sideSpeed = slot == 0 ? (GameCanvas.aiSkill > 1 ? 4 * runSpeed / 5 : (runSpeed >> 1) / 3) : runSpeed / 3;
		// runSpeed times 1.25, so 1024 gives 1280.
		sprintSpeed = runSpeed * 5 >> 2;
		// Same offsets on the sprint speed: 1280 gives 992 or 1208.
		if (team.teamMode == 1) dribbleSprintSpeed = sprintSpeed - 288;
		else dribbleSprintSpeed = sprintSpeed - 72;
		// lastStandIdx 0 to 3 gives 4, 8, 12 or 16 ticks.
		recoveryTicks = 4 + (lastStandIdx << 2);
		// Slot 0 gets guardY 4352 - 384 * lastTileX (4352 down to 3200); other slots 256 + 768 *
		// lastTileX (256 up to 2560), so guardY grows with lastTileX outfield but shrinks for slot
		// 0.
		if (slot == 0) {
			guardY = 4352 - lastTileX * 384;
			reach = 256 - (lastStandIdx << 8);
		} else {
			guardY = 256 + lastTileX * 768;
			reach = 5120 + ((3 - lastStandIdx) << 9);
		}
	}

	/** Resets the angle tracking around a new base angle. */
	public final void resetFatigue(int start) {
		// start is the minute play begins for this unit; fatigue then grows with the minutes
		// elapsed since it.
		fatigue = effortFatigue = timeFatigue = minute = 0;
		startMinute = start;
		// An line outside 0 to 3 keeps the previous rate.
		if (line == 0)
			fatigueRate = 40;
		else if (line == 1)
			fatigueRate = 50;
		else if (line == 2)
			fatigueRate = 60;
		else if (line == 3) fatigueRate = 70;
		// Flag 0x40 overrides the rate chosen by line.
		if ((flags & 64) != 0) fatigueRate = 30;
	}

	/** Updates the angle; a large total lowers the ratings. */
	public final void setMinute(int newMinute) {
		// Phases 3 and 4 add 90 and 105, so the minute keeps rising after the earlier phases;
		// minute 10 in phase 3 becomes 100.
		if (GameCanvas.matchPhase == 3) newMinute += 90;
		if (GameCanvas.matchPhase == 4) newMinute += 105;
		// A unit with waitTicks 1 does not tire.
		if (waitTicks == 1) return;
		if (minute == newMinute) {
			return;
		}
		minute = newMinute;
		// fatigueRate is what a full 90 minutes adds; rate 60 after 45 minutes gives 30.
		timeFatigue = (minute - startMinute) * fatigueRate / 90;
		fatigue = timeFatigue + effortFatigue;
		// The penalty applies only when timeFatigue changes, so each change while fatigue is above
		// 80 worsens the ratings again; the clamp at 3 stops the values from running away.
		if (lastTimeFatigue != timeFatigue) {
			lastTimeFatigue = timeFatigue;
			if (fatigue > 100)
				adjustRatings(-2);
			else if (fatigue > 80) adjustRatings(-1);
		}
	}

	private void addEffortFatigue(int delta) {
		// Units with flag 0x40 don't accumulate
		if ((flags & 64) != 0) return;
		{
			// effortFatigue grows by one per call, but fatigue picks it up only when setMinute
			// next sees a new minute.
			effortFatigue++;
		}
	}

	public final boolean canAct() {
		// True only outside state 10, with the turn finished, no move pending or the move arrived,
		// busyUntil passed, the animation finished or looping, and team.pose for this slot (16
		// entries per slot) not 13 unless the unit carries the ball. updateSave uses it to let a
		// fast ball slip.
		if (actionState == 10) return false;
		if (facing == desiredDir &&
				(order == 0 || arrived) &&
				GameCanvas.matchTick >= busyUntil &&
				(finished || looping) && (team.pose[
				slot << 4] != 13 || hasBall)) return true;
		return false;
	}

	public final void resetAction(boolean full) {
		// full puts the unit at rest: state and order 0, any turn cancelled, the animation
		// restarted; ground states 11 and 13 use action 41 and count as arrived.
		if (full) {
			actionState = 0;
			order = 0;
			desiredDir = facing;
			restartAnimation = true;
			if (GameState.grounded != 11 &&
					GameState.grounded != 13) {
				setAction(0);
				arrived = false;
			} else {
				setAction(41);
				arrived = true;
			}
		} else {
			// The partial reset only drops the order. returning toggles: a call while it is true
			// clears it, and otherwise it becomes true for a carrier in a non-zero state in ground
			// state 0 that already faces its heading.
			returning = !returning && hasBall &&
							 GameState.grounded ==
									 0 && actionState != 0 &&
							 facing ==
							 desiredDir;
			order = 0;
		}

		// Zero means no delay, because matchTick is already at or past it.
		busyUntil = 0;
	}

	/** Schedules the next move after the given number of ticks. */
	public final void delayAction(int ticks) {
		// A unit in any non-zero state drops its order first, so the delay applies to the next
		// order rather than the current one.
		if (actionState != 0) resetAction(false);
		busyUntil = GameCanvas.matchTick + ticks;
	}

	public final void simulatePath(int startX, int startY) {
		// Chooses how to approach a point. The unit runs straight when it already faces it,
		// carries the ball, or the point is beyond 16384; otherwise it side-steps while still
		// facing the ball.
		int angleStart = angleSector(startX - worldX, startY - worldY);
		int diff = wrapDelta(facing, angleStart);
		int dist = GameCanvas.approxDistance(worldX - startX, worldY - startY);
		if ((diff == 0 ||
				 hasBall) || dist > 16384) {
			// Beyond 1024 the unit turns to the point; nearer, the current facing stays. A free
			// run of 9216 or more sprints in mode 8.
			order = 1;
			if (dist > 1024) desiredDir = angleStart;
			targetX = startX;
			targetY = startY;
			orderArg = (hasBall ||
									dist < 9216) ? 0 : 8;
			// Ground state 11 never uses move mode 8.
			if (GameState.grounded == 11) orderArg = 0;
		} else {
			order = 1;
			// When the target is off to the side and near, the unit turns to the ball. Move mode 2
			// covers straight-ahead and straight-behind targets.
			desiredDir = ballDir;
			targetX = startX;
			targetY = startY;
			// This branch is reached only with diff not 0, so mode 2 (action 24) means the point
			// is straight behind and mode 1 (action 23) covers the rest.
			if (diff != 4 && diff != 0)
				orderArg = 1;
			else
				orderArg = 2;
		}
		arrived = false;
		velocityDirty = true;
		busyUntil = 0;
	}

	public final void moveToSmart(int x, int y, boolean urgent) {
		// sprintTicks starts at 3 while in action state 1, when user-controlled, or when chasing. Only
		// then do urgent moves get move mode 8.
		sprintTicks =
				(actionState != 1 && !userControlled && !isChaser) ? 0 : 3;
		// Three outcomes: ground state 11 walks straight in mode 0; a nearby point off to the
		// side, for a unit facing the ball without it and not chasing, is side-stepped with the
		// facing kept; anything else runs at the point.
		int angle = angleSector(x - worldX, y - worldY);
		int dist = GameCanvas.approxDistance(worldX - x, worldY - y);
		int diff = wrapDelta(facing, angle);
		if (GameState.grounded == 11) {
			order = 1;
			desiredDir = angle;
			targetX = x;
			targetY = y;
			orderArg = 0;
		} else if ((diff < -1 || diff > 1) &&
				ballDir ==
				facing && !hasBall && !isChaser &&
				!(diff == 4 && carrier == null ?
						dist > 10240 :
						dist > 24576)) {
			order = 1;
			targetX = x;
			targetY = y;
			if (diff != 4 && diff != 0)
				orderArg = 1;
			else
				orderArg = 2;
		} else {
			order = 1;
			// Under 512 the facing is kept, so a small correction does not spin the unit.
			if (dist > 512) desiredDir = angle;
			targetX = x;
			targetY = y;
			// Sprinting starts when urgent, or in ground state 0 for a point beyond 51200. Only
			// units with sprintTicks 3 get mode 8 and knockMode 1 at once; others sprint through
			// mode 0 until sprintTicks passes 3.
			if (urgent || GameState.grounded ==
					0 && dist > 51200) {
				sprinting = true;
				if (sprintTicks != 0) {
					knockMode = 1;
					orderArg = 8;
				} else {
					knockMode = 0;
					orderArg = 0;
				}
			} else {
				sprinting = false;
				knockMode = 0;
				orderArg = 0;
			}
			// This runs after the urgency branch, so a unit that cannot retreat always ends with
			// knockMode = 2.
			if (!hasBall) knockMode = 2;
		}
		if (GameState.grounded ==
				0 || GameState.grounded == 3) {
			// Keeps the target within the field limits. 135168 is 528 << 8, the same goal line
			// that orderShot steers toward.
			targetX = GameCanvas.clamp(targetX, -135168, 135168);
			targetY = GameCanvas.clamp(targetY, -86016, 86016);
		}
		// Every path starts a fresh move: arrival cleared, velocity recomputed on the next tick,
		// and any delay cancelled.
		arrived = false;
		velocityDirty = true;
		busyUntil = 0;
	}

	public final void moveToRun(int x, int y, boolean urgent) {
		// Same decisions as moveToSmart, with the branch test negated, but the run branch issues
		// order 15 so chaseTarget carries it out, and the run flags chaseTarget reads are reset as
		// well.
		sprintTicks =
				(actionState != 1 && !userControlled && !isChaser) ? 0 : 3;
		int angle = angleSector(x - worldX, y - worldY);
		int dist = GameCanvas.approxDistance(worldX - x, worldY - y);
		int diff = wrapDelta(facing, angle);
		if (GameState.grounded == 11) {
			order = 1;
			desiredDir = angle;
			targetX = x;
			targetY = y;
			orderArg = 0;
		} else if (diff >= -1 && diff <= 1 ||
				ballDir !=
				facing || hasBall || isChaser ||
				(diff == 4 && carrier == null ?
						dist > 10240 :
						dist > 24576)) {
			order = 15;
			if (dist > 512) desiredDir = angle;
			targetX = x;
			targetY = y;
			if (urgent || GameState.grounded ==
					0 && dist > 51200) {
				sprinting = true;
				if (sprintTicks != 0) {
					knockMode = 1;
					orderArg = 8;
				} else {
					knockMode = 0;
					orderArg = 0;
				}
			} else {
				sprinting = false;
				knockMode = 0;
				orderArg = 0;
			}
			if (!hasBall) knockMode = 2;
		} else {
			order = 1;
			targetX = x;
			targetY = y;
			if (diff != 4 && diff != 0)
				orderArg = 1;
			else
				orderArg = 2;
		}
		// The field clamp here also covers ground states 4 and 5, wider than moveToSmart's 0 and
		// 3.
		if (GameState.grounded ==
				0 ||
				GameState.grounded == 3 ||
				GameState.grounded == 5 ||
				GameState.grounded == 4) {
			targetX = GameCanvas.clamp(targetX, -135168, 135168);
			targetY = GameCanvas.clamp(targetY, -86016, 86016);
		}
		// runArrived and runVelocityDirty belong to chaseTarget; arrived and velocityDirty are
		// reset too, since canAct and the chase stages read arrived.
		runArrived = false;
		runVelocityDirty = true;
		arrived = false;
		velocityDirty = true;
		busyUntil = 0;
	}

	/** Turns toward the given direction. */
	private void runToward(int targetAngle) {
		int diff;
		// Runs along targetAngle (mode 3, or 7 when sprinting) when it is within one step of
		// facing or the unit is not side-stepping; otherwise the facing stays and targetAngle is
		// stored in targetX as the direction modes 4 and 5 move along.
		if ((diff = wrapDelta(facing, targetAngle)) >= -1 &&
				diff <= 1 || ballDir != facing || hasBall || isChaser) {
			desiredDir = targetAngle;
			orderArg = sprinting ? 7 : 3;
		} else {
			desiredDir = facing;
			targetX = targetAngle;
			// Straight behind gives mode 5 (action 24); other side steps mode 4 (action 23).
			if (diff == 4)
				orderArg = 5;
			else
				orderArg = 4;
		}
		order = 1;
		arrived = false;
		busyUntil = 0;
	}

	public final void setFacing(int direction) {
		// -1 means face the ball.
		desiredDir = direction == -1 ? ballDir : direction;
		// teamMode 1 also drops the current order, so the turn happens from rest.
		if (team.teamMode == 1) resetAction(false);
	}

	public final void requestTurn(int idx) {
		// Clears requestedKick so a direction-only request does not also fire a kick.
		requestedDirection = idx;
		requestedKick = -1;
	}

	public final void orderPass(int wx, int wy, int m) {
		// Order 2 is carried out by prepareKick(2). m is the receiving slot, which prepareKick
		// uses to stop that teammate when he runs near the aim point.
		order = 2;
		targetX = wx;
		targetY = wy;
		// Only in ground state 0, when team.laneAt(targetX) is non-negative or a teamMode 0 pass
		// was charged to 3 or more, is the target pushed further in X.
		if (GameState.grounded ==
				0 &&
				(team.laneAt(targetX) >=
						 0 || (kickPower >= 3 &&
						 team.teamMode == 0))) {
			// Push the target further along the attack direction
			int dx, dist, shift = 1;
			// For example, kickPower 6 gives 16384.
			if (kickPower >= 3 &&
					team.teamMode == 0)
				dx = 65536 * (kickPower - 3) / 12;
			else if (moveType == 4 &&
					GameCanvas.randomRange(0, 1) == 0) {
				int d = GameCanvas.randomRange(0, 1) == 0 ? 6 : 8;
				dx = 65536 / d;
			} else {
				// Default: a quarter of the distance, but at most 65536 - dist and with no floor;
				// a target 40000 away gives 10000, one 60000 away gives 5536.
				dx = (dist = GameCanvas
											 .approxDistance(targetX - worldX, targetY - worldY)) >> 2;
				if (dx > 65536 - dist)
					dx = 65536 - dist;
				shift = 0;
			}
			if (shift != 0 && dx < 12288)
				dx = 12288;
			// Flipped teams push toward +X, the others toward -X.
			targetX += team.flipped ? dx : -dx;
		}
		orderArg = m;
	}

	public final void requestPass(int aimX, int aimY) {
		// Queues a pass for the moment the ball arrives; performRequestedKick uses aiAimX and
		// aiAimY for teams whose controller is not 0.
		requestedKick = 2;
		this.aiAimX = aimX;
		this.aiAimY = aimY;
	}

	public final void orderLob(int wx, int wy, int m) {
		// Order 3 is carried out by prepareKick(3); m becomes kickArg and is passed to kickTo, and
		// the callers here pass 5120.
		order = 3;
		targetX = wx;
		targetY = wy;
		orderArg = m;
	}

	public final void orderShot(int strength) {
		// In matchKind 6 any shot order sets GameState.userShot.
		if (GameCanvas.matchKind == 6) GameState.userShot =
				true;
		// In match phase 99 a shot also schedules resumeTime 25 ticks ahead and clears the alert.
		if (GameCanvas.matchPhase ==
				99) {
			GameState.resumeTime =
					GameCanvas.matchTick + 25L;
			GameState.alertActive = false;
		}
		// Outside the shooting range the shot becomes a lob (order 3). Past ±32768 toward the
		// team's own direction it uses mode 3, a point 92160 along direction 2 or 6; otherwise
		// mode 2 searches toward the goal X at ±135168.
		if (!updateShotRange()) {
			order = 3;
			if (team.flipped) {
				if (worldX <= -32768)
					findReceiver(2, 3);
				else
					findReceiver(
							angleSector((528 << 8) - worldX,
													0 - worldY),
							2);
			} else if (worldX >= 32768)
				findReceiver(6, 3);
			else
				findReceiver(
						angleSector((-528 << 8) - worldX,
												0 - worldY),
						2);
			targetX = aimX;
			targetY = aimY;
			orderArg = 0;
			return;
		}
		// A ball beyond |132608| in X aims at ±136448 instead of the usual ±135168.
		if (Math.abs(ball.worldX) >
				132608) targetX =
				team.flipped ? 136448 : -136448;
		else
			targetX =
					team.flipped ? 135168 : -135168;
		// In mode 0 the banner offset maps linearly: 0 gives shotMinY and 115 gives shotMaxY.
		// Otherwise the range is widened by guardY, more on the low side at difficulty 1 or below.
		if (team.teamMode == 0)
			targetY = shotMinY + (shotMaxY - shotMinY) *
							(GameCanvas.barCursorX - GameCanvas.barX) /
							115;
		else if (GameCanvas.aiSkill > 1)
			targetY = GameCanvas.randomRange(shotMinY - 2 * guardY,
																			 shotMaxY + 2 * guardY);
		else
			targetY = GameCanvas.randomRange(shotMinY - 4 * guardY,
																			 shotMaxY + 2 * guardY);
		// diff is how far facing is from the direction to the goal; the non-chip speed below falls
		// off with it.
		int goalDir;
		int diff = wrapDelta(goalDir =
								 angleSector(
										 team.laneAt(135168) - worldX, 0 -
																					 worldY),
				 facing);
		int targetDist = GameCanvas.approxDistance(worldX - targetX,
																					worldY - targetY);
		boolean chip;
		// A user chip is the charge path that left requestedKick 13.
		if (userControlled)
			chip = requestedKick == 13;
		else {
			int keeperX = opponents.keeper.worldX;
			int keeperY = opponents.keeper.worldY;
			int keeperDist = GameCanvas.approxDistance(keeperX - worldX,
																				 keeperY - worldY);
			// There is a one-in-three chance, and only when the opposing keeper is on the shot's line,
			// within 16384, and closer to this unit than to the target.
			chip =
					(GameCanvas.randomRange(0, 2) == 0 &&
					 GameCanvas.crossesLine(keeperX, keeperY, worldX, worldY,
															 targetX, targetY) != false) &&
					(keeperDist <
					 16384) && (keeperDist <
																			GameCanvas.approxDistance(
																					keeperX - targetX, keeperY - targetY));
		}
		// In a crowd with kickPower under 6 the kick argument is 0; otherwise it is strength plus
		// a random 0 to guardY.
		if (chip) {
			if (kickPower < 6 &&
					opponents.isCrowded(worldX, worldY))
				orderArg = 0;
			else
				orderArg =
						strength + GameCanvas.randomRange(0, guardY);
			// Chip speed is 25600 plus (kickPower - 1) * distance / 11; kickPower 4 at distance
			// 22000 adds 6000.
			int speed = 25600;
			speed += (kickPower - 1) * targetDist /
							 11;
			// The velocity of that speed toward the target becomes the new target offset, so the
			// target is moved to speed units from the unit along the original aim line.
			setVelocity(speed, (targetX -
															 worldX) >> 8,
									(targetY -
									 worldY) >> 8);
			targetX = worldX + offsetX;
			targetY = worldY + offsetY;
			followMode = 4;
			order = 3;
		} else {
			GameState.passFlag = false;
			if (kickPower < 6 &&
					opponents.isCrowded(worldX, worldY))
				orderArg = 0;
			else
				orderArg =
						strength + GameCanvas.randomRange(0, guardY);
			// powerLevel 0 gives 51200 and each level takes 10240 off, so level 3 starts at 20480
			// before the charge bonus.
			int speed = 51200 -
						 powerLevel * 10240;
			speed += (kickPower - 1) * targetDist /
							 11;
			// Turning away slows the shot: 4 steps to 40%, 3 to 60%, 2 to 80%; 51200 at diff 3
			// gives 30720.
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
			// Order 4 makes prepareKick run a shot.
			order = 4;
		}
	}

	public final void requestShot() {
		requestedKick = 4;
	}

	public final void orderTackle() {
		// Ignored while the opposing keeper is in action state 8.
		if (opponents.keeper.actionState !=
				8)
			order = 5;
	}

	public final void orderSlideTackle() {
		if (opponents.keeper.actionState !=
				8)
			order = 6;
	}

	public final void orderSave() {
		order = 7;
	}

	public final void pursue(int index) {
		// update acts on mode 0 each tick, steering toward opponents.units[index] until within
		// 2560.
		followMode = 0;
		pursuedSlot = index;
	}

	public final void endPursuit() {
		// 1 only when there is no carrier, no dribbler, and the unit is user-controlled. Otherwise
		// -1.
		followMode =
				carrier == null && dribbler == null && userControlled ?
						1 : -1;
	}

	public final void setSpecialMove(int wx, int wy, int m) {
		// Order 11 is run by updateSpecial with m as its case.
		order = 11;
		targetX = wx;
		targetY = wy;
		orderArg = m;
		// Case 1 turns to the target and starts moving; cases 2 and 6 keep the facing but round an
		// odd (diagonal) facing up to the next direction, so 3 becomes 4 and 7 becomes 0.
		if (m == 1 || m == 6 || m == 2) {
			int angle = m == 1 ? angleSector(targetX - worldX,
																		 targetY - worldY) : facing;
			if (m == 1) {
				desiredDir = angle;
				arrived = false;
				velocityDirty = true;
				busyUntil = 0;
			}
			if ((angle & 1) != 0 && m != 1)
				desiredDir = angle + 1 & 7;
		}
		// Case 18 holds in place for targetY ticks, since busyUntil becomes matchTick + targetY.
		if (m == 18) {
			desiredDir = facing;
			arrived = true;
			busyUntil = GameCanvas.matchTick + targetY;
		}
		// Case 19 treats targetX as a direction, as updateSpecial's case 19 does.
		if (m == 19) {
			desiredDir = targetX;
			arrived = false;
			velocityDirty = true;
			busyUntil = 0;
		}
	}

	public final void setCommand(int m) {
		// Order 13 is run by launchShot with m as the launch kind; busyUntil is left as it is.
		order = 13;
		orderArg = m;
		arrived = false;
		velocityDirty = true;
	}

    /** Updates the unit every tick: afterimages, effect slot, input, orders and state. */
    public final void update() {
        // A waiting unit skips every step below, including input, trails and state handling.
        if (waitTicks != 0) {
            return;
        }
        // In game state 6, team 0 units stay idle and skip everything else in these cases: on
        // stage 40 unless 2048 is held, on stage 16 for every unit but userUnit, and on stage 14
        // for non-player units while selection is -1.
        if (GameCanvas.matchKind == 6 && team.side == 0 && (GameState.stage == 40 && !GameCanvas.isHeld(2048)
                || GameState.stage == 16 && this != userUnit
                || GameState.stage == 14 && this != userUnit && GameState.selection == -1)) {
            goIdle();
            return;
        }
        // matchKind 6 stage 29: home slot 0 steps to a point computed from the ball when another
        // unit carries it inside GameState.away's area.
        if (GameCanvas.matchKind == 6 && GameState.stage == 29 && this == GameState.home.units[0] && carrier != null
                && this != carrier && GameState.away.contains(Actor.ball.worldX, Actor.ball.worldY)) {
            GameState.computePoint(60, 135168, 0, Actor.ball.worldX, Actor.ball.worldY);
            moveToSmart(GameState.resultX, GameState.resultY, false);
        }

        // Afterimage record: four entries of 8 bytes
        final Unit u = this;
        // weather 2 records a trail every tick of action 15 and every fourth moving tick
        // otherwise; weather 1 records only the moving trail. Because of the && order,
        // afterimageTicks advances only on ticks that reach its test.
        if (GameCanvas.weather == 2) {
            if (u.action == 15) {
                // Each trail entry is 8 bytes, so afterimageIndex 0..3 gives offsets 0, 8, 16, 24 in
                // the 32-byte afterimages. The layout is: sheet 10, sequence, that sequence's frame,
                // 0, then screen X and screen Y as little-endian 16-bit pairs. For example,
                // targetX 300 is stored as 44 followed by 1.
                int base = u.afterimageIndex << 3;
                u.afterimages[base] = 10;
                int seq;
                // Facing 4 picks sequence 3, facings 2, 3 and 7 pick sequence 4, and the rest
                // sequence 2.
                if (u.facing == 4) {
                    seq = 3;
                } else if (u.facing != 2 && u.facing != 3 && u.facing != 7) {
                    seq = 2;
                } else {
                    seq = 4;
                }
                u.afterimages[base + 1] = (byte) seq;
                // Byte 2 is the sequence length, which paint counts byte 3 up to before the entry
                // stops drawing.
                u.afterimages[base + 2] = (byte) SpriteSheet.instances[10].seqLength[seq];
                u.afterimages[base + 3] = 0;
                GameCanvas.projectCoords(u.worldX, u.worldY, u.worldZ);
                u.afterimages[base + 4] = (byte) GameCanvas.targetX;
                u.afterimages[base + 4 + 1] = (byte) (GameCanvas.targetX >> 8);
                u.afterimages[base + 6] = (byte) GameCanvas.targetY;
                u.afterimages[base + 6 + 1] = (byte) (GameCanvas.targetY >> 8);
                // Four entries in a ring, so each new trail overwrites the oldest.
                u.afterimageIndex = (u.afterimageIndex + 1) % 4;
            } else if (u.afterimageTicks++ % 4 == 0 && (u.velX != 0 || u.velY != 0)) {
                int base = u.afterimageIndex << 3;
                u.afterimages[base] = 10;
                u.afterimages[base + 1] = 6;
                u.afterimages[base + 2] = (byte) SpriteSheet.instances[10].seqLength[6];
                u.afterimages[base + 3] = 0;
                GameCanvas.projectCoords(u.worldX, u.worldY, u.worldZ);
                u.afterimages[base + 4] = (byte) GameCanvas.targetX;
                u.afterimages[base + 4 + 1] = (byte) (GameCanvas.targetX >> 8);
                u.afterimages[base + 6] = (byte) GameCanvas.targetY;
                u.afterimages[base + 6 + 1] = (byte) (GameCanvas.targetY >> 8);
                u.afterimageIndex = (u.afterimageIndex + 1) % 4;
            }
        } else if (GameCanvas.weather == 1 && u.afterimageTicks++ % 4 == 0 && (u.velX != 0 || u.velY != 0)) {
            int base = u.afterimageIndex << 3;
            u.afterimages[base] = 10;
            u.afterimages[base + 1] = 0;
            u.afterimages[base + 2] = (byte) SpriteSheet.instances[10].seqLength[0];
            u.afterimages[base + 3] = 0;
            GameCanvas.projectCoords(u.worldX, u.worldY, u.worldZ);
            u.afterimages[base + 4] = (byte) GameCanvas.targetX;
            u.afterimages[base + 4 + 1] = (byte) (GameCanvas.targetX >> 8);
            u.afterimages[base + 6] = (byte) GameCanvas.targetY;
            u.afterimages[base + 6 + 1] = (byte) (GameCanvas.targetY >> 8);
            u.afterimageIndex = (u.afterimageIndex + 1) % 4;
        }

        // Claims one of the ten effect slots, mirrored for directions past 4
        if (u.effectPending) {
            // gameMode2 serves as a ring counter over ten effect slots, 0..9, and the eleventh
            // claim reuses slot 0. Each slot holds four ints, so slot 3 starts at offset 12.
            u.effectSlot = GameCanvas.gameMode2++;
            if (GameCanvas.gameMode2 >= 10) {
                GameCanvas.gameMode2 = 0;
            }
            int offset = u.effectSlot << 2;
            int mirror = 0;
            int dir;
            // dir is facing - 1 wrapped; 5 to 7 are mirrored to 3 down to 1 with flag 64, so
            // facing 7 gives dir 6, stored as 2 | 64.
            if ((dir = u.facing - 1 & 7) > 4) {
                dir = 8 - dir;
                mirror = 64;
            }
            GameCanvas.effectData[offset] = dir + 0 | mirror;
            GameCanvas.effectData[offset + 1] = 0;
            u.effectPending = false;
        }
        // While the lunge (action 15 or 90) lasts, the effect follows the unit's screen position
        // until word 1 of its slot reaches 4.
        if (u.effectSlot >= 0 && (u.action == 15 || u.action == 90)) {
            int offset = u.effectSlot << 2;
            if (GameCanvas.effectData[offset + 1] < 4) {
                GameCanvas.projectCoords(u.worldX, u.worldY, u.worldZ);
                GameCanvas.effectData[offset + 2] = GameCanvas.targetX;
                GameCanvas.effectData[offset + 3] = GameCanvas.targetY;
            }
        }
        // Off-screen units drop their whole trail by marking all four entries unused.
        if (!u.onScreen) {
            for (int entry = 0; entry < 4; entry++) {
                u.afterimages[entry << 3] = -1;
            }
        }

        // The spare unit runs only its scripted steps in subModes 2 and 12 and always returns
        // before input, orders or state handling. In subMode 2 a finished action 80 stops in
        // action 7, and a finished action 7 reverses between facings 2 and 6 and walks off at
        // scaled speed 256.
        if (this == Actor.spareUnit) {
            if (GameState.subMode == 2 && finished) {
                if (action == 80) {
                    setAction(7);
                    velY = 0;
                    velX = 0;
                    return;
                }
                if (action == 7) {
                    if (facing == 2) {
                        facing = 6;
                    } else {
                        facing = 2;
                    }
                    setAction(13);
                    // scaledDirVelocity leaves its result in the static offsetX/offsetY, so it is
                    // copied into velX/velY immediately.
                    scaledDirVelocity(256, facing);
                    velX = offsetX;
                    velY = offsetY;
                    return;
                }
            } else if (GameState.subMode == 12 && animationId == 200 && finished) {
                facing = 4;
                scaledDirVelocity(512, facing);
                velX = offsetX;
                velY = offsetY;
                setAction(1);
            }
            return;
        }

        // Input runs for the user unit unless lastInputTick equals matchTick, and in matchKind 6
        // only before stage 33 or on stage 40.
        if (userControlled && GameState.lastInputTick != GameCanvas.matchTick
                && (GameCanvas.matchKind != 6 || GameState.stage < 33 || GameState.stage == 40)) {
            final Unit u2 = this;
            // Active in normal play (gameMode 0 outside phase 99), or in autoplay past subMode 4
            // while none of buttons 3840 is held.
            if (GameState.gameMode == 0 && GameCanvas.matchPhase != 99 || GameState.autoPlay && GameState.subMode > 4 && !GameCanvas.isHeld(3840)) {
                // Outfield user units walk to 0, 0 while the ball is in hands or in gameMode 4
                // instead of reading buttons.
                if (u2.slot != 0 && (Actor.ballInHands || GameState.gameMode == 4)) {
                    u2.moveToSmart(0, 0, false);
                } else if (GameCanvas.matchKind != 6 || GameCanvas.matchTick - GameState.stageStartTick >= 5L) {
                    if (u2.followMode == 3 && GameCanvas.anyPressed()) {
                        u2.followMode = -1;
                    }
                    // Turns 5, 2 and 3 are charges started by buttons 256, 512 and 1024.
                    // kickPower grows while the button stays held, and the action fires on
                    // release or once the round reaches 12.
                    if (chargeKind == 5) {
                        // Turn 5 grows by 1 up to 4 and then by 5, so the values run 0, 1, 2, 3,
                        // 4, 9, 14; holding stops at the first value of 12 or more.
                        if (GameCanvas.isHeld(256) && kickPower < 12) {
                            if (kickPower <= 3) {
                                kickPower++;
                            } else {
                                kickPower += 5;
                            }
                        } else {
                            // On release, without a picked unit, findReceiver mode 0 searches
                            // along desiredDir. A carrier not in state 13 passes at once; anyone
                            // else stores requestedKick 2 to pass on receiving.
                            if (GameState.pickedUnit == null) {
                                u2.findReceiver(u2.desiredDir, 0);
                                if (u2.hasBall && u2.actionState != 13) {
                                    u2.orderPass(aimX, aimY, aimSlot);
                                } else {
                                    u2.requestedKick = 2;
                                }
                            } else if (u2.hasBall && u2.actionState != 13) {
                                u2.orderPass(GameState.aimX, GameState.aimY, GameState.pickedUnit.slot);
                                // If the heading unit is within 2048 of targetX/targetY, it is
                                // made idle.
                                if (GameCanvas.approxDistance(GameState.pickedUnit.worldX - u2.targetX, GameState.pickedUnit.worldY - u2.targetY) <= 2048) {
                                    GameState.pickedUnit.goIdle();
                                }
                            } else {
                                u2.requestedKick = 2;
                            }
                            chargeKind = 0;
                            // The gauge stays up for 15 ticks only for charges of 3 or more.
                            if (kickPower >= 3) {
                                gaugeUntil = GameCanvas.matchTick + 15L;
                            }
                        }
                    } else if (chargeKind == 2) {
                        // Turn 2 adds 3 per held tick from 4: 7, 10, then capped at 12.
                        if (GameCanvas.isHeld(512) && kickPower < 12) {
                            if ((kickPower += 3) > 12) {
                                kickPower = 12;
                            }
                        } else {
                            // When no receiver lies in that direction and the unit is at the edge,
                            // moveTowardEdge re-aims with modes 5 and 2.
                            if (!u2.findReceiver(u2.desiredDir, 2) && u2.isAtEdge()) {
                                u2.moveTowardEdge();
                            }
                            if (u2.hasBall && u2.actionState != 13) {
                                if (GameCanvas.matchKind == 6) {
                                    GameState.userPassed = true;
                                    // On stage 9, the target is computed toward the user's member 8
                                    // (Unit.findNearestUnit's stage 9 unit), unless he has the ball.
                                    if (GameState.stage == 9 && carrier != GameState.home.units[8]) {
                                        GameState.computePoint(100, u2.worldX, u2.worldY, GameState.home.units[8].worldX, GameState.home.units[8].worldY);
                                        u2.orderLob(GameState.resultX, GameState.resultY, 5120);
                                    } else if (GameState.stage != 19 && GameState.stage != 11 || !u2.isAtEdge()) {
                                        u2.orderLob(aimX, aimY, 5120);
                                    } else {
                                        // On stages 19 and 11 a unit at the edge crosses to the
                                        // fixed point 122368, 0 and records userCrossed.
                                        u2.orderLob(122368, 0, 5120);
                                        GameState.userCrossed = true;
                                    }
                                } else {
                                    u2.orderLob(aimX, aimY, 5120);
                                }
                            } else {
                                u2.requestedKick = 3;
                            }
                            chargeKind = 0;
                            gaugeUntil = GameCanvas.matchTick + 15L;
                        }
                    } else if (chargeKind == 3) {
                        // Turn 3 adds 2 per held tick from 4: 6, 8, 10, 12.
                        if (GameCanvas.isHeld(1024) && kickPower < 12) {
                            if ((kickPower += 2) > 12) {
                                kickPower = 12;
                            }
                        } else {
                            if (u2.hasBall && u2.actionState != 13) {
                                // Released below 3 it shoots with strength 0; otherwise strength
                                // is 16640 * (kickPower - roll 0..3) / 12, so 12 with roll 0 gives
                                // 16640.
                                if (kickPower < 3) {
                                    u2.orderShot(0);
                                } else {
                                    u2.orderShot(16640 * (kickPower - GameCanvas.randomRange(0, 3)) / 12);
                                }
                            } else {
                                u2.requestedKick = 4;
                            }
                            chargeKind = 0;
                            gaugeUntil = GameCanvas.matchTick + 15L;
                        }
                    } else if (chargeKind == 6) {
                        if (u2.hasBall && queuedCommand != -1 && chargeKind == 9) {
                            u2.setCommand(queuedCommand);
                            if (queuedCommand != 1) {
                                kickPower = 0;
                                chargeKind = 0;
                            } else {
                                chargeKind = 6;
                            }
                            queuedCommand = -1;
                        } else {
                            long heldTime = GameCanvas.keyAge(2048);
                            // Turn 6 (button 2048) runs in stages. At round 2 it waits for the key
                            // to be released, then moves to round 3. At round 3, pressing 1024
                            // switches into a turn 3 charge with requestedKick 13. Holding 2048 for
                            // more than 3 ticks issues command 1 and resets the turn.
                            if (kickPower == 2) {
                                if (GameCanvas.isJustReleased(2048)) {
                                    kickPower = 3;
                                }
                            } else {
                                if (kickPower == 3 && GameCanvas.isHeld(1024)) {
                                    u2.requestedKick = 13;
                                    chargeKind = 3;
                                    kickPower = 1;
                                }
                                if (heldTime > 3L) {
                                    if (chargeKind == 9) {
                                        queuedCommand = 1;
                                    } else {
                                        u2.setCommand(1);
                                        kickPower = 0;
                                        chargeKind = 0;
                                    }
                                }
                            }
                        }
                    } else if (!GameState.autoPlay && GameCanvas.isPressed(3840)) {
                        // This covers slot 0 in state 8 during action 107 or 108. Button 256 aims
                        // at GameState.pickedUnit when it is set, otherwise at the cursor after
                        // findReceiver with 6. Any other button uses findReceiver with 3.
                        if (u2.slot == 0 && u2.actionState == 8 && (u2.action == 107 || u2.action == 108)) {
                            if (GameCanvas.isPressed(256)) {
                                if (GameState.pickedUnit != null) {
                                    u2.orderLob(GameState.pickedUnit.worldX, GameState.pickedUnit.worldY, 5120);
                                } else {
                                    u2.findReceiver(u2.facing, 6);
                                    u2.orderLob(aimX, aimY, 5120);
                                }
                            } else {
                                u2.findReceiver(u2.facing, 3);
                                u2.orderLob(aimX, aimY, 5120);
                            }
                        } else if (!u2.isChaser && u2 != dribbler) {
                            if (u2.hasBall) {
                                // A press in state 13 with orderArg 2 finishes the animation and
                                // clears lastChargeTime, so state 13 stops waiting.
                                if (u2.actionState == 13 && u2.orderArg == 2) {
                                    u2.finished = true;
                                    u2.lastChargeTime = 0L;
                                }
                                // The charges start at 0 for passes, 4 for lobs and shots, and 2
                                // for the 2048 command; the first matching button wins.
                                if (GameCanvas.isPressed(256)) {
                                    chargeKind = 5;
                                    kickPower = 0;
                                } else if (GameCanvas.isPressed(512)) {
                                    chargeKind = 2;
                                    kickPower = 4;
                                } else if (GameCanvas.isPressed(1024)) {
                                    chargeKind = 3;
                                    kickPower = 4;
                                } else if (GameCanvas.isPressed(2048)) {
                                    chargeKind = 6;
                                    kickPower = 2;
                                    queuedCommand = -1;
                                }
                            } else if (carrier != null && u2.team != carrier.team || dribbler != null && u2.team != dribbler.team) {
                                if (GameCanvas.isPressed(512)) {
                                    u2.team.switchControl(true);
                                } else if (u2.opponents.keeper.actionState != 8) {
                                    boolean acted = false;
                                    if (GameCanvas.isPressed(256)) {
                                        if (u2.ballDistance <= 2560 && GameState.stage != 40) {
                                            acted = true;
                                            u2.orderTackle();
                                        } else {
                                            u2.pursue(carrier != null ? carrier.slot : dribbler.slot);
                                        }
                                    } else if (GameCanvas.isPressed(512)) {
                                        acted = true;
                                        u2.orderSlideTackle();
                                    } else if (GameCanvas.isPressed(1024)) {
                                        acted = true;
                                        u2.orderSlideTackle();
                                    }
                                    // A tackle ends any pursuit started earlier.
                                    if (acted && u2.followMode == 0) {
                                        u2.endPursuit();
                                    }
                                }
                            } else {
                                // With no holder, controlMode 1 queues a kick with power 6 for
                                // whichever of 256, 512 or 1024 was pressed; other modes switch
                                // control on 512 or queue a shot on 1024.
                                u2.followMode = 1;
                                if (u2.team.controlMode == 1) {
                                    if (GameCanvas.isPressed(256)) {
                                        u2.requestedKick = 2;
                                        kickPower = 6;
                                    } else if (GameCanvas.isPressed(512)) {
                                        u2.requestedKick = 3;
                                        kickPower = 6;
                                    } else if (GameCanvas.isPressed(1024)) {
                                        u2.requestedKick = 4;
                                        kickPower = 6;
                                    }
                                } else if (GameCanvas.isPressed(512)) {
                                    u2.team.switchControl(true);
                                } else if (GameCanvas.isPressed(1024)) {
                                    u2.requestedKick = 4;
                                    kickPower = 6;
                                }
                            }
                        } else if (GameCanvas.isPressed(256)) {
                            if (u2.team.controlMode == 1) {
                                chargeKind = 5;
                                kickPower = 0;
                            } else {
                                kickPower = 6;
                                u2.requestedKick = 2;
                            }
                        } else if (GameCanvas.isPressed(512)) {
                            if (u2.hasBall) {
                                chargeKind = 2;
                                kickPower = 4;
                            } else if (u2.team.controlMode == 1) {
                                kickPower = 6;
                                u2.requestedKick = 3;
                            } else {
                                u2.team.switchControl(true);
                            }
                        } else if (GameCanvas.isPressed(1024)) {
                            chargeKind = 3;
                            kickPower = 4;
                        }
                    }

                    // Direction input steers only units that are idle or moving under order 0 or
                    // 1; other orders run without interruption.
                    if (u2.order == 1 || u2.order == 0) {
                        final Unit unit2 = u2;
                        int delta = -1;
                        int targetDir = -1;
                        boolean released = false;
                        int padDir = -1;
                        int key = 0;
                        // Diagonal pad keys
                        while (key < 4) {
                            // Bits 14 to 17 are the diagonals; key k maps to direction 2k + 1,
                            // giving 1, 3, 5 and 7. A released diagonal ends the search and resets
                            // the debounce time.
                            if (GameCanvas.isJustReleased(1 << key + 14)) {
                                released = true;
                                lastPadDirTime = 0L;
                                break;
                            }
                            if (!GameCanvas.isHeld(1 << key + 14)) {
                                key++;
                                continue;
                            }
                            padDir = (key << 1) + 1 & 7;
                            // A diagonal one step away from the last direction used within the
                            // previous 10 ticks is ignored, except for dribbler.
                            if (lastPadDir != -1 && lastPadDir != padDir && unit2 != dribbler
                                    && Math.abs(wrapDelta(lastPadDir, padDir)) == 1 && GameCanvas.matchTick - lastPadDirTime < 10L) {
                                padDir = -1;
                            }
                            break;
                        }
                        if (padDir != -1) {
                            // A diagonal two steps from facing turns only one step toward it
                            // first: facing 1 with pad 3 gives delta 2 and target 2.
                            if ((delta = wrapDelta(unit2.facing, padDir)) != 2 && delta != -2) {
                                targetDir = padDir;
                            } else {
                                targetDir = unit2.facing + (delta >> 1) + 8 & 7;
                            }
                            // When a selected walking unit is asked to turn more than 2 steps, the
                            // direction is not recorded as lastPadDir.
                            if (unit2.hasBall && unit2.actionState == 1 && Math.abs(delta) > 2) {
                                lastPadDirTime = 0L;
                                lastPadDir = -1;
                            } else {
                                lastPadDirTime = GameCanvas.matchTick;
                                lastPadDir = targetDir;
                            }
                        } else if (lastPadDir == -1 || unit2 == dribbler) {
                            // The eight direction keys
                            int dir = 0;
                            while (dir <= 7) {
                                // Bits 0 to 7 map straight to directions 0 to 7. A release sets
                                // chargeKind 4 with kickPower 0, which starts the coast handled
                                // further down.
                                if (GameCanvas.isJustReleased(1 << dir)) {
                                    released = true;
                                    chargeKind = 4;
                                    kickPower = 0;
                                    break;
                                }
                                if (GameCanvas.isHeld(1 << dir)) {
                                    targetDir = dir;
                                    // A quick tap of the direction a command 2 turn aims at,
                                    // during that turn, records it in delta for the tap handling
                                    // further down.
                                    if (dir == (unit2.facing + unit2.requestedDirection & 7) && unit2.actionState == 13 && unit2.orderArg == 2
                                            && GameCanvas.keyAge(1 << dir) < GameCanvas.holdThreshold) {
                                        delta = targetDir;
                                    }
                                    break;
                                }
                                dir++;
                            }
                        } else {
                            // Once a diagonal has been used, an empty pad keeps lastPadDir as the
                            // target for every unit except the dribbler; loseBall and a wide turn
                            // with the ball clear it.
                            targetDir = lastPadDir;
                        }
                        if (targetDir != -1) {
                            // A direction drops the sprint for knockMode 0 and 2; units with
                            // lastTileX 3 and ballControl 3 knock ahead outside matchKind 6.
                            if (unit2.knockMode == 0 || unit2.knockMode == 2) {
                                unit2.sprinting = false;
                                if (unit2.lastTileX == 3 && unit2.ballControl == 3 && GameCanvas.matchKind != 6) {
                                    unit2.knockMode = 1;
                                }
                            }
                            // A double tap starts a sprint with knock-ahead; a dribbler doing it
                            // off its current facing also sets holdBack.
                            if (GameCanvas.isDoubleTapped(1 << (targetDir - 1 + 8 & 7))
                                    || padDir != -1 && GameCanvas.isDoubleTapped(1 << ((padDir - 1 + 8 & 7) >> 1) + 14)) {
                                if (unit2 == dribbler && targetDir != unit2.facing) {
                                    unit2.holdBack = true;
                                }
                                unit2.knockMode = 1;
                                unit2.sprinting = true;
                            }
                        }
                        // Releasing any direction key clears knockMode and sprinting.
                        if (released) {
                            unit2.knockMode = 0;
                            unit2.sprinting = false;
                        }
                        // Steering by hand ends an automatic pursuit.
                        if (unit2.followMode == 0 && targetDir != -1) {
                            unit2.endPursuit();
                        }
                        // With evaluateDirection result 1 (modeAttack), the unit steps toward the
                        // key; with 2 (modeRetreat), it copies the leader's facing.
                        if (unit2.isChaser && unit2.evaluateDirection(targetDir) == 0) {
                            unit2.updateChase(targetDir);
                        } else if (unit2.evaluateDirection(targetDir) == 0 && unit2.team.controlMode != 1 && GameCanvas.isHeld(256)
                                && !GameCanvas.isPressed(256) && !unit2.hasBall) {
                            // Within 2560 the unit engages; with no carrier, it walks to the
                            // ball instead.
                            if (unit2.ballDistance < 2560 && carrier != null) {
                                unit2.followMode = -1;
                                unit2.orderTackle();
                            } else if (carrier == null) {
                                unit2.moveToSmart(Actor.ball.worldX, Actor.ball.worldY, true);
                            } else {
                                unit2.pursue(carrier.slot);
                            }
                        } else if (GameCanvas.isHeld(2048) && !GameCanvas.isPressed(2048) && !unit2.hasBall) {
                            // Holding 2048 uses the unit's own bias as the engage distance, and
                            // with a carrier it delays the team by 30720.
                            if (unit2.ballDistance < unit2.reach && carrier != null) {
                                if (GameState.stage != 40) {
                                    unit2.orderTackle();
                                }
                            } else {
                                unit2.moveToSmart(Actor.ball.worldX, Actor.ball.worldY, true);
                            }
                            if (carrier != null) {
                                unit2.team.delay(30720);
                            }
                        } else if (unit2.actionState != 1 && unit2.actionState != 0 || !GameCanvas.isHeld(1024) || GameCanvas.isPressed(1024) || unit2.hasBall) {
                            // followMode 1: a release coast cancels the follow; a direction away
                            // from the ball by an unrelated unit runs that way; otherwise the unit
                            // heads for the ball.
                            if (unit2.followMode == 1) {
                                if (chargeKind == 4) {
                                    unit2.followMode = -1;
                                    kickPower = 0;
                                }
                                if (targetDir != -1 && lastToucher != unit2 && dribbler != unit2 && lastTackler != unit2
                                        && unit2.evaluateDirection(targetDir) == modeAttack) {
                                    unit2.requestedDirection = -1;
                                    unit2.requestedKick = -1;
                                    if (chargeKind == 4) {
                                        chargeKind = 0;
                                        kickPower = 0;
                                    }
                                    unit2.runToward(targetDir);
                                } else if (unit2.evaluateDirection(targetDir) == modeRetreat) {
                                    Unit leader;
                                    if (carrier != null) {
                                        leader = carrier;
                                    } else {
                                        leader = dribbler;
                                    }
                                    unit2.runToward(leader.facing);
                                } else {
                                    unit2.moveToSmart(Actor.ball.worldX, Actor.ball.worldY, true);
                                }
                            } else if (unit2.followMode == 3) {
                                if (unit2.arrived || unit2.ballDistance < 2560) {
                                    unit2.orderTackle();
                                    unit2.followMode = -1;
                                }
                            } else if (targetDir != -1) {
                                // The dribbler keeps running along its facing and only records the
                                // new direction.
                                if (unit2 == dribbler) {
                                    if (unit2.action == 32) {
                                        unit2.isFollowing = true;
                                    }
                                    unit2.runToward(unit2.facing);
                                    // dribbler keeps moving along its current facing and
                                    // stores a different requested direction in requestedDirection.
                                    if (targetDir != unit2.facing) {
                                        unit2.sprinting = false;
                                        unit2.knockMode = 2;
                                        unit2.requestedDirection = targetDir;
                                        unit2.requestedKick = -1;
                                        unit2.followMode = 1;
                                    }
                                } else if (carrier == null && dribbler == null) {
                                    if (targetDir != -1 && lastToucher != unit2 && lastTackler != unit2) {
                                        unit2.requestedDirection = -1;
                                        unit2.requestedKick = -1;
                                        if (chargeKind == 4) {
                                            chargeKind = 0;
                                            kickPower = 0;
                                        }
                                        unit2.runToward(targetDir);
                                    } else {
                                        unit2.followMode = 1;
                                        unit2.requestTurn(targetDir);
                                    }
                                } else if (unit2.hasBall) {
                                    unit2.isFollowing = false;
                                    int turnDelta;
                                    int abs = Math.abs(turnDelta = wrapDelta(unit2.facing, targetDir));
                                    // A walking selected unit asked to turn 3 or 4 steps stops and
                                    // is marked as returning. A turn of exactly 2 steps, outside
                                    // isInRange actions, becomes a command 2 turn using
                                    // requestedDirection.
                                    if (unit2.actionState == 1 && abs > 1) {
                                        if (abs > 2) {
                                            chargeKind = 0;
                                            coastDir = targetDir;
                                            unit2.resetAction(false);
                                            unit2.knockMode = 0;
                                            unit2.sprinting = false;
                                            unit2.returning = true;
                                        } else if (abs == 2 && !isInRange(unit2.action)) {
                                            unit2.requestedDirection = turnDelta;
                                            unit2.requestedKick = -1;
                                            unit2.holdBack = false;
                                            if (chargeKind == 4) {
                                                chargeKind = 0;
                                                kickPower = 0;
                                            }
                                            unit2.setCommand(2);
                                        }
                                    } else if (unit2.actionState != 13) {
                                        unit2.requestedDirection = -1;
                                        unit2.requestedKick = -1;
                                        if (chargeKind == 4) {
                                            chargeKind = 0;
                                            kickPower = 0;
                                        }
                                        unit2.runToward(targetDir);
                                    } else if (unit2.orderArg == 2) {
                                        // A reversal during command 2 applies the pending offset
                                        // turn at once and restarts the command from the new
                                        // facing.
                                        if (abs == 4) {
                                            unit2.facing = unit2.facing + unit2.requestedDirection & 7;
                                            unit2.desiredDir = unit2.facing;
                                            unit2.finished = true;
                                            unit2.setCommand(2);
                                        } else if (delta == -1 && targetDir == (unit2.facing + unit2.requestedDirection + 8 & 7)) {
                                            unit2.orderArg = unit2.sprinting ? 7 : 3;
                                            unit2.ballDir = targetDir;
                                            unit2.facing = targetDir;
                                            unit2.desiredDir = targetDir;
                                            unit2.order = 1;
                                            unit2.actionState = 1;
                                            Actor.hidden = false;
                                            unit2.moveTowardsTarget();
                                        } else if (chargeKind == 4
                                                && (targetDir == (unit2.facing + unit2.requestedDirection + 8 & 7) || targetDir == (unit2.facing - unit2.requestedDirection + 8 & 7))) {
                                            unit2.requestedDirection = turnDelta;
                                            unit2.finished = true;
                                            unit2.setCommand(2);
                                        } else if (unit2.sprinting || delta == -1) {
                                            unit2.order = 1;
                                            unit2.actionState = 1;
                                            unit2.setAction(1);
                                            Actor.hidden = false;
                                            unit2.finished = true;
                                            unit2.requestedDirection = -1;
                                            unit2.requestedKick = -1;
                                            unit2.holdBack = false;
                                            if (chargeKind == 4) {
                                                chargeKind = 0;
                                                kickPower = 0;
                                            }
                                            unit2.hasOrders = true;
                                            unit2.runToward(targetDir);
                                        }
                                    } else if (abs == 1) {
                                        unit2.holdBack = true;
                                        unit2.facing = targetDir;
                                        unit2.knockMode = 1;
                                        unit2.sprinting = true;
                                        unit2.runToward(targetDir);
                                    }
                                } else {
                                    boolean canEngage = true;
                                    // canEngage starts true. With a carrier, it stays true
                                    // only if that unit does not face this one and faces exactly
                                    // opposite, or if the distance is within 1280 and isNear
                                    // accepts the opposite facing.
                                    if (carrier != null
                                            && !(canEngage = !carrier.isBehind(unit2.worldX, unit2.worldY) && (unit2.facing + 4 & 7) == carrier.facing)
                                            && unit2.ballDistance < 1280 && isNear(unit2.facing + 4 & 7, carrier.facing)) {
                                        canEngage = true;
                                    }
                                    // The tackle starts only within 2560 of a carrier and only
                                    // when canEngage holds.
                                    if (unit2.ballDistance < 2560 && carrier != null && canEngage) {
                                        unit2.followMode = -1;
                                        unit2.orderTackle();
                                    } else if (unit2.evaluateDirection(targetDir) == modeRetreat) {
                                        Unit leader;
                                        if (carrier != null) {
                                            leader = carrier;
                                        } else {
                                            leader = dribbler;
                                        }
                                        unit2.runToward(leader.facing);
                                    } else if (unit2.evaluateDirection(targetDir) == 0) {
                                        if (carrier == null) {
                                            unit2.moveToSmart(Actor.ball.worldX, Actor.ball.worldY, true);
                                        } else {
                                            unit2.pursue(carrier.slot);
                                        }
                                    } else {
                                        unit2.requestedDirection = -1;
                                        unit2.requestedKick = -1;
                                        if (chargeKind == 4) {
                                            chargeKind = 0;
                                            kickPower = 0;
                                        }
                                        unit2.runToward(targetDir);
                                    }
                                }
                                // coastDir keeps the last requested direction so the coast after
                                // release has one.
                                coastDir = targetDir;
                            } else if (unit2.actionState == 1) {
                                unit2.requestedDirection = -1;
                                unit2.isTurning = false;
                                // The dribbler keeps running at the ball; kickPower 6 is set when
                                // no kick is queued and none of buttons 3840 is held.
                                if (unit2 == dribbler) {
                                    unit2.runToward(unit2.ballDir);
                                    unit2.sprinting = false;
                                    unit2.knockMode = 2;
                                    if (unit2.requestedKick == -1 && !GameCanvas.isHeld(3840)) {
                                        kickPower = 6;
                                    }
                                } else if (chargeKind == 0) {
                                    // The first tick after a release starts a coast (chargeKind 4)
                                    // for a carrier that had a direction; anyone else stops.
                                    if (coastDir != -1 && unit2.hasBall) {
                                        chargeKind = 4;
                                        kickPower = 0;
                                        unit2.runToward(coastDir);
                                        unit2.sprinting = false;
                                        unit2.knockMode = 2;
                                    } else {
                                        unit2.resetAction(false);
                                        unit2.knockMode = 0;
                                        unit2.sprinting = false;
                                    }
                                } else if (chargeKind == 4) {
                                    // The coast lasts while kickPower counts from 0 to 10; then
                                    // coastDir is cleared and the unit stops.
                                    if (kickPower < 10) {
                                        kickPower++;
                                        unit2.runToward(coastDir);
                                    } else {
                                        chargeKind = 0;
                                        coastDir = -1;
                                        unit2.resetAction(false);
                                        unit2.knockMode = 0;
                                        unit2.sprinting = false;
                                    }
                                }
                            } else if (unit2.actionState == 0 && !unit2.hasBall && !unit2.isChaser && unit2.facing != unit2.ballDir) {
                                unit2.setFacing(-1);
                            }
                        } else if (unit2.ballDistance < 6400 && carrier != null) {
                            unit2.followMode = -1;
                            unit2.orderSlideTackle();
                        } else {
                            unit2.moveToSmart(Actor.ball.worldX, Actor.ball.worldY, true);
                        }
                    }
                }
            }
        }

        // While gathering, or in gameMode 5 subMode 6, outfield units of the active side near the
        // view centre are frozen with a marker animation, except the focus and marked units.
        if ((GameState.gameMode == 5 && GameState.subMode == 6 || GameState.gathering) && team.side == GameState.activeTeamId && slot != 0
                && GameCanvas.showMarkers
                && (GameState.focusUnit == null || slot != GameState.focusUnit.slot) && (GameState.markedUnit == null || slot != GameState.markedUnit.slot)) {
            GameCanvas.projectCoords(worldX, worldY, 0);
            // Near means within 10 screen units of viewX, viewY on both axes.
            if (GameCanvas.targetX < GameCanvas.viewX + 10 && GameCanvas.targetY < GameCanvas.viewY + 10
                    && GameCanvas.targetX > GameCanvas.viewX - 10 && GameCanvas.targetY > GameCanvas.viewY - 10) {
                if (GameState.gameMode == 5) {
                    flipX = GameState.focusUnit != null && GameState.focusUnit.worldY < 0;
                    setAnimation(flipX ? 198 : 199, false);
                } else if (GameState.gathering) {
                    velY = 0;
                    velX = 0;
                    looping = false;
                    GameState.gatherSlot = slot;
                    // The unit faces the focus unit, if any. Facing 0 or anything above 4 is drawn
                    // flipped, and facings 3 to 6 use animation 199 instead of 198.
                    if (GameState.focusUnit != null)
                        facing = angleSector(GameState.focusUnit.worldX - worldX, GameState.focusUnit.worldY - worldY);
                    flipX = facing > 4 || facing == 0;
                    int back;
                    if (facing > 2 && facing < 7) {
                        back = 1;
                    } else {
                        back = 0;
                    }
                    setAnimation(back + 198, false);
                }
                // States 0, 1 and 11 dispatch order 11 to updateSpecial(). targetX/targetY become the
                // current spot.
                order = 11;
                targetX = worldX;
                targetY = worldY;
                orderArg = 0;
            }
        }

        // A tall unit stays in place facing the ball and always returns here, so the state
        // handling below never runs for it. Each facing change snaps the facing and idles; a ball
        // above 2560 within 12800 plays action 13, and a low close ball or the end of action 13
        // retires its slot. Half the time, outside quiet play, it tries to receive.
        if (tall) {
            int dir = angleSector(Actor.ball.worldX - worldX, Actor.ball.worldY - worldY);
            if (facing != dir) {
                facing = dir;
                desiredDir = dir;
                goIdle();
            }
            if (ballDistance < 12800) {
                if (Actor.ball.worldZ > 2560) {
                    setAction(13);
                } else {
                    idleCounter = 0;
                    team.retired[slot] = true;
                }
            }
            if (action == 13 && finished) {
                idleCounter = 0;
                team.retired[slot] = true;
            }
            if (!GameState.quiet && GameCanvas.randomRange(0, 1) == 0 && canControlBall()) {
                receiveBall();
            }
            return;
        }
        // carryTicks counts the carrier's ticks; the last toucher adds Actor.tickCount to
        // ticksSinceTouch instead.
        if (hasBall) {
            carryTicks++;
        } else if (lastToucher == this) {
            ticksSinceTouch += Actor.tickCount;
        }
        // followMode 0: within 2560 of the pursued opponent, swapMembers exchanges the slots and
        // the unit heads home; otherwise it aims 2048 ahead of the opponent along that opponent's
        // facing.
        if (followMode == 0) {
            Unit mate = opponents.units[pursuedSlot];
            if (GameCanvas.approxDistance(mate.worldX - worldX, mate.worldY - worldY) < 2560) {
                team.swapMembers(slot, pursuedSlot);
                moveToSmart(GameState.homeX, GameState.homeY, false);
            } else {
                setDirVelocity(2048, mate.facing);
                moveToSmart(mate.worldX + offsetX, mate.worldY + offsetY, true);
            }
        }
        if (isFollowing && hasBall && animationId >= 126 && animationId <= 129) {
            // stepHolds holds counts for the steps of frames 126 to 129. A negative next entry
            // ends the sequence, and positive counts are spent one per step back. The bounds
            // checks keep sequenceStep + 1 below 6 and sequenceStep - 1 at 0 or more.
            if (sequenceStep < stepHolds.length - 1 && stepHolds[sequenceStep + 1] < 0) {
                finished = true;
            } else if (finished) {
                if (stepHolds[sequenceStep] > 0) {
                    stepHolds[sequenceStep]--;
                    sequenceStep--;
                    finished = false;
                }
            } else if (sequenceStep > 0 && stepHolds[sequenceStep - 1] > 0) {
                stepHolds[sequenceStep - 1]--;
                sequenceStep--;
            }
        }

        // State machine: each case either returns after acting or breaks, and every path leaves
        // the fields the next tick's case reads.
        switch (actionState) {
            case 0:
            case 1: {
                // An unfinished, non-looping animation can be interrupted only in these cases: by
                // evade or engage during isInRange actions, or by launch during actions 29 and 30
                // of the carrier.
                if (!finished && !looping) {
                    if (isInRange(action)) {
                        if (canClaimBall()) {
                            claimBall();
                            return;
                        }
                        if (canControlBall()) {
                            receiveBall();
                            return;
                        }
                        break;
                    }
                    if (action != 29 && action != 30 || !hasBall) {
                        break;
                    }
                    Actor.dribble(this);
                    return;
                }
                // Losing the ball ends a hold.
                if (!hasBall && isHeld) {
                    isHeld = false;
                    invulnUntil = 0L;
                }
                // A pending save starts before anything else.
                if (order == 7) {
                    startSave(false);
                    return;
                }
                final Unit unit8 = this;
                // At AI level 1 in mode 0, the unit counters or attacks a nearby (within 2560)
                // enemy carrier when all of these hold: the carrier has had the ball longer than
                // pickBySkill(10, 9, 7) ticks, it does not face this unit, and it is not
                // slot 0 in state 5, 7 or 8. On difficulty below 2 and without flag 0x20, the
                // facings must also line up.
                if (GameState.gameMode == 0 && unit8.team.aiLevel == 1 && unit8.ballDistance < 2560 && carrier != null
                        && carrier.team.side != unit8.team.side
                        && (carrier.slot != 0 || carrier.actionState != 8 && carrier.actionState != 7 && carrier.actionState != 5)
                        && carryTicks > GameCanvas.pickBySkill(10, 9, 7)
                        && !carrier.isBehind(unit8.worldX, unit8.worldY)
                        ? GameCanvas.aiSkill < 2 && (unit8.flags & 0x20) == 0 ? isNear(unit8.facing + 4 & 7, carrier.facing) : true : false) {
                    // A counter requires all of the following: the unit is not user-controlled, it is
                    // outside its own zone if it is slot 0, withinTwoSteps accepts the facings, and a
                    // random draw succeeds. Otherwise it makes a plain attack.
                    if (!userControlled && (slot != 0 || !team.inZone(worldX, worldY)) && withinTwoSteps(facing + 4 & 7, carrier.facing)
                            && GameCanvas.randomRange(0, 2) < 1) {
                        slideTackle();
                        return;
                    }
                    tackle();
                    return;
                }
                // Only the low 3 bits are compared, so desiredDir 9 matches facing 1. Evade and
                // engage are checked before turning, and dribbler already at its heading skips
                // the turn.
                if ((desiredDir & 7) != (facing & 7)) {
                    if (canClaimBall()) {
                        claimBall();
                        return;
                    }
                    if (canControlBall()) {
                        receiveBall();
                        return;
                    }
                    if (dribbler == this && facing == ballDir) {
                        break;
                    }
                    turnTo();
                    return;
                }
                // Carries out the order; each handler sets the state and animation for the next
                // tick.
                switch (order) {
                    case 0:
                        goIdle();
                        break;
                    case 1:
                        moveTowardsTarget();
                        break;
                    case 2:
                        prepareKick(2, false);
                        break;
                    case 3:
                        prepareKick(3, false);
                        break;
                    case 4:
                        prepareKick(4, false);
                        break;
                    case 5:
                        tackle();
                        break;
                    case 6:
                        slideTackle();
                        break;
                    case 8:
                        holdInHands();
                        break;
                    case 11:
                        updateSpecial();
                        break;
                    case 13:
                        launchShot();
                        break;
                    case 15:
                        chaseTarget();
                        break;
                    default:
                        break;
                }
                // After acting, the unit may still catch (claimBall) or receive the ball in the
                // same tick.
                if (canClaimBall()) {
                    claimBall();
                    return;
                }
                if (canControlBall()) {
                    receiveBall();
                    return;
                }
                break;
            }
            case 2:
            case 3:
            case 4:
                // A finished action 47 moves to getting up in state 12.
                if (finished) {
                    if (action == 47) {
                        startGettingUp();
                        return;
                    }
                    // After the animation, a unit beyond ±86016 on Y is walked back to that line
                    // first; otherwise it recoils by half of recoveryTicks.
                    if (worldY > 86016) {
                        goIdle();
                        moveToSmart(worldX, 86016, false);
                        return;
                    }
                    if (worldY < -86016) {
                        goIdle();
                        moveToSmart(worldX, -86016, false);
                        return;
                    }
                    startRecovery(recoveryTicks >> 1);
                    return;
                }
                // The carrier kicks (updateKick). During action 15, the animation advances from step 2 and
                // the unit moves while it has velocity.
                if (hasBall) {
                    updateKick();
                    return;
                }
                // A unit without the ball in action 15 slides to a stop, with decay from step 2,
                // and can release a queued team kick while still moving.
                if (action == 15) {
                    if (sequenceStep >= (action == 15 ? 2 : 1)) {
                        decayVelocity();
                    }
                    if (velX == 0 && velY == 0) {
                        break;
                    }
                    releaseKick();
                    return;
                }
                break;
            case 5:
                if (finished) {
                    announceTackle();
                    if (carrier != null) {
                        startRecovery(recoveryTicks + 2);
                        return;
                    }
                    goIdle();
                    return;
                }
                // Block repeats while sequenceStep is below 4. When the animation finishes, the
                // tackle ends and the unit recovers for recoveryTicks + 2 if there is a carrier.
                if (sequenceStep < 4) {
                    resolveTackle();
                    return;
                }
                break;
            case 6:
                if (finished) {
                    announceTackle();
                    if (carrier != null) {
                        startRecovery(recoveryTicks + 2);
                        return;
                    }
                    goIdle();
                    return;
                }
                // resolveSlideTackle is retried each tick while sequenceStep is below 3.
                if (sequenceStep < 3) {
                    resolveSlideTackle();
                    return;
                }
                break;
            case 7:
                updateSave();
                return;
            case 8: {
                // Without the ball the order is dropped, but the hold handling still runs this
                // tick.
                if (!hasBall) {
                    resetAction(false);
                }
                // Buttons 1, 16, 64 and 4 pick directions 1, 5, 7 and 3 for moving the pick
                // marker; with several pressed, the later test wins, so 4 beats 64, 64 beats 16,
                // and so on.
                int pickDir = -1;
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
                if (GameState.pickedUnit != null) {
                    // A successful path probe moves the heading to the away member at aimSlot.
                    if (pickDir != -1 && GameState.pickedUnit.findReceiver(pickDir, 4)) {
                        GameState.pickedUnit = GameState.away.units[aimSlot];
                    }
                    // The marker is stored in screen coordinates after projectCoords.
                    GameState.markerX = GameState.pickedUnit.worldX;
                    GameState.markerY = GameState.pickedUnit.worldY;
                    GameCanvas.projectCoords(GameState.markerX, GameState.markerY, 0);
                    GameState.markerX = GameCanvas.targetX;
                    GameState.markerY = GameCanvas.targetY;
                }
                // After more than 100 ticks with the ball, a user's keeper kicks it out on his own.
                if (userControlled && carryTicks > 100) {
                    findReceiver(facing, 3);
                    orderLob(aimX, aimY, 5120);
                }
                // A finished catch (action 103 or 104) becomes action 107 with ballInHands; a
                // finished 107 re-enters holdInHands; a finished 108 outside the zone in a normal
                // match is a foul with no points.
                if (finished) {
                    if (action != 104 && action != 103) {
                        if (action == 107) {
                            holdInHands();
                            return;
                        }
                        if (GameCanvas.matchKind == 0 && action == 108 && GameState.gameMode == 0 && !team.inZone(worldX, worldY)) {
                            commitFoul(0);
                            return;
                        }
                        // The target is copied into kickX, kickY and kickArg before state 3
                        // begins. Closer than 102400 uses action 110, otherwise 109.
                        if (order == 3) {
                            kickX = targetX;
                            kickY = targetY;
                            kickArg = orderArg;
                            final Unit unit10 = this;
                            // The kicker faces 2 or 6 by team.facingLeft before the kick.
                            facing = unit10.team.facingLeft ? 2 : 6;
                            unit10.desiredDir = unit10.facing;
                            unit10.actionState = 3;
                            unit10.order = 3;
                            if (GameCanvas.approxDistance(unit10.targetX - unit10.worldX, unit10.targetY - unit10.worldY) < 102400) {
                                unit10.setAction(110);
                                break;
                            }
                            unit10.setAction(109);
                            return;
                        }
                        break;
                    }
                    Actor.ballInHands = true;
                    autoFire = false;
                    setAction(107);
                    return;
                }
                break;
            }
            // Recovery: velocity decays until the animation ends; a fall (action 17) then gets up,
            // and any other action waits for recoverUntil.
            case 9:
                if (finished) {
                    velY = 0;
                    velX = 0;
                    if (action == 17) {
                        startGettingUp();
                        return;
                    }
                    // Until recoverUntil has passed, action 0 is replayed.
                    if (recoverUntil <= GameCanvas.matchTick) {
                        // A tackle ordered during recovery runs as soon as it ends.
                        if (order == 5) {
                            tackle();
                            return;
                        }
                        goIdle();
                        return;
                    }
                    setAction(0);
                    return;
                }
                decayVelocity();
                return;
            case 10:
                // For actions 2 to 7, every unfinished tick pushes runOnUntil one tick later, which
                // extends the movement window below.
                if (action >= 2 && action <= 7) {
                    if (canClaimBall()) {
                        claimBall();
                    } else if (canControlBall()) {
                        receiveBall();
                    }
                    if (!finished) {
                        runOnUntil += 1L;
                        return;
                    }
                    setAction(1);
                    return;
                }
                // Until runOnUntil, the unit keeps moving along its facing. With sprinting it uses
                // dribbleSprintSpeed or sprintSpeed and action 32; otherwise dribbleSpeed or runSpeed and
                // action 1. The first value of each pair applies with the ball.
                if (GameCanvas.matchTick <= runOnUntil) {
                    int speed;
                    if (sprinting) {
                        speed = hasBall ? dribbleSprintSpeed : sprintSpeed;
                        setAction(32);
                    } else {
                        speed = hasBall ? dribbleSpeed : runSpeed;
                        setAction(1);
                    }
                    scaledDirVelocity(speed, facing);
                    velX = offsetX;
                    velY = offsetY;
                    // A carrier runs the ball on: knockMode 0 dribbles, other values knock ahead;
                    // the knock-ahead path leaves the switch instead of returning.
                    if (hasBall) {
                        if (knockMode != 0) {
                            knockAhead();
                            break;
                        }
                        Actor.dribble(this);
                    }
                    return;
                }
                // After the window the unit returns to state 1, and the next tick resumes its
                // order.
                actionState = 1;
                return;
            case 11:
                // Looping special animations dispatch their order only when finished; non-looping
                // ones slide to a stop and then idle.
                if (looping) {
                    if (finished) {
                        if (facing != desiredDir) {
                            turnTo();
                            return;
                        }
                        switch (order) {
                            case 0:
                                goIdle();
                                return;
                            case 1:
                                moveTowardsTarget();
                                return;
                            case 11:
                                // Order 11 reruns updateSpecial, which restarts the special action
                                // each time it finishes.
                                updateSpecial();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                decayVelocity();
                if (finished) {
                    goIdle();
                    return;
                }
                break;
            case 12:
                // The unit idles only once the animation is finished and recoverUntil has passed.
                if (finished && recoverUntil <= GameCanvas.matchTick) {
                    goIdle();
                    return;
                }
                break;
            case 13:
                if (!finished && !looping) {
                    break;
                }
                // When Actor.ball is outside X ±135168 or Y ±86016, the state is dropped and the
                // unit idles.
                if (Actor.ball.worldX <= 135168 && Actor.ball.worldX >= -135168 && Actor.ball.worldY <= 86016 && Actor.ball.worldY >= -86016) {
                    if (order == 13) {
                        launchShot();
                        return;
                    }
                    if (orderArg == 1) {
                        // orderArg 1 waits while lastChargeTime lies ahead, or while an aggressive
                        // unit has a turn 6 charge running; after that it clears team.orderIndex.
                        if (userControlled && chargeKind == 6 || lastChargeTime > GameCanvas.matchTick) {
                            break;
                        }
                        lastChargeTime = 0L;
                        team.orderIndex = -1;
                    } else if (orderArg == 2) {
                        if (lastChargeTime > GameCanvas.matchTick) {
                            break;
                        }
                        requestedDirection = -1;
                        lastChargeTime = 0L;
                    } else {
                        requestedDirection = -1;
                    }
                    // Ends the launch: the unit is shown again, the ball is dribbled and the move
                    // counts as arrived.
                    Actor.hidden = false;
                    Actor.dribble(this);
                    arrived = true;
                    // orderArg 2 ends in idle with returning set, rather than walking.
                    if (orderArg == 2) {
                        actionState = 0;
                        order = 0;
                        returning = true;
                        goIdle();
                        return;
                    }
                    // coastDir is seeded so a later release coast has a direction.
                    if (coastDir == -1) {
                        coastDir = facing;
                    }
                    // A kick queued during the launch makes the resumed run knock ahead.
                    if (requestedKick != -1) {
                        knockMode = 1;
                    }
                    // Walking resumes with orderArg 7 when sprinting is set, otherwise 3, matching
                    // the drag tap rule above.
                    orderArg = sprinting ? 7 : 3;
                    moveTowardsTarget();
                    break;
                }
                actionState = 0;
                order = 0;
                Actor.hidden = false;
                goIdle();
                return;
            default:
                break;
        }
    }

    private void decayVelocity() {
        // Friction is added each tick, and a component that would change sign is zeroed instead,
        // so frictionX and frictionY must point against the velocity. With velX 500 and frictionX
        // -100 it stops after five ticks; with friction 0 it never slows.
        if (velX != 0) {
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

    public final void goIdle() {
        // In training or phase 99 with gameMode 4 or 9, going idle starts sound 6 unless it is
        // already current or anything is playing.
        if ((GameCanvas.trainingMatch || GameCanvas.matchPhase == 99) && (GameState.gameMode == 4 || GameState.gameMode == 9) && GameCanvas.currentSound != 6 && !GameCanvas.isPlaying()) {
            GameCanvas.playSound(6);
        }

        // desiredDir = facing cancels any turn in progress.
        velX = 0;
        velY = 0;
        actionState = 0;
        order = 0;
        desiredDir = facing;
        // Priority: a returning unit plays action 40 once, a held unit action 91, ground kind 11
        // before busyUntil action 42, anything else action 0.
        if (returning) {
            returning = false;
            setAction(40);
        } else if (isHeld) {
            // A held unit stays in action 91 until matchTick passes busyUntil. At that point it
            // returns to action 0 and the hold is released.
            if (GameCanvas.matchTick > busyUntil) {
                setAction(0);
                isHeld = false;
            } else {
                setAction(91);
            }
        } else if (GameState.kind == 11 && GameCanvas.matchTick < busyUntil) {
            setAction(42);
        } else {
            setAction(0);
        }

        // The carrier pushes the ball on (launch) whenever he goes idle.
        if (hasBall) {
            dribble(this);
        }

    }

    private void moveTowardsTarget() {
        // Sprint time builds only in mode 0; after more than 3 ticks case 0 upgrades the move to
        // mode 8.
        if (sprinting && orderArg == 0) {
            ++sprintTicks;
        }

        // Modes 0, 1, 2 and 8 travel to targetX, targetY and test arrival; modes 3, 4, 5 and 7 run
        // along a direction with no arrival test.
        if (orderArg == 0 || orderArg == 1 || orderArg == 2 || orderArg == 8) {
            if (actionState != 1) {
                // When not already moving (actionState 1), the arrival radius falls back to 512,
                // because arriveRadius may still hold a value from an earlier move.
                arriveRadius = 512;
            }

            if (GameCanvas.approxDistance(targetX - worldX, targetY - worldY) <= arriveRadius) {
                arrived = true;
                worldX = targetX;
                worldY = targetY;
            }
            else {
                // Overshoot test: when one more step would leave the unit further from the target
                // in Manhattan distance, it counts as arrived without snapping.
                arrived = Math.abs(targetX - (worldX + velX)) + Math.abs(targetY - (worldY + velY)) > Math.abs(targetX - worldX) + Math.abs(targetY - worldY);
            }

            if (arrived) {
                sprintTicks = 0;
                // The dribbler unit does not end its turn on arrival. It drops back to mode 0
                // and carries on into the switch below.
                if (this != dribbler) {
                    if (GameCanvas.matchKind != 6) {
                        // Roles 8, and 7 while someone carries the ball, report to
                        // team.adjustCount and walk to GameState.homeX, homeY; other roles end the
                        // move, except the cases below.
                        if (role != 8 && (role != 7 || carrier == null)) {
                            // A chaser with no carrier and the ball in flight (ballState not 0 or
                            // 5) re-aims at the landing point, or the ball itself once bounced,
                            // sprinting when more than 12800 away; it idles when in reach or when
                            // team.count is 0.
                            if (isChaser && carrier == null && ballState != 0 && ballState != 5) {
                                int goalX = ball.landingX;
                                int goalY = ball.landingY;
                                int distance;
                                if (bounced) {
                                    goalX = ball.worldX;
                                    goalY = ball.worldY;
                                }

                                if ((distance = GameCanvas.approxDistance(goalX - worldX, goalY - worldY)) > arriveRadius && team.count != 0) {
                                    moveToSmart(goalX, goalY, distance > 12800);
                                    return;
                                }

                                goIdle();
                                return;
                            }

                            // Role 5 only drops the order and keeps its state.
                            if (role == 5) {
                                resetAction(false);
                                return;
                            }
                        }
                        else {
                            if (role == 8) {
                                team.adjustCount(idleCounter, 1);
                            }
                            else {
                                team.adjustCount(carrier.slot, 1);
                            }

                            // The home check compares the old target with the home point, so a
                            // unit already sent home stops there.
                            if (GameCanvas.approxDistance(targetX - GameState.homeX, targetY - GameState.homeY) > arriveRadius) {
                                moveToSmart(GameState.homeX, GameState.homeY, false);
                                return;
                            }
                        }
                    }

                    goIdle();
                    return;
                }
                else {
                    orderArg = 0;
                    knockMode = 0;
                    sprinting = false;
                }
            }
        }

        // speed stays -1 unless a case computed a velocity; only then are velX and velY rebuilt
        // below.
        int speed = -1;
        switch (orderArg) {
            case 0:
                if (velocityDirty && !pushed) {
                    // Ground kinds 11 and 13 walk at 512; otherwise dribbleSpeed with the ball and
                    // runSpeed without.
                    speed = (GameState.kind == 11 || GameState.kind == 13) ? 512 : (hasBall ? dribbleSpeed : runSpeed);
                    // knockMode only matters with the ball. A value of 1 sends the unit into knockAhead
                    // instead of launch at the end of this method.
                    if (speed == dribbleSpeed) {
                        knockMode = (ballControl == 3 && pace == 3 && GameCanvas.matchKind != 6) ? 1 : 0;
                    }

                    setVelocity(speed, targetX - worldX, targetY - worldY);
                    velocityDirty = false;
                }

                if (sprinting && sprintTicks > 3) {
                    sprintTicks = 0;
                    orderArg = 8;
                    knockMode = 1;
                    velocityDirty = true;
                }
                setAction(1);
                break;
            case 1:
            case 2:
                // Side steps are only for units without the ball; a carrier is stopped and keeps
                // its facing.
                if (hasBall) {
                    goIdle();
                    desiredDir = facing;
                    return;
                }

                if (velocityDirty && !pushed) {
                    // Slot 0 side-steps at runSpeed unless role 17; everyone else at sideSpeed.
                    speed = (slot == 0 && role != 17) ? runSpeed : sideSpeed;
                    setVelocity(speed, targetX - worldX, targetY - worldY);
                    velocityDirty = false;
                }

                if (orderArg == 2) {
                    setAction(24);
                    break;
                }else{
                    setAction(23);
                    break;
                }
            case 3:
                // Run along facing. With a carrier the team count is updated and homeDir points
                // home. A unit facing a free ball runs straight at it; a unit not under user
                // control (or without leaderNear) within one step of homeDir while an opponent
                // carries runs home and faces that way; otherwise it runs along facing.
                int homeDir = 0;
                if (carrier != null) {
                    team.adjustCount(carrier.slot, 1);
                    homeDir = angleSector(GameState.homeX - worldX, GameState.homeY - worldY);
                }

                speed = hasBall ? dribbleSpeed : runSpeed;
                if (carrier == null && facing == ballDir) {
                    setVelocity(speed, ball.worldX - worldX, ball.worldY - worldY);
                }
                else if (!userControlled || !GameState.leaderNear) {
                    if (carrier != null && carrier.team.side != team.side && Math.abs(wrapDelta(facing, homeDir)) <= 1) {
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

                // A dribbler that is also last toucher and lost hasBall keeps its current action,
                // turning a stand (0) into a run (1).
                if (this == dribbler && this == lastToucher && !hasBall) {
                    if (action == 0) {
                        setAction(1);
                        break;
                    }
                    else {
                        setAction(action);
                        break;
                    }
                }

                // A long coast runs at half speed, since the rescale below uses this speed over
                // the full-speed offset: runSpeed 1024 gives 960 instead of 1920.
                if (chargeKind == 4 && kickPower > 3) {
                    speed >>= 1;
                }
                setAction(1);
                break;
            // targetX holds the direction runToward stored.
            case 4:
            case 5:
                if (hasBall) {
                    goIdle();
                    desiredDir = facing;
                    return;
                }

                speed = sideSpeed;
                setDirVelocity(speed, targetX);
                if (orderArg == 5) {
                    setAction(24);
                    break;
                }
                else{
                    setAction(23);
                    break;
                } 
            case 7:
                if (dribbler == this || hasBall) {
                    // Sprint speed, with the ball or as dribbler at the dribbling rate; fatigue
                    // above 100 falls back to the normal speeds.
                    speed = fatigue > 100 ? dribbleSpeed : dribbleSprintSpeed;
                }else{
                    speed = fatigue > 100 ? runSpeed : sprintSpeed;
                }

                // A non-dribbler not facing the ball just sprints along facing.
                if (dribbler != this && facing != ballDir) {
                    setDirVelocity(speed, facing);
                    setAction(32);
                    break;
                }

                // Otherwise the unit must face the ball: in ground kind 9 a ball exactly behind is
                // lost; else it turns toward it and drops the sprint.
                if (ballDir != facing) {
                    if (GameState.kind == 9 && Math.abs(ballDir - facing) == 4) {
                        loseBall();
                        goIdle();
                        return;
                    }

                    desiredDir = ballDir;
                    turnTo();
                    knockMode = 0;
                    sprinting = false;
                    return;
                }

                if (hasBall) {
                    setDirVelocity(speed, facing);
                } else {
                    setVelocity(speed, ball.worldX - worldX, ball.worldY - worldY);
                }
                setAction(32);
                break;
            case 8:
                // Ground kind 11 fixes the speed at 1024.
                if (velocityDirty && !pushed) {
                    if (dribbler == this || hasBall) {
                        speed = fatigue > 100 ? dribbleSpeed : dribbleSprintSpeed;
                    }
                    else{
                        speed = fatigue > 100 ? runSpeed : sprintSpeed;
                    }

                    if (GameState.kind == 11) {
                        speed = 1024;
                    }

                    setVelocity(speed, targetX - worldX, targetY - worldY);
                    velocityDirty = false;
                }

                setAction(32);
                // order and orderArg are reasserted so the sprint persists until arrival.
                order = 1;
                orderArg = 8;
                break;
            default:
                break;
        }

        // The setter calls leave their result in the static offsetX/offsetY, so velocity is copied
        // from there and rescaled to speed*480>>8. Speed 512 gives a scaled length of 960.
        // arriveRadius, the arrival radius, is scaled by the same ratio.
        if (speed != -1) {
            arriveRadius = (speed >> 1) + 256;
            velX = offsetX;
            velY = offsetY;
            int magnitude = GameCanvas.distance(velX, velY);
            // A zero projection skips the rescale, avoiding division by zero, and leaves velocity
            // and arriveRadius unscaled.
            if (magnitude != 0) {
                // runSpeed 1024 gives scaled 1920; arriveRadius 768 is scaled by the same ratio,
                // to about 1440, since setVelocity returns an offset of length about speed.
                int scaled = speed * 480 >> 8;
                velX = velX * scaled / magnitude;
                velY = velY * scaled / magnitude;
                arriveRadius = arriveRadius * scaled / magnitude;
            }
        }

        // Outside ground kind 0, facing follows velocity for walks, runs and sprints, while side
        // steps (1, 2, 4, 5) keep their facing; setAction(action) re-picks the frame for the new
        // facing.
        if (GameState.kind != 0 && facing != angleSector(velX, velY) && (velX != 0 || velY != 0) && (orderArg == 0 || orderArg == 3 || orderArg == 8 || orderArg == 7)) {
            facing = angleSector(velX, velY);
            setAction(action);
        }

        // The unit stays in state 1 with order 1, so update keeps calling this each tick; a
        // carrier then knocks ahead (knockMode 1) or dribbles.
        actionState = 1;
        order = 1;
        if (hasBall) {
            if (actionState == 1 && knockMode == 1) {
                knockAhead();
            }
            else {
                dribble(this);
            }
        }
    }

    private void chaseTarget() {
        // Order 15 counterpart of moveTowardsTarget used by moveToRun: arrival goes to runArrived,
        // the snap happens only after several in-range ticks, the recomputed speed is
        // dribbleSprintSpeed (512 in ground kinds 11 and 13), and velocity ramps up from rest.
        if (sprinting && orderArg == 0) {
            ++sprintTicks;
        }

        if (orderArg == 0 || orderArg == 1 || orderArg == 2 || orderArg == 8) {
            if (actionState != 1) {
                arriveRadius = 512;
            }

            if (GameCanvas.approxDistance(targetX - worldX, targetY - worldY) <= arriveRadius) {
                // Only snap to the target after staying within range for a few ticks
                if (snapTicks > 2) {
                    runArrived = true;
                    worldX = targetX;
                    worldY = targetY;
                    // Arrival also clears the canvas quickMove and pointer flags, ending a
                    // pointer-driven run.
                    GameCanvas.quickMove = false;
                    GameCanvas.isPointerMoved = false;
                    snapTicks = 0;
                }
                else {
                    ++snapTicks;
                }
            }
            else {
                runArrived = Math.abs(targetX - (worldX + velX)) + Math.abs(targetY - (worldY + velY)) > Math.abs(targetX - worldX) + Math.abs(targetY - worldY);
            }

            // Same role handling as moveTowardsTarget, except a loose-ball chaser re-targets
            // through moveToRun (sprinting beyond 10240) and role 8 only drops its order.
            if (runArrived) {
                sprintTicks = 0;
                if (this == dribbler) {
                    orderArg = 0;
                    knockMode = 0;
                    sprinting = false;
                }
                else {
                    if (GameCanvas.matchKind != 6) {
                        if (role != 8 && (role != 7 || carrier == null)) {
                            if (isChaser && carrier == null && ballState != 0 && ballState != 5) {
                                int goalX = ball.landingX;
                                int goalY = ball.landingY;
                                int distance;
                                if (bounced) {
                                    goalX = ball.worldX;
                                    goalY = ball.worldY;
                                }

                                if ((distance = GameCanvas.approxDistance(goalX - worldX, goalY - worldY)) > arriveRadius && team.count != 0) {
                                    moveToRun(goalX, goalY, distance > 10240);
                                }
                                else {
                                    goIdle();
                                }
                            }
                            else if (role == 5) {
                                resetAction(false);
                            }
                            else {
                                goIdle();
                            }
                        }
                        else if (role == 8) {
                            resetAction(false);
                        }
                        else {
                            goIdle();
                        }
                    }
                    else {
                        goIdle();
                    }

                    // The method returns only if the unit was left idle, with both state fields 0,
                    // as goIdle always leaves them. Otherwise movement continues below.
                    if (actionState == 0 && order == 0) {
                        return;
                    }
                }
            }
        }

        int speed = -1;
        if (runVelocityDirty && !pushed) {
            speed = (GameState.kind == 11 || GameState.kind == 13) ? 512 : dribbleSprintSpeed;
            if (speed == dribbleSpeed) {
                knockMode = (ballControl == 3 && pace > 5 && GameCanvas.matchKind != 6) ? 1 : 0;
            }

            setVelocity(speed, targetX - worldX, targetY - worldY);
            runVelocityDirty = false;
        }

        // quickMove picks action 32 with knock-ahead beyond 18000 from the target and action 1
        // without it closer in.
        if (GameCanvas.quickMove) {
            if (GameCanvas.approxDistance(targetX - worldX, targetY - worldY) > 18000) {
                knockMode = 1;
                setAction(32);
            }
            else {
                knockMode = 0;
                setAction(1);
            }
        }

        // Mode 8 does not change speed here; it only keeps the run in the arrival checks above.
        if (sprinting && sprintTicks > 3) {
            sprintTicks = 0;
            orderArg = 8;
            knockMode = 1;
            runVelocityDirty = true;
        }

        if (GameCanvas.quickMove && GameCanvas.approxDistance(targetX - worldX, targetY - worldY) > 18000) {
            setAction(32);
        }
        else {
            setAction(1);
        }

        // A unit starting from rest, outside kinds 11 and 13, begins the ramp at step 1 of
        // rampSteps.
        if (velX == 0 && velY == 0 && GameState.kind != 11 && GameState.kind != 13) {
            ramping = true;
            rampStep = 1;
            rampTicks = 0;
            if (action == 32) {
                rampStepTicks = 1;
            }
            else if (action == 1) {
                rampStepTicks = 1;
            }
        }

        if (speed != -1) {
            arriveRadius = (speed >> 1) + 256;
            velX = offsetX;
            velY = offsetY;
            int magnitude;
            if ((magnitude = GameCanvas.distance(velX, velY)) != 0) {
                int scaled = speed * 480 >> 8;
                velX = velX * scaled / magnitude;
                velY = velY * scaled / magnitude;
                arriveRadius = arriveRadius * scaled / magnitude;
            }

            // The full target velocity is kept for the ramp, which then scales velX and velY down.
            rampVelX = velX;
            rampVelY = velY;
        }

        // Ramp the velocity up to the stored target over rampSteps steps
        if (ramping) {
            // For example, with rampSteps 4 and rampStepTicks 1, rampStep starts at 1 and rises
            // by one each tick. Velocity becomes 2/4, 3/4 and then all of rampVelX/rampVelY, and ramping
            // stops when the count passes 4.
            ++rampTicks;
            if (rampStepTicks == rampTicks) {
                rampTicks = 0;
                ++rampStep;
            }

            if (rampStep > rampSteps) {
                ramping = false;
            }
            else {
                velX = rampVelX * rampStep / rampSteps;
                velY = rampVelY * rampStep / rampSteps;
            }
        } else if (velX >= rampVelX && velY >= rampVelY) {
            ramping = false;
        }

        // Facing follows velocity only in mode 0 here.
        if (GameState.kind != 0 && facing != angleSector(velX, velY) && (velX != 0 || velY != 0) && orderArg == 0) {
            facing = angleSector(velX, velY);
            setAction(action);
        }

        actionState = 1;
        // Order 15 is restored so the next tick dispatches back here.
        order = 15;
        if (hasBall) {
            if (actionState == 1 && knockMode == 1) {
                knockAhead();
            }
            else {
                dribble(this);
            }
        }
    }

    private void knockAhead() {
        // knockMode 2 releases the dribbler slot and launches. Any other value claims the slot
        // for this unit and bounces from it.
        if (knockMode == 2) {
            dribbler = null;
            dribble(this);
        } else {
            loseBall();
            dribbler = this;
            pushAhead(this);
        }

    }

    private void turnTo() {
        // Turns by at most the chosen step per call; update keeps calling while facing differs
        // from desiredDir. moveSteps is how many steps the carrier's ball move lasts.
        int moveSteps = 4;
        int turn;
        // Any turn other than a single step, and any turn at all by a chaser, stops the unit in
        // place.
        if ((turn = wrapDelta(facing, desiredDir)) != 1 && turn != -1 || isChaser) {
            velX = 0;
            velY = 0;
        }

        // A sharp turn needs a moving carrier with no hasOrders flag that is sprinting or
        // following; only sharp turns may take 3 steps at once, others are capped at 2.
        boolean sharpTurn = hasBall && actionState == 1 && !hasOrders && (sprinting || isFollowing);
        if (!sharpTurn) {
            if (turn == 3) {
                turn = 2;
            }
            else if (turn == -3) {
                turn = -2;
            }
        }

        // hasOrders is consumed and limits this turn to a single step.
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
        // Each case picks the turn animation (4 or 5 plain, 8 or 9 sharp, 7 reversal) and, for
        // sharp turns, a step hold row; isTurning picks the slower rows and up to 8 steps.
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
            // Single steps keep the current animation.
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

        // The chosen stepHoldRows row is copied whole into stepHolds, so both arrays must keep six
        // entries.
        if (stepRow != -1) {
            System.arraycopy(stepHoldRows[stepRow], 0, stepHolds, 0, 6);
        }

        // The whole turn is applied at once, so a 2-step turn moves two sectors and a reversal
        // flips facing in one call.
        facing = facing + turn & 7;
        if (hasBall) {
            // A carrier the user does not steer runs on in state 10 for 5 ticks after the turn.
            if (!userControlled && facing == desiredDir && order != 1 && slot != 0) {
                runOnUntil = GameCanvas.matchTick + 5;
                actionState = 10;
            }

            // The ball is sent to 2048 ahead of the new facing plus one tick of velocity over
            // moveSteps steps.
            setDirVelocity(2048, facing);
            moveTo(worldX + velX + offsetX, worldY + velY + offsetY, moveSteps);
        }

    }

    private void startRecovery(int delay) {
        // Actions 16 and 17 slide: runSpeed scaled along facing, friction -vel/5 for 16 and -vel/9
        // for 17, so runSpeed 1024 (1920 scaled) stops after 5 or about 10 ticks; other actions
        // stop dead.
        recoverUntil = GameCanvas.matchTick + delay;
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

            scaledDirVelocity(runSpeed, facing);
            velX = offsetX;
            velY = offsetY;
            frictionX = -velX / divisor;
            frictionY = -velY / divisor;
        }

        // State 9 waits in update for the animation and recoverUntil.
        actionState = 9;
        order = 0;
        // The unit faces the ball while down.
        facing = ballDir;
        desiredDir = ballDir;
        // A pending lunge effect from action 15 or 90 is replaced by action 0.
        if (effectPending) {
            setAction(0);
        }

    }

    private void commitFoul(int points) {
        // Fouls count only in ground kind 0 and outside matchKinds 2 and 6.
        if (GameState.kind != 0 || GameCanvas.matchKind == 2 || GameCanvas.matchKind == 6) {
            return;
        }

        // bookings counts the unit's cards (1 booked, 2 sent off). The palette holds 16 entries per
        // pile, indexed by slot. Points are discarded when this push would take bookings above 1
        // and the entry is 11 or more.
        if (bookings + points > 1 && GameCanvas.substitutingTeam != -1 && GameCanvas.lineup[(GameCanvas.substitutingTeam << 4) + slot] >= 11) {
            points = 0;
        }

        // Inside team.occupies' area the restart is kind 8 for the other side at X -101120 when
        // GameState.owner is this side, else at focusX << 8; elsewhere it is kind 7 at the foul
        // spot.
        if (team.occupies(worldX, worldY)) {
            int opponent = 1 - team.side;
            int effectX = GameState.owner == team.side ? -101120 : GameCanvas.focusX << 8;
            int ownerIndex = GameState.owner;
            int teamIndex = team.side;
            GameState.restart(8, opponent, effectX, 0);
            GameState.focusUnit = this;
            foulCard = points;
            // bookings is updated before the counters below, so the extra counter 7 is added when
            // a single point pushes bookings above 1.
            bookings += points;
        } else {
            GameState.focusUnit = this;
            foulCard = points;
            bookings += points;
            GameState.restart(7, 1 - team.side, worldX, worldY);
        }

        // Counter 4 counts every foul; 6 and 7 count one-point and two-point cards.
        GameCanvas.incrementCounter(team.side, 4);
        if (points > 0) {
            GameCanvas.incrementCounter(team.side, points == 1 ? 6 : 7);
            if (points == 1 && bookings > 1) {
                GameCanvas.incrementCounter(team.side, 7);
            }
        }

        // bookings is capped at 2. Reaching 2 clears the selection.
        if (bookings > 2) {
            bookings = 2;
        }

        if (bookings > 1) {
            clearSelection();
        }
    }

    private void updateSpecial() {
        // Runs the special order set by setSpecialMove. It zeroes velocity and frictionX on each
        // call, so the moving cases rebuild velocity every tick.
        actionState = 11;
        velX = velY = frictionX = 0;
        switch(orderArg) {
            case 1:
            case 20:
                // Case 1 walks at 1365 and case 20 at 512; scaledSteps also scales the arrival
                // radius, which for 1365 is 938 before scaling.
                int speed = orderArg == 1 ? 1365 : 512;
                arriveRadius = scaledSteps(speed, targetX - worldX, targetY - worldY, (speed >> 1) + 256);
                velX = offsetX;
                velY = offsetY;
                if (GameCanvas.approxDistance(targetX - worldX, targetY - worldY) <= arriveRadius) {
                    arrived = true;
                    worldX = targetX;
                    worldY = targetY;
                }

                // Case 1 also counts as arrived once |worldY| reaches |targetY|, so a walk bounded
                // in Y stops at that line even off target in X.
                if (orderArg == 1 && GameCanvas.absoluteValue(worldY) >= GameCanvas.absoluteValue(targetY)) {
                    arrived = true;
                }

                if (arrived) {
                    goIdle();
                }
                else {
                    if (velocityDirty && !pushed) {
                        velocityDirty = false;
                    }

                    facing = desiredDir = angleSector(targetX - worldX, targetY - worldY);
                    int mode = orderArg;
                    setAction(1);
                    order = 11;
                }
                break;
            case 2:
                // Action 33 starts sound 11 in training or phase 99 unless sound 11, 4, 3, 7 or 8
                // is current or anything is playing.
                setAction(33);
                if ((GameCanvas.trainingMatch || GameCanvas.matchPhase == 99) && GameCanvas.currentSound != 11 && GameCanvas.currentSound != 4 && !GameCanvas.isPlaying()) {
                    if (GameCanvas.currentSound != 3 && GameCanvas.currentSound != 7 && GameCanvas.currentSound != 8) {
                        GameCanvas.playSound(11);
                    }
                }
                order = 11;
                break;
            case 5:
                setAction(37);
                order = 11;
                break;
            case 6:
                setAction(38);
                break;
            case 7:
                setAction(39);
                break;
            case 11:
                // playerRecords holds 13 entries per slot and 16 slots (208 entries) per player.
                GameCanvas.playerRecords[team.side * 208 + slot * 13 + 4] = 3;
                adjustRatings(-4);
                // Facing is snapped to an even direction: 7 to 0, 1 to 2, 3 to 4, 5 to 6.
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

                // labelKind 0 fills label 364 with a team name and 1 fills label 365 with a player
                // name.
                int labelKind = GameCanvas.randomRange(0, 1);
                // Bits 8-11 of hintPlayer select the row, and the low byte selects the column in
                // playerNames. The '~' in label 364 or 365 is replaced by the chosen text.
                int textRow = GameCanvas.hintPlayer >> 8 & 0xf;
                GameCanvas.hintText = GameCanvas.replaceChar(GameCanvas.getLabel(labelKind + 364), '~', labelKind == 0 ? GameCanvas.loadedTeamNames[textRow] : GameCanvas.playerNames[textRow][GameCanvas.hintPlayer & 0xff]);

                setAction(53);
                break;
            case 16:
                setAction(71);
                order = 11;
                break;
            case 17:
                setAction(72);
                order = 11;
                break;
            case 18:
                setAction(41);
                armed = true;
                order = 11;
                break;
            case 19:
                // targetX holds the direction here, targetY the coordinate to reach
                scaledDirVelocity(256, targetX);
                velX = offsetX;
                velY = offsetY;
                if (facing != targetX) {
                    facing = targetX;
                }

                // Direction 0 measures progress along Y. Any other direction compares worldX with
                // targetY. Within 256 the unit snaps to the target.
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
                    goIdle();
                }
                else {
                    if (velocityDirty && !pushed) {
                        velocityDirty = false;
                        facing = targetX;
                    }

                    setAction(57);
                    order = 11;
                }
                break;
            default:
                break;
        }

    }

    private void startGettingUp() {
        // State 12 waits in update for the animation and recoverUntil; only a fall (action 17)
        // gets animation 31.
        actionState = 12;
        if (action == 17) {
            setAction(31);
        }
    }

    private void launchShot() {
        // Both commands move at half runSpeed (512 scaled to 960 for runSpeed 1024) and set
        // lastChargeTime 12 ticks ahead, which state 13 waits for; command 1 plays action 63 and
        // command 2 action 62.
        switch (orderArg) {
            case 1:
                desiredDir = facing;
                int speed = runSpeed >> 1;
                lastChargeTime = GameCanvas.matchTick + 12L;
                scaledDirVelocity(speed, facing & 7);
                velX = offsetX;
                velY = offsetY;
                setAction(63);
                break;
            case 2:
                coastDir = -1;
                speed = runSpeed >> 1;
                lastChargeTime = GameCanvas.matchTick + 12L;
                // Mode 2 fires in a direction offset from facing by requestedDirection, wrapped into 0..7.
                // Mode 1 fires straight ahead.
                scaledDirVelocity(speed, facing + requestedDirection & 7);
                velX = offsetX;
                velY = offsetY;
                setAction(62);
                break;
            default:
                break;
        }

        // The unit ends in state 13 with order 1; the ball is dribbled once and Actor.hidden is
        // set, which state 13 clears when the launch ends.
        lastFrame = orderArg;
        actionState = 13;
        order = 1;
        dribble(this);
        hidden = true;
    }

    public final boolean nearBallPath(int path) {
        // Delegates to Actor.isNearPathPoint at this unit's position with the fixed value 4.
        return isNearPathPoint(worldX, worldY, 4);
    }

    private boolean nearBallPathSegment(int path) {
        // Delegates to Actor.isNearPathSegment at this unit's position with the fixed value 2.
        return isNearPathSegment(worldX, worldY, 2);
    }

    public final boolean canControlBall() {
        // A set piece ends once anyone other than its taker carries the ball.
        if (GameState.setPieceMode != 0 && carrier != null && carrier != GameState.setPieceTaker) {
            GameState.setPieceMode = 0;
        }
        // Decides whether this unit may receive a loose ball now; as a side effect a chaser may
        // fire its queued kick here.
        if (carrier != null) {
            return false;
        }
        // For 3 ticks after a touch, units of the other side than the toucher, and the toucher
        // himself, cannot take the ball.
        if (ticksSinceTouch < 3) {
            if (lastToucher != null && lastToucher.team.side != team.side) {
                return false;
            }
            if (lastToucher == this) {
                return false;
            }
        }
        // A teammate's dribble is not interrupted.
        if (dribbler != null && dribbler != this && dribbler.team.side == team.side) {
            return false;
        }
        // During set pieces with a lofted ball (state 9), non-human-side units in slot 11 -
        // setPieceMode and above miss one roll in four.
        if (GameState.setPieceMode != 0 && Actor.ballState == 9 && GameCanvas.randomRange(0, 3) == 0 && team != GameState.teams[GameState.humanIndex] && slot >= 11 - GameState.setPieceMode) {
            return false;
        }
        if (GameState.restartMode != 0) {
            return false;
        }
        // Chasers look within 20480, others within 25600; a ball within 2048 and at most 6656 high
        // is always receivable.
        if (isChaser && ballDistance < 20480 || !isChaser && ballDistance < 25600) {
            if (ballDistance <= 2048 && Actor.ball.worldZ <= 6656) {
                return true;
            }
            // reachHeight is 8704 for tall units and 6656 otherwise; the ball or its current path
            // point must be at or below it.
            int reachHeight = 5120 + (tall ? 3584 : 1536);
            if (Actor.ball.worldZ <= reachHeight || Actor.pathZ[Actor.pathStep] <= reachHeight) {
                boolean reachable;
                if (!(reachable = Actor.isNearPathPoint(worldX, worldY, 0)) && Actor.ballState == 0 && lastToucher.team.side == team.side) {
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
        if (isChaser && this != dribbler && Actor.ball.worldZ < 12800) {
            // A shot request with a team dive request fires as soon as the ball's path passes the
            // predicted point team.predictX, predictY.
            if (requestedKick == 4 && slot != 0 && team.diveRequest != 0 && !Actor.enteredGoal && Actor.isNearPathPoint(team.predictX, team.predictY, team.predictIndex - 1)) {
                performRequestedKick();
                return false;
            }
            if (arrived) {
                int ready = 0;
                // dirty lets this pass once per chase start or turn: the ball must be in flight
                // (state 1 or 10), the unit near the path two points on, and the path there
                // between 5120 and 6400 high.
                if (dirty && (Actor.ballState == 1 || Actor.ballState == 10) && nearBallPathSegment(2)) {
                    dirty = false;
                    if (Actor.pathZ[Actor.pathStep + 2] > 5120 && Actor.pathZ[Actor.pathStep + 2] < 6400) {
                        ready = 1;
                    }
                }
                if (ready != 0 && requestedKick != -1) {
                    // A shot request picks setPieceKind 4 on rolls 4 and 5 of 0..5, one in three.
                    if (GameCanvas.randomRange(0, 5) > 3 && requestedKick == 4) {
                        team.setPieceKind = 4;
                    } else {
                        team.setPieceKind = 0;
                    }
                    performRequestedKick();
                }
            }
        }
        // A kick triggered above still returns false, so the caller does not also receive.
        return false;
    }

    private void receiveBall() {
        // An opposing dribbler within 5120 is knocked down: one roll in four gives action 16 and 5
        // ticks, the rest action 17 and 20 ticks.
        if (dribbler != null && dribbler.team.side != team.side && GameCanvas.distance(dribbler.worldX - worldX, dribbler.worldY - worldY) < 5120) {
            if (GameCanvas.randomRange(0, 3) == 0) {
                dribbler.setAction(16);
                dribbler.startRecovery(5);
            } else {
                dribbler.setAction(17);
                dribbler.startRecovery(20);
            }
        }
        // A won tackle counts only for the receiver's own side. The tackler is cleared whatever
        // happens.
        if (lastTackler != null && lastTackler.team.side == team.side) {
            lastTackler.actionCount++;
            GameCanvas.incrementCounter(team.side, 9);
        }
        lastTackler = null;
        // A ball reaching this unit from a teammate's touch while rolling or flying (ballState 0,
        // 1 or 10) counts as a completed pass.
        if (lastToucher != this && lastToucher.team.side == team.side && (Actor.ballState == 0 || Actor.ballState == 1 || Actor.ballState == 10)) {
            // completed pass from a team mate
            lastPasser = lastToucher;
            lastToucher.passes++;
            GameCanvas.incrementCounter(team.side, 8);
            // In matchKind 6 some stages mark passCompleted for the controller 0 team.
            if (team.controller == 0 && GameCanvas.matchKind == 6
                    && (GameState.stage == 7 || GameState.stage == 14 && GameState.receiverSlot == slot || GameState.stage == 9 && GameState.userPassed && Actor.ballState == 10)) {
                GameState.passCompleted = true;
            }
            // A forward pass (toward +X for flipped teams, -X otherwise) ending in the far half
            // earns momentum 20 when no active opponent is within 8192 of the ball, else 10; any
            // other pass earns 10.
            if ((team.flipped && lastToucher.worldX < worldX && worldX > 0 || !team.flipped && lastToucher.worldX > worldX && worldX < 0) && GameState.restartMode == 0) {
                // forward pass into the opponents' half: count it double when no opponent is close
                int unmarked = 1;
                for (int i = 0; i < 11; i++) {
                    if (opponents.units[i].waitTicks == 0 && opponents.units[i].ballDistance < 8192) {
                        unmarked = 0;
                        break;
                    }
                }
                if (unmarked != 0) {
                    if (lastToucher.team.controller == 0) {
                        GameCanvas.showCaption = true;
                        Actor.caption.setAnimation(10, true);
                    }
                    team.addMomentum(20);
                } else {
                    team.addMomentum(10);
                }
            } else {
                team.addMomentum(10);
            }
        }
        int ballMoveDir = angleSector(Actor.ball.velX, Actor.ball.velY);
        int moveDir;
        Math.abs(wrapDelta(moveDir = velX == 0 && velY == 0 ? ballMoveDir : angleSector(velX, velY), ballMoveDir));
        // A queued kick takes priority over every form of reception.
        if (performRequestedKick()) {
            return;
        }
        int turnRequested = requestedDirection != -1 && requestedDirection != facing ? 1 : 0;
        int turnDiff = 7;
        // isTurning latches on once the unit is following with holdBack; update's no-direction
        // path and the dribbling branch below clear it.
        if (!isTurning) {
            isTurning = isFollowing && holdBack;
        }
        // The default 7 fails the |turnDiff| < 3 test below, so a dribbler without a turn request
        // skips the dribble branch.
        if (isTurning && requestedDirection != -1) {
            turnDiff = wrapDelta(facing, requestedDirection + 8 & 7);
        }
        // The running dribbler regains the ball: with knockMode 1 it knocks it on again; a user
        // dribbler turns up to two steps (2 halves to 1), sprints in mode 7 and keeps the ball.
        if (dribbler == this && Math.abs(turnDiff) < 3 && actionState == 1) {
            if (knockMode == 1) {
                takeBall();
                knockAhead();
                return;
            }
            if (userControlled) {
                isTurning = turnDiff != 0;
                sprinting = true;
                knockMode = 1;
                if (Math.abs(turnDiff) == 2) {
                    turnDiff >>= 1;
                }
                facing += turnDiff;
                facing &= 7;
                desiredDir = facing;
                orderArg = 7;
                arrived = false;
                busyUntil = 0L;
                coastDir = facing;
                takeBall();
                moveTowardsTarget();
                return;
            }
        }
        // A fresh arrival from someone else's touch within 3 ticks (5 for a non-chaser) is
        // controlled on the move by takeBallTowards, toward the requested direction if any.
        if (lastToucher != this && GameCanvas.matchKind != 6 && ticksSinceTouch < (isChaser ? 3 : 5)) {
            if (turnRequested != 0) {
                desiredDir = requestedDirection;
                takeBallTowards(desiredDir);
                return;
            }
            takeBallTowards(facing);
            return;
        }
        // holdBack turns this control into a sprint with knock-ahead.
        if (holdBack) {
            sprinting = true;
            knockMode = 1;
        }
        // A pending turn request turns with the ball at the feet.
        if (turnRequested != 0) {
            desiredDir = requestedDirection;
            takeBall();
            turnTo();
            order = 0;
            return;
        }
        // A high ball (above 4096) outside ballState 4 and 5 is cushioned: action 10, then the
        // ball is placed at the feet and kicked 2560 ahead with kickTo kind 5.
        if (lastToucher != this && Actor.ball.worldZ > 4096 && Actor.ballState != 4 && Actor.ballState != 5) {
            Unit self = this;
            goIdle();
            self.setAction(10);
            self.takeBall();
            self.loseBall();
            setDirVelocity(2560, self.facing);
            Actor.ball.worldX = self.worldX;
            Actor.ball.worldY = self.worldY;
            Actor.kickTo(5, self.worldX + offsetX, self.worldY + offsetY, 0, -1, -1);
            return;
        }
        Unit self = this;
        // Other units stop; the dribbler keeps moving.
        if (dribbler == null || self != dribbler) {
            self.velX = 0;
            self.velY = 0;
            self.goIdle();
        }
        int pushSteps;
        // pushSteps is 2 for a still ball or one moving within one sector of facing and in front;
        // 4 when the ball travels two or more sectors off facing (action 29) or lies behind
        // (action 30).
        if (Actor.ball.velX == 0 && Actor.ball.velY == 0) {
            pushSteps = 2;
        } else if (Math.abs(wrapDelta(self.facing, angleSector(Actor.ball.velX, Actor.ball.velY))) >= 2) {
            // A low, close ball is first placed 2048 ahead; a flying one stops the unit.
            if (self.ballDistance < 2048 && Actor.ballState == 0) {
                setDirVelocity(2048, self.facing);
                Actor.ball.worldX = self.worldX + offsetX;
                Actor.ball.worldY = self.worldY + offsetY;
            } else if (Actor.ballState == 1 || Actor.ballState == 10) {
                self.goIdle();
            }
            self.setAction(29);
            pushSteps = 4;
        } else if (self.isBehind(Actor.ball.worldX, Actor.ball.worldY)) {
            self.setAction(30);
            pushSteps = 4;
        } else {
            pushSteps = 2;
        }
        setDirVelocity(2048, self.facing);
        self.takeBall();
        // The ball is sent 2048 ahead plus pushSteps ticks of the unit's velocity over pushSteps
        // steps.
        Actor.moveTo(self.worldX + offsetX + self.velX * pushSteps, self.worldY + offsetY + self.velY * pushSteps, pushSteps);
    }

    private void takeBallTowards(int direction) {
        // Teams with controller 1 stop before controlling a ball from another unit's touch.
        if (lastToucher != this && team.controller == 1) {
            goIdle();
        }
        // A slow ball (at most 1024) already in line is simply dribbled. Otherwise it is tapped
        // 2560 ahead with action 29 from a stand, or 4608 when running (action 1 or 32), passing
        // through takeBall and loseBall so this unit becomes lastToucher but the ball stays loose.
        if (direction == facing && GameCanvas.distance(Actor.ball.velX, Actor.ball.velY) <= 1024) {
            takeBall();
            Actor.dribble(this);
            return;
        }
        if (action != 1 && action != 32) {
            setDirVelocity(2560, direction);
            setAction(29);
        } else {
            setDirVelocity(4608, direction);
        }
        takeBall();
        loseBall();
        Actor.ball.worldX = worldX;
        Actor.ball.worldY = worldY;
        Actor.kickTo(5, worldX + offsetX, worldY + offsetY, 0, -1, -1);
    }

    private boolean performRequestedKick() {
        // Fires the kick queued in requestedKick at the moment of receiving; returns true when one
        // was started, which makes receiveBall stop there.
        int savedKick = order;
        if (requestedKick == 2) {
            if (team.controller == 0) {
                // For controller 0 teams a pass is dropped when the ball came from the other side,
                // and the direction defaults to facing.
                if (lastToucher.team.side != team.side) {
                    return false;
                }
                if (requestedDirection == -1) {
                    requestedDirection = facing;
                }
                // Without a chosen passReceiver, findReceiver mode 0 picks one; a chosen receiver
                // within 2048 of the aim is stopped to wait.
                if (GameState.passReceiver == null) {
                    findReceiver(requestedDirection, 0);
                    orderPass(aimX, aimY, aimSlot);
                } else {
                    orderPass(GameState.passX, GameState.passY, GameState.passReceiver.slot);
                    if (GameCanvas.distance(GameState.passReceiver.worldX - targetX, GameState.passReceiver.worldY - targetY) <= 2048) {
                        GameState.passReceiver.goIdle();
                    }
                }
            } else {
                orderPass(aiAimX, aiAimY, -1);
            }
            // Restores order to its entry value before prepareKick, whatever the aim search
            // did in between.
            order = savedKick;
            prepareKick(2, true);
            return true;
        }
        if (requestedKick == 3) {
            if (team.controller == 0) {
                if (requestedDirection == -1) {
                    requestedDirection = facing;
                }
                // A lob with no receiver: at the edge moveTowardEdge re-aims; past ±32768 toward
                // the own attacking side it searches direction 2 or 6; otherwise the default point
                // along the direction stands.
                if (!findReceiver(requestedDirection, 2)) {
                    if (isAtEdge()) {
                        moveTowardEdge();
                    } else if (!team.flipped ? worldX >= 32768 : worldX <= -32768) {
                        findReceiver(team.flipped ? 2 : 6, 2);
                    }
                }
                orderLob(aimX, aimY, 5120);
            } else {
                orderLob(aiAimX, aiAimY, 5120);
            }
            order = savedKick;
            prepareKick(3, true);
            return true;
        }
        if (requestedKick == 4) {
            if (kickPower < 3) {
                orderShot(0);
            } else {
                // Worked number: kickPower 6 with a roll of 2 gives 16640 * 4 / 12 = 5546. Below 3
                // the shot is not charged at all.
                orderShot(16640 * (kickPower - GameCanvas.randomRange(0, 3)) / 12);
            }
            // The branch is chosen on order as it stands after orderShot, but prepareKick
            // always sees the value saved on entry.
            if (order == 4) {
                order = savedKick;
                prepareKick(4, true);
            } else {
                order = savedKick;
                prepareKick(3, true);
            }
            return true;
        }
        return false;
    }

    private void releaseKick() {
        // The ball leaves on animationId 2, the contact frame for action 15, and only while the
        // team's kick is queued and no one carries it.
        if (lastToucher != this && carrier == null && team.kickQueued) {
            // the ball leaves the foot on the animation's contact frame
            if (animationId == (action == 15 ? 2 : 1)) {
                takeBall();
                loseBall();
                // State 2 kicks kind 0 (flag 8 adds pendingBoost 40), state 3 kind 1 with kickArg,
                // and state 4 kind 2 with powerLevel as boost plus the shot counters.
                if (actionState == 2) {
                    if ((flags & 8) != 0) {
                        Actor.pendingBoost = 40;
                    }
                    Actor.kickTo(0, kickX, kickY, 0, -1, -1);
                    GameCanvas.incrementCounter(team.side, 10);
                    GameCanvas.recordKick(1);
                } else if (actionState == 3) {
                    Actor.kickTo(1, kickX, kickY, kickArg, -1, -1);
                    GameCanvas.incrementCounter(team.side, 10);
                    GameCanvas.recordKick(1);
                } else if (actionState == 4) {
                    if (lastToucher.team.controller == 0) {
                        if (action == 15) {
                            GameCanvas.showCaption = true;
                            Actor.caption.setAnimation(4, true);
                        } else {
                            GameCanvas.showCaption = true;
                            Actor.caption.setAnimation(7, true);
                        }
                    }
                    Actor.pendingBoost = powerLevel;
                    Actor.kickTo(2, kickX, kickY, kickArg, -1, -1);
                    GameCanvas.incrementCounter(team.side, 0);
                    if (shotOnTarget()) {
                        GameCanvas.incrementCounter(team.side, 1);
                    }
                    GameCanvas.recordKick(0);
                }
                // The ball starts 3072 ahead of the facing and kickQueued is consumed, so the kick
                // fires once.
                int height = action == 15 ? 2560 : 5120;
                setDirVelocity(3072, facing);
                Actor.ball.worldX = worldX + offsetX;
                Actor.ball.worldY = worldY + offsetY;
                Actor.ball.worldZ = height;
                team.kickQueued = false;
            }
            return;
        }
    }

    /** Whether the predicted ball path crosses the goal line between the posts and below the bar. */
    private boolean shotOnTarget() {
        // Walks the 100 predicted path points for the first strict sign change of X relative to
        // this team's goal line, then interpolates Y and Z there.
        int goalLineX = team.flipped ? 135168 : -135168;
        int offset = Actor.pathX[0] - goalLineX;
        int step;
        for (step = 1; step < 100; step++) {
            int previous = offset;
            if ((offset = Actor.pathX[step] - goalLineX) > 0 && previous < 0 || offset < 0 && previous > 0) {
                break;
            }
        }
        if (step == 100) {
            return false;
        }
        // The two X values straddle the line, so they differ and the division is safe. Points at X
        // -140000 and -130000 with Y 0 and 10000 cross -135168 at Y 5168.
        int crossY = Actor.pathY[step - 1] + (Actor.pathY[step] - Actor.pathY[step - 1]) * (goalLineX - Actor.pathX[step - 1]) / (Actor.pathX[step] - Actor.pathX[step - 1]);
        int crossZ = Actor.pathZ[step - 1] + (Actor.pathZ[step] - Actor.pathZ[step - 1]) * (goalLineX - Actor.pathX[step - 1]) / (Actor.pathX[step] - Actor.pathX[step - 1]);
        // Counts as on target within |Y| < 12800 and below height 15616.
        if (crossY > -12800 && crossY < 12800 && crossZ < 15616) {
            return true;
        }
        return false;
    }

    private void prepareKick(int kind, boolean requested) {
        // Unrequested kicks need the ball; during restarts the unit first walks to within 2048 of
        // it at speed recoveryTicks.
        if (!requested) {
            if (!hasBall) {
                order = 0;
                return;
            }
            if (GameState.restartMode != 0) {
                if (ballDistance > 2048) {
                    setVelocity(recoveryTicks, Actor.ball.worldX - worldX, Actor.ball.worldY - worldY);
                    velX = offsetX;
                    velY = offsetY;
                    velocityDirty = false;
                    setAction(1);
                    return;
                }
                velX = 0;
                velY = 0;
                velocityDirty = false;
            }
        }
        int heightAboveGround = Actor.ball.worldZ - Actor.ball.aimZ;
        // A hidden set-piece taker plays action 46, facing the kick target.
        if (Actor.hidden && GameState.setPieceTaker == this) {
            actionState = kind;
            kickX = targetX;
            kickY = targetY;
            kickArg = orderArg;
            facing = angleSector(kickX - worldX, kickY - worldY);
            setAction(46);
        } else if (!requested && heightAboveGround > 5120) {
            setVelocity(guardY, Actor.ball.velX, Actor.ball.velY);
            velX = offsetX;
            velY = offsetY;
            setAction(24);
        } else {
            // An unrequested shot keeps its velocity when facing is within one sector of the
            // direction to kickX, kickY; every other kick stops the unit.
            if (kind != 4 || requested || !isNear(facing, angleSector(kickX - worldX, kickY - worldY))) {
                velY = 0;
                velX = 0;
            }
            actionState = kind;
            kickX = targetX;
            kickY = targetY;
            kickArg = orderArg;
            kickHeight = Actor.ball.worldZ;
            // Dive (team.diveRequest 1): a target behind is replaced by findReceiver's choice,
            // targets beyond 30720 are pulled in to 30720 along the same line, and the leap
            // follows the predicted ball travel.
            if (requested && team.diveRequest == 1) {
                desiredDir = facing;
                if (isBehind(kickX, kickY)) {
                    if (kind == 2) {
                        findReceiver(facing, 0);
                        orderPass(aimX, aimY, aimSlot);
                    } else {
                        findReceiver(facing, 1);
                        orderLob(aimX, aimY, 5120);
                    }
                    kickX = targetX;
                    kickY = targetY;
                    kickArg = orderArg;
                }
                if (GameCanvas.distance(kickX - worldX, kickY - worldY) > 30720) {
                    setVelocity(1920, kickX - worldX, kickY - worldY);
                    // offsetX << 4 scales the 1920 step back to 30720.
                    kickX = worldX + (offsetX << 4);
                    kickY = worldY + (offsetY << 4);
                }
                int toX = team.predictX;
                int toY = team.predictY;
                int dx = toX - team.predictFromX;
                int dy = toY - team.predictFromY;
                // Leap is half the predicted ball travel, capped at twice reach. Example:
                // travel 10000 with reach 2000 gives 4000.
                int leap = GameCanvas.distance(dx, dy) / 2;
                setAction(15);
                if (leap > reach << 1) {
                    leap = reach << 1;
                }
                setVelocity(leap, dx, dy);
                velX = offsetX;
                velY = offsetY;
                // A leap pointing backwards is replaced by one along facing.
                if (isNear(angleSector(velX, velY), facing + 4 & 7)) {
                    setDirVelocity(leap, facing);
                    velX = offsetX;
                    velY = offsetY;
                }
                // Friction of a fifth brings the leap to rest in about five ticks.
                frictionX = -velX / 5;
                frictionY = -velY / 5;
                team.diveRequest = 0;
            } else if (requested && (Actor.ballState == 1 || Actor.ballState == 10) && (team.kickQueued ? team.setPieceKind == 0 : nearBallPathSegment(2) && Actor.pathZ[Actor.pathStep + 2 - 2] > 5120)) {
                takeBall();
                int dx = kickX - worldX;
                int dy = kickY - worldY;
                desiredDir = facing = angleSector(dx, dy);
                int maxDistance = 25600;
                if (kind == 2) {
                    maxDistance = 65536;
                }
                if (GameCanvas.distance(dx, dy) > maxDistance) {
                    setVelocity(maxDistance >> 4, dx, dy);
                    kickX = worldX + (offsetX << 4);
                    kickY = worldY + (offsetY << 4);
                }
                setAction(13);
                Unit rival;
                // An opponent within 8192 is put off balance: its facing becomes (-facing ± 1) &
                // 7, so facing 2 gives 5, 6 or 7; it loses half its speed and plays action 13.
                if ((rival = findNearestUnit(1 - team.side, false)) != null && GameCanvas.distance(worldX - rival.worldX, worldY - rival.worldY) < 8192) {
                    rival.desiredDir = rival.facing = -facing + GameCanvas.randomRange(-1, 1) & 7;
                    rival.velX >>= 1;
                    rival.velY >>= 1;
                    rival.setAction(13);
                }
            } else if (requested && (Actor.ballState == 1 || Actor.ballState == 10) && kind == 4
                    && (team.kickQueued ? team.setPieceKind == 4 : nearBallPathSegment(2) && Actor.pathZ[Actor.pathStep + 2 - 2] > 7168)) {
                takeBall();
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
                // Targets beyond 25600 are cut to 1600 * 16 = 25600.
                if (GameCanvas.distance(dx, dy) > 25600) {
                    setVelocity(1600, dx, dy);
                    kickX = worldX + (offsetX << 4);
                    kickY = worldY + (offsetY << 4);
                }
                setAction(47);
                Unit rival;
                if ((rival = findNearestUnit(1 - team.side, false)) != null && GameCanvas.distance(worldX - rival.worldX, worldY - rival.worldY) < 8192) {
                    rival.desiredDir = rival.facing = -facing + GameCanvas.randomRange(-1, 1) & 7;
                    rival.velX >>= 1;
                    rival.velY >>= 1;
                    rival.setAction(13);
                }
            } else {
                if (requested) {
                    takeBall();
                }
                // A target two or three steps to either side gives a side kick and turns the
                // facing two steps (a quarter turn) that way. A target straight behind (4) takes
                // desiredDir.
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
        // Whatever branch ran, desiredDir matches facing, so no turn follows the kick.
        desiredDir = facing;
        // The bounds check keeps kickArg a valid index into the 11 players before the intended
        // receiver is stopped. He only stops if he is in actionState 1 and within 2048 of the aim
        // point.
        if (kind == 2 && kickArg >= 0 && kickArg < 11 && team.units[kickArg].actionState == 1
                && GameCanvas.distance(team.units[kickArg].worldX - kickX, team.units[kickArg].worldY - kickY) <= 2048) {
            team.units[kickArg].goIdle();
        }
    }

    public final void advanceFrame() {
        // With contact at tick 6, the current time 4 and a step of 3, the step is shortened to 2
        // so the contact frame lands exactly on tick 6.
        int contactTime = sumTicks(contactFrame());
        int time = currentTicks();
        int savedStep = -1;
        // shorten the step so the contact frame is not skipped
        if (time + Actor.tickCount > contactTime && time < contactTime) {
            savedStep = Actor.tickCount;
            Actor.tickCount = contactTime - time;
        }
        super.advanceFrame();
        // Actor.tickCount is static and shared by every actor, so it must be restored here or all
        // later actors would advance by the shortened step too.
        if (savedStep != -1) {
            Actor.tickCount = savedStep;
        }
    }

    private int contactFrame() {
        // Step index at which the ball leaves the foot: 1 unless listed, 2 for most kicks, 3 for
        // action 46, 4 for 109. updateKick also uses it as the sequence length.
        int frameIndex = 1;
        switch (action) {
            case 12:
                frameIndex = 2;
                break;
            case 13:
                frameIndex = 2;
                break;
            case 18:
                if (kickArg <= 0) {
                    frameIndex = 2;
                    break;
                }
            // Animation 18 reaches here only when kickArg > 0, so it gets contact frame 2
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

  // Moves the player along with this unit during its current action and starts
  // the follow-up mode when the action's animation ends.
  private void updateKick() {
    int seqLength = contactFrame();
    // When the ball has drifted away since last tick, it is pulled back to its previous spot,
    // except a shot in state 4 with team.airborne false, which carries it 2816 ahead in ground
    // state 0.
    int prevDist = GameCanvas.approxDistance(ball.prevX - worldX, ball.prevY - worldY);
    if (ballDistance > prevDist) {
      if (actionState != 4 || team.airborne) {
        ball.worldX = ball.prevX;
        ball.worldY = ball.prevY;
        ballDistance = prevDist;
        ballDir = angleSector(ball.prevX - worldX, ball.prevY - worldY);
      } else {
        setDirVelocity(2816, facing);
        if (GameState.grounded == 0) {
          ball.worldX = worldX + offsetX;
          ball.worldY = worldY + offsetY;
        }
      }
    }
    if (action == 13 || action == 47) {
      int carryHeight = action == 13 ? 6400 : 7168;
      if (sequenceStep < seqLength) {
        // worldZ eases from kickHeight toward carryHeight as the sequence advances, by integer
        // division. For example, with seqLength 4, frameTicks 0, carryHeight 6400 and kickHeight
        // 10400, step 0 gives 6400 + 4000*4/5 = 9600 and step 3 gives 6400 + 4000*1/5 = 7200.
        ball.worldZ = carryHeight + (kickHeight - carryHeight) * (seqLength + 1 - sequenceStep - frameTicks - 1) / (seqLength + 1);
        if (ballDistance < 2048) {
          setDirVelocity(2048, facing);
          ball.worldX = worldX + offsetX;
          ball.worldY = worldY + offsetY;
        }
      } else {
        setDirVelocity(2048, facing);
        ball.worldZ = carryHeight;
        ball.worldX = worldX + offsetX;
        ball.worldY = worldY + offsetY;
      }
    } else if (ballDistance < 2048 && Math.abs(wrapDelta(facing, ballDir)) <= 1) {
      setDirVelocity(2048, facing);
      ball.worldX = worldX + offsetX;
      ball.worldY = worldY + offsetY;
    }
    int stepTicks;
    // the action ends on the last frame of the animation sequence
    if ((stepTicks = spriteSheet.seqEntries[(spriteSheet.seqOffset[animationId] + sequenceStep) * 5 + 1] & 0xFF) > 1
            && sequenceStep == seqLength - 1
            && frameTicks == stepTicks - 1
        || stepTicks == 1 && sequenceStep == seqLength - 1
        || stepTicks == 1 && sequenceStep == seqLength) {
      if (team.controller == 0 && opponents.airborne) {
        GameCanvas.showCaption = true;
        Actor.caption.setAnimation(12, true);
      }
      // GameState.comboCount above 4 resets grounded to 0 and clears jumpLocked.
      if (GameState.grounded != 0 && GameState.comboCount > 4) {
        GameState.grounded = 0;
        GameState.jumpLocked = false;
      }
      // A hidden set-piece taker (GameState.activeUnit) releases at height 8448 with Y clamped
      // inside ±86015, and only state 3 kicks the ball.
      if (Actor.hidden && GameState.activeUnit == this) {
        loseBall();
        Actor.hidden = false;
        ball.worldY = GameCanvas.clamp(ball.worldY, -86015, 86015);
        ball.worldZ = 8448;
        if (actionState == 3) {
          Actor.kickTo(0, kickX, kickY, 0, -1, -1);
          GameCanvas.incrementCounter(team.side, 10);
        }
      } else if (action == 13) {
        loseBall();
        if (actionState == 2 || actionState == 3) {
          Actor.kickTo(0, kickX, kickY, 0, -1, -1);
          GameCanvas.incrementCounter(team.side, 10);
          GameCanvas.playSound(1);
        } else if (actionState == 4) {
          if (team.controller == 0) {
            GameCanvas.showCaption = true;
            Actor.caption.setAnimation(5, true);
          }
          Actor.pendingBoost = powerLevel;
          Actor.kickTo(2, kickX, kickY, kickArg + (ball.worldZ >> 2), -1, -1);
          GameCanvas.incrementCounter(team.side, 0);
          if (shotOnTarget()) {
            GameCanvas.incrementCounter(team.side, 1);
          }
          GameCanvas.playSound(0);
        }
      } else {
        loseBall();
        if (actionState == 2) {
          if ((flags & 8) != 0) {
            Actor.pendingBoost = 40;
          }
          Actor.kickTo(0, kickX, kickY, 0, -1, -1);
          GameCanvas.incrementCounter(team.side, 10);
          if (lastToucher.team.controller == 0 && kickPower >= 3) {
            GameCanvas.showCaption = true;
            Actor.caption.setAnimation(9, true);
          }
          GameCanvas.playSound(1);
        } else if (actionState == 3) {
          // Slot 0 lobs with kind 10 for action 110 and kind 1 for 109.
          if (slot == 0) {
            if (action == 110) {
              Actor.kickTo(10, kickX, kickY, kickArg, -1, -1);
            } else {
              Actor.kickTo(1, kickX, kickY, kickArg, -1, -1);
            }
          } else if (followMode == 4) {
            if (GameCanvas.matchKind == 6 && GameState.stage == 29) {
              GameState.roundEnded = true;
            }
            followMode = -1;
            Actor.kickTo(1, kickX, kickY, kickArg, -1, -1);
          } else if (team.facingLeft ? worldX <= -32768 : worldX >= 32768) {
            Actor.kickTo(1, kickX, kickY, kickArg, -1, -1);
          } else if ((flags & 2) != 0) {
            if (team.controller == 0) {
              GameCanvas.showCaption = true;
              Actor.caption.setAnimation(8, true);
            }
            Actor.pendingBoost = powerLevel;
            Actor.kickTo(10, kickX, kickY, kickArg, 150, 0);
          } else {
            Actor.pendingBoost = powerLevel;
            Actor.kickTo(10, kickX, kickY, kickArg, -1, -1);
          }
          GameCanvas.incrementCounter(team.side, 10);
          if (action != 110 && action != 46) GameCanvas.playSound(1);
        } else if (actionState == 4) {
          // Shots add effort fatigue and pick a caption by the first matching condition.
          addEffortFatigue(1);
          if (lastToucher.team.controller == 0 && GameCanvas.matchPhase != 99) {
            if (action == 47) {
              GameCanvas.showCaption = true;
              Actor.caption.setAnimation(6, true);
            } else if ((flags & 4) != 0 && kickPower >= 6) {
              GameCanvas.showCaption = true;
              Actor.caption.setAnimation(2, true);
            } else if ((flags & 2) != 0 && kickArg > 0) {
              GameCanvas.showCaption = true;
              Actor.caption.setAnimation(3, true);
            } else if (kickPower < 6) {
              GameCanvas.showCaption = true;
              Actor.caption.setAnimation(0, true);
            } else if (team.airborne) {
              GameCanvas.showCaption = true;
              Actor.caption.setAnimation(4, true);
            } else {
              GameCanvas.showCaption = true;
              Actor.caption.setAnimation(1, true);
            }
          }
          Actor.pendingBoost = powerLevel;
          // For flag 4, a kind 0 team needs kickPower of at least 6, and a kind 1 team gets it on
          // one of two rolls.
          if ((flags & 4) != 0
              && (team.controller == 0 && kickPower >= 6
                  || team.controller == 1 && GameCanvas.randomRange(0, 1) == 0)) {
            Actor.kickTo(9, kickX, kickY, kickArg, -1, -1);
          } else if ((flags & 2) != 0 && kickArg > 0 && GameCanvas.randomRange(0, 1) == 0) {
            Actor.kickTo(2, kickX, kickY, kickArg, 150, 0);
          } else {
            Actor.kickTo(2, kickX, kickY, kickArg, -1, -1);
          }
          // The shot effect starts at the ball's screen position.
          GameCanvas.projectCoords(ball.worldX, ball.worldY, ball.worldZ);
          Actor.shotEffect.screenX = GameCanvas.targetX;
          Actor.shotEffect.screenY = GameCanvas.targetY;
          if (powerLevel == 0) GameCanvas.showShotTrail = true;
          Actor.shotEffect.setAnimation(0, true);
          GameCanvas.incrementCounter(team.side, 0);
          if (shotOnTarget()) {
            GameCanvas.incrementCounter(team.side, 1);
          }
          if (!GameCanvas.isPlaying()) GameCanvas.playSound(0);
        }
      }
      // team.airborne marks a long ball (lastDistance at least 20480) in flight; slot 0 also needs
      // the landing beyond relative tile -4. The value is copied to opponents, and lastDistance is
      // reset.
      team.airborne =
          (Actor.ballState == 10 || Actor.ballState == 1)
              && Actor.lastDistance >= 20480
              && (slot != 0 || team.toRelativeTile(ball.landingX) > -4);
      opponents.airborne = team.airborne;
      GameState.lastTeam = team.side;
      Actor.lastDistance = 0;
      // This runs after every caption trigger above, so while grounded is nonzero no showCaption
      // flag survives this call.
      if (GameState.grounded != 0) GameCanvas.showCaption = false;
    }
  }

  // Starts a tackle on the opposing carrier.
  public final void tackle() {
    // With no opposing carrier this returns before resolveTackle and before audioDone is
    // cleared.
    if (carrier == null || carrier.team.side == team.side) {
      // With no opposing carrier the tackle is dropped at once.
      order = 0;
      return;
    } else if (slot == 0 && team.isBlocked(worldX, worldY)) {
      facing = ballDir;
      desiredDir = facing;
      startSave(true);
      saveKind = -2;
    } else {
      boolean lunged = false;
      // A unit not under user control facing a carrier that knocks ahead head-on blocks with
      // action 64.
      if (!userControlled
          && carrier.knockMode == 1
          && isNear(carrier.facing, facing + 4 & 7)) {
        velX = 0;
        velY = 0;
        setAction(64);
        // In game state 6 this returns here, skipping resolveTackle.
        if (GameCanvas.matchKind == 6) {
          return;
        }
      } else if (GameCanvas.matchKind == 6) {
      }
      // A moving tackler whose lastStandIdx exceeds carrier.lastTileX and whose powerLevel exceeds
      // the carrier's gets action 16; otherwise it lunges at sideSpeed toward the ball, with
      // action 14 only while the ball is not in hands and audio is enabled.
      if (actionState == 1
          && lastStandIdx - carrier.lastTileX > 0
          && powerLevel - carrier.powerLevel > 0
          && !team.isBlocked(worldX, worldY)) {
        setAction(16);
      } else {
        if (!Actor.ballInHands && Actor.audioEnabled) {
          setAction(14);
        }
        setDirVelocity(sideSpeed, ballDir);
        velX = offsetX;
        velY = offsetY;
        if (!Actor.ballInHands && Actor.audioEnabled) lunged = true;
        GameCanvas.incrementCounter(team.side, 11);
      }
      actionState = 5;
      boolean fails = false;
      if (carrier.actionState != 0 && !userControlled) {
        // fails is true only when a roll from 0 to 99 beats n. With n at 100 or more it stays false,
        // so only the moveType or flag 0x10 step (n = 75, 24 of 100 rolls) can set it.
        int threshold = 100;
        // lastStandIdx 3 against carrier lastTileX 1 adds 50, giving 150.
        if (lastStandIdx - carrier.lastTileX > 0)
          threshold += (lastStandIdx - carrier.lastTileX) * 25;
        if (carrier.moveType == 1 || (carrier.flags & 0x10) != 0) threshold -= 25;
        // 100 more when the carrier is deeper than relative tile -8 and within 5 tiles across.
        if (team.toRelativeTile(carrier.worldX) < -8
            && Math.abs(team.toRelativeTile(carrier.worldY)) < 5)
          threshold += 100;
        fails = GameCanvas.randomRange(0, 99) > threshold;
      }
      // resolveTackle reads debugMode to cancel an in-range hit. It is forced true when no sprint
      // action was started above.
      tackleMissed = fails;
      if (!lunged) tackleMissed = true;
      addEffortFatigue(1);
    }
    // The first resolve runs in the same tick; update repeats it while sequenceStep is below 4.
    GameCanvas.audioDone = false;
    resolveTackle();
  }

  // Resolves the tackle on the opposing carrier.
  private void resolveTackle() {
    // Cancels when the carrier is gone or belongs to this side.
    if (carrier == null || carrier.team.side == team.side) {
      order = 0;
      return;
    }
    boolean won = false;
    // Slot 0 in its blocked area wins within 6144.
    if (slot == 0 && team.isBlocked(worldX, worldY)) {
      won = ballDistance <= 6144;
    } else {
      facing = ballDir;
      // Others win within the larger of 2560 and reach with the ball at most 6656 high, unless
      // tackle marked a miss.
      won = (2560 > reach ? ballDistance <= 2560 : ballDistance <= reach) && ball.worldZ <= 6656;
      if (won && tackleMissed) {
        won = false;
      }
      // A tackle from behind in the carrier's line (not on stage 37; always above skill 1, one in
      // three otherwise) may turn against the tackler: the carrier falls (action 17) and this unit
      // gets command 1 or 0 instead of the ball.
      if (won
          && GameState.stage != 37
          && GameCanvas.approxDistance(worldX - carrier.worldX, worldY - carrier.worldY)
              < 2560
          && carrier.isBehind(worldX, worldY)
          && isNear(facing, carrier.facing)
          && (GameCanvas.aiSkill > 1 || GameCanvas.randomRange(0, 2) == 0)) {
        // A higher fatigue lowers the roll: above 100 by 3, above 80 by 2, above 60 by 1. For
        // example, fatigue 90 with actionMode 0 gives 0..9 minus 2, so a kind 0 team blocks on
        // 4 of 10 rolls and a kind 1 team on 7.
        int roll = GameCanvas.randomRange(0, 9) - (fatigue > 100 ? 3 : (fatigue > 80 ? 2 : (fatigue > 60 ? 1 : 0)));
        // Any weather takes 3 more off the roll.
        if (GameCanvas.weather != 0) roll -= 3;
        if (roll < 5 && team.controller == 1 || roll < 2 && team.controller == 0) {
          won = false;
          carrier.setAction(17);
          carrier.velX = 0;
          carrier.velY = 0;
          if (carrier.actionState == 0 || carrier.actionState == 1) {
            GameState.lastTarget = carrier;
            GameCanvas.hintPlayer = GameState.lastTarget.slot;
            GameCanvas.hintPlayer = 0;
            GameCanvas.hintPlayer = GameCanvas.hintPlayer + (GameState.lastTarget.team.side << 8) + GameState.lastTarget.slot;
          } else {
            GameState.lastTarget = null;
          }
          // With team.isSliding command 1 follows on half the rolls, otherwise on a quarter.
          roll = GameCanvas.randomRange(0, 99);
          if (team.isSliding()) {
            if (roll < 50) setCommand(1);
            else setCommand(0);
          } else if (roll < 25) {
            setCommand(1);
          } else {
            setCommand(0);
          }
        }
      }
    }
    // matchKind 6 resolves every tackle as won.
    if (won || GameCanvas.matchKind == 6) {
      int fallChance = 0;
      if (GameCanvas.weather != 0) fallChance = 5;
      int recovery;
      // The carrier falls (action 17, 20 ticks) only in weather, on 6 of 10 rolls; otherwise it
      // stumbles (action 16, 5 ticks).
      if (GameCanvas.randomRange(0, 9) <= fallChance) {
        carrier.setAction(17);
        recovery = 20;
      } else {
        carrier.setAction(16);
        recovery = 5;
      }
      // A CPU carrier recovers for recoveryTicks instead whenever that is more than half of it. For
      // example, with recovery 20, recoveryTicks 11 gives 22 > 20 and 11, while 9 keeps 20.
      if (carrier.team.controller == 1 && carrier.recoveryTicks << 1 > recovery)
        recovery = carrier.recoveryTicks;
      carrier.startRecovery(recovery);
      carrier.loseBall();
      // A tackler in save state 7 keeps the ball, with command 0 on 2 of 10 rolls when facing
      // within one step of the last toucher.
      if (actionState == 7) {
        takeBall();
        if (Math.abs(wrapDelta(facing, lastToucher.facing)) <= 1
            && GameCanvas.randomRange(0, 9) < 2) setCommand(0);
      } else {
        Unit kicker = null;
        // When facing opposite the last toucher, either unit is launched, with one of two rolls.
        if (facing == (lastToucher.facing + 4 & 7)) {
          if (GameCanvas.randomRange(0, 1) == 0) {
            kicker = lastToucher;
          } else {
            kicker = this;
          }
        }
        takeBall();
        loseBall();
        // A deflection gives the ball 3072 on both axes before Actor.deflectOff; otherwise the
        // ball is poked 5120 ahead, and every record of button 256 is cleared so the same press is
        // not read again.
        if (kicker != null) {
          ball.velX = 3072;
          ball.velY = 3072;
          Actor.deflectOff(kicker);
        } else {
          setDirVelocity(5120, facing);
          Actor.kickTo(
              5, ball.worldX + offsetX, ball.worldY + offsetY, 0, -1, -1);
          GameCanvas.keysPressed &= ~0x100;
          GameCanvas.heldKeys &= ~0x100;
          GameCanvas.doubleTapKeys &= ~0x100;
        }
        lastTackler = this;
        // followMode 1 in ground state 0 lets input steer on after the tackle.
        if (GameState.grounded == 0) followMode = 1;
      }
      GameCanvas.playSound(15);
    }
  }

  // Notifies both teams when no one has the ball and the last toucher holds this unit's slot.
  private void announceTackle() {
    if (GameState.grounded != 0) return;
    if (carrier != null) return;
    if (lastToucher.slot != slot) return;
    if (team.controller == 0) {
      if (actionState == 5) {
        GameCanvas.showCaption = true;
        Actor.caption.setAnimation(13, true);
      } else {
        GameCanvas.showCaption = true;
        Actor.caption.setAnimation(14, true);
      }
    }
    // The timers run for both controllers; only the captions depend on controller 0.
    team.setTimer(20);
    opponents.pause(10);
  }

  // Starts a slide tackle on the opposing carrier.
  private void slideTackle() {
    // Refused without an opposing carrier or while already lunging (action 15).
    if (carrier == null
        || carrier.team.side == team.side
        || action == 15) {
      order = 0;
      return;
    }
    // Base speed 768 (1152 in weather) is scaled to 1440 (2160), halved from a standstill, with
    // friction of a twentieth so the slide lasts about 20 ticks.
    int speed = 768;
    if (GameCanvas.weather != 0) speed = 1152;
    scaledDirVelocity(speed, facing);
    velX = offsetX;
    velY = offsetY;
    if (actionState == 0) {
      velX >>= 1;
      velY >>= 1;
    }
    frictionX = -velX / 20;
    frictionY = -velY / 20;
    setAction(15);
    GameCanvas.incrementCounter(team.side, 11);
    addEffortFatigue(1);
    GameCanvas.playSound(15);
    // Resolves at once; update repeats it each tick while sequenceStep is below 3.
    resolveSlideTackle();
  }

  // Resolves the lunge started by slideTackle().
  private void resolveSlideTackle() {
    // Makes this unit its side's chaser before resolving.
    becomeChaser();
    if (carrier == null || carrier.team.side == team.side) {
      order = 0;
      return;
    }
    boolean hit = false;
    // A hit needs the ball within one sector of facing, within 6400 and at most 5120 high.
    hit =
        (isNear(ballDir, facing) && ballDistance <= 6400 && ball.worldZ <= 5120);
    // From behind in the carrier's line it turns against the slider: the carrier falls, this unit
    // gets command 2, 1 or 0 (30/30/40 split, 50/10/40 with isSliding) and the hit is cancelled.
    if (hit
        && carrier.isBehind(worldX, worldY)
        && isNear(facing, carrier.facing)
        && GameState.stage != 37
        && (GameCanvas.aiSkill > 1 || GameCanvas.randomRange(0, 2) == 0)) {
      setAction(90);
      carrier.setAction(17);
      carrier.velX = 0;
      carrier.velY = 0;
      if (carrier.actionState == 0 || carrier.actionState == 1) {
        GameState.lastTarget = carrier;
        GameCanvas.hintPlayer = GameState.lastTarget.slot;
        GameCanvas.hintPlayer = 0;
        GameCanvas.hintPlayer = GameCanvas.hintPlayer + (GameState.lastTarget.team.side << 8) + GameState.lastTarget.slot;
      } else {
        GameState.lastTarget = null;
      }
      int roll = GameCanvas.randomRange(0, 99);
      if (team.isSliding()) {
        if (roll < 50) setCommand(2);
        else if (roll < 60) setCommand(1);
        else setCommand(0);
      } else if (roll < 30) {
        setCommand(2);
      } else if (roll < 60) {
        setCommand(1);
      } else {
        setCommand(0);
      }
      hit = false;
    }
    // matchKind 6 stage 38 counts any slide within 12800 as a hit.
    if (GameCanvas.matchKind == 6 && GameState.stage == 38 && ballDistance <= 12800) {
      hit = true;
    }
    if (hit) {
      setAction(90);
      int recovery;
      // The carrier falls (action 17, 20 ticks) on 4 of 10 rolls, else stumbles (action 16, 5
      // ticks), and loses half its speed either way.
      if (GameCanvas.randomRange(0, 9) < 4) {
        carrier.setAction(17);
        recovery = 20;
      } else {
        carrier.setAction(16);
        recovery = 5;
      }
      carrier.velX >>= 1;
      carrier.velY >>= 1;
      Unit kicker = null;
      // When the slider is not behind the carrier, one roll in three deflects the ball off one of
      // the two at random.
      if (!carrier.isBehind(worldX, worldY) && GameCanvas.randomRange(0, 2) == 0) {
        if (GameCanvas.randomRange(0, 1) == 0) {
          kicker = carrier;
        } else {
          kicker = this;
        }
      }
      if (carrier.team.controller == 1 && carrier.recoveryTicks << 1 > recovery)
        recovery = carrier.recoveryTicks;
      carrier.startRecovery(recovery);
      carrier.loseBall();
      takeBall();
      loseBall();
      if (kicker != null) {
        ball.velX = 3072;
        ball.velY = 3072;
        Actor.deflectOff(kicker);
      } else {
        setDirVelocity(5120, facing);
        // Otherwise the ball is poked 5120 ahead plus six ticks of the slider's velocity.
        Actor.kickTo(
            5,
            ball.worldX + offsetX + velX * 6,
            ball.worldY + offsetY + velY * 6,
            0,
            -1,
            -1);
      }
      lastTackler = this;
      return;
    }
    // A miss on an arrived move drops the order.
    if (arrived) order = 0;
  }

  // Finds the nearest teammate in direction dir suited to mode and stores the aim
  // point in aimX, aimY and aimSlot. Returns whether a target was found.
  public final boolean findReceiver(int dir, int mode) {
    int mateDist = 0;
    // Modes 0, 4, 7 and 9 reject candidates that team.isBlockedBy reports as blocked from this
    // unit.
    int skipBlocked = mode == 0
            || mode == 4
            || mode == 9
            || mode == 7
        ? 1
        : 0;
    int maxDist;
    int minDist;
    int defaultDist;
    int tryGroundPoint;
    // Each mode sets the accepted distance window and the fallback distance along dir when no
    // teammate fits.
    if (mode == 0) {
      minDist = 12288;
      maxDist = 65536;
      defaultDist = 25600;
      tryGroundPoint = 1;
    } else if (mode == 9) {
      minDist = 12288;
      maxDist = 92160;
      defaultDist = 25600;
      tryGroundPoint = 0;
    } else if (mode == 7) {
      minDist = 6144;
      maxDist = 32768;
      defaultDist = 25600;
      tryGroundPoint = 0;
    } else if (mode == 8) {
      minDist = 6144;
      maxDist = 131072;
      defaultDist = 25600;
      tryGroundPoint = 0;
    } else if (mode == 1) {
      minDist = 20480;
      maxDist = 92160;
      defaultDist = 56320;
      tryGroundPoint = 0;
    } else if (mode == 2 || mode == 5) {
      // Modes 2 and 5 widen the window with kickPower, and defaultDist takes the midpoint before
      // the clamps. For example, kickPower 4 gives minDist 15360, maxDist 38400 and defaultDist
      // 26880, and then minDist is raised to 20480. Below kickPower 2 the upper bound falls under
      // 20480, so no teammate fits.
      minDist = 7680 * (kickPower - 2);
      maxDist = minDist + 23040;
      defaultDist = minDist + maxDist >> 1;
      if (minDist < 20480) minDist = 20480;
      if (maxDist > 92160) maxDist = 92160;
      tryGroundPoint = 0;
    } else if (mode == 3) {
      // Mode 3 never searches: it aims 92160 along dir from the ball and returns false.
      setDirVelocity(92160, dir);
      aimX = ball.worldX + offsetX;
      aimY = ball.worldY + offsetY;
      aimSlot = -1;
      return false;
    } else if (mode == 4) {
      minDist = 6144;
      maxDist = GameState.grounded == 3 ? 65536 : 131072;
      defaultDist = 25600;
      tryGroundPoint = 0;
    } else if (mode == 6) {
      // Mode 6 reaches further from state 8.
      if (actionState == 8) {
        minDist = 76800;
        maxDist = 102400;
        defaultDist = 89600;
      } else {
        minDist = 40960;
        maxDist = 92160;
        defaultDist = 56320;
      }
      tryGroundPoint = 0;
    } else {
      return false;
    }
    int bestDist = 0;
    int fallbackSlot = -1;
    int fallbackX = 0;
    int fallbackY = 0;
    // Only slots 1 to 10 are candidates. Modes 4 and 6 read carrier.slot, so they need a
    // carrier.
    for (int i = 1; i < 11; ++i) {
      Unit mate;
      // Skips this unit, the carrier in modes 4 and 6, GameState.fallback when this side was last
      // owner, and waiting units.
      if (i == slot
          || (mode == 4 || mode == 6)
              && (carrier.slot == i || i == 0)
          || GameState.lastOwner == team.side
              && GameState.fallback != null
              && GameState.fallback.slot == i
          || (mate = team.units[i]).waitTicks != 0) continue;
      for (int j = 0; j < 2; ++j) {
        int candX;
        int candY;
        int candDir;
        int candDist;
        if (j == 0) {
          candX = mate.worldX;
          candY = mate.worldY;
          if (mode == 4 || mode == 6) {
            candDir = angleSector(candX - worldX, candY - worldY);
            candDist = GameCanvas.approxDistance(candX - worldX, candY - worldY);
          } else {
            // Other modes measure from the ball: the direction is the reverse of mate.ballDir and
            // the distance is mate.ballDistance.
            candDir = mate.ballDir + 4 & 7;
            candDist = mate.ballDistance;
          }
          mateDist = candDist;
        } else {
          // The second candidate is the teammate's last ground point. It applies only in mode 0,
          // for role 2 or 3, when that point is not 0,0, and when it lies within 8192 of the
          // first candidate's distance.
          if (tryGroundPoint == 0
              || mate.role != 3 && mate.role != 2
              || mate.landingX == 0 && mate.landingY == 0) continue;
          candX = mate.landingX;
          candY = mate.landingY;
          candDir = angleSector(candX - ball.worldX, candY - ball.worldY);
          candDist = GameCanvas.approxDistance(candX - ball.worldX, candY - ball.worldY);
          if (Math.abs(mateDist - candDist) > 8192) continue;
        }
        if (skipBlocked != 0 && team.isBlockedBy(this, candX, candY)) continue;
        // Modes 4 and 6 accept directions within one sector; the others need an exact match.
        if (mode == 4 || mode == 6) {
          if (isNear(candDir, dir)) {
          } else continue;
        } else if (candDir != dir) continue;
        // Mode 5 remembers the last direction match before the distance check, for use when
        // nothing fits.
        if (mode == 5) {
          fallbackX = candX;
          fallbackY = candY;
          fallbackSlot = i;
        }
        if (candDist < minDist || candDist > maxDist) continue;
        // Mode 9 rejects a teammate if any opponent with zero waitTicks stands within 15360 of
        // it.
        if (mode == 9) {
          boolean unmarked = true;
          for (int i2 = 0; i2 < 11; ++i2) {
            int oppDist;
            Unit opponent = opponents.units[i2];
            Actor lf = opponent;
            if (opponent.waitTicks != 0 || (oppDist = GameCanvas.approxDistance(lf.worldX - mate.worldX, lf.worldY - mate.worldY)) >= 15360)
              continue;
            unmarked = false;
            break;
          }
          if (!unmarked) continue;
        }
        // The nearest qualifying candidate wins; bestDist 0 means none has been found yet.
        if (bestDist != 0 && candDist >= bestDist) continue;
        aimX = candX;
        aimY = candY;
        aimSlot = i;
        bestDist = candDist;
      }
    }
    if (bestDist == 0) {
      // The mode 5 fallback aims defaultDist from the ball toward the remembered teammate; the >>
      // 4 only shrinks the direction vector.
      if (mode == 5 && fallbackSlot != -1) {
        setVelocity(
            defaultDist,
            fallbackX - ball.worldX >> 4,
            fallbackY - ball.worldY >> 4);
        aimX = ball.worldX + offsetX;
        aimY = ball.worldY + offsetY;
        aimSlot = fallbackSlot;
        return true;
      }
      // Otherwise the aim is defaultDist along dir from the ball, with aimSlot -1.
      setDirVelocity(defaultDist, dir);
      aimX = ball.worldX + offsetX;
      aimY = ball.worldY + offsetY;
      aimSlot = -1;
      return false;
    }
    // At the edge, the aim is redirected toward the point orientX(135168), 0 at one eighth of the
    // found distance. aimX is then capped at 111872 on the side the team faces.
    if (isAtEdge()) {
      int edgeDir = angleSector(
              team.orientX(135168) - aimX, 0 - aimY);
      int edgeStep = bestDist >> 3;
      setDirVelocity(edgeStep, edgeDir);
      aimX += offsetX;
      aimY += offsetY;
      if (team.facingLeft && aimX > 111872) aimX = 111872;
      else if (!team.facingLeft && aimX < -111872) aimX = -111872;
    }
    return true;
  }

    public final boolean updateShotRange()
    {
        // Works in team.toCell units, depth along the attack and across sideways; below depth
        // 0x4e00 (19968) there is no shot, so orderShot lobs instead.
        int depth = team.toCell(worldX);
        int across = team.toCell(worldY);
        if(depth < 0x4e00)
            return false;
        // Past the opposing goal's depth, or at depth 0x1e900 (125184) and beyond with |across|
        // under 0x3000 (12288), the full ±13056 range is used.
        if(team.toCell(opponents.goal.worldX) < depth)
        {
            shotMinY = -13056;
            shotMaxY = 13056;
            return true;
        }
        if(depth >= 0x1e900 && Math.abs(across) < 0x3000)
        {
            shotMinY = -13056;
            shotMaxY = 13056;
            return true;
        }
        // Unflipped teams mirror the facing, so both teams use the same direction values for the
        // same sides.
        int dir = facing;
        if(!team.flipped)
            dir = 8 - dir & 7;
        int halfWidth;
        if(GameCanvas.aiSkill == 1 || GameCanvas.aiSkill == 0)
        {
            int widths[] = {
                20, 23, 26, 29, 32
            };
            int pageShift = GameCanvas.aiSkill != 0 ? 0 : 1;
            // On page 0 the index is lastStandIdx, and on page 1 it is lastStandIdx + 1. With five
            // entries, lastStandIdx must stay within 0..4 on page 0 and 0..3 on page 1.
            halfWidth = widths[(1 + lastStandIdx) - pageShift];
        } else
        {
            // The index 1 + lastStandIdx keeps slot 0 free for the blocked case below, so lastStandIdx
            // must stay within 0..4.
            halfWidth = shotHalfWidths[1 + lastStandIdx];
            if(GameState.grounded == 0 && (flags & 1) != 0 && team.isBlocked(worldX, worldY))
                halfWidth = shotHalfWidths[0];
        }
        // The width moves toward 88 as depth falls: unchanged at depth 0x21000 (135168), exactly
        // 88 at 0x4e00. Width 40 at depth 77568 gives 40 + 48 * 57600 / 115200 = 64.
        halfWidth += (88 - halfWidth) * (0x21000 - depth) / 0x1c200;
        int widen = 8;
        int shift = 8;
        if(GameCanvas.aiSkill == 1 || GameCanvas.aiSkill == 0)
        {
            widen = 0;
            shift = 0;
        }
        // Facings 0 and 4 add widen, 5 to 7 twice that; skills 0 and 1 add nothing.
        if(dir == 0 || dir == 4)
            halfWidth += widen;
        else
        if(dir == 5 || dir == 6 || dir == 7)
            halfWidth += widen << 1;
        // Higher skills widen by |across| / 4096 as well.
        if(GameCanvas.aiSkill != 1 && GameCanvas.aiSkill != 0)
            halfWidth += Math.abs(across) >> 12;
        // centre starts at worldY >> 12 and ends, after << 8, at worldY / 16 rounded down to 256:
        // worldY 40960 gives 2560.
        int centre = worldY >> 12;
        if(dir == 0)
            centre -= shift << 1;
        else
        if(dir == 4)
            centre += shift << 1;
        else
        if(dir == 1 || dir == 7)
            centre -= shift;
        else
        if(dir == 3 || dir == 5)
            centre += shift;
        halfWidth <<= 8;
        centre <<= 8;
        shotMinY = centre - halfWidth;
        shotMaxY = centre + halfWidth;
        // Ground state 8 widens both ends by 7168 for teamMode 0, and uses the full ±13056
        // otherwise.
        if(GameState.grounded == 8)
            if(team.teamMode == 0)
            {
                shotMinY -= 7168;
                shotMaxY += 7168;
            } else
            {
                shotMinY = -13056;
                shotMaxY = 13056;
            }
        return true;
    }

    public static Unit findNearestUnit(int side, boolean withKeeper)
    {
        // Searches slots 1 to 10 (0 to 10 with withKeeper) of one side for the smallest
        // ballDistance under 0x51c00 (334848), skipping waiting units; null when none qualifies.
        Unit nearest = null;
        int bestDist = 0x51c00;
        // matchKind 6 stage 9 fixes the answer for side 0 to unit 8.
        if(GameCanvas.matchKind == 6 && side == 0 && GameState.stage == 9 && GameState.stage == 9)
            return GameState.teams[0].units[8];
        for(int j = withKeeper ? 0 : 1; j < 11; j++)
        {
            Unit u;
            if((u = GameState.teams[side].units[j]).waitTicks == 0 && u.ballDistance < bestDist)
            {
                bestDist = u.ballDistance;
                nearest = u;
            }
        }

        return nearest;
    }

    public static void resolveOverlap()
    {
        if(GameCanvas.matchKind == 2 || GameCanvas.matchKind == 6)
            return;
        if(GameState.grounded != 0)
            return;
        Unit mover = null;
        Unit other = null;
        if(carrier == null)
        {
            if(chasers[0] == null)
                mover = findNearestUnit(0, true);
            else
                mover = chasers[0];
            if(chasers[1] == null)
                other = findNearestUnit(1, true);
            else
                other = chasers[1];
            Unit first;
            Unit second;
            // The side that did not touch the ball last is ordered first.
            if(lastToucher == null)
            {
                first = mover;
                second = other;
            } else
            {
                first = lastToucher.team.side != 0 ? mover : other;
                second = lastToucher.team.side != 0 ? other : mover;
            }
            mover = first;
            other = second;
            // Swaps the units if needed so that mover is the one with the larger runSpeed.
            // mover keeps its place and other is the one moved.
            if(mover != null && other != null && mover.runSpeed < other.runSpeed)
            {
                Unit swap = other;
                other = mover;
                mover = swap;
            }
        } else
        {
            mover = carrier;
            if(carrier.opponents.teamMode == 1)
            {
                for(int i = 0; i < 11; i++)
                {
                    Unit mate;
                    if((mate = carrier.opponents.units[i]).waitTicks == 0 && mate.role == 7)
                    {
                        other = mate;
                        break;
                    }
                }

            } else
            {
                other = userUnit;
            }
            if(other == null)
                other = findNearestUnit(1 - mover.team.side, true);
        }
        if(mover == null || other == null)
            return;
        // Falling, sliding, recovering or pursuing units are left alone.
        if(mover.actionState == 9 || mover.action == 15 || mover.action == 17 || mover.action == 31 || other.actionState == 9 || other.action == 15 || other.action == 17 || other.action == 31 || other.followMode == 0)
            return;
        // Only units within 2048 of each other are separated.
        if(GameCanvas.distance(mover.worldX - other.worldX, mover.worldY - other.worldY) > 2048)
            return;
        boolean displaced = false;
        int dirToOther = angleSector(other.worldX - mover.worldX, other.worldY - mover.worldY);
        int otherSpeed = GameCanvas.approxDistance(other.velX, other.velY);
        // When other is behind mover, faces it and moves faster, it is put 1536 beside mover on
        // the side it is already on.
        if(mover.isBehind(other.worldX, other.worldY))
        {
            int dirToMover = angleSector(mover.worldX - other.worldX, mover.worldY - other.worldY);
            if(isNear(other.facing, dirToMover) && otherSpeed > GameCanvas.approxDistance(mover.velX, mover.velY))
            {
                int sideDir;
                if(other.isRightOf(mover.worldX, mover.worldY, other.facing))
                    sideDir = dirToOther + 1 & 7;
                else
                    sideDir = dirToOther - 1 & 7;
                // setDirVelocity leaves its result in offsetX/offsetY. That offset is read on the
                // next lines to place other.
                setDirVelocity(1536, sideDir);
                other.worldX = mover.worldX + offsetX;
                other.worldY = mover.worldY + offsetY;
                other.velocityDirty = true;
                other.pushed = true;
            }
        } else
        {
            // Otherwise other is pushed 512 sideways off mover's line; when it is straight ahead,
            // mover also sidesteps the other way.
            int moverSideDir = mover.facing;
            int pushDir;
            if(mover.isRightOf(other.worldX, other.worldY, mover.facing))
            {
                pushDir = mover.facing + 1 & 7;
                if(dirToOther == mover.facing)
                    moverSideDir = mover.facing - 1 & 7;
            } else
            {
                pushDir = mover.facing - 1 & 7;
                if(dirToOther == mover.facing)
                    moverSideDir = mover.facing + 1 & 7;
            }
            setDirVelocity(512, pushDir);
            other.worldX += offsetX;
            other.worldY += offsetY;
            displaced = true;
            if(dirToOther == mover.facing)
            {
                setDirVelocity(512, moverSideDir);
                mover.worldX += offsetX;
                mover.worldY += offsetY;
                mover.velocityDirty = true;
                mover.pushed = true;
            }
            int gap;
            // Keeps pushing other in 512-unit steps along pushDir until the two units are at least 1536
            // apart.
            while((gap = GameCanvas.approxDistance(mover.worldX - other.worldX, mover.worldY - other.worldY)) < 1536) 
            {
                setDirVelocity(512, pushDir);
                other.worldX += offsetX;
                other.worldY += offsetY;
            }
        }
        // Catches a unit that mover passed over during this tick, anywhere on the segment from
        // prevX/prevY to worldX/worldY. That unit is set 1536 off to the side mover is turning toward.
        if(GameCanvas.nearSegment(other.worldX, other.worldY, mover.prevX, mover.prevY, mover.worldX, mover.worldY, 1536))
        {
            int stepAsideDir;
            if(mover.isRightOf(other.worldX, other.worldY, mover.facing))
                stepAsideDir = mover.facing + 1 & 7;
            else
                stepAsideDir = mover.facing - 1 & 7;
            setDirVelocity(1536, stepAsideDir);
            other.worldX = mover.worldX + offsetX;
            other.worldY = mover.worldY + offsetY;
            displaced = true;
        }
        // Final guard. Whatever happened above, other ends at least 1536 from mover, along the
        // line between them.
        if(GameCanvas.approxDistance(other.worldX - mover.worldX, other.worldY - mover.worldY) < 1536)
        {
            setVelocity(1536, other.worldX - mover.worldX, other.worldY - mover.worldY);
            other.worldX = mover.worldX + offsetX;
            other.worldY = mover.worldY + offsetY;
            displaced = true;
        }
        // A pushed unit is paused for 5 and turned back to the ball. The exception is the
        // user-controlled unit in actionState 1 with orderArg 7.
        if(displaced && (!other.userControlled || other.actionState != 1 || other.orderArg != 7))
        {
            other.velocityDirty = true;
            other.pushed = true;
            if(other.facing != other.ballDir)
                other.desiredDir = other.ballDir;
            other.startRecovery(5);
        }
    }

    private void updateSave()
    {
        // Only the dive and catch actions 100 to 106 test contact.
        if(action >= 100 && action <= 106)
        {
            boolean handled = false;
            if(carrier == null && saveKind >= -1)
            {
                Unit keeper = this;
                boolean hit;
                if(GameCanvas.matchKind == 6)
                {
                    hit = false;
                } else
                {
                    // reach of the move: side extents, then upper and lower height
                    int left = -4608;
                    int right = 4608;
                    int top = 9216;
                    int bottom = 0;
                    if(keeper.action == 102)
                    {
                        left = -4608;
                        right = 4608;
                        top = 9216;
                        bottom = 0;
                    } else
                    if(keeper.action == 100 || keeper.action == 101)
                    {
                        left = -4608;
                        right = 4608;
                        top = 20992;
                        bottom = 0;
                    } else
                    if(keeper.action == 103 || keeper.action == 104)
                    {
                        left = -9216;
                        right = 9216;
                        top = 15360;
                        bottom = 0;
                    } else
                    if(keeper.action == 105 || keeper.action == 106)
                    {
                        left = -7680;
                        right = 7680;
                        top = 23040;
                        bottom = 9216;
                    }
                    // Flag 0x80 pads by 256, else by reach, which for slot 0 is 256 down to -512;
                    // a negative pad narrows the box and leaves top and bottom unchanged.
                    int pad = (keeper.flags & 0x80) != 0 ? 256 : keeper.reach;
                    left -= pad;
                    right += pad;
                    if(pad > 0)
                    {
                        top += pad;
                        bottom -= pad;
                    }
                    if(bottom < 0)
                        bottom = 0;
                    // teamMode 1 above skill 1 widens the box by 256 on each side.
                    if(keeper.team.teamMode == 1 && GameCanvas.aiSkill > 1)
                    {
                        left -= 256;
                        right += 256;
                    }
                    // For facings 0 and 4 the plane lies across X at worldY. For every other facing
                    // it lies across Y at worldX.
                    if(keeper.facing != 0 && keeper.facing != 4)
                        hit = Actor.ball.bounceOffPlane(3, keeper.worldX, keeper.worldY + left, keeper.worldY + right, keeper.worldZ + top, keeper.worldZ + bottom);
                    else
                        hit = Actor.ball.bounceOffPlane(2, keeper.worldY, keeper.worldX + left, keeper.worldX + right, keeper.worldZ + top, keeper.worldZ + bottom);
                }
                if(hit)
                {
                    int ballSpeed = GameCanvas.approxDistance(Actor.ball.velX, Actor.ball.velY);
                    boolean held = true;
                    boolean diveAction = action >= 100 && action <= 106;
                    // flag3 and flag4 mark a landing more than 24 (in 256 units) off centre on
                    // either side, mirrored by team.flipped; wrongSide is a dive toward the
                    // opposite side.
                    boolean flag3 = Actor.ball.landingY >> 8 > 24 && !team.flipped || Actor.ball.landingY >> 8 < -24 && team.flipped;
                    boolean flag4 = Actor.ball.landingY >> 8 > 24 && team.flipped || Actor.ball.landingY >> 8 < -24 && !team.flipped;
                    boolean wrongSide = flag4 && (action == 101 || action == 104 || action == 106) || flag3 && (action == 100 || action == 103 || action == 105);
                    int excess;
                    // a fast ball may slip through
                    if((lastOutfieldCarrier == null || lastOutfieldCarrier.team.side != team.side) && (diveAction || canAct()) && (excess = ballSpeed - guardY) > 0)
                    {
                        if(wrongSide)
                        {
                            held = false;
                        } else
                        {
                            // Each 1280 of ball speed above guardY adds one to slip, up to 2; the
                            // ball escapes when a roll 0..range is below slip + 2, so slip 2 with
                            // range 4 escapes on 4 of 5 rolls and slip 0 on 2 of 5.
                            int slip = excess / 1280;
                            if(slip > 2)
                                slip = 2;
                            int range = 4;
                            if(GameCanvas.weather != 0)
                                range = 3;
                            if(GameCanvas.randomRange(0, range) < slip + 2)
                                held = false;
                        }
                    }
                    if(held)
                    {
                        if(team.teamMode == 0)
                        {
                            GameCanvas.showCaption = true;
                            Actor.caption.setAnimation(15, true);
                        }
                        Actor.ball.worldX = worldX;
                        Actor.ball.worldY = worldY;
                        // Actions 100 and 101 hold the ball at 5120, 105 and 106 leave its height,
                        // others put it at the unit's height.
                        if(action == 100 || action == 101)
                            Actor.ball.worldZ = 5120;
                        else
                        if(action != 105 && action != 106)
                            Actor.ball.worldZ = worldZ;
                        Actor.ball.velX = velX;
                        Actor.ball.velY = velY;
                        Actor.ball.velZ = 0;
                        takeBall();
                        actionCount++;
                    } else
                    {
                        if(team.teamMode == 0)
                        {
                            GameCanvas.showCaption = true;
                            Actor.caption.setAnimation(16, true);
                        }
                        // On a miss the ball is launched first. takeBall runs before loseBall so
                        // the last toucher and order resets still happen.
                        Actor.deflectOff(this);
                        takeBall();
                        loseBall();
                        actionCount++;
                    }
                    handled = true;
                }
            }
            // A rush-out save (saveKind below -1) that found nothing is re-ordered while the catch
            // animation is in its first four steps.
            if(!handled && saveKind < -1 && (action == 103 || action == 104) && sequenceStep < 4)
                orderSave();
        }
        // While held, the ball is reset onto the unit every tick.
        if(hasBall)
        {
            Actor.resetBall(Actor.ball.worldX, Actor.ball.worldY);
            Actor.ballInHands = true;
        }
        // Catches stop at step 4 and dives at step 7.
        if((action == 103 || action == 104) && sequenceStep == 4 || (action == 101 || action == 100) && sequenceStep == 7)
        {
            velY = 0;
            velX = 0;
        }
        if(finished)
            if(action == 100 || action == 101 || action == 105 || action == 106 || action >= 102 && action <= 104)
            {
                velX = 0;
                velY = 0;
                // Action 103 turns to ((facing - 1) / 2) * 2 + 3, so facing 1 gives 3 and facing 4
                // gives 5; action 104 uses + 7, so facing 4 gives 1.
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
                // After 107 the pause is recoveryTicks / 4; after any other finished action it is recoveryTicks
                // / 2.
                if(hasBall)
                    holdInHands();
                else
                    startRecovery(recoveryTicks >> 2);
            } else
            {
                startRecovery(recoveryTicks >> 1);
            }
    }

    private void startSave(boolean rushOut)
    {
        // In phase 99 a save happens only while diveArmed.
        if(GameCanvas.matchPhase == 99 && !GameState.diveArmed)
            return;
        // saveKind is replaced by 2, 3 or 4 in every branch except the far one at or beyond
        // 0x7800. There it stays -1.
        saveKind = rushOut ? -2 : -1;
        velX = 0;
        velY = 0;
        actionState = 7;
        // With no carrier, the save is aimed at screenRight, laneWidth and targetZ.
        int ballX = carrier != null ? Actor.ball.worldX : screenRight;
        int ballY = carrier != null ? Actor.ball.worldY : laneWidth;
        int ballZ = carrier != null ? Actor.ball.worldZ : targetZ;
        facing = desiredDir = ballDir;
        int dist = GameCanvas.approxDistance(ballX - worldX, ballY - worldY);
        int approachDir = ballDir;
        int turn = wrapDelta(facing, angleSector(ballX - worldX, ballY - worldY));
        // Close (under 0x1800, 6144): a ball above 0x2400 (9216) gets 100 or 101 by side; under
        // 3072 action 102 unless keeperDive is 0 with steerLock 1; else 103 or 104.
        if(!rushOut && dist < 0x1800)
        {
            if(ballZ > 0x2400)
            {
                if(turn == 0)
                {
                    if(worldX > 0)
                        setAction(Actor.ball.velY > 0 ? 101 : 100);
                    else
                        setAction(Actor.ball.velY > 0 ? 100 : 101);
                } else
                {
                    setAction(turn < 0 ? 101 : 100);
                }
            } else
            if(dist < 0xc00 && (GameState.keeperDive != 0 || GameState.steerLock != 1))
                setAction(102);
            else
                setAction(turn < 0 ? 104 : 103);
            saveKind = 2;
        } else
        if(!rushOut && dist >= 0x3c00)
        {
            if(dist < 0x7800)
            {
                if(GameState.diveArmed)
                {
                    if(GameState.keeperDive == 1)
                        velY = 1024;
                    else
                    if(GameState.keeperDive == -1)
                        velY = -1024;
                    velX = ballX <= 0 ? 512 : -512;
                } else
                {
                    setDirVelocity(256, approachDir);
                    velX = offsetX;
                    velY = offsetY;
                }
                if(ballZ > 0x2400)
                    setAction(turn < 0 ? 101 : 100);
                else
                    setAction(turn < 0 ? 104 : 103);
                saveKind = 3;
            } else
            {
                setAction(turn < 0 ? 104 : 103);
            }
        } else
        {
            // Middle band or rush out: steps 256 toward the ball, or along facing when rushing,
            // with 105 or 106 for a high ball (saveKind 4) or 103 or 104 low (saveKind 3).
            if(rushOut)
                setDirVelocity(256, facing);
            else
                setDirVelocity(256, approachDir);
            velX = offsetX;
            velY = offsetY;
            if(ballZ > 0x2400)
            {
                setAction(turn < 0 ? 106 : 105);
                saveKind = 4;
            } else
            {
                setAction(turn < 0 ? 104 : 103);
                saveKind = 3;
            }
        }
        // The dive arming is used up by every save that starts.
        GameState.diveArmed = false;
    }

    private boolean canClaimBall()
    {
        if(slot == 0 && ticksSinceTouch >= 3 && GameState.grounded == 0)
        {
            // Requires slot 0, at least 3 counts, no carrier, and no last touch by this side.
            // The unit must be within 4096, facing within two sectors of the ball, with the
            // ball below 3072.
            if(carrier == null && (lastOutfieldCarrier == null || lastOutfieldCarrier.team.side != team.side) && team.inShotZone(worldX, worldY) && ballDistance < 4096 && Math.abs(wrapDelta(ballDir, facing)) < 3 && Actor.ball.worldZ < 3072)
                return true;
            else
                return false;
        } else
        {
            return false;
        }
    }

    private void claimBall()
    {
        // The ball is put on the unit with the unit's now zero velocity, then taken.
        velX = 0;
        velY = 0;
        actionState = 8;
        // order mirrors state 8, so a later reset to state 0 or 1 dispatches order 8 to
        // holdInHands.
        order = actionState;
        // A ball to the left of facing gives action 104, otherwise 103.
        setAction(wrapDelta(facing, ballDir) < 0 ? 104 : 103);
        Actor.ball.worldX = worldX;
        Actor.ball.worldY = worldY;
        Actor.ball.worldZ = worldZ;
        Actor.ball.velX = velX;
        Actor.ball.velY = velY;
        Actor.ball.velZ = velZ;
        autoFire = true;
        takeBall();
    }

    private void holdInHands()
    {
        // Keeps the ball at 6400 on the unit, faces 2 or 6 by team.flipped and plays action 108;
        // state 8 then handles the kick.
        velX = 0;
        velY = 0;
        Actor.resetBall(worldX, worldY);
        Actor.ball.worldZ = 6400;
        actionState = 8;
        order = actionState;
        facing = team.flipped ? 2 : 6;
        desiredDir = facing;
        Actor.ballInHands = true;
        setAction(108);
    }

    public static boolean keeperKickPending()
    {
        // True only while no one carries the ball, slot 0 last touched it in action 109 or 110,
        // and ticksSinceTouch is still 0.
        if(carrier == null && lastToucher != null && lastToucher.slot == 0 && (lastToucher.action == 109 || lastToucher.action == 110) && ticksSinceTouch == 0)
            return true;
        else
            return false;
    }

    public final void select()
    {
        if(userUnit != this)
        {
            // The previous user unit loses its orders and user control before this unit takes over.
            if(userUnit != null)
            {
                userUnit.requestedDirection = -1;
                userUnit.requestedKick = -1;
                userUnit.userControlled = false;
                userUnit.hasOrders = false;
                userUnit.holdBack = false;
                userUnit.resetAction(false);
            }
            userControlled = true;
            userUnit = this;
            recoverUntil = 0L;
            if(GameState.grounded == 0 && !hasBall)
                followMode = 1;
            // Outfield units drop their current order; slot 0 keeps it.
            if(slot != 0)
                resetAction(false);
            coastDir = -1;
            knockMode = 0;
            chargeKind = 0;
            followMode = -1;
            // The unit's name is shown as an overlay when selection changes.
            GameCanvas.setOverlayText(GameCanvas.unitNames[slot]);
        }
    }

    public static void clearSelection()
    {
        if(userUnit != null)
        {
            userUnit.requestedDirection = -1;
            userUnit.requestedKick = -1;
            userUnit.holdBack = false;
            userUnit.userControlled = false;
            userUnit.resetAction(false);
            userUnit = null;
        }
        // chargeKind is cleared even when no unit was selected.
        chargeKind = 0;
    }

    private void moveTowardEdge()
    {
        // Aims a mode 5 search toward team.toCell(0x21000), 0; failing that, a mode 2 search along
        // direction 4 or 0, toward Y 0 from either side.
        int edgeDir = angleSector(team.toCell(0x21000) - worldX, 0 - worldY);
        int fallbackDir = worldY <= 0 ? 4 : 0;
        if(!findReceiver(edgeDir, 5))
            findReceiver(fallbackDir, 2);
        // matchKind 6 stage 11 also enables audio.
        if(GameCanvas.matchKind == 6 && GameState.stage == 11)
            GameState.audioEnabled = true;
    }

    private int evaluateDirection(int dir)
    {
        // Returns 0 in controlMode 1, with no direction, for a direction within one sector of the
        // ball, or within 6400 of it; otherwise modeAttack.
        if(team.controlMode == 1 || dir == -1)
            return 0;
        if(isNear(ballDir, dir))
            return 0;
        if(ballDistance < 0x1900)
            return 0;
        else
            return modeAttack;
    }

    public final void takeBall()
    {
        // The previous carrier becomes lastToucher, and a lastPasser from the other side is
        // forgotten.
        GameState.pendingSlot = -1;
        if(carrier != null)
        {
            carrier.hasBall = false;
            lastToucher = carrier;
        }
        recoverUntil = 0L;
        followMode = -1;
        if(lastPasser != null && team.side != lastPasser.team.side)
            lastPasser = null;
        if(GameCanvas.matchKind == 6 && requestedKick != 4)
            GameState.reachedLimit = false;
        hasBall = true;
        carrier = this;
        carryTicks = 0;
        // A pending dribbler is consumed, and carryTicks then starts at 3 instead of 0.
        if(dribbler != null)
        {
            dribbler = null;
            carryTicks = 3;
        }
        // In teamMode 0 the new carrier becomes the user unit.
        if(team.teamMode == 0)
            select();
        // Possession ends every chase.
        clearChasers();
        // Only units with index 1..10 of the home team are candidates, and only when team.teamMode is
        // 1. The nearest one without waitTicks is selected after the loop.
        int bestDist = 0x51c00;
        Unit nearest = null;
        for(int j = 0; j < 11; j++)
        {
            Unit homeUnit = GameState.home.units[j];
            if(j != 0 && team.teamMode == 1 && homeUnit.waitTicks == 0 && (nearest == null || homeUnit.ballDistance < bestDist))
            {
                nearest = homeUnit;
                bestDist = homeUnit.ballDistance;
            }
            // Unless this is GameState.lead while grounded is nonzero, every unit of both teams
            // drops its queued kick, requested direction and pursuit, and tall units are freed.
            if(GameState.lead != this || GameState.grounded == 0)
            {
                homeUnit.requestedDirection = -1;
                homeUnit.requestedKick = -1;
                homeUnit.followMode = -1;
                homeUnit.holdBack = false;
                if(homeUnit.tall)
                {
                    homeUnit.idleCounter = 0;
                    homeUnit.team.freeSlots[homeUnit.slot] = true;
                    homeUnit.tall = false;
                }
                Unit awayUnit;
                (awayUnit = GameState.away.units[j]).requestedDirection = -1;
                awayUnit.requestedKick = -1;
                awayUnit.followMode = -1;
                if(awayUnit.tall)
                {
                    awayUnit.idleCounter = 0;
                    awayUnit.team.freeSlots[awayUnit.slot] = true;
                    awayUnit.tall = false;
                }
            }
        }

        // For teamMode 1 the nearest home outfield unit found above takes user control.
        if(nearest != null)
            nearest.select();
        // Returns before rearChaser is cleared, so it still points here after the event is
        // queued for the other side.
        if(rearChaser == this && GameState.isActiveFor(this))
        {
            GameState.fouler = this;
            GameState.restart(6, 1 - team.side, worldX, worldY);
            GameCanvas.incrementCounter(team.side, 5);
            return;
        }
        rearChaser = null;
    }

    /**
     * Clears the shared possession state; the previous carrier is kept in lastToucher, and in
     * lastOutfieldCarrier when this unit's slot is not 0.
     */
    public final void loseBall()
    {
        // Stage 40 marks ballWon when side 1 loses the ball while 2048 is held.
        if (GameState.stage == 40 && team.side == 1 && GameCanvas.isHeld(2048)) GameState.ballWon = true;
        if (carrier == this) {
            lastPadDir = -1;
            if (slot == 0) Actor.ballInHands = false;
            isHeld = false;
        }
        if (slot != 0) {
            // Must run before carrier is cleared below, or lastOutfieldCarrier and lastToucher would
            // receive null.
            lastOutfieldCarrier = carrier;
        }
        hasBall = false;
        lastToucher = carrier;
        carrier = null;
        dribbler = null;
        // ticksSinceTouch restarts so canControlBall's 3-tick rule applies, and any charge is
        // cancelled.
        ticksSinceTouch = 0;
        chargeKind = 0;
    }

    public final void becomeChaser()
    {
        // Does nothing for the unit that already is its side's chaser, so repeated calls do
        // not reset chaseStage or the team timers.
        if (!isChaser) {
            int pidx;
            // The previous holder loses isChaser before this unit takes the slot, so each side has
            // at most one chaser.
            if (chasers[team.side] != null) {
                chasers[team.side].isChaser = false;
            }
            isChaser = true;
            chaseStage = 1;
            // rearChaser changes only when the slot moves to a different unit that
            // GameState.qualifies accepts.
            if (chasers[team.side] != this && GameState.qualifies(this)) {
                rearChaser = this;
            }
            chasers[team.side] = this;
            // A new chaser cancels the team delay and any knock-ahead or sprint.
            team.delay = 0;
            knockMode = 0;
            sprinting = false;
            dirty = true;
            if (team.busy) {
                // For the leading side, states 3, 4, 2 and 1 are each picked for 20 of the 100
                // values, and 0 for the rest. A slot-0 lastToucher, or game state 6 on stage 11,
                // forces 0.
                int chance = GameCanvas.randomRange(0, 99);
                if (team.side == GameState.leaderIndex) {
                    if (lastToucher != null && lastToucher.slot == 0)
                        pidx = 0;
                    else if (GameCanvas.matchKind == 6 && GameState.stage == 11)
                        pidx = 0;
                    else if (chance < 20) pidx = 3;
                    else if (chance < 40) pidx = 4;
                    else if (chance < 60) pidx = 2;
                    else if (chance < 80) pidx = 1;
                    else pidx = 0;
                } else {
                    if (lastToucher != null && (lastToucher.slot == 0 || lastToucher.isAtEdge()))
                        pidx = 0;
                    else pidx = 0;
                }
                // The chosen state is passed to team.setState.
                team.setState(pidx);
                // Sector from this unit toward the team point. The unit turns only when team.subState
                // is 0 and it is not already facing that sector.
                int angle_q1 = angleSector(team.worldX - worldX, team.worldY - worldY);
                if (team.subState == 0 && wrapDelta(facing, angle_q1) != 0) {
                    setFacing(angle_q1);
                }
            }
        }
    }

    public static void clearChasers()
    {
        // Both the flag and the stage are reset, so the next becomeChaser starts at stage 1.
        if (chasers[0] != null) {
            chasers[0].isChaser = false;
            chasers[0].chaseStage = 0;
            chasers[0] = null;
        }
        if (chasers[1] != null) {
            chasers[1].isChaser = false;
            chasers[1].chaseStage = 0;
            chasers[1] = null;
        }
    }

    // number of steps at the given speed until the target is within reach
    static int countStepsTo(int spd, int fromX, int fromY, int toX, int toY)
    {
        // Simulates straight steps with the same speed scaling as moveTowardsTarget. Distance
        // 10000 at spd 1024 (step about 1920, radius about 1440) gives 5 steps. The step is left
        // in offsetX and offsetY, overwriting them for callers.
        int steps = 0;
        int targetRadius = 256 + (spd >> 1);
        setVelocity(spd, toX - fromX, toY - fromY);
        int totalDist;
        if ((totalDist = GameCanvas.distance(offsetX, offsetY)) != 0) {
            // Step length is rescaled to spd*480/256, e.g. spd 256 gives 480;
            // the reach radius is scaled by the same factor.
            int scaledSpd = spd * 480 >> 8;
            offsetX = offsetX * scaledSpd / totalDist;
            offsetY = offsetY * scaledSpd / totalDist;
            targetRadius = targetRadius * scaledSpd / totalDist;
        }
        while (GameCanvas.approxDistance(toX - fromX, toY - fromY) > targetRadius) {
            fromX += offsetX;
            fromY += offsetY;
            steps++;
        }
        return steps;
    }

    private void updateChase(int lookDir)
    {
        // Run for the chaser with the pressed direction; stage 1 picks a destination, 2 runs, 3
        // waits for the turn animation, 4 follows the ball.
        if (lookDir != -1) requestTurn(lookDir);
        if (GameCanvas.matchKind == 6 && GameState.stage >= 33) return;
        switch (chaseStage) {
            // state 1: choose where to run
            case 1:
                boolean useSpeed2 = false;
                if (team.busy) {
                    int approachSteps;
                    // Steps at runSpeed speed plus bias; if that would overrun the countdown,
                    // sprintSpeed speed is tried and the run uses it.
                    if ((approachSteps = countStepsTo(runSpeed, worldX, worldY, team.targetX, team.targetY)
                            + team.bias) > team.countdown) {
                        approachSteps = countStepsTo(sprintSpeed, worldX, worldY, team.targetX, team.targetY)
                                + team.bias;
                        useSpeed2 = true;
                    }
                    // Fewer steps than the countdown means too early: count down and wait. Equal:
                    // go now to the team target. More: too late, so chase the clamped landing
                    // point and drop the plan.
                    if (approachSteps < team.countdown) {
                        team.countdown--;
                        return;
                    }
                    if (approachSteps == team.countdown) {
                        moveToSmart(team.targetX, team.targetY, useSpeed2);
                    } else {
                        moveToSmart(GameCanvas.clamp(Actor.ball.landingX, -135168, 135168),
                                GameCanvas.clamp(Actor.ball.landingY, -86016, 86016), true);
                        team.busy = false;
                        team.delay = 0;
                    }
                    team.countdown = -1;
                    chaseStage = 4;
                    return;
                }
                int targetPosX = Actor.ball.landingX;
                int targetPosY = Actor.ball.landingY;
                if ((Actor.ballState == 1 || Actor.ballState == 10) && team.pathMode == 1) {
                    team.setState(1);
                    targetPosX = team.targetX;
                    targetPosY = team.targetY;
                }
                countStepsTo(runSpeed, worldX, worldY, Actor.ball.landingX, Actor.ball.landingY);
                // A bounced ball is chased urgently; otherwise a normal run to the landing point
                // or team target.
                if (Actor.bounced) {
                    if (Actor.ballState != 0) {
                        moveToSmart(Actor.ball.landingX, Actor.ball.landingY, true);
                    } else {
                        moveToSmart(Actor.ball.worldX, Actor.ball.worldY, true);
                    }
                } else {
                    moveToSmart(targetPosX, targetPosY, false);
                }
                chaseStage = 2;
                return;
            // state 2: running
            case 2:
                if (arrived) {
                    // On arrival, turn toward the ball unless already facing or turning there,
                    // the ball's path is near, or canControlBall succeeds.
                    if (facing != ballDir && desiredDir != ballDir && !nearBallPath(4) && !canControlBall()) {
                        setFacing(-1);
                    }
                    chaseStage = 3;
                    return;
                }
                if (!Actor.bounced) {
                    return;
                }
                if (Actor.ballState != 0) {
                    moveToSmart(Actor.ball.landingX, Actor.ball.landingY, true);
                    return;
                }
                moveToSmart(Actor.ball.worldX, Actor.ball.worldY, true);
                return;
            // state 3: wait for the animation
            case 3:
                if (!finished && !looping) {
                    return;
                }
                chaseStage = 4;
                return;
            // state 4: follow the ball
            case 4:
                break;
            default:
                return;
        }

        // Stage 4: a bounced ball is chased; only user units follow a ball in state 6 or close in
        // on a ball in state 0.
        if (Actor.bounced) {
            if (Actor.ballState == 0 && Actor.ballState != 6) {
                moveToSmart(Actor.ball.worldX, Actor.ball.worldY, true);
                return;
            }
            moveToSmart(Actor.ball.landingX, Actor.ball.landingY, true);
            return;
        }
        if (!userControlled) {
            return;
        }
        if (Actor.ballState == 6) {
            moveToSmart(Actor.ball.worldX, Actor.ball.worldY, true);
            return;
        }
        if (Actor.ballState != 0) {
            return;
        }
        // In state 0, a user-controlled unit closes in only when lookDir is within one step of
        // ballDir.
        if (lookDir == -1 || !isNear(lookDir, ballDir)) {
            return;
        }
        moveToSmart(Actor.ball.worldX, Actor.ball.worldY, false);
    }

    /**
     * Sets action and looping, then chooses a sheet (slot 0 only) and the frame index
     * animIdx + direction. Codes with no direction rule leave the animation unchanged.
     */
    public final void setAction(int action)
    {
        this.action = action;
        // These codes loop; 71 and 72 also loop, set below.
        looping = action == 0 || action == 1 || action == 23 || action == 24 || action == 33
                || action == 34 || action == 37 || action == 39 || action == 62 || action == 63
                || action == 57 || action == 32;
        int animIdx = 0;

        // --- Animation index resolution ---
        switch (action) {
            case 0:
                // Idle frame: slot 0 uses 10, difficulty 0 uses 0, and the human side's taker from
                // subMode 5 on (not 12) uses 140 at difficulty 3 or 135; others keep 0.
                if (slot == 0) {
                    animIdx = 10;
                } else if (GameState.difficulty == 0) {
                    animIdx = 0;
                } else if (team.side == GameState.humanIndex
                        && slot == GameState.takerSlot && GameState.subMode >= 5 && GameState.subMode != 12) {
                    animIdx = GameState.difficulty == 3 ? 140 : 135;
                }
                break;
            case 1:
            case 34:
                animIdx = 64;
                break;
            case 4:
            case 5:
                if (hasBall) {
                    animIdx = 55;
                }
                break;
            case 6:
            case 7:
                if (hasBall) {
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
                if (ballControl == 0) {
                    animIdx = 35;
                } else if (ballControl == 3) {
                    animIdx = 45;
                } else {
                    animIdx = 40;
                }
                break;
            case 11:
                if (team.subState == 0 && kickPower >= 3) {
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
                effectPending = true;
                break;
            case 16:
                animIdx = 79;
                break;
            case 17:
                animIdx = 121;
                break;
            case 18:
                if (kickArg > 0) {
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
                if (ballControl == 0) {
                    animIdx = 20;
                } else if (ballControl == 3) {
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
                effectPending = true;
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
                Actor.audioEnabled = false;
                break;
            case 107:
                if (hasBall) animIdx = 5;
                else animIdx = 116;
                Actor.audioEnabled = true;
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

        // A slot-0 unit other than spareUnit switches sheets: codes 1..99, and 107 without
        // hasBall, use sheet 0, everything else sheet 1. A sheet change forces the animation to
        // restart.
        if (slot == 0 && this != Actor.spareUnit)
        {
            // A slot 0 carrier going to stand or run clears ballInHands.
            if (hasBall == true && (action == 0 || action == 1)) Actor.ballInHands = false;
            SpriteSheet sheet;
            if (action > 0 && action < 100) {
                sheet = SpriteSheet.instances[0];
            } else if (action == 107 && hasBall == false) {
                sheet = SpriteSheet.instances[0];
            } else
                sheet = SpriteSheet.instances[1];
            if (spriteSheet != sheet) {
                spriteSheet = sheet;
                restartAnimation = true;
            }
        }

        // Direction index and flip for the resolved animation
        int direction = facing;
        // Frames exist for directions 0 to 4; 5 to 7 reuse 3 to 1 mirrored, so facing 6 draws
        // frame 2 flipped.
        boolean flip = direction > 4;
        boolean resolved = true;

        switch (action) {
            case 0:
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
                // Four-frame turns: facing 6 gives frame 3 unflipped here and (4 - 3) & 3 = 1
                // flipped in the next group.
                direction = direction >> 1;
                flip = false;
                break;

            case 5:
            case 8:
            case 20:
            case 26:
                direction = 4 - (direction >> 1) & 3;
                flip = true;
                break;

            case 6:
            case 7:
            case 21:
            case 22:
            case 27:
            case 28:
                // Facing 6 gives (8 - 6) >> 1 = 1 flipped; facing 3 gives 1 unflipped.
                if (flip)
                    direction = 8 - direction >> 1;
                else direction = direction >> 1;
                break;

            case 13:
                // The frame follows the ball's Y motion: moving toward negative Y turns 1 and 7
                // into 3 and 5 and turns 2 and 6 into 0 and 8, so facing 7 draws frame 3 flipped;
                // moving toward positive Y turns 3 and 5 into 1 and 7.
                if (Actor.ball.velY < 0) {
                    if (direction != 2 && direction != 6) {
                        if (direction == 1 || direction == 7) {
                            direction = direction ^ 2;
                        }
                    } else {
                        direction = direction == 2 ? 0 : 8;
                    }
                } else if (Actor.ball.velY > 0) {
                    if (direction == 3 || direction == 5) {
                        direction = direction ^ 2;
                    }
                }
                if (flip) direction = 8 - direction;
                break;

            case 33:
            case 38:
            case 46:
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
                flip = !team.flipped;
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
                // Dives pick animation 15 or 16 by the sign of worldX and mirror on the other
                // sign.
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
                // Facings 5 to 7 use the next animation index as well as the flip.
                if (flip) animIdx++;
                break;

            default:
                // restartAnimation is not cleared here, so a pending restart carries over to the next
                // resolved action.
                resolved = false;
                break;
        }

        if (resolved) {
            // setAnimation restarts on a flip change, a sheet change or a pending request, and the
            // request is cleared once used.
            if (flipX != flip) restartAnimation = true;
            flipX = flip;
            setAnimation(animIdx + direction, restartAnimation);
            restartAnimation = false;
        }
    }

    private boolean isBehind(int px, int py)
    {
        // True when the point lies strictly on the back side of the line through the unit across
        // its facing; facing 1 (toward +X and -Y) counts (-1, 1) as behind and (1, 1) as not.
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
     * Half-plane test toward sector (dir + 2) & 7: 0 tests right (dx > 0), 6 tests up. Values
     * outside 0..7 give false.
     */
    public final boolean isRightOf(int x, int y, int dir)
    {
        int dx = x - worldX;
        int dy = y - worldY;
        switch (dir) {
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

    public static int angleSector(int dx, int dy)
    {
        // dx 0 gives 4 for positive dy and 0 otherwise, including the origin.
        if (dx == 0) {
            if (dy > 0) return 4;
            return 0;
        }

        if (dy == 0) {
            if (dx > 0) return 2;
            return 6;
        }

        // ratio is |dy/dx| * 256; dx 100, dy -50 gives 128, between the two limits, so sector 1.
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

    public static int wrapDelta(int a, int b)
    {
        // Shortest signed turn from a to b for values 0..7, in -3..4, with a reversal always +4; a
        // 7, b 1 gives 2 and a 1, b 7 gives -2.
        int d;
        if ((d = b - a) > 4) return d - 7 - 1;
        if (d < -3) return d + 7 + 1;
        return d;
    }

    public static boolean isNear(int a, int b)
    {
        int d;
        if ((d = b - a) < 2 && d > -2) return true;
        if (d == 7 || d == -7) return true; // neighbours across the 7/0 wrap
        return false;
    }

    public static boolean withinTwoSteps(int a, int b)
    {
        // Two steps either side, wrap included: |d| at most 2 or at least 6, so 0 and 6 count.
        int d;
        if ((d = b - a) < 3 && d > -3) return true;
        return d > 5 || d < -5;
    }

    public static void setDirVelocity(int speed, int key)
    {
        // Writes an offset of length speed along a sector into offsetX and offsetY; diagonals use
        // 362/512 per axis, so speed 2048 gives 1448 each. A key outside 0..7 leaves the previous
        // offset.
        switch (key) {
            case 0:
                offsetX = 0;
                offsetY = -speed;
                break;
            case 1:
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

    public static void setVelocity(int speed, int dx, int dy)
    {
        // The offset is speed * (dx, dy) / approxDistance, so its length is about speed; a zero
        // vector gives 0, 0.
        int steps;
        if ((steps = GameCanvas.approxDistance(dx, dy)) == 0) {
            offsetY = 0;
            offsetX = 0;
        } else {
            offsetX = speed * dx / steps;
            offsetY = speed * dy / steps;
        }
    }

    private static void scaledDirVelocity(int speed, int key)
    {
        setDirVelocity(speed, key);
        int spd480 = speed * 480 >> 8;
        int steps;
        if ((steps = GameCanvas.distance(offsetX, offsetY)) != 0) {
            offsetX = offsetX * spd480 / steps;
            offsetY = offsetY * spd480 / steps;
        }
    }

    public static int scaledSteps(int speed, int dx, int dy, int diff)
    {
        setVelocity(speed, dx, dy);
        int spd480 = speed * 480 >> 8;
        int a;
        if ((a = GameCanvas.distance(offsetX, offsetY)) != 0) {
            offsetX = offsetX * spd480 / a;
            offsetY = offsetY * spd480 / a;
            if (diff != 0) return diff * spd480 / a;
        }
        return 0;
    }

    public final boolean isAtEdge()
    {
        // Needs |worldX| >= 32768 on the side given by team.flipped and |worldY| >= 23296.
        if (team.flipped ? worldX < 32768 : worldX > -32768) return false;
        if ((worldY < 23296) && (worldY > -23296)) return false;
        return true;
    }

    private static boolean isInRange(int a)
    {
        // Actions 2 to 9 inclusive.
        if (a < 2 || a > 9) return false;
        return true;
    }

    public final void paint(Graphics g)
    {
        // four 8-byte entries: sheet, sequence|mode, length, frame, x (lo, hi), y (lo, hi)
        int offset;
        // Entries with a negative sheet byte are skipped, which is how update hides trails off
        // screen. Byte 3 counts frames drawn and stops at byte 2's length; the low 6 bits of byte
        // 1 select the sequence and the top two bits are passed on as the draw mode. Coordinates
        // are rebuilt from their two bytes and made relative to the view.
        for (int baseX = 0; baseX < 4; baseX = baseX + 1) {
            offset = baseX << 3;
            if (0 <= (afterimages[offset + 0])) {
                SpriteSheet tileToRender = SpriteSheet.instances[afterimages[offset + 0]];
                if (afterimages[offset + 3] < afterimages[offset + 2]) {
                    int cellMirrorSprite = afterimages[offset + 1] & 63;
                    int sourceTile = (afterimages[offset + 1] & 0xc0) >> 6;
                    tileToRender.drawSequence(g, cellMirrorSprite, (afterimages[offset + 3]++), ((afterimages[offset + 4] & 0xff) + ((afterimages[offset + 4 + 1]) << 8)) - GameCanvas.viewX, ((afterimages[offset + 6] & 0xff) + ((afterimages[offset + 6 + 1]) << 8)) - GameCanvas.viewY, sourceTile, 0, 0);
                }
            }
        }
    }
}
