/*
 * Both tests step the shared Game through TestGame and compare Game.sound.current before and after
 * a tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

/** The game's sounds play into the stand-in sound card of stubs/. */
public class SoundTest
{
    @Test
    public void aMeleeKillStartsANewPlayerInPlaceOfTheMusic() throws InterruptedException
    {
        Game g = TestGame.level(1);
        assertTrue(Game.sound.enabled);
        g.setMusic(9);
        Player music = Game.sound.current;
        Enemy e = g.actors[0];
        e.hp = 3;
        TestGame.put(g, 9, 16);
        // posX carries 8 fraction bits, so 11 << 8 = 2816 puts the hero 11 pixels left of the
        // enemy before FIRE.
        g.player.posX = e.posX - (11 << 8);
        TestGame.press(g, Canvas.FIRE);
        g.tick();
        assertEquals(5, e.state);
        Player kill = Game.sound.current;
        assertNotNull(kill);
        assertNotSame(music, kill);
        // Gives the kill player 50 ms of running so its media time can rise above zero.
        Thread.sleep(50);
        assertTrue(kill.getMediaTime() > 0);
    }

    @Test
    public void anItemStartsMusicOnLevels3And10Only()
    {
        int[] levels = {1, 3, 10};
        for (int i = 0; i < levels.length; i++)
        {
            Game g = TestGame.level(levels[i]);
            Game.actorCount = 0;
            g.setMusic(-1);
            // Level 10 uses row 11 instead of 16; a Player is expected afterwards on levels 3 and
            // 10 but none on level 1.
            TestGame.put(g, 10, levels[i] == 10 ? 11 : 16);
            g.tick();
            assertEquals(levels[i] != 1, Game.sound.current != null);
        }
    }
}
