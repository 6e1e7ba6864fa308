import org.microemu.app.Headless;

/**
 * Runs the MIDlet GloftCIVI in MicroEmulator's headless host, in this JVM and with its class loader, so
 * the tests see the game's static state. The frame thread is stopped; the tests run the frames
 * themselves, each one as MainLoop does (repaint, then Engine.paint runs GameScreen.update()), with a
 * fixed frame time, and put keys in through the Canvas.
 */
class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int FRAME_MS = 100;

    static synchronized void start() throws Exception {
        if (MathUtil.screen != null) {
            return;
        }
        // MicroEmulator keeps the record stores under user.home: each test JVM starts with none
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("civ").toString());
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "GloftCIVI.jad", "GloftCIVI"});
            }
        };
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (MathUtil.screen == null || GameScreen.state == -1); i++) {
            Thread.sleep(50);
        }
        MainLoop.stop();
        Thread.sleep(300);
    }

    /** Runs n frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            MathUtil.frameDelta = FRAME_MS;
            MathUtil.frameCounter += FRAME_MS;
            MathUtil.screen.repaint();
            MathUtil.screen.serviceRepaints();
        }
    }

    /** Presses and releases a key (a MIDP key code), a frame each. */
    static void press(int keyCode) {
        ((Engine) MathUtil.screen).keyPressed(keyCode);
        frames(1);
        ((Engine) MathUtil.screen).keyReleased(keyCode);
        frames(1);
    }

    /** Runs frames until the game is in the state, at most max frames; true if it got there. */
    static boolean until(int state, int max) {
        for (int i = 0; i < max && GameScreen.state != state; i++) {
            frames(1);
        }
        return GameScreen.state == state;
    }

    /** Boots to the main menu (state 4): the sound question answered Yes, the title passed. */
    static void mainMenu() throws Exception {
        start();
        if (!until(12, 600)) {
            throw new AssertionError("no sound question, state " + GameScreen.state);
        }
        frames(20);
        press(FIRE);
        until(2, 100);
        frames(20);
        press(FIRE);
        if (!until(4, 100)) {
            throw new AssertionError("no main menu, state " + GameScreen.state);
        }
        frames(20);
    }

    /** On the main menu, moves the focus to row k (goToY) and picks it. */
    static void pickMenuRow(int k) {
        for (int i = 0; i < 20 && (Integer) field("goToY") != k; i++) {
            press((Integer) field("goToY") < k ? DOWN : UP);
            frames(3);
        }
        press(FIRE);
    }

    /** A tap at a screen pixel, a frame pressed and a frame released. */
    static void tap(int x, int y) {
        ((Engine) MathUtil.screen).pointerPressed(x, y);
        frames(1);
        ((Engine) MathUtil.screen).pointerReleased(x, y);
        frames(1);
    }

    /** A static field of GameScreen, private or not. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
