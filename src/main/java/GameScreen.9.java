/*
 * Holds all shared game-screen state in static fields and implements several screen states as
 * phase handlers, where phase 0 sets up, phase 1 reads input and queues the next state, phase 2
 * draws each frame, and phase 3 tears down. The level-end handler works out the next level and
 * writes progress. The results handler counts statistics up to their targets before it accepts
 * input. saveGame packs the player and live objects into a fixed 16046-byte buffer, and loadGame
 * replays the spawn stream spawnStream, recreating only actors whose ids match saved records.
 * The drawing helpers render digits, bars, a sliding banner and recoloured sprite silhouettes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so values survive state changes and are read and written by all handlers
 * without any instance.
 */
public final class GameScreen extends Painter {

    /**
     * Read field by field by saveGame, and replaced by a fresh actor in loadGame when a spawn
     * record matches the saved player id.
     */
    static Player2 player;

    public static Actor focusSprite;

    static boolean isPaused;

    public static Hero companion;

    public static boolean bonusActive2;

    public static int previousState;

    public static boolean cameraLocked;
    /**
     * handleLevelEnd uses this as a fade clock: phase 1 moves on once it reaches 64, and phase 2
     * derives overlay alpha from it.
     */
    public static int frameCounter;

    /**
     * Always set together with transitionTarget, the state to go to after state 4, just before
     * queueState(4); the pairs used here are 2 with 6 and 1 with 17.
     */
    public static int transitionType;
    public static int transitionTarget;
    public static int storyOffset;
    public static int keyDelay;
    public static int scrollX;
    public static int scrollY;

    public static int scrollSpeed;
    public static int hintIndex;
    public static int cursorX;
    static int nextLevelIndex;
    /**
     * Read as a chain of level indexes: when an entry equals the current level, the entry after it
     * is the next level, and a level with no match keeps its own index.
     */
    static int[] nextLevels;
    public static boolean[] levelUnlocked;
    public static Image[] images;
    public static TextRenderer[] sprites;
    public static TextRenderer[] sheets;
    public static String displayText;
    public static short[] lineLayout;
    public static int levelIndex;

    public static int difficulty;
    public static boolean gameFinished;
    public static int[] layoutMetrics;
    /**
     * Spawn stream parsed by loadGame: each record is a count byte and then that many
     * little-endian 16-bit words, where word 0 is passed to Actor.create and word 1 is the id
     * compared with saved records.
     */
    private static byte[] spawnStream;
    /**
     * Only its length is used here, as the number of levels that bounds levelsReached and the level
     * index.
     */
    public static final int[] parallaxModes;
    public static final String[] levelPacks;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    /**
     * cameraX and cameraY act as the camera offset: they are subtracted from world positions
     * when drawing and saved at buffer offsets 0 and 2.
     */
    public static int cameraX;
    public static int cameraY;
    static int boundRight;
    /**
     * Number of leading entries in objects that saveGame walks, and the count stored at offset 4.
     */
    public static int spriteCount;
    public static Actor[] objects;
    public static int drawCount;
    static int barSegments;
    static int barIndex;
    public static int targetX;
    private static boolean newlyUnlocked;
    /**
     * Reused as a character count by the story screen and reset by the results screen.
     */
    public static int revealLength;
    /**
     * One past the highest level reached, capped at parallaxModes.length.
     */
    public static int levelsReached;
    public static boolean countingDone;
    /**
     * Displayed values that phase 2 of the results screen counts up towards statLimits, whose slot
     * 0 is always divided by 1000 before comparison or display.
     */
    public static int[] statValues;
    static int[] statLimits;
    /**
     * Indexed as [tier][stat][level]; findTier compares statLimits against tiers 1 and 0.
     */
    static int[][][] tierThresholds;
    public static Sprite tierSprite;
    public static int resultTier;
    public static int levelFrame;
    public static boolean advancePressed;
    /**
     * Fixed 16046 bytes: a 46-byte header plus room for 1000 records of 16 bytes, with unused
     * bytes left at 0xFF.
     */
    public static byte[] saveBuffer;
    public static boolean bannerActive;
    public static int bannerX;
    public static int bannerY;
    public static boolean bannerLeftward;
    /**
     * Scratch pixel buffer reused by drawSpriteTinted; it only grows, and when reused it is first
     * refilled from pixelBufferFill.
     */
    static int[] pixelBuffer;
    static int[] pixelBufferFill;
    static int promptLength;
    /**
     * One random key digit per prompt sprite; must hold at least promptLength entries.
     */
    public static int[] promptKeys;
    public static boolean promptActive;
    public static Sprite[] promptSprites;
    public static int matchedCount;
    public static int promptX;
    public static int promptY;
    public static boolean bossActive;
    public static int bonusIndex;
    public static boolean isJumping;
    public static boolean bonusActive;

    public static boolean drawWorld;

    /**
     * Draws at least two digits, spaced 5 px apart, using frames of sheets[18], where frame 11 +
     * d shows digit d. For example, 7 shows as "07", and 1005 shows as "1005".
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y) {
        if (value < 0)
            value = 0;
        TextRenderer digits = sheets[18];
        final int space = 5;
        int thousands = 0;
        if (value >= 1000) {
            thousands = value / 1000;
            digits.drawFrame(graphics, 11 + thousands, 0, x, y, 0);
            x += space;
            value %= 1000;
        }
        // The thousands test keeps inner zeros: for 1005 the hundreds digit 0 is still drawn
        // because thousands is 1.
        if (value >= 100 || thousands > 0) {
            digits.drawFrame(graphics, 11 + value / 100, 0, x, y, 0);
            x += space;
            value %= 100;
        }
        digits.drawFrame(graphics, 11 + value / 10, 0, x, y, 0);
        x += space;
        digits.drawFrame(graphics, 11 + value % 10, 0, x, y, 0);
    }

    /**
     * Draws a 70-px bar centred on x, filled in proportion to value/max; for example, value 30 of
     * max 60 fills 35 px. max must not be zero, or the integer division throws
     * ArithmeticException.
     */
    public static void drawBar(int x, int y, int max, int value) {
        Painter.setColor(255);
        Painter.fillRect(x - 35, y, (value * 70) / max, 10);
        Painter.setColor(0xFFFFFF);
        Painter.drawRect(x - 35, y + 1, 70, 10);
    }



    public static void showIntro() {
        stopAll();
        queueState(19);
    }

    /**
     * Drops anything the player holds and forces targetX into 0 or 1 before queueing state 20 with
     * world drawing off.
     */
    public static void showOutro() {
        stopAll();
        if (player.isHolding)
            player.release();
        if (targetX < 0 || targetX >= 2)
            targetX = 0;
        drawWorld = false;
        queueState(20);
    }

    /**
     * Phase 0 briefly moves levelIndex and levelsReached to the next level so that writeSaveData(2)
     * records that progress, then restores both. Only nextLevelIndex keeps the next level, while
     * gameFinished and newlyUnlocked stay changed.
     */
    private static void handleLevelEnd(int phase)
            throws Exception {
        if (phase == 0) {
            unloadLevel();
            resultTier = findTier(levelIndex);
            int savedLevel = levelIndex;
            int savedLevelsReached = levelsReached;
            // Successor lookup in the nextLevels chain; the last entry is never used as a source,
            // so the index stays within bounds.
            for (int idx = 0; idx < nextLevels.length - 1; ++idx) {
                if (levelIndex == nextLevels[idx]) {
                    levelIndex = nextLevels[idx + 1];
                    break;
                }
            }
            if (levelIndex >= levelsReached) {
                levelsReached = levelIndex + 1;
                if (levelsReached > GameScreen.parallaxModes.length)
                    levelsReached = GameScreen.parallaxModes.length;
            }
            // Finishing past the last level on difficulty 1 sets gameFinished once, and it is
            // not reset here.
            if (levelIndex >= GameScreen.parallaxModes.length && difficulty == 1 && !gameFinished) {
                gameFinished = true;
                newlyUnlocked = true;
            }
            writeSaveData(2);
            nextLevelIndex = levelIndex;
            levelsReached = savedLevelsReached;
            levelIndex = savedLevel;
            playSoundEffect(6);
        }
        // frameCounter * 4 exceeds 255 from frameCounter 64 onward.
        if (phase == 1 && frameCounter * 4 > 255)
            queueState(21);
        if (phase == 2) {
            int alpha;
            // Alpha rises 10 per frame, for example 120 at frame 12, and stays at 255 from frame
            // 26 onward.
            if ((alpha = frameCounter * 10) > 255)
                alpha = 255;
            // Moving alpha into the top byte gives black at that opacity.
            Painter.setArgbColor(alpha << 24);
            Painter.fillTranslucentRect(Painter.screen, 0, 0, 320, 240);
            String text;
            if (levelIndex == 10)
                text = GameScreen.getString(318);
            else
                text = GameScreen.getString(313);
            // Wrap width is 260 px, which is the 320-px screen less the margins.
            String wrapped = GameScreen.sprites[6].wrapText(text, 320 - 20 - 40);
            GameScreen.sprites[6].drawString(Painter.screen, wrapped, 320 >> 1, 120, 3);
        }
    }

    /**
     * Phase 0 resets the state and picks a random offset storyOffset into the strings starting at
     * id 211. Phase 1 reads key masks: 0xC020 restarts the level and queues state 17, while 0x10000
     * queues state 4. Phase 2 reveals the story text.
     */
    private static void handleStoryScreen(int phase)
            throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            keyDelay = 0;
            revealLength = 0;
            bossActive = false;
            isJumping = false;
            bonusActive = false;
            bonusIndex = -1;
            storyOffset = Painter.randomInt(0, 20);
            playSoundEffect(7);
        }
        if (phase == 1) {
            setSoftKeys(7, 6, false);
            if (isKeyPressed(0xC020)) {
                stopAll();
                playSoundEffect(20);
                restartLevel(false);
                queueState(17);
            } else if (isKeyPressed(0x10000)) {
                playSoundEffect(19);
                transitionType = 2;
                transitionTarget = 6;
                queueState(4);
            }
        }
        if (phase == 2) {
            Painter.setClip(0, 0, 320, 240);
            Painter.screen.setColor(0);
            Painter.fillGraphicsRect(Painter.screen, 0, 0, 320, 240);
            Painter.setArgbColor(0xA0000000);
            // The full string is fetched again every frame and then cut, so revealLength alone
            // carries the reveal progress between frames.
            displayText = getString(211 + storyOffset);
            // Reveal the story text one word at a time.
            revealLength++;
            // Trace for "Hi there." with revealLength starting at 0. Frame 1 steps to 1 and scans
            // to the space at 2, drawing "Hi". Frame 2 steps to 3 and scans to the '.' at 8,
            // drawing "Hi there". Frame 3 reaches 9, the length, and takes the else branch.
            if (revealLength < displayText.length()) {
                while (revealLength < displayText.length()
                        && displayText.charAt(revealLength) != ' '
                        && displayText.charAt(revealLength) != ','
                        && displayText.charAt(revealLength) != '.'
                        && displayText.charAt(revealLength) != '-')
                    revealLength++;
                displayText = displayText.substring(0, revealLength);
                lineLayout = sprites[6].splitLines(displayText, 320 - 20, 0);
                sprites[6].drawLines(Painter.screen, displayText, lineLayout, 160,
                        120, 0, 100, 3);
            } else {
                // Pins revealLength at the length so every later frame stays in this branch,
                // showing the full text and the string with id 290 at y 200.
                revealLength = displayText.length();
                lineLayout = sprites[6].splitLines(displayText, 320 - 20, 0);
                sprites[6].drawLines(Painter.screen, displayText, lineLayout, 160,
                        120, 0, 100, 3);
                displayText = GameScreen.getString(290);
                lineLayout = sprites[6].splitLines(displayText, 320 - 20, 0);
                sprites[6].drawLines(Painter.screen, displayText, lineLayout, 160,
                        200, 0, 100, 3);
            }
            sprites[6].setPalette(0);
            Painter.screen.setColor(0);
            // Blacks out the bottom 15 px strip.
            Painter.fillGraphicsRect(Painter.screen, 0, 240 - 15, 320, 15);
        }
    }

    /**
     * Returns 0 when the statistics meet tier 0, 1 when they meet only tier 1, and 2 otherwise;
     * tier 0 is only tested after tier 1 passes. Stats 0 and 2 must be at most the threshold, and
     * stats 1 and 3 at least. For example, statLimits[0] of 45000 is compared as 45.
     */
    private static int findTier(int level) {
        if (statLimits[0] / 1000 <= tierThresholds[1][0][level]
                && statLimits[1] >= tierThresholds[1][1][level]
                && statLimits[2] <= tierThresholds[1][2][level]
                && statLimits[3] >= tierThresholds[1][3][level])
            if (statLimits[0] / 1000 <= tierThresholds[0][0][level]
                    && statLimits[1] >= tierThresholds[0][1][level]
                    && statLimits[2] <= tierThresholds[0][2][level]
                    && statLimits[3] >= tierThresholds[0][3][level])
                return 0;
            else
                return 1;
        else
            return 2;
    }

    /**
     * Results screen. Phase 0 picks soft keys by whether a next level exists, loads layers 13 and
     * 14 if they are missing, zeroes the counters and builds tierSprite. Phase 2 counts up and
     * sets countingDone only on a frame where every stat has reached its target. Phase 1 acts
     * on keys only after that.
     */
    private static void handleResults(int phase) {
        if (phase == 0) {
            int nextLevel = levelIndex;
            for (int idx = 0; idx < nextLevels.length - 1; ++idx) {
                if (nextLevel == nextLevels[idx]) {
                    nextLevel = nextLevels[idx + 1];
                    break;
                }
            }
            if (nextLevel >= GameScreen.parallaxModes.length)
                setSoftKeys(-1, 0, false);
            else
                setSoftKeys(2, 0, false);
            unloadLevel();
            Painter.randomInt(0, 20);
            revealLength = 0;
            // Archive "/6" is opened only when a layer is missing, and it is closed before the
            // method returns.
            if (GameScreen.sprites[13] == null ||
                    GameScreen.sprites[14] == null) {
                Painter.openArchive("/6");
                if (GameScreen.sprites[13] == null)
                    GameScreen.sprites[13] = createLayer(6, 1, true, true);
                if (GameScreen.sprites[14] == null)
                    GameScreen.sprites[14] = createLayer(9, 1, true, true);
                Painter.closeArchive();
            }
            countingDone = false;
            displayText = getString(46 + levelIndex);
            if (statValues == null)
                statValues = new int[4];
            for (int idx = 0; idx < statValues.length; ++idx)
                statValues[idx] = 0;
            tierSprite = new Sprite(GameScreen.sprites[14], 0, -100);
            tierSprite.setAnimation(resultTier, 1);
            // levelPacks holds two entries per level; the first one selects the frame of
            // sprites[13] drawn in phase 2.
            levelFrame = spriteIndexOf(levelPacks[levelIndex << 1]);
        }
        if (phase == 1) {
            // On the last level, key mask 0x10000 no longer triggers the advance.
            if (levelIndex >= GameScreen.parallaxModes.length - 1)
                advancePressed = false;
            else
                advancePressed = isKeyPressed(0x10000);
            // countingDone is true here only once counting has finished, because phase 2 clears it
            // whenever any stat is still short of its target.
            if (countingDone && (isKeyPressed(0x8000) || advancePressed)) {
                newlyUnlocked = false;
                for (int idx = 0; idx < nextLevels.length - 1; ++idx) {
                    if (levelIndex == nextLevels[idx]) {
                        levelIndex = nextLevels[idx + 1];
                        break;
                    }
                }
                levelUnlocked[levelIndex] = true;
                if (levelIndex >= levelsReached) {
                    levelsReached = levelIndex + 1;
                    if (levelsReached > GameScreen.parallaxModes.length)
                        levelsReached = GameScreen.parallaxModes.length;
                }
                // Going past the final level clamps the index back to the last level, then queues
                // state 23 when an ending exists, and state 4 otherwise.
                if (levelIndex >= GameScreen.parallaxModes.length) {
                    levelIndex = GameScreen.parallaxModes.length - 1;
                    drawTitleSprite();
                    if (difficulty == 1 && !gameFinished)
                        gameFinished = true;
                    if (Bootstrap.hasEnding())
                        queueState(23);
                    else {
                        transitionType = 2;
                        transitionTarget = 6;
                        queueState(4);
                    }
                } else {
                    if (isKeyPressed(0x10000)) {
                        playSoundEffect(19);
                        transitionType = 2;
                        transitionTarget = 6;
                        queueState(4);
                    }
                    if (isKeyPressed(0x8000)) {
                        playSoundEffect(20);
                        transitionTarget = 17;
                        transitionType = 1;
                        queueState(4);
                    }
                }
            }
        }
        if (phase == 2) {
            GameScreen.sprites[6].setPalette(0);
            if (GameScreen.sprites[1] != null)
                GameScreen.sprites[1].drawImage(Painter.screen, 0, 0, 0, 0);
            GameScreen.sprites[6].setPalette(0);
            GameScreen.sprites[13].drawImage(Painter.screen, levelFrame, 20, 40, 0);
            GameScreen.sprites[6].drawString(Painter.screen, displayText, 20, 40, 36);
            countingDone = true;
            // Count each stat up towards its final value; input waits until all are done.
            for (int slot = 0; slot < statValues.length; ++slot) {
                int textId;
                // Slot 2 uses string 315 instead of 306 when its limit is at most 1.
                if ((textId = 304 + slot) == 306 && slot == 2 && statLimits[slot] <= 1)
                    textId = 315;
                GameScreen.sprites[6].drawString(Painter.screen,
                        getString(textId), 20, 100 + slot * 30, 0);
                if (slot == 0) {
                    GameScreen.sprites[6].drawString(Painter.screen, formatTime(
                                    statValues[slot]),
                            320 - 20, 100 + slot * 30, 24);
                    // When the target exceeds 20, the counter adds target/20 each frame. For
                    // example, a limit of 90000 gives a target of 90 and a step of 4, reaching 88
                    // after 22 frames and clamping to 90 on frame 23.
                    if (statValues[slot] < statLimits[slot] / 1000) {
                        if (statLimits[slot] / 1000 > 20)
                            statValues[slot] += (statLimits[slot] / 1000) / 20;
                        else
                            statValues[slot]++;
                        if (statValues[slot] > statLimits[slot] / 1000)
                            statValues[slot] = statLimits[slot] / 1000;
                        countingDone = false;
                    }
                } else {
                    GameScreen.sprites[6].drawString(Painter.screen,
                            statValues[slot] + "", 320 - 20,
                            100 + slot * 30, 24);
                    if (statValues[slot] < statLimits[slot]) {
                        // Counts by 1 until the value passes 20, then by limit/20. That step is at
                        // least 1, because a value above 20 implies a limit above 20.
                        if (statValues[slot] > 20)
                            statValues[slot] += statLimits[slot] / 20;
                        else
                            statValues[slot]++;
                        if (statValues[slot] > statLimits[slot])
                            statValues[slot] = statLimits[slot];
                        countingDone = false;
                    }
                }
            }
            String text = getString(316);
            String wrapped = GameScreen.sprites[6].wrapText(text,
                    320 - 20 - 40);
            // The hint blinks only on level 10, difficulty 1, with newlyUnlocked set and frame 2
            // chosen.
            if (isBlinkOn() && levelIndex == 10 && difficulty == 1 &&
                    newlyUnlocked && levelFrame == 2)
                GameScreen.sprites[6].drawString(Painter.screen, wrapped, 320 >> 1, 180, 3);
            if (countingDone) {
                countingDone = false;
                tierSprite.setPosition(215, 180);
                countingDone = true;
                tierSprite.render(Painter.spriteLayer);
                tierSprite.update();
            }
        }
        // Clears both displayed and target statistics so the next results screen starts from zero.
        if (phase == 3) {
            for (int slot = 0; slot < statValues.length; ++slot)
                statValues[slot] = statLimits[slot] = 0;
            tierSprite = null;
        }
    }

    /**
     * Fills with -1 (0xFF) so that unwritten records and the count field read as empty.
     */
    private static void allocSaveBuffer() {
        if (saveBuffer != null)
            saveBuffer = null;
        saveBuffer = new byte[16046];
        for (int i = 0; i < saveBuffer.length; ++i)
            saveBuffer[i] = -1;
    }

    /**
     * Reuses the buffer when it already has the right size, clearing it to 0xFF, and allocates it
     * otherwise. Positions are stored as posX >> 8, dropping 8 fractional bits; for example,
     * 0x1280 is saved as 18.
     */
    public static void saveGame() {
        if (saveBuffer != null && saveBuffer.length == 16046) {
            for (int i = 0; i < saveBuffer.length; ++i)
                saveBuffer[i] = -1;
        } else
            allocSaveBuffer();
        new StringBuffer().append("Save Level Info:").append(spriteCount);
        // Header holds the camera, object count and player state; object records of 16 bytes follow from offset 46.
        Painter.writeShort(saveBuffer, 0, (short) cameraX);
        Painter.writeShort(saveBuffer, 2, (short) cameraY);
        Painter.writeShort(saveBuffer, 4, (short) spriteCount);
        Painter.writeShort(saveBuffer, 6, (short) player.spawnId);
        Painter.writeShort(saveBuffer, 8, (short) (((Actor) player).posX >> 8));
        Painter.writeShort(saveBuffer, 10, (short) (((Actor) player).posY >> 8));
        // Saved state and animation depend on the player: when attached, they are copied as they
        // are; while attaching, state 36 is kept with the current animation; otherwise state 1 and
        // animation 0 are stored.
        if (player.attached != null) {
            Painter.writeShort(saveBuffer, 14, (short) player.state);
            Painter.writeShort(saveBuffer, 12, (short) player.animator.animationId);
        } else if (player.isAttaching()) {
            Painter.writeShort(saveBuffer, 14, (short) 36);
            Painter.writeShort(saveBuffer, 12, (short) player.animator.animationId);
        } else {
            Painter.writeShort(saveBuffer, 14, (short) 1);
            Painter.writeShort(saveBuffer, 12, (short) 0);
        }
        Painter.writeInt(saveBuffer, 16, ((Actor) player).flags);
        Painter.writeShort(saveBuffer, 20, (short) player.animTime);
        Painter.writeShort(saveBuffer, 22, (short) player.health);
        Painter.writeShort(saveBuffer, 24, (short) player.params[9]);
        Painter.writeShort(saveBuffer, 26, (short) player.params[10]);
        Painter.writeShort(saveBuffer, 28, (short) player.params[11]);
        Painter.writeShort(saveBuffer, 30, (short) player.params[16]);
        Painter.writeShort(saveBuffer, 32, (short) player.params[17]);
        Painter.writeShort(saveBuffer, 34, (short) player.params[18]);
        Painter.writeShort(saveBuffer, 36, (short) player.energy);
        Painter.writeShort(saveBuffer, 38, (short) player.params[19]);
        int limit = spriteCount;
        // Each record holds spawnId at +0, x at +2, y at +4, animation at +6, state at +8, flags
        // as an int at +10, and animTime at +14. At most 1000 records fit, and skipped objects
        // leave their slot at 0xFF.
        for (int i = 0; i < spriteCount; ++i) {
            int recordOffset = 46 + i * 16;
            // Once an object of type 0 is seen at index k, the record for index k+1 goes one slot
            // lower, into slot k, which was left unwritten.
            if (i > limit)
                recordOffset -= 16;
            if (objects[i] != null && objects[i].type == 0)
                limit = i;
            if (objects[i] != null && objects[i].spawnId != -1 &&
                    (objects[i].flags & 0x8000) == 0 &&
                    objects[i].type != 0) {
                Painter.writeShort(saveBuffer, recordOffset + 0, (short) objects[i].spawnId);
                // Resets the live object's state from 10 to 0 as a side effect of saving.
                if (objects[i].type == 1 && objects[i].state == 10)
                    objects[i].state = 0;
                int x = objects[i].posX >> 8;
                int y = objects[i].posY >> 8;
                Painter.writeShort(saveBuffer, recordOffset + 2, (short) x);
                Painter.writeShort(saveBuffer, recordOffset + 4, (short) y);
                Painter.writeShort(saveBuffer, recordOffset + 6, (short) objects[i].getAnimation());
                Painter.writeShort(saveBuffer, recordOffset + 8, (short) objects[i].state);
                Painter.writeInt(saveBuffer, recordOffset + 10, objects[i].flags);
                Painter.writeShort(saveBuffer, recordOffset + 14, (short) objects[i].animTime);
            }
        }
    }

    /**
     * A buffer that was just cleared reads -1 at offset 4, so it reports no save.
     */
    private static boolean hasSaveData() {
        if (saveBuffer != null && saveBuffer.length == 16046) {
            short savedCount;
            if ((savedCount = Painter.readShort(saveBuffer, 4)) <= 0)
                return false;
            else
                return true;
        } else
            return false;
    }

    /**
     * Walks every spawn record in spawnStream. A record whose id equals the saved player id
     * rebuilds the player, and a record matching a saved object record creates that actor and
     * restores it.
     * Spawn records with no matching saved record create nothing, so objects that were not saved
     * do not reappear.
     */
    private static void loadGame() {
        if (!hasSaveData())
            return;
        if (spawnStream == null)
            return;
        cameraX = Painter.readShort(saveBuffer, 0);
        cameraY = Painter.readShort(saveBuffer, 2);
        short savedCount = Painter.readShort(saveBuffer, 4);
        int pos = 0;
        while (pos < spawnStream.length) {
            int count;
            // The first byte is the word count; each word is stored low byte first, so the bytes
            // 0x34 and 0x12 give 0x1234.
            short[] words = new short[count = spawnStream[pos++] & 0xff];
            for (int w = 0; w < count; ++w) {
                words[w] = (short) ((spawnStream[pos] & 0xff) |
                        ((spawnStream[pos + 1] & 0xff) << 8));
                pos += 2;
            }
            short recordId;
            if ((recordId = words[1]) == Painter.readShort(saveBuffer, 6)) {
                Actor actor;
                GameScreen.player = (Player2)
                        (actor = Actor.create(words[0], words));
                // Player movement bounds are reset to the full layout size taken from layoutMetrics.
                Player2.bounds[0] = 0;
                Player2.bounds[1] = 0;
                Player2.bounds[2] = layoutMetrics[2];
                Player2.bounds[3] = layoutMetrics[3];
                GameScreen.player.params[9] = Painter.readShort(saveBuffer, 24);
                GameScreen.player.params[10] = Painter.readShort(saveBuffer, 26);
                GameScreen.player.params[11] = Painter.readShort(saveBuffer, 28);
                GameScreen.player.health = Painter.readShort(saveBuffer, 22);
                GameScreen.player.params[16] = Painter.readShort(saveBuffer, 30);
                GameScreen.player.params[17] = Painter.readShort(saveBuffer, 32);
                GameScreen.player.params[18] = Painter.readShort(saveBuffer, 34);
                GameScreen.player.energy = Painter.readShort(saveBuffer, 36);
                GameScreen.player.params[19] = Painter.readShort(saveBuffer, 38);
                // Shifting left by 8 restores fixed point, and the fraction dropped when saving
                // reads back as zero.
                actor.posX = (Painter.readShort(saveBuffer, 8)) << 8;
                actor.posY = (Painter.readShort(saveBuffer, 10)) << 8;
                actor.state = Painter.readShort(saveBuffer, 14);
                actor.flags = Painter.readInt(saveBuffer, 16);
                short savedAnimTime = Painter.readShort(saveBuffer, 20);
                short savedAnimation = Painter.readShort(saveBuffer, 12);
                if (actor.type >= 0 && actor.type < 100)
                    if (!Actor.isSpecialType(actor.type))
                        actor.restoreAnimation(savedAnimation, savedAnimTime);
            }
            // Only the first saved record with this id is used, because every path out of a match
            // breaks.
            for (int i = 0; i < savedCount; ++i) {
                int recordOffset = 46 + i * 16;
                if (recordId == Painter.readShort(saveBuffer, recordOffset + 0)) {
                    Actor actor;
                    // A created actor of type 0 ends the search without restoring anything.
                    if ((actor = Actor.create(words[0], words)).type == 0)
                        break;
                    // Type 8 with params[0] of 0 becomes the flagged companion. Other type 8
                    // actors with a sound id get a new AudioManager that starts playing, and they
                    // keep their spawn position.
                    if (actor.type == 8) {
                        if (actor.params[0] == 0) {
                            GameScreen.companion = (Hero) actor;
                            ((Actor) GameScreen.companion).flags |= 4;
                        } else if (actor.params[9] != -1) {
                            actor.audio = null;
                            actor.audio = new AudioManager();
                            int soundType = AudioManager.soundFor(actor.params[9]);
                            actor.audio.load(soundType);
                            actor.audio.play();
                            break;
                        }
                    }
                    // Type 13 actors keep their spawn position, state and flags instead of the
                    // saved ones.
                    if (actor.type != 13) {
                        actor.posX = (Painter.readShort(saveBuffer, recordOffset + 2)) << 8;
                        actor.posY = (Painter.readShort(saveBuffer, recordOffset + 4)) << 8;
                        actor.state = Painter.readShort(saveBuffer, recordOffset + 8);
                        actor.flags = Painter.readInt(saveBuffer, recordOffset + 10);
                    }
                    if (actor.type == 8 && actor.params[0] == 0) {
                        GameScreen.companion = (Hero) actor;
                        if (GameScreen.companion.state == 4)
                            GameScreen.companion.state = 0;
                    }
                    short savedAnimTime = Painter.readShort(saveBuffer, recordOffset + 14);
                    short savedAnimation = Painter.readShort(saveBuffer, recordOffset + 6);
                    // Animation is restored only for types 0 to 99 that are neither special nor
                    // 30.
                    if (actor.type != 30 && actor.type >= 0 && actor.type < 100)
                        if (!Actor.isSpecialType(actor.type))
                            actor.restoreAnimation(savedAnimation, savedAnimTime);
                    break;
                }
            }
        }
        // Sorting and the phase reset run after all actors have been created.
        sortSprites(0);
        setPhaseCode(0);
    }

    /**
     * Slides frame 4 of sheets[23] by 40 px per call, leftwards and flipped when bannerLeftward is
     * set, rightwards otherwise. It stops once |bannerX| exceeds 508; starting from 0 that happens
     * on call 13, at 520, and that frame is still drawn.
     */
    private static void drawBanner(Graphics graphics) {
        if (player != null && bannerActive) {
            int flip = 0;
            if (bannerLeftward) {
                bannerX -= 40;
                flip = 1;
            } else
                bannerX += 40;
            if (Painter.abs(bannerX) > 508)
                bannerActive = false;
            if (sheets[23] != null)
                sheets[23].drawFrame(graphics, 4, 0, bannerX, bannerY, flip);
        }
    }

    /**
     * Decodes the actor's current frame to ARGB and mirrors the offsets and origin for transform
     * bits 1 and 2. Each opaque pixel is recoloured: edge pixels get edgeColor and interior ones
     * fillColor. With edgeColor -2 every opaque pixel gets fillColor, and with both set to -2
     * tintColor is ORed into the RGB, so only an alpha-only tint keeps the colours.
     */
    public static void drawSpriteTinted(Graphics graphics, Actor actor, int fillColor,
                                        int edgeColor, int tintColor) {
        if (actor != null && actor.animator != null) {
            int frame = actor.animator.frames.frameIndexOf(actor.getAnimation(), actor.getFrame());
            int width = actor.animator.frames.frameWidth(frame);
            int height = actor.animator.frames.frameHeight(frame);
            int offsetX = actor.animator.frames.offsetX(actor.getAnimation(), actor.getFrame());
            int offsetY = actor.animator.frames.offsetY(actor.getAnimation(), actor.getFrame());
            if ((actor.animator.transform & 1) != 0)
                offsetX = -offsetX;
            if ((actor.animator.transform & 2) != 0)
                offsetY = -offsetY;
            int originX = actor.animator.frames.originX(frame);
            int originY = actor.animator.frames.originY(frame);
            if ((actor.animator.transform & 1) != 0)
                originX = -originX - width;
            if ((actor.animator.transform & 2) != 0)
                originY = -originY - height;
            // For a reused buffer of 2500 ints, 1024 ints are copied at chunks 0 and 1024, and the
            // final 452 at 2048. pixelBufferFill must hold at least min(1024, length) ints.
            if (pixelBuffer == null || pixelBuffer.length < width * height) {
                pixelBuffer = new int[width * height];
            } else {
                int chunk;
                for (chunk = 0; chunk + 1024 < pixelBuffer.length; chunk += 1024)
                    System.arraycopy(pixelBufferFill, 0, pixelBuffer, chunk, 1024);
                System.arraycopy(pixelBufferFill, 0, pixelBuffer, chunk,
                        (pixelBuffer.length - chunk));
            }
            int[] pixels;
            if (actor.animator.transform == 0)
                pixels = TextRenderer.transformPixels(actor.animator.frames.decodeFrame(frame,
                                pixelBuffer), width, height,
                        actor.animator.transform | 1 | 2 | 4);
            else
                pixels = TextRenderer.transformPixels(actor.animator.frames.decodeFrame(frame,
                                pixelBuffer), width, height,
                        actor.animator.transform | 4);
            // Copies pixelBuffer.length ints, so the transformed array must be at least that long.
            System.arraycopy(pixels, 0, pixelBuffer, 0, pixelBuffer.length);
            // 0xff00ff is transparent; a color of -2 leaves that pass out.
            int index = 0;
            for (int row = 0; row < height; ++row) {
                for (int col = 0; col < width; ++col) {
                    // Pixels of 0x7F007F join the transparent key before the opacity test.
                    if ((pixelBuffer[index] & 0xffffff) == 0x7F007F)
                        pixelBuffer[index] = 0xff00ff;
                    if ((pixelBuffer[index] & 0xffffff) != 0xff00ff) {
                        if (edgeColor != 0xfffffffe) {
                            // The border tests short-circuit before any neighbour read that would
                            // go outside the frame. Only the right and lower neighbours need the
                            // 0x7F007F test, because the left and upper ones were already
                            // converted earlier in this scan.
                            if (row == 0 || col == 0 || col >= width - 1 || row >= height - 1 ||
                                    (pixelBuffer[col - 1 + row * width] & 0xffffff) == 0xff00ff ||
                                    (pixelBuffer[(row - 1) * width + col] & 0xffffff) == 0xff00ff ||
                                    (pixelBuffer[col + 1 + row * width] & 0xffffff) == 0xff00ff ||
                                    (pixelBuffer[(row + 1) * width + col] & 0xffffff) == 0xff00ff ||
                                    (pixelBuffer[col + 1 + row * width] & 0xffffff) == 0x7F007F ||
                                    (pixelBuffer[(row + 1) * width + col] & 0xffffff) == 0x7F007F)
                                pixelBuffer[index] = edgeColor;
                            else
                                pixelBuffer[index] = fillColor;
                        } else if (fillColor != 0xfffffffe) {
                            pixelBuffer[index] = fillColor;
                        } else if (tintColor != 0xfffffffe) {
                            pixelBuffer[index] &= 0xffffff;
                            pixelBuffer[index] |= tintColor;
                        }
                    }
                    ++index;
                }
            }
            // Converts fixed-point world position to screen position by shifting right 8 and
            // subtracting the camera offset.
            Painter.drawRgb(graphics, pixelBuffer, 0, width,
                    (actor.posX >> 8) + offsetX + originX - cameraX,
                    (actor.posY >> 8) + offsetY + originY - cameraY, width, height, true);
        }
    }

    /**
     * Always returns false, whatever the isPaused field holds.
     */
    public static boolean isPaused() {
        return false;
    }

    /**
     * Disables player controls and builds promptLength sprites from sheets[7] at the spawn point,
     * each with animation 94 plus its random id; ids 0 and 5 are bumped to 1 and 6.
     */
    public static void startKeyPrompt(int spawnX, int spawnY) {
        player.controlsEnabled = false;
        int count = promptLength;
        if (promptSprites != null || promptSprites != null &&
                promptSprites.length < count)
            promptSprites = null;
        promptSprites = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            promptKeys[i] = Painter.randomInt(0, 9);
            if (promptKeys[i] == 0 || promptKeys[i] == 5)
                promptKeys[i]++;
            matchedCount = 0;
            promptX = spawnX;
            promptY = spawnY;
            promptActive = true;
            promptSprites[i] = new Sprite(GameScreen.sheets[7],
                    spawnX, spawnY);
            promptSprites[i].setAnimation(94 + promptKeys[i], -1);
        }
    }

}
