/*
 * Java Sound asks the provider for getMixerInfo and getMixer. Each getLine on the single proxy
 * mixer makes a new proxy Clip, whose ClipHandler keeps its run under its own lock; one shared
 * daemon Timer ends runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for a sound card, which these machines lack; it is not part of the game. A Java Sound
 * mixer provider, registered in META-INF/services, with one mixer whose Clip lines take PCM in the
 * format asked for. A clip reads the stream's frames when it opens and runs through them at the
 * format's frame rate on a timer, honouring the loop count; nothing is heard. The START and STOP
 * line events go to the listeners. Only the members that AudioSystem and MicroEmulator's
 * SampledAudioPlayer call have behaviour; the others throw UnsupportedOperationException.
 */
public class SoundCardStandIn extends MixerProvider
{
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "none", "a timer, nothing is heard", "1") {};
    private static final Timer TIMER = new Timer("stand-in sound card", true);

    private final Mixer mixer = (Mixer)proxy(Mixer.class, new MixerHandler());

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        if (info != null && info != INFO)
        {
            throw new IllegalArgumentException(info.toString());
        }
        return mixer;
    }

    private static Object proxy(Class type, InvocationHandler handler)
    {
        return Proxy.newProxyInstance(SoundCardStandIn.class.getClassLoader(), new Class[] {type}, handler);
    }

    /** Answers the members of Object for a proxy: identity, hash and name. */
    private static Object objectMethod(Object proxy, Method method, Object[] args, String name)
    {
        if (method.getName().equals("equals"))
        {
            return proxy == args[0];
        }
        if (method.getName().equals("hashCode"))
        {
            return System.identityHashCode(proxy);
        }
        return name;
    }

    /** A Clip, or a line type it is, that takes PCM in each of the formats asked for. */
    private static boolean supports(Line.Info info)
    {
        if (!info.getLineClass().isAssignableFrom(Clip.class))
        {
            return false;
        }
        if (info instanceof DataLine.Info)
        {
            AudioFormat[] formats = ((DataLine.Info)info).getFormats();
            for (int i = 0; i < formats.length; i++)
            {
                AudioFormat.Encoding e = formats[i].getEncoding();
                if (!e.equals(AudioFormat.Encoding.PCM_SIGNED) && !e.equals(AudioFormat.Encoding.PCM_UNSIGNED))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private static class MixerHandler implements InvocationHandler
    {
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class)
            {
                return objectMethod(proxy, method, args, INFO.getName());
            }
            if (name.equals("isLineSupported"))
            {
                return supports((Line.Info)args[0]);
            }
            if (name.equals("getMaxLines"))
            {
                return supports((Line.Info)args[0]) ? AudioSystem.NOT_SPECIFIED : 0;
            }
            if (name.equals("getLine"))
            {
                if (!supports((Line.Info)args[0]))
                {
                    throw new IllegalArgumentException(args[0].toString());
                }
                ClipHandler clip = new ClipHandler();
                clip.self = (Clip)proxy(Clip.class, clip);
                return clip.self;
            }
            throw new UnsupportedOperationException(name);
        }
    }

    /**
     * One clip. A run starts at frame startFrame at time startNanos and ends, when the timer stops
     * it, after the rest of the frames and the passes that the loop count asks for.
     */
    private static class ClipHandler implements InvocationHandler
    {
        Clip self;
        private final List listeners = new ArrayList();
        private boolean open;
        private float frameRate;
        private long frames;
        private boolean running;
        private long startFrame;
        private long startNanos;
        private TimerTask end;

        public Object invoke(Object proxy, Method method, Object[] args) throws IOException
        {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class)
            {
                return objectMethod(proxy, method, args, "stand-in clip");
            }
            if (name.equals("open") && args != null && args.length == 1)
            {
                // Unlike a real Line, whose open sends an OPEN event to the listeners, this open
                // sends none.
                open((AudioInputStream)args[0]);
            }
            else if (name.equals("addLineListener"))
            {
                synchronized (this)
                {
                    listeners.add(args[0]);
                }
            }
            else if (name.equals("start"))
            {
                run(0, false);
            }
            else if (name.equals("loop"))
            {
                run(((Integer)args[0]).intValue(), true);
            }
            else if (name.equals("stop") || name.equals("flush"))
            {
                // Here flush ends the run and sends STOP just like stop, whereas a real DataLine's
                // flush only discards queued data and leaves the line running.
                halt();
            }
            else if (name.equals("close"))
            {
                // A real Line's close sends a CLOSE event; this one sends only the STOP of a
                // running clip.
                halt();
                synchronized (this)
                {
                    open = false;
                }
            }
            else if (name.equals("getMicrosecondPosition"))
            {
                synchronized (this)
                {
                    return Long.valueOf(frameRate > 0 ? (long)(position() * 1000000L / frameRate) : 0);
                }
            }
            else
            {
                throw new UnsupportedOperationException(name);
            }
            return null;
        }

        /** Reads every frame of the stream; the run will go through that many frames. */
        private void open(AudioInputStream in) throws IOException
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            {
                data.write(buffer, 0, n);
            }
            synchronized (this)
            {
                AudioFormat format = in.getFormat();
                frameRate = format.getFrameRate();
                frames = data.size() / Math.max(1, format.getFrameSize());
                startFrame = 0;
                open = true;
            }
        }

        /** The frame the run is at now, within the clip. */
        private long position()
        {
            if (!running)
            {
                return startFrame;
            }
            long at = startFrame + (long)((System.nanoTime() - startNanos) * (double)frameRate / 1e9);
            return at < frames ? at : frames == 0 ? 0 : (at - frames) % frames;
        }

        /**
         * Runs from the current frame to the end, then loops more passes of the whole clip (-1:
         * until stopped). start() leaves a running clip as it is; loop() gives it the new count.
         */
        private void run(int loops, boolean evenIfRunning)
        {
            boolean started;
            synchronized (this)
            {
                if (!open || running && !evenIfRunning)
                {
                    return;
                }
                started = !running;
                startFrame = position();
                startNanos = System.nanoTime();
                running = true;
                if (end != null)
                {
                    end.cancel();
                    end = null;
                }
                if (loops != Clip.LOOP_CONTINUOUSLY)
                {
                    end = new TimerTask()
                    {
                        public void run()
                        {
                            finish(this);
                        }
                    };
                    long rest = frames - startFrame + loops * frames;
                    TIMER.schedule(end, frameRate > 0 ? (long)(rest * 1000 / frameRate) : 0);
                }
            }
            if (started)
            {
                send(LineEvent.Type.START);
            }
        }

        /** The timer reached the end of the run. */
        private void finish(TimerTask task)
        {
            synchronized (this)
            {
                if (end != task)
                {
                    return;
                }
                startFrame = frames;
                running = false;
                end = null;
            }
            send(LineEvent.Type.STOP);
        }

        /** Ends the run where it is; a running clip tells its listeners it stopped. */
        private void halt()
        {
            synchronized (this)
            {
                if (!running)
                {
                    return;
                }
                startFrame = position();
                running = false;
                if (end != null)
                {
                    end.cancel();
                    end = null;
                }
            }
            send(LineEvent.Type.STOP);
        }

        /** Sends the event to each listener, outside the lock: a listener may close the clip. */
        private void send(LineEvent.Type type)
        {
            Object[] each;
            long at;
            synchronized (this)
            {
                each = listeners.toArray();
                at = position();
            }
            for (int i = 0; i < each.length; i++)
            {
                ((LineListener)each[i]).update(new LineEvent(self, type, at));
            }
        }
    }
}
