// The frame loop: a thread that starts a frame (MathUtil.nextFrame) about 16 times a second and has
// the game screen repainted; Engine.paint then runs GameScreen.update(). No frames run while the game
// is hidden (MathUtil.isSuspended) or the MIDlet is paused.
final class MainLoop implements Runnable {
    private static final int FRAME_TIME = 60; // ms per frame

    // Set by GameScreen.showNotify when the game comes back in play: the time it was away is not
    // counted in the next frame (its timers and animations go on from where they stopped).
    static volatile boolean clockResetDue;

    private static volatile boolean paused;
    private static volatile Thread thread;

    // GloftCIVI.startApp: starts the loop thread once.
    static void start() {
        paused = false;
        if (thread == null) {
            thread = new Thread(new MainLoop());
            thread.start();
        }
    }

    // GloftCIVI.pauseApp: frames stop until reset().
    static void pause() {
        paused = true;
    }

    // GameScreen.resumeGame, the last step of a resume: the frame clock starts afresh, so the time spent
    // paused and reloading is not one long frame, and frames run again.
    static void reset() {
        MathUtil.resetClock();
        paused = false;
    }

    // GloftCIVI.destroyApp: the thread ends after its current frame.
    static void stop() {
        thread = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // Rechecked each round. When stop() clears thread, or a start() after a stop sets a new
        // one, this thread ends after its current frame.
        while (thread == self) {
            long start = System.currentTimeMillis();
            if (!paused && !MathUtil.isSuspended()) {
                if (clockResetDue) {
                    clockResetDue = false;
                    MathUtil.resetClock();
                }
                MathUtil.nextFrame();
                MathUtil.screen.repaint();
                // serviceRepaints returns after paint has run, so the frame's update falls inside
                // the time measured below.
                MathUtil.screen.serviceRepaints();
            }
            // Sleeps the rest of the 60 ms: a 20 ms frame waits 40 ms, and a frame of 55 ms or
            // more still sleeps 5 ms.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }
}
