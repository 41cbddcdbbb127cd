/**
 * Aggregates touch input state in one place: raw touch events, the
 * virtual button overlays laid out per screen, tap regions for menu
 * lists, and touch zones that track drag deltas.
 */
public final class TouchInputHandler {

    // Touch action modes
    private static final int MODE_RELEASED = 1;
    /**
     * inputState holds one of these three modes from the latest raw touch event, or -1 once the
     * touch has been consumed by a hit or by resetPointer; the hit tests return at once at -1.
     */
    private static final int MODE_MOVED = 0;
    private static final int MODE_PRESSED = 2;

    // Virtual button slots
    public static final int BTN_0 = 0;
    public static final int BTN_1 = 1;
    public static final int BTN_2 = 2;
    public static final int BTN_3 = 3;
    public static final int BTN_4 = 4;
    public static final int BTN_5 = 5;
    public static final int BTN_6 = 6;
    public static final int BTN_7 = 7;
    public static final int BTN_8 = 8;
    public static final int BTN_9 = 9;
    public static final int BTN_HASH = 10;
    public static final int BTN_STAR = 11;
    public static final int BTN_LEFT = 12;
    /**
     * Each slot number is a row index into buttonTable. processTouch scans the rows from 13 down
     * to 0 and lets only the first hit react, so where slots overlap the higher number wins.
     */
    public static final int BTN_RIGHT = 13;

    // Key codes
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_3 = 51;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_7 = 55;
    public static final int KEY_8 = 56;
    public static final int KEY_9 = 57;
    /**
     * The digit codes are the character codes of '0' to '9', and KEY_HASH and KEY_STAR those of
     * '#' and '*'. Column 4 of buttonTable holds these codes, and markPendingButton maps a code
     * back to its slot through that column.
     */
    public static final int KEY_HASH = 35;
    public static final int KEY_STAR = 42;
    public static final int KEY_LEFT = -6;
    public static final int KEY_RIGHT = -7;

    // Basic touch tracking
    public int pressCount = 0;
    /**
     * touchDown and touchUp count events here, and update zeroes both at its end. processTouch
     * reads pressCount on a release to tell whether the press also came since the last update.
     */
    public int releaseCount = 0;

    // Screen/layout tracking
    int currentScreen = -1;
    int lastSubState = -1;
    int lastExtraState = -1;
    /**
     * Each update overwrites this with the result of stateChanged. The three trackers above start
     * at -1, so the first update counts as a change unless the screen and the sub-state are both
     * -1 as well.
     */
    boolean screenChanged = true;

    // Buttons to release on the next update
    private boolean[] pendingButtons = new boolean[14];
    /**
     * markPendingButton sets this together with a slot's flag. At the start of the next update
     * each flagged slot's key is released, so a key activated in one update is seen as down for
     * that update only.
     */
    private boolean hasPendingButtons = false;

    // Delay queue
    boolean delayPending = false;
    /**
     * Counts down once per update while delayPending is set, and the queued action runs when it
     * drops below 0. Example: a value of 4 runs the action on the fifth update after it was
     * queued. isBlinkPhase also reads it.
     */
    int delayFrames = -1;
    /**
     * 1 runs runSelectedAction on delayedSlot; 2 runs applyPendingCode with the key code a region
     * stored in pendingCode.
     */
    int delayAction = 0;
    /**
     * When set, the next update rebuilds the current screen's layout even without a state change,
     * and clears the flag.
     */
    boolean forceLayout = false;

    // Overlay button table
    // Columns: { x, y, width, height, key code, state(0=off,1=on,2=pressed), mode, delay }
    private int[][] buttonTable = new int[][] {
        {-1, -1, -1, -1, KEY_0, 0, 0, 0},
        {-1, -1, -1, -1, KEY_1, 0, 0, 0},
        {-1, -1, -1, -1, KEY_2, 0, 0, 0},
        {-1, -1, -1, -1, KEY_3, 0, 0, 0},
        {-1, -1, -1, -1, KEY_4, 0, 0, 0},
        {-1, -1, -1, -1, KEY_5, 0, 0, 0},
        {-1, -1, -1, -1, KEY_6, 0, 0, 0},
        {-1, -1, -1, -1, KEY_7, 0, 0, 0},
        {-1, -1, -1, -1, KEY_8, 0, 0, 0},
        {-1, -1, -1, -1, KEY_9, 0, 0, 0},
        {-1, -1, -1, -1, KEY_HASH, 0, 0, 0},
        {-1, -1, -1, -1, KEY_STAR, 0, 0, 0},
        {-1, -1, -1, -1, KEY_LEFT, 0, 0, 0},
        {-1, -1, -1, -1, KEY_RIGHT, 0, 0, 0}
    };
    /**
     * Slot whose key runSelectedAction presses when a deferred button action expires; the mode 1
     * and mode 2 branches of processTouch set it.
     */
    int delayedSlot = -1;
    int pendingState = -1;
    /**
     * Bit 1 resets the pointer, bit 2 copies pendingState into the slot's state column and bit 4
     * queues the key's release; both places in processTouch that set it use 7.
     */
    int pendingFlags = 0;

    // Last-pressed
    int heldButton = -1;
    /**
     * setLastPressed sets holdFrames to 1, and tickHold, run at the start of each processTouch,
     * counts it down and clears heldButton at 0. isButtonPressed thus still reports a
     * just-released slot as pressed until the next processTouch call.
     */
    int holdFrames = 0;

    /**
     * Set true by every press or move over a region and set false by a release over the region
     * that was hovered.
     */
    public static boolean regionPressed = false;

    // Cursor regions
    int regionCount;
    /**
     * Five ints per region: x, y, width, height, key code. addRegion stores at most 20 regions,
     * which fills the 100 entries exactly, and a region's index is its insertion order.
     */
    int[] regions = new int[100];
    /**
     * Index of the region under the last press or move, or -1. A release fires only when it lands
     * on this same region.
     */
    int hoveredRegion;
    /**
     * When above 0, a region release queues its key code through the delay queue for this many
     * frames instead of pressing it at once. resetRegions zeroes it, so layouts set it after
     * layoutGrid.
     */
    int pendingDelay = 0;
    int pendingCode = 0;

    // Touch zones (up to 20 entries, sorted by id)
    private int[] touchZones = new int[120];
    /**
     * Six ints per zone: id, x, y, width, height, flags. Flag bits 1 and 2 must both be set for a
     * zone to react, and bit 4 marks the zone the touch is in now. addTouchZone writes flags 3,
     * and the entries stay sorted by id for findZoneIndex.
     */
    private int touchZoneCount = 0;

    // Last touch mode, current touch position and drag anchor
    private int lastTouchMode = -9999;
    /**
     * touchX and touchY are copied from the pointer by updateTouchZones, and only while at least
     * one zone exists; getSectorKey reads them.
     */
    private int touchX = -9999;
    /**
     * anchorX and anchorY hold the touch position where the drag began, taken while dragDx or
     * dragDy is still -9999.
     */
    private int anchorX = -9999;
    private int touchY = -9999;
    private int anchorY = -9999;

    // Latest zone indices for cursor/drag logic
    private int touchZoneIndex = -1;
    /**
     * Zone index seen by the previous reconciliation in update; comparing it with touchZoneIndex
     * shows that the touch changed zone.
     */
    private int prevZoneIndex = -1;
    /**
     * Id of the zone a release landed in this frame, or -1; update taps the sector key once for it
     * and then clears it.
     */
    private int releasedZoneId = -1;

    // Drag deltas since the touch entered a zone
    public int dragDx = -9999;
    public int dragDy = -9999;

    // Long-press tracking
    private boolean longPressEnabled = false;
    /**
     * Wall-clock milliseconds when the current long-press wait began, or 0 while no hold is being
     * timed.
     */
    private long holdStartTime = 0;

    // Set while the touch is inside zone 991
    private boolean itemSwapAsked = false;

    // Layout flags
    public boolean hasLeftSoftKey = false;
    public boolean hasRightSoftKey = false;
    /**
     * Chooses the left soft key's placement in updateButtonLayout: 0,53 at 75×39 when set, 0,314
     * at 97×46 otherwise.
     */
    public boolean narrowLayout = false;

    // Keys for each direction sector of the virtual pad
    public static final int[] sectorKeys = {
        KEY_6, KEY_9, KEY_8, KEY_8, KEY_7, KEY_4,
        KEY_4, KEY_1, KEY_2, KEY_2, KEY_3, KEY_6};

    // Global pad + cheat flags
    public static boolean padActive = false;
    // Read by the hero: a drag that steers the mounted gun, and the aim line.
    public boolean active;
    public int deltaX;
    public static boolean aiming;
    /**
     * Key code currently pressed through the pad, -1 when none, or -9999 while the touch is in the
     * pad's dead zone. processTouch releases KEY_5 only while this is -1.
     */
    public static int highlightedKey = -1;
    public static int lastHighlightedKey = -1;
    /**
     * 0 keeps the sector key pressed while the pad is touched (updateHighlight); other values tap
     * it when the touch leaves a zone or is released (tapSectorKey). Within this class setPadMode
     * is only called with 0.
     */
    public static int padMode = -1;
    /**
     * When set, getSectorKey splits each quadrant into two sectors instead of three; setPadMode
     * clears it.
     */
    public static boolean wideSectors = false;
    public static boolean cheatMode = false;
    public static boolean numberKeysEnabled = false;
    /**
     * Digits entered through the side buttons, at most five; see appendCheatDigit.
     */
    public static int cheatBuffer = 0;
    /**
     * resetCheatState sets this to 10000; appendCheatDigit keeps four digits below it and pads
     * each entry up to it.
     */
    public static int cheatLimit = 1;

    // Cheat button bounds
    public static final int[][] sideButtonBounds = new int[][] {
        {200, 0, 60, 60},
        {300, 0, 60, 60},
        {580, 0, 60, 60},
        {300, 300, 60, 60},
        {580, 300, 60, 60}
    };
    /**
     * Rows are x, y, width, height with inclusive edges (inBounds). On screen 17 a press in row i
     * passes i + 1 straight to handleCheatCode, while sideButtonBounds rows add digit i + 1 on
     * screens 6 and 12.
     */
    public static final int[][] cornerButtonBounds = new int[][] {
        {0, 0, 60, 60},
        {60, 0, 60, 60},
        {120, 0, 60, 60},
        {580, 60, 60, 60}
    };

    /**
     * Static and written by the constructor; every key press and release from this class goes
     * through it.
     */
    private static GameWorld game;
    /**
     * Latest raw touch mode; see the MODE constants. Each touch call overwrites it, so when
     * several events arrive between updates only the last one reaches the hit tests, though
     * pressCount still counts every press.
     */
    private int inputState = -1;

    /**
     * Created once by getInstance.
     */
    public static TouchInputHandler instance;

    /**
     * Last touch position in screen coordinates, -9999 after resetPointer. The hit tests read
     * these fields during update, not the event arguments.
     */
    public int x;
    public int y;

    // --- Raw touch entry points ----------------------------------------

    final void touchDown(int px, int py) {
        // makePoint returns the coordinates unchanged in a new array.
        int[] p = makePoint(px, py);
        x = p[0];
        y = p[1];
        // inputState must be set before handleTouchPoint runs, because it acts only on
        // MODE_PRESSED.
        inputState = MODE_PRESSED;
        TouchRouter.press(x, y);
        pressCount++;
        game.selectTargetAt(x, y);
        // Cheat buttons are checked at once on the raw press, not in update.
        handleTouchPoint(x, y);
    }

    final void touchUp(int px, int py) {
        int[] p = makePoint(px, py);
        x = p[0];
        y = p[1];
        // No hit test runs here; the next update's processTouch, hitTestRegions and
        // updateTouchZones pick up the release through inputState.
        inputState = MODE_RELEASED;
        TouchRouter.release(x, y);
        releaseCount++;
    }

    final void touchMove(int px, int py) {
        int[] p = makePoint(px, py);
        x = p[0];
        y = p[1];
        // A move only records the position and mode; like a release, all button and zone handling
        // waits for update.
        inputState = MODE_MOVED;
        TouchRouter.drag(x, y);
    }

    private void layoutCreditsScreen() {
        // A full-screen zone 995 makes the drag deltas follow any touch on this screen.
        addTouchZone(995, 0, 0, 640, 360);
        setSoftKeyButtons(false, true);
        setButtonDelay(BTN_RIGHT, 4);
    }

    private void updateCreditsDrag() {
        processPointer();
        updateTouchAtPointer();
        // -9999 is negative, so it is excluded explicitly; only an upward drag from the anchor
        // sets scrollDragged. Example: anchor y 200 and touch y 150 give dy -50 and scrolling.
        if (dragDy < 0 && dragDy != -9999) {
            GameWorld.scrollDragged = true;
        } else {
            GameWorld.scrollDragged = false;
        }
    }

    private void layoutEndScreen() {
        // A full-screen mode 1 button sends KEY_5 when a touch is released anywhere.
        setButton(BTN_5, 0, 0, 640, 360);
        setSoftKeyButtons(false, false);
    }

    private void updateInputOnly() {
        processPointer();
    }

    private void layoutGameScreen() {
        // Clearing the drag sentinels makes the next touch in a zone take a fresh anchor.
        dragDx = -9999;
        dragDy = -9999;
        resetPad();
        // setPadMode clears padActive and registers zone 10000, so padActive must be switched on
        // after resetPad.
        setPadActive(true);
        setButton(BTN_5, 0, 0, 640, 360);
        // Zone 991 takes the 97×46 area at the top right from x 533; entering it sets
        // GameWorld.pendingItemSwap in updateTouchZones.
        addTouchZone(991, 533, 0, 97, 46);
        // narrowLayout makes updateButtonLayout put the left soft key at 0,53; the right soft key
        // slot is not placed on this screen although its delay is set below.
        narrowLayout = true;
        setSoftKeyButtons(true, true);
        setButtonDelay(BTN_RIGHT, 4);
        setButtonDelay(BTN_LEFT, 4);
    }

    private void updateGameButtons() {
        // These placements run every frame. setButton also writes state 1, so a slot placed here
        // loses any pressed state before processTouch sees it.
        if (GameWorld.player.canUseSpecial()) {
            setButton(BTN_0, 204, 320, 233, 40);
        } else {
            clearButton(BTN_0);
        }

        if (!GameWorld.bossActive
            && (GameWorld.player.target == null || GameWorld.player.target != null && !GameWorld.player.target.isAwake())
            && GameWorld.player.isInScopeView()
            && GameWorld.getCameraMode() == 7
            && GameWorld.player.attackPhase == -1
            && GameWorld.player.kind == 38
            && GameWorld.player != null
            && !GameWorld.player.isAiming) {

            clearButton(BTN_5);
            // Mode 0 presses KEY_0 while the touch is on this 100×100 button and releases it when
            // the touch moves off.
            setButton(BTN_0, 545, 265, 100, 100, 0);
            if (GameWorld.player != null && GameWorld.player.isAiming) {
                setButton(BTN_5, 453, 223, 105, 105, 0);
            }

        } else if (GameWorld.bonusShown) {
            // With the bonus shown, KEY_5 comes only from this 105×105 mode 0 button instead of
            // the whole screen.
            setButton(BTN_5, 453, 223, 105, 105, 0);
        } else if (GameWorld.player.target == null) {
            // With no target, neither KEY_5 nor the star key has a button.
            clearButton(BTN_5);
            clearButton(BTN_STAR);
        } else {
            // Otherwise any touch released anywhere sends KEY_5 (mode 1).
            setButton(BTN_5, 0, 0, 640, 360);
        }

        // A timed prompt waits for button 5 over the whole screen; so do an open dialog panel
        // (next page) and a track's choice (confirm)
        if (GameWorld.choicePending || GameWorld.activeDialog != null || GameWorld.mainTrack != null && GameWorld.mainTrack.choosing) {
            setButton(BTN_5, 0, 0, 640, 360);
        }

        if (GameWorld.player != null && GameWorld.player.isAiming) {
            // While aiming, BTN_0 is re-placed as a smaller 75×75 mode 0 button, overriding any
            // placement above.
            setButton(BTN_0, 558, 278, 75, 75, 0);
        }

        // Order matters: a release handled by a button calls resetPointer, so the zones and the
        // pad then see inputState -1 instead of a release.
        processPointer();
        updateTouchAtPointer();
        updateHighlight();
    }

    private void layoutMainMenu() {
        if (GameWorld.messageOpen) {
            GameWorld.selectedIndex = -1;
            // Two regions side by side for the message's answers: step 313 puts the second at x
            // 395, both 163×44 at y 240. handleRegionPress maps region 0 to selectedIndex 1 and
            // region 1 to 0.
            layoutGrid(2, 82, 240, 163, 44, 313, 0, KEY_5);
        } else {
            MenuLayout.cursor = -1;
            // One 270×42 region per menu entry from x 369, y 58, 53 apart; for example entry 2
            // spans y 164 to 205.
            layoutGrid(GameWorld.mainMenuItems.length, 369, 58, 270, 42, 0, 53, KEY_5);
            // The two bottom-left regions take their width and height from one frame of
            // GameWorld.sprites[10].
            int btnW = GameWorld.sprites[10].frameWidth(
                    GameWorld.sprites[10].frameIndex(25, 0));
            int btnH = GameWorld.sprites[10].frameHeight(
                    GameWorld.sprites[10].frameIndex(25, 0));
            // These regions follow the menu entries, so their indices continue after the last
            // entry; with 5 entries the two bottom regions set MenuLayout.cursor to 5 and 6.
            addRegion(0, 360 - btnH, btnW, btnH, KEY_5);
            addRegion(btnW + 10, 360 - btnH, btnW, btnH, KEY_5);
            if (TouchRouter.isVisible()) {
                // Added only while TouchRouter.isVisible() returns true, and then it takes the
                // next region index.
                addRegion(0, 0, 200, 133, KEY_5);
            }
        }
        // Set after layoutGrid, which zeroes it through resetRegions; region releases on this menu
        // then wait 4 frames.
        pendingDelay = 4;
        setSoftKeyButtons(false, false);
    }

    private void updateMainMenuHits() {
        // No button slot is active on this screen, so only the regions are tested and processTouch
        // is not run.
        hitTestCurrent();
    }

    private void layoutSettingScreen() {
        layoutGrid(GameWorld.onOffItems.length, 369, 58, 270, 42, 0, 53, KEY_5);
        pendingDelay = 4;
        setSoftKeyButtons(false, true);
        setButtonDelay(BTN_RIGHT, 4);
    }

    private void updateSettingScreenHits() {
        processPointer();
        hitTestCurrent();
    }

    private void layoutPauseSettingScreen() {
        layoutGrid(GameWorld.onOffItems.length, 369, 58, 270, 42, 0, 53, KEY_5);
        pendingDelay = 4;
        setSoftKeyButtons(false, true);
        setButtonDelay(BTN_RIGHT, 4);
    }

    private void updatePauseSettingScreenHits() {
        processPointer();
        hitTestCurrent();
    }

    private void layoutDifficultyMenu() {
        // The last difficulty entry gets a region only once allStagesDone is set; with 4 entries,
        // only 3 regions are laid out otherwise.
        int count = GameWorld.allStagesDone ? GameWorld.difficultyItems.length : GameWorld.difficultyItems.length - 1;
        layoutGrid(count, 369, 58, 270, 42, 0, 53, KEY_5);
        pendingDelay = 4;
        setSoftKeyButtons(false, true);
        setButtonDelay(BTN_RIGHT, 4);
    }

    private void updateDifficultyMenuHits() {
        processPointer();
        hitTestCurrent();
    }

    private void layoutAboutScreen() {
        // Two 75×75 mode 1 buttons send KEY_4 and KEY_6 on release.
        setButton(BTN_4, 208, 285, 75, 75);
        setButton(BTN_6, 357, 285, 75, 75);
        setSoftKeyButtons(false, true);
        setButtonDelay(BTN_RIGHT, 4);
    }

    private void updateAboutHits() {
        processPointer();
    }

    private void layoutPauseAboutScreen() {
        setButton(BTN_4, 208, 285, 75, 75);
        setButton(BTN_6, 357, 285, 75, 75);
        setSoftKeyButtons(false, true);
        setButtonDelay(BTN_RIGHT, 4);
    }

    private void updatePauseAboutHits() {
        processPointer();
    }

    private void layoutPauseMenu() {
        if (GameWorld.messageOpen) {
            GameWorld.selectedIndex = -1;
            layoutGrid(2, 82, 240, 163, 44, 313, 0, KEY_5);
        } else {
            MenuLayout.cursor = -1;
            // The pause menu list starts higher, at y 29, than the main menu's 58.
            layoutGrid(GameWorld.pauseMenuItems.length, 369, 29, 270, 42, 0, 53, KEY_5);
        }
        pendingDelay = 4;
        setSoftKeyButtons(false, false);
    }

    private void updatePauseMenuHits() {
        hitTestCurrent();
    }

    /**
     * In target mode each row's region is centred on its menu entry, with the sprite width and
     * height as its size. A region is added only while the row's first level is below
     * unlockedLevels; the rows' first levels ascend, so only the last rows go without one and
     * the region index stays the row number.
     */
    private void layoutLevelSelect() {
        int regionIndex = 0;
        if (GameWorld.levelSelectPhase == GameWorld.groupPhase) {
            GameWorld.panelScroll = 0;
            for (int i = 4; i < 7; i++) {
                int entryX = MenuLayout.entryX(7, i);
                int entryY = MenuLayout.entryY(7, i);
                int width = MenuLayout.frameWidthOf(7, i);
                int height = MenuLayout.frameHeightOf(7, i);
                if (GameWorld.levelGroups[i - 4][0] < GameWorld.unlockedLevels) {
                    addRegion(entryX - width / 2, entryY - height / 2, width, height, KEY_5);
                }
            }
        } else {
            // Clearing currentLevel leaves no level highlighted until a region is pressed.
            GameWorld.currentLevel = -1;
            // The cell positions come from the raw y of menu entries 1 to 3. Example: raw y 100,
            // 140 and 200 give spacing 60, startY 40, blockH 160 and baseRow 190, so the cells
            // start at y 50 and 110.
            int spacing = MenuLayout.getEntryYRaw(9, 3) - MenuLayout.getEntryYRaw(9, 2);
            int startY = MenuLayout.getEntryYRaw(9, 2) - MenuLayout.getEntryYRaw(9, 1);
            int blockH = startY + spacing * 2;
            int baseRow = (360 - blockH) / 2 - 10 + startY + spacing;
            int cellX = MenuLayout.entryX(9, 4);
            int cellW = MenuLayout.frameWidthOf(9, 4);
            int cellH = MenuLayout.frameHeightOf(9, 4);
            for (int c = 0; c < 2; c++) {
                int cellY = baseRow - MenuLayout.getEntryYRaw(9, 2) + spacing * c;
                // A locked cell gets no region; the region index feeds handleRegionPress, which
                // adds the group's first level and panelScroll to it.
                if (GameWorld.levelGroups[GameWorld.selectedGroup][c] < GameWorld.unlockedLevels) {
                    addRegion(cellX, cellY, cellW, cellH, KEY_5);
                }
            }

            int btnW = GameWorld.sprites[10].frameWidth(
                    GameWorld.sprites[10].frameIndex(34, 0));
            int btnH = GameWorld.sprites[10].frameHeight(
                    GameWorld.sprites[10].frameIndex(34, 0));
            // KEY_2 and KEY_8 buttons are centred on x 570 at y 158 and 228, sized from one frame
            // of GameWorld.sprites[10].
            setButton(BTN_2, 570 - btnW / 2, 158 - btnH / 2, btnW, btnH);
            setButton(BTN_8, 570 - btnW / 2, 228 - btnH / 2, btnW, btnH);
        }
        pendingDelay = 4;
        setSoftKeyButtons(false, true);
        setButtonDelay(BTN_RIGHT, 4);
    }

    private void updateLevelSelectHits() {
        processPointer();
        hitTestCurrent();
    }

    private void layoutOptionsMenu() {
        if (GameWorld.messageOpen) {
            GameWorld.selectedIndex = -1;
            layoutGrid(2, 82, 240, 163, 44, 313, 0, KEY_5);
        } else {
            MenuLayout.cursor = -1;
            layoutGrid(GameWorld.optionItems.length, 369, 58, 270, 42, 0, 53, KEY_5);
            setSoftKeyButtons(false, true);
            setButtonDelay(BTN_RIGHT, 4);
        }
        pendingDelay = 4;
    }

    private void updateOptionsMenuHits() {
        // A message with messageLabel -1 gets a full-screen KEY_5 button. It is tested before the
        // regions, so a release on it resets the pointer and the regions then see no touch.
        if (GameWorld.messageOpen && GameWorld.messageLabel == -1 && !isButtonActive(BTN_5)) {
            setButton(BTN_5, 0, 0, 640, 360);
        }
        processPointer();
        hitTestCurrent();
    }

    private void layoutPauseOptionsMenu() {
        MenuLayout.cursor = -1;
        layoutGrid(GameWorld.optionItems.length, 369, 58, 270, 42, 0, 53, KEY_5);
        setSoftKeyButtons(false, true);
        setButtonDelay(BTN_RIGHT, 4);
        pendingDelay = 4;
    }

    private void updatePauseOptionsMenuHits() {
        processPointer();
        hitTestCurrent();
    }

    private void layoutResultsScreen() {
        // Unlike the game screen, the left soft key goes to the bottom left (0,314). Only the left
        // key is delayed; the right key's delay column stays 0 from the reset on entering the
        // screen, so it fires at once.
        narrowLayout = false;
        setSoftKeyButtons(true, true);
        setButtonDelay(BTN_LEFT, 4);
    }

    private void updateResultsHits() {
        processPointer();
    }

    private void layoutFailedScreen() {
        narrowLayout = false;
        setSoftKeyButtons(true, true);
        setButtonDelay(BTN_LEFT, 4);
        setButtonDelay(BTN_RIGHT, 4);
    }

    private void updateFailedHits() {
        processPointer();
    }

    private void layoutSoundQuestion() {
        if (GameWorld.messageOpen) {
            GameWorld.selectedIndex = -1;
            layoutGrid(2, 82, 240, 163, 44, 313, 0, KEY_5);
            pendingDelay = 4;
        } else {
            // Without a message, any release sends KEY_5.
            setButton(BTN_5, 0, 0, 640, 360);
        }
        setSoftKeyButtons(false, false);
    }

    private void updateSoundQuestionHits() {
        // Only the hit test matching what layoutSoundQuestion built is run.
        if (GameWorld.messageOpen) {
            hitTestCurrent();
        } else {
            processPointer();
        }
    }

    private void layoutLoadingScreen() {
        setButton(BTN_5, 0, 0, 640, 360);
        setSoftKeyButtons(false, false);
    }

    private void updateLoadingHits() {
        processPointer();
    }

    public final void resetPointer() {
        // Marks the touch as consumed: every hit test returns at once until the next raw event,
        // and updateTouchZones takes its -1 branch.
        x = -9999;
        y = -9999;
        inputState = -1;
    }

    private boolean stateChanged() {
        int screen = getScreenState();
        int sub = getSubState();
        int extra = getExtraState();
        // getExtraState always returns -1, so after the first update only the screen and the
        // sub-state can cause a change.
        if (screen == currentScreen && extra == lastExtraState && sub == lastSubState) {
            return false;
        }
        currentScreen = screen;
        lastSubState = sub;
        lastExtraState = extra;
        return true;
    }

    public final void update() {
        // While a deferred action counts down, nothing else in update runs: no layout, no hit
        // tests, and pressCount and releaseCount keep accumulating.
        if (delayPending) {
            delayFrames--;
            if (delayFrames < 0) {
                delayPending = false;
                // The action runs in the update where the count passes below 0, and that update
                // also returns before any hit test.
                if (delayAction == 1) {
                    runSelectedAction();
                } else if (delayAction == 2) {
                    applyPendingCode();
                }
            }
            return;
        }

        // Releases queued in the previous update are sent first, before any new hit can press or
        // queue keys.
        if (hasPendingButtons) {
            hasPendingButtons = false;
            for (int i = 0; i < 14; i++) {
                if (pendingButtons[i]) {
                    deactivateButton(buttonTable[i][4]);
                    // This also drops the recorded touch, so the release that fired a key is not
                    // handled a second time.
                    inputState = -1;
                    pendingButtons[i] = false;
                }
            }
        }

        // Any change of screen, sub-state or extra state wipes the pointer, regions, buttons
        // (except their key codes), touch zones and soft key buttons before the new layout is built.
        // Layouts therefore must not depend on what an earlier screen set.
        screenChanged = stateChanged();
        if (screenChanged) {
            resetPointer();
            resetRegions();
            resetButtons();
            clearTouchZones();
            clearKeyState();
            setSoftKeyButtons(false, false);
            clearAllButtons();
            setPadActive(false);
        }

        // Each screen runs its layout only on the first frame after a change, or when forceLayout
        // is set. Its hit test runs every frame. prevZoneIndex and releasedZoneId are then
        // reconciled, so a zone change or release commits the sector chosen in non-zero pad
        // modes.
        switch (currentScreen) {
            case 3:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutSoundQuestion();
                    updateButtonLayout();
                }
                updateSoundQuestionHits();
                // Leaving a zone, or moving from one zone to another, taps once; entering a zone
                // from -1 does not.
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 4:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutLoadingScreen();
                    updateButtonLayout();
                }
                updateLoadingHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 6:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutMainMenu();
                    updateButtonLayout();
                }
                updateMainMenuHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 7:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutLevelSelect();
                    updateButtonLayout();
                }
                updateLevelSelectHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 8:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutOptionsMenu();
                    updateButtonLayout();
                }
                updateOptionsMenuHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 10:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutSettingScreen();
                    updateButtonLayout();
                }
                updateSettingScreenHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 11:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutDifficultyMenu();
                    updateButtonLayout();
                }
                updateDifficultyMenuHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 12:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutPauseMenu();
                    updateButtonLayout();
                }
                updatePauseMenuHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 13:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutPauseOptionsMenu();
                    updateButtonLayout();
                }
                updatePauseOptionsMenuHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 14:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutPauseSettingScreen();
                    updateButtonLayout();
                }
                updatePauseSettingScreenHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 15:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutAboutScreen();
                    updateButtonLayout();
                }
                updateAboutHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 16:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutPauseAboutScreen();
                    updateButtonLayout();
                }
                updatePauseAboutHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 17:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutGameScreen();
                    updateButtonLayout();
                }
                updateGameButtons();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 18:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutCreditsScreen();
                    updateButtonLayout();
                }
                updateCreditsDrag();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 20:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutFailedScreen();
                    updateButtonLayout();
                }
                updateFailedHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 21:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutResultsScreen();
                    updateButtonLayout();
                }
                updateResultsHits();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            case 23:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    layoutEndScreen();
                    updateButtonLayout();
                }
                updateInputOnly();
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            // Screen 24 has no layout of its own; only the soft key buttons from updateButtonLayout
            // apply.
            case 24:
                if (screenChanged || forceLayout) {
                    forceLayout = false;
                    updateButtonLayout();
                }
                if (prevZoneIndex != touchZoneIndex) {
                    if (prevZoneIndex >= 0) {
                        tapSectorKey();
                    }
                    prevZoneIndex = touchZoneIndex;
                }
                if (releasedZoneId >= 0) {
                    tapSectorKey();
                    releasedZoneId = -1;
                }
                break;
            default:
                break;
        }

        // Among the layouts in this class only layoutGameScreen switches the pad on, and there
        // updateGameButtons has already called updateHighlight this frame.
        if (padActive) {
            updateHighlight();
        }

        // reset per-frame flags
        pressCount = 0;
        releaseCount = 0;
    }

    private void markPendingButton(int button) {
        // The slot is found by key code, not by slot number, so region and pad codes queue the
        // release on the slot owning that code, such as KEY_5 on slot 5. A code held by no slot
        // queues nothing.
        for (int i = 0; i < 14; i++) {
            if (buttonTable[i][4] == button) {
                hasPendingButtons = true;
                pendingButtons[i] = true;
                return;
            }
        }
    }

    /**
     * delayedSlot must still be a valid slot when the delay expires. The flag bits are applied
     * in order: reset pointer (1), set state (2), queue release (4).
     */
    private void runSelectedAction() {
        int idx = delayedSlot;
        // The key goes down now and, with bit 4 set, is released at the start of the next update.
        activateButton(buttonTable[idx][4]);
        if ((pendingFlags & 1) != 0) {
            resetPointer();
        }
        if ((pendingFlags & 2) != 0) {
            buttonTable[idx][5] = pendingState;
        }
        if ((pendingFlags & 4) != 0) {
            markPendingButton(buttonTable[idx][4]);
        }
    }

    private boolean isButtonActive(int slot) {
        // State 1 (shown) and state 2 (pressed) both count as active.
        if (buttonTable[slot][5] > 0) {
            return true;
        }
        return false;
    }

    public final void clearButton(int slot) {
        // Only the state column is cleared; position, mode and delay stay until the next
        // setButton.
        buttonTable[slot][5] = 0;
    }

    public final void setButton(int slot, int x, int y, int w, int h, int mode) {
        buttonTable[slot][0] = x;
        buttonTable[slot][1] = y;
        buttonTable[slot][2] = w;
        buttonTable[slot][3] = h;
        // Writing state 1 also drops a pressed state 2. The delay column is left alone, so
        // setButtonDelay may run before or after placement.
        buttonTable[slot][5] = 1;
        buttonTable[slot][6] = mode;
    }

    public final void setButton(int slot, int x, int y, int w, int h) {
        // Mode 1: the key fires when the touch is released on the button.
        setButton(slot, x, y, w, h, 1);
    }

    private void clearAllButtons() {
        for (int i = 0; i < buttonTable.length; i++) {
            clearButton(i);
        }
    }

    private void processPointer() {
        processTouch(x, y);
    }

    /**
     * Slots are scanned from highest to lowest. focusIndex makes only the first hit slot react, so
     * a higher slot placed over a full-screen slot (for example BTN_5 at 0,0,640,360) takes
     * the touch. Every other active slot goes through its "outside" branch, which drops a state of
     * 2 back to 1.
     */
    private void processTouch(int tx, int ty) {
        // Runs even with no touch, so the held-button flag from the last hit expires on this call.
        tickHold();
        if (inputState == -1) {
            return;
        }
        int focusIndex = 0;
        int i = buttonTable.length - 1;
        while (i >= 0) {
            int type = buttonTable[i][6];
            if (isButtonActive(i)) {
                switch (type) {
                    case 0:
                        // Edges are inclusive here, unlike regions and touch zones: a 640×360 slot
                        // at 0,0 also takes x 640.
                        if (focusIndex == 0 && tx >= buttonTable[i][0] && tx <= buttonTable[i][0] + buttonTable[i][2] && ty >= buttonTable[i][1] && ty <= buttonTable[i][1] + buttonTable[i][3]) {
                            focusIndex = 1;
                            if (inputState == MODE_RELEASED) {
                                // A press counted since the last update means the game never saw
                                // this key go down, so it is pressed now and released next update;
                                // otherwise it went down earlier and is released now.
                                if (pressCount > 0) {
                                    activateButton(buttonTable[i][4]);
                                    markPendingButton(buttonTable[i][4]);
                                } else {
                                    deactivateButton(buttonTable[i][4]);
                                }
                                // The slot goes back to state 1, stays reported pressed for one
                                // more frame through setLastPressed, and the pointer is consumed.
                                inputState = -1;
                                buttonTable[i][5] = 1;
                                setLastPressed(i);
                                resetPointer();
                            } else if (inputState == MODE_PRESSED || inputState == MODE_MOVED) {
                                // The key is pressed only when the slot enters state 2, not again
                                // on each frame of a touch already holding it.
                                if (buttonTable[i][5] != 2) {
                                    activateButton(buttonTable[i][4]);
                                }
                                setLastPressed(i);
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            // A touch that slides off a pressed mode 0 slot releases its key.
                            if (buttonTable[i][5] == 2) {
                                deactivateButton(buttonTable[i][4]);
                            }
                            buttonTable[i][5] = 1;
                        }
                        break;
                    // Mode 1 fires on release. If the slot's delay column is above 0, the action
                    // is deferred through the delay queue. pendingFlags 7 then means: reset the
                    // pointer, set the state to pendingState, and queue the key for release.
                    case 1:
                        if (focusIndex == 0 && tx >= buttonTable[i][0] && tx <= buttonTable[i][0] + buttonTable[i][2] && ty >= buttonTable[i][1] && ty <= buttonTable[i][1] + buttonTable[i][3]) {
                            focusIndex = 1;
                            if (inputState == MODE_RELEASED) {
                                // Example: the right soft key with delay 4 presses its key on the
                                // fifth update after the release. The slot keeps state 2
                                // meanwhile, and bit 2 of pendingFlags later puts it back to 1.
                                if (buttonTable[i][7] > 0) {
                                    delayPending = true;
                                    delayAction = 1;
                                    delayFrames = buttonTable[i][7];
                                    delayedSlot = i;
                                    pendingState = 1;
                                    pendingFlags = 7;
                                } else {
                                    activateButton(buttonTable[i][4]);
                                    resetPointer();
                                    buttonTable[i][5] = 1;
                                    markPendingButton(buttonTable[i][4]);
                                    setLastPressed(i);
                                }
                            } else if (inputState == MODE_PRESSED || inputState == MODE_MOVED) {
                                // Pressing or moving only marks the slot; no key is sent until
                                // release.
                                setLastPressed(i);
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            buttonTable[i][5] = 1;
                        }
                        break;
                    case 2:
                        if (focusIndex == 0 && tx >= buttonTable[i][0] && tx <= buttonTable[i][0] + buttonTable[i][2] && ty >= buttonTable[i][1] && ty <= buttonTable[i][1] + buttonTable[i][3]) {
                            focusIndex = 1;
                            // Mode 2 fires on the press itself.
                            if (inputState == MODE_PRESSED) {
                                if (buttonTable[i][7] > 0) {
                                    delayPending = true;
                                    delayAction = 1;
                                    delayFrames = buttonTable[i][7];
                                    delayedSlot = i;
                                    pendingState = 1;
                                    pendingFlags = 7;
                                } else {
                                    activateButton(buttonTable[i][4]);
                                    resetPointer();
                                    markPendingButton(buttonTable[i][4]);
                                    buttonTable[i][5] = 1;
                                }
                            }
                            // After an immediate fire, resetPointer has set inputState to -1, so
                            // this block is skipped and the slot stays at 1; after a deferred fire
                            // it sets state 2.
                            if (inputState == MODE_PRESSED || inputState == MODE_MOVED) {
                                setLastPressed(i);
                                buttonTable[i][5] = 2;
                            }
                        } else {
                            buttonTable[i][5] = 1;
                        }
                        break;
                }
            }
            i--;
        }
        // When no slot was hit and highlightedKey is -1, KEY_5 is released if the game still
        // reports it down. This runs for any touch mode, including a press that hit no button.
        if (focusIndex == 0
            && GameWorld.isKeyPressed(KEY_5)
            && highlightedKey == -1) {
            deactivateButton(KEY_5);
        }
    }

    public final boolean isButtonPressed(int index) {
        // True while the slot is pressed (state 2) or, right after a release on it, while
        // holdFrames is still 1.
        if (buttonTable[index][5] == 2 || index == heldButton && buttonTable[index][5] == 1 && holdFrames > 0) {
            return true;
        }
        return false;
    }

    private void setButtonDelay(int slot, int delay) {
        buttonTable[slot][7] = delay;
    }

    private void resetButtons() {
        for (int i = 0; i < buttonTable.length; i++) {
            for (int j = 0; j < buttonTable[i].length; j++) {
                // Key codes stay fixed, which keeps markPendingButton's code-to-slot lookup valid;
                // every other column, including mode and delay, becomes 0.
                if (j == 4) {
                    continue;
                }
                buttonTable[i][j] = 0;
            }
        }
    }

    private void setLastPressed(int slot) {
        heldButton = slot;
        holdFrames = 1;
    }

    private void tickHold() {
        if (holdFrames > 0) {
            holdFrames--;
            if (holdFrames == 0) {
                heldButton = -1;
            }
        }
    }

    /**
     * Flips every frame while a delay counts down. It is false when delayFrames is -1 with no delay
     * pending, because -1 % 2 is -1 in Java.
     */
    public final boolean isBlinkPhase() {
        if (delayFrames % 2 == 0) {
            return true;
        }
        return false;
    }

    private void resetRegions() {
        // The stored values are kept; regionCount alone bounds every scan.
        regionCount = 0;
        hoveredRegion = -1;
        // This also cancels any region delay, which is why layouts set pendingDelay after building
        // their regions.
        pendingDelay = 0;
    }

    /**
     * Regions are placed at a fixed step from x,y: the lists here use stepX 0 and stepY 53, the
     * two-answer row stepX 313 and stepY 0.
     */
    private void layoutGrid(int count, int x, int y, int w, int h, int stepX, int stepY, int code) {
        resetRegions();
        int curX = x;
        int curY = y;
        for (int i = 0; i < count; i++) {
            addRegion(curX, curY, w, h, code);
            curX += stepX;
            curY += stepY;
        }
        hoveredRegion = -1;
    }

    private void addRegion(int x, int y, int w, int h, int code) {
        // Regions beyond 20 are dropped silently, so a longer list leaves its last entries without
        // a region.
        if (regionCount < 20) {
            int idx = regionCount * 5;
            regions[idx + 0] = x;
            regions[idx + 1] = y;
            regions[idx + 2] = w;
            regions[idx + 3] = h;
            regions[idx + 4] = code;
            regionCount++;
        }
    }

    private int hitTestCurrent() {
        return hitTestRegions(x, y);
    }

    /**
     * Returns the index of the first region containing the touch, or -1. Left and top edges count
     * as inside, right and bottom edges do not.
     */
    private int hitTestRegions(int tx, int ty) {
        if (inputState == -1) {
            return -1;
        }
        int hit = -1;
        int idx = 0;
        for (int i = 0; i < regionCount; i++) {
            int x = regions[idx + 0];
            int y = regions[idx + 1];
            int w = regions[idx + 2];
            int h = regions[idx + 3];
            idx += 5;
            if (tx >= x && ty >= y && tx < x + w && ty < y + h) {
                hit = i;
                break;
            }
        }

        if (hit >= 0) {
            switch (inputState) {
                case MODE_MOVED:
                case MODE_PRESSED:
                    hoveredRegion = hit;
                    // Runs on every press and move frame, so the selection follows the finger
                    // across entries.
                    handleRegionPress(hit);
                    regionPressed = true;
                    break;
                case MODE_RELEASED:
                    // A release fires only on the region the press or last move was over; released
                    // over another region, the touch is dropped.
                    if (hoveredRegion == hit) {
                        regionPressed = false;
                        int rx = regions[hit * 5 + 0];
                        int ry = regions[hit * 5 + 1];
                        int rw = regions[hit * 5 + 2];
                        int rh = regions[hit * 5 + 3];
                        // This second, strict test rejects a release exactly on the region's left
                        // or top edge, which the first test accepted. Example: for a region at
                        // 369,58 a release at x 369 fires nothing.
                        if (x > rx && y > ry && x < rx + rw && y < ry + rh) {
                            handleRegionRelease(hit);
                            // With pendingDelay 4 the code is sent on the fifth update; during
                            // group selection on screen 7 handleRegionPress has set it to 1, so on
                            // the second.
                            if (pendingDelay > 0) {
                                delayPending = true;
                                delayAction = 2;
                                delayFrames = pendingDelay;
                                pendingCode = regions[hit * 5 + 4];
                            } else {
                                activateButton(regions[hit * 5 + 4]);
                                markPendingButton(regions[hit * 5 + 4]);
                            }
                        }
                    } else {
                        resetPointer();
                    }
                    break;
            }
        } else if (hoveredRegion >= 0) {
            // A move off every region clears the selection; hit is -1 here.
            hoveredRegion = hit;
            clearRegionState();
        }
        return hit;
    }

    private void applyPendingCode() {
        // Same as an immediate region release: press now, release at the start of the next update.
        activateButton(pendingCode);
        markPendingButton(pendingCode);
    }

    private void addTouchZone(int id, int x, int y, int w, int h) {
        // The slot is chosen in order: the entry with the same id, then the first entry with flag
        // bit 1 cleared, then a new entry while fewer than 20 exist. With all 20 used and none
        // free, the zone is not stored.
        int slot = -1;
        int idx = 0;
        for (int i = 0; i < touchZoneCount; i++) {
            if (touchZones[idx + 0] == id) {
                slot = i;
                break;
            }
            idx += 6;
        }
        if (slot == -1) {
            int dead = 0;
            for (int i = 0; i < touchZoneCount; i++) {
                if ((touchZones[dead + 5] & 1) == 0) {
                    slot = i;
                    break;
                }
                dead += 6;
            }
        }
        if (slot == -1 && touchZoneCount < 20) {
            slot = touchZoneCount++;
        }
        if (slot >= 0) {
            int base = slot * 6;
            touchZones[base + 0] = id;
            touchZones[base + 1] = x;
            touchZones[base + 2] = y;
            touchZones[base + 3] = w;
            touchZones[base + 4] = h;
            // 3 enables the zone and clears bit 4, so a re-added zone starts untouched.
            touchZones[base + 5] = 3;
        }
        // Sorting can move entries, so an index such as touchZoneIndex may refer to another zone
        // after an add.
        sortTouchZones();
    }

    private void clearTouchZones() {
        // Only the count is reset; old entries are overwritten by later adds.
        touchZoneCount = 0;
    }

    private void updateTouchZones(int tx, int ty) {
        // With no zones nothing here changes, including touchX and touchY.
        if (touchZoneCount == 0) {
            return;
        }
        int idx = 0;
        touchX = tx;
        touchY = ty;
        touchZoneIndex = -1;
        releasedZoneId = -1;
        switch (inputState) {
            case MODE_MOVED:
            case MODE_PRESSED:
                lastTouchMode = inputState;
                boolean assigned = false;
                for (int i = 0; i < touchZoneCount; i++) {
                    // Only zones with flag bits 1 and 2 both set react.
                    if ((touchZones[idx + 5] & 1) != 0 && (touchZones[idx + 5] & 2) != 0) {
                        int id = touchZones[idx + 0];
                        int x = touchZones[idx + 1];
                        int y = touchZones[idx + 2];
                        int w = touchZones[idx + 3];
                        int h = touchZones[idx + 4];
                        // Zone 991 asks for the item swap once per entry. itemSwapAsked stays set
                        // until a release inside the zone clears it.
                        if (id == 991 && !itemSwapAsked && containsPoint(tx, ty, x, y, w, h)) {
                            GameWorld.pendingItemSwap = true;
                            itemSwapAsked = true;
                        }
                        // The first matching zone in id order owns the touch; every other zone,
                        // and any zone not under the touch, loses bit 4. On screen 17 zone 991
                        // sorts before the pad zone 10000.
                        if (assigned || !containsPoint(tx, ty, x, y, w, h)) {
                            touchZones[idx + 5] &= ~4;
                        } else {
                            // The drag anchor is taken when the touch first lands in a zone. After
                            // that dragDx/dragDy are offsets from that point. Example: anchor
                            // (100,200) and touch (130,180) give dx 30, dy -20. On screen 18 a
                            // negative dy sets GameWorld.scrollDragged.
                            if (dragDx == -9999 || dragDy == -9999) {
                                anchorX = touchX;
                                anchorY = touchY;
                            }
                            dragDx = touchX - anchorX;
                            dragDy = touchY - anchorY;
                            touchZones[idx + 5] |= 4;
                            assigned = true;
                            touchZoneIndex = i;
                            // Long press applies only while updateHighlight finds the touch in the
                            // pad's dead zone.
                            if (longPressEnabled) {
                                if (holdStartTime == 0) {
                                    holdStartTime = System.currentTimeMillis();
                                }
                                // After 500 ms the key is pressed and holdStartTime goes back to
                                // 0, so the next frame starts a new 500 ms wait and the key is
                                // pressed again for as long as the hold lasts. Player flag bit 1
                                // picks KEY_4 over KEY_6.
                                if (System.currentTimeMillis() - holdStartTime >= 500 && holdStartTime > 0) {
                                    GameWorld.holdTriggered = true;
                                    if ((GameWorld.player.flags & 1) != 0) {
                                        activateButton(KEY_4);
                                        GameWorld.holdDoneA = true;
                                    } else {
                                        activateButton(KEY_6);
                                        GameWorld.holdDoneB = true;
                                    }
                                    holdStartTime = 0;
                                }
                            } else if (GameWorld.holdDoneA || GameWorld.holdDoneB) {
                                // Outside the dead zone, a finished long press has both of its
                                // keys released; otherwise only the timer is reset.
                                if (GameWorld.holdTriggered) {
                                    deactivateButton(KEY_4);
                                    deactivateButton(KEY_6);
                                    GameWorld.holdDoneA = false;
                                    GameWorld.holdDoneB = false;
                                    GameWorld.holdTriggered = false;
                                    holdStartTime = 0;
                                } else {
                                    holdStartTime = 0;
                                }
                            } else {
                                holdStartTime = 0;
                            }
                        }
                    }
                    idx += 6;
                }
                break;
            // Release clears the drag sentinels and reports the id (not the index) of the first
            // enabled zone under the touch in releasedZoneId. Any long-press key is released
            // here.
            case MODE_RELEASED:
                dragDx = -9999;
                dragDy = -9999;
                lastTouchMode = inputState;
                for (int i = 0; i < touchZoneCount; i++) {
                    // Only the first enabled zone under the release reports its id; bit 4 and the
                    // hold timer are cleared for every zone.
                    if (releasedZoneId < 0 && (touchZones[idx + 5] & 1) != 0 && (touchZones[idx + 5] & 2) != 0) {
                        if (containsPoint(tx, ty, touchZones[idx + 1], touchZones[idx + 2], touchZones[idx + 3], touchZones[idx + 4])) {
                            releasedZoneId = touchZones[idx + 0];
                            if (releasedZoneId == 991) {
                                itemSwapAsked = false;
                            }
                            if (longPressEnabled) {
                                if ((GameWorld.player.flags & 1) != 0) {
                                    deactivateButton(KEY_4);
                                } else {
                                    deactivateButton(KEY_6);
                                }
                                GameWorld.holdDoneA = false;
                                GameWorld.holdDoneB = false;
                                GameWorld.holdTriggered = false;
                            }
                        }
                    }
                    holdStartTime = 0;
                    touchZones[idx + 5] &= ~4;
                    idx += 6;
                }
                // A release on a zone consumes the touch, so the next update does not handle it
                // again.
                if (releasedZoneId >= 0) {
                    resetPointer();
                }
                break;
            case -1:
                // lastTouchMode makes this clearing run once per consumed touch rather than on
                // every idle frame.
                if (lastTouchMode != -1) {
                    lastTouchMode = -1;
                    for (int i = 0; i < touchZoneCount; i++) {
                        touchZones[idx + 5] &= ~4;
                        idx += 6;
                    }
                }
                break;
        }
    }

    private void updateTouchAtPointer() {
        updateTouchZones(x, y);
    }

    public final boolean isZoneActive(int id) {
        // True while the latest press or move is inside zone id (bit 4); a release or reset clears
        // it.
        return isZoneFlagged(id, 4);
    }

    private void sortTouchZones() {
        int i = 0;
        int[] tmp = new int[6];
        // Exchange sort over at most 20 entries, swapping whole 6-int records through tmp; ids end
        // in ascending order.
        for (int a = 0; a < touchZoneCount - 1; a++) {
            int j = i + 6;
            for (int b = a + 1; b < touchZoneCount; b++) {
                if (touchZones[i + 0] > touchZones[j + 0]) {
                    System.arraycopy(touchZones, i, tmp, 0, 6);
                    System.arraycopy(touchZones, j, touchZones, i, 6);
                    System.arraycopy(tmp, 0, touchZones, j, 6);
                }
                j += 6;
            }
            i += 6;
        }
    }

    /**
     * Binary search over ids; it relies on sortTouchZones and on addTouchZone reusing the entry of
     * an id it already holds.
     */
    private int findZoneIndex(int id) {
        int lo = 0;
        int hi = touchZoneCount;
        while (hi > lo) {
            // Subtraction binds tighter than the shift, so this is lo + (hi - lo) / 2.
            int mid = lo + (hi - lo >> 1);
            int cur = touchZones[mid * 6 + 0];
            if (id > cur) {
                lo = mid + 1;
            } else if (id < cur) {
                hi = mid;
            } else {
                return mid;
            }
        }
        return -1;
    }

    private boolean isZoneFlagged(int id, int flag) {
        // An unknown id reads as not flagged.
        int idx = findZoneIndex(id);
        if (idx < 0) {
            return false;
        }
        if ((touchZones[idx * 6 + 5] & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * In the narrow layout the left soft key button sits higher and smaller. If it is not shown,
     * narrowLayout is switched off for later layouts. The right soft key button is never placed
     * on screen 17.
     */
    private void updateButtonLayout() {
        if (!narrowLayout) {
            if (hasLeftSoftKey) {
                setButton(BTN_LEFT, 0, 314, 97, 46);
            } else {
                clearButton(BTN_LEFT);
            }
        } else {
            if (hasLeftSoftKey) {
                setButton(BTN_LEFT, 0, 53, 75, 39);
            } else {
                clearButton(BTN_LEFT);
                narrowLayout = false;
            }
        }
        if (hasRightSoftKey) {
            if (GameWorld.currentState != 17) {
                setButton(BTN_RIGHT, 543, 314, 97, 46);
            }
        } else {
            clearButton(BTN_RIGHT);
        }
    }

    private void setSoftKeyButtons(boolean left, boolean right) {
        hasLeftSoftKey = left;
        hasRightSoftKey = right;
    }

    private static boolean containsPoint(int tx, int ty, int x, int y, int w, int h) {
        // Strict on all four sides: for zone 991 at x 533 with width 97, x 533 and x 630 are
        // outside and 534 to 629 inside.
        if (tx > x && ty > y && tx < x + w && ty < y + h) {
            return true;
        }
        return false;
    }

    private void resetPad() {
        setPadMode(0);
    }

    /**
     * Every pad reset registers the 300×300 pad zone 10000. Its rectangle encloses the pad
     * centre (112, 275) used by getSectorKey.
     */
    private void setPadMode(int mode) {
        padActive = false;
        highlightedKey = -1;
        lastHighlightedKey = -1;
        padMode = mode;
        wideSectors = false;
        // addTouchZone reuses the entry with id 10000, so repeated resets do not add zones; the
        // pad rectangle starts at -38,125.
        addTouchZone(10000, -38, 125, 300, 300);
    }

    private void updateHighlight() {
        if (!padActive) {
            return;
        }
        if (padActive && padMode == 0) {
            // While the pad zone holds the touch, the sector under it is pressed and the previous
            // one released, so at most one pad key from here is down at a time.
            if (isZoneActive(10000)) {
                highlightedKey = getSectorKey();
                // -9999 from the dead zone switches long press on; any real sector switches it
                // off.
                longPressEnabled = highlightedKey == -9999;
                // A change to or from -9999 is also a change: the old key is released, and -9999
                // presses nothing because it is negative.
                if (lastHighlightedKey != highlightedKey) {
                    if (lastHighlightedKey >= 0) {
                        deactivateButton(lastHighlightedKey);
                    }
                    lastHighlightedKey = highlightedKey;
                    if (highlightedKey >= 0) {
                        activateButton(highlightedKey);
                    }
                }
            } else {
                // Leaving the pad releases both tracked keys and any key held by a long press.
                if (highlightedKey >= 0) {
                    deactivateButton(highlightedKey);
                }
                if (lastHighlightedKey >= 0) {
                    deactivateButton(lastHighlightedKey);
                }
                highlightedKey = -1;
                lastHighlightedKey = -1;
                if ((GameWorld.holdDoneA || GameWorld.holdDoneB) && GameWorld.holdTriggered) {
                    deactivateButton(KEY_4);
                    deactivateButton(KEY_6);
                    GameWorld.holdDoneA = false;
                    GameWorld.holdDoneB = false;
                    GameWorld.holdTriggered = false;
                    holdStartTime = 0;
                }
            }
        }
    }

    private void tapSectorKey() {
        if (!padActive) {
            return;
        }
        // In mode 0 this only clears highlightedKey; updateHighlight sets it again on its next
        // call without pressing the same key twice.
        if (padActive && padMode != 0) {
            highlightedKey = getSectorKey();
            if (highlightedKey >= 0) {
                activateButton(highlightedKey);
                markPendingButton(highlightedKey);
            }
        }
        highlightedKey = -1;
    }

    private static void setPadActive(boolean active) {
        padActive = active;
    }

    // Maps the touch position relative to the pad centre (112, 275) to a key code;
    // -9999 inside the dead zone.
    public final int getSectorKey() {
        // Screen y grows downward, so dy > 0 is below the centre. Each quadrant is folded onto the
        // dx >= 0, dy >= 0 case and takes its three keys from sectorKeys at offset sector: 0
        // below-right, 3 below-left, 6 above-left, 9 above-right.
        int dy = touchY - 275;
        int dx = touchX - 112;
        int sector = 0;
        if (dx < 0 && dy < 0) {
            sector = 6;
            dx = -dx;
            dy = -dy;
        } else if (dx < 0) {
            sector = 3;
            int tmp = -dx;
            dx = dy;
            dy = tmp;
        } else if (dy < 0) {
            sector = 9;
            int tmp = -dy;
            dy = dx;
            dx = tmp;
        }
        // After folding both values are non-negative, so the dead zone is a square reaching 29
        // pixels from the centre along each axis.
        if (dx < 30 && dy < 30) {
            return -9999;
        }
        if (dx != 0) {
            // dist is about 256 × (dy / dx)², in fixed point. Example: dx 100, dy 40 gives 10240 /
            // 100 = 102, 102 × 102 = 10404, >> 8 = 40, at most 54, so sector 0 gives KEY_6; dx 40,
            // dy 80 gives 512² >> 8 = 1024, below 1200, so KEY_9.
            int ratio = dy << 8;
            int val = (ratio / dx) * (ratio / dx);
            int dist = val >> 8;
            // Three sectors per quadrant: the first key up to 54, the middle key up to 1200, the
            // third beyond that.
            if (!wideSectors) {
                if (dist <= 54) {
                    return sectorKeys[sector];
                }
                if (dist <= 1200) {
                    return sectorKeys[sector + 1];
                }
                return sectorKeys[sector + 2];
            }
            // Two sectors per quadrant, split at 627; the middle key is never returned.
            if (dist <= 627) {
                return sectorKeys[sector];
            }
            return sectorKeys[sector + 2];
        }
        // dx 0 means the touch lies on the folded axis. Example: touch 112,400 gives dx 0, dy 125
        // and sectorKeys[2], KEY_8.
        return sectorKeys[sector + 2];
    }

    /**
     * Maps the highlighted pad key to its image of the HUD pad (GameWorld.sprites[15]), 2 to 9.
     * KEY_5, hash, star and no highlight give 0.
     */
    public static int getPadImage() {
        switch (highlightedKey) {
            case KEY_1:
                return 2;
            case KEY_2:
                return 3;
            case KEY_3:
                return 4;
            case KEY_4:
                return 5;
            case KEY_6:
                return 6;
            case KEY_7:
                return 7;
            case KEY_8:
                return 8;
            case KEY_9:
                return 9;
            default:
                break;
        }
        return 0;
    }

    private static int[] makePoint(int px, int py) {
        return new int[] {px, py};
    }

    private static int getScreenState() {
        return GameWorld.currentState;
    }

    /**
     * On screen 7 the sub-state is levelSelectPhase, so switching the level select between its
     * chapters and its panel rebuilds the layout. On other screens, opening or closing a message
     * (messageOpen) does the same.
     */
    private int getSubState() {
        if (getScreenState() == 7) {
            return GameWorld.levelSelectPhase;
        }
        if (GameWorld.messageOpen) {
            return 1;
        }
        return 0;
    }

    private static int getExtraState() {
        // Always -1, which matches lastExtraState's starting value.
        return -1;
    }

    private static void activateButton(int button) {
        // Presses and releases sent from this class always pass false as the second argument.
        game.handleKeyPress(button, false);
    }

    private static void clearKeyState() {
        GameWorld.clearKeyState();
    }

    private static void deactivateButton(int button) {
        game.handleKeyRelease(button, false);
    }

    private void handleRegionPress(int index) {
        switch (getScreenState()) {
            case 3:
                // The answer regions map in reverse: a press on region 0 sets selectedIndex 1, on
                // region 1 it sets 0.
                GameWorld.selectedIndex = identity(index) == 0 ? 1 : 0;
                break;
            case 6:
            case 8:
            case 12:
                if (GameWorld.messageOpen) {
                    GameWorld.selectedIndex = identity(index) == 0 ? 1 : 0;
                } else {
                    MenuLayout.cursor = identity(index);
                }
                break;
            case 7:
                // In group phase the release waits only 1 frame, running on the second update;
                // delayFrames -1 makes isBlinkPhase read false until a delay starts.
                if (GameWorld.levelSelectPhase == GameWorld.groupPhase) {
                    GameWorld.selectedGroup = identity(index);
                    pendingDelay = 1;
                    delayFrames = -1;
                } else {
                    // Example: a group starting at level 10, panelScroll 0 and region 1 give
                    // currentLevel 11.
                    GameWorld.currentLevel = identity(index) + GameWorld.levelGroups[GameWorld.selectedGroup][0] + GameWorld.panelScroll;
                }
                break;
            default:
                MenuLayout.cursor = identity(index);
                break;
        }
    }

    private void handleRegionRelease(int index) {
        // On screen 7 only the group phase records the choice on release; in the level phase the
        // level set by the press stays.
        switch (getScreenState()) {
            case 7:
                if (GameWorld.levelSelectPhase == GameWorld.groupPhase) {
                    GameWorld.selectedGroup = identity(index);
                }
                break;
            default:
                MenuLayout.cursor = identity(index);
                break;
        }
    }

    private void clearRegionState() {
        // Undoes handleRegionPress's selection screen by screen.
        switch (getScreenState()) {
            case 3:
                GameWorld.selectedIndex = -1;
                break;
            case 6:
            case 8:
            case 12:
                if (GameWorld.messageOpen) {
                    GameWorld.selectedIndex = -1;
                } else {
                    MenuLayout.cursor = -1;
                }
                break;
            case 7:
                GameWorld.currentLevel = -1;
                break;
            default:
                MenuLayout.cursor = -1;
                break;
        }
    }

    private static int identity(int value) {
        // Returns its argument unchanged.
        return value;
    }

    private static boolean inBounds(int[][] bounds, int row, int tx, int ty) {
        // Inclusive on all sides, so a point on an edge shared by two rows matches the lower row,
        // which the callers check first.
        if (tx >= bounds[row][0] && tx <= bounds[row][0] + bounds[row][2] && ty >= bounds[row][1] && ty <= bounds[row][1] + bounds[row][3]) {
            return true;
        }
        return false;
    }

    private void handleTouchPoint(int tx, int ty) {
        // On screens 6 and 12 each side button adds a digit from 1 to 5 to the cheat entry.
        if ((getScreenState() == 6 || getScreenState() == 12) && inputState == MODE_PRESSED) {
            for (int i = 0; i < sideButtonBounds.length; i++) {
                if (inBounds(sideButtonBounds, i, tx, ty)) {
                    appendCheatDigit(i + 1);
                    break;
                }
            }
        }

        // On screen 17 a corner button sends a one-digit code from 1 to 4 directly; these codes
        // act only while cheatMode is on.
        if (getScreenState() == 17 && inputState == MODE_PRESSED) {
            for (int i = 0; i < cornerButtonBounds.length; i++) {
                if (inBounds(cornerButtonBounds, i, tx, ty)) {
                    handleCheatCode(i + 1);
                    return;
                }
            }
        }
    }

    private static void handleCheatCode(int code) {
        // Only 12345 toggles cheatMode; every other code needs cheatMode already on and clears the
        // buffer only when it matches.
        if (code == 12345) {
            cheatMode = !cheatMode;
            cheatBuffer = 0;
            GameWorld.cheatMessage = "open cheat";
            GameWorld.cheatMessageTimer = 30;
            return;
        }

        if (cheatMode) {
            switch (code) {
                case 4:
                    GameWorld.applyCheat(0);
                    cheatBuffer = 0;
                    GameWorld.cheatMessage = "fast move";
                    GameWorld.cheatMessageTimer = 30;
                    break;
                case 15555:
                    GameWorld.applyCheat(7);
                    cheatBuffer = 0;
                    GameWorld.cheatMessage = "unlock all levels";
                    GameWorld.cheatMessageTimer = 30;
                    break;
                case 1:
                    GameWorld.applyCheat(4);
                    cheatBuffer = 0;
                    GameWorld.cheatMessage = "god mode";
                    GameWorld.cheatMessageTimer = 30;
                    break;
                case 13333:
                    numberKeysEnabled = !numberKeysEnabled;
                    cheatBuffer = 0;
                    if (numberKeysEnabled) {
                        GameWorld.cheatMessage = "activate number key";
                    } else {
                        GameWorld.cheatMessage = "deactivate number key";
                    }
                    GameWorld.cheatMessageTimer = 30;
                    break;
                case 2:
                    GameWorld.applyCheat(8);
                    cheatBuffer = 0;
                    GameWorld.cheatMessage = "win level";
                    GameWorld.cheatMessageTimer = 30;
                    break;
                case 3:
                    GameWorld.applyCheat(9);
                    cheatBuffer = 0;
                    GameWorld.cheatMessage = "lose level";
                    GameWorld.cheatMessageTimer = 30;
                    break;
            }
        }
    }

    private void appendCheatDigit(int digit) {
        // Keeps the last four digits before appending, so the buffer never exceeds five digits;
        // the value is then padded with zeros to five digits and checked. Example: digits 1, 2, 3,
        // 4, 5 give 10000, 12000, 12300, 12340, then 12345, which toggles cheatMode. Padded values
        // are always at least 10000, so codes 1 to 4 never come from here.
        cheatBuffer %= cheatLimit;
        cheatBuffer = cheatBuffer * 10 + digit;
        int full = cheatBuffer;
        while (full < cheatLimit) {
            full *= 10;
        }
        handleCheatCode(full);
    }

    private static void resetCheatState() {
        cheatMode = false;
        cheatBuffer = 0;
        cheatLimit = 1;
        // Four multiplications give cheatLimit 10000.
        for (int i = 1; i < 5; i++) {
            cheatLimit *= 10;
        }
    }

    private TouchInputHandler(GameWorld world) {
        // The world is stored statically, so the static key helpers use it for every call.
        game = world;
        x = -9999;
        y = -9999;
        resetCheatState();
    }

    public static TouchInputHandler getInstance(GameWorld game) {
        // Only the first call's world is used; later calls return the same instance and ignore
        // their argument.
        if (instance == null) {
            instance = new TouchInputHandler(game);
        }
        return instance;
    }

    public final boolean isTouchDown() {
        // Reports the latest raw event until a hit or resetPointer sets inputState to -1.
        if (inputState == MODE_PRESSED) {
            return true;
        }
        return false;
    }

    public final boolean isTouchMoved() {
        if (inputState == MODE_MOVED) {
            return true;
        }
        return false;
    }
}
