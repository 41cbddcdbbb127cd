import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * The cheats: the touch pads on the menus (digits 1-5 at the top and bottom edges) and the
 * corners in a level, the keypad cheat menu ('#' then 1, 3, 7, 9) and the main menu's secret
 * codes. Hardware keys count once the touch cheat 13333 has turned number keys on.
 */
@RunWith(GameDriver.Fresh.class)
public class CheatTest {
    private static final int[][] PADS = {{230, 30}, {330, 30}, {610, 30}, {330, 330}, {610, 330}};

    private static void pads(int... digits) throws Exception {
        for (int d : digits) {
            GameDriver.tap(PADS[d - 1][0], PADS[d - 1][1]);
        }
    }

    // Starts the game and turns the number keys on from the main menu
    private static void numberKeysOnTheMenu() throws Exception {
        GameDriver.start();
        LifecycleTest.toMainMenu(false);
        pads(1, 2, 3, 4, 5);
        pads(1, 3, 3, 3, 3);
    }

    private static void keys(char... codes) throws Exception {
        for (char c : codes) {
            GameDriver.key(c);
        }
    }

    private static void allUnlocked() {
        assertTrue(GameWorld.allStagesDone);
        for (boolean unlocked : GameWorld.unlockedFlags) {
            assertTrue(unlocked);
        }
    }

    @Test
    public void touchPadsUnlockAllOnTheMenuAndACornerWinsTheLevel() throws Exception {
        GameDriver.start();
        LifecycleTest.toMainMenu(false);
        pads(1, 2, 3, 4, 5);
        assertEquals("open cheat", GameWorld.cheatMessage);
        pads(1, 5, 5, 5, 5);
        assertEquals("unlock all levels", GameWorld.cheatMessage);
        allUnlocked();
        LifecycleTest.playLevel1();
        GameDriver.tap(90, 30);
        assertTrue(GameDriver.until(19, 40));
    }

    @Test
    public void touchGodModeInALevelKeepsHitsOffUntilTurnedOff() throws Exception {
        GameDriver.start();
        LifecycleTest.toMainMenu(false);
        pads(1, 2, 3, 4, 5);
        LifecycleTest.playLevel1();
        LevelPlayTest.tapThroughCutscene();
        GameDriver.tap(30, 30);
        assertEquals("god mode", GameWorld.cheatMessage);
        int health = GameWorld.player.stats[2];
        Entity guard = new Entity();
        GameWorld.player.takeDamage(guard, 10, 0);
        assertEquals(health, GameWorld.player.stats[2]);
        GameDriver.tap(30, 30);
        GameWorld.player.takeDamage(guard, 10, 0);
        assertEquals(health - 10, GameWorld.player.stats[2]);
    }

    @Test
    public void poundOneThreeSevenNineOpensTheCheatMenuAndSevenPoundUnlocksAll() throws Exception {
        numberKeysOnTheMenu();
        keys('#', '1', '3', '7', '9');
        assertTrue(GameWorld.cheatMenuOpen);
        assertEquals("Open Cheat", GameWorld.cheatMessage);
        keys('7', '#');
        assertEquals("unlock level", GameWorld.cheatMessage);
        allUnlocked();
    }

    @Test
    public void mainMenuCodeShowsItsMessage() throws Exception {
        numberKeysOnTheMenu();
        keys('2', '8', '7', '8', '3', '3');
        GameDriver.frames(20);
        assertTrue(GameWorld.messageOpen);
        assertEquals(MathUtil.getString(102), GameWorld.currentText);
    }

    @Test
    public void withNumberKeysOnTheHeroStopsWhenThePadIsLetGo() throws Exception {
        numberKeysOnTheMenu();
        assertTrue(TouchInputHandler.numberKeysEnabled);
        LifecycleTest.playLevel1();
        LevelPlayTest.tapThroughCutscene();
        int startX = GameWorld.player.posX;
        GameDriver.game.pointerPressed(212, 275);
        GameDriver.frames(10);
        GameDriver.game.pointerReleased(212, 275);
        GameDriver.frames(5);
        int stopX = GameWorld.player.posX;
        assertTrue(stopX > startX);
        GameDriver.frames(20);
        assertEquals(stopX, GameWorld.player.posX);
    }
}
