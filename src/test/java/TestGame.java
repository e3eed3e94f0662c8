/*
 * Every test shares one emulated MIDlet, which level() starts on its first call. Each later call
 * clears held keys and hero fields before loading the level.
 */
import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless once, pauses its loop, and lets tests step the shown Game. */
public class TestGame
{
    private static Game game;

    /** The shown Game with level n loaded afresh and a new hero at its start. */
    public static Game level(int n)
    {
        if (game == null)
        {
            // Set before the emulator starts, since AWT reads the headless flag when its toolkit
            // first loads.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            // Polls every 50 ms, at most 200 times (about 10 s), until the display shows a current
            // Displayable.
            for (int i = 0; i < 200 && game == null; i++)
            {
                sleep();
                if (MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null)
                {
                    game = (Game)MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
                }
            }
            MIDletBridge.getMIDletAccess().pauseApp();
        }
        // Releasing every key the tests use keeps a key held by an earlier test from acting in
        // this one.
        int[] keys = {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE, Canvas.KEY_NUM1, Canvas.KEY_NUM3};
        for (int i = 0; i < keys.length; i++)
        {
            release(game, keys[i]);
        }
        game.player = new Hero(game);
        game.score = 0;
        Game.kills = 0;
        game.loadLevel(n, true);
        return game;
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
        }
    }

    /** Puts the hero standing in (column, row), facing right. */
    public static void put(Game g, int column, int row)
    {
        // + binds before <<, so column 6 gives (6 * 22 + 11) << 8 = 143 << 8 = 36608, the column's
        // pixel centre with 8 fraction bits.
        g.player.posX = column * 22 + 11 << 8;
        g.player.tileRow = (byte)row;
        g.player.subY = 0;
        g.player.facingRight = true;
    }

    public static void ticks(Game g, int n)
    {
        for (int i = 0; i < n; i++)
        {
            g.tick();
        }
    }

    /** Presses the key of a game action (Canvas.LEFT, UP, ...) or a key code. */
    public static void press(Game g, int key)
    {
        // Values 0 to 20 go through getKeyCode as game actions (Canvas.FIRE is 8). Others, such as
        // KEY_NUM1 (49), are passed on as key codes.
        g.keyPressed(key < 0 || key > 20 ? key : g.getKeyCode(key));
    }

    public static void release(Game g, int key)
    {
        g.keyReleased(key < 0 || key > 20 ? key : g.getKeyCode(key));
    }
}
