/*
 * Drives a live Game one tick at a time through TestGame helpers to check combat and pickups: a
 * FIRE swing beside an enemy, contact damage, landing on an enemy and collecting items. Each test
 * places the hero, sets fields on the game or its actors directly, ticks, then reads state, hp,
 * kills and coin slots back. kills, totalKills and bonus are static on Game, so totalKills and
 * bonus are compared with values saved before the action.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemyTest
{
    @Test
    public void aMeleeKillCountsAndDropsCoins()
    {
        Game g = TestGame.level(1);
        Enemy e = g.actors[0];
        // One swing takes 3 hp (see the next test), so 3 hp is enough to make this swing kill.
        e.hp = 3;
        for (int i = 0; i < 6; i++)
        {
            // Emptying all six slots first means every slot that reads 0 afterwards came from this
            // kill.
            g.coinKind[i] = -1;
        }
        TestGame.put(g, 9, 16);
        // posX carries 8 fraction bits, so this puts the hero 11 px left of the enemy.
        g.player.posX = e.posX - (11 << 8);
        int total = Game.totalKills;
        TestGame.press(g, Canvas.FIRE);
        g.tick();
        assertEquals(5, e.state);
        assertEquals(1, Game.kills);
        assertEquals(total + 1, Game.totalKills);
        int coins = 0;
        for (int i = 0; i < 6; i++)
        {
            coins += g.coinKind[i] == 0 ? 1 : 0;
        }
        assertEquals(Enemy.E_WALK_ANIM[e.variant], coins);
    }

    @Test
    public void aMeleeHitKnocksBackWithoutKilling()
    {
        Game g = TestGame.level(1);
        Enemy e = g.actors[0];
        TestGame.put(g, 9, 16);
        g.player.posX = e.posX - (11 << 8);
        TestGame.press(g, Canvas.FIRE);
        g.tick();
        // From 9 hp one swing leaves 6 and state 4. Three ticks later the enemy has been pushed
        // right of homeX.
        assertEquals(9 - 3, e.hp);
        assertEquals(4, e.state);
        TestGame.ticks(g, 3);
        assertTrue(e.posX > e.homeX);
        assertEquals(0, Game.kills);
    }

    @Test
    public void anEnemyHitLowersLivesOnceWhileInvincible()
    {
        Game g = TestGame.level(0);
        // Setting type -1 takes actors 0 and 2 out of play, so only actor 1 can touch the hero.
        g.actors[0].type = -1;
        g.actors[2].type = -1;
        Enemy burner = g.actors[1];
        TestGame.put(g, 23, 16);
        g.player.posX = burner.posX + (13 << 8);
        g.tick();
        g.tick();
        // One hit costs 1 of 20 hp and starts invincibility.
        assertEquals(19, g.player.hp);
        assertTrue(g.player.invincibility > 0);
        // Even with cwTimer reset to 0, five more ticks leave hp at 19 while invincibility runs.
        burner.cwTimer = 0;
        TestGame.ticks(g, 5);
        assertEquals(19, g.player.hp);
        assertEquals(g.player.invincibility, g.player.frameCounter);
    }

    @Test
    public void fallingOntoAnEnemyBouncesOffIt()
    {
        Game g = TestGame.level(0);
        Enemy e = g.actors[0];
        TestGame.put(g, 20, 14);
        boolean bounced = false;
        // The test allows up to six ticks of falling from row 14, and stops once the enemy shows
        // state 4.
        for (int i = 0; i < 6 && !bounced; i++)
        {
            g.tick();
            bounced = e.state == 4;
        }
        assertTrue(bounced);
        assertEquals(0, g.player.verticalSpeed);
        assertTrue(g.player.getCellY() < e.getY());
        assertEquals(20, g.player.hp);
    }

    @Test
    public void pickupsGiveScoreLivesAndAmmoButAHeartWaitsBelowTwentyLives()
    {
        Game g = TestGame.level(1);
        TestGame.put(g, 5, 16);
        // Bit 2 alone is set in weaponMask, and ammo[2] is the value checked below.
        g.player.weaponMask = 1 << 2;
        int bonus = Game.bonus;
        TestGame.ticks(g, 30);
        // After 30 ticks at column 5, slot 0 holds kind 2 and slots 1 and 2 are empty.
        assertEquals(2, g.coinKind[0]);
        assertEquals(-1, g.coinKind[1]);
        assertEquals(-1, g.coinKind[2]);
        assertEquals(10, g.score);
        assertEquals(bonus + 10, Game.bonus);
        assertEquals(Hero.rates[2], g.player.ammo[2]);
        // A heart is taken only below 20 hp: at 12 hp it is collected, adds 4 and frees slot 0.
        g.player.hp = 12;
        TestGame.ticks(g, 10);
        assertEquals(-1, g.coinKind[0]);
        assertEquals(16, g.player.hp);
    }
}
