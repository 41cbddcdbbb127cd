import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EntityTest {

    @Before
    public void clearWorld() {
        GameWorld.actorCount = 0;
        GameWorld.updateCount = 0;
        GameWorld.compactPending = false;
        GameWorld.gameSprites = null;
        GameWorld.activeRect = new int[] {-100000, -100000, 100000, 100000};
        Entity.damageTable = null;
    }

    // Little-endian shorts, as Animation.load reads them.
    private static Animation sheet(int[] values) {
        byte[] data = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            data[2 * i] = (byte) values[i];
            data[2 * i + 1] = (byte) (values[i] >> 8);
        }
        Animation sheet = new Animation();
        sheet.load(data, 0);
        return sheet;
    }

    @Test
    public void createPicksTheClassByKindAndAddsToTheActors() {
        Entity hero = Entity.create(0, new short[] {0, 1, 10, 20});
        Entity bot = Entity.create(8, new short[] {8, 2, 0, 0, 0, 5});
        Entity crate = Entity.create(19, new short[] {19, 3, 0, 0, 24});
        assertTrue(hero instanceof PlayerCharacter);
        assertTrue(bot instanceof BotUnit);
        assertEquals(Entity.class, crate.getClass());
        assertEquals(10 << 8, hero.posX);
        assertEquals(20 << 8, hero.posY);
        assertEquals(1, hero.id);
        assertEquals(5, bot.stats[1]);
        assertEquals(24, crate.stats[0]);
        assertEquals(3, GameWorld.actorCount);
        assertSame(crate, GameWorld.actors[2]);
    }

    @Test
    public void shotRecordGivesTypeStartSpeedAndHeight() {
        // GameWorld's shot record: type, -1, x, y, dx, dy (32 px long), speed, draw order, angle
        Entity shot = Entity.create(2, new short[] {1, -1, 100, 50, 0, 32, 10240, 21, 64});
        assertEquals(1, shot.stats[0]);
        assertEquals(82 << 8, shot.posY);
        assertEquals(0, shot.velX);
        assertEquals(10240, shot.velY);
        assertEquals(10240, shot.bodyHeight);
        assertEquals(21, shot.zOrder);
    }

    @Test
    public void heroShotHurtsWhatItCrossesAndEnemyShotDoesNot() {
        Entity.damageTable = new int[] {4, 7};
        // a kind-1 enemy at x 60 px with its own body box of 20 x 20 px and 10 health
        short[] enemyRecord = new short[17];
        enemyRecord[0] = 1;
        enemyRecord[2] = 60;
        enemyRecord[9] = -2560;
        enemyRecord[10] = -2560;
        enemyRecord[11] = 5120;
        enemyRecord[12] = 5120;
        enemyRecord[13] = 10;
        Entity enemy = Entity.create(1, enemyRecord);
        GameWorld.updateList[0] = enemy;
        GameWorld.updateCount = 1;
        Entity enemyShot = Entity.create(2, new short[] {1, -1, 0, 0, 32, 0, 10240, 21, 0});
        Entity heroShot = Entity.create(2, new short[] {0, -1, 0, 0, 32, 0, 10240, 21, 0});
        for (int i = 0; i < 2; i++) {
            enemyShot.update(false);
            heroShot.update(false);
        }
        assertEquals(6, enemy.stats[9]);
        assertTrue(Entity.isDead(heroShot));
        assertFalse(Entity.isDead(enemyShot));
    }

    @Test
    public void damageKillsAtZeroAndTheDeadLeaveWhenTheirAnimationEnds() {
        short[] record = new short[14];
        record[0] = 1;
        record[13] = 10;
        Entity enemy = Entity.create(1, record);
        enemy.applyHit(null, 4, 0, 0, 0, 0);
        assertEquals(6, enemy.stats[9]);
        assertFalse(Entity.isDead(enemy));
        enemy.takeDamage(null, 9, 0);
        assertEquals(0, enemy.stats[9]);
        assertTrue(enemy.dying);
        enemy.tick();
        assertEquals(-1, enemy.deathTimer);
        assertTrue((enemy.flags & 0x8000) != 0);
        assertFalse(enemy.isAwake());
        assertTrue(GameWorld.compactPending);
    }

    @Test
    public void companionMeterEmptiesWithoutDying() {
        Entity bot = Entity.create(8, new short[] {8, 2, 0, 0, 0, 0, 0, 0, 0, 3});
        bot.takeDamage(null, 5, 0);
        assertEquals(0, bot.stats[5]);
        assertFalse(Entity.isDead(bot));
    }

    @Test
    public void boxesFollowTheFrameAndMirrorWithTheFacing() {
        // frame 0: 20 x 40 with its top-left at (-5, -40); anim 0 shows it once, anim 1 twice
        GameWorld.gameSprites = new Animation[54];
        GameWorld.gameSprites[1] = sheet(new int[] {1, 20, 40, -5, -40,
            2, 1, 0, 0, 0, 100, 2, 0, 0, 0, 100, 0, 0, 0, 100, 0});
        Entity e = Entity.create(1, new short[] {1, 5, 100, 200});
        e.updateBox(3);
        assertEquals(95 << 8, e.bounds[0]);
        assertEquals(160 << 8, e.bounds[1]);
        assertEquals(115 << 8, e.bounds[2]);
        assertEquals(200 << 8, e.bounds[3]);
        e.updateBox(1);
        assertEquals(190 << 8, e.footRect[1]);
        e.updateBox(2);
        assertEquals(115 << 8, e.handRect[0]);
        assertEquals(180 << 8, e.handRect[1]);
        e.setFacingLeft(true);
        e.updateBox(3);
        assertEquals(85 << 8, e.bounds[0]);
        assertEquals(105 << 8, e.bounds[2]);
        e.updateBox(2);
        assertEquals(85 << 8, e.handRect[0]);
        // on the first of two frames there is no hand point
        e.setAnim(1, -1);
        e.updateBox(2);
        assertEquals(0, e.handRect[0] | e.handRect[1] | e.handRect[2] | e.handRect[3]);
    }

    @Test
    public void removeAtTakesTheEntityOutOfTheUpdateListAndTheWorld() {
        for (int i = 0; i < 3; i++) {
            GameWorld.updateList[i] = Entity.create(7, new short[] {7, -1, 0, 0});
        }
        Entity second = GameWorld.updateList[1];
        Entity third = GameWorld.updateList[2];
        GameWorld.updateCount = 3;
        Entity.removeAt(1);
        assertEquals(2, GameWorld.updateCount);
        assertSame(third, GameWorld.updateList[1]);
        assertTrue(Entity.isDead(second));
        assertTrue(GameWorld.compactPending);
    }
}
