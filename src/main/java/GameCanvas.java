import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state here is static, so every instance of this canvas shares it, and it lasts as
 * long as the class stays loaded. Only resumeSound and pausedSound belong to a single instance.
 * The class is final, so no subclass can add to or override it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static String supportUrl;
    /**
     * These layout values are plain static fields, not constants, so they can be reassigned at run
     * time. Anything computed from them during class initialization, such as ringCenterX, keeps the
     * value it got then and does not follow later changes.
     */
    private static int gridTopOffset = 30;
    private static int offsetZ = -45;
    private static int borderWidth = 3;
    private static int leftPanelShift = 70;
    private static int rightPanelShift = 25;
    private static int cupPanelTrim = -10;
    private static int panelLeft = 50;
    private static int cellWidth = 25;
    private static int panelWidth = 314;
    private static int panelHeight = 90;
    private static int pauseTimer = 0;
    private static int frameCounter = 0;
    private static int headerTabOffset = 3;
    /**
     * The result depends on textual order. panelLeft and panelWidth are declared above, so they
     * already hold 50 and 314 here, giving 50 + 314 / 2 - 45 = 50 + 157 - 45 = 162. If either were
     * moved below this line, it would read as 0 at this point; with panelLeft at 0 the result would
     * be 0 + 157 - 45 = 112.
     */
    private static int ringCenterX = panelLeft + panelWidth / 2 - 45;
    private static int menuLeft = 30;
    private static int sideMargin = 12;
    private static int menuIndex = 0;
    private static int introBandRise = 55;
    private static int pressLabelY = 253;
    private static int frameTick = 0;
    private static int keyHeld = 0;
    private static int animTick = 0;
    private static int kitButtonLift = 16;
    private static int settingsTextOffsetY = 4;
    private static int animFrame = 0;
    private static int statusBarHeight = 31;
    private static int menuTextOffsetY = 1;
    private static int settingsLabelInset = 23;
    private static int animationFrame = 0;
    private static int teamSheetInsetX = 71;
    private static int teamSheetInsetY = 33;
    private static int teamSheetWidth = 134;
    private static int pendingEvent = 0;
    private static int cameraOffsetX = 0;
    private static int cameraOffsetY = 0;
    private static int musicOn = 0;
    private static int vibrateOn = 0;
    private static int anchorX2 = 0;
    private static int anchorY2 = 0;
    private static int anchorZ = 0;
    /**
     * Fields from here on with no initializer start as 0, false or null. Every array, image,
     * graphics context, sheet and actor reference must be assigned before first use, or any access
     * through it throws NullPointerException.
     */
    private static int hudOffsetX;
    private static int gridCellHeight;
    private static int softKeyHeight;
    private static int listItemHeight;
    private static int listHeight;
    private static int panelX;
    private static int optionTop;
    private static int optionHeight;
    private static int menuRowHeight;
    private static int markerOffsetX;
    private static int markerOffsetY;
    private static int titleY;
    private static int iconY;
    private static int itemCount3;
    private static int menuItemHeight;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int animSpeed;
    private static int infoY;
    private static int infoX;
    private static int lineHeight;
    private static int gridTop;
    private static int upperLimit;
    private static int lowerLimit;
    public static int targetX;
    public static int targetY;
    public static int focusX;
    public static int focusY;
    public static int imageHeight2;
    public static int cursorRow3;
    private static int touchSceneX;
    private static int touchSceneY;
    private static boolean running;
    public static long matchTick;
    private static long loopFrames;
    public static long elapsedTime;
    private static long frameStartTime;
    private static long lastLoopTime;
    private static long lastPaintMillis;
    public static int screenState;
    private static boolean paused;
    private static int stateFrame;
    private static boolean menuMusicPending;
    public static boolean debugMode;
    private static boolean exitRequested;
    private static Actor loadingActor;
    private static Graphics graphics;
    private static boolean inWorldPass;
    private static boolean painting;
    private static int nextSheetSlot;
    private static SpriteSheet backgroundSprite;
    private static boolean startingUp;
    private static boolean displaySetupExists;
    private static boolean isGameWon;
    private static boolean exitRequested2;
    private static int paintTicks;
    private static boolean gamePaused;
    static int selectedIndex;
    private static int matchesLoaded;
    private static String[] stadiumFiles;
    private static String[] altStadiumFiles;
    private static int[] cachedLabelIds;
    private static byte[][] labelCache;
    private static int stepRepeats;
    public static boolean useAltStadium;
    private static boolean tutorialStarted;
    private static byte[][] cupPixels;
    private static int[][] cupPalettes;
    private static int[] cupColorCounts;
    private static int[] cupIndexBits;
    private static Actor trophy;
    private static int[][] imagePalettes;
    private static int lastImageWidth;
    private static int lastImageHeight;
    private static int[] labelOffsets;
    private static byte[] labelBytes;
    private static int[] benchFitness;
    private static byte[][] teamGrid;
    /**
     * A static final field with no initializer must be assigned exactly once during class
     * initialization, and any later assignment fails to compile. The same rule covers altMenuActions,
     * pitchMapFiles, stadiumMapFiles, pitchMapChunks, stadiumMapChunks, eventLimit and fontWidths. Final
     * fixes only the reference, so the elements of these arrays can still be changed.
     */
    private static final short[] frameDelays;
    private static int gridRow;
    private static int gridCol;
    private static int teamColumn;
    private static int teamRangeStart;
    private static int gridColMax;
    private static int[] pickHistory;
    private static byte[] menuActions;
    private static byte[] blobSeven;
    private static final byte[] altMenuActions;
    public static boolean quickMatch;
    public static int screenId;
    public static int nextScreen;
    private static boolean confirmPending;
    private static int cupStage;
    private static boolean showExtraInfo;
    private static int clearBonus;
    private static int menuItemCount;
    private static int menuEntryCount;
    private static SpriteSheet splashSheet;
    private static Image backgroundImage;
    private static SpriteSheet powerGauge;
    private static Image flagStrip;
    private static Image matchFlags;
    private static Image bannerImage;
    private static Image timerImage;
    private static Image backImage;
    private static Image overlayImage;
    private static Image cursorImage;
    private static Image arrowImage;
    private static Image barImage;
    private static Image statusIcons;
    private static Image panelImage;
    private static Graphics bannerGraphics;
    private static Graphics timerGraphics;
    private static Graphics backImageGraphics;
    private static Graphics flagGraphics;
    public static int levelCount;
    private static boolean lineupPrompt;
    private static boolean cupStarted;
    private static int returnScreen;
    // renderFrame: the draw-list index of the earliest actor (kind 0), kept from frame to frame.
    private static int firstActorSlot;
    private static int pickedRow;
    // The credits scroll step per frame: 2, or 4 while the screen is held.
    private static int creditsSpeed;
    private static int lineupView;
    private static int nameScrollX;
    private static int nameScrollWidth;
    private static int blinkCount;
    private static int[] fitnessColors;
    private static int[] randomDigits;
    public static int substitutingTeam;
    public static byte[] lineup;
    public static byte[] substitutions;
    public static byte[] subsLeft;
    public static byte[] subsLeftAtStart;
    private static byte[] subbedOff;
    private static byte[] currentSlots;
    private static byte[][] animData;
    private static byte[][] frameData2;
    public static int selectedPlayer;
    private static Unit swapTemp;
    private static int fixtureCount;
    private static int fadeStep;
    private static int fixtureY;
    private static boolean knockoutStage;
    private static String goalText;
    private static int goalTeam;
    private static int scrollX;
    private static int charIndex;
    private static int comboTimer;
    private static int comboMax2;
    private static boolean drawnTop;
    private static boolean confirming;
    private static String bonusText;
    private static boolean clipToWindow;
    private static int softKeyLabel;
    private static int laDmg;
    private static int dragOffset;
    private static int animTick22;
    private static boolean refresh;
    private static int textWindowTop;
    private static String message;
    public static boolean firstLoad;
    private static boolean flashRequested;
    private static int activeFrames;
    private static byte[][][] blockTable;
    private static int[] loadingTip;
    private static int overlayFrame;
    private static int bandInset;
    private static int slideX;
    private static int boxHeight;
    public static int goalLabel;
    private static int[][] hexX;
    private static int[][] hexY;
    /**
     * As a byte, statCompareMask holds only -128 to 127, and any int stored into it must be cast,
     * keeping only the low eight bits.
     */
    private static byte statCompareMask;
    private static int sin30;
    private static int cos30;
    private static int formationX;
    private static int formationY;
    public static int hintPlayer;
    private static int animCounter;
    private static int previousScreen;
    private static int gridCursor;
    private static boolean active;
    private static String helpText;
    private static boolean bannerShown;
    private static boolean busy;
    private static byte[] benchSuspended;
    private static int score;
    private static boolean altMusic;
    private static boolean transitionDone;
    private static boolean inputLocked;
    private static int confirmFrame;
    private static int reportHoldTicks;
    private static boolean resultPending;
    private static boolean fromPracticeMenu;
    private static int screenTicks;
    private static int menuCursor;
    private static int visibleMenuRow;
    private static int pendingPick;
    private static int subCursor;
    private static int markedSlot;
    private static int highlightRow;
    private static int matchLengthIndex;
    private static int pickCount;
    private static int[] matchTeams;
    private static boolean confirmShown;
    private static int cashReward;
    private static int matchClock;
    public static String portalUrl;
    private static int lineupTop;
    private static boolean showHints;
    private static StringBuffer logBuffer;
    private static boolean menuFlag;
    static boolean trainingMatch;
    private static int extraTimeSetting;
    private static int kitChoice;
    private static int tactic;
    private static int cursorLimit;
    private static int cursorStep;
    public static int attackLevel;
    public static int defenseLevel;
    public static String[] formationNames;
    private static boolean pausedInMatch;
    private static boolean fadeOut;
    private static int subOption;
    public static int formationIndex;
    public static int awayFormation;
    private static boolean needsRedraw;
    private static int[] menuLabels;
    private static int savedX;
    private static int savedY;
    private static int[] goalsByPlayer;
    private static boolean upTapped;
    private static boolean downTapped;
    private static boolean tapConsumed;
    private static boolean tapHandled;
    private static boolean rightTapped;
    private static boolean leftTapped;
    private static boolean rightToggleHighlighted;
    private static boolean leftToggleHighlighted;
    private static boolean actionButtonsPressed;
    private static boolean advanceHeld;
    public static boolean showDirection;
    public static boolean moveRequested;
    private static int targetWorldX;
    private static int targetWorldY;
    private static int moveTargetY;
    private static int moveTargetX;
    public static boolean quickMove;
    private static int heldKeyCode;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static boolean highlighted;
    private static int touchDownX;
    private static int touchDownY;
    private static int dragX;
    private static int dragY;
    private static int holdTicks;
    private static int markerSpeed;
    private static boolean dragging;
    private static boolean tripleTapped;
    private static int tapCount;
    private static int softKeyWidth;
    private static int backButtonSize;
    private static int menuScroll;
    private static int arrowPadding;
    private static int firstEntry;
    private static boolean bossActive;
    private static boolean exitButtonPressed;
    private static boolean okKeyPressed;
    private static boolean pressLatched;
    private static int hitWidth;
    private static int savedMenuTop;
    private static int hitHeight;
    private static int unitScreenX;
    private static int unitScreenY;
    private static int selectedScreenX;
    private static int selectedScreenY;
    private static int targetScreenX;
    private static int targetScreenY;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int itemWidth;
    private static int itemHeight;
    private static int mainItemCount;
    private static int menuX;
    private static int menuY;
    private static int itemCount;
    private static int optionWidth;
    private static int menuRight;
    private static int menuTop;
    private static int listLeft;
    private static int listRight;
    private static int listTop;
    private static int rowHeight;
    private static int loadProgressMax2;
    private static int loadProgressCurrent2;
    private static long releaseInterval;
    private static long lastReleaseTime;
    public static int markerScreenX;
    public static int markerScreenY;
    private static int entryCount;
    public static boolean actionMenuOpen;
    public static boolean targetConfirmed;
    private static boolean upArrowPressed;
    private static boolean downArrowPressed;
    private static boolean leftButtonDown;
    private static boolean rightButtonDown;
    private static boolean isPlayerCrouching;
    private static int listScroll;
    private static int savedOptionsCursor;
    private static int pressFrames;
    // The options list's scroll row, kept while a screen opened from it is shown.
    private static int savedOptionsScroll;
    private static boolean actionTriggered;
    private static int savedEntryCount;
    private static boolean isPlayerDefending;
    public static boolean markerTappable;
    private static boolean contentDirty;
    private static int repaintFrames;
    private static int tapCooldown;
    public static int matchPhase;
    private static long playedMillis;
    private static long clockBaseTime;
    public static int clockMinute;
    private static int clockSecond;
    private static int drawnClockSecond;
    private static int periodEndMinute;
    private static int addedMinutes;
    private static int addedSeconds;
    private static int bannerSlide;
    private static long lastKeyTime;
    private static long pausedMillis;
    private static boolean inAddedTime;
    private static boolean clockStopped;
    private static boolean scrollPassDone;
    private static int maxViewX;
    private static int maxViewY;
    protected static int viewX;
    protected static int viewY;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static int cameraMode;
    private static boolean followAfterPan;
    private static boolean cameraSnapPending;
    private static Actor cameraTarget;
    private static boolean cameraLookAhead;
    private static int cameraGoalX;
    private static int cameraGoalY;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    private static int panTicks;
    private static int panStartX;
    private static int panStartY;
    public static boolean panArrived;
    private static int followDelay;
    private static boolean cameraTargetClamped;
    private static Image mapBuffer;
    private static Graphics mapBufferGraphics;
    private static int drawnLeftColumn;
    private static int drawnTopRow;
    private static int drawnRightColumn;
    private static int drawnBottomRow;
    private static boolean isSceneChanged;
    private static String levelFileName;
    private static InputStream resourceStream;
    private static int resourceOffset;
    /**
     * As shorts, entryTotal and fileCount hold only -32768 to 32767. Storing a larger int needs a
     * cast and wraps, so 40000 becomes 40000 - 65536 = -25536.
     */
    private static short entryTotal;
    private static int[] entryOffsets;
    private static short fileCount;
    private static short[] fileFirstEntries;
    private static int openFileIndex;
    private static byte[] skipBuffer;
    private static byte[][] layerTiles;
    private static byte[][] layerTransforms;
    private static int[] layerColumns;
    private static SpriteSheet[] layerSheets;
    static byte[] stadiumPalettes;
    private static final String[] pitchMapFiles;
    private static final String[] stadiumMapFiles;
    private static final int[] pitchMapChunks;
    private static final int[] stadiumMapChunks;
    private static byte[][] tilePictures;
    private static int pictureIndex;
    private static int firstPicture;
    private static int pictureCount;
    private static long nextPictureTick;
    private static int pictureWidth;
    private static int pictureHeight;
    private static byte[] tileBoardA;
    private static byte[] tileBoardB;
    private static short[] pendingCellsA;
    private static short[] pendingCellsB;
    private static int pendingCountA;
    private static int pendingCountB;
    private static int tileShiftX;
    private static int tileShiftY;
    private static Image[] tileImages;
    private static int[] tileShades;
    private static int[] shadeLevels;
    private static long nextTunnelEntryTick;
    private static short[] tunnelEntrySpots;
    static int weather;
    private static int kitAccents;
    private static int dialY;
    static int stadium;
    static int[] pitchLayouts;
    static int goalPalette;
    static int ballPalette;
    /**
     * Particle positions are shorts and particle speeds are bytes. Each position stays within
     * -32768 to 32767 and each speed within -128 to 127. A compound assignment such as
     * particleX[i] += particleSpeedX[i] narrows implicitly and wraps instead of failing.
     */
    private static short[] particleX;
    private static short[] particleY;
    private static byte[] particleSpeedX;
    private static byte[] particleSpeedY;
    private static int driftX;
    private static int driftFrames;
    private static int[] particleColors;
    private static boolean particleInitPending;
    private static int weatherPhase;
    private static int weatherParticles;
    private static int peakParticles;
    private static int particleTarget;
    private static int particleLimit;
    static boolean showShotTrail;
    public static int[] effectData;
    public static int dKeyLeft;
    public static boolean showCaption;
    private static boolean drawOverlay;
    public static String hintText;
    private static boolean statusPanelHidden;
    private static int anchorX;
    private static int anchorY;
    private static int pitchTop;
    private static StringBuffer hudBuf;
    private static int nameCursorPos;
    public static boolean dimmed;
    public static boolean hasOption;
    private static boolean isKeyboardVisible;
    public static boolean showOpponentMarker;
    private static boolean showAimArrow;
    static String emptyText;
    private static int pitchBottom;
    private static int keyboardCol;
    private static int keyboardX;
    private static int keyboardY;
    private static int keyWidth;
    private static int keyHeight;
    private static int keyGap;
    private static int keyCount;
    private static int[] channelVolumes;
    private static int idleTicks;
    public static int barCursorX;
    private static boolean barRising;
    public static int barX;
    private static int barLength;
    private static boolean powerBarVisible;
    public static int effectX;
    public static int effectY;
    public static int lastAimX;
    public static int gameMode2;
    public static int pendingScore;
    public static int touchDeltaY;
    public static boolean effectPending;
    public static boolean isPointerMoved;
    private static int digitGlyphBase;
    private static int upperGlyphBase;
    private static int lowerGlyphBase;
    private static int drawnTextWidth;
    private static byte[] charAdvance;
    private static byte[] fontHeights;
    private static byte[] ascents;
    public static boolean introDone;
    public static int maxStages;
    private static int randomRange2;
    private static int bufferSize;
    private static int spriteHeight;
    private static short[] replayRing;
    public static int replayStart;
    public static int replayEnd;
    private static int replayCursor;
    public static boolean replayRecorded;
    private static short[] frameRecord;
    private static int frameRecordLength;
    private static boolean replayPlaying;
    public static boolean isFlashing;
    private static int checksumIndex;
    private static long[] checksums;
    public static int heldKeys;
    public static int keysPressed;
    private static int keysReleased;
    private static int framesSincePress;
    private static int lastTapKeys;
    static int doubleTapKeys;
    private static int liveKeys;
    private static int[] keyQueue;
    private static long[] commandTimes;
    /**
     * Both are bytes, so values outside -128 to 127 cannot be stored without a cast that wraps
     * them.
     */
    private static byte keyQueueEnd;
    private static byte keyQueueHead;
    public static int eventCount;
    public static int matchKind;
    private static final int eventLimit;
    private static int highlightColor;
    private static int textColor;
    private static int shadowColor;
    public static int[] playerScores;
    private static boolean blinkState;
    private static Random random;
    private static int colorShadow;
    public static byte[] data;
    public static short[][] matchStats;
    private static int goalCount;
    private static byte[] goalRecords;
    private static byte[] teamDb;
    private static int[] decodedIndices;
    private static byte[] teamStatIndexes;
    private static byte[] playerStatIndexes;
    private static String[] slotNames;
    private static String[] teamNames;
    private static String[] matchTeamNames;
    static String[] loadedTeamNames;
    public static String[][] playerNames;
    public static String[] unitNames;
    private static byte[][] teamAttributes;
    public static byte[] playerRecords;
    private static int[] hitCounts;
    private static byte[] kitColors;
    private static boolean checkedA;
    private static boolean checkedB;
    /**
     * The player stays null until one is created. A Player keeps its media resources until it is
     * closed.
     */
    private static Player soundPlayer;
    private static byte[][] soundData;
    public static int currentSound;
    private static String[] soundTypes;
    public static int aiSkill;
    private static byte[] matchLengths;
    private static int matchLengthMs;
    private static boolean extraTimeAllowed;
    private static boolean penaltiesAllowed;
    /**
     * Because fontWidths is public, any class can read it and change its elements, though none can
     * replace the array itself.
     */
    public static final byte[] fontWidths;
    private static byte[][] standings;
    private static byte[] bracket;
    private static byte[] bracketRoundStart;
    private static short[] adjacencyCounts;
    private static byte[] slotTeams;
    private static byte[] history;
    private static short[][][] playerStatLists;
    private static short[] playerGoals;
    private static short[] playerAssists;
    private static short[] playerRatings;
    private static byte goalsFor;
    /**
     * goalsAgainst is a byte. ++ and += on it narrow implicitly, so counting past 127 wraps to -128
     * rather than raising an error.
     */
    private static byte goalsAgainst;
    private static int round;
    private static int tablePage;
    private static int userSlot;
    private static int candidateCell;
    private static byte[] fixtures;
    private static int historyCount;
    private static byte lastResult;
    private static boolean eliminated;
    private static int teamCount;
    private static int messageStep;
    public static int competitionType;
    private static boolean drawPhase;
    private static boolean slotPicked;
    private static boolean showStats;
    private static int reportTeam;
    private static int benchRating;
    private static int filledSlots;
    private static int halfDraw;
    private static int competition;
    private static boolean secondLeg;
    private static int firstLegGoalsA;
    private static int firstLegGoalsB;
    private static int unlockMask;
    public static boolean userAtHome;
    /**
     * Record store references start null. MIDP counts opens, so a store is only really closed once
     * closeRecordStore has been called as many times as openRecordStore. The same applies to
     * cashStore below.
     */
    private static RecordStore saveStore;
    private static byte[] saveBuffer;
    private static boolean hasCheckpoint;
    private static byte[][] leagueRounds;
    private static byte[] rankOrder;
    private static int lastIndex;
    public static int matchesPlayed;
    private static byte[] gameBuffer;
    private static byte[] teamRecords;
    private static int lastTrophy;
    private static byte[] trophies;
    private static int[] redCards;
    private static boolean hidden;
    /**
     * A second GameCanvas gets its own copies of these two fields while sharing every static field
     * above. The explicit false here is the same value Java would assign by default.
     */
    private boolean resumeSound = false;
    private int pausedSound;
    private static int achieveMask;
    private static boolean recordDirty;
    private static RecordStore cashStore;
    // Read by Actor, Unit and SpriteSheet. Nothing sets them, so they keep their defaults.
    static boolean nearMiss;
    static boolean markerAnimated;
    static boolean showMarkers;
    static boolean audioDone;
    static int curveCenter;
    static int renderMode;
    static int paletteOffset;
    private static int replayCount;


	static {
		// Evaluated once at class load: 90 + 25 + 4 + 1 = 120. Changing panelHeight or cellWidth
		// later does not update it.
		hudOffsetX = panelHeight + cellWidth + 4 + 1;
		// 16 + 3 = 19, read from borderWidth's initial value at class load.
		gridCellHeight = 16 + borderWidth;
		softKeyHeight = 30;
		listItemHeight = 6;
		listHeight = 0;
		panelX = 195;
		optionTop = 149;
		optionHeight = 23;
		menuRowHeight = 22;
		markerOffsetX = 233;
		markerOffsetY = 65;
		titleY = 35;
		iconY = 50;
		itemCount3 = 122;
		menuItemHeight = 23;
		boxX = 72;
		boxY = 73;
		boxWidth = 60;
		animSpeed = 96;
		infoY = 123;
		infoX = 30;
		lineHeight = 14;
		gridTop = 186;
		upperLimit = 769;
		lowerLimit = 626;
		targetX = 2225;
		targetY = 825;
		focusX = 395;
		focusY = 136;
		running = true;
		matchTick = 0L;
		loopFrames = 0L;
		screenState = 1;
		paused = true;
		stateFrame = 0;
		menuMusicPending = true;
		debugMode = false;
		exitRequested = false;
		isGameWon = false;
		exitRequested2 = false;
		gamePaused = false;
		matchesLoaded = 0;
		// The six entries line up by index with altStadiumFiles, where each name is this
		// one with "1" appended. Keep the two arrays in step.
		stadiumFiles = new String[]{"/o1", "/o2", "/o2", "/o1", "/o2", "/o1"};
		altStadiumFiles = new String[]{"/o11", "/o21", "/o21", "/o11", "/o21", "/o11"};
		cachedLabelIds = new int[]{14, 190, 191, 192, 193, 194, 195, 196, 251, 319, 100, 530, 531, 532, 529, 552, 553, 559, 540,
				556, 561, 557, 444, 447, 448, 446, 445, 440, 439, 432, 441, 442, 443, 455, 456, 457, 459, 460, 236, 237,
				320, 321, 322, 323, 324, 221, 216, 396, 397, 398, 212, 355, 378, 379, 380, 381, 382, 383, 384, 385, 267,
				268, 269, 270, 271, 272, 273, 274, 275, 276, 8, 357, 359, 211, 212, 213, 214, 215, 217, 218, 386, 387,
				388, 389, 390, 391, 392, 393, 394, 395, 186, 187, 188, 158, 159, 160, 161, 162, 163, 164, 165, 167, 166,
				168, 169, 170, 171, 173, 174, 175, 172, 16, 17, 18, 19, 12, 13, 180, 181, 182, 183, 184, 185, 33, 91,
				92, 93, 94, 95, 96, 821, 252, 253, 223, 224, 225, 226, 182, 360, 361, 362, 363, 364, 365, 255, 256, 257,
				258, 259, 260, 261, 262, 264, 265, 266, 429, 366, 367, 368, 369, 227, 228, 229, 230, 231, 232, 233, 234,
				235, 437, 438, 451, 347, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419,
				420, 421, 422, 423, 424, 425, 426, 427, 101, 352, 353, 348, 822, 823, 249, 430, 347, 404, 405, 406, 407,
				409, 410, 411, 412, 413, 408, 426, 127, 128, 129, 130, 131, 132, 104, 105, 106, 107, 108, 109, 110, 111,
				370, 371, 372, 373, 374, 375, 376, 377, 142, 143, 144, 112, 250, 298, 299, 293, 294, 292, 90, 285, 15,
				354, 355, 356, 567, 568, 569, 570, 571, 572, 573, 574, 575, 576, 577, 578, 579, 580, 581, 358, 97, 98,
				99, 100, 101, 102, 862, 864, 868, 869};
		stepRepeats = 0;
		useAltStadium = false;
		tutorialStarted = false;
		frameDelays = new short[]{39, 31, 34, 8, 30, 40, 26, 13, 1, 32, 42, 23, 0, 24, 3, 38, 4, 12, 25, 41, 6, 29, 28, 21, 33,
				27, 37, 5, 10, 9, 35, 36};
		pickHistory = new int[4];
		altMenuActions = new byte[]{4, 120, 124, 124};
		quickMatch = false;
		nextScreen = 101;
		menuItemCount = 0;
		menuEntryCount = 0;
		levelCount = 0;
		lineupPrompt = false;
		cupStarted = false;
		returnScreen = 101;
		pickedRow = -1;
		lineupView = 1;
		nameScrollX = 0;
		nameScrollWidth = 0;
		blinkCount = 0;
		fitnessColors = new int[]{1649895, 0, 16714244, 16715520, 16776704, 4052227};
		randomDigits = new int[6];
		substitutingTeam = -1;
		subsLeft = new byte[]{3, 3};
		subsLeftAtStart = new byte[]{3, 3};
		subbedOff = new byte[6];
		animData = new byte[2][];
		frameData2 = new byte[2][];
		selectedPlayer = -1;
		swapTemp = new Unit();
		fixtureCount = 0;
		fadeStep = 0;
		fixtureY = 0;
		knockoutStage = false;
		goalTeam = -1;
		scrollX = 0;
		charIndex = 0;
		drawnTop = false;
		confirming = false;
		clipToWindow = false;
		dragOffset = 0;
		textWindowTop = 0;
		message = null;
		firstLoad = true;
		flashRequested = false;
		activeFrames = 0;
		loadingTip = new int[1];
		overlayFrame = 0;
		bandInset = 0;
		slideX = 0;
		goalLabel = 0;
		hexX = new int[3][6];
		hexY = new int[3][6];
		statCompareMask = 0;
		sin30 = 128;
		cos30 = 222;
		formationX = 0;
		formationY = 0;
		hintPlayer = 5;
		animCounter = 0;
		active = false;
		helpText = "";
		bannerShown = false;
		benchSuspended = new byte[5];
		score = 0;
		inputLocked = false;
		reportHoldTicks = 0;
		resultPending = false;
		fromPracticeMenu = false;
		visibleMenuRow = 0;
		matchLengthIndex = 1;
		pickCount = 0;
		matchTeams = new int[2];
		portalUrl = "";
		logBuffer = new StringBuffer();
		menuFlag = false;
		trainingMatch = false;
		// 25 + 90 + 4 + 4 = 123.
		kitChoice = cellWidth + panelHeight + 4 + 4;
		tactic = 0;
		// 25 + 40 = 65.
		cursorLimit = cellWidth + 40;
		cursorStep = 2;
		attackLevel = 5;
		defenseLevel = 5;
		formationNames = new String[2];
		pausedInMatch = false;
		fadeOut = false;
		subOption = 0;
		formationIndex = 0;
		awayFormation = 0;
		needsRedraw = true;
		savedX = -4;
		savedY = 8;
		goalsByPlayer = new int[17];
		quickMove = false;
		heldKeyCode = -256;
		pressX = -1000;
		pressY = -1000;
		releaseX = -1000;
		releaseY = -1000;
		touchDownX = -1000;
		touchDownY = -1000;
		dragX = -1000;
		dragY = -1000;
		holdTicks = 0;
		markerSpeed = 0;
		dragging = false;
		tapCount = 0;
		softKeyWidth = 60;
		backButtonSize = 60;
		menuScroll = 5;
		arrowPadding = 10;
		firstEntry = 0;
		bossActive = false;
		exitButtonPressed = false;
		okKeyPressed = false;
		pressLatched = false;
		itemWidth = 174;
		// 23 + 10 = 33. This only works because arrowPadding is assigned above. If this line is moved
		// before that assignment, it reads the default 0 and gives 23.
		itemHeight = 23 + arrowPadding;
		// 320 - (12 << 1) = 320 - 24 = 296.
		optionWidth = 320 - (sideMargin << 1);
		unitScreenX = 30;
		// 320 - 30 = 290.
		menuRight = 320 - menuLeft;
		menuTop = 55;
		savedMenuTop = 0;
		listLeft = 2;
		listRight = 142;
		listTop = 77;
		rowHeight = 18;
		actionMenuOpen = false;
		targetConfirmed = false;
		upArrowPressed = false;
		downArrowPressed = false;
		leftButtonDown = false;
		rightButtonDown = false;
		isPlayerCrouching = false;
		listScroll = 0;
		savedOptionsCursor = 0;
		pressFrames = 0;
		savedOptionsScroll = 0;
		actionTriggered = false;
		savedEntryCount = 0;
		isPlayerDefending = false;
		markerTappable = false;
		contentDirty = false;
		repaintFrames = 0;
		clockSecond = 0;
		lastKeyTime = 0L;
		pausedMillis = 0L;
		layerTiles = new byte[2][];
		layerTransforms = new byte[2][];
		layerColumns = new int[2];
		layerSheets = new SpriteSheet[2];
		stadiumPalettes = new byte[]{2, 0, 0, 0, 1, 0, 1, 4, 1, 2, 3, 1, 2, 2, 2, 1, 5, 2};
		// Six entries, indexed in step with stadiumMapFiles below.
		pitchMapFiles = new String[]{"/2", "/2", "/2", "/2", "/2", "/2"};
		stadiumMapFiles = new String[]{"/1", "/3", "/3", "/1", "/3", "/1"};
		pitchMapChunks = new int[]{0, 0, 0, 0, 0, 0};
		stadiumMapChunks = new int[]{0, 0, 0, 0, 0, 0};
		// Its length of 8 equals pictureCount, which is set a few lines below.
		tilePictures = new byte[8][];
		pictureIndex = 0;
		firstPicture = 0;
		// Equals the length allocated for chunks above. If one changes, the two no longer agree.
		pictureCount = 8;
		nextPictureTick = 0L;
		// tileBoardA, tileBoardB, pendingCellsA and pendingCellsB are all allocated with 1400 entries.
		tileBoardA = new byte[1400];
		tileBoardB = new byte[1400];
		pendingCellsA = new short[1400];
		pendingCellsB = new short[1400];
		tileShiftX = -3;
		tileShiftY = 1;
		nextTunnelEntryTick = 0L;
		tunnelEntrySpots = new short[]{880, 325, 912, 309, 928, 309, 799, 929, 829, 961, 847, 963, 895, 979, 960, 997, 973, 1010,
				1007, 1010, 1232, 994, 2418, 307, 2449, 306, 2543, 338, 2641, 369, 2691, 386, 2722, 419, 2737, 514,
				2703, 515, 1682, 50, 1727, 66, 1778, 82, 1873, 114, 1922, 130, 1938, 146, 29, 595, 96, 690, 111, 722,
				143, 722, 175, 738, 192, 738, 255, 771, 289, 771, 336, 786};
		weather = 0;
		kitAccents = 2;
		stadium = 6;
		pitchLayouts = new int[]{1, 1, 1, 1, 1, 1};
		goalPalette = 4;
		ballPalette = 5;
		// particleX, particleY, particleSpeedX, particleSpeedY and particleColors are all allocated
		// with 60 entries.
		particleX = new short[60];
		particleY = new short[60];
		particleSpeedX = new byte[60];
		particleSpeedY = new byte[60];
		particleColors = new int[60];
		weatherPhase = -1;
		effectData = new int[40];
		showCaption = false;
		drawOverlay = true;
		hintText = null;
		statusPanelHidden = false;
		anchorX = 209;
		anchorY = 183;
		pitchTop = 0;
		hudBuf = new StringBuffer();
		nameCursorPos = 0;
		dimmed = false;
		hasOption = true;
		isKeyboardVisible = true;
		showOpponentMarker = true;
		showAimArrow = true;
		emptyText = null;
		channelVolumes = new int[10];
		idleTicks = 0;
		barRising = true;
		barX = 207;
		powerBarVisible = false;
		// 67584 = 66 * 1024.
		effectX = 67584;
		// positions of '0', 'A' and one past 'Z' in the font's character table
		digitGlyphBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&$$\u20ac\u00a3"
				.indexOf(48);
		// 'A' is the first character of the table, so this is 0.
		upperGlyphBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&$$\u20ac\u00a3"
				.indexOf(65);
		// 'Z' is at index 25, so this is 26, where 'a' starts. Digits start at index 52, after 26
		// uppercase and 26 lowercase letters.
		lowerGlyphBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&$$\u20ac\u00a3"
				.indexOf(90) + 1;
		charAdvance = new byte[]{-1, 0, 0};
		fontHeights = new byte[3];
		ascents = new byte[3];
		introDone = false;
		// 186 + 15 - 3 = 198. It relies on gridTop already having been set earlier in this block.
		spriteHeight = gridTop + 15 - 3;
		frameRecord = new short[228];
		isFlashing = true;
		checksumIndex = 0;
		checksums = new long[18];
		lastTapKeys = 0;
		doubleTapKeys = 0;
		liveKeys = 0;
		keyQueue = new int[6];
		commandTimes = new long[6];
		matchKind = 4;
		// 145 + 14 = 159. It relies on lineHeight already having been set earlier in this block.
		eventLimit = 145 + lineHeight;
		highlightColor = 0;
		textColor = 0;
		shadowColor = 0;
		playerScores = new int[44];
		// The no-argument Random constructor picks its own seed, so the sequence differs between
		// runs.
		random = new Random();
		colorShadow = 0;
		matchStats = new short[2][12];
		goalRecords = new byte[600];
		decodedIndices = new int[2];
		matchTeamNames = new String[2];
		loadedTeamNames = new String[2];
		playerNames = new String[2][16];
		unitNames = new String[11];
		teamAttributes = new byte[2][8];
		playerRecords = new byte[416];
		hitCounts = new int[16];
		kitColors = new byte[2];
		currentSound = -1;
		matchLengthMs = 300000;
		fontWidths = new byte[693];
		standings = new byte[32][8];
		bracket = new byte[32];
		slotTeams = new byte[32];
		history = new byte[10];
		playerGoals = new short[16];
		playerAssists = new short[16];
		playerRatings = new short[11];
		round = 0;
		tablePage = 0;
		userSlot = 0;
		candidateCell = 0;
		fixtures = new byte[64];
		historyCount = 0;
		lastResult = 0;
		teamCount = 0;
		messageStep = 0;
		competitionType = 0;
		drawPhase = false;
		slotPicked = false;
		showStats = false;
		halfDraw = 0;
		competition = 6;
		firstLegGoalsA = 0;
		firstLegGoalsB = 0;
		// 511 = 0x1FF, which sets the low nine bits. eventMask below uses the same value.
		unlockMask = 511;
		hasCheckpoint = true;
		rankOrder = null;
		lastIndex = 0;
		matchesPlayed = 0;
		// gameBuffer and teamRecords both hold 310 bytes.
		gameBuffer = new byte[310];
		teamRecords = new byte[310];
		lastTrophy = 0;
		trophies = new byte[10];
		redCards = new int[55];
		achieveMask = 511;
		cashStore = null;
	}

	/**
	 * By the time this runs, class initialization has already filled every static field.
	 * initialize() then runs before full-screen mode is requested.
	 */
	public GameCanvas() {
		initialize();
		setFullScreenMode(true);
	}


   // Converts screen coordinates back into scene coordinates, stored in touchSceneX / touchSceneY.
   private static void unprojectToTile(int screenX, int screenY) {
      int shiftedX = screenX << 8;
      long offsetY = (screenY << 8) - 156928;
      // Inputs are shifted into 8-bit fixed point and the screen origin removed: 389120 is 1520 <<
      // 8 and 156928 is 613 << 8, the same offsets projectCoords adds. Long arithmetic is needed
      // because these products exceed int range.
      long sceneX = (shiftedX - 389120) * 131984523264L / (106261512192L + 160512L * (2L * offsetY + 160512L));
      long scaledY = offsetY * 672L / 627L;
      long scaledX = sceneX * 1056L / 1606L;
      touchSceneY = (int)scaledY;
      touchSceneX = (int)scaledX;
   }

   // Projects scene coordinates (x, y, height) onto the screen, stored in targetX / targetY.
   public static void projectCoords(int sceneX, int sceneY, int height) {
      int scaledX = sceneX * 1606 / 1056 >> 8;
      int scaledY = sceneY * 627 / 672 >> 8;
      long screenY = scaledY + 613 - (height * 627 / 672 >> 8) * 627 / 1254;
      long screenX = 1520L + scaledX * (1621422L + 627L * (scaledY * 2 + 627)) / 2013924L;
      targetY = (int)screenY;
      targetX = (int)screenX;
   }

   // Converts screen coordinates back into scene coordinates, stored in targetX / targetY.
   public static void unprojectCoords(int screenX, int screenY) {
      int shiftedX = screenX << 8;
      long offsetY = (screenY << 8) - 156928;
      long sceneX = (shiftedX - 389120) * 131984523264L / (106261512192L + 160512L * (2L * offsetY + 160512L));
      long scaledY = offsetY * 672L / 627L;
      long scaledX = sceneX * 1056L / 1606L;
      targetY = (int)scaledY;
      targetX = (int)scaledX;
   }

   public final void run() {
      while(running) {
         if (hidden) {
            Thread.yield();
            continue;
         }

         // True when bits 1 to 4 of the frame counter are clear, so frames 0, 1, 32, 33, 64, 65
         // and so on. That gives two collections every 32 frames, skipped in state 4.
         if ((loopFrames & 0x1eL) == 0L && screenState != 4) {
            System.gc();
         }

         Thread.yield();
         long now = System.currentTimeMillis();
         if (playedMillis > 0L) {
            if (!pausedInMatch) {
               lastKeyTime = now;
            } else {
               // While fading in, this holds the milliseconds since the last recorded key time.
               pausedMillis = System.currentTimeMillis() - lastKeyTime;
            }
         }

         // A long gap since the previous frame is treated like the canvas being hidden and shown again.
         if (running && System.currentTimeMillis() - lastLoopTime > 2000L) {
            hideNotify();
            showNotify();
         }

         // The 2 second gap check compares against this value on the next frame.
         lastLoopTime = now;
         // Clamping keeps the elapsed time from going negative, so the sleep below never exceeds
         // 55 ms.
         frameStartTime = Math.min(frameStartTime, now);

         try {
            // Pads each frame to about 55 ms: if 40 ms have passed, it sleeps 15. It always sleeps
            // at least 1 ms.
            Thread.sleep(Math.max(1L, 55L - (now - frameStartTime)));
         } catch (Exception e) {
         }
         frameStartTime = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         loopFrames += 1L;
      }

      // Runs only once the loop ends, after running is cleared.
      GloftRF14.instance.destroyApp(true);
      GloftRF14.instance = null;
   }

   private static void shutdown() {
      try {
         stopSound();
      } catch (Exception e) {
      }

      // Runs even if stopping the song throws, so the loop still ends.
      running = false;
   }

   public static void setState(int state) {
      if (state == 13) {
         activeFrames = 0;
      }

      if (state == 14) {
         gamePaused = true;
         paintTicks = 0;
      }

      screenState = state;
      // Every state change restarts the bar.
      stateFrame = 0;
      if (state == 6) {
         for(int index = 0; index < 1; ++index) {
            int tip;
            while((tip = randomRange(0, 4)) == 13) {
            }

            loadingTip[0] = tip;
         }
      }

   }

   private static final void fillScreen(int color) {
      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      graphics.setColor(color);
      SpriteSheet.fillRect(graphics, 0, 0, 320, 240);
   }


    protected final void paint(Graphics g) {
        // paint is not re-entrant. painting must be cleared on every exit path, which is why each
        // early return below resets it first.
        if (GameCanvas.painting) {
            return;
        }
        GameCanvas.painting = true;

        final long currentTimeMillis = System.currentTimeMillis();
        // Elapsed time is capped at 166 ms, so a long stall between paints cannot make Actor time
        // jump far ahead in a single step.
        elapsedTime = currentTimeMillis - lastPaintMillis;
        if (elapsedTime > 166L) {
            elapsedTime = 166L;
        }
        lastPaintMillis = currentTimeMillis;
        Actor.advanceTime((int) elapsedTime);
        GameCanvas.graphics = g;

        // Take the next queued key state, or the live one when the queue is empty
        final int keys;
        if (GameCanvas.keyQueueEnd == GameCanvas.keyQueueHead) {
            keys = liveKeys;
        } else {
            keys = keyQueue[GameCanvas.keyQueueHead];
            GameCanvas.keyQueueHead = (byte) ((GameCanvas.keyQueueHead + 1) % 6);
        }
        // Only edges are kept here. With held 0101 and new 0110, keysPressed becomes 0010 and
        // keysReleased becomes 0001.
        GameCanvas.keysPressed = ~heldKeys & keys;
        GameCanvas.keysReleased = heldKeys & ~keys;
        heldKeys = keys;
        ++framesSincePress;
        if (keysPressed != 0) {
            // The same key set pressed again within 5 frames of the first tap counts as a double
            // tap. Clearing lastTapKeys stops a third quick press from counting as a second double
            // tap.
            if (lastTapKeys != 0 && framesSincePress < 5 && lastTapKeys == keysPressed) {
                GameCanvas.doubleTapKeys = keysPressed;
                GameCanvas.lastTapKeys = 0;
            } else {
                GameCanvas.framesSincePress = 0;
                GameCanvas.doubleTapKeys = 0;
                GameCanvas.lastTapKeys = keysPressed;
            }
        } else if (GameCanvas.doubleTapKeys != 0) {
            GameCanvas.doubleTapKeys = 0;
        }

        switch (screenState) {
            case 1: {
                fillScreen(0);
                // The first frame of this state loads the background image and the animated
                // sprite. Every later frame draws them and runs one loading step.
                if (stateFrame == 0) {
                    try {
                        backgroundImage = Image.createImage("/l1");
                        loadingActor = Actor.create();
                        loadingActor.spriteSheet.load("/ml");
                        loadingActor.setAnimation(0, true);

                        System.gc();
                        // This break leaves the state switch, so nothing is drawn on the loading
                        // frame.
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
                // Shift binds looser than + and -, so x is (320 - w) / 2. With a BOTTOM | LEFT
                // anchor, y is the bottom edge at (240 + h) / 2, which centres the image on both
                // axes. A 100x60 image gets x 110 and a bottom edge at 150.
                SpriteSheet.drawImage(graphics, backgroundImage, 320 - backgroundImage.getWidth() >> 1, 240 + backgroundImage.getHeight() >> 1, Graphics.BOTTOM | Graphics.LEFT);

                loadingActor.advanceFrame();
                try {
                    switch (stateFrame) {

                        case 1: {
                            startingUp = true;
                            loadStringTable();
                            pauseTimerInit();
                            isGameWon = false;

                            // Retrieve the property by name
                            supportUrl = ((MIDlet) GloftRF14.instance).getAppProperty("URL-SUPPORT");
                            // A missing property, or the value "0", leaves isGameWon false.
                            if (supportUrl != null && !supportUrl.equals("0")) {
                                isGameWon = true;
                            }

                            displaySetupExists = DisplaySetup.exists();
                            break;
                        }

                        case 2:
                        case 3: {
                            break;
                        }

                        case 5: {
                            Actor.initObjects();
                            break;
                        }

                        case 7: {
                            if (firstLoad) {
                                onPeriodEnd();
                                updateMenuScreen();
                                renderFrame();
                                GameState.saveProgress();
                            }
                            System.gc();
                            break;
                        }

                        case 9: {
                            loadSheet(5);
                            Actor.objectsById[29].spriteSheet = SpriteSheet.instances[Actor.objectsById[29].kind];
                            Actor.objectsById[29].setAnimation(Actor.objectsById[29].animationId, true);
                            break;
                        }

                        case 11: {
                            loadSheet(19);
                            break;
                        }

                        case 13: {
                            loadSheet(20);
                            break;
                        }

                        case 15: {
                            loadSheet(21);
                            break;
                        }
                        case 17: {
                            loadSounds();
                            break;
                        }

                        case 19: {
                            backgroundImage = null;
                            startingUp = false;
                            // Counting stops here: state 12 switches straight to state 13, which
                            // performs the menu and data loading.
                            GameCanvas.setState(12);
                            menuCursor = 1;
                            break;
                        }
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                    }
                } catch (Exception ex2) {
                }
                break;
            }
            case 2: {
                updateMenuScreen();
                break;
            }
            case 3: {
                startMatch();
                GameCanvas.setState(4);
                if (trainingMatch) {
                    GameCanvas.exitRequested = true;
                }
                fillScreen(0);
                break;
            }
            case 4: {
                ++matchTick;
                if (matchKind == 6) {
                    if (GameCanvas.isPressed(4096)) {
                        GameState.messageShown = false;
                        if (levelCount >= 2) {
                            leaveMatch();
                            GameCanvas.nextScreen = 131;
                            GameState.messageShown = true;
                            GameCanvas.painting = false;
                            // Returning here skips the stateFrame increment, the fade ticks and
                            // handlePointer for this frame.
                            return;
                        }
                        matchKind = 0;
                        GameCanvas.setState(3);
                    }
                } else if (isPressed(8192) && GameState.gameMode != 11 && GameState.gameMode != 12 && GameState.gameMode != 13 && GameState.gameMode != 16 && GameState.gameMode != 9 && (GameState.gameMode != 1 || GameState.subMode != 0) && GameState.subMode != 1) {
                    try {
                        GameCanvas.stopSound();
                    } catch (Exception ex3) {
                    }
                    GameCanvas.playSound(3);
                    GameCanvas.setState(2);
                    changeState(3);
                    pausedInMatch = true;
                    fadeOut = false;
                    GameCanvas.painting = false;
                    return;
                }
                if (matchKind == 6 && !GameState.messageShown && isPressed(8192) && GameState.gameMode == 0) {
                    GameCanvas.setState(2);
                    changeState(3);
                    pausedInMatch = true;
                    fadeOut = false;
                    GameCanvas.painting = false;
                    GameState.messageShown = true;
                    // 0xFFFFDFFF equals ~8192. Clearing that bit stops the same press from being
                    // handled again later in this frame.
                    keysPressed &= 0xFFFFDFFF;
                    break;
                }
                // Advance the tutorial script
                if (!GameState.messageShown && matchKind == 6 && (GameState.gameMode == 0 || (GameState.gameMode == 2 && GameState.subMode == 5) || GameState.gameMode == 1 || GameState.gameMode == 10)) {
                    GameState.advance();
                    if (screenState == 5) {
                        GameCanvas.painting = false;
                        return;
                    }
                }
                if (GameState.messageShown && screenState != 5) {
                    if ((matchTick > GameState.messageHoldUntil && isPressed(8192) && GameState.messageId != 415 && GameState.messageId != 404) || (isPressed(8192) && matchKind == 6 && (GameState.messageId == 415 || GameState.messageId == 404))) {
                        if (GameState.messageId == 415) {
                            matchKind = 0;
                            GameCanvas.setState(3);
                        } else {
                            GameState.messageShown = false;
                            GameState.lastEventTime = matchTick;
                            GameCanvas.resetInput();
                        }
                    }
                    drawScrolledMap(viewX, viewY);
                    drawEffects();
                    renderFrame();
                    if (weather == 1) {
                        drawSnow();
                    } else if (weather == 2) {
                        drawRain();
                    }

                    int message;
                    if (levelCount < 2) {
                        message = 100;
                    } else {
                        message = 101;
                    }
                    drawMessageScreen(message, true);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);

                    drawHud();
                    ++idleTicks;
                    // idleTicks cycles through 0..15.
                    if (idleTicks > 15) {
                        idleTicks = 0;
                    }
                    String text = null;
                    if (GameState.messageId != -1) {
                        text = getLabel(GameState.messageId);
                    }
                    // Text starts 10 pixels to the right of the icon, and wraps 10 pixels before
                    // the right screen edge.
                    final int textX = cursorImage.getWidth() + 10;
                    if (text != null) {
                        final String splitLines = splitLines(text, 320 - textX - 10);
                        final int countLines = countLines(splitLines);
                        // The text block is centred vertically in a 52-pixel band. Each line takes
                        // 8 pixels plus 4 of spacing, plus one extra line's height. Two lines give
                        // 8 * 3 + 8 = 32, so the block starts 10 pixels down, at y 173.
                        final int textTop = 52 - (8 * (countLines + 1) + countLines * 4) >> 1;
                        final int color = 5329233;
                        // Explicitly clip to dialog box area before drawing
                        SpriteSheet.setClipRegion(graphics, 0, 159, 320, 62);
                        graphics.setColor(0);
                        SpriteSheet.drawLine(graphics, 0, 160, 320, 160);
                        SpriteSheet.drawLine(graphics, 0, 212, 320, 212);
                        fillGradientRect(graphics, 0, 161, 320, 51, 0, color, 0);
                        drawWrappedText(splitLines, textX, textTop + 163, 9, 1, 1, 0, -1);
                        // "next action" indicator
                        drawHighlight(5, 212 - fadeStep, 0);
                    }
                    break;
                }
                updateTimer();
                updateWorld();
                updateCamera(false);
                // While the team under control 0 has the ball and its carrier is not busy, the
                // carrier is the player the keys control.
                if (Unit.carrier != null && Unit.carrier.team.controller == 0 && !Unit.carrier.moved) {
                    Unit.carrier.select();
                }
                drawScrolledMap(viewX, viewY);
                inWorldPass = true;
                // Screen positions are recomputed every frame from world coordinates minus the
                // view origin. The carrier's position is updated only while the home side has no
                // active index.
                if (screenState == 4 && Unit.userUnit != null) {
                    if (Unit.userUnit != null) {
                        projectCoords(Unit.userUnit.worldX, Unit.userUnit.worldY, Unit.userUnit.worldZ);
                        selectedScreenX = targetX - viewX;
                        selectedScreenY = targetY - viewY;
                    }
                    if (GameState.passReceiver != null) {
                        projectCoords(GameState.passReceiver.worldX, GameState.passReceiver.worldY, GameState.passReceiver.worldZ);
                        targetScreenX = targetX - viewX;
                        targetScreenY = targetY - viewY;
                    }
                    if (screenState == 4 && Unit.carrier != null && GameState.home.activeIndex == -1) {
                        projectCoords(Unit.carrier.worldX, Unit.carrier.worldY, Unit.carrier.worldZ);
                        unitScreenX = targetX - viewX;
                        unitScreenY = targetY - viewY;
                    }
                    if (!showDirection) {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 64, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                    } else {
                        // Marker frame follows the selected unit's facing
                        switch (Unit.userUnit.facing) {
                            case 0:
                                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, quickMove ? 81 : 65, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 1:
                                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, quickMove ? 86 : 70, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 2:
                                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, quickMove ? 83 : 67, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 3:
                                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, quickMove ? 88 : 72, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 4:
                                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, quickMove ? 84 : 68, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 5:
                                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, quickMove ? 87 : 71, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 6:
                                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, quickMove ? 82 : 66, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            case 7:
                                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, quickMove ? 85 : 69, 0, selectedScreenX, selectedScreenY - 2, 0, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
                inWorldPass = false;
                if ((stateFrame == 1 || GameState.gameMode != 0) && (GameState.gameMode == 2 && GameState.restartSide == 0 || GameState.gameMode == 1 && GameState.subMode == 5 && GameState.restartSide == 0)) {
                    paused = true;
                    // The prompt blinks: it is shown for 5 frames, then hidden for 5.
                    if (stateFrame % 10 < 5) {
                        drawString(graphics, getLabel(347), 160, 150, 2, 2, 0);
                    }
                }
                inWorldPass = true;
                drawEffects();
                renderFrame();
                inWorldPass = false;
                if (showAimArrow && matchPhase != 99 && (GameState.gameMode == 0 && matchKind != 5 || GameState.gameMode <= 7 && GameState.gameMode > 0 || GameState.gameMode == 8 && GameState.subMode == 9)
                        && matchKind != 2 && matchKind != 6) {
                    drawAimArrow();
                }
                updateScreen();
                if ((GameState.gameMode == 0 || GameState.gameMode == 1 || GameState.gameMode == 2 || GameState.subMode > 5 || GameState.scriptId >= 10010)
                        && (GameState.subMode != 0 || Unit.carrier == null || Unit.carrier.team.side == GameState.restartSide)) {
                    Actor.gateLeft.drawMarker(graphics, viewX, viewY, Unit.userUnit);
                    if (showOpponentMarker && GameState.gameMode != 8 && GameState.gameMode != 5 && !trainingMatch) {
                        Actor.gateRight.drawMarker(graphics, viewX, viewY, GameState.passReceiver);
                    }
                }
                // The bar is shown only for a unit that can shoot, on a team with control 0, and
                // with a non-empty power range. During tutorial stages other than 11 and 29 it is
                // hidden.
                powerBarVisible = (GameState.gameMode == 0 && matchPhase != 99 || GameState.practiceMode) && Unit.carrier != null && Unit.carrier.team.controller == 0 && Unit.userUnit != null
                        && Unit.userUnit.updateShotRange() && Unit.shotMinY != Unit.shotMaxY;
                if (matchKind == 6 && GameState.stage != 11 && GameState.stage != 29) {
                    powerBarVisible = false;
                }
                if (!powerBarVisible) {
                    if (GameState.gameMode == 0) {
                        barRising = true;
                        // While the bar is hidden, the cursor waits near the middle of the
                        // 115-pixel bar, moving upward, so the next sweep starts from there.
                        barCursorX = barX + 57;
                    }
                } else {
                    final int innerHeight = powerGauge.heights[2] - 2;
                    barLength = 115;
                    // The short bar loses 46 pixels, and its zone start moves right by half of
                    // that (23), so the shorter scale sits centred inside the full 115-pixel
                    // gauge.
                    if (GameState.isSetPiece() && GameState.shortBar) {
                        barLength -= 46;
                    }
                    int range;
                    // A range of zero is forced to 1 so that the two divisions below cannot divide
                    // by zero.
                    if ((range = Unit.shotMaxY - Unit.shotMinY) == 0) {
                        range = 1;
                    }
                    // Map the target zone of the power range onto the bar
                    final int zoneLength = 24576 * barLength / range;
                    int zoneStart = barX + (-12288 - Unit.shotMinY) * barLength / range;
                    if (GameState.isSetPiece() && GameState.shortBar) {
                        zoneStart += 23;
                    }
                    // The zone is clipped so that it never runs past the bar end at barX + 115.
                    int zoneWidth = zoneStart + zoneLength <= barX + 115 ? zoneLength : barX + 115 - zoneStart;
                    // A zone starting left of the bar keeps only its visible part. Its width
                    // shrinks by the overhang, and its start moves to barX.
                    if (zoneStart < barX) {
                        zoneWidth = zoneStart + zoneWidth - barX;
                        zoneStart = barX;
                    }
                    // The zone is never drawn narrower than 2 pixels, and its start never lies
                    // beyond the bar end, so some of it always stays on screen.
                    final int visibleWidth = zoneWidth < 2 ? 2 : zoneWidth;
                    final int visibleStart = zoneStart - barX > 115 ? 115 + barX : zoneStart;
                    SpriteSheet.setClipRegion(graphics, barX, hudOffsetX, powerGauge.widths[2], powerGauge.heights[2]);
                    powerGauge.drawFrame(graphics, 2, barX, hudOffsetX, 0);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    graphics.setColor(0);
                    // The bar interior is painted black on both sides of the zone, leaving only
                    // the zone showing the gauge module underneath.
                    SpriteSheet.fillRect(graphics, barX + 1, hudOffsetX + 1, visibleStart - barX - 1, innerHeight);
                    SpriteSheet.fillRect(graphics, visibleStart + visibleWidth, hudOffsetX + 1, barX + powerGauge.widths[2] - (visibleStart + visibleWidth + 1), innerHeight);
                    final byte cursorWidth = powerGauge.widths[4];
                    powerGauge.drawFrame(graphics, 4, barCursorX - (cursorWidth + 1) / 2, hudOffsetX, 0);
                    if (Unit.chargeKind != 3 && (Unit.userUnit == null || Unit.userUnit.actionState != 4) || GameState.gameMode != 0 && GameState.subMode != 10) {
                        // Sweep the cursor back and forth along the bar
                        if ((barCursorX += barRising ? 9 : -9) >= barX + 110) {
                            barCursorX = barX + 110;
                            barRising = false;
                        } else if (barCursorX <= barX) {
                            barCursorX = barX;
                            barRising = true;
                        }
                    }
                }
                drawScoreboard();
                if (effectPending) {
                    // statusPanelHidden is set whenever an effect is pending and the player has no
                    // control or the mode is 5, even when the effect is not drawn this frame.
                    if (GameState.gameMode == 5 || !GameState.hasControl()) {
                        statusPanelHidden = true;
                    }
                    if (screenState == 4 && (GameState.gameMode == 5 || GameState.gameMode == 4 || GameState.gameMode == 7 || GameState.gameMode == 6 || GameState.gameMode == 3)) {
                        Actor.markerSprite.screenX = effectX;
                        Actor.markerSprite.screenY = effectY;
                        effectPending = false;
                        Actor.markerSprite.draw(graphics, viewX, viewY);
                        Actor.markerSprite.advanceFrame();
                    }
                }
                if (GameState.gameMode == 0 && showDirection) {
                    Actor.markerSprite.setAnimation(39, false);
                    Actor.markerSprite.screenX = targetWorldX;
                    Actor.markerSprite.screenY = targetWorldY;
                    Actor.markerSprite.draw(graphics, viewX, viewY);
                    Actor.markerSprite.advanceFrame();
                }
                graphics.setColor(16711680);
                if (!GameState.messageShown && matchKind == 6 && (GameState.gameMode == 0 || GameState.gameMode == 2 && GameState.subMode == 5 || GameState.gameMode == 1 || GameState.gameMode == 10)) {
                    int message;
                    if (levelCount < 2) {
                        message = 100;
                    } else {
                        message = 101;
                    }
                    drawMessageScreen(message, true);
                }
                break;
            }
            case 5: {
                transitionDone = false;
                reportHoldTicks = 0;
                inputLocked = false;

                try {
                    // channelVolumes[0] is reset to 7 on every loading frame, before the step runs.
                    channelVolumes[0] = 7;
                    switch (stateFrame) {
                        case 1: {
                            GameCanvas.releaseResources();
                            overlayImage = null;
                            panelImage = null;
                            matchFlags = null;
                            if (backgroundSprite == null) {
                                backgroundSprite = new SpriteSheet();
                                backgroundSprite.kind = 26;
                                backgroundSprite.load("/mbg");
                            }
                            break;
                        }
                        case 2: {
                            if (!firstLoad) {
                                System.gc();
                                Thread.sleep(50L);
                                // This holds step 2 for extra frames: stateFrame is pulled back
                                // while stepRepeats runs from 0 to 5, giving six repeats, and then
                                // stepRepeats is reset to 0 for the next use.
                                if (stepRepeats <= 5) {
                                    --stateFrame;
                                    ++stepRepeats;
                                } else {
                                    stepRepeats = 0;
                                }
                            }
                            if (!firstLoad) {
                                labelCache = null;
                                System.gc();
                                loadStringTable();
                            }
                            break;
                        }
                        case 3: {
                            imagePalettes = null;
                            imagePalettes = new int[4][256];
                            cupPixels = new byte[7][];
                            cupPalettes = new int[7][];
                            cupIndexBits = new int[7];
                            cupColorCounts = new int[7];
                            break;
                        }
                        case 4:
                        case 9:
                        case 13:
                        case 15:
                        case 19:
                        case 21:
                            break;
                        // The default label sits mid-switch, but it only catches step numbers that
                        // have no label of their own. Cases 7 and later still match directly.
                        case 5: {
                            if (firstLoad) {
                                GameState.advance();
                                new GameState().reset();
                            }
                            syncRedCards(false, competitionType, competition);
                        }
                        // falls through
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                        case 7: {
                            System.gc();
                            Thread.sleep(50L);
                            loadTeamDb();
                            break;
                        }
                        case 11: {
                            flagStrip = Image.createImage(getLabel(555));
                            break;
                        }
                        case 23: {
                            loadImage(getLabel(558), 0);
                            statusIcons = loadImage(getLabel(561), 0);
                            break;
                        }
                        case 25: {
                            imagePalettes = null;
                            break;
                        }
                        case 27: {
                            final byte[] tempBuffer = new byte[900];
                            readResource("/a", tempBuffer);
                            loadChunk(tempBuffer, 0);
                            loadChunk(tempBuffer, 1);
                            break;
                        }
                        case 29: {
                            matchKind = 0;
                            GameState.stage = 11;
                            GameState.cardsLocked = false;
                            GameState.cardsHidden = false;
                            GameState.showHud = true;
                            GameState.pausePending = false;
                            GameState.resumePending = false;
                            break;
                        }
                        case 31: {
                            pausedInMatch = false;
                            if (gamePaused) {
                                gamePaused = false;
                                GameCanvas.playSound(12);
                            }
                            // When firstLoad is set, this step returns to state 2 and frees the
                            // splash sheet and the loading actor instead of starting a match.
                            if (firstLoad) {
                                GameCanvas.setState(2);
                                changeState(nextScreen);
                                splashSheet.release();
                                splashSheet = null;
                                GameCanvas.playSound(12);
                                firstLoad = false;
                                backgroundImage = null;
                                if (loadingActor != null) {
                                    loadingActor.spriteSheet.release();
                                    loadingActor = null;
                                }
                                System.gc();
                                break;
                            }
                            // Both teams are assumed to have 11 units each once the player's first
                            // unit exists. Every unit's waitTicks is cleared before play resumes.
                            if (GameState.home != null && GameState.home.units[0] != null) {
                                for (int k = 0; k < 11; ++k) {
                                    final Unit homeUnit = GameState.home.units[k];
                                    final Unit awayUnit = GameState.away.units[k];
                                    awayUnit.waitTicks = 0;
                                    homeUnit.waitTicks = 0;
                                }
                            }
                            GameCanvas.setState(2);
                            changeState(nextScreen);
                            levelCount = 0;
                            menuItemCount = 0;
                            matchLengthIndex = 0;
                            menuCursor = 0;
                            break;
                        }
                    }
                    if (firstLoad) {
                        ++activeFrames;
                    }
                    if (gamePaused) {
                        ++paintTicks;
                    }
                } catch (Exception ex5) {
                }
                // Nothing is drawn on the frame where stateFrame is 0.
                if (stateFrame != 0) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    if (firstLoad) {
                        drawLoadingBar();
                        break;
                    }
                    if (gamePaused) {
                        fillScreen(13488317);
                        drawStatusLine();
                        break;
                    }

                    if (flashRequested) {
                        fillScreen(13488317);
                        flashRequested = false;
                    }
                    fillScreen(0);
                    if (GameCanvas.nextScreen == 106) {
                        drawBackdrop(false, false);
                    }
                    drawString(graphics, getLabel(319), 160, 210, 2, 18, 0);
                    if (stateFrame != 0) {
                        drawProgressBar(87, 220, 146, stateFrame, 30);
                    }
                    graphics.setColor(15658734);
                    SpriteSheet.drawRect(graphics, 87, 220, 146, 4);
                }
                break;
            }
            case 6: {
                // The current song is stopped unless it is a music track that is still playing.
                if (!isMusicType(currentSound) || !isPlaying()) {
                    try {
                        stopSound();
                    } catch (Exception ex6) {
                    }
                }

                try {
                    resetInput();
                    switch (stateFrame) {
                        case 1: {
                            if (backgroundSprite != null) {
                                backgroundSprite.release();
                                backgroundSprite = null;
                            }
                            if (splashSheet != null) {
                                splashSheet.release();
                                splashSheet = null;
                            }
                            matchesLoaded++;
                            Unit.combo = 0;
                            dimmed = false;
                            lineupPrompt = false;

                            // A stadium of 6 means no level has been chosen yet, so a random
                            // one from 0..5 is drawn here.
                            if (stadium == 6) {
                                stadium = randomRange(0, 5);
                            }
                            // weather selects the frame effect: 1 runs the snow particles and 2
                            // the rain. It is forced to 0 when matchKind is 2, and the random pick
                            // applies only once at least 4 matches have been loaded.
                            if (GameCanvas.matchKind == 2) {
                                GameCanvas.weather = 0;
                            } else if (GameCanvas.weather == 3) {
                                if (matchesLoaded < 4) {
                                    GameCanvas.weather = 0;
                                } else {
                                    final int roll = randomRange(0, 9);
                                    // A roll of 1 gives weather 1. Rolls of 0 or 5 give 2.
                                    // Anything else gives 0 and also clears ballPalette.
                                    if ((GameCanvas.weather = (roll == 1) ? 1 : ((roll % 5 == 0) ? 2 : 0)) == 0) {
                                        GameCanvas.ballPalette = 0;
                                    }
                                }
                            }
                            // A ballPalette of 5 is replaced by 0 or by a random value from
                            // 0..4.
                            if (GameCanvas.ballPalette == 5) {
                                GameCanvas.ballPalette = ((randomRange(0, 1) == 0) ? 0 : randomRange(0, 4));
                            }
                            buildMatchFlags();
                            if (GameCanvas.competitionType == 0) {
                                GameCanvas.matchTeamNames[0] = GameCanvas.teamNames[GameCanvas.matchTeams[0]];
                                GameCanvas.matchTeamNames[1] = GameCanvas.teamNames[GameCanvas.matchTeams[1]];
                            } else {
                                GameCanvas.matchTeamNames[0] = GameCanvas.teamNames[GameCanvas.slotTeams[GameCanvas.matchTeams[0]]];
                                GameCanvas.matchTeamNames[1] = GameCanvas.teamNames[GameCanvas.slotTeams[GameCanvas.matchTeams[1]]];
                            }
                            randomRange2 = randomRange(1, 5);
                            // spriteHeight is drawn from 20..30, 0..5 or 6..19, depending on
                            // whether weather is 0, 1 or something else.
                            GameCanvas.spriteHeight = ((GameCanvas.weather == 0) ? randomRange(20, 30) : ((GameCanvas.weather == 1) ? randomRange(0, 5) : randomRange(6, 19)));
                            GameCanvas.releaseResources();
                            // Frame images of set 0 from index 75 upward are dropped to free
                            // memory before the match assets load.
                            for (int i = 75; i < Actor.menuSprite.spriteSheet.frameImages[0].length; ++i) {
                                Actor.menuSprite.spriteSheet.frameImages[0][i] = null;
                            }
                            initParticles();
                            GameCanvas.formationIndex = GameState.home.formation;
                            GameCanvas.awayFormation = GameState.away.formation;
                            GameState.away.setFormation(GameCanvas.awayFormation);
                            break;
                        }
                        case 2: {
                            cacheLabels();
                            break;
                        }
                        case 3: {
                            final Image image = Image.createImage(256, 336);
                            mapBuffer = image;
                            mapBufferGraphics = image.getGraphics();
                            break;
                        }
                        case 5: {
                            System.gc();
                            Thread.sleep(50L);
                            // This holds step 5 for six extra frames in the same way as the other
                            // loader, using stepRepeats as the repeat counter.
                            if (stepRepeats <= 5) {
                                --stateFrame;
                                ++stepRepeats;
                                break;
                            }
                            stepRepeats = 0;
                            break;
                        }
                        case 6:
                        case 7:
                        case 11:
                        case 31: {
                            break;
                        }
                        case 9: {
                            if (layerSheets[1] == null) {
                                layerSheets[1] = new SpriteSheet();
                            }
                            int sheetWidth;
                            if (stadiumFiles[stadium] == "/o1") {
                                layerSheets[1].kind = 22;
                                sheetWidth = 320;
                            } else {
                                layerSheets[1].kind = 23;
                                sheetWidth = 352;
                            }
                            layerSheets[1].load(useAltStadium ? altStadiumFiles[stadium] : stadiumFiles[stadium]);
                            layerSheets[1].setPalette(stadiumPalettes[stadium * 3 + 2]);
                            // The overlay column count is the sheet width in 16-pixel tiles: 20
                            // for the 320-wide sheet and 22 for the 352-wide one.
                            layerColumns[1] = sheetWidth / 16;
                            break;
                        }
                        case 10: {
                            // weatherPhase starts at -1 (idle, 2 particles) or at 1 (holding
                            // the random 40..60 peak).
                            weatherPhase = ((randomRange(0, 9) < 5) ? (-1) : 1);
                            peakParticles = randomRange(40, 60);
                            weatherParticles = ((weatherPhase == -1) ? 2 : peakParticles);
                            break;
                        }
                        case 13: {
                            SpriteSheet.instances[1].load("/g");
                            if (GameCanvas.goalPalette == 4) {
                                GameCanvas.goalPalette = randomRange(0, 3);
                            }
                            SpriteSheet.instances[3].load("/g1");
                            Actor.rightGoal.setAnimation(1, true);
                            Actor.leftGoal.setAnimation(0, true);
                            SpriteSheet.instances[15].load("/r");
                            SpriteSheet.instances[16].load("/c");
                            if (pitchLayouts[stadium] == 1) {
                                SpriteSheet.instances[14].load("/t3");
                            }
                            SpriteSheet.instances[11].load("/t1");

                            // Objects of the kinds whose tilesets were just reloaded get their
                            // current frame set again, so that they use the new images.
                            for (int k = 0; k < Actor.objectCount; ++k) {
                                if (Actor.objectsById[k].kind == 3 || Actor.objectsById[k].kind == 1 || Actor.objectsById[k].kind == 15 || Actor.objectsById[k].kind == 16 || Actor.objectsById[k].kind == 14) {
                                    Actor.objectsById[k].setAnimation(Actor.objectsById[k].animationId, true);
                                }
                            }
                            break;
                        }
                        case 15: {
                            if (powerGauge == null) {
                                powerGauge = new SpriteSheet();
                            }
                            powerGauge.kind = 50;
                            powerGauge.load("/m7");
                            if (layerSheets[0] == null) {
                                layerSheets[0] = new SpriteSheet();
                            }
                            layerSheets[0].kind = 21;
                            layerSheets[0].load("/po");
                            // The palette index comes from the stadium's entry in stadiumPalettes,
                            // moved 6 entries further on when weather is 2.
                            layerSheets[0].setPalette(stadiumPalettes[stadium * 3 + 1] + (weather == 2 ? 6 : 0));
                            layerColumns[0] = 8;
                            break;
                        }
                        case 17: {
                            replayRing = new short[2580];
                            SpriteSheet.instances[1].allocateImages();
                            // Shared frame 77 is taken from the frame set picked by
                            // ballPalette.
                            SpriteSheet.images[77] = SpriteSheet.instances[2].frameImages[ballPalette][0];
                            break;
                        }
                        case 19: {
                            // The picture is decoded only when matchKind is 0, 3 or 6. In any
                            // other state this step does nothing.
                            if (matchKind != 0 && matchKind != 3 && matchKind != 6) {
                                break;
                            }

                            final String src = "/t";
                            // The header layout is 8 skipped bytes, a little-endian 16-bit width
                            // and height, 10 skipped bytes, one ignored byte, and then the colour
                            // count. Palette entries follow as little-endian 32-bit values.
                            DataInputStream dis = new DataInputStream(src.getClass().getResourceAsStream(src));
                            dis.skipBytes(8);
                            int imageWidth = readLittleEndian16(dis);
                            int imageHeight = readLittleEndian16(dis);
                            dis.skipBytes(10);
                            dis.readUnsignedByte();
                            int colorCount = dis.readUnsignedByte();

                            // Bits needed for one palette index
                            int remaining = (colorCount - 1);
                            int indexRange = 1;
                            int bits = 0;

                            while (remaining != 0) {
                                remaining >>= 1;
                                indexRange <<= 1;
                                bits++;
                            }
                            int bitsPerColor = bits;
                            int colorMask = indexRange - 1;

                            // Read palette
                            int maxIntensity = 0;
                            int[] tempColors = new int[colorCount];
                            for (int i = 0; i < colorCount; i++) {
                                final int clut = readLittleEndian32(dis);
                                int intensity;
                                // A zero top byte marks the entry transparent (-1). Otherwise bits
                                // 8 to 15 of the entry are kept as its intensity, and the largest
                                // intensity is tracked for scaling.
                                if ((clut & 0xFF000000) == 0) {
                                    intensity = -1;
                                } else {
                                    intensity = 0xFF & (clut >> 8);
                                    if (maxIntensity < intensity) {
                                        maxIntensity = intensity;
                                    }
                                }
                                tempColors[i] = intensity;
                            }

                            // Build colours
                            shadeLevels = new int[colorCount];
                            for (int i = 0; i < colorCount; i++) {
                                if (tempColors[i] == -1) {
                                    shadeLevels[i] = -1;
                                } else {
                                    // Intensities are scaled so that the brightest entry becomes
                                    // 256. With maxIntensity 200, an entry of 100 becomes 100 *
                                    // 256 / 200 = 128.
                                    shadeLevels[i] = (tempColors[i] << 8) / maxIntensity;
                                }
                            }
                            dis.skipBytes(4);

                            // Run-length coded pixels: the high bits hold the repeat count
                            int j = 0;
                            int dataSize = imageWidth * imageHeight;
                            tileShades = new int[dataSize];
                            // Runs are read until width * height pixels have been filled.
                            while (j < dataSize) {
                                int readByte = dis.readUnsignedByte() & 0xff;
                                int runLength = readByte >> bitsPerColor;
                                // The inner loop writes runLength + 1 copies, because it stops
                                // only once the counter has gone below zero. With 3 bits per
                                // colour, byte 0x1B gives runLength 3 and colour 3, so four pixels
                                // of colour 3 are written.
                                do {
                                    if (runLength-- < 0) {
                                        break;
                                    }
                                    tileShades[j++] = readByte & colorMask;
                                } while (true);
                            }

                            dis.close();
                            final int[][] instruction = new int[8][];

                            instruction[0] = new int[3];
                            instruction[0][0] = 0;
                            instruction[0][1] = 0;
                            instruction[0][2] = 1;

                            // The array holds 297 entries: 14 * 21 = 294 pixels of a 14x21 block
                            // read from background, followed by its width, height and a 1. Entries
                            // 0, 2, 4 and 6 carry only the three trailing fields, and entries 3
                            // and 7 stay null.
                            instruction[1] = new int[297];
                            instruction[1][294] = 14;
                            instruction[1][295] = 21;
                            instruction[1][296] = 1;
                            matchFlags.getRGB(instruction[1], 0, 14, 0, 0, 14, 21);

                            instruction[2] = new int[3];
                            instruction[2][0] = 0;
                            instruction[2][1] = 0;
                            instruction[2][2] = 1;

                            instruction[4] = new int[3];
                            instruction[4][0] = 0;
                            instruction[4][1] = 0;
                            instruction[4][2] = 1;

                            instruction[5] = new int[297];
                            instruction[5][294] = 14;
                            instruction[5][295] = 21;
                            instruction[5][296] = 1;
                            // This reads the block starting at x = 14, the right half of the
                            // 28-pixel-wide strip whose left half went into entry 1.
                            matchFlags.getRGB(instruction[5], 0, 14, 14, 0, 14, 21);

                            instruction[6] = new int[3];
                            instruction[6][0] = 0;
                            instruction[6][1] = 0;
                            instruction[6][2] = 1;

                            buildTileImages(instruction);
                            startPictureCycle(0, 2);
                            break;
                        }
                        case 21: {
                            barImage = loadImage("/m4", 0);
                            break;
                        }
                        case 23: {
                            overlayImage = loadImage("/m2", 0);
                            break;
                        }
                        case 25: {
                            loadLevelFile(pitchMapFiles[stadium]);
                            layerTiles[0] = readEntry(pitchMapChunks[stadium]);
                            layerTransforms[0] = readEntry(pitchMapChunks[stadium] + 2);
                            closeResource();

                            loadLevelFile(stadiumMapFiles[stadium]);
                            layerTiles[1] = readEntry(stadiumMapChunks[stadium]);
                            layerTransforms[1] = readEntry(stadiumMapChunks[stadium] + 2);
                            closeResource();

                            drawnClockSecond = 0x9ff;
                            addedMinutes = 0x2cf;
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                        case 27: {
                            cursorImage = loadImage("/ma", 0);
                            fixtureCount = lastImageWidth;
                            fadeStep = lastImageHeight;
                            break;
                        }
                        case 29: {
                            arrowImage = loadImage("/m3", 0);
                            break;
                        }
                        case 35: {
                            statusIcons = loadImage("/mb", 0);
                            break;
                        }
                        case 37: {
                            // Small offscreen images are drawn once here. backImage gets a fill
                            // with a black rule along its bottom and right edges (y 85 and x 29).
                            bannerImage = Image.createImage(28, 42);
                            backImage = Image.createImage(30, 86);
                            timerImage = Image.createImage(14, 89);

                            bannerGraphics = bannerImage.getGraphics();
                            backImageGraphics = backImage.getGraphics();
                            backImageGraphics.setClip(0, 0, 30, 86);
                            backImageGraphics.setColor(1369854);
                            backImageGraphics.fillRect(0, 0, 30, 86);
                            backImageGraphics.setColor(0);
                            backImageGraphics.drawLine(0, 85, 29, 85);
                            backImageGraphics.drawLine(29, 0, 29, 85);

                            timerGraphics = timerImage.getGraphics();
                            timerGraphics.setClip(0, 0, 14, 89);
                            timerGraphics.setColor(14745636);
                            timerGraphics.fillRect(0, 0, 14, 89);
                            bannerGraphics.setClip(0, 0, 28, 42);
                            fillGradientRect(bannerGraphics, 0, 268, 42, 28, 0, 1846243, 1);
                            drawFrame(bannerGraphics, 0, 268, 42, 14);
                            fillGradientRect(bannerGraphics, 0, 0, 42, 28, 0, 1846243, 1);
                            drawFrame(bannerGraphics, 0, 0, 42, 14);
                            break;
                        }
                        case 39: {
                            // The tutorial starts automatically only for the first match
                            // (no match played yet), and only if the cheat, trainingMatch and
                            // tutorialStarted are all off.
                            if (matchesPlayed < 1 && competitionType == 0 && !quickMatch && matchKind == 0 && !trainingMatch && !tutorialStarted) {
                                GameState.stage = 2;
                                matchKind = 6;
                                GameState.tutorialIndex = matchesPlayed;
                                matchesPlayed++;
                                syncGame(true);
                                tutorialStarted = true;
                            }
                            // With the cheat on, the match starts at once in state 3. Otherwise
                            // the game waits in state 10.
                            if (quickMatch) {
                                matchKind = 0;
                                setState(3);
                            } else {
                                setState(10);
                            }
                            // After the increment at the end of paint, stateFrame is 39 again.
                            stateFrame = 38;
                            break;
                        }
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                    }
                } catch (Exception ex7) {
                }
                drawLoadingScreen();
                break;
            }
            case 8: {
                splashSheet.setPalette(0);
                splashSheet.drawPart(graphics, 0, 124, 47, 0, 0, 0);
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                graphics.setColor(3355443);
                SpriteSheet.fillRect(graphics, 0, 240 - fontHeights[2] - 19 + ascents[2] - 2, 320, 16);
                // The prompt blinks at the same 5-on, 5-off rate as in play.
                if (stateFrame % 10 < 5) {
                    drawString(graphics, getLabel(347), 160, 212, 2, 2, 0);
                }
                // Key bit 256 leaves this screen. The splash sheet is released and input is reset, so
                // the press does not carry into the next state.
                if (isPressed(256)) {
                    setState(2);
                    changeState(nextScreen);
                    splashSheet.release();
                    splashSheet = null;
                    resetInput();
                }
                break;
            }
            case 10: {
                if (isPressed(256)) {
                    GameCanvas.playSound(3);
                    blockTable = null;
                    GameCanvas.setState(3);
                    System.currentTimeMillis();
                }
                drawLoadingScreen();
                if (stateFrame % 10 < 5) {
                    GameCanvas.drawString(graphics, getLabel(347), 160, 222, 2, 2, 0);
                }
                break;
            }
            case 11: {
                fillScreen(0);
                // The message is shown up to frame 36 of this state, after which the game moves on
                // to state 13.
                if (stateFrame <= 36) {
                    drawWrappedText(splitLines(getLabel(490), 280), 160, 100, 9, 1, 2, 0, -1);
                    break;
                }
                if (stateFrame > 36) {
                    GameCanvas.setState(13);
                    checkedA = true;
                    checkedB = true;
                }
                break;
            }
            case 12: {
                GameCanvas.setState(13);
                backgroundImage = null;
                System.gc();
                break;
            }
            case 13: {
                try {
                    switch (stateFrame) {
                        case 1: {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException ex8) {
                            }
                            // One sheet is loaded per frame. stateFrame stays at 1 until loadSheet
                            // has run for 0..21, then it is set to 24 so that step 25 runs on the
                            // next frame.
                            if (nextSheetSlot < 22) {
                                --stateFrame;
                                loadSheet(nextSheetSlot++);
                                break;
                            }
                            relinkActorSheets();
                            nextSheetSlot = 0;
                            stateFrame = 24;
                            break;
                        }
                        case 25: {
                            final byte[] tempBuffer = new byte[900];
                            readResource("/a", tempBuffer);
                            loadChunk(tempBuffer, 2);
                            loadChunk(tempBuffer, 3);
                            loadChunk(tempBuffer, 4);
                            loadChunk(tempBuffer, 5);
                            loadChunk(tempBuffer, 6);
                            loadChunk(tempBuffer, 7);
                            loadChunk(tempBuffer, 8);
                            lineup = new byte[32];
                            currentSlots = new byte[32];
                            substitutions = new byte[12];
                            // Both halves of each 32-entry slot table hold 0..15 in order. All 12
                            // swap slots start empty (-1).
                            for (byte index = 0; index < 16; index++) {
                                lineup[index + 16] = index;
                                currentSlots[index + 16] = index;
                                currentSlots[index] = index;
                                lineup[index] = index;
                            }
                            for (byte index = 0; index < 6; index++) {
                                substitutions[index + 6] = -1;
                                substitutions[index] = -1;
                            }
                            break;
                        }
                        case 27: {
                            if (splashSheet == null) {
                                splashSheet = new SpriteSheet();
                            }
                            splashSheet.kind = 25;
                            splashSheet.load(getLabel(565));
                            syncGame(false);
                            resetTactics();
                            pickCount = 1;
                            replayCount = 0;
                            stadium = 6;
                            weather = 0;
                            kitAccents = 2;
                            goalPalette = 4;
                            replayCount = 0;
                            ballPalette = 0;
                            extraTimeSetting = 0;
                            hasOption = true;
                            enableFollowAfterPan(false);
                            enableShotTrail(false);
                            enableHints(false);
                            break;
                        }
                        case 29: {
                            GameCanvas.setState(5);
                            menuCursor = 1;
                            break;
                        }
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                    }
                    if (firstLoad) {
                        ++activeFrames;
                    }
                } catch (Exception ex9) {
                }
                drawLoadingBar();
                checkedA = true;
                checkedB = true;
                break;
            }
            case 14: {
                try {
                    switch (stateFrame) {
                        case 1: {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException ex10) {
                            }
                            // Sheets are loaded one per frame in the same way as state 13, then
                            // execution jumps to step 25.
                            if (nextSheetSlot < 22) {
                                --stateFrame;
                                loadSheet(nextSheetSlot++);
                                break;
                            }
                            relinkActorSheets();
                            nextSheetSlot = 0;
                            stateFrame = 24;
                            break;
                        }
                        case 25: {
                            nextScreen = 101;
                            GameCanvas.setState(5);
                            changeState(101);
                            break;
                        }
                        default: {
                            System.gc();
                            Thread.sleep(50L);
                            break;
                        }
                    }
                    ++paintTicks;
                } catch (Exception ex11) {
                }
                drawStatusLine();
                break;
            }
            default:
                break;
        }
        // Any frame that ends in state 3 is blanked, including frames where state 3 was entered
        // during this paint.
        if (screenState == 3) {
            fillScreen(0);
        }
        // Every state's step counter advances here, once per paint. The loading states do one step
        // per frame, keyed on stateFrame, and hold a step by decrementing stateFrame before this
        // line.
        stateFrame++;
        // While pausedInMatch is set, every unit on both teams, 11 per side, gains one fade tick per
        // frame.
        if (pausedInMatch) {
            for (int i = 0; i < 11; ++i) {
                GameState.home.units[i].invulnUntil += 1L;
                GameState.away.units[i].invulnUntil += 1L;
            }
        }
        // The guard is cleared before handlePointer and resetPointer, so it cannot block a paint
        // that those calls lead to.
        GameCanvas.painting = false;
        handlePointer();
        resetPointer();
    }


    private static void drawStatusLine() {
        fillScreen(0xCDD0BD);
        // With no ticks only the background fill is drawn.
        if (paintTicks == 0) {
            return;
        }
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        if (flashRequested) {
            fillScreen(0xCDD0BD);
            flashRequested = false;
        }
        drawWhitePanel(19, 99, 282, 42);
        drawString(graphics, getLabel(319), 160, 114, 2, 18, 0);
        if (paintTicks != 0) {
            drawProgressBar(87, 128, 146, paintTicks, 104);
        }
    }

    private static void releaseResources() {
        try {
            int i;
            for (i = 0; i < 2; i++) {
                layerSheets[i] = null;
                layerTiles[i] = null;
                layerTransforms[i] = null;
            }
            cupPixels = null;
            cupPalettes = null;
            cupColorCounts = null;
            cupIndexBits = null;

            if (SpriteSheet.instances[1] != null) {
                SpriteSheet.instances[1].release();
            }

            if (SpriteSheet.instances[3] != null) {
                SpriteSheet.instances[3].release();
            }

            if (SpriteSheet.instances[15] != null) {
                SpriteSheet.instances[15].release();
            }

            if (SpriteSheet.instances[16] != null) {
                SpriteSheet.instances[16].release();
            }

            if (SpriteSheet.instances[11] != null) {
                SpriteSheet.instances[11].release();
            }

            if (SpriteSheet.instances[14] != null) {
                SpriteSheet.instances[14].release();
            }

            if (powerGauge != null) {
                powerGauge.release();
            }

            SpriteSheet.images = null;

            tileImages = null;

            teamGrid = null;
            cursorImage = null;
            arrowImage = null;
            flagStrip = null;
            statusIcons = null;

            barImage = null;

            flagGraphics = null;

            backImage = null;
            bannerImage = null;
            mapBuffer = null;
            mapBufferGraphics = null;

            bannerImage = null;
            timerImage = null;
            timerGraphics = null;
            bannerGraphics = null;

            backImage = null;
            backImageGraphics = null;

            teamDb = null;
            replayRing = null;

            emptyText = null;
            hintText = null;
            message = null;
            for (i = 0; i < 8; i++) {
                tilePictures[i] = null;
            }

            System.gc();
            Thread.sleep(50);
        } catch (Exception ignored) {
        }
    }

    private static void cacheLabels() {
        try {
            // Ids in cachedLabelIds must be below 870. Ids not in the table stay null here.
            labelCache = new byte[870][];
            int i;
            for (i = 0; i < cachedLabelIds.length; i++) {
                int id = cachedLabelIds[i];
                int length = labelOffsets[id + 1] - labelOffsets[id];
                labelCache[id] = new byte[length];
                System.arraycopy(labelBytes, labelOffsets[id], labelCache[id], 0, length);
            }
            // The shared buffers are dropped only after every listed string has been copied. From
            // here on, getLabel can only answer from the cache.
            labelBytes = null;
            labelOffsets = null;
            System.gc();
        } catch (Exception ignored) {
        }
    }

    private static void drawTrophy(int palette) {
        // The actor and its sheet are built once and reused until something replaces trophy
        // with a different kind.
        if (trophy == null || trophy.kind != 20) {
            trophy = new Actor();
            trophy.kind = 20;
            trophy.spriteSheet = new SpriteSheet();
            trophy.spriteSheet.kind = 20;
            trophy.spriteSheet.load(getLabel(563));
        }
        if (palette == 0) {
            trophy.setAnimation(1, false);
            trophy.advanceFrame();
        } else {
            trophy.setAnimation(0, true);
        }
        trophy.spriteSheet.drawAt(graphics, 160, 90, false, false, trophy.spriteId, palette);
    }

    private static Image loadImage(String path, int variant) {
        try {
            int paletteIndex = 0;
            // The String class serves only as a loader, so the path must be absolute from the
            // resource root.
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));

            // After the first 8 bytes come width and height, both little endian, followed by 10
            // more bytes that are skipped.
            stream.skipBytes(8);
            int width = readLittleEndian16(stream);
            int height = readLittleEndian16(stream);
            stream.skipBytes(10);
            int[] pixels = new int[height * width];
            int paletteCount = stream.readUnsignedByte();
            int colorCount = stream.readUnsignedByte();

            // number of bits a colour index takes, and the mask selecting them
            int remaining = colorCount - 1;
            int mask = 1;
            int indexBits = 0;
            while (remaining != 0) {
                remaining >>= 1;
                mask <<= 1;
                indexBits++;
            }
            // For 16 colours this gives indexBits 4 and mask 15. Five colours give 3 bits and mask
            // 7. A single colour gives 0 bits and mask 0.
            mask--;

            // In state 5 the previous map is reused as it stands. It must already have
            // paletteCount rows of at least colorCount entries.
            if (screenState != 5) {
                imagePalettes = null;
                imagePalettes = new int[paletteCount][];
            }

            if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                // The fifth character is a digit starting at '1', so "cup1" fills slot 0 and
                // "cup2" fills slot 1.
                int cup = path.charAt(4) - 49;
                cupPalettes[cup] = new int[paletteCount * colorCount];
                cupColorCounts[cup] = colorCount;
            }

            for (int p = 0; p < paletteCount; p++) {
                if (screenState != 5) {
                    imagePalettes[p] = new int[colorCount];
                }

                for (int c = 0; c < colorCount; c++) {
                    int color;
                    // fully transparent entries become 0
                    if (((color = readLittleEndian32(stream)) & 0xFF000000) == 0) {
                        color = 0;
                    }

                    imagePalettes[p][c] = color;
                    if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                        cupPalettes[path.charAt(4) - 49][p * colorCount + c] = color;
                    }
                }
            }

            int encoding = readLittleEndian16(stream);
            int dataLength = readLittleEndian16(stream);
            // Cup images keep only their palette and raw packed data, and no Image is returned.
            // lastImageWidth and lastImageHeight keep their previous values.
            if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                int cup = path.charAt(4) - 49;
                cupIndexBits[cup] = indexBits;
                cupPixels[cup] = new byte[dataLength];
                stream.readFully(cupPixels[cup]);
                stream.close();
                return null;
            }

            int pos = 0;
            int total = width * height;
            if (encoding == 25840) {
                // low bits: colour index, high bits: run length minus one
                while (pos < total) {
                    // Example with indexBits 4: byte 0x35 selects colour 5 and writes 3 + 1 = 4
                    // pixels, so every byte writes at least one pixel.
                    int packed = stream.readUnsignedByte() & 0xff;
                    int color = imagePalettes[paletteIndex][packed & mask];
                    // Runs are not limited to the remaining pixel count. The stream must end
                    // exactly at width * height pixels, or the write fails and the caller gets the
                    // rethrown error.
                    for (int run = packed >> indexBits; run >= 0; run--) {
                        pixels[pos++] = color;
                    }
                }
            } else if (encoding == 10225) {
                // codes above 127 repeat the following colour (code - 128) times
                while (pos < total) {
                    int code = stream.readUnsignedByte() & 0xff;
                    if (code > 127) {
                        int color = imagePalettes[paletteIndex][stream.readUnsignedByte() & 0xff];
                        // Code 130 writes the colour twice. Code 128 still consumes the colour
                        // byte but writes nothing.
                        for (int run = code - 128; run > 0; run--) {
                            pixels[pos++] = color;
                        }
                    } else {
                        pixels[pos++] = imagePalettes[paletteIndex][code];
                    }
                }
            } else if (encoding == 22258) {
                // codes above 127 are followed by (code - 128) literal colours,
                // others repeat the following colour code times
                while (pos < total) {
                    int code = stream.readUnsignedByte() & 0xff;
                    if (code > 127) {
                        for (int run = code - 128; run > 0; run--) {
                            pixels[pos++] = imagePalettes[paletteIndex][stream.readUnsignedByte() & 0xff];
                        }
                    } else {
                        int color = imagePalettes[paletteIndex][stream.readUnsignedByte() & 0xff];
                        for (int run = code; run > 0; run--) {
                            pixels[pos++] = color;
                        }
                    }
                }
            }

            // In states 5 and 6 the palette map stays in place for later lookups; otherwise it is
            // dropped once the pixels are decoded.
            if (screenState != 5 && screenState != 6) {
                imagePalettes = null;
            }

            stream.close();
            lastImageWidth = width;
            lastImageHeight = height;
            Image image = Image.createRGBImage(pixels, width, height, true);
            System.gc();
            return image;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static void loadStringTable() throws IOException {
        String name = "/o";
        DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
        // The first byte of the resource is skipped before the string count.
        stream.readByte();

        int size = readLittleEndian32(stream);
        // Entry 0 stays 0, and entry i + 1 holds the end offset of string i. The length of string
        // i is therefore labelOffsets[i + 1] - labelOffsets[i].
        labelOffsets = new int[size + 1];
        int index = 1;

        for (; index < size + 1; ++index) {
            labelOffsets[index] = readLittleEndian32(stream);
        }

        labelBytes = new byte[labelOffsets[size]];
        stream.readFully(labelBytes, 0, labelBytes.length);
        stream.close();
    }

    public static String getLabel(int id) {
        try {
            if (labelCache != null) {
                if (labelCache[id] != null) {
                    return new String(labelCache[id], "UTF-8");
                }
                // Once the cache exists, an id outside cachedLabelIds yields "MIS:" followed by
                // the id and never reaches the freed buffers.
                return new StringBuffer().append("MIS:").append(id).toString();
            }
            int length;
            // A zero-length entry and any failure, such as an id past the table, both give null.
            if ((length = labelOffsets[id + 1] - labelOffsets[id]) == 0) {
                return null;
            }
            return new String(labelBytes, labelOffsets[id], length, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static void loadSheet(int slot) {
        if (slot == 20) {
            return;
        }
        if (SpriteSheet.instances == null) {
            SpriteSheet.instances = new SpriteSheet[25];
        }
        if (!gamePaused && !startingUp) {
            // Label ids 533, 547, 548 and 549 are sheet slots 5, 19, 20 and 21. They are loaded
            // only while paused or during the start-up load.
            if (slot + 528 == 533 || slot + 528 == 547 || slot + 528 == 548
                    || slot + 528 == 549) {
                return;
            }
        }
        if (gamePaused && slot + 528 == 549) {
            return;
        }
        (SpriteSheet.instances[slot] = new SpriteSheet()).kind = slot;
        // Slots 3, 1, 15, 16, 14 and 11 receive an empty sheet with no load. These are the same
        // slots released in releaseResources.
        if (slot + 528 == 531 || slot + 528 == 529
                || slot + 528 == 543 || slot + 528 == 544
                || slot + 528 == 542 || slot + 528 == 539) {
            return;
        } else {
            SpriteSheet.instances[slot].load(getLabel(slot + 528));
            if (slot >= 19 && slot != 17 && slot != 18) {
                // Slot 19 maps to index 0 and slot 21 to index 2. Only index 2 gets 3 extra
                // pixels, so ascents[2] is 3 and the others are 0.
                fontHeights[slot - 22 + 3] = (byte) (SpriteSheet.instances[slot].heights[0] + (slot - 22 + 3 == 2 ? 3 : 0));
                ascents[slot - 22 + 3] = (byte) (fontHeights[slot - 22 + 3] - SpriteSheet.instances[slot].heights[0]);
            }
        }
    }

    private static void relinkActorSheets() {
        // Three rows of fontHeights[2] plus 6. With a height of 12 this gives 42.
        boxHeight = (fontHeights[2] * 3) + 6;
        int i = 0;

        for (; i < Actor.objectCount; ++i) {
            // Each actor must be relinked after loadSheet, because that method replaces SpriteSheet
            // slots with new sheets. Kinds 1, 3, 14, 15, 16 and 20 are relinked without restarting
            // their animation.
            Actor.objectsById[i].spriteSheet = SpriteSheet.instances[Actor.objectsById[i].kind];
            if (Actor.objectsById[i].kind != 3 && Actor.objectsById[i].kind != 1 && Actor.objectsById[i].kind != 15 && Actor.objectsById[i].kind != 16 && Actor.objectsById[i].kind != 14 && Actor.objectsById[i].kind != 20) {
                Actor.objectsById[i].setAnimation(Actor.objectsById[i].animationId, true);
            }
        }
    }

    private static void loadChunk(byte[] data, int chunk) {
        // header: chunk count, then the offset of each chunk after the first
        int offset = 2 + (readShort(data, 0) << 1);
        if (chunk != 0) {
            offset += readShort(data, 2 + (chunk - 1 << 1));
        }

        byte count;
        int size;
        int j;
        byte[] bytes;
        int i;
        if (chunk == 0) {
            // Counts and sizes are signed bytes, so each must be between 0 and 127.
            count = data[offset++];
            blockTable = new byte[count][][];

            for (i = 0; i < count; ++i) {
                byte rows = data[offset++];
                blockTable[i] = new byte[rows][];

                for (j = 0; j < rows; j++) {
                    blockTable[i][j] = new byte[8];
                    System.arraycopy(data, offset, blockTable[i][j], 0, 8);
                    offset += 8;
                }
            }
        } else if (chunk == 1) {
            count = data[offset++];
            teamGrid = new byte[count][];

            for (i = 0; i < count; ++i) {
                size = data[offset++];
                teamGrid[i] = new byte[size];
                System.arraycopy(data, offset, teamGrid[i], 0, size);
                offset += size;
            }
        } else if (chunk >= 2 && chunk <= 7) {
            count = data[offset++];
            bytes = new byte[count];
            System.arraycopy(data, offset, bytes, 0, count);
            if (chunk == 2) {
                teamStatIndexes = bytes;
            } else if (chunk == 3) {
                playerStatIndexes = bytes;
            } else if (chunk == 4) {
                matchLengths = bytes;
            } else if (chunk == 5) {
                bracketRoundStart = bytes;
            } else if (chunk == 6) {
                menuActions = bytes;
            } else if (chunk == 7) {
                blobSeven = bytes;
            }
        } else if (chunk == 8) {
            count = data[offset++];
            adjacencyCounts = new short[count];

            for (i = 0; i < count; ++i) {
                adjacencyCounts[i] = readShort(data, offset);
                offset += 2;
            }
        }
    }

    private static int readLittleEndian16(DataInputStream stream) throws IOException {
        // Reads the low byte first, so the bytes 0x34 0x12 give 0x1234. The result is always
        // between 0 and 65535.
        return stream.readByte() & 255 | (stream.readByte() & 255) << 8;
    }

    private static int readLittleEndian32(DataInputStream stream) throws IOException {
        // Bytes are assembled low byte first into a 32-bit int. A top byte of 0x80 or more
        // therefore gives a negative value; for example FF FF FF FF reads as -1.
        return stream.readByte() & 255 | (stream.readByte() & 255) << 8 | (stream.readByte() & 255) << 16
                | (stream.readByte() & 255) << 24;
    }

    private static int wrapModulo(int value, int modulus) {
        needsRedraw = true;
        // The result is correct for values from -modulus upward; for example, -1 with 5 gives 4.
        // It also sets needsRedraw to true.
        return (value + modulus) % modulus;
    }

    private static int adjustIndex(int keyPrev, int keyNext, int index, int count,
                                   boolean redraw) {
        if (isPressed(keyPrev) || isPressed(keyNext)) {
            // When both keys are down, keyPrev wins.
            if (isPressed(keyPrev)) {
                index--;
            } else {
                index++;
            }

            index = wrapModulo(index, count);
            // This overrides the flag that wrapModulo just set, so the caller decides whether a
            // redraw follows.
            needsRedraw = redraw;
        }

        return index;
    }

    private static void drawDialog(String text) {
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        if (screenId != 113) {
            if (screenId == 121) {
                drawWidePanel(15, 36, 290, 165, true);
            } else {
                drawWidePanel(15, 41, 290, 150, true);
            }
        }
        SpriteSheet.setClipRegion(graphics, 15, 51, 290, 128);
        graphics.setColor(Integer.MAX_VALUE);
        int lineCount;

        lineCount = drawTextLines(splitLines(text, 260), screenId != 121 ? 160 : 33, fadeStep, 12, screenId != 121 ? 2 : 1, 0, -1, false, true);
        // scroll the text up and restart once it has left the box
        if ((fadeStep -= creditsSpeed) + lineCount * 12 < 35) {
            fadeStep = 195;
        }
    }


    private static void drawSquad() {
        // Forced to true, so every needsRedraw branch below always runs.
        needsRedraw = true;
        int rowY = 82;

        if (needsRedraw) {
            drawWhitePanel(0, 32, 320, 179);
            graphics.setColor(0x515151);
            SpriteSheet.fillRect(graphics, 3, 35, 314, 20);
            drawShadowBox(181, 32, 181, 208);
            drawShadowBox(0, 55, 314, 55);

            if (flagStrip != null) {
                drawFlag(graphics, competitionType == 0 ? matchTeams[0] : slotTeams[matchTeams[0]], 23, 38);
            } else {
                drawMatchFlag(0, 23, 38);
            }

            graphics.setColor(Integer.MAX_VALUE);
            drawString(graphics, loadedTeamNames[0], 80, 40, 2, 1, 0);
        }

        int percentWidth = measureText("99%", 2);

        for (int row = lineupTop; row < lineupTop + 6; row++) {
            // The low four bits pick the player slot; a locked reserve value of 43 gives 11.
            int playerSlot = lineup[row] % 16;

            if (row == menuCursor && (!lineupPrompt || pausedInMatch)) {
                measureText(playerNames[0][playerSlot], 2);
            }

            if (needsRedraw) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);

                if (row >= 11) {
                    graphics.setColor(2695209);
                    SpriteSheet.fillRect(graphics, 1, rowY - 4, 180, 18);
                } else if (GameState.home.units[row].waitTicks == 1) {
                    graphics.setColor(11084328);
                    SpriteSheet.fillRect(graphics, 5 - hudOffsetX, rowY - 4, 137, 18);
                } else if (GameState.home.units[row].bookings == 1) {
                    graphics.setColor(15378996);
                    SpriteSheet.fillRect(graphics, 5 - hudOffsetX, rowY - 4, 137, 18);
                }

                if (screenId == 51) {
                    if (row == pickedRow) {
                        graphics.setColor(7243826);
                        SpriteSheet.fillRect(graphics, 3, rowY - 4, 139, 18);
                    } else if (row == menuCursor && (!lineupPrompt || pausedInMatch)) {
                        graphics.setColor(9161186);

                        // Blinks every other frame while blinkCount counts down. Once the count
                        // reaches 0 it stays at 0 and the fill stays on.
                        if (blinkCount % 2 == 0) {
                            SpriteSheet.fillRect(graphics, 3, rowY - 4, 139, 18);
                        }

                        --blinkCount;

                        if (blinkCount < 0) {
                            blinkCount = 0;
                        }
                    }
                }

                int labelId = 0;

                if (row >= 11) {
                    for (int i = 0; i < 4; ++i) {
                        // The first match wins. With none of bits 0-2 of byte 7 set the label is
                        // 223; otherwise bit i-1 gives label 223 + i.
                        if ((playerRecords[0 + row * 13 + 7] & 7) == 0 && i == 0) {
                            labelId = 223;
                            break;
                        }

                        if ((playerRecords[0 + row * 13 + 7] & 1 << i - 1) != 0) {
                            labelId = i + 223;
                            break;
                        }
                    }
                } else {
                    labelId = 223 + GameState.teams[0].units[row].line;
                }

                int textStyle = 1;

                if (row == pickedRow || row == menuCursor && (!lineupPrompt || pausedInMatch) || row > 10 || GameState.home.units[row].waitTicks == 1) {
                    textStyle = 0;
                }

                drawString(graphics, getLabel(labelId), 5, rowY + 1, 2, 1, textStyle);

                // long names of the selected row scroll inside the clip window
                if (row == menuCursor && (!lineupPrompt || pausedInMatch) && measureText(playerNames[0][playerSlot], 2) > 75) {
                    softKeyLabel = 29;
                    laDmg = 110;
                    clipToWindow = true;
                    nameScrollWidth = drawString(graphics, playerNames[0][playerSlot].trim(), nameScrollX, rowY + 1, 2, 1, textStyle);
                    nameScrollX -= 3;
                    clipToWindow = false;

                    // The value drawString returns is added to the start x. Once the text's right
                    // end passes the left clip edge at 29, it restarts at the right edge at 110;
                    // the text moves 3 pixels per frame.
                    if (nameScrollX + nameScrollWidth < 29) {
                        nameScrollX = laDmg;
                        scrollPassDone = true;
                    }
                } else {
                    softKeyLabel = 29;
                    laDmg = 110;
                    clipToWindow = true;
                    drawString(graphics, playerNames[0][playerSlot].trim(), 30, rowY + 1, 2, 1, textStyle);
                    clipToWindow = false;
                }

                logBuffer.delete(0, logBuffer.length());
                int barValue;

                if (row < 11) {
                    // fatigue is clamped to 0..99 and inverted, and results under 10 show as 0.
                    // Rows whose entry is above 10 count as no blocks and show 99.
                    barValue = 99 - (lineup[row] > 10 ? 0 : clamp(GameState.home.units[row].fatigue, 0, 99));

                    if (barValue > 99) {
                        barValue = 99;
                    }

                    if (barValue < 10) {
                        barValue = 0;
                    }
                } else {
                    barValue = 99;
                }

                if (row > 10 && benchFitness != null) {
                    drawFitnessBar(166, rowY - 1, 99 - benchFitness[row - 11]);
                } else {
                    drawFitnessBar(166, rowY - 1, barValue);
                }

                // The icon sits 9 pixels left of where a right-aligned "99%" ending at column 180
                // would begin (-4 - 12 + 7 = -9).
                int iconX = 180 - percentWidth - 4 - 12 + 7;
                // Together with the += 19 at the end of the loop, this places rows 18 pixels
                // apart, starting at y 82.
                --rowY;
                // The 10x10 clip shows one 12-pixel frame of the vertical statusIcons strip. The anchor
                // is BOTTOM|LEFT, so subtracting 12 * k brings frame k into the clip.
                SpriteSheet.setClipRegion(graphics, iconX + 1, rowY + 1, 10, 10);
                byte status = playerRecords[0 + playerSlot * 13 + 4];
                int iconHeight = statusIcons.getHeight();

                if (row < 11 && lineup[row] < 11 && GameState.home.units[row].bookings > 0) {
                    // A unit with one charge tick gets frame 4 and one with more gets frame 5. A
                    // flagged reserve row also gets frame 5, and status 0, 1 and 2 get frames 0, 1
                    // and 2.
                    SpriteSheet.drawImage(graphics, statusIcons, iconX, rowY + iconHeight - 12 * (GameState.home.units[row].bookings > 1 ? 5 : 4), Graphics.BOTTOM | Graphics.LEFT);
                } else if (row - 11 > -1 && benchSuspended[row - 11] == 1) {
                    SpriteSheet.drawImage(graphics, statusIcons, iconX, rowY + iconHeight - 60, Graphics.BOTTOM | Graphics.LEFT);
                } else if (status == 0) {
                    SpriteSheet.drawImage(graphics, statusIcons, iconX, rowY + iconHeight, Graphics.BOTTOM | Graphics.LEFT);
                } else if (status == 1) {
                    SpriteSheet.drawImage(graphics, statusIcons, iconX, rowY + iconHeight - 12, Graphics.BOTTOM | Graphics.LEFT);
                } else if (status == 2) {
                    SpriteSheet.drawImage(graphics, statusIcons, iconX, rowY + iconHeight - 24, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    SpriteSheet.drawImage(graphics, statusIcons, iconX, rowY + iconHeight - 36, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            rowY += 19;
        }

        if (needsRedraw) {
            Actor.iconSprite.spriteSheet.drawWithPalette(graphics, 46, 0, 250, 183, 0, 0);
            drawFramedPanel(160, 187, 88, 45, 0, true);

            for (int slot = 0; slot < 11; ++slot) {
                if (needsRedraw || slot == menuCursor) {
                    Unit unit = GameState.teams[0].units[slot];
                    int line = unit.line;

                    if (line == 1) {
                        computeFormationPoint(unit.placeX + 2, unit.placeY, false);
                    } else {
                        computeFormationPoint(unit.placeX, unit.placeY, false);
                    }

                    if (GameState.teams[0].units[slot].waitTicks == 0) {
                        drawRoleIcon(formationX + 48, formationY - 33, line, slot == menuCursor && !lineupPrompt);
                    }
                }
            }
        }

        // Only the low five bits are used, so a locked reserve value such as 43 still resolves to
        // slot 11.
        int playerIndex = 0x1f & lineup[menuCursor];
        int cardOffset = playerIndex * 13;
        // stat jitter comes from a java.util.Random style LCG seeded by the shown team and player
        long seed = ((matchTeams[0] + playerIndex) ^ 25214903917L) & 281474976710655L;

        if (needsRedraw) {
            if (lineupView == 0) {
                boolean keeperStats = menuCursor == 0 || (playerRecords[0 + menuCursor * 13 + 7] & 7) == 0;

                for (int stat = 0; stat < 6; ++stat) {
                    if (keeperStats && stat == 0) {
                        drawString(graphics, getLabel(stat + 170), 187, 33 + stat * 15 + 30, 2, 1, 1);
                    } else {
                        drawString(graphics, getLabel(stat + 164), 187, 33 + stat * 15 + 30, 2, 1, 1);
                    }

                    // The six stat rows read record bytes 2, 3, 0, 1, 10 and 11, in that order.
                    int statOffset = 0;

                    if (stat == 0) {
                        statOffset += 2;
                    } else if (stat == 1) {
                        statOffset += 3;
                    } else if (stat == 3) {
                        ++statOffset;
                    } else if (stat == 4) {
                        statOffset += 10;
                    } else if (stat == 5) {
                        statOffset += 11;
                    }

                    seed = (seed * 25214903917L + 11L) & 281474976710655L;
                    int raw = (int) (seed >>> 16);
                    int jitter = raw > 0 ? raw : -raw;
                    // The stat byte sets the tens and the jitter the units. A byte of 3 gives 60
                    // to 69, and any value of 70 or more is drawn in style 2.
                    int value = (9 - playerRecords[cardOffset + statOffset]) * 10 + jitter % 10;

                    if (value > 99) {
                        value = 99;
                    }

                    int valueColor = 0;

                    if (value >= 70) {
                        valueColor = 2;
                    }

                    drawString(graphics, (new StringBuffer()).append("").append(value).toString(), 303, 33 + stat * 15 + 30, 2, 4, valueColor);
                }

            } else if (lineupView == 1) {
                drawString(graphics, getLabel(172), 189, 63, 2, 1, 2);
                int line = 0;

                for (int bit = 0; bit < 8; ++bit) {
                    // Each set bit of byte 6 adds one line, 15 pixels below the previous one.
                    if ((playerRecords[cardOffset + 6] & 1 << bit) != 0) {
                        drawString(graphics, getLabel(228 + bit), 189, 83 + line++ * 15, 2, 1, 0);
                    }
                }

            } else if (lineupView == 2) {
                drawString(graphics, getLabel(451), 186, 60, 2, 1, 0);
                String positions = "";

                for (int i = 0; i < 4; ++i) {
                    if ((playerRecords[0 + playerIndex * 13 + 7] & 7) == 0 && i == 0) {
                        positions = (new StringBuffer()).append(positions).append(' ').append(getLabel(223)).toString();
                    } else if ((playerRecords[0 + playerIndex * 13 + 7] & 1 << i - 1) != 0) {
                        if (positions != getLabel(451)) {
                            positions = (new StringBuffer()).append(positions).append(' ').toString();
                        }

                        positions = (new StringBuffer()).append(positions).append(getLabel(223 + i)).toString();
                    }
                }

                drawString(graphics, positions, 299, 60, 2, 4, 0);
                int selectedOffset = 0 + (0x1f & lineup[menuCursor]) * 13;
                drawStatHexagon(256, 110, 28);
                // The selected player's ring is drawn first, then the ring for row pickedRow as a
                // comparison, unless pickedRow is -1.
                drawPolygonRing(256, 110, 2, playerRecords, selectedOffset, 1, 197631);

                if (pickedRow != -1) {
                    int compareOffset = 0 + (0x1f & lineup[pickedRow]) * 13;
                    drawPolygonRing(256, 110, 2, playerRecords, compareOffset, 2, 14745636);
                }
            }
        }

        drawArrowsDefault(254, 36, 38, 1);
        drawArrowsDefault(88, 137, 75, 0);
        // lineupView selects the page: 0 shows stats, 1 the flag list, 2 positions and rings.
        drawString(graphics, getLabel(173 + lineupView), 254, 40, 2, 2, 0);
    }

    private static void drawFitnessBar(int x, int y, int fitness) {
        graphics.setColor(fitnessColors[0]);
        SpriteSheet.fillRect(graphics, 166, y, 5, 12);
        int[] offsets = new int[]{0, 2, 5, 7, 10};
        // score has to stay within 0 to 99: step 0..4 indexes colors[1..5] and offsets, and 100
        // would step past both. For 45, step is 2: the bar is filled with colors[3], then its top
        // 5 pixels are repainted with colors[1], leaving the bottom 5 lit.
        int step = fitness / 20;
        graphics.setColor(fitnessColors[step + 1]);
        SpriteSheet.fillRect(graphics, 167, y + 1, 3, 10);
        graphics.setColor(fitnessColors[1]);
        SpriteSheet.fillRect(graphics, 167, y + 1, 3, 10 - offsets[step]);
    }

    private static void shuffleRandoms() {
        for (int i = 0; i < 6; ++i) {
            int digit;
            // A zero is drawn again, so all six entries end up nonzero.
            do {
                digit = randomRange(0, 9);
            } while (digit == 0);
            randomDigits[i] = digit;
        }

    }

    static void swapPlayers(int teamIndex, int indexA, int indexB) {
        // Each team owns 16 records of 13 bytes (16 * 13 = 208), so slot 3 of team 1 starts at 208
        // + 39 = 247.
        int offsetA = teamIndex * 208 + indexA * 13;
        int offsetB = teamIndex * 208 + indexB * 13;
        byte temp;

        for (int i = 0; i < 13; ++i) {
            temp = playerRecords[offsetA + i];
            playerRecords[offsetA + i] = playerRecords[offsetB + i];
            playerRecords[offsetB + i] = temp;
        }

        if (teamIndex == 0 && pausedInMatch && indexB > 10) {
            GameState.home.units[indexA].bookings = 0;
        }

        String tempString = playerNames[teamIndex][indexA];
        playerNames[teamIndex][indexA] = playerNames[teamIndex][indexB];
        playerNames[teamIndex][indexB] = tempString;
        int pos;

        if (indexA < 11) {
            Unit unitA = GameState.teams[teamIndex].units[indexA];
            if (indexB < 11) {
                Unit unitB = GameState.teams[teamIndex].units[indexB];
                swapTemp = new Unit();
                swapTemp = unitB;
                GameState.teams[teamIndex].units[indexB] = unitA;
                GameState.teams[teamIndex].units[indexA] = swapTemp;
                GameState.teams[teamIndex].units[indexB].slot = indexB;
                GameState.teams[teamIndex].units[indexA].slot = indexA;
                GameState.relink(unitA, unitB);
                // Whichever unit lands in slot 0 becomes the leader with kind 1 and tileset 1, and
                // the displaced unit gets kind 0. Only indexA is checked, so slot 0 must be passed
                // as the first index.
                if (indexA == 0) {
                    GameState.teams[teamIndex].keeper = GameState.teams[teamIndex].units[0];
                    GameState.teams[teamIndex].keeper.idleCounter = 14;
                    GameState.teams[teamIndex].keeper.runSpeed = 1024;
                    GameState.teams[teamIndex].units[indexA].kind = 1;
                    GameState.teams[teamIndex].units[indexA].spriteSheet = SpriteSheet.instances[1];
                    GameState.teams[teamIndex].units[indexB].kind = 0;
                    GameState.teams[teamIndex].units[indexB].spriteSheet = SpriteSheet.instances[0];
                }

                if (pausedInMatch) {
                    byte posA = -1;
                    byte posB = -1;

                    // Both indices have to appear in this team's 16-entry currentSlots; the two
                    // positions holding them trade contents.
                    for (pos = 0; pos < 16; ++pos) {
                        if (currentSlots[(teamIndex << 4) + pos] == indexA) {
                            posA = (byte) pos;
                        }

                        if (currentSlots[(teamIndex << 4) + pos] == indexB) {
                            posB = (byte) pos;
                        }
                    }

                    temp = currentSlots[(teamIndex << 4) + posA];
                    currentSlots[(teamIndex << 4) + posA] = currentSlots[(teamIndex << 4) + posB];
                    currentSlots[(teamIndex << 4) + posB] = temp;
                }
            } else {
                byte posA = -1;
                byte posB = -1;
                if (screenState != 2 || pausedInMatch) {
                    for (pos = 0; pos < 16; ++pos) {
                        if (currentSlots[(teamIndex << 4) + pos] == indexA) {
                            posA = (byte) pos;
                        }

                        if (currentSlots[(teamIndex << 4) + pos] == indexB) {
                            posB = (byte) pos;
                        }
                    }

                    temp = currentSlots[(teamIndex << 4) + posA];
                    currentSlots[(teamIndex << 4) + posA] = currentSlots[(teamIndex << 4) + posB];
                    currentSlots[(teamIndex << 4) + posB] = temp;
                }

                unitA.resetFatigue(clockMinute);
            }

            unitA.minute = clockMinute - 1;
            unitA.setMinute(clockMinute);
        }
    }

    public static boolean anySubsMade() {
        // True when either of the first two bytes of subsLeftAtStart differs from subsLeft.
        return subsLeftAtStart[0] == subsLeft[0] && subsLeftAtStart[1] == subsLeft[1] ? false : true;
    }

    static boolean tryMovePlayer(int teamIndex, int fromRow, int toRow) {
        if (fromRow == toRow) {
            return false;
        }

        // two slots at 11 or above cannot be swapped with each other
        if (fromRow >= 11 && toRow >= 11) {
            return false;
        }

        // From here fromRow is the lower index, so only toRow can be a reserve slot,
        // and swapPlayers gets the lower index first, which its slot 0 leader check needs.
        if (fromRow > toRow) {
            int swap = fromRow;
            fromRow = toRow;
            toRow = swap;
        }

        boolean allowed = false;
        int teamBase = teamIndex * 16;

        if (toRow >= 11) {
            // applySubstitutions takes one from subsLeft[team] for each reserve change it applies, so
            // at 0 no move into the reserve is accepted.
            if (subsLeft[teamIndex] == 0) {
                return false;
            }

            // Values of 32 or more mark reserve slots that applySubstitutions has locked.
            if (lineup[teamBase + toRow] >= 32) {
                return false;
            }

            if (GameState.teams[teamIndex].units[fromRow].waitTicks != 0) {
                return false;
            }
        }

        boolean fromIsKeeper = (playerRecords[0 + fromRow * 13 + 7] & 7) == 0;
        boolean toIsKeeper = (playerRecords[0 + toRow * 13 + 7] & 7) == 0;
        // The move goes ahead only when both players have bits 0-2 of byte 7 clear, or both have one
        // set; the four branches amount to fromIsKeeper == toIsKeeper.
        if (fromIsKeeper) {
            if (toIsKeeper) {
                allowed = true;
            } else {
                allowed = false;
            }
        } else {
            if (toIsKeeper) {
                allowed = false;
            } else {
                allowed = true;
            }
        }

        if (!allowed) {
            return false;
        }

        if (teamIndex == 1 || pausedInMatch) {
            if (teamIndex == 1 || toRow >= 11) {
                byte usedReserves = 0;

                // Counts reserve slots that hold a field player or a locked value, stopping once the
                // count passes 2.
                for (int i = 0; i < 5; ++i) {
                    if (lineup[teamBase + 11 + i] < 11 || lineup[teamBase + 11 + i] >= 32) {
                        ++usedReserves;
                    }

                    if (usedReserves > 2) {
                        break;
                    }
                }

                // Once three or more reserve slots hold a field player or are locked, another
                // field-to-reserve exchange is refused.
                if (usedReserves > 2 && lineup[teamBase + fromRow] < 11 && lineup[teamBase + toRow] > 10) {
                    return false;
                }

                byte fromValue;

                // If the field slot already points at a different reserve slot, that link is
                // undone first: the field entry takes back the reserve's value and the reserve
                // entry points at itself.
                if ((fromValue = lineup[teamBase + fromRow]) > 10 && fromValue != toRow) {
                    lineup[teamBase + fromRow] = lineup[teamBase + fromValue];
                    lineup[teamBase + fromValue] = fromValue;
                }

                // A link involving a reserve entry is only recorded in lineup; no player records
                // are swapped on this path.
                if (fromValue == toRow || lineup[teamBase + toRow] >= 11) {
                    byte swapValue = lineup[teamBase + fromRow];
                    lineup[teamBase + fromRow] = lineup[teamBase + toRow];
                    lineup[teamBase + toRow] = swapValue;
                } else {
                    swapPlayers(teamIndex, lineup[teamBase + fromRow], lineup[teamBase + toRow]);
                }

                substitutingTeam = teamIndex;
                return true;
            } else {
                // This path is only reached for team 0, so lineup is read without the team
                // offset.
                byte valueA = lineup[fromRow];
                byte valueB = lineup[toRow];
                swapPlayers(0, fromRow, toRow);

                // A field slot holding a reserve number has that reserve entry pointing back at
                // it. After the swap the back-pointer follows the player to its new slot, and the
                // vacated slot reverts to its own index unless the other player also carried a link.
                if (valueA >= 11) {
                    lineup[valueA] = (byte) toRow;
                    lineup[toRow] = valueA;
                    lineup[fromRow] = valueB >= 11 ? valueB : (byte) fromRow;
                }

                if (valueB >= 11) {
                    lineup[valueB] = (byte) fromRow;
                    lineup[fromRow] = valueB;
                    lineup[toRow] = valueA >= 11 ? valueA : (byte) toRow;
                }

                GameState.home.units[fromRow].loadRatings();
                GameState.home.units[toRow].loadRatings();
                return true;
            }
        } else {
            swapPlayers(teamIndex, fromRow, toRow);
            return true;
        }
    }

    public static void applySubstitutions(int team) {
        int remaining = subsLeft[team];
        int base = team * 16;

        for (int i = 0; i < 5; ++i) {
            if (lineup[base + 11 + i] < 11) {
                // A reserve entry below 11 is a field player waiting to go off. With
                // subsLeft[team] at 3 these go to subbedOff[team*3 + 0..2] and substitutions[team*6
                // + 3..5], and each one uses up one count of subsLeft[team].
                subbedOff[team * 3 + 3 - subsLeft[team]] = lineup[base + 11 + i];
                substitutions[team * 6 + 6 - subsLeft[team]] = lineup[base + 11 + i];
                --subsLeft[team];
                // 43+i is 32 or more, so tryMovePlayer refuses further moves into this slot, while
                // 43+i & 0x1f still gives 11+i for drawing.
                lineup[base + 11 + i] = (byte) (43 + i);
            } else if (lineup[base + 11 + i] < 32) {
                // Reserve entries from 11 to 31 carry no pending change and go back to the
                // identity value 11+i.
                lineup[base + 11 + i] = (byte) (11 + i);
            }
        }

        for (int i = 0; i < 11; ++i) {
            if (lineup[base + i] > 10) {
                // remaining keeps the count from before the first loop, so a start of 3 fills
                // substitutions offsets 0, 1 and 2 of this team's six.
                substitutions[team * 6 + 3 - remaining] = lineup[base + i];
                --remaining;
            }

            // After both loops every field entry is its own index again.
            lineup[base + i] = (byte) i;
        }

    }

    private static void drawFixtureList() {
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        drawWhitePanel(20, 56, 280, 138);
        graphics.setColor(0);
        SpriteSheet.fillRect(graphics, 20, 41, 280, 18);
        String title;
        if (competitionType == 1) {
            int titleBase = 0;
            if (screenId != 115 || competition == 2 && secondLeg) {
                titleBase = 3;
            } else {
                titleBase = 4;
            }

            if (!knockoutStage) {
                title = getLabel(206);
            } else {
                // The title label is 207 + round, less 3 or 4.
                title = getLabel(207 + round - titleBase);
            }
        } else {
            title = getLabel(29);
        }

        drawString(graphics, title, 160, 45, 2, 2, 0);

        // count the entries up to the first -1 marker
        for (fixtureCount = 0; fixtureCount < teamCount >> 1 && fixtures[fixtureCount << 2] != -1; ++fixtureCount) {
        }

        // fadeStep is the list's top y. It drops by 1 each frame, so the list scrolls upward.
        fixtureY = fadeStep;

        for (int entry = 0; entry < fixtureCount; ++entry) {
            if (entry % 2 == 0 && !knockoutStage && competitionType == 1) {
                // Entries come in pairs. Each pair's header adds 27 + 4 pixels and is lettered 'A'
                // + entry/2.
                if ((fixtureY += 27) > 60 + fontHeights[2] && fixtureY < 147 - fontHeights[2]) {
                    drawString(graphics, (new StringBuffer()).append(getLabel(205)).append(" ").append((char) (65 + (entry >> 1))).toString(), 45, fixtureY + 3, 2, 1, 0);
                }

                fixtureY += 4;
            }

            // Entries are 18 pixels apart and are drawn only between y 72 and 147.
            if ((fixtureY += 18) > 72 && fixtureY < 147) {
                int flip = 0;
                if (competition == 2) {
                    if (screenId == 115) {
                        // flip swaps the two sides, and the numbers at 2+flip and 3-flip swap with
                        // them.
                        flip = (!secondLeg || round < 3) && (round != 1 || secondLeg) && round != 2 && round != 7 ? 1 : 0;
                    } else {
                        flip = secondLeg && round < 6 ? 1 : 0;
                    }
                }

                // The entry matching matchTeams[0] is skipped for 5 of every 10 screenTicks values, so
                // it blinks.
                if (fixtures[(entry << 2) + flip] != matchTeams[0] || screenTicks % 10 < 5) {
                    drawFlag(graphics, slotTeams[fixtures[(entry << 2) + flip]], 45, fixtureY);
                    drawHighlight(graphics, 45, fixtureY);
                }

                drawString(graphics, teamNames[slotTeams[fixtures[(entry << 2) + flip]]], 80, fixtureY + 3, 2, 1, 0);
                if (fixtures[(entry << 2) + (1 - flip)] != matchTeams[0] || screenTicks % 10 < 5) {
                    drawFlag(graphics, slotTeams[fixtures[(entry << 2) + (1 - flip)]], 254, fixtureY);
                    drawHighlight(graphics, 254, fixtureY);
                }

                drawString(graphics, teamNames[slotTeams[fixtures[(entry << 2) + (1 - flip)]]], 240, fixtureY + 3, 2, 4, 0);
                if (screenId == 115) {
                    drawString(graphics, (new StringBuffer()).append(fixtures[(entry << 2) + 2 + flip]).append(getLabel(447)).append(fixtures[(entry << 2) + 3 - flip]).toString(), 161, fixtureY + 3, 2, 2, 0);
                } else {
                    drawString(graphics, getLabel(448), 160, fixtureY + 3, 2, 2, 0);
                }
            }
        }

        --fadeStep;
        // Once the estimated bottom of the list rises above y 36, scrolling restarts at 150.
        if (fadeStep + (fixtureCount * (!knockoutStage && competitionType == 1 ? 3 : 2) * 21) / 2 < 36) {
            fadeStep = 150;
        }

    }

    public static void updateGoalText() {
        int record;
        // The combined goal count has to be at least 1. The result, capped at 99, picks a 6-byte
        // goalRecords record.
        if ((record = GameState.home.score + GameState.away.score - 1) > 99) {
            record = 99;
        }

        // When bytes 0 and 2 differ, byte 2 decides the source and label 429 is appended.
        if (goalRecords[record * 6] != goalRecords[record * 6 + 2]) {
            if (goalRecords[record * 6 + 2] == 0) {
                goalTeam = 0;
                goalText = scorerName(record, goalTeam);
            } else {
                goalTeam = 1;
                goalText = playerNames[1][goalRecords[record * 6 + 1]];
            }

            goalText = (new StringBuffer()).append(goalText).append(getLabel(429)).toString();
        } else if (goalRecords[record * 6] == 0) {
            goalTeam = 0;
            goalText = scorerName(record, goalTeam);
        } else {
            goalTeam = 1;
            goalText = playerNames[1][goalRecords[record * 6 + 1]];
        }

        // A byte 4 of 30 or more rounds byte 3 up, so 12 with 45 shows "13'".
        if (goalRecords[record * 6 + 4] >= 30) {
            goalText = (new StringBuffer()).append(goalText).append(" ").append(goalRecords[record * 6 + 3] + 1).append("'").toString();
        } else {
            goalText = (new StringBuffer()).append(goalText).append(" ").append(goalRecords[record * 6 + 3]).append("'").toString();
        }

    }

    private static String scorerName(int record, int team) {
        // Byte 1 of the record is matched against byte 8 of each of the 16 player records. A match
        // for the other side returns emptyText, and no match returns "".
        for (int slot = 0; slot < 16; ++slot) {
            if (goalRecords[record * 6 + 1] == playerRecords[0 + slot * 13 + 8]) {
                if (team != GameState.home.side) {
                    return emptyText;
                }

                return (new StringBuffer()).append(playerNames[team][slot]).append(" ").toString();
            }
        }

        return "";
    }

    private static void drawHighlight(int x, int y, int imageKind) {
        SpriteSheet.setClipRegion(graphics, 5, y, scrollX, charIndex);

        if (imageKind == 1) {
            SpriteSheet.drawImage(graphics, bannerImage, 5, y + bannerImage.getHeight(), 0);
        } else {
            SpriteSheet.drawImage(graphics, cursorImage, 5, y + cursorImage.getHeight(), 0);
        }
    }



   private static void drawBackdrop(boolean skipCells, boolean withLines) {
      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      if(!skipCells && pausedInMatch) {
         drawScrolledMap(viewX, viewY);
         renderFrame();
      }

      if(withLines) {
         // This draws a white line on every second row, 120 lines in all.
         for(int y = 0; y < 240; y += 2) {
            graphics.setColor(16777215);
            SpriteSheet.drawLine(graphics, 0, y, 320, y);
         }
      }

   }

   private static void drawScreenTitle(String text, boolean leftArrow, boolean rightArrow) {
      // The fields keep the caller's flags. The overrides for screens 124 and 3 below change only
      // what drawNavArrows receives.
      drawnTop = leftArrow;
      confirming = rightArrow;
      String trimmed;
      int textWidth;
      // The header band is skipped only for screen 101 while screenState is 2.
      if(screenState != 2 || screenId != 101) {
         graphics.setColor(0, 0, 0);
         SpriteSheet.setClipRegion(graphics, 0, 3, 320, 24);
         fillGradientRect(graphics, 0, 4, 320, 240, 5924978, 14147297, 1);
         graphics.setColor(16777215);
         SpriteSheet.fillRect(graphics, 0, 3, 320, 1);
         SpriteSheet.fillRect(graphics, 0, 26, 320, 1);
      }

      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      textWidth = measureText(trimmed = text.trim(), 0);
      drawString(graphics, trimmed, 160 - textWidth / 2, 10, 0, 1, 0);
      if(screenState != 2 || screenId != 101) {
         graphics.setColor(12500672);
         SpriteSheet.fillTriangle(graphics, 0, 30, 0, 75, 40, -1);
         SpriteSheet.fillTriangle(graphics, 0, 30, 15, -1, 40, -1);
      }

      if(screenId == 124) {
         rightArrow = false;
      }

      if(screenId == 3) {
         leftArrow = true;
      }

      if(!confirmShown) {
         drawNavArrows(leftArrow, rightArrow);
      }

   }

   private static void drawNavArrows(boolean left, boolean right) {
      // On screen 124 with pausedInMatch, the arrow frames shift by 3. The left arrow uses frames 8 and 9
      // and the right arrow 6 and 7, with the later one chosen while okKeyPressed or exitButtonPressed
      // is set.
      int offset = screenId == 124 && pausedInMatch?3:0;
      if(screenId == 3) {
         right = false;
      }

      int x = 268;
      if(screenId == 3 || screenId == 124 && pausedInMatch) {
         x += 2;
      }

      if(left) {
         int frame = 8;
         if(okKeyPressed) {
            frame = 9;
         }

         Actor.iconSprite.spriteSheet.drawWithPalette(graphics, frame + offset, 0, -x + 2, 214, 0, 0);
      }

      if(right) {
         int frame = 6;
         if(exitButtonPressed) {
            frame = 7;
         }

         Actor.iconSprite.spriteSheet.drawWithPalette(graphics, frame + offset, 0, x, 214, 0, 0);
      }

   }

   private static void showHint(String text) {
      drawFooterBar(text, 0, 214, 320, 26, 2132310789);
   }

   private static void drawFooterBar(String text, int x, int y, int w, int h, int color) {
      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      softKeyLabel = 0;
      laDmg = 318;
      graphics.setColor(5329233);
      if(screenId == 124) {
         // Screen 124 gets a band 5 pixels taller.
         SpriteSheet.fillRect(graphics, 0, y, 320, h + 5);
      } else {
         SpriteSheet.fillRect(graphics, 0, y, 320, h);
      }

      // scrolls the text to the left and restarts it at the right edge once it has left the screen
      charIndex = drawString(graphics, text, dragOffset, y + h / 2, 2, 17, 0);
      // scrollPassDone is set each time the text finishes a full pass.
      if((dragOffset -= 3) + charIndex < 0) {
         dragOffset = laDmg;
         scrollPassDone = true;
      }

   }

   private static void fillGradientRect(Graphics graphics, int x, int y, int w, int h, int colorFrom, int colorTo, int steps) {
      // With steps 0 this is a solid fill in colorTo, with the width cut so it ends at x 320.
      if(steps == 0) {
         graphics.setColor(colorTo);
         SpriteSheet.fillRect(graphics, x, y, x + w > 320?320 - x:w, h);
      } else {
         // Channels are taken as 0xRRGGBB, so any bits above 24 end up in the red value. Worked
         // example: at step 160 of w 320, each channel is from + d * 160 / 320, halfway between
         // the two colours. If w is 0 the loop runs zero times, so nothing divides by it.
         int fromR = colorFrom >> 16;
         int fromG = colorFrom >> 8 & 255;
         int fromB = colorFrom & 255;
         int toR = colorTo >> 16;
         int toG = colorTo >> 8 & 255;
         int toB = colorTo & 255;
         int dR = toR - fromR;
         int dG = toG - fromG;
         int dB = toB - fromB;

         for(int px = x; px < (x + w > 320?320:x + w); ++px) {
            int step = px - x;
            graphics.setColor(fromR + dR * step / w, fromG + dG * step / w, fromB + dB * step / w);
            SpriteSheet.drawLine(graphics, px, y, px, y + h > 240?240:y + h);
         }
      }

   }

   private static int drawWrappedText(String text, int x, int y, int step, int spare, int align, int style, int maxLines) {
      return drawTextLines(text, x, y, step, align, style, maxLines, false, false);
   }

   // Lines are separated by '^'; on text screens a leading '-' marks a highlighted line
   private static int drawTextLines(String text, int x, int y, int step, int align, int style, int maxLines, boolean flagA, boolean keepStep) {
      int labelWidth = measureText(text);
      int left = x;
      if((align & 4) != 0) {
         left = x - labelWidth;
      } else if((align & 2) != 0) {
         left = x - (labelWidth >> 1);
      }

      if(left < 25) {
         left = 25;
      }

      if(message == null && screenId == 119) {
         message = wrapText(text, left, 295);
      } else if(screenId == 119) {
         text = message;
      }

      if(!keepStep) {
         step = (step << 2) / 3;
      }

      if(text == null) {
         return 0;
      } else {
         int length = text.length();
         int start = 0;
         int lineCount = 0;
         int dashes = 0;

         while(start < length) {
            int end;
            if((end = text.indexOf(94, start)) == -1) {
               end = length;
            }

            // Only lines whose y falls strictly between 0 and 240 are drawn, but every line still
            // advances y and counts toward the returned total.
            if(y > 0 && y < 240) {
               String line = text.substring(start, end);
               if(screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) {
                  // Once exactly one '-' line has been counted and the text is over 150
                  // characters, the dashed line gets the MIDlet-Version property appended, except
                  // on screen 121.
                  if(dashes == 1 && screenId != 121 && text.length() > 150 && line != null && !line.equals("") && line.trim().charAt(0) == 45) {
                     line = line + " " + GloftRF14.instance.getAppProperty("MIDlet-Version");
                  }

                  graphics.setColor(16777215);
                  if(line.length() != 0 && line.charAt(0) == 45) {
                     graphics.setColor(16776960);
                     line = line.substring(1, line.length());
                  }
               }

               if(screenId != 119 && screenId != 121 && screenId != 113 && screenId != -1) {
                  if(maxLines == -1) {
                     drawString(graphics, line, x, y, 2, align, style);
                  } else if(y >= textWindowTop && y <= textWindowTop + step * (maxLines - 1)) {
                     drawString(graphics, line, x, y, 2, align, style);
                  }
               } else if(y >= 47 && y <= 195 - (fontHeights[2] << 1)) {
                  if(screenId != 119 && screenId != 113) {
                     if(screenId == 121) {
                        drawStyledString(graphics, line, x, y, 2, 1, 1, 0);
                     } else if(screenId == -1) {
                        drawString(graphics, line, x, y, 2, 1, 0);
                     } else {
                        drawString(graphics, line, x, y, 2, 1, 1);
                     }
                  } else {
                     drawStyledString(graphics, line, x, y, 2, 2, 0, 0);
                  }
               }
            }

            String check;
            // Dashes are counted from the raw line after drawing, so the version suffix goes on
            // the second dashed line, not the first.
            if((screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) && (check = text.substring(start, end)) != null && !check.equals("") && check.trim().charAt(0) == 45) {
               ++dashes;
            }

            y += step;
            start = end + 1;
            ++lineCount;
         }

         return lineCount;
      }
   }

   /**
    * i2 is not used and the wrap limit is always 295. Null gives an empty string, and text that
    * already fits is returned unchanged. At x 53, lines wrap at 242 pixels.
    */
   private static String wrapText(String text, int x, int i2) {
      String result = "";
      if(text == null) {
         return result;
      } else {
         if(x + measureText(text) > 295) {
            text = splitLines(text, 295 - x);
         }

         return text;
      }
   }

   // width of the widest '^'-separated line
   private static int measureText(String text) {
      int i = 0;
      int start = 0;
      int max = 0;
      // Without '^' the whole string is measured as one line.
      if(text.indexOf(94) == -1) {
         return measureText(text, 2);
      } else {
         for(; i < text.length(); ++i) {
            if(text.charAt(i) == 94 || i == text.length() - 1) {
               String part = "";
               // A last line with no '^' after it ends on the text's last character, which it keeps.
               int stop = text.charAt(i) == 94 ? i : i + 1;
               if(start < stop) {
                  part = text.substring(start, stop);
               }

               int partWidth = measureText(part, 2);
               if(max < partWidth) {
                  max = partWidth;
               }

               start = i + 1;
            }
         }

         return max;
      }
   }

   // Drops single '^' breaks that touch a space, then breaks the text again at spaces to fit maxWidth
   private static String splitLines(String text, int maxWidth) {
      int limit = maxWidth;
      String work = text;
      int start = 0;
      int end = 1;
      String result = "";

      int idx = 0;
      while(idx < work.length()) {
         if(idx != 0 && idx != work.length() - 1 && work.charAt(idx - 1) != 94 && work.charAt(idx) == 94 && work.charAt(idx + 1) != 94) {
            String before = work.substring(0, idx);
            String after = work.substring(idx + 1, work.length());
            String sep = "";
            if(work.charAt(idx - 1) != 32 && work.charAt(idx + 1) != 32) {
               sep = "^";
               ++idx;
            }

            work = before + sep + after;
            continue;
         }

         ++idx;
      }

      int lineWidth;
      do {
         // The segment grows one character at a time until its width reaches limit or it meets an
         // existing '^'.
         if((lineWidth = measureText(work.substring(start, end), 2)) < limit && work.charAt(end) != 94) {
            ++end;
            continue;
         }

         if(work.charAt(end) != 94) {
            if(work.charAt(end) == 32) {
               --end;
            }

            // This backs end off to the last space so words stay whole. If the segment holds no
            // space, a single long word is cut at the width limit.
            for(; end >= 0 && work.charAt(end) != 32 && work.substring(start, end).indexOf(32) != -1; --end) {
               ;
            }
         }

         result += work.substring(start, end) + "^";
         // The next segment starts after a break space or '^' at end, which is consumed and not
         // carried into the next line; a word cut at the width limit goes on from its letter at end.
         end = (start = work.charAt(end) == 32 || work.charAt(end) == 94 ? end + 1 : end) + 1;
      } while(end < work.length());

      int length = work.length();
      result += work.substring(start, length);
      return result;
   }

   private static void drawLoadingBar() {
      if(activeFrames != 0) {
         if(needsRedraw) {
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
         } else {
            // Without a full redraw, only the bar's own rectangle is repainted.
            SpriteSheet.setClipRegion(graphics, 87, 220, 146, 9);
         }

         if(flashRequested) {
            fillScreen(10855847);
            // The flash is one-shot and the request clears after a single fill.
            flashRequested = false;
         }

         if(needsRedraw) {
            fillScreen(15132641);
            if(splashSheet == null) {
               splashSheet = new SpriteSheet();
            }

            splashSheet.kind = 25;
            splashSheet.load(getLabel(565));
            splashSheet.setPalette(0);
            splashSheet.drawPart(graphics, 0, 124, 47, 0, 0, 0);
            needsRedraw = false;
         }

         if(activeFrames != 0) {
            drawProgressBar(87, 220, 146, activeFrames, 58);
         }

      }
   }

   private static void drawLoadingScreen() {
      if(stateFrame != 0) {
         fillScreen(13488317);
         if(splashSheet == null) {
            graphics.setColor(16777215);
            SpriteSheet.fillTriangle(graphics, 0, 30, 0, 75, 40, -1);
            SpriteSheet.fillTriangle(graphics, 0, 30, 15, -1, 40, -1);
            graphics.setColor(15305790);
            SpriteSheet.fillTriangle(graphics, 0, 100, 0, 145, 79, -1);
            SpriteSheet.fillTriangle(graphics, 0, 100, 54, -1, 79, -1);
            if(!pausedInMatch) {
               SpriteSheet.fillTriangle(graphics, 287, 236, 331, 125, 355, 125);
               SpriteSheet.fillTriangle(graphics, 343, 151, 287, 237, 310, 237);
               SpriteSheet.fillTriangle(graphics, 288, 237, 321, 156, 338, 159);
            } else {
               SpriteSheet.fillTriangle(graphics, 293, 225, 337, 114, 361, 114);
               SpriteSheet.fillTriangle(graphics, 349, 140, 293, 226, 316, 226);
               SpriteSheet.fillTriangle(graphics, 294, 226, 327, 145, 344, 148);
            }

            if(!pausedInMatch) {
               SpriteSheet.fillTriangle(graphics, 262, 239, 291, 170, 304, 170);
               SpriteSheet.fillTriangle(graphics, 304, 170, 263, 237, 275, 237);
               graphics.setColor(16777215);
               SpriteSheet.fillTriangle(graphics, 235, 239, 253, 195, 271, 195);
               SpriteSheet.fillTriangle(graphics, 271, 195, 236, 237, 253, 237);
            }
         }

         needsRedraw = false;
         drawWhitePanel(9, 59, 302, 117);
         drawString(graphics, getLabel(249), 160, 74 + fontHeights[2] / 2 - 15 + 2, 2, 2, 0);
         int tipIndex = loadingTip[0];
         String tipText;
         // Wrapped text of up to 3 lines is centred. One line starts at y 68 + 18 + 16 = 102.
         // Label ids from 320 on are indexed by loadingTip[0].
         drawWrappedText(tipText = splitLines(getLabel(tipIndex + 320), 288), 160, 68 + (3 - countLines(tipText)) * 9 + 16, 9, 1, 2, 1, -1);
         if((levelCount >= 1 || screenState != 10) && matchKind != 2 && matchKind != 6 && stateFrame < 0 && loadedTeamNames[0] != null) {
            drawString(graphics, loadedTeamNames[0] + " " + getLabel(430) + " " + loadedTeamNames[1], 160, 139, 2, 2, 1);
         }

         if(stateFrame < 38) {
            drawProgressBar(69, 125, 181, stateFrame, 38);
         }

         if(blockTable != null && tipIndex < blockTable.length && blockTable[tipIndex] != null) {
            ;
         }

      }
   }

   private static void drawProgressBar(int x, int y, int w, int value, int max) {
      SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
      if(firstLoad) {
         graphics.setColor(8359057);
         SpriteSheet.fillRect(graphics, x - 1, y - 1, w + 2, 6);
         SpriteSheet.fillRect(graphics, x - 2, y, w + 4, 4);
         SpriteSheet.fillRect(graphics, x - 3, y + 1, w + 6, 2);
         graphics.setColor(14622220);
         // Fill width is value * w / max, so max must be nonzero. For example, 29 of 58 on a
         // 146-wide bar fills 73.
         if(value > max) {
            value = max;
         }

         SpriteSheet.fillRect(graphics, x, y, value * w / max, 4);
      } else {
         graphics.setColor(8359057);
         SpriteSheet.fillRect(graphics, x, y, w, 5);
         SpriteSheet.fillRect(graphics, x - 1, y + 1, w + 2, 3);
         graphics.setColor(14622220);
         if(value > max) {
            value = max;
         }

         SpriteSheet.fillRect(graphics, x + 1, y + 1, value * w / max - 2, 3);
      }

   }

   private static void drawBanner(String text) {
      SpriteSheet.setClipRegion(graphics, 0, 35, 320, 43);
      // The banner timeline runs by frame: from 7 it draws, at 7 it may start song 6 once, the
      // arrow shows until 40, the text until 41, the band closes over frames 41 to 45, and after
      // 45 slideX climbs by 160 per frame.
      if(overlayFrame > 6) {
         if(GameState.subMode == 0 && GameState.grounded >= 3 && GameState.grounded <= 8 && matchPhase != 99 && overlayFrame == 7) {
            playSound(6);
         }

         graphics.setColor(0);
         SpriteSheet.fillRect(graphics, 0, 36 + bandInset - 2, 320, 2);
         SpriteSheet.fillRect(graphics, 0, 36 + bandInset + 40 - (bandInset << 1), 320, 2);
         fillGradientRect(graphics, 0, 36 + bandInset, 320, 40 - (bandInset << 1), 0, 5329233, 0);
         SpriteSheet.setClipRegion(graphics, 0, 19, 320, 240);
         int x = 288 - arrowImage.getWidth();
         if(overlayFrame < 40) {
            SpriteSheet.drawImage(graphics, arrowImage, x, 27 + arrowImage.getHeight(), 0);
         }

         if(overlayFrame < 41) {
            drawString(graphics, text, x >> 1, 56, 0, 18, 0);
         }

         if(overlayFrame > 40 && overlayFrame < 46) {
            // Five steps add 20, which takes a band of height 40 - 2 * bandInset from 40 to 0 if
            // bandInset starts at 0.
            bandInset += 4;
         }

         if(overlayFrame > 45) {
            slideX += 160;
         }
      }

      ++overlayFrame;
   }

   private static void drawScorePanel() {
      statusPanelHidden = true;
      if(GameState.grounded != 1) {
         // The box shrinks by a quarter each frame while grounded is not 1, starting from the
         // reset at the end. With fontHeights[2] 9 it goes from 33 to 24.
         boxHeight = boxHeight * 3 / 4;
      }

      if(matchKind != 2) {
         SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
         drawClosingBand(175 + (GameState.grounded == 2?0:-1), boxHeight, 54);
         if(overlayFrame > 6 && overlayFrame < 49) {
            int baseY = 175 + (boxHeight >> 1) + (GameState.grounded == 2?0:-1) + 1;
            int rowY = baseY - (GameState.grounded == 1?6:0);
            drawMatchFlagIcon(GameState.leftIndex, 83, rowY, 16);
            drawButtonShadow(graphics, 83, rowY, 0, 16);
            drawMatchFlagIcon(GameState.rightIndex, 216, rowY, 16);
            drawButtonShadow(graphics, 216, rowY, 0, 16);
            drawString(graphics, matchTeamNames[GameState.leftIndex], 73, rowY, 0, 20, 0);
            drawString(graphics, matchTeamNames[GameState.rightIndex], 250, rowY, 0, 17, 0);
            // while a side is selected the other side's value blinks
            if(GameState.grounded != 1 || GameState.selectedIndex == GameState.leftIndex || GameState.blinkTick % 6 < 3) {
               // userAtHome exchanges which state's label appears on which side of the dash.
               GameState owner = userAtHome?GameState.home:GameState.away;
               drawString(graphics, "" + owner.label, 152, rowY, 0, 20, 0);
            }

            if(GameState.grounded != 1 || GameState.selectedIndex == GameState.rightIndex || GameState.blinkTick % 6 < 3) {
               GameState owner = userAtHome?GameState.away:GameState.home;
               drawString(graphics, "" + owner.label, 169, rowY, 0, 17, 0);
            }

            drawString(graphics, "-", 160, rowY, 0, 18, 0);
            if(GameState.grounded == 1) {
               int statusY = rowY + fontHeights[2];
               drawString(graphics, goalText, 160, statusY, 2, 2, 0);
            }
         }

         // This resets only when matchKind is not 2.
         boxHeight = fontHeights[2] * 3 + 6;
      }
   }

   private static void drawHintPanel() {
      statusPanelHidden = true;
      drawHud();
      int lineCount;
      // hintText is overwritten with its wrapped form, so the wrapping carries over to later
      // frames. The box grows only past 3 lines.
      if(GameState.subMode != 3 && (lineCount = countLines(hintText = wrapText(hintText, 53, 295))) > 3) {
         boxHeight = fontHeights[2] * lineCount + 6;
      }

      drawClosingBand(158, boxHeight + 6, 70);
      if(overlayFrame > 6 && overlayFrame < 65) {
         if(substitutingTeam != -1 && subsLeft[substitutingTeam] != substitutions[substitutingTeam] && GameState.subMode == 12) {
            byte xOff = 0;
            if(overlayFrame < 35) {
               xOff = 3;
            }

            int team = substitutingTeam;
            drawMatchFlag(team, 53, 163);
            graphics.setColor(13421772);
            int diff = subsLeft[team] - substitutions[team];

            for(int row = 0; row < subsLeft[team] - substitutions[team]; ++row) {
               SpriteSheet.setClipRegion(graphics, 53, 145, 267, boxHeight + 6);
               graphics.setColor(xOff == 3?14745636:39168);
               // Rows are 10 pixels apart and centred on y 181. With diff 2, row 0 gets rowTop 176
               // and row 1 gets 186.
               int rowTop = 178 + ((row << 1) - diff + 1) * 10 / 2 + 3;
               SpriteSheet.fillTriangle(graphics, 191, rowTop - (xOff == 0?0:5), 200, rowTop - (xOff == 0?0:5), 195, rowTop - ((xOff == 0?5:0)));
               // lineup is read here with 6 entries per team. Before frame 35, xOff 3 picks the upper three of
               // them, and the triangle colour and direction flip at the same time.
               drawString(graphics, playerNames[team][lineup[team * 6 + row + xOff + 3 - subsLeft[team]]], 78, 175 + ascents[2] + ((row << 1) - diff + 1) * 10 / 2 + 10, 2, 9, 0);
            }
         } else {
            int textLines = countLines(hintText = wrapText(hintText = splitLines(hintText, 247), 53, 295));
            // The text block is centred vertically at 9 pixels per line.
            int textY = (boxHeight - textLines * 9) / 2;
            drawWrappedText(hintText, 53, textY + 158, 9, 1, 1, 0, -1);
         }

         if(GameState.subMode == 2) {
            drawHighlight(5, 154 + boxHeight - goalTeam, 1);
         } else {
            drawHighlight(5, 154 + boxHeight - goalTeam, 0);
         }
      }

      // This resets to a three-line box every frame, so the taller size applies only while the
      // branch above sets it again.
      boxHeight = fontHeights[2] * 3 + 6;
   }


  /**
   * Draws one row per entry of labelIds up to itemCount. The layout depends on screenId. A hidden
   * row does not advance y, so the rows after it close up.
   */
  private static void drawMenuItems(Graphics g, int x, int y, int itemCount, int selection, int[] labelIds, int textOffset)
  {
    if ((screenId == 137) || (screenId == 101) || (screenId == 131) || (screenId == 146)) {
      menuX = x;
    }
    int iconX;
    if (screenId == 124)
    {
      if ((screenId == 124) && ((returnScreen == 3) || (returnScreen == 101)))
      {
        menuX = x - 55;
        iconX = x - 55;
      }
      else
      {
        menuX = x - 100;
        iconX = x - 100;
      }
    }
    else if (screenId == 110)
    {
      menuX = x - 89;
      iconX = x - 60;
    }
    else if ((screenId != 129) && (screenId != 131))
    {
      menuX = x;
      iconX = 72;
    }
    else
    {
      iconX = x - 30;
      menuX = x - 45;
    }
    menuY = y;
    GameCanvas.itemCount = itemCount;
    // The clip is widened to the full 320x240 screen because earlier draws may have narrowed it.
    SpriteSheet.setClipRegion(g, 0, 0, 320, 240);
    boolean resumeAtFirstItem = (screenId == 101) || (screenId == 3) || (screenId == 137);
    // Only screens 101 and 3 keep menuItemCount. Every other screen, including 137, starts drawing
    // from item 0.
    if ((screenId != 101) && (screenId != 3)) {
      menuItemCount = 0;
    }
    int index = resumeAtFirstItem ? menuItemCount : 0;
    for (;;)
    {
      DisplaySetup.isRow4Available();
      if (index >= itemCount) {
        return;
      }
      // Rows are hidden as follows. On screen 101, item 3 shows only on compact displays and item
      // 4 only on large ones. On screen 129, item 1 is hidden while clearBonus is 0. On screen
      // 110, only item 0 shows unless hasCheckpoint is set and round is not negative.
      if (((DisplaySetup.isRow3Available()) || (screenId != 101) || (index != 3))
          && ((DisplaySetup.isRow4Available()) || (screenId != 101) || (index != 4))
          && ((screenId != 129) || (clearBonus != 0) || (index != 1))
          && ((screenId != 110) || ((hasCheckpoint) && (round >= 0)) || (index <= 0)))
      {
        if (pendingPick != selection) {
          pendingPick = selection;
        }
        int frame;
        // A row uses its highlighted frame only when it is the menuCursor row and highlighted is set.
        if ((index == menuCursor) && (highlighted)) {
          frame = 108;
        } else {
          frame = 107;
        }
        if ((screenId == 101) && ((index == 3) || (index == 4)))
        {
          if ((index == menuCursor) && (highlighted)) {
            frame = 95;
          } else {
            frame = 94;
          }
        }
        if ((screenId == 124) || (screenId == 139) || (screenId == 110))
        {
          if ((index == menuCursor) && (highlighted))
          {
            if (index == 0) {
              frame = 119;
            } else {
              frame = 121;
            }
          }
          else if (index == 0) {
            frame = 118;
          } else {
            frame = 120;
          }
        }
        if ((screenId == 139) || (screenId == 3000)) {
          Actor.menuSprite.spriteSheet.drawWithPalette(g, frame, 0, iconX + 28, y, 0, 0);
        }
        if ((screenId == 129) || (screenId == 131)) {
          Actor.menuSprite.spriteSheet.drawWithPalette(g, frame, 0, iconX + 5, y, 0, 0);
        }
        if ((screenId != 139) && (screenId != 129) && (screenId != 3000) && (screenId != 131)) {
          Actor.menuSprite.spriteSheet.drawWithPalette(g, frame, 0, iconX, y, 0, 0);
        }
        int textY = y + menuTextOffsetY + fontHeights[2] / 2;
        int textX = x + textOffset;
        if ((screenId == 137) || (screenId == 101) || (screenId == 131) || (screenId == 129) || (screenId == 146))
        {
          if (DisplaySetup.isRow4Available()) {
            iconX += 3;
          }
          textX = iconX + 60;
          iconX -= 16;
        }
        if ((screenId == 101) && (index == 3))
        {
          String label = getLabel(labelIds[index]);
          if (label != null) {
            drawMarkupString(g, label, 0, label.length(), textX + 2, textY, 2, 2, 0);
          }
        }
        else if ((screenId != 129) && (screenId != 131))
        {
          drawString(g, getLabel(labelIds[index]), textX + 1, textY, 2, (screenId != 101) && (screenId != 146) ? 2 : 2, 0);
        }
        else
        {
          drawString(g, getLabel(labelIds[index]), textX + 2, textY, 2, (screenId != 101) && (screenId != 146) ? 2 : 2, 0);
        }
        // The row pitch is 35 pixels, or 32 on large displays.
        y += 35;
        if (DisplaySetup.isRow4Available()) {
          y -= 3;
        }
      }
      index += 1;
    }
  }

  /**
   * The corner cuts extend past x+width and y+height by corner pixels. The painted box is
   * therefore (width+corner) by (height+corner). With inset, it shrinks by one pixel on every
   * side. Each edge is drawn twice, one pixel apart, to make a two-pixel outline.
   */
  private static void drawBevelBox(int x, int y, int width, int height, int corner, int color, boolean inset)
  {
    if (inset)
    {
      x += 1;
      y += 1;
      width -= 2;
      height -= 2;
    }
    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
    graphics.setColor(color);
    SpriteSheet.fillRect(graphics, x + corner, y, width - corner, height + corner);
    SpriteSheet.fillRect(graphics, x, y + corner, width + corner, height - corner);
    SpriteSheet.fillTriangle(graphics, x + corner, y, x, y + corner, x + corner, y + corner);
    SpriteSheet.fillTriangle(graphics, x, y + height, x + corner, y + height, x + corner, y + height + corner);
    SpriteSheet.fillTriangle(graphics, x + width, y, x + width, y + corner, x + width + corner, y + corner);
    SpriteSheet.fillTriangle(graphics, x + width, y + height + corner, x + width, y + height, x + width + corner, y + height);
    SpriteSheet.drawLine(graphics, x + corner, y, x + width, y);
    SpriteSheet.drawLine(graphics, x + corner + 1, y - 1, x + width - 1, y - 1);
    SpriteSheet.drawLine(graphics, x + corner, y, x, y + corner);
    SpriteSheet.drawLine(graphics, x + corner - 1, y, x, y + corner - 1);
    SpriteSheet.drawLine(graphics, x, y + corner, x, y + height);
    SpriteSheet.drawLine(graphics, x - 1, y + corner + 1, x - 1, y + height - 1);
    SpriteSheet.drawLine(graphics, x, y + height, x + corner, y + corner + height);
    SpriteSheet.drawLine(graphics, x, y + height + 1, x + corner - 1, y + corner + height);
    SpriteSheet.drawLine(graphics, x + width, y, x + width + corner, y + corner);
    SpriteSheet.drawLine(graphics, x + width + 1, y, x + width + corner, y + corner - 1);
    SpriteSheet.drawLine(graphics, x + width + corner, y + corner, x + width + corner, y + height);
    SpriteSheet.drawLine(graphics, x + width + corner + 1, y + corner + 1, x + width + corner + 1, y + height - 1);
    SpriteSheet.drawLine(graphics, x + width + corner, y + height, x + width, y + height + corner);
    SpriteSheet.drawLine(graphics, x + width + corner, y + height + 1, x + width + 1, y + height + corner);
    SpriteSheet.drawLine(graphics, x + corner, y + height + corner, x + width, y + height + corner);
    SpriteSheet.drawLine(graphics, x + corner + 1, y + height + corner + 1, x + width - 1, y + height + corner + 1);
    // The colour and the full-screen clip are left set, so later draws do not inherit the fill
    // colour or a narrower clip.
    graphics.setColor(5525841);
    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
  }

  private static void drawPanel(int x, int y, int width, int height, int color, boolean framed)
  {
    graphics.setColor(color);
    SpriteSheet.fillRect(graphics, x, y, width, height);
    if (framed) {
      drawFrameCorners(x, y, width, height);
    }
  }

  private static void drawFramedPanel(int x, int y, int width, int height, int color, boolean framed)
  {
    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
    graphics.setColor(color);
    SpriteSheet.fillRect(graphics, x, y, width, height);
    drawFrameCorners(x, y, width, height);
  }

  private static void drawShadowBox(int x1, int y1, int x2, int y2)
  {
    graphics.setColor(8359057);
    // The fill covers x1 to x2+2 inclusive. For example, x1=10 and x2=20 give a width of 13.
    SpriteSheet.fillRect(graphics, x1, y1, x2 - x1 + 3, y2 - y1 + 3);
    graphics.setColor(8359057);
    SpriteSheet.drawLine(graphics, x1 + 1, y1 + 1, x2 + 1, y2 + 1);
  }

  /**
   * The 3-pixel border and the one-pixel inner lines all stay within x..x+width-1 and
   * y..y+height-1.
   */
  private static void drawFrameCorners(int x, int y, int width, int height)
  {
    graphics.setColor(8359057);
    SpriteSheet.fillRect(graphics, x, y, width, 3);
    SpriteSheet.fillRect(graphics, x, y, 3, height);
    SpriteSheet.fillRect(graphics, x, y + height - 3, width, 3);
    SpriteSheet.fillRect(graphics, x + width - 3, y, 3, height);
    int left = x + 1;
    int top = y + 1;
    int right = x + width - 2;
    int bottom = y + height - 2;
    graphics.setColor(8359057);
    SpriteSheet.drawLine(graphics, left, top, right, top);
    SpriteSheet.drawLine(graphics, left, top, left, bottom);
    SpriteSheet.drawLine(graphics, right, top, right, bottom);
    SpriteSheet.drawLine(graphics, left, bottom, right, bottom);
  }

  private static void drawWidePanel(int x, int y, int width, int height, boolean framed)
  {
    drawPanel(15, y, 290, height, 16777215, true);
  }

  private static void drawWhitePanel(int x, int y, int width, int height)
  {
    drawPanel(x, y, width, height, 16777215, true);
  }

  /**
   * This overwrites the first row of hexX and hexY with a fixed radius-28 hexagon. The
   * six labels are then placed relative to its corners.
   */
  private static void drawStatHexagon(int centerX, int centerY, int selected)
  {
    Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 47, 0, centerX - 28, centerY - 28, 0, 0);
    int[] nodesX = hexX[0];
    hexX[0][3] = centerX;
    nodesX[0] = centerX;
    hexY[0][0] = centerY - 28 - 3;
    hexX[0][1] = hexX[0][2] = centerX + (28 * cos30 >> 8);
    hexY[0][1] = hexY[0][5] = centerY - (28 * sin30 >> 8);
    hexY[0][2] = hexY[0][4] = centerY + (28 * sin30 >> 8);
    hexY[0][3] = centerY + 28 + 3;
    hexX[0][4] = hexX[0][5] = centerX - (28 * cos30 >> 8);
    drawString(graphics, getLabel(160), hexX[0][0], hexY[0][0] - fontHeights[2] + ascents[2], 2, 2, 1);
    drawString(graphics, getLabel(158), hexX[0][0] + 64 - 8, hexY[0][1] - fontHeights[2], 2, 4, 1);
    drawString(graphics, getLabel(437), hexX[0][0] + 64 - 8, hexY[0][2] + (fontHeights[2] >> 1), 2, 4, 1);
    drawString(graphics, getLabel(161), hexX[0][3], hexY[0][3], 2, 2, 1);
    drawString(graphics, getLabel(438), hexX[0][0] - 64 + 4, hexY[0][4] + 7, 2, 1, 1);
    drawString(graphics, getLabel(163), hexX[0][0] - 64 + 4, hexY[0][5] - fontHeights[2], 2, 1, 1);
  }

  // Builds a hexagon around the centre whose corners move inward by each of six values, then outlines it.
  private static void drawPolygonRing(int centerX, int centerY, int size, byte[] values, int offset, int ring, int color)
  {
    int scale = 2;
    byte[] indexTable;
    // Arrays are compared by reference. Only the teamAttributes[0] and teamAttributes[1] arrays themselves
    // read through teamStatIndexes.
    if ((values != teamAttributes[0]) && (values != teamAttributes[1])) {
      indexTable = playerStatIndexes;
    } else {
      indexTable = teamStatIndexes;
    }
    byte top = values[indexTable[0] + offset];
    byte bottom = values[indexTable[1] + offset];
    byte upperLeft = values[indexTable[2] + offset];
    byte upperRight = values[indexTable[3] + offset];
    byte lowerRight = values[indexTable[4] + offset];
    byte lowerLeft = values[indexTable[5] + offset];
    hexX[ring][0] = centerX;
    hexY[ring][0] = centerY - (10 - top) * scale;
    hexX[ring][1] = centerX + ((10 - upperRight) * scale * cos30 >> 8);
    hexY[ring][1] = centerY - ((10 - upperRight) * scale * sin30 >> 8);
    hexX[ring][2] = centerX + ((10 - lowerRight) * scale * cos30 >> 8);
    hexY[ring][2] = centerY + ((10 - lowerRight) * scale * sin30 >> 8);
    hexX[ring][3] = centerX;
    hexY[ring][3] = centerY + (10 - bottom) * scale;
    hexX[ring][4] = centerX - ((10 - lowerLeft) * scale * cos30 >> 8);
    hexY[ring][4] = centerY + ((10 - lowerLeft) * scale * sin30 >> 8);
    hexX[ring][5] = centerX - ((10 - upperLeft) * scale * cos30 >> 8);
    hexY[ring][5] = centerY - ((10 - upperLeft) * scale * sin30 >> 8);
    graphics.setColor(color);
    // The modulo wraps the last corner back to the first, which closes the hexagon. The second
    // line, one pixel higher, thickens each edge. The loop count comes from hexX[0], so the
    // ring row must be at least that long.
    for (int i = 0; i < hexX[0].length; i++)
    {
      SpriteSheet.drawLine(graphics, hexX[ring][(i % hexX[0].length)], hexY[ring][(i % hexX[0].length)], hexX[ring][((i + 1) % hexX[0].length)], hexY[ring][((i + 1) % hexX[0].length)]);
      SpriteSheet.drawLine(graphics, hexX[ring][(i % hexX[0].length)], hexY[ring][(i % hexX[0].length)] - 1, hexX[ring][((i + 1) % hexX[0].length)], hexY[ring][((i + 1) % hexX[0].length)] - 1);
    }
  }

  private static void drawCrosshair(int x, int y, int fillColor, int borderColor)
  {
    graphics.setColor(fillColor);
    SpriteSheet.fillRect(graphics, x, y, 3, 3);
    graphics.setColor(borderColor);
    SpriteSheet.drawLine(graphics, x - 1, y, x - 1, y + 2);
    SpriteSheet.drawLine(graphics, x + 3, y, x + 3, y + 2);
    SpriteSheet.drawLine(graphics, x, y - 1, x + 2, y - 1);
    SpriteSheet.drawLine(graphics, x, y + 3, x + 2, y + 3);
  }

  /**
   * Integer.MIN_VALUE has no positive counterpart and comes back unchanged, still negative.
   */
  public static int absoluteValue(int value)
  {
    if (value < 0) {
      return -value;
    }
    return value;
  }

  /**
   * The phase is chosen by overlayFrame, which always advances. During frames 0-3, a 70-pixel line
   * slides in from the right in steps of 133: x=320, 187, then 54 twice. The 53 limit stops it
   * there. Frame 5 snaps slideX to 53. During frames 272-275, the line slides out to the right
   * until slideX reaches 320. All other frames draw nothing. The clip limits drawing to rows
   * 206-207.
   */
  private static void drawSlideLine(int x, int y, int width, int height, int color)
  {
    if ((overlayFrame < 4) && (overlayFrame >= 0))
    {
      SpriteSheet.setClipRegion(graphics, 0, 206, 320, 2);
      graphics.setColor(Integer.MAX_VALUE);
      SpriteSheet.drawLine(graphics, 320 - slideX, 207, 320 - slideX + 70, 207);
      if (320 - slideX - 1 > 53) {
        slideX += 133;
      }
    }
    else if ((overlayFrame > 4) && (overlayFrame < 6))
    {
      slideX = 53;
    }
    else if ((overlayFrame < 276) && (overlayFrame >= 272))
    {
      SpriteSheet.setClipRegion(graphics, 0, 206, 320, 2);
      graphics.setColor(Integer.MAX_VALUE);
      SpriteSheet.drawLine(graphics, slideX, 207, slideX + 70, 207);
      if (slideX < 320) {
        slideX += 133;
      }
    }
    overlayFrame += 1;
  }

  /**
   * Past duration+20, this returns before overlayFrame advances, so the count stays frozen. The band
   * closes from both edges by step per frame during frames duration-5 to duration-1. step is an
   * eighth of the height. For example, height 80 gives step 10, and after five steps bandInset is
   * 50, so the gradient is no longer drawn. The two-pixel black edges appear only while more than
   * 10 pixels of band remain.
   */
  private static void drawClosingBand(int top, int height, int duration)
  {
    if (overlayFrame > duration + 20) {
      return;
    }
    int step = (height >> 1) / 4;
    SpriteSheet.setClipRegion(graphics, 0, top, 320, height + 1);
    graphics.setColor(10289013);
    if (overlayFrame > 6)
    {
      if (height - 1 - (bandInset << 1) > 0) {
        fillGradientRect(graphics, 0, top + 1 + bandInset, 320, height - 1 - (bandInset << 1), 0, 5329233, 0);
      }
      if (height - 1 - (bandInset << 1) > 10)
      {
        graphics.setColor(0);
        SpriteSheet.fillRect(graphics, 0, top + 1 + bandInset - 2, 320, 2);
        SpriteSheet.fillRect(graphics, 0, top + 1 + bandInset + height - 1 - (bandInset << 1), 320, 2);
      }
      if ((overlayFrame > duration - 6) && (overlayFrame < duration)) {
        bandInset += step;
      }
      if (overlayFrame > duration) {
        slideX += 160;
      }
    }
    overlayFrame += 1;
  }

  /**
   * anchorX receives the width argument and pitchTop receives the height argument. The other methods
   * read them that way.
   */
  private static void setViewBounds(int x, int y, int width, int height, int margin, boolean flag)
  {
    arrowPadding = x;
    dialY = y;
    anchorX = width;
    pitchTop = height;
    nameCursorPos = dialY;
    pitchBottom = (anchorX - (margin << 1));
    idleTicks = (dialY + pitchTop - 5);
    barLength = anchorX;
  }

  // Maps a board position onto the view area the tactics screen sets (left, top, width, height).
  private static void computeFormationPoint(int column, int row, boolean flag)
  {
    // Coordinates are scaled by 32 before the divide so that integer division loses less. Column 0
    // and row 0 land at the centre of the view. For example, a width of 264 and column 3 give
    // 96*264/1056 = 24 pixels right of centre.
    int scaledColumn = column << 5;
    int scaledRow = row << 5;
    formationX = (scaledColumn * firstPicture / 1056 + (firstPicture >> 1) + cameraShakeX);
    formationY = (scaledRow * dialY / 672 + (dialY >> 1) + cameraShakeY);
  }

  private static void drawMenuBackground(boolean withLogo)
  {
    if (!pausedInMatch) {
      fillScreen(Integer.MAX_VALUE);
    }
    // The triangle shapes are drawn only when splashSheet is null. With pausedInMatch set, the right-hand
    // group moves 17 pixels right and the background fill is skipped.
    if (splashSheet == null)
    {
      graphics.setColor(12500672);
      SpriteSheet.fillTriangle(graphics, 0, 30, 0, 75, 40, -1);
      SpriteSheet.fillTriangle(graphics, 0, 30, 15, -1, 40, -1);
      graphics.setColor(15305790);
      SpriteSheet.fillTriangle(graphics, 0, 100, 0, 145, 79, -1);
      SpriteSheet.fillTriangle(graphics, 0, 100, 54, -1, 79, -1);
      if (!pausedInMatch)
      {
        SpriteSheet.fillTriangle(graphics, 276, 225, 320, 114, 344, 114);
        SpriteSheet.fillTriangle(graphics, 332, 140, 276, 226, 299, 226);
        SpriteSheet.fillTriangle(graphics, 277, 226, 310, 145, 327, 148);
      }
      else
      {
        SpriteSheet.fillTriangle(graphics, 293, 225, 337, 114, 361, 114);
        SpriteSheet.fillTriangle(graphics, 349, 140, 293, 226, 316, 226);
        SpriteSheet.fillTriangle(graphics, 294, 226, 327, 145, 344, 148);
      }
      if (!pausedInMatch)
      {
        SpriteSheet.fillTriangle(graphics, 251, 228, 280, 159, 293, 159);
        SpriteSheet.fillTriangle(graphics, 293, 159, 252, 226, 264, 226);
        graphics.setColor(12500672);
        SpriteSheet.fillTriangle(graphics, 224, 228, 242, 184, 260, 184);
        SpriteSheet.fillTriangle(graphics, 260, 184, 225, 226, 242, 226);
      }
    }
    if ((backgroundSprite != null) && (withLogo)) {
      backgroundSprite.drawPart(graphics, 0, 124, 50, 0, 0, 0);
    }
  }

  /**
   * overlayFrame, slideX and bandInset are shared by drawSlideLine and drawClosingBand. This
   * reset restarts both sequences.
   */
  public static void resetAnimation()
  {
    overlayFrame = 0;
    slideX = 0;
    bandInset = 0;
  }

  /**
   * Only the first occurrence is replaced. An empty replacement just deletes the character. With
   * no occurrence, the same string is returned. A null text throws when the StringBuffer is built.
   */
  public static String replaceChar(String text, char target, String replacement)
  {
    StringBuffer buffer = new StringBuffer(text);
    int index = text.indexOf(target);
    if (index != -1)
    {
      buffer.deleteCharAt(index);
      return buffer.insert(index, replacement).toString();
    }
    return text;
  }

  private static boolean isSupported()
  {
    return false;
  }

  private static void drawColoredBand(int x, int y, int width, int height, int alpha, int color, int borderColor, int flags)
  {
    graphics.setColor(color);
    SpriteSheet.fillRect(graphics, x, 141, 151, 68);
  }


    /**
     * Per-frame dispatch on screenId. Each case draws one screen and handles its input.
     * needsRedraw requests a one-time full repaint of the backdrop and is cleared once that
     * repaint is done.
     */
    private static void updateMenuScreen() {
        switch (screenId) {
            case 3: {
                busy = true;
                drawPauseMenu();
                break;
            }
            case 50: {
                drawReplayFrame();
                // Runs initParticles once per pending flag. Clearing the flag afterwards stops it
                // from re-running every frame.
                if (particleInitPending) {
                    initParticles();
                    particleInitPending = false;
                }
                // Only weather 1 and 2 have particle effects. Any other value, including 0 and
                // 3, draws none.
                if (weather == 2) {
                    drawRain();
                } else if (weather == 1) {
                    drawSnow();
                }
                // Key 256 toggles replayPlaying, but a press or hold of 64 or 4 later in the same frame
                // clears it again.
                if (isPressed(256)) {
                    replayPlaying = !replayPlaying;
                }
                // Key 4096 leaves this screen. The break skips the HUD for this frame. The first
                // press while active runs the full exit, and later presses only call setState(4).
                if (isPressed(4096)) {
                    if (paused) {
                        playSound(14);
                        paused = false;
                    }
                    replayPlaying = true;
                    isSceneChanged = true;
                    GameState.resumeRequested = true;
                    if (active) {
                        setState(2);
                        changeState(3);
                        // menuCursor is set to -1 so that no menu row is selected when screen 3
                        // opens.
                        menuCursor = -1;
                        highlighted = false;
                        // An exception from stopSound is swallowed, so the flags below are still
                        // reset and the transition completes.
                        try {
                            stopSound();
                        } catch (Exception ex) {
                        }
                        pausedInMatch = true;
                        active = false;
                    } else {
                        setState(4);
                    }
                    break;
                }
                final int y = fontHeights[2] + 2;
                graphics.setColor(0);
                SpriteSheet.fillRect(graphics, 0, 0, 320, 26);
                drawMessageScreen(347, false);
                // The label blinks on for 5 of every 10 ticks of screenTicks.
                if (screenTicks % 10 < 5) {
                    drawString(graphics, getLabel(440), 5, 12, 0, 17, 0);
                }
                for (int i = 0; i < 2; ++i) {
                    boolean held = false;
                    // i == 0 is the 64 key shown at x 21 and i == 1 is the 4 key at x 84. A press
                    // or hold swaps the frame (116 and 115 instead of 112 and 111) and clears
                    // replayPlaying.
                    if (((isPressed(64) || isHeld(64)) && i == 0) || ((isPressed(4) || isHeld(4)) && i == 1)) {
                        graphics.setColor(251, 207, 2);
                        replayPlaying = false;
                        held = true;
                    }
                    if (i == 0) {
                        if (held) {
                            Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 116, 0, 21 + hudOffsetX, y - 10, 0, 0);
                        } else {
                            Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 112, 0, 21 + hudOffsetX, y - 10, 0, 0);
                        }
                    } else if (held) {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 115, 0, 84 + hudOffsetX, y - 10, 0, 0);
                    } else {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 111, 0, 84 + hudOffsetX, y - 10, 0, 0);
                    }
                }
                graphics.setColor(16777215);
                SpriteSheet.drawRect(graphics, 39 + hudOffsetX, y + 1 - 6, 36, 5);
                graphics.setColor(228, 140, 6);
                // The two positions wrap at 2580, so a negative difference gets 2580 added.
                // Example: replayStart 2500, replayCursor 100 and replayEnd 200 give played = 180 and span = 280,
                // so the fill is 180 * 35 / 280 = 22 pixels wide.
                int played = replayCursor - replayStart;
                final int length = replayEnd - replayStart;
                if (played < 0) {
                    played = replayCursor + 2580 - replayStart;
                }
                // length must be strictly positive to be used as it is. When replayEnd equals replayStart,
                // the span becomes the full 2580 rather than zero.
                final int span = (length > 0) ? length : (replayEnd + 2580 - replayStart);
                // The fill starts one pixel inside the 36-wide outline and is 35 wide at most,
                // which it reaches when played equals span.
                SpriteSheet.fillRect(graphics, 40 + hudOffsetX, y + 2 - 6, played * 35 / span, 4);
                graphics.setColor(16711680);
                // The indicator blinks only while replayCursor has not reached replayEnd. Its frame and x
                // depend on replayPlaying.
                if (replayCursor != replayEnd && screenTicks % 10 < 5) {
                    if (replayPlaying) {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 114, 0, 129 + hudOffsetX, y - 10, 0, 0);
                        break;
                    }
                    Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 113, 0, 131 + hudOffsetX, y - 10, 0, 0);
                    break;
                }
                break;
            }
            case 51: {
                drawLineupScreen();
                break;
            }
            case 101: {
                if (menuMusicPending) {
                    if (previousScreen == 124 || previousScreen == 101 || previousScreen == 113) {
                        playSound(12);
                    }
                    if (checkedB) {
                        menuMusicPending = false;
                    }
                }
                // menuEntryCount counts the five entries, skipping index 3 unless displaySetupExists. The
                // result is therefore 4 or 5.
                menuLabels = new int[] { 26, 25, 33, 35, 44 };
                menuEntryCount = 0;
                for (int j = 0; j < menuLabels.length; ++j) {
                    if (displaySetupExists || j != 3) {
                        ++menuEntryCount;
                    }
                }
                int itemsToDraw = 0;
                int visible = 0;
                int step = 0;
                // Steps until 5 entries count as visible. The slot where step + menuItemCount == 3 is
                // skipped unless displaySetupExists, so itemsToDraw ends at 5 or 6. The item count drawn below is
                // capped at 5.
                while (visible < 5) {
                    if (displaySetupExists || step + menuItemCount != 3) {
                        ++visible;
                    }
                    ++itemsToDraw;
                    ++step;
                }
                // ORed in before needsRedraw is cleared, so the menu items are still drawn on the
                // frame that repaints the backdrop.
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawMenuBackground(true);
                }
                if (contentDirty) {
                    // The menu top is y 47, or 35 when isRow3Available() holds, and 23 if isRow4Available()
                    // also holds.
                    drawMenuItems(graphics, 70, 47 + (DisplaySetup.isRow3Available() ? (-12 - (DisplaySetup.isRow4Available() ? 12 : 0)) : 0), (menuItemCount + itemsToDraw > 5) ? 5 : (itemsToDraw + menuItemCount), menuCursor, menuLabels, 0);
                }
                if (screenState != 2 || screenId != 101) {
                    if (needsRedraw) {
                        drawScreenTitle(getLabel(0), false, true);
                        needsRedraw = false;
                    }
                    drawFooterBar(getLabel(285), 0, 214, 320, fontHeights[2] + 14, 2132310789);
                }
                drawFooterBar(getLabel(0), 0, 214, 320, 26, 5329233);
                int arrowFrame = 96;
                if (okKeyPressed) {
                    arrowFrame = 97;
                }
                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, arrowFrame, 0, 268, 214, 0, 0);
                handleKeyInput();
                break;
            }
            case 102: {
                if (downArrowPressed || upArrowPressed) {
                    pressLatched = true;
                }
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, pausedInMatch);
                    if (!pausedInMatch) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawMenuBackground(false);
                    }
                }
                int rowCount = (competitionType == 0) ? 9 : 2;
                if (returnScreen == 120) {
                    rowCount = 2;
                }
                menuLabels = new int[] { 117, 118, 119, 120, 121, 122, 123, 124, 125 };
                // Vertically centers the rows. Example: 9 rows give 103 - 10 * 15 / 2 = 28, and 2
                // rows give 103 - 3 * 15 / 2 = 81.
                final int listTop = 103 - (rowCount + 1) * 15 / 2;
                int shiftY = 0;
                if (screenId == 102 && (previousScreen == 104 || previousScreen == 105)) {
                    shiftY = -19;
                }
                boolean paged = false;
                int shownRows;
                // More than 6 rows switches to a paged view of 4 rows starting at listScroll, with
                // scroll arrows. With 9 rows, the down arrow shows while listScroll is below 5, the
                // last page start.
                if (rowCount > 6) {
                    shownRows = 4;
                    paged = true;
                } else {
                    shownRows = rowCount;
                }
                if (paged) {
                    int upFrame = 75;
                    if (upArrowPressed) {
                        upFrame = 76;
                    }
                    // pressLatched latches once either arrow key is pressed, and the up arrow is only
                    // drawn while it is latched. It is cleared again only on page 0 with the down
                    // arrow released.
                    if (listScroll > 0 && pressLatched) {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, upFrame, 0, 160, 35, 0, 0);
                    }
                    if (listScroll == 0 && !downArrowPressed) {
                        pressLatched = false;
                    }
                    int downFrame = 77;
                    if (downArrowPressed) {
                        downFrame = 78;
                    }
                    if (listScroll < 5) {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, downFrame, 0, 160, 185, 0, 0);
                    }
                }
                for (int i = listScroll; i < listScroll + shownRows; ++i) {
                    // Row top. Example: 9 rows, the first visible row, and shiftY = 0 give 28 + 4 + 0
                    // + 8 + 43 = 83. The 43 is the paged-mode shift 29 * (7 - 4) / 2.
                    int rowY = listTop + 4 + (i - listScroll) * 29 + shiftY;
                    if (screenId == 102) {
                        rowY += 8;
                    }
                    int labelX = 16 + settingsLabelInset;
                    if (paged) {
                        rowY += 29 * (7 - shownRows) / 2;
                    }
                    graphics.setColor(0);
                    SpriteSheet.fillRect(graphics, 19, rowY - 1, 282, 26);
                    graphics.setColor(15461355);
                    SpriteSheet.fillRect(graphics, 20, rowY, 280, 24);
                    drawArrowsDefault(211, rowY + 3, 40, 1);
                    int textY = rowY + (fontHeights[2] / 2 + settingsTextOffsetY);
                    String value = "";
                    // With the default settingsLabelInset of 23, labelX ends at 44, so the row label starts at
                    // x = 44 - 12 = 32.
                    labelX += 5;
                    drawString(graphics, getLabel(menuLabels[i]), labelX - 4 - 8, textY, 2, 17, 0);
                    Label_1932: {
                        int labelId;
                        switch (i) {
                            case 0: {
                                value = matchLengths[matchLengthIndex] + " " + getLabel(103);
                                break Label_1932;
                            }
                            case 1: {
                                labelId = 136 + aiSkill;
                                break;
                            }
                            case 2: {
                                labelId = 236 + extraTimeSetting;
                                break;
                            }
                            case 3: {
                                // The last value of each setting maps to the shared label 126
                                // instead of continuing its own label series. These values are
                                // stadium 6, weather 3, kitAccents 2 and goalPalette 4. The
                                // counts passed to adjustIndex below (7, 4, 3, 5) are one more
                                // than each of these values.
                                labelId = ((stadium == 6) ? 126 : (127 + stadium));
                                break;
                            }
                            case 4: {
                                labelId = ((weather == 3) ? 126 : (142 + weather));
                                break;
                            }
                            case 5: {
                                labelId = ((kitAccents == 2) ? 126 : (145 + kitAccents));
                                break;
                            }
                            case 6: {
                                labelId = ((goalPalette == 4) ? 126 : (147 + goalPalette));
                                break;
                            }
                            case 7: {
                                labelId = 252 + (hasOption ? 0 : 1);
                                break;
                            }
                            case 8: {
                                // ballPalette breaks its series twice: 4 shows label 149 and 5
                                // shows the shared label 126. The values 0 to 3 map to 151 to 154.
                                labelId = ((ballPalette == 4) ? 149 : ((ballPalette == 5) ? 126 : (151 + ballPalette)));
                                break;
                            }
                            default: {
                                break Label_1932;
                            }
                        }
                        // Cases 1 to 8 assign labelId. Case 0 and the default leave the labeled block
                        // early so that labelId is never read unassigned. The default leaves value as the
                        // empty string.
                        value = getLabel(labelId);
                    }
                    drawString(graphics, value, 211, textY, 2, 18, 0);
                }
                if (returnScreen != 120) {
                    drawFooterBar(getLabel(17), 0, 214, 320, 26, 2132310789);
                }
                if (needsRedraw) {
                    needsRedraw = false;
                    drawScreenTitle(getLabel(1), true, returnScreen != 120);
                }
                drawFooterBar(getLabel(285), 0, 214, 320, 26, 2132310789);
                drawScreenTitle(getLabel(1), true, returnScreen != 120);
                needsRedraw = false;
                // Keys 1 and 16 move the selected row over rowCount rows with wrap-around. Every other
                // branch then edits only the setting on the selected row.
                if ((menuCursor = adjustIndex(1, 16, menuCursor, rowCount, true)) == 0) {
                    final int oldDepth = matchLengthIndex;
                    // Changing matchLengthIndex or aiSkill calls syncGame(true). The other settings
                    // are stored without it.
                    matchLengthIndex = adjustIndex(64, 4, matchLengthIndex, 5, false);
                    if (oldDepth != matchLengthIndex) {
                        syncGame(true);
                    }
                }
                if (menuCursor == 1) {
                    final int oldPage = aiSkill;
                    aiSkill = adjustIndex(64, 4, aiSkill, 6, false);
                    if (oldPage != aiSkill) {
                        syncGame(true);
                    }
                }
                else if (menuCursor == 2) {
                    extraTimeSetting = adjustIndex(64, 4, extraTimeSetting, 2, false);
                }
                else if (menuCursor == 3) {
                    stadium = adjustIndex(64, 4, stadium, 7, false);
                }
                else if (menuCursor == 4) {
                    // weather is the only setting here stepped with wrap-around (true). The
                    // others are passed false.
                    weather = adjustIndex(64, 4, weather, 4, true);
                }
                else if (menuCursor == 5) {
                    kitAccents = adjustIndex(64, 4, kitAccents, 3, false);
                }
                else if (menuCursor == 6) {
                    goalPalette = adjustIndex(64, 4, goalPalette, 5, false);
                }
                else if (menuCursor == 7) {
                    // Either horizontal key (64 or 4) flips the boolean option, so there is no
                    // separate on or off direction.
                    if (isPressed(64) || isPressed(4)) {
                        hasOption = !hasOption;
                    }
                }
                else if (menuCursor == 8) {
                    ballPalette = adjustIndex(64, 4, ballPalette, 6, false);
                }
                // Records the row count of this layout. itemCount becomes 100 for the 2-row layout
                // and 55 for the 9-row one.
                entryCount = rowCount;
                if (rowCount == 2) {
                    itemCount = 100;
                }
                else {
                    itemCount = 55;
                }
                handleKeyInput();
                break;
            }
            case 103: {
                drawTeamSelect();
                break;
            }
            case 104: {
                if (needsRedraw) {
                    drawBackdrop(true, pausedInMatch);
                    if (!pausedInMatch) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawMenuBackground(false);
                    }
                    drawString(graphics, loadedTeamNames[GameState.leftIndex], 79, 80, 2, 2, 1);
                    // 1 - playerIndex picks the other side, which holds only while playerIndex is
                    // 0 or 1.
                    drawString(graphics, loadedTeamNames[1 - GameState.leftIndex], 241, 80, 2, 2, 1);
                    // In mode 0 the card id is drawn directly. Other modes look it up through
                    // slotTeams.
                    drawFlag(graphics, (competitionType == 0) ? matchTeams[0] : slotTeams[matchTeams[GameState.leftIndex]], 65, 54);
                    drawFlag(graphics, (competitionType == 0) ? matchTeams[1] : slotTeams[matchTeams[1 - GameState.leftIndex]], 234, 54);
                    drawOutlined(graphics, 65, 54, 5257064);
                    drawOutlined(graphics, 234, 54, 5257064);
                    Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 55, 0, 160, kitChoice, 0, 0);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    graphics.setColor(8359057);
                    SpriteSheet.fillRect(graphics, 8, 120, 305, 18);
                }
                drawArrows(160, 136 - kitButtonLift, 101, 1, 1);
                // kitChoice packs the two kits: / 2 gives team 0's and % 2 team 1's, and userAtHome
                // (leftIndex 0) puts team 0 on the left. Example: with kitChoice 2 and userAtHome false,
                // the left side shows label 176 and the right side label 177.
                drawString(graphics, getLabel(176 + (userAtHome ? (kitChoice / 2) : (kitChoice % 2))), 95, 129, 2, 18, 0);
                drawString(graphics, getLabel(176 + (userAtHome ? (kitChoice % 2) : (kitChoice / 2))), 225, 129, 2, 18, 0);
                drawColoredBand(8, 141, 150, 67, 20, 7842841, 7842841, 1);
                drawColoredBand(162, 141, 150, 67, 20, 7842841, 7842841, 1);
                graphics.setColor(0);
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                Actor.spareUnit.looping = true;
                Actor.spareUnit.advanceFrame();
                // The pose cycles through 0 to 7 every 400 ticks. Poses 5 to 7 fold back to 3 to 1
                // with flipX set, so the figure sweeps back and forth. The +200 makes tick 0 start
                // at pose 4.
                int pose = (screenTicks + 200) % 400 / 50;
                if (pose > 4) {
                    pose = 8 - pose;
                    Actor.spareUnit.flipX = true;
                }
                else {
                    Actor.spareUnit.flipX = false;
                }
                // For 30 of every 37 ticks the base animation is 64, and 161 otherwise. The folded
                // pose is added to either base.
                Actor.spareUnit.setAnimation(((screenTicks % 37 < 30) ? 64 : 161) + pose, false);
                Actor.spareUnit.spriteSheet.drawAt(graphics, 85, 200, Actor.spareUnit.flipX, false, Actor.spareUnit.spriteId, GameState.leftIndex);
                // The right-hand figure is drawn with flipX inverted, so it mirrors the left one.
                Actor.spareUnit.spriteSheet.drawAt(graphics, 235, 200, !Actor.spareUnit.flipX, Actor.spareUnit.flipY, Actor.spareUnit.spriteId, GameState.rightIndex);
                drawFooterBar(getLabel(16), 0, 214, 320, 26, 2132310789);
                if (needsRedraw) {
                    needsRedraw = false;
                }
                if (competitionType == 6) {
                    drawScreenTitle(getLabel(3), false, true);
                }
                else {
                    drawScreenTitle(getLabel(3), true, true);
                }
                handleKeyInput();
                break;
            }
            case 105: {
                drawTacticsScreen();
                break;
            }
            case 106: {
                drawMatchReport();
                break;
            }
            case 107: {
                isSceneChanged = true;
                // Making replayCursor equal replayStart starts the screen-50 progress bar at zero.
                replayCursor = replayStart;
                changeState(50);
                break;
            }
            case 108: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!pausedInMatch) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawMenuBackground(false);
                }
                menuLabels = new int[] { 186, 187, 188, 0 };
                drawMenuItems(graphics, 154, 76, 4, menuCursor, menuLabels, 0);
                drawScreenTitle(getLabel(11), true, true);
                handleKeyInput();
                break;
            }
            case 109: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!pausedInMatch) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawMenuBackground(false);
                    }
                }
                statCompareMask = 0;
                drawPitchLines(0, 0, 0, 0, 0);
                if (needsRedraw) {
                    drawScreenTitle(getLabel(10), true, true);
                    needsRedraw = false;
                }
                handleKeyInput();
                break;
            }
            case 110: {
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, pausedInMatch);
                    if (!pausedInMatch) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawMenuBackground(false);
                    }
                    drawWhitePanel(13, 123, 294, 68);
                    if (menuCursor == 0) {
                        // The shift picks label 255 for competition 2 or lower and 257 above.
                        drawString(graphics, getLabel(255 + (((competition <= 2) ? 0 : 1) << 1)), 160, 148, 2, 2, 0);
                        if (hasCheckpoint && round >= 0) {
                            drawString(graphics, getLabel(259), 160, 135, 2, 2, 0);
                            drawWrappedText(splitLines(getLabel(260), 274), 160, 161, 9, 1, 2, 0, -1);
                        }
                    }
                    else if (hasCheckpoint && round >= 0) {
                        drawFlag(graphics, slotTeams[matchTeams[0]], 119, 153 + fontHeights[2] - ascents[2] - 14);
                        drawHighlight(graphics, 119, 153 + fontHeights[2] - ascents[2] - 14);
                        loadTeam(0, slotTeams[matchTeams[0]], 0);
                        drawString(graphics, loadedTeamNames[0], 156, 153, 2, 1, 1);
                    }
                    else {
                        drawWrappedText(splitLines(getLabel(256 + (((competition <= 2) ? 0 : 1) << 1)), 274), 160, 173, 9, 1, 2, 1, -1);
                    }
                    needsRedraw = false;
                }
                // Without a checkpoint, or while round is negative, the menu offers only the
                // first item.
                if (screenId == 110 && (!hasCheckpoint || round < 0)) {
                    menuLabels = new int[] { 197 };
                }
                else {
                    menuLabels = new int[] { 197, 198 };
                }
                if (contentDirty) {
                    drawMenuItems(graphics, 154, 55, menuLabels.length, menuCursor, menuLabels, 0);
                }
                // For competitions 0 to 4 this equals 80 + competition. Any other value falls back
                // to label 198.
                int titleLabel = 0;
                switch (competition) {
                    case 0: {
                        titleLabel = 80;
                        break;
                    }
                    case 1:
                    case 2: {
                        titleLabel = 80 + competition;
                        break;
                    }
                    case 3:
                    case 4: {
                        titleLabel = 83 + competition - 3;
                        break;
                    }
                    default: {
                        titleLabel = 198;
                        break;
                    }
                }
                drawFooterBar(getLabel(285), 0, 214, 320, 26, 2132310789);
                drawScreenTitle(getLabel(titleLabel), true, false);
                handleKeyInput();
                break;
            }
            case 111:
            case 122: {
                handleKeyInput();
                break;
            }
            case 112: {
                if (!pausedInMatch) {
                    drawMenuBackground(false);
                }
                ++animCounter;
                final byte[] wobble = { 0, 1, 2, 1, 0, -1, -2, -1 };
                drawScreenTitle(getLabel(239), false, true);
                String label;
                if (competition == 0) {
                    label = getLabel(45);
                }
                else {
                    label = getLabel(80 + competition);
                }
                drawWhitePanel(5, 68, 310, 104);
                drawWrappedText(getLabel(455) + label + getLabel(456), 160 + wobble[animCounter / 4 % 8], 80, 20, 2, 2, 0, -1);
                handleKeyInput();
                break;
            }
            case 113: {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!pausedInMatch) {
                    drawMenuBackground(false);
                }
                drawWhitePanel(15, 41, 290, 150);
                final byte[] wobble = { 0, 1, 2, 1, 0, -1, -2, -1 };
                // Within the window of 9 to 98, competitions 0 to 4 toggle entries 3 to 7. That is
                // competition + 3, repeated on every frame spent in the window.
                if (animCounter < 99 && animCounter >= 9) {
                    drawTrophy(0);
                    switch (competition) {
                        case 0: {
                            clearAchievement(3);
                            break;
                        }
                        case 1: {
                            clearAchievement(4);
                            break;
                        }
                        case 2: {
                            clearAchievement(5);
                            break;
                        }
                        case 3: {
                            clearAchievement(6);
                            break;
                        }
                        case 4: {
                            clearAchievement(7);
                            break;
                        }
                    }
                    // The wobble table shifts x by -2 to 2. Here it advances every 2 counts (a
                    // 16-count cycle), while screen 112 uses / 4 (a 32-count cycle).
                    drawTextLines(getLabel(80 + competition) + getLabel(457), 160 + wobble[animCounter / 2 % 8], 61, fontHeights[2], 2, 0, -1, false, true);
                }
                // The confirm mask 8448 skips ahead by adding 110, which pushes animCounter past
                // the 9 to 98 window. resetInput keeps the same press from reaching
                // handleKeyInput this frame. Example: a press at 20 becomes 130, then 131 after
                // the increment below.
                if (animCounter > 110 || isPressed(8448)) {
                    drawDialog(getLabel(318));
                    if (!isPlaying()) {
                        playSound(12);
                    }
                    if (animCounter < 110) {
                        animCounter += 110;
                        resetInput();
                    }
                }
                if (++animCounter > 110) {
                    drawScreenTitle(getLabel(36), false, true);
                }
                else {
                    drawScreenTitle(getLabel(238), false, true);
                }
                handleKeyInput();
                break;
            }
            case 114:
            case 126: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                    resetInput();
                }
                // Reset on every frame before the sub-screen draws. The footer shows a label only
                // when textWindowTop is no longer -1 by the time the footer is drawn.
                textWindowTop = -1;
                if (!pausedInMatch) {
                    drawMenuBackground(false);
                }
                if (tablePage > 0 && (round > 0 || secondLeg) && bannerShown) {
                    drawPlayerStats();
                }
                else if (round >= 3 && competitionType != 2 && screenId != 126) {
                    drawBracket();
                }
                else {
                    drawStandings();
                }
                drawFooterBar("   " + ((textWindowTop != -1) ? getLabel(textWindowTop) : ""), 0, 214, 320, fontHeights[2] + 10 + 5, 2132310789);
                // Competition 2 shows label 6, competitions 3 and 4 show label 7, and all others
                // show label 5.
                drawScreenTitle(getLabel(5 + ((competition == 2) ? 1 : ((competition >= 3 && competition <= 4) ? 2 : 0))), screenId == 114, competitionType != 6);
                handleKeyInput();
                break;
            }
            case 115: {
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!pausedInMatch) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawMenuBackground(false);
                }
                drawFixtureList();
                drawFooterBar("", 0, 214, 320, fontHeights[2] + 14 + 5, 2132310789);
                drawScreenTitle(getLabel(9), false, true);
                handleKeyInput();
                break;
            }
            case 116: {
                textWindowTop = -1;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!pausedInMatch) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawMenuBackground(false);
                }
                drawFixtureList();
                drawFooterBar(getLabel(14) + "   " + ((textWindowTop != -1) ? getLabel(textWindowTop) : ""), 0, 214, 320, fontHeights[2] + 13 + 5, 2132310789);
                drawScreenTitle(getLabel(6 + ((competition <= 2) ? 0 : 1)), true, true);
                handleKeyInput();
                break;
            }
            case 119: {
                if (!isPlaying()) {
                    playSound(12);
                }
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!pausedInMatch) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawMenuBackground(false);
                    }
                    drawScreenTitle(getLabel(36), true, false);
                    needsRedraw = false;
                }
                else {
                    drawFooterBar(getLabel(526), 0, 214, 320, 26, 2132310789);
                    drawNavArrows(true, false);
                }
                drawDialog(getLabel(318));
                handleKeyInput();
                break;
            }
            case 120: {
                drawOptionsMenu();
                break;
            }
            case 121: {
                if (needsRedraw) {
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawMenuBackground(true);
                    if (pausedInMatch) {
                        drawBackdrop(!pausedInMatch, false);
                    }
                    needsRedraw = false;
                }
                drawFooterBar("", 0, 214, 320, 26, 2132310789);
                drawScreenTitle(getLabel(94), true, false);
                if (!trainingMatch) {
                    drawDialog(getLabel(348));
                }
                else {
                    drawDialog(getLabel(869));
                }
                handleKeyInput();
                break;
            }
            case 123: {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                if (needsRedraw) {
                    drawBackdrop(true, pausedInMatch);
                    needsRedraw = false;
                    if (!pausedInMatch) {
                        drawMenuBackground(false);
                    }
                    String text;
                    if (showExtraInfo || cupStarted) {
                        // Competition 4 uses the same offset as competition 3 (competition - 1).
                        text = getLabel(310 + cupStage + ((competition == 4) ? (competition - 1) : competition));
                    }
                    else {
                        text = getLabel(310 + cupStage);
                    }
                    final String wrapped = wrapText(text, 5 + ((!showExtraInfo && !cupStarted) ? 5 : 18), 295);
                    countLines(wrapped);
                    int panelH = (!showExtraInfo && !cupStarted) ? 140 : 170;
                    // Centers the panel between y 30 and 190. Because - binds tighter than >>,
                    // this is (240 - panelH - 50) / 2 + 30. Example: panelH = 140 gives 55, and panelH =
                    // 170 gives 40. cupPanelTrim (default -10) trims the height.
                    drawWhitePanel(5, (240 - panelH - 50 >> 1) + 30, 310, panelH + cupPanelTrim);
                    if (!showExtraInfo && !cupStarted) {
                        drawTextLines(getLabel(310 + cupStage), 160, 96, fontHeights[2], 3, 0, -1, false, true);
                    }
                    else {
                        drawTextLines(wrapped, 14, 65, fontHeights[2], 1, 1, -1, false, true);
                    }
                }
                drawFooterBar("", 0, 214, 320, 26, 2132310789);
                drawScreenTitle(getLabel(307 + ((!showExtraInfo && !cupStarted) ? 0 : 1)), true, true);
                if (isPressed(8448)) {
                    // returnScreen = 123 records this screen as the origin before screen 102 opens.
                    changeState((!showExtraInfo && !cupStarted) ? 122 : 102);
                    if (showExtraInfo || cupStarted) {
                        returnScreen = 123;
                        break;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    if (cupStarted) {
                        if (previousScreen == 139 || screenId == 123) {
                            if (competition == 1) {
                                changeState(137);
                            }
                            else {
                                changeState(129);
                            }
                            needsRedraw = true;
                            break;
                        }
                        changeState(previousScreen);
                        break;
                    }
                    else {
                        changeState(110);
                    }
                    break;
                }
                break;
            }
            case 124: {
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(!pausedInMatch, false);
                    needsRedraw = false;
                    drawMenuBackground(true);
                }
                if (matchKind == 2) {
                    if (subOption == 1) {
                        drawScreenTitle(getLabel(195), false, true);
                    }
                    else {
                        drawScreenTitle(getLabel(196), false, true);
                    }
                }
                else if (subOption == 0 && matchKind == 6) {
                    drawScreenTitle(getLabel(196), false, true);
                }
                else {
                    drawScreenTitle(getLabel(194 + subOption), false, true);
                }
                menuLabels = new int[] { 236, 237 };
                if (contentDirty) {
                    drawMenuItems(graphics, 154, 80, 2, menuCursor, menuLabels, 5);
                    if (pausedInMatch) {
                        drawWhitePanel(20, 141, 280, 66);
                        String s;
                        if (subOption == 0) {
                            s = splitLines(getLabel(864), 260);
                        }
                        else {
                            s = splitLines(getLabel(868), 260);
                        }
                        // Centers the wrapped text on y 174 using a 12-pixel line height. Example:
                        // 3 lines start at 174 - 18 = 156.
                        drawWrappedText(s, 160, 174 - countLines(s) * 12 / 2, 12, 1, 2, 1, -1);
                    }
                }
                drawFooterBar(getLabel(15), 0, 214, 320, fontHeights[2] + 14, 2132310789);
                handleKeyInput();
                break;
            }
            case 125: {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!pausedInMatch) {
                        drawMenuBackground(false);
                    }
                }
                final int color = 8962934;
                final int corner = 4;
                final int height = 135;
                final int width = 258;
                final int top = 61;
                final int left = 31;
                graphics.setColor(color);
                // Each edge is drawn twice, offset by one pixel, to give an octagonal frame two
                // pixels thick. The frame starts at x 31, y 61, is 258 + 8 wide and 135 + 8 tall,
                // and has corner cuts of 4.
                SpriteSheet.drawLine(graphics, left + corner, top, left + width, top);
                SpriteSheet.drawLine(graphics, left + corner + 1, top - 1, left + width - 1, top - 1);
                SpriteSheet.drawLine(graphics, left + corner, top, left, top + corner);
                SpriteSheet.drawLine(graphics, left + corner - 1, top, left, top + corner - 1);
                SpriteSheet.drawLine(graphics, left, top + corner, left, top + height);
                SpriteSheet.drawLine(graphics, left - 1, top + corner + 1, left - 1, top + height - 1);
                SpriteSheet.drawLine(graphics, left, top + height, left + corner, top + corner + height);
                SpriteSheet.drawLine(graphics, left, top + height + 1, left + corner - 1, top + corner + height);
                SpriteSheet.drawLine(graphics, left + width, top, left + width + corner, top + corner);
                SpriteSheet.drawLine(graphics, left + width + 1, top, left + width + corner, top + corner - 1);
                SpriteSheet.drawLine(graphics, left + width + corner, top + corner, left + width + corner, top + height);
                SpriteSheet.drawLine(graphics, left + width + corner + 1, top + corner + 1, left + width + corner + 1, top + height - 1);
                SpriteSheet.drawLine(graphics, left + width + corner, top + height, left + width, top + height + corner);
                SpriteSheet.drawLine(graphics, left + width + corner, top + height + 1, left + width + 1, top + height + corner);
                SpriteSheet.drawLine(graphics, left + corner, top + height + corner, left + width, top + height + corner);
                SpriteSheet.drawLine(graphics, left + corner + 1, top + height + corner + 1, left + width - 1, top + height + corner + 1);
                graphics.setColor(5525841);
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawBevelBox(31, 61, 258, 122, 4, 2003762994, true);
                final String competitionName = getLabel(80 + menuCursor);
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, 20, 0, 39, 176, 0, 0);
                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, 17, 0, 79, 178, 0, 0);
                drawString(graphics, competitionName, 160, 185, 2, 2, 0);
                drawArrows(160, 180, 105, 1, 0);
                fixtureCount = 50;
                int locked;
                // trophies holds two bytes per entry: a flag at menuCursor * 2, then an id at
                // menuCursor * 2 + 1. With menuCursor stepped over 5 values, this reads 10 bytes.
                if (trophies[menuCursor << 1] == 1) {
                    locked = 0;
                }
                else {
                    locked = 1;
                }
                if (locked == 1) {
                    graphics.setColor(16777215);
                    final String text = splitLines(getLabel(254), 246);
                    drawWrappedText(text, 160, 71, 9, 1, 2, 0, -1);
                }
                else {
                    loadTeam(0, trophies[(menuCursor << 1) + 1], 0);
                    final String trophyText = loadedTeamNames[0] + " " + getLabel(102);
                    drawFlag(graphics, trophies[(menuCursor << 1) + 1], 149, 71);
                    drawString(graphics, trophyText, 160, 89, 2, 2, 0);
                }
                drawTrophy(locked);
                if (isPressed(64) || isPressed(4)) {
                    // The level is reloaded as soon as the selection moves, so the drawn counter
                    // and labels follow the new entry.
                    menuCursor = adjustIndex(64, 4, menuCursor, 5, true);
                    loadTeam(0, trophies[(menuCursor << 1) + 1], 0);
                }
                if (needsRedraw) {
                    drawScreenTitle(getLabel(94), true, false);
                    needsRedraw = false;
                }
                handleKeyInput();
                break;
            }
            case 129: {
                final int firstLabel = clearBonus == 0 ? 80 : 83;
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!pausedInMatch) {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawMenuBackground(true);
                    }
                    needsRedraw = false;
                }
                // clearBonus 0 offers labels 80 to 82 and 1 offers 83 and 84. Any other value
                // keeps the previous menuLabels.
                if (clearBonus == 0) {
                    menuLabels = new int[] { firstLabel, firstLabel + 1, firstLabel + 2 };
                }
                else if (clearBonus == 1) {
                    menuLabels = new int[] { firstLabel, firstLabel + 1 };
                }
                if (contentDirty) {
                    drawMenuItems(graphics, 70, 80, menuLabels.length, menuCursor, menuLabels, 0);
                }
                drawFooterBar(getLabel(285), 0, 214, 320, 26, 2132310789);
                drawScreenTitle(getLabel(28 + clearBonus), true, false);
                handleKeyInput();
                break;
            }
            case 131: {
                if (needsRedraw) {
                    drawBackdrop(!pausedInMatch, pausedInMatch);
                    if (!pausedInMatch) {
                        drawMenuBackground(true);
                    }
                    needsRedraw = false;
                    drawScreenTitle(getLabel(32), true, false);
                }
                menuLabels = new int[] { 97, 99 };
                drawMenuItems(graphics, 70, 80, 2, menuCursor, menuLabels, 0);
                handleKeyInput();
                menuCursor = adjustIndex(1, 16, menuCursor, 2, true);
                showHint(getLabel(285));
                drawNavArrows(true, false);
                break;
            }
            case 132:
            case 180: {
                int keyCode = 0;
                // Maps the first matching key mask to the code that DisplaySetup.handleKey
                // checks. keyCode stays 0 when none of these keys is pressed.
                if (isPressed(8448)) {
                    keyCode = 25;
                }
                else if (isPressed(1)) {
                    keyCode = 21;
                }
                else if (isPressed(16)) {
                    keyCode = 32;
                }
                else if (isPressed(64)) {
                    keyCode = 23;
                }
                else if (isPressed(4)) {
                    keyCode = 24;
                }
                else if (isPressed(4096)) {
                    keyCode = 26;
                }
                if (DisplaySetup.handleKey(keyCode)) {
                    setState(14);
                }
                DisplaySetup.paint(graphics);
                if (DisplaySetup.getMenuIndex() == 0) {
                    drawString(graphics, getLabel(319), 160, 100, 2, 2, 0);
                    break;
                }
                break;
            }
            case 137: {
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawMenuBackground(true);
                    drawScreenTitle(getLabel(39), true, false);
                    needsRedraw = false;
                }
                menuLabels = new int[] { 81, 28, 29, 31, 32 };
                if (contentDirty) {
                    drawMenuItems(graphics, 70, 40, menuLabels.length, menuCursor, menuLabels, 0);
                }
                drawFooterBar(getLabel(285), 0, 214, 320, fontHeights[2] + 14 + 5, 2132310789);
                drawScreenTitle(getLabel(39), true, false);
                handleKeyInput();
                break;
            }
            case 139: {
                if (needsRedraw) {
                    drawBackdrop(!pausedInMatch, false);
                    needsRedraw = false;
                    // gamePaused forces one logo repaint even during a fade, and is consumed
                    // there.
                    if (!pausedInMatch || gamePaused) {
                        gamePaused = false;
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        drawMenuBackground(false);
                    }
                }
                menuLabels = new int[] { 236, 237 };
                drawMenuItems(graphics, 154, 76, 2, menuCursor, menuLabels, 5);
                drawFooterBar(getLabel(15), 0, 214, 320, 26, 2132310789);
                if (returnScreen == 3) {
                    drawScreenTitle(getLabel(822), false, false);
                }
                else if (returnScreen == 147) {
                    drawScreenTitle(helpText, false, false);
                }
                else {
                    drawScreenTitle(getLabel(479), false, false);
                }
                drawWhitePanel(20, 141, 280, 66);
                // returnScreen selects the hint text: 110, 147 and 3 each have their own, and any other
                // value shows label 463.
                String hint = splitLines(getLabel(463), 260);
                if (returnScreen == 110) {
                    hint = splitLines(getLabel(260), 260);
                }
                else if (returnScreen == 147) {
                    hint = splitLines(getLabel(861), 260);
                }
                else if (returnScreen == 3) {
                    hint = splitLines(getLabel(862), 260);
                }
                drawWrappedText(hint, 160, 174 - countLines(hint) * 12 / 2, 12, 1, 2, 1, -1);
                handleKeyInput();
                break;
            }
            case 146: {
                contentDirty |= needsRedraw;
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    drawMenuBackground(true);
                    drawScreenTitle(getLabel(25), true, true);
                    needsRedraw = false;
                }
                menuLabels = new int[] { 27, 39 };
                if (contentDirty) {
                    drawMenuItems(graphics, 70, 60, menuLabels.length, menuCursor, menuLabels, 0);
                }
                drawFooterBar(getLabel(0), 0, 214, 320, 26, 2132310789);
                drawScreenTitle(getLabel(25), true, false);
                handleKeyInput();
                break;
            }
            case 147:
            {
                drawScoreMenu();
                break;
            }
            case 148: {
                drawExtrasMenu();
                break;
            }
            case 149: {
                drawAchievements();
                break;
            }
        }
        // Advances once per call on every screen, including after the early exits. All the blink
        // and pose timing above is measured in these ticks.
        ++screenTicks;
    }


    private static void drawPauseMenu()
    {
        // During the first load, no drawing or key handling happens for this screen.
        if (firstLoad) {
            return;
        }

        drawnTop = false;
        confirming = false;

        boolean fromReplay = matchPhase == 99;
        boolean inGame = fromReplay || GameState.gameMode != 0 || matchKind == 6
                || (GameState.gameMode == 9 && isMatchOver());
        boolean inSubMenu = matchKind == 2;
        boolean pauseMenu = fromReplay || trainingMatch;
        // contentDirty is only ever set in this method, never cleared, so after the first full
        // repaint the item boxes are redrawn every frame.
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawScrolledMap(viewX, viewY);
            drawEffects();
            renderFrame();
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawMenuBackground(false);
            needsRedraw = false;
        }

        if (pauseMenu) {
            if (isGameWon) {
                menuLabels = new int[] {822, 193, 196, 195};
            } else {
                menuLabels = new int[] {193, 196, 195};
            }
        } else if (inSubMenu) {
            if (isGameWon) {
                menuLabels = new int[] {822, 193, 196, 195};
            } else {
                menuLabels = new int[] {193, 196, 195};
            }
        } else if (inGame) {
            if (isGameWon) {
                menuLabels = new int[] {822, 193, 196, 195};
            } else {
                menuLabels = new int[] {193, 196, 195};
            }
        } else if (isGameWon) {
            menuLabels = new int[] {822, 191, 192, 190, 193, 194, 195};
        } else {
            menuLabels = new int[] {191, 192, 190, 193, 194, 195};
        }

        int len = menuLabels.length;
        menuItemCount = 0;

        for (int i = 0; i < menuLabels.length; ++i) {
            ++menuItemCount;
        }

        touchDownX = menuItemCount;
        if (contentDirty) {
            final Graphics g = graphics;
            final int count = menuLabels.length;
            final int[] labels = menuLabels;
            menuTop = 20;
            int x = 20;
            int y = 18;
            savedEntryCount = count;
            SpriteSheet.setClipRegion(g, 0, 0, 320, 240);
            // items are laid out in two columns
            for (int i = 0; i < count; ++i) {
                // Two columns: y steps down only at the start of each row, by 40 for the first row
                // and 38 after that, and x alternates between 20 and 175. Items 0..3 land at
                // (20,58), (175,58), (20,96), (175,96).
                y += i % 2 == 0 ? i == 0 ? 40 : 38 : 0;
                int frame = 79;
                // Without the extra entry, item i sits at cursor index i + 1, which is why the
                // highlight compares against menuCursor - 1.
                if ((isGameWon ? i == menuCursor : i == menuCursor - 1) && highlighted) {
                    frame = 80;
                }

                Actor.menuSprite.spriteSheet.drawWithPalette(g, frame, 0, x, y, 0, 0);
                drawString(g, getLabel(labels[i]), x + 62, y + 7, 2, 2, 0);
                x += i % 2 == 0 ? 155 : -155;
            }
        }

        // Visible rows are capped at 5, 29 px each. Three items give 52 + (87 - 13) / 2 = 89, and
        // five or more give 118.
        int arrowBase = 52 + ((menuItemCount < 5 ? menuItemCount : 5) * 29 - 13) / 2;
        if (!needsRedraw) {
            // Clears 35x20 areas just below and above the visible list. With three items these
            // start at y 135 and y 27.
            SpriteSheet.setClipRegion(graphics, 88, arrowBase + (menuItemCount < 5 ? menuItemCount : 5) * 29 / 2 + 3, 35, 20);
            SpriteSheet.setClipRegion(graphics, 88, arrowBase - (menuItemCount < 5 ? menuItemCount : 5) * 29 / 2 - 14 - 5, 35, 20);
        }

        final String footer = getLabel(285);
        if (matchKind == 0) {
            drawFooterBar(footer, 0, 217, 320, fontHeights[2] + 10, 2132310789);
        }

        drawScreenTitle(getLabel(251), true, true);
        // Without the extra entry, cursor index 0 is a reserved slot and labels sit at 1..len-1.
        // len counts that slot here.
        if (!isGameWon) {
            ++len;
        }

        menuCursor = adjustIndex(64, 4, menuCursor, len, true);
        if (isPressed(1)) {
            if (clearBonus == 0) {
                subCursor = clearBonus = menuItemCount < 5 ? 0 : menuItemCount - 5;
            } else {
                --clearBonus;
            }

            // Each step moves one row in the two-column layout. The checks below wrap to the last
            // row and skip the reserved index 0. With the extra entry and len 4, 0 wraps to 3 and
            // 1 wraps to 2.
            menuCursor -= 2;
            if (menuCursor < -1) {
                if (len % 2 == 0) {
                    menuCursor = len - 1;
                } else {
                    menuCursor = len - 2;
                }
            }

            if (menuCursor == -1) {
                if (len % 2 == 0) {
                    menuCursor = len - 2;
                } else {
                    menuCursor = len - 1;
                }
            }

            if (menuCursor == 0 && !isGameWon) {
                if (len % 2 == 0) {
                    menuCursor = len - 1;
                } else {
                    menuCursor = len - 2;
                }
            }

            subCursor = menuCursor;
        }

        if (isPressed(16)) {
            if (clearBonus == menuItemCount - 5) {
                clearBonus = 0;
                subCursor = 0;
            } else {
                ++clearBonus;
            }

            // Wraps to the top row. Without the extra entry the targets are 1 or 2, never 0. For
            // example, with len 7, 5 goes to 2 and 6 goes to 1.
            menuCursor += 2;
            if (menuCursor == len) {
                if (len % 2 == 0) {
                    menuCursor = 1;
                } else if (isGameWon) {
                    menuCursor = 0;
                } else {
                    menuCursor = 2;
                }
            }

            if (menuCursor > len) {
                if (len % 2 == 0) {
                    if (isGameWon) {
                        menuCursor = 0;
                    } else {
                        menuCursor = 2;
                    }
                } else {
                    menuCursor = 1;
                }
            }

            subCursor = menuCursor;
        }

        if (isPressed(64)) {
            if (menuCursor < 0 && isGameWon || menuCursor < 1 && !isGameWon) {
                menuCursor = len - 1;
            }

            subCursor = menuCursor;
        }

        if (isPressed(4)) {
            if (isGameWon && menuCursor >= menuLabels.length) {
                menuCursor = 0;
            }

            if (!isGameWon && menuCursor == 0) {
                menuCursor = 1;
            }

            subCursor = menuCursor;
        }

        int selected = menuCursor;
        // In phases 7 and 8 of the plain in-game menu, selections above 2 skip three action slots,
        // so 3 becomes 6.
        if (!pauseMenu && !inSubMenu && inGame && (GameState.gameMode == 8 || GameState.gameMode == 7) && selected > 2) {
            selected += 3;
        }

        // 8448 is 8192 | 256, so either of those two keys confirms.
        if (isPressed(8448)) {
            if (matchKind != 6) {
                levelCount = menuCursor;
            }

            // Index 0 is the extra entry. It opens screen 139 and returns before any action table
            // is read. needsRedraw forces a full repaint on return.
            if (selected == 0) {
                gamePaused = true;
                needsRedraw = true;
                returnScreen = 3;
                changeState(139);
                return;
            }

            byte action = 0;
            // With the lists built above, menuLabels always has 3, 4, 6 or 7 entries. So this else
            // branch runs only for the sub-menu while the extra entry is shown.
            if ((!inSubMenu && menuLabels.length != 5 || !isGameWon) && (menuLabels.length != 4 || isGameWon)) {
                if (selected >= 0) {
                    action = pauseMenu ? altMenuActions[selected]
                            : inSubMenu ? altMenuActions[selected + 1] : menuActions[selected + 1];
                }

                if (selected == 1) {
                    if (!pauseMenu && !inSubMenu && !inGame) {
                        action = 51;
                    } else {
                        action = 120;
                    }
                }
            } else {
                if (selected >= 0) {
                    action = menuActions[selected];
                }

                if (selected == 2) {
                    action = 120;
                }

                // Net effect of this block: selection 1 maps to action 120 and every other
                // non-negative selection to menuActions[selected]. The 120 set for selection 2
                // above is overwritten here.
                if (selected >= 0 && selected != 1) {
                    action = menuActions[selected];
                }

                if (selected == 1) {
                    action = 120;
                }
            }

            if (action == 107) {
                active = true;
            }

            // A negative selection opens no screen but still runs the subOption updates below.
            if (selected >= 0) {
                changeState(action);
            }

            // Selections 5 and 6 give subOption 0 and 1. The pause menu overrides this below with
            // selected - 2, since that assignment runs later.
            if (selected == 5 || selected == 6) {
                subOption = selected - 5;
            }

            if (pauseMenu) {
                subOption = selected - 2;
            }

            if (matchKind == 2 || matchKind == 6 || menuLabels.length == 4 && isGameWon
                    || menuLabels.length == 3 && !isGameWon) {
                // Selection 3 falls through after opening screen 124, while selection 2 returns at
                // once.
                if (selected == 3) {
                    subOption = 1;
                    changeState(124);
                }

                if (selected == 2) {
                    subOption = 0;
                    changeState(124);
                    return;
                }
            }
        } else if (isPressed(4096)) {
            // A failure to stop the song is swallowed so that backing out always changes state.
            try {
                stopSound();
            } catch (Exception ignored) {
            }

            setState(4);
            pausedInMatch = false;
            // The event is queued only with selectedPlayer set, level below 11, and subsLeft[0]
            // differing from substitutions[0]. Short-circuiting keeps the arrays unread when
            // selectedPlayer is -1 (the only value anything assigns it).
            if (selectedPlayer != -1 && GameState.level < 11 && subsLeft[0] != substitutions[0]) {
                GameState.restart(20, GameState.touchX, GameState.touchY, GameState.touchValue);
            }
        }
    }

    private static void drawTeamSelect()
    {
        // -1 means no soft-key label. Only the open list sets one, to 863.
        softKeyLabel = -1;
        String info = "";
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(true, pausedInMatch);
            statCompareMask = 0;
            if (!pausedInMatch) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawMenuBackground(false);
            }

            // one bit per stat in which the first player beats the second
            if (pickCount > 0 && competitionType == 0) {
                for (int i = 0; i < 6; ++i) {
                    if (teamAttributes[0][teamStatIndexes[i]] > teamAttributes[1][teamStatIndexes[i]]) {
                        statCompareMask += 1 << i;
                    }
                }
            }
        } else if (drawPhase && !pausedInMatch) {
            // Without a full redraw, only the list area is cleared before it is repainted.
            SpriteSheet.setClipRegion(graphics, 1, 41, 318, 128);
            drawMenuBackground(false);
        }

        if (drawPhase) {
            int rows = competitionType == 1 ? 4 : teamCount >> 1;
            // The panel grows from 130 to 160 px for more than 8 rows or for competition 4.
            drawWhitePanel(20, 40, 280, rows <= 8 && competition != 4 ? 130 : 160);
            graphics.setColor(8359057);
            SpriteSheet.fillRect(graphics, 20, 41, 280, 18);
            if (competition == 4) {
                drawArrows(160, 41, 105, 1, 1);
            }

            // 65 + menuCursor gives the column letter, so 'A' for 0 and 'B' for 1.
            drawString(graphics, getLabel(competition > 2 && competition <= 4 ? 495 : 205) + " " + (char) (65 + menuCursor),
                    160, 45, 2, 2, 0);
            softKeyLabel = 863;
            drawString(graphics, getLabel(242), 118, 65, 2, 2, 0);
            drawString(graphics, getLabel(434), 247, 65, 2, 2, 0);

            // perPage stays 0 when competition is above 4, and the modulo below would then throw
            // ArithmeticException. An open list therefore needs competition between 0 and 4.
            int perPage = 0;
            if (competition <= 2) {
                perPage = 4;
            } else if (competition <= 4) {
                perPage = teamCount >> 1;
            }

            for (int row = matchLengthIndex; row < 4 + matchLengthIndex; ++row) {
                // Slot is the row within the page plus one page per column letter. For example,
                // perPage 4, menuCursor 1 and row 2 give slot 6.
                int slot = row % perPage + perPage * menuCursor;
                // highlightRow is compared with the row within the page, but markedSlot is compared
                // with the absolute slot. The marked colour wins when both match.
                if (slot % perPage == highlightRow || slot == markedSlot && slotPicked) {
                    if (slot == markedSlot && slotPicked) {
                        graphics.setColor(7243826);
                    } else if (slot % perPage == highlightRow) {
                        graphics.setColor(9161186);
                    }

                    // The fill shows only on even counter values. The counter drops once per
                    // highlighted row drawn and stops at 0, so the blinking settles into a solid
                    // bar.
                    if (pickedRow % 2 == 0) {
                        SpriteSheet.fillRect(graphics, 23, 87 + (row - matchLengthIndex) * 20, 274, 20);
                    }

                    if (--pickedRow < 0) {
                        pickedRow = 0;
                    }
                }

                // The selected slot's icon is hidden for 5 of every 10 animTick values so that it
                // flashes.
                if (slot != round || screenTicks % 10 < 5) {
                    if (slotTeams[slot] != -1) {
                        drawFlag(graphics, slotTeams[slot], 36, 90 + (row - matchLengthIndex) * 20);
                    } else {
                        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                        graphics.setColor(8947848);
                        SpriteSheet.fillRect(graphics, 36, 90 + (row - matchLengthIndex) * 20, 21, 14);
                    }

                    drawHighlight(graphics, 36, 90 + (row - matchLengthIndex) * 20);
                }

                drawString(graphics, "" + (slotTeams[slot] != -1 ? slotNames[slot] : getLabel(453)), 118,
                        94 + (row - matchLengthIndex) * 20, 2, 2, 0);
                drawString(graphics, "" + (slot == round ? getLabel(435) : getLabel(436)), 247,
                        94 + (row - matchLengthIndex) * 20, 2, 2, 0);
            }

            if (perPage != 4) {
                drawArrowsDefault(47, 130, 64, 0);
            }

            if (competition != 4) {
                drawArrowsDefault(160, 40, 105, 1);
            }
        } else {
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            // Eight columns per page, so gridCol 19 is page 2, column 3, grid index (2 << 3) +
            // 3 = 19.
            int page = gridCol >> 3;
            // 25 + 90 + 2 = 117.
            int gridTop = cellWidth + panelHeight + 2;
            if (contentDirty) {
                for (int p = 0; p < (competitionType == 0 && !busy ? 2 : 1); ++p) {
                    // With pickCount 0 the second panel gets no icon and shows the fixed labels
                    // 454 and 452.
                    if (pickCount != 0 || p != 1) {
                        // Left panel x is 50 + 78 - 21 - 70 = 37 and right panel x is 50 + 314 -
                        // 78 - 25 = 261, since 314 / 4 truncates to 78.
                        drawFlag(graphics, matchTeams[p], p == 0 ? panelLeft + panelWidth / 4 - 21 - leftPanelShift
                                : panelLeft + panelWidth - panelWidth / 4 - rightPanelShift, 37);
                        if (isUnlocked(matchTeams[p])) {
                            SpriteSheet.instances[17].drawPart(graphics, 2,
                                    p == 0 ? panelLeft + panelWidth / 4 - 21 - leftPanelShift + 6
                                    : panelLeft + panelWidth - panelWidth / 4 - rightPanelShift + 6, 39, 0, 0, 0);
                        }
                    }

                    drawOutlined(graphics, p == 0 ? panelLeft + panelWidth / 4 - 21 - leftPanelShift
                            : panelLeft + panelWidth - panelWidth / 4 - rightPanelShift, 37, 5257064);
                    SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                    if (pickCount != 0 || p != 1) {
                        loadTeam(p, matchTeams[p], 0);
                    }

                    final Graphics g = graphics;
                    String name = pickCount == 0 && p == 1 ? getLabel(454) : loadedTeamNames[p];
                    int nameX = p == 0 ? panelLeft + panelWidth / 4 - 10 - leftPanelShift
                            : panelLeft + panelWidth - panelWidth / 4 + 10 - rightPanelShift;
                    drawString(g, name, nameX, 58, 2, 2, 1);
                    SpriteSheet.setClipRegion(g, 0, 0, 320, 240);
                    drawString(graphics, pickCount == 0 && p == 1 ? getLabel(452) : formationNames[p],
                            p == 0 ? panelLeft + panelWidth / 4 - 10 + 1 - leftPanelShift
                            : panelLeft + panelWidth - panelWidth / 4 + 10 - rightPanelShift, 72, 2, 2, 1);
                }

                drawStatHexagon(ringCenterX, 70, 28);
                if (competitionType == 0) {
                    drawPolygonRing(ringCenterX, 70, 2, teamAttributes[0], 0, 1, 197631);
                    if (pickCount > 0) {
                        drawPolygonRing(ringCenterX, 70, 2, teamAttributes[1], 0, 2, 14745636);
                    }
                }

                if (competitionType == 1 || competitionType == 2) {
                    drawPolygonRing(ringCenterX, 70, 2, teamAttributes[0], 0, 1, 197631);
                }

                graphics.setColor(8359057);
                SpriteSheet.fillRect(graphics, 7, gridTop + 3, 309, 18);
            }

            if (competitionType != 1 || competition != 1) {
                drawArrows(161, gridTop + headerTabOffset, 118, 1, 0);
            }

            if (contentDirty) {
                for (int row = 0; row < 4; ++row) {
                    for (int col = 0; col < 8; ++col) {
                        byte item = teamGrid[row][(page << 3) + col];
                        boolean hidden;
                        if (competitionType != 0) {
                            // Outside competitionType 0, items 43 to 51 are not drawn. -1 marks an empty
                            // cell.
                            hidden = item >= 43 && item < 52;
                        } else {
                            hidden = false;
                        }

                        if (item != -1 && !hidden) {
                            int x = 8 + col * 38;
                            int y = gridTop + gridTopOffset + row * (gridCellHeight + 2);
                            x += 7;
                            // Shift binds looser than minus, so this centres a 14 px icon:
                            // the row height 19 gives an offset of 2.
                            int iconY = y + (gridCellHeight - 14 >> 1);
                            drawFlag(graphics, item, x, iconY);
                            drawOutlined(graphics, x, iconY, 5257064);
                            if (isUnlocked(item)) {
                                SpriteSheet.instances[17].drawPart(graphics, 2, x + 6, iconY + 2, 0, 0, 0);
                            }
                        }
                    }
                }
            }

            // Pages above 14 reuse the title label of page 0.
            String pageTitle = getLabel(482 + (page > 14 ? 0 : page));
            drawString(graphics, pageTitle, 161, gridTop + 7, 2, 2, 0);
            int frameCount = Actor.menuSprite.spriteSheet.getSeqLength(48);
            // blinking cursor over the selected cell
            if (pickCount < 2 && screenTicks % 7 < 6) {
                int col = gridCol % 8;
                int row = gridRow;
                int cursorX = 6 + col * 38 + 7 - 2;
                int cursorY = gridTop + gridTopOffset - 4 + row * (gridCellHeight + 2) + (gridCellHeight - 14 >> 1) - 1;
                if (pickCount == 0) {
                    Actor.menuSprite.spriteSheet.drawWithPalette(graphics, pickCount != 0 && !quickMatch ? 49 : 48,
                            screenTicks % frameCount, cursorX, cursorY, 0, 0);
                } else if (pickCount <= 1) {
                    Actor.menuSprite.spriteSheet.drawWithPalette(graphics, quickMatch ? 48 : 49,
                            screenTicks % frameCount, cursorX, cursorY, 0, 0);
                }
            }
        }

        // In competitionType 0, current indexes teamRecords as current * 3. The cursor cell must
        // therefore hold an item, because an empty cell (-1) gives a negative index.
        byte current = teamGrid[gridRow][gridCol];
        if (competitionType == 0) {
            info = info + loadedTeamNames[quickMatch ? 0 : pickCount] + ":" + getLabel(442);
            for (int i = 0; i < 3; ++i) {
                // Attributes are stored as signed bytes; adding 256 to negatives reads them as
                // 0..255, so -56 shows as 200.
                info = info + (teamRecords[current * 3 + i] + (teamRecords[current * 3 + i] < 0 ? 256 : 0))
                        + getLabel(442) + getLabel(i + 277) + (i == 2 ? ". " : getLabel(443));
            }
        }

        String text;
        if (teamColumn == 40) {
            if (isUnlocked(matchTeams[pickCount])) {
                text = loadedTeamNames[pickCount] + getLabel(402) + "    " + getLabel(296);
            } else {
                text = info + (competitionType == 2 ? "" : getLabel(296)) + "   "
                        + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
            }
        } else if (refresh) {
            text = info + getLabel(296) + "   " + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
        } else if (drawPhase) {
            text = (softKeyLabel != -1
                    ? getLabel(softKeyLabel) + " - " + getLabel(14) + " - " + getLabel(302)
                    : "") + info;
        } else if (competition != 4 && competition != 1) {
            if (competition == 3) {
                text = getLabel(296) + " " + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
            } else if (competition == 0) {
                if (competitionType == 0) {
                    text = info + getLabel(296);
                } else if (competitionType == 1) {
                    text = info + getLabel(296) + "   " + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
                } else {
                    text = (softKeyLabel != -1 ? getLabel(softKeyLabel) : "") + info;
                }
            } else {
                text = getLabel(296) + "   " + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "") + info;
            }
        } else {
            text = (!drawPhase && gridColMax - teamRangeStart > 7 ? getLabel(296) : getLabel(481)) + " "
                    + (softKeyLabel != -1 ? getLabel(softKeyLabel) : "");
        }

        if (competitionType == 1 || competitionType == 2) {
            text = getLabel(297) + "   " + text;
        }

        drawFooterBar(text, 0, 214, 320, 26, 2132310789);
        // Clearing here keeps the full repaint to one frame.
        if (needsRedraw) {
            needsRedraw = false;
        }

        boolean canSelect = true;
        // The message's third argument is false when the cursor item is unlocked.
        if (isUnlocked(teamGrid[gridRow][gridCol])) {
            canSelect = false;
        }

        drawScreenTitle(getLabel(2), true, canSelect);
        handleKeyInput();
    }

    private static void drawQuad(final Graphics g, final int color, final int x0, final int y0, final int x1, final int y1, final int x2,
        final int y2, final int x3, final int y3)
    {
        // Lines go x0 to x1 to x2 to x3 and back to x0, so the four corners must be given in order
        // around the outline.
        g.setColor(color);
        SpriteSheet.drawLine(g, x0, y0, x3, y3);
        SpriteSheet.drawLine(g, x0, y0, x1, y1);
        SpriteSheet.drawLine(g, x1, y1, x2, y2);
        SpriteSheet.drawLine(g, x2, y2, x3, y3);
    }

    private static void drawTacticsScreen()
    {
        final GameState state = GameState.current;
        contentDirty |= needsRedraw;

        if (needsRedraw) {
            drawBackdrop(!pausedInMatch, false);
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawMenuBackground(false);
            measureText(loadedTeamNames[0], 2);
            // Arithmetic shift floors, so attackLevel 9 gives frame 5 and levels 5 and 6 give 3,
            // which draws no formation.
            int frame = 3 + (attackLevel - 5 >> 1);
            graphics.setColor(7643430);
            // The rectangle plus two triangles fill the same trapezoid that drawQuad outlines
            // below, with corners (60,29), (40,124), (280,124) and (260,29).
            SpriteSheet.fillRect(graphics, 60, 29, 200, 95);
            SpriteSheet.fillTriangle(graphics, 60, 29, 40, 124, 60, 124);
            SpriteSheet.fillTriangle(graphics, 260, 29, 260, 124, 280, 124);
            if (frame != 3 && menuCursor == 1) {
                Actor.iconSprite.spriteSheet.drawWithPalette(graphics, frame, 0, 158, 78, 0, 0);
            }

            // field outline and markings
            final Graphics g = graphics;
            final int white = 16777215;
            drawQuad(g, white, 60, 29, 40, 124, 280, 124, 260, 29);
            drawQuad(g, white, 54, 59, 47, 89, 81, 89, 84, 59);
            drawQuad(g, white, 235, 59, 238, 89, 273, 89, 265, 59);
            g.setColor(white);
            SpriteSheet.drawLine(g, 160, 29, 160, 126);
            SpriteSheet.drawArc(g, 127, 61, 66, 33, 0, 360);
            // The view computeFormationPoint maps the formation onto: left, top, height and width.
            cameraShakeX = 279;
            cameraShakeY = 127;
            dialY = 66;
            firstPicture = 225;

            // state.units must hold at least 11 entries. Only units with waitTicks 0 get an icon.
            for (int i = 0; i < 11; ++i) {
                Unit unit = state.units[i];
                int line = unit.line;
                computeFormationPoint(unit.placeX, unit.placeY, false);
                if (state.units[i].waitTicks == 0) {
                    drawRoleIcon(formationX - markerOffsetX, formationY - 22 - markerOffsetY, line, false);
                }
            }
        }

        for (int row = 0; row < 2; ++row) {
            int textY = 155 + row * 28;
            String text = "";

            switch (row) {
                case 0:
                    text = getLabel(218);
                    break;
                case 1:
                    text = getLabel(13);
                    break;
                default:
                    break;
            }

            final int top = optionTop + (optionHeight + 2 + 3) * row;
            if (contentDirty) {
                graphics.setColor(0);
                // A black 304x26 box under a 302x24 fill leaves a 1 px border.
                SpriteSheet.fillRect(graphics, 8, top - 1, 304, 26);
                graphics.setColor(15461355);
                SpriteSheet.fillRect(graphics, 9, top, 302, 24);
            }

            if (contentDirty) {
                drawString(graphics, text, 87, textY, 2, 2, 0);
                drawArrows(225, textY - 4, 40, 1, 2);
            }

            if (row == 0) {
                text = formationNames[0];
            } else if (row == 1) {
                text = getLabel(180 + tactic);
            }

            // Values are drawn every frame, while boxes and captions are drawn only when content
            // is dirty.
            drawString(graphics, text, 225, textY + 2, 2, 2, 0);
        }

        // The " - " suffix with label 14 is shown only outside overlay mode.
        drawFooterBar(getLabel(18) + (pausedInMatch ? "" : " - " + getLabel(14)), 0, 214, 320, 26, 0);
        if (needsRedraw) {
            needsRedraw = false;
        }

        drawScreenTitle(getLabel(188), true, !pausedInMatch);
        handleKeyInput();
    }


    private static void drawLineupScreen() {
        if (needsRedraw) {
            drawBackdrop(!pausedInMatch, false);
            statCompareMask = 0;
            // mark each stat in which the selected entry is below the compared one
            if (pickedRow != -1) {
                // Each playerRecords entry is 13 bytes long, so the entry index times 13 gives its
                // first byte. For example, entry 2 starts at byte 26.
                int entryOffset = 0 + menuCursor * 13;
                int comparedOffset = 0 + pickedRow * 13;
                for (int k = 0; k < 6; k++) {
                    if (playerRecords[entryOffset + playerStatIndexes[k]] < playerRecords[comparedOffset + playerStatIndexes[k]]) {
                        // Bit k stands for the k-th of the six stats, so bits 0..5 are used. The
                        // mask stays 0 when pickedRow is -1.
                        statCompareMask = (byte) (statCompareMask | 1 << k);
                    }
                }
            }
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawMenuBackground(false);
        }

        drawSquad();

        if (lineupPrompt && screenId == 51) {
            drawFooterBar(getLabel(514) + " - " + getLabel(14), 0, 214, 320, 26, 2132310789);
        } else if (screenId == 51) {
            showHint(getLabel(19));
        } else {
            showHint(getLabel(515) + " - " + getLabel(285));
        }

        // needsRedraw is cleared only after the footer, so the backdrop and stat comparison run
        // just once per redraw request.
        if (needsRedraw) {
            needsRedraw = false;
        }

        drawScreenTitle(getLabel(191), true, (!pausedInMatch) && (!busy));

        // This is drawn after the message, so the busy panel covers it.
        if ((competitionType == 1 || competitionType == 2) && busy) {
            drawFramedPanel(1, 90, 318, 60, 0x7fffffff, true);
            drawWrappedText(getLabel(866), 160, 102, 9, 1, 2, 0, -1);
        }

        handleKeyInput();
    }

    private static void drawMatchReport() {
        // This is reset to -1 every frame, so the header falls back to label 14 unless audio is
        // not ready, which shows label 301.
        activeFrames = -1;
        if (needsRedraw) {
            drawBackdrop(true, pausedInMatch);
            needsRedraw = false;
        }

        if (!pausedInMatch) {
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            fillScreen(13620177);
        }

        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        drawFramedPanel(5, 33, 310, 180, 16777215, true);
        graphics.setColor(13488317);
        SpriteSheet.fillRect(graphics, 8, 36, 304, 51);
        drawShadowBox(5, 87, 312, 87);

        if (!trainingMatch) {
            activeFrames = 301;
        }

        if (showStats) {
            Actor.iconSprite.spriteSheet.drawWithPalette(graphics, 37, 0, 5, 55, 0, 0);
            drawString(graphics, loadedTeamNames[reportTeam], 160, 61, 2, 2, 0);
            drawMatchFlag(reportTeam, 26, 59);
            drawArrows(175, 59, 105, 4, 0);

            // The row count is 14 minus the team's header byte, and there are at most 16 text
            // entries.
            int rowCount = 14 - subsLeft[reportTeam];
            // hold the list for 20 frames, then scroll it upwards and wrap around
            if (++reportHoldTicks < 20) {
                laDmg = 110;
            } else if (--laDmg + rowCount * 13 < 110) {
                laDmg = 197;
            }
            // Start from the identity order of the 16 positions so a team with no stored swaps
            // lists its entries unchanged.
            byte[] rosterOrder = new byte[16];
            for (int i = 0; i < 16; i++) {
                rosterOrder[i] = (byte) i;
            }
            // apply the swaps stored as pairs of positions
            for (int i = 0; i < 3; i++) {
                if (substitutions[reportTeam * 6 + i] != -1) {
                    byte tmp = rosterOrder[substitutions[reportTeam * 6 + i]];
                    rosterOrder[substitutions[reportTeam * 6 + i]] = rosterOrder[substitutions[reportTeam * 6 + i + 3]];
                    rosterOrder[substitutions[reportTeam * 6 + i + 3]] = tmp;
                }
            }
            for (int i = 0; i < rowCount; i++) {
                if (laDmg + i * 13 >= 110 && laDmg + i * 13 <= 197) {
                    drawString(graphics, "" + (i + 1), 27, laDmg + i * 13 + 3, 2, 1, 0);
                    // Rows from 11 on have no roster slot, so they use label 449 and the value
                    // benchRating.
                    drawString(graphics, i < 11 ? getLabel(223 + GameState.teams[reportTeam].units[i].ballDir) : getLabel(449), 47, laDmg + i * 13 + 3, 2, 1, 0);
                    drawString(graphics, playerNames[reportTeam][rosterOrder[i]], 160, laDmg + i * 13 + 3, 2, 2, 0);
                    drawString(graphics, "" + (i < 11 ? GameState.teams[reportTeam].units[i].attackPower : benchRating) + getLabel(450), 293, laDmg + i * 13 + 3, 2, 4, 0);
                }
            }
        } else {
            // In mode 0 the card id is used as is; in any other mode it is mapped through
            // slotTeams first.
            int leftTeamId = competitionType == 0 ? matchTeams[GameState.leftIndex] : slotTeams[matchTeams[GameState.leftIndex]];
            Actor.iconSprite.spriteSheet.drawWithPalette(graphics, 38, 0, 0, 41, 0, 0);
            if (matchPhase == 1) {
                drawMatchFlag(GameState.leftIndex, 64, 46);
                drawString(graphics, teamNames[leftTeamId], 63, 46 + ascents[2] + 20, 2, 1, 0);
            } else {
                drawFlag(graphics, leftTeamId, 63, 47);
                drawOutlined(graphics, 63, 47, 5257064);
                drawString(graphics, teamNames[leftTeamId], 74, 60 + ascents[2] + 3, 2, 2, 0);
            }
            int rightTeamId = competitionType == 0 ? matchTeams[GameState.rightIndex] : slotTeams[matchTeams[GameState.rightIndex]];
            if (matchPhase == 1) {
                // The right slot uses 1 - leftIndex, so the side indexes must be 0 and 1.
                drawMatchFlag(1 - GameState.leftIndex, 236, 46);
                drawString(graphics, teamNames[rightTeamId], 257, 46 + ascents[2] + 20, 2, 4, 0);
            } else {
                drawFlag(graphics, rightTeamId, 235, 47);
                drawHighlight(graphics, 235, 47);
                drawString(graphics, teamNames[rightTeamId], 246, 60 + ascents[2] + 3, 2, 2, 0);
            }

            // The score follows the sides: when userAtHome is set (leftIndex 0), home's points are on the left.
            drawString(graphics, "" + (userAtHome ? GameState.home.score : GameState.away.score) + " " + getLabel(446) + " " + (userAtHome ? GameState.away.score : GameState.home.score), 160, 46 + ascents[0] + 5, 0, 2, 0);

            int rowCount;
            // There is one row per match event plus 10 statistic rows. matchPhase 100 keeps only the 10
            // statistic rows, and more than 100 total points gives 110 rows. When trainingMatch is
            // set the 10 statistic rows are dropped, and in matchPhase 100 that leaves no rows at all.
            if (matchPhase == 100) {
                rowCount = 10;
            } else if (GameState.home.score + GameState.away.score > 100) {
                rowCount = 110;
            } else {
                rowCount = 10 + goalCount;
            }
            if (trainingMatch) {
                rowCount -= 10;
            }

            int eventRows = goalCount;
            if (++reportHoldTicks < 20) {
                laDmg = 110;
            } else if (--laDmg + rowCount * 13 < 110) {
                laDmg = 197;
            }
            // the first rows list the match events, the rest compare the two sides' statistics
            for (int i = 0; i < rowCount; i++) {
                // Rows at or after the events index the statistic rows, which use labels starting
                // at 267.
                int statRow = i - eventRows;
                if (laDmg + i * 13 >= 110 && laDmg + i * 13 <= 197) {
                    String message = getLabel(statRow + 267);
                    byte who = goalRecords[i * 6 + 2];

                    if (i < eventRows) {
                        message = "";
                        // Cell records are 6 bytes: byte 1 identifies the player, byte 2 the side
                        // and byte 3 the minute. Side 0 is resolved by matching byte 8 of each of
                        // the 16 left entries, and the loop stops at the first match; if nothing
                        // matches, no name is added. Other sides index playerNames[1] directly.
                        if (goalRecords[i * 6 + 2] == 0) {
                            for (int j = 0; j < 16; j++) {
                                if (goalRecords[i * 6 + 1] == playerRecords[0 + j * 13 + 8]) {
                                    message += playerNames[0][j] + " ";
                                    break;
                                }
                            }
                        } else {
                            message += playerNames[1][goalRecords[i * 6 + 1]] + " ";
                        }
                        // A minute of -1 appends label 215 and -2 appends nothing. Any other value
                        // is printed with a trailing apostrophe.
                        if (goalRecords[i * 6 + 3] == -1) {
                            message += getLabel(215);
                        } else if (goalRecords[i * 6 + 3] != -2) {
                            message += " " + goalRecords[i * 6 + 3] + "'";
                        }
                    }

                    // When byte 0 differs from the side byte, the row is drawn on the right side
                    // and label 429 is appended.
                    if (goalRecords[i * 6 + 0] != goalRecords[i * 6 + 2]) {
                        who = (byte) GameState.rightIndex;
                        message += "(" + getLabel(429) + ")";
                    }

                    if (i > eventRows - 1) {
                        int leftValue = matchStats[GameState.leftIndex][statRow];
                        int rightValue = matchStats[GameState.rightIndex][statRow];
                        // rows 8 and 9 are shown as percentages of the values two rows further
                        if (statRow == 8 || statRow == 9) {
                            // A zero denominator shows 0 instead of dividing. For example, 6 out
                            // of 8 is shown as 75.
                            leftValue = matchStats[GameState.leftIndex][statRow + 2] == 0 ? 0 : (100 * matchStats[GameState.leftIndex][statRow]) / matchStats[GameState.leftIndex][statRow + 2];
                            rightValue = matchStats[GameState.rightIndex][statRow + 2] == 0 ? 0 : (100 * matchStats[GameState.rightIndex][statRow]) / matchStats[GameState.rightIndex][statRow + 2];
                        }
                        // Rows above 7 get a "%" suffix. The larger of the two values is drawn in
                        // style 2, and a tie highlights neither side.
                        drawString(graphics, "" + (leftValue) + (statRow > 7 ? "%" : " "), 27, laDmg + i * 13, 2, 1, leftValue > rightValue ? 2 : 0);
                        drawString(graphics, "" + (rightValue) + (statRow > 7 ? "%" : " "), 293, laDmg + i * 13, 2, 4, leftValue < rightValue ? 2 : 0);
                    }

                    if (i < eventRows) {
                        // Event text is left-aligned at 32 for the left side and right-aligned at
                        // 291 otherwise.
                        drawString(graphics, message, who == GameState.leftIndex ? 32 : 291, laDmg + i * 13, 2, who == GameState.leftIndex ? 1 : 4, 0);
                    } else {
                        drawString(graphics, message, 160, laDmg + i * 13, 2, 2, 0);
                    }
                }
            }
        }
        if (matchPhase != 1) {
            // The bar height follows the font: fontHeights[2] plus 15.
            drawFooterBar(getLabel(activeFrames != -1 ? activeFrames : 14), 0, 214, 320, fontHeights[2] + 10 + 5, 2132310789);
            if (cashReward > 0) {
                // The bonus value replaces the '%' placeholder in label 867.
                String tekst0 = replaceChar(getLabel(867), '%', "" + cashReward);
                drawString(graphics, tekst0, 160, 92, 2, 2, 0);
            }
        }
        drawScreenTitle(getLabel(8), false, true);
        handleKeyInput();
    }

    private static void drawOptionsMenu() {
        // pressLatched is set while either scroll arrow is active. It is cleared below only when the
        // list is at the top and downArrowPressed is not set.
        if (downArrowPressed || upArrowPressed) {
            pressLatched = true;
        }

        contentDirty = true;
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(!pausedInMatch, false);
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawMenuBackground(false);
        }
        // In the reduced state only two rows are listed and a fixed row is drawn above them.
        // Checkbox labels then start at 93 instead of 90.
        boolean reduced = matchKind == 2 || matchKind == 6 || trainingMatch;

        int numItems = 9;
        int visibleItems = 4;
        if (reduced) {
            numItems = 2;
            graphics.setColor(0);
            SpriteSheet.fillRect(graphics, 19, 60, 282, 22);
            graphics.setColor(15461355);
            SpriteSheet.fillRect(graphics, 20, 61, 280, 20);
            drawString(graphics, getLabel(821), 38, 72, 2, 17, 0);
            Actor.menuSprite.spriteSheet.drawWithPalette(graphics, downTapped ? 73 : 101, 0, downTapped ? 155 : 147, 62, 0, 0);
            Actor.menuSprite.spriteSheet.drawWithPalette(graphics, upTapped ? 74 : 102, 0, 251, 61, 0, 0);
            drawString(graphics, getLabel(checkedB ? 252 : 253), 211, 72, 2, 18, checkedB ? 0 : 2);
        } else if (returnScreen == 3) {
            numItems = 6;
        }

        // With more than 4 rows, only 4 are visible starting at listScroll and the scroll arrows
        // are drawn. Otherwise every row is shown from the top.
        final boolean scrollable = 4 < numItems;
        menuLabels = new int[numItems];
        entryCount = numItems;

        for (int i = 0; i < numItems; i++) {
            if (returnScreen == 3) {
                if (i == 4) {
                    menuLabels[4] = 821;
                } else if (i == 5) {
                    menuLabels[5] = 94;
                } else {
                    menuLabels[i] = i + 90 + (reduced ? 3 : 0);
                }
            } else if (i == 4) {
                menuLabels[4] = 821;
            } else if (i == 5) {
                menuLabels[5] = 238;
            } else if (i == 6) {
                menuLabels[6] = 94;
            } else if (i == 7) {
                menuLabels[7] = 95;
            } else if (i == 8) {
                menuLabels[8] = 96;
            } else {
                menuLabels[i] = i + 90 + (reduced ? 3 : 0);
            }
        }

        if (!scrollable) {
            visibleItems = numItems;
            listScroll = 0;
        }
        // This centres the visible rows around y 105. For example, 4 rows give 105 - 36 - 5 = 64,
        // and 2 rows give 82.
        int top = 105 - visibleItems * 18 / 2 - 5;
        if (scrollable) {
            // scroll arrows
            int upFrame = 75;
            if (upArrowPressed) {
                upFrame = 76;
            }
            Actor.menuSprite.spriteSheet.drawWithPalette(graphics, upFrame, 0, 160, 40, 0, 0);
            if (listScroll == 0 && !downArrowPressed) {
                pressLatched = false;
            }
            int downFrame = 77;
            if (downArrowPressed) {
                downFrame = 78;
            }
            Actor.menuSprite.spriteSheet.drawWithPalette(graphics, downFrame, 0, 160, 188, 0, 0);
        }

        int j = 0;
        for (int i = listScroll; i < listScroll + visibleItems; i++) {
            if (contentDirty || i == menuCursor) {
                int rowY = top + 4 + j * 28;
                if (contentDirty) {
                    // Rows below 1 (reduced) or 5 are checkboxes drawn as framed boxes; later rows
                    // are button sprites. Sprite 57 marks the selected button while highlighted is
                    // set.
                    if (i < (reduced ? 1 : 5)) {
                        graphics.setColor(0);
                        SpriteSheet.fillRect(graphics, 19, top + 1 + j * 28, 282, 26);
                        graphics.setColor(15461355);
                        SpriteSheet.fillRect(graphics, 20, top + 2 + j * 28, 280, 24);
                    } else {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 58, 0, menuLeft, top + 3 + j * 28, 0, 0);
                    }
                    if (i == menuCursor && i >= (reduced ? 1 : 5) && highlighted) {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 57, 0, menuLeft, top + 3 + j * 28, 0, 0);
                    }
                    if (i < (reduced ? 1 : 5)) {
                        drawArrows(211, rowY + 1, 40, 1, 0);
                    }
                    rowY += 10;
                    if (i == 0) {
                        // Row 0 records where the list starts (menuTop, where the row taps look), offset
                        // by half of menuRowHeight.
                        menuTop = rowY - menuRowHeight / 2;
                    }
                    drawString(graphics, getLabel(menuLabels[i]), 38, rowY + 2, 2, 17, 0);
                    if (i < (reduced ? 1 : 5)) {
                        boolean boxChecked = false;
                        if (i == 0) {
                            boxChecked = reduced ? checkedA : hasOption;
                        } else if (i == 1) {
                            boxChecked = isKeyboardVisible;
                        } else if (i == 2) {
                            boxChecked = showAimArrow;
                        } else if (i == 3) {
                            boxChecked = checkedA;
                        } else if (i == 4) {
                            boxChecked = checkedB;
                        }
                        // Label 252 is shown for a checked box and 253 for an unchecked one, and
                        // the unchecked label uses style 2.
                        drawString(graphics, getLabel(252 + (boxChecked ? 0 : 1)), 211, rowY + 2, 2, 18, boxChecked ? 0 : 2);
                    }
                }
                j++;
            }
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        drawFooterBar(getLabel(285), 0, 214, 320, 26, 2132310789);
        drawScreenTitle(getLabel(33), true, false);
        // The first argument is the number of visible rows and the second is the total number of
        // rows.
        updateScrollWindow(visibleItems, numItems);
        handleKeyInput();
    }

    private static void drawAchievements() {
        if (downArrowPressed || upArrowPressed) {
            pressLatched = true;
        }

        contentDirty = true;
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(!pausedInMatch, pausedInMatch);
            updateMessagePanel();
            if (!pausedInMatch) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawMenuBackground(false);
            }
        }

        int msg = 285;
        if (highlighted) {
            // Slot labels come in pairs: even ids hold the name and odd ids the header. For
            // example, slot 2 uses 844 and 845.
            msg = 840 + (menuCursor << 1) + 1;
        }
        drawFooterBar(getLabel(msg), 0, 214, 320, 26, 2132310789);
        drawScreenTitle(getLabel(858), true, false);

        // This has 8 entries to match the total of 8 slots passed to updateScrollWindow.
        menuLabels = new int[8];

        // scroll arrows
        int upFrame = 75;
        if (upArrowPressed) {
            upFrame = 76;
        }
        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, upFrame, 0, 160, 38, 0, 0);
        if (listScroll == 0 && !downArrowPressed) {
            pressLatched = false;
        }
        int downFrame = 77;
        if (downArrowPressed) {
            downFrame = 78;
        }
        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, downFrame, 0, 160, 197, 0, 0);

        int j = 0;
        // Four slots are visible at a time, 34 px apart, starting at y 63.
        for (int i = listScroll; i < listScroll + 4; i++) {
            if (contentDirty || i == menuCursor) {
                int rowY = 63 + j * 34;
                if (contentDirty) {
                    graphics.setColor(0);
                    SpriteSheet.fillRect(graphics, 19, 62 + j * 34, 282, 28);
                    if (i == menuCursor && highlighted) {
                        graphics.setColor(9161186);
                    } else {
                        graphics.setColor(15461355);
                    }
                    SpriteSheet.fillRect(graphics, 20, 63 + j * 34, 280, 26);
                    // mark slots whose bit is set
                    boolean isEmpty = (achieveMask & (1 << i)) == 0;
                    if (!isEmpty) {
                        SpriteSheet.instances[17].drawPart(graphics, 2, 29, 72 + j * 34, 0, 0, 0);
                    }
                    drawString(graphics, getLabel(840 + (i << 1)), 46, 72 + j * 34, 2, 1, 0);
                    rowY += 10;
                    if (i == 0) {
                        menuTop = rowY - menuRowHeight / 2;
                    }
                }
                j++;
            }
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        updateScrollWindow(4, 8);
        handleKeyInput();
    }

    private static void drawExtrasMenu() {
        if (downArrowPressed || upArrowPressed) {
            pressLatched = true;
        }

        contentDirty = true;
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(!pausedInMatch, pausedInMatch);
            updateMessagePanel();
            if (!pausedInMatch) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawMenuBackground(false);
            }
        }

        menuLabels = new int[]{858, 839};
        for (int i = 0; i < menuLabels.length; i++) {
            if (i == menuCursor && highlighted) {
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 80, 0, 98, 50 + i * 40, 0, 0);
            } else {
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 79, 0, 98, 50 + i * 40, 0, 0);
            }
            // Each label is centred on x 160 by shifting it left by half its width.
            int labelWidth = measureText(getLabel(menuLabels[i]), 2);
            drawString(graphics, getLabel(menuLabels[i]), 160 - labelWidth / 2, 55 + i * 40, 2, 1, 0);
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        drawFooterBar(getLabel(285), 0, 214, 320, 26, 2132310789);
        drawScreenTitle(getLabel(238), true, false);
        updateScrollWindow(menuLabels.length, menuLabels.length);
        handleKeyInput();
    }

    private static void drawScoreMenu() {
        menuLabels = new int[9];
        if (downArrowPressed || upArrowPressed) {
            pressLatched = true;
        }

        contentDirty = true;
        contentDirty |= needsRedraw;
        if (needsRedraw) {
            drawBackdrop(!pausedInMatch, pausedInMatch);
            updateMessagePanel();
            if (!pausedInMatch) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                drawMenuBackground(false);
            }
        }

        // scroll arrows
        int keyA = 75;
        if (upArrowPressed) {
            keyA = 76;
        }
        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, keyA, 0, 160, 38, 0, 0);
        if (listScroll == 0 && !downArrowPressed) {
            pressLatched = false;
        }
        int keyB = 77;
        if (downArrowPressed) {
            keyB = 78;
        }
        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, keyB, 0, 160, 197, 0, 0);

        int j = 0;
        for (int i = listScroll; i < listScroll + 4; i++) {
            if (contentDirty || i == menuCursor) {
                int sR2 = 63 + j * 34;
                if (contentDirty) {
                    drawString(graphics, getLabel(865) + " : " + score, 210, 40, 2, 17, 0);

                    graphics.setColor(0);
                    SpriteSheet.fillRect(graphics, 19, 62 + j * 34, 282, 28);
                    graphics.setColor(15461355);
                    SpriteSheet.fillRect(graphics, 20, 63 + j * 34, 280, 26);
                    // level entries start at 43
                    drawFlag(graphics, i + 43, 24, sR2 + 5);
                    drawOutlined(graphics, 24, sR2 + 5, 5257064);
                    if (isUnlocked(i + 43)) {
                        SpriteSheet.instances[17].drawPart(graphics, 2, 30, sR2 + 7, 0, 0, 0);
                    }

                    // loadedTeamNames[0] is read right after loading entry i + 43, so the name shown is
                    // whatever that load left there.
                    loadTeam(0, i + 43, 0);
                    if (i == menuCursor) {
                        // The selected row's name is kept in helpText.
                        helpText = loadedTeamNames[0];
                    }
                    drawString(graphics, loadedTeamNames[0], 50, sR2 + 12, 2, 17, 0);

                    if (isUnlocked(i + 43)) {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 63, 0, 205, sR2, 0, 0);
                        if (i == menuCursor && highlighted && !confirmShown) {
                            Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 59, 0, 205, sR2, 0, 0);
                        }
                        drawString(graphics, " 3000", 235, sR2 + 12, 2, 17, 0);
                    }

                    sR2 += 10;
                    if (i == 0) {
                        menuTop = sR2 - menuRowHeight / 2;
                    }
                }
                j++;
            }
        }
        if (needsRedraw) {
            needsRedraw = false;
        }
        drawFooterBar(getLabel(285), 0, 214, 320, 26, 2132310789);
        drawScreenTitle(getLabel(839), true, false);
        updateScrollWindow(4, 9);
        handleKeyInput();

        // The confirmation dialog is drawn after the key handling of this frame, so it covers the
        // list.
        if (confirmShown) {
            int row = 0;
            for (int i = listScroll; i < listScroll + 4; i++) {
                if (contentDirty || i == menuCursor) {
                    int sR2 = 63 + row * 34;
                    if (isUnlocked(i + 43)) {
                        if (i == menuCursor && highlighted && !confirmShown) {
                            Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 59, 0, 205, sR2, 0, 0);
                        }
                        drawString(graphics, " 3000", 235, sR2 + 12, 2, 17, 0);
                    }
                    row++;
                }
            }

            // confirmation dialog
            drawFramedPanel(1, 90, 318, 90, 0x7fffffff, true);
            drawWrappedText(getLabel(859), 160, 102, 9, 1, 2, 0, -1);

            // The confirm button uses sprite 59 while alarmed is set and sprite 63 otherwise.
            if (highlighted) {
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 59, 0, 115, 148, 0, 0);
            } else {
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 63, 0, 115, 148, 0, 0);
            }

            drawString(graphics, getLabel(860), 160, 156, 2, 2, 0);

            // Keys are handled a second time in the same frame while the dialog is open.
            handleKeyInput();
        }
    }


    /** Handles key input for the menu screen given by screenId. */
    private static void handleKeyInput() {
        switch (screenId) {
            case 15:
                if (isPressed(8448)) {
                    checkedA = menuCursor == 0;
                    changeState(101);
                    return;
                }
                break;
            case 51:
                if (isPressed(4096)) {
                    if (busy) {
                        busy = false;
                    } else {
                        changeState(pausedInMatch ? 3 : 105);
                        pickedRow = -1;
                        lineupTop = 0;
                        menuCursor = 0;
                        lineupPrompt = false;
                        lineupView = 0;
                    }
                }
                if (anyPressed() && !isPressed(256) && lineupPrompt && !pausedInMatch) {
                    lineupPrompt = false;
                    menuCursor = 0;
                    needsRedraw = true;
                } else if (isPressed(16)) {
                    if (busy) {
                        return;
                    }
                    // menuCursor runs over 16 rows, with 0 to 10 as field slots and 11 to 15 as
                    // bench slots. lineupTop is the top of a 6-row window, so it ranges from 0 to
                    // 10. Reaching the last visible row scrolls the window. For example, with
                    // lineupTop 10 and menuCursor 15, moving down wraps both to 0.
                    if (menuCursor == lineupTop + 6 - 1) {
                        if (lineupTop == 10) {
                            lineupTop = 0;
                        } else {
                            lineupTop++;
                        }
                    }
                    menuCursor = wrapModulo(++menuCursor, 16);
                    nameScrollX = 71;
                    needsRedraw = true;
                } else if (isPressed(1)) {
                    if (busy) {
                        return;
                    }
                    // Moving up from the top visible row scrolls the window up. From row 0 it
                    // wraps lineupTop to 10 and menuCursor to 15.
                    if (menuCursor == lineupTop) {
                        if (lineupTop == 0) {
                            lineupTop = 10;
                        } else {
                            lineupTop--;
                        }
                    }
                    menuCursor = wrapModulo(--menuCursor, 16);
                    nameScrollX = 71;
                    needsRedraw = true;
                } else if (isPressed(64)) {
                    if (busy) {
                        return;
                    }
                    // Adding 2 modulo 3 steps backwards through 0, 1, 2. For example, 0 becomes 2
                    // and 2 becomes 1.
                    lineupView = (lineupView + 2) % 3;
                    needsRedraw = true;
                } else if (isPressed(4)) {
                    if (busy) {
                        return;
                    }
                    lineupView = (lineupView + 1) % 3;
                    needsRedraw = true;
                }
                if (isPressed(8192) && !pausedInMatch || isPressed(256)) {
                    if (isPressed(256) && (!lineupPrompt || pausedInMatch)) {
                        if (pickedRow == -1) {
                            pickedRow = menuCursor;
                        } else if (pickedRow != menuCursor) {
                            boolean moved = false;
                            // When pausedInMatch is set, choosing a flagged bench slot (benchSuspended 1) as
                            // the target leaves the whole switch, so the 512 handling below is
                            // skipped too.
                            if (pausedInMatch && menuCursor >= 11 && benchSuspended[menuCursor - 11] == 1) {
                                break;
                            }
                            int allowed = 1;
                            // In modes 1 and 2 with pausedInMatch, a flagged bench slot may not trade
                            // places with a field slot in either direction.
                            if ((competitionType == 1 || competitionType == 2) && pausedInMatch) {
                                if (pickedRow < 11) {
                                    if (menuCursor >= 11 && benchSuspended[menuCursor - 11] == 1) {
                                        allowed = 0;
                                    }
                                } else if (pickedRow >= 11 && menuCursor < 11 && benchSuspended[pickedRow - 11] == 1) {
                                    allowed = 0;
                                }
                            }
                            if (allowed != 0) {
                                moved = tryMovePlayer(0, pickedRow, menuCursor);
                            }
                            // After a move in modes 1 and 2 outside pausedInMatch, the value 2 on a
                            // unit's bookings and the flag 1 in benchSuspended are exchanged between
                            // the field index and the bench index of that move.
                            if (moved && (competitionType == 1 || competitionType == 2) && !pausedInMatch) {
                                if (pickedRow < 11) {
                                    if (menuCursor >= 11) {
                                        if (GameState.home.units[pickedRow].bookings == 2) {
                                            benchSuspended[menuCursor - 11] = 1;
                                            GameState.home.units[pickedRow].bookings = 0;
                                            syncRedCards(true, competitionType, competition);
                                        } else if (benchSuspended[menuCursor - 11] == 1) {
                                            benchSuspended[menuCursor - 11] = 0;
                                            GameState.home.units[pickedRow].bookings = 2;
                                        }
                                    }
                                } else if (pickedRow >= 11) {
                                    if (GameState.home.units[menuCursor].bookings == 2) {
                                        benchSuspended[pickedRow - 11] = 1;
                                        GameState.home.units[menuCursor].bookings = 0;
                                    } else if (benchSuspended[pickedRow - 11] == 1) {
                                        benchSuspended[pickedRow - 11] = 0;
                                        GameState.home.units[menuCursor].bookings = 2;
                                    }
                                }
                            }
                            // A bench slot records the moved field unit's fatigue, clamped to
                            // 0..99, but only when lineup for that field slot exceeds 10.
                            // Otherwise it records 0.
                            if (moved && benchFitness != null) {
                                if (pickedRow < 11 && menuCursor >= 11) {
                                    if (lineup[pickedRow] > 10) {
                                        benchFitness[menuCursor - 11] = clamp(GameState.home.units[pickedRow].fatigue, 0, 99);
                                    } else {
                                        benchFitness[menuCursor - 11] = 0;
                                    }
                                } else if (pickedRow >= 11 && menuCursor < 11) {
                                    if (lineup[menuCursor] > 10) {
                                        benchFitness[pickedRow - 11] = clamp(GameState.home.units[menuCursor].fatigue, 0, 99);
                                    } else {
                                        benchFitness[pickedRow - 11] = 0;
                                    }
                                }
                            }
                            pickedRow = -1;
                            if (moved) {
                                playSound(3);
                                blinkCount = 10;
                            }
                        } else if (pickedRow == menuCursor) {
                            pickedRow = -1;
                            needsRedraw = true;
                        }
                        needsRedraw = true;
                    } else if (!(busy = hasRedCard(competitionType, competition) && !pausedInMatch && (competitionType == 1 || competitionType == 2))) {
                        matchKind = 0;
                        pickedRow = -1;
                        lineupTop = 0;
                        // Columns 5 and 6 of standings are zeroed for rows 0 to teamCount - 1,
                        // taken in groups of four. For example, teamCount 32 covers rows 0 to 31.
                        if (competition == 2 && round >= 3 && !secondLeg) {
                            for (int j = 0; j < teamCount / 4; j++) {
                                for (int h = 0; h < 4; h++) {
                                    standings[(j << 2) + h][5] = 0;
                                    standings[(j << 2) + h][6] = 0;
                                }
                            }
                        }
                        try {
                            Thread.sleep(500L);
                        } catch (Exception exception) {}
                        setState(6);
                        lineupView = 0;
                    }
                }
                if (isPressed(512) && pickedRow > 0) {
                    pickedRow = -1;
                    needsRedraw = true;
                    return;
                }
                break;
            case 101:
                // returnScreen is used as the id of the screen that opened a shared screen such as
                // 102 or 139, so that screen knows where to go back to.
                returnScreen = 101;
                if (!inputLocked) {
                    if (isPressed(16)) {
                        visibleMenuRow = wrapModulo(++visibleMenuRow, menuEntryCount);
                        menuCursor++;
                        // The menu has rows 0 to 4. Row 3 is skipped unless the device is wide and
                        // row 4 unless it is tall. Going down checks 3 before 4, so both can be
                        // skipped in one step. For example, on a device that is neither, pressing
                        // down from 2 passes 3, 4 and 5 and lands on 0.
                        if (!DisplaySetup.isRow3Available() && menuCursor == 3) {
                            menuCursor++;
                        }
                        if (!DisplaySetup.isRow4Available() && menuCursor == 4) {
                            menuCursor++;
                        }
                        if (menuCursor >= 5) {
                            menuCursor = 0;
                            return;
                        }
                        break;
                    }
                    if (isPressed(1)) {
                        visibleMenuRow = wrapModulo(--visibleMenuRow, menuEntryCount);
                        // Going up checks 4 before 3, the reverse of going down. For example, on a
                        // device that is neither wide nor tall, pressing up from 0 passes 4 and 3
                        // and lands on 2.
                        if (--menuCursor < 0) {
                            menuCursor = 4;
                        }
                        if (!DisplaySetup.isRow4Available() && menuCursor == 4) {
                            menuCursor--;
                        }
                        if (!DisplaySetup.isRow3Available() && menuCursor == 3) {
                            menuCursor--;
                            return;
                        }
                        break;
                    }
                    // Confirming only locks input and notes stateFrame. The chosen action runs
                    // once stateFrame has moved more than 2 past that mark, which leaves time for
                    // the highlight to show.
                    if (isPressed(8448) && !inputLocked) {
                        needsRedraw = true;
                        inputLocked = true;
                        confirmFrame = stateFrame;
                        return;
                    }
                    break;
                }
                if (stateFrame - confirmFrame > 2) {
                    inputLocked = false;
                    levelCount = menuCursor;
                    menuFlag = false;
                    userAtHome = true;
                    GameState.leftIndex = 0;
                    GameState.rightIndex = 1;
                    trainingMatch = false;
                    if (menuCursor == 0) {
                        quickMatch = true;
                        refresh = true;
                        changeState(103);
                        competitionType = 0;
                        return;
                    }
                    if (menuCursor == 1) {
                        changeState(146);
                        return;
                    }
                    if (menuCursor == 2) {
                        pressLatched = false;
                        changeState(120);
                        listScroll = 0;
                        return;
                    }
                    if (menuCursor == 3) {
                        // free rendering resources before leaving the menu
                        try {
                            backgroundSprite.release();
                            backgroundSprite = null;
                            for (int i = 0; i < 22; i++) {
                                // Tile sheet 21 (21 + 528 = 549) is kept. Every other loaded sheet
                                // is released before switching screens.
                                if (i + 528 != 549 && SpriteSheet.instances[i] != null) {
                                    SpriteSheet.instances[i].release();
                                }
                            }
                            stopSound();
                            releaseResources();
                            System.gc();
                            Thread.sleep(200L);
                            Thread.yield();
                        } catch (Exception exception) {}
                        changeState(132);
                        DisplaySetup.openRow3("", 0);
                        return;
                    }
                    if (menuCursor == 4) {
                        try {
                            stopSound();
                            System.gc();
                            Thread.sleep(30L);
                        } catch (Exception exception1) {}
                        changeState(180);
                        DisplaySetup.openRow4();
                        return;
                    }
                    if (menuCursor == 6) {
                        subOption = 1;
                        changeState(124);
                        playSound(3);
                        return;
                    }
                }
                break;
            case 102:
                if (isSupported()) {
                    return;
                }
                // From options only 4096 confirms. From other screens 256 or 8192 confirms.
                if (isPressed(256) && isPressed(256) && returnScreen != 120 || returnScreen != 120 && isPressed(8192) || returnScreen == 120 && isPressed(4096)) {
                    syncGame(true);
                    if (extraTimeSetting == 2) {
                        extraTimeSetting = randomRange(0, 1);
                    }
                    if (kitAccents == 2) {
                        kitAccents = randomRange(0, 1);
                    }
                    if (stadium == 6) {
                        stadium = randomRange(0, 6);
                    }
                    // A weather of 3 means random. Below 3 matchesLoaded it always becomes 0.
                    // Otherwise a roll of 1 gives 1, a roll divisible by 5 gives 2, and anything
                    // else gives 0. A non-zero result pins a still-random kitAccents to 1.
                    if (weather == 3) {
                        if (matchesLoaded < 3) {
                            weather = 0;
                        } else {
                            int roll;
                            if ((weather = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0) != 0 && kitAccents == 2) {
                                kitAccents = 1;
                            }
                        }
                    }
                    if (kitAccents == 2) {
                        kitAccents = randomRange(0, 1);
                    }
                    if (ballPalette == 5) {
                        // A random ballPalette is 0 half of the time, and a draw from 0 to 4
                        // otherwise.
                        ballPalette = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
                    }
                    // kitChoice 0 to 3 packs two kit bits. Team 0 uses kitChoice / 2 and team 1
                    // uses kitChoice % 2. For example, 3 gives kits 1 and 1, and 1 gives kits 0
                    // and 1.
                    loadTeam(0, matchTeams[0], kitChoice / 2);
                    loadTeam(1, matchTeams[1], kitChoice % 2);
                    // Opened from the options screen, so the saved options cursor, row and column
                    // are restored on the way back.
                    if (returnScreen == 120) {
                        // The duration is in milliseconds. For example, a length of 3 gives 3 * 60
                        // * 1000 = 180000.
                        matchLengthMs = matchLengths[matchLengthIndex] * 60 * 1000;
                        changeState(returnScreen);
                        upArrowPressed = true;
                        pressLatched = true;
                        menuCursor = listScroll = savedOptionsScroll;
                        entryCount = savedEntryCount;
                        menuTop = savedMenuTop;
                        syncGame(true);
                        return;
                    }
                    if (competitionType == 0) {
                        tactic = 2;
                        attackLevel = 5;
                        defenseLevel = 5;
                        changeState(105);
                    } else {
                        changeState(103);
                    }
                    if (goalPalette == 4) {
                        goalPalette = randomRange(0, 3);
                    }
                    matchLengthMs = matchLengths[matchLengthIndex] * 60 * 1000;
                    if (competitionType == 0) {
                        penaltiesAllowed = extraTimeAllowed = extraTimeSetting == 0;
                        return;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    listScroll = 0;
                    if (returnScreen == 120) {
                        changeState(returnScreen);
                        return;
                    }
                    changeState(competitionType == 0 ? 104 : returnScreen);
                    return;
                }
                break;
            case 103:
                if (competitionType == 1 || competitionType == 2) {
                    if (isPressed(2048)) {
                        needsRedraw = true;
                        drawPhase = false;
                        scrollX = 320;
                        if (drawPhase) {
                            slotPicked = false;
                            pendingPick = -1;
                            menuCursor = 0;
                            markedSlot = 0;
                            subCursor = 0;
                        }
                    }
                    if (isPressed(8192)) {
                        needsRedraw = true;
                        // Once filledSlots reaches teamCount every slot is filled, and the player's slot
                        // becomes matchTeams[0].
                        if (filledSlots == teamCount) {
                            matchTeams[0] = userSlot;
                            changeState(competition > 2 ? 122 : 111);
                        } else {
                            // If nothing is placed yet, the pending team goes into a random slot
                            // first.
                            if (filledSlots == 0 && drawPhase && !slotPicked) {
                                userSlot = randomRange(0, teamCount - 1);
                                slotTeams[userSlot] = (byte) pendingPick;
                                filledSlots++;
                            }
                            fillDraw(true, teamCount);
                            pendingPick = -1;
                            if (!drawPhase) {
                                drawPhase = true;
                                markedSlot = userSlot;
                            }
                        }
                    }
                }
                if (!isPressed(256) && (!isPressed(8192) || competitionType != 0)) {
                    if (isPressed(4096)) {
                        drawPhase = false;
                        needsRedraw = true;
                        if (quickMatch) {
                            menuMusicPending = true;
                            changeState(101);
                            return;
                        }
                        if (pickCount > 0) {
                            pickCount--;
                            // pickHistory keeps the row and column of pick k at 2k and 2k + 1.
                            // Backing out pops the last pick and reloads its kit.
                            gridRow = pickHistory[pickCount << 1];
                            gridCol = pickHistory[(pickCount << 1) + 1];
                            loadTeam(pickCount, teamGrid[gridRow][gridCol], 0);
                            return;
                        }
                        if (trainingMatch) {
                            trainingMatch = false;
                            changeState(137);
                            return;
                        }
                        if (fromPracticeMenu) {
                            fromPracticeMenu = false;
                            changeState(131);
                            return;
                        }
                        changeState(competitionType == 0 ? 146 : 102);
                        return;
                    }
                    if (isPressed(85)) {
                        if (competitionType == 0) {
                            laDmg = softKeyLabel;
                            refresh = true;
                        }
                        if (drawPhase) {
                            if (competition <= 2) {
                                // Up to competition 2, menuCursor moves over teamCount / 4 rows of
                                // four without wrapping, and markedSlot is that row's first slot.
                                // For example, teamCount 16 gives rows 0 to 3.
                                markedSlot = (menuCursor = adjustIndex(64, 4, menuCursor, teamCount >> 2, false)) << 2;
                                subCursor = adjustIndex(1, 16, subCursor, 4, true);
                                return;
                            }
                            menuCursor = adjustIndex(64, 4, menuCursor, 2, true);
                            if (isPressed(68)) {
                                markedSlot = menuCursor * (teamCount >> 1) + markedSlot % (teamCount >> 1);
                            }
                            if (isPressed(1) && markedSlot == subCursor + menuCursor * (teamCount >> 1)) {
                                if (--markedSlot < menuCursor * (teamCount >> 1)) {
                                    markedSlot = (menuCursor + 1) * (teamCount >> 1) - 1;
                                }
                            } else if (isPressed(16) && (markedSlot == subCursor + menuCursor * (teamCount >> 1) - 3 || markedSlot == subCursor + menuCursor * (teamCount >> 1) + 13)
                                    && ++markedSlot > (menuCursor + 1) * (teamCount >> 1) - 1) {
                                markedSlot = menuCursor * (teamCount >> 1);
                            }
                            subCursor = adjustIndex(1, 16, subCursor, teamCount >> 1, true);
                            return;
                        }
                        if (pickCount < 2) {
                            needsRedraw = true;
                            return;
                        }
                        break;
                    }
                    if (isPressed(130) && pickCount < 2 && gridColMax - teamRangeStart > 7) {
                        needsRedraw = true;
                        laDmg = softKeyLabel;
                        if (isPressed(2)) {
                            // Teams are grouped in blocks of 8 columns. Left and right jump a
                            // whole block, wrap within teamRangeStart to gridColMax, and skip
                            // blocks whose row 0 is -1. At least one block in the range must have
                            // a team in row 0, or this loop never ends.
                            if ((gridCol = teamColumn + 8) > gridColMax) {
                                gridCol = teamRangeStart;
                            }
                            gridRow = 0;
                            while (teamGrid[gridRow][gridCol] == -1) {
                                if ((gridCol += 8) > gridColMax) {
                                    gridCol = teamRangeStart;
                                }
                            }
                        } else if (isPressed(128)) {
                            if ((gridCol = teamColumn - 8) < teamRangeStart) {
                                gridCol = gridColMax - 7;
                            }
                            gridRow = 0;
                            while (teamGrid[gridRow][gridCol] == -1) {
                                if ((gridCol -= 8) < teamRangeStart) {
                                    gridCol = gridColMax - 7;
                                }
                            }
                        }
                        teamColumn = gridCol;
                        if (quickMatch) {
                            loadTeam(0, teamGrid[gridRow][gridCol], 0);
                            matchTeams[0] = teamGrid[gridRow][gridCol];
                            return;
                        }
                        loadTeam(pickCount, teamGrid[gridRow][gridCol], 0);
                        matchTeams[pickCount] = teamGrid[gridRow][gridCol];
                        return;
                    }
                    break;
                }
                needsRedraw = true;
                if (quickMatch && !isUnlocked(teamGrid[gridRow][gridCol])) {
                    quickMatch = true;
                    prepareQuickMatch();
                    matchKind = 0;
                    resetTeamSlot(0);
                    resetTeamSlot(1);
                    matchLengthIndex = 0;
                    extraTimeAllowed = true;
                    penaltiesAllowed = true;
                    extraTimeSetting = 1;
                    kitAccents = 0;
                    goalPalette = 0;
                    hasOption = true;
                    ballPalette = 0;
                    stadium = 6;
                    weather = 0;
                    tactic = 2;
                    defenseLevel = 5;
                    attackLevel = 5;
                    try {
                        Thread.sleep(500L);
                        stopSound();
                    } catch (Exception exception) {}
                    setState(6);
                } else if (competitionType != 1 && competitionType != 2) {
                    if (!isUnlocked(teamGrid[gridRow][gridCol])) {
                        pickHistory[pickCount << 1] = gridRow;
                        pickHistory[(pickCount << 1) + 1] = gridCol;
                        matchTeams[pickCount] = teamGrid[gridRow][gridCol];
                        if (pickCount == 0) {
                            if (matchKind != 2 && matchKind != 2) {
                                pickCount++;
                                // Rounding down to a multiple of 8 gives the block start. For
                                // example, column 19 becomes 16.
                                teamColumn = gridCol >> 3 << 3;
                                gridRow = 0;
                                // The second team defaults to the first team of the same block, or
                                // the next column when that team is already the first pick.
                                gridCol = (gridCol = teamColumn) + (matchTeams[0] == teamGrid[gridRow][gridCol] ? 1 : 0);
                                pickHistory[2] = gridRow;
                                pickHistory[3] = gridCol;
                                matchTeams[1] = teamGrid[gridRow][gridCol];
                                loadTeam(pickCount, matchTeams[1], 0);
                            }
                            if (competitionType == 0) {
                                laDmg = softKeyLabel;
                                refresh = true;
                            }
                        } else {
                            kitChoice = 1;
                            loadTeam(0, matchTeams[0], kitChoice / 2);
                            loadTeam(1, matchTeams[1], kitChoice % 2);
                            // When both teams would wear the same kit, team 1 is moved to its kit
                            // 1, so kitChoice 1 means kit 0 against kit 1.
                            if (kitColors[0] == kitColors[1]) {
                                kitChoice = 1;
                                loadTeam(1, matchTeams[1], 1);
                            }
                            changeState(104);
                        }
                    }
                } else {
                    // Draw slots are numbered menuCursor * slotsPerRow + subCursor, where slotsPerRow is 4
                    // up to competition 2 and teamCount / 2 beyond that.
                    int slotsPerRow = competition <= 2 ? 4 : teamCount >> 1;
                    if (drawPhase) {
                        if (pendingPick == -1) {
                            pendingPick = menuCursor * slotsPerRow + subCursor;
                            slotPicked = true;
                        } else if (pendingPick != menuCursor * slotsPerRow + subCursor && slotPicked) {
                            if (okKeyPressed) {
                                placeTeam((byte) pendingPick, (byte) (menuCursor * slotsPerRow + subCursor));
                                pendingPick = -1;
                                okKeyPressed = false;
                                slotPicked = false;
                                blinkCount = 10;
                            }
                        } else if (pendingPick == menuCursor * slotsPerRow + subCursor) {
                            pendingPick = -1;
                        }
                    } else {
                        drawPhase = true;
                        pendingPick = teamGrid[gridRow][gridCol];
                        menuCursor = 0;
                        slotPicked = false;
                        int i;
                        // This finds the first free draw slot, marked -1 in slotTeams, and
                        // places the chosen team there. When no slot is free, nothing is placed.
                        for (i = 0; i < teamCount && slotTeams[i] != -1; i++) {}
                        if (i != teamCount) {
                            placeTeam((byte) pendingPick, (byte) i);
                            menuCursor = i / slotsPerRow;
                            subCursor = i % slotsPerRow;
                            if (slotsPerRow > 4) {
                                markedSlot = subCursor;
                            }
                        }
                    }
                    buildDrawNames();
                }
                if (matchKind == 2 && !isUnlocked(teamGrid[gridRow][gridCol])) {
                    fromPracticeMenu = false;
                    setState(6);
                    return;
                }
                break;
            case 104:
                if (isPressed(8448)) {
                    highlightColor = 4474111;
                    textColor = 16776960;
                    shadowColor = darkenColor(16776960);
                    if (trainingMatch) {
                        matchKind = 0;
                        selectedIndex = randomRange(0, 1);
                        setState(6);
                    } else if (competitionType == 0) {
                        changeState(102);
                    } else {
                        tactic = 2;
                        attackLevel = 5;
                        defenseLevel = 5;
                        changeState(105);
                    }
                    for (int j = 0; j < 32; j++) {
                        // Masking with 0xF fills both 32-entry tables with 0 to 15 twice. For
                        // example, index 17 gets 1.
                        lineup[j] = currentSlots[j] = (byte) (j & 0xF);
                    }
                    for (int j = 0; j < substitutions.length; j++) {
                        substitutions[j] = -1;
                    }
                    subsLeft[0] = subsLeftAtStart[0] = 3;
                    subsLeft[1] = subsLeftAtStart[1] = 3;
                    return;
                }
                if (isPressed(4096)) {
                    if (competitionType == 0) {
                        changeState(103);
                        return;
                    }
                    if (competitionType != 1 && competitionType != 2) {
                        break;
                    }
                    changeState(116);
                    return;
                }
                if (isPressed(68)) {
                    playSound(14);
                    int next;
                    if (isPressed(64)) {
                        next = kitChoice - 1;
                        kitChoice = next;
                    } else {
                        next = kitChoice + 1;
                        kitChoice = next;
                    }
                    kitChoice = wrapModulo(next, 4);
                    // In competitions matchTeams hold draw slots, so the team id is read through
                    // slotTeams.
                    loadTeam(0, competitionType == 0 ? matchTeams[0] : slotTeams[matchTeams[0]], kitChoice / 2);
                    loadTeam(1, competitionType == 0 ? matchTeams[1] : slotTeams[matchTeams[1]], kitChoice % 2);
                    return;
                }
                break;
            case 105:
                {
                    if (isPressed(2048)) {
                        showHints = !showHints;
                    }
                    GameState team = GameState.home;
                    if (isPressed(12544)) {
                        if (tactic == 2) {
                            team.targetX = pressX;
                            team.targetY = pressY;
                        } else {
                            // Shift binds looser than subtraction, so this is (5 - attackLevel) *
                            // 2. For example, attack 7 gives -4, and defence 3 gives (3 - 5) * 2 =
                            // -4.
                            team.targetX = 5 - attackLevel << 1;
                            team.targetY = defenseLevel - 5 << 1;
                        }
                        if (isPressed(8448) && !pausedInMatch) {
                            changeState(pausedInMatch ? 3 : 51);
                            if (!pausedInMatch) {
                                lineupPrompt = true;
                            }
                        } else if (isPressed(4096)) {
                            if (pausedInMatch) {
                                changeState(3);
                            } else if (competitionType != 0) {
                                returnScreen = 105;
                                changeState(139);
                            } else if (competitionType == 0) {
                                changeState(102);
                            } else {
                                changeState(104);
                            }
                        }
                    }
                    if (menuCursor == 0) {
                        if (isPressed(68)) {
                            int next;
                            if (isPressed(4)) {
                                next = formationIndex + 1;
                                formationIndex = next;
                            } else {
                                next = formationIndex - 1;
                                formationIndex = next;
                            }
                            formationIndex = wrapModulo(next, GameState.FORMATIONS.length);
                            team.setFormation(formationIndex);
                            needsRedraw = true;
                        }
                    } else if (menuCursor == 1) {
                        // Tactics 0 to 4 split 10 points between defence and attack: 10/0, 7/3,
                        // 5/5, 3/7 and 0/10.
                        if ((tactic = adjustIndex(64, 4, tactic, 5, true)) == 4) {
                            defenseLevel = 0;
                            attackLevel = 10;
                        } else if (tactic == 3) {
                            defenseLevel = 3;
                            attackLevel = 7;
                        } else if (tactic == 2) {
                            attackLevel = 5;
                            defenseLevel = 5;
                        } else if (tactic == 1) {
                            defenseLevel = 7;
                            attackLevel = 3;
                        } else if (tactic == 0) {
                            defenseLevel = 10;
                            attackLevel = 0;
                        }
                    }
                    menuCursor = adjustIndex(1, 16, menuCursor, 2, true);
                    return;
                }
            case 106:
                // resultPending makes this bookkeeping run once per result. Half time (matchPhase
                // 1) and mode 0 skip it.
                if (resultPending && matchPhase != 1 && competitionType != 0) {
                    resultPending = false;
                    // The result weight is 3 for a win, 2 for a draw and 1 for a loss. It also
                    // picks the teamRecords counter below.
                    if (GameState.home.score > GameState.away.score) {
                        lastResult = 3;
                    } else if (GameState.home.score == GameState.away.score) {
                        lastResult = 2;
                    } else {
                        lastResult = 1;
                    }
                    if (history == null) {
                        history = new byte[10];
                    }
                    for (int i = 0; i < 10; i++) {
                        if (round == 0) {
                            history[i] = (byte) (randomRange(-1, 1) * 100);
                        } else {
                            byte b2 = (byte) randomRange(-1, 1);
                            // This keeps a running average over rounds of random -100, 0 or 100
                            // draws, weighted by how many rounds have been played. For example,
                            // with round 3, an old value of 40 and a draw of 1, the result is
                            // (100 + 120) / 4 = 55. The result stays within -100 to 100.
                            history[i] = (byte) ((b2 * 100 + history[i] * round) / (round + 1));
                        }
                    }
                    // teamRecords holds three counters per team. The index 3 * id + 3 - lastResult
                    // adds 0 for a win, 1 for a draw and 2 for a loss.
                    if ((teamRecords[3 * slotTeams[matchTeams[0]] + 3 - lastResult] & 255) < 255) {
                        teamRecords[3 * slotTeams[matchTeams[0]] + 3 - lastResult]++;
                    }
                    if (competitionType == 1) {
                        playCupRound();
                        if (competition == 2) {
                            if (round == 0 && secondLeg) {
                                round += 3;
                                secondLeg = false;
                            } else if (round != 2 && (round >= 2 || round < 0 || !secondLeg)) {
                                if (round > 2 && round < 6 && !secondLeg) {
                                    secondLeg = true;
                                } else {
                                    round++;
                                    secondLeg = false;
                                }
                            } else {
                                if (secondLeg) {
                                    round--;
                                }
                                secondLeg = true;
                            }
                        } else {
                            round++;
                        }
                        // With halfDraw 1, round 3 is passed over.
                        if (round == 3 && halfDraw == 1) {
                            round++;
                        }
                        // Progress is saved only before round 7 and when there is no bonus.
                        if (round < 7 && !eliminated) {
                            syncSave(true, "cl_sav" + competition);
                        }
                    } else {
                        round++;
                        updateLeagueTable();
                        syncSave(true, "cl_sav" + competition);
                    }
                }
                if (isPressed(8448)) {
                    showStats = false;
                    reportTeam = 0;
                    // At half time the kickoff side and both teams' animation flags flip before
                    // play restarts.
                    if (matchPhase == 1) {
                        GameState.restartSide = 1 - GameState.restartSide;
                        GameState.home.attacksRight = !GameState.home.attacksRight;
                        GameState.away.attacksRight = !GameState.away.attacksRight;
                        setState(4);
                        GameState.restart(2, GameState.restartSide, 0, 1536);
                        startPeriod();
                        return;
                    }
                    if (competitionType == 0) {
                        changeState(101);
                        // In mode 0, matchTeams already hold team ids, so the counters are indexed
                        // directly rather than through slotTeams.
                        if (GameState.home.score > GameState.away.score && teamRecords[3 * matchTeams[0]] < 255) {
                            teamRecords[3 * matchTeams[0]]++;
                        } else if (GameState.home.score == GameState.away.score && teamRecords[3 * matchTeams[0] + 1] < 255) {
                            teamRecords[3 * matchTeams[0] + 1]++;
                        } else if (teamRecords[3 * matchTeams[0] + 2] < 255) {
                            teamRecords[3 * matchTeams[0] + 2]++;
                        }
                    }
                    if (competitionType == 1) {
                        changeState(115);
                    } else if (competitionType == 2) {
                        changeState(122);
                    } else {
                        changeState(101);
                        try {
                            Thread.sleep(500L);
                            stopSound();
                        } catch (Exception exception) {}
                        playSound(12);
                    }
                    syncGame(true);
                }
                if (isPressed(2048) && !trainingMatch && matchPhase != 1) {
                    showStats = !showStats;
                    reportHoldTicks = 0;
                    if (backgroundImage == null || arrowImage == null) {
                        buildMatchFlags();
                    }
                }
                if (showStats) {
                    reportTeam = adjustIndex(4, 4, reportTeam, 2, true);
                    if (isPressed(4)) {
                        reportHoldTicks = 0;
                        return;
                    }
                }
                break;
            case 110:
                menuCursor = adjustIndex(1, 16, menuCursor, 2, true);
                if (isPressed(4096)) {
                    if (clearBonus == 0 && competitionType == 1 && competition == 1) {
                        changeState(137);
                    } else {
                        changeState(129);
                    }
                    competition = 0;
                    return;
                }
                if (isPressed(8448)) {
                    if (menuCursor == 0) {
                        if (competition <= 2) {
                            // With a saved run in progress (round >= 0), the confirm screen
                            // 139 is shown first, with 110 as its return screen.
                            if (hasCheckpoint && round >= 0) {
                                changeState(139);
                                returnScreen = 110;
                            } else {
                                // Competition 1 plays on 16 cells and the others on 32.
                                teamCount = competition == 1 ? 16 : 32;
                                resetCup();
                                knockoutStage = false;
                                secondLeg = false;
                                changeState(123);
                            }
                        } else if (hasCheckpoint && round >= 0) {
                            changeState(139);
                            returnScreen = 110;
                        } else {
                            showExtraInfo = true;
                            cupStage = 3;
                            // halfDraw 0 gives 32 cells and halfDraw 1 gives 16.
                            teamCount = 32 - (halfDraw << 4);
                            allocLeagueSchedule();
                            clearDraw();
                            resetStandings();
                            buildLeagueSchedule();
                            changeState(123);
                        }
                        returnScreen = 110;
                        cupStarted = true;
                        cupStage = 3;
                        clearPlayerStats();
                        return;
                    }
                    if (hasCheckpoint && round >= 0) {
                        changeState(114);
                        loadTeam(0, slotTeams[userSlot], 0);
                        if (competitionType != 1 && competitionType != 2) {
                            break;
                        }
                        syncRedCards(false, competitionType, competition);
                        for (int j = 0; j < 11; j++) {
                            GameState.home.units[j].bookings = getRedCard(j, competitionType, competition);
                        }
                    }
                }
                break;
            case 111:
                if (round == 0) {
                    // In round 0 the opponent is the neighbouring slot of the pair. For example,
                    // slot 5 meets 4 and slot 6 meets 7.
                    historyCount = userSlot + (userSlot % 2 == 0 ? 1 : -1);
                } else if (round == 1) {
                    // In round 1 the opponent is two slots away inside the same group of four. For
                    // example, slot 1 meets 3 and slot 2 meets 0.
                    if (userSlot % 4 / 2 == 0) {
                        historyCount = (byte) (userSlot + 2);
                    } else {
                        historyCount = (byte) (userSlot - 2);
                    }
                } else if (round == 2) {
                    // In round 2 the opponent is the mirror slot inside the group of four. For
                    // example, slot 5 gives 4 + 3 - 1 = 6.
                    historyCount = (byte) ((userSlot >> 2 << 2) + 3 - userSlot % 4);
                } else if (round < 7) {
                    if (eliminated && (competition != 2 || competition == 2 && !secondLeg)) {
                        changeState(112);
                        return;
                    }
                    int pos;
                    // Rounds 3 to 6 look the opponent up in bracket. The block for this
                    // round starts at bracketRoundStart[round - 3] and holds adjacencyCounts[7 -
                    // round] entries, stored as neighbouring pairs. The scan stops at the
                    // entry equal to focusIndex, so focusIndex must be present in that block.
                    for (pos = 0; pos < adjacencyCounts[7 - round] && bracket[bracketRoundStart[round - 3] + pos] != userSlot; pos++) {}
                    // The opponent is the other half of the pair. An even position takes the next
                    // entry and an odd position takes the previous one.
                    historyCount = bracket[bracketRoundStart[round - 3] + pos + (pos % 2 == 0 ? 1 : -1)];
                } else if (round == 8) {
                    if (lastResult == 1) {
                        changeState(112);
                        return;
                    }
                    // A round of -1 marks a finished run. The checks of the form
                    // "hasCheckpoint && round >= 0" then no longer offer to resume it.
                    round = -1;
                    changeState(113);
                    saveTrophy();
                    syncSave(true, "cl_sav" + competition);
                    syncGame(true);
                    return;
                }
                matchTeams[1] = historyCount;
                loadTeam(1, slotTeams[matchTeams[1]], 0);
                changeState(114);
                return;
            case 112:
                if (isPressed(8448)) {
                    menuMusicPending = true;
                    changeState(101);
                    return;
                }
                break;
            case 113:
                if (isPressed(8192)) {
                    // The first press only arms the confirmation, and the second press records the
                    // trophy.
                    if (confirmPending) {
                        int slot;
                        lastTrophy = slot = competition;
                        // Each competition owns two trophy bytes: a set flag, then the team id. For
                        // example, competition 2 writes entries 4 and 5.
                        trophies[slot << 1] = 1;
                        trophies[(slot << 1) + 1] = slotTeams[matchTeams[0]];
                        changeState(competition <= 2 ? 101 : 123);
                        trophy = null;
                        confirmPending = false;
                    } else {
                        confirmPending = true;
                    }
                    resetInput();
                    resetInput();
                    highlighted = false;
                    return;
                }
                break;
            case 114:
            case 126:
                if (isPressed(2048) && (round > 0 || secondLeg)) {
                    playSound(14);
                    // The page cycles 0 to 3, and the banner shows on every page but 0. This is
                    // only available after round 0 or in a second leg.
                    tablePage = ++tablePage % 4;
                    subCursor = 0;
                    if (tablePage == 0) {
                        bannerShown = false;
                    } else {
                        bannerShown = true;
                    }
                }
                if (isPressed(8448)) {
                    if (screenId == 114) {
                        if (competitionType == 1) {
                            // Extra time and penalties open up from round 3, with extra conditions on
                            // competition 2.
                            extraTimeAllowed = penaltiesAllowed = round > 2 && (competition != 2 || secondLeg || round == 6);
                            if (round == 7) {
                                round++;
                                changeState(111);
                            } else {
                                changeState(116);
                                prepareCupRound();
                                knockoutStage = round >= 3;
                            }
                        } else if (round == (teamCount >> 1) - 1) {
                            round++;
                            changeState(122);
                        } else {
                            changeState(116);
                            buildLeagueFixtures();
                        }
                        // The sides follow userAtHome, and the right side is always the other one.
                        GameState.leftIndex = userAtHome ? 0 : 1;
                        GameState.rightIndex = 1 - GameState.leftIndex;
                    } else {
                        tablePage = 0;
                        changeState(eliminated ? 112 : 111);
                    }
                } else if (isPressed(4096) && screenId == 114) {
                    changeState(110);
                }
                if (tablePage > 0) {
                    if (isPressed(1)) {
                        playSound(14);
                        subCursor = subCursor <= 0 ? 6 : --subCursor;
                        return;
                    }
                    if (isPressed(16)) {
                        playSound(14);
                        subCursor = subCursor >= 6 ? 0 : ++subCursor;
                        return;
                    }
                    break;
                }
                if (competitionType == 1) {
                    menuCursor = adjustIndex(64, 4, menuCursor, teamCount >> 2, false);
                    return;
                }
                menuCursor = adjustIndex(64, 4, menuCursor, 2, true);
                subCursor = adjustIndex(1, 16, subCursor, (teamCount >> 1) - 3, true);
                return;
            case 115:
                if (isPressed(8448)) {
                    menuCursor = 0;
                    if (round == 3 + halfDraw % 2 && competitionType == 1 && !secondLeg) {
                        changeState(126);
                        return;
                    }
                    try {
                        if (eliminated && (competition == 1 || competition == 0)) {
                            RecordStore.deleteRecordStore("cl_sav" + competition);
                        }
                    } catch (Exception exception) {}
                    changeState(competitionType == 1 ? 111 : 114);
                    return;
                }
                break;
            case 116:
                if (isPressed(4096)) {
                    changeState(114);
                    return;
                }
                if (isPressed(8448)) {
                    goalPalette = randomRange(0, 3);
                    stadium = randomRange(0, 6);
                    int i;
                    kitAccents = (weather = (i = randomRange(0, 9)) == 1 ? 1 : i % 5 == 0 ? 2 : 0) > 0 ? 1 : 0;
                    changeState(104);
                    return;
                }
                break;
            case 119:
                if (isPressed(4096)) {
                    message = null;
                    changeState(120);
                    upArrowPressed = true;
                    pressLatched = true;
                    menuCursor = listScroll = savedOptionsScroll;
                    return;
                }
                break;
            case 120:
                {
                    // reduced is 1 in shoot-out practice, drills or training. That shortens the list and shifts
                    // option by 3, so option is the same either way. For example, with pausedInMatch and reduced 1,
                    // menuCursor 0 and 1 give option 3 and 4.
                    int reduced = matchKind != 2 && matchKind != 6 && !trainingMatch ? 0 : 1;
                    int option = menuCursor = adjustIndex(1, 16, menuCursor, pausedInMatch ? reduced != 0 ? 2 : 6 : 9, true);
                    if (matchKind == 2 || matchKind == 6 || trainingMatch) {
                        option += 3;
                    }
                    if (isPressed(68)) {
                        if (option == 0) {
                            hasOption = !hasOption;
                        } else if (option == 1) {
                            isKeyboardVisible = !isKeyboardVisible;
                        } else if (option == 2) {
                            showAimArrow = !showAimArrow;
                        } else if (option == 3) {
                            // checkedA is toggled inside the test. Turning it off stops the music,
                            // and turning it on restarts the current song.
                            if (!(checkedA = !checkedA)) {
                                try {
                                    stopSound();
                                } catch (Exception e) {
                                }
                            } else if (altMusic) {
                                playSound(16);
                            } else {
                                playSound(12);
                            }
                        } else if (option == 4) {
                            // checkedB is toggled inside the test. Turning it on stops the music,
                            // and the click sound plays either way.
                            if (checkedB = !checkedB) {
                                try {
                                    stopSound();
                                } catch (Exception e) {
                                }
                            }
                            playSound(3);
                        }
                        syncGame(true);
                    }
                    if (isPressed(8448) && option > 4 || isPressed(8448) && reduced != 0) {
                        syncGame(true);
                        if (returnScreen == 3) {
                            if (option < 5 && reduced == 0) {
                                changeState(pausedInMatch ? 3 : 101);
                            } else if (option == 5) {
                                savedOptionsScroll = listScroll;
                                playSound(3);
                                changeState(121);
                            }
                        } else if (option < 5 && reduced == 0) {
                            changeState(pausedInMatch ? 3 : 101);
                        } else if (option == 5) {
                            playSound(3);
                            savedOptionsScroll = listScroll;
                            changeState(148);
                        } else if (option == 6) {
                            savedOptionsScroll = listScroll;
                            playSound(3);
                            changeState(121);
                        }
                        if (reduced != 0 && menuCursor == 1) {
                            savedOptionsScroll = listScroll;
                            playSound(3);
                            changeState(121);
                        } else if (option == 7) {
                            savedOptionsScroll = listScroll;
                            savedEntryCount = entryCount;
                            savedMenuTop = menuTop;
                            playSound(3);
                            changeState(102);
                            returnScreen = 120;
                        } else if (option == 8) {
                            savedOptionsScroll = listScroll;
                            playSound(3);
                            changeState(119);
                            creditsSpeed = 2;
                        }
                    }
                    if (isPressed(4096)) {
                        syncGame(true);
                        listScroll = 0;
                        if (pausedInMatch) {
                            changeState(3);
                            return;
                        }
                        menuMusicPending = true;
                        changeState(101);
                        menuMusicPending = true;
                        return;
                    }
                    break;
                }
            case 121:
                if (isPressed(4096)) {
                    changeState(120);
                    upArrowPressed = true;
                    pressLatched = true;
                    menuCursor = listScroll = savedOptionsScroll;
                    return;
                }
                break;
            case 122:
                // When the group stage ends, bracket entries 14 and 17, and 15 and 16, swap their
                // teams. The player's team then has to be found again because its slot may have
                // moved.
                if (round == teamCount >> 1) {
                    rankLeague();
                    byte c = slotTeams[rankOrder[14]];
                    byte c2 = slotTeams[rankOrder[15]];
                    byte c3 = slotTeams[userSlot];
                    slotTeams[rankOrder[14]] = slotTeams[rankOrder[17]];
                    slotTeams[rankOrder[15]] = slotTeams[rankOrder[16]];
                    slotTeams[rankOrder[17]] = c;
                    slotTeams[rankOrder[16]] = c2;
                    for (int i = 0; i < teamCount; ++i) {
                        if (c3 == slotTeams[i]) {
                            matchTeams[0] = i;
                            userSlot = i;
                            break;
                        }
                    }
                    clearPlayerStats();
                    resetStandings();
                    round = 0;
                    cupStage = 0;
                    showExtraInfo = false;
                    cupStarted = false;
                    // lastIndex decides the next stage: 0 finishes the run, 14 or 15 set cupStage
                    // -1, and 16 or 17 set cupStage 2.
                    if (lastIndex == 0) {
                        cupStage = 1;
                        changeState(113);
                        saveTrophy();
                        return;
                    }
                    if (lastIndex == 14 || lastIndex == 15) {
                        cupStage = -1;
                    }
                    if (lastIndex == 16 || lastIndex == 17) {
                        cupStage = 2;
                    }
                    changeState(123);
                    return;
                }
                if (round == 0) {
                    buildLeagueFixtures();
                    changeState(114);
                    return;
                }
                rankLeague();
                changeState(115);
                return;
            case 124:
                if (isPressed(8448)) {
                    if (menuCursor == 0) {
                        // subOption 0 restarts the round, and any other value exits.
                        if (subOption == 0) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex4) {}
                            leaveMatch();
                            for (int k = 0; k < 32; ++k) {
                                lineup[k] = (byte) (k % 16);
                                if (k < substitutions.length) {
                                    substitutions[k] = -1;
                                }
                            }
                            nextScreen = 101;
                            pausedInMatch = false;
                            fadeOut = false;
                        } else {
                            shutdown();
                        }
                    } else {
                        // Any answer other than the first returns to where the dialog came from.
                        changeState(pausedInMatch ? 3 : 101);
                    }
                }
                menuCursor = adjustIndex(1, 16, menuCursor, 2, true);
                break;
            case 125:
                if (isPressed(4352)) {
                    trophy = null;
                    return;
                }
                break;
            case 129:
                menuCursor = adjustIndex(1, 16, menuCursor, clearBonus == 0 ? 3 : 2, true);
                if (isPressed(8448)) {
                    round = 0;
                    if (clearBonus == 0) {
                        competitionType = 1;
                        competition = menuCursor;
                        halfDraw = 0;
                    } else {
                        halfDraw = 0;
                        // The second selector offsets competition by 3, so its choices follow those
                        // of the first.
                        competition = menuCursor + 3;
                        if (menuCursor == -1) {
                            competitionType = 1;
                        } else {
                            competitionType = 2;
                            teamCount = 32;
                            lastIndex = 0;
                            allocLeagueSchedule();
                        }
                    }
                    // The flag is cleared before loading, so a missing save leaves it false. There
                    // is one record store per competition.
                    hasCheckpoint = false;
                    syncSave(false, "cl_sav" + competition);
                    if (hasCheckpoint && round >= 0) {
                        changeState(110);
                    } else {
                        teamCount = 32;
                        if (competition <= 2) {
                            teamCount = competition == 1 ? 16 : 32;
                            resetCup();
                            knockoutStage = false;
                            secondLeg = false;
                        } else {
                            showExtraInfo = true;
                            cupStage = 3;
                            // halfDraw 0 gives 32 cells and halfDraw 1 gives 16.
                            teamCount = 32 - (halfDraw << 4);
                            allocLeagueSchedule();
                            clearDraw();
                            resetStandings();
                            buildLeagueSchedule();
                        }
                        changeState(123);
                        cupStage = 3;
                        cupStarted = true;
                        cupStage = 3;
                        clearPlayerStats();
                    }
                }
                if (isPressed(4096)) {
                    competition = 0;
                    changeState(137);
                    return;
                }
                break;
            case 131:
                matchKind = 0;
                fromPracticeMenu = false;
                if (isPressed(8448)) {
                    loadTeam(0, 1, 0);
                    loadTeam(1, 1, 1);
                    if (menuCursor == 1) {
                        fromPracticeMenu = true;
                        matchKind = 2;
                        drawnTop = true;
                        hasOption = false;
                        changeState(103);
                    } else {
                        fromPracticeMenu = false;
                        matchKind = 6;
                        drawnTop = true;
                        GameState.matchType = menuCursor;
                        levelCount = 3;
                        setState(6);
                    }
                    selectedIndex = randomRange(0, 1);
                    // GameState.turnState is 2 for match type 0 and 1 otherwise.
                    if (GameState.matchType == 0) {
                        GameState.turnState = 2;
                        return;
                    }
                    GameState.turnState = 1;
                    return;
                }
                if (isPressed(4096)) {
                    fromPracticeMenu = false;
                    changeState(137);
                    return;
                }
                break;
            case 137:
                if (isPressed(16)) {
                    menuCursor = wrapModulo(++menuCursor, 5);
                    return;
                }
                if (isPressed(1)) {
                    menuCursor = wrapModulo(--menuCursor, 5);
                    return;
                }
                if (isPressed(8448)) {
                    trainingMatch = false;
                    menuFlag = false;
                    userAtHome = true;
                    GameState.leftIndex = 0;
                    GameState.rightIndex = 1;
                    if (menuCursor == 0) {
                        round = 0;
                        clearBonus = 0;
                        competitionType = 1;
                        competition = 1;
                        // competition was just set to 1, so halfDraw is always 1 here and the board
                        // below is 16 cells.
                        halfDraw = ((competition == 1) ? 1 : 0);
                        hasCheckpoint = false;
                        syncSave(false, "cl_sav" + competition);
                        if (hasCheckpoint && round >= 0) {
                            changeState(110);
                            return;
                        }
                        teamCount = 32;
                        if (competition <= 2) {
                            teamCount = competition == 1 ? 16 : 32;
                            resetCup();
                            knockoutStage = false;
                            secondLeg = false;
                        } else {
                            showExtraInfo = true;
                            cupStage = 3;
                            teamCount = 32 - (halfDraw << 4);
                            allocLeagueSchedule();
                            clearDraw();
                            resetStandings();
                            buildLeagueSchedule();
                        }
                        changeState(123);
                        cupStage = 3;
                        cupStarted = true;
                        return;
                    }
                    if (menuCursor == 1) {
                        clearBonus = 0;
                        changeState(129);
                        return;
                    }
                    if (menuCursor == 4) {
                        competitionType = 0;
                        changeState(131);
                        return;
                    }
                    if (menuCursor == 2) {
                        round = 0;
                        competitionType = 2;
                        extraTimeAllowed = false;
                        penaltiesAllowed = false;
                        clearBonus = 1;
                        changeState(129);
                        return;
                    }
                    if (menuCursor == 3) {
                        trainingMatch = true;
                        competitionType = 0;
                        matchLengthMs = matchLengths[0] * 60 * 1000;
                        extraTimeAllowed = true;
                        penaltiesAllowed = true;
                        changeState(103);
                        levelCount = 3;
                        return;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    competition = 0;
                    changeState(146);
                    return;
                }
                break;
            case 139:
                if (isPressed(8448)) {
                    if (menuCursor == 0) {
                        // An unlock costs 3000 credits and flips bit unlockIndex of unlockMask.
                        // Both values are stored straight away.
                        if (returnScreen == 147) {
                            highlighted = true;
                            score -= 3000;
                            unlockMask ^= 1 << cashReward;
                            contentDirty = true;
                            repaintFrames = 2;
                            syncUnlocks(true);
                            syncCash(true);
                            playSound(3);
                            changeState(147);
                        } else if (returnScreen == 3) {
                            // A supportUrl of null or "0" means no platform request is made.
                            if (supportUrl != null && !supportUrl.equals("0")) {
                                try {
                                    stopSound();
                                    ((MIDlet) GloftRF14.instance).platformRequest(supportUrl);
                                    shutdown();
                                } catch (Exception ex5) {}
                            }
                        } else {
                            // A new run discards the stored progress for this competition before
                            // the draw screen.
                            if (returnScreen == 110) {
                                clearCards(competitionType, competition);
                                syncRedCards(true, competitionType, competition);
                                teamCount = competition == 1 ? 16 : 32;
                                resetCup();
                                knockoutStage = false;
                                secondLeg = false;
                                try {
                                    if (competition == 0) {
                                        RecordStore.deleteRecordStore("cl_sav" + competition);
                                    } else {
                                        RecordStore.deleteRecordStore("cl_sav" + competition);
                                    }
                                } catch (Exception ex6) {}
                                changeState(123);
                                return;
                            }
                            if (competition == 2 && round >= 3 && !secondLeg) {
                                for (int k = 0; k < teamCount / 4; ++k) {
                                    for (int n = 0; n < 4; ++n) {
                                        standings[(k << 2) + n][5] = 0;
                                        standings[(k << 2) + n][6] = 0;
                                    }
                                }
                            }
                            clearCards(competitionType, competition);
                            syncRedCards(true, competitionType, competition);
                            resetMatchState();
                            matchClock = 0;
                            // Leaving a match mid-way records it as 0 to 3 and goes through the
                            // normal results screen.
                            GameState.home.score = 0;
                            GameState.away.score = 3;
                            matchPhase = 99;
                            onPeriodEnd();
                            buildMatchFlags();
                            resultPending = true;
                            changeState(106);
                        }
                    } else if (returnScreen == 147) {
                        playSound(3);
                        changeState(147);
                    } else if (returnScreen == 3) {
                        changeState(3);
                    } else if (returnScreen == 110) {
                        changeState(110);
                    } else {
                        changeState(105);
                    }
                } else if (isPressed(4096)) {
                    if (returnScreen == 110) {
                        changeState(110);
                    } else {
                        if (returnScreen == 147) {
                            break;
                        }
                        changeState(105);
                    }
                }
                menuCursor = adjustIndex(1, 16, menuCursor, 2, true);
                return;
            case 146:
                // This resets every time the screen handles input, not only when it is entered.
                matchKind = 0;
                competition = 0;
                if (isPressed(16)) {
                    menuCursor = wrapModulo(++menuCursor, 2);
                    needsRedraw = true;
                    return;
                }
                if (isPressed(1)) {
                    menuCursor = wrapModulo(--menuCursor, 2);
                    needsRedraw = true;
                    return;
                }
                if (isPressed(8448)) {
                    menuFlag = false;
                    userAtHome = true;
                    GameState.leftIndex = 0;
                    GameState.rightIndex = 1;
                    trainingMatch = false;
                    if (menuCursor == 0) {
                        changeState(103);
                        competitionType = 0;
                        return;
                    }
                    if (menuCursor == 1) {
                        changeState(137);
                        return;
                    }
                    break;
                }
                if (isPressed(4096)) {
                    menuMusicPending = true;
                    changeState(101);
                    return;
                }
                break;
            case 147:
                // As on the touch path, only a still-locked team and 3000 of cash lead to the
                // purchase question.
                if (isPressed(8448) && !confirmShown && isUnlocked(43 + menuCursor) && score >= 3000) {
                    cashReward = menuCursor;
                    returnScreen = 147;
                    changeState(139);
                }
                if (isPressed(4096) && !confirmShown) {
                    pressLatched = false;
                    if (!confirmShown) {
                        changeState(148);
                    }
                    listScroll = 0;
                    return;
                }
                break;
            case 148:
                if (isPressed(8448)) {
                    if (menuCursor == 0) {
                        playSound(3);
                        changeState(149);
                    } else if (menuCursor == 1) {
                        playSound(3);
                        changeState(147);
                    }
                }
                if (isPressed(4096)) {
                    changeState(120);
                    upArrowPressed = true;
                    pressLatched = true;
                    menuCursor = listScroll = savedOptionsScroll;
                    return;
                }
                break;
            case 149:
                if (isPressed(4096)) {
                    pressLatched = false;
                    changeState(148);
                    listScroll = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }


   /**
    * Resets the per-state counters and cursor, then runs the entry action for newState. Most
    * actions return early; states 124, 53 and 139 only set menuCursor to 1.
    */
   public static void changeState(int newState) {
      if(newState == 102) {
         pressLatched = false;
      }

      goalTeam = 180;
      // Keys survive only transitions into or out of state 3.
      if(screenId != 3 && newState != 3) {
         resetInput();
      }

      // Leaving team selection resets its choices before screenId changes.
      if(screenId == 103) {
         scrollPassDone = false;
         drawnTop = false;
         attackLevel = 5;
         defenseLevel = 5;
         tactic = 2;
      }

      // previousScreen must take the previous screenId before screenId is overwritten.
      previousScreen = screenId;
      screenId = newState;
      needsRedraw = true;
      pendingPick = 0;
      menuCursor = 0;
      screenTicks = 0;
      if(screenId == 3) {
         menuCursor = -1;
         highlighted = false;
      }

      listScroll = 0;
      subCursor = 0;
      highlightRow = 0;
      lineupTop = 0;
      fadeStep = 176;
      fixtureCount = 109;
      laDmg = 0;
      markedSlot = 0;
      // slotNames survives only while state 103 is active.
      if(screenId != 103) {
         slotNames = null;
      }

      if(newState == 103) {
         if(competitionType != 0) {
            filledSlots = 0;

            for(int i = 0; i < slotTeams.length; ++i) {
               slotTeams[i] = -1;
               userSlot = -2;
            }
         }

         drawPhase = false;
         gridRow = 0;
         // Column range per competition: no career 0 to 39, competitions 2 and 4 from 24 to 39, 0
         // and 3 from 0 to 15, and 1 from 0 to 7. Any other id keeps the current column.
         if(competitionType == 0) {
            gridCol = 0;
            gridColMax = 39;
         } else if(competition != 2 && competition != 4) {
            if(competition != 0 && competition != 3) {
               if(competition == 1) {
                  gridCol = 0;
                  gridColMax = 7;
               }
            } else {
               gridCol = 0;
               gridColMax = 15;
            }
         } else {
            gridCol = 24;
            gridColMax = 39;
         }

         teamColumn = gridCol;
         teamRangeStart = gridCol;
         pickCount = 0;
         if(quickMatch) {
            // draw two different random teams from one block of eight grid columns
            do {
               gridColMax = 31;
               // gridColMax / 8 is 3, and << 3 multiplies by eight, so the block start is a
               // multiple of eight.
               teamColumn = randomRange(0, gridColMax / 8) << 3;
               int[][] candidates = new int[32][2];
               int count = 0;

               for(int col = 0; col < 8; ++col) {
                  for(int row = 0; row < 4; ++row) {
                     // Cells holding -1 and ids 43 to 51 are never drawn.
                     if(teamGrid[row][col + teamColumn] != -1 && (teamGrid[row][col + teamColumn] < 43 || teamGrid[row][col + teamColumn] > 51)) {
                        candidates[count][0] = row;
                        candidates[count][1] = col + teamColumn;
                        ++count;
                     }
                  }
               }

               int lastRow = (count - 1) / 8;
               gridRow = randomRange(0, lastRow);
               gridCol = randomRange(0, gridRow == lastRow?count % 8:8);
               matchTeams[0] = teamGrid[gridRow][gridCol];
               matchTeams[1] = teamGrid[gridRow][gridCol];
               // With one or no candidate both slots hold the same team, so the loop condition
               // forces another draw.
               if(count > 1) {
                  int first = randomRange(0, count - 1);
                  gridRow = candidates[first][0];
                  gridCol = candidates[first][1];
                  matchTeams[0] = teamGrid[gridRow][gridCol];
                  int second = randomRange(0, count - 1);
                  // Equal picks move the second to the next candidate, wrapping: with count 5, 4
                  // and 4 become 4 and 0.
                  if(first == second) {
                     second = (second + 1) % count;
                  }

                  matchTeams[1] = teamGrid[candidates[second][0]][candidates[second][1]];
               }

               loadTeam(0, matchTeams[0], 0);
               loadTeam(1, matchTeams[1], 1);
               kitChoice = 1;
               // kitColors is compared only after both loads.
               if(kitColors[0] == kitColors[1]) {
                  // same kit colours: the second team switches kits
                  kitChoice = 0;
                  loadTeam(1, matchTeams[1], 0);
               }

               pickCount = 1;
            } while(matchTeams[0] == matchTeams[1] || isUnlocked(matchTeams[0]) || isUnlocked(matchTeams[1]));

            return;
         }

         matchTeams[0] = matchTeams[1] = teamGrid[gridRow][gridCol];
         loadTeam(pickCount, matchTeams[0], 0);
         return;
      }

      if(newState != 124 && newState != 53 && newState != 139) {
         if(newState == 112) {
            try {
               // Deletion failures, such as a missing store, are ignored. State 112 leaves
               // pickedRow alone, while 113 sets it to 2.
               RecordStore.deleteRecordStore("cl_sav" + competition);
            } catch (Exception ex) {
               ;
            }

            return;
         }

         if(newState == 106 && matchPhase != 1) {
            reportHoldTicks = 0;
            int eventCount = goalCount;

            // each goal record takes six bytes; count goals and assists per player
            for(int i = 0; i < eventCount; ++i) {
               if(goalRecords[i * 6] == goalRecords[i * 6 + 2] && goalRecords[i * 6 + 1] < 11 && goalRecords[i * 6 + 5] < 11) {
                  if(goalRecords[i * 6] == 0) {
                     if(competitionType != 0) {
                        ++goalsFor;
                        ++playerGoals[goalRecords[i * 6 + 1]];
                        if(goalRecords[i * 6 + 5] != -1 && goalRecords[i * 6 + 5] != 0) {
                           ++playerAssists[goalRecords[i * 6 + 5]];
                        }
                     }

                     ++GameState.home.units[goalRecords[i * 6 + 1]].goals;
                     if(goalRecords[i * 6 + 5] != -1 && goalRecords[i * 6 + 5] != 0) {
                        ++GameState.home.units[goalRecords[i * 6 + 5]].assists;
                     }
                  } else {
                     if(competitionType != 0) {
                        ++goalsAgainst;
                     }

                     ++GameState.away.units[goalRecords[i * 6 + 1]].goals;
                     if(goalRecords[i * 6 + 5] != -1 && goalRecords[i * 6 + 5] != 0) {
                        ++GameState.away.units[goalRecords[i * 6 + 5]].assists;
                     }
                  }
               }
            }

            // player ratings, kept between 3 and 10
            for(int side = 0; side < 2; ++side) {
               for(int i = 0; i < 11; ++i) {
                  GameState team = side == 0?GameState.home:GameState.away;
                  // Half the match length scales the stat bonuses. A length of 10 gives divisor 5,
                  // so every 15 passes, 20 tackles or 10 shots adds a point. matchLengths entries
                  // below 2 make the divisor 0 and the division throws.
                  int divisor = matchLengths[matchLengthIndex] / 2;
                  // Goals and assists add half, rounded up: 1 gives 1, 2 gives 1, 3 gives 2. The
                  // last term adds 1 for the winning side and subtracts 1 for the losing side.
                  team.units[i].matchRating = 6 + 0 / (divisor * 3) + team.units[i].passes / (divisor * 3) + team.units[i].actionCount / (divisor * 4) + team.units[i].shots / (divisor * 2) + (team.units[i].goals + 1) / 2 + (team.units[i].assists + 1) / 2 + (team == GameState.home?1:-1) * (GameState.home.score > GameState.away.score?1:(GameState.home.score < GameState.away.score?-1:0));
                  if(team.units[i].matchRating < 3) {
                     team.units[i].matchRating = 3;
                  } else if(team.units[i].matchRating > 10) {
                     team.units[i].matchRating = 10;
                  }

                  if(competitionType != 0 && side == 0) {
                     // Running average scaled by 100: a rating of 8 after two games averaging 650
                     // gives (800 + 1300) / 3 = 700. round must still hold the count before
                     // this match.
                     playerRatings[i] = (short)((team.units[i].matchRating * 100 + playerRatings[i] * round) / (round + 1));
                  }
               }
            }

            // Morale is 7 after a win, 6 after a draw and 5 after a loss.
            benchRating = 6 + (GameState.home.score > GameState.away.score?1:(GameState.home.score < GameState.away.score?-1:0));
            return;
         }

         if(newState == 114 || newState == 126) {
            // The save on state 114 is skipped after game 7 in competitions 0 to 2.
            if(newState == 114 && (round != 7 || competition > 2)) {
               syncSave(true, "cl_sav" + competition);
            }

            // The view opens on the player's slot focusIndex: mode 1 shows groups of four (>> 2),
            // otherwise halves of 16 (>> 4), with the low four bits as the row. For example, 21
            // gives page 1 and row 5.
            if(competitionType == 1) {
               menuCursor = messageStep = userSlot >> 2;
            } else {
               menuCursor = messageStep = userSlot >> 4;
               subCursor = (round == 0?userSlot:lastIndex) % 16;
            }

            buildPlayerStats();
            tablePage = 0;
            return;
         }

         if(newState == 101) {
            quickMatch = false;
            playerNames = null;
            playerNames = new String[2][16];
            menuCursor = 0;
            trainingMatch = false;
            competitionType = 0;
            GameState.startSide = 0;
            GameState.otherSide = 1;
            hasCheckpoint = false;
            round = 0;
            matchKind = 0;
            visibleMenuRow = 0;
            menuItemCount = 0;
            return;
         }

         if(newState == 146) {
            backgroundImage = null;
            cursorImage = null;
            menuCursor = 0;
            trainingMatch = false;
            competitionType = 0;
            GameState.startSide = 0;
            GameState.otherSide = 1;
            return;
         }

         if(newState == 3) {
            menuCursor = 0;
            menuItemCount = 0;
            visibleMenuRow = 0;
            listScroll = 0;
            returnScreen = 3;
            return;
         }

         if(newState == 130) {
            softKeyLabel = 0;
            return;
         }

         if(newState == 125) {
            if(lastTrophy == 0) {
               SpriteSheet.buildPaletteRow(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
               return;
            }

            menuCursor = lastTrophy;
            // trophies holds two bytes per competition; this reads the second byte of entry
            // lastTrophy, e.g. byte 7 for competition 3.
            loadTeam(0, trophies[(menuCursor << 1) + 1], 0);
            return;
         }

         if(newState == 104 && competitionType != 0) {
            kitChoice = 0;
            // kitChoice is 0 here, so both teams load variant 0 first, and only the second team
            // switches to 1 on a colour clash.
            loadTeam(0, slotTeams[matchTeams[0]], kitChoice / 2);
            loadTeam(1, slotTeams[matchTeams[1]], kitChoice % 2);
            if(kitColors[0] == kitColors[1]) {
               kitChoice = 1;
               loadTeam(1, slotTeams[matchTeams[1]], 1);
            }

            return;
         }

         if(newState == 102 || newState == 120) {
            syncGame(false);
            return;
         }

         if(newState == 110) {
            eliminated = false;
            syncSave(false, "cl_sav" + competition);
            if(hasCheckpoint && round >= 0) {
               menuCursor = 1;
            }

            return;
         }

         if(newState == 105 || newState == 51 || newState == 109) {
            needsRedraw = true;
            return;
         }

         if(newState == 113) {
            try {
               RecordStore.deleteRecordStore("cl_sav" + competition);
            } catch (Exception ex) {
               ;
            }

            pickedRow = 2;
         }

         return;
      }

      menuCursor = 1;
   }

   private static boolean hasRedCard(int competitionType, int competition) {
      // syncRedCards(false, ...) runs before the scan, which checks home slots 0 to 10 for
      // playerRecords 2.
      syncRedCards(false, competitionType, competition);

      for(int i = 0; i < 11; ++i) {
         if(GameState.home.units[i].bookings == 2) {
            return true;
         }
      }

      return false;
   }

   private static void clearCards(int competitionType, int competition) {
      // each competition keeps its own block of 11 card counters
      int block = 0;
      if(competitionType == 1) {
         if(competition == 0) {
            block = 1;
         } else if(competition == 2) {
            block = 2;
         }
      } else if(competitionType == 2) {
         if(competition == 3) {
            block = 3;
         } else if(competition == 4) {
            block = 4;
         }
      }

      // Only slots below 11 are touched, and only red cards (state 2) are cleared.
      for(int i = 0; i < 16; ++i) {
         if(i < 11) {
            redCards[i + block * 11] = 0;
            if(GameState.home.units[i].bookings == 2) {
               GameState.home.units[i].bookings = 0;
            }
         }
      }

   }

   private static void resetMatchState() {
      GameState.home.side = 0;
      GameState.away.side = 1;
      // matchType 3 starts the home team on side 1; matchType 2 applies the custom tactics.
      if(matchKind == 3) {
         GameState.home.side = 1;
      } else if(matchKind == 2) {
         GameState.home.tacticA = subOption;
         GameState.home.tacticB = savedX;
      }

      GameState.restartSide = GameState.startSide = userAtHome?0:1;
      GameState.otherSide = 1 - GameState.startSide;
      GameState.home.attacksRight = userAtHome;
      GameState.away.attacksRight = !userAtHome;
      GameState.hasTarget = false;
      GameState.heldInput = 0;

      for(int i = 0; i < 12; ++i) {
         matchStats[0][i] = 0;
         matchStats[1][i] = 0;
      }

      // The finished match's score must be copied into firstLegGoalsA/B before the goals are
      // zeroed. Reversing the order would make every first leg read 0-0.
      firstLegGoalsA = GameState.home.score;
      firstLegGoalsB = GameState.away.score;
      GameState.home.score = 0;
      GameState.away.score = 0;
      goalCount = 0;
      GameState.lastEvent = null;
      GameState.pendingEvent = null;
      Unit.clearSelection();
      GameState.focusSlot = -1;

      for(int side = 0; side < 2; ++side) {
         for(int i = 0; i < 11; ++i) {
            GameState.teams[side].units[i].resetFatigue(0);
            GameState.teams[side].units[i].loadRatings();
            GameState.teams[side].units[i].waitTicks = 0;
         }
      }

   }

   private static void startMatch() {
      resetMatchState();
      labelOffsets = new int[5];
      lastKeyTime = 0L;
      pausedMillis = 0L;
      recordDirty = true;

      for(int i = 0; i < 2; ++i) {
         GameState.teams[i].shotCount = 0;
         GameState.teams[i].cornerCount = 0;
      }

      GameState.inputLocked = false;
      // no script message is up when play starts (leaving the drills sets running)
      GameState.messageShown = false;
      // levelCount 0 or 1 starts the turn timer at -2, higher levels at -1.
      GameState.turnTimer = levelCount < 2?-2:-1;
      if(matchKind == 4) {
         Actor.resetBall(83968, 0);
         updateCamera(true);
         GameState.pickedA = 0;
      } else {
         if(matchKind != 2 && matchKind != 6) {
            GameState.clearTurnData();
            GameState.pickedA = -1;
            GameState.pickedB = -1;
            if(quickMatch) {
               // A quick match has no walk-out intro (mode 11), so the intro panel's sheet is
               // released before System.gc() so it can be collected.
               if(Actor.weatherIcon != null && Actor.weatherIcon.spriteSheet != null) {
                  Actor.weatherIcon.spriteSheet.release();
               }

               System.gc();
               GameState.restart(2, GameState.restartSide, 0, 1536);
            } else if(!trainingMatch) {
               panCameraTo(true, 598, 140, 0, -1);
               updateCamera(true);
               startPictureCycle(0, 2);
               GameState.restart(11, GameState.restartSide, 0, 1536);
               Actor.resetBall(0, 0);
            } else {
               GameState.humanFirst = false;
               GameState.pickedSlot = 0;
               // Subtraction binds before the shift, so this is (528 - focusY) * 256;
               // focusY 136 gives 100352.
               projectCoords(528 - focusY << 8, 0, 0);
               panCameraTo(true, targetX, targetY, 0, -1);
               updateCamera(true);
            }

            // line both teams up at their start positions
            for(int i = 0; i < 11; ++i) {
               Unit player = userAtHome?GameState.home.units[i]:GameState.away.units[i];
               // All eleven of a side share one spot. The two lines stay 2560 apart in either
               // layout: -1280 against 1280, or 1280 against 3840.
               player.worldX = pitchLayouts[stadium] == 0?-1280:1280;
               player.worldY = pitchLayouts[stadium] == 0?-106496:-103936;
               player.facing = pitchLayouts[stadium] == 0?4:5;
               player.resetAction(true);
               player.sprinting = false;
               Unit opponent = userAtHome?GameState.away.units[i]:GameState.home.units[i];
               opponent.worldX = pitchLayouts[stadium] == 0?1280:3840;
               opponent.worldY = pitchLayouts[stadium] == 0?-106496:-103936;
               opponent.facing = pitchLayouts[stadium] == 0?4:5;
               opponent.resetAction(true);
               opponent.sprinting = false;
            }
         } else if(competitionType == 1 && competition == 0) {
            GameState.restart(2, 0, 0, 1536);
         } else {
            GameState.restart(2, GameState.restartSide, 0, 1536);
         }

         matchPhase = 0;
         startPeriod();
         resetReplay();
         Actor leftGate = Actor.gateLeft;
         leftGate.setAnimation(pitchLayouts[stadium] == 0?2:3, false);
         leftGate.worldX = pitchLayouts[stadium] == 0?-8960:-147968;
         leftGate.worldY = pitchLayouts[stadium] == 0?-89088:-75776;
         // Each gate copies targetX/targetY right after projectCoords for that gate, so the move must
         // precede the copy.
         projectCoords(leftGate.worldX, leftGate.worldY, 0);
         leftGate.screenX = targetX;
         leftGate.screenY = targetY;
         Actor rightGate = Actor.gateRight;
         rightGate.setAnimation(pitchLayouts[stadium] == 0?0:1, false);
         rightGate.worldX = pitchLayouts[stadium] == 0?7680:-133888;
         rightGate.worldY = pitchLayouts[stadium] == 0?-89088:-91136;
         projectCoords(rightGate.worldX, rightGate.worldY, 0);
         rightGate.screenX = targetX;
         rightGate.screenY = targetY;
      }

      // This runs after the branch above, so a training match always ends with matchPhase 99 even
      // where that branch set 0.
      if(trainingMatch) {
         matchPhase = 99;
         GameState.kicksTaken = 0;
         GameState.restartSide = 0;
         GameState.home.attacksRight = true;
         GameState.away.attacksRight = false;
         Actor.resetBall(528 - focusY << 8, 256);
         updateCamera(true);
         // Same as the origin above, shifted one unit further: (529 - focusY) << 8.
         GameState.restart(8, GameState.restartSide, 528 - focusY + 1 << 8, 1024);
      }

      barCursorX = 0;
      barX = 0;
      introDone = false;
      hasOption = false;
      if((matchKind == 0 || matchKind == 3) && !trainingMatch && !quickMatch) {
         // Replay entries are four ints apart, with -1 in the first marking an empty slot. Ten
         // slots need at least 37 entries.
         for(int i = 0; i < 10; ++i) {
            effectData[i << 2] = -1;
         }

         for(int i = 0; i < 11; ++i) {
            GameState.home.units[i].followMode = -1;
            GameState.away.units[i].followMode = -1;
         }
      }

   }

   public static void endMatch() {
      setState(5);
      drawScrolledMap(viewX, viewY);
      clearEffects();
      setPaused(false, false);
      paused = true;
      Unit.gaugeUntil = 0L;
      Unit.kickPower = 0;
      if(competitionType == 1 || competitionType == 2) {
         for(int i = 0; i < 5; ++i) {
            benchSuspended[i] = 0;
         }
      }

      for(int i = 0; i < 16; ++i) {
         setPlayerGoals(0, i);
         if(i < 11) {
            if(competitionType != 1 && competitionType != 2) {
               GameState.away.units[i].bookings = 0;
               GameState.home.units[i].bookings = 0;
            } else {
               // in a career only red cards carry over to the next match
               if(GameState.home.units[i].bookings == 1) {
                  GameState.home.units[i].bookings = 0;
               }

               GameState.away.units[i].bookings = 0;
            }

            GameState.home.units[i].resetFatigue(0);
            GameState.away.units[i].resetFatigue(0);
         }
      }

      selectedPlayer = -1;
      if(aiSkill == 5 && isPlayerAhead()) {
         clearAchievement(0);
      }

      int last = 6 * (GameState.home.score + GameState.away.score);

      for(int i = 0; i <= last; ++i) {
         if(goalRecords[i * 6 + 2] == 0) {
            for(int j = 0; j < 16; ++j) {
               // playerRecords holds 13 bytes per player; byte 8 is matched against the scorer byte.
               if(goalRecords[i * 6 + 1] == playerRecords[j * 13 + 8]) {
                  if(j < 17) {
                     goalsByPlayer[j] = goalsByPlayer[j] + 1;
                  }
                  break;
               }
            }
         }
      }

      int hatTrick = 0;

      // Three or more goals by any of entries 1 to 16 triggers achievement 2.
      for(int j = 1; j < 17; ++j) {
         if(goalsByPlayer[j] > 2) {
            hatTrick = 1;
         }
      }

      if(hatTrick != 0) {
         clearAchievement(2);
      }

      clockMinute = 0;
      clockSecond = 0;
   }

   public static boolean isMatchOver() {
      boolean over = false;
      if(matchPhase == 2) {
         // After phase 2 the match ends unless extra time is on and the tie is still open. In one
         // leg the tie is open while the score is level. Over two legs it is open when this leg
         // mirrors the first exactly (away equals firstLegGoalsA, home equals firstLegGoalsB),
         // e.g. 2-1 then 1-2.
         over = !extraTimeAllowed || GameState.home.score != GameState.away.score && !secondLeg || secondLeg && (GameState.away.score != firstLegGoalsA || GameState.home.score != firstLegGoalsB);
      } else if(matchPhase == 4) {
         over = !penaltiesAllowed || GameState.home.score != GameState.away.score && !secondLeg || secondLeg && (GameState.away.score != firstLegGoalsA || GameState.home.score != firstLegGoalsB);
      } else if(matchPhase == 99) {
         over = true;
      } else if(matchPhase == 100) {
         over = true;
      }

      return over;
   }

   public static void onPeriodEnd() {
      if(isMatchOver()) {
         for(int i = 0; i < 16; ++i) {
            // Yellow cards (state 1) are cleared once the match is over.
            if(i < 11 && GameState.home.units[i].bookings == 1) {
               GameState.home.units[i].bookings = 0;
            }
         }

         // recordDirty limits the cash reward to once per match: 200 for a win, 100 for a draw,
         // 50 for a loss.
         if(recordDirty) {
            if(GameState.home.score > GameState.away.score) {
               cashReward = 200;
            } else if(GameState.home.score < GameState.away.score) {
               cashReward = 50;
            } else {
               cashReward = 100;
            }

            score += cashReward;
            syncCash(true);
            recordDirty = false;
         }

         if(competitionType == 1 || competitionType == 2) {
            syncRedCards(true, competitionType, competition);
         }

         if(matchStats[userAtHome?GameState.startSide:GameState.otherSide][4] == 0) {
            clearAchievement(1);
         }

         resultPending = true;
         // State 139 skips endMatch.
         if(screenId != 139) {
            endMatch();
         }

         nextScreen = 106;
         // gold counts the matches played and stops at 255.
         if(matchesPlayed < 255) {
            ++matchesPlayed;
         }
      } else if(matchPhase == 4) {
         matchPhase = 99;
         GameState.kicksTaken = 0;
         GameState.restartSide = 0;
         GameState.home.attacksRight = true;
         GameState.away.attacksRight = false;
         GameState.restart(8, GameState.restartSide, focusX << 8, 0);
      } else if(matchPhase == 1) {
         playSound(14);
         changeState(106);
         setState(2);
      } else {
         // A finished period that doesn't end the match swaps the kicking side and which team is
         // human.
         GameState.restartSide = 1 - GameState.restartSide;
         GameState.home.attacksRight = !GameState.home.attacksRight;
         GameState.away.attacksRight = !GameState.away.attacksRight;
         GameState.restart(2, GameState.restartSide, 0, 1536);
         startPeriod();
      }

      // The song is stopped when the player isn't ready or it isn't a music track; failures to
      // stop are ignored.
      if(!isPlaying() || !isMusicType(currentSound)) {
         try {
            stopSound();
         } catch (Exception ex) {
            ;
         }
      }

   }

   public static boolean isPlayerAhead() {
      if(matchPhase == 99) {
         if(secondLeg) {
            // In phase 99 a level aggregate or score never counts as ahead.
            return GameState.home.score + firstLegGoalsA > GameState.away.score + firstLegGoalsB;
         }

         return GameState.home.score > GameState.away.score;
      } else {
         // Outside phase 99 a two-legged tie is decided on aggregate. A level aggregate goes to
         // the player if firstLegGoalsA beats this leg's away goals (player at home) or this leg's
         // home goals beat firstLegGoalsB (player away). For example, 2-3 then 2-1 at home gives
         // 4-4, and 2 > 1, so the player is ahead.
         return !secondLeg && GameState.home.score > GameState.away.score || secondLeg && (GameState.home.score + firstLegGoalsA > GameState.away.score + firstLegGoalsB || GameState.home.score + firstLegGoalsA == GameState.away.score + firstLegGoalsB && (userAtHome && firstLegGoalsA > GameState.away.score || !userAtHome && GameState.home.score > firstLegGoalsB));
      }
   }


    // Handles a tap on the soft-key buttons; returns true when the tap was consumed.
    private boolean handleTouchInput() {
        if (drawnTop || confirming) {
            // The right button is flush with the right and bottom edges. For example, softKeyWidth
            // 60 and softKeyHeight 30 give a box at (260, 210) sized 60x30.
            int rightKeyX = 320 - softKeyWidth;
            int softKeyTop = 240 - softKeyHeight;
            int keyWidth = softKeyWidth;
            int keyHeight = softKeyHeight;
            int topButtonX = 0;
            if (screenState == 4
                && GameState.gameMode != 11
                && GameState.gameMode != 12
                && GameState.gameMode != 13) {
                // In screen state 4, outside phases 11 to 13, the button moves to x 283 at the
                // top. Otherwise it sits at x 0.
                topButtonX = 283;
            }
            // These flags only mark buttons held during this call, so they are cleared every time.
            okKeyPressed = false;
            pressLatched = false;
            bossActive = false;
            quickMove = false;
            if (screenState == 4) {
                if (confirming) {
                    // A press inside the box only highlights. The action runs on release, checked
                    // against the release position.
                    if (isPressedIn(topButtonX, 0, keyWidth, keyHeight)
                        && GameState.gameMode != 11
                        && GameState.gameMode != 12
                        && GameState.gameMode != 13) {
                        actionTriggered = false;
                        okKeyPressed = true;
                    } else if (isReleasedIn(topButtonX, 0, keyWidth, keyHeight) && GameState.gameMode != 11
                        && GameState.gameMode != 12
                        && GameState.gameMode != 13) {
                        setState(2);
                        changeState(3);
                        menuCursor = -1;
                        highlighted = false;
                        // A failure to stop the current song is ignored so the new song still
                        // starts.
                        try {
                            stopSound();
                        }
                        catch (Exception exception) {}
                        playSound(3);
                        pausedInMatch = true;
                        return true;
                    }
                    if (matchKind == 6) {
                        if (isPressedIn(0, 215, 105, 25)) {
                            okKeyPressed = true;
                            actionTriggered = true;
                        } else if (isPressedIn(215, 215, 105, 25)) {
                            pressLatched = true;
                        }
                        if (isReleasedIn(0, 215, 105, 25)) {
                            GameState.messageShown = false;
                            // With two or more levels the round restarts at state 131 with the
                            // menu open. Otherwise the game returns to state 3.
                            if (levelCount >= 2) {
                                playSound(3);
                                leaveMatch();
                                nextScreen = 131;
                                GameState.messageShown = true;
                                painting = false;
                                return true;
                            } else {
                                matchKind = 0;
                                setState(3);
                            }
                        } else if (isReleasedIn(215, 215, 105, 25)) {
                            if (GameState.messageShown || GameState.gameMode != 0) {
                                playSound(3);
                            } else {
                                GameState.messageShown = true;
                                keyPressed(-7);
                            }
                            if (!GameState.messageShown
                                && matchKind == 6
                                && (GameState.gameMode == 0
                                    || GameState.gameMode == 2 && GameState.subMode == 5
                                    || GameState.gameMode == 1 || GameState.gameMode == 10)) {
                                GameState.advance();
                                if (screenState == 5) {
                                    painting = false;
                                    return true;
                                }
                            }
                            if (GameState.messageShown
                                && screenState != 5
                                && (matchTick > GameState.messageHoldUntil
                                    && GameState.messageId != 415 && GameState.messageId != 404
                                    || matchKind == 6
                                    && (GameState.messageId == 415 || GameState.messageId == 404))) {
                                // Result 415 leaves the game. Any other qualifying result closes
                                // the menu, stamps the action time and clears input.
                                if (GameState.messageId == 415) {
                                    matchKind = 0;
                                    setState(3);
                                } else {
                                    GameState.messageShown = false;
                                    GameState.lastEventTime = matchTick;
                                    resetInput();
                                }
                            }
                        }
                        
                    }
                }
            } else if (screenId != 103 && confirming) {
                if (screenState != 4
                    && screenId != 3
                    && screenId != 124
                    && screenId != 101
                    && screenId != 50) {
                    if (isPressedIn(rightKeyX, softKeyTop, keyWidth, keyHeight)) {
                        okKeyPressed = true;
                    } else if (isReleasedIn(rightKeyX, softKeyTop, keyWidth, keyHeight)) {
                        if (screenId != 106 || matchPhase != 1) {
                            playSound(3);
                        }
                        keyPressed(-6);
                        keyReleased(-6);
                        return true;
                    }
                }
            } else if (drawPhase && confirming) {
                if (isPressedIn(rightKeyX, softKeyTop, keyWidth, keyHeight))
                    okKeyPressed = true;
                else if (isReleasedIn(rightKeyX, softKeyTop, keyWidth, keyHeight)) {
                    playSound(3);
                    keyPressed(-6);
                    return true;
                }
            }
            if (screenId == 103 || !drawnTop) {
                if ((filledSlots >= teamCount || !drawPhase) && screenState != 4) {
                    if (isPressedIn(0, softKeyTop, keyWidth, keyHeight))
                        pressLatched = true;
                    else if (isReleasedIn(0, softKeyTop, keyWidth, keyHeight)) {
                        if (screenId != 101 && screenId != 106)
                            playSound(3);
                        keyPressed(-7);
                        return true;
                    }
                }
            } else if (screenState != 4
                && screenId != 3
                && screenId != 124
                && screenId != 101) {
                if (isPressedIn(0, softKeyTop, keyWidth, keyHeight))
                    pressLatched = true;
                else if (isReleasedIn(0, softKeyTop, keyWidth, keyHeight)) {
                    if (screenId != 148) {
                        playSound(3);
                    }
                    keyPressed(-7);
                    return true;
                }
            }
            // Body taps (y from 35 down) act only when no soft-key box was pressed in this call.
            if (!pressLatched && !okKeyPressed) {
                if (GameState.gameMode == 1 && GameState.subMode == 0 && screenState == 4 && matchKind != 6
                    && isReleasedIn(0, 35, 320, 205)) {
                    keyPressed(-6);
                }
                if (drawnTop && screenState == 2 && screenId == 50 && isReleasedIn(0, 35, 320, 205)) {
                    dismissOverlay();
                    if (!paused && !isPlaying()) {
                        playSound(14);
                    }
                    keyPressed(-7);
                }
                if (drawnTop && GameState.gameMode == 16 && screenState == 4
                    && isReleasedIn(0, 35, 320, 205)) {
                    if (!isPlaying() && !paused) {
                        playSound(14);
                    }
                    keyPressed(-7);
                    dismissOverlay();
                }
                return false;
            }
            return false;
        } else {
            return false;
        }
    }
    private static boolean isReleasedIn(int x, int y, int w, int h) {
        return isInBounds(releaseX, releaseY, x, y, x + w, y + h);
    }
    private static boolean containsPoint(
        int px,
        int py,
        int x,
        int y,
        int w,
        int h) {
        return isInBounds(px, py, x, y, x + w, y + h);
    }
    private static boolean isReleasedInScreen() {
        return isInBounds(releaseX, releaseY, 0, 0, 320, 240);
    }
    /**
     * Tests the press position, while isReleasedIn tests the release position.
     */
    private static boolean isPressedIn(int x, int y, int w, int h) {
        return isInBounds(pressX, pressY, x, y, x + w, y + h);
    }
    private static boolean isInBounds(
        int px,
        int py,
        int left,
        int top,
        int right,
        int bottom) {
        // Strict comparisons exclude the edges, so a point on x == left or y == top is outside.
        // The -1000 sentinel is never inside a box that starts at zero or more.
        return px > left && py > top && px < right && py < bottom;
    }
    private boolean canAcceptTap() {
        // -1000 means no release has been recorded since the last reset. A tap counts for the game
        // only if the soft-key handling did not consume it.
        return releaseX != -1000 && releaseY != -1000 && !handleTouchInput();
    }
    protected final void pointerDragged(int x, int y) {
        if (DisplaySetup.isEnabled()) {
            if (DisplaySetup.activeCount() > 0) {
                DisplaySetup.onPointerDragged(x, y);
            }
        }
        // The screen is rotated by 90 degrees.
        int rotatedX = y;
        // The touch panel is rotated 90 degrees against the 320x240 game space. For example, a raw
        // (40, 100) maps to game (100, 200).
        int rotatedY = 240 - x;
        dragX = rotatedX;
        dragY = rotatedY;
        if (screenState == 4 && Unit.userUnit != null) {
            // While a player exists in screen state 4, a drag cancels the measured tap interval.
            releaseInterval = 0L;
        }
    }
    protected final void pointerPressed(int x, int y) {
        if (DisplaySetup.isEnabled()) {
            if (DisplaySetup.activeCount() > 0) {
                DisplaySetup.onPointerPressed(x, y);
            }
        }
        // The screen is rotated by 90 degrees.
        int rotatedX = y;
        int rotatedY = 240 - x;
        pressX = rotatedX;
        pressY = rotatedY;
        touchDownX = rotatedX;
        touchDownY = rotatedY;
        holdTicks = 0;
        savedEntryCount = 0;
    }
    protected final void pointerReleased(int x, int y) {
        if (DisplaySetup.isEnabled()) {
            if (DisplaySetup.activeCount() > 0) {
                DisplaySetup.onPointerReleased(x, y);
            }
        }
        // Milliseconds since the previous release. This must be read before the next line
        // overwrites the timestamp, or it would always be about zero.
        releaseInterval = System.currentTimeMillis() - lastReleaseTime;
        lastReleaseTime = System.currentTimeMillis();
        
        // The screen is rotated by 90 degrees.
        int rotatedX = y;
        int rotatedY = 240 - x;
        // Clearing the press position makes every isPressedIn test fail until the next press. Only
        // the release position in releaseX/releaseY stays valid.
        pressX = -1000;
        pressY = -1000;
        dragY = -1000;
        dragX = -1000;
        holdTicks = 0;
        savedEntryCount = 0;
        releaseX = rotatedX;
        releaseY = rotatedY;
        // The held key code is released before it is replaced by the -256 sentinel, so that key is
        // not left pressed.
        keyReleased(heldKeyCode);
        heldKeyCode = -256;
        markerSpeed = 0;
    }
    private static void updateScrollWindow(int visible, int count) {
        // Keeps menuCursor inside a window of visible rows. For example, with visible 5 and count
        // 10, cursor 9 gives listScroll 5. Moving down to 7 from outside gives listScroll 3, and
        // a cursor above the window (moving up, or wrapped from the last row to 0) scrolls back
        // one row per call.
        if (menuCursor == count - 1)
            listScroll = count - visible;
        else if (menuCursor < listScroll
            || menuCursor > listScroll + visible - 1)
            if (listScroll > menuCursor)
                listScroll--;
            else
                listScroll = menuCursor - visible + 1;
        // The cursor is stored last (the touch handlers store it too before they call this).
        savedOptionsCursor = menuCursor;
    }


	/** Translates the pointer state of this frame into menu selections and key events. */
	private void handlePointer() {
		if (screenState != 6) {
			handleTouchInput();
		}
		// While a drag is under way (both coordinates positive), the drag point replaces the press
		// point. Every hit test below then follows the finger rather than where the touch began.
		if (dragX > 0 && dragY > 0) {
			pressX = dragX;
			pressY = dragY;
		}
		int itemY = 0;
		int softKeyLeft = 320 - softKeyWidth;
		int softKeyTop = 240 - softKeyHeight;
		int keyWidth = softKeyWidth;
		int keyHeight = softKeyHeight;
		switch (screenState) {
			case 2:
				switch (screenId) {
					case 50:
						if (containsPoint(pressX, pressY, 30, 0, 45, 35)) {
							keyPressed(-255);
						} else if (containsPoint(pressX, pressY, 115, 0, 35, 35)) {
							keyPressed(-244);
						} else if (containsPoint(pressX, pressY, 150, 0, 35, 55) && liveKeys != keysPressed) {
							keyPressed(-252);
						}
						if (isReleasedIn(30, 0, 45, 35)) {
							playSound(14);
						}
						if (isReleasedIn(115, 0, 35, 35)) {
							playSound(14);
						}
						if (isReleasedIn(150, 0, 35, 55) && liveKeys != keysPressed) {
							playSound(14);
						}
						break;
					case 51:
						{
							// This return, like the others in this method, skips the shared tail
							// below. That means tapCooldown, repaintFrames and frameCount are not
							// advanced on that call.
							if (busy) {
								return;
							}
							lineupPrompt = false;
							// The 12 boundaries describe 11 rows, where row i runs from rowTops[i]
							// to rowTops[i + 1]. With listTop 40 and rowHeight 20, row 2 spans y
							// 80 to 100.
							int[] rowTops = {listTop, listTop + rowHeight, listTop + 2 * rowHeight, listTop + 3 * rowHeight,
									listTop + 4 * rowHeight, listTop + 5 * rowHeight, listTop + 6 * rowHeight,
									listTop + 7 * rowHeight, listTop + 8 * rowHeight, listTop + 9 * rowHeight,
									listTop + 10 * rowHeight, listTop + 11 * rowHeight};
							int visibleIndex;
							if ((visibleIndex = menuCursor - lineupTop) > rowTops.length) {
								return;
							}
							// A release inside the already selected row confirms it. A release on
							// another row only moves the selection.
							if (releaseY > rowTops[visibleIndex] && releaseY < rowTops[visibleIndex + 1]
									&& releaseX > listLeft && releaseX < listRight) {
								if (!lineupPrompt && !showStats) {
									keyPressed(-252);
								}
								return;
							}
							if (releaseX > listLeft && releaseX < listRight) {
								// Only the first six visible rows react to taps. Adding
								// aimX turns the row into an absolute selection.
								for (int row = 0; row < 6; row++) {
									if (releaseY > rowTops[row] && releaseY < rowTops[row + 1]) {
										if (lineupPrompt) {
											keyPressed(-254);
										} else {
											playSound(14);
											menuCursor = row + lineupTop;
											needsRedraw = true;
										}
									}
								}
							}
							if (releaseY > rowTops[visibleIndex] && releaseY < rowTops[visibleIndex + 1]
									&& releaseX > listLeft && releaseX < listRight) {
								if (!lineupPrompt && !showStats) {
									keyPressed(-252);
								}
								return;
							}
							break;
						}
					case 101:
						{
							int itemX = menuX - 10;
							int width = itemWidth;
							int height = itemHeight;
							int count = 4;
							if (isGameWon) {
								count++;
							}
							int index = 0;
							while (index < count) {
								// Rows are 35 px apart and shifted by menuScroll. Each row sits 15
								// px further left than the one above.
								int rowY = menuY + index * 35 - menuScroll;
								highlighted = false;
								if (!isPressedIn(itemX, rowY, width, height)) {
									if (isReleasedIn(itemX, rowY, width, height)) {
										subCursor = menuCursor = index + menuItemCount;
									} else {
										contentDirty = false;
									}
									itemX -= 15;
									index++;
									continue;
								}
								contentDirty = true;
								repaintFrames = 2;
								subCursor = menuCursor = index + menuItemCount;
								int pressedSelection = menuCursor;
								DisplaySetup.isRow3Available();
								// without a saved game the entries from the fourth on are shifted by one
								if (pressedSelection >= 3 && !DisplaySetup.isRow3Available()) {
									menuCursor++;
								}
								highlighted = true;
								break;
							}
							int tapX = menuX - 10;
							int tapWidth = itemWidth;
							int tapHeight = itemHeight;
							int tapIndex = 0;
							// The number of tappable entries follows progress: 5 with bonus
							// content, 4 with a saved game, and 3 otherwise.
							while (tapIndex < (DisplaySetup.isRow4Available() ? 5 : DisplaySetup.isRow3Available() ? 4 : 3)) {
								if (!isReleasedIn(tapX, menuY + tapIndex * 35 - menuScroll, tapWidth, tapHeight)) {
									tapX -= 15;
									tapIndex++;
									continue;
								}
								if (isGameWon) {
									playSound(3);
								} else if (menuCursor < 4) {
									playSound(3);
								}
								keyPressed(-252);
								break;
							}
							exitButtonPressed = false;
							// The back button is the bottom-right square minus its top 15 px. With
							// backButtonSize 50 it spans (270, 205) at 50x35. A tap there forces
							// selection 6 and confirms.
							if (isPressedIn(320 - backButtonSize, 240 - backButtonSize + 15, backButtonSize, backButtonSize - 15)) {
								exitButtonPressed = true;
							}
							if (isReleasedIn(320 - backButtonSize, 240 - backButtonSize + 15, backButtonSize, backButtonSize - 15)) {
								menuCursor = 6;
								highlighted = true;
								exitButtonPressed = true;
								keyPressed(-252);
							}
							break;
						}
					case 102:
						{
							int left = menuLeft;
							int width = menuRight - menuLeft;
							int height = menuRowHeight;
							// Lists of up to 6 entries show every row. Longer lists show 4 rows
							// with scroll arrows, keeping listScroll within 0..entryCount-4.
							int visible = entryCount > 6 ? 4 : entryCount;
							if (visible != entryCount) {
								savedOptionsCursor = menuCursor;
								upArrowPressed = false;
								downArrowPressed = false;
								contentDirty = false;
								// Pressing an arrow only lights it. The scroll happens on the tap
								// that follows.
								if (isPressedIn(138, 33, 44, 22)) {
									upArrowPressed = true;
								} else if (isReleasedIn(138, 33, 44, 22)) {
									if (listScroll > 0) {
										playSound(14);
										listScroll--;
										needsRedraw = true;
										highlighted = false;
										contentDirty = true;
										repaintFrames = 2;
									}
								} else if (isPressedIn(138, 183, 44, 22)) {
									downArrowPressed = true;
								} else if (isReleasedIn(138, 183, 44, 22) && listScroll < entryCount - 4) {
									playSound(14);
									listScroll++;
									needsRedraw = true;
									highlighted = false;
									contentDirty = true;
									repaintFrames = 2;
								}
							}
							// The first row's top depends on layout and the previous menu. Rows
							// are 29 px apart.
							int rowY = 91;
							if (competitionType == 0) {
								if (returnScreen == 120) {
									rowY = 90;
								} else {
									rowY = 62;
								}
							}
							for (int row = 0; row < visible; row++) {
								if (isPressedIn(left, rowY, width, height)) {
									highlighted = true;
									contentDirty = true;
									repaintFrames = 2;
									menuCursor = row + listScroll;
									break;
								}
								if (isReleasedIn(left, rowY, width, height)) {
									menuCursor = row + listScroll;
									break;
								}
								rowY += 29;
							}
							break;
						}
					case 103:
						{
							if (!rightButtonDown && !leftButtonDown) {
								contentDirty = false;
							} else {
								contentDirty = true;
								repaintFrames = 2;
							}
							// The keyboard has four 20 px rows starting at y 87. A release on a
							// row confirms it. The third consecutive release on the same row sets
							// tripleTapped when that feature is enabled.
							if (drawPhase) {
								for (int row = 0; row < 4; row++) {
									if (isReleasedIn(23, 86, 274, 80)) {
										playSound(14);
									}
									if (containsPoint(releaseX, releaseY, 23, 87 + row * 20, 274, 20)) {
										if (++tapCount == 3 && slotPicked) {
											tripleTapped = true;
											tapCount = 0;
										}
										needsRedraw = true;
										keyPressed(-252);
										keyReleased(-252);
										confirmEntry();
										return;
									}
									// In layout 2 the row index wraps modulo 16 after adding
									// matchLengthIndex. In other layouts, the first press on a new
									// row restarts the tap count at 1.
									if (containsPoint(pressX, pressY, 20, 87 + row * 20, 280, 20)) {
										if (competitionType == 2) {
											markedSlot = (row + matchLengthIndex) % 16;
											needsRedraw = true;
											return;
										}
										if (markedSlot != row) {
											tapCount = 1;
											markedSlot = row;
											needsRedraw = true;
											repaintFrames = 2;
											return;
										}
									}
								}
								if (isReleasedIn(0, softKeyTop, keyWidth, keyHeight)) {
									keyPressed(-246);
								}
								break;
							}
							// The grid shows 8 columns per page, so the page is gridCol / 8.
							// For example, gridCol 13 is on page 1, and that page covers
							// absolute columns 8 to 15.
							int page = gridCol >> 3;
							okKeyPressed = false;
							// The right soft key lights while pressed. A tap on it confirms and
							// leaves before any cell is hit-tested.
							if (isPressedIn(softKeyLeft, softKeyTop, keyWidth, keyHeight)) {
								okKeyPressed = true;
							} else if (isReleasedIn(softKeyLeft, softKeyTop, keyWidth, keyHeight)) {
								playSound(3);
								keyPressed(-252);
								break;
							}
							for (int row = 0; row < 4; row++) {
								for (int column = 0; column < 8; column++) {
									byte item = teamGrid[row][(page << 3) + column];
									boolean hidden;
									// Outside layout 0, items 43 through 51 are hidden and cannot
									// be picked. An item of -1 marks an empty cell.
									if (competitionType != 0) {
										hidden = item >= 43 && item < 52;
									} else {
										hidden = false;
									}
									if (item != -1 && !hidden) {
										// Cells are 36 px wide on a 38 px pitch starting at x 8.
										// Rows are gridCellHeight + 2 (21 px) apart. With the default cellWidth
										// 25 and gridTopOffset 30, the first row starts at y 146.
										int cellX = 8 + column * 38;
										int cellY = cellWidth + gridTopOffset + row * (gridCellHeight + 2) + 91;
										if (isPressedIn(cellX, cellY, 36, gridCellHeight)) {
											if (isReleasedIn(cellX, cellY, 36, gridCellHeight)) {
												playSound(14);
											}
											needsRedraw = true;
											repaintFrames = 2;
											if (gridCol != column || gridRow != row) {
												gridCol = column + (page << 3);
												gridRow = row;
												// In two-player mode the item always goes to slot 0
												// and the turn passes to slot 1. If both slots share
												// an owner, extraTimeSetting stays 0 and slot 1 re-equips
												// its current item. The break leaves only the column
												// loop, so later rows are still tested.
												if (quickMatch) {
													loadTeam(0, teamGrid[gridRow][gridCol], pickCount);
													matchTeams[0] = teamGrid[gridRow][gridCol];
													extraTimeSetting = 1;
													if (goalRecords[0] == goalRecords[1]) {
														extraTimeSetting = 0;
														loadTeam(1, matchTeams[1], 0);
													}
													break;
												}
												loadTeam(pickCount, teamGrid[gridRow][gridCol], pickCount);
												matchTeams[pickCount] = teamGrid[gridRow][gridCol];
												break;
											}
										}
									}
								}
							}
							break;
						}
					case 105:
						{
							for (int option = 0; option < 2; option++) {
								int optionY = optionTop + (optionHeight + 2) * option;
								if (isPressedIn(sideMargin, optionY, optionWidth, menuRowHeight)) {
									contentDirty = true;
									repaintFrames = 2;
									menuCursor = option;
									break;
								}
								contentDirty = false;
							}
							break;
						}
					case 106:
						// Without a popup, a tap anywhere dismisses. The click is silent in demo
						// mode or on level 1. With a popup, the button at (265, 50) is tested
						// first, so a tap on it is not also counted as a full-screen tap.
						if (!showStats) {
							if (isReleasedIn(0, 0, 320, 240)) {
								keyPressed(-246);
								if (!trainingMatch && matchPhase != 1) {
									playSound(14);
								}
							}
							break;
						}
						rightButtonDown = false;
						if (isPressedIn(265, 50, 45, 35)) {
							rightButtonDown = true;
							break;
						}
						if (isReleasedIn(265, 50, 45, 35)) {
							playSound(14);
							keyPressed(-244);
							break;
						}
						if (isReleasedIn(0, 0, 320, 240)) {
							keyPressed(-246);
							if (!trainingMatch) {
								playSound(14);
							}
						}
						break;
					case 112:
					case 115:
					case 123:
						break;
					case 113:
						if (isReleasedIn(0, 0, 320, 240)) {
							keyPressed(-252);
						}
						break;
					case 114:
					case 126:
						{
							// Layout 1 always uses 4 lines. Otherwise half of teamCount is
							// used. The text scrolls when it has more than 8 lines or when
							// competition is 4.
							int lines = competitionType == 1 ? 4 : teamCount >> 1;
							boolean scrollable = lines > 8 || competition == 4;
							boolean paged = round > 0 && (matchLengthMs > 0 || secondLeg);
							upArrowPressed = false;
							downArrowPressed = false;
							// Unpaged text is dismissed by a full-screen tap, unless an arrow,
							// side tap or held button already claimed this frame. Menu 114
							// dismisses without a click.
							if (!paged) {
								if (scrollable && (upTapped || downTapped) || rightButtonDown || leftButtonDown || rightTapped
										|| leftTapped || tapHandled || tapConsumed || !isReleasedIn(0, 0, 320, 240)) {
									break;
								}
								if (screenId != 114) {
									playSound(14);
								}
								keyPressed(-246);
								break;
							}
							// Arrow taps are tested before the full-screen tap, so they turn the
							// page instead of dismissing.
							if (isPressedIn(160, 191, 60, 25)) {
								downArrowPressed = true;
							} else if (isPressedIn(160, 51, 60, 25)) {
								upArrowPressed = true;
							}
							if (isReleasedIn(160, 191, 60, 25)) {
								playSound(14);
								highlighted = false;
								keyPressed(-254);
								contentDirty = true;
								repaintFrames = 2;
								break;
							}
							if (isReleasedIn(160, 51, 60, 25)) {
								playSound(14);
								highlighted = false;
								keyPressed(-253);
								contentDirty = true;
								repaintFrames = 2;
								break;
							}
							if (isReleasedIn(0, 0, 320, 240)) {
								playSound(14);
								keyPressed(-246);
							}
							break;
						}
					case 119:
						// Holding anywhere between y 10 and 220 doubles the credits speed from 2
						// to 4.
						if (containsPoint(pressX, pressY, 0, 10, 320, 210)) {
							creditsSpeed = 4;
							break;
						}
						creditsSpeed = 2;
						break;
					case 120:
						{
							int left = menuLeft;
							int width = menuRight - menuLeft;
							int height = menuRowHeight + 5;
							boolean compact = matchKind == 2 || matchKind == 6 || trainingMatch;
							int total = 9;
							int visible = 4;
							if (compact) {
								total = 2;
								visible = 2;
								leftToggleHighlighted = false;
								rightToggleHighlighted = false;
								if (isPressedIn(175, 50, 45, 30)) {
									leftToggleHighlighted = true;
								} else if (isPressedIn(252, 50, 45, 30)) {
									rightToggleHighlighted = true;
								}
								if (isReleasedIn(147, 50, 45, 30)) {
									// The toggle flips checkedB. Muting stops the music, and any
									// exception from that is ignored. The click plays in both
									// directions.
									if (checkedB = !checkedB) {
										try {
											stopSound();
										} catch (Exception e) {}
									}
									playSound(3);
								} else if (isReleasedIn(252, 50, 45, 30)) {
									if (checkedB = !checkedB) {
										try {
											stopSound();
										} catch (Exception e) {}
									}
									playSound(3);
								}
							} else if (returnScreen == 3) {
								total = 6;
							}
							if (visible < total) {
								savedOptionsCursor = menuCursor;
								upArrowPressed = false;
								downArrowPressed = false;
								if (!rightButtonDown && !leftButtonDown) {
									contentDirty = false;
								} else {
									contentDirty = true;
									repaintFrames = 2;
								}
								// The up arrow's box grows upward by arrowPadding while its bottom
								// edge stays at y 60. The down arrow at y 186 grows downward by
								// the same amount.
								int arrowY = 38 - arrowPadding;
								int arrowHeight = 22 + arrowPadding;
								if (isPressedIn(138, arrowY, 44, arrowHeight)) {
									upArrowPressed = true;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else if (isReleasedIn(138, arrowY, 44, arrowHeight)) {
									if (listScroll != 0) {
										playSound(14);
										menuCursor = --listScroll;
										highlighted = false;
										needsRedraw = true;
										repaintFrames = 2;
									} else {
										playSound(14);
										menuCursor = listScroll = pausedInMatch ? 2 : 5;
										highlighted = false;
										needsRedraw = true;
										repaintFrames = 2;
									}
								} else if (isPressedIn(138, 186, 44, arrowHeight)) {
									downArrowPressed = true;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else if (isReleasedIn(138, 186, 44, arrowHeight)) {
									if (listScroll < (pausedInMatch ? 2 : 5)) {
										playSound(14);
										menuCursor = ++listScroll;
										highlighted = false;
										needsRedraw = true;
										repaintFrames = 2;
									} else {
										playSound(14);
										listScroll = 0;
										menuCursor = 0;
										highlighted = false;
										needsRedraw = true;
										repaintFrames = 2;
									}
								}
								// A scroll value outside 0..entryCount-4 wraps around, and so does
								// a selection outside 0..entryCount-1. With entryCount 9, a
								// selection of -1 becomes 8.
								if (listScroll < 0) {
									listScroll = entryCount - 4;
								} else if (listScroll > entryCount - 4) {
									listScroll = 0;
									menuCursor = 0;
								}
								if (menuCursor < 0) {
									menuCursor = entryCount - 1;
								} else if (menuCursor >= entryCount) {
									menuCursor = 0;
								}
								updateScrollWindow(4, entryCount);
							}
							highlighted = false;
							for (int row = 0; row < visible; row++) {
								int rowY = menuTop + row * (height + 1);
								if (isPressedIn(left, rowY, width, height)) {
									highlighted = true;
									menuCursor = row + listScroll;
									contentDirty = true;
									repaintFrames = 2;
									break;
								}
								// A row tap confirms unless a side tap arrived in the same frame.
								if (isReleasedIn(left, rowY, width, height) && !rightTapped && !leftTapped) {
									keyPressed(-252);
									break;
								}
							}
							break;
						}
					case 147:
						{
							savedOptionsCursor = menuCursor;
							upArrowPressed = false;
							downArrowPressed = false;
							int arrowY = 38 - arrowPadding;
							int arrowHeight = 22 + arrowPadding;
							if (isPressedIn(138, arrowY, 44, arrowHeight) && !confirmShown) {
								upArrowPressed = true;
								highlighted = false;
								needsRedraw = true;
								repaintFrames = 2;
							} else if (isReleasedIn(138, arrowY, 44, arrowHeight) && !confirmShown) {
								if (listScroll != 0) {
									playSound(14);
									menuCursor = --listScroll;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else {
									playSound(14);
									listScroll = 5;
									menuCursor = 5;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								}
							} else if (isPressedIn(138, 186, 44, arrowHeight) && !confirmShown) {
								downArrowPressed = true;
								highlighted = false;
								needsRedraw = true;
								repaintFrames = 2;
							} else if (isReleasedIn(138, 186, 44, arrowHeight) && !confirmShown) {
								if (listScroll < (pausedInMatch ? 2 : 5)) {
									playSound(14);
									menuCursor = ++listScroll;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else {
									playSound(14);
									listScroll = 0;
									menuCursor = 0;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								}
							}
							if (listScroll < 0) {
								listScroll = entryCount - 4;
							} else if (listScroll > entryCount - 4) {
								listScroll = 0;
								menuCursor = 0;
							}
							if (menuCursor < 0) {
								menuCursor = entryCount - 1;
							} else if (menuCursor >= entryCount) {
								menuCursor = 0;
							}
							updateScrollWindow(4, entryCount);
							highlighted = false;
							for (int row = 0; row < 4; row++) {
								int rowY = 63 + row * 34;
								if (isPressedIn(205, rowY, 90, 24)) {
									menuCursor = row + listScroll;
									// Rows map to item ids starting at 43. An unavailable item
									// ignores both presses and taps.
									if (isUnlocked(43 + menuCursor)) {
										if (!confirmShown) {
											highlighted = true;
										}
										contentDirty = true;
										repaintFrames = 2;
									}
								} else if (isReleasedIn(205, rowY, 90, 24)) {
									if (confirmShown) {
										confirmShown = false;
										needsRedraw = true;
									}
									menuCursor = row + listScroll;
									if (isUnlocked(43 + menuCursor)) {
										playSound(3);
										// With less than 3000 gold, the confirm box is raised
										// after the key is sent. A tap at (115, 148) closes it
										// again.
										if (score >= 3000) {
											keyPressed(-252);
										} else {
											keyPressed(-252);
											confirmShown = true;
										}
									}
								} else if (confirmShown && isPressedIn(115, 148, 90, 24)) {
									highlighted = true;
									needsRedraw = true;
								} else if (confirmShown && isReleasedIn(115, 148, 90, 24)) {
									playSound(3);
									confirmShown = false;
									needsRedraw = true;
								} else {
									contentDirty = false;
								}
							}
							break;
						}
					case 148:
						highlighted = false;
						for (int row = 0; row < 2; row++) {
							int rowY = 50 + row * 40;
							if (isPressedIn(98, rowY, 140, 25)) {
								menuCursor = row;
								highlighted = true;
							} else if (isReleasedIn(98, rowY, 140, 25)) {
								menuCursor = row;
								highlighted = false;
								keyPressed(-252);
							}
						}
						break;
					case 149:
						{
							// This list always has 9 entries. Its down-arrow limit is 6, or 2 for
							// pausedInMatch.
							entryCount = 9;
							savedOptionsCursor = menuCursor;
							upArrowPressed = false;
							downArrowPressed = false;
							int arrowY = 38 - arrowPadding;
							int arrowHeight = 22 + arrowPadding;
							if (isPressedIn(138, arrowY, 44, arrowHeight)) {
								upArrowPressed = true;
								highlighted = false;
								needsRedraw = true;
								repaintFrames = 2;
							} else if (isReleasedIn(138, arrowY, 44, arrowHeight)) {
								if (listScroll != 0) {
									playSound(14);
									menuCursor = --listScroll;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else {
									playSound(14);
									listScroll = 5;
									menuCursor = 5;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								}
							} else if (isPressedIn(138, 186, 44, arrowHeight)) {
								downArrowPressed = true;
								highlighted = false;
								needsRedraw = true;
								repaintFrames = 2;
							} else if (isReleasedIn(138, 186, 44, arrowHeight)) {
								if (listScroll < (pausedInMatch ? 2 : 6)) {
									playSound(14);
									menuCursor = ++listScroll;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								} else {
									playSound(14);
									listScroll = 0;
									menuCursor = 0;
									highlighted = false;
									needsRedraw = true;
									repaintFrames = 2;
								}
							}
							if (listScroll < 0) {
								listScroll = entryCount - 4;
							} else if (listScroll > entryCount - 4) {
								listScroll = 0;
								menuCursor = 0;
							}
							if (menuCursor < 0) {
								menuCursor = entryCount - 1;
							} else if (menuCursor >= entryCount) {
								menuCursor = 0;
							}
							updateScrollWindow(4, entryCount);
							for (int row = 0; row < 4; row++) {
								int rowY = 63 + row * 34;
								if (isPressedIn(20, rowY, 280, 26)) {
									menuCursor = row + listScroll;
									highlighted = true;
									contentDirty = true;
									repaintFrames = 2;
								} else {
									if (isReleasedIn(20, rowY, 280, 26)) {
										if (!isPlaying()) {
											playSound(14);
										}
										menuCursor = row + listScroll;
										highlighted = true;
										contentDirty = true;
										repaintFrames = 2;
										// A row tap applies the selection at once. The click is
										// skipped while music plays.
										applySelection(true);
										break;
									}
									contentDirty = false;
								}
							}
							break;
						}
					default:
						{
							if (screenId == 3) {
								if (isPressedIn(0, 215, 50, 25)) {
									pressLatched = true;
								} else if (isReleasedIn(0, 215, 50, 25)) {
									if (isPlaying()) {
										try {
											stopSound();
										} catch (Exception e) {}
									} else {
										playSound(3);
									}
									setState(4);
									pausedInMatch = false;
								}
							}
							boolean mainMenu = screenId == 101;
							int count = mainMenu ? mainItemCount : itemCount;
							contentDirty = false;
							if (screenId == 129) {
								count = 2;
							}
							int itemX;
							if (screenId == 139) {
								itemX = menuX - itemWidth / 2;
							} else if (screenId != 110) {
								itemX = menuX - 10;
							} else {
								itemX = menuX;
							}
							if (screenId == 3) {
								itemX = menuX - 10;
								itemY += 12;
							}
							int width = itemWidth - 30;
							int height = itemHeight;
							// Title menu 3 without a resume entry gets one extra slot and starts
							// at index 1, so slot 0 is skipped. Menus 132 and 180 keep whatever
							// firstEntry was set before.
							if (screenId != 132 && screenId != 180) {
								if (!gamePaused && screenId == 3) {
									count++;
									firstEntry = 1;
								} else {
									firstEntry = 0;
								}
							}
							int index = firstEntry;
							while (index < count) {
								if (screenId == 3) {
									// the title menu lays its entries out in two columns
									if (gamePaused) {
										// Worked example with a resume entry: itemY starts at 12.
										// Index 0 lands at y 50 on the left, index 1 shares y 50
										// but sits 155 px to the right, and index 2 returns left
										// at y 88.
										itemY += index % 2 == 0 ? index == 1 ? 40 : 38 : 0;
									} else {
										itemY += index % 2 != 0 ? index == 1 ? 40 : 38 : 0;
									}
								} else {
									itemY = menuY + index * 35 - menuScroll;
								}
								highlighted = false;
								// Menus 132, 114 and 116 never highlight on press. Menus 132, 114,
								// 104 and 116 ignore taps.
								if (screenId == 132 || screenId == 114 || screenId == 116 || !isPressedIn(itemX, itemY, width, height)) {
									if (screenId != 132 && screenId != 114 && screenId != 104 && screenId != 116
											&& isReleasedIn(itemX, itemY, width, height)) {
										if (screenId != 129) {
											menuCursor = index + (mainMenu ? menuItemCount : 0);
										}
										keyPressed(-252);
										if (screenId != 121 && (returnScreen != 147 || screenId != 139)) {
											playSound(3);
										}
									}
									if (screenId == 137 || screenId == 131 || screenId == 129 || screenId == 146) {
										itemX -= 15;
									}
									if (screenId == 3) {
										if (gamePaused) {
											itemX += index % 2 == 0 ? 155 : -155;
										} else {
											itemX += index % 2 != 0 ? 155 : -155;
										}
									}
									index++;
									continue;
								}
								menuCursor = index + (mainMenu ? menuItemCount : 0);
								highlighted = true;
								contentDirty = true;
								repaintFrames = 2;
								// For menu 129 with clearBonus 0, every selection after the first
								// is shifted up by one.
								if (screenId == 129 && clearBonus == 0 && menuCursor != 0) {
									menuCursor++;
								}
								break;
							}
							isPlayerCrouching = false;
							break;
						}
				}
				// Side and vertical taps become press-and-release pairs. Menu 103 outside keyboard
				// mode uses its own pair of codes. Each flag is cleared so it fires once, and up
				// wins over down in the same frame.
				if (leftTapped) {
					if (screenId == 103 && !drawPhase) {
						keyPressed(-250);
						keyReleased(-250);
					} else {
						keyPressed(-255);
						keyReleased(-255);
					}
					leftTapped = false;
				}
				if (rightTapped) {
					if (screenId == 103 && !drawPhase) {
						keyPressed(-249);
						keyReleased(-249);
					} else {
						keyPressed(-244);
						keyReleased(-244);
					}
					rightTapped = false;
				}
				if (upTapped) {
					keyPressed(-253);
					keyReleased(-253);
					upTapped = false;
				} else if (downTapped) {
					keyPressed(-254);
					keyReleased(-254);
					downTapped = false;
				}
				if (tapConsumed) {
					tapConsumed = false;
					break;
				}
				if (tapHandled) {
					tapHandled = false;
				}
				break;
			case 4:
				actionButtonsPressed = false;
				// In phases 5, 6 and 7, unless locked, the action mode is reset to its default on
				// every frame.
				if (!GameState.locked && (GameState.gameMode == 7 || GameState.gameMode == 5 || GameState.gameMode == 6)) {
					Unit.actionMode = Unit.defaultActionMode;
				}
				if (isPressedIn(205, 190, 115, 50)) {
					actionButtonsPressed = true;
				}
				if (GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13) {
					highlighted = false;
					if (isPressedIn(230, 2, 89, 30)) {
						highlighted = true;
						break;
					}
					// A tap on the top-right button restarts the battle. Music is stopped first,
					// and any exception from that is ignored.
					if (isReleasedIn(230, 2, 89, 30)) {
						highlighted = true;
						GameState.reset();
						try {
							stopSound();
						} catch (Exception e) {}
						GameState.restart(2, GameState.restartSide, 0, 1536);
						break;
					}
				}
				if (containsPoint(releaseX, releaseY, 0, 0, 320, 240)
						&& (GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13
						|| GameState.gameMode == 9 && (GameState.gameMode != 1 || GameState.subMode != 0))
						&& !handleTouchInput() && GameState.subMode != 1) {
					if (GameState.gameMode != 1) {
						keyPressed(-252);
					}
					keyReleased(-252);
					// The phase 9 click plays only after level 1, once the counter passes 63, and
					// while no music is playing.
					if (GameState.gameMode == 9 && matchPhase > 1 && !isPlaying() && GameState.phaseTicks > 63) {
						playSound(14);
					}
					// Because && binds tighter than ||, the music check applies only to phase 13.
					// Phases 11 and 12 always play the click.
					if (GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13 && !isPlaying()) {
						playSound(14);
					}
				}
				// A unit's hit box extends 45 px to each side of its foot point and 65 px above
				// it.
				hitWidth = 45;
				savedMenuTop = 0;
				hitHeight = 65;
				actionTriggered = false;
				// Unit slots 1 to 10 are scanned, and slot 0 never is. A press selects the unit in
				// phase 4 and focuses it otherwise.
				for (int i = 1; i < 11; i++) {
					if (GameState.current.units[i] != null && GameState.current.controller == -1 && Unit.userUnit != null
							|| GameState.gameMode == 4) {
						projectCoords(GameState.current.units[i].worldX, GameState.current.units[i].worldY,
								GameState.current.units[i].worldZ);
						if (containsPoint(pressX, pressY, targetX - viewX - hitWidth, targetY - viewY - hitHeight, 2 * hitWidth, hitHeight)) {
							if (GameState.gameMode == 4) {
								GameState.selectedUnit = GameState.current.units[i];
							} else {
								GameState.current.units[i].select();
							}
						}
					}
				}
				unitScreenX = cursorScreenX;
				unitScreenY = cursorScreenY + 8;
				// In phase 0, a press outside the top-left soft key counts one drag frame and
				// requests a move. A press inside that corner cancels the request.
				if (Unit.userUnit != null && GameState.gameMode == 0 && containsPoint(pressX, pressY, 0, 0, 320, 240) && !GameState.inputBusy) {
					if (containsPoint(pressX, pressY, 0, 0, keyWidth, keyHeight)) {
						pressFrames = 0;
						moveRequested = false;
					} else {
						pressFrames++;
						moveRequested = true;
					}
				}
				if (markerTappable
						&& containsPoint(touchDownX, touchDownY, markerScreenX - hitWidth, markerScreenY - (hitWidth >> 1), hitWidth << 1, hitWidth)
						&& !dragging && GameState.gameMode != 6 && GameState.gameMode != 7 && GameState.gameMode != 5 && pressFrames <= 1) {
					pressFrames = 0;
					keyPressed(-245);
					moveRequested = false;
				}
				// A move request is dropped while busy, in demo mode, for a controller -1 player,
				// during a long press, or when the target tile is the unit's own tile outside
				// phase 0.
				if (Unit.userUnit != null && GameState.gameMode != 0 && moveTargetX == Unit.userUnit.worldX && moveTargetY == Unit.userUnit.worldY
						|| GameState.inputBusy || trainingMatch || GameState.current.controller == -1 || handleTouchInput()) {
					moveRequested = false;
				}
				// In these phases the aim point follows the focus 15 px below it, instead of the
				// cursor 8 px below.
				if (GameState.gameMode == 5 || GameState.gameMode == 4 || GameState.gameMode == 7 && GameState.subMode > 5 || GameState.gameMode == 6) {
					projectCoords(barX, maxStages, 0);
					cursorScreenX = targetX - viewX;
					cursorScreenY = targetY - viewY;
					unitScreenX = cursorScreenX;
					unitScreenY = cursorScreenY + 15;
				}
				if (pressFrames < 2 && containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)) {
					pressFrames = 0;
					moveRequested = false;
				}
				// Actions open only for the user's side (teamMode 0): the carrier is checked before
				// the selected player. The trigger is either a drag on that unit or a press on one
				// of the three bottom-right buttons.
				if ((Unit.carrier != null || Unit.userUnit != null)
						&& (Unit.carrier != null ? Unit.carrier.team.teamMode == 0 : Unit.userUnit.team.teamMode == 0)
						&& (containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight) && dragging
						|| containsPoint(pressX, pressY, 287, 191, 327, 48)
						|| containsPoint(pressX, pressY, 247, 191, 287, 48) || containsPoint(pressX, pressY, 207, 191, 247, 48))
						&& GameState.current != null) {
					if (GameState.gameMode != 5 && GameState.gameMode != 6) {
						// In phase 7, the press toggles subMode between 6 and 9, opening or
						// closing the action menu.
						if (GameState.gameMode == 7) {
							if (!containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
									|| !dragging || pressFrames > 1) {
								if (GameState.canToggleMenu()) {
									if (GameState.subMode == 6) {
										GameState.setSubMode(9);
										keyPressed(-251);
										actionMenuOpen = true;
									} else if (GameState.subMode == 9) {
										keyPressed(-245);
										GameState.setSubMode(6);
										actionMenuOpen = false;
									}
								}
							} else {
								pressFrames = 0;
								keyPressed(-245);
								moveRequested = false;
								actionTriggered = true;
							}
						} else if (powerBarVisible && !isPlayerDeepInOwnHalf()) {
							if (pressFrames <= 1) {
								pressFrames = 0;
								if (!containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
										|| !dragging || !trainingMatch) {
									keyPressed(-251);
								}
								moveRequested = false;
								actionTriggered = true;
							}
						} else if (isPlayerWideUpfield() && GameState.gameMode != 7 && GameState.gameMode != 5 && GameState.gameMode != 6) {
							if (pressFrames <= 1) {
								pressFrames = 0;
								keyPressed(-251);
								moveRequested = false;
								actionTriggered = true;
							}
						} else if (GameState.current.controller == 1) {
							pressFrames = 0;
							if (Unit.carrier == null && Unit.userUnit != null) {
								keyPressed(-251);
							} else {
								keyPressed(-245);
							}
							moveRequested = false;
							actionTriggered = true;
						}
					} else if (containsPoint(pressX, pressY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
							&& dragging && pressFrames <= 1) {
						pressFrames = 0;
						keyPressed(-245);
						moveRequested = false;
						actionTriggered = true;
					}
				}
				if (Unit.carrier != null && Unit.carrier.team.teamMode == 0
						&& containsPoint(releaseX, releaseY, unitScreenX - (hitWidth >> 1), unitScreenY - hitHeight, hitWidth, hitHeight)
						&& !dragging && pressFrames <= 1) {
					pressFrames = 0;
					keyPressed(-252);
					keyReleased(-252);
					moveRequested = false;
				}
				if (GameState.gameMode == 4) {
					if (containsPoint(touchDownX, touchDownY, selectedScreenX - hitWidth, selectedScreenY - hitHeight, 2 * hitWidth, hitHeight)
							&& !dragging || containsPoint(pressX, pressY, 207, 191, 113, 48)) {
						if (Unit.userUnit != null && Unit.userUnit.curMp == 0) {
							keyPressed(-251);
						} else {
							keyPressed(-252);
						}
						moveRequested = false;
					}
				} else {
					if ((stateFrame == 1 || GameState.gameMode != 0) && !okKeyPressed) {
						// At step 0 of phase 2, a tap requests a skip and returns at once. In
						// two-player mode it also sets overlayFrame to 75.
						if (GameState.gameMode == 2 && GameState.step == 0 && isReleasedIn(0, 0, 320, 240)) {
							advanceHeld = false;
							showDirection = true;
							if (quickMatch) {
								overlayFrame = 75;
							}
							keyPressed(-252);
							return;
						}
						// At step 0 of phase 1, holding resends the key on every frame. Only the
						// first frame of a hold clicks.
						if (GameState.gameMode == 1 && GameState.step == 0 && isPressedIn(0, 0, 320, 240)) {
							if (!advanceHeld) {
								playSound(14);
							}
							keyPressed(-252);
							advanceHeld = true;
							break;
						}
					}
					if (Unit.carrier != null
							&& containsPoint(pressX, pressY, selectedScreenX - hitWidth, selectedScreenY - hitHeight, 2 * hitWidth, hitHeight)
							&& !dragging) {
						// In phases 1 and 2, a confirm starts a 6-call cooldown during which
						// further confirms are not sent.
						if (tapCooldown <= 0) {
							keyPressed(-252);
						}
						if (GameState.gameMode == 2 || GameState.gameMode == 1) {
							tapCooldown = 6;
						}
						moveRequested = false;
					}
				}
				// Targeting runs only in phase 0 and in phases from 9 up.
				if (GameState.gameMode != 3 && GameState.gameMode != 1 && GameState.gameMode != 2 && GameState.gameMode != 5 && GameState.gameMode != 4
						&& GameState.gameMode != 8 && GameState.gameMode != 6 && GameState.gameMode != 7) {
					if (Unit.carrier != null || Unit.lastToucher != null) {
						if (Unit.carrier != null) {
							projectCoords(Unit.carrier.worldX, Unit.carrier.worldY, Unit.carrier.worldZ);
							targetScreenX = targetX - viewX;
							targetScreenY = targetY - viewY;
						} else if (Unit.lastToucher != null) {
							projectCoords(Unit.lastToucher.worldX, Unit.lastToucher.worldY, Unit.lastToucher.worldZ);
							targetScreenX = targetX - viewX;
							targetScreenY = targetY - viewY;
						}
					}
					if ((Unit.carrier != null || Unit.lastToucher != null)
							&& (containsPoint(releaseX, releaseY, targetScreenX - hitWidth, targetScreenY - hitHeight, 2 * hitWidth, hitHeight)
							|| containsPoint(pressX, pressY, 207, 191, 113, 48)) && !dragging
							&& !GameState.animating && (pressFrames <= 1 || Unit.carrier == null && Unit.lastToucher != null)) {
						pressFrames = 0;
						// While the power bar shows or for a controller 1 player, no key is sent,
						// but the target still counts as confirmed.
						if (!powerBarVisible && GameState.current.controller != 1) {
							keyPressed(-252);
							keyReleased(-252);
						}
						targetConfirmed = true;
						moveRequested = false;
						actionTriggered = true;
					}
					// Near the ball, the buttons also send the selected player into a challenge on
					// the carrier (order 5, tackle). The distance is compared after
					// dropping its low 8 bits. For example, 10240 >> 8 gives 40, which does not
					// pass the test.
					if (targetConfirmed && containsPoint(pressX, pressY, 207, 191, 113, 48) && Unit.userUnit != null
							&& Unit.userUnit.ballDistance >> 8 < 40) {
						Unit.userUnit.order = 5;
						Unit.userUnit.tackle();
					}
					if (targetConfirmed
							&& containsPoint(pressX, pressY, targetScreenX - hitWidth, targetScreenY - hitHeight, 2 * hitWidth, hitHeight)
							&& (Unit.carrier != null || Unit.lastToucher != null) && GameState.current.controller == -1) {
						keyPressed(-251);
						moveRequested = false;
					}
				}
				// Sprite screen positions are refreshed before the sprite hit tests use them.
				Actor.gateLeft.checkVisible(viewX, viewY);
				Actor.gateRight.checkVisible(viewX, viewY);
				if ((containsPoint(pressX, pressY, Actor.gateLeft.screenX - viewX, Actor.gateLeft.screenY - viewY - 135, 200, 190)
						|| containsPoint(pressX, pressY, Actor.gateRight.screenX - viewX - 200, Actor.gateRight.screenY - viewY - 134, 200, 174))
						&& GameState.current != null && powerBarVisible && GameState.gameMode != 8) {
					keyPressed(-251);
					moveRequested = false;
				}
				// The ternary binds last. When mirrored outside level 99, only the area left of
				// the right sprite counts. Otherwise either of the two 75x87 areas does.
				if (GameState.gameMode == 8) {
					if (matchPhase != 99 && GameState.mirrorView
							? containsPoint(pressX, pressY, Actor.gateRight.screenX - viewX - 150, Actor.gateRight.screenY - viewY, 75, 87)
							: containsPoint(pressX, pressY, Actor.gateLeft.screenX - viewX + 75, Actor.gateLeft.screenY - viewY - 43, 75, 87)
							|| containsPoint(pressX, pressY, Actor.gateRight.screenX - viewX - 75, Actor.gateRight.screenY - viewY - 87, 75, 87)) {
						keyPressed(-244);
					}
					if (containsPoint(pressX, pressY, Actor.gateLeft.screenX - viewX, Actor.gateLeft.screenY - viewY - 43, 75, 87)
							|| containsPoint(pressX, pressY, Actor.gateRight.screenX - viewX - 75, Actor.gateRight.screenY - viewY - 87, 75, 87)) {
						keyPressed(-255);
					}
				}
				// States 5 and 6 always load their text. The other states do so only when hints
				// are shown.
				if (Unit.userUnit != null) {
					switch (Unit.userUnit.ballState) {
						case 2:
							if (Unit.actionMode < 3) {
								if (showHints) {
									showLabelHint(519);
								}
							} else if (showHints) {
								showLabelHint(523);
							}
							moveRequested = false;
							break;
						case 3:
							if (showHints) {
								showLabelHint(520);
								if (GameState.gameMode == 8) {
									showLabelHint(521);
								}
								moveRequested = false;
							}
							break;
						case 4:
							if (showHints) {
								showLabelHint(521);
								moveRequested = false;
							}
							break;
						case 5:
							{
								showLabelHint(525);
								moveRequested = false;
								break;
							}
						case 6:
							{
								showLabelHint(522);
								moveRequested = false;
								break;
							}
						default:
							break;
					}
				}
				if (GameState.subMode != 10 && GameState.subMode != 9 && (GameState.gameMode == 5 || GameState.gameMode == 7 || GameState.gameMode == 6)) {
					// Zones are tested in order and the first match wins. Each zone is measured
					// from the edges of the unit's hit box.
					if (dragX > 0 && dragY > 0) {
						pressX = dragX;
						pressY = dragY;
					}
					// the screen around the unit is split into eight direction zones
					if (containsPoint(pressX, pressY, 0, 0, unitScreenX - hitWidth, unitScreenY - hitHeight)) {
						keyPressed(-250);
					} else if (containsPoint(pressX, pressY, unitScreenX + hitWidth, unitScreenY, 320 - unitScreenX - hitWidth, 240 - hitHeight)) {
						keyPressed(-247);
					} else if (containsPoint(pressX, pressY, 0, unitScreenY - hitHeight, unitScreenX - hitWidth, hitHeight)) {
						keyPressed(-255);
					} else if (containsPoint(pressX, pressY, unitScreenX + hitWidth, unitScreenY - hitHeight, 320 - unitScreenX - hitWidth, hitHeight)) {
						keyPressed(-244);
					} else if (containsPoint(pressX, pressY, 0, unitScreenY, unitScreenX - hitWidth, 240 - unitScreenY)) {
						keyPressed(-248);
					} else if (containsPoint(pressX, pressY, unitScreenX - hitWidth, unitScreenY, 2 * hitWidth, 240 - hitHeight)) {
						keyPressed(-254);
					} else if (containsPoint(pressX, pressY, unitScreenX - hitWidth, 0, 2 * hitWidth, unitScreenY - hitHeight)) {
						keyPressed(-253);
					} else if (containsPoint(pressX, pressY, unitScreenX + hitWidth, 0, 320 - unitScreenX - hitWidth, unitScreenY - hitHeight)) {
						keyPressed(-249);
					}
				}
				if (Unit.userUnit != null && canAcceptTap()
						&& !containsPoint(pressX, pressY, unitScreenX - hitWidth, unitScreenY - hitHeight, 2 * hitWidth, hitHeight)
						&& GameState.gameMode != 3 && GameState.gameMode != 1 && GameState.gameMode != 2 && GameState.gameMode != 5 && GameState.gameMode != 4
						&& GameState.gameMode != 8 && GameState.gameMode != 6 && GameState.gameMode != 7) {
					// A quick move needs a press shorter than 400, no drag point, and a unit that
					// has reached the end of its path.
					if (releaseInterval < 400L && dragX < 0 && Unit.userUnit.exp == Unit.userUnit.speedStat) {
						quickMove = true;
					} else {
						quickMove = false;
					}
				}
				// A drag coordinate of -1000 is treated as absent, and the press point is used
				// instead. Both points are turned into world coordinates by adding the view offset
				// before the tile lookup.
				if (screenState == 4 && Unit.userUnit != null && dragX != -1000) {
					unprojectToTile(viewX + dragX, viewY + dragY);
					moveTargetX = touchSceneX;
					moveTargetY = touchSceneY;
					targetWorldX = dragX + viewX;
					targetWorldY = dragY + viewY;
				} else if (screenState == 4 && Unit.userUnit != null && pressX != -1000) {
					unprojectToTile(viewX + pressX, viewY + pressY);
					moveTargetX = touchSceneX;
					moveTargetY = touchSceneY;
					targetWorldX = pressX + viewX;
					targetWorldY = pressY + viewY;
				}
				if (Unit.userUnit != null && !Unit.userUnit.moving && (Unit.carrier == Unit.userUnit || Unit.lastToucher != Unit.userUnit)) {
					if (Unit.carrier != null && Unit.carrier.team.teamMode != 0 && GameState.gameMode == 0) {
						// On level 99, the unit waits until turnStartTime has passed and the
						// cursor is still.
						if (matchPhase == 99 && (matchTick <= GameState.turnStartTime || Actor.ball.velX != 0 || Actor.ball.velY != 0)) {
							break;
						}
						Unit.userUnit.moveToSmart(Actor.ball.worldX + Actor.ball.velX, Actor.ball.worldY + Actor.ball.velY, quickMove);
						break;
					}
					if (moveRequested && !handleTouchInput()) {
						Unit.userUnit.moveToSmart(moveTargetX, moveTargetY, quickMove);
						break;
					}
					if (Unit.carrier == null && GameState.gameMode == 0
							&& (matchPhase != 99 || matchTick > GameState.turnStartTime && Actor.ball.velX == 0 && Actor.ball.velY == 0)) {
						Unit.userUnit.moveToSmart(Actor.ball.worldX, Actor.ball.worldY, quickMove);
					}
					break;
				}
				if (Unit.carrier == null || Unit.userUnit == null || Unit.carrier == Unit.userUnit || Unit.lastToucher != Unit.userUnit) {
					if (Unit.carrier != null || Unit.userUnit == null || GameState.gameMode == 3 || GameState.gameMode == 1 || GameState.gameMode == 2
							|| GameState.gameMode == 5 || GameState.gameMode == 4 || GameState.gameMode == 8 || GameState.gameMode == 6 || GameState.gameMode == 7
							|| Actor.ball.velX == 0 && Actor.ball.velY == 0 && Actor.ball.velY == 0) {
						break;
					}
				}
				Unit.userUnit.moveToSmart(Actor.ball.worldX, Actor.ball.worldY, quickMove);
				break;
			case 8:
			case 10:
				// In states 8 and 10, any tap clicks and confirms.
				if (isReleasedInScreen()) {
					playSound(14);
					keyPressed(-252);
				}
				break;
			default:
				break;
		}
		if (tapCooldown > 0) {
			tapCooldown--;
		}
		// Post-decrement keeps the repaint flag alive for exactly repaintFrames more calls. A
		// value of 2 repaints on the next two calls; on the third call the test fails, the counter
		// drops to -1 and is reset to 0.
		if (repaintFrames-- > 0) {
			contentDirty = true;
		} else {
			repaintFrames = 0;
		}
		// This counts calls that reach the end. Early returns are not counted.
		holdTicks++;
	}


	/**
	 * -1000 marks a coordinate as unset. contentDirty reflects holdTicks from before this call's
	 * increment.
	 */
	private static void resetPointer() {
		if (holdTicks > 3) {
			contentDirty = true;
		} else {
			contentDirty = false;
		}
		if (pressX != -1000) {
			holdTicks++;
		}
		releaseX = -1000;
		releaseY = -1000;
		touchDownX = -1000;
		touchDownY = -1000;
		dragY = -1000;
		dragX = -1000;
	}

	private static boolean isPlayerDeepInOwnHalf() {
		if (Unit.userUnit != null
				&& GameState.home.relativePosition(Unit.userUnit.worldX) < -7) {
			return true;
		}
		return false;
	}

	private static boolean isPlayerWideUpfield() {
		if (Unit.userUnit != null && GameState.home.relativePosition(Unit.userUnit.worldX) > 10
				&& (GameState.home.relativePosition(Unit.userUnit.worldY) > 6
						|| GameState.home.relativePosition(Unit.userUnit.worldY) < -6)) {
			return true;
		}
		return false;
	}

	/**
	 * periodEndMinute is the period's end minute. It is 45 plus randomRange(2, 3) in period 1, 45 plus
	 * randomRange(2, 5) in period 2, and 15 afterwards.
	 */
	private static void startPeriod() {
		matchPhase++;
		playedMillis = 0;
		clockMinute = ((matchPhase != 2) ? ((matchPhase != 4) ? 0 : 15) : 45);
		clockSecond = 0;
		inAddedTime = false;
		clockStopped = false;
		scrollPassDone = false;
		bannerSlide = 0;
		GameCanvas.addedMinutes = randomRange(2, ((matchPhase != 1) ? 5 : 3));
		addedSeconds = 0;
		periodEndMinute = ((matchPhase <= 2) ? (45 + GameCanvas.addedMinutes) : 15);
	}

	/**
	 * clockSecond ends as seconds and clockMinute as minutes of the current period. Setting
	 * clockStopped stops the clock.
	 */
	private static void updateTimer() {
		if (clockSecond > drawnClockSecond + 14 || clockSecond == 0 || clockSecond + 14 < drawnClockSecond) {
			drawTimer();
			drawnClockSecond = clockSecond;
		}
		// While paused or outside mode 0, the base time moves to now, so that time is never
		// counted.
		if (stateFrame == 1 || GameState.gameMode != 0) {
			lastKeyTime = 0;
			pausedMillis = 0;
			clockBaseTime = System.currentTimeMillis();
			return;
		}
		if (matchKind == 2 || matchKind == 6) {
			return;
		}
		if (matchPhase == 99) {
			return;
		}
		if (!clockStopped) {
			long currentTimeMillis = System.currentTimeMillis();
			if (lastKeyTime > 0 && pausedMillis > 0) {
				clockBaseTime += pausedMillis;
				lastKeyTime = 0;
				pausedMillis = 0;
			}
			playedMillis += currentTimeMillis - clockBaseTime;
			clockBaseTime = currentTimeMillis;
			// scale real time to game seconds, in steps of 5
			GameCanvas.clockSecond = (int) (5400L * playedMillis / matchLengthMs);
			
			// Example: with matchLengthMs 180000 and 61000 ms elapsed, 5400 * 61000 / 180000 = 1830,
			// which is 30 minutes 30 seconds. matchLengthMs must not be 0.
			if (GameCanvas.clockSecond % 5 != 0) {
				GameCanvas.clockSecond -= GameCanvas.clockSecond % 5;
			}
			clockMinute = GameCanvas.clockSecond / 60;
			GameCanvas.clockSecond %= 60;
		}
		// After minute 45, or 15 in later periods, addedMinutes holds the minutes left and addedSeconds
		// the seconds to the next minute. Both are clamped at 0.
		if (clockMinute >= ((matchPhase <= 2) ? 45 : 15)) {
			inAddedTime = true;
			addedMinutes = periodEndMinute - clockMinute;
			addedSeconds = (60 - clockSecond) % 60;
			if (addedSeconds == 0) {
				GameCanvas.addedMinutes += 1;
			}
			if (GameCanvas.addedMinutes <= 0) {
				addedSeconds = 0;
				GameCanvas.addedMinutes = 0;
			}
		}
		// At periodEndMinute minutes the time is pinned there. The end cue depends on the player's x:
		// inside ±67584 it always plays, and beyond that only for the listed side states. Actor
		// states 6 and 10 always allow it.
		if (clockMinute >= periodEndMinute) {
			boolean playEndCue = false;
			if ((Actor.ball.worldX <= 67584 && Actor.ball.worldX >= -67584)
					|| GameState.gameMode == 4) {
				playEndCue = true;
			} else if (Actor.ball.worldX > 67584) {
				if ((Unit.carrier != null
						&& GameState.teams[Unit.carrier.team.side].flipped == false
						&& Unit.lastToucher != null && GameState.teams[Unit.lastToucher.team.side].flipped == false)
						|| (GameState.gameMode != 0 && GameState.gameMode == 3
								&& GameState.teams[Unit.carrier.team.side].flipped == false)) {
					playEndCue = true;
				}
			} else if (Actor.ball.worldX < -67584) {
				if ((Unit.carrier != null
						&& GameState.teams[Unit.carrier.team.side].flipped == true
						&& Unit.lastToucher != null && GameState.teams[Unit.lastToucher.team.side].flipped == true)
						|| (GameState.gameMode != 0 && GameState.gameMode == 3
								&& GameState.teams[GameState.focusIndex].flipped == true)) {
					playEndCue = true;
				}
			}
			if (Actor.ballState == 6 || Actor.ballState == 10) {
				playEndCue = true;
			}
			if (playEndCue && (Unit.carrier == null && Unit.dribbler == null
					|| Unit.carrier != null && Unit.carrier.actionState != 13)) {
				GameState.restart(9, GameState.kickOffSide, Actor.ball.worldX, Actor.ball.worldY);
				clockStopped = true;
			}
			clockMinute = periodEndMinute;
			clockSecond = 0;
		}
		// clockMinute counts only this period. Periods 2 and 4 add their 45 and 15 minute offsets.
		if (matchPhase == 2) {
			clockMinute += 45;
		} else if (matchPhase == 4) {
			clockMinute += 15;
		}
		// Units receive the minute only during its first 15 seconds.
		if (clockSecond >= 15) {
			return;
		}
		if (matchKind == 4) {
			GameState.away.keeper.setMinute(clockMinute);
			return;
		}
		// This uses the same unit filter as updateWorld, except that updateWorld also includes
		// stage 40.
		for (int i = 10; i >= 0; i--) {
			if (matchKind != 6 || GameState.stage < 33 || GameState.home.units[i].userControlled) {
				GameState.home.units[i].setMinute(clockMinute);
			}
			if (matchKind != 2 && (matchKind != 6 || i == 0 || GameState.gameMode != 0
					|| GameState.stage >= 33 && i == 9)) {
				GameState.away.units[i].setMinute(clockMinute);
			} else if (i == 0) {
				GameState.away.keeper.setMinute(clockMinute);
			}
		}
	}

	/**
	 * Order matters here: physics for mode-0 objects, then overlap, then ticks, then units, with
	 * the player last. When frozen, only overlap, the match tick and the player run.
	 */
	private static void updateWorld() {
		for (int i = Actor.objectCount - 1; i >= 0; i--) {
			Actor obj;
			if ((obj = Actor.objectsById[i]).drawMode == 0) {
				obj.updatePhysics();
			}
		}
		Unit.resolveOverlap();
		if (GameState.isFrozen()) {
			GameState.tickGame();
			Actor.ball.updateBall();
			return;
		}
		GameState.tickGame();
		GameState.home.tickSide();
		GameState.away.tickSide();
		for (int i = 10; i >= 0; i--) {
			if (matchKind != 6 || GameState.stage < 33 || GameState.home.units[i].userControlled
					|| GameState.stage == 40) {
				GameState.home.units[i].update();
			}
			if (matchKind != 2 && (matchKind != 6 || i == 0 || GameState.gameMode != 0
					|| GameState.stage >= 33 && i == 9)) {
				GameState.away.units[i].update();
			} else if (i == 0) {
				GameState.away.keeper.update();
			}
		}
		Actor.ball.updateBall();
	}

	public static void resetCamera(boolean snap) {
		cameraMode = 0;
		cameraSnapPending = true;
	}

	public static void followTarget(boolean isX, Actor target, int x, int y, int dist, int delay) {
		cameraTarget = target;
		followDelay = delay;
		panCameraTo(false, x, y, 3, -1);
		followAfterPan = true;
	}

	public static void startCameraFollow(boolean snap, Actor target, boolean isPlayer) {
		cameraMode = 1;
		cameraSnapPending = snap;
		cameraTarget = target;
		cameraLookAhead = false;
	}

	/**
	 * Pans so that (x, y), shifted by 53 or 20 for directions 0-7 or not at all for -1, ends
	 * centred in the 320x240 view. maxStep is the most pixels per tick on the longer axis.
	 */
	public static void panCameraTo(boolean snap, int x, int y, int maxStep, int direction) {
		switch (direction) {
		case 0:
			x -= 53;
			y -= 20;
			break;
		case 1:
			y -= 20;
			break;
		case 2:
			x += 53;
			y -= 20;
			break;
		case 3:
			x += 53;
			break;
		case 4:
			x += 53;
			y += 20;
			break;
		case 5:
			y += 20;
			break;
		case 6:
			x -= 53;
			y += 20;
			break;
		case 7:
			x -= 53;
			break;
		}
		cameraMode = 2;
		cameraSnapPending = snap;
		followAfterPan = false;
		// Re-aiming at the current target keeps the pan running.
		if (cameraGoalX == x - 160 && cameraGoalY == y - 120) {
			return;
		}
		int goalX = x - 160;
		int goalY = y - 120;
		GameCanvas.cameraGoalX = goalX;
		GameCanvas.cameraGoalX = clamp(GameCanvas.cameraGoalX, 0, GameCanvas.maxViewX);
		GameCanvas.cameraGoalY = goalY;
		GameCanvas.cameraGoalY = clamp(GameCanvas.cameraGoalY, 0, GameCanvas.maxViewY);
		int distX = Math.abs(GameCanvas.cameraGoalX - viewX);
		int distY = Math.abs(GameCanvas.cameraGoalY - viewY);
		// per-axis step in 8.8 fixed point, scaled so both axes arrive together
		if (distX == 0 || distY == 0) {
			GameCanvas.cameraSpeedX = clamp(maxStep, 0, distX) << 8;
			GameCanvas.cameraSpeedY = clamp(maxStep, 0, distY) << 8;
		} else if (distX > distY) {
			GameCanvas.cameraSpeedX = clamp(maxStep, 0, distX) << 8;
			// Example: dx 100, dy 50 and maxStep 3 give 768 and 384, that is 3 and 1.5 pixels per
			// tick.
			GameCanvas.cameraSpeedY = GameCanvas.cameraSpeedX * distY / distX;
		} else {
			GameCanvas.cameraSpeedY = clamp(maxStep, 0, distY) << 8;
			GameCanvas.cameraSpeedX = GameCanvas.cameraSpeedY * distX / distY;
		}
		if (GameCanvas.cameraGoalX < viewX) {
			GameCanvas.cameraSpeedX = -GameCanvas.cameraSpeedX;
		}
		if (GameCanvas.cameraGoalY < viewY) {
			GameCanvas.cameraSpeedY = -GameCanvas.cameraSpeedY;
		}
		// panTicks counts ticks, and panStartX and panStartY hold the start view.
		// updateCamera places the view at start + (step * ticks >> 8).
		panTicks = 1;
		GameCanvas.panStartX = viewX;
		panStartY = viewY;
	}

	/**
	 * Mode 0 picks its own target, mode 1 follows a given actor, and mode 2 runs a pan. snap
	 * or a pending lock jumps the view straight to the target.
	 */
	public static void updateCamera(boolean snap) {
		if (cameraSnapPending) {
			snap = true;
			cameraSnapPending = false;
		}
		if (cameraMode == 0) {
			if ((Unit.carrier == null || Unit.carryTicks <= 2 && GameState.gameMode == 0)
					&& Unit.dribbler == null) {
				cameraTarget = Actor.ball;
				cameraLookAhead = false;
			} else {
				if (Unit.carrier != null) {
					cameraTarget = Unit.carrier;
				} else {
					cameraTarget = Unit.dribbler;
				}
				cameraLookAhead = true;
			}
		}
		if (cameraMode == 0 || cameraMode == 1) {
			int aimX = cameraTarget.worldX;
			int aimY = cameraTarget.worldY;
			if (cameraMode == 0) {
				if (GameState.gameMode == 5 || GameState.gameMode == 0) {
					aimY = clamp(aimY, -89600, 89600);
				}
				if (GameState.gameMode == 3) {
					return;
				}
				if (aimY == cameraTarget.worldY && aimX == cameraTarget.worldX) {
					cameraTargetClamped = false;
				} else {
					cameraTargetClamped = true;
				}
			}
			projectCoords(aimX, aimY, 0);
			GameCanvas.cameraSpeedX = GameCanvas.targetX - cameraTarget.screenX;
			GameCanvas.cameraSpeedY = GameCanvas.targetY - cameraTarget.screenY;
			// In modes 0 and 1, cameraSpeedX and cameraSpeedY hold the projection's
			// offset from the actor's screen position. cameraStep adds that offset to the speed.
			GameCanvas.cameraGoalX = GameCanvas.targetX - 160;
			GameCanvas.cameraGoalY = GameCanvas.targetY - 120;
			if (cameraLookAhead && !cameraTargetClamped) {
				// look ahead in the direction the unit is facing
				Unit unit;
				switch ((unit = (Unit) cameraTarget).facing) {
				case 0:
					GameCanvas.cameraGoalY -= 20;
					break;
				case 1:
					GameCanvas.cameraGoalX += 53;
					GameCanvas.cameraGoalY -= 20;
					break;
				case 2:
					GameCanvas.cameraGoalX += (unit.team.flipped ? 53 : 26);
					break;
				case 3:
					GameCanvas.cameraGoalX += (unit.team.flipped ? 53 : 26);
					GameCanvas.cameraGoalY += 20;
					break;
				case 4:
					GameCanvas.cameraGoalY += 20;
					break;
				case 5:
					GameCanvas.cameraGoalX -= 53;
					GameCanvas.cameraGoalY += 20;
					break;
				case 6:
					GameCanvas.cameraGoalX -= (unit.team.flipped ? 26 : 53);
					break;
				case 7:
					GameCanvas.cameraGoalX -= (unit.team.flipped ? 26 : 53);
					GameCanvas.cameraGoalY += 20;
					break;
				}
			}
		}
		if (snap) {
			isSceneChanged = true;
			viewX = GameCanvas.cameraGoalX;
			viewY = GameCanvas.cameraGoalY;
			cameraShakeX = 0;
			cameraShakeY = 0;
		} else if (cameraMode == 2) {
			panArrived = false;
			int panX = GameCanvas.panStartX
					+ (GameCanvas.cameraSpeedX * GameCanvas.panTicks >> 8);
			int panY = GameCanvas.panStartY
					+ (GameCanvas.cameraSpeedY * GameCanvas.panTicks >> 8);
			if (crossesLine(GameCanvas.cameraGoalX, GameCanvas.cameraGoalY, viewX, viewY, panX,
					panY)) {
				viewX = GameCanvas.cameraGoalX;
				viewY = GameCanvas.cameraGoalY;
			} else if (viewX == GameCanvas.cameraGoalX && viewY == GameCanvas.cameraGoalY) {
				panArrived = true;
				// After a followTarget pan, the view waits followDelay ticks and then follows in
				// mode 1.
				if (followAfterPan && --followDelay <= 0) {
					if (pitchLayouts[stadium] == 1 && GameState.gameMode == 11) {
						panCameraTo(true, 52, 655, 6, -1);
					} else {
						cameraMode = 1;
						followAfterPan = false;
						if (GameState.gameMode == 1) {
							cameraSnapPending = true;
						}
					}
				}
			} else {
				viewX = panX;
				viewY = panY;
				GameCanvas.panTicks += Actor.tickCount;
			}
		} else {
			int dx = GameCanvas.cameraGoalX - viewX;
			int dy = GameCanvas.cameraGoalY - viewY;
			int stepX = cameraStep(dx, GameCanvas.cameraSpeedX);
			int stepY = cameraStep(dy, GameCanvas.cameraSpeedY);
			// A step that reverses the last one is dropped, which keeps the view from jittering
			// around the target.
			if ((cameraShakeX > 0 && stepX < 0) || (cameraShakeX < 0 && stepX > 0)) {
				stepX = 0;
			}
			if ((cameraShakeY > 0 && stepY < 0) || (cameraShakeY < 0 && stepY > 0)) {
				stepY = 0;
			}
			viewX += stepX;
			viewY += stepY;
			cameraShakeX = stepX;
			cameraShakeY = stepY;
		}
		viewX = clamp(viewX, 0, GameCanvas.maxViewX);
		viewY = clamp(viewY, 0, GameCanvas.maxViewY);
		// The order of these checks matters. The second check takes any other view left of 1520.
		if (viewX < 716 && viewY > 613) {
			Actor.cornerFlag.screenX = 560;
			Actor.cornerFlag.screenY = 927;
		} else if (viewX < 1520) {
			Actor.cornerFlag.screenX = 873;
			Actor.cornerFlag.screenY = 300;
		} else if (viewX < 2323 && viewY < 613) {
			Actor.cornerFlag.screenX = 2166;
			Actor.cornerFlag.screenY = 300;
		} else {
			Actor.cornerFlag.screenX = 2480;
			Actor.cornerFlag.screenY = 927;
		}
	}

	/**
	 * Beyond |speed|, the step is 1, 2 or 4 by distance plus |speed|, toward the distance.
	 * Otherwise the full distance is returned. For example, 60 and 0 give 4, and 10 and 20 give
	 * 10.
	 */
	private static int cameraStep(int distance, int speed) {
		if (Math.abs(distance) > Math.abs(speed)) {
			if (distance > 0) {
				int step = (distance < 16) ? 1 : ((distance > 50) ? 4 : 2);
				if (speed > 0) {
					distance = step + speed;
				} else {
					distance = step - speed;
				}
			} else {
				int backStep = (distance > -16) ? -1 : ((distance < -50) ? -4 : -2);
				if (speed < 0) {
					distance = backStep + speed;
				} else {
					distance = backStep - speed;
				}
			}
		}
		return distance;
	}

	/**
	 * Tile bounds are inclusive. For left = 100 the columns are 6 to 26, since 420 >> 4 is 26.
	 * drawnLeftColumn, drawnTopRow, drawnRightColumn and drawnBottomRow hold the bounds last drawn into the back
	 * buffer.
	 */
	private static void drawScrolledMap(int left, int top) {
		int firstColumn = left >> 4;
		int firstRow = top >> 4;
		int lastColumn = left + 320 >> 4;
		int lastRow = top + 240 >> 4;
		if (GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13) {
			graphics.setColor(0);
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			SpriteSheet.fillRect(graphics, 0, 0, 320, 240);
		}
		// redraw only the tile rows and columns that scrolled into view
		if (isSceneChanged) {
			// isSceneChanged is set when updateCamera jumps the view. After a jump, strips alone
			// would leave stale tiles.
			isSceneChanged = false;
			drawLevelTiles(firstColumn, firstRow, lastColumn, lastRow);
			drawnLeftColumn = firstColumn;
			drawnTopRow = firstRow;
			drawnRightColumn = lastColumn;
			drawnBottomRow = lastRow;
		} else {
			// Only the newly exposed column strip is drawn, spanning the new row range. Moving
			// toward smaller x draws from the new left column up to one before the old left
			// column. Otherwise it draws from one past the old right column to the new right
			// column.
			if (drawnLeftColumn != firstColumn || drawnRightColumn != lastColumn) {
				int fromColumn;
				int toColumn;
				if (drawnLeftColumn >= firstColumn && drawnRightColumn >= lastColumn) {
					fromColumn = firstColumn;
					toColumn = drawnLeftColumn - 1;
				} else {
					fromColumn = drawnRightColumn + 1;
					toColumn = lastColumn;
				}
				drawLevelTiles(fromColumn, firstRow, toColumn, lastRow);
				drawnLeftColumn = firstColumn;
				drawnRightColumn = lastColumn;
			}
			if (drawnTopRow != firstRow || drawnBottomRow != lastRow) {
				int fromRow;
				int toRow;
				if (drawnTopRow >= firstRow && drawnBottomRow >= lastRow) {
					fromRow = firstRow;
					toRow = drawnTopRow - 1;
				} else {
					fromRow = drawnBottomRow + 1;
					toRow = lastRow;
				}
				drawLevelTiles(firstColumn, fromRow, lastColumn, toRow);
				drawnTopRow = firstRow;
				drawnBottomRow = lastRow;
			}
		}
		// the back buffer wraps around; copy it to the screen in up to four pieces
		int leftInBuffer = left % 336;
		int topInBuffer = top % 256;
		int rightInBuffer = (left + 320) % 336;
		int bottomInBuffer = (top + 240) % 256;
		int topX = 240 - topInBuffer;
		int bottomX = 240 - bottomInBuffer;
		// rightInBuffer > leftInBuffer means the width does not wrap. Otherwise the copy needs two pieces, and a wrap
		// on the other axis as well makes four.
		if (rightInBuffer > leftInBuffer) {
			if (topX > bottomX) {
				drawMapPatch(topX + 16 - 240, leftInBuffer, 240, 320, 0, 0);
			} else {
				drawMapPatch(bottomX + 16, leftInBuffer, 240 - bottomX, 320, 0, 0);
				drawMapPatch(0, leftInBuffer, bottomX, 320, 240 - bottomX, 0);
			}
		} else if (topX > bottomX) {
			drawMapPatch(topX + 16 - 240, leftInBuffer, 240, 320 - rightInBuffer, 0, 0);
			drawMapPatch(topX + 16 - 240, 0, 240, rightInBuffer, 0, 320 - rightInBuffer);
		} else {
			drawMapPatch(bottomX + 16, leftInBuffer, 240 - bottomX, 320 - rightInBuffer, 0, 0);
			drawMapPatch(0, leftInBuffer, bottomX, 320 - rightInBuffer, 240 - bottomX, 0);
			drawMapPatch(bottomX + 16, 0, 240 - bottomX, rightInBuffer, 0, 320 - rightInBuffer);
			drawMapPatch(0, 0, bottomX, rightInBuffer, 240 - bottomX, 320 - rightInBuffer);
		}
		SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
	}

	/**
	 * In mode 11 the copy is further confined to the band from y 24 to 216.
	 */
	private static void drawMapPatch(int srcX, int srcY, int width, int height, int destX, int destY) {
		if (GameState.gameMode == 11) {
			SpriteSheet.setClipRegion(graphics, 0, 24, 320, 192);
		} else {
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
		}
		graphics.clipRect(destX, destY, width, height);
		graphics.drawImage(mapBuffer, destX - srcX, destY - srcY, 0);
	}

	/**
	 * Loading the name already open does nothing. The first file starts with the total entry
	 * count, the file count and each file's first entry index, all as little-endian 16-bit values.
	 */
	private static void loadLevelFile(String name) throws IOException {
		if (GameCanvas.levelFileName != null && name.compareTo(GameCanvas.levelFileName) == 0) {
			return;
		}
		if (resourceStream != null) {
			closeResource();
		}
		GameCanvas.levelFileName = name;
		resourceStream = openResource(name);
		entryTotal = (short) readUnsigned16();
		fileFirstEntries = new short[fileCount = (short) readUnsigned16()];
		for (int i = 0; i < fileCount; i++) {
			fileFirstEntries[i] = (short) readUnsigned16();
		}
		openFileIndex = 0;
		readEntryOffsets();
	}

	/**
	 * Reads one little-endian 32-bit offset per entry plus a closing offset. With file starts 0
	 * and 10 and 25 entries in all, file 0 gets 11 offsets and file 1 gets 16.
	 */
	private static void readEntryOffsets() throws IOException {
		int count;
		if (openFileIndex == fileCount - 1) {
			count = entryTotal - fileFirstEntries[openFileIndex];
		} else {
			count = fileFirstEntries[openFileIndex + 1] - fileFirstEntries[openFileIndex];
		}
		entryOffsets = new int[count + 1];
		for (int i = 0; i < count + 1; i++) {
			entryOffsets[i] = ((readByte() & 0xFF) | ((readByte() & 0xFF) << 8)
					| ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24));
		}
	}

	private static void closeResource() throws IOException {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		resourceOffset = 0;
		System.gc();
	}

	// entries are spread over several files: name, name.1, name.2, ...
	private static byte[] readEntry(final int entry) throws IOException {
		// Finds the last file whose first index is not above entry. With starts 0 and 10, entry 12 is
		// local index 2 of file 1.
		int file;
		for (file = fileCount - 1; file >= 0 && fileFirstEntries[file] > entry; --file) {
		}
		if (openFileIndex != file) {
			openFileIndex = file;
			closeResource();
			// File 0 carries the header ahead of its offset table, so that header is read past
			// first.
			if (openFileIndex == 0) {
				resourceStream = openResource(levelFileName);
				readUnsigned16();
				readUnsigned16();
				for (int j = 0; j < fileCount; ++j) {
					readUnsigned16();
				}
			} else {
				resourceStream = openResource(new StringBuffer().append(levelFileName).append(".")
						.append(openFileIndex).toString());
			}
			readEntryOffsets();
		} else if (resourceStream == null) {
			if (openFileIndex == 0) {
				resourceStream = openResource(levelFileName);
			} else {
				resourceStream = openResource(new StringBuffer().append(levelFileName).append(".")
						.append(openFileIndex).toString());
			}
		}
		// Offsets count from the start of the file. Each entry begins with one byte that is read
		// and dropped, which is why its length has the -1.
		final int localIndex = entry - fileFirstEntries[openFileIndex];
		int entryLength = entryOffsets[localIndex + 1] - entryOffsets[localIndex] - 1;
		int skip = entryOffsets[localIndex];
		if (resourceOffset != skip) {
			// The stream cannot go back, so a backward seek reopens the file and skips from its
			// start. A forward seek skips only the gap.
			if (resourceOffset > skip) {
				closeResource();
				if (openFileIndex == 0) {
					resourceStream = openResource(levelFileName);
				} else {
					resourceStream = openResource(new StringBuffer().append(levelFileName).append(".")
							.append(openFileIndex).toString());
				}
			} else {
				skip -= resourceOffset;
			}
			skipBytes(skip);
		}
		readByte();
		// Equal adjacent offsets give -1 and return null. Offsets that differ by 1 give an empty
		// array.
		if (entryLength < 0) {
			return null;
		}
		final byte[] data = new byte[entryLength];
		readFully(data, 0, data.length);
		return data;
	}

	/**
	 * Skips by reading into a shared 256-byte scratch array, so resourceOffset stays in step with
	 * the stream.
	 */
	private static void skipBytes(int count) throws IOException {
		if (count == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		while (count > 256) {
			readFully(skipBuffer, 0, 256);
			count -= 256;
		}
		if (count > 0) {
			readFully(skipBuffer, 0, count);
		}
	}

	private static int readByte() throws IOException {
		final int read;
		if ((read = resourceStream.read()) >= 0) {
			resourceOffset++;
		}
		return read;
	}

	/**
	 * The value is little-endian: bytes 0x34 then 0x12 give 0x1234.
	 */
	private static int readUnsigned16() throws IOException {
		return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);
	}

	private static int readFully(final byte[] buffer, int start, int length) throws IOException {
		int offset = 0;
		int remaining = length;
		while (remaining > 0) {
			int count = resourceStream.read(buffer, offset, remaining);
			remaining -= count;
			offset += count;
		}
		resourceOffset += length;
		return length;
	}

	private static InputStream openResource(String name) {
		return new DataInputStream(name.getClass().getResourceAsStream(name));
	}

	/**
	 * Draws both tile layers, layer 1 over layer 0, into the wrapping back buffer for the
	 * inclusive tile rectangle from firstColumn, firstRow to lastColumn, lastRow. The map is 180 tiles
	 * wide, so a tile's index is row * 180 + column. After each row, tile jumps by 179 - lastColumn + firstColumn to
	 * the first column of the next row.
	 */
	private static void drawLevelTiles(int firstColumn, int firstRow, int lastColumn, int lastRow) {
		for (int layer = 0; layer < 2; layer++) {
			int tile = firstRow * 180 + firstColumn;
			int rowSkip = 179 - lastColumn + firstColumn;
			int rowOffset = (firstRow << 4) % 256;
			int columnStart = (firstColumn << 4) % 336;
			for (int row = firstRow; row <= lastRow; row++) {
				int columnOffset = columnStart;
				for (int column = firstColumn; column <= lastColumn; column++) {
					if ((layerTiles[layer][tile] & 0xFF) != 0xFF) {
						int transform = 0;
						int frame = layerTiles[layer][tile] & 0xFF;
						int drawX;
						int flipBits;
						// two transform bits per tile, four tiles per byte
						if ((flipBits = (layerTransforms[layer][tile >> 2] & 0xFF) >> (3 - (tile & 0x3) << 1)
								& 0x3) != 0) {
							if ((flipBits & 0x1) != 0x0) {
								transform = 1;
							}
							if ((flipBits & 0x2) != 0x0) {
								transform |= 0x2;
							}
						}
						// Axes are swapped in the buffer. The map row sets x, counted back from
						// 240, and the map column sets y.
						drawX = 240 - rowOffset;
						mapBufferGraphics.setClip(drawX, columnOffset, 16, 16);
						mapBufferGraphics.drawRegion(layerSheets[layer].frameImages[layerSheets[layer].getPalette()][frame],
								0, 0, 16, 16, transform, drawX, columnOffset, 0);
					}
					columnOffset += 16;
					// Positions wrap at the buffer extents of 336 by 256 pixels, which is 21 by 16
					// tiles.
					if (columnOffset >= 336) {
						columnOffset -= 336;
					}
					tile++;
				}
				tile += rowSkip;
				rowOffset += 16;
				if (rowOffset >= 256) {
					rowOffset -= 256;
				}
			}
		}
	}


    /**
     * Render the palette-cached tiles: expand each used tile-id into a
     * strip of per-color Image pairs.
     */
    private static void buildTileImages(int[][] pictures) {
        final int MAX_COLORS = 64;
        int[] uniqueColors = new int[MAX_COLORS];
        int numColors = 0;
        for (int t = 0; t < 8; t++) {
            if (pictures[t] != null) {
                pictureWidth = pictures[t][pictures[t].length - 3];
                pictureHeight = pictures[t][pictures[t].length - 2];
                // Each tile picture holds width*height cell bytes in row-major order, then width,
                // height and tile type in its last three bytes. A 10x6 map takes 63 bytes, with
                // width at index 60. Width and height are stored as bytes, so values above 127
                // read back negative.
                tilePictures[t] = new byte[(pictureWidth * pictureHeight) + 3];
                tilePictures[t][pictureWidth * pictureHeight] = (byte) pictureWidth;
                tilePictures[t][(pictureWidth * pictureHeight) + 1] = (byte) pictureHeight;
                tilePictures[t][(pictureWidth * pictureHeight) + 2] = (byte) pictures[t][pictures[t].length - 1];
                for (int y = 0; y < pictureHeight; y++) {
                    for (int x = 0; x < pictureWidth; x++) {
                        int index;
                        int color = pictures[t][x + (y * pictureWidth)];
                        // A zero alpha byte marks an empty cell as -1. Any other colour becomes an
                        // index into uniqueColors, which holds at most 64 distinct colours.
                        if ((color & -16777216) == 0) {
                            tilePictures[t][x + (y * pictureWidth)] = (byte) -1;
                        } else if (numColors == 0) {
                            uniqueColors[numColors] = color;
                            tilePictures[t][x + (y * pictureWidth)] = (byte) numColors;
                            numColors++;
                        } else {
                            for (index = 0; index < numColors && uniqueColors[index] != color; index++) {
                            }
                            if (index < MAX_COLORS) {
                                if (index >= numColors) {
                                    uniqueColors[index] = color;
                                    numColors++;
                                }
                                tilePictures[t][x + (y * pictureWidth)] = (byte) index;
                            }
                        }
                    }
                }
            }
        }
        // rgb must hold at least 96 entries for the 24x4 image. The same buffer is refilled for
        // every colour.
        int[] rgb = new int[tileShades.length];
        tileImages = new Image[numColors << 1];
        for (int c = 0; c < numColors; c++) {
            int color = uniqueColors[c];
            int[] colorData = rgb;
            for (int i = 0; i < colorData.length; i++) {
                int alpha;
                if ((alpha = shadeLevels[tileShades[i]]) != -1) {
                    // Red and blue are scaled together under mask 0xFF00FF and green alone under
                    // 0xFF00. For alpha up to 255 each product stays below the next channel, so
                    // the channels do not mix. For example, 0xFF8040 at alpha 128 gives 0x7F4020.
                    // The result is always fully opaque.
                    colorData[i] = -16777216 | ((color & 16711935) * alpha >> 8 & 16711935) | ((color & 65280) * alpha >> 8 & 65280);
                } else {
                    colorData[i] = 0;
                }
            }
            Image image = Image.createRGBImage(rgb, 24, 4, true);
            for (int f = 0; f < 2; f++) {
                // Each 24x4 strip is split into two 12x4 frames, stored at 2c and 2c+1.
                tileImages[(c << 1) + f] = Image.createImage(image, f * 12, 0, 12, 4, 0);
            }
        }
        // Both tables are released here, so this method cannot run again until they are refilled.
        tileShades = null;
        shadeLevels = null;
    }

    /**
     * Advance the tile queues one step. {@code boardB} picks the second
     * board's queue instead of the first.
     */
    private static void stepTiles(boolean boardB) {
        boolean done = false;
        // Steps only once matchTick reaches nextPictureTick, or right away while either map dimension
        // is zero.
        if (matchTick >= nextPictureTick || pictureWidth == 0 || pictureHeight == 0) {
            int nextPicture;
            if ((nextPicture = nextPictureIndex()) >= 0) {
                byte[] picture = tilePictures[nextPicture];
                int tileType = tilePictures[nextPicture][tilePictures[nextPicture].length - 1];
                int w = picture[picture.length - 3];
                int h = picture[picture.length - 2];
                if (tileType == 1) {
                    // At most 30 randomly chosen cells are redrawn per call. Each one is removed
                    // by shifting the tail down, which keeps the queue dense.
                    for (int i = 0; i < 30; i++) {
                        if (boardB) {
                            if (pendingCountB <= 0) {
                                done = true;
                                break;
                            }
                            // Each queued cell packs x in the high byte and y in the low byte, so
                            // (3,2) is 0x0302. Both must stay below 256.
                            int index = randomRange(0, pendingCountB - 1);
                            int x = (pendingCellsB[index] >> 8) & 0xFF;
                            int y = pendingCellsB[index] & 0xFF;
                            // Cells outside the incoming picture are cleared to -1, so the previous
                            // picture's leftovers disappear.
                            if (x < w && y < h) {
                                setTile(x, y, picture[x + (y * w)], tileBoardB);
                            } else {
                                setTile(x, y, -1, tileBoardB);
                            }
                            for (int m = index + 1; m < pendingCountB; m++) {
                                pendingCellsB[m - 1] = pendingCellsB[m];
                            }
                            pendingCountB--;
                        } else {
                            if (pendingCountA <= 0) {
                                done = true;
                                break;
                            }
                            int index = randomRange(0, pendingCountA - 1);
                            int x = (pendingCellsA[index] >> 8) & 0xFF;
                            int y = pendingCellsA[index] & 0xFF;
                            if (x < w && y < h) {
                                setTile(x, y, picture[x + (y * w)], tileBoardA);
                            } else {
                                setTile(x, y, -1, tileBoardA);
                            }
                            for (int m = index + 1; m < pendingCountA; m++) {
                                pendingCellsA[m - 1] = pendingCellsA[m];
                            }
                            pendingCountA--;
                        }
                    }
                }
                // Only when the queue runs empty is the next step scheduled 50 after matchTick and
                // the picture index advanced. For board B the index is stepped back by 4 after
                // refilling.
                if (done) {
                    nextPictureTick = matchTick + 50;
                    pictureIndex = nextPicture;
                    initTileQueues(tilePictures[pictureIndex]);
                    if (boardB) {
                        pictureIndex -= 4;
                    }
                }
            }
        }
    }

    /**
     * Fill both boards at once from picture {@code picture} and its pair, and cycle from there.
     */
    static void startPictureCycle(int picture, int count) {
        nextPictureTick = matchTick + 50;
        firstPicture = picture;
        pictureCount = 2;
        pictureIndex = firstPicture;
        byte[] pictureA = tilePictures[pictureIndex];
        // Board B reads the picture paired 4 away: 0..3 map to 4..7 and 4..7 map back to 0..3.
        // picture must therefore be 0..7, and both pictures must be non-null.
        byte[] pictureB = tilePictures[pictureIndex + 4 < 8 ? pictureIndex + 4 : pictureIndex - 4];
        initTileQueues(pictureA);
        int w = pictureA[pictureA.length - 3];
        int h = pictureA[pictureA.length - 2];
        int w2 = pictureB[pictureB.length - 3];
        int h2 = pictureB[pictureB.length - 2];
        for (int y = 0; y < 25; y++) {
            for (int x = 0; x < 56; x++) {
                if (x < w && y < h) {
                    setTile(x, y, pictureA[x + (y * w)], tileBoardA);
                } else {
                    setTile(x, y, -1, tileBoardA);
                }
                if (x < w2 && y < h2) {
                    setTile(x, y, pictureB[x + (y * w2)], tileBoardB);
                } else {
                    setTile(x, y, -1, tileBoardB);
                }
            }
        }
    }

    /**
     * Refill the two pending-cell queues from the sizes of the next pictures.
     */
    private static void initTileQueues(byte[] picture) {
        pictureWidth = picture[picture.length - 3];
        pictureHeight = picture[picture.length - 2];
        int nextPicture = nextPictureIndex();
        byte[] nextA;
        if ((nextA = tilePictures[nextPicture]) != null) {
            int w = nextA[nextA.length - 3];
            int h = nextA[nextA.length - 2];
            // Each queue spans the larger of the current and next picture sizes, so every cell of
            // either picture is visited. pendingCellsA and pendingCellsB must hold at least that many
            // entries. A null next picture leaves its count unchanged.
            if (w < pictureWidth) {
                w = pictureWidth;
            }
            if (h < pictureHeight) {
                h = pictureHeight;
            }
            pendingCountA = w * h;
            for (int i = 0; i < pendingCountA; i++) {
                pendingCellsA[i] = (short) (((i % w) << 8) | ((i / w) & 255));
            }
        }
        byte[] nextB;
        if ((nextB = tilePictures[nextPicture + 4 < 8 ? nextPicture + 4 : nextPicture - 4]) != null) {
            int w = nextB[nextB.length - 3];
            int h = nextB[nextB.length - 2];
            if (w < pictureWidth) {
                w = pictureWidth;
            }
            if (h < pictureHeight) {
                h = pictureHeight;
            }
            pendingCountB = w * h;
            for (int i = 0; i < pendingCountB; i++) {
                pendingCellsB[i] = (short) (((i % w) << 8) | ((i / w) & 255));
            }
        }
    }

    /**
     * Next queued tile id to render, wrapping to the base id.
     */
    private static int nextPictureIndex() {
        // Cycles through firstPicture .. firstPicture + pictureCount - 1. With write 2 and
        // capacity 2, a read index of 2 yields 3 and 3 yields 2.
        if (pictureIndex < firstPicture + pictureCount - 1) {
            return pictureIndex + 1;
        }
        return firstPicture;
    }

    /**
     * Store a tile code into {@code board} at the given grid cell.
     */
    private static void setTile(int x, int y, int tileCode, byte[] board) {
        if (tileCode != -1) {
            int variant = randomRange(0, 1);
            tileCode = variant << 8 | tileCode;
        }
        // Grids are 56 cells wide with 25 rows, so the array needs 1400 entries and x must be
        // below 56.
        board[x + (y * 56)] = (byte) tileCode;
    }

    /**
     * Draw one tile layer from the given screen origin in the given layout mode;
     * only mode 1 paints images.
     */
    private static void drawTileLayer(int startX, int startY, int viewMode, byte[] board) {
        // Any exception, such as an index past the palette, silently ends drawing of the whole
        // layer.
        try {
            int cellStepX;
            int cellStepY;
            int rowStepX;
            int yInc;
            int rowStepY;
            if (viewMode == 1) {
                cellStepX = 3 + tileShiftX;
                cellStepY = -5 + tileShiftY;
                rowStepX = 5;
                rowStepY = 0;
            } else if (viewMode == 2) {
                cellStepX = 3;
                cellStepY = -5;
                rowStepX = 3;
                rowStepY = 3;
            } else {
                cellStepX = 6;
                cellStepY = 2;
                rowStepX = -3;
                rowStepY = 3;
            }
            int x = startX;
            int y = startY;
            int rowStart = 0;
            for (int j = 0; j < 25; j++) {
                int cellX = x;
                int cellY = y;
                int i = 0;
                while (true) {
                    if (i >= 56) {
                        break;
                    }
                    int tileCode;
                    // Empty cells and cells off the left or bottom still advance the draw
                    // position, which keeps later cells aligned.
                    if ((tileCode = board[i + rowStart]) == -1) {
                        cellX += cellStepX;
                        cellY += cellStepY;
                    } else if (cellX + 12 < 0 || cellY + 24 >= 240) {
                        cellX += cellStepX;
                        cellY += cellStepY;
                    } else if (cellX >= 320 || cellY + 4 < 24) {
                        break;
                    } else {
                        if (viewMode == 1) {
                            // Masking with 255 turns the signed byte back into a palette index
                            // 0..255. Frame 1 of each colour pair is drawn, anchored top-left.
                            SpriteSheet.drawImage(graphics, tileImages[((tileCode & 255) << 1) + 1], cellX, cellY, Graphics.TOP | Graphics.LEFT);
                        }
                        cellX += cellStepX;
                        cellY += cellStepY;
                    }
                    i++;
                }
                x += rowStepX;
                y += rowStepY;
                rowStart += 56;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Place the tunnel entry at a random spot for the current stage and view,
     * at most once per event interval.
     */
    private static void placeTunnelEntry() {
        // nextTunnelEntryTick is pushed 1 to 5 past matchTick only when an entry is placed.
        if (matchTick < nextTunnelEntryTick) {
            return;
        }
        if (GameState.stage <= 11 && viewY + 240 < 393) {
            Actor.crowdEffect.screenX = randomRange(viewX, (viewX + 320) - 1);
            Actor.crowdEffect.screenY = randomRange(viewY, (viewY + 240) - 1);
            unprojectCoords(Actor.crowdEffect.screenX, Actor.crowdEffect.screenY);
            // A random point is kept only if targetX and targetY, read after unprojectCoords, fall in
            // this window. Otherwise nothing is scheduled and the next call tries again.
            if (-528 < targetX && targetX < 528 && -672 < targetY && targetY < -426) {
                nextTunnelEntryTick = matchTick + randomRange(1, 5);
                Actor.crowdEffect.setAnimation(0, true);
                return;
            }
        } else {
            int start;
            int count;
            // The index ranges per area (0-2, 24-31, 3-11, 18-23, 12-17) select x,y pairs, so
            // tunnelEntrySpots needs at least 64 shorts.
            if (GameState.stage == 11) {
                start = 0;
                count = 3;
            } else if (viewX < 716) {
                start = 24;
                count = 8;
            } else if (viewX < 1520) {
                start = 3;
                count = 9;
            } else if (viewX < 2323) {
                start = 18;
                count = 6;
            } else {
                start = 12;
                count = 6;
            }
            int i = randomRange(start, (start + count) - 1);
            Actor.crowdEffect.screenX = tunnelEntrySpots[i << 1];
            Actor.crowdEffect.screenY = tunnelEntrySpots[(i << 1) + 1];
            nextTunnelEntryTick = matchTick + randomRange(1, 5);
            Actor.crowdEffect.setAnimation(0, true);
        }
    }

    /**
     * Seed the particle positions, speeds and colours.
     */
    private static void initParticles() {
        for (int i = 0; i < 60; i++) {
            // nextInt() % 100 lies in -99..99. That puts x in -316..316, y in -237..237,
            // particleSpeedX in 1..11 and particleSpeedY in -1..7.
            particleX[i] = (short) ((((random.nextInt() % 100) *
                    320) / 100));
            particleY[i] = (short) ((((random.nextInt() % 100) *
                    240) / 100));
            particleSpeedX[i] = (byte) (6 + (((random.nextInt() % 100) *
                    6) / 100));
            particleSpeedY[i] = (byte) (3 + (((random.nextInt() % 100) *
                    5) / 100));
            particleColors[i] = randomRange(0,
                    16777215);
        }
    }

    /**
     * Confetti: one frame of flakes in random colours falling and drifting sideways.
     */
    private static void drawConfetti() {
        particleInitPending = true;
        int seed = 0;
        if (driftFrames > 1) {
            driftFrames--;
        } else {
            // Each drift period lasts 121..279 frames, with driftX a sideways drift of -9..9.
            driftFrames = 200 + ((random.nextInt() % 100) * 80) / 100;
            driftX = (random.nextInt() % 100) / 10;
        }
        for (int i = 0; i < 60; i++) {
            // One random int feeds nine particles, one decimal digit each. A 9 raises the sideways
            // speed, and anything below 2 lowers it, which includes every digit of a negative
            // seed.
            if (i % 9 == 0) {
                seed = random.nextInt();
            }
            // The vertical step uses particleSpeedX, while the horizontal step uses particleSpeedY
            // plus the drift.
            particleY[i] = (short) (particleY[i] + particleSpeedX[i]);
            if (particleY[i] > 240) {
                particleY[i] = 0;
            }
            particleX[i] = (short) (particleX[i] + (particleSpeedY[i] + driftX));
            if (particleX[i] > 320) {
                particleX[i] = 0;
            }
            if (particleX[i] < 0) {
                particleX[i] = (short) (particleX[i] + 320);
            }
            int digit = seed % 10;
            seed /= 10;
            if (digit > 8) {
                particleSpeedY[i] = (byte) (particleSpeedY[i] + 1);
            }
            if (digit < 2) {
                particleSpeedY[i] = (byte) (particleSpeedY[i] - 1);
            }
            if (particleSpeedY[i] < 0) {
                particleSpeedY[i] = 0;
            }
            // Sideways speed is held in 0..5, and exceeding 5 drops it to 4.
            if (particleSpeedY[i] > 5) {
                particleSpeedY[i] = 4;
            }
            graphics.setColor(particleColors[i]);
            int w = randomRange(1, 4);
            int h = randomRange(1, 4);
            SpriteSheet.fillRect(graphics, particleX[i], particleY[i], w, h);
        }
    }

    /**
     * Snow: one frame of white dots falling and drifting, wrapped to the view.
     */
    private static void drawSnow() {
        int adjustX = 0;
        int adjustY = 0;
        int driftStep = 0;
        if (driftFrames > 1) {
            driftFrames--;
        } else {
            driftFrames = 200 + ((random.nextInt() % 100) * 80) / 100;
            driftX = (random.nextInt() % 100) / 10;
        }
        graphics.setColor(-1);
        if (screenId == 50 && !replayPlaying) {
            // While playing on screen 50, drift follows keys 64 and 4 only if the last key was
            // neither left nor right and liveKeys is positive; otherwise it stops. Other screens
            // always use the default drift.
            if (replayCursor == replayStart || replayCursor == replayEnd || liveKeys <= 0) {
                adjustX = 0;
                adjustY = 0;
                driftStep = 0;
            } else if (isHeld(64) || isPressed(64)) {
                adjustX = -1;
                adjustY = -1;
                driftStep = -driftX;
            } else if (isHeld(4) || isPressed(4)) {
                adjustX = 1;
                adjustY = 1;
                driftStep = driftX;
            } else {
                adjustX = 0;
                adjustY = 0;
                driftStep = 0;
            }
        } else {
            adjustX = 1;
            adjustY = 1;
            driftStep = driftX;
        }
        // Only the first weatherParticles particles move, so weatherParticles must not exceed 60.
        for (int i = 0; i < weatherParticles; i++) {
            if (particleSpeedY[i] > 0) {
                particleX[i] += adjustX;
            } else {
                particleX[i] -= adjustX;
            }
            particleX[i] += driftStep >> 1;
            particleY[i] += adjustY;
            // These are loops rather than one step because a large view jump can leave a particle
            // several screens away. They bring it back inside the 320x240 window at viewX, viewY.
            for (;
                 particleY[i] < viewY;
                particleY[i] = (short) (particleY[i] + 240)) {
            }
            for (;
                 particleY[i] > viewY + 240;
                particleY[i] = (short) (particleY[i] - 240)) {
            }
            for (;
                 particleX[i] > viewX + 320;
                particleX[i] = (short) (particleX[i] - 320)) {
            }
            for (;
                 particleX[i] < viewX;
                particleX[i] = (short) (particleX[i] + 320)) {
            }
            SpriteSheet.fillRect(graphics, particleX[i] - viewX, particleY[i] - viewY, 1, 1);
            // A second 2x2 dot, offset by (28, 36) and wrapped once, doubles the density from the
            // same positions.
            int x2 = particleX[i] + 28;
            int y2 = particleY[i] + 36;
            if (x2 > viewX + 320) {
                x2 -= 320;
            }
            if (y2 > viewY + 240) {
                y2 -= 240;
            }
            SpriteSheet.fillRect(graphics, x2 - viewX, y2 - viewY, 2, 2);
        }
    }

    /**
     * Rain: falling streaks over the first half of the particles, wrapped to the view.
     */
    private static void drawRain() {
        int horiz = 0;
        int vert = 0;
        graphics.setColor(-2368549);
        // Rain uses only the first half of the weatherParticles particles.
        int drops = weatherParticles >> 1;
        if (screenId == 50 && !replayPlaying) {
            if (replayCursor != replayStart && replayCursor != replayEnd && liveKeys > 0) {
                if (isHeld(64) || isPressed(64)) {
                    horiz = 9;
                    vert = -15;
                } else if (isHeld(4) || isPressed(4)) {
                    horiz = -9;
                    vert = 15;
                } else {
                    horiz = 0;
                    vert = 0;
                }
            } else {
                horiz = 0;
                vert = 0;
            }
        } else {
            horiz = -9;
            vert = 15;
        }
        for (int i = 0; i < drops; i++) {
            particleX[i] += horiz;
            particleY[i] += vert;
            for (;
                 particleY[i] < viewY;
                particleY[i] = (short) (particleY[i] + 240)) {
            }
            for (;
                 particleY[i] > viewY + 240;
                particleY[i] = (short) (particleY[i] - 240)) {
            }
            for (;
                 particleX[i] > viewX + 320;
                particleX[i] = (short) (particleX[i] - 320)) {
            }
            for (;
                 particleX[i] < viewX;
                particleX[i] = (short) (particleX[i] + 320)) {
            }
            // Each drop is a streak ending 2 pixels left and 5 down from its point.
            SpriteSheet.drawLine(graphics, particleX[i] - viewX, particleY[i] - viewY, (particleX[i] - viewX) - 2, (particleY[i] - viewY) + 5);
        }
    }


	private static void updateScreen() {
		if (weather != 0) {
			// matchLengthMs must be at least 1800 here, since a smaller value makes the long remainder
			// divide by zero and throw ArithmeticException.
			if (weatherPhase == -1 && matchTick % (matchLengthMs / 1800) == 0L
					&& randomRange(0, 100) < 15) {
				weatherPhase = 0;
				peakParticles = randomRange(40, 60);
			}
			if (weatherPhase == 1 && matchTick % (matchLengthMs / 1800) == 0L
					&& randomRange(0, 100) < 10) {
				weatherPhase = 2;
			}
			// The weather runs as -1 idle, then 0 counting up to peakParticles, then 1 holding, then 2
			// counting down to 2, then back to -1.
			if (weatherPhase == 0) {
				if (weatherParticles < peakParticles) {
					weatherParticles++;
				} else {
					weatherPhase = 1;
				}
			} else if (weatherPhase == 2) {
				if (weatherParticles > 2) {
					weatherParticles--;
				} else {
					weatherPhase = -1;
				}
			}
			// Particles are held back in modes 11..13 and 16, during mode 1 phases 0..4, and in
			// mode 9 while isMatchOver() holds.
			if (GameState.gameMode != 11 && GameState.gameMode != 12 && GameState.gameMode != 13
					&& GameState.gameMode != 16
					&& (GameState.gameMode != 1 || GameState.subMode > 4)
					&& (GameState.gameMode != 9 || !isMatchOver())) {
				if (particleInitPending) {
					initParticles();
					particleInitPending = false;
				}
				if (weather == 1) {
					drawSnow();
				} else if (weather == 2) {
					drawRain();
				}
			}
		}
		
		// matchKind 6 and 2 skip the mode switch entirely. State 6 draws the HUD beneath the
		// panels, and state 2 draws it on top.
		if (matchKind == 6) {
			graphics.setColor(0);
			SpriteSheet.setClipRegion(graphics, 0, 216, 320, 24);
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			drawHud();
			drawStatusPanel();
			drawPowerGauge();
			return;
		}
		if (matchKind == 2) {
			drawStatusPanel();
			drawPowerGauge();
			drawHud();
			return;
		}
		// This is cleared every frame, and each case sets it again when the overlay block should
		// run.
		drawOverlay = false;		
		switch (GameState.gameMode) {
		case 5: // '\005'
			if ((GameState.subMode == 3 || GameState.subMode == 12)
					&& !GameState.hasTarget) {
				hintText = getLabel(212);
				drawHintPanel();
			}
			if (GameState.subMode == 0 && GameState.phaseTicks > 8) {
				drawBanner(getLabel(212));
			}
			drawOverlay = true;
			drawPendingOptions();
			break;

		case 9: // '\t'
			if (isMatchOver() && GameState.phaseTicks > 30) {
				drawFade();
			}
			if (GameState.phaseTicks == 1) {
				drawOverlay = true;
			}
			if (screenState == 5) {
				drawScrolledMap(viewX, viewY);
				renderFrame();
			}
			if (GameState.phaseTicks < 59) {
				// (kicksTaken - 1) % 10 + 1 maps kicksTaken 1..10 to 1..10, and 23 maps to 3. Java's
				// remainder keeps the sign, so kicksTaken 0 gives 0. The < 10 test leaves out the
				// tenth slot.
				if ((trainingMatch || matchPhase == 99)
						&& (GameState.kicksTaken - 1) % 10 + 1 < 10)
					if (!GameState.kickScored[(GameState.kicksTaken - 1) % 10 + 1]) {
						// The song is only started when currentSound is not already that song
						// number.
						if (currentSound != 4)
							playSound(4);
					} else if (currentSound != 11)
						playSound(11);
				drawScorePanel();
				break;
			}
			// Tick 59 sets the period-end panel's text (as the goal panel does at tick 85) and
			// resets the animation; nothing else is drawn that frame.
			if (GameState.phaseTicks == 59) {
				hintText = getLabel(396);
				resetAnimation();
				break;
			}
			drawClosingBand(154, boxHeight + 6 + 4, 80);
			if (overlayFrame > 6 && overlayFrame < 75) {
				drawWrappedText(splitLines(hintText, 220), 53, 159, 9, 1, 1, 0,
						-1);
				drawHighlight(5, 150 + boxHeight - charIndex, 0);
			}
			if (matchTick % 10L < 5L)
				drawString(graphics, getLabel(221), 160, 219, 2, 2, 0);
			break;

		case 1: // '\001'
			if (GameState.subMode == 2) {
				hintText = getLabel(213);
				drawHintPanel();
			} else {
				if (GameState.subMode == 0
						&& Unit.lastToucher != null
						&& Unit.lastToucher.team.side !=
						 GameState.restartSide)
					drawLabel(Unit.lastToucher);
				placeTunnelEntry();
				if (GameState.subMode <= 4 && GameState.phaseTicks > 8) {
					SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
					drawFade();
					drawString(graphics, getLabel(221), 160, 230, 2,
							18, 0);
					drawHeader(graphics);
				}
				if (GameState.subMode <= 4 && GameState.phaseTicks <= 85) {
					statusPanelHidden = true;
					if (GameState.phaseTicks == 50)
						updateGoalText();
										
					if (GameState.phaseTicks < 50) {
						int quickSlideRate = 54;
						int mediumSlideRate = 54;
						// The bar slides in at 54 px per tick for ticks 0..4 (480, 426, 372, 318,
						// 264) and then jumps to 160 for ticks 5..23. It slides out for ticks
						// 24..34, down to 160 - 10 * 54 = -380. Ticks 35..49 keep the last value.
						if (GameState.phaseTicks < 5)
							nameCursorPos =
									480 - GameState.phaseTicks
											* quickSlideRate;
						else if (GameState.phaseTicks < 24)
							nameCursorPos = 160;
						else if (GameState.phaseTicks < 35)
							nameCursorPos =
									160 - (GameState.phaseTicks - 24)
											* mediumSlideRate;
						SpriteSheet
								.setClipRegion(graphics, 0, 0, 320, 240);
						SpriteSheet.drawImage(graphics, barImage,
								nameCursorPos - 39, 80, Graphics.TOP | Graphics.LEFT);
					} else {
						drawScorePanel();
					}
					if (GameState.phaseTicks == 85) {
						hintText = null;
						goalLabel = 366;
						// The index needs the combined score to be at least 1, and goalRecords must
						// hold index + 2. For example, scores 2 and 1 give (3 - 1) * 6 = 12, which
						// compares goalRecords[12] with goalRecords[14].
						int lastGoal =
								(GameState.home.score
										+ GameState.away.score - 1) * 6;
						if (goalRecords[lastGoal] != goalRecords[lastGoal + 2])
							goalLabel = 374;
						else
							goalLabel += randomRange(0, 3);
						// The label id is 374 when the two cells differ, and otherwise 366 plus a
						// random offset.
						hintText = getLabel(goalLabel);
						resetAnimation();
					}
				} else if (GameState.subMode <= 4 && GameState.phaseTicks < 200) {
					statusPanelHidden = true;
					drawClosingBand(163, boxHeight + 6, 55);
					if (overlayFrame > 6 && overlayFrame < 50) {
						if (overlayFrame < 30) {
							SpriteSheet.setClipRegion(graphics, 0, 163,
									320, boxHeight - 2 + 6);
							graphics.setColor(0xffed26);
							textWindowTop = 168;
							drawWrappedText(splitLines(hintText, 250), 50, 168,
									9, 1, 1, 0, 3);
						} else {
							drawMatchFlagIcon(goalTeam, 53, 182, 16);
							drawString(graphics, goalText, 84, 182, 2, 17, 0);
						}
						drawHighlight(5, 160 + boxHeight - charIndex, 0);
					}
				}
			}
			drawOverlay = true;
			break;

		case 2: // '\002'
			if (GameState.subMode == 4 || GameState.subMode == 5)
				drawScorePanel();
			drawOverlay = true;
			break;

		case 3: // '\003'
			if ((GameState.subMode == 5 || GameState.subMode == 12) && !GameState.hasTarget) {
				hintText = getLabel(274);
				drawHintPanel();
			}
			if (GameState.subMode == 0 && GameState.phaseTicks > 8)
				drawBanner(getLabel(214));
			drawOverlay = true;
			break;

		case 4: // '\004'
			if ((GameState.subMode == 3 || GameState.subMode == 12) && !GameState.hasTarget) {
				hintText = getLabel(267) + ' ' + getLabel(268);
				drawHintPanel();
			}
			if (GameState.subMode == 0 && GameState.phaseTicks > 8) {
				drawBanner(getLabel(211));
			}
			drawOverlay = true;
			break;

		case 6: // '\006'
			if ((GameState.subMode == 1 || GameState.subMode == 12) &&
					!GameState.hasTarget) {
				hintText = getLabel(213);
				drawHintPanel();
			}
			if (GameState.subMode == 2)
				drawHintPanel();
			drawPendingOptions();
			if (GameState.subMode == 0 && GameState.phaseTicks > 8)
				drawBanner(getLabel(216));
			drawOverlay = true;
			break;

		case 11: 
		case 12: 
		case 13: 
			if (GameState.gameMode == 11 || GameState.gameMode == 13) {
				placeTunnelEntry();
				// Layers scroll only for ticks scrollDelay + 1 through scrollDelay + 189, a delay of 0
				// or 100 set by pitchLayouts. userAtHome exchanges the two scroll directions.
				int scrollDelay = pitchLayouts[stadium] == 0 ? 0 : 100;
				if (GameState.gameMode == 11) {
					stepTiles(false);
					drawTileLayer(564 - viewX, 150 - viewY, 2, tileBoardA);
					stepTiles(false);
					drawTileLayer(779 - viewX, 58 - viewY, 2, tileBoardB);
				} else if (GameState.phaseTicks > scrollDelay && GameState.phaseTicks < scrollDelay + 140 + 50) {
					if (userAtHome) {
						startPictureCycle(1, 2);
					} else {
						startPictureCycle(5, 2);
					}
					drawTileLayer(GameState.cursorAX - viewX, GameState.cursorAY - viewY, 1, tileBoardA);
					if (userAtHome) {
						startPictureCycle(5, 2);
					} else {
						startPictureCycle(1, 2);
					}
					drawTileLayer(GameState.cursorBX - viewX, GameState.cursorBY - viewY, 1, tileBoardA);
				}

				drawHud();
				SpriteSheet.setClipRegion(graphics, 0, 24, 320, 192);
				if (GameState.gameMode != 13) {
					drawFade();
				}
				if (GameState.gameMode == 11 && GameState.phaseTicks <= 70) {
					fillGradientRect(graphics, 0, 240 - introBandRise, 320, 26, 0, 0xadb3b5, 0);
					graphics.setColor(16777215); 
					SpriteSheet.fillRect(graphics, 0, 240 - introBandRise - 2, 320, 2); 
					SpriteSheet.fillRect(graphics, 0, 240 - introBandRise + 26, 320, 2); 
					Actor introSprite = Actor.weatherIcon;
					if (!introDone) {
						introSprite.setAnimation(weather + 1, true); 
						introDone = true; 
						maxStages = 100; 
					}
					// The post-decrement gives 100 frames of intro panel after introDone is first
					// set.
					if (maxStages-- > 0) {
						if (introSprite.animationId == 0) {
							SpriteSheet.instances[14].drawWithPalette(graphics,
							introSprite.animationId, introSprite.sequenceStep, 143, 24, 0, 0); 
							drawString(graphics, getLabel(127 + stadium),
							232, 39, 2, 18, 0);
						} else { 
							drawString(graphics, getLabel(127 + stadium),
							1, spriteHeight, 2, 17, 0); 
							SpriteSheet.instances[14].drawWithPalette(graphics,
							introSprite.animationId, introSprite.sequenceStep, 85, 187, 0, 0); 
							drawString(graphics, getLabel(142 + weather),
							115, spriteHeight, 2, 17, 0); 
							drawString(graphics, "" + randomRange2, 180,
							spriteHeight, 2, 17, 0); 
							drawString(graphics, bufferSize + " C", 236,
							spriteHeight, 2, 20, 0); 
							int dotSize = 5; 
							graphics.setColor(0xff); 
							SpriteSheet.fillRoundRect(graphics, 226,
							spriteHeight - dotSize - 1, dotSize, dotSize, 3, 3); 
							graphics.setColor(0xffffff); 
							SpriteSheet.drawRoundRect(graphics, 227,
							spriteHeight - dotSize, dotSize - 2, dotSize - 2, 2, 2);
						} 
					}
				}
			}
			// Modes 11..13 map to menu index 0..2. Mode 12 reaches here without the block above.
			drawTeamSheets(GameState.gameMode - 11); 
			showHint(getLabel(221)); 
			break;
		case 7: // '\007'
			if ((GameState.subMode == 1 || GameState.subMode == 12 || GameState.subMode == 2) && !GameState.hasTarget)
				if (GameState.subMode == 2) {
					if (hasOption) {
						hintText = getLabel(213);
						drawHintPanel();
					}
				} else {
					hintText = getLabel(213);
					drawHintPanel();
				}
			if (GameState.subMode == 1 && !GameState.hasTarget &&
					GameState.focusUnit != null && GameState.focusUnit.foulCard != 0) {
				hintText = playerNames[GameState.focusUnit.team.side][GameState.focusUnit.slot];
				drawHintPanel();
				if (overlayFrame > 6 && overlayFrame < 65) {
					int textWidth = measureText(hintText, 2);
					SpriteSheet.setClipRegion(graphics, textWidth + 57, 162, 12, 12);
					// The 12 x 12 clip at y 162 with the image top at 126 - 12 * bookings shows
					// strip rows from 36 + 12 * bookings onward. For example, bookings 1 shows
					// rows 48..59.
					SpriteSheet.drawImage(graphics, statusIcons, textWidth + 57, 126 - GameState.focusUnit.bookings * 12, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (GameState.subMode == 0 && GameState.phaseTicks > 8)
				drawBanner(getLabel(217));
			drawPendingOptions();

		// Case 7 has no break and falls into here to set drawOverlay. Placing default before case
		// 8 does not change which label a value matches.
		default:
			drawOverlay = true;
			break;

		case 8: // '\b'
			if (GameState.subMode == 0 && GameState.phaseTicks > 8
					&& (matchPhase != 99 || matchPhase == 99 && GameState.kicksTaken == 0)) {
				graphics.setColor(0);
				drawBanner(getLabel(215));
				if (exitRequested) {
					playSound(6);
					debugMode = false;
					exitRequested = false;
				}
			}
			if ((GameState.subMode == 2 || GameState.subMode == 12)
					&& !GameState.hasTarget)
				drawHintPanel();
			if (GameState.subMode == 5 && GameState.restartSide == 1) {
				Actor s3 = GameState.home.units[0];
				if (GameState.diveChoice == -1) {
					projectCoords(s3.worldX - 1280,
							s3.worldY - 7680, 0);
					// The left-side point is projected first. Outside mode 99, and when the leader
					// is not flipped, the right-side point is projected after it, just before
					// targetX/targetY are read.
					if (matchPhase != 99 &&
							!GameState.setPieceTaker.team.flipped)
						projectCoords(s3.worldX +
								1280,
								s3.worldY - 7680, 0);
					Actor.markerSprite.screenX = targetX;
					Actor.markerSprite.screenY = targetY;
					// The frame is compared first so that setAnimation does not restart the
					// animation on every frame.
					if (Actor.markerSprite.animationId != 37)
						Actor.markerSprite.setAnimation(37, true);
					Actor.markerSprite.draw(graphics, viewX, viewY);
					Actor.markerSprite.advanceFrame();
				} else if (GameState.diveChoice == 1) {
					projectCoords(s3.worldX - 1280,
							s3.worldY + 5120, 0);
					if (matchPhase != 99 &&
							!GameState.setPieceTaker.team.flipped)
						projectCoords(s3.worldX +
								1280,
								s3.worldY + 5120, 0);
					Actor.markerSprite.screenX = targetX;
					Actor.markerSprite.screenY = targetY;
					if (Actor.markerSprite.animationId != 38)
						Actor.markerSprite.setAnimation(38, true);
					Actor.markerSprite.draw(graphics, viewX, viewY);
					Actor.markerSprite.advanceFrame();
				}
			}
			if (matchPhase == 99 && GameState.kicksTaken !=
					0 && GameState.subMode == 0 &&
							Actor.ball.velX == 0 && Actor.ball.velY == 0) {
				SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
				drawWhitePanel(68, 130, 184, 56);
				SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
				graphics.setColor(0xcdd0bd);
				SpriteSheet.fillRect(graphics, 68, 112, 184, 18);
				graphics.setColor(0x4e2c83);
				SpriteSheet.drawLine(graphics, 0x46, 0x9e, 0xf8, 0x9e);
				int columns = 5;
				// This draws five dividers at x 112, 140, 168, 196 and 224, one per tally column.
				for (int col = 0; col < columns; col++)
					SpriteSheet.drawLine(graphics, 0x70 + col * 28,
							0x85, 0x70 + col * 28, 0xb6);

				drawMatchFlag(0, 80, 138);
				drawHighlight(graphics, 80, 138);
				drawMatchFlag(1, 80, 165);
				drawHighlight(graphics, 80, 165);
				drawString(graphics, getLabel(215), 160, 121, 2, 18, 0);
				// The tally count is 1..10 for positive kicksTaken. It is laid out in two rows at 28
				// px pitch: column kick / 2, row kick % 2. Kick 5 lands at (126 + 56, 144 + 28) =
				// (182, 172).
				for (int kick = 0; kick < (GameState.kicksTaken - 1)
						% 10 + 1; kick++) {
					Actor.markerSprite.setAnimation(GameState.kickScored[kick]
							? 32
							: 31, false);
					Actor.markerSprite.spriteSheet.drawAt(graphics, 0x7e + 28 *
							(kick / 2), 0x90 + 28 * (kick % 2), false,
							false, Actor.markerSprite.spriteId, 0);
				}
			}
			break;
		case 16: // '\020'
			placeTunnelEntry();
			int side = 0;
			// The tracked actor's side of x = 0 picks which cutscene graphic and palette are used.
			if (Actor.ball.worldX > 0)
				side = GameState.humanIndex;
			else
				side = 1 - GameState.humanIndex;
			stepTiles(side != 0);
			drawTileLayer(564 - viewX, 150 - viewY, 2, side == 0 ? tileBoardA : tileBoardB);
			
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			drawFade();
			drawMessageScreen(221, true);
			// The screen holds for 60 ticks unless the key is pressed. After that it switches to
			// mode 1 phase 4 and returns, skipping the overlay and HUD for this frame.
			if (GameState.phaseTicks < 60 && !isPressed(4352))
				break;
			if (paused) {
				playSound(14);
				paused = false;
			}
			setState(2);
			changeState(107);
			resetAnimation();
			GameState.gameMode = 1;
			GameState.subMode = 4;
			savedEntryCount = 0;
			return;
		case 20: // '\024'
			if ((GameState.subMode == 5 || GameState.subMode == 12) && !GameState.hasTarget) {
				hintText = getLabel(274);
				drawHintPanel();
			}
			break;
		}
		// status panel still needed while the leader is out and the steering range is open
		boolean showStatus = (GameState.gameMode == 0 && matchPhase != 99 || GameState.skipIntro)
				&& Unit.carrier != null && Unit.carrier.team.lives == 0
				&& Unit.userUnit != null
				&& Unit.userUnit.updateShotRange()
				&& Unit.shotMinY != Unit.shotMaxY;
		if (drawOverlay) {
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			if (matchPhase != 99) {
				if ((Actor.ballState == 1 || Actor.ballState == 10)
						&& !Actor.bounced) {
					projectCoords(Actor.rollEndX, Actor.rollEndY, 0);
					Actor.markerSprite.screenX = targetX;
					Actor.markerSprite.screenY = targetY;
					Actor.markerSprite.setAnimation(20, true);
					Actor.markerSprite.draw(graphics, viewX, viewY);
				}
				drawHeader(graphics);
				drawScrollBanner();
				// Branches of mode 1 set statusPanelHidden to suppress the status panel for one frame. It
				// is cleared right after, so they must set it again each frame.
				if (!statusPanelHidden)
					drawStatusPanel();
				statusPanelHidden = false;
				if (isKeyboardVisible && showCaption) {
					Actor.caption.screenX = viewX + 160;
					Actor.caption.screenY = 42 + viewY;
					Actor.caption.advanceFrame();
					Actor.caption.draw(graphics, viewX, viewY);
					if (Actor.caption.finished)
						showCaption = false;
				}
				if (GameState.isActive()) { 
					// This rounds to the nearest ten. A distance of 47 gives (47 + 5) / 10 = 5.
					int metres = (GameState.distance() + 5) / 10;
					drawString(graphics,
							new StringBuffer().append(metres).append(' ').append('m')
									.toString(), 160, 65, 2, 18, 0);
				}
			} else if (showStatus) {
				drawStatusPanel();
			}
		}
		else if (GameState.gameMode == 8 && GameState.subMode > 3) {
			SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
			if (matchPhase != 99) {
				drawHeader(graphics);
				drawScrollBanner();
			}
			if (showStatus)
				drawStatusPanel();
		}
		else if ((GameState.gameMode == 7 || GameState.gameMode == 3 || GameState.gameMode == 6
				|| GameState.gameMode == 5 || GameState.gameMode == 4) && GameState.subMode > 5) {
			drawHeader(graphics);
			drawScrollBanner();
			drawStatusPanel();
		}

		drawHud();
		// Modes 7 and 5 never draw the health bar.
		if (GameState.gameMode != 7 && GameState.gameMode != 5) {
			drawPowerGauge();
		}
		SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
	}


    private static void drawFade() {
        if (GameState.hasTarget) {
            graphics.setColor(0, 0, 0);
            int size;
            
            // pulsing grid of squares while the flash runs
            if ((size = GameState.flashTicks) > 0) {
                // This is a triangle wave with period 16. Tick 3 gives 6, tick 12 gives 2 * (16 -
                // 12) = 8, and the size peaks at 16 on tick 8.
                size = size % 16 <8 ? size % 16 <<1 : (16 - size % 16) <<1;
                // 21 x 16 cells of 16 px cover 336 x 256, which is past the 320 x 240 screen. Each
                // square is centred on its cell at (16i + 8, 16j + 8).
                for (int col = 0;  col < 21; col++)
                    for (int row = 0; row < 16; row++)
                        SpriteSheet.fillRect(
                        graphics, (col << 4) + 8 - (size >> 1), (row << 4) + 8 - (size >> 1), size, size);

            }

            // The update runs only while a target is set.
            GameState.update();
        }
    }


    private static void drawPowerGauge() {
        if (Unit.chargeKind == 5 && Unit.kickPower >= 3 ||
            Unit.chargeKind == 7 || Unit.chargeKind == 2 ||
            Unit.chargeKind == 3 ||
            (Unit.userUnit != null && (Unit.userUnit.requestedKick == 3 || Unit.userUnit.requestedKick == 4)) ||
            matchTick < Unit.gaugeUntil) {
            // While blocked (3 or 4), the bar is hidden once the player is at or past 32768 in the
            // direction it faces.
            if (Unit.userUnit != null && (Unit.userUnit.requestedKick == 3 || Unit.userUnit.requestedKick == 4)) {
                if (!Unit.userUnit.team.flipped) {
                    if (Unit.userUnit.worldX >= 32768) {
                        return;
                    }
                } else if (Unit.userUnit.worldX <= -32768) {
                    return;
                }
            }
            byte gaugeWidth = powerGauge.widths[1];
            int max;
            if (Unit.chargeKind != 2) {
                if (Unit.chargeKind == 7) {
                    max = 15;
                } else {
                    max = 12;
                }
            } else {
                max =  12;
            }
            int fill;
            if (!GameState.skipIntro && (GameState.gameMode == 7 || GameState.gameMode == 5 || GameState.gameMode == 6)) {
                // In modes 5..7 the fill follows combo. With gaugeWidth 100 and combo 6, 73 * 6 / 12 =
                // 36, capped at gaugeWidth + 15, minus 5, giving 31. It is forced to 0 while kickPower
                // is 0.
                fill = (gaugeWidth - 27) * (Unit.combo) /
                      12;
                 
                if (fill > gaugeWidth + 15) {
                    fill = gaugeWidth + 15;
                }
                fill -= 5;
                if (Unit.kickPower == 0) {
                    fill = 0;
                }
            } else {
                // With gaugeWidth 100, kickPower 6 and max 12, the fill is 50 px. max is 15 only for
                // chargeKind 7.
                fill = gaugeWidth * Unit.kickPower / max;
            }
            // The clip width is the fill length, so only the first fill pixels of frame 1 appear.
            SpriteSheet.setClipRegion(graphics, anchorX, anchorY, fill, powerGauge.heights[1]);
            powerGauge.drawFrame(graphics, 1, anchorX, anchorY, 0);
            if (Unit.combo != 0) { 
                int comboFill = (gaugeWidth - 27) *  (Unit.combo) /
                         12;
                if (comboFill > gaugeWidth + 15) {
                    comboFill = gaugeWidth + 15;
                }
                int markerX = (anchorX + comboFill) - 5;
                int barColor = 0x292029;
               
                SpriteSheet.setClipRegion(graphics, anchorX - 2 - 1, anchorY + 12 - 1, 111, 6);
                fillGradientRect(graphics, anchorX - 2, anchorY + 12, 110, 5, 0, barColor, 0);
                SpriteSheet.instances[4].drawWithPalette
                    (graphics, 42, pitchTop, markerX, anchorY - 9, 0, 0);
                // This toggles every frame the combo marker is drawn, so the marker alternates
                // between two frames.
                pitchTop = pitchTop != 0 ? 0 : 1;
               
            }
        }
    }
    private static void drawHeader(Graphics g){
        // The header is drawn only in screenState 4.
        if (4 != screenState) {
            return;
        }
        SpriteSheet.setClipRegion(g,0,0, 320,240);
        int leftScore;
        int rightScore;
        // userAtHome decides which team's score appears on the left.
        if (userAtHome) {
            leftScore = GameState.home.score;
            rightScore = GameState.away.score;
        } else {
            rightScore = GameState.home.score;
            leftScore = GameState.away.score;
        }
        // Two-digit scores widen their slot by 4 px. A left score of 3 gives width 9, centred at
        // 27 + 4 + 13 = 44.
        int leftWidth = leftScore > 9 ? 13 : 9;
        int rightWidth = rightScore > 9 ? 18 : 14;
        SpriteSheet.drawImageAnchored(g, timerImage, 8,21, 0, 0);

        drawString(g, matchTeamNames[GameState.leftIndex],15,14,2,17,0);
        drawString(g, Integer.toString(leftScore),27 + (leftWidth >> 1) + 13,14,2,18,0);
        drawString(g, " - " + rightScore, leftWidth + 53 + (rightWidth >> 1) - 11 ,14,2,18,0);
        drawString(g, matchTeamNames[GameState.rightIndex],leftWidth + 53 + (rightWidth >> 1) - 11 + 15  ,14,2,17,0);
        
        g.setColor(0);
    }
    private static void drawFrame(Graphics g,int l,int t, int w, int h){
        g.setColor(0);
        int s1= 14;
        int s2 =42;
        // This outlines a 42 x 14 box at x 0 starting at row t. The corner pixel at (0, t) is left
        // unset.
        SpriteSheet.drawLine(g,1,t,s2-1,t);//top
        SpriteSheet.drawLine(g,0,t+1,0,t+s1-1); // left
        SpriteSheet.drawLine(g,s2-1,t+1,s2-1,t+s1-1); //right
        SpriteSheet.drawLine(g,1,t+s1-1,s2-1,t+s1-1); // bottom


    }


    public static void drawTimer()
    {
        // The timer strip is a 28x42 area laid out in rotated coordinates.
        timerGraphics.setClip(0, 0, 28, 42);
        fillGradientRect(timerGraphics, 0, 212, 42, 28, 0, 0, 0);
        drawFrame(timerGraphics, 0, 212, 42, 14);
        boolean hudActive = inAddedTime;
        if (hudActive)
        {
            // Shown as "0" + (addedMinutes-1, floored at 0) + ":" + two-digit addedSeconds, e.g.
            // addedMinutes 3 and addedSeconds 7 give "02:07".
            int rem = addedMinutes - 1;
            if (rem < 0) rem = 0;
            hudBuf.delete(0, hudBuf.length());
            hudBuf.append('0');
            hudBuf.append(rem);
            hudBuf.append(':');
            if (addedSeconds < 10) hudBuf.append('0');
            hudBuf.append(addedSeconds);
            drawString(timerGraphics, hudBuf.toString(), 21, 21, 2, 18, 0);
        }
        hudBuf.delete(0, hudBuf.length());
        // The limit is 45 in matchPhase 1 and 90 otherwise. At or past it the text is frozen at
        // "45:00" or "90:00". Otherwise it is mm:ss zero-padded, e.g. 5 and 3 give "05:03".
        int limitMin = matchPhase == 1 ? 45 : 90;
        if (clockMinute >= limitMin) {
            hudBuf.append(limitMin);
            hudBuf.append(':');
            hudBuf.append(0);
            hudBuf.append(0);
        } else {
            if (clockMinute < 10) hudBuf.append('0');
            hudBuf.append(clockMinute);
            hudBuf.append(':');
            if (clockSecond < 10) hudBuf.append('0');
            hudBuf.append(clockSecond);
        }
        drawString(timerGraphics, hudBuf.toString(), 21, 219, 2, 18, 0);
    }

    private static void drawScrollBanner()
    {
        // Drawn only in screenState 4.
        if (4 != screenState) return;
        SpriteSheet.setClipRegion(graphics, 97, 7, 42, 14);
        SpriteSheet.drawImageAnchored(graphics, bannerImage, 97, 7 + bannerImage.getWidth(), 0, 0);
        if (inAddedTime)
        {
            // bannerSlide grows by 2 each frame, and the slide offset caps at 14, so the banner is
            // fully in after 7 frames.
            bannerSlide += 2;
            int offset = bannerSlide > 14 ? 14 : bannerSlide;
            SpriteSheet.setClipRegion(graphics, 96, 35 - offset, 42, 14);
            SpriteSheet.drawImage(graphics, bannerImage, 96, 7, 0);
        }
        // At minute 39 or 84 the marquee restarts at the right edge, ready for minutes 40-44 and
        // 85-89.
        if (clockMinute == 39 || clockMinute == 84) {
            laDmg = 320;
        }
        if (((clockMinute > 39 && clockMinute < 45) || (clockMinute > 84 && clockMinute < 90)) && !scrollPassDone) {
            message = String.valueOf(getLabel(459)) + addedMinutes + getLabel(460);
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            fillGradientRect(graphics, 0, 22, 320, 15, 0, 1846243, 0);
            graphics.setColor(0);
            SpriteSheet.fillRect(graphics, 0, 21, 320, 1);
            SpriteSheet.fillRect(graphics, 0, 37, 320, 1);
            SpriteSheet.setClipRegion(graphics, 0, 22, 320, 15);
            // The value returned by print is used as the text width for the wrap test below.
            dragOffset = drawString(graphics, message, laDmg, 29, 2, 17, 0);
            // Scrolls 3 px per frame. Once the text has fully left the screen, bannerShown stops
            // it for the rest of that window.
            laDmg -= 3;
            if (laDmg + dragOffset < 0) {
                laDmg = 320;
                scrollPassDone = true;
            }
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        }
        graphics.setColor(0);
    }

    private static void drawStatusPanel() {
        // No status panel in matchKind 3.
        if (matchKind == 3) return;
        SpriteSheet.setClipRegion(graphics, 202, 198, 125, 37);
        SpriteSheet.drawImageAnchored(graphics, cursorImage, 226, 231, 0, 0);
        graphics.setColor(7730942);
        // Integer half of statusBarHeight, 15 for 31.
        SpriteSheet.fillRect(graphics, 227, 202, 84, statusBarHeight / 2);
        if (highlighted) graphics.setColor(12960964);
        else graphics.setColor(4608860);
        SpriteSheet.fillRect(graphics, 225, 231, 88, 3);
        SpriteSheet.fillRect(graphics, 311, 202, 2, 30);
        SpriteSheet.fillRect(graphics, 225, 202, 2, 30);
        SpriteSheet.fillRect(graphics, 227, 201, 84, 1);
        // Latches true once the primary actor passes posY 107. Nothing here clears it.
        if (!dimmed && GameState.home.posY > 107) dimmed = true;
        String statusText = emptyText;
        if (GameState.gameMode == 1 && GameState.subMode < 4 && matchKind != 6 && matchKind != 2) {
            // Capped at 99. Records are 6 bytes each and byte 2 is read, so goalRecords needs at
            // least 600 bytes.
            int cell = GameState.home.score + GameState.away.score - 1;
            if (cell > 99) cell = 99;
            statusText = scorerName(cell, goalRecords[cell * 6 + 2]);
        }
        // Status text over 13 characters is cut to fit the panel.
        if (statusText != null && statusText.length() > 13) statusText = truncateWithDots(statusText, 13);
        drawString(graphics, statusText, 265, 217, 2, 18, 0);
    }

    public static void setOverlayText(String text) {
        emptyText = text;
    }

    // draws one team's flag from the flag strip; the target is laid out in rotated coordinates
    private static void drawFlag(Graphics g, int team, int x, int y)
    {
        SpriteSheet.setClipRegion(g, x, y, 21, 14);
        // Each flag is a 14 px row of the strip, e.g. team 0 with y 226 gives spriteX 212. The
        // anchor then maps it onto the 240-wide rotated axis.
        int spriteX = y - (team + 1) * 14;
        int spriteY = x;
        int imageX = 240 - spriteX - flagStrip.getWidth();
        g.drawImage(flagStrip, imageX, spriteY, 0);
    }

    private static void drawButtonShadow(Graphics g, int x, int y, int k, int l) {
        // The shadow sits 7 px above the given y, with a 1 px bottom line and a 2 px right edge.
        y -= 7;
        SpriteSheet.setClipRegion(g, x, y, 23, 15);
        g.setColor(0);
        SpriteSheet.drawLine(g, x + 1, y + 14, x + 21, y + 14);
        SpriteSheet.fillRect(g, x + 21, y + 1, 2, 14);
    }

    private static void drawFramedFlag(Graphics g, int team, int x, int y) {
        SpriteSheet.setClipRegion(g, 0, 0, 320, 240);
        g.setColor(0);
        SpriteSheet.fillRect(g, x + 1, y + 1, 23, 16);
        SpriteSheet.drawRect(g, x - 1, y - 1, 22, 15);
        drawFlag(g, team, x, y);
    }

    private static void drawHighlight(Graphics g, int x, int y) {
        SpriteSheet.setClipRegion(g, x - 1, y - 1, 23, 16);
        g.setColor(0);
        SpriteSheet.drawRect(g, x - 1, y - 1, 22, 15);
        SpriteSheet.drawRect(g, x - 1, y - 1, 22, 15);
    }

    private static void drawOutlined(Graphics g, int x, int y, int color) {
        SpriteSheet.setClipRegion(g, x - 1, y - 1, 23, 16);
        g.setColor(color);
        SpriteSheet.drawRect(g, x - 1, y - 1, 22, 15);
    }

    private static void drawFlagPatch(Graphics g, int team, int j, int y)
    {
        SpriteSheet.setClipRegion(g, 0, y, 9, 7);
        SpriteSheet.drawImage(g, flagStrip, 0, y - (team + 1) * 7, 0);
    }

    private static void drawMatchFlag(int team, int x, int y)
    {
        drawHighlight(graphics, x, y);
        drawMatchFlagIcon(team, x, y, 0);
    }

    private static void drawMatchFlagIcon(int team, int x, int y, int flags)
    {
        // Bit 0x10 raises the icon by 7 px.
        if ((flags & 0x10) != 0)
            y -= 7;
        SpriteSheet.setClipRegion(graphics, x, y, 21, 14);
        // Icon rows are 14 px apart and team counts from 1, so team 1 selects the first row.
        SpriteSheet.drawImageAnchored(graphics, matchFlags, x, y + (team - 1) * 14 + matchFlags.getWidth(), 0, 0);
    }

    private static void buildMatchFlags()
    {
        // In matchKind 2 the images are left as previously built.
        if (matchKind == 2) {
            return;
        } else {
            matchFlags = Image.createImage(28, 21);
            flagGraphics = matchFlags.getGraphics();
            // Mode 0 uses card ids as team ids directly. Other modes map them through slotTeams.
            if (competitionType == 0) {
                drawFlag(flagGraphics, matchTeams[0], 0, 226);
                drawFlag(flagGraphics, matchTeams[1], 0, 212);
            } else {
                drawFlag(flagGraphics, slotTeams[matchTeams[0]], 0, 226);
                drawFlag(flagGraphics, slotTeams[matchTeams[1]], 0, 212);
            }
            arrowImage = Image.createImage(9, 14);
            flagGraphics = arrowImage.getGraphics();
            flagGraphics.setColor(3804419);
            SpriteSheet.setClipRegion(flagGraphics, 0, 0, 9, 14);
            SpriteSheet.fillRect(flagGraphics, 0, 0, 9, 14);
        }
        // flagGraphics now targets arrowImage, so the flag patches land there.
        if (competitionType == 0) {
            drawFlagPatch(flagGraphics, matchTeams[0], 0, 0);
            drawFlagPatch(flagGraphics, matchTeams[1], 0, 7);
        } else {
            drawFlagPatch(flagGraphics, slotTeams[matchTeams[0]], 0, 0);
            drawFlagPatch(flagGraphics, slotTeams[matchTeams[1]], 0, 7);
        }
    }

    // handles touches on the arrow buttons of a menu item, then draws the arrows
    private static void drawArrows(int x, int y, int half, int kind, int flag)
    {
        // A plain break leaves the switch and goes on to the left-arrow hit test, while break
        // touch skips straight to drawing. So kinds 1 and 3 test the left arrow, kind 4 only the
        // right, kinds 0/5/6 only up/down, and other kinds test nothing.
        touch:
        {
            // On screen 51 with touch disabled no hit test runs and the four pressed flags keep
            // their values from the previous call.
            if (screenId != 51 || !active)
            {
                graphics.setColor(0);
                int sizeX = 0;
                int sizeY = 0;
                int shiftY = 0;
                // Cleared on every handled call so an arrow shows pressed only while it is held
                // this frame.
                okKeyPressed = false;
                pressLatched = false;
                upArrowPressed = false;
                downArrowPressed = false;
                switch (kind)
                {
                case 0:
                case 5:
                case 6:
                {
                    // Screen 51 widens the hit box to 66 px and lifts the up box 4 px. Elsewhere
                    // the box is 22x22.
                    if (screenId == 51) {
                        sizeX += 44;
                        shiftY -= 4;
                    }
                    sizeX += 22;
                    sizeY += 22;
                    // The box is centred on x. The down box ends at y+half and the up box starts
                    // at y-half.
                    int okX = x - (sizeX >> 1);
                    int okY = y + half - 22;
                    int upY = shiftY + (y - half);
                    // Screen 114 grows the box by 20x10 and shifts it 10 px left and up, e.g.
                    // 42x32 instead of 22x22.
                    if (screenId == 114) {
                        sizeX += 20;
                        sizeY += 10;
                        okX -= 10;
                        okY -= 10;
                        upY -= 10;
                    }
                    // A press on the down box still goes on to test the up box, but a release on
                    // it ends touch handling.
                    if (isPressedIn(okX, okY, sizeX, sizeY)) {
                        if (screenId == 114) tapHandled = true;
                        pressLatched = true;
                        contentDirty = true;
                        repaintFrames = 2;
                    }
                    else if (isReleasedIn(okX, okY, sizeX, sizeY))
                    {
                        playSound(14);
                        contentDirty = true;
                        repaintFrames = 2;
                        downTapped = true;
                        break touch;
                    }
                    if (isPressedIn(okX, upY, sizeX, sizeY)) {
                        if (screenId == 114) tapConsumed = true;
                        okKeyPressed = true;
                        contentDirty = true;
                        repaintFrames = 2;
                        break touch;
                    }
                    if (isReleasedIn(okX, upY, sizeX, sizeY))
                    {
                        playSound(14);
                        contentDirty = true;
                        repaintFrames = 2;
                        upTapped = true;
                    }
                    break touch;
                }

                case 1:
                case 4:
                {
                    // The right box runs from x+half-11 to x+half+33. The left box mirrors it from
                    // x-half-33 to x-half+11.
                    int checkX = x + half - 11;
                    int rightY = (y - 2) - menuScroll + 5;
                    // Row height is arrowPadding+12, e.g. 22 when arrowPadding is 10.
                    int rowH = 22 + arrowPadding - 10;
                    if (isPressedIn(checkX, rightY, 44, rowH)) { contentDirty = true; repaintFrames = 2; downArrowPressed = true; }
                    else
                    if (isReleasedIn(checkX, rightY, 44, rowH))
                    {
                        if (matchKind != 6 && !trainingMatch && matchKind != 2)
                        {
                            if (screenId == 120 && (menuCursor == 3 || menuCursor == 4))
                                playSound(-1);
                            else
                                playSound(14);
                        } else
                        {
                            // The else branch is reached only when matchKind is 2 or 6 or
                            // trainingMatch is set, so special is always true here. The sound is then
                            // skipped only on screen 120 with parent set.
                            boolean special = ((matchKind != 2 && matchKind != 6 && !trainingMatch) ? 0 : 1) != 0;
                            if (screenId != 120 || !pausedInMatch || !special)
                                playSound(14);
                        }
                        contentDirty = true;
                        repaintFrames = 2;
                        rightTapped = true;
                        break touch;
                    }
                    if (kind != 4)
                        break;
                    break touch;
                }

                case 3:
                    break;

                default:
                    break touch;
                }
                int leftX = x - half - 33;
                int leftY = (y - 2) - menuScroll + 5;
                int leftH = 22 + arrowPadding - 10;
                if (isPressedIn(leftX, leftY, 44, leftH)) { upArrowPressed = true; contentDirty = true; repaintFrames = 2; }
                else
                if (isReleasedIn(leftX, leftY, 44, leftH))
                {
                    if (matchKind != 6 && !trainingMatch && matchKind != 2)
                    {
                        if (screenId == 120 && menuCursor == 3 || menuCursor == 4)
                            playSound(-1);
                        else
                            playSound(14);
                    } else
                    {
                        boolean special = ((matchKind != 2 && matchKind != 6 && !trainingMatch) ? 0 : 1) != 0;
                        if (screenId != 120 || !pausedInMatch || !special)
                            playSound(14);
                    }
                    contentDirty = true;
                    repaintFrames = 2;
                    leftTapped = true;
                }
            }
        }
        // With flag 0 Actor.flagD is used for every kind. Otherwise the kind picks the
        // actor, and the default keeps Actor.menuSprite's current animation.
        Actor actor;
        if (flag == 0)
        {
            actor = Actor.flagD;
            actor.setAnimation(32, false);
        } else
        {
            switch (kind)
            {
            case 0:
            case 5:
            case 6:
            case 7:
                actor = Actor.upDownArrow;
                actor.setAnimation(29, false);
                break;

            case 1:
                actor = Actor.sideArrow;
                actor.setAnimation(31, false);
                break;

            case 2:
                actor = Actor.iconSprite;
                actor.setAnimation(53, false);
                break;

            case 11:
                actor = Actor.flagB;
                actor.setAnimation(51, false);
                break;

            default:
                actor = Actor.menuSprite;
                break;
            }
        }
        // Kind 7 does not advance its frame, so both of its sprites stay on the current frame.
        if (kind != 7)
            actor.advanceFrame();
        // A pressed side is replaced by menuSprite frames 73 (left) and 74 (right). The left sprite
        // is drawn with its first flag set.
        if (kind == 1)
        {
            if (upArrowPressed)
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 73, 0, (x - half) - 20 + 4, y, 0, 0);
            else
                actor.spriteSheet.drawAt(graphics, x - half, y, true, false, actor.spriteId, 0);
            if (downArrowPressed)
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 74, 0, x + half, y, 0, 0);
            else
                actor.spriteSheet.drawAt(graphics, x + half, y, false, false, actor.spriteId, 0);
            return;
        }
        // Up uses frames 75/76 and down uses 77/78, unpressed/pressed. The down arrow is drawn 20
        // px above y+half. Kind 11 runs no hit test, so it shows the unpressed frames except on
        // screen 51 with touch disabled.
        if (kind == 0 || kind == 11)
        {
            if (okKeyPressed)
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 76, 0, x, y - half, 0, 0);
            else
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 75, 0, x, y - half, 0, 0);
            if (pressLatched)
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 78, 0, x, (y + half) - 20, 0, 0);
            else
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 77, 0, x, (y + half) - 20, 0, 0);
            return;
        }
        // Two sprites offset by 7 px sideways and 4 px vertically, the second with its second flag
        // set.
        if (kind == 7)
        {
            actor.spriteSheet.drawAt(graphics, x - 7, (y - half) - 4, false, false, actor.spriteId, 0);
            actor.spriteSheet.drawAt(graphics, x + 7, (y - half) + 4, false, true, actor.spriteId, 0);
            return;
        }
        if (kind == 2)
        {
            actor.spriteSheet.drawAt(graphics, x - half, y, false, false, actor.spriteId, 0);
            actor.spriteSheet.drawWithPalette(graphics, 54, actor.sequenceStep, x + half, y, 0, 0);
            drawString(graphics, "1", (x - half) + 5, y + 1, 2, 2, 0);
            drawString(graphics, "3", x + half + 6, y + 1, 2, 2, 0);
            return;
        }
        if (kind == 3 || kind == 4)
        {
            if (downArrowPressed)
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 74, 0, x + half, y, 0, 0);
            else
                actor.spriteSheet.drawAt(graphics, x + (kind == 3 ? -half : half), y, kind == 3, false, actor.spriteId, 0);
            return;
        }
        // Kind 5 draws at the top (y-half), kind 6 at the bottom, flagged.
        if (kind == 5 || kind == 6)
        {
            actor.spriteSheet.drawAt(graphics, x, y + (kind == 5 ? -half : half), false, kind != 5, actor.spriteId, 0);
            return;
        } else
        {
            return;
        }
    }

    private static void drawArrowsDefault(int x, int y, int half, int kind)
    {
        drawArrows(x, y, half, kind, 1);
    }


    private static void drawTeamSheets(int showing) {
        if (showing == 2) {
            return;
        }
        if (showing != 0) {
            int tick = 0;
            if (GameState.phaseTicks > 315 && GameState.phaseTicks < 588) {
                tick = GameState.phaseTicks - 301 - 14;
            } else if (showing == 1) {
                tick = GameState.phaseTicks - 14;
            }
            if (tick >= 24 && tick < 44) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                graphics.setColor(0xFFFFFF);
                SpriteSheet.fillRect(graphics, 0, 193, 320, 2);
                SpriteSheet.fillRect(graphics, 0, 219 + fontHeights[2], 320, 2);
                GameCanvas.fillGradientRect(graphics, 0, 195, 320, 24 + fontHeights[2], 0, 11383733, 0);
            } else if (GameState.phaseTicks > 9 && GameState.phaseTicks < 293 || GameState.phaseTicks > 311 && GameState.phaseTicks < 594) {
                SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
                graphics.setColor(0xFFFFFF);
                SpriteSheet.fillRect(graphics, 0, 193, 320, 2);
                SpriteSheet.fillRect(graphics, 0, 219, 320, 2);
                GameCanvas.fillGradientRect(graphics, 0, 195, 320, 24, 0, 11383733, 0);
            }
            if ((GameState.phaseTicks > 9) && (GameState.phaseTicks < 301)) {
                GameCanvas.drawSlideLine(53, 207, 0, 3, 272);
            }
            if (GameState.phaseTicks - 301 == 0) {
                GameCanvas.resetAnimation();
            }
            if (GameState.phaseTicks > 311) {
                GameCanvas.drawSlideLine(53, 207, 0, 3, 272);
            }
        }
        // Outside the first showing window, drawing continues only during the second-half window
        // (ticks 316..587), which switches to the other team through showing = 2.
        if (((GameState.phaseTicks < 14) || (GameState.phaseTicks > 287)) && (showing != 0)) {
            if (GameState.phaseTicks <= 315 || GameState.phaseTicks >= 588) {
                return;
            }
            showing = 2;
        }
        if (showing == 0) {
            if (GameState.phaseTicks >= 18 && GameState.phaseTicks < 90) {
                GameCanvas.fillGradientRect(graphics, 0, 86, 320, 90, 0xFFFFFF, 11383733, 0);
                graphics.setColor(0xFFFFFF);
                SpriteSheet.fillRect(graphics, 0, 84, 320, 2);
                SpriteSheet.fillRect(graphics, 0, 176, 320, 2);
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 55, 0, 160, 130, 0, 0);
                int homeNameWidth = GameCanvas.drawString(graphics, loadedTeamNames[GameState.homeTeamId].toUpperCase(), 27, 125, 2, 1, 0);
                GameCanvas.drawMatchFlag(GameState.homeTeamId, homeNameWidth + 27 + 7, 124);
                int awayNameWidth = GameCanvas.drawString(graphics, loadedTeamNames[GameState.awayTeamId].toUpperCase(), 293, 125, 2, 4, 0);
                GameCanvas.drawMatchFlag(GameState.awayTeamId, 293 - awayNameWidth - 21 - 7, 124);
                return;
            }
            if (GameState.phaseTicks == 90) {
                GameCanvas.resetAnimation();
                return;
            }
            if (GameState.phaseTicks > 90 && overlayFrame > 6 && overlayFrame < 75) {
                int scrollFrame = overlayFrame - 4;
                int lineCount = GameCanvas.countLines(hintText = GameCanvas.wrapText(hintText, 50, 295));
                byte lineStep = fontHeights[2];
                // frames spent on each scrolled line
                int framesPerLine = 62 / (lineCount - 2 == 0 ? 1 : lineCount - 2);
                SpriteSheet.setClipRegion(graphics, 0, 183, 320, bandInset + 1 + 8);
                graphics.setColor(0);
                SpriteSheet.fillRect(graphics, 0, 182, 320, 2);
                SpriteSheet.fillRect(graphics, 0, 184 + bandInset + 1, 320, 2);
                GameCanvas.fillGradientRect(graphics, 0, 184, 320, bandInset + 1, 0, 1846243, 1);
                activeFrames = 188;
                // The text holds still for 10 frames. After that, each framesPerLine-frame period slides it
                // up one pixel per frame for lineStep frames and then holds. With lineStep 12, framesPerLine 20
                // and scrollFrame 35, this is 5 + 12 = 17 pixels.
                GameCanvas.drawTextLines(hintText, 50,
                        188 - (scrollFrame <= 10 ? 0
                        : (scrollFrame - 10) % framesPerLine < lineStep ? (scrollFrame - 10) % framesPerLine + (scrollFrame - 10) / framesPerLine * lineStep : (scrollFrame - 10) / framesPerLine * lineStep + lineStep), lineStep, 1,
                        0, 3, false, true);
                GameCanvas.drawHighlight(5, 187 - charIndex + 20, 0);
            }
            return;
        }
        // Team index; userAtHome reverses which team each showing uses.
        int team = userAtHome ? showing - 1 : 2 - showing;
        int sheetTick;
        // sheetTick counts ticks since this team's sheet started. 0-11 shows the name, 12-23 the level,
        // 24-43 and 44-63 the two tiers, and from 64 on the formation.
        if ((sheetTick = showing == 1 ? GameState.phaseTicks - 14 : GameState.phaseTicks - 301 - 14) != 1 && sheetTick == 64) {
            GameCanvas.drawPitchLines(1, 49, 35, 222, 150);
        }
        if (sheetTick < 64) {
            int sheetX = 160 - teamSheetInsetX;
            int sheetY = 38 - teamSheetInsetY;
            int sheetWidth = teamSheetWidth;
            GameCanvas.drawBevelBox(sheetX, sheetY, sheetWidth, 176, 4, 0xFFFFFF, false);
            GameCanvas.fillGradientRect(graphics, 160 - teamSheetInsetX + 1, 38 - teamSheetInsetY + 3, teamSheetWidth + 3, 177, 0, 11383733, 0);
            int rowY = 38;
            GameCanvas.drawMatchFlag(team, 100, 15);
            GameCanvas.drawString(graphics, loadedTeamNames[team], 172, 17, 2, 2, 0);
            for (int i = 0; i < 11; ++i) {
                Unit player = GameState.teams[team].units[i];
                String string = GameCanvas.getLabel(223 + player.role) + GameCanvas.getLabel(442) + GameCanvas.truncateWithDots(playerNames[team][i], 13);
                GameCanvas.drawString(graphics, string, 105, rowY - 5, 2, 1, 0);
                rowY += 13;
            }
        } else {
            GameCanvas.setViewBounds(-13, 55, 260, 170, 0, true);
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            GameCanvas.drawPitchLines(1, 49, 35, 222, 150);
        }
        // Centres the text vertically in the bar at y 207, using half of the height minus the
        // ascent.
        int barTextY = 207 - (fontHeights[2] - ascents[2] >> 1);
        if (sheetTick >= 0 && sheetTick < 12) {
            GameCanvas.drawString(graphics, loadedTeamNames[team], 73, barTextY, 2, 1, 0);
        } else if (sheetTick >= 12 && sheetTick < 24) {
            GameCanvas.drawString(graphics, GameCanvas.getLabel(218) + ": " + formationNames[team], 73, barTextY, 2, 1, 0);
        } else if (sheetTick >= 24 && sheetTick < 44) {
            GameCanvas.drawString(graphics, GameCanvas.getLabel(112) + ": ", 73, barTextY, 2, 1, 0);
            GameCanvas.drawString(graphics, GameCanvas.getLabel(105 + GameCanvas.tierOf(teamAttributes[team][6], 6)),
                    88 + GameCanvas.measureText(GameCanvas.getLabel(112) + ": ", 2), barTextY, 2, 1, 0);
        } else if (sheetTick >= 44 && sheetTick < 64) {
            GameCanvas.drawString(graphics, GameCanvas.getLabel(109 + GameCanvas.tierOf(teamAttributes[team][7], 7)), 73, barTextY, 2, 1, 0);
        }
        if (sheetTick >= 64) {
            GameCanvas.fillGradientRect(graphics, 0, 7, 320, 15, 0, 5329233, 0);
            GameCanvas.drawMatchFlag(team, 60, 8);
            graphics.setColor(0);
            SpriteSheet.fillRect(graphics, 0, 7, 320, 2);
            SpriteSheet.fillRect(graphics, 0, 22, 320, 2);
            GameCanvas.drawString(graphics, loadedTeamNames[team], 90, 10, 2, 1, 0);
            GameCanvas.drawString(graphics, formationNames[team], 215, 10, 2, 4, 0);
            for (int i = 0; i < 11; ++i) {
                Unit player = GameState.teams[team].units[i];
                // Rows are halved around -16, so row 0 becomes -8 and depth becomes 256.
                int row = -16 + (player.placeX + 16) / 2;
                // One more player is revealed every 19 ticks after tick 64; i <= revealed keeps the
                // earlier ones on screen, and the newest one blinks with a 10-tick period.
                int revealed = sheetTick < 64 ? -1 : (sheetTick - 64) / 19;
                int column = player.placeY << 5;
                int depth = -(row << 5);
                // project the formation position onto the perspective pitch
                int viewDepth = screenState != 4 ? depth : 528 - depth;
                // Maps a depth of 0..528 onto the pitch height (viewDepth * height / 528); with height
                // 100 and viewDepth 264 this gives 50.
                int depthY = (viewDepth * (pitchBottom - pitchTop) << 1) / 1056;
                // The row width is interpolated linearly between nameCursorPos at the top and idleTicks at depth
                // depthY, and the column is scaled by that width over 336 (the "<< 1 ... / 672").
                int columnX = (column * ((idleTicks * depthY + nameCursorPos * (pitchBottom - pitchTop - depthY)) / (pitchBottom - pitchTop)) << 1) / 672;
                formationX = (columnX >> 1) + (anchorY >> 1) + anchorX;
                formationY = pitchTop + depthY;
                if (i <= revealed) {
                    int roleIconY = formationY - 16;
                    if (player.role == 0) {
                        roleIconY -= 5;
                    }
                    // The x position is mirrored across the 320-pixel screen and offset by the
                    // 41-pixel icon width.
                    GameCanvas.drawRoleIcon(320 - (formationX + 41), roleIconY, player.role, revealed == i && (team == 0 ? GameState.phaseTicks % 10 < 5 : (GameState.phaseTicks - 301) % 10 < 5));
                    GameCanvas.drawString(graphics, GameCanvas.truncateWithDots(playerNames[team][i], 7), 320 - (formationX + 41), roleIconY + 8, 2, 2, 0);
                }
                if (revealed == i) {
                    GameCanvas.drawString(graphics, GameCanvas.getLabel(223 + player.role) + GameCanvas.getLabel(442) + playerNames[team][i],
                            73, barTextY, 2, 1, 0);
                }
            }
        }
        if (GameState.gameMode - 11 > 0 && sheetTick < 287) {
            GameCanvas.drawMatchFlag(team, 49, barTextY - 3);
            SpriteSheet.setClipRegion(graphics, 49, barTextY - 4, 22, 15);
            graphics.setColor(0);
            GameCanvas.drawHighlight(5, 195 - charIndex + 20, 0);
        }
    }

    /**
     * Screen state 2 uses animation 25 plus the role. Otherwise roles 0..3 use 25..28 when
     * highlighted and 21..24 when not.
     */
    private static void drawRoleIcon(int x, int y, int role, boolean selected) {
        Actor sprite;
        if (screenState == 2) {
            sprite = Actor.menuSprite;
            sprite.setAnimation(role + 25, true);
            if (role == 0) {
                y += 3;
            }
        } else {
            sprite = Actor.menuSprite;
            if (role == 0) {
                sprite.setAnimation(selected ? 25 : 21, false);
            } else if (role == 1) {
                sprite.setAnimation(selected ? 26 : 22, false);
            } else if (role == 2) {
                sprite.setAnimation(selected ? 27 : 23, false);
            } else {
                sprite.setAnimation(selected ? 28 : 24, false);
            }
        }
        // In screen state 2 the highlighted icon animates only on screen 51, and only during two
        // ticks of every four.
        if (selected && (screenState != 2 || menuCursor % 4 > 1 && screenId == 51)) {
            sprite.advanceFrame();
        }
        sprite.spriteSheet.drawAt(graphics, x, y, false, false, sprite.spriteId, 0);
    }

    private static void drawPitchLines(int n, int n2, int n3, int n4, int n5) {
        graphics.setColor(0xFFFFFF);
        GameCanvas.drawBorderedBox(49, 35, 222, 150);
        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 41, 0, 18, 6, 0, 0);
        GameCanvas.drawBorderedBox(94, 35, 132, 60);
        GameCanvas.drawBorderedBox(133, 35, 54, 18);
        SpriteSheet.drawArc(graphics, 136, 86, 50, 22, 0, -180);
        SpriteSheet.drawArc(graphics, 130, 158, 60, 54, 0, 180);
    }

    /**
     * Two nested rectangles give a 2-pixel outline.
     */
    private static void drawBorderedBox(int x, int y, int width, int height) {
        SpriteSheet.drawRect(graphics, x, y, width, height);
        SpriteSheet.drawRect(graphics, x + 1, y + 1, width - 2, height - 2);
    }

    private static int drawString(Graphics graphics, String string, int x, int y, int fontId, int anchor, int palette) {
        if (string == null) {
            return 0;
        }
        // Resets the clip to the whole screen, because earlier drawing may leave a narrower clip
        // set.
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        return GameCanvas.drawMarkupString(graphics, string, 0, string.length(), x, y, anchor, fontId, palette);
    }

    private static int drawStyledString(Graphics graphics, String string, int x, int y, int n3, int anchor, int palette, int n6) {
        if (string == null) {
            return 0;
        }
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        int n7 = string.length();
        int n8 = 0;
        int n9 = 2;
        int n10 = palette;
        if (n9 == 0) {
            n10 = 0;
        }
        // This variant always uses font 2.
        SpriteSheet font = SpriteSheet.instances[n9 + 19];
        font.setPalette(n10);
        byte by = fontHeights[n9];
        int n11 = fontHeights[n9] - ascents[n9];
        int n12;
        drawnTextWidth = n12 = GameCanvas.measureText(string, n9);
        if ((anchor & 4) != 0) {
            x -= n12;
        } else if ((anchor & 2) != 0) {
            x -= n12 >> 1;
        }
        if ((anchor & 8) != 0) {
            y -= by;
        } else if ((anchor & 0x10) != 0) {
            y -= n11 >> 1;
        }
        int n13 = 0;
        for (int i = 0; i < n7; ++i) {
            char c = string.charAt(i);
            if (c != '~' && c != '|') {
                // '!' toggles between the default and the given palette
                if (c == '!') {
                    // An odd count of '!' switches to palette n8 (0) and an even count switches
                    // back to n10, the given palette.
                    if (++n13 % 2 == 1) {
                        font.setPalette(n8);
                    } else {
                        font.setPalette(n10);
                    }
                    continue;
                }
                int n14 = GameCanvas.glyphIndex(c);
                if (n14 != -1) {
                    int n15 = GameCanvas.glyphAdvance(font, n14) + charAdvance[n9];
                    if (!clipToWindow || x > softKeyLabel && x + n15 < laDmg) {
                        if (x + n15 < 320 && x > 0 && y > 0 && y + by < 240 && x > 0) {
                            font.drawPart(graphics, n14, x, y, 0, 0, 0);
                        }
                    }
                    x += n15;
                    continue;
                }
                x += 4 + charAdvance[n9];
                continue;
            }
            if (c == '|') {
                if (!clipToWindow || x - 3 > softKeyLabel && x - 3 + 6 < laDmg) {
                    GameCanvas.drawCrosshair(x - 2, y + 2, 16753664, 16740608);
                }
                continue;
            }
            boolean bl = c == '~';
            int n14 = bl ? 13 : 33;
            int n15 = bl ? 0 : 3;
            Actor.iconSprite.spriteSheet.drawSequence(graphics, n14, 0, x + 2 + n15, y + (bl ? 9 : 2), 0, 0, 0);
        }
        return drawnTextWidth;
    }

    /**
     * Counts lines separated by '^'; a string without one counts as one line.
     */
    private static int countLines(String string) {
        int lines = 1;
        int pos = -1;
        while ((pos = string.indexOf(94, pos + 1)) > 0) {
            ++lines;
        }
        return lines;
    }

    private static void drawMessageScreen(int labelId, boolean bl) {
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        graphics.setColor(0x515151);
        if (screenState != 9 && GameState.softKeysVisible) {
            SpriteSheet.fillRect(graphics, 0, 0, 320, 24);
            SpriteSheet.fillRect(graphics, 0, 216, 320, 24);
        }
        if (labelId != -1) {
            // Labels 100, 101, 221 and 347 are drawn in the bottom bar at y 233. Any other label
            // is placed at y 233 or y 120 depending on the label.
            if (labelId == 100 || labelId == 101 || labelId == 221 || labelId == 347) {
                drawnTop = true;
                if (labelId == 100 || labelId == 101) {
                    if (exitButtonPressed && actionTriggered) {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 16, 0, 3, 215, 0, 0);
                    } else {
                        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 15, 0, 3, 215, 0, 0);
                    }
                }
                int labelX = 53;
                if (labelId == 221) {
                    labelX = 160;
                }
                if (labelId == 347) {
                    labelX += 40;
                }
                // Screen state 2 shifts the bottom label 65 pixels to the right.
                if (screenState == 2) {
                    labelX += 65;
                }
                GameCanvas.drawString(graphics, GameCanvas.getLabel(labelId), labelX, 233, 2, 10, 0);
            } else {
                confirming = true;
                if (labelId == 347) {
                    GameCanvas.drawString(graphics, GameCanvas.getLabel(labelId), 160, 120, 2, 10, 0);
                } else {
                    GameCanvas.drawString(graphics, GameCanvas.getLabel(labelId), 8, 233, 2, 9, 0);
                }
            }
        }
        if (GameState.softKeysVisible) {
            confirming = true;
            if (okKeyPressed) {
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 16, 0, 273 - 56, 215, 0, 0);
            } else {
                Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 15, 0, 273 - 56, 215, 0, 0);
            }
            GameCanvas.drawString(graphics, GameCanvas.getLabel(432), 267, 233, 2, 10, 0);
        }
        if (screenState != 9) {
            GameCanvas.drawString(graphics, GameCanvas.getLabel(347), 160, pressLabelY, 2, 2, 0);
        }
    }

    private static void updateMessagePanel() {
        if (GameState.gameMode == 11 || GameState.gameMode == 16) {
            GameCanvas.drawMessageScreen(-1, true);
        } else if (GameState.gameMode == 12) {
            GameCanvas.drawMessageScreen(-1, false);
        }
    }

    private static void drawPendingOptions() {
        if (GameState.overlayState == 0) {
            int[] labelIds = new int[]{0, 0, 0, 0};
            int count = 0;
            switch (GameState.eventType) {
                case 5:
                    if (GameState.isPlayerControlled()) {
                        ++count;
                        labelIds[0] = 288;
                        ++count;
                        labelIds[1] = 289;
                    }
                    break;
                case 6:
                    ++count;
                    labelIds[0] = 298;
                    ++count;
                    labelIds[1] = 299;
                    if (GameState.isPlayerControlled()) {
                        ++count;
                        labelIds[2] = 293;
                        break;
                    }
                    // The pending player is shown once and then cleared, so it is not shown again
                    // on the next frame.
                    if (GameState.pendingPlayer != -1) {
                        GameCanvas.showPlayer(GameState.current.units[GameState.pendingPlayer]);
                        GameState.pendingPlayer = -1;
                    }
                    break;
                case 9:
                    ++count;
                    labelIds[0] = 294;
                    ++count;
                    labelIds[1] = 292;
                    break;
                default:
                    break;
            }
            if (count > 0) {
                // The header sits one row above the list, and the list ends at y 197. With two
                // options, the header is at 177 and the items at 187 and 197.
                GameCanvas.drawString(graphics, GameCanvas.getLabel(250), 5, 207 - (count + 1) * 10, 2, 1, 0);
                for (int i = 0; i < count; ++i) {
                    GameCanvas.drawString(graphics, GameCanvas.getLabel(labelIds[i]), 5, 207 + (i - count) * 10, 2, 1, 0);
                }
            }
        }
    }

    private static String truncateWithDots(String string, int maxLength) {
        if (string.length() <= maxLength) {
            return string;
        }
        // The result is exactly maxLength characters long, for example "GOALKEEPERS" with 7
        // becomes "GOALKE.". maxLength must be at least 1 whenever the string is longer.
        return string.substring(0, maxLength - 1) + ".";
    }

    private static int drawMarkupString(Graphics graphics, String string, int start, int end, int x, int y, int anchor, int fontId, int n7) {
        if (fontId == 0) {
            n7 = 0;
        }
        SpriteSheet font = SpriteSheet.instances[fontId + 19];
        font.setPalette(n7);
        int height = fontHeights[fontId];
        int n9 = fontHeights[fontId] - ascents[fontId];
        // n7 is reused. It holds the palette first, then the measured width, then the loop index.
        // Font 0 always uses palette 0.
        drawnTextWidth = n7 = GameCanvas.measureText(string, fontId);
        // Flag 4 right-aligns and flag 2 centres horizontally. Flag 8 lifts the text by the full
        // height and flag 0x10 centres it by half the height minus the ascent.
        if ((anchor & 4) != 0) {
            x -= n7;
        } else if ((anchor & 2) != 0) {
            x -= n7 >> 1;
        }
        if ((anchor & 8) != 0) {
            y -= height;
        } else if ((anchor & 0x10) != 0) {
            y -= n9 >> 1;
        }
        for (n7 = 0; n7 < end; ++n7) {
            int advance;
            int glyph;
            char c = string.charAt(n7);
            // '$' draws module 0 of sheet 17 and advances 17 pixels.
            if (c == 36) {
                SpriteSheet.instances[17].drawPart(graphics, 0, x + 7, y + 7, 0, 0, 0);
                x += 17;
                continue;
            }
            // '|' draws a crosshair and '~' draws an icon, and neither advances the pen.
            if (c == 126 || c == 124) {
                if (c == 124) {
                    if (!clipToWindow || x - 3 > softKeyLabel && x - 3 + 6 < laDmg) {
                        GameCanvas.drawCrosshair(x - 2, y + 2, 16753664, 16740608);
                    }
                    continue;
                }
                boolean bl = c == 126;
                glyph = bl ? 13 : 33;
                advance = bl ? 0 : 3;
                Actor.iconSprite.spriteSheet.drawSequence(graphics, glyph, 0, x + 2 + advance, y + (bl ? 9 : 2), 0, 0, 0);
                continue;
            }
            glyph = GameCanvas.glyphIndex(c);
            if (glyph == -1) {
                x += 4 + charAdvance[fontId];
                continue;
            }
            advance = GameCanvas.glyphAdvance(font, glyph) + charAdvance[fontId];
            // When clipToWindow is set, a glyph is drawn only if it lies strictly inside
            // clipLeft..clipRight. In every case it must also fit inside the 320x240 screen. The
            // pen advances whether or not the glyph is drawn.
            if (!clipToWindow || x > softKeyLabel && x + advance < laDmg) {
                if (x + advance < 320 && x > 0 && y > 0 && y + height < 240 && x > 0) {
                    font.drawPart(graphics, glyph, x, y, 0, 0, 0);
                }
            }
            x += advance;
        }
        return drawnTextWidth;
    }

    /**
     * Letters and digits map through their base offsets, and anything else is looked up in the
     * table string. The result is -1 when the character has no glyph.
     */
    private static int glyphIndex(char c) {
        int glyph;
        if (c >= 'A' && c <= 'Z') {
            glyph = c - 65 + upperGlyphBase;
        } else if (c >= 'a' && c <= 'z') {
            glyph = c - 97 + lowerGlyphBase;
        } else if (c >= '0' && c <= '9') {
            glyph = c - 48 + digitGlyphBase;
        } else {
            String string = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&$$\u20ac\u00a3";
            glyph = string.indexOf(c);
        }
        return glyph;
    }

    private static int measureText(String string, int fontId) {
        int glyph;
        int width = 0;
        int length = string.length();
        SpriteSheet font = SpriteSheet.instances[fontId + 19];
        for (int i = 0; i < length; ++i) {
            char c = string.charAt(i);
            glyph = GameCanvas.glyphIndex(c);
            if (glyph == -1) {
                // Characters with no glyph take 4 pixels plus spacing, the same as in the drawing
                // loops.
                width += 4 + charAdvance[fontId];
                continue;
            }
            width += GameCanvas.glyphAdvance(font, glyph) + charAdvance[fontId];
        }
        // The spacing after the last glyph is excluded. Advances of 5 and 6 with spacing 1 give 6
        // + 7 - 1 = 12. An empty string yields -charAdvance[fontId].
        return width - charAdvance[fontId];
    }

    private static int glyphAdvance(SpriteSheet font, int glyph) {
        // partExtra stores four values per glyph, and the third of them is the horizontal advance.
        return font.partExtra[glyph * 4 + 2];
    }

    /**
     * The replay records a frame only in screen state 4, during phase 0, event 11, or the first 14
     * ticks of phase 1 with event 0; any other frame is not recorded.
     */
    private static boolean isRecordingOff() {
        if (screenState == 4) {
            if (GameState.gameMode == 0 || GameState.eventType == 11) {
                return false;
            }
            if (GameState.gameMode == 1 && GameState.eventType == 0 && GameState.phaseTicks <= 14) {
                return false;
            }
        }
        return true;
    }

    // queues one sprite draw command as four packed shorts
    public static void queueSprite(int sheet, int x, int y, boolean flipX, boolean flipY, int spriteId, int palette) {
        if (!GameCanvas.isRecordingOff()) {
            // Packs the command into four shorts: the first holds sheet in the high byte and
            // palette in the low byte, so palette must stay within 0..255 for sheet to be
            // recoverable (3 and 10 give 778); the next two carry the flip flag in bit 0 (x 100
            // with flipX gives 201). Commands are queued only while isRecordingOff() is false.
            frameRecord[frameRecordLength++] = (short)((sheet << 8) + palette);
            frameRecord[frameRecordLength++] = (short)((x << 1) + (flipX ? 1 : 0));
            frameRecord[frameRecordLength++] = (short)((y << 1) + (flipY ? 1 : 0));
            frameRecord[frameRecordLength++] = (short)spriteId;
        }
    }


    private static void loadTeam(int slot, int teamId, final int kit) {
        clearPlayerRecords(slot);
        // 14-byte team record: name offset (2), name length (1), three skipped bytes, four packed
        // bytes, formation (1), and three info bytes.
        int offset = 92 + teamId * 14;
        // teamDb is loaded on first use, before any offset into it is read.
        if (GameCanvas.teamDb == null) {
            loadTeamDb();
        }
        final short nameOffset = readShort(GameCanvas.teamDb, offset);
        offset += 2;
        final byte nameLength = GameCanvas.teamDb[offset++];
        GameCanvas.loadedTeamNames[slot] = readName(nameOffset, nameLength);
        offset += 3;
        // Each of the next four bytes packs two 4-bit values
        final int packed1 = GameCanvas.teamDb[offset++] & 0xFF;
        final int high1 = packed1 >> 4;
        final int low1 = packed1 & 0xF;
        final int packed2 = GameCanvas.teamDb[offset++] & 0xFF;
        final int high2 = packed2 >> 4;
        final int low2 = packed2 & 0xF;
        final int packed3 = GameCanvas.teamDb[offset++] & 0xFF;
        final int high3 = packed3 >> 4;
        final int low3 = packed3 & 0xF;
        final int packed4 = GameCanvas.teamDb[offset++] & 0xFF;
        final int high4 = packed4 >> 4;
        final int low4 = packed4 & 0xF;
        if (slot == 0) {
            GameCanvas.formationIndex = GameCanvas.teamDb[offset++];
            GameState.home.setFormation(GameCanvas.formationIndex);
        }
        else {
            GameCanvas.awayFormation = GameCanvas.teamDb[offset++];
            GameState.away.setFormation(GameCanvas.awayFormation);
        }
        if (kit == 0) {
            GameCanvas.kitColors[slot] = (byte)high1;
            SpriteSheet.buildPaletteRow(slot, 19, high1, high2, high3, 19, 19, false, GameCanvas.kitAccents == 1, high4, 0);
        }
        else {
            GameCanvas.kitColors[slot] = (byte)low1;
            SpriteSheet.buildPaletteRow(slot, 19, low1, low2, low3, 19, 19, false, GameCanvas.kitAccents == 1, low4, 0);
        }
        // 16 cards per slot, 13 bytes of state each; source records are 7 bytes long
        for (int i = 0; i < 16; ++i) {
            final int cardBase = slot * 208 + i * 13;
            // 7-byte card record. Bytes 0-1 hold the text offset. In byte 2 the high nibble is the
            // text length and the low nibble goes to state 7. Byte 3 holds four 2-bit sides, byte
            // 4 two more sides plus a low nibble, byte 5 the style, and byte 6 the flags.
            final int recordPos = 1380 + ((teamId << 4) + i) * 7;
            final short textOffset = readShort(GameCanvas.teamDb, recordPos);
            final int lengthByte = GameCanvas.teamDb[recordPos + 2] & 0xFF;
            int textLength = lengthByte >> 4;
            // A zero length nibble means 16 characters, since a nibble only reaches 15.
            if (textLength == 0) {
                textLength = 16;
            }
            GameCanvas.playerNames[slot][i] = readName(textOffset, textLength);
            final byte sides = GameCanvas.teamDb[recordPos + 3];
            // Each 2-bit field is stored inverted: raw 0 becomes 3 and raw 3 becomes 0.
            GameCanvas.playerRecords[cardBase + 2] = (byte)(3 - (sides >> 6 & 0x3));
            GameCanvas.playerRecords[cardBase + 3] = (byte)(3 - (sides >> 4 & 0x3));
            GameCanvas.playerRecords[cardBase + 1] = (byte)(3 - (sides >> 2 & 0x3));
            GameCanvas.playerRecords[cardBase] = (byte)(3 - (sides & 0x3));
            final byte extra = GameCanvas.teamDb[recordPos + 4];
            GameCanvas.playerRecords[cardBase + 12] = (byte)(extra & 0xF);
            GameCanvas.playerRecords[cardBase + 10] = (byte)(3 - (extra >> 6 & 0x3));
            GameCanvas.playerRecords[cardBase + 11] = (byte)(3 - (extra >> 4 & 0x3));
            GameCanvas.playerRecords[cardBase + 7] = (byte)(lengthByte & 0xF);
            final byte styleHigh = (byte)(GameCanvas.teamDb[recordPos + 5] >> 6 & 0x3);
            final byte styleMid = (byte)(GameCanvas.teamDb[recordPos + 5] >> 2 & 0x3);
            final byte styleLow = (byte)(GameCanvas.teamDb[recordPos + 5] & 0x3);
            GameCanvas.playerRecords[cardBase + 9] = (byte)(styleHigh << 6 | styleMid << 4 | styleLow << 2);
            final byte styleByte = GameCanvas.teamDb[recordPos + 5];
            if (GameCanvas.screenId == 103 || GameCanvas.screenId == 110 || GameCanvas.screenId == 104) {
                rollPlayerState(slot, i);
            }
            GameCanvas.playerRecords[cardBase + 5] = (byte)(styleByte & 0xF);
            GameCanvas.playerRecords[cardBase + 6] = GameCanvas.teamDb[recordPos + 6];
            GameCanvas.playerRecords[cardBase + 8] = (byte)i;
        }
        final byte info1 = GameCanvas.teamDb[offset++];
        GameCanvas.teamAttributes[slot][0] = (byte)(3 - (info1 >> 6 & 0x3));
        GameCanvas.teamAttributes[slot][1] = (byte)(3 - (info1 >> 4 & 0x3));
        GameCanvas.teamAttributes[slot][2] = (byte)(3 - (info1 >> 2 & 0x3));
        GameCanvas.teamAttributes[slot][3] = (byte)(3 - (info1 & 0x3));
        final byte info2 = GameCanvas.teamDb[offset++];
        // Unlike info1, bits 4-5 go to index 4 and bits 6-7 to index 5.
        GameCanvas.teamAttributes[slot][4] = (byte)(3 - (info2 >> 4 & 0x3));
        GameCanvas.teamAttributes[slot][5] = (byte)(3 - (info2 >> 6 & 0x3));
        final byte info3 = GameCanvas.teamDb[offset];
        // The last two fields are plain nibbles, not inverted.
        GameCanvas.teamAttributes[slot][6] = (byte)(info3 >> 4 & 0xF);
        GameCanvas.teamAttributes[slot][7] = (byte)(info3 & 0xF);
        int uniqueCount = 0;
        // Distinct palette combinations already built for this slot
        final byte[][] combos = new byte[22][4];
        for (int j = 0; j < 16; ++j) {
            final int cardBase = slot * 208 + j * 13;
            final int style = GameCanvas.playerRecords[cardBase + 9] & 0xFF;
            final byte pattern = (byte)(style >> 2 & 0x3);
            final byte primary = (byte)((style >> 6 & 0x3) + 12);
            final byte secondaryRaw = (byte)((style >> 4 & 0x3) + 15);
            // Pattern 2 uses the primary colour for both parts.
            final byte secondary = (pattern == 2) ? primary : secondaryRaw;
            // Flag priority: 0x20, then 0x10, 0x02, 0x04, then a zero in byte 0.
            int marker = 0;
            if ((GameCanvas.playerRecords[cardBase + 6] & 0x20) != 0x0) {
                marker = 5;
            }
            else if ((GameCanvas.playerRecords[cardBase + 6] & 0x10) != 0x0) {
                marker = 4;
            }
            else if ((GameCanvas.playerRecords[cardBase + 6] & 0x2) != 0x0) {
                marker = 3;
            }
            else if ((GameCanvas.playerRecords[cardBase + 6] & 0x4) != 0x0) {
                marker = 2;
            }
            else if (GameCanvas.playerRecords[cardBase] == 0) {
                marker = 1;
            }
            // The first card also builds row slot+2.
            if (j == 0) {
                SpriteSheet.buildPaletteRow(slot + 2, 6, 6, 6, 6, primary, secondary, pattern == 1, GameCanvas.kitAccents == 1, high4, marker);
            }
            boolean found = false;
            // Reuses an earlier palette row when secondary, primary, marker and pattern all match.
            // Byte 9 then stops holding style bits and holds the row index.
            for (int k = 1; k < uniqueCount; ++k) {
                if (combos[k][0] == secondary && combos[k][1] == primary && combos[k][2] == marker && combos[k][3] == pattern) {
                    found = true;
                    GameCanvas.playerRecords[cardBase + 9] = (byte)(6 + slot * 22 + k);
                    break;
                }
            }
            if (!found) {
                combos[uniqueCount][0] = secondary;
                combos[uniqueCount][1] = primary;
                combos[uniqueCount][2] = (byte)marker;
                combos[uniqueCount][3] = pattern;
                final boolean accents = GameCanvas.kitAccents == 1;
                if (kit == 0) {
                    SpriteSheet.buildPaletteRow(6 + slot * 22 + uniqueCount, 19, high1, high2, high3, primary, secondary, pattern == 1, accents, high4, marker);
                }
                else {
                    SpriteSheet.buildPaletteRow(6 + slot * 22 + uniqueCount, 19, low1, low2, low3, primary, secondary, pattern == 1, accents, low4, marker);
                }
                // Rows for slot s run from 6 + s*22. Sixteen cards need at most 16 of the 22.
                GameCanvas.playerRecords[cardBase + 9] = (byte)(6 + slot * 22 + uniqueCount);
                ++uniqueCount;
            }
        }
        collectGarbage();
    }
    private static int findRowWithType(final int levelIndex) {
        for (int i = 10; i >= 0; --i) {
            final int rowBase = 1380 + ((levelIndex << 4) + i) * 7;
            // Checks the low nibble of record byte 4, the value later kept in state 12. The scan
            // goes from card 10 down to 0 and returns the highest match, or 8 when none match.
            final int typePos = rowBase + 2 + 2;
            if ((byte)(GameCanvas.teamDb[typePos] & 0xF) == 4) {
                return i;
            }
        }
        return 8;
    }
    private static void rollPlayerState(final int slot, final int card) {
        final int cardBase = slot * 208 + card * 13;
        // Rolls up to 50 give 1, 51 to 70 give 0, and anything higher gives 2.
        final int roll = randomRange(1, 100);
        if (roll <= 50) {
            GameCanvas.playerRecords[cardBase + 4] = 1;
        }
        else if (roll <= 70) {
            GameCanvas.playerRecords[cardBase + 4] = 0;
        }
        else {
            GameCanvas.playerRecords[cardBase + 4] = 2;
        }
    }
    private static int readResource(final String path, final byte[] buffer) {
        InputStream resourceAsStream = null;
        try {
            // Resolved against String's class, so the path needs a leading slash to be absolute. A
            // missing resource throws inside the try and yields -1.
            resourceAsStream = path.getClass().getResourceAsStream(path);
            // A single read, so the count can be smaller than the buffer.
            final int read = resourceAsStream.read(buffer);
            resourceAsStream.close();
            return read;
        }
        catch (Exception ex) {
            return -1;
        }
    }
    private static String readName(final int start, final int length) {
        final char[] chars = new char[length];
        int i;
        for (i = 0; i < length; ++i) {
            // Text starts at 11684 in teamDb, with one byte per character taken as 0..255.
            chars[i] = (char)(GameCanvas.teamDb[11684 + start + i] & 0xFF);
        }
        return new String(chars, 0, i);
    }
    private static void loadSounds() {
        // Returns without reloading once any player exists.
        if (GameCanvas.soundPlayer != null) {
            return;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            final byte[] header = new byte[4];
            dataInputStream.readFully(header);
            final int entryCount = readInt(header, 0);
            // Header: entry count N, then N four-byte offsets. Only differences between offsets
            // are used, so the data must follow the table directly.
            final byte[] offsets = new byte[entryCount << 2];
            dataInputStream.readFully(offsets, 0, entryCount << 2);
            // Arrays hold N slots, but only N-1 entries are filled; the last stays null.
            GameCanvas.soundData = new byte[entryCount - 1 + 1][];
            GameCanvas.soundTypes = new String[entryCount - 1 + 1];
            for (int i = 0; i < entryCount - 1; ++i) {
                final int length = readInt(offsets, i + 1 << 2) - readInt(offsets, i << 2);
                GameCanvas.soundData[i] = new byte[length];
                dataInputStream.readFully(GameCanvas.soundData[i], 0, length);
                // "RIFF"
                if (GameCanvas.soundData[i][0] == 82 && GameCanvas.soundData[i][1] == 73 && GameCanvas.soundData[i][2] == 70 && GameCanvas.soundData[i][3] == 70) {
                    try {
                        GameCanvas.soundTypes[i] = "audio/wav";
                        continue;
                    }
                    catch (Exception ex) {}
                }
                // "#!AMR"
                if (GameCanvas.soundData[i][0] == 35 && GameCanvas.soundData[i][1] == 33 && GameCanvas.soundData[i][2] == 65 && GameCanvas.soundData[i][3] == 77 && GameCanvas.soundData[i][4] == 82) {
                    try {
                        GameCanvas.soundTypes[i] = "audio/amr";
                        continue;
                    }
                    catch (Exception ex) {}
                }
                // Data with neither a RIFF nor an AMR header is typed by index.
                if (i == 0 || i == 1 || i == 2 || i == 3 || i == 4 || i == 5 || i == 6 || i == 11 || i == 14 || i == 15) {
                    GameCanvas.soundTypes[i] = "audio/mp3";
                }
                else {
                    try {
                        GameCanvas.soundTypes[i] = "audio/midi";
                    }
                    catch (Exception ex) {}
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    /**
     * Indices 7, 8, 9, 10, 12, 13 and 16 are effects; every other index counts as music.
     */
    public static boolean isSfxType(final int index) {
        return index == 12 || index == 13 || index == 9 || index == 10 || index == 7 || index == 8 || index == 16;
    }
    public static boolean isMusicType(final int index) {
        return !isSfxType(index);
    }
    static boolean isPlaying() {
        if (GameCanvas.soundPlayer != null) {
            try {
                return GameCanvas.soundPlayer.getState() == Player.STARTED;
            }
            catch (Exception ex) {
                return false;
            }
        }
        return false;
    }
    public static void playSound(final int index) {
        // checkedA gates effects and checkedB gates music; with both off nothing plays.
        if (!GameCanvas.checkedA && !GameCanvas.checkedB) {
            return;
        }
        if (!GameCanvas.checkedA && isSfxType(index)) {
            return;
        }
        if (!GameCanvas.checkedB && isMusicType(index)) {
            return;
        }
        if (index < 0 || index >= GameCanvas.soundData.length) {
            return;
        }
        try {
            // A music request does not cut off an effect that is still playing.
            if (isMusicType(index) && isSfxType(GameCanvas.currentSound) && isPlaying()) {
                return;
            }
            // Only one player exists at a time, so the current one is stopped first.
            stopSound();
            final InputStream stream = new ByteArrayInputStream(GameCanvas.soundData[index]);
            GameCanvas.soundPlayer = Manager.createPlayer(stream, GameCanvas.soundTypes[index]);
            // Closing a ByteArrayInputStream has no effect, so the player can still read the data.
            stream.close();
            GameCanvas.soundPlayer.realize();
            GameCanvas.currentSound = index;
            GameCanvas.soundPlayer.start();
        }
        catch (Exception ex) {}
    }
    public static void stopSound() {
        if (GameCanvas.soundPlayer == null) {
            return;
        }
        try {
            GameCanvas.soundPlayer.stop();
            GameCanvas.soundPlayer.close();
            GameCanvas.soundPlayer = null;
        }
        catch (Exception ex) {
            GameCanvas.soundPlayer = null;
        }
        // -1 marks that nothing is playing. It is reset even when stop or close throws.
        GameCanvas.currentSound = -1;
    }
    public static int pickBySkill(final int whenZero, final int whenOne, final int otherwise) {
        if (GameCanvas.aiSkill == 0) {
            return whenZero;
        }
        if (GameCanvas.aiSkill == 1) {
            return whenOne;
        }
        return otherwise;
    }
    // Result code: 3 when the first side wins, 2 on a draw, 1 when the second side wins
    private static byte playFixture(final int first, final int second) {
        if (first != GameCanvas.userSlot && second != GameCanvas.userSlot) {
            final int[] strengths = new int[2];
            strengths[0] = GameCanvas.standings[first][0];
            strengths[1] = GameCanvas.standings[second][0];
            final int average = (strengths[0] + strengths[1]) / 2;
            final int stronger = (strengths[0] >= strengths[1]) ? 0 : 1;
            // Example: strengths 9 and 3 give average 6 and margin 1. Strengths 5 and 4 give
            // margin 0, which is raised to 1 below.
            int margin = (strengths[stronger] - average) / 3;
            if (margin == 0) {
                margin = 1;
            }
            int strongScore = margin + randomRange(-2, 2);
            if (strongScore < 0) {
                strongScore = 0;
            }
            final int weakScore = randomRange(0, 2);
            // From round 3 on, a level score gets one added to the stronger side, so these matches
            // never draw.
            if (GameCanvas.round > 2 && weakScore == strongScore) {
                ++strongScore;
            }
            final short firstDiff = readShort(GameCanvas.standings[first], 5);
            final int newFirstDiff;
            if (stronger == 0) {
                newFirstDiff = firstDiff + (strongScore - weakScore);
            }
            else {
                newFirstDiff = firstDiff + (weakScore - strongScore);
            }
            // The difference is kept as a signed 16-bit value, high byte at 5 and low byte at 6.
            GameCanvas.standings[first][5] = (byte)(newFirstDiff >> 8 & 0xFF);
            GameCanvas.standings[first][6] = (byte)newFirstDiff;
            GameCanvas.standings[first][7] += (stronger == 0) ? strongScore : weakScore;
            final short secondDiff = readShort(GameCanvas.standings[second], 5);
            final int newSecondDiff;
            if (stronger == 0) {
                newSecondDiff = secondDiff + (weakScore - strongScore);
            }
            else {
                newSecondDiff = secondDiff + (strongScore - weakScore);
            }
            GameCanvas.standings[second][5] = (byte)(newSecondDiff >> 8 & 0xFF);
            GameCanvas.standings[second][6] = (byte)newSecondDiff;
            GameCanvas.standings[second][7] += (stronger == 0) ? weakScore : strongScore;
            // Must be evaluated before the four writes below, because it compares this call's
            // total against the record already stored at the same history position. The comparison
            // is then XOR-ed with userAtHome.
            final boolean tieBreak = GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 2] + GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 3] > (byte)strongScore + (byte)weakScore ^ GameCanvas.userAtHome;
            GameCanvas.fixtures[GameCanvas.historyCount << 2] = (byte)first;
            GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 1] = (byte)second;
            GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 2] = (byte)((stronger == 0) ? strongScore : weakScore);
            GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 3] = (byte)((stronger == 0) ? weakScore : strongScore);
            ++GameCanvas.historyCount;
            // In this mode a match is never drawn. The first entry's running difference decides:
            // above zero gives 3, below zero gives 1, and exactly zero falls to tieBreak (true
            // gives 3).
            if (GameCanvas.competition == 2 && GameCanvas.round >= 3 && GameCanvas.secondLeg) {
                if (readShort(GameCanvas.standings[first], 5) <= 0 && (readShort(GameCanvas.standings[first], 5) != 0 || !tieBreak)) {
                    return 1;
                }
                return 3;
            }
            if (strongScore > weakScore) {
                return (byte)((stronger == 0) ? 3 : 1);
            }
            if (strongScore == weakScore) {
                return 2;
            }
            return (byte)((stronger == 0) ? 1 : 3);
        }
        GameCanvas.fixtures[GameCanvas.historyCount << 2] = (byte)first;
        GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 1] = (byte)second;
        final short firstDiff = readShort(GameCanvas.standings[first], 5);
        final int newFirstDiff;
        if (first == GameCanvas.userSlot) {
            GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 2] = (byte)GameState.home.score;
            GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 3] = (byte)GameState.away.score;
            newFirstDiff = firstDiff + (GameState.home.score - GameState.away.score);
        }
        else {
            GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 3] = (byte)GameState.home.score;
            GameCanvas.fixtures[(GameCanvas.historyCount << 2) + 2] = (byte)GameState.away.score;
            newFirstDiff = firstDiff + (GameState.away.score - GameState.home.score);
        }
        GameCanvas.standings[first][5] = (byte)(newFirstDiff >> 8 & 0xFF);
        GameCanvas.standings[first][6] = (byte)newFirstDiff;
        GameCanvas.standings[first][7] += (first == GameCanvas.userSlot) ? GameCanvas.goalsFor : GameCanvas.goalsAgainst;
        final short secondDiff = readShort(GameCanvas.standings[second], 5);
        final int newSecondDiff;
        if (first == GameCanvas.userSlot) {
            newSecondDiff = secondDiff + (GameState.away.score - GameState.home.score);
        }
        else {
            newSecondDiff = secondDiff + (GameState.home.score - GameState.away.score);
        }
        GameCanvas.standings[second][5] = (byte)(newSecondDiff >> 8 & 0xFF);
        GameCanvas.standings[second][6] = (byte)newSecondDiff;
        GameCanvas.standings[second][7] += (first == GameCanvas.userSlot) ? GameCanvas.goalsAgainst : GameCanvas.goalsFor;
        ++GameCanvas.historyCount;
        if (GameCanvas.competition == 2 && GameCanvas.round >= 3 && GameCanvas.secondLeg) {
            if (readShort(GameCanvas.standings[first], 5) >= 0) {
                return 3;
            }
            return 1;
        }
        // lastResult is taken from the focus side's point of view. When the focus index is the
        // second entry it is mirrored, so 3 becomes 1 and 1 becomes 3.
        return (byte)((first == GameCanvas.userSlot) ? GameCanvas.lastResult : 4 - GameCanvas.lastResult);
    }
    private static void playCupRound() {
        GameCanvas.historyCount = 0;
        // 16 four-byte records: first, second, first's score and second's score.
        for (int i = 0; i < 64; ++i) {
            GameCanvas.fixtures[i] = -1;
        }
        if (GameCanvas.round < 3) {
            for (int j = 0; j < GameCanvas.teamCount / 4; ++j) {
                // Round round pairs the four entries of group j. Round 0 plays 0v1 and 2v3,
                // round 1 plays 0v2 and 1v3, round 2 plays 0v3 and 1v2, so three rounds cover
                // every pairing once.
                byte result = playFixture(j << 2, (j << 2) + GameCanvas.round + 1);
                // Result 3/2/1 increments column 2/3/4 for the first entry and column 4/3/2 for
                // the second, so column 2 counts wins, 3 draws and 4 losses. The result must stay
                // in 1..3, or the counter would land on the difference bytes at 5.
                ++GameCanvas.standings[j << 2][5 - result];
                ++GameCanvas.standings[(j << 2) + GameCanvas.round + 1][result + 1];
                if (result == 3) {
                    GameCanvas.standings[j << 2][1] += 3;
                }
                else if (result == 2) {
                    ++GameCanvas.standings[j << 2][1];
                    ++GameCanvas.standings[(j << 2) + GameCanvas.round + 1][1];
                }
                else {
                    GameCanvas.standings[(j << 2) + GameCanvas.round + 1][1] += 3;
                }
                result = playFixture((j << 2) + (4 - GameCanvas.round) / 2, (j << 2) + 3 - GameCanvas.round / 2);
                ++GameCanvas.standings[(j << 2) + (4 - GameCanvas.round) / 2][5 - result];
                ++GameCanvas.standings[(j << 2) + 3 - GameCanvas.round / 2][result + 1];
                if (result == 3) {
                    GameCanvas.standings[(j << 2) + (4 - GameCanvas.round) / 2][1] += 3;
                }
                else if (result == 2) {
                    ++GameCanvas.standings[(j << 2) + (4 - GameCanvas.round) / 2][1];
                    ++GameCanvas.standings[(j << 2) + 3 - GameCanvas.round / 2][1];
                }
                else {
                    GameCanvas.standings[(j << 2) + 3 - GameCanvas.round / 2][1] += 3;
                }
            }
            // && binds tighter than ||. Ranking runs after round 2 unless competition is 2, or
            // after round 0 when competition is 2 and secondLeg is set.
            if (GameCanvas.round == 2 && GameCanvas.competition != 2 || (GameCanvas.round == 0 && GameCanvas.competition == 2 && GameCanvas.secondLeg)) {
                for (int k = 0; k < GameCanvas.teamCount / 4; ++k) {
                    final byte[] points = new byte[4];
                    final short[] diffs = new short[4];
                    for (int l = 0; l < 4; ++l) {
                        points[l] = GameCanvas.standings[(k << 2) + l][1];
                        diffs[l] = readShort(GameCanvas.standings[(k << 2) + l], 5);
                    }
                    final byte[] order = { 0, 1, 2, 3 };
                    // Sort by points, then by difference, descending
                    for (int p = 0; p < 4; ++p) {
                        for (int q = p + 1; q < 4; ++q) {
                            if (points[p] < points[q] || (points[p] == points[q] && diffs[p] < diffs[q])) {
                                final byte tmpPoints = points[p];
                                points[p] = points[q];
                                points[q] = tmpPoints;
                                final byte tmpOrder = order[p];
                                order[p] = order[q];
                                order[q] = tmpOrder;
                                final short tmpDiff = diffs[p];
                                diffs[p] = diffs[q];
                                diffs[q] = tmpDiff;
                            }
                        }
                    }
                    // When the focus index finishes third or fourth level on both points and
                    // difference with second place, it swaps into second place. Only order is
                    // swapped; points and diffs keep the sorted values.
                    if ((k << 2) <= GameCanvas.userSlot && GameCanvas.userSlot <= (k << 2) + 3) {
                        if (order[3] + (k << 2) == GameCanvas.userSlot) {
                            if (points[3] == points[1] && diffs[3] == diffs[1]) {
                                final byte tmp = order[3];
                                order[3] = order[1];
                                order[1] = tmp;
                            }
                        }
                        else if (order[2] + (k << 2) == GameCanvas.userSlot && points[2] == points[1] && diffs[2] == diffs[1]) {
                            final byte tmp = order[2];
                            order[2] = order[1];
                            order[1] = tmp;
                        }
                        // eliminated is cleared when the focus index ends in the top two of its
                        // group and set otherwise.
                        if (order[0] + (k << 2) == GameCanvas.userSlot || order[1] + (k << 2) == GameCanvas.userSlot) {
                            GameCanvas.eliminated = false;
                        }
                        else {
                            GameCanvas.eliminated = true;
                        }
                    }
                    // Two 16-byte banks chosen by halfDraw parity. Group k writes its first place
                    // at 2k and its second place at 2k+1.
                    GameCanvas.bracket[(GameCanvas.halfDraw % 2 << 4) + (k << 1)] = (byte)(order[0] + (k << 2));
                    GameCanvas.bracket[(GameCanvas.halfDraw % 2 << 4) + (k << 1) + 1] = (byte)(order[1] + (k << 2));
                }
                // Trades second places with entries from the later half. With teamCount 32, entry 1
                // swaps with entry 8 and entry 3 with entry 10.
                for (int m = 0; m < GameCanvas.teamCount / 8; ++m) {
                    final byte tmp = GameCanvas.bracket[(GameCanvas.halfDraw % 2 << 4) + (m << 1) + 1];
                    GameCanvas.bracket[(GameCanvas.halfDraw % 2 << 4) + (m << 1) + 1] = GameCanvas.bracket[(GameCanvas.halfDraw % 2 << 4) + (m << 1) + GameCanvas.teamCount / 4];
                    GameCanvas.bracket[(GameCanvas.halfDraw % 2 << 4) + (m << 1) + GameCanvas.teamCount / 4] = tmp;
                }
            }
        }
        else if (GameCanvas.round < 7) {
            GameCanvas.eliminated = true;
            for (int m = 0; m < powerOfTwo(2, 6 - GameCanvas.round); ++m) {
                // Pair m sits at entries 2m and 2m+1 of this round's block, and the winner goes to
                // entry m of the next block. Any result other than 3 advances the second entry.
                if (playFixture(GameCanvas.bracket[GameCanvas.bracketRoundStart[GameCanvas.round - 3] + (m << 1)], GameCanvas.bracket[GameCanvas.bracketRoundStart[GameCanvas.round - 3] + (m << 1) + 1]) == 3) {
                    GameCanvas.bracket[GameCanvas.bracketRoundStart[GameCanvas.round - 2] + m] = GameCanvas.bracket[GameCanvas.bracketRoundStart[GameCanvas.round - 3] + (m << 1)];
                    // eliminated is cleared when matchTeams[0] advances in this round.
                    if (GameCanvas.bracket[GameCanvas.bracketRoundStart[GameCanvas.round - 3] + (m << 1)] == GameCanvas.matchTeams[0]) {
                        GameCanvas.eliminated = false;
                    }
                }
                else {
                    GameCanvas.bracket[GameCanvas.bracketRoundStart[GameCanvas.round - 2] + m] = GameCanvas.bracket[GameCanvas.bracketRoundStart[GameCanvas.round - 3] + (m << 1) + 1];
                    if (GameCanvas.bracket[GameCanvas.bracketRoundStart[GameCanvas.round - 3] + (m << 1) + 1] == GameCanvas.matchTeams[0]) {
                        GameCanvas.eliminated = false;
                    }
                }
            }
        }
    }


    /**
     * Fills fixtures with the pairs for the current round, four bytes per pair with the two
     * slots first, and finds the opponent of matchTeams[0]. If matchTeams[0] is in no pair, matchTeams[1]
     * and userAtHome keep their old values.
     */
    private static void buildCupFixtures() {
        historyCount = 0;
        // Only the first 64 bytes are cleared, which is room for 16 pairs.
        for (int i = 0; i < 64; i++) {
            fixtures[i] = -1;
        }
        if (round < 3) {
            // This builds two pairs per group of four slots. round 0 gives (0,1) (2,3), 1
            // gives (0,2) (1,3), and 2 gives (0,3) (1,2). Over the three values, every slot meets
            // each other slot of its group once.
            for (int i = 0; i < teamCount >> 2; i++) {
                fixtures[historyCount << 2] = (byte) (i << 2);
                fixtures[(historyCount << 2) + 1] = (byte) ((i << 2) + round + 1);
                historyCount++;
                fixtures[historyCount << 2] = (byte) ((i << 2) + (4 - round) / 2);
                fixtures[(historyCount << 2) + 1] = (byte) ((i << 2) + 3 - round / 2);
                historyCount++;
            }
            for (int i = 0; i < teamCount >> 1; i++) {
                if (fixtures[i << 2] == matchTeams[0]) {
                    matchTeams[1] = fixtures[(i << 2) + 1];
                    // userAtHome is true when matchTeams[0] is the first slot of its pair; secondLeg
                    // inverts that.
                    userAtHome = !secondLeg;
                    break;
                } else if (fixtures[(i << 2) + 1] == matchTeams[0]) {
                    matchTeams[1] = fixtures[i << 2];
                    userAtHome = secondLeg;
                    break;
                }
            }
        } else if (round < 7) {
            // round 3 to 6 read 8, 4, 2 and 1 pairs from bracket, starting at that
            // size's offset. From 7 on, the table stays empty.
            for (int i = 0; i < powerOfTwo(2, 6 - round); i++) {
                fixtures[historyCount << 2] = bracket[bracketRoundStart[round - 3] + (i << 1)];
                fixtures[(historyCount << 2) + 1] = bracket[bracketRoundStart[round - 3] + (i << 1) + 1];
                if (fixtures[historyCount << 2] == matchTeams[0]) {
                    matchTeams[1] = fixtures[(historyCount << 2) + 1];
                    userAtHome = !secondLeg;
                } else if (fixtures[(historyCount << 2) + 1] == matchTeams[0]) {
                    matchTeams[1] = fixtures[historyCount << 2];
                    userAtHome = secondLeg;
                }
                historyCount++;
            }
        }
    }

    // Returns 2 raised to the second argument; the first argument is not used.
    private static int powerOfTwo(int a, int b) {
        int dx = 1;
        for (int x = 0; x < b; x++) {
            dx <<= 1;
        }
        return dx;
    }

    private static void resetCup() {
        round = 0;
        for (int i = 0; i < standings.length; i++) {
            for (int j = 0; j < 8; j++) {
                standings[i][j] = 0;
            }
        }
        for (int i = 0; i < bracket.length; i++) {
            bracket[i] = -1;
        }
    }

    /**
     * With slotPicked, a and b are both slots and their contents are exchanged. Otherwise a is
     * an entry value that moves into slot b. In both cases the focus follows the moved entry and
     * pendingPick is reset.
     */
    private static void placeTeam(byte a, byte b) {
        byte bak = slotTeams[b];
        if (slotPicked) {
            // If both slots are empty nothing changes, pendingPick included.
            if (slotTeams[b] == -1 && slotTeams[a] == -1) {
                return;
            }
            slotTeams[b] = slotTeams[a];
            slotTeams[a] = bak;
            if (slotTeams[a] != -1) {
                standings[a][0] = teamDb[slotTeams[a]];
            }
            if (userSlot == a || userSlot == b) {
                userSlot = userSlot == a ? b : a;
            }
        } else {
            // filledSlots counts filled slots. Moving a from another slot into an occupied b
            // loses one, moving it into an empty b keeps the count, and a new a in an empty b adds
            // one.
            for (int i = 0; i < teamCount; i++) {
                if (slotTeams[i] == a) {
                    slotTeams[i] = -1;
                    // Clearing bak stops the increment below when a only moved.
                    bak = 0;
                    if (i == userSlot) {
                        userSlot = b;
                    }
                    if (slotTeams[b] != -1) {
                        filledSlots--;
                    }
                }
            }
            slotTeams[b] = a;
            // The first placement on an empty board takes the focus.
            if (filledSlots == 0) {
                userSlot = b;
            }
            if (bak == -1) {
                filledSlots++;
            }
        }
        if (slotTeams[b] != -1) {
            standings[b][0] = teamDb[slotTeams[b]];
        }
        pendingPick = -1;
    }

    /**
     * Fills each empty slot below zp with a random teamGrid entry that is not -1, not unlocked
     * and not already on the board. Then it refreshes column 0 of every standings row.
     */
    private static void fillDraw(boolean a, int zp) {
        int chunk = 0;
        for (int i = teamRangeStart; i < gridColMax; i++) {
            for (int j = 0; j < 4; j++) {
                if (teamGrid[j][i] != -1 && !isUnlocked(teamGrid[j][i])) {
                    chunk++;
                }
            }
        }
        // Special layout: entries 13 and 23 are placed in different groups of four
        if (competition == 1 && gridColMax == 7 && teamRangeStart == 0 && zp == 16) {
            int a2 = slotTeams[userSlot >= 0 ? userSlot : 0] == 13 || slotTeams[userSlot >= 0 ? userSlot : 0] == 23 ? 1 : 0;
            // When the focused slot already holds 13 or 23, the other one goes in at slot 4 or
            // later.
            int s1 = randomRange((a2 != 0 ? 4 : 0), zp - 1);
            int s2 = s1 < zp - 1 ? s1 + 1 : s1 - 1;
            if (a2 != 0) {
                slotTeams[s1] = (byte) (slotTeams[userSlot >= 0 ? userSlot : 0] == 13 ? 23 : 13);
            } else {
                slotTeams[s1] = 13;
                while (s1 / 4 == s2 / 4) {
                    s2 = randomRange(1, zp - 1);
                }
                slotTeams[s2] = 23;
            }
        }
        for (int i = 0; i < zp; i++) {
            if (slotTeams[i] == -1) {
                int card = randomRange(0, chunk - 1);
                // card is row * width + offset, where width = gridColMax - teamRangeStart + 1. With
                // teamRangeStart 0 and gridColMax 7, card 19 is teamGrid[2][3].
                byte b = teamGrid[card / (gridColMax - teamRangeStart + 1)][teamRangeStart + card % (gridColMax - teamRangeStart + 1)];
                boolean a3;
                // This is a linear probe that wraps over all 4 * width cards and ends only on an
                // eligible entry. There must be at least as many eligible entries as empty slots.
                do {
                    a3 = false;
                    for (int j = 0; j < zp; j++) {
                        if (slotTeams[j] == b || b == -1 || isUnlocked(b)) {
                            card++;
                            card %= (gridColMax - teamRangeStart + 1) << 2;
                            b = teamGrid[card / (gridColMax - teamRangeStart + 1)][teamRangeStart + card % (gridColMax - teamRangeStart + 1)];
                            a3 = true;
                            break;
                        }
                    }
                } while (a3);
                slotTeams[i] = b;
                if (filledSlots == 0) {
                    userSlot = randomRange(0, zp - 1);
                }
            }
        }
        if (teamDb == null) {
            loadTeamDb();
        }
        // Every slot below teamCount must hold an entry by now, because its value indexes
        // teamDb.
        for (int i = 0; i < teamCount; i++) {
            standings[i][0] = teamDb[slotTeams[i]];
        }
        buildDrawNames();
        // All slots now count as filled.
        filledSlots = teamCount;
    }

    private static void clearPlayerStats() {
        for (int i = 0; i < playerGoals.length; i++) {
            playerGoals[i] = 0;
        }
        for (int i = 0; i < playerAssists.length; i++) {
            playerAssists[i] = 0;
        }
        for (int i = 0; i < playerRatings.length; i++) {
            playerRatings[i] = 0;
        }
        for (int i = 0; i < history.length; i++) {
            history[i] = 0;
        }
    }

    private static void buildPlayerStats() {
        int max = competition <= 2 ? teamCount : teamCount >> 1;
        int dim = 0;
        if (competition > 2) {
            dim = teamCount >> 1;
        }
        int a = userSlot;
        byte b = 1;
        if (dim != 0) {
            // Above competition 2 the teams split into two groups of teamCount / 2. Then a is the
            // focused entry's position within its group, and b says whether that group is
            // menuCursor.
            a = userSlot % dim;
            b = (byte) (menuCursor == userSlot / dim ? 1 : 0);
        }
        int[] count = new int[3];
        // With b set, list 0 has 2 * (max - 1) rows for the other entries plus 16 from playerGoals, so
        // max = 8 gives 30.
        count[0] = (max << 1) + (b != 0 ? 14 : 0);
        count[1] = max + (b != 0 ? 15 : 0);
        count[2] = 10 + (b != 0 ? 11 : 0);
        playerStatLists = new short[3][][];
        playerStatLists[0] = new short[count[0]][2];
        playerStatLists[1] = new short[count[1]][2];
        playerStatLists[2] = new short[count[2]][2];
        for (int i = 0; i < count[0]; i++) {
            if (i >> 1 < a || b == 0) {
                if (i % 2 == 0) {
                    // Each entry gives two rows from its column-7 value v: v/3 + v%3 tagged 10,
                    // and v/3 tagged 9. For example, v = 8 gives 4 and 2.
                    playerStatLists[0][i][0] = (short) (standings[menuCursor * dim + (i >> 1)][7] / 3 + standings[menuCursor * dim + (i >> 1)][7] % 3);
                    playerStatLists[0][i][1] = 10;
                } else {
                    playerStatLists[0][i][0] = (short) (standings[menuCursor * dim + (i >> 1)][7] / 3);
                    playerStatLists[0][i][1] = 9;
                }
                // Column 1 packs the owner's index in the upper byte and a tag in the low byte.
                // Readers unpack them with >> 8 & 0xFF and & 0xFF.
                playerStatLists[0][i][1] |= i >> 1 << 8;
            } else if (i >> 1 >= a && i < (max << 1) - 2) {
                if (i % 2 == 0) {
                    playerStatLists[0][i][0] = (short) (standings[menuCursor * dim + (i + 2 >> 1)][7] / 3 + standings[menuCursor * dim + (i + 2 >> 1)][7] % 3);
                    playerStatLists[0][i][1] = 10;
                } else {
                    playerStatLists[0][i][0] = (short) (standings[menuCursor * dim + (i + 2 >> 1)][7] / 3);
                    playerStatLists[0][i][1] = 9;
                }
                playerStatLists[0][i][1] |= i + 2 >> 1 << 8;
            } else if (i >= (max << 1) - 2) {
                // When the focused entry is in this group, its two rows are dropped and the last
                // 16 rows come from playerGoals, all owned by a.
                playerStatLists[0][i][1] = (short) (i - ((max << 1) - 2));
                playerStatLists[0][i][1] |= a << 8;
                playerStatLists[0][i][0] = playerGoals[i - (max << 1) + 2];
            }
        }
        // List 1 reads rows of list 0 by position, so it has to be built before the sort below
        // reorders list 0.
        for (byte i = 0; i < count[1]; i++) {
            if (i < a || b == 0) {
                playerStatLists[1][i][1] = (short) findRowWithType(i);
                playerStatLists[1][i][1] |= i << 8;
                // This is the list 0 even-row value halved and rounded up, so 5 gives 3.
                playerStatLists[1][i][0] = (short) (playerStatLists[0][i << 1][0] / 2 + playerStatLists[0][i << 1][0] % 2);
            } else if (i >= a && i < max - 1) {
                playerStatLists[1][i][1] = (short) findRowWithType(i + 1);
                playerStatLists[1][i][1] |= i + 1 << 8;
                playerStatLists[1][i][0] = (short) (playerStatLists[0][i << 1][0] / 2 + playerStatLists[0][i << 1][0] % 2);
            } else if (i >= max - 1) {
                playerStatLists[1][i][1] = (short) (i - (max - 1));
                playerStatLists[1][i][1] |= a << 8;
                playerStatLists[1][i][0] = playerAssists[i - (max - 1)];
            }
        }
        // List 2 is built only on the last pass, after lists 0 and 1 are sorted, so it copies tags
        // from their highest-valued rows.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                int j = 0;
                for (byte i1 = 0; i1 < count[2]; i1++) {
                    if (i1 < 10) {
                        playerStatLists[2][i1][0] = (short) (history[i1] + 800);
                        if (i1 == 5) {
                            j = 0;
                        }
                        // Rows owned by the entry at position a are skipped. The first five tags
                        // come from list 0 and the next five from list 1, with j restarting at 5.
                        while ((playerStatLists[i1 < 5 ? 0 : 1][j][1] >> 8 & 0xFF) == a) {
                            j++;
                        }
                        playerStatLists[2][i1][1] = playerStatLists[i1 < 5 ? 0 : 1][j][1];
                        j++;
                    } else {
                        playerStatLists[2][i1][1] = (short) (i1 - 10);
                        playerStatLists[2][i1][1] |= a << 8;
                        playerStatLists[2][i1][0] = playerRatings[i1 - 10];
                    }
                }
            }
            // Sort each list by value, highest first
            for (int j = 0; j < count[i]; j++) {
                for (int i1 = j + 1; i1 < count[i]; i1++) {
                    if (playerStatLists[i][j][0] < playerStatLists[i][i1][0]) {
                        short[] tmp = playerStatLists[i][j];
                        playerStatLists[i][j] = playerStatLists[i][i1];
                        playerStatLists[i][i1] = tmp;
                    }
                }
            }
        }
    }

    /**
     * Shows seven rows of list tablePage - 1, starting at subCursor, so subCursor may not exceed the
     * list length minus 7.
     */
    private static void drawPlayerStats() {
        int groupSize = competition <= 2 ? teamCount : teamCount >> 1;
        int groupBase = competition <= 2 ? 0 : teamCount >> 1;
        drawWhitePanel(17, 41, 285, 218);
        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 58, 0, 30, 31, 0, 0);
        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, (pausedInMatch ? 76 : 75), 0, 190, 62, 0, 0);
        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, (upTapped ? 78 : 77), 0, 190, 198, 0, 0);
        String[] headers = {getLabel(240), getLabel(242), getLabel(246 + tablePage - 1)};
        activeFrames = 301;
        for (int i = 0; i < 3; i++) {
            drawString(graphics, headers[i], 127 + i * 65, 37, 2, 2, 0);
        }
        for (int i = 0; i < 7; i++) {
            int ty = 77 + (i << 4);
            int entry = playerStatLists[tablePage - 1][i + subCursor][1] >> 8 & 0xFF;
            // The focused entry blinks, hidden on ticks 5 to 9 of every 10.
            if (menuCursor * groupSize + entry != userSlot || screenTicks % 10 < 5) {
                drawFramedFlag(graphics, slotTeams[menuCursor * groupBase + entry], 30, 72 + (i << 4) + 8);
                drawString(graphics, teamNames[slotTeams[menuCursor * groupBase + entry]], 56, 75 + (i << 4) + 8, 2, 1, 0);
            }
            drawString(graphics, "" + (i + 1 + subCursor), 125, ty + 6, 2, 2, 0);
            byte teamId = slotTeams[menuCursor * groupBase + entry];
            int player = playerStatLists[tablePage - 1][i + subCursor][1] & 0xFF;
            // Records are 7 bytes each, 16 per entry, starting at offset 1380. Entry 2 with tag 9
            // reads at 1380 + 41 * 7 = 1667. The high nibble of the record's third byte is passed
            // along.
            drawString(graphics, "" + readName(readShort(teamDb, 1380 + ((teamId << 4) + player) * 7), (teamDb[1382 + ((teamId << 4) + player) * 7] & 0xFF) >> 4), 187, ty + 6, 2, 2, 0);
            int value = playerStatLists[tablePage - 1][i + subCursor][0];
            String text = "" + value;
            if (tablePage == 3) {
                // List 3 values are hundredths, so 705 shows as 7.05 and 7 as 0.07.
                int hundredths = value % 100;
                text = "" + (value / 100) + "." + (hundredths / 10 == 0 ? "0" : "") + hundredths;
            }
            // A stored value of -68 is shown as 7.00
            if (text.equals("0.-68")) {
                text = "7.00";
            }
            drawString(graphics, text, 262, ty + 6, 2, 2, 0);
        }
    }

    private static void drawStandings() {
        int dim = competitionType == 1 ? 4 : teamCount >> 1;
        byte[] order = new byte[dim];
        for (int i = 0; i < dim; i++) {
            order[i] = (byte) (i);
        }
        byte[] tempOrder = new byte[dim];
        short[] temp = new short[dim];
        for (int i = 0; i < dim; i++) {
            tempOrder[i] = standings[menuCursor * dim + i][1];
            temp[i] = readShort(standings[menuCursor * dim + i], 5);
        }
        // Ranks by column 1, then by the short at offset 5, highest first. The three arrays are
        // swapped together so they stay aligned.
        for (int i = 0; i < dim; i++) {
            for (int j = i + 1; j < dim; j++) {
                if (tempOrder[i] < tempOrder[j] || (tempOrder[i] == tempOrder[j] && temp[i] < temp[j])) {
                    byte t = tempOrder[i];
                    tempOrder[i] = tempOrder[j];
                    tempOrder[j] = t;
                    t = order[i];
                    order[i] = order[j];
                    order[j] = t;
                    short t2 = temp[i];
                    temp[i] = temp[j];
                    temp[j] = t2;
                }
            }
        }
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        drawWhitePanel(5, 58, 310, 140);
        graphics.setColor(0);
        SpriteSheet.fillRect(graphics, 5, 41, 310, 18);
        if (round > 0) {
            activeFrames = 301;
        }
        Actor.iconSprite.spriteSheet.drawWithPalette(graphics, 20, stateFrame % Actor.iconSprite.spriteSheet.getSeqLength(20), 5, 147, 0, 0);
        Actor.iconSprite.spriteSheet.drawWithPalette(graphics, 17, 0, 78, 149, 0, 0);
        // This is the group letter: menuCursor 0 gives A, 1 gives B.
        drawString(graphics, "" + getLabel(competition > 2 ? 29 : 205) + " " + (char) (65 + menuCursor), 160, 47, 2, 2, 0);
        drawArrows(160, 42, 105, 1, 1);
        graphics.setColor(0);
        for (int i = 0; i < 6; i++) {
            drawString(graphics, getLabel(i + 199), 130 + (i << 5), 72, 2, 2, 0);
        }
        // Scrolls so the focused entry is in view, clamped so four rows still fit. This needs dim
        // of at least 4.
        if (competitionType == 2 && screenTicks == 1) {
            for (int i = 0; i < dim; i++) {
                if (userSlot == order[i]) {
                    subCursor = i;
                    break;
                }
            }
            if (subCursor > dim - 4) {
                subCursor = dim - 4;
            }
        }
        for (int i = 0; i < 4; i++) {
            int ty = 51 + i * 20 + 44;
            if (menuCursor * dim + order[i + subCursor] != userSlot || screenTicks % 10 < 5) {
                drawFramedFlag(graphics, slotTeams[menuCursor * dim + order[i + subCursor]], 29, ty - 4);
            }
            if (round <= 14 || competition <= 4) {
                if (menuCursor * dim + order[i + subCursor] != userSlot || screenTicks % 10 < 5) {
                    drawFramedFlag(graphics, slotTeams[menuCursor * dim + order[i + subCursor]], 29, ty - 4);
                    drawString(graphics, teamNames[slotTeams[menuCursor * dim + order[i + subCursor]]], 55, ty - 2, 2, 1, 0);
                }
            }
            drawString(graphics, "" + (i + 1 + subCursor), 130, ty - 2, 2, 2, 0);
            for (int j = 1; j < 5; j++) {
                drawString(graphics, "" + standings[menuCursor * dim + order[i + subCursor]][j], 162 + (j - 1 << 5), ty - 2, 2, 2, 0);
            }
            int pts = readShort(standings[menuCursor * dim + order[i + subCursor]], 5);
            drawString(graphics, "" + pts, 290, ty - 2, 2, 2, 0);
        }
        if (dim > 8 || competition == 4) {
            drawArrowsDefault(41, 134, 61, 0);
        }
    }

    private static void drawBracket() {
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        drawWhitePanel(1, 41, 318, 169);
        // Odd halfDraw shows 4 entries a side, 38 px apart; even shows 8 a side, 19 px apart. s
        // centres the column, giving 41 and 50.
        int o = halfDraw % 2;
        int s = 114 - (8 / (o + 1) - 1) * (19 + o * 19) / 2 - 7;
        for (int i = 0; i < 8 / (o + 1); i++) {
            int ty = s + (o == 1 ? 17 : 7) + i * (19 + o * 19);
            int tx = 62 + o * 10;
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            // The left side reads bracket from o * 16 and the right side reads the next 8 /
            // (o + 1) entries. That is 0..7 and 8..15, or 16..19 and 20..23.
            drawString(graphics, teamNames[slotTeams[bracket[(o << 4) + i]]], tx - 18, ty + 3, 2, 1, 0);
            if (bracket[(o << 4) + i] != matchTeams[0] || screenTicks % 10 < 5) {
                drawFramedFlag(graphics, slotTeams[bracket[(o << 4) + i]], tx + 10, ty);
            }
            tx = 259 - o * 10;
            SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
            drawString(graphics, teamNames[slotTeams[bracket[(o << 4) + i + 8 / (o + 1)]]], tx - 1, ty + 3, 2, 1, 0);
            if (bracket[(o << 4) + i + 8 / (o + 1)] != matchTeams[0] || screenTicks % 10 < 5) {
                drawFramedFlag(graphics, slotTeams[bracket[(o << 4) + i + 8 / (o + 1)]], tx - 30, ty);
            }
        }
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        // Draw the bracket lines round by round; the selected entry's path is highlighted
        for (int i = 4; i > 0; i--) {
            if (halfDraw != 1 || i != 4) {
                for (int j = 0; j < 2 << i - 1; j++) {
                    int t = j % 4 <= 1 ? 1 : -1;
                    int t2 = j % 2;
                    t2 = (t2 << 1) - 1;
                    // A round is coloured once round exceeds 6 - i. It is red-orange 0xFF3000
                    // on matchTeams[0]'s path, blue otherwise, and grey while undecided.
                    if (round > 6 - i) {
                        if (i == 1) {
                            if (bracket[28 + (j % 2)] == matchTeams[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(255);
                            }
                        } else if (bracket[((4 - i) * (10 - 2 * (4 - i)) << 1) + (j % 2) * adjacencyCounts[i - 1] + j / 2] == matchTeams[0]) {
                            graphics.setColor(16723968);
                        } else {
                            graphics.setColor(255);
                        }
                    } else {
                        graphics.setColor(10329501);
                    }
                    int x1 = 10 * (adjacencyCounts[4 - i] - 1) + j / 2 * adjacencyCounts[4 + (4 - i)];
                    int x2 = 10 * (adjacencyCounts[4 - (i - 1)] - 1) + j / 2 / 2 * adjacencyCounts[4 + (4 - (i - 1))];
                    // Scales by 19/18 in integers, so x = 18 gives 19.
                    int y1 = x1 * 19 * 10 / 18 / 10;
                    int y2 = x2 * 19 * 10 / 18 / 10;
                    // Each line is drawn twice, one pixel apart, for a 2-pixel stroke.
                    for (int k = 0; k < 2; k++) {
                        SpriteSheet.drawLine(graphics, 62 + (j % 2) * 197 - t2 * 35 - 10 * (4 - i) * t2 + t2 * 1, s + 16 + y1 + k * t, 62 + (j % 2) * 197 - t2 * 35 - 10 * (4 - i + 1) * t2, s + 16 + y1 + k * t);
                    }
                    if (i != 1) {
                        // The connector is coloured only when the next round is decided and its
                        // winner is this segment's entry.
                        if (bracket[16 + (4 - i) * (10 - 2 * (4 - i)) + (j % 2) * adjacencyCounts[i - 2] + j / 2 / 2] == bracket[((4 - i) * (10 - 2 * (4 - i)) << 1) + (j % 2) * adjacencyCounts[i - 1] + j / 2] && round > 6 - i + 1) {
                            if (bracket[16 + (4 - i) * (10 - 2 * (4 - i)) + (j % 2) * adjacencyCounts[i - 2] + j / 2 / 2] == matchTeams[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(255);
                            }
                        } else {
                            graphics.setColor(10329501);
                        }
                        for (int k = 0; k < 2; k++) {
                            SpriteSheet.drawLine(graphics, 62 + (j % 2) * 197 - t2 * 35 - 10 * (4 - i + 1) * t2 + k * t2, s + 16 + y1, 62 + (j % 2) * 197 - t2 * 35 - 10 * (4 - i + 1) * t2 + k * t2, s + 16 + y2);
                        }
                    }
                }
            }
        }
        SpriteSheet.setClipRegion(graphics, 150, 129, 20, 22);
        Actor.menuSprite.spriteSheet.drawWithPalette(graphics, 55, 0, 160, 134, 0, 0);
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        activeFrames = 301;
    }


   /**
    * Keeps unlockMask bits 0-8 as nine 0/1 bytes in record 1 of "lockinfo". Loading from an empty
    * store writes the current mask as that record. The save path uses setRecord(1), so it relies
    * on the record already existing. Errors are ignored.
    */
   private static void syncUnlocks(boolean save) {
      try {
         byte count = 9;
         byte[] flags = new byte[count];
         saveStore = RecordStore.openRecordStore("lockinfo", true);
         if (save) {
            for (int bit = 0; bit < count; bit++) {
               if ((unlockMask & (1 << bit)) != 0) {
                  flags[bit] = 1;
               } else {
                  flags[bit] = 0;
               }
            }

            saveStore.setRecord(1, flags, 0, flags.length);
         } else if (saveStore.getNumRecords() > 0) {
            saveStore.getRecord(1, flags, 0);
            unlockMask = 0;

            for (int bit = 0; bit < count; bit++) {
               if (flags[bit] == 1) {
                  unlockMask |= 1 << bit;
               }
            }
         } else {
            for (int bit = 0; bit < count; bit++) {
               if ((unlockMask & (1 << bit)) != 0) {
                  flags[bit] = 1;
               } else {
                  flags[bit] = 0;
               }
            }

            saveStore.addRecord(flags, 0, flags.length);
         }
      } catch (Exception ex) {
      } finally {
         try {
            saveStore.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Ids 43 to 51 map to bits 0 to 8; id 45 checks bit 2. Any other id counts as locked.
    */
   private static boolean isUnlocked(int id) {
      return id >= 43 && id < 52 && (unlockMask & 1 << id - 43) != 0;
   }

   // Layout of the 426-byte save record; shorts are stored low byte first
   private static void packSaveBuffer() {
      // Offsets: 0-2 header, 3-258 standings (32 x 8), 259-290 bracket, 291-292 depth and
      // page, 293-324 slotTeams, 325-329 flags and counters, 330-339 history, 340-371 playerGoals,
      // 372-403 playerAssists, 404-425 playerRatings. syncSave reads the same offsets, so both must change
      // together. Byte fields hold only -128..127; 200 reads back as -56.
      saveBuffer[0] = (byte)round;
      saveBuffer[1] = (byte)userSlot;
      saveBuffer[2] = (byte)teamCount;

      for (int cell = 0; cell < 32; cell++) {
         System.arraycopy(standings[cell], 0, saveBuffer, 3 + (cell << 3), 8);
      }

      System.arraycopy(bracket, 0, saveBuffer, 259, 32);
      saveBuffer[291] = (byte)matchLengthIndex;
      saveBuffer[292] = (byte)aiSkill;

      for (int cell = 0; cell < 32; cell++) {
         saveBuffer[cell + 293] = slotTeams[cell];
      }

      if (eliminated) {
         saveBuffer[325] = 1;
      } else {
         saveBuffer[325] = 0;
      }

      saveBuffer[326] = lastResult;
      saveBuffer[327] = (byte)(secondLeg ? 1 : 0);
      saveBuffer[328] = (byte)firstLegGoalsA;
      saveBuffer[329] = (byte)firstLegGoalsB;

      for (int entry = 0; entry < 10; entry++) {
         saveBuffer[entry + 330] = history[entry];
      }

      for (int entry = 0; entry < 16; entry++) {
         // 0x0203 is written as 3, then 2.
         saveBuffer[340 + entry * 2] = (byte)playerGoals[entry];
         saveBuffer[340 + entry * 2 + 1] = (byte)(playerGoals[entry] >> 8 & 0xFF);
      }

      for (int entry = 0; entry < 16; entry++) {
         saveBuffer[372 + entry * 2] = (byte)playerAssists[entry];
         saveBuffer[372 + entry * 2 + 1] = (byte)(playerAssists[entry] >> 8 & 0xFF);
      }

      for (int entry = 0; entry < 11; entry++) {
         saveBuffer[404 + entry * 2] = (byte)playerRatings[entry];
         saveBuffer[404 + entry * 2 + 1] = (byte)(playerRatings[entry] >> 8 & 0xFF);
      }
   }

   /**
    * Reads or writes the 426-byte checkpoint in record 1 of storeName. On load, a missing store
    * clears hasCheckpoint and returns. hasCheckpoint turns true only after a record is read.
    * Exceptions are swallowed.
    */
   private static void syncSave(boolean save, String storeName) {
      try {
         int savedCompetition = competition;
         saveBuffer = new byte[426];
         if (save) {
            saveStore = RecordStore.openRecordStore(storeName, true);
            if (saveStore.getNumRecords() > 0) {
               packSaveBuffer();
               saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            } else {
               packSaveBuffer();
               saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
         } else {
            try {
               saveStore = RecordStore.openRecordStore(storeName, false);
            } catch (Exception ex) {
               hasCheckpoint = false;
               return;
            }

            if (saveStore.getNumRecords() > 0) {
               saveStore.getRecord(1, saveBuffer, 0);
               round = saveBuffer[0];
               matchTeams[0] = userSlot = saveBuffer[1];
               teamCount = saveBuffer[2];

               for (int cell = 0; cell < 32; cell++) {
                  System.arraycopy(saveBuffer, 3 + (cell << 3), standings[cell], 0, 8);
               }

               System.arraycopy(saveBuffer, 259, bracket, 0, 32);
               matchLengthIndex = saveBuffer[291];
               // The matchLengths entry is scaled by 60 * 1000, so 3 gives 180000.
               matchLengthMs = matchLengths[matchLengthIndex] * 60 * 1000;
               aiSkill = saveBuffer[292];

               for (int cell = 0; cell < 32; cell++) {
                  slotTeams[cell] = saveBuffer[cell + 293];
               }

               eliminated = saveBuffer[325] == 1;
               lastResult = saveBuffer[326];
               secondLeg = saveBuffer[327] == 1;
               firstLegGoalsA = saveBuffer[328];
               firstLegGoalsB = saveBuffer[329];

               for (int entry = 0; entry < 10; entry++) {
                  history[entry] = saveBuffer[entry + 330];
               }

               for (int entry = 0; entry < 16; entry++) {
                  // The low byte is masked so its sign does not spread. The high byte is not, so
                  // it carries the sign of the short: bytes FF FF give -1.
                  playerGoals[entry] = (short)(saveBuffer[340 + entry * 2] & 0xFF);
                  playerGoals[entry] = (short)(playerGoals[entry] | saveBuffer[340 + entry * 2 + 1] << 8);
               }

               for (int entry = 0; entry < 16; entry++) {
                  playerAssists[entry] = (short)(saveBuffer[372 + entry * 2] & 0xFF);
                  playerAssists[entry] = (short)(playerAssists[entry] | saveBuffer[372 + entry * 2 + 1] << 8);
               }

               for (int entry = 0; entry < 11; entry++) {
                  playerRatings[entry] = (short)(saveBuffer[404 + entry * 2] & 0xFF);
                  playerRatings[entry] = (short)(playerRatings[entry] | saveBuffer[404 + entry * 2 + 1] << 8);
               }

               // leagueRounds and rankOrder are not in the record, so they are rebuilt from the
               // restored teamCount, and the table ranked again for the places (rankOrder,
               // lastIndex) that the end of a season reads.
               if (competition > 2) {
                  allocLeagueSchedule();
                  buildLeagueSchedule();
                  rankLeague();
               }

               attackLevel = 5;
               defenseLevel = 5;
               kitChoice = 2;
               hasCheckpoint = true;
            }
         }

         saveStore.closeRecordStore();
         saveBuffer = null;
      } catch (Exception ex) {
      }
   }

   private static void allocLeagueSchedule() {
      // Both groups share one schedule of teamCount/2 entries; buildLeagueFixtures and playLeagueRound offset
      // the second group by 16. An odd teamCount would leave one entry out of the grid.
      leagueRounds = new byte[teamCount >> 1][teamCount >> 1];
      rankOrder = new byte[teamCount];
   }

   private static void resetStandings() {
      round = 0;

      for (int cell = 0; cell < teamCount; cell++) {
         for (int slot = 0; slot < 8; slot++) {
            standings[cell][slot] = 0;
         }
      }
   }

   private static void clearDraw() {
      for (int cell = 0; cell < teamCount; cell++) {
         slotTeams[cell] = -1;
      }
   }

   // Fills leagueRounds[row][col] (row < col) with the round in which the two entries meet
   private static void buildLeagueSchedule() {
      int half = teamCount >> 1;

      // The diagonal and everything below it stay 0, meaning no meeting.
      for (int row = 0; row < half; row++) {
         for (int col = 0; col < half; col++) {
            leagueRounds[row][col] = 0;
         }
      }

      // Entry 0 meets entry col in round col, which seeds the table.
      for (byte col = 1; col < half; col++) {
         leagueRounds[0][col] = col;
      }

      // Each later row starts one round after the pairing in the row above (same column). It must
      // avoid rounds its own index already used as a column in earlier rows. With half 4 the
      // result is 0-1:1, 0-2:2, 0-3:3, 1-2:3, 1-3:2, 2-3:1, so every round pairs all four entries
      // once. The last row is skipped because it has no column to its right.
      for (byte row = 1; row < half - 1; row++) {
         for (int col = row + 1; col < half; col++) {
            byte round = (byte)(leagueRounds[row - 1][col] + 1);
            int placed = 0;

            // Repeats until this row has not already used the round against an earlier row. Each
            // clash bumps the round and rescans from prev 0; a round above half-1 wraps back to 1.
            while (placed == 0) {
               if (round > half - 1) {
                  round = (byte)(round - (half - 1));
               }

               boolean taken = false;

               for (int prev = 0; prev < row; prev++) {
                  if (leagueRounds[prev][row] == round) {
                     taken = true;
                     round++;
                     break;
                  }
               }

               if (!taken) {
                  placed = 1;
               }
            }

            leagueRounds[row][col] = round;
         }
      }
   }

   /**
    * Finds the pairings of the next round (round + 1) in both groups and writes each as row
    * and column entry at a stride of 4. It then picks the opponent of matchTeams[0]. userAtHome is true
    * when matchTeams[0] is the row side. If no pairing holds matchTeams[0], matchTeams[1] keeps its
    * previous value.
    */
   private static void buildLeagueFixtures() {
      // teamCount*2 slots cover teamCount/2 pairings at stride 4.
      for (int slot = 0; slot < teamCount << 1; slot++) {
         fixtures[slot] = -1;
      }

      int pairCount = 0;

      for (int group = 0; group < 2; group++) {
         for (int row = 0; row < teamCount >> 1; row++) {
            for (int col = 0; col < teamCount >> 1; col++) {
               if (leagueRounds[row][col] == round + 1) {
                  fixtures[pairCount * 4] = (byte)(group == 0 ? row : row + 16);
                  fixtures[pairCount * 4 + 1] = (byte)(group == 0 ? col : col + 16);
                  if (fixtures[pairCount << 2] == matchTeams[0]) {
                     matchTeams[1] = fixtures[(pairCount << 2) + 1];
                     userAtHome = true;
                  } else if (fixtures[(pairCount << 2) + 1] == matchTeams[0]) {
                     matchTeams[1] = fixtures[pairCount << 2];
                     userAtHome = false;
                  }

                  pairCount++;
               }
            }
         }
      }

      loadTeam(1, slotTeams[matchTeams[1]], 0);
   }

   /**
    * Plays every pairing of the current round in both groups. Slot 1 of a standings row is points:
    * outcome 3 gives the row entry 3, outcome 2 gives each entry 1, and anything else gives the
    * column entry 3.
    */
   private static void playLeagueRound() {
      historyCount = 0;
      int half = teamCount >> 1;

      for (int group = 0; group < 2; group++) {
         int base = group == 0 ? 0 : 16;

         for (int row = 0; row < half; row++) {
            for (int col = 0; col < half; col++) {
               if (leagueRounds[row][col] == round) {
                  byte outcome = playFixture(row + base, col + base);
                  // With outcome 3, 2 or 1, the row entry's counter lands in slot 2, 3 or 4. The
                  // column entry's lands in 4, 3 or 2, so the two sides mirror each other.
                  standings[row + base][5 - outcome]++;
                  standings[col + base][outcome + 1]++;
                  if (outcome == 3) {
                     standings[row + base][1] = (byte)(standings[row + base][1] + 3);
                  } else if (outcome == 2) {
                     standings[row + base][1]++;
                     standings[col + base][1]++;
                  } else {
                     standings[col + base][1] = (byte)(standings[col + base][1] + 3);
                  }
               }
            }
         }
      }
   }

   /**
    * Sorts each group on its own (0..half-1 and 16..16+half-1) by points, descending, then by the
    * short read at slot 5. rankOrder ends up holding cell numbers in rank order.
    */
   private static void rankLeague() {
      int half = teamCount >> 1;
      byte[] points = new byte[teamCount];
      short[] tieBreaks = new short[teamCount];

      for (int cell = 0; cell < teamCount; cell++) {
         rankOrder[cell] = (byte)cell;
         points[cell] = standings[cell][1];
         tieBreaks[cell] = readShort(standings[cell], 5);
      }

      for (int group = 0; group < 2; group++) {
         for (int first = group == 0 ? 0 : 16; first < half + (group == 0 ? 0 : 16); first++) {
            for (int second = first + 1; second < half + (group == 0 ? 0 : 16); second++) {
               // Swaps when a later entry has more points, or equal points and a larger tie-break.
               // This exchange sort does not keep equal entries in input order.
               if (points[first] < points[second] || points[first] == points[second] && tieBreaks[first] < tieBreaks[second]) {
                  byte pointsTmp = points[first];
                  points[first] = points[second];
                  points[second] = pointsTmp;
                  byte indexTmp = rankOrder[first];
                  rankOrder[first] = rankOrder[second];
                  rankOrder[second] = indexTmp;
                  short tieTmp = tieBreaks[first];
                  tieBreaks[first] = tieBreaks[second];
                  tieBreaks[second] = tieTmp;
               }
            }
         }
      }

      // Scans all ranks, so matchTeams[0] is found in either group; if it is absent, lastIndex keeps
      // its old value.
      for (int rank = 0; rank < teamCount; rank++) {
         if (rankOrder[rank] == matchTeams[0]) {
            lastIndex = rank;
         }
      }
   }

   /**
    * game_sav layout: 0-281 teamRecords, 282 lastTrophy, 283-292 trophies, 293 gold, 294-296
    * option flags, 297-303 progress. With returnScreen 120, bytes 0-293 keep whatever gameBuffer
    * already held. With pausedInMatch, bytes 297-303 do too, and syncGame's load skips them under the
    * same test.
    */
   private static void packGameBuffer() {
      if (returnScreen != 120) {
         for (int index = 0; index < 282; index++) {
            gameBuffer[index] = teamRecords[index];
         }

         gameBuffer[282] = (byte)lastTrophy;
         System.arraycopy(trophies, 0, gameBuffer, 283, 10);
         // gold is stored in one signed byte, so only -128..127 survive a save.
         gameBuffer[293] = (byte)matchesPlayed;
      }

      gameBuffer[294] = (byte)(hasOption ? 1 : 0);
      gameBuffer[295] = (byte)(isKeyboardVisible ? 1 : 0);
      gameBuffer[296] = (byte)(showAimArrow ? 1 : 0);
      if (pausedInMatch) {
         return;
      }

      gameBuffer[297] = (byte)aiSkill;
      gameBuffer[298] = (byte)matchLengthIndex;
      gameBuffer[299] = (byte)stadium;
      gameBuffer[300] = (byte)weather;
      gameBuffer[301] = (byte)kitAccents;
      gameBuffer[302] = (byte)goalPalette;
      gameBuffer[303] = (byte)extraTimeSetting;
   }

   /**
    * Load opens with create true, so an empty store is seeded with the current state. Save uses
    * setRecord(1) and depends on that record existing.
    */
   private static void syncGame(boolean save) {
      try {
         if (save) {
            saveStore = RecordStore.openRecordStore("game_sav", true);
            packGameBuffer();
            saveStore.setRecord(1, gameBuffer, 0, gameBuffer.length);
         } else {
            saveStore = RecordStore.openRecordStore("game_sav", true);
            if (saveStore.getNumRecords() > 0) {
               saveStore.getRecord(1, gameBuffer, 0);

               for (int index = 0; index < 282; index++) {
                  teamRecords[index] = gameBuffer[index];
               }

               lastTrophy = gameBuffer[282];
               System.arraycopy(gameBuffer, 283, trophies, 0, 10);
               matchesPlayed = gameBuffer[293];
               hasOption = gameBuffer[294] == 1;
               isKeyboardVisible = gameBuffer[295] == 1;
               showAimArrow = gameBuffer[296] == 1;
               if (!pausedInMatch) {
                  aiSkill = gameBuffer[297];
                  matchLengthIndex = gameBuffer[298];
                  stadium = gameBuffer[299];
                  weather = gameBuffer[300];
                  kitAccents = gameBuffer[301];
                  goalPalette = gameBuffer[302];
                  extraTimeSetting = gameBuffer[303];
               }
            } else {
               packGameBuffer();
               saveStore.addRecord(gameBuffer, 0, gameBuffer.length);
            }
         }

         saveStore.closeRecordStore();
      } catch (Exception ex) {
      }
   }

   /**
    * trophies holds two bytes per competition: a used flag, then the slotTeams value of
    * matchTeams[0]. Its 10 bytes allow competitions 0-4; competition 2 writes trophies[4] and [5].
    */
   private static void saveTrophy() {
      int slot = competition;
      trophies[slot << 1] = 1;
      trophies[(slot << 1) + 1] = slotTeams[matchTeams[0]];
      lastTrophy = slot;
      syncGame(true);
   }

   /**
    * Maps group and variant to slot 0-4, with 11 redCards per slot; group 2, variant 4, player 3
    * uses redCards[47]. Any other pair falls to slot 0. getRedCard must use the same mapping.
    */
   private static void syncRedCards(boolean save, int group, int variant) {
      try {
         saveStore = RecordStore.openRecordStore("record_redcard", true);
         byte[] data = new byte[220];
         int slot = 0;
         if (group == 1) {
            if (variant == 0) {
               slot = 1;
            } else if (variant == 2) {
               slot = 2;
            }
         } else if (group == 2) {
            if (variant == 3) {
               slot = 3;
            } else if (variant == 4) {
               slot = 4;
            }
         }

         if (save) {
            // The other slots keep what the record holds.
            saveStore.getRecord(1, data, 0);
            for (int player = 0; player < 11; player++) {
               redCards[player + slot * 11] = GameState.current.units[player].bookings;
               writeInt(data, (player << 2) + slot * 44, redCards[player + slot * 11]);
            }

            saveStore.setRecord(1, data, 0, data.length);
         } else if (saveStore.getNumRecords() > 0) {
            saveStore.getRecord(1, data, 0);

            for (int player = 0; player < 11; player++) {
               redCards[player + slot * 11] = readInt(data, (player << 2) + slot * 44);
            }
         } else {
            for (int player = 0; player < 11; player++) {
               writeInt(data, (player << 2) + slot * 44, redCards[player + slot * 11]);
            }

            saveStore.addRecord(data, 0, data.length);
         }
      } catch (Exception ex) {
      } finally {
         try {
            saveStore.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   private static int getRedCard(int player, int group, int variant) {
      int slot = 0;
      if (group == 1) {
         if (variant == 0) {
            slot = 1;
         } else if (variant == 2) {
            slot = 2;
         }
      } else if (group == 2) {
         if (variant == 3) {
            slot = 3;
         } else if (variant == 4) {
            slot = 4;
         }
      }

      return redCards[player + slot * 11];
   }

   protected final void hideNotify() {
      resetInput();
      pressX = -1000;
      pressY = -1000;
      highlighted = false;
      hidden = true;
      heldKeys = 0;
      int inSpecialScreen = screenState == 2 && screenId == 50 ? 1 : 0;
      // Pausing sets pausedInMatch, which makes later game_sav saves and loads leave bytes 297-303 alone.
      if ((screenState == 4 || screenState == 2 && screenId == 50) && inSpecialScreen == 0) {
         setState(2);
         changeState(3);
         pausedInMatch = true;
      }

      // Screen 120 writes game_sav whenever the canvas is hidden.
      if (screenState == 2 && screenId == 120) {
         syncGame(true);
      }

      try {
         // Remembers the choice so showNotify can restart music; only pausedSound 13 is replayed
         // there.
         if (currentSound == 13 || currentSound == 11 || currentSound == 7 || currentSound == 7) {
            this.resumeSound = true;
            this.pausedSound = currentSound;
         }

         if (screenState == 2 && screenId == 101) {
            this.resumeSound = true;
            this.pausedSound = currentSound;
         }

         // The try keeps a failing stopSound from skipping the exitRequested2 check below.
         stopSound();
      } catch (Exception ex) {
      }

      if (screenId == 139 && returnScreen == 3) {
         exitRequested2 = true;
      }
   }

   protected final void showNotify() {
      resetInput();
      pressX = -1000;
      pressY = -1000;
      highlighted = false;
      hidden = false;
      resetInput();
      needsRedraw = true;
      // States 5 and 10 request a flash unless the first load is still running.
      if ((screenState == 5 || screenState == 10) && !firstLoad) {
         flashRequested = true;
      }

      if (screenId == 101) {
         pendingPick = 0;
         menuCursor = 0;
         screenTicks = 0;
         visibleMenuRow = 0;
         subCursor = 0;
         markedSlot = 0;
         lineupTop = 0;
         inputLocked = false;
      }

      if (screenId == 101) {
         menuItemCount = 0;
      }

      if (screenState == 1) {
         menuCursor = 1;
      }

      if (screenState == 2 && (screenId == 124 || screenId == 139 || screenId == 53) && menuCursor == 0 || screenState == 9) {
         menuCursor = 1;
      }

      // Music resumes only for pausedSound 13, and not in screen states 4, 6 or 10 or on screenId 3.
      // The flag is cleared either way, so a replay happens at most once per hide.
      if (checkedB && this.resumeSound) {
         if (this.pausedSound == 13 && screenState != 6 && screenState != 4 && screenId != 3 && screenState != 10) {
            playSound(this.pausedSound);
         }

         this.resumeSound = false;
      }

      if (screenId == 139 && returnScreen == 3) {
         exitRequested2 = true;
      }
   }

   /**
    * Only ever clears a bit, since the XOR runs just when the bit is set. A mask of exactly 256
    * (bit 8 alone) is reset to 0, and the result is saved at once.
    */
   private static void clearAchievement(int bit) {
      if ((achieveMask & 1 << bit) != 0) {
         achieveMask ^= 1 << bit;
      }

      if (achieveMask == 256) {
         achieveMask = 0;
      }

      syncAchievements(true);
   }

   /**
    * Same nine-byte 0/1 format as syncUnlocks, kept in "lockachieve" through the cashStore handle.
    */
   private static void syncAchievements(boolean save) {
      try {
         byte count = 9;
         byte[] flags = new byte[count];
         cashStore = RecordStore.openRecordStore("lockachieve", true);
         if (save) {
            for (int bit = 0; bit < count; bit++) {
               if ((achieveMask & 1 << bit) != 0) {
                  flags[bit] = 1;
               } else {
                  flags[bit] = 0;
               }
            }

            cashStore.setRecord(1, flags, 0, flags.length);
         } else if (cashStore.getNumRecords() > 0) {
            cashStore.getRecord(1, flags, 0);
            achieveMask = 0;

            for (int bit = 0; bit < count; bit++) {
               if (flags[bit] == 1) {
                  achieveMask |= 1 << bit;
               }
            }
         } else {
            for (int bit = 0; bit < count; bit++) {
               if ((achieveMask & 1 << bit) != 0) {
                  flags[bit] = 1;
               } else {
                  flags[bit] = 0;
               }
            }

            cashStore.addRecord(flags, 0, flags.length);
         }
      } catch (Exception ex) {
      } finally {
         try {
            cashStore.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * score is kept as a 4-byte big-endian int. Save adds the record when the store is empty, so it
    * works before any load.
    */
   private static void syncCash(boolean save) {
      try {
         cashStore = RecordStore.openRecordStore("cash_pack", true);
         byte[] data = new byte[4];
         if (save) {
            writeInt(data, 0, score);
            if (cashStore.getNumRecords() == 0) {
               cashStore.addRecord(data, 0, data.length);
            } else {
               cashStore.setRecord(1, data, 0, data.length);
            }
         } else if (cashStore.getNumRecords() > 0) {
            cashStore.getRecord(1, data, 0);
            score = readInt(data, 0);
         } else {
            writeInt(data, 0, score);
            cashStore.addRecord(data, 0, data.length);
         }
      } catch (Exception ex) {
      } finally {
         try {
            cashStore.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   // Big-endian 32-bit write
   private static void writeInt(byte[] data, int offset, int value) {
      // 0x01020304 is written as 1, 2, 3, 4.
      data[offset] = (byte)(value >> 24);
      data[offset + 1] = (byte)(value >> 16 & 0xFF);
      data[offset + 2] = (byte)(value >> 8 & 0xFF);
      data[offset + 3] = (byte)value;
   }

   /**
    * Each byte is masked with 255 so its sign does not spread into higher bits; FF FF FF FE reads
    * back as -2.
    */
   private static int readInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24
         | (data[offset + 1] & 255) << 16
         | (data[offset + 2] & 255) << 8
         | data[offset + 3] & 255;
   }


    private static void renderFrame()
    {
        if(firstLoad)
            return;
        // With the HUD hidden this frame is recorded: frameRecord slots 0..2 hold the length and view
        // position, and the record is appended to the ring at the end of the frame.
        if(!isRecordingOff())
        {
            frameRecordLength = 3;
            frameRecord[1] = (short)viewX;
            frameRecord[2] = (short)viewY;
        }
        Actor.drawListSize = 0;
        int savedX = 0;
        int savedY = 0;
        for(int l = 0; l < Actor.objectCount; l++)
        {
            Actor obj;
            if((obj = Actor.objectsById[l]).drawMode == 3 || (obj == Actor.ringA || obj == Actor.ringB) && GameState.gameMode != 11 || obj == Actor.spareUnit && GameState.subMode != 12 || obj.kind == 15 && (GameState.gameMode != 9 || matchPhase != 100) && GameState.gameMode != 13 && GameState.subMode != 1 && GameState.subMode != 2 && GameState.subMode != 12 || obj.kind == 16 && (GameState.gameMode != 11 && GameState.gameMode != 13 && GameState.gameMode != 1 && GameState.gameMode != 9 && (GameState.subMode != 2 && GameState.subMode != 12 || GameState.subMode == 2 && GameState.selectedSide == GameState.restartTeam.side && GameState.pendingUnit == null) || GameState.gameMode == 11 && pitchLayouts[stadium] != 0))
                continue;
            obj.checkVisible(viewX, viewY);
            // Kind 2 stays in the list even off screen.
            if(!obj.onScreen && obj.kind != 2)
                continue;
            // Mode 2 objects are drawn at once and never enter the list, so they end up beneath
            // everything sorted.
            if(obj.drawMode == 2)
            {
                obj.draw(graphics, viewX, viewY);
                continue;
            }
            // The kind 2 object sorts by Actor.shadowScreenX/Y; its own computed position is kept
            // and put back on Actor.ball after the loop.
            if(obj.kind == 2)
            {
                savedX = obj.screenX;
                savedY = obj.screenY;
                obj.screenX = Actor.shadowScreenX;
                obj.screenY = Actor.shadowScreenY;
                // One pixel up, so objects added later at the same Y sort after it.
                if(Unit.autoFire)
                    obj.screenY--;
            }
            if(matchKind == 2 && obj.kind == 0)
            {
                Unit actor = (Unit)obj;
                if(obj == Actor.spareUnit)
                    continue;
                if(actor.team.side == 1 && actor.slot != 0)
                    continue;
            }
            // insert into the draw list, kept sorted by screen Y
            int pos;
            for(pos = 0; pos < Actor.drawListSize && Actor.drawList[pos].screenY < obj.screenY; pos++);
            // The scan stops at the first entry with equal or greater Y, so a new object goes
            // ahead of earlier ones at the same Y and draws beneath them.
            for(int k1 = Actor.drawListSize; k1 > pos; k1--)
                Actor.drawList[k1] = Actor.drawList[k1 - 1];
            Actor.drawList[pos] = obj;
            Actor.drawListSize++;
        }

        // If no kind 2 object was listed, Actor.ball gets 0, 0.
        Actor.ball.screenX = savedX;
        Actor.ball.screenY = savedY;
        int barrierSlot = -1;
        for(int l1 = 0; l1 < Actor.drawListSize; l1++)
        {
            if(Actor.drawList[l1].kind == 3)
                barrierSlot = l1;
            if(Actor.drawList[l1].kind == 0 && (firstActorSlot > l1 || firstActorSlot == -1))
                firstActorSlot = l1;
        }

        // The last kind 3 entry trades places with the earliest actor, so it draws before that
        // actor whatever their Y.
        if(firstActorSlot != -1 && barrierSlot != -1)
        {
            Actor swap = Actor.drawList[barrierSlot];
            Actor.drawList[barrierSlot] = Actor.drawList[firstActorSlot];
            Actor.drawList[firstActorSlot] = swap;
        }
        // Beyond 135168 either way, the hero's order against the barrier follows drawsOverGoal()
        // instead of Y: past it, the hero moves to draw after the barrier; otherwise before it,
        // shifting the entries between by one.
        if(Actor.ball.worldX > 135168 || Actor.ball.worldX < -135168)
        {
            int barrierIndex = -1;
            int heroIndex = -1;
            for(int j2 = 0; j2 < Actor.drawListSize; j2++)
            {
                Actor other;
                if((other = Actor.drawList[j2]).kind == 3)
                    barrierIndex = j2;
                else
                if(other.kind == 2)
                    heroIndex = j2;
            }

            if(barrierIndex != -1 && heroIndex != -1)
                if(barrierIndex < heroIndex)
                {
                    if(!Actor.drawsOverGoal())
                    {
                        for(int k2 = heroIndex; k2 > barrierIndex; k2--)
                            Actor.drawList[k2] = Actor.drawList[k2 - 1];

                        Actor.drawList[barrierIndex] = Actor.ball;
                    }
                } else
                if(Actor.drawsOverGoal())
                {
                    for(int l2 = heroIndex; l2 < barrierIndex; l2++)
                        Actor.drawList[l2] = Actor.drawList[l2 + 1];

                    Actor.drawList[barrierIndex] = Actor.ball;
                }
        }
        if(powerBarVisible)
        {
            int bannerOffsetX = GameState.restartTeam.flipped ? 0x21000 : 0xfffde000;
            // Maps barCursorX - barX linearly from 0..115 onto shotMinY..shotMaxY; 0 gives
            // shotMinY, 115 gives shotMaxY.
            int bannerY = Unit.shotMinY + ((Unit.shotMaxY - Unit.shotMinY) * (barCursorX - barX)) / 115;
            Actor.markerSprite.setAnimation(GameState.restartTeam.flipped ? 33 : 34, true);
            projectCoords(bannerOffsetX, bannerY, 0);
            Actor.markerSprite.screenX = targetX;
            Actor.markerSprite.screenY = targetY;
            Actor.markerSprite.draw(graphics, viewX, viewY);
        }
        if(GameState.markerActive())
        {
            GameState.markerPending = false;
            int markerX = Actor.ball.screenX - viewX - GameState.markerRadius;
            int markerY = Actor.ball.screenY - viewY - (GameState.markerRadius >> 1);
            graphics.setColor(0xffea00);
            SpriteSheet.drawArc(graphics, markerX, markerY, GameState.markerRadius << 1, GameState.markerRadius, 0, 360);
            // A second ellipse 2 px wider doubles the outline thickness.
            SpriteSheet.drawArc(graphics, markerX - 1, markerY, (GameState.markerRadius << 1) + 2, GameState.markerRadius, 0, 360);
            if(GameState.markerAngle < 354)
                SpriteSheet.fillArc(graphics, markerX, markerY, GameState.markerRadius << 1, GameState.markerRadius, GameState.markerAngle, 5);
            GameState.markerAngle = GameState.markerAngle < 339 ? GameState.markerAngle + 20 : 0;
        }
        for(int n = 0; n < Actor.drawListSize; n++)
        {
            if(Actor.drawList[n].kind == 2 && ((Actor.moving && dimmed && Unit.lastToucher.team.status == 0) || showShotTrail))
            {
                Actor.drawingTrail = true;
                Actor trailObj = Actor.drawList[n];
                // The trail copies reuse this object; position, step and sprite are saved here and
                // restored afterwards, so its real draw below is unchanged.
                int oldX = trailObj.worldX;
                int oldY = trailObj.worldY;
                int oldZ = trailObj.worldZ;
                int oldStep = trailObj.sequenceStep;
                int oldSprite = trailObj.spriteId;
                // draw the stored trail positions as fading copies
                for(int step = 0; step < Actor.trailLength && Actor.ballState != 7; step++)
                {
                    trailObj.worldX = Actor.trail[step * Actor.trailStride];
                    trailObj.worldY = Actor.trail[step * Actor.trailStride + 1];
                    trailObj.worldZ = Actor.trail[step * Actor.trailStride + 2];
                    // Frames count down to a base: with trailLength 4, steps 0..3 use frames 11..8
                    // in this case and 4..1 otherwise; frame 0 is left for the object itself.
                    if((Actor.ballState == 9 && (Unit.lastToucher.flags & 4) != 0) || (Actor.ballState == 1 && (Unit.lastToucher.flags & 2) != 0) || (Actor.ballState == 2 && (Unit.lastToucher.flags & 2) != 0) || (Unit.dribbler != null && (Unit.dribbler.flags & 0x10) != 0) || showShotTrail)
                        trailObj.setAnimation((8 + Actor.trailLength) - step - 1, true);
                    else
                        trailObj.setAnimation((1 + Actor.trailLength) - step - 1, true);
                    trailObj.checkVisible(viewX, viewY);
                    trailObj.draw(graphics, viewX, viewY);
                }

                trailObj.worldX = oldX;
                trailObj.worldY = oldY;
                trailObj.worldZ = oldZ;
                trailObj.setAnimation(0, true);
                trailObj.sequenceStep = oldStep;
                trailObj.spriteId = oldSprite;
                trailObj.checkVisible(viewX, viewY);
                Actor.drawingTrail = false;
            }
            Actor.drawList[n].draw(graphics, viewX, viewY);
        }

        boolean useGameFocus = (GameState.gameMode == 4 || GameState.gameMode == 5 || GameState.gameMode == 3 || GameState.gameMode == 7 || GameState.gameMode == 6) && GameState.subMode >= 5 && GameState.subMode < 11;
        if(useGameFocus && GameState.focusActor != null)
            drawLabel(GameState.focusActor);
        else
        if(!useGameFocus && Unit.carrier != null)
            drawLabel(Unit.carrier);
        if(showShotTrail)
        {
            Actor.shotEffect.draw(graphics, viewX, viewY);
            Actor.shotEffect.advanceFrame();
            if(Actor.shotEffect.finished)
                showShotTrail = false;
        }
        if(inWorldPass)
        {
            for(int i1 = 0; i1 < Actor.objectCount; i1++)
            {
                Actor current;
                if((current = Actor.objectsById[i1]).kind == 2)
                {
                    int speed = Math.abs(current.velX) + Math.abs(current.velY) + Math.abs(current.velZ);
                    if(speed > 1024)
                        speed = 1024;
                    // Speed is capped at 1024, so delay runs from 10 down to -6; only delay under
                    // 8, i.e. speed 192 or more, ever animates. The shared counter is incremented
                    // on every call, before delay is checked; speed 512 gives delay 2, one
                    // animation every third call.
                    int delay = 10 - (speed >> 6);
                    if(menuCursor++ >= delay && delay < 8)
                    {
                        menuCursor = 0;
                        current.advanceFrame();
                    }
                } else
                if(current.drawMode != 3)
                    current.advanceFrame();
            }

        }
        if(!isRecordingOff())
        {
            // Free slots between the write end (replayEnd) and the oldest record (replayStart) in the
            // 2580-slot ring. Once wrapped, with replayStart at or past replayEnd, it is the gap between
            // them; otherwise it runs to the end and around, e.g. replayEnd 2500 and replayStart 100
            // give 180.
            int free;
            if(replayStart >= replayEnd && replayRecorded)
                free = replayStart - replayEnd;
            else
                free = (2580 - replayEnd) + replayStart;
            // Reserves one more slot, where the record's length is repeated at its end.
            frameRecordLength = frameRecordLength + 1;
            // drop the oldest records from the circular buffer until the new one fits
            while(free <= frameRecordLength)
            {
                // Each record starts with its own length, so replayStart skips whole records. The loop
                // ends only with free greater than the record, so the write end never lands on
                // replayStart.
                free += replayRing[replayStart];
                if((replayStart += replayRing[replayStart]) >= 2580)
                    replayStart -= 2580;
            }

            frameRecord[0] = (short)frameRecordLength;
            frameRecord[frameRecordLength - 1] = (short)frameRecordLength;
            // Reaching exactly 2580 takes the split path with an empty second copy, leaving
            // replayEnd at 0 rather than 2580.
            if(replayEnd + frameRecordLength < 2580)
            {
                System.arraycopy(frameRecord, 0, replayRing, replayEnd, frameRecordLength);
                replayEnd += frameRecordLength;
            } else
            {
                // E.g. replayEnd 2578 and a 4-slot record: two slots go at the end, two at the
                // start, and replayEnd becomes 2.
                int firstPart = 2580 - replayEnd;
                System.arraycopy(frameRecord, 0, replayRing, replayEnd, firstPart);
                System.arraycopy(frameRecord, firstPart, replayRing, 0, frameRecordLength - firstPart);
                replayEnd = frameRecordLength - firstPart;
            }
            replayRecorded = true;
        }
        if(GameState.gameMode == 11 || GameState.gameMode == 1 || GameState.ambientActive)
            Actor.bumperA.advanceFrame();
    }

    private static void drawLabel(Unit actor)
    {
        // Status 0 gets no label.
        if(actor.team.status == 0)
            return;
        int top = actor.screenY;
        // The label sits 44 px above the actor's screen position.
        int labelY = 0 + top - viewY - 44;
        drawString(graphics, playerNames[actor.team.side][actor.slot], actor.screenX - viewX, labelY, 2, 18, 0);
    }

    private static void drawEffects()
    {
        SpriteSheet sheet;
        int frameCount = (sheet = SpriteSheet.instances[11]).seqLength[0] & 255;
        for(int j = 0; j < 10; j++)
        {
            int base;
            // Each of the 10 effects takes 4 ints: packed transform and sequence, frame, x, y. A
            // negative first int marks a free slot.
            if(effectData[base = j << 2] < 0)
                continue;
            int x = effectData[base + 2] - viewX;
            int y = effectData[base + 3] - viewY;
            // 20 px margin around the 320x240 view.
            if(x + 20 < 0 || x - 20 > 320 || y + 20 < 0 || y - 20 > 240)
                continue;
            // Bits 6-7 hold the transform, bits 0-5 the sequence.
            int transform = (effectData[base] & 0xc0) >> 6;
            int sequence = effectData[base] & 0x3f;
            // The frame advances only while visible and holds on the last frame.
            if(effectData[base + 1] < frameCount - 1)
                effectData[base + 1]++;
            sheet.drawSequence(graphics, sequence, effectData[base + 1], x, y, transform, 0, 0);
        }

    }

    private static void drawHud()
    {
        confirming = true;
        int frame = 50;
        if(exitButtonPressed && !actionTriggered)
            frame = 48;
        SpriteSheet.setClipRegion(graphics, 260, 0, 60, 40);
        SpriteSheet.instances[4].drawSequence(graphics, frame, 0, 293, 24, 2, 0, 0);
        if(GameState.gameMode == 11 || GameState.gameMode == 12 || GameState.gameMode == 13)
            Actor.menuSprite.spriteSheet.drawWithPalette(graphics, highlighted ? 106 : 105, 0, 250, 4, 0, 0);
    }

    // Uniform random int from a to b, both included. The bounds may come in either order: Actor
    // passes random(-velX, velX >> 1) with velX > 0.
    public static int randomRange(int a, int b) {
        if (a > b) {
            int t = a;
            a = b;
            b = t;
        }
        return a + random.nextInt(b - a + 1);
    }

    // value held within min..max
    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    // Square root of a value in 8.8 fixed point (the callers shift their squares down by 8 to stay
    // in the int range), so the root comes back in whole units: sqrt(value * 256), rounded down.
    public static int sqrt(int value) {
        return (int) Math.sqrt((double) value * 256);
    }

    // Length of (dx, dy). Doubles, since world offsets squared pass the int range.
    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    // Cheap octagonal estimate of the length of (dx, dy): the larger axis plus 3/8 of the smaller,
    // within 7% of distance(). It is 0 only for (0, 0).
    public static int approxDistance(int dx, int dy) {
        dx = Math.abs(dx);
        dy = Math.abs(dy);
        return dx > dy ? dx + (3 * dy >> 3) : dy + (3 * dx >> 3);
    }

    // Whether (px, py) is within radius of the segment from (ax, ay) to (bx, by).
    public static boolean nearSegment(int px, int py, int ax, int ay, int bx, int by, int radius) {
        double vx = bx - ax;
        double vy = by - ay;
        double wx = px - ax;
        double wy = py - ay;
        double len2 = vx * vx + vy * vy;
        // t is the position of the nearest point along the segment, 0 at a and 1 at b
        double t = len2 == 0 ? 0 : (wx * vx + wy * vy) / len2;
        if (t < 0) {
            t = 0;
        } else if (t > 1) {
            t = 1;
        }
        wx -= t * vx;
        wy -= t * vy;
        return wx * wx + wy * wy <= (double) radius * radius;
    }

    // Whether the step from (ax, ay) to (bx, by) reaches or passes the line through (x, y) square
    // to the step: a is still short of that line and b is on it or past it. A step that starts on
    // the line, or a zero step, gives false, so a view already at its target counts as arrived.
    public static boolean crossesLine(int x, int y, int ax, int ay, int bx, int by) {
        long dx = bx - ax;
        long dy = by - ay;
        return (ax - x) * dx + (ay - y) * dy < 0 && (bx - x) * dx + (by - y) * dy >= 0;
    }

    // Signed 16-bit big-endian value at offset (high byte first, as standings[i][5..6] are
    // written).
    private static short readShort(byte[] data, int offset) {
        return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
    }

    // Adds one to the match statistic stat of team side (counters[side][stat], shown in the match
    // report).
    public static void incrementCounter(int side, int stat) {
        matchStats[side][stat]++;
    }

    // Gives back an unchecked throwable for `throw rethrow(t)`: runtime exceptions as they are,
    // errors are thrown here, checked exceptions are wrapped with their text.
    private static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /** A held key younger than this many frames (keyAge) counts as a quick tap (Unit, drag turn). */
    static int holdThreshold = 3;

    // Device key or touch code -> game key bit; 0 for any other code (e.g. the -256 "no touch key"
    // sentinel). The scene is drawn a quarter turn onto the portrait screen (game up is the
    // device's right edge, game right its bottom edge), so the arrows and the digit pad are turned
    // with it: the key that points up on the turned picture moves up in the game.
    private static int keyBit(int code) {
        switch (code) {
            case -4: case '6': case -253: return 1;      // up
            case -249: return 2;                         // up-right
            case -2: case '8': case -244: return 4;      // right
            case -247: return 8;                         // down-right
            case -3: case '4': case -254: return 16;     // down
            case -248: return 32;                        // down-left
            case -1: case '2': case -255: return 64;     // left
            case -250: return 128;                       // up-left
            case -5: case '5': case -252: return 256;    // fire / select
            case '*': case -245: return 512;
            case '0': case -251: return 1024;
            case '#': return 2048;
            case -7: return 4096;                        // back (right soft key, BACK box)
            case -6: case -246: return 8192;             // OK / pause (left soft key, OK box)
            case '9': return 2 | 1 << 14;                // pad up-right
            case '7': return 1 << 15;                    // pad down-right
            case '1': return 1 << 16;                    // pad down-left
            case '3': return 128 | 1 << 17;              // pad up-left
        }
        return 0;
    }

    // Makes keys the live key state and queues it, so paint sees every change, one per frame.
    private static void setKeys(int keys) {
        if (keys != liveKeys) {
            liveKeys = keys;
            int next = (keyQueueEnd + 1) % 6;
            // A full ring drops the change; paint reads the live state once the ring is empty.
            if (next != keyQueueHead) {
                keyQueue[keyQueueEnd] = keys;
                keyQueueEnd = (byte) next;
            }
        }
    }

    protected final void keyPressed(int code) {
        int keys = liveKeys;
        // Codes from -6 down (soft keys and the touch codes) are held one at a time: a new one
        // lets go of the last, and pointerReleased lets go of the one still held (heldKeyCode).
        if (code <= -6) {
            keys &= ~keyBit(heldKeyCode);
            heldKeyCode = code;
        }
        setKeys(keys | keyBit(code));
    }

    protected final void keyReleased(int code) {
        setKeys(liveKeys & ~keyBit(code));
    }

    // A key in mask went down this frame.
    static boolean isPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    // A key in mask is down (including one that went down this frame).
    static boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    // A key in mask went up this frame.
    static boolean isJustReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    // A key in mask was pressed twice within 5 frames (double tap).
    static boolean isDoubleTapped(int mask) {
        return (doubleTapKeys & mask) != 0;
    }

    static boolean anyPressed() {
        return keysPressed != 0;
    }

    // Frames a key in mask has been down (counted from the last new press), 0 when none is down.
    static int keyAge(int mask) {
        return (heldKeys & mask) != 0 ? framesSincePress : 0;
    }

    // Forgets every key: nothing is down or queued, and no edge is left for this frame, so a
    // press cannot carry into the next screen.
    static void resetInput() {
        liveKeys = 0;
        keyQueueHead = keyQueueEnd;
        heldKeys = 0;
        keysPressed = 0;
        keysReleased = 0;
        lastTapKeys = 0;
        doubleTapKeys = 0;
    }

    // ---- start-up, team loading and match helpers

    /**
     * Runs in the constructor, before full-screen mode. The stored unlocks, achievements and cash
     * are read once here (each sync adds its record with the static defaults when the store is
     * still empty), so a later save cannot overwrite what an earlier run stored. The camera limits
     * are the pitch map (180 x 60 tiles of 16 px, as drawLevelTiles and the /2 archive lay it out)
     * less the 320 x 240 view and one pixel, since drawScrolledMap draws the tile under the view's
     * far edge too; updateCamera and panCameraTo clamp the view to them.
     */
    private void initialize() {
        syncUnlocks(false);
        syncAchievements(false);
        syncCash(false);
        maxViewX = 180 * 16 - 321;
        maxViewY = 60 * 16 - 241;
    }

    /**
     * Loads the team and player database "/d" into teamDb and the name of each of its 92 teams
     * into teamNames. Layout, from its readers (loadTeam, readName, findRowWithType,
     * fillDraw, placeTeam, drawPlayerStats): bytes 0..91 one rating per team; at 92 + 14 * team
     * the team record, starting with the name offset (u16) and length (u8); at
     * 1380 + 7 * (16 * team + player) the player records; from 11684 on the names, one byte per
     * character.
     */
    private static void loadTeamDb() {
        try {
            InputStream in = "/d".getClass().getResourceAsStream("/d");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            teamDb = out.toByteArray();
            teamNames = new String[92];
            for (int team = 0; team < 92; team++) {
                teamNames[team] = readName(readShort(teamDb, 92 + team * 14), teamDb[92 + team * 14 + 2] & 0xFF);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Names of the teams placed in the competition draw, by draw slot: the draw list of menu 103
     * shows slotNames[slot] for each slot whose slotTeams entry is not -1. Called after each
     * placement or swap and after the draw is filled; changeState drops the table on leaving 103.
     */
    private static void buildDrawNames() {
        slotNames = new String[slotTeams.length];
        for (int slot = 0; slot < slotTeams.length; slot++) {
            if (slotTeams[slot] != -1) {
                slotNames[slot] = teamNames[slotTeams[slot]];
            }
        }
    }

    /**
     * Quick match, on Select in the team picker: the team under the cursor plays at home. The
     * opponent drawn on entering the picker stays, unless it is now the same team (or an empty or
     * locked cell), in which case another one is drawn from the same block of 8 columns. Both kits
     * are loaded, the away team changing kits on a colour clash as on entry, and the match lasts
     * the first match length.
     */
    private static void prepareQuickMatch() {
        matchTeams[0] = teamGrid[gridRow][gridCol];
        int block = gridCol >> 3 << 3;
        while (matchTeams[1] == matchTeams[0] || matchTeams[1] == -1 || isUnlocked(matchTeams[1])) {
            matchTeams[1] = teamGrid[randomRange(0, teamGrid.length - 1)][block + randomRange(0, 7)];
        }
        kitChoice = 1;
        loadTeam(0, matchTeams[0], 0);
        loadTeam(1, matchTeams[1], 1);
        if (kitColors[0] == kitColors[1]) {
            kitChoice = 0;
            loadTeam(1, matchTeams[1], 0);
        }
        matchLengthMs = matchLengths[0] * 60 * 1000;
    }

    /**
     * Line-up of one team back to its start, as the kit screen (104) does for both: every player
     * in his own slot, no substitution recorded and 3 left. The quick match skips that screen.
     */
    private static void resetTeamSlot(int team) {
        for (int i = 0; i < 16; i++) {
            lineup[team * 16 + i] = currentSlots[team * 16 + i] = (byte) i;
        }
        for (int i = 0; i < 6; i++) {
            substitutions[team * 6 + i] = -1;
        }
        subsLeft[team] = subsLeftAtStart[team] = 3;
    }

    /**
     * Quits a match for the menus (quit from the pause menu, leaving a tutorial): music off, the
     * effects cleared and the "unload match" loader (screen 5), which ends in menu nextScreen; the
     * callers set nextScreen right after.
     */
    static void leaveMatch() {
        try {
            stopSound();
        } catch (Exception ex) {
        }
        clearEffects();
        setState(5);
    }

    /**
     * Start-up default of the tactic settings, the values every way into a match sets before the
     * tactics screen: tactic 2 with attack and defence at 5.
     */
    private static void resetTactics() {
        tactic = 2;
        attackLevel = 5;
        defenseLevel = 5;
    }

    /** Frees the 10 match effect slots drawEffects draws (a negative first int marks a free slot). */
    private static void clearEffects() {
        for (int i = 0; i < 10; i++) {
            effectData[i << 2] = -1;
        }
        effectPending = false;
    }

    /** The pause flags, set in pairs everywhere (pausedInMatch: opened from a running match). */
    private static void setPaused(boolean in, boolean out) {
        pausedInMatch = in;
        fadeOut = out;
    }

    /**
     * One player's goal count for the match that is ending (endMatch zeroes all 16, then counts
     * each goal record's scorer, and 3 goals give achievement 2).
     */
    private static void setPlayerGoals(int value, int player) {
        goalsByPlayer[player] = value;
    }

    /**
     * Empties the replay ring at kick-off: the recorder in renderFrame appends records after
     * replayEnd and drops old ones from replayStart. Left over from a previous match over the new,
     * zeroed replayRing, the drop loop would never advance.
     */
    private static void resetReplay() {
        replayEnd = 0;
        replayStart = 0;
        replayRecorded = false;
    }

    /**
     * Cup, on leaving the table for the next fixture: the pairs of the current round (buildCupFixtures,
     * which also sets matchTeams[1] and userAtHome, read right after) and the opponent's kit.
     */
    private static void prepareCupRound() {
        buildCupFixtures();
        loadTeam(1, slotTeams[matchTeams[1]], 0);
    }

    /**
     * League, after the user's match of the current round: the round's other matches are played
     * (the user's with the real score) and the table ranked; rankOrder and lastIndex (the
     * user's place) are what menu 122 reads when the group stage ends.
     */
    private static void updateLeagueTable() {
        playLeagueRound();
        rankLeague();
    }

    /** A darker shade of an RGB colour: every channel halved. */
    private static int darkenColor(int color) {
        return color >> 1 & 0x7F7F7F;
    }

    /**
     * Label offset of a team's tier shown in the line-up info bar: nibble 6 of the team record
     * against labels 105..108, nibble 7 against 109..111.
     */
    static int tierOf(byte value, int field) {
        return clamp(value, 0, field == 6 ? 3 : 2);
    }

    /**
     * The three in-match switches the menu loader (screen 13) turns off at start-up: the timed
     * camera move of followTarget, the shot trail and flash that renderFrame draws after a kick,
     * and the hints toggled by key 2048 on the tactics screen.
     */
    private static void enableFollowAfterPan(boolean on) {
        followAfterPan = on;
    }

    private static void enableShotTrail(boolean on) {
        showShotTrail = on;
    }

    private static void enableHints(boolean on) {
        showHints = on;
    }

    /**
     * A tap took the prompt of the replay viewer or the goal cut-scene (drawMessageScreen sets
     * drawnTop while it draws its bottom label); it is cleared so the same tap cannot act twice.
     */
    private static void dismissOverlay() {
        drawnTop = false;
    }

    /** The unit that made the last kick (recordKick) and the team-mate who passed to it. */
    private static Unit lastKicker;
    private static Unit lastPasser;

    /** Start-up step 1: the pause timer starts from zero. */
    private static void pauseTimerInit() {
        pauseTimer = 0;
    }

    /** A line from the selected unit to the pass receiver, both projected earlier this frame. */
    private static void drawAimArrow() {
        if (Unit.userUnit == null || GameState.passReceiver == null) {
            return;
        }
        SpriteSheet.setClipRegion(graphics, 0, 0, 320, 240);
        graphics.setColor(0xFFFFFF);
        SpriteSheet.drawLine(graphics, selectedScreenX, selectedScreenY, pressX, pressY);
    }

    /** The team names and score at the top of the match screen. */
    private static void drawScoreboard() {
        drawHeader(graphics);
    }

    /** Shows text label id in the hint bar at the bottom of the screen. */
    private static void showLabelHint(int id) {
        showHint(getLabel(id));
    }

    /** The release that confirmed a row is used up, so no later test this frame sees it. */
    private static void confirmEntry() {
        releaseX = -1000;
        releaseY = -1000;
    }

    /** A tapped row becomes the selection; redraw repaints the whole list on the next frame. */
    private static void applySelection(boolean redraw) {
        highlighted = true;
        needsRedraw = redraw;
    }

    /** The camera follows unit u. */
    public static void showPlayer(Unit u) {
        startCameraFollow(true, u, true);
    }

    /** Clears the 16 card records (13 bytes each) of team slot before they are loaded. */
    private static void clearPlayerRecords(int slot) {
        for (int i = slot * 208; i < slot * 208 + 208; ++i) {
            playerRecords[i] = 0;
        }
    }

    /** After a team's data is built, the loader's temporary arrays are freed. */
    private static void collectGarbage() {
        System.gc();
    }

    /** After a goal the camera returns to following the ball. */
    public static void resetPlay() {
        resetCamera(true);
    }

    /**
     * Adds a goal record for team side (6 bytes in goalRecords): credited side, scorer slot, scorer's
     * side (differs from byte 0 for an own goal), minute, second, passer slot or -1.
     */
    public static void recordGoal(int side) {
        if (goalCount >= 100) {
            return;
        }
        int base = goalCount * 6;
        goalRecords[base] = (byte) GameState.teams[side].side;
        goalRecords[base + 1] = (byte) (lastKicker != null ? lastKicker.slot : 0);
        goalRecords[base + 2] = (byte) (lastKicker != null ? lastKicker.team.side : GameState.teams[side].side);
        goalRecords[base + 3] = (byte) clockMinute;
        goalRecords[base + 4] = (byte) clockSecond;
        goalRecords[base + 5] = (byte) (lastPasser != null ? lastPasser.slot : -1);
        ++goalCount;
    }

    /**
     * Notes the kicker (Unit.lastToucher right after the kick). kind 1 is a pass, 0 a shot; a kick
     * after a team-mate's pass keeps that team-mate as the passer.
     */
    public static void recordKick(int kind) {
        Unit kicker = Unit.lastToucher;
        if (kicker == null) {
            return;
        }
        if (lastKicker != null && lastKicker != kicker && lastKicker.team == kicker.team && lastKickWasPass) {
            lastPasser = lastKicker;
        } else if (lastKicker != kicker) {
            lastPasser = null;
        }
        lastKicker = kicker;
        lastKickWasPass = kind == 1;
    }
    private static boolean lastKickWasPass;

    /**
     * Screen 50, the replay viewer: draws the recorded frame at replayCursor, the pitch at its view and
     * then its sprites, and moves replayCursor on one record while playing (replayPlaying) or while RIGHT (4)
     * is held, back one while paused with LEFT (64) held. The records run from replayStart (the oldest)
     * to replayEnd (the write end); replayCursor stops at either, and at replayEnd the last record stays on
     * screen.
     */
    private static void drawReplayFrame() {
        int at = replayCursor;
        if (at == replayEnd) {
            // An empty ring has nothing to show.
            if (at == replayStart)
                return;
            // Each record also ends with its length, so the one before is found from its last slot.
            at -= replayRing[(at + 2579) % 2580];
            if (at < 0)
                at += 2580;
        }
        // A record (renderFrame): its length, the view x and y, four slots per sprite as
        // queueSprite packs them, and the length again. It may wrap round the end of the ring.
        int end = at + replayRing[at] - 1;
        drawScrolledMap(replayRing[(at + 1) % 2580], replayRing[(at + 2) % 2580]);
        for (int i = at + 3; i < end; i += 4) {
            // sheet << 8 | palette, x << 1 | flipX, y << 1 | flipY, sprite id; x and y are
            // already on screen, relative to the recorded view.
            int head = replayRing[i % 2580];
            int x = replayRing[(i + 1) % 2580];
            int y = replayRing[(i + 2) % 2580];
            SpriteSheet.instances[head >> 8].drawAt(graphics, x >> 1, y >> 1, (x & 1) != 0, (y & 1) != 0, replayRing[(i + 3) % 2580], head & 255);
        }
        // LEFT before RIGHT while paused, as the screen's rain and wind follow them.
        if (!replayPlaying && (isHeld(64) || isPressed(64))) {
            if (replayCursor != replayStart) {
                replayCursor -= replayRing[(replayCursor + 2579) % 2580];
                if (replayCursor < 0)
                    replayCursor += 2580;
            }
        } else if (replayPlaying || isHeld(4) || isPressed(4)) {
            if (replayCursor != replayEnd) {
                replayCursor += replayRing[replayCursor];
                if (replayCursor >= 2580)
                    replayCursor -= 2580;
            }
        }
    }
}
