import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A tap beside a menu's rows picks nothing: neither the main menu's focused row nor the pause menu's. */
public class MenuTapTest {
    @Test
    public void aTapBesideTheRowsDoesNothing() throws Exception {
        GameDriver.mainMenu();
        // The tap falls outside every row, so it must not be taken as a pick of the focused row.
        GameDriver.tap(120, 40); // above the rows, Quick Play focused
        GameDriver.frames(30);
        assertEquals("still the main menu", 4, GameScreen.state);

        GameDriver.pickMenuRow(0);
        GameDriver.toMap();
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue("pause menu", GameDriver.until(14, 100));
        GameDriver.frames(20);
        GameDriver.tap(120, 300); // under the rows, Resume focused
        GameDriver.frames(30);
        // A Resume picked by the tap would leave for the map (state 8).
        assertEquals("still the pause menu", 14, GameScreen.state);
    }
}
