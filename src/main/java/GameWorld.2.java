/*
 * Loads and unloads resources one step per call, and handles the soft-key bar, text boxes, a timed
 * fade that fires queued actions, and a ten-byte save record. runLoadStep is called repeatedly:
 * frame picks startup loading (0), level loading (1) or level teardown (2). frameCounter2 counts
 * the steps until it reaches introTimer, which sets done. Reads through Engine.readBytes and
 * Engine.readObject only work between Engine.openResource and Engine.closeResource, so the steps
 * come in ordered open, read and close groups. Nearly all state is in static fields shared with
 * Engine and the entity classes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all of its state in static fields, so every method here reads and writes shared globals
 * rather than instance data.
 */
public final class GameWorld extends Engine {
    static Hero hero;
    public static Entity target;
    public static Building building;
    public static Dialog activeDialog;
    /**
     * drawSoftKeys checks this value against 12, 13, 14, 17 and 20 to decide what to draw.
     */
    public static int gameMode;
    public static int lastAction = 0;
    /**
     * Selects the runLoadStep phase: 0, 1 or 2; other values run no step and only advance the
     * counter.
     */
    public static int frame;
    public static int inputKey;
    /**
     * Index of the next step in the current phase; it is incremented after every call until it
     * reaches introTimer.
     */
    public static int frameCounter2;
    /**
     * Step count at which done becomes true. With 70, steps 0 to 69 run and the counter stops at
     * 70.
     */
    public static int introTimer;
    public static boolean done;
    /**
     * Left soft-key state. -1 hides the key and -2 hides it but allows the sprites2[18] frame;
     * drawTextKeys swaps it in and out.
     */
    public static int lastKey2 = -1;
    /**
     * Right soft-key state. -1 and -2 hide the key, and -3 draws the animated icon path in
     * drawSoftKeys.
     */
    public static int lastAction2 = -1;
    /**
     * When true, drawSoftKeys first paints a black strip behind the keys.
     */
    public static boolean muted = false;
    public static boolean keyHeld;
    /**
     * Pending action code that updateFade consumes when a fade-down ends: 1, 2, 3 or 4; it is
     * cleared afterwards.
     */
    public static int coinCount;
    public static boolean choiceFlag;
    public static boolean exitRequested;
    /**
     * 1 while showLabel's choice box is shown and 0 for plain text from loadText; it gates
     * selection and cancel input.
     */
    public static int hitCount;
    /**
     * Label row shown by showLabel, or -1 for plain text; rows 39 and 41 change which confirm
     * sound plays.
     */
    public static int frameDelay;
    public static String currentText;
    public static int selectedIndex;
    public static boolean musicPlaying;
    public static int coins4;
    public static byte[] saveData;
    public static boolean dialogOpen;
    static boolean fastMove;
    public static int bonus2;
    static boolean hasIntro;
    public static int cursorX;
    public static boolean canPlay;
    public static int edgeLeft;
    public static int edgeRight;
    static int lastStage;
    /**
     * Maps save indices to unlock slots; writeSaveSection stores the entry at cheatUnlockCount -
     * 1.
     */
    static int[] levelOrder;
    public static boolean[] unlockedFlags;
    public static int flag;
    public static Image[] images;
    public static Sprite[] sprites;
    public static Sprite[] sprites2;
    public static String appVersion;
    /**
     * Fade direction for updateFade: positive counts elapsed up, negative counts it down, 0 is
     * idle.
     */
    public static int coinsCollected;
    /**
     * Fade progress in frameTime units, clamped to the range 0 to 300.
     */
    public static long elapsed;
    public static short[] textWidths;
    public static boolean needRedraw;
    public static int currentLevel;
    public static int progressIndex;
    public static boolean allStagesDone;
    private static byte[] saveData2;
    /**
     * Two resource paths per level: index currentLevel*2 holds the header and currentLevel*2+1
     * holds the level data.
     */
    public static final String[] labelStrings;
    public static int clipX;
    public static int clipY;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int cameraX;
    public static int cameraY;
    public static int panelX;
    public static int panelY;
    public static int dragX;
    public static int bottomLimit;
    static int layer;
    public static int actorCount;
    /**
     * Each row is {sprites2 index, layer, resource index}, used by phase 1 step 67.
     */
    public static final int[][] pairTable;
    public static int drawCount;
    public static int overlayCount;
    static boolean bossActive;
    public static int lastAnim;
    static int lastKey;
    static int creditsIndex;
    private static int fadeAlpha;
    private static int fadeMode;
    public static Sequence audioPlayer;
    private static boolean needRefresh;
    private static int parseIndex;
    public static int coins;
    static Animation anim;
    /**
     * Diameter of the flash circle in drawSoftKeys; it shrinks by 20 on each draw while positive.
     */
    static int flashRadius;
    static int busyCount;
    public static int cheatUnlockCount;
    public static int areaY;
    public static int enemyOriginY;
    static byte[] mapData;
    public static boolean fading;
    public static TouchPad audio;
    public static boolean buttonF;

    // Runs one loading step per call; frame selects the phase (0, 1 or 2).
    private static void runLoadStep() {
        // An exception in any step is printed and swallowed, so the counter still advances and
        // loading goes on with the next step.
        try {
            String path;
            if (frame == 0) {
                switch (frameCounter2) {
                    case 0:
                        path = "/" + Engine.fileName(flag);
                        Engine.setVisible(path, 0);
                        break;
                    case 1:
                        Engine.openResource("/2");
                        break;
                    case 2:
                        // Both font sprites are read from "/2", opened in step 1. Step 3 reads the
                        // char map from the same resource before step 4 closes it, so steps 1 to 4
                        // must stay in this order.
                        sprites[5] = loadSprite(2, 7, true, false);
                        sprites[6] = loadSprite(1, 7, true, false);
                        break;
                    case 3:
                        short[] charMap = (short[]) Engine.readObject(0);
                        sprites[5].setCharMap(charMap);
                        // setCharMap runs before copyFrom, so sprites[6] is copied after the char
                        // map is set; prepare is called only on the copy.
                        sprites[6].copyFrom(sprites[5]);
                        sprites[6].prepare();
                        break;
                    case 4:
                        Engine.closeResource();
                        break;
                    case 5:
                        Engine.openResource("/5");
                        break;
                    case 6:
                        // A sprite loaded on an earlier pass is kept instead of being read again.
                        if (sprites[1] == null) {
                            sprites[1] = loadSprite(1, 1, true, true);
                        }

                        Engine.closeResource();
                        break;
                    case 7:
                        Engine.openResource("/6");
                        sprites[3] = loadSprite(0, 1, true, true);
                        break;
                    case 8:
                        sprites[3] = loadSprite(0, 1, true, true);
                        break;
                    case 9:
                        // sprites[4] has mask 0 and loadLayers false, so createSprite loads no
                        // layers for it. The others use mask 1, which loads layer 0 and then
                        // flushes.
                        sprites[4] = loadSprite(1, 0, false, false);
                        sprites[9] = loadSprite(3, 1, true, true);
                        sprites[10] = loadSprite(4, 1, true, true);
                        sprites[15] = loadSprite(7, 1, true, true);
                        sprites[16] = loadSprite(8, 1, true, true);
                        sprites[11] = loadSprite(5, 1, true, true);
                        sprites[13] = loadSprite(6, 1, true, true);
                        break;
                    case 10:
                        sprites[8] = loadSprite(2, 1, true, true);
                        break;
                    case 11:
                        Engine.closeResource();
                        break;
                    case 12:
                        Engine.openResource("/4");
                        // The map bytes are object 7 of "/4", read and closed within this one
                        // step.
                        mapData = (byte[]) Engine.readObject(7);
                        Engine.closeResource();
                        break;
                    case 13:
                        Engine.openResource("/3");
                        // prepareStage runs while "/3" is open; step 14 closes it.
                        prepareStage();
                        break;
                    case 14:
                        Engine.closeResource();
                        break;
                    case 15:
                        Engine.openResource("/7");
                        // reset is called before bank slots 0 to 9 are allocated, all while "/7"
                        // is open.
                        SpriteBank.reset();
                        SpriteBank.allocate(0);
                        SpriteBank.allocate(1);
                        SpriteBank.allocate(2);
                        SpriteBank.allocate(3);
                        SpriteBank.allocate(4);
                        SpriteBank.allocate(5);
                        SpriteBank.allocate(6);
                        SpriteBank.allocate(7);
                        SpriteBank.allocate(8);
                        SpriteBank.allocate(9);
                        Engine.closeResource();
                        break;
                    case 16:
                        // Relies on steps 2 and 6 to 10 having filled these sprites entries; the
                        // bank receives whatever each entry holds.
                        SpriteBank.setFont(0, sprites[5]);
                        SpriteBank.setFont(1, sprites[6]);
                        SpriteBank.setSprite(0, sprites[3]);
                        SpriteBank.setSprite(1, sprites[1]);
                        SpriteBank.setSprite(2, sprites[9]);
                        SpriteBank.setSprite(3, sprites[10]);
                        SpriteBank.setSprite(4, sprites[11]);
                        SpriteBank.setSprite(5, sprites[4]);
                        SpriteBank.setSprite(7, sprites[13]);
                        break;
                    case 17:
                        Engine.openResource("/8");
                        // The result of the first readBytes(0) is dropped. The bytes from the
                        // second call are decoded into images[0] with Image.createImage.
                        Engine.readBytes(0);
                        path = null;
                        byte[] imageData = Engine.readBytes(0);
                        images[0] = Image.createImage(imageData, 0, imageData.length);
                        Engine.closeResource();
                        break;
                    default:
                        break;
                }
            } else if (frame == 1) {
                switch (frameCounter2) {
                    case 0:
                        // Before a level loads, sprites[3] is flushed and sprites[13] is removed
                        // from bank slot 7, where phase 0 step 16 put it.
                        if (sprites != null) {
                            if (sprites[3] != null) {
                                sprites[3].flush();
                                sprites[3] = null;
                            }

                            if (sprites[13] != null) {
                                SpriteBank.remove(7);
                                sprites[13] = null;
                            }
                        }

                        Engine.freeMemory();
                        break;
                    case 1:
                        Engine.openResource("/4");
                        // The tables are read from "/4" within one step, so loadTables needs no
                        // open resource of its own.
                        loadTables();
                        Engine.closeResource();
                        break;
                    case 2:
                        path = "/" + Engine.fileName(flag);
                        loadLevel(path, 1 + currentLevel);
                        break;
                    case 3:
                        // Uses the header path for this level. For level 2 the header is entry 4
                        // and the data (step 235) is entry 5.
                        Engine.openResource(labelStrings[currentLevel << 1]);
                        break;
                    case 4:
                        readLevelHeader();
                        break;
                    case 5:
                        Engine.closeResource();
                        break;
                    case 6:
                        Engine.openResource(labelStrings[(currentLevel << 1) + 1]);
                        readLevelData();
                        break;
                    case 7:
                        buildLevel();
                        break;
                    case 8:
                        Engine.closeResource();
                        break;
                    case 9:
                        setupLevel();
                        break;
                    case 10:
                        Engine.openResource("/9");
                        // The 54-slot array is allocated only once and then reused. Steps 11 to 64
                        // fill it while "/9" stays open until step 65.
                        if (sprites2 == null) {
                            sprites2 = new Sprite[54];
                        }

                        break;
                    case 65:
                        Engine.closeResource();
                        break;
                    case 66:
                        Engine.openResource("/10");
                        break;
                    case 67:
                        // Rows whose sprites2 slot is null are skipped, so their layer bytes are
                        // never read.
                        for (int pair = 0; pair < pairTable.length; ++pair) {
                            if (sprites2[pairTable[pair][0]] != null) {
                                sprites2[pairTable[pair][0]].loadLayerData(pairTable[pair][1], Engine.readBytes(pairTable[pair][2]));
                            }
                        }
                        break;
                    case 68:
                        Engine.closeResource();
                        break;
                    case 69:
                        // With no script bytes, no entities are created, but finishLoading and
                        // prepareHud still run.
                        if (saveData2 != null) {
                            parseScript(saveData2);
                            applyScene(0);
                        }

                        finishLoading();
                        prepareHud();
                        break;
                    default:
                        // Steps 11 to 64 map to loadFrameAnim(0) through loadFrameAnim(53), one
                        // per sprites2 slot.
                        if (frameCounter2 >= 11 && frameCounter2 < 65) {
                            loadFrameAnim(frameCounter2 - 11);
                        }

                        break;
                }
            } else if (frame == 2) {
                switch (frameCounter2) {
                    case 0:
                        // Phase 2 undoes phase 1 in order: tables here, sprites2 in step 1, level
                        // data and memory in step 2, and the world reset in step 3.
                        endLevel();
                        setLoadingState(true);
                        clearTables();
                        break;
                    case 1:
                        if (sprites2 != null) {
                            for (int index = 0; index < 54; ++index) {
                                if (sprites2[index] != null) {
                                    sprites2[index].release();
                                    sprites2[index] = null;
                                }
                            }
                        }

                        sprites2 = null;
                        break;
                    case 2:
                        releaseLevel();
                        Engine.freeMemory();
                        break;
                    case 3:
                        resetWorld();
                        // sprites[1] is not freed by phases 1 or 2, so slot 1 is rebound to it
                        // after resetWorld.
                        SpriteBank.setSprite(1, sprites[1]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Once done is set the counter no longer moves, so later calls repeat the same step until
        // the caller changes frame or frameCounter2.
        if (!done) {
            ++frameCounter2;
            if (frameCounter2 >= introTimer) {
                done = true;
            }
        }

    }

    /**
     * Reads seven objects from the open resource into static tables of Building, Entity and Hero.
     * Index 4 goes to Hero.statTable and 5 and 6 go to Entity, so the assignment order does not
     * follow the indices.
     */
    private static void loadTables() {
        Building.layoutTable = (int[][]) Engine.readObject(0);
        Building.valueTable = (int[]) Engine.readObject(1);
        Building.spawnTable = (int[][]) Engine.readObject(2);
        Entity.hitboxTable = (int[][]) Engine.readObject(3);
        Entity.speedTable = (int[]) Engine.readObject(5);
        Entity.damageTable = (int[]) Engine.readObject(6);
        Hero.statTable = (int[]) Engine.readObject(4);
    }

    /**
     * Nulls every reference set by loadTables; any code that reads these tables sees null until
     * loadTables runs again.
     */
    private static void clearTables() {
        Building.layoutTable = null;
        Building.valueTable = null;
        Building.spawnTable = null;
        Entity.hitboxTable = null;
        Entity.speedTable = null;
        Entity.damageTable = null;
        Hero.statTable = null;
    }

    // Each record is a count byte followed by that many little-endian shorts.
    private static void parseScript(byte[] data) {
        // Existing entities are cleared first, so each parse replaces the whole set; fadeAlpha,
        // needRefresh and parseIndex are reset too.
        clearEntities();
        fadeAlpha = 32;
        needRefresh = true;
        parseIndex = 0;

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
                Entity entity = Entity.createEntity(kindId, values);
                // A type-0 entity becomes hero; a later type-0 record replaces an earlier one.
                if (entity.type == 0) {
                    hero = (Hero) entity;
                }

                // A type-8 entity with props[0] of 0 becomes building, with an animation from
                // sprites2[8] at its position playing 118, and flag bit 4 set. Other type-8
                // entities start a Sequence looked up from props[6] unless that value is -1.
                if (entity.type == 8) {
                    if (entity.props[0] == 0) {
                        building = (Building) entity;
                        building.sprite = null;
                        building.sprite = new Animation(sprites2[8], ((Entity) building).posX, ((Entity) building).posY);
                        building.sprite.playAnim(118, -1);
                        ((Entity) building).flags |= 4;
                    } else if (entity.props[6] != -1) {
                        entity.track = null;
                        entity.track = new Sequence();
                        int sequenceId = Sequence.lookup(entity.props[6]);
                        entity.track.setId(sequenceId);
                        entity.track.start();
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
    private static Sprite loadSprite(int resourceIndex, int layerMask, boolean loadLayers, boolean flush) {
        return createSprite(resourceIndex, layerMask, loadLayers, flush, false);
    }

    /**
     * Reads the sprite bytes at resourceIndex from the open resource, then loads one layer per set
     * bit of layerMask. Mask 7 loads layers 0, 1 and 2; mask 5 loads 0 and 2.
     */
    private static Sprite createSprite(int resourceIndex, int layerMask, boolean loadLayers, boolean flush, boolean option) {
        Sprite sprite;
        (sprite = new Sprite()).load(Engine.readBytes(resourceIndex), 0);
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

                sprite.loadLayer(bit, 0, -1, -1);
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
     * Delegates to loadStageData; phase 0 step 13 calls it while "/3" is open.
     */
    private static void prepareStage() {
        loadStageData();
    }

    /**
     * Writes the two key states and the strip flag that drawSoftKeys reads; drawTextKeys uses it
     * to swap values in and then restore them.
     */
    private static void setMode(int action, int key, boolean bar) {
        lastKey2 = key;
        lastAction2 = action;
        muted = bar;
    }

    private static void drawSoftKeys() {
        Graphics gfx = Engine.graphics;
        if (Engine.useBackBuffer()) {
            gfx = Engine.graphics;
        }

        // Returns without drawing unless a redraw is pending or forced, audioPlayer exists outside
        // modes 12 to 14, or the mode is 17 or 20.
        if (!needRedraw && !Engine.forceRedraw && (audioPlayer == null || gameMode == 12 || gameMode == 13 || gameMode == 14) && gameMode != 20 && gameMode != 17) {
            return;
        }

        // Black strip 640 wide and 15 high at y 345, under the key graphics.
        if (muted) {
            gfx.setColor(0);
            Engine.fillRect(gfx, 0, 345, 640, 15);
        }

        // The left key is drawn at (0, 360) with label 1. Touch area 12 shows frame 24 while
        // pressed, dragged or held, and frame 23 otherwise.
        if (audio.hasPrevButton && lastKey2 != -1 && lastAction2 != -3 && lastKey2 != -2) {
            if (audio.isTouched(12)) {
                if (audio.isPressed()) {
                    sprites[10].drawFrame(Engine.graphics, 24, 0, 0, 360, 0);
                } else if (!audio.isDragging() && !audio.isHeld()) {
                    sprites[10].drawFrame(Engine.graphics, 23, 0, 0, 360, 0);
                } else {
                    sprites[10].drawFrame(Engine.graphics, 24, 0, 0, 360, 0);
                }
            } else {
                sprites[10].drawFrame(Engine.graphics, 23, 0, 0, 360, 0);
            }

            sprites[6].drawString(Engine.graphics, getLabel(1), 45, 337, 3);
        }

        // The right key mirrors the left one at (640, 360), using touch area 13, frames 31 and 29,
        // and label 2 at x 595.
        if (audio.hasNextButton && lastAction2 != -1 && lastAction2 != -3 && lastAction2 != -2) {
            if (audio.isTouched(13)) {
                if (audio.isPressed()) {
                    sprites[10].drawFrame(Engine.graphics, 31, 0, 640, 360, 0);
                } else if (!audio.isDragging() && !audio.isHeld()) {
                    sprites[10].drawFrame(Engine.graphics, 29, 0, 640, 360, 0);
                } else {
                    sprites[10].drawFrame(Engine.graphics, 31, 0, 640, 360, 0);
                }
            } else {
                sprites[10].drawFrame(Engine.graphics, 29, 0, 640, 360, 0);
            }

            sprites[6].drawString(Engine.graphics, getLabel(2), 595, 337, 3);
        }

        if (sprites != null && sprites[6] != null) {
            sprites[6].setStyle(0);
            // Frame 34 of sprites2[18] is drawn only when lastKey2 is -2 and the layout is not
            // narrow.
            if (!audio.narrowLayout && lastKey2 != -1 && lastKey2 == -2 && sprites2 != null && sprites2[18] != null) {
                sprites2[18].drawFrame(gfx, 34, 0, 0, 360, 0);
            }

            if (lastAction2 != -1) {
                if (audioPlayer != null && audioPlayer.pendingPause && gameMode == 17) {
                    if (gameMode == 17) {
                        // A buttonF or keyHeld request moves touch area 13 to a 97 by 46 box at
                        // (543, 314). Both flags are cleared so this happens once per request.
                        if (buttonF || keyHeld) {
                            audio.setArea(13, 543, 314, 97, 46);
                            buttonF = false;
                            keyHeld = false;
                        }

                        if (audio.isTouched(13)) {
                            if (audio.isPressed()) {
                                sprites[10].drawFrame(Engine.graphics, 31, 0, 640, 360, 0);
                            } else if (!audio.isDragging() && !audio.isHeld()) {
                                sprites[10].drawFrame(Engine.graphics, 29, 0, 640, 360, 0);
                            } else {
                                sprites[10].drawFrame(Engine.graphics, 31, 0, 640, 360, 0);
                            }

                            // A release on area 13 (touched but neither dragging nor held) during
                            // bossActive with a dialog open stops audioPlayer and closes the
                            // dialog.
                            if (activeDialog != null && bossActive && !audio.isDragging() && !audio.isHeld()) {
                                audioPlayer.suspended = false;
                                audioPlayer.stopped = true;
                                activeDialog.close();
                                activeDialog = null;
                            }
                        } else {
                            sprites[10].drawFrame(Engine.graphics, 29, 0, 640, 360, 0);
                        }

                        // The pause path draws only the right key with label 5 and returns before
                        // the rest of the method.
                        sprites[6].drawString(Engine.graphics, getLabel(5), 595, 337, 3);
                        return;
                    }
                } else {
                    if (lastAction2 == -2) {
                        return;
                    }

                    if (lastAction2 == -3) {
                        // The -3 icon appears only in mode 17 when the hero is not kind 38, not
                        // grappling, and not linked to a type-26 entity.
                        if (gameMode != 17 || ((Entity) hero).kind == 38 || hero.isGrappling || hero.linkedEntity != null && hero.linkedEntity.type == 26) {
                            return;
                        }

                        if (coins > 0 || fadeMode != 0 || activeDialog != null) {
                            return;
                        }

                        Sprite iconSprite = sprites2[18];
                        // Created lazily on first use and reused on every later draw.
                        if (anim == null) {
                            anim = new Animation(iconSprite, 0, 0);
                        }

                        anim.setSpeedScale(Engine.frameTime);
                        if (buttonF) {
                            // Moves area 13 to (440, 20) and sets keyHeld, so the next pause draw
                            // moves it back to (543, 314).
                            audio.setArea(13, 440, 20, 97, 46);
                            buttonF = false;
                            keyHeld = true;
                        }

                        anim.setPosition(440, 35);
                        // attackRequested selects animation 26 and wandering selects 24. Each
                        // restarts only when it has finished or another animation is showing, so
                        // repeated draws do not reset it.
                        if (building != null && building.isActive() && (building.wandering || building.attackRequested)) {
                            if (building.attackRequested) {
                                if (anim.isAnimDone() || anim.currentFrame != 26) {
                                    anim.playAnim(26, -1);
                                }
                            } else if (building.wandering && (anim.isAnimDone() || anim.currentFrame != 24)) {
                                anim.playAnim(24, -1);
                            }
                        } else {
                            // Without building activity the icon shows only if the hero can switch
                            // items, neither item is 1, previousItem is not -1, and no grapple,
                            // cutscene or kind 38 is active.
                            if (!hero.canSwitchItem() || hero.activeItem == 1 || hero.previousItem == 1 || hero.previousItem == -1 || hero.isGrappling || hero.isInCutscene() || ((Entity) hero).kind == 38) {
                                return;
                            }

                            // Animation 56 is started unless frame 57 is already playing and not
                            // finished.
                            if (anim.currentFrame != 57 || anim.isAnimDone()) {
                                anim.playAnim(56, -1);
                            }
                        }

                        // Backing frame 6, or 7 while pressed, and anim.advanceFrame run only
                        // while the building is active and wandering or attacking.
                        if (building != null && building.isActive() && (building.wandering || building.attackRequested)) {
                            if (audio.isTouched(13)) {
                                if (audio.isPressed()) {
                                    sprites2[53].drawFrame(Engine.graphics, 7, 0, 440, 35, 0);
                                } else {
                                    sprites2[53].drawFrame(Engine.graphics, 6, 0, 440, 35, 0);
                                }
                            } else {
                                sprites2[53].drawFrame(Engine.graphics, 6, 0, 440, 35, 0);
                            }

                            anim.advanceFrame();
                        }

                        if (flashRadius > 0) {
                            Engine.setColor(-1);
                            // The circle is centred at (22, 310) by offsetting half the diameter.
                            // Starting from 50 it draws at 50, 30 and 10, then stops when the
                            // value reaches -10.
                            Engine.fillArc(22 - (flashRadius >> 1), 310 - (flashRadius >> 1), flashRadius, flashRadius, 0, 360);
                            flashRadius -= 20;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves elapsed between 0 and 300 in the direction given by coinsCollected. Returns true only
     * on the call where a run finishes.
     */
    private static boolean updateFade(boolean allowQueue) {
        // A pending action with no fade running starts a fade-down.
        if (coinCount != 0 && coinsCollected == 0) {
            coinsCollected = -1;
        }

        if (coinsCollected > 0) {
            elapsed += (long) Engine.frameTime;
            needRedraw = true;
            // Example: elapsed 290 with frameTime 20 becomes 310, is clamped to 300, and the
            // fade-up stops.
            if (elapsed > 300L) {
                elapsed = 300L;
                coinsCollected = 0;
                return true;
            }
        } else if (coinsCollected < 0) {
            elapsed -= (long) Engine.frameTime;
            needRedraw = true;
            if (elapsed <= 0L) {
                elapsed = 0L;
                coinsCollected = 0;
                // At the end of a fade-down, action 4 queues inputKey and 1 queues state 4.
                // Actions 2 and 3 set choiceFlag true or false, reset audio, and start a fade-up.
                if (allowQueue) {
                    if (coinCount == 4) {
                        queueState(inputKey);
                    } else if (coinCount == 1) {
                        queueState(4);
                    } else if (coinCount == 2) {
                        choiceFlag = true;
                        coinsCollected = 1;
                        audio.reset();
                    } else if (coinCount == 3) {
                        choiceFlag = false;
                        coinsCollected = 1;
                        audio.reset();
                    }
                }

                // Cleared even when allowQueue is false, so the action is dropped instead of being
                // held for a later call.
                coinCount = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Plain text with no choice: hitCount 0 and frameDelay -1. The text is wrapped to width 260
     * with sprites[6], and its height is stored in coins4.
     */
    private static void loadText(String text) {
        hitCount = 0;
        frameDelay = -1;
        currentText = text;
        appVersion = sprites[6].wrapText(currentText, 260);
        sprites[6].setText(appVersion);
        coins4 = Sprite.textHeight();
        needRedraw = true;
    }

    /**
     * Shows label row as a two-way choice starting at selection. textWidths gets the line offsets
     * at width 280; cancellable lets the 65536 key mask cancel.
     */
    private static void showLabel(int row, int selection, boolean cancellable) {
        hitCount = 1;
        musicPlaying = cancellable;
        frameDelay = row;
        currentText = getLabel(row);
        selectedIndex = selection;
        appVersion = sprites[6].wrapText(currentText, 260);
        sprites[6].setText(appVersion);
        coins4 = Sprite.textHeight();
        sprites[6].setStyle(0);
        textWidths = sprites[6].lineOffsets(appVersion, 280, 0);
        needRedraw = true;
    }

    private static void handleTextInput() {
        // While a choice is shown, keys in mask 12368 move the selection: 1 if mask 4112 is also
        // held, otherwise 0.
        if (hitCount == 1 && isKeyHeld(12368)) {
            playEffect(21);
            needRedraw = true;
            if (isKeyHeld(4112)) {
                selectedIndex = 1;
            } else {
                selectedIndex = 0;
            }
        }

        if (isKeyHeld(49184)) {
            // Sound 20 plays except for rows 39 and 41 when the selection is not 0; row 39 with
            // selectedIndex 1 stays silent.
            if (frameDelay != 39 && frameDelay != 41 || frameDelay == 39 && selectedIndex == 0 || frameDelay == 41 && selectedIndex == 0) {
                playEffect(20);
            }

            // Confirm and cancel both set action 3, so either one ends in a fade-down that sets
            // choiceFlag false.
            coinCount = 3;
            exitRequested = true;
        }

        if (hitCount == 1 && musicPlaying && isKeyHeld(65536)) {
            playEffect(19);
            coinCount = 3;
        }

        // Runs on every call, so the fade started by coinCount advances while input is handled.
        updateFade(true);
    }

    /**
     * For a cancellable choice the right key gets action 2; otherwise it is hidden with -1. The
     * left key is 0 for a choice and 1 for plain text; the previous values are restored after
     * drawing.
     */
    private static void drawTextKeys() {
        int savedKey = lastKey2;
        int savedAction = lastAction2;
        boolean savedBar = muted;
        if (hitCount == 1) {
            if (musicPlaying) {
                setMode(2, 0, savedBar);
            } else {
                setMode(-1, 0, savedBar);
            }
        } else {
            setMode(-1, 1, savedBar);
        }

        drawSoftKeys();
        setMode(savedAction, savedKey, savedBar);
    }

    /**
     * Text lookup through Engine.getString, used for key labels, choice rows and the popup.
     */
    public static final String getLabel(int index) {
        String label;
        return label = Engine.getString(index);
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
     * Layout: byte 0 is marker 1, byte 1 fading, byte 2 progressIndex, byte 3 allStagesDone, byte
     * 4 dialogOpen, shorts at 5 and 7, byte 9 hasIntro. Every section saves the whole buffer.
     */
    private static void writeSaveSection(int section) {
        switch (section) {
            case 0:
                Engine.putByte(saveData, 0, (byte) 1);
                Engine.putShort(saveData, 5, (short) currentLevel);
                // cheatUnlockCount must be at least 1 here; at 0 the index is -1 and throws before
                // anything is saved.
                Engine.putShort(saveData, 7, (short) levelOrder[cheatUnlockCount - 1]);
                Engine.putByte(saveData, 1, (byte) (fading ? 1 : 0));
                Engine.putByte(saveData, 4, (byte) (dialogOpen ? 1 : 0));
                Engine.putByte(saveData, 2, (byte) progressIndex);
                Engine.putByte(saveData, 9, (byte) (hasIntro ? 1 : 0));
                break;
            case 1:
                Engine.putByte(saveData, 1, (byte) (fading ? 1 : 0));
                Engine.putByte(saveData, 4, (byte) (dialogOpen ? 1 : 0));
                Engine.putByte(saveData, 2, (byte) progressIndex);
                Engine.putByte(saveData, 3, (byte) (allStagesDone ? 1 : 0));
                break;
            case 2:
            case 3:
                Engine.putShort(saveData, 5, (short) currentLevel);
                Engine.putByte(saveData, 3, (byte) (allStagesDone ? 1 : 0));
                Engine.putShort(saveData, 7, (short) levelOrder[cheatUnlockCount - 1]);
                break;
            default:
                break;
        }

        try {
            // A failed save is printed and not rethrown, so callers cannot tell that it failed.
            Engine.saveRecord("MC2", saveData);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void readSaveData() {
        saveData = null;

        try {
            saveData = Engine.loadRecord("MC2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a buffer of at least 10 bytes with marker 1 is read; anything else, including a
        // failed load, is replaced by createSaveData.
        if (saveData != null && saveData.length >= 10 && saveData[0] == 1) {
            currentLevel = Engine.readShort(saveData, 5);
            lastStage = currentLevel;

            // Unlocks levelOrder entries 0 up to the stored short; a stored 2 unlocks the flags at
            // levelOrder[0], [1] and [2].
            for (int index = 0; index < levelOrder.length && index <= Engine.readShort(saveData, 7); ++index) {
                unlockedFlags[levelOrder[index]] = true;
            }

            // Becomes levelOrder[stored] + 1. A stored value outside levelOrder throws here, after
            // the flags above are already set.
            cheatUnlockCount = 1 + levelOrder[Engine.readShort(saveData, 7)];
            progressIndex = Engine.readByte(saveData, 2);
            allStagesDone = Engine.readByte(saveData, 3) == 1;
            dialogOpen = Engine.readByte(saveData, 4) == 1;
            hasIntro = Engine.readByte(saveData, 9) == 1;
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
        edgeLeft = 0;
        cheatUnlockCount = 1;
        canPlay = false;
        progressIndex = 0;

        for (int index = 1; index < unlockedFlags.length; ++index) {
            unlockedFlags[index] = false;
        }

    }

    public static void optionalFeedback(int value) {
        // Feedback goes to Engine only while dialogOpen is set, the same flag saved in byte 4.
        if (dialogOpen) {
            Engine.triggerFeedback(value);
        }
    }

    private static void drawPopup() {
        // fastMove is cleared once audioPlayer is gone and stays false until something sets it
        // again.
        if (audioPlayer == null) {
            fastMove = false;
        }

        if (fastMove) {
            sprites[5].setStyle(0);
            String text = getLabel(305);
            sprites[5].setText(text);
            int iconWidth;
            // Box width is the width of icon frame 85 plus the text width. For an icon of 40 and
            // text of 160 the total is 200, and the box spans x 214 to 426.
            int totalWidth = (iconWidth = sprites2[13].frameWidth(85)) + Sprite.textWidth();
            // Twice the text height, centred on y 180.
            int boxHeight = 2 * Sprite.textHeight();
            Engine.setAlphaColor(-1610612736);
            Engine.fillRect(Engine.graphics, 320 - totalWidth / 2 - 6, 180 - boxHeight / 2, totalWidth + 12, boxHeight);
            // The icon is centred half its width in from the box's left edge, and the text starts
            // right after it; both use y 180 and anchor 6.
            sprites2[13].drawFrame(Engine.graphics, 85, 320 - totalWidth / 2 + iconWidth / 2 - 0, 180, 6);
            sprites[5].drawString(Engine.graphics, text, 320 - totalWidth / 2 + iconWidth + 0, 180, 6);
        }

    }

}
