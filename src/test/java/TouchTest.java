import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Touch play: taps answer the dialogs and menus, a drag scrolls the map. */
public class TouchTest {
    @Test
    public void tapsAndDragsPlayTheGame() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.until(12, 600));
        GameDriver.frames(20);
        // Each tap is followed by a wait for the next state. The assert message names the screen
        // that failed to give way.
        GameDriver.tap(70, 225); // the sound question's Yes
        assertTrue("the sound question stays", GameDriver.until(2, 60));
        GameDriver.frames(20);
        GameDriver.tap(120, 200); // the title
        assertTrue("the title stays", GameDriver.until(4, 60));
        GameDriver.frames(20);
        GameDriver.tap(120, 120); // the main menu's row, Quick Play
        assertTrue("the main menu stays", GameDriver.until(3, 60));
        // This allows at most 60 batches of 10 frames (600 frames). A tap goes in on every fifth
        // batch (i = 4, 9, ...), at most 12 taps, until state 8 is reached.
        for (int i = 0; i < 60 && GameScreen.state != 8; i++) {
            GameDriver.frames(10);
            if (i % 5 == 4) {
                GameDriver.tap(120, 200); // the civilization intro waits for a tap
            }
        }
        assertEquals("map", 8, GameScreen.state);
        GameDriver.frames(20);

        // the HUD's Menu button (window 61) opens the game menu
        GameDriver.tap(32, 305);
        assertTrue("Menu did nothing", GameDriver.until(14, 30));
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE); // Resume
        assertTrue(GameDriver.until(8, 60));
        GameDriver.frames(20);

        // a drag scrolls the map under the pointer
        int x0 = (Integer) GameDriver.field("cameraX"), y0 = (Integer) GameDriver.field("cameraY");
        Engine screen = (Engine) MathUtil.screen;
        // Each pointer event gets its own frame. The drag moves 20,20 twice, 40,40 in all, and the
        // release is at the last drag point.
        screen.pointerPressed(120, 200);
        GameDriver.frames(1);
        screen.pointerDragged(100, 180);
        GameDriver.frames(1);
        screen.pointerDragged(80, 160);
        GameDriver.frames(1);
        screen.pointerReleased(80, 160);
        GameDriver.frames(5);
        // The assert only needs one camera coordinate to change, in any direction and by any
        // amount.
        assertTrue("the map did not scroll", (Integer) GameDriver.field("cameraX") != x0 || (Integer) GameDriver.field("cameraY") != y0);
    }
}
