/*
 * Drives the game's menu, dialog and preview screens, and keeps nearly all shared game state in
 * static fields. Each run*Screen method is called with a phase n. Phase 0 sets the screen up:
 * setMode, resetting coinsCollected and elapsed, filling the ModeSwitcher items and sizing the
 * slide-in. Phase 1 handles input once per frame and ends with updateFade. Phase 2 draws, and
 * usually returns early unless needRedraw or ItemDisplay.forceRedraw is set; phases 3 and 4 save
 * cursors, release buffers or reset choices. A menu asks for the next screen by setting coinCount
 * and inputKey, or jumps at once with queueState. drawDialog shares menuHeight, animPhase and
 * dialogTimer with the beginMenuSlide and beginMessageSlide helpers, which must run first so the
 * frame opens from the right height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameWorld draws through ItemDisplay's screen, setClip and frameTicks. Because the fields are
 * static, every screen and helper here reads and writes one shared set of values, so changing how
 * one screen uses a field can affect the others.
 */
public final class GameWorld extends ItemDisplay {
    static PlayerCharacter player;
  public static Entity cursor;
  public static BotUnit building;
  public static Dialog activeDialog;
  public static Entity nearbyActor;
  public static int levelId;
  public static int gameMode;
  public static int cursorMode;
  public static boolean flagLoaded;
  public static int lastAction = 0;
  public static int frame;
  /**
   * Next-state value handed over together with coinCount. The menus below set 17, 14, 13, 12, 8 or
   * 6 here, and runTitleScreen copies level into it when backing out.
   */
  public static int inputKey;
  public static int frameCounter2;
  public static boolean inputReady;
  /**
   * Menus set this to 4 when they pick the next state through inputKey, and to 2 when they open a
   * confirmation through showLabel instead. runTitleScreen sets 4 and then overwrites it with 0 on
   * its queueState path.
   */
  public static int coinCount;
  /**
   * Chosen in runDifficultyScreen: 1 for item 29, 2 for item 98. runOptionsScreen and
   * runModeScreen read it to decide which on/off flag they edit and which heading, 29 or 98, they
   * draw.
   */
  public static int mode2;
  public static int level;
  /**
   * Item ids for the level-select menu. runLevelSelect matches the cursor item against them in
   * hex: 107 is 0x6B, 108 is 0x6C, 79 is 0x4F, 80 is 0x50, 71 is 0x47 and 84 is 0x54.
   */
  public static final int[] keyCodes = { 107, 108, 79, 80, 71, 84 };
  /**
   * The two entries of the on/off menus. 34 (0x22) sits at cursor 0 and turns the selected setting
   * on; 35 (0x23) sits at cursor 1 and turns it off. That is why phase 0 of those screens puts the
   * cursor at 0 when the flag is already true.
   */
  public static final int[] menuItemsOptions = { 34, 35 };
  /**
   * Title menu item ids. runTitleScreen removes 60 from the list while allStagesDone is false, so
   * that menu shows only two entries until then.
   */
  public static final int[] helpIds = { 58, 59, 60 };
  public static final int[] keyCodes2;
  public static boolean choiceFlag;
  public static boolean exitRequested;
  /**
   * Compared with the label ids passed to showLabel (28, 39, 41, 109) when a confirmation answer
   * arrives. drawDialog also uses it to nudge the frame position for those dialogs.
   */
  public static int frameDelay;
  /**
   * In the confirmation dialogs this selects the highlighted answer: 1 highlights the left one
   * (index 0, label 6), 0 the right one (index 1, label 7), and -1 none. The answer handlers act
   * only when it is 1.
   */
  public static int lives;
  public static boolean musicPlaying;
  public static int phaseC;
  public static boolean dialogOpen;
  public static int cheatIndexB;
  public static int cursorX;
  public static boolean goldenMode;
  public static int animCounter;
  public static boolean pressedFlag;
  /**
   * Rows of level indices. resetLayout compares currentLevel with the first entry of rows 1 and 2.
   * findUnlockedLevel and countUnlocked use each entry as an index into unlockedFlags, so every
   * entry must lie within that array.
   */
  public static final int[][] levelThresholds;
  /**
   * Height in pixels of the current menu or message frame, set by the slide helpers. drawDialog
   * uses it to place the bottom edge and the body text.
   */
  public static int menuHeight;
  public static int animPhase;
  public static int dialogTimer;
  public static int edgeLeft;
  public static int cornerIndex;
  public static int selectIndex;
  /**
   * Frame ids in sprites[10]. The row picked by cornerIndex is drawn as the dialog corners; the
   * row picked by selectIndex supplies the highlight frame for answer 0 or 1.
   */
  public static int[][] cornerMap;
  static int mode;
  static int phaseB;
  static int fadeLevel;
  /**
   * Off-screen 640x360 buffer (with gfx as its Graphics) that exists only between phase 0 and
   * phase 3 of runPreviewScreen. Phase 2 assumes both are non-null.
   */
  static Image hudImage;
  static Graphics gfx;
  static int lastStage;
  static int lastRow;
  public static boolean[] unlockedFlags;
  static int menuState;
  public static int flag;
  public static Animation[] sprites;
  public static Sprite bodyAnim;
  public static String appVersion;
  public static int coinsCollected;
  public static long elapsed;
  public static short[] textWidths;
  public static boolean needRedraw;
  public static int stateTimer;
  public static int currentLevel;
  public static int menuCursorSave;
  public static boolean allStagesDone;
  public static int[] defaultStats;
  private static byte[] saveData2;
  /**
   * Indexed by currentLevel; applyDifficulty checks the entry found there.
   */
  public static final int[] jumpTable;
  public static int clipX;
  static int bonusA;
  static int bonusB;
  static int comboCount;
  static int slotF;
  public static int lifeCount;
  public static int coins2;
  public static int energy;
  static int cooldown;
  static int creditsEnd;
  public static TrackPlayer audioPlayer;
  public static int coins;
  static Sprite anim;
  static int pauseTimer;
  static int busyCount;
  static int loadingFlag;
  /**
   * timers[0] grows each game frame while no audioPlayer exists. timers[2] counts resets that keep
   * the saved game, and clearTimers runs when a reset starts over.
   */
  static int[] timers;
  static int enemyCount;
  public static int enemyIndex;
  public static int enemyOriginX;
  public static int enemyOriginY;
  static int bossPhase;
  public static boolean fading;
  public static TouchInputHandler audio;
  public static boolean introDone;
  public static int iconType;
  public static boolean buttonA;
  public static boolean bonusShown;
  public static boolean buttonD;
  public static boolean buttonF;

  /**
   * Title menu. Phase 1 reacts to three key masks through isKeyHeld: 3332 only plays effect 21
   * before moveCursorDefault moves the cursor, 49184 stores the cursor and leaves, and 65536 backs
   * out to the state held in level.
   */
  private void runTitleScreen(final int n) throws Exception {
      if (n == 0) {
          setMode(2, 0, false);
          GameWorld.coinsCollected = 1;
          GameWorld.elapsed = 0L;
          GameWorld.needRedraw = true;
          ModeSwitcher.setItems(-1, GameWorld.helpIds, GameWorld.helpIds.length);
          ModeSwitcher.enterEntry(-1, 5, 0);
          // Restores the position stored in menuCursorSave when an item was last picked from this
          // menu.
          ModeSwitcher.cursor = GameWorld.menuCursorSave;
          if (!GameWorld.allStagesDone) {
              ModeSwitcher.removeItem(60, false);
          }
          // The slide height comes from itemCount after the removal: 3 items give menuHeight 60 +
          // 3 * 20 = 120, and 2 items give 100.
          this.beginMenuSlide(ModeSwitcher.itemCount);
      }
      if (n == 1) {
          if (this.isKeyHeld(3332)) {
              playEffect(21);
          }
          ModeSwitcher.moveCursorDefault();
          if (this.isKeyHeld(49184)) {
              GameWorld.menuCursorSave = ModeSwitcher.cursor;
              playEffect(20);
              // Two outcomes. When level is 8, the menu returns to state 8 through coinCount 4 and
              // inputKey 8. Otherwise coinCount is cleared, level becomes 11, and state 4 is
              // queued directly with frame 1 and inputKey 17. Either way, save section 1 is
              // written afterwards.
              GameWorld.coinCount = 4;
              if (GameWorld.level == 8) {
                  GameWorld.inputKey = 8;
              }
              else {
                  GameWorld.coinCount = 0;
                  GameWorld.inputKey = 17;
                  GameWorld.frame = 1;
                  GameWorld.level = 11;
                  this.queueState(4);
              }
              this.writeSaveSection(1);
          }
          else if (this.isKeyHeld(65536)) {
              playEffect(19);
              GameWorld.coinCount = 4;
              // Backing out reuses level as the target state, so level holds the state id this
              // menu returns to.
              GameWorld.inputKey = GameWorld.level;
          }
          this.updateFade(true);
      }
      if (n == 2) {
          // Skips the whole repaint unless phase 0 set needRedraw or ItemDisplay.forceRedraw asks
          // for one.
          if (!GameWorld.needRedraw && !ItemDisplay.forceRedraw) {
              return;
          }
          this.setupBackground();
          ModeSwitcher.drawTextById(57, 4, 1, 0, 0);
          ModeSwitcher.layoutTable(5);
      }
  }
  
  /**
   * On/off screen for the setting chosen in mode2. For mode2 1 it edits fading and starts or stops
   * a sound with it; for mode2 2 it edits dialogOpen and plays sound 300 when turned on. Leaving
   * by either key returns to state 8, and picking a value also writes save section 1.
   */
  private void runOptionsScreen(final int n) throws Exception {
      if (n == 0) {
          this.setMode(2, 0, false);
          GameWorld.coinsCollected = 1;
          GameWorld.elapsed = 0L;
          GameWorld.needRedraw = true;
          ModeSwitcher.setItems(-1, GameWorld.menuItemsOptions, GameWorld.menuItemsOptions.length);
          ModeSwitcher.enterEntry(-1, 5, 0);
          this.beginMenuSlide(ModeSwitcher.itemCount);
          // Places the cursor on the current value: item 34 at index 0 when the flag is true, item
          // 35 at index 1 when false. Any other mode2 leaves the cursor where enterEntry put it.
          switch (GameWorld.mode2) {
              case 1: {
                  if (GameWorld.fading) {
                      ModeSwitcher.cursor = 0;
                  }
                  else {
                      ModeSwitcher.cursor = 1;
                  }
                  break;
              }
              case 2: {
                  if (GameWorld.dialogOpen) {
                      ModeSwitcher.cursor = 0;
                  }
                  else {
                      ModeSwitcher.cursor = 1;
                      break;
                  }
                  break;
              }
          }
      }
      if (n == 1) {
          if (this.isKeyHeld(3332)) {
              playEffect(21);
          }
          ModeSwitcher.moveCursorDefault();
          if (this.isKeyHeld(49184)) {
              // Masking with 0xFFFFFFF keeps the low 28 bits of the item word as the id, so
              // whatever the top four bits carry does not affect the match.
              if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x22) {
                  switch (GameWorld.mode2) {
                      case 1: {
                          GameWorld.fading = true;
                          // Turning setting 1 on also calls requestSound(0, 0), and turning it off
                          // calls stopFirstSound before clearing the flag, so the flag and the
                          // sound change together.
                          GameWorld.requestSound(0, 0);
                          break;
                      }
                      case 2: {
                          GameWorld.dialogOpen = true;
                          GameWorld.playSound(300);
                          break;
                      }
                  }
              }
              else if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x23) {
                  switch (GameWorld.mode2) {
                      case 1: {
                          GameWorld.stopFirstSound();
                          GameWorld.fading = false;
                          break;
                      }
                      case 2: {
                          GameWorld.dialogOpen = false;
                          break;
                      }
                  }
              }
              // The effect, save and state change run for every pick, even when the item matched
              // neither id or mode2 was neither 1 nor 2.
              playEffect(20);
              this.writeSaveSection(1);
              GameWorld.coinCount = 4;
              GameWorld.inputKey = 8;
          }
          else if (this.isKeyHeld(65536)) {
              playEffect(19);
              GameWorld.coinCount = 4;
              GameWorld.inputKey = 8;
          }
          this.updateFade(true);
      }
      if (n == 2) {
          if (!GameWorld.needRedraw && !ItemDisplay.forceRedraw) {
              return;
          }
          this.setupBackground();
          // The heading is the same text id that chose this mode in runDifficultyScreen: 29 for
          // mode2 1, 98 for mode2 2. Other values draw no heading.
          switch (GameWorld.mode2) {
              case 1: {
                  ModeSwitcher.drawTextById(29, 4, 1, 0, 0);
                  break;
              }
              case 2: {
                  ModeSwitcher.drawTextById(98, 4, 1, 0, 0);
                  break;
              }
          }
          ModeSwitcher.layoutTable(5);
      }
  }
  
    /**
     * Tears down the running level and builds it again. With b true, the level starts from the
     * script in saveData2 and golden mode is switched on. With b false, a saved game is loaded
     * when hasSaveData reports one; otherwise the script path is used as well.
     */
    private static void resetLevel(final boolean b) {
        if (b) {
            GameWorld.goldenMode = true;
        }
        // The old level's selection, entities, music and audio player are released first, and
        // audioPlayer is set to null even when it already was.
        clearSelection();
        releaseEntities();
        setMusicEnabled(false);
        if (GameWorld.audioPlayer != null) {
            GameWorld.audioPlayer.deactivate();
        }
        GameWorld.audioPlayer = null;
        applyDifficulty();
        if (b || !hasSaveData()) {
            allocSaveBuffer();
            // The buffer is allocated before parseScript reads saveData2, and entities are sorted
            // from index 0 only after parsing has added them.
            parseScript(saveData2);
            sortEntitiesFrom(0);
            // The camera reset and loadLevel(0) run only when the script produced a player. The
            // bounds start at (0, 0) and take their far corner from defaultStats[2] and
            // defaultStats[3].
            if (GameWorld.player != null) {
                PlayerCharacter.cameraBounds[0] = 0;
                PlayerCharacter.cameraBounds[1] = 0;
                PlayerCharacter.cameraBounds[2] = GameWorld.defaultStats[2];
                PlayerCharacter.cameraBounds[3] = GameWorld.defaultStats[3];
                loadLevel(0);
            }
        }
        else {
            loadGame();
            // This path calls restoreWeapon on player without a null check, so loadGame has to
            // leave a player in place.
            GameWorld.player.restoreWeapon();
        }
        // A fresh start clears all timers; a reload keeps them and adds one to timers[2].
        if (b) {
            clearTimers();
        }
        else {
            final int[] timers = GameWorld.timers;
            final int n = 2;
            ++timers[n];
        }
        clearTypewriter();
    }
  
    /**
     * Sets stat 200 to -5 and stat 201 to 50 when the jumpTable entry for currentLevel is special
     * by isSpecialLevel or equals 1. Both branches apply the same pair, and any other level leaves
     * both stats unchanged.
     */
    private static void applyDifficulty() {
        if (isSpecialLevel(GameWorld.jumpTable[GameWorld.currentLevel])) {
            setStatValue(200, -5);
            setStatValue(201, 50);
        }
        else if (GameWorld.jumpTable[GameWorld.currentLevel] == 1) {
            setStatValue(200, -5);
            setStatValue(201, 50);
        }
    }
    
    /**
     * Level-select menu with its own confirmation dialog. Phase 1 either answers a pending
     * confirmation (exitRequested) or reads menu input. Phase 3 saves the cursor into
     * savedCursors[3], and phase 4 clears the answer and the cursor.
     */
    private void runLevelSelect(final int n) throws Exception {
        if (n == 0) {
            this.setMode(2, 0, false);
            GameWorld.coinsCollected = 1;
            GameWorld.elapsed = 0L;
            GameWorld.needRedraw = true;
            this.beginMenuSlide(ModeSwitcher.itemCount);
            // Uses menu slot 3, the same slot whose cursor phase 3 saves.
            ModeSwitcher.setItems(3, GameWorld.keyCodes, 11);
            ModeSwitcher.enterEntry(3, 6, 0);
            if (GameWorld.levelId == 17) {
                ModeSwitcher.cursor = 0;
            }
            if (GameWorld.levelId == 17 && GameWorld.levelId != 14) {
                GameWorld.stopFirstSound();
            }
        }
        if (n == 3) {
            ModeSwitcher.savedCursors[3] = ModeSwitcher.cursor;
            // A pending pause on the audio player at this point is recorded in buttonF.
            if (GameWorld.audioPlayer != null && GameWorld.audioPlayer.pendingPause) {
                GameWorld.buttonF = true;
            }
        }
        if (n == 4) {
            // lives 0 makes drawDialog highlight the right-hand answer, and cursor -1 leaves no
            // menu item selected.
            GameWorld.lives = 0;
            ModeSwitcher.cursor = -1;
        }
        if (n == 1) {
            // A confirmation answer has an effect only when the left answer is chosen (lives 1),
            // and frameDelay tells which question was asked. 109 queues state 4 with frame 2 and
            // inputKey 6; 39 stops sounds and ends the MIDlet through destroyApp(true); 41
            // restarts the level with resetLevel(true) and queues state 17. Any other answer only
            // clears the request and resets elapsed and coinsCollected.
            if (GameWorld.exitRequested) {
                GameWorld.exitRequested = false;
                GameWorld.elapsed = 0L;
                GameWorld.coinsCollected = 1;
                if (GameWorld.frameDelay == 109 && GameWorld.lives == 1) {
                    GameWorld.frame = 2;
                    GameWorld.inputKey = 6;
                    this.queueState(4);
                }
                else if (GameWorld.frameDelay == 39 && GameWorld.lives == 1) {
                    GameWorld.stopAllSounds();
                    GloftSAN2.instance.destroyApp(true);
                }
                else if (GameWorld.frameDelay == 41 && GameWorld.lives == 1) {
                    resetLevel(true);
                    // inputKey is set to 17 in the same expression that queues state 17.
                    this.queueState(GameWorld.inputKey = 17);
                }
            }
            else {
                if (this.isKeyHeld(3332)) {
                    playEffect(21);
                }
                ModeSwitcher.moveCursor(true);
                if (this.isKeyHeld(49184)) {
                    playEffect(20);
                    // Each id from keyCodes leads to one outcome. 0x6B goes to state 17, 0x4F to
                    // 13 and 0x50 to 16. 0x6C, 0x47 and 0x54 open confirmations 41, 109 and 39,
                    // whose answers are handled in the exitRequested branch.
                    if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x6B) {
                        GameWorld.coinCount = 4;
                        GameWorld.inputKey = 17;
                    }
                    else if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x6C) {
                        GameWorld.coinCount = 2;
                        showLabel(41, 0, true);
                    }
                    else if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x4F) {
                        GameWorld.coinCount = 4;
                        GameWorld.inputKey = 13;
                    }
                    else if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x50) {
                        GameWorld.coinCount = 4;
                        GameWorld.inputKey = 16;
                    }
                    else if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x47) {
                        GameWorld.coinCount = 2;
                        showLabel(109, -1, true);
                    }
                    else if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x54) {
                        GameWorld.coinCount = 2;
                        showLabel(39, 0, true);
                    }
                }
                else if (this.isKeyHeld(65536)) {
                    playEffect(19);
                    GameWorld.coinCount = 4;
                    GameWorld.inputKey = 17;
                }
                this.updateFade(true);
            }
        }
        if (n == 2) {
            // needRedraw is set just before the check below, so this screen repaints on every
            // frame.
            GameWorld.needRedraw = true;
        }
        if (n == 2) {
            if (!GameWorld.needRedraw && !ItemDisplay.forceRedraw) {
                return;
            }
            if (GameWorld.sprites[1] != null) {
                GameWorld.sprites[1].draw(ItemDisplay.screen, 0, 0, 0, 0);
            }
            // While a confirmation is open, the dialog is drawn over the background and the menu
            // is skipped. If menuHeight no longer equals 48 + phaseC, the message slide restarts
            // so the frame opens to the new height.
            if (GameWorld.choiceFlag) {
                if (GameWorld.menuHeight != 48 + GameWorld.phaseC) {
                    this.beginMessageSlide(GameWorld.phaseC);
                }
                // The highlight index maps lives -1 to none, 1 to the left answer and anything
                // else to the right one; appVersion is passed as the body text.
                drawDialog(320, 100, GameWorld.phaseC, (GameWorld.lives == -1) ? -1 : ((GameWorld.lives == 1) ? 0 : 1), true, GameWorld.appVersion);
                return;
            }
            // The menu table is drawn only while cursorMode is -1.
            if (GameWorld.cursorMode == -1) {
                drawMenuLayer(-100);
                ModeSwitcher.layoutTable(6);
            }
        }
    }

  /**
   * Scrolling text screen built from label 151, with the MIDlet-Version property filled in through
   * formatText. Phase 1 moves the text up by animCounter pixels each frame: 8 while key mask 2304
   * or pressedFlag is held, 4 otherwise. Key 65536 leaves to state 8 after resetting particles.
   */
  private static void runVersionScreen(int n) throws Exception {
	  if (n == 0) {
	      setMode(2, -1, false);
	      GameWorld.appVersion = getLabel(151);
	      GameWorld.appVersion = ItemDisplay.formatText(GameWorld.appVersion, ItemDisplay.midlet.getAppProperty("MIDlet-Version"));
	      // textWidths[0] is multiplied by the line pitch in phase 1 to get the scroll limit.
	      GameWorld.textWidths = GameWorld.sprites[5].layoutText(GameWorld.appVersion, ItemDisplay.screenWidth() - 20, 0);
	      GameWorld.frameCounter2 = ItemDisplay.screenHeight() - 32;
	      GameWorld.animCounter = 4;
	  }
	  if (n == 4) {
	      clearKeyState();
	      GameWorld.animCounter = 4;
	  }
	  if (n == 1) {
	      GameWorld.needRedraw = true;
	      if (isKeyHeld(65536)) {
	          playEffect(19);
	          resetParticles();
	          queueState(8);
	      }
	      else if (wasKeyHeld(2304) || GameWorld.pressedFlag) {
	          GameWorld.animCounter = 8;
	      }
	      else {
	          GameWorld.animCounter = 4;
	      }
	      // Pitch of one text line: spacing plus height plus one pixel.
	      final int n2 = GameWorld.sprites[5].lineSpacing + GameWorld.sprites[5].lineHeight + 1;
	      // The text keeps scrolling while its top is above the limit 360 - pitch * textWidths[0]
	      // - 230, then jumps back to screenHeight - 32. With a pitch of 20 and textWidths[0] of
	      // 10, the limit is 360 - 200 - 230 = -70, so the text restarts once its top reaches -70
	      // or less.
	      if (GameWorld.frameCounter2 > 360 - n2 * GameWorld.textWidths[0] - 230) {
	          GameWorld.frameCounter2 -= GameWorld.animCounter;
	      }
	      else {
	          GameWorld.frameCounter2 = ItemDisplay.screenHeight() - 32;
	      }
	  }
	  if (n == 2) {
	      setupBackground();
	      ModeSwitcher.drawTextUpper(82, 4, 1, 0, 0);
	      // Drawing lays the text out again at 620 pixels wide, and phase 1 reads the textWidths
	      // produced here.
	      GameWorld.textWidths = GameWorld.sprites[5].layoutText(GameWorld.appVersion, 620, 0);
	      GameWorld.sprites[5].setTextStyle(0);
	      GameWorld.sprites[5].drawText(ItemDisplay.screen, GameWorld.appVersion, GameWorld.textWidths, 320, GameWorld.frameCounter2, 0, 999, 17);
	      // The background and heading are drawn a second time with the clip limited to the top 70
	      // rows, covering text that has scrolled under the heading. The clip is then restored to
	      // the full 640x360.
	      ItemDisplay.setClip(0, 0, 640, 70);
	      setupBackground();
	      ModeSwitcher.drawTextUpper(82, 4, 1, 0, 0);
	      ItemDisplay.setClip(0, 0, 640, 360);
	      // The rain is drawn with the current scroll speed, and fillRectAlpha covers the band
	      // from row 270 down to the bottom.
	      drawRain(ItemDisplay.screen, 0xAAAAAAAA, GameWorld.animCounter);
	      ItemDisplay.fillRectAlpha(0, 270, 640, 90, -15448996, 0, 16);
	  }
	  if (n == 3) {
	      resetParticles();
	  }
}
  
  /**
   * In-game screen. Phase 0 starts the level music when levelId is 4 or golden mode is on, then
   * clears golden mode so it applies to one entry only. Phase 1 runs the menu update, opens state
   * 12 on key 32768 or a forced redraw, and handles the building unit's key action. Phase 2 draws
   * the world and then the overlay UI.
   */
  private void runGameScreen(int n) throws Exception {
      if (n == 0) {
          this.setMode(-3, -2, false);
          initScoreEffects();
          GameWorld.frame = 3;
          if (GameWorld.levelId == 4 || GameWorld.goldenMode) {
              playSoundByTable(GameWorld.currentLevel);
              clearTypewriter();
          }
          if ( GameWorld.goldenMode) {
             GameWorld.goldenMode = false;
          }
          // lastStage records the level this screen was entered with, and the HUD flags are reset
          // so each entry starts with buttonD set and no icon.
          GameWorld.lastStage = GameWorld.currentLevel;
          ModeSwitcher.savedCursors[0] = 0;
          
          GameWorld.buttonD = true;
          GameWorld.introDone = false;
          GameWorld.buttonA = false;
          GameWorld.bonusShown = false;
          GameWorld.iconType = -1;
      }
      if (n == 1) {
          this.updateMenu();
          if (this.isKeyHeld(32768) || ItemDisplay.forceRedraw) {
             playEffect(20);
              ItemDisplay.resetCamera();
              this.queueState(12);
          }
          // The key action needs all of these: the building unit is active, is not of type 4, and
          // has no track or a repeating one; no dialog is open; anim exists; and the unit has
          // requested an attack.
          if (this.isKeyHeld(65536) && GameWorld.building != null && GameWorld.building.isActive() && ((Entity) GameWorld.building).type != 4 && (GameWorld.building.activeTrack == null || GameWorld.building.activeTrack.repeat) && GameWorld.activeDialog == null && GameWorld.anim != null && GameWorld.building.attackRequested) {
              if (GameWorld.building.attackRequested) {
                  // A sortie starts only when the unit is not already on one and nothing is
                  // pending. Any active track is deactivated before it is dropped, then the unit
                  // becomes type 0, stops wandering, and anim switches to animation 23.
                  if (!GameWorld.building.sortie && GameWorld.building.pendingEntity == null) {
                      if (GameWorld.building.activeTrack != null) {
                          GameWorld.building.activeTrack.deactivate();
                          GameWorld.building.activeTrack = null;
                      }
                      GameWorld.building.sortie = true;
                      GameWorld.building.pendingEntity = null;
                      ((Entity) GameWorld.building).type = 0;
                      GameWorld.building.wandering = false;
                      GameWorld.anim.setAnimation(23, 1);
                  }
              }
              else if (GameWorld.building.activeTrack == null && !GameWorld.building.sortie) {
                  GameWorld.building.wandering = !GameWorld.building.wandering;
                  GameWorld.building.chaseTarget = null;
                  if (GameWorld.building.wandering) {
                      GameWorld.anim.setAnimation(27, 1);
                  }
                  else {
                      GameWorld.anim.setAnimation(22, 1);
                  }
              }
          }
          // Without an audio player, timers[0] gains ItemDisplay.randomInt(ItemDisplay.frameTicks,
          // 100) each frame.
          if (GameWorld.audioPlayer == null) {
              GameWorld.timers[0] += ItemDisplay.randomInt(ItemDisplay.frameTicks, 100);
          }
      }
      if (n == 2) {
          this.drawGame();
          this.drawOverlayUi();
      }
  }

    /**
     * Resets the slide state to a closed frame of height 60. It sets edgeLeft from currentLevel,
     * checking the higher threshold first: if rows 2 and 1 start at 10 and 5, level 12 gives 2,
     * level 7 gives 1 and level 3 gives 0. mode is set equal to phaseB, so the next
     * runPreviewScreen draw rebuilds its off-screen buffer.
     */
    private static void resetLayout() {
        GameWorld.dialogTimer = 0;
        GameWorld.animPhase = 0;
        GameWorld.menuHeight = 60;
        GameWorld.edgeLeft = 0;
        if (GameWorld.currentLevel >= GameWorld.levelThresholds[2][0]) {
            GameWorld.edgeLeft = 2;
        }
        else if (GameWorld.currentLevel >= GameWorld.levelThresholds[1][0]) {
            GameWorld.edgeLeft = 1;
        }
        GameWorld.mode = GameWorld.phaseB;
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
   * Message frames are 48 pixels plus extraHeight; runLevelSelect compares menuHeight with the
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
      // In gameMode 12, dialogs 41, 109 and 39 end up 10 pixels left and 26 up. Elsewhere, dialogs
      // 39 and 42 end up 10 left and 80 up. The net shift is the subtraction, since each
      // decremented value is replaced right after.
      if (GameWorld.gameMode == 12) {
          if (GameWorld.frameDelay == 41 || GameWorld.frameDelay == 109 || GameWorld.frameDelay == 39) {
              final int n = drawX - 10;
              --drawX;
              drawX = n;
              final int n2 = drawY - 26;
              --drawY;
              drawY = n2;
          }
      }
      else if (GameWorld.frameDelay == 39 || GameWorld.frameDelay == 42) {
          final int n3 = drawX - 10;
          --drawX;
          drawX = n3;
          final int n4 = drawY - 80;
          --drawY;
          drawY = n4;
      }
      else if (GameWorld.frameDelay == 100) {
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
              // n5 is the gap still to open on each side. The top and bottom pieces start n5
              // pixels inward, and filler rows are added in 2-pixel steps on both sides of the
              // center. With halfHeight 7, the first call draws n5 = 14 and moves dialogTimer to
              // 4; the second draws n5 = 6 and moves it to 8, which reaches 7, so the full frame
              // is drawn from the third call.
              final int n5 = (halfHeight - GameWorld.dialogTimer) * 2;
              GameWorld.sprites[10].draw(ItemDisplay.screen, 6, 0, drawX, drawY + n5, 0);
              if (n5 > 0) {
                  GameWorld.sprites[10].draw(ItemDisplay.screen, 8, 0, drawX, drawY + 24 + n5, 0);
              }
              GameWorld.sprites[10].draw(ItemDisplay.screen, 7, 0, drawX, drawY + GameWorld.menuHeight - 24 - n5, 0);
              // Row i is drawn above the center and, except for i = 0, mirrored below it.
              for (int i = 0; i < GameWorld.dialogTimer; ++i) {
                  GameWorld.sprites[10].draw(ItemDisplay.screen, 8, 0, drawX, drawY + 24 + (halfHeight - i) * 2, 0);
                  if (i != 0) {
                      GameWorld.sprites[10].draw(ItemDisplay.screen, 8, 0, drawX, drawY + 24 + (halfHeight + i) * 2, 0);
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
              if (GameWorld.bodyAnim != null) {
                  GameWorld.bodyAnim.advance(ItemDisplay.frameTicks);
              }
              GameWorld.sprites[10].draw(ItemDisplay.screen, 6, 0, drawX, drawY - 0, 0);
              // The bottom piece moves up one pixel for dialogs 28, 39, 109 and 41 and down one
              // pixel for 42; dialog 100 and all others use the plain position.
              if (GameWorld.frameDelay == 28 || GameWorld.frameDelay == 39 || GameWorld.frameDelay == 109 || GameWorld.frameDelay == 41) {
                  GameWorld.sprites[10].draw(ItemDisplay.screen, 7, 0, drawX, drawY + GameWorld.menuHeight - 24 - 1, 0);
              }
              else if (GameWorld.frameDelay == 42) {
                  GameWorld.sprites[10].draw(ItemDisplay.screen, 7, 0, drawX, drawY + GameWorld.menuHeight - 24 + 1, 0);
              }
              else if (GameWorld.frameDelay == 100) {
                  GameWorld.sprites[10].draw(ItemDisplay.screen, 7, 0, drawX, drawY + GameWorld.menuHeight - 24 + 0, 0);
              }
              else {
                  GameWorld.sprites[10].draw(ItemDisplay.screen, 7, 0, drawX, drawY + GameWorld.menuHeight - 24, 0);
              }
              // halfHeight filler rows are mirrored around the center, one more row sits right
              // under the top piece, and when height is odd a last row is added at the bottom.
              for (int i = 0; i < halfHeight; ++i) {
                  GameWorld.sprites[10].draw(ItemDisplay.screen, 8, 0, drawX, drawY + 24 + (halfHeight - i) * 2, 0);
                  if (i != 0) {
                      GameWorld.sprites[10].draw(ItemDisplay.screen, 8, 0, drawX, drawY + 24 + (halfHeight + i) * 2, 0);
                  }
              }
              GameWorld.sprites[10].draw(ItemDisplay.screen, 8, 0, drawX, drawY + 24, 0);
              if (height % 2 > 0) {
                  GameWorld.sprites[10].draw(ItemDisplay.screen, 8, 0, drawX, drawY + 24 + 2 * halfHeight * 2 + 0, 0);
              }
              
              // Each corner id in the cornerIndex row is drawn at y 240: the first at x 82, every
              // later one at x 558.
              for (int i = 0; i < GameWorld.cornerMap[GameWorld.cornerIndex].length; ++i) {
                  GameWorld.sprites[10].draw(ItemDisplay.screen, GameWorld.cornerMap[GameWorld.cornerIndex][i], 0, (i == 0) ? 82 : 558, 240, 0);
              }
              
              // With touch input, the highlight is a Sprite created lazily from sprites[10] and
              // kept in bodyAnim. It starts on animation 5 for the left answer or 3 for the right
              // and sits at x 0 or 640. It restarts on the cornerMap[selectIndex] id whenever it
              // finishes or shows another frame. Without touch, the same frame is drawn only while
              // audio.isBlinkPhase() is true.
              if (highlightIndex != -1 && animated) {
                  if (TouchInputHandler.buttonPressed) {
                      if (GameWorld.bodyAnim == null) {
                          GameWorld.bodyAnim = new Sprite(GameWorld.sprites[10], 0, 0);
                          GameWorld.bodyAnim.setAnimation((highlightIndex == 0) ? 5 : 3, -1);
                      }
                      GameWorld.bodyAnim.setPosition((highlightIndex == 0) ? 0 : 640, 240);
                      GameWorld.bodyAnim.updateFrame();
                      if (GameWorld.bodyAnim.isFinished() || GameWorld.bodyAnim.currentFrame != GameWorld.cornerMap[GameWorld.selectIndex][highlightIndex]) {
                          GameWorld.bodyAnim.setAnimation(GameWorld.cornerMap[GameWorld.selectIndex][highlightIndex], -1);
                      }
                  }
                  else if (GameWorld.audio.isBlinkPhase()) {
                      GameWorld.sprites[10].draw(ItemDisplay.screen, GameWorld.cornerMap[GameWorld.selectIndex][highlightIndex], 0, (highlightIndex == 0) ? 0 : 640, 240, 0);
                  }
              }
              
              GameWorld.sprites[6].setTextStyle(0);
              GameWorld.textWidths = GameWorld.sprites[6].layoutText(GameWorld.appVersion, 280, 0);
              // The body text is drawn at x 320 and y drawY + menuHeight / 2. Labels 6 and 7 then
              // mark the two answers, each in style 4 when lives selects it.
              GameWorld.sprites[6].drawText(ItemDisplay.screen, bodyText, GameWorld.textWidths, 320, drawY + (GameWorld.menuHeight >> 1), 0, 100, 3);
              GameWorld.sprites[6].setTextStyle((GameWorld.lives == 1) ? 4 : 0);
              GameWorld.sprites[6].drawLabel(ItemDisplay.screen, GameWorld.getLabel(6), 106, 258, 6);
              GameWorld.sprites[6].setTextStyle((GameWorld.lives == 0) ? 4 : 0);
              GameWorld.sprites[6].drawLabel(ItemDisplay.screen, GameWorld.getLabel(7), 534, 258, 10);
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
   * Confirmation screen for label 28. Phase 0 opens it with choiceFlag set and a message slide of
   * height 48 + phaseC. Phase 4 resets the highlight to the left answer. Phase 1 applies an answer
   * when frameDelay is 28 and leaves to state 6 on key mask 16416. Phase 3 releases slot 0.
   */
  private void runMessageScreen(final int n) throws Exception {
      if (n == 0) {
          this.setMode(-1, -1, false);
          showLabel(28, 1, false);
          GameWorld.choiceFlag = true;
          GameWorld.coinsCollected = 1;
          GameWorld.elapsed = 0L;
          this.beginMessageSlide(GameWorld.phaseC);
      }
      if (n == 1) {
          if (GameWorld.exitRequested) {
              GameWorld.exitRequested = false;
              // Answering 28 sets fading from the answer, and the left answer also calls
              // requestSound(0, 0), as the on choice for mode2 1 does in runOptionsScreen.
              if (GameWorld.frameDelay == 28) {
                  if (GameWorld.lives == 1) {
                      GameWorld.fading = true;
                      GameWorld.requestSound(0, 0);
                  }
                  else {
                      GameWorld.fading = false;
                  }
              }
          }
          // This check runs every frame, whether or not an answer was just handled.
          if (this.isKeyHeld(16416)) {
              this.queueState(6);
          }
      }
      if (n == 3) {
          ModeSwitcher.releaseSlot(0);
      }
      if (n == 4) {
          GameWorld.lives = 1;
      }
      // With choiceFlag false, slot 0 replaces the background and text 38 blinks through isBlinkOn
      // instead of the dialog.
      if (n == 2) {
          if (GameWorld.choiceFlag) {
              this.setupBackground();
          }
          else {
              ModeSwitcher.drawSlot(0, 0, 0, 0);
          }
          if (GameWorld.choiceFlag) {
              drawDialog(320, 123, GameWorld.phaseC, (GameWorld.lives == -1) ? -1 : ((GameWorld.lives == 1) ? 0 : 1), true, this.getLabel(28));
          }
          else if (isBlinkOn()) {
              ModeSwitcher.drawTextById(38, 0, 1, 0, 0);
          }
      }
  }
  /**
   * Chooses which on/off setting to edit. Item 29 sets mode2 1 and item 98 sets mode2 2, both
   * moving on to state 14; backing out goes to state 12. Phase 3 keeps the cursor in
   * savedCursors[2].
   */
  private void runDifficultyScreen(final int n) throws Exception {
      if (n == 0) {
          this.setMode(2, 0, false);
          GameWorld.coinsCollected = 1;
          GameWorld.elapsed = 0L;
          GameWorld.needRedraw = true;
          // The last three entries of keyCodes2 are left out, and items 97, 57 and 82 are removed
          // before the slide height is taken from the remaining count.
          ModeSwitcher.setItems(2, GameWorld.keyCodes2, GameWorld.keyCodes2.length - 3);
          ModeSwitcher.enterEntry(2, 5, 0);
          ModeSwitcher.removeItem(97, true);
          ModeSwitcher.removeItem(57, true);
          ModeSwitcher.removeItem(82, true);
          this.beginMenuSlide(ModeSwitcher.itemCount);
          ModeSwitcher.cursor = 0;
      }
      if (n == 3) {
          ModeSwitcher.savedCursors[2] = ModeSwitcher.cursor;
      }
      if (n == 1) {
          if (this.isKeyHeld(3332)) {
              playEffect(21);
          }
          ModeSwitcher.moveCursorDefault();
          if (this.isKeyHeld(49184)) {
              playEffect(20);
              if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x1D) {
                  GameWorld.coinCount = 4;
                  GameWorld.inputKey = 14;
                  GameWorld.mode2 = 1;
              }
              else if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x62) {
                  GameWorld.coinCount = 4;
                  GameWorld.inputKey = 14;
                  GameWorld.mode2 = 2;
              }
          }
          else if (this.isKeyHeld(65536)) {
              playEffect(19);
              GameWorld.coinCount = 4;
              GameWorld.inputKey = 12;
          }
          this.updateFade(true);
      }
      if (n == 2) {
          if (!GameWorld.needRedraw && !ItemDisplay.forceRedraw) {
              return;
          }
          if (GameWorld.sprites[1] != null) {
              GameWorld.sprites[1].draw(ItemDisplay.screen, 0, 0, 0, 0);
          }
          GameWorld.sprites[6].setTextStyle(0);
          ModeSwitcher.drawTextById(79, 4, 1, 0, 0);
          ModeSwitcher.layoutTable(5);
      }
  }
    
  /**
   * Same on/off editor as runOptionsScreen, but it returns to state 13, and turning setting 1 on
   * only sets fading without calling requestSound; setting 2 still plays sound 300.
   */
  private void runModeScreen(final int n) throws Exception {
	  if (n == 0) {
	      this.setMode(2, 0, false);
	      GameWorld.coinsCollected = 1;
	      GameWorld.elapsed = 0L;
	      GameWorld.needRedraw = true;
	      ModeSwitcher.setItems(-1, GameWorld.menuItemsOptions, GameWorld.menuItemsOptions.length);
	      ModeSwitcher.enterEntry(-1, 5, 0);
	      this.beginMenuSlide(ModeSwitcher.itemCount);
	      switch (GameWorld.mode2) {
	          case 1: {
	              if (GameWorld.fading) {
	                  ModeSwitcher.cursor = 0;
	              }
	              else {
	                  ModeSwitcher.cursor = 1;
	              }
	              break;
	          }
	          case 2: {
	              if (GameWorld.dialogOpen) {
	                  ModeSwitcher.cursor = 0;
	              }
	              else {
	                  ModeSwitcher.cursor = 1;
	                  break;
	              }
	              break;
	          }
	      }
	  }
	  if (n == 1) {
	      if (this.isKeyHeld(3332)) {
	          playEffect(21);
	      }
	      ModeSwitcher.moveCursorDefault();
	      if (this.isKeyHeld(49184)) {
	          if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x22) {
	              switch (GameWorld.mode2) {
	                  case 1: {
	                      GameWorld.fading = true;
	                      break;
	                  }
	                  case 2: {
	                      GameWorld.dialogOpen = true;
	                      playSound(300);
	                      break;
	                  }
	              }
	          }
	          else if ((ModeSwitcher.items[ModeSwitcher.cursor] & 0xFFFFFFF) == 0x23) {
	              switch (GameWorld.mode2) {
	                  case 1: {
	                      GameWorld.stopFirstSound();
	                      GameWorld.fading = false;
	                      break;
	                  }
	                  case 2: {
	                      GameWorld.dialogOpen = false;
	                      break;
	                  }
	              }
	          }
	          playEffect(20);
	          this.writeSaveSection(1);
	          GameWorld.coinCount = 4;
	          GameWorld.inputKey = 13;
	      }
	      else if (this.isKeyHeld(65536)) {
	          playEffect(19);
	          GameWorld.coinCount = 4;
	          GameWorld.inputKey = 13;
	      }
	      this.updateFade(true);
	  }
	  if (n == 2) {
	      if (!GameWorld.needRedraw && !ItemDisplay.forceRedraw) {
	          return;
	      }
	      this.setupBackground();
	      GameWorld.sprites[6].setTextStyle(0);
	      switch (GameWorld.mode2) {
	          case 1: {
	              ModeSwitcher.drawTextById(29, 4, 1, 0, 0);
	              break;
	          }
	          case 2: {
	              ModeSwitcher.drawTextById(98, 4, 1, 0, 0);
	              break;
	          }
	      }
	      ModeSwitcher.layoutTable(5);
	  }
	}
  
  /**
   * Preview screen that draws through the off-screen hudImage. Phase 0 records currentLevel in
   * lastRow, resets the layout and creates the 640x360 buffer, and phase 3 drops it. Phase 1
   * clears a pending exit request and calls updatePreview each frame.
   */
  private void runPreviewScreen(int n) throws Exception {
      if (n == 0) {
          this.setMode(2, 0, false);
          GameWorld.lastRow = GameWorld.currentLevel;
          GameWorld.coinsCollected = 1;
          GameWorld.elapsed = 0L;
          GameWorld.needRedraw = true;
          resetLayout();
          GameWorld.hudImage = Image.createImage(640, 360);
          GameWorld.gfx = GameWorld.hudImage.getGraphics();
      }
      if (n == 3) {
          GameWorld.hudImage = null;
          GameWorld.gfx = null;
      }
      if (n == 1) {
          if (GameWorld.exitRequested) {
              GameWorld.exitRequested = false;
              GameWorld.elapsed = 0L;
              GameWorld.coinsCollected = 1;
          }
          this.updatePreview();
      }
      if (n == 2) {
          if (GameWorld.needRedraw || ItemDisplay.forceRedraw) {
              // While mode equals phaseB, the preview is rebuilt into the buffer and then shown.
              // Otherwise the cached buffer is shown and finishPreviewDraw draws over it on the
              // real screen.
              if (GameWorld.mode == GameWorld.phaseB) {
                  // Render into the off-screen buffer, then blit it to the real screen
                  final Graphics screen = ItemDisplay.screen;
                  ItemDisplay.screen = GameWorld.gfx;
                  ModeSwitcher.drawSlot(3, 0, 0, 0);
                  beginPreviewDraw();
                  this.clearBackground();
                  // The real Graphics is put back before the blit; otherwise later drawing would
                  // keep going into the buffer.
                  ItemDisplay.screen = screen;
                  ItemDisplay.screen.drawImage(GameWorld.hudImage, 0, 0, 0);
                  return;
              }
              ItemDisplay.screen.drawImage(GameWorld.hudImage, 0, 0, 0);
              this.finishPreviewDraw();
              this.clearBackground();
          }
      }

  }

    /**
     * Returns the first level index in row n whose unlockedFlags entry is set, scanning in row
     * order, or -1 when none is. For example, row {3, 4, 5} with only 4 and 5 unlocked gives 4.
     */
    private static int findUnlockedLevel(final int n) {
        for (int i = 0; i < GameWorld.levelThresholds[n].length; ++i) {
            if (GameWorld.unlockedFlags[GameWorld.levelThresholds[n][i]]) {
                return GameWorld.levelThresholds[n][i];
            }
        }
        return -1;
    }

    /**
     * Counts how many of row n's level indices are unlocked; an index that appears twice in the
     * row is counted each time.
     */
    private static int countUnlocked(final int n) {
        int n2 = 0;
        for (int i = 0; i < GameWorld.levelThresholds[n].length; ++i) {
            if (GameWorld.unlockedFlags[GameWorld.levelThresholds[n][i]]) {
                ++n2;
            }
        }
        return n2;
    }

}
