/**
 * GameWorld holds the game's shared state in static fields and runs three jobs over it: the
 * level-select screen, loading and releasing level data, and the camera. In level select,
 * handleLevelSelectInput moves selectedGroup, mode and currentLevel across the groups in
 * levelThresholds, and drawLevelMap and drawLevelPanel draw from those same fields. Level loading
 * must follow a set order: initGameData allocates layoutMetrics, createHudSprites builds hudAnims,
 * and buildMenuItems uses both to set up three Sprite layers and fill layoutMetrics. releaseAll
 * and releaseSprites null these again. Each frame, updateCamera moves cameraX and cameraY for the
 * current cameraMode, clamps them to the level bounds and publishes the visible rectangles in
 * blockingIds and bufferB.
 */
public final class GameWorld extends MathUtil {

	static boolean bloodEnabled = true;
	static PlayerCharacter player;
	static Entity currentSprite;
	public static Entity cursor;
	static Entity cheatTarget;
	static Entity bossSprite;
	public static BotUnit building;
	public static Dialog activeDialog;
	public static Entity activeUnit;
	public static Entity enemySprite;
	public static Entity itemSprite;
	public static int gameMode;
	public static int lastAction = 0;
	public static int frame;
	public static int inputKey;
	public static int frameCounter2;
	public static String currentText;
	public static int selectedIndex;
	public static boolean musicPlaying;
	public static int previousState;
	public static int nextState;
	public static boolean fromMenu;
	/**
	 * Each row holds the level indices of one group. The code treats element 0 as the group's
	 * lowest index and the last element as its highest.
	 */
	public static final int[][] levelThresholds;
	public static int menuHeight;
	public static int animPhase;
	public static int animCounter;
	public static int selectedGroup;
	static int menuPhase;
	static int phaseB;
	static int phaseC;
	static int lastRow;
	public static boolean[] unlockedFlags;
	/**
	 * First visible row of the level panel. handleLevelSelectInput keeps it between 0 and the
	 * group length divided by 2.
	 */
	static int mode;
	public static int flag;
	public static Animation[] sprites;
	public static Sprite counterAnimation;
	public static Sprite legAnim;
	public static Sprite armAnim;
	public static Animation[] sprites2;
	public static boolean needRedraw;
	public static int tickCount;
	public static int currentLevel;
	public static int[] layoutMetrics;
	private static byte[] tileData;
	private static byte[] iconData;
	public static Animation[] hudAnims;
	public static final int[] levelTypes;
	public static final String[] stageKeys;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	/**
	 * Only setState, beginCameraFollow and beginTargetSlide write this, and setState rejects
	 * values of 11 or more.
	 */
	private static int cameraMode;
	public static int cameraX;
	public static int cameraY;
	public static int panelX;
	public static int panelY;
	public static int[] blockingIds;
	public static int[] bufferB;
	/**
	 * Per-side camera limits in pixels, ordered left, top, right, bottom. A zero entry means the
	 * level default applies.
	 */
	public static int[] boundOverrides;
	public static int previousCameraMode;
	public static Entity followTarget;
	public static int followSpeed;
	/**
	 * Remaining shake frames. While this is positive, shakeCamera refuses to start a new shake.
	 */
	private static int shakeDuration;
	private static int shakeX;
	private static int shakeY;
	static int gridLeft;
	static int gridTop;
	static int gridRight;
	static int gridBottom;
	static int focusOffsetY;
	static int focusOffsetX;
	public static int fadeLevel;
	public static int bulletCount;
	public static Entity[] enemies;
	public static int actorCount;
	public static int spawnCount;
	public static int energy;
	public static int drawCount;
	public static Entity[] drawList;
	public static int effectCount;
	public static Entity[] bulletPool;
	public static Sprite actionPanel;
	public static int lastAnim;
	static int cooldown;
	static int keysDown;
	static int keysPressed;
	static int keysPendingEdge;
	static int keysPrev;
	static String cheatMessage;
	static int messageTimer;
	static int creditsIndex;
	static int blinkTicks;
	public static boolean invincible;
	public static boolean slowMo;
	public static int difficulty;
	public static int activeCount;
	public static TrackPlayer audioPlayer;
	public static boolean confirmed;
	public static int coins;
	public static int fadeStep;
	static Sprite shieldAnim;
	static Sprite anim;
	static Sprite arrowAnimation;
	static Sprite knifeAnim;
	static int busyCount;
	public static int cheatUnlockCount;
	static int[] savedLayout;
	static int[] savedMetrics;
	static int enemyCount;
	public static int bgColor;
	public static int bgIndex;
	public static TouchInputHandler audio;

	private void handleLevelSelectInput() {
		// phaseB is group selection and phaseC is the level panel. The panel accepts input only
		// once animPhase reaches 3, which happens when its opening animation ends.
		if (menuPhase == phaseB) {
			if (isKeyPressed(6416)) {
				playSound(21);

				if (selectedGroup > 0) {
					selectedGroup--;
				} else {
					selectedGroup = levelThresholds.length - 1;
				}

				while (cheatUnlockCount <= levelThresholds[selectedGroup][0]) {
					selectedGroup--;
				}

				currentLevel = stageIndexOf(selectedGroup);
			}

			if (isKeyPressed(9284)) {
				playSound(21);

				// Moves forward only while cheatUnlockCount exceeds the group's last index plus
				// one, otherwise wraps to group 0. For example, with a last index of 5 and
				// cheatUnlockCount 8, 6 < 8, so the selection advances.
				if (levelThresholds[selectedGroup][levelThresholds[selectedGroup].length - 1] + 1 < cheatUnlockCount) {
					selectedGroup++;
				} else {
					selectedGroup = 0;
				}

				currentLevel = stageIndexOf(selectedGroup);
			}

			if (isKeyPressed(49184)) {
				playSound(20);
				// Opens the panel in animPhase 2 with animCounter 0, so drawLevelPanel starts the
				// opening animation from its closed state.
				menuPhase = phaseC;
				animPhase = 2;
				animCounter = 0;
				menuHeight = 48;

				// Keeps currentLevel inside the chosen group, so the panel always highlights one
				// of its rows.
				if (currentLevel < levelThresholds[selectedGroup][0] || currentLevel > levelThresholds[selectedGroup][levelThresholds[selectedGroup].length - 1]) {
					currentLevel = stageIndexOf(selectedGroup);
				}
			}

			if (isKeyPressed(65536)) {
				playSound(19);
				switchScreen(6);
				// Leaving restores the level that was selected before browsing, which is kept in
				// lastRow.
				currentLevel = lastRow;
			}
		} else if (menuPhase == phaseC && animPhase == 3) {
			if (isKeyPressed(1028)) {
				playSound(21);
				mode = mode > 0 ? mode - 1 : 0;
			}

			if (isKeyPressed(2304)) {
				playSound(21);
				// Uses the same limit that drawLevelPanel uses to decide whether to show the down
				// arrow, so the arrow is visible exactly when this step can move.
				mode = mode < levelThresholds[selectedGroup].length / 2 && countUnlocked(selectedGroup) > mode + 2 ? mode + 1 : mode;
			}

			if (isKeyPressed(49184)) {
				playSound(20);
				inputKey = 17;
				frame = 1;
				switchScreen(4);
			}

			if (isKeyPressed(65536)) {
				playSound(19);
				menuPhase = phaseB;
				currentLevel = lastRow;
				// Scans groups from last to first for the one whose first index is at or below
				// currentLevel. The scan stops at index 1, and if it gets there it returns and
				// leaves selectedGroup unchanged.
				int i = levelThresholds.length - 1;

				// Select the group that holds the current level
				while (true) {
					if (i <= 0) {
						return;
					}

					if (currentLevel >= levelThresholds[i][0]) {
						break;
					}

					i--;
				}

				selectedGroup = i;
			}
		}
	}

	private static void drawLevelMap() {
		int i = 0;

		// A group gets style 7 if any of its levels is unlocked and style 12 if none is. The
		// selected group is then overwritten with style 11.
		while (i < levelThresholds.length) {
			int j = 0;

			while (true) {
				if (j >= levelThresholds[i].length) {
					break;
				}

				if (unlockedFlags[levelThresholds[i][j]]) {
					MenuHelper.setLinkedIndex(7, i + 1, 7);

					break;
				}

				MenuHelper.setLinkedIndex(7, i + 1, 12);
				j++;
			}

			if (i == selectedGroup) {
				MenuHelper.setLinkedIndex(7, i + 1, 11);
			}

			i++;
		}

		// Group entries occupy table indices 1 to levelThresholds.length, so the selected group's
		// marker entry sits that many positions after its group entry.
		int k = selectedGroup + 1 + levelThresholds.length;
        // The slot index is set to 0 only during layoutTable so the marker entry gets a position,
        // then reset to -1. Its centre and size are read afterwards.
        MenuHelper.setSlotIndex(7, k, 0);
        MenuHelper.layoutTable(7);
        MenuHelper.setSlotIndex(7, k, -1);
		int l = MenuHelper.entryX(7, k);
		int i1 = MenuHelper.entryY(7, k);
		int j1 = MenuHelper.spriteIdOf(7, k);
		int k1 = MenuHelper.spriteSizeOf(7, k);
		setColor(0xff0000);
		// Cross-hair lines through the selected entry
		drawLine(MathUtil.graphics, l, 0, l, i1 - k1 / 2);
		drawLine(MathUtil.graphics, l, i1 + k1 / 2, l, 360);
		drawLine(MathUtil.graphics, 0, i1, l - j1 / 2 - 0, i1);
		drawLine(MathUtil.graphics, l + j1 / 2 + 0, i1, 640, i1);
        // The last argument is 0 or 1 depending on whether cheatUnlockCount is past the first
        // level index of group 0.
        MenuHelper.drawText(getText(308 + selectedGroup).toUpperCase(), 7, 7, 0, 0, levelThresholds[0][0] < cheatUnlockCount ? 0 : 1);
	}

	private void drawLevelPanel() {
		// i is the spacing between rows and j is the offset of the first row. k is the body
		// height: room for two rows plus 10 px.
		int i = MenuHelper.getEntryYRaw(9, 3) - MenuHelper.getEntryYRaw(9, 2);
		int j = MenuHelper.getEntryYRaw(9, 2) - MenuHelper.getEntryYRaw(9, 1);
		int k = 0 + j + i * 2 + 10;
		// l, i1 and j1 are the heights of the top frame (9), bottom frame (10) and middle strip
		// (11). k1 is half the number of strips that fill the body.
		int l = sprites[10].frameHeight(sprites[10].frameIndex(9, 0));
		int i1 = sprites[10].frameHeight(sprites[10].frameIndex(10, 0));
		int j1 = sprites[10].frameHeight(sprites[10].frameIndex(11, 0));
		menuHeight = l + i1;
		int k1 = k / j1 / 2;
		int l1 = 640 - sprites[10].frameWidth(sprites[10].frameIndex(11, 0)) >> 1;
		// Centres the whole panel, frames included, vertically on the 360 px screen.
		int i2 = 0 + (360 - k - l - i1) / 2;

		switch (animPhase) {
		case 2:
			// Panel opening animation
			int j2 = (k1 - animCounter) * j1;
			sprites[10].drawFrame(MathUtil.graphics, 9, 0, l1, i2 + j2, 0);

			if (j2 > 0) {
				sprites[10].drawFrame(MathUtil.graphics, 11, 0, l1, i2 + l + j2, 0);
			}

			sprites[10].drawFrame(MathUtil.graphics, 10, 0, l1, i2 + menuHeight + k - l - j2, 0);
			int k2;

			for (k2 = 0; k2 < animCounter; k2++) {
				sprites[10].drawFrame(MathUtil.graphics, 11, 0, l1, i2 + l + (k1 - k2) * j1, 0);

				if (k2 != 0) {
					sprites[10].drawFrame(MathUtil.graphics, 11, 0, l1, i2 + l + (k1 + k2) * j1, 0);
				}
			}

			// Grows 32 strips per frame. Because k1 is normally smaller, the panel usually opens
			// on the first or second call.
			animCounter += 32;

			if (animCounter >= k1) {
				animPhase = 3;

				return;
			}

			break;

		case 3:
		case 4:
			int l2 = sprites[10].frameHeight(sprites[10].frameIndex(16, 0));
			sprites[10].drawFrame(MathUtil.graphics, 9, 0, l1, i2, 0);
			sprites[10].drawFrame(MathUtil.graphics, 10, 0, l1, i2 + menuHeight + k - l, 0);
			int i3 = 0;
			k2 = 0;

			// Tiles the body with frame 16 as far as whole tiles fit, then fills the rest with
			// strips of frame 11.
			while (i3 * l2 <= k - l2) {
				sprites[10].drawFrame(MathUtil.graphics, 16, 0, l1, i2 + l + l2 * i3, 0);
				i3++;
			}

			k2 = i3 * l2;

			while (k2 < k) {
				sprites[10].drawFrame(MathUtil.graphics, 11, 0, l1, i2 + l + k2, 0);
				k2 += j1;
			}

			int j3 = (360 - k) / 2 + 10;
			int k4 = j3 + j;
			k2 = 0;

			// Two visible rows, scrolled by mode
			while (k2 + mode < 2 + mode && k2 + mode < levelThresholds[selectedGroup].length) {
				String s = getText(46 + levelThresholds[selectedGroup][k2 + mode]);
				int k3;

				// The current level uses highlighted slot 4. Other rows use text style 0 when the
				// level is unlocked and 2 when it is locked.
				if (currentLevel == levelThresholds[selectedGroup][k2 + mode]) {
					MenuHelper.drawSlot(9, 4, 0, k4 - MenuHelper.getEntryYRaw(9, 2) + k2 * i);
					k3 = 4;
				} else {
                    MenuHelper.drawEntryAt(9, 2, 0, k4 - MenuHelper.getEntryYRaw(9, 2) + k2 * i);

					if (unlockedFlags[levelThresholds[selectedGroup][k2 + mode]]) {
						k3 = 0;
					} else {
						k3 = 2;
					}
				}

	            MenuHelper.drawText(s, 9, 5, 0, k4 - MenuHelper.getEntryYRaw(9, 2) + k2 * i, k3);
                // stageKeys holds two entries per level: the label at the even index and the
                // resource key at the odd index, which reloadLevelData uses. The label index is
                // offset by the group's first level index.
                MenuHelper.drawWithIndex(9, 6, stageKeyIndex(stageKeys[2 * (k2 + mode + levelThresholds[selectedGroup][0])]), 0, k4 - MenuHelper.getEntryYRaw(9, 2) + k2 * i);
                MenuHelper.drawSlot(9, 7, 0, k4 - MenuHelper.getEntryYRaw(9, 2) + k2 * i);
                MenuHelper.drawSlot(9, 8, 0, k4 - MenuHelper.getEntryYRaw(9, 2) + k2 * i);
				k2++;
			}

			// The arrows share the visibility rules of handleLevelSelectInput. The pressed frames
			// (35, 37) are shown while touch buttons 2 or 8 are held.
			if (mode > 0) {
				if (audio.isButtonPressed(2)) {
					sprites[10].drawFrame(MathUtil.graphics, 35, 0, 570, 158, 0);
				} else {
					sprites[10].drawFrame(MathUtil.graphics, 34, 0, 570, 158, 0);
				}
			}

			if (mode < levelThresholds[selectedGroup].length / 2 && countUnlocked(selectedGroup) > mode + 2) {
				if (audio.isButtonPressed(8)) {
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
	 * Maps the five known labels to 0–4. Any other string, null included, also maps to 0.
	 */
	private static int stageKeyIndex(String label) {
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
		// The touch handler is created before resetState runs, so it exists before any state is
		// set up.
		audio = TouchInputHandler.create(this);
		resetState();
	}

	/**
	 * Draws the frame first, then overlays cheatMessage in a black box a third of the screen wide
	 * and 40 px tall. The overlay stays for messageTimer frames and then clears the message.
	 */
	final void drawMessage() throws Exception {
		render();

		if (cheatMessage != null) {

			if (messageTimer <= 0) {
				cheatMessage = null;

				return;
			}

			messageTimer--;
			setColor(0xff000000);
			fillRect(0, 0, screenWidth() / 3, 40);
			sprites[5].setSequence(2);
			sprites[5].drawString(MathUtil.graphics, cheatMessage, 5, 5, 20);
		}
	}

	public final void tick() throws Exception {
		tickCount++;
		update();
	}

	public final void hideNotify() {
		// The queue is moved to channel 0 before the superclass handles hiding, and message 5 is
		// dispatched afterwards.
		moveQueueToChannel(0);
		super.hideNotify();
		dispatchMessage(5);
	}

	public final void showNotify() {
		super.showNotify();
		dispatchMessage(4);
		queueSound(0);
		needRedraw = true;
		// Forces a full redraw and clears the selection after the canvas returns. In gameMode 6 it
		// also marks fromMenu and requests sound 0.
		selectedIndex = -1;

		switch (gameMode) {
		case 6:
			fromMenu = true;
			requestSound(0, 0);

		}
	}

	private static void initGameData() {
		if (layoutMetrics != null) {
			layoutMetrics = null;
		}

		if (iconData != null) {
			iconData = null;
		}

		// layoutMetrics must be allocated here before buildMenuItems writes its 11 entries.
		layoutMetrics = new int[11];

		Sprite.setViewport(640, 360, 30, 30);
		// Camera mode 0 makes the next updateCamera call snap straight onto the player.
		setState(0);
		iconData = MathUtil.readResource(0);
        parseAnimationData(MathUtil.readResource(1));
	}

	/**
	 * The event is five shorts: id, -1, two zeros, then value.
	 */
	private static void queueEvent(int id, int value) {
		short[] data = new short[5];
		data[0] = (short) id;
		data[1] = -1;
		data[4] = (short) value;
		Entity.postEvent(id, data);
	}

	private static void buildMenuItems() {
		// Level type 2 sets up layers 0 and 1 with Sprite.setup. Other types use setupWithMode.
		// Layer 2 uses setupWithMode only for type 1.
		if (isSpecialLevel(levelTypes[currentLevel])) {
			Sprite.setup(0, MathUtil.readResource(3), MathUtil.readResource(4), MathUtil.readResource(5), hudAnims[0], true, 16, 0, 0);
            Sprite.setPosition(0, 0, 0);
			Sprite.setup(1, MathUtil.readResource(6), MathUtil.readResource(7), MathUtil.readResource(8), hudAnims[1], false, 16, 0, 0);
            Sprite.setPosition(1, 0, 0);
			queueEvent(200, -5);
		} else {
			Sprite.setupWithMode(0, MathUtil.readResource(3), MathUtil.readResource(4), MathUtil.readResource(5), hudAnims[0], 0, 16, 0, 0);
            Sprite.setPosition(0, 0, 0);
			Sprite.setupWithMode(1, MathUtil.readResource(6), MathUtil.readResource(7), MathUtil.readResource(8), hudAnims[1], 0, 16, 0, 0);
            Sprite.setPosition(1, 0, 0);
			queueEvent(200, -5);
		}

		if (levelTypes[currentLevel] == 1) {
			Sprite.setupWithMode(2, MathUtil.readResource(9), MathUtil.readResource(10), MathUtil.readResource(11), hudAnims[1], 0, 16, 0, 0);
		} else {
			Sprite.setup(2, MathUtil.readResource(9), MathUtil.readResource(10), MathUtil.readResource(11), hudAnims[1], false, 16, 0, 0);
		}

        Sprite.setPosition(2, 0, 0);
		queueEvent(201, 50);
		// Indices 2/3 hold layer 1's pixel size and 5/6 hold layer 0's. Indices 0/1 count 30 px
		// tiles and 4 is their product. Indices 7–10 are the camera's min/max x and y. For
		// example, a 1920 px wide layer gives 64 columns and a maximum cameraX of 1280.
		layoutMetrics[2] = Sprite.slotWidth(1);
		layoutMetrics[3] = Sprite.slotHeight(1);
		layoutMetrics[5] = Sprite.slotWidth(0);
		layoutMetrics[6] = Sprite.slotHeight(0);
		layoutMetrics[0] = layoutMetrics[2] / 30;
		layoutMetrics[1] = layoutMetrics[3] / 30;
		layoutMetrics[4] = layoutMetrics[0] * layoutMetrics[1];
		layoutMetrics[7] = 0;
		layoutMetrics[9] = 0;
		layoutMetrics[8] = layoutMetrics[2] - 640;
		layoutMetrics[10] = layoutMetrics[3] - 360;
		tileData = MathUtil.readResource(2);
	}

	private static void createHudSprites() {
		if (hudAnims != null) {
			hudAnims = null;
		}

		hudAnims = new Animation[2];
		hudAnims[0] = new Animation();
		hudAnims[1] = new Animation();
		// The Animation objects created just above are replaced by createSprite's results.
		hudAnims[0] = createSprite(0, 1, true, true);
		hudAnims[1] = createSprite(1, 1, true, true);
	}

	private static void releaseAll() {
		// Game state is cleared before the 54 sprites2 slots are released and before the layers
		// are released.
		clearScene();
		resetGameState(true);

		if (sprites2 != null) {
			for (int i = 0; i < 54; i++) {
				if (sprites2[i] != null) {
					sprites2[i].release();
					sprites2[i] = null;
				}
			}
		}

		sprites2 = null;
		releaseSprites();
		MathUtil.flush();
	}

	private static void releaseSprites() {
		Sprite.release(0);
		Sprite.release(1);
		Sprite.release(2);
		tileData = null;
		// With layoutMetrics null, initGameData must run again before buildMenuItems or
		// updateCamera is used.
		layoutMetrics = null;

		if (hudAnims != null) {
			for (int i = 0; i < hudAnims.length; i++) {
				if (hudAnims[i] != null) {
					hudAnims[i] = null;
				}
			}
		}

		hudAnims = null;
		savedMetrics = null;
		MathUtil.flush();
	}

	private static void reloadLevelData() {
		tileData = null;
		// Loads the level's resource key at odd index 2 * currentLevel + 1, then reads resource 2
		// again as tileData.
		MathUtil.loadResource(stageKeys[(currentLevel << 1) + 1]);
		tileData = MathUtil.readResource(2);
		MathUtil.restore();
	}

	private static void resetGameState(boolean clearAll) {
		// The grapple is ended while player is still set, because player is nulled below.
		if (player != null && player.isGrappling) {
			player.endLock();
		}

		PlayerCharacter.warned = false;
		PlayerCharacter.warnTimer = 0;
		armAnim = null;
		resetParticles();
		confirmed = true;
		legAnim = null;
		blinkTicks = -1;
		invincible = true;
		spawnCount = 0;
		actorCount = 0;
		player = null;
		building = null;
		currentSprite = null;
		cheatTarget = null;
		bossSprite = null;
		busyCount = -1;
		enemyCount = 3;
		enemySprite = null;
		itemSprite = null;
		activeUnit = null;
		actionPanel = null;
		drawCount = 0;
		savedLayout = null;
		shieldAnim = null;
		anim = null;
		counterAnimation = null;
		arrowAnimation = null;
		knifeAnim = null;
		coins = 0;
		fadeStep = 0;
		bgColor = 0xffffff;
		bgIndex = 0;

		if (activeDialog != null) {
			// The dialog is activated before its statics are reset and the reference is dropped.
			activeDialog.activate();
			Dialog.resetStatics();
			activeDialog = null;
		}

		lastAction = 0;
		fadeLevel = 0;
		BotUnit.active = false;
		Entity.lockTimer = 0;
		coins = 0;
		resetShake();
		resetTimers();
		Entity.resetCounters();

		if (drawList != null) {
			// These loops clear fixed counts (200, 450 and 30 slots), so each pool must be at
			// least that long.
			for (int i = 0; i < 200; i++) {
				if (drawList[i] != null) {
					drawList[i] = null;
				}
			}
		}

		effectCount = 0;

		if (bulletPool != null) {
			for (int i = 0; i < 450; i++) {
				if (bulletPool[i] != null) {
					bulletPool[i] = null;
				}
			}
		}

		bulletCount = 0;

		if (enemies != null) {
			for (int i = 0; i < 30; i++) {
				if (enemies[i] != null) {
					enemies[i] = null;
				}
			}
		}

		cameraX = 0;
		cameraY = 0;
		Entity.offsetLock = 0;

		// Animation data is cleared only on a full reset, as in releaseAll.
		if (clearAll) {
			clearAnimationData();
		}

		resetWorld();
		MathUtil.flush();
	}

	private static boolean isMenuState(int state) {
		switch (state) {
		case 0:
		case 2:
		case 3:
		case 4:
			return true;

		default:
			return false;
		}
	}

	public static boolean isSpecialLevel(int state) {
		switch (state) {
		case 2:
			return true;

		default:
			return false;
		}
	}

	private static void paintScene() {
		clearSlots();
		Entity.clearEvents();

		// Special levels draw only layer 0. Layer 0 is otherwise drawn with a null Graphics and
		// layer 1 onto the screen. When player is null or grappling, both are clipped to the clip
		// rectangle, and the full 640 by 360 clip is restored afterwards.
		if (isSpecialLevel(levelTypes[currentLevel])) {
			Sprite.drawLayer(MathUtil.graphics, 0);
		} else if (player != null && !player.isGrappling) {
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

	public static void setState(int newMode) {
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
	 * Saves the current mode so endCameraFollow can restore it. A velocityX of zero or less uses
	 * the default step of 15. A null target changes nothing.
	 */
	public static void beginCameraFollow(Entity target, int velocityX) {
		if (target != null) {
			previousCameraMode = cameraMode;
			followTarget = target;
			cameraMode = 8;

			if (velocityX > 0) {
				followSpeed = velocityX;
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
		// A target whose stateId is 0 sends the camera back to mode 1, which also starts fadeLevel
		// at 32.
		if (followTarget.stateId == 0) {
			previousCameraMode = 1;
		}

		if (previousCameraMode == 1) {
			fadeLevel = 32;
		}

		setState(previousCameraMode);

		if (followTarget != null) {
			followTarget = null;
		}
	}

	public static int currentState() {
		return cameraMode;
	}

	public static void resetShake() {
		shakeDuration = 0;
		shakeX = 0;
		shakeY = 0;
	}

	/**
	 * The offset is half the given size. A new shake is ignored while an earlier one is still
	 * running.
	 */
	public static void shakeCamera(int width, int height, int duration) {
		if (shakeDuration > 0) {
			return;
		}

		shakeX = width / 2;
		shakeY = height / 2;
		shakeDuration = duration;
	}

	private static void updateShake() {
		// Flips the offset sign on each call, so the screen jumps back and forth. Once the
		// duration runs out the offset is zero, and the counter keeps going negative.
		if (shakeDuration > 0) {
			shakeX = -shakeX;
			shakeY = -shakeY;
		} else {
			shakeX = 0;
			shakeY = 0;
		}

		shakeDuration--;
	}

	public static void updateCamera() {
		switch (cameraMode) {
		case 0:
			// fixedX and fixedY hold 8 fractional bits, so >> 8 gives pixels. Subtracting 320 and
			// 180 (half the screen) centres the player at once.
			int i = (((Entity) player).fixedX >> 8) - 320;
			int i1 = (((Entity) player).fixedY >> 8) - 180;
			cameraX = i;
			cameraY = i1;
			setState(1);
			resetBounds(boundOverrides);

			break;

		case 1:
			trackPlayer();

			break;

		case 3:
		case 4:
		case 6:
			int j = 320;
			// The target point defaults to x 320 and y 324, and to y 180 in modes 4 and 6. A
			// nonzero focus offset overrides it, so an offset of 0 cannot be requested.
			int l = 324;

			if (cameraMode == 6) {
				l = 180;
				j = 320;
			} else if (cameraMode == 4) {
				l = 180;
			}

			if (focusOffsetY != 0) {
				l = focusOffsetY;
			}

			if (focusOffsetX != 0) {
				j = focusOffsetX;
			}

			int k1 = (((Entity) player).fixedX >> 8) - j;
			int i2 = (((Entity) player).fixedY >> 8) - l;
			int k2 = 0;
			int l2 = k1 - cameraX;
			int i3 = i2 - cameraY;

			// Players of typeId 11 have the target raised by 70 px.
			if (((Entity) player).typeId == 11) {
				i3 -= 70;
			}

			cameraX += clampMove(l2, 45);
			cameraY += clampMove(i3, 45);

			break;

		case 5:
			// Follows the linked entity only while its stateId is 20. Steps are 15 horizontally
			// and 6 vertically.
			if (player.linkedEntity != null && player.linkedEntity.stateId == 20) {
				int j2 = (((Entity) player.linkedEntity).fixedX >> 8) - 320;
				int j3 = (((Entity) player.linkedEntity).fixedY >> 8) - 270;
				int k3 = j2 - cameraX;
				int l3 = j3 - cameraY;
				cameraX += clampMove(k3, 15);
				cameraY += clampMove(l3, 6);
			}

			break;

		case 8:

			if (followTarget != null) {
				int i4 = (((Entity) followTarget).fixedX >> 8) - 320;
				int j4 = (((Entity) followTarget).fixedY >> 8) - 180;
				int k4 = i4 - cameraX;
				int l4 = j4 - cameraY;
				cameraX += clampMove(k4, followSpeed);
				cameraY += clampMove(l4, followSpeed);

				// Once both axes are within followSpeed of the target, the previous camera mode is
				// restored.
				if (abs(i4 - cameraX) < followSpeed && abs(j4 - cameraY) < followSpeed) {
					endCameraFollow();
				}
			}

			break;

		case 9:

			if (followTarget != null) {
				// Moves horizontally only, placing the target 40 px from the left edge. This mode
				// has no end condition of its own.
				int k5 = (((Entity) followTarget).fixedX >> 8) - 40;
				int k6 = k5 - cameraX;
				cameraX += clampMove(k6, followSpeed);
			}

			break;

		case 10:
			// Without running audio, and for player types other than 42, 44 and 45, the camera
			// scrolls by the player's velocity. The default is ±5376, which is 21 px per frame
			// after >> 8. When the speed is below 3840 the actual velocityX is used.
			if (audioPlayer == null || !audioPlayer.isRunning()) {
				if (((Entity) player).typeId != 42 && ((Entity) player).typeId != 44 && ((Entity) player).typeId != 45) {
					// Scroll ahead in the facing direction
					int l5 = (((Entity) player).fixedY >> 8) - 270;
					int m5 = 0;
					int l6 = l5 - cameraY;
					int i5 = 5376;

					if (player.isFacingLeft()) {
						i5 = -5376;
					}

					if (3840 > abs(player.velocityX)) {
						i5 = player.velocityX;
					}

					if (slowMo) {
						i5 /= difficulty;
					}

					cameraX += i5 >> 8;
					cameraY += clampMove(l6, 6);

					break;
				}
			}

			// Otherwise the player is centred at 270 px from the top, or 210 when enemySprite has
			// type 18. Horizontally it is 320 px from the left, or 480 when flag bit 0 is set.
			int m6 = 0;
			int n6 = 0;
			int j7 = (((Entity) player).fixedY >> 8) - 270;

			if (enemySprite != null && ((Entity) enemySprite).typeId == 18) {
				j7 = (((Entity) player).fixedY >> 8) - 210;
			}

			int l7 = (((Entity) player).fixedX >> 8) - 320;

			if ((((Entity) player).flags & 1) != 0) {
				l7 = (((Entity) player).fixedX >> 8) - 480;
			}

			int i6 = l7 - cameraX;
			int j6 = j7 - cameraY;
			cameraX += clampMove(i6, 45);
			cameraY += clampMove(j6, 45);

			break;

		default:
			break;
		}

		gridLeft = layoutMetrics[7];
		gridTop = layoutMetrics[9];
		gridRight = layoutMetrics[8];
		gridBottom = layoutMetrics[10];

		// Modes 2, 6 and 8 ignore boundOverrides. Each nonzero override is clamped into the
		// level's own range first.
		if (cameraMode != 2 && cameraMode != 6 && cameraMode != 8) {
			if (boundOverrides[0] != 0) {
				gridLeft = clamp(boundOverrides[0], layoutMetrics[7], layoutMetrics[8]);
			}

			if (boundOverrides[1] != 0) {
				gridTop = clamp(boundOverrides[1], layoutMetrics[9], layoutMetrics[10]);
			}

			if (boundOverrides[2] != 0) {
				gridRight = clamp(boundOverrides[2], layoutMetrics[7], layoutMetrics[8]);
			}

			if (boundOverrides[3] != 0) {
				gridBottom = clamp(boundOverrides[3], layoutMetrics[9], layoutMetrics[10]);
			}
		}

		// Panel and shake offsets are added after clamping, so a shake can push the view past the
		// bounds. The stored value includes these offsets.
		cameraX = clamp(cameraX, gridLeft, gridRight) + panelX + shakeX;
		cameraY = clamp(cameraY, gridTop, gridBottom) + panelY + shakeY;

		// Layer 0 follows activeUnit's coords[11] and coords[12] when set, instead of the camera.
		if (activeUnit != null) {
			Sprite.setPosition(0, activeUnit.coords[11], activeUnit.coords[12]);
		} else {
			Sprite.setPosition(0, cameraX, cameraY);
		}

		Sprite.setPosition(1, cameraX, cameraY);
		Sprite.setPosition(2, cameraX, cameraY);
		// Visible area and extended area in 8-bit fixed point
		blockingIds[1] = cameraY << 8;
		blockingIds[0] = cameraX << 8;
		blockingIds[3] = cameraY + 360 << 8;
		blockingIds[2] = cameraX + 640 << 8;
		bufferB[1] = cameraY - 252 << 8;
		bufferB[0] = cameraX - 448 << 8;
		bufferB[3] = cameraY + 360 + 108 << 8;
		bufferB[2] = cameraX + 640 + 448 << 8;
	}
}
