/**
 * Runs the play screen's camera, actor spawning and per-frame actor lists. updateCamera picks a
 * target for the current mode, eases the camera toward it with limitStep, clamps it to the level
 * limits, adds offsets and shake, and then sends the result to the three Sprite scroll layers. It
 * also rebuilds visibleArea, the visible rectangle, and extendedArea, a wider margin around it;
 * isVisible and shouldRender test actor bounds against these. startPan and startHorizontalPan
 * save the current mode and pan to an actor, and endPan hands the saved mode back. The
 * spawn helpers pack short[] records for Actor.create, and updateAll ticks any running script,
 * then the pooled actors, the effects, the player and the player's mount.
 */
public final class GameScreen extends Painter {
    static boolean bloodEnabled = true;
    static Player player;
    public static Actor focusSprite;
    static boolean suspended;
    static Actor selectedActor;
    public static SpeechBubble dialog;
    public static Actor viewTarget;
    public static boolean cameraLocked;
    public static int transitionType;
    public static int transitionTarget;
    public static final int[] difficultyTextIds = new int[]{58, 59, 60};
    public static TextRenderer[] sheets;
    public static int levelIndex;
    public static int[] layoutMetrics;
    private static byte[] spawnStream;
    public static final int[] parallaxModes;
    private static int cameraMode;
    /**
     * Camera left edge in whole pixels; it is read back each frame, so easing works on the
     * previous position.
     */
    public static int cameraX;
    /**
     * Camera top edge in whole pixels, handled the same way as cameraX.
     */
    public static int cameraY;
    public static int offsetX;
    public static int offsetY;
    /**
     * Visible 320x240 rectangle in 8.8 fixed point, ordered left, top, right, bottom.
     */
    public static int[] visibleArea;
    /**
     * Visible rectangle grown by 224 on each side, 168 above and 72 below, in 8.8 units.
     */
    public static int[] extendedArea;
    /**
     * Four optional camera limits (left, top, right, bottom); zero means that side is not
     * overridden.
     */
    public static int[] limitOverrides;
    /**
     * Mode saved by startPan/startHorizontalPan, restored by endPan.
     */
    public static int savedMode;
    public static Actor panTarget;
    /**
     * Per-frame step cap used while panning in modes 8 and 9.
     */
    public static int panStep;
    /**
     * Frames of shake left; startShake ignores new requests while this is positive.
     */
    private static int shakeFrames;
    private static int shakeX;
    private static int shakeY;
    static int minCameraX;
    static int minCameraY;
    static int maxCameraX;
    static int maxCameraY;
    static int focusOffsetY;
    static int focusOffsetX;
    public static int delayFrames;
    public static int bulletPoolCount;
    public static Actor[] bulletPool;
    public static int explosionKind;
    public static int bulletCount;
    /**
     * One flag per slot, 54 in all, rebuilt by loadSpawnTable.
     */
    private static int[] slotFlags;
    public static final int[] typeSlots;
    public static final int[] type3Slots;
    public static final int[] type4Slots;
    public static final int[] type19Slots;
    public static int drawCount;
    public static Actor[] drawList;
    public static int effectCount;
    public static Actor[] effects;
    static boolean scriptInForeground;
    static int boxY;
    static int boxW;
    static int boxH;
    static int barWidth;
    public static boolean debugShowRect;
    public static boolean fastMode;
    public static int repeatCount;
    public static AudioManager scriptPlayer;
    public static int colorFadeAlpha;
    public static boolean hudVisible;
    /**
     * Each row holds a level index in element 0, followed by actor ids that isVisible keeps active
     * off screen in that level.
     */
    static final int[][] keptActiveIds;

    /**
     * Saves the current mode and switches to mode 8, where the camera pans to the actor by at most
     * step pixels per axis per frame. If step is zero or less, the step is 10. A null actor
     * changes nothing.
     */
    public static void startPan(Actor target, int step) {
        if (target != null) {
            savedMode = cameraMode;
            panTarget = target;
            cameraMode = 8;
            if (step > 0) {
                panStep = step;
            } else {
                panStep = 10;
            }
        }
    }

    /**
     * Mode 9 pans horizontally only, with a fixed step of 10. The early return keeps a repeated
     * call from saving 9 as the mode to come back to.
     */
    public static void startHorizontalPan(Actor target) {
        if (cameraMode == 9) {
            return;
        }
        if (target != null) {
            savedMode = cameraMode;
            panTarget = target;
            cameraMode = 9;
            panStep = 10;
        }
    }

    /**
     * Called by mode 8 once the camera is within panStep pixels of its goal on both axes. A type 0
     * actor forces the return value to 1, and returning to 1 sets delayFrames to 32 so the follow
     * camera keeps moving horizontally for 32 frames.
     */
    public static void endPan() {
        if (panTarget.type == 0) {
            savedMode = 1;
        }
        if (savedMode == 1) {
            delayFrames = 32;
        }
        setPhaseCode(savedMode);
        if (panTarget != null) {
            panTarget = null;
        }
    }

    public static int getCameraMode() {
        return cameraMode;
    }

    public static void resetShake() {
        shakeFrames = 0;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Amplitudes are halved with integer division, so amplitudeX=10 gives offsets of ±5, while
     * amplitudeX=1 gives 0 and that axis does not shake.
     */
    public static void startShake(int amplitudeX, int amplitudeY, int frames) {
        if (shakeFrames > 0) {
            return;
        }
        shakeX = amplitudeX / 2;
        shakeY = amplitudeY / 2;
        shakeFrames = frames;
    }

    /**
     * Flips the offset sign on each call, so the screen alternates between +d and -d. Once the
     * count runs out, both offsets are zeroed.
     */
    private static void updateShake() {
        if (shakeFrames > 0) {
            shakeX = -shakeX;
            shakeY = -shakeY;
        } else {
            shakeY = 0;
            shakeX = 0;
        }
        shakeFrames--;
    }

    /**
     * Actor positions are 8.8 fixed point, so >>8 gives pixels. For example, x=40960 gives 160,
     * and 160-160 puts the camera left edge at 0, centring the player in a 320-wide view.
     */
    public static void updateCamera() {
        int l;
        int k;
        switch (cameraMode) {
            case 1: {
                updateFollowCamera();
                break;
            }
            case 0: {
                // Mode 0 snaps straight to the centred position with no easing, then moves on to
                // phase 1.
                k = (((Actor) player).x >> 8) - 160;
                l = (((Actor) player).y >> 8) - 120;
                cameraX = k;
                cameraY = l;
                setPhaseCode(1);
                clearBox(limitOverrides);
                break;
            }
            case 3:
            case 4:
            case 6: {
                // Default screen offsets of the player for modes 3, 4 and 6. Nonzero focusOffsetY
                // and focusOffsetX replace the vertical and horizontal offsets.
                l = 216;
                k = 160;
                if (cameraMode == 6) {
                    l = 120;
                    k = 160;
                } else if (cameraMode == 4) {
                    l = 120;
                }
                if (focusOffsetY != 0) {
                    l = focusOffsetY;
                }
                if (focusOffsetX != 0) {
                    k = focusOffsetX;
                }
                int i1 = (((Actor) player).x >> 8) - k;
                int j1 = (((Actor) player).y >> 8) - l;
                int k1 = 0;
                int l1 = i1 - cameraX;
                int i2 = j1 - cameraY;
                // Outside a foreground script, level 5 aims the camera 50 pixels further right.
                if (!scriptInForeground && levelIndex == 5) {
                    l1 += 50;
                }
                if (player.state == 11) {
                    i2 += k1;
                }
                cameraX += limitStep(l1, 30);
                cameraY += limitStep(i2, 30);
                break;
            }
            case 5: {
                // Mode 5 follows only a type 20 mount, with a slow vertical cap of 4.
                if (player.mount != null && player.mount.type == 20) {
                    k = (((Actor) player.mount).x >> 8) - 160;
                    l = (((Actor) player.mount).y >> 8) - 180;
                    int j2 = k - cameraX;
                    int k2 = l - cameraY;
                    cameraX += limitStep(j2, 10);
                    cameraY += limitStep(k2, 4);
                }
                break;
            }
            case 8: {
                if (panTarget != null) {
                    k = (panTarget.x >> 8) - 160;
                    l = (panTarget.y >> 8) - 120;
                    int l2 = k - cameraX;
                    int i3 = l - cameraY;
                    cameraX += limitStep(l2, panStep);
                    cameraY += limitStep(i3, panStep);
                    // The pan ends once both remaining gaps are under the step size; after that,
                    // the camera eases normally under the restored mode.
                    if (Painter.abs(k - cameraX) < panStep
                            && Painter.abs(l - cameraY) < panStep) {
                        endPan();
                    }
                }
                break;
            }
            case 9: {
                if (panTarget == null) {
                    break;
                }
                int k3;
                k = (panTarget.x >> 8) - 40;
                k3 = k - cameraX;
                cameraX += limitStep(k3, panStep);
                break;
            }
            case 7: {
                break;
            }
            case 10: {
                // Auto-scroll is skipped during a foreground script and in player states 42, 44
                // and 45. The default speed is 3584 in 8.8 units, which is 14 px per frame in the
                // facing direction. Below 2560 the player's own velocityX is used instead, so a
                // velocityX of 1280 moves the camera 5 px.
                if (!(scriptPlayer != null && scriptPlayer.isPlaying()) && player.state != 42 && player.state != 44 && player.state != 45) {
                    l = (((Actor) player).y >> 8) - 180;
                    int i4 = l - cameraY;
                    int j4 = 3584;
                    if (player.isFacingLeft()) {
                        j4 = -3584;
                    }
                    if (2560 > Painter.abs(player.velocityX)) {
                        j4 = player.velocityX;
                    }
                    if (fastMode) {
                        j4 /= repeatCount;
                    }
                    cameraX += j4 >> 8;
                    cameraY += limitStep(i4, 4);
                    break;
                }
                // Fallback follow puts the player 80 px from the left, or 240 px when flag bit 1
                // is set.
                l = 0;
                k = (((Actor) player).x >> 8) - 80;
                l = (((Actor) player).y >> 8) - 180;
                if ((((Actor) player).flags & 1) != 0) {
                    k = (((Actor) player).x >> 8) - 240;
                }
                int k4 = k - cameraX;
                int l3 = l - cameraY;
                cameraX += limitStep(k4, 30);
                cameraY += limitStep(l3, 30);
                break;
            }
        }
        // Base limits come from the layout: [7] and [8] bound the left edge, and [9] and [10]
        // bound the top edge.
        minCameraX = layoutMetrics[7];
        minCameraY = layoutMetrics[9];
        maxCameraX = layoutMetrics[8];
        maxCameraY = layoutMetrics[10];
        // Override limits are themselves clamped into the layout range. Modes 2, 6 and 8 ignore
        // them.
        if (cameraMode != 2 && cameraMode != 6 && cameraMode != 8) {
            if (limitOverrides[0] != 0) {
                minCameraX = clamp(limitOverrides[0], layoutMetrics[7], layoutMetrics[8]);
            }
            if (limitOverrides[1] != 0) {
                minCameraY = clamp(limitOverrides[1], layoutMetrics[9], layoutMetrics[10]);
            }
            if (limitOverrides[2] != 0) {
                maxCameraX = clamp(limitOverrides[2], layoutMetrics[7], layoutMetrics[8]);
            }
            if (limitOverrides[3] != 0) {
                maxCameraY = clamp(limitOverrides[3], layoutMetrics[9], layoutMetrics[10]);
            }
        }
        if (cameraMode == 7) {
            maxCameraX += 50;
            minCameraX -= 20;
            maxCameraY += 20;
            minCameraY -= 20;
        }
        // Offsets and shake are added after clamping, so they can push the view past the limits.
        cameraX = clamp(cameraX, minCameraX, maxCameraX) + offsetX + shakeX;
        cameraY = clamp(cameraY, minCameraY, maxCameraY) + offsetY + shakeY;
        // Layer 0 uses viewTarget's scroll values when one is set. Otherwise, parallax mode 1
        // scrolls it horizontally at a tenth of the speed, so cameraX 500 gives 50.
        if (viewTarget != null) {
            Sprite.setScroll(0, viewTarget.params[11], viewTarget.params[12]);
        } else {
            int j = cameraX;
            int i = cameraY;
            if (parallaxModes[levelIndex] != 2) {
                if (parallaxModes[levelIndex] == 1) {
                    j = cameraX * 1 / 10;
                }
            }
            Sprite.setScroll(0, j, i);
        }
        Sprite.setScroll(1, cameraX, cameraY);
        Sprite.setScroll(2, cameraX, cameraY);
        // Shift binds looser than +, so this is (cameraY+240)<<8.
        visibleArea[1] = cameraY << 8;
        visibleArea[0] = cameraX << 8;
        visibleArea[3] = cameraY + 240 << 8;
        visibleArea[2] = cameraX + 320 << 8;
        extendedArea[1] = cameraY - 168 << 8;
        extendedArea[0] = cameraX - 224 << 8;
        extendedArea[3] = cameraY + 240 + 72 << 8;
        extendedArea[2] = cameraX + 320 + 224 << 8;
    }

    /**
     * Target precedence runs from the anchor in state 18, through the midpoint between player and
     * target, to the lock point in state 51. The default keeps the player 180 px down the screen,
     * while the target and state 53/58/60 cases centre at 120.
     */
    private static void updateFollowCamera() {
        int targetX = (((Actor) player).x >> 8) - 160;
        int targetY = (((Actor) player).y >> 8) - 180;
        if ((((Actor) player).flags & 1) != 0) {
            targetX = (((Actor) player).x >> 8) - 240;
        }
        if (player.state == 18 && player.subState == 1 && (player.phase == 1 || player.phase == 2)) {
            targetX = (player.anchorX >> 8) - 160;
            targetY = (player.anchorY >> 8) - 180;
        } else if (player.state == 18 && player.subState == 1 && player.phase == 2) {
            targetX = (player.anchorX >> 8) - 80;
            targetY = (player.anchorY >> 8) - 180;
        } else if (player.target != null && !player.isTargetIgnored()) {
            targetX = ((((Actor) player).x >> 8) + (((Actor) player.target).x >> 8) >> 1) - 160;
            targetY = ((((Actor) player).y >> 8) + (((Actor) player.target).y >> 8) >> 1) - 120;
        } else if (player.state == 51) {
            targetX = (player.lockX >> 8) - 160;
        } else if (player.state == 53 || player.state == 60 || player.state == 58) {
            targetX = (((Actor) player).x >> 8) - 160;
            targetY = (((Actor) player).y >> 8) - 120;
        }
        // Horizontal and vertical step caps, raised in fast-moving states.
        int capX = 10;
        int capY = 4;
        if (player.state == 18 && player.subState == 1 && (player.phase == 1 || player.phase == 2)) {
            capX = 30;
        }
        if (player.state == 14 || player.state == 22 || player.state == 60 || player.state == 62 || player.state == 63 || player.state == 64) {
            capX = 30;
        }
        if (player.state == 53) {
            capY = 10;
        }
        // In states 6 and 13, when the key for direction 2 or 4 is held, the camera is
        // pulled to an extreme lead (280 or 40 px) with a cap of 8.
        if (player.state == 6 || player.state == 13) {
            switch (player.direction) {
                case 2: {
                    if (isKeyHeld(4112)) {
                        targetX = (((Actor) player).x >> 8) - 280;
                        capX = 8;
                    }
                    break;
                }
                case 4: {
                    if (isKeyHeld(8256)) {
                        targetX = (((Actor) player).x >> 8) - 40;
                        capX = 8;
                    }
                    break;
                }
            }
        }
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        if (player.target != null && ((Actor) player).y > ((Actor) player.target).y && ((Actor) player).y - ((Actor) player.target).y > 20000) {
            dy -= 0;
        }
        // Horizontal easing runs only under these conditions; otherwise cameraX keeps its
        // previous value. delayFrames keeps it running for a while after endPan.
        if (isKeyHeld(13018)
                || player.target != null || player.state == 6 || player.state == 13
                || player.state == 11 && scriptPlayer == null
                || player.state == 18 && player.subState == 1
                || player.state == 51
                || player.state == 53
                || player.state == 60 || player.state == 24
                || player.state == 25
                || player.state == 59
                || player.state == 29
                || delayFrames > 0) {
            // A dialog on screen sets the cap to zero, which freezes horizontal movement.
            if (dialog != null && dialog.isShowing()) {
                capX = 0;
            }
            // During a foreground script, the camera moves horizontally only if the player can
            // move.
            if (!scriptInForeground || scriptPlayer == null || player.canMove()) {
                cameraX += limitStep(dx, capX);
            }
        }
        // Counts down with a floor of 0, so each call uses up one frame of the delay.
        delayFrames--;
        if (delayFrames < 0) {
            delayFrames = 0;
        }
        // Vertical easing always runs, whatever the horizontal conditions were.
        cameraY += limitStep(dy, capY);
    }

    /**
     * Moves half the remaining distance, truncated toward zero and capped at ±step. For example,
     * distance=100 and step=30 gives 50, capped to 30; distance=7 gives 3; distance=1 gives 0, so
     * the camera settles up to one pixel short. In fast mode the cap is step/repeatCount, which
     * needs repeatCount to be nonzero.
     */
    private static int limitStep(int distance, int step) {
        int cap = step;
        if (fastMode) {
            cap = step / repeatCount;
        }
        step = distance / 2;
        if (step > cap) {
            step = cap;
        } else if (step < -cap) {
            step = -cap;
        }
        return step;
    }

    /**
     * Four sprites share every argument except the angle, which gets ±6 jitter each. Only the
     * first can start a shake, since startShake ignores calls while one is running.
     */
    public static void spawnBulletBurst(int type, int angle, int x, int y, int i1, int j1, int k1, boolean shake) {
        for (int l1 = 0; l1 < 4; l1++) {
            spawnBullet(type, angle + Painter.randomRange(-6, 6), x, y, i1, j1, k1, shake, 0);
        }
    }

    public static void spawnBulletPair(int angle, int x, int y, int l, int i1, int j1, boolean shake) {
        for (int k1 = 0; k1 < 2; k1++) {
            spawnBullet(12, angle + Painter.randomRange(-6, 6), x, y, l, i1, j1, shake, 0);
        }
    }

    /**
     * Velocity comes from 32 times the trig values of the jittered angle, plus offsetX added to x.
     * The unjittered angle is what gets stored in the record. The speed is drawn from
     * 10240..12800, but types 0/2 against a target with power 5120 use 5120..10240 70% of the
     * time. Types 1/5/8/9/14, when the player's power is 5120, use 7680..10240 90% of the time.
     */
    public static Actor spawnBullet(int type, int angle, int x, int y, int i1, int j1, int k1, boolean shake, int offsetX) {
        playActionSound(type);
        int aim = angle;
        if (isKeyHeld(16416)) {
            aim += Painter.randomRange(-2, 2);
        } else if (type == 2) {
            aim += Painter.randomRange(-6, 6);
        }
        int velocityX = 32 * Painter.cos(aim);
        int velocityY = 32 * Painter.sin(aim);
        velocityX += offsetX;
        int speed = Painter.randomRange(10240, 12800);
        int roll = Painter.randomRange(0, 100);
        if (type == 0
                || type == 2) {
            if (player.target != null && player.target.power == 5120) {
                speed = roll < 70 ? Painter.randomRange(5120, 10240) : Painter.randomRange(10240, 12800);
            }
        } else if (type == 1
                || type == 5
                || type == 9
                || type == 8
                || type == 14) {
            if (player.power == 5120) {
                speed = roll < 90 ? Painter.randomRange(7680, 10240) : Painter.randomRange(10240, 12800);
            }
        }
        int amplitudeX = 1;
        int amplitudeY = 1;
        // Type 2 shakes with amplitude ±3, with the sign set by frame parity; startShake
        // halves this to ±1. Other types pass 1, which halves to no movement.
        if (type == 2) {
            amplitudeX = 3;
            amplitudeY = 3;
            if (Painter.frameCounter % 2 == 0) {
                amplitudeX = -3;
                amplitudeY = -3;
            }
        }
        if (shake) {
            startShake(amplitudeX, amplitudeY, 2);
        }
        return buildBullet(type, x, y, speed, velocityX, velocityY, i1, j1, k1, angle);
    }

    /**
     * Record layout: [0] is the type, [1] is -1, [2] and [3] are the position in pixels, [4] and
     * [5] are the velocity in pixels, [6] is the speed value, [7] is k1+1 and [8] is the angle.
     * Type 9 quarters its velocity. If Actor.create returns null, null is returned and no params
     * are set.
     */
    private static Actor buildBullet(int type, int x, int y, int speed, int velocityX, int velocityY, int k1, int l1, int i2, int angle) {
        short[] ai;
        (ai = new short[9])[0] = (short) type;
        ai[1] = -1;
        ai[2] = (short) (x >> 8);
        ai[3] = (short) (y >> 8);
        ai[4] = (short) (velocityX >> 8);
        ai[5] = (short) (velocityY >> 8);
        ai[6] = (short) speed;
        ai[7] = (short) (k1 + 1);
        ai[8] = (short) angle;
        if (type == 9) {
            ai[4] = (short) (velocityX >> 8 >> 2);
            ai[5] = (short) (velocityY >> 8 >> 2);
        }
        Actor a;
        if ((a = Actor.create(2, ai)) != null) {
            a.params[8] = l1;
            a.params[9] = i2;
            a.params[10] = l1;
            a.params[11] = i2;
            // params[12] stores the actor's y minus i2, taken from a.y after Actor.create.
            a.params[12] = a.y - i2;
            if (player.variant == 0) {
                a.params[18] = 15;
            } else {
                a.params[18] = 12;
            }
            // initialize runs first, and the sprite is then built from the spriteX/spriteY values
            // it leaves.
            a.initialize();
            if (type == 6) {
                a.sprite = new Sprite(sheets[23], a.spriteX, a.spriteY);
            } else if (type == 9) {
                a.sprite = new Sprite(sheets[17], a.spriteX, a.spriteY);
                a.sprite.setAnimation(2, -1);
            } else {
                a.sprite = new Sprite(sheets[20], a.spriteX, a.spriteY);
            }
        }
        return a;
    }

    public static Actor spawnEffect(int x, int y, int kind, int variant) {
        return createEffect(x, y, kind, variant, 0);
    }

    /**
     * Packs a seven-short record of type 7 with the position in pixels. Kind 6 plays sound 30
     * unless variant is 2, 16 or 17.
     */
    private static Actor createEffect(int x, int y, int kind, int variant, int i1) {
        short[] ai;
        if (kind == 6 && variant != 2 && variant != 16 && variant != 17) {
            playSoundEffect(30);
        }
        (ai = new short[7])[0] = 7;
        ai[1] = -1;
        ai[2] = (short) (x >> 8);
        ai[3] = (short) (y >> 8);
        ai[4] = (short) kind;
        ai[5] = (short) variant;
        ai[6] = (short) i1;
        return Actor.create(7, ai);
    }

    /**
     * Stores kind in explosionKind, the kind that explode reads. Its flag1 becomes the shake
     * request, and its flag2 limits the spawn to kind 0.
     */
    public static void startExplosion(int x, int y, int k, boolean flag, boolean flag1, boolean flag2, int kind) {
        explosionKind = kind;
        explode(x, y, flag1, flag2, true);
    }

    /**
     * Kind 2 plays sound 22 and every other kind plays 26. With flag1 set, a kind 0 actor is
     * spawned only when flag2 is set. Otherwise, any kind of zero or more is spawned.
     */
    public static void explode(int x, int y, boolean shake, boolean flag1, boolean flag2) {
        if (explosionKind == 2) {
            playSoundEffect(22);
        } else {
            playSoundEffect(26);
        }
        if (flag1) {
            if (flag2) {
                spawnEffect(x, y, 6, 0);
            }
        } else if (explosionKind >= 0) {
            Actor obj;
            // Kind 38 goes on layer 10. The second test amounts to any kind other than 56, which
            // takes the player's layer.
            if (explosionKind == 38) {
                if ((obj = spawnEffect(x, y, 6, explosionKind)) != null) {
                    obj.layer = 10;
                }
            } else if (explosionKind == 41
                    || explosionKind != 56) {
                obj = spawnEffect(x, y, 6, explosionKind);
                if (obj != null) {
                    obj.layer = ((Actor) player).layer;
                }
            } else {
                // Kind 56 resets colorFadeAlpha, sets flag 0x10000 and starts a shake of ±5
                // lasting 65535 frames.
                obj = spawnEffect(x, y, 6, explosionKind);
                colorFadeAlpha = 0;
                if (obj != null) {
                    obj.flags |= 0x10000;
                }
                startShake(10, 10, 65535);
            }
            // A pending bulletCount is handed to one spawned actor only, then cleared.
            if (obj != null && bulletCount > 0) {
                obj.params[3] = bulletCount;
                bulletCount = 0;
            }
        }
        // Shake of ±1 horizontally and ±2 vertically for 16 frames.
        if (shake) {
            startShake(2, 4, 16);
        }
    }

    /**
     * Uses the current explosionKind as the kind, spawns by kind and always requests the 16-frame
     * shake.
     */
    public static void explodeAt(int x, int y) {
        explode(x, y, true, false, false);
    }

    /**
     * Appends to bulletPool, keeping at most 30 entries (indices 0..29); further actors are
     * dropped without notice.
     */
    private static void addBullet(Actor a) {
        if (bulletPoolCount > 29) {
            return;
        } else {
            insertAt(bulletPool, a, bulletPoolCount, bulletPoolCount);
            bulletPoolCount++;
        }
    }

    private static boolean isSolidType(int type) {
        switch (type) {
            case 6:
            case 7:
            case 10:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 33:
            case 35:
            case 53:
                return true;

            default:
                return false;
        }
    }

    /**
     * Kinds 22 and 23 always qualify. Kinds 36 and 37 qualify only when isIdleStage is true, and
     * 49 only in level 0.
     */
    private static boolean isSpecialType(int type) {
        switch (type) {
            case 36:
            case 37:
                if (isIdleStage()) {
                    return true;
                } else {
                    break;
                }
            case 49:
                if (levelIndex == 0) {
                    return true;
                }
                break;
            case 22:
            case 23:
                return true;
        }
        return false;
    }

    // Marks every slot needed by the spawn records of the current level.
    private static void loadSpawnTable() {
        // Each record is a count byte followed by that many 16-bit little-endian fields. The high
        // byte is not masked, so it is sign-extended. The fields buffer is reused, so fields past
        // a short record's count keep older values, and a count above 30 does not fit the buffer.
        int j;
        for (j = 0; j < 54; j++) {
            slotFlags[j] = 0;
        }
        short[] fields = new short[30];
        int pos;
        for (pos = 0; pos < spawnStream.length; ) {
            byte count = spawnStream[pos++];
            int n = 0;
            while (n < count) {
                fields[n] = (short) ((spawnStream[pos++] & 0xff) + (spawnStream[pos++] << 8));
                n++;
            }
            // typeSlots turns a record type into a slot, with -1 meaning none. Types 3, 4 and 19
            // also use field 4 as an index into their own tables.
            if (fields[0] < typeSlots.length
                    && typeSlots[fields[0]] != -1) {
                slotFlags[typeSlots[fields[0]]] = 1;
            }
            if (fields[0] == 3
                    && fields[4] < type3Slots.length && type3Slots[fields[4]] >= 0) {
                slotFlags[type3Slots[fields[4]]] = 1;
            }
            if (fields[0] == 4
                    && fields[4] < type4Slots.length && type4Slots[fields[4]] >= 0) {
                slotFlags[type4Slots[fields[4]]] = 1;
            }
            if (fields[0] == 19
                    && fields[4] < type19Slots.length && type19Slots[fields[4]] >= 0) {
                slotFlags[type19Slots[fields[4]]] = 1;
            }
            if (fields[0] == 11 && fields[14] == 1) {
                slotFlags[25] = 1;
            }
            if (fields[0] == 26) {
                slotFlags[46] = 1;
            }
        }
    }

    /**
     * Types 100, 101, 103 and 105 are culled, unless debugShowRect turns culling off.
     */
    private static boolean isCullable(Actor a) {
        if (debugShowRect) {
            return false;
        }
        if (a.type != 100
                && a.type != 101
                && a.type != 103
                && a.type != 105) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The exceptions are checked first, so they win even over the hidden flags. Bounds are
     * computed lazily on first use. Flag 8 keeps an actor active anywhere.
     */
    static boolean isVisible(Actor a) {
        if (a.type == 8 && a.link != null && (a.flags & 8) != 0) {
            return true;
        }
        if (a.type == 100
                && a.params[0] == 6 && (a.flags & 0x10) == 0) {
            return true;
        }
        if (a.type == 9 && a.params[7] == 4 && boxContains(a.bounds, extendedArea)) {
            return true;
        }
        if ((a.flags & 0x10) != 0 && a.type != 21 || (a.flags & 0x8000) != 0 || isCullable(a)) {
            return false;
        }
        if (a.bounds == null) {
            a.updateBounds(3);
        }
        if ((a.flags & 8) == 0 && !boxContains(a.bounds, visibleArea)) {
            // Some actors of a level stay active even when off screen.
            for (int j = 0; j < keptActiveIds.length; j++) {
                for (int i = 1; i < keptActiveIds[j].length; i++) {
                    if (levelIndex == keptActiveIds[j][0] && a.id == keptActiveIds[j][i]) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Keeps drawList ordered by isBefore. A new actor goes before the first entry it should
     * precede, after any entries it ties with. At most 199 entries are kept.
     */
    private static void addRenderable(Actor a) {
        if (drawCount >= 199) {
            return;
        }
        for (int j = 0; j < drawCount; j++) {
            if (isBefore(a, drawList[j])) {
                insertAt(drawList, a, j, drawCount);
                drawCount++;
                return;
            }
        }
        insertAt(drawList, a, drawCount, drawCount);
        drawCount++;
    }

    /**
     * Shifts list[index..count-1] up by one and writes actor at index. For example, index=1 and
     * count=3 moves entries 1 and 2 to 2 and 3. The caller must keep count below the array length.
     * An out-of-range index does nothing.
     */
    private static void insertAt(Actor[] list, Actor actor, int index, int count) {
        if (index < 0 || index >= list.length) {
            return;
        } else {
            for (int l = count; l > index; l--) {
                list[l] = list[l - 1];
            }
            list[index] = actor;
            return;
        }
    }

    /**
     * Types 0, 2, 200 and 201 count, along with the player's current mount, matched by id.
     */
    private static boolean isInteractive(Actor a) {
        switch (a.type) {
            case 2:
            case 200:
            case 201:
            case 0:
                return true;

            default:
                if (player.mount != null && a.id == player.mount.id) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Interactive actors and those with flag 0x8000 or 0x20 are never listed. Flag 4 forces
     * rendering; otherwise the bounds must touch the wider extendedArea.
     */
    static boolean shouldRender(Actor a) {
        if (isInteractive(a)) {
            return false;
        }
        if ((a.flags & 0x8000) != 0 || (a.flags & 0x20) != 0) {
            return false;
        }
        if ((a.flags & 4) != 0 || boxContains(a.bounds, extendedArea)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Type 103, type 104 with params[2]==6, and type 7 with params[1]==18 go to the front, so they
     * come first in the effects order. At most 399 entries are kept.
     */
    private static void addEffect(Actor a) {
        if (effectCount >= 399) {
            return;
        }
        if (a.type == 103
                || a.type == 104 && a.params[2] == 6
                || a.type == 7 && a.params[1] == 18) {
            insertAt(effects, a, 0, effectCount);
        } else {
            insertAt(effects, a, effectCount, effectCount);
        }
        effectCount++;
    }

    /**
     * A foreground script freezes actors through scriptInForeground, disables input and hides the
     * HUD; a background script does not. A skipped script is ticked to completion in one call,
     * then keys and shake are reset. In both end cases, the three key masks are cleared and input
     * and the HUD come back.
     */
    private static void updateAll() {
        scriptInForeground = false;
        if (scriptPlayer != null) {
            if (scriptPlayer.isPlaying()) {
                scriptPlayer.tick();
                if (!scriptPlayer.background) {
                    scriptInForeground = true;
                    InputState.enabled = false;
                    hudVisible = false;
                }
            }
            if (scriptPlayer.isFinished()) {
                scriptPlayer = null;
                clearKeyMask(16416);
                clearKeyMask(32768);
                clearKeyMask(65536);
                InputState.enabled = true;
                hudVisible = true;
            } else if (scriptPlayer.skipped) {
                while (!scriptPlayer.isFinished()) {
                    scriptPlayer.tick();
                }
                Painter.resetKeys();
                resetShake();
                scriptPlayer = null;
                clearKeyMask(16416);
                clearKeyMask(32768);
                clearKeyMask(65536);
                InputState.enabled = true;
                hudVisible = true;
            }
        }
        int i;
        for (i = 0; i < bulletPoolCount; i++) {
            bulletPool[i].update(scriptInForeground);
        }
        // Effects with flag 0x80 are passed to Actor.remove instead of being updated.
        for (i = 0; i < effectCount; i++) {
            if ((effects[i].flags & 0x80) != 0) {
                Actor.remove(i);
            } else {
                effects[i].update(scriptInForeground);
            }
        }
        // The player updates after all pooled actors and effects, and the mount updates right
        // after the player.
        if (player != null) {
            player.update(scriptInForeground);
            if (player.mount != null) {
                player.mount.update(scriptInForeground);
            }
        }
    }
}
