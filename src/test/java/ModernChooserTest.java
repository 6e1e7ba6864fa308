import static org.junit.Assert.*;

import org.junit.Test;

/** Custom game, Modern era: after the policies the smart button asks for, the city's production chooser browses past Settlers. */
public class ModernChooserTest {
    @Test
    public void theChooserOffersMoreThanSettlers() throws Exception {
        GameDriver.mainMenu();
        // Row 2 asks the tutorial question first; FIRE on it leads to the custom game setup (state
        // 24).
        GameDriver.pickMenuRow(2);
        assertTrue("the tutorial question", GameDriver.until(12, 100));
        GameDriver.frames(30);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the custom game setup", GameDriver.until(24, 100));
        GameDriver.frames(20);
        // Three DOWNs reach the era row, then five RIGHTs step the era to 5, which the assert
        // below checks.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN); // to the era row
        }
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.RIGHT); // Modern
        }
        assertEquals("Modern era", 5, GameScreen.playerEra);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(3, 100));
        GameDriver.toMap();
        MapUnit settler = (MapUnit) ((ObjectList) GameDriver.field("allUnits")).items[0];
        // There is no bound on i, so the loop relies on the player having a unit whose stat 4 is
        // 0.
        for (int i = 0; settler.getOwner() != GameScreen.playerCiv || settler.getStat(4) != 0; i++) {
            settler = (MapUnit) ((ObjectList) GameDriver.field("allUnits")).items[i];
        }
        // cursorTo takes screen coordinates, so the camera offset is subtracted from the unit's
        // position.
        GameDriver.cursorTo(settler.screenX - (Integer) GameDriver.field("cameraX"), settler.screenY - (Integer) GameDriver.field("cameraY"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        GameDriver.press(42); // the orders, focus on Found City
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(30);
        assertNotNull("a city", CityProductionTest.city());
        // the smart button asks for the policies, then a research, then opens the city's chooser
        for (int i = 0; i < 10 && GameScreen.state != 18; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.frames(10);
            // States 23 and 20 are questions the smart button opens; FIRE answers them, and the
            // map comes back before the next press.
            if (GameScreen.state == 23 || GameScreen.state == 20) {
                GameDriver.press(GameDriver.FIRE);
                GameDriver.until(8, 50);
                GameDriver.frames(10);
            }
        }
        assertTrue("the production chooser", GameDriver.until(18, 30));
        GameDriver.frames(10);
        GameDriver.press(GameDriver.DOWN); // into the units row
        GameDriver.press(GameDriver.RIGHT); // the next unit
        GameDriver.frames(5);
        // Column 1 of the focused production row must be 1, one step past Settlers.
        assertEquals("the chooser moved past Settlers to Workers", 1, ((byte[][]) GameDriver.field("productionItems"))[(Integer) GameDriver.field("productionIndex")][1]);
    }
}
