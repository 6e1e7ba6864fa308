/*
 * Follows the custom-game path: main menu row 2, FIRE on the tutorial question (state 12), then
 * the setup screen (state 24). There it steps civilization and map size one to the right each, so
 * playerCiv and mapSize both become 1. After confirming and loading (state 3), it checks that the
 * map uses civilization 1 and the grid size taken from mapSizes[1].
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CustomGameTest {
    @Test
    public void setupConfirmReachesTheMapWithTheChosenSettings() throws Exception {
        GameDriver.mainMenu();
        GameDriver.pickMenuRow(2);
        assertTrue("the tutorial question", GameDriver.until(12, 100));
        GameDriver.frames(30);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the custom game setup", GameDriver.until(24, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.RIGHT); // civilization: the next one
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT); // map size: the next one
        GameDriver.frames(10);
        assertEquals(1, GameDriver.field("playerCiv"));
        assertEquals(1, GameDriver.field("mapSize"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("no loading screen", GameDriver.until(3, 100));
        GameDriver.toMap();
        assertEquals("the chosen civilization plays", 1, GameDriver.field("playerCiv"));
        byte[][] sizes = (byte[][]) GameDriver.field("mapSizes");
        // mapSizes[1][0] must equal mapCols and mapSizes[1][1] must equal mapRows, so each row of
        // the table is read as a column count followed by a row count.
        assertEquals("the chosen map size", sizes[1][0], (int) (Integer) GameDriver.field("mapCols"));
        assertEquals(sizes[1][1], (int) (Integer) GameDriver.field("mapRows"));
    }
}
