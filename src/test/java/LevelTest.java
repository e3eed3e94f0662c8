/*
 * Checks level flow on live Game instances: dying and respawning at a checkpoint with the level
 * rebuilt, the pit exit that waits for every enemy, and tile rules on levels 10 and 12. Tests
 * remove actors by setting type -1 and change tiles through tileMap.setTile(). Each wait for a
 * state or level change is a bounded loop, so a broken game fails the test instead of hanging it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest
{
    @Test
    public void deathBringsTheHeroBackAtTheCheckpointInTheRestoredLevel()
    {
        Game g = TestGame.level(0);
        // One tick at column 11 is what makes column 11 the respawn point checked at the end.
        TestGame.put(g, 11, 16);
        g.tick();
        // Both changes come after that tick, and the final asserts expect them undone: actor 0
        // back to type 0 and tile (17, 16) back to 13.
        g.actors[0].type = -1;
        g.tileMap.setTile(17, 16, 0);
        TestGame.put(g, 15, 16);
        g.player.hp = 0;
        int deaths = Game.deathCount;
        g.tick();
        // The hero enters state 10 on the tick hp reaches 0; the loop then waits up to 40 ticks
        // for state 0.
        assertEquals(10, g.player.state);
        for (int i = 0; i < 40 && g.player.state != 0; i++)
        {
            g.tick();
        }
        assertEquals(deaths + 1, Game.deathCount);
        assertEquals(20, g.player.hp);
        assertEquals(11 * 22 + 11, g.player.getPixelX());
        assertEquals(16 * 14, g.player.getCellY());
        assertEquals(0, g.level);
        assertEquals(0, g.actors[0].type);
        assertEquals(13, g.tileMap.tileAt(17, 16));
    }

    @Test
    public void thePitEndsTheLevelOnlyOnceItsEnemiesAreDead()
    {
        Game g = TestGame.level(0);
        TestGame.put(g, 25, 16);
        // With actor 0 still alive on 1 hp, the hero falls to row 17 but finishReady stays false.
        g.actors[0].hp = 1;
        g.actors[1].type = -1;
        TestGame.ticks(g, 20);
        assertEquals(17 * 14, g.player.getCellY());
        assertEquals(0, g.level);
        assertFalse(g.finishReady);
        // Actor 0 is removed by type -1 rather than killed, and totalKills must stay unchanged
        // through the exit.
        g.actors[0].type = -1;
        int total = Game.totalKills;
        for (int i = 0; i < 40 && g.level == 0; i++)
        {
            g.tick();
        }
        assertEquals(1, g.level);
        assertEquals(2 * 22 + 11, g.player.getPixelX());
        assertEquals(total, Game.totalKills);
        // The pit advances every level from 1 to 12, and the % 13 check expects level 12 to go
        // back to 0.
        for (int n = 1; n <= 12; n++)
        {
            for (int i = 0; i < Game.actorCount; i++)
            {
                g.actors[i].type = -1;
            }
            TestGame.put(g, 25, 16);
            for (int i = 0; i < 40 && g.level == n; i++)
            {
                g.tick();
            }
            assertEquals((n + 1) % 13, g.level);
        }
    }

    @Test
    public void onLevel12TheSwingBreaksTile13()
    {
        Game g = TestGame.level(0);
        TestGame.put(g, 16, 16);
        // 368 << 8 is pixel 368, 16 px into column 16, beside column 17.
        g.player.posX = 368 << 8;
        TestGame.press(g, Canvas.FIRE);
        g.tick();
        assertEquals(13, g.tileMap.tileAt(17, 16));
        g = TestGame.level(12);
        // With actorCount at 0 the swing can only reach the tile.
        Game.actorCount = 0;
        TestGame.put(g, 16, 16);
        g.player.posX = 368 << 8;
        TestGame.press(g, Canvas.FIRE);
        g.tick();
        assertEquals(0, g.tileMap.tileAt(17, 16));
        assertTrue(g.tileMap.isOpen(17, 16));
    }

    @Test
    public void onLevel10TheLockTileAtColumn17DoesNotHoldTheKeys()
    {
        Game g = TestGame.level(10);
        Game.actorCount = 0;
        TestGame.put(g, 16, 11);
        TestGame.press(g, Canvas.RIGHT);
        for (int i = 0; i < 10 && g.player.getTileX() < 18; i++)
        {
            g.tick();
            // locked must stay false on every tick of the walk across column 17.
            assertFalse(Game.locked);
        }
        assertEquals(18, g.player.getTileX());
    }
}
