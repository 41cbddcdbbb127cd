import javax.microedition.lcdui.Graphics;

/*
 * The actor base class: every object of a level (the hero is kind 0, the companion kind 8, the
 * rest plain Entity objects). An entity holds its world position and velocities (8.8 fixed
 * point), kind, state and flags, the parameter array stats, its animation players, four boxes
 * refreshed from the frame data of the sheet it is drawn with, the tile codes around it and an
 * optional script track. create builds one from a level-script record or a spawn record and adds
 * it to GameWorld's actor list; GameWorld then sorts the active ones into its update and draw
 * lists and calls update and draw. A kind-105 record (kind, id, x, y, then the waypoint's kind,
 * its track id and the registry index of the next waypoint, -1 = none) also adds a waypoint to
 * registry, numbered in the order of the script. PlayerCharacter overrides update; BotUnit
 * overrides tick.
 */
class Entity {
    // Per-type tables from pack "/4": default stats per kind (3), type flags (5), damage (6).
    static int[][] kindDefaults;
    static int[] typeFlags;
    static int[] damageTable;

    // Waypoint registry scanned by BotUnit up to its first null.
    static Point[] registry = new Point[1000];
    static int waypointCount;

    // Frames left of an alert; GameWorld counts it down while no enemy attacks.
    static int alertTimer;
    // Entities updated in this frame, and runtime spawns (id -1) of this level.
    static int liveCount;
    static int spawnCount;
    // Counter of the prompt sequence; only reset by GameWorld.
    static int nextEntityId;
    // 0 when a main track starts; 2 lets the hero act during that track (track command 16).
    static int trackMode;
    // Time limit in ms set by track command 10.
    static int timeLimit;
    // True while the target panel shows frame 85 or 86.
    static boolean panelFlag;

    int kind;
    int id;
    int state;
    // State to return to; -1 = none.
    int nextState = -1;
    // Bit 0 = facing left, 2 = side offset, 4 = always updated, 8 = always drawn, 16 = hidden,
    // 0x20 = not targetable, 0x8000 = removed.
    int flags;
    int zOrder = 20;
    int team;
    int posX, posY;
    int velX, velY;
    int velXExtra, velYExtra;
    int screenX, screenY;
    // Body height: 12800 standing, 5120 crouched; projectiles pass over what stands lower.
    int bodyHeight = 12800;
    int[] stats = new int[40];
    Sprite sprite;
    Sprite effectSprite;
    Sprite aimSprite;
    Sprite shadow;
    // Box 0 body, 1 feet, 2 hand or muzzle (all zero = none on this frame), 3 whole frame.
    int[] hitRect = new int[4];
    int[] footRect = new int[4];
    int[] handRect = new int[4];
    int[] bounds = new int[4];
    int[] hurtBox = new int[4];
    // [0] left, [1] up, [2] right, [3] down, [4][5] up corners, [6][7] down corners, [8] centre;
    // refreshNeighbors adds [9] up, [10] left, [11] right, [12] down one tile away.
    int[] neighborTiles = new int[13];
    Entity partner;
    Entity carried;
    Entity grabbed;
    Entity linked;
    Entity parent;
    Entity marker;
    TrackPlayer track;
    Dialog dialog;
    // Path of the current move order: the start, then the goal in next.
    Point pendingMove;
    int lastAnim = -1;
    boolean active = true;
    boolean hidden;
    boolean dying;
    // 0 while the death animation plays, -1 once it has ended.
    int deathTimer;
    // Ticks since the animation was started.
    int animTicks;
    int aimX, aimY;

    /**
     * Builds an entity from a record: [0] kind (the shot type for kind 2), [1] id (-1 for a
     * spawn), [2] and [3] x and y in pixels, then the kind's values, which go to stats[0..] over
     * the kind's defaults from kindDefaults.
     */
    static Entity create(int kind, short[] rec) {
        Entity e;
        if (kind == 0) e = new PlayerCharacter();
        else if (kind == 8) e = new BotUnit();
        else e = new Entity();
        e.kind = kind;
        e.id = rec[1];
        e.posX = rec[2] << 8;
        e.posY = rec[3] << 8;
        int[] def = kindDefaults != null && kind < kindDefaults.length ? kindDefaults[kind] : null;
        e.stats = new int[Math.max(40, Math.max(def == null ? 0 : def.length, rec.length - 4))];
        if (def != null) System.arraycopy(def, 0, e.stats, 0, def.length);
        for (int i = 4; i < rec.length; i++) e.stats[i - 4] = rec[i];
        if (kind == 105) {
            Point p = registry[waypointCount++] = new Point(e.posX, e.posY);
            p.kind = e.stats[0];
            p.scriptId = e.stats[1];
            p.nextId = e.stats[2];
        }
        int sheet = -1;
        if (kind == 2) {
            // A shot starts 32 px along its direction (rec[4], rec[5]) and keeps that direction at
            // rec[6] units per 32 px; rec[6] is also its height, rec[7] its draw order. stats:
            // [0] shot type, [1][2] start of this frame's segment in px, [3] x direction, [4] angle.
            e.posX += rec[4] << 8;
            e.posY += rec[5] << 8;
            e.stats[0] = rec[0];
            e.stats[1] = e.posX >> 8;
            e.stats[2] = e.posY >> 8;
            e.stats[3] = rec[4];
            e.stats[4] = rec[8];
            e.velX = rec[4] * rec[6] >> 5;
            e.velY = rec[5] * rec[6] >> 5;
            e.bodyHeight = rec[6];
            e.zOrder = rec[7];
        } else if (kind == 3) sheet = entry(GameWorld.bonusIds, e.stats[0]);
        else if (kind == 4) sheet = entry(GameWorld.tileIds, e.stats[0]);
        else if (kind == 19) sheet = entry(GameWorld.ammoSlots, e.stats[0]);
        else if (kind == 16 || kind == 18) sheet = 8;
        else sheet = entry(GameWorld.primarySlots, kind);
        if (kind == 16) e.flags |= 4 | 8;
        // A pickup's first value names its item (a gem past the items); it is read as its state.
        if (kind == 31) e.state = e.stats[0];
        e.updateBounds();
        if (sheet >= 0 && GameWorld.gameSprites != null && GameWorld.gameSprites[sheet] != null) {
            e.sprite = new Sprite(GameWorld.gameSprites[sheet], e.screenX, e.screenY);
            if (kind == 7) e.setAnim(e.stats[0] == 7 ? e.stats[1] : e.stats[0], 1);
            else if (kind == 16) e.setAnim(e.stats[0], 1);
            else if (kind == 6) e.setAnim(e.stats[0], -1);
            else e.setAnim(0, -1);
        }
        e.updateBox(3);
        GameWorld.addEntity(e);
        if (e.id == -1) spawnCount++;
        return e;
    }

    // Sheet table entry; -1 outside the table.
    private static int entry(int[] table, int i) {
        return i >= 0 && i < table.length ? table[i] : -1;
    }

    /**
     * One frame. PlayerCharacter replaces it; the others run their track, advance their
     * sprites, run tick unless a track holds the world, then move.
     */
    public void update(boolean paused) {
        liveCount++;
        preUpdate();
        int dt = MathUtil.frameTime;
        if (GameWorld.slowMo) dt /= GameWorld.slowMoScale;
        if (sprite != null) sprite.advance(dt);
        if (effectSprite != null) effectSprite.advance(dt);
        if (shadow != null) shadow.advance(dt);
        if (!paused || shouldUpdate()) tick();
        finishTick();
    }

    /**
     * Runs the entity's own track; a track that has ended is dropped. BotUnit runs its track in
     * its own tick.
     */
    void preUpdate() {
        if (track != null && !(this instanceof BotUnit)) {
            if (track.isRunning()) track.update();
            if (track.isDone()) track = null;
        }
    }

    boolean shouldUpdate() {
        return trackMode == 2;
    }

    /**
     * The kind's own logic: shots fly and hit, effects and the dead go when their animation
     * ends, pickups are taken on touch.
     */
    void tick() {
        if (dying) {
            if (sprite == null || sprite.isFinished()) {
                deathTimer = -1;
                destroy();
            }
            return;
        }
        switch (kind) {
            case 1:
                tickGuard();
                break;
            case 2:
                tickShot();
                break;
            case 7:
            case 16:
                // An effect moves with the entity it was spawned on and goes when it has played.
                if (partner != null) {
                    posX += partner.velX;
                    posY += partner.velY;
                }
                if (sprite == null || sprite.isFinished()) {
                    if (kind == 16 && state == 0) GameWorld.type0EffectCount--;
                    destroy();
                }
                break;
            case 31:
                PlayerCharacter hero = GameWorld.player;
                if (hero != null && (isPickupKind(state) || isGemKind(state)) && GameWorld.rectsIntersect(bounds, hero.hitRect)) {
                    if (isPickupKind(state) && !hero.rechargeItem(state)) hero.equipItem(state, 0);
                    state = -1;
                    destroy();
                }
                break;
        }
    }

    /**
     * A guard (kind 1). 54 waits for track command 17; 0 is ready: in sight it acts (1), out of
     * sight GameWorld brings it in from the screen edge (51), and it walks toward the hero until it
     * stands 100 px inside the view, then acts. Acting, it faces the hero and, while the alert holds, fires an enemy
     * shot at him now and then. 21: the hero's takedown (PlayerCharacter.startAttack) has it. 39:
     * knocked down by the hero's blow, it falls; 40: it lies (anim 100), then gets up to 0.
     * Values no caller fixes, taken plainly: a guard sees while it stands in the view (isVisible),
     * walks 2 px a frame, fires every 10 frames at most, and lies 60 frames.
     */
    private void tickGuard() {
        PlayerCharacter hero = GameWorld.player;
        switch (state) {
            case 0:
                if (isVisible(this)) triggerAction();
                break;
            case 51:
                // Moved here, not by velocity, so that it stands while a track holds the world.
                setFacingLeft(hero.posX < posX);
                posX += isFacingLeft() ? -512 : 512;
                if (posX >= GameWorld.cameraX + 100 << 8 && posX <= GameWorld.cameraX + 540 << 8) triggerAction();
                break;
            case 1:
                setFacingLeft(hero.posX < posX);
                updateBox(2);
                if (alertTimer > 0 && animTicks >= 10 && (handRect[0] != 0 || handRect[1] != 0)) {
                    GameWorld.spawnShot(1, MathUtil.angleBetween(hero.posX - posX, hero.posY - posY), handRect[0], handRect[1], zOrder, posX, posY, false, 0);
                    resetAnimTicks();
                }
                break;
            case 21:
                onTakedown();
                break;
            case 39:
                if (sprite == null || sprite.isFinished()) {
                    state = 40;
                    setAnim(100, -1);
                    resetAnimTicks();
                }
                break;
            case 40:
                if (animTicks >= 60) {
                    state = 0;
                    setAnim(0, -1);
                }
                break;
        }
    }

    private void tickShot() {
        if (state == 2 || !GameWorld.rectsIntersect(bounds, GameWorld.activeRect)) {
            destroy();
            return;
        }
        // An air-strike shell bursts at its ground point.
        if (stats[16] != 0 && posY >= stats[16]) {
            GameWorld.spawnExplosionVariant(posX, posY, -1, false, false, false, 55);
            destroy();
            return;
        }
        // A hero shot hits the first entity of the update list on its way since the last frame.
        for (int i = 0; i < GameWorld.updateCount && !isEnemyShot(stats[0]); i++) {
            Entity t = GameWorld.updateList[i];
            if (t.kind != 2 && !isDead(t) && GameWorld.canReachTarget(this, t)) {
                t.applyHit(this, damageFor(stats[0]), stats[18], 0, 0, 0);
                destroy();
                return;
            }
        }
        // The next segment starts where the shot stands before this frame's move.
        stats[1] = posX >> 8;
        stats[2] = posY >> 8;
    }

    // Shot types fired at the hero (PlayerCharacter tests these against its body).
    private static boolean isEnemyShot(int type) {
        return type == 1 || type == 5 || type == 8 || type == 9 || type == 10 || type == 12 || type == 14;
    }

    /**
     * Last step of a frame: moves by both velocities and places the sprite.
     */
    void finishTick() {
        posX += velX + velXExtra;
        posY += velY + velYExtra;
        updateBounds();
        if (sprite != null) sprite.setPosition(screenX, screenY);
        animTicks++;
    }

    void tickLinked() {
        update(false);
    }

    /**
     * Screen position; kind 16 is placed on the screen by its stats[1] and [2], a marker by
     * aimX and aimY when those are set.
     */
    void updateBounds() {
        screenX = GameWorld.toScreenX(posX);
        screenY = GameWorld.toScreenY(posY);
        if (kind == 16) {
            screenX = stats[1];
            screenY = stats[2];
        } else if (kind == 18 && (aimX != 0 || aimY != 0)) {
            screenX = aimX;
            screenY = aimY;
        }
    }

    /**
     * Recomputes the screen position, every box and the tile codes around the entity.
     */
    void refresh() {
        updateBounds();
        for (int n = 0; n < 4; n++) updateBox(n);
        if (kind == 13) frameBox(3, hurtBox);
        refreshNeighbors();
    }

    /**
     * Box n from the current frame: 0 hitRect, 1 footRect, 2 handRect, 3 bounds. A kind-1
     * entity with its own box (stats[5..8]) uses that as box 0.
     */
    void updateBox(int n) {
        if (n == 0 && kind == 1 && hasBox()) {
            hitRect[0] = posX + stats[5];
            hitRect[1] = posY + stats[6];
            hitRect[2] = hitRect[0] + stats[7];
            hitRect[3] = hitRect[1] + stats[8];
            return;
        }
        frameBox(n, n == 0 ? hitRect : n == 1 ? footRect : n == 2 ? handRect : bounds);
    }

    // Box n of the frame shown now, in world units: 3 and 0 the whole frame, 1 its lowest
    // quarter (the feet), 2 a point on its front edge at half height, on the last frame of the
    // animation only (the blow or the shot), all zero on other frames. Mirrored when facing left.
    // Without a frame the bounds are the position and the other boxes zero.
    private void frameBox(int n, int[] box) {
        box[0] = box[1] = box[2] = box[3] = 0;
        int anim = currentAnim(), i = getFrameNo();
        if (sprite == null || i >= sprite.getFrameCount() || n == 2 && i != sprite.getFrameCount() - 1) {
            if (n == 3) {
                box[0] = box[2] = posX;
                box[1] = box[3] = posY;
            }
            return;
        }
        Animation sheet = sprite.sheet;
        int f = sheet.frameIndex(anim, i), w = sheet.frameWidth(f), h = sheet.frameHeight(f);
        int x = sheet.getOffsetX(anim, i) + sheet.getPivotX(f), y = sheet.getOffsetY(anim, i) + sheet.getPivotY(f);
        if ((flags & 1) != 0) x = -x - w;
        if (n == 1) {
            y += h - h / 4;
            h /= 4;
        } else if (n == 2) {
            x = (flags & 1) != 0 ? x : x + w;
            y += h / 2;
            w = h = 0;
        }
        box[0] = posX + (x << 8);
        box[1] = posY + (y << 8);
        box[2] = box[0] + (w << 8);
        box[3] = box[1] + (h << 8);
    }

    boolean hasBox() {
        return stats[7] != 0 || stats[8] != 0;
    }

    /**
     * Fills neighborTiles [0..8] around box 1 and returns the centre tile.
     */
    int probeNeighbors() {
        updateBox(1);
        int x = posX >> 8, y = posY >> 8;
        int l = (footRect[0] >> 8) - 1, r = (footRect[2] >> 8) + 1;
        int t = (footRect[1] >> 8) - 1, b = (footRect[3] >> 8) + 1;
        neighborTiles[0] = GameWorld.tileCostAtPixel(l, y);
        neighborTiles[1] = GameWorld.tileCostAtPixel(x, t);
        neighborTiles[2] = GameWorld.tileCostAtPixel(r, y);
        neighborTiles[3] = GameWorld.tileCostAtPixel(x, b);
        neighborTiles[4] = GameWorld.tileCostAtPixel(l + 1, t);
        neighborTiles[5] = GameWorld.tileCostAtPixel(r - 1, t);
        neighborTiles[6] = GameWorld.tileCostAtPixel(l + 1, b);
        neighborTiles[7] = GameWorld.tileCostAtPixel(r - 1, b);
        return neighborTiles[8] = GameWorld.tileCostAtPixel(x, y);
    }

    void refreshNeighbors() {
        probeNeighbors();
        int tx = (posX >> 8) / 30, ty = (posY >> 8) / 30;
        neighborTiles[9] = GameWorld.tileCostAt(tx, ty - 1);
        neighborTiles[10] = GameWorld.tileCostAt(tx - 1, ty);
        neighborTiles[11] = GameWorld.tileCostAt(tx + 1, ty);
        neighborTiles[12] = GameWorld.tileCostAt(tx, ty + 1);
    }

    // Tiles 4 to 7 are cover edges (up, down, left, right).
    boolean isAtCover() {
        return neighborTiles[8] >= 4 && neighborTiles[8] <= 7;
    }

    // Tiles 0 (wall), 2 (outside) and 3 (gap) cannot be stood on.
    static boolean isStandable(int tile) {
        return tile != 0 && tile != 2 && tile != 3;
    }

    static boolean isCellFree(int x, int y) {
        return isStandable(GameWorld.tileCostAtPixel(x >> 8, y >> 8));
    }

    void moveBy(int vxExtra, int vyExtra, int vx, int vy) {
        posX += vxExtra + vx;
        posY += vyExtra + vy;
    }

    void moveTo(int x, int y) {
        posX = x << 8;
        posY = y << 8;
        updateBounds();
    }

    /**
     * Steps horizontally toward x at speed; true once within one step of it.
     */
    boolean pushToward(int x, int y, int speed) {
        velX = speed;
        velY = 0;
        return MathUtil.abs(x - posX) <= MathUtil.abs(speed);
    }

    // Asking again for the animation that still plays lets it run on (as Sprite does).
    void setAnim(int anim, int loops) {
        if (sprite == null || anim != sprite.anim || sprite.isFinished()) animTicks = 0;
        if (sprite != null) sprite.setAnim(anim, loops);
    }

    // Restores a saved animation and how many ticks it had run.
    void restoreAnim(int anim, int ticks) {
        setAnim(anim, -1);
        for (int i = 0; i < ticks && sprite != null; i++) sprite.advance(MathUtil.frameTime);
        animTicks = ticks;
    }

    int currentAnim() {
        return sprite == null ? -1 : sprite.anim;
    }

    int getFrameNo() {
        return sprite == null ? 0 : sprite.animFrame;
    }

    // Frame count of the current animation.
    int animFrameCount() {
        return sprite == null ? 1 : sprite.getFrameCount();
    }

    int getAction() {
        return state;
    }

    // Shot direction from the aim angle: seven animations around the turn, plus 7 while firing.
    void aimAt(Entity shooter, int angle) {
        setAnim(((angle & 255) * 7 >> 8) + (state == 2 ? 7 : 0), -1);
    }

    static int baseAnim(int anim) {
        return anim % 7;
    }

    boolean isFacingLeft() {
        return (flags & 1) != 0;
    }

    void setFacingLeft(boolean left) {
        if (left) flags |= 1;
        else flags &= ~1;
    }

    void setFacing(int side) {
        setFacingLeft(side != 0);
    }

    void faceToward(int x0, int y0, int x1, int y1) {
        setFacingLeft(x1 < x0);
    }

    // 0 when the flags face left, 4 otherwise.
    static int facingOf(int flags) {
        return (flags & 1) != 0 ? 0 : 4;
    }

    boolean hasSideOffset() {
        return (flags & 2) != 0;
    }

    // e stands on the side this entity faces.
    boolean isFacing(Entity e) {
        return isFacingLeft() == e.posX < posX;
    }

    /**
     * A hit of amount on this entity; the hero takes it through its own takeDamage.
     */
    void applyHit(Entity source, int amount, int hitType, int dx, int dy, int flag) {
        takeDamage(source, amount, hitType);
    }

    /**
     * Lowers the health value of the kind (stats[9] for kind 1, stats[1] for 11 and 22, the
     * companion's meter stats[5]); at zero the entity dies, except the companion, which counts
     * down in its own state 4. Hit type 5 always kills.
     */
    void takeDamage(Entity source, int damage, int hitType) {
        int hp = kind == 1 ? 9 : kind == 11 || kind == 22 ? 1 : kind == 8 ? 5 : -1;
        if (hp < 0 || dying) return;
        stats[hp] -= damage;
        if (stats[hp] <= 0 || hitType == 5) {
            stats[hp] = 0;
            // A defeated guard refills the hero's special meter by one, up to 10 (ready): of the
            // two events the callers point at, this one rather than a kind-31 gem pickup.
            if (kind == 1 && GameWorld.player != null && GameWorld.player.stats[19] < 10) GameWorld.player.stats[19]++;
            if (kind != 8) {
                dying = true;
                deathTimer = 0;
                // A new player, as Sprite lets an animation that still plays run on: the
                // animation shown now plays once more, and tick removes the entity after it.
                if (sprite != null) {
                    int anim = currentAnim();
                    sprite = new Sprite(sprite.sheet, screenX, screenY);
                    setAnim(anim, 1);
                }
            }
        }
    }

    static int damageFor(int type) {
        return damageTable != null && type >= 0 && type < damageTable.length ? damageTable[type] : 0;
    }

    // A melee blow.
    void markHit() {
        takeDamage(GameWorld.player, damageFor(0), 0);
    }

    // A takedown won by the hero.
    void onTakedown() {
        takeDamage(GameWorld.player, 0, 5);
    }

    // An aimed shot: the head (zone 0) kills, the body takes a shot, the legs half of one.
    void onZoneHit(int zone) {
        takeDamage(GameWorld.player, zone == 2 ? damageFor(0) >> 1 : damageFor(0), zone == 0 ? 5 : 0);
    }

    // Touched by the hero: turns to him and raises the alert.
    void onTouch() {
        PlayerCharacter hero = GameWorld.player;
        if (hero != null) setFacingLeft(hero.posX < posX);
        alertTimer = 2;
    }

    static boolean isDead(Entity e) {
        return e.dying || (e.flags & 0x8000) != 0;
    }

    static boolean isHidden(Entity e) {
        return e.hidden || (e.flags & 16) != 0;
    }

    // In the view: the plainest sight, by which a guard sees the hero and GameWorld sees a guard.
    static boolean isVisible(Entity e) {
        return GameWorld.rectsIntersect(e.bounds, GameWorld.viewRect);
    }

    // A kind-31 state naming an item the hero can carry.
    static boolean isPickupKind(int state) {
        return state >= 0 && PlayerCharacter.itemTable != null && state * 7 < PlayerCharacter.itemTable.length;
    }

    static boolean isGemKind(int state) {
        return state >= 0 && !isPickupKind(state);
    }

    // Busy with its own script.
    static boolean isBusy(Entity e) {
        return e.track != null && e.track.isRunning();
    }

    boolean isMoving() {
        return velX != 0 || velY != 0;
    }

    // Type flags of the entity's sub-type stats[0]: 1 armoured, 2 large, 4 stationary.
    private boolean hasTypeFlag(int bit) {
        return typeFlags != null && stats[0] >= 0 && stats[0] < typeFlags.length && (typeFlags[stats[0]] & bit) != 0;
    }

    boolean isArmored() {
        return hasTypeFlag(1);
    }

    boolean isLarge() {
        return hasTypeFlag(2);
    }

    boolean isStationary() {
        return hasTypeFlag(4);
    }

    boolean isGrounded() {
        return velY == 0 && velYExtra == 0;
    }

    boolean isSleeping() {
        return state == 0;
    }

    // Alive and in the active area (or flagged to be always updated or drawn).
    boolean isAwake() {
        return active && ((flags & (4 | 8)) != 0 || GameWorld.rectsIntersect(bounds, GameWorld.activeRect));
    }

    void activate() {
        active = true;
        state = 0;
    }

    boolean isReady() {
        return state == 0 && !dying;
    }

    // Driven by a script.
    boolean isScripted() {
        return track != null;
    }

    void triggerAction() {
        state = 1;
    }

    // Puts the entity in state code at x, y.
    void init(int code, int x, int y) {
        state = code;
        posX = x;
        posY = y;
        updateBounds();
    }

    void resetAnimTicks() {
        animTicks = 0;
    }

    /**
     * Starts the track named in stats[6] (0 or -1 = none), as level-script kind-8 records do.
     */
    void startTrack() {
        if (stats[6] <= 0) return;
        track = new TrackPlayer();
        track.load(TrackPlayer.findTrack(stats[6]));
        track.play();
    }

    // After a track changed the flags: a removed entity asks GameWorld to compact its list.
    void applyFlags() {
        if ((flags & 0x8000) != 0) GameWorld.compactPending = true;
    }

    static boolean isSpecialType(int type) {
        return type >= GameWorld.primarySlots.length || GameWorld.primarySlots[type] < 0 && type != 3 && type != 4 && type != 19;
    }

    static Sprite spriteFor(int sheet) {
        return new Sprite(GameWorld.gameSprites[sheet], 0, 0);
    }

    // The hero mounts m.
    void linkTo(Entity m) {
        GameWorld.player.partner = m;
    }

    /**
     * Places the prompt marker (kind 18) on anim at x, y; true when it changed and should be
     * shown with showMarker.
     */
    boolean placeMarker(int anim, int x, int y) {
        if (marker == null || isDead(marker)) {
            short[] rec = {18, -1, 0, 0};
            marker = create(18, rec);
        }
        marker.posX = x;
        marker.posY = y;
        marker.zOrder = zOrder + 1;
        if (marker.currentAnim() == anim && !marker.hidden) return false;
        marker.setAnim(anim, -1);
        return true;
    }

    void showMarker() {
        if (marker != null) marker.hidden = false;
    }

    void hideMarker() {
        if (marker != null) marker.hidden = true;
    }

    /**
     * Plays effect anim of sheet 8 at world point x, y on effectSprite. From the hero (his special
     * blow, weapon item 4) it is a blow: a guard standing at the point is knocked down (39).
     */
    void spawnEffect(int anim, int x, int y) {
        if (effectSprite == null || effectSprite.anim != anim || effectSprite.isFinished()) {
            effectSprite = new Sprite(GameWorld.gameSprites[8], 0, 0);
            effectSprite.setAnim(anim, 1);
        }
        effectSprite.setPosition(GameWorld.toScreenX(x), GameWorld.toScreenY(y));
        for (int i = 0; i < GameWorld.updateCount && kind == 0; i++) {
            Entity e = GameWorld.updateList[i];
            if (e.kind == 1 && !isDead(e) && e.state != 21 && e.state != 39 && e.state != 40 && GameWorld.isPointInRect(x, y, e.bounds)) {
                e.stopMoving();
                e.state = 39;
                e.setAnim(3, 1);
                return;
            }
        }
    }

    /**
     * Takes the entity out of the world: GameWorld drops it at its next compaction.
     */
    void destroy() {
        flags |= 0x8000;
        active = false;
        GameWorld.compactPending = true;
    }

    // Lets go of every entity held by links.
    void release() {
        partner = carried = grabbed = linked = parent = marker = null;
    }

    // Removes updateList[i] from this frame's update list and from the world.
    static void removeAt(int i) {
        GameWorld.updateList[i].destroy();
        System.arraycopy(GameWorld.updateList, i + 1, GameWorld.updateList, i, GameWorld.updateCount - i - 1);
        GameWorld.updateCount--;
    }

    static void resetLiveCount() {
        liveCount = 0;
    }

    // Before the frame is drawn: the target panel sets the flag again if it shows those frames.
    static void clearPanelFlag() {
        panelFlag = false;
    }

    /**
     * Sets a move order toward x, y and walks there.
     */
    void setGoal(int x, int y) {
        pendingMove = new Point(posX, posY);
        pendingMove.next = new Point(x, y);
        velX = x < posX - 1024 ? -1024 : x > posX + 1024 ? 1024 : x - posX;
        velY = y < posY - 1024 ? -1024 : y > posY + 1024 ? 1024 : y - posY;
        setFacingLeft(x < posX);
    }

    // True once the goal of the move order is within range (or there is none).
    boolean isGoalWithin(int range) {
        return pendingMove == null || pendingMove.next == null
            || MathUtil.abs(pendingMove.next.x - posX) <= range && MathUtil.abs(pendingMove.next.y - posY) <= range;
    }

    // x, y lies within range of the entity.
    boolean isWithin(int x, int y, int range) {
        return MathUtil.abs(x - posX) <= range && MathUtil.abs(y - posY) <= range;
    }

    void stopMoving() {
        velX = velY = velXExtra = velYExtra = 0;
    }

    void clearTarget() {
        pendingMove = null;
    }

    void clearPath() {
        pendingMove = null;
        stopMoving();
    }

    static Point lookupWaypoint(int index) {
        return index >= 0 && index < waypointCount ? registry[index] : null;
    }

    static int distanceFrom(Point a, Point b) {
        return GameWorld.distanceBetween(a.x, a.y, b.x, b.y);
    }

    /**
     * Draws the sprites at the screen position, mirrored when facing left.
     */
    void draw(Graphics g) {
        if (hidden || sprite == null) return;
        sprite.flip = sprite.flip & ~1 | flags & 1;
        sprite.setPosition(screenX, screenY);
        sprite.paint();
        if (shadow != null) {
            shadow.setPosition(screenX, screenY);
            shadow.paint();
        }
        if (effectSprite != null) effectSprite.paint();
        if (aimSprite != null) aimSprite.paint();
    }
}
