/*
 * Holds the shared world state as static fields, together with the per-frame routines that draw
 * the HUD, weather particles, background enemies, fade bars, full-screen transitions and a loading
 * bar. It also loads animation data and text tables. World positions are turned into screen
 * positions with cameraX and cameraY, or with toScreenX and toScreenY. Snow and rain share one set
 * of particle arrays, and boostOn records whether those arrays have been seeded. The enemy arrays
 * exist only between initEnemies and clearEnemies. HUD sprites are created lazily on first use and
 * cached in static fields, so later calls only move and paint them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every field and nearly every method is static, so all callers share one world state; the
 * unqualified drawing helpers such as setColor, fillRect and drawRect are called as statics.
 */
public final class GameWorld extends MathUtil {
    static boolean firstLoop = true;
    static PlayerCharacter player;
    public static Entity cursor;
    static boolean followPlayerIsActive;
    static Entity followPlayer;
    public static Dialog activeDialog;
    public static int frame;
    public static int spawnMode;
    public static int coinCount;
    public static int level;
    public static final int[] barX = new int[]{303, 106, 73, 45, 79};
    public static final int[] helpIds = new int[]{58, 59, 60};
    public static int hitCount;
    public static int frameDelay;
    public static int coins4;
    public static int[][] cornerMap;
    public static Animation[] sprites;
    public static Sprite counterAnimation;
    public static Sprite legAnim;
    public static Sprite armAnim;
    public static Animation[] sprites2;
    public static long initialTime;
    public static int dialogTimer;
    public static int cameraX;
    public static int cameraY;
    public static int[] blockingIds;
    static int bonusA;
    static int bonusB;
    static int rightLimit;
    static int bottomLimit;
    public static int coins2;
    public static int actorCount;
    public static Entity[] actors;
    public static int drawCount;
    public static int effectCount;
    static boolean bossActive;
    static int blinkTicks;
    public static int diff;
    /**
     * Indices into actors, written by collectVisibleActors. Only the first activeCount entries are
     * valid, and the array needs room for 250 of them.
     */
    public static int[] activeIndices;
    public static int activeCount;
    public static byte[][][] animationData;
    public static short[] frameOffsets;
    public static TrackPlayer audioPlayer;
    static final int[] customParamSizes;
    private static final int[] particleIntervals;
    private static boolean needRefresh;
    private static int particleInterval;
    private static int parseIndex;
    private static int particleCount;
    /**
     * Per-particle state shared by drawSnow and drawRain. Snow writes 120 slots, so each array
     * needs at least that many. In rain mode, particleKind is reused as a per-particle tick
     * counter.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static byte[] particleKind;
    /**
     * Wind offset added to every snow particle's horizontal step. It eases back toward zero one
     * unit at a time, while pendingB counts the frames until the next change.
     */
    private static int pendingA;
    private static int pendingB;
    /**
     * Set once the particle arrays are seeded; resetParticles clears it so the next snow or rain
     * call seeds them again.
     */
    private static boolean boostOn;
    /**
     * A value of -1 in enemySpawnX marks a free slot; the four enemy arrays are indexed together,
     * slot by slot.
     */
    public static int[] enemySpawnX;
    public static int[] enemySpawnY;
    public static int[] enemySpeed;
    public static byte[] enemyKind;
    /**
     * Height in pixels of the fade bars drawn by updateFade2. It is clamped to 0..15, and fadeStep
     * is added to it on each call.
     */
    public static int coins;
    public static int fadeStep;
    /**
     * Transition mode read by drawTransition: 1 is in, 2 is out, and 0 is idle. counterB is its
     * level, stepped by 51 within 0..255.
     */
    public static int counterA;
    public static int counterB;
    public static String[] creditLines;
    static Sprite hudLayerA;
    static int flashRadius;
    static Sprite hudLayerC;
    static Sprite hudLayerD;
    static int[] offsetsA;
    static int[] offsetsB;
    static int[] offsetsC;
    static int[] offsetsD;
    static int[] offsetsE;
    static int[] offsetsF;
    static Sprite jetAnim;
    static String hintText;
    static int progressDrawn;
    static int pauseTimer;
    /**
     * Stage of updateProgressBar: 0 sets up, 1 grows the bar, 2 plays the finishing sprite, and -1
     * matches no case, so nothing is drawn.
     */
    static int busyCount;
    static int loadingFlag;
    static int enemyCount;

    private static void collectVisibleActors() {
        // Per-frame counters start from zero before the entity list is compacted. The indices
        // stored below refer to positions after compaction, so compactEntities must run first.
        drawCount = effectCount = coins2 = 0;
        Entity.resetAll();
        compactEntities();

        // Collect priority entities and a fixed set of type ids, at most 250
        activeCount = 0;
        // An actor qualifies if it is flagged as priority or its typeId is in the fixed list. Once
        // 250 indices are stored, later matches are dropped without notice.
        for (int i = 0; i < actorCount; i++) {
            Entity e = actors[i];

            if ((e.isPriority() || e.typeId == 104
                    || e.typeId == 100
                    || e.typeId == 101
                    || e.typeId == 102
                    || e.typeId == 103
                    || e.typeId == 2
                    || e.typeId == 18
                    || e.typeId == 8
                    || e.typeId == 0
                    || e.typeId == 26
                    || e.typeId == 22
                    || e.typeId == 23
                    || e.typeId == 201
                    || e.typeId == 200
                    || e.typeId == 106
                    || e.typeId == 20
                    || e.typeId == 5
                    || e.typeId == 29
                    || e.typeId == 11
            ) && activeCount < 250) {
                activeIndices[activeCount++] = i;
            }
        }
    }

    /**
     * The first byte is the animation count, read as a signed byte, so it covers 0 to 127
     * animations. Each animation has a two-byte little-endian value stored in frameOffsets, a
     * one-byte frame count, and two skipped bytes. Each frame is then copied out as its own block.
     */
    private static void parseAnimationData(byte[] buf) {
        // parse the animation data buffer into per-frame byte blocks
        int data_startInd = 0;
        data_startInd++;
        short animCount;
        animationData = new byte[animCount = (short) buf[0]][][];
        frameOffsets = new short[animCount];
        for (int anEx = 0; anEx < animCount; anEx++) {
            frameOffsets[anEx] = (short) ((buf[data_startInd] & 0xFF) + ((buf[data_startInd + 1] & 0xFF) << 8));
            data_startInd += 2;
            // The frame count is also a signed byte, so an animation holds at most 127 frames.
            byte frameNum = buf[data_startInd++];
            data_startInd += 2;
            animationData[anEx] = new byte[frameNum][];
            int[] data_offset = new int[frameNum];

            for (int frameIdx = 0; frameIdx < frameNum; frameIdx++) {
                int frameDataStart = data_startInd;
                byte animType = buf[data_startInd++];
                // Every frame header starts with a type byte and one more byte. Types 2 and 3
                // carry two extra header bytes, so the entry count sits at offset 2 or 4.
                data_startInd++;
                switch (animType) {
                    case 2:
                        data_startInd += 2;
                        break;
                    case 3:
                        data_startInd += 2;
                        break;
                    default:
                        break;
                }
                // Little-endian entry count: low byte first, high byte shifted left by 8. For
                // example, bytes 0x05 0x01 give 5 + 256 = 261.
                short entryCount = (short) ((buf[data_startInd] & 0xFF) + ((buf[data_startInd + 1] & 0xFF) << 8));
                data_startInd += 2;
                int entriesStart = data_startInd;
                // Entries are walked only to find where the frame ends. Each entry has two fixed
                // bytes, a parameter count, and then parameters whose payload size depends on
                // their id.
                for (int entry = 0; entry < entryCount; entry++) {
                    data_startInd += 2;
                    byte paramCount = buf[data_startInd++];
                    for (int k = 0; k < paramCount; k++) {
                        byte param;
                        // Ids of 100 and above take their payload size from customParamSizes. The
                        // id is a signed byte, so those ids run from 100 to 127.
                        if ((param = buf[data_startInd++]) >= 100) {
                            new StringBuffer().append("READING CUSTOM PARAM").append(param).append(" ").append(customParamSize(param));
                            data_startInd += customParamSize(param);
                        } else {
                            switch (param) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    data_startInd += 2;
                                    data_startInd += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    data_startInd++;
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 43:
                                case 44:
                                    data_startInd += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Plus binds tighter than shift here, so the size is ((param -
                                    // 34) % 3 + 1) * 2 + 2. That gives 4 bytes for 34, 6 for 35
                                    // and 8 for 36.
                                    data_startInd += ((param - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Same formula without the extra two bytes, giving 2 bytes for
                                    // 37, 4 for 38 and 6 for 39. Ids not listed carry no payload.
                                    data_startInd += (param - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Length of the whole frame, from its type byte through its last parameter byte.
                // Two more bytes are reserved after it for the entries offset.
                int rad = data_startInd - frameDataStart;
                animationData[anEx][frameIdx] = new byte[rad + 2];
                // Distance from the frame start to its first entry. It is 4 for plain frame types
                // and 6 for types 2 and 3, because the header is 1 + 1 (+ 2) bytes plus the 2-byte
                // count.
                data_offset[frameIdx] = entriesStart - frameDataStart;
                System.arraycopy(buf, frameDataStart, animationData[anEx][frameIdx], 0, rad);
                // the entries offset is appended as two little-endian bytes
                animationData[anEx][frameIdx][rad] = (byte) (data_offset[frameIdx] & 0xFF);
                animationData[anEx][frameIdx][rad + 1] = (byte) (data_offset[frameIdx] >> 8 & 0xFF);
            }
        }
    }

    /**
     * Drops the parsed animation tables and the audio player reference. parseAnimationData must
     * run again before anything reads animationData or frameOffsets.
     */
    private static void clearAnimationData() {
        animationData = (byte[][][]) null;
        frameOffsets = null;
        audioPlayer = null;
    }

    /**
     * Maps a custom parameter id of 100 or more to its payload size. Id 100 reads entry 0, so the
     * table must cover every custom id that appears in the data.
     */
    static int customParamSize(int i) {
        return customParamSizes[i - 100];
    }

    /**
     * Snow drawn in world coordinates. The visible particle count rises by one per frame up to 120
     * and then falls back to 0, flipping direction each time parseIndex reaches the randomly
     * chosen particleInterval.
     */
    private static void drawSnow(Graphics g, int color) {
        parseIndex++;
        if (parseIndex >= particleInterval) {
            parseIndex = 0;
            particleInterval = particleIntervals[MathUtil.randomRange(0, 3)];
            needRefresh = !needRefresh;
        }
        int i;
        if (!boostOn) {
            // First call after a reset: all 120 particles are scattered over a 640 by 360 area
            // placed at the camera, so they start in view.
            for (i = 0; i < 120; i++) {
                particleX[i] = (((MathUtil.nextRandom() % 100) * 640) / 100) + cameraX;
                particleY[i] = (((MathUtil.nextRandom() % 100) * 360) / 100) + cameraY;
                particleSpeed[i] = (MathUtil.nextRandom() % 5) - 5;
                particleKind[i] = (byte) (MathUtil.nextRandom() % 2);
            }
            boostOn = true;
        }
        if (needRefresh) {
            // Adding
            particleCount++;
            if (particleCount >= 120) {
                particleCount = 120;
            }
        } else {
            // Dropping
            particleCount--;
            if (particleCount <= 0) {
                particleCount = 0;
            }
        }
        g.setColor(color);
        // Wind control. While pendingB is above 1 it just counts down. Otherwise a nonzero wind
        // moves one step toward zero every 3 frames, and when it reaches zero a pause of 80 or
        // more frames starts. After that pause, a new wind from -3 to 3 is chosen.
        if (pendingB > 1) {
            pendingB--;
        } else if (pendingA != 0) {
            pendingA -= pendingA > 0 ? 1 : -1;
            pendingB = 3;
            if (pendingA == 0) {
                pendingB = 80 + (MathUtil.nextRandom() % 30);
            }
        } else {
            pendingB = 80 + (MathUtil.nextRandom() % 30);
            pendingA = MathUtil.randomRange(-3, 3);
        }
        for (i = 0; i < particleCount; i++) {
            particleX[i] += particleSpeed[i] + pendingA;
            // Every flake falls one pixel per frame, and kind 0 falls two, so the two kinds drift
            // at different depths.
            particleY[i]++;
            if (particleKind[i] == 0) {
                particleY[i]++;
            }
            // Wraps the flake into the 640-wide window that starts at cameraX. For example, with
            // cameraX 100 and x 95: (95 + 640 - 100) % 640 + 100 = 735, the far right edge. The
            // same is done for y over 360.
            particleX[i] = (particleX[i] + 640 - cameraX) % 640 + cameraX;
            particleY[i] = (particleY[i] + 360 - cameraY) % 360 + cameraY;
            if (particleKind[i] != 0) {
                MathUtil.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX, particleY[i] - cameraY);
            } else {
                MathUtil.drawRect(particleX[i] - cameraX, particleY[i] - cameraY, 1, 1);
            }
        }
    }

    private static void resetParticles() {
        boostOn = false;
        needRefresh = true;
        clearEnemies();
    }

    /**
     * Rain of small crosses in screen coordinates, using 50 particles. It forces needRefresh on,
     * which the snow routine also reads because the two share this state.
     */
    private static void drawRain(Graphics g, int color, int v) {
        parseIndex++;
        needRefresh = true;
        int i;
        if (!boostOn) {
            for (i = 0; i < 50; i++) {
                particleX[i] = MathUtil.nextRandom() % 640;
                particleY[i] = MathUtil.nextRandom() % 360;
                particleSpeed[i] = MathUtil.randomRange(5, 15);
                particleKind[i] = 0;
            }
            boostOn = true;
        }
        g.setColor(color);
        for (i = 0; i < 50; i++) {
            // Particles move up by v each frame, or down when v is negative. A single add or
            // subtract of 360 wraps them, so v has to stay within one screen height.
            particleY[i] -= v;
            if (particleY[i] < 0) {
                particleY[i] += 360;
            } else if (particleY[i] > 360) {
                particleY[i] -= 360;
            }
            // particleKind counts from 0 up to the particle's speed (5 to 15) and restarts.
            // Dividing by 5 gives the cross's half-length, so a particle with speed 15 grows from
            // 0 to 3 pixels and then snaps back.
            particleKind[i]++;
            if (particleKind[i] > particleSpeed[i]) {
                particleKind[i] = 0;
            }
            int x = particleKind[i] / 5;
            MathUtil.drawLine(g, particleX[i] - x, particleY[i], particleX[i] + x, particleY[i]);
            MathUtil.drawLine(g, particleX[i], particleY[i] - x, particleX[i], particleY[i] + x);
        }
    }

    /**
     * Allocates the eight enemy slots and marks every one free. It must run before updateEnemies2
     * or drawEnemies2, because clearEnemies leaves these arrays null.
     */
    public static void initEnemies() {
        enemySpawnX = new int[8];
        enemySpawnY = new int[8];
        for (int i = 0; i < 8; i++) {
            enemySpawnX[i] = -1;
        }
        enemySpeed = new int[8];
        enemyKind = new byte[8];
    }

    /**
     * Called from resetParticles, so a weather reset also frees the enemy arrays until initEnemies
     * runs again.
     */
    private static void clearEnemies() {
        enemySpawnX = null;
        enemySpawnY = null;
        enemySpeed = null;
        enemyKind = null;
    }

    public static void updateEnemies2() {
        int i;
        // 80 shifted left by 10 gives 81920. Spawns land between 81920 and 163840 outside the area
        // bounds, and a slot is freed once it drifts more than 245760 past them.
        int minX = 80 << 10;
        int maxX = minX << 1;
        int range = minX + maxX;
        for (i = 0; i < 8; i++) {
            if (enemySpawnX[i] == -1) {
                // A nonnegative random picks a spawn to the right of blockingIds[2]; otherwise the
                // spawn goes to the left of blockingIds[0].
                if (MathUtil.nextRandom() >= 0) {
                    enemySpawnX[i] = MathUtil.randomRange(blockingIds[2] + minX, blockingIds[2] + maxX);
                } else {
                    enemySpawnX[i] = MathUtil.randomRange(blockingIds[0] - maxX, blockingIds[0] - minX);
                }
                // Shift binds after plus, so the lower bound is the average of player.bounds[1]
                // and bounds[3]. Enemies therefore appear between that point and blockingIds[3].
                enemySpawnY[i] = MathUtil.randomRange(player.bounds[1] + player.bounds[3] >> 1, blockingIds[3]);
                // Speeds are always negative, so every enemy drifts toward smaller x.
                enemySpeed[i] = MathUtil.randomRange(-1280, -256);
                enemyKind[i] = (byte) MathUtil.randomRange(0, 3);
            } else {
                // A slot freed here is filled again only on the next call, not in the same pass.
                enemySpawnX[i] = enemySpawnX[i] + enemySpeed[i];
                if (enemySpawnX[i] > blockingIds[2] + range || enemySpawnX[i] < blockingIds[0] - range) {
                    enemySpawnX[i] = -1;
                }
            }
        }
    }

    /**
     * Draws each live slot with sprites2[45], using enemyKind as the frame and converting world
     * positions through toScreenX and toScreenY.
     */
    public static void drawEnemies2() {
        for (int i = 0; i < 8; i++) {
            if (enemySpawnX[i] != -1) {
                sprites2[45].drawFrame(MathUtil.screen, enemyKind[i], 0, toScreenX(enemySpawnX[i]), toScreenY(enemySpawnY[i]), 0);
            }
        }
    }

    private static void updateFade2() {
        // fadeStep moves the bar height each call. A fade-in goes 4, 8, 12, 15 and then holds at
        // 15. A fade-out goes 11, 7, 3, then 0, after which it stops drawing.
        coins += fadeStep;
        if (coins <= 0) {
            coins = 0;
            return;
        }
        if (coins >= 15) {
            coins = 15;
        }

        MathUtil.setColor(0);
        MathUtil.fillRect(0, 0, 640, coins);
        MathUtil.fillRect(0, 360 - coins, 640, coins);
    }

    public static void startFadeIn() {
        coins = 0;
        fadeStep = 4;
    }

    public static void startFadeOut() {
        coins = 15;
        fadeStep = -4;
    }

    private static void resetTransition() {
        counterA = counterB = 0;
    }

    public static void startTransitionIn() {
        counterB = 0;
        counterA = 1;
    }

    public static void startTransitionOut() {
        counterB = 255;
        counterA = 2;
    }

    /**
     * Mode 1 covers the screen with black every frame while the level climbs 51, 102, 153, 204 to
     * 255, and it stays in mode 1 after that. Mode 2 also covers the screen, and it resets to idle
     * after five calls, when 255 reaches 0.
     */
    private static void drawTransition(Graphics g) {
        MathUtil.setColor(-16777216);
        switch (counterA) {
            case 1:
                counterB += 51;
                if (counterB < 255) {
                    MathUtil.setColor(0);
                    MathUtil.fillRect(g, 0, 0, 640, 360);
                    return;
                } else if (counterB >= 255) {
                    counterB = 255;
                    MathUtil.setColor(0);
                    MathUtil.fillRect(g, 0, 0, 640, 360);
                    return;
                }
                break;
            case 2:
                counterB -= 51;
                MathUtil.setColor(0);
                MathUtil.fillRect(g, 0, 0, 640, 360);

                if (counterB <= 0) {
                    resetTransition();
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads an int count, then count cumulative end offsets, then the raw bytes. Each string runs
     * from the previous end offset to its own, decoded as UTF-8. For example, offsets 3 and 7 give
     * bb[0..3) and bb[3..7).
     */
    private static void loadTexts(String name, int index) {
        int i;
        MathUtil.openResource(name);
        MathUtil.selectEntry(index);
        creditLines = null;
        int count = MathUtil.readInt();
        new StringBuffer().append("textCount=").append(count);
        creditLines = new String[count];
        // end offset of each string
        int[] tmp = new int[count];
        for (i = 0; i < count; i++) {
            tmp[i] = MathUtil.readInt();
        }
        // The last end offset is the total byte size, so count must be at least 1; with 0 this
        // index is out of range.
        int totalSize = tmp[count - 1];
        byte[] bb = new byte[totalSize];
        MathUtil.readBytes(bb, 0, totalSize);
        // The resource is closed before decoding. A decoding failure is only printed, which leaves
        // the remaining creditLines entries null.
        MathUtil.closeResource();
        try {
            for (i = 0; i < count; i++) {
                if (i == 0) {
                    creditLines[i] = new String(bb, 0, tmp[i], "UTF-8");
                } else {
                    creditLines[i] = new String(bb, tmp[i - 1], tmp[i] - tmp[i - 1], "UTF-8");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws 65-pixel black bars at the top and bottom of the screen, the HUD frames from
     * sprites2[36] centered on the screen, direction arrows, and control hints.
     */
    private static void drawHud(Graphics g) {
        setColor(0);
        fillRect(g, 0, 0, 640, 65);
        fillRect(g, 0, 295, 640, 65);

        if (hudLayerC == null) {
            hudLayerC = new Sprite(sprites2[36], 0, 0);
        } else if (hudLayerC.animation != sprites2[36]) {
            hudLayerC.setAnimation(sprites2[36]);
        }

        hudLayerC.setFrame(1, -1);
        hudLayerC.setAnchor(MathUtil.anchor);
        hudLayerC.setPosition(320, 180);
        hudLayerC.paint();

        if (hudLayerD == null) {
            hudLayerD = new Sprite(sprites2[36], 0, 0);
        }
        int timerFrame;
        // The frame follows PlayerCharacter.lockTimer: 8 at zero or below, 9 from 1 to 27, and 10
        // from 28 up. The same 28 threshold selects the alternate arrow frames below.
        if (PlayerCharacter.lockTimer > 0 && PlayerCharacter.lockTimer < 28) {
            timerFrame = 9;
        } else if (PlayerCharacter.lockTimer >= 28) {
            timerFrame = 10;
        } else {
            timerFrame = 8;
        }
        hudLayerD.setFrame(timerFrame, -1);
        hudLayerD.setAnchor(MathUtil.anchor);
        hudLayerD.setPosition(320, 180);
        hudLayerD.paint();

        // Draw directional arrows where the camera has not reached its limits
        if (!bossActive && (activeDialog == null || activeDialog != null && !activeDialog.isInstant())
                && currMode() != 8) {
            // An arrow is shown for each side where the camera can still move: left while cameraX
            // is above bonusA, right while it is below rightLimit, and likewise up and down with
            // bonusB and bottomLimit.
            if (cameraX > bonusA) {
                int frame = PlayerCharacter.lockTimer >= 28 ? 13 : 4;
                hudLayerC.animation.drawFrame(g, frame, 0, 320, 180, 0);
            }
            if (cameraX < rightLimit + 0) {
                int frame = PlayerCharacter.lockTimer >= 28 ? 14 : 5;
                hudLayerC.animation.drawFrame(g, frame, 0, 320, 180, 0);
            }
            if (cameraY > bonusB) {
                int frame = PlayerCharacter.lockTimer >= 28 ? 11 : 2;
                hudLayerC.animation.drawFrame(g, frame, 0, 320, 180, 0);
            }
            if (cameraY < bottomLimit) {
                int frame = PlayerCharacter.lockTimer >= 28 ? 12 : 3;
                hudLayerC.animation.drawFrame(g, frame, 0, 320, 180, 0);
            }

            // Show control hints
            if (dialogTimer < 32) {
                // When attacking with lockTimer below 28, label 327 is shown and the rest is
                // skipped. An attack with lockTimer at 28 or above gets label 236. With no attack,
                // only the icon is drawn, because label 328 is never printed.
                if (player.attackPhase != -1 && PlayerCharacter.lockTimer < 28) {
                    sprites[5].drawTextBox(g,
                            getLabel(327),
                            sprites[5].textWidth(getLabel(327), 300, 250),
                            320, 300, 0,
                            4, 17);
                    return;
                }
                int textId = 328;
                if (player.attackPhase != -1) {
                    textId = 236;
                }
                sprites[5].setStyle(0);
                if (player.attackPhase == -1) {
                    // The icon's x depends on the width of label 233: 150 plus that width plus 10.
                    sprites2[8].drawFrame(g, 87, 0, 150 + measureText(getLabel(233)) + 10, 300, 0);
                }
                // Draw text if needed
                if (textId != 328) {
                    sprites[5].drawTextBox(
                            g,
                            getLabel(textId),
                            sprites[5].textWidth(getLabel(textId), 300, 250),
                            320, 300, 0,
                            4, 17);
                    return;
                }
            } else {
                dialogTimer = 0;
            }
        }
    }

    /**
     * Creates the sprite for sprites2[51] on first use at frame 0 and paints it on every call. Its
     * position is never changed here.
     */
    private static void updateStarAnimation() {
        Animation anim = sprites2[51];
        if (hudLayerA == null) {
            hudLayerA = new Sprite(anim, 0, 0);
            hudLayerA.setFrame(0, -1);
        }
        hudLayerA.setAnchor(MathUtil.anchor);
        hudLayerA.paint();
    }

    /**
     * Unlike the other routines this method is not static, so it needs a GameWorld instance.
     */
    private void drawLevelScreen(Graphics g) {
        Animation hudAnim = sprites2[18];
        Animation bgAnim = sprites2[53];

        if (counterAnimation == null) {
            counterAnimation = new Sprite(hudAnim, 0, 0);
            counterAnimation.setFrame(31, -1);
        }

        bgAnim.drawFrame(g, 0, 0, 300, 182, 0);
        hudAnim.drawFrame(g, 0, 0, 300, 182, 0);

        counterAnimation.setPosition(300, 182);
        counterAnimation.setAnchor(MathUtil.anchor);
        counterAnimation.paint();

        // Bar clipped to stats[2] / stats[1]
        MathUtil.setClip(46 + 105 * player.stats[2] / player.stats[1], 18, 105, 26);
        hudAnim.drawFrame(g, 30, 0, 300, 182, 0);
        MathUtil.setClip(0, 0, 640, 360);

        sprites[5].setStyle(0);
        bgAnim.drawFrame(g, 1, 0, 320, 182, 0);
        hudAnim.drawFrame(g, 1, 0, 320, 182, 0);
        hudAnim.drawFrame(g, 8, 0, 340, 182, 0);
        drawNumber(g, player.stats[11], 609, 49);

        // Any pending leg sprite plays over the item slot. When it finishes, the static item icon
        // takes its place. That icon is the sixth value in the item's seven-entry row of
        // itemTable.
        if (player.activeItem != -1) {
            if (legAnim != null) {
                if (legAnim.isFinished()) {
                    legAnim = null;
                } else {
                    legAnim.setPosition(330, 176);
                    legAnim.setAnchor(MathUtil.anchor);
                    legAnim.paint();
                }
            }
            if (legAnim == null) {
                hudAnim.drawFrame(g, PlayerCharacter.itemTable[7 * player.activeItem + 5], 0, 330, 176, 0);
                if (player.stats[9] == 0 && player.stats[10] == 0 && isBlinkOn()) {
                    hudAnim.drawFrame(g, 67, 0, 320, 182, 0);
                }
            }
        }

        // Counts are always shown when no item is held or when either count is nonzero. When both
        // are zero with an item, they appear only on blink frames. A stats[10] of -1 draws frame
        // 10 in place of a number.
        if (player.activeItem == -1 || player.stats[9] != 0 || player.stats[10] != 0 || isBlinkOn()) {
            drawNumber(g, player.stats[9], 538, 24);
            if (player.stats[10] == -1) {
                hudAnim.drawFrame(g, 10, 0, 565, 24, 0);
            } else {
                drawNumber(g, player.stats[10], 565, 24);
            }
        }
        hudAnim.drawFrame(g, 21, 0, 555, 24, 0);

        if (player.previousItem != -1) {
            hudAnim.drawFrame(g, 54, 0, 332, 176, 0);
        }

        if (player.canSummonNow()) {
            bgAnim.drawFrame(g, 8, 0, 320, 180, 0);
            hudAnim.drawFrame(g, 59, 0, 320, 180, 0);
            sprites2[15].drawFrame(g, 14, 0, 225, 358, 0);

            // Bar clipped to stats[19] out of 10
            MathUtil.setClip(270, 340, 148 * player.stats[19] / 10, 10);
            if (player.stats[19] >= 10 && MathUtil.blinkTick % 2 == 0) {
                hudAnim.drawFrame(g, 61, 0, 320, 180, 0);
            } else {
                hudAnim.drawFrame(g, 60, 0, 320, 180, 0);
            }

            MathUtil.setClip(0, 0, 640, 360);

            // The arm sprite is created on the first call where stats[19] reaches 10, and it is
            // painted from the next call on. It is dropped again as soon as stats[19] falls below
            // 10.
            if (armAnim != null) {
                if (player.stats[19] < 10) {
                    armAnim = null;
                } else {
                    armAnim.setPosition(320, 182);
                    armAnim.setAnchor(MathUtil.anchor);
                    armAnim.paint();
                }
            } else if (player.stats[19] >= 10) {
                armAnim = new Sprite(sprites2[18], 0, 0);
                armAnim.setFrame(66, -1);
            }
        }
    }

    /**
     * Ten floating score slots. offsetsA holds the frame, or -1 when the slot is free. offsetsB is
     * the value shown, offsetsC the y position, and offsetsF the frames left to linger.
     */
    private static void initScoreEffects() {
        offsetsA = new int[10];
        offsetsB = new int[10];
        offsetsC = new int[10];
        offsetsD = new int[10];
        offsetsE = new int[10];
        offsetsF = new int[10];

        for (int i = 0; i < 10; i++) {
            offsetsB[i] = 1;
            offsetsA[i] = -1;
            offsetsD[i] = 100;
            offsetsE[i] = 5;
            offsetsF[i] = 12;
            offsetsC[i] = 120;
        }
    }

    private static void drawScoreEffects(Graphics g) {
        for (int i = 0; i < offsetsA.length; i++) {
            if (offsetsA[i] != -1) {
                Animation anim = sprites2[15];

                anim.drawFrame(g, offsetsA[i], 0, 170, offsetsC[i], 0);
                sprites[5].setStyle(0);

                sprites[5].drawText(
                        g,
                        new StringBuffer().append(" + ").append(offsetsB[i]).toString(),
                        170 + anim.frameWidth(anim.frameRef(offsetsA[i], 0)) / 2,
                        offsetsC[i] - 15,
                        0);

                // A popup rises 6 pixels per frame from 120 to 60, which takes ten frames. It then
                // lingers for 12 more before its slot is freed.
                if (offsetsC[i] > 60) {
                    offsetsC[i] -= 6;
                } else {
                    offsetsF[i]--;
                }

                if (offsetsF[i] <= 0) {
                    offsetsA[i] = -1;
                }
            } else {
                // Free slots get their defaults back on each pass, so a slot freed this frame is
                // ready on the next call. Slot 9 defaults to a value of 0, and the rest to 1.
                offsetsC[i] = 120;
                offsetsF[i] = 12;
                offsetsE[i] = 5;
                if (i == 9) {
                    offsetsB[i] = 0;
                } else {
                    offsetsB[i] = 1;
                }
            }
        }
    }

    private static void updateProgressBar() {
        Animation widgetAnim = sprites2[53];
        Animation bgAnim = sprites2[18];
        switch (busyCount) {
            // Setup computes how many tiles cover the base spacing plus twice the sprite width,
            // rounding up. For example, 600 + 40 with 32-wide tiles gives (640 + 31) / 32 = 20. It
            // then falls through to draw the first step in the same call.
            case 0:
                hintText = getLabel(312);
                sprites[6].setText(hintText);
                jetAnim = new Sprite(bgAnim, 0, 0);
                int i = Animation.baseSpacing();
                jetAnim.setFrame(46, 2);
                int j = 2 * bgAnim.frameWidth(bgAnim.frameRef(46, 0));
                jetAnim.setPosition(0, 66);
                loadingFlag = widgetAnim.frameWidth(widgetAnim.frameRef(5, 0));
                progressDrawn = (i + j + loadingFlag - 1) / loadingFlag;
                pauseTimer = 0;
                busyCount = 1;
            case 1: {
                // Each call draws one more full tile, then the head frame after them. When all
                // tiles are done, it only switches state and draws nothing that call.
                if (pauseTimer < progressDrawn) {
                    for (int k = 0; k < pauseTimer; k++) {
                        widgetAnim.drawFrame(MathUtil.screen, 5, 0, k * loadingFlag, 66, 0);
                    }

                    widgetAnim.drawFrame(MathUtil.screen, 4, 0, pauseTimer * loadingFlag, 66, 0);
                    pauseTimer++;
                } else {
                    busyCount = 2;
                }
            }
            break;
            case 2: {
                // Keeps the full bar, the sprite and the hint text on screen until the sprite's
                // animation ends. Then it moves to -1, where nothing more is drawn.
                if (!jetAnim.isFinished()) {
                    for (int l = 0; l < progressDrawn; l++) {
                        widgetAnim.drawFrame(MathUtil.screen, 5, 0, l * loadingFlag, 66, 0);
                    }
                    widgetAnim.drawFrame(MathUtil.screen, 4, 0, progressDrawn * loadingFlag, 66, 0);
                    jetAnim.setAnchor(MathUtil.anchor);
                    jetAnim.paint();
                    hintText = getLabel(312);
                    sprites[6].drawText(MathUtil.screen, hintText, jetAnim.x + bgAnim.frameWidth(bgAnim.frameRef(46, 0)) * 3 / 2, jetAnim.y + bgAnim.frameHeight(46, 0) + widgetAnim.frameSize(widgetAnim.frameRef(5, 0)) / 2, 6);
                } else {
                    pauseTimer = 0;
                    busyCount = -1;
                }
            }
        }
    }

    /**
     * Digit frames start at 11 and are spaced 10 pixels apart. At least two digits are always
     * shown, so 7 draws 07 and a negative number draws 00.
     */
    private static void drawNumber(Graphics g, int num, int x, int y) {
        if (num < 0) {
            num = 0;
        }

        Animation anim = sprites2[18];

        int tdigit = 0;
        if (num >= 1000) {
            tdigit = num / 1000;
            anim.drawFrame(g, 11 + tdigit, 0, x, y, 0);
            x += 10;
            num %= 1000;
        }
        // After a thousands digit the hundreds digit is drawn even when it is zero, so 1005 draws
        // 1, 0, 0, 5.
        if (num >= 100 || tdigit > 0) {
            anim.drawFrame(g, 11 + num / 100, 0, x, y, 0);
            x += 10;
            num %= 100;
        }
        anim.drawFrame(g, 11 + num / 10, 0, x, y, 0);
        x += 10;
        anim.drawFrame(g, 11 + num % 10, 0, x, y, 0);
    }

    /**
     * Draws a 70-pixel bar centered on x, filled in proportion to val over maxVal. For example,
     * val 30 of 60 fills 35 pixels. maxVal must be nonzero.
     */
    public static void drawBar(int x, int y, int maxVal, int val) {
        setColor(255);
        fillRect(x - 35, y, 70 * val / maxVal, 10);
        setColor(16777215);
        drawRect(x - 35, y, 70, 10);
    }

    public static void restartLevel() {
        // Sounds are stopped before state 19 is queued, so nothing keeps playing into it.
        stopAllSounds();
        queueState(19);
    }
}
