import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The screen the outside online service (Connection, TouchPanel) works on. GameScreen.initGame hands it
// the MIDlet's Display and the game's screen size once boot loading is done, before the main menu can
// open the service: its page is laid out at that size, and the Display tells what the device can do.
final class Viewport {
    static Display display;
    static int width;
    static int height;

    // midlet: the real service opened its links through it (platformRequest); the stand-in opens none.
    static void init(Display display, MIDlet midlet, int width, int height) {
        Viewport.display = display;
        Viewport.width = width;
        Viewport.height = height;
    }
}
