import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * Playing level 1 of the shipped data by touch, from the main menu's Play: the cutscene's dialog
 * pages, choice and timed prompt; walking on the pad; the takedown that ends the level, its
 * results screen and the unlock of level 2 in "MC2".
 */
@RunWith(GameDriver.Fresh.class)
public class LevelPlayTest {

    // Play from a first start's main menu, past the level intro (each test of a Fresh class has
    // its own game, so this runs inside the test).
    private static void playLevel1() throws Exception {
        GameDriver.start();
        LifecycleTest.toMainMenu(false);
        LifecycleTest.playLevel1();
    }

    // Taps until the main track shows its choice (or max taps), a few frames apart.
    private static void tapUntilChoosing(int max) throws Exception {
        for (int i = 0; i < max && !(GameWorld.mainTrack != null && GameWorld.mainTrack.choosing); i++) {
            GameDriver.tap(320, 180);
            GameDriver.frames(6);
        }
    }

    // Taps through the cutscene and the tracks it starts, until no track has run for 20 frames.
    static void tapThroughCutscene() throws Exception {
        for (int i = 0, idle = 0; i < 100 && idle < 4; i++) {
            idle = GameWorld.mainTrack != null ? 0 : idle + 1;
            if (idle == 0) {
                GameDriver.tap(320, 180);
            }
            GameDriver.frames(5);
        }
    }

    @Test
    public void tapsTurnDialogPagesConfirmTheChoiceAndAnswerThePrompt() throws Exception {
        playLevel1();
        assertNotNull(GameWorld.activeDialog);
        tapUntilChoosing(8);
        assertTrue(GameWorld.mainTrack.choosing);
        GameDriver.tap(320, 180);
        GameDriver.frames(2);
        assertTrue(!GameWorld.mainTrack.choosing);
        // the next dialog page, then the prompt: a tap while it waits takes the accepted branch
        for (int i = 0; i < 60 && !GameWorld.choicePending; i++) {
            if (GameWorld.activeDialog != null && i % 6 == 0) {
                GameDriver.tap(320, 180);
            }
            GameDriver.frames(1);
        }
        assertTrue(GameWorld.choicePending);
        GameDriver.tap(320, 180);
        GameDriver.frames(70);
        assertEquals(TrackPlayer.findTrack(6), GameWorld.mainTrack.trackIndex);
    }

    @Test
    public void padMovesTheHeroRightAndATapTakesTheGuardDownToTheResults() throws Exception {
        playLevel1();
        tapThroughCutscene();
        int startX = GameWorld.player.posX;
        // the pad's right sector, held: the hero walks up to the guard, who becomes the target
        GameDriver.game.pointerPressed(212, 275);
        GameDriver.frames(40);
        GameDriver.game.pointerReleased(212, 275);
        GameDriver.frames(2);
        assertTrue(GameWorld.player.posX > startX + (300 << 8));
        assertNotNull(GameWorld.player.target);
        // with a target the whole screen is the action button; next to the guard it is a takedown
        for (int i = 0; i < 5 && GameWorld.levelResults[3] == 0; i++) {
            GameDriver.tap(320, 180);
        }
        assertEquals(1, GameWorld.levelResults[3]);
        assertTrue(GameDriver.until(19, 100));
        assertTrue(GameDriver.until(21, 200));
        byte[] save = MathUtil.loadRecord("MC2");
        assertEquals(1, MathUtil.readShort(save, 5));
        assertEquals(1, MathUtil.readShort(save, 7));
    }
}
