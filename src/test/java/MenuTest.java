import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/*
 * The menu jobs, from the MIDlet's start through GameWorld's state machine, by taps on the touch
 * layout: list rows at (369, 58 + 53k) 270x42, Back at the bottom right, Exit and About at the
 * bottom left, the answers of a question at (82, 240) and (395, 240), 163x44. Each test starts
 * the game afresh.
 */
@RunWith(GameDriver.Fresh.class)
public class MenuTest {
    private static final int ROW_X = 500;
    private static final int BACK_X = 590;
    private static final int BOTTOM_Y = 337;
    private static final int YES_X = 163;
    private static final int NO_X = 476;
    private static final int ANSWER_Y = 262;
    // "MC2" of a player who has reached level 3 (levelOrder index 3).
    private static final byte[] PROGRESS = {1, 0, 0, 0, 0, 3, 0, 3, 0, 0};

    private static int row(int k) {
        return 79 + 53 * k;
    }

    // Starts the game (with record as "MC2" when not null), answers the sound question with No and
    // taps on to the main menu.
    private static void toMainMenu(byte[] record) throws Exception {
        GameDriver.start();
        if (record != null) {
            MathUtil.saveRecord("MC2", record);
        }
        assertTrue(GameDriver.until(3, 200));
        tapAndWait(NO_X, ANSWER_Y);
        GameDriver.tap(320, 180);
        assertTrue(GameDriver.until(6, 40));
    }

    private static void tapTo(int x, int y, int state) throws Exception {
        GameDriver.tap(x, y);
        assertTrue("state " + state, GameDriver.until(state, 40));
    }

    // Taps and lets a question or message open or close.
    private static void tapAndWait(int x, int y) throws Exception {
        GameDriver.tap(x, y);
        GameDriver.frames(20);
    }

    @Test
    public void firstStartMakesTheRecordAndAsksAboutSound() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.until(3, 200));
        assertEquals(1, MathUtil.loadRecord("MC2")[0]);
        assertTrue(GameWorld.messageOpen);
        assertEquals(28, GameWorld.messageLabel);
        tapAndWait(YES_X, ANSWER_Y);
        assertTrue(GameWorld.soundOn);
        tapTo(320, 180, 6);
    }

    @Test
    public void soundAndVibrationAreSavedAndVibrationIsReadOnTheNextStart() throws Exception {
        toMainMenu(null);
        tapTo(ROW_X, row(3), 8);
        tapTo(ROW_X, row(0), 10);
        tapTo(ROW_X, row(0), 8);
        tapTo(ROW_X, row(1), 10);
        tapTo(ROW_X, row(0), 8);
        byte[] saved = MathUtil.loadRecord("MC2");
        assertEquals(1, saved[1]);
        assertEquals(1, saved[4]);
        // The boot turns vibration off, the record on again. Sound is not read: the question
        // at every start sets it.
        GameDriver.start();
        assertTrue(GameDriver.until(3, 200));
        assertTrue(GameWorld.vibrationOn);
    }

    @Test
    public void difficultyFromOptionsIsSavedAndReturnsToOptions() throws Exception {
        toMainMenu(null);
        tapTo(ROW_X, row(3), 8);
        tapTo(ROW_X, row(2), 11);
        tapTo(ROW_X, row(1), 8);
        assertEquals(1, MathUtil.loadRecord("MC2")[2]);
        tapTo(BACK_X, BOTTOM_Y, 6);
    }

    @Test
    public void resetProgressAsksThenSavesAndTheMessageClosesWithATap() throws Exception {
        toMainMenu(PROGRESS);
        tapTo(ROW_X, row(3), 8);
        tapAndWait(ROW_X, row(4));
        assertTrue(GameWorld.messageOpen);
        assertEquals(100, GameWorld.messageLabel);
        tapAndWait(YES_X, ANSWER_Y);
        byte[] saved = MathUtil.loadRecord("MC2");
        assertEquals(0, saved[5]);
        assertEquals(0, saved[7]);
        assertEquals(-1, GameWorld.messageLabel);
        tapAndWait(320, 180);
        assertFalse(GameWorld.messageOpen);
        tapTo(BACK_X, BOTTOM_Y, 6);
    }

    @Test
    public void newGameOverASaveAsksThenOpensDifficulty() throws Exception {
        toMainMenu(PROGRESS);
        assertEquals(106, MenuLayout.items[0]);
        tapAndWait(ROW_X, row(1));
        assertEquals(42, GameWorld.messageLabel);
        tapTo(YES_X, ANSWER_Y, 11);
        assertEquals(0, MathUtil.loadRecord("MC2")[5]);
        tapTo(BACK_X, BOTTOM_Y, 6);
    }

    @Test
    public void levelSelectOpensAChapterAndGoesBack() throws Exception {
        toMainMenu(null);
        tapTo(ROW_X, row(2), 7);
        assertEquals(GameWorld.groupPhase, GameWorld.levelSelectPhase);
        tapAndWait(160, 180);
        assertEquals(GameWorld.panelPhase, GameWorld.levelSelectPhase);
        tapAndWait(BACK_X, BOTTOM_Y);
        assertEquals(GameWorld.groupPhase, GameWorld.levelSelectPhase);
        tapTo(BACK_X, BOTTOM_Y, 6);
    }

    @Test
    public void aboutTurnsItsPageAndGoesBack() throws Exception {
        toMainMenu(null);
        tapTo(155, BOTTOM_Y, 15);
        int page = GameWorld.aboutPage;
        tapAndWait(395, 322);
        assertEquals((page + 1) % (GameWorld.aboutLastPage + 1), GameWorld.aboutPage);
        tapTo(BACK_X, BOTTOM_Y, 6);
    }

    @Test
    public void creditsScrollAndGoBackToOptions() throws Exception {
        toMainMenu(null);
        tapTo(ROW_X, row(3), 8);
        tapTo(ROW_X, row(3), 18);
        int top = GameWorld.transitionFrame;
        GameDriver.frames(1);
        int step = top - GameWorld.transitionFrame;
        assertTrue(step > 0);
        // a drag up doubles the step while it is held
        GameDriver.game.pointerPressed(320, 200);
        GameDriver.frames(1);
        GameDriver.game.pointerDragged(320, 150);
        GameDriver.frames(1);
        top = GameWorld.transitionFrame;
        GameDriver.frames(1);
        assertEquals(2 * step, top - GameWorld.transitionFrame);
        GameDriver.game.pointerReleased(320, 150);
        GameDriver.frames(1);
        tapTo(BACK_X, BOTTOM_Y, 8);
    }

    @Test
    public void exitAsksAndNoKeepsTheGameWhileYesEndsIt() throws Exception {
        toMainMenu(null);
        tapAndWait(48, BOTTOM_Y);
        assertEquals(39, GameWorld.messageLabel);
        tapAndWait(NO_X, ANSWER_Y);
        assertFalse(GameWorld.messageOpen);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GloftSAN2);
        tapAndWait(48, BOTTOM_Y);
        tapAndWait(YES_X, ANSWER_Y);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GloftSAN2);
    }

    @Test
    public void moreGamesOpensThePromotionAndATapCloses() throws Exception {
        toMainMenu(null);
        tapTo(100, 60, 22);
        assertTrue(GameWorld.promoSeen);
        tapTo(320, 180, 6);
    }

    @Test
    public void endOfGameScreenLeadsToThePromotion() throws Exception {
        toMainMenu(null);
        // As the results screen of the last level queues it.
        GameWorld.nextState = 23;
        GameWorld.stateChangePending = true;
        assertTrue(GameDriver.until(23, 1));
        tapTo(320, 180, 22);
        tapTo(320, 180, 6);
    }

    @Test
    public void backFromAnotherChaptersPanelSelectsTheChapterOfTheRestoredFirstLevel() throws Exception {
        // At level 0 with level 4 unlocked: the second chapter's panel, then Back
        toMainMenu(new byte[] {1, 0, 0, 0, 0, 0, 0, 4, 0, 0});
        tapTo(ROW_X, row(2), 7);
        tapAndWait(MenuLayout.entryX(7, 5), MenuLayout.entryY(7, 5));
        assertEquals(GameWorld.panelPhase, GameWorld.levelSelectPhase);
        assertEquals(1, GameWorld.selectedGroup);
        tapAndWait(BACK_X, BOTTOM_Y);
        assertEquals(GameWorld.groupPhase, GameWorld.levelSelectPhase);
        assertEquals(0, GameWorld.currentLevel);
        assertEquals(0, GameWorld.selectedGroup);
    }
}
