/*
 * Runs the player entity as a per-tick state machine keyed on state. It reads key masks from
 * GameWorld, moves in 8.8 fixed-point units over a grid of 30-pixel tiles, and handles targeting,
 * shooting, reloading, rope swinging and taking damage. update() ticks the sprites, then runs
 * housekeeping (ammo, incoming shots, target list, queued item swap, health), dispatches on state,
 * and ends with finishTick. States change either through setActionState, which also sets the entry
 * animation and velocities, or by writing state and calling setAnim directly. nextState records
 * where attacks, reloads and the aim view return to through returnToPreviousState. Weapon data
 * come from itemTable in rows of seven ints indexed by activeItem, and many fields are static, so
 * they act as game-wide flags shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerCharacter extends Entity {
    /**
     * Pixel rectangle of left, top, right and bottom edges. canMoveDirection tests the player's
     * edges against it and fillPathPoints clamps x into it. It is static, so every PlayerCharacter
     * shares it, and resetMoveState rewrites it from GameWorld.layoutMetrics with the origin at
     * zero.
     */
    public static int[] moveBounds = new int[4];
    Entity target;
    /**
     * MAX_TARGETS sizes nearbyTargets when an instance is built, so changing it later does not
     * resize an existing array. targetCount is static and counts the filled leading slots after
     * each updateTargets pass; slots past it hold null.
     */
    public static int MAX_TARGETS = 8;
    public static int targetCount = 0;
    Entity[] nearbyTargets = new Entity[MAX_TARGETS];
    /**
     * Extra sprite that update advances along with the others at the start of each tick. Several
     * mounted states set it to null instead of hiding it.
     */
    Sprite overlaySprite;
    boolean attackLocked = false;
    /**
     * Turned back on in state 11 when the carried entity is found in state 0.
     */
    boolean canAct = true;
    /**
     * Gate checked by startAttack, tryBlow and requestAction; while false none of them starts
     * anything. resetMoveState turns it back on, and case 11 also requires it before the carried
     * entity can start firing.
     */
    boolean canAttack = true;
    // Set by a track that hands the player a mounted gun.
    boolean holding;
    boolean canRelease = true;
    /**
     * While true, the paths out of leaps and corner turns that would start a dash go to walking
     * through setActionState(2) instead, and the repeated-press dash in state 1 is not started.
     */
    boolean waitingForAlly = false;
    /**
     * While false, update consumes the 16350 key mask at the start of each tick, so the movement
     * checks in the state switch see it as released.
     */
    boolean canMove = true;
    int hitCount = 0;
    /**
     * 0 means no step, 1 climbs one tile and 2 drops one tile while walking into a blocked tile.
     * pickStepDirection chooses the value and moveWithCollision turns it into vertical speed;
     * update clears it outside states 2, 41 and 43.
     */
    int stepDirection = 0;
    int phaseTicks = 0;
    /**
     * Row indexes into itemTable, with -1 meaning no item. stats[9] and stats[10] hold the active
     * item's loaded and reserve counts, and stats[17] and stats[18] keep the backup item's counts
     * until a swap exchanges them.
     */
    int activeItem = -1;
    int backupItem = -1;
    /**
     * 1 is up, 2 left, 3 down and 4 right, matching the velocity signs case 1 gives each value; 0
     * means none. Edge, dash and corner states read it to know which key continues the move.
     */
    public int moveDirection = 0;
    public int jumpState = 0;
    /**
     * Only a negative value lets a step away from the facing side, made while a target is set,
     * become a back-dodge. Ordinary steps reset non-negative values to 0, and state 10 increments
     * it once per tick.
     */
    public int dodgeCount = 0;
    public boolean isCrouching = false;
    public boolean isSprinting = false;
    public int lastX = 0;
    public int lastY = 0;
    public int immuneTicks = 0;
    /**
     * Counts down in the dash state 14. While it is positive the dash only drifts with its
     * velocity and goes back to idle at rest when the count reaches zero.
     */
    public int stunTimer = 0;
    /**
     * Item data in rows of seven ints per item id. As used here, column 0 is the clip size, 2 the
     * reload timer copied into stats[13], 3 both the animation mode for shot frames and the amount
     * one attack removes from the clip, and 4 the reserve added by a load or a recharge.
     */
    static int[] itemTable;
    /**
     * While true, startAttack returns without doing anything. The item swap state 71 sets it on
     * every tick it runs.
     */
    public static boolean fireLocked = false;
    static int aimDx = 0;
    static int aimDy = 0;
    /**
     * Angle toward the current target in MathUtil units, recomputed by pickBestTarget whenever it
     * keeps or picks a target. lastAimAngle is the copy taken when a shot starts, and state 3
     * fires along that copy even if the target moves meanwhile.
     */
    int aimAngle;
    int lastAimAngle;
    /**
     * Indexed by (degrees + 15) / 30, so 13 entries cover 0 to 360 degrees with the last one
     * wrapping back to the first frame. Example: 100 degrees gives 115 / 30 = 3, which is frame
     * 80. crouchShotFrames uses the same index for shots taken from cover or from state 70.
     */
    public static final int[] shotFrames = {11, 12, 79, 80, 79, 12, 11, 13, 77, 78, 77, 13, 11};
    public static final int[] crouchShotFrames = {15, 19, 20, 21, 20, 19, 15, 16, 17, 18, 17, 16, 15};
    /**
     * aimFrames is indexed by (degrees + 22) / 45, nine entries for 0 to 360. blowFrames is
     * indexed by (degrees + 30) / 60, seven entries; for example 200 degrees gives 230 / 60 = 3
     * and frame 235.
     */
    public static final int[] aimFrames = {169, 170, 171, 170, 169, 168, 167, 168, 169};
    public static final int[] blowFrames = {235, 236, 236, 235, 234, 234, 235};
    /**
     * Set at each ranged shot and cleared when the target is not facing the player at that moment.
     */
    static boolean aimed = true;
    /**
     * takeDamage sets it to 30. regenHealth post-decrements it only while health is below maximum,
     * so the values 30 down to 0 are checked first, and every tick after that restores one point.
     */
    static int hitCooldown = 0;
    /**
     * warned is set together with warnTimer 6 on the first hit that falls through to the default
     * reaction in takeDamage; takeDamage does not clear either of them.
     */
    static boolean warned = false;
    static int warnTimer = 0;
    /**
     * Shared gate for the special attack: canUseSpecial and requestAction both test it before
     * starting one.
     */
    static boolean canSummon = true;
    /**
     * Anchor point of the special in 8.8 units. Phase 3 copies the carried entity's position into
     * it, fillPathPoints spreads path points from it, and drawTimer draws the countdown above it.
     */
    int spawnX;
    int spawnY;
    int actionPhase;
    /**
     * Counted down by the frame time in special phase 3 and shown by drawTimer as seconds, tenths
     * and hundredths.
     */
    public int elapsedMillis = 0;
    /**
     * x,y pairs in 8.8 units. The 38 ints hold the default pathLength of 19 points; both fill
     * methods replace the array whenever pathLength needs more pairs than it has.
     */
    private int[] pathPoints = new int[38];
    private int pathIndex = 0;
    public int pathLength = 19;
    /**
     * 0 builds a random path across the view, 1 a path spaced out from a carried kind 20 entity;
     * beginSpecial sets it and the path fill and phase logic branch on it.
     */
    public int spawnMode = 0;
    public boolean hasSpawnedAll = false;
    /**
     * Together with state 38 it makes isInScopeView true. enterAimMode sets it and exitAimMode
     * clears it.
     */
    public boolean isAiming = false;
    /**
     * -1 when idle, otherwise the step of the lock-on attack run by updateLock: 0 acquire, 1 spawn
     * the effect, 2 wait for it to finish, 3 apply the damage.
     */
    public int attackPhase = -1;
    Entity attackEffect;
    /**
     * Camera pan in pixels per tick, added to GameWorld.cameraX and cameraY. readDirectionInput
     * sets it, and idle ticks halve it with integer division, so a pan of 10 fades as 5, 2, 1, 0.
     */
    public int dragDx = 0;
    public int dragDy = 0;
    /**
     * sweepTicks, sweepDx and sweepDy drive the idle drift of the scope in aim phase 0 and the
     * kick after a scope shot in phase 2.
     */
    public int sweepTicks = 0;
    public int sweepDx = 0;
    public int sweepDy = 0;
    /**
     * World pixel point at the centre of the 640 by 360 view, taken when a scope shot or a lock-on
     * check runs.
     */
    public int crosshairX = 0;
    public int crosshairY = 0;
    /**
     * Static lock-on state. A scope shot on a kind 10 entity with stats[5] 3 sets foundTarget,
     * while updateLock drives lockedTarget and lockTimer.
     */
    public static boolean foundTarget = false;
    public static Entity lockedTarget = null;
    public static int lockTimer = 0;
    /**
     * Per-tick change of arcAngle while swinging or settling on the rope; it starts at 8 degrees
     * and the rope states reset it to 6 or 8 degrees.
     */
    public int swayAngle = MathUtil.degreesToAngle(8);
    /**
     * Rope geometry: arcAngle is the rope's direction, arcProgress its current length, arcLength
     * the full length to the anchor, and arcSpeed the per-tick change of arcProgress.
     */
    public int arcAngle = 0;
    public int arcProgress = 0;
    public int arcLength = 0;
    public int arcSpeed = 0;
    /**
     * stats[14] moves by staminaStep on each swing tick until it reaches staminaTarget, which
     * updateArc takes from the anchor's stats[2].
     */
    public int staminaStep = 0;
    public int staminaTarget = 100;
    /**
     * Kind 28 entity chosen by updateTargets as the rope anchor. Each targeting pass clears it
     * before scanning, and state 47 requires it.
     */
    Entity ropeAnchor;
    /**
     * Rope end points in 8.8 units. Origin sits at the player's hand; target is the far end, which
     * travels toward the anchor while the rope is thrown and is the point the player hangs from
     * afterwards.
     */
    public int originX = 0;
    public int originY = 0;
    public int targetX = 0;
    public int targetY = 0;
    /**
     * arcMode copies the anchor's stats[1] and selects how updateSwing and state 48 behave.
     * arcRange limits climbing in state 53 and is set to 120 only for anchors with stats[1] 3 and
     * stats[0] 5.
     */
    public int arcMode = 0;
    public int arcRange = 0;

    /**
     * Resets the spawn state: the move bounds become the layout size from the origin, stats[5]
     * (dash charge) and stats[8] (dash tick counter) return to 0, stats[6] and stats[7] take the
     * current position, and attacks are allowed again.
     */
    public final void resetMoveState() {
        moveBounds[0] = 0;
        moveBounds[1] = 0;
        moveBounds[2] = GameWorld.layoutMetrics[2];
        moveBounds[3] = GameWorld.layoutMetrics[3];
        stats[5] = 0;
        stats[6] = super.posX;
        stats[7] = super.posY;
        stats[8] = 0;
        canAttack = true;
    }

    /**
     * Fills the clip for the active item: the loaded count from column 0 and the reserve from
     * column 4 of its row. With no item both stats keep their values.
     */
    private void loadItemStats() {
        if (activeItem != -1) {
            stats[9] = itemTable[activeItem * 7 + 0];
            stats[10] = itemTable[activeItem * 7 + 4];
        }
    }

    /**
     * True only while key mask 16416 is held, no message is open, and the player has an item or a
     * target; every state that can shoot asks this first.
     */
    private boolean wantsToFire() {
        if (!GameWorld.messageOpen && (activeItem != -1 || target != null)) {
            if (GameWorld.isKeyDown(16416)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Per-frame update. Sprites tick first, even when an open dialog returns early, so animations
     * keep running while logic is frozen. With trackRunning (a track runs with input off) the tick
     * returns before any state logic when shouldUpdate() says no.
     */
    public final void update(boolean trackRunning) {
        // preUpdate runs before anything else, so every early return below has still run it.
        preUpdate();
        // Sprites advance by the frame time, divided during slow motion. Example: a frame time of
        // 40 with slowMoScale 4 advances them by 10.
        int tickTime = MathUtil.frameTime;
        if (GameWorld.slowMo) {
            tickTime /= GameWorld.slowMoScale;
        }
        if (sprite != null) {
            sprite.advance(tickTime);
        }
        if (effectSprite != null) {
            effectSprite.advance(tickTime);
        }
        if (shadow != null) {
            shadow.advance(tickTime);
        }
        if (overlaySprite != null) {
            overlaySprite.advance(tickTime);
        }
        // The scope view keeps running under a key-waiting dialog, so the player can still aim;
        // every other state freezes here with only its sprites ticking.
        if (GameWorld.activeDialog != null && GameWorld.activeDialog.waitsForKey() && !isInScopeView()) {
            return;
        }
        if (!canMove) {
            GameWorld.consumeKey(16350);
        }
        // immuneTicks counts down once per tick and is clamped at zero; takeDamage ignores hits while
        // it is positive.
        immuneTicks--;
        if (immuneTicks <= 0) {
            immuneTicks = 0;
        }
        // A linked entity gets its tick here and is dropped once it is no longer active.
        if (linked != null) {
            linked.tickLinked();
            if (!linked.active) {
                linked = null;
            }
        }
        if (trackRunning && !shouldUpdate()) {
            return;
        }
        // The dash charge in stats[5] survives only in the dash states 14 and 22; any other state
        // clears it.
        if (super.state != 14 && super.state != 22 && stats[5] != 0) {
            stats[5] = 0;
        }
        // Housekeeping runs in this order before the state switch: ammo and reload start, incoming
        // shots, the target list, a queued item swap, health, then refresh. Each state below
        // therefore sees this tick's target, ammo and health.
        updateAmmo();
        checkEnemyAttacks();
        updateTargets();
        applyPendingSwap();
        regenHealth();
        refresh();
        // stepDirection is kept only in walking and mounted running, so a step chosen there does
        // not carry into other motion.
        if (super.state != 2 && super.state != 41 && super.state != 43) {
            stepDirection = 0;
        }
        // Standing on a kind 5 or 23 partner carries the player by the partner's velocity before
        // the state logic runs.
        if (partner != null && (partner.kind == 5 || partner.kind == 23)) {
            super.posX += partner.velX;
            super.posY += partner.velY;
        }
        // While idle with a rope anchor in reach, marker 15 is shown.
        if (ropeAnchor != null && super.state == 1 && placeMarker(15, super.posX, super.posY)) {
            showMarker();
        }
        // A return inside this switch skips the finishTick call that follows it, while break runs
        // it; several branches return right after changing state, so finishTick is not run on
        // those ticks.
        switch (super.state) {
            // Spawn state. stats[16] 2 starts without an item; any other value starts with item 2
            // and a full clip, then the player goes idle.
            case 0:
                resetMoveState();
                if (stats[16] == 2) {
                    activeItem = -1;
                } else {
                    activeItem = 2;
                }
                loadItemStats();
                super.state = 1;
                setAnim(0, -1);
                canMove = true;
                canAttack = true;
                break;
            case 1:
                bodyHeight = 12800;
                if (currentAnim() == 9) {
                    switch (moveDirection) {
                        case 1:
                            // Animation 9 is the step onto a new tile; its speed is split over
                            // animFrameCount() frames so the whole move covers 7680 units, which is
                            // 30 pixels in 8.8 fixed point.
                            velY = -(7680 / animFrameCount());
                            break;
                        case 2:
                            velX = -(7680 / animFrameCount());
                            break;
                        case 3:
                            velY = 7680 / animFrameCount();
                            break;
                        case 4:
                            velX = 7680 / animFrameCount();
                            break;
                        default:
                            break;
                    }
                    // When the step animation ends the player stops and moveDirection resets, so
                    // idle starts at rest; until then moveStep applies the step speed.
                    if (sprite.isFinished()) {
                        setAnim(0, -1);
                        moveDirection = 0;
                        velY = 0;
                        velX = 0;
                    } else {
                        moveStep();
                    }
                }
                // Animations 232 and 121 lock out input while idle.
                if (currentAnim() != 232 && currentAnim() != 121) {
                    // Walking starts only on standable ground or on a carrying partner: kind 104
                    // with stats[2] 2, or kind 4 showing animation 58. Facing is tested before any
                    // key turns the player.
                    if (GameWorld.isKeyDown(16350) && currentAnim() != 9) {
                        probeNeighbors();
                        int animId = 4;
                        int facingLeft = (super.flags & 1) != 0 ? 1 : 0;
                        if (Entity.isStandable(neighborTiles[8]) || partner != null && partner.kind == 104 && partner.stats[2] == 2
                                || partner != null && partner.kind == 4 && partner.currentAnim() == 58) {
                            // Mask 4112 normally turns the player left. Pressed while facing
                            // right, with a target and a negative dodgeCount, it starts a
                            // back-dodge (state 10) instead. Mask 8256 below is the mirror case.
                            if (GameWorld.isKeyDown(4112)) {
                                if (this.target != null && dodgeCount < 0 && facingLeft == 0) {
                                    animId = 2;
                                    super.state = 10;
                                    dodgeCount = 0;
                                } else {
                                    if (dodgeCount >= 0) {
                                        dodgeCount = 0;
                                    }
                                    setFacingLeft(true);
                                }
                            }
                            if (GameWorld.isKeyDown(8256)) {
                                if (this.target != null && dodgeCount < 0 && facingLeft != 0) {
                                    animId = 2;
                                    super.state = 10;
                                    dodgeCount = 0;
                                } else {
                                    if (dodgeCount >= 0) {
                                        dodgeCount = 0;
                                    }
                                    setFacingLeft(false);
                                }
                            }
                            // Masks 130 and 520 only turn the player and never start a dodge.
                            if (GameWorld.isKeyDown(130)) {
                                if (dodgeCount >= 0) {
                                    dodgeCount = 0;
                                }
                                setFacingLeft(true);
                            }
                            if (GameWorld.isKeyDown(520)) {
                                if (dodgeCount >= 0) {
                                    dodgeCount = 0;
                                }
                                setFacingLeft(false);
                            }
                            setAnim(animId, -1);
                            // Walking on a kind 104 partner is state 21; everywhere else it is
                            // state 2.
                            if (partner != null && partner.kind == 104 && partner.stats[2] == 2) {
                                super.state = 21;
                            } else {
                                super.state = 2;
                            }
                        }
                    }
                    // Each tick checks fire first, then the 262144 blow when the target is within
                    // 240 and stats[11] uses remain, then the key-1 special. Only one of them runs
                    // per tick.
                    if (wantsToFire()) {
                        velX = 0;
                        velY = 0;
                        // With a rope anchor in reach, firing throws the rope (state 47) instead
                        // of shooting.
                        if (ropeAnchor != null) {
                            setActionState(47);
                        } else {
                            startAttack(1);
                        }
                    } else if (GameWorld.isKeyPressed(262144)) {
                        if (this.target != null && isNear(this.target) && stats[11] > 0) {
                            tryBlow();
                        }
                    } else if (GameWorld.isKeyPressed(1)) {
                        requestAction(1);
                    }
                    // A repeated press or a hold of the move mask starts a dash with a full charge
                    // of 100 in stats[5], as state 22 on a kind 104 partner and state 14
                    // elsewhere. The side that was repeated sets moveDirection and facing; if
                    // neither side was repeated, moveDirection keeps its value.
                    if ((GameWorld.isKeyPressedAgain(16350) || GameWorld.holdTriggered) && !waitingForAlly && stats[16] != 2) {
                        setAnim(35, -1);
                        if (partner != null && partner.kind == 104 && partner.stats[2] == 2) {
                            super.state = 22;
                            stats[5] = 100;
                        } else {
                            super.state = 14;
                            stats[5] = 100;
                        }
                        if (!GameWorld.isKeyPressedAgain(4112) && !GameWorld.holdDoneA) {
                            if (GameWorld.isKeyPressedAgain(8256) || GameWorld.holdDoneB) {
                                moveDirection = 4;
                                setFacingLeft(false);
                            }
                        } else {
                            moveDirection = 2;
                            setFacingLeft(true);
                        }
                    }
                }
                break;
            // Walking (2) and slow walking (36). Speeds are 8.8 units per tick: 2816 is 11 pixels
            // and 2048 is 8, while state 36 uses 1280 (5 pixels) and 512 (2 pixels).
            case 2:
            case 36:
                if (currentAnim() != 232 && currentAnim() != 121) {
                    bodyHeight = 12800;
                    // Stepping onto a kind 104 partner hands over to state 21 at once.
                    if (partner != null && partner.kind == 104 && partner.stats[2] == 2 && super.state != 36) {
                        velX = 0;
                        velY = 0;
                        setAnim(1, -1);
                        super.state = 21;
                        return;
                    }
                    if (GameWorld.isKeyDown(16350)) {
                        probeNeighbors();
                        if (Entity.isStandable(neighborTiles[8]) || partner != null && partner.kind == 4 && partner.currentAnim() == 58) {
                            velX = 0;
                            velY = 0;
                            int animId = 4;
                            int moveSpeed = 2816;
                            int climbSpeed = 2048;
                            if (super.state == 36) {
                                moveSpeed = 1280;
                                climbSpeed = 512;
                            }
                            // Vertical masks set velY directly and may switch to the sprint
                            // animations. Horizontal masks go through startStep, which can turn
                            // the move into a back-dodge in state 2 but not in state 36.
                            if (GameWorld.isKeyDown(1028)) {
                                velY = -climbSpeed;
                                if (isSprinting) {
                                    animId = 60;
                                }
                            }
                            if (GameWorld.isKeyDown(2304)) {
                                velY = climbSpeed;
                                if (isSprinting) {
                                    animId = 59;
                                }
                            }
                            if (GameWorld.isKeyDown(4112)) {
                                if (super.state == 36) {
                                    animId = startStep(true, false, moveSpeed);
                                } else {
                                    animId = startStep(true, true, moveSpeed);
                                }
                            }
                            if (GameWorld.isKeyDown(8256)) {
                                if (super.state == 36) {
                                    animId = startStep(false, false, moveSpeed);
                                } else {
                                    animId = startStep(false, true, moveSpeed);
                                }
                            }
                            // Masks 2, 128, 8 and 512 move diagonally: vertical speed plus a
                            // horizontal step that never dodges.
                            if (GameWorld.isKeyDown(2)) {
                                velY = -climbSpeed;
                                startStep(true, false, moveSpeed);
                            }
                            if (GameWorld.isKeyDown(128)) {
                                velY = climbSpeed;
                                startStep(true, false, moveSpeed);
                            }
                            if (GameWorld.isKeyDown(8)) {
                                velY = -climbSpeed;
                                startStep(false, false, moveSpeed);
                            }
                            if (GameWorld.isKeyDown(512)) {
                                velY = climbSpeed;
                                startStep(false, false, moveSpeed);
                            }
                            // State 36 overrides whatever animation was chosen with 113.
                            if (super.state == 36) {
                                animId = 113;
                            }
                            setAnim(animId, -1);
                            moveStep();
                        }
                    } else {
                        // With the movement keys released the player stops; state 36 settles into
                        // 37 and state 2 goes idle.
                        velX = 0;
                        velY = 0;
                        if (super.state == 36) {
                            setAnim(114, -1);
                            super.state = 37;
                        } else if (currentAnim() != 121 && currentAnim() != 232) {
                            setAnim(0, -1);
                            super.state = 1;
                        }
                    }
                    // Only state 36 measures the target distance, which decides between melee and
                    // state 70 below.
                    int distToTarget = -1;
                    if (super.state == 36 && this.target != null) {
                        distToTarget = GameWorld.distanceBetweenEntities(this.target, this);
                    }
                    // In states 36 and 37 firing becomes a melee when the target is within 60.
                    // Otherwise state 70 plays animation 239 and later attacks through
                    // startAttack, returning to 36.
                    if (wantsToFire()) {
                        velX = 0;
                        velY = 0;
                        if (super.state != 36 && super.state != 37) {
                            startAttack(1);
                        } else if (this.target != null && distToTarget <= 60) {
                            startAttack(37);
                        } else {
                            super.state = 70;
                            GameWorld.player.setAnim(239, 1);
                            GameWorld.player.hitCount = 0;
                            super.nextState = 36;
                        }
                    } else if (GameWorld.isKeyPressed(1) && super.state != 36) {
                        requestAction(1);
                    }
                }
                break;
            // Shot state: the animation plays out, then the player fires again if the key is still
            // held and the clip has rounds, or returns to nextState.
            case 3:
                {
                    // An idle animation here means the pose was reset elsewhere, so the player
                    // drops back to idle.
                    if (currentAnim() == 0) {
                        super.state = 1;
                        return;
                    }
                    if (sprite.isFinished()) {
                        if (wantsToFire() && stats[9] > 0) {
                            startAttack(3);
                            break;
                        }
                        returnToPreviousState();
                        break;
                    }
                    updateBox(2);
                    // An all-zero handRect means no hand or muzzle point on this frame, so
                    // nothing is fired.
                    if (handRect[1] == 0 && handRect[3] == 0 && handRect[0] == 0 && handRect[2] == 0) {
                        break;
                    }
                    // Item 3 fires a burst and moves the muzzle sprite to the hand. Item 4 spawns
                    // effect 63 at the target's vertical centre, or offset by 320 times the cosine
                    // of lastAimAngle at the player's height. Other items spawn one shot from the
                    // hand point. A shot goes out on each tick whose hand point is non-zero.
                    if (activeItem == 3) {
                        GameWorld.spawnShotBurst(11, lastAimAngle, handRect[0], handRect[1], super.zOrder, super.posX, super.posY, true);
                        updateAimSprite();
                        break;
                    }
                    if (activeItem == 4) {
                        if (this.target != null) {
                            spawnEffect(63, this.target.posX, (this.target.bounds[1] + this.target.bounds[3]) / 2);
                            break;
                        }
                        spawnEffect(63, super.posX + 320 * MathUtil.cos(lastAimAngle), super.posY);
                        break;
                    }
                    GameWorld.spawnShot(0, lastAimAngle, handRect[0], handRect[1], super.zOrder, super.posX, super.posY, true, 0);
                    break;
                }
            // Crouch or cover state. The exit checks below read the tile value at neighborTiles[8]
            // as opening upward for 4, downward for 5, left for 6 and right for 7.
            case 4:
                {
                    probeNeighbors();
                    // Tile 1 here pushes the player out with an upward one-tile step.
                    if (neighborTiles[8] == 1) {
                        setAnim(9, 1);
                        super.state = 1;
                        moveDirection = 1;
                        return;
                    }
                    // Crouched bodyHeight is 5120 against 12800 standing. checkEnemyAttacks skips
                    // shots whose bodyHeight exceeds the player's, so higher shots pass over a
                    // crouched player.
                    bodyHeight = 5120;
                    if (currentAnim() == 5 || currentAnim() == 7) {
                        velX = 0;
                        velY = 0;
                    }
                    // Animation 5 (dropping into cover) plays once, then 7 holds the pose.
                    if (currentAnim() == 5 && sprite.isFinished()) {
                        setAnim(7, -1);
                    }
                    if (GameWorld.isKeyDown(16350) && currentAnim() != 5 && Entity.isStandable(neighborTiles[8])) {
                        // Tile coordinates: the 8.8 position is turned into pixels, then into
                        // 30-pixel tiles. Example: posX 23040 is 90 pixels, which is tile 3.
                        int tileX = (super.posX >> 8) / 30;
                        int tileY = (super.posY >> 8) / 30;
                        // At an exit tile, pressing toward the exit steps out when the next tile
                        // is standable; otherwise the player stays crouched.
                        if (GameWorld.isKeyDown(1038) && neighborTiles[8] == 4) {
                            if (Entity.isStandable(GameWorld.tileCostAt(tileX, tileY - 1))) {
                                setAnim(9, 1);
                                super.state = 1;
                                moveDirection = 1;
                                return;
                            }
                            setAnim(7, -1);
                            super.state = 4;
                            return;
                        }
                        if (GameWorld.isKeyDown(2944) && neighborTiles[8] == 5) {
                            if (Entity.isStandable(GameWorld.tileCostAt(tileX, tileY + 1))) {
                                setAnim(9, 1);
                                super.state = 1;
                                moveDirection = 3;
                                return;
                            }
                            setAnim(7, -1);
                            super.state = 4;
                            return;
                        }
                        if (GameWorld.isKeyDown(4242)) {
                            setFacingLeft(true);
                            if (neighborTiles[8] == 6) {
                                if (Entity.isStandable(GameWorld.tileCostAt(tileX - 1, tileY))) {
                                    setAnim(9, 1);
                                    super.state = 1;
                                    moveDirection = 2;
                                    return;
                                }
                                setAnim(7, -1);
                                super.state = 4;
                                return;
                            }
                        }
                        if (GameWorld.isKeyDown(8776)) {
                            setFacingLeft(false);
                            if (neighborTiles[8] == 7) {
                                if (Entity.isStandable(GameWorld.tileCostAt(tileX + 1, tileY))) {
                                    setAnim(9, 1);
                                    super.state = 1;
                                    moveDirection = 4;
                                    return;
                                }
                                setAnim(7, -1);
                                super.state = 4;
                                return;
                            }
                        }
                        // Any other held move key starts crawling in state 5.
                        setAnim(8, -1);
                        super.state = 5;
                    }
                    if (wantsToFire()) {
                        velX = 0;
                        velY = 0;
                        startAttack(4);
                        break;
                    }
                    if (GameWorld.isKeyPressed(1)) {
                        requestAction(4);
                        break;
                    }
                    if (GameWorld.isKeyPressed(262144) && this.target != null && isNear(this.target) && stats[11] > 0) {
                        tryBlow();
                    }
                    break;
                }
            // Crawling inside cover moves 1280 (5 pixels) per tick vertically and 1536 (6 pixels)
            // horizontally, and leaves through exit tiles the same way state 4 does.
            case 5:
                bodyHeight = 5120;
                if (GameWorld.isKeyDown(16350)) {
                    probeNeighbors();
                    if (Entity.isStandable(neighborTiles[8])) {
                        velX = 0;
                        velY = 0;
                        int tileX = (super.posX >> 8) / 30;
                        int tileY = (super.posY >> 8) / 30;
                        if (GameWorld.isKeyDown(1038)) {
                            if (neighborTiles[8] == 4) {
                                if (Entity.isStandable(GameWorld.tileCostAt(tileX, tileY - 1))) {
                                    setAnim(9, 1);
                                    super.state = 1;
                                    moveDirection = 1;
                                    return;
                                }
                                setAnim(7, -1);
                                super.state = 4;
                                return;
                            }
                            // Away from a downward exit, pressing up moves only when the tile is
                            // not 5; the mirror check keeps the down key from moving on tile 4.
                            if (neighborTiles[8] != 5) {
                                velY = -1280;
                            }
                        }
                        if (GameWorld.isKeyDown(2944)) {
                            if (neighborTiles[8] == 5) {
                                if (Entity.isStandable(GameWorld.tileCostAt(tileX, tileY + 1))) {
                                    setAnim(9, 1);
                                    super.state = 1;
                                    moveDirection = 3;
                                    return;
                                }
                                setAnim(7, -1);
                                super.state = 4;
                                return;
                            }
                            if (neighborTiles[8] != 4) {
                                velY = 1280;
                            }
                        }
                        if (GameWorld.isKeyDown(4242)) {
                            setFacingLeft(true);
                            if (neighborTiles[8] == 6) {
                                if (Entity.isStandable(GameWorld.tileCostAt(tileX - 1, tileY))) {
                                    setAnim(9, 1);
                                    super.state = 1;
                                    moveDirection = 2;
                                    return;
                                }
                                setAnim(7, -1);
                                super.state = 4;
                                return;
                            }
                            // Pressing left on a right-exit tile, or right on a left-exit tile,
                            // stops the crawl and peeks out with animation 54 in state 13.
                            if (neighborTiles[8] == 7) {
                                velX = 0;
                                velY = 0;
                                setAnim(54, 1);
                                super.state = 13;
                                return;
                            }
                            velX = -1536;
                        }
                        if (GameWorld.isKeyDown(8776)) {
                            setFacingLeft(false);
                            if (neighborTiles[8] == 7) {
                                if (Entity.isStandable(GameWorld.tileCostAt(tileX + 1, tileY))) {
                                    setAnim(9, 1);
                                    super.state = 1;
                                    moveDirection = 4;
                                    return;
                                }
                                setAnim(7, -1);
                                super.state = 4;
                                return;
                            }
                            if (neighborTiles[8] == 6) {
                                velX = 0;
                                velY = 0;
                                setAnim(54, 1);
                                super.state = 13;
                                return;
                            }
                            velX = 1536;
                        }
                        setAnim(8, -1);
                        moveStep();
                    }
                    // Tile 1 ends the crawl with an upward step.
                    if (neighborTiles[8] == 1) {
                        setAnim(9, 1);
                        super.state = 1;
                        moveDirection = 1;
                        return;
                    }
                } else {
                    velX = 0;
                    velY = 0;
                    setAnim(7, -1);
                    super.state = 4;
                }
                if (wantsToFire()) {
                    velX = 0;
                    velY = 0;
                    startAttack(4);
                    break;
                }
                if (GameWorld.isKeyPressed(1)) {
                    requestAction(4);
                }
                break;
            // Edge hold while the key along moveDirection stays held. When the animation ends, a
            // leap pending in stats[3] fires if its own direction is held; without one, a held
            // sideways key steps out, otherwise the edge pose replays.
            case 6:
                if (moveDirection == 3 && GameWorld.isKeyDown(2944) || moveDirection == 1 && GameWorld.isKeyDown(1038)
                        || moveDirection == 2 && GameWorld.isKeyDown(4242) || moveDirection == 4 && GameWorld.isKeyDown(8776)) {
                    if (sprite.isFinished()) {
                        if (stats[3] != -1) {
                            int direction;
                            // stats[4] is a bit index whose single bit is widened to the masks
                            // used elsewhere. Example: stats[4] 2 gives 4, which becomes 1028;
                            // stats[4] 6 gives 64, which becomes 8256.
                            if ((direction = 1 << stats[4]) == 4) {
                                direction = 1028;
                            } else if (direction == 256) {
                                direction = 2304;
                            } else if (direction == 16) {
                                direction = 4112;
                            } else if (direction == 64) {
                                direction = 8256;
                            }
                            if (GameWorld.isKeyDown(direction)) {
                                setAnim(stats[3], 1);
                                GameWorld.playEffect(18);
                                super.state = 12;
                                return;
                            }
                        } else if (moveDirection == 2 && GameWorld.isKeyDown(4242) || moveDirection == 4 && GameWorld.isKeyDown(8776)) {
                            setAnim(9, 1);
                            super.state = 1;
                        } else {
                            setAnim(54, 1);
                        }
                    }
                    probeNeighbors();
                    int anim = -1;
                    switch (neighborTiles[8]) {
                        case 6:
                            anim = 27;
                            break;
                        case 7:
                            anim = 26;
                            break;
                        default:
                            break;
                    }
                    // Marker 27 shows on a left exit and 26 on a right exit; any other tile passes
                    // -1.
                    if (placeMarker(anim, super.posX, super.posY)) {
                        showMarker();
                    }
                } else {
                    // Letting go of the direction drops into the waiting edge state 7.
                    setAnim(54, -1);
                    super.state = 7;
                }
                if (wantsToFire()) {
                    velX = 0;
                    velY = 0;
                    startAttack(7);
                    break;
                }
                if (GameWorld.isKeyPressed(1)) {
                    requestAction(7);
                }
                break;
            // Waiting at an edge. The pending leap can fire, pressing along moveDirection steps
            // out, and pressing sideways at a side exit rounds the corner in state 15: animation
            // 68 when moveDirection is 3, and 69 when it is 1, which also moves the player one z
            // layer back.
            case 7:
                {
                    int anim = -1;
                    switch (neighborTiles[8]) {
                        case 6:
                            anim = 27;
                            break;
                        case 7:
                            anim = 26;
                            break;
                        default:
                            break;
                    }
                    if (placeMarker(anim, super.posX, super.posY)) {
                        showMarker();
                    }
                    if (stats[3] != -1) {
                        int direction;
                        if ((direction = 1 << stats[4]) == 4) {
                            direction = 1028;
                        } else if (direction == 256) {
                            direction = 2304;
                        } else if (direction == 16) {
                            direction = 4112;
                        } else if (direction == 64) {
                            direction = 8256;
                        }
                        if (GameWorld.isKeyDown(direction)) {
                            setAnim(stats[3], 1);
                            GameWorld.playEffect(18);
                            super.state = 12;
                            return;
                        }
                    }
                    if (GameWorld.isKeyDown(16350)) {
                        if (moveDirection == 3 && GameWorld.isKeyDown(2944) || moveDirection == 1 && GameWorld.isKeyDown(1038)
                                || moveDirection == 2 && GameWorld.isKeyDown(4242) || moveDirection == 4 && GameWorld.isKeyDown(8776)) {
                            setAnim(9, 1);
                            super.state = 1;
                        } else {
                            probeNeighbors();
                            if (neighborTiles[8] == 6 && GameWorld.isKeyDown(8256)) {
                                setFacingLeft(false);
                                if (moveDirection == 3) {
                                    setAnim(68, 1);
                                    super.state = 15;
                                    moveDirection = 4;
                                    return;
                                }
                                if (moveDirection == 1) {
                                    setAnim(69, 1);
                                    super.state = 15;
                                    super.zOrder--;
                                    moveDirection = 4;
                                    return;
                                }
                            } else {
                                // Any other held key resumes crawling.
                                if (neighborTiles[8] != 7 || !GameWorld.isKeyDown(4112)) {
                                    setAnim(8, -1);
                                    super.state = 5;
                                    return;
                                }
                                setFacingLeft(true);
                                if (moveDirection == 3) {
                                    setAnim(68, 1);
                                    super.state = 15;
                                    moveDirection = 2;
                                    return;
                                }
                                if (moveDirection == 1) {
                                    setAnim(69, 1);
                                    super.state = 15;
                                    super.zOrder--;
                                    moveDirection = 2;
                                    return;
                                }
                            }
                        }
                    } else {
                        setAnim(54, -1);
                    }
                    if (wantsToFire()) {
                        velX = 0;
                        velY = 0;
                        startAttack(7);
                        break;
                    }
                    if (GameWorld.isKeyPressed(1)) {
                        requestAction(7);
                    }
                    break;
                }
            // Leap: a sound plays on frame 3. When animation 42 ends it moves the player 32256
            // units (126 pixels) along facing; then the player lands in cover, continues a dash,
            // or goes idle.
            case 8:
                if (sprite.animFrame == 3) {
                    GameWorld.playEffect(16);
                }
                if (sprite.isFinished()) {
                    GameWorld.hintKind = 8;
                    if (currentAnim() == 42) {
                        if ((super.flags & 1) != 0) {
                            super.posX -= 32256;
                        } else {
                            super.posX += 32256;
                        }
                    }
                    probeNeighbors();
                    if (!isAtCover()) {
                        // If the key along moveDirection is still held after a sideways leap, the
                        // dash resumes; with waitingForAlly set the player walks instead.
                        if (GameWorld.isKeyDown(16350)) {
                            switch (moveDirection) {
                                case 2:
                                    if (GameWorld.isKeyDown(4112)) {
                                        if (waitingForAlly) {
                                            setActionState(2);
                                            return;
                                        }
                                        setAnim(35, -1);
                                        super.state = 14;
                                        return;
                                    }
                                    setAnim(0, -1);
                                    super.state = 1;
                                    return;
                                case 4:
                                    if (GameWorld.isKeyDown(8256)) {
                                        if (waitingForAlly) {
                                            setActionState(2);
                                            return;
                                        }
                                        setAnim(35, -1);
                                        super.state = 14;
                                        return;
                                    }
                                    setAnim(0, -1);
                                    super.state = 1;
                                    return;
                                // finishTick is called here before returning, which is the same as
                                // the break path.
                                default:
                                    finishTick();
                                    return;
                            }
                        }
                        setAnim(0, -1);
                        super.state = 1;
                        return;
                    }
                    setAnim(7, -1);
                    super.state = 4;
                }
                break;
            // Hit recoil: moveStep applies the velocity until the animation ends, then the player
            // lands in cover or goes idle.
            case 9:
                if (sprite.isFinished()) {
                    velX = 0;
                    velY = 0;
                    probeNeighbors();
                    if (isAtCover()) {
                        setAnim(7, -1);
                        super.state = 4;
                        break;
                    }
                    setAnim(0, -1);
                    super.state = 1;
                    break;
                }
                moveStep();
                break;
            // Back-dodge: moves 1024 (4 pixels) per tick toward the held side while dodgeCount is
            // negative. dodgeCount rises by one each tick, and any other case returns to idle.
            case 10:
                if (GameWorld.isKeyDown(12368)) {
                    if (dodgeCount < 0) {
                        if (GameWorld.isKeyDown(4112)) {
                            velX = -1024;
                        } else if (GameWorld.isKeyDown(8256)) {
                            velX = 1024;
                        }
                        setAnim(2, -1);
                        moveStep();
                    } else {
                        velX = 0;
                        velY = 0;
                        setAnim(0, -1);
                        super.state = 1;
                    }
                    dodgeCount++;
                    break;
                }
                velX = 0;
                velY = 0;
                setAnim(0, -1);
                super.state = 1;
                break;
            // Carrying a kind 6 entity. Its stats[5] and stats[6] are an aim point in 8.8 units,
            // stats[7] the distance from its foot point plus 20, stats[4] the aim angle, and
            // stats[3] 1 marks it in use. The fire mask, or the carried entity being in state 0,
            // switches it to state 2 when attacks are allowed.
            case 11:
                carried.updateBox(1);
                if (carried != null && carried.kind == 6) {
                    if ((GameWorld.isKeyDown(16416) || carried.state == 0) && GameWorld.player.canAttack) {
                        carried.stats[3] = 1;
                        if (!canAct && carried.state == 0) {
                            canAct = true;
                        }
                        if (carried.state == 0) {
                            carried.state = 2;
                        }
                    }
                    // Touch drag and tilt add pixel deltas, shifted into 8.8 units, to the aim x.
                    if (GameWorld.touchInput != null && GameWorld.touchInput.active) {
                        carried.stats[5] += GameWorld.touchInput.deltaX << 8;
                    }
                    if (GameWorld.tiltInput != 0) {
                        carried.stats[5] += GameWorld.tiltInput << 8;
                    }
                    if (GameWorld.isKeyDown(16350) || GameWorld.touchActive) {
                        int aimX = carried.stats[5];
                        int aimY = carried.stats[6];
                        int oldX = aimX;
                        int oldY = aimY;
                        int blocked = 0;
                        // Keys nudge the aim by 3328 units (13 pixels) per tick, and the result is
                        // clamped to the view rectangle.
                        if (GameWorld.isKeyDown(8776)) {
                            aimX += 3328;
                        }
                        if (GameWorld.isKeyDown(4242)) {
                            aimX -= 3328;
                        }
                        if (GameWorld.isKeyDown(1038)) {
                            aimY -= 3328;
                        }
                        if (GameWorld.isKeyDown(2944)) {
                            aimY += 3328;
                        }
                        int clampedX = GameWorld.clamp(aimX, GameWorld.viewRect[0], GameWorld.viewRect[2]);
                        int clampedY = GameWorld.clamp(aimY, GameWorld.viewRect[1], GameWorld.viewRect[3]);
                        // An aim point at zero distance from the player's centre is rejected: the
                        // old point is kept and the angle is not updated this tick.
                        if (GameWorld.distanceBetween(clampedX, clampedY, bounds[0] + (bounds[2] - bounds[0] >> 1),
                                bounds[1] + (bounds[3] - bounds[1] >> 1)) <= 0) {
                            clampedX = oldX;
                            clampedY = oldY;
                            blocked = 1;
                        }
                        carried.stats[5] = clampedX;
                        carried.stats[6] = clampedY;
                        carried.stats[7] = GameWorld.distanceBetween(clampedX, clampedY, carried.footRect[0], carried.footRect[1]) + 20;
                        carried.updateBox(2);
                        if (blocked == 0 && carried.handRect[0] != 0 && carried.handRect[1] != 0) {
                            carried.stats[4] = MathUtil.angleBetween(clampedX - carried.handRect[0], clampedY - carried.handRect[1]);
                            carried.aimAt(this, carried.stats[4]);
                        }
                    }
                    // The carried entity's animation is its base plus 7 while it is in state 2.
                    // The player's animation is 44 plus the carried one, or 61 plus its base when
                    // it is in use and firing.
                    if (carried != null) {
                        int animOffset = 0;
                        int baseAnim = Entity.baseAnim(carried.currentAnim());
                        if (carried.state == 2) {
                            animOffset = 7;
                        }
                        carried.setAnim(animOffset + baseAnim, -1);
                    }
                    int carriedAnim = carried.currentAnim();
                    int animBase = 44;
                    if (carried.stats[3] == 1) {
                        if (carried.state == 2) {
                            animBase = 61;
                        }
                        carriedAnim = Entity.baseAnim(carried.currentAnim());
                    }
                    setAnim(animBase + carriedAnim, -1);
                    carried.posX = super.posX;
                    // Angles go up to MathUtil.fullAngle; angles of 128 or more put the carried item
                    // just behind the player in draw order (posY - 1), smaller ones in front.
                    if (carried.stats[4] >= 128 && carried.stats[4] <= MathUtil.fullAngle) {
                        carried.posY = super.posY - 1;
                    } else if (carried.stats[4] > 0 && carried.stats[4] < 128) {
                        carried.posY = super.posY + 1;
                    }
                    // Releasing mask 32 while bit 0 of carried.stats[1] is set dismounts: the
                    // carried entity resets, the player returns to z order 20 one unit below it,
                    // goes idle, and the camera stops following.
                    if (GameWorld.isKeyReleased(32) && (carried.stats[1] & 1) != 0) {
                        carried.state = 0;
                        carried.stats[3] = 0;
                        carried.setAnim(carried.stats[0], -1);
                        super.zOrder = 20;
                        super.posY = carried.posY + 1;
                        setAnim(0, -1);
                        super.state = 1;
                        GameWorld.endCameraFollow();
                        carried.effectSprite = null;
                        carried = null;
                    }
                }
                break;
            // Roll or slide: animations 51, 112 and 255 move 2048 (8 pixels) per tick along facing
            // until they end.
            case 12:
                if ((currentAnim() == 51 || currentAnim() == 112 || currentAnim() == 255) && !sprite.isFinished()) {
                    velX = 2048;
                    if ((super.flags & 1) != 0) {
                        velX = -2048;
                    }
                    moveStep();
                }
                if (sprite.isFinished()) {
                    velX = 0;
                    velY = 0;
                    // After leap animations 53 and 52, the position moves 60 pixels sideways and
                    // 90 pixels up (53) or down (52) to the landing tile.
                    if (stats[3] == 53) {
                        if ((super.flags & 1) != 0) {
                            super.posX += 15360;
                            super.posY -= 23040;
                        } else {
                            super.posX -= 15360;
                            super.posY -= 23040;
                        }
                    } else if (stats[3] == 52) {
                        if ((super.flags & 1) != 0) {
                            super.posX -= 15360;
                            super.posY += 23040;
                        } else {
                            super.posX += 15360;
                            super.posY += 23040;
                        }
                    }
                    probeNeighbors();
                    if (isAtCover()) {
                        setAnim(7, -1);
                        super.state = 4;
                    } else {
                        setAnim(0, -1);
                        super.state = 1;
                    }
                }
                break;
            // Peeking: while the key stays held a leap is tried each time the animation ends;
            // releasing it returns to cover.
            case 13:
                if (GameWorld.isKeyDown(16350)) {
                    if (sprite.isFinished()) {
                        if (tryDirectionalLeap()) {
                            super.state = 8;
                            return;
                        }
                        setAnim(54, 1);
                    }
                    break;
                }
                setAnim(7, -1);
                super.state = 4;
                break;
            // Dash. The stats[5] charge pays 5 per tick while the key along moveDirection is held,
            // so 100 lasts 20 ticks. Without charge or key, speed falls by 768 per tick on one
            // axis at a time, x first; 5376 comes to rest after 7 ticks, and then the dash ends.
            case 14:
                if (partner != null && partner.kind == 104 && partner.stats[2] == 2) {
                    super.state = 22;
                    stats[5] = 100;
                    return;
                }
                // A stunned dash only drifts until stunTimer runs out.
                if (stunTimer > 0) {
                    stunTimer--;
                    if (stunTimer <= 0) {
                        velX = 0;
                        velY = 0;
                        setAnim(0, -1);
                        super.state = 1;
                        stunTimer = 0;
                    }
                    moveStep();
                    break;
                }
                if (stats[5] >= 5) {
                    if (moveDirection == 3 && GameWorld.isKeyDown(2304) || moveDirection == 1 && GameWorld.isKeyDown(1028)
                            || moveDirection == 2 && GameWorld.isKeyDown(4112) || moveDirection == 4 && GameWorld.isKeyDown(8256)) {
                        switch (moveDirection) {
                            case 1:
                                velY = -1536;
                                break;
                            case 2:
                                velX = -5376;
                                setAnim(35, -1);
                                // Horizontal dashes look ahead for a tile to step up or down.
                                probeStepAhead(true);
                                break;
                            case 3:
                                velY = 1536;
                                break;
                            case 4:
                                velX = 5376;
                                setAnim(35, -1);
                                probeStepAhead(false);
                                break;
                            default:
                                break;
                        }
                        stats[5] -= 5;
                        if (stats[5] < 0) {
                            stats[5] = 0;
                        }
                        moveStep();
                        break;
                    }
                    // Same deceleration as below, used when the charge is left but the key is not
                    // held.
                    if (velX > 0) {
                        velX -= 768;
                        if (velX <= 0) {
                            velX = 0;
                        }
                    } else if (velX < 0) {
                        velX += 768;
                        if (velX >= 0) {
                            velX = 0;
                        }
                    } else if (velY > 0) {
                        velY -= 768;
                        if (velY <= 0) {
                            velY = 0;
                        }
                    } else if (velY < 0) {
                        velY += 768;
                        if (velY >= 0) {
                            velY = 0;
                        }
                    }
                    if (velY == 0 && velX == 0) {
                        moveDirection = 0;
                        setAnim(0, -1);
                        super.state = 1;
                        return;
                    }
                    moveStep();
                    break;
                }
                if (velX > 0) {
                    velX -= 768;
                    if (velX <= 0) {
                        velX = 0;
                    }
                } else if (velX < 0) {
                    velX += 768;
                    if (velX >= 0) {
                        velX = 0;
                    }
                } else if (velY > 0) {
                    velY -= 768;
                    if (velY <= 0) {
                        velY = 0;
                    }
                } else if (velY < 0) {
                    velY += 768;
                    if (velY >= 0) {
                        velY = 0;
                    }
                }
                if (velY == 0 && velX == 0) {
                    moveDirection = 0;
                    setAnim(0, -1);
                    super.state = 1;
                    return;
                }
                moveStep();
                break;
            // Corner round: when the animation ends the player moves one tile (7680 units)
            // vertically and 45 pixels (11520 units) sideways, then continues to cover, a dash or
            // idle.
            case 15:
                if (sprite.isFinished()) {
                    super.zOrder = 20;
                    if (currentAnim() == 69) {
                        super.posY -= 7680;
                    } else {
                        super.posY += 7680;
                    }
                    if (moveDirection == 2) {
                        super.posX -= 11520;
                        probeNeighbors();
                        if (isAtCover()) {
                            setAnim(7, -1);
                            super.state = 4;
                            return;
                        }
                        if (GameWorld.isKeyDown(4112)) {
                            if (waitingForAlly) {
                                setActionState(2);
                                return;
                            }
                            setAnim(35, -1);
                            super.state = 14;
                            return;
                        }
                        moveDirection = 0;
                        setAnim(0, -1);
                        super.state = 1;
                        return;
                    }
                    super.posX += 11520;
                    probeNeighbors();
                    if (isAtCover()) {
                        setAnim(7, -1);
                        super.state = 4;
                        return;
                    }
                    if (GameWorld.isKeyDown(8256)) {
                        if (waitingForAlly) {
                            setActionState(2);
                            return;
                        }
                        setAnim(35, -1);
                        super.state = 14;
                        return;
                    }
                    moveDirection = 0;
                    setAnim(0, -1);
                    super.state = 1;
                    return;
                }
                break;
            // Diagonal dash set up by startDash, whose velocities are a tenth of the distance.
            // After 10 ticks the position is set to the saved target in stats[6] and stats[7] and
            // the velocities are cleared, so rounding leaves no drift.
            case 16:
                setAnim(8, -1);
                stats[8]++;
                if (stats[8] >= 10) {
                    probeNeighbors();
                    super.posX = stats[6];
                    super.posY = stats[7];
                    velX = 0;
                    velY = 0;
                    if (isAtCover()) {
                        if (GameWorld.isKeyDown(16350)) {
                            setAnim(8, -1);
                            super.state = 5;
                        } else {
                            setAnim(7, -1);
                            super.state = 4;
                        }
                    } else {
                        setAnim(0, -1);
                        super.state = 1;
                    }
                    stats[8] = 0;
                }
                break;
            // Reload: stats[13] counts down, and at -1 the clip fills from reserve. Example with
            // clip size 12: loaded 4 and reserve 5 become 9 and 0, while reserve 20 becomes 12
            // loaded and 12 reserve. A reserve of -1 fills the clip and is not reduced.
            case 17:
                stats[13]--;
                if (stats[13] < 0) {
                    if (stats[10] <= itemTable[activeItem * 7 + 0] - stats[9] && stats[10] != -1) {
                        stats[9] += stats[10];
                        stats[10] = 0;
                    } else {
                        if (stats[10] != -1) {
                            stats[10] -= itemTable[activeItem * 7 + 0] - stats[9];
                        }
                        stats[9] = itemTable[activeItem * 7 + 0];
                    }
                    returnToPreviousState();
                    effectSprite = null;
                }
                break;
            case 18:
                // State 18 runs either the scope view or the special attack, chosen by isAiming.
                if (isAiming) {
                    updateAimMode();
                    break;
                }
                updateSpecial();
                break;
            // Dying: all motion stops and the level fails once the animation ends.
            case 19:
                velX = 0;
                velY = 0;
                velXExtra = 0;
                super.velYExtra = 0;
                if (sprite.isFinished()) {
                    GameWorld.failLevel();
                }
                break;
            // Melee takedown in progress; when it ends the player returns to idle or, from the
            // 36/37 pair, to state 37.
            case 20:
                if (GameWorld.player.sprite.anim == 22 && GameWorld.player.sprite.animFrame == 8) {
                    GameWorld.playEffect(39);
                }
                if (!sprite.isFinished() && currentAnim() != 0) {
                    break;
                }
                if (super.nextState != 37 && super.nextState != 36) {
                    super.state = 1;
                    setAnim(0, -1);
                    break;
                }
                super.state = 37;
                setAnim(114, -1);
                break;
            // State 22 is a charged ride on a kind 104 partner: it pays 5 charge per tick, falls
            // through to 21, and becomes 21 once below 5. Speed follows the partner's direction
            // stats[4] at 10 (or 5 in state 21) times its cosine and sine, reversed for the left
            // mask.
            case 22:
                stats[5] -= 5;
            case 21:
                if (stats[5] < 5) {
                    super.state = 21;
                }
                if (partner != null && partner.kind == 104 && partner.stats[2] == 2) {
                    if (GameWorld.isKeyDown(16350)) {
                        int anim = 1;
                        if (super.state == 22) {
                            partner.stats[5] = 10 * MathUtil.cos(partner.stats[4]);
                            partner.stats[6] = 10 * MathUtil.sin(partner.stats[4]);
                            anim = 35;
                        } else {
                            partner.stats[5] = 5 * MathUtil.cos(partner.stats[4]);
                            partner.stats[6] = 5 * MathUtil.sin(partner.stats[4]);
                        }
                        if (GameWorld.isKeyDown(8776)) {
                            setFacingLeft(false);
                            setAnim(anim, -1);
                            velX = partner.stats[5];
                            velY = partner.stats[6];
                            break;
                        }
                        if (GameWorld.isKeyDown(4242)) {
                            setFacingLeft(true);
                            setAnim(anim, -1);
                            velX = -partner.stats[5];
                            velY = -partner.stats[6];
                        }
                        break;
                    }
                    velX = 0;
                    velY = 0;
                    super.state = 1;
                    setAnim(0, -1);
                    break;
                }
                // Partner gone: state 22 resumes the dash and state 21 goes idle.
                velX = 0;
                velY = 0;
                if (super.state == 22) {
                    super.state = 14;
                    setAnim(35, -1);
                    break;
                }
                super.state = 1;
                setAnim(0, -1);
                break;
            // Jump start by jumpState: 1 uses animation 86, 2 and 4 wait for animation 83 to end,
            // and any other value goes straight to 85.
            case 23:
                if (jumpState == 1) {
                    super.state = 24;
                    setAnim(86, 1);
                    break;
                }
                if (jumpState != 2 && jumpState != 4) {
                    refresh();
                    super.state = 24;
                    setAnim(85, 1);
                    break;
                }
                if (currentAnim() == 83 && sprite.isFinished()) {
                    refresh();
                    super.state = 24;
                    setAnim(85, 1);
                }
                break;
            // In flight the player moves 5376 (21 pixels) per tick along facing, except with
            // jumpState 1. When the animation ends, standable ground gives a roll (state 12) and
            // anything else a fall (29).
            case 24:
                if (jumpState != 1) {
                    if ((super.flags & 1) != 0) {
                        velX = -5376;
                    } else {
                        velX = 5376;
                    }
                }
                if (sprite.isFinished()) {
                    probeNeighbors();
                    if (Entity.isStandable(neighborTiles[8])) {
                        velX = 0;
                        velY = 0;
                        setAnim(112, 1);
                        super.state = 12;
                    } else {
                        super.state = 29;
                        setAnim(93, -1);
                    }
                }
                break;
            // Landing states 25 and 64 lead into cover or a roll, and keep the camera in mode 1 on
            // every tick.
            case 25:
            case 64:
                if (sprite.isFinished()) {
                    GameWorld.hintKind = 16;
                    probeNeighbors();
                    if (isAtCover()) {
                        setAnim(7, -1);
                        super.state = 4;
                    } else {
                        GameWorld.playEffect(18);
                        setAnim(112, 1);
                        super.state = 12;
                    }
                }
                GameWorld.setCameraMode(1);
                break;
            // Glide sequence: 26 waits for its animation, 27 starts animation 90, and 28 restores
            // z order 20 on frame 2 and finishes the move.
            case 26:
                if (sprite.isFinished()) {
                    super.state = 27;
                    int animId = 88;
                    if (currentAnim() == 94) {
                        animId = 95;
                    }
                    setAnim(animId, -1);
                }
                break;
            case 27:
                super.state = 28;
                setAnim(90, 1);
                break;
            case 28:
                if (getFrameNo() == 2) {
                    super.zOrder = 20;
                }
                // After moving 16 pixels forward, a player left on a non-standable tile snaps to
                // the centre of the tile below or, failing that, the one above. Example: tileY 5
                // with a standable tile 6 gives posY (6 * 30 + 15) << 8, which is 195 pixels.
                if (sprite.isFinished()) {
                    GameWorld.hintKind = 32;
                    if (isFacingLeft()) {
                        super.posX -= 4096;
                    } else {
                        super.posX += 4096;
                    }
                    int tileX = (super.posX >> 8) / 30;
                    int tileY = (super.posY >> 8) / 30;
                    int tile;
                    if (!Entity.isStandable(tile = GameWorld.tileCostAt(tileX, tileY))) {
                        int tileBelow;
                        if (Entity.isStandable(tileBelow = GameWorld.tileCostAt(tileX, tileY + 1))) {
                            super.posY = (tileY + 1) * 30 + 15 << 8;
                        } else {
                            int tileAbove;
                            if (Entity.isStandable(tileAbove = GameWorld.tileCostAt(tileX, tileY - 1))) {
                                super.posY = (tileY - 1) * 30 + 15 << 8;
                            }
                        }
                    }
                    super.state = 1;
                    setAnim(0, -1);
                }
                break;
            // Falling: gravity adds 512 per tick through velYExtra until the tile is standable,
            // then the landing sound plays. A rope can be thrown mid-fall.
            case 29:
                {
                    super.velYExtra = 512;
                    probeNeighbors();
                    if (Entity.isStandable(neighborTiles[8])) {
                        velX = 0;
                        velY = 0;
                        velXExtra = 0;
                        super.velYExtra = 0;
                        GameWorld.playEffect(17);
                        super.state = 25;
                        setAnim(87, 1);
                        GameWorld.setCameraMode(1);
                    }
                    if (wantsToFire() && ropeAnchor != null) {
                        setActionState(47);
                    }
                    break;
                }
            // Drop down: moves 30 pixels down and 30 sideways along facing, then falls.
            case 30:
                if (sprite.isFinished()) {
                    super.posY += 7680;
                    if (isFacingLeft()) {
                        super.posX -= 7680;
                    } else {
                        super.posX += 7680;
                    }
                    super.state = 29;
                    setAnim(93, -1);
                }
                break;
            case 31:
                if (sprite.isFinished()) {
                    setActionState(32);
                }
                break;
            // Button mash: stepProgress on mask 16416 returns 1 on success, which takes down a
            // kind 1 target, and 0 on failure, which kills the player. Any other result keeps the
            // mash going.
            case 32:
                {
                    if (placeMarker(52, super.posX, super.posY)) {
                        showMarker();
                    }
                    int mashResult;
                    if ((mashResult = GameWorld.stepProgress(16416, 50, 100, 15)) == 1) {
                        if (this.target != null && this.target.kind == 1) {
                            this.target.onTakedown();
                        }
                        setActionState(33);
                        break;
                    }
                    if (mashResult == 0) {
                        super.state = 19;
                        setAnim(72, 1);
                    }
                    break;
                }
            // Takedown finish: the player turns around and goes idle.
            case 33:
                if (sprite.isFinished()) {
                    if (isFacingLeft()) {
                        setFacingLeft(false);
                    } else {
                        setFacingLeft(true);
                    }
                    setActionState(1);
                }
                break;
            // State 34 stands and state 35 moves on a kind 23 partner. Either can shoot or request
            // the special with 34 as the return state.
            case 34:
                velX = 0;
                if (GameWorld.isKeyDown(16350)) {
                    super.state = 35;
                    setAnim(4, -1);
                }
                if (wantsToFire()) {
                    velX = 0;
                    velY = 0;
                    startAttack(34);
                    break;
                }
                if (GameWorld.isKeyPressed(1)) {
                    requestAction(34);
                }
                break;
            case 35:
                if (GameWorld.isKeyDown(16350)) {
                    velX = 0;
                    velY = 0;
                    if (GameWorld.isKeyDown(4112)) {
                        velX = -2816;
                        setFacingLeft(true);
                    } else if (GameWorld.isKeyDown(8256)) {
                        velX = 2816;
                        setFacingLeft(false);
                    } else if (GameWorld.isKeyDown(1028)) {
                        velY = -2048;
                    } else if (GameWorld.isKeyDown(2304)) {
                        velY = 2048;
                    }
                    setAnim(4, -1);
                    // Movement is kept inside partner.hitRect: 11 pixels from a side whose flag is
                    // 1 (stats[3] left, stats[4] right) and 16 pixels from top and bottom. A
                    // player already outside is pushed 1 pixel back inside.
                    int nextX = super.posX + velX;
                    int nextY = super.posY + velY;
                    if (partner != null && partner.kind == 23) {
                        if (nextX <= partner.hitRect[0] + 2816 && partner.stats[3] == 1 && velX < 0) {
                            velX = 0;
                        }
                        if (nextX >= partner.hitRect[2] - 2816 && partner.stats[4] == 1 && velX > 0) {
                            velX = 0;
                        }
                        if (nextY <= partner.hitRect[1] + 4096 || nextY >= partner.hitRect[3] - 4096) {
                            velY = 0;
                        }
                        if (super.posX < partner.hitRect[0]) {
                            super.posX = partner.hitRect[0] + 256;
                        }
                        if (super.posX > partner.hitRect[2]) {
                            super.posX = partner.hitRect[2] - 256;
                        }
                        if (super.posY < partner.hitRect[1]) {
                            super.posY = partner.hitRect[1] + 256;
                        }
                        if (super.posY > partner.hitRect[3]) {
                            super.posY = partner.hitRect[3] - 256;
                        }
                    }
                    // Without a kind 23 partner the player walks off normally and the camera
                    // returns to mode 1.
                    if (partner == null || partner.kind != 23) {
                        super.state = 2;
                        GameWorld.setCameraMode(1);
                    }
                } else {
                    velX = 0;
                    velY = 0;
                    super.state = 34;
                    setAnim(0, -1);
                }
                if (wantsToFire()) {
                    velX = 0;
                    velY = 0;
                    startAttack(34);
                    break;
                }
                if (GameWorld.isKeyPressed(1)) {
                    requestAction(34);
                }
                break;
            // Cutscene stand: waits for animation 116 to end, pins hitCount at 100, walks on the
            // move mask, and on fire uses a melee within 60 or goes through state 70.
            case 37:
                {
                    if (currentAnim() == 116) {
                        if (!sprite.isFinished()) {
                            return;
                        }
                        setAnim(114, -1);
                    }
                    GameWorld.player.hitCount = 100;
                    int distToTarget = -1;
                    if (this.target != null) {
                        distToTarget = GameWorld.distanceBetweenEntities(this.target, this);
                    }
                    if (GameWorld.isKeyDown(16350)) {
                        if (GameWorld.isKeyDown(4242)) {
                            setFacingLeft(true);
                        }
                        if (GameWorld.isKeyDown(8776)) {
                            setFacingLeft(false);
                        }
                        setAnim(113, -1);
                        super.state = 36;
                    }
                    if (wantsToFire()) {
                        showMarker();
                        velX = 0;
                        velY = 0;
                        if (this.target != null && distToTarget <= 60) {
                            startAttack(37);
                        } else {
                            super.state = 70;
                            GameWorld.player.setAnim(239, 1);
                            GameWorld.player.hitCount = 0;
                            super.nextState = 37;
                        }
                    }
                    break;
                }
            case 38:
                velY = 0;
                velX = 0;
                // Drag eases off while no keys or touch are held, during a boss, under a
                // key-waiting dialog, or in camera mode 8; otherwise the held keys set it.
                if (!GameWorld.isKeyDown(16350) && !GameWorld.touchActive || GameWorld.bossActive
                        || GameWorld.activeDialog != null && (GameWorld.activeDialog == null || GameWorld.activeDialog.waitsForKey())
                        || GameWorld.getCameraMode() == 8) {
                    dragDx /= 2;
                    dragDy /= 2;
                } else {
                    readDirectionInput();
                }
                GameWorld.cameraX += dragDx;
                GameWorld.cameraY += dragDy;
                // Releasing key 1 enters aim mode unless a boss is active, a key-waiting dialog is
                // open, the camera is in mode 8, or a lock-on is running. Aim mode returns here,
                // because requestAction records 38 as nextState.
                if (!GameWorld.bossActive && (GameWorld.activeDialog == null || GameWorld.activeDialog != null && !GameWorld.activeDialog.waitsForKey())
                        && GameWorld.getCameraMode() != 8 && GameWorld.isKeyReleased(1) && attackPhase == -1) {
                    requestAction(38);
                }
                // A lock-on in progress keeps running from the pan state.
                if (attackPhase != -1) {
                    updateLock();
                }
                break;
            // Blow: on each tick with a hand point a sound plays and an effect spawns, 36 on a
            // large target and 17 on others; with no target effect 17 lands 320 pixels ahead.
            case 39:
            case 40:
                {
                    if (sprite.isFinished()) {
                        if (isAtCover()) {
                            setActionState(4);
                            break;
                        }
                        setActionState(1);
                        break;
                    }
                    int anim = 17;
                    updateBox(2);
                    if (handRect[1] == 0 && handRect[3] == 0 && handRect[0] == 0 && handRect[2] == 0) {
                        break;
                    }
                    GameWorld.playEffect(11);
                    if (this.target != null) {
                        if (this.target.isLarge()) {
                            anim = 36;
                        }
                        spawnEffect(anim, this.target.posX, this.target.posY);
                        break;
                    }
                    int range = 320;
                    if (isFacingLeft()) {
                        range = -320;
                    }
                    spawnEffect(17, super.posX + (range << 8), super.posY);
                    break;
                }
            // Mounted run (41) and charge (43). Each tick, kind 26 entities overlapping the player
            // link to themselves when no partner is set, and live kind 1 entities whose foot box
            // meets the player's get onTouch.
            case 41:
            case 43:
                {
                    for (int i = 0; i < GameWorld.updateCount; i++) {
                        Entity e = GameWorld.updateList[i];
                        if (partner == null && e.kind == 26 && GameWorld.rectsIntersect(e.bounds, bounds)) {
                            e.linkTo(e);
                            e.refresh();
                        }
                        if (e.kind == 1 && !Entity.isDead(e)) {
                            e.updateBox(1);
                            if (GameWorld.rectsIntersect(e.footRect, footRect)) {
                                e.onTouch();
                            }
                        }
                    }
                    // Animation 141 ends with state 41 and doubled velX.
                    if (currentAnim() == 141) {
                        if (sprite.isFinished()) {
                            setActionState(41);
                            GameWorld.player.velX = GameWorld.player.velX * 2;
                            overlaySprite = null;
                        }
                        break;
                    }
                    super.zOrder = 20;
                    int animId = 123;
                    int animMode = -1;
                    if (super.state == 43) {
                        animId = 129;
                    }
                    // A stopped player gets the base speed 5376 (21 pixels) along facing.
                    if (velX == 0) {
                        velX = 5376;
                        if (isFacingLeft()) {
                            velX = -velX;
                        }
                    }
                    // With keys held, forward reaches 6912 and backward 3840, and vertical speed
                    // is 2816. If the next screen x falls at or left of 3/8 of the 640-wide screen
                    // (2/8 once stats[14] is below 100) or at 560 or more, speed resets to 5376
                    // along facing.
                    if (GameWorld.isKeyDown(16350)) {
                        if (GameWorld.isKeyDown(4242)) {
                            if (isFacingLeft()) {
                                velX = -6912;
                            } else {
                                velX = 3840;
                            }
                        }
                        if (GameWorld.isKeyDown(8776)) {
                            if (!isFacingLeft()) {
                                velX = 6912;
                            } else {
                                velX = -3840;
                            }
                        }
                        if (GameWorld.isKeyDown(1038)) {
                            velY = -2816;
                            if (super.state == 43) {
                                animId = 130;
                                animMode = 1;
                            }
                        }
                        if (GameWorld.isKeyDown(2944)) {
                            velY = 2816;
                            if (super.state == 43) {
                                animId = 131;
                                animMode = 1;
                            }
                        }
                        int nextX = super.posX + velX;
                        int screenX = GameWorld.toScreenX(nextX);
                        int eighths = 3;
                        if (stats[14] < 100) {
                            eighths = 2;
                        }
                        if (screenX <= 640 * eighths / 8 || screenX >= 560) {
                            if (isFacingLeft()) {
                                velX = -5376;
                            } else {
                                velX = 5376;
                            }
                        }
                    } else {
                        // Without keys the player is steered toward a band one sixteenth of the
                        // screen wide. Facing left in state 41 the band is 400 to 440 pixels
                        // (column 10). Example: screenX 300 lies left of it, so velX becomes
                        // -3840; right of the band it becomes -6912.
                        velY = 0;
                        int nextX = super.posX + velX;
                        int screenX = GameWorld.toScreenX(nextX);
                        if (isFacingLeft()) {
                            int column = 10;
                            if (super.state == 43) {
                                column = 5;
                            }
                            if (screenX >= 640 * column / 16 && screenX <= 640 * (column + 1) / 16) {
                                velX = -5376;
                            } else if (screenX < 640 * column / 16) {
                                velX = -3840;
                            } else if (screenX > 640 * (column + 1) / 16) {
                                velX = -6912;
                            }
                        } else {
                            int column = 9;
                            if (super.state == 43) {
                                column = 10;
                            }
                            if (screenX >= 640 * column / 16 && screenX <= 640 * (column + 1) / 16) {
                                velX = 5376;
                            } else if (screenX < 640 * column / 16) {
                                velX = 6912;
                            } else if (screenX > 640 * (column + 1) / 16) {
                                velX = 3840;
                            }
                        }
                    }
                    probeStepAhead(isFacingLeft());
                    moveStep();
                    if (super.state == 43) {
                        partner.setAnim(7, animMode);
                    } else {
                        overlaySprite = null;
                        if (partner != null && partner.currentAnim() != 23) {
                            partner.setAnim(1, animMode);
                        }
                    }
                    // By operator precedence this runs in state 41 with or without a target, and
                    // in state 43 only with one.
                    if (super.state == 41 || super.state == 43 && this.target != null) {
                        if (tryMeleeStrike()) {
                            break;
                        }
                        // Firing picks an aim frame. State 41 indexes aimFrames by (degrees + 22)
                        // / 45; state 43 only shoots for aimAngle 32 to 96, using animation 173
                        // plus that index minus one. With no target the aim is straight ahead.
                        if (canFireNow() && GameWorld.isKeyDown(16416)) {
                            if (currentAnim() == 123 || currentAnim() == 129 || currentAnim() == 131 || currentAnim() == 130) {
                                setAnim(148, 1);
                                break;
                            }
                            if (this.target == null) {
                                // With no target the aim is straight ahead, at degreesToAngle(0) or
                                // degreesToAngle(180) depending on facing.
                                aimAngle = MathUtil.degreesToAngle(0);
                                if ((super.flags & 1) != 0) {
                                    aimAngle = MathUtil.degreesToAngle(180);
                                }
                            }
                            if (super.state == 41) {
                                int index = (MathUtil.angleToDegrees(aimAngle) + 22) / 45;
                                setAnim(aimFrames[index], 1);
                            } else if (super.state == 43 && aimAngle >= 32 && aimAngle <= 96) {
                                setAnim(173 + ((MathUtil.angleToDegrees(aimAngle) + 22) / 45 - 1), 1);
                            }
                        } else if (isShootAnim(currentAnim()) && sprite.isFinished()) {
                            setAnim(148, 1);
                        }
                        // Animations 166 to 175 fire on each tick with a hand point, shifted by
                        // velX so the shot starts where the player moves to, and each uses one
                        // round.
                        if (isShootAnim(currentAnim())) {
                            updateBox(2);
                            if (handRect[1] == 0 && handRect[3] == 0 && handRect[0] == 0 && handRect[2] == 0) {
                                break;
                            }
                            if (activeItem == 3) {
                                GameWorld.spawnShotBurst(11, aimAngle, handRect[0] + velX, handRect[1], super.zOrder, super.posX + velX, super.posY, true);
                                updateAimSprite();
                            } else {
                                GameWorld.spawnShot(0, aimAngle, handRect[0] + velX, handRect[1], super.zOrder, super.posX + velX, super.posY, true, velX);
                            }
                            stats[9]--;
                            break;
                        }
                    }
                    if (currentAnim() != animId) {
                        setAnim(animId, animMode);
                    }
                    break;
                }
            // Stagger while mounted: touches nearby enemies and resumes the run when the animation
            // ends.
            case 42:
                overlaySprite = null;
                alertNearby();
                if (sprite.isFinished()) {
                    setActionState(41);
                }
                break;
            // Scale pulse: stats[14] rises by 6 from 106 and passes 150 at 154, then falls by 6 to
            // 100, where the charge state 43 starts.
            case 44:
                stats[14] += stats[15];
                if (stats[14] >= 150) {
                    stats[15] = -6;
                }
                if (stats[14] <= 100) {
                    stats[14] = 100;
                    setActionState(43);
                }
                break;
            case 46:
                if (sprite.isFinished()) {
                    GameWorld.failLevel();
                }
                break;
            case 47:
                updateArc();
                break;
            // Rope pull: updateSwing shortens the rope. arcMode 0 glides once the length reaches
            // 0, 1 starts swinging (state 51) at 80, 3 hangs (state 53) once within 60 pixels of
            // targetX, and 4 keeps pulling.
            case 48:
                updateSwing(0, false, 0);
                if (arcMode == 0) {
                    if (arcProgress == 0) {
                        startGlide();
                    }
                    break;
                }
                if (arcMode == 1) {
                    if (arcProgress <= 80) {
                        velX = 0;
                        velY = 0;
                        super.state = 51;
                        if (isFacingLeft()) {
                            swayAngle = MathUtil.degreesToAngle(6);
                        } else {
                            swayAngle = -MathUtil.degreesToAngle(6);
                        }
                    }
                    break;
                }
                if (arcMode == 3) {
                    if (MathUtil.abs(super.posX - targetX) <= 15360) {
                        super.posX = targetX;
                        setActionState(53);
                    }
                    break;
                }
                if (arcMode == 4) {}
                break;
            // Mounted melee: where the hand box meets the target's hit box the target is marked,
            // and a kind 46 effect follows it at the player's horizontal speed.
            case 49:
                if (this.target != null) {
                    updateBox(2);
                    this.target.updateBox(0);
                    if (GameWorld.rectsIntersect(handRect, this.target.hitRect)) {
                        this.target.markHit();
                        Entity newEffect;
                        if ((newEffect = GameWorld.spawnAt(this.target.hitRect[0] + this.target.hitRect[2] >> 1,
                                this.target.hitRect[1] + this.target.hitRect[3] >> 1, 46, 0)) != null) {
                            newEffect.partner = this.target;
                            newEffect.velX = velX;
                            newEffect.zOrder = 21;
                        }
                    }
                }
                if (sprite.isFinished()) {
                    setActionState(41);
                }
                probeStepAhead(isFacingLeft());
                moveStep();
                break;
            // Knockback ends with 32 ticks of immunity.
            case 50:
                if (sprite.isFinished()) {
                    velX = 0;
                    velY = 0;
                    setActionState(1);
                    grantImmunity(32);
                }
                moveStep();
                break;
            // Swing: arcAngle minus 32, divided by 21, picks frame 151 to 153, mirrored when
            // facing right. Example: arcAngle 64 gives 32 / 21 = 1, which is frame 152. Showing
            // frame 153 launches the player off the rope.
            case 51:
                updateSwing(80, true, 21);
                if (isFacingLeft()) {
                    int offset = arcAngle + 10 - 42;
                    setAnim(151 + offset / 21, -1);
                } else {
                    int offset = arcAngle + 10 - 42;
                    setAnim(151 + (2 - offset / 21), -1);
                }
                if (currentAnim() == 153) {
                    applyLaunch();
                }
                break;
            case 52:
                if (sprite.isFinished()) {
                    setActionState(53);
                }
                break;
            // Hanging on the rope; masks 1028 and 2304 inside 3332 climb. Up moves 1280 (5 pixels)
            // per tick until the rope is shorter than arcRange. With no key, a rope shorter than
            // the limit (arcRange, or 150 when that is 0 or less) slides the player down at 5376.
            case 53:
                {
                    if (placeMarker(117, super.posX, super.posY)) {
                        showMarker();
                    }
                    int anim = 176;
                    if (GameWorld.isKeyDown(3332)) {
                        if (GameWorld.isKeyDown(1028)) {
                            int canClimb = 1;
                            if (this.arcRange >= 0 && GameWorld.distanceBetween(targetX, targetY, originX, originY) < this.arcRange) {
                                canClimb = 0;
                            }
                            if (canClimb != 0) {
                                anim = 162;
                                velY = -1280;
                            } else {
                                velX = 0;
                                velXExtra = 0;
                                velY = 0;
                                super.velYExtra = 0;
                            }
                        } else if (GameWorld.isKeyDown(2304)) {
                            anim = 161;
                        }
                    } else {
                        velX = 0;
                        velXExtra = 0;
                        velY = 0;
                        super.velYExtra = 0;
                        int rangeDist = GameWorld.distanceBetween(targetX, targetY, originX, originY);
                        int limit;
                        if ((limit = this.arcRange) <= 0) {
                            limit = 150;
                        }
                        if (rangeDist < limit) {
                            velY = 5376;
                            setAnim(176, 1);
                            break;
                        }
                    }
                    // Climbing down: if the cell under the feet is free the player drops into a
                    // fall from there; otherwise the player descends 11 pixels per tick until the
                    // last frame.
                    if (currentAnim() == 161) {
                        int probeX = bounds[0] + bounds[2] >> 1;
                        int probeY = bounds[3];
                        if (Entity.isCellFree(probeX, probeY)) {
                            super.posX = probeX;
                            super.posY = probeY;
                            super.state = 29;
                            setAnim(93, -1);
                            break;
                        }
                        setAnim(anim, 1);
                        if (getFrameNo() != animFrameCount() - 1) {
                            velY = 2816;
                            break;
                        }
                        velY = 0;
                        break;
                    }
                    setAnim(anim, 1);
                    break;
                }
            // State 54 plays a sound on frame 15 and hands over to 55, which moves 75 pixels along
            // facing and rolls.
            case 54:
                if (sprite.animFrame == 15) {
                    GameWorld.playEffect(36);
                }
                if (sprite.isFinished()) {
                    setActionState(55);
                }
                break;
            case 55:
                if (sprite.isFinished()) {
                    if (isFacingLeft()) {
                        super.posX -= 19200;
                    } else {
                        super.posX += 19200;
                    }
                    setAnim(112, 1);
                    super.state = 12;
                }
                break;
            // Climbing a kind 107 partner with stats[0] 9. Going up past its top leaves the player
            // 15 pixels higher in state 57. Going down leaves it 4 pixels below its bottom once
            // the player is at or past that bottom and the cell is free. Otherwise the player
            // moves at 1536 (6 pixels) per tick.
            case 56:
                {
                    int anim = 179;
                    if (GameWorld.isKeyDown(3332)) {
                        anim = 178;
                        if (GameWorld.isKeyDown(1028)) {
                            int canUse = 0;
                            if (partner != null && partner.kind == 107 && partner.stats[0] == 9 && bounds[1] < partner.bounds[1]) {
                                canUse = 1;
                            }
                            if (canUse != 0) {
                                partner = null;
                                velX = 0;
                                velXExtra = 0;
                                velY = 0;
                                super.velYExtra = 0;
                                super.posY -= 3840;
                                setActionState(57);
                                break;
                            }
                            velY = -1536;
                        }
                        if (GameWorld.isKeyDown(2304)) {
                            int probeX = bounds[0] + bounds[2] >> 1;
                            int probeY = super.posY;
                            int canUse = 1;
                            if (partner != null && partner.kind == 107 && partner.stats[0] == 9 && probeY < partner.bounds[3]) {
                                canUse = 0;
                            }
                            if (canUse != 0 && Entity.isCellFree(probeX, probeY)) {
                                super.zOrder = 20;
                                velX = 0;
                                velXExtra = 0;
                                velY = 0;
                                super.velYExtra = 0;
                                super.posX = probeX;
                                if (partner != null && partner.kind == 107) {
                                    super.posY = partner.bounds[3] + 1024;
                                } else {
                                    super.posY = probeY;
                                }
                                setActionState(1);
                                partner = null;
                                break;
                            }
                            velY = 1536;
                        }
                    } else {
                        velX = 0;
                        velXExtra = 0;
                        velY = 0;
                        super.velYExtra = 0;
                    }
                    setAnim(anim, 1);
                    break;
                }
            // Climb-off: moves up 90 pixels at the end and goes idle.
            case 57:
                if (sprite.isFinished()) {
                    velX = 0;
                    velXExtra = 0;
                    velY = 0;
                    super.velYExtra = 0;
                    super.zOrder = 20;
                    super.posY -= 23040;
                    setActionState(1);
                }
                break;
            // Slides down at 11 pixels per tick to the partner's height, then shows marker 26 and
            // waits for mask 4112 to jump.
            case 58:
                if (partner != null) {
                    if (super.posY < partner.posY) {
                        velY = 2816;
                    } else {
                        velY = 0;
                        if (placeMarker(26, super.posX, super.posY)) {
                            showMarker();
                        }
                        if (GameWorld.isKeyPressed(4112)) {
                            setActionState(59);
                        }
                    }
                }
                break;
            // Jump off: 163 ends with a sound and 164, which runs at 21 pixels per tick and falls
            // from the feet when done.
            case 59:
                if (currentAnim() == 163) {
                    if (sprite.isFinished()) {
                        GameWorld.playEffect(28);
                        setAnim(164, 1);
                    }
                    break;
                }
                if (currentAnim() == 164) {
                    alertNearby();
                    velX = 5376;
                    if (sprite.isFinished()) {
                        super.posY = bounds[3];
                        setActionState(29);
                    }
                }
                break;
            // Pushing the grabbed entity. A true result from pushToward releases it and ends in
            // cover or idle. While false, the player waits for the animation, then releases it and
            // crouches in cover, or replays animation 112.
            case 61:
                {
                    probeNeighbors();
                    if (!pushToward(grabbed.posX, grabbed.posY, super.posX > grabbed.posX ? -2048 : 2048)) {
                        if (sprite.isFinished()) {
                            if (isAtCover()) {
                                grabbed.release();
                                grabbed = null;
                                setAnim(7, -1);
                                super.state = 4;
                            } else {
                                setAnim(112, -1);
                            }
                        }
                        break;
                    }
                    grabbed.release();
                    grabbed = null;
                    if (isAtCover()) {
                        setAnim(7, -1);
                        super.state = 4;
                        break;
                    }
                    setAnim(0, -1);
                    super.state = 1;
                    break;
                }
            // Hop: the rise slows by 512 per tick, so -2048 reaches 0 after 4 ticks. State 63 then
            // falls from 512, gaining 512 per tick, hits the 3840 cap on the seventh tick and
            // lands in state 64.
            case 62:
                if (sprite.isFinished()) {
                    setAnim(241, -1);
                }
                if (velY < 0) {
                    velY += 512;
                    if (velY >= 0) {
                        velY = 0;
                    }
                }
                if (velY == 0) {
                    super.state = 63;
                    velY = 512;
                }
                break;
            case 63:
                if (velY > 0) {
                    velY += 512;
                    if (velY >= 3840) {
                        velY = 3840;
                    }
                }
                if (velY == 3840) {
                    velX = 0;
                    velY = 0;
                    setAnim(242, 1);
                    super.state = 64;
                }
                break;
            // Mounted fall: on standable ground the rider lands moving 15 pixels per tick forward
            // while the partner plays 25, and state 66 waits for that animation before running
            // again.
            case 65:
                {
                    super.velYExtra = 512;
                    probeNeighbors();
                    if (Entity.isStandable(neighborTiles[8])) {
                        velX = 3840;
                        velY = 0;
                        velXExtra = 0;
                        super.velYExtra = 0;
                        GameWorld.playEffect(17);
                        setAnim(128, 1);
                        partner.setAnim(25, 1);
                        super.state = 66;
                        GameWorld.setCameraMode(10);
                    }
                    break;
                }
            case 66:
                if (partner != null && partner.currentAnim() == 25 && partner.sprite.isFinished()) {
                    super.state = 41;
                }
                break;
            // Keeps a kind 26 partner on animation 23 and the camera in mode 10.
            case 67:
                if (partner != null && partner.kind == 26) {
                    if (currentAnim() != 23) {
                        GameWorld.player.partner.setAnim(23, -1);
                    }
                    GameWorld.setCameraMode(10);
                }
                break;
            // State 68 falls under gravity until its animation ends while not rising; the stagger
            // in 69 leads into it.
            case 68:
                super.velYExtra = 512;
                if (sprite.isFinished() && velY >= 0) {
                    setActionState(65);
                }
                break;
            case 69:
                overlaySprite = null;
                alertNearby();
                setActionState(68);
                break;
            // After state 70, the 36/37 pair attacks through startAttack; anything else goes idle
            // and drops the partner.
            case 70:
                if (sprite.isFinished()) {
                    if (super.nextState != 37 && super.nextState != 36) {
                        super.state = 1;
                        GameWorld.player.setAnim(0, 1);
                        GameWorld.player.partner = null;
                    } else {
                        startAttack(70);
                    }
                }
                break;
            // Item swap animation: firing stays locked, and the player returns once 266 or 259
            // ends, or at once if neither is showing.
            case 71:
                fireLocked = true;
                velY = 0;
                velX = 0;
                if (!sprite.isFinished() && (currentAnim() == 266 || currentAnim() == 259)) {
                    break;
                }
                returnToPreviousState();
                break;
            default:
                break;
        }
        finishTick();
    }

    /**
     * Muzzle sprite for item 3, created once from sheet 20 and placed at the hand point in screen
     * pixels. Its animation is 5 plus the player's animation minus 243, which ties it to the 243
     * to 254 frames slotFrame produces. Example: player animation 245 shows muzzle animation 7.
     * The flip bit follows facing.
     */
    private void updateAimSprite() {
        if (aimSprite == null) {
            aimSprite = new Sprite(GameWorld.gameSprites[20], super.screenX, super.screenY);
        }
        int x1 = (handRect[0] >> 8) - Sprite.getCameraX(1) + 0;
        int y1 = (handRect[1] >> 8) - Sprite.getCameraY(1) + 0;
        aimSprite.setPosition(x1, y1);
        int shotIndex = sprite.anim - 243;
        aimSprite.setAnim(5 + shotIndex, 1);
        if ((super.flags & 1) != 0) {
            aimSprite.flip |= 1;
            return;
        }
        if ((super.flags & 1) == 0) {
            aimSprite.flip &= ~1;
        }
    }

    /**
     * Maps a frame for layer index 3 through slotFrame and for index 4 to the same frame plus 20;
     * -1 stays -1 and other layers pass id through unchanged. Example: id 12 gives 245 on layer 3
     * and 265 on layer 4.
     */
    public final int mapFrame(int index, int id) {
        if (index == 3) {
            return slotFrame(id);
        }
        if (index == 4) {
            if (slotFrame(id) < 0) {
                return -1;
            }
            return slotFrame(id) + 20;
        }
        return id;
    }

    /**
     * Frame ids paired by slot. Slots 12 and 79 share a frame, as do 13 and 77, and 16 and 17;
     * unknown slots give -1.
     */
    private static int slotFrame(int slot) {
        switch (slot) {
            case 10:
                return 243;
            case 11:
                return 244;
            case 12:
            case 79:
                return 245;
            case 13:
            case 77:
                return 246;
            case 14:
                return 249;
            case 15:
                return 250;
            case 16:
            case 17:
                return 251;
            case 18:
                return 252;
            case 19:
            case 20:
                return 253;
            case 21:
                return 254;
            case 78:
                return 247;
            case 80:
                return 248;
            default:
                return -1;
        }
    }

    /**
     * Frame for each listed base animation, -1 for any other.
     */
    public static int frameForItem(int anim) {
        switch (anim) {
            case 0:
                return 260;
            case 1:
                return 258;
            case 2:
                return 259;
            case 4:
                return 254;
            case 5:
                return 261;
            case 7:
                return 256;
            case 8:
                return 257;
            case 9:
                return 265;
            case 36:
                return 263;
            case 54:
                return 262;
            case 112:
                return 255;
            default:
                return -1;
        }
    }

    /**
     * A swap queued in GameWorld is taken once, its flag cleared, and performed as a mode 1 swap.
     */
    private void applyPendingSwap() {
        if (GameWorld.pendingItemSwap) {
            GameWorld.pendingItemSwap = false;
            equipItem(backupItem, 1);
        }
    }

    /**
     * Adds a column-4 refill to the reserve of whichever slot holds id, leaving a reserve of -1
     * alone. It returns true whenever id is in either slot, even if nothing was added.
     */
    public final boolean rechargeItem(int id) {
        if (id != activeItem && id != backupItem) {
            return false;
        }
        if (GameWorld.player.stats[10] != -1 && id == activeItem) {
            GameWorld.player.stats[10] += itemTable[activeItem * 7 + 4];
        } else if (GameWorld.player.stats[18] != -1 && id == backupItem) {
            GameWorld.player.stats[18] += itemTable[backupItem * 7 + 4];
        }
        return true;
    }

    /**
     * Mode 0 equips id with a full clip, saving the old item and its counts as backup only when
     * the backup slot is empty. Mode 1 swaps active and backup along with their loaded and reserve
     * counts. Both modes do nothing when canSwitchItems refuses.
     */
    public final void equipItem(int id, int mode) {
        if (!canSwitchItems()) {
            return;
        }
        switch (mode) {
            case 0:
                if (backupItem == -1) {
                    backupItem = activeItem;
                    stats[17] = stats[9];
                    stats[18] = stats[10];
                }
                activeItem = id;
                GameWorld.player.loadItemStats();
                break;
            case 1:
                {
                    // Mode 1 needs a backup; without one nothing changes, not even the icon.
                    if (backupItem == -1) {
                        return;
                    }
                    backupItem = activeItem;
                    activeItem = id;
                    int backupLoaded = stats[17];
                    int backupReserve = stats[18];
                    stats[17] = stats[9];
                    stats[18] = stats[10];
                    stats[9] = backupLoaded;
                    stats[10] = backupReserve;
                    GameWorld.softKeyIcon.setAnim(57, 1);
                    break;
                }
            default:
                break;
        }
        // Each switch that gets this far updates the slot icon, creating it once, and plays sound
        // 13. Ids with a sprite play a draw animation, 276 in cover and 275 elsewhere, and item 1
        // resets the pose to idle.
        if (GameWorld.itemSlotAnim == null) {
            GameWorld.itemSlotAnim = new Sprite(GameWorld.gameSprites[18], 0, 0);
        }
        int anim = 0;
        int hasSprite = 0;
        switch (id) {
            case 0:
                anim = 49;
                hasSprite = 1;
                break;
            case 1:
                anim = 52;
                setAnim(0, -1);
                break;
            case 2:
                anim = 48;
                hasSprite = 1;
                break;
            case 3:
                anim = 53;
                hasSprite = 1;
                break;
            case 4:
                anim = 65;
                hasSprite = 1;
                break;
            default:
                break;
        }
        GameWorld.playEffect(13);
        if (hasSprite != 0) {
            if (isAtCover()) {
                setAnim(276, 1);
            } else {
                setAnim(275, 1);
            }
        }
        GameWorld.itemSlotAnim.setAnim(anim, 1);
    }

    /**
     * Switching is refused while item 1 sits in either slot; otherwise it is allowed only in idle,
     * walking, shooting, crouching, edge, swap and partner states.
     */
    public final boolean canSwitchItems() {
        if (activeItem != 1 && backupItem != 1) {
            if (super.state != 4 && super.state != 1 && super.state != 2 && super.state != 3 && super.state != 71
                    && super.state != 34 && super.state != 35 && super.state != 6 && super.state != 7) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * With stats[16] 1, rebinds the sprite to sheet 0 while keeping the current animation, then
     * refills the clip.
     */
    public final void restoreWeapon() {
        if (stats[16] == 1) {
            int animId = sprite.anim;
            sprite.setSheet(GameWorld.gameSprites[0]);
            sprite.setAnim(animId, -1);
            loadItemStats();
        }
    }

    /**
     * Only from weapon mode stats[16] 2: switches to the given sheet keeping the animation, sets
     * mode 1, and equips item 2 with a full clip.
     */
    public final void equipWeapon(int type) {
        if (stats[16] == 2) {
            int animId = sprite.anim;
            sprite.setSheet(GameWorld.gameSprites[type]);
            sprite.setAnim(animId, -1);
            stats[16] = 1;
            activeItem = 2;
            loadItemStats();
        }
    }

    /**
     * Calls onTouch on each live kind 1 entity whose bounds overlap the player's.
     */
    private void alertNearby() {
        for (int i = 0; i < GameWorld.updateCount; i++) {
            Entity e;
            if ((e = GameWorld.updateList[i]).kind == 1 && !Entity.isDead(e) && GameWorld.rectsIntersect(e.bounds, bounds)) {
                e.onTouch();
            }
        }
    }

    /**
     * Entry point for most transitions: sets the entry animation and velocities for the new state,
     * then assigns it. While the current state is 19 every call is ignored.
     */
    public final void setActionState(int state) {
        if (super.state == 19) {
            return;
        }
        switch (state) {
            case 1:
                setAnim(0, -1);
                break;
            case 2:
                setAnim(1, -1);
                break;
            case 4:
                setAnim(7, -1);
                break;
            case 17:
                {
                    velX = 0;
                    velY = 0;
                    velXExtra = 0;
                    super.velYExtra = 0;
                    probeNeighbors();
                    if (isAtCover()) {
                        setAnim(120, 1);
                        break;
                    }
                    setAnim(119, 1);
                    break;
                }
            case 19:
                setAnim(36, 1);
                break;
            case 29:
                setAnim(93, -1);
                break;
            case 31:
                velX = 0;
                velY = 0;
                velXExtra = 0;
                super.velYExtra = 0;
                setAnim(96, 1);
                break;
            case 32:
                setAnim(97, -1);
                break;
            case 33:
                setAnim(98, 1);
                break;
            case 39:
            case 40:
                {
                    velX = 0;
                    velY = 0;
                    velXExtra = 0;
                    super.velYExtra = 0;
                    int animId = 117;
                    // Rounds the aim to the nearest 60 degrees to index blowFrames. stats[11] is
                    // a use counter clamped at 0.
                    if (state == 39) {
                        stats[11]--;
                        if (stats[11] <= 0) {
                            stats[11] = 0;
                        }
                        int index = (MathUtil.angleToDegrees(aimAngle) + 30) / 60;
                        animId = blowFrames[index];
                    }
                    setAnim(animId, 1);
                    break;
                }
            // Mounted states also put a kind 26 partner into the matching animation.
            case 41:
                setAnim(123, -1);
                if (partner != null && partner.kind == 26) {
                    partner.setAnim(1, -1);
                }
                break;
            case 42:
                setAnim(142, 1);
                if (partner != null && partner.kind == 26) {
                    partner.setAnim(19, 1);
                }
                velY = 0;
                super.velYExtra = 0;
                break;
            case 43:
                setAnim(129, -1);
                if (partner != null && partner.kind == 26) {
                    partner.setAnim(7, -1);
                }
                break;
            // Starts the scale pulse of state 44 at 106 with a step of 6.
            case 44:
                stats[15] = 6;
                stats[14] = 100 + stats[15];
                velY = 0;
                super.velYExtra = 0;
                break;
            case 45:
                setAnim(132, -1);
                if (partner != null && partner.kind == 26) {
                    partner.setAnim(10, -1);
                }
                velY = 0;
                super.velYExtra = 0;
                super.zOrder = 10;
                break;
            case 46:
                setAnim(133, 1);
                if (partner != null && partner.kind == 26) {
                    partner.setAnim(11, 1);
                }
                velX = 0;
                velXExtra = 0;
                velY = 0;
                super.velYExtra = 0;
                break;
            // From a fall the vertical speed flips; anywhere else the player stops. The rope then
            // starts at the hand with zero length and points at the anchor.
            case 47:
                if (super.state == 29) {
                    setAnim(181, 1);
                    velY = -velY;
                } else {
                    setAnim(149, 1);
                    velX = 0;
                    velXExtra = 0;
                    velY = 0;
                    super.velYExtra = 0;
                }
                if (ropeAnchor != null) {
                    arcMode = ropeAnchor.stats[1];
                    updateBox(2);
                    originX = handRect[0];
                    originY = handRect[1];
                    targetX = handRect[0];
                    targetY = handRect[1];
                    // Example: an anchor 120 away with a 6-frame throw gives arcSpeed 20, so the
                    // rope reaches it on the last frame.
                    arcLength = GameWorld.distanceBetween(originX, originY, ropeAnchor.posX, ropeAnchor.posY);
                    arcAngle = MathUtil.angleBetween(ropeAnchor.posX - originX, ropeAnchor.posY - originY);
                    // The rope is drawn out over animFrameCount() frames; arcProgress grows by
                    // arcSpeed each frame.
                    arcSpeed = arcLength / animFrameCount();
                    arcProgress = 0;
                }
                break;
            // The pull starts slowly at arcSpeed 5, and updateSwing ramps it up.
            case 48:
                GameWorld.playEffect(16);
                velX = 0;
                velXExtra = 0;
                velY = 0;
                super.velYExtra = 0;
                setAnim(150, -1);
                arcSpeed = 5;
                partner = null;
                break;
            case 49:
                if (this.target != null) {
                    if (this.target.posY > super.posY) {
                        setAnim(145, 1);
                        break;
                    }
                    setAnim(146, 1);
                }
                break;
            // Knockback pushes 11 pixels per tick away from the facing side and applies the first
            // step immediately.
            case 50:
                setAnim(155, 1);
                if (isFacingLeft()) {
                    velX = 2816;
                } else {
                    velX = -2816;
                }
                moveStep();
                break;
            case 52:
                velX = 0;
                velXExtra = 0;
                velY = 0;
                super.velYExtra = 0;
                setAnim(165, 1);
                break;
            // The hang point is recorded as origin for the rope-length checks of state 53.
            case 53:
                velX = 0;
                velXExtra = 0;
                velY = 0;
                super.velYExtra = 0;
                originX = super.posX;
                originY = super.posY;
                setAnim(176, 1);
                break;
            case 54:
                setAnim(157, 1);
                break;
            case 55:
                setAnim(158, 1);
                break;
            case 56:
                setAnim(179, 1);
                break;
            case 57:
                setAnim(177, 1);
                break;
            case 58:
                velX = 0;
                velXExtra = 0;
                velY = 0;
                super.velYExtra = 0;
                setAnim(176, 1);
                break;
            case 59:
                setAnim(163, 1);
                break;
            case 60:
                setAnim(180, -1);
                break;
            case 69:
                GameWorld.player.setAnim(127, 1);
                if (GameWorld.player.partner != null && GameWorld.player.partner.kind == 26) {
                    GameWorld.player.partner.setAnim(24, 1);
                }
                super.velYExtra = 0;
                break;
            // The state being left is saved in nextState so returnToPreviousState comes back to it
            // after the swap animation.
            case 71:
                if (state != super.state) {
                    super.nextState = super.state;
                }
                if (stats[16] == 2) {
                    setAnim(266, 1);
                    break;
                }
                setAnim(259, 1);
                break;
            default:
                break;
        }
        super.state = state;
    }

    /**
     * Runs the horizontal pass, then the vertical one, both from the position before either pass.
     */
    private void moveStep() {
        int startX = super.posX;
        int startY = super.posY;
        if (velX != 0 || velXExtra != 0) {
            moveWithCollision(startX, startY, velX, 0, velXExtra, 0, true);
        }
        if (velY != 0 || super.velYExtra != 0) {
            moveWithCollision(startX, startY, 0, velY, 0, super.velYExtra, false);
        }
    }

    /**
     * Trial move: moves by the velocities to refresh bounds and neighbour tiles, then decides
     * which velocity components survive and writes them back. At the end the position is put back
     * to startX and startY, or to a tile centre when snapped.
     */
    private void moveWithCollision(int startX, int startY, int vx, int vy, int vxExtra, int vyExtra, boolean horizontal) {
        int centerTile = probeNeighbors();
        moveBy(vxExtra, vyExtra, vx, vy);
        updateBounds();
        sprite.setPosition(super.screenX, super.screenY);
        refreshNeighbors();
        int snapped = 0;
        // Walking and dashing only check for cover, and crawling (5) handles exit tiles and
        // diagonal dashes; other states get only the generic checks below.
        if (super.state != 2 && super.state != 14) {
            if (super.state == 5) {
                int tx = (startX >> 8) / 30;
                int ty = (startY >> 8) / 30;
                int dx = 0;
                int dy = 0;
                if (vx > 0) {
                    dx = 1;
                } else if (vx < 0) {
                    dx = -1;
                }
                if (vy > 0) {
                    dy = 1;
                } else if (vy < 0) {
                    dy = -1;
                }
                // From a crawl, moving into tile 1 or a tile of 8 and above snaps to the tile
                // centre, and the exit tile under the player decides what follows. Moving out
                // through its open side steps out; moving across it holds the edge in state 6 with
                // no pending leap.
                if (GameWorld.tileCostAt(tx + dx, ty + dy) == 1 || GameWorld.tileCostAt(tx + dx, ty + dy) >= 8
                        || GameWorld.tileCostAt(tx + dx, ty + dy) >= 10) {
                    // Example: tile 3 centres at (3 * 30 + 15) << 8, which is 105 pixels.
                    startX = tx * 30 + 15 << 8;
                    startY = ty * 30 + 15 << 8;
                    switch (centerTile) {
                        case 4:
                        case 5:
                            if (vy < 0 && centerTile == 4) {
                                vx = 0;
                                vy = 0;
                                vxExtra = 0;
                                vyExtra = 0;
                                setAnim(9, 1);
                                moveDirection = 1;
                                super.state = 1;
                                break;
                            }
                            if (vy > 0 && centerTile == 5) {
                                vx = 0;
                                vy = 0;
                                vxExtra = 0;
                                vyExtra = 0;
                                setAnim(9, 1);
                                moveDirection = 3;
                                super.state = 1;
                                break;
                            }
                            if (vx != 0) {
                                if (vx < 0) {
                                    moveDirection = 2;
                                } else if (vx > 0) {
                                    moveDirection = 4;
                                }
                                vx = 0;
                                vy = 0;
                                vxExtra = 0;
                                vyExtra = 0;
                                setAnim(54, 1);
                                super.state = 6;
                                stats[3] = -1;
                            }
                            break;
                        case 6:
                        case 7:
                            if (vx < 0 && centerTile == 6) {
                                vx = 0;
                                vy = 0;
                                vxExtra = 0;
                                vyExtra = 0;
                                setAnim(9, 1);
                                moveDirection = 2;
                                super.state = 1;
                                break;
                            }
                            if (vx > 0 && centerTile == 7) {
                                vx = 0;
                                vy = 0;
                                vxExtra = 0;
                                vyExtra = 0;
                                setAnim(9, 1);
                                moveDirection = 4;
                                super.state = 1;
                                break;
                            }
                            if (vy != 0) {
                                if (vy < 0) {
                                    moveDirection = 1;
                                } else if (vy > 0) {
                                    moveDirection = 3;
                                }
                                vx = 0;
                                vy = 0;
                                vxExtra = 0;
                                vyExtra = 0;
                                setAnim(54, 1);
                                super.state = 6;
                                stats[3] = -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // At an exit tile, moving up dashes diagonally to the tile up-left and moving down
                // to the tile down-right. Exit 6 needs tile 10 to its left (up) or below it
                // (down); exit 7 needs tile 9 above it (up) or to its right (down).
                if (GameWorld.tileCostAt(tx + dx, ty + dy) == 3 || GameWorld.tileCostAt(tx + dx, ty + dy) == 2
                        || GameWorld.tileCostAt(tx + dx, ty + dy) >= 8 || GameWorld.tileCostAt(tx + dx, ty + dy) >= 10) {
                    if (centerTile == 6) {
                        if (dy == -1 && GameWorld.tileCostAt(tx - 1, ty) == 10) {
                            startDash(-1, -1, startX, startY, tx, ty);
                            return;
                        }
                        if (dy == 1 && GameWorld.tileCostAt(tx, ty + 1) == 10) {
                            startDash(1, 1, startX, startY, tx, ty);
                            return;
                        }
                    } else if (centerTile == 7) {
                        if (dy == -1 && GameWorld.tileCostAt(tx, ty - 1) == 9) {
                            startDash(-1, -1, startX, startY, tx, ty);
                            return;
                        }
                        if (dy == 1 && GameWorld.tileCostAt(tx + 1, ty) == 9) {
                            startDash(1, 1, startX, startY, tx, ty);
                            return;
                        }
                    }
                }
            }
        } else if (isAtCover()) {
            // Walking or dashing into cover snaps to the tile centre, stops and crouches with
            // animation 5.
            int tx = (super.posX >> 8) / 30;
            int ty = (super.posY >> 8) / 30;
            startX = tx * 30 + 15 << 8;
            startY = ty * 30 + 15 << 8;
            vx = 0;
            vxExtra = 0;
            vy = 0;
            vyExtra = 0;
            setAnim(5, 1);
            super.state = 4;
            moveDirection = 0;
            snapped = 1;
        }
        // Move bounds and neighbour tiles can block an axis; the block is checked against the
        // object's own velocities, not the pass arguments.
        if (this.velX > 0 && !canMoveDirection(2) || this.velX < 0 && !canMoveDirection(0)) {
            vx = 0;
            vxExtra = 0;
        }
        if (this.velY > 0 && !canMoveDirection(3) || this.velY < 0 && !canMoveDirection(1)) {
            vy = 0;
            vyExtra = 0;
        }
        int tileX = (startX >> 8) / 30;
        int tileY = (startY >> 8) / 30;
        int stepped = 0;
        // A chosen step adds vertical speed on the horizontal pass, 2048 (8 pixels) per tick or
        // 2816 when mounted, and only when the tile above or below is not blocked.
        if (horizontal && snapped == 0) {
            if (stepDirection == 1) {
                int tileUp;
                if (!isBlockedTile(tileUp = GameWorld.tileCostAt(tileX, tileY - 1))) {
                    vy = -2048;
                    if (partner != null && partner.kind == 26) {
                        vy = -2816;
                    }
                    stepped = 1;
                }
            } else {
                int tileDown;
                if (stepDirection == 2 && !isBlockedTile(tileDown = GameWorld.tileCostAt(tileX, tileY + 1))) {
                    vy = 2048;
                    if (partner != null && partner.kind == 26) {
                        vy = 2816;
                    }
                    stepped = 1;
                }
            }
        }
        if (horizontal) {
            this.velX = vx;
            this.velXExtra = vxExtra;
        }
        // velY is written only by the vertical pass, by a step when velY was 0, or by a snap;
        // otherwise the horizontal pass leaves it untouched.
        if (!horizontal || stepped != 0 && this.velY == 0 || snapped != 0) {
            this.velY = vy;
            super.velYExtra = vyExtra;
        }
        super.posX = startX;
        super.posY = startY;
    }

    /**
     * The target is the centre of the tile diagonal to (tx, ty). Velocities are a tenth of the
     * distance, so 10 ticks cover it. Example: one tile up-left is 7680 units each way, giving
     * -768 per tick on both axes.
     */
    private void startDash(int dx, int dy, int x, int y, int tx, int ty) {
        stats[6] = (tx + dx) * 30 + 15 << 8;
        stats[7] = (ty + dy) * 30 + 15 << 8;
        velX = (stats[6] - x) / 10;
        velY = (stats[7] - y) / 10;
        super.posX = x;
        super.posY = y;
        stats[8] = 0;
        super.state = 16;
    }

    /**
     * Leaps over a one-tile gap: the adjacent tile must be 3 and the tile three away standable.
     * Vertical leaps use animation 43 and horizontal ones 42, and only horizontal leaps change
     * facing.
     */
    private boolean tryLeap(int dir) {
        int tx = (super.posX >> 8) / 30;
        int ty = (super.posY >> 8) / 30;
        int nearDx = 0;
        int nearDy = 0;
        int farDx = 0;
        int farDy = 0;
        int animId = 42;
        switch (dir) {
            case 1:
                nearDx = 0;
                nearDy = -1;
                farDx = 0;
                farDy = -3;
                animId = 43;
                break;
            case 2:
                nearDx = -1;
                nearDy = 0;
                farDx = -3;
                farDy = 0;
                break;
            case 3:
                nearDx = 0;
                nearDy = 1;
                farDx = 0;
                farDy = 3;
                animId = 43;
                break;
            case 4:
                nearDx = 1;
                nearDy = 0;
                farDx = 3;
                farDy = 0;
                break;
            default:
                break;
        }
        if (GameWorld.tileCostAt(tx + nearDx, ty + nearDy) == 3 && Entity.isStandable(GameWorld.tileCostAt(tx + farDx, ty + farDy))) {
            if (dir == 4) {
                setFacingLeft(false);
            } else if (dir == 2) {
                setFacingLeft(true);
            }
            setAnim(animId, 1);
            moveDirection = dir;
            return true;
        }
        return false;
    }

    /**
     * Probes the neighbours again, then checks index 11 for direction 4, 9 for 1, 10 for 2 and 12
     * for 3. Only the first held mask in the chain is tried.
     */
    private boolean tryDirectionalLeap() {
        refreshNeighbors();
        if (GameWorld.isKeyDown(8776)) {
            if (neighborTiles[11] == 3) {
                return tryLeap(4);
            }
        } else if (GameWorld.isKeyDown(1028)) {
            if (neighborTiles[9] == 3) {
                return tryLeap(1);
            }
        } else if (GameWorld.isKeyDown(4242)) {
            if (neighborTiles[10] == 3) {
                return tryLeap(2);
            }
        } else if (GameWorld.isKeyDown(2304) && neighborTiles[12] == 3) {
            return tryLeap(3);
        }
        return false;
    }

    /**
     * Tiles 0, 2 and 3 block stepping and movement.
     */
    private static boolean isBlockedTile(int tile) {
        if (tile != 3 && tile != 2 && tile != 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the walk animation to the caller. 2 is a back-dodge, which also sets state 10; 4 is
     * a step at moveSpeed that faces the move and looks ahead for a step up or down.
     */
    private int startStep(boolean left, boolean allowDodge, int moveSpeed) {
        int facingLeft = (super.flags & 1) != 0 ? 1 : 0;
        int turning = 0;
        if (left && facingLeft == 0 || !left && facingLeft != 0) {
            turning = 1;
        }
        // Stepping away from the facing side with a target, negative dodgeCount and allowDodge set
        // does a back-dodge (returns anim 2); otherwise a normal step (anim 4).
        if (target != null && dodgeCount < 0 && turning != 0 && allowDodge) {
            if (left) {
                this.velX = -1024;
            } else {
                this.velX = 1024;
            }
            super.state = 10;
            dodgeCount = 0;
            return 2;
        }
        if (dodgeCount >= 0) {
            dodgeCount = 0;
        }
        if (left) {
            this.velX = -moveSpeed;
        } else {
            this.velX = moveSpeed;
        }
        setFacingLeft(left);
        probeStepAhead(left);
        return 4;
    }

    /**
     * Looks past the leading edge, 15 pixels ahead of centre, one tile further, or four when
     * mounted. On a kind 4 partner showing animation 58 the step check is skipped.
     */
    private void probeStepAhead(boolean left) {
        int tx = ((super.posX >> 8) + 15) / 30;
        int ty = (super.posY >> 8) / 30;
        if (left) {
            tx = ((super.posX >> 8) - 15) / 30;
        }
        int reach = 1;
        if (partner != null && partner.kind == 26) {
            reach = 4;
        }
        int tile;
        if (left) {
            tile = GameWorld.tileCostAt(tx - reach, ty);
        } else {
            tile = GameWorld.tileCostAt(tx + reach, ty);
        }
        if (partner != null && partner.kind == 4 && partner.currentAnim() == 58) {
            return;
        }
        pickStepDirection(tile, tx, ty);
    }

    /**
     * On first meeting a blocked tile, scans up to two tiles above and below the player's tile,
     * with 3 meaning none found. It steps down when the block above is as near or nearer, up
     * otherwise. Example: a block 1 above and none below gives 1 <= 3, so it steps down. The
     * choice holds until the tile ahead clears.
     */
    private void pickStepDirection(int tile, int tx, int ty) {
        if (stepDirection == 0 && isBlockedTile(tile)) {
            int upDistance = 3;
            for (int i = 1; i <= 2; i++) {
                int tileUp;
                if (isBlockedTile(tileUp = GameWorld.tileCostAt(tx, ty - i))) {
                    upDistance = i;
                    break;
                }
            }
            int downDistance = 3;
            if (stepDirection == 0) {
                for (int i = 1; i <= 2; i++) {
                    int tileDown;
                    if (isBlockedTile(tileDown = GameWorld.tileCostAt(tx, ty + i))) {
                        downDistance = i;
                        break;
                    }
                }
            }
            if (upDistance <= downDistance) {
                stepDirection = 2;
                return;
            }
            if (upDistance > downDistance) {
                stepDirection = 1;
                return;
            }
            return;
        }
        if (!isBlockedTile(tile)) {
            stepDirection = 0;
        }
    }

    /**
     * Directions are 0 left, 1 up, 2 right, 3 down. Move bounds come first. Then up and down need
     * all three tiles on that side (indices 1, 4, 5 or 3, 6, 7) to avoid 0, 2 and 3, while left
     * and right test the single tile at the direction's own index.
     */
    private boolean canMoveDirection(int dir) {
        // On a kind 4 partner showing animation 58, only staying within its vertical span matters.
        if (partner != null && partner.kind == 4 && partner.currentAnim() == 58) {
            if (super.posY >= partner.bounds[1] && super.posY <= partner.bounds[3]) {
                return true;
            }
            return false;
        }
        switch (dir) {
            case 0:
                // Edges are compared in pixels against moveBounds, which resetMoveState sets to the
                // level bounds.
                if (footRect[0] >> 8 <= moveBounds[0]) {
                    return false;
                }
                break;
            case 1:
                if (bounds[1] >> 8 <= moveBounds[1]) {
                    return false;
                }
                break;
            case 2:
                if (footRect[2] >> 8 >= moveBounds[2]) {
                    return false;
                }
                break;
            case 3:
                if (footRect[3] >> 8 >= moveBounds[3]) {
                    return false;
                }
                break;
            default:
                break;
        }
        if (dir == 1) {
            if (neighborTiles[1] != 0 && neighborTiles[1] != 2 && neighborTiles[1] != 3 && neighborTiles[4] != 0
                    && neighborTiles[4] != 2 && neighborTiles[4] != 3 && neighborTiles[5] != 0
                    && neighborTiles[5] != 2 && neighborTiles[5] != 3) {
                return true;
            }
            return false;
        }
        if (dir == 3) {
            if (neighborTiles[3] != 0 && neighborTiles[3] != 2 && neighborTiles[3] != 3 && neighborTiles[6] != 0
                    && neighborTiles[6] != 2 && neighborTiles[6] != 3 && neighborTiles[7] != 0
                    && neighborTiles[7] != 2 && neighborTiles[7] != 3) {
                return true;
            }
            return false;
        }
        if (neighborTiles[dir] != 0 && neighborTiles[dir] != 2 && neighborTiles[dir] != 3) {
            return true;
        }
        return false;
    }

    /**
     * A kind 19 entity with stats[0] 24 in animation 0 counts as a target only while the player is
     * standing still.
     */
    private boolean isPickup(Entity e) {
        if (e.kind == 19 && e.sprite != null && e.stats[0] == 24 && e.currentAnim() == 0 && velX == 0 && velY == 0) {
            return true;
        }
        return false;
    }

    final boolean isNear(Entity e) {
        if (GameWorld.distanceBetweenEntities(e, this) <= 240) {
            return true;
        }
        return false;
    }

    /**
     * Candidates are live on-screen kind 1 enemies that pass the state and flag tests, still
     * pickups, and kinds 11, 12, 21, 22, 27, 28 and 31 under their own conditions. None may be
     * hidden, and each must pass canAutoTarget or be within 60.
     */
    private boolean isValidTarget(Entity e) {
        int dist;
        if (isInScopeView()) {
            // In the scope view the distance is measured from the screen centre (640 x 360 view)
            // instead of the player.
            int tx = GameWorld.cameraX + 320 << 8;
            int ty = GameWorld.cameraY + 180 << 8;
            dist = GameWorld.distanceBetween(e.posX, e.posY, tx, ty);
        } else {
            dist = GameWorld.distanceBetweenEntities(e, this);
        }
        if ((e.kind == 1 && GameWorld.rectsIntersect(e.bounds, GameWorld.viewRect) && e.stats[35] != 2 && e.state != 7
                && (e.currentAnim() == 100 || e.stats[19] != 34 && e.state != 40) && (e.flags & 0x20) == 0 || isPickup(e)
                || e.kind == 11 && e.stats[23] == 1 || e.kind == 22 && (GameWorld.player.isInScopeView() || !e.isGrounded() || e.isSleeping())
                || e.kind == 21 && (e.state == 2 || e.state == 3) || e.kind == 12 || e.kind == 27 || e.kind == 28
                || e.kind == 31 && (Entity.isPickupKind(e.state) || Entity.isGemKind(e.state))) && !Entity.isHidden(e)
                && (canAutoTarget(e) || isInRange(e, dist))) {
            return true;
        }
        return false;
    }

    /**
     * Within 60 counts, except for stationary kind 1 enemies while the player is not mounted.
     */
    private boolean isInRange(Entity e, int dist) {
        if (e.kind == 1 && e.isStationary() && !isMounted()) {
            return false;
        }
        if (dist <= 60) {
            return true;
        }
        return false;
    }

    /**
     * In the scope view and in the charge state 43 any candidate qualifies; otherwise the player
     * must face it.
     */
    private boolean canAutoTarget(Entity e) {
        if (isInScopeView()) {
            return true;
        }
        if (super.state == 43) {
            return true;
        }
        return isFacing(e);
    }

    /**
     * Returns the distance from the player, or from the screen centre in the scope view, or -1
     * beyond maxDistance.
     */
    private int targetDistance(Entity e, int maxDistance) {
        int tx = super.posX;
        int ty = super.posY;
        if (isInScopeView()) {
            tx = GameWorld.cameraX + 320 << 8;
            ty = GameWorld.cameraY + 180 << 8;
        }
        int dist;
        if ((dist = GameWorld.distanceBetween(e.posX, e.posY, tx, ty)) > maxDistance) {
            return -1;
        }
        // Target cone: the angle toward the last probed offset must be within a random limit;
        // skipped in the scope view.
        int maxAngle = MathUtil.degreesToAngle(180);
        int angle;
        if (!isInScopeView() && (angle = MathUtil.angleBetween(MathUtil.abs(aimDx), MathUtil.abs(aimDy))) > maxAngle) {
            return -1;
        }
        return dist;
    }

    /**
     * Aim height is raised per kind before the angle is taken: 30 pixels for kind 4, 20 for an
     * awake kind 22 and 0 for a sleeping one, 46 for kind 21, 16 for kind 12, and half the height
     * for kind 19 pickups. A kind 1 enemy in state 40 is aimed 25 pixels up and 45 pixels ahead
     * along the player's facing.
     */
    private int aimAngleTo(Entity e, int fromX, int fromY) {
        int offsetY = 0;
        int offsetX = 0;
        if (e.kind == 4) {
            offsetY = 7680;
        }
        if (e.kind == 1) {
            if (e.state == 40) {
                if (isFacingLeft()) {
                    offsetX = -11520;
                } else {
                    offsetX = 11520;
                }
                offsetY = 6400;
            } else if (e.stats[11] > 0 && e.stats[11] != 100) {
                // Aim height on a partly risen enemy scales with the missing percentage of
                // stats[11]. Example: bodyHeight 10000 and stats[11] 40 give 6000.
                offsetY = e.bodyHeight * (100 - e.stats[11]) / 100;
            }
        } else if (e.kind == 22) {
            if (e.isSleeping()) {
                offsetY = 0;
            } else {
                offsetY = 5120;
            }
        } else if (e.kind == 21) {
            offsetY = 11776;
        } else if (e.kind == 12) {
            offsetY = 4096;
        } else if (e.kind == 19 && e.stats[0] == 24) {
            offsetY = e.bounds[3] - e.bounds[1] >> 1;
        }
        // aimDx and aimDy are static and keep the last vector computed here; targetDistance
        // reads them afterwards.
        aimDx = e.posX + offsetX - fromX;
        aimDy = e.posY - (fromY - offsetY);
        return MathUtil.angleBetween(aimDx, aimDy);
    }

    /**
     * Targeting pauses in the spawn, corner, leap, special, takedown and rope states and while
     * carrying kind 6; the scope view overrides all of them.
     */
    private boolean canTargetNow() {
        if (isInScopeView()) {
            return true;
        }
        if (super.state != 0 && super.state != 15 && super.state != 8 && super.state != 18 && super.state != 31
                && super.state != 32 && super.state != 33 && super.state != 47 && super.state != 48 && super.state != 58) {
            if (carried != null && carried.kind == 6) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * On each targeting tick, a target flagged 0x8000 or spent by its kind's own test is dropped.
     * The candidate list is then cleared and rebuilt within 360 (150 in the scope view), and
     * pickBestTarget chooses from it.
     */
    private void updateTargets() {
        if (canTargetNow()) {
            ropeAnchor = null;
            if (target != null && ((target.flags & 0x8000) != 0 || target.kind == 1 && target.stats[9] <= 0
                    || target.kind == 11 && target.stats[1] <= 0
                    || target.kind == 21 && target.state != 2 && target.state != 3
                    || target.kind == 12 && (target.currentAnim() == 3 || target.currentAnim() == 4))) {
                target = null;
            }
            for (int i = 0; i < nearbyTargets.length; i++) {
                nearbyTargets[i] = null;
            }
            targetCount = 0;
            int range = 360;
            if (isInScopeView()) {
                range = 150;
            }
            for (int i = 0; i < GameWorld.updateCount; i++) {
                if (GameWorld.updateList[i] != null && isValidTarget(GameWorld.updateList[i])) {
                    int dist = targetDistance(GameWorld.updateList[i], range);
                    if (GameWorld.updateList[i].kind == 28 && Entity.alertTimer != 0) {
                        dist = -1;
                    }
                    if (dist != -1) {
                        // A kind 28 entity at least 90 away and above the player becomes the rope
                        // target, and range shrinks to its distance. Other kind 28 entities are
                        // never listed, and none are used while alertTimer is set.
                        if (ropeAnchor == null && GameWorld.updateList[i].kind == 28 && dist >= 90
                                && GameWorld.updateList[i].posY < super.posY && GameWorld.updateList[i].stats[1] != 2
                                && GameWorld.updateList[i].stats[1] != 3) {
                            ropeAnchor = GameWorld.updateList[i];
                            range = dist;
                        } else if (GameWorld.updateList[i].kind != 28 && targetCount < nearbyTargets.length) {
                            // nearbyTargets has MAX_TARGETS slots; targets past them are not
                            // listed.
                            nearbyTargets[targetCount++] = GameWorld.updateList[i];
                        }
                    }
                }
            }
            pickBestTarget();
            return;
        }
        // Outside the targeting states the target is dropped, except in the special and takedown
        // states; the rope anchor survives the throw and the pull.
        if (super.state != 18 && super.state != 31 && super.state != 32) {
            target = null;
            if (super.state != 47 && super.state != 48) {
                ropeAnchor = null;
            }
        }
    }

    /**
     * Keeps a valid current target. In the scope view it moves to the candidate nearest the screen
     * centre, and mask 524288 cycles it to the nearest candidate at least as far away as the
     * current one. Without a target, the nearest candidate within 360 that passes canAutoTarget is
     * taken. The aim angle follows whichever target results.
     */
    private void pickBestTarget() {
        if (this.target != null) {
            if (!canAutoTarget(this.target)) {
                this.target = null;
            }
            // An empty list drops the target.
            if (targetCount < 1) {
                this.target = null;
            }
            int bestIndex;
            // In the scope view the pick is the listed entity closest to the screen centre; kind 19
            // entities with stats 24 and 0 are always preferred.
            if (isInScopeView() && targetCount > 0) {
                bestIndex = -1;
                int centerX = GameWorld.cameraX + 320 << 8;
                int centerY = GameWorld.cameraY + 180 << 8;
                // Starting from the current target, kind 19 pickups with stats[0] 24 and stats[1]
                // 0 win over anything else, and among equals the one nearer the centre wins.
                int bestDist = GameWorld.distanceBetween(centerX, centerY, this.target.posX, this.target.posY);
                Entity best = this.target;
                for (int i = 0; i < targetCount; i++) {
                    int dist = GameWorld.distanceBetween(centerX, centerY, nearbyTargets[i].posX, nearbyTargets[i].posY);
                    if (nearbyTargets[i].stats[0] == 24 && nearbyTargets[i].stats[1] == 0) {
                        if (best.stats[0] != 24 || best.stats[1] != 0) {
                            bestDist = dist;
                            bestIndex = i;
                            best = nearbyTargets[i];
                            continue;
                        }
                        if (dist >= bestDist) {
                            continue;
                        }
                    } else if (dist >= bestDist || best.stats[0] == 24 && best.stats[1] == 0) {
                        continue;
                    }
                    bestDist = dist;
                    bestIndex = i;
                    best = nearbyTargets[i];
                }
                if (bestIndex != -1) {
                    this.target = nearbyTargets[bestIndex];
                }
            } else if (this.target != null && targetCount > 1 && GameWorld.isKeyPressed(524288)) {
                bestIndex = -1;
                int bestDist = 360;
                int currentDist = GameWorld.distanceBetween(super.posX, super.posY, this.target.posX, this.target.posY);
                for (int i = 0; i < targetCount; i++) {
                    int dist;
                    if (nearbyTargets[i] != null && nearbyTargets[i].id != this.target.id
                            && (dist = GameWorld.distanceBetween(super.posX, super.posY, nearbyTargets[i].posX, nearbyTargets[i].posY)) >= currentDist
                            && bestDist > dist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
                // If nothing farther was found, bestDist is still 360 and the nearest candidate
                // within the cone is taken instead, so the cycle wraps around.
                if (bestDist == 360) {
                    int maxDist = 360;
                    for (int i = 0; i < targetCount; i++) {
                        int dist;
                        if (nearbyTargets[i] != null && canAutoTarget(nearbyTargets[i])
                                && (dist = targetDistance(nearbyTargets[i], maxDist)) != -1) {
                            maxDist = dist;
                            bestIndex = i;
                        }
                    }
                }
                if (bestIndex == -1) {
                    this.target = null;
                } else {
                    this.target = nearbyTargets[bestIndex];
                }
            }
            if (this.target != null) {
                aimAngle = aimAngleTo(this.target, super.posX, super.posY);
            }
        }
        if (targetCount != 0 && this.target == null) {
            int maxDist = 360;
            int bestIndex = -1;
            for (int i = 0; i < targetCount; i++) {
                int dist;
                if (nearbyTargets[i] != null && canAutoTarget(nearbyTargets[i])
                        && (dist = targetDistance(nearbyTargets[i], maxDist)) != -1) {
                    maxDist = dist;
                    bestIndex = i;
                }
            }
            if (bestIndex == -1) {
                this.target = null;
                return;
            }
            this.target = nearbyTargets[bestIndex];
            aimAngle = aimAngleTo(this.target, super.posX, super.posY);
        }
    }

    /**
     * The blow needs canAttack; setActionState(39) uses up one stats[11] use.
     */
    private void tryBlow() {
        if (!canAttack) {
            return;
        }
        setActionState(39);
    }

    /**
     * returnState becomes nextState unless this is a refire from state 3, which keeps the first
     * one. A close kind 1 enemy gets a melee takedown if it is unarmoured, mobile and not in state
     * 39 or 40, with stats[11] at 100 or -1 (or the player's stats[14] between 1 and 99).
     * Otherwise a shot frame is picked and column 3 of the item is taken from the clip.
     */
    private void startAttack(int returnState) {
        if (fireLocked) {
            return;
        }
        if (!canAttack) {
            return;
        }
        super.state = 3;
        bodyHeight = 12800;
        if (returnState != 3) {
            super.nextState = returnState;
        }
        int animMode = 0;
        if (activeItem != -1) {
            animMode = itemTable[7 * activeItem + 3];
        }
        if (this.target == null) {
            // With no rounds the attack is dropped and the player goes straight back to nextState.
            if (stats[9] <= 0) {
                super.state = super.nextState;
                return;
            }
            if (super.nextState == 4) {
                setAnim(15, animMode);
            } else {
                setAnim(11, animMode);
            }
            aimAngle = MathUtil.degreesToAngle(0);
            if ((super.flags & 1) != 0) {
                aimAngle = MathUtil.degreesToAngle(180);
            }
        } else {
            int dist = GameWorld.distanceBetweenEntities(this.target, this);
            if (this.target.kind == 1 && this.target.state != 39 && !this.target.isArmored() && !this.target.isStationary()
                    && this.target.state != 40 && dist <= 60
                    && (this.target.stats[11] == 100 || this.target.stats[11] == -1 || stats[14] > 0 && stats[14] < 100)
                    && (super.nextState == 1 || super.nextState == 2 || super.nextState == 4 || super.nextState == 37
                            || super.nextState == 36)) {
                velX = 0;
                velY = 0;
                if (!isFacing(this.target)) {
                    if (isFacingLeft()) {
                        setFacingLeft(false);
                    } else {
                        setFacingLeft(true);
                    }
                }
                int anim = 22;
                // With blood on and weapon mode 1, an odd random roll picks animation 256; the
                // 36/37 pair always uses 258.
                if (GameWorld.bloodEnabled && stats[16] == 1 && MathUtil.randomRange(0, 100) % 2 == 1) {
                    anim = 256;
                }
                if (super.nextState == 37 || super.nextState == 36) {
                    anim = 258;
                }
                if (anim != 22) {
                    GameWorld.playEffect(39);
                }
                setAnim(anim, 1);
                super.state = 20;
                // The enemy is put into state 21 and the melee is counted in levelResults[3].
                this.target.state = 21;
                GameWorld.levelResults[3]++;
                return;
            }
            if (stats[9] <= 0) {
                super.state = super.nextState;
                return;
            }
            // Rounds the aim to the nearest 30 degrees to index shotFrames or crouchShotFrames.
            int index = (MathUtil.angleToDegrees(aimAngle) + 15) / 30;
            if (super.nextState != 4 && super.nextState != 70) {
                setAnim(shotFrames[index], animMode);
            } else {
                setAnim(crouchShotFrames[index], animMode);
            }
            // A ranged shot sets alertTimer to 2.
            Entity.alertTimer = 2;
            aimed = true;
            if (!this.target.isFacing(this)) {
                aimed = false;
            }
        }
        // lastAimAngle freezes the direction for state 3 even if the target moves.
        lastAimAngle = aimAngle;
        stats[9] -= itemTable[7 * activeItem + 3];
    }

    /**
     * Empty clip and reserve are set to zero (item 1 excepted). An empty clip outside the attack,
     * reload, death, carrying, rope and scope states starts a reload. On foot the player stops and
     * enters state 17 with nextState cover, partner or idle; when mounted (41/43) the clip refills
     * at once with the same arithmetic. Either way the reload effect plays and stats[13] takes
     * column 2.
     */
    private void updateAmmo() {
        if (!GameWorld.messageOpen && activeItem != -1) {
            if (this.stats[10] <= 0 && this.stats[9] <= 0 && activeItem != 1) {
                this.stats[9] = 0;
                this.stats[10] = 0;
                return;
            }
            if (super.state != 32 && super.state != 33 && super.state != 31) {
                if (this.stats[9] <= 0 && super.state != 0 && super.state != 17 && super.state != 3 && super.state != 20
                        && super.state != 19 && super.state != 11 && super.state != 53 && super.state != 58
                        && super.state != 59 && !isInScopeView()) {
                    GameWorld.playEffect(13);
                    if (super.state != 41 && super.state != 43) {
                        velX = 0;
                        velY = 0;
                        if (super.state == 4) {
                            setAnim(7, -1);
                            super.nextState = 4;
                        } else {
                            setAnim(0, -1);
                            if (super.state != 34 && super.state != 35) {
                                super.nextState = 1;
                            } else {
                                super.nextState = 34;
                            }
                        }
                        setActionState(17);
                    } else if (this.stats[10] <= itemTable[activeItem * 7 + 0] - this.stats[9] && this.stats[10] != -1) {
                        this.stats[9] += this.stats[10];
                        this.stats[10] = 0;
                    } else {
                        if (this.stats[10] != -1) {
                            this.stats[10] -= itemTable[activeItem * 7 + 0] - this.stats[9];
                        }
                        this.stats[9] = itemTable[activeItem * 7 + 0];
                    }
                    if (effectSprite == null) {
                        effectSprite = new Sprite(GameWorld.gameSprites[8], super.screenX, super.screenY);
                    } else if (effectSprite.sheet != GameWorld.gameSprites[8]) {
                        effectSprite.setSheet(GameWorld.gameSprites[8]);
                    }
                    updateBounds();
                    effectSprite.setPosition(super.screenX, super.screenY);
                    effectSprite.setAnim(31, 1);
                    this.stats[13] = itemTable[7 * activeItem + 2];
                }
            }
        }
    }

    /**
     * A missing nextState means idle, and a moving kind 23 partner forces state 34. nextState is
     * consumed and set to -1 afterwards.
     */
    private void returnToPreviousState() {
        if (super.nextState < 0) {
            super.nextState = 1;
        }
        if (partner != null && partner.kind == 23 && partner.velY != 0) {
            super.nextState = 34;
        }
        switch (super.nextState) {
            case 1:
                setAnim(0, -1);
                if (partner != null && partner.kind == 104 && partner.stats[2] == 10) {
                    partner = null;
                }
                break;
            case 4:
                setAnim(7, -1);
                break;
            case 7:
                setAnim(54, -1);
                break;
            case 34:
                setAnim(0, -1);
                break;
            // Leaving the cutscene stand returns to idle and drops the partner.
            case 37:
                setAnim(0, -1);
                super.nextState = 1;
                partner = null;
                break;
            default:
                break;
        }
        super.state = super.nextState;
        super.nextState = -1;
    }

    /**
     * Tests each enemy shot against hitRect. Only the listed types with bodyHeight at most the
     * player's can hit, and a shot that hits is set to state 2 so it counts once. The loop stops
     * at the first empty slot, and recoil, death, melee, blow, rope, flight and special states
     * skip the check.
     */
    private void checkEnemyAttacks() {
        if (GameWorld.cheatGolden) {
            return;
        }
        if (super.state != 9 && super.state != 19 && super.state != 20 && super.state != 39 && super.state != 40
                && super.state != 48 && super.state != 47 && super.state != 24 && super.state != 18) {
            for (int i = 0; i < GameWorld.shotCount; i++) {
                if (GameWorld.shots[i] == null) {
                    return;
                }
                if ((GameWorld.shots[i].stats[0] == 1 || GameWorld.shots[i].stats[0] == 8 || GameWorld.shots[i].stats[0] == 9
                        || GameWorld.shots[i].stats[0] == 5 || GameWorld.shots[i].stats[0] == 10 || GameWorld.shots[i].stats[0] == 12)
                        && GameWorld.shots[i].bodyHeight <= bodyHeight && GameWorld.shots[i].state != 2
                        && GameWorld.canHitRect(GameWorld.shots[i], hitRect)) {
                    int type = GameWorld.shots[i].stats[0];
                    takeDamage(GameWorld.shots[i], Entity.damageFor(type), 0);
                    GameWorld.shots[i].state = 2;
                }
            }
        }
    }

    /**
     * Restores one point per tick once hitCooldown has counted below zero, and caps health at
     * stats[1]. hitCooldown only counts down while healing is needed.
     */
    private void regenHealth() {
        if (stats[2] < stats[1] && hitCooldown-- < 0) {
            stats[2]++;
            return;
        }
        if (stats[2] >= stats[1]) {
            stats[2] = stats[1];
        }
    }

    /**
     * Ignored while immune, in recoil, death, rope and scope states, and in the special unless
     * carrying kind 20. A hit vibrates, resets hitCooldown to 30, and halves damage while carrying
     * kind 6 (7 becomes 3). hitType 5 or health at 0 kills the player.
     */
    final void takeDamage(Entity source, int damage, int hitType) {
        if (GameWorld.cheatGolden) {
            return;
        }
        if (immuneTicks > 0) {
            return;
        }
        if (super.state != 9 && super.state != 19 && super.state != 48 && super.state != 47
                && (super.state != 18 || GameWorld.player.carried != null && GameWorld.player.carried.kind == 20) && !isInScopeView()) {
            GameWorld.vibrate(5);
            hitCooldown = 30;
            GameWorld.playEffect(23);
            GameWorld.spawnRandomEffect();
            if (carried != null && carried.kind == 6) {
                damage >>= 1;
            }
            stats[2] -= damage;
            if (hitType == 5) {
                stats[2] = 0;
            }
            if (stats[2] <= 0) {
                stats[2] = 0;
                // Death is state 46 when mounted and state 19 otherwise.
                if (isMounted()) {
                    setActionState(46);
                } else {
                    setActionState(19);
                }
                GameWorld.resetSpeedScale();
                return;
            }
            // On a kind 104 partner's ride a hit costs health but causes no reaction.
            if (partner != null && partner.kind == 104 && partner.stats[2] == 2) {
                return;
            }
            // Reactions are skipped in the leap, carrying, peek, reload and special states, and
            // for mounted players unless hitType is 9.
            if (super.state != 8 && super.state != 11 && super.state != 13 && super.state != 17
                    && (partner == null || partner.kind != 26 || hitType == 9) && super.state != 18) {
                switch (hitType) {
                    case 2:
                        if (source.posX < super.posX) {
                            setFacingLeft(true);
                        } else {
                            setFacingLeft(false);
                        }
                        setAnim(26, 1);
                        super.state = 9;
                        break;
                    // A kind 13 source with stats[1] 0 turns vertical motion around at 8 pixels
                    // per tick; any other kind 13 throws the player 22 pixels per tick against
                    // horizontal motion.
                    case 3:
                        if (source.kind == 13) {
                            if (source.stats[1] == 0) {
                                if (velY < 0) {
                                    velY = 2048;
                                } else if (velY > 0) {
                                    velY = -2048;
                                } else if (velY == 0) {
                                    if (source.posY > super.posY) {
                                        velY = -2048;
                                    } else {
                                        velY = 2048;
                                    }
                                }
                            } else {
                                if (velX < 0) {
                                    setFacingLeft(true);
                                    velX = 5632;
                                } else if (velX > 0) {
                                    setFacingLeft(false);
                                    velX = -5632;
                                } else if (velX == 0) {
                                    if ((super.flags & 1) != 0) {
                                        velX = 5632;
                                    } else {
                                        velX = -5632;
                                    }
                                } else if (velY < 0) {
                                    setFacingLeft(false);
                                    velX = -5632;
                                } else if (velY > 0) {
                                    setFacingLeft(true);
                                    velX = 5632;
                                }
                            }
                        }
                        setAnim(25, 1);
                        super.state = 9;
                        break;
                    case 7:
                        setAnim(26, 1);
                        super.state = 9;
                        break;
                    case 8:
                        setAnim(25, 1);
                        super.state = 9;
                        break;
                    // hitType 9 pushes the player 21 pixels per tick vertically away from the
                    // source, but only when the tile 45 pixels that way is not 0, 2 or 3.
                    case 9:
                        {
                            int px = super.posX >> 8;
                            int py = super.posY >> 8;
                            if (source.posY > super.posY && source.kind != 5) {
                                int tile;
                                if ((tile = GameWorld.tileCostAtPixel(px, py - 45)) != 0 && tile != 3 && tile != 2) {
                                    super.velYExtra = -5376;
                                }
                                break;
                            }
                            int tile;
                            if ((tile = GameWorld.tileCostAtPixel(px, py + 45)) != 0 && tile != 3 && tile != 2) {
                                super.velYExtra = 5376;
                            }
                            break;
                        }
                    default:
                        if (!warned) {
                            warned = true;
                            warnTimer = 6;
                        }
                        // While idle with no target, a kind 2 source whose stats[3] sign matches
                        // the player's facing turns the player around.
                        if (source != null && source.kind == 2 && (source.stats[3] < 0 && isFacingLeft() || source.stats[3] > 0 && !isFacingLeft())
                                && target == null && super.state == 1) {
                            super.flags ^= 1;
                        }
                        break;
                }
            }
            // In the special state a hit grants 5 ticks of immunity.
            if (super.state == 18) {
                grantImmunity(5);
            }
        }
    }

    /**
     * The special needs canSummon, no scope view, no shop, a level other than 6, and no mount.
     */
    final boolean canUseSpecial() {
        if (canSummon && !isInScopeView() && !GameWorld.isShopState() && GameWorld.currentLevel != 6 && !isMounted()) {
            return true;
        }
        return false;
    }

    /**
     * Stops the player and records where to return; a returnState of 18 is not recorded. State 38
     * opens aim mode. Otherwise a charge of 10 in stats[19] starts special 0 and empties the
     * charge, or carrying kind 20 starts special 1.
     */
    final void requestAction(int returnState) {
        if (!canAttack) {
            return;
        }
        velX = 0;
        velY = 0;
        if (returnState != 18) {
            super.nextState = returnState;
        }
        if (returnState == 38) {
            enterAimMode();
            return;
        }
        if (carried == null) {
            if (canSummon && GameWorld.player.stats[19] >= 10) {
                beginSpecial(0);
                GameWorld.player.stats[19] = 0;
                return;
            }
        } else if (carried.kind == 20) {
            beginSpecial(1);
        }
    }

    /**
     * Mode 0 uses 19 points. Mode 1 spaces points 60 pixels apart up to a spot 60 pixels short of
     * the carried entity. Example: player at 600 pixels and carried entity at 300 give an offset
     * of -60, so 240 / 60 = 4 points. Without a carried entity mode 1 uses 8.
     */
    private void beginSpecial(int mode) {
        actionPhase = 0;
        setAnim(57, 1);
        super.state = 18;
        pathLength = 19;
        this.spawnMode = mode;
        if (mode == 1) {
            if (carried != null) {
                int offset = 15360;
                if (super.posX - carried.posX > 0) {
                    offset = -15360;
                }
                pathLength = (MathUtil.abs(super.posX + offset - carried.posX) >> 8) / 60;
                return;
            }
            pathLength = 8;
        }
    }

    /**
     * Phase 0 waits for the start animation, while mode 1 goes to phase 3 at once. Phase 3 waits
     * until the camera is within 426 pixels of the carried entity and counts elapsedMillis down.
     * Phase 4 builds the path and marker, and phase 1 waits for the marker's stats[0] to be 1
     * before starting the banner. Phase 2 fires one shot per path point per tick after the banner
     * and returns once more than 16 ticks pass.
     */
    private void updateSpecial() {
        switch (actionPhase) {
            case 0:
                if (spawnMode == 1) {
                    setAnim(54, -1);
                    actionPhase = 3;
                    return;
                }
                if (sprite.isFinished()) {
                    setAnim(54, -1);
                    actionPhase = 2;
                    pathIndex = 0;
                    fillRandomPath();
                    return;
                }
                break;
            case 1:
                if (target != null && target.stats[0] != 1) {
                    break;
                }
                actionPhase = 2;
                GameWorld.slideBannerActive = true;
                if (GameWorld.slideBannerLeft) {
                    GameWorld.slideBannerX = 734;
                } else {
                    GameWorld.slideBannerX = -94;
                }
                GameWorld.slideBannerY = 180;
                effectSprite = null;
                target = null;
                phaseTicks = 0;
                return;
            case 2:
                if (!GameWorld.slideBannerActive) {
                    if (carried != null) {
                        GameWorld.setCameraMode(1);
                    }
                    // Mode 1 runs at speed scale 2 until phaseTicks passes 16.
                    if (phaseTicks == 0 && pathIndex == 0 && spawnMode == 1) {
                        GameWorld.setSpeedScale(2);
                    }
                    phaseTicks++;
                    if (phaseTicks > 16) {
                        GameWorld.resetSpeedScale();
                    }
                    if (pathIndex < pathLength) {
                        // Each shot starts 5 pixels below the top of the view at the point's x and
                        // gets its destination through stats[15] and stats[16].
                        int spawnY = GameWorld.viewRect[1] + 1280;
                        Entity shot = GameWorld.spawnShot(6, 64, pathPoints[pathIndex * 2], spawnY, 20, pathPoints[pathIndex * 2], spawnY, false, 0);
                        spawnX = pathPoints[pathIndex * 2];
                        if (shot != null) {
                            shot.stats[15] = pathPoints[pathIndex * 2];
                            shot.stats[16] = pathPoints[pathIndex * 2 + 1];
                        }
                        pathIndex++;
                        if (pathIndex >= pathLength) {
                            phaseTicks = 0;
                            return;
                        }
                        break;
                    }
                    if (phaseTicks > 16) {
                        if (carried != null) {
                            carried.destroy();
                            carried = null;
                        }
                        GameWorld.hintKind = 64;
                        returnToPreviousState();
                        return;
                    }
                }
                break;
            case 3:
                if (carried != null && MathUtil.abs(GameWorld.cameraX - (carried.posX >> 8)) >= 426) {
                    break;
                }
                if (carried != null) {
                    spawnX = carried.posX;
                    spawnY = carried.posY;
                }
                elapsedMillis -= MathUtil.frameTime;
                return;
            case 4:
                pathIndex = 0;
                elapsedMillis = 0;
                actionPhase = 1;
                fillPathPoints();
                target = createMarker();
                break;
            default:
                break;
        }
    }

    /**
     * Points march right every 30 pixels from 30 pixels inside the view's left edge, each at a
     * random height 180 to 360 pixels below the view top, clamped to the view. Example: point 2
     * sits 90 pixels in.
     */
    private void fillRandomPath() {
        if (pathLength > pathPoints.length >> 1) {
            pathPoints = null;
            pathPoints = new int[pathLength << 1];
        }
        int baseX = (GameWorld.viewRect[0] >> 8) + 30;
        int baseY = (GameWorld.viewRect[1] >> 8) + 180;
        for (int i = 0; i < pathLength; i++) {
            int x = baseX + i * 30;
            int y = baseY + MathUtil.randomRange(0, 180);
            int clampedX = GameWorld.clamp(x, GameWorld.viewRect[0] >> 8, GameWorld.viewRect[2] >> 8);
            int clampedY = GameWorld.clamp(y, GameWorld.viewRect[1] >> 8, GameWorld.viewRect[3] >> 8);
            pathPoints[i * 2] = clampedX << 8;
            pathPoints[i * 2 + 1] = clampedY << 8;
        }
    }

    /**
     * Points spread every 30 pixels (60 in mode 1) from spawnX toward the facing side, or, in mode
     * 1 with a carried entity, toward the player's side of it. Even points rise up to 60 pixels
     * and odd ones drop up to 60. x is clamped to moveBounds and y to the view. On level 2 after
     * hasSpawnedAll, points in the later half sit 30 pixels below the view top.
     */
    private void fillPathPoints() {
        if (pathLength > pathPoints.length >> 1) {
            pathPoints = null;
            pathPoints = new int[pathLength << 1];
        }
        int spacing = 30;
        boolean toLeft = isFacingLeft();
        if (spawnMode == 1) {
            spacing = 60;
            if (carried != null) {
                toLeft = carried.posX > super.posX;
            }
        }
        GameWorld.slideBannerLeft = toLeft;
        for (int i = 0; i < pathLength; i++) {
            int originPx = spawnX >> 8;
            int originPy = spawnY >> 8;
            int x = originPx + i * spacing;
            if (toLeft) {
                x = originPx - i * spacing;
            }
            int y = originPy + MathUtil.randomRange(0, 60);
            if (i % 2 == 0) {
                y = originPy - MathUtil.randomRange(0, 60);
            }
            int clampedX = GameWorld.clamp(x, moveBounds[0], moveBounds[2]);
            int clampedY = GameWorld.clamp(y, GameWorld.viewRect[1] >> 8, GameWorld.viewRect[3] >> 8);
            if (GameWorld.currentLevel == 2 && GameWorld.player.hasSpawnedAll && i > pathLength >> 1) {
                clampedY = (GameWorld.viewRect[1] >> 8) + 30;
            }
            pathPoints[i * 2] = clampedX << 8;
            pathPoints[i * 2 + 1] = clampedY << 8;
        }
    }

    /**
     * Formats elapsedMillis as seconds, then tenths and hundredths. Example: 12345 shows "12 .
     * 34". The text is drawn 60 pixels above the special's spawn point.
     */
    final void drawTimer(Graphics graphics) {
        int seconds = elapsedMillis / 1000;
        int tenths = elapsedMillis / 100 % 10;
        int hundredths = elapsedMillis / 10 % 10;
        String text = new StringBuffer().append(seconds).append(" . ").append(tenths).append(hundredths).toString();
        int screenX = GameWorld.toScreenX(spawnX);
        int screenY = GameWorld.toScreenY(spawnY);
        GameWorld.sprites[6].drawString(graphics, text, screenX, screenY - 60, 17);
    }

    /**
     * Builds a kind 18 marker entity from the parameters 18, -1, 0, 0.
     */
    private static Entity createMarker() {
        short[] params = new short[4];
        params[0] = 18;
        params[1] = -1;
        params[2] = 0;
        params[3] = 0;
        return Entity.create(18, params);
    }

    /**
     * Sets the pan speed for each held direction, 5 pixels while aiming and 10 otherwise; when
     * opposing keys are both held, the later check wins.
     */
    private void readDirectionInput() {
        int step;
        if (GameWorld.player != null && GameWorld.player.isAiming) {
            step = 5;
        } else {
            step = 10;
        }
        if (GameWorld.isKeyDown(4242)) {
            dragDx = -step;
        }
        if (GameWorld.isKeyDown(8776)) {
            dragDx = step;
        }
        if (GameWorld.isKeyDown(1038)) {
            dragDy = -step;
        }
        if (GameWorld.isKeyDown(2944)) {
            dragDy = step;
        }
    }

    /**
     * Aim mode phases: 0 pans, drifts and fires; 1 exits; 2 plays the recoil; 3 centres on the
     * target. Releasing key 1 or camera mode 8 moves phase 0 to the exit.
     */
    private void updateAimMode() {
        switch (actionPhase) {
            case 0:
                if (!GameWorld.isKeyReleased(1) && GameWorld.getCameraMode() != 8) {
                    if (GameWorld.isKeyDown(16350)) {
                        sweepTicks = 0;
                        sweepDy = 0;
                        sweepDx = 0;
                        readDirectionInput();
                    } else {
                        // With no keys held the view drifts. When sweepTicks is 0, sweepDx flips
                        // sign and sweepDy flips and scales by 1 to 3; every fourth frame the view
                        // shifts vertically by sweepDx and horizontally by sweepDy.
                        if (sweepTicks == 0) {
                            sweepDx = sweepDx <= 0 ? 1 : -1;
                            sweepDy = sweepDy <= 0 ? 1 : -1;
                            sweepDy *= MathUtil.randomRange(1, 3);
                        }
                        sweepTicks++;
                        dragDx /= 2;
                        dragDy /= 2;
                    }
                    GameWorld.cameraX += dragDx;
                    GameWorld.cameraY += dragDy;
                    if (MathUtil.frameCount % 4 == 0) {
                        GameWorld.cameraY += sweepDx;
                        GameWorld.cameraX += sweepDy;
                        if (sweepTicks > 5) {
                            sweepTicks = 0;
                        }
                    }
                    // A shot hits what lies under the crosshair at the screen centre. A kind 10
                    // entity with stats[5] 3 sets foundTarget, live kind 1 enemies take a zone hit
                    // (a point within 60 pixels of their bounds raises alertTimer), kind 19
                    // pickups break into a drop, and kind 19 types 38 and 43 advance their
                    // animation.
                    if (GameWorld.isKeyDown(16416)) {
                        actionPhase = 2;
                        GameWorld.playEffect(10);
                        crosshairX = GameWorld.cameraX + 320;
                        crosshairY = GameWorld.cameraY + 180;
                        for (int i = 0; i < GameWorld.drawCount; i++) {
                            Entity e;
                            if ((e = GameWorld.drawList[i]).kind == 10 && e.stats[5] == 3
                                    && GameWorld.isPointInRect(crosshairX << 8, crosshairY << 8, e.bounds)) {
                                foundTarget = true;
                            } else if (e.kind == 1 && !Entity.isDead(e)) {
                                int zone;
                                if ((zone = hitZone(e, crosshairX, crosshairY)) != 4) {
                                    e.onZoneHit(zone);
                                } else {
                                    int[] box = e.bounds;
                                    box[0] = e.bounds[0] - 15360;
                                    box[1] = e.bounds[1] - 15360;
                                    box[2] = e.bounds[2] + 15360;
                                    box[3] = e.bounds[3] + 15360;
                                    if (GameWorld.isPointInRect(crosshairX << 8, crosshairY << 8, box)) {
                                        Entity.alertTimer = 2;
                                    }
                                }
                            } else if (e.kind == 19) {
                                if (e.stats[0] == 24) {
                                    if (e.stats[1] == 0 && GameWorld.isPointInRect(crosshairX << 8, crosshairY << 8, e.bounds)) {
                                        e.destroy();
                                        Entity drop;
                                        if ((drop = GameWorld.spawnAt(e.posX, e.posY, 7, 11)) != null) {
                                            drop.flags = GameWorld.player.flags & 3;
                                            GameWorld.collectItem();
                                            GameWorld.startShake(10, 10, 16);
                                        }
                                    }
                                } else if ((e.stats[0] == 38 || e.stats[0] == 43 && (e.stats[1] == 6 || e.stats[1] == 9))
                                        && GameWorld.isPointInRect(crosshairX << 8, crosshairY << 8, e.bounds) && e.stats[1] % 3 == 0) {
                                    e.stats[1]++;
                                    e.sprite.setAnim(e.stats[1], 1);
                                }
                            }
                        }
                        // Phase 2 starts the recoil at -5.
                        sweepDx = -5;
                        sweepTicks = 0;
                        return;
                    }
                    break;
                }
                actionPhase = 1;
                return;
            case 1:
                exitAimMode();
                break;
            // Recoil: the view moves 5 pixels up per tick for 3 ticks, then 3 down for 3 ticks, a
            // net -6, and free aiming resumes. Key 1 leaves aim mode at once.
            case 2:
                if (GameWorld.isKeyPressed(1)) {
                    actionPhase = 1;
                    return;
                }
                sweepTicks++;
                if (sweepTicks > 3) {
                    sweepDx = 3;
                }
                if (sweepTicks > 6) {
                    actionPhase = 0;
                    return;
                }
                GameWorld.cameraY += sweepDx;
                return;
            // Centres the view on the target's aim point, 30 pixels above a pickup and 60 above
            // anything else. It moves 5 pixels per axis per tick and stops an axis within 5
            // pixels; within a distance of 7 free aiming starts unless a lock-on is running.
            case 3:
                {
                    int centerX = GameWorld.cameraX + 320 << 8;
                    int centerY = GameWorld.cameraY + 180 << 8;
                    int stepX = 5;
                    int stepY = 5;
                    if (this.target != null) {
                        int tx = this.target.posX;
                        int ty = this.target.posY;
                        int aimY;
                        if (this.target.stats[0] == 24 && this.target.stats[1] == 0) {
                            aimY = ty - 7680;
                        } else {
                            aimY = ty - 15360;
                        }
                        int dist = GameWorld.distanceBetween(centerX, centerY, tx, aimY);
                        int dx = centerX - tx >> 8;
                        int dy = centerY - aimY >> 8;
                        if (MathUtil.abs(dx) <= 5) {
                            stepX = 0;
                        } else if (dx > 0) {
                            stepX = -5;
                        }
                        if (MathUtil.abs(dy) <= 5) {
                            stepY = 0;
                        } else if (dy > 0) {
                            stepY = -5;
                        }
                        if (dist <= 7) {
                            if (attackPhase == -1) {
                                actionPhase = 0;
                            }
                            return;
                        }
                        GameWorld.cameraX += stepX;
                        GameWorld.cameraY += stepY;
                        return;
                    }
                    if (attackPhase == -1) {
                        actionPhase = 0;
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Leaves aim mode: camera mode 7 unless the mode is 8, a return to nextState, and phase -1.
     */
    final void exitAimMode() {
        if (GameWorld.getCameraMode() != 8) {
            GameWorld.setCameraMode(7);
        }
        returnToPreviousState();
        actionPhase = -1;
        isAiming = false;
    }

    /**
     * Zone of a point on an enemy, measured from the hitRect top to the footRect bottom: 0 in the
     * top 30%, 1 down to 60%, 2 below that, 4 outside. Example: on a 100-pixel rect, a point 45
     * pixels down is zone 1.
     */
    private static int hitZone(Entity e, int x, int y) {
        int px = x << 8;
        int py = y << 8;
        e.updateBox(0);
        e.updateBox(1);
        int[] rect = e.hitRect;
        rect[3] = e.footRect[3];
        int height = rect[3] - rect[1];
        int headLimit = rect[1] + height * 3 / 10;
        int bodyLimit = rect[1] + height * 6 / 10;
        int legLimit = rect[1] + height;
        if (GameWorld.isPointInRect(px, py, rect)) {
            if (py < headLimit) {
                return 0;
            }
            if (py >= headLimit && py <= bodyLimit) {
                return 1;
            }
            if (py > bodyLimit && py <= legLimit) {
                return 2;
            }
        }
        return 4;
    }

    /**
     * Lock-on attack. Phase 0 locks the target when the screen centre is within 30 (15 outside
     * state 38) and loses it beyond that; after 28 ticks locked a fire press starts phase 1. Phase
     * 1 spawns effect 61 near the view's right side. Phase 2 lowers its stats[3] by 10 per tick
     * from 300 to 100 until it ends, then explodes at the target. Phase 3 removes 1000 from
     * stats[1] of kind 11 or 22 targets.
     */
    private void updateLock() {
        switch (attackPhase) {
            case 0:
                {
                    int lockRange = 30;
                    if (super.state != 38) {
                        lockRange = 15;
                    }
                    if (lockedTarget != null) {
                        crosshairX = GameWorld.cameraX + 320;
                        crosshairY = GameWorld.cameraY + 180;
                        if (GameWorld.distanceBetween(crosshairX << 8, crosshairY << 8, lockedTarget.posX, lockedTarget.posY) > lockRange) {
                            lockedTarget = null;
                            lockTimer = 0;
                        }
                    } else if (target != null) {
                        crosshairX = GameWorld.cameraX + 320;
                        crosshairY = GameWorld.cameraY + 180;
                        if (GameWorld.distanceBetween(crosshairX << 8, crosshairY << 8, target.posX, target.posY) < lockRange) {
                            lockedTarget = target;
                            lockTimer = 0;
                        }
                    }
                    if (lockedTarget != null) {
                        lockTimer++;
                        if (lockTimer >= 28) {
                            lockTimer = 28;
                            if (GameWorld.isKeyPressed(16416)) {
                                attackPhase = 1;
                                if (lockedTarget.kind == 11) {
                                    lockedTarget.setAnim(2, 1);
                                    lockedTarget.stats[5] = 30;
                                    lockedTarget.state = 4;
                                    return;
                                }
                            }
                        }
                    }
                    break;
                }
            case 1:
                {
                    lockTimer = 0;
                    int x = 640 + Sprite.getCameraX(1) - 0 << 8;
                    int y = 295 + Sprite.getCameraY(1) - 0 << 8;
                    attackEffect = GameWorld.spawnAt(x - 40000, y, 7, 61);
                    attackPhase = 2;
                    attackEffect.stats[3] = 300;
                    return;
                }
            case 2:
                if (attackEffect.stats[3] > 100) {
                    attackEffect.stats[3] -= 10;
                }
                if (attackEffect.sprite.isFinished()) {
                    attackEffect.destroy();
                    attackEffect = null;
                    GameWorld.spawnExplosionVariant(lockedTarget.posX, lockedTarget.posY, -1, false, false, false, 55);
                    attackPhase = 3;
                    return;
                }
                break;
            case 3:
                {
                    int destroyed = 0;
                    if (lockedTarget.kind == 11) {
                        lockedTarget.stats[1] -= 1000;
                        if (lockedTarget.stats[1] < 0) {
                            lockedTarget.stats[1] = 0;
                            destroyed = 1;
                        }
                    } else if (lockedTarget.kind == 22) {
                        lockedTarget.stats[1] -= 1000;
                        if (lockedTarget.stats[1] < 0) {
                            lockedTarget.stats[1] = 0;
                            destroyed = 1;
                        }
                    }
                    // A destroyed target ends the attack and leaves aim mode or goes idle;
                    // otherwise locking starts over.
                    if (destroyed != 0) {
                        attackPhase = -1;
                        if (lockedTarget.kind == 11) {
                            lockedTarget.setAnim(9, -1);
                            lockedTarget.state = 5;
                        }
                        lockedTarget = null;
                        super.nextState = -1;
                        if (super.state == 38) {
                            exitAimMode();
                            return;
                        }
                        setActionState(1);
                        return;
                    }
                    attackPhase = 0;
                    break;
                }
            default:
                break;
        }
    }

    final boolean isTeleporting() {
        switch (super.state) {
            case 31:
            case 32:
            case 33:
                return true;
            default:
                return false;
        }
    }

    final boolean isInCutscene() {
        if (super.state != 36 && super.state != 37) {
            return false;
        }
        return true;
    }

    final boolean isDashing() {
        if (super.state == 14) {
            return true;
        }
        return false;
    }

    final boolean isFrogJumping() {
        if (super.state != 63 && super.state != 62) {
            return false;
        }
        return true;
    }

    /**
     * The scope view is state 38, or the isAiming flag used in state 18.
     */
    final boolean isInScopeView() {
        if (super.state != 38 && !isAiming) {
            return false;
        }
        return true;
    }

    /**
     * Neither shortens nor extends immunity that is already running, and zero or negative ticks do
     * nothing.
     */
    static void grantImmunity(int ticks) {
        if (GameWorld.player.immuneTicks <= 0 && ticks > 0) {
            GameWorld.player.immuneTicks = ticks;
        }
    }

    /**
     * With a target the camera centres on it first (phase 3); otherwise free aiming starts unless
     * a lock-on is in progress.
     */
    private void enterAimMode() {
        isAiming = true;
        MathUtil.triggerFeedback(4);
        GameWorld.setCameraMode(7);
        if (target == null) {
            if (attackPhase == -1) {
                actionPhase = 0;
            }
        } else {
            actionPhase = 3;
        }
        super.state = 18;
    }

    /**
     * Extends the rope by arcSpeed each tick from the hand toward the anchor, re-reading the hand
     * point and angle while the player moves. Within one step of the end the tip sits on the
     * anchor.
     */
    private void updateArc() {
        if (ropeAnchor != null && (velX != 0 || velY != 0)) {
            arcMode = ropeAnchor.stats[1];
            updateBox(2);
            originX = handRect[0];
            originY = handRect[1];
            arcAngle = MathUtil.angleBetween(ropeAnchor.posX - originX, ropeAnchor.posY - originY);
        }
        arcProgress += arcSpeed;
        int dx = arcProgress * MathUtil.cos(arcAngle);
        int dy = arcProgress * MathUtil.sin(arcAngle);
        targetX = originX + dx;
        targetY = originY + dy;
        if (arcProgress + arcSpeed >= arcLength) {
            targetX = ropeAnchor.posX;
            targetY = ropeAnchor.posY;
            arcProgress = arcLength;
        }
        // When the throw ends, the player is placed at the hand point and arcAngle turns to point
        // from the anchor to the player. Anchors with stats[1] 0, 1, 3 or 4 start the pull, where
        // stats[14] moves to the anchor's stats[2] over arcLength / 30 steps. Example: length 120,
        // from 100 to 150, gives 4 steps of 12.
        if (sprite.isFinished()) {
            super.posX = originX;
            super.posY = originY;
            targetX = ropeAnchor.posX;
            targetY = ropeAnchor.posY;
            arcProgress = arcLength;
            arcAngle = MathUtil.angleBetween(super.posX - ropeAnchor.posX, super.posY - ropeAnchor.posY);
            if (ropeAnchor != null && (ropeAnchor.stats[1] == 0 || ropeAnchor.stats[1] == 1
                    || ropeAnchor.stats[1] == 3 || ropeAnchor.stats[1] == 4)) {
                staminaTarget = ropeAnchor.stats[2];
                int steps;
                if ((steps = arcLength / 30) <= 0) {
                    steps = 1;
                }
                staminaStep = (staminaTarget - stats[14]) / steps;
                setActionState(48);
                swayAngle = MathUtil.degreesToAngle(8);
                arcRange = 0;
                if (ropeAnchor.stats[1] == 3 && ropeAnchor.stats[0] == 5) {
                    arcRange = 120;
                }
            }
        }
    }

    /**
     * Draws the rope in the throw, pull, swing and hang states, or while touch aiming. In the hang
     * states the start follows the hand on frames where the hand point is non-zero.
     */
    final void drawRope(Graphics graphics) {
        if (super.state == 47 || super.state == 48 || super.state == 51 || super.state == 53 || super.state == 58
                || super.state == 59 || GameWorld.touchInput != null && TouchInputHandler.aiming) {
            if (super.state == 53 || super.state == 58 || super.state == 59 || GameWorld.touchInput != null && TouchInputHandler.aiming) {
                updateBox(2);
                if (handRect[1] != 0 && handRect[3] != 0 && handRect[0] != 0 && handRect[2] != 0) {
                    originX = handRect[0];
                    originY = handRect[1];
                }
            }
            int x1 = GameWorld.toScreenX(originX);
            int y1 = GameWorld.toScreenY(originY);
            int x2 = GameWorld.toScreenX(targetX);
            int y2 = GameWorld.toScreenY(targetY);
            graphics.setColor(4735494);
            MathUtil.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * arcSpeed ramps by 5 per tick up to 30. arcMode 1 brings the length to minRadius, 3 reels in
     * but no shorter than arcLength minus 150, and 0 and 4 reel down to minRadius and take facing
     * from the anchor's stats[0] near the end.
     */
    private void updateSwing(int minRadius, boolean swinging, int swingRange) {
        arcSpeed += 5;
        if (arcSpeed >= 30) {
            arcSpeed = 30;
        }
        if (arcMode != 0 && arcMode != 4) {
            if (arcMode == 1) {
                if (arcProgress > minRadius) {
                    arcProgress -= arcSpeed;
                } else if (arcProgress < minRadius) {
                    arcProgress += arcSpeed;
                }
                if (MathUtil.abs(arcProgress - minRadius) <= arcSpeed) {
                    arcProgress = minRadius;
                }
            } else if (arcMode == 3) {
                arcProgress -= arcSpeed;
                if (arcProgress - arcSpeed < arcLength - 150) {
                    arcProgress = arcLength - 150;
                }
            }
        } else {
            arcProgress -= arcSpeed;
            if (arcProgress < minRadius) {
                arcProgress = minRadius;
            }
            if (arcProgress - arcSpeed < minRadius && (arcMode == 0 || arcMode == 4)) {
                if (ropeAnchor.stats[0] == 0) {
                    setFacingLeft(false);
                } else if (ropeAnchor.stats[0] == 1) {
                    setFacingLeft(true);
                }
            }
        }
        // stats[14] steps toward staminaTarget and is clamped when it arrives.
        stats[14] += staminaStep;
        if (staminaStep > 0) {
            if (stats[14] >= staminaTarget) {
                stats[14] = staminaTarget;
            }
        } else if (staminaStep < 0 && stats[14] <= staminaTarget) {
            stats[14] = staminaTarget;
        }
        // Swinging bounces arcAngle between 64 minus and plus swingRange, flipping facing at each
        // end; otherwise arcAngle settles on 64. The player hangs at the rope length from the rope
        // end along arcAngle.
        if (swinging) {
            if (arcAngle + swayAngle >= 64 + swingRange) {
                swayAngle = -MathUtil.degreesToAngle(6);
                setFacingLeft(false);
            } else if (arcAngle + swayAngle <= 64 - swingRange) {
                swayAngle = MathUtil.degreesToAngle(6);
                setFacingLeft(true);
            }
            arcAngle += swayAngle;
        } else {
            if (MathUtil.abs(arcAngle - 64) <= swayAngle) {
                arcAngle = 64;
            }
            if (arcAngle > 64) {
                arcAngle -= swayAngle;
            } else {
                arcAngle += swayAngle;
            }
        }
        int dx = arcProgress * MathUtil.cos(arcAngle);
        int dy = arcProgress * MathUtil.sin(arcAngle);
        originX = targetX + dx;
        originY = targetY + dy;
        super.posX = originX;
        super.posY = originY;
    }

    /**
     * Launch: frame 151 leaves sideways at 15 pixels per tick, while 152 and 153 also rise at 24;
     * the player then falls from the feet.
     */
    private void applyLaunch() {
        if (currentAnim() == 151) {
            velX = 3840;
            if (isFacingLeft()) {
                velX = -3840;
            }
        } else if (currentAnim() == 153 || currentAnim() == 152) {
            velX = 3840;
            if (isFacingLeft()) {
                velX = -3840;
            }
            velY = -6144;
        }
        super.posY = bounds[3];
        setActionState(29);
    }

    /**
     * Glide entry: facing left uses animation 94 and z order -6, facing right uses 91.
     */
    final void startGlide() {
        velX = 0;
        velY = 0;
        super.state = 26;
        if (isFacingLeft()) {
            setAnim(94, 1);
            super.zOrder = -6;
            return;
        }
        setAnim(91, 1);
    }

    final boolean isOnRope() {
        if (super.state != 59 && super.state != 58 && super.state != 53) {
            return false;
        }
        return true;
    }

    public final boolean isMounted() {
        if (partner != null && partner.kind == 26) {
            return true;
        }
        return false;
    }

    /**
     * False with no rounds in clip or reserve, or while the reload effect (animation 31 on sheet
     * 8) plays; the finished effect is cleared here.
     */
    private boolean canFireNow() {
        if (stats[9] <= 0 && stats[10] <= 0) {
            return false;
        }
        if (effectSprite != null && effectSprite.sheet == GameWorld.gameSprites[8] && effectSprite.anim == 31) {
            if (effectSprite.isFinished()) {
                effectSprite = null;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * A close unarmoured kind 1 target shows marker 124, and a fire press then starts the mounted
     * melee in state 49.
     */
    private boolean tryMeleeStrike() {
        if (target != null) {
            int dist = GameWorld.distanceBetweenEntities(target, this);
            if (target.kind == 1 && !target.isArmored() && target.state != 40 && dist <= 60
                    && (target.stats[11] == 100 || target.stats[11] == -1)) {
                if (placeMarker(124, super.posX, super.posY)) {
                    showMarker();
                }
                if (GameWorld.isKeyPressed(16416)) {
                    setActionState(49);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Animations 166 to 175 are the mounted shooting frames that fire and use rounds in states 41
     * and 43.
     */
    private static boolean isShootAnim(int anim) {
        if (anim >= 166 && anim <= 175) {
            return true;
        }
        return false;
    }
}
