/*
 * Three JUnit tests drive BotUnit through its sortie, its move to the hero's side and its choice
 * of chase target. Each test sets the static fields of Entity, GameWorld and PlayerCharacter it
 * needs before calling into the bot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/*
 * The companion's sortie: it takes the nearest free waypoint of kind 2 from the registry, and on
 * reaching it runs the waypoint's script and moves on to the next waypoint of the chain.
 */
public class BotUnitTest {

    /**
     * The registry and waypoint count are static and shared by every test, so they are emptied
     * after each one.
     */
    @After
    public void clearRegistry() {
        java.util.Arrays.fill(Entity.registry, null);
        Entity.waypointCount = 0;
    }

    private static Point waypoint(int kind, int x, int y, int scriptId, int nextId) {
        // Pixel coordinates are shifted left by 8, the same scale the tests use for the bot's posX
        // and posY.
        Point p = new Point(x << 8, y << 8);
        p.kind = kind;
        p.scriptId = scriptId;
        p.nextId = nextId;
        return p;
    }

    @Test
    public void sortieRunsTheNearestFreeWaypointsScriptAndChainsToTheNext() {
        Entity.registry[0] = waypoint(2, 300, 100, 0, -1);
        Entity.registry[1] = waypoint(3, 100, 100, 9, -1);
        Entity.registry[2] = waypoint(2, 100, 100, 9, -1);
        Entity.registry[2].ownerId = 5;
        Entity.registry[3] = waypoint(2, 105, 100, 7, 0);
        // entries after the first gap are never looked at
        Entity.registry[5] = waypoint(2, 100, 100, 9, -1);
        Entity.waypointCount = 6;
        // track id 7: one object layer with an empty record at frame 10
        GameWorld.trackIds = new short[] {7};
        GameWorld.trackData = new byte[][][] {{{2, 0, 1, 0, 1, 0, 10, 0, 0, 6, 0}}};
        GameWorld.mainTrack = null;
        GameWorld.shotCount = 0;
        GameWorld.player = new PlayerCharacter();
        BotUnit bot = new BotUnit();
        bot.stats = new int[40];
        bot.stats[5] = 1;
        bot.stats[14] = 10;
        bot.posX = 100 << 8;
        bot.posY = 100 << 8;
        bot.sprite = new Sprite(new Animation(), 0, 0);
        bot.awaitingOrder = true;
        bot.sortie = true;
        bot.tick();
        assertTrue(bot.track.isRunning());
        // Entry 1 is kind 3 and entry 2 is owned, so entry 3 at (105,100) is the nearest free kind
        // 2 waypoint. Its script 7 starts the track, and its nextId 0 makes entry 0 the bot's next
        // waypoint.
        assertSame(Entity.registry[0], bot.waypoint);
    }

    /**
     * getDeclaredMethod finds only a no-argument method declared in BotUnit itself, and
     * setAccessible lets the test invoke it whatever its access.
     */
    private static void call(BotUnit bot, String name) throws Exception {
        Method m = BotUnit.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(bot);
    }

    @Test
    public void aFarBotSnapsToTheHerosSideAndStaysOnItsOwnSideVertically() throws Exception {
        GameWorld.player = new PlayerCharacter();
        GameWorld.player.posX = 600 << 8;
        GameWorld.player.posY = 300 << 8;
        // a view that the bot is not in
        int[] view = GameWorld.viewRect;
        GameWorld.viewRect = new int[] {1000 << 8, 1000 << 8, 1640 << 8, 1360 << 8};
        BotUnit bot = new BotUnit();
        bot.posX = 100 << 8;
        bot.posY = 100 << 8;
        call(bot, "approachPlayer");
        // The shared view is restored before the asserts, so a failing assert cannot leave the
        // test's view in place.
        GameWorld.viewRect = view;
        // The bot ends 670 units left of the hero and 15360 (60 << 8) above it, keeping the side
        // it started on.
        assertEquals((600 << 8) - 670, bot.posX);
        assertEquals((300 << 8) - 15360, bot.posY);
    }

    @Test
    public void aLivingChaseTargetIsKeptWhileTheHeroListsSeveralButHoldsNone() throws Exception {
        GameWorld.player = new PlayerCharacter();
        PlayerCharacter.targetCount = 2;
        BotUnit bot = new BotUnit();
        Entity enemy = new Entity();
        bot.chaseTarget = enemy;
        call(bot, "findNearestTarget");
        // The count is reset before the assert so that a failure does not leak into other tests.
        PlayerCharacter.targetCount = 0;
        assertSame(enemy, bot.chaseTarget);
    }
}
