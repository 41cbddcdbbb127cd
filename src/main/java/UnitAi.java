/**
 * Runs one unit's behaviour each tick, using a small state machine kept in state and
 * previousState. While an attack order is not ready, or stats[11] recovery is still counting, the
 * order's update runs instead of the state machine. Units whose stats[0] is 0 (isCompanion) follow
 * the player, walk to candidate points, chase and fire at enemies, regain stats[8] over time and
 * go down into state 4 with a revive countdown; states 1 and 3 send other units back to state 0.
 * After the switch, tick refreshes bodyHeight, which then picks crouching or standing animations,
 * and runs updateAiAction's hit scan. The static tables unitStats, reviveSeconds and attackTable
 * must be filled before tick first runs, and pendingReset is shared by every instance.
 */
final class UnitAi extends GameObject implements Agent {

    /**
     * Candidate point being worked through; findTargetOfType picks it, and its actionId and
     * nextIndex chain one attack order to the next.
     */
    TargetCandidate target = null;
    /**
     * Distance to the player, cached by followPlayer and the down state; stays -1 until first
     * measured.
     */
    int playerDistance = -1;
    /**
     * Cached result of Game.isWithin(bounds, Game.viewArea) from the last state 0 or followPlayer
     * pass; other ticks read the stale value.
     */
    boolean onScreen = false;
    /**
     * Enemy picked by findNearestEnemy; performAttack aims at it and state 0 drops it once it is
     * dead.
     */
    GameObject targetUnit;
    /**
     * Set by chooseNextTarget; while true, state 1 does not restart searchTarget after a hit.
     */
    boolean routePending = false;
    /**
     * While true and the unit is on screen, state 0 stops moving and fires at targetUnit every
     * tick instead of finishing its other steps.
     */
    boolean searching = false;
    /**
     * Set when a candidate gives no action; state 0 uses it, with lockedOn, to look for a type 2
     * candidate.
     */
    boolean pendingAttack = false;
    /**
     * Checked with pendingAttack in state 0; the methods here only ever set it to false.
     */
    boolean lockedOn = false;
    /**
     * Static, so it is shared by every UnitAi. It is cleared whenever a companion starts or
     * cancels an attack order, and resetState(false) reads it to decide whether searching
     * continues.
     */
    public static boolean pendingReset = false;
    /**
     * Revive time left, in milliseconds; loaded from reviveSeconds times 1000 on entering state 4
     * and reduced by MathUtil.frameTime each tick.
     */
    int countdownMs = 0;
    /**
     * Ticks left before the next one-point rise of stats[8].
     */
    int regenDelay = 0;
    /**
     * Animation played, with setFlipped(flipped), each time a ready attack order is advanced.
     */
    int actionIndex;
    boolean flipped;
    /**
     * Indexed by stats[2]: column 0 is the fallback cap for stats[17], column 1 reloads stats[10]
     * and column 2 sets the stats[11] recovery length.
     */
    static int[][] unitStats;
    /**
     * Seconds before a downed unit's countdown runs out, indexed by Game.difficulty.
     */
    static int[] reviveSeconds;
    /**
     * One row per sprite frame of animation 35; column 0 is the angle when facing direction 0,
     * column 1 any other facing.
     */
    public static int[][] attackTable;

    final void tick() {
        // stats[17] is the cap that regeneration and revive restore stats[8] to, so zero or below
        // is replaced from the per-type table first.
        if (super.stats[17] <= 0) {
            super.stats[17] = unitStats[super.stats[2]][0];
        }
        if (regenDelay > 0) {
            regenDelay--;
        }
        // raise stats[8] by one every 10 ticks until it reaches stats[17]
        if (regenDelay <= 0 && isCompanion() && super.stats[8] > 0 && super.stats[8] < super.stats[17]) {
            regenDelay = 10;
            super.stats[8]++;
        }
        // During a cutscene only an attack animation already playing keeps firing hit boxes;
        // performAttack(false) leaves the animation as it is, and the body height and hit checks
        // at the end are skipped too.
        if (Game.cutscene != null) {
            if (isAttackAnim()) {
                performAttack(false);
            }
            return;
        }
        // The attack order runs instead of the state machine while it is not ready or stats[11]
        // recovery is still counting. A companion in state 4 skips it. resetState(false) runs on
        // every such tick, so stats[10] is reloaded, stats[11] cleared and the state forced to 0
        // before the checks below.
        if (attackOrder != null && (!attackOrder.ready || super.stats[11] > 0) && (!isCompanion() || state != 4)) {
            attackOrder.update();
            resetState(false);
            if (isAttackAnim()) {
                findNearestEnemy();
                performAttack(false);
            }
            // updateRecovery returns true while stats[11] counts down and plays the recovery
            // animation, so the order's action starts only after recovery ends.
            if (!updateRecovery() && attackOrder.ready) {
                setFlipped(flipped);
                this.sprite.play(actionIndex, 1);
                attackOrder.advance();
            }
            // A finished animation is restarted so it keeps looping while the order runs.
            if (this.sprite.isFinished()) {
                this.sprite.play(this.sprite.animationId, 1);
            }
            // Once the order is done the field is cleared, and the next tick runs the state
            // machine again.
            if (attackOrder.isDone()) {
                attackOrder = null;
            }
        } else {
            switch (state) {
                case 0:
                    // State 0 does nothing for other units, and for a companion it does nothing
                    // while recovery is counting.
                    if (isCompanion() && !updateRecovery()) {
                        if (pendingAttack) {
                            if (this.lockedOn && pendingTarget == null) {
                                pendingAttack = false;
                                // anyRange true ignores the facing box and the 11520 cost limit; a
                                // candidate closer than 7 tiles is used at once, and a farther one
                                // is walked to in state 3.
                                target = findTargetOfType(2, true);
                                if (target != null) {
                                    if (Game.tileDistance(super.posX, posY, target.x, target.y) < 7) {
                                        chooseNextTarget();
                                        break;
                                    }
                                    faceToward(super.posX, posY, target.x, target.y);
                                    setTargetPoint(target.x, target.y);
                                    setState(3);
                                }
                            }
                        } else {
                            // Without a pending attack any earlier route flag is dropped, so a
                            // later hit may restart searchTarget.
                            routePending = false;
                        }
                        if (pendingTarget == null) {
                            // In command mode, or while stats[16] is 0, the unit stays where it is
                            // and only fixes its pose for the ground below; otherwise it follows
                            // the player.
                            if (Game.player.inCommandMode() || super.stats[16] == 0) {
                                onScreen = Game.isWithin(bounds, Game.viewArea);
                                if (super.stats[16] == 0 && !searching) {
                                    searchTarget();
                                }
                                if (isCompanion()) {
                                    updateTerrain();
                                }
                                // terrain[8] of 1 returns a crouching unit to standing animation
                                // 0; values 3 to 7 switch a standing unit to crouch animation 5.
                                if (terrain[8] == 1) {
                                    if (isCrouchAnim(this.sprite.animationId)) {
                                        setAnimation(0);
                                    }
                                } else if ((terrain[8] == 3 || terrain[8] == 4 || terrain[8] == 5 || terrain[8] == 6 || terrain[8] == 7) && !isCrouchAnim(this.sprite.animationId)) {
                                    setAnimation(5);
                                }
                            } else {
                                followPlayer();
                                retryMove();
                            }
                            // retryMove may already have sent the unit walking in state 3;
                            // breaking here keeps the search steps below from stopping it.
                            if (state == 3) {
                                break;
                            }
                            // When the target dies another is looked for; if none is found the
                            // search ends and a ready attack order moves on to its next action.
                            if (searching && targetUnit != null && GameObject.isDead(targetUnit)) {
                                targetUnit = null;
                                findNearestEnemy();
                                if (targetUnit == null) {
                                    searching = false;
                                    if (attackOrder != null && attackOrder.ready) {
                                        setFlipped(flipped);
                                        this.sprite.play(actionIndex, 1);
                                        attackOrder.advance();
                                    }
                                }
                            }
                            if (searching && onScreen) {
                                if (targetUnit == null) {
                                    findNearestEnemy();
                                }
                                if (targetUnit != null) {
                                    // Velocity is zeroed so the unit fires from where it stands;
                                    // performAttack(true) also picks the attack animation from the
                                    // aim angle.
                                    velX = 0;
                                    velY = 0;
                                    performAttack(true);
                                    break;
                                } else {
                                    searching = false;
                                    if (attackOrder != null && attackOrder.ready) {
                                        setFlipped(flipped);
                                        this.sprite.play(actionIndex, 1);
                                        attackOrder.advance();
                                    }
                                }
                            }
                        } else {
                            // With a pendingTarget the unit walks with animation 3 until within
                            // 1280 of its target point, then takes the next candidate.
                            if (this.sprite.animationId != 3) {
                                setAnimation(3);
                            }
                            if (hasArrived(1280)) {
                                chooseNextTarget();
                                break;
                            }
                        }
                    }
                    break;
                case 1:
                    if (previousState == 1) {
                        break;
                    }
                    // stats[15] is refilled to 3 on every tick spent here, so the hit scan in
                    // updateAiAction stays off for three more ticks after the unit leaves state 1.
                    super.stats[15] = 3;
                    if (this.sprite.isFinished()) {
                        if (super.previousAnimation >= 0 && super.previousAnimation == 21) {
                            setAnimation(0);
                            setAnimation(super.previousAnimation);
                        }
                        // Other units go straight back to state 0 once the hit animation ends.
                        if (!isCompanion()) {
                            setState(0);
                            break;
                        }
                        // The test passes when stats[8] is zero or below. The countdown is in
                        // milliseconds, so a reviveSeconds entry of 5 gives 5000.
                        if (isExhausted()) {
                            setState(4);
                            if (Game.player.inCommandMode()) {
                                setAnimation(23);
                            }
                            countdownMs = reviveSeconds[Game.difficulty] * 1000;
                            break;
                        }
                        // The search restarts only if the unit was in state 0 before the hit, had
                        // no pendingTarget and no route flag.
                        if (pendingTarget == null && previousState == 0 && !routePending) {
                            searchTarget();
                        }
                        // Goes back to the state held before the hit; with previousState at -1 the
                        // unit stays in state 1.
                        if (previousState != -1) {
                            setState(previousState);
                            break;
                        }
                    }
                    break;
                case 2:
                    // Fires on every tick without changing the animation and returns to state 0
                    // when it finishes; this is skipped while recovery counts.
                    if (isCompanion() && !updateRecovery()) {
                        performAttack(false);
                        if (this.sprite.isFinished()) {
                            setState(0);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (!isCompanion()) {
                        setState(0);
                        break;
                    }
                    // The walk animation is started again if another one replaced it or it ended.
                    if (this.sprite.animationId != 3 || this.sprite.isFinished()) {
                        setAnimation(3);
                    }
                    if (hasArrived(1280)) {
                        // resetState(true) cancels any running order without changing state; a
                        // candidate with actionId above 0 then starts a fresh order, and target
                        // moves to the candidate at nextIndex, or null when it is negative.
                        resetState(true);
                        if (target != null && target.actionId > 0) {
                            if (isCompanion()) {
                                pendingReset = false;
                            }
                            attackOrder = null;
                            attackOrder = new AttackOrder();
                            int attackId = AttackOrder.indexFor(target.actionId);
                            attackOrder.load(attackId);
                            attackOrder.start();
                            if (target.nextIndex < 0) {
                                target = null;
                            } else {
                                target = GameObject.candidateAt(target.nextIndex);
                            }
                        }
                        setState(0);
                        break;
                    }
                    // Keeps steering to the pending destination; without one the unit stands still
                    // but stays in state 3, so arrival is tested again next tick.
                    if (pendingTarget != null && pendingTarget.destination != null) {
                        setTargetPoint(pendingTarget.destination.x, pendingTarget.destination.y);
                        break;
                    } else {
                        velX = 0;
                        velY = 0;
                    }
                    break;
                case 4:
                    // down: the countdown runs until the player revives this unit or it runs out
                    if (!isCompanion()) {
                        break;
                    }
                    countdownMs -= MathUtil.frameTime;
                    // While time is left outside command mode the unit shows effect 5 when the
                    // player is closer than 30, where a press of the key code revives it, or
                    // effect 19 when farther away.
                    if (countdownMs >= 0 && !Game.player.inCommandMode()) {
                        playerDistance = Game.distance(Game.player, this);
                        if (playerDistance < 30) {
                            spawnEffect(5, super.posX, posY);
                            refreshStatus();
                            if (Game.isKeyPressed(16416)) {
                                resetOnRevive();
                                target = null;
                                resetState(false);
                                setAnimation(0);
                                countdownMs = 0;
                                // Revive restores stats[8] to the full cap held in stats[17].
                                super.stats[8] = super.stats[17];
                                setState(0);
                            }
                        } else {
                            spawnEffect(19, super.posX, posY);
                            refreshStatus();
                        }
                    } else {
                        // Reached when the countdown has run out or in command mode: with no
                        // focusUnit, or one on another team, the level ends with resultCode 1 if
                        // this unit is visible; off screen, command mode is cancelled and event 22
                        // is sent.
                        if (Game.isWithin(bounds, Game.viewArea) && (Game.focusUnit == null || Game.focusUnit.team != team)) {
                            Game.resultCode = 1;
                            Game.finishLevel();
                        } else if (Game.focusUnit == null || Game.focusUnit.team != team) {
                            if (Game.player.inCommandMode()) {
                                Game.player.cancelCommand();
                                countdownMs = 0;
                                setAnimation(32);
                            }
                            Game.sendEvent(this, 22);
                        }
                    }
                    break;
            }
        }
        // A downed unit skips the idle timer, the body height refresh and the hit scan.
        if (state != 4) {
            if (attackOrder == null && Game.cutscene == null && isCompanion()) {
                idleTimeout();
            }
            // bodyHeight is refreshed before updateAiAction, because its hit scan compares heights
            // with other objects.
            if (isCompanion() || attackOrder != null) {
                updateBodyHeight();
                updateAiAction();
            }
        }
    }

    /**
     * While currentAction is 40 to 45, updateAiAction returns before its cooldown and hit checks.
     */
    private boolean isBusyState() {
        switch (currentAction()) {
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                return true;
            default:
                return false;
        }
    }

    /**
     * Uses up the current candidate: one with actionId above 0 starts its attack order and moves
     * target along the nextIndex chain; otherwise pendingAttack is set and targetUnit dropped, so
     * state 0 looks again.
     */
    private void chooseNextTarget() {
        routePending = true;
        lockedOn = false;
        if (isCompanion()) {
            pendingReset = false;
        }
        pendingTarget = null;
        if (target != null && target.actionId > 0) {
            if (isCompanion()) {
                pendingReset = false;
            }
            attackOrder = null;
            attackOrder = new AttackOrder();
            int attackId = AttackOrder.indexFor(target.actionId);
            attackOrder.load(attackId);
            attackOrder.start();
            if (target.nextIndex < 0) {
                target = null;
            } else {
                target = GameObject.candidateAt(target.nextIndex);
            }
        } else {
            pendingAttack = true;
            targetUnit = null;
        }
    }

    /**
     * Looks only for type 3 candidates inside the facing box; one more than 2 tiles away and not
     * within 512 becomes the walk target, and any other result stops the unit with pendingAttack
     * set.
     */
    private void searchTarget() {
        target = findTargetOfType(3, false);
        if (target != null && Game.tileDistance(super.posX, posY, target.x, target.y) > 2 && !isNear(target.x, target.y, 512)) {
            setTargetPoint(target.x, target.y);
        } else {
            target = null;
            stopMoving();
            pendingAttack = true;
            targetUnit = null;
        }
    }

    private boolean isCompanion() {
        if (super.stats[0] == 0) {
            return true;
        }
        return false;
    }

    /**
     * A missing stats array counts as exhausted, as does stats[8] at zero or below.
     */
    private boolean isExhausted() {
        if (super.stats != null && super.stats[8] > 0) {
            return false;
        }
        return true;
    }

    /**
     * true cancels any order and leaves the state unchanged. false reloads stats[10], clears
     * recovery and returns to state 0, keeping searching only for a companion while pendingReset
     * is set.
     */
    public final void resetState(boolean cancelOrder) {
        pendingTarget = null;
        routePending = false;
        pendingAttack = false;
        lockedOn = false;
        // stats[12] is the idle tick counter used by idleTimeout.
        super.stats[12] = 0;
        velX = 0;
        velY = 0;
        if (cancelOrder && attackOrder != null) {
            attackOrder.cancel();
            attackOrder = null;
            if (isCompanion()) {
                pendingReset = false;
            }
        } else if (!cancelOrder) {
            // Reloading stats[10] gives the unit a full run of firing ticks before
            // tickAttackCooldown forces recovery again.
            super.stats[10] = unitStats[super.stats[2]][1];
            super.stats[11] = 0;
            if (isCompanion() && pendingReset) {
                searching = true;
            } else {
                targetUnit = null;
                searching = false;
            }
            setState(0);
        }
    }

    /**
     * Returns the nearest candidate of the given type whose ownerId is -1; the scan stops at the
     * first null slot, and ties keep the earlier slot because only a strictly lower cost replaces
     * the best.
     */
    public final TargetCandidate findTargetOfType(int type, boolean anyRange) {
        int bestIndex = -1;
        int bestCost = -1;
        TargetCandidate origin = new TargetCandidate(super.posX, posY);
        for (int i = 0; GameObject.candidates.length > i && GameObject.candidates[i] != null; i++) {
            if (GameObject.candidates[i].type == type && GameObject.candidates[i].ownerId == -1 && (anyRange || isInSearchArea(GameObject.candidates[i].x, GameObject.candidates[i].y))) {
                int cost = GameObject.distanceBetween(GameObject.candidates[i], origin);
                if (bestCost == -1) {
                    bestCost = cost;
                    bestIndex = i;
                }
                if (bestCost > cost) {
                    bestCost = cost;
                    bestIndex = i;
                }
            }
        }
        // Without anyRange the nearest match must also cost 11520 or less; with costs 9000 and
        // 12000 the first is returned, and with only 12000 the result is null.
        if (bestIndex != -1 && (anyRange || bestCost <= 11520)) {
            return GameObject.candidates[bestIndex];
        }
        return null;
    }

    /**
     * For facing direction 0 the unit's position must fall in the box from x-11520 to x and
     * y-11520 to y+11520, so the candidate lies up to 11520 to one side; direction 4 uses the
     * mirror box from x to x+11520, and any other direction matches nothing.
     */
    public final boolean isInSearchArea(int x, int y) {
        if (GameObject.directionOf(facing) == 0) {
            if (Game.pointInRect(super.posX, posY, x - 11520, y - 11520, x, y + 11520)) {
                return true;
            } else {
                return false;
            }
        } else if (GameObject.directionOf(facing) == 4) {
            if (Game.pointInRect(super.posX, posY, x, y - 11520, x + 11520, y + 11520)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Counts ticks spent in animation 0; the 150th plays animation 34 and resets the count, and
     * any other animation resets it too, so an idle pose must run 150 ticks unbroken.
     */
    private void idleTimeout() {
        if (sprite.animationId == 0) {
            super.stats[12]++;
            if (super.stats[12] < 150) {
                return;
            }
            setAnimation(34);
        }
        super.stats[12] = 0;
    }

    /**
     * Reads the terrain at the current position with motion saved first; every saved field is
     * written back at the end, so these checks leave position and motion unchanged except where
     * not engaged.
     */
    private void retryMove() {
        if (this.velX == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
            return;
        }
        int savedX = super.posX;
        int savedY = this.posY;
        int savedVelX = this.velX;
        int savedVelY = this.velY;
        int savedAccelX = this.accelX;
        int savedAccelY = this.accelY;
        updateBounds();
        updateTerrain();
        if (terrain[8] == 1) {
            if (isCrouchAnim(sprite.animationId)) {
                setAnimation(0);
            }
        } else if ((terrain[8] == 3 || terrain[8] == 4 || terrain[8] == 5 || terrain[8] == 6 || terrain[8] == 7) && !isCrouchAnim(sprite.animationId)) {
            // Uses crouch animation 6 here, while the state 0 pass uses 5 for the same terrain
            // values.
            setAnimation(6);
        }
        // On terrain 0, 2 or 3 the unit turns to the player and walks in state 3 to the pending
        // destination or the player; the saved motion is zeroed first, so the restore below
        // overwrites whatever setTargetPoint left in these fields.
        if (!isEngaged()) {
            savedVelX = 0;
            savedAccelX = 0;
            savedVelY = 0;
            savedAccelY = 0;
            faceToward(savedX, savedY, Game.player.posX, Game.player.posY);
            if (pendingTarget != null && pendingTarget.destination != null) {
                setTargetPoint(pendingTarget.destination.x, pendingTarget.destination.y);
            } else {
                setTargetPoint(Game.player.posX, Game.player.posY);
            }
            setState(3);
        }
        super.posX = savedX;
        this.posY = savedY;
        this.velX = savedVelX;
        this.velY = savedVelY;
        this.accelX = savedAccelX;
        this.accelY = savedAccelY;
        updateBounds();
    }

    /**
     * True for any terrain[8] other than 0, 2 and 3, including 1 and 4 to 7.
     */
    private boolean isEngaged() {
        if (terrain[8] != 0 && terrain[8] != 2 && terrain[8] != 3) {
            return true;
        }
        return false;
    }

    /**
     * Also covers crouching attack animations 12 to 17, so a unit firing from a crouch keeps the
     * crouch bodyHeight.
     */
    static boolean isCrouchAnim(int animId) {
        switch (animId) {
            case 5:
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                return true;
            default:
                return false;
        }
    }

    /**
     * Other methods treat bodyHeight == 5120 as the crouch test, so these two values must stay
     * different.
     */
    private void updateBodyHeight() {
        if (isCrouchAnim(sprite.animationId)) {
            bodyHeight = 5120;
        } else {
            bodyHeight = 12800;
        }
    }

    /**
     * Always records the old state, even when it equals the new one, which is how state 1 can see
     * previousState equal to 1.
     */
    private void setState(int state) {
        previousState = this.state;
        this.state = state;
    }

    /**
     * Order of checks: a downed companion enters state 4; busy actions 40 to 45 stop here; a
     * positive stats[15] is counted down instead of checking hits; then come the hit scan and the
     * alert check.
     */
    private void updateAiAction() {
        // Same entry into state 4 as in state 1, so a unit brought to zero outside a hit reaction
        // still goes down.
        if (super.stats[8] <= 0 && isCompanion()) {
            countdownMs = reviveSeconds[Game.difficulty] * 1000;
            if (Game.player.inCommandMode()) {
                setAnimation(23);
            }
            setState(4);
            return;
        }
        if (isBusyState()) {
            return;
        }
        if (super.stats[15] > 0) {
            super.stats[15]--;
            return;
        }
        // Hits and alerts are checked only outside state 1, and not while state 0 is walking to a
        // pendingTarget.
        if (state != 1 && (state != 0 || pendingTarget == null)) {
            // Only objects whose stats[0] is 1, 5 or 8 can hit. A taller one returns from the
            // whole method, which also skips the alert check below. The first that can hit applies
            // half its damage (damageOf 30 gives 15), and the break allows only one hit per tick.
            for (int index = 0; index < Game.objectCount; index++) {
                int type;
                if ((type = Game.objects[index].stats[0]) == 1 || type == 5 || type == 8) {
                    if (Game.objects[index].bodyHeight > bodyHeight) {
                        return;
                    }
                    if (Game.canHit(Game.objects[index], this)) {
                        // The hitting object is put in state 2, and an interruptible order that is
                        // not ready is interrupted before the hit animation 21 plays.
                        Game.objects[index].state = 2;
                        if (attackOrder != null && !attackOrder.ready && attackOrder.isInterruptible()) {
                            attackOrder.interrupt();
                        }
                        setAnimation(21);
                        if (isCompanion()) {
                            applyDamage(this, GameObject.damageOf(type) >> 1, 0, 0, 0, 1);
                        }
                        velX = 0;
                        velY = 0;
                        Game.playSound(18);
                        setState(1);
                        break;
                    }
                }
            }
            // playerDistance is a cached field that starts at -1, so it passes the 90 limit until
            // followPlayer or the down state first measures it; onScreen must already be true
            // from an earlier tick.
            if (state == 0 && attackOrder == null && isCompanion() && Game.alertLevel > 0 && onScreen && playerDistance <= 90) {
                // The unit takes the hero's target and restarts its search; setState(0) records 0
                // as previousState.
                targetUnit = Game.player.target;
                searchTarget();
                setState(0);
            }
        }
    }

    /**
     * Returns true while stats[11] counts down, which makes callers skip their normal work for
     * that tick; at zero the unit returns to state 0.
     */
    private boolean updateRecovery() {
        if (super.stats[11] > 0) {
            super.stats[11]--;
            if (currentAction() != 58 && currentAction() != 59) {
                // A crouching unit, with bodyHeight 5120, recovers with animation 59 and a
                // standing one with 58; a finished recovery animation is replayed until the count
                // ends.
                if (bodyHeight == 5120) {
                    setAnimation(59);
                } else {
                    setAnimation(58);
                }
            }
            if (super.stats[11] == 0) {
                setState(0);
            } else if (sprite.isFinished()) {
                sprite.play(currentAction(), 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs only on ticks that fire a hit box: each one uses a tick of stats[10], and at zero the
     * order is interrupted, stats[10] reloaded and stats[11] recovery started; with table values
     * 20 and 15 a unit fires 20 times, then recovers for 15 ticks.
     */
    private void tickAttackCooldown() {
        if (super.stats[11] > 0) {
            return;
        }
        super.stats[10]--;
        if (super.stats[10] <= 0) {
            super.previousAnimation = sprite.animationId;
            if (attackOrder != null) {
                attackOrder.interrupt();
            }
            super.stats[10] = unitStats[super.stats[2]][1];
            super.stats[11] = unitStats[super.stats[2]][2];
        }
    }

    /**
     * Needs category 1, active and alive; when the hero has a target and more than one candidate,
     * the unit must also be on a different team from that target.
     */
    private static boolean isValidTarget(GameObject unit) {
        if (unit.category == 1 && unit.isActive() && !GameObject.isDead(unit) && (Game.player.target == null || PlayerUnit.candidateCount == 1 || PlayerUnit.candidateCount > 1 && unit.team != Game.player.target.team)) {
            return true;
        }
        return false;
    }

    private void findNearestEnemy() {
        // The current target is kept while it is alive and the hero lists one candidate, or several
        // and it is on a different team from the hero's target, if he has one.
        if (targetUnit != null && !GameObject.isDead(targetUnit) && (PlayerUnit.candidateCount == 1 || PlayerUnit.candidateCount > 1 && (Game.player.target == null || targetUnit.team != Game.player.target.team))) {
            return;
        }
        targetUnit = null;
        // Keeps the first enemy with the lowest distance, since only a strictly smaller cost
        // replaces it; 999999 is the starting bound.
        int bestCost = 999999;
        for (int i = 0; i < Game.enemyCount; i++) {
            int cost;
            if (Game.enemies[i] != null && isValidTarget(Game.enemies[i]) && (cost = Game.distance(this, Game.enemies[i])) < bestCost) {
                targetUnit = null;
                targetUnit = Game.enemies[i];
                bestCost = cost;
            }
        }
        if (targetUnit != null) {
            // The unit steers toward the new target at once.
            setTargetPoint(targetUnit.posX, targetUnit.posY);
        }
    }

    /**
     * An all-zero box means the current frame has no hit box, so performAttack spawns nothing and
     * the cooldown does not tick.
     */
    private boolean hasHitBox() {
        if (hitBox[0] == 0 && hitBox[1] == 0 && hitBox[2] == 0 && hitBox[3] == 0) {
            return false;
        }
        return true;
    }

    private boolean isAttackAnim() {
        switch (sprite.animationId) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 35:
                return true;
            default:
                return false;
        }
    }

    /**
     * Rows out of range fall back to row 0, so a frame past the end of the table uses the first
     * row's angles.
     */
    private static int lookupAttackTable(int index, boolean flag) {
        if (index < 0 || index >= attackTable.length) {
            index = 0;
        }
        if (flag) {
            return attackTable[index][0];
        } else {
            return attackTable[index][1];
        }
    }

    /**
     * Any call sets stance 2, works out an aim angle, fires the hit box if there is one and, when
     * animate is true, picks the attack animation from that angle.
     */
    private void performAttack(boolean animate) {
        setStance(2);
        int angle;
        // Without a target angle takes fixed values by animation and facing; with one it is the
        // angle toward it.
        if (targetUnit == null) {
            switch (sprite.animationId) {
                case 11:
                case 13:
                    if (GameObject.directionOf(facing) == 0) {
                        angle = 149;
                        break;
                    } else {
                        angle = 234;
                    }
                    break;
                case 35:
                    // Animation 35 takes its angle from the current frame's row of attackTable.
                    angle = lookupAttackTable(sprite.frame, GameObject.directionOf(facing) == 0);
                    break;
                default:
                    if (GameObject.directionOf(facing) == 0) {
                        angle = 128;
                        break;
                    } else {
                        angle = 0;
                    }
                    break;
            }
        } else {
            setTargetPoint(targetUnit.posX, targetUnit.posY);
            angle = MathUtil.angle(targetUnit.posX - super.posX, targetUnit.posY - posY);
        }
        if (hasHitBox()) {
            // scale the hit box around the unit by stats[1] percent
            if (super.stats[1] > 0) {
                // Offsets from the unit are scaled and integer division truncates toward zero:
                // with stats[1] at 150, an edge 1000 to the right moves to 1500; the result is
                // written back into hitBox.
                int dx0 = (hitBox[0] - super.posX) * super.stats[1] / 100;
                int dx1 = (hitBox[2] - super.posX) * super.stats[1] / 100;
                int dy0 = (hitBox[1] - posY) * super.stats[1] / 100;
                int dy1 = (hitBox[3] - posY) * super.stats[1] / 100;
                hitBox[0] = super.posX + dx0;
                hitBox[2] = super.posX + dx1;
                hitBox[1] = posY + dy0;
                hitBox[3] = posY + dy1;
            }
            // spawnAttack gets the scaled top-left corner, attackPower and the unit's position.
            Game.spawnAttack(3, angle, hitBox[0], hitBox[1], attackPower, super.posX, posY, 0);
            tickAttackCooldown();
        }
        if (animate) {
            playAttackAnimation(angle);
        }
    }

    /**
     * Example: angle 160 falls in the band below 170, giving 13 when crouched or 11 when standing.
     */
    private void playAttackAnimation(int angle) {
        // Values from 21 to 245 pick a band about 21 wide. Anything outside, including 0, uses the
        // first band's fallback. Crouching units use animations 12 to 17, others 9 to 11.
        if (angle >= 21 && angle <= 245) {
            if (angle < 42) {
                if (bodyHeight == 5120) {
                    setAnimation(12);
                } else {
                    setAnimation(10);
                }
            } else if (angle < 64) {
                if (bodyHeight == 5120) {
                    setAnimation(16);
                } else {
                    setAnimation(10);
                }
            } else if (angle < 85) {
                if (bodyHeight == 5120) {
                    setAnimation(17);
                } else {
                    setAnimation(10);
                }
            } else if (angle < 106) {
                if (bodyHeight == 5120) {
                    setAnimation(16);
                } else {
                    setAnimation(10);
                }
            } else if (angle < 128) {
                if (bodyHeight == 5120) {
                    setAnimation(12);
                } else {
                    setAnimation(10);
                }
            } else if (angle < 149) {
                if (bodyHeight == 5120) {
                    setAnimation(12);
                } else {
                    setAnimation(9);
                }
            } else if (angle < 170) {
                if (bodyHeight == 5120) {
                    setAnimation(13);
                } else {
                    setAnimation(11);
                }
            } else if (angle < 192) {
                if (bodyHeight == 5120) {
                    setAnimation(14);
                } else {
                    setAnimation(11);
                }
            } else if (angle < 213) {
                if (bodyHeight == 5120) {
                    setAnimation(15);
                } else {
                    setAnimation(11);
                }
            } else if (angle < 234) {
                if (bodyHeight == 5120) {
                    setAnimation(14);
                } else {
                    setAnimation(11);
                }
            } else if (bodyHeight == 5120) {
                setAnimation(13);
            } else {
                setAnimation(11);
            }
        } else if (bodyHeight == 5120) {
            setAnimation(12);
        } else {
            setAnimation(9);
        }
    }

    /**
     * While the current animation is 21 previousAnimation is not overwritten, so the animation
     * before the hit stays recorded.
     */
    private void setAnimation(int animId) {
        switch (sprite.animationId) {
            case 21:
                break;
            default:
                super.previousAnimation = sprite.animationId;
                break;
        }
        startAnimation(animId, 1);
    }

    /**
     * Updates the cached playerDistance and onScreen on every call.
     */
    private void followPlayer() {
        playerDistance = Game.distance(Game.player, this);
        onScreen = Game.isWithin(bounds, Game.viewArea);
        if (onScreen) {
            if (sprite.isFinished()) {
                if (bodyHeight == 5120) {
                    setAnimation(5);
                } else {
                    setAnimation(0);
                }
            }
            // On screen the unit only keeps walking at 512 toward the player if it was already
            // moving and is at least 512 away horizontally; touching the player's bounds or not
            // moving stops it in the idle pose.
            if (!searching && (velX != 0 || velY != 0) && MathUtil.abs(super.posX - Game.player.posX) >= 512) {
                if (Game.overlaps(bounds, Game.player.bounds)) {
                    velX = 0;
                    velY = 0;
                    if (bodyHeight == 5120) {
                        setAnimation(5);
                    } else {
                        setAnimation(0);
                    }
                } else {
                    if (super.posX < Game.player.posX) {
                        velX = 512;
                        setFlipped(false);
                    } else {
                        velX = -512;
                        setFlipped(true);
                    }
                    setAnimation(3);
                }
            } else if (!searching) {
                if (bodyHeight == 5120) {
                    setAnimation(5);
                } else {
                    setAnimation(0);
                }
                velX = 0;
                velY = 0;
            }
        } else if (playerDistance <= 195) {
            routePending = false;
            setTargetPoint(Game.player.posX, Game.player.posY);
            if (sprite.animationId != 3 && sprite.animationId != 6 || sprite.isFinished()) {
                if (bodyHeight == 5120) {
                    setAnimation(6);
                } else {
                    setAnimation(3);
                }
            }
            if (Game.player.velX != 0) {
                velX = Game.player.velX;
            } else {
                if (super.posX < Game.player.posX) {
                    velX = 1280;
                } else {
                    velX = -1280;
                }
            }
            if (MathUtil.abs(posY - Game.player.posY) < 7680) {
                velY = 0;
            } else {
                if (posY < Game.player.posY) {
                    velY = 512;
                } else {
                    velY = -512;
                }
            }
        } else {
            // too far away: place the unit right beside the player
            routePending = false;
            setTargetPoint(Game.player.posX, Game.player.posY);
            if (super.posX < Game.player.posX) {
                // 176 + 15 puts the unit 191 away on the side it came from. The vertical gap is
                // clamped to 7680, above or below as it was.
                super.posX = Game.player.posX - 176 - 15;
            } else {
                super.posX = Game.player.posX + 176 + 15;
            }
            // Example: a unit 10000 below the player is placed 7680 below; one 3000 below keeps
            // its height.
            if (MathUtil.abs(posY - Game.player.posY) >= 7680) {
                if (posY < Game.player.posY) {
                    posY = Game.player.posY - 7680;
                } else {
                    posY = Game.player.posY + 7680;
                }
            }
            velX = 0;
            velY = 0;
        }

    }

    /**
     * Draws nothing at zero or below; otherwise whole seconds, rounded down, so 4999 shows as 4.
     */
    public final void drawCountdown() {
        if (countdownMs <= 0) {
            return;
        }
        Game.fonts[4].setColor(3);
        Game.fonts[4].drawString(MathUtil.graphics, Integer.toString(countdownMs / 1000), 154, 31, 3);
    }
}
