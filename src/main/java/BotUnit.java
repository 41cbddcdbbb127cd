import javax.microedition.lcdui.Graphics;

/**
 * The companion and other script-driven bots (entity kind 8): follows the hero, walks to waypoints
 * from the registry, runs their scripts, takes hits from strikers and counts down when exhausted.
 */
final class BotUnit extends Entity {
    Point waypoint = null;
    int heroDistance = -1;
    boolean visible = false;
    Entity chaseTarget;
    boolean atWaypoint = false;
    boolean engaging = false;
    boolean awaitingOrder = false;
    boolean sortie = false;
    public static boolean aggressive = false;
    int timeoutMs = 0;
    int refillDelay = 0;
    int savedAnim;
    boolean savedFacingLeft;
    static int[][] unitStats;
    static int[] timeLimits;
    public static int[][] angleTable;

    final void tick() {
        // stats[14] is the cap that stats[5] climbs toward; a zero or negative cap is
        // refilled from column 0 of unitStats for the row in stats[2].
        if (this.stats[14] <= 0) {
            this.stats[14] = unitStats[this.stats[2]][0];
        }

        if (refillDelay > 0) refillDelay--;
        // stats[5] only rises while it is above zero and below the cap, at most one step every
        // 10 ticks; once it reaches zero, checkAggro moves the bot into state 4.
        if (refillDelay <= 0 && this.isCompanion() && this.stats[5] > 0 && this.stats[5] < this.stats[14]) {
            refillDelay = 10;
            this.stats[5]++;
        }
        // while a cutscene runs, nothing below executes, and that includes the idle, body height and
        // aggro checks at the end of tick.
        if (GameWorld.mainTrack != null) {
            if (this.isFiringAnim()) this.fire(false);
            return;
        }

        // A scripted track drives the bot unless it is suspended with no stun left, or the bot is
        // the companion and in the countdown state 4.
        if (track != null && (!track.suspended || this.stats[8] > 0) && !(this.isCompanion() && this.state == 4)) {
            this.track.update();
            // resetState(false) also forces state 0 and refills the stats[7] countdown on every
            // tick the track runs.
            this.resetState(false);
            if (this.isFiringAnim()) {
                this.findNearestTarget();
                this.fire(false);
            }
            // Once the stun is over, a suspended track resumes from the facing and animation saved
            // before the pause.
            if (!this.isStunned() && this.track.suspended) {
                this.setFacingLeft(this.savedFacingLeft);
                this.sprite.setAnim(this.savedAnim, 1);
                this.track.resume();
            }
            if (this.sprite.isFinished()) this.sprite.setAnim(this.sprite.anim, 1);
            // A finished track is dropped, so the next tick falls through to the attached or
            // state-machine branches.
            if (this.track.isDone()) this.track = null;
        } else if (partner != null) {
            if (partner.velX == 0 && partner.velY == 0) {
                // The bot stays attached only while the lead entity can reach the attached
                // object's sector; otherwise it detaches.
                if (GameWorld.isPointInRect(GameWorld.leadEntity.posX, GameWorld.leadEntity.posY, this.partner.hitRect)) {
                    if (GameWorld.player.velX == 0 && GameWorld.player.velY == 0) {
                        if (this.sprite.isFinished()) this.playAnim(0);
                    } else {
                        this.setFacingLeft(GameWorld.player.velX < 0);
                        this.playAnim(4);
                        // While the hero walks, the bot moves with the hero's own step, so the two
                        // keep their spacing.
                        this.posX += GameWorld.player.velX;
                        this.posY += GameWorld.player.velY;
                    }
                } else this.partner = null;
            } else if (this.currentAnim() == 84) {
                // The landing spot is 2560 units to the side the bot faces, measured from the
                // hero's x, so facing decides which side of the hero it ends on.
                int targetX = (this.isFacingLeft() ? -2560 : 2560) + GameWorld.player.posX;
                int steps;
                // When two or fewer animation steps remain, snap onto the target spot and return
                // to frame 0; otherwise close 1/steps of the remaining gap per tick. Example: 40
                // units away with 4 steps left moves 10 units this tick.
                if ((steps = this.sprite.getFrameCount() - this.sprite.animFrame) <= 1) {
                    this.playAnim(0);
                    this.posX = targetX;
                } else this.posX += (targetX - this.posX) / steps;
                this.posY = GameWorld.player.posY;
            } else {
                this.playAnim(0);
                this.posX += GameWorld.player.partner.velX;
                this.posY += GameWorld.player.partner.velY;
            }
        } else {
            switch (this.state) {
                case 1:
                    // State 1 holds a hit reaction. Entering it again from state 1 does nothing
                    // until some other state runs first.
                    if (this.nextState == 1) break;
                    // stats[12] = 3 makes checkAggro skip its scan for the next three ticks
                    // after the reaction ends.
                    this.stats[12] = 3;
                    if (this.sprite.isFinished()) {
                        if (this.lastAnim >= 0) {
                            // Animations 25 and 28 are the hit reactions, so they map back to a
                            // resting animation (0 or 7) rather than being replayed.
                            if (this.lastAnim == 25) this.playAnim(0);
                            else if (this.lastAnim == 28) this.playAnim(7);
                            else this.playAnim(this.lastAnim);
                        }
                        if (!this.isCompanion()) this.setState(0);
                        else if (this.isMeterEmpty()) {
                            this.setState(4);
                            if (GameWorld.player.isInScopeView()) this.playAnim(36);
                            else this.playAnim(70);
                            // timeLimits holds seconds per difficulty, and timeoutMs keeps
                            // milliseconds. Example: a limit of 30 gives 30000.
                            this.timeoutMs = timeLimits[GameWorld.difficulty] * 1000;
                        } else {
                            if (this.pendingMove == null && this.nextState == 0 && !this.atWaypoint)
                                this.seekWaypoint();
                            // nextState == -1 means there is no earlier state to go back to, so
                            // the bot stays in state 1.
                            if (this.nextState != -1)
                                this.setState(this.nextState);
                        }
                    }
                    break;
                case 0:
                    if (this.isCompanion() && !this.isStunned()) {
                        if (this.awaitingOrder) {
                            if (this.sortie && this.pendingMove == null) {
                                this.awaitingOrder = false;
                                this.waypoint = this.findWaypoint(2, true);
                                if (this.waypoint != null) {
                                    // Inside 15 distance units the waypoint counts as reached and
                                    // arriveAtWaypoint runs at once, with no walk phase.
                                    if (GameWorld.distanceBetween(this.posX, this.posY, this.waypoint.x, this.waypoint.y) < 15) {
                                        arriveAtWaypoint();
                                        break;
                                    }
                                    this.faceToward(this.posX, this.posY, this.waypoint.x, this.waypoint.y);
                                    this.setGoal(this.waypoint.x, this.waypoint.y);
                                    this.setState(3);
                                }
                            }
                        } else this.atWaypoint = false;
                        if (this.pendingMove == null) {
                            if (!GameWorld.player.isInScopeView() && this.stats[13] != 0) {
                                this.approachPlayer();
                                this.checkFooting();
                            } else {
                                this.visible = GameWorld.isRectInside(this.hitRect, GameWorld.viewRect);
                                if (this.stats[13] == 0 && !this.engaging)
                                    this.seekWaypoint();
                                if (!this.isCompanion()) this.refreshNeighbors();
                                if (this.neighborTiles[8] == 1) {
                                    if (isCrouchAnim(this.sprite.anim)) this.playAnim(0);
                                } else if ((this.neighborTiles[8] == 3 || this.neighborTiles[8] == 4 || this.neighborTiles[8] == 5 || this.neighborTiles[8] == 6 || this.neighborTiles[8] == 7) && !isCrouchAnim(this.sprite.anim))
                                    this.playAnim(7);
                            }
                            // seekWaypoint may already have set a goal that switched the bot into
                            // walking state 3; the chase logic below is then skipped for this
                            // tick.
                            if (this.state == 3) break;
                            // A chase target that is dead or out of sight is replaced by the
                            // nearest valid one. If none exists, engaging ends and any paused
                            // track resumes.
                            if (this.engaging && this.chaseTarget != null && (isDead(this.chaseTarget) || !GameWorld.isRectInside(this.chaseTarget.hitRect, GameWorld.viewRect))) {
                                this.chaseTarget = null;
                                this.findNearestTarget();
                                if (this.chaseTarget == null) {
                                    this.engaging = false;
                                    if (this.track != null && this.track.suspended) {
                                        this.setFacingLeft(this.savedFacingLeft);
                                        this.sprite.setAnim(this.savedAnim, 1);
                                        this.track.resume();
                                    }
                                }
                            }
                            if (this.engaging && this.visible) {
                                if (this.chaseTarget == null) this.findNearestTarget();
                                if (this.chaseTarget != null) {
                                    this.velX = 0;
                                    this.velY = 0;
                                    this.fire(true);
                                } else {
                                    this.engaging = false;
                                    if (this.track != null && this.track.suspended) {
                                        this.setFacingLeft(this.savedFacingLeft);
                                        this.sprite.setAnim(this.savedAnim, 1);
                                        this.track.resume();
                                    }
                                }
                            }
                            break;
                        }
                        // Reached only while a move is pending: keep the walk animation running
                        // and arrive at the waypoint once the goal is within 2048.
                        if (this.sprite.anim != 4)
                            this.playAnim(4);
                        if (this.isGoalWithin(2048)) this.arriveAtWaypoint();
                    }
                    break;
                case 6:
                    this.velY = 0;
                    this.velX = 0;
                    this.playAnim(0);
                    // stats[3] holds the pause in milliseconds and is drained by the frame
                    // step; it is set to 5000 when a walk ends.
                    this.stats[3] -= MathUtil.frameTime;
                    if (this.stats[3] <= 0) {
                        this.stats[3] = 0;
                        this.setState(0);
                    }
                    break;
                case 2:
                    if (this.isCompanion() && !this.isStunned()) {
                        this.fire(false);
                        if (this.sprite.isFinished())
                            this.setState(0);
                    }
                    break;
                case 4:
                    if (!this.isCompanion())
                        break;

                    // timeoutMs may go negative here; the checks below treat any value under zero
                    // as expired.
                    this.timeoutMs -= MathUtil.frameTime;
                    int anim = this.currentAnim();

                    if (this.timeoutMs >= 0 && !GameWorld.player.isInScopeView()) {
                        if (this.sprite.isFinished()) this.playAnim(182);
                        this.heroDistance = GameWorld.distanceBetweenEntities(GameWorld.player, this);
                        // Within 60 distance units of the hero the countdown is held: the bot
                        // stops, the fire cooldown clears and world flags are marked dirty.
                        if (this.heroDistance < 60) {
                            spawnEffect(15, this.posX, this.posY);
                            this.stopMoving();
                            GameWorld.hintTicks = 0;
                            GameWorld.takedownPrompt = true;
                            // Holding button mask 16416 near the bot cancels the countdown and
                            // restores stats[5] to its cap, so the bot leaves state 4 for good.
                            if (GameWorld.isKeyPressed(16416)) {
                                this.clearTarget();
                                this.waypoint = null;
                                this.resetState(false);
                                this.playAnim(0);
                                this.timeoutMs = 0;
                                this.stats[5] = this.stats[14];
                                this.setState(0);
                            }
                            break;
                        }
                        spawnEffect(35, this.posX, this.posY);
                        this.stopMoving();
                        break;
                    }
                    // Time has run out, or the hero is busy: swap animation 182 to 183 once, then
                    // settle the result.
                    if (anim == 182) this.playAnim(183);
                    // Result 1 is applied when the bot is in sight and the last hit did not come
                    // from its own team; a last hit from its own team leaves things unchanged.
                    if (GameWorld.isRectInside(this.hitRect, GameWorld.viewRect) && (GameWorld.lastHit == null || GameWorld.lastHit.team != this.team)) {
                        GameWorld.failReason = 1;
                        GameWorld.failLevel();
                    } else if (GameWorld.lastHit != null && GameWorld.lastHit.team == this.team) break;
                    else {
                        if (GameWorld.player.isInScopeView()) {
                            GameWorld.player.exitAimMode();
                            this.timeoutMs = 0;
                            this.playAnim(72);
                        }
                        // Otherwise the bot takes 45 damage, and any lock the hero holds is
                        // released first.
                        GameWorld.beginCameraFollow(this, 45);
                    }
                    break;
                case 3:
                    if (!this.isCompanion()) this.setState(0);
                    else {
                        if (this.sprite.anim != 4 || this.sprite.isFinished()) this.playAnim(4);
                        // Within 2048 of the goal the bot has arrived: it drops its path, starts the waypoint's
                        // script when it has one, and then pauses for 5 seconds in state 6.
                        if (this.isGoalWithin(2048)) {
                            this.resetState(true);
                            if (this.waypoint != null && this.waypoint.scriptId > 0) {
                                if (this.isCompanion()) aggressive = false;
                                this.track = new TrackPlayer();
                                int slot = TrackPlayer.findTrack(this.waypoint.scriptId);
                                this.track.load(slot);
                                this.track.play();
                                // A negative nextId ends the chain of waypoints; otherwise the next
                                // waypoint is looked up by id for the following leg.
                                if (this.waypoint.nextId < 0) this.waypoint = null;
                                else this.waypoint = lookupWaypoint(this.waypoint.nextId);
                            }
                            this.stats[3] = 5000;
                            this.setState(6);
                        } else if (this.pendingMove != null && this.pendingMove.next != null) {
                            this.setGoal(this.pendingMove.next.x, this.pendingMove.next.y);
                        } else {
                            this.velX = 0;
                            this.velY = 0;
                        }
                    }
            }
        }
        // State 4 skips idling and aggro entirely, so the countdown cannot be cut short by a new
        // hit reaction.
        if (this.state != 4) {
            if (this.track == null && GameWorld.mainTrack == null && this.isCompanion())
                this.idleTick();
            if (this.isCompanion() || this.track != null) {
                this.updateBodyHeight();
                this.checkAggro();
            }
        }
    }

    /**
     * These animations count as mid-attack, and checkAggro will not interrupt them.
     */
    private boolean isAttacking() {
        switch (this.currentAnim()) {
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 111:
                return true;
            default:
                return false;
        }
    }

    /**
     * With a scripted waypoint, its track plays and the chain moves to the next waypoint. With no
     * script, the bot waits for the hero's order (awaitingOrder, the right soft key in
     * GameWorld.runGameScreen) and clears its chase target.
     */
    private void arriveAtWaypoint() {
        this.atWaypoint = true;
        this.sortie = false;
        if (this.isCompanion()) aggressive = false;
        this.pendingMove = null;
        if (this.waypoint != null && this.waypoint.scriptId > 0) {
            if (this.isCompanion()) aggressive = false;
            this.track = new TrackPlayer();
            int slot = TrackPlayer.findTrack(this.waypoint.scriptId);
            this.track.load(slot);
            this.track.play();
            if (this.waypoint.nextId < 0) this.waypoint = null;
            else this.waypoint = lookupWaypoint(this.waypoint.nextId);
        } else {
            this.awaitingOrder = true;
            this.chaseTarget = null;
        }
    }

    /**
     * Only kind-3 points in the facing range are used, and only when they are more than 4 units
     * away and not blocked; otherwise the bot waits for the hero's order instead.
     */
    private void seekWaypoint() {
        this.waypoint = this.findWaypoint(3, false);
        if (this.waypoint != null && GameWorld.distanceBetween(this.posX, this.posY, this.waypoint.x, this.waypoint.y) > 4 && !this.isWithin(this.waypoint.x, this.waypoint.y, 1024))
            this.setGoal(this.waypoint.x, this.waypoint.y);
        else {
            this.waypoint = null;
            this.clearPath();
            this.awaitingOrder = true;
            this.chaseTarget = null;
        }
    }

    /**
     * stats[0] is the bot type; type 0 is the companion the hero commands.
     */
    boolean isCompanion() {
        if (this.stats[0] == 0) return true;
        return false;
    }

    /**
     * With no stats the meter counts as empty; otherwise stats[5] must have dropped to zero
     * or below.
     */
    private boolean isMeterEmpty() {
        if (this.stats == null)
            return true;
        return this.stats[5] > 0 ? false : true;
    }

    /**
     * clear=true stops and drops the track. clear=false keeps the track, refills the stun
     * countdown, ends the stun and returns to state 0.
     */
    public final void resetState(boolean clear) {
        this.pendingMove = null;
        this.atWaypoint = false;
        this.awaitingOrder = false;
        this.sortie = false;
        this.stats[9] = 0;
        this.velX = 0;
        this.velY = 0;
        if (clear && this.track != null) {
            this.track.stop();
            this.track = null;
            if (this.isCompanion()) aggressive = false;
        } else if (!clear) {
            this.stats[7] = unitStats[this.stats[2]][1];
            this.stats[8] = 0;
            // The shared aggressive flag keeps the companion engaging through the reset.
            if (this.isCompanion() && aggressive) this.engaging = true;
            else {
                this.chaseTarget = null;
                this.engaging = false;
            }
            this.setState(0);
        }
    }

    /**
     * Only unowned points (ownerId -1) of the given kind count. Without includeAll, the point must
     * also lie in facing range and within 23040 units.
     */
    public final Point findWaypoint(int kind, boolean includeAll) {
        int bestIndex = -1;
        int bestDist = -1;
        Point origin = new Point(this.posX, this.posY);
        // The registry is scanned up to its first null, so entries after a gap are never
        // considered.
        for (int index = 0; index < registry.length && registry[index] != null; index++) {
            if (registry[index].kind != kind || registry[index].ownerId != -1 || !includeAll && !this.inRange(registry[index].x, registry[index].y))
                continue;
            int dist = distanceFrom(registry[index], origin);
            // The first candidate seeds the best distance; after that, only a strictly closer one
            // replaces it, so a tie keeps the earlier index.
            if (bestDist == -1) {
                bestDist = dist;
                bestIndex = index;
            }
            if (bestDist > dist) {
                bestDist = dist;
                bestIndex = index;
            }
        }
        if (bestIndex == -1 || !includeAll && bestDist > 23040)
            return null;
        return registry[bestIndex];
    }

    public final boolean inRange(int x, int y) {
        // Facing 0 checks a box 23040 wide on the lower-x side of the point, and facing 4 the same
        // width on the higher-x side; any other facing is never in range.
        if (facingOf(this.flags) == 0) {
            if (GameWorld.isInsideBox(this.posX, this.posY, x - 23040, y - 23040, x, y + 23040)) return true;
            else return false;
        }
        if (facingOf(this.flags) == 4) {
            if (GameWorld.isInsideBox(this.posX, this.posY, x, y - 23040, x + 23040, y + 23040)) return true;
            else return false;
        }
        return false;
    }

    private void idleTick() {
        // After 150 consecutive ticks on animation 0, the idle animation 75 plays and the tick
        // counter starts over.
        if (this.sprite.anim == 0) {
            this.stats[9]++;
            if (this.stats[9] < 150) return;
            this.playAnim(75);
        }
        this.stats[9] = 0;
    }

    // Probes the movement from a saved state, then restores position and velocities.
    private void checkFooting() {
        // With no motion at all there is nothing to probe, and the inputs are left untouched.
        if (this.velX == 0 && this.velY == 0 && this.velXExtra == 0 && this.velYExtra == 0) return;
        int savedX = this.posX;
        int savedY = this.posY;
        int savedMoveX = this.velX;
        int savedMoveY = this.velY;
        int savedExtraX = this.velXExtra;
        int savedExtraY = this.velYExtra;
        this.updateBounds();
        this.refreshNeighbors();
        if (this.neighborTiles[8] == 1) {
            if (isCrouchAnim(this.sprite.anim)) this.playAnim(0);
        } else if ((this.neighborTiles[8] == 3 || this.neighborTiles[8] == 4 || this.neighborTiles[8] == 5 || this.neighborTiles[8] == 6 || this.neighborTiles[8] == 7) && !isCrouchAnim(this.sprite.anim))
            this.playAnim(8);
        // On a tile it cannot stand on, the saved velocities are zeroed. The bot then
        // faces the hero and paths either to its pending goal, switching to walking state 3, or to
        // the hero.
        if (!this.isOnStandableTile()) {
            savedMoveX = 0;
            savedExtraX = 0;
            savedMoveY = 0;
            savedExtraY = 0;
            this.faceToward(savedX, savedY, GameWorld.player.posX, GameWorld.player.posY);
            if (this.pendingMove != null && this.pendingMove.next != null) {
                this.setGoal(this.pendingMove.next.x, this.pendingMove.next.y);
                this.setState(3);
            } else this.setGoal(GameWorld.player.posX, GameWorld.player.posY);
        }
        // Position is always restored, so the probe never moves the bot; only velocities, facing,
        // goal and state may change.
        this.posX = savedX;
        this.posY = savedY;
        this.velX = savedMoveX;
        this.velY = savedMoveY;
        this.velXExtra = savedExtraX;
        this.velYExtra = savedExtraY;
        this.updateBounds();
    }

    private boolean isOnStandableTile() {
        // Tile codes 0, 2 and 3 cannot be stood on (as in Entity.isStandable).
        if (this.neighborTiles[8] == 0 || this.neighborTiles[8] == 2 || this.neighborTiles[8] == 3) return false;
        else return true;
    }

    static boolean isCrouchAnim(int anim) {
        switch (anim) {
            case 7:
            case 8:
            case 9:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                return true;
            default:
                return false;
        }
    }

    private void updateBodyHeight() {
        // Crouch animations lower the body to 5120; every other animation stands at 12800. Elsewhere,
        // height 5120 is what selects the crouched variants of animations.
        if (isCrouchAnim(this.sprite.anim)) this.bodyHeight = 5120;
        else this.bodyHeight = 12800;
    }

    private void setState(int state) {
        // nextState always records the state being left, which is what state 1 uses to return.
        this.nextState = this.state;
        this.state = state;
    }

    private void checkAggro() {
        // An exhausted stats[5] starts the timed state 4, and it takes priority over attack and
        // cooldown checks.
        if (this.stats[5] <= 0 && this.isCompanion()) {
            this.timeoutMs = timeLimits[GameWorld.difficulty] * 1000;
            if (GameWorld.player.isInScopeView()) this.playAnim(36);
            else this.playAnim(70);
            this.setState(4);
        } else if (this.isAttacking())
            return;
        else if (this.stats[12] > 0) this.stats[12]--;
        else if (this.state == 1 || this.state == 0 && this.pendingMove != null) {
        } else {
            int count = 0;
            for (int i = 0; i < GameWorld.shotCount; i++) {
                int botType;
                // Only bot types 1, 5 and 8 can strike. The first striker with a greater height
                // aborts the whole scan.
                if ((botType = GameWorld.shots[i].stats[0]) == 1 || botType == 5 || botType == 8) {
                    if (GameWorld.shots[i].bodyHeight > this.bodyHeight)
                        return;
                    if (GameWorld.canReachTarget(GameWorld.shots[i], this)) {
                        // The striker goes to state 2, and this bot pauses its running track and
                        // takes a hit reaction matched to its height.
                        GameWorld.shots[i].state = 2;
                        if (this.track != null && !this.track.suspended && this.track.isRunning())
                            this.track.pause();
                        if (this.bodyHeight == 5120) this.playAnim(28);
                        else this.playAnim(25);
                        if (this.isCompanion())
                            applyHit(this, damageFor(botType) >> 1, 0, 0, 0, 1);
                        this.velX = 0;
                        this.velY = 0;
                        GameWorld.playEffect(23);
                        this.setState(1);
                        break;
                    }
                }
            }
            // Once a wave is under way, an idle, visible bot within 180 units picks up the hero's
            // current target and seeks a point.
            if (this.state == 0 && this.track == null && this.isCompanion() && GameWorld.waveRemaining > 0 && this.visible && this.heroDistance <= 180) {
                this.chaseTarget = GameWorld.player.target;
                this.seekWaypoint();
                this.setState(0);
            }
        }
    }

    private boolean isStunned() {
        // This call also spends one tick of the stun counter, so it is not a pure query: calling
        // it twice in a tick shortens the stun.
        if (this.stats[8] > 0) {
            this.stats[8]--;
            if (this.currentAnim() != 119 && this.currentAnim() != 120) {
                if (this.bodyHeight == 5120) this.playAnim(120);
                else this.playAnim(119);
            }
            // The stun ends in state 0 on the tick the counter reaches zero; until then the stun
            // animation loops.
            if (this.stats[8] == 0) this.setState(0);
            else if (this.sprite.isFinished())
                this.sprite.setAnim(this.currentAnim(), 1);
            return true;
        } else return false;
    }

    private void countDownToStun() {
        // No countdown while stunned. When stats[7] runs out, the track pauses and a new stun
        // of unitStats column 2 ticks begins.
        if (this.stats[8] > 0) return;
        this.stats[7]--;
        if (this.stats[7] <= 0) {
            this.lastAnim = this.sprite.anim;
            if (this.track != null)
                this.track.pause();
            this.stats[7] = unitStats[this.stats[2]][1];
            this.stats[8] = unitStats[this.stats[2]][2];
        }
    }

    private static boolean isValidTarget(Entity entity) {
        // Only faction-1 targets that are alive and in sight count. When the hero has several
        // targets, those on the same team as the hero's current target are excluded.
        if (entity.kind == 1 && entity.isAwake() && !isDead(entity) && GameWorld.isRectInside(entity.hitRect, GameWorld.viewRect) && (GameWorld.player.target == null || PlayerCharacter.targetCount == 1 || PlayerCharacter.targetCount > 1 && entity.team != GameWorld.player.target.team))
            return true;
        else
            return false;
    }

    private void findNearestTarget() {
        // The search is skipped only while the current chase target is alive and still fits the
        // hero's target-count rule, which as in isValidTarget passes any team while the hero
        // holds no target.
        if (this.chaseTarget == null || isDead(this.chaseTarget) || PlayerCharacter.targetCount != 1 && (PlayerCharacter.targetCount <= 1 || GameWorld.player.target != null && this.chaseTarget.team == GameWorld.player.target.team)) {
            this.chaseTarget = null;
            int best = 999999;
            for (int i = 0; i < GameWorld.actorCount; i++) {
                int dist;
                if (GameWorld.actors[i] != null && isValidTarget(GameWorld.actors[i]) && (dist = GameWorld.distanceBetweenEntities(this, GameWorld.actors[i])) < best) {
                    this.chaseTarget = GameWorld.actors[i];
                    best = dist;
                }
            }
            if (this.chaseTarget != null) this.setGoal(this.chaseTarget.posX, this.chaseTarget.posY);
        }
    }

    private boolean hasHandPoint() {
        // An all-zero box 2 means there is no hand or muzzle point on this frame.
        if (this.handRect[0] == 0 && this.handRect[1] == 0 && this.handRect[2] == 0 && this.handRect[3] == 0)
            return false;
        else
            return true;
    }

    private boolean isFiringAnim() {
        switch (this.sprite.anim) {
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 76:
                return true;
            default:
                return false;
        }
    }

    private static int lookupAngle(int index, boolean first) {
        // An out-of-range index falls back to row 0 of angleTable.
        if (index < 0 || index >= angleTable.length) {
            index = 0;
        }
        if (first) return angleTable[index][0];
        else return angleTable[index][1];
    }

    private void fire(boolean setAimAnim) {
        this.updateBox(2);
        int angle;
        if (this.chaseTarget == null) {
            switch (this.sprite.anim) {
                case 12:
                case 19:
                    if (facingOf(this.flags) == 0) angle = 106;
                    else angle = 21;
                    break;
                case 13:
                case 16:
                    if (facingOf(this.flags) == 0) angle = 149;
                    else angle = 234;
                    break;
                case 76:
                    angle = lookupAngle(this.sprite.animFrame, facingOf(this.flags) == 0);
                    break;
                default:
                    if (facingOf(this.flags) == 0) angle = 128;
                    else angle = 0;
            }
        } else {
            this.setGoal(this.chaseTarget.posX, this.chaseTarget.posY);
            // With a chase target, the angle points at it, and the animation choice uses that angle
            // too.
            angle = MathUtil.angleBetween(this.chaseTarget.posX - this.posX, this.chaseTarget.posY - this.posY);
        }
        if (this.hasHandPoint()) {
            // stats[1] is a percentage that scales box 2 about the bot. Example:
            // 50 halves each corner's offset from the bot.
            if (this.stats[1] > 0) {
                int dx1 = (this.handRect[0] - this.posX) * this.stats[1] / 100;
                int dx2 = (this.handRect[2] - this.posX) * this.stats[1] / 100;
                int dy1 = (this.handRect[1] - this.posY) * this.stats[1] / 100;
                int dy2 = (this.handRect[3] - this.posY) * this.stats[1] / 100;
                this.handRect[0] = this.posX + dx1;
                this.handRect[2] = this.posX + dx2;
                this.handRect[1] = this.posY + dy1;
                this.handRect[3] = this.posY + dy2;
            }
            GameWorld.spawnShot(3, angle, this.handRect[0], this.handRect[1], this.zOrder, this.posX, this.posY, false, 0);
            this.countDownToStun();
        }
        if (setAimAnim) this.chooseAimAnim(angle);
    }

    private void chooseAimAnim(int angle) {
        // Angles from 21 to 245 are split into bands about 21 wide; anything outside them falls to
        // animation 15 or 11.
        if (angle >= 21 && angle <= 245) {
            if (angle < 42) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(19);
                    return;
                }
                this.playAnim(12);
                return;
            } else if (angle < 64) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(20);
                    return;
                }
                this.playAnim(12);
                return;
            } else if (angle < 85) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(21);
                    return;
                }
                this.playAnim(12);
                return;
            } else if (angle < 106) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(20);
                    return;
                }
                this.playAnim(12);
                return;
            } else if (angle < 128) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(19);
                    return;
                }
                this.playAnim(12);
                return;
            } else if (angle < 149) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(15);
                    return;
                }
                this.playAnim(11);
                return;
            } else if (angle < 170) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(16);
                    return;
                }
                this.playAnim(13);
                return;
            } else if (angle < 192) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(17);
                    return;
                }
                this.playAnim(13);
                return;
            } else if (angle < 213) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(18);
                    return;
                }
                this.playAnim(13);
                return;
            } else if (angle < 234) {
                if (this.bodyHeight == 5120) {
                    this.playAnim(17);
                    return;
                }
                this.playAnim(13);
                return;
            } else if (this.bodyHeight == 5120) {
                this.playAnim(16);
                return;
            } else {
                this.playAnim(13);
                return;
            }
        } else if (this.bodyHeight == 5120) this.playAnim(15);
        else this.playAnim(11);
    }

    final void playAnim(int anim) {
        switch (this.sprite.anim) {
            // Hit-reaction animations 25 and 28 are not kept as lastAnim, so state 1 restores the
            // animation that played before the hit.
            case 25:
            case 28:
                break;
            default:
                this.lastAnim = this.sprite.anim;
        }
        this.setAnim(anim, 1);
    }

    private void approachPlayer() {
        this.heroDistance = GameWorld.distanceBetweenEntities(GameWorld.player, this);
        this.visible = GameWorld.isRectInside(this.hitRect, GameWorld.viewRect) || GameWorld.rectsIntersect(this.hitRect, GameWorld.viewRect);
        if (this.visible) {
            if (this.sprite.isFinished())
                if (this.bodyHeight == 5120) this.playAnim(7);
                else this.playAnim(0);
            // A visible, non-engaging bot moving while 1024 or more from the hero's x either
            // stops, if it can reach the hero, or walks toward the hero at 1024 per tick.
            if (!this.engaging && (this.velX != 0 || this.velY != 0) && MathUtil.abs(this.posX - GameWorld.player.posX) >= 1024) {
                if (GameWorld.rectsIntersect(this.hitRect, GameWorld.player.hitRect)) {
                    this.velX = 0;
                    this.velY = 0;
                    if (this.bodyHeight == 5120) this.playAnim(7);
                    else this.playAnim(0);
                } else {
                    if (this.posX < GameWorld.player.posX) {
                        this.velX = 1024;
                        this.setFacingLeft(false);
                    } else {
                        this.velX = -1024;
                        this.setFacingLeft(true);
                    }
                    this.playAnim(4);
                }
            } else if (!this.engaging) {
                if (this.bodyHeight == 5120) this.playAnim(7);
                else this.playAnim(0);
                this.velX = 0;
                this.velY = 0;
            }
        } else if (this.heroDistance <= 390) {
            this.atWaypoint = false;
            this.setGoal(GameWorld.player.posX, GameWorld.player.posY);
            if (this.sprite.anim != 4 && this.sprite.anim != 8 || this.sprite.isFinished())
                if (this.bodyHeight == 5120) this.playAnim(8);
                else this.playAnim(4);
            if (GameWorld.player.velX != 0) this.velX = GameWorld.player.velX;
            else if (this.posX < GameWorld.player.posX) this.velX = 2048;
            else this.velX = -2048;
            if (MathUtil.abs(this.posY - GameWorld.player.posY) < 15360) this.velY = 0;
            else if (this.posY < GameWorld.player.posY) this.velY = 1024;
            else this.velY = -1024;
        } else {
            // Too far away: snap to a spot beside the hero.
            this.atWaypoint = false;
            this.setGoal(GameWorld.player.posX, GameWorld.player.posY);
            // The snap places the bot 670 units to the side it came from, and clamps its y to
            // within 15360 of the hero, above or below as it was.
            if (this.posX < GameWorld.player.posX) this.posX = GameWorld.player.posX - 640 - 30;
            else this.posX = GameWorld.player.posX + 640 + 30;
            if (MathUtil.abs(this.posY - GameWorld.player.posY) >= 15360) if (this.posY < GameWorld.player.posY)
                this.posY = GameWorld.player.posY - 15360;
            else this.posY = GameWorld.player.posY + 15360;
            this.velX = 0;
            this.velY = 0;
        }
    }

    public final void paintTimer() {
        if (this.timeoutMs <= 0) return;
        GameWorld.sprites[5].setStyle(3);
        // The timer shows whole seconds, rounded down: 4999 ms shows as 4.
        GameWorld.sprites[5].drawString(MathUtil.graphics, Integer.toString(this.timeoutMs / 1000), 211, 50, 3);
    }

    final void paintRect(Graphics graphics) {
        if (GameWorld.leadEntity != null && GameWorld.leadEntity.track != null && TrackPlayer.debugOverlay || GameWorld.mainTrack != null && TrackPlayer.debugOverlay) {
            int px = 0;
            int py = 0;
            this.updateBox(2);
            // The corner of box 2 is used only when all four values are nonzero; otherwise the
            // rectangle starts at 0,0.
            if (this.handRect[1] != 0 && this.handRect[3] != 0 && this.handRect[0] != 0 && this.handRect[2] != 0) {
                px = this.handRect[0];
                py = this.handRect[1];
            }
            int left = GameWorld.toScreenX(px);
            int top = GameWorld.toScreenY(py);
            int right = GameWorld.toScreenX(this.stats[15]);
            int bottom = GameWorld.toScreenY(this.stats[16]);
            graphics.setColor(4735494);
            MathUtil.fillRect(left, top, right, bottom);
        }
    }
}
