/*
 * Ties the MIDlet lifecycle to one Game canvas: startApp builds it once, shows it and starts its
 * loop, while pauseApp and destroyApp stop the loop and keep the game for a resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: creates the Game canvas, shows it and runs its loop while the MIDlet runs. */
public class GameMIDlet extends MIDlet
{
    private Game game;

    protected void startApp()
    {
        if (game == null)
        {
            game = new Game();
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp()
    {
        game.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        game.stop();
    }
}
