/*
 * Holds the game's shared static state and draws each frame's parts: entities, the title animation
 * and help hint, a typewriter message, a full-screen flash, and the touch buttons on top. It also
 * runs a one-channel sound system on MIDP media players. Sounds are preloaded into byte streams,
 * and their format is chosen from their first byte. playSound then checks rate, priority and what
 * is already playing before it replaces the single Player. Channel 0 is the only playing slot; two
 * queued slots remember tracks, and lastMusic and bossPhase point at the one to restore. Touch
 * events are passed to the TouchInputHandler held in audio, and selectTargetAt turns a tap into a
 * target choice.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Extends MathUtil so its static helpers and fields (buffer, fillRect, globalTick, setColorValue)
 * are used unqualified throughout.
 */
public final class GameWorld extends MathUtil {

    static boolean bloodEnabled = true;
    static PlayerCharacter player;
    public static Dialog activeDialog;
    public static boolean inShop;
    public static int shopTab;
    public static int gameMode;
    public static int frameCounter;
    public static int inputKey = 0;
    public static int introTimer;
    public static int iconIndex;
    public static int selectedItem;
    public static boolean done;
    public static boolean muted = false;
    public static final int[] barX = {0x12f, 0x6a, 0x49, 0x2d, 0x4f};
    public static final int[] menuItemsOptions = new int[]{0x22, 0x23};
    public static int comboCount2;
    public static int[] levelData;
    public static boolean paused;
    public static boolean looping;
    public static int[][] layerTable;
    static Graphics screenGraphics;
    public static SpriteSheet[] sprites;
    public static SpriteSheet[] sprites2;
    public static short[] tileIds;
    public static int dialogTimer;
    public static int currentLevel;
    public static int music;
    public static int nextMusicSlot;
    public static int menuIndex;
    public static int stateMenu;
    public static int multiplier;
    public static Entity focusEntity;
    public static int iconIndex2;
    static int keyOkLatch;
    static int keyPLatch;
    static int cursorIndex;
    /**
     * Only the first drawCount entries of drawList are drawn, so entries past it are ignored.
     */
    public static int drawCount;
    public static Entity[] drawList;
    static boolean bossActive;
    public static AudioPlayer audioPlayer;
    public static int scrollX;
    public static int scrollY;
    static int[] timers;
    public static int bonusTimer;
    public static int bonusCount;
    public static int shakeTimer;
    public static int shakeOffset;
    static int fadeStep;
    public static int fadeTarget;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuTimer;
    public static int bgIndex;
    /**
     * Parallel to magic: a format index found by findSoundType selects both the magic byte and the
     * MIME type passed to Manager.createPlayer.
     */
    static final String[] mimeTypes;
    static final byte[] magic;
    /**
     * One reset-able stream per sound id 0 to 0x4c; loadSounds fills it and playSound rewinds it
     * before each play.
     */
    static ByteArrayInputStream[] soundStreams;
    /**
     * Format index per sound id, or -1 when the data was too short or matched no magic byte, in
     * which case createPlayer refuses it.
     */
    public static int[] soundTypes;
    /**
     * Per-sound priority byte compared in canStartSound; a request preempts the playing sound only
     * when its value is strictly lower.
     */
    static byte[] mapData;
    /**
     * The single Player shared by every sound; starting any sound stops and replaces it.
     */
    static Player currentPlayer;
    /**
     * Only index 0 is ever used as a playing slot; -1 means empty and the loop count defaults to
     * 1.
     */
    static int[] playingIds;
    static int[] playingLoops;
    /**
     * Two remembered track slots used by moveQueueToChannel and queueSound.
     */
    static int[] queuedIds;
    static int[] queuedLoops;
    /**
     * Set to a non-negative value together with lastMusic by queueSound; moveQueueToChannel
     * restores from lastMusic only while bossPhase is at least 0.
     */
    static int bossPhase;
    static int lastMusic;
    static int lastChannel;
    /**
     * Last requested sound id; it drives the repeat substitution and decides whether playSound
     * builds a new Player.
     */
    public static int lastSound2;
    public static long lastPlayTime;
    /**
     * Master gate for playSound: while false, every sound request is dropped.
     */
    public static boolean fading;
    /**
     * Maps an index to a sound id for playSoundByTable.
     */
    public static final int[] moveCosts;
    static int[] moveCounts;
    /**
     * Non-null only while a typewriter message is active; clearTypewriter sets it back to null.
     */
    static String lastMessage;
    public static TouchInputHandler audio;
    public static boolean bannerVisible;
    public static boolean introDone;
    public static int iconType;
    public static boolean buttonA;
    public static boolean bonusShown;
    public static boolean adReady;
    public static boolean buttonD;
    public static boolean buttonE;
    public static int buttonIndex;
    /**
     * Two image ids per shop tab: entry shopTab*2 is drawn normally and entry shopTab*2+1 while
     * button 5 is pressed.
     */
    public static final int[] buttonIds;

    /**
     * Draws in array order, so later entries in drawList paint over earlier ones.
     */
    private static void drawUnits(Graphics g)
    {
        int i = 0;
        while(i < drawCount)
        {
            drawList[i].draw(g);
            i++;
        } // end of while

    } // end of drawUnits()


    private static void drawFade2(Graphics r)
    {
        // Covers the whole 640 by 360 screen with whatever colour MathUtil currently holds, only
        // while bgIndex is positive.
        if(bgIndex > 0) MathUtil.fillRect(r, 0, 0, 640, 360);

    } // end of drawFade2()


    private static void updateTitle()
    {
        // Draws animation 0 first so the help hint is drawn over it.
        drawAnimation(0);
        drawHelpMessage();

    } // end of updateTitle()


    /**
     * Adds the widths of every character except the last one; for "ABC" it sums the widths of A
     * and B, and one-character or empty strings give 0.
     */
    private static int measureText(String rx)
    {
        int dk = 0;

        for(int mk = 0; mk < rx.length()-1; dk+=sprites[5].charWidth(rx.charAt(mk++)));
        return dk;

    } // end of measureText()


    // Shows the help hint while no boss fight or instant dialog is running; otherwise resets the dialog timer
    private static void drawHelpMessage()
    {
        // The hint also needs a screen other than 0x8 and dialogTimer below 0x20; otherwise
        // dialogTimer is zeroed, which lets the hint return on a later frame.
        if(!bossActive && (activeDialog == null || !activeDialog.isInstant()) && currentScreen() != 0x8 && dialogTimer < 0x20)
        {
            String lbl = getLabel(0xec);
            sprites[5].drawTextBox(MathUtil.buffer, lbl, sprites[5].measureWidth(lbl, 0x15e, 0xfa), 320, 30, 0, 0x4, 0x11);
            sprites[5].setPaletteIndex(0);
        }
        else dialogTimer = 0;

    } // end of drawHelpMessage()


    /**
     * Shows nothing until sprites2[36] has been loaded.
     */
    private static void drawAnimation(int ik)
    {
        if(sprites2[36] != null)
        {
            // Frames advance once every third global tick, so at 30 ticks the animation moves 10
            // frames; comboCount2 is shared by every ik, so switching animations can start partway
            // through until it wraps to 0.
            if((globalTick % 3) == 0) comboCount2++;
            if(comboCount2 >= sprites2[36].frameCount(ik)) comboCount2 = 0;
            sprites2[36].drawFrame(MathUtil.buffer, ik, comboCount2, 320, 0xb4, 0);

        } // end if

    } // end of drawAnimation()


    private static boolean isBusyState()
    {
        // True only for levels 0, 1, 6 and 9.
        return currentLevel == 0x00 ||
               currentLevel == 0x01 ||
               currentLevel == 0x09 ||
               currentLevel == 0x06;
    }


    static boolean isShopState()
    {
        // True only for levels 3, 5 and 8.
        return currentLevel == 0x03 || currentLevel == 0x05 || currentLevel == 0x08;
    }


    private static void resetSoundSlots()
    {
        int i = 0;
        // One playing slot and two queued slots are cleared to -1 with a loop count of 1; the
        // sound arrays must already exist.
        while(i < 0x1)
        {
            playingIds[i] = -1;
            playingLoops[i] = 1;
            i++;
        } // end while

        i = 0x0;
        while(i < 0x2)
        {
            queuedIds[i] = -1;
            queuedLoops[i] = 1;
            i++;
        } // end while

    } // end of resetSoundSlots()


    // init: pre-load sound bytes
    private static void loadSounds()
    {
        int i = 0x0;
        // Loads all 0x4d sound ids; a failure for one id is swallowed, and its stream and type
        // entries stay as they were so the other sounds still load.
        while(i < 0x4d)
        {
            try
            {
                byte ba[] = MathUtil.loadBytes(i);
                int fmt = findSoundType(ba);
                soundStreams[i] = new ByteArrayInputStream(ba);
                soundTypes[i] = fmt;
            } // end try
            catch(Exception exception) { }
            i++;
        } // end while

    } // end of loadSounds()


    // findSoundType: index of the format whose magic byte matches the first data byte, -1 if none
    private static int findSoundType(byte baIn[])
    {
        // Data shorter than 4 bytes never matches, even though only the first byte is compared.
        if(baIn == null || baIn.length < 4) return -1;

        int i = 0xFFFFFFFF;
        byte headerByte = baIn[0];
        int i1 = 0x0;
        // The first matching entry wins, so if two formats share a magic byte the lower index is
        // returned.
        while(i1 < magic.length)
        {
            if(headerByte == magic[i1]) { i = i1; break; }
            i1++;
        } // end while

        return i;

    } // end of findSoundType()


    // canStartSound: check chanel slot and priorities, returns 0 or -1 if blocked
    private static int canStartSound(int idx)
    {
        // Ids 0 to 8 take this branch, because isSoundDisabled always returns false here. They are
        // blocked when the same id is already playing, or when the playing sound's priority byte
        // is less than or equal to theirs. Example: a request with priority 2 over a playing 3
        // returns 0, and a request with priority 3 over a playing 2 returns -1.
        if((idx >= 0 && idx < 0x9) || isSoundDisabled())
        {
            if(playingIds[0] != -1 && isPlayerPlaying())
            {
                if(idx == playingIds[0])
                {
                    new StringBuffer().append("same sound is playing now... + sound ID ").append(idx).toString();
                    return -1;

                } // end if

                if(mapData[idx] >= mapData[playingIds[0]]) return -1;
                return 0;

            } // end if

            return 0;

        } // end if

        int chanel = -1;
        new StringBuffer().append("chanel=").append(0).toString();
        // For ids from 9 up, an idle Player gives channel 0 at once, and the same id already
        // playing is refused.
        if(playingIds[0] != -1 && isPlayerPlaying())
        {
            if(idx == playingIds[0])
            {
                new StringBuffer().append("same sound is playing now... + sound ID ").append(idx).toString();
                return -1;

            } // end if
        }
        else
        {
            chanel = 0;

        } // end else

        if(chanel != -1) return 0;

        // Another sound is playing here, so the lower priority value wins and ties keep the
        // current sound.
        int pi = mapData[idx];
        int x = mapData[playingIds[0]];
        if(pi < x) return 0;
        return -1;

    } // end of canStartSound()


    // createPlayer
    private static Player createPlayer(ByteArrayInputStream is, int fmt)
    {
        // An unknown format yields no Player, so that sound is silently skipped by playSound.
        if(fmt == -1) return null;
        try
        {
            Player p = Manager.createPlayer(is, mimeTypes[fmt]);
            if(p == null) return null;
            // Realizing and prefetching now means start() in playSound has less to do; any failure
            // along the way returns null instead of throwing.
            p.realize();
            p.prefetch();
            return p;
        }
        catch(Exception exception)
        {
            return null;
        }

    } // end of createPlayer()


    // stopSound
    private static void stopSound(int chanel)
    {
        // Nothing to stop when no Player exists, and the slot is then left as it is.
        if(currentPlayer == null) return;

        try
        {
            // Stops, frees and closes the Player and drops the reference, so the next play builds
            // a new one; the slot is cleared whether or not this throws.
            currentPlayer.stop();
            currentPlayer.deallocate();
            currentPlayer.deallocate();
            currentPlayer.close();
            currentPlayer = null;
        }
        catch(Exception exception)
        {
            playingIds[chanel] = -1;
            playingLoops[chanel] = 1;
        }
        playingIds[chanel] = -1;
        playingLoops[chanel] = 1;

    } // end of stopSound()


    private static boolean isSoundDisabled() { return false; }


    // playSound: play a sound with given loop count
    private static void playSound(int idx, int loops)
    {
        new StringBuffer().append("######## Play sound Id: ").append(idx).toString();

        // Ids outside 0 to 0x4c are ignored.
        if(idx < 0 || idx >= 0x4d) return;

        if(!fading) return;

        // min 0.7 s gap between sounds from index 9 on
        if(idx >= 0x9 && idx <= 0x4c && System.currentTimeMillis() - lastPlayTime < 700L) return;

        // Asking again for the sound id that was just requested, for ids from 9 up, shifts the id
        // by 0x22; for example a second request for 10 plays 44.
        if(lastSound2 != -1 && mapData[idx] == mapData[lastSound2] && lastSound2 == idx && idx >= 0x9)
            idx += 0x22;

        // canStartSound: returns chanel index, -1 if blocked
        int chanel = canStartSound(idx);
        if(chanel == -1) return;

        // Stops the current Player before a new one is created; on channel 0 this also empties the
        // queued slots.
        releaseChannel(chanel);

        try
        {
            // Rewinds the shared stream so each play reads the sound from its start.
            soundStreams[idx].reset();

            // A new Player is built when the id differs from the last request, or for id 0 while
            // looping is set; otherwise the existing currentPlayer is prefetched again.
            if(lastSound2 != idx || (looping && idx == 0x0))
            {
                if(currentPlayer != null)
                {
                    currentPlayer = null;

                } // end if

                currentPlayer = createPlayer(soundStreams[idx], soundTypes[idx]);
                if(currentPlayer == null) return;

                // A loop count of 0 is stored as -1 in the slot.
                if(loops == 0) loops = -1;

            } // end if
            else
            {
                if(loops == 0) loops = -1;
                currentPlayer.prefetch();

            } // end else

            // Slot, timestamp and last channel are recorded only after start() succeeds, which is
            // what the 700 ms gap and the repeat checks read.
            currentPlayer.start();
            lastPlayTime = System.currentTimeMillis();
            playingIds[chanel] = idx;
            playingLoops[chanel] = loops;
            lastSound2 = idx;
            lastChannel = chanel;
        }
        catch(Exception exception)
        {
            // If creating or starting the Player throws, the slot is marked empty so
            // isPlayerPlaying and canStartSound treat the channel as free.
            new StringBuffer().append("exception when player start, index = ").append(idx).toString();
            playingIds[chanel] = -1;
            playingLoops[chanel] = 1;
        }
        // Recorded even after a failure, so the next request for this id is still treated as a
        // repeat.
        lastSound2 = idx;

    } // end of playSound()


    // releaseChannel
    private static void releaseChannel(int chanel)
    {
        stopSound(chanel);

        // Releasing channel 0 also forgets every queued track and the lastMusic and bossPhase
        // markers.
        if(chanel == 0) resetQueue();

    } // end of releaseChannel()


    // stopAllChannels: stop the sound channel and clear queue
    private static void stopAllChannels()
    {
        int i = 0x0;
        // Only slot 0 exists as a playing channel, so this releases exactly one channel.
        while(i < 0x1)
        {
            releaseChannel(i);
            i++;
        } // end while

    } // end of stopAllChannels()


    // moveQueueToChannel
    private static void moveQueueToChannel(int targetChannel)
    {
        // Saves into queuedIds[targetChannel] the sound to resume later: the one now playing if
        // any. Otherwise it moves the remembered queued slot, or clears the target when nothing is
        // remembered. Example: with target 1, nothing playing and lastMusic 0 holding id 5, slot 1
        // gets 5 and slot 0 is cleared.
        if(isPlayerPlaying())
        {
            queuedIds[targetChannel] = playingIds[0];
            queuedLoops[targetChannel] = playingLoops[0];
        }
        else if(lastMusic != -1 && bossPhase >= 0)
        {
            queuedIds[targetChannel] = queuedIds[lastMusic];
            queuedLoops[targetChannel] = queuedLoops[lastMusic];

            if(targetChannel != lastMusic)
            {
                queuedIds[lastMusic] = -1;
                queuedLoops[lastMusic] = 1;
            }
        }
        else
        {
            queuedIds[targetChannel] = -1;
            queuedLoops[targetChannel] = 1;

        } // end else

        int ik = 0x0;
        while(ik < 0x1)
        {
            // After the choice is saved the Player is stopped, and the remembered slot is
            // forgotten so the move happens only once.
            stopSound(ik);
            ik++;
        } // end while

        bossPhase = -1;
        lastMusic = -1;

    } // end of moveQueueToChannel()


    // queueSound: remember a queued track slot if it holds a sound
    private static void queueSound(int trackIdx)
    {
        // Marks an occupied slot as the one moveQueueToChannel restores from; an empty slot clears
        // both markers.
        if(queuedIds[trackIdx] != -1)
        {
            lastMusic = trackIdx;
            bossPhase = 10;
        }
        else
        {
            lastMusic = -1;
            bossPhase = -1;

        } // end else

    } // end of queueSound()


    private static boolean isPlayerPlaying()
    {
        boolean flag = false;

        if(currentPlayer != null)
        {
            try
            {
                // 400 is Player.STARTED, so a Player that is realized or prefetched but not
                // running counts as idle; any exception while reading the state also counts as
                // idle.
                if(currentPlayer.getState() == 400) flag = true;
                else flag = false;
            }
            catch(Exception exception)
            {
                flag = false;

            } // end catch(Exception)

        } // end if

        return flag;

    } // end of isPlayerPlaying()


    private static void resetQueue()
    {
        int ca = 0x0;
        // Clears both queued slots and the markers that point at them.
        while(ca < 0x2)
        {
            queuedIds[ca] = -1;
            queuedLoops[ca] = 1;
            ca++;
        } // end while

        lastMusic = -1;
        bossPhase = -1;

    } // end of resetQueue()


    // requestSound: play a sound with the given loop count
    private static void requestSound(int soundsIdx, int loops)
    {
        playSound(soundsIdx, loops);

    } // end of requestSound()


    /**
     * Play a sound effect once.
     *
     * @param effectId sound ID
     */
    public static void playEffect(int effectId)
    {
        // Passes a loop count of 1, so the sound plays through once, subject to all of playSound's
        // gates.
        requestSound(effectId, 1);

    } // end of playEffect()


    /**
     * Stop sound on a specific channel (releaseChannel variant).
     *
     * @param chanel targetChannel index
     */
    private static void stopSoundOn(int chanel)
    {
        releaseChannel(chanel);

    } // end of stopSoundOn()


    // Stop the currently playing sound slot if it matches effectId (slot 0)
    public static void stopSoundIfPlaying(int effectId)
    {
        // Only acts when slot 0 is both running and holding effectId; a different running sound is
        // left alone.
        int ca = 0x0;
        while(ca < 0x1)
        {
            if(isPlayerPlaying() && playingIds[0] == effectId)
            {
                releaseChannel(0);
                return;
            }
            ca++;
        } // end while

    } // end of stopSoundIfPlaying()


    /**
     * Stop all channels and clear sound state.
     */
    private static void stopAllSounds()
    {
        stopAllChannels();

    } // end of stopAllSounds()


    private static void stopFirstSound() { stopSoundOn(0); }


    private static void playSoundByTable(int idx)
    {
        // Translates a table index to a sound id through moveCosts, then plays it once.
        requestSound(moveCosts[idx], 1);

    } // end of playSoundByTable()


    private static void playEventSound(int eventId)
    {
        // Events 0, 1 and 3 play 9 when the event is 0 and stats[0x10] is 2, otherwise 32 with
        // activeItem 0 or 36 for any other item. Events 2, 5, 8 and 14 play 12, 10 plays 42, 11
        // plays 33, and other events make no sound.
        switch(eventId)
        {
        case 0:
        case 1:
        case 3:
            if(eventId == 0 && player.stats[0x10] == 2) { playEffect(9); return; }

            if(player.activeItem == 0) { playEffect(32); return; }
            else
            {
                playEffect(36);
                return;

            } // end else

        case 2:
        case 5:
        case 8:
        case 14:
            playEffect(12);
            break;

        case 10:
            playEffect(42);
            return;

        case 11:
            playEffect(33);
            return;

        default:
            break;
        } // end switch

    } // end of playEventSound()


    // moveCounts: [0] label, [1] length, [2] revealed characters, [4] remaining display time
    public static void startTypewriter(int labelIdx)
    {
        // A negative label index stops any message in progress instead of starting one.
        if(labelIdx < 0)
        {
            clearTypewriter();
            return;
        }

        int mk = 0x6;
        // The buffer is made only when it is missing or shorter than 6 entries and is reused
        // otherwise; slots 3 and 5 are never written here.
        if(moveCounts == null || (moveCounts != null && moveCounts.length < mk))
        {
            moveCounts = null;
            moveCounts = new int[mk];

        } // end if

        moveCounts[0] = labelIdx;
        moveCounts[1] = getLabel(labelIdx).length();
        moveCounts[2] = 0x0;
        moveCounts[4] = 100;
        lastMessage = getLabel(labelIdx);

    } // end of startTypewriter()


    // Reveals the message one character at a time, followed by a random letter, then counts down its display time
    private static void drawTypewriter(Graphics r)
    {
        if(lastMessage == null)
            return;

        // Each frame reveals one more character. For a 5-letter message, frames 1 to 4 show that
        // many letters plus a random capital letter offset from 'A', and frame 5 shows the full
        // text.
        moveCounts[2]++;
        String tempStr;
        if(moveCounts[2] < moveCounts[1])
        {
            int ofs = MathUtil.randomInRange(0x0,0x19);
            tempStr = new StringBuffer().append(lastMessage.substring(0x0, moveCounts[2])).append((char)(0x41 + ofs)).toString();
        }
        else
        {
            tempStr = lastMessage;
            // The display time starts at 100 and drops by 3 per frame once the text is complete,
            // and the message clears on the 33rd such frame. The text is still drawn on that last
            // frame because drawing follows.
            moveCounts[4] = moveCounts[4]-3;
            if((moveCounts[4]-3) <= 0)
                clearTypewriter();

        } // end else

        sprites[5].setPaletteIndex(0);
        sprites[5].drawText(r, tempStr, 20, 220, 20);

    } // end of drawTypewriter()


    private static void clearTypewriter()
    {
        lastMessage = null;

    } // end of clearTypewriter()


    private static void showFlash(int col)
    {
        // Draws only on frames where isBlinkOn reports true, so the flash flickers rather than
        // staying solid.
        if(!isBlinkOn())
            return;
        // 0 picks a fixed default colour.
        if(col == 0)
            col = 0x44FF0000;
        MathUtil.setColorValue(col);
        MathUtil.fillRect(MathUtil.buffer, 0, 0, 640, 360);

    } // end of showFlash()


    public static void clearTimers()
    {
        int i = 0;
        // Zeroes every element without reallocating, so the timers array must already exist.
        while(i < timers.length)
            timers[i++] = 0;

    } // end of clearTimers()


    private static String formatTime(int sec)
    {
        String rs = null;
        // Returns null when timers is null, even though sec does not depend on it.
        if(timers == null)
            return rs;
        // Builds "m:ss" with seconds padded to two digits; for 125 seconds hh is 0, mm is 2, ss is
        // 5, giving "2:05". Hours are never printed.
        int hh = sec / 60 / 60;
        int mm = (sec - hh*60) / 60;
        int ss = sec % 60;
        rs = new StringBuffer().append("").append(ss).toString();
        if(ss < 10)
            rs = new StringBuffer().append("0").append(rs).toString();
        rs = new StringBuffer().append(mm).append(":").append(rs).toString();
        return rs;

    } // end of formatTime()


    public final void pointerPressed(int x, int y)
    {
        // Touch handling is passed to the TouchInputHandler held in audio; the release and drag
        // handlers below do the same.
        audio.touchDown(x, y);

    } // end of pointerPressed()


    public final void pointerReleased(int x, int y)
    {
        audio.touchUp(x, y);

    } // end of pointerReleased()


    public final void pointerDragged(int x, int y)
    {
        audio.touchMove(x, y);

    } // end of pointerDragged()


    private static void drawAdButton()
    {
        // Once adReady is set, touch regions stay switched on; the button is skipped only when
        // regions are off, adReady is false and buttonA is not set.
        if(!TouchInputHandler.regionsActive)
            TouchInputHandler.regionsActive = adReady;

        if(!adReady && !TouchInputHandler.regionsActive)
        {
            if(!buttonA) return;
        } // end if

        // While touch zone 10000 is active, a sector key of -9999 shows image 1 and any other key
        // shows the digit image for that key.
        if(audio.isZoneActive(10000))
        {
            if(audio.getSectorKey() == -9999)
                sprites[15].drawImage(MathUtil.buffer, 1, 112, 0x113, 0);
            else
                sprites[15].drawImage(MathUtil.buffer, TouchInputHandler.getDigitForKey(), 112, 0x113, 0);
            return;

        } // end if

        // A non-negative iconType animates sequence 17+iconType, advancing one frame every 10
        // frames and wrapping at its frame count.
        if(iconType >= 0)
        {
            int sub = 17 + iconType;
            int fc = sprites[15].frameCount(sub);
            if(frameCounter % 10 == 0) buttonIndex++;
            if(buttonIndex >= fc) buttonIndex = 0;
            sprites[15].drawFrame(MathUtil.buffer, sub, buttonIndex, 112, 0x113, 0);
        }
        else sprites[15].drawFrame(MathUtil.buffer, 0, 0, 112, 0x113, 0);

    } // end of drawAdButton()


    // Draws the context action buttons on the right side of the screen
    private static void drawHudButtons()
    {
        bannerVisible = TouchInputHandler.regionsActive;
        // Input is unlocked every frame and locked again only in the shop branch, so leaving the
        // shop releases the lock on the next draw.
        PlayerCharacter.inputLocked = false;
        if(!bannerVisible && !bonusShown) return;

        // Branches are checked in order and only the first match draws. First is button 5 with
        // images 16 and 17 when a target is within 0x3c. Next is button 0 with images 18 and 19
        // during auto-move on screen 0x7 with no action or grapple. Then come the item button 10
        // and 11, and last the shop-tab buttons.
        if(player.target != null && distanceBetweenEntities(player.target, player) <= 0x3c && !bonusShown)
        {
            if(audio.isButtonPressed(5))
                sprites[15].drawImage(MathUtil.buffer, 17, 0x1f9, 0x113, 0);
            else
                sprites[15].drawImage(MathUtil.buffer, 16, 0x1f9, 0x113, 0);
        }
        else if(!bossActive && (activeDialog == null || !activeDialog.isInstant()) && dialogTimer < 0x20 && player.isInAutoMove() && currentScreen() == 0x7
                && player.actionIndex == -1 && player != null && !player.isGrappling)
        {
            if(currentScreen() != 0x8)
            {
                if(audio.isButtonPressed(0))
                    sprites[15].drawImage(MathUtil.buffer, 19, 0x253, 0x13b, 0);
                else
                    sprites[15].drawImage(MathUtil.buffer, 18, 0x253, 0x13b, 0);

            } // end if
        }
        else if(!inShop && !bonusShown && player.activeItem != -1 && player.stats[0x9] > 0)
        {
            PlayerCharacter.inputLocked = false;
            if(audio.isButtonPressed(5))
                sprites[15].drawImage(MathUtil.buffer, 11, 0x1f9, 0x113, 0);
            else
                sprites[15].drawImage(MathUtil.buffer, 10, 0x1f9, 0x113, 0);
        }
        else if(!bonusShown && inShop)
        {
            PlayerCharacter.inputLocked = true;
            if(audio.isButtonPressed(5))
                sprites[15].drawImage(MathUtil.buffer, buttonIds[(shopTab << 1) + 1], 0x1f9, 0x113, 0);
            else
                sprites[15].drawImage(MathUtil.buffer, buttonIds[shopTab << 1], 0x1f9, 0x113, 0);

        } // end else

        // Bonus icon positions depend on iconType: 4 is drawn at the screen centre (320, 180), 7
        // at the lower-right button spot, and all others at the action-button spot.
        if(bonusShown)
        {
            int frames = sprites[15].frameCount(17 + iconType);
            if((frameCounter % 10) == 0) buttonIndex++;
            if(buttonIndex >= frames) buttonIndex = 0;

            if(0x11 + iconType == 0x15) sprites[15].drawFrame(MathUtil.buffer, 17 + iconType, buttonIndex, 320, 180, 0);
            else if(0x11 + iconType == 0x18) sprites[15].drawFrame(MathUtil.buffer, 17 + iconType, buttonIndex, 0x253, 0x13b, 0);
            else sprites[15].drawFrame(MathUtil.buffer, 17 + iconType, buttonIndex, 0x1f9, 0x113, 0);

        } // end if

        // While introDone is set, button 0xb is registered and its image swaps between 14 and 15
        // each time bit 0x200 of the clock flips, about every 512 ms; the method then returns
        // before the checks below.
        if(introDone)
        {
            audio.setButton(0xb, 0x22e, 0x116, 0x4b, 0x4b, 0);
            if((System.currentTimeMillis() & 0x200L) != 0L) sprites[15].drawImage(MathUtil.buffer, 15, 0x253, 0x13b, 0);
            else sprites[15].drawImage(MathUtil.buffer, 14, 0x253, 0x13b, 0);
            return;

        } // end if

        // Button 0xb is offered only with stats[0xb] above zero, a target nearby and the player's
        // entityType equal to 1 or 4.
        if(player.stats[0xb] > 0 && player.target != null && player.isNear(player.target) && (((Entity) (player)).entityType == 1 || ((Entity) (player)).entityType == 4))
        {
            audio.setButton(0xb, 0x22e, 0x116, 0x4b, 0x4b, 0);
            if(audio.isButtonPressed(0xb)) sprites[15].drawImage(MathUtil.buffer, 13, 0x253, 0x13b, 0);
            else sprites[15].drawImage(MathUtil.buffer, 12, 0x253, 0x13b, 0);
            return;

        } // end if

        // Otherwise the button is removed so an old hit area cannot stay live.
        if(player.stats[0xb] <= 0 || player.target == null || !player.isNear(player.target) || !introDone)
            audio.clearButton(0xb);

        if(player != null && player.isGrappling)
        {
            if(audio.isButtonPressed(0)) sprites[15].drawImage(MathUtil.buffer, 19, 0x253, 0x13b, 0);
            else sprites[15].drawImage(MathUtil.buffer, 18, 0x253, 0x13b, 0);

        } // end if

    } // end of drawHudButtons()


    private void drawOverlayUi()
    {
        // The whole touch overlay is skipped unless buttonD is set.
        if(!buttonD) return;

        // An instant dialog hides the touch buttons
        if((audioPlayer != null && audioPlayer.isRunning() && activeDialog != null && activeDialog.isInstant()) || (activeDialog != null && activeDialog.isInstant()))
        { TouchInputHandler.regionsActive = false; bannerVisible = false; }

        // buttonE switches touch regions back on, but only when no dialog is open, so it never
        // overrides the instant-dialog case above.
        if(buttonE && activeDialog == null) { TouchInputHandler.regionsActive = true; bannerVisible = true; }
        drawAdButton();
        drawHudButtons();

        // The narrow layout adds a button 0xc at the left; images 20 and 21 follow its pressed
        // state, the blink phase and touch activity.
        if(audio.narrowLayout)
        {
            if(audio.isButtonPressed(0xc))
            {
                if(audio.isBlinkPhase()) sprites[15].drawImage(MathUtil.buffer, 21, 0, 0x3c, 0);
                else if(!audio.isTouchDown() && !audio.isTouchUp())
                    sprites[15].drawImage(MathUtil.buffer, 20, 0, 0x3c, 0);
                else sprites[15].drawImage(MathUtil.buffer, 21, 0, 0x3c, 0);

            }
            else sprites[15].drawImage(MathUtil.buffer, 20, 0, 0x3c, 0);

        }

    } // end of drawOverlayUi()


    private static boolean pointInRect(int r[], int tx, int ty)
    {
        // r holds x, y, width and height, and edges count as inside; with r = {10, 20, 30, 40},
        // both (40, 60) and (10, 20) are hits.
        if(tx >= r[0] && tx <= r[0] + r[2] && ty >= r[1] && ty <= r[1] + r[3])
            return true;
        return false;

    } // end of pointInRect()


    public final void selectTargetAt(int x, int y)
    {
        // Checks only the first targetCount entries of nearbyTargets, in order, and the first hit
        // becomes the player's target; a miss leaves the current target unchanged.
        if(PlayerCharacter.targetCount > 0)
        {
            int ca = 0;
            while(ca < PlayerCharacter.targetCount)
            {
                int sr[] = new int[4];
                // toScreenX and toScreenY convert the top-left corner to screen pixels.
                sr[0] = toScreenX(player.nearbyTargets[ca].bounds[0]);
                sr[1] = toScreenY(player.nearbyTargets[ca].bounds[1]);
                // Subtraction happens before the shift, so width is (right - left) >> 8; bounds of
                // 2560 and 5120 give a 10-pixel width.
                sr[2] = player.nearbyTargets[ca].bounds[2] - player.nearbyTargets[ca].bounds[0] >> 8;
                sr[3] = player.nearbyTargets[ca].bounds[3] - player.nearbyTargets[ca].bounds[1] >> 8;
                if(pointInRect(sr, x, y))
                {
                    new StringBuffer().append("========= target touch index :").append(ca).toString();
                    player.target = player.nearbyTargets[ca];
                    break;

                } // end if

                ca++;
            } // end while

        } // end if

    } // end of selectTargetAt()

} // end of class GameWorld
