import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu of a quick play game: options from the map and back, Quit answered No, Resume. */
public class PauseMenuTest {
    @Test
    public void pauseMenuOptionsQuitNoAndResume() throws Exception {
        GameDriver.quickPlay();

        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("pause menu", GameDriver.until(14, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("options", GameDriver.until(15, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("back to the pause menu", GameDriver.until(14, 100));
        GameDriver.frames(20);

        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("quit dialog", GameDriver.until(12, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("No: the pause menu again", GameDriver.until(14, 100));
        GameDriver.frames(20);

        GameDriver.press(GameDriver.FIRE);
        assertTrue("resumed", GameDriver.until(8, 100));
        GameDriver.frames(20);
        assertEquals("the map's HUD is back", 4, ((int[]) GameDriver.field("pathXs"))[18] & 0xffff);
    }
}
