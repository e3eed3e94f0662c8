/*
 * Plays one sound at a time through the MIDP media API, keeping at most one open Player in
 * current. The constructor checks that audio works by opening resource 3 and closing it at once.
 * play() always closes the current player before it opens the next one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects and music through javax.microedition.media. Sound id n is the WAV resource
 * "/s" + n. Where no player can be made, enabled is false and player null.
 */
public class Sound
{
    public boolean enabled;

    /** This object once a player could be made, else null. */
    public Sound player;

    Player current;

    public Sound()
    {
        try
        {
            // Resource 3 is opened only as a test and closed at once, so no player stays open
            // after construction.
            open(3).close();
            enabled = true;
            player = this;
        }
        catch (Exception e)
        {
            // no audio here: the game runs silent
        }
    }

    private Player open(int id) throws Exception
    {
        // Any failure while opening, creating or realizing the player passes to the caller; both
        // the constructor and play() catch it.
        InputStream in = getClass().getResourceAsStream("/s" + id);
        Player p = Manager.createPlayer(in, "audio/x-wav");
        p.realize();
        return p;
    }

    /** Plays sound id loops times (-1: until stopped), in place of what played before. */
    public void play(int id, int loops)
    {
        // Closing the old player first means at most one is ever open. If the new one then fails,
        // nothing plays rather than the old sound.
        stop();
        try
        {
            current = open(id);
            current.setLoopCount(loops);
            current.start();
        }
        catch (Exception e)
        {
            current = null;
        }
    }

    public void stop()
    {
        if (current != null)
        {
            current.close();
            current = null;
        }
    }
}
