/*
 * Holds nearly all game-wide state in static fields and drives a frame-based state machine.
 * updateFrame applies a pending switch by sending exit (3) to the old state, then sends enter (0)
 * once, reads input and cheats, runs touchInput and sends update (1). paintFrame sends paint (2)
 * and then draws the toolbar or the pause overlay on top. queueState only records nextState, so a
 * switch always takes effect at the start of the next updateFrame and never in the middle of a
 * handler. Transitions count frames, and once transitionDone is set, finishTransition passes the
 * target to queueState; sprites are created lazily into the shared gameSprites array, by type.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Extends MathUtil, whose frameTime, forceRedraw and setClip the loop methods use. Every field
 * here is static, so all GameWorld instances share one world.
 */
public final class GameWorld extends MathUtil {
	static boolean bloodEnabled = true;
	static PlayerCharacter player;
	static Entity currentSprite;
	public static Entity cursor;
	static boolean heroInView;
	static boolean companionInView;
	static boolean levelLoaded;
	static Entity cheatTarget;
	static Entity bossSprite;
	public static BotUnit companion;
	public static Dialog activeDialog;
	public static Entity viewTarget;
	public static Entity enemySprite;
	public static Entity itemSprite;
	public static boolean inShop;
	public static int shopTab;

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
	 * -1 means no state is queued; queueState sets it and updateFrame consumes it and puts -1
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
	 * stateFrames counts update frames since enter, and stateTime adds up MathUtil.frameTime over
	 * the same frames.
	 */
	public static int stateFrames;
	public static int stateTime;
	public static int lastAction = 0;

	// ═══════════════════════════════════════════════════
	// Transitions
	// ═══════════════════════════════════════════════════
	public static int loadingPhase;
	/**
	 * The state to move to when a transition finishes; finishTransition never passes 17 to
	 * queueState.
	 */
	public static int transitionTarget;
	/**
	 * transitionFrame counts up from 0 against transitionLength, which startTransition picks from
	 * loadingPhase.
	 */
	public static int transitionFrame;
	public static int transitionLength;
	public static boolean transitionActive;
	public static boolean transitionDone;

	public static int leftSoftKey = -1;
	public static int rightSoftKey = -1;
	public static boolean softKeyStrip = false;
	public static boolean rightAreaAtIcon;
	public static int fadeAction;
	public static int editedSetting;
	public static int menuReturnState;
	public static final int[] mainMenuItems = {303, 106, 73, 45, 79};
	public static final int[] pauseMenuItems = {107, 108, 79, 80, 71, 84};
	public static final int[] onOffItems = {34, 35};
	public static final int[] difficultyItems = {58, 59, 60};
	/**
	 * A blank final, so the static block below must assign it exactly once; cheatCodeA, cheatCodeB,
	 * levelGroups, levelKinds, levelPaths and the other finals without initializers follow the
	 * same rule.
	 */
	public static final int[] optionItems;
	public static boolean messageOpen;
	public static boolean messageAnswered;
	public static int messageKind;
	public static int messageLabel;
	public static String currentText;
	public static int selectedIndex;
	public static boolean messageCancellable;
	public static int messageHeight;
	public static byte[] saveData;
	public static boolean vibrationOn;
	static boolean fastMove;
	public static int overlayAnimFrame;
	public static final int[] cheatCodeA;
	public static final int[] cheatCodeB;
	public static int cheatIndexA;
	public static int cheatIndexB;
	public static int[] tileCostColors;
	static boolean promoSeen;
	public static int dialogY;
	public static boolean hasSavedGame;
	public static boolean menuMusicRestart;
	public static int aboutPage;
	public static int aboutLastPage;
	public static boolean goldenMode;
	public static int scrollSpeed;
	public static boolean scrollDragged;
	/**
	 * Three groups that split the indices 0 to 10 into runs of three, four and four, with no index
	 * repeated.
	 */
	public static final int[][] levelGroups;
	public static int menuHeight;
	public static int animPhase;
	public static int dialogTimer;
	public static int selectedGroup;
	public static int answerCornerRow;
	public static int answerHighlightRow;
	public static int[][] answerFrames;
	static int levelSelectPhase;
	static int groupPhase;
	static int panelPhase;
	static Image mapImage;
	static Graphics mapGraphics;
	static int continueLevel;
	static int levelOnEntry;
	/**
	 * A permutation of 0 to 11 that differs from identity only by swapping positions 2 and 3.
	 */
	static int[] levelOrder;
	/**
	 * Twelve flags, one for each levelOrder entry; only the first starts unlocked.
	 */
	public static boolean[] unlockedFlags;
	static int panelScroll;
	public static int language;
	public static Image[] images;
	public static Animation[] sprites;
	public static Sprite statusPanelAnim;
	public static Sprite itemSlotAnim;
	public static Sprite specialReadyAnim;
	public static Sprite answerHighlight;
	public static Animation[] gameSprites;
	public static String screenText;
	public static int fadeDirection;
	public static long fadeTime;
	public static short[] textLines;
	public static boolean needRedraw;
	public static int hintTicks;
	public static int currentLevel;
	public static int difficulty;
	public static boolean allStagesDone;
	public static int[] layoutMetrics;
	private static byte[] tileCosts;
	private static byte[] levelScript;
	public static Animation[] layerTilesets;
	public static final int[] levelKinds;
	public static boolean itemsVisible;
	public static final int[] levelEffects;
	/**
	 * 22 resource paths laid out as 11 pairs; the second path of each pair runs from "/16" to
	 * "/26" in order.
	 */
	public static final String[] levelPaths;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	private static int cameraMode;
	public static int cameraX;
	public static int cameraY;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static int[] viewRect;
	public static int[] activeRect;
	public static int[] boundOverrides;
	public static int previousCameraMode;
	public static Entity followTarget;
	public static int followSpeed;
	private static int shakeDuration;
	private static int shakeOffsetX;
	private static int shakeOffsetY;
	static int cameraMinX;
	static int cameraMinY;
	static int cameraMaxX;
	static int cameraMaxY;
	static int focusOffsetY;
	static int focusOffsetX;
	public static int followXTicks;
	public static int shotCount;
	public static Entity[] shots;
	public static int explosionVariant;
	public static int layer;
	/**
	 * One counter per sprite type 0 to 53; loadSprite treats a value of exactly 1 as "in use".
	 */
	private static int[] slotFlags;
	public static final int[] primarySlots;
	/**
	 * Each triple is (a, b, a*4+b), so the third column is a running index. For example, {1, 2, 6}
	 * gives 1*4+2 = 6.
	 */
	public static final int[][] pairTable;
	public static final int[] bonusIds;
	public static final int[] tileIds;
	public static final int[] ammoSlots;
	public static int actorCount;
	/**
	 * Fixed capacities: 1500 actors, 200 drawn and 450 updated per frame; the counts beside
	 * them track how many slots are filled.
	 */
	public static Entity[] actors;
	public static int drawCount;
	public static Entity[] drawList;
	public static int updateCount;
	public static Entity[] updateList;
	static boolean bossActive;
	public static Sprite actionPanel;
	public static int lastAnim;
	static int cooldown;
	static boolean cheatEnabled;
	public static boolean compactPending;
	static int keysDown;
	static int keysPressed;
	static int keysPendingEdge;
	static int keysPrev;
	static int keyHeldFrames;
	static int keysReleased;
	static int keysReleasedCur;
	static int lastKeysDown;
	static int framesSincePress;
	static int[] cheatSequence;
	/**
	 * Ten masks, the same length as cheatNames.
	 */
	static int[] cheatMasks;
	static String[] cheatNames;
	static boolean cheatEntryActive;
	static int cheatIndex;
	public static boolean cheatMenuOpen;
	public static boolean cheatFastMove;
	public static boolean cheatShowRect;
	public static boolean cheatShowPhy;
	public static boolean cheatShowWays;
	public static boolean cheatGolden;
	static String cheatMessage;
	static int cheatMessageTimer;
	private static boolean directKeysBlocked;
	static int captionIndex;
	static int captionEnd;
	static int captionTicks;
	static boolean captionFromLabels;
	static boolean captionActive;
	private static int fadeAlpha;
	private static int fadeMode;
	public static int trackCountdown;
	public static int type0EffectCount;
	public static int mashValue;
	public static int mashTarget;
	public static int mashStart;
	public static boolean mashRestart;
	public static boolean slowMo;
	public static int slowMoScale;
	public static int[] activeIndices;
	public static int activeCount;
	public static byte[][][] trackData;
	public static short[] trackIds;
	public static TrackPlayer mainTrack;
	static final int[] eventLengths;
	public static boolean snowEnabled;
	/**
	 * Three snow phase lengths; snowPhaseLength starts at the first one, 480.
	 */
	private static final int[] durationSteps;
	private static boolean snowRising;
	private static int snowPhaseLength;
	private static int snowPhaseFrames;
	private static int particleCount;
	/**
	 * Four parallel arrays of 120 slots; index i in each one describes the same particle.
	 */
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleSpeed;
	private static byte[] particleKind;
	private static int windSpeed;
	private static int windTimer;
	private static boolean particlesSeeded;
	public static int[] enemySpawnX;
	public static int[] enemySpawnY;
	public static int[] enemySpeed;
	public static byte[] enemyKind;
	public static int letterboxHeight;
	public static int letterboxStep;
	public static int screenFadeMode;
	public static int screenFadeAlpha;
	public static String[] levelTexts;
	static Sprite starSprite;
	static Sprite softKeyIcon;
	static int flashRadius;
	static Sprite hudFrameSprite;
	static Sprite lockTimerSprite;
	static int[] scoreFrames;
	static int[] scoreValues;
	static int[] scoreY;
	static int[] offsetsD;
	static int[] offsetsE;
	static int[] scoreLinger;
	static Sprite bannerSprite;
	static String bannerText;
	static int bannerTileCount;
	static int bannerTilesShown;
	static int bannerStep;
	static int bannerTileWidth;
	public static int failReason;
	private static boolean allStagesJustDone;
	public static int revealLength;
	public static int unlockedLevels;
	public static boolean countingDone;
	public static int[] countedResults;
	static int[] levelResults;
	/**
	 * Two tables, each of four rows of 11 values; the third row is all 0 in the first table and
	 * all 2 in the second.
	 */
	static int[][][] stageBounds;
	public static Sprite rankAnim;
	public static int levelRank;
	public static int areaIcon;
	public static boolean backKeyPressed;
	public static byte[] saveBuffer;
	public static boolean slideBannerActive;
	public static int slideBannerX;
	public static int slideBannerY;
	public static boolean slideBannerLeft;
	static int[] pixelBuffer;
	/**
	 * A fixed 1024-int scratch row.
	 */
	static int[] pixelSource;
	/**
	 * Filled by loadSprite for type 37 with the ARGB pixels of that sprite's frame 0, stored row
	 * by row.
	 */
	static int[] maskPixels;
	static int promptCount;
	public static int[] promptKeys;
	public static boolean promptsActive;
	public static Sprite[] promptSprites;
	public static int promptIndex;
	public static int promptOriginX;
	public static int promptOriginY;
	public static int[] promptOffsets;
	public static int screenTintColor;
	public static int screenTintAlpha;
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
	public static int[] soundTypes;
	static byte[] mapData;
	static Player currentPlayer;
	static int[] playingIds;
	static int[] playingLoops;
	static int[] queuedIds;
	static int[] queuedLoops;
	static int resumeDelay;
	static int resumeSlot;
	static int lastChannel;
	public static int lastSoundId;
	public static long lastPlayTime;
	public static boolean soundOn;
	public static final int[] soundPriorities;
	static int[] typewriterState;
	static String typewriterText;
	static boolean flashPending;
	/**
	 * When non-null, updateFrame calls its update once per frame, after input and before the state
	 * update.
	 */
	public static TouchInputHandler touchInput;
	public static boolean hudButtonsVisible;
	public static boolean takedownPrompt;
	public static boolean hintActive;
	public static boolean hintShown;
	public static boolean introShown;
	public static boolean outroShown;
	public static int iconType;
	public static boolean padForceDrawn;
	public static boolean bonusShown;
	public static boolean padForcedOn;
	public static boolean touchOverlayOn;
	public static boolean dialogClosed;
	public static int iconFrame;
	public static boolean rightAreaPending;
	public static final int[] buttonIds;
	static final int[][] levelRules;

	// Read and written by the other classes only.
	static Entity leadEntity;
	static Entity lastHit;
	static int waveRemaining;
	static int dialogPanelY = 37;
	static boolean touchActive;
	static int tiltInput;
	static int hintKind;
	static boolean pendingItemSwap;
	static boolean holdTriggered;
	static boolean holdDoneA;
	static boolean holdDoneB;
	static boolean visibilityChanged;
	static Entity scriptedObject;
	static int vehicleTimer;
	static int idleTicks;
	static boolean altLighting;
	static boolean controlsLocked;
	static boolean narratorStyle;
	static boolean thoughtStyle;
	static int dialogStyle;
	static boolean choicePending;
	static int tintRed;
	static int tintGreen;
	static int tintBlue;
	static boolean tintEnabled;

	static {
		// Runs once when the class loads; it assigns every blank final and sets the starting value
		// of each mutable field, so a new session depends on these values unless other code resets
		// them.
		int[] spareIds = {6, 7};
		optionItems = new int[]{29, 98, 57, 82, 97};
		int[] digitIds = {46, 47, 48, 49, 50, 51, 52, 53, 54, 55, -2147483592};
		saveData = null;
		fastMove = false;
		overlayAnimFrame = 0;
		cheatCodeA = new int[]{4, 256, 128, 256, 8, 8};
		cheatCodeB = new int[]{64, 4, 16, 16, 4};
		tileCostColors = new int[]{0, 3394611, 3342336, 16711680, 16750848, 16776960, 10027263, 16711884, 255, 255, 255, 255};
		promoSeen = false;
		aboutPage = 0;
		aboutLastPage = 0;
		goldenMode = false;
		// The credits scroll speed, in pixels per frame.
		scrollSpeed = 4;
		scrollDragged = false;
		levelGroups = new int[][]{{0, 1, 2}, {3, 4, 5, 6}, {7, 8, 9, 10}};
		answerCornerRow = 0;
		answerHighlightRow = 1;
		answerFrames = new int[][]{{4, 2}, {5, 3}};
		levelSelectPhase = 0;
		groupPhase = 0;
		panelPhase = 1;
		continueLevel = 0;
		levelOnEntry = -1;
		levelOrder = new int[]{0, 1, 3, 2, 4, 5, 6, 7, 8, 9, 10, 11};
		unlockedFlags = new boolean[]{true, false, false, false, false, false, false, false, false, false, false, false};
		panelScroll = 0;
		hintTicks = 0;
		currentLevel = 0;
		difficulty = 0;
		allStagesDone = false;
		levelKinds = new int[]{0, 0, 0, 1, 3, 1, 2, 4, 4, 4, 3};
		itemsVisible = true;
		levelEffects = new int[]{3, 3, 3, 3, 0, 0, 0, 1, 1, 1, 0};
		levelPaths = new String[]{"/11", "/16", "/11", "/17", "/11", "/18", "/15", "/19", "/13", "/20", "/15", "/21", "/14",
				"/22", "/12", "/23", "/12", "/24", "/12", "/25", "/13", "/26"};
		clipX = 0;
		clipY = 0;
		// Matches the 640×360 clip that paintFrame restores before drawing the toolbar.
		clipWidth = 640;
		clipHeight = 360;
		cameraMode = 1;
		cameraX = 0;
		cameraY = 0;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		viewRect = new int[4];
		activeRect = new int[4];
		boundOverrides = new int[4];
		previousCameraMode = 11;
		followTarget = null;
		followSpeed = 15;
		shakeDuration = 0;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
		cameraMinX = 0;
		cameraMinY = 0;
		cameraMaxX = 0;
		cameraMaxY = 0;
		focusOffsetY = 0;
		focusOffsetX = 0;
		followXTicks = 0;
		shotCount = 0;
		shots = new Entity[30];
		explosionVariant = 0;
		layer = 0;
		slotFlags = new int[54];
		primarySlots = new int[]{0, 1, -1, -1, -1, 4, 5, 6, 0, 8, -1, 9, 11, 12, 14, 15, -1, 12, -1, -1, 13, 30, 26, 29, 32, 8,
				40, 41, 42, 47, -1, 31};
		pairTable = new int[][]{{0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3}, {1, 0, 4}, {1, 1, 5}, {1, 2, 6}, {1, 3, 7}};
		bonusIds = new int[]{2};
		tileIds = new int[]{3, 10, 7, 17, 52, 21, 27, 34, 39, 44, 45, 48, 50};
		ammoSlots = new int[]{24, 31, 38, 28, 43};
		actorCount = 0;
		actors = new Entity[1500];
		drawCount = 0;
		drawList = new Entity[200];
		updateCount = 0;
		updateList = new Entity[450];
		bossActive = false;
		actionPanel = null;
		lastAnim = -1;
		cooldown = -1;
		cheatEnabled = false;
		compactPending = false;
		cheatSequence = new int[]{2, 8, 128, 512};
		cheatMasks = new int[]{262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
		cheatNames = new String[]{"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "no used", "no used",
				"unlock level", "Level Complete", "Level Failed"};
		cheatEntryActive = false;
		cheatMenuOpen = false;
		cheatFastMove = false;
		cheatShowRect = false;
		cheatShowPhy = false;
		cheatShowWays = false;
		cheatGolden = false;
		cheatMessage = null;
		cheatMessageTimer = 0;
		directKeysBlocked = true;
		captionIndex = -1;
		captionEnd = -1;
		captionTicks = -1;
		captionFromLabels = false;
		captionActive = false;
		fadeAlpha = 0;
		fadeMode = 0;
		trackCountdown = 0;
		type0EffectCount = 0;
		mashValue = 0;
		mashTarget = 100;
		mashStart = 50;
		mashRestart = true;
		slowMo = false;
		slowMoScale = 1;
		activeIndices = new int[250];
		eventLengths = new int[]{6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2, 7, 2};
		snowEnabled = true;
		durationSteps = new int[]{480, 720, 960};
		snowRising = true;
		// Derived from durationSteps, which is assigned a few lines above; this order is needed
		// because durationSteps is still null until that assignment runs.
		snowPhaseLength = durationSteps[0];
		snowPhaseFrames = 0;
		particleCount = 0;
		particleX = new int[120];
		particleY = new int[120];
		particleSpeed = new int[120];
		particleKind = new byte[120];
		particlesSeeded = false;
		int[] maskSeeds = {-1027423550, -1229539658, -2021161081};
		enemySpawnX = null;
		enemySpawnY = null;
		enemySpeed = null;
		enemyKind = null;
		letterboxHeight = 0;
		letterboxStep = 0;
		screenFadeMode = 0;
		screenFadeAlpha = 0;
		(new int[1])[0] = 1;
		levelTexts = null;
		bannerStep = -1;
		bannerTileWidth = 0;
		allStagesJustDone = false;
		unlockedLevels = 1;
		countingDone = false;
		levelResults = new int[4];
		stageBounds = new int[][][]{{{330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330}, {8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8},
				{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3}},
				{{420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420}, {6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6},
				{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}, {1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1}}};
		levelRank = 0;
		areaIcon = 0;
		backKeyPressed = false;
		slideBannerActive = false;
		slideBannerX = 0;
		slideBannerY = 0;
		slideBannerLeft = false;
		pixelBuffer = null;
		pixelSource = new int[1024];
		maskPixels = null;
		promptCount = 3;
		promptKeys = new int[3];
		promptsActive = false;
		promptIndex = 0;
		promptOriginX = 0;
		promptOriginY = 0;
		promptOffsets = new int[]{-45, 0, 45};
		screenTintColor = 16777215;
		screenTintAlpha = 0;
		audioTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr"};
		audioTags = new byte[]{82, 77, 35};
		soundStreams = new ByteArrayInputStream[77];
		soundTypes = new int[77];
		currentPlayer = null;
		playingIds = new int[1];
		playingLoops = new int[1];
		queuedIds = new int[2];
		queuedLoops = new int[2];
		resumeDelay = -1;
		resumeSlot = -1;
		lastChannel = -1;
		lastSoundId = -1;
		lastPlayTime = -1L;
		soundOn = false;
		soundPriorities = new int[]{1, 1, 1, 3, 5, 3, 4, 2, 2, 2, 2};
		typewriterText = null;
		flashPending = false;
		String[] extraPaths = {"/0", "/2", "/3", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16",
				"/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25", "/26"};
		hudButtonsVisible = false;
		takedownPrompt = false;
		hintActive = false;
		hintShown = false;
		introShown = false;
		outroShown = false;
		// -1 before any tutorial step has started.
		iconType = -1;
		padForceDrawn = false;
		bonusShown = false;
		padForcedOn = false;
		touchOverlayOn = false;
		dialogClosed = false;
		iconFrame = 0;
		rightAreaPending = false;
		buttonIds = new int[]{22, 23, 24, 25};
		levelRules = new int[][]{{6, 79, 82, 88, 89, 90, 19, 92, 91, 93, 96, 97, 138, 98, 401, 460, 461, 462, 463, 613},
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

	private static void queueState(int state) {
		// prepareStateChange runs even when state is -1, so queueState(-1) does that preparation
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
					enterBootState(message);
					return;
				case 2:
					runSplashScreen(message);
					return;
				case 3:
					runSoundQuestion(message);
					return;
				case 4:
					runLoadingScreen(message);
					return;
				case 6:
					runMainMenu(message);
					return;
				case 7:
					runLevelSelect(message);
					return;
				case 8:
					runOptionsMenu(message);
					return;
				case 10:
					runSettingScreen(message);
					return;
				case 11:
					runDifficultyMenu(message);
					return;
				case 12:
					runPauseMenu(message);
					return;
				case 13:
					runPauseOptionsMenu(message);
					return;
				case 14:
					runPauseSettingScreen(message);
					return;
				case 15:
					runAboutScreen(message);
					return;
				case 16:
					runPauseAboutScreen(message);
					return;
				case 17:
					runGameScreen(message);
					return;
				case 18:
					runCreditsScreen(message);
					return;
				case 19:
					runLevelCompleteScreen(message);
					return;
				case 20:
					runLevelFailedScreen(message);
					return;
				case 21:
					runResultsScreen(message);
					return;
				case 22:
					runPromoScreen(message);
					return;
				case 23:
					runEndScreen(message);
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
		advanceKeyState();
		updateCheatInput();
		if (touchInput != null) {
			touchInput.update();
		}
		resumeQueuedSound();
		// While paused, only handleMessageInput runs. If it clears paused, the state update still runs
		// in this same frame.
		if (messageOpen) {
			handleMessageInput();
			if (!messageOpen) {
				sendStateMessage(1);
			}
		} else {
			sendStateMessage(1);
		}
		// These counters advance even on paused frames. For example, three frames with a
		// frameTime of 50 give stateFrames 3 and stateTime 150.
		stateFrames++;
		stateTime += MathUtil.frameTime;
	}

	private void paintFrame() throws Exception {
		// When paused, the state and then the pause overlay are redrawn only if needRedraw or
		// MathUtil.forceRedraw is set.
		if (messageOpen) {
			if (needRedraw || MathUtil.forceRedraw) {
				sendStateMessage(2);
				drawMessageSoftKeys();
				needRedraw = true;
				return;
			}
		} else {
			sendStateMessage(2);
			// The full-screen clip is set after the state paints, so any clip the state left in
			// place does not cut off the toolbar.
			MathUtil.setClip(0, 0, 640, 360);
			drawSoftKeys();
			needRedraw = true;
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
		// loadingPhase 0 runs 18 frames, 1 runs 72 and 2 runs 4. Any other type keeps whatever
		// transitionLength was set before.
		switch (loadingPhase) {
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
				queueState(transitionTarget);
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
		if ((slotFlags[type] == 1 || isPhysicalType(type) || shouldSkipType(type)) && gameSprites[type] == null) {
			// The empty placeholder fills the slot before the switch. Type 37 never replaces it,
			// so later calls skip type 37 and do not rebuild maskPixels.
			gameSprites[type] = new Animation();
			switch (type) {
				case 0:
				case 49:
					gameSprites[type] = createSprite(type, 255, true, true);
					return;
				case 1:
					gameSprites[type] = createSprite(type, 511, true, true);
					return;
				case 5:
					gameSprites[type] = createSprite(type, 7, true, true);
					return;
				case 6:
					gameSprites[type] = createSprite(type, 0, false, false);
					return;
				case 8:
					gameSprites[type] = createSprite(type, 255, true, true);
					return;
				case 9:
					gameSprites[type] = createSprite(type, 15, true, true);
					return;
				case 10:
					gameSprites[type] = buildSprite(type, 1, true, true, false);
					return;
				case 11:
					gameSprites[type] = createSprite(type, 15, true, true);
					return;
				case 15:
					gameSprites[type] = createSprite(type, 7, true, true);
					return;
				case 18:
				case 45:
					gameSprites[type] = createSprite(type, 1, true, true);
					return;
				case 20:
					gameSprites[type] = createSprite(type, 1, true, true);
					return;
				case 21:
				case 34:
					gameSprites[type] = buildSprite(type, 1, true, true, false);
					return;
				case 22:
					gameSprites[type] = buildSprite(type, 1, true, true, false);
					return;
				case 23:
				case 31:
				case 40:
					gameSprites[type] = createSprite(type, 7, true, true);
					return;
				case 25:
				case 35:
					gameSprites[type] = createSprite(type, 0, false, false);
					return;
				case 26:
					gameSprites[type] = createSprite(type, 15, true, false);
					return;
				case 30:
				case 41:
					gameSprites[type] = createSprite(type, 7, true, true);
					return;
				case 36:
					gameSprites[type] = createSprite(type, 7, true, true);
					return;
				case 37:
					{
						// Only the pixels of frame 0 are kept; the sprite itself is released
						Animation frameSprite;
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
					gameSprites[type] = createSprite(type, 3, true, true);
					return;
				case 46:
					// Type 46 builds frames 0 and 1 from the same arguments and then calls
					// flush; flush comes after both buildFrame calls.
					gameSprites[type] = createSprite(type, 0, false, false);
					gameSprites[type].buildFrame(0, 0, -1, -1);
					gameSprites[type].buildFrame(1, 0, -1, -1);
					gameSprites[type].flush();
					return;
				case 53:
					gameSprites[type] = buildSprite(type, 1, true, true, false);
					return;
				default:
					// Any type not listed gets the same arguments as types 18, 20 and 45.
					gameSprites[type] = createSprite(type, 1, true, true);
					break;
			}
		}
	}

	// ═══════════════════════════════════════════════════
	// Background
	// ═══════════════════════════════════════════════════
	private static void drawMenuBackground() {
		// Draws slot 3 of MenuLayout at the origin and then redraws MenuLayout group 2 through
		// drawMenuOverlay.
		MenuLayout.drawSpriteAt(3, 0, 0, 0);
		drawMenuOverlay();
	}

	private static void drawMenuOverlayFrame(int index) {
		// Saves the raw Y value MenuLayout stores for (2, 1), draws group 2 with index in its place and
		// then restores it. For example, a stored 5 and an index of 2 draw with 2 and leave 5
		// stored afterwards.
		short savedFrameData = MenuLayout.getEntryYRaw(2, 1);
		MenuLayout.setEntryY(2, 1, (short) index);
		MenuLayout.drawAll(2, 0, 0);
		MenuLayout.setEntryY(2, 1, savedFrameData);
	}

	private static void drawMenuOverlay() {
		// Draws all of MenuLayout group 2 at the origin with its stored values, with no temporary
		// override.
		MenuLayout.drawAll(2, 0, 0);
	}

	/*
	 * Loads and unloads resources one step per call, and handles the soft-key bar, text boxes, a timed
	 * fade that fires queued actions, and a ten-byte save record. runLoadStep is called repeatedly:
	 * loadingPhase picks startup loading (0), level loading (1) or level teardown (2). transitionFrame counts
	 * the steps until it reaches transitionLength, which sets transitionDone. Reads through MathUtil.readBytes and
	 * MathUtil.readObject only work between MathUtil.openResource and MathUtil.closeResource, so the steps
	 * come in ordered open, read and close groups. Nearly all state is in static fields shared with
	 	 * MathUtil and the entity classes.
	 */
	/**
	 * Keeps all of its state in static fields, so every method here reads and writes shared globals
	 * rather than instance data.
	 */


    // Runs one loading step per call; loadingPhase selects the phase (0, 1 or 2).
    private static void runLoadStep() {
        // An exception in any step is printed and swallowed, so the counter still advances and
        // loading goes on with the next step.
        try {
            String path;
            if (loadingPhase == 0) {
                switch (transitionFrame) {
                    case 0:
                        path = "/" + MathUtil.fileName(language);
                        MathUtil.loadStrings(path, 0);
                        break;
                    case 1:
                        MathUtil.openResource("/2");
                        break;
                    case 2:
                        // Both font sprites are read from "/2", opened in step 1. Step 3 reads the
                        // char map from the same resource before step 4 closes it, so steps 1 to 4
                        // must stay in this order.
                        sprites[5] = createSprite(2, 7, true, false);
                        sprites[6] = createSprite(1, 7, true, false);
                        break;
                    case 3:
                        short[] charMap = (short[]) MathUtil.readObject(0);
                        sprites[5].setCharMap(charMap);
                        // setCharMap runs before copyFrom, so sprites[6] is copied after the char
                        // map is set; prepare is called only on the copy.
                        sprites[6].copyFrom(sprites[5]);
                        sprites[6].prepare();
                        break;
                    case 4:
                        MathUtil.closeResource();
                        break;
                    case 5:
                        MathUtil.openResource("/5");
                        break;
                    case 6:
                        // A sprite loaded on an earlier pass is kept instead of being read again.
                        if (sprites[1] == null) {
                            sprites[1] = createSprite(1, 1, true, true);
                        }

                        MathUtil.closeResource();
                        break;
                    case 7:
                        MathUtil.openResource("/6");
                        sprites[3] = createSprite(0, 1, true, true);
                        break;
                    case 8:
                        sprites[3] = createSprite(0, 1, true, true);
                        break;
                    case 9:
                        // sprites[4] has mask 0 and loadLayers false, so createSprite loads no
                        // layers for it. The others use mask 1, which loads layer 0 and then
                        // flushes.
                        sprites[4] = createSprite(1, 0, false, false);
                        sprites[9] = createSprite(3, 1, true, true);
                        sprites[10] = createSprite(4, 1, true, true);
                        sprites[15] = createSprite(7, 1, true, true);
                        sprites[16] = createSprite(8, 1, true, true);
                        sprites[11] = createSprite(5, 1, true, true);
                        sprites[13] = createSprite(6, 1, true, true);
                        break;
                    case 10:
                        sprites[8] = createSprite(2, 1, true, true);
                        break;
                    case 11:
                        MathUtil.closeResource();
                        break;
                    case 12:
                        MathUtil.openResource("/4");
                        // The map bytes are object 7 of "/4", read and closed within this one
                        // step.
                        mapData = (byte[]) MathUtil.readObject(7);
                        MathUtil.closeResource();
                        break;
                    case 13:
                        MathUtil.openResource("/3");
                        // prepareStage runs while "/3" is open; step 14 closes it.
                        prepareStage();
                        break;
                    case 14:
                        MathUtil.closeResource();
                        break;
                    case 15:
                        MathUtil.openResource("/7");
                        // reset is called before MenuLayout tables 0 to 9 are loaded, all while "/7"
                        // is open.
                        MenuLayout.reset();
                        MenuLayout.loadTable(0);
                        MenuLayout.loadTable(1);
                        MenuLayout.loadTable(2);
                        MenuLayout.loadTable(3);
                        MenuLayout.loadTable(4);
                        MenuLayout.loadTable(5);
                        MenuLayout.loadTable(6);
                        MenuLayout.loadTable(7);
                        MenuLayout.loadTable(8);
                        MenuLayout.loadTable(9);
                        MathUtil.closeResource();
                        break;
                    case 16:
                        // Relies on steps 2 and 6 to 10 having filled these sprites entries; the
                        // MenuLayout receives whatever each entry holds.
                        MenuLayout.setFont(0, sprites[5]);
                        MenuLayout.setFont(1, sprites[6]);
                        MenuLayout.setSprite(0, sprites[3]);
                        MenuLayout.setSprite(1, sprites[1]);
                        MenuLayout.setSprite(2, sprites[9]);
                        MenuLayout.setSprite(3, sprites[10]);
                        MenuLayout.setSprite(4, sprites[11]);
                        MenuLayout.setSprite(5, sprites[4]);
                        MenuLayout.setSprite(7, sprites[13]);
                        break;
                    case 17:
                        MathUtil.openResource("/8");
                        // The result of the first readBytes(0) is dropped. The bytes from the
                        // second call are decoded into images[0] with Image.createImage.
                        MathUtil.readResource(0);
                        path = null;
                        byte[] imageData = MathUtil.readResource(0);
                        images[0] = Image.createImage(imageData, 0, imageData.length);
                        MathUtil.closeResource();
                        break;
                    default:
                        break;
                }
            } else if (loadingPhase == 1) {
                switch (transitionFrame) {
                    case 0:
                        // Before a level loads, sprites[3] is flushed and sprites[13] is removed
                        // from MenuLayout sprite 7, where phase 0 step 16 put it.
                        if (sprites != null) {
                            if (sprites[3] != null) {
                                sprites[3].flush();
                                sprites[3] = null;
                            }

                            if (sprites[13] != null) {
                                MenuLayout.releaseSprite(7);
                                sprites[13] = null;
                            }
                        }

                        MathUtil.collectGarbage();
                        break;
                    case 1:
                        MathUtil.openResource("/4");
                        // The tables are read from "/4" within one step, so loadTables needs no
                        // open resource of its own.
                        loadTables();
                        MathUtil.closeResource();
                        break;
                    case 2:
                        path = "/" + MathUtil.fileName(language);
                        loadTexts(path, 1 + currentLevel);
                        break;
                    case 3:
                        // Uses the area pack path for this level. For level 2 that is entry 4
                        // and the data pack (step 6) is entry 5.
                        MathUtil.openResource(levelPaths[currentLevel << 1]);
                        break;
                    case 4:
                        loadLayerTilesets();
                        break;
                    case 5:
                        MathUtil.closeResource();
                        break;
                    case 6:
                        MathUtil.openResource(levelPaths[(currentLevel << 1) + 1]);
                        initGameData();
                        break;
                    case 7:
                        setupLevelLayers();
                        break;
                    case 8:
                        MathUtil.closeResource();
                        break;
                    case 9:
                        computeSlotFlags();
                        break;
                    case 10:
                        MathUtil.openResource("/9");
                        // The 54-slot array is allocated only once and then reused. Steps 11 to 64
                        // fill it while "/9" stays open until step 65.
                        if (gameSprites == null) {
                            gameSprites = new Animation[54];
                        }

                        break;
                    case 65:
                        MathUtil.closeResource();
                        break;
                    case 66:
                        MathUtil.openResource("/10");
                        break;
                    case 67:
                        // Rows whose gameSprites slot is null are skipped, so their layer bytes are
                        // never read.
                        for (int pair = 0; pair < pairTable.length; ++pair) {
                            if (gameSprites[pairTable[pair][0]] != null) {
                                gameSprites[pairTable[pair][0]].loadPalette(pairTable[pair][1], MathUtil.readResource(pairTable[pair][2]));
                            }
                        }
                        break;
                    case 68:
                        MathUtil.closeResource();
                        break;
                    case 69:
                        // With no script bytes, no entities are created, but finishLoading and
                        // clearLevelResults still run. A new level starts with no checkpoint, as the
                        // script path of resetLevel does.
                        allocSaveBuffer();
                        if (levelScript != null) {
                            parseScript(levelScript);
                            sortEntitiesFrom(0);
                        }

                        finishLoading();
                        clearLevelResults();
                        break;
                    default:
                        // Steps 11 to 64 map to loadSprite(0) through loadSprite(53), one
                        // per gameSprites slot.
                        if (transitionFrame >= 11 && transitionFrame < 65) {
                            loadSprite(transitionFrame - 11);
                        }

                        break;
                }
            } else if (loadingPhase == 2) {
                switch (transitionFrame) {
                    case 0:
                        // Phase 2 undoes phase 1 in order: tables here, gameSprites in step 1, level
                        // data and memory in step 2, and the world reset in step 3.
                        resetWorld();
                        resetGameState(true);
                        clearTables();
                        break;
                    case 1:
                        if (gameSprites != null) {
                            for (int index = 0; index < 54; ++index) {
                                if (gameSprites[index] != null) {
                                    gameSprites[index].release();
                                    gameSprites[index] = null;
                                }
                            }
                        }

                        gameSprites = null;
                        break;
                    case 2:
                        releaseSprites();
                        MathUtil.collectGarbage();
                        break;
                    case 3:
                        loadAreaIcons();
                        // sprites[1] is not freed by phases 1 or 2, so slot 1 is rebound to it
                        // after resetWorld.
                        MenuLayout.setSprite(1, sprites[1]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Once transitionDone is set the counter no longer moves, so later calls repeat the same step until
        // the caller changes loadingPhase or transitionFrame.
        if (!transitionDone) {
            ++transitionFrame;
            if (transitionFrame >= transitionLength) {
                transitionDone = true;
            }
        }

    }

    /**
     * Reads seven objects from the open resource into static tables of BotUnit, Entity and PlayerCharacter.
     * Index 4 goes to PlayerCharacter.itemTable and 5 and 6 go to Entity, so the assignment order does not
     * follow the indices.
     */
    private static void loadTables() {
        BotUnit.unitStats = (int[][]) MathUtil.readObject(0);
        BotUnit.timeLimits = (int[]) MathUtil.readObject(1);
        BotUnit.angleTable = (int[][]) MathUtil.readObject(2);
        Entity.kindDefaults = (int[][]) MathUtil.readObject(3);
        Entity.typeFlags = (int[]) MathUtil.readObject(5);
        Entity.damageTable = (int[]) MathUtil.readObject(6);
        PlayerCharacter.itemTable = (int[]) MathUtil.readObject(4);
    }

    /**
     * Nulls every reference set by loadTables; any code that reads these tables sees null until
     * loadTables runs again.
     */
    private static void clearTables() {
        BotUnit.unitStats = null;
        BotUnit.timeLimits = null;
        BotUnit.angleTable = null;
        Entity.kindDefaults = null;
        Entity.typeFlags = null;
        Entity.damageTable = null;
        PlayerCharacter.itemTable = null;
    }

    // Each record is a count byte followed by that many little-endian shorts.
    private static void parseScript(byte[] data) {
        // Existing entities are cleared first, so each parse replaces the whole set; fadeAlpha,
        // snowRising and snowPhaseFrames are reset too.
        beginRevealFade();
        fadeAlpha = 32;
        snowRising = true;
        snowPhaseFrames = 0;

        short pos = 0;

        try {
            while (pos < data.length) {
                // Example: the bytes {2, 5, 0, 1, 1} give count 2 and values {5, 257}; kind 5 is
                // created and pos ends at 5.
                short start = pos++;
                int count = data[start] & 255;
                short[] values = new short[count];

                for (int idx = 0; idx < count; ++idx) {
                    values[idx] = (short) ((data[pos] & 255) | (data[1 + pos] & 255) << 8);
                    pos += 2;
                }

                // values[0] is the kind id. A record with count 0 throws here, and the catch stops
                // parsing of all remaining records.
                short kindId = values[0];
                Entity entity = Entity.create(kindId, values);
                // A type-0 entity becomes hero; a later type-0 record replaces an earlier one.
                if (entity.kind == 0) {
                    player = (PlayerCharacter) entity;
                }

                // A type-8 entity with stats[0] of 0 becomes companion, with an animation from
                // gameSprites[8] at its position playing 118, and flag bit 4 set. Other type-8
                // entities start a TrackPlayer looked up from stats[6] unless that value is -1.
                if (entity.kind == 8) {
                    if (entity.stats[0] == 0) {
                        companion = (BotUnit) entity;
                        companion.shadow = null;
                        companion.shadow = new Sprite(gameSprites[8], companion.posX, companion.posY);
                        companion.shadow.setAnim(118, -1);
                        companion.flags |= 4;
                    } else if (entity.stats[6] != -1) {
                        entity.track = null;
                        entity.track = new TrackPlayer();
                        int sequenceId = TrackPlayer.findTrack(entity.stats[6]);
                        entity.track.load(sequenceId);
                        entity.track.play();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as createSprite with option false.
     */
    private static Animation createSprite(int resourceIndex, int layerMask, boolean loadLayers, boolean flush) {
        return buildSprite(resourceIndex, layerMask, loadLayers, flush, false);
    }

    /**
     * Reads the sprite bytes at resourceIndex from the open resource, then loads one layer per set
     * bit of layerMask. Mask 7 loads layers 0, 1 and 2; mask 5 loads 0 and 2.
     */
    private static Animation buildSprite(int resourceIndex, int layerMask, boolean loadLayers, boolean flush, boolean option) {
        Animation sprite;
        (sprite = new Animation()).load(MathUtil.readResource(resourceIndex), 0);
        if (option) {
            sprite.setOption(true);
        }

        // The loop ends once no set bits remain above the current one, so mask 0 runs no
        // iterations.
        for (int bit = 0; layerMask >> bit != 0; ++bit) {
            if (((layerMask >> bit) & 1) != 0) {
                // With loadLayers false the bits are visited but nothing is loaded, and flush is
                // ignored below.
                if (!loadLayers) {
                    continue;
                }

                sprite.buildFrame(bit, 0, -1, -1);
            }
        }

        if (loadLayers) {
            if (flush) {
                sprite.flush();
            }
        }

        return sprite;
    }

    /**
     * Delegates to loadSounds; phase 0 step 13 calls it while "/3" is open.
     */
    private static void prepareStage() {
        loadSounds();
    }

    /**
     * Writes the two key states and the strip flag that drawSoftKeys reads; drawMessageSoftKeys uses it
     * to swap values in and then restore them.
     */
    private static void setSoftKeys(int action, int key, boolean bar) {
        leftSoftKey = key;
        rightSoftKey = action;
        softKeyStrip = bar;
    }

    private static void drawSoftKeys() {
        Graphics gfx = MathUtil.graphics;
        if (MathUtil.useBackBuffer()) {
            gfx = MathUtil.graphics;
        }

        // Returns without drawing unless a redraw is pending or forced, mainTrack exists outside
        // modes 12 to 14, or the mode is 17 or 20.
        if (!needRedraw && !MathUtil.forceRedraw && (mainTrack == null || currentState == 12 || currentState == 13 || currentState == 14) && currentState != 20 && currentState != 17) {
            return;
        }

        // Black strip 640 wide and 15 high at y 345, under the key graphics.
        if (softKeyStrip) {
            gfx.setColor(0);
            MathUtil.fillRect(gfx, 0, 345, 640, 15);
        }

        // The left key is drawn at (0, 360) with label 1. Touch area 12 shows frame 24 while
        // pressed, dragged or held, and frame 23 otherwise.
        if (touchInput.hasLeftSoftKey && leftSoftKey != -1 && rightSoftKey != -3 && leftSoftKey != -2) {
            if (touchInput.isButtonPressed(TouchInputHandler.BTN_LEFT)) {
                if (touchInput.isBlinkPhase()) {
                    sprites[10].drawFrame(MathUtil.graphics, 24, 0, 0, 360, 0);
                } else if (!touchInput.isTouchDown() && !touchInput.isTouchMoved()) {
                    sprites[10].drawFrame(MathUtil.graphics, 23, 0, 0, 360, 0);
                } else {
                    sprites[10].drawFrame(MathUtil.graphics, 24, 0, 0, 360, 0);
                }
            } else {
                sprites[10].drawFrame(MathUtil.graphics, 23, 0, 0, 360, 0);
            }

            sprites[6].drawString(MathUtil.graphics, getLabel(1), 45, 337, 3);
        }

        // The right key mirrors the left one at (640, 360), using touch area 13, frames 31 and 29,
        // and label 2 at x 595.
        if (touchInput.hasRightSoftKey && rightSoftKey != -1 && rightSoftKey != -3 && rightSoftKey != -2) {
            if (touchInput.isButtonPressed(TouchInputHandler.BTN_RIGHT)) {
                if (touchInput.isBlinkPhase()) {
                    sprites[10].drawFrame(MathUtil.graphics, 31, 0, 640, 360, 0);
                } else if (!touchInput.isTouchDown() && !touchInput.isTouchMoved()) {
                    sprites[10].drawFrame(MathUtil.graphics, 29, 0, 640, 360, 0);
                } else {
                    sprites[10].drawFrame(MathUtil.graphics, 31, 0, 640, 360, 0);
                }
            } else {
                sprites[10].drawFrame(MathUtil.graphics, 29, 0, 640, 360, 0);
            }

            sprites[6].drawString(MathUtil.graphics, getLabel(2), 595, 337, 3);
        }

        if (sprites != null && sprites[6] != null) {
            sprites[6].setStyle(0);
            // Frame 34 of gameSprites[18] is drawn only when leftSoftKey is -2 and the layout is not
            // narrow.
            if (!touchInput.narrowLayout && leftSoftKey != -1 && leftSoftKey == -2 && gameSprites != null && gameSprites[18] != null) {
                gameSprites[18].drawFrame(gfx, 34, 0, 0, 360, 0);
            }

            if (rightSoftKey != -1) {
                if (mainTrack != null && mainTrack.skippable && currentState == 17) {
                    if (currentState == 17) {
                        // A rightAreaPending or rightAreaAtIcon request moves touch area 13 to a 97 by 46 box at
                        // (543, 314). Both flags are cleared so this happens once per request.
                        if (rightAreaPending || rightAreaAtIcon) {
                            touchInput.setButton(13, 543, 314, 97, 46);
                            rightAreaPending = false;
                            rightAreaAtIcon = false;
                        }

                        if (touchInput.isButtonPressed(TouchInputHandler.BTN_RIGHT)) {
                            if (touchInput.isBlinkPhase()) {
                                sprites[10].drawFrame(MathUtil.graphics, 31, 0, 640, 360, 0);
                            } else if (!touchInput.isTouchDown() && !touchInput.isTouchMoved()) {
                                sprites[10].drawFrame(MathUtil.graphics, 29, 0, 640, 360, 0);
                            } else {
                                sprites[10].drawFrame(MathUtil.graphics, 31, 0, 640, 360, 0);
                            }

                            // A release on area 13 (touched but neither dragging nor held) during
                            // bossActive with a dialog open stops mainTrack and closes the
                            // dialog.
                            if (activeDialog != null && bossActive && !touchInput.isTouchDown() && !touchInput.isTouchMoved()) {
                                mainTrack.suspended = false;
                                mainTrack.skipping = true;
                                activeDialog.reset();
                                activeDialog = null;
                            }
                        } else {
                            sprites[10].drawFrame(MathUtil.graphics, 29, 0, 640, 360, 0);
                        }

                        // The pause path draws only the right key with label 5 and returns before
                        // the rest of the method.
                        sprites[6].drawString(MathUtil.graphics, getLabel(5), 595, 337, 3);
                        return;
                    }
                } else {
                    if (rightSoftKey == -2) {
                        return;
                    }

                    if (rightSoftKey == -3) {
                        // The -3 icon appears only in mode 17 when the hero is not kind 38, not
                        // aiming, and not linked to a type-26 entity.
                        if (currentState != 17 || player.state == 38 || player.isAiming || player.partner != null && player.partner.kind == 26) {
                            return;
                        }

                        if (letterboxHeight > 0 || fadeMode != 0 || activeDialog != null) {
                            return;
                        }

                        Animation iconSprite = gameSprites[18];
                        // Created lazily on first use and reused on every later draw.
                        if (softKeyIcon == null) {
                            softKeyIcon = new Sprite(iconSprite, 0, 0);
                        }

                        softKeyIcon.advance(MathUtil.frameTime);
                        if (rightAreaPending) {
                            // Moves area 13 to (440, 20) and sets rightAreaAtIcon, so the next pause draw
                            // moves it back to (543, 314).
                            touchInput.setButton(13, 440, 20, 97, 46);
                            rightAreaPending = false;
                            rightAreaAtIcon = true;
                        }

                        softKeyIcon.setPosition(440, 35);
                        // awaitingOrder selects animation 26 and engaging selects 24. Each
                        // restarts only when it has finished or another animation is showing, so
                        // repeated draws do not reset it.
                        if (companion != null && companion.isCompanion() && (companion.engaging || companion.awaitingOrder)) {
                            if (companion.awaitingOrder) {
                                if (softKeyIcon.isFinished() || softKeyIcon.anim != 26) {
                                    softKeyIcon.setAnim(26, -1);
                                }
                            } else if (companion.engaging && (softKeyIcon.isFinished() || softKeyIcon.anim != 24)) {
                                softKeyIcon.setAnim(24, -1);
                            }
                        } else {
                            // Without companion activity the icon shows only if the hero can switch
                            // items, neither item is 1, backupItem is not -1, and no aim mode,
                            // cutscene or kind 38 is active.
                            if (!player.canSwitchItems() || player.activeItem == 1 || player.backupItem == 1 || player.backupItem == -1 || player.isAiming || player.isInCutscene() || player.state == 38) {
                                return;
                            }

                            // Animation 56 is started unless frame 57 is already playing and not
                            // finished.
                            if (softKeyIcon.anim != 57 || softKeyIcon.isFinished()) {
                                softKeyIcon.setAnim(56, -1);
                            }
                        }

                        // Backing frame 6, or 7 while pressed, and the softKeyIcon animation run only
                        // while the companion is of type 0 and engaging or awaiting an order.
                        if (companion != null && companion.isCompanion() && (companion.engaging || companion.awaitingOrder)) {
                            if (touchInput.isButtonPressed(TouchInputHandler.BTN_RIGHT)) {
                                if (touchInput.isBlinkPhase()) {
                                    gameSprites[53].drawFrame(MathUtil.graphics, 7, 0, 440, 35, 0);
                                } else {
                                    gameSprites[53].drawFrame(MathUtil.graphics, 6, 0, 440, 35, 0);
                                }
                            } else {
                                gameSprites[53].drawFrame(MathUtil.graphics, 6, 0, 440, 35, 0);
                            }

                            softKeyIcon.paint();
                        }

                        if (flashRadius > 0) {
                            MathUtil.setColor(-1);
                            // The circle is centred at (22, 310) by offsetting half the diameter.
                            // Starting from 50 it draws at 50, 30 and 10, then stops when the
                            // value reaches -10.
                            MathUtil.fillArc(22 - (flashRadius >> 1), 310 - (flashRadius >> 1), flashRadius, flashRadius, 0, 360);
                            flashRadius -= 20;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves fadeTime between 0 and 300 in the direction given by fadeDirection. Returns true only
     * on the call where a run finishes.
     */
    private static boolean updateFade(boolean allowQueue) {
        // A pending action with no fade running starts a fade-down.
        if (fadeAction != 0 && fadeDirection == 0) {
            fadeDirection = -1;
        }

        if (fadeDirection > 0) {
            fadeTime += (long) MathUtil.frameTime;
            needRedraw = true;
            // Example: fadeTime 290 with frameTime 20 becomes 310, is clamped to 300, and the
            // fade-up stops.
            if (fadeTime > 300L) {
                fadeTime = 300L;
                fadeDirection = 0;
                return true;
            }
        } else if (fadeDirection < 0) {
            fadeTime -= (long) MathUtil.frameTime;
            needRedraw = true;
            if (fadeTime <= 0L) {
                fadeTime = 0L;
                fadeDirection = 0;
                // At the end of a fade-down, action 4 queues transitionTarget and 1 queues state 4.
                // Actions 2 and 3 set messageOpen true or false, reset touchInput, and start a fade-up.
                if (allowQueue) {
                    if (fadeAction == 4) {
                        queueState(transitionTarget);
                    } else if (fadeAction == 1) {
                        queueState(4);
                    } else if (fadeAction == 2) {
                        messageOpen = true;
                        fadeDirection = 1;
                        touchInput.resetPointer();
                    } else if (fadeAction == 3) {
                        messageOpen = false;
                        fadeDirection = 1;
                        touchInput.resetPointer();
                    }
                }

                // Cleared even when allowQueue is false, so the action is dropped instead of being
                // held for a later call.
                fadeAction = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Plain text with no choice: messageKind 0 and messageLabel -1. The text is wrapped to width 260
     * with sprites[6], and its height is stored in messageHeight.
     */
    private static void loadMessage(String text) {
        messageKind = 0;
        messageLabel = -1;
        currentText = text;
        screenText = sprites[6].wrapText(currentText, 260);
        sprites[6].setText(screenText);
        messageHeight = Animation.textHeight();
        needRedraw = true;
    }

    /**
     * Shows label row as a two-way choice starting at selection. textLines gets the line offsets
     * at width 280; cancellable lets the 65536 key mask cancel.
     */
    private static void loadQuestion(int row, int selection, boolean cancellable) {
        messageKind = 1;
        messageCancellable = cancellable;
        messageLabel = row;
        currentText = getLabel(row);
        selectedIndex = selection;
        screenText = sprites[6].wrapText(currentText, 260);
        sprites[6].setText(screenText);
        messageHeight = Animation.textHeight();
        sprites[6].setStyle(0);
        textLines = sprites[6].layoutText(screenText, 280, 0);
        needRedraw = true;
    }

    private static void handleMessageInput() {
        // While a choice is shown, keys in mask 12368 move the selection: 1 if mask 4112 is also
        // held, otherwise 0.
        if (messageKind == 1 && isKeyPressed(12368)) {
            playEffect(21);
            needRedraw = true;
            if (isKeyPressed(4112)) {
                selectedIndex = 1;
            } else {
                selectedIndex = 0;
            }
        }

        if (isKeyPressed(49184)) {
            // Sound 20 plays except for rows 39 and 41 when the selection is not 0; row 39 with
            // selectedIndex 1 stays silent.
            if (messageLabel != 39 && messageLabel != 41 || messageLabel == 39 && selectedIndex == 0 || messageLabel == 41 && selectedIndex == 0) {
                playEffect(20);
            }

            // Confirm and cancel both set action 3, so either one ends in a fade-down that sets
            // messageOpen false.
            fadeAction = 3;
            messageAnswered = true;
        }

        if (messageKind == 1 && messageCancellable && isKeyPressed(65536)) {
            playEffect(19);
            fadeAction = 3;
        }

        // Runs on every call, so the fade started by fadeAction advances while input is handled.
        updateFade(true);
    }

    /**
     * For a cancellable choice the right key gets action 2; otherwise it is hidden with -1. The
     * left key is 0 for a choice and 1 for plain text; the previous values are restored after
     * drawing.
     */
    private static void drawMessageSoftKeys() {
        int savedKey = leftSoftKey;
        int savedAction = rightSoftKey;
        boolean savedBar = softKeyStrip;
        if (messageKind == 1) {
            if (messageCancellable) {
                setSoftKeys(2, 0, savedBar);
            } else {
                setSoftKeys(-1, 0, savedBar);
            }
        } else {
            setSoftKeys(-1, 1, savedBar);
        }

        drawSoftKeys();
        setSoftKeys(savedAction, savedKey, savedBar);
    }

    /**
     * Text lookup through MathUtil.getString, used for key labels, choice rows and the popup.
     */
    public static final String getLabel(int index) {
        return MathUtil.getString(index);
    }

    private static void createSaveData() {
        // A stored buffer shorter than 10 bytes or without marker 1 in byte 0 is replaced, and the
        // bytes are zeroed so no old values remain.
        if (saveData == null) {
            saveData = new byte[10];
        } else if (saveData.length < 10 || saveData[0] != 1) {
            saveData = null;
            saveData = new byte[10];
        }

        for (int index = 0; index < 10; ++index) {
            saveData[index] = 0;
        }

        // Section 0 writes the full layout, so a fresh record is saved at once.
        writeSaveSection(0);
    }

    /**
     * Layout: byte 0 is marker 1, byte 1 soundOn, byte 2 difficulty, byte 3 allStagesDone, byte
     * 4 vibrationOn, shorts at 5 and 7, byte 9 promoSeen. Every section saves the whole buffer.
     */
    private static void writeSaveSection(int section) {
        switch (section) {
            case 0:
                MathUtil.putByte(saveData, 0, (byte) 1);
                MathUtil.writeShort(saveData, 5, (short) currentLevel);
                // unlockedLevels must be at least 1 here; at 0 the index is -1 and throws before
                // anything is saved.
                MathUtil.writeShort(saveData, 7, (short) levelOrder[unlockedLevels - 1]);
                MathUtil.putByte(saveData, 1, (byte) (soundOn ? 1 : 0));
                MathUtil.putByte(saveData, 4, (byte) (vibrationOn ? 1 : 0));
                MathUtil.putByte(saveData, 2, (byte) difficulty);
                MathUtil.putByte(saveData, 9, (byte) (promoSeen ? 1 : 0));
                break;
            case 1:
                MathUtil.putByte(saveData, 1, (byte) (soundOn ? 1 : 0));
                MathUtil.putByte(saveData, 4, (byte) (vibrationOn ? 1 : 0));
                MathUtil.putByte(saveData, 2, (byte) difficulty);
                MathUtil.putByte(saveData, 3, (byte) (allStagesDone ? 1 : 0));
                break;
            case 2:
            case 3:
                MathUtil.writeShort(saveData, 5, (short) currentLevel);
                MathUtil.putByte(saveData, 3, (byte) (allStagesDone ? 1 : 0));
                MathUtil.writeShort(saveData, 7, (short) levelOrder[unlockedLevels - 1]);
                break;
            default:
                break;
        }

        try {
            // A failed save is printed and not rethrown, so callers cannot tell that it failed.
            MathUtil.saveRecord("MC2", saveData);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void readSaveData() {
        saveData = null;

        try {
            saveData = MathUtil.loadRecord("MC2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a buffer of at least 10 bytes with marker 1 is read; anything else, including a
        // failed load, is replaced by createSaveData.
        if (saveData != null && saveData.length >= 10 && saveData[0] == 1) {
            currentLevel = MathUtil.readShort(saveData, 5);
            continueLevel = currentLevel;

            // Unlocks levelOrder entries 0 up to the stored short; a stored 2 unlocks the flags at
            // levelOrder[0], [1] and [2].
            for (int index = 0; index < levelOrder.length && index <= MathUtil.readShort(saveData, 7); ++index) {
                unlockedFlags[levelOrder[index]] = true;
            }

            // Becomes levelOrder[stored] + 1. A stored value outside levelOrder throws here, after
            // the flags above are already set.
            unlockedLevels = 1 + levelOrder[MathUtil.readShort(saveData, 7)];
            difficulty = MathUtil.readByte(saveData, 2);
            allStagesDone = MathUtil.readByte(saveData, 3) == 1;
            vibrationOn = MathUtil.readByte(saveData, 4) == 1;
            promoSeen = MathUtil.readByte(saveData, 9) == 1;
        } else {
            createSaveData();
        }

    }

    /**
     * Resets progress in memory only; unlockedFlags[0] is kept, and the save record is not
     * rewritten here.
     */
    private static void resetProgress() {
        currentLevel = 0;
        selectedGroup = 0;
        unlockedLevels = 1;
        hasSavedGame = false;
        difficulty = 0;

        for (int index = 1; index < unlockedFlags.length; ++index) {
            unlockedFlags[index] = false;
        }

    }

    public static void vibrate(int value) {
        // Feedback goes to MathUtil only while vibrationOn is set, the same flag saved in byte 4.
        if (vibrationOn) {
            MathUtil.triggerFeedback(value);
        }
    }

    private static void drawPopup() {
        // fastMove is cleared once mainTrack is gone and stays false until something sets it
        // again.
        if (mainTrack == null) {
            fastMove = false;
        }

        if (fastMove) {
            sprites[5].setStyle(0);
            String text = getLabel(305);
            sprites[5].setText(text);
            int iconWidth;
            // Box width is the width of icon frame 85 plus the text width. For an icon of 40 and
            // text of 160 the total is 200, and the box spans x 214 to 426.
            int totalWidth = (iconWidth = gameSprites[13].frameWidth(85)) + Animation.textWidth();
            // Twice the text height, centred on y 180.
            int boxHeight = 2 * Animation.textHeight();
            MathUtil.setColor(-1610612736);
            MathUtil.fillRect(MathUtil.graphics, 320 - totalWidth / 2 - 6, 180 - boxHeight / 2, totalWidth + 12, boxHeight);
            // The icon is centred half its width in from the box's left edge, and the text starts
            // right after it; both use y 180 and anchor 6.
            gameSprites[13].drawImage(MathUtil.graphics, 85, 320 - totalWidth / 2 + iconWidth / 2 - 0, 180, 6);
            sprites[5].drawString(MathUtil.graphics, text, 320 - totalWidth / 2 + iconWidth + 0, 180, 6);
        }

    }

	/*
	 * Holds the game's shared state in static fields and runs a state machine in which each screen
	 * handler takes a step number. Step 0 does setup, step 1 reads keys and picks what comes next,
	 * step 2 draws, and steps 3 and 4 save or reset per-screen values. A handler moves on either by
	 * calling queueState directly or by setting transitionTarget, menuReturnState and fadeAction for other code to act
	 * on. drawGame draws the in-play frame layer by layer, and updateGameplay advances the world each
	 * tick, with a free-camera branch when cheatFastMove is set. Only sprites[0] and sprites[13] are
	 * loaded here, so handlers that draw through sprites[5], sprites[6] or sprites[10] need them
	 * loaded beforehand.
	 */


    /**
     * Draws one in-play frame in a fixed order, so each later call paints over the earlier ones.
     * The level-specific layers run only in currentState 17 outside free-camera mode; units, key prompts,
     * typewriter text, transitions, score effects, the banner and the popup always draw
     * last.
     */
    private void drawGame() {
        // Resets the clip to the whole screen so a clip left by earlier drawing cannot cut off
        // this frame.
        MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        drawLevelLayers();
        renderWorld();
        // When cheatShowPhy is set, the cost grid is drawn over the world before any HUD layer.
        if (cheatShowPhy) {
            drawTileGrid();
        }

        if (!cheatFastMove && currentState == 17) {
            // An effect still playing gameSprites[13] is ended here so it does not carry on
            // under the layers below.
            if (player != null && player.effectSprite != null && player.effectSprite.sheet == gameSprites[13]) {
                player.effectSprite.paint();
            }

            if (player.state == 18 && player.actionPhase == 3) {
                player.drawTimer(MathUtil.graphics);
            }

            drawSlideBanner(MathUtil.graphics);
            if (itemsVisible) {
                // The currentLevel entry selects the overlay. Value 1 draws snow while snowEnabled
                // is set or particles remain; value 3 animates stars only while the player exists
                // and is not dying.
                if (levelEffects[currentLevel] == 1) {
                    if (snowEnabled || particleCount > 0) {
                        drawSnow(MathUtil.graphics, -1);
                    }
                } else if (levelEffects[currentLevel] == 3 && player != null && !player.dying) {
                    updateStarAnimation();
                }
            }

            // Player state 38 (the scope view) shows drawScopeView in place of the status panel.
            // Otherwise the status panel needs letterboxHeight at or below 0, no fade, no open
            // dialog and a living player.
            if (player.state == 38) {
                drawScopeView(MathUtil.graphics);
            } else if (letterboxHeight <= 0 && fadeMode == 0 && activeDialog == null && player != null && !player.dying) {
                drawStatusPanel(MathUtil.graphics);
            }

            drawScreenTint(MathUtil.graphics);
            if (trackCountdown > 0) {
                --trackCountdown;
            }

            updateLetterbox();
            drawFade(MathUtil.graphics);
            if (activeDialog != null) {
                activeDialog.draw();
            }

            updateCaptionScreen();
        }

        // A dying player whose deathTimer has reached -1 triggers drawDeathScreen. This check runs in
        // every game mode, not only mode 17.
        if (player != null && player.dying && player.deathTimer == -1) {
            drawDeathScreen();
        }

        // These layers draw whatever the mode, so they always sit above the mode 17 layers.
        drawUnits(MathUtil.graphics);
        drawKeyPrompts();
        drawTypewriter(MathUtil.graphics);
        if (mainTrack != null) {
            mainTrack.drawChoice(MathUtil.graphics);
        }

        if (screenFadeMode != 0) {
            drawTransition(MathUtil.graphics);
        }

        if (flashPending) {
            showFlash(0);
            flashPending = false;
        }

        drawScoreEffects(MathUtil.graphics);
        updateBanner();
        drawPopup();
    }

    /**
     * Advances the world by one tick. The open dialog is updated first. If the key mask 0x10000 is
     * held while mainTrack is both suspended and active, the player is stopped, its active flag
     * is set true again, every dialog is closed and the tick ends early without a world update. A
     * dialog that has gone inactive is dropped so it is not updated again.
     */
    private static void updateGameplay() {
        if (activeDialog != null) {
            activeDialog.update();
            if (isKeyPressed(0x10000) && mainTrack != null && mainTrack.suspended && mainTrack.skippable) {
                playEffect(19);
                mainTrack.stop();
                mainTrack.skippable = true;
                activeDialog.reset();
                Dialog.resetStatics();
                activeDialog = null;
                return;
            }

            if (!activeDialog.active) {
                activeDialog = null;
            }
        }

        if (cheatFastMove) {
            // free camera: move the view and the player one tile at a time
            if (isKeyDown(1028)) {
                // 30 screen pixels equal 7680 in the player's position units, which carry 8
                // fractional bits (30 << 8), so the view and the player move by the same amount.
                cameraY -= 30;
                if (player != null) {
                    player.posY -= 7680;
                }
            } else if (isKeyDown(2304)) {
                cameraY += 30;
                if (player != null) {
                    player.posY += 7680;
                }
            } else if (isKeyDown(4112)) {
                cameraX -= 30;
                if (player != null) {
                    player.posX -= 7680;
                }
            } else if (isKeyDown(8256)) {
                cameraX += 30;
                if (player != null) {
                    player.posX += 7680;
                }
            }

            // Keeps the player inside the 640 by 360 view. Because + binds tighter than <<, the
            // bounds are (cameraX + 640) << 8; for example, cameraX 90 limits posX to 23040
            // through 186880.
            if (player != null) {
                player.posX = clamp(player.posX, cameraX << 8, cameraX + 640 << 8);
                player.posY = clamp(player.posY, cameraY << 8, cameraY + 360 << 8);
            }

            // While the companion is of type 0, it is pinned to the player's position with its
            // velocity zeroed, so it follows the free camera instead of moving on its own.
            if (companion != null && companion.isCompanion()) {
                companion.posX = player.posX;
                companion.posY = player.posY;
                companion.velX = 0;
                companion.velY = 0;
            }

            int savedUpdate = cameraMode;
            cameraMode = 0;
            updateCamera();
            // canSummon is set true again on every tick in both branches, before the world is
            // processed.
            PlayerCharacter.canSummon = true;
            processActive();
            cameraMode = savedUpdate;
        } else {
            // Shake is applied before the update only when a seed is nonzero, but decayShake runs
            // after every normal update.
            if (shakeOffsetX != 0 || shakeOffsetY != 0) {
                updateShake();
            }

            updateCamera();
            PlayerCharacter.canSummon = true;
            updateWorld();
            decayShake();
            updateFade();
        }
    }

    // Advances both key sequences; a completed one shows its message.
    private static boolean checkCheatCodes() {
        // A sequence advances when its next key is pressed and goes back to the start on any other
        // key; frames without a new key keep it (as the cheat entry does), so a key can come twice.
        // Sequence A is checked first and returns on completion, so B does not advance on that
        // call. Either completion sets fadeAction to 2 and loads its label as message text.
        if (isKeyPressed(cheatCodeA[cheatIndexA])) {
            ++cheatIndexA;
            if (cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                fadeAction = 2;
                loadMessage(getLabel(102));
                return true;
            }
        } else if (anyKeyPressed()) {
            cheatIndexA = 0;
        }

        if (isKeyPressed(cheatCodeB[cheatIndexB])) {
            ++cheatIndexB;
            if (cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                fadeAction = 2;
                loadMessage(getLabel(103));
                return true;
            }
        } else if (anyKeyPressed()) {
            cheatIndexB = 0;
        }

        return false;
    }

    /**
     * Covers the view with 30-pixel cells and asks drawTileNumber to label each one. With cameraX
     * 45, columns 1 through 22 are visited and the first starts at screen x -15, so partly hidden
     * edge cells are still drawn; the inclusive end adds one column and one row past the view.
     */
    private static void drawTileGrid() {
        int firstCol = (cameraX + 0) / 30;
        int firstRow = (cameraY + 0) / 30;
        int lastCol = (cameraX + 640 + 0) / 30;
        int lastRow = (cameraY + 360 + 0) / 30;
        int screenX = firstCol * 30 - cameraX;

        for(int col = firstCol; col <= lastCol; ++col) {
            int screenY = firstRow * 30 - cameraY;

            for(int row = firstRow; row <= lastRow; ++row) {
                drawTileNumber(screenX, screenY);
                screenY += 30;
            }

            screenX += 30;
        }
    }

    /**
     * Turns the screen position back into tile coordinates and draws only tiles whose cost is
     * above 0. Each such tile gets an outline in that cost's palette colour and the number as
     * text. Anchor 0, which MIDP treats as top-left, places the text from the cell centre.
     */
    private static void drawTileNumber(int x, int y) {
        int cost;
        if ((cost = tileCostAt((x + cameraX) / 30, (y + cameraY) / 30)) > 0) {
            setColor(tileCostColors[cost]);
            drawRect(x, y, 30, 30);
            graphics.drawString("" + cost, x + 15, y + 15, 0);
        }
    }

    /**
     * Step 0 loads the first stage data, sets UTF-8 text, allocates one image slot and seventeen
     * sprite slots (indices up to 16 are used elsewhere here), resets the intro and effect state,
     * and reads the HAS-BLOOD property. Step 1 only queues state 2.
     */
    private static void enterBootState(int step) throws Exception {
        if (step == 0) {
            clearSlots();
            loadLogo("/1", 0, 1);
            setEncoding("UTF-8");
            images = new Image[1];
            sprites = new Animation[17];
            soundOn = false;
            vibrationOn = false;
            language = 0;

            initFramework();
            initScoreEffects();

            try {
                // MIDP returns null for a missing property, so equals then throws, and the catch
                // leaves blood enabled.
                bloodEnabled = !midlet.getAppProperty("HAS-BLOOD").equals("0");
            } catch (Exception e) {
                bloodEnabled = true;
            }
        }

        if (step == 1) {
            queueState(2);
        }
    }

    /**
          * Splash screen. Step 0 loads sprites[0] only if it is absent and resets level and checkpoint.
     * Step 1 waits until stateTime exceeds 5000, then queues loading state 4 with transitionTarget 3.
     * Step 2 paints black and draws two frames of sprites[0] at the centre point (320, 180). Step
     * 3 releases sprites[0] and reads the save data.
     */
    private static void runSplashScreen(int step) throws Exception {
        if (step == 0) {
            if (sprites[0] == null) {
                openResource("/5");
                sprites[0] = createSprite(0, 1, true, true);
                closeResource();
            }

            needRedraw = true;
            loadLogo("/1", 0, 1);
            currentLevel = 0;
            difficulty = 0;
            transitionFrame = transitionLength = 0;
        }

        if (step == 1 && stateTime > 5000) {
            transitionTarget = 3;
            loadingPhase = 0;
            queueState(4);
        }

        if (step == 2) {
            setColor(0);
            fillRect(0, 0, screenWidth(), screenHeight());
            sprites[0].drawFrame(graphics, 0, 0, 320, 180, 0);
            sprites[0].drawFrame(graphics, 2, 0, 320, 180, 0);
            loadAreaIcons();
        }

        if (step == 3) {
            transitionFrame = 0;
            sprites[0] = null;
            currentLevel = 0;
            readSaveData();
        }

    }

    /**
     * Loads sprites[13] only on the first call and hands it to MenuLayout as sprite 7, so calling this
     * on every draw step costs a load only once.
     */
    private static void loadAreaIcons() {
        if (sprites[13] == null) {
            openResource("/6");
            sprites[13] = createSprite(6, 1, true, true);
            closeResource();
        }

        MenuLayout.setSprite(7, sprites[13]);
    }

    /**
     * Loading screen. Step 0 stops the first sound unless lastSoundId is 19, 20, 53 or 54, and when
     * heading to state 17 it lays out label 238 + currentLevel (an empty string if missing) at
     * width 533. Step 1 waits for a key once transitionDone is set, then queues transitionTarget and sets it
     * to -1. Step 3 sets loadingPhase to 3.
     */
    private static void runLoadingScreen(int step) throws Exception {
        if(step == 0) {
            setSoftKeys(-1, -1, false);
            startTransition();
            if(isPlayerPlaying() && lastSoundId != 20 && lastSoundId != 54 && lastSoundId != 19 && lastSoundId != 53) {
                stopFirstSound();
            }

            if(sprites[5] != null) {
                sprites[5].setStyle(0);
            }

            if(transitionTarget == 17) {
                screenText = getLabel(238 + currentLevel);
                if(screenText == null) {
                    screenText = "";
                }

                textLines = sprites[5].layoutText(screenText, 533, 0);
            }
        }

        if(step == 3) {
            loadingPhase = 3;
        }

        if(step == 1) {
            if(transitionTarget == 17 && transitionDone && isKeyPressed(16416)) {
                playEffect(20);
                queueState(transitionTarget);
                transitionTarget = -1;
            }

            runLoadStep();
            finishTransition();
        }

        if(step == 2) {
            if(sprites[1] != null && loadingPhase != 0) {
                sprites[1].drawFrame(graphics, 1, 0, 320, 180, 0);
                drawMenuOverlay();
            } else {
                setColor(0);
                fillRect(0, 0, 640, 360);
            }

            int barWidth;
            // The bar fills in proportion to transitionFrame over transitionLength, which must be nonzero: step
            // 120 of 240 gives 240 of 480 pixels, and values past the end are capped at 480.
            if((barWidth = 480 * transitionFrame / transitionLength) > 480) {
                barWidth = 480;
            }

            if(sprites[6] != null) {
                if(transitionTarget == 17) {
                    sprites[5].drawLayoutText(graphics, screenText, textLines, 320, 146, 0, 100, 3);
                    // Once loading is done for state 17, only the blinking prompt is drawn and the
                    // method returns before the progress bar.
                    if(transitionDone) {
                        if(isBlinkOn()) {
                            MenuLayout.drawTextById(38, 0, 1, 0, 0);
                        }

                        return;
                    }

                    sprites[6].drawString(graphics, getLabel(36), 320, 304, 3);
                } else if(getLabel(36) != null && !transitionDone) {
                    sprites[6].drawString(graphics, getLabel(36), 320, 304, 3);
                }
            }

            // After a confirmation sets transitionTarget to -1, the bar is no longer drawn.
            if(transitionTarget == -1) {
                return;
            }

            setColor(16777215);
            drawRect(80, 315, 480, 6);
            setColor(9437184);
            // The fill starts one pixel inside the 480 by 6 outline and is one pixel narrower than
            // barWidth, so the outline stays visible on the left and at a full bar.
            fillRect(81, 316, barWidth - 1, 5);
        }
    }

    /**
     * Maps the held keys to an action code for TouchRouter.isSelected. The first matching mask wins, so
     * 0x10000 beats every other test; with no match the result is 0.
     */
    private static int keyToAction() {
        int action = 0;
        if ((keysDown & 0x10000) != 0) {
            action = 26;
        } else if ((keysDown & 0x1010) != 0) {
            action = 23;
        } else if ((keysDown & 0x2040) != 0) {
            action = 24;
        } else if ((keysDown & 0x404) != 0) {
            action = 21;
        } else if ((keysDown & 0x900) != 0) {
            action = 32;
        } else if ((keysDown & 0x8000) != 0 || (keysDown & 0x4020) != 0) {
            action = 25;
        }
        return action;
    }

    /**
     * Step 0 shows label 36 in the popup and sets promoSeen, which stops the main menu from drawing
     * its popup icon. Step 1 queues state 6 once the popup accepts the current action, and step 3
     * sets menuMusicRestart.
     */
    private static void runPromoScreen(int step) throws Exception {
        if (step == 0) {
            menuMusicRestart = false;
            setSoftKeys(-1, -1, false);
            TouchRouter.setMessage(getLabel(36), 0);
            promoSeen = true;
            stopFirstSound();
        }

        if (step == 1 && TouchRouter.isSelected(keyToAction())) {
            queueState(6);
        }

        if (step == 2) {
            TouchRouter.paint(graphics);
        }

        if (step == 3) {
            menuMusicRestart = true;
        }

    }

    /**
     * Shows label 311 centred with a blinking prompt and queues state 22 when the key mask 49184
     * is held.
     */
    private static void runEndScreen(int step) throws Exception {
        if (step == 0) {
            setSoftKeys(-1, 0, false);
        }

        if (step == 1 && isKeyPressed(49184)) {
            queueState(22);
        }

        if (step == 2) {
            MenuLayout.drawSpriteAt(8, 0, 0, 0);
            drawMenuOverlay();
            setColor(-1);
            String text = getLabel(311);
            sprites[6].setStyle(0);
            sprites[6].drawLayoutText(graphics, text, sprites[6].layoutText(text, 533, 225), 320, 180, 0, 4, 3);
            if (isBlinkOn()) {
                MenuLayout.drawTextById(38, 0, 1, 0, 0);
            }
        }

    }

    /**
     * Main menu. Step 0 makes hasSavedGame stay true once unlockedLevels passes 1, loads the five
     * items, and then drops 106 when there is no save, 303 when there is one, and 301 when the
     * popup is hidden. Step 3 stores the cursor in savedCursors[0] and step 4 clears the dialog
     * choice to -1.
     */
    private void runMainMenu(int step) throws Exception {
        if(step == 0) {
            hasSavedGame = hasSavedGame || unlockedLevels > 1;
            setSoftKeys(-1, 0, false);
            fadeDirection = 1;
            fadeTime = 0L;
            needRedraw = true;
            beginMenuSlide(MenuLayout.itemCount);
            // Centres the menu vertically on 180; for example, a menuHeight of 120 places its top
            // at 120.
            dialogY = 180 - (menuHeight >> 1);
            if(previousState == 4 || previousState == 22) {
                requestSound(0, 0);
            }

            MenuLayout.setItems(0, mainMenuItems, 5);
            if(!hasSavedGame) {
                MenuLayout.removeItem(106, true);
            }

            if(hasSavedGame) {
                MenuLayout.removeItem(303, true);
            }

            if(!TouchRouter.isVisible()) {
                MenuLayout.removeItem(301, true);
            }

            MenuLayout.enterEntry(0, 5, 0);
        }

        if(step == 3) {
            MenuLayout.savedCursors[0] = MenuLayout.cursor;
        }

        if(step == 4) {
            selectedIndex = -1;
            needRedraw = true;
        }

        if(step == 1) {
            // A dialog has been answered. Flag values 39 and 42 match the labels raised by items
            // 84 and 73, and only answer 1 acts: 39 exits the game, and 42 resets progress, writes
            // save section 3 and heads to state 11 with level 6.
            if(messageAnswered) {
                messageAnswered = false;
                fadeTime = 0L;
                fadeDirection = 1;
                if(messageLabel == 39 && selectedIndex == 1) {
                    exitGame();
                    return;
                }

                if(messageLabel == 42 && selectedIndex == 1) {
                    fadeAction = 4;
                    transitionTarget = 11;
                    menuReturnState = 6;
                    resetProgress();
                    writeSaveSection(3);
                    MenuLayout.savedCursors[1] = 0;
                }
            } else {
                checkCheatCodes();
                if(isKeyPressed(3332)) {
                    playEffect(21);
                }

                MenuLayout.moveCursor(true);
                if(isKeyPressed(49184)) {
                    int itemId = MenuLayout.currentItem();
                    // The last list entry is ignored when confirmed.
                    if(MenuLayout.cursor == mainMenuItems.length - 1) {
                        return;
                    }

                    // entries past the list are the soft keys and the extra button
                    if(MenuLayout.cursor == mainMenuItems.length) {
                        itemId = 84;
                    } else if(MenuLayout.cursor == mainMenuItems.length + 1) {
                        itemId = 80;
                    } else if(MenuLayout.cursor == mainMenuItems.length + 2) {
                        itemId = 301;
                    }

                    // fadeAction is set to 2 wherever a dialog or message is raised and to 4
                    // wherever transitionTarget is set for a transition.
                    playEffect(20);
                    // With a save, item 73 asks for confirmation through label 42; without one, it
                    // goes straight to state 11 at level 0.
                    if(itemId == 73) {
                        if(hasSavedGame) {
                            fadeAction = 2;
                            loadQuestion(42, -1, false);
                        } else {
                            fadeAction = 4;
                            transitionTarget = 11;
                            menuReturnState = 6;
                            fadeDirection = 0;
                            currentLevel = 0;
                            MenuLayout.savedCursors[1] = 0;
                        }
                    } else if(itemId == 106) {
                        transitionTarget = 17;
                        loadingPhase = 1;
                        queueState(4);
                        if(continueLevel > 10) {
                            continueLevel = 10;
                        }

                        currentLevel = continueLevel;
                    } else if(itemId == 79) {
                        fadeAction = 4;
                        transitionTarget = 8;
                        menuReturnState = 6;
                        MenuLayout.savedCursors[2] = 0;
                    } else if(itemId == 80) {
                        fadeAction = 4;
                        transitionTarget = 15;
                    } else if(itemId == 84) {
                        fadeAction = 2;
                        loadQuestion(39, -1, true);
                    } else if(itemId == 45) {
                        fadeAction = 4;
                        transitionTarget = 7;
                    } else if(itemId == 303) {
                        transitionTarget = 17;
                        loadingPhase = 1;
                        queueState(4);
                    } else if(itemId == 301) {
                        queueState(22);
                    }
                }
            }

            // Runs on every input step, including the dialog-answer path.
            updateFade(true);
        }

        if(step == 2) {
            // Skips drawing entirely when neither a redraw nor a repaint is pending.
            if(!needRedraw && !forceRedraw) {
                return;
            }

            MenuLayout.drawSpriteAt(3, 0, 0, 0);
            drawMenuOverlayFrame(30);
            // While a dialog is up, it replaces the menu. It is resized when menuHeight differs
            // from 48 plus its line count. The highlight argument maps a choice of -1 to -1, 1 to
            // 0 and anything else to 1.
            if(messageOpen) {
                dialogY = 180 - (menuHeight >> 1);
                if(menuHeight != 48 + messageHeight) {
                    beginMessageSlide(messageHeight);
                }

                drawDialog(320, dialogY, messageHeight, selectedIndex == -1?-1:(selectedIndex == 1?0:1), true, screenText);
                return;
            }
            MenuLayout.drawTable(4);
            MenuLayout.drawTable(5);
            int leftKeyWidth = sprites[10].frameWidth(sprites[10].frameIndex(25, 0));
            // The left soft key is drawn at the bottom-left, and the right one 10 pixels past the
            // left key's width. A selected key shows its second frame while blinking or while a
            // touch is down or up.
            if(touchInput.hoveredRegion == mainMenuItems.length) {
                if(touchInput.isBlinkPhase()) {
                    sprites[10].drawFrame(graphics, 26, 0, 0, 360, 0);
                } else if(!touchInput.isTouchDown() && !touchInput.isTouchMoved()) {
                    sprites[10].drawFrame(graphics, 25, 0, 0, 360, 0);
                } else {
                    sprites[10].drawFrame(graphics, 26, 0, 0, 360, 0);
                }
            } else {
                sprites[10].drawFrame(graphics, 25, 0, 0, 360, 0);
            }

            if(touchInput.hoveredRegion == mainMenuItems.length + 1) {
                if(touchInput.isBlinkPhase()) {
                    sprites[10].drawFrame(graphics, 28, 0, leftKeyWidth + 10, 360, 0);
                } else if(!touchInput.isTouchDown() && !touchInput.isTouchMoved()) {
                    sprites[10].drawFrame(graphics, 27, 0, leftKeyWidth + 10, 360, 0);
                } else {
                    sprites[10].drawFrame(graphics, 28, 0, leftKeyWidth + 10, 360, 0);
                }
            } else {
                sprites[10].drawFrame(graphics, 27, 0, leftKeyWidth + 10, 360, 0);
            }

            // The popup button fills the top-left corner in its frame's size, and its text pose
            // changes to 4 only while it is selected and blinking.
            if(TouchRouter.isVisible()) {
                int buttonWidth = sprites[16].frameWidth(sprites[16].frameIndex(0, 0));
                int buttonHeight = sprites[16].frameHeight(sprites[16].frameIndex(0, 0));
                setColor(6910588);
                fillRect(graphics, 0, 0, buttonWidth, buttonHeight);
                if(touchInput.hoveredRegion == mainMenuItems.length + 2) {
                    if(touchInput.isBlinkPhase()) {
                        sprites[5].setStyle(4);
                    } else {
                        sprites[5].setStyle(3);
                    }
                } else {
                    sprites[5].setStyle(3);
                }

                sprites[5].drawLayoutText(graphics, getLabel(301), sprites[5].layoutText(getLabel(301), 150, 250), 2, 2, 0, 4, 20);
                sprites[16].drawFrame(graphics, 1, 0, 0, 0, 0);
            }

            if(!promoSeen) {
                TouchRouter.drawIcon(graphics, images[0], 270, 12, 10);
            }
        }
    }

    /**
     * Options menu. Step 0 loads optionItems and slides the menu in. Step 4 sets the choice to 0
     * rather than -1. Step 1 routes each item: 97 asks through label 100, 29 and 98 open state 10
     * on tab 1 or 2, 57 opens state 11 with menuReturnState 8, 82 opens state 18, and mask 65536 returns to
     * state 6.
     */
    private void runOptionsMenu(int step) throws Exception {
        if(step == 0) {
            setSoftKeys(2, 0, false);
            fadeDirection = 1;
            fadeTime = 0L;
            needRedraw = true;
            MenuLayout.setItems(2, optionItems, optionItems.length);
            MenuLayout.enterEntry(2, 5, 0);
            beginMenuSlide(MenuLayout.itemCount);
        }

        if(step == 3) {
            MenuLayout.savedCursors[2] = MenuLayout.cursor;
        }

        if(step == 4) {
            selectedIndex = 0;
        }

        if(step == 1) {
            if(messageAnswered) {
                messageAnswered = false;
                fadeTime = 0L;
                fadeDirection = 1;
                // Answer 1 to label 100 resets progress, clears allStagesDone, writes save section
                // 3 and shows label 101 as a message.
                if(messageLabel == 100 && selectedIndex == 1) {
                    resetProgress();
                    allStagesDone = false;
                    writeSaveSection(3);
                    loadMessage(getLabel(101));
                    messageOpen = true;
                }
            } else {
                if(isKeyPressed(3332)) {
                    playEffect(21);
                }

                MenuLayout.moveCursorDefault();
                if(isKeyPressed(49184)) {
                    playEffect(20);
                    if((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 97) {
                        fadeAction = 2;
                        loadQuestion(100, -1, false);
                    } else if((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 29) {
                        fadeAction = 4;
                        transitionTarget = 10;
                        editedSetting = 1;
                    } else if((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 98) {
                        fadeAction = 4;
                        transitionTarget = 10;
                        editedSetting = 2;
                    } else if((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 57) {
                        fadeAction = 4;
                        transitionTarget = 11;
                        menuReturnState = 8;
                    } else if((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 82) {
                        fadeAction = 4;
                        transitionTarget = 18;
                    }
                } else if(isKeyPressed(65536)) {
                    playEffect(19);
                    fadeAction = 4;
                    transitionTarget = 6;
                }
            }

            updateFade(true);
        }

        if(step == 2) {
            drawMenuBackground();
            // With a flag set, the question dialog is drawn at y 70; with flag -1, screenText is
            // shown as plain wrapped text at width 260 with a blinking prompt.
            if(messageOpen) {
                if(messageLabel != -1) {
                    if(menuHeight != 48 + messageHeight) {
                        beginMessageSlide(messageHeight);
                    }

                    drawDialog(320, 70, messageHeight, selectedIndex == -1?-1:(selectedIndex == 1?0:1), true, screenText);
                    return;
                }

                textLines = sprites[6].layoutText(screenText, 260, 0);
                sprites[6].setStyle(0);
                sprites[6].drawLayoutText(graphics, screenText, textLines, 320, 170, 0, 999, 17);
                if(isBlinkOn()) {
                    MenuLayout.drawTextById(38, 0, 1, 0, -10);
                    return;
                }
            } else {
                MenuLayout.drawTextById(79, 4, 1, 0, 0);
                MenuLayout.drawTable(5);
            }
        }
    }

    /**
     * Pages through label 267 with the MIDlet-Version property filled in. aboutLastPage is the last
     * page: the line count (first entry of the step-0 layout) less one, divided by 8, matching the
     * 8-at-a-time offset passed to drawLayoutText. aboutPage is not reset here, so the page from
     * the previous visit is kept; mask 65536 returns to state 6.
     */
    private static void runAboutScreen(int step) throws Exception {
        if(step == 0) {
            setSoftKeys(2, -1, false);
            screenText = getLabel(267);
            screenText = formatString(screenText, midlet.getAppProperty("MIDlet-Version"));
            textLines = sprites[5].layoutText(screenText, screenWidth() - 4, 0);
            aboutLastPage = (textLines[0] - 1) / 8;
            fadeDirection = 1;
            fadeTime = 0L;
            needRedraw = true;
        }

        if(step == 1) {
            if(isKeyPressed(4112)) {
                needRedraw = true;
                aboutPage--;
                // Paging wraps at both ends: with aboutLastPage 2 the pages run 0, 1, 2 and are shown as
                // "1/3" to "3/3".
                if(aboutPage < 0) {
                    aboutPage = aboutLastPage;
                }
            } else if(isKeyPressed(8256)) {
                needRedraw = true;
                aboutPage++;
                if(aboutPage > aboutLastPage) {
                    aboutPage = 0;
                }
            } else if(isKeyPressed(65536)) {
                playEffect(19);
                queueState(6);
            }

            updateFade(true);
        }

        if(step == 2) {
            if(!needRedraw && !forceRedraw) {
                return;
            }

            drawMenuBackground();
            // The page count comes from the step-0 layout at getWidth() - 4, while drawing lays
            // the text out again at 636; the two widths are equal on a 640-pixel screen.
            textLines = sprites[5].layoutText(screenText, 636, 0);
            MenuLayout.drawTextUpper(80, 4, 1, 0, 0);
            sprites[5].setStyle(0);
            sprites[5].lineSpacing = -1;
            sprites[5].drawLayoutText(graphics, screenText, textLines, 320, 180, aboutPage * 8, 8, 3);
            sprites[6].drawString(graphics, "" + (aboutPage + 1) + "/" + (aboutLastPage + 1), 320, 322, 3);
            // Each arrow shows its pressed frame while button 4 or 6 is down.
            if(touchInput.isButtonPressed(TouchInputHandler.BTN_4)) {
                sprites[10].drawFrame(graphics, 41, 0, 245, 322, 0);
            } else {
                sprites[10].drawFrame(graphics, 40, 0, 245, 322, 0);
            }

            if(touchInput.isButtonPressed(TouchInputHandler.BTN_6)) {
                sprites[10].drawFrame(graphics, 39, 0, 395, 322, 0);
                return;
            }

            sprites[10].drawFrame(graphics, 38, 0, 395, 322, 0);
        }
    }

    /**
     * Same paged text as runAboutScreen, but aboutPage starts at 0 on entry, mask 65536 returns to
     * state 12, and the logo image, when present, is drawn first.
     */
    private static void runPauseAboutScreen(int step) throws Exception {
        if(step == 0) {
            setSoftKeys(2, -1, false);
            screenText = getLabel(267);
            screenText = formatString(screenText, midlet.getAppProperty("MIDlet-Version"));
            textLines = sprites[5].layoutText(screenText, screenWidth() - 4, 0);
            aboutLastPage = (textLines[0] - 1) / 8;
            aboutPage = 0;
            fadeDirection = 1;
            fadeTime = 0L;
            needRedraw = true;
        }

        if(step == 1) {
            if(isKeyPressed(4112)) {
                needRedraw = true;
                aboutPage--;
                if(aboutPage < 0) {
                    aboutPage = aboutLastPage;
                }
            } else if(isKeyPressed(8256)) {
                needRedraw = true;
                aboutPage++;
                if(aboutPage > aboutLastPage) {
                    aboutPage = 0;
                }
            } else if(isKeyPressed(65536)) {
                playEffect(19);
                queueState(12);
            }

            updateFade(true);
        }

        if(step == 2) {
            if(!needRedraw && !forceRedraw) {
                return;
            }

            if(getLogo() != null) {
                graphics.drawImage(getLogo(), 0, 0, 0);
            }

            drawMenuBackground();
            textLines = sprites[5].layoutText(screenText, 636, 0);
            sprites[5].drawLayoutText(graphics, screenText, textLines, 320, 180, aboutPage * 8, 8, 3);
            sprites[6].drawString(graphics, "" + (aboutPage + 1) + "/" + (aboutLastPage + 1), 320, 322, 3);
            if(touchInput.isButtonPressed(TouchInputHandler.BTN_4)) {
                sprites[10].drawFrame(graphics, 41, 0, 245, 322, 0);
            } else {
                sprites[10].drawFrame(graphics, 40, 0, 245, 322, 0);
            }

            if(touchInput.isButtonPressed(TouchInputHandler.BTN_6)) {
                sprites[10].drawFrame(graphics, 39, 0, 395, 322, 0);
            } else {
                sprites[10].drawFrame(graphics, 38, 0, 395, 322, 0);
            }

            // The header is drawn last here, so it sits above the page text and the arrows.
            MenuLayout.drawTextUpper(80, 4, 1, 0, 0);
        }
    }

	/*
	 * Drives the game's menu, dialog and preview screens, and keeps nearly all shared game state in
	 * static fields. Each run*Screen method is called with a phase n. Phase 0 sets the screen up:
	 * setSoftKeys, resetting fadeDirection and fadeTime, filling the MenuLayout items and sizing the
	 * slide-in. Phase 1 handles input once per frame and ends with updateFade. Phase 2 draws, and
	 * usually returns early unless needRedraw or MathUtil.forceRedraw is set; phases 3 and 4 save
	 * cursors, release buffers or reset choices. A menu asks for the next screen by setting fadeAction
	 * and transitionTarget, or jumps at once with queueState. drawDialog shares menuHeight, animPhase and
	 * dialogTimer with the beginMenuSlide and beginMessageSlide helpers, which must run first so the
	 * frame opens from the right height.
	 */
	/**
	 * GameWorld draws through MathUtil's graphics, setClip and frameTime. Because the fields are
	 * static, every screen and helper here reads and writes one shared set of values, so changing how
	 * one screen uses a field can affect the others.
	 */


  /**
   * Difficulty menu. Phase 1 reacts to three key masks through isKeyPressed: 3332 only plays effect 21
   * before moveCursorDefault moves the cursor, 49184 stores the cursor and leaves, and 65536 backs
   * out to the state held in menuReturnState.
   */
  private void runDifficultyMenu(final int step) throws Exception {
      if (step == 0) {
          setSoftKeys(2, 0, false);
          GameWorld.fadeDirection = 1;
          GameWorld.fadeTime = 0L;
          GameWorld.needRedraw = true;
          MenuLayout.setItems(-1, GameWorld.difficultyItems, GameWorld.difficultyItems.length);
          MenuLayout.enterEntry(-1, 5, 0);
          // Restores the position stored in difficulty when an item was last picked from this
          // menu.
          MenuLayout.cursor = GameWorld.difficulty;
          if (!GameWorld.allStagesDone) {
              MenuLayout.removeItem(60, false);
          }
          // The slide height comes from itemCount after the removal: 3 items give menuHeight 60 +
          // 3 * 20 = 120, and 2 items give 100.
          this.beginMenuSlide(MenuLayout.itemCount);
      }
      if (step == 1) {
          if (this.isKeyPressed(3332)) {
              playEffect(21);
          }
          MenuLayout.moveCursorDefault();
          if (this.isKeyPressed(49184)) {
              GameWorld.difficulty = MenuLayout.cursor;
              playEffect(20);
              // Two outcomes. When menuReturnState is 8, the menu returns to state 8 through fadeAction 4 and
              // transitionTarget 8. Otherwise fadeAction is cleared, menuReturnState becomes 11, and state 4 is
              // queued directly with loadingPhase 1 and transitionTarget 17. Either way, save section 1 is
              // written afterwards.
              GameWorld.fadeAction = 4;
              if (GameWorld.menuReturnState == 8) {
                  GameWorld.transitionTarget = 8;
              }
              else {
                  GameWorld.fadeAction = 0;
                  GameWorld.transitionTarget = 17;
                  GameWorld.loadingPhase = 1;
                  GameWorld.menuReturnState = 11;
                  this.queueState(4);
              }
              this.writeSaveSection(1);
          }
          else if (this.isKeyPressed(65536)) {
              playEffect(19);
              GameWorld.fadeAction = 4;
              // Backing out reuses level as the target state, so level holds the state id this
              // menu returns to.
              GameWorld.transitionTarget = GameWorld.menuReturnState;
          }
          this.updateFade(true);
      }
      if (step == 2) {
          // Skips the whole repaint unless phase 0 set needRedraw or MathUtil.forceRedraw asks
          // for one.
          if (!GameWorld.needRedraw && !MathUtil.forceRedraw) {
              return;
          }
          this.drawMenuBackground();
          MenuLayout.drawTextById(57, 4, 1, 0, 0);
          MenuLayout.drawTable(5);
      }
  }
  
  /**
   * On/off screen for the setting chosen in editedSetting. For editedSetting 1 it edits soundOn and starts or stops
   * a sound with it; for editedSetting 2 it edits vibrationOn and vibrates for 300 ms when turned on. Leaving
   * by either key returns to state 8, and picking a value also writes save section 1.
   */
  private void runSettingScreen(final int step) throws Exception {
      if (step == 0) {
          this.setSoftKeys(2, 0, false);
          GameWorld.fadeDirection = 1;
          GameWorld.fadeTime = 0L;
          GameWorld.needRedraw = true;
          MenuLayout.setItems(-1, GameWorld.onOffItems, GameWorld.onOffItems.length);
          MenuLayout.enterEntry(-1, 5, 0);
          this.beginMenuSlide(MenuLayout.itemCount);
          // Places the cursor on the current value: item 34 at index 0 when the flag is true, item
          // 35 at index 1 when false. Any other editedSetting leaves the cursor where enterEntry put it.
          switch (GameWorld.editedSetting) {
              case 1: {
                  if (GameWorld.soundOn) {
                      MenuLayout.cursor = 0;
                  }
                  else {
                      MenuLayout.cursor = 1;
                  }
                  break;
              }
              case 2: {
                  if (GameWorld.vibrationOn) {
                      MenuLayout.cursor = 0;
                  }
                  else {
                      MenuLayout.cursor = 1;
                      break;
                  }
                  break;
              }
          }
      }
      if (step == 1) {
          if (this.isKeyPressed(3332)) {
              playEffect(21);
          }
          MenuLayout.moveCursorDefault();
          if (this.isKeyPressed(49184)) {
              // Masking with 0xFFFFFFF keeps the low 28 bits of the item word as the id, so
              // whatever the top four bits carry does not affect the match.
              if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x22) {
                  switch (GameWorld.editedSetting) {
                      case 1: {
                          GameWorld.soundOn = true;
                          // Turning setting 1 on also calls requestSound(0, 0), and turning it off
                          // calls stopFirstSound before clearing the flag, so the flag and the
                          // sound change together.
                          GameWorld.requestSound(0, 0);
                          break;
                      }
                      case 2: {
                          GameWorld.vibrationOn = true;
                          GameWorld.vibrate(300);
                          break;
                      }
                  }
              }
              else if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x23) {
                  switch (GameWorld.editedSetting) {
                      case 1: {
                          GameWorld.stopFirstSound();
                          GameWorld.soundOn = false;
                          break;
                      }
                      case 2: {
                          GameWorld.vibrationOn = false;
                          break;
                      }
                  }
              }
              // The effect, save and state change run for every pick, even when the item matched
              // neither id or editedSetting was neither 1 nor 2.
              playEffect(20);
              this.writeSaveSection(1);
              GameWorld.fadeAction = 4;
              GameWorld.transitionTarget = 8;
          }
          else if (this.isKeyPressed(65536)) {
              playEffect(19);
              GameWorld.fadeAction = 4;
              GameWorld.transitionTarget = 8;
          }
          this.updateFade(true);
      }
      if (step == 2) {
          if (!GameWorld.needRedraw && !MathUtil.forceRedraw) {
              return;
          }
          this.drawMenuBackground();
          // The heading is the same text id that chose this mode in runPauseOptionsMenu: 29 for
          // editedSetting 1, 98 for editedSetting 2. Other values draw no heading.
          switch (GameWorld.editedSetting) {
              case 1: {
                  MenuLayout.drawTextById(29, 4, 1, 0, 0);
                  break;
              }
              case 2: {
                  MenuLayout.drawTextById(98, 4, 1, 0, 0);
                  break;
              }
          }
          MenuLayout.drawTable(5);
      }
  }
  
    /**
     * Tears down the running level and builds it again. With restart true, the level starts from the
     * script in levelScript and golden mode is switched on. With restart false, a saved game is loaded
     * when hasSaveData reports one; otherwise the script path is used as well.
     */
    private static void resetLevel(final boolean restart) {
        if (restart) {
            GameWorld.goldenMode = true;
        }
        // The old level's selection, entities, music and main track are released first, and
        // mainTrack is set to null even when it already was.
        initScoreEffects();
        releaseEntities();
        resetGameState(false);
        if (GameWorld.mainTrack != null) {
            GameWorld.mainTrack.stop();
        }
        GameWorld.mainTrack = null;
        queueLevelEvents();
        if (restart || !hasSaveData()) {
            allocSaveBuffer();
            // The buffer is allocated before parseScript reads levelScript, and entities are sorted
            // from index 0 only after parsing has added them.
            parseScript(levelScript);
            sortEntitiesFrom(0);
            // The move-bounds reset and setCameraMode(0) run only when the script produced a player. The
            // bounds start at (0, 0) and take their far corner from layoutMetrics[2] and
            // layoutMetrics[3].
            if (GameWorld.player != null) {
                PlayerCharacter.moveBounds[0] = 0;
                PlayerCharacter.moveBounds[1] = 0;
                PlayerCharacter.moveBounds[2] = GameWorld.layoutMetrics[2];
                PlayerCharacter.moveBounds[3] = GameWorld.layoutMetrics[3];
                setCameraMode(0);
            }
        }
        else {
            loadGame();
            // This path calls restoreWeapon on player without a null check, so loadGame has to
            // leave a player in place.
            GameWorld.player.restoreWeapon();
        }
        // A fresh start clears all timers; a reload keeps them and adds one to levelResults[2].
        if (restart) {
            clearLevelResults();
        }
        else {
            ++GameWorld.levelResults[2];
        }
        clearTypewriter();
    }
  
    /**
     * Sets stat 200 to -5 and stat 201 to 50 when the levelKinds entry for currentLevel is special
     * by isSpecialLevel or equals 1. Both branches apply the same pair, and any other level leaves
     * both stats unchanged.
     */
    private static void queueLevelEvents() {
        if (isCommonLevelKind(GameWorld.levelKinds[GameWorld.currentLevel])) {
            queueEvent(200, -5);
            queueEvent(201, 50);
        }
        else if (GameWorld.levelKinds[GameWorld.currentLevel] == 1) {
            queueEvent(200, -5);
            queueEvent(201, 50);
        }
    }
    
    /**
     * Pause menu with its own confirmation dialog. Phase 1 either answers a pending
     * confirmation (messageAnswered) or reads menu input. Phase 3 saves the cursor into
     * savedCursors[3], and phase 4 clears the answer and the cursor.
     */
    private void runPauseMenu(final int step) throws Exception {
        if (step == 0) {
            this.setSoftKeys(2, 0, false);
            GameWorld.fadeDirection = 1;
            GameWorld.fadeTime = 0L;
            GameWorld.needRedraw = true;
            this.beginMenuSlide(MenuLayout.itemCount);
            // Uses menu slot 3, the same slot whose cursor phase 3 saves.
            MenuLayout.setItems(3, GameWorld.pauseMenuItems, 11);
            MenuLayout.enterEntry(3, 6, 0);
            if (GameWorld.previousState == 17) {
                MenuLayout.cursor = 0;
            }
            if (GameWorld.previousState == 17 && GameWorld.previousState != 14) {
                GameWorld.stopFirstSound();
            }
        }
        if (step == 3) {
            MenuLayout.savedCursors[3] = MenuLayout.cursor;
            // A skippable main track at this point sets rightAreaPending, so touch area 13 is placed again.
            if (GameWorld.mainTrack != null && GameWorld.mainTrack.skippable) {
                GameWorld.rightAreaPending = true;
            }
        }
        if (step == 4) {
            // selectedIndex 0 makes drawDialog highlight the right-hand answer, and cursor -1 leaves no
            // menu item selected.
            GameWorld.selectedIndex = 0;
            MenuLayout.cursor = -1;
        }
        if (step == 1) {
            // A confirmation answer has an effect only when the left answer is chosen (selectedIndex 1),
            // and messageLabel tells which question was asked. 109 queues state 4 with loadingPhase 2 and
            // transitionTarget 6; 39 stops sounds and ends the MIDlet through destroyApp(true); 41
            // restarts the level with resetLevel(true) and queues state 17. Any other answer only
            // clears the request and resets fadeTime and fadeDirection.
            if (GameWorld.messageAnswered) {
                GameWorld.messageAnswered = false;
                GameWorld.fadeTime = 0L;
                GameWorld.fadeDirection = 1;
                if (GameWorld.messageLabel == 109 && GameWorld.selectedIndex == 1) {
                    GameWorld.loadingPhase = 2;
                    GameWorld.transitionTarget = 6;
                    this.queueState(4);
                }
                else if (GameWorld.messageLabel == 39 && GameWorld.selectedIndex == 1) {
                    GameWorld.stopAllSounds();
                    GloftSAN2.instance.destroyApp(true);
                }
                else if (GameWorld.messageLabel == 41 && GameWorld.selectedIndex == 1) {
                    resetLevel(true);
                    // transitionTarget is set to 17 in the same expression that queues state 17.
                    this.queueState(GameWorld.transitionTarget = 17);
                }
            }
            else {
                if (this.isKeyPressed(3332)) {
                    playEffect(21);
                }
                MenuLayout.moveCursor(true);
                if (this.isKeyPressed(49184)) {
                    playEffect(20);
                    // Each id from pauseMenuItems leads to one outcome. 0x6B goes to state 17, 0x4F to
                    // 13 and 0x50 to 16. 0x6C, 0x47 and 0x54 open confirmations 41, 109 and 39,
                    // whose answers are handled in the messageAnswered branch.
                    if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x6B) {
                        GameWorld.fadeAction = 4;
                        GameWorld.transitionTarget = 17;
                    }
                    else if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x6C) {
                        GameWorld.fadeAction = 2;
                        loadQuestion(41, 0, true);
                    }
                    else if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x4F) {
                        GameWorld.fadeAction = 4;
                        GameWorld.transitionTarget = 13;
                    }
                    else if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x50) {
                        GameWorld.fadeAction = 4;
                        GameWorld.transitionTarget = 16;
                    }
                    else if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x47) {
                        GameWorld.fadeAction = 2;
                        loadQuestion(109, -1, true);
                    }
                    else if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x54) {
                        GameWorld.fadeAction = 2;
                        loadQuestion(39, 0, true);
                    }
                }
                else if (this.isKeyPressed(65536)) {
                    playEffect(19);
                    GameWorld.fadeAction = 4;
                    GameWorld.transitionTarget = 17;
                }
                this.updateFade(true);
            }
        }
        if (step == 2) {
            // needRedraw is set just before the check below, so this screen repaints on every
            // frame.
            GameWorld.needRedraw = true;
        }
        if (step == 2) {
            if (!GameWorld.needRedraw && !MathUtil.forceRedraw) {
                return;
            }
            if (GameWorld.sprites[1] != null) {
                GameWorld.sprites[1].drawImage(MathUtil.graphics, 0, 0, 0, 0);
            }
            // While a confirmation is open, the dialog is drawn over the background and the menu
            // is skipped. If menuHeight no longer equals 48 + messageHeight, the message slide restarts
            // so the frame opens to the new height.
            if (GameWorld.messageOpen) {
                if (GameWorld.menuHeight != 48 + GameWorld.messageHeight) {
                    this.beginMessageSlide(GameWorld.messageHeight);
                }
                // The highlight index maps selectedIndex -1 to none, 1 to the left answer and anything
                // else to the right one; screenText is passed as the body text.
                drawDialog(320, 100, GameWorld.messageHeight, (GameWorld.selectedIndex == -1) ? -1 : ((GameWorld.selectedIndex == 1) ? 0 : 1), true, GameWorld.screenText);
                return;
            }
            // The menu table is drawn only while nextState is -1.
            if (GameWorld.nextState == -1) {
                drawMenuLayer(-100);
                MenuLayout.drawTable(6);
            }
        }
    }

  /**
   * Scrolling text screen built from label 151, with the MIDlet-Version property filled in through
   * formatString. Phase 1 moves the text up by scrollSpeed pixels each frame: 8 while key mask 2304
   * or scrollDragged is held, 4 otherwise. Key 65536 leaves to state 8 after resetting particles.
   */
  private static void runCreditsScreen(int step) throws Exception {
	  if (step == 0) {
	      setSoftKeys(2, -1, false);
	      GameWorld.screenText = getLabel(151);
	      GameWorld.screenText = MathUtil.formatString(GameWorld.screenText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
	      // textLines[0] is multiplied by the line pitch in phase 1 to get the scroll limit.
	      GameWorld.textLines = GameWorld.sprites[5].layoutText(GameWorld.screenText, MathUtil.screenWidth() - 20, 0);
	      GameWorld.transitionFrame = MathUtil.screenHeight() - 32;
	      GameWorld.scrollSpeed = 4;
	  }
	  if (step == 4) {
	      clearKeyState();
	      GameWorld.scrollSpeed = 4;
	  }
	  if (step == 1) {
	      GameWorld.needRedraw = true;
	      if (isKeyPressed(65536)) {
	          playEffect(19);
	          resetParticles();
	          queueState(8);
	      }
	      else if (isKeyDown(2304) || GameWorld.scrollDragged) {
	          GameWorld.scrollSpeed = 8;
	      }
	      else {
	          GameWorld.scrollSpeed = 4;
	      }
	      // Pitch of one text line: spacing plus height plus one pixel.
	      final int linePitch = GameWorld.sprites[5].lineSpacing + GameWorld.sprites[5].lineHeight + 1;
	      // The text keeps scrolling while its top is above the limit 360 - pitch * textLines[0]
	      // - 230, then jumps back to screenHeight - 32. With a pitch of 20 and textLines[0] of
	      // 10, the limit is 360 - 200 - 230 = -70, so the text restarts once its top reaches -70
	      // or less.
	      if (GameWorld.transitionFrame > 360 - linePitch * GameWorld.textLines[0] - 230) {
	          GameWorld.transitionFrame -= GameWorld.scrollSpeed;
	      }
	      else {
	          GameWorld.transitionFrame = MathUtil.screenHeight() - 32;
	      }
	  }
	  if (step == 2) {
	      drawMenuBackground();
	      MenuLayout.drawTextUpper(82, 4, 1, 0, 0);
	      // Drawing lays the text out again at 620 pixels wide, and phase 1 reads the textLines
	      // produced here.
	      GameWorld.textLines = GameWorld.sprites[5].layoutText(GameWorld.screenText, 620, 0);
	      GameWorld.sprites[5].setStyle(0);
	      GameWorld.sprites[5].drawLayoutText(MathUtil.graphics, GameWorld.screenText, GameWorld.textLines, 320, GameWorld.transitionFrame, 0, 999, 17);
	      // The background and heading are drawn a second time with the clip limited to the top 70
	      // rows, covering text that has scrolled under the heading. The clip is then restored to
	      // the full 640x360.
	      MathUtil.setClip(0, 0, 640, 70);
	      drawMenuBackground();
	      MenuLayout.drawTextUpper(82, 4, 1, 0, 0);
	      MathUtil.setClip(0, 0, 640, 360);
	      // The rain is drawn with the current scroll speed, and fillRectAlpha covers the band
	      // from row 270 down to the bottom.
	      drawRain(MathUtil.graphics, 0xAAAAAAAA, GameWorld.scrollSpeed);
	      MathUtil.fillRectAlpha(0, 270, 640, 90, -15448996, 0, 16);
	  }
	  if (step == 3) {
	      resetParticles();
	  }
}
  
  /**
   * In-game screen. Phase 0 starts the level music when previousState is 4 or golden mode is on, then
   * clears golden mode so it applies to one entry only. Phase 1 runs the menu update, opens state
   * 12 on key 32768 or a forced redraw, and handles the companion's key action. Phase 2 draws
   * the world and then the overlay UI.
   */
  private void runGameScreen(int step) throws Exception {
      if (step == 0) {
          this.setSoftKeys(-3, -2, false);
          initScoreEffects();
          GameWorld.loadingPhase = 3;
          if (GameWorld.previousState == 4 || GameWorld.goldenMode) {
              playLevelSound(GameWorld.currentLevel);
              clearTypewriter();
          }
          if ( GameWorld.goldenMode) {
             GameWorld.goldenMode = false;
          }
          // continueLevel records the level this screen was entered with, and the HUD flags are reset
          // so each entry starts with touchOverlayOn set and no icon.
          GameWorld.continueLevel = GameWorld.currentLevel;
          MenuLayout.savedCursors[0] = 0;
          
          GameWorld.touchOverlayOn = true;
          GameWorld.takedownPrompt = false;
          GameWorld.padForceDrawn = false;
          GameWorld.bonusShown = false;
          GameWorld.iconType = -1;
      }
      if (step == 1) {
          this.updateGameplay();
          if (this.isKeyPressed(32768) || MathUtil.forceRedraw) {
             playEffect(20);
              MathUtil.clearForceRedraw();
              this.queueState(12);
          }
          // The key action needs all of these: the companion is of type 0, is not in state 4, and
          // has no track or a repeating one; no dialog is open; softKeyIcon exists; and the unit
          // awaits an order.
          if (this.isKeyPressed(65536) && GameWorld.companion != null && GameWorld.companion.isCompanion() && GameWorld.companion.state != 4 && (GameWorld.companion.track == null || GameWorld.companion.track.suspended) && GameWorld.activeDialog == null && GameWorld.softKeyIcon != null && GameWorld.companion.awaitingOrder) {
              if (GameWorld.companion.awaitingOrder) {
                  // A sortie starts only when the unit is not already on one and nothing is
                  // pending. Any active track is deactivated before it is dropped, then the unit
                  // becomes type 0, stops engaging, and softKeyIcon switches to animation 23.
                  if (!GameWorld.companion.sortie && GameWorld.companion.pendingMove == null) {
                      if (GameWorld.companion.track != null) {
                          GameWorld.companion.track.stop();
                          GameWorld.companion.track = null;
                      }
                      GameWorld.companion.sortie = true;
                      GameWorld.companion.pendingMove = null;
                      GameWorld.companion.state = 0;
                      GameWorld.companion.engaging = false;
                      GameWorld.softKeyIcon.setAnim(23, 1);
                  }
              }
              else if (GameWorld.companion.track == null && !GameWorld.companion.sortie) {
                  GameWorld.companion.engaging = !GameWorld.companion.engaging;
                  GameWorld.companion.chaseTarget = null;
                  if (GameWorld.companion.engaging) {
                      GameWorld.softKeyIcon.setAnim(27, 1);
                  }
                  else {
                      GameWorld.softKeyIcon.setAnim(22, 1);
                  }
              }
          }
          // Without a main track, levelResults[0] gains MathUtil.percentOf(MathUtil.frameTime,
          // 100) each frame.
          if (GameWorld.mainTrack == null) {
              GameWorld.levelResults[0] += MathUtil.percentOf(MathUtil.frameTime, 100);
          }
      }
      if (step == 2) {
          this.drawGame();
          this.drawOverlayUi();
      }
  }

    /**
     * Resets the slide state to a closed frame of height 60. It sets selectedGroup from currentLevel,
     * checking the higher threshold first: if rows 2 and 1 start at 10 and 5, level 12 gives 2,
     * level 7 gives 1 and level 3 gives 0. levelSelectPhase is set to groupPhase, so the next
     * runLevelSelect draw rebuilds its off-screen buffer.
     */
    private static void resetLevelSelect() {
        GameWorld.dialogTimer = 0;
        GameWorld.animPhase = 0;
        GameWorld.menuHeight = 60;
        GameWorld.selectedGroup = 0;
        if (GameWorld.currentLevel >= GameWorld.levelGroups[2][0]) {
            GameWorld.selectedGroup = 2;
        }
        else if (GameWorld.currentLevel >= GameWorld.levelGroups[1][0]) {
            GameWorld.selectedGroup = 1;
        }
        GameWorld.levelSelectPhase = GameWorld.groupPhase;
    }

  /**
   * Starts a menu slide with animType 0, for which drawDialog draws nothing.
   */
  private void beginMenuSlide(int numItems) {
      beginMenuSlideAt(numItems, 0);
  }

  /**
   * Menu frames are 60 pixels plus 20 per item, so 2 items give 100 and 5 give 160. The timer
   * restarts the opening from zero.
   */
  private static void beginMenuSlideAt(int numItems, int animType) {
      GameWorld.menuHeight = 60 + numItems * 20;
      GameWorld.animPhase = animType;
      GameWorld.dialogTimer = 0;
  }

  /**
   * Starts a message slide with animType 2, which drawDialog turns into the opening animation.
   */
  private void beginMessageSlide(int extraHeight) {
      beginMessageSlideAt(extraHeight, 2);
  }

  /**
   * Message frames are 48 pixels plus extraHeight; runPauseMenu compares menuHeight with the
   * same sum to notice a height change.
   */
  private static void beginMessageSlideAt(int extraHeight, int animType) {
      GameWorld.menuHeight = 48 + extraHeight;
      GameWorld.animPhase = animType;
      GameWorld.dialogTimer = 0;
  }

  /**
   * Draws the confirmation frame from sprites[10] frames 6 (top), 7 (bottom) and 8 (filler rows),
   * and returns true only once the frame is fully open. animPhase 0 and 1 draw nothing and return
   * false. Phase 2 draws the opening and advances dialogTimer; phases 3 and 4 draw the full frame,
   * corners, highlight, body text and the two answer labels.
   */
  private static boolean drawDialog(int drawX, int drawY, int height, int highlightIndex, boolean animated, String bodyText) {
      // halfHeight is height / 4 with integer division: height 30 gives 7, height 3 gives 0.
      final int halfHeight = height / 2 / 2;
      // In currentState 12, dialogs 41, 109 and 39 move 10 pixels left and 26 up. Elsewhere, dialogs
      // 39 and 42 move 10 left and 80 up.
      if (GameWorld.currentState == 12) {
          if (GameWorld.messageLabel == 41 || GameWorld.messageLabel == 109 || GameWorld.messageLabel == 39) {
              drawX -= 10;
              drawY -= 26;
          }
      }
      else if (GameWorld.messageLabel == 39 || GameWorld.messageLabel == 42) {
          drawX -= 10;
          drawY -= 80;
      }
      else if (GameWorld.messageLabel == 100) {
          drawX += 0;
      }
      switch (GameWorld.animPhase) {
          case 0: {
              break;
          }
          case 1: {
              break;
          }
          case 2: {
              // openGap is the distance still to open on each side. The top and bottom pieces start openGap
              // pixels inward, and filler rows are added in 2-pixel steps on both sides of the
              // center. With halfHeight 7, the first call draws openGap = 14 and moves dialogTimer to
              // 4; the second draws openGap = 6 and moves it to 8, which reaches 7, so the full frame
              // is drawn from the third call.
              final int openGap = (halfHeight - GameWorld.dialogTimer) * 2;
              GameWorld.sprites[10].drawFrame(MathUtil.graphics, 6, 0, drawX, drawY + openGap, 0);
              if (openGap > 0) {
                  GameWorld.sprites[10].drawFrame(MathUtil.graphics, 8, 0, drawX, drawY + 24 + openGap, 0);
              }
              GameWorld.sprites[10].drawFrame(MathUtil.graphics, 7, 0, drawX, drawY + GameWorld.menuHeight - 24 - openGap, 0);
              // Row i is drawn above the center and, except for i = 0, mirrored below it.
              for (int i = 0; i < GameWorld.dialogTimer; ++i) {
                  GameWorld.sprites[10].drawFrame(MathUtil.graphics, 8, 0, drawX, drawY + 24 + (halfHeight - i) * 2, 0);
                  if (i != 0) {
                      GameWorld.sprites[10].drawFrame(MathUtil.graphics, 8, 0, drawX, drawY + 24 + (halfHeight + i) * 2, 0);
                  }
              }
              GameWorld.dialogTimer += 4;
              if (GameWorld.dialogTimer >= halfHeight) {
                  GameWorld.animPhase = 3;
                  break;
              }
              break;
          }
          case 3:
          case 4: {
              if (GameWorld.answerHighlight != null) {
                  GameWorld.answerHighlight.advance(MathUtil.frameTime);
              }
              GameWorld.sprites[10].drawFrame(MathUtil.graphics, 6, 0, drawX, drawY - 0, 0);
              // The bottom piece moves up one pixel for dialogs 28, 39, 109 and 41 and down one
              // pixel for 42; dialog 100 and all others use the plain position.
              if (GameWorld.messageLabel == 28 || GameWorld.messageLabel == 39 || GameWorld.messageLabel == 109 || GameWorld.messageLabel == 41) {
                  GameWorld.sprites[10].drawFrame(MathUtil.graphics, 7, 0, drawX, drawY + GameWorld.menuHeight - 24 - 1, 0);
              }
              else if (GameWorld.messageLabel == 42) {
                  GameWorld.sprites[10].drawFrame(MathUtil.graphics, 7, 0, drawX, drawY + GameWorld.menuHeight - 24 + 1, 0);
              }
              else if (GameWorld.messageLabel == 100) {
                  GameWorld.sprites[10].drawFrame(MathUtil.graphics, 7, 0, drawX, drawY + GameWorld.menuHeight - 24 + 0, 0);
              }
              else {
                  GameWorld.sprites[10].drawFrame(MathUtil.graphics, 7, 0, drawX, drawY + GameWorld.menuHeight - 24, 0);
              }
              // halfHeight filler rows are mirrored around the center, one more row sits right
              // under the top piece, and when height is odd a last row is added at the bottom.
              for (int i = 0; i < halfHeight; ++i) {
                  GameWorld.sprites[10].drawFrame(MathUtil.graphics, 8, 0, drawX, drawY + 24 + (halfHeight - i) * 2, 0);
                  if (i != 0) {
                      GameWorld.sprites[10].drawFrame(MathUtil.graphics, 8, 0, drawX, drawY + 24 + (halfHeight + i) * 2, 0);
                  }
              }
              GameWorld.sprites[10].drawFrame(MathUtil.graphics, 8, 0, drawX, drawY + 24, 0);
              if (height % 2 > 0) {
                  GameWorld.sprites[10].drawFrame(MathUtil.graphics, 8, 0, drawX, drawY + 24 + 2 * halfHeight * 2 + 0, 0);
              }
              
              // Each corner id in the answerCornerRow row is drawn at y 240: the first at x 82, every
              // later one at x 558.
              for (int i = 0; i < GameWorld.answerFrames[GameWorld.answerCornerRow].length; ++i) {
                  GameWorld.sprites[10].drawFrame(MathUtil.graphics, GameWorld.answerFrames[GameWorld.answerCornerRow][i], 0, (i == 0) ? 82 : 558, 240, 0);
              }
              
              // With touch input, the highlight is a Sprite created lazily from sprites[10] and
              // kept in answerHighlight. It starts on animation 5 for the left answer or 3 for the right
              // and sits at x 0 or 640. It restarts on the answerFrames[answerHighlightRow] id whenever it
              // finishes or shows another frame. Without touch, the same frame is drawn only while
              // touchInput.isBlinkPhase() is true.
              if (highlightIndex != -1 && animated) {
                  if (TouchInputHandler.regionPressed) {
                      if (GameWorld.answerHighlight == null) {
                          GameWorld.answerHighlight = new Sprite(GameWorld.sprites[10], 0, 0);
                          GameWorld.answerHighlight.setAnim((highlightIndex == 0) ? 5 : 3, -1);
                      }
                      GameWorld.answerHighlight.setPosition((highlightIndex == 0) ? 0 : 640, 240);
                      GameWorld.answerHighlight.paint();
                      if (GameWorld.answerHighlight.isFinished() || GameWorld.answerHighlight.anim != GameWorld.answerFrames[GameWorld.answerHighlightRow][highlightIndex]) {
                          GameWorld.answerHighlight.setAnim(GameWorld.answerFrames[GameWorld.answerHighlightRow][highlightIndex], -1);
                      }
                  }
                  else if (GameWorld.touchInput.isBlinkPhase()) {
                      GameWorld.sprites[10].drawFrame(MathUtil.graphics, GameWorld.answerFrames[GameWorld.answerHighlightRow][highlightIndex], 0, (highlightIndex == 0) ? 0 : 640, 240, 0);
                  }
              }
              
              GameWorld.sprites[6].setStyle(0);
              GameWorld.textLines = GameWorld.sprites[6].layoutText(bodyText, 280, 0);
              // The body text is drawn at x 320 and y drawY + menuHeight / 2. Labels 6 and 7 then
              // mark the two answers, each in style 4 when selectedIndex selects it.
              GameWorld.sprites[6].drawLayoutText(MathUtil.graphics, bodyText, GameWorld.textLines, 320, drawY + (GameWorld.menuHeight >> 1), 0, 100, 3);
              GameWorld.sprites[6].setStyle((GameWorld.selectedIndex == 1) ? 4 : 0);
              GameWorld.sprites[6].drawString(MathUtil.graphics, GameWorld.getLabel(6), 106, 258, 6);
              GameWorld.sprites[6].setStyle((GameWorld.selectedIndex == 0) ? 4 : 0);
              GameWorld.sprites[6].drawString(MathUtil.graphics, GameWorld.getLabel(7), 534, 258, 10);
              // Phase 4 marks the frame as already open, so later calls skip the opening.
              GameWorld.animPhase = 4;
              return true;
          }
      }
      return false;
  }
  /**
   * Bit 9 of the clock has value 512 and flips every 512 ms, so this is true for 512 ms and false
   * for the next 512 ms.
   */
  private static boolean isBlinkOn() {
	      if ((System.currentTimeMillis() & 512L) != 0x0L) {
	          return true;
	      }
	      return false;
	  }
  
  /**
   * Confirmation screen for label 28. Phase 0 opens it with messageOpen set and a message slide of
   * height 48 + messageHeight. Phase 4 resets the highlight to the left answer. Phase 1 applies an answer
   * when messageLabel is 28 and leaves to state 6 on key mask 16416. Phase 3 releases slot 0.
   */
  private void runSoundQuestion(final int step) throws Exception {
      if (step == 0) {
          this.setSoftKeys(-1, -1, false);
          loadQuestion(28, 1, false);
          GameWorld.messageOpen = true;
          GameWorld.fadeDirection = 1;
          GameWorld.fadeTime = 0L;
          this.beginMessageSlide(GameWorld.messageHeight);
      }
      if (step == 1) {
          if (GameWorld.messageAnswered) {
              GameWorld.messageAnswered = false;
              // Answering 28 sets soundOn from the answer, and the left answer also calls
              // requestSound(0, 0), as the on choice for editedSetting 1 does in runSettingScreen.
              if (GameWorld.messageLabel == 28) {
                  if (GameWorld.selectedIndex == 1) {
                      GameWorld.soundOn = true;
                      GameWorld.requestSound(0, 0);
                  }
                  else {
                      GameWorld.soundOn = false;
                  }
              }
          }
          // This check runs every frame, whether or not an answer was just handled.
          if (this.isKeyPressed(16416)) {
              this.queueState(6);
          }
      }
      if (step == 3) {
          MenuLayout.releaseSprite(0);
      }
      if (step == 4) {
          GameWorld.selectedIndex = 1;
      }
      // With messageOpen false, slot 0 replaces the background and text 38 blinks through isBlinkOn
      // instead of the dialog.
      if (step == 2) {
          if (GameWorld.messageOpen) {
              this.drawMenuBackground();
          }
          else {
              MenuLayout.drawSpriteAt(0, 0, 0, 0);
          }
          if (GameWorld.messageOpen) {
              drawDialog(320, 123, GameWorld.messageHeight, (GameWorld.selectedIndex == -1) ? -1 : ((GameWorld.selectedIndex == 1) ? 0 : 1), true, this.getLabel(28));
          }
          else if (isBlinkOn()) {
              MenuLayout.drawTextById(38, 0, 1, 0, 0);
          }
      }
  }
  /**
   * Chooses which on/off setting to edit. Item 29 sets editedSetting 1 and item 98 sets editedSetting 2, both
   * moving on to state 14; backing out goes to state 12. Phase 3 keeps the cursor in
   * savedCursors[2].
   */
  private void runPauseOptionsMenu(final int step) throws Exception {
      if (step == 0) {
          this.setSoftKeys(2, 0, false);
          GameWorld.fadeDirection = 1;
          GameWorld.fadeTime = 0L;
          GameWorld.needRedraw = true;
          // The last three entries of optionItems are left out, and items 97, 57 and 82 are removed
          // before the slide height is taken from the remaining count.
          MenuLayout.setItems(2, GameWorld.optionItems, GameWorld.optionItems.length - 3);
          MenuLayout.enterEntry(2, 5, 0);
          MenuLayout.removeItem(97, true);
          MenuLayout.removeItem(57, true);
          MenuLayout.removeItem(82, true);
          this.beginMenuSlide(MenuLayout.itemCount);
          MenuLayout.cursor = 0;
      }
      if (step == 3) {
          MenuLayout.savedCursors[2] = MenuLayout.cursor;
      }
      if (step == 1) {
          if (this.isKeyPressed(3332)) {
              playEffect(21);
          }
          MenuLayout.moveCursorDefault();
          if (this.isKeyPressed(49184)) {
              playEffect(20);
              if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x1D) {
                  GameWorld.fadeAction = 4;
                  GameWorld.transitionTarget = 14;
                  GameWorld.editedSetting = 1;
              }
              else if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x62) {
                  GameWorld.fadeAction = 4;
                  GameWorld.transitionTarget = 14;
                  GameWorld.editedSetting = 2;
              }
          }
          else if (this.isKeyPressed(65536)) {
              playEffect(19);
              GameWorld.fadeAction = 4;
              GameWorld.transitionTarget = 12;
          }
          this.updateFade(true);
      }
      if (step == 2) {
          if (!GameWorld.needRedraw && !MathUtil.forceRedraw) {
              return;
          }
          if (GameWorld.sprites[1] != null) {
              GameWorld.sprites[1].drawImage(MathUtil.graphics, 0, 0, 0, 0);
          }
          GameWorld.sprites[6].setStyle(0);
          MenuLayout.drawTextById(79, 4, 1, 0, 0);
          MenuLayout.drawTable(5);
      }
  }
    
  /**
   * Same on/off editor as runSettingScreen, but it returns to state 13, and turning setting 1 on
   * only sets soundOn without calling requestSound; setting 2 still vibrates for 300 ms.
   */
  private void runPauseSettingScreen(final int step) throws Exception {
	  if (step == 0) {
	      this.setSoftKeys(2, 0, false);
	      GameWorld.fadeDirection = 1;
	      GameWorld.fadeTime = 0L;
	      GameWorld.needRedraw = true;
	      MenuLayout.setItems(-1, GameWorld.onOffItems, GameWorld.onOffItems.length);
	      MenuLayout.enterEntry(-1, 5, 0);
	      this.beginMenuSlide(MenuLayout.itemCount);
	      switch (GameWorld.editedSetting) {
	          case 1: {
	              if (GameWorld.soundOn) {
	                  MenuLayout.cursor = 0;
	              }
	              else {
	                  MenuLayout.cursor = 1;
	              }
	              break;
	          }
	          case 2: {
	              if (GameWorld.vibrationOn) {
	                  MenuLayout.cursor = 0;
	              }
	              else {
	                  MenuLayout.cursor = 1;
	                  break;
	              }
	              break;
	          }
	      }
	  }
	  if (step == 1) {
	      if (this.isKeyPressed(3332)) {
	          playEffect(21);
	      }
	      MenuLayout.moveCursorDefault();
	      if (this.isKeyPressed(49184)) {
	          if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x22) {
	              switch (GameWorld.editedSetting) {
	                  case 1: {
	                      GameWorld.soundOn = true;
	                      break;
	                  }
	                  case 2: {
	                      GameWorld.vibrationOn = true;
	                      vibrate(300);
	                      break;
	                  }
	              }
	          }
	          else if ((MenuLayout.items[MenuLayout.cursor] & 0xFFFFFFF) == 0x23) {
	              switch (GameWorld.editedSetting) {
	                  case 1: {
	                      GameWorld.stopFirstSound();
	                      GameWorld.soundOn = false;
	                      break;
	                  }
	                  case 2: {
	                      GameWorld.vibrationOn = false;
	                      break;
	                  }
	              }
	          }
	          playEffect(20);
	          this.writeSaveSection(1);
	          GameWorld.fadeAction = 4;
	          GameWorld.transitionTarget = 13;
	      }
	      else if (this.isKeyPressed(65536)) {
	          playEffect(19);
	          GameWorld.fadeAction = 4;
	          GameWorld.transitionTarget = 13;
	      }
	      this.updateFade(true);
	  }
	  if (step == 2) {
	      if (!GameWorld.needRedraw && !MathUtil.forceRedraw) {
	          return;
	      }
	      this.drawMenuBackground();
	      GameWorld.sprites[6].setStyle(0);
	      switch (GameWorld.editedSetting) {
	          case 1: {
	              MenuLayout.drawTextById(29, 4, 1, 0, 0);
	              break;
	          }
	          case 2: {
	              MenuLayout.drawTextById(98, 4, 1, 0, 0);
	              break;
	          }
	      }
	      MenuLayout.drawTable(5);
	  }
	}
  
  /**
   * Level-select screen that draws through the off-screen mapImage. Phase 0 records currentLevel in
   * levelOnEntry, resets the layout and creates the 640x360 buffer, and phase 3 drops it. Phase 1
   * clears a pending exit request and calls handleLevelSelectInput each frame.
   */
  private void runLevelSelect(int step) throws Exception {
      if (step == 0) {
          this.setSoftKeys(2, 0, false);
          GameWorld.levelOnEntry = GameWorld.currentLevel;
          GameWorld.fadeDirection = 1;
          GameWorld.fadeTime = 0L;
          GameWorld.needRedraw = true;
          resetLevelSelect();
          GameWorld.mapImage = Image.createImage(640, 360);
          GameWorld.mapGraphics = GameWorld.mapImage.getGraphics();
      }
      if (step == 3) {
          GameWorld.mapImage = null;
          GameWorld.mapGraphics = null;
      }
      if (step == 1) {
          if (GameWorld.messageAnswered) {
              GameWorld.messageAnswered = false;
              GameWorld.fadeTime = 0L;
              GameWorld.fadeDirection = 1;
          }
          this.handleLevelSelectInput();
      }
      if (step == 2) {
          if (GameWorld.needRedraw || MathUtil.forceRedraw) {
              // While levelSelectPhase equals groupPhase, the map is rebuilt into the buffer and then shown.
              // Otherwise the cached buffer is shown and drawLevelPanel draws over it on the
              // real screen.
              if (GameWorld.levelSelectPhase == GameWorld.groupPhase) {
                  // Render into the off-screen buffer, then blit it to the real screen
                  final Graphics screen = MathUtil.graphics;
                  MathUtil.graphics = GameWorld.mapGraphics;
                  MenuLayout.drawSpriteAt(3, 0, 0, 0);
                  drawLevelMap();
                  this.drawMenuOverlay();
                  // The real Graphics is put back before the blit; otherwise later drawing would
                  // keep going into the buffer.
                  MathUtil.graphics = screen;
                  MathUtil.graphics.drawImage(GameWorld.mapImage, 0, 0, 0);
                  return;
              }
              MathUtil.graphics.drawImage(GameWorld.mapImage, 0, 0, 0);
              this.drawLevelPanel();
              this.drawMenuOverlay();
          }
      }

  }

    /**
     * Returns the first level index in group whose unlockedFlags entry is set, scanning in row
     * order, or -1 when none is. For example, row {3, 4, 5} with only 4 and 5 unlocked gives 4.
     */
    private static int firstUnlockedLevel(final int group) {
        for (int i = 0; i < GameWorld.levelGroups[group].length; ++i) {
            if (GameWorld.unlockedFlags[GameWorld.levelGroups[group][i]]) {
                return GameWorld.levelGroups[group][i];
            }
        }
        return -1;
    }

    /**
     * Counts how many of the group's level indices are unlocked; an index that appears twice in the
     * row is counted each time.
     */
    private static int countUnlocked(final int group) {
        int count = 0;
        for (int i = 0; i < GameWorld.levelGroups[group].length; ++i) {
            if (GameWorld.unlockedFlags[GameWorld.levelGroups[group][i]]) {
                ++count;
            }
        }
        return count;
    }

	/**
	 * GameWorld holds the game's shared state in static fields and runs three jobs over it: the
	 * level-select screen, loading and releasing level data, and the camera. In level select,
	 * handleLevelSelectInput moves selectedGroup, panelScroll and currentLevel across the groups in
	 * levelGroups, and drawLevelMap and drawLevelPanel draw from those same fields. Level loading
	 * must follow a set order: initGameData allocates layoutMetrics, loadLayerTilesets builds layerTilesets,
	 * and setupLevelLayers uses both to set up three Sprite layers and fill layoutMetrics. releaseAll
	 * and releaseSprites null these again. Each frame, updateCamera moves cameraX and cameraY for the
	 * current cameraMode, clamps them to the level bounds and publishes the visible rectangles in
	 * viewRect and activeRect.
	 */


	private void handleLevelSelectInput() {
		// groupPhase is group selection and panelPhase is the level panel. The panel accepts input only
		// once animPhase reaches 3, which happens when its opening animation ends.
		if (levelSelectPhase == groupPhase) {
			if (isKeyPressed(6416)) {
				playEffect(21);

				if (selectedGroup > 0) {
					selectedGroup--;
				} else {
					selectedGroup = levelGroups.length - 1;
				}

				while (unlockedLevels <= levelGroups[selectedGroup][0]) {
					selectedGroup--;
				}

				currentLevel = firstUnlockedLevel(selectedGroup);
			}

			if (isKeyPressed(9284)) {
				playEffect(21);

				// Moves forward only while unlockedLevels exceeds the group's last index plus
				// one, otherwise wraps to group 0. For example, with a last index of 5 and
				// unlockedLevels 8, 6 < 8, so the selection advances.
				if (levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1] + 1 < unlockedLevels) {
					selectedGroup++;
				} else {
					selectedGroup = 0;
				}

				currentLevel = firstUnlockedLevel(selectedGroup);
			}

			if (isKeyPressed(49184)) {
				playEffect(20);
				// Opens the panel in animPhase 2 with dialogTimer 0, so drawLevelPanel starts the
				// opening animation from its closed state.
				levelSelectPhase = panelPhase;
				animPhase = 2;
				dialogTimer = 0;
				menuHeight = 48;

				// Keeps currentLevel inside the chosen group, so the panel always highlights one
				// of its rows.
				if (currentLevel < levelGroups[selectedGroup][0] || currentLevel > levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
					currentLevel = firstUnlockedLevel(selectedGroup);
				}
			}

			if (isKeyPressed(65536)) {
				playEffect(19);
				queueState(6);
				// Leaving restores the level that was selected before browsing, which is kept in
				// levelOnEntry.
				currentLevel = levelOnEntry;
			}
		} else if (levelSelectPhase == panelPhase && animPhase == 3) {
			if (isKeyPressed(1028)) {
				playEffect(21);
				panelScroll = panelScroll > 0 ? panelScroll - 1 : 0;
			}

			if (isKeyPressed(2304)) {
				playEffect(21);
				// Uses the same limit that drawLevelPanel uses to decide whether to show the down
				// arrow, so the arrow is visible exactly when this step can move.
				panelScroll = panelScroll < levelGroups[selectedGroup].length / 2 && countUnlocked(selectedGroup) > panelScroll + 2 ? panelScroll + 1 : panelScroll;
			}

			if (isKeyPressed(49184)) {
				playEffect(20);
				transitionTarget = 17;
				loadingPhase = 1;
				queueState(4);
			}

			if (isKeyPressed(65536)) {
				playEffect(19);
				levelSelectPhase = groupPhase;
				currentLevel = levelOnEntry;
				// Scans groups from last to first for the one whose first index is at or below
				// currentLevel; the scan stops at group 0, which holds every level below group 1.
				int i = levelGroups.length - 1;

				// Select the group that holds the current level
				while (true) {
					if (i <= 0) {
						break;
					}

					if (currentLevel >= levelGroups[i][0]) {
						break;
					}

					i--;
				}

				selectedGroup = i;
			}
		}
	}

	private static void drawLevelMap() {
		int groupIndex = 0;

		// A group gets style 7 if any of its levels is unlocked and style 12 if none is. The
		// selected group is then overwritten with style 11.
		while (groupIndex < levelGroups.length) {
			int levelIndex = 0;

			while (true) {
				if (levelIndex >= levelGroups[groupIndex].length) {
					break;
				}

				if (unlockedFlags[levelGroups[groupIndex][levelIndex]]) {
					MenuLayout.setAnimation(7, groupIndex + 1, 7);

					break;
				}

				MenuLayout.setAnimation(7, groupIndex + 1, 12);
				levelIndex++;
			}

			if (groupIndex == selectedGroup) {
				MenuLayout.setAnimation(7, groupIndex + 1, 11);
			}

			groupIndex++;
		}

		// Group entries occupy table indices 1 to levelGroups.length, so the selected group's
		// marker entry sits that many positions after its group entry.
		int markerEntry = selectedGroup + 1 + levelGroups.length;
        // The animation switch is set to 0 only during drawTable so the marker entry gets a position,
        // then reset to -1. Its centre and size are read afterwards.
        MenuLayout.setAnimationSwitch(7, markerEntry, 0);
        MenuLayout.drawTable(7);
        MenuLayout.setAnimationSwitch(7, markerEntry, -1);
		int markerX = MenuLayout.entryX(7, markerEntry);
		int markerY = MenuLayout.entryY(7, markerEntry);
		int markerWidth = MenuLayout.frameWidthOf(7, markerEntry);
		int markerHeight = MenuLayout.frameHeightOf(7, markerEntry);
		setColor(0xff0000);
		// Cross-hair lines through the selected entry
		drawLine(MathUtil.graphics, markerX, 0, markerX, markerY - markerHeight / 2);
		drawLine(MathUtil.graphics, markerX, markerY + markerHeight / 2, markerX, 360);
		drawLine(MathUtil.graphics, 0, markerY, markerX - markerWidth / 2 - 0, markerY);
		drawLine(MathUtil.graphics, markerX + markerWidth / 2 + 0, markerY, 640, markerY);
        // The last argument is 0 or 1 depending on whether unlockedLevels is past the first
        // level index of group 0.
        MenuLayout.drawText(getLabel(308 + selectedGroup).toUpperCase(), 7, 7, 0, 0, levelGroups[0][0] < unlockedLevels ? 0 : 1);
	}

	private void drawLevelPanel() {
		// rowSpacing is the spacing between rows and firstRowOffset the offset of the first row.
		// bodyHeight is the body height: room for two rows plus 10 px.
		int rowSpacing = MenuLayout.getEntryYRaw(9, 3) - MenuLayout.getEntryYRaw(9, 2);
		int firstRowOffset = MenuLayout.getEntryYRaw(9, 2) - MenuLayout.getEntryYRaw(9, 1);
		int bodyHeight = 0 + firstRowOffset + rowSpacing * 2 + 10;
		// topHeight, bottomHeight and stripHeight are the heights of the top frame (9), bottom
		// frame (10) and middle strip (11). halfStrips is half the number of strips that fill the body.
		int topHeight = sprites[10].frameHeight(sprites[10].frameIndex(9, 0));
		int bottomHeight = sprites[10].frameHeight(sprites[10].frameIndex(10, 0));
		int stripHeight = sprites[10].frameHeight(sprites[10].frameIndex(11, 0));
		menuHeight = topHeight + bottomHeight;
		int halfStrips = bodyHeight / stripHeight / 2;
		int panelLeft = 640 - sprites[10].frameWidth(sprites[10].frameIndex(11, 0)) >> 1;
		// Centres the whole panel, frames included, vertically on the 360 px screen.
		int panelTop = 0 + (360 - bodyHeight - topHeight - bottomHeight) / 2;

		switch (animPhase) {
		case 2:
			// Panel opening animation
			int gap = (halfStrips - dialogTimer) * stripHeight;
			sprites[10].drawFrame(MathUtil.graphics, 9, 0, panelLeft, panelTop + gap, 0);

			if (gap > 0) {
				sprites[10].drawFrame(MathUtil.graphics, 11, 0, panelLeft, panelTop + topHeight + gap, 0);
			}

			sprites[10].drawFrame(MathUtil.graphics, 10, 0, panelLeft, panelTop + menuHeight + bodyHeight - topHeight - gap, 0);
			int k2;

			for (k2 = 0; k2 < dialogTimer; k2++) {
				sprites[10].drawFrame(MathUtil.graphics, 11, 0, panelLeft, panelTop + topHeight + (halfStrips - k2) * stripHeight, 0);

				if (k2 != 0) {
					sprites[10].drawFrame(MathUtil.graphics, 11, 0, panelLeft, panelTop + topHeight + (halfStrips + k2) * stripHeight, 0);
				}
			}

			// Grows 32 strips per frame. Because halfStrips is normally smaller, the panel usually opens
			// on the first or second call.
			dialogTimer += 32;

			if (dialogTimer >= halfStrips) {
				animPhase = 3;

				return;
			}

			break;

		case 3:
		case 4:
			int tileHeight = sprites[10].frameHeight(sprites[10].frameIndex(16, 0));
			sprites[10].drawFrame(MathUtil.graphics, 9, 0, panelLeft, panelTop, 0);
			sprites[10].drawFrame(MathUtil.graphics, 10, 0, panelLeft, panelTop + menuHeight + bodyHeight - topHeight, 0);
			int tileCount = 0;
			k2 = 0;

			// Tiles the body with frame 16 as far as whole tiles fit, then fills the rest with
			// strips of frame 11.
			while (tileCount * tileHeight <= bodyHeight - tileHeight) {
				sprites[10].drawFrame(MathUtil.graphics, 16, 0, panelLeft, panelTop + topHeight + tileHeight * tileCount, 0);
				tileCount++;
			}

			k2 = tileCount * tileHeight;

			while (k2 < bodyHeight) {
				sprites[10].drawFrame(MathUtil.graphics, 11, 0, panelLeft, panelTop + topHeight + k2, 0);
				k2 += stripHeight;
			}

			int listTop = (360 - bodyHeight) / 2 + 10;
			int firstRowY = listTop + firstRowOffset;
			k2 = 0;

			// Two visible rows, scrolled by panelScroll
			while (k2 + panelScroll < 2 + panelScroll && k2 + panelScroll < levelGroups[selectedGroup].length) {
				String s = getLabel(46 + levelGroups[selectedGroup][k2 + panelScroll]);
				int textStyle;

				// The current level uses highlighted slot 4. Other rows use text style 0 when the
				// level is unlocked and 2 when it is locked.
				if (currentLevel == levelGroups[selectedGroup][k2 + panelScroll]) {
					MenuLayout.drawSpriteAt(9, 4, 0, firstRowY - MenuLayout.getEntryYRaw(9, 2) + k2 * rowSpacing);
					textStyle = 4;
				} else {
                    MenuLayout.drawRectAt(9, 2, 0, firstRowY - MenuLayout.getEntryYRaw(9, 2) + k2 * rowSpacing);

					if (unlockedFlags[levelGroups[selectedGroup][k2 + panelScroll]]) {
						textStyle = 0;
					} else {
						textStyle = 2;
					}
				}

	            MenuLayout.drawText(s, 9, 5, 0, firstRowY - MenuLayout.getEntryYRaw(9, 2) + k2 * rowSpacing, textStyle);
                // levelPaths holds two entries per level: the area pack at the even index and the
                // data pack at the odd index, which reloadTileCosts uses. The area index is
                // offset by the group's first level index.
                MenuLayout.drawSpriteFrame(9, 6, areaPackIndex(levelPaths[2 * (k2 + panelScroll + levelGroups[selectedGroup][0])]), 0, firstRowY - MenuLayout.getEntryYRaw(9, 2) + k2 * rowSpacing);
                MenuLayout.drawSpriteAt(9, 7, 0, firstRowY - MenuLayout.getEntryYRaw(9, 2) + k2 * rowSpacing);
                MenuLayout.drawSpriteAt(9, 8, 0, firstRowY - MenuLayout.getEntryYRaw(9, 2) + k2 * rowSpacing);
				k2++;
			}

			// The arrows share the visibility rules of handleLevelSelectInput. The pressed frames
			// (35, 37) are shown while touch buttons 2 or 8 are held.
			if (panelScroll > 0) {
				if (touchInput.isButtonPressed(TouchInputHandler.BTN_2)) {
					sprites[10].drawFrame(MathUtil.graphics, 35, 0, 570, 158, 0);
				} else {
					sprites[10].drawFrame(MathUtil.graphics, 34, 0, 570, 158, 0);
				}
			}

			if (panelScroll < levelGroups[selectedGroup].length / 2 && countUnlocked(selectedGroup) > panelScroll + 2) {
				if (touchInput.isButtonPressed(TouchInputHandler.BTN_8)) {
					sprites[10].drawFrame(MathUtil.graphics, 37, 0, 570, 228, 0);
				} else {
					sprites[10].drawFrame(MathUtil.graphics, 36, 0, 570, 228, 0);
				}
			}

		default:
			break;
		}
	}

	/**
	 * Maps the five area packs to 0–4. Any other string, null included, also maps to 0.
	 */
	private static int areaPackIndex(String label) {
		if ("/11".equals(label)) {
			return 0;
		} else if ("/12".equals(label)) {
			return 1;
		} else if ("/13".equals(label)) {
			return 2;
		} else if ("/14".equals(label)) {
			return 3;
		} else if ("/15".equals(label)) {
			return 4;
		}

		return 0;
	}

	GameWorld(Object midlet, Object data) {
		super(midlet, data);
		// The touch handler is created before resetStateMachine runs, so it exists before any state is
		// set up.
		touchInput = TouchInputHandler.getInstance(this);
		resetStateMachine();
	}

	/**
	 * Draws the frame first, then overlays cheatMessage in a black box a third of the screen wide
	 * and 40 px tall. The overlay stays for cheatMessageTimer frames and then clears the message.
	 */
	final void drawScreen() throws Exception {
		paintFrame();

		if (cheatMessage != null) {

			if (cheatMessageTimer <= 0) {
				cheatMessage = null;

				return;
			}

			cheatMessageTimer--;
			setColor(0xff000000);
			fillRect(0, 0, screenWidth() / 3, 40);
			sprites[5].setStyle(2);
			sprites[5].drawString(MathUtil.graphics, cheatMessage, 5, 5, 20);
		}
	}

	public final void tick() throws Exception {
		hintTicks++;
		updateFrame();
	}

	public final void hideNotify() {
		// The queue is moved to channel 0 before the superclass handles hiding, and message 5 is
		// dispatched afterwards.
		suspendSound(0);
		super.hideNotify();
		sendStateMessage(5);
	}

	public final void showNotify() {
		super.showNotify();
		sendStateMessage(4);
		scheduleResume(0);
		needRedraw = true;
		// Forces a full redraw and clears the selection after the canvas returns. In currentState 6 it
		// also sets menuMusicRestart and requests sound 0.
		selectedIndex = -1;

		switch (currentState) {
		case 6:
			menuMusicRestart = true;
			requestSound(0, 0);

		}
	}

	private static void initGameData() {
		if (layoutMetrics != null) {
			layoutMetrics = null;
		}

		if (levelScript != null) {
			levelScript = null;
		}

		// layoutMetrics must be allocated here before setupLevelLayers writes its 11 entries.
		layoutMetrics = new int[11];

		Sprite.setViewport(640, 360, 30, 30);
		// Camera mode 0 makes the next updateCamera call snap straight onto the player.
		setCameraMode(0);
		levelScript = MathUtil.readResource(0);
        parseTracks(MathUtil.readResource(1));
	}

	/**
	 * The event is five shorts: id, -1, two zeros, then value.
	 */
	private static void queueEvent(int id, int value) {
		short[] data = new short[5];
		data[0] = (short) id;
		data[1] = -1;
		data[4] = (short) value;
		Entity.create(id, data);
	}

	private static void setupLevelLayers() {
		// Level type 2 sets up layers 0 and 1 with Sprite.setup. Other types use setupWithMode.
		// Layer 2 uses setupWithMode only for type 1.
		if (isSpecialLevel(levelKinds[currentLevel])) {
			Sprite.setup(0, MathUtil.readResource(3), MathUtil.readResource(4), MathUtil.readResource(5), layerTilesets[0], true, 16, 0, 0);
            Sprite.setCamera(0, 0, 0);
			Sprite.setup(1, MathUtil.readResource(6), MathUtil.readResource(7), MathUtil.readResource(8), layerTilesets[1], false, 16, 0, 0);
            Sprite.setCamera(1, 0, 0);
			queueEvent(200, -5);
		} else {
			Sprite.setupWithMode(0, MathUtil.readResource(3), MathUtil.readResource(4), MathUtil.readResource(5), layerTilesets[0], 0, 16, 0, 0);
            Sprite.setCamera(0, 0, 0);
			Sprite.setupWithMode(1, MathUtil.readResource(6), MathUtil.readResource(7), MathUtil.readResource(8), layerTilesets[1], 0, 16, 0, 0);
            Sprite.setCamera(1, 0, 0);
			queueEvent(200, -5);
		}

		if (levelKinds[currentLevel] == 1) {
			Sprite.setupWithMode(2, MathUtil.readResource(9), MathUtil.readResource(10), MathUtil.readResource(11), layerTilesets[1], 0, 16, 0, 0);
		} else {
			Sprite.setup(2, MathUtil.readResource(9), MathUtil.readResource(10), MathUtil.readResource(11), layerTilesets[1], false, 16, 0, 0);
		}

        Sprite.setCamera(2, 0, 0);
		queueEvent(201, 50);
		// Indices 2/3 hold layer 1's pixel size and 5/6 hold layer 0's. Indices 0/1 count 30 px
		// tiles and 4 is their product. Indices 7–10 are the camera's min/max x and y. For
		// example, a 1920 px wide layer gives 64 columns and a maximum cameraX of 1280.
		layoutMetrics[2] = Sprite.layerWidth(1);
		layoutMetrics[3] = Sprite.layerHeight(1);
		layoutMetrics[5] = Sprite.layerWidth(0);
		layoutMetrics[6] = Sprite.layerHeight(0);
		layoutMetrics[0] = layoutMetrics[2] / 30;
		layoutMetrics[1] = layoutMetrics[3] / 30;
		layoutMetrics[4] = layoutMetrics[0] * layoutMetrics[1];
		layoutMetrics[7] = 0;
		layoutMetrics[9] = 0;
		layoutMetrics[8] = layoutMetrics[2] - 640;
		layoutMetrics[10] = layoutMetrics[3] - 360;
		tileCosts = MathUtil.readResource(2);
	}

	private static void loadLayerTilesets() {
		if (layerTilesets != null) {
			layerTilesets = null;
		}

		layerTilesets = new Animation[2];
		layerTilesets[0] = new Animation();
		layerTilesets[1] = new Animation();
		// The Animation objects created just above are replaced by createSprite's results.
		layerTilesets[0] = createSprite(0, 1, true, true);
		layerTilesets[1] = createSprite(1, 1, true, true);
	}

	private static void releaseAll() {
		// Game state is cleared before the gameSprites slots are released and before the layers are
		// released. Slots 0, 1, 7, 15, 18, 49, 51 and 53 stay loaded across levels.
		resetWorld();
		resetGameState(true);

		if (gameSprites != null) {
			for (int i = 0; i < 54; i++) {
				if (i != 1 && i != 0 && i != 49 && i != 18 && i != 15 && i != 53 && i != 7 && i != 51 && gameSprites[i] != null) {
					gameSprites[i].release();
					gameSprites[i] = null;
				}
			}
		}

		releaseSprites();
		MathUtil.collectGarbage();
	}

	private static void releaseSprites() {
		Sprite.release(0);
		Sprite.release(1);
		Sprite.release(2);
		tileCosts = null;
		// With layoutMetrics null, initGameData must run again before setupLevelLayers or
		// updateCamera is used.
		layoutMetrics = null;

		if (layerTilesets != null) {
			for (int i = 0; i < layerTilesets.length; i++) {
				if (layerTilesets[i] != null) {
					layerTilesets[i] = null;
				}
			}
		}

		layerTilesets = null;
		maskPixels = null;
		MathUtil.collectGarbage();
	}

	private static void reloadTileCosts() {
		tileCosts = null;
		// Loads the level's resource key at odd index 2 * currentLevel + 1, then reads resource 2
		// again as tileCosts.
		MathUtil.openResource(levelPaths[(currentLevel << 1) + 1]);
		tileCosts = MathUtil.readResource(2);
		MathUtil.closeResource();
	}

	private static void resetGameState(boolean clearAll) {
		// Aim mode is ended while player is still set, because player is nulled below.
		if (player != null && player.isAiming) {
			player.exitAimMode();
		}

		PlayerCharacter.warned = false;
		PlayerCharacter.warnTimer = 0;
		// The target list belongs to the hero dropped below; its count is static.
		PlayerCharacter.targetCount = 0;
		specialReadyAnim = null;
		resetParticles();
		snowEnabled = true;
		itemSlotAnim = null;
		captionTicks = -1;
		mashRestart = true;
		layer = 0;
		explosionVariant = 0;
		player = null;
		companion = null;
		currentSprite = null;
		cheatTarget = null;
		bossSprite = null;
		bannerStep = -1;
		promptCount = 3;
		enemySprite = null;
		itemSprite = null;
		viewTarget = null;
		actionPanel = null;
		drawCount = 0;
		pixelBuffer = null;
		starSprite = null;
		softKeyIcon = null;
		statusPanelAnim = null;
		hudFrameSprite = null;
		lockTimerSprite = null;
		letterboxHeight = 0;
		letterboxStep = 0;
		screenTintColor = 0xffffff;
		screenTintAlpha = 0;

		if (activeDialog != null) {
			// The dialog is activated before its statics are reset and the reference is dropped.
			activeDialog.reset();
			Dialog.resetStatics();
			activeDialog = null;
		}

		lastAction = 0;
		followXTicks = 0;
		BotUnit.aggressive = false;
		Entity.liveCount = 0;
		letterboxHeight = 0;
		resetShake();
		clearKeyPrompts();
		Entity.resetLiveCount();

		if (drawList != null) {
			// These loops clear fixed counts (200, 450 and 30 slots), so each pool must be at
			// least that long.
			for (int i = 0; i < 200; i++) {
				if (drawList[i] != null) {
					drawList[i] = null;
				}
			}
		}

		updateCount = 0;

		if (updateList != null) {
			for (int i = 0; i < 450; i++) {
				if (updateList[i] != null) {
					updateList[i] = null;
				}
			}
		}

		shotCount = 0;

		if (shots != null) {
			for (int i = 0; i < 30; i++) {
				if (shots[i] != null) {
					shots[i] = null;
				}
			}
		}

		cameraX = 0;
		cameraY = 0;
		Entity.spawnCount = 0;

		// Animation data is cleared only on a full reset, as in releaseAll.
		if (clearAll) {
			clearTracks();
		}

		resetSpeedScale();
		MathUtil.collectGarbage();
	}

	private static boolean isCommonLevelKind(int kind) {
		switch (kind) {
		case 0:
		case 2:
		case 3:
		case 4:
			return true;

		default:
			return false;
		}
	}

	public static boolean isSpecialLevel(int kind) {
		switch (kind) {
		case 2:
			return true;

		default:
			return false;
		}
	}

	private static void drawLevelLayers() {
		clearSlots();
		Entity.clearPanelFlag();

		// Special levels draw only layer 0. Layer 0 is otherwise drawn with a null Graphics and
		// layer 1 onto the screen. When player is null or aiming, both are clipped to the clip
		// rectangle, and the full 640 by 360 clip is restored afterwards.
		if (isSpecialLevel(levelKinds[currentLevel])) {
			Sprite.drawLayer(MathUtil.graphics, 0);
		} else if (player != null && !player.isAiming) {
			Sprite.drawLayer(null, 0);
			Sprite.drawLayer(MathUtil.graphics, 1);
		} else {
			clipRect(MathUtil.graphics, clipX, clipY, clipWidth, clipHeight);
			Sprite.drawLayer(null, 0);
			clipRect(MathUtil.graphics, clipX, clipY, clipWidth, clipHeight);
			Sprite.drawLayer(MathUtil.graphics, 1);
			clipRect(MathUtil.graphics, 0, 0, 640, 360);
		}
	}

	private static void clearSlots() {
		for (int i = 0; i < 3; i++) {
			Sprite.clearSlot(i);
		}
	}

	public static void setCameraMode(int newMode) {
		if (newMode >= 11) {
			return;
		}

		// Leaving mode 3 discards its focus offsets. The check is against the old mode, before it
		// is replaced.
		if (cameraMode == 3) {
			focusOffsetY = 0;
			focusOffsetX = 0;
		}

		cameraMode = newMode;
	}

	/**
	 * Saves the current mode so endCameraFollow can restore it. A speed of zero or less uses
	 * the default step of 15. A null target changes nothing.
	 */
	public static void beginCameraFollow(Entity target, int speed) {
		if (target != null) {
			previousCameraMode = cameraMode;
			followTarget = target;
			cameraMode = 8;

			if (speed > 0) {
				followSpeed = speed;
			} else {
				followSpeed = 15;
			}
		}
	}

	public static void beginTargetSlide(Entity target) {
		// Ignored while already sliding, so previousCameraMode is never overwritten with 9.
		if (cameraMode == 9) {
			return;
		}

		if (target != null) {
			previousCameraMode = cameraMode;
			followTarget = target;
			cameraMode = 9;
			followSpeed = 15;
		}
	}

	public static void endCameraFollow() {
		// A target whose kind is 0 sends the camera back to mode 1, which also starts followXTicks
		// at 32.
		if (followTarget.kind == 0) {
			previousCameraMode = 1;
		}

		if (previousCameraMode == 1) {
			followXTicks = 32;
		}

		setCameraMode(previousCameraMode);

		if (followTarget != null) {
			followTarget = null;
		}
	}

	public static int getCameraMode() {
		return cameraMode;
	}

	public static void resetShake() {
		shakeDuration = 0;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
	}

	/**
	 * The offset is half the given size. A new shake is ignored while an earlier one is still
	 * running.
	 */
	public static void startShake(int sizeX, int sizeY, int duration) {
		if (shakeDuration > 0) {
			return;
		}

		shakeOffsetX = sizeX / 2;
		shakeOffsetY = sizeY / 2;
		shakeDuration = duration;
	}

	private static void updateShake() {
		// Flips the offset sign on each call, so the screen jumps back and forth. Once the
		// duration runs out the offset is zero, and the counter keeps going negative.
		if (shakeDuration > 0) {
			shakeOffsetX = -shakeOffsetX;
			shakeOffsetY = -shakeOffsetY;
		} else {
			shakeOffsetX = 0;
			shakeOffsetY = 0;
		}

		shakeDuration--;
	}

	public static void updateCamera() {
		switch (cameraMode) {
		case 0:
			// posX and posY hold 8 fractional bits, so >> 8 gives pixels. Subtracting 320 and
			// 180 (half the screen) centres the player at once.
			int startX = (player.posX >> 8) - 320;
			int startY = (player.posY >> 8) - 180;
			cameraX = startX;
			cameraY = startY;
			setCameraMode(1);
			clearRect(boundOverrides);

			break;

		case 1:
			updateFollowCamera();

			break;

		case 3:
		case 4:
		case 6:
			int focusX = 320;
			// The target point defaults to x 320 and y 324, and to y 180 in modes 4 and 6. A
			// nonzero focus offset overrides it, so an offset of 0 cannot be requested.
			int focusY = 324;

			if (cameraMode == 6) {
				focusY = 180;
				focusX = 320;
			} else if (cameraMode == 4) {
				focusY = 180;
			}

			if (focusOffsetY != 0) {
				focusY = focusOffsetY;
			}

			if (focusOffsetX != 0) {
				focusX = focusOffsetX;
			}

			int targetX = (player.posX >> 8) - focusX;
			int targetY = (player.posY >> 8) - focusY;
			int deltaX = targetX - cameraX;
			int deltaY = targetY - cameraY;

			// Players in state 11 have the target raised by 70 px.
			if (player.state == 11) {
				deltaY -= 70;
			}

			cameraX += clampMove(deltaX, 45);
			cameraY += clampMove(deltaY, 45);

			break;

		case 5:
			// Follows the linked entity only while its kind is 20. Steps are 15 horizontally
			// and 6 vertically.
			if (player.carried != null && player.carried.kind == 20) {
				int carriedX = (player.carried.posX >> 8) - 320;
				int carriedY = (player.carried.posY >> 8) - 270;
				int carriedDeltaX = carriedX - cameraX;
				int carriedDeltaY = carriedY - cameraY;
				cameraX += clampMove(carriedDeltaX, 15);
				cameraY += clampMove(carriedDeltaY, 6);
			}

			break;

		case 8:

			if (followTarget != null) {
				int followX = (followTarget.posX >> 8) - 320;
				int followY = (followTarget.posY >> 8) - 180;
				int followDeltaX = followX - cameraX;
				int followDeltaY = followY - cameraY;
				cameraX += clampMove(followDeltaX, followSpeed);
				cameraY += clampMove(followDeltaY, followSpeed);

				// Once both axes are within followSpeed of the target, the previous camera mode is
				// restored.
				if (abs(followX - cameraX) < followSpeed && abs(followY - cameraY) < followSpeed) {
					endCameraFollow();
				}
			}

			break;

		case 9:

			if (followTarget != null) {
				// Moves horizontally only, placing the target 40 px from the left edge. This mode
				// has no end condition of its own.
				int slideX = (followTarget.posX >> 8) - 40;
				int slideDeltaX = slideX - cameraX;
				cameraX += clampMove(slideDeltaX, followSpeed);
			}

			break;

		case 10:
			// Without running audio, and for player types other than 42, 44 and 45, the camera
			// scrolls by the player's velocity. The default is ±5376, which is 21 px per frame
			// after >> 8. When the speed is below 3840 the actual velX is used.
			if (mainTrack == null || !mainTrack.isRunning()) {
				if (player.state != 42 && player.state != 44 && player.state != 45) {
					// Scroll ahead in the facing direction
					int aheadY = (player.posY >> 8) - 270;
					int aheadDeltaY = aheadY - cameraY;
					int scrollStep = 5376;

					if (player.isFacingLeft()) {
						scrollStep = -5376;
					}

					if (3840 > abs(player.velX)) {
						scrollStep = player.velX;
					}

					if (slowMo) {
						scrollStep /= slowMoScale;
					}

					cameraX += scrollStep >> 8;
					cameraY += clampMove(aheadDeltaY, 6);

					break;
				}
			}

			// Otherwise the player is centred at 270 px from the top, or 210 when enemySprite has
			// type 18. Horizontally it is 320 px from the left, or 480 when flag bit 0 is set.
			int centreY = (player.posY >> 8) - 270;

			if (enemySprite != null && enemySprite.state == 18) {
				centreY = (player.posY >> 8) - 210;
			}

			int centreX = (player.posX >> 8) - 320;

			if ((player.flags & 1) != 0) {
				centreX = (player.posX >> 8) - 480;
			}

			int centreDeltaX = centreX - cameraX;
			int centreDeltaY = centreY - cameraY;
			cameraX += clampMove(centreDeltaX, 45);
			cameraY += clampMove(centreDeltaY, 45);

			break;

		default:
			break;
		}

		cameraMinX = layoutMetrics[7];
		cameraMinY = layoutMetrics[9];
		cameraMaxX = layoutMetrics[8];
		cameraMaxY = layoutMetrics[10];

		// Modes 2, 6 and 8 ignore boundOverrides. Each nonzero override is clamped into the
		// level's own range first.
		if (cameraMode != 2 && cameraMode != 6 && cameraMode != 8) {
			if (boundOverrides[0] != 0) {
				cameraMinX = clamp(boundOverrides[0], layoutMetrics[7], layoutMetrics[8]);
			}

			if (boundOverrides[1] != 0) {
				cameraMinY = clamp(boundOverrides[1], layoutMetrics[9], layoutMetrics[10]);
			}

			if (boundOverrides[2] != 0) {
				cameraMaxX = clamp(boundOverrides[2], layoutMetrics[7], layoutMetrics[8]);
			}

			if (boundOverrides[3] != 0) {
				cameraMaxY = clamp(boundOverrides[3], layoutMetrics[9], layoutMetrics[10]);
			}
		}

		// Camera and shake offsets are added after clamping, so a shake can push the view past the
		// bounds. The stored value includes these offsets.
		cameraX = clamp(cameraX, cameraMinX, cameraMaxX) + cameraOffsetX + shakeOffsetX;
		cameraY = clamp(cameraY, cameraMinY, cameraMaxY) + cameraOffsetY + shakeOffsetY;

		// Layer 0 follows viewTarget's stats[11] and stats[12] when set, instead of the camera.
		if (viewTarget != null) {
			Sprite.setCamera(0, viewTarget.stats[11], viewTarget.stats[12]);
		} else {
			Sprite.setCamera(0, cameraX, cameraY);
		}

		Sprite.setCamera(1, cameraX, cameraY);
		Sprite.setCamera(2, cameraX, cameraY);
		// Visible area and extended area in 8-bit fixed point
		viewRect[1] = cameraY << 8;
		viewRect[0] = cameraX << 8;
		viewRect[3] = cameraY + 360 << 8;
		viewRect[2] = cameraX + 640 << 8;
		activeRect[1] = cameraY - 252 << 8;
		activeRect[0] = cameraX - 448 << 8;
		activeRect[3] = cameraY + 360 + 108 << 8;
		activeRect[2] = cameraX + 640 + 448 << 8;
	}

	/**
	 * Holds the world's shared static state (player, camera, and the entity, enemy, update and draw
	 * lists) and runs one frame of it. updateWorld refreshes the boxes of the player and the companion
	 * and then calls collectVisibleActors. processActive then sorts the active entities into the
	 * enemy, draw and update lists, and updateEntities advances them. While a TrackPlayer is running,
	 * updateEntities freezes touch and key input and passes a pause flag to every update. drawEntities
	 * draws the draw list in priority order, with debug overlays when enabled, and the spawn helpers
	 * pack short attribute arrays for Entity.create.
	 */


    private static void updateFollowCamera()
    {
        // Target camera position puts the player 320 px from the left and 270 px from the top, so
        // a player at pixel x 1000 wants cameraX 680.
        int dx=((player.posX>>8)-320),dy=(player.posY>>8)-270;

        // Flag bit 1 shifts the target so the player sits further right in the view.
        if(((player.flags)&1)!=0)
            dx=((player.posX>>8)-480);

        if(player.state==11)
            dy=((player.posY>>8)-300);

        // During spawn phases 1 and 2 the camera targets the spawn point instead of the player.
        if(player.state==18&&player.spawnMode==1&&(player.actionPhase==1||player.actionPhase==2))
        {
            dx=((player.spawnX>>8)-320);
            dy=(player.spawnY>>8)-270;
        }
        else if(player.state==18&&player.spawnMode==1&&player.actionPhase==2)
        {
            dx=((player.spawnX>>8)-160);
            dy=(player.spawnY>>8)-270;
        }
        else if(player.target!=null&&!player.isInCutscene())
        {
            dx=(((player.posX>>8)+(player.target.posX>>8))>>1)-320;
            dy=(((player.posY>>8)+(player.target.posY>>8))>>1)-240;
        }
        else if(player.state==51)
        {
            dx=(player.targetX>>8)-320;
        }
        else if(player.state==53||player.state==60||player.state==58)
        {
            dx=((player.posX>>8)-320);
            dy=((player.posY>>8)-180);
        }

        // Per-frame step limits: the camera moves at most 15 px horizontally and 6 px vertically
        // unless a case below widens or narrows them.
        int maxStepX=15,maxStepY=6;

        if(player.state==18&&player.spawnMode==1&&(player.actionPhase==1||player.actionPhase==2))
            maxStepX=45;

        if(player.state==14||player.state==22||player.state==60||player.state==62||player.state==63||player.state==64)
            maxStepX=45;
        if(player.state==53)
            maxStepY=15;

        // For these types, holding the key of the move direction pushes the view ahead (560 or
        // 80 px offset) with a slower 12 px step.
        if(player.state==6||player.state==13)
        {
            switch(player.moveDirection)
            {
            case 2:
                if(isKeyDown(4112))
                {
                    maxStepX=12;
                    dx=((player.posX>>8)-560);
                }
                break;
            case 4:
                if(isKeyDown(8256))
                {
                    maxStepX=12;
                    dx=((player.posX>>8)-80);
                }
                break;
            }
        }

        int camDX=dx-cameraX,camDY=dy-cameraY;

        // Horizontal following only happens under these conditions; otherwise cameraX stays put
        // while cameraY still eases.
        if(isKeyDown(13018)||player.target!=null||player.state==6||player.state==13||(player.state==11&&mainTrack==null)||(player.state==18&&player.spawnMode==1)||player.state==51||player.state==53||player.state==60||player.state==24||player.state==25||player.state==59||player.state==29||followXTicks>0)
        {
            // A dialog waiting for a key sets the step limit to zero, which freezes horizontal motion.
            if(activeDialog!=null&&activeDialog.waitsForKey())maxStepX=0;
            // While the track player is running without confirmation, horizontal scrolling is
            // held.
            if(!bossActive||mainTrack==null||player.isInScopeView())cameraX+=clampMove(camDX,maxStepX);
        }
        followXTicks--;if(followXTicks<0)followXTicks=0;
        // Example: cameraY 100 and target 120 give camDY 20, which halves to 10, clamps to 6, and
        // cameraY becomes 106.
        cameraY+=clampMove(camDY,maxStepY);
    }

    /**
     * Eases toward a target by half the remaining distance, clamped to ±max; for example val 80
     * and max 15 give 40, clamped to 15, while val -10 gives -5.
     */
    private static int clampMove(int val,int max)
    {
        // With the speed boost the limit is divided by slowMoScale, so larger frame counts give
        // smaller steps.
        if(slowMo)max/=slowMoScale;
        val/=2;if(val>max)val=max;else if(val<-max)val=-max;return val;
    }

    /**
     * Spawns four actors of the given type, each with its angle jittered by up to 6 either way.
     */
    public static void spawnShotBurst(int type,int angle,int x,int y,int zOrder,int originX,int originY,boolean shake)
    {
        for(int i=0;i<4;++i)spawnShot(type,angle+randomRange(-6,6),x,y,zOrder,originX,originY,shake,0);
    }

    /**
     * Same as spawnShotBurst but always type 12 and only two actors.
     */
    public static void spawnShotPair(int angle,int x,int y,int zOrder,int originX,int originY,boolean shake)
    {
        for(int i=0;i<2;++i)spawnShot(12,angle+randomRange(-6,6),x,y,zOrder,originX,originY,shake,0);
    }

    /**
     * The shot starts 32 units along sine/cosine of the (jittered) angle from x and y, plus
     * offsetX on dirX.
     */
    public static Entity spawnShot(int type,int angle,int x,int y,int zOrder,int originX,int originY,boolean shake,int offsetX)
    {
        playEventSound(type);
        int aimAngle=angle;
        // Holding this key narrows the angle jitter to ±2; otherwise only type 2 gets ±6.
        if(isKeyDown(16416))aimAngle+=randomRange(-2,2);
        else if(type==2)aimAngle+=randomRange(-6,6);
        int dirX=cos(aimAngle)*32,dirY=sin(aimAngle)*32;
        dirX+=offsetX;
        // launchSpeed is the launch magnitude passed to buildShot; the normal range is 10240 to
        // 12800.
        int launchSpeed=randomRange(10240,12800),roll=randomRange(0,100);

        // When the player's target has reach range 5120, a roll below 70 picks the slower 5120 to
        // 10240 range for types 0 and 2.
        if(type==0||type==2)
        {
            if(player.target!=null&&player.target.bodyHeight==5120)
                if(roll<70)launchSpeed=randomRange(5120,10240);
                else launchSpeed=randomRange(10240,12800);
        }
        else if(type==1||type==5||type==9||type==8||type==14)
        {
            if(player.bodyHeight==5120)
                if(roll<90)launchSpeed=randomRange(7680,10240);
                else launchSpeed=randomRange(10240,12800);
        }
        int dx=1,dy=1;
        if(type==2)
        {
            dx=3;dy=3;if(frameCount%2==0)dx=dy=-3;
        }
        // dx/dy default to 1; type 2 uses 3, or -3 when frameCount is even.
        if(shake)startShake(dx,dy,2);
        // dirX and dirY give the shot's direction; the unjittered angle is stored with it.
        return buildShot(type,x,y,launchSpeed,dirX,dirY,zOrder,originX,originY,angle);
    }

    /**
     * Packs a type-2 entity attribute array: position and direction are reduced to whole units by
     * shifting right 8, and zOrder is stored plus one.
     */
    private static Entity buildShot(int type,int x,int y,int launchSpeed,int dirX,int dirY,int zOrder,int originX,int originY,int angle)
    {
        short[]attrs=new short[9];
        attrs[0]=(short)type;
        attrs[1]=-1;
        attrs[2]=(short)(x>>8);
        attrs[3]=(short)(y>>8);
        attrs[4]=(short)(dirX>>8);
        attrs[5]=(short)(dirY>>8);
        attrs[6]=(short)launchSpeed;
        attrs[7]=(short)(zOrder+1);
        attrs[8]=(short)angle;
        // Type 9 stores its offsets a further quarter smaller, for example 4096 >> 8 >> 2 gives 4.
        if(type==9)
        {
            attrs[4]=(short)((dirX>>8)>>2);
            attrs[5]=(short)((dirY>>8)>>2);
        }
        // Entity.create may return null, so every post-create step is guarded.
        Entity shot=Entity.create(2,attrs);
        if(shot!=null)
        {
            // originX and originY are written twice (slots 8/9 and 10/11), and slot 12 holds posY
            // minus originY.
            shot.stats[8]=originX;
            shot.stats[9]=originY;
            shot.stats[10]=originX;shot.stats[11]=originY;
            shot.stats[12]=shot.posY-originY;
            // Slot 18 depends on whether the player's active item is 0.
            if(player.activeItem==0)
                shot.stats[18]=3;
            else shot.stats[18]=2;
            shot.updateBounds();
            // The sprite frame set depends on type: 23 for type 6, animated 17 for type 9, 20
            // otherwise.
            if(type==6)shot.sprite=new Sprite(gameSprites[23],shot.screenX,shot.screenY);
            else if(type==9){shot.sprite=new Sprite(gameSprites[17],shot.screenX,shot.screenY);shot.sprite.setAnim(2,-1);}
            else shot.sprite=new Sprite(gameSprites[20],shot.screenX,shot.screenY);
        }
        return shot;
    }

    public static Entity spawnAt(int x,int y,int animId,int variant)
    {
        return createEffect(x,y,animId,variant,0);
    }

    /**
     * Builds a kind-7 entity at pixel position x>>8, y>>8 with the given animId and variant.
     */
    private static Entity createEffect(int x,int y,int animId,int variant,int parentId)
    {
        // animId 7 plays sound 30 unless the variant is 2, 16 or 17.
        if(animId==7&&variant!=2&&variant!=16&&variant!=17)
            playEffect(30);
        short[]attrs=new short[7];
        attrs[0]=7;
        attrs[1]=-1;
        attrs[2]=(short)(x>>8);
        attrs[3]=(short)(y>>8);
        attrs[4]=(short)animId;
        attrs[5]=(short)variant;
        attrs[6]=(short)parentId;
        return Entity.create(7,attrs);
    }

    /**
     * Stores variant as the pending spawn layer and then spawns; sub and state are not passed on.
     */
    public static void spawnExplosionVariant(int x,int y,int sub,boolean state,boolean shake,boolean flag,int variant)
    {
        explosionVariant=variant;
        spawnExplosion(x,y,shake,flag,true);
    }

    /**
     * x and y are fixed-point world positions passed through to spawnAt.
     */
    public static void spawnExplosion(int x,int y,boolean shake,boolean flag,boolean secondEffect)
    {
        // Variant 2 uses a different sound from all other variants.
        if(explosionVariant==2)
            playEffect(22);
        else playEffect(26);
        // With flag set, an animId-6 effect is always spawned and an animId-7 one only when
        // secondEffect is true; with flag clear, an animId-7 entity of variant explosionVariant is
        // spawned if that variant is non-negative.
        if(flag)
        {
            vibrate(300);
            spawnAt(x,y,6,0);
        }
        Entity explosion;
        if(flag)
        {
            if(secondEffect)
                spawnAt(x,y,7,0);
        }
        else if(explosionVariant>=0)
        {
            // Variant 38 entities draw at zOrder 10.
            if(explosionVariant==38)
            {
                explosion=spawnAt(x,y,7,explosionVariant);
                explosion.zOrder=10;
            }
            else if(explosionVariant==41||explosionVariant!=56)
            {
                // Every variant other than 38 and 56 takes the player's zOrder; variant 56 instead
                // clears screenTintAlpha and sets flag bit 65536.
                explosion=spawnAt(x,y,7,explosionVariant);explosion.zOrder=player.zOrder;
            }
            else
            {
                explosion=spawnAt(x,y,7,explosionVariant);screenTintAlpha=0;explosion.flags|=65536;
                startShake(10,10,65535);
            }
            // A pending layer value overrides stats[3] once and is then cleared.
            if(explosion!=null&&layer>0)
            {
                explosion.stats[3]=layer;
                layer=0;
            }
        }
        if(shake)startShake(2,4,16);
    }

    /**
     * Spawns from explosionVariant with the trailing startShake(2,4,16) and without the flag effects.
     */
    public static void spawnExplosionWithShake(int x,int y)
    {
        spawnExplosion(x,y,true,false,false);
    }

    private static void addShot(Entity entity)
    {
        // Indices 0 to 29 only; the thirty-first shot in a frame is dropped.
        if(shotCount>29)return;
        // Inserting at shotCount shifts nothing, so this is an append.
        insertAt(shots,entity,shotCount,shotCount);shotCount++;
    }

    private static boolean isPhysicalType(int type)
    {
        switch(type)
        {
        case 6:case 7:case 8:case 13:case 15:
        case 16:case 17:case 18:case 19:case 20:
        case 33:case 35:case 51:case 53:
            return true;
        }
        return false;
    }

    /**
     * Types 22 and 23 are always skipped, 36 and 37 only while busy, and 49 only on level 0.
     */
    private static boolean shouldSkipType(int type)
    {
        switch(type)
        {
        case 22:
        case 23:
            return true;

        case 36:
        case 37:
            if(isBusyState())return true;
            break;
        case 49:if(currentLevel==0)return true;break;
        }
        return false;
    }

    /**
     * Rebuilds all 54 slot flags from levelScript, marking each slot a saved record refers to.
     */
    private static void computeSlotFlags()
    {
        for(int i=0;i<54;++i)
            slotFlags[i]=0;
        // The items buffer holds up to 30 shorts per record and is never cleared, so fields beyond
        // a record's count keep the previous record's values.
        int size=30,j=0;
        short[]items=new short[size];
        // each record: a count byte, then that many little-endian shorts
        for(int i=0;i<levelScript.length;)
        {
            byte count=levelScript[i++];
            // Example: bytes 02 03 00 05 00 give count 2, items[0]=3 and items[1]=5.
            for(j=0;j<count;++j,i+=2)items[j]=(short)((levelScript[i]&255)+((levelScript[i+1]<<8)));
            // items[0] is the record kind; a table entry of -1 or below 0 means that kind or
            // subtype has no slot.
            if(items[0]<primarySlots.length&&primarySlots[items[0]]!=-1)
            {
                slotFlags[primarySlots[items[0]]]=1;
            }
            if(items[0]==3&&items[4]<bonusIds.length&&bonusIds[items[4]]>=0)
            {
                slotFlags[bonusIds[items[4]]]=1;
            }
            if(items[0]==4&&items[4]<tileIds.length&&tileIds[items[4]]>=0)
            {
                slotFlags[tileIds[items[4]]]=1;
            }
            if(items[0]==19&&items[4]<ammoSlots.length&&ammoSlots[items[4]]>=0)
            {
                slotFlags[ammoSlots[items[4]]]=1;
            }
            // Kind 11 marks slot 25 only when its field 14 equals 1; kind 26 always marks slot 46.
            if(items[0]==11)
            {
                if(items[14]==1)slotFlags[25]=1;
            }
            if(items[0]==26)
            {
                slotFlags[46]=1;
            }
        }
    }

    /**
     * Kinds 100, 101, 103 and 105 count as non-interactive except in debug mode, where everything
     * is tracked.
     */
    private static boolean isNonInteractive(Entity entity)
    {
        if(cheatShowRect)
            return false;
        if(entity.kind==100||entity.kind==101||entity.kind==103||entity.kind==105)
            return true;
        return false;
    }

    /**
     * Decides whether an entity goes on the draw list; the first three rules override every
     * exclusion below them.
     */
    static boolean shouldDraw(Entity entity){
      if(entity.kind==8&&entity.partner!=null&&(entity.flags&8)!=0){
        return true;
      }if(entity.kind==100&&entity.stats[0]==6&&(entity.flags&16)==0)
      {
          return true;
      }if(entity.kind==9&&entity.stats[7]==4&&rectsIntersect(entity.bounds,activeRect)){return true;}
        // && binds tighter than ||, so flag 16 excludes every kind except 21, and flag 0x8000 or
        // non-interactive excludes all kinds.
        if((entity.flags&16)!=0&&entity.kind!=21||(entity.flags&0x8000)!=0||isNonInteractive(entity))return false;
        // Bounds are built lazily here because rectsIntersect reads them.
        if(entity.bounds==null)entity.updateBox(3);
        // Flag 8 forces drawing even off screen.
        if((entity.flags&8)!=0||rectsIntersect(entity.bounds,viewRect))return true;
        for(int i=0;i<levelRules.length;++i)
            for(int j=1;j<levelRules[i].length;++j)
                if(currentLevel==levelRules[i][0]&&entity.id==levelRules[i][j])
                    return true;
        return false;
    }

    /**
     * Inserts before the first entry the new entity is lower priority than, so the list stays
     * ordered and later equal entries go behind earlier ones.
     */
    private static void addToDrawList(Entity entity)
    {
        if(drawCount>=199)return;
        for(int i=0;i<drawCount;++i)
        {
            if(isLowerPriority(entity,drawList[i]))
            {
                insertAt(drawList,entity,i,drawCount);drawCount++;return;
            }
        }
        insertAt(drawList,entity,drawCount,drawCount);drawCount++;
    }

    /**
     * Shifts group[index..max-1] up by one and writes entity at index; for example, with max 3 and
     * index 1, slot 3 takes slot 2 and slot 2 takes slot 1. The array must have room at
     * group[max].
     */
    private static void insertAt(Entity[]group,Entity entity,int index,int max)
    {
        // An out-of-range index makes the insert a no-op, although callers still increment their
        // count.
        if(index<0||index>=group.length)return;
        for(int i=max;i>index;--i)
            group[i]=group[i-1];
        group[index]=entity;
    }

    /**
     * Kinds 0, 2, 200 and 201, plus whatever entity shares the partner's id, count as the player's
     * side.
     */
    private static boolean isPlayerSide(Entity entity)
    {
        switch(entity.kind)
        {
        case 0:
        case 2:
        case 200:
        case 201:
            return true;
        default:
            if(player.carried!=null&&entity.id==player.carried.id)
                return true;
        }
        return false;
    }

    /**
     * Player-side entities and those with flag 0x8000 or 32 never go on the update list; flag 4
     * puts an entity on it even outside activeRect.
     */
    static boolean isUpdatable(Entity entity)
    {
        if(isPlayerSide(entity))
            return false;
        if((entity.flags&0x8000)!=0||(entity.flags&32)!=0)
            return false;
        if((entity.flags&4)!=0||rectsIntersect(entity.bounds,activeRect))
            return true;
        return false;
    }

    private static void addToUpdateList(Entity entity)
    {
        // Holds at most 449 entities.
        if(updateCount>=449)
            return;
        // These kinds go to the front so they update first; all others are appended.
        if(entity.kind==103||(entity.kind==104&&entity.stats[2]==6)||(entity.kind==7&&entity.stats[1]==18))
            insertAt(updateList,entity,0,updateCount);
        else
            insertAt(updateList,entity,updateCount,updateCount);
        updateCount++;
    }

    /**
     * The track player's state sets bossActive, which every update below receives.
     */
    private static void updateEntities()
    {
        bossActive=false;
        if(mainTrack!=null)
        {
            if(mainTrack.isRunning())
            {
                mainTrack.update();
                // Unless it is nonBlocking, the touch pad and input are switched off while it runs.
                if(!mainTrack.nonBlocking)
                {
                    bossActive=true;
                    TouchInputHandler.padActive=false;
                    hudButtonsVisible=false;
                }
            }
            // On a normal finish the held keys are consumed so the press that ended playback does
            // not carry into gameplay.
            if(mainTrack.isDone())
            {
                mainTrack=null;
                consumeKey(16416);
                consumeKey(32768);
                consumeKey(65536);
                TouchInputHandler.padActive=true;
                hudButtonsVisible=true;
            }
            else if(mainTrack.skipping)
            {
                // A stopped track is run to completion at once before the board and input are
                // reset.
                while(!mainTrack.isDone())
                    mainTrack.update();
                clearKeyState();
                resetShake();
                mainTrack=null;
                consumeKey(16416);
                consumeKey(32768);
                consumeKey(65536);
                TouchInputHandler.padActive=true;
                hudButtonsVisible=true;
            }
        }
        for(int i=0;i<shotCount;++i)
            shots[i].update(bossActive);
        // Entries with flag 128 are removed instead of updated.
        for(int i=0;i<updateCount;++i)
        {
            if((updateList[i].flags&128)!=0)
                Entity.removeAt(i);
            else updateList[i].update(bossActive);
        }
        // The player and partner are updated last, after the enemy and update lists.
        if(player!=null)
        {
            player.update(bossActive);
            if(player.carried!=null)player.carried.update(bossActive);
        }
    }

    /**
     * Runs over a snapshot of activeCount, refreshing each entity's box before any test reads it.
     */
    private static void processActive()
    {
        int activeIndex,total=activeCount;
        boolean hasAttacker=false;
        for(int i=0;i<total;++i)
        {
            activeIndex=activeIndices[i];
            Entity entity=actors[activeIndex];entity.updateBox(3);
            if(entity.kind==2)addShot(entity);
            if(shouldDraw(entity))
            {
                // During an alert only the first awake kind-1 or kind-27 entity out of sight
                // (Entity.isVisible) is treated as the attacker each frame.
                if(Entity.alertTimer>0&&!hasAttacker&&(entity.kind==1||entity.kind==27)&&entity.isAwake()&&!Entity.isVisible(entity))
                {
                    hasAttacker=true;
                    if(entity.kind==1&&entity.isReady()&&entity.parent!=null&&entity.parent.getAction()==51)
                        entity.triggerAction();
                }
                addToDrawList(entity);
            }
            else if(entity.kind==1&&entity.isAwake()&&!entity.isScripted()&&entity.isReady())
            {
                // An untracked ready kind-1 entity acts if visible; otherwise it is put in state 51
                // just inside the nearer screen edge, from where it walks in.
                if(Entity.isVisible(entity))
                    entity.triggerAction();
                else
                {
                    int px=Sprite.getCameraX(1);
                    int py=entity.posY;
                    // cameraX<<8 converts the camera to fixed point; entities left of it enter at
                    // +20 px, all others at +620 px.
                    if(entity.posX<cameraX<<8)px+=20;
                    else px+=620;
                    entity.init(51,px<<8,py);
                    entity.resetAnimTicks();
                }
            }
            if(isUpdatable(entity))
                addToUpdateList(entity);
        }
        // The alert timer runs down only in frames with no attacker and never goes below zero.
        if(!hasAttacker)
        {
            if(Entity.alertTimer<=0)
                Entity.alertTimer=0;
            else Entity.alertTimer--;
        }
    }

    /**
     * Linear search of updateList; negative ids never match.
     */
    static Entity findInUpdateList(int id)
    {
        if(id<0)
            return null;
        for(int i=0;i<updateCount;++i)if(updateList[i].id==id)return updateList[i];
        return null;
    }

    // binary search over entities, which are sorted by id
    static Entity findEntityById(int targetId)
    {
        if(targetId<0)
            return null;

        // With unique non-negative ids in ascending order, id t cannot sit past index t, so high
        // starts at most at t; for example, target 5 searches only indices 0 to 5.
        int low=0, high=min(actorCount-1,targetId);
        while(low<=high)
        {
            int mid=(low+high)/2;
            Entity entity;
            int midId;

            // Empty slots with id -1 are treated as too high, which narrows the search downward.
            if((entity=actors[mid]).id==-1||(midId=entity.id)>targetId)
            {
                high=mid-1;
            }
            else if(midId<targetId)
            {
                low=mid+1;
            }
            else
            {
                return entity;
            }
        }

        return null;
    }

    /**
     * Frame order matters: boxes are refreshed first, because processActive and the draws use
     * them.
     */
    private static void updateWorld()
    {
        // inShop is cleared each frame and must be set again by this frame's logic.
        inShop=false;
        if(player!=null)
        {
            if(player.isAwake())
            {
                player.updateBox(1);
                player.updateBox(0);
                player.updateBox(2);
                player.refresh();
                // heroInView is true while the player's collision box lies fully inside viewRect;
                // companionInView applies the same test to the companion.
                heroInView=isRectInside(player.hitRect,viewRect);
            }
        }
        if(companion!=null)
        {
            if(companion.isAwake())
            {
                companion.updateBox(0);
                companion.updateBox(1);
                companion.refresh();
                companionInView=isRectInside(companion.hitRect,viewRect);
            }
        }
        // The active set is collected before processActive reads activeIndices.
        collectVisibleActors();
        processActive();
        updateEntities();
    }

    private static void renderWorld()
    {
        drawEntities();
    }

    /**
     * Draws in draw-list order, then the target bar and the companion timer on top.
     */
    private static void drawEntities()
    {
        for(int i=0;i<drawCount;i++)
        {
            // While aiming, each entity is clipped to the clip rectangle and the full 640x360
            // clip is restored after it.
            if(player!=null&&player.isAiming)
                clipRect(MathUtil.graphics,clipX,clipY,clipWidth,clipHeight);
            drawList[i].draw(MathUtil.graphics);
            if(player!=null&&player.isAiming)
                clipRect(MathUtil.graphics,0,0,640,360);
            // Debug overlay: a white id label, the bounds in blue, the hit box in green, the
            // collision box in red and a pixel marker at the screen position.
            if(cheatShowRect)
            {
                drawList[i].updateBox(3);
                int x=toScreenX(drawList[i].bounds[0]);
                int y=toScreenY(drawList[i].bounds[1]);
                setColor(-1);
                fillRect(x,y-10,20,10);
                setColor(0);
                drawText(Integer.toString(drawList[i].id),x,y,36);
                if(drawList[i].kind==1&&drawList[i].hasBox())
                {
                    int[]r=new int[4];
                    r[0]=drawList[i].posX+drawList[i].stats[5];
                    r[1]=drawList[i].posY+drawList[i].stats[6];
                    r[2]=r[0]+drawList[i].stats[7];
                    r[3]=r[1]+drawList[i].stats[8];
                    drawRectOverlay(r,255);
                }
                else
                {
                    drawRectOverlay(drawList[i].bounds,255);
                }
                // Player and linked entity also show their world position in whole pixels.
                if(drawList[i]==player||drawList[i]==player.linked)
                {
                    setColor(-1);
                    x=toScreenX(drawList[i].bounds[0]);
                    y=toScreenY(drawList[i].bounds[1]);
                    fillRect(x,y,30,20);
                    setColor(0);
                    drawText(Integer.toString(drawList[i].posX>>8),x,y,20);
                    drawText(Integer.toString(drawList[i].posY>>8),x,y+10,20);
                }
                drawList[i].updateBox(1);
                drawRectOverlay(drawList[i].footRect,0xff00);
                if(drawList[i].kind!=12)drawList[i].updateBox(0);
                drawRectOverlay(drawList[i].hitRect,0xff0000);
                if(drawList[i].kind==13)drawRectOverlay(drawList[i].hurtBox,0xff0000);
                MathUtil.graphics.setColor(0xff0000);
                MathUtil.graphics.drawRect(drawList[i].screenX,drawList[i].screenY,1,1);
                if(drawList[i].kind==21)
                {
                    // Subtraction binds tighter than >>, so width and height are (end - start) >>
                    // 8 in pixels.
                    MathUtil.graphics.drawRect(toScreenX(drawList[i].stats[2]),toScreenY(drawList[i].stats[3]),drawList[i].stats[4]-drawList[i].stats[2]>>8,drawList[i].stats[5]-drawList[i].stats[3]>>8);
                }
            }
        }
        updateTargetBar();
        if(companion!=null)
        {
            if(companion.isAwake())companion.paintTimer();
        }
    }

    /**
     * Type 11 shows an action panel at the partner's stored point when the partner is type 2 or 3;
     * all other types update the panel for player.target.
     */
    private static void updateTargetBar()
    {
        if(player.state==11)
        {
            if(player.carried!=null&&(player.carried.state==2||player.carried.state==3))
            {
                // The panel is created on first use with lastAnim reset to -1; afterwards it is
                // only repositioned.
                if(actionPanel==null){actionPanel=new Sprite(gameSprites[13],toScreenX(player.carried.stats[5]),toScreenY(player.carried.stats[6]));actionPanel.setAnim(9,1);lastAnim=-1;}
                else{actionPanel.setAnim(9,1);actionPanel.setPosition(toScreenX(player.carried.stats[5]),toScreenY(player.carried.stats[6]));}
                actionPanel.advance(MathUtil.frameTime);
                actionPanel.paint();
            }
        }
        else updateTargetPanel(player.target);
    }

	/*
	 * Keeps the game's shared static state and the per-frame helpers that other code calls. Key
	 * callbacks OR bit masks into accumulators, and advanceKeyState, run once per frame, turns them
	 * into the press, held and release sets that the query methods read. World positions are fixed
	 * point with 8 fractional bits: toScreenX and toScreenY shift them down and subtract the camera,
	 * and the distance and rectangle tests work on the same units. It also holds the actor list, a
	 * tile cost grid, the floating action panel that follows a target entity, the cheat code entry, a
	 * paged text screen, letterbox fade bars, corner effect spawning and a button-mash meter.
	 */


    /**
     * Positions and animates actionPanel over the given entity once per frame. A change of entity
     * id replays the one-shot intro (animation 7 or 10), and when that finishes it switches to the
     * looping variant (8 or 11). cooldown is decremented on every call, even on the early returns.
     * A null entity resets lastAnim, so the next entity shown always replays the intro.
     */
    private static void updateTargetPanel(Entity entity) {
        cooldown--;
        if (mainTrack != null) {
            return;
        }
        if (player.isInScopeView() && player.attackPhase != -1) {
            return;
        }
        if (entity == null) {
            lastAnim = -1;
            return;
        }
        // The panel is created lazily at the entity's screen position. lastAnim is reset so the id
        // check below starts the intro.
        if (actionPanel == null) {
            actionPanel = new Sprite(gameSprites[13], toScreenX(entity.posX), toScreenY(entity.posY));
            actionPanel.setAnim(7, 1);
            lastAnim = -1;
        }
        if (lastAnim != entity.id) {
            lastAnim = entity.id;
            if (entity.kind == 11) {
                actionPanel.setAnim(7, 1);
            } else {
                actionPanel.setAnim(10, 1);
            }
        } else if (actionPanel.isFinished()) {
            if (entity.kind == 11) {
                actionPanel.setAnim(8, -1);
            } else {
                actionPanel.setAnim(11, -1);
            }
        }
        // The panel's animation does not advance while the player's state is 3, but its position
        // still updates.
        if (player.state != 3) {
            actionPanel.advance(MathUtil.frameTime);
        }
        int drawX = toScreenX(entity.posX);
        int drawY = toScreenY(entity.posY);
        if (entity.kind == 11) {
            if (entity.stats[2] > 0 && entity.stats[2] != 100) {
                drawY += 0 * entity.stats[2] / 100;
            } else {
                drawY += 0;
            }
        } else if (entity.kind == 1) {
            // While the entity is in states 34 to 37 the method returns before setPosition, so the
            // panel stays where it was last placed.
            if (entity.state == 37 || entity.state == 36 || entity.state == 34 || entity.state == 35) {
                return;
            }
            if (player.isInScopeView()) {
                actionPanel.setAnim(27, -1);
            } else if (player.isOnRope()) {
                actionPanel.setAnim(11, -1);
            } else if (player.isInCutscene()) {
                actionPanel.setAnim(29, -1);
            } else {
                actionPanel.setAnim(28, -1);
            }
            // 16416 is the OR of the masks keyCodeToMask gives for key -5 (16384) and KEY_NUM5
            // (32). When neither is held and cooldown has not run out, animation 28 is held at its
            // middle frame.
            if (actionPanel.anim == 28 && cooldown >= 0 && !isKeyDown(16416)) {
                actionPanel.setFrame(actionPanel.getFrameCount() / 2);
            }
            if (entity.state == 40) {
                if (entity.isFacingLeft()) {
                    drawX += 45;
                } else {
                    drawX -= 45;
                }
                drawY += 25;
            }
            if (entity.isFacingLeft()) {
                drawX -= 3;
            } else {
                drawX += 3;
            }
            if (entity.hasSideOffset()) {
                drawX -= 18;
            }
            if (player.isInScopeView()) {
                drawY -= 98;
            } else if (player.isOnRope()) {
                // While the hero hangs on the rope, the panel's y comes from the entity's anchor point
                // instead of its position.
                drawY = toScreenY(entity.bounds[1]) + 15;
            } else {
                drawY -= 65;
            }
        } else if (entity.kind == 19) {
            drawY -= 35;
        } else if (entity.kind == 22) {
            int extra = 0;
            if (entity.getAction() != 6 && entity.getAction() != 20 && !entity.isMoving()) {
                actionPanel.setAnim(12, -1);
                int offset = -20;
                // stats[19] scales the offset as a percentage. For example, 50 turns -20 into
                // -20*50/100 = -10.
                if (entity.stats[19] > 0) {
                    offset = -20 * entity.stats[19] / 100;
                }
                drawY += offset;
            } else {
                actionPanel.setAnim(11, -1);
                int offset = -10;
                if (entity.isMoving()) {
                    offset = -10;
                }
                if (entity.stats[19] > 0) {
                    offset = -10 * entity.stats[19] / 100;
                }
                drawY += offset;
            }
        } else if (entity.kind == 21) {
            drawY -= 23;
        } else if (entity.kind != 12) {
            if (entity.kind == 27) {
                drawY -= 25;
            } else {
                if (entity.kind != 31) {
                    return;
                }
                drawY -= 65;
            }
        }
        actionPanel.setPosition(drawX, drawY);
        // While the player has an active item, the panel animation restarts every frame for
        // non-type-11 entities. For type 11 it restarts only once, when cheatEnabled was set, and
        // that flag is consumed here.
        if (player.activeItem != -1 && (entity.kind != 11 || cheatEnabled)) {
            cheatEnabled = false;
            actionPanel.paint();
        }
        // panelFlag is true only while the panel shows frame 85 or 86.
        Entity.panelFlag = false;
        if (actionPanel.getFrame() == 86 || actionPanel.getFrame() == 85) {
            Entity.panelFlag = true;
        }
    }
    /**
     * Draws an outline of a world-space rectangle. The width and height are converted from fixed
     * point by shifting right 8.
     */
    private static void drawRectOverlay(int[] rect, int color) {
        MathUtil.setColor(color);
        MathUtil.drawRect(toScreenX(rect[0]), toScreenY(rect[1]), rect[2] - rect[0] >> 8, rect[3] - rect[1] >> 8);
    }
    /**
     * Releases every actor, then empties all 1000 slots of the entity pool and zeroes its count.
     */
    private static void resetWorld() {
        releaseEntities();
        for (int i = 0; i < 1000; i++) {
            Entity.registry[i] = null;
            Entity.waypointCount = 0;
        }
    }
    private static void releaseEntities() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].release();
            actors[i] = null;
        }
        actorCount = 0;
    }
    /**
     * Orders two entities by priority ascending, then by posY ascending when the priorities are
     * equal.
     */
    private static boolean isLowerPriority(Entity first, Entity second) {
        if (first.zOrder < second.zOrder) {
            return true;
        }
        if (first.zOrder == second.zOrder && first.posY < second.posY) {
            return true;
        }
        return false;
    }
    /**
     * Appends to the actor list. Once 1500 entries are stored, further entities are silently
     * dropped.
     */
    static void addEntity(Entity entity) {
        if (actorCount < 1500) {
            actors[actorCount] = entity;
            actorCount++;
        }
    }
    /**
     * Quadratic exchange sort by ascending id over the actors from index from to the end. An
     * element at the outer position with id -1 is swapped with every later element as the inner
     * loop passes.
     */
    private static void sortEntitiesFrom(int from) {
        for (int outer = from; outer < actorCount - 1; outer++) {
            for (int inner = outer; inner < actorCount; inner++) {
                if (actors[outer].id > actors[inner].id
                        || actors[outer].id == -1) {
                    Entity temp = actors[outer];
                    actors[outer] = actors[inner];
                    actors[inner] = temp;
                }
                
            }
        }
    }
    /**
     * Runs only while compactPending is true, and always clears compactPending afterwards. Actors
     * with flag bit 0x8000 are released and removed. Survivors shift down in their original order, and
     * actorCount becomes the survivor count.
     */
    private static void compactEntities() {
        if (compactPending) {
            int removed = 0;
            int skipped = 0;
            int write = 0;
            for (int read = 0; read < actorCount; read++) {
                if ((actors[read].flags & 0x8000) != 0) {
                    actors[read].release();
                    actors[read] = null;
                } else {
                    if (write != read) {
                        actors[write] = actors[read];
                        actors[read] = null;
                    }
                    write++;
                }
            }
            actorCount = write;
        }
        compactPending = false;
    }
    /**
     * Maps a key code to a single bit. The digits use bits 0 to 9, star and pound use bits 18 and
     * 19, and the negative codes use bits 10 to 17. Unknown codes give 0, which the callers
     * ignore.
     */
    private static int keyCodeToMask(int key) {
        switch (key) {
            case -5:
                return 16384;

            case KEY_NUM0:
                return 1 << 0;

            case KEY_NUM1:
                return 1 << 1;

            case KEY_NUM2:
                return 1 << 2;

            case KEY_NUM3:
                return 1 << 3;

            case KEY_NUM4:
                return 1 << 4;

            case KEY_NUM5:
                return 1 << 5;

            case KEY_NUM6:
                return 1 << 6;

            case KEY_NUM7:
                return 1 << 7;

            case KEY_NUM8:
                return 1 << 8;

            case KEY_NUM9:
                return 1 << 9;

            case KEY_STAR:
                return 1 << 18;

            case KEY_POUND:
                return 1 << 19;

            case -1:
                return 1 << 10;

            case -2:
                return 1 << 11;

            case -3:
                return 1 << 12;

            case -4:
                return 1 << 13;

            case -6:
                return 1 << 15;

            case -7:
                return 1 << 16;

            case -8:
                return 1 << 17;

            default:
                return 0;
        }
    }
    /**
     * Runs cheat number index and sets cheatMessage from cheatNames[index], plus " disable" when a
     * toggle was switched off. cheatMessageTimer is set to 30 along with the message. Indexes 5 and 6 do
     * nothing. Cases 0, 8 and 9 act only in currentState 17.
     */
    static void applyCheat(int index) {
        switch (index) {
            case 0:
                if (currentState != 17) {
                    return;
                }
                cheatFastMove = !cheatFastMove;
                // Switching cheat 0 off puts the player back in a standing state: movement
                // stopped, state 1, action 0, priority 20. Move bounds return to the whole world
                // size and every target reference is cleared.
                if (!cheatFastMove) {
                    player.velX = 0;
                    player.velY = 0;
                    player.state = 1;
                    player.setAnim(0, -1);
                    player.zOrder = 20;
                    PlayerCharacter.moveBounds[0] = 0;
                    PlayerCharacter.moveBounds[1] = 0;
                    PlayerCharacter.moveBounds[2] = layoutMetrics[2];
                    PlayerCharacter.moveBounds[3] = layoutMetrics[3];
                    player.target = null;
                    player.ropeAnchor = null;
                    cheatTarget = null;
                }
                cheatMessage = cheatNames[index];
                if (!cheatFastMove) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 1:
                cheatShowRect = !cheatShowRect;
                cheatMessage = cheatNames[index];
                if (!cheatShowRect) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 2:
                cheatShowPhy = !cheatShowPhy;
                cheatMessage = cheatNames[index];
                if (!cheatShowPhy) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 3:
                cheatShowWays = !cheatShowWays;
                cheatMessage = cheatNames[index];
                if (!cheatShowWays) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 4:
                cheatGolden = !cheatGolden;
                cheatMessage = cheatNames[index];
                if (!cheatGolden) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 7:
                cheatMessage = cheatNames[index];
                cheatMessageTimer = 30;
                allStagesDone = true;
                // Unlocking everything sets the unlock count to the jump table's length and marks
                // every unlocked flag true.
                unlockedLevels = levelKinds.length;
                for (int i = 0; i < unlockedFlags.length; i++) {
                    unlockedFlags[i] = true;
                }
                break;
            case 8:
                if (currentState != 17) {
                    return;
                }
                cheatMessage = cheatNames[index];
                cheatMessageTimer = 30;
                completeLevel();
                return;
            case 9:
                if (currentState != 17) {
                    return;
                }
                cheatMessage = cheatNames[index];
                cheatMessageTimer = 30;
                failLevel();
                break;
        }
    }
    private static void closeCheatMenu() {
        cheatEntryActive = false;
        cheatMenuOpen = false;
        cheatMessage = "Close Cheat";
        cheatMessageTimer = 30;
    }
    /**
     * Reads the cheat keys once per frame after advanceKeyState. '#' starts entering the code
     * sequence while the menu is closed. While the menu is open, '#' applies the first cheat whose
     * mask matches the last press set (lastKeysDown), or closes the menu if none matches. '*' toggles
     * cheat 0 only while the menu is open.
     */
    private static void updateCheatInput() {
        if (isKeyPressed(262144) /* '*' key */) {
            if (cheatMenuOpen) {
                applyCheat(0);
            }
        } else if (isKeyPressed(524288) /* '#' key */) {
            if (!cheatMenuOpen) {
                cheatEntryActive = true;
                cheatIndex = 0;
                // The return means the first step of the sequence is checked on a later frame, not
                // on the '#' press itself.
                return;
            }
            for (int i = 0; i < cheatMasks.length; i++) {
                if ((lastKeysDown & cheatMasks[i]) != 0) {
                    applyCheat(i);
                    return;
                }
            }
            closeCheatMenu();
        }
        // Each frame the next expected key in cheatSequence advances the entry. Any other new
        // press cancels it and starts over from the first step.
        if (cheatEntryActive) {
            if (isKeyPressed(cheatSequence[cheatIndex])) {
                cheatIndex++;
                if (cheatIndex >= cheatSequence.length) {
                    cheatMenuOpen = true;
                    cheatEntryActive = false;
                    cheatIndex = 0;
                    cheatMessage = "Open Cheat";
                    cheatMessageTimer = 30;
                    return;
                }
            } else if (anyKeyPressed()) {
                cheatEntryActive = false;
                cheatIndex = 0;
            }
        }
    }
    /**
     * Runs once per frame and turns the keys gathered since the last call into the sets the query
     * methods read, then clears the accumulators. lastKeysDown and framesSincePress are updated
     * from the previous frame's press set before keysDown is recomputed.
     */
    private static void advanceKeyState() {
        if (keysDown != 0) {
            lastKeysDown = keysDown;
            framesSincePress = 0;
        }
        framesSincePress++;
        if (keysPrev != keysPendingEdge) {
            keyHeldFrames = -1;
        }
        if (keysPrev != 0) {
            keyHeldFrames++;
        }
        keysPrev = keysPendingEdge;
        // A key pressed and released within the same frame is left out of keysDown, but it still
        // appears in keysReleased.
        keysDown = keysPressed & ~keysReleasedCur;
        keysReleased = keysReleasedCur;
        keysPendingEdge &= ~keysReleasedCur;
        keysPressed = 0;
        keysReleasedCur = 0;
    }
    protected final void keyPressed(int key) {
        // While number keys are disabled, direct calls are ignored unless handleKeyPress has
        // lowered directKeysBlocked for the call.
        if (!TouchInputHandler.numberKeysEnabled && directKeysBlocked) {
            return;
        }
        keysPressed |= keyCodeToMask(key);
        keysPrev |= keysPressed;
        keysPendingEdge |= keysPressed;
    }
    protected final void keyReleased(int key) {
        if (!TouchInputHandler.numberKeysEnabled && directKeysBlocked) {
            return;
        }
        keysReleasedCur |= keyCodeToMask(key);
        keysPendingEdge &= ~keysReleasedCur;
    }
    /**
     * When number keys are disabled, auto-repeat events are dropped. For other events directKeysBlocked is
     * lowered around the keyPressed call so the gate there lets it through, then raised again.
     */
    public final void handleKeyPress(int key, boolean repeat) {
        if (TouchInputHandler.numberKeysEnabled) {
            keyPressed(key);
            return;
        }
        if (repeat) {
            return;
        }
        directKeysBlocked = false;
        keyPressed(key);
        directKeysBlocked = true;
    }
    public final void handleKeyRelease(int key, boolean repeat) {
        if (TouchInputHandler.numberKeysEnabled) {
            keyReleased(key);
            return;
        }
        if (repeat) {
            return;
        }
        directKeysBlocked = false;
        keyReleased(key);
        directKeysBlocked = true;
    }
    public static boolean isKeyDown(int mask) {
        if ((keysPrev & mask) != 0) {
            return true;
        }
        return false;
    }
    public static boolean isKeyPressed(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }
    public static boolean isKeyReleased(int mask) {
        if ((keysReleased & mask) != 0) {
            return true;
        }
        return false;
    }
    /**
     * True only when the mask is in this frame's press set, that set equals the previous non-zero
     * press set, and fewer than 5 frames have passed since then. A first press after a pause
     * returns false. Pressing the same key again, for example 3 frames after the last press,
     * returns true.
     */
    public static boolean isKeyPressedAgain(int mask) {
        if ((keysDown & mask) != 0 && keysDown == lastKeysDown
                && framesSincePress < 5) {
            return true;
        }
        return false;
    }
    public static boolean anyKeyPressed() {
        if (keysDown != 0) {
            return true;
        }
        return false;
    }
    /**
     * lastKeysDown and framesSincePress keep their values here.
     */
    public static void clearKeyState() {
        keysPendingEdge = 0;
        keysPrev = 0;
        keysDown = 0;
        keysReleased = 0;
        keysPressed = 0;
        keysReleasedCur = 0;
    }
    /**
     * Removes the mask from the held and press sets, so later checks in the same frame no longer
     * see those keys.
     */
    public static void consumeKey(int mask) {
        keysPrev &= ~mask;
        keysDown &= ~mask;
    }
    /**
     * An all-zero rectangle counts as empty in rectsIntersect.
     */
    public static void clearRect(int[] rect) {
        rect[0] = rect[2] = rect[1] = rect[3] = 0;
    }
    public static int toScreenX(int x) {
        return (x >> 8) - Sprite.getCameraX(1) + 0;
    }
    public static int toScreenY(int y) {
        return (y >> 8) - Sprite.getCameraY(1) + 0;
    }
    public static int clamp(int value, int low, int high) {
        int atLeast = Math.max(value, low);
        return Math.min(atLeast, high);
    }
    /**
     * Inclusive range test that works whichever bound is larger. For example, 5 lies between 8 and
     * 2.
     */
    private static boolean isBetween(int value, int from, int to) {
        if (from < to) {
            if (value >= from && value <= to) {
                return true;
            }
            return false;
        }
        if (value >= to && value <= from) {
            return true;
        }
        return false;
    }
    public static boolean isInsideBox(int x, int y, int x1, int y1, int x2, int y2) {
        if (isBetween(x, x1, x2) && isBetween(y, y1, y2)) {
            return true;
        }
        return false;
    }
    public static boolean isPointInRect(int x, int y, int[] rect) {
        if (isBetween(x, rect[0], rect[2])
                && isBetween(y, rect[1], rect[3])) {
            return true;
        }
        return false;
    }
    /**
     * Returns false if either rectangle is all zeros. Otherwise it is an inclusive overlap test,
     * so rectangles that only share an edge count as intersecting.
     */
    public static boolean rectsIntersect(int[] rectA, int[] rectB) {
        if (rectA[0] != 0 || rectA[2] != 0 || rectA[1] != 0
                || rectA[3] != 0) {
            if (rectB[0] != 0 || rectB[2] != 0 || rectB[1] != 0
                    || rectB[3] != 0) {
                if (rectA[0] <= rectB[2] && rectA[2] >= rectB[0]
                        && rectA[1] <= rectB[3]
                        && rectA[3] >= rectB[1]) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }
    public static boolean boxesOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2
                && ay2 >= by1) {
            return true;
        }
        return false;
    }
    public static boolean isRectInside(int[] inner, int[] outer) {
        if (inner[0] >= outer[0] && inner[1] >= outer[1]
                && inner[2] <= outer[2]
                && inner[3] <= outer[3]) {
            return true;
        }
        return false;
    }
    /**
     * Only entities of type 2 can hit. The target's bounds are refreshed first so the test uses
     * its current position.
     */
    public static boolean canReachTarget(Entity entity, Entity target) {
        if (entity != null && target != null) {
            if (entity.kind != 2) {
                return false;
            }
            target.updateBox(0);
            return canHitRect(entity, target.hitRect);
        }
        return false;
    }
    public static boolean canHitRect(Entity entity, int[] rect) {
        if (entity != null && rect != null) {
            if (entity.kind != 2) {
                return false;
            }
            // The segment runs from the point stored in stats[1] and stats[2], shifted into fixed
            // point, to the entity's current position. This lets a moving entity hit what it
            // passed through between frames.
            int x1 = entity.stats[1] << 8;
            int y1 = entity.stats[2] << 8;
            int x2 = entity.posX;
            int y2 = entity.posY;
            int w = rect[2] - rect[0];
            int h = rect[3] - rect[1];
            return collidesWithBox(x1, y1, x2, y2, rect[0], rect[1], w, h);
        }
        return false;
    }
    /**
     * Cheap rejections come first, for when both segment ends lie beyond the same side of the box.
     * Only segments that survive them reach lineIntersectsRect, where any non-zero result counts
     * as a hit.
     */
    public static boolean collidesWithBox(int x1, int y1, int x2, int y2, int x, int y, int w, int h) {
        if (x1 < x && x2 < x) {
            return false;
        }
        if (y1 < y && y2 < y) {
            return false;
        }
        if (y1 > y + h && y2 > y + h) {
            return false;
        }
        if (x1 > x + w && x2 > x + w) {
            return false;
        }
        if (MathUtil.lineIntersectsRect(x1, y1, x2, y2, x, y, w, h) != 0) {
            return true;
        }
        return false;
    }
    // Octagonal approximation of the Euclidean length of (dx, dy).
    private static int approxDistance(int dx, int dy) {
        // Computes the larger axis plus the smaller times 3/8 using shifts (1 - 1/2 - 1/4 + 1/8).
        // For example, dx=30 and dy=40 give 70 - 15 - 7 + 3 = 51, against a true length of 50.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int smaller = dx > dy ? dy : dx;
        return dx + dy - (smaller >> 1) - (smaller >> 2)
                + (smaller >> 3);
    }
    public static int distanceBetween(int x1, int y1, int x2, int y2) {
        // The inputs are fixed point, and the result is in whole pixels.
        return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
    }
    public static int distanceBetweenEntities(Entity first, Entity second) {
        return distanceBetween(first.posX, first.posY, second.posX, second.posY);
    }
    /**
     * Converts pixels to 30-pixel tiles. For example, (65, 40) is tile (2, 1) at index 2 +
     * 1*width. Points outside the world return 2.
     */
    public static int tileCostAtPixel(int px, int py) {
        if (px >= 0 && px < layoutMetrics[2] && py >= 0 && py < layoutMetrics[3]) {
            int tx = px / 30;
            int ty = py / 30;
            return tileCosts[tx + ty * layoutMetrics[0]] + 1;
        }
        return 2;
    }
    public static int tileCostAt(int tx, int ty) {
        if (tx >= 0 && tx < layoutMetrics[0] && ty >= 0 && ty < layoutMetrics[1]) {
            return tileCosts[tx + ty * layoutMetrics[0]] + 1;
        }
        return 2;
    }
    /**
     * Stores cost minus one so that tileCost* reads back the same cost. Returns false and writes
     * nothing outside the grid.
     */
    public static boolean setTileCost(int x, int y, int cost) {
        if (x >= 0 && x < layoutMetrics[0] && y >= 0 && y < layoutMetrics[1]) {
            tileCosts[x + y * layoutMetrics[0]] = (byte) (cost - 1);
            return true;
        }
        return false;
    }
    /**
     * Shows one page of text per frame on a black 640x360 screen, taken from getLabel while
     * captionFromLabels is set and from levelTexts otherwise. A positive captionTicks keeps the page up for
     * that many frames before switching to the wait mode. With captionTicks at 0, each press of the
     * 16416 mask moves to the next page. Passing captionEnd resets all three indexes to -1 and
     * resumes the audio.
     */
    private static void updateCaptionScreen() {
        // Any -1 index, or a missing main track, leaves captionActive false and draws nothing.
        if (captionIndex == -1 || captionEnd == -1 || captionTicks == -1 || mainTrack == null) {
            captionActive = false;
            return;
        }
        captionActive = true;
        MathUtil.setColor(0);
        MathUtil.fillRect(0, 0, 640, 360);
        sprites[5].setStyle(2);
        String text;
        if (captionFromLabels) {
            text = getLabel(captionIndex);
        } else {
            text = levelTexts[captionIndex];
        }
        short[] textSize = sprites[5].layoutText(text, 620, 320);
        sprites[5].drawLayoutText(MathUtil.graphics, text, textSize, 320, 180, 0, 100, 3);
        if (captionTicks == 0) {
            if (isBlinkOn()) {
                MenuLayout.drawTextById(38, 0, 1, 0, 0);
            }
            mainTrack.pause();
            if (isKeyPressed(16416)) {
                if (captionIndex < captionEnd) {
                    captionIndex++;
                    return;
                }
                captionTicks = -1;
                captionEnd = -1;
                captionIndex = -1;
                mainTrack.resume();
                return;
            }
        } else {
            if (captionTicks-- > 0) {
                mainTrack.pause();
                return;
            }
            if (captionTicks < 0) {
                if (captionIndex < captionEnd) {
                    captionIndex++;
                    return;
                }
                captionTicks = -1;
                captionEnd = -1;
                captionIndex = -1;
                mainTrack.resume();
            }
        }
    }
    /**
     * Moves fadeAlpha one step per call. Touch regions stay disabled while a fade is running. Mode
     * 1 ends by returning to mode 0, while mode 2 stays at 16 until another mode is set.
     */
    private static void updateFade() {
        switch (fadeMode) {
            case 1:
                fadeAlpha--;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    fadeMode = 0;
                }
                TouchInputHandler.padActive = false;
                return;
            case 2:
                fadeAlpha++;
                if (fadeAlpha >= 16) {
                    fadeAlpha = 16;
                }
                TouchInputHandler.padActive = false;
            default:
                return;
        }
    }
    public static void beginCoverFade() {
        fadeMode = 2;
        fadeAlpha = 0;
    }
    public static void beginRevealFade() {
        fadeMode = 1;
        fadeAlpha = 16;
    }
    /**
     * Draws black bars from the top and bottom, each 180*fadeAlpha/16 tall. For example, alpha 8
     * gives 90-pixel bars and alpha 16 covers all 360 lines. The bottom bar is one line taller so
     * no gap is left at full cover. With no fade running, the touch pad comes back on unless
     * bossActive is set.
     */
    private static void drawFade(Graphics graphics) {
        if (fadeMode == 0) {
            if (!bossActive) {
                TouchInputHandler.padActive = true;
            }
            return;
        }
        MathUtil.setColor(0);
        int band = 180 * fadeAlpha / 16;
        MathUtil.fillRect(graphics, 0, 0, 640, band);
        MathUtil.fillRect(graphics, 0, 360 - band - 1, 640, band + 1);
    }
    public static void setTrackCountdown(int frames) {
        trackCountdown = frames;
    }
    /**
     * Chooses one of four corner areas of the 640x360 screen: 0 is top-left, 1 is bottom-left, 2
     * is top-right and 3 is bottom-right. A random effect id is spawned there with time 100.
     */
    public static void spawnRandomEffect() {
        int id = MathUtil.randomRange(1, 4);
        int corner = MathUtil.randomRange(0, 3);
        int x = MathUtil.randomRange(0, 160);
        int y = MathUtil.randomRange(0, 90);
        switch (corner) {
            case 1:
                y = MathUtil.randomRange(270, 360);
                break;
            case 2:
                x = MathUtil.randomRange(480, 640);
                break;
            case 3:
                x = MathUtil.randomRange(480, 640);
                y = MathUtil.randomRange(270, 360);
        }
        spawnEffect(id, 0, x, y, 100);
    }
    /**
     * Builds a 7-value parameter list for entity kind 16. It holds -1, the world size, the effect
     * id and the position. The type is stored in the new entity's state and drawOrder in its
     * zOrder. Type-0 effects are counted in type0EffectCount and refused once 3 have been spawned. The
     * count only goes up when Entity.spawn returns an entity.
     */
    public static void spawnEffect(int id, int type, int x, int y, int drawOrder) {
        if (!bloodEnabled) {
            return;
        }
        if (type == 0 && type0EffectCount >= 3) {
            return;
        }
        short[] params;
        (params = new short[7])[0] = 16;
        params[1] = -1;
        params[2] = (short) layoutMetrics[2];
        params[3] = (short) layoutMetrics[3];
        params[4] = (short) id;
        params[5] = (short) x;
        params[6] = (short) y;

        Entity spawned;
        if ((spawned = Entity.create(16, params)) != null) {
            spawned.state = type;
            spawned.zOrder = drawOrder;
            if (type == 0) {
                type0EffectCount++;
            }
        }
    }
    /**
     * Button-mash meter. The value falls by 1 every call and rises by step on each press that
     * isKeyPressedAgain accepts. Returns 1 when it reaches end, 0 when it is empty and 2 otherwise.
     * For example, with start 10, end 30 and step 4, a call with such a press gives 10 - 1 + 4 =
     * 13.
     */
    public static int stepProgress(int key, int start, int end, int step) {
        // Re-initialisation happens only while mashRestart is true. A success sets it, so the call
        // after reaching end starts again from start.
        if (mashRestart) {
            mashStart = start;
            mashTarget = end;
            mashValue = mashStart;
            mashRestart = false;
        }
        mashValue--;
        if (isKeyPressedAgain(key)) {
            mashValue += step;
        }
        if (mashValue >= mashTarget) {
            mashValue = mashTarget;
            mashRestart = true;
            return 1;
        }
        if (mashValue <= 0) {
            mashValue = 0;
            return 0;
        }
        return 2;
    }
    /**
     * A scale of 0 or below turns slow motion off and sets slowMoScale back to 1. Any positive
     * scale is stored as is.
     */
    public static void setSpeedScale(int scale) {
        if (scale <= 0) {
            slowMoScale = 1;
            slowMo = false;
            return;
        }
        slowMoScale = scale;
        slowMo = true;
    }
    public static void resetSpeedScale() {
        slowMo = false;
        slowMoScale = 1;
    }

	/*
	 * Holds the shared world state as static fields, together with the per-frame routines that draw
	 * the HUD, weather particles, background enemies, fade bars, full-screen transitions and a loading
	 * bar. It also loads track data and text tables. World positions are turned into screen
	 * positions with cameraX and cameraY, or with toScreenX and toScreenY. Snow and rain share one set
	 * of particle arrays, and particlesSeeded records whether those arrays have been seeded. The enemy arrays
	 * exist only between initBackgroundEnemies and clearBackgroundEnemies. HUD sprites are created
	 * lazily on first use and cached in static fields, so later calls only move and paint them.
	 */
	/**
	 * Every field and nearly every method is static, so all callers share one world state; the
	 * unqualified drawing helpers such as setColor, fillRect and drawRect are called as statics.
	 */


    private static void collectVisibleActors() {
        // Per-frame counters start from zero before the entity list is compacted. The indices
        // stored below refer to positions after compaction, so compactEntities must run first.
        drawCount = updateCount = shotCount = 0;
        Entity.resetLiveCount();
        compactEntities();

        // Collect priority entities and a fixed set of type ids, at most 250
        activeCount = 0;
        // An actor qualifies if it is flagged as priority or its kind is in the fixed list. Once
        // 250 indices are stored, later matches are dropped without notice.
        for (int i = 0; i < actorCount; i++) {
            Entity e = actors[i];

            if ((e.isAwake() || e.kind == 104
                    || e.kind == 100
                    || e.kind == 101
                    || e.kind == 102
                    || e.kind == 103
                    || e.kind == 2
                    || e.kind == 18
                    || e.kind == 8
                    || e.kind == 0
                    || e.kind == 26
                    || e.kind == 22
                    || e.kind == 23
                    || e.kind == 201
                    || e.kind == 200
                    || e.kind == 106
                    || e.kind == 20
                    || e.kind == 5
                    || e.kind == 29
                    || e.kind == 11
            ) && activeCount < 250) {
                activeIndices[activeCount++] = i;
            }
        }
    }

    /**
     * The first byte is the track count, read as a signed byte, so it covers 0 to 127 tracks.
     * Each track has a two-byte little-endian id stored in trackIds, a one-byte layer count, and
     * two skipped bytes. Each layer is then copied out as its own block.
     */
    private static void parseTracks(byte[] buf) {
        // parse the track data buffer into per-layer byte blocks
        int readPos = 0;
        readPos++;
        short trackCount;
        trackData = new byte[trackCount = (short) buf[0]][][];
        trackIds = new short[trackCount];
        for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            trackIds[trackIndex] = (short) ((buf[readPos] & 0xFF) + ((buf[readPos + 1] & 0xFF) << 8));
            readPos += 2;
            // The layer count is also a signed byte, so a track holds at most 127 layers.
            byte layerCount = buf[readPos++];
            readPos += 2;
            trackData[trackIndex] = new byte[layerCount][];
            int[] entryOffsets = new int[layerCount];

            for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
                int layerStart = readPos;
                byte layerType = buf[readPos++];
                // Every layer header starts with a type byte and one more byte. Types 2 and 3
                // carry two extra header bytes, so the entry count sits at offset 2 or 4.
                readPos++;
                switch (layerType) {
                    case 2:
                        readPos += 2;
                        break;
                    case 3:
                        readPos += 2;
                        break;
                    default:
                        break;
                }
                // Little-endian entry count: low byte first, high byte shifted left by 8. For
                // example, bytes 0x05 0x01 give 5 + 256 = 261.
                short entryCount = (short) ((buf[readPos] & 0xFF) + ((buf[readPos + 1] & 0xFF) << 8));
                readPos += 2;
                int entriesStart = readPos;
                // Entries are walked only to find where the layer ends. Each entry has two fixed
                // bytes, a parameter count, and then parameters whose payload size depends on
                // their id.
                for (int entry = 0; entry < entryCount; entry++) {
                    readPos += 2;
                    byte paramCount = buf[readPos++];
                    for (int k = 0; k < paramCount; k++) {
                        byte param;
                        // Ids of 100 and above take their payload size from eventLengths. The
                        // id is a signed byte, so those ids run from 100 to 127.
                        if ((param = buf[readPos++]) >= 100) {
                            new StringBuffer().append("READING CUSTOM PARAM").append(param).append(" ").append(eventLength(param));
                            readPos += eventLength(param);
                        } else {
                            switch (param) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    readPos += 2;
                                    readPos += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    readPos++;
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 43:
                                case 44:
                                    readPos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Plus binds tighter than shift here, so the size is ((param -
                                    // 34) % 3 + 1) * 2 + 2. That gives 4 bytes for 34, 6 for 35
                                    // and 8 for 36.
                                    readPos += ((param - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Same formula without the extra two bytes, giving 2 bytes for
                                    // 37, 4 for 38 and 6 for 39. Ids not listed carry no payload.
                                    readPos += (param - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Length of the whole layer, from its type byte through its last parameter byte.
                // Two more bytes are reserved after it for the entries offset.
                int layerLength = readPos - layerStart;
                trackData[trackIndex][layerIndex] = new byte[layerLength + 2];
                // Distance from the layer start to its first entry. It is 4 for plain layer types
                // and 6 for types 2 and 3, because the header is 1 + 1 (+ 2) bytes plus the 2-byte
                // count.
                entryOffsets[layerIndex] = entriesStart - layerStart;
                System.arraycopy(buf, layerStart, trackData[trackIndex][layerIndex], 0, layerLength);
                // the entries offset is appended as two little-endian bytes
                trackData[trackIndex][layerIndex][layerLength] = (byte) (entryOffsets[layerIndex] & 0xFF);
                trackData[trackIndex][layerIndex][layerLength + 1] = (byte) (entryOffsets[layerIndex] >> 8 & 0xFF);
            }
        }
    }

    /**
     * Drops the parsed track tables and the main track reference. parseTracks must run again
     * before anything reads trackData or trackIds.
     */
    private static void clearTracks() {
        trackData = null;
        trackIds = null;
        mainTrack = null;
    }

    /**
     * Maps a custom parameter id of 100 or more to its payload size. Id 100 reads entry 0, so the
     * table must cover every custom id that appears in the data.
     */
    static int eventLength(int id) {
        return eventLengths[id - 100];
    }

    /**
     * Snow drawn in world coordinates. The visible particle count rises by one per frame up to 120
     * and then falls back to 0, flipping direction each time snowPhaseFrames reaches the randomly
     * chosen snowPhaseLength.
     */
    private static void drawSnow(Graphics g, int color) {
        snowPhaseFrames++;
        if (snowPhaseFrames >= snowPhaseLength) {
            snowPhaseFrames = 0;
            snowPhaseLength = durationSteps[MathUtil.randomRange(0, 2)];
            snowRising = !snowRising;
        }
        int i;
        if (!particlesSeeded) {
            // First call after a reset: all 120 particles are scattered over a 640 by 360 area
            // placed at the camera, so they start in view.
            for (i = 0; i < 120; i++) {
                particleX[i] = (((MathUtil.nextRandom() % 100) * 640) / 100) + cameraX;
                particleY[i] = (((MathUtil.nextRandom() % 100) * 360) / 100) + cameraY;
                particleSpeed[i] = (MathUtil.nextRandom() % 5) - 5;
                particleKind[i] = (byte) (MathUtil.nextRandom() % 2);
            }
            particlesSeeded = true;
        }
        if (snowRising) {
            // Adding
            particleCount++;
            if (particleCount >= 120) {
                particleCount = 120;
            }
        } else {
            // Dropping
            particleCount--;
            if (particleCount <= 0) {
                particleCount = 0;
            }
        }
        g.setColor(color);
        // Wind control. While windTimer is above 1 it just counts down. Otherwise a nonzero wind
        // moves one step toward zero every 3 frames, and when it reaches zero a pause of 80 or
        // more frames starts. After that pause, a new wind from -3 to 3 is chosen.
        if (windTimer > 1) {
            windTimer--;
        } else if (windSpeed != 0) {
            windSpeed -= windSpeed > 0 ? 1 : -1;
            windTimer = 3;
            if (windSpeed == 0) {
                windTimer = 80 + (MathUtil.nextRandom() % 30);
            }
        } else {
            windTimer = 80 + (MathUtil.nextRandom() % 30);
            windSpeed = MathUtil.randomRange(-3, 3);
        }
        for (i = 0; i < particleCount; i++) {
            particleX[i] += particleSpeed[i] + windSpeed;
            // Every flake falls one pixel per frame, and kind 0 falls two, so the two kinds drift
            // at different depths.
            particleY[i]++;
            if (particleKind[i] == 0) {
                particleY[i]++;
            }
            // Wraps the flake into the 640-wide window that starts at cameraX. For example, with
            // cameraX 100 and x 95: (95 + 640 - 100) % 640 + 100 = 735, the far right edge. The
            // same is done for y over 360.
            particleX[i] = (particleX[i] + 640 - cameraX) % 640 + cameraX;
            particleY[i] = (particleY[i] + 360 - cameraY) % 360 + cameraY;
            if (particleKind[i] != 0) {
                MathUtil.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX, particleY[i] - cameraY);
            } else {
                MathUtil.drawRect(particleX[i] - cameraX, particleY[i] - cameraY, 1, 1);
            }
        }
    }

    private static void resetParticles() {
        particlesSeeded = false;
        snowRising = true;
        clearBackgroundEnemies();
    }

    /**
     * Rain of small crosses in screen coordinates, using 50 particles. It forces snowRising on,
     * which the snow routine also reads because the two share this state.
     */
    private static void drawRain(Graphics g, int color, int riseSpeed) {
        snowPhaseFrames++;
        snowRising = true;
        int i;
        if (!particlesSeeded) {
            for (i = 0; i < 50; i++) {
                particleX[i] = MathUtil.nextRandom() % 640;
                particleY[i] = MathUtil.nextRandom() % 360;
                particleSpeed[i] = MathUtil.randomRange(5, 15);
                particleKind[i] = 0;
            }
            particlesSeeded = true;
        }
        g.setColor(color);
        for (i = 0; i < 50; i++) {
            // Particles move up by riseSpeed each frame, or down when riseSpeed is negative. A
            // single add or subtract of 360 wraps them, so riseSpeed has to stay within one screen
            // height.
            particleY[i] -= riseSpeed;
            if (particleY[i] < 0) {
                particleY[i] += 360;
            } else if (particleY[i] > 360) {
                particleY[i] -= 360;
            }
            // particleKind counts from 0 up to the particle's speed (5 to 15) and restarts.
            // Dividing by 5 gives the cross's half-length, so a particle with speed 15 grows from
            // 0 to 3 pixels and then snaps back.
            particleKind[i]++;
            if (particleKind[i] > particleSpeed[i]) {
                particleKind[i] = 0;
            }
            int x = particleKind[i] / 5;
            MathUtil.drawLine(g, particleX[i] - x, particleY[i], particleX[i] + x, particleY[i]);
            MathUtil.drawLine(g, particleX[i], particleY[i] - x, particleX[i], particleY[i] + x);
        }
    }

    /**
     * Allocates the eight enemy slots and marks every one free. It must run before
     * updateBackgroundEnemies or drawBackgroundEnemies, because clearBackgroundEnemies leaves these
     * arrays null.
     */
    public static void initBackgroundEnemies() {
        enemySpawnX = new int[8];
        enemySpawnY = new int[8];
        for (int i = 0; i < 8; i++) {
            enemySpawnX[i] = -1;
        }
        enemySpeed = new int[8];
        enemyKind = new byte[8];
    }

    /**
     * Called from resetParticles, so a weather reset also frees the enemy arrays until
     * initBackgroundEnemies runs again.
     */
    private static void clearBackgroundEnemies() {
        enemySpawnX = null;
        enemySpawnY = null;
        enemySpeed = null;
        enemyKind = null;
    }

    public static void updateBackgroundEnemies() {
        int i;
        // 80 shifted left by 10 gives 81920. Spawns land between 81920 and 163840 outside the area
        // bounds, and a slot is freed once it drifts more than 245760 past them.
        int minX = 80 << 10;
        int maxX = minX << 1;
        int range = minX + maxX;
        for (i = 0; i < 8; i++) {
            if (enemySpawnX[i] == -1) {
                // A nonnegative random picks a spawn to the right of viewRect[2]; otherwise the
                // spawn goes to the left of viewRect[0].
                if (MathUtil.nextRandom() >= 0) {
                    enemySpawnX[i] = MathUtil.randomRange(viewRect[2] + minX, viewRect[2] + maxX);
                } else {
                    enemySpawnX[i] = MathUtil.randomRange(viewRect[0] - maxX, viewRect[0] - minX);
                }
                // Shift binds after plus, so the lower bound is the average of player.bounds[1]
                // and bounds[3]. Enemies therefore appear between that point and viewRect[3].
                enemySpawnY[i] = MathUtil.randomRange(player.bounds[1] + player.bounds[3] >> 1, viewRect[3]);
                // Speeds are always negative, so every enemy drifts toward smaller x.
                enemySpeed[i] = MathUtil.randomRange(-1280, -256);
                enemyKind[i] = (byte) MathUtil.randomRange(0, 3);
            } else {
                // A slot freed here is filled again only on the next call, not in the same pass.
                enemySpawnX[i] = enemySpawnX[i] + enemySpeed[i];
                if (enemySpawnX[i] > viewRect[2] + range || enemySpawnX[i] < viewRect[0] - range) {
                    enemySpawnX[i] = -1;
                }
            }
        }
    }

    /**
     * Draws each live slot with gameSprites[45], using enemyKind as the frame and converting world
     * positions through toScreenX and toScreenY.
     */
    public static void drawBackgroundEnemies() {
        for (int i = 0; i < 8; i++) {
            if (enemySpawnX[i] != -1) {
                gameSprites[45].drawFrame(MathUtil.graphics, enemyKind[i], 0, toScreenX(enemySpawnX[i]), toScreenY(enemySpawnY[i]), 0);
            }
        }
    }

    private static void updateLetterbox() {
        // letterboxStep moves the bar height each call. A fade-in goes 4, 8, 12, 15 and then holds at
        // 15. A fade-out goes 11, 7, 3, then 0, after which it stops drawing.
        letterboxHeight += letterboxStep;
        if (letterboxHeight <= 0) {
            letterboxHeight = 0;
            return;
        }
        if (letterboxHeight >= 15) {
            letterboxHeight = 15;
        }

        MathUtil.setColor(0);
        MathUtil.fillRect(0, 0, 640, letterboxHeight);
        MathUtil.fillRect(0, 360 - letterboxHeight, 640, letterboxHeight);
    }

    public static void startLetterbox() {
        letterboxHeight = 0;
        letterboxStep = 4;
    }

    public static void endLetterbox() {
        letterboxHeight = 15;
        letterboxStep = -4;
    }

    private static void resetTransition() {
        screenFadeMode = screenFadeAlpha = 0;
    }

    public static void startTransitionIn() {
        screenFadeAlpha = 0;
        screenFadeMode = 1;
    }

    public static void startTransitionOut() {
        screenFadeAlpha = 255;
        screenFadeMode = 2;
    }

    /**
     * Mode 1 covers the screen with black every frame while the level climbs 51, 102, 153, 204 to
     * 255, and it stays in mode 1 after that. Mode 2 also covers the screen, and it resets to idle
     * after five calls, when 255 reaches 0.
     */
    private static void drawTransition(Graphics g) {
        MathUtil.setColor(-16777216);
        switch (screenFadeMode) {
            case 1:
                screenFadeAlpha += 51;
                if (screenFadeAlpha < 255) {
                    MathUtil.setColor(screenFadeAlpha << 24);
                    MathUtil.fillRect(g, 0, 0, 640, 360);
                    return;
                } else if (screenFadeAlpha >= 255) {
                    screenFadeAlpha = 255;
                    MathUtil.setColor(0);
                    MathUtil.fillRect(g, 0, 0, 640, 360);
                    return;
                }
                break;
            case 2:
                screenFadeAlpha -= 51;
                MathUtil.setColor(screenFadeAlpha << 24);
                MathUtil.fillRect(g, 0, 0, 640, 360);

                if (screenFadeAlpha <= 0) {
                    resetTransition();
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads an int count, then count cumulative end offsets, then the raw bytes. Each string runs
     * from the previous end offset to its own, decoded as UTF-8. For example, offsets 3 and 7 give
     * bytes[0..3) and bytes[3..7).
     */
    private static void loadTexts(String name, int index) {
        int i;
        MathUtil.openResource(name);
        MathUtil.selectEntry(index);
        levelTexts = null;
        int count = MathUtil.readInt();
        new StringBuffer().append("textCount=").append(count);
        levelTexts = new String[count];
        // end offset of each string
        int[] endOffsets = new int[count];
        for (i = 0; i < count; i++) {
            endOffsets[i] = MathUtil.readInt();
        }
        // The last end offset is the total byte size, so count must be at least 1; with 0 this
        // index is out of range.
        int totalSize = endOffsets[count - 1];
        byte[] bytes = new byte[totalSize];
        MathUtil.readBytes(bytes, 0, totalSize);
        // The resource is closed before decoding. A decoding failure is only printed, which leaves
        // the remaining levelTexts entries null.
        MathUtil.closeResource();
        try {
            for (i = 0; i < count; i++) {
                if (i == 0) {
                    levelTexts[i] = new String(bytes, 0, endOffsets[i], "UTF-8");
                } else {
                    levelTexts[i] = new String(bytes, endOffsets[i - 1], endOffsets[i] - endOffsets[i - 1], "UTF-8");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws 65-pixel black bars at the top and bottom of the screen, the HUD frames from
     * gameSprites[36] centered on the screen, direction arrows, and control hints.
     */
    private static void drawScopeView(Graphics g) {
        setColor(0);
        fillRect(g, 0, 0, 640, 65);
        fillRect(g, 0, 295, 640, 65);

        if (hudFrameSprite == null) {
            hudFrameSprite = new Sprite(gameSprites[36], 0, 0);
        } else if (hudFrameSprite.sheet != gameSprites[36]) {
            hudFrameSprite.setSheet(gameSprites[36]);
        }

        hudFrameSprite.setAnim(1, -1);
        hudFrameSprite.advance(MathUtil.frameTime);
        hudFrameSprite.setPosition(320, 180);
        hudFrameSprite.paint();

        if (lockTimerSprite == null) {
            lockTimerSprite = new Sprite(gameSprites[36], 0, 0);
        }
        int timerFrame;
        // The frame follows PlayerCharacter.lockTimer: 8 at zero or below, 9 from 1 to 27, and 10
        // from 28 up. The same 28 threshold selects the alternate arrow frames below.
        if (PlayerCharacter.lockTimer > 0 && PlayerCharacter.lockTimer < 28) {
            timerFrame = 9;
        } else if (PlayerCharacter.lockTimer >= 28) {
            timerFrame = 10;
        } else {
            timerFrame = 8;
        }
        lockTimerSprite.setAnim(timerFrame, -1);
        lockTimerSprite.advance(MathUtil.frameTime);
        lockTimerSprite.setPosition(320, 180);
        lockTimerSprite.paint();

        // Draw directional arrows where the camera has not reached its limits
        if (!bossActive && (activeDialog == null || activeDialog != null && !activeDialog.waitsForKey())
                && getCameraMode() != 8) {
            // An arrow is shown for each side where the camera can still move: left while cameraX
            // is above cameraMinX, right while it is below cameraMaxX, and likewise up and down with
            // cameraMinY and cameraMaxY.
            if (cameraX > cameraMinX) {
                int frame = PlayerCharacter.lockTimer >= 28 ? 13 : 4;
                hudFrameSprite.sheet.drawFrame(g, frame, 0, 320, 180, 0);
            }
            if (cameraX < cameraMaxX + 0) {
                int frame = PlayerCharacter.lockTimer >= 28 ? 14 : 5;
                hudFrameSprite.sheet.drawFrame(g, frame, 0, 320, 180, 0);
            }
            if (cameraY > cameraMinY) {
                int frame = PlayerCharacter.lockTimer >= 28 ? 11 : 2;
                hudFrameSprite.sheet.drawFrame(g, frame, 0, 320, 180, 0);
            }
            if (cameraY < cameraMaxY) {
                int frame = PlayerCharacter.lockTimer >= 28 ? 12 : 3;
                hudFrameSprite.sheet.drawFrame(g, frame, 0, 320, 180, 0);
            }

            // Show control hints
            if (hintTicks < 32) {
                // When attacking with lockTimer below 28, label 327 is shown and the rest is
                // skipped. An attack with lockTimer at 28 or above gets label 236. With no attack,
                // only the icon is drawn, because label 328 is never printed.
                if (player.attackPhase != -1 && PlayerCharacter.lockTimer < 28) {
                    sprites[5].drawLayoutText(g,
                            getLabel(327),
                            sprites[5].layoutText(getLabel(327), 300, 250),
                            320, 300, 0,
                            4, 17);
                    return;
                }
                int textId = 328;
                if (player.attackPhase != -1) {
                    textId = 236;
                }
                sprites[5].setStyle(0);
                if (player.attackPhase == -1) {
                    // The icon's x depends on the width of label 233: 150 plus that width plus 10.
                    gameSprites[8].drawFrame(g, 87, 0, 150 + measureText(getLabel(233)) + 10, 300, 0);
                }
                // Draw text if needed
                if (textId != 328) {
                    sprites[5].drawLayoutText(
                            g,
                            getLabel(textId),
                            sprites[5].layoutText(getLabel(textId), 300, 250),
                            320, 300, 0,
                            4, 17);
                    return;
                }
            } else {
                hintTicks = 0;
            }
        }
    }

    /**
     * Creates the sprite for gameSprites[51] on first use at frame 0 and paints it on every call. Its
     * position is never changed here.
     */
    private static void updateStarAnimation() {
        Animation anim = gameSprites[51];
        if (starSprite == null) {
            starSprite = new Sprite(anim, 0, 0);
            starSprite.setAnim(0, -1);
        }
        starSprite.advance(MathUtil.frameTime);
        starSprite.paint();
    }

    /**
     * Unlike the other routines this method is not static, so it needs a GameWorld instance.
     */
    private void drawStatusPanel(Graphics g) {
        Animation hudAnim = gameSprites[18];
        Animation bgAnim = gameSprites[53];

        if (statusPanelAnim == null) {
            statusPanelAnim = new Sprite(hudAnim, 0, 0);
            statusPanelAnim.setAnim(31, -1);
        }

        bgAnim.drawFrame(g, 0, 0, 300, 182, 0);
        hudAnim.drawFrame(g, 0, 0, 300, 182, 0);

        statusPanelAnim.setPosition(300, 182);
        statusPanelAnim.advance(MathUtil.frameTime);
        statusPanelAnim.paint();

        // Bar clipped to stats[2] / stats[1]
        MathUtil.setClip(46 + 105 * player.stats[2] / player.stats[1], 18, 105, 26);
        hudAnim.drawFrame(g, 30, 0, 300, 182, 0);
        MathUtil.setClip(0, 0, 640, 360);

        sprites[5].setStyle(0);
        bgAnim.drawFrame(g, 1, 0, 320, 182, 0);
        hudAnim.drawFrame(g, 1, 0, 320, 182, 0);
        hudAnim.drawFrame(g, 8, 0, 340, 182, 0);
        drawNumber(g, player.stats[11], 609, 49);

        // Any pending itemSlotAnim plays over the item slot. When it finishes, the static item icon
        // takes its place. That icon is the sixth value in the item's seven-entry row of
        // itemTable.
        if (player.activeItem != -1) {
            if (itemSlotAnim != null) {
                if (itemSlotAnim.isFinished()) {
                    itemSlotAnim = null;
                } else {
                    itemSlotAnim.setPosition(330, 176);
                    itemSlotAnim.advance(MathUtil.frameTime);
                    itemSlotAnim.paint();
                }
            }
            if (itemSlotAnim == null) {
                hudAnim.drawFrame(g, PlayerCharacter.itemTable[7 * player.activeItem + 5], 0, 330, 176, 0);
                if (player.stats[9] == 0 && player.stats[10] == 0 && isBlinkOn()) {
                    hudAnim.drawFrame(g, 67, 0, 320, 182, 0);
                }
            }
        }

        // Counts are always shown when no item is held or when either count is nonzero. When both
        // are zero with an item, they appear only on blink frames. A stats[10] of -1 draws frame
        // 10 in place of a number.
        if (player.activeItem == -1 || player.stats[9] != 0 || player.stats[10] != 0 || isBlinkOn()) {
            drawNumber(g, player.stats[9], 538, 24);
            if (player.stats[10] == -1) {
                hudAnim.drawFrame(g, 10, 0, 565, 24, 0);
            } else {
                drawNumber(g, player.stats[10], 565, 24);
            }
        }
        hudAnim.drawFrame(g, 21, 0, 555, 24, 0);

        if (player.backupItem != -1) {
            hudAnim.drawFrame(g, 54, 0, 332, 176, 0);
        }

        if (player.canUseSpecial()) {
            bgAnim.drawFrame(g, 8, 0, 320, 180, 0);
            hudAnim.drawFrame(g, 59, 0, 320, 180, 0);
            gameSprites[15].drawFrame(g, 14, 0, 225, 358, 0);

            // Bar clipped to stats[19] out of 10
            MathUtil.setClip(270, 340, 148 * player.stats[19] / 10, 10);
            if (player.stats[19] >= 10 && MathUtil.frameCount % 2 == 0) {
                hudAnim.drawFrame(g, 61, 0, 320, 180, 0);
            } else {
                hudAnim.drawFrame(g, 60, 0, 320, 180, 0);
            }

            MathUtil.setClip(0, 0, 640, 360);

            // specialReadyAnim is created on the first call where stats[19] reaches 10, and it is
            // painted from the next call on. It is dropped again as soon as stats[19] falls below
            // 10.
            if (specialReadyAnim != null) {
                if (player.stats[19] < 10) {
                    specialReadyAnim = null;
                } else {
                    specialReadyAnim.setPosition(320, 182);
                    specialReadyAnim.advance(MathUtil.frameTime);
                    specialReadyAnim.paint();
                }
            } else if (player.stats[19] >= 10) {
                specialReadyAnim = new Sprite(gameSprites[18], 0, 0);
                specialReadyAnim.setAnim(66, -1);
            }
        }
    }

    /**
     * Ten floating score slots. scoreFrames holds the frame, or -1 when the slot is free. scoreValues is
     * the value shown, scoreY the y position, and scoreLinger the frames left to linger.
     */
    private static void initScoreEffects() {
        scoreFrames = new int[10];
        scoreValues = new int[10];
        scoreY = new int[10];
        offsetsD = new int[10];
        offsetsE = new int[10];
        scoreLinger = new int[10];

        for (int i = 0; i < 10; i++) {
            scoreValues[i] = 1;
            scoreFrames[i] = -1;
            offsetsD[i] = 100;
            offsetsE[i] = 5;
            scoreLinger[i] = 12;
            scoreY[i] = 120;
        }
    }

    private static void drawScoreEffects(Graphics g) {
        for (int i = 0; i < scoreFrames.length; i++) {
            if (scoreFrames[i] != -1) {
                Animation anim = gameSprites[15];

                anim.drawFrame(g, scoreFrames[i], 0, 170, scoreY[i], 0);
                sprites[5].setStyle(0);

                sprites[5].drawString(
                        g,
                        new StringBuffer().append(" + ").append(scoreValues[i]).toString(),
                        170 + anim.frameWidth(anim.frameIndex(scoreFrames[i], 0)) / 2,
                        scoreY[i] - 15,
                        0);

                // A popup rises 6 pixels per frame from 120 to 60, which takes ten frames. It then
                // lingers for 12 more before its slot is freed.
                if (scoreY[i] > 60) {
                    scoreY[i] -= 6;
                } else {
                    scoreLinger[i]--;
                }

                if (scoreLinger[i] <= 0) {
                    scoreFrames[i] = -1;
                }
            } else {
                // Free slots get their defaults back on each pass, so a slot freed this frame is
                // ready on the next call. Slot 9 defaults to a value of 0, and the rest to 1.
                scoreY[i] = 120;
                scoreLinger[i] = 12;
                offsetsE[i] = 5;
                if (i == 9) {
                    scoreValues[i] = 0;
                } else {
                    scoreValues[i] = 1;
                }
            }
        }
    }

    private static void updateBanner() {
        Animation widgetAnim = gameSprites[53];
        Animation bgAnim = gameSprites[18];
        switch (bannerStep) {
            // Setup computes how many tiles cover the text width plus twice the sprite width,
            // rounding up. For example, 600 + 40 with 32-wide tiles gives (640 + 31) / 32 = 20. It
            // then falls through to draw the first step in the same call.
            case 0:
                bannerText = getLabel(312);
                sprites[6].setText(bannerText);
                bannerSprite = new Sprite(bgAnim, 0, 0);
                int textSpan = Animation.textWidth();
                bannerSprite.setAnim(46, 2);
                int spriteSpan = 2 * bgAnim.frameWidth(bgAnim.frameIndex(46, 0));
                bannerSprite.setPosition(0, 66);
                bannerTileWidth = widgetAnim.frameWidth(widgetAnim.frameIndex(5, 0));
                bannerTileCount = (textSpan + spriteSpan + bannerTileWidth - 1) / bannerTileWidth;
                bannerTilesShown = 0;
                bannerStep = 1;
            case 1: {
                // Each call draws one more full tile, then the head frame after them. When all
                // tiles are done, it only switches state and draws nothing that call.
                if (bannerTilesShown < bannerTileCount) {
                    for (int k = 0; k < bannerTilesShown; k++) {
                        widgetAnim.drawFrame(MathUtil.graphics, 5, 0, k * bannerTileWidth, 66, 0);
                    }

                    widgetAnim.drawFrame(MathUtil.graphics, 4, 0, bannerTilesShown * bannerTileWidth, 66, 0);
                    bannerTilesShown++;
                } else {
                    bannerStep = 2;
                }
            }
            break;
            case 2: {
                // Keeps the full bar, the sprite and the hint text on screen until the sprite's
                // animation ends. Then it moves to -1, where nothing more is drawn.
                if (!bannerSprite.isFinished()) {
                    for (int l = 0; l < bannerTileCount; l++) {
                        widgetAnim.drawFrame(MathUtil.graphics, 5, 0, l * bannerTileWidth, 66, 0);
                    }
                    widgetAnim.drawFrame(MathUtil.graphics, 4, 0, bannerTileCount * bannerTileWidth, 66, 0);
                    bannerSprite.advance(MathUtil.frameTime);
                    bannerSprite.paint();
                    bannerText = getLabel(312);
                    sprites[6].drawString(MathUtil.graphics, bannerText, bannerSprite.x + bgAnim.frameWidth(bgAnim.frameIndex(46, 0)) * 3 / 2, bannerSprite.y + bgAnim.getOffsetY(46, 0) + widgetAnim.frameHeight(widgetAnim.frameIndex(5, 0)) / 2, 6);
                } else {
                    bannerTilesShown = 0;
                    bannerStep = -1;
                }
            }
        }
    }

    /**
     * Digit frames start at 11 and are spaced 10 pixels apart. At least two digits are always
     * shown, so 7 draws 07 and a negative number draws 00.
     */
    private static void drawNumber(Graphics g, int num, int x, int y) {
        if (num < 0) {
            num = 0;
        }

        Animation anim = gameSprites[18];

        int thousandsDigit = 0;
        if (num >= 1000) {
            thousandsDigit = num / 1000;
            anim.drawFrame(g, 11 + thousandsDigit, 0, x, y, 0);
            x += 10;
            num %= 1000;
        }
        // After a thousands digit the hundreds digit is drawn even when it is zero, so 1005 draws
        // 1, 0, 0, 5.
        if (num >= 100 || thousandsDigit > 0) {
            anim.drawFrame(g, 11 + num / 100, 0, x, y, 0);
            x += 10;
            num %= 100;
        }
        anim.drawFrame(g, 11 + num / 10, 0, x, y, 0);
        x += 10;
        anim.drawFrame(g, 11 + num % 10, 0, x, y, 0);
    }

    /**
     * Draws a 70-pixel bar centered on x, filled in proportion to val over maxVal. For example,
     * val 30 of 60 fills 35 pixels. maxVal must be nonzero.
     */
    public static void drawBar(int x, int y, int maxVal, int val) {
        setColor(255);
        fillRect(x - 35, y, 70 * val / maxVal, 10);
        setColor(16777215);
        drawRect(x - 35, y, 70, 10);
    }

    public static void completeLevel() {
        // Sounds are stopped before state 19 is queued, so nothing keeps playing into it.
        stopAllSounds();
        queueState(19);
    }

	/*
	 * Runs several full-screen game states and holds the static state they share: the hero, the
	 * actors, the camera, level progress and the result counters. Each screen handler is called with a
	 * scene code: 0 sets up, 1 reads input, 2 draws, and 3 clears. It leaves its screen by calling
	 * queueState. saveGame and loadGame round-trip the camera, the hero and the actors through one
	 * fixed-size byte buffer, and loadGame rebuilds entities from the packed records in levelScript.
	 * drawSprite recolours one entity frame pixel by pixel. startKeyPrompts, updateKeyPrompts and
	 * drawKeyPrompts run a button-prompt sequence through the shared promptSprites, promptKeys, promptIndex
	 * and promptsActive fields.
	 */


    public static void failLevel() {
        stopAllSounds();
        if (player.isAiming) {
            player.exitAimMode();
        }

        // Any value other than 0 or 1, negatives included, falls back to 0 before state 20 is
        // queued.
        if (failReason < 0 || failReason >= 2) {
            failReason = 0;
        }

        touchOverlayOn = false;

        queueState(20);
    }

    /**
     * Stage-complete screen: records the progress and shows the closing text.
     */
    private static void runLevelCompleteScreen(int scene) throws Exception {
        if (scene == 0) {
            releaseAll();
            // The region is computed for the finished level, before currentLevel is advanced
            // below.
            levelRank = findStageRank(currentLevel);

            // These two values are saved so the save section can be written with the advanced
            // level. The rest of this screen still sees the finished stage.
            int savedLevel = currentLevel;
            int savedMaxRow = unlockedLevels;

            // Step to the level that follows the current one
            for (int i = 0; i < levelOrder.length - 1; i++) {
                // If currentLevel is the last entry of levelOrder or is not in it, it stays
                // unchanged.
                if (currentLevel == levelOrder[i]) {
                    currentLevel = levelOrder[i + 1];
                    break;
                }
            }
            // Example: moving to level 4 with unlockedLevels 3 raises it to 5, unless
            // levelKinds.length is smaller.
            if (currentLevel >= unlockedLevels) {
                unlockedLevels = currentLevel + 1;
                if (unlockedLevels > levelKinds.length) {
                    unlockedLevels = levelKinds.length;
                }
            }
            // Finishing past the last level on difficulty 1 sets the all-stages flag only once and
            // also raises allStagesJustDone.
            if (currentLevel >= levelKinds.length && difficulty == 1 && !allStagesDone) {
                allStagesDone = true;
                allStagesJustDone = true;
            }

            // Write the save section with the advanced values, then restore them
            writeSaveSection(2);
            // continueLevel keeps the advanced level even after currentLevel is restored on the
            // next line.
            continueLevel = currentLevel;
            unlockedLevels = savedMaxRow;
            currentLevel = savedLevel;

            playEffect(6);
        }

        // Move on once the counter has run past its limit
        if (scene == 1) {
            // The screen leaves once stateFrames reaches 64: 63 * 4 = 252 stays, while 64 * 4 =
            // 256 queues state 21.
            if (stateFrames * 4 > 255) {
                queueState(21);
            }
        }

        // Rendering
        if (scene == 2) {
            // Black fades in by 10 alpha per frame, up to 255.
            MathUtil.setColor(Math.min(stateFrames * 10, 255) << 24);
            MathUtil.fillRect(MathUtil.graphics, 0, 0, 640, 360);
            String description;
            // Level 10 gets its own closing text; every other level uses label 313.
            if (currentLevel == 10) {
                description = getLabel(318);
            } else {
                description = getLabel(313);
            }
            // The text is wrapped to 580 pixels and drawn around the screen centre (320, 180).
            String wrapped = sprites[6].wrapText(description, 580);
            sprites[6].drawString(MathUtil.graphics, wrapped, 320, 180, 3);
        }
    }

    /**
     * Level-failed screen that reveals a randomly chosen text word by word.
     */
    private static void runLevelFailedScreen(int scene) throws Exception {

        // Init
        if (scene == 0) {
            setSoftKeys(-1, -1, false);
            transitionLength = 0;
            revealLength = 0;
            takedownPrompt = false;
            padForceDrawn = false;
            bonusShown = false;
            iconType = -1;
            // The random offset picks which of the labels from 211 upward is revealed.
            transitionFrame = MathUtil.randomRange(0, 20);
            playEffect(7);
        }

        // Input
        if (scene == 1) {
            setSoftKeys(7, 6, false);

            // This mask is tested first, so when both masks match, the state 17 path wins.
            if (isKeyPressed(49184)) {
                stopAllSounds();
                playEffect(20);
                resetLevel(false);
                queueState(17);

            } else if (isKeyPressed(65536)) {
                playEffect(19);
                loadingPhase = 2;
                transitionTarget = 6;
                queueState(4);
            }

        }

        // Rendering
        if (scene == 2) {
            MathUtil.setClip(0, 0, 640, 360);
            MathUtil.graphics.setColor(0);
            MathUtil.fillRect(MathUtil.graphics, 0, 0, 640, 360);

            // The full label is fetched again on every frame and then cut back to the revealed
            // length.
            screenText = getLabel(211 + transitionFrame);

            // revealLength counts the revealed characters. Stepping past the previous separator
            // means the separator appears on the next frame.
            revealLength++;

            // Word-by-word reveal: extend the visible part up to the next word break
            if (revealLength < screenText.length()) {
                // Example: for the text "Hi there.", the first frame moves revealLength from 1 to
                // the space at 2 and shows "Hi". The next frame stops at the '.' at 8 and shows
                // "Hi there". The frame after that reaches 9, the full length, and takes the else
                // branch.
                while (revealLength < screenText.length() && screenText.charAt(revealLength) != ' ' && screenText
                                .charAt(revealLength) != ',' && screenText.charAt(revealLength) != '.'
                        && screenText.charAt(revealLength) != '-') {
                    revealLength++;
                }

                screenText = screenText.substring(0, revealLength);
                textLines = sprites[6].layoutText(screenText, 620, 0);
                sprites[6]
                        .drawLayoutText(MathUtil.graphics, screenText, textLines, 320, 113, 0, 100, 3);
            } else {
                // Once the text is fully shown, revealLength stays pinned to its length, and label
                // 290 is drawn below it at y 293.
                revealLength = screenText.length();
                textLines = sprites[6].layoutText(screenText, 620, 0);
                sprites[6]
                        .drawLayoutText(MathUtil.graphics, screenText, textLines, 320, 113, 0, 100, 3);
                screenText = getLabel(290);
                textLines = sprites[6].layoutText(screenText, 620, 0);
                sprites[6]
                        .drawLayoutText(MathUtil.graphics, screenText, textLines, 320, 293, 0, 100, 3);
            }

            sprites[6].setStyle(0);

            MathUtil.graphics.setColor(0);
            // A 15-pixel black strip is painted over the bottom edge after the text.
            MathUtil.fillRect(MathUtil.graphics, 0, 345, 640, 15);


        }
    }

    /**
     * Find which rank the results of the stage earn. Checks rank 1 first, then rank 0, else rank
     * 2.
     */
    private static int findStageRank(int stage) {
        // Rank 0 is checked only inside rank 1's test, so a stage returns 0 only when both
        // limit sets pass. Rules: levelResults[0] / 1000 and levelResults[2] must be at most their limits, and
        // levelResults[1] and levelResults[3] at least theirs. The division truncates, so 95999 compares as
        // 95.
        if (levelResults[0] / 1000 <= stageBounds[1][0][stage] &&
                levelResults[1] >= stageBounds[1][1][stage] &&
                levelResults[2] <= stageBounds[1][2][stage] && levelResults[3] >= stageBounds[1][3][stage]) {
            if (levelResults[0] / 1000 <= stageBounds[0][0][stage] &&
                    levelResults[1] >= stageBounds[0][1][stage] &&
                    levelResults[2] <= stageBounds[0][2][stage] &&
                    levelResults[3] >= stageBounds[0][3][stage]) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    /**
     * Stage results screen: counts up the stage values and then moves on to the next stage.
     */
    private static void runResultsScreen(int scene) {
        // Init
        if (scene == 0) {
            // The next level is only computed here, to choose the mode; currentLevel itself is not
            // changed until input.
            int next = currentLevel;
            for (int i = 0; i < levelOrder.length - 1; i++) {
                if (next == levelOrder[i]) {
                    next = levelOrder[i + 1];
                    break;
                }
            }
            if (next >= levelKinds.length) {
                setSoftKeys(-1, 0, false);
            } else {
                setSoftKeys(2, 0, false);
            }

            releaseAll();
            MathUtil.randomRange(0, 20);
            revealLength = 0;

            // The two result sprites are loaded from resource "/6" only when one is missing. The
            // open and close calls wrap both loads.
            if (sprites[13] == null || sprites[14] == null) {
                MathUtil.openResource("/6");
                if (sprites[13] == null) {
                    sprites[13] = createSprite(6, 1, true, true);
                }
                if (sprites[14] == null) {
                    sprites[14] = createSprite(9, 1, true, true);
                }
                MathUtil.closeResource();
            }

            countingDone = false;
            screenText = getLabel(46 + currentLevel);

            if (countedResults == null) {
                countedResults = new int[4];
            }
            for (int i = 0; i < countedResults.length; i++) {
                countedResults[i] = 0;
            }

            // The sprite starts at y -100, above the screen, until it is moved into view once
            // counting ends.
            rankAnim = new Sprite(sprites[14], 0, -100);
            rankAnim.setAnim(levelRank, 1);

            // areaIcon selects the frame of sprites[13] drawn next to the stage title.
            areaIcon = areaPackIndex(levelPaths[currentLevel << 1]);
        }

        // Input
        if (scene == 1) {
            // From the second-to-last level on, the 65536 key no longer counts towards moving on.
            if (currentLevel >= levelKinds.length - 1) {
                backKeyPressed = false;
            } else {
                backKeyPressed = isKeyPressed(65536);
            }

            // countingDone comes from the previous render, so the player cannot skip ahead while the
            // numbers are still counting.
            if (countingDone && (isKeyPressed(32768) || backKeyPressed)) {
                allStagesJustDone = false;
                for (int i = 0; i < levelOrder.length - 1; i++) {
                    if (currentLevel == levelOrder[i]) {
                        currentLevel = levelOrder[i + 1];
                        break;
                    }
                }

                unlockedFlags[currentLevel] = true;

                // This follows the same raise-and-cap rule as the stage-complete screen, but here
                // the advanced level is kept.
                if (currentLevel >= unlockedLevels) {
                    unlockedLevels = currentLevel + 1;
                    if (unlockedLevels > levelKinds.length) {
                        unlockedLevels = levelKinds.length;
                    }
                }

                // Passing the last level clamps currentLevel back to the final stage before the
                // logo is drawn.
                if (currentLevel >= levelKinds.length) {
                    // Beat all stages
                    currentLevel = levelKinds.length - 1;
                    loadAreaIcons();
                    if (difficulty == 1 && !allStagesDone) {
                        allStagesDone = true;
                    }
                    // An active popup sends play to state 23; otherwise the state-4 path is taken
                    // with frame 2 and transitionTarget 6.
                    if (TouchRouter.isActive()) {
                        queueState(23);
                    } else {
                        loadingPhase = 2;
                        transitionTarget = 6;
                        queueState(4);
                    }
                } else {
                    // Both keys are checked in turn, so when both are held each block runs and its
                    // own queueState call is made.
                    if (isKeyPressed(65536)) {
                        playEffect(19);
                        loadingPhase = 2;
                        transitionTarget = 6;
                        queueState(4);
                    }
                    if (isKeyPressed(32768)) {
                        playEffect(20);
                        transitionTarget = 17;
                        loadingPhase = 1;
                        queueState(4);
                    }
                }
            }
        }

        // Rendering
        if (scene == 2) {
            sprites[6].setStyle(0);

            if (sprites[1] != null) {
                sprites[1].drawImage(MathUtil.graphics, 0, 0, 0, 0);
            }

            sprites[6].setStyle(0);
            sprites[13].drawImage(MathUtil.graphics, areaIcon, 43, 50, 0);
            sprites[6].drawString(MathUtil.graphics, screenText, 43, 40, 36);

            // Draw the four result lines, counting each value up towards its total
            int id;
            // The flag starts true each frame; any counter that is still climbing clears it.
            countingDone = true;
            for (int i = 0; i < countedResults.length; i++) {
                id = 304 + i;

                // On the third line, a value of at most 1 swaps label 306 for label 315.
                if (id == 306 && i == 2 && levelResults[i] <= 1) {
                    id = 315;
                }

                sprites[6].drawString(MathUtil.graphics, getLabel(id), 53, 113 + i * 45, 0);

                if (i == 0) {
                    sprites[6].drawString(MathUtil.graphics, formatTime(countedResults[i]), 595, 113 + i * 45, 24);

                    // This counter is in whole seconds. Above 20 it steps by total / 20, so it
                    // ends in about 20 frames: 100000 becomes 100 s in steps of 5. Totals of 20 or
                    // less count up by one.
                    if (countedResults[i] < levelResults[i] / 1000) {
                        if (levelResults[i] / 1000 > 20) {
                            countedResults[i] += levelResults[i] / 1000 / 20;
                        } else {
                            countedResults[i]++;
                        }

                        if (countedResults[i] > levelResults[i] / 1000) {
                            countedResults[i] = levelResults[i] / 1000;
                        }

                        countingDone = false;
                    }
                } else {
                    sprites[6].drawString(MathUtil.graphics, countedResults[i] + "", 595, 113 + i * 45, 24);

                    // Other counters go up one at a time until they pass 20, then jump by total /
                    // 20. Example: a total of 200 takes 21 single steps, then steps of 10, clamped
                    // at 200.
                    if (countedResults[i] < levelResults[i]) {
                        if (countedResults[i] > 20) {
                            countedResults[i] += levelResults[i] / 20;
                        } else {
                            countedResults[i]++;
                        }

                        if (countedResults[i] > levelResults[i]) {
                            countedResults[i] = levelResults[i];
                        }

                        countingDone = false;
                    }
                }

            }

            String text = getLabel(316);
            text = sprites[6].wrapText(text, 580);

            // Blinking message on the final stage
            if (isBlinkOn() && currentLevel == 10 && difficulty == 1 && allStagesJustDone
                    && areaIcon == 2) {

                sprites[6].drawString(MathUtil.graphics, text, 320, 300, 3);
            }

            // Animation shown once every value has finished counting
            if (countingDone) {
                countingDone = false;
                rankAnim.setPosition(350, 240);
                countingDone = true;
                // The animation advances by the frame time on every render once counting has
                // finished.
                rankAnim.advance(MathUtil.frameTime);
                rankAnim.paint();
            }
        }

        // Cleanup
        if (scene == 3) {
            // Clearing both arrays makes the next results screen count up from zero; the sprite is
            // dropped.
            for (int i = 0; i < countedResults.length; i++) {
                levelResults[i] = countedResults[i] = 0;
            }
            rankAnim = null;
        }
    }

    private static void allocSaveBuffer() {
        if (saveBuffer != null) {
            saveBuffer = null;
        }
        // A new buffer is filled with 0xff, so unused actor slots hold only 0xff bytes until they
        // are written.
        saveBuffer = new byte[16046];
        for (int i = 0; i < saveBuffer.length; i++) {
            saveBuffer[i] = (byte) 0xff;
        }
    }

    /**
     * Save game state to a byte buffer: a 46-byte header for the camera and the hero,
     * followed by 16 bytes per actor.
     */
    public static void saveGame() {
        // A buffer of the right size is reused and wiped to 0xff instead of being reallocated.
        if (saveBuffer != null && saveBuffer.length == 16046) {
            for (int i = 0; i < saveBuffer.length; i++) {
                saveBuffer[i] = (byte) 0xff;
            }
        } else {
            allocSaveBuffer();
        }

        new StringBuffer().append("Save Level Info:").append(actorCount);

        // Header layout: 0 camera x, 2 camera y, 4 actor count, 6 hero spawn id, 8 and 10 hero
        // position in whole pixels. Then 12 animation, 14 state, 16 a four-byte flags int, 20
        // frame, and 22 to 38 the item and attribute values. Each value is cut to a short.
        MathUtil.writeShort(saveBuffer, 0, (short) cameraX);
        MathUtil.writeShort(saveBuffer, 2, (short) cameraY);
        MathUtil.writeShort(saveBuffer, 4, (short) actorCount);

        MathUtil.writeShort(saveBuffer, 6, (short) player.id);
        // The >> 8 drops the fraction of the fixed-point position: posX 25600 is stored as 100.
        MathUtil.writeShort(saveBuffer, 8, (short) (player.posX >> 8));
        MathUtil.writeShort(saveBuffer, 10, (short) (player.posY >> 8));

        // A mounted hero keeps its real state and animation, and a hero in a cutscene is stored as
        // state 36. Any other hero is stored as state 1 with animation 0.
        if (player.partner != null) {
            MathUtil.writeShort(saveBuffer, 14, (short) player.state);
            MathUtil.writeShort(saveBuffer, 12, (short) player.sprite.anim);
        } else if (player.isInCutscene()) {
            MathUtil.writeShort(saveBuffer, 14, (short) 36);
            MathUtil.writeShort(saveBuffer, 12, (short) player.sprite.anim);
        } else {
            MathUtil.writeShort(saveBuffer, 14, (short) 1);
            MathUtil.writeShort(saveBuffer, 12, (short) 0);
        }

        MathUtil.writeInt(saveBuffer, 16, player.flags);
        MathUtil.writeShort(saveBuffer, 20, (short) player.animTicks);

        MathUtil.writeShort(saveBuffer, 22, (short) player.activeItem);
        MathUtil.writeShort(saveBuffer, 24, (short) player.stats[9]);
        MathUtil.writeShort(saveBuffer, 26, (short) player.stats[10]);
        MathUtil.writeShort(saveBuffer, 28, (short) player.stats[11]);
        MathUtil.writeShort(saveBuffer, 30, (short) player.stats[16]);
        MathUtil.writeShort(saveBuffer, 32, (short) player.stats[17]);
        MathUtil.writeShort(saveBuffer, 34, (short) player.stats[18]);
        MathUtil.writeShort(saveBuffer, 36, (short) player.backupItem);
        MathUtil.writeShort(saveBuffer, 38, (short) player.stats[19]);

        // lastActive starts past every index, so no offset shifts until a type-0 actor is met.
        // Example: if actor 3 has type 0, actor 4 is written at 46 + 64 - 16 = 94, the slot actor
        // 3 would have used.
        int lastActive = actorCount;
        for (int i = 0; i < actorCount; i++) {
            int offset = 46 + i * 16;

            if (i > lastActive) {
                offset -= 16;
            }

            if (actors[i] != null && actors[i].kind == 0) {
                lastActive = i;
            }

            // Null actors, spawn id -1, flag bit 0x8000 and type 0 are skipped, and their slots
            // keep the 0xff fill.
            if (actors[i] != null && actors[i].id != -1 && (actors[i].flags & 0x8000) == 0 &&
                    actors[i].kind != 0) {
                MathUtil.writeShort(saveBuffer, offset + 0, (short) actors[i].id);
                // This resets the live actor's state, not only the saved copy.
                if (actors[i].kind == 1 && actors[i].state == 10) {
                    actors[i].state = 0;
                }

                int px = actors[i].posX >> 8;
                int py = actors[i].posY >> 8;

                MathUtil.writeShort(saveBuffer, offset + 2, (short) px);
                MathUtil.writeShort(saveBuffer, offset + 4, (short) py);
                MathUtil.writeShort(saveBuffer, offset + 6, (short) actors[i].currentAnim());
                MathUtil.writeShort(saveBuffer, offset + 8, (short) actors[i].state);
                MathUtil.writeInt(saveBuffer, offset + 10, actors[i].flags);
                MathUtil.writeShort(saveBuffer, offset + 14, (short) actors[i].animTicks);
            }
        }
    }

    private static boolean hasSaveData() {
        if (saveBuffer != null && saveBuffer.length == 16046) {
            short savedCount;
            // Save data counts as present only when the stored actor count is above zero.
            if ((savedCount = MathUtil.readShort(saveBuffer, 4)) <= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Restore the level state from the save buffer.
     */
    private static void loadGame() {
        if (!hasSaveData()) {
            return;
        }

        // Entities are rebuilt from levelScript, so without it nothing is restored, not even the
        // camera.
        if (levelScript == null) {
            return;
        }

        cameraX = MathUtil.readShort(saveBuffer, 0);
        cameraY = MathUtil.readShort(saveBuffer, 2);

        short savedCount = MathUtil.readShort(saveBuffer, 4);

        // Each record is one count byte followed by that many little-endian shorts. Example: bytes
        // 02 05 00 07 00 give values {5, 7}. values[1] is read, so every record needs at least two
        // values.
        int pos = 0;
        while (pos < levelScript.length) {
            int count;
            short[] values = new short[count = levelScript[pos++] & 0xff];

            for (int i = 0; i < count; i++) {
                values[i] = (short) ((levelScript[pos] & 0xff) | ((levelScript[pos + 1] & 0xff) << 8));
                pos += 2;
            }

            short recordId;
            // A record whose id equals the hero id saved in the header rebuilds the hero.
            // The created entity is cast to PlayerCharacter.
            if ((recordId = values[1]) == MathUtil.readShort(saveBuffer, 6)) {
                Entity entity;
                player = (PlayerCharacter) (entity = Entity.create(values[0], values));

                // Move bounds are reset to the origin and the layoutMetrics extent before the
                // hero's saved values are applied.
                PlayerCharacter.moveBounds[0] = 0;
                PlayerCharacter.moveBounds[1] = 0;
                PlayerCharacter.moveBounds[2] = layoutMetrics[2];
                PlayerCharacter.moveBounds[3] = layoutMetrics[3];

                player.stats[9] = MathUtil.readShort(saveBuffer, 24);
                player.stats[10] = MathUtil.readShort(saveBuffer, 26);
                player.stats[11] = MathUtil.readShort(saveBuffer, 28);
                player.activeItem = MathUtil.readShort(saveBuffer, 22);
                player.stats[16] = MathUtil.readShort(saveBuffer, 30);
                player.stats[17] = MathUtil.readShort(saveBuffer, 32);
                player.stats[18] = MathUtil.readShort(saveBuffer, 34);
                player.backupItem = MathUtil.readShort(saveBuffer, 36);
                player.stats[19] = MathUtil.readShort(saveBuffer, 38);

                // Positions are shifted back into fixed point, so any fraction dropped on save
                // stays lost.
                entity.posX = MathUtil.readShort(saveBuffer, 8) << 8;
                entity.posY = MathUtil.readShort(saveBuffer, 10) << 8;
                entity.state = MathUtil.readShort(saveBuffer, 14);
                entity.flags = MathUtil.readInt(saveBuffer, 16);

                short animFrame = MathUtil.readShort(saveBuffer, 20);
                short animCode = MathUtil.readShort(saveBuffer, 12);

                if (entity.kind >= 0 && entity.kind < 100 && !Entity.isSpecialType(entity.kind)) {
                    entity.restoreAnim(animCode, animFrame);
                }
            }

            // Only records with a matching saved slot are created; the first match wins and the
            // scan stops.
            for (int i = 0; i < savedCount; i++) {
                int offset = 46 + i * 16;
                if (recordId == MathUtil.readShort(saveBuffer, offset + 0)) {
                    Entity entity;
                    // A type-0 entity is created but dropped without being given saved values.
                    if ((entity = Entity.create(values[0], values)).kind == 0) {
                        break;
                    }

                    // A type-8 entity whose first attribute is zero becomes the companion.
                    // Otherwise, a set sixth attribute starts its track and leaves the scan before
                    // the saved position is applied.
                    if (entity.kind == 8) {
                        if (entity.stats[0] == 0) {
                            companion = (BotUnit) entity;
                            companion.flags |= 4;
                        } else if (entity.stats[6] != -1) {
                            entity.track = null;
                            entity.track = new TrackPlayer();
                            int slot = TrackPlayer.findTrack(entity.stats[6]);
                            entity.track.load(slot);
                            entity.track.play();
                            break;
                        }
                    }

                    // Type 13 keeps the position and state from its record and ignores the saved
                    // slot.
                    if (entity.kind != 13) {
                        entity.posX = MathUtil.readShort(saveBuffer, offset + 2) << 8;
                        entity.posY = MathUtil.readShort(saveBuffer, offset + 4) << 8;
                        entity.state = MathUtil.readShort(saveBuffer, offset + 8);
                        entity.flags = MathUtil.readInt(saveBuffer, offset + 10);
                    }

                    if (entity.kind == 8 && entity.stats[0] == 0) {
                        companion = (BotUnit) entity;
                        // A companion saved in state 4 is brought back in state 0.
                        if (companion.state == 4) {
                            companion.state = 0;
                        }
                    }

                    short animFrame = MathUtil.readShort(saveBuffer, offset + 14);
                    short animCode = MathUtil.readShort(saveBuffer, offset + 6);

                    // Type 30 is left out of the animation restore along with the special types.
                    if (entity.kind != 30 && entity.kind >= 0 && entity.kind < 100 &&
                            !Entity.isSpecialType(entity.kind)) {
                        entity.restoreAnim(animCode, animFrame);
                    }
                    break;
                }
            }
        }

        // Sorting and the layer refresh run once, after every entity exists.
        sortEntitiesFrom(0);
        setCameraMode(0);
    }

    /**
     * Slide a banner across the screen until it has left the view.
     */
    private static void drawSlideBanner(Graphics graphics) {
        // The banner moves 40 pixels per call while slideBannerActive is set. Starting from 0, the 21st call
        // reaches 840 > 828, which clears the flag, though that frame is still drawn.
        if (player != null && slideBannerActive) {
            int dir = 0;
            if (slideBannerLeft) {
                slideBannerX -= 40;
                dir = 1;
            } else {
                slideBannerX += 40;
            }

            if (MathUtil.abs(slideBannerX) > 828) {
                slideBannerActive = false;
            }

            if (gameSprites[23] != null) {
                gameSprites[23].drawFrame(graphics, 4, 0, slideBannerX, slideBannerY, dir);
            }
        }
    }

    /**
     * Draw an entity's current frame recoloured: with an outline colour the inner pixels get
     * fillColor and the edge pixels keyColor; otherwise the pixels are filled or tinted.
     */
    public static void drawSprite(Graphics graphics, Entity entity, int fillColor, int keyColor, int tintColor) {
        if (entity == null || entity.sprite == null) {
            return;
        }

        // Size and pivot come from the frame picked by the entity's state and frame number.
        int frameId = entity.sprite.sheet.frameIndex(entity.currentAnim(), entity.getFrameNo());

        int width = entity.sprite.sheet.frameWidth(frameId);
        int height = entity.sprite.sheet.frameHeight(frameId);
        int offsetX = entity.sprite.sheet.getOffsetX(entity.currentAnim(), entity.getFrameNo());
        int offsetY = entity.sprite.sheet.getOffsetY(entity.currentAnim(), entity.getFrameNo());

        // Flag bit 1 mirrors horizontally and bit 2 vertically, negating the frame offset on that
        // axis.
        if ((entity.sprite.flip & 1) != 0) {
            offsetX = -offsetX;
        }

        if ((entity.sprite.flip & 2) != 0) {
            offsetY = -offsetY;
        }

        int pivotX = entity.sprite.sheet.getPivotX(frameId);
        int pivotY = entity.sprite.sheet.getPivotY(frameId);

        // The pivot is mirrored across the frame: pivot -10 with width 30 becomes 10 - 30 = -20.
        if ((entity.sprite.flip & 1) != 0) {
            pivotX = -pivotX - width;
        }

        if ((entity.sprite.flip & 2) != 0) {
            pivotY = -pivotY - height;
        }

        // A reused buffer is refilled from pixelSource in chunks of 1024. The last chunk is 1 to
        // 1024 long: a length of 2500 copies at 0 and 1024, then 452 at 2048. pixelSource must
        // hold at least 1024 ints.
        if (pixelBuffer == null || pixelBuffer.length < width * height) {
            pixelBuffer = new int[width * height];
        } else {
            int chunkStart;
            for (chunkStart = 0; chunkStart + 1024 < pixelBuffer.length; chunkStart += 1024) {
                System.arraycopy(pixelSource, 0, pixelBuffer, chunkStart, 1024);
            }
            System.arraycopy(pixelSource, 0, pixelBuffer, chunkStart, pixelBuffer.length - chunkStart);
        }

        // The raw frame is fetched into the buffer, flipped by transform, and copied back over the
        // whole buffer length.
        System.arraycopy(Animation.transform(entity.sprite.sheet.getPixels(frameId, pixelBuffer), width,
                height, entity.sprite.flip), 0, pixelBuffer, 0, pixelBuffer.length);

        int pixelIndex = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Both 8323199 and 16711935 count as background, and background pixels are left
                // unchanged.
                if ((pixelBuffer[pixelIndex] & 0xFFFFFF) == 8323199) {
                    pixelBuffer[pixelIndex] = 16711935;
                }

                if ((pixelBuffer[pixelIndex] & 0xFFFFFF) == 16711935) {
                    pixelIndex++;
                    continue;
                }

                // A colour argument of -2 means that colour is not used; a keyColor other than -2
                // selects outline mode.
                if (keyColor != -2) {
                    // A pixel is an edge if it lies on the frame border or touches background
                    // above, below, left or right. The border tests short-circuit before any
                    // out-of-range neighbour is read. Left and upper neighbours are already
                    // normalised, but right and lower ones are not yet, so only those two are also
                    // checked for 8323199.
                    boolean isEdge = row == 0 || col == 0 || col >= width - 1 || row >= height - 1 ||
                            (pixelBuffer[col - 1 + row * width] & 0xFFFFFF) == 16711935 ||
                            (pixelBuffer[col + (row - 1) * width] & 0xFFFFFF) == 16711935 ||
                            (pixelBuffer[col + 1 + row * width] & 0xFFFFFF) == 16711935 ||
                            (pixelBuffer[col + (row + 1) * width] & 0xFFFFFF) == 16711935 ||
                            (pixelBuffer[col + 1 + row * width] & 0xFFFFFF) == 8323199 ||
                            (pixelBuffer[col + (row + 1) * width] & 0xFFFFFF) == 8323199;

                    if (!isEdge) {
                        pixelBuffer[pixelIndex] = fillColor;
                    } else {
                        pixelBuffer[pixelIndex] = keyColor;
                    }
                } else {
                    if (fillColor != -2) {
                        pixelBuffer[pixelIndex] = fillColor;
                    } else {
                        // Tint keeps the pixel's RGB and replaces its top byte with the tint's:
                        // 0xFF336699 tinted with 0x80000000 gives 0x80336699. Tint RGB bits are
                        // merged by OR.
                        if (tintColor != -2) {
                            pixelBuffer[pixelIndex] &= 0xffffff;
                            pixelBuffer[pixelIndex] |= tintColor;
                        }
                    }
                }
                pixelIndex++;
            }
        }

        // Drawn with alpha at the entity's pixel position plus the offsets, minus the camera
        // position.
        graphics.drawRGB(pixelBuffer, 0, width,
                (entity.posX >> 8) + offsetX + pivotX - cameraX,
                (entity.posY >> 8) + offsetY + pivotY - cameraY, width, height, true);
    }

    public static boolean isTimerDone() {
        return false;
    }

    /**
     * Set up a random sequence of button prompts at the given origin.
     */
    public static void startKeyPrompts(int originX, int originY) {
        // The hero stays uncontrollable through the sequence; this code does not hand control
        // back.
        player.canMove = false;

        if (promptSprites != null || (promptSprites != null && promptSprites.length < promptCount)) {
            promptSprites = null;

        }
        // A fresh array of promptCount prompts is always allocated, so promptKeys and promptOffsets must
        // hold at least that many entries.
        promptSprites = new Sprite[promptCount];

        for (int i = 0; i < promptCount; i++) {
            // Kinds 0 and 5 are bumped to 1 and 6, so those two are never asked for.
            promptKeys[i] = MathUtil.randomRange(0, 9);
            if (promptKeys[i] == 0 || promptKeys[i] == 5) {
                promptKeys[i]++;
            }

            promptIndex = 0;
            promptOriginX = originX;
            promptOriginY = originY;
            promptsActive = true;
            promptSprites[i] = new Sprite(gameSprites[8], originX, originY);
            // The prompt shows animation 94 + kind; a wrong key later switches it to 104 + kind.
            promptSprites[i].setAnim(94 + promptKeys[i], -1);
        }
    }

    /**
     * Returns 1 when the whole sequence was entered, 2 when a prompt ran out, else 0.
     */
    public static int updateKeyPrompts() {
        // 1023 covers bits 0 to 9, so any key a prompt can ask for (1 << kind) triggers the check.
        if (isKeyPressed(1023)) {
            playEffect(22);
            // Only the current prompt is matched; completing the last one returns 1 at once.
            if (promptIndex < promptCount && isKeyPressed(1 << promptKeys[promptIndex])) {
                promptIndex++;
                if (promptIndex >= promptCount) {
                    promptsActive = false;
                    return 1;
                }
            } else {
                if (promptSprites != null && promptIndex < promptCount && promptSprites[promptIndex] != null) {
                    promptSprites[promptIndex].setAnim(104 + promptKeys[promptIndex], 1);
                }
            }
        }

        for (int i = 0; i < promptCount; i++) {
            // A prompt whose failure animation has finished ends the whole sequence with 2.
            if (promptSprites != null && promptSprites[i] != null && promptSprites[i].anim >= 104 && promptSprites[i].isFinished()) {
                // Fail
                promptsActive = false;
                return 2;
            }
        }
        return 0;
    }

    public static void clearKeyPrompts() {
        promptSprites = null;
        promptsActive = false;
        promptIndex = 0;
        // Clearing the prompts also sets the entity id counter back to 0.
        Entity.nextEntityId = 0;
    }

    private static void drawKeyPrompts() {
        if (!promptsActive) {
            return;
        }

        for (int i = 0; i < promptCount; i++) {
            // Prompts already entered are no longer drawn; the rest sit at the origin shifted by
            // promptOffsets[i].
            if (promptIndex <= i) {
                promptSprites[i].advance(MathUtil.frameTime);
                promptSprites[i].setPosition(promptOriginX + promptOffsets[i], promptOriginY);
                promptSprites[i].paint();
            }
        }
    }

	/*
	 * Holds the game's shared static state and draws each frame's parts: entities, the title animation
	 * and help hint, a typewriter message, a full-screen flash, and the touch buttons on top. It also
	 * runs a one-channel sound system on MIDP media players. Sounds are preloaded into byte streams,
	 * and their format is chosen from their first byte. playSound then checks rate, priority and what
	 * is already playing before it replaces the single Player. Channel 0 is the only playing slot; two
	 * queued slots remember tracks, and resumeSlot and resumeDelay point at the one to restore. Touch
	 * events are passed to the TouchInputHandler held in touchInput, and selectTargetAt turns a tap into a
	 * target choice.
	 */
	/**
	 * Extends MathUtil so its static helpers and fields (graphics, fillRect, frameCount, setColor)
	 * are used unqualified throughout.
	 */


    /**
     * Draws in array order, so later entries in drawList paint over earlier ones.
     */
    private static void drawUnits(Graphics g)
    {
        int i = 0;
        while(i < drawCount)
        {
            drawList[i].draw(g);
            i++;
        } // end of while

    } // end of drawUnits()


    private static void drawScreenTint(Graphics g)
    {
        // Covers the whole 640 by 360 screen in screenTintColor with alpha screenTintAlpha, only while screenTintAlpha
        // is positive.
        if(screenTintAlpha > 0) {
            setColor(screenTintColor | screenTintAlpha << 24);
            MathUtil.fillRect(g, 0, 0, 640, 360);
        }

    } // end of drawScreenTint()


    private static void drawDeathScreen()
    {
        // Draws animation 0 first so the help hint is drawn over it.
        drawAnimation(0);
        drawHelpMessage();

    } // end of drawDeathScreen()


    /**
     * Adds the widths of every character except the last one; for "ABC" it sums the widths of A
     * and B, and one-character or empty strings give 0.
     */
    private static int measureText(String text)
    {
        int width = 0;

        for(int i = 0; i < text.length()-1; width+=sprites[5].charWidth(text.charAt(i++)));
        return width;

    } // end of measureText()


    // Shows the help hint unless a boss fight runs or a dialog waits for a key; otherwise resets hintTicks
    private static void drawHelpMessage()
    {
        // The hint also needs a camera mode other than 0x8 and hintTicks below 0x20; otherwise
        // hintTicks is zeroed, which lets the hint return on a later frame.
        if(!bossActive && (activeDialog == null || !activeDialog.waitsForKey()) && getCameraMode() != 0x8 && hintTicks < 0x20)
        {
            String lbl = getLabel(0xec);
            sprites[5].drawLayoutText(MathUtil.graphics, lbl, sprites[5].layoutText(lbl, 0x15e, 0xfa), 320, 30, 0, 0x4, 0x11);
            sprites[5].setStyle(0);
        }
        else hintTicks = 0;

    } // end of drawHelpMessage()


    /**
     * Shows nothing until gameSprites[36] has been loaded.
     */
    private static void drawAnimation(int anim)
    {
        if(gameSprites[36] != null)
        {
            // Frames advance once every third global tick, so at 30 ticks the animation moves 10
            // frames; overlayAnimFrame is shared by every anim, so switching animations can start partway
            // through until it wraps to 0.
            if((frameCount % 3) == 0) overlayAnimFrame++;
            if(overlayAnimFrame >= gameSprites[36].frameCount(anim)) overlayAnimFrame = 0;
            gameSprites[36].drawFrame(MathUtil.graphics, anim, overlayAnimFrame, 320, 0xb4, 0);

        } // end if

    } // end of drawAnimation()


    private static boolean isBusyState()
    {
        // True only for levels 0, 1, 6 and 9.
        return currentLevel == 0x00 ||
               currentLevel == 0x01 ||
               currentLevel == 0x09 ||
               currentLevel == 0x06;
    }


    static boolean isShopState()
    {
        // True only for levels 3, 5 and 8.
        return currentLevel == 0x03 || currentLevel == 0x05 || currentLevel == 0x08;
    }


    private static void resetSoundSlots()
    {
        int i = 0;
        // One playing slot and two queued slots are cleared to -1 with a loop count of 1; the
        // sound arrays must already exist.
        while(i < 0x1)
        {
            playingIds[i] = -1;
            playingLoops[i] = 1;
            i++;
        } // end while

        i = 0x0;
        while(i < 0x2)
        {
            queuedIds[i] = -1;
            queuedLoops[i] = 1;
            i++;
        } // end while

    } // end of resetSoundSlots()


    // init: pre-load sound bytes
    private static void loadSounds()
    {
        int i = 0x0;
        // Loads all 0x4d sound ids; a failure for one id is swallowed, and its stream and type
        // entries stay as they were so the other sounds still load.
        while(i < 0x4d)
        {
            try
            {
                byte data[] = MathUtil.readResource(i);
                int type = findSoundType(data);
                soundStreams[i] = new ByteArrayInputStream(data);
                soundTypes[i] = type;
            } // end try
            catch(Exception exception) { }
            i++;
        } // end while

    } // end of loadSounds()


    // findSoundType: index of the format whose audioTags byte matches the first data byte, -1 if none
    private static int findSoundType(byte data[])
    {
        // Data shorter than 4 bytes never matches, even though only the first byte is compared.
        if(data == null || data.length < 4) return -1;

        int type = 0xFFFFFFFF;
        byte headerByte = data[0];
        int index = 0x0;
        // The first matching entry wins, so if two formats share a magic byte the lower index is
        // returned.
        while(index < audioTags.length)
        {
            if(headerByte == audioTags[index]) { type = index; break; }
            index++;
        } // end while

        return type;

    } // end of findSoundType()


    // findChannel: check the channel slot and priorities, returns 0 or -1 if blocked
    private static int findChannel(int idx)
    {
        // Ids 0 to 8 take this branch, because isSoundDisabled always returns false here. They are
        // blocked when the same id is already playing, or when the playing sound's priority byte
        // is less than or equal to theirs. Example: a request with priority 2 over a playing 3
        // returns 0, and a request with priority 3 over a playing 2 returns -1.
        if((idx >= 0 && idx < 0x9) || isSoundDisabled())
        {
            if(playingIds[0] != -1 && isPlayerPlaying())
            {
                if(idx == playingIds[0])
                {
                    new StringBuffer().append("same sound is playing now... + sound ID ").append(idx).toString();
                    return -1;

                } // end if

                if(mapData[idx] >= mapData[playingIds[0]]) return -1;
                return 0;

            } // end if

            return 0;

        } // end if

        int channel = -1;
        new StringBuffer().append("chanel=").append(0).toString();
        // For ids from 9 up, an idle Player gives channel 0 at once, and the same id already
        // playing is refused.
        if(playingIds[0] != -1 && isPlayerPlaying())
        {
            if(idx == playingIds[0])
            {
                new StringBuffer().append("same sound is playing now... + sound ID ").append(idx).toString();
                return -1;

            } // end if
        }
        else
        {
            channel = 0;

        } // end else

        if(channel != -1) return 0;

        // Another sound is playing here, so the lower priority value wins and ties keep the
        // current sound.
        int requestedPriority = mapData[idx];
        int playingPriority = mapData[playingIds[0]];
        if(requestedPriority < playingPriority) return 0;
        return -1;

    } // end of findChannel()


    // createPlayer
    private static Player createPlayer(ByteArrayInputStream is, int fmt)
    {
        // An unknown format yields no Player, so that sound is silently skipped by playSound.
        if(fmt == -1) return null;
        try
        {
            Player p = Manager.createPlayer(is, audioTypes[fmt]);
            if(p == null) return null;
            // Realizing and prefetching now means start() in playSound has less to do; any failure
            // along the way returns null instead of throwing.
            p.realize();
            p.prefetch();
            return p;
        }
        catch(Exception exception)
        {
            return null;
        }

    } // end of createPlayer()


    // stopSound
    private static void stopSound(int channel)
    {
        // Nothing to stop when no Player exists, and the slot is then left as it is.
        if(currentPlayer == null) return;

        try
        {
            // Stops, frees and closes the Player and drops the reference, so the next play builds
            // a new one; the slot is cleared whether or not this throws.
            currentPlayer.stop();
            currentPlayer.deallocate();
            currentPlayer.deallocate();
            currentPlayer.close();
            currentPlayer = null;
        }
        catch(Exception exception)
        {
            playingIds[channel] = -1;
            playingLoops[channel] = 1;
        }
        playingIds[channel] = -1;
        playingLoops[channel] = 1;

    } // end of stopSound()


    private static boolean isSoundDisabled() { return false; }


    // playSound: play a sound with given loop count
    private static void playSound(int idx, int loops)
    {
        new StringBuffer().append("######## Play sound Id: ").append(idx).toString();

        // Ids outside 0 to 0x4c are ignored.
        if(idx < 0 || idx >= 0x4d) return;

        if(!soundOn) return;

        // min 0.7 s gap between sounds from index 9 on
        if(idx >= 0x9 && idx <= 0x4c && System.currentTimeMillis() - lastPlayTime < 700L) return;

        // Asking again for the sound id that was just requested, for ids from 9 up, shifts the id
        // by 0x22; for example a second request for 10 plays 44.
        if(lastSoundId != -1 && mapData[idx] == mapData[lastSoundId] && lastSoundId == idx && idx >= 0x9)
            idx += 0x22;

        // findChannel: returns channel index, -1 if blocked
        int channel = findChannel(idx);
        if(channel == -1) return;

        // Stops the current Player before a new one is created; on channel 0 this also empties the
        // queued slots.
        releaseChannel(channel);

        try
        {
            // Rewinds the shared stream so each play reads the sound from its start.
            soundStreams[idx].reset();

            // A new Player is built when the id differs from the last request, when releaseChannel
            // has closed the Player, or for id 0 while looping is set; otherwise the existing
            // currentPlayer is prefetched again.
            if(lastSoundId != idx || currentPlayer == null || (menuMusicRestart && idx == 0x0))
            {
                if(currentPlayer != null)
                {
                    currentPlayer = null;

                } // end if

                currentPlayer = createPlayer(soundStreams[idx], soundTypes[idx]);
                if(currentPlayer == null) return;

                // A loop count of 0 is stored as -1 in the slot.
                if(loops == 0) loops = -1;

            } // end if
            else
            {
                if(loops == 0) loops = -1;
                currentPlayer.prefetch();

            } // end else

            // Slot, timestamp and last channel are recorded only after start() succeeds, which is
            // what the 700 ms gap and the repeat checks read.
            currentPlayer.start();
            lastPlayTime = System.currentTimeMillis();
            playingIds[channel] = idx;
            playingLoops[channel] = loops;
            lastSoundId = idx;
            lastChannel = channel;
        }
        catch(Exception exception)
        {
            // If creating or starting the Player throws, the slot is marked empty so
            // isPlayerPlaying and findChannel treat the channel as free.
            new StringBuffer().append("exception when player start, index = ").append(idx).toString();
            playingIds[channel] = -1;
            playingLoops[channel] = 1;
        }
        // Recorded even after a failure, so the next request for this id is still treated as a
        // repeat.
        lastSoundId = idx;

    } // end of playSound()


    // releaseChannel
    private static void releaseChannel(int channel)
    {
        stopSound(channel);

        // Releasing channel 0 also forgets every queued track and the resumeSlot and resumeDelay
        // markers.
        if(channel == 0) resetQueue();

    } // end of releaseChannel()


    // stopAllChannels: stop the sound channel and clear queue
    private static void stopAllChannels()
    {
        int i = 0x0;
        // Only slot 0 exists as a playing channel, so this releases exactly one channel.
        while(i < 0x1)
        {
            releaseChannel(i);
            i++;
        } // end while

    } // end of stopAllChannels()


    // suspendSound
    private static void suspendSound(int slot)
    {
        // Saves into queuedIds[slot] the sound to resume later: the one now playing if
        // any. Otherwise it moves the remembered queued slot, or clears the target when nothing is
        // remembered. Example: with target 1, nothing playing and resumeSlot 0 holding id 5, slot 1
        // gets 5 and slot 0 is cleared.
        if(isPlayerPlaying())
        {
            queuedIds[slot] = playingIds[0];
            queuedLoops[slot] = playingLoops[0];
        }
        else if(resumeSlot != -1 && resumeDelay >= 0)
        {
            queuedIds[slot] = queuedIds[resumeSlot];
            queuedLoops[slot] = queuedLoops[resumeSlot];

            if(slot != resumeSlot)
            {
                queuedIds[resumeSlot] = -1;
                queuedLoops[resumeSlot] = 1;
            }
        }
        else
        {
            queuedIds[slot] = -1;
            queuedLoops[slot] = 1;

        } // end else

        int i = 0x0;
        while(i < 0x1)
        {
            // After the choice is saved the Player is stopped, and the remembered slot is
            // forgotten so the move happens only once.
            stopSound(i);
            i++;
        } // end while

        resumeDelay = -1;
        resumeSlot = -1;

    } // end of suspendSound()


    // scheduleResume: remember a queued track slot if it holds a sound
    private static void scheduleResume(int slot)
    {
        // Marks an occupied slot as the one suspendSound restores from; an empty slot clears
        // both markers.
        if(queuedIds[slot] != -1)
        {
            resumeSlot = slot;
            resumeDelay = 10;
        }
        else
        {
            resumeSlot = -1;
            resumeDelay = -1;

        } // end else

    } // end of scheduleResume()


    // resumeQueuedSound: once a frame, counts down the resume delay that scheduleResume set; at 0 the
    // remembered slot plays again with its loops and both markers are cleared.
    private static void resumeQueuedSound()
    {
        if(resumeSlot == -1 || resumeDelay < 0) return;
        if(--resumeDelay > 0) return;

        int idx = queuedIds[resumeSlot];
        int loops = queuedLoops[resumeSlot];
        resetQueue();
        requestSound(idx, loops);

    } // end of resumeQueuedSound()


    private static boolean isPlayerPlaying()
    {
        boolean flag = false;

        if(currentPlayer != null)
        {
            try
            {
                // 400 is Player.STARTED, so a Player that is realized or prefetched but not
                // running counts as idle; any exception while reading the state also counts as
                // idle.
                if(currentPlayer.getState() == 400) flag = true;
                else flag = false;
            }
            catch(Exception exception)
            {
                flag = false;

            } // end catch(Exception)

        } // end if

        return flag;

    } // end of isPlayerPlaying()


    private static void resetQueue()
    {
        int i = 0x0;
        // Clears both queued slots and the markers that point at them.
        while(i < 0x2)
        {
            queuedIds[i] = -1;
            queuedLoops[i] = 1;
            i++;
        } // end while

        resumeSlot = -1;
        resumeDelay = -1;

    } // end of resetQueue()


    // requestSound: play a sound with the given loop count
    private static void requestSound(int soundId, int loops)
    {
        playSound(soundId, loops);

    } // end of requestSound()


    /**
     * Play a sound effect once.
     *
     * @param effectId sound ID
     */
    public static void playEffect(int effectId)
    {
        // Passes a loop count of 1, so the sound plays through once, subject to all of playSound's
        // gates.
        requestSound(effectId, 1);

    } // end of playEffect()


    /**
     * Stop sound on a specific channel (releaseChannel variant).
     *
     * @param channel channel index
     */
    private static void stopSoundOn(int channel)
    {
        releaseChannel(channel);

    } // end of stopSoundOn()


    // Stop the currently playing sound slot if it matches effectId (slot 0)
    public static void stopSoundIfPlaying(int effectId)
    {
        // Only acts when slot 0 is both running and holding effectId; a different running sound is
        // left alone.
        int i = 0x0;
        while(i < 0x1)
        {
            if(isPlayerPlaying() && playingIds[0] == effectId)
            {
                releaseChannel(0);
                return;
            }
            i++;
        } // end while

    } // end of stopSoundIfPlaying()


    /**
     * Stop all channels and clear sound state.
     */
    private static void stopAllSounds()
    {
        stopAllChannels();

    } // end of stopAllSounds()


    private static void stopFirstSound() { stopSoundOn(0); }


    private static void playLevelSound(int levelNumber)
    {
        // Translates a table index to a sound id through soundPriorities, then plays it once.
        requestSound(soundPriorities[levelNumber], 1);

    } // end of playLevelSound()


    private static void playEventSound(int eventId)
    {
        // Events 0, 1 and 3 play 9 when the event is 0 and stats[0x10] is 2, otherwise 32 with
        // activeItem 0 or 36 for any other item. Events 2, 5, 8 and 14 play 12, 10 plays 42, 11
        // plays 33, and other events make no sound.
        switch(eventId)
        {
        case 0:
        case 1:
        case 3:
            if(eventId == 0 && player.stats[0x10] == 2) { playEffect(9); return; }

            if(player.activeItem == 0) { playEffect(32); return; }
            else
            {
                playEffect(36);
                return;

            } // end else

        case 2:
        case 5:
        case 8:
        case 14:
            playEffect(12);
            break;

        case 10:
            playEffect(42);
            return;

        case 11:
            playEffect(33);
            return;

        default:
            break;
        } // end switch

    } // end of playEventSound()


    // typewriterState: [0] label, [1] length, [2] revealed characters, [4] remaining display time
    public static void startTypewriter(int labelIdx)
    {
        // A negative label index stops any message in progress instead of starting one.
        if(labelIdx < 0)
        {
            clearTypewriter();
            return;
        }

        int size = 0x6;
        // The buffer is made only when it is missing or shorter than 6 entries and is reused
        // otherwise; slots 3 and 5 are never written here.
        if(typewriterState == null || (typewriterState != null && typewriterState.length < size))
        {
            typewriterState = null;
            typewriterState = new int[size];

        } // end if

        typewriterState[0] = labelIdx;
        typewriterState[1] = getLabel(labelIdx).length();
        typewriterState[2] = 0x0;
        typewriterState[4] = 100;
        typewriterText = getLabel(labelIdx);

    } // end of startTypewriter()


    // Reveals the message one character at a time, followed by a random letter, then counts down its display time
    private static void drawTypewriter(Graphics g)
    {
        if(typewriterText == null)
            return;

        // Each frame reveals one more character. For a 5-letter message, frames 1 to 4 show that
        // many letters plus a random capital letter offset from 'A', and frame 5 shows the full
        // text.
        typewriterState[2]++;
        String shown;
        if(typewriterState[2] < typewriterState[1])
        {
            int letter = MathUtil.randomRange(0x0,0x19);
            shown = new StringBuffer().append(typewriterText.substring(0x0, typewriterState[2])).append((char)(0x41 + letter)).toString();
        }
        else
        {
            shown = typewriterText;
            // The display time starts at 100 and drops by 3 per frame once the text is complete,
            // and the message clears on the 33rd such frame. The text is still drawn on that last
            // frame because drawing follows.
            typewriterState[4] = typewriterState[4]-3;
            if((typewriterState[4]-3) <= 0)
                clearTypewriter();

        } // end else

        sprites[5].setStyle(0);
        sprites[5].drawString(g, shown, 20, 220, 20);

    } // end of drawTypewriter()


    static void clearTypewriter()
    {
        typewriterText = null;

    } // end of clearTypewriter()


    private static void showFlash(int color)
    {
        // Draws only on frames where isBlinkOn reports true, so the flash flickers rather than
        // staying solid.
        if(!isBlinkOn())
            return;
        // 0 picks a fixed default colour.
        if(color == 0)
            color = 0x44FF0000;
        MathUtil.setColor(color);
        MathUtil.fillRect(MathUtil.graphics, 0, 0, 640, 360);

    } // end of showFlash()


    public static void clearLevelResults()
    {
        int i = 0;
        // Zeroes every element without reallocating, so the levelResults array must already exist.
        while(i < levelResults.length)
            levelResults[i++] = 0;

    } // end of clearLevelResults()


    private static String formatTime(int sec)
    {
        String text = null;
        // Returns null when levelResults is null, even though sec does not depend on it.
        if(levelResults == null)
            return text;
        // Builds "m:ss" with seconds padded to two digits; for 125 seconds hh is 0, mm is 2, ss is
        // 5, giving "2:05". Hours are never printed.
        int hh = sec / 60 / 60;
        int mm = (sec - hh*3600) / 60;
        int ss = sec % 60;
        text = new StringBuffer().append("").append(ss).toString();
        if(ss < 10)
            text = new StringBuffer().append("0").append(text).toString();
        text = new StringBuffer().append(mm).append(":").append(text).toString();
        return text;

    } // end of formatTime()


    public final void pointerPressed(int x, int y)
    {
        // Touch handling is passed to the TouchInputHandler held in touchInput; the release and drag
        // handlers below do the same.
        touchInput.touchDown(x, y);

    } // end of pointerPressed()


    public final void pointerReleased(int x, int y)
    {
        touchInput.touchUp(x, y);

    } // end of pointerReleased()


    public final void pointerDragged(int x, int y)
    {
        touchInput.touchMove(x, y);

    } // end of pointerDragged()


    private static void drawTouchPad()
    {
        // Once padForcedOn is set, the touch pad stays switched on; the button is skipped only when
        // the pad is off, padForcedOn is false and padForceDrawn is not set.
        if(!TouchInputHandler.padActive)
            TouchInputHandler.padActive = padForcedOn;

        if(!padForcedOn && !TouchInputHandler.padActive)
        {
            if(!padForceDrawn) return;
        } // end if

        // While touch zone 10000 is active, a sector key of -9999 shows image 1 and any other key
        // shows the pad image for that key.
        if(touchInput.isZoneActive(10000))
        {
            if(touchInput.getSectorKey() == -9999)
                sprites[15].drawImage(MathUtil.graphics, 1, 112, 0x113, 0);
            else
                sprites[15].drawImage(MathUtil.graphics, TouchInputHandler.getPadImage(), 112, 0x113, 0);
            return;

        } // end if

        // A non-negative iconType animates sequence 17+iconType, advancing one frame every 10
        // frames and wrapping at its frame count.
        if(iconType >= 0)
        {
            int anim = 17 + iconType;
            int frames = sprites[15].frameCount(anim);
            if(stateFrames % 10 == 0) iconFrame++;
            if(iconFrame >= frames) iconFrame = 0;
            sprites[15].drawFrame(MathUtil.graphics, anim, iconFrame, 112, 0x113, 0);
        }
        else sprites[15].drawFrame(MathUtil.graphics, 0, 0, 112, 0x113, 0);

    } // end of drawTouchPad()


    // Draws the context action buttons on the right side of the screen
    private static void drawHudButtons()
    {
        hudButtonsVisible = TouchInputHandler.padActive;
        // Firing is unlocked every frame and locked again only in the shop branch, so leaving the
        // shop releases the lock on the next draw.
        PlayerCharacter.fireLocked = false;
        if(!hudButtonsVisible && !bonusShown) return;

        // Branches are checked in order and only the first match draws. First is button 5 with
        // images 16 and 17 when a target is within 0x3c. Next is button 0 with images 18 and 19
        // in the scope view on screen 0x7 with no action or aim mode. Then come the item button 10
        // and 11, and last the shop-tab buttons.
        if(player.target != null && distanceBetweenEntities(player.target, player) <= 0x3c && !bonusShown)
        {
            if(touchInput.isButtonPressed(TouchInputHandler.BTN_5))
                sprites[15].drawImage(MathUtil.graphics, 17, 0x1f9, 0x113, 0);
            else
                sprites[15].drawImage(MathUtil.graphics, 16, 0x1f9, 0x113, 0);
        }
        else if(!bossActive && (activeDialog == null || !activeDialog.waitsForKey()) && hintTicks < 0x20 && player.isInScopeView() && getCameraMode() == 0x7
                && player.attackPhase == -1 && player != null && !player.isAiming)
        {
            if(getCameraMode() != 0x8)
            {
                if(touchInput.isButtonPressed(TouchInputHandler.BTN_0))
                    sprites[15].drawImage(MathUtil.graphics, 19, 0x253, 0x13b, 0);
                else
                    sprites[15].drawImage(MathUtil.graphics, 18, 0x253, 0x13b, 0);

            } // end if
        }
        else if(!inShop && !bonusShown && player.activeItem != -1 && player.stats[0x9] > 0)
        {
            PlayerCharacter.fireLocked = false;
            if(touchInput.isButtonPressed(TouchInputHandler.BTN_5))
                sprites[15].drawImage(MathUtil.graphics, 11, 0x1f9, 0x113, 0);
            else
                sprites[15].drawImage(MathUtil.graphics, 10, 0x1f9, 0x113, 0);
        }
        else if(!bonusShown && inShop)
        {
            PlayerCharacter.fireLocked = true;
            if(touchInput.isButtonPressed(TouchInputHandler.BTN_5))
                sprites[15].drawImage(MathUtil.graphics, buttonIds[(shopTab << 1) + 1], 0x1f9, 0x113, 0);
            else
                sprites[15].drawImage(MathUtil.graphics, buttonIds[shopTab << 1], 0x1f9, 0x113, 0);

        } // end else

        // Bonus icon positions depend on iconType: 4 is drawn at the screen centre (320, 180), 7
        // at the lower-right button spot, and all others at the action-button spot.
        if(bonusShown)
        {
            int frames = sprites[15].frameCount(17 + iconType);
            if((stateFrames % 10) == 0) iconFrame++;
            if(iconFrame >= frames) iconFrame = 0;

            if(0x11 + iconType == 0x15) sprites[15].drawFrame(MathUtil.graphics, 17 + iconType, iconFrame, 320, 180, 0);
            else if(0x11 + iconType == 0x18) sprites[15].drawFrame(MathUtil.graphics, 17 + iconType, iconFrame, 0x253, 0x13b, 0);
            else sprites[15].drawFrame(MathUtil.graphics, 17 + iconType, iconFrame, 0x1f9, 0x113, 0);

        } // end if

        // While takedownPrompt is set, button 0xb is registered and its image swaps between 14 and 15
        // each time bit 0x200 of the clock flips, about every 512 ms; the method then returns
        // before the checks below.
        if(takedownPrompt)
        {
            touchInput.setButton(0xb, 0x22e, 0x116, 0x4b, 0x4b, 0);
            if((System.currentTimeMillis() & 0x200L) != 0L) sprites[15].drawImage(MathUtil.graphics, 15, 0x253, 0x13b, 0);
            else sprites[15].drawImage(MathUtil.graphics, 14, 0x253, 0x13b, 0);
            return;

        } // end if

        // Button 0xb is offered only with stats[0xb] above zero, a target nearby and the player's
        // state equal to 1 or 4.
        if(player.stats[0xb] > 0 && player.target != null && player.isNear(player.target) && (player.state == 1 || player.state == 4))
        {
            touchInput.setButton(0xb, 0x22e, 0x116, 0x4b, 0x4b, 0);
            if(touchInput.isButtonPressed(TouchInputHandler.BTN_STAR)) sprites[15].drawImage(MathUtil.graphics, 13, 0x253, 0x13b, 0);
            else sprites[15].drawImage(MathUtil.graphics, 12, 0x253, 0x13b, 0);
            return;

        } // end if

        // Otherwise the button is removed so an old hit area cannot stay live.
        if(player.stats[0xb] <= 0 || player.target == null || !player.isNear(player.target) || !takedownPrompt)
            touchInput.clearButton(0xb);

        if(player != null && player.isAiming)
        {
            if(touchInput.isButtonPressed(TouchInputHandler.BTN_0)) sprites[15].drawImage(MathUtil.graphics, 19, 0x253, 0x13b, 0);
            else sprites[15].drawImage(MathUtil.graphics, 18, 0x253, 0x13b, 0);

        } // end if

    } // end of drawHudButtons()


    private void drawOverlayUi()
    {
        // The whole touch overlay is skipped unless touchOverlayOn is set.
        if(!touchOverlayOn) return;

        // A dialog that waits for a key hides the touch buttons
        if((mainTrack != null && mainTrack.isRunning() && activeDialog != null && activeDialog.waitsForKey()) || (activeDialog != null && activeDialog.waitsForKey()))
        { TouchInputHandler.padActive = false; hudButtonsVisible = false; }

        // dialogClosed switches the touch pad back on, but only when no dialog is open, so it never
        // overrides the waiting-dialog case above.
        if(dialogClosed && activeDialog == null) { TouchInputHandler.padActive = true; hudButtonsVisible = true; }
        drawTouchPad();
        drawHudButtons();

        // The narrow layout adds the button BTN_LEFT at the left; images 20 and 21 follow its pressed
        // state, the blink phase and touch activity.
        if(touchInput.narrowLayout)
        {
            if(touchInput.isButtonPressed(TouchInputHandler.BTN_LEFT))
            {
                if(touchInput.isBlinkPhase()) sprites[15].drawImage(MathUtil.graphics, 21, 0, 0x3c, 0);
                else if(!touchInput.isTouchDown() && !touchInput.isTouchMoved())
                    sprites[15].drawImage(MathUtil.graphics, 20, 0, 0x3c, 0);
                else sprites[15].drawImage(MathUtil.graphics, 21, 0, 0x3c, 0);

            }
            else sprites[15].drawImage(MathUtil.graphics, 20, 0, 0x3c, 0);

        }

    } // end of drawOverlayUi()


    private static boolean pointInRect(int rect[], int x, int y)
    {
        // rect holds x, y, width and height, and edges count as inside; with rect = {10, 20, 30, 40},
        // both (40, 60) and (10, 20) are hits.
        if(x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3])
            return true;
        return false;

    } // end of pointInRect()


    public final void selectTargetAt(int x, int y)
    {
        // Checks only the first targetCount entries of nearbyTargets, in order, and the first hit
        // becomes the player's target; a miss leaves the current target unchanged.
        if(PlayerCharacter.targetCount > 0)
        {
            int i = 0;
            while(i < PlayerCharacter.targetCount)
            {
                int rect[] = new int[4];
                // toScreenX and toScreenY convert the top-left corner to screen pixels.
                rect[0] = toScreenX(player.nearbyTargets[i].bounds[0]);
                rect[1] = toScreenY(player.nearbyTargets[i].bounds[1]);
                // Subtraction happens before the shift, so width is (right - left) >> 8; bounds of
                // 2560 and 5120 give a 10-pixel width.
                rect[2] = player.nearbyTargets[i].bounds[2] - player.nearbyTargets[i].bounds[0] >> 8;
                rect[3] = player.nearbyTargets[i].bounds[3] - player.nearbyTargets[i].bounds[1] >> 8;
                if(pointInRect(rect, x, y))
                {
                    new StringBuffer().append("========= target touch index :").append(i).toString();
                    player.target = player.nearbyTargets[i];
                    break;

                } // end if

                i++;
            } // end while

        } // end if

    }
	// A state change repaints the whole screen, so the new state's first paint is not skipped.
	// (forceRedraw is the interruption that opens the pause menu in state 17.)
	static void prepareStateChange() {
		needRedraw = true;
	}

	// The level is loaded: free what loading left behind.
	static void finishLoading() {
		collectGarbage();
	}

	// Once the shake has run out, its offsets are cleared.
	static void decayShake() {
		if (shakeDuration <= 0) {
			shakeOffsetX = 0;
			shakeOffsetY = 0;
		}
	}

	// Dims the scene behind a menu; -alpha is the dimming alpha.
	static void drawMenuLayer(int alpha) {
		setColor(-alpha << 24);
		fillRect(0, 0, 640, 360);
	}

	// A crate shot open from the mounted gun: the hero, who cannot walk to it, gets its item.
	static void collectItem() {
		player.rechargeItem(player.activeItem);
	}
}
