import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import org.junit.Test;

/*
 * The hero's health: a carried kind-6 object halves a hit, and a hit that empties health puts the
 * hero in the death state 19, which no later state change leaves.
 */
public class PlayerCharacterTest {

    @Test
    public void carriedShieldHalvesHitsAndEmptyHealthKillsForGood() {
        GameWorld.cheatGolden = false;
        // no hit splash (it needs a loaded level)
        GameWorld.bloodEnabled = false;
        PlayerCharacter hero = new PlayerCharacter();
        GameWorld.player = hero;
        hero.stats = new int[40];
        hero.stats[1] = 100;
        hero.stats[2] = 100;
        hero.state = 1;
        Entity shield = new Entity();
        shield.kind = 6;
        hero.carried = shield;
        Entity enemy = new Entity();
        enemy.kind = 1;
        hero.takeDamage(enemy, 40, 0);
        assertEquals(80, hero.stats[2]);
        hero.carried = null;
        hero.takeDamage(enemy, 80, 0);
        assertEquals(0, hero.stats[2]);
        assertEquals(19, hero.state);
        hero.setActionState(1);
        assertEquals(19, hero.state);
    }

    // The hero in state 1 facing right, with kind-12 targets this many pixels to his right.
    private static PlayerCharacter heroBefore(int... dx) {
        PlayerCharacter hero = new PlayerCharacter();
        GameWorld.player = hero;
        hero.stats = new int[40];
        hero.state = 1;
        GameWorld.updateList = new Entity[450];
        GameWorld.updateCount = dx.length;
        for (int i = 0; i < dx.length; i++) {
            Entity e = new Entity();
            e.kind = 12;
            e.id = i + 1;
            e.posX = dx[i] << 8;
            GameWorld.updateList[i] = e;
        }
        return hero;
    }

    private static void updateTargets(PlayerCharacter hero) throws Exception {
        Method m = PlayerCharacter.class.getDeclaredMethod("updateTargets");
        m.setAccessible(true);
        m.invoke(hero);
    }

    @Test
    public void nineTargetsInRangeListEightAndTheNearestIsTaken() throws Exception {
        PlayerCharacter hero = heroBefore(90, 80, 70, 60, 50, 40, 30, 20, 10);
        updateTargets(hero);
        assertEquals(8, PlayerCharacter.targetCount);
        assertSame(GameWorld.updateList[7], hero.target);
    }

    @Test
    public void theNearestTargetIsTakenPastAFartherOneAndTheCycleWrapsToIt() throws Exception {
        PlayerCharacter hero = heroBefore(50, 100, 30);
        updateTargets(hero);
        assertSame(GameWorld.updateList[2], hero.target);
        // the cycle key with no target farther out than the one held
        hero.target = GameWorld.updateList[1];
        GameWorld.keysDown = 524288;
        updateTargets(hero);
        GameWorld.keysDown = 0;
        assertSame(GameWorld.updateList[2], hero.target);
    }
}
