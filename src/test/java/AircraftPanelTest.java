/*
 * Sets up a quick-play game with a Bomber standing idle in the player's first city, then checks
 * that window 38 is active on the first turn and again once play has come back to the player on
 * turn 2. bomberInACity is shared setup: AircraftRangeTest also calls it and reads the bomber and
 * city fields it fills.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A Bomber idle in the player's city: the aircraft panel (window 38) offers it on each turn. */
public class AircraftPanelTest {
    static MapUnit bomber;
    static MapUnit city;

    /**
     * The city must be founded first, because city() returns null before that and the bomber is
     * placed on that city's posX/posY cell.
     */
    static void bomberInACity() throws Exception {
        GameDriver.quickPlay();
        CityProductionTest.foundCity();
        city = CityProductionTest.city();
        bomber = GameScreen.createUnit(1, 4, 22, true);
        GameScreen.placeUnit(bomber, GameScreen.playerCiv, city.posX, city.posY);
        GameDriver.call("checkIdleUnits", new Class[0]);
        GameDriver.call("deselectUnit", new Class[0]);
        GameDriver.frames(20);
    }

    private static boolean panelOpen() throws Exception {
        return (Boolean) GameDriver.call("isStateActive", new Class[] {int.class}, 38);
    }

    @Test
    public void thePanelComesUpOnEachTurn() throws Exception {
        bomberInACity();
        assertTrue("the panel on the first turn", panelOpen());
        int player = GameScreen.playerCiv;
        // The loop is capped at 20 presses and stops once turnCount reaches 2 and turnSide is the
        // player's again.
        for (int i = 0; i < 20 && ((Integer) GameDriver.field("turnCount") < 2 || (Integer) GameDriver.field("turnSide") != player); i++) {
            // On the map (state 8) the right soft key moves play on; any other screen takes FIRE,
            // which accepts its first choice.
            GameDriver.press(GameScreen.state == 8 ? GameDriver.RIGHT_SOFT : GameDriver.FIRE); // research and production chosen
            GameDriver.frames(20);
        }
        assertEquals("turn 2", 2, GameDriver.field("turnCount"));
        // This repeats the setup's deselectUnit before the panel is checked again.
        GameDriver.call("deselectUnit", new Class[0]);
        GameDriver.frames(20);
        assertTrue("the panel on the next turn", panelOpen());
    }
}
