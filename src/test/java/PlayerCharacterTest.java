import static org.junit.Assert.assertEquals;

import org.junit.Test;

/*
 * The hero's health: a carried kind-6 object halves a hit, and a hit that empties health puts the
 * hero in the death state 19, which no later state change leaves.
 */
public class PlayerCharacterTest {

    @Test
    public void carriedShieldHalvesHitsAndEmptyHealthKillsForGood() {
        GameWorld.cheatFreeUnits = false;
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
}
