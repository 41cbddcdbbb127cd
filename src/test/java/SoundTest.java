import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/*
 * Sound and vibration: the one Player that sound pack "/3" feeds, gated by the sound option, and
 * the vibration option reaching the phone's vibrator.
 */
@RunWith(GameDriver.Fresh.class)
public class SoundTest {

    @Test
    public void soundOnPlaysAndReplacesOnePlayerAndSoundOffMakesNone() throws Exception {
        GameDriver.start();
        LifecycleTest.toMainMenu(true);
        Player music = GameWorld.currentPlayer;
        assertNotNull(music);
        assertEquals(0, GameWorld.playingIds[0]);
        // effects keep 700 ms apart; the OK sound of Options replaces the music
        Thread.sleep(700);
        GameDriver.tap(504, 79 + 53 * 3);
        assertTrue(GameDriver.until(8, 40));
        assertEquals(20, GameWorld.playingIds[0]);
        assertEquals(Player.CLOSED, music.getState());
        // Sound, then Off: the Player is stopped, and Off's own OK sound makes no new one
        GameDriver.tap(504, 79);
        assertTrue(GameDriver.until(10, 40));
        Thread.sleep(700);
        GameDriver.tap(504, 79 + 53);
        assertTrue(GameDriver.until(8, 40));
        assertNull(GameWorld.currentPlayer);
    }

    @Test
    public void vibrationOnVibratesAndOffKeepsTheGameFromVibrating() throws Exception {
        GameDriver.start();
        final Device device = DeviceFactory.getDevice();
        final Vector<Integer> vibrations = new Vector<>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        LifecycleTest.toMainMenu(false);
        // Options, Vibration, On
        GameDriver.tap(504, 79 + 53 * 3);
        assertTrue(GameDriver.until(8, 40));
        GameDriver.tap(504, 79 + 53);
        assertTrue(GameDriver.until(10, 40));
        GameDriver.tap(504, 79);
        assertTrue(GameDriver.until(8, 40));
        assertEquals(1, vibrations.size());
        assertEquals(300, (int) vibrations.get(0));
        // Vibration, Off: the hero's hit feedback no longer vibrates
        GameDriver.tap(504, 79 + 53);
        assertTrue(GameDriver.until(10, 40));
        GameDriver.tap(504, 79 + 53);
        assertTrue(GameDriver.until(8, 40));
        GameWorld.vibrate(5);
        assertEquals(1, vibrations.size());
    }
}
