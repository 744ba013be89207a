/*
 * Holds every on-field object and the ball's motion model: initObjects fills the shared
 * objectsById registry, and each Actor carries sprite-animation state, screen placement, and world
 * position with velocity. advanceTime turns elapsed time into whole ticks in tickCount, which
 * advanceFrame and updatePhysics then consume, while the remainder in timeAccumulator drives
 * sub-tick interpolation along the ball's path. A kick goes through kickTo, which picks launch
 * velocity plus friction and gravity factors for the mode and calls simulatePath to fill
 * pathX/Y/Z; updatePhysics and updateBall then play that path back, test it against goal and wall
 * planes, and call simulatePath again after any rebound. The static ballState selects the branch
 * almost every ball method takes, and dirX, dirY, groundFriction, airFriction, bounced and
 * justLanded are shared between kick setup, friction and bounce code. Drawing runs separately
 * through checkVisible, draw and drawMarker.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
  /**
   * Hit boxes as {left, top, right, bottom} offsets from an actor's screen position; spawn copies
   * one into hitLeft..hitBottom, and checkVisible tests the result against the 320 by 240 view.
   */
  private static int[] unitBox = { -18, -30, 18, 4 };
  private static int[] pointBox = { 9, -5, 9, -5 };
  private static int[] rightGoalBox = { -9, -60, 236, 34 };
  private static int[] leftGoalBox = { -236, -82, 5, 15 };
  private static int[] wideBox = { -272, -30, 454, 4 };
  /**
   * Fixed world and screen position of the right goal, applied in initObjects.
   */
  private static int rightGoalX = 2247;
  private static int rightGoalY = 599;

  public static Actor markerSprite;
  public static Actor weatherIcon;

  public static Actor bumperA;
  public static Actor iconSprite;

  public static Actor upDownArrow;
  public static Actor flagB;
  public static Actor sideArrow;
  public static Actor flagD;
  public static Actor menuSprite;
  /**
   * Number of ids handed out by initObjects (45 with the calls shown); slots from this index up to
   * 53 in objectsById stay null.
   */
  public static int objectCount;
  /**
   * Registry indexed by typeId, allocated with 54 slots by initObjects; spawn overwrites the slot
   * for its id.
   */
  public static Actor[] objectsById;
  public static int drawListSize;
  public static Actor[] drawList;
  public static Actor ball;
  public static Actor gateLeft;
  public static Actor gateRight;
  public static Actor ballShadow;
  public static Actor cornerFlag;
  public static Actor caption;

  public static Unit spareUnit;
  public static Actor crowdEffect;
  public static Actor shotEffect;
  public static Actor referee;
  public static Actor ringA;
  public static Actor ringB;
  public static Actor rightGoal;
  public static Actor leftGoal;

  /**
   * Slot in objectsById this actor was registered under by spawn; create sets 7 without
   * registering.
   */
  public int typeId;
  /**
   * Copied from the spawn box; checkVisible adds them to screenX and screenY to get the extent it
   * tests against the view.
   */
  private int hitLeft;
  private int hitTop;
  private int hitRight;
  private int hitBottom;
  /**
   * With 0, checkVisible projects the world position into screenX and screenY on every call; any
   * other value leaves the screen position as last set, as initObjects does for the goals.
   */
  public int drawMode = 3;
  /**
   * Selects behaviour in draw and updatePhysics: 2 is the ball, 0 and 1 are spawned as Unit
   * instances and cast to Unit in draw, 3 are the goals, and 15 and 16 are never moved by
   * updatePhysics.
   */
  public int kind;
  public SpriteSheet spriteSheet;
  /**
   * Selects a sequence in spriteSheet; seqOffset gives the index of its first 5-byte entry in
   * seqEntries and seqLength its number of steps.
   */
  protected int animationId;
  protected boolean looping = true;
  protected boolean finished;
  /**
   * Index of the current step inside the sequence; frameTicks counts the ticks already spent on
   * that step.
   */
  protected int sequenceStep;
  /**
   * Decoded from the current step's entry: byte 0 gives the low 8 bits and the top two bits of
   * byte 4 give bits 8 and 9.
   */
  public int spriteId;
  protected int frameTicks;
  /**
   * Whole ticks of 100 time units produced by the most recent advanceTime call, not a running
   * total.
   */
  public static int tickCount;
  /**
   * Leftover time below 100 after advanceTime; updatePhysics also reads it as the position within
   * the current tick when interpolating the path.
   */
  private static int timeAccumulator;
  protected boolean flipX;
  protected boolean flipY;
  protected int screenX;
  protected int screenY;
  public boolean onScreen;
  /**
   * Ground-level screen position under the ball, set by checkVisible for kind 2 and used by draw
   * to place ballShadow.
   */
  public static int shadowScreenX;
  public static int shadowScreenY;
  /**
   * While true, draw on the ball skips the shadow block.
   */
  public static boolean drawingTrail;
  /**
   * World position; worldZ is height and is kept at 0 or above by updatePhysics.
   */
  public int worldX;
  public int worldY;
  public int worldZ;
  /**
   * Position before the latest updatePhysics call; used to undo blocked moves, to test line
   * crossings, and to space the trail in updateBall.
   */
  public int prevX;
  public int prevY;
  private int prevZ;
  private static int outOfPlayCount;
  /**
   * Index of the current path entry during playback. updatePhysics advances it by tickCount only
   * while it stays below 95, so index + 1 and the pathStep + 4 look-ups in updateBall stay inside
   * the 100 entries.
   */
  public static int pathStep;
  /**
   * Fixed-point playback position: the entry index in the upper bits and a 0..255 fraction toward
   * the next entry in the low 8 bits.
   */
  private static int pathFraction;
  /**
   * timeAccumulator value when playback began; -1 means not yet recorded, and simulatePath sets it
   * back to -1.
   */
  private static int pathStartTime;
  /**
   * Velocity. updatePhysics scales it by elapsedTime / 100, while simulatePath and the landing
   * look-ahead in updateBall add it once per step.
   */
  public int velX;
  public int velY;
  public int velZ;
  /**
   * Per-step amounts that applyFriction takes off velX and velY and that applyGravity takes off
   * velZ.
   */
  protected int frictionX;
  protected int frictionY;
  protected int gravity;
  /**
   * Where the ball is expected to land or stop; kickTo sets it to the target, and simulatePath and
   * updateBall move it as the flight changes. aimZ is the target height passed to kickTo.
   */
  public int landingX;
  public int landingY;
  public int aimZ;
  /**
   * Counts state-0 updateBall calls after a bounce; when it reaches 5 with justLanded clear, the
   * landing point is checked and the count restarts.
   */
  private static int airTicks;
  /**
   * Either flag makes draw return before anything of the ball is drawn; ballInHands also keeps bit
   * 128 off a keeper's palette.
   */
  public static boolean ballInHands;
  public static boolean hidden;
  /**
   * Ball motion state, equal to the kickTo mode while a kick is in flight; 6 means at rest, 7
   * means moving by its own velocity with no path, and applyImpulse sets 3 on every rebound.
   */
  public static int ballState = 6;
  /**
   * Set when the ball touches down or bounces; updateBall then recomputes landingX and landingY
   * and clears it.
   */
  private static boolean justLanded;
  /**
   * Unit direction of the current flight in 8.8 fixed point, so 256 stands for 1.0; friction and
   * the forward push after a bounce are split along it.
   */
  private static int dirX;
  private static int dirY;
  /**
   * Friction magnitudes chosen per kick; updateFriction uses groundFriction while worldZ is 0 or
   * below and airFriction otherwise.
   */
  private static int groundFriction;
  private static int airFriction;
  /**
   * Point beyond the target, set only for lofted kicks (modes 1 and 10) from the predicted flight
   * time.
   */
  protected static int rollEndX;
  protected static int rollEndY;
  /**
   * Stays false until the first bounce in kick modes 0, 1 and 10, which changes friction in
   * updateFriction and clampMinSpeed; mode 5, the shot modes and mode 4 start with it set.
   */
  protected static boolean bounced = true;
  public static boolean audioEnabled = true;
  /**
   * Predicted flight of the ball, one entry per simulated step. Entries stay valid for index+1
   * lookups because pathStep stops advancing near the end (see updatePhysics).
   */
  public static int[] pathX = new int[100]; // predicted trajectory
  public static int[] pathY = new int[100];
  public static int[] pathZ = new int[100];
  /**
   * Per-entry bounced and justLanded values captured during simulation; updateBall ORs the current
   * entry's values into the live flags.
   */
  private static boolean[] pathLanded = new boolean[100];
  private static boolean[] pathBounced = new boolean[100];
  /**
   * Set by updateBall the first time inGoal holds for the ball.
   */
  public static boolean enteredGoal;
  public static boolean moving;
  /**
   * trail holds trailLength points of trailStride ints each, as x, y, z, rebuilt by updateBall on
   * every moving frame.
   */
  public static int trailLength = 4;
  public static int trailStride = 3;
  public static int[] trail;
  /**
   * Four marks of three ints each (screen x, screen y, age) in a ring; groundMarkHead is the next
   * slot to overwrite.
   */
  private static int[] groundMarks;
  private static int groundMarkHead = 0;

  // shot tables indexed by pendingBoost
  private static int[] shotGravity = { 1024, 800, 720, 512 };
  private static int[] shotAirFriction = { 500, 400, 360, 256 };
  private static int[] shotMaxSpeed = { 64, 60, 52, 40 };

  /**
   * Absolute time, on the GameCanvas.matchTick clock, until which launch keeps steering toward a
   * moveTo target instead of releasing.
   */
  private static long moveDeadline;

  private static boolean flagUnused = false;
  /**
   * Set by kickTo when a ground kick's distance was clamped or a shot is aimed above height 15104;
   * in shot states it then lowers friction (and gravity in state 9) once the ball is past
   * landingX, and in state 0 simulatePath uses it to move landingX to where the ball slows.
   */
  private static boolean skidding;
  /**
   * Filled only after modes 1 and 10: entry 1 is set if any path point has x of 135168 or more,
   * entry 0 if any has x of -135168 or less.
   */
  private static boolean[] pathReachesEnd;
  /**
   * Distance to the target measured by the last kickTo call, never below 1.
   */
  public static int lastDistance = 0;
  /**
   * Index into shotGravity, shotAirFriction and shotMaxSpeed, so it must stay in 0..3. Modes 0 and 5 also
   * add it to the factors directly and then reset it to 0.
   */
  public static int pendingBoost = 0;

  static {
    int[] spareBox = { -136, -76, 45, 27 };
    // Sized from trailLength and trailStride at class load, so changing either later needs a new
    // array.
    trail = new int[trailLength * trailStride];
    groundMarks = new int[12];
    pathReachesEnd = new boolean[2];
  }

  /**
   * Builds a standalone actor with its own sprite sheet of kind 7; unlike spawn it does not
   * register in objectsById.
   */
  public static Actor create() {
    Actor actor = new Actor();
    actor.typeId = 7;
    actor.kind = 7;
    actor.animationId = 0;
    actor.spriteSheet = new SpriteSheet();
    actor.spriteSheet.kind = 7;
    actor.looping = true;
    return actor;
  }

  /**
   * Builds an Actor or a Unit and registers it under typeId, replacing any earlier actor with that
   * id.
   */
  private static Actor spawn(boolean isUnit, int typeId, int kind, int animationId, int drawMode, int[] box) {
    Actor actor;
    if (isUnit) {
      actor = new Unit();
    } else {
      actor = new Actor();
    }

    actor.typeId = typeId;
    actor.kind = kind;
    actor.animationId = animationId;
    actor.drawMode = drawMode;
    // The four box values are copied into the actor's own int fields, so the shared static boxes
    // are never changed through an actor.
    actor.hitLeft = box[0];
    actor.hitTop = box[1];
    actor.hitRight = box[2];
    actor.hitBottom = box[3];
    Actor.objectsById[typeId] = actor;
    return actor;
  }

  /**
   * Ids are handed out in call order: 0 is the ball, 1..2 the keepers, 3..22 the other units
   * and 23 the spare unit, then the fixed scene pieces. Reordering these calls renumbers every
   * typeId that other code compares against.
   */
  public static void initObjects() {
    // Teams are created before any unit, since the loops below store units straight into each
    // team's units array.
    GameState.teams = new GameState[2];
    GameState.home = new GameState();
    GameState.away = new GameState();
    GameState.teams[0] = GameState.home;
    GameState.teams[1] = GameState.away;
    // The calls below use 45 ids (the ball, 23 units and 21 scene pieces); both arrays have room
    // for 54.
    Actor.objectsById = new Actor[54];
    Actor.drawList = new Actor[54];
    int id = 0;
    // The ball uses drawMode 0 so checkVisible projects it every frame, and it gets the point box.
    Actor.ball = spawn(false, id++, 2, 0, 0, pointBox);
    // one keeper per team
    for (int i = 0; i < 2; i++) {
      Unit unit = (Unit) spawn(true, id++, 1, 0, 0, unitBox);
      GameState.teams[i].units[0] = unit;
    }

    // ten outfield units per team, then the spare unit
    for (int i = 0; i < 21; i++) {
      Actor actor;
      if (i < 20) {
        actor = spawn(true, id++, 0, 0, 0, unitBox);
      } else {
        // The spare unit starts on animation 68 instead of 0.
        actor = spawn(true, id++, 0, 68, 0, unitBox);
      }

      // i 0..9 fill home.units[1..10]; i 10..19 fill away.units[1..10] (i - 9). The last one (i ==
      // 20) is only the spare unit.
      if (i < 10) {
        GameState.home.units[i + 1] = (Unit) actor;
      } else if (i < 20) {
        GameState.away.units[i - 9] = (Unit) actor;
      } else {
        Actor.spareUnit = (Unit) actor;
      }
    }

    // The scene pieces below use drawMode 3 or 1, so their screen positions are set directly
    // rather than projected.
    Actor.gateLeft = spawn(false, id++, 4, 11, 3, pointBox);
    Actor.gateLeft.looping = true;
    Actor.gateRight = spawn(false, id++, 4, 13, 3, pointBox);
    Actor.gateRight.looping = true;
    Actor.ballShadow = spawn(false, id++, 4, 22, 3, pointBox);
    Actor.ballShadow.looping = true;
    Actor.bumperA = spawn(false, id++, 6, 5, 3, pointBox);
    Actor.bumperA.looping = true;
    Actor.cornerFlag = spawn(false, id++, 4, 36, 1, pointBox);
    Actor.cornerFlag.looping = true;
    Actor.menuSprite = spawn(false, id++, 5, 0, 3, pointBox);
    Actor.menuSprite.looping = true;
    Actor.iconSprite = spawn(false, id++, 5, 0, 3, pointBox);
    upDownArrow = spawn(false, id++, 5, 29, 3, pointBox);
    upDownArrow.looping = true;
    flagB = spawn(false, id++, 5, 51, 3, pointBox);
    flagB.looping = true;
    sideArrow = spawn(false, id++, 5, 31, 3, pointBox);
    sideArrow.looping = true;
    flagD = spawn(false, id++, 5, 32, 3, pointBox);
    flagD.looping = true;
    // World and screen positions get the same values because drawMode 1 skips projection in
    // checkVisible.
    Actor.rightGoal = spawn(false, id++, 3, 1, 1, rightGoalBox);
    Actor.rightGoal.screenX = Actor.rightGoal.worldX = rightGoalX;
    Actor.rightGoal.screenY = Actor.rightGoal.worldY = rightGoalY;
    // Goals do not loop, so when their hit animation ends finished is set, which draw uses to put
    // both goals back to rest.
    Actor.rightGoal.looping = false;
    Actor.leftGoal = spawn(false, id++, 3, 0, 1, leftGoalBox);
    Actor.leftGoal.worldX = 800;
    Actor.leftGoal.screenX = 800;
    Actor.leftGoal.worldY = 600;
    Actor.leftGoal.screenY = 600;
    Actor.leftGoal.looping = false;
    // Both goals start on a sprite set by hand rather than one decoded by setAnimation.
    Actor.rightGoal.sequenceStep = 0;
    Actor.rightGoal.spriteId = 4;
    Actor.leftGoal.sequenceStep = 0;
    Actor.leftGoal.spriteId = 0;
    Actor.caption = spawn(false, id++, 19, 0, 3, pointBox);
    Actor.crowdEffect = spawn(false, id++, 13, 0, 3, pointBox);
    Actor.weatherIcon = spawn(false, id++, 14, 0, 3, pointBox);
    Actor.weatherIcon.looping = false;
    Actor.shotEffect = spawn(false, id++, 8, 0, 3, pointBox);
    // Besides the ball, the referee is the only non-Unit here with drawMode 0 and the unit-sized
    // box, so it is projected each frame like the units.
    Actor.referee = spawn(false, id++, 15, 3, 0, unitBox);
    Actor.referee.looping = false;
    // These two use the wide box, so they count as on screen while any part of that broad strip
    // overlaps the view.
    Actor.ringA = spawn(false, id++, 16, 2, 1, wideBox);
    Actor.ringB = spawn(false, id++, 16, 0, 1, wideBox);
    Actor.markerSprite = spawn(false, id++, 4, 39, 3, pointBox);
    Actor.markerSprite.looping = true;
    Actor.objectCount = id;
    // Runs after every unit exists, because setup fills in data for the units already placed in each
    // team.
    GameState.home.setup(0);
    GameState.away.setup(1);
  }

  /**
   * Adds elapsed time and turns whole hundreds into ticks, keeping the remainder. For example, a
   * remainder of 30 plus 250 gives 280, so tickCount becomes 2 and 80 is kept. tickCount is reset
   * first, so it counts only this call.
   */
  public static void advanceTime(int ticks) {
    Actor.timeAccumulator += ticks;
    Actor.tickCount = 0;

    while (Actor.timeAccumulator >= 100) {
      Actor.timeAccumulator -= 100;
      Actor.tickCount++;
    }
  }

  /**
   * Adds the durations (byte 1 of each 5-byte entry, read unsigned) of the first count steps of
   * the current animation, then takes one off with a floor of 1. Durations 3 and 2 with count 2
   * give 5, returned as 4; a count of 0 or less returns 0.
   */
  public final int sumTicks(int count) {
    int ticks = 0;
    if (count <= 0) {
      return 0;
    } else {
      int idx = count;

      while (idx > 0) {
        idx--;
        ticks += (this.spriteSheet.seqEntries[(this.spriteSheet.seqOffset[this.animationId] + idx) * 5 + 1]) & 0xFF;
      }

      if (ticks > 1) {
        ticks--;
      } else {
        ticks = 1;
      }

      return ticks;
    }
  }

  /**
   * Ticks played so far in the current animation: the full durations of the steps already passed
   * plus frameTicks on the current one. For example, step 2 after durations 3 and 4 with
   * frameTicks 1 gives 8.
   */
  public final int currentTicks() {
    int ticks = this.frameTicks;
    int index = this.sequenceStep;

    while (index > 0) {
      index--;
      ticks += this.spriteSheet.seqEntries[(this.spriteSheet.seqOffset[this.animationId] + index) * 5 + 1] & 0xff;
    }

    return ticks;
  }

  /**
   * Restarts the sequence at its first step and decodes its spriteId. Without force, asking for
   * the animation already set changes nothing, so a caller can make this call every frame and let
   * the animation keep running.
   */
  protected final void setAnimation(int animationId, boolean force) {
    if (!force && this.animationId == animationId) {
      return;
    }

    this.animationId = animationId;

    this.sequenceStep = 0;
    this.frameTicks = 0;
    this.finished = false;
    int i = this.spriteSheet.seqOffset[this.animationId] * 5;
    this.spriteId = this.spriteSheet.seqEntries[i] & 255;
    // The top two bits of byte 4 are shifted into bits 8 and 9: a byte 4 of 0x80 adds 512 to the
    // id.
    this.spriteId |= ((this.spriteSheet.seqEntries[i + 4] & 192) << 2);

  }

  /**
   * Moves the animation forward by tickCount ticks. finished is cleared on entry and set only when
   * this call runs past the last step; a looping animation wraps to step 0, others stay on the
   * last step.
   */
  public void advanceFrame() {
    // Animations stay frozen while the pause menu (screen state 2, menu 3) is open.
    if (GameCanvas.screenState == 2 && GameCanvas.screenId == 3) {
      return;
    }

    this.finished = false;

    for (int i = 0; i < Actor.tickCount; i++) {
      int len;
      // A step with duration 0 holds the animation there, and spriteId is left as it was because
      // the method returns before decoding.
      if ((len = this.spriteSheet.seqEntries[(this.spriteSheet.seqOffset[this.animationId] + this.sequenceStep) * 5 + 1] & 0xFF) == 0) {
        return;
      }

      this.frameTicks++;

      if (len <= this.frameTicks) {
        this.frameTicks = 0;
        this.sequenceStep++;
        if (this.sequenceStep >= this.spriteSheet.seqLength[this.animationId]) {
          this.finished = true;
          if (this.looping) {
            this.sequenceStep = 0;
          } else {
            // frameTicks keeps counting on the held last step, so finished is set again each time
            // that step's duration elapses.
            this.sequenceStep--;
          }
        }
      }
    }

    // Decoded once after all ticks, so intermediate steps passed in one call never set spriteId.
    int i = (this.spriteSheet.seqOffset[this.animationId] + this.sequenceStep) * 5;
    this.spriteId = this.spriteSheet.seqEntries[i] & 255;
    this.spriteId |= ((this.spriteSheet.seqEntries[i + 4] & 192) << 2);
  }

  /**
   * Updates the screen position from the world position for drawMode 0 actors, then sets onScreen
   * by overlapping the hit box with a 320 by 240 view whose top left is (camX, camY).
   */
  public final void checkVisible(int camX, int camY) {
    if (this.drawMode == 0) {
      GameCanvas.projectCoords(this.worldX, this.worldY, this.worldZ);
      this.screenX = GameCanvas.targetX;
      this.screenY = GameCanvas.targetY;
      if (this.kind == 2) {
        // The ball also gets a projection at height 0 for its shadow; projectCoords hands back its
        // result through GameCanvas.targetX and targetY.
        GameCanvas.projectCoords(this.worldX, this.worldY, 0);
        shadowScreenX = GameCanvas.targetX;
        shadowScreenY = GameCanvas.targetY;
      }
    }

    // Example: screenX 500 with hitLeft -18 and hitRight 18 overlaps a view starting at camX 490,
    // since 518 ≥ 490 and 482 ≤ 810.
    this.onScreen = this.screenX + this.hitRight >= camX
        && this.screenX + this.hitLeft <= camX + 320
        && this.screenY + this.hitBottom >= camY && this.screenY + this.hitTop <= camY + 240;
  }

  /**
   * Draws this actor at its screen position relative to the camera, choosing a palette by kind:
   * the ball uses ballPalette, outfield units a byte from their player record, keepers their side,
   * and any sheet of kind 3 the goal palette. Some kinds and modes return without drawing; each
   * call that reaches the end also passes its sprite to GameCanvas.queueSprite.
   */
  public final void draw(Graphics g, int camX, int camY) {
    // marker at the ground position below the actor
    if (this.kind == 2 && !drawingTrail) {
      // This return skips the ball entirely, not only its shadow, while it is held, hidden or
      // Unit.keeperKickPending() is true.
      if (ballInHands || hidden || Unit.keeperKickPending()) return;
      // Shadow animation 21 is used below height 3840 and 22 above it.
      ballShadow.setAnimation(ball.worldZ < 3840 ? 21 : 22, false);
      ballShadow.screenX = shadowScreenX;
      ballShadow.screenY = shadowScreenY;
      // ballShadow is kind 4, so this nested draw does not come back into the ball branch.
      ballShadow.draw(g, camX, camY);
    }
    int drawX = this.screenX - camX;
    int drawY = this.screenY - camY;
    int palette = 0;
    if (this.kind == 2) {
      palette = GameCanvas.ballPalette;
    }
    // Once a kind 3 goal animation finishes, both goals go back to their resting sprites.
    if (this.kind == 3 && this.finished) {
      // force is true so both goals restart at step 0 even if already on these animations; the
      // step and sprite are then set by hand.
      leftGoal.setAnimation(0, true);
      rightGoal.setAnimation(1, true);
      rightGoal.sequenceStep = 0;
      rightGoal.spriteId = 3;
      leftGoal.sequenceStep = 0;
      leftGoal.spriteId = 0;
    }

    // Kind 12 is skipped when the current stadium's layout entry is nonzero, except in game mode
    // 11.
    if (this.kind == 12 && GameCanvas.pitchLayouts[GameCanvas.stadium] != 0 && GameState.gameMode != 11) {
      return;
    }

    if (this.kind == 0) {
      Unit unit;
      // During subMode 12 the spare unit takes the palette of the incoming substitute.
      if ((unit = (Unit) this) == spareUnit && GameState.subMode == 12) {
        // Each team has a block of six substitution bytes; with subsLeft substitutions left, a 0
        // at 5 - subsLeft gives palette 2, otherwise the byte at 2 - subsLeft selects a lineup
        // entry whose low five bits plus side * 16 give the player record.
        if (GameCanvas.substitutions[6 * GameCanvas.substitutingTeam + 5 - GameCanvas.subsLeft[GameCanvas.substitutingTeam]] == 0) {
          palette = 2;
        } else {
          byte entry = GameCanvas.substitutions[6 * GameCanvas.substitutingTeam + 2 - GameCanvas.subsLeft[GameCanvas.substitutingTeam]];
          int member = (0x1f & GameCanvas.lineup[(GameCanvas.substitutingTeam << 4) + entry]) + (GameCanvas.substitutingTeam << 4);
          // Player records are 13 bytes, 16 per side (208 bytes), and byte 9 of a record is used
          // as the palette.
          palette = GameCanvas.playerRecords[member * 13 + 9];
        }
      } else {
        // A unit with waitTicks pending is not drawn at all.
        if (unit.waitTicks != 0) {
          return;
        }

        if (this == spareUnit) {
          palette = GameCanvas.playerRecords[9];
        } else {
          palette = GameCanvas.playerRecords[(unit.team.side * 208) + (unit.slot * 13) + 9];
        }
      }
    } else if (this.kind == 1) {
      Unit unit;
      if ((unit = (Unit) this).waitTicks != 0) {
        return;
      }

      // Keeper palette is 2 or 3 by side, with bit 128 added while the ball is free.
      palette = 2 + unit.team.side;
      if (!ballInHands && !Unit.keeperKickPending()) {
        palette |= 128;
      }
    }

    if (this.kind == 0 || this.kind == 1) {
      Unit unit;
      (unit = (Unit) this).paint(g);
    }

    if (GameCanvas.weather == 2) {
      SpriteSheet sheet = SpriteSheet.instances[10];
      if (this.kind == 2) {
        // Drawing advances each ground mark's age, so a mark is shown for three frames after
        // updateBall writes it.
        for (int i = 0; i < 4; i++) {
          // Only marks younger than 3 are drawn; the age doubles as the step of sequence 5, and
          // subtracting viewX and viewY places the stored positions in the view.
          if (groundMarks[i * 3 + 2] < 3) {
            sheet.drawSequence(g, 5, groundMarks[i * 3 + 2]++, groundMarks[i * 3] - GameCanvas.viewX, groundMarks[i * 3 + 1] - GameCanvas.viewY, 0, 0, 0);
          }
        }
      }
    }

    if (this.spriteSheet.kind == 3) {
      palette = GameCanvas.goalPalette;
    }

    // Bit 0 mirrors horizontally and bit 1 vertically.
    int flags = (this.flipX ? 1 : 0) | (this.flipY ? 2 : 0);
    if (this.kind == 15 && GameState.gameMode == 13) {
      // In game mode 13 kind 15 is flanked by sequence 1 drawn at offsets +10 and -13.
      this.spriteSheet.drawSequence(g, 1, 0, drawX + 10, drawY + 0, 0, 0, 0);
      this.spriteSheet.drawWithPalette(g, this.animationId, this.sequenceStep, drawX, drawY + 0, flags, palette);
      this.spriteSheet.drawSequence(g, 1, 0, drawX - 13, drawY + 0, 0, 0, 0);
    } else {
      if (this.kind == 15) drawX += 20;
      // A keeper whose animationId has no sequence in its sheet falls back to 0.
      if (this.kind == 1 && this.animationId >= this.spriteSheet.seqOffset.length) {
        this.animationId = 0;
      }
      // Kind 15 in game mode 1 and typeId 19 in game mode 2 return here, before queueSprite.
      if (this.kind == 15 && GameState.gameMode == 1) return;
      Unit unit;
      if (this.kind == 0 && GameState.gameMode == 2 && (unit = (Unit) this).typeId == 19) return;
      this.spriteSheet.drawWithPalette(g, this.animationId, this.sequenceStep, drawX, drawY + 0, flags, palette);
    }
    GameCanvas.queueSprite(this.spriteSheet.kind, drawX, drawY + 0, this.flipX, this.flipY, this.spriteId, palette);
  }

  /**
   * Draws this marker over unit. It sits above the unit while the unit is horizontally inside the
   * view. Otherwise it is pinned to the view edge nearest the unit, and GameCanvas.markerScreenX
   * and GameCanvas.markerScreenY keep the marker's previous position.
   */
  public final void drawMarker(Graphics g, int camX, int camY, Unit unit) {
    // Cleared on each call and set only by branches that show animation 47 at a side edge.
    GameCanvas.markerTappable = false;
    // marker above the unit while it is visible, otherwise pinned to the nearest screen edge
    if (unit != null && unit.team.controller == 0) {
      if (unit.onScreen && unit.screenX >= camX && unit.screenX <= camX + 320) {
        this.screenX = unit.screenX;
        this.screenY = unit.screenY - 42;
        this.flipX = false;
        this.flipY = false;
        // If the unit is too close to the top of the view for the marker to fit above it, the
        // marker goes below the unit and is flipped.
        if (this.screenY < camY) {
          this.screenY = unit.screenY + 10;
          this.flipY = true;
        }

        if (unit.hasBall) {
          if (unit == Unit.userUnit || unit == Unit.lastPlayer) {
            if (GameCanvas.markerAnimated) {
              this.advanceFrame();
              // advanceFrame runs first and setAnimation without force keeps animation 35 running;
              // the forced calls in other branches restart their animation every frame, so those
              // stay on step 0.
              this.setAnimation(35, false);
            } else {
              this.setAnimation(11, true);
            }
          } else {
            this.setAnimation(13, true);
          }
        } else if (Unit.carrier != null && Unit.carrier != Unit.userUnit && Unit.carrier != Unit.lastPlayer) {
          this.setAnimation(15, true);
        } else {
          switch (GameState.markerStyle) {
            case 1:
              if (this.animationId == 17) {
                this.advanceFrame();
              } else {
                this.looping = true;
                this.setAnimation(17, false);
              }
              break;
            case 2:
              this.setAnimation(15, true);
              break;
            case 3:
              this.setAnimation(19, true);
              break;
            default:
              this.setAnimation(13, true);
          }
        }
      } else {
        int dx = unit.screenX - camX - 160;
        int dy = unit.screenY - camY - 120;
        // The marker's previous position, relative to the view, is saved before it moves.
        GameCanvas.markerScreenX = this.screenX - camX;
        GameCanvas.markerScreenY = this.screenY - camY;
        // When the unit is more off-screen vertically than horizontally, the marker goes on the top
        // or bottom edge; otherwise it goes on the left or right edge. For example, dx 300 and dy
        // -100 choose a side edge.
        if (Math.abs(dy) >= Math.abs(dx)) {
          // Kept 4 inside the left and right edges.
          this.screenX = GameCanvas.clamp(unit.screenX, camX + 4, camX + 320 - 4);
          this.flipX = false;
          if (dy < 0) {
            this.screenY = camY + 10;
            this.flipY = true;
          } else {
            // The bottom edge sits 20 higher in match kind 6.
            this.screenY = camY + 240 - 10 - (GameCanvas.matchKind == 6 ? 20 : 0);
            this.flipY = false;
          }

          if (unit.hasBall) {
            if (unit == Unit.userUnit || unit == Unit.lastPlayer) {
              this.setAnimation(11, true);
            } else {
              this.setAnimation(13, true);
            }
          } else if (Unit.carrier != null && Unit.carrier != Unit.userUnit && Unit.carrier != Unit.lastPlayer) {
            this.setAnimation(15, true);
          } else {
            switch (GameState.markerStyle) {
              case 1:
                // advanceFrame runs here before every setAnimation, unlike case 1 above, which
                // advances only when 17 is already showing.
                this.advanceFrame();
                this.setAnimation(17, false);
                break;
              case 2:
                this.setAnimation(15, true);
                break;
              case 3:
                this.setAnimation(19, true);
                break;
              default:
                this.setAnimation(13, true);
            }
          }
        } else {
          // Kept between 6 below the top and 16 above the bottom, or 36 above it in match kind 6.
          this.screenY = GameCanvas.clamp(unit.screenY, camY + 6, camY + 240 - 16 - (GameCanvas.matchKind == 6 ? 20 : 0));
          this.flipY = false;
          if (dx < 0) {
            this.screenX = camX + 10;
            this.flipX = true;
          } else {
            this.screenX = camX + 320 - 10;
            this.flipX = false;
          }

          if (unit.hasBall) {
            if (unit == Unit.userUnit || unit == Unit.lastPlayer) {
              this.setAnimation(10, true);
            } else {
              this.setAnimation(47, true);
              GameCanvas.markerTappable = true;
            }
          } else if (Unit.carrier != null && Unit.carrier != Unit.userUnit && Unit.carrier != Unit.lastPlayer) {
            this.setAnimation(47, true);
            GameCanvas.markerTappable = true;
          } else {
            switch (GameState.markerStyle) {
              case 1:
                if (this.animationId == 47) {
                  this.advanceFrame();
                  GameCanvas.markerTappable = true;
                } else {
                  this.looping = true;
                  this.setAnimation(47, false);
                  GameCanvas.markerTappable = true;
                }
                break;
              case 2:
                this.setAnimation(47, true);
                GameCanvas.markerTappable = true;
                break;
              case 3:
                this.setAnimation(18, true);
                break;
              default:
                this.setAnimation(47, true);
                GameCanvas.markerTappable = true;
            }
          }
        }
      }

      // onScreen is forced true for the marker whichever placement was used, and it is then drawn
      // with draw.
      this.onScreen = true;
      this.draw(g, camX, camY);
    }
  }

  /**
   * Moves one actor for the frame. The ball either integrates its velocity (states 6 and 7) or is
   * placed on the predicted path, and is then checked for leaving the field and scoring; other
   * movers integrate velocity and are kept inside the field. Kinds other than 2, 15 and 16 are
   * cast to Unit, so only Unit instances may reach that branch.
   */
  public final void updatePhysics() {
    // Saved first so every branch below can undo the move or test crossings against it.
    this.prevX = worldX;
    this.prevY = worldY;
    this.prevZ = worldZ;
    if (kind == 2) {

      if (ballState == 7 || ballState == 6) {
        // Velocity is per 100 time units, so moving with velX 512 for an elapsedTime of 50 adds 256.
        worldX = (int) (worldX + velX * GameCanvas.elapsedTime / 100L);
        worldY = (int) (worldY + velY * GameCanvas.elapsedTime / 100L);
        worldZ = (int) (worldZ + velZ * GameCanvas.elapsedTime / 100L);
        // In state 7, a move that takes the ball more than 2048 away from an idle userUnit is
        // undone while the unit is still within 2048 of it.
        if (ballState == 7 && Unit.userUnit != null && Unit.userUnit.actionState == 0) {
          int safeDx = this.worldX - Unit.userUnit.worldX;
          int safeDy = this.worldY - Unit.userUnit.worldY;
          if (GameCanvas.distance(safeDx, safeDy) > 2048 && Unit.userUnit.ballDistance < 2048) {
            this.worldX = this.prevX;
            this.worldY = this.prevY;
            this.worldZ = this.prevZ;
          }
        }
      } else {
        // follow the precomputed path
        Actor self = this;
        // First playback frame after simulatePath: records where in the current tick playback
        // started.
        if (pathStep == 0 && pathStartTime == -1) {
          pathStartTime = timeAccumulator;
        }

        // Example: pathFraction 896 is index 3 with fraction 128, so the ball is placed halfway
        // between entries 3 and 4.
        int index = pathFraction != 0 ? pathFraction >> 8 : 0;
        self.worldX = pathX[index];
        self.worldY = pathY[index];
        self.worldZ = pathZ[index];
        int nextX = pathX[index + 1];
        int nextY = pathY[index + 1];
        int nextZ = pathZ[index + 1];
        self.worldX += ((nextX - self.worldX) * (pathFraction & 255) >> 8);
        self.worldY += ((nextY - self.worldY) * (pathFraction & 255) >> 8);
        self.worldZ += ((nextZ - self.worldZ) * (pathFraction & 255) >> 8);
        // Once pathStep + tickCount reaches 95, pathFraction stops changing and the ball stays at
        // the last interpolated position.
        if (pathStep < 95 - tickCount) {
          // With no whole tick this frame, the very first step still moves to 1 so playback
          // starts.
          if (pathStep == 0 && tickCount == 0) {
            pathStep++;
          } else {
            pathStep += tickCount;
          }

          int step;
          int elapsed;
          // Fraction of the tick elapsed since playback began. Example: start 40, now 90 and
          // pathStep 3 give (3 << 8) + 128. If the accumulator has wrapped below the start, the
          // previous step is used and 100 added: start 40, now 20 and pathStep 4 give (3 << 8) +
          // 204.
          if (timeAccumulator >= pathStartTime) {
            step = pathStep;
            elapsed = timeAccumulator - pathStartTime;
          } else {
            step = Math.max(0, pathStep - 1);
            elapsed = timeAccumulator + 100 - pathStartTime;
          }

          pathFraction = (step << 8) + ((elapsed << 8) / 100);
        }
      }

      // Height never goes below ground.
      if (worldZ < 0) {
        worldZ = 0;
      }

      // Checked only in game mode 0, once the ball is outside x ±135168 or y ±86016.
      if (GameState.gameMode == 0 && (worldX > 135168 || worldX < -135168 || worldY > 86016 || worldY < -86016)) {
        // The team that touched last comes from userUnit, falling back to lastOutfieldCarrier when
        // no unit is controlled.
        Unit toucher = Unit.userUnit != null ? Unit.userUnit : Unit.lastOutfieldCarrier;
        // outOfPlayCount runs positive while the ball stays inside the zone beyond the end line
        // and negative elsewhere. A change of sign resets it to 0, so both outcomes need two
        // frames in a row.
        if (Math.abs(ball.worldX) > 135168 && Math.abs(ball.worldX) < 144128 && ball.worldY > -12288 && ball.worldY < 12288 && ball.worldZ < 15104) {
          if (++Actor.outOfPlayCount < 0) {
            Actor.outOfPlayCount = 0;
          }
        } else if (--Actor.outOfPlayCount > 0) {
          Actor.outOfPlayCount = 0;
        }

        // Two frames in a row inside the zone past the end line count as a goal; in match phase 99
        // the match ends instead.
        if (Actor.outOfPlayCount >= 2) {
          if (GameCanvas.matchPhase == 99) {
            GameState.over = true;
          } else {
            int side;
            // side is the team credited for the score, based on which end the ball left through
            // and which half is being played.
            if (worldX > 0) {
              side = GameState.rightAttackerSide;
            } else {
              side = 1 - GameState.rightAttackerSide;
            }

            if (GameCanvas.matchKind == 6) {
              GameState.specialRestart = true;
              // Play restarts for the other team, the one not credited with the score.
              GameState.restart(10, 1 - side, 0, 1536);
            } else {
              GameState.restart(1, 1 - side, 0, 1536);
            }

            GameState.teams[side].score++;
            GameCanvas.resetPlay();
            GameCanvas.recordGoal(side);
            GameState.teams[side].cheer(20);
            GameState.teams[1 - side].pause(30);
          }
        } else if (GameCanvas.matchPhase != 99) {
          if (Actor.outOfPlayCount <= -2) {
            // Leaving past the defending end of toucher's team, past its attacking end, or over a
            // side line each gives a different restart type and spot. toucher's team loses
            // possession (1 - index).
            if (toucher.team.flipped ? worldX < -135168 : worldX > 135168) {
              if (GameCanvas.matchKind == 6) {
                GameState.restart(10, 1 - toucher.team.side, toucher.team.flipped ? 111872 : -111872, ball.worldY > 0 ? 10240 : -10240);
              } else {
                // In other match kinds the restart spot is x ±134400 and y ±85248 on the side the
                // ball went out, and the camera pans to where it left.
                GameState.restart(5, 1 - toucher.team.side, toucher.team.flipped ? -134400 : 134400, worldY <= 0 ? -85248 : 85248);
                GameCanvas.projectCoords(worldX, worldY, 0);
                GameCanvas.panCameraTo(false, GameCanvas.targetX, GameCanvas.targetY, 1, -1);
              }
            } else if (toucher.team.flipped ? worldX > 135168 : worldX < -135168) {
              // The nearMiss flag is set only for shot states while the ball is within ±28672 of
              // centre y.
              if ((ballState == 2 || ballState == 9 || ballState == 3) && ball.worldY > -28672 && ball.worldY < 28672) {
                GameCanvas.nearMiss = true;
                GameState.playOn = false;
              }

              if (GameCanvas.matchKind == 6) {
                GameState.restart(10, 1 - toucher.team.side, toucher.team.flipped ? 111872 : -111872, ball.worldY > 0 ? 10240 : -10240);
              } else {
                GameState.restart(4, 1 - toucher.team.side, toucher.team.flipped ? 111872 : -111872, ball.worldY > 0 ? 10240 : -10240);
              }
            } else if (worldY > 86016 || worldY < -86016) {
              if (GameCanvas.matchKind == 6) {
                // Over a side line the restart keeps the ball's x and uses y -87040 or 87552 by
                // the side crossed.
                GameState.restart(10, 1 - toucher.team.side, worldX, worldY <= 0 ? -87040 : 87552);
              } else {
                GameState.restart(3, 1 - toucher.team.side, worldX, worldY <= 0 ? -87040 : 87552);
              }
            }
          }
        }
      } else {
        // Any frame back inside the field, or in another mode, resets the count, so both outcomes
        // need consecutive frames outside.
        Actor.outOfPlayCount = 0;
      }

      if (ballState == 0 && !bounced) {
        // A bounced flag still false in state 0 is set once the ball crosses the line through
        // (landingX, landingY), or once it settles on ground type 2.
        if (GameCanvas.crossesLine(landingX, landingY, worldX, worldY, prevX, prevY)) {
          bounced = true;
          justLanded = true;
        } else if (GameCanvas.weather == 2 && velZ <= 0 && worldZ <= 0) {
          bounced = true;
        }
      }
    } else if (kind != 15 && kind != 16) {
      // Non-ball movers integrate velocity by elapsed time just like the free ball.
      worldX = (int) (worldX + velX * GameCanvas.elapsedTime / 100L);
      worldY = (int) (worldY + velY * GameCanvas.elapsedTime / 100L);
      worldZ = (int) (worldZ + velZ * GameCanvas.elapsedTime / 100L);
      if (worldZ < 0) {
        worldZ = 0;
      }

      Unit unit = (Unit) this;
      // With keepDistance on, a dribbling unit may not come closer than 30720 to the ball; the
      // move is undone.
      if (GameState.keepDistance && kind == 0 && unit.hasBall) {
        int safeDx = ball.worldX - worldX;
        int safeDy = ball.worldY - worldY;
        if (GameCanvas.distance(safeDx, safeDy) < 30720) {
          worldX = prevX;
          worldY = prevY;
          worldZ = prevZ;
        }
      }

      if ((GameState.gameMode == 0 || GameState.subMode == 3) && (!unit.hasBall || unit == Unit.userUnit || unit == Unit.lastPlayer) && (worldY > 86016 || worldY < -86016 || worldX > 135168 || worldX < -135168)) {
        // Only the frame that crosses the boundary is handled: the unit is clamped inside and
        // stopped. A dribbled ball is released with a 5120 kick in the direction the unit was
        // heading.
        if (prevX <= 135168 && prevX >= -135168 && prevY <= 86016 && prevY >= -86016) {
          // The direction sector is taken from this frame's move before clamping changes it.
          int dir = Unit.angleSector(worldX - prevX, worldY - prevY);
          worldX = GameCanvas.clamp(worldX, -135168, 135168);
          worldY = GameCanvas.clamp(worldY, -86016, 86016);
          if (unit.moved) {
            unit.loseBall();
            Unit.setDirVelocity(5120, dir);
            // A mode 0 ground kick sends the ball toward a point offset from it by Unit.offsetX
            // and offsetY as left by setDirVelocity.
            kickTo(0, ball.worldX + Unit.offsetX, ball.worldY + Unit.offsetY, 0, -1, -1);
          }
          unit.goIdle();
        }
      }
    }
  }

  /**
   * False while no path is active (states 6 and 7). Otherwise, tests whether (x, y) is within 2048
   * of the segment from the ball to path point pathStep + ahead. The caller must keep that index
   * below 100.
   */
  public static boolean isNearPathPoint(int x, int y, int ahead) {
    if (ballState == 7 || ballState == 6) return false;
    else {
      int index = ahead + pathStep;
      return GameCanvas.nearSegment(x, y, ball.worldX, ball.worldY, pathX[index], pathY[index], 2048);
    }
  }

  /**
   * Tests (x, y) against one leg of the predicted path within 2048: leg n above 0 runs from entry
   * pathStep + n - 1 to pathStep + n.
   */
  public static boolean isNearPathSegment(int x, int y, int segment) {
    // segment 0 runs from the ball to the current path point
    if (ballState == 7 || ballState == 6) return false;
    else if (segment == 0) return GameCanvas.nearSegment(x, y, ball.worldX, ball.worldY, pathX[pathStep], pathY[pathStep], 2048);
    else {
      int index = segment + pathStep;
      return GameCanvas.nearSegment(x, y, pathX[index - 1], pathY[index - 1], pathX[index], pathY[index], 2048);
    }
  }

  /**
   * True while the ball is beyond |x| 135168 but short of 142848, within ±12288 in y and below
   * height 15104; updatePhysics scores with the same window and updateBall sets enteredGoal from
   * it.
   */
  private static boolean inGoal() {
    return Math.abs(ball.worldX) > 0x21000 &&
            Math.abs(ball.worldX) < 0x22E00 &&
            ball.worldY > -12288 &&
            ball.worldY < 12288 &&
            ball.worldZ < 15104;
  }

  /**
   * Decides whether the ball draws over the goal at an end. Inside the goal on the
   * positive side this is decided per pixel on screen: only a band of the projected area counts,
   * with a diagonal cut-off for y up to 581.
   */
  public static boolean drawsOverGoal() {
    if (ball.worldX > 0) {
      if (ball.worldX > 135168 && ball.worldZ <= 15104) {
        if (inGoal()) {
          GameCanvas.projectCoords(ball.worldX, ball.worldY, ball.worldZ);
          int scrX = GameCanvas.targetX;
          int scrY = GameCanvas.targetY;
          // Example: pixel (2281, 546) counts, since 10 * 40 = 400 is below 5 * 100 = 500; pixel
          // (2301, 546) gives 1200 ≥ 500 and is cut off.
          boolean inBar = scrX >= 2271 && scrX <= 2371 && scrY >= 541 && scrY <= 627
              && scrY < 587 && !(scrY <= 581 && (scrX - 2271) * 40 >= (scrY - 541) * 100);
          if (inBar) return true;
        } else if (ball.worldY >= 12288) {
          return true;
        }
        return false;
      }
      return true;
    }
    // On the negative side the result is false only when x ≥ -142848, y ≤ 12288 and height ≤ 15104
    // all hold.
    if (ball.worldX >= -142848 && ball.worldY <= 12288 && ball.worldZ <= 15104)
      return false;
    else
      return true;
  }

  /**
   * Fills pathX/Y/Z and both flag arrays with up to 100 predicted steps from the ball's current
   * state. The ball's position, velocity, friction and gravity, plus the bounced and justLanded
   * flags, are restored at the end. Playback restarts from step 0.
   */
  private static void simulatePath(int curve, int bend) {
    int startX = ball.worldX;
    int startY = ball.worldY;
    int startZ = ball.worldZ;
    int startVelX = ball.velX;
    int startVelY = ball.velY;
    int startVelZ = ball.velZ;
    int startFrictionX = ball.frictionX;
    int startFrictionY = ball.frictionY;
    int startGravity = ball.gravity;
    boolean savedJustLanded = justLanded;
    boolean savedBounced = bounced;
    // lastIndex stays -1 if the ball neither lands nor meets the curve stop within 100 steps; then
    // the curve and the continuation after landing are both skipped.
    int lastIndex = -1;
    int step = 0;

    // project the flight step by step until it lands or reaches the target height
    while (step < 100) {
      bounced = false;
      justLanded = false;
      // Gravity and friction are applied before each move, in the same order as the live
      // look-ahead in updateBall.
      ball.applyGravity();
      ball.worldX += ball.velX;
      ball.worldY += ball.velY;
      ball.worldZ += ball.velZ;
      // A curved shot in state 2 stops at the first step at or above aimZ that reaches the target
      // x, coming from the side it started on.
      if (ballState == 2 && curve > 0 && ball.worldZ >= ball.aimZ && (startX > 0 ? ball.worldX >= ball.landingX : ball.worldX <= ball.landingX)) {
        lastIndex = step;
        pathX[step] = ball.worldX;
        pathY[step] = ball.worldY;
        pathZ[step] = ball.worldZ;
        pathBounced[step] = bounced;
        pathLanded[step] = justLanded;
        break;
      }

      if (ball.worldZ >= 0) {
        pathX[step] = ball.worldX;
        pathY[step] = ball.worldY;
        pathZ[step] = ball.worldZ;
        pathBounced[step] = bounced;
        pathLanded[step] = justLanded;
        step++;
        continue;
      }

      // First step below ground: height is clamped to 0 and this entry ends the flight.
      ball.worldZ = 0;
      lastIndex = step;
      pathX[step] = ball.worldX;
      pathY[step] = ball.worldY;
      pathZ[step] = ball.worldZ;
      pathBounced[step] = bounced;
      pathLanded[step] = justLanded;
      // For lofted kicks the simulated touchdown replaces the kicked target as landingX and
      // landingY.
      if (ballState == 10 || ballState == 1) {
        ball.landingX = ball.worldX;
        ball.landingY = ball.worldY;
      }
      break;
    }

    // bend the projected flight sideways for a curved shot
    if (curve > 0 && lastIndex != -1) {
      // bend 0 means the side is chosen here: for shots by lastAimX against curveCenter + 57,
      // otherwise by the quarter of the field the ball starts in, with a flip near the corners
      // beyond x ±131328 and y ±82176.
      if (bend == 0) {
        if (ballState == 2) {
          if (GameCanvas.lastAimX <= GameCanvas.curveCenter + 57) {
            bend = -1;
          } else {
            bend = 1;
          }
        } else if (startX > 0) {
          if (startY > 0) {
            if (startX > 131328 && startY > 82176) {
              bend = -1;
            } else {
              bend = 1;
            }
          } else if (startX <= 131328 || startY >= -82176) {
            bend = -1;
          } else {
            bend = 1;
          }
        } else if (startY > 0) {
          if (startX >= -131328 || startY <= 82176) {
            bend = -1;
          } else {
            bend = 1;
          }
        } else if (startX < -131328 && startY < -82176) {
          bend = -1;
        } else {
          bend = 1;
        }
      }

      // Each point is moved onto a circular arc of radius width through the start and the last
      // point. span is the distance along dirX, dirY from start to the last point; offset shifts
      // along so the circle's centre sits at width, and base is the arc's height at the endpoints.
      int span = Math.abs(((pathX[lastIndex] - startX) * dirX >> 8) + ((pathY[lastIndex] - startY) * dirY >> 8));
      int width = curve * span / 100;
      int offset = width - span / 2;
      // Worked example: curve 60 and span 25600 give width 15360, offset 2560 and base
      // sqrt(281600). At the start along is 2560 and at the end 28160; both give lateral equal to
      // base, so the endpoints stay put and the bulge peaks midway. The square root argument stays
      // non-negative only while width is at least span / 2.
      int base = GameCanvas.sqrt((width >> 8) * width - (span >> 8) * span / 4);

      for (int k = 0; k <= lastIndex; k++) {
        int px = pathX[k];
        int py = pathY[k];
        int along = ((px - startX) * dirX >> 8) + ((py - startY) * dirY >> 8) + offset;
        int lateral = GameCanvas.sqrt(2 * (along >> 8) * width - (along >> 8) * along);
        // Working through the two bend factors on y, each point ends up moved by (lateral - base)
        // along the perpendicular (-dirY, dirX) times bend, while its distance along the direction
        // is kept.
        int newX = ((along - offset) * dirX >> 8) - ((lateral - base) * (bend * dirY) >> 8) + startX;
        int newY = ((along - offset) * (bend * dirY) >> 8) + ((lateral - base) * dirX >> 8) + bend * startY;
        pathX[k] = newX;
        pathY[k] = bend * newY;
      }

      // The launch direction and speed are turned to match the last leg of the bent flight, so the
      // continuation after landing runs on in that direction; the friction factors are rescaled
      // for the new direction.
      if (lastIndex > 0) {
        int dx = pathX[lastIndex] - pathX[lastIndex - 1];
        int dy = pathY[lastIndex] - pathY[lastIndex - 1];
        int len = GameCanvas.distance(dx, dy);
        dirX = (dx << 8) / len;
        dirY = (dy << 8) / len;
        scaleFriction(256, dirX, dirY);
        int speed = GameCanvas.distance(ball.velX, ball.velY);
        ball.velX = dirX * speed >> 8;
        ball.velY = dirY * speed >> 8;
      } else {
        dirX = 0;
        dirY = 0;
        ball.velX = 0;
        ball.velY = 0;
      }
    }

    // continue the path after landing
    if (lastIndex != -1) {
      for (int k = lastIndex + 1; k < 100; k++) {
        // In state 0 with skidding set, the first simulated speed of 1024 or less moves landingX
        // and landingY to that spot; those two are not restored at the end.
        if (ballState == 0 && skidding && GameCanvas.distance(ball.velX, ball.velY) <= 1024) {
          ball.landingX = ball.worldX;
          ball.landingY = ball.worldY;
          skidding = false;
        }

        // Once the ball stops, the last point is repeated for up to 5 more entries, so lookups
        // up to pathStep + 4 still find the resting point.
        if (ball.velX == 0 && ball.velY == 0 && ball.velZ == 0) {
          int stopIndex = k;
          for (; k < stopIndex + 5 && k < 100; k++) {
            pathX[k] = pathX[stopIndex - 1];
            pathY[k] = pathY[stopIndex - 1];
            pathZ[k] = pathZ[stopIndex - 1];
            pathBounced[k] = bounced;
            pathLanded[k] = justLanded;
          }
          break;
        }

        bounced = false;
        justLanded = false;
        ball.applyGravity();
        ball.worldX += ball.velX;
        ball.worldY += ball.velY;
        ball.worldZ += ball.velZ;
        if (ball.worldZ < 0) {
          ball.worldZ = 0;
        }

        pathX[k] = ball.worldX;
        pathY[k] = ball.worldY;
        pathZ[k] = ball.worldZ;
        pathBounced[k] = bounced;
        pathLanded[k] = justLanded;
      }
    }

    ball.worldX = startX;
    ball.worldY = startY;
    ball.worldZ = startZ;
    ball.velX = startVelX;
    ball.velY = startVelY;
    ball.velZ = startVelZ;
    ball.frictionX = startFrictionX;
    ball.frictionY = startFrictionY;
    ball.gravity = startGravity;
    justLanded = savedJustLanded;
    bounced = savedBounced;
    // pathStartTime goes back to -1 so updatePhysics records a fresh start time on the next
    // playback frame.
    pathStep = 0;
    pathStartTime = -1;
    pathFraction = 0;
  }

  /**
   * Tests whether this frame's move crosses the plane at threshold on the given axis (1: z, 2: y,
   * 3: x). It interpolates the crossing point: crossA on the first in-plane axis and crossB on the
   * second. On a hit within [lowA, highA] and [lowB, highB], the actor is placed 1 unit on the
   * side it came from and true is returned.
   */
  public final boolean bounceOffPlane(int axis, int threshold, int lowA, int highA, int highB, int lowB) {
    int startA;
    int startB;
    int startN;
    int endA;
    int endB;
    int endN;
    // For each axis, N is the coordinate normal to the plane and A, B the two in-plane ones; the
    // end point is where one step of velocity would take the actor, with height clamped at 0.
    if (axis == 1) {
      startA = this.worldX;
      startB = this.worldY;
      startN = this.worldZ;
      endA = this.worldX + this.velX;
      endB = this.worldY + this.velY;
      endN = this.worldZ + this.velZ;
      if (endN < 0) {
        endN = 0;
      }
    } else if (axis == 2) {
      startA = this.worldX;
      startB = this.worldZ;
      startN = this.worldY;
      endA = this.worldX + this.velX;
      endB = this.worldZ + this.velZ;
      endN = this.worldY + this.velY;
      if (endB < 0) {
        endB = 0;
      }
    } else {
      startA = this.worldY;
      startB = this.worldZ;
      startN = this.worldX;
      endA = this.worldY + this.velY;
      endB = this.worldZ + this.velZ;
      endN = this.worldX + this.velX;
      if (endB < 0) {
        endB = 0;
      }
    }

    // Only a move from one side to the other counts; starting exactly on the plane (startN ==
    // threshold) never hits.
    if (!((startN < threshold && endN >= threshold) || (startN > threshold && endN <= threshold))) {
      return false;
    } else {
      int spanN = endN - startN;
      // Coordinates are divided by 256 before multiplying to keep the products in int range.
      // Example: N going from 134912 to 135680 crosses 135168 a third of the way, so A going from
      // 2560 to 5632 gives (10 * 512 + 22 * 256) / 768 = 14, stored as 3584.
      int crossA = (((startA >> 8) * (endN - threshold) + (endA >> 8) * (threshold - startN)) / spanN) << 8;
      int crossB = (((startB >> 8) * (endN - threshold) + (endB >> 8) * (threshold - startN)) / spanN) << 8;
      // Callers pass the B limits high first, then low.
      if (crossA >= lowA && crossA <= highA && crossB <= highB && crossB >= lowB) {
        // Only position changes here; reversing velocity is left to the caller, through
        // applyImpulse in the code shown.
        if (axis == 1) {
          if (this.worldX < crossA) {
            this.worldX = crossA - 1;
          } else {
            this.worldX = crossA + 1;
          }

          if (this.worldY < crossB) {
            this.worldY = crossB - 1;
          } else {
            this.worldY = crossB + 1;
          }

          if (this.worldZ < threshold) {
            this.worldZ = threshold - 1;
          } else {
            this.worldZ = threshold + 1;
          }
        } else if (axis == 2) {
          if (this.worldX < crossA) {
            this.worldX = crossA - 1;
          } else {
            this.worldX = crossA + 1;
          }

          if (this.worldZ < crossB) {
            this.worldZ = crossB - 1;
          } else {
            this.worldZ = crossB + 1;
          }

          if (this.worldY < threshold) {
            ball.worldY = threshold - 1;
          } else {
            ball.worldY = threshold + 1;
          }
        } else {
          if (this.worldY < crossA) {
            this.worldY = crossA - 1;
          } else {
            this.worldY = crossA + 1;
          }

          if (this.worldZ < crossB) {
            this.worldZ = crossB - 1;
          } else {
            this.worldZ = crossB + 1;
          }

          if (this.worldX < threshold) {
            ball.worldX = threshold - 1;
          } else {
            ball.worldX = threshold + 1;
          }
        }

        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Friction follows the flight direction: a fixed 24/32 at low speed, otherwise the ground factor
   * (groundFriction) or the air factor (airFriction). It is then scaled by 9/8, and by ground type:
   * x1.4 for type 2 and x0.75 for type 1.
   */
  private void updateFriction() {
    int speed;
    int friction;
    // Fixed low-speed friction applies at speed 1024 or less, except before the first bounce of a
    // lofted kick (states 1 and 10) and in state 5; state 4 uses 24, others 32.
    if ((speed = GameCanvas.distance(this.velX, this.velY)) <= 1024 && (ballState != 1 && ballState != 10 || bounced) && ballState != 5) {
      friction = ballState == 4 ? 24 : 32;
    } else {
      friction = this.worldZ <= 0 ? Actor.groundFriction : Actor.airFriction;
      if ((ballState == 2 || ballState == 9) && Actor.skidding && Math.abs(this.worldX) > Math.abs(this.landingX)) {
        friction = friction * 6 / 10;
      }
    }

    // Example: friction 32 with dirX 256 gives 32, then 36 after the 9/8 scale, and 50 with
    // weather 2.
    this.frictionX = clampMinSpeed(Actor.dirX * friction >> 8);
    this.frictionY = clampMinSpeed(Actor.dirY * friction >> 8);
    this.frictionX = this.frictionX * 9 >> 3;
    this.frictionY = this.frictionY * 9 >> 3;
    if (GameCanvas.weather == 2) {
      this.frictionX = this.frictionX * 7 / 5;
      this.frictionY = this.frictionY * 7 / 5;
    } else if (GameCanvas.weather == 1) {
      this.frictionX = this.frictionX * 3 / 4;
      this.frictionY = this.frictionY * 3 / 4;
    }
  }

  /**
   * Gives a friction component a minimum size of 16, or 12 in state 4, keeping its sign; before
   * the first bounce in modes 0, 1 and 10 the value passes through. A component of 0 also becomes
   * 16, though applyFriction stops an axis whose direction is 0 anyway.
   */
  private static int clampMinSpeed(int v) {
    if (!bounced && (ballState == 1 || ballState == 10 || ballState == 0)) {
      return v;
    } else if (ballState == 4) {
      if (v >= 0 && v < 12) {
        return 12;
      } else {
        return v < 0 && v > -12 ? -12 : v;
      }
    } else if (v >= 0 && v < 16) {
      return 16;
    } else {
      return v < 0 && v > -16 ? -16 : v;
    }
  }

  /**
   * On an axis with positive direction, velocity drops by the friction while it is still above it
   * and otherwise becomes 0; a negative direction mirrors this, and a direction of 0 fails both
   * tests and stops the axis. Example: dirX 256 and frictionX 36 turn velX 100 into 64 and velX 30
   * into 0.
   */
  private void applyFriction() {
    if ((dirX < 0 || this.velX > this.frictionX) && (dirX > 0 || this.velX < this.frictionX)) {
      this.velX -= this.frictionX;
    } else {
      this.velX = 0;
    }

    if ((dirY < 0 || this.velY > this.frictionY) && (dirY > 0 || this.velY < this.frictionY)) {
      this.velY -= this.frictionY;
    } else {
      this.velY = 0;
    }
  }

  private void applyGravity() {
    // on the ground: stop when slow, otherwise bounce back up
    if (this.velZ < 0 && this.worldZ <= 0) {
      // A slow landing stops vertical motion: -512 is the limit in state 0 and -768 otherwise.
      if (ballState == 0 ? this.velZ >= -512 : this.velZ >= -768) {
        this.worldZ = 0;
        this.velZ = 0;
        if (ballState != 0 && ballState != 5) {
          justLanded = true;
        }
      } else {
        // Faster landings rebound with a quarter of the speed when weather is nonzero, half
        // normally and a third for shots. Example: velZ -2048 in state 1 with weather 0 becomes
        // 1024.
        if (GameCanvas.weather != 0) {
          this.velZ = -(this.velZ >> 2);
        } else if (ballState != 2 && ballState != 9) {

          this.velZ = -(this.velZ >> 1);
        } else {
          this.velZ = -(this.velZ / 3);
        }

        if (ballState != 0 && ballState != 5) {
          // The rebound also pushes the ball forward along dirX, dirY by a quarter of the new
          // vertical speed: 1024 adds 256 along the direction.
          int v = this.velZ >> 2;
          this.velX += Actor.dirX * v >> 8;
          this.velY += Actor.dirY * v >> 8;
          Actor.bounced = true;
          justLanded = true;
        }
      }
    } else if (this.worldZ != 0 || this.velZ != 0) {
      // Only in state 9 while skidding, falling and past landingX, gravity is cut to 60 percent.
      if (ballState == 9 && Actor.skidding && this.velZ < 0 && Math.abs(this.worldX) > Math.abs(this.landingX)) {
        this.velZ -= this.gravity * 6 / 10;
      } else {
        this.velZ -= this.gravity;
      }
    }

    // Friction is recomputed and applied on every call, in the air or on the ground.
    this.updateFriction();
    this.applyFriction();
  }

  /**
   * Advances the ball for one step of its motion state. It also follows the path, resolves
   * collisions with the goal frame and outer walls, and updates the ground target and trail.
   */
  public final void updateBall() {
    // Ground marks are recorded only while the ball rolls on ground type 2.
    if (GameCanvas.weather == 2 && (this.velX != 0 || this.velY != 0) && this.worldZ == 0) {
      GameCanvas.projectCoords(this.worldX, this.worldY, this.worldZ);
      // Each new mark starts at age 0 in the next ring slot, overwriting the oldest of the four.
      groundMarks[Actor.groundMarkHead * 3] = GameCanvas.targetX;
      groundMarks[Actor.groundMarkHead * 3 + 1] = GameCanvas.targetY;
      groundMarks[Actor.groundMarkHead * 3 + 2] = 0;
      Actor.groundMarkHead = (Actor.groundMarkHead + 1) % 4;
    }

    stateUpdate: {
      switch (ballState) {
        case 0:
          // When airTicks reaches 5, landingX and landingY are compared with path entry pathStep +
          // 4; a gap over 2048 sets justLanded, so the landing point is taken again further down.
          if (bounced) {
            airTicks++;
            if (!justLanded && airTicks == 5) {
              if (GameCanvas.distance(landingX - pathX[pathStep + 5 - 1], landingY - pathY[pathStep + 5 - 1]) > 2048) {
                justLanded = true;
              }

              airTicks = 0;
            }
          }
          break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 9:
        case 10:
          break;
        // At rest the landing point follows the ball and nothing else in the labelled block runs.
        case 6:
          landingX = this.worldX;
          landingY = this.worldY;
          break stateUpdate;
        case 7:
          // The product is non-negative only when taking the friction off keeps the sign: velX 300
          // with frictionX 100 gives 200, while velX 50 gives -5000 and is set to 0.
          if ((this.velX - frictionX) * frictionX >= 0) {
            this.velX -= frictionX;
          } else {
            this.velX = 0;
          }

          if ((this.velY - frictionY) * frictionY >= 0) {
            this.velY -= frictionY;
          } else {
            this.velY = 0;
          }

          if (this.worldZ > 0) {
            this.velZ -= gravity;
          } else {
            this.velZ = 0;
          }

          // State 7 leaves the labelled block here, skipping path steering, plane tests and the
          // landing update, but the trail update below still runs.
          if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            this.worldZ = 0;
            ballState = 6;
          }
          break stateUpdate;
        default:
          break stateUpdate;
      }

      // steer along the precomputed path
      if (!Unit.autoFire) {
        Actor self = this;
        int index;
        if (pathFraction != 0) {
          index = pathFraction >> 8;
        } else {
          index = 0;
        }
        // Velocity becomes the step needed to reach the interpolated path point, and the plane
        // tests below treat that as this frame's move.
        int x0 = pathX[index];
        int y0 = pathY[index];
        int z0 = pathZ[index];
        int x1 = pathX[index + 1];
        int y1 = pathY[index + 1];
        int z1 = pathZ[index + 1];
        int targetPosX = x0 + ((x1 - x0) * (pathFraction & 255) >> 8);
        int targetPosY = y0 + ((y1 - y0) * (pathFraction & 255) >> 8);
        int targetPosZ = z0 + ((z1 - z0) * (pathFraction & 255) >> 8);
        self.velX = targetPosX - self.worldX;
        self.velY = targetPosY - self.worldY;
        self.velZ = targetPosZ - self.worldZ;
        // Flags recorded for this entry by simulatePath are ORed in, so a bounce or landing seen
        // in prediction is also raised live.
        bounced |= pathBounced[pathStep];
        justLanded |= pathLanded[pathStep];
      }

      Actor self = this;
      // mirror to the positive side so one set of goal checks covers both ends
      boolean mirrored = this.worldX < 0;
      if (mirrored) {
        self.velX = -self.velX;
        self.worldX = -self.worldX;
        Actor.dirX = -Actor.dirX;
        pathX[pathStep] = -pathX[pathStep];
      }

      boolean hit = false;
      int backX = 142848;
      // backX is 142848 either way; the first frame inside the goal zone sets enteredGoal.
      if (!Actor.enteredGoal) {
        if (inGoal()) {
          Actor.enteredGoal = true;
        }
        backX = 142848;
      }

      // Repeats while the ball is near or past the end line, so a move corrected by one plane is
      // tested again against the rest. Each hit moves the ball 1 unit off the plane, so the same
      // plane does not fire twice in a row.
      while (self.worldX > 123136 && (self.worldX >= 135168 || self.velX >= 0)) {
        // The side planes at y ±12288 span x 135680 to backX and height 0 to 15104.
        if (self.bounceOffPlane(2, -12288, 135680, backX, 15104, 0)) {
          applyImpulse(2, 16);
          hit = true;
          continue;
        }
        if (self.bounceOffPlane(2, 12288, 135680, backX, 15104, 0)) {
          applyImpulse(2, 16);
          hit = true;
          continue;
        }
        // The top plane at z 15104: a ball coming up from below bounces again; one landing on
        // top keeps its full speed (force 256) and stops the loop.
        if (self.bounceOffPlane(1, 15104, 135680, backX, 13312, -13312)) {
          if (self.velZ > 0) {
            applyImpulse(1, 16);
            hit = true;
            continue;
          }
          applyImpulse(1, 256);
          hit = true;
        } else {
          // The back plane sits at backX + 1280 across y ±12288 up to height 15104.
          if (self.bounceOffPlane(3, backX + 1280, -12288, 12288, 15104, 0)) {
            applyImpulse(3, 16);
            hit = true;
            continue;
          }
          // The band between heights 14592 and 15616 on the x 135168 plane, only when moving
          // outward: velX is redrawn with randomRange, possibly reversed, and z gets the rest of
          // the combined x and z speed with a random sign.
          if (self.velX > 0 && self.bounceOffPlane(3, 135168, -12288, 12288, 15616, 14592)) {
            applyImpulse(3, 128);
            hit = true;
            int speed = GameCanvas.distance(self.velX, self.velZ);
            if (GameCanvas.randomRange(0, 1) == 0) {
              self.velX = GameCanvas.randomRange(self.velX, self.velX >> 1);
            } else {
              self.velX = GameCanvas.randomRange(-self.velX, self.velX >> 1);
            }

            self.velZ = speed - Math.abs(self.velX);
            if (GameCanvas.randomRange(0, 1) == 0) {
              self.velZ = -self.velZ;
            }

            // The new direction comes from the offsets Unit.setVelocity leaves for the new
            // horizontal velocity.
            Unit.setVelocity(256, ball.velX, ball.velY);
            Actor.dirX = Unit.offsetX;
            Actor.dirY = Unit.offsetY;
            // A ball still within 528 pixel units of the line after bouncing outward is pushed
            // to 135424 so it does not slip back in.
            if (self.velX > 0 && self.worldX + ball.velX >> 8 <= 528) {
              self.worldX = 135424;
            }

            GameCanvas.playSound(2);
            continue;
          }
          // The strips at y 11776..12800 on either side of the same plane, below 15104: the
          // rebound shares speed between x and y at random.
          if (self.velX > 0
                  && (self.bounceOffPlane(3, 135168, -12800, -11776, 15104, 0) || self.bounceOffPlane(3, 135168, 11776, 12800, 15104, 0))) {
            applyImpulse(3, 128);
            hit = true;
            int speed = GameCanvas.distance(self.velX, self.velY);
            if (GameCanvas.randomRange(0, 1) == 0) {
              self.velX = -self.velX;
            }

            self.velY = speed - Math.abs(self.velX);
            if (GameCanvas.randomRange(0, 1) == 0) {
              self.velY = -self.velY;
            }

            Unit.setVelocity(256, ball.velX, ball.velY);
            Actor.dirX = Unit.offsetX;
            Actor.dirY = Unit.offsetY;
            if (self.velX > 0 && self.worldX + ball.velX >> 8 <= 528) {
              self.worldX = 135424;
            }

            GameCanvas.playSound(2);
            continue;
          }
        }
        break;
      }

      if (mirrored) {
        self.velX = -self.velX;
        self.worldX = -self.worldX;
        Actor.dirX = -Actor.dirX;
        pathX[pathStep] = -pathX[pathStep];
      }

      // Any hit rebuilds the path from the new velocity without a curve, and the goal at that end
      // plays its hit animation.
      if (hit) {
        simulatePath(-1, 0);
      }

      if (hit) {
        if (self.worldX < 0) {
          leftGoal.setAnimation(2, true);
        } else {
          rightGoal.setAnimation(3, true);
        }
      }

      // outer boundary walls
      Actor outer = this;
      // Outer walls at y 94720 and -110080 and x 154624 and -161024, each tested only while moving
      // toward it; the else-if chain handles at most one wall per frame.
      if (this.velY > 0 && outer.worldY > 86016 && outer.bounceOffPlane(2, 94720, -161024, 154624, 64000, 0)) {
        applyImpulse(2, 128);
        simulatePath(-1, 0);
      } else if (outer.velY < 0 && outer.worldY < -86016 && outer.bounceOffPlane(2, -110080, -161024, 154624, 64000, 0)) {
        applyImpulse(2, 128);
        simulatePath(-1, 0);
      } else if (outer.velX > 0 && outer.worldX > 135168 && outer.bounceOffPlane(3, 154624, -110080, 94720, 64000, 0)) {
        applyImpulse(3, 128);
        simulatePath(-1, 0);
      } else if (outer.velX < 0 && outer.worldX < -86016 && outer.bounceOffPlane(3, -161024, -110080, 94720, 64000, 0)) {
        applyImpulse(3, 128);
        simulatePath(-1, 0);
      }

      // work out where the actor comes to rest
      if (justLanded) {
        Actor self1 = this;
        // A ball still in the air in a kick state gets its landing point by stepping a copy
        // forward under gravity and friction until it reaches the ground; position and velocity
        // are restored afterwards.
        if (ballState != 0 && (self1.worldZ > 0 || self1.velZ != 0)) {
          int savedX = self1.worldX;
          int savedY = self1.worldY;
          int savedZ = self1.worldZ;
          int savedVelX = self1.velX;
          int savedVelY = self1.velY;
          int savedVelZ = self1.velZ;
          self1.worldX += self1.velX;
          self1.worldY += self1.velY;
          self1.worldZ += self1.velZ;
          self1.frictionX = dirX * airFriction >> 8;
          self1.frictionY = dirY * airFriction >> 8;

          while (self1.worldZ > 0) {
            self1.velZ -= self1.gravity;
            self1.updateFriction();
            self1.applyFriction();
            self1.worldX += self1.velX;
            self1.worldY += self1.velY;
            self1.worldZ += self1.velZ;
          }

          self1.landingX = self1.worldX;
          self1.landingY = self1.worldY;
          self1.worldX = savedX;
          self1.worldY = savedY;
          self1.worldZ = savedZ;
          self1.velX = savedVelX;
          self1.velY = savedVelY;
          self1.velZ = savedVelZ;
        } else {
          // On the ground, or in state 0, the landing point is path entry pathStep + 4.
          self1.landingX = pathX[pathStep + 5 - 1];
          self1.landingY = pathY[pathStep + 5 - 1];
        }

        justLanded = false;
      }

      // Once every velocity component is zero, the ball is set down in state 6.
      if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
        this.worldZ = 0;
        ballState = 6;
      }
    }

    if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
      Actor.moving = false;
    } else {
      Actor.moving = true;
      // Trail points are spaced back toward prevX/Y/Z by the move split into divisions + 1 parts.
      // Example: a move of 900 with 4 divisions puts points 180, 360, 540 and 720 behind; state 2
      // with 8 divisions spaces them 100 apart, state 9 with 12 about 69.
      int divisions = Actor.trailLength;
      if (ballState == 2) {
        divisions = Actor.trailLength << 1;
      }

      if (ballState == 9) {
        divisions = Actor.trailLength * 3;
      }

      for (int i = 0; i < Actor.trailLength; i++) {
        Actor.trail[i * Actor.trailStride] = this.worldX - (this.worldX - this.prevX) / (divisions + 1) * (i + 1);
        Actor.trail[i * Actor.trailStride + 1] = this.worldY - (this.worldY - this.prevY) / (divisions + 1) * (i + 1);
        Actor.trail[i * Actor.trailStride + 2] = this.worldZ - (this.worldZ - this.prevZ) / (divisions + 1) * (i + 1);
      }
    }
  }

  /**
   * Places the ball on the ground at (x, y), stopped, in state 6; the path arrays are left as they
   * are.
   */
  public static void resetBall(int x, int y) {
    Actor.ball.worldX = x;
    Actor.ball.worldY = y;
    Actor.ball.worldZ = 0;
    ball.velX = 0;
    ball.velY = 0;
    ball.velZ = 0;
    Actor.ballState = 6;
  }

  /**
   * Before moveDeadline, the ball keeps being steered to a point 2048 ahead of the unit,
   * reaching it in the remaining time. Afterwards it takes the unit's velocity, any upward motion
   * is turned downward, and it is released into state 7.
   */
  protected static void dribble(Unit unit) {
    if (GameCanvas.matchTick < Actor.moveDeadline) {
      int remaining = (int) (Actor.moveDeadline - GameCanvas.matchTick);
      Unit.setDirVelocity(2048, unit.facing);
      // Passing the remaining time to moveTo leaves moveDeadline unchanged, since matchTick plus
      // remaining equals it, and remaining is at least 1 here, so moveTo never divides by 0.
      moveTo(unit.worldX + Unit.offsetX + unit.velX, unit.worldY + Unit.offsetY + unit.velY, remaining);
    } else {
      Actor.ball.velX = unit.velX;
      Actor.ball.velY = unit.velY;
      if (Actor.ball.velZ > 0) {
        Actor.ball.velZ = -Actor.ball.velZ;
      }

      Actor.ball.frictionX = 0;
      Actor.ball.frictionY = 0;
      Unit.setDirVelocity(2048, unit.facing);
      // Only in game mode 0 is the ball snapped 2048 ahead of the unit on release.
      if (GameState.gameMode == 0) {
        Actor.ball.worldX = unit.worldX + Unit.offsetX;
        Actor.ball.worldY = unit.worldY + Unit.offsetY;
      }

      Actor.ballState = 7;
    }
  }

  /**
   * Kicks the ball along the ground ahead of the unit's motion: an armed unit uses strength 3624
   * and half as much again on the offset, otherwise 679; kickTo mode 0 then builds the path toward
   * that point.
   */
  protected static void pushAhead(Unit unit) {
    int strength = 3624;
    if (!unit.armed) {
      strength = 679;
    }

    Unit.scaledSteps(strength, unit.velX, unit.velY, 0);
    if (unit.armed) {
      Unit.offsetX = Unit.offsetX * 3 / 2;
      Unit.offsetY = Unit.offsetY * 3 / 2;
    }

    kickTo(0, ball.worldX + Unit.offsetX, ball.worldY + Unit.offsetY, 0, -1, -1);
  }

  /**
   * Sets the ball moving in state 7 to reach (x, y) after time matchTick units, with no friction.
   * Velocity is truncated by integer division, so an offset smaller than time gives 0 on that
   * axis; time must not be 0.
   */
  protected static void moveTo(int x, int y, int time) {
    Actor.moveDeadline = GameCanvas.matchTick + time;
    int dx = x - ball.worldX;
    int dy = y - ball.worldY;
    Actor.ball.velX = dx / time;
    Actor.ball.velY = dy / time;
    Actor.ball.gravity = 512;
    Actor.ball.frictionX = 0;
    Actor.ball.frictionY = 0;
    Actor.ballState = 7;
  }

  /**
   * Scales both friction factors by 480 over the length of (x, y): for a direction of length 256,
   * 180 becomes 337. An exception from the division, as with a zero length, is swallowed; thrown
   * from the first line, it leaves both factors unchanged.
   */
  private static void scaleFriction(int scale, int x, int y) {
    try {
      Actor.groundFriction = Actor.groundFriction * 480 / GameCanvas.distance(x, y);
      Actor.airFriction = Actor.airFriction * 480 / GameCanvas.distance(x, y);
    } catch (Exception e) {
    }
  }

  /**
   * Starts a new ball motion toward (toX, toY, toZ). The launch speed and physics factors are
   * chosen for the mode, then the path is simulated. Modes: 0/5 ground kick, 1/10 lofted, 2/9
   * shot, 4 fixed-arc lob.
   */
  protected static void kickTo(int mode, int toX, int toY, int toZ, int curve, int bend) {
    int dx = toX - ball.worldX;
    int dy = toY - ball.worldY;
    int distance;
    // Modes 0, 1 and 10 measure with approxDistance, the others with distance.
    if (mode != 0 && mode != 1 && mode != 10) {
      distance = GameCanvas.distance(dx, dy);
    } else {
      distance = GameCanvas.approxDistance(dx, dy);
    }

    // The floor of 1 keeps the direction division below from dividing by zero.
    if (distance <= 0) {
      distance = 1;
    }

    Actor.lastDistance = distance;
    Actor.ball.landingX = toX;
    ball.landingY = toY;
    ball.aimZ = toZ;
    Actor.dirX = (dx << 8) / distance;
    Actor.dirY = (dy << 8) / distance;
    Actor.justLanded = false;
    Actor.bounced = false;
    Actor.ballState = mode;
    Actor.skidding = false;
    switch (mode) {
      // A mode with no case below keeps the ball's existing velocity and factors and gets only the
      // shared setup above before the path is simulated.
      default:
        break;
      case 0:
      case 5: {
        Actor.ball.gravity = 260 + Actor.pendingBoost;
        Actor.groundFriction = 180 + Actor.pendingBoost;
        Actor.airFriction = 180 + Actor.pendingBoost;
        Actor.pendingBoost = 0;
        // Ground kicks add 8192 and clamp to 6144..131072; a clamped value sets skidding.
        if (mode == 0) {
          distance += 8192;
          int unclamped = distance;
          if ((distance = GameCanvas.clamp(distance, 6144, 131072)) != unclamped) {
            Actor.skidding = true;
          }

          scaleFriction(256, Actor.dirX, Actor.dirY);
        }

        // Speed comes from distance * friction, so the ball comes to rest near the target. For
        // example, distance 32768 with airFriction 180 gives sqrt(46080 * 256), about 3434.
        int speed = GameCanvas.sqrt(distance * Actor.airFriction >> 7);
        Actor.ball.velX = Actor.dirX * speed >> 8;
        Actor.ball.velY = Actor.dirY * speed >> 8;
        // The vertical speed is a fifth of the launch speed, and a ball below height 1024 starts
        // at height 1.
        Actor.ball.velZ = speed / 5;
        if (Actor.ball.worldZ < 1024) {
          Actor.ball.worldZ = 1;
        }

        // Mode 5 starts as already bounced, so clampMinSpeed's minimum friction applies from the
        // first step.
        Actor.bounced = mode == 5;
        break;
      }
      case 1:
      case 10: {
        // Under 6144 the range falls back to 68608.
        if (distance < 6144) {
          distance = 68608;
        }

        int range = GameCanvas.clamp(distance, 6144, 131072);
        if (Actor.ballState == 10) {
          // Gravity falls with range: for mode 1, range 20480 gives 256 * 3 = 768 and range 92160
          // gives 218 * 3 = 654; for mode 10 the same ranges give 900 and 630, and pendingBoost
          // lowers airFriction by 16 per level.
          Actor.ball.gravity = 300 - 90 * (range - 20480) / 71680;
          Actor.ball.gravity *= 3;
          Actor.groundFriction = 64;
          Actor.airFriction = 128;
          Actor.airFriction = 128 - (Actor.pendingBoost << 4);
        } else {
          Actor.ball.gravity = 256 - 38 * (range - 20480) / 71680;
          Actor.ball.gravity *= 3;
          Actor.groundFriction = 64;
          Actor.airFriction = 80;
        }

        scaleFriction(256, Actor.dirX, Actor.dirY);
        // The launch speed is the square root of range * 8 * airFriction / 3, scaled down by 256.
        int v = range * 8 * Actor.airFriction / 3 >> 8;
        Actor.ball.velX = Actor.dirX * (v = GameCanvas.sqrt(v)) >> 8;
        Actor.ball.velY = Actor.dirY * v >> 8;
        // velZ is solved so the flight reaches toZ; flightTime and reach then give rollEndX and
        // rollEndY along the kick direction.
        Actor.ball.velZ = (8 * Actor.airFriction * Actor.airFriction * (toZ - Actor.ball.worldZ >> 8) + Actor.ball.gravity * (v * v >> 8)) / (4 * (Actor.airFriction * v >> 8));
        int flightTime = (4 * Actor.airFriction * Actor.ball.velZ - v * Actor.ball.gravity) / (2 * Actor.airFriction * Actor.ball.gravity);
        int reach = range;
        reach += (v >> 1) * flightTime + (Actor.airFriction * flightTime * flightTime >> 1);
        Actor.rollEndX = Actor.ball.worldX + (reach * Actor.dirX >> 8);
        Actor.rollEndY = Actor.ball.worldY + (reach * Actor.dirY >> 8);
        if (Actor.ball.worldZ == 0) {
          Actor.ball.worldZ = 1;
        } else {
          Actor.ball.velZ -= Actor.ball.velZ >> 3;
        }
        break;
      }
      case 2:
      case 9: {
        // A target inside y ±12288 and at most height 15104 makes the last outfield carrier's team
        // cheer and records that carrier as lastToucher.
        if (toY >= -12288 && toY <= 12288 && toZ <= 15104) {
          Unit.lastOutfieldCarrier.team.cheer(20);
          Unit.lastToucher = Unit.lastOutfieldCarrier;
        }

        // Mode 9 always uses table entry 0.
        if (Actor.ballState == 9) {
          Actor.ball.gravity = Actor.shotGravity[0];
          Actor.groundFriction = 256;
          Actor.airFriction = Actor.shotAirFriction[0];
        } else {
          Actor.ball.gravity = Actor.shotGravity[Actor.pendingBoost];
          Actor.groundFriction = 256;
          Actor.airFriction = Actor.shotAirFriction[Actor.pendingBoost];
        }

        // A shot from beyond |x| 83968 aimed above height 15104 within y ±12288 gets a quarter
        // less gravity and sets skidding.
        if (Math.abs(Actor.ball.worldX) > 83968 && -12288 <= toY && toY <= 12288 && toZ > 15104) {
          Actor.ball.gravity -= Actor.ball.gravity >> 2;
          Actor.skidding = true;
        }

        // Over 40960, a quarter of the distance is dropped: 60000 becomes 45000.
        if (distance > 40960) {
          distance -= distance >> 2;
        }

        int speed;
        // Shot speed is capped at shotMaxSpeed[pendingBoost] * 256.
        if ((speed = GameCanvas.sqrt(distance * 32 * Actor.airFriction / 7 >> 8)) > Actor.shotMaxSpeed[Actor.pendingBoost] << 8) {
          speed = Actor.shotMaxSpeed[Actor.pendingBoost] << 8;
        }

        Actor.ball.velX = Actor.dirX * speed >> 8;
        Actor.ball.velY = Actor.dirY * speed >> 8;
        // At the target's height the lift is proportional to gravity times speed over air
        // friction; otherwise it is solved from the height difference, with its sign set by
        // whether the target is higher.
        if (Actor.ball.worldZ == toZ) {
          Actor.ball.velZ = Actor.ball.gravity * speed / Actor.airFriction >> 3;
        } else {
          Actor.ball.velZ = (8 * Actor.airFriction * Actor.airFriction * (Actor.ball.worldZ - toZ >> 8) - Actor.ball.gravity * (speed * speed >> 8)) / (4 * (Actor.airFriction * speed >> 8));
          if (Actor.ball.worldZ < toZ) {
            Actor.ball.velZ = -Actor.ball.velZ;
          }
        }

        // In game mode 8 or match phase 99, a kickPower above 9 adds 1024 lift; in shot phase 1
        // kickPower is first drawn at random from 1 to 12.
        if (GameState.gameMode == 8 || GameCanvas.matchPhase == 99) {
          if (GameState.shotPhase == 1) {
            Unit.kickPower = GameCanvas.randomRange(1, 12);
          }

          if (Unit.kickPower > 9) {
            Actor.ball.velZ += 1024;
          }
        }

        if (Actor.ball.worldZ == 0) {
          Actor.ball.worldZ = 1;
        }

        Actor.bounced = true;
        break;
      }
      case 4: {
        Actor.ball.gravity = 256;
        Actor.groundFriction = 64;
        Actor.airFriction = 80;
        // Fixed lob: steps is 8 with gravity 256, so speed is (80 * 64 + 2 * distance) / 16;
        // distance 25600 gives 3520.
        int steps = 2048 / Actor.ball.gravity;
        int speed = (Actor.airFriction * steps * steps + distance * 2) / (steps * 2);
        Actor.ball.velX = Actor.dirX * speed >> 8;
        Actor.ball.velY = Actor.dirY * speed >> 8;
        Actor.ball.velZ = 1024;
        Actor.bounced = true;
        break;
      }
    }

    // The path is simulated for every mode; pathReachesEnd is cleared each time and filled only
    // for lofted kicks.
    simulatePath(curve, bend);
    Actor.pathReachesEnd[0] = false;
    Actor.pathReachesEnd[1] = false;
    if (mode == 10 || mode == 1) {
      for (int j = 0; j < 100; j++) {
        if (Actor.pathX[j] >= 135168) {
          Actor.pathReachesEnd[1] = true;
        } else if (Actor.pathX[j] <= -135168) {
          Actor.pathReachesEnd[0] = true;
        }
      }
    }
  }

  /**
   * Deflects the ball off a unit: the bounce axis depends on the unit's facing and shot type.
   * Velocity is then clamped to ±2560 with random spread and lift, and the path is rebuilt from
   * the unit's position.
   */
  protected static void deflectOff(Unit unit) {
    int force;
    // A keeper (slot 0) takes a random force of 32 to 80 out of 256; other units 96.
    if (unit.slot == 0) {
      force = GameCanvas.randomRange(32, 80);
    } else {
      force = 96;
    }

    boolean customVelocity = false;
    // Facings 0 and 4 bounce on the y axis; other facings bounce on x, except a keeper in action
    // state 7 with an action other than 102, handled below.
    if (unit.facing != 0 && unit.facing != 4) {
      if (unit.slot == 0 && unit.actionState == 7 && unit.action != 102) {
        boolean otherType = unit.action != 104 && unit.action != 103;
        boolean isType104 = unit.action == 104;
        boolean isType103 = unit.action == 103;
        // Actions 103 and 104 always take the x rebound, any other action takes the z rebound
        // while the ball falls; after an x rebound velX is negated again, so the ball keeps its x
        // direction at the reduced force.
        if (otherType && Actor.ball.velZ < 0) {
          applyImpulse(1, force);
        } else {
          applyImpulse(3, force);
          Actor.ball.velX = -Actor.ball.velX;
        }

        // With landingY >> 8 within -24..24, other actions either double velX or reverse and
        // quadruple it and lift 1536 to 2048; actions 103 and 104 only reverse x.
        if (Actor.ball.landingY >> 8 <= 24 && Actor.ball.landingY >> 8 >= -24) {
          if (otherType) {
            Actor.ball.velX = GameCanvas.randomRange(0, 1) == 0 ? Actor.ball.velX << 1 : -Actor.ball.velX << 2;
            Actor.ball.velZ = GameCanvas.randomRange(6, 8) << 8;
            customVelocity = true;
          } else {
            Actor.ball.velX = -Actor.ball.velX;
          }
        } else {
          int sign = Actor.ball.velY > 0 ? 1 : -1;
          // Otherwise y speed is set to 2048..2560, negative for action 103 on an unflipped team,
          // 104 on a flipped one, or any other action when the incoming y speed was not positive.
          Actor.ball.velY = GameCanvas.randomRange(8, 10) << 8;
          if (isType103 && !unit.team.flipped || isType104 && unit.team.flipped || !isType103 && !isType104 && sign < 0) {
            Actor.ball.velY = -Actor.ball.velY;
          }

          customVelocity = true;
        }
      } else {
        applyImpulse(3, force);
      }
    } else {
      applyImpulse(2, force);
    }

    if (!customVelocity) {
      // Without custom velocity, y speed is redrawn at random up to its own size in either
      // direction, and lift later at random between half and all of the horizontal speed.
      Actor.ball.velY = GameCanvas.randomRange(-Actor.ball.velY, Actor.ball.velY);
    }

    Actor.ball.velX = GameCanvas.clamp(Actor.ball.velX, -2560, 2560);
    Actor.ball.velY = GameCanvas.clamp(Actor.ball.velY, -2560, 2560);
    int distance = GameCanvas.distance(Actor.ball.velX, Actor.ball.velY);
    Actor.dirX = 0;
    Actor.dirY = 0;
    if (distance != 0) {
      Actor.dirX = (Actor.ball.velX << 8) / distance;
      Actor.dirY = (Actor.ball.velY << 8) / distance;
    }

    if (!customVelocity) {
      Actor.ball.velZ = GameCanvas.randomRange(distance >> 1, distance);
    }

    // The ball restarts from the unit's position before the path is rebuilt.
    Actor.ball.worldX = unit.worldX;
    Actor.ball.worldY = unit.worldY;
    simulatePath(-1, 0);
  }

  // axis: 1=z 2=y 3=x
  private static void applyImpulse(int axis, int force) {
    // Every rebound switches to the same fixed gravity and friction factors.
    Actor.ball.gravity = 192;
    Actor.groundFriction = 64;
    Actor.airFriction = 80;
    if (axis == 1) {
      Actor.ball.velZ = -Actor.ball.velZ;
    } else if (axis == 2) {
      Actor.ball.velY = -Actor.ball.velY;
    } else if (axis == 3) {
      Actor.ball.velX = -Actor.ball.velX;
    }

    // Example: force 128 turns velX 2000 into -1000 after the flip; in state 9 force halves to 64
    // and gives -500.
    if (ballState == 9) {
      force >>= 1;
    }

    Actor.ball.velX = Actor.ball.velX * force >> 8;
    Actor.ball.velY = Actor.ball.velY * force >> 8;
    Actor.ball.velZ = Actor.ball.velZ * force >> 8;
    Actor.ball.velX = GameCanvas.clamp(Actor.ball.velX, -2560, 2560);
    Actor.ball.velY = GameCanvas.clamp(Actor.ball.velY, -2560, 2560);
    int distance;
    if ((distance = GameCanvas.distance(Actor.ball.velX, Actor.ball.velY)) != 0) {
      Actor.dirX = (Actor.ball.velX << 8) / distance;
      Actor.dirY = (Actor.ball.velY << 8) / distance;
    } else {
      // With no horizontal speed the direction is set to (16, 16).
      Actor.dirX = 16;
      Actor.dirY = 16;
    }

    // Every rebound puts the ball in state 3 and marks it bounced and landed, so updateBall takes
    // the landing point again.
    Actor.ballState = 3;
    Actor.justLanded = true;
    Actor.bounced = true;
  }
}
