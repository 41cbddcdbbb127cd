/*
 * Holds the game's shared state in static fields and runs a state machine in which each screen
 * handler takes a step number. Step 0 does setup, step 1 reads keys and picks what comes next,
 * step 2 draws, and steps 3 and 4 save or reset per-screen values. A handler moves on either by
 * calling queueState directly or by setting nextState, level and coinCount for other code to act
 * on. updateGame draws the in-play frame layer by layer, and updateMenu advances the world each
 * tick, with a free-camera branch when cheatInvincible is set. Only sprites[0] and sprites[13] are
 * loaded here, so handlers that draw through sprites[5], sprites[6] or sprites[10] need them
 * loaded beforehand.
 */
import javax.microedition.lcdui.Image;

public final class GameWorld extends MathUtil
{
    /**
     * Set during boot from the HAS-BLOOD application property: only the exact value "0" turns it
     * off, and any failure to read the property leaves it true.
     */
    static boolean bloodEnabled = true;
    static PlayerCharacter player;
    public static Entity cursor;
    static Entity cheatTarget;
    public static BotUnit building;
    public static Dialog activeDialog;
    public static int levelId;
    public static int gameMode;
    public static int frameCount;
    public static int lastAction = 0;
    public static int loadingPhase;
    public static int nextState;
    public static int frame;
    public static int introTimer;
    public static boolean done;
    public static int coinCount;
    public static int optionsTab;
    public static int level;
    /**
     * Item ids for the main menu list, passed to Menu.setItems. Its length also marks where the
     * extra entries start in Menu.cursor: barX.length - 1 is ignored, and barX.length through
     * barX.length + 2 map to items 84, 80 and 301.
     */
    public static final int[] barX = {303, 106, 73, 45, 79};
    public static final int[] helpIds = {58, 59, 60};
    /**
     * Item ids for the mode menu. Selection compares only their low 28 bits, so the top four bits
     * of an entry never affect which branch runs.
     */
    public static final int[] optionItems;
    public static boolean choiceFlag;
    public static boolean exitRequested;
    public static int flag;
    public static String messageText;
    public static int selectedIndex;
    public static int dialogLines;
    public static boolean introShown;
    /**
     * Key masks that must be matched in order. cheatIndexA counts how many have matched so far and
     * goes back to 0 on any miss or on completion, so it always stays a valid index.
     */
    public static final int[] cheatCodeA;
    public static final int[] cheatCodeB;
    public static int cheatIndexA;
    public static int cheatIndexB;
    /**
     * Indexed by a tile's cost in drawTileNumber, so it needs more entries than the highest cost
     * any tile can return.
     */
    public static int[] paletteColors;
    static boolean hasIntro;
    public static int dialogY;
    public static boolean hasSavedGame;
    public static boolean fadingOutFlag;
    public static int saveSlot;
    /**
     * On the two paged text screens this holds the last page index, not a pixel offset, while
     * saveSlot holds the current page.
     */
    public static int scrollY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuLeft;
    public static int menuTop;
    public static int menuRight;
    public static int menuBottom;
    public static int menuSpacing;
    /**
     * Stage to resume from. Choosing item 106 caps it at 10 before copying it into currentLevel.
     */
    static int lastStage;
    static int stageCount;
    public static int effectCount;
    public static Image[] images;
    public static Animation[] sprites;
    public static Animation[] effectSprites;
    public static String appVersion;
    public static int menuState;
    public static long elapsed;
    public static short[] textWidths;
    public static boolean needRedraw;
    public static int levelScore;
    public static int currentLevel;
    public static int checkpoint;
    public static boolean allStagesDone;
    public static boolean hudVisible;
    /**
     * Indexed by currentLevel in updateGame: a value of 1 selects the snow overlay and 3 selects
     * the star animation.
     */
    public static final int[] directionTable;
    /**
     * Saved and zeroed around the free-camera processing in updateMenu, then restored, so that
     * branch runs with it at 0 without losing the stored value.
     */
    private static int lastUpdate;
    public static int cameraX;
    public static int cameraY;
    public static int dragX;
    public static int dragY;
    public static int cursorY;
    /**
     * When either this or rngSeedC is nonzero, updateMenu calls applyShake before the normal world
     * update.
     */
    private static int rngSeedB;
    private static int rngSeedC;
    static int bonusA;
    static int bonusB;
    static int areaIndex;
    static int rightLimit;
    static int bottomLimit;
    static int keysDown;
    static int keysPendingEdge;
    static int keysReleasedCur;
    static int bonus;
    static int lastKeyFrames;
    public static boolean cheatInvincible;
    public static boolean cheatNoCooldown;
    /**
     * drawLevelScreen runs only while this is 0.
     */
    private static int fadeMode;
    /**
     * Decremented once per updateGame frame while positive, so it works as a countdown that stops
     * at 0.
     */
    public static int hp;
    public static int maxHp;
    public static int baseSpeed;
    public static AudioManager audioPlayer;
    public static boolean confirmed;
    /**
     * A positive value keeps the snow overlay drawn even when confirmed is false.
     */
    private static int particleCount;
    public static int counterA;
    public static int counter;
    static int lastTick;
    static int cheatUnlockCount;
    static int animPhase;
    public static int animCounter;
    public static int pendingIndex;
    public static int playCount;
    public static int areaX;
    public static int enemyIndex;
    public static int trackId;
    public static boolean fading;
    /**
     * One-shot flag: updateGame calls showFlash(0) once and clears it in the same frame.
     */
    static boolean messageVisible;
    public static TouchPad audio;

    /**
     * Draws one in-play frame in a fixed order, so each later call paints over the earlier ones.
     * The level-specific layers run only in gameMode 17 outside free-camera mode; units, enemies,
     * typewriter text, transitions, score effects, the progress bar and the popup always draw
     * last.
     */
    private void updateGame() {
        // Resets the clip to the whole screen so a clip left by earlier drawing cannot cut off
        // this frame.
        MathUtil.setClip(0, 0, MathUtil.getWidth(), MathUtil.getHeight());
        refreshInput();
        renderWorld();
        // When cheatNoCooldown is set, the cost grid is drawn over the world before any HUD layer.
        if (cheatNoCooldown) {
            drawTileGrid();
        }

        if (!cheatInvincible && gameMode == 17) {
            // An effect still playing effectSprites[13] is ended here so it does not carry on
            // under the layers below.
            if (player != null && player.effect != null && player.effect.animation == effectSprites[13]) {
                player.effect.finish();
            }

            if (((Entity)player).state == 18 && player.phase == 3) {
                player.drawOverlay(MathUtil.graphics);
            }

            drawPanel(MathUtil.graphics);
            if (hudVisible) {
                // The currentLevel entry selects the overlay. Value 1 draws snow while confirmed
                // is set or particles remain; value 3 animates stars only while the player exists
                // and is not dying.
                if (directionTable[currentLevel] == 1) {
                    if (confirmed || particleCount > 0) {
                        drawSnow(MathUtil.graphics, -1);
                    }
                } else if (directionTable[currentLevel] == 3 && player != null && !player.dying) {
                    updateStarAnimation();
                }
            }

            // Player state 38 shows the HUD in place of the level screen. Otherwise the level
            // screen needs counterA at or below 0, no fade, no open dialog and a living player.
            if (((Entity)player).state == 38) {
                drawHud(MathUtil.graphics);
            } else if (counterA <= 0 && fadeMode == 0 && activeDialog == null && player != null && !player.dying) {
                drawLevelScreen(MathUtil.graphics);
            }

            drawFade2(MathUtil.graphics);
            if (hp > 0) {
                --hp;
            }

            updateFade2();
            drawFade(MathUtil.graphics);
            if (activeDialog != null) {
                activeDialog.draw();
            }

            updateCreditsScreen();
        }

        // A dying player whose deathTimer has reached -1 triggers updateTitle. This check runs in
        // every game mode, not only mode 17.
        if (player != null && player.dying && player.deathTimer == -1) {
            updateTitle();
        }

        // These layers draw whatever the mode, so they always sit above the mode 17 layers.
        drawUnits(MathUtil.graphics);
        drawEnemies();
        drawTypewriter(MathUtil.graphics);
        if (audioPlayer != null) {
            audioPlayer.draw(MathUtil.graphics);
        }

        if (counter != 0) {
            drawTransition(MathUtil.graphics);
        }

        if (messageVisible) {
            showFlash(0);
            messageVisible = false;
        }

        drawScoreEffects(MathUtil.graphics);
        updateProgressBar();
        drawPopup();
    }

    /**
     * Advances the world by one tick. The open dialog is updated first. If the key mask 0x10000 is
     * held while audioPlayer is both suspended and active, the player is stopped, its active flag
     * is set true again, every dialog is closed and the tick ends early without a world update. A
     * dialog that has gone inactive is dropped so it is not updated again.
     */
    private static void updateMenu() {
        if (activeDialog != null) {
            activeDialog.update();
            if (isKeyHeld(0x10000) && audioPlayer != null && audioPlayer.suspended && audioPlayer.active) {
                playEffect(19);
                audioPlayer.stop();
                audioPlayer.active = true;
                activeDialog.close();
                Dialog.clearAll();
                activeDialog = null;
                return;
            }

            if (!activeDialog.active) {
                activeDialog = null;
            }
        }

        if (cheatInvincible) {
            // free camera: move the view and the player one tile at a time
            if (wasKeyHeld(1028)) {
                // 30 screen pixels equal 7680 in the player's position units, which carry 8
                // fractional bits (30 << 8), so the view and the player move by the same amount.
                cameraY -= 30;
                if (player != null) {
                    ((Entity)player).posY -= 7680;
                }
            } else if (wasKeyHeld(2304)) {
                cameraY += 30;
                if (player != null) {
                    ((Entity)player).posY += 7680;
                }
            } else if (wasKeyHeld(4112)) {
                cameraX -= 30;
                if (player != null) {
                    ((Entity)player).posX -= 7680;
                }
            } else if (wasKeyHeld(8256)) {
                cameraX += 30;
                if (player != null) {
                    ((Entity)player).posX += 7680;
                }
            }

            // Keeps the player inside the 640 by 360 view. Because + binds tighter than <<, the
            // bounds are (cameraX + 640) << 8; for example, cameraX 90 limits posX to 23040
            // through 186880.
            if (player != null) {
                ((Entity)player).posX = clamp(((Entity)player).posX, cameraX << 8, cameraX + 640 << 8);
                ((Entity)player).posY = clamp(((Entity)player).posY, cameraY << 8, cameraY + 360 << 8);
            }

            // Once the building reports ready, it is pinned to the player's position with its
            // velocity zeroed, so it follows the free camera instead of moving on its own.
            if (building != null && building.isReady()) {
                ((Entity)building).posX = ((Entity)player).posX;
                ((Entity)building).posY = ((Entity)player).posY;
                building.velocityX = 0;
                building.velocityY = 0;
            }

            int savedUpdate = lastUpdate;
            lastUpdate = 0;
            syncPlayerState();
            // canSummon is set true again on every tick in both branches, before the world is
            // processed.
            PlayerCharacter.canSummon = true;
            processActive();
            lastUpdate = savedUpdate;
        } else {
            // Shake is applied before the update only when a seed is nonzero, but decayShake runs
            // after every normal update.
            if (rngSeedB != 0 || rngSeedC != 0) {
                applyShake();
            }

            syncPlayerState();
            PlayerCharacter.canSummon = true;
            updateGame2();
            decayShake();
        }
    }

    // Advances both key sequences; a completed one shows its message.
    private static boolean checkCheatCodes() {
        // A sequence advances only when its next key is held on this call; any call where that key
        // is not held sends it back to the start, so the keys must come on consecutive checks.
        // Sequence A is checked first and returns on completion, so B does not advance on that
        // call. Either completion sets coinCount to 2 and loads its label as message text.
        if (isKeyHeld(cheatCodeA[cheatIndexA])) {
            ++cheatIndexA;
            if (cheatIndexA == cheatCodeA.length) {
                cheatIndexA = 0;
                coinCount = 2;
                loadText(getLabel(102));
                return true;
            }
        } else {
            cheatIndexA = 0;
        }

        if (isKeyHeld(cheatCodeB[cheatIndexB])) {
            ++cheatIndexB;
            if (cheatIndexB == cheatCodeB.length) {
                cheatIndexB = 0;
                coinCount = 2;
                loadText(getLabel(103));
                return true;
            }
        } else {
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
            setColor(paletteColors[cost]);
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
            resetLayout();
            loadStage("/1", 0, 1);
            setEncoding("UTF-8");
            images = new Image[1];
            sprites = new Animation[17];
            fading = false;
            introShown = false;
            effectCount = 0;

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
     * Title screen. Step 0 loads sprites[0] only if it is absent and resets level and checkpoint.
     * Step 1 waits until frameCount exceeds 5000, then queues loading state 4 with nextState 3.
     * Step 2 paints black and draws two frames of sprites[0] at the centre point (320, 180). Step
     * 3 releases sprites[0] and reads the save data.
     */
    private static void enterTitleState(int step) throws Exception {
        if (step == 0) {
            if (sprites[0] == null) {
                beginLoad("/5");
                sprites[0] = createSprite(0, 1, true, true);
                endLoad();
            }

            needRedraw = true;
            loadStage("/1", 0, 1);
            currentLevel = 0;
            checkpoint = 0;
            frame = introTimer = 0;
        }

        if (step == 1 && frameCount > 5000) {
            nextState = 3;
            loadingPhase = 0;
            queueState(4);
        }

        if (step == 2) {
            setColor(0);
            fillRect(0, 0, getWidth(), getHeight());
            sprites[0].drawFrame(graphics, 0, 0, 320, 180, 0);
            sprites[0].drawFrame(graphics, 2, 0, 320, 180, 0);
            drawLogo();
        }

        if (step == 3) {
            frame = 0;
            sprites[0] = null;
            currentLevel = 0;
            readSaveData();
        }

    }

    /**
     * Loads sprites[13] only on the first call and hands it to Menu as sprite 7, so calling this
     * on every draw step costs a load only once.
     */
    private static void drawLogo() {
        if (sprites[13] == null) {
            beginLoad("/6");
            sprites[13] = createSprite(6, 1, true, true);
            endLoad();
        }

        Menu.setSprite(7, sprites[13]);
    }

    /**
     * Loading screen. Step 0 stops the first sound unless trackId is 19, 20, 53 or 54, and when
     * heading to state 17 it lays out label 238 + currentLevel (an empty string if missing) at
     * width 533. Step 1 waits for a key once done is set, then queues nextState and sets nextState
     * to -1. Step 3 sets loadingPhase to 3.
     */
    private static void drawMenuState(int step) throws Exception {
        if(step == 0) {
            setMode(-1, -1, false);
            initLevel();
            if(isPlayerPlaying() && trackId != 20 && trackId != 54 && trackId != 19 && trackId != 53) {
                stopFirstSound();
            }

            if(sprites[5] != null) {
                sprites[5].setPose(0);
            }

            if(nextState == 17) {
                appVersion = getLabel(238 + currentLevel);
                if(appVersion == null) {
                    appVersion = "";
                }

                textWidths = sprites[5].layoutText(appVersion, 533, 0);
            }
        }

        if(step == 3) {
            loadingPhase = 3;
        }

        if(step == 1) {
            if(nextState == 17 && done && isKeyHeld(16416)) {
                playEffect(20);
                queueState(nextState);
                nextState = -1;
            }

            updateOverlay();
            consumeInput();
        }

        if(step == 2) {
            if(sprites[1] != null && loadingPhase != 0) {
                sprites[1].drawFrame(graphics, 1, 0, 320, 180, 0);
                clearBackground();
            } else {
                setColor(0);
                fillRect(0, 0, 640, 360);
            }

            int barWidth;
            // The bar fills in proportion to frame over introTimer, which must be nonzero: frame
            // 120 of 240 gives 240 of 480 pixels, and values past the end are capped at 480.
            if((barWidth = 480 * frame / introTimer) > 480) {
                barWidth = 480;
            }

            if(sprites[6] != null) {
                if(nextState == 17) {
                    sprites[5].drawLayoutText(graphics, appVersion, textWidths, 320, 146, 0, 100, 3);
                    // Once loading is done for state 17, only the blinking prompt is drawn and the
                    // method returns before the progress bar.
                    if(done) {
                        if(isBlinkOn()) {
                            Menu.drawTextById(38, 0, 1, 0, 0);
                        }

                        return;
                    }

                    sprites[6].drawLabel(graphics, getLabel(36), 320, 304, 3);
                } else if(getLabel(36) != null && !done) {
                    sprites[6].drawLabel(graphics, getLabel(36), 320, 304, 3);
                }
            }

            // After a confirmation sets nextState to -1, the bar is no longer drawn.
            if(nextState == -1) {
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
     * Maps the held keys to an action code for Popup.isSelected. The first matching mask wins, so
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
     * Step 0 shows label 36 in the popup and sets hasIntro, which stops the main menu from drawing
     * its popup icon. Step 1 queues state 6 once the popup accepts the current action, and step 3
     * sets fadingOutFlag.
     */
    private static void drawSelectState(int step) throws Exception {
        if (step == 0) {
            fadingOutFlag = false;
            setMode(-1, -1, false);
            Popup.setMessage(getLabel(36), 0);
            hasIntro = true;
            stopFirstSound();
        }

        if (step == 1 && Popup.isSelected(keyToAction())) {
            queueState(6);
        }

        if (step == 2) {
            Popup.paint(graphics);
        }

        if (step == 3) {
            fadingOutFlag = true;
        }

    }

    /**
     * Shows label 311 centred with a blinking prompt and queues state 22 when the key mask 49184
     * is held.
     */
    private static void drawOptionState(int step) throws Exception {
        if (step == 0) {
            setMode(-1, 0, false);
        }

        if (step == 1 && isKeyHeld(49184)) {
            queueState(22);
        }

        if (step == 2) {
            Menu.drawSlot(8, 0, 0, 0);
            clearBackground();
            setColor(-1);
            String text = getLabel(311);
            sprites[6].setPose(0);
            sprites[6].drawLayoutText(graphics, text, sprites[5].layoutText(text, 533, 225), 320, 180, 0, 4, 3);
            if (isBlinkOn()) {
                Menu.drawTextById(38, 0, 1, 0, 0);
            }
        }

    }

    /**
     * Main menu. Step 0 makes hasSavedGame stay true once playCount passes 1, loads the five
     * items, and then drops 106 when there is no save, 303 when there is one, and 301 when the
     * popup is hidden. Step 3 stores the cursor in savedCursors[0] and step 4 clears the dialog
     * choice to -1.
     */
    private void drawMainMenu(int step) throws Exception {
        if(step == 0) {
            hasSavedGame = hasSavedGame || playCount > 1;
            setMode(-1, 0, false);
            menuState = 1;
            elapsed = 0L;
            needRedraw = true;
            beginMenuSlide(Menu.entryCount);
            // Centres the menu vertically on 180; for example, a menuHeight of 120 places its top
            // at 120.
            dialogY = 180 - (menuHeight >> 1);
            if(levelId == 4 || levelId == 22) {
                setSpeedScale(0, 0);
            }

            Menu.setItems(0, barX, 5);
            if(!hasSavedGame) {
                Menu.removeItem(106, true);
            }

            if(hasSavedGame) {
                Menu.removeItem(303, true);
            }

            if(!Popup.isVisible()) {
                Menu.removeItem(301, true);
            }

            Menu.enterEntry(0, 5, 0);
        }

        if(step == 3) {
            Menu.savedCursors[0] = Menu.cursor;
        }

        if(step == 4) {
            selectedIndex = -1;
            needRedraw = true;
        }

        if(step == 1) {
            // A dialog has been answered. Flag values 39 and 42 match the labels raised by items
            // 84 and 73, and only answer 1 acts: 39 exits the game, and 42 resets progress, writes
            // save section 3 and heads to state 11 with level 6.
            if(exitRequested) {
                exitRequested = false;
                elapsed = 0L;
                menuState = 1;
                if(flag == 39 && selectedIndex == 1) {
                    exitGame();
                    return;
                }

                if(flag == 42 && selectedIndex == 1) {
                    coinCount = 4;
                    nextState = 11;
                    level = 6;
                    resetProgress();
                    writeSaveSection(3);
                    Menu.savedCursors[1] = 0;
                }
            } else {
                checkCheatCodes();
                if(isKeyHeld(3332)) {
                    playEffect(21);
                }

                Menu.moveCursor(true);
                if(isKeyHeld(49184)) {
                    int itemId = Menu.currentItem();
                    // The last list entry is ignored when confirmed.
                    if(Menu.cursor == barX.length - 1) {
                        return;
                    }

                    // entries past the list are the soft keys and the extra button
                    if(Menu.cursor == barX.length) {
                        itemId = 84;
                    } else if(Menu.cursor == barX.length + 1) {
                        itemId = 80;
                    } else if(Menu.cursor == barX.length + 2) {
                        itemId = 301;
                    }

                    // coinCount is set to 2 wherever a dialog or message is raised and to 4
                    // wherever nextState is set for a transition.
                    playEffect(20);
                    // With a save, item 73 asks for confirmation through label 42; without one, it
                    // goes straight to state 11 at level 0.
                    if(itemId == 73) {
                        if(hasSavedGame) {
                            coinCount = 2;
                            showLabel(42, -1, false);
                        } else {
                            coinCount = 4;
                            nextState = 11;
                            level = 6;
                            menuState = 0;
                            currentLevel = 0;
                            Menu.savedCursors[1] = 0;
                        }
                    } else if(itemId == 106) {
                        nextState = 17;
                        loadingPhase = 1;
                        queueState(4);
                        if(lastStage > 10) {
                            lastStage = 10;
                        }

                        currentLevel = lastStage;
                    } else if(itemId == 79) {
                        coinCount = 4;
                        nextState = 8;
                        level = 6;
                        Menu.savedCursors[2] = 0;
                    } else if(itemId == 80) {
                        coinCount = 4;
                        nextState = 15;
                    } else if(itemId == 84) {
                        coinCount = 2;
                        showLabel(39, -1, true);
                    } else if(itemId == 45) {
                        coinCount = 4;
                        nextState = 7;
                    } else if(itemId == 303) {
                        nextState = 17;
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
            if(!needRedraw && !needsRepaint) {
                return;
            }

            Menu.drawSlot(3, 0, 0, 0);
            setSpriteFrame(30);
            // While a dialog is up, it replaces the menu. It is resized when menuHeight differs
            // from 48 plus its line count. The highlight argument maps a choice of -1 to -1, 1 to
            // 0 and anything else to 1.
            if(choiceFlag) {
                dialogY = 180 - (menuHeight >> 1);
                if(menuHeight != 48 + dialogLines) {
                    beginMessageSlide(dialogLines);
                }

                drawDialog(320, dialogY, dialogLines, selectedIndex == -1?-1:(selectedIndex == 1?0:1), true, appVersion);
                return;
            }
            Menu.layoutTable(4);
            Menu.layoutTable(5);
            int leftKeyWidth = sprites[10].sizeOf(sprites[10].indexOf(25, 0));
            // The left soft key is drawn at the bottom-left, and the right one 10 pixels past the
            // left key's width. A selected key shows its second frame while blinking or while a
            // touch is down or up.
            if(audio.cursor == barX.length) {
                if(audio.isBlinkPhase()) {
                    sprites[10].drawFrame(graphics, 26, 0, 0, 360, 0);
                } else if(!audio.isTouchDown() && !audio.isTouchUp()) {
                    sprites[10].drawFrame(graphics, 25, 0, 0, 360, 0);
                } else {
                    sprites[10].drawFrame(graphics, 26, 0, 0, 360, 0);
                }
            } else {
                sprites[10].drawFrame(graphics, 25, 0, 0, 360, 0);
            }

            if(audio.cursor == barX.length + 1) {
                if(audio.isBlinkPhase()) {
                    sprites[10].drawFrame(graphics, 28, 0, leftKeyWidth + 10, 360, 0);
                } else if(!audio.isTouchDown() && !audio.isTouchUp()) {
                    sprites[10].drawFrame(graphics, 27, 0, leftKeyWidth + 10, 360, 0);
                } else {
                    sprites[10].drawFrame(graphics, 28, 0, leftKeyWidth + 10, 360, 0);
                }
            } else {
                sprites[10].drawFrame(graphics, 27, 0, leftKeyWidth + 10, 360, 0);
            }

            // The popup button fills the top-left corner in its frame's size, and its text pose
            // changes to 4 only while it is selected and blinking.
            if(Popup.isVisible()) {
                int buttonWidth = sprites[16].sizeOf(sprites[16].indexOf(0, 0));
                int buttonHeight = sprites[16].heightOf(sprites[16].indexOf(0, 0));
                setColor(6910588);
                fillRectOn(graphics, 0, 0, buttonWidth, buttonHeight);
                if(audio.cursor == barX.length + 2) {
                    if(audio.isBlinkPhase()) {
                        sprites[5].setPose(4);
                    } else {
                        sprites[5].setPose(3);
                    }
                } else {
                    sprites[5].setPose(3);
                }

                sprites[5].drawLayoutText(graphics, getLabel(301), sprites[5].layoutText(getLabel(301), 150, 250), 2, 2, 0, 4, 20);
                sprites[16].drawFrame(graphics, 1, 0, 0, 0, 0);
            }

            if(!hasIntro) {
                Popup.drawIcon(graphics, images[0], 270, 12, 10);
            }
        }
    }

    /**
     * Mode menu. Step 0 loads optionItems and slides the menu in. Step 4 sets the choice to 0
     * rather than -1. Step 1 routes each item: 97 asks through label 100, 29 and 98 open state 10
     * on tab 1 or 2, 57 opens state 11 at level 8, 82 opens state 18, and mask 65536 returns to
     * state 6.
     */
    private void drawModeMenu(int step) throws Exception {
        if(step == 0) {
            setMode(2, 0, false);
            menuState = 1;
            elapsed = 0L;
            needRedraw = true;
            Menu.setItems(2, optionItems, optionItems.length);
            Menu.enterEntry(2, 5, 0);
            beginMenuSlide(Menu.entryCount);
        }

        if(step == 3) {
            Menu.savedCursors[2] = Menu.cursor;
        }

        if(step == 4) {
            selectedIndex = 0;
        }

        if(step == 1) {
            if(exitRequested) {
                exitRequested = false;
                elapsed = 0L;
                menuState = 1;
                // Answer 1 to label 100 resets progress, clears allStagesDone, writes save section
                // 3 and shows label 101 as a message.
                if(flag == 100 && selectedIndex == 1) {
                    resetProgress();
                    allStagesDone = false;
                    writeSaveSection(3);
                    loadText(getLabel(101));
                    choiceFlag = true;
                }
            } else {
                if(isKeyHeld(3332)) {
                    playEffect(21);
                }

                Menu.moveCursorDefault();
                if(isKeyHeld(49184)) {
                    playEffect(20);
                    if((Menu.items[Menu.cursor] & 0xFFFFFFF) == 97) {
                        coinCount = 2;
                        showLabel(100, -1, false);
                    } else if((Menu.items[Menu.cursor] & 0xFFFFFFF) == 29) {
                        coinCount = 4;
                        nextState = 10;
                        optionsTab = 1;
                    } else if((Menu.items[Menu.cursor] & 0xFFFFFFF) == 98) {
                        coinCount = 4;
                        nextState = 10;
                        optionsTab = 2;
                    } else if((Menu.items[Menu.cursor] & 0xFFFFFFF) == 57) {
                        coinCount = 4;
                        nextState = 11;
                        level = 8;
                    } else if((Menu.items[Menu.cursor] & 0xFFFFFFF) == 82) {
                        coinCount = 4;
                        nextState = 18;
                    }
                } else if(isKeyHeld(65536)) {
                    playEffect(19);
                    coinCount = 4;
                    nextState = 6;
                }
            }

            updateFade(true);
        }

        if(step == 2) {
            setupBackground();
            // With a flag set, the question dialog is drawn at y 70; with flag -1, appVersion is
            // shown as plain wrapped text at width 260 with a blinking prompt.
            if(choiceFlag) {
                if(flag != -1) {
                    if(menuHeight != 48 + dialogLines) {
                        beginMessageSlide(dialogLines);
                    }

                    drawDialog(320, 70, dialogLines, selectedIndex == -1?-1:(selectedIndex == 1?0:1), true, appVersion);
                    return;
                }

                textWidths = sprites[6].layoutText(appVersion, 260, 0);
                sprites[6].setPose(0);
                sprites[6].drawLayoutText(graphics, appVersion, textWidths, 320, 170, 0, 999, 17);
                if(isBlinkOn()) {
                    Menu.drawTextById(38, 0, 1, 0, -10);
                    return;
                }
            } else {
                Menu.drawTextById(79, 4, 1, 0, 0);
                Menu.layoutTable(5);
            }
        }
    }

    /**
     * Pages through label 267 with the MIDlet-Version property filled in. scrollY is the first
     * entry of the step-0 layout divided by 8, matching the 8-at-a-time offset passed to
     * drawLayoutText. saveSlot is not reset here, so the page from the previous visit is kept;
     * mask 65536 returns to state 6.
     */
    private static void drawSaveSlots(int step) throws Exception {
        if(step == 0) {
            setMode(2, -1, false);
            appVersion = getLabel(267);
            appVersion = formatString(appVersion, midlet.getAppProperty("MIDlet-Version"));
            textWidths = sprites[5].layoutText(appVersion, getWidth() - 4, 0);
            scrollY = textWidths[0] / 8;
            menuState = 1;
            elapsed = 0L;
            needRedraw = true;
        }

        if(step == 1) {
            if(isKeyHeld(4112)) {
                needRedraw = true;
                saveSlot--;
                // Paging wraps at both ends: with scrollY 2 the pages run 0, 1, 2 and are shown as
                // "1/3" to "3/3".
                if(saveSlot < 0) {
                    saveSlot = scrollY;
                }
            } else if(isKeyHeld(8256)) {
                needRedraw = true;
                saveSlot++;
                if(saveSlot > scrollY) {
                    saveSlot = 0;
                }
            } else if(isKeyHeld(65536)) {
                playEffect(19);
                queueState(6);
            }

            updateFade(true);
        }

        if(step == 2) {
            if(!needRedraw && !needsRepaint) {
                return;
            }

            setupBackground();
            // The page count comes from the step-0 layout at getWidth() - 4, while drawing lays
            // the text out again at 636; the two widths are equal on a 640-pixel screen.
            textWidths = sprites[5].layoutText(appVersion, 636, 0);
            Menu.drawHeader(80, 4, 1, 0, 0);
            sprites[5].setPose(0);
            sprites[5].flipMode = -1;
            sprites[5].drawLayoutText(graphics, appVersion, textWidths, 320, 180, saveSlot * 8, 8, 3);
            sprites[6].drawLabel(graphics, "" + (saveSlot + 1) + "/" + (scrollY + 1), 320, 322, 3);
            // Each arrow shows its pressed frame while button 4 or 6 is down.
            if(audio.isButtonPressed(4)) {
                sprites[10].drawFrame(graphics, 41, 0, 245, 322, 0);
            } else {
                sprites[10].drawFrame(graphics, 40, 0, 245, 322, 0);
            }

            if(audio.isButtonPressed(6)) {
                sprites[10].drawFrame(graphics, 39, 0, 395, 322, 0);
                return;
            }

            sprites[10].drawFrame(graphics, 38, 0, 395, 322, 0);
        }
    }

    /**
     * Same paged text as drawSaveSlots, but saveSlot starts at 0 on entry, mask 65536 returns to
     * state 12, and the logo image, when present, is drawn first.
     */
    private static void drawInfoScreen(int step) throws Exception {
        if(step == 0) {
            setMode(2, -1, false);
            appVersion = getLabel(267);
            appVersion = formatString(appVersion, midlet.getAppProperty("MIDlet-Version"));
            textWidths = sprites[5].layoutText(appVersion, getWidth() - 4, 0);
            scrollY = textWidths[0] / 8;
            saveSlot = 0;
            menuState = 1;
            elapsed = 0L;
            needRedraw = true;
        }

        if(step == 1) {
            if(isKeyHeld(4112)) {
                needRedraw = true;
                saveSlot--;
                if(saveSlot < 0) {
                    saveSlot = scrollY;
                }
            } else if(isKeyHeld(8256)) {
                needRedraw = true;
                saveSlot++;
                if(saveSlot > scrollY) {
                    saveSlot = 0;
                }
            } else if(isKeyHeld(65536)) {
                playEffect(19);
                queueState(12);
            }

            updateFade(true);
        }

        if(step == 2) {
            if(!needRedraw && !needsRepaint) {
                return;
            }

            if(getLogo() != null) {
                graphics.drawImage(getLogo(), 0, 0, 0);
            }

            setupBackground();
            textWidths = sprites[5].layoutText(appVersion, 636, 0);
            sprites[5].drawLayoutText(graphics, appVersion, textWidths, 320, 180, saveSlot * 8, 8, 3);
            sprites[6].drawLabel(graphics, "" + (saveSlot + 1) + "/" + (scrollY + 1), 320, 322, 3);
            if(audio.isButtonPressed(4)) {
                sprites[10].drawFrame(graphics, 41, 0, 245, 322, 0);
            } else {
                sprites[10].drawFrame(graphics, 40, 0, 245, 322, 0);
            }

            if(audio.isButtonPressed(6)) {
                sprites[10].drawFrame(graphics, 39, 0, 395, 322, 0);
            } else {
                sprites[10].drawFrame(graphics, 38, 0, 395, 322, 0);
            }

            // The header is drawn last here, so it sits above the page text and the arrows.
            Menu.drawHeader(80, 4, 1, 0, 0);
        }
    }

}
