/*
 * Plays one scripted track from GameWorld.trackData, stored as byte layers, and advances it by one
 * frame on each update() call. Each layer's current keyframe record moves the camera or an entity
 * towards a point, and it changes flags, animations, stats or global game state through
 * runCommand, runEvent and applyProperty. load() reads where each layer starts from its two
 * trailing bytes, and play() sets frame to 0 so update() begins walking the records. stop() gives
 * back input, HUD and camera, then either restarts a looping track or drops its layer state. Event
 * 112 starts a two-option choice that takes over update() until it is confirmed; drawChoice paints
 * it. Several static fields on this class, GameWorld, Entity and BotUnit are shared with the rest
 * of the game.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one scripted track from GameWorld.trackData: the main cutscene track or an entity's own
 * script. Each layer moves the camera or one entity and runs its keyframe commands.
 */
public final class TrackPlayer {
    /**
     * Set by pause() and cleared by resume(); while set, update() returns early unless skipping is
     * on.
     */
    public boolean suspended;
    /**
     * Turned on by the skip key when skippable is set, and cleared by play() and stop(). While on,
     * it blocks slow motion, explosions, sound effects, tint changes and global dialogs, but state
     * changes still run.
     */
    public boolean skipping;
    /**
     * Set by one-argument command 1; stop() then calls restart() instead of dropping the layers,
     * so the track plays again from frame 0.
     */
    public boolean looping;
    /**
     * Toggled by one-argument command 10 and cleared on every load.
     */
    public boolean nonBlocking;
    /**
     * Toggled by one-argument command 11; while on, each entity move stores its per-tick x step in
     * lastDeltaX.
     */
    public boolean recordDeltaX;
    /**
     * Last per-tick x step in whole pixels, taken from an entity layer's move while recordDeltaX
     * is on; reset to 0 on load.
     */
    public int lastDeltaX = 0;
    /**
     * Run state: -1 after load, 0 and up while playing, where it counts the ticks already
     * advanced, and -2 once stop() has ended the track.
     */
    public short frame;
    /**
     * Byte offset of each layer's next keyframe record. A layer is finished once its offset
     * reaches its length minus 2, where its trailer starts.
     */
    public int[] layerOffsets;
    /**
     * Index into GameWorld.trackData, or -1 while no track has been loaded; isDone() reports true
     * in that case.
     */
    public int trackIndex = -1;
    /**
     * When not null, every type 2 and type 3 layer, and commands 34 to 36, use this entity instead
     * of looking up the uid stored in the track.
     */
    public Entity target = null;
    /**
     * Set when a type 1 (camera) layer runs, so that stop() knows to give the camera back to a
     * gameplay mode.
     */
    private boolean cameraUsed = false;
    /**
     * Set by event 113 when it gives the player a target point, and cleared by event 113 when its
     * uid matches no entity.
     */
    public static boolean playerOffsetSet = false;
    /**
     * Set by event 113 when it writes the companion's target point, and cleared by event 113 when
     * its uid matches no entity.
     */
    public static boolean companionOffsetSet = false;
    /**
     * Set by one-argument command 12; it allows the skip key in update(). stop() and restart()
     * clear it.
     */
    public boolean skippable = false;
    /**
     * Track index that one of this player's own commands asked to switch to. update() sets it to
     * -1 at the start of each tick and acts on it only after all layers have run.
     */
    public int nextTrack = -1;
    /**
     * Key mask for the current choice: 1 shifted left by the choice index, widened by event 109
     * for some indexes.
     */
    int choiceKeys = 0;
    /**
     * -1 while no choice is open, 0 to 9 while event 110 waits for a key, and 10 more than the
     * index after any other key turned the choice down.
     */
    int choiceIndex = -1;
    /**
     * True once the choice key was pressed before the keyframe of event 110; it decides which of
     * that event's two tracks starts.
     */
    boolean choiceAccepted = false;
    /**
     * Highlighted option of the two-way choice: 0 for the first, 1 for the second. It starts at 1
     * and is not reset between choices.
     */
    public int selectedOption = 1;
    /**
     * Set by event 112; while it is true, update() only runs updateChoice() and the track itself
     * does not advance.
     */
    public boolean choosing = false;
    /**
     * Uids of the entities started by picking the first or the second option; event 112 stores
     * them and updateChoice() looks them up.
     */
    private int firstOptionUid = -1;
    private int secondOptionUid = -1;
    // Read by BotUnit.paintRect to draw its debug rectangle; nothing sets it.
    static boolean debugOverlay;

    /**
     * Loads with no target, so the track's entity layers find their entities by uid.
     */
    public final void load(int trackIndex) {
        load(trackIndex, null);
    }

    /**
     * Loading resets per-run state and leaves frame at -1: loaded, but not playing until play()
     * sets it to 0. isRunning() needs frame >= 0, and isDone() needs frame -2 or no track.
     */
    public final void load(int trackIndex, Entity target) {
        this.target = target;
        this.frame = -1;
        this.cameraUsed = false;
        this.looping = false;
        this.nonBlocking = false;
        this.recordDeltaX = false;
        this.lastDeltaX = 0;
        // The index is used as given; -1, which findTrack returns for an unknown id, would throw
        // ArrayIndexOutOfBoundsException here.
        byte[][] layers = GameWorld.trackData[trackIndex];
        this.layerOffsets = new int[layers.length];
        // For example, a layer whose last two bytes are 0x2A and 0x01 starts at 42 + 256 = 298.
        // Records are read from there until the offset reaches the trailer.
        for (int i = 0; i < layers.length; i++) {
            byte[] layer = layers[i];
            // each layer ends with the little-endian offset of its first keyframe
            this.layerOffsets[i] = (layer[layer.length - 2] & 0xff) + ((layer[layer.length - 1] & 0xff) << 8);
        }
        this.trackIndex = trackIndex;
    }

    /**
     * Called only from stop() on a looping track. It reloads the same track and target, then sets
     * frame to 0 directly rather than calling play(), so the HUD and touch pad that stop() has
     * just restored stay visible.
     */
    private void restart() {
        this.skippable = false;
        load(this.trackIndex, this.target);
        // load() left frame at -1; 0 makes the track run again on the next update().
        this.frame = 0;
    }

    /**
     * Starts the loaded track: frame 0 makes isRunning() true, and the touch pad and HUD buttons
     * are hidden until stop() restores them.
     */
    public final void play() {
        this.skipping = false;
        this.frame = 0;
        GameWorld.needRedraw = true;
        // Only the main cutscene track pulls the player out of aim mode; entity tracks leave
        // aiming alone.
        if (GameWorld.mainTrack != null && GameWorld.mainTrack == this && GameWorld.player.isAiming) {
            GameWorld.player.exitAimMode();
        }
        TouchInputHandler.padActive = false;
        GameWorld.hudButtonsVisible = false;
        GameWorld.visibilityChanged = false;
    }

    /**
     * frame -2 marks the track as ended for isDone(). Input and HUD come back even if the track
     * is about to loop.
     */
    public final void stop() {
        this.skippable = false;
        this.skipping = false;
        this.frame = -2;
        TouchInputHandler.padActive = true;
        GameWorld.hudButtonsVisible = true;
        GameWorld.needRedraw = true;
        // area 13 leaves the skip key's place for the companion icon's
        GameWorld.rightAreaPending = true;
        // Only the main track clears the scripted object. If the player is still in scope view and
        // not in state 8, it puts the player back into state 4 with animation 7.
        if (GameWorld.mainTrack == this) {
            GameWorld.scriptedObject = null;
            if (GameWorld.player != null && GameWorld.player.isInScopeView() && GameWorld.player.state != 8) {
                GameWorld.player.setAnim(7, -1);
                GameWorld.player.state = 4;
            }
        }
        // The camera is handed back only when a type 1 layer ran. The mode follows the player: 7
        // when mounted, 10 when partnered with a type 26 entity, otherwise 1 with 32 ticks of x
        // following. All three clear the bound overrides.
        if (this.cameraUsed) {
            if (GameWorld.player != null && GameWorld.player.isMounted()) {
                GameWorld.setCameraMode(7);
                GameWorld.clearRect(GameWorld.boundOverrides);
            } else if (GameWorld.player != null && GameWorld.player.partner != null && GameWorld.player.partner.kind == 26) {
                GameWorld.setCameraMode(10);
                GameWorld.clearRect(GameWorld.boundOverrides);
            } else {
                GameWorld.setCameraMode(1);
                GameWorld.clearRect(GameWorld.boundOverrides);
                GameWorld.followXTicks = 32;
            }
        }
        // Looping restarts before the layers and target are dropped, and returns, so the same
        // track and target carry on from frame 0.
        if (this.looping) {
            restart();
            return;
        }
        // trackIndex is kept, so a stopped player reports isDone() through frame -2 and
        // isRunning() false. load() must run again before another play().
        this.layerOffsets = null;
        this.target = null;
    }

    public final void pause() {
        this.suspended = true;
    }

    public final void resume() {
        this.suspended = false;
    }

    /**
     * Maps a track id to its index in GameWorld.trackIds, giving -1 when the id is not listed.
     */
    public static int findTrack(int trackId) {
        // Linear scan returning the first matching position.
        for (int i = 0; i < GameWorld.trackIds.length; i++) {
            if (GameWorld.trackIds[i] == trackId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only between play() and stop(); a track that was loaded but never played (frame -1) is
     * neither running nor done.
     */
    public final boolean isRunning() {
        if (this.trackIndex >= 0 && this.frame >= 0) {
            return true;
        }
        return false;
    }

    /**
     * A player that was never loaded counts as done, so callers can treat it like a finished
     * track.
     */
    public final boolean isDone() {
        if (this.trackIndex < 0) {
            return true;
        }
        if (this.frame == -2) {
            return true;
        }
        return false;
    }

    public final void update() {
        // When the player is in state 19 the level fails, and the track neither advances nor
        // handles choices on that tick.
        if (GameWorld.player.state == 19) {
            GameWorld.failLevel();
            return;
        }
        // An open two-way choice freezes the track: no skip, slow-motion or layer handling runs
        // until updateChoice() clears choosing.
        if (this.choosing) {
            updateChoice();
            return;
        }
        // Cleared every tick so only a request made on this tick triggers the switch at the end.
        this.nextTrack = -1;
        // Entity found by commands 34 to 36; the same command clears it again before the argument
        // handling below.
        Entity pendingEntity = null;
        // When the track is skippable, the skip key turns on skipping for the rest of the run and
        // closes any open dialog. While skipping, sounds, explosions and dialogs are suppressed,
        // but state changes still play out.
        if (this.skippable && GameWorld.isKeyPressed(65536)) {
            GameWorld.playEffect(19);
            this.skipping = true;
            GameWorld.resetSpeedScale();
            if (GameWorld.activeDialog != null) {
                GameWorld.activeDialog.reset();
                Dialog.resetStatics();
                GameWorld.activeDialog = null;
            }
        }
        // The skip check above runs first, so the skip key still works on a paused track, and
        // skipping then lets a suspended track run on.
        if (this.suspended && !this.skipping) {
            return;
        }
        if (this.trackIndex >= 0 && this.frame >= 0) {
            int done = 1;
            byte[][] layers = GameWorld.trackData[this.trackIndex];
            // The frame before the increment is what every keyframe test uses. On the first tick
            // after play(), currentFrame is 0, so records with keyframe 0 fire at once.
            short currentFrame = this.frame;
            // in slow motion only every n-th tick advances the track unless skipping
            if (!this.skipping && GameWorld.slowMo && MathUtil.frameCount % GameWorld.slowMoScale != 0) {
                return;
            }
            // The increment happens before the layers run, so a stop() or restart() inside a
            // command can overwrite it safely.
            this.frame++;
            // Each layer handles at most one record per tick. If two records share a keyframe, the
            // second is reached a tick late; its == keyframe commands and events then no longer
            // fire, and only its >= keyframe commands still run.
            for (int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
                Entity entity = null;
                byte[] layer = layers[layerIndex];
                // Finished layers are skipped entirely and do not count towards done.
                if (this.layerOffsets[layerIndex] < layer.length - 2) {
                    byte layerType = layer[0];
                    // The type in byte 0 picks what the layer drives: 1 drives the camera, and 2
                    // and 3 drive an entity. Other types run their commands with no entity, so
                    // entity commands on them do nothing.
                    switch (layerType) {
                        case 1:
                            GameWorld.setCameraMode(2);
                            this.cameraUsed = true;
                            break;
                        case 2:
                            {
                                // Type 2 layers name their entity by the 16-bit uid in bytes 2 and
                                // 3.
                                int uid = (layer[2] & 0xff) + ((layer[3] & 0xff) << 8);
                                if (this.target != null) {
                                    entity = this.target;
                                } else {
                                    entity = GameWorld.findEntityById(uid);
                                }
                                // Only on the very first tick of a run does the entity have its
                                // two lowest flag bits cleared.
                                if (currentFrame == 0 && entity != null) {
                                    entity.flags &= ~3;
                                }
                                if (entity == null) {
                                    new StringBuffer().append("unknow uid=").append(uid).append(" in CTRACK OBJ LAYER");
                                }
                                break;
                            }
                        case 3:
                            {
                                // Type 3 layers build the uid from the object id in bytes 2 and 3,
                                // the track index and the layer index.
                                short objectId = (short) ((layer[2] & 0xff) + ((layer[3] & 0xff) << 8));
                                // For example, object id 5 on track 3, layer 2, gives (5 << 16) +
                                // (3 << 8) + 2 = 327680 + 768 + 2 = 328450.
                                int uid = (objectId << 16) + (this.trackIndex << 8) + layerIndex;
                                if (this.target != null) {
                                    entity = this.target;
                                } else {
                                    entity = GameWorld.findEntityById(uid);
                                }
                                if (entity == null) {
                                    new StringBuffer().append("unknow uid=").append(uid).append(" in SI");
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // A record is a 16-bit keyframe, one count byte and that many commands, each a
                    // command byte followed by its arguments. destX, destY and moveEnd collect the
                    // move that gets applied after the commands run.
                    int pos = this.layerOffsets[layerIndex];
                    int destX = 0;
                    int destY = 0;
                    short moveEnd = -1;
                    short keyFrame = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                    pos += 2;
                    // The count is a signed byte, so a stored value above 127 reads as negative
                    // and the loop runs no commands.
                    byte commandCount = layer[pos++];
                    for (int cmd = 0; cmd < commandCount; cmd++) {
                        byte command = layer[pos++];
                        // Command bytes are signed, so events use 100 to 127. Negative command
                        // bytes reach the switch default and consume no argument bytes.
                        if (command >= 100) {
                            // runEvent always returns the argument length from
                            // GameWorld.eventLength, whether or not the event fired. That keeps
                            // pos lined up with the next command on ticks before the keyframe.
                            pos += runEvent(command, layer, pos, currentFrame, keyFrame);
                            // When event 110 reaches its keyframe it returns at once. The rest of
                            // the layers, this layer's offset update, the done check and nextTrack
                            // are all skipped, because the event may have replaced
                            // GameWorld.mainTrack.
                            if (command == 110 && currentFrame == keyFrame) {
                                return;
                            }
                        } else {
                            // Move commands read a signed 16-bit x and y, so negative coordinates
                            // are allowed. Command 11 shifts y down by 98 and command 12 subtracts
                            // 320 and 180 from the point.
                            switch (command) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    {
                                        short x = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short y = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        if (command == 11) {
                                            y += 98;
                                        }
                                        // A destination is taken only up to the keyframe; a late
                                        // record (currentFrame past keyFrame) reads its
                                        // coordinates but does not move.
                                        if (currentFrame <= keyFrame) {
                                            destX = x;
                                            destY = y;
                                            if (command == 12) {
                                                destX -= 320;
                                                destY -= 180;
                                            }
                                            // Only camera commands 11 and 12 are clamped to the
                                            // level limits in layoutMetrics[7] to [10]; other layers
                                            // may move outside them.
                                            if (command == 11 || command == 12) {
                                                destX = GameWorld.clamp(destX, GameWorld.layoutMetrics[7], GameWorld.layoutMetrics[8]);
                                                destY = GameWorld.clamp(destY, GameWorld.layoutMetrics[9], GameWorld.layoutMetrics[10]);
                                            }
                                            moveEnd = keyFrame;
                                        }
                                        // continue goes straight to the next command, past the
                                        // argument block used by commands 34 to 39.
                                        continue;
                                    }
                                // Animation changes, like the flag commands below, fire on any
                                // tick at or after the keyframe. Because the offset advances on
                                // that same tick, each one still runs just once.
                                case 22:
                                case 32:
                                case 42:
                                    if (keyFrame <= currentFrame) {
                                        int animation;
                                        // The animation byte is read unsigned: a stored -56
                                        // becomes 200.
                                        if ((animation = layer[pos]) < 0) {
                                            animation += 256;
                                        }
                                        if (entity != null) {
                                            entity.setAnim(animation, -1);
                                        }
                                    }
                                    pos++;
                                    continue;
                                case 23:
                                case 43:
                                    // Flags are set from a little-endian 32-bit mask, and then
                                    // applyFlags() acts on the new bits; commands 24 and 44 clear
                                    // bits without that call.
                                    if (keyFrame <= currentFrame) {
                                        int mask = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8)
                                                + ((layer[pos + 2] & 0xff) << 16) + ((layer[pos + 3] & 0xff) << 24);
                                        if (entity != null) {
                                            entity.flags |= mask;
                                            entity.applyFlags();
                                        }
                                    }
                                    pos += 4;
                                    continue;
                                case 24:
                                case 44:
                                    if (keyFrame <= currentFrame) {
                                        int mask = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8)
                                                + ((layer[pos + 2] & 0xff) << 16) + ((layer[pos + 3] & 0xff) << 24);
                                        if (entity != null) {
                                            entity.flags &= ~mask;
                                        }
                                    }
                                    pos += 4;
                                    continue;
                                // Unlike the flag commands, property changes fire only on the
                                // exact keyframe, so a record reached late skips them.
                                case 25:
                                    if (keyFrame == currentFrame) {
                                        int property = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                                        if (entity != null) {
                                            // Property 1 flips bit 0x10000 and tells the world
                                            // that visibility changed; property 2 destroys the
                                            // entity. Unknown properties do nothing.
                                            switch (property) {
                                                case 0:
                                                    entity.zOrder = (layer[pos + 2] & 0xff) + ((layer[pos + 3] & 0xff) << 8);
                                                    break;
                                                case 1:
                                                    if ((entity.flags & 0x10000) == 0) {
                                                        entity.flags |= 0x10000;
                                                    } else {
                                                        entity.flags &= ~0x10000;
                                                    }
                                                    GameWorld.visibilityChanged = true;
                                                    break;
                                                case 2:
                                                    entity.destroy();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    // Property and value are skipped on every tick, so later
                                    // commands of the record stay lined up before its keyframe.
                                    pos += 4;
                                    continue;
                                // Commands 34 to 36 read a 16-bit uid before their arguments, and
                                // the target overrides it. Commands 37 to 39 go straight to the
                                // arguments.
                                case 34:
                                case 35:
                                case 36:
                                    {
                                        int uid = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                                        pos += 2;
                                        if (this.target != null) {
                                            pendingEntity = this.target;
                                            break;
                                        }
                                        pendingEntity = GameWorld.findEntityById(uid);
                                        break;
                                    }
                                case 37:
                                case 38:
                                case 39:
                                    break;
                                // Any other command id below 100 carries no argument bytes and is
                                // ignored.
                                default:
                                    continue;
                            }
                            // commands 34..39 carry one to three 16-bit arguments
                            int argCount = (command - 34) % 3 + 1;
                            int arg3 = -1;
                            int arg2 = -1;
                            int arg1 = -1;
                            // Arguments are read unsigned, from 0 to 65535, so later tests such as
                            // arg2 <= 0 can only match 0.
                            if (argCount >= 1) {
                                arg1 = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                                pos += 2;
                            }
                            if (argCount >= 2) {
                                arg2 = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                                pos += 2;
                            }
                            if (argCount >= 3) {
                                arg3 = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                                pos += 2;
                            }
                            // Commands 34 to 36 whose entity was found stop here, having consumed
                            // their bytes without further effect.
                            if (pendingEntity != null) {
                                pendingEntity = null;
                            } else if (currentFrame <= keyFrame && argCount == 3 && arg1 == 8) {
                                entity = GameWorld.findEntityById(arg2);
                                // For example, a stat of 40 aiming at 100 with keyframe 3 at
                                // currentFrame 0 gives 4 steps: 60 / 4 = 15, giving 55, then 45 /
                                // 3 = 15, 30 / 2 = 15 and 15 / 1 = 15, reaching 100 at the
                                // keyframe.
                                int steps = keyFrame - currentFrame + 1;
                                if (entity != null && entity.kind == 0) {
                                    entity.stats[14] += (arg3 - entity.stats[14]) / steps;
                                } else if (entity != null && entity.kind == 8) {
                                    entity.stats[1] += (arg3 - entity.stats[1]) / steps;
                                } else if (entity != null && entity.kind == 1) {
                                    entity.stats[11] += (arg3 - entity.stats[11]) / steps;
                                } else if (entity != null && entity.kind == 5) {
                                    entity.stats[14] += (arg3 - entity.stats[14]) / steps;
                                } else if (entity != null && entity.kind == 26) {
                                    entity.stats[0] += (arg3 - entity.stats[0]) / steps;
                                }
                            } else if (keyFrame == currentFrame) {
                                // For command 39, sub-commands 0 and 1 (explosions) have their
                                // coordinates scaled by 3/2, so 100 becomes 150 before spawnExplosion
                                // sees it.
                                if (command == 39) {
                                    switch (arg1) {
                                        case 0:
                                        case 1:
                                            arg2 = arg2 * 3 / 2;
                                            arg3 = arg3 * 3 / 2;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The parameters shift on the call: the sub-command goes in first
                                // and arg2 and arg3 follow. runCommand picks its table by
                                // argCount, so one id can mean different things with one, two or
                                // three arguments.
                                runCommand(arg1, arg2, arg3, argCount);
                                // When sub-command 2 gets 0 as its second value, it has just
                                // stopped the main track, which may be this very player, so
                                // update() returns before touching layerOffsets or calling stop()
                                // again.
                                if (arg1 == 2 && arg2 <= 0 && argCount == 3) {
                                    return;
                                }
                            }
                        }
                    }
                    // Before its keyframe a record is read again on every tick; once the keyframe
                    // is reached or passed, the offset moves to the next record.
                    if (keyFrame == currentFrame) {
                        this.layerOffsets[layerIndex] = pos;
                    } else if (keyFrame < currentFrame) {
                        this.layerOffsets[layerIndex] = pos;
                    }
                    // Any layer that still has records keeps the track alive for another tick.
                    if (this.layerOffsets[layerIndex] < layer.length - 2) {
                        done = 0;
                    }
                    // Moves cover the remaining distance in equal parts over the ticks left,
                    // including the keyframe tick. The camera from 0 to 100 with 5 ticks left
                    // steps 100 / 5 = 20, then 80 / 4 = 20, and so on, landing on 100 at the
                    // keyframe.
                    if (moveEnd >= 0) {
                        if (layerType == 1) {
                            GameWorld.cameraX += (destX - GameWorld.cameraX) / (moveEnd - currentFrame + 1);
                            GameWorld.cameraY += (destY - GameWorld.cameraY) / (moveEnd - currentFrame + 1);
                        } else if (entity != null) {
                            // Entity positions are fixed point with 8 fraction bits. The step is
                            // worked out in whole pixels and shifted back, so the fraction part of
                            // the position is never changed by a move.
                            int stepX = (destX - (entity.posX >> 8)) / (moveEnd - currentFrame + 1);
                            int stepY = (destY - (entity.posY >> 8)) / (moveEnd - currentFrame + 1);
                            if (this.recordDeltaX) {
                                this.lastDeltaX = stepX;
                            }
                            entity.posX += stepX << 8;
                            entity.posY += stepY << 8;
                        }
                    }
                }
            }
            // When every layer has run out, stop() ends the track, or restarts it if it is
            // looping.
            if (done != 0) {
                stop();
            }
            // A self-switch requested by sub-command 2 runs only now, after the layer loop, so
            // load() never replaces layerOffsets while the old track's layers are still being
            // walked.
            if (this.nextTrack != -1) {
                stop();
                load(this.nextTrack);
                play();
            }
        }
    }

    /**
     * Runs a keyframe sub-command, with the meaning of each id chosen by argCount. Here arg1 and
     * arg2 are the first two values that follow the sub-command in the record.
     */
    private void runCommand(int command, int arg1, int arg2, int argCount) {
        if (argCount == 1) {
            switch (command) {
                case 1:
                    this.looping = true;
                    return;
                case 2:
                    // Letterboxing always starts; only the main track also brings the player to a
                    // halt.
                    GameWorld.startLetterbox();
                    if (GameWorld.mainTrack != null && GameWorld.mainTrack == this) {
                        GameWorld.player.velX = 0;
                        GameWorld.player.velY = 0;
                        return;
                    }
                    break;
                case 3:
                    GameWorld.endLetterbox();
                    return;
                case 4:
                    {
                        // A carried kind 6 object is dropped back to state 0 with its base
                        // animation and no partner. Then the player is put back into plain
                        // gameplay: state 1, no motion, animation 0, camera mode 1 and idle time
                        // zeroed.
                        if (GameWorld.player.carried != null && GameWorld.player.carried.kind == 6) {
                            GameWorld.player.carried.state = 0;
                            GameWorld.player.carried.stats[3] = 0;
                            GameWorld.player.carried.setAnim(GameWorld.player.carried.stats[0], -1);
                            GameWorld.player.carried.partner = null;
                            GameWorld.player.zOrder = 20;
                            GameWorld.player.carried = null;
                        }
                        GameWorld.player.partner = null;
                        GameWorld.player.resetMoveState();
                        GameWorld.player.state = 1;
                        GameWorld.player.velY = 0;
                        GameWorld.player.velX = 0;
                        GameWorld.player.setAnim(0, -1);
                        GameWorld.setCameraMode(1);
                        GameWorld.player.nextState = -1;
                        GameWorld.idleTicks = 0;
                        return;
                    }
                case 5:
                    GameWorld.startTransitionIn();
                    return;
                case 6:
                    GameWorld.startTransitionOut();
                    return;
                case 7:
                    // Visibility commands 7, 10, 11 and 20 toggle, so using them twice in one
                    // track cancels out.
                    GameWorld.player.hidden = !GameWorld.player.hidden;
                    return;
                case 8:
                    GameWorld.completeLevel();
                    return;
                case 9:
                    GameWorld.failLevel();
                    return;
                case 10:
                    this.nonBlocking = !this.nonBlocking;
                    return;
                case 11:
                    this.recordDeltaX = !this.recordDeltaX;
                    return;
                case 12:
                    this.skippable = true;
                    // drawSoftKeys places the skip key's touch area 13 on this request
                    GameWorld.rightAreaPending = true;
                    return;
                case 13:
                    // The companion turns aggressive and drops its chase target; without a
                    // companion nothing happens.
                    if (GameWorld.companion != null) {
                        BotUnit.aggressive = true;
                        GameWorld.companion.chaseTarget = null;
                        GameWorld.companion.engaging = true;
                        return;
                    }
                    break;
                case 14:
                    // The partner link is broken, and a kind 5 partner is also stopped. The
                    // vehicle timer is cleared in every case.
                    if (GameWorld.player != null && GameWorld.player.partner != null) {
                        if (GameWorld.player.partner.kind == 5) {
                            GameWorld.player.partner.velX = 0;
                            GameWorld.player.partner.velY = 0;
                        }
                        GameWorld.player.partner = null;
                    }
                    GameWorld.vehicleTimer = 0;
                    return;
                case 15:
                    GameWorld.saveGame();
                    return;
                case 16:
                    Entity.trackMode = 2;
                    return;
                case 17:
                    // Wakes every actor of kind 1 that is waiting in state 54.
                    for (int i = 0; i < GameWorld.actorCount; i++) {
                        if (GameWorld.actors[i].kind == 1 && GameWorld.actors[i].state == 54) {
                            GameWorld.actors[i].activate();
                        }
                    }
                    break;
                case 18:
                    GameWorld.player.stats[14] = 100;
                    return;
                case 19:
                    GameWorld.player.velX = 0;
                    GameWorld.player.velY = 0;
                    GameWorld.player.velXExtra = 0;
                    GameWorld.player.velYExtra = 0;
                    return;
                case 20:
                    GameWorld.altLighting = !GameWorld.altLighting;
                    break;
                default:
                    break;
            }
            return;
        }
        if (argCount == 2) {
            switch (command) {
                // Only values 0 to 3 pick a camera mode (0, 1, 3 and 6); other values leave the
                // camera as it is.
                case 1:
                    if (arg1 == 0) {
                        GameWorld.setCameraMode(0);
                        return;
                    }
                    if (arg1 == 1) {
                        GameWorld.setCameraMode(1);
                        return;
                    }
                    if (arg1 == 2) {
                        GameWorld.setCameraMode(3);
                        return;
                    }
                    if (arg1 == 3) {
                        GameWorld.setCameraMode(6);
                        return;
                    }
                    break;
                case 2:
                    // Arguments are read unsigned, so the absolute value keeps the value as it is.
                    GameWorld.focusOffsetX = MathUtil.abs(arg1);
                    return;
                case 3:
                    GameWorld.focusOffsetY = MathUtil.abs(arg1);
                    return;
                case 4:
                    // Damage is dealt with no source entity.
                    GameWorld.player.takeDamage(null, arg1, 0);
                    return;
                case 5:
                    GameWorld.setTrackCountdown(arg1);
                    return;
                case 6:
                    // 0 unlocks the controls and any other value locks them.
                    if (arg1 == 0) {
                        GameWorld.controlsLocked = false;
                        return;
                    }
                    GameWorld.controlsLocked = true;
                    break;
                default:
                    break;
            }
            return;
        }
        // Three-argument sub-commands get their coordinates in pixels and shift them into fixed
        // point for the world.
        if (argCount == 3) {
            switch (command) {
                case 0:
                    // Explosions and their sound are skipped while skipping, so a skip does not shake
                    // the view.
                    if (this.skipping) {
                        return;
                    }
                    GameWorld.spawnExplosion(arg1 << 8, arg2 << 8, true, true, true);
                    return;
                case 1:
                    if (this.skipping) {
                        return;
                    }
                    GameWorld.spawnExplosion(arg1 << 8, arg2 << 8, true, false, true);
                    return;
                case 2:
                    {
                        // A holder of 0 means the main track: it is stopped and dropped, and a
                        // track id above 0 starts a fresh main player on that track. A track id of
                        // 0 only stops the main track.
                        if (arg1 <= 0) {
                            if (GameWorld.mainTrack != null) {
                                GameWorld.mainTrack.stop();
                                GameWorld.mainTrack = null;
                            }
                            if (arg2 > 0) {
                                GameWorld.mainTrack = new TrackPlayer();
                                int index = findTrack(arg2);
                                GameWorld.mainTrack.load(index);
                                GameWorld.mainTrack.play();
                                Entity.trackMode = 0;
                                return;
                            }
                            break;
                        }
                        Entity entity;
                        // For an entity, any other track it is running is stopped first. The
                        // companion also loses its aggressive mode.
                        if ((entity = GameWorld.findEntityById(arg1)) != null) {
                            if (entity == GameWorld.companion) {
                                BotUnit.aggressive = false;
                            }
                            if (entity.track != null) {
                                if (entity.track != this) {
                                    entity.track.stop();
                                }
                            } else {
                                entity.track = new TrackPlayer();
                            }
                            if (arg2 > 0) {
                                int index = findTrack(arg2);
                                // If the entity is driven by this very player, the switch is
                                // deferred through nextTrack until the end of update().
                                if (entity.track == this) {
                                    this.nextTrack = index;
                                    break;
                                }
                                entity.track.load(index);
                                entity.track.play();
                                break;
                            }
                            // A track id of 0 detaches the entity's player; it was already stopped
                            // above unless it is this one.
                            entity.track = null;
                            return;
                        }
                        break;
                    }
                case 3:
                    {
                        Entity entity;
                        // Sets stat 33 on a kind 1 entity only; other kinds and unknown uids are
                        // ignored.
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 1) {
                            entity.stats[33] = arg2;
                            return;
                        }
                        break;
                    }
                case 4:
                    // The camera offset is set as given, with no clamping.
                    GameWorld.cameraOffsetX = arg1;
                    GameWorld.cameraOffsetY = arg2;
                    return;
                case 5:
                    if (this.skipping) {
                        return;
                    }
                    // The sound is left out while skipping, as explosions are.
                    GameWorld.playEffect(14);
                    return;
                case 6:
                    {
                        Entity entity;
                        // Sub-commands 6 and 7 put a kind 13 entity into state 2 or state 1
                        // respectively.
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 13) {
                            entity.state = 2;
                            return;
                        }
                        return;
                    }
                case 7:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 13) {
                            entity.state = 1;
                            return;
                        }
                        return;
                    }
                case 9:
                    if (this.skipping) {
                        return;
                    }
                    break;
                case 10:
                    // The limit is given in seconds and stored in thousandths: 30 becomes 30000.
                    Entity.timeLimit = arg1 * 1000;
                    return;
                case 11:
                    // Shakes the view for arg1, using fixed settings 2 and 4.
                    GameWorld.startShake(2, 4, arg1);
                    return;
                case 12:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null) {
                            // Closes and drops the entity's speech dialog if it has one.
                            if (entity.dialog != null) {
                                entity.dialog.reset();
                                entity.dialog = null;
                                return;
                            }
                            break;
                        }
                        return;
                    }
                case 13:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 11) {
                            // Facing is passed through unchanged for kind 11 entities.
                            entity.setFacing(arg2);
                            return;
                        }
                        return;
                    }
                case 14:
                    {
                        Entity entity;
                        // Kind 11 entities that Entity.isBusy reports busy ignore the push;
                        // otherwise they get a pixel velocity in fixed point and go to state 15.
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 11 && !Entity.isBusy(entity)) {
                            entity.velX = arg2 << 8;
                            entity.state = 15;
                            return;
                        }
                        return;
                    }
                case 15:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 11) {
                            // The value is forced into 0 or 1 before it is stored: 5 becomes 1 and
                            // anything below 0 becomes 0.
                            if (arg2 > 1) {
                                arg2 = 1;
                            } else if (arg2 < 0) {
                                arg2 = 0;
                            }
                            entity.stats[23] = arg2;
                            return;
                        }
                        return;
                    }
                case 16:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 5) {
                            // A kind 5 entity has stat 7 cleared and goes to state 8.
                            entity.stats[7] = 0;
                            entity.state = 8;
                            return;
                        }
                        return;
                    }
                case 17:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 8) {
                            // Sub-commands 17 and 18 write kind 8 stats; 18 sets stats 5 and 14
                            // together.
                            entity.stats[13] = arg2;
                            return;
                        }
                        return;
                    }
                case 18:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 8) {
                            entity.stats[5] = arg2;
                            entity.stats[14] = arg2;
                            return;
                        }
                        return;
                    }
                case 19:
                    // Unlike sub-commands 0 and 1, this explosion also runs while skipping.
                    GameWorld.spawnExplosionWithShake(arg1 << 8, arg2 << 8);
                    return;
                case 20:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 1) {
                            // Sets stat 30 on a kind 1 entity.
                            entity.stats[30] = arg2;
                            return;
                        }
                        return;
                    }
                case 21:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 11) {
                            if ((entity.flags & 0x10) != 0) {
                                // step the aim towards 30 by at most 10
                                int diff;
                                // For example, aimX 55 gives diff 25 and moves to 45; aimX 35
                                // gives diff 5 and snaps to 30.
                                if (MathUtil.abs(diff = entity.aimX - 30) < 10) {
                                    entity.aimX = 30;
                                } else if (diff > 0) {
                                    entity.aimX -= 10;
                                } else {
                                    entity.aimX += 10;
                                }
                                entity.refresh();
                                entity.flags &= ~0x10;
                                entity.flags |= 8;
                            }
                            entity.state = 17;
                            return;
                        }
                        return;
                    }
                case 22:
                    {
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(arg1)) != null) {
                            switch (entity.kind) {
                                case 0:
                                    // The action index is clamped below the entity's limit:
                                    // stats[2] for type 0, stats[9] for type 1.
                                    if (arg2 >= entity.stats[2]) {
                                        // For example, with stats[2] at 3 a requested action of 5
                                        // becomes 2.
                                        arg2 = entity.stats[2] - 1;
                                    }
                                    entity.applyHit(entity, arg2, 2, 0, 0, 1);
                                    return;
                                case 1:
                                    if (arg2 >= entity.stats[9]) {
                                        arg2 = entity.stats[9] - 1;
                                    }
                                    entity.applyHit(entity, arg2, 2, 0, 0, 0);
                                    return;
                                default:
                                    // Other kinds pass the action index through with no clamping.
                                    entity.applyHit(entity, arg2, 0, 0, 0, -1);
                                    return;
                            }
                        }
                        return;
                    }
                case 23:
                    {
                        Entity entity;
                        // A kind 11 entity is stopped, takes the sprite picked by its stat 8,
                        // swaps flag 0x10 for 8 and goes to state 16.
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 11) {
                            entity.velX = 0;
                            entity.velY = 0;
                            entity.stats[5] = 0;
                            entity.sprite = Entity.spriteFor(entity.stats[8]);
                            entity.flags &= ~0x10;
                            entity.flags |= 8;
                            entity.state = 16;
                            return;
                        }
                        return;
                    }
                case 24:
                    {
                        Entity entity;
                        // Only a kind 5 entity becomes the enemy sprite; for other kinds the field
                        // keeps its old value.
                        if ((entity = GameWorld.findEntityById(arg1)) != null && entity.kind == 5) {
                            GameWorld.enemySprite = null;
                            GameWorld.enemySprite = entity;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Always returns the argument length from GameWorld.eventLength. pos is a local copy, so
     * reading arguments inside never moves the caller's offset.
     */
    private int runEvent(int event, byte[] layer, int pos, int currentFrame, int keyFrame) {
        int length = GameWorld.eventLength(event);
        // && binds tighter than ||: event 110 runs on every tick while a choice is open, and every
        // event, 110 included, runs on its exact keyframe.
        if (this.choiceIndex >= 0 && event == 110 || currentFrame == keyFrame) {
            switch (event) {
                case 100:
                    {
                        // Event 100 sets a property of any entity through applyProperty, using
                        // signed 16-bit uid, property and value.
                        short uid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short property = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short value = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(uid)) != null) {
                            applyProperty(entity, property, value);
                        }
                        break;
                    }
                case 101:
                    {
                        short holderUid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short objectUid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short releasable = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        Entity holder;
                        Entity object;
                        // The holder must be kind 0 and the object kind 6; then the object becomes
                        // the player's carried object.
                        if ((holder = GameWorld.findEntityById(holderUid)) != null && holder.kind == 0
                                && (object = GameWorld.findEntityById(objectUid)) != null && object.kind == 6) {
                            GameWorld.player.carried = object;
                            GameWorld.player.holding = true;
                            // A releasable value of 0 stops the player letting go; any other value
                            // leaves canRelease as it was.
                            if (releasable == 0) {
                                GameWorld.player.canRelease = false;
                            }
                        }
                        break;
                    }
                case 102:
                    {
                        short uid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        // The text flag is byte 1 only. firstLine and lastLine give the range of
                        // text lines to show, and style may also pick a dialog style.
                        boolean staticText = (layer[pos] & 0xff) == 1;
                        pos++;
                        short firstLine = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short lastLine = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short style = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        // values -999..-900 select a dialog style
                        if (-999 <= style && style <= -900) {
                            // For example, style -993 sets narratorStyle and gives dialogStyle 6;
                            // -999 gives 0 and -900 gives 99.
                            GameWorld.narratorStyle = style == -999 || style == -993;
                            GameWorld.thoughtStyle = style == -998 || style == -997 || style == -996 || style == -995 || style == -994 || style == -992;
                            GameWorld.dialogStyle = style + 999;
                        }
                        Entity entity;
                        // With no speaker entity, any open global dialog is closed, and a new one
                        // opens only when not skipping.
                        if ((entity = GameWorld.findEntityById(uid)) == null) {
                            if (GameWorld.activeDialog != null) {
                                GameWorld.activeDialog.reset();
                                Dialog.resetStatics();
                                GameWorld.activeDialog = null;
                            }
                            if (this.skipping) {
                                break;
                            }
                            GameWorld.activeDialog = new Dialog();
                            GameWorld.activeDialog.open(null, GameWorld.sprites[5], staticText, firstLine, lastLine, style);
                            break;
                        }
                        // A speaker's dialog replaces the previous one and opens even while
                        // skipping.
                        if (entity.dialog != null) {
                            entity.dialog.reset();
                            entity.dialog = null;
                        }
                        entity.dialog = new Dialog();
                        entity.dialog.open(entity, GameWorld.sprites[5], staticText, firstLine, lastLine, style);
                        break;
                    }
                case 103:
                    {
                        short uid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(uid)) != null) {
                            // Kind 5 becomes the player's partner; kind 26 is linked to itself.
                            // Other kinds are ignored.
                            if (entity.kind == 5) {
                                GameWorld.player.partner = entity;
                                break;
                            }
                            if (entity.kind == 26) {
                                entity.linkTo(entity);
                            }
                        }
                        break;
                    }
                case 104:
                    {
                        short uid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short state = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        Entity entity;
                        // Sets the state of a kind 6 entity only.
                        if ((entity = GameWorld.findEntityById(uid)) != null && entity.kind == 6) {
                            entity.state = state;
                        }
                        break;
                    }
                case 105:
                    {
                        short uid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short value = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        Entity entity;
                        // For a kind 0 entity, a value of 1 lets the player attack and any other
                        // value stops it; for kind 8 the value goes into stat 10.
                        if ((entity = GameWorld.findEntityById(uid)) != null && entity.kind == 0) {
                            GameWorld.player.canAttack = value == 1;
                            break;
                        }
                        if (entity != null && entity.kind == 8) {
                            entity.stats[10] = value;
                        }
                        break;
                    }
                case 106:
                    {
                        short show = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short hint = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        // Show value 1 starts the typewriter with the given text; any other value
                        // clears it.
                        if (show == 1) {
                            GameWorld.startTypewriter(hint);
                            break;
                        }
                        GameWorld.clearTypewriter();
                        break;
                    }
                case 107:
                    {
                        short enable = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short uid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        if (enable == 1) {
                            Entity entity;
                            // Only a kind 104 entity whose stat 2 is 8 becomes the view target;
                            // disabling always clears it.
                            if ((entity = GameWorld.findEntityById(uid)) != null && entity.kind == 104 && entity.stats[2] == 8) {
                                GameWorld.viewTarget = entity;
                                // The view target's offsets are its box minus half of 640 by 360:
                                // top edge minus 360 and centre x minus 320. For example, bounds 0
                                // and 1280 pixels give a centre of 640, so stats[11] is 320.
                                int top = (entity.bounds[3] >> 8) - 360;
                                entity.stats[12] = top;
                                entity.stats[11] = (entity.bounds[2] + entity.bounds[0] >> 8 >> 1) - 320;
                            }
                            break;
                        }
                        GameWorld.viewTarget = null;
                        break;
                    }
                case 108:
                    {
                        short uid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short effect = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(uid)) != null) {
                            // The effect value is passed to the camera follow as it is.
                            GameWorld.beginCameraFollow(entity, effect);
                        }
                        break;
                    }
                case 109:
                    {
                        // Event 109 opens a choice: choiceIndex picks the key bit and the marker
                        // shown above the player, at 94 plus the index.
                        int index = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                        this.choiceIndex = index;
                        this.choiceKeys = 1 << index;
                        if (GameWorld.player.placeMarker(94 + this.choiceIndex, GameWorld.player.posX, GameWorld.player.posY)) {
                            GameWorld.player.showMarker();
                            GameWorld.player.marker.aimX = 320;
                            GameWorld.player.marker.aimY = 180;
                            GameWorld.player.marker.refresh();
                        }
                        GameWorld.choicePending = true;
                        this.choiceAccepted = false;
                        // add the alternative key for the same choice
                        if (this.choiceKeys == 4) {
                            this.choiceKeys = 1028;
                            break;
                        }
                        if (this.choiceKeys == 256) {
                            this.choiceKeys = 2304;
                            break;
                        }
                        if (this.choiceKeys == 16) {
                            this.choiceKeys = 4112;
                            break;
                        }
                        if (this.choiceKeys == 64) {
                            this.choiceKeys = 8256;
                            break;
                        }
                        if (this.choiceKeys == 32) {
                            this.choiceKeys = 16416;
                        }
                        break;
                    }
                case 110:
                    {
                        // Both values are track ids; ids from 1 to 59999 start a new main track,
                        // and anything else starts nothing.
                        int acceptedTrack = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                        pos += 2;
                        int rejectedTrack = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                        // Until the choice is accepted, the marker is placed again and centred on
                        // every tick the event runs.
                        if (!this.choiceAccepted && this.choiceIndex >= 0) {
                            if (GameWorld.player.placeMarker(94 + this.choiceIndex, GameWorld.player.posX, GameWorld.player.posY)) {
                                GameWorld.player.showMarker();
                            }
                            GameWorld.player.marker.aimX = 320;
                            GameWorld.player.marker.aimY = 180;
                            GameWorld.player.marker.refresh();
                        }
                        // Keys count only before the keyframe and only while the choice is still
                        // open (index below 10, not accepted).
                        if (currentFrame < keyFrame && this.choiceIndex < 10 && !this.choiceAccepted) {
                            // The choice keys are tested first, so a press that matches both masks
                            // counts as acceptance.
                            if (GameWorld.isKeyPressed(this.choiceKeys)) {
                                this.choiceAccepted = true;
                                this.choiceIndex = -1;
                                GameWorld.player.hideMarker();
                                GameWorld.choicePending = false;
                            } else if (GameWorld.isKeyPressed(32766)) {
                                this.choiceAccepted = false;
                                this.choiceIndex += 10;
                                GameWorld.player.hideMarker();
                                GameWorld.choicePending = false;
                            }
                        }
                        // On the keyframe the marker always goes away. The accepted or rejected
                        // track then replaces the main track, even when this player is the main
                        // track; update() returns right after.
                        if (currentFrame == keyFrame) {
                            GameWorld.player.hideMarker();
                            GameWorld.choicePending = false;
                            if (this.choiceAccepted) {
                                if (acceptedTrack > 0 && acceptedTrack < 60000) {
                                    if (GameWorld.mainTrack != null) {
                                        GameWorld.mainTrack.stop();
                                        GameWorld.mainTrack = null;
                                    }
                                    this.choiceIndex = -1;
                                    GameWorld.mainTrack = new TrackPlayer();
                                    int index = findTrack(acceptedTrack);
                                    GameWorld.mainTrack.load(index);
                                    GameWorld.mainTrack.play();
                                    Entity.trackMode = 0;
                                }
                                break;
                            }
                            if (rejectedTrack > 0 && rejectedTrack < 60000) {
                                if (GameWorld.mainTrack != null) {
                                    GameWorld.mainTrack.stop();
                                    GameWorld.mainTrack = null;
                                }
                                this.choiceIndex = -1;
                                GameWorld.mainTrack = new TrackPlayer();
                                int index = findTrack(rejectedTrack);
                                GameWorld.mainTrack.load(index);
                                GameWorld.mainTrack.play();
                                Entity.trackMode = 0;
                            }
                        }
                        break;
                    }
                case 111:
                    {
                        short uid = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short x = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short y = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        Entity entity;
                        if ((entity = GameWorld.findEntityById(uid)) != null) {
                            entity.moveTo(x, y);
                        }
                        break;
                    }
                case 112:
                    {
                        int firstUid = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                        pos += 2;
                        int secondUid = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                        // Storing the two uids and setting choosing hands control to
                        // updateChoice() from the next update() onwards.
                        this.firstOptionUid = firstUid;
                        this.secondOptionUid = secondUid;
                        this.choosing = true;
                        break;
                    }
                case 113:
                    {
                        int uid = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                        pos += 2;
                        int x = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                        pos += 2;
                        int y = (layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8);
                        Entity entity;
                        // An unknown uid clears both target flags. The coordinates are unsigned
                        // pixels, stored in fixed point.
                        if ((entity = GameWorld.findEntityById(uid)) == null) {
                            playerOffsetSet = false;
                            companionOffsetSet = false;
                            break;
                        }
                        // Kind 0 gives the player a target point; kind 8 gives the companion one
                        // in stats 15 and 16.
                        if (entity.kind == 0) {
                            playerOffsetSet = true;
                            GameWorld.player.targetX = x << 8;
                            GameWorld.player.targetY = y << 8;
                            break;
                        }
                        if (entity.kind == 8) {
                            companionOffsetSet = true;
                            GameWorld.companion.stats[15] = x << 8;
                            GameWorld.companion.stats[16] = y << 8;
                        }
                        break;
                    }
                case 114:
                    {
                        // Sound effects are left out while skipping.
                        if (this.skipping) {
                            break;
                        }
                        GameWorld.playEffect((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        break;
                    }
                case 115:
                    {
                        // The colour is read before the skip test; while skipping the tint and its
                        // enable flag are left unchanged.
                        boolean enabled = (layer[pos] & 0xff) == 1;
                        pos++;
                        short red = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short green = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short blue = (short) ((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        if (this.skipping) {
                            break;
                        }
                        GameWorld.tintRed = red;
                        GameWorld.tintGreen = green;
                        GameWorld.tintBlue = blue;
                        GameWorld.tintEnabled = enabled;
                        break;
                    }
                case 116:
                    {
                        // Stops the numbered sound if GameWorld reports it playing, whether or not
                        // the track is skipping.
                        GameWorld.stopSoundIfPlaying((layer[pos] & 0xff) + ((layer[pos + 1] & 0xff) << 8));
                        break;
                    }
                default:
                    break;
            }
            return length;
        }
        return length;
    }

    /**
     * Property 0 sets the draw order, property 1 uses value as a sub-code for flag changes, and
     * property 2 destroys the entity. The labelled break leaves both switches at once.
     */
    private static void applyProperty(Entity entity, int property, int value) {
        apply: switch (property) {
            case 0:
                entity.zOrder = value;
                return;
            case 1:
                // Value 0 flips bit 0x10000. Unlike command 25 of a layer, it does not set
                // GameWorld.visibilityChanged.
                switch (value) {
                    case 0:
                        if ((entity.flags & 0x10000) == 0) {
                            entity.flags |= 0x10000;
                            break apply;
                        }
                        entity.flags &= ~0x10000;
                        break apply;
                    // Value 1 flips bits 0x20 and 0x10 each on their own, value 2 flips only 0x20
                    // and value 4 flips only 0x10.
                    case 1:
                        if ((entity.flags & 0x20) == 0) {
                            entity.flags |= 0x20;
                        } else {
                            entity.flags &= ~0x20;
                        }
                        if ((entity.flags & 0x10) == 0) {
                            entity.flags |= 0x10;
                            break apply;
                        }
                        entity.flags &= ~0x10;
                        break apply;
                    case 2:
                        if ((entity.flags & 0x20) == 0) {
                            entity.flags |= 0x20;
                            break apply;
                        }
                        entity.flags &= ~0x20;
                        break apply;
                    // Value 3 is not a toggle: it always clears 0x20 and 0x10 and sets 8 and 4.
                    case 3:
                        entity.flags &= ~0x20;
                        entity.flags &= ~0x10;
                        entity.flags = entity.flags | 8 | 4;
                        break apply;
                    case 4:
                        if ((entity.flags & 0x10) == 0) {
                            entity.flags |= 0x10;
                            break apply;
                        }
                        entity.flags &= ~0x10;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                entity.destroy();
                break;
            default:
                break;
        }
    }

    /**
     * Two-way choice: one key mask swaps the highlighted option, another confirms it and ends
     * choosing. The option's type 104 entity is triggered only when its stats[2] is 11. Picking
     * the first option also sets the player's pending action to 0.
     */
    private void updateChoice() {
        // The toggle is tested before the confirm, so a tick that presses both confirms the newly
        // highlighted option.
        if (GameWorld.isKeyPressed(12368)) {
            this.selectedOption = this.selectedOption == 1 ? 0 : 1;
        }
        int uid = -1;
        boolean firstChosen = false;
        // Confirming plays a sound, ends choosing and picks the uid of the highlighted option;
        // with no confirm, uid stays -1.
        if (GameWorld.isKeyPressed(49184)) {
            GameWorld.playEffect(22);
            if (this.selectedOption == 0) {
                uid = this.firstOptionUid;
                this.choosing = false;
                firstChosen = true;
            } else {
                uid = this.secondOptionUid;
                this.choosing = false;
            }
        }
        Entity entity;
        // Only a kind 104 entity whose stat 2 is 11 has its track started; confirming still ends
        // the choice otherwise.
        if ((entity = GameWorld.findEntityById(uid)) != null && entity.kind == 104 && entity.stats[2] == 11) {
            entity.startTrack();
            if (firstChosen) {
                GameWorld.player.nextState = 0;
            }
        }
    }

    /**
     * Draws the two option buttons centred at x 260 and 380, y 180, with labels 6 and 7.
     */
    final void drawChoice(final Graphics graphics) {
        // Visibility follows the main track's choosing flag, while the highlight uses this
        // player's selectedOption.
        if (!GameWorld.mainTrack.choosing) {
            return;
        }
        // Text style 3 is set once and used for both labels.
        GameWorld.sprites[5].setStyle(3);
        int frameOffset = 0;
        int textOffset = -2;
        // The highlighted button uses frame 115 and its text sits 2 pixels lower; the other uses
        // frame 114 with its text 2 pixels higher, 4 pixels apart in all.
        if (this.selectedOption == 0) {
            frameOffset = 1;
            textOffset = 2;
        }
        GameWorld.gameSprites[8].drawFrame(graphics, 114 + frameOffset, 0, 260, 180, 0);
        GameWorld.sprites[5].drawString(graphics, GameWorld.getLabel(6), 260, 180 + textOffset, 3);
        int secondFrameOffset = 0;
        int secondTextOffset = -2;
        if (this.selectedOption == 1) {
            secondFrameOffset = 1;
            secondTextOffset = 2;
        }
        // Same layout as the first button, highlighted when selectedOption is 1.
        GameWorld.gameSprites[8].drawFrame(graphics, 114 + secondFrameOffset, 0, 380, 180, 0);
        GameWorld.sprites[5].drawString(graphics, GameWorld.getLabel(7), 380, 180 + secondTextOffset, 3);
    }
}
