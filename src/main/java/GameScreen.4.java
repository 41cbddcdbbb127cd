/*
 * Runs a set of screens for a phased state machine, one handler per screen. Each handler takes a
 * phase number: 0 sets the screen up, 1 handles input and per-frame updates, 2 paints, and 3 and 4
 * do leave or resume work where a handler has any. The handlers share static fields. fadeState,
 * elapsedMillis and needsRedraw drive fading and repainting. fadeAction and transitionTarget, or a
 * direct queueState call, name the next state. popupAnswered, popupLabel and popupChoice carry the
 * answer from a yes/no panel back into phase 1. drawTextPanel paints that panel using the slide
 * state that openPanel and offsetPanel set in panelHeight, panelMode and panelReveal.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Painter {
    static Player2 player;
    public static Actor focusSprite;
    public static Hero companion;
    public static SpeechBubble dialog;
    public static Actor anchorSprite;
    public static int previousState;
    public static int currentState;
    public static int nextState;
    public static boolean stateEntering;
    public static int transitionType;
    public static int transitionTarget;
    public static int creditsY;
    public static boolean transitionDone;
    public static int fadeAction;
    public static int editedSetting;
    public static int backState;
    /**
     * Item ids for the list that runPauseMenu builds; phase 1 of that handler matches the
     * selected id against each of these values.
     */
    public static final int[] menuTextIds = {
        107,
        108,
        79,
        80,
        71,
        84
    };
    /**
     * The two item ids of the options list: in runSettingScreen, 34 switches the chosen setting
     * on and 35 switches it off.
     */
    public static final int[] yesNoTextIds = {
        34,
        35
    };
    /**
     * Item ids for the list in runDifficultyMenu; the entry 60 is disabled there until gameFinished
     * is true.
     */
    public static final int[] difficultyTextIds = {
        58,
        59,
        60
    };
    public static final int[] pauseTextIds;

    /**
     * True while a confirmation text panel is showing; paint phases then draw the panel instead of
     * the list.
     */
    public static boolean popupActive;
    /**
     * Set once a confirmation has been answered; phase 1 clears it and acts on popupLabel together
     * with popupChoice.
     */
    public static boolean popupAnswered;
    public static int popupLabel;
    /**
     * Answer of the confirmation panel: 1 picks the first option, 0 the second, and -1 shows no
     * cursor icon (see the mapping passed to drawTextPanel).
     */
    public static int popupChoice;
    public static int popupHeight;
    public static boolean vibrationOn;
    public static int saveVersion;
    public static int cheatIndexA;
    /**
     * In the two text pager screens, this is the zero-based page being shown.
     */
    public static int pageIndex;
    /**
     * In the text pagers, this is the index of the last page; in the credits screen it is not
     * used.
     */
    public static int lastPage;
    public static boolean levelRestarted;
    public static int speedLevel;
    public static boolean dragging;
    public static final int[][] levelTiers;
    /**
     * Height of the text panel in pixels, set to 60 + 20 * lines by startPanelSlide or to 32 +
     * extra by startOffsetSlide.
     */
    public static int panelHeight;
    /**
     * Panel slide mode read by drawTextPanel: 2 means opening, 3 and 4 mean fully open, and any
     * other value draws nothing.
     */
    public static int panelMode;
    /**
     * Number of rows already revealed while the panel opens; it grows by 4 per painted frame.
     */
    public static int panelReveal;
    public static int tierIndex;
    static Image backgroundImage;
    static Image bottomBarImage;

    public static int stageIndex;
    public static int secondaryThemeIndex;
    public static int[][] bonusTable;
    static int boardView;

    static int gridView;
    static int listView;

    static int continueLevel;
    static int lastLevel;
    public static int language;
    public static TextRenderer[] sprites;

    public static Sprite focusCursor;
    public static String displayText;
    public static int fadeState;
    public static long elapsedMillis;
    /**
     * Result of the latest wrapText call; element 0 is read as the line count when page counts and
     * scroll limits are computed.
     */
    public static short[] lineLayout;

    public static boolean needsRedraw;
    public static int levelIndex;
    public static int difficulty;
    public static boolean gameFinished;
    public static int[] layoutMetrics;
    private static byte[] spawnStream;
    public static final int[] parallaxModes;
    public static int offsetX;
    public static int currentLevel;


    public static int panStep;
    static int maxCameraY;
    static int focusOffsetY;
    public static int delayFrames;
    public static int markerTargetId;
    static int textPage;


    public static int activeSpriteCount;


    public static AudioManager scriptPlayer;



    public static int fadeAlpha;
    static Sprite hudAnim;
    static int barSegments;
    static int barIndex;
    static int[] timers;
    public static int ammo;
    public static int comboCount;
    static int promptLength;
    public static int matchedCount;
    static int currentRound;
    public static boolean audioOn;
    public static InputState menu;
    public static boolean bossActive;
    public static int bonusIndex;
    public static boolean isJumping;
    public static boolean bonusActive;
    public static boolean drawWorld;
    public static boolean regionMovePending;


    /**
     * Options list screen. Choosing an item either jumps to another state through fadeAction = 4
     * and transitionTarget, or opens a confirmation panel through fadeAction = 2 and
     * showLabel.
     */
    private void runOptionsMenu(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, 0, false);
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            MenuList.setItems(2, pauseTextIds, pauseTextIds.length);
            MenuList.setLayout(2, 5, 0);
            openPanel(MenuList.itemCount);
        }
        // Phase 3 keeps the cursor in slot 2 of MenuList.savedSelection, the same slot that
        // setItems and setLayout use in phase 0.
        if (phase == 3) {
            MenuList.savedSelection[2] = MenuList.selected;
        }
        // Clears the panel answer on resume so an old yes cannot fire again.
        if (phase == 4) {
            popupChoice = 0;
        }
        if (phase == 1) {
            if (popupAnswered) {
                popupAnswered = false;
                elapsedMillis = 0L;
                fadeState = 1;
                // Only a first-option answer to confirmation 100 wipes progress. The save is then
                // written and a message is shown, with popupActive keeping it on screen.
                if (popupLabel == 100 && popupChoice == 1) {
                    resetProgress();
                    gameFinished = false;
                    writeSaveData(3);
                    showText(getString(101));
                    popupActive = true;
                }
            } else {
                // Item ids are compared with the top four bits masked off, so flag bits stored
                // there do not change which branch is taken.
                if (isKeyPressed(3332)) {
                    playSoundEffect(21);
                }
                MenuList.handleInput();
                if (isKeyPressed(49184)) {
                    playSoundEffect(20);
                    // Items 29 and 98 both lead to state 10 and only differ in editedSetting, which
                    // tells the options screen which setting to edit. Item 57 sets backState to 8
                    // so the level menu's back key returns to state 8.
                    if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 97) {
                        fadeAction = 2;
                        showLabel(100, -1, false);
                    } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 29) {
                        fadeAction = 4;
                        transitionTarget = 10;
                        editedSetting = 1;
                    } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 98) {
                        fadeAction = 4;
                        transitionTarget = 10;
                        editedSetting = 2;
                    } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 57) {
                        fadeAction = 4;
                        transitionTarget = 11;
                        backState = 8;
                    } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 82) {
                        fadeAction = 4;
                        transitionTarget = 18;
                    }
                } else if (isKeyPressed(65536)) {
                    playSoundEffect(19);
                    fadeAction = 4;
                    transitionTarget = 6;
                }
            }
            // Runs whether or not a confirmation was just handled, so the fade keeps moving on
            // every update frame.
            updateFade(true);
        }
        if (phase == 2) {
            drawBackground();
            if (popupActive) {
                if (popupLabel != -1) {
                    // offsetPanel resets the slide, so it is only called when panelHeight does not
                    // already match this dialog. After the first call the heights are equal, and
                    // the opening animation in drawTextPanel can run to its end instead of
                    // restarting every frame.
                    if (panelHeight != 32 + popupHeight) {
                        offsetPanel(popupHeight);
                    }
                    drawTextPanel(160, 70, popupHeight, popupChoice == -1 ? -1 : popupChoice == 1 ? 0 : 1, true, displayText);
                    return;
                } else {
                    // With popupLabel -1 there is no question to answer, so the text is drawn as a
                    // plain wrapped message. A prompt blinks under it using isBlinkOn.
                    lineLayout = sprites[6].wrapText(displayText, 140, 0);
                    sprites[6].setPalette(0);
                    sprites[6].drawWrapped(Painter.graphics, displayText, lineLayout, 160, 170, 0, 999, 17);
                    if (isBlinkOn()) {
                        MenuList.drawText(38, 0, 1, 0, -10);
                    }
                    return;
                }
            }
            MenuList.drawText(79, 4, 1, 0, 0);
            MenuList.draw(5);
            return;
        }
    }

    /**
     * Text pager: the formatted text is split into pages of seven wrapped lines, and the player
     * flips through them with two keys that wrap at both ends.
     */
    private static void runAboutScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, -1, false);
            displayText = getString(267);
            displayText = Painter.formatText(displayText, Painter.midlet.getAppProperty("MIDlet-Version"));
            lineLayout = sprites[5].wrapText(displayText, Painter.screenWidth() - 2, 0);
            // Page count from line count. For example, 20 wrapped lines give (20 - 1) / 7 = 2, so
            // pages 0 to 2 exist and the footer reads "1/3" to "3/3".
            lastPage = (lineLayout[0] - 1) / 7;
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
        }
        if (phase == 1) {
            // Stepping back from page 0 wraps to the last page, and stepping past lastPage wraps
            // to page 0. Every step sets needsRedraw because paint skips frames otherwise.
            if (isKeyPressed(4112)) {
                needsRedraw = true;
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = lastPage;
                }
            } else if (isKeyPressed(8256)) {
                needsRedraw = true;
                pageIndex++;
                if (pageIndex > lastPage) {
                    pageIndex = 0;
                }
            } else if (isKeyPressed(65536)) {
                playSoundEffect(19);
                queueState(6);
            }
            updateFade(true);
        }
        if (phase == 2) {
            // Paint is skipped unless something changed or the app was interrupted, so the last
            // drawn page stays on screen.
            if (!needsRedraw && !Painter.interrupted) {
                return;
            }
            drawBackground();
            Painter.setFillColor(Integer.MIN_VALUE);
            Painter.fillAlphaRect(Painter.graphics, 0, 0, 320, 240);
            // Text is wrapped again on every repaint at a fixed width of 318, and only lines
            // pageIndex * 7 to pageIndex * 7 + 6 are drawn.
            lineLayout = sprites[5].wrapText(displayText, 318, 0);
            MenuList.drawHeader(80, 4, 1, 0, 0);
            sprites[5].setPalette(0);
            sprites[5].lineSpacing = -1;
            // seven lines per page
            sprites[5].drawWrapped(Painter.graphics, displayText, lineLayout, 160, 120, pageIndex * 7, 7, 3);
            // Footer is one-based: page index 0 of last index 2 shows as "1/3".
            sprites[6].drawString(Painter.graphics, (new StringBuffer()).append("").append(pageIndex + 1).append("/").append(lastPage + 1).toString(), 160, 215, 3);
            // Each arrow swaps to a second frame while its key is held, so the player sees the
            // press.
            if (menu.isPressed(4)) {
                sprites[10].drawFrame(Painter.graphics, 41, 0, 110, 215, 0);
            } else {
                sprites[10].drawFrame(Painter.graphics, 40, 0, 110, 215, 0);
            }
            if (menu.isPressed(6)) {
                sprites[10].drawFrame(Painter.graphics, 39, 0, 210, 215, 0);
            } else {
                sprites[10].drawFrame(Painter.graphics, 38, 0, 210, 215, 0);
            }
            return;
        }
    }

    /**
     * Same pager as runAboutScreen, but this one always starts at page 0 and paints over the
     * backdrop image. Its back key queues state 12 instead of 6.
     */
    private static void runPauseAboutScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, -1, false);
            displayText = getString(267);
            displayText = Painter.formatText(displayText, Painter.midlet.getAppProperty("MIDlet-Version"));
            lineLayout = sprites[5].wrapText(displayText, Painter.screenWidth() - 2, 0);
            lastPage = (lineLayout[0] - 1) / 7;
            // Unlike runAboutScreen, the page is reset here, so reopening this screen always
            // starts on the first page.
            pageIndex = 0;
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            sprites[5].setPalette(0);
        }
        if (phase == 1) {
            if (isKeyPressed(4112)) {
                needsRedraw = true;
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = lastPage;
                }
            } else if (isKeyPressed(8256)) {
                needsRedraw = true;
                pageIndex++;
                if (pageIndex > lastPage) {
                    pageIndex = 0;
                }
            } else if (isKeyPressed(65536)) {
                playSoundEffect(19);
                queueState(12);
            }
            updateFade(true);
        }
        if (phase == 2) {
            if (!needsRedraw && !Painter.interrupted) {
                return;
            }
            // The backdrop is drawn first, then dimmed by the translucent full-screen fill below.
            if (Painter.getBackdrop() != null) {
                Painter.graphics.drawImage(Painter.getBackdrop(), 0, 0, 0);
            }
            drawBackground();
            Painter.setFillColor(Integer.MIN_VALUE);
            Painter.fillAlphaRect(Painter.graphics, 0, 0, 320, 240);
            lineLayout = sprites[5].wrapText(displayText, 318, 0);
            sprites[5].drawWrapped(Painter.graphics, displayText, lineLayout, 160, 120, pageIndex * 7, 7, 3);
            sprites[6].drawString(Painter.graphics, (new StringBuffer()).append("").append(pageIndex + 1).append("/").append(lastPage + 1).toString(), 160, 215, 3);
            if (menu.isPressed(4)) {
                sprites[10].drawFrame(Painter.graphics, 41, 0, 110, 215, 0);
            } else {
                sprites[10].drawFrame(Painter.graphics, 40, 0, 110, 215, 0);
            }
            if (menu.isPressed(6)) {
                sprites[10].drawFrame(Painter.graphics, 39, 0, 210, 215, 0);
            } else {
                sprites[10].drawFrame(Painter.graphics, 38, 0, 210, 215, 0);
            }
            // Header is drawn last here, so it sits on top of the page text.
            MenuList.drawHeader(80, 4, 1, 0, 0);
            return;
        }
    }

    /**
     * List screen over difficultyTextIds whose confirm either goes to state 8 or starts play. The
     * chosen entry is kept in difficulty across visits.
     */
    private void runDifficultyMenu(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, 0, false);
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            MenuList.setItems(-1, difficultyTextIds, difficultyTextIds.length);
            MenuList.setLayout(-1, 5, 0);
            // Restores the cursor from the last confirm; difficulty is only updated when an item
            // is confirmed, not on back.
            MenuList.selected = difficulty;
            if (!gameFinished) {
                MenuList.setItemEnabled(60, false);
            }
            openPanel(MenuList.itemCount);
        }
        if (phase == 1) {
            if (isKeyPressed(3332)) {
                playSoundEffect(21);
            }
            MenuList.handleInput();
            if (isKeyPressed(49184)) {
                difficulty = MenuList.selected;
                playSoundEffect(20);
                fadeAction = 4;
                // backState == 8 only when the screen was reached from the root menu's item 57, and
                // then confirm returns to state 8. Any other value starts play: backState becomes
                // 11 and state 4 is queued at once, with fadeAction set to 0.
                if (backState == 8) {
                    transitionTarget = 8;
                } else {
                    fadeAction = 0;
                    transitionTarget = 17;
                    transitionType = 1;
                    backState = 11;
                    queueState(4);
                }
                // The save is written on every confirm, whichever way it branched.
                writeSaveData(1);
            } else if (isKeyPressed(65536)) {
                playSoundEffect(19);
                fadeAction = 4;
                transitionTarget = backState;
            }
            updateFade(true);
        }
        if (phase == 2) {
            if (!needsRedraw && !Painter.interrupted) {
                return;
            }
            drawBackground();
            MenuList.drawText(57, 4, 1, 0, 0);
            MenuList.draw(5);
            return;
        }
    }

    /**
     * On/off screen for one of two settings, chosen by editedSetting: 1 edits audioOn and 2
     * edits vibrationOn. Confirm and back both leave for state 8.
     */
    private void runSettingScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, 0, false);
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            MenuList.setItems(-1, yesNoTextIds, yesNoTextIds.length);
            MenuList.setLayout(-1, 5, 0);
            openPanel(MenuList.itemCount);
            // Preselects the row that matches the current value, row 0 for on and row 1 for off.
            // With any other editedSetting value the selection is left as setItems made it.
            switch (editedSetting) {
            case 1:
                if (audioOn) {
                    MenuList.selected = 0;
                } else {
                    MenuList.selected = 1;
                }
                break;
            case 2:
                if (vibrationOn) {
                    MenuList.selected = 0;
                } else {
                    MenuList.selected = 1;
                }
                break;
            }
        }
        if (phase == 1) {
            if (isKeyPressed(3332)) {
                playSoundEffect(21);
            }
            MenuList.handleInput();
            // Switching the first setting on plays sound on channel 0 and switching it off stops
            // channel 0. Switching vibration on runs vibrate(300) as immediate feedback.
            if (isKeyPressed(49184)) {
                if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 34) {
                    switch (editedSetting) {
                    case 1:
                        audioOn = true;
                        playSoundInternal(0, 0);
                        break;
                    case 2:
                        vibrationOn = true;
                        vibrate(300);
                        break;
                    }
                } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 35) {
                    switch (editedSetting) {
                    case 1:
                        stopChannelZero();
                        audioOn = false;
                        break;
                    case 2:
                        vibrationOn = false;
                        break;
                    }
                }
                // Only confirm writes the save; back leaves the settings file untouched.
                playSoundEffect(20);
                writeSaveData(1);
                fadeAction = 4;
                transitionTarget = 8;
            } else if (isKeyPressed(65536)) {
                playSoundEffect(19);
                fadeAction = 4;
                transitionTarget = 8;
            }
            updateFade(true);
        }
        if (phase == 2) {
            if (!needsRedraw && !Painter.interrupted) {
                return;
            }
            drawBackground();
            switch (editedSetting) {
            case 1:
                MenuList.drawText(29, 4, 1, 0, 0);
                break;
            case 2:
                MenuList.drawText(98, 4, 1, 0, 0);
                break;
            }
            MenuList.draw(5);
            return;
        }
    }

    /**
     * Rebuilds the current level. With reset true the level script is run again and timers are
     * reset. With reset false a reusable level is kept and only the player's position is restored.
     */
    private static void restartLevel(boolean reset) {
        if (reset) {
            // handleGameplay phase 0 reads this flag to replay the level sound and clear the
            // typewriter, then clears it.
            levelRestarted = true;
        }
        initPopups();
        releaseSprites();
        resetGameState(false);
        // Any running script is released and dropped before the level is rebuilt, so none carries
        // over.
        if (scriptPlayer != null) {
            scriptPlayer.release();
        }
        scriptPlayer = null;
        applyLayerOffsets();
        // A full reload also happens without reset when canReuseLevel refuses, so the script path
        // covers both cases.
        if (reset || !canReuseLevel()) {
            resetBars();
            runScript(spawnStream);
            sortSprites(0);
            if (player != null) {
                // Player bounds span the whole layout, from (0, 0) to the width and height found
                // in layoutMetrics[2] and layoutMetrics[3].
                Player2.bounds[0] = 0;
                Player2.bounds[1] = 0;
                Player2.bounds[2] = layoutMetrics[2];
                Player2.bounds[3] = layoutMetrics[3];
                refreshCamera(0);
            }
        } else {
            reuseLevel();
            player.restorePosition();
        }
        // timers[2] is only incremented on restarts that keep the level, never on a full
        // reset.
        if (reset) {
            resetTimers();
        } else {
            timers[2]++;
        }
        clearTypewriter();
    }

    /**
     * Sets the values of entries 200 and 201 from parallaxModes for the current level. A mode that
     * isMenuItemActive accepts gives -5 and 50, and mode 1 gives -8 and -5. Otherwise
     * both entries are left unchanged.
     */
    private static void applyLayerOffsets() {
        if (isMenuItemActive(parallaxModes[levelIndex])) {
            setSpriteFrame(200, -5);
            setSpriteFrame(201, 50);
        } else if (parallaxModes[levelIndex] == 1) {
            setSpriteFrame(200, -8);
            setSpriteFrame(201, -5);
        }
    }

    /**
     * List screen whose items lead to other states or open confirmations: 41 restarts the level,
     * 109 starts play through state 4, and 39 exits the application.
     */
    private void runPauseMenu(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, 0, false);
            fadeState = 1;
            elapsedMillis = 0L;
            needsRedraw = true;
            openPanel(MenuList.itemCount);
            MenuList.setItems(3, menuTextIds, 11);
            MenuList.setLayout(3, 6, 0);
            // A first entry with previousState 17 resets the cursor to the top and stops channel 0.
            if (previousState == 17) {
                MenuList.selected = 0;
            }
            if (previousState == 17 && previousState != 14) {
                stopChannelZero();
            }
        }
        // On leave the cursor goes to slot 3 of savedSelection. A pending script also raises
        // regionMovePending.
        if (phase == 3) {
            MenuList.savedSelection[3] = MenuList.selected;
            if (scriptPlayer != null && scriptPlayer.pending) {
                regionMovePending = true;
            }
        }
        // Resume clears the panel answer and deselects, so no row is highlighted until input moves
        // the cursor.
        if (phase == 4) {
            popupChoice = 0;
            MenuList.selected = -1;
        }
        if (phase == 1) {
            if (popupAnswered) {
                popupAnswered = false;
                elapsedMillis = 0L;
                fadeState = 1;
                // Confirming 109 sets transitionType to 2 and transitionTarget to 6 before queueing
                // state 4, and the return skips the rest of the update.
                if (popupLabel == 109 && popupChoice == 1) {
                    transitionType = 2;
                    transitionTarget = 6;
                    queueState(4);
                    return;
                }
                // Confirming 39 stops all sound and ends the application; nothing after it runs.
                if (popupLabel == 39 && popupChoice == 1) {
                    stopAll();
                    GloftSAN2.app.destroyApp(true);
                    return;
                }
                // Confirming 41 rebuilds the level from scratch and then queues state 17.
                if (popupLabel == 41 && popupChoice == 1) {
                    restartLevel(true);
                    transitionTarget = 17;
                    queueState(transitionTarget);
                    return;
                }
            } else {
                if (isKeyPressed(3332)) {
                    playSoundEffect(21);
                }
                // Uses processInput(true) rather than handleInput, unlike the other list screens.
                MenuList.processInput(true);
                if (isKeyPressed(49184)) {
                    playSoundEffect(20);
                    // Ids 107, 79 and 80 jump straight to states 17, 13 and 16. Ids 108, 71 and 84
                    // open confirmations 41, 109 and 39, which are handled in the branch above.
                    if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 107) {
                        fadeAction = 4;
                        transitionTarget = 17;
                    } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 108) {
                        fadeAction = 2;
                        showLabel(41, 0, true);
                    } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 79) {
                        fadeAction = 4;
                        transitionTarget = 13;
                    } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 80) {
                        fadeAction = 4;
                        transitionTarget = 16;
                    } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 71) {
                        fadeAction = 2;
                        showLabel(109, -1, true);
                    } else if ((MenuList.itemIds[MenuList.selected] & 0xfffffff) == 84) {
                        fadeAction = 2;
                        showLabel(39, 0, true);
                    }
                } else if (isKeyPressed(65536)) {
                    playSoundEffect(19);
                    fadeAction = 4;
                    transitionTarget = 17;
                }
                updateFade(true);
            }
        }
        if (phase == 2) {
            needsRedraw = true;
            if (!needsRedraw && !Painter.interrupted) {
                return;
            }
            // sprites[1] is painted first, behind the panel and the list.
            if (sprites[1] != null) {
                sprites[1].paint(Painter.graphics, 0, 0, 0, 0);
            }
            if (popupActive) {
                if (panelHeight != 32 + popupHeight) {
                    offsetPanel(popupHeight);
                }
                drawTextPanel(160, 100, popupHeight, popupChoice == -1 ? -1 : popupChoice == 1 ? 0 : 1, true, displayText);
                return;
            }
            // The list is only painted while nextState is -1; with any other value only the
            // backdrop appears.
            if (nextState == -1) {
                prepareMenu(-100);
                MenuList.draw(6);
                return;
            }
            return;
        }
    }

    /**
     * Scrolling text screen. The formatted text moves up from near the bottom, loops once it has
     * passed, and back leaves for state 8.
     */
    private static void handleCreditsScreen(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(2, -1, false);
            displayText = getString(151);
            displayText = Painter.formatText(displayText, Painter.midlet.getAppProperty("MIDlet-Version"));
            lineLayout = sprites[5].wrapText(displayText, Painter.screenWidth() - 20, 0);
            // creditsY is the y coordinate of the text's top edge; it starts 32 pixels above the
            // bottom of the screen.
            creditsY = Painter.screenHeight() - 32;
            speedLevel = 2;
        }
        if (phase == 4) {
            clearKeys();
            speedLevel = 2;
        }
        if (phase == 1) {
            needsRedraw = true;
            if (isKeyPressed(65536)) {
                playSoundEffect(19);
                resetStars();
                queueState(8);
            } else if (isKeyHeld(2304) || dragging) {
                speedLevel = 4;
            } else {
                speedLevel = 2;
            }
            // One wrapped line takes fontHeight + lineSpacing + 1 pixels.
            int lineHeight = sprites[5].fontHeight + sprites[5].lineSpacing + 1;
            // scroll up until the whole text has passed, then start again from the bottom
            if (creditsY > 240 - lineHeight * lineLayout[0] - 230) {
                creditsY -= speedLevel;
            } else {
                creditsY = Painter.screenHeight() - 32;
            }
        }
        if (phase == 2) {
            drawBackground();
            MenuList.drawHeader(82, 4, 1, 0, 0);
            lineLayout = sprites[5].wrapText(displayText, 300, 0);
            sprites[5].setPalette(0);
            sprites[5].drawWrapped(Painter.graphics, displayText, lineLayout, 160, creditsY, 0, 999, 17);
            // The header is painted a second time, clipped to the top 20 rows, so text scrolling
            // past it stays behind the header. The clip is then restored to the full 320 by 240
            // screen.
            Painter.setClipRect(0, 0, 320, 20);
            drawBackground();
            MenuList.drawHeader(82, 4, 1, 0, 0);
            Painter.setClipRect(0, 0, 320, 240);
            drawFade(Painter.graphics, 0xaaaaaaaa, speedLevel);
            Painter.fillGradient(0, 180, 320, 60, 0xff14445c, 0, 16);
        }
        // Leaving the screen resets the stars, the same as the back key does.
        if (phase == 3) {
            resetStars();
            return;
        }
    }

    /**
     * In-play screen. Phase 1 runs the world update, opens state 12 on the pause key or an
     * interruption, and starts a companion transform on the back key. It also counts scaled time
     * into timers[0] while no script is running.
     */
    private void handleGameplay(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-3, -2, false);
            prepareGameplay();
            transitionType = 3;
            // The level sound restarts only when entered with previousState 4 or after a restart
            // with reset. The restart flag is consumed here, so the replay happens once.
            if (previousState == 4 || levelRestarted) {
                playSoundById(levelIndex);
                clearTypewriter();
            }
            if (levelRestarted) {
                levelRestarted = false;
            }
            continueLevel = levelIndex;
            MenuList.savedSelection[0] = 0;
            drawWorld = true;
            bossActive = false;
            isJumping = false;
            // A bonus survives only when coming back with previousState 12 while one is active with
            // a valid index; every other entry clears it.
            if (previousState != 12 || !bonusActive || bonusIndex == -1) {
                bonusActive = false;
                bonusIndex = -1;
            }
        }
        if (phase == 1) {
            update();
            // Pausing freezes everything through pauseAll before state 12 is queued, and an
            // interruption leads there too.
            if (isKeyPressed(32768) || Painter.interrupted) {
                playSoundEffect(20);
                Painter.pauseAll();
                queueState(12);
            }
            // A transform starts only if the companion exists and is active, is not in state 4,
            // has no unfinished action and may transform, and no speech bubble is open. It also
            // needs the hud animation to exist.
            if (isKeyPressed(65536) && companion != null && companion.isActive() && companion.state != 4 && (companion.action == null || companion.action.finished) && dialog == null && hudAnim != null && companion.canTransform) {
                // Any running action is cancelled first, so the transform begins from state 0 with
                // the alternate mode off. The hud then switches to animation 23.
                if (companion.canTransform) {
                    if (!companion.transforming && companion.transformTarget == null) {
                        if (companion.action != null) {
                            companion.action.cancel();
                            companion.action = null;
                        }
                        companion.transforming = true;
                        companion.transformTarget = null;
                        companion.state = 0;
                        companion.alternateMode = false;
                        hudAnim.setAnimation(23, 1);
                    }
                } else if (companion.action == null && !companion.transforming) {
                    companion.alternateMode = !companion.alternateMode;
                    companion.lockedTarget = null;
                    if (companion.alternateMode) {
                        hudAnim.setAnimation(27, 1);
                    } else {
                        hudAnim.setAnimation(22, 1);
                    }
                }
            }
            // Time is only added while no scriptPlayer object exists; Painter.scaled converts
            // frameDelta with factor 100.
            if (scriptPlayer == null) {
                timers[0] += Painter.scaled(Painter.frameDelta, 100);
            }
        }
        if (phase == 2) {
            render();
            drawHud();
        }
    }

    /**
     * Resets the panel slide and picks tierIndex from level thresholds. It also creates the
     * two translucent overlay images the first time.
     */
    private static void initPanelState() {
        panelReveal = 0;
        panelMode = 0;
        panelHeight = 60;
        tierIndex = 0;
        // Thresholds come from levelTiers[1][0] and levelTiers[2][0]. For example, with 5 and 10,
        // levels 0 to 4 give tier 0, levels 5 to 9 give tier 1, and 10 and above give tier 2.
        if (levelIndex >= levelTiers[2][0]) {
            tierIndex = 2;
        } else if (levelIndex >= levelTiers[1][0]) {
            tierIndex = 1;
        }
        boardView = gridView;
        // Both images are built together when either is missing, so they always exist as a pair
        // afterwards.
        if (backgroundImage == null || bottomBarImage == null) {
            int[] pixels = new int[4800];
            for (int idx = 0; idx < pixels.length; idx++) {
                pixels[idx] = 637534207;
            }
            // 4800 equals 240 * 20, one value per pixel of the larger image. The 6-row bar uses
            // only the first 240 * 6 entries, and alpha processing is enabled for both.
            backgroundImage = Image.createRGBImage(pixels, 240, 20, true);
            bottomBarImage = Image.createRGBImage(pixels, 240, 6, true);
        }
    }

    /**
     * Panel with room for lines rows of 20 pixels, in slide mode 0, which drawTextPanel does not
     * draw.
     */
    private void openPanel(int lines) {
        startPanelSlide(lines, 0);
    }

    /**
     * Height is 60 plus 20 per line, so 5 lines give 160 pixels. The reveal counter starts again
     * at 0.
     */
    private static void startPanelSlide(int lines, int mode) {
        panelHeight = 60 + 20 * lines;
        panelMode = mode;
        panelReveal = 0;
    }

    /**
     * Starts the opening animation: mode 2 makes drawTextPanel reveal the panel over several
     * frames.
     */
    private void offsetPanel(int extra) {
        startOffsetSlide(extra, 2);
    }

    /**
     * Height is 32 plus the extra value; it is compared against the same sum by the callers to
     * avoid restarting.
     */
    private static void startOffsetSlide(int extra, int mode) {
        panelHeight = 32 + extra;
        panelMode = mode;
        panelReveal = 0;
    }

    /**
     * Paints the yes/no text panel and returns true only once it is fully open. The panel body's
     * size comes from bodyHeight, the cursor icon comes from selectedOption, and the text is
     * panelText, centred inside.
     */
    private static boolean drawTextPanel(int centerX, int centerY, int bodyHeight, int selectedOption, boolean showIcon, String panelText) {
        // half is the number of middle rows on each side of the centre line; a bodyHeight of 40
        // gives 20.
        int half = bodyHeight / 1 / 2;
        // Some confirmations sit higher: actions 41, 109 and 39 move up 26 pixels when currentState
        // is 12, and otherwise actions 39 and 42 move up 20.
        if (currentState == 12) {
            if (popupLabel == 41 || popupLabel == 109 || popupLabel == 39) {
                centerY -= 26;
                centerX += 0;
            }
        } else {
            if (popupLabel == 39 || popupLabel == 42) {
                centerX += 0;
                centerY -= 20;
            }
            if (popupLabel == 100) {
                centerX += 0;
                centerY += 0;
            }
        }
        switch (panelMode) {
        case 2:
            // panel still opening: grow it a few rows per frame
            int offset = (half - panelReveal) * 1;
            sprites[10].drawFrame(Painter.graphics, 6, 0, centerX, centerY + offset, 0);
            if (offset > 0) {
                sprites[10].drawFrame(Painter.graphics, 8, 0, centerX, centerY + 16 + offset, 0);
            }
            sprites[10].drawFrame(Painter.graphics, 7, 0, centerX, centerY + panelHeight - 16 - offset, 0);
            for (int j = 0; j < panelReveal; j++) {
                sprites[10].drawFrame(Painter.graphics, 8, 0, centerX, centerY + 16 + (half - j) * 1, 0);
                if (j != 0) {
                    sprites[10].drawFrame(Painter.graphics, 8, 0, centerX, centerY + 16 + (half + j) * 1, 0);
                }
            }

            // Four rows are revealed per call. With half 20 the counter reads 4, 8, 12, 16 and 20,
            // so the fifth painted frame switches to mode 3.
            panelReveal += 4;
            if (panelReveal >= half) {
                panelMode = 3;
            }
            return false;

        // Modes 0 and 1 draw nothing and report the panel as not ready.
        default:
            return false;

        // Fully open: caps, all middle rows, the two side frames, the optional cursor, the text
        // and both option labels are drawn.
        case 3:
        case 4:
            if (focusCursor != null) {
                focusCursor.update(Painter.frameDelta);
            }
            sprites[10].drawFrame(Painter.graphics, 6, 0, centerX, centerY - 0, 0);
            if (popupLabel == 28 || popupLabel == 39 || popupLabel == 109 || popupLabel == 41) {
                sprites[10].drawFrame(Painter.graphics, 7, 0, centerX, centerY + panelHeight - 16 + 0, 0);
            } else if (popupLabel == 42) {
                sprites[10].drawFrame(Painter.graphics, 7, 0, centerX, centerY + panelHeight - 16 + 0, 0);
            } else if (popupLabel == 100) {
                sprites[10].drawFrame(Painter.graphics, 7, 0, centerX, centerY + panelHeight - 16 + 0, 0);
            } else {
                sprites[10].drawFrame(Painter.graphics, 7, 0, centerX, centerY + panelHeight - 16, 0);
            }
            for (int k = 0; k < half; k++) {
                sprites[10].drawFrame(Painter.graphics, 8, 0, centerX, centerY + 16 + (half - k) * 1, 0);
                if (k != 0) {
                    sprites[10].drawFrame(Painter.graphics, 8, 0, centerX, centerY + 16 + (half + k) * 1, 0);
                }
            }

            sprites[10].drawFrame(Painter.graphics, 8, 0, centerX, centerY + 16, 0);
            // An odd bodyHeight needs one extra row that the two halves do not cover; for 41, half
            // is 20 and row 40 is added.
            if (bodyHeight % 2 > 0) {
                sprites[10].drawFrame(Painter.graphics, 8, 0, centerX, centerY + 16 + 2 * half * 1 + 0, 0);
            }

            // Side frames come from bonusTable[stageIndex]: the first is drawn at x = 8 and all
            // later ones at x = 312.
            for (int l = 0; l < bonusTable[stageIndex].length; l++) {
                sprites[10].drawFrame(Painter.graphics, bonusTable[stageIndex][l], 0, l == 0 ? 8 : 312, 160, 0);
            }

            // The cursor marks option 0 on the left and option 1 on the right, and is skipped when
            // no option is chosen or showIcon is false.
            if (selectedOption != -1 && showIcon) {
                if (InputState.animateCursor) {
                    // The animated cursor is created once and reused. Its animation is replaced
                    // whenever it finishes or no longer matches bonusTable[secondaryThemeIndex]
                    // for the chosen option.
                    if (focusCursor == null) {
                        focusCursor = new Sprite(sprites[10], 0, 0);
                        focusCursor.setAnimation(selectedOption != 0 ? 3 : 5, -1);
                    }
                    focusCursor.setPosition(selectedOption == 0 ? -40 : 360, 160);
                    focusCursor.draw();
                    if (focusCursor.isAnimationDone() || focusCursor.animation != bonusTable[secondaryThemeIndex][selectedOption]) {
                        focusCursor.setAnimation(bonusTable[secondaryThemeIndex][selectedOption], -1);
                    }
                } else if (menu.isReady()) {
                    sprites[10].drawFrame(Painter.graphics, bonusTable[secondaryThemeIndex][selectedOption], 0, selectedOption != 0 ? 360 : -40, 160, 0);
                }
            }

            sprites[6].setPalette(0);
            // The offsets come from wrapping panelText, the string they are used to draw.
            lineLayout = sprites[6].wrapText(panelText, 184, 0);
            sprites[6].drawWrapped(Painter.graphics, panelText, lineLayout, 160, centerY + (panelHeight >> 1), 0, 100, 3);
            // The chosen label gets palette 4: the left label when popupChoice is 1, the right
            // label when popupChoice is 0, and neither when it is -1.
            sprites[6].setPalette(popupChoice != 1 ? 0 : 4);
            sprites[6].drawString(Painter.graphics, getString(6), 53, 172, 6);
            sprites[6].setPalette(popupChoice != 0 ? 0 : 4);
            sprites[6].drawString(Painter.graphics, getString(7), 267, 172, 10);
            // Stays in mode 4 after the first full draw, so later frames keep taking the fully
            // open branch.
            panelMode = 4;
            return true;
        }
    }

    /**
     * Tests bit 512 of the millisecond clock, so the result flips every 512 ms and is true for
     * half of each 1024 ms cycle.
     */
    private static boolean isBlinkOn() {
        if ((System.currentTimeMillis() & 512L) != 0L) {
            return true;
        }
        return false;
    }


}
