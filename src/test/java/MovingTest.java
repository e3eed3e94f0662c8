/*
 * Checks the hero's basic movement on level 0's known layout: the start position, walking into a
 * wall, a single jump, sliding down a slope and standing on a block. Most tests set actorCount to
 * 0 so no enemy interferes. Every position is read in pixels through getPixelX() and getCellY().
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MovingTest
{
    @Test
    public void startShowsLevelZeroWithTheHeroPlaced()
    {
        Game g = TestGame.level(0);
        assertEquals(0, g.level);
        assertEquals(3, Game.actorCount);
        // Column 0 is solid at row 5 on this level.
        assertFalse(g.tileMap.isOpen(0, 5));
        assertEquals(2 * 22 + 11, g.player.getPixelX());
        // The start is column 2's centre (55 px) at row 12 (168 px), and ten ticks later the hero
        // is still there.
        assertEquals(12 * 14, g.player.getCellY());
        TestGame.ticks(g, 10);
        assertEquals(12 * 14, g.player.getCellY());
        assertEquals(20, g.player.hp);
    }

    @Test
    public void aWallStopsAWalk()
    {
        Game g = TestGame.level(0);
        Game.actorCount = 0;
        TestGame.put(g, 3, 16);
        TestGame.press(g, Canvas.LEFT);
        TestGame.ticks(g, 15);
        assertEquals(1, g.player.state);
        // After 15 ticks holding LEFT the hero is stopped at x 27 yet still in state 1. Releasing
        // the key brings state 0 within 2 ticks.
        assertEquals(27, g.player.getPixelX());
        TestGame.release(g, Canvas.LEFT);
        TestGame.ticks(g, 2);
        assertEquals(0, g.player.state);
    }

    @Test
    public void oneJumpRisesAndLandsAndAHeldKeyDoesNotJumpAgain()
    {
        Game g = TestGame.level(0);
        Game.actorCount = 0;
        TestGame.put(g, 3, 16);
        TestGame.press(g, Canvas.UP);
        // 224 is row 16 times 14, the floor height; top keeps the highest point reached.
        int top = 224;
        for (int i = 0; i < 25; i++)
        {
            g.tick();
            top = Math.min(top, g.player.getCellY());
        }
        assertTrue(top < 224 - 20);
        assertEquals(224, g.player.getCellY());
        assertEquals(-1, g.player.jumpPhase);
        // While UP stays held, no second jump starts; only releasing it and pressing again does.
        TestGame.ticks(g, 5);
        assertEquals(224, g.player.getCellY());
        TestGame.release(g, Canvas.UP);
        TestGame.press(g, Canvas.UP);
        TestGame.ticks(g, 2);
        assertTrue(g.player.getCellY() < 224);
    }

    @Test
    public void aFallOntoTheSlopeSlidesDownIt()
    {
        Game g = TestGame.level(0);
        TestGame.put(g, 6, 9);
        boolean slid = false;
        for (int i = 0; i < 40; i++)
        {
            g.tick();
            slid |= g.player.state == 6;
        }
        assertTrue(slid);
        // State 6 marks the slide, which must end more than 30 px right of column 6's centre and
        // back on the floor at 224.
        assertTrue(g.player.getPixelX() > 6 * 22 + 11 + 30);
        assertEquals(224, g.player.getCellY());
    }

    @Test
    public void theHeroStandsOnABlock()
    {
        Game g = TestGame.level(0);
        Game.actorCount = 0;
        TestGame.put(g, 19, 14);
        TestGame.ticks(g, 20);
        // The hero rests one tile height (14 px) above blockY[0], with jumpPhase at -1 as after
        // the landing in the jump test.
        assertEquals(g.blockY[0] - 14, g.player.getCellY());
        assertEquals(-1, g.player.jumpPhase);
    }
}
