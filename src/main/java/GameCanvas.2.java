import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so a second instance shares and overwrites the fields of the first; the
 * constructor runs initialize() again, but the static block runs only once per class load.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Starts null; the static block never assigns it.
	 */
	private static String title;
	/**
	 * These field initializers run before the static block because Java runs static initializers
	 * in textual order; the derived sizes below read them.
	 */
	private static int borderWidth = 3;
	private static int cellWidth = 25;
	private static int panelHeight = 90;
	private static int menuLeft = 30;
	private static int sideMargin = 12;
	private static int hudOffsetX;
	private static int fieldTop;
	private static int bannerY;
	private static int listItemHeight;
	private static int listHeight;
	private static int panelX;
	private static int panelY;
	private static int optionTop;
	private static int optionHeight;
	private static int menuRowHeight;
	private static int titleX;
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
	private static boolean running;
	public static long startTime;
	private static long lastFrameTime;
	public static int screenState;
	private static boolean paused;
	private static int barProgress;
	private static boolean running2;
	public static boolean debugMode;
	private static boolean exitRequested;
	private static boolean isGameWon;
	private static boolean exitRequested2;
	private static boolean gamePaused;
	private static int itemCount2;
	private static String[] stadiumFiles;
	private static String[] altStadiumFiles;
	private static int[] levelDataTable;
	private static int dataOffset;
	public static boolean useAltStadium;
	private static boolean fontLoaded;
	/**
	 * A static final field must be assigned exactly once, here in the static block. Only the
	 * reference is final; the array elements can still be overwritten.
	 */
	private static final short[] frameDelays;
	private static int[] pickHistory;
	private static final byte[] altMenuActions;
	public static boolean animating2;
	public static int nextState;
	private static int menuItemCount;
	private static int bonusCounter;
	public static int levelCount;
	private static boolean autoMove;
	private static boolean cupStarted;
	private static int bossHealth;
	private static int bossY;
	private static int bossVelocity;
	private static int bossPhaseTimer;
	private static int bossShots;
	private static int blinkCount;
	private static int[] colors;
	private static int[] hiScoreDates;
	public static int activePile;
	public static byte[] headerBytes;
	public static byte[] currentData;
	private static byte[] buffer;
	private static byte[][] animData;
	private static byte[][] frameData2;
	public static int selectedPlayer;
	private static Unit activeUnit;
	private static int fadeLevel2;
	private static int fadeStep;
	private static int fadeTarget;
	private static boolean knockoutStage;
	private static int hintX;
	private static int scrollX;
	private static int charIndex;
	private static boolean drawnTop;
	private static boolean confirming;
	private static boolean centerText;
	private static int dragOffset;
	private static int dragOriginX;
	private static String message;
	public static boolean disposed;
	private static boolean flashRequested;
	private static int activeFrames;
	private static int[] counts;
	private static int animFrame2;
	private static int scrollPos;
	private static int slideSpeed;
	public static int menuCount;
	private static int[][] pathNodes;
	private static int[][] pathCosts;
	private static byte mode2;
	private static int bubbleX;
	private static int bubbleY;
	private static int bonusX;
	private static int bonusY;
	public static int difficulty2;
	private static int animCounter;
	private static boolean active;
	private static String helpText;
	private static boolean bannerShown;
	private static byte[] keyStates;
	private static int score;
	private static boolean inputLocked;
	private static int animTick2;
	private static boolean resultPending;
	private static boolean awaitingChoice;
	private static int counterO;
	private static int depthIndex;
	private static int pickCount;
	private static int[] cardIds;
	public static String currentText;
	private static StringBuffer logBuffer;
	private static boolean menuFlag;
	static boolean trainingMatch;
	private static int kitChoice;
	private static int tactic;
	private static int cursorLimit;
	private static int cursorStep;
	public static int attackLevel;
	public static int defenseLevel;
	public static String[] playerTitles;
	private static boolean fadeIn;
	private static boolean fadeOut;
	private static int subOption;
	public static int formationIndex;
	public static int dragY2;
	private static boolean needsRedraw;
	private static int savedX;
	private static int savedY;
	private static int[] damageTable;
	public static boolean highlightDirection;
	private static int cursorRow2;
	private static int pressX;
	private static int pressY;
	private static int releaseX;
	private static int releaseY;
	private static int lastLeft;
	private static int lastRight;
	private static int dragX;
	private static int dragY;
	private static int headerY;
	private static int markerSpeed;
	private static boolean dragging;
	private static int tapCount;
	private static int softKeyWidth;
	private static int backButtonSize;
	private static int menuScroll;
	private static int arrowPadding;
	private static int firstEntry;
	private static boolean bossActive;
	private static boolean bossDefeated;
	private static boolean bossEntering;
	private static boolean bossDying;
	private static int hitWidth;
	private static int savedOptionsCol;
	private static int hitHeight;
	private static int unitScreenX;
	private static int unitScreenY;
	private static int itemCount;
	private static int optionWidth;
	private static int menuRight;
	private static int menuTop;
	private static int listLeft;
	private static int listRight;
	public static boolean actionMenuOpen;
	public static boolean targetConfirmed;
	private static boolean upArrowPressed;
	private static boolean downArrowPressed;
	private static boolean leftButtonDown;
	private static boolean rightButtonDown;
	private static boolean isPlayerCrouching;
	private static int listScroll;
	private static int savedOptionsCursor;
	private static int dragFrames;
	private static int landFrames;
	private static boolean actionTriggered;
	private static int attackFrames;
	private static boolean isPlayerDefending;
	public static boolean exitRequested3;
	private static boolean contentDirty;
	private static int repaintFrames;
	private static int expNeeded;
	private static long lastKeyTime;
	private static long lastResumeTime;
	private static byte[][] levelTiles;
	private static byte[][] levelObjects;
	private static int[] overlayColumns;
	private static SpriteSheet[] overlaySprites;
	static byte[] paletteTable;
	/**
	 * Only the reference is final; the six entries can still be changed in place.
	 */
	private static final String[] categoryNames;
	private static final String[] altResourceSuffixes;
	private static final int[] levelIds;
	private static final int[] endOffsets;
	private static byte[][] cachedStrings;
	private static int chunkReadIndex;
	private static int chunkWriteIndex;
	private static int chunkCapacity;
	private static long gameTimeMs;
	private static byte[] graphicsData;
	private static byte[] layerB;
	private static short[] inShorts;
	private static short[] outShorts;

	static {
		int[] columnWidths = {50, 65, 80};
		// Evaluated once at class load: 90 + 25 + 4 + 1 = 120. Changing panelWidth or cellWidth
		// later does not update it.
		hudOffsetX = panelHeight + cellWidth + 4 + 1;
		// 16 + 3 = 19, read from borderWidth's initial value at class load.
		fieldTop = 16 + borderWidth;
		bannerY = 30;
		listItemHeight = 6;
		listHeight = 0;
		panelX = 195;
		panelY = 149;
		optionTop = 23;
		optionHeight = 22;
		menuRowHeight = 233;
		titleX = 65;
		titleY = 35;
		iconY = 50;
		itemCount3 = 122;
		menuItemHeight = 23;
		boxX = 72;
		boxY = 73;
		boxWidth = 60;
		animSpeed = 96;
		infoY = 123;
		int[] delays = {15, 40, 90};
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
		startTime = 0L;
		lastFrameTime = 0L;
		screenState = 1;
		paused = true;
		barProgress = 0;
		running2 = true;
		debugMode = false;
		exitRequested = false;
		isGameWon = false;
		exitRequested2 = false;
		gamePaused = false;
		itemCount2 = 0;
		// The six entries line up by index with altSpriteResourceNames, where each name is this
		// one with "1" appended. Keep the two arrays in step.
		stadiumFiles = new String[]{"/o1", "/o2", "/o2", "/o1", "/o2", "/o1"};
		altStadiumFiles = new String[]{"/o11", "/o21", "/o21", "/o11", "/o21", "/o11"};
		levelDataTable = new int[]{14, 190, 191, 192, 193, 194, 195, 196, 251, 319, 100, 530, 531, 532, 529, 552, 553, 559, 540,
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
		dataOffset = 0;
		useAltStadium = false;
		fontLoaded = false;
		int[][] keyMap = {{4, 5, 0, 10, 1, 52, 56, 60, 69, 53}, {6, 8, 33, 30, 37, 57, 61, 54, 58, 55}};
		frameDelays = new short[]{39, 31, 34, 8, 30, 40, 26, 13, 1, 32, 42, 23, 0, 24, 3, 38, 4, 12, 25, 41, 6, 29, 28, 21, 33,
				27, 37, 5, 10, 9, 35, 36};
		pickHistory = new int[4];
		altMenuActions = new byte[]{4, 120, 124, 124};
		animating2 = false;
		nextState = 101;
		menuItemCount = 0;
		bonusCounter = 0;
		levelCount = 0;
		autoMove = false;
		cupStarted = false;
		bossHealth = 101;
		bossY = -1;
		bossVelocity = 1;
		bossPhaseTimer = 0;
		bossShots = 0;
		blinkCount = 0;
		int[] highlightColors = {16772608, 4052227, 685011, 16714244};
		colors = new int[]{1649895, 0, 16714244, 16715520, 16776704, 4052227};
		hiScoreDates = new int[6];
		activePile = -1;
		headerBytes = new byte[]{3, 3};
		currentData = new byte[]{3, 3};
		buffer = new byte[6];
		animData = new byte[2][];
		frameData2 = new byte[2][];
		selectedPlayer = -1;
		activeUnit = new Unit();
		fadeLevel2 = 0;
		fadeStep = 0;
		fadeTarget = 0;
		knockoutStage = false;
		hintX = -1;
		scrollX = 0;
		charIndex = 0;
		drawnTop = false;
		confirming = false;
		centerText = false;
		dragOffset = 0;
		dragOriginX = 0;
		message = null;
		disposed = true;
		flashRequested = false;
		activeFrames = 0;
		counts = new int[1];
		animFrame2 = 0;
		scrollPos = 0;
		slideSpeed = 0;
		menuCount = 0;
		pathNodes = new int[3][6];
		pathCosts = new int[3][6];
		mode2 = 0;
		bubbleX = 128;
		bubbleY = 222;
		bonusX = 0;
		bonusY = 0;
		difficulty2 = 5;
		animCounter = 0;
		char[][] letterGrid = {{'A', 'B', 'C', 'D', 'E', 'F'}, {'G', 'H', 'I', 'J', 'K', 'L'}, {'M', 'N', 'O', 'P', 'Q', 'R'},
				{'S', 'T', 'U', 'V', 'W', 'X'}, {'Y', 'Z', '1', '2', '3', '4'}, {'5', '6', '7', '8', '9', '0'},
				{',', '*'}};
		int[] textColors = {16763806, 15461355, 15987847};
		active = false;
		helpText = "";
		bannerShown = false;
		keyStates = new byte[5];
		score = 0;
		inputLocked = false;
		animTick2 = 0;
		resultPending = false;
		awaitingChoice = false;
		counterO = 0;
		depthIndex = 1;
		pickCount = 0;
		cardIds = new int[2];
		currentText = "";
		System.currentTimeMillis();
		new StringBuffer("");
		StringBuffer[] buffers = {new StringBuffer(""), new StringBuffer(""), new StringBuffer("")};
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
		playerTitles = new String[2];
		fadeIn = false;
		fadeOut = false;
		subOption = 0;
		formationIndex = 0;
		dragY2 = 0;
		needsRedraw = true;
		savedX = -4;
		savedY = 8;
		damageTable = new int[17];
		highlightDirection = false;
		cursorRow2 = -256;
		pressX = -1000;
		pressY = -1000;
		releaseX = -1000;
		releaseY = -1000;
		lastLeft = -1000;
		lastRight = -1000;
		dragX = -1000;
		dragY = -1000;
		headerY = 0;
		markerSpeed = 0;
		dragging = false;
		tapCount = 0;
		softKeyWidth = 60;
		backButtonSize = 60;
		menuScroll = 5;
		arrowPadding = 10;
		firstEntry = 0;
		bossActive = false;
		bossDefeated = false;
		bossEntering = false;
		bossDying = false;
		hitWidth = 174;
		// 23 + 10 = 33. This only works because topMargin is assigned above. If this line is moved
		// before that assignment, it reads the default 0 and gives 23.
		savedOptionsCol = 23 + arrowPadding;
		// 320 - (12 << 1) = 320 - 24 = 296.
		hitHeight = 320 - (sideMargin << 1);
		unitScreenX = 30;
		// 320 - 30 = 290.
		unitScreenY = 320 - menuLeft;
		itemCount = 55;
		optionWidth = 0;
		menuRight = 2;
		menuTop = 142;
		listLeft = 77;
		listRight = 18;
		actionMenuOpen = false;
		targetConfirmed = false;
		upArrowPressed = false;
		downArrowPressed = false;
		leftButtonDown = false;
		rightButtonDown = false;
		isPlayerCrouching = false;
		listScroll = 0;
		savedOptionsCursor = 0;
		dragFrames = 0;
		landFrames = 0;
		actionTriggered = false;
		attackFrames = 0;
		isPlayerDefending = false;
		exitRequested3 = false;
		contentDirty = false;
		repaintFrames = 0;
		expNeeded = 0;
		lastKeyTime = 0L;
		lastResumeTime = 0L;
		levelTiles = new byte[2][];
		levelObjects = new byte[2][];
		overlayColumns = new int[2];
		overlaySprites = new SpriteSheet[2];
		paletteTable = new byte[]{2, 0, 0, 0, 1, 0, 1, 4, 1, 2, 3, 1, 2, 2, 2, 1, 5, 2};
		// Six entries, indexed in step with altResourceSuffixes below.
		categoryNames = new String[]{"/2", "/2", "/2", "/2", "/2", "/2"};
		altResourceSuffixes = new String[]{"/1", "/3", "/3", "/1", "/3", "/1"};
		levelIds = new int[]{0, 0, 0, 0, 0, 0};
		endOffsets = new int[]{0, 0, 0, 0, 0, 0};
		// Its length of 8 equals chunkCapacity, which is set a few lines below.
		cachedStrings = new byte[8][];
		chunkReadIndex = 0;
		chunkWriteIndex = 0;
		// Equals the length allocated for chunks above. If one changes, the two no longer agree.
		chunkCapacity = 8;
		gameTimeMs = 0L;
		// graphicsData, layerB, inShorts and outShorts are all allocated with 1400 entries.
		graphicsData = new byte[1400];
		layerB = new byte[1400];
		inShorts = new short[1400];
		outShorts = new short[1400];
		tileShiftX = -3;
		tileShiftY = 1;
		nextEventTime = 0L;
		spawnTable = new short[]{880, 325, 912, 309, 928, 309, 799, 929, 829, 961, 847, 963, 895, 979, 960, 997, 973, 1010,
				1007, 1010, 1232, 994, 2418, 307, 2449, 306, 2543, 338, 2641, 369, 2691, 386, 2722, 419, 2737, 514,
				2703, 515, 1682, 50, 1727, 66, 1778, 82, 1873, 114, 1922, 130, 1938, 146, 29, 595, 96, 690, 111, 722,
				143, 722, 175, 738, 192, 738, 255, 771, 289, 771, 336, 786};
		actionMode = 0;
		energy = 2;
		bonusLevel = 6;
		pitchLayouts = new int[]{1, 1, 1, 1, 1, 1};
		bonusPoints = 4;
		bonusMultiplier = 5;
		// particleX, particleY, particleType, particleLife and particleColor are all allocated
		// with 60 entries.
		particleX = new short[60];
		particleY = new short[60];
		particleSpeedX = new byte[60];
		particleSpeedY = new byte[60];
		colorTable2 = new int[60];
		blinkState2 = -1;
		effectData = new int[40];
		showCannon = false;
		drawOverlay = true;
		hintText = null;
		hudVisible = false;
		anchorX = 209;
		anchorY = 183;
		pitchTop = 0;
		hudBuf = new StringBuffer();
		nameCursorPos = 0;
		dimmed = false;
		hasOption = true;
		isKeyboardVisible = true;
		showOpponentMarker = true;
		isKeyboardCaps = true;
		emptyText = null;
		int[] offsets = {10, 91, 7, 109, 15, 46, 69, 7, 235, 10, 70, 18, 109, 109, 71, 109, 71, 12, 70, 0, 72, 6, 43, 94,
				33, 71, 7, 91, 8, 71, 69, 70, 110, 73};
		channelVolumes = new int[10];
		idleTicks = 0;
		barRising = true;
		barX = 207;
		powerBarVisible = false;
		// 67584 = 66 * 1024.
		effectX = 67584;
		// positions of '0', 'A' and one past 'Z' in the font's character table
		pointerX2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&$$\u20ac\u00a3"
				.indexOf(48);
		// 'A' is the first character of the table, so this is 0.
		lowerBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&$$\u20ac\u00a3"
				.indexOf(65);
		// 'Z' is at index 25, so this end bound is exclusive and equals 26; uppercase letters
		// occupy indices 0 to 25. Digits start at index 52, after 26 uppercase and 26 lowercase
		// letters.
		lastTextWidth = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&$$\u20ac\u00a3"
				.indexOf(90) + 1;
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*()=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c\u010c\u010e\u011a\u0147\u0158\u0160\u0164\u016e\u00dd\u017d\u010d\u010f\u011b\u0148\u0159\u0161\u0165\u016f\u00fd\u017e&$$\u20ac\u00a3"
				.length();
		charAdvance = new byte[]{-1, 0, 0};
		frameBufferA = new byte[3];
		ascents = new byte[3];
		introDone = false;
		// 186 + 15 - 3 = 198. It relies on gridTop already having been set earlier in this block.
		spriteHeight = gridTop + 15 - 3;
		lightMap = new short[228];
		isFlashing = true;
		checksumIndex = 0;
		checksums = new long[18];
		lastTapKeys = 0;
		doubleTapKeys = 0;
		commandCount = 0;
		commandQueue = new int[6];
		commandTimes = new long[6];
		gameState = 4;
		// 145 + 14 = 159. It relies on lineHeight already having been set earlier in this block.
		eventLimit = 145 + lineHeight;
		highlightColor = 0;
		textColor = 0;
		shadowColor = 0;
		playerScores = new int[44];
		// The no-argument Random constructor picks its own seed, so the sequence differs between
		// runs. randomSeed, set to 0 below, is a separate field and does not affect this
		// generator.
		random = new Random();
		colorShadow = 0;
		counters = new short[2][12];
		chunkY = new byte[600];
		decodedIndices = new int[2];
		labels3 = new String[2];
		labels = new String[2];
		textTable = new String[2][16];
		cellNames = new String[11];
		cellInfo = new byte[2][8];
		cardState = new byte[416];
		hitCounts = new int[16];
		cachedBytes = new byte[2];
		choiceIndex = -1;
		mapIndex = 300000;
		fontWidths = new byte[693];
		boardStates = new byte[32][8];
		adjacencyTable = new byte[32];
		adjacencyOffsets = new byte[32];
		altCellData = new byte[10];
		npcX = new short[16];
		bonusCounts = new short[16];
		npcDir = new short[11];
		boardSize = 0;
		gold2 = 0;
		focusIndex = 0;
		candidateCell = 0;
		messageData = new byte[64];
		historyCount = 0;
		baseWeight = 0;
		boardDim = 0;
		messageStep = 0;
		mode = 0;
		drawActive = false;
		slotPicked = false;
		showStats = false;
		gemTimer = 0;
		difficulty = 6;
		firstLegGoalsA = 0;
		hits = 0;
		// 511 = 0x1FF, which sets the low nine bits. eventMask below uses the same value.
		unlockMask = 511;
		hasCheckpoint = true;
		cornerIndices = null;
		lastIndex = 0;
		gold = 0;
		// undoBuffer and redoBuffer both hold 310 bytes.
		gameBuffer = new byte[310];
		colorTable = new byte[310];
		resumeIndex = 0;
		iconTable = new byte[10];
		lineScores = new int[55];
		achieveMask = 511;
		int[] weights = {30, 30, 30, 50, 20, 20, 20};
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
}
