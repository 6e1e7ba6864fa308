import org.microemu.app.Headless;

/**
 * Runs the MIDlet GloftCIVI in MicroEmulator's headless host, in this JVM and with its class loader, so
 * the tests see the game's static state. The frame thread is stopped; the tests run the frames
 * themselves, each one as MainLoop does (repaint, then Engine.paint runs GameScreen.update()), with a
 * fixed frame time, and put keys in through the Canvas.
 */
class GameDriver {
    /**
     * MIDP canvas key codes. The number keys use their character codes, such as 48 for 0 and 42
     * for *.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Each frame advances game time by exactly 100 ms, whatever the wall clock does.
     */
    static final int FRAME_MS = 100;

    static synchronized void start() throws Exception {
        // Once per JVM: later calls find the screen set and return.
        if (MathUtil.screen != null) {
            return;
        }
        // MicroEmulator keeps the record stores under user.home: each test JVM starts with none, or with
        // those that an earlier run left in the folder civ.home
        System.setProperty("user.home", System.getProperty("civ.home", java.nio.file.Files.createTempDirectory("civ").toString()));
        Thread host = new Thread() {
            public void run() {
                // --usesystemclassloader loads the game with this JVM's loader, so the tests'
                // GameScreen, Engine and MathUtil are the classes the game runs. --rms file keeps
                // record stores in files under user.home.
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "GloftCIVI.jad", "GloftCIVI"});
            }
        };
        // A daemon thread, so the host does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // Waits up to 200 × 50 ms, that is 10 s, for the screen and a first state.
        for (int i = 0; i < 200 && (MathUtil.screen == null || GameScreen.state == -1); i++) {
            Thread.sleep(50);
        }
        // With the frame loop stopped, frames() is the only thing that advances the game.
        MainLoop.stop();
        Thread.sleep(300);
    }

    /** Runs n frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Both the frame's delta and the game clock are set by hand, so every run sees the
            // same timing.
            MathUtil.frameDelta = FRAME_MS;
            MathUtil.elapsedMillis += FRAME_MS;
            MathUtil.screen.repaint();
            // serviceRepaints blocks until the pending paint, and with it the update, has run.
            MathUtil.screen.serviceRepaints();
        }
    }

    /** Presses and releases a key (a MIDP key code), a frame each. */
    static void press(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                ((Engine) MathUtil.screen).keyPressed(keyCode);
            }
        });
        // One frame between press and release, so at least one update sees the key down.
        frames(1);
        onEventThread(new Runnable() {
            public void run() {
                ((Engine) MathUtil.screen).keyReleased(keyCode);
            }
        });
        frames(1);
    }

    /**
     * Runs an input event on the host's event thread, as the runtime delivers it: between two paints,
     * never in the middle of a frame (whose end would drop it). Waits until it has run.
     */
    static void onEventThread(final Runnable event) {
        // A one-element array: a final holder that the callback sets and the waiter locks on.
        final boolean[] done = new boolean[1];
        GloftCIVI.display.callSerially(new Runnable() {
            public void run() {
                event.run();
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            // The loop guards against spurious wakeups of wait().
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    // An interrupt becomes a test failure.
                    throw new AssertionError(e);
                }
            }
        }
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
        // Up to 600 frames, 60 s of game time, for the sound question to appear.
        if (!until(12, 600)) {
            throw new AssertionError("no sound question, state " + GameScreen.state);
        }
        frames(20);
        press(FIRE);
        // The result is not checked here; the state 4 check below catches a miss.
        until(2, 100);
        frames(20);
        press(FIRE);
        if (!until(4, 100)) {
            throw new AssertionError("no main menu, state " + GameScreen.state);
        }
        frames(20);
        // from here the game's random numbers (the random map, the AI) are the same on every run
        java.lang.reflect.Field rng = MathUtil.class.getDeclaredField("rng");
        rng.setAccessible(true);
        ((java.util.Random) rng.get(null)).setSeed(2L);
    }

    /** On the main menu, moves the focus to row k (pickedItem) and picks it. */
    static void pickMenuRow(int k) {
        // Steps the focus one row at a time towards k; at most 20 presses.
        for (int i = 0; i < 20 && (Integer) field("pickedItem") != k; i++) {
            press((Integer) field("pickedItem") < k ? DOWN : UP);
            frames(3);
        }
        press(FIRE);
    }

    /** A tap at a screen pixel, a frame pressed and a frame released. */
    static void tap(final int x, final int y) {
        onEventThread(new Runnable() {
            public void run() {
                ((Engine) MathUtil.screen).pointerPressed(x, y);
            }
        });
        frames(1);
        onEventThread(new Runnable() {
            public void run() {
                ((Engine) MathUtil.screen).pointerReleased(x, y);
            }
        });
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

    /** Sets a static field of GameScreen, private or not. */
    static void setField(String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Quick play from the main menu (row 0) to the map (state 8). */
    static void quickPlay() throws Exception {
        mainMenu();
        pickMenuRow(0);
        toMap();
    }

    /**
     * From the map: the pause menu's Main Menu, Yes to leaving and Yes to saving the game, then the way
     * back to the main menu (state 4).
     */
    static void saveAndQuit() throws Exception {
        press(LEFT_SOFT);
        if (!until(14, 100)) {
            throw new AssertionError("no pause menu, state " + GameScreen.state);
        }
        frames(20);
        // Four rows down from the pause menu's first row.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        // The first Yes leaves the game, the second saves it.
        yes();
        yes();
        // the way back loads in slices of wall-clock time: these frames run at a phone's pace
        for (int i = 0; i < 600 && GameScreen.state != 4; i++) {
            // 600 × 10 ms of sleep gives the loading about 6 s of wall-clock time.
            frames(1);
            Thread.sleep(10);
        }
        if (GameScreen.state != 4) {
            throw new AssertionError("not back on the main menu, state " + GameScreen.state);
        }
    }

    /** Answers Yes in the open dialog (state 12): the focus to the Yes button, then fire. */
    static void yes() {
        if (!until(12, 100)) {
            throw new AssertionError("no dialog, state " + GameScreen.state);
        }
        frames(20);
        // LEFT moves the focus from No, the dialog's first focus, to Yes.
        press(LEFT);
        press(FIRE);
        frames(20);
    }

    /**
     * Runs the loading screen (state 3) and the civilization's intro (state 10) to the map (state 8),
     * answering their "press 5".
     */
    static void toMap() {
        for (int i = 0; i < 400 && GameScreen.state != 8; i++) {
            frames(5);
            // The intro (10) always waits for 5; the loading screen (3) only once loadDone is set.
            // && binds tighter than ||.
            if (GameScreen.state == 10 || GameScreen.state == 3 && (Boolean) field("loadDone")) {
                press(FIRE);
            }
        }
        if (GameScreen.state != 8) {
            throw new AssertionError("not on the map, state " + GameScreen.state);
        }
        frames(30);
    }

    /** Calls a private static method of GameScreen. */
    static Object call(String name, Class[] types, Object... args) throws Exception {
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** A land cell next to the unit with no unit on it, or null. */
    static Tile freeCellNextTo(MapUnit unit) throws Exception {
        int[] cell = new int[2];
        // Six directions, one for each of a cell's neighbours.
        for (int d = 0; d < 6; d++) {
            call("getNeighborOffset", new Class[] {int.class, int.class, int.class, int[].class}, unit.posX, unit.posY, d, cell);
            Tile t = GameScreen.getTile(cell[0], cell[1]);
            // A positive moveCost is taken as land; blocked cells and cells holding a unit are
            // skipped.
            if (t != null && t.moveCost > 0 && !t.blocked && t.firstUnit() == null) {
                return t;
            }
        }
        return null;
    }

    /** The first warrior (unit type 2) of the player, or of another side. */
    static MapUnit warrior(boolean players) {
        ObjectList units = (ObjectList) field("allUnits");
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            // Stat 4 equal to 2 is the warrior type. Comparing with playerCiv picks the player's
            // warrior or another side's.
            if (u.getStat(4) == 2 && (u.getOwner() == GameScreen.playerCiv) == players) {
                return u;
            }
        }
        return null;
    }

    /** A warrior of the rival's side put on a free cell next to the unit: the cell. */
    static Tile rivalWarriorNextTo(MapUnit unit) throws Exception {
        // The unit needs a free neighbour cell; otherwise free is null and free.row throws.
        Tile free = freeCellNextTo(unit);
        GameScreen.placeUnit(GameScreen.createUnit(1, 4, 2, true), warrior(false).getOwner(), free.row, free.col);
        frames(5);
        return free;
    }

    /** Moves the map cursor with the arrow keys to the screen point x, y. */
    static void cursorTo(int x, int y) {
        for (int i = 0; i < 100; i++) {
            int dx = x - (Integer) field("cursorScreenX"), dy = y - (Integer) field("cursorScreenY");
            // Within 4 pixels on both axes counts as arrived. X is closed first, then y, and the
            // method gives up without failing after 100 presses.
            if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
                return;
            }
            press(Math.abs(dx) >= 4 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
        }
    }

    /**
     * Moves the selected unit to a neighbour cell as a player does: the cursor on the cell and 5 open the
     * go popup (window 25) over it, the cursor on its go button and 5 send the unit.
     */
    static void moveToANeighbour(MapUnit unit) throws Exception {
        // Screen offsets from a unit to its six neighbours: 32 pixels sideways, or 16 sideways and
        // 27 up or down.
        int[][] neighbours = {{32, 0}, {-32, 0}, {16, 27}, {-16, 27}, {16, -27}, {-16, -27}};
        // Tries each neighbour in turn until window 25 is open, that is, until its low 16 bits
        // equal 4.
        for (int k = 0; k < neighbours.length && (((int[]) field("windowStates"))[25] & 65535) != 4; k++) {
            cursorTo(unit.screenX - (Integer) field("cameraX") + neighbours[k][0],
                    unit.screenY - (Integer) field("cameraY") + neighbours[k][1]);
            press(FIRE);
            frames(5);
            // a cell it cannot reach drops the selection: the cursor on the unit and 5 select it again
            for (int i = 0; i < 4 && field("activeUnit") != unit; i++) {
                cursorTo(unit.screenX - (Integer) field("cameraX"), unit.screenY - (Integer) field("cameraY"));
                press(FIRE);
                frames(10);
            }
        }
        if ((((int[]) field("windowStates"))[25] & 65535) != 4) { // window 25 open
            throw new AssertionError("no go popup");
        }
        cursorTo((Integer) field("cursorScreenX"), (Integer) field("cursorScreenY") - 31); // the go button (window 25, element 1)
        press(FIRE);
        // 90 frames, 9 s of game time, for the move to play out.
        frames(90);
    }

    /** Disbands the selected unit as a player does: * opens its orders, Disband is the top one, Yes confirms. */
    static void disband() {
        press(42);
        frames(3);
        // Five UP presses bring the focus to the top order, Disband.
        for (int i = 0; i < 5; i++) {
            press(UP);
        }
        press(FIRE);
        if (!until(12, 30)) {
            throw new AssertionError("no 'Disband this unit?', state " + GameScreen.state);
        }
        frames(20);
        press(LEFT); // yes
        press(FIRE);
        frames(30);
    }

    /** The player's units on the map (cities not counted). */
    static int playersUnits() {
        ObjectList units = (ObjectList) field("allUnits");
        int mine = 0;
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            // Cities are owned units too, so they are excluded.
            if (u.getOwner() == GameScreen.playerCiv && !u.isCity()) {
                mine++;
            }
        }
        return mine;
    }

    /**
     * The player's unit attacks the cell next to it as a player does: the unit selected with the right soft
     * key (next unit), the cursor on the cell and 5 open the attack popup, its button and 5 attack, and the
     * war the attack starts is declared (yes) or not (no, the dialog's first focus); then the frames run.
     */
    static void attack(MapUnit unit, Tile cell, boolean declareWar) {
        for (int i = 0; i < 4 && GameScreen.activeUnit != unit; i++) {
            press(RIGHT_SOFT);
            frames(10);
        }
        int[] p = new int[2];
        // tileToScreen takes a row and a column and writes the screen point into p.
        GameScreen.tileToScreen(cell.row, cell.col, p);
        cursorTo(p[0], p[1]);
        press(FIRE);
        frames(10);
        cursorTo(p[0], p[1] - 31); // its button
        press(FIRE);
        // dialogType 20 is the declaration of war; any other dialog fails the step.
        if (!until(12, 30) || (Integer) field("dialogType") != 20) {
            throw new AssertionError("no declaration of war");
        }
        frames(10);
        if (declareWar) {
            press(LEFT); // yes
        }
        press(FIRE);
        // The result is not checked; the 100 frames after it let the attack or the refusal play
        // out.
        until(8, 60);
        frames(100);
    }
}
