/*
 * Runs several full-screen game states and holds the static state they share: the hero, the
 * actors, the camera, level progress and the result counters. Each screen handler is called with a
 * scene code: 0 sets up, 1 reads input, 2 draws, and 3 clears. It leaves its screen by calling
 * queueState. saveGame and loadGame round-trip the camera, the hero and the actors through one
 * fixed-size byte buffer, and loadGame rebuilds entities from the packed records in saveData2.
 * drawSprite recolours one entity frame pixel by pixel. initEnemies, updateEnemies and drawEnemies
 * run a button-prompt sequence through the shared anims, enemyKinds, enemyIndex and climbing
 * fields.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends MathUtil {

    static PlayerCharacter hero;
    public static Entity selectedEntity;
    static boolean paused;
    public static BotUnit building;
    public static boolean soundEnabled;
    public static int levelTimer;
    public static int frameCounter;
    public static int effectIndex = 0;
    public static int frame;
    public static int inputKey;
    public static int frameCounter2;
    public static int introTimer;
    public static boolean restorePending;
    /**
     * The array reference is final, but its elements can still be reassigned at run time.
     */
    public static final int[] KEY_CODES = {107, 108, 79, 80, 71, 84};
    public static int scoreCount;
    public static int timeCount;
    public static int bonusCount;
    public static int hitCount;
    public static int lifeCount;
    static int totalAttributes;
    /**
     * Ordered level numbers: the level after X is the entry that follows X's first occurrence. A
     * level that is the last entry, or that is absent, has no successor.
     */
    static int[] levelOrder;
    public static boolean[] levelUnlocked;
    public static Animation[] sprites;
    public static Animation[] sprites2;
    public static String appVersion;
    public static short[] textWidths;
    public static int currentLevel;
    public static int difficulty;
    public static boolean allStagesDone;
    public static int[] defaultStats;
    private static byte[] saveData2;
    /**
     * Only the length is read in this class, and it bounds level numbers: a currentLevel at or
     * past jumpTable.length means every stage has been passed.
     */
    public static final int[] jumpTable;
    /**
     * Read at index currentLevel << 1, so each level owns two entries and the even one is used
     * here.
     */
    public static final String[] stageKeys;
    public static int gdx;
    public static int gdy;
    public static int sw;
    public static int sh;
    public static int cx2;
    public static int cy;
    static int cameraY2;
    public static int actorCount;
    public static Entity[] actors;
    public static int menuIndex;
    static int menuRow;
    static int menuColumn;
    public static int lastAction;
    private static boolean autoSave;
    public static int multiplier;
    /**
     * Holds one past the highest level reached, capped at jumpTable.length.
     */
    public static int cheatUnlockCount;
    /**
     * In the results screen this is true only when every counter finished during the last render,
     * and input is ignored until then.
     */
    public static boolean hasPower;
    /**
     * Counters shown on the results screen; each one climbs towards the matching timers entry.
     */
    public static int[] gridX;
    /**
     * Stage result values; entry 0 is divided by 1000 before it is compared or shown.
     */
    static int[] timers;
    /**
     * Indexed as [region][metric][stage]; these are the limits that findStageRegion compares with
     * timers.
     */
    static int[][][] stageBounds;
    public static Sprite playerAnim;
    public static int areaX;
    public static int areaY;
    public static boolean bonusAvailable;
    /**
     * Sized 46 + 1000 * 16 = 16046: a 46-byte header plus room for 1000 actor records of 16 bytes
     * each.
     */
    public static byte[] saveBuffer;
    public static boolean dead;
    public static int comboX;
    public static int comboY;
    public static boolean doubleJump;
    /**
     * Scratch pixels reused by drawSprite. It only grows and is never shrunk, so it can be longer
     * than the current frame.
     */
    static int[] pixelBuffer;
    static int[] pixelSource;
    static int enemyCount;
    public static int[] enemyKinds;
    public static boolean climbing;
    public static Sprite[] anims;
    public static int enemyIndex;
    public static int enemyOriginX;
    public static int enemyOriginY;
    public static int[] angles;
    public static boolean introDone;
    public static int iconType;
    public static boolean buttonA;
    public static boolean bonusShown;
    public static boolean buttonD;

    public static void resetGame() {
        stopAllSounds();
        if (hero.isGrappling) {
            hero.endLock();
        }

        // Any value other than 0 or 1, negatives included, falls back to 0 before state 20 is
        // queued.
        if (lastAction < 0 || lastAction >= 2) {
            lastAction = 0;
        }

        buttonD = false;

        queueState(20);
    }

    /**
     * Stage-complete screen: records the progress and shows the closing text.
     */
    private static void runStageScreen(int scene) throws Exception {
        if (scene == 0) {
            resetLevelState();
            // The region is computed for the finished level, before currentLevel is advanced
            // below.
            areaX = findStageRegion(currentLevel);

            // These two values are saved so the save section can be written with the advanced
            // level. The rest of this screen still sees the finished stage.
            int savedLevel = currentLevel;
            int savedMaxRow = cheatUnlockCount;

            // Step to the level that follows the current one
            for (int i = 0; i < levelOrder.length - 1; i++) {
                // If currentLevel is the last entry of levelOrder or is not in it, it stays
                // unchanged.
                if (currentLevel == levelOrder[i]) {
                    currentLevel = levelOrder[i + 1];
                    break;
                }
            }
            // Example: moving to level 4 with cheatUnlockCount 3 raises it to 5, unless
            // jumpTable.length is smaller.
            if (currentLevel >= cheatUnlockCount) {
                cheatUnlockCount = currentLevel + 1;
                if (cheatUnlockCount > jumpTable.length) {
                    cheatUnlockCount = jumpTable.length;
                }
            }
            // Finishing past the last level on difficulty 1 sets the all-stages flag only once and
            // also raises autoSave.
            if (currentLevel >= jumpTable.length && difficulty == 1 && !allStagesDone) {
                allStagesDone = true;
                autoSave = true;
            }

            // Write the save section with the advanced values, then restore them
            writeSaveSection(2);
            // totalAttributes keeps the advanced level even after currentLevel is restored on the
            // next line.
            totalAttributes = currentLevel;
            cheatUnlockCount = savedMaxRow;
            currentLevel = savedLevel;

            playEffect(6);
        }

        // Move on once the counter has run past its limit
        if (scene == 1) {
            // The screen leaves once frameCounter reaches 64: 63 * 4 = 252 stays, while 64 * 4 =
            // 256 queues state 21.
            if (frameCounter * 4 > 255) {
                queueState(21);
            }
        }

        // Rendering
        if (scene == 2) {
            MathUtil.fillRect(MathUtil.screen, 0, 0, 640, 360);
            String description;
            // Level 10 gets its own closing text; every other level uses label 313.
            if (currentLevel == 10) {
                description = getLabel(318);
            } else {
                description = getLabel(313);
            }
            // The text is wrapped to 580 pixels and drawn around the screen centre (320, 180).
            String wrapped = sprites[6].wrapText(description, 580);
            sprites[6].drawString(MathUtil.screen, wrapped, 320, 180, 3);
        }
    }

    /**
     * Intro screen that reveals a randomly chosen text word by word.
     */
    private static void runIntroScreen(int scene) throws Exception {

        // Init
        if (scene == 0) {
            setMode(-1, -1, false);
            introTimer = 0;
            multiplier = 0;
            introDone = false;
            buttonA = false;
            bonusShown = false;
            iconType = -1;
            // The random offset picks which of the labels from 211 upward is revealed.
            frameCounter2 = MathUtil.random(0, 20);
            playEffect(7);
        }

        // Input
        if (scene == 1) {
            setMode(7, 6, false);

            // This mask is tested first, so when both masks match, the state 17 path wins.
            if (isKeyHeld(49184)) {
                stopAllSounds();
                playEffect(20);
                resetLevel(false);
                queueState(17);

            } else if (isKeyHeld(65536)) {
                playEffect(19);
                frame = 2;
                inputKey = 6;
                queueState(4);
            }

        }

        // Rendering
        if (scene == 2) {
            MathUtil.setClip(0, 0, 640, 360);
            MathUtil.screen.setColor(0);
            MathUtil.fillRect(MathUtil.screen, 0, 0, 640, 360);

            // The full label is fetched again on every frame and then cut back to the revealed
            // length.
            appVersion = getLabel(211 + frameCounter2);

            // multiplier counts the revealed characters. Stepping past the previous separator
            // means the separator appears on the next frame.
            multiplier++;

            // Word-by-word reveal: extend the visible part up to the next word break
            if (multiplier < appVersion.length()) {
                // Example: for the text "Hi there.", the first frame moves multiplier from 1 to
                // the space at 2 and shows "Hi". The next frame stops at the '.' at 8 and shows
                // "Hi there". The frame after that reaches 9, the full length, and takes the else
                // branch.
                while (multiplier < appVersion.length() && appVersion.charAt(multiplier) != ' ' && appVersion
                                .charAt(multiplier) != ',' && appVersion.charAt(multiplier) != '.'
                        && appVersion.charAt(multiplier) != '-') {
                    multiplier++;
                }

                appVersion = appVersion.substring(0, multiplier);
                textWidths = sprites[6].layoutText(appVersion, 620, 0);
                sprites[6]
                        .drawText(MathUtil.screen, appVersion, textWidths, 320, 113, 0, 100, 3);
            } else {
                // Once the text is fully shown, multiplier stays pinned to its length, and label
                // 290 is drawn below it at y 293.
                multiplier = appVersion.length();
                textWidths = sprites[6].layoutText(appVersion, 620, 0);
                sprites[6]
                        .drawText(MathUtil.screen, appVersion, textWidths, 320, 113, 0, 100, 3);
                appVersion = getLabel(290);
                textWidths = sprites[6].layoutText(appVersion, 620, 0);
                sprites[6]
                        .drawText(MathUtil.screen, appVersion, textWidths, 320, 293, 0, 100, 3);
            }

            sprites[6].setPalette(0);

            MathUtil.screen.setColor(0);
            // A 15-pixel black strip is painted over the bottom edge after the text.
            MathUtil.fillRect(MathUtil.screen, 0, 345, 640, 15);


        }
    }

    /**
     * Find which region the current stage belongs to. Checks region 1 first, then region 0, else
     * region 2.
     */
    private static int findStageRegion(int stage) {
        // Region 0 is checked only inside region 1's test, so a stage returns 0 only when both
        // limit sets pass. Rules: timers[0] / 1000 and timers[2] must be at most their limits, and
        // timers[1] and timers[3] at least theirs. The division truncates, so 95999 compares as
        // 95.
        if (timers[0] / 1000 <= stageBounds[1][0][stage] &&
                timers[1] >= stageBounds[1][1][stage] &&
                timers[2] <= stageBounds[1][2][stage] && timers[3] >= stageBounds[1][3][stage]) {
            if (timers[0] / 1000 <= stageBounds[0][0][stage] &&
                    timers[1] >= stageBounds[0][1][stage] &&
                    timers[2] <= stageBounds[0][2][stage] &&
                    timers[3] >= stageBounds[0][3][stage]) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    /**
     * Stage results screen: counts up the stage values and then moves on to the next stage.
     */
    private static void runStageSelect(int scene) {
        // Init
        if (scene == 0) {
            // The next level is only computed here, to choose the mode; currentLevel itself is not
            // changed until input.
            int next = currentLevel;
            for (int i = 0; i < levelOrder.length - 1; i++) {
                if (next == levelOrder[i]) {
                    next = levelOrder[i + 1];
                    break;
                }
            }
            if (next >= jumpTable.length) {
                setMode(-1, 0, false);
            } else {
                setMode(2, 0, false);
            }

            resetLevelState();
            MathUtil.random(0, 20);
            multiplier = 0;

            // The two result sprites are loaded from resource "/6" only when one is missing. The
            // open and close calls wrap both loads.
            if (sprites[13] == null || sprites[14] == null) {
                MathUtil.openResource("/6");
                if (sprites[13] == null) {
                    sprites[13] = createSprite(6, 1, true, true);
                }
                if (sprites[14] == null) {
                    sprites[14] = createSprite(9, 1, true, true);
                }
                MathUtil.closeResource();
            }

            hasPower = false;
            appVersion = getLabel(46 + currentLevel);

            if (gridX == null) {
                gridX = new int[4];
            }
            for (int i = 0; i < gridX.length; i++) {
                gridX[i] = 0;
            }

            // The sprite starts at y -100, above the screen, until it is moved into view once
            // counting ends.
            playerAnim = new Sprite(sprites[14], 0, -100);
            playerAnim.setAnimation(areaX, 1);

            // areaY selects the frame of sprites[13] drawn next to the stage title.
            areaY = findAreaIndex(stageKeys[currentLevel << 1]);
        }

        // Input
        if (scene == 1) {
            // From the second-to-last level on, the 65536 key no longer counts towards moving on.
            if (currentLevel >= jumpTable.length - 1) {
                bonusAvailable = false;
            } else {
                bonusAvailable = isKeyHeld(65536);
            }

            // hasPower comes from the previous render, so the player cannot skip ahead while the
            // numbers are still counting.
            if (hasPower && (isKeyHeld(32768) || bonusAvailable)) {
                autoSave = false;
                for (int i = 0; i < levelOrder.length - 1; i++) {
                    if (currentLevel == levelOrder[i]) {
                        currentLevel = levelOrder[i + 1];
                        break;
                    }
                }

                levelUnlocked[currentLevel] = true;

                // This follows the same raise-and-cap rule as the stage-complete screen, but here
                // the advanced level is kept.
                if (currentLevel >= cheatUnlockCount) {
                    cheatUnlockCount = currentLevel + 1;
                    if (cheatUnlockCount > jumpTable.length) {
                        cheatUnlockCount = jumpTable.length;
                    }
                }

                // Passing the last level clamps currentLevel back to the final stage before the
                // logo is drawn.
                if (currentLevel >= jumpTable.length) {
                    // Beat all stages
                    currentLevel = jumpTable.length - 1;
                    drawLogo();
                    if (difficulty == 1 && !allStagesDone) {
                        allStagesDone = true;
                    }
                    // An active popup sends play to state 23; otherwise the state-4 path is taken
                    // with frame 2 and inputKey 6.
                    if (Popup.isActive()) {
                        queueState(23);
                    } else {
                        frame = 2;
                        inputKey = 6;
                        queueState(4);
                    }
                } else {
                    // Both keys are checked in turn, so when both are held each block runs and its
                    // own queueState call is made.
                    if (isKeyHeld(65536)) {
                        playEffect(19);
                        frame = 2;
                        inputKey = 6;
                        queueState(4);
                    }
                    if (isKeyHeld(32768)) {
                        playEffect(20);
                        inputKey = 17;
                        frame = 1;
                        queueState(4);
                    }
                }
            }
        }

        // Rendering
        if (scene == 2) {
            sprites[6].setPalette(0);

            if (sprites[1] != null) {
                sprites[1].drawFrame(MathUtil.screen, 0, 0, 0, 0);
            }

            sprites[6].setPalette(0);
            sprites[13].drawFrame(MathUtil.screen, areaY, 43, 50, 0);
            sprites[6].drawString(MathUtil.screen, appVersion, 43, 40, 36);

            // Draw the four result lines, counting each value up towards its total
            int id;
            // The flag starts true each frame; any counter that is still climbing clears it.
            hasPower = true;
            for (int i = 0; i < gridX.length; i++) {
                id = 304 + i;

                // On the third line, a value of at most 1 swaps label 306 for label 315.
                if (id == 306 && i == 2 && timers[i] <= 1) {
                    id = 315;
                }

                sprites[6].drawString(MathUtil.screen, getLabel(id), 53, 113 + i * 45, 0);

                if (i == 0) {
                    sprites[6].drawString(MathUtil.screen, formatTime(gridX[i]), 595, 113 + i * 45, 24);

                    // This counter is in whole seconds. Above 20 it steps by total / 20, so it
                    // ends in about 20 frames: 100000 becomes 100 s in steps of 5. Totals of 20 or
                    // less count up by one.
                    if (gridX[i] < timers[i] / 1000) {
                        if (timers[i] / 1000 > 20) {
                            gridX[i] += timers[i] / 1000 / 20;
                        } else {
                            gridX[i]++;
                        }

                        if (gridX[i] > timers[i] / 1000) {
                            gridX[i] = timers[i] / 1000;
                        }

                        hasPower = false;
                    }
                } else {
                    sprites[6].drawString(MathUtil.screen, gridX[i] + "", 595, 113 + i * 45, 24);

                    // Other counters go up one at a time until they pass 20, then jump by total /
                    // 20. Example: a total of 200 takes 21 single steps, then steps of 10, clamped
                    // at 200.
                    if (gridX[i] < timers[i]) {
                        if (gridX[i] > 20) {
                            gridX[i] += timers[i] / 20;
                        } else {
                            gridX[i]++;
                        }

                        if (gridX[i] > timers[i]) {
                            gridX[i] = timers[i];
                        }

                        hasPower = false;
                    }
                }

            }

            String text = getLabel(316);
            text = sprites[6].wrapText(text, 580);

            // Blinking message on the final stage
            if (isBlinkOn() && currentLevel == 10 && difficulty == 1 && autoSave
                    && areaY == 2) {

                sprites[6].drawString(MathUtil.screen, text, 320, 300, 3);
            }

            // Animation shown once every value has finished counting
            if (hasPower) {
                hasPower = false;
                playerAnim.setPosition(350, 240);
                hasPower = true;
                // The animation advances by the frame time on every render once counting has
                // finished.
                playerAnim.update(MathUtil.frameTime);
                playerAnim.render();
            }
        }

        // Cleanup
        if (scene == 3) {
            // Clearing both arrays makes the next results screen count up from zero; the sprite is
            // dropped.
            for (int i = 0; i < gridX.length; i++) {
                timers[i] = gridX[i] = 0;
            }
            playerAnim = null;
        }
    }

    private static void allocSaveBuffer() {
        if (saveBuffer != null) {
            saveBuffer = null;
        }
        // A new buffer is filled with 0xff, so unused actor slots hold only 0xff bytes until they
        // are written.
        saveBuffer = new byte[16046];
        for (int i = 0; i < saveBuffer.length; i++) {
            saveBuffer[i] = (byte) 0xff;
        }
    }

    /**
     * Save game state to a byte buffer: a 46-byte header for the camera and the hero,
     * followed by 16 bytes per actor.
     */
    public static void saveGame() {
        // A buffer of the right size is reused and wiped to 0xff instead of being reallocated.
        if (saveBuffer != null && saveBuffer.length == 16046) {
            for (int i = 0; i < saveBuffer.length; i++) {
                saveBuffer[i] = (byte) 0xff;
            }
        } else {
            allocSaveBuffer();
        }

        new StringBuffer().append("Save Level Info:").append(actorCount);

        // Header layout: 0 camera x, 2 camera y, 4 actor count, 6 hero spawn id, 8 and 10 hero
        // position in whole pixels. Then 12 animation, 14 state, 16 a four-byte flags int, 20
        // frame, and 22 to 38 the item and attribute values. Each value is cut to a short.
        MathUtil.writeShort(saveBuffer, 0, (short) cx2);
        MathUtil.writeShort(saveBuffer, 2, (short) cy);
        MathUtil.writeShort(saveBuffer, 4, (short) actorCount);

        MathUtil.writeShort(saveBuffer, 6, (short) hero.spawnId);
        // The >> 8 drops the fraction of the fixed-point position: xFixed 25600 is stored as 100.
        MathUtil.writeShort(saveBuffer, 8, (short) (hero.xFixed >> 8));
        MathUtil.writeShort(saveBuffer, 10, (short) (hero.yFixed >> 8));

        // A mounted hero keeps its real state and animation, and a hero in a cutscene is stored as
        // state 36. Any other hero is stored as state 1 with animation 0.
        if (hero.mount != null) {
            MathUtil.writeShort(saveBuffer, 14, (short) hero.state);
            MathUtil.writeShort(saveBuffer, 12, (short) hero.sprite.animId);
        } else if (hero.isInCutscene()) {
            MathUtil.writeShort(saveBuffer, 14, (short) 36);
            MathUtil.writeShort(saveBuffer, 12, (short) hero.sprite.animId);
        } else {
            MathUtil.writeShort(saveBuffer, 14, (short) 1);
            MathUtil.writeShort(saveBuffer, 12, (short) 0);
        }

        MathUtil.writeInt(saveBuffer, 16, hero.flags);
        MathUtil.writeShort(saveBuffer, 20, (short) hero.frameIndex);

        MathUtil.writeShort(saveBuffer, 22, (short) hero.activeItem);
        MathUtil.writeShort(saveBuffer, 24, (short) hero.attributes[9]);
        MathUtil.writeShort(saveBuffer, 26, (short) hero.attributes[10]);
        MathUtil.writeShort(saveBuffer, 28, (short) hero.attributes[11]);
        MathUtil.writeShort(saveBuffer, 30, (short) hero.attributes[16]);
        MathUtil.writeShort(saveBuffer, 32, (short) hero.attributes[17]);
        MathUtil.writeShort(saveBuffer, 34, (short) hero.attributes[18]);
        MathUtil.writeShort(saveBuffer, 36, (short) hero.previousItem);
        MathUtil.writeShort(saveBuffer, 38, (short) hero.attributes[19]);

        // lastActive starts past every index, so no offset shifts until a type-0 actor is met.
        // Example: if actor 3 has type 0, actor 4 is written at 46 + 64 - 16 = 94, the slot actor
        // 3 would have used.
        int lastActive = actorCount;
        for (int i = 0; i < actorCount; i++) {
            int offset = 46 + i * 16;

            if (i > lastActive) {
                offset -= 16;
            }

            if (actors[i] != null && actors[i].type == 0) {
                lastActive = i;
            }

            // Null actors, spawn id -1, flag bit 0x8000 and type 0 are skipped, and their slots
            // keep the 0xff fill.
            if (actors[i] != null && actors[i].spawnId != -1 && (actors[i].flags & 0x8000) == 0 &&
                    actors[i].type != 0) {
                MathUtil.writeShort(saveBuffer, offset + 0, (short) actors[i].spawnId);
                // This resets the live actor's state, not only the saved copy.
                if (actors[i].type == 1 && actors[i].state == 10) {
                    actors[i].state = 0;
                }

                int px = actors[i].xFixed >> 8;
                int py = actors[i].yFixed >> 8;

                MathUtil.writeShort(saveBuffer, offset + 2, (short) px);
                MathUtil.writeShort(saveBuffer, offset + 4, (short) py);
                MathUtil.writeShort(saveBuffer, offset + 6, (short) actors[i].getStateId());
                MathUtil.writeShort(saveBuffer, offset + 8, (short) actors[i].state);
                MathUtil.writeInt(saveBuffer, offset + 10, actors[i].flags);
                MathUtil.writeShort(saveBuffer, offset + 14, (short) actors[i].frameIndex);
            }
        }
    }

    private static boolean hasSaveData() {
        if (saveBuffer != null && saveBuffer.length == 16046) {
            short savedCount;
            // Save data counts as present only when the stored actor count is above zero.
            if ((savedCount = MathUtil.readShort(saveBuffer, 4)) <= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Restore the level state from the save buffer.
     */
    private static void loadGame() {
        if (!hasSaveData()) {
            return;
        }

        // Entities are rebuilt from saveData2, so without it nothing is restored, not even the
        // camera.
        if (saveData2 == null) {
            return;
        }

        cx2 = MathUtil.readShort(saveBuffer, 0);
        cy = MathUtil.readShort(saveBuffer, 2);

        short savedCount = MathUtil.readShort(saveBuffer, 4);

        // Each record is one count byte followed by that many little-endian shorts. Example: bytes
        // 02 05 00 07 00 give values {5, 7}. values[1] is read, so every record needs at least two
        // values.
        int pos = 0;
        while (pos < saveData2.length) {
            int count;
            short[] values = new short[count = saveData2[pos++] & 0xff];

            for (int i = 0; i < count; i++) {
                values[i] = (short) ((saveData2[pos] & 0xff) | ((saveData2[pos + 1] & 0xff) << 8));
                pos += 2;
            }

            short stageCode;
            // A record whose stage code equals the hero spawn id saved in the header rebuilds the
            // hero. The created entity is cast to PlayerCharacter.
            if ((stageCode = values[1]) == MathUtil.readShort(saveBuffer, 6)) {
                short id;
                Entity entity;
                hero = (PlayerCharacter) (entity = Entity.createFromData(id = values[0], values));

                // Camera bounds are reset to the origin and the defaultStats extent before the
                // hero's saved values are applied.
                PlayerCharacter.cameraBounds[0] = 0;
                PlayerCharacter.cameraBounds[1] = 0;
                PlayerCharacter.cameraBounds[2] = defaultStats[2];
                PlayerCharacter.cameraBounds[3] = defaultStats[3];

                hero.attributes[9] = MathUtil.readShort(saveBuffer, 24);
                hero.attributes[10] = MathUtil.readShort(saveBuffer, 26);
                hero.attributes[11] = MathUtil.readShort(saveBuffer, 28);
                hero.activeItem = MathUtil.readShort(saveBuffer, 22);
                hero.attributes[16] = MathUtil.readShort(saveBuffer, 30);
                hero.attributes[17] = MathUtil.readShort(saveBuffer, 32);
                hero.attributes[18] = MathUtil.readShort(saveBuffer, 34);
                hero.previousItem = MathUtil.readShort(saveBuffer, 36);
                hero.attributes[19] = MathUtil.readShort(saveBuffer, 38);

                // Positions are shifted back into fixed point, so any fraction dropped on save
                // stays lost.
                entity.xFixed = MathUtil.readShort(saveBuffer, 8) << 8;
                entity.yFixed = MathUtil.readShort(saveBuffer, 10) << 8;
                entity.state = MathUtil.readShort(saveBuffer, 14);
                entity.flags = MathUtil.readInt(saveBuffer, 16);

                short animFrame = MathUtil.readShort(saveBuffer, 20);
                short animCode = MathUtil.readShort(saveBuffer, 12);

                if (entity.type >= 0 && entity.type < 100 && !Entity.isSpecialType(entity.type)) {
                    entity.setAnim(animCode, animFrame);
                }
            }

            // Only records with a matching saved slot are created; the first match wins and the
            // scan stops.
            for (int i = 0; i < savedCount; i++) {
                int offset = 46 + i * 16;
                if (stageCode == MathUtil.readShort(saveBuffer, offset + 0)) {
                    short id;
                    Entity entity;
                    // A type-0 entity is created but dropped without being given saved values.
                    if ((entity = Entity.createFromData(id = values[0], values)).type == 0) {
                        break;
                    }

                    // A type-8 entity whose first attribute is zero becomes the building.
                    // Otherwise, a set sixth attribute starts its track and leaves the scan before
                    // the saved position is applied.
                    if (entity.type == 8) {
                        if (entity.attributes[0] == 0) {
                            building = (BotUnit) entity;
                            building.flags |= 4;
                        } else if (entity.attributes[6] != -1) {
                            entity.tracker = null;
                            entity.tracker = new TrackPlayer();
                            int slot = TrackPlayer.findSlot(entity.attributes[6]);
                            entity.tracker.start(slot);
                            entity.tracker.activate();
                            break;
                        }
                    }

                    // Type 13 keeps the position and state from its record and ignores the saved
                    // slot.
                    if (entity.type != 13) {
                        entity.xFixed = MathUtil.readShort(saveBuffer, offset + 2) << 8;
                        entity.yFixed = MathUtil.readShort(saveBuffer, offset + 4) << 8;
                        entity.state = MathUtil.readShort(saveBuffer, offset + 8);
                        entity.flags = MathUtil.readInt(saveBuffer, offset + 10);
                    }

                    if (entity.type == 8 && entity.attributes[0] == 0) {
                        building = (BotUnit) entity;
                        // A building saved in state 4 is brought back in state 0.
                        if (building.state == 4) {
                            building.state = 0;
                        }
                    }

                    short animFrame = MathUtil.readShort(saveBuffer, offset + 14);
                    short animCode = MathUtil.readShort(saveBuffer, offset + 6);

                    // Type 30 is left out of the animation restore along with the special types.
                    if (entity.type != 30 && entity.type >= 0 && entity.type < 100 &&
                            !Entity.isSpecialType(entity.type)) {
                        entity.setAnim(animCode, animFrame);
                    }
                    break;
                }
            }
        }

        // Sorting and the layer refresh run once, after every entity exists.
        sortEntitiesFrom(0);
        refreshLayer(0);
    }

    /**
     * Slide a banner across the screen until it has left the view.
     */
    private static void drawPanel(Graphics graphics) {
        // The banner moves 40 pixels per call while dead is set. Starting from 0, the 21st call
        // reaches 840 > 828, which clears the flag, though that frame is still drawn.
        if (hero != null && dead) {
            int dir = 0;
            if (doubleJump) {
                comboX -= 40;
                dir = 1;
            } else {
                comboX += 40;
            }

            if (MathUtil.abs(comboX) > 828) {
                dead = false;
            }

            if (sprites2[23] != null) {
                sprites2[23].drawAnimation(graphics, 4, 0, comboX, comboY, dir);
            }
        }
    }

    /**
     * Draw an entity's current frame recoloured: with an outline colour the inner pixels get
     * fillColor and the edge pixels keyColor; otherwise the pixels are filled or tinted.
     */
    public static void drawSprite(Graphics graphics, Entity entity, int fillColor, int keyColor, int tintColor) {
        if (entity == null || entity.sprite == null) {
            return;
        }

        // Size and pivot come from the frame picked by the entity's state and frame number.
        int animIndex = entity.sprite.animation.getFrameIndex(entity.getStateId(), entity.getFrameNo());

        int width = entity.sprite.animation.getWidth(animIndex);
        int height = entity.sprite.animation.getHeight(animIndex);
        int offsetX = entity.sprite.animation.getOffsetX(entity.getStateId(), entity.getFrameNo());
        int offsetY = entity.sprite.animation.getOffsetY(entity.getStateId(), entity.getFrameNo());

        // Flag bit 1 mirrors horizontally and bit 2 vertically, negating the frame offset on that
        // axis.
        if ((entity.sprite.flip & 1) != 0) {
            offsetX = -offsetX;
        }

        if ((entity.sprite.flip & 2) != 0) {
            offsetY = -offsetY;
        }

        int flipOffsetX = entity.sprite.animation.getPivotX(animIndex);
        int flipOffsetY = entity.sprite.animation.getPivotY(animIndex);

        // The pivot is mirrored across the frame: pivot -10 with width 30 becomes 10 - 30 = -20.
        if ((entity.sprite.flip & 1) != 0) {
            flipOffsetX = -flipOffsetX - width;
        }

        if ((entity.sprite.flip & 2) != 0) {
            flipOffsetY = -flipOffsetY - height;
        }

        // A reused buffer is refilled from pixelSource in chunks of 1024. The last chunk is 1 to
        // 1024 long: a length of 2500 copies at 0 and 1024, then 452 at 2048. pixelSource must
        // hold at least 1024 ints.
        if (pixelBuffer == null || pixelBuffer.length < width * height) {
            pixelBuffer = new int[width * height];
        } else {
            int i = 0;
            int i4;
            for (i4 = 0; i4 + 1024 < pixelBuffer.length; i4 += 1024) {
                System.arraycopy(pixelSource, 0, pixelBuffer, i4, 1024);
            }
            System.arraycopy(pixelSource, 0, pixelBuffer, i4, pixelBuffer.length - i4);
        }

        // The raw frame is fetched into the buffer, flipped by transform, and copied back over the
        // whole buffer length.
        System.arraycopy(Animation.transform(entity.sprite.animation.getPixels(animIndex, pixelBuffer), width,
                height, entity.sprite.flip), 0, pixelBuffer, 0, pixelBuffer.length);

        int pixelIndex = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Both 8323199 and 16711935 count as background, and background pixels are left
                // unchanged.
                if ((pixelBuffer[pixelIndex] & 0xFFFFFF) == 8323199) {
                    pixelBuffer[pixelIndex] = 16711935;
                }

                if ((pixelBuffer[pixelIndex] & 0xFFFFFF) == 16711935) {
                    pixelIndex++;
                    continue;
                }

                // A colour argument of -2 means that colour is not used; a keyColor other than -2
                // selects outline mode.
                if (keyColor != -2) {
                    // A pixel is an edge if it lies on the frame border or touches background
                    // above, below, left or right. The border tests short-circuit before any
                    // out-of-range neighbour is read. Left and upper neighbours are already
                    // normalised, but right and lower ones are not yet, so only those two are also
                    // checked for 8323199.
                    boolean ioEdge = row == 0 || col == 0 || col >= width - 1 || row >= height - 1 ||
                            (pixelBuffer[col - 1 + row * width] & 0xFFFFFF) == 16711935 ||
                            (pixelBuffer[col + (row - 1) * width] & 0xFFFFFF) == 16711935 ||
                            (pixelBuffer[col + 1 + row * width] & 0xFFFFFF) == 16711935 ||
                            (pixelBuffer[col + (row + 1) * width] & 0xFFFFFF) == 16711935 ||
                            (pixelBuffer[col + 1 + row * width] & 0xFFFFFF) == 8323199 ||
                            (pixelBuffer[col + (row + 1) * width] & 0xFFFFFF) == 8323199;

                    if (!ioEdge) {
                        pixelBuffer[pixelIndex] = fillColor;
                    } else {
                        pixelBuffer[pixelIndex] = keyColor;
                    }
                } else {
                    if (fillColor != -2) {
                        pixelBuffer[pixelIndex] = fillColor;
                    } else {
                        // Tint keeps the pixel's RGB and replaces its top byte with the tint's:
                        // 0xFF336699 tinted with 0x80000000 gives 0x80336699. Tint RGB bits are
                        // merged by OR.
                        if (tintColor != -2) {
                            pixelBuffer[pixelIndex] &= 0xffffff;
                            pixelBuffer[pixelIndex] |= tintColor;
                        }
                    }
                }
                pixelIndex++;
            }
        }

        // Drawn with alpha at the entity's pixel position plus the offsets, minus the camera
        // position.
        graphics.drawRGB(pixelBuffer, 0, width,
                (entity.xFixed >> 8) + offsetX + flipOffsetX - cx2,
                (entity.yFixed >> 8) + offsetY + flipOffsetY - cy, width, height, true);
    }

    public static boolean isTimerDone() {
        return false;
    }

    /**
     * Set up a random sequence of button prompts at the given origin.
     */
    public static void initEnemies(int originX, int originY) {
        // The hero stays uncontrollable through the sequence; this code does not hand control
        // back.
        hero.controllable = false;

        if (anims != null || (anims != null && anims.length < enemyCount)) {
            anims = null;

        }
        // A fresh array of enemyCount prompts is always allocated, so enemyKinds and angles must
        // hold at least that many entries.
        anims = new Sprite[enemyCount];

        for (int i = 0; i < enemyCount; i++) {
            // Kinds 0 and 5 are bumped to 1 and 6, so those two are never asked for.
            enemyKinds[i] = MathUtil.random(0, 9);
            if (enemyKinds[i] == 0 || enemyKinds[i] == 5) {
                enemyKinds[i]++;
            }

            enemyIndex = 0;
            enemyOriginX = originX;
            enemyOriginY = originY;
            climbing = true;
            anims[i] = new Sprite(sprites2[8], originX, originY);
            // The prompt shows animation 94 + kind; a wrong key later switches it to 104 + kind.
            anims[i].setAnimation(94 + enemyKinds[i], -1);
        }
    }

    /**
     * Returns 1 when the whole sequence was entered, 2 when a prompt ran out, else 0.
     */
    public static int updateEnemies() {
        // 1023 covers bits 0 to 9, so any key a prompt can ask for (1 << kind) triggers the check.
        if (isKeyHeld(1023)) {
            playEffect(22);
            // Only the current prompt is matched; completing the last one returns 1 at once.
            if (enemyIndex < enemyCount && isKeyHeld(1 << enemyKinds[enemyIndex])) {
                enemyIndex++;
                if (enemyIndex >= enemyCount) {
                    climbing = false;
                    return 1;
                }
            } else {
                if (anims != null && enemyIndex < enemyCount && anims[enemyIndex] != null) {
                    anims[enemyIndex].setAnimation(104 + enemyKinds[enemyIndex], 1);
                }
            }
        }

        for (int i = 0; i < enemyCount; i++) {
            // A prompt whose failure animation has finished ends the whole sequence with 2.
            if (anims != null && anims[i] != null && anims[i].animId >= 104 && anims[i].isFinished()) {
                // Fail
                climbing = false;
                return 2;
            }
        }
        return 0;
    }

    public static void clearEnemies2() {
        anims = null;
        climbing = false;
        enemyIndex = 0;
        // Clearing the prompts also sets the entity id counter back to 0.
        Entity.nextEntityId = 0;
    }

    private static void drawEnemies() {
        if (!climbing) {
            return;
        }

        for (int i = 0; i < enemyCount; i++) {
            // Prompts already entered are no longer drawn; the rest sit at the origin shifted by
            // angles[i].
            if (enemyIndex <= i) {
                anims[i].update(MathUtil.frameTime);
                anims[i].setPosition(enemyOriginX + angles[i], enemyOriginY);
                anims[i].render();
            }
        }
    }

}
