/*
 * Arms the hero directly through weaponMask, weaponIndex and ammo, then fires with DOWN or lets
 * enemies and tiles act. Shots are found by their state ranges in the shot arrays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WeaponTest
{
    /**
     * Sets the weapon's bit, selects it and sets its ammo; weapon 5 sets bit 32.
     */
    private static void arm(Game g, int weapon, int ammo)
    {
        g.player.weaponMask |= 1 << weapon;
        g.player.weaponIndex = (byte)weapon;
        g.player.ammo[weapon] = (short)ammo;
    }

    /**
     * First hero shot whose state lies in from..to inclusive, or null if no slot matches.
     */
    private static Shot heroShot(Game g, int from, int to)
    {
        for (int i = 0; i < g.heroShots.length; i++)
        {
            if (g.heroShots[i].state >= from && g.heroShots[i].state <= to)
            {
                return g.heroShots[i];
            }
        }
        return null;
    }

    @Test
    public void heldFireRepeatsTakesAmmoAndTheShotsDamageAnEnemy()
    {
        Game g = TestGame.level(1);
        Enemy e = g.actors[0];
        TestGame.put(g, 17, 16);
        arm(g, 1, 10);
        TestGame.press(g, Canvas.DOWN);
        TestGame.ticks(g, 9);
        TestGame.release(g, Canvas.DOWN);
        // Nine ticks with DOWN held must fire three times, leaving 10 - 3 = 7.
        assertEquals(10 - 3, g.player.ammo[1]);
        assertTrue(e.hp < 9);
        g.player.ammo[1] = 0;
        // Twenty ticks with no ammo let the earlier shots leave the 0..2 range. A null after the
        // new press then means no shot was fired.
        TestGame.ticks(g, 20);
        TestGame.press(g, Canvas.DOWN);
        g.tick();
        assertNull(heroShot(g, 0, 2));
    }

    @Test
    public void aFallingShotExplodesOnTheFloor()
    {
        Game g = TestGame.level(0);
        Game.actorCount = 0;
        TestGame.put(g, 3, 16);
        arm(g, 2, 5);
        TestGame.press(g, Canvas.DOWN);
        g.tick();
        assertNotNull(heroShot(g, 3, 5));
        for (int i = 0; i < 12 && heroShot(g, 3, 5) != null; i++)
        {
            g.tick();
        }
        Shot blast = heroShot(g, 21, 21);
        assertNotNull(blast);
        // The blast's bottom edge, its top plus heights[3], must reach 17 * 14 = 238, the value
        // for the row below the hero.
        assertTrue((blast.posY >> 8) + Shot.heights[3] >= 17 * 14);
    }

    @Test
    public void theRazorWingClearsTile13()
    {
        Game g = TestGame.level(0);
        Game.actorCount = 0;
        TestGame.put(g, 15, 16);
        arm(g, 5, 5);
        assertFalse(g.tileMap.isOpen(17, 16));
        TestGame.press(g, Canvas.DOWN);
        TestGame.ticks(g, 12);
        assertEquals(0, g.tileMap.tileAt(17, 16));
        assertTrue(g.tileMap.isOpen(17, 16));
    }

    @Test
    public void aPatrollingEnemyTurnsAndItsShotHurtsTheHero()
    {
        Game g = TestGame.level(1);
        Enemy e = g.actors[0];
        TestGame.put(g, 17, 16);
        // Ticks until the hero's hp leaves its starting 20, then expects the loss to equal the
        // attack damage of the enemy's variant.
        for (int i = 0; i < 80 && g.player.hp == 20; i++)
        {
            g.tick();
        }
        assertEquals(20 - Enemy.E_ATK_DAMAGE[e.variant], g.player.hp);
        assertEquals(9, g.player.state);
        assertTrue(g.player.invincibility > 0);
    }

    @Test
    public void anEnemyOfVariant8FiresALightningBall()
    {
        Game g = TestGame.level(1);
        g.actors[0].variant = 8;
        TestGame.put(g, 17, 16);
        boolean fired = false;
        for (int i = 0; i < 80 && !fired; i++)
        {
            g.tick();
            for (int s = 0; s < g.enemyShots.length; s++)
            {
                fired |= g.enemyShots[s].state == 18;
            }
        }
        assertTrue(fired);
    }

    @Test
    public void anItemTileGivesItsWeaponOnceAndTheWeaponKeyCycles()
    {
        Game g = TestGame.level(0);
        Game.actorCount = 0;
        TestGame.put(g, 11, 16);
        TestGame.press(g, Canvas.RIGHT);
        TestGame.ticks(g, 40);
        // << binds before |, so the mask must be 2 | 32 = 34: weapons 1 and 5.
        assertEquals(1 << 1 | 1 << 5, g.player.weaponMask);
        assertEquals(Hero.rewards[1], g.player.ammo[1]);
        assertEquals(0, g.tileMap.tileAt(12, 16));
        assertFalse(g.hasWeapon(0));
        TestGame.release(g, Canvas.RIGHT);
        TestGame.press(g, Canvas.LEFT);
        TestGame.ticks(g, 6);
        TestGame.release(g, Canvas.LEFT);
        // After walking back left over column 12, ammo must still equal rewards[1], so the item is
        // given only once.
        assertEquals(Hero.rewards[1], g.player.ammo[1]);
        assertEquals(0, g.player.weaponIndex);
        // Each press of KEY_NUM3 must move to the next weapon in the mask: 0 to 1 to 5, then back
        // to 1.
        TestGame.press(g, Canvas.KEY_NUM3);
        g.tick();
        assertEquals(1, g.player.weaponIndex);
        TestGame.press(g, Canvas.KEY_NUM3);
        g.tick();
        assertEquals(5, g.player.weaponIndex);
        TestGame.press(g, Canvas.KEY_NUM3);
        g.tick();
        assertEquals(1, g.player.weaponIndex);
    }
}
