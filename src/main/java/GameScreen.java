/*
 * Holds the game's shared state in static fields and runs a frame-driven state machine over it.
 * Each frame, updateFrame first completes any pending switch: it sends the exit message to the old
 * state, moves nextState into currentState, and then sends the enter message once. It then polls
 * input, audio and the touch pad, and sends the update message unless a popup holds the frame.
 * paintFrame sends the paint message and then draws either the popup or the overlay. changeState
 * only records a request, and finishTransition turns a completed transition into such a request
 * for transitionTarget.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Apart from lastFrameTime, every field is static, so all code reaching this class reads and
 * writes one shared copy of the game state.
 */
public final class GameScreen extends Painter {
    static boolean bloodEnabled = true;
    static GameMidlet midlet;
    static Actor heroActor;
    public static Actor targetActor;
    static boolean suspended;
    static boolean resumed;
    static boolean loaded;
    /**
     * One flag per sprite sheet index (54), set for the sheets that are built only once and kept
     * between levels.
     */
    static boolean[] sheetKept = new boolean[54];
    static Actor cursorActor;
    static Actor selectedActor;
    public static Scene scene;
    public static Layout layout;
    public static Actor leaderActor;
    public static Actor followerActor;
    public static Actor bossActor;
    public static boolean bossActive;
    public static int score;
    /**
     * The three state fields use -1 for none. currentState picks the handler in dispatchMessage,
     * and previousState records the state left at the last completed switch.
     */
    public static int previousState;
    public static int currentState;
    public static int nextState;
    /**
     * Set by changeState and consumed at the start of the next updateFrame, so a request made
     * during one frame takes effect only on the following frame.
     */
    public static boolean stateChangePending;
    /**
     * True after resetStateMachine or a completed switch, and makes updateFrame send exactly one
     * enter message before clearing it.
     */
    public static boolean stateEntering;
    /**
     * stateFrames counts frames since the state was entered, and stateTime sums Painter.frameDelta
     * over the same frames. Both are zeroed just before the enter message.
     */
    public static int stateFrames;
    public static int stateTime;
    public static int selection = 0;
    /**
     * startTransition maps transitionType to transitionLength. transitionTarget is the state
     * requested once the transition is done, and 17 there means no state change.
     */
    public static int transitionType;
    public static int transitionTarget;
    public static int transitionStep;
    public static int transitionLength;
    public static boolean transitionActive;
    public static boolean transitionDone;
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    public static boolean softKeyStrip = false;
    public static boolean hintShown;
    public static int fadeAction;
    public static int editedSetting;
    public static int backState;
    public static final int[] titleTextIds = {303, 106, 73, 45, 79};
    public static final int[] menuTextIds = {107, 108, 79, 80, 71, 84};
    public static final int[] yesNoTextIds = {34, 35};
    public static final int[] difficultyTextIds = {58, 59, 60};
    public static final int[] pauseTextIds;
    /**
     * While true, updateFrame runs updatePopup in place of the state's update message. paintFrame
     * then draws only when a frame was already painted or a repaint was requested.
     */
    public static boolean popupActive;
    public static boolean popupAnswered;
    public static int popupKind;
    public static int popupLabel;
    public static String popupText;
    public static int popupChoice;
    public static boolean popupCancellable;
    public static int popupHeight;
    public static byte[] saveData;
    public static boolean vibrationOn;
    static boolean saveLoaded;
    public static int saveVersion;
    public static long lastGcTime;
    public long lastFrameTime = 0L;
    public static final int[] cheatCodeA;
    public static final int[] cheatCodeB;
    public static int cheatIndexA;
    public static int cheatIndexB;
    public static int[] colorPalette;
    static boolean hideBanner;
    public static int panelY;
    public static boolean hasSavedGame;
    public static boolean cursorMoved;
    public static int pageIndex;
    public static int lastPage;
    public static boolean autoMove;
    public static int speedLevel;
    public static boolean fastForward;
    /**
     * Each level index from 0 to 10 appears in exactly one tier, in order: three, four and four
     * entries.
     */
    public static final int[][] levelTiers;
    public static int panelHeight;
    public static int panelMode;
    public static int panelReveal;
    public static int tierIndex;
    static Image backgroundImage;
    static Image foregroundImage;
    public static int tabIndex;
    public static int tabCount;
    public static int[][] tabLayouts;
    static int boardView;
    static int gridView;
    static int listView;
    static Image gridImage;
    static Graphics gridGraphics;
    static int bufferX;
    static int bufferY;
    public static boolean bufferValid;
    /**
     * levelOrder is the identity over 0 to 11 except that 2 and 3 are swapped. At start,
     * levelUnlocked marks only level 0 as unlocked.
     */
    static int[] levelOrder;
    public static boolean[] levelUnlocked;
    static int listScroll;
    public static int language;
    public static Image[] images;
    public static Animation[] sprites;
    public static Sprite frameSprite;
    public static Sprite arrowSprite;
    public static Sprite buttonSprite;
    public static Sprite iconSprite;
    public static Animation[] sheets;
    public static String displayText;
    public static int fadeState;
    public static long elapsedMillis;
    public static short[] lineLayout;
    public static boolean needsRedraw;
    public static int promptTimer;
    public static int levelIndex;
    public static int difficulty;
    public static boolean gameFinished;
    public static int[] layoutMetrics;
    private static byte[] levelData;
    private static byte[] spawnStream;
    public static Animation[] tileSheets;
    /**
     * parallaxModes, unitRanks, unitCosts and every row of difficultySettings have 11 entries each,
     * so one index from 0 to 10 lines them up.
     */
    public static final int[] parallaxModes;
    public static boolean unitsVisible;
    public static final int[] unitRanks;
    /**
     * Holds 22 paths, two per level for the 11 levels, and every one of them also appears in
     * resourcePaths.
     */
    public static final String[] levelPacks;
    public static int clipX;
    public static int clipY;
    /**
     * The 320 by 240 starting size matches the clip area that paintFrame sets before the overlay.
     */
    public static int clipW;
    public static int clipH;
    private static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int offsetX;
    public static int offsetY;
    public static int[] layerX;
    public static int[] layerY;
    public static int[] layerSpeed;
    public static int gridColumns;
    public static Actor pickedActor;
    public static int gridRows;
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int gridPhase;
    static int spawnX;
    static int spawnY;
    static int spawnTimer;
    static int spawnCount;
    static int spawnDelay;
    static int spawnWave;
    public static int killCount;
    public static int lossCount;
    /**
     * Fixed room for 30 actors. spawnedCount and spawnedIndex both start at 0.
     */
    public static Actor[] spawnedActors;
    public static int spawnedCount;
    public static int spawnedIndex;
    private static int[] unlockValues;
    public static final int[] linkedIds;
    /**
     * Each triple pairs two coordinates with a flat index equal to first*4+second. For example,
     * {1, 2, 6} holds because 1*4+2 = 6, and the eight rows cover 0 to 7.
     */
    public static final int[][] cellMap;
    public static final int[] startLevels;
    public static final int[] bonusLevels;
    public static final int[] bossLevels;
    /**
     * Fixed-capacity arrays of 1500, 200 and 400 slots. Each count field before its array starts
     * at 0 in the static initializer.
     */
    public static int actorCount;
    public static Actor[] actors;
    public static int projectileCount;
    public static Actor[] projectiles;
    public static int particleCount;
    public static Actor[] particles;
    static boolean actorsSorted;
    public static Sprite shadowSprite;
    public static int focusIndex;
    static int hoverIndex;
    static boolean dragging;
    public static boolean dragEnabled;
    static int dragStartX;
    static int dragStartY;
    static int dragX;
    static int dragY;
    static int dragDeltaX;
    static int dragDeltaY;
    static int dragTime;
    static int pointerX;
    static int pointerY;
    static int[] keyMasks;
    /**
     * debugKeyMasks and debugOptionNames both hold ten entries, so a mask and its option name
     * share an index. Each mask has exactly one bit set.
     */
    static int[] debugKeyMasks;
    static String[] debugOptionNames;
    static boolean debugMenuOpen;
    static int debugCursor;
    public static boolean debugFastMove;
    public static boolean debugShowRect;
    public static boolean debugShowPhysics;
    public static boolean debugShowWaypoints;
    public static boolean debugGolden;
    public static boolean debugUnlockLevel;
    static String cheatMessage;
    static int cheatMessageTimer;
    private static boolean soundOn;
    static int currentTrack;
    static int queuedTrack;
    static int lastTrack;
    static boolean musicPlaying;
    static boolean musicPaused;
    private static int fadeStep;
    private static int fadeLevel;
    private static int fadeDuration;
    public static int musicVolume;
    public static int effectVolume;
    public static int volumeStep;
    public static int maxVolume;
    public static int defaultVolume;
    public static boolean vibrationEnabled;
    public static boolean vibrating;
    public static int vibrationLevel;
    public static int[] pathBuffer;
    public static int pathLength;
    public static byte[][][] tileData;
    public static short[] tileFlags;
    public static Resources resources;
    static final int[] animationLengths;
    private static final int[] timeLimits;
    /**
     * Four parallel arrays of 120 slots each, with trailCount starting at 0 and trailEnabled
     * false.
     */
    private static int trailCount;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailColor;
    private static byte[] trailLife;
    private static boolean trailEnabled;
    public static int[] scoreTable;
    public static int scoreBase;
    public static int scoreBonus;
    public static int scoreTime;
    public static int scoreTotal;
    public static String[] scoreNames;
    static Sprite digitSprite;
    static int digitWidth;
    static Sprite starSprite;
    static Sprite medalSprite;
    static int[] rowX;
    static int[] rowY;
    static int[] rowWidth;
    static int[] rowHeight;
    static int[] rowValues;
    static int[] rowTargets;
    static Sprite badgeSprite;
    static String resultText;
    static int resultX;
    static int resultY;
    static int resultIndex;
    static int resultTimer;
    public static int resultScore;
    private static boolean resultShown;
    public static int highScore;
    public static int multiplier;
    public static boolean newRecord;
    public static int[] rankThresholds;
    static int[] rankCounts;
    /**
     * Shaped [2][4][11]: two tables of four rows, each row holding one value per unit index 0 to
     * 10.
     */
    static int[][][] difficultySettings;
    public static Sprite lockSprite;
    public static int unlockX;
    public static int unlockY;
    public static boolean unlockShown;
    public static byte[] unlockData;
    public static boolean tutorialActive;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static boolean tutorialDone;
    static int[] pixelSource;
    static int[] pixelBuffer;
    static int[] maskPixels;
    static int lives;
    /**
     * Three slots, equal to the starting value of lives.
     */
    public static int[] lifeTimers;
    public static boolean shaking;
    public static Sprite[] layerSprites;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int[] shakeOffsets;
    public static int textColor;
    public static int shadowColor;
    /**
     * mimeTypes and headerBytes each have three entries.
     */
    static final String[] mimeTypes;
    static final byte[] headerBytes;
    /**
     * soundStreams and soundTypes both have 73 slots.
     */
    static ByteArrayInputStream[] soundStreams;
    public static int[] soundTypes;
    static byte[] soundPriorities;
    static String soundDebugText;
    static Player soundPlayer;
    static int[] channelSounds;
    static int[] channelLoops;
    static int[] savedSounds;
    static int[] savedLoops;
    static int resumeDelay;
    static int resumeChannel;
    static int lastChannel;
    public static int lastSound;
    public static long lastSoundTime;
    public static boolean soundBusy;
    public static final int[] unitCosts;
    static int[] unitStock;
    static String recordName;
    static boolean recordLoaded;
    /**
     * The paths given to resourceIndex in paletteTable (/2, /6 and /9) all appear in this list.
     */
    static final String[] resourcePaths;
    public static int[][] paletteTable;
    public static Animator touchPad;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    public static int lastKey;
    public static boolean keySoftRight;
    public static boolean keyStar;
    public static boolean keyPound;
    public static boolean keyPressed;
    public static boolean keyReleased;
    public static int keyRepeat;
    public static boolean keyHeld;
    public static final int[] arrowFrames;
    public static boolean touchEnabled;
    static final int[][] textGroups;

    static {
        // Assigns every final table and sets the mutable fields to their starting values. It runs
        // once, when the class is first initialized, before any code in this class can read those
        // fields.
        int[] spareIds = {6, 7};
        pauseTextIds = new int[]{29, 98, 57, 82, 97};
        int[] spareSequence = {46, 47, 48, 49, 50, 51, 52, 53, 54, 55, -2147483592};
        saveData = null;
        saveLoaded = false;
        saveVersion = 0;
        lastGcTime = 0L;
        cheatCodeA = new int[]{4, 256, 128, 256, 8, 8};
        cheatCodeB = new int[]{64, 4, 16, 16, 4};
        colorPalette = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 255};
        hideBanner = false;
        pageIndex = 0;
        lastPage = 0;
        autoMove = false;
        speedLevel = 2;
        fastForward = false;
        levelTiers = new int[][]{{0, 1, 2}, {3, 4, 5, 6}, {7, 8, 9, 10}};
        tabIndex = 0;
        tabCount = 1;
        tabLayouts = new int[][]{{4, 2}, {5, 3}};
        boardView = 0;
        gridView = 0;
        listView = 1;
        bufferX = 0;
        bufferY = -1;
        levelOrder = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 8, 9, 10, 11};
        levelUnlocked = new boolean[]{true, false, false, false, false, false, false, false, false, false, false, false};
        listScroll = 0;
        promptTimer = 0;
        levelIndex = 0;
        difficulty = 0;
        gameFinished = false;
        parallaxModes = new int[]{0, 0, 0, 1, 3, 1, 2, 4, 4, 4, 3};
        unitsVisible = true;
        unitRanks = new int[]{3, 3, 3, 3, 0, 0, 0, 1, 1, 1, 0};
        levelPacks = new String[]{"/11", "/16", "/11", "/17", "/11", "/18", "/15", "/19", "/13", "/20", "/15", "/21", "/14",
                "/22", "/12", "/23", "/12", "/24", "/12", "/25", "/13", "/26"};
        clipX = 0;
        clipY = 0;
        clipW = 320;
        clipH = 240;
        cameraMode = 1;
        cameraX = 0;
        cameraY = 0;
        offsetX = 0;
        offsetY = 0;
        layerX = new int[4];
        layerY = new int[4];
        layerSpeed = new int[4];
        gridColumns = 11;
        pickedActor = null;
        gridRows = 10;
        gridOffsetX = 0;
        gridOffsetY = 0;
        gridPhase = 0;
        spawnX = 0;
        spawnY = 0;
        spawnTimer = 0;
        spawnCount = 0;
        spawnDelay = 0;
        spawnWave = 0;
        killCount = 0;
        lossCount = 0;
        spawnedActors = new Actor[30];
        spawnedCount = 0;
        spawnedIndex = 0;
        unlockValues = new int[54];
        linkedIds = new int[]{0, 1, -1, -1, -1, 4, 5, -1, 0, 7, -1, 8, 11, 12, 14, 15, -1, 12, -1, -1, 13, 30, 26, 29, 32, 7,
                40, 41, 42, 47, -1, 31};
        // All eight rows satisfy third = first*4+second, with the first value 0 or 1 and the
        // second from 0 to 3.
        cellMap = new int[][]{{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {1, 0, 4}, {1, 1, 5}, {1, 2, 6}, {1, 3, 7}};
        startLevels = new int[]{2};
        bonusLevels = new int[]{3, 9, 6, 17, 52, 21, 27, 34, 39, 44, 45, 48, 50};
        bossLevels = new int[]{24, 31, 38, 28, 43};
        actorCount = 0;
        actors = new Actor[1500];
        projectileCount = 0;
        projectiles = new Actor[200];
        particleCount = 0;
        particles = new Actor[400];
        actorsSorted = false;
        shadowSprite = null;
        focusIndex = -1;
        hoverIndex = -1;
        dragging = false;
        dragEnabled = false;
        keyMasks = new int[]{2, 8, 128, 512};
        debugKeyMasks = new int[]{262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
        debugOptionNames = new String[]{"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used", "no used",
                "unlock level", "Level Complete", "Level Failed"};
        debugMenuOpen = false;
        debugFastMove = false;
        debugShowRect = false;
        debugShowPhysics = false;
        debugShowWaypoints = false;
        debugGolden = false;
        debugUnlockLevel = false;
        cheatMessage = null;
        cheatMessageTimer = 0;
        soundOn = true;
        currentTrack = -1;
        queuedTrack = -1;
        lastTrack = -1;
        musicPlaying = false;
        musicPaused = false;
        fadeStep = 0;
        fadeLevel = 0;
        fadeDuration = 60;
        musicVolume = 0;
        effectVolume = 0;
        volumeStep = 0;
        maxVolume = 100;
        defaultVolume = 50;
        vibrationEnabled = true;
        vibrating = false;
        vibrationLevel = 1;
        pathBuffer = new int[250];
        animationLengths = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2};
        timeLimits = new int[]{480, 720, 960};
        trailCount = 0;
        trailX = new int[120];
        trailY = new int[120];
        trailColor = new int[120];
        trailLife = new byte[120];
        trailEnabled = false;
        int[] spareKeys = {-1027423550, -1229539658, -2021161081};
        scoreTable = null;
        scoreBase = 0;
        scoreBonus = 0;
        scoreTime = 0;
        scoreTotal = 0;
        (new int[1])[0] = 1;
        scoreNames = null;
        resultIndex = -1;
        resultTimer = 0;
        resultShown = false;
        multiplier = 1;
        newRecord = false;
        rankCounts = new int[4];
        // The two outer tables differ in values only, not in shape, so either can be indexed as
        // [row][unit] the same way.
        difficultySettings = new int[][][]{{{330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330}, {8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3}},
                {{420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420}, {6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1}}};
        unlockX = 0;
        unlockY = 0;
        unlockShown = false;
        tutorialActive = false;
        tutorialStep = 0;
        tutorialTimer = 0;
        tutorialDone = false;
        pixelSource = null;
        pixelBuffer = new int[1024];
        maskPixels = null;
        lives = 3;
        lifeTimers = new int[3];
        shaking = false;
        shakeX = 0;
        shakeY = 0;
        shakeTime = 0;
        shakeOffsets = new int[]{-30, 0, 30};
        textColor = 16777215;
        shadowColor = 0;
        mimeTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr"};
        headerBytes = new byte[]{82, 77, 35};
        soundStreams = new ByteArrayInputStream[73];
        soundTypes = new int[73];
        soundDebugText = "";
        soundPlayer = null;
        channelSounds = new int[1];
        channelLoops = new int[1];
        savedSounds = new int[2];
        savedLoops = new int[2];
        resumeDelay = -1;
        resumeChannel = -1;
        lastChannel = -1;
        lastSound = -1;
        lastSoundTime = -1L;
        soundBusy = false;
        unitCosts = new int[]{1, 1, 1, 3, 5, 3, 4, 2, 2, 2, 2};
        recordName = null;
        recordLoaded = false;
        resourcePaths = new String[]{"/0", "/2", "/3", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15",
                "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26"};
        // Placed after resourcePaths is assigned, so that array is already set when these
        // resourceIndex calls run during initialization. Each row is a triple whose middle value
        // comes from resourceIndex.
        paletteTable = new int[][]{{1, resourceIndex("/2"), 50}, {2, resourceIndex("/2"), 50}, {2, resourceIndex("/6"), 10}, {0, resourceIndex("/9"), 100},
                {1, resourceIndex("/9"), 70}, {7, resourceIndex("/9"), 10}, {15, resourceIndex("/9"), 10}, {20, resourceIndex("/9"), 10},
                {49, resourceIndex("/9"), 50}, {50, resourceIndex("/9"), 10}};
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        keySoftLeft = false;
        lastKey = -1;
        keySoftRight = false;
        keyStar = false;
        keyPound = false;
        keyPressed = false;
        keyReleased = false;
        keyRepeat = 0;
        keyHeld = false;
        arrowFrames = new int[]{22, 23, 24, 25};
        touchEnabled = false;
        textGroups = new int[][]{{6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463, 613},
                {8, 13, 152}, {10, 845}};
    }

    /**
     * Starts the machine in state 1 with no pending switch. The next updateFrame therefore sends
     * enter to state 1 without sending exit to any earlier state, and zeroes stateFrames and
     * stateTime again.
     */
    private static void resetStateMachine() {
        currentState = 1;
        previousState = -1;
        nextState = -1;
        stateChangePending = false;
        stateEntering = true;
        stateFrames = 0;
        stateTime = 0;
    }

    // Requests a switch to the given state; the switch happens at the start of the next frame.
    private static void changeState(int state) {
        // Runs even for -1. A request of -1 performs this preparation but leaves nextState and the
        // pending flag as they were, so an earlier request in the same frame still stands.
        prepareStateChange();
        if (state == -1) {
            return;
        }
        // A second call before the next frame overwrites nextState, so only the last requested
        // state is entered.
        nextState = state;
        stateChangePending = true;
    }

    // Message ids: 0 enter, 1 update, 2 paint, 3 exit.
    private void dispatchMessage(int message) {
        // Exceptions from handlers are caught and their stack trace printed, so a failing handler
        // returns here and updateFrame or paintFrame goes on with its remaining steps.
        try {
            // States 5 and 9 have no case, so they reach the default branch like any other
            // unlisted value.
            switch (currentState) {
                case 1:
                    handleState1(message);
                    return;
                case 2:
                    handleState2(message);
                    return;
                case 3:
                    handleState3(message);
                    return;
                case 4:
                    handleState4(message);
                    return;
                case 6:
                    handleState6(message);
                    return;
                case 7:
                    handleState7(message);
                    return;
                case 8:
                    handleState8(message);
                    return;
                case 10:
                    handleState10(message);
                    return;
                case 11:
                    handleState11(message);
                    return;
                case 12:
                    handleState12(message);
                    return;
                case 13:
                    handleState13(message);
                    return;
                case 14:
                    handleState14(message);
                    return;
                case 15:
                    handleState15(message);
                    return;
                case 16:
                    handleState16(message);
                    return;
                case 17:
                    handleState17(message);
                    return;
                case 18:
                    handleState18(message);
                    return;
                case 19:
                    handleState19(message);
                    return;
                case 20:
                    handleState20(message);
                    return;
                case 21:
                    handleState21(message);
                    return;
                case 22:
                    handleState22(message);
                    return;
                case 23:
                    handleState23(message);
                    return;
                // An unlisted state calls no handler, so the message has no effect.
                default:
                    {
                        new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
                                .append(message);
                        break;
                    }
            }
            return;
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(currentState).append("]");
            e.printStackTrace();
            return;
        }
    }

    private void updateFrame() throws Exception {
        if (stateChangePending) {
            // Sent while currentState still holds the old state, so the exit message reaches the
            // state being left and not the new one.
            dispatchMessage(3);
            stateChangePending = false;
            // Makes the block below enter the new state in this same frame. The order becomes old
            // exit, new enter and new update, with no frame in between.
            stateEntering = true;
            previousState = currentState;
            currentState = nextState;
            nextState = -1;
        }
        // Counters are cleared before the enter message, so the enter handler always sees
        // stateFrames and stateTime at 0.
        if (stateEntering) {
            stateEntering = false;
            stateFrames = 0;
            stateTime = 0;
            dispatchMessage(0);
        }
        // Input, audio and the touch pad run every frame, even while a popup holds the state, and
        // always before the update message.
        updateInput();
        updateAudio();
        if (touchPad != null) {
            touchPad.update();
        }
        // If popupActive is false after updatePopup, the state gets its update in this same frame
        // rather than waiting a frame.
        if (popupActive) {
            updatePopup();
            if (!popupActive) {
                dispatchMessage(1);
            }
        } else {
            dispatchMessage(1);
        }
        // Counted on popup frames too, so timing keeps running while the state receives no update.
        // For example, three frames with frameDelta 20 give stateFrames 3 and stateTime 60.
        stateFrames++;
        stateTime += Painter.frameDelta;
    }

    private void paintFrame() throws Exception {
        // With a popup open, nothing is drawn until a first frame has been painted or
        // Painter.repaintRequested is set. After that, the state and popup paint every frame,
        // because needsRedraw stays true.
        if (popupActive) {
            if (needsRedraw || Painter.repaintRequested) {
                dispatchMessage(2);
                paintPopup();
                needsRedraw = true;
                return;
            }
        } else {
            dispatchMessage(2);
            // Set after the state paints and before the overlay, covering the full 320 by 240 area
            // used for clipW and clipH.
            Painter.setClip(0, 0, 320, 240);
            paintOverlay();
            needsRedraw = true;
        }
    }

    /**
     * Clears transitionDone and transitionStep and marks a transition active. finishTransition
     * later acts only once transitionDone has been set again.
     */
    private static void startTransition() {
        transitionDone = false;
        transitionActive = true;
        transitionStep = 0;
        // Type 0 gives a length of 18, 1 gives 72 and 2 gives 4. Any other type leaves
        // transitionLength at its previous value.
        switch (transitionType) {
            case 0:
                transitionLength = 18;
                return;
            case 1:
                transitionLength = 72;
                return;
            case 2:
                transitionLength = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true at most once per transition, because it clears transitionActive. transitionDone
     * itself is cleared only by startTransition.
     */
    private static boolean finishTransition() {
        if (transitionActive && transitionDone) {
            // Target 17 ends the transition without a state change. Any other target goes to
            // changeState, where -1 leads to no state request.
            if (transitionTarget != 17) {
                changeState(transitionTarget);
                // Cleared so that a later transition finishing without a new target passes -1 and
                // requests nothing.
                transitionTarget = -1;
            }
            transitionActive = false;
            return true;
        }
        return false;
    }
}
