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
    private static String currentText;
    /**
     * These layout values are plain static fields, not constants, so they can be reassigned at run
     * time. Anything computed from them during class initialization, such as centerX, keeps the
     * value it got then and does not follow later changes.
     */
    private static int hudTopY = 30;
    private static int offsetZ = -45;
    private static int blinkPhase = 3;
    private static int columnGap = 70;
    private static int rowHeight = 25;
    private static int dialogOffset = -10;
    private static int panelTop = 50;
    private static int cellWidth = 25;
    private static int cellHeight = 314;
    private static int boardWidth = 90;
    private static int pauseTimer = 0;
    private static int frameCounter = 0;
    private static int lives = 3;
    /**
     * A static field read through a null-cast reference is resolved by its declared type, so this
     * line never dereferences null and never throws NullPointerException. The result depends on
     * textual order. panelTop and cellHeight are declared above, so they already hold 50 and 314
     * here, giving 50 + 314 / 2 - 45 = 50 + 157 - 45 = 162. If either were moved below this line,
     * it would read as 0 at this point; with panelTop at 0 the result would be 0 + 157 - 45 = 112.
     */
    private static int centerX = ((GameCanvas) null).panelTop + ((GameCanvas) null).cellHeight / 2 - 45;
    private static int boxX = 30;
    private static int cardSize = 12;
    private static int menuIndex = 0;
    private static int leftMargin = 55;
    private static int colorMax = 253;
    private static int frameTick = 0;
    private static int keyHeld = 0;
    private static int animTick = 0;
    private static int cursorX = 16;
    private static int cursorY = 4;
    private static int animFrame = 0;
    private static int barHeight = 31;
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
    private static int anchorX = 0;
    private static int anchorY = 0;
    private static int anchorZ = 0;
    /**
     * Fields from here on with no initializer start as 0, false or null. Every array, image,
     * graphics context, sheet and actor reference must be assigned before first use, or any access
     * through it throws NullPointerException.
     */
    private static int angle;
    private static int bannerX2;
    private static int bannerY;
    private static int listItemHeight;
    private static int listHeight;
    private static int menuTextColor;
    private static int enemyCount;
    private static int bulletCount;
    private static int hudMode;
    private static int fadeLevel;
    private static int highlightX;
    private static int colIndex;
    private static int iconY;
    private static int itemCount;
    private static int saveSlot;
    private static int loadProgress;
    private static int leftInset;
    private static int animFrame3;
    private static int animSpeed;
    private static int spriteIndex;
    private static int layerIndex;
    private static int hitX;
    private static int hitY;
    private static int barProgress;
    private static int currentLevel;
    public static int paintTicks;
    public static int itemCount2;
    public static int dataOffset;
    public static int imageWidth;
    public static int imageHeight;
    public static int cursorRow;
    private static int cursorCol;
    private static int cameraX;
    private static boolean gameStarted;
    public static long dragDuration;
    private static long animStart;
    public static long dragTime;
    private static long gameTime0;
    private static long gameTime1;
    private static long frameEndNanos;
    public static int cameraY;
    private static boolean needsRepaint;
    private static int cameraZ;
    private static boolean isRunning;
    public static boolean isPaused;
    private static boolean hasFocus;
    private static Actor mainActor;
    private static Graphics graphics;
    private static boolean isLoading;
    private static boolean isLoaded;
    private static int nameIndex;
    private static SpriteSheet mainSheet;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    private static boolean popupOpen;
    private static boolean inputLocked;
    private static int clearBonus;
    private static boolean levelComplete;
    static int comboCounter;
    private static int bonusCounter;
    private static String[] menuTexts;
    private static String[] dialogTexts;
    private static int[] valueTable;
    private static byte[][] layerData;
    private static int bossHealth;
    public static boolean soundOn;
    private static boolean vibraOn;
    private static byte[][] mapLayers;
    private static int[][] tileGrid;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static Actor playerActor;
    private static int[][] enemyGrid;
    private static int bossX;
    private static int bossY;
    private static int[] frameTable;
    private static byte[] tileFlags;
    private static int[] paletteColors;
    private static byte[][] animationData;
    /**
     * A static final field with no initializer must be assigned exactly once during class
     * initialization, and any later assignment fails to compile. The same rule covers fixedBytes,
     * categoryNames, altResourceSuffixes, levelIds, endOffsets, eventLimit and fontWidths. Final
     * fixes only the reference, so the elements of these arrays can still be changed.
     */
    private static final short[] lookupTable;
    private static int bossVelocity;
    private static int bossPhaseTimer;
    private static int bossShots;
    private static int blinkCount;
    private static int fadeLevel2;
    private static int[] spawnPoints;
    private static byte[] rowBuffer;
    private static byte[] columnBuffer;
    private static final byte[] fixedBytes;
    public static boolean gameOver;
    public static int fadeStep;
    public static int fadeTarget;
    private static boolean textScrolling;
    private static int hintX;
    private static boolean hintVisible;
    private static int nameLength;
    private static int charIndex;
    private static int scrollX;
    private static SpriteSheet fontSheet;
    private static Image backBuffer;
    private static SpriteSheet iconSheet;
    private static Image backgroundImage;
    private static Image titleImage;
    private static Image logoImage;
    private static Image panelImage;
    private static Image frameImage;
    private static Image arrowImage;
    private static Image cursorImage;
    private static Image iconImage;
    private static Image buttonImage;
    private static Image barImage;
    private static Image overlayImage;
    private static Graphics backGraphics;
    private static Graphics backgroundGraphics;
    private static Graphics panelGraphics;
    private static Graphics overlayGraphics;
    public static int keyRepeatDelay;
    private static boolean keyDown;
    private static boolean keyUp;
    private static int clipLeft;
    private static int clipRight;
    private static int dragOffset;
    private static int nextScreen;
    private static int dragOriginX;
    private static int activeFrames;
    private static int animFrame2;
    private static int[] xPositions;
    private static int[] yPositions;
    public static int scrollPos;
    public static byte[] fileData;
    public static byte[] levelData;
    public static byte[] mapData;
    public static byte[] saveData;
    private static byte[] readBuffer;
    private static byte[] writeBuffer;
    private static byte[][] textBlocks;
    private static byte[][] imageBlocks;
    public static int slideSpeed;
    private static SaveObj saveObject;
    private static int boxHeight;
    private static int bubbleX;
    private static int bubbleY;
    private static boolean bubbleVisible;
    private static String bubbleText;
    private static int bonusX;
    private static int bonusY;
    private static int animCounter;
    private static int comboTimer;
    private static int comboMax;
    private static boolean comboActive;
    private static boolean bonusActive;
    private static String bonusText;
    private static boolean flashActive;
    private static int score;
    private static int flashCounter;
    private static int clickFrames;
    private static int animTick2;
    private static boolean clickActive;
    private static int stepCount;
    private static String messageText;
    public static boolean messageVisible;
    private static boolean messageDone;
    private static int waveCount;
    private static byte[][][] frameData;
    private static int[] frameDelays;
    private static int spawnCount;
    private static int killCount;
    private static int turnCount;
    private static int holdCount;
    public static int depthIndex;
    private static int[][] routeTable;
    private static int[][] zoneTable;
    /**
     * As a byte, directionCode holds only -128 to 127, and any int stored into it must be cast,
     * keeping only the low eight bits.
     */
    private static byte directionCode;
    private static int pickCount;
    private static int attackPower;
    private static int bonusPoints2;
    private static int firstVisible;
    public static int lifeBarY;
    private static int levelIndex;
    private static int lifeBarWidth;
    private static int gridCursor;
    private static boolean gridActive;
    private static String titleText;
    private static boolean titleShown;
    private static boolean creditsShown;
    private static byte[] scoreBytes;
    private static int cursorMode;
    private static boolean cursorVisible;
    private static boolean cursorBlink;
    private static boolean selectionMade;
    private static int cursorOffset;
    private static int savedX;
    private static boolean saveRequested;
    private static boolean loadRequested;
    private static int savedY;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int rowsPerPage;
    private static int columnCount;
    private static int cursorRow2;
    private static int cursorCol2;
    private static int pointerY;
    private static int pointerX;
    private static int[] highScores;
    private static boolean pointerPressed;
    private static int bottomBound;
    private static int lastLeft;
    public static String playerName;
    private static int lastRight;
    private static boolean nameEditing;
    private static StringBuffer textBuffer;
    private static boolean textChanged;
    static boolean exitRequested;
    private static int dragY;
    private static int dragX;
    private static int holdTicks;
    private static int markerSpeed;
    private static int clickStreak;
    public static int canvasWidth;
    public static int canvasHeight;
    public static String[] menuLabels;
    private static boolean menuVisible;
    private static boolean menuChanged;
    private static int cameraX2;
    public static int cameraY2;
    public static int columnCount2;
    private static boolean boardReady;
    private static int[] cellValues;
    private static int firstIndex;
    private static int btnSize;
    private static int[] cellStates;
    private static boolean btnPressed;
    private static boolean btnReleased;
    private static boolean boardChanged;
    private static boolean boardLocked;
    private static boolean anchorSet;
    private static boolean emitterOn;
    private static boolean headerVisible;
    private static boolean labelVisible;
    private static boolean itemSelected;
    private static boolean panelOpen;
    public static boolean lightOn;
    public static boolean fogOn;
    private static int btnX;
    private static int btnY;
    private static int boardX;
    private static int boardY;
    public static boolean anchorActive;
    private static int anchorLeftX;
    private static int anchorLeftY;
    private static int anchorRightX;
    private static int anchorRightY;
    private static int emitterX;
    private static boolean emitterActive;
    private static int emitterY;
    private static int emitterRate;
    private static int emitterAngle;
    private static int emitterSpread;
    private static int headerY;
    private static int labelX;
    private static boolean itemsLoaded;
    private static boolean itemsSorted;
    private static int itemLimit;
    private static int itemWidth;
    private static int lineHeight;
    private static int panelX;
    private static int contentTop;
    private static int lightLevel;
    private static boolean panelSliding;
    private static boolean contentScrolling;
    private static boolean fogActive;
    private static boolean rowVisible;
    private static int panelStep;
    private static int fogDensity;
    private static int firstRowX;
    private static int hudX2;
    private static int itemCount3;
    private static int firstItem;
    private static int fallFrames;
    private static int prevCursor;
    private static int attackFrames;
    private static int cooldown;
    private static int hintTimer;
    private static int expNeeded;
    private static int expGained;
    private static int goldAmount;
    private static int goldCost;
    private static int itemWeight;
    private static int flickerOffset;
    private static int cheatCode;
    private static int cheatLength;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static int cameraShakeTime;
    private static int loadProgressX;
    private static int loadProgressY;
    private static int loadProgressMax;
    private static int loadProgressCurrent;
    private static long lastFrameEnd;
    private static long gameTime;
    public static int hudX;
    public static int hudY;
    private static int loadBarWidth;
    public static boolean isMuteAll;
    public static boolean isAutoSave;
    private static boolean autoSaveDone;
    private static boolean effectsOn;
    private static boolean shakeOn;
    private static boolean hintsOn;
    private static boolean isPlayerCrouching;
    private static int firstItem2;
    private static int fallFrames2;
    private static int loadBarHeight;
    private static int lastSecond;
    private static boolean compact;
    private static int fpsAccum;
    private static boolean isPlayerDefending;
    public static boolean exitRequested3;
    private static boolean contentDirty;
    private static int fps;
    private static int drawnFrames;
    public static int gameMode3;
    private static long lastInputTime;
    private static long lastSaveTime;
    public static int bestTime2;
    private static int spawnTimer;
    private static int spawnDelay;
    private static int waveTimer;
    private static int waveDelay;
    private static int roundTimer;
    private static int roundLength;
    private static long lastKeyTime;
    private static long lastResumeTime;
    private static boolean isHintShown;
    private static boolean isTutorialOn;
    private static boolean isCheatEnabled;
    private static int frameWidth;
    private static int frameHeight;
    protected static int viewX;
    protected static int viewY;
    private static int dragOriginX2;
    private static int dragOriginY2;
    private static int dragLimit;
    private static boolean isCameraShaking;
    private static boolean isCameraLocked;
    private static Actor loadingScreen;
    private static boolean isLoadingScreenOn;
    private static int loadDots;
    private static int menuSelection;
    private static int splashTimer;
    private static int splashDuration;
    private static int splashX;
    private static int splashY;
    private static int splashFrame;
    public static boolean isInMenu;
    private static int menuScroll;
    private static boolean isMenuAnimating;
    private static Image backBuffer2;
    private static Graphics backBufferGraphics;
    private static int splashWidth;
    private static int splashHeight;
    private static int splashColor;
    private static int splashStep;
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
    private static int[] objectIds;
    private static SpriteSheet[] menuItems;
    static byte[] decodeBuffer;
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
    private static byte[] layerBytes;
    private static short[] inShorts;
    private static short[] outShorts;
    private static int inCount;
    private static int outCount;
    private static int hitboxW;
    private static int hitboxH;
    private static Image[] iconImages;
    private static int[] tileIndex;
    private static int[] animDurations;
    private static long nextEventTime;
    private static short[] spawnTable;
    static int actionMode;
    private static int energy;
    static int bonusLevel;
    static int[] comboTable;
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
    private static int particleCount;
    private static int particleIndex;
    private static int[] colorTable2;
    private static boolean hasPendingSave;
    private static int particleLife;
    private static int particleTimer;
    private static int particleSpawn;
    private static int particleTarget;
    private static int particleLimit;
    static boolean isRecording;
    public static int[] levelValues;
    public static int pendingAction;
    public static boolean isNewRecord;
    private static boolean drawOverlay;
    public static String hintText;
    private static boolean hudVisible;
    private static int nameCursor;
    private static int nameMaxLength;
    private static int nameScroll;
    private static StringBuffer nameBuffer;
    private static int nameBlink;
    public static boolean dimmed;
    public static boolean hasOption;
    private static boolean isKeyboardVisible;
    public static boolean isKeyboardShift;
    private static boolean isKeyboardCaps;
    static String emptyText;
    private static int keyboardRow;
    private static int keyboardCol;
    private static int keyboardX;
    private static int keyboardY;
    private static int keyWidth;
    private static int keyHeight;
    private static int keyGap;
    private static int keyCount;
    private static int[] channelVolumes;
    private static int bannerTimer;
    public static int bannerX;
    private static boolean bannerMovingRight;
    public static int bannerBaseY;
    private static int bannerSpeed;
    private static boolean bannerVisible;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int lastAimX;
    public static int gameMode2;
    public static int pendingScore;
    public static int touchDeltaY;
    public static boolean cursorFrozen;
    public static boolean isPointerMoved;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int pointerEndX;
    private static int pointerEndY;
    private static byte[] charAdvance;
    private static byte[] bankImages;
    private static byte[] frameBufferA;
    public static boolean introDone;
    public static int bufferWidth;
    private static int ringHead;
    private static int ringTail;
    private static int ringSize;
    private static short[] ringBuffer;
    public static int leftKey;
    public static int endTime;
    private static int lightRadius;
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
    private static int lastKey;
    private static int lastKeyRepeat;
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
    private static int eventHead;
    private static int eventTail;
    private static int eventTimer;
    public static int[] playerScores;
    private static boolean blinkState;
    private static Random random;
    private static int colorShadow;
    public static byte[] data;
    public static short[][] counters;
    private static int drawCount;
    private static byte[] cellData;
    private static byte[] chunkBytes;
    private static int[] decodedIndices;
    private static byte[] chunkExtra;
    private static byte[] bitIndexes;
    private static String[] shortLabels;
    private static String[] descriptionTable;
    private static String[] itemNames;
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
    private static byte[] chunkBuffer;
    private static int choiceCount;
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
    private static boolean flipped;
    private static boolean highlightFlag;
    private static boolean helpOpen;
    private static int gemX;
    private static int gemY;
    private static int frameCounter2;
    private static int gemTimer;
    private static int difficulty;
    private static boolean advancedMode;
    private static int oldScoreA;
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
    private static boolean storeOpen;
    /**
     * A second GameCanvas gets its own copies of these two fields while sharing every static field
     * above. The explicit false here is the same value Java would assign by default.
     */
    private boolean threadRunning = false;
    private int tickCount;
    private static int recordId;
    private static boolean recordDirty;
    private static RecordStore settingsStore;
}
