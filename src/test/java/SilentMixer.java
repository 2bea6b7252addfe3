import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent audio device for the test JVM, which has none: with it MicroEmulator's players can open
 * their clips (without it Manager.createPlayer throws for want of a line). It is there only while
 * a test has turned it on, and it records what is done with each clip. A clip plays until it is
 * stopped or a test ends it ({@link #end}); only the end is told to the clip's listeners, since
 * MicroEmulator's player closes itself on any STOP event, which a phone's player does not do when
 * it is stopped.
 */
public class SilentMixer extends MixerProvider {
    public static volatile boolean on;

    private static final Mixer.Info INFO = new Mixer.Info("silent", "test", "silent test line", "1") {
    };

    /** What was done with one clip: "open", "start", "stop", "close" in order. */
    public static final class Recorder {
        public final List<String> calls = new Vector<>();
        final List<LineListener> listeners = new Vector<>();
        public volatile boolean open, running;
        Clip clip;
    }

    private static final List<Recorder> clips = new Vector<>();

    private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(),
            new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return ((Line.Info) args[0]).getLineClass() == Clip.class;
                case "getLine":
                    return newClip();
                case "getMaxLines":
                    return -1;
                case "getSourceLineInfo":
                case "getTargetLineInfo":
                    return new Line.Info[0];
                case "getSourceLines":
                case "getTargetLines":
                    return new Line[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return zero(method.getReturnType());
                }
            });

    private static Clip newClip() {
        Recorder r = new Recorder();
        r.clip = (Clip) Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {Clip.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "open":
                        r.open = true;
                        r.calls.add("open");
                        return null;
                    case "start":
                        if (r.open) {
                            r.running = true;
                            r.calls.add("start");
                        }
                        return null;
                    case "stop":
                        if (r.running) {
                            r.running = false;
                            r.calls.add("stop");
                        }
                        return null;
                    case "close":
                        if (r.open) {
                            r.open = r.running = false;
                            r.calls.add("close");
                        }
                        return null;
                    case "addLineListener":
                        if (!r.listeners.contains(args[0])) {
                            r.listeners.add((LineListener) args[0]);
                        }
                        return null;
                    case "isOpen":
                        return r.open;
                    case "isRunning":
                    case "isActive":
                        return r.running;
                    case "getLineInfo":
                        return new Line.Info(Clip.class);
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        return zero(method.getReturnType());
                    }
                });
        clips.add(r);
        return r.clip;
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return null;
    }

    private static void fire(Recorder r, LineEvent.Type type) {
        for (LineListener l : new ArrayList<>(r.listeners)) {
            l.update(new LineEvent(r.clip, type, 0));
        }
    }

    /** The recorder of a clip this device made. */
    public static Recorder of(Object clip) {
        for (Recorder r : new ArrayList<>(clips)) {
            if (r.clip == clip) {
                return r;
            }
        }
        return null;
    }

    /** The clip has played to its end: it stops and tells its listeners. */
    public static void end(Object clip) {
        Recorder r = of(clip);
        r.running = false;
        fire(r, LineEvent.Type.STOP);
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (on && info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("no such mixer");
    }
}
