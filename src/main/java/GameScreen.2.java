/*
 * Keeps the shared static state of one game screen and runs its staged resource work one step per
 * call. runStep picks a sequence from transitionType (0 first load, 1 level load, 2 unload) and a
 * step from transitionStep, then advances transitionStep until it reaches transitionLength. Steps
 * open a Painter archive, read objects or build TextRenderer layers through createLayer and
 * createLayerFull, bind them into MenuList, close the archive, and finally run a byte script that
 * creates the level's actors. drawHud paints the bottom soft keys and a hint animation from
 * leftSoftKey, rightSoftKey and the menu's touch state. updateFade moves elapsedMillis between 0
 * and 300 and fires the action queued in fadeAction when a fade out ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Painter
{
    /**
     * Assigned by runScript when an actor of type 0 is created; drawHud reads its state to decide
     * whether the hint animation may show.
     */
    static Player2 player;
    public static Actor cursor;
    
    /**
     * One entry per index of sheets; loadLayer sets entries for the sheets that it creates only
     * once (0, 1, 7, 15, 49, 51, 53), and sheet 51 is also skipped once entry 53 is set.
     */
    static boolean[] sheetKept = new boolean[54];
    
    /**
     * The type 8 actor whose first param is 0, picked up by runScript; drawHud uses its waiting
     * and calling states to choose the hint animation.
     */
    public static Hero companion;
    
    /**
     * drawHud resets and clears this when the skip key is released during a transition.
     */
    public static SpeechBubble dialog;

    /**
     * drawHud tests this against 12, 13, 14, 17 and 20; in state 17 the skip key and the hint
     * animation can appear.
     */
    public static int currentState;
    /**
     * Chooses the sequence runStep walks: 0 for the first load, 1 for a level load, 2 for
     * unloading.
     */
    public static int transitionType;
    public static int transitionTarget;
    /**
     * Index of the next step inside the current sequence; runStep raises it by one after each step
     * until it reaches transitionLength.
     */
    public static int transitionStep;
    /**
     * Step count of the current sequence; once transitionStep reaches it, transitionDone is set and
     * transitionStep stops moving.
     */
    public static int transitionLength;
    public static boolean transitionDone;
    /**
     * State of the left soft key: -1 hides it, -2 shows frame 34 of layer 18 instead of the label.
     */
    public static int leftSoftKey = -1;
    /**
     * State of the right soft key: -1 hides it, -2 draws nothing more, -3 switches to the hint
     * animation path in drawHud.
     */
    public static int rightSoftKey = -1;
    /**
     * When true, drawHud first paints a black strip 320 wide and 15 high at y 225 behind the
     * soft-key labels.
     */
    public static boolean softKeyStrip = false;
    public static boolean hintShown;
    /**
     * Fade action queued for updateFade: 1 queues state 4, 2 opens the dialog, 3 closes it, 4
     * queues transitionTarget. A nonzero value while no fade runs starts a fade out.
     */
    public static int fadeAction;
    public static boolean popupActive;
    public static int popupKind;
    public static int popupLabel;
    public static String popupText;
    public static int popupChoice;
    public static boolean popupCancellable;
    public static int popupHeight;
    public static int saveVersion;
    public static int panelMode;
    public static int panelReveal;
    public static int language;
    public static Image[] images;
    public static TextRenderer[] sprites;
    public static Sprite panelSprite;
    public static TextRenderer[] sheets;
    public static String displayText;
    /**
     * Positive while fading in, negative while fading out, zero when idle.
     */
    public static int fadeState;
    /**
     * Fade progress in milliseconds, kept between 0 and 300 by updateFade.
     */
    public static long elapsedMillis;
    /**
     * Line layout returned by layoutLines for the current label text.
     */
    public static short[] lineLayout;
    public static boolean needsRedraw;
    public static int promptTimer;
    public static int levelIndex;
    public static int unusedR;
    private static byte[] spawnStream;
    public static final String[] levelPacks;
    public static int clipX;
    public static int clipY;
	static int maxCameraX;
    public static int explosionKind;
    public static int bulletCount;
    /**
     * loadLayer only builds layer n when its entry here is 1, unless isSolidType or isSpecialType
     * accepts n.
     */
    private static int[] slotFlags;
    /**
     * Rows of sheet index, layer inside that sheet, and resource index read from
     * archive "/10" during level-load step 67.
     */
    public static final int[][] slotTable;
    public static int spriteCount;
    public static int effectCount;
    static boolean scriptInForeground;
    static int heldKeys;
    static int cheatMessageTimer;
    private static int wipeCoverage;
    private static int wipeMode;
    public static AudioManager scriptPlayer;
    private static int starfieldFrames;
    public static int letterboxHeight;
    static Sprite hudAnim;
    /**
     * Diameter of the white circle drawn by drawHud; it shrinks by 20 each frame while positive.
     */
    static int flashDiameter;
    static int barSegments;
    public static int levelsReached;
    /**
     * ARGB pixels of the first image of sheet 37, row by row, width times height ints.
     */
    static int[] maskPixels;
    public static int matchedCount;
    /**
     * Object 7 of archive "/4", read during the first load.
     */
    static byte[] packedData;
    /**
     * For a palette slot k, column 2 of row k is the value passed to TextRenderer.loadPalette.
     */
    public static int[][] paletteTable;
    public static InputState menu;
    /**
     * drawHud consumes this flag to move touch region 13 once, then clears it.
     */
    public static boolean regionMovePending;
    
    
    /**
     * Builds sheets[n] from the open "/9" archive, once. It returns at once if the sheet
     * is not wanted for this level or the slot is already filled. Because a bare TextRenderer is
     * stored before the switch, a slot whose case skips creation still ends up non-null. Each case
     * picks the layer mask, alpha, transform and build options for its index, and any matching
     * palette is attached at the end.
     */
    private static void loadLayer(final int n) {
        if ((GameScreen.slotFlags[n] != 1 && !isSolidType(n) && !isSpecialType(n)) || GameScreen.sheets[n] != null) {
            return;
        }
        GameScreen.sheets[n] = new TextRenderer();
        switch (n) {
            case 0:
            case 49:
                // Layers 0 and 49 are rebuilt unless both once-only flags are already set.
                if (!GameScreen.sheetKept[0] || !GameScreen.sheetKept[49]) {
                    GameScreen.sheets[n] = createLayer(n, 0, false, false);
                    if (n == 0 || n == 49) {
                        GameScreen.sheets[n].setAlpha(3, 128);
                    }
                    else if (n == 1) {
                        GameScreen.sheets[n].setAlpha(4, 128);
                        GameScreen.sheets[n].setAlpha(9, 128);
                    }
                    if (n == 0) {
                        GameScreen.sheetKept[0] = true;
                        break;
                    }
                    if (n == 49) {
                        GameScreen.sheetKept[49] = true;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            case 1:
                if (!GameScreen.sheetKept[1]) {
                    GameScreen.sheets[n] = createLayer(n, 0, false, false);
                    if (n == 0 || n == 49) {
                        GameScreen.sheets[n].setAlpha(3, 128);
                    }
                    else if (n == 1) {
                        GameScreen.sheets[n].setAlpha(4, 128);
                        GameScreen.sheets[n].setAlpha(9, 128);
                    }
                    GameScreen.sheetKept[1] = true;
                    break;
                }
                break;
            case 51:
                if (GameScreen.sheetKept[53]) {
                    break;
                }
                // Layer 51 is not built once flag 53 has been set.
                GameScreen.sheets[n] = createLayer(n, 1, true, true);
                GameScreen.sheetKept[51] = true;
                break;
            case 23:
            case 31:
            case 40:
                GameScreen.sheets[n] = createLayer(n, 0, false, false);
                GameScreen.sheets[n].setAlpha(1, 128);
                break;
            case 26:
                GameScreen.sheets[n] = createLayer(n, 0, false, false);
                GameScreen.sheets[n].setAlpha(3, 128);
                break;
            case 36:
                GameScreen.sheets[n] = createLayer(n, 0, false, false);
                GameScreen.sheets[n].setAlpha(2, 168);
                break;
            case 9:
                // Operation 3 with value 1 sets transform 1 on layer 0, which is then built and
                // its data freed.
                GameScreen.sheets[n] = createLayerFull(n, 1, 3, 1, true, true, false);
                break;
            case 22:
                GameScreen.sheets[n] = createLayerFull(n, 1, 3, 1, true, true, false);
                break;
            case 21:
            case 34:
                // Alpha 140 is set on layer 0 before it is built.
                GameScreen.sheets[n] = createLayerFull(n, 1, 1, 140, true, true, false);
                break;
            case 53:
                if (GameScreen.sheetKept[53]) {
                    break;
                }
                GameScreen.sheets[n] = createLayerFull(n, 1, 1, 172, true, true, false);
                GameScreen.sheetKept[53] = true;
                break;
            case 7:
                if (GameScreen.sheetKept[7]) {
                    break;
                }
                GameScreen.sheets[n] = createLayer(n, 0, false, false);
                GameScreen.sheetKept[7] = true;
                break;
            case 18:
                if (GameScreen.sheetKept[18]) {
                    break;
                }
                GameScreen.sheets[n] = createLayer(n, 1, true, true);
                if (GameScreen.sheetKept[18]) {
                    GameScreen.sheetKept[18] = true;
                    break;
                }
                break;
            case 15:
                if (GameScreen.sheetKept[15]) {
                    break;
                }
                GameScreen.sheets[n] = createLayer(n, 0, false, false);
                GameScreen.sheetKept[15] = true;
                break;
            case 5:
            case 8:
            case 13:
            case 20:
            case 30:
            case 41:
                GameScreen.sheets[n] = createLayer(n, 0, false, false);
                break;
            case 35:
            case 25:
                GameScreen.sheets[n] = createLayer(n, 0, false, false);
                GameScreen.sheets[n].setTransform(0, 1);
                break;
            case 46:
                GameScreen.sheets[n] = createLayer(n, 0, false, false);
                GameScreen.sheets[n].setTransform(0, 2);
                GameScreen.sheets[n].setTransform(1, 2);
                // Built here rather than in createLayer because the transforms must be set first;
                // both layers are built, then the source data is freed.
                GameScreen.sheets[n].buildImages(0, 0, -1, -1);
                GameScreen.sheets[n].buildImages(1, 0, -1, -1);
                GameScreen.sheets[n].freeData();
                break;
            case 11:
                GameScreen.sheets[n] = createLayer(n, 0, false, false);
                GameScreen.sheets[n].setTransform(1, 2);
                GameScreen.sheets[n].setTransform(3, 2);
                GameScreen.sheets[n].setAlpha(1, 216);
                GameScreen.sheets[n].setAlpha(3, 216);
                break;
            case 43:
                // Mask 3 builds layers 0 and 1 of this resource.
                GameScreen.sheets[n] = createLayer(n, 3, true, true);
                break;
            case 37: {
                // Only the pixel data of this layer is kept.
                final TextRenderer layer = createLayer(n, 1, true, false);
                final Image image = layer.getImage(0);
                final int width = image.getWidth();
                final int height = image.getHeight();
                GameScreen.maskPixels = new int[width * height];
                // With scan length equal to width, pixel (x, y) lands at index y * width + x; a 4
                // by 3 image gives 12 ints.
                image.getRGB(GameScreen.maskPixels, 0, width, 0, 0, width, height);
                layer.dispose();
                break;
            }
            default:
                GameScreen.sheets[n] = createLayer(n, 1, true, true);
                break;
        }
        final int slot;
        // When findPaletteSlot gives a slot other than -1, that palette is loaded from paletteTable
        // and attached to the layer, including a bare placeholder layer.
        if ((slot = findPaletteSlot(n, "/9")) != -1) {
            TextRenderer.loadPalette(slot, GameScreen.paletteTable[slot][2]);
            GameScreen.sheets[n].setPalette(slot);
        }
    }
    
    private static void drawBackground() {
        MenuList.drawElement(3, 0, 0, 0);
        drawBackgroundGroup();
    }
    
    private static void drawBackgroundFrame(final int n) {
        // Group 2 is drawn while entry (2, 1) briefly holds n; the saved value is put back
        // afterwards.
        final short saved = MenuList.getValue(2, 1);
        MenuList.setValue(2, 1, (short)n);
        MenuList.drawAll(2, 0, 0);
        MenuList.setValue(2, 1, saved);
    }
    
    private static void drawBackgroundGroup() {
        MenuList.drawAll(2, 0, 0);
    }
    
    // Runs one step of the staged load (0, 1) or unload (2) sequence.
    private static void runStep() {
        // A failing step only prints its exception; the counter below still advances, so the
        // sequence never stalls on one step.
        try {
            if (GameScreen.transitionType != 0) {
                if (GameScreen.transitionType != 1) {
                    if (GameScreen.transitionType == 2) {
                        // Unload: 0 drops actors, state and tables, 1 frees the per-level layers,
                        // 2 frees images and Painter resources, 3 puts the title sprite back in
                        // menu slot 1.
                        switch (GameScreen.transitionStep) {
                            case 0: {
                                clearSprites();
                                resetGameState(true);
                                clearArrays();
                                break;
                            }
                            case 1: {
                                if (GameScreen.sheets != null) {
                                    for (int i = 0; i < 54; ++i) {
                                        // The eight kept indices are the layers loadLayer guards
                                        // with sheetKept, so they survive between levels along
                                        // with the sheets array.
                                        if (i != 1 && i != 0 && i != 49 && i != 18 && i != 15 && i != 53 && i != 7 && i != 51 && GameScreen.sheets[i] != null) {
                                            GameScreen.sheets[i].release();
                                            GameScreen.sheets[i] = null;
                                        }
                                    }
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                unloadImages();
                                Painter.releaseResources();
                                break;
                            }
                            case 3: {
                                drawTitleSprite();
                                MenuList.setSprite(1, GameScreen.sprites[1]);
                                break;
                            }
                        }
                    }
                }
                else {
                    // Level load: each archive is opened before the steps that read it and closed
                    // after; steps 11 to 64 build layers from "/9", 66 to 68 patch them from
                    // "/10", and 69 runs the level script.
                    switch (GameScreen.transitionStep) {
                        case 0: {
                            // Sprites 3 and 13 are dropped before the level load, and sprite 13 is
                            // also removed from menu slot 7.
                            if (GameScreen.sprites != null) {
                                if (GameScreen.sprites[3] != null) {
                                    GameScreen.sprites[3].freeData();
                                    GameScreen.sprites[3] = null;
                                }
                                if (GameScreen.sprites[13] != null) {
                                    MenuList.removeSprite(7);
                                    GameScreen.sprites[13] = null;
                                }
                            }
                            Painter.releaseResources();
                            break;
                        }
                        case 1: {
                            Painter.openArchive("/4");
                            loadArrays();
                            Painter.closeArchive();
                            break;
                        }
                        case 2: {
                            // The text pack is named after the language and read with levelIndex + 1.
                            loadTexts("/" + Painter.resourceName(GameScreen.language), GameScreen.levelIndex + 1);
                            break;
                        }
                        case 3: {
                            // levelPacks holds two archive names per level; for levelIndex 3,
                            // entry 6 is opened here and entry 7 in step 6.
                            Painter.openArchive(GameScreen.levelPacks[GameScreen.levelIndex << 1]);
                            break;
                        }
                        case 4: {
                            loadTileSheets();
                            break;
                        }
                        case 5: {
                            Painter.closeArchive();
                            break;
                        }
                        case 6: {
                            Painter.openArchive(GameScreen.levelPacks[(GameScreen.levelIndex << 1) + 1]);
                            beginLevelLoad();
                            break;
                        }
                        case 7: {
                            loadTileLayers();
                            break;
                        }
                        case 8: {
                            Painter.closeArchive();
                            break;
                        }
                        case 9: {
                            loadSpawnTable();
                            break;
                        }
                        case 10: {
                            Painter.openArchive("/9");
                            // Allocated only when missing, so kept layers from an earlier level
                            // stay in place.
                            if (GameScreen.sheets == null) {
                                GameScreen.sheets = new TextRenderer[54];
                                break;
                            }
                            break;
                        }
                        default: {
                            // Steps 11 to 64 map to layers 0 to 53, one per call; transitionStep 48
                            // loads layer 37.
                            if (GameScreen.transitionStep >= 11 && GameScreen.transitionStep < 65) {
                                loadLayer(GameScreen.transitionStep - 11);
                                break;
                            }
                            if (GameScreen.transitionStep == 65) {
                                Painter.closeArchive();
                                break;
                            }
                            if (GameScreen.transitionStep == 66) {
                                Painter.openArchive("/10");
                                break;
                            }
                            if (GameScreen.transitionStep == 67) {
                                for (int j = 0; j < GameScreen.slotTable.length; ++j) {
                                    // Only layers that loadLayer actually built receive the
                                    // replacement bytes.
                                    if (GameScreen.sheets[GameScreen.slotTable[j][0]] != null) {
                                        GameScreen.sheets[GameScreen.slotTable[j][0]].replaceLayer(GameScreen.slotTable[j][1], Painter.readBytes(GameScreen.slotTable[j][2]));
                                    }
                                }
                                break;
                            }
                            if (GameScreen.transitionStep == 68) {
                                Painter.closeArchive();
                                break;
                            }
                            if (GameScreen.transitionStep == 69) {
                                // The script runs only when spawnStream is set, but bar segments
                                // and timers are reset either way.
                                if (GameScreen.spawnStream != null) {
                                    runScript(GameScreen.spawnStream);
                                    sortSprites(0);
                                }
                                updateBarSegments();
                                resetTimers();
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            else {
                // First load: fonts from "/2", sprites from "/5" and "/6", data from "/4", sounds
                // from "/3", menu setup from "/7", and image 0 from "/8".
                switch (GameScreen.transitionStep) {
                    case 0: {
                        loadTextPack('/' + Painter.resourceName(GameScreen.language), 0);
                        break;
                    }
                    case 1: {
                        Painter.openArchive("/2");
                        break;
                    }
                    case 2: {
                        // Both fonts use mask 7 (layers 0 to 2) and are not built, so their data
                        // stays for the glyph map set in step 3.
                        GameScreen.sprites[5] = createLayer(2, 7, false, false);
                        GameScreen.sprites[6] = createLayer(1, 7, false, false);
                        int k;
                        if (hasPaletteFor(2, "/2") && (k = findPaletteSlot(2, "/2")) != -1) {
                            TextRenderer.loadPalette(k, GameScreen.paletteTable[k][2]);
                            GameScreen.sprites[5].setPalette(k);
                        }
                        if (hasPaletteFor(1, "/2") && (k = findPaletteSlot(1, "/2")) != -1) {
                            TextRenderer.loadPalette(k, GameScreen.paletteTable[k][2]);
                            GameScreen.sprites[6].setPalette(k);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // The glyph map from object 0 is set on the first font and copied to the
                        // second, which is then refreshed.
                        final short[] array = (short[])Painter.readObject(0);
                        GameScreen.sprites[5].setGlyphMap(array);
                        GameScreen.sprites[6].copyGlyphs(GameScreen.sprites[5]);
                        GameScreen.sprites[6].refresh();
                        break;
                    }
                    case 4: {
                        Painter.closeArchive();
                        break;
                    }
                    case 5: {
                        Painter.openArchive("/5");
                        break;
                    }
                    case 6: {
                        // An existing sprites[1] is kept, so a second first-load run does not
                        // rebuild it.
                        if (GameScreen.sprites[1] == null) {
                            GameScreen.sprites[1] = createLayer(1, 1, true, true);
                        }
                        Painter.closeArchive();
                        break;
                    }
                    case 7: {
                        Painter.openArchive("/6");
                        GameScreen.sprites[3] = createLayer(0, 1, true, true);
                        break;
                    }
                    case 8: {
                        GameScreen.sprites[3] = createLayer(0, 1, true, true);
                        break;
                    }
                    case 9: {
                        GameScreen.sprites[4] = createLayer(1, 0, false, false);
                        GameScreen.sprites[9] = createLayer(3, 0, false, false);
                        GameScreen.sprites[10] = createLayer(4, 1, true, true);
                        GameScreen.sprites[15] = createLayer(7, 1, true, true);
                        GameScreen.sprites[16] = createLayer(8, 0, false, false);
                        GameScreen.sprites[11] = createLayer(5, 0, false, false);
                        GameScreen.sprites[13] = createLayer(6, 1, true, true);
                        break;
                    }
                    case 10: {
                        GameScreen.sprites[8] = createLayer(2, 0, false, false);
                        break;
                    }
                    case 11: {
                        Painter.closeArchive();
                        break;
                    }
                    case 12: {
                        Painter.openArchive("/4");
                        GameScreen.packedData = (byte[])Painter.readObject(7);
                        Painter.closeArchive();
                        break;
                    }
                    case 13: {
                        Painter.openArchive("/3");
                        prepareSounds();
                        break;
                    }
                    case 14: {
                        Painter.closeArchive();
                        break;
                    }
                    case 15: {
                        Painter.openArchive("/7");
                        // Slots 0 to 9 are cleared while "/7" is still open.
                        MenuList.init();
                        MenuList.clearSlot(0);
                        MenuList.clearSlot(1);
                        MenuList.clearSlot(2);
                        MenuList.clearSlot(3);
                        MenuList.clearSlot(4);
                        MenuList.clearSlot(5);
                        MenuList.clearSlot(6);
                        MenuList.clearSlot(7);
                        MenuList.clearSlot(8);
                        MenuList.clearSlot(9);
                        Painter.closeArchive();
                        break;
                    }
                    case 16: {
                        // Must follow steps 2 to 10, which create the fonts and sprites bound
                        // here; slot 6 is left unset.
                        MenuList.setFont(0, GameScreen.sprites[5]);
                        MenuList.setFont(1, GameScreen.sprites[6]);
                        MenuList.setSprite(0, GameScreen.sprites[3]);
                        MenuList.setSprite(1, GameScreen.sprites[1]);
                        MenuList.setSprite(2, GameScreen.sprites[9]);
                        MenuList.setSprite(3, GameScreen.sprites[10]);
                        MenuList.setSprite(4, GameScreen.sprites[11]);
                        MenuList.setSprite(5, GameScreen.sprites[4]);
                        MenuList.setSprite(7, GameScreen.sprites[13]);
                        break;
                    }
                    case 17: {
                        Painter.openArchive("/8");
                        final byte[] bytes;
                        // Image 0 is decoded directly from the raw bytes of resource 0 in "/8".
                        GameScreen.images[0] = Image.createImage(bytes = Painter.readBytes(0), 0, bytes.length);
                        Painter.closeArchive();
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Once transitionStep reaches transitionLength, transitionDone stops further increments;
        // with transitionLength 70 on a level load, steps 0 to 69 each run once.
        if (!GameScreen.transitionDone) {
            GameScreen.transitionStep++;
            if (GameScreen.transitionStep >= GameScreen.transitionLength) {
                GameScreen.transitionDone = true;
            }
        }
    }
    
    /**
     * Reads objects 0 to 6 of the open "/4" archive into the actor tables; object 4 goes to
     * Player2 and 5 and 6 to Actor.
     */
    private static void loadArrays() {
        Hero.moveTable = (int[][])Painter.readObject(0);
        Hero.moveValues = (int[])Painter.readObject(1);
        Hero.moveLinks = (int[][])Painter.readObject(2);
        Actor.typeTable = (int[][])Painter.readObject(3);
        Actor.typeFlags = (int[])Painter.readObject(5);
        Actor.typeValues = (int[])Painter.readObject(6);
        Player2.actionTable = (int[])Painter.readObject(4);
    }
    
    private static void clearArrays() {
        // Drops every table reference set by loadArrays, so these must be reloaded before actors
        // are created again.
        Hero.moveTable = null;
        Hero.moveValues = null;
        Hero.moveLinks = null;
        Actor.typeTable = null;
        Actor.typeFlags = null;
        Actor.typeValues = null;
        Player2.actionTable = null;
    }
    
    // Each record is a count byte followed by that many little-endian shorts.
    private static void runScript(final byte[] data) {
        // Starts a fade out and resets wipeCoverage to 32 and starfieldFrames to 0 before any actor
        // is created.
        startFadeOut();
        GameScreen.wipeCoverage = 32;
        GameScreen.starfieldFrames = 0;
        short pos = 0;
        int index = 0;
        try {
            while (pos < data.length) {
                // The count byte is read unsigned, so a record holds 0 to 255 shorts.
                final short[] record = new short[data[pos++] & 0xFF];
                for (int i = 0; i < record.length; ++i) {
                    // Low byte first: bytes 02 05 00 10 01 give the record {5, 272}.
                    record[i] = (short)((data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8);
                    pos += 2;
                }
                final short id;
                final Actor loaded;
                // record[0] is the id handed to Actor.create together with the full record.
                if ((loaded = Actor.create(id = record[0], record)).type == 0) {
                    GameScreen.player = (Player2)loaded;
                }
                if (loaded.type == 8) {
                    // A type 8 actor with first param 0 becomes the companion, gets a marker
                    // sprite from layer 7 at its position playing animation 118, and has flag bit
                    // 0x4 set.
                    if (loaded.params[0] == 0) {
                        (GameScreen.companion = (Hero)loaded).marker = null;
                        GameScreen.companion.marker = new Sprite(GameScreen.sheets[7], ((Actor)GameScreen.companion).x, ((Actor)GameScreen.companion).y);
                        GameScreen.companion.marker.setAnimation(118, -1);
                        ((Actor)GameScreen.companion).flags |= 0x4;
                    }
                    else if (loaded.params[9] != -1) {
                        // Other type 8 actors with params[9] set get their own AudioManager, which
                        // loads and plays that sound.
                        loaded.audio = null;
                        loaded.audio = new AudioManager();
                        loaded.audio.load(AudioManager.indexOf(loaded.params[9]));
                        loaded.audio.play();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private static TextRenderer createLayer(final int resource, final int layers, final boolean build, final boolean release) {
        // Operation 0 means the chosen layers are only built, with no alpha or transform change.
        return createLayerFull(resource, layers, 0, 0, build, release, false);
    }
    
    // Loads a resource and applies the chosen operation to every layer set in the bit mask.
    private static TextRenderer createLayerFull(final int resource, final int layers, final int operation, final int value, final boolean build, final boolean release, final boolean mode) {
        final TextRenderer textRenderer;
        (textRenderer = new TextRenderer()).load(Painter.readBytes(resource), 0);
        if (mode) {
            textRenderer.setMode(true);
        }
        // The loop stops when no higher bits remain; mask 5 (binary 101) visits i = 0, 1, 2 and
        // acts on layers 0 and 2.
        for (int i = 0; layers >> i != 0; ++i) {
            if ((layers >> i & 0x1) != 0x0) {
                // Operation 1 sets alpha to value, 2 converts the layer, 3 sets transform value;
                // any other code changes nothing.
                if (operation != 0) {
                    if (operation == 1) {
                        textRenderer.setAlpha(i, value);
                    }
                    else if (operation == 2) {
                        textRenderer.convertLayer(i);
                    }
                    else if (operation == 3) {
                        textRenderer.setTransform(i, value);
                    }
                }
                if (build) {
                    textRenderer.buildImages(i, 0, -1, -1);
                }
            }
        }
        // Source data is freed only when layers were built and release is set; callers that build
        // later pass build false.
        if (build && release) {
            textRenderer.freeData();
        }
        return textRenderer;
    }
    
    private static void prepareSounds() {
        // Called while archive "/3" is open during the first load.
        loadSounds();
    }
    
    private static void setSoftKeys(final int rightKey, final int leftKey, final boolean strip) {
        // Sets the right key state, left key state and the strip flag together for drawHud.
        GameScreen.leftSoftKey = leftKey;
        GameScreen.rightSoftKey = rightKey;
        GameScreen.softKeyStrip = strip;
    }
   
    private static void drawHud() {
        Graphics graphics = Painter.graphics;
        if (Painter.isBufferReady()) {
            graphics = Painter.graphics;
        }
        // Draws only when a redraw is flagged, when paused, when a script runs outside modes 12 to
        // 14, or in modes 20 and 17.
        if (GameScreen.needsRedraw || Painter.paused || (GameScreen.scriptPlayer != null && GameScreen.currentState != 12 && GameScreen.currentState != 13 && GameScreen.currentState != 14) || GameScreen.currentState == 20 || GameScreen.currentState == 17) {
            if (GameScreen.softKeyStrip) {
                graphics.setColor(0);
                Painter.fillRect(graphics, 0, 225, 320, 15);
            }
            // Left key: frame 24 while pressed, dragged or held in region 12, else 23, at (0,
            // 240), with string 1 at x 30.
            if (GameScreen.menu.leftVisible && GameScreen.leftSoftKey != -1 && GameScreen.rightSoftKey != -3 && GameScreen.leftSoftKey != -2) {
                if (GameScreen.menu.isTouched(12)) {
                    if (GameScreen.menu.isPressed()) {
                        GameScreen.sprites[10].drawFrame(Painter.graphics, 24, 0, 0, 240, 0);
                    }
                    else if (!GameScreen.menu.isDragging() && !GameScreen.menu.isHeld()) {
                        GameScreen.sprites[10].drawFrame(Painter.graphics, 23, 0, 0, 240, 0);
                    }
                    else {
                        GameScreen.sprites[10].drawFrame(Painter.graphics, 24, 0, 0, 240, 0);
                    }
                }
                else {
                    GameScreen.sprites[10].drawFrame(Painter.graphics, 23, 0, 0, 240, 0);
                }
                GameScreen.sprites[6].drawString(Painter.graphics, getString(1), 30, 225, 3);
            }
            // Right key: frame 31 while pressed, dragged or held in region 13, else 29, at (320,
            // 240), with string 2 at x 290.
            if (GameScreen.menu.rightVisible && GameScreen.rightSoftKey != -1 && GameScreen.rightSoftKey != -3 && GameScreen.rightSoftKey != -2) {
                if (GameScreen.menu.isTouched(13)) {
                    if (GameScreen.menu.isPressed()) {
                        GameScreen.sprites[10].drawFrame(Painter.graphics, 31, 0, 320, 240, 0);
                    }
                    else if (!GameScreen.menu.isDragging() && !GameScreen.menu.isHeld()) {
                        GameScreen.sprites[10].drawFrame(Painter.graphics, 29, 0, 320, 240, 0);
                    }
                    else {
                        GameScreen.sprites[10].drawFrame(Painter.graphics, 31, 0, 320, 240, 0);
                    }
                }
                else {
                    GameScreen.sprites[10].drawFrame(Painter.graphics, 29, 0, 320, 240, 0);
                }
                GameScreen.sprites[6].drawString(Painter.graphics, getString(2), 290, 225, 3);
            }
            if (GameScreen.sprites == null || GameScreen.sprites[6] == null) {
                return;
            }
            GameScreen.sprites[6].selectColor(0);
            // A left state of -2 replaces the label with frame 34 of layer 18 while the menu is
            // visible.
            if (!GameScreen.menu.hidden && GameScreen.leftSoftKey != -1 && GameScreen.leftSoftKey == -2 && GameScreen.sheets != null && GameScreen.sheets[18] != null) {
                GameScreen.sheets[18].drawFrame(graphics, 34, 0, 0, 240, 0);
            }
            if (GameScreen.rightSoftKey != -1) {
                // A skippable script in state 17 turns the right key into a skip key labelled with
                // string 5.
                if (GameScreen.scriptPlayer != null && GameScreen.scriptPlayer.skippable && GameScreen.currentState == 17) {
                    if (GameScreen.currentState == 17) {
                        if (GameScreen.regionMovePending || GameScreen.hintShown) {
                            // The first request moves region 13 to x 248, y 212, 72 by 28.
                            GameScreen.menu.setRegion(13, 248, 212, 72, 28);
                            GameScreen.regionMovePending = false;
                            GameScreen.hintShown = false;
                        }
                        if (GameScreen.menu.isTouched(13)) {
                            if (GameScreen.menu.isPressed()) {
                                GameScreen.sprites[10].drawFrame(Painter.graphics, 31, 0, 320, 240, 0);
                            }
                            else if (!GameScreen.menu.isDragging() && !GameScreen.menu.isHeld()) {
                                GameScreen.sprites[10].drawFrame(Painter.graphics, 29, 0, 320, 240, 0);
                            }
                            else {
                                GameScreen.sprites[10].drawFrame(Painter.graphics, 31, 0, 320, 240, 0);
                            }
                            // Releasing the skip key during a transition stops the script, marks
                            // it skipped, and drops the dialog.
                            if (GameScreen.dialog != null && GameScreen.scriptInForeground && !GameScreen.menu.isDragging() && !GameScreen.menu.isHeld()) {
                                GameScreen.scriptPlayer.running = false;
                                GameScreen.scriptPlayer.skipped = true;
                                GameScreen.dialog.reset();
                                GameScreen.dialog = null;
                            }
                        }
                        else {
                            GameScreen.sprites[10].drawFrame(Painter.graphics, 29, 0, 320, 240, 0);
                        }
                        GameScreen.sprites[6].drawString(Painter.graphics, getString(5), 290, 225, 3);
                        return;
                    }
                }
                else {
                    if (GameScreen.rightSoftKey == -2) {
                        return;
                    }
                    if (GameScreen.rightSoftKey == -3) {
                        // The hint shows only in state 17 while the player is free, no
                        // letterbox shows, wipeMode is 0 and no dialog is open.
                        if (GameScreen.currentState != 17 || GameScreen.player.state == 38 || GameScreen.player.busy || (GameScreen.player.linkedActor != null && GameScreen.player.linkedActor.type == 26)) {
                            return;
                        }
                        if (GameScreen.letterboxHeight > 0 || GameScreen.wipeMode != 0 || GameScreen.dialog != null) {
                            return;
                        }
                        final TextRenderer textRenderer = GameScreen.sheets[18];
                        // Created from layer 18 on first use and advanced by the frame time on
                        // every call.
                        if (GameScreen.hudAnim == null) {
                            GameScreen.hudAnim = new Sprite(textRenderer, 0, 0);
                        }
                        GameScreen.hudAnim.update(Painter.frameTime);
                        if (GameScreen.regionMovePending) {
                            // On request, region 13 moves to x 165, y 0, 72 by 28, and hintShown is
                            // set so the skip-key path restores it later.
                            GameScreen.menu.setRegion(13, 165, 0, 72, 28);
                            GameScreen.regionMovePending = false;
                            GameScreen.hintShown = true;
                        }
                        GameScreen.hudAnim.setPosition(183, 30);
                        // Animation 26 while the companion is calling, 24 while it waits;
                        // otherwise the player must be idle and facing neither way before
                        // animation 56 is started.
                        if (GameScreen.companion != null && GameScreen.companion.isActive() && (GameScreen.companion.waiting || GameScreen.companion.calling)) {
                            if (GameScreen.companion.calling) {
                                if (GameScreen.hudAnim.isFinished() || GameScreen.hudAnim.animation != 26) {
                                    GameScreen.hudAnim.setAnimation(26, -1);
                                }
                            }
                            else if (GameScreen.companion.waiting && (GameScreen.hudAnim.isFinished() || GameScreen.hudAnim.animation != 24)) {
                                GameScreen.hudAnim.setAnimation(24, -1);
                            }
                        }
                        else {
                            if (!GameScreen.player.canAct() || GameScreen.player.actionState == 1 || GameScreen.player.direction == 1 || GameScreen.player.direction == -1 || GameScreen.player.busy || GameScreen.player.isLocked() || GameScreen.player.state == 38) {
                                return;
                            }
                            if (GameScreen.hudAnim.animation != 57 || GameScreen.hudAnim.isFinished()) {
                                GameScreen.hudAnim.setAnimation(56, -1);
                            }
                        }
                        // The button frame and the hint are drawn only for a waiting or calling
                        // companion; frame 7 while region 13 is pressed, else 6.
                        if (GameScreen.companion != null && GameScreen.companion.isActive() && (GameScreen.companion.waiting || GameScreen.companion.calling)) {
                            if (GameScreen.menu.isTouched(13)) {
                                if (GameScreen.menu.isPressed()) {
                                    GameScreen.sheets[53].drawFrame(Painter.graphics, 7, 0, 175, 30, 0);
                                }
                                else {
                                    GameScreen.sheets[53].drawFrame(Painter.graphics, 6, 0, 175, 30, 0);
                                }
                            }
                            else {
                                GameScreen.sheets[53].drawFrame(Painter.graphics, 6, 0, 175, 30, 0);
                            }
                            GameScreen.hudAnim.draw();
                            System.out.println("-------------------------------- aaaaaaaaaaaa ");
                        }
                        if (GameScreen.flashDiameter > 0) {
                            Painter.setColor(-1);
                            // The circle is centred at (22, 310); flashDiameter 100 fills a
                            // 100-wide box at (-28, 260), and the next frame uses 80.
                            Painter.fillArc(22 - (GameScreen.flashDiameter >> 1), 310 - (GameScreen.flashDiameter >> 1), GameScreen.flashDiameter, GameScreen.flashDiameter, 0, 360);
                            GameScreen.flashDiameter -= 20;
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }
  
    /**
     * Returns true on the frame a fade finishes. A fade out that ends with runAction set runs the
     * action in fadeAction; actions 2 and 3 start a fade in at once. fadeAction is cleared whenever
     * a fade out ends, even when runAction is false.
     */
    private static boolean updateFade(final boolean runAction) {
        if (GameScreen.fadeAction != 0 && GameScreen.fadeState == 0) {
            GameScreen.fadeState = -1;
        }
        if (GameScreen.fadeState > 0) {
            // From 0 with 120 ms frames, elapsed goes 120, 240, 360, then clamps to 300 and ends
            // the fade in.
            GameScreen.elapsedMillis += Painter.frameTime;
            GameScreen.needsRedraw = true;
            if (GameScreen.elapsedMillis > 300L) {
                GameScreen.elapsedMillis = 300L;
                GameScreen.fadeState = 0;
                return true;
            }
        }
        else if (GameScreen.fadeState < 0) {
            // From 300 with 120 ms frames, elapsed goes 180, 60, -60, then clamps to 0 and the
            // action runs on that third frame.
            GameScreen.elapsedMillis -= Painter.frameTime;
            GameScreen.needsRedraw = true;
            if (GameScreen.elapsedMillis <= 0L) {
                GameScreen.elapsedMillis = 0L;
                GameScreen.fadeState = 0;
                if (runAction) {
                    if (GameScreen.fadeAction == 4) {
                        queueState(GameScreen.transitionTarget);
                    }
                    else if (GameScreen.fadeAction == 1) {
                        queueState(4);
                    }
                    else if (GameScreen.fadeAction == 2) {
                        GameScreen.popupActive = true;
                        GameScreen.fadeState = 1;
                        GameScreen.menu.reset();
                    }
                    else if (GameScreen.fadeAction == 3) {
                        GameScreen.popupActive = false;
                        GameScreen.fadeState = 1;
                        GameScreen.menu.reset();
                    }
                }
                GameScreen.fadeAction = 0;
                return true;
            }
        }
        return false;
    }
    
    private static void showText(final String text) {
        // popupKind 0 and popupLabel -1 mark plain text; showLabel sets 1 and a string id
        // instead.
        GameScreen.popupKind = 0;
        GameScreen.popupLabel = -1;
        GameScreen.popupText = text;
        // Wraps the text to 164 pixels with font 6 and keeps the measured height for drawing.
        GameScreen.displayText = GameScreen.sprites[6].wrapText(GameScreen.popupText, 164);
        GameScreen.sprites[6].measureText(GameScreen.displayText);
        GameScreen.popupHeight = TextRenderer.lastTextHeight();
        GameScreen.needsRedraw = true;
    }

    /**
     * Takes its text from string popupLabel, wraps it like showText, and also lays out its
     * lines at width 184 with colour 0 into lineLayout.
     */
    private static void showLabel(final int label, final int choice, final boolean cancellable) {
        GameScreen.popupKind = 1;
        GameScreen.popupCancellable = cancellable;
        GameScreen.popupLabel = label;
        GameScreen.popupText = getString(label);
        GameScreen.popupChoice = choice;
        GameScreen.displayText = GameScreen.sprites[6].wrapText(GameScreen.popupText, 164);
        GameScreen.sprites[6].measureText(GameScreen.displayText);
        GameScreen.popupHeight = TextRenderer.lastTextHeight();
        GameScreen.sprites[6].selectColor(0);
        GameScreen.lineLayout = GameScreen.sprites[6].layoutLines(GameScreen.displayText, 184, 0);
        GameScreen.needsRedraw = true;
    }
	
}
