/*
 * Each test loads level 0 afresh, places the hero on a chosen tile and ticks the game. It then
 * checks hero fields and the Game statics locked and inputBlocked.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TileTest
{
    @Test
    public void tile8ThrowsTheHeroUpAndCostsOneLife()
    {
        Game g = TestGame.level(0);
        TestGame.put(g, 6, 16);
        g.tick();
        // The hero starts at 20 hp. One tick on column 6 takes one, and the second tick must not
        // take another.
        assertEquals(19, g.player.hp);
        assertTrue(g.player.verticalSpeed > 0);
        boolean effect = false;
        for (int i = 0; i < g.heroShots.length; i++)
        {
            effect |= g.heroShots[i].state == 30;
        }
        assertTrue(effect);
        g.tick();
        assertEquals(19, g.player.hp);
        // The hero's cell y must end below 224 = 16 * 14, the value for row 16, so the hero has
        // been thrown upward.
        assertTrue(g.player.getCellY() < 224);
    }

    @Test
    public void lockAndBlockTilesHoldTheKeys()
    {
        Game g = TestGame.level(0);
        Game.actorCount = 0;
        TestGame.put(g, 7, 16);
        TestGame.ticks(g, 2);
        assertTrue(Game.locked);
        TestGame.press(g, Canvas.LEFT);
        TestGame.ticks(g, 5);
        // 165 = 7 * 22 + 11, the centre of column 7: five ticks with LEFT held leave the hero in
        // place.
        assertEquals(7 * 22 + 11, g.player.getPixelX());
        TestGame.put(g, 10, 16);
        TestGame.ticks(g, 12);
        assertFalse(Game.locked);
        // LEFT is still held, so once the lock lifts the hero must have moved left of column 10's
        // centre, 231.
        assertTrue(g.player.getPixelX() < 10 * 22 + 11);
        TestGame.release(g, Canvas.LEFT);
        TestGame.put(g, 8, 16);
        g.holdingItem = true;
        g.tick();
        assertTrue(Game.inputBlocked);
        assertFalse(g.holdingItem);
        TestGame.press(g, Canvas.RIGHT);
        TestGame.ticks(g, 3);
        // Column 8's centre is 187; with input blocked, three ticks of RIGHT must not move the
        // hero.
        assertEquals(8 * 22 + 11, g.player.getPixelX());
    }

    @Test
    public void theHookPullsTheHeroStraightToA97Anchor()
    {
        Game g = TestGame.level(0);
        Game.actorCount = 0;
        TestGame.put(g, 20, 16);
        TestGame.press(g, Canvas.KEY_NUM1);
        g.tick();
        assertEquals(97, g.player.moveKind);
        assertTrue(Game.locked);
        for (int i = 0; i < 40 && g.player.pathState != -2; i++)
        {
            g.tick();
        }
        assertEquals(-2, g.player.pathState);
        assertFalse(Game.locked);
        // Column 22, row 13 gives the anchor centre (495, 189); the hero must end within 12 pixels
        // of each.
        assertTrue(Math.abs(g.player.getPixelX() - (22 * 22 + 11)) < 12);
        assertTrue(Math.abs(g.player.getCellY() - (13 * 14 + 7)) < 12);
    }

    @Test
    public void aHookFromABlockRisesFromTheBlockTop()
    {
        Game g = TestGame.level(0);
        Game.actorCount = 0;
        TestGame.put(g, 19, 14);
        TestGame.ticks(g, 20);
        // Twenty ticks let the hero settle on the block; it is then moved 4 pixels right of column
        // 19's centre, to 433.
        g.player.posX = 19 * 22 + 15 << 8;
        TestGame.press(g, Canvas.KEY_NUM1);
        g.tick();
        assertEquals(0, g.player.pathState);
        assertEquals(g.blockY[0] - 15, g.player.getCellY());
    }

    @Test
    public void aHookTo98RunsItsPathToTheEnd()
    {
        Game g = TestGame.level(0);
        TestGame.press(g, Canvas.KEY_NUM1);
        boolean[] seen = new boolean[6];
        // Stops once the path has ended after reaching state 5, or after 120 ticks.
        for (int i = 0; i < 120 && !(g.player.pathState == -2 && seen[5]); i++)
        {
            g.tick();
            if (g.player.pathState >= 0)
            {
                seen[g.player.pathState] = true;
            }
        }
        assertTrue(seen[0] && seen[2] && seen[3] && seen[5]);
        assertEquals(-2, g.player.pathState);
        assertFalse(Game.locked);
    }

    @Test
    public void aCheckpointStoresTheRespawnPlace()
    {
        Game g = TestGame.level(0);
        g.currentMarker = 7;
        TestGame.put(g, 11, 16);
        g.tick();
        assertEquals(11, g.respawnColumn);
        assertEquals(16, g.respawnRow);
        // Column 11 and row 16 must give scroll -220 and -154, ten columns and eleven rows in
        // pixels.
        assertEquals(-22 * 10, g.respawnScrollX);
        assertEquals(-14 * 11, g.respawnScrollY);
        assertEquals(7, g.respawnMarker);
    }
}
