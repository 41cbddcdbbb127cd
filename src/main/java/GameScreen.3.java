/*
 * Runs the game's screens as a state machine and holds their shared state in static fields. Each
 * screen handler takes a phase number: 0 sets the scene up, 1 handles input and logic, 2 draws,
 * 3 tears down, and the main menu also handles 4. Scenes move on by calling queueState. render and
 * update are the per-frame draw and logic passes for gameplay; they share player, dialog, script
 * and the camera origin held in cameraX and cameraY. Settings and progress persist as a
 * 10-byte record named "MC2", built by writeSaveData and read back by loadSaveData.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Painter {
    static boolean bloodEnabled = true;
    static Player2 player;
    public static Actor focusSprite;
    static Actor pendingSprite;
    public static Hero companion;
    public static SpeechBubble dialog;
    public static int previousState;
    public static int currentState;
    public static boolean stateChangePending;
    public static boolean stateEntering;
    public static int idleTicks;
    public static int transitionType;
    public static int transitionTarget;
    public static int transitionStep;
    public static int transitionLength;
    public static boolean transitionDone;
    /**
     * Saved and restored around a temporary redraw by drawPromptKeys, together with rightSoftKey
     * and softKeyStrip.
     */
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    public static boolean softKeyStrip = false;
    public static boolean hintShown;
    public static int fadeAction;
    public static int backState;
    /**
     * Item ids handed to MenuList.setItems by the main menu. Selection indexes at or past this
     * array's length stand for the extra on-screen buttons that runMainMenu maps to 84, 80 and
     * 301.
     */
    public static final int[] titleTextIds = {303, 106, 73, 45, 79};
    public static boolean popupActive;
    public static boolean popupAnswered;
    public static int popupKind;
    public static int popupLabel;
    public static int popupChoice;
    public static boolean popupCancellable;
    public static int popupHeight;
    /**
     * Record layout: byte 0 is the validity marker 1, byte 1 audioOn, byte 2 difficulty, byte
     * 3 gameFinished, byte 4 vibrationOn, shorts at 5 and 7 hold levelIndex and a
     * levelOrder value, and byte 9 holds hideBanner.
     */
    public static byte[] saveData;
    public static boolean vibrationOn;
    static boolean isFirstRun;
    public static int saveVersion;
    public static long lastGcTime;
    /**
     * Refreshed with the wall clock on every non-debugFastMove update and compared with lastGcTime.
     */
    public long lastFrameTime = 0L;
    public static final int[] cheatCodeA;
    public static final int[] cheatCodeB;
    /**
     * Positions reached in cheatCodeA and cheatCodeB; checkCheatCodes resets each one to 0 on a
     * miss.
     */
    public static int cheatIndexA;
    public static int cheatIndexB;
    public static int[] colorPalette;
    static boolean hideBanner;
    public static int panelY;
    public static boolean hasSavedGame;
    public static boolean hasExtra;
    public static int pageIndex;
    public static int lastPage;
    public static int speedLevel;
    public static int panelHeight;
    public static int panelMode;
    public static int panelReveal;
    public static int tierIndex;
    static Image backgroundImage;
    static int lastLevel;
    static int continueLevel;
    static int[] levelOrder;
    public static boolean[] levelUnlocked;
    static int listScroll;
    public static int language;
    public static Image[] images;
    public static TextRenderer[] sprites;
    public static Sprite bubbleSprite;
    public static TextRenderer[] sheets;
    public static String displayText;
    public static int fadeState;
    public static long elapsedMillis;
    public static short[] lineLayout;
    public static boolean needsRedraw;
    public static int promptTimer;
    public static int levelIndex;
    public static int difficulty;
    public static boolean gameFinished;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    private static int cameraMode;
    /**
     * Together with cameraY, acts as the camera's left and top edge in pixels: drawTiles and
     * the debugFastMove clamp both treat it as the origin of the 320x240 view.
     */
    public static int cameraX;
    public static int cameraY;
    public static int offsetX;
    public static int offsetY;
    public static int minCameraX;
    public static int minCameraY;
    /**
     * A non-zero value in either of these makes update call updateShake before it moves the
     * camera.
     */
    private static int shakeX;
    private static int shakeY;
    static int maxCameraX;
    static int maxCameraY;
    static int animFrame;
    public static int boxX;
    static int boxY;
    static int heldKeys;
    static int barX;
    static int barY;
    static int cooldown2;
    static int barHeight;
    public static boolean debugFastMove;
    public static boolean debugShowPhysics;
    private static int wipeMode;
    public static int flashTimer;
    public static int progressEnd;
    public static int progressStart;
    public static Battle scriptPlayer;
    public static int letterboxHeight;
    public static int letterboxStep;
    public static int overlayState;
    public static int popupTimer;
    static int popupCount;
    static int textX;
    static int textY;
    public static int scrollOffset;
    public static int levelsReached;
    public static int bannerTimer;
    public static int effectTimer;
    public static int effectCount;
    public static int lastSound;
    public static boolean audioOn;
    static boolean overlayPending;
    public static MenuCursor menu;
    public static boolean sceneDone;

    /**
     * Handles keys while a confirm panel is up. When popupKind is 1, a key press flips the two-way
     * choice in popupChoice (1 or 0) and requests a redraw. A confirm press sets popupAnswered,
     * which runMainMenu consumes in its next logic phase.
     */
    private static void processInput() {
        if (popupKind == 1 && isKeyPressed(12368)) {
            playSoundEffect(21);
            needsRedraw = true;
            if (isKeyPressed(4112)) {
                popupChoice = 1;
            } else {
                popupChoice = 0;
            }
        }
        if (isKeyPressed(49184)) {
            // The click sound is skipped only when popupLabel is 39 or 41 and popupChoice is not 0.
            // For example, popupLabel 39 with popupChoice 1 stays silent, and runMainMenu then
            // exits the game.
            if (popupLabel != 39 && popupLabel != 41 || popupLabel == 39 && popupChoice == 0 || popupLabel == 41 && popupChoice == 0) {
                playSoundEffect(20);
            }
            fadeAction = 3;
            popupAnswered = true;
        }
        if (popupKind == 1 && popupCancellable && isKeyPressed(65536)) {
            playSoundEffect(19);
            fadeAction = 3;
        }
        updateFade(true);
    }

    /**
     * Draws the soft keys under a temporary soft-key state and then puts back the values it saved.
     * A two-way prompt (popupKind 1) shows right key 2 when popupCancellable is set and -1
     * otherwise, with left key 0; any other prompt uses -1 and 1.
     */
    private static void drawPromptKeys() {
        int savedLeft = leftSoftKey;
        int savedRight = rightSoftKey;
        boolean savedStrip = softKeyStrip;
        if (popupKind == 1) {
            if (popupCancellable) {
                setSoftKeys(2, 0, savedStrip);
            } else {
                setSoftKeys(-1, 0, savedStrip);
            }
        } else {
            setSoftKeys(-1, 1, savedStrip);
        }
        drawSoftKeys();
        // Restores the saved values, passed in the same order as they were read, so later draws
        // see the caller's state.
        setSoftKeys(savedRight, savedLeft, savedStrip);
    }

    public static final String getString(int id) {
        return Painter.loadString(id);
    }

    /**
     * Makes sure saveData is a buffer of at least 10 bytes, replacing a short or unmarked one,
     * zeroes it, and stores the whole record. writeSaveData mode 0 then sets the marker byte to 1,
     * so the next load accepts it.
     */
    private static void initSaveData() {
        if (saveData == null) {
            saveData = new byte[10];
        } else if (saveData.length < 10 || saveData[0] != 1) {
            saveData = null;
            saveData = new byte[10];
        }
        for (int i = 0; i < 10; i++) {
            saveData[i] = 0;
        }
        writeSaveData(0);
    }

    // Mode 0 writes every field, 1 the settings, 2 and 3 the progress.
    private static void writeSaveData(int mode) {
        switch (mode) {
            case 0:
                writeByte(saveData, 0, (byte) 1);
                writeShort(saveData, 5, (short) levelIndex);
                // Stores the value found at position levelsReached - 1, so levelsReached must be
                // at least 1 here.
                writeShort(saveData, 7, (short) levelOrder[levelsReached - 1]);
                writeByte(saveData, 1, (byte) (audioOn ? 1 : 0));
                writeByte(saveData, 4, (byte) (vibrationOn ? 1 : 0));
                writeByte(saveData, 2, (byte) difficulty);
                writeByte(saveData, 9, (byte) (hideBanner ? 1 : 0));
                break;
            case 1:
                writeByte(saveData, 1, (byte) (audioOn ? 1 : 0));
                writeByte(saveData, 4, (byte) (vibrationOn ? 1 : 0));
                writeByte(saveData, 2, (byte) difficulty);
                // Unlike mode 0, this mode also stores gameFinished in byte 3.
                writeByte(saveData, 3, (byte) (gameFinished ? 1 : 0));
                break;
            case 2:
            case 3:
                writeShort(saveData, 5, (short) levelIndex);
                writeByte(saveData, 3, (byte) (gameFinished ? 1 : 0));
                writeShort(saveData, 7, (short) levelOrder[levelsReached - 1]);
                break;
            default:
                break;
        }
        // A failed write is printed and swallowed. The caller is not told, and saveData still
        // holds the new values in memory.
        try {
            writeRecord("MC2", saveData);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads the record and, if it is valid, restores progress and settings from it; otherwise it
     * falls back to initSaveData, which writes a fresh default record.
     */
    private static void loadSaveData() {
        saveData = null;
        try {
            saveData = readRecord("MC2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The record is accepted only when it has at least 10 bytes and its first byte is the
        // marker 1.
        if (saveData != null && saveData.length >= 10 && saveData[0] == 1) {
            levelIndex = readShort(saveData, 5);
            // lastLevel keeps the loaded level for the Continue entry of the main menu, which caps
            // it at 10.
            lastLevel = levelIndex;
            // The short at offset 7 is used as a position in levelOrder. Every level listed at
            // positions 0 up to that value is unlocked; for example, a stored 2 unlocks the levels
            // at levelOrder[0], [1] and [2].
            for (int i = 0; i < levelOrder.length && i <= readShort(saveData, 7); i++) {
                levelUnlocked[levelOrder[i]] = true;
            }
            // Continuing that example, levelsReached becomes levelOrder[2] + 1.
            levelsReached = 1 + levelOrder[readShort(saveData, 7)];
            difficulty = readByte(saveData, 2);
            gameFinished = readByte(saveData, 3) == 1;
            vibrationOn = readByte(saveData, 4) == 1;
            hideBanner = readByte(saveData, 9) == 1;
            return;
        }
        initSaveData();
    }

    private static void resetProgress() {
        levelIndex = 0;
        tierIndex = 0;
        levelsReached = 1;
        hasSavedGame = false;
        difficulty = 0;
        // The loop starts at 1, so levelUnlocked[0] stays as it is and the first level remains
        // available.
        for (int i = 1; i < levelUnlocked.length; i++) {
            levelUnlocked[i] = false;
        }
    }

    /**
     * Vibrates for ms milliseconds only while vibrationOn is set; otherwise the call does
     * nothing.
     */
    public static void vibrate(int ms) {
        if (vibrationOn) {
            triggerFeedback(ms);
        }
    }

    /**
     * Draws a centred prompt box, holding a glyph and a title string, while a scriptPlayer exists
     * and isFirstRun is still set. Once scriptPlayer is null, isFirstRun is cleared for good.
     */
    private static void drawHelpOverlay() {
        if (scriptPlayer == null) {
            isFirstRun = false;
        }
        if (isFirstRun) {
            sprites[5].setStyle(0);
            String title = getString(305);
            sprites[5].setText(title);
            int glyphWidth = sheets[13].getFrameWidth(85);
            // The box is as wide as the text plus the glyph and two lines tall. It is centred on
            // (160, 120) with 6 pixels of padding on each side; the glyph sits at its left edge
            // and the text starts right after it.
            int boxWidth = TextRenderer.getWidth() + glyphWidth;
            int boxHeight = TextRenderer.getHeight() * 2;
            setColorArgb(-1610612736);
            fillRectOn(Painter.graphics, 160 - boxWidth / 2 - 6, 120 - boxHeight / 2, boxWidth + 12, boxHeight);
            sheets[13].draw(Painter.graphics, 85, 160 - boxWidth / 2 + glyphWidth / 2 - 0, 120, 6);
            sprites[5].drawText(Painter.graphics, title, 160 - boxWidth / 2 + glyphWidth + 0, 120, 6);
        }
    }

    /**
     * Draws one gameplay frame in a fixed order, back to front: the board and actors first, then
     * the HUD block, then sprites, text and script, then overlays, popups and the prompt box last.
     * Anything drawn earlier is covered by what follows.
     */
    private void render() {
        setClip(0, 0, screenWidth(), screenHeight());
        drawBoardScene();
        renderAll();
        // While debugShowPhysics is set, the numbered tile grid is drawn over the scene.
        if (debugShowPhysics) {
            drawTiles();
        }
        // The HUD block is drawn only outside debugFastMove and while currentState is 17.
        if (!debugFastMove && currentState == 17) {
            if (player != null && player.sprite != null && player.sprite.font == sheets[13]) {
                player.sprite.advance();
            }
            if (player.state == 18 && player.frame == 3) {
                player.draw(Painter.graphics);
            }
            drawLayerBase(Painter.graphics);
            if (player.state == 38) {
                drawSpecialPanel(Painter.graphics);
            } else if (letterboxHeight <= 0 && wipeMode == 0 && dialog == null && player != null && !player.isDead) {
                drawStatusPanel(Painter.graphics);
            }
            drawHud(Painter.graphics);
            // The red flash lasts as many frames as flashTimer holds, counting down by one per
            // drawn frame.
            if (flashTimer > 0) {
                setFlashColor(16711680);
                flashTimer--;
            }
            updateLetterbox();
            drawFade(Painter.graphics);
            if (dialog != null) {
                dialog.draw();
            }
            updateEffects();
        }
        // A dead player whose deathTimer has reached -1 has the HUD reset.
        if (player != null && player.isDead && player.deathTimer == -1) {
            resetHud();
        }
        drawSprites(Painter.graphics);
        updateQueue();
        drawTypewriter(Painter.graphics);
        if (scriptPlayer != null) {
            scriptPlayer.draw(Painter.graphics);
        }
        // sceneDone is true only in frames where no overlay is fading.
        if (overlayState != 0) {
            sceneDone = false;
            drawFadeAlpha(Painter.graphics);
        } else {
            sceneDone = true;
        }
        // A one-shot request: the overlay is drawn for one frame and then the flag is cleared.
        if (overlayPending) {
            drawFadeOverlay(0);
            overlayPending = false;
        }
        // While a state change is pending, the whole 320x240 screen is covered by a translucent fill.
        if (stateChangePending) {
            setColorArgb(Integer.MIN_VALUE);
            fillRectOn(Painter.graphics, 0, 0, 320, 240);
        }
        drawPopups(Painter.graphics);
        updateLoadingBar();
        drawHelpOverlay();
    }

    /**
     * Runs one logic frame. It first serves the dialog; debugFastMove then runs a free camera
     * instead of the game. A normal frame shakes, moves the camera, advances the game, and triggers
     * a garbage collection every 10 seconds.
     */
    private void update() {
        if (dialog != null) {
            dialog.update();
            // When the script is finished and still active, a confirm press closes the dialog,
            // updates the script and ends this frame early, so the game does not advance in the
            // same frame.
            if (isKeyPressed(65536) && scriptPlayer != null && scriptPlayer.finished && scriptPlayer.active) {
                playSoundEffect(19);
                scriptPlayer.update();
                scriptPlayer.active = true;
                dialog.reset();
                SpeechBubble.clearSprites();
                dialog = null;
                return;
            }
            // A dialog that has turned invisible is dropped, letting the status panel appear again
            // in render.
            if (!dialog.visible) {
                dialog = null;
            }
        }
        if (debugFastMove) {
            // Each held direction moves the camera by 20 pixels and the player by 5120, the same
            // 20 pixels in fixed point with 8 fraction bits (20 x 256).
            if (isKeyHeld(1028)) {
                cameraY -= 20;
                if (player != null) {
                    ((Actor) player).posY -= 5120;
                }
            } else if (isKeyHeld(2304)) {
                cameraY += 20;
                if (player != null) {
                    ((Actor) player).posY += 5120;
                }
            } else if (isKeyHeld(4112)) {
                cameraX -= 20;
                if (player != null) {
                    ((Actor) player).posX -= 5120;
                }
            } else if (isKeyHeld(8256)) {
                cameraX += 20;
                if (player != null) {
                    ((Actor) player).posX += 5120;
                }
            }
            // Keeps the player inside the visible window. Addition binds tighter than the shift,
            // so with cameraX 100 posX is clamped to 25600..107520, which is (100..420) << 8.
            if (player != null) {
                ((Actor) player).posX = clamp(((Actor) player).posX, cameraX << 8, cameraX + 320 << 8);
                ((Actor) player).posY = clamp(((Actor) player).posY, cameraY << 8, cameraY + 240 << 8);
            }
            // A following companion is pinned to the player and its velocity is zeroed, so it does
            // not drift off while the camera moves freely.
            if (companion != null && companion.isFollowing()) {
                ((Actor) companion).posX = ((Actor) player).posX;
                ((Actor) companion).posY = ((Actor) player).posY;
                companion.velX = 0;
                companion.velY = 0;
            }
            // cameraMode is forced to 0 only for this camera and sprite update and is then
            // restored, so the normal loop later sees its own value.
            int savedMode = cameraMode;
            cameraMode = 0;
            updateCamera();
            Player2.updated = true;
            updateSprites();
            cameraMode = savedMode;
            return;
        }
        if (shakeX != 0 || shakeY != 0) {
            updateShake();
        }
        updateCamera();
        Player2.updated = true;
        updateFrame();
        updateGame();
        this.lastFrameTime = System.currentTimeMillis();
        // The 10000 ms gap is measured against the time saved after the last collection.
        if (this.lastFrameTime - lastGcTime > 10000L) {
            collectGarbage();
            lastGcTime = this.lastFrameTime;
        }
    }

    // Requests a garbage collection with a short pause before and after.
    private static void collectGarbage() {
        // Starts at 15 and loses one for every Throwable raised by the sleeps or the collection.
        // Once it drops below 6 the method gives up, so it makes at most 10 attempts.
        int retries = 15;
        while (true) {
            try {
                if (retries < 6) {
                    return;
                }
                Thread.sleep(1L);
                System.gc();
                Thread.sleep(1L);
                return;
            } catch (Throwable e) {
                retries--;
            }
        }
    }

    // Follows two key sequences; completing one shows its message.
    private static boolean checkCheatCodes() {
        // A call in which the expected key is not reported pressed resets that sequence to 0.
        // Because a completed sequence returns at once, at most one message starts per call.
        if (isKeyPressed(cheatCodeA[cheatIndexA])) {
            cheatIndexA++;
            if (cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                fadeAction = 2;
                showText(getString(102));
                return true;
            }
        } else {
            cheatIndexA = 0;
        }
        if (isKeyPressed(cheatCodeB[cheatIndexB])) {
            cheatIndexB++;
            if (cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                fadeAction = 2;
                showText(getString(103));
                return true;
            }
        } else {
            cheatIndexB = 0;
        }
        return false;
    }

    /**
     * Fills the view with 20-pixel tiles. For example, cameraX 45 gives startCol 2, a first
     * screen x of -5 and endCol 18. The inclusive bounds cover the partly visible tiles at both
     * edges.
     */
    private static void drawTiles() {
        int startCol = (cameraX + 0) / 20;
        int startRow = (cameraY + 0) / 20;
        int endCol = (cameraX + 320 + 0) / 20;
        int endRow = (cameraY + 240 + 0) / 20;
        int startX = startCol * 20 - cameraX;
        for (int col = startCol; col <= endCol; col++) {
            int py = startRow * 20 - cameraY;
            for (int row = startRow; row <= endRow; row++) {
                drawTileNumber(startX, py);
                py += 20;
            }
            startX += 20;
        }
    }

    /**
     * Turns the screen position back into world tile coordinates. Only tiles with a positive value
     * are drawn, filled with colorPalette[tile] and labelled in their centre, so colorPalette must
     * be longer than the largest tile value.
     */
    private static void drawTileNumber(int x, int y) {
        int tile;
        if ((tile = getTile((x + cameraX) / 20, (y + cameraY) / 20)) > 0) {
            setColor(colorPalette[tile]);
            fillRect(x, y + 1, 20, 20);
            sprites[5].setStyle(1);
            sprites[5].drawText(Painter.graphics, new StringBuffer().append("").append(tile).toString(), x + 10, y + 10, 0);
        }
    }

    /**
     * Startup: phase 0 loads the base level and creates the image and text-renderer arrays,
     * defaulting both options to off; phase 1 moves on to state 2.
     */
    private static void onEnter(int phase) throws Exception {
        if (phase == 0) {
            resetSprites();
            loadLevel("/1", 0, 1);
            setEncoding("UTF-8");
            images = new Image[1];
            sprites = new TextRenderer[17];
            audioOn = false;
            vibrationOn = false;
            language = 0;
            Painter.initGraphics();
            initPopups();
            updateFadeState();
            try {
                // getAppProperty gives null for an undefined property, so a missing HAS-BLOOD
                // entry throws here and falls back to true. Only the exact value "0" disables
                // blood.
                bloodEnabled = !midlet.getAppProperty("HAS-BLOOD").equals("0");
            } catch (Exception e) {
                bloodEnabled = true;
            }
        }
        if (phase == 1) {
            queueState(2);
        }
    }

    /**
     * Title screen. Its layer is loaded on demand and then dropped on exit, and the saved record
     * is read as the scene is left.
     */
    private void runTitleScene(int phase) throws Exception {
        if (phase == 0) {
            if (sprites[0] == null) {
                loadImageBank("/5");
                sprites[0] = createLayer(0, 1, true, true);
                releaseImages();
            }
            needsRedraw = true;
            loadLevel("/1", 0, 1);
            levelIndex = 0;
            difficulty = 0;
            transitionStep = 0;
            transitionLength = 0;
        }
        if (phase == 1) {
            // After more than 6000 idle ticks it leaves through state 4 with transitionTarget 3,
            // which the stage scene then queues.
            if (idleTicks > 6000) {
                transitionTarget = 3;
                transitionType = 0;
                queueState(4);
            }
            // Feeds a press, a release and a drag at the screen centre (160, 120) on every logic
            // frame.
            pointerPressed(160, 120);
            pointerReleased(160, 120);
            pointerDragged(160, 120);
        }
        if (phase == 2) {
            setColor(0);
            fillRegion(0, 0, screenWidth(), screenHeight());
            sprites[0].drawFrame(Painter.graphics, 0, 0, 160, 120, 0);
            sprites[0].drawFrame(Painter.graphics, 2, 0, 160, 120, 0);
            drawTitleSprite();
        }
        if (phase == 3) {
            transitionStep = 0;
            sprites[0] = null;
            levelIndex = 0;
            // Progress is loaded only after levelIndex has been reset, so the saved level replaces
            // the reset value.
            loadSaveData();
        }
    }

    /**
     * Loads layer 13 on first use and registers it with MenuList in slot 7 on every call.
     */
    private static void drawTitleSprite() {
        if (sprites[13] == null) {
            loadImageBank("/6");
            sprites[13] = createLayer(6, 1, true, true);
            releaseImages();
        }
        MenuList.addSprite(7, sprites[13]);
    }

    /**
     * Transition scene: transitionTarget holds the state to go to next. When transitionTarget is 17
     * it shows the level's intro text and waits for a confirm press; otherwise it shows a progress
     * bar driven by transitionStep and transitionLength.
     */
    private static void runLoadingScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            startTransition();
            if (isPlaying() && lastSound != 20 && lastSound != 52 && lastSound != 19 && lastSound != 51) {
                stopChannelZero();
            }
            if (sprites[5] != null) {
                sprites[5].setStyle(0);
            }
            if (transitionTarget == 17) {
                // Intro texts are looked up as 238 plus levelIndex. A missing string becomes empty
                // so that layoutText gets text, wrapped at 266 pixels.
                displayText = getString(238 + levelIndex);
                if (displayText == null) {
                    displayText = "";
                }
                lineLayout = sprites[5].layoutText(displayText, 266, 0);
            } else {
                resetRepeat();
                flushScreen();
            }
        }
        if (phase == 3) {
            transitionType = 3;
            backgroundImage = null;
        }
        if (phase == 1) {
            if (transitionTarget == 17 && transitionDone && isKeyPressed(16416)) {
                if (transitionTarget == 17) {
                    resetRepeat();
                    initPopups();
                }
                playSoundEffect(20);
                // Moves on to the stored state and clears transitionTarget to -1, which also stops
                // the progress bar from being drawn.
                queueState(transitionTarget);
                transitionTarget = -1;
            }
            updateKeyRepeat();
            stepKey();
        }
        if (phase == 2) {
            if (sprites[1] != null && transitionType != 0) {
                sprites[1].drawFrame(Painter.graphics, 1, 0, 160, 120, 0);
                drawBackgroundGroup();
            } else {
                setColor(0);
                fillRegion(0, 0, 320, 240);
            }
            int barWidth;
            // The bar is scaled to 240 pixels and capped there; for example, transitionStep 30 with
            // transitionLength 60 gives 120.
            if ((barWidth = 240 * transitionStep / transitionLength) > 240) {
                barWidth = 240;
            }
            if (sprites[6] != null) {
                if (transitionTarget == 17) {
                    if (backgroundImage != null) {
                        Painter.graphics.drawImage(backgroundImage, 0, 0, 0);
                    }
                    sprites[5].drawWrapped(Painter.graphics, displayText, lineLayout, 160, 100, 0, 100, 3);
                    if (transitionDone) {
                        if (isBlinkOn()) {
                            MenuList.show(38, 0, 1, 0, 0);
                        }
                        // Once the intro text can be dismissed, only the blinking prompt is drawn
                        // and the progress bar is skipped.
                        return;
                    }
                    sprites[6].drawText(Painter.graphics, getString(36), 160, 203, 3);
                } else if (getString(36) != null && !transitionDone) {
                    sprites[6].drawText(Painter.graphics, getString(36), 160, 203, 3);
                }
            }
            if (transitionTarget == -1) {
                return;
            }
            // A 240x4 frame at (40, 211) is filled 3 pixels high starting one pixel inside it.
            setColor(16777215);
            fillRect(40, 211, 240, 4);
            setColor(9437184);
            fillRegion(41, 211, barWidth - 1, 3);
        }
    }

    /**
     * Maps the held-key bitmask to a single code by testing the masks in a fixed order, where the
     * first match wins. For example, if the first two masks both match, 26 is returned; with no
     * match the result is 0.
     */
    private static int getPressedKey() {
        int result = 0;
        if ((heldKeys & 0x10000) != 0) {
            result = 26;
        } else if ((heldKeys & 0x1010) != 0) {
            result = 23;
        } else if ((heldKeys & 0x2040) != 0) {
            result = 24;
        } else if ((heldKeys & 0x404) != 0) {
            result = 21;
        } else if ((heldKeys & 0x900) != 0) {
            result = 32;
        } else if ((heldKeys & 0x8000) != 0 || (heldKeys & 0x4020) != 0) {
            result = 25;
        }
        return result;
    }

    /**
     * Promotion screen: the message is shown through Bootstrap, and the scene leaves for state 6
     * once Bootstrap accepts the key code from getPressedKey. hasExtra is false while it runs and
     * true again on exit.
     */
    private static void runPromoScreen(int phase) throws Exception {
        if (phase == 0) {
            hasExtra = false;
            setSoftKeys(-1, -1, false);
            Bootstrap.showMessage(getString(36), 0);
            // hideBanner is set here and stored in byte 9 by the next full save.
            hideBanner = true;
            stopChannelZero();
        }
        if (phase == 1 && Bootstrap.isActionTriggered(getPressedKey())) {
            queueState(6);
        }
        if (phase == 2) {
            Bootstrap.drawOverlay(Painter.graphics);
        }
        if (phase == 3) {
            hasExtra = true;
        }
    }

    /**
     * End screen: a confirm press moves on to state 22, and phase 2 draws text 311 wrapped to 266
     * by 150 pixels with a blinking prompt.
     */
    private static void runEndScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, 0, false);
        }
        if (phase == 1 && isKeyPressed(49184)) {
            queueState(22);
        }
        if (phase == 2) {
            MenuList.show(8, 0, 0, 0);
            drawBackgroundGroup();
            setColor(-1);
            String text = getString(311);
            sprites[6].setStyle(0);
            sprites[6].drawWrapped(Painter.graphics, text, sprites[6].layoutText(text, 266, 150), 160, 120, 0, 4, 3);
            if (isBlinkOn()) {
                MenuList.show(38, 0, 1, 0, 0);
            }
        }
    }

    /**
     * Main menu. Phase 0 builds the item list, phase 1 handles selection or a pending
     * confirmation, phase 2 draws only when a redraw is needed, phase 3 stores the selection and
     * phase 4 resets the two-way choice.
     */
    private void runMainMenu(int phase) throws Exception {
        if (phase == 0) {
            // Once set, hasSavedGame stays set. It also becomes true as soon as more than one
            // level has been reached, which enables item 303 instead of 106.
            hasSavedGame = hasSavedGame || levelsReached > 1;
            setSoftKeys(-1, 0, false);
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            openPanel(MenuList.focusIndex);
            // Centres the panel on the 240-pixel screen; for example, panelHeight 80 gives a top
            // of 80.
            panelY = 120 - (panelHeight >> 1);
            if (previousState == 4 || previousState == 22) {
                playSoundInternal(0, 0);
            }
            MenuList.setItems(0, titleTextIds, 5);
            if (!hasSavedGame) {
                MenuList.setEnabled(106, true);
            }
            if (hasSavedGame) {
                MenuList.setEnabled(303, true);
            }
            if (!Bootstrap.hasFullVersion()) {
                MenuList.setEnabled(301, true);
            }
            MenuList.show(0, 5, 0);
        }
        if (phase == 3) {
            MenuList.itemStates[0] = MenuList.menuSelection;
        }
        if (phase == 4) {
            popupChoice = -1;
            needsRedraw = true;
        }
        if (phase == 1) {
            // Acts on a confirmation taken by processInput. Action 39 with choice 1 exits, and
            // action 42 with choice 1 wipes progress, saves it with mode 3 and starts over.
            if (popupAnswered) {
                popupAnswered = false;
                elapsedMillis = 0L;
                fadeState = 1;
                if (popupLabel == 39 && popupChoice == 1) {
                    exitGame();
                    return;
                }
                if (popupLabel == 42 && popupChoice == 1) {
                    fadeAction = 4;
                    transitionTarget = 11;
                    backState = 6;
                    resetProgress();
                    writeSaveData(3);
                    MenuList.itemStates[1] = 0;
                }
            } else {
                checkCheatCodes();
                if (isKeyPressed(3332)) {
                    playSoundEffect(21);
                }
                MenuList.update(true);
                if (isKeyPressed(49184)) {
                    int itemId = MenuList.selectedItem();
                    // Selection index 4 is ignored here. Indexes 5, 6 and 7 are the extra buttons
                    // and are translated into 84, 80 and 301.
                    if (MenuList.menuSelection == titleTextIds.length - 1) {
                        return;
                    }
                    if (MenuList.menuSelection == titleTextIds.length) {
                        itemId = 84;
                    } else if (MenuList.menuSelection == titleTextIds.length + 1) {
                        itemId = 80;
                    } else if (MenuList.menuSelection == titleTextIds.length + 2) {
                        itemId = 301;
                    }
                    playSoundEffect(20);
                    if (itemId == 73) {
                        // With progress present, a new game first opens scene 42 instead of
                        // starting at once.
                        if (hasSavedGame) {
                            fadeAction = 2;
                            showLabel(42, -1, false);
                        } else {
                            fadeAction = 4;
                            transitionTarget = 11;
                            backState = 6;
                            fadeState = 0;
                            levelIndex = 0;
                            MenuList.itemStates[1] = 0;
                        }
                    } else if (itemId == 106) {
                        // transitionTarget 17 makes the stage scene show the intro text before it
                        // queues state 17.
                        transitionTarget = 17;
                        transitionType = 1;
                        queueState(4);
                        if (lastLevel > 10) {
                            lastLevel = 10;
                        }
                        levelIndex = lastLevel;
                    } else if (itemId == 79) {
                        fadeAction = 4;
                        transitionTarget = 8;
                        backState = 6;
                        MenuList.itemStates[2] = 0;
                    } else if (itemId == 80) {
                        fadeAction = 4;
                        transitionTarget = 15;
                    } else if (itemId == 84) {
                        fadeAction = 2;
                        showLabel(39, -1, true);
                    } else if (itemId == 45) {
                        fadeAction = 4;
                        transitionTarget = 7;
                    } else if (itemId == 303) {
                        transitionTarget = 17;
                        transitionType = 1;
                        queueState(4);
                    } else if (itemId == 301) {
                        queueState(22);
                    }
                }
            }
            updateFade(true);
        }
        if (phase == 2) {
            // Skips drawing unless a redraw was requested or Painter.delayFrames is set.
            if (!needsRedraw && !Painter.delayFrames) {
                return;
            }
            MenuList.show(3, 0, 0, 0);
            drawBackdrop(30);
            if (popupActive) {
                panelY = 120 - (panelHeight >> 1);
                if (panelHeight != 32 + popupHeight) {
                    offsetPanel(popupHeight);
                }
                // The panel's choice index is -1 when nothing is chosen, 0 for popupChoice 1 and 1
                // for popupChoice 0.
                drawTextPanel(160, panelY, popupHeight, popupChoice == -1 ? -1 : popupChoice == 1 ? 0 : 1, true, displayText);
                return;
            }
            MenuList.drawItem(4);
            MenuList.drawItem(5);
            // The second button is placed 10 pixels to the right of the first, using the first
            // button's frame width.
            int itemWidth = sprites[10].getFrameWidth(sprites[10].getFrame(25, 0));
            if (menu.selected == titleTextIds.length) {
                // A pressed, held or released button shows its alternate frame; an idle one shows
                // the base frame.
                if (menu.isPressed()) {
                    sprites[10].drawFrame(Painter.graphics, 26, 0, 0, 240, 0);
                } else if (!menu.isHeld() && !menu.isReleased()) {
                    sprites[10].drawFrame(Painter.graphics, 25, 0, 0, 240, 0);
                } else {
                    sprites[10].drawFrame(Painter.graphics, 26, 0, 0, 240, 0);
                }
            } else {
                sprites[10].drawFrame(Painter.graphics, 25, 0, 0, 240, 0);
            }
            if (menu.selected == titleTextIds.length + 1) {
                if (menu.isPressed()) {
                    sprites[10].drawFrame(Painter.graphics, 28, 0, itemWidth + 10 + 0, 240, 0);
                } else if (!menu.isHeld() && !menu.isReleased()) {
                    sprites[10].drawFrame(Painter.graphics, 27, 0, itemWidth + 10 + 0, 240, 0);
                } else {
                    sprites[10].drawFrame(Painter.graphics, 28, 0, itemWidth + 10 + 0, 240, 0);
                }
            } else {
                sprites[10].drawFrame(Painter.graphics, 27, 0, itemWidth + 10 + 0, 240, 0);
            }
            // The text block at the top is drawn only in the full version, highlighted while its
            // button is pressed.
            if (Bootstrap.hasFullVersion()) {
                if (menu.selected == titleTextIds.length + 2) {
                    if (menu.isPressed()) {
                        sprites[6].setStyle(4);
                    } else {
                        sprites[6].setStyle(3);
                    }
                } else {
                    sprites[6].setStyle(3);
                }
                sprites[16].drawFrame(Painter.graphics, 1, 0, 0, 0, 0);
                sprites[6].drawWrapped(Painter.graphics, getString(301), sprites[6].layoutText(getString(301), 200, 250), 10, 5, 0, 4, 20);
            }
            if (!hideBanner) {
                Bootstrap.drawIcon(Painter.graphics, images[0], 235, 150, 10);
            }
        }
    }
}
