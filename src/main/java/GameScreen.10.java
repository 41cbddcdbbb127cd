/*
 * Runs the in-game screen layer. It checks a queue of expected key presses, draws fades, the
 * loading spinner and the "press key" prompt, plays sounds through a single MIDP Player, shows a
 * typewriter text effect, formats times, looks up named triggers and draws the on-screen touch
 * controls. All state sits in static fields that these methods share. Sound data is loaded once by
 * loadSounds. After that, playSound decides through chooseChannel whether to interrupt, stops the
 * current player, creates a new one and records what plays. Pointer events go to touchPad, and
 * drawTouchControls redraws the d-pad and action buttons every frame, also adding or removing
 * touch button 11.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends Painter {
    static Hero player;
    public static Stage stage;
    public static Popup popup;
    public static boolean actionIconMode;
    public static int actionIconIndex;
    public static int subState;
    public static boolean enabledFlag;
    public static int tickCount;
    public static int modeIndex;
    public static int selectionIndex;
    public static boolean hintShown;
    public static boolean inputLocked;
    public static boolean debugFlag = false;
    public static boolean transitionFlag;
    public static final int[] menuTextIds = {107, 108, 79, 80, 71, 84};
    public static final int[] yesNoTextIds = {34, 35};
    public static int screenIndex;
    public static byte[] dataBuffer;
    public static int loadingFrame;
    public long lastTime = 0L;
    public static int[] valueTable;
    public static boolean resumeFlag;
    public static boolean replayFirstSound;
    static Image backgroundImage;
    static int[] workBuffer;
    public static Sprite[] images;
    public static Animation dialog;
    public static Sprite[] sheets;
    public static int promptTimer;
    public static int screenMode;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int shakeAmount;
    static int shakeTimer;
    static int flashTimer;
    public static int drawCount;
    public static Actor[] drawList;
    static boolean scriptInForeground;
    public static Overlay overlay;
    static int comboCount;
    static int comboTimer;
    public static int scoreValue;
    public static int bonusScore;
    public static int timeBonus;
    static int[] timers;
    public static int levelTime;
    public static int bestTime;
    public static int elapsedSeconds;
    public static int remainingSeconds;
    static int promptLength;
    public static int[] promptKeys;
    public static boolean promptActive;
    public static Animation[] promptSprites;
    public static int matchedCount;
    public static int promptX;
    public static int promptY;
    public static int[] promptOffsets;
    public static int fadeColor;
    public static int colorFadeAlpha;
    static final String[] mimeTypes;
    static final byte[] headerBytes;
    /**
     * Indexed by sound id, 0 to 72. loadSounds fills these, and each stream is rewound before
     * every play.
     */
    static ByteArrayInputStream[] soundStreams;
    public static int[] soundTypes;
    static byte[] soundPriorities;
    static String soundDebugText;
    static Player soundPlayer;
    /**
     * Only index 0 is ever used. A sound of -1 marks the channel as empty, and loops 1 is the
     * value it returns to.
     */
    static int[] channelSounds;
    static int[] channelLoops;
    /**
     * Two save slots for a sound that was interrupted. They use the same -1 and 1 empty markers as
     * the channel arrays.
     */
    static int[] savedSounds;
    static int[] savedLoops;
    /**
     * A resumeDelay of -1 means no resume is pending. saveChannel treats any value of 0 or more,
     * together with a set resumeChannel, as pending.
     */
    static int resumeDelay;
    static int resumeChannel;
    static int lastChannel;
    public static int lastSound;
    /**
     * Time in milliseconds of the last successful start, used by playSound's 700 ms gate.
     */
    public static long lastSoundTime;
    public static boolean audioOn;
    public static final int[] effectSounds;
    static int[] typewriterState;
    static String typewriterText;
    static final String[] triggerNames;
    /**
     * Each row holds an id at [0], an index into triggerNames at [1] and the initial Sprite slot
     * value at [2].
     */
    public static int[][] triggers;
    public static TouchPad touchPad;
    public static boolean touchControlsVisible;
    public static boolean actionBlinking;
    public static int tutorialButton;
    public static boolean showDpadAlways;
    public static boolean tutorialActive;
    public static boolean dpadEnabled;
    public static boolean touchEnabled;
    public static boolean forceTouchShow;
    public static int tutorialFrame;
    /**
     * Holds two module ids per icon index: the even entry is drawn normally and the odd entry
     * while pressed. For example, index 2 uses entries 4 and 5.
     */
    public static final int[] actionIcons;

    /**
     * Returns 1 once all promptLength queued inputs have been pressed in order, 2 when any entry
     * has finished a failure animation, and 0 otherwise. matchedCount is used here as the index of
     * the next expected input. Example: with promptKeys {2,0,5}, pressing the key whose bit is 1<<2
     * while matchedCount is 0 moves it to 1. Matching the third input sets it to 3, which equals
     * promptLength, so the method returns 1.
     */
    public static int updateKeyPrompt() {
        if (isKeyPressed(1023)) {
            playSoundEffect(22);
            if (matchedCount < promptLength && isKeyPressed(1 << promptKeys[matchedCount])) {
                matchedCount++;
                if (matchedCount >= promptLength) {
                    promptActive = false;
                    return 1;
                }
            } else if (promptSprites != null && matchedCount < promptLength && promptSprites[matchedCount] != null) {
                // A key that is not the expected one switches the current entry to animation 104
                // plus its id. When that animation ends, the loop below returns 2.
                promptSprites[matchedCount].setAnimation(104 + promptKeys[matchedCount], 1);
            }
        }
        // Only entries on animation 104 or higher can end the sequence here, so entries still on
        // their normal animations never trigger a return of 2.
        for (int i = 0; i < promptLength; i++)
            if (promptSprites != null && promptSprites[i] != null && promptSprites[i].animationId >= 104 && promptSprites[i].isFinished()) {
                promptActive = false;
                return 2;
            }
        return 0;
    }

    /**
     * Resets Actor.promptIndex along with the queue state so that the next sequence starts from
     * its first prompt.
     */
    public static void resetKeyPrompt() {
        promptSprites = null;
        promptActive = false;
        matchedCount = 0;
        Actor.promptIndex = 0;
    }

    /**
     * Updates and draws only the entries not yet matched, those with index matchedCount or higher.
     * Each entry is placed at x promptX plus promptOffsets[i] and at y promptY. promptSprites and
     * promptOffsets must hold at least promptLength entries while promptActive is true.
     */
    private static void drawKeyPrompt() {
        if (promptActive) {
            for (int i = 0; i < promptLength; i++) {
                if (matchedCount <= i) {
                    promptSprites[i].update(Painter.frameDelta);
                    promptSprites[i].setPosition(promptX + promptOffsets[i], promptY);
                    promptSprites[i].draw();
                }
            }
        }
    }

    private static void drawSprites(Graphics g) {
        // Only the first drawCount entries of drawList are drawn, so drawCount acts as the live
        // count and later entries are ignored.
        for (int i = 0; i < drawCount; i++) {
            drawList[i].draw(g);
        }
    }

    private static void drawColorFade(Graphics g) {
        if (colorFadeAlpha > 0) {
            // The alpha value is shifted into the top byte and ORed with fadeColor. For example,
            // color 0x000000 with alpha 0x80 gives 0x80000000. Any bits already in fadeColor's top
            // byte combine with the alpha.
            setColor(fadeColor | (colorFadeAlpha << 24));
            fillRect(g, 0, 0, 320, 240);
        }
    }

    private static void drawLoadingScreen() {
        // Draws animation 0 of the spinner at the screen center, then the prompt over it.
        drawLoadingAnimation(0);
        drawPressKeyPrompt();
    }

    // Width of all characters except the last one
    private static int measureText(String text) {
        int width = 0;
        // With an empty or one-character string the loop bound is zero or less, so the width is 0.
        for (int i = 0; i < text.length() - 1; i++) {
            width += images[5].charWidth(text.charAt(i));
        }
        return width;
    }

    private static void drawPressKeyPrompt() {
        // The prompt shows only when no script runs in the foreground, no popup is showing, the
        // camera mode is not 8 and promptTimer is below 32. In every other case promptTimer is
        // reset to 0. The palette is set back to 0 after drawing.
        if (!scriptInForeground && (popup == null || popup != null && !popup.isShowing()) && getCameraMode() != 8 && promptTimer < 32) {
            images[5].drawTextBox(Painter.screenGraphics, getString(236), images[5].centerX(getString(236), 200, 250), 165, 12, 0, 4, 17);
            images[5].setPalette(0);
            return;
        }
        promptTimer = 0;
    }

    /**
     * Does nothing when sheets[36] is missing. The frame advances once every 3 global ticks
     * and wraps to 0 at the frame count, so a 6-frame animation repeats every 18 ticks. It is
     * drawn at 160,120, the middle of the 320x240 area filled elsewhere.
     */
    private static void drawLoadingAnimation(int animation) {
        if (sheets[36] != null) {
            if (Painter.globalTicks % 3 == 0) {
                loadingFrame++;
            }
            int frames = sheets[36].getFrameCount(animation);
            if (loadingFrame >= frames) {
                loadingFrame = 0;
            }
            sheets[36].drawFrame(Painter.screenGraphics, animation, loadingFrame, 160, 120, 0);
        }
    }

    /**
     * Returns true for screen modes 0, 1, 6 and 9.
     */
    private static boolean isMenuState() {
        if (screenMode != 0 && screenMode != 1 && screenMode != 9 && screenMode != 6) {
            return false;
        }
        return true;
    }

    /**
     * Returns true for screen modes 3, 5 and 8.
     */
    static boolean isInGameState() {
        if (screenMode != 3 && screenMode != 5 && screenMode != 8) {
            return false;
        }
        return true;
    }

    /**
     * Marks the live channel and both save slots empty. That means sound -1 and loops 1.
     */
    private static void resetChannels() {
        for (int i = 0; i < 1; i++) {
            channelSounds[0] = -1;
            channelLoops[0] = 1;
        }
        for (int i = 0; i < 2; i++) {
            savedSounds[i] = -1;
            savedLoops[i] = 1;
        }
    }

    /**
     * Loads resources 0 to 72 as rewindable byte streams, each with its detected type index. A
     * resource that fails to load is skipped silently and its slot is left as it was. soundStreams
     * and soundTypes must be allocated with at least 73 entries before this runs.
     */
    private static void loadSounds() {
        for (int i = 0; i < 73; i++) {
            try {
                byte[] data;
                int type = detectSoundType(data = Painter.loadResource(i));
                soundStreams[i] = new ByteArrayInputStream(data);
                soundTypes[i] = type;
            } catch (Exception e) {}
        }
    }

    // Picks the mime type index from the first byte of the sound data
    private static int detectSoundType(byte[] data) {
        // Data that is null or shorter than 4 bytes gives -1. Otherwise the result is the index of
        // the first headerBytes entry equal to the first byte, or -1 if none matches, and
        // createPlayer treats -1 as unplayable.
        if (data != null && data.length >= 4) {
            int type = -1;
            byte first = data[0];
            for (int i = 0; i < headerBytes.length; i++) {
                if (first == headerBytes[i]) {
                    type = i;
                    break;
                }
            }
            return type;
        }
        return -1;
    }

    // Returns the channel to play on, or -1 if the sound must not interrupt the current one
    private static int chooseChannel(int sound) {
        // isMultiChannel is always false, so this branch is taken only for sounds 0 to 8. An idle
        // channel gives 0 and the same sound already playing gives -1. Otherwise the new sound
        // wins only with a lower priority value. For example, if the current sound has priority 3,
        // a new sound with priority 2 gets channel 0 and one with priority 3 gets -1.
        if (sound >= 0 && sound < 9 || isMultiChannel()) {
            if (channelSounds[0] != -1 && isPlaying()) {
                if (sound == channelSounds[0]) {
                    new StringBuffer().append("same sound is playing now... + sound ID ").append(sound);
                    return -1;
                }
                if (soundPriorities[sound] >= soundPriorities[channelSounds[0]]) {
                    return -1;
                }
                return 0;
            }
            return 0;
        }
        // Sounds from 9 up follow the same outcome: an idle channel gives 0, a repeat of the
        // playing sound gives -1, and otherwise the sound wins only when its priority value is
        // lower than the playing one's.
        int channel = -1;
        new StringBuffer().append("chanel=").append(0);
        if (channelSounds[0] != -1 && isPlaying()) {
            if (sound == channelSounds[0]) {
                new StringBuffer().append("same sound is playing now... + sound ID ").append(sound);
                return -1;
            }
        } else {
            channel = 0;
        }
        if (channel != -1) {
            return 0;
        }
        if (soundPriorities[sound] < soundPriorities[channelSounds[0]]) {
            return 0;
        }
        return -1;
    }

    /**
     * Never calls Manager for type -1, and any exception from Manager.createPlayer becomes null.
     * The returned Player has not been started, so the caller must start it.
     */
    private static Player createPlayer(ByteArrayInputStream stream, int type) {
        if (type == -1) {
            return null;
        }
        try {
            Player created;
            if ((created = Manager.createPlayer(stream, mimeTypes[type])) == null) {
                return null;
            }
            return created;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stops, deallocates and closes the single shared player. The channel slot is marked empty
     * whether or not those calls succeed.
     */
    private static void stopChannel(int channel) {
        if (soundPlayer == null) {
            return;
        }
        try {
            soundPlayer.stop();
            soundPlayer.deallocate();
            soundPlayer.close();
            soundPlayer = null;
        } catch (Exception e) {
            channelSounds[channel] = -1;
            channelLoops[channel] = 1;
        }
        channelSounds[channel] = -1;
        channelLoops[channel] = 1;
    }

    /**
     * Always false, so every sound is routed to channel 0 of the single player.
     */
    private static boolean isMultiChannel() {
        return false;
    }

    private static void playSound(int sound, int loops) {
        // Each early exit adds a tag in front of soundDebugText, so the string records which path
        // the last request took.
        soundDebugText = Integer.toString(sound);
        new StringBuffer().append("######## Play sound Id: ").append(sound);
        if (sound >= 0 && sound < 73 && audioOn) {
            // Sounds 0 to 8 bypass this gate. A request for sound 15 made 500 ms after any
            // successful start is dropped.
            if (sound >= 9 && sound <= 72 && System.currentTimeMillis() - lastSoundTime < 700L) {
                soundDebugText = new StringBuffer().append("return 2 ").append(soundDebugText).toString();
                return;
            }
            // An immediate repeat of the same sound from 9 up, at the same priority, is redirected
            // to the entry 32 higher. For example, sound 12 plays as 44.
            if (lastSound != -1 && soundPriorities[sound] == soundPriorities[lastSound] && lastSound == sound && sound >= 9) {
                sound += 32;
            }
            int channel;
            // If chooseChannel refuses, the sound still takes channel 0 unless the previous sound
            // was 8 or lower, including -1 for none. This keeps the low ids from being cut off by
            // later sounds.
            if ((channel = chooseChannel(sound)) == -1) {
                if (lastSound <= 8) {
                    soundDebugText = new StringBuffer().append("return 4 ").append(soundDebugText).toString();
                    return;
                }
                channel = 0;
            }
            // Stopping channel 0 this way also empties both save slots and cancels any pending
            // resume.
            stopSound(channel);
            try {
                // Rewinds the stream to its start, since a ByteArrayInputStream's default mark is
                // position 0, so each play begins from the first byte.
                soundStreams[sound].reset();
                if (lastSound == sound && soundPlayer != null && (!replayFirstSound || sound != 0)) {
                    if (loops == 0) {
                        loops = -1;
                    }
                } else {
                    if (soundPlayer != null) {
                        soundPlayer = null;
                    }
                    soundPlayer = createPlayer(soundStreams[sound], soundTypes[sound]);
                    if (soundPlayer == null) {
                        soundDebugText = new StringBuffer().append("return 5 ").append(soundDebugText).toString();
                        return;
                    }
                    // A loops value of 0 is turned into -1 before it is recorded in channelLoops.
                    if (loops == 0) {
                        loops = -1;
                    }
                }
                if (soundPlayer == null) {
                    soundDebugText = new StringBuffer().append("NULL ").append(soundDebugText).toString();
                } else {
                    soundDebugText = new StringBuffer().append("NOT NULL ").append(soundDebugText).toString();
                }
                // On success this records the start time for the 700 ms gate, the channel's sound
                // and loops, and the last sound and channel. If start throws, the channel is
                // marked empty instead.
                soundPlayer.start();
                lastSoundTime = System.currentTimeMillis();
                channelSounds[channel] = sound;
                channelLoops[channel] = loops;
                lastSound = sound;
                lastChannel = channel;
            } catch (Exception e) {
                new StringBuffer().append("exception when player start, index = ").append(sound);
                channelSounds[channel] = -1;
                channelLoops[channel] = 1;
            }
            // lastSound is updated even when start threw, so the repeat redirect and the channel-0
            // fallback still see this request.
            lastSound = sound;
            return;
        }
        soundDebugText = new StringBuffer().append("return 1 ").append(soundDebugText).toString();
    }

    /**
     * Stopping channel 0 also clears the save slots and any pending resume.
     */
    private static void stopSound(int channel) {
        stopChannel(channel);
        if (channel == 0) {
            clearSavedSounds();
        }
    }

    private static void stopAllSounds() {
        for (int i = 0; i < 1; i++) {
            stopSound(0);
        }
    }

    /**
     * Saves the currently playing sound into the slot. If nothing is playing but a resume is
     * pending, it moves the pending slot's sound here and empties the old slot when it differs.
     * Otherwise it marks the slot empty. In every case it then stops the player and cancels any
     * pending resume.
     */
    private static void saveChannel(int slot) {
        if (isPlaying()) {
            savedSounds[slot] = channelSounds[0];
            savedLoops[slot] = channelLoops[0];
        } else if (resumeChannel != -1 && resumeDelay >= 0) {
            savedSounds[slot] = savedSounds[resumeChannel];
            savedLoops[slot] = savedLoops[resumeChannel];
            if (slot != resumeChannel) {
                savedSounds[resumeChannel] = -1;
                savedLoops[resumeChannel] = 1;
            }
        } else {
            savedSounds[slot] = -1;
            savedLoops[slot] = 1;
        }
        // Uses stopChannel instead of stopSound, because stopSound on channel 0 would wipe the
        // slot just written.
        for (int i = 0; i < 1; i++) {
            stopChannel(0);
        }
        resumeDelay = -1;
        resumeChannel = -1;
    }

    /**
     * Arms a pending resume with a delay of 10 only when the slot holds a sound. Otherwise it
     * clears both markers so that nothing is pending.
     */
    private static void scheduleResume(int slot) {
        if (savedSounds[slot] != -1) {
            resumeChannel = slot;
            resumeDelay = 10;
            return;
        }
        resumeChannel = -1;
        resumeDelay = -1;
    }

    private static boolean isPlaying() {
        // Reports true only when a player exists and is in the started state. A player that has
        // finished, or any error while querying it, counts as not playing.
        if (soundPlayer != null) {
            try {
                // 400 is Player.STARTED
                if (soundPlayer.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Empties both save slots and cancels a pending resume.
     */
    private static void clearSavedSounds() {
        for (int i = 0; i < 2; i++) {
            savedSounds[i] = -1;
            savedLoops[i] = 1;
        }
        resumeChannel = -1;
        resumeDelay = -1;
    }

    private static void startSound(int sound, int loops) {
        playSound(sound, loops);
    }

    public static void playSoundEffect(int sound) {
        // Effects are requested with loops 1.
        startSound(sound, 1);
    }

    private static void stopSoundChannel(int channel) {
        stopSound(channel);
    }

    /**
     * Stops the channel only when that exact sound is playing now, so a sound that has already
     * finished or been replaced is left alone.
     */
    public static void stopSoundIfPlaying(int sound) {
        for (int i = 0; i < 1; i++) {
            if (isPlaying() && channelSounds[0] == sound) {
                stopSound(0);
                return;
            }
        }
    }

    private static void stopMusic() {
        stopAllSounds();
    }

    private static void stopFirstChannel() {
        stopSoundChannel(0);
    }

    private static void playEffect(int index) {
        // Takes an index into effectSounds, not a sound id.
        startSound(effectSounds[index], 1);
    }

    /**
     * Plays nothing when the target is of type 19 with attribute 0 equal to 24. For actions 0, 1
     * and 3: action 0 with attributes[16] equal to 2 plays sound 9, a weaponType of 0 plays 32,
     * and anything else plays 36. Actions 2, 5, 8 and 14 play 12, action 10 plays 40 and action 11
     * plays 33. All other actions are silent.
     */
    private static void playActionSound(int action) {
        if (player.target != null && player.target.type == 19 && player.target.attributes[0] == 24) {
            return;
        }
        switch (action) {
            case 0:
            case 1:
            case 3:
                if (action == 0 && player.attributes[16] == 2) {
                    playSoundEffect(9);
                    return;
                }
                if (player.weaponType == 0) {
                    playSoundEffect(32);
                    return;
                }
                playSoundEffect(36);
                return;
            case 2:
            case 5:
            case 8:
            case 14:
                playSoundEffect(12);
                break;
            case 10:
                playSoundEffect(40);
                return;
            case 11:
                playSoundEffect(33);
                return;
            default:
                break;
        }
    }

    public static void startTypewriter(int textId) {
        // A negative id stops the effect.
        if (textId < 0) {
            clearTypewriter();
            return;
        }
        // Keeps the state array at 6 or more ints. Slot 0 holds the text id, slot 1 its length,
        // slot 2 the count of revealed characters and slot 4 the opacity percent, starting at 100.
        if (typewriterState == null || typewriterState != null && typewriterState.length < 6) {
            typewriterState = null;
            typewriterState = new int[6];
        }
        typewriterState[0] = textId;
        typewriterState[1] = getString(textId).length();
        typewriterState[2] = 0;
        typewriterState[4] = 100;
        typewriterText = getString(textId);
    }

    // Reveals the text one character at a time with a random trailing letter, then fades it out
    private static void drawTypewriter(Graphics g) {
        if (typewriterText == null) {
            return;
        }
        // Each call reveals one more character. For a 5-character text, calls 1 to 4 show 1 to 4
        // characters plus a random capital letter, 65 plus 0 to 25, and from call 5 on the full
        // text shows.
        typewriterState[2]++;
        String shown;
        if (typewriterState[2] < typewriterState[1]) {
            shown = new StringBuffer().append(typewriterText.substring(0, typewriterState[2])).append((char) (65 + Painter.random(0, 25))).toString();
        } else {
            shown = typewriterText;
            // Opacity drops 3 percent per call: 97, 94 and so on. The text is cleared when the
            // value minus 3 reaches 0 or below, which first happens at 1 after 33 steps, and that
            // last frame is still drawn at alpha 2.
            typewriterState[4] -= 3;
            if (typewriterState[4] - 3 <= 0) {
                clearTypewriter();
            }
            images[5].setAlpha(0, typewriterState[4] * 255 / 100);
        }
        images[5].setPalette(0);
        images[5].drawString(g, shown, 20, 130, 20);
        // Restores full alpha so that later text drawn with the same sprite is opaque.
        images[5].setAlpha(0, 255);
    }

    private static void clearTypewriter() {
        typewriterText = null;
    }

    /**
     * Does nothing when isDimEnabled is false. A color of 0 is replaced by a fixed packed color
     * before the full 320x240 area is filled.
     */
    private static void dimScreen(int color) {
        if (!isDimEnabled()) {
            return;
        }
        if (color == 0) {
            color = 1157562368;
        }
        setColor(color);
        fillRect(Painter.screenGraphics, 0, 0, 320, 240);
    }

    private static void resetTimers() {
        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }
    }

    /**
     * Returns null whenever timers is unallocated, even though timers is not read for the result.
     * Example: 125 seconds gives 2 minutes and a remainder of 5, which is padded to "05", giving
     * "2:05". Minutes are never padded.
     */
    private static String formatTime(int seconds) {
        if (timers == null) {
            return null;
        }
        int minutes = (seconds - seconds / 60 / 60 * 3600) / 60;
        int rest = seconds % 60;
        String secondsText = new StringBuffer().append("").append(rest).toString();
        if (rest < 10) {
            secondsText = new StringBuffer().append("0").append(secondsText).toString();
        }
        return new StringBuffer().append(minutes).append(":").append(secondsText).toString();
    }

    private static int findTriggerName(String name) {
        if (name == "") {
            return -1;
        }
        // Returns the index of the first name equal by content, or -1 when the name is absent.
        for (int i = 0; i < triggerNames.length; i++) {
            if (triggerNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Allocates one Sprite slot per trigger row and sets each to the row's initial value. This
     * must run before resetTriggers, which expects the slots to exist.
     */
    private static void initTriggers() {
        Sprite.allocateSlots(triggers.length);
        for (int i = 0; i < triggers.length; i++) {
            Sprite.setSlotValue(i, triggers[i][2]);
        }
    }

    private static void resetTriggers() {
        // Clears each slot and then restores its initial value from column 2.
        for (int i = 0; i < triggers.length; i++) {
            Sprite.clearSlot(i);
            Sprite.setSlotValue(i, triggers[i][2]);
        }
    }

    /**
     * True when a row matches both the id and the name's index. An unknown name gives -1, so it
     * matches only rows whose name index is -1.
     */
    private static boolean hasTrigger(int id, String name) {
        if (name == "") {
            return false;
        }
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i][0] == id && triggers[i][1] == findTriggerName(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like hasTrigger but returns the row index, or -1 if no row matches, and has no empty-name
     * check.
     */
    private static int findTrigger(int id, String name) {
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i][0] == id && triggers[i][1] == findTriggerName(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pointer events are forwarded to touchPad, which must exist before the first event arrives.
     */
    public final void pointerPressed(int x, int y) {
        touchPad.press(x, y);
    }

    public final void pointerReleased(int x, int y) {
        touchPad.release(x, y);
    }

    public final void pointerDragged(int x, int y) {
        touchPad.drag(x, y);
    }

    private static void drawDpad() {
        // This can only switch the d-pad's visibility on, copying dpadEnabled, and it never turns
        // it off.
        if (!TouchPad.visible) {
            TouchPad.visible = dpadEnabled;
        }
        if (!dpadEnabled && !TouchPad.visible && !showDpadAlways) {
            return;
        }
        // While region 10000 is touched, a direction of -9999 means pressed with no direction, and
        // module 1 is drawn. Otherwise the module for the current direction is drawn.
        if (touchPad.isRegionActive(10000)) {
            if (touchPad.getDirection() == -9999) {
                images[15].drawModule(Painter.screenGraphics, 1, 56, 182, 0);
                return;
            }
            images[15].drawModule(Painter.screenGraphics, TouchPad.getDirectionFrame(), 56, 182, 0);
            return;
        }
        // A tutorial shows animation 17 plus the button index. Its frame advances every 10 ticks
        // and wraps, sharing tutorialFrame with drawActionButtons.
        if (tutorialButton >= 0) {
            int frames = images[15].getFrameCount(17 + tutorialButton);
            if (tickCount % 10 == 0) {
                tutorialFrame++;
            }
            if (tutorialFrame >= frames) {
                tutorialFrame = 0;
            }
            images[15].drawFrame(Painter.screenGraphics, 17 + tutorialButton, tutorialFrame, 56, 182, 0);
            return;
        }
        images[15].drawFrame(Painter.screenGraphics, 0, 0, 56, 182, 0);
    }

    private static void drawActionButtons() {
        touchControlsVisible = TouchPad.visible;
        Hero.specialReady = false;
        if (!touchControlsVisible && !tutorialActive) {
            return;
        }
        // Checks in priority order. First, a type-1 target within 40 draws modules 16 and 17.
        // Second, an idle player in camera mode 7 with no carried item draws 18 and 19. Third, a
        // weapon with attributes[9] above 0, or an idle player, draws 10 and 11. Last,
        // actionIconMode draws from actionIcons and sets Hero.specialReady. In each case the odd
        // module is shown while pressed.
        if (player.target != null && spriteDistance(player.target, player) <= 40 && !tutorialActive && player.target.type == 1) {
            if (touchPad.isPressed(5)) {
                images[15].drawModule(Painter.screenGraphics, 17, 270, 160, 0);
            } else {
                images[15].drawModule(Painter.screenGraphics, 16, 270, 160, 0);
            }
        } else if (!scriptInForeground && (popup == null || popup != null && !popup.isShowing()) && promptTimer < 32 && player.isIdle() && getCameraMode() == 7
                && player.carriedItem == -1 && player != null && !player.canInteract) {
            if (getCameraMode() != 8) {
                if (touchPad.isPressed(0)) {
                    images[15].drawModule(Painter.screenGraphics, 19, 295, 210, 0);
                } else {
                    images[15].drawModule(Painter.screenGraphics, 18, 295, 210, 0);
                }
            }
        } else if (!actionIconMode && !tutorialActive && (player.weaponType != -1 && player.attributes[9] > 0 || player.isIdle())) {
            Hero.specialReady = false;
            if (touchPad.isPressed(5)) {
                images[15].drawModule(Painter.screenGraphics, 11, 270, 160, 0);
            } else {
                images[15].drawModule(Painter.screenGraphics, 10, 270, 160, 0);
            }
        } else if (!tutorialActive && actionIconMode) {
            Hero.specialReady = true;
            if (touchPad.isPressed(5)) {
                images[15].drawModule(Painter.screenGraphics, actionIcons[(actionIconIndex << 1) + 1], 270, 160, 0);
            } else {
                images[15].drawModule(Painter.screenGraphics, actionIcons[actionIconIndex << 1], 270, 160, 0);
            }
        }
        if (tutorialActive) {
            int frames = images[15].getFrameCount(17 + tutorialButton);
            if (tickCount % 10 == 0) {
                tutorialFrame++;
            }
            if (tutorialFrame >= frames) {
                tutorialFrame = 0;
            }
            // Tutorial animation 21 is placed at 198,120 and animation 24 at 295,210. All others
            // use the main action button position, 270,160.
            if (17 + tutorialButton == 21) {
                images[15].drawFrame(Painter.screenGraphics, 17 + tutorialButton, tutorialFrame, 198, 120, 0);
            } else if (17 + tutorialButton == 24) {
                images[15].drawFrame(Painter.screenGraphics, 17 + tutorialButton, tutorialFrame, 295, 210, 0);
            } else {
                images[15].drawFrame(Painter.screenGraphics, 17 + tutorialButton, tutorialFrame, 270, 160, 0);
            }
        }
        // Registers button 11 over a 50x50 area at 270,188. The module alternates between 15 and
        // 14 every 512 ms, since bit 9 of the millisecond clock flips at that rate.
        if (actionBlinking) {
            touchPad.addButton(11, 270, 188, 50, 50, 0);
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                images[15].drawModule(Painter.screenGraphics, 15, 295, 213, 0);
                return;
            }
            images[15].drawModule(Painter.screenGraphics, 14, 295, 213, 0);
            return;
        }
        // When attributes[11] is positive and the target is reachable while the player is in state
        // 1 or 4, button 11 is registered and drawn as 12, or as 13 while pressed.
        if (player.attributes[11] > 0 && player.target != null && player.canReach(player.target) && (player.state == 1 || player.state == 4)) {
            touchPad.addButton(11, 270, 188, 50, 50, 0);
            if (touchPad.isPressed(11)) {
                images[15].drawModule(Painter.screenGraphics, 13, 295, 213, 0);
                return;
            }
            images[15].drawModule(Painter.screenGraphics, 12, 295, 213, 0);
            return;
        }
        // actionBlinking is false at this point, so button 11 is always removed here and touches
        // in its area no longer register.
        if (player.attributes[11] <= 0 || player.target == null || !player.canReach(player.target) || !actionBlinking) {
            touchPad.removeButton(11);
        }
        // Draws the interact button at 295,213, using module 19 while pressed.
        if (player != null && player.canInteract) {
            if (touchPad.isPressed(0)) {
                images[15].drawModule(Painter.screenGraphics, 19, 295, 213, 0);
                return;
            }
            images[15].drawModule(Painter.screenGraphics, 18, 295, 213, 0);
        }
    }

    private void drawTouchControls() {
        if (!touchEnabled) {
            return;
        }
        // Any showing popup hides the touch controls, with or without an overlay.
        if (overlay != null && overlay.isShowing() && popup != null && popup.isShowing() || popup != null && popup.isShowing()) {
            TouchPad.visible = false;
            touchControlsVisible = false;
        }
        // forceTouchShow brings the controls back only when there is no popup object at all.
        if (forceTouchShow && popup == null) {
            TouchPad.visible = true;
            touchControlsVisible = true;
        }
        drawDpad();
        drawActionButtons();
        // The menu button at 0,40 shows module 21 while it is pressed and the menu is open or
        // being pressed or dragged. Otherwise it shows module 20.
        if (touchPad.menuEnabled) {
            if (touchPad.isPressed(12)) {
                if (touchPad.isMenuOpen()) {
                    images[15].drawModule(Painter.screenGraphics, 21, 0, 40, 0);
                    return;
                }
                if (!touchPad.isMenuPressed() && !touchPad.isMenuDragged()) {
                    images[15].drawModule(Painter.screenGraphics, 20, 0, 40, 0);
                    return;
                }
                images[15].drawModule(Painter.screenGraphics, 21, 0, 40, 0);
                return;
            }
            images[15].drawModule(Painter.screenGraphics, 20, 0, 40, 0);
        }
    }

    // rect holds x, y, width, height
    private static boolean isInRect(int[] rect, int x, int y) {
        // Edges are inclusive. For example, {10,20,30,40} accepts x from 10 to 40 and y from 20 to
        // 60.
        if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    /**
     * Ignored when Actor.touchLocked is set, and acts only when there is more than one enemy and a
     * current target. Each enemy's bounds become a screen rectangle: the corner goes through
     * toScreenX and toScreenY, and the sizes are shifted right 8 bits, so a width of 0x2000
     * becomes 32. The first enemy whose rectangle contains the touch becomes the target.
     */
    public final void selectTarget(int x, int y) {
        if (Actor.touchLocked) {
            return;
        }
        if (Hero.enemyCount > 1 && player.target != null) {
            for (int i = 0; i < Hero.enemyCount; i++) {
                int[] rect;
                (rect = new int[4])[0] = toScreenX(player.enemies[i].bounds[0]);
                rect[1] = toScreenY(player.enemies[i].bounds[1]);
                rect[2] = player.enemies[i].bounds[2] - player.enemies[i].bounds[0] >> 8;
                rect[3] = player.enemies[i].bounds[3] - player.enemies[i].bounds[1] >> 8;
                if (isInRect(rect, x, y)) {
                    new StringBuffer().append("========= target touch index :").append(i);
                    player.target = player.enemies[i];
                    return;
                }
            }
        }
    }
}
