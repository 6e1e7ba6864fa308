import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause menu of a quick play game: options from the map and back, Quit answered No, Resume; the debug
 * menu behind the options' key code. Each test starts and ends on the map.
 */
public class PauseMenuTest {
    @Test
    public void pauseMenuOptionsQuitNoAndResume() throws Exception {
        map();

        // After the options, RIGHT_SOFT steps back to the pause menu.
        options();
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("back to the pause menu", GameDriver.until(14, 100));
        GameDriver.frames(20);

        // From Resume, five DOWNs reach Quit, the sixth row.
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("quit dialog", GameDriver.until(12, 100));
        GameDriver.frames(20);
        // FIRE picks No, the quit dialog's focused answer.
        GameDriver.press(GameDriver.FIRE);
        assertTrue("No: the pause menu again", GameDriver.until(14, 100));
        GameDriver.frames(20);

        // The focus is back on Resume, the first row.
        GameDriver.press(GameDriver.FIRE);
        assertTrue("resumed", GameDriver.until(8, 100));
        GameDriver.frames(20);
        assertEquals("the map's HUD is back", 4, ((int[]) GameDriver.field("windowStates"))[18] & 0xffff);
    }

    @Test
    public void optionsOpenTheDebugMenuOnlyAfterTheCode() throws Exception {
        map();
        // Up to four presses to select the settler (stat 4 of 0); the found city order below needs
        // it selected.
        for (int i = 0; i < 4 && !(GameDriver.field("activeUnit") != null
                && ((MapUnit) GameDriver.field("activeUnit")).getStat(4) == 0); i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT); // next unit, up to the Settler
            GameDriver.frames(10);
        }
        GameDriver.press(42); // * : the Settler's orders, Found city first (the city marks its land seen)
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(30);
        options();
        // # with no code typed must leave the options open (state 15).
        GameDriver.press(35); // #
        GameDriver.frames(20);
        assertEquals("no code typed: still the options", 15, GameScreen.state);
        int[] code = {GameDriver.RIGHT, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.LEFT,
                GameDriver.LEFT, GameDriver.RIGHT, GameDriver.LEFT}; // 21221121
        for (int i = 0; i < code.length; i++) {
            GameDriver.press(code[i]);
        }
        // # after the code opens the debug menu (state 16); each RIGHT_SOFT then goes back one
        // level, first to the options, then to the pause menu.
        GameDriver.press(35);
        assertTrue("the debug menu", GameDriver.until(16, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("back to the options", GameDriver.until(15, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("back to the pause menu", GameDriver.until(14, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("resumed", GameDriver.until(8, 100));
        GameDriver.frames(20);
    }

    /** From the map: the pause menu, its third row, the options. */
    private static void options() {
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("pause menu", GameDriver.until(14, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("options", GameDriver.until(15, 100));
        GameDriver.frames(20);
    }

    /** Quick play to the map once; later tests find the game there. */
    private static void map() throws Exception {
        // MathUtil.screen stays null until a game has started, so only the first test in the JVM
        // plays quick play.
        if (MathUtil.screen == null) {
            GameDriver.quickPlay();
        }
        // Every test must leave the game on the map (state 8), or the next one fails here.
        assertEquals("on the map", 8, GameScreen.state);
    }
}
