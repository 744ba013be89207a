/**
 * A team (its eleven units, score, side index, attack direction and who controls it) together
 * with the match's own static state: the two teams, the match phase (gameMode) and its step
 * (subMode), the pending restart, set-piece data and the units the match logic points at.
 *
 * gameMode values used by the callers: 0 play on, 1 kick-off after a goal, 2 kick-off of a half,
 * 3 throw-in, 4 goal kick, 5 corner, 6 free kick, 7 indirect free kick, 8 penalty, 9 end of a half,
 * 10 training restart, 11 walk-out intro, 12/13 presentation screens, 16 cut-scene, 20 menu pause.
 * Pitch coordinates are fixed point (x in +-135168, y in +-86016).
 */
public class GameState {
  // ---- the two teams
  public static GameState[] teams;
  public static GameState home;
  public static GameState away;
  /** The team the user manages (career screens). */
  public static GameState current;
  public static int humanIndex;
  public static int restartSide;
  /** teams[restartSide], the team taking the restart. */
  public static GameState restartTeam;
  public static int startSide;
  public static int otherSide;
  public static int leftIndex;
  public static int rightIndex;
  public static int selectedIndex;
  public static int homeTeamId;
  public static int awayTeamId;
  public static int rightAttackerSide;
  public static int leaderIndex;
  public static int activeTeamId;
  public static int owner;
  public static int lastOwner;
  public static int lastTeam;
  public static int selectedSide;
  public static int focusIndex;

  // ---- match phase
  public static int gameMode;
  public static int subMode;
  public static int phaseTicks;
  public static int restartMode;
  public static int restartX;
  public static int restartY;
  public static boolean over;
  public static boolean playOn = true;
  public static boolean specialRestart;
  public static boolean keepDistance;
  public static int shotPhase;
  public static int markerStyle;
  public static boolean messageShown;
  public static boolean hasTarget;
  public static int flashTicks;
  public static boolean skipIntro;
  public static int kicksTaken;
  public static boolean[] kickScored = new boolean[11];
  public static int diveChoice;
  public static int cursorAX;
  public static int cursorAY;
  public static int cursorBX;
  public static int cursorBY;
  public static int eventType;
  public static int pendingPlayer = -1;
  public static int overlayState;
  public static boolean softKeysVisible;
  public static int matchType;
  public static int turnState;
  public static int turnTimer;
  public static int heldInput;
  public static boolean inputLocked;
  public static Object lastEvent;
  public static Object pendingEvent;
  public static int focusSlot = -1;
  public static int pickedA;
  public static int pickedB;
  public static int pickedSlot;
  public static boolean humanFirst;
  public static int step;
  public static boolean inputBusy;
  public static boolean locked;
  public static boolean animating;
  public static boolean mirrorView;
  public static long turnStartTime;
  public static int messageId;
  public static long messageHoldUntil;
  public static long lastEventTime;
  public static int scriptId;
  public static boolean practiceMode;
  public static boolean cardsLocked;
  public static boolean cardsHidden;
  public static boolean showHud;
  public static boolean pausePending;
  public static boolean resumePending;
  public static boolean resumeRequested;
  public static int tutorialIndex;
  public static boolean shortBar;
  public static int level;
  public static int touchX;
  public static int touchY;
  public static int touchValue;
  public static int kickOffSide;
  public static int grounded;
  public static int blinkTick;
  public static int markerRadius;
  public static int markerAngle;
  public static boolean markerPending;
  public static boolean ambientActive;
  public static int stage;
  public static long stageStartTick;
  public static int kind;
  public static int difficulty;
  public static int selection = -1;
  public static boolean autoPlay;
  public static boolean gathering;
  public static int gatherSlot;
  public static boolean quiet;
  public static long lastInputTick;
  public static boolean userPassed;
  public static boolean userCrossed;
  public static int markerX;
  public static int markerY;
  public static int resultX;
  public static int resultY;
  public static int aimX;
  public static int aimY;
  public static int homeX;
  public static int homeY;
  public static boolean leaderNear;
  public static int comboCount;
  public static boolean jumpLocked;
  public static boolean roundEnded;
  public static boolean diveArmed;
  public static int keeperDive;
  public static int steerLock;
  public static boolean audioEnabled;
  public static int pendingSlot = -1;
  public static Unit pendingUnit;
  public static boolean reachedLimit;
  public static boolean ballWon;
  public static int takerSlot;
  public static boolean userShot;
  public static long resumeTime;
  public static boolean alertActive;
  public static boolean passFlag;
  public static boolean passCompleted;
  public static int receiverSlot;
  public static int setPieceMode;
  public static int passX;
  public static int passY;

  // ---- units the match logic points at
  public static Unit focusUnit;
  public static Unit focusActor;
  public static Unit pickedUnit;
  public static Unit markedUnit;
  public static Unit lastTarget;
  public static Unit fallback;
  public static Unit activeUnit;
  public static Unit lead;
  public static Unit fouler;
  public static Unit passReceiver;
  public static Unit setPieceTaker;
  public static Unit selectedUnit;

  // ---- one team
  public Unit[] units = new Unit[11];
  /** The goalkeeper, units[0]. */
  public Unit keeper;
  public int activeIndex = -1;
  public int lives = 1;
  public int score;
  public int side;
  /** true: this team attacks towards +x. */
  public boolean flipped;
  public boolean facingLeft = true;
  /**
   * The end this team attacks in the current period (flipped follows it every tick): the caller
   * sets it with the kick-off side at the start (home.attacksRight = userAtHome, restartSide =
   * userAtHome ? 0 : 1) and flips both teams' flags together with restartSide at half time.
   */
  public boolean attacksRight;
  /** 0: a human pad, 1: the CPU (Unit tests controller == 1 for the CPU's side). */
  public int controller = 1;
  public int controlMode;
  public int teamMode;
  public int formation;
  public int tacticA;
  public int tacticB;
  public int shotCount;
  public int cornerCount;
  public int count;
  public int aiLevel;
  public int label;
  public int orderIndex = -1;
  public int setPieceKind;
  public boolean kickQueued;
  public int diveRequest;
  public int predictX;
  public int predictY;
  public int predictIndex;
  public int predictFromX;
  public int predictFromY;
  public int targetX;
  public int targetY;
  public int worldX;
  public int worldY;
  public int posY;
  public int countdown;
  public int bias;
  public int delay;
  public int subState;
  public int pathMode;
  public boolean busy;
  public boolean airborne;
  public int status;
  public int momentum;
  public int cheerTicks;
  public int pauseTicks;
  public int slideTicks;
  public int timer;
  public int state;
  public Actor goal;
  public boolean[] retired = new boolean[11];
  public boolean[] freeSlots = new boolean[11];
  /** 16 entries per slot (Unit.canAct reads pose[slot << 4]). */
  public int[] pose = new int[176];

  /**
   * Fills in the team after initObjects put its units in place: side index, keeper, direction.
   * Team 0 is the user's (controller 0, teamMode 0: the unit that gets the ball is selected, as
   * Unit.takeBall does for teamMode 0), team 1 the CPU's (controller 1, teamMode 1, aiLevel 1: its
   * units go in on a nearby ball carrier by themselves, Unit.update).
   */
  public void setup(int index) {
    side = index;
    keeper = units[0];
    // what Unit.updateShotRange aims past: the keeper of the goal this team defends
    goal = keeper;
    attacksRight = index == 1;
    flipped = attacksRight;
    facingLeft = !flipped;
    score = 0;
    controller = index == 0 ? 0 : 1;
    teamMode = index == 0 ? 0 : 1;
    aiLevel = index == 0 ? 0 : 1;
    if (index == 0) {
      current = this;
      humanIndex = 0;
    }
    for (int i = 0; i < 11; i++) {
      if (units[i] != null) {
        // The units get their slot, team and opponents here. opponents stays null unless teams is
        // set before setup runs.
        units[i].slot = i;
        units[i].team = this;
        units[i].opponents = teams != null ? teams[1 - index] : null;
      }
    }
  }

  /** Starts a restart: mode, the side that takes it and the ball spot. */
  public static void restart(int mode, int side, int x, int y) {
    // a shoot-out (period 99) has only its kicks and its end, as Actor gives it no out-of-play;
    // the next match's start (2, 11) comes while the period is still 99, before startMatch resets it
    if (GameCanvas.matchPhase == 99 && mode != 8 && mode != 9 && mode != 2 && mode != 11) return;
    gameMode = mode;
    subMode = 0;
    phaseTicks = 0;
    restartMode = mode;
    restartSide = side;
    // restartTeam is null for a side outside 0..1, matching the range test below.
    restartTeam = teams != null && side >= 0 && side < 2 ? teams[side] : null;
    restartX = x;
    restartY = y;
    playOn = mode == 0;
    passReceiver = null;
    setPieceTaker = null;
    setPieceMode = 0;
    if (mode == 1 || mode == 2) {
      // a kick-off: both teams back in their own half, ball on the centre spot
      specialRestart = false;
      over = false;
    }
    // the side that kicked off the period: its end (restart 9 with kickOffSide) hands the next kick-off to the other
    if (mode == 2) kickOffSide = side;
    // the tutorial's kick-off (startMatch) starts its script afresh
    if (mode == 2 && GameCanvas.matchKind == 6) scriptPos = -1;
    if (teams != null && side >= 0 && side < 2 && teams[side] != null) {
      GameState t = teams[side];
      // the unit nearest to the spot takes a set piece; the keeper a goal kick
      Unit best = null;
      int bestD = Integer.MAX_VALUE;
      // Slot 0 is scanned only for a goal kick, which takes the first unit present from slot 0 on.
      // Every other set piece goes to the nearest outfield unit.
      for (int i = mode == 4 ? 0 : 1; i < 11; i++) {
        Unit u = t.units[i];
        if (u == null) continue;
        if (mode == 4) { best = u; break; }
        // The offsets are cut by 256 before squaring. A full pitch length of 270336 squared would
        // overflow int, but 1056 squared (1115136) does not, and neither does the sum of two such
        // squares.
        int dx = (u.worldX - x) >> 8;
        int dy = (u.worldY - y) >> 8;
        int d = dx * dx + dy * dy;
        if (d < bestD) { bestD = d; best = u; }
      }
      setPieceTaker = best;
      takerSlot = best != null ? best.slot : -1;
      for (int s = 0; s < 2; s++) {
        teams[s].kickQueued = false;
        // Only the restarting side carries the restart's mode; the other side gets 0.
        teams[s].setPieceKind = s == side ? mode : 0;
      }
    }
    if (Actor.ball != null && (mode >= 1 && mode <= 8 || mode == 10)) {
      // the ball is put down at the spot, inside the lines (a throw-in spot lies beyond the
      // touch line), so that Actor's out-of-play test does not fire again once play restarts
      Actor.resetBall(clamp(x, 134912), clamp(y, 85760));
    }
  }

  private static int clamp(int v, int limit) {
    return v > limit ? limit : v < -limit ? -limit : v;
  }

  /**
   * One match tick (updateWorld, before the units): walks a restart through its steps.
   * subMode 0 shows the banner (GameCanvas.updateScreen draws it after phaseTicks 8), 1..4 bring
   * the players to their places, 5 waits for the taker: the taker is given the ball; a CPU taker
   * passes after a short wait, a user taker plays on with FIRE (256; the "press" prompt, label
   * 347) and then passes or runs with the ball through Unit.update's own input code. After a goal
   * (mode 1) the celebration banners run while subMode <= 4 up to phaseTicks 200 (FIRE skips
   * them), then the replay cut-scene (mode 16), which comes back at subMode 4.
   */
  public static void tickGame() {
    phaseTicks++;
    if (flashTicks > 0) flashTicks--;
    // a goal beyond +x is credited to teams[rightAttackerSide] (Actor): the team attacking +x
    rightAttackerSide = teams[0].attacksRight ? 0 : 1;
    // flipped is rebuilt from attacksRight on every tick, so attacksRight is the flag that decides
    // direction. rightAttackerSide follows team 0's.
    teams[0].flipped = teams[0].attacksRight;
    teams[1].flipped = teams[1].attacksRight;
    if (gameMode == 9) {
      // the period-end panel: FIRE (a tap anywhere sends it too) once its "press" prompt shows
      if (phaseTicks > 63 && GameCanvas.isPressed(256)) GameCanvas.onPeriodEnd();
      return;
    }
    if (gameMode >= 11 && gameMode <= 13) {
      // the walk-out: the stadium panel (11) and the line-ups (12) wait for FIRE (their "press"
      // prompt), the teams coming out (13) end after the scroll GameCanvas draws for them
      if (gameMode < 13 ? GameCanvas.isPressed(256) : phaseTicks > 290) {
        // The teams coming out lead into the kick-off of a half, taken by the side in restartSide.
        if (gameMode == 13) restart(2, restartSide, 0, 1536);
        else {
          gameMode++;
          phaseTicks = 0;
        }
      }
      return;
    }
    practiceMode = GameCanvas.matchPhase == 99;
    if (practiceMode && gameMode == 0 && restartMode == 8) {
      judgeKick();
      return;
    }
    // Play on and the modes above 10 (cut-scene, menu pause) have no restart steps here.
    if (gameMode == 0 || gameMode > 10) return;
    if (gameMode == 1) {
      if (subMode < 4) {
        // then the replay cut-scene (mode 16): GameCanvas offers the replay screen from it and
        // comes back here at subMode 4. The practice against the keeper (matchKind 2) has no
        // cut-scene (GameCanvas.updateScreen) and no other side but its keeper: it kicks off
        // again as it started (GameCanvas.startMatch)
        if (phaseTicks >= 200 || phaseTicks > 30 && GameCanvas.isPressed(256)) {
          gameMode = 16;
          phaseTicks = 0;
          if (GameCanvas.matchKind == 2) restart(2, startSide, 0, 1536);
        }
        return;
      }
      if (subMode == 4) {
        placeKickOff();
        setSubMode(5);
        return;
      }
    } else if (subMode < 5) {
      // phaseTicks is not reset between steps, so the thresholds add up: step 1 from tick 9, 2
      // from 15, 3 from 21, 4 from 27 and 5 from 33. At step 5 phaseTicks starts again from 0.
      if (phaseTicks > 8 + subMode * 6) {
        subMode++;
        // step 2 shows the foul's comment (Unit sets it); a shoot-out kick has none
        if (subMode == 2 && practiceMode) subMode++;
        // A kick-off places every unit at step 1 and takes slot 10 as its taker (placeKickOff), so
        // placeTaker is skipped for it at step 5.
        if (subMode == 1 && gameMode == 2) placeKickOff();
        if (subMode == 5) {
          if (gameMode != 2) placeTaker();
          phaseTicks = 0;
        }
      }
      return;
    }
    if (subMode != 5) return;
    // a match's penalty by the user's side is played on with FIRE like any set piece, so that he
    // shoots with the power bar of open play
    if (gameMode == 8 && (practiceMode || teams[restartSide].controller != 0)) {
      takeKick();
      return;
    }
    Unit taker = setPieceTaker;
    if (taker == null) {
      playOn();
      return;
    }
    holdBall(taker);
    if (teams[restartSide].controller == 0) {
      // FIRE, or 1024, which a tap sends for a goal kick (GameCanvas.handlePointer)
      if (GameCanvas.isPressed(256 | 1024)) playOn();
      return;
    }
    // A CPU taker holds the ball for 25 ticks into step 5 before passing.
    if (phaseTicks < 25) return;
    // CPU taker: a ground pass to the nearest team mate
    GameState t = teams[restartSide];
    Unit mate = null;
    int best = Integer.MAX_VALUE;
    // The search starts at slot 1, so the keeper is never the receiver.
    for (int i = 1; i < 11; i++) {
      Unit u = t.units[i];
      if (u == taker) continue;
      int d = GameCanvas.approxDistance(u.worldX - taker.worldX, u.worldY - taker.worldY);
      if (d < best) {
        best = d;
        mate = u;
      }
    }
    taker.loseBall();
    passReceiver = mate;
    if (mate != null) Actor.kickTo(0, mate.worldX, mate.worldY, 0, -1, -1);
    playOn();
  }

  /**
   * A penalty, in a match or in the shoot-out (period 99, also the penalty practice), where the
   * kickers take turns from slot 10 down: the keeper stands on his line and the user picks his
   * dive with up/down (diveChoice, the arrow GameCanvas draws over him). The user kicks with FIRE or
   * 1024 while the aim bar sweeps (practiceMode shows it), the CPU after a wait; the keeper dives
   * (diveArmed, keeperDive) and the kick is played in mode 0, where Actor marks a goal with over.
   */
  private static void takeKick() {
    GameState kickers = teams[restartSide];
    GameState keepers = teams[1 - restartSide];
    // a match's penalty is taken by the taker restart chose; the shoot-out's kickers take turns
    Unit taker = practiceMode ? kickers.units[10 - kicksTaken / 2 % 10] : setPieceTaker;
    // Step 5 starts phaseTicks from 0 and tickGame counts it up before calling here, so tick 1 is
    // the kick's first tick. The keeper is put on his line once, not every tick.
    if (phaseTicks == 1) {
      setPieceTaker = taker;
      takerSlot = taker.slot;
      diveChoice = 0;
      // The keeper stands 2048 inside his own goal line (135168 - 133120), facing the way his side
      // attacks, towards the kicker.
      keepers.keeper.worldX = keepers.orientX(-133120);
      keepers.keeper.worldY = 0;
      keepers.keeper.facing = Unit.angleSector(keepers.orientX(1), 0);
      keepers.keeper.resetAction(true);
    }
    holdBall(taker);
    if (keepers.controller == 0) {
      if (GameCanvas.isPressed(1)) diveChoice = -1;
      if (GameCanvas.isPressed(16)) diveChoice = 1;
    }
    // Nothing more happens until the user presses FIRE or 1024, or, for a CPU kicker, until 40
    // ticks have passed.
    if (kickers.controller == 0 ? !GameCanvas.isPressed(256 | 1024) : phaseTicks < 40) return;
    keeperDive = keepers.controller == 0 ? diveChoice : GameCanvas.randomRange(-1, 1);
    diveArmed = true;
    shotPhase = 1;
    taker.orderShot(0);
    playOn();
    // playOn has just cleared restartMode. Setting it back to 8 is what makes tickGame send the
    // next ticks of a shoot-out to judgeKick (play on with restartMode 8).
    restartMode = 8;
  }

  /**
   * The shoot-out kick in play: the keeper dives once the ball is near; a goal (over) or the
   * time Unit.orderShot set for the kick (resumeTime) ends it. The kick goes on the tally (kickScored,
   * kicksTaken) and the score; five each, then pairs, until one side cannot be caught, which ends
   * the period (mode 9); else the other side kicks.
   */
  private static void judgeKick() {
    Unit keeper = teams[1 - restartSide].keeper;
    // While diveArmed is set, the save is ordered on every tick that the ball is within 30720 of
    // the keeper.
    if (diveArmed && GameCanvas.approxDistance(Actor.ball.worldX - keeper.worldX, Actor.ball.worldY - keeper.worldY) < 30720) {
      keeper.orderSave();
    }
    // Without a goal, the kick is judged 25 ticks after resumeTime.
    if (!over && GameCanvas.matchTick < resumeTime + 25) return;
    // kickScored is a ring of ten entries. Kick 10 overwrites kick 0's entry, which the
    // sudden-death test no longer reads.
    kickScored[kicksTaken % 10] = over;
    if (over) teams[restartSide].score++;
    kicksTaken++;
    over = false;
    diveArmed = false;
    int[] goals = new int[2];
    for (int i = 0; i < kicksTaken && i < 10; i++) {
      if (kickScored[i]) goals[i & 1]++;
    }
    // The tallies go by kick order, not by team: even kicks (goals[0]) belong to the side that
    // kicked first. In the first ten kicks that side has taken (kicksTaken + 1) / 2 and the other
    // kicksTaken / 2. The tie is decided when one side's goals plus its kicks left cannot reach
    // the other's. After 7 kicks at 1 to 3 for the second side, 1 + 5 - 4 = 2 < 3 ends it. Beyond
    // ten kicks it is decided only after a full pair whose two kicks differ.
    boolean decided = kicksTaken <= 10
        ? goals[0] + 5 - (kicksTaken + 1) / 2 < goals[1] || goals[1] + 5 - kicksTaken / 2 < goals[0]
        : (kicksTaken & 1) == 0 && kickScored[(kicksTaken - 2) % 10] != kickScored[(kicksTaken - 1) % 10];
    if (decided) {
      restart(9, restartSide, Actor.ball.worldX, Actor.ball.worldY);
      return;
    }
    // the other side kicks at the same goal: both teams turn round
    teams[0].attacksRight = !teams[0].attacksRight;
    teams[1].attacksRight = !teams[1].attacksRight;
    restart(8, 1 - restartSide, restartX, restartY);
  }

  /** The taker of the restarting side stands at the ball and holds it. */
  private static void holdBall(Unit taker) {
    // The taker is moved only while he does not have the ball, so a call on every tick leaves a
    // held ball alone. He is put 1536 behind the ball in his team's direction of attack.
    if (Unit.carrier != taker) {
      taker.worldX = Actor.ball.worldX - teams[restartSide].orientX(1536);
      taker.worldY = Actor.ball.worldY;
      taker.goIdle();
      taker.takeBall();
    }
  }

  /** The restart is over: play on (mode 0) from this tick, the clock runs again. */
  private static void playOn() {
    gameMode = 0;
    subMode = 0;
    phaseTicks = 0;
    restartMode = 0;
    playOn = true;
    setPieceMode = 0;
  }

  /** Both teams in their own half, the ball on the spot (a replay leaves it where it ended), the kicking side's slot 10 at the ball. */
  private static void placeKickOff() {
    Actor.resetBall(restartX, restartY);
    for (int s = 0; s < 2; s++) {
      GameState t = teams[s];
      for (int i = 0; i < 11; i++) {
        Unit u = t.units[i];
        // Places are in steps of 8192: the keeper's placeX of -15 gives -122880.
        int ownX = u.placeX << 13;
        int y = u.placeY << 13;
        // On the other side, slots 9 and 10 stand 26624 from the spot in their own half. The
        // kicking side's slot 10 stands 1536 behind the ball, level with it.
        if (i >= 9 && s != restartSide) ownX = -26624;
        if (i == 10 && s == restartSide) {
          ownX = -1536;
          y = restartY;
        }
        // Places are measured from the restart spot, not from the centre. With the spot at x 0,
        // each team stands in its own half.
        u.worldX = restartX + t.orientX(ownX);
        u.worldY = y;
        u.velX = 0;
        u.velY = 0;
        u.facing = Unit.angleSector(t.orientX(1), 0);
        u.resetAction(true);
      }
    }
    setPieceTaker = teams[restartSide].units[10];
    takerSlot = 10;
  }

  /** A set piece: the taker chosen by restart steps up to the ball. */
  private static void placeTaker() {
    Unit u = setPieceTaker;
    if (u == null) return;
    GameState t = teams[restartSide];
    // the ball back on the spot: a foul is given inside Unit.takeBall, before the tackle that
    // caused it has knocked the ball on
    Actor.resetBall(clamp(restartX, 134912), clamp(restartY, 85760));
    u.worldX = Actor.ball.worldX - t.orientX(1536);
    u.worldY = Actor.ball.worldY;
    u.velX = 0;
    u.velY = 0;
    u.facing = Unit.angleSector(t.orientX(1), 0);
    u.resetAction(true);
  }

  /** Per-team tick: keeps the controller and direction flags in step and runs the team timers. */
  public void tickSide() {
    flipped = attacksRight;
    facingLeft = !flipped;
    if (keeper == null) keeper = units[0];
    // each unit's distance and direction to the ball (canControlBall, findNearestUnit, setFacing)
    Actor ball = Actor.ball;
    for (int i = 0; i < 11; i++) {
      Unit u = units[i];
      u.ballDistance = GameCanvas.approxDistance(ball.worldX - u.worldX, ball.worldY - u.worldY);
      u.ballDir = Unit.angleSector(ball.worldX - u.worldX, ball.worldY - u.worldY);
      // the push mark Unit.resolveOverlap sets (pushed) is cleared each tick; left set, the unit
      // never takes up a new velocity (velocityDirty && !pushed) and stands still
      u.pushed = false;
    }
    if (cheerTicks > 0) cheerTicks--;
    if (pauseTicks > 0) pauseTicks--;
    if (slideTicks > 0) slideTicks--;
    if (timer > 0) timer--;
    if (momentum > 0) momentum--;
    if (gameMode == 0 && GameCanvas.matchPhase != 99) playTeam();
  }

  /**
   * Open play orders for the units the keys do not steer (Unit.update only carries orders out):
   * without the ball the unit nearest it is the team's chaser (becomeChaser: isChaser) and runs at the
   * ball (at the carrier's feet, where a CPU chaser goes in for it: orderTackle), the others keep their formation places shifted with the ball; a CPU
   * carrier runs at the goal, passes forward when an opponent closes in and shoots from the area.
   */
  private void playTeam() {
    Actor ball = Actor.ball;
    Unit carrier = Unit.carrier;
    Unit chaser = null;
    if (carrier == null || carrier.team != this) {
      // the keeper comes out only for a ball inside his own area
      for (int i = inZone(ball.worldX, ball.worldY) ? 0 : 1; i < 11; i++) {
        Unit u = units[i];
        // A unit with waitTicks left is never chosen; if every unit has some, there is no chaser
        // this tick.
        if (u.waitTicks == 0 && (chaser == null || u.ballDistance < chaser.ballDistance)) chaser = u;
      }
      if (chaser != null) {
        chaser.becomeChaser();
        // The CPU goes in when the ball is within 2560 of the chaser, or the carrier within 4096.
        if (controller == 1 && carrier != null && chaser.actionState <= 1
            && (chaser.ballDistance < 2560 || GameCanvas.approxDistance(carrier.worldX - chaser.worldX, carrier.worldY - chaser.worldY) < 4096)) {
          // at the carrier (or the ball at his feet) the CPU goes in for the ball (tackle);
          // from behind, Unit.resolveOverlap keeps it off the ball
          chaser.orderTackle();
        } else if (!chaser.userControlled && chaser.actionState <= 1 && (chaser.canAct() || (phaseTicks & 7) == 0)) {
          // With a carrier, or with ballState 0, 6 or 7, the chaser runs at the ball itself. In
          // any other state without a carrier, he runs at its landing spot.
          if (carrier != null || Actor.ballState == 0 || Actor.ballState == 6 || Actor.ballState == 7) {
            chaser.moveToSmart(ball.worldX, ball.worldY, true);
          } else {
            chaser.moveToSmart(ball.landingX, ball.landingY, true);
          }
        }
      }
    } else if (controller == 1 && carrier.actionState <= 1 && carrier.requestedKick == -1) {
      playCarrier(carrier);
    } else if (controller == 1 && carrier.action == 108 && Unit.carryTicks > 40) {
      // a CPU keeper with the ball in his hands kicks it out, as a user keeper does with a key
      carrier.findReceiver(carrier.facing, 3);
      carrier.orderLob(Unit.aimX, Unit.aimY, 5120);
    }
    // formation places: the kick-off places moved up and down the pitch with the ball
    for (int i = 0; i < 11; i++) {
      Unit u = units[i];
      // + binds before &, so the test is on (phaseTicks + i) & 15. Each unit gets a new place once
      // every 16 ticks, staggered by slot, so at most one of the eleven moves on a tick. Slot 3
      // moves at ticks 13, 29, 45 and so on.
      if (u == chaser || u == carrier || u.userControlled || u.actionState > 1 || (phaseTicks + i & 15) != 0) continue;
      int ownX = u.placeX << 13;
      // The keeper keeps his own place. For the others, the place is squeezed to three quarters
      // around 40960 behind the centre, and half the ball's x in the team's frame is added, within
      // +-118784. A defender at placeX -10 (-81920) goes to -30720 with the ball at the centre,
      // and to 19280 with the ball at 100000 towards goal.
      if (i != 0) ownX = clamp((ownX + 40960) * 3 / 4 + orientX(ball.worldX) / 2, 118784);
      int x = orientX(ownX);
      // y moves a quarter of the way from the place towards the ball's y.
      int y = (u.placeY << 13) + (ball.worldY - (u.placeY << 13)) / 4;
      // Within 6144 of his place, the unit only turns.
      if (GameCanvas.approxDistance(x - u.worldX, y - u.worldY) > 6144) u.moveToSmart(x, y, false);
      else if (u.canAct()) u.setFacing(-1);
    }
  }

  /** A CPU carrier: a shot inside the area, a pass to the nearest mate ahead under pressure, else on to goal. */
  private void playCarrier(Unit u) {
    if (inShotZone(u.worldX, u.worldY)) {
      u.orderShot(GameCanvas.randomRange(0, 8320));
      return;
    }
    boolean pressed = false;
    for (int i = 0; i < 11; i++) {
      // The carrier is pressed when any opponent is within 6400 of the ball, using the
      // ballDistance set by the opponents' own tickSide.
      if (u.opponents.units[i].ballDistance < 6400) pressed = true;
    }
    // He also needs to have held the ball for more than 10 ticks.
    if (pressed && Unit.carryTicks > 10) {
      Unit mate = null;
      int best = Integer.MAX_VALUE;
      for (int i = 1; i < 11; i++) {
        Unit m = units[i];
        // Mates more than 8192 behind the carrier, in the direction of attack, are skipped.
        if (m == u || orientX(m.worldX) < orientX(u.worldX) - 8192) continue;
        int d = GameCanvas.approxDistance(m.worldX - u.worldX, m.worldY - u.worldY);
        if (d < best) {
          best = d;
          mate = m;
        }
      }
      if (mate != null) {
        u.orderPass(mate.worldX, mate.worldY, mate.slot);
        return;
      }
    }
    // He runs towards the goal line he attacks while halving his y towards the middle.
    if (u.canAct() || (phaseTicks & 7) == 0) u.moveToSmart(orientX(135168), u.worldY / 2, false);
  }

  /** Clears the match: scores, restart state and the units the logic points at. */
  public static void reset() {
    messageShown = false;
    gameMode = 0;
    subMode = 0;
    phaseTicks = 0;
    restartMode = 0;
    over = false;
    playOn = true;
    specialRestart = false;
    rightAttackerSide = 0;
    hasTarget = false;
    flashTicks = 0;
    focusUnit = null;
    passReceiver = null;
    setPieceTaker = null;
    lastTarget = null;
    markedUnit = null;
    if (teams != null) {
      for (int i = 0; i < 2; i++) {
        if (teams[i] == null) continue;
        teams[i].score = 0;
        teams[i].shotCount = 0;
        teams[i].cornerCount = 0;
        teams[i].kickQueued = false;
        teams[i].momentum = 0;
      }
    }
  }

  /** Half time: the teams change ends and the other side kicks off. */
  public static void switchSides() {
    rightAttackerSide = 1 - rightAttackerSide;
    for (int i = 0; i < 2; i++) {
      teams[i].flipped = !teams[i].flipped;
      teams[i].facingLeft = !teams[i].flipped;
    }
    startSide = 1 - startSide;
    otherSide = 1 - startSide;
    restart(2, startSide, 0, 1536);
  }

  /** Whether a set piece (throw-in to penalty) is being prepared or taken. */
  public static boolean isSetPiece() {
    return gameMode >= 3 && gameMode <= 8;
  }

  /** Whether the user may act: in play, or taking his own side's set piece. */
  public static boolean hasControl() {
    // && binds first: control is given in play on, or at step 5 of a restart whose side is human.
    return gameMode == 0 || subMode >= 5 && teams != null && teams[restartSide].controller == 0;
  }

  public static boolean isFrozen() {
    // Mode 9 counts only after its first step; the walk-out modes count throughout.
    return gameMode == 9 && subMode > 0 || gameMode >= 11 && gameMode <= 13;
  }

  public static boolean isActive() {
    return (gameMode == 6 || gameMode == 7) && subMode >= 5;
  }

  /** Distance in metres from the free-kick spot to the goal the taker attacks. */
  public static int distance() {
    int goalX = teams[restartSide].flipped ? 135168 : -135168;
    int dx = (goalX - restartX) >> 8;
    int dy = restartY >> 8;
    // dx and dy are in units of 256. The pitch length of 270336 is 1056 such units and counts as
    // 105 metres. A spot in the middle of the centre line gives 528 * 105 / 1056 = 52.
    return (int) Math.sqrt(dx * dx + dy * dy) * 105 / 1056;
  }

  public static boolean isPlayerControlled() {
    return teams != null && teams[restartSide].controller == 0;
  }

  public static boolean canToggleMenu() {
    return !inputBusy && !locked && (subMode == 6 || subMode == 9);
  }

  public static void setSubMode(int s) {
    subMode = s;
    phaseTicks = 0;
  }

  /**
   * The tutorial's steps (GameCanvas.matchKind 6): the stage that Unit and GameCanvas test, in
   * their order, and the message (label) shown before it. The code gives the stages and what each
   * plays; which label goes with which stage is a guess (labels 403 to 428 are read by no other
   * code; 404 and 415 close at once).
   */
  private static final int[] SCRIPT = {2, 403, 7, 405, 9, 406, 11, 407, 14, 408, 16, 409, 19, 410,
      29, 411, 33, 412, 37, 413, 38, 414, 40, 416};
  /** The step; -1 until the tutorial's kick-off (restart 2 in matchKind 6) starts it. */
  private static int scriptPos = -1;
  /** 0 shows the step's message, 1 puts the ball in place, 2 plays it on, 3 runs the step. */
  private static int scriptPhase;
  private static long shotTick;

  /**
   * One frame of the tutorial while no message is up (GameCanvas: in play, at the kick-off's
   * taker, after a goal or in a drill's restart, mode 10). A message (messageShown) stops the world
   * until OK closes it; back leaves the tutorial.
   */
  public static void advance() {
    if (scriptPos < 0) {
      scriptPos = 0;
      scriptPhase = 0;
    }
    // SCRIPT holds stage and label pairs, so this is reached after its 12 steps.
    if (scriptPos == SCRIPT.length / 2) {
      // before the first friendly the last message is 415, whose OK starts the match; from the
      // practice menu (levelCount 3) a last message, then back to it as back does
      if (scriptPhase == 0) {
        show(GameCanvas.levelCount < 2 ? 415 : 428);
        scriptPhase = 1;
        return;
      }
      GameCanvas.nextScreen = 131;
      messageShown = true;
      GameCanvas.leaveMatch();
      return;
    }
    if (scriptPhase == 0) {
      stage = SCRIPT[scriptPos * 2];
      show(SCRIPT[scriptPos * 2 + 1]);
      scriptPhase = 1;
    } else if (scriptPhase == 1) {
      placeBall();
    } else if (scriptPhase == 2) {
      // The ball is played only once restart 10 has reached its step 5.
      if (gameMode == 10 && subMode == 5) {
        holdBall(setPieceTaker);
        playOn();
        // the units take no input for 5 ticks from here (Unit)
        stageStartTick = GameCanvas.matchTick;
        scriptPhase = 3;
      }
    } else if (stageDone()) {
      scriptPos++;
      scriptPhase = 0;
    } else if (gameMode == 10) {
      // the ball went out or into a goal (Actor: restart 10) first: the step again
      show(404);
      scriptPhase = 1;
    }
  }

  private static void show(int label) {
    messageId = label;
    messageHoldUntil = GameCanvas.matchTick + 20;
    messageShown = true;
  }

  /** The step's ball: the kick-off's where it is, a cross's on the wing, a defending step's at the other side's forward. */
  private static void placeBall() {
    userPassed = userCrossed = audioEnabled = userShot = ballWon = roundEnded = passCompleted = false;
    selection = -1;
    receiverSlot = 9;
    shotTick = -1;
    stageStartTick = GameCanvas.matchTick;
    scriptPhase = 2;
    GameState t = teams[0];
    // The kick-off step has no ball to place, and its test (mode 0) follows at once.
    if (stage == 2) {
      scriptPhase = 3;
    } else if (stage >= 33) {
      // The defending steps give the restart to side 1 and its slot 9, overriding the nearest unit
      // that restart chose.
      restart(10, 1, t.orientX(-20480), 0);
      setPieceTaker = teams[1].units[9];
      takerSlot = 9;
    } else if (stage == 11 || stage == 19) {
      restart(10, 0, t.orientX(61440), 40960);
    } else {
      restart(10, 0, t.orientX(stage == 29 ? 81920 : 0), stage == 29 ? 0 : 1536);
    }
  }

  /** Whether the user did what the step's stage plays: the kick-off, a pass, a cross, a shot, a dribble, the ball won. */
  private static boolean stageDone() {
    Unit u = Unit.carrier;
    boolean ours = u != null && u.team == teams[0];
    // The first tick on which userShot is seen starts the shot's clock.
    if (userShot && shotTick < 0) shotTick = GameCanvas.matchTick;
    // a shot (Unit.orderShot), over once the ball is out or 2 s on
    boolean shot = shotTick >= 0 && (gameMode == 10 || GameCanvas.matchTick - shotTick > 36);
    switch (stage) {
      case 2:
        return gameMode == 0;
      case 11:
      case 29:
        return shot;
      case 16:
        return ours && teams[0].inShotZone(u.worldX, u.worldY);
      case 19:
        return userCrossed;
      case 40:
        return ballWon;
      default:
        // from stage 33 to 38 Unit.update reads no keys: the other side's forward plays the step
        // out to his shot, unless the ball is won from him
        return stage >= 33 ? ours || shot : passCompleted;
    }
  }

  public static void update() {
    // flashTicks wraps after 32 and clears hasTarget each time it does.
    if (++flashTicks > 32) {
      flashTicks = 0;
      hasTarget = false;
    }
  }

  public static void clearTurnData() {
    focusSlot = -1;
    heldInput = 0;
    turnTimer = -1;
    lastEvent = null;
    pendingEvent = null;
  }

  public static void saveProgress() {
    pausePending = false;
  }

  public static boolean markerActive() {
    return markerPending && markerRadius > 0;
  }

  /** After two units swapped slots, the unit refs follow them. */
  public static void relink(Unit a, Unit b) {
    if (focusUnit == a) focusUnit = b; else if (focusUnit == b) focusUnit = a;
    if (setPieceTaker == a) setPieceTaker = b; else if (setPieceTaker == b) setPieceTaker = a;
    if (passReceiver == a) passReceiver = b; else if (passReceiver == b) passReceiver = a;
    // the places belong to the slots
    a.team.setFormation(a.team.formation);
  }

  /**
   * Unit.takeBall: the tackler remembered by becomeChaser won the ball; a foul is given (free kick
   * to the other side) in open play when the fouled side is the user's; as Unit.commitFoul, none in
   * the tutorial or the practice against the keeper.
   */
  public static boolean isActiveFor(Unit u) {
    return gameMode == 0 && GameCanvas.matchKind != 2 && GameCanvas.matchKind != 6 && u.team != null
        && teams[1 - u.team.side].controller == 0;
  }

  /** Unit.becomeChaser (a tackle): an outfield unit going in from behind the ball holder. */
  public static boolean qualifies(Unit u) {
    Unit holder = Unit.carrier;
    if (u == null || u.slot == 0 || holder == null) return false;
    // This is the tackler's sector seen from the holder, relative to the holder's facing, kept in
    // 0..7 by + 8 & 7. Sector 4 is straight behind, and 3 and 5 lie beside it.
    int d = Unit.angleSector(u.worldX - holder.worldX, u.worldY - holder.worldY) - holder.facing + 8 & 7;
    return d >= 3 && d <= 5;
  }

  /** The point at ratio/100 of the way from (x, y) to (tx, ty) into resultX/resultY. */
  public static void computePoint(int ratio, int x, int y, int tx, int ty) {
    // The product is taken in long, so a large ratio cannot overflow. Ratio 50 from (0, 0) to
    // (1000, -400) gives (500, -200).
    resultX = x + (int) ((long) (tx - x) * ratio / 100);
    resultY = y + (int) ((long) (ty - y) * ratio / 100);
  }

  // ---- per-team calls
  /** The formations (tactics row 0; a team record holds its default): defenders, midfielders, forwards. */
  public static final String[] FORMATIONS = {"4-4-2", "4-3-3", "3-5-2", "5-3-2", "4-5-1"};

  /**
   * The formation's name (GameCanvas.formationNames, shown by the set-up screens) and each slot's
   * place in the team's own frame, in steps of 8192 (<< 13 gives the pitch spot): placeX from the own goal line
   * (-16) forward, placeY across (-10..10), and line (0 keeper, 1 defence, 2 midfield, 3 attack).
   */
  public void setFormation(int index) {
    formation = index;
    GameCanvas.formationNames[side] = FORMATIONS[index];
    units[0].placeX = -15;
    units[0].placeY = 0;
    units[0].line = 0;
    for (int line = 1, i = 1; line <= 3; line++) {
      // The digits are read at positions 0, 2 and 4 of the name. The three must add up to 10 to
      // fill slots 1..10.
      int n = FORMATIONS[index].charAt(2 * line - 2) - '0';
      for (int j = 0; j < n; j++, i++) {
        // The lines sit at -10, -6 and -2, which are -81920, -49152 and -16384 on the pitch.
        units[i].placeX = line * 4 - 14;
        // Units are spread evenly across, with truncation: 4 in a line get -7, -2, 2 and 7; 3 get
        // -6, 0 and 6; 2 get -5 and 5; 1 gets 0.
        units[i].placeY = (2 * j + 1 - n) * 10 / n;
        units[i].line = line;
      }
    }
  }

  public void cheer(int ticks) {
    cheerTicks = ticks;
  }

  public void pause(int ticks) {
    pauseTicks = ticks;
  }

  public void addMomentum(int m) {
    momentum += m;
  }

  public void setTimer(int t) {
    timer = t;
  }

  public void setState(int s) {
    state = s;
  }

  public void delay(int d) {
    delay = d;
  }

  /**
   * The user's switch key (512 without the ball): the keys pass to the outfield unit of this team
   * nearest the ball other than the one they steer now.
   */
  public void switchControl(boolean toUser) {
    Unit best = null;
    for (int i = 1; i < 11; i++) {
      Unit u = units[i];
      if (u != Unit.userUnit && u.waitTicks == 0 && (best == null || u.ballDistance < best.ballDistance)) best = u;
    }
    if (toUser && best != null) best.select();
  }

  public void adjustCount(int base, int d) {
    count = base + d;
  }

  public void swapMembers(int a, int b) {
    Unit u = units[a];
    units[a] = units[b];
    units[b] = u;
    if (units[a] != null) units[a].slot = a;
    if (units[b] != null) units[b].slot = b;
    // Slot 0 holds the keeper, so a swap through it moves the keeper reference too.
    if (a == 0 || b == 0) keeper = units[0];
  }

  /** x as seen by this team: positive towards the goal it attacks. */
  public int orientX(int x) {
    return flipped ? x : -x;
  }

  /** Pitch x or y oriented the team's way (Unit.updateShotRange compares it with pitch spots such as 0x1e900). */
  public int toCell(int v) {
    return orientX(v);
  }

  public int toRelativeTile(int v) {
    return orientX(v) >> 12;
  }

  public int relativePosition(int v) {
    return orientX(v) >> 13;
  }

  public int laneAt(int x) {
    // A lane is 54067 wide, a fifth of the 270336 pitch length, giving lanes 0..4. Only x at the
    // far goal line gives 5, since 270336 / 54067 truncates to 5.
    return (orientX(x) + 135168) / 54067;
  }

  /** Inside the own penalty area (x beyond 101120 towards the own goal, |y| < 40960). */
  public boolean inZone(int x, int y) {
    // The area is 34048 deep from the goal line (135168 - 101120) and 81920 wide.
    return orientX(x) < -101120 && y > -40960 && y < 40960;
  }

  /** Inside the penalty area this team attacks. */
  public boolean inShotZone(int x, int y) {
    return orientX(x) > 101120 && y > -40960 && y < 40960;
  }

  public boolean contains(int x, int y) {
    return inZone(x, y);
  }

  /** Unit.commitFoul: a foul at (x, y) inside this team's own penalty area gives a penalty. */
  public boolean occupies(int x, int y) {
    return inZone(x, y);
  }

  /** Whether a unit of this team stands within 4096 of (x, y). */
  public boolean isBlocked(int x, int y) {
    return isBlockedBy(null, x, y);
  }

  public boolean isBlockedBy(Unit self, int x, int y) {
    for (int i = 0; i < 11; i++) {
      Unit u = units[i];
      if (u == null || u == self) continue;
      // This is a square test on each axis, not a circle.
      if (Math.abs(u.worldX - x) < 4096 && Math.abs(u.worldY - y) < 4096) return true;
    }
    return false;
  }

  /** Two or more units of this team within 8192 of (x, y). */
  public boolean isCrowded(int x, int y) {
    int n = 0;
    for (int i = 0; i < 11; i++) {
      Unit u = units[i];
      // Every unit counts here, with no unit left out.
      if (u != null && Math.abs(u.worldX - x) < 8192 && Math.abs(u.worldY - y) < 8192) n++;
    }
    return n >= 2;
  }

  public boolean isSliding() {
    return slideTicks > 0;
  }
}
