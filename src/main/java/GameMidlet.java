/*
 * Runs a game as a MIDlet: startApp creates one game thread and a SplashScreen, and run() loops on
 * that thread, initializing once, then updating, flushing and sleeping 3 ms per pass. Lifecycle
 * calls only set flags (paused, resumeRequested, quitRequested) that the loop reads, so pause,
 * resume and quit take effect between frames. Subclasses supply paint, update, handleKey and
 * setPhase. Frame timing keeps a ring of eight frame times whose capped mean is passed to update.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    private long lastTimeMillis;
    private int frameIndex;
    private int[] frameTimes;
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    protected boolean quitRequested;
    private boolean forceDestroy;
    private boolean paused;
    private boolean resumeRequested;
    static GameMidlet instance;
    private static Thread gameThread;
    private static boolean skipNextTiming;

    public SplashScreen canvas;
    String pendingLabel = "";
    String statusText = "";

    protected GameMidlet() {
        instance = this;
        GameSystem.attach(this);
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    /**
     * An exception in a pass is swallowed and the loop continues. The quit flag is checked after
     * every pass, so a pass already under way completes before the thread exits.
     */
    public void run() {
        while (true) {
            try {
                if (!initialized) {
                    // The buffer must exist before initTiming and measureFrameTime index into it.
                    frameTimes = new int[8];
                    initTiming();
                    GameSystem.initSystem();
                    setPhase(2);
                    initialized = true;
                }

                // The resume is done here, on the game thread, rather than in startApp.
                // lastTimeMillis was reset in startApp, so the first dt excludes the time spent
                // paused.
                if (resumeRequested) {
                    setPhase(1);
                    GameSystem.setCurrentState(1);
                    paused = false;
                    resumeRequested = false;
                    GameSystem.flush();
                }

                if (!paused && !quitRequested) {
                    int dt = measureFrameTime();

                    // skipTiming() suppresses handing the last frame time to the canvas for
                    // exactly one frame.
                    if (!skipNextTiming) {
                        GameSystem.getCanvas().getFrameData(getLastFrameTime());
                    }
                    skipNextTiming = false;

                    GameSystem.beginFrame();
                    update(dt);
                    GameSystem.setCurrentState(2);
                    GameSystem.flush();
                }

                Thread.sleep(3L);
            } catch (Exception e) {
            }
            if (quitRequested) {
                // When destroyApp was called with forceDestroy, it releases the resources once
                // this thread has ended, so the thread only exits.
                if (quitRequested && !forceDestroy) {
                    GameSystem.releaseResources();
                    GameSystem.dispose();
                    setPhase(3);
                    notifyDestroyed();
                }
                break;
            }
        }
    }

    protected void destroyApp(boolean forceDestroy) {
        // The quit flag is set first. A forced destroy releases the resources once the game
        // thread has ended; otherwise the game thread releases them after its frame.
        this.forceDestroy = forceDestroy;
        quitRequested = true;
        if (forceDestroy) {
            setPhase(3);
            try {
                if (gameThread != null) {
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception e) {
            }
            GameSystem.releaseResources();
            GameSystem.dispose();
        }
    }

    protected void pauseApp() {
        // The guard makes repeated pause calls do nothing until a resume clears paused.
        if (!paused) {
            GameSystem.suspend();
            GameSystem.releaseResources();
            setPhase(0);
            GameSystem.setCurrentState(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            // Restarting the clock keeps the paused duration from being measured as one huge
            // frame.
            lastTimeMillis = System.currentTimeMillis();
            resumeRequested = true;
        } else if (!started) {
            GameSystem.setActive(true);
            if (gameThread == null) {
                gameThread = new Thread(this);
            }
            if (canvas == null) {
                canvas = new SplashScreen(this, GameSystem.system, gameThread,
                    GameSystem.getScreenWidth(), GameSystem.getScreenHeight(), 4);
            }
            started = true;
        }
    }

    public abstract void paint(Graphics g);

    public abstract void update(int deltaTimeMillis);

    public abstract void handleKey(int key, int type);

    public abstract void setPhase(int phase);

    public Widget createScreen() {
        return new MenuList();
    }

    protected void initTiming() {
        lastTimeMillis = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        // Seeding eight 40 ms entries makes the first means 40 ms instead of ramping up from zero.
        frameTimeSum = 40 * 8;
    }

    protected int measureFrameTime() {
        long now = System.currentTimeMillis();
        int dt = (int) (now - lastTimeMillis);
        lastTimeMillis = now;

        // frameTimeSum holds the sum of the last eight frame times, each capped at 500 ms so
        // one stall cannot dominate; shifting by 3 gives the mean.
        frameTimeSum -= IntMath.min(frameTimes[frameIndex], 500);
        frameTimeSum += IntMath.min(dt, 500);

        // The raw, uncapped dt is stored. When this slot is overwritten, the capped value is
        // subtracted, matching what was added. For example, a 1200 ms frame adds 500 and later
        // removes min(1200, 500) = 500.
        frameTimes[frameIndex] = dt;
        // Masking with 7 wraps the index through 0..7.
        frameIndex = (frameIndex + 1) & 7;

        return frameTimeSum >> 3;
    }

    public int getLastFrameTime() {
        // frameIndex points at the next slot to write, so the newest entry is one behind it. From
        // index 0 that wraps to 7. The value returned is uncapped.
        int idx = frameIndex - 1;
        if (idx < 0) {
            idx = 7;
        }
        return frameTimes[idx];
    }

    public void paintOverlay(Graphics g) {
    }

    public static void setDisplay(Displayable d) {
        Display.getDisplay(instance).setCurrent(d);
    }

    /**
     * Returns false only if platformRequest throws. On success, the app quits without forcing, so
     * the game thread releases resources after its frame.
     */
    public static boolean requestUrl(String url) {
        boolean ok = true;
        try {
            instance.platformRequest(url);
            instance.destroyApp(false);
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    public static void skipTiming() {
        skipNextTiming = true;
    }
}
