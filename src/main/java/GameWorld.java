/*
 * Holds nearly all game-wide state in static fields and drives a frame-based state machine.
 * updateFrame applies a pending switch by sending exit (3) to the old state, then sends enter (0)
 * once, reads input and cheats, runs frameTask and sends update (1). paintFrame sends paint (2)
 * and then draws the toolbar or the pause overlay on top. changeState only records nextState, so a
 * switch always takes effect at the start of the next updateFrame and never in the middle of a
 * handler. Transitions count frames, and once transitionDone is set, finishTransition passes the
 * target to changeState; sprites are created lazily into the shared sprites array, keyed by type.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Extends Renderer, whose frameDelta, forceRepaint and setClip the loop methods use. Every field
 * here is static, so all GameWorld instances share one world.
 */
public final class GameWorld extends Renderer {
	static boolean firstRun = true;
	static Manager manager;
	static Actor mainActor;
	public static Actor playerActor;
	static boolean gameStarted;
	static boolean gameOver;
	static boolean levelLoaded;
	static Actor cameraTarget;
	static Actor bossActor;
	public static Stage stage;
	public static View view;
	public static Actor selectedActor;
	public static Actor hoveredActor;
	public static Actor lastActor;
	public static boolean cheatsEnabled;
	public static int gameStatus;

	// ═══════════════════════════════════════════════════
	// State Machine
	// ═══════════════════════════════════════════════════
	public static int previousState;
	/**
	 * Only 1–4, 6–8 and 10–23 have handlers in sendStateMessage; resetStateMachine starts the
	 * machine at 1.
	 */
	public static int currentState;
	/**
	 * -1 means no state is queued; changeState sets it and updateFrame consumes it and puts -1
	 * back.
	 */
	public static int nextState;
	public static boolean stateChangePending;
	/**
	 * While true, the next updateFrame sends enter (0) and zeroes stateFrames and stateTime before
	 * the first update (1) of the state.
	 */
	public static boolean stateJustEntered;
	/**
	 * stateFrames counts update frames since enter, and stateTime adds up Renderer.frameDelta over
	 * the same frames.
	 */
	public static int stateFrames;
	public static int stateTime;
	public static int menuIndex = 0;

	// ═══════════════════════════════════════════════════
	// Transitions
	// ═══════════════════════════════════════════════════
	public static int transitionType;
	/**
	 * The state to move to when a transition finishes; finishTransition never passes 17 to
	 * changeState.
	 */
	public static int transitionTarget;
	/**
	 * transitionFrame counts up from 0 against transitionLength, which startTransition picks from
	 * transitionType.
	 */
	public static int transitionFrame;
	public static int transitionLength;
	public static boolean transitionActive;
	public static boolean transitionDone;

	public static int selectedOption = -1;
	public static int savedOption = -1;
	public static boolean optionsChanged = false;
	public static boolean soundEnabled;
	public static int scrollX;
	public static int scrollY;
	public static int scrollSpeed;
	public static final int[] menuTextIds = {303, 106, 73, 45, 79};
	public static final int[] optionTextIds = {107, 108, 79, 80, 71, 84};
	public static final int[] confirmTextIds = {34, 35};
	public static final int[] difficultyTextIds = {58, 59, 60};
	/**
	 * A blank final, so the static block below must assign it exactly once; flagMasks, stateMasks,
	 * menuGroups, itemCategories, levelPaths and the other finals without initializers follow the
	 * same rule.
	 */
	public static final int[] pauseTextIds;
	public static boolean paused;
	public static boolean pauseRequested;
	public static int pauseIndex;
	public static int pauseScroll;
	public static String messageText;
	public static int messageTimer;
	public static boolean messageVisible;
	public static int messageType;
	public static byte[] saveData;
	public static boolean saveLoaded;
	static boolean saveDirty;
	public static int saveSlot;
	public static final int[] flagMasks;
	public static final int[] stateMasks;
	public static int score;
	public static int highScore;
	public static int[] levelColors;
	static boolean colorCycle;
	public static int coins;
	public static boolean bonusActive;
	public static boolean bonusCollected;
	public static int bonusTimer;
	public static int bonusCount;
	public static boolean comboActive;
	public static int lives;
	public static boolean extraLife;
	/**
	 * Three groups that split the indices 0 to 10 into runs of three, four and four, with no index
	 * repeated.
	 */
	public static final int[][] menuGroups;
	public static int worldIndex;
	public static int levelIndex;
	public static int unlockedWorld;
	public static int unlockedLevel;
	public static int tabIndex;
	public static int pageCount;
	public static int[][] gridLayouts;
	static int gridRow;
	static int gridColumn;
	static int gridStep;
	static Image bufferImage;
	static Graphics bufferGraphics;
	static int bufferOffsetX;
	static int bufferOffsetY;
	/**
	 * A permutation of 0 to 11 that differs from identity only by swapping positions 2 and 3.
	 */
	static int[] slotOrder;
	/**
	 * Twelve flags, one for each slotOrder entry; only the first starts unlocked.
	 */
	public static boolean[] slotUnlocked;
	static int slotCursor;
	public static int slotCount;
	public static Image[] images;
	public static Sprite[] loadedSprites;
	public static Panel mainPanel;
	public static Panel hudPanel;
	public static Panel dialogPanel;
	public static Panel menuPanel;
	public static Sprite[] sprites;
	public static String levelName;
	public static int levelTime;
	public static long levelStartTime;
	public static short[] levelData;
	public static boolean screenPainted;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTimer;
	public static boolean shaking;
	public static int[] tileIds;
	private static byte[] tileFlags;
	private static byte[] tileLayers;
	public static Sprite[] tileSprites;
	public static final int[] itemCategories;
	public static boolean itemsVisible;
	public static final int[] itemLayers;
	/**
	 * 22 resource paths laid out as 11 pairs; the second path of each pair runs from "/16" to
	 * "/26" in order.
	 */
	public static final String[] levelPaths;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	private static int zoomLevel;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapColumns;
	public static int mapRows;
	public static int[] layerOffsetsX;
	public static int[] layerOffsetsY;
	public static int[] layerSpeeds;
	public static int maxActors;
	public static Actor draggedActor;
	public static int actorLimit;
	private static int spawnTimer;
	private static int spawnIndex;
	private static int spawnCount;
	static int waveIndex;
	static int waveTimer;
	static int waveCount;
	static int enemyCount;
	static int enemiesKilled;
	static int enemiesEscaped;
	public static int towerCount;
	public static int towerLimit;
	public static Actor[] towers;
	public static int projectileCount;
	public static int effectCount;
	/**
	 * One counter per sprite type 0 to 53; loadSprite treats a value of exactly 1 as "in use".
	 */
	private static int[] spriteUsage;
	public static final int[] spriteLinks;
	/**
	 * Each triple is (a, b, a*4+b), so the third column is a running index. For example, {1, 2, 6}
	 * gives 1*4+2 = 6.
	 */
	public static final int[][] spriteVariants;
	public static final int[] sharedSprites;
	public static final int[] enemySprites;
	public static final int[] bossSprites;
	public static int actorCount;
	/**
	 * Fixed capacities: 1500 actors, 200 effect actors and 450 visible actors; the counts beside
	 * them track how many slots are filled.
	 */
	public static Actor[] actors;
	public static int effectActorCount;
	public static Actor[] effectActors;
	public static int visibleCount;
	public static Actor[] visibleActors;
	static boolean sortPending;
	public static Panel popupPanel;
	public static int popupId;
	static int popupResult;
	static boolean popupOpen;
	public static boolean popupClosing;
	static int touchX;
	static int touchY;
	static int touchStartX;
	static int touchStartY;
	static int dragDeltaX;
	static int dragDeltaY;
	static int holdTime;
	static int tapCount;
	static int gestureState;
	static int[] keyMasks;
	/**
	 * Ten masks, the same length as cheatNames.
	 */
	static int[] cheatKeyMasks;
	static String[] cheatNames;
	static boolean cheatMenuOpen;
	static int cheatIndex;
	public static boolean fastMoveCheat;
	public static boolean showRectCheat;
	public static boolean showPhysicsCheat;
	public static boolean showWaysCheat;
	public static boolean goldenCheat;
	public static boolean unlockCheat;
	static String debugText;
	static int debugIndex;
	private static boolean debugAllowed;
	static int touchedIndex;
	static int pressedIndex;
	static int releasedIndex;
	static boolean touchDown;
	static boolean touchReleased;
	private static int pointerX;
	private static int pointerY;
	public static int moneyDisplay;
	public static int money;
	public static int moneyEarned;
	public static int health;
	public static int healthRegen;
	public static boolean musicEnabled;
	public static boolean vibrationEnabled;
	public static int gameSpeed;
	public static int[] pathBuffer;
	public static int pathLength;
	public static byte[][][] pathGrids;
	public static short[] pathNodes;
	public static Store store;
	static final int[] frameCounts;
	public static boolean autoSave;
	/**
	 * Three timer lengths; timerLimit starts at the first one, 480.
	 */
	private static final int[] durationSteps;
	private static boolean timerRunning;
	private static int timerLimit;
	private static int timerValue;
	private static int timerTicks;
	/**
	 * Four parallel arrays of 120 slots; index i in each one describes the same particle.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleLife;
	private static byte[] particleType;
	private static int particleCount;
	private static int particleIndex;
	private static boolean particlesActive;
	public static int[] recordScores;
	public static int[] recordTimes;
	public static int[] recordStars;
	public static byte[] recordData;
	public static int recordWorld;
	public static int recordLevel;
	public static int recordBest;
	public static int recordTotal;
	public static String[] textLines;
	static Panel infoPanel;
	static Panel listPanel;
	static int listIndex;
	static Panel detailPanel;
	static Panel iconPanel;
	static int[] listItemIds;
	static int[] listItemX;
	static int[] listItemY;
	static int[] listItemWidths;
	static int[] listItemHeights;
	static int[] listItemStates;
	static Panel tooltipPanel;
	static String tooltipText;
	static int tooltipX;
	static int tooltipY;
	static int tooltipId;
	static int tooltipTimer;
	public static int lotteryPrize;
	private static boolean lotteryStarted;
	public static int lotteryResult;
	public static int lotteryTickets;
	public static boolean lotteryDone;
	public static int[] lotteryBalls;
	static int[] lotterySlots;
	/**
	 * Two tables, each of four rows of 11 values; the third row is all 0 in the first table and
	 * all 2 in the second.
	 */
	static int[][][] lotteryTables;
	public static Panel lotteryPanel;
	public static int lotteryFrame;
	public static int lotterySpin;
	public static boolean lotterySpinning;
	public static byte[] lotteryData;
	public static boolean rewardShown;
	public static int rewardType;
	public static int rewardAmount;
	public static boolean rewardClaimed;
	static int[] backgroundPixels;
	/**
	 * A fixed 1024-int scratch row.
	 */
	static int[] lineBuffer;
	/**
	 * Filled by loadSprite for type 37 with the ARGB pixels of that sprite's frame 0, stored row
	 * by row.
	 */
	static int[] maskPixels;
	static int starCount;
	public static int[] starScores;
	public static boolean starsEarned;
	public static Panel[] panels;
	public static int panelIndex;
	public static int panelCount;
	public static int panelScroll;
	public static int[] angleSteps;
	public static int textColor;
	public static int shadowColor;
	/**
	 * Standard MIME type strings for WAV, MIDI and AMR audio, in the same order as the three
	 * audioTags bytes.
	 */
	static final String[] audioTypes;
	static final byte[] audioTags;
	/**
	 * 77 slots each for sound streams and their formats, indexed the same way.
	 */
	static ByteArrayInputStream[] soundStreams;
	public static int[] soundFormats;
	static byte[] soundData;
	static Player soundPlayer;
	static int[] musicIds;
	static int[] musicLoops;
	static int[] effectIds;
	static int[] effectLoops;
	static int currentSound;
	static int pendingSound;
	static int lastSound;
	public static int currentMusic;
	public static long soundStartTime;
	public static boolean soundPaused;
	public static final int[] soundPriorities;
	static int[] soundQueue;
	static String soundPath;
	static boolean soundLoading;
	/**
	 * When non-null, updateFrame calls its update once per frame, after input and before the state
	 * update.
	 */
	public static FrameTask frameTask;
	public static boolean tutorialActive;
	public static boolean tutorialShown;
	public static boolean hintActive;
	public static boolean hintShown;
	public static boolean introShown;
	public static boolean outroShown;
	public static int tutorialStep;
	public static boolean arrowVisible;
	public static boolean highlightVisible;
	public static boolean skipAllowed;
	public static boolean waitForTap;
	public static boolean tutorialPaused;
	public static int tutorialTimer;
	public static boolean tutorialDone;
	public static final int[] tutorialStates;
	static final int[][] tutorialTexts;

	static {
		// Runs once when the class loads; it assigns every blank final and sets the starting value
		// of each mutable field, so a new session depends on these values unless other code resets
		// them.
		int[] spareIds = {6, 7};
		pauseTextIds = new int[]{29, 98, 57, 82, 97};
		int[] digitIds = {46, 47, 48, 49, 50, 51, 52, 53, 54, 55, -2147483592};
		saveData = null;
		saveDirty = false;
		saveSlot = 0;
		flagMasks = new int[]{4, 256, 128, 256, 8, 8};
		stateMasks = new int[]{64, 4, 16, 16, 4};
		levelColors = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 255};
		colorCycle = false;
		bonusTimer = 0;
		bonusCount = 0;
		comboActive = false;
		// The starting life count.
		lives = 4;
		extraLife = false;
		menuGroups = new int[][]{{0, 1, 2}, {3, 4, 5, 6}, {7, 8, 9, 10}};
		tabIndex = 0;
		pageCount = 1;
		gridLayouts = new int[][]{{4, 2}, {5, 3}};
		gridRow = 0;
		gridColumn = 0;
		gridStep = 1;
		bufferOffsetX = 0;
		bufferOffsetY = -1;
		slotOrder = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 8, 9, 10, 11};
		slotUnlocked = new boolean[]{true, false, false, false, false, false, false, false, false, false, false, false};
		slotCursor = 0;
		shakeX = 0;
		shakeY = 0;
		shakeTimer = 0;
		shaking = false;
		itemCategories = new int[]{0, 0, 0, 1, 3, 1, 2, 4, 4, 4, 3};
		itemsVisible = true;
		itemLayers = new int[]{3, 3, 3, 3, 0, 0, 0, 1, 1, 1, 0};
		levelPaths = new String[]{"/11", "/16", "/11", "/17", "/11", "/18", "/15", "/19", "/13", "/20", "/15", "/21", "/14",
				"/22", "/12", "/23", "/12", "/24", "/12", "/25", "/13", "/26"};
		viewX = 0;
		viewY = 0;
		// Matches the 640×360 clip that paintFrame restores before drawing the toolbar.
		viewWidth = 640;
		viewHeight = 360;
		zoomLevel = 1;
		mapWidth = 0;
		mapHeight = 0;
		mapColumns = 0;
		mapRows = 0;
		layerOffsetsX = new int[4];
		layerOffsetsY = new int[4];
		layerSpeeds = new int[4];
		maxActors = 11;
		draggedActor = null;
		actorLimit = 15;
		spawnTimer = 0;
		spawnIndex = 0;
		spawnCount = 0;
		waveIndex = 0;
		waveTimer = 0;
		waveCount = 0;
		enemyCount = 0;
		enemiesKilled = 0;
		enemiesEscaped = 0;
		towerCount = 0;
		towerLimit = 0;
		towers = new Actor[30];
		projectileCount = 0;
		effectCount = 0;
		spriteUsage = new int[54];
		spriteLinks = new int[]{0, 1, -1, -1, -1, 4, 5, 6, 0, 8, -1, 9, 11, 12, 14, 15, -1, 12, -1, -1, 13, 30, 26, 29, 32, 8,
				40, 41, 42, 47, -1, 31};
		spriteVariants = new int[][]{{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {1, 0, 4}, {1, 1, 5}, {1, 2, 6}, {1, 3, 7}};
		sharedSprites = new int[]{2};
		enemySprites = new int[]{3, 10, 7, 17, 52, 21, 27, 34, 39, 44, 45, 48, 50};
		bossSprites = new int[]{24, 31, 38, 28, 43};
		actorCount = 0;
		actors = new Actor[1500];
		effectActorCount = 0;
		effectActors = new Actor[200];
		visibleCount = 0;
		visibleActors = new Actor[450];
		sortPending = false;
		popupPanel = null;
		popupId = -1;
		popupResult = -1;
		popupOpen = false;
		popupClosing = false;
		keyMasks = new int[]{2, 8, 128, 512};
		cheatKeyMasks = new int[]{262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
		cheatNames = new String[]{"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used", "no used",
				"unlock level", "Level Complete", "Level Failed"};
		cheatMenuOpen = false;
		fastMoveCheat = false;
		showRectCheat = false;
		showPhysicsCheat = false;
		showWaysCheat = false;
		goldenCheat = false;
		unlockCheat = false;
		debugText = null;
		debugIndex = 0;
		debugAllowed = true;
		touchedIndex = -1;
		pressedIndex = -1;
		releasedIndex = -1;
		touchDown = false;
		touchReleased = false;
		pointerX = 0;
		pointerY = 0;
		moneyDisplay = 0;
		money = 0;
		moneyEarned = 0;
		health = 100;
		healthRegen = 50;
		musicEnabled = true;
		vibrationEnabled = false;
		gameSpeed = 1;
		pathBuffer = new int[250];
		frameCounts = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2};
		autoSave = true;
		durationSteps = new int[]{480, 720, 960};
		timerRunning = true;
		// Derived from durationSteps, which is assigned a few lines above; this order is needed
		// because durationSteps is still null until that assignment runs.
		timerLimit = durationSteps[0];
		timerValue = 0;
		timerTicks = 0;
		particleX = new int[120];
		particleY = new int[120];
		particleLife = new int[120];
		particleType = new byte[120];
		particlesActive = false;
		int[] maskSeeds = {-1027423550, -1229539658, -2021161081};
		recordScores = null;
		recordTimes = null;
		recordStars = null;
		recordData = null;
		recordWorld = 0;
		recordLevel = 0;
		recordBest = 0;
		recordTotal = 0;
		(new int[1])[0] = 1;
		textLines = null;
		tooltipId = -1;
		tooltipTimer = 0;
		lotteryStarted = false;
		lotteryTickets = 1;
		lotteryDone = false;
		lotterySlots = new int[4];
		lotteryTables = new int[][][]{{{330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330}, {8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3}},
				{{420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420}, {6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6},
				{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1}}};
		lotteryFrame = 0;
		lotterySpin = 0;
		lotterySpinning = false;
		rewardShown = false;
		rewardType = 0;
		rewardAmount = 0;
		rewardClaimed = false;
		backgroundPixels = null;
		lineBuffer = new int[1024];
		maskPixels = null;
		starCount = 3;
		starScores = new int[3];
		starsEarned = false;
		panelIndex = 0;
		panelCount = 0;
		panelScroll = 0;
		angleSteps = new int[]{-45, 0, 45};
		textColor = 16777215;
		shadowColor = 0;
		audioTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr"};
		audioTags = new byte[]{82, 77, 35};
		soundStreams = new ByteArrayInputStream[77];
		soundFormats = new int[77];
		soundPlayer = null;
		musicIds = new int[1];
		musicLoops = new int[1];
		effectIds = new int[2];
		effectLoops = new int[2];
		currentSound = -1;
		pendingSound = -1;
		lastSound = -1;
		currentMusic = -1;
		soundStartTime = -1L;
		soundPaused = false;
		soundPriorities = new int[]{1, 1, 1, 3, 5, 3, 4, 2, 2, 2, 2};
		soundPath = null;
		soundLoading = false;
		String[] extraPaths = {"/0", "/2", "/3", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
				"/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26"};
		tutorialActive = false;
		tutorialShown = false;
		hintActive = false;
		hintShown = false;
		introShown = false;
		outroShown = false;
		// -1 before any tutorial step has started.
		tutorialStep = -1;
		arrowVisible = false;
		highlightVisible = false;
		skipAllowed = false;
		waitForTap = false;
		tutorialPaused = false;
		tutorialTimer = 0;
		tutorialDone = false;
		tutorialStates = new int[]{22, 23, 24, 25};
		tutorialTexts = new int[][]{{6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463, 613},
				{8, 13, 152}, {10, 845}};
	}

	// ═══════════════════════════════════════════════════
	// State Machine
	// ═══════════════════════════════════════════════════
	private static void resetStateMachine() {
		// Puts the machine at state 1 with no previous or queued state. Because stateJustEntered
		// is set, the next updateFrame sends enter to state 1 without first sending exit to any
		// state.
		currentState = 1;
		previousState = -1;
		nextState = -1;
		stateChangePending = false;
		stateJustEntered = true;
		stateFrames = 0;
		stateTime = 0;
	}

	private static void changeState(int state) {
		// prepareStateChange runs even when state is -1, so changeState(-1) does that preparation
		// without queueing a switch.
		prepareStateChange();
		if (state == -1) {
			return;
		}
		// A later call before the next updateFrame overwrites nextState, so only the last
		// requested state is entered.
		nextState = state;
		stateChangePending = true;
	}

	// Messages: 0 = enter, 1 = update, 2 = paint, 3 = exit
	private void sendStateMessage(int message) {
		// Routes the message to the handler for currentState. States 5 and 9, and any value not
		// listed, fall to default, which builds a description string and does nothing else, so the
		// message has no effect.
		try {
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
				default:
					new StringBuffer().append("State [").append(currentState)
						.append("] is undefined. Message sent was: ").append(message);
					break;
			}
			return;
		} catch (Exception ex) {
			// Any exception from a handler is caught and its stack trace printed, so updateFrame
			// and paintFrame go on with the rest of the frame.
			new StringBuffer().append("Exception from StateMachine messageID[").append(message)
				.append("] and stateID[").append(currentState).append("]");
			ex.printStackTrace();
			return;
		}
	}

	// ═══════════════════════════════════════════════════
	// Game Loop
	// ═══════════════════════════════════════════════════
	private void updateFrame() throws Exception {
		// Exit (3) is sent while currentState still names the old state, so the old handler gets
		// it; only after that does currentState take nextState.
		if (stateChangePending) {
			sendStateMessage(3);
			stateChangePending = false;
			stateJustEntered = true;
			previousState = currentState;
			currentState = nextState;
			nextState = -1;
		}
		// Runs in the same frame as the switch, so a new state gets enter before its first update.
		if (stateJustEntered) {
			stateJustEntered = false;
			stateFrames = 0;
			stateTime = 0;
			sendStateMessage(0);
		}
		// Key status and cheats are refreshed before the update message, so the handler sees this
		// frame's input.
		updateKeyStatus();
		updateCheat();
		if (frameTask != null) {
			frameTask.update();
		}
		// While paused, only checkKeyInput runs. If it clears paused, the state update still runs
		// in this same frame.
		if (paused) {
			checkKeyInput();
			if (!paused) {
				sendStateMessage(1);
			}
		} else {
			sendStateMessage(1);
		}
		// These counters advance even on paused frames. For example, three frames with a
		// frameDelta of 50 give stateFrames 3 and stateTime 150.
		stateFrames++;
		stateTime += Renderer.frameDelta;
	}

	private void paintFrame() throws Exception {
		// When paused, the state and then the pause overlay are redrawn only if screenPainted or
		// Renderer.forceRepaint is set.
		if (paused) {
			if (screenPainted || Renderer.forceRepaint) {
				sendStateMessage(2);
				paintPaused();
				screenPainted = true;
				return;
			}
		} else {
			sendStateMessage(2);
			// The full-screen clip is set after the state paints, so any clip the state left in
			// place does not cut off the toolbar.
			Renderer.setClip(0, 0, 640, 360);
			drawToolbar();
			screenPainted = true;
		}
	}

	// ═══════════════════════════════════════════════════
	// Transitions
	// ═══════════════════════════════════════════════════
	private static void startTransition() {
		// Restarts the frame count and marks the transition running but not done.
		transitionDone = false;
		transitionActive = true;
		transitionFrame = 0;
		// transitionType 0 runs 18 frames, 1 runs 72 and 2 runs 4. Any other type keeps whatever
		// transitionLength was set before.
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

	private static boolean finishTransition() {
		// Returns true only once per transition, because transitionActive is cleared here; later
		// calls return false until startTransition runs again.
		if (transitionActive && transitionDone) {
			// When the target is 17, the transition ends without a state change and
			// transitionTarget keeps its value instead of being reset to -1.
			if (transitionTarget != 17) {
				changeState(transitionTarget);
				transitionTarget = -1;
			}
			transitionActive = false;
			return true;
		}
		return false;
	}

	// ═══════════════════════════════════════════════════
	// Sprite Lazy Loading
	// Loads a sprite only when it is in use and not yet loaded.
	// ═══════════════════════════════════════════════════
	private static void loadSprite(int type) {
		// Creates a sprite only if its slot is empty and the type is in use (usage exactly 1),
		// physical or a skip type, so repeated calls do nothing once a slot is filled.
		if ((spriteUsage[type] == 1 || isPhysicalType(type) || shouldSkipType(type)) && sprites[type] == null) {
			// The empty placeholder fills the slot before the switch. Type 37 never replaces it,
			// so later calls skip type 37 and do not rebuild maskPixels.
			sprites[type] = new Sprite();
			switch (type) {
				case 0:
				case 49:
					sprites[type] = createSprite(type, 255, true, true);
					return;
				case 1:
					sprites[type] = createSprite(type, 511, true, true);
					return;
				case 5:
					sprites[type] = createSprite(type, 7, true, true);
					return;
				case 6:
					sprites[type] = createSprite(type, 0, false, false);
					return;
				case 8:
					sprites[type] = createSprite(type, 255, true, true);
					return;
				case 9:
					sprites[type] = createSprite(type, 15, true, true);
					return;
				case 10:
					sprites[type] = BuildChar(type, 1, true, true, false);
					return;
				case 11:
					sprites[type] = createSprite(type, 15, true, true);
					return;
				case 15:
					sprites[type] = createSprite(type, 7, true, true);
					return;
				case 18:
				case 45:
					sprites[type] = createSprite(type, 1, true, true);
					return;
				case 20:
					sprites[type] = createSprite(type, 1, true, true);
					return;
				case 21:
				case 34:
					sprites[type] = BuildChar(type, 1, true, true, false);
					return;
				case 22:
					sprites[type] = BuildChar(type, 1, true, true, false);
					return;
				case 23:
				case 31:
				case 40:
					sprites[type] = createSprite(type, 7, true, true);
					return;
				case 25:
				case 35:
					sprites[type] = createSprite(type, 0, false, false);
					return;
				case 26:
					sprites[type] = createSprite(type, 15, true, false);
					return;
				case 30:
				case 41:
					sprites[type] = createSprite(type, 7, true, true);
					return;
				case 36:
					sprites[type] = createSprite(type, 7, true, true);
					return;
				case 37:
					{
						// Only the pixels of frame 0 are kept; the sprite itself is released
						Sprite frameSprite;
						Image image;
						// The buffer holds width*height ints; for example, a 32×16 frame needs
						// 512. getRGB with scanlength equal to width packs the rows back to back.
						int width = (image = (frameSprite = createSprite(type, 1, true, false)).getFrameImage(0)).getWidth();
						int height = image.getHeight();
						maskPixels = new int[width * height];
						image.getRGB(maskPixels, 0, width, 0, 0, width, height);
						// The temporary sprite is released after its pixels are copied, because
						// only maskPixels is kept.
						frameSprite.release();
						return;
					}
				case 43:
					sprites[type] = createSprite(type, 3, true, true);
					return;
				case 46:
					// Type 46 builds frames 0 and 1 from the same arguments and then calls
					// finishFrames; finishFrames comes after both buildFrame calls.
					sprites[type] = createSprite(type, 0, false, false);
					sprites[type].buildFrame(0, 0, -1, -1);
					sprites[type].buildFrame(1, 0, -1, -1);
					sprites[type].finishFrames();
					return;
				case 53:
					sprites[type] = BuildChar(type, 1, true, true, false);
					return;
				default:
					// Any type not listed gets the same arguments as types 18, 20 and 45.
					sprites[type] = createSprite(type, 1, true, true);
					break;
			}
		}
	}

	// ═══════════════════════════════════════════════════
	// Background
	// ═══════════════════════════════════════════════════
	private static void setupBackground() {
		// Draws slot 3 of Menu at the origin and then redraws Menu group 2 through
		// clearBackground.
		Menu.drawSlot(3, 0, 0, 0);
		clearBackground();
	}

	private static void setSpriteFrame(int index) {
		// Saves the raw Y value Menu stores for (2, 1), draws group 2 with index in its place and
		// then restores it. For example, a stored 5 and an index of 2 draw with 2 and leave 5
		// stored afterwards.
		short savedFrameData = Menu.getEntryYRaw(2, 1);
		Menu.setEntryY(2, 1, (short) index);
		Menu.drawAll(2, 0, 0);
		Menu.setEntryY(2, 1, savedFrameData);
	}

	private static void clearBackground() {
		// Draws all of Menu group 2 at the origin with its stored values, with no temporary
		// override.
		Menu.drawAll(2, 0, 0);
	}

}
