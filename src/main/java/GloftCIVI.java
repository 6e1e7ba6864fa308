import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The game's MIDlet. The first startApp creates the game screen, makes it current and starts the
// frame loop; a startApp after pauseApp resumes the game through GameScreen.resumeGame().
public final class GloftCIVI extends MIDlet {
    static GloftCIVI instance;
    static Display display;
    private static GameScreen screen;

    protected void startApp() {
        // screen is static and set only here, so it is null only at the first start; any later
        // startApp is a resume.
        if (screen == null) {
            instance = this;
            display = Display.getDisplay(this);
            screen = new GameScreen(this, display);
            display.setCurrent(screen);
            MainLoop.start();
        } else {
            // the screen is still current: setCurrent would have the host follow showNotify with hideNotify
            screen.showNotify();
            // reloads texts and images, restarts the music and, through MainLoop.reset(), the frames
            GameScreen.resumeGame();
        }
    }

    protected void pauseApp() {
        // The loop thread keeps running and only skips frames, so a resume needs no new thread.
        MainLoop.pause();
        Panel.stopAll();
    }

    protected void destroyApp(boolean unconditional) {
        MainLoop.stop();
        Panel.stopAll();
    }
}
