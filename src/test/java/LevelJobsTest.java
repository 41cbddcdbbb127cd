import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * The gameplay jobs of level 1 after its cutscene, by touch (and by key where only a key reaches
 * the job): dash, shooting from range, the '*' blow, guards firing back until the level is lost,
 * changing target, the special ability and its meter, ordering the companion, skipping the cutscene at a fresh start and after the pause menu,
 * restarting, failing and retrying (from the script and from the checkpoint), and finishing the
 * last level.
 */
@RunWith(GameDriver.Fresh.class)
public class LevelJobsTest {

    // Level 1 from a first start, past its cutscene.
    private static void freePlay() throws Exception {
        GameDriver.start();
        LifecycleTest.toMainMenu(false);
        LifecycleTest.playLevel1();
        pastCutscene();
    }

    // Taps through the cutscene and the tracks it starts, until no track has run for 20 frames.
    private static void pastCutscene() throws Exception {
        for (int i = 0, idle = 0; i < 100 && idle < 4; i++) {
            idle = GameWorld.mainTrack != null ? 0 : idle + 1;
            if (idle == 0) {
                GameDriver.tap(320, 180);
            }
            GameDriver.frames(5);
        }
    }

    // Holds the pad's right sector until the hero has n targets in range (or stands at x px).
    private static void walkRight(int targets, int x) throws Exception {
        GameDriver.game.pointerPressed(212, 275);
        for (int i = 0; i < 60 && PlayerCharacter.targetCount < targets && GameWorld.player.posX >> 8 < x; i++) {
            GameDriver.frames(1);
        }
        GameDriver.game.pointerReleased(212, 275);
        GameDriver.frames(3);
    }

    // The menu's touch pads (digits 1-5, at their outer edges, off the pause menu's rows): cheat
    // mode, then number keys on.
    private static void numberKeysOn() throws Exception {
        int[][] pads = {{230, 10}, {330, 10}, {610, 10}, {330, 350}, {610, 350}};
        for (int d : new int[] {1, 2, 3, 4, 5, 1, 3, 3, 3, 3}) {
            GameDriver.tap(pads[d - 1][0], pads[d - 1][1]);
        }
        assertTrue(TouchInputHandler.numberKeysEnabled);
    }

    @Test
    public void holdingThePadCentreHalfASecondDashesTheHeroForward() throws Exception {
        freePlay();
        int startX = GameWorld.player.posX;
        GameDriver.game.pointerPressed(112, 275);
        for (int i = 0; i < 40 && GameWorld.player.state != 14; i++) {
            GameDriver.frames(1);
            Thread.sleep(50);
        }
        assertEquals(14, GameWorld.player.state);
        GameDriver.frames(4);
        GameDriver.game.pointerReleased(112, 275);
        GameDriver.frames(8);
        assertTrue(GameWorld.player.posX > startX + (100 << 8));
    }

    @Test
    public void tapsShootTheGuardFromRangeUntilTheLevelEnds() throws Exception {
        freePlay();
        walkRight(1, 999);
        Entity guard = GameWorld.findEntityById(10);
        assertTrue(GameWorld.distanceBetweenEntities(guard, GameWorld.player) > 60);
        for (int i = 0; i < 6 && GameWorld.currentState == 17; i++) {
            GameDriver.tap(320, 180);
            GameDriver.frames(6);
        }
        assertEquals(0, GameWorld.levelResults[3]);
        assertTrue(GameDriver.until(19, 60));
    }

    @Test
    public void starButtonNearTheGuardKnocksHimDownUntilHeGetsUp() throws Exception {
        freePlay();
        walkRight(9, 380);
        Entity guard = GameWorld.findEntityById(10);
        GameDriver.tap(595, 315);
        assertEquals(39, GameWorld.player.state);
        assertEquals(2, GameWorld.player.stats[11]);
        // the blow lands on him: he falls (39), then lies (40) on anim 100, then gets up
        GameDriver.frames(1);
        assertEquals(39, guard.state);
        GameDriver.frames(2);
        assertEquals(40, guard.state);
        assertEquals(100, guard.currentAnim());
        GameDriver.frames(70);
        assertEquals(1, guard.state);
    }

    @Test
    public void alertedGuardsShotsEndTheLevelAsLostAndOkRetriesIt() throws Exception {
        freePlay();
        // with no alert the guard in sight holds his fire
        GameDriver.frames(40);
        int health = GameWorld.player.stats[2];
        assertEquals(GameWorld.player.stats[1], health);
        walkRight(1, 999);
        // each aimed shot raises the alert, and the guard fires back once 10 frames have passed
        GameDriver.tap(320, 180);
        GameDriver.frames(8);
        assertTrue(GameWorld.player.stats[2] < health);
        for (int i = 0; i < 6 && GameWorld.player.stats[2] > 0; i++) {
            GameDriver.tap(320, 180);
            GameDriver.frames(8);
        }
        assertEquals(19, GameWorld.player.state);
        assertTrue(GameDriver.until(20, 100));
        GameDriver.frames(100);
        GameDriver.tap(45, 337);
        assertTrue(GameDriver.until(17, 60));
        assertEquals(health, GameWorld.player.stats[2]);
    }

    @Test
    public void theTrackAfterTheCheckpointShowsItsCaptionInPlay() throws Exception {
        freePlay();
        assertEquals(17, GameWorld.currentState);
        assertEquals(GameWorld.getLabel(236), GameWorld.typewriterText);
        // drawn in play: each frame types one more character
        int typed = GameWorld.typewriterState[2];
        GameDriver.frames(1);
        assertEquals(typed + 1, GameWorld.typewriterState[2]);
    }

    @Test
    public void anEmptiedClipReloadsFromTheReserve() throws Exception {
        freePlay();
        walkRight(1, 999);
        int reserve = GameWorld.player.stats[10];
        boolean reloading = false;
        for (int i = 0; i < 8 && !reloading; i++) {
            GameDriver.tap(320, 180);
            for (int j = 0; j < 6; j++) {
                reloading |= GameWorld.player.state == 17;
                GameDriver.frames(1);
            }
        }
        assertTrue(reloading);
        for (int i = 0; i < 40 && GameWorld.player.state == 17; i++) {
            GameDriver.frames(1);
        }
        assertEquals(4, GameWorld.player.stats[9]);
        assertEquals(reserve - 4, GameWorld.player.stats[10]);
    }

    @Test
    public void walkingOverThePickupGivesASecondItemAndTheItemDisplaySwapsThem() throws Exception {
        freePlay();
        assertEquals(-1, GameWorld.player.backupItem);
        walkRight(99, 720);
        assertEquals(4, GameWorld.player.activeItem);
        assertEquals(2, GameWorld.player.backupItem);
        GameDriver.tap(580, 20);
        assertEquals(2, GameWorld.player.activeItem);
        assertEquals(4, GameWorld.player.backupItem);
    }

    @Test
    public void tapOnTheSecondEnemyMakesItTheTarget() throws Exception {
        freePlay();
        // the guard, the pickup past him, then the second guard
        walkRight(3, 999);
        assertEquals(10, GameWorld.player.target.id);
        // the second guard woke off screen, came in from the screen edge (51) and acts
        Entity second = GameWorld.findEntityById(11);
        for (int i = 0; i < 60 && second.state == 51; i++) {
            GameDriver.frames(1);
        }
        assertEquals(1, second.state);
        GameDriver.tap(GameWorld.toScreenX(second.bounds[0]) + 15, GameWorld.toScreenY(second.bounds[1]) + 30);
        assertEquals(11, GameWorld.player.target.id);
    }

    @Test
    public void specialButtonEmptiesTheMeterCallsTheStrikeAndADefeatedGuardRefillsIt() throws Exception {
        freePlay();
        int actors = GameWorld.updateCount;
        GameDriver.tap(320, 340);
        GameDriver.frames(1);
        assertEquals(18, GameWorld.player.state);
        assertEquals(0, GameWorld.player.stats[19]);
        // the strike's shells fall one per frame along its path
        int most = actors;
        for (int i = 0; i < 30; i++) {
            GameDriver.frames(1);
            most = Math.max(most, GameWorld.updateCount);
        }
        assertTrue(most > actors);
        // a defeated guard refills the spent meter by one: next to him, the pad's release is a
        // takedown
        Entity guard = GameWorld.findEntityById(10);
        walkRight(9, 560);
        assertEquals(21, guard.state);
        assertTrue(Entity.isDead(guard));
        assertEquals(1, GameWorld.player.stats[19]);
    }

    @Test
    public void rightSoftKeySendsTheWaitingCompanionOut() throws Exception {
        freePlay();
        // number keys on in the pause menu, then back to the level
        GameDriver.tap(30, 70);
        assertTrue(GameDriver.until(12, 20));
        numberKeysOn();
        GameDriver.tap(504, 50);
        assertTrue(GameDriver.until(17, 20));
        GameDriver.frames(2);
        // with no waypoint to walk to, the companion waits for an order
        assertTrue(GameWorld.companion.awaitingOrder);
        assertEquals(26, GameWorld.softKeyIcon.anim);
        GameDriver.key(-7);
        assertTrue(GameWorld.companion.sortie);
        // it walks to the level's first waypoint (250 px), runs its track there, waits in state 6
        // and takes the next waypoint of the chain
        BotUnit bot = GameWorld.companion;
        for (int i = 0; i < 60 && bot.state != 6; i++) {
            GameDriver.frames(1);
        }
        assertEquals(6, bot.state);
        assertTrue(Math.abs(bot.posX - (250 << 8)) <= 2048);
        assertNotNull(bot.track);
        assertEquals(Entity.registry[1], bot.waypoint);
    }

    @Test
    public void afterThePauseMenuTheSkipKeyEndsTheCutscene() throws Exception {
        GameDriver.start();
        LifecycleTest.toMainMenu(false);
        LifecycleTest.playLevel1();
        assertTrue(GameWorld.mainTrack.skippable);
        // the pause button at the top left, then Resume (the first row)
        GameDriver.tap(30, 70);
        assertTrue(GameDriver.until(12, 20));
        GameDriver.frames(10);
        GameDriver.tap(504, 50);
        assertTrue(GameDriver.until(17, 20));
        GameDriver.frames(3);
        GameDriver.tap(590, 337);
        assertTrue(GameWorld.mainTrack.skipping);
        assertNull(GameWorld.activeDialog);
        GameDriver.frames(5);
        assertEquals(TrackPlayer.findTrack(5), GameWorld.mainTrack.trackIndex);
    }

    @Test
    public void atAFreshLevelStartTheSkipKeyEndsTheCutscene() throws Exception {
        GameDriver.start();
        LifecycleTest.toMainMenu(false);
        LifecycleTest.playLevel1();
        GameDriver.tap(590, 337);
        assertTrue(GameWorld.mainTrack.skipping);
        GameDriver.frames(5);
        assertEquals(TrackPlayer.findTrack(5), GameWorld.mainTrack.trackIndex);
    }

    @Test
    public void restartFromThePauseMenuPutsTheHeroBackAtTheStart() throws Exception {
        freePlay();
        int startX = GameWorld.player.posX;
        walkRight(9, 300);
        GameDriver.tap(30, 70);
        assertTrue(GameDriver.until(12, 20));
        GameDriver.frames(10);
        // Restart level (the second row), then Yes
        GameDriver.tap(504, 103);
        GameDriver.frames(20);
        assertEquals(41, GameWorld.messageLabel);
        GameDriver.tap(163, 262);
        assertTrue(GameDriver.until(17, 40));
        GameDriver.frames(2);
        assertEquals(startX, GameWorld.player.posX);
        assertNotNull(GameWorld.mainTrack);
    }

    // Cheat mode on by the menu's touch pads (12345), level 1 (past its checkpoint after the
    // cutscene, then a walk to the right, if asked; then won by the second corner pad and on to
    // level 2, if asked), "lose level" by the third corner pad, and the retry by OK.
    private static void loseAndRetry(boolean pastCheckpoint, boolean nextLevel) throws Exception {
        GameDriver.start();
        LifecycleTest.toMainMenu(false);
        int[][] pads = {{230, 30}, {330, 30}, {610, 30}, {330, 330}, {610, 330}};
        for (int d = 1; d <= 5; d++) {
            GameDriver.tap(pads[d - 1][0], pads[d - 1][1]);
        }
        LifecycleTest.playLevel1();
        if (pastCheckpoint) {
            pastCutscene();
            walkRight(9, 300);
            assertTrue(GameWorld.player.posX >> 8 > 150);
        }
        if (nextLevel) {
            GameDriver.tap(90, 30);
            assertTrue(GameDriver.until(21, 200));
            GameDriver.frames(100);
            GameDriver.tap(45, 337);
            LifecycleTest.pastLevelIntro();
        }
        GameDriver.tap(150, 30);
        assertTrue(GameDriver.until(20, 40));
        GameDriver.frames(100);
        GameDriver.tap(45, 337);
        assertTrue(GameDriver.until(17, 60));
        assertEquals(1, GameWorld.levelResults[2]);
    }

    @Test
    public void aLevelLostBeforeItsCheckpointIsRetriedFromTheScript() throws Exception {
        loseAndRetry(false, false);
        assertNotNull(GameWorld.player);
        assertNotNull(GameWorld.mainTrack);
    }

    @Test
    public void aLevelLostAfterItsCheckpointIsRetriedFromThere() throws Exception {
        loseAndRetry(true, false);
        // the hero stands where the checkpoint saved him, and the cutscene before it stays done
        assertEquals(150, GameWorld.player.posX >> 8);
        assertNull(GameWorld.mainTrack);
        assertNotNull(GameWorld.findEntityById(10));
    }

    @Test
    public void theNextLevelLostBeforeItsCheckpointIsRetriedFromItsScript() throws Exception {
        loseAndRetry(true, true);
        assertEquals(1, GameWorld.currentLevel);
        assertNotNull(GameWorld.mainTrack);
    }

    @Test
    public void finishingTheLastLevelSetsAllStagesDoneAndEndsTheGame() throws Exception {
        GameDriver.start();
        // a save at level 11 (index 10 of levelOrder), difficulty 1
        byte[] save = new byte[10];
        save[0] = 1;
        save[2] = 1;
        MathUtil.writeShort(save, 5, (short) 10);
        MathUtil.writeShort(save, 7, (short) 10);
        MathUtil.saveRecord("MC2", save);
        LifecycleTest.toMainMenu(false);
        LifecycleTest.playLevel1();
        assertEquals(10, GameWorld.currentLevel);
        pastCutscene();
        // next to the guard, the release of the pad is a takedown
        walkRight(9, 560);
        assertTrue(GameDriver.until(21, 300));
        assertTrue(GameWorld.allStagesDone);
        assertEquals(1, MathUtil.loadRecord("MC2")[3]);
        GameDriver.frames(200);
        GameDriver.tap(40, 330);
        assertTrue(GameDriver.until(23, 60));
    }

    @Test
    public void slidingThroughThePadCentreBackIntoASectorWalksOn() throws Exception {
        freePlay();
        GameDriver.game.pointerPressed(212, 275);
        GameDriver.frames(3);
        GameDriver.game.pointerDragged(112, 275);
        GameDriver.frames(1);
        GameDriver.game.pointerDragged(212, 275);
        GameDriver.frames(1);
        int x = GameWorld.player.posX;
        GameDriver.frames(5);
        GameDriver.game.pointerReleased(212, 275);
        assertTrue(GameWorld.player.posX > x);
    }
}
