import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state here is static, so every instance of this canvas shares it, and it lasts as
 * long as the class stays loaded. Only threadRunning and tickCount belong to a single instance.
 * The class is final, so no subclass can add to or override it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static String title;
    /**
     * These layout values are plain static fields, not constants, so they can be reassigned at run
     * time. Anything computed from them during class initialization, such as centerX, keeps the
     * value it got then and does not follow later changes.
     */
    private static int gridTopOffset = 30;
    private static int offsetZ = -45;
    private static int borderWidth = 3;
    private static int leftPanelShift = 70;
    private static int rightPanelShift = 25;
    private static int dialogOffset = -10;
    private static int panelLeft = 50;
    private static int cellWidth = 25;
    private static int panelWidth = 314;
    private static int panelHeight = 90;
    private static int pauseTimer = 0;
    private static int frameCounter = 0;
    private static int headerTabOffset = 3;
    /**
     * A static field read through a null-cast reference is resolved by its declared type, so this
     * line never dereferences null and never throws NullPointerException. The result depends on
     * textual order. panelTop and cellHeight are declared above, so they already hold 50 and 314
     * here, giving 50 + 314 / 2 - 45 = 50 + 157 - 45 = 162. If either were moved below this line,
     * it would read as 0 at this point; with panelTop at 0 the result would be 0 + 157 - 45 = 112.
     */
    private static int ringCenterX = ((GameCanvas) null).panelLeft + ((GameCanvas) null).panelWidth / 2 - 45;
    private static int menuLeft = 30;
    private static int sideMargin = 12;
    private static int menuIndex = 0;
    private static int leftMargin = 55;
    private static int colorMax = 253;
    private static int frameTick = 0;
    private static int keyHeld = 0;
    private static int animTick = 0;
    private static int cursorX2 = 16;
    private static int cursorY = 4;
    private static int animFrame = 0;
    private static int consoleBarHeight = 31;
    private static int baseOffset = 1;
    private static int ammoCount = 23;
    private static int animationFrame = 0;
    private static int bannerHeight = 71;
    private static int dialogOffsetY = 33;
    private static int bonusBase = 134;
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
    public static int imageHeight2;
    public static int cursorRow3;
    private static int tileX;
    private static int tileY;
    private static boolean running;
    public static long startTime;
    private static long lastFrameTime;
    public static long elapsedTime;
    private static long frameStartTime;
    private static long bestTime;
    private static long frameEndNanos2;
    public static int screenState;
    private static boolean paused;
    private static int barProgress;
    private static boolean running2;
    public static boolean debugMode;
    private static boolean exitRequested;
    private static Actor activeSprite;
    private static Graphics graphics;
    private static boolean inWorldPass;
    private static boolean showExtraItem;
    private static int currentLevel;
    private static SpriteSheet backgroundSprite;
    private static boolean animating;
    private static boolean isGameLost;
    private static boolean isGameWon;
    private static boolean exitRequested2;
    private static int paintTicks;
    private static boolean gamePaused;
    static int selectedIndex;
    private static int itemCount2;
    private static String[] stadiumFiles;
    private static String[] altStadiumFiles;
    private static int[] levelDataTable;
    private static byte[][] cachedPageData;
    private static int dataOffset;
    public static boolean useAltStadium;
    private static boolean fontLoaded;
    private static byte[][] cupData;
    private static int[][] cellCounts;
    private static int[] tileCounts;
    private static int[] cupDepths;
    private static Actor bankImage;
    private static int[][] collisionMap;
    private static int imageWidth;
    private static int imageHeight;
    private static int[] cellIndices;
    private static byte[] cellCodes;
    private static int[] counters2;
    private static byte[][] chunkC;
    /**
     * A static final field with no initializer must be assigned exactly once during class
     * initialization, and any later assignment fails to compile. The same rule covers fixedBytes,
     * categoryNames, altResourceSuffixes, levelIds, endOffsets, eventLimit and fontWidths. Final
     * fixes only the reference, so the elements of these arrays can still be changed.
     */
    private static final short[] frameDelays;
    private static int cursorRow;
    private static int cameraCol;
    private static int teamColumn;
    private static int teamRangeStart;
    private static int gridColMax;
    private static int[] pickHistory;
    private static byte[] menuActions;
    private static byte[] blobSeven;
    private static final byte[] altMenuActions;
    public static boolean animating2;
    public static int screenId;
    public static int nextState;
    private static boolean confirmPending;
    private static int cupStage;
    private static boolean showExtraInfo;
    private static int clearBonus;
    private static int menuItemCount;
    private static int bonusCounter;
    private static SpriteSheet dialog;
    private static Image backgroundImage;
    private static SpriteSheet powerGauge;
    private static Image digitImage;
    private static Image counterImage;
    private static Image bannerImage;
    private static Image iconImage2;
    private static Image backImage;
    private static Image overlayImage;
    private static Image cursorImage;
    private static Image arrowImage;
    private static Image barImage;
    private static Image bgImage;
    private static Image panelImage;
    private static Graphics backBuffer;
    private static Graphics timerGraphics;
    private static Graphics bufferGraphics3;
    private static Graphics iconGraphics;
    public static int levelCount;
    private static boolean autoMove;
    private static boolean cupStarted;
    private static int bossHealth;
    private static int bossY;
    private static int infoPage;
    private static int bossVelocity;
    private static int bossPhaseTimer;
    private static int bossShots;
    private static int blinkCount;
    private static int[] colors;
    private static int[] hiScoreDates;
    public static int activePile;
    public static byte[] paletteA;
    public static byte[] discardOrder;
    public static byte[] headerBytes;
    public static byte[] currentData;
    private static byte[] buffer;
    private static byte[] colorMapB;
    private static byte[][] animData;
    private static byte[][] frameData2;
    public static int selectedPlayer;
    private static Unit activeUnit;
    private static int fadeLevel2;
    private static int fadeStep;
    private static int fadeTarget;
    private static boolean knockoutStage;
    private static String statusText;
    private static int hintX;
    private static int scrollX;
    private static int charIndex;
    private static int comboTimer;
    private static int comboMax2;
    private static boolean drawnTop;
    private static boolean confirming;
    private static String bonusText;
    private static boolean centerText;
    private static int softKeyLabel;
    private static int laDmg;
    private static int dragOffset;
    private static int animTick22;
    private static boolean refresh;
    private static int dragOriginX;
    private static String message;
    public static boolean disposed;
    private static boolean flashRequested;
    private static int activeFrames;
    private static byte[][][] blockTable;
    private static int[] counts;
    private static int animFrame2;
    private static int scrollPos;
    private static int slideSpeed;
    private static int boxHeight;
    public static int menuCount;
    private static int[][] pathNodes;
    private static int[][] pathCosts;
    /**
     * As a byte, directionCode holds only -128 to 127, and any int stored into it must be cast,
     * keeping only the low eight bits.
     */
    private static byte mode2;
    private static int bubbleX;
    private static int bubbleY;
    private static int bonusX;
    private static int bonusY;
    public static int difficulty2;
    private static int animCounter;
    private static int comboMax;
    private static int gridCursor;
    private static boolean active;
    private static String helpText;
    private static boolean bannerShown;
    private static boolean busy;
    private static byte[] keyStates;
    private static int score;
    private static boolean altMusic;
    private static boolean transitionDone;
    private static boolean inputLocked;
    private static int flashCounter;
    private static int animTick2;
    private static boolean resultPending;
    private static boolean awaitingChoice;
    private static int savedY2;
    private static int counterN;
    private static int counterO;
    private static int counterP;
    private static int counterQ;
    private static int counterR;
    private static int highlightRow;
    private static int depthIndex;
    private static int pickCount;
    private static int[] cardIds;
    private static boolean confirmShown;
    private static int cashReward;
    private static int matchClock;
    public static String currentText;
    private static int cursorX;
    private static boolean showHints;
    private static StringBuffer logBuffer;
    private static boolean menuFlag;
    static boolean trainingMatch;
    private static int levelIndex;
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
    private static int[] cellValues;
    private static int savedX;
    private static int savedY;
    private static int[] damageTable;
    private static boolean upTapped;
    private static boolean downTapped;
    private static boolean tapConsumed;
    private static boolean tapHandled;
    private static boolean rightTapped;
    private static boolean leftTapped;
    private static boolean rightToggleHighlighted;
    private static boolean leftToggleHighlighted;
    private static boolean endTurnHighlighted;
    private static boolean advanceHeld;
    public static boolean showDirection;
    public static boolean moveRequested;
    private static int targetWorldX;
    private static int targetWorldY;
    private static int targetTileY;
    private static int targetTileX;
    public static boolean highlightDirection;
    private static int cursorRow2;
    private static int pressX;
    private static int pressY;
    private static int releaseX;
    private static int releaseY;
    private static boolean highlighted;
    private static int lastLeft;
    private static int lastRight;
    private static int dragX;
    private static int dragY;
    private static int headerY;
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
    private static boolean bossDefeated;
    private static boolean bossEntering;
    private static boolean bossDying;
    private static int hitWidth;
    private static int savedOptionsCol;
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
    private static long dragDuration;
    private static long frameEndNanos;
    public static int menuButtonX;
    public static int menuButtonY;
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
    private static int dragFrames;
    private static int landFrames;
    private static boolean actionTriggered;
    private static int attackFrames;
    private static boolean isPlayerDefending;
    public static boolean exitRequested3;
    private static boolean contentDirty;
    private static int repaintFrames;
    private static int tapCooldown;
    public static int gameMode3;
    private static long lastInputTime;
    private static long lastSaveTime;
    public static int bestTime2;
    private static int expNeeded;
    private static int expGained;
    private static int goldAmount;
    private static int goldCost;
    private static int itemWeight;
    private static int flagLeft;
    private static long lastKeyTime;
    private static long lastResumeTime;
    private static boolean isHintShown;
    private static boolean isTutorialOn;
    private static boolean isCheatEnabled;
    private static int maxViewX;
    private static int maxViewY;
    protected static int viewX;
    protected static int viewY;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static int cameraMode;
    private static boolean isCameraShaking;
    private static boolean isCameraLocked;
    private static Actor loadingScreen;
    private static boolean isLoadingScreenOn;
    private static int loadProgressX;
    private static int loadProgressY;
    private static int loadProgressMax;
    private static int loadProgressCurrent;
    private static int loadBarWidth;
    private static int loadBarHeight;
    private static int loadDots;
    public static boolean isInMenu;
    private static int menuSelection;
    private static boolean isMenuAnimating;
    private static Image backBuffer2;
    private static Graphics backBufferGraphics;
    private static int splashTimer;
    private static int splashDuration;
    private static int splashX;
    private static int splashY;
    private static boolean isSceneChanged;
    private static String splashText;
    private static InputStream resourceStream;
    private static int resourceOffset;
    /**
     * As shorts, bestScore and spriteSpeed hold only -32768 to 32767. Storing a larger int needs a
     * cast and wraps, so 40000 becomes 40000 - 65536 = -25536.
     */
    private static short bestScore;
    private static int[] spriteFrames;
    private static short spriteSpeed;
    private static short[] spriteOffsets;
    private static int spriteIndexTemp;
    private static byte[] compressedData;
    private static byte[][] levelTiles;
    private static byte[][] levelObjects;
    private static int[] overlayColumns;
    private static SpriteSheet[] overlaySprites;
    static byte[] paletteTable;
    private static final String[] categoryNames;
    private static final String[] altResourceSuffixes;
    private static final int[] levelIds;
    private static final int[] endOffsets;
    private static byte[][] cachedStrings;
    private static int chunkReadIndex;
    private static int chunkWriteIndex;
    private static int chunkCapacity;
    private static long gameTimeMs;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] graphicsData;
    private static byte[] layerB;
    private static short[] inShorts;
    private static short[] outShorts;
    private static int countA;
    private static int countB;
    private static int tileShiftX;
    private static int tileShiftY;
    private static Image[] iconImages;
    private static int[] tileIndex;
    private static int[] colors2;
    private static long nextEventTime;
    private static short[] spawnTable;
    static int actionMode;
    private static int energy;
    static int bonusLevel;
    static int[] pitchLayouts;
    static int bonusPoints;
    static int bonusMultiplier;
    /**
     * Particle positions are shorts and particle speeds are bytes. Each position stays within
     * -32768 to 32767 and each speed within -128 to 127. A compound assignment such as
     * particleX[i] += particleSpeedX[i] narrows implicitly and wraps instead of failing.
     */
    private static short[] particleX;
    private static short[] particleY;
    private static byte[] particleSpeedX;
    private static byte[] particleSpeedY;
    private static int textOffset;
    private static int textLength;
    private static int[] colorTable2;
    private static boolean hasPendingSave;
    private static int blinkState2;
    private static int blinkCounter;
    private static int blinkTarget;
    private static int particleTarget;
    private static int particleLimit;
    static boolean isRecording;
    public static int[] effectData;
    public static int dKeyLeft;
    public static boolean showCannon;
    private static boolean drawOverlay;
    public static String hintText;
    private static boolean hudVisible;
    private static int anchorX;
    private static int anchorY;
    private static int pitchTop;
    private static StringBuffer hudBuf;
    private static int nameCursorPos;
    public static boolean dimmed;
    public static boolean hasOption;
    private static boolean isKeyboardVisible;
    public static boolean showOpponentMarker;
    private static boolean isKeyboardCaps;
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
    private static int pointerX2;
    private static int lowerBase;
    private static int lastTextWidth;
    private static int pointerEndY;
    private static byte[] charAdvance;
    private static byte[] frameBufferA;
    private static byte[] ascents;
    public static boolean introDone;
    public static int maxStages;
    private static int randomRange2;
    private static int bufferSize;
    private static int spriteHeight;
    private static short[] ringBuffer;
    public static int leftKey;
    public static int endTime;
    private static int lastKey;
    public static boolean isRotated;
    private static short[] lightMap;
    private static int lightIndex;
    private static boolean demoMode;
    public static boolean isFlashing;
    private static int checksumIndex;
    private static long[] checksums;
    public static int heldKeys;
    public static int keysPressed;
    private static int keysReleased;
    private static int repeatKeys;
    private static int lastTapKeys;
    static int doubleTapKeys;
    private static int commandCount;
    private static int[] commandQueue;
    private static long[] commandTimes;
    /**
     * Both are bytes, so values outside -128 to 127 cannot be stored without a cast that wraps
     * them.
     */
    private static byte eventType;
    private static byte eventFlag;
    public static int eventCount;
    public static int gameState;
    private static final int eventLimit;
    private static int highlightColor;
    private static int textColor;
    private static int shadowColor;
    public static int[] playerScores;
    private static boolean blinkState;
    private static Random random;
    private static int colorShadow;
    public static byte[] data;
    public static short[][] counters;
    private static int goalEventCount;
    private static byte[] chunkY;
    private static byte[] chunkZ;
    private static int[] decodedIndices;
    private static byte[] chunkExtra;
    private static byte[] bitIndexes;
    private static String[] shortLabels;
    private static String[] descriptionTable;
    private static String[] labels3;
    static String[] labels;
    public static String[][] textTable;
    public static String[] cellNames;
    private static byte[][] cellInfo;
    public static byte[] cardState;
    private static int[] hitCounts;
    private static byte[] cachedBytes;
    private static boolean checkedA;
    private static boolean checkedB;
    /**
     * The player stays null until one is created. A Player keeps its media resources until it is
     * closed.
     */
    private static Player musicPlayer;
    private static byte[][] itemData;
    public static int choiceIndex;
    private static String[] dialogLines;
    public static int dialogPage;
    private static byte[] matchLengths;
    private static int mapIndex;
    private static boolean canSwap;
    private static boolean canRetry;
    /**
     * Because fontWidths is public, any class can read it and change its elements, though none can
     * replace the array itself.
     */
    public static final byte[] fontWidths;
    private static byte[][] boardStates;
    private static byte[] adjacencyTable;
    private static byte[] adjacencyOffsets;
    private static short[] adjacencyCounts;
    private static byte[] altCellData;
    private static byte[] history;
    private static short[][][] collisionData;
    private static short[] npcX;
    private static short[] bonusCounts;
    private static short[] npcDir;
    private static byte npcState;
    /**
     * enemyHits is a byte. ++ and += on it narrow implicitly, so counting past 127 wraps to -128
     * rather than raising an error.
     */
    private static byte enemyHits;
    private static int boardSize;
    private static int gold2;
    private static int focusIndex;
    private static int candidateCell;
    private static byte[] messageData;
    private static int historyCount;
    private static byte baseWeight;
    private static boolean hasBonus;
    private static int boardDim;
    private static int messageStep;
    public static int mode;
    private static boolean drawActive;
    private static boolean slotPicked;
    private static boolean showStats;
    private static int gemX;
    private static int gemY;
    private static int frameCounter2;
    private static int gemTimer;
    private static int difficulty;
    private static boolean advancedMode;
    private static int firstLegGoalsA;
    private static int hits;
    private static int unlockMask;
    public static boolean swapped;
    /**
     * Record store references start null. MIDP counts opens, so a store is only really closed once
     * closeRecordStore has been called as many times as openRecordStore. The same applies to
     * settingsStore below.
     */
    private static RecordStore saveStore;
    private static byte[] saveBuffer;
    private static boolean hasCheckpoint;
    private static byte[][] pairGrid;
    private static byte[] cornerIndices;
    private static int lastIndex;
    public static int gold;
    private static byte[] gameBuffer;
    private static byte[] colorTable;
    private static int resumeIndex;
    private static byte[] iconTable;
    private static int[] lineScores;
    private static boolean rewardPending;
    /**
     * A second GameCanvas gets its own copies of these two fields while sharing every static field
     * above. The explicit false here is the same value Java would assign by default.
     */
    private boolean isMenuActive = false;
    private int menuDepth;
    private static int achieveMask;
    private static boolean recordDirty;
    private static RecordStore cashStore;
}
