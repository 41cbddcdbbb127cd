import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/*
 * The MIDlet's life around the game: paused and resumed by the phone (pauseApp, then startApp
 * again), ended from the pause menu, and the distributor's HAS-BLOOD property read at boot.
 */
@RunWith(GameDriver.Fresh.class)
public class LifecycleTest {

    // Answers the sound question (Yes or No) and taps on to the main menu.
    static void toMainMenu(boolean sound) throws Exception {
        assertTrue(GameDriver.until(3, 400));
        GameDriver.frames(10);
        GameDriver.tap(sound ? 163 : 476, 262);
        GameDriver.frames(20);
        GameDriver.tap(320, 180);
        assertTrue(GameDriver.until(6, 100));
        GameDriver.frames(10);
    }

    // Play from the main menu, past the level intro.
    static void playLevel1() throws Exception {
        GameDriver.tap(504, 99);
        pastLevelIntro();
    }

    // Past the loading screen and the level intro (a tap) into play.
    static void pastLevelIntro() throws Exception {
        assertTrue(GameDriver.until(4, 100));
        GameDriver.frames(100);
        GameDriver.tap(320, 180);
        assertTrue(GameDriver.until(17, 10));
        GameDriver.frames(10);
    }

    @Test
    public void pauseAndResumeDuringALevelOpenThePauseMenu() throws Exception {
        GameDriver.start();
        toMainMenu(false);
        playLevel1();
        GloftSAN2.instance.pauseApp();
        GloftSAN2.instance.startApp();
        assertTrue(GameDriver.until(12, 5));
    }

    @Test
    public void pauseStopsTheMenuMusicAndResumeStartsItAgain() throws Exception {
        GameDriver.start();
        toMainMenu(true);
        Player music = GameWorld.currentPlayer;
        assertNotNull(music);
        assertEquals(0, GameWorld.playingIds[0]);
        GloftSAN2.instance.pauseApp();
        assertNull(GameWorld.currentPlayer);
        assertEquals(-1, GameWorld.playingIds[0]);
        GloftSAN2.instance.startApp();
        assertNotNull(GameWorld.currentPlayer);
        assertTrue(GameWorld.currentPlayer != music);
        assertEquals(0, GameWorld.playingIds[0]);
    }

    @Test
    public void onOptionsTheMusicStoppedByAPauseResumesAFewFramesAfterIt() throws Exception {
        GameDriver.start();
        toMainMenu(true);
        GameDriver.tap(504, 79 + 53 * 3);
        assertTrue(GameDriver.until(8, 40));
        assertEquals(0, GameWorld.playingIds[0]);
        GloftSAN2.instance.pauseApp();
        GloftSAN2.instance.startApp();
        assertNull(GameWorld.currentPlayer);
        GameDriver.frames(10);
        assertNotNull(GameWorld.currentPlayer);
        assertEquals(0, GameWorld.playingIds[0]);
    }

    @Test
    public void exitFromThePauseMenuEndsTheMidlet() throws Exception {
        GameDriver.start();
        toMainMenu(false);
        playLevel1();
        // the pause button at the top left, then Exit (the sixth row, from y 29) and Yes
        GameDriver.tap(30, 70);
        assertTrue(GameDriver.until(12, 20));
        GameDriver.frames(10);
        GameDriver.tap(504, 50 + 53 * 5);
        GameDriver.frames(20);
        assertEquals(39, GameWorld.messageLabel);
        GameDriver.tap(163, 262);
        GameDriver.frames(20);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GloftSAN2);
    }

    @Test
    public void bootTurnsBloodOffOnlyForHasBloodZero() throws Exception {
        GameDriver.start();
        // MicroEmulator runs the MIDlet class without a JAD: no property, blood stays on
        assertTrue(GameWorld.bloodEnabled);
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((JadProperties) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("HAS-BLOOD", "0");
        GameWorld.nextState = 1;
        GameWorld.stateChangePending = true;
        GameDriver.frames(1);
        assertFalse(GameWorld.bloodEnabled);
    }
}
