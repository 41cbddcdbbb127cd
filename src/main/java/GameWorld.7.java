/*
 * Keeps the game's shared static state and the per-frame helpers that other code calls. Key
 * callbacks OR bit masks into accumulators, and advanceKeyState, run once per frame, turns them
 * into the press, held and release sets that the query methods read. World positions are fixed
 * point with 8 fractional bits: toScreenX and toScreenY shift them down and subtract the camera,
 * and the distance and rectangle tests work on the same units. It also holds the actor list, a
 * tile cost grid, the floating action panel that follows a target entity, the cheat code entry, a
 * paged text screen, letterbox fade bars, corner effect spawning and a button-mash meter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends MathUtil {

    static boolean effectsEnabled = true;
    static PlayerCharacter player;
    public static Entity cursor;
    static Entity cheatTarget;
    static Entity bossSprite;
    public static Entity activeUnit;
    public static int iconIndex;
    public static int gameMode;
    public static int cursorMode;
    public static boolean flagLoaded;
    public static boolean soundOn;
    public static int frameCount;
    public static int frame;
    public static int frameCounter2;
    public static final int[] barX = {303, 106, 73, 45, 79};
    public static int frameDelay;
    public static String currentText;
    public static int frameDelay2;
    public static byte[] saveData;
    public static final int[][] levelThresholds;
    static Image hudImage;
    static Graphics gfx;
    public static boolean[] unlockedFlags;
    public static Image[] images;
    public static Animation[] sprites;
    public static Sprite counterAnimation;
    public static Animation[] sprites2;
    public static boolean allStagesDone;
    /**
     * Index 0 and 1 are the tile grid's width and height in tiles, and index 2 and 3 are the
     * world's size in pixels. The tile cost methods and the camera bounds reset in applyCheat both
     * read these values.
     */
    public static int[] defaultStats;
    /**
     * Tile cost grid in row-major order with width defaultStats[0]. Each byte holds the cost minus
     * one.
     */
    private static byte[] saveBuffer2;
    public static final int[] jumpTable;
    public static int clipX;
    public static int actorCount;
    public static Entity[] actors;
    static boolean bossActive;
    public static Sprite actionPanel;
    public static int lastAnim;
    static int cooldown;
    static boolean cheatEnabled;
    public static boolean debugMode;
    /**
     * Keys whose press arrived since the previous advanceKeyState, minus those released in the
     * same frame. isKeyHeld and anyKeyHeld read this set, so it is an edge set and not a held set.
     */
    static int keysDown;
    /**
     * Press bits gathered by keyPressed between two advanceKeyState calls. They are cleared every
     * frame.
     */
    static int keysPressed;
    /**
     * Keys currently down. Presses add to it, releases remove from it, and advanceKeyState copies
     * it into keysPrev.
     */
    static int keysPendingEdge;
    /**
     * Keys held as of the last advanceKeyState. keyPressed also ORs new presses in at once, and
     * wasKeyHeld reads it.
     */
    static int keysPrev;
    /**
     * Counts frames while keysPrev is non-zero. It restarts at -1 (then 0 after the increment)
     * whenever the held set changes.
     */
    static int lastKey;
    /**
     * Release bits of the last completed frame, read by wasKeyReleased.
     */
    static int coins3;
    static int keysReleasedCur;
    /**
     * The last non-zero press set, kept across empty frames. isKeyJustPressed and the cheat
     * selection in updateCheatInput compare against it.
     */
    static int bonus;
    /**
     * Frames since bonus was last refreshed. It is reset to 0 and then incremented, so it reads 1
     * on the frame right after a press.
     */
    static int lastKeyFrames;
    static int[] cheatSequence;
    static int[] cheatMasks;
    static String[] cheatNames;
    static boolean cheatEntryActive;
    static int cheatIndex;
    public static boolean cheatMenuOpen;
    public static boolean cheatInvincible;
    public static boolean cheatSpeedBoost;
    public static boolean cheatNoCooldown;
    public static boolean cheatFreeUnits;
    public static boolean cheatFastBuild;
    static String cheatMessage;
    static int labelIndex;
    private static boolean firstRun;
    /**
     * creditsIndex, creditsEnd and blinkTicks use -1 to mean no text screen is pending.
     */
    static int creditsIndex;
    static int creditsEnd;
    static int blinkTicks;
    static boolean menuOpen;
    static boolean creditsActive;
    private static int fadeAlpha;
    /**
     * 0 means no fade, 1 means the bars shrink from 16 to 0, and 2 means they grow from 0 to 16
     * and stay there.
     */
    private static int fadeMode;
    public static int hp;
    /**
     * Counts live type-0 effects spawned by spawnEffect, which stops spawning them once this
     * reaches 3.
     */
    public static int maxHp;
    public static int mp;
    public static int baseSpeed;
    public static int baseJump;
    public static boolean invincible;
    public static boolean slowMo;
    public static int difficulty;
    public static AudioPlayer audioPlayer;
    public static String[] creditLines;
    public static int cheatUnlockCount;

    /**
     * Positions and animates actionPanel over the given entity once per frame. A change of entity
     * id replays the one-shot intro (animation 7 or 10), and when that finishes it switches to the
     * looping variant (8 or 11). cooldown is decremented on every call, even on the early returns.
     * A null entity resets lastAnim, so the next entity shown always replays the intro.
     */
    private static void updateTargetPanel(Entity entity) {
        cooldown--;
        if (audioPlayer != null) {
            return;
        }
        if (player.isInAutoMove() && player.attackPhase != -1) {
            return;
        }
        if (entity == null) {
            lastAnim = -1;
            return;
        }
        // The panel is created lazily at the entity's screen position. lastAnim is reset so the id
        // check below starts the intro.
        if (actionPanel == null) {
            actionPanel = new Sprite(sprites2[13], toScreenX(entity.posX), toScreenY(entity.posY));
            actionPanel.play(7, 1);
            lastAnim = -1;
        }
        if (lastAnim != entity.id) {
            lastAnim = entity.id;
            if (entity.type == 11) {
                actionPanel.play(7, 1);
            } else {
                actionPanel.play(10, 1);
            }
        } else if (actionPanel.isFinished()) {
            if (entity.type == 11) {
                actionPanel.play(8, -1);
            } else {
                actionPanel.play(11, -1);
            }
        }
        // The panel's animation does not advance while the player's state is 3, but its position
        // still updates.
        if (((Entity) player).state != 3) {
            actionPanel.update(MathUtil.tick);
        }
        int drawX = toScreenX(entity.posX);
        int drawY = toScreenY(entity.posY);
        if (entity.type == 11) {
            if (entity.attrs[2] > 0 && entity.attrs[2] != 100) {
                drawY += 0 * entity.attrs[2] / 100;
            } else {
                drawY += 0;
            }
        } else if (entity.type == 1) {
            // While the entity is in states 34 to 37 the method returns before setPosition, so the
            // panel stays where it was last placed.
            if (entity.state == 37 || entity.state == 36 || entity.state == 34 || entity.state == 35) {
                return;
            }
            if (player.isInAutoMove()) {
                actionPanel.play(27, -1);
            } else if (player.isRidingMount()) {
                actionPanel.play(11, -1);
            } else if (player.isInCutscene()) {
                actionPanel.play(29, -1);
            } else {
                actionPanel.play(28, -1);
            }
            // 16416 is the OR of the masks keyCodeToMask gives for key -5 (16384) and KEY_NUM5
            // (32). When neither is held and cooldown has not run out, animation 28 is held at its
            // middle frame.
            if (actionPanel.currentAnim == 28 && cooldown >= 0 && !wasKeyHeld(16416)) {
                actionPanel.setFrame(actionPanel.getFrameCount() / 2);
            }
            if (entity.state == 40) {
                if (entity.isFlipped()) {
                    drawX += 45;
                } else {
                    drawX -= 45;
                }
                drawY += 25;
            }
            if (entity.isFlipped()) {
                drawX -= 3;
            } else {
                drawX += 3;
            }
            if (entity.hasSideOffset()) {
                drawX -= 18;
            }
            if (player.isInAutoMove()) {
                drawY -= 98;
            } else if (player.isRidingMount()) {
                // When riding a mount, the panel's y comes from the entity's anchor point instead
                // of its position.
                drawY = toScreenY(entity.anchor[1]) + 15;
            } else {
                drawY -= 65;
            }
        } else if (entity.type == 19) {
            drawY -= 35;
        } else if (entity.type == 22) {
            int extra = 0;
            if (entity.getAction() != 6 && entity.getAction() != 20 && !entity.isBusy()) {
                actionPanel.play(12, -1);
                int offset = -20;
                // attrs[19] scales the offset as a percentage. For example, 50 turns -20 into
                // -20*50/100 = -10.
                if (entity.attrs[19] > 0) {
                    offset = -20 * entity.attrs[19] / 100;
                }
                drawY += offset;
            } else {
                actionPanel.play(11, -1);
                int offset = -10;
                if (entity.isBusy()) {
                    offset = -10;
                }
                if (entity.attrs[19] > 0) {
                    offset = -10 * entity.attrs[19] / 100;
                }
                drawY += offset;
            }
        } else if (entity.type == 21) {
            drawY -= 23;
        } else if (entity.type != 12) {
            if (entity.type == 27) {
                drawY -= 25;
            } else {
                if (entity.type != 31) {
                    return;
                }
                drawY -= 65;
            }
        }
        actionPanel.setPosition(drawX, drawY);
        // While the player has an active item, the panel animation restarts every frame for
        // non-type-11 entities. For type 11 it restarts only once, when cheatEnabled was set, and
        // that flag is consumed here.
        if (player.activeItem != -1 && (entity.type != 11 || cheatEnabled)) {
            cheatEnabled = false;
            actionPanel.restart();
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
            Entity.pool[i] = null;
            Entity.poolCount = 0;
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
        if (first.priority < second.priority) {
            return true;
        }
        if (first.priority == second.priority && first.posY < second.posY) {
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
     * Runs only while debugMode is true, and always clears debugMode afterwards. Actors with flag
     * bit 0x8000 are released and removed. Survivors shift down in their original order, and
     * actorCount becomes the survivor count.
     */
    private static void compactEntities() {
        if (debugMode) {
            int removed = 0;
            int skipped = 0;
            int write = 0;
            for (int read = 0; read < actorCount; read++) {
                if ((((Entity) actors[read]).flags & 0x8000) != 0) {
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
        debugMode = false;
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
     * toggle was switched off. labelIndex is set to 30 along with the message. Indexes 5 and 6 do
     * nothing. Cases 0, 8 and 9 act only in gameMode 17.
     */
    static void applyCheat(int index) {
        switch (index) {
            case 0:
                if (gameMode != 17) {
                    return;
                }
                cheatInvincible = !cheatInvincible;
                // Switching cheat 0 off puts the player back in a standing state: movement
                // stopped, state 1, action 0, priority 20. Camera bounds return to the whole world
                // size and every target reference is cleared.
                if (!cheatInvincible) {
                    player.moveX = 0;
                    player.moveY = 0;
                    ((Entity) player).state = 1;
                    player.setAction(0, -1);
                    ((Entity) player).priority = 20;
                    PlayerCharacter.cameraBounds[0] = 0;
                    PlayerCharacter.cameraBounds[1] = 0;
                    PlayerCharacter.cameraBounds[2] = defaultStats[2];
                    PlayerCharacter.cameraBounds[3] = defaultStats[3];
                    player.currentTarget = null;
                    player.nextTarget = null;
                    cheatTarget = null;
                }
                cheatMessage = cheatNames[index];
                if (!cheatInvincible) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                labelIndex = 30;
                return;
            case 1:
                cheatSpeedBoost = !cheatSpeedBoost;
                cheatMessage = cheatNames[index];
                if (!cheatSpeedBoost) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                labelIndex = 30;
                return;
            case 2:
                cheatNoCooldown = !cheatNoCooldown;
                cheatMessage = cheatNames[index];
                if (!cheatNoCooldown) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                labelIndex = 30;
                return;
            case 3:
                cheatFreeUnits = !cheatFreeUnits;
                cheatMessage = cheatNames[index];
                if (!cheatFreeUnits) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                labelIndex = 30;
                return;
            case 4:
                cheatFastBuild = !cheatFastBuild;
                cheatMessage = cheatNames[index];
                if (!cheatFastBuild) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                labelIndex = 30;
                return;
            case 7:
                cheatMessage = cheatNames[index];
                labelIndex = 30;
                allStagesDone = true;
                // Unlocking everything sets the unlock count to the jump table's length and marks
                // every unlocked flag true.
                cheatUnlockCount = jumpTable.length;
                for (int i = 0; i < unlockedFlags.length; i++) {
                    unlockedFlags[i] = true;
                }
                break;
            case 8:
                if (gameMode != 17) {
                    return;
                }
                cheatMessage = cheatNames[index];
                labelIndex = 30;
                restartLevel();
                return;
            case 9:
                if (gameMode != 17) {
                    return;
                }
                cheatMessage = cheatNames[index];
                labelIndex = 30;
                resetGame();
                break;
        }
    }
    private static void closeCheatMenu() {
        cheatEntryActive = false;
        cheatMenuOpen = false;
        cheatMessage = "Close Cheat";
        labelIndex = 30;
    }
    /**
     * Reads the cheat keys once per frame after advanceKeyState. '#' starts entering the code
     * sequence while the menu is closed. While the menu is open, '#' applies the first cheat whose
     * mask matches the last press set (bonus), or closes the menu if none matches. '*' toggles
     * cheat 0 only while the menu is open.
     */
    private static void updateCheatInput() {
        if (isKeyHeld(262144) /* '*' key */) {
            if (cheatMenuOpen) {
                applyCheat(0);
            }
        } else if (isKeyHeld(524288) /* '#' key */) {
            if (!cheatMenuOpen) {
                cheatEntryActive = true;
                cheatIndex = 0;
                // The return means the first step of the sequence is checked on a later frame, not
                // on the '#' press itself.
                return;
            }
            for (int i = 0; i < cheatMasks.length; i++) {
                if ((bonus & cheatMasks[i]) != 0) {
                    applyCheat(i);
                    return;
                }
            }
            closeCheatMenu();
        }
        // Each frame the next expected key in cheatSequence advances the entry. Any other new
        // press cancels it and starts over from the first step.
        if (cheatEntryActive) {
            if (isKeyHeld(cheatSequence[cheatIndex])) {
                cheatIndex++;
                if (cheatIndex >= cheatSequence.length) {
                    cheatMenuOpen = true;
                    cheatEntryActive = false;
                    cheatIndex = 0;
                    cheatMessage = "Open Cheat";
                    labelIndex = 30;
                    return;
                }
            } else if (anyKeyHeld()) {
                cheatEntryActive = false;
                cheatIndex = 0;
            }
        }
    }
    /**
     * Runs once per frame and turns the keys gathered since the last call into the sets the query
     * methods read, then clears the accumulators. bonus and lastKeyFrames are updated from the
     * previous frame's press set before keysDown is recomputed.
     */
    private static void advanceKeyState() {
        if (keysDown != 0) {
            bonus = keysDown;
            lastKeyFrames = 0;
        }
        lastKeyFrames++;
        if (keysPrev != keysPendingEdge) {
            lastKey = -1;
        }
        if (keysPrev != 0) {
            lastKey++;
        }
        keysPrev = keysPendingEdge;
        // A key pressed and released within the same frame is left out of keysDown, but it still
        // appears in coins3.
        keysDown = keysPressed & ~keysReleasedCur;
        coins3 = keysReleasedCur;
        keysPendingEdge &= ~keysReleasedCur;
        keysPressed = 0;
        keysReleasedCur = 0;
    }
    protected final void keyPressed(int key) {
        // While number keys are disabled, direct calls are ignored unless handleKeyPress has
        // lowered firstRun for the call.
        if (!TouchInputHandler.numberKeysEnabled && firstRun) {
            return;
        }
        keysPressed |= keyCodeToMask(key);
        keysPrev |= keysPressed;
        keysPendingEdge |= keysPressed;
    }
    protected final void keyReleased(int key) {
        if (!TouchInputHandler.numberKeysEnabled && firstRun) {
            return;
        }
        keysReleasedCur |= keyCodeToMask(key);
        keysPendingEdge &= ~keysReleasedCur;
    }
    /**
     * When number keys are disabled, auto-repeat events are dropped. For other events firstRun is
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
        firstRun = false;
        keyPressed(key);
        firstRun = true;
    }
    public final void handleKeyRelease(int key, boolean flag) {
        if (TouchInputHandler.numberKeysEnabled) {
            keyPressed(key);
            return;
        }
        if (flag) {
            return;
        }
        firstRun = false;
        keyReleased(key);
        firstRun = true;
    }
    public static boolean wasKeyHeld(int mask) {
        if ((keysPrev & mask) != 0) {
            return true;
        }
        return false;
    }
    public static boolean isKeyHeld(int mask) {
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }
    public static boolean wasKeyReleased(int mask) {
        if ((coins3 & mask) != 0) {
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
    public static boolean isKeyJustPressed(int mask) {
        if ((keysDown & mask) != 0 && keysDown == bonus
                && lastKeyFrames < 5) {
            return true;
        }
        return false;
    }
    public static boolean anyKeyHeld() {
        if (keysDown != 0) {
            return true;
        }
        return false;
    }
    /**
     * bonus and lastKeyFrames keep their values here.
     */
    public static void clearKeyState() {
        keysPendingEdge = 0;
        keysPrev = 0;
        keysDown = 0;
        coins3 = 0;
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
            if (entity.type != 2) {
                return false;
            }
            target.updateBounds(0);
            return canHitRect(entity, target.bounds);
        }
        return false;
    }
    public static boolean canHitRect(Entity entity, int[] rect) {
        if (entity != null && rect != null) {
            if (entity.type != 2) {
                return false;
            }
            // The segment runs from the point stored in attrs[1] and attrs[2], shifted into fixed
            // point, to the entity's current position. This lets a moving entity hit what it
            // passed through between frames.
            int x1 = entity.attrs[1] << 8;
            int y1 = entity.attrs[2] << 8;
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
        if (px >= 0 && px < defaultStats[2] && py >= 0 && py < defaultStats[3]) {
            int tx = px / 30;
            int ty = py / 30;
            return saveBuffer2[tx + ty * defaultStats[0]] + 1;
        }
        return 2;
    }
    public static int tileCostAt(int tx, int ty) {
        if (tx >= 0 && tx < defaultStats[0] && ty >= 0 && ty < defaultStats[1]) {
            return saveBuffer2[tx + ty * defaultStats[0]] + 1;
        }
        return 2;
    }
    /**
     * Stores cost minus one so that tileCost* reads back the same cost. Returns false and writes
     * nothing outside the grid.
     */
    public static boolean setTileCost(int x, int y, int cost) {
        if (x >= 0 && x < defaultStats[0] && y >= 0 && y < defaultStats[1]) {
            saveBuffer2[x + y * defaultStats[0]] = (byte) (cost - 1);
            return true;
        }
        return false;
    }
    /**
     * Shows one page of text per frame on a black 640x360 screen, taken from getLabel while
     * menuOpen is set and from creditLines otherwise. A positive blinkTicks keeps the page up for
     * that many frames before switching to the wait mode. With blinkTicks at 0, each press of the
     * 16416 mask moves to the next page. Passing creditsEnd resets all three indexes to -1 and
     * resumes the audio.
     */
    private static void updateCreditsScreen() {
        // Any -1 index, or a missing audio player, leaves creditsActive false and draws nothing.
        if (creditsIndex == -1 || creditsEnd == -1 || blinkTicks == -1 || audioPlayer == null) {
            creditsActive = false;
            return;
        }
        creditsActive = true;
        MathUtil.setColor(0);
        MathUtil.fillRect(0, 0, 640, 360);
        sprites[5].setStyle(2);
        Object placeholder = null;
        String text;
        if (menuOpen) {
            text = getLabel(creditsIndex);
        } else {
            text = creditLines[creditsIndex];
        }
        short[] textSize = sprites[5].wrapText(text, 620, 320);
        sprites[5].drawWrapped(MathUtil.screen, text, textSize, 320, 180, 0, 100, 3);
        if (blinkTicks == 0) {
            if (isBlinkOn()) {
                Menu.drawHint(38, 0, 1, 0, 0);
            }
            audioPlayer.pause();
            if (isKeyHeld(16416)) {
                if (creditsIndex < creditsEnd) {
                    creditsIndex++;
                    return;
                }
                blinkTicks = -1;
                creditsEnd = -1;
                creditsIndex = -1;
                audioPlayer.resume();
                return;
            }
        } else {
            if (blinkTicks-- > 0) {
                audioPlayer.pause();
                return;
            }
            if (blinkTicks < 0) {
                if (creditsIndex < creditsEnd) {
                    creditsIndex++;
                    return;
                }
                blinkTicks = -1;
                creditsEnd = -1;
                creditsIndex = -1;
                audioPlayer.resume();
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
                TouchInputHandler.regionsActive = false;
                return;
            case 2:
                fadeAlpha++;
                if (fadeAlpha >= 16) {
                    fadeAlpha = 16;
                }
                TouchInputHandler.regionsActive = false;
            default:
                return;
        }
    }
    public static void beginFadeIn() {
        fadeMode = 2;
        fadeAlpha = 0;
    }
    public static void beginFadeOut() {
        fadeMode = 1;
        fadeAlpha = 16;
    }
    /**
     * Draws black bars from the top and bottom, each 180*fadeAlpha/16 tall. For example, alpha 8
     * gives 90-pixel bars and alpha 16 covers all 360 lines. The bottom bar is one line taller so
     * no gap is left at full cover. With no fade running, touch regions come back on unless
     * bossActive is set.
     */
    private static void drawFade(Graphics graphics) {
        if (fadeMode == 0) {
            if (!bossActive) {
                TouchInputHandler.regionsActive = true;
            }
            return;
        }
        MathUtil.setColor(0);
        int band = 180 * fadeAlpha / 16;
        MathUtil.fillRectOn(graphics, 0, 0, 640, band);
        MathUtil.fillRectOn(graphics, 0, 360 - band - 1, 640, band + 1);
    }
    public static void setPendingLevel(int level) {
        hp = level;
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
     * id and the position. The type is stored in the new entity's state and the time in its
     * priority. Type-0 effects are counted in maxHp and refused once 3 have been spawned. The
     * count only goes up when Entity.spawn returns an entity.
     */
    public static void spawnEffect(int id, int type, int x, int y, int time) {
        if (!effectsEnabled) {
            return;
        }
        if (type == 0 && maxHp >= 3) {
            return;
        }
        short[] params;
        (params = new short[7])[0] = 16;
        params[1] = -1;
        params[2] = (short) defaultStats[2];
        params[3] = (short) defaultStats[3];
        params[4] = (short) id;
        params[5] = (short) x;
        params[6] = (short) y;

        Entity spawned;
        if ((spawned = Entity.spawn(16, params)) != null) {
            spawned.state = type;
            spawned.priority = time;
            if (type == 0) {
                maxHp++;
            }
        }
    }
    /**
     * Button-mash meter. The value falls by 1 every call and rises by step on each press that
     * isKeyJustPressed accepts. Returns 1 when it reaches end, 0 when it is empty and 2 otherwise.
     * For example, with start 10, end 30 and step 4, a call with such a press gives 10 - 1 + 4 =
     * 13.
     */
    public static int stepProgress(int key, int start, int end, int step) {
        // Re-initialisation happens only while invincible is true. A success sets it, so the call
        // after reaching end starts again from start.
        if (invincible) {
            baseJump = start;
            baseSpeed = end;
            mp = baseJump;
            invincible = false;
        }
        mp--;
        if (isKeyJustPressed(key)) {
            mp += step;
        }
        if (mp >= baseSpeed) {
            mp = baseSpeed;
            invincible = true;
            return 1;
        }
        if (mp <= 0) {
            mp = 0;
            return 0;
        }
        return 2;
    }
    /**
     * A scale of 0 or below turns slow motion off and sets difficulty back to 1. Any positive
     * scale is stored as is.
     */
    public static void setSpeedScale(int scale) {
        if (scale <= 0) {
            difficulty = 1;
            slowMo = false;
            return;
        }
        difficulty = scale;
        slowMo = true;
    }
    public static void resetSpeedScale() {
        slowMo = false;
        difficulty = 1;
    }
}
