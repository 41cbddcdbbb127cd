/**
 * Runs one controllable unit per tick. updateState advances its animations and does upkeep in a
 * fixed order: slot ammo and reload, hazard contact, target candidates, the slot swap key,
 * regeneration and terrain. It then branches on the integer state to handle input, movement on a
 * 15-pixel cell grid and attacks. applyMotion and moveWithCollision clip movement by moveLimits
 * and neighbouring cells and turn cell contacts into climbs, edge holds and slides.
 * refreshCandidates and selectTarget choose target and targetAngle, which startAttack and the shot
 * states use. In command mode (state 38 or holdActive), updateCommand and updatePursuit move
 * Game.viewX/viewY as a cursor and run a lock-on sequence; static fields are shared by all
 * instances.
 */
final class PlayerUnit extends GameObject {

    // Movement limits in pixels: left, top, right, bottom
    public static int[] moveLimits = new int[4];

    /**
     * The chosen enemy. refreshCandidates clears it once its flags carry 0x8000 or its health stat
     * is spent. startAttack, the shot checks, the dodge checks and command mode read it.
     */
    GameObject target;
    /**
     * Sets the candidates capacity when an instance is built; changing it later does not resize
     * arrays that already exist.
     */
    public static int maxTargets     = 8;
    /**
     * Static count of filled candidates entries, shared by every instance; refreshCandidates
     * zeroes it and refills it each tick it runs.
     */
    public static int candidateCount = 0;
    /**
     * Fixed capacity: once it is full, refreshCandidates drops any further valid enemies, in
     * Game.enemies order.
     */
    GameObject[] candidates          = new GameObject[PlayerUnit.maxTargets];

    /**
     * Advanced each tick with the same scaled dt as the other animations; nothing else in this
     * class reads it.
     */
    Animation actionGauge;

    /**
     * Gates startShot, startAttack and queueState. resetMovement and state 0 set it back to true.
     */
    boolean actionsEnabled = true;
    /**
     * Read only when state 8 ends into a walk: when set, the walk goes through setState(2) instead
     * of setting anim 1 directly.
     */
    boolean blockActive = false;
    /**
     * State 0 sets it back to true.
     */
    boolean moveEnabled = true;

    /**
     * 0 means no step; 1 makes moveWithCollision check the cell above and 2 the cell below.
     * chooseTurnDirection sets it, and updateState zeroes it every tick outside states 2, 41 and
     * 43.
     */
    int stepDirection = 0;
    /**
     * Row index into slotTable, 7 ints per row; -1 means no slot. With -1, refillSlot does nothing
     * and the walk animation 3 is replaced by 69.
     */
    int activeSlot = -1;
    /**
     * Stays -1 until the first mode-0 switchSlot copies the active slot into it; mode-1 swaps do
     * nothing until then.
     */
    int savedSlot  = -1;
    /**
     * Direction code for cell steps and edge holds: 1 moves up (negative Y), 2 left, 3 down, 4
     * right, 0 none, as the step speeds and tryStepToCell show.
     */
    public int movementMode = 0;
    /**
     * Read by states 23 and 24: 1 selects anim 45 and suppresses the forward drift of state 24.
     */
    public int recalledSlot = 0;
    /**
     * A dodge into state 10 needs it below zero. Walking resets values of zero or more to 0, and
     * state 10 adds one each tick it keeps moving.
     */
    public int jumpCooldown = 0;
    public boolean awaitingLand = false;
    public boolean respawnPending= false;
    public int pathSteps  = 0;
    public int pathProgress= 0;
    /**
     * Counts down once per tick and is clamped at 0. takeHit ignores every hit while it is above
     * zero.
     */
    public int hitCooldown = 0;

    /**
     * Flat table of 7 ints per slot. Offset 0 is the capacity loaded into stats[9], 2 the reload
     * delay copied to stats[13], 3 both the animation speed and the stats[9] cost of each attack,
     * and 4 the amount loaded into stats[10] and added by tryBoostSlot.
     */
    static int[] slotTable;

    /**
     * angleToTarget writes this pair and distanceIfReachable reads it back; because it is static,
     * the last call by any instance wins.
     */
    static int targetOffsetX = 0;
    static int targetOffsetY = 0;

    /**
     * Angle toward target, set by selectTarget or, with no target, by startAttack to 0 or 180
     * degrees depending on facing.
     */
    int targetAngle;
    /**
     * Direction passed to Game.spawnHitbox; copied from targetAngle when an attack starts, and
     * recomputed each tick in state 72.
     */
    int attackAngle;

    /**
     * Indexed by (directionOf(targetAngle)+15)/30, so each entry covers 30 degrees; for example
     * 100 gives 115/30 = 3 and anim 38. The first and last entries match, so 0 and 360 pick the
     * same animation.
     */
    public static final int[] normalAttackAnims  = {9,10,38,39,38,10,9,11,36,37,36,11,9};
    /**
     * Used in place of normalAttackAnims when pendingAction is 4 (attacks from the crouched
     * states); it is indexed the same way.
     */
    public static final int[] specialAttackAnims = {12,12,16,17,16,12,12,13,14,15,14,13,12};

    /**
     * Entries 64, 65 and 66 are also the animations the shared movement block leaves running when
     * input is released.
     */
    public static final int[] shotAnims = {
        65, 66, 66, 65, 64, 64, 65
    };

    /**
     * Static, set true when an attack starts on a target and reset to false if that target is not
     * facing this unit.
     */
    static boolean blockReady   = true;
    /**
     * Static countdown checked by regenerate; takeHit resets it to 30.
     */
    static int     regenDelay   = 0;
    /**
     * Static; the default branch of takeHit sets it, together with counterWindow = 6, only while
     * it is still false.
     */
    static boolean blockStrikeReady = false;
    static int     counterWindow    = 0;

    /**
     * Step of updateCommand. 0 scrolls the view, 1 cancels, 2 replays a short view shake after
     * firing, 3 steers the view onto the target and 4 scrolls while running updatePursuit.
     * cancelCommand sets -1.
     */
    int commandStep;
    public int dropDelay   = 0;
    /**
     * While set, inCommandMode is true in every state. enterHold sets it and cancelCommand clears
     * it.
     */
    public boolean holdActive = false;
    /**
     * -1 when idle; 0 to 3 are the phases stepped by updatePursuit.
     */
    public int pursuitState = -1;
    /**
     * Spawned in pursuit phase 1 and destroyed in phase 2 or 3. While it exists, state 38 ignores
     * aim input.
     */
    GameObject lockMarker;
    /**
     * Pixels added to Game.viewX each tick in command mode. readAimInput sets ±6, and without
     * input it halves each tick, so 6 decays 3, 1, 0.
     */
    public int velocityX = 0;
    public int velocityY = 0;
    /**
     * Drives the idle view jitter: at 0 new alternating signs are drawn, it counts up each idle
     * tick, and it wraps after 5 on the every-fourth-frame step.
     */
    public int wobbleTimer = 0;
    public int wobbleY = 0;
    public int wobbleX = 0;
    /**
     * Cursor in pixels, computed as view origin plus (88, 102) and then moved up 30; firing and
     * the lock-on use it.
     */
    public int cursorX = 0;
    public int cursorY = 0;
    /**
     * Static lock-on object for updatePursuit, shared across instances; set from target in step 3
     * or phase 0.
     */
    public static GameObject lockTarget = null;
    /**
     * Ticks spent near lockTarget, capped at 10; a trigger press only counts once it reaches 10.
     */
    public static int lockCounter = 0;

    /**
     * Restores the full movement area and records the current position in stats[6]/[7], the cell
     * target that state 16 snaps to after stats[8] reaches 10.
     */
    public final void resetMovement() {
        moveLimits[0] = 0;
        moveLimits[1] = 0;
        moveLimits[2] = Game.presets[2];
        moveLimits[3] = Game.presets[3];
        stats[5]  = 0;
        stats[6]  = posX;
        stats[7]  = posY;
        stats[8]  = 0;
        actionsEnabled = true;
    }

    /**
     * Loads the capacity (offset 0) into stats[9] and the offset-4 value into stats[10]; for
     * example slot 2 reads slotTable[14] and slotTable[18].
     */
    private void refillSlot() {
        if (activeSlot == -1) return;
        stats[9]  = slotTable[activeSlot * 7 + 0];
        stats[10] = slotTable[activeSlot * 7 + 4];
        Game.redraw = true;
    }

    /**
     * Tests a held mask rather than a fresh press, so keeping it held chains attacks in state 3
     * for as long as stats[9] stays positive.
     */
    private static boolean isAttackPressed() {
        if (Game.isHeld(16416)) return true;
        return false;
    }

    /**
     * One tick. allowWait lets canStep hold the unit back before upkeep. The paths that finish
     * with break done reach updateHitbox at the end; the early returns inside states skip it.
     */
    public final void updateState(boolean allowWait) {
        preUpdate();
        int dt = MathUtil.tickSize;
        // Integer division: a tick of 16 with divisor 3 becomes 5, so slow motion can round small
        // ticks down to 0.
        if (Game.slowMotion) dt /= Game.slowDivisor;

        // Animations advance before the cutscene and canStep checks, so they keep playing even on
        // ticks whose logic is skipped.
        if (anim != null) anim.update(dt);
        if (reloadEffect != null) reloadEffect.update(dt);
        if (auxAnim != null) auxAnim.update(dt);
        if (actionGauge != null) actionGauge.update(dt);

        // During a playing cutscene only command mode carries on; outside it the tick ends here,
        // without updateHitbox.
        if (Game.cutscene != null && Game.cutscene.isPlaying() && !inCommandMode()) return;
        // While moveEnabled is false, input mask 16350 is cleared every tick.
        if (!moveEnabled) Game.clearInput(16350);

        // Decrement first, then clamp, so the value settles at 0 instead of going negative.
        hitCooldown--;
        if (hitCooldown <= 0) hitCooldown = 0;

        // The brain is released once it reports itself inactive after its own update.
        if (brain != null) {
            brain.update();
            if (!brain.active) brain = null;
        }
        if (allowWait && !canStep()) return;
        // stats[5] is only ever cleared here and in resetMovement.
        if (stats[5] != 0) stats[5] = 0;

        // Upkeep runs before the state switch, so any attack started this tick sees a freshly
        // chosen target and targetAngle, and a spent stats[9] has already moved the unit into
        // state 17.
        updateSlotTimers();
        checkHazardHits();
        refreshCandidates();
        checkSlotSwapKey();
        regenerate();
        refreshTerrain();

        // States 2, 41 and 43 keep a chosen step direction across ticks; every other state loses
        // it.
        if (state != 2 && state != 41 && state != 43) stepDirection = 0;

        // A riding object of type 5 carries the unit by its own moveX/moveY before any state logic
        // moves it.
        if (riding != null && riding.type == 5) {
            posX += riding.moveX; posY += riding.moveY;
        }

        // "break done" skips the shared free-movement handling below the switch
        done: {
            // Cases that end with a plain break fall into the shared walking block after the
            // switch. These are state 2, and state 1 whenever attack is not held; break done skips
            // that block.
            switch (state) {
                // Initial state: Game.modeFlag 0 starts without a slot, and any other value starts
                // in slot 2. Then slot values are loaded and the unit goes idle.
                case 0: resetMovement();
                    if (Game.modeFlag == 0) activeSlot = -1; else activeSlot = 2;
                    refillSlot(); state = 1; setAnim(0,-1); moveEnabled = true; actionsEnabled = true; break done;
                // 12800 is the standing height also used by startAttack and the shared block; the
                // crouched states use 5120.
                case 1: bodyHeight = 12800;
                    // Anim 7 is a one-cell step. 3840 is 15 pixels (one cell) in 8.8 units, split
                    // by stepDivisor into the per-tick speed in the movementMode direction.
                    if (currentAnim() == 7) {
                        switch(movementMode) {
                            case 1: moveY = -(3840/stepDivisor()); break;
                            case 2: moveX = -(3840/stepDivisor()); break;
                            case 3: moveY = (3840/stepDivisor()); break;
                            case 4: moveX = (3840/stepDivisor()); break;
                            default: break;
                        }
                        posY += moveY;
                        // The step ends with the animation, clearing both speeds and movementMode.
                        if (anim.isFinished()) { setAnim(0,-1); movementMode = 0; moveY = 0; moveX = 0; }
                        else applyMotion();
                    }
                    // Anims 62 and 60 lock out input in the idle state.
                    if (currentAnim() != 62 && currentAnim() != 60) {
                        if (Game.isHeld(16350) && currentAnim() != 7) {
                            refreshSurround();
                            int nextAnim = 3;
                            // Bit 0 of flags marks facing left: pressing toward the back while a
                            // target exists and jumpCooldown is negative starts a dodge instead of
                            // a turn.
                            int left = (flags & 1) != 0 ? 1 : 0;
                            // Input is only acted on when the centre cell, neighbors[8], is
                            // walkable.
                            if (GameObject.isWalkable(neighbors[8])) {
                                if (Game.isHeld(4112)) {
                                    if (target != null && jumpCooldown < 0 && left == 0) { nextAnim = 2; state = 10; jumpCooldown = 0; }
                                    else { if (jumpCooldown >= 0) jumpCooldown = 0; faceDirection(true); }
                                }
                                if (Game.isHeld(8256)) {
                                    if (target != null && jumpCooldown < 0 && left != 0) { nextAnim = 2; state = 10; jumpCooldown = 0; }
                                    else { if (jumpCooldown >= 0) jumpCooldown = 0; faceDirection(false); }
                                }
                                if (Game.isHeld(130))  { if (jumpCooldown >= 0) jumpCooldown = 0; faceDirection(true); }
                                if (Game.isHeld(520))  { if (jumpCooldown >= 0) jumpCooldown = 0; faceDirection(false); }
                                // Any accepted direction moves into state 2 with anim 3, or anim 2
                                // when a dodge was chosen (which also set state 10 and is then
                                // overwritten to 2 here).
                                setAnim(nextAnim, -1); state = 2;
                            }
                        }
                        // With attack not held, a 262144 press fires only with a target within 120
                        // and stats[11] above zero; both paths break into the shared block.
                        if (!isAttackPressed()) {
                            if (Game.wasPressed(262144)) {
                                if (target != null && isWithinRange(target) && stats[11] > 0) startShot();
                                break;
                            }
                            if (Game.wasPressed(1)) queueState(1);
                            break;
                        }
                        // pendingAction becomes 1, so the unit returns to idle once the attack
                        // ends.
                        moveX = 0; moveY = 0; startAttack(1);
                    }
                    break done;
                // Walking is handled entirely by the shared block after the switch.
                case 2: break;
                // Attack state. If something has already switched the animation to 0 or 5, the
                // state follows it and the tick ends without updateHitbox.
                case 3: {
                    if (currentAnim() == 0) { state = 1; return; }
                    if (currentAnim() == 5) { state = 4; return; }
                    if (anim.isFinished()) {
                        // When the animation ends, holding attack with stats[9] left chains
                        // another attack (pendingAction unchanged). Otherwise the state saved in
                        // pendingAction is restored.
                        if (isAttackPressed() && stats[9] > 0) { startAttack(3); }
                        else if (!Game.isHeld(16350)) returnToPreviousState();
                        else returnToPreviousState();
                        break done;
                    }
                    // All four frameSet values zero mean the current frame has no hit point.
                    if (frameSet[1] == 0 && frameSet[3] == 0 && frameSet[0] == 0 && frameSet[2] == 0) break done;
                    // The hitbox starts at the frame point and travels along attackAngle, carrying
                    // stunTimer.
                    Game.spawnHitbox(0, attackAngle, frameSet[0], frameSet[1], stunTimer, posX, posY, 0);
                    break done;
                }
                // Crouched state. A centre cell of kind 1 forces a step up into the upright state.
                case 4: {
                    refreshSurround();
                    if (neighbors[8] == 1) { setAnim(7, 1); state = 1; movementMode = 1; return; }
                    bodyHeight = 5120;
                    if (currentAnim() == 4 || currentAnim() == 5) { moveX = 0; moveY = 0; }
                    // Anims 4 and 59 lead into the crouched loop anim 5 once they finish.
                    if ((currentAnim() == 4 || currentAnim() == 59) && anim.isFinished()) setAnim(5, -1);

                    if (Game.isHeld(16350) && currentAnim() != 4 && currentAnim() != 24 && GameObject.isWalkable(neighbors[8])) {
                        // Cell coordinates: posX 23040 is 90 pixels, which is cell 6.
                        int tx = ((posX >> 8)) / 15, ty = ((posY >> 8)) / 15;
                        // Cell kinds 4 to 7 mark an exit up, down, left and right, and each pairs
                        // with the cell in that direction. A walkable exit cell starts a step with
                        // the matching movementMode; otherwise the unit stays crouched.
                        if (Game.isHeld(1038) && neighbors[8] == 4) {
                            if (GameObject.isWalkable(Game.tileValue(tx, ty-1))) { setAnim(7,1); state = 1; movementMode = 1; return; }
                            else { setAnim(5,-1); state = 4; return; }
                        }
                        if (Game.isHeld(2944) && neighbors[8] == 5) {
                            if (GameObject.isWalkable(Game.tileValue(tx, ty+1))) { setAnim(7,1); state = 1; movementMode = 3; return; }
                            else { setAnim(5,-1); state = 4; return; }
                        }
                        if (Game.isHeld(4242)) {
                            faceDirection(true);
                            if (neighbors[8] == 6) { if (GameObject.isWalkable(Game.tileValue(tx-1,ty))) { setAnim(7,1); state = 1; movementMode = 2; return; } else { setAnim(5,-1); state = 4; return; } }
                        }
                        if (Game.isHeld(8776)) {
                            faceDirection(false);
                            if (neighbors[8] == 7) { if (GameObject.isWalkable(Game.tileValue(tx+1,ty))) { setAnim(7,1); state = 1; movementMode = 4; return; } else { setAnim(5,-1); state = 4; return; } }
                        }
                        // A held direction that did not lead out of the cell starts crawling
                        // (state 5, anim 6).
                        setAnim(6,-1); state = 5;
                    }
                    // Attacks and queued states from here return to 4, so the unit is still
                    // crouched when they end.
                    if (isAttackPressed()) { moveX = 0; moveY = 0; startAttack(4); }
                    else if (Game.wasPressed(1)) queueState(4);
                    else if (Game.wasPressed(262144)) { if (target != null && isWithinRange(target) && stats[11] > 0) startShot(); }
                    break done;
                }
                // Crawl. Vertical speed is 768 and horizontal 1024 per tick, set only while the
                // centre cell is walkable.
                case 5: {
                    bodyHeight = 5120;
                    if (Game.isHeld(16350)) {
                        refreshSurround();
                        if (GameObject.isWalkable(neighbors[8])) {
                            moveX = 0; moveY = 0;
                            int tx = (posX >> 8)/15, ty = (posY >> 8)/15;
                            if (Game.isHeld(1038)) {
                                if (neighbors[8] == 4) { if (GameObject.isWalkable(Game.tileValue(tx,ty-1))) { setAnim(7,1); state = 1; movementMode = 1; return; } else { setAnim(5,-1); state = 4; return; } }
                                else if (neighbors[8] != 5) moveY = -768;
                            }
                            if (Game.isHeld(2944)) {
                                if (neighbors[8] == 5) { if (GameObject.isWalkable(Game.tileValue(tx,ty+1))) { setAnim(7,1); state = 1; movementMode = 3; return; } else { setAnim(5,-1); state = 4; return; } }
                                else if (neighbors[8] != 4) moveY = 768;
                            }
                            if (Game.isHeld(4242)) {
                                faceDirection(true);
                                if (neighbors[8] == 6) { if (GameObject.isWalkable(Game.tileValue(tx-1,ty))) { setAnim(7,1); state = 1; movementMode = 2; return; } else { setAnim(5,-1); state = 4; return; } }
                                else if (neighbors[8] == 7) { moveX = 0; moveY = 0; setAnim(0x1A,1); state = 13; return; }
                                else moveX = -1024;
                            }
                            if (Game.isHeld(8776)) {
                                faceDirection(false);
                                if (neighbors[8] == 7) { if (GameObject.isWalkable(Game.tileValue(tx+1,ty))) { setAnim(7,1); state = 1; movementMode = 4; return; } else { setAnim(5,-1); state = 4; return; } }
                                else if (neighbors[8] == 6) { moveX = 0; moveY = 0; setAnim(0x1A,1); state = 13; return; }
                                else moveX = 1024;
                            }
                            setAnim(6,-1);
                            applyMotion();
                        }
                        // Reaching a kind-1 cell stands the unit up.
                        if (neighbors[8] == 1) { setAnim(7,1); state = 1; return; }
                    } else { moveX = 0; moveY = 0; setAnim(5,-1); state = 4; }
                    if (isAttackPressed()) { moveX = 0; moveY = 0; startAttack(4); }
                    else if (Game.wasPressed(1)) queueState(4);
                    break done;
                }
                // Holding at a cell edge. It continues only while the input matching movementMode
                // is held; releasing it moves to state 7.
                case 6: {
                    if ((movementMode == 3 && Game.isHeld(2944)) || (movementMode==1&&Game.isHeld(1038)) ||
                        (movementMode==2&&Game.isHeld(4242)) || (movementMode==4&&Game.isHeld(8776))) {
                        if (anim.isFinished()) {
                            if (stats[3] != -1) {
                                // Maps the bit index in stats[4] to a combined input mask: 2 gives
                                // 4 and 1028, 8 gives 256 and 2304, 4 gives 16 and 4112, 6 gives
                                // 64 and 8256. Other indices use the single bit.
                                int b = 1 << stats[4];
                                if (b==4) b=1028; else if (b==256) b=2304; else if (b==16) b=4112; else if (b==64) b=8256;
                                // stats[3] -1 means no follow-up animation; moveWithCollision sets
                                // -1 when it enters state 6.
                                if (Game.isHeld(b)) { setAnim(stats[3],1); Game.playSound(13); state = 12; return; }
                            } else if ((movementMode == 2 && Game.isHeld(4242)) || (movementMode == 4 && Game.isHeld(8776))) {
                                setAnim(7,1); state = 1;
                            } else setAnim(0x1A,1);
                        }
                        refreshSurround();
                        // Left-exit cells (6) test zone 12 and right-exit cells (7) zone 11; other
                        // cells pass -1.
                        int hitZone = -1;
                        switch (neighbors[8]) { case 6: hitZone=12; break; case 7: hitZone=11; break; default: break; }
                        if (getHitZone(hitZone, posX, posY)) startHitbox();
                    } else { setAnim(0x1A,-1); state = 7; }
                    if (isAttackPressed()) { moveX = 0; moveY = 0; startAttack(7); }
                    else if (Game.wasPressed(1)) queueState(7);
                    break done;
                }

                // Released edge hold. It re-checks the hit zone and the stats[3] follow-up every
                // tick, and a direction matching movementMode resumes stepping.
                case 7: {
                    int hitZone = -1;
                    switch (neighbors[8]) { case 6: hitZone=12; break; case 7: hitZone=11; break; default: break; }
                    if (getHitZone(hitZone, posX, posY)) startHitbox();
                    if (stats[3] != -1) {
                        int b = 1 << stats[4];
                        if (b==4) b=1028; else if (b==256) b=2304; else if (b==16) b=4112; else if (b==64) b=8256;
                        if (Game.isHeld(b)) { setAnim(stats[3],1); Game.playSound(13); state = 12; return; }
                    }
                    if (Game.isHeld(16350)) {
                        if ((movementMode==3&&Game.isHeld(2944))||(movementMode==1&&Game.isHeld(1038))||
                            (movementMode==2&&Game.isHeld(4242))||(movementMode==4&&Game.isHeld(8776))) {
                            setAnim(7,1); state = 1;
                        } else { setAnim(6,-1); state = 5; return; }
                    } else setAnim(0x1A,-1);
                    if (isAttackPressed()) { moveX = 0; moveY = 0; startAttack(7); }
                    else if (Game.wasPressed(1)) queueState(7);
                    break done;
                }

                // Cell transition; sound 11 plays on frame 3. When it ends, the unit is placed at
                // standing or crouched height depending on the cell it arrives in.
                case 8:
                    if (anim.frameIndex == 3) Game.playSound(11);
                    if (anim.isFinished()) {
                        Game.menuState = 8;
                        // Anim 24 shifts the unit 15616 units, 61 pixels, toward its facing.
                        if (currentAnim() == 24) { if ((flags & 1) != 0) posX -= 15616; else posX += 15616; }
                        refreshSurround();
                        if (!isCrouched()) {
                            if (Game.isHeld(16350)) {
                                // Modes 2 and 4 keep walking while the same side is held; any
                                // other mode breaks out with state 8 unchanged, so the check
                                // repeats next tick.
                                switch (movementMode) {
                                    case 2:
                                        if (Game.isHeld(4112)) { if (blockActive) { setState(2); return; } setAnim(1,-1); state=2; return; }
                                        setAnim(0,-1); state=1; return;
                                    case 4:
                                        if (Game.isHeld(8256)) { if (blockActive) { setState(2); return; } setAnim(1,-1); state=2; return; }
                                        setAnim(0,-1); state=1; return;
                                    default:
                                        break done;
                                }
                            }
                            setAnim(0,-1); state=1; return;
                        }
                        setAnim(5,-1); state=4;
                    }
                    break done;

                // Hit recoil set by takeHit. Motion continues until anim 0x15 ends, then the cell
                // type decides between crouch and stand.
                case 9: if (anim.isFinished()) { moveX=0; moveY=0; refreshSurround();
                    if (isCrouched()) { setAnim(5,-1); state=4; } else { setAnim(0,-1); state=1; } }
                    else applyMotion(); break done;

                // Dodge. It keeps moving only while the mask is held and jumpCooldown is below
                // zero, then returns to idle.
                case 10:
                    if (Game.isHeld(12368)) {
                        if (jumpCooldown < 0) { if (Game.isHeld(4112)) moveX=-1024; else if (Game.isHeld(8256)) moveX=1024; setAnim(2,-1); applyMotion(); }
                        else { moveX=0; moveY=0; setAnim(0,-1); state=1; }
                        jumpCooldown++;
                    } else { moveX=0; moveY=0; setAnim(0,-1); state=1; }
                    break done;

                // Anim 55 slides 1280 per tick toward the facing side; when any anim in this state
                // ends, the unit settles into crouch or stand.
                case 12: if (currentAnim()==55 && !anim.isFinished()) { moveX=1280; if((flags&1)!=0) moveX=-1280; applyMotion(); }
                    if (anim.isFinished()) { moveX=0; moveY=0; refreshSurround();
                        if (isCrouched()) { setAnim(5,-1); state=4; }
                        else { setAnim(0,-1); state=1; } }
                    break done;

                // Turn at a cell edge. When the turn anim ends, tryEnterSpecialCell may start a
                // cell step (state 8), otherwise the turn replays.
                case 13:
                    if (Game.isHeld(16350)) {
                        if (anim.isFinished()) { if (tryEnterSpecialCell()) { state = 8; return; } else setAnim(0x1A,1); }
                    } else { if(!Game.wasPressed(32)&&!Game.wasPressed(64)&&!Game.isHeld(16350)){setAnim(5,-1);state=4;} }
                    break done;

                // Set up by slideToCell. stats[8] counts 10 ticks, then the unit is placed exactly
                // on the cell centre stored in stats[6]/[7] and settles.
                case 16:
                    setAnim(6,-1); stats[8]++;
                    if (stats[8] >= 10) { refreshSurround(); posX=stats[6]; posY=stats[7]; moveX=0; moveY=0;
                        if (isCrouched()) { if (Game.isHeld(16350)){setAnim(6,-1);state=5;}else{setAnim(5,-1);state=4;} }
                        else { setAnim(0,-1); state=1; } stats[8]=0; }
                    break done;

                // Reload wait of stats[13] ticks. Example with capacity 10 and stats[9] 3: reserve
                // 5 fits into the 7 missing, giving 8 and 0; reserve 20 gives 10 and 13. A reserve
                // of -1 fills fully and stays -1.
                case 17: stats[13]--;
                    if (stats[13] < 0) {
                        if (stats[10] <= slotTable[activeSlot*7+0]-stats[9] && stats[10] != -1) { stats[9]+=stats[10]; stats[10]=0; }
                        else { if(stats[10]!=-1) stats[10]-=slotTable[activeSlot*7+0]-stats[9]; stats[9]=slotTable[activeSlot*7+0]; }
                        Game.redraw=true; returnToPreviousState(); reloadEffect=null;
                    } break done;

                // Hold state entered by enterHold; updateCommand runs only while holdActive is
                // set.
                case 18: if (holdActive) { updateCommand(); } break done;

                // Death: all motion is zeroed and the stage ends when the animation finishes;
                // setState refuses to leave this state.
                case 19: moveX=0;moveY=0;extraX=0;extraY=0; if(anim.isFinished()) Game.endStage(); break done;

                // Grab started by startAttack; sound 31 plays on frame 3 of Game.player's anim 18.
                case 20: if (Game.player.anim.animId==18 && Game.player.anim.frameIndex==3) { Game.playSound(31); Game.stopMusic(); } if (anim.isFinished()||currentAnim()==0){ state=1; setAnim(0,-1); } break done;

                // recalledSlot 1 goes straight to anim 45. Values 2 and 4 wait for anim 42 to
                // finish; other values move on at once with anim 44.
                case 23: if(recalledSlot==1){state=24;setAnim(45,1);break done;} if(recalledSlot!=2&&recalledSlot!=4){refreshTerrain();state=24;setAnim(44,1);} else if(currentAnim()==42&&anim.isFinished()){refreshTerrain();state=24;setAnim(44,1);} break done;

                // When the animation ends, the unit lands in state 12 (anim 0x37) if the centre
                // cell is walkable, or falls in state 29 otherwise.
                case 24: if(recalledSlot!=1){if((flags&1)!=0)moveX=-2560;else moveX=2560;} if(anim.isFinished()){refreshSurround();if(GameObject.isWalkable(neighbors[8])){moveX=0;moveY=0;setAnim(0x37,1);state=12;}else{state=29;setAnim(0x34,-1);}} break done;

                // Landing. Game.setMode(1) is called on every tick of this state, not only at its
                // end.
                case 25: if(anim.isFinished()){Game.menuState=16;refreshSurround();if(isCrouched()){setAnim(5,-1);state=4;}else{Game.playSound(13);setAnim(0x37,1);state=12;}} Game.setMode(1); break done;

                // States 26, 27 and 28 chain one after another; state 27 lasts a single tick.
                case 26: if(anim.isFinished()){state=27;int ma=0x2F;if(currentAnim()==0x35)ma=0x36;setAnim(ma,-1);} break done;
                case 27: state=28;setAnim(0x31,1); break done;
                // At the end, the unit moves 16 pixels (4096) forward. If that cell is not
                // walkable, it snaps to the centre of the cell below or above; cty 4 below gives
                // ((5*15)+7)<<8 = 20992, since + binds tighter than <<.
                case 28: if(powerLevel()==2)stunTimer=20; if(anim.isFinished()){Game.menuState=32;if(isFacingLeft())posX-=4096;else posX+=4096;int ctx=(posX>>8)/15,cty=(posY>>8)/15;if(!GameObject.isWalkable(Game.tileValue(ctx,cty))){if(GameObject.isWalkable(Game.tileValue(ctx,cty+1)))posY=(cty+1)*15+7<<8;else if(GameObject.isWalkable(Game.tileValue(ctx,cty-1)))posY=(cty-1)*15+7<<8;}state=1;setAnim(0,-1);} break done;
                // Fall. extraY 512 is applied each tick until the centre cell is walkable, then
                // the unit lands through state 25.
                case 29: extraY=512;refreshSurround();if(GameObject.isWalkable(neighbors[8])){moveX=0;moveY=0;extraX=0;extraY=0;Game.playSound(12);state=25;setAnim(0x2E,1);Game.setMode(1);} break done;
                // Drops one cell down and forward (3840 on each axis), then falls.
                case 30: if(anim.isFinished()){posY+=3840;if(isFacingLeft())posX-=3840;else posX+=3840;state=29;setAnim(0x34,-1);} break done;
                // States 34 and 35 form their own standing and moving pair at 1792 horizontal and
                // 1536 vertical, and queue 34 as the return state.
                case 34: moveX=0; if(Game.isHeld(16350)){state=35;setAnim(3,-1);} if(isAttackPressed()){moveX=0;moveY=0;startAttack(34);} else if(Game.wasPressed(1)) queueState(34); break done;
                case 35: if(Game.isHeld(16350)){moveX=0;moveY=0;if(Game.isHeld(4112)){moveX=-1792;faceDirection(true);}else if(Game.isHeld(8256)){moveX=1792;faceDirection(false);}else if(Game.isHeld(1028))moveY=-1536;else if(Game.isHeld(2304))moveY=1536;setAnim(3,-1);}else{moveX=0;moveY=0;state=34;setAnim(0,-1);} if(isAttackPressed()){moveX=0;moveY=0;startAttack(34);} else if(Game.wasPressed(1)) queueState(34); break done;

                // The view scrolls by velocity. A 16416 press calls queueState(38), which enters
                // the hold through enterHold because 0x26 equals 38.
                case 38: if(Game.isHeld(16350)&&!Game.locked&&(Game.cutscene==null||Game.cutscene!=null&&!Game.cutscene.isPlaying())&&Game.getMode()!=8&&lockMarker==null) readAimInput(); else { velocityX/=2;velocityY/=2; } Game.viewX+=velocityX; Game.viewY+=velocityY; if(!Game.locked&&(Game.cutscene==null||Game.cutscene!=null&&!Game.cutscene.isPlaying())&&Game.getMode()!=8&&Game.wasPressed(16416)&&pursuitState==-1&&!AttackOrder.skipLaunch) queueState(38); if(pursuitState!=-1) updatePursuit(); break done;

                // Shot states set by setState(0x27/0x28). Each frame with a hit point plays sound
                // 8 and fires at the target, or at a point 88 pixels ahead when no target exists.
                case 39: case 40: {
                    if(anim.isFinished()){ if(isCrouched())setState(4);else setState(1); Game.redraw=true; break done; }
                    updateBox(2);
                    if(frameSet[1]==0&&frameSet[3]==0&&frameSet[0]==0&&frameSet[2]==0) break done;
                    Game.playSound(8);
                    if(target!=null){ spawnProjectile(8,target.posX,target.posY); break done; }
                    int off=88;if(isFacingLeft())off=-88;spawnProjectile(8,posX+(off<<8),posY);
                    break done;
                }

                // When the animation ends the unit goes idle with a 32-tick hit cooldown.
                case 50: if(anim.isFinished()){moveX=0;moveY=0;setState(1);setHitCooldown(32);} applyMotion(); break done;
                // Waits for anim 67 to end; any other animation leaves the state at once.
                case 71: moveY=0;moveX=0;if(!anim.isFinished()&&currentAnim()==67)break done;setState(1);break done;

                // Steers the grabbed object's aim point stats[18]/[19] by 3328 per tick, after
                // shifting it by Game.lockX. It is clamped to Game.bounds with a 30-pixel (7680)
                // top margin, and the grabbed object follows this unit's position.
                case 72: {
                    grabbed.stats[18]+=Game.lockX<<8;
                    if(Game.isHeld(16350)){
                        int dx=grabbed.stats[18],dy=grabbed.stats[19];
                        if(Game.isHeld(8776))dx+=3328;
                        if(Game.isHeld(4242))dx-=3328;
                        if(Game.isHeld(1038))dy-=3328;
                        if(Game.isHeld(2944))dy+=3328;
                        int cx=Game.clamp(dx,Game.bounds[0],Game.bounds[2]),cy=Game.clamp(dy,Game.bounds[1]+7680,Game.bounds[3]);
                        grabbed.stats[18]=cx;grabbed.stats[19]=cy;
                        grabbed.posX=posX;grabbed.posY=posY;
                    }
                    // Here attackAngle is the angle from the frame point toward the aimed point 30
                    // pixels above stats[19].
                    if(grabbed.anim.animId>=5){grabbed.updateBox(2);if(grabbed.frameSet!=null&&grabbed.frameSet[0]!=0&&grabbed.frameSet[1]!=0){attackAngle=MathUtil.angle(grabbed.stats[18]-grabbed.frameSet[0],grabbed.stats[19]-grabbed.frameSet[1]-7680);Game.spawnHitbox(0,attackAngle,grabbed.frameSet[0],grabbed.frameSet[1],stunTimer,grabbed.posX,grabbed.posY,0);}}
                    // Anim 10 is kept when the aim point falls inside the hurt box or within 5
                    // pixels (1280) of the left bound. Otherwise anims 5 and 6 are chosen beyond
                    // 120 pixels (30720) and 7 and 8 nearer, each split by whether the aim is
                    // below the box's vertical midpoint.
                    int newDir=10;grabbed.updateBox(1);
                    if(grabbed.hurtBox!=null&&!Game.overlapsBox(grabbed.stats[18],grabbed.stats[19]-7680,grabbed.hurtBox[0],grabbed.hurtBox[1],grabbed.hurtBox[2],grabbed.hurtBox[3]-5120)&&grabbed.stats[18]>Game.bounds[0]+1280){if(grabbed.stats[18]>Game.bounds[0]+30720){if(grabbed.stats[19]-7680>grabbed.hurtBox[1]+grabbed.hurtBox[3]>>1)newDir=5;else newDir=6;}else{if(grabbed.stats[19]-7680>grabbed.hurtBox[1]+grabbed.hurtBox[3]>>1)newDir=7;else newDir=8;}}
                    if(grabbed.anim.animId!=newDir)grabbed.setAnim(newDir,-1);
                    break done;
                }

                default: break done;
            }

            // Shared walking block at standing height. Only the centre cell being walkable lets
            // input move the unit.
            if (currentAnim()!=62&&currentAnim()!=60) {
                bodyHeight = 12800;
                if (Game.isHeld(16350)) {
                    refreshSurround();
                    if (GameObject.isWalkable(neighbors[8])) {
                        moveX = 0; moveY = 0;
                        int nextAnim = 3;
                        if (Game.isHeld(1028)) { moveY = -1536; if (respawnPending) nextAnim=3; }
                        if (Game.isHeld(2304)) { moveY =  1536; if (respawnPending) nextAnim=3; }
                        // Straight left and right use turnAndMove's result as the animation, so a
                        // dodge can replace the walk. The four diagonal masks ignore it and never
                        // dodge.
                        if (Game.isHeld(4112)) { nextAnim = turnAndMove(true,  true, 1792); }
                        if (Game.isHeld(8256)) { nextAnim = turnAndMove(false, true, 1792); }
                        if (Game.isHeld(2))    { moveY=-1536; turnAndMove(true,  false, 1792); }
                        if (Game.isHeld(128))  { moveY=1536;  turnAndMove(true,  false, 1792); }
                        if (Game.isHeld(8))    { moveY=-1536; turnAndMove(false, false, 1792); }
                        if (Game.isHeld(512))  { moveY=1536;  turnAndMove(false, false, 1792); }
                        // Reads Game.player's slot, not this instance's.
                        if (Game.player.activeSlot == -1 && nextAnim == 3) nextAnim = 69;
                        setAnim(nextAnim, -1); applyMotion();
                    }
                } else { moveX=0; moveY=0; if(currentAnim()!=60&&currentAnim()!=62&&currentAnim()!=65&&currentAnim()!=64&&currentAnim()!=66){setAnim(0,-1);state=1;} }

                if (isAttackPressed()) { moveX=0; moveY=0; startAttack(1); }
                else if (Game.wasPressed(1)) queueState(1);
            }
        }

        // Refreshes the unit's hitbox for the tick after the state logic has run.
        updateHitbox();
    }

    /**
     * A 0x8000 press swaps with the saved slot, but only while no Game.effect is playing.
     */
    private void checkSlotSwapKey() {
        if (!Game.wasPressed(0x8000) || Game.effect != null) return;
        switchSlot(savedSlot, 1);
    }

    /**
     * Accepts only the active or saved slot. It adds the offset-4 amount to that slot's reserve,
     * stats[10] or stats[18], unless the reserve is -1, and returns true even when nothing was
     * added.
     */
    public final boolean tryBoostSlot(int slot) {
        if (slot != activeSlot && slot != savedSlot) return false;
        if (Game.player.stats[10] != -1 && slot == activeSlot)
            Game.player.stats[10] += slotTable[activeSlot*7+4];
        else if (Game.player.stats[18] != -1 && slot == savedSlot)
            Game.player.stats[18] += slotTable[savedSlot*7+4];
        return true;
    }

    /**
     * Mode 0 loads a new slot from the table. Mode 1 swaps the live values with those stored for
     * the saved slot. Both then play the switch effect; mode 1 with no saved slot returns early.
     */
    public final void switchSlot(int slot, int mode) {
        if (!canSwitchSlot()) return;
        switch (mode) {
            case 0:
                // The first switch copies the active slot and its values into savedSlot and
                // stats[17]/[18] before loading the new slot from the table.
                if (savedSlot == -1) { savedSlot=activeSlot; stats[17]=stats[9]; stats[18]=stats[10]; }
                activeSlot = slot; Game.player.refillSlot(); break;
            case 1:
                if (savedSlot == -1) return;
                savedSlot = activeSlot; activeSlot = slot;
                // Three-way swap: stats[9]/[10] move to 17/18 and the stored pair comes back live,
                // keeping the saved slot's ammo and reserve.
                int t9=stats[17], t10=stats[18];
                stats[17]=stats[9]; stats[18]=stats[10];
                stats[9]=t9; stats[10]=t10;
                Game.soundPlayer.play(0x29, 1); break;
            default: break;
        }
        // The shared effect animation is created on first use and reused afterwards.
        if (Game.effect == null) Game.effect = new Animation(Game.animFrames[8],0,0);
        int effectAnim = 0, effectSpeed = 0;
        // Slot 1 plays effect 0x25 and resets to anim 0. Slot 2 plays 0x21 and also triggers the
        // reload-style anim 0x3A or 0x3B; other slots play effect 0.
        switch (slot) {
            case 1: effectAnim = 0x25; setAnim(0,-1); break;
            case 2: effectAnim = 0x21; effectSpeed = 1; break;
            default: break;
        }
        Game.playSound(9);
        if (effectSpeed != 0) {
            if (isCrouched()) setAnim(0x3B, 1); else setAnim(0x3A, 1);
        }
        Game.effect.play(effectAnim, 1);
        Game.redraw = true;
    }

    /**
     * Switching is locked while slot 1 is active or saved, and otherwise allowed only in the
     * listed idle, movement, attack and edge states.
     */
    private boolean canSwitchSlot() {
        if (activeSlot == 1 || savedSlot == 1) return false;
        if (state==4||state==1||state==2||state==3||state==0x47||state==34||state==35||state==6||state==7) return true;
        return false;
    }

    /**
     * Only when stats[16] is 1: rebinds the animation to frame set 0, keeping the current anim id,
     * and reloads slot values.
     */
    public final void refreshAnimation() {
        if (stats[16] == 1) {
            int savedAnim = anim.animId;
            anim.setFrameSet(Game.animFrames[0]);
            anim.play(savedAnim, -1);
            refillSlot();
        }
    }

    /**
     * Death (0x13) is final: no later call changes the state.
     */
    public final void setState(int newState) {
        if (this.state == 0x13) return;
        switch (newState) {
            case 1:  setAnim(0,-1); break;
            case 2:  setAnim(1,-1); break;
            case 4:  setAnim(5,-1); break;
            case 0x11: moveX=0;moveY=0;extraX=0;extraY=0;refreshSurround();
                if(isCrouched())setAnim(0x3B,1);else setAnim(0x3A,1); break;
            case 0x13: setAnim(0x17,1); break;
            case 0x1D: setAnim(0x34,-1); break;
            // 0x28 uses anim 0x39. 0x27 spends one stats[11] (never below 0) and picks its
            // animation from the target direction.
            case 0x27: case 0x28: {
                moveX=0;moveY=0;extraX=0;extraY=0;
                int ha=0x39; if(newState==0x27){stats[11]--;if(stats[11]<=0)stats[11]=0;
                    // Rounds the direction to the nearest 60 degrees; 100 gives (100+30)/60 = 2.
                    // The index stays inside the seven shotAnims entries only while directionOf
                    // yields less than 390.
                    int da=(MathUtil.directionOf(targetAngle)+30)/60;ha=shotAnims[da];Game.statsDirty=true;}
                setAnim(ha,1); break;
            }
            case 0x47: setAnim(0x43,1); break;
            default: break;
        }
        this.state = newState;
    }

    /**
     * Both axes receive the position from before the first call, the X pass first and then the Y
     * pass.
     */
    private void applyMotion() {
        int x = posX, y = posY;
        if (moveX!=0||extraX!=0) moveWithCollision(x,y,moveX,0,extraX,0,true);
        if (moveY!=0||extraY!=0) moveWithCollision(x,y,0,moveY,0,extraY,false);
    }

    // Positions are 8.8 fixed point; the map grid uses 15-pixel cells
    private void moveWithCollision(int newX, int newY, int dX, int dY, int cx, int cy, boolean xaxis) {
        // The returned cell kind is used below to decide which exits count.
        int cellKind = refreshSurround();
        setMoveTarget(cx,cy,dX,dY); updateFrame(); anim.setPos(frameX,frameY);
        refreshNeighbors();
        boolean stepped = false;

        // Walking into a crouch-only cell snaps to its centre and starts crouching (anim 4, state
        // 4), zeroing all movement.
        if (state == 2) {
            if (isCrouched()) {
                int tx=(posX>>8)/15, ty=(posY>>8)/15;
                // Cell centre: cell 6 gives (6*15+7)<<8 = 97<<8 = 24832.
                newX=tx*15+7<<8; newY=ty*15+7<<8;
                dX=0;cx=0;dY=0;cy=0; setAnim(4,1); state=4; movementMode=0; stepped=true;
            }
        } else if (state == 5) {
            // The crawl looks one cell ahead in the direction of travel. A blocking kind (1 or 8
            // and above) snaps to the centre and checks whether the current cell's exit matches
            // the travel direction.
            int tx=(newX>>8)/15, ty=(newY>>8)/15;
            int fx=0, fy=0;
            if (dX>0) fx=1; else if(dX<0) fx=-1;
            if (dY>0) fy=1; else if(dY<0) fy=-1;
            if (Game.tileValue(tx+fx,ty+fy)==1||Game.tileValue(tx+fx,ty+fy)>=8||Game.tileValue(tx+fx,ty+fy)>=10) {
                newX=tx*15+7<<8; newY=ty*15+7<<8;
                switch(cellKind) {
                    case 4: case 5:
                        if(dY<0&&cellKind==4){dX=0;dY=0;cx=0;cy=0;setAnim(7,1);movementMode=1;state=1;break;}
                        if(dY>0&&cellKind==5){dX=0;dY=0;cx=0;cy=0;setAnim(7,1);movementMode=3;state=1;break;}
                        // Moving across the exit axis starts an edge hold (state 6, anim 0x1A)
                        // with the movementMode of the travel direction, and clears any follow-up
                        // animation in stats[3].
                        if(dX!=0){if(dX<0)movementMode=2;else if(dX>0)movementMode=4;dX=0;dY=0;cx=0;cy=0;setAnim(0x1A,1);state=6;stats[3]=-1;}
                        break;
                    case 6: case 7:
                        if(dX<0&&cellKind==6){dX=0;dY=0;cx=0;cy=0;setAnim(7,1);movementMode=2;state=1;break;}
                        if(dX>0&&cellKind==7){dX=0;dY=0;cx=0;cy=0;setAnim(7,1);movementMode=4;state=1;break;}
                        if(dY!=0){if(dY<0)movementMode=1;else if(dY>0)movementMode=3;dX=0;dY=0;cx=0;cy=0;setAnim(0x1A,1);state=6;stats[3]=-1;}
                        break;
                    default: break;
                }
            }
            // In side-exit cells, a vertical move into kind 2, 3 or 8+ slides diagonally when the
            // cell beside or below has kind 9 or 10.
            int ft=Game.tileValue(tx+fx,ty+fy);
            if (ft==3||ft==2||ft>=8||ft>=10) {
                if (cellKind==6) { if(fy==-1&&Game.tileValue(tx-1,ty)==0xA){slideToCell(-1,-1,newX,newY,tx,ty);return;} else if(fy==1&&Game.tileValue(tx,ty+1)==0xA){slideToCell(1,1,newX,newY,tx,ty);return;} }
                else if(cellKind==7) { if(fy==-1&&Game.tileValue(tx,ty-1)==9){slideToCell(-1,-1,newX,newY,tx,ty);return;} else if(fy==1&&Game.tileValue(tx+1,ty)==9){slideToCell(1,1,newX,newY,tx,ty);return;} }
            }
        }

        // Drop movement toward an edge that is closed
        if (moveX>0&&!isDirectionOpen(2)||moveX<0&&!isDirectionOpen(0)){dX=0;cx=0;}
        if (moveY>0&&!isDirectionOpen(3)||moveY<0&&!isDirectionOpen(1)){dY=0;cy=0;}

        // Step up or down while walking when the chosen side becomes free
        int tx=(newX>>8)/15, ty=(newY>>8)/15;
        boolean edgeStep=false;
        if (xaxis&&!stepped) {
            if (stepDirection==1) { int t=Game.tileValue(tx,ty-1); if(!isWalkableTile(t)){dY=-1536;edgeStep=true;} }
            else if (stepDirection==2) { int t=Game.tileValue(tx,ty+1); if(!isWalkableTile(t)){dY=1536;edgeStep=true;} }
        }

        // The X pass writes the horizontal speed. Vertical speed is written by the Y pass, by an
        // edge step while moveY is 0, or after a crouch snap.
        if (xaxis){moveX=dX;extraX=cx;}
        if (!xaxis||edgeStep&&moveY==0||stepped){moveY=dY;extraY=cy;}
        posX=newX; posY=newY;
    }

    /**
     * Stores the diagonal cell centre in stats[6]/[7] and sets a speed of one tenth of the
     * distance. Then state 16 counts 10 ticks and places the unit there.
     */
    private void slideToCell(int dirX,int dirY,int fromX,int fromY,int cellX,int cellY) {
        stats[6]=(cellX+dirX)*15+7<<8; stats[7]=(cellY+dirY)*15+7<<8;
        moveX=(stats[6]-fromX)/10; moveY=(stats[7]-fromY)/10;
        posX=fromX; posY=fromY;
        stats[8]=0; state=16;
    }

    /**
     * Needs the adjacent cell to be kind 3 and the cell 3 rows or 4 columns away to be walkable.
     * Vertical steps use anim 0x19 and horizontal ones 0x18.
     */
    private boolean tryStepToCell(int dir) {
        int tx=(posX>>8)/15, ty=(posY>>8)/15;
        int cdx=0,cdy=0,ndx=0,ndy=0,anim=0x18;
        switch(dir){ case 1:cdx=0;cdy=-1;ndx=0;ndy=-3;anim=0x19;break;
            case 2:cdx=-1;cdy=0;ndx=-4;ndy=0;break;
            case 3:cdx=0;cdy=1;ndx=0;ndy=3;anim=0x19;break;
            case 4:cdx=1;cdy=0;ndx=4;ndy=0;break;
            default: break; }
        if (Game.tileValue(tx+cdx,ty+cdy)==3&&GameObject.isWalkable(Game.tileValue(tx+ndx,ty+ndy))){
            if(dir==4)faceDirection(false);else if(dir==2)faceDirection(true);
            setAnim(anim,1);movementMode=dir;return true;
        }
        return false;
    }

    /**
     * Only the first held direction in the order right, up, left, down is tried; neighbors 11, 9,
     * 10 and 12 are the cells checked for kind 3.
     */
    private boolean tryEnterSpecialCell() {
        refreshNeighbors();
        if (Game.isHeld(8256)) { if(neighbors[11]==3) return tryStepToCell(4); }
        else if (Game.isHeld(1028)) { if(neighbors[9]==3) return tryStepToCell(1); }
        else if (Game.isHeld(4112)) { if(neighbors[10]==3) return tryStepToCell(2); }
        else if (Game.isHeld(2304) && neighbors[12]==3) return tryStepToCell(3);
        return false;
    }

    /**
     * Kinds 0, 2 and 3 count as walkable here; this is the test used for stepping.
     */
    private static boolean isWalkableTile(int tile) {
        if (tile==3||tile==2||tile==0) return true;
        return false;
    }

    /**
     * Returns anim 2 for a dodge (turning back with a target while jumpCooldown is negative,
     * dodges allowed) and 3 for a walk step.
     */
    private int turnAndMove(boolean left, boolean allowDodge, int accel) {
        int facing = (flags&1)!=0?1:0;
        int turningBack = 0;
        if ((left&&facing==0)||(!left&&facing!=0)) turningBack=1;
        if (target!=null&&jumpCooldown<0&&turningBack!=0&&allowDodge) {
            if(left) moveX=-1024;else moveX=1024; state=10; jumpCooldown=0; return 2;
        }
        if (jumpCooldown>=0) jumpCooldown=0;
        if(left) moveX=-accel;else moveX=accel;
        faceDirection(left); checkTurnTile(left);
        return 3;
    }

    /**
     * Samples the cell 7 pixels toward the moving side, then the tile beyond it.
     */
    private void checkTurnTile(boolean left) {
        int tx=((posX>>8)+7)/15, ty=(posY>>8)/15;
        if (left) tx=((posX>>8)-7)/15;
        int t=0;
        if(left) t=Game.tileValue(tx-1,ty);else t=Game.tileValue(tx+1,ty);
        chooseTurnDirection(t,tx,ty);
    }

    /**
     * Only starts a step when none is active and the tile ahead is walkable. ua and da are the
     * rows (1 or 2, or 3 for none) to the nearest walkable cell above and below; ua 1, da 3 gives
     * 2; ua 3, da 2 gives 1.
     */
    private void chooseTurnDirection(int tile, int tx, int ty) {
        if (stepDirection==0&&isWalkableTile(tile)){
            int ua=3,da=3;
            for(int i=1;i<=2;i++) if(isWalkableTile(Game.tileValue(tx,ty-i))){ua=i;break;}
            if(stepDirection==0) for(int i=1;i<=2;i++) if(isWalkableTile(Game.tileValue(tx,ty+i))){da=i;break;}
            if(ua<=da) stepDirection=2; else if(ua>da) stepDirection=1;
        } else if(!isWalkableTile(tile)) stepDirection=0;
    }

    /**
     * First rejects a box edge that reaches the movement limit; the top test uses bounds[1] and
     * the others hurtBox. Then a direction counts as open only when each neighbour checked on that
     * side has a kind outside 0, 2 and 3.
     */
    private boolean isDirectionOpen(int dir) {
        switch(dir) {
            // Box edges are shifted to pixels and compared with moveLimits as left, top, right
            // and bottom limits.
            case 0: if(hurtBox[0]>>8<=moveLimits[0])return false;break;
            case 1: if(bounds[1]>>8<=moveLimits[1])return false;break;
            case 2: if(hurtBox[2]>>8>=moveLimits[2])return false;break;
            case 3: if(hurtBox[3]>>8>=moveLimits[3])return false;break;
            default: break;
        }
        if (dir==1) { if(neighbors[1]!=0&&neighbors[1]!=2&&neighbors[1]!=3&&neighbors[4]!=0&&neighbors[4]!=2&&neighbors[4]!=3&&neighbors[5]!=0&&neighbors[5]!=2&&neighbors[5]!=3)return true; return false; }
        if (dir==3) { if(neighbors[3]!=0&&neighbors[3]!=2&&neighbors[3]!=3&&neighbors[6]!=0&&neighbors[6]!=2&&neighbors[6]!=3&&neighbors[7]!=0&&neighbors[7]!=2&&neighbors[7]!=3)return true; return false; }
        if(neighbors[dir]!=0&&neighbors[dir]!=2&&neighbors[dir]!=3)return true;
        return false;
    }

    /**
     * A type 0x13 object with stats[0] 9 in anim 0 qualifies only while this unit stands still.
     */
    private boolean isPickupTarget(GameObject obj) {
        if (obj.type!=0x13||obj.anim==null||obj.stats[0]!=9||obj.currentAnim()!=0||moveX!=0||moveY!=0) return false;
        return true;
    }

    /**
     * Game.distanceTo must be 120 or less; shots require this.
     */
    private boolean isWithinRange(GameObject obj) {
        if (Game.distanceTo(obj,this)<=120) return true;
        return false;
    }

    /**
     * In command mode, distance is measured from the view point (88, 102) instead of from the
     * unit.
     */
    private boolean isValidTarget(GameObject obj) {
        int dist=0;
        if (inCommandMode()){ int rx=Game.viewX+88<<8,ry=Game.viewY+102<<8; dist=Game.distanceBetween(obj.posX,obj.posY,rx,ry); }
        else dist=Game.distanceTo(obj,this);
        if ((obj.type==1&&Game.overlaps(obj.bounds,Game.bounds)&&obj.stats[0x23]!=2&&obj.state!=7&&(obj.flags&0x20)==0)||isPickupTarget(obj)||obj.type==0xB&&obj.stats[0x17]==1||obj.type==0xC||obj.type==5){
            if(!GameObject.isDead(obj)){
                // A type 1 unit must be faced, or command mode must be on. Other types not faced
                // pass only within 30.
                if(!canTargetUnit(obj))if(!isAttackable(obj,dist)) return false;
                return true;
            }
        }
        return false;
    }

    private static boolean isAttackable(GameObject obj, int dist) {
        if (obj.type==1) return false;
        if (dist<=30) return true;
        return false;
    }

    private boolean canTargetUnit(GameObject obj) {
        if (inCommandMode()) return true;
        return isFacing(obj);
    }

    /**
     * Returns -1 past farDist; otherwise the distance. Outside command mode, the absolute offsets
     * must also give an angle within toAngle(180).
     */
    private int distanceIfReachable(GameObject obj, int farDist) {
        int rx=posX, ry=posY;
        if (inCommandMode()){ rx=Game.viewX+88<<8; ry=Game.viewY+102<<8; }
        int dist=Game.distanceBetween(obj.posX,obj.posY,rx,ry);
        if(dist>farDist) return -1;
        int angleLimit=MathUtil.toAngle(180);
        // Reads the static offsets as the latest angleToTarget call left them.
        if(!inCommandMode()){ int d=MathUtil.angle(MathUtil.abs(targetOffsetX),MathUtil.abs(targetOffsetY)); if(d>angleLimit) return -1; }
        return dist;
    }

    /**
     * Returns the angle toward the target, which callers store in targetAngle; cy lifts the aim
     * point by a type-specific amount.
     */
    private static int angleToTarget(GameObject obj, int rx, int ry) {
        // Lifts the aim point by a per-type amount: 7680 (30 pixels) for type 4, 5120 for 0x15,
        // 4096 for 0xC, half the box height for pickups.
        int cy=0;
        if(obj.type==4) cy=7680;
        // Scales bodyHeight by the missing share of stats[0xb]: 40 with bodyHeight 1000 gives a
        // lift of 600; 0 and 100 give none.
        if(obj.type==1){ if(obj.stats[0xb]>0&&obj.stats[0xb]!=100) cy=obj.bodyHeight*(100-obj.stats[0xb])/100; }
        else if(obj.type==0x15) cy=5120;
        else if(obj.type==0xC) cy=4096;
        else if(obj.type==0x13&&obj.stats[0]==9) cy=obj.bounds[3]-obj.bounds[1]>>1;
        targetOffsetX=obj.posX+0-rx; targetOffsetY=obj.posY-(ry-cy);
        return MathUtil.angle(targetOffsetX,targetOffsetY);
    }

    /**
     * Outside command mode, seeking is off in states 0, 8, 0x12 and 0x3A.
     */
    private boolean canSeekTargets() {
        if (inCommandMode()) return true;
        if(state!=0&&state!=8&&state!=0x12&&state!=0x3A) return true;
        return false;
    }

    /**
     * Rebuilds the candidate list each tick from Game.enemies, then lets selectTarget keep or
     * replace target. When seeking is off, target is dropped except in state 0x12.
     */
    private void refreshCandidates() {
        if (canSeekTargets()) {
            if(target!=null&&(((target.flags&0x8000)!=0)||(target.type==1&&target.stats[9]<=0)||(target.type==0xB&&target.stats[1]<=0))) target=null;
            for(int i=0;i<candidates.length;i++) candidates[i]=null;
            candidateCount=0;
            // Seek radius 0xa5 (165), or 75 in command mode.
            int farDist=0xa5;
            if(inCommandMode()) farDist=75;
            for(int i=0;i<Game.enemyCount;i++) if(Game.enemies[i]!=null&&isValidTarget(Game.enemies[i])){ int dist=distanceIfReachable(Game.enemies[i],farDist); if(dist!=-1&&candidateCount<candidates.length){ candidates[candidateCount]=Game.enemies[i]; candidateCount++; } }
            selectTarget();
        } else if (state!=0x12) target=null;
    }

    /**
     * Three paths. In command mode, the candidate nearest the view point is chosen. A 0x80000
     * press cycles to the next farther candidate. With no target, the nearest candidate that can
     * be targeted is taken.
     */
    private void selectTarget() {
        if (target!=null) {
            if(!canTargetUnit(target)) target=null;
            if(candidateCount<1) target=null;
            int best=-1;
            if (inCommandMode()&&candidateCount>0) {
                int rx=Game.viewX+88<<8,ry=Game.viewY+102<<8;
                int bestDist=Game.distanceBetween(rx,ry,target.posX,target.posY);
                GameObject bestTarget=target;
                for(int i=0;i<candidateCount;i++){ int dd=Game.distanceBetween(rx,ry,candidates[i].posX,candidates[i].posY);
                    // Candidates with stats[0] 9 and stats[1] 0 beat all others; inside each group
                    // the nearer one wins.
                    if(candidates[i].stats[0]==9&&candidates[i].stats[1]==0){ if(bestTarget.stats[0]==9&&bestTarget.stats[1]==0){ if(dd<bestDist){bestDist=dd;best=i;bestTarget=candidates[i];}}else{bestDist=dd;best=i;bestTarget=candidates[i];} }
                    else if(dd<bestDist&&(bestTarget.stats[0]!=9||bestTarget.stats[1]!=0)){bestDist=dd;best=i;bestTarget=candidates[i];}
                }
                if(best!=-1) target=candidates[best];
            } else if (target!=null&&candidateCount>1&&Game.wasPressed(0x80000)) {
                int bestDist=0xa5;
                best=-1;
                int targetDist=Game.distanceBetween(posX,posY,target.posX,target.posY);
                // Chooses the nearest other candidate at least as far as the current target; with
                // the target at 40 and others at 30, 55 and 90, it picks 55.
                for(int i=0;i<candidateCount;i++) if(candidates[i]!=null&&candidates[i].id!=target.id){ int dd=Game.distanceBetween(posX,posY,candidates[i].posX,candidates[i].posY); if(dd>=targetDist&&bestDist>dd){bestDist=dd;best=i;} }
                // If nothing farther is found, it falls back to the nearest candidate that can be
                // targeted.
                if(bestDist==0xa5){ int nearest=0xa5; for(int i=0;i<candidateCount;i++) if(candidates[i]!=null&&canTargetUnit(candidates[i])){ int dd=distanceIfReachable(candidates[i],nearest); if(dd!=-1){ nearest=dd;best=i;} } }
                if(best==-1) target=null; else target=candidates[best];
            }
            if(target!=null) targetAngle=angleToTarget(target,posX,posY);
        }
        // With candidates but no target, the nearest facing candidate is taken; if none is
        // reachable, target stays null.
        if(candidateCount!=0&&target==null){
            int bestDist=0xa5,best=-1;
            for(int i=0;i<candidateCount;i++) if(candidates[i]!=null&&canTargetUnit(candidates[i])){ int dd=distanceIfReachable(candidates[i],bestDist); if(dd!=-1){ bestDist=dd;best=i;} }
            if(best==-1){target=null;return;}
            target=candidates[best]; targetAngle=angleToTarget(target,posX,posY);
        }
    }

    /**
     * Shots go through setState(0x27), which spends stats[11] and picks the aimed animation.
     */
    private void startShot(){if(!actionsEnabled)return;setState(0x27);}
    private void startAttack(int fromState){
        // While actionsEnabled is false, no attack starts; queueState and startShot do nothing
        // either.
        if(!actionsEnabled) return;
        // pendingAction keeps the state to return to; chained attacks from state 3 leave it
        // unchanged.
        state=3;bodyHeight=12800;
        if(fromState!=3) pendingAction=fromState;
        int speed=0;
        if(activeSlot!=-1) speed=slotTable[7*activeSlot+3];
        if(target==null){
            // With stats[9] empty, no attack plays and the state returns to pendingAction.
            if(stats[9]<=0){state=pendingAction;return;}
            if(pendingAction==4) setAnim(12,speed); else setAnim(9,speed);
            targetAngle=MathUtil.toAngle(0);
            if((flags&1)!=0) targetAngle=MathUtil.toAngle(180);
        } else {
            int dist=Game.distanceTo(target,this);
            // A unit target within 30 from idle, walking or crouch is grabbed instead: this unit
            // faces it, plays 0x12 in state 0x14 and sets the target to 0x15.
            if(target.type==1&&dist<=30&&(pendingAction==1||pendingAction==2||pendingAction==4)){
                moveX=0;moveY=0;if(!isFacing(target)){if(isFacingLeft())faceDirection(false);else faceDirection(true);}
                setAnim(0x12,1);state=0x14;target.state=0x15;Game.counters[3]++;
                return;
            }
            if(stats[9]<=0){state=pendingAction;return;}
            // For example a direction of 200 gives 215/30 = 7 and anim 11, or 14 for the special
            // table.
            int ai=(MathUtil.directionOf(targetAngle)+15)/30;
            if(pendingAction==4) setAnim(specialAttackAnims[ai],speed);else setAnim(normalAttackAnims[ai],speed);
            GameObject.hitFlag=2;blockReady=true;
            if(!target.isFacing(this)) blockReady=false;
        }
        // attackAngle takes the value held in targetAngle. Each attack spends the offset-3 cost
        // from stats[9].
        attackAngle=targetAngle;stats[9]-=slotTable[7*activeSlot+3];Game.redraw=true;
    }

    /**
     * When stats[9] is empty outside busy states, a reload starts. States 41 and 43 refill at
     * once. Other states save a return state and enter the state-17 wait for stats[13] ticks.
     */
    private void updateSlotTimers(){
        if(activeSlot==-1) return;
        // Ammo and reserve both empty (outside slot 1) stops here without reloading.
        if(stats[10]<=0&&stats[9]<=0&&activeSlot!=1){stats[9]=0;stats[10]=0;return;}
        if(stats[9]<=0&&state!=0&&state!=0x11&&state!=3&&state!=0x14&&state!=0x13&&state!=0xB&&state!=0x35&&state!=0x3A&&state!=0x3B&&!inCommandMode()){
            Game.playSound(9);
            if(state==0x29||state==0x2B){
                if(stats[10]<=slotTable[activeSlot*7+0]-stats[9]&&stats[10]!=-1){stats[9]+=stats[10];stats[10]=0;}
                else{if(stats[10]!=-1)stats[10]-=slotTable[activeSlot*7+0]-stats[9];stats[9]=slotTable[activeSlot*7+0];}
                Game.redraw=true;
            }else{moveX=0;moveY=0;if(state==4){setAnim(5,-1);pendingAction=4;}else{setAnim(0,-1);pendingAction=1;}setState(0x11);}
            // The reload effect is created once and switched back to frame set 4 if another frame
            // set was bound.
            if(reloadEffect==null) reloadEffect=new Animation(Game.animFrames[4],frameX,frameY);
            else if(reloadEffect.frameData!=Game.animFrames[4]) reloadEffect.setFrameSet(Game.animFrames[4]);
            updateFrame();reloadEffect.setPos(frameX,frameY);reloadEffect.play(16,1);
            stats[13]=slotTable[7*activeSlot+2];
        }
    }

    /**
     * A negative pendingAction defaults to idle (1). Returning to idle also drops a riding object
     * of type 0x68, and pendingAction is cleared to -1.
     */
    private void returnToPreviousState(){
        if(pendingAction<0)pendingAction=1;
        switch(pendingAction){
            case 1:setAnim(0,-1);if(riding!=null&&riding.type==0x68)riding=null;break;
            case 4:setAnim(5,-1);break;
            case 7:setAnim(0x1A,-1);break;
            case 34:setAnim(0,-1);break;
            default: break;
        }
        state=pendingAction;pendingAction=-1;
    }

    /**
     * Skips all contact in the listed recoil, death, grab, shot and transition states. A null unit
     * entry ends the scan.
     */
    private void checkHazardHits(){
        if(Game.paused) return;
        if(state==9||state==0x13||state==0x14||state==0x27||state==0x28||state==0x18||state==0x12||state==0x1A||state==0x1C||state==0x1E||state==0x1D) return;
        for(int i=0;i<Game.unitCount;i++){
            if(Game.units[i]==null) return;
            // Only units whose bodyHeight does not exceed this unit's take part. A hit sets the
            // unit to state 2, and state 2 units are skipped.
            if((Game.units[i].stats[0]==1||Game.units[i].stats[0]==8||Game.units[i].stats[0]==9||Game.units[i].stats[0]==5||Game.units[i].stats[0]==10||Game.units[i].stats[0]==0xC)&&Game.units[i].bodyHeight<=bodyHeight){
                // Each qualifying unit that overlaps the collision box deals its type's
                // attackDamage once, then is set to state 2 so it cannot hit again.
                updateBox(0);
                if(Game.units[i].state!=2&&Game.canTarget(Game.units[i],collisionBox)){ takeHit(Game.units[i],GameObject.attackDamage(Game.units[i].stats[0]),0); Game.units[i].state=2; }
            }
        }
    }

    private void regenerate(){
        // The && skips the decrement while health is full. After takeHit sets regenDelay to 30,
        // the test fails for the values 30 down to 0, and regeneration starts on the 32nd tick,
        // when it reads -1.
        if(stats[2]<stats[1]&&regenDelay--<0){
            // State 0x48 blocks the increase but not the countdown above.
            if(Game.player.state==0x48)return;
            stats[2]++;Game.hudDirty=true;
        } else if(stats[2]>=stats[1]) stats[2]=stats[1];
    }

    /**
     * Ignored while paused, during the hit cooldown, in states 9 and 19, in state 18 unless
     * Game.player holds a type 0x14 object, and in command mode.
     */
    final void takeHit(GameObject attacker, int damage, int dir){
        if(Game.paused)return;if(hitCooldown>0)return;
        if(state==9||state==0x13||(state==0x12&&(Game.player.grabbed==null||Game.player.grabbed.type!=0x14))||inCommandMode()) return;
        Game.shake(5);regenDelay=30;Game.playSound(18);Game.stopMusic();
        // State 0x48 halves damage with a shift: 7 becomes 3.
        if(Game.player.state==0x48)damage>>=1;
        stats[2]-=damage;Game.hudDirty=true;
        // Direction 5 is always lethal.
        if(dir==5)stats[2]=0;
        if(stats[2]<=0){stats[2]=0;setState(0x13);Game.gameOver();return;}
        // States 8, 11, 13, 17 and 18 take the damage without a reaction.
        if(state!=8&&state!=0xB&&state!=0xD&&state!=0x11&&state!=0x12){
            switch(dir){
                case 2: if(attacker.posX<posX)faceDirection(true);else faceDirection(false);setAnim(0x15,1);state=9;break;
                case 3: setAnim(0x15,1);state=9;break;
                case 7: setAnim(0x15,1);state=9;break;
                case 8: setAnim(0x15,1);state=9;break;
                // Direction 9 pushes 2560 vertically away from the attacker, but only when the
                // tile 22 pixels on that side is not kind 0, 2 or 3.
                case 9: int ax=posX>>8,ay=posY>>8; if(attacker.posY>posY&&attacker.type!=5){int tile=Game.tileKind(ax,ay-22);if(tile!=0&&tile!=3&&tile!=2)extraY=-2560;}else{int tile=Game.tileKind(ax,ay+22);if(tile!=0&&tile!=3&&tile!=2)extraY=2560;}break;
                // The default reaction flips facing and drops target when a type 2 attacker's
                // stats[3] sign matches the way this unit faces.
                default:if(!blockStrikeReady){blockStrikeReady=true;counterWindow=6;}if(attacker!=null&&attacker.type==2){if(attacker.stats[3]<0&&isFacingLeft()||attacker.stats[3]>0&&!isFacingLeft()){target=null;flags^=1;}}break;
            }
        }
        // Grabbing (0x12) gets a short 5-tick cooldown.
        if(state==0x12)setHitCooldown(5);
    }

    /**
     * Stops movement and records the state to return to; 0x12 is never recorded, and 0x26 enters
     * the hold.
     */
    private void queueState(int newState){
        if(!actionsEnabled)return;
        moveX=0;moveY=0;if(newState!=0x12)pendingAction=newState;
        if(newState==0x26)enterHold();
    }

    /**
     * Only axes whose input is held are overwritten; others keep their decaying velocity.
     */
    private void readAimInput(){
        if(Game.isHeld(4242))velocityX=-6;
        if(Game.isHeld(8776))velocityX=6;
        if(Game.isHeld(1038))velocityY=-6;
        if(Game.isHeld(2944))velocityY=6;
    }

    /**
     * Each case steps the command sequence once per tick, moving Game.viewX/viewY directly.
     */
    private void updateCommand(){
        switch(commandStep){
            case 0:
                if(!Game.wasPressed(1)&&Game.getMode()!=8){
                    if(Game.isHeld(16350)){wobbleTimer=0;wobbleX=0;wobbleY=0;readAimInput();}
                    else{if(wobbleTimer==0){wobbleY=wobbleY<=0?1:-1;wobbleX=wobbleX<=0?1:-1;wobbleX*=MathUtil.randRange(1,3);}wobbleTimer++;velocityX/=2;velocityY/=2;}
                    Game.viewX+=velocityX;Game.viewY+=velocityY;
                    if(MathUtil.frameCount%4==0){Game.viewY+=wobbleY;Game.viewX+=wobbleX;if(wobbleTimer>5)wobbleTimer=0;}
                    // Firing takes the cursor 30 pixels above the view point. Units hit get a zone
                    // from getZone; a miss within 30 pixels sets hitFlag after widening the unit's
                    // bounds in place.
                    if(Game.isHeld(16416)){
                        commandStep=2;Game.playSound(7);
                        cursorX=Game.viewX+88;cursorY=Game.viewY+102;
                        cursorY-=30;
                        for(int i=0;i<Game.objCount;i++){
                            GameObject obj=Game.objects[i];
                            if(obj.type==1&&!GameObject.isHidden(obj)){
                                int z=getZone(obj,cursorX,cursorY);if(z!=4)obj.setZone(z);
                                else{obj.bounds[0]-=7680;obj.bounds[1]-=7680;obj.bounds[2]+=7680;obj.bounds[3]+=7680;if(Game.containsPoint(cursorX<<8,cursorY<<8,obj.bounds))GameObject.hitFlag=2;}
                            }else if(obj.type==0x13&&obj.stats[0]==9&&obj.stats[1]==0&&Game.containsPoint(cursorX<<8,cursorY<<8,obj.bounds)){obj.destroy();GameObject pickup=Game.spawnObject(obj.posX,obj.posY,3,0);if(pickup!=null)pickup.flags=Game.player.flags&3;}
                        }
                        wobbleY=-5;wobbleTimer=0;
                        return;
                    }
                    break;
                }
                // A press of 1, or mode 8, moves to step 1, which cancels on the next tick.
                commandStep=1;
                return;
            case 1: cancelCommand(); break;
            // After firing, the view moves -5 for three ticks, then +3 for three; on the seventh
            // tick step 0 resumes, a net shift of -6.
            case 2:if(Game.wasPressed(1)){commandStep=1;return;}wobbleTimer++;if(wobbleTimer>3)wobbleY=3;if(wobbleTimer>6){commandStep=0;return;}Game.viewY+=wobbleY; return;
            case 3: {
                // Steers the view 5 pixels per axis toward the target's aim point. Once within 6,
                // or aligned, it either ends (no pursuit) or starts pursuit step 4 with the target
                // as lock.
                int rx=Game.viewX+88<<8,ry=Game.viewY+102<<8,tp=5,td=5;
                // The aim point is the target position plus 3840 for pickups with stats[0] 9 and
                // stats[1] 0, and unchanged for other targets.
                if(target!=null){int tx=target.posX,ty=target.posY+7680;if(target.stats[0]==9&&target.stats[1]==0)ty-=3840;else ty-=7680;int dist=Game.distanceBetween(rx,ry,tx,ty);int dxt=rx-tx>>8,dyt=ry-ty>>8;if(MathUtil.abs(dxt)<=5)td=0;else if(dxt>0)td=-5;if(MathUtil.abs(dyt)<=5)tp=0;else if(dyt>0)tp=-5;if(dist>6&&(td!=0||tp!=0)){Game.viewX+=td;Game.viewY+=tp;return;}if(pursuitState==-1){commandStep=0;return;}lockCounter=0;if(target!=null)lockTarget=target;else lockTarget=null;commandStep=4;return;}
                if(pursuitState==-1){commandStep=0;return;}lockCounter=0;if(target!=null)lockTarget=target;else lockTarget=null;commandStep=4;return;
            }
            case 4:
                // A press of 1, or mode 8, toggles the hold: it cancels if active, otherwise
                // re-enters it.
                if(Game.wasPressed(1)||Game.getMode()==8){if(holdActive)cancelCommand();else enterHold();}
                if(Game.isHeld(16350)){wobbleTimer=0;wobbleX=0;wobbleY=0;readAimInput();}
                else{if(wobbleTimer==0){wobbleY=wobbleY<=0?1:-1;wobbleX=wobbleX<=0?1:-1;wobbleX*=MathUtil.randRange(1,3);}wobbleTimer++;velocityX/=2;velocityY/=2;}
                Game.viewX+=velocityX;Game.viewY+=velocityY;
                updatePursuit();
                return;
            default: break;
        }
    }

    /**
     * Leaves command mode. Unless the mode is already 8 it is set to 7, the saved state is
     * restored, commandStep becomes -1 and input is locked.
     */
    final void cancelCommand(){if(Game.getMode()!=8)Game.setMode(7);returnToPreviousState();commandStep=-1;holdActive=false;Game.layoutDirty=true;Game.inputLocked=true;}

    // Splits the target's box into head, body and legs bands; 4 means the point missed
    private static int getZone(GameObject obj,int ax,int ay){
        int tx=ax<<8,ty=ay<<8;obj.updateBox(0);obj.updateBox(1);
        int[]b=obj.collisionBox;b[3]=obj.hurtBox[3];
        int b1=b[1]+(b[3]-b[1])*3/10,b2=b[1]+(b[3]-b[1])*6/10,b3=b[1]+(b[3]-b[1]);
        if(Game.containsPoint(tx,ty,b)){if(ty<b1)return 0;if(ty>=b1&&ty<=b2)return 1;if(ty>b2&&ty<=b3)return 2;}
        return 4;
    }

    /**
     * Phase 0 acquires or keeps the lock. Phase 1 spawns the marker, phase 2 waits for it, and
     * phase 3 checks the result.
     */
    private void updatePursuit(){
        switch(pursuitState){
            case 0: {
                // Lock radius 30 in state 38, 15 otherwise.
                int range=30;
                if(state!=38) range=15;
                // An existing lock is lost once the cursor moves beyond the range; without one,
                // the target is locked when the cursor comes within the range.
                if(lockTarget!=null){cursorX=Game.viewX+88;cursorY=Game.viewY+102;cursorY-=30;if(Game.distanceBetween(cursorX<<8,cursorY<<8,lockTarget.posX,lockTarget.posY)>range){lockTarget=null;lockCounter=0;}}
                else if(target!=null){cursorX=Game.viewX+88;cursorY=Game.viewY+102;cursorY-=30;if(Game.distanceBetween(cursorX<<8,cursorY<<8,target.posX,target.posY)<range){lockTarget=target;lockCounter=0;}}
                if(lockTarget!=null){
                    lockCounter++;
                    // After 10 ticks on the lock, a 16416 press starts phase 1. A type 11 lock
                    // also gets anim 2, stats[5] 30 and state 4 at once.
                    if(lockCounter>=10){
                        lockCounter=10;
                        if(Game.wasPressed(16416)){
                            pursuitState=1;
                            if(lockTarget.type==11){lockTarget.changeAnim(2,1);lockTarget.stats[5]=30;lockTarget.state=4;return;}
                        }
                    }
                }
                break;
            }
            case 1:
                lockCounter=0;
                // The marker spawns at a fixed screen point, 10 pixels (2560) up and left of (176,
                // 163) plus the animation origin.
                lockMarker=Game.spawnObject((176+Animation.originX(0)<<8)-2560,(163+Animation.originY(0)<<8)-2560,3,21);
                pursuitState=2;
                lockMarker.stats[3]=200;
                return;
            case 2:
                // stats[3] drops by 10 per tick from 200 to 80, which takes 12 ticks.
                if(lockMarker.stats[3]>80) lockMarker.stats[3]-=10;
                if(lockMarker.anim.isFinished()){
                    lockMarker.destroy();lockMarker=null;
                    // The impact lands 30 pixels (7680) below the lock target's position.
                    Game.spawnImpact(lockTarget.posX,lockTarget.posY+7680,-1,false,false,false,0);
                    pursuitState=3;
                    return;
                }
                break;
            case 3: {
                if(lockMarker!=null){lockMarker.destroy();lockMarker=null;}
                boolean cleared=false;
                // Type 11 checks stats[1] and type 5 stats[2]. A negative value is clamped to 0
                // and ends pursuit; otherwise phase 0 starts again.
                if(lockTarget.type==11||lockTarget.type==5){
                    int idx=1;
                    if(lockTarget.type==5) idx=2;
                    if(lockTarget.stats[idx]<0){lockTarget.stats[idx]=0;cleared=true;}
                }
                if(cleared){
                    pursuitState=-1;lockTarget=null;pendingAction=-1;
                    if(state==38){cancelCommand();return;}
                    setState(1);
                    return;
                }
                pursuitState=0;
                break;
            }
            default: break;
        }
    }

    /**
     * Targeting, shooting, hazard damage and updateState all change behaviour while this returns
     * true.
     */
    final boolean inCommandMode(){
        // Command mode covers state 38, and any state while holdActive is set.
        if(state!=38&&!holdActive) return false;
        return true;
    }

    /**
     * Acts on Game.player, not this instance, and never extends a running cooldown: 3 ticks left
     * plus a call with 32 stays at 3.
     */
    static void setHitCooldown(int duration){
        if(Game.player.hitCooldown<=0&&duration>0) Game.player.hitCooldown=duration;
    }

    /**
     * Enters the hold state 18. commandStep 3 steers to a target, 4 resumes a running pursuit, and
     * 0 starts free aiming.
     */
    private void enterHold(){holdActive=true;Game.setMode(7);if(target==null){if(pursuitState==-1)commandStep=0;else commandStep=4;}else commandStep=3;state=0x12;Game.commandFlag=true;}
}
