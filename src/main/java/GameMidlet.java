/*
 * Drives a MIDlet frame loop in which run is queued with Display.callSerially and queues itself
 * again after each frame until the app pauses or quits. The first run initializes the Engine.
 * Later runs keep a moving average of frame times, pass it to the subclass's update and advance
 * the Engine countdown. pauseApp, startApp and destroyApp set shared flags that run reads.
 * callPending, guarded by the instance lock, stops startApp from queuing a second run while one is
 * pending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    /**
     * Set by resetTiming and again on resume, so the first delta after a pause leaves out the time
     * spent paused.
     */
    private long lastTickTime;

    private int sampleIndex;

    /**
     * Ring of the last eight raw frame times in milliseconds; sampleIndex is the next slot to
     * overwrite.
     */
    private int[] frameTimes;

    /**
     * Sum of the eight samples in frameTimes, each capped at 500, updated as each sample is
     * replaced.
     */
    private int accumulator;

    private boolean started;

    private boolean initialized;

    protected boolean quitting;

    private boolean destroyed;

    private boolean paused;

    private boolean resumeRequested;

    /**
     * True while a run call is queued or executing; startApp sets it and run's finally block
     * clears it when the loop stops. Read and written under this object's lock.
     */
    private boolean callPending;

    static GameMidlet instance;

    /**
     * When set, the next frame does not advance the countdown; run clears it on every frame it
     * plays.
     */
    static boolean skipUpdate;

    /**
     * Registers the subclass as the static instance that setScreen and launchUrl use.
     */
    protected GameMidlet() {
        instance = this;
        Engine.setMidlet(this);
    }

    public void run() {
        try {
            if (!initialized) {
                // frameTimes must exist before resetTiming fills it.
                frameTimes = new int[8];
                resetTiming();
                Engine.initialize();
                setState(2);
                initialized = true;
            }

            if (resumeRequested) {
                setState(1);
                Engine.setStatus(1);
                paused = false;
                resumeRequested = false;
                Engine.endFrame();
            }

            if (!paused) {
                if (!quitting) {
                    long now = System.currentTimeMillis();
                    int delta = (int) (now - lastTickTime);
                    lastTickTime = now;

                    // moving sum of the last 8 frame times, each capped at 500 ms
                    accumulator -= (frameTimes[sampleIndex] > 500) ? 500 : frameTimes[sampleIndex];
                    accumulator += (delta > 500) ? 500 : delta;
                    frameTimes[sampleIndex] = delta;
                    sampleIndex = (sampleIndex + 1) & 7;
                    // Average of the eight capped samples. After resetTiming, 320 >> 3 gives 40;
                    // one 1000 ms frame then replaces a 40 with 500, giving 780 >> 3 = 97.
                    int step = accumulator >> 3;

                    if (!skipUpdate) {
                        Countdown cd = Engine.getCountdown();
                        int last = sampleIndex - 1;
                        if (last < 0) {
                            last = 7;
                        }
                        // This is the slot just written, so dt is this frame's uncapped delta.
                        int dt = frameTimes[last];

                        // A zero duration leaves the countdown idle; once elapsed passes the
                        // duration it is marked done and stopped, and state 5 is set.
                        if (cd.running && cd.duration != 0) {
                            cd.elapsed += dt;
                            if (cd.elapsed > cd.duration) {
                                cd.state = 1;
                                cd.running = false;
                                instance.setState(5);
                            }
                        }
                    }

                    skipUpdate = false;
                    Engine.prepareFrame();
                    update(step);
                    Engine.setStatus(2);
                    Engine.endFrame();
                }
            }

            Thread.yield();
        } catch (Exception e) {
            // a failed frame is skipped; the loop keeps running
        } finally {
            // Queues the next frame to keep the loop going; when paused or quitting the loop
            // stops, unless a resume arrived in the meantime.
            if (!quitting && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    // a resume that startApp flagged while callPending was still set is run here
                    if (resumeRequested && !quitting) {
                        Display.getDisplay(this).callSerially(this);
                    } else {
                        callPending = false;
                    }
                }
            }
        }

        // Runs when quitting is set and destroyApp was not called unconditionally; an
        // unconditional destroy sets destroyed, which skips this second teardown.
        if (quitting && !destroyed) {
            Engine.release();
            Engine.shutdown();
            setState(3);
            notifyDestroyed();
        }
    }

    protected void destroyApp(boolean unconditional) {
        Engine.release();
        Engine.shutdown();
        // Only an unconditional destroy skips the teardown and notifyDestroyed at the end of run.
        destroyed = unconditional;
        quitting = true;

        if (unconditional) {
            setState(3);
            return;
        }
    }

    protected void pauseApp() {
        // Repeated pause calls are ignored; run sees paused and stops queuing itself.
        if (!paused) {
            Engine.suspend();
            Engine.release();
            setState(0);
            Engine.setStatus(0);
            paused = true;
        }
    }

    protected void startApp() {
        // Resume path: the loop restarts through resumeRequested, which run handles on its next
        // call.
        if (started && paused) {
            lastTickTime = System.currentTimeMillis();
            resumeRequested = true;

            synchronized (this) {
                // If a run is still pending, its finally block sees resumeRequested and queues the
                // next call instead.
                if (paused && !callPending) {
                    callPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }

            return;
        }

        // First start only: queues the initial run, which does the one-time initialization.
        if (!started) {
            Engine.setLocked(true);

            synchronized (this) {
                if (!callPending) {
                    callPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }

            started = true;
        }
    }

    public abstract void render(Graphics g);

    public abstract void update(int elapsed);

    public abstract void onEvent(int type, int key);

    public abstract void setState(int state);

    /**
     * Fills every sample with 40 ms so the average starts at 40 instead of climbing from zero;
     * frameTimes must already be allocated.
     */
    protected final void resetTiming() {
        lastTickTime = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        accumulator = 320;
    }

    public static void setScreen(Displayable screen) {
        Display.getDisplay(instance).setCurrent(screen);
    }

    public static boolean launchUrl(String url) {
        boolean success = true;
        try {
            Engine.setLocked(false);
            GameMidlet.setScreen(null);

            // Under MIDP, platformRequest returns true when the MIDlet must exit before the
            // request can be served, so the app shuts itself down.
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            // Any exception, including one from platformRequest, makes the result false.
            success = false;
        }
        Engine.setLocked(true);
        return success;
    }

}
