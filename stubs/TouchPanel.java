// Stand-in for the touch handler of the outside online service (see Connection). GameScreen hands it
// the pointer events of state 9, where the service's page is shown, and pauses it while the game is
// hidden. It hands them to the stand-in's page: a tap released on its Back button closes the page.
final class TouchPanel {
    private static boolean paused;
    private static boolean held; // the pointer went down on Back and is still down

    static void pointerPressed(int x, int y) {
        if (paused || !Connection.pageOpen) {
            return;
        }
        held = Connection.isOnBack(x, y);
        Connection.backPressed = held;
    }

    static void pointerDragged(int x, int y) {
        if (held) {
            Connection.backPressed = Connection.isOnBack(x, y);
        }
    }

    static void pointerReleased(int x, int y) {
        if (held && Connection.pageOpen && Connection.isOnBack(x, y)) {
            Connection.closePage();
        }
        held = false;
        Connection.backPressed = false;
    }

    // true in hideNotify, false in showNotify: a press under way when the game was hidden is dropped,
    // and no events are taken until the game is shown again.
    static void setPaused(boolean pause) {
        paused = pause;
        held = false;
        Connection.backPressed = false;
    }
}
