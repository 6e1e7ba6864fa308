import static org.junit.Assert.*;

import org.junit.Test;

/** A Bomber chosen from the aircraft panel is offered only the cells within its range of the player's cities. */
public class AircraftRangeTest {
    @Test
    public void theBomberChosenFromThePanelIsOfferedOnlyItsRange() throws Exception {
        AircraftPanelTest.bomberInACity();
        MapUnit bomber = AircraftPanelTest.bomber;
        MapUnit city = AircraftPanelTest.city;
        GameDriver.tap(12, 162); // the panel's first button
        GameDriver.frames(10);
        assertSame("the Bomber chosen", bomber, GameScreen.activeUnit);
        Class[] tile = new Class[] {Tile.class};
        Tile near = GameScreen.getTile(city.posX, city.posY + 2);
        assertTrue("a cell in range", (Boolean) GameDriver.call("isTileSelectable", tile, near));
        Tile far = null;
        for (int y = 4; far == null; y++) {
            Tile t = GameScreen.getTile(city.posX, y);
            if ((Integer) GameDriver.call("unitDistanceToTile", new Class[] {MapUnit.class, Tile.class}, city, t) == bomber.getStat(10) + 1) {
                far = t;
            }
        }
        far.explored = true;
        assertFalse("a cell out of range", (Boolean) GameDriver.call("isTileSelectable", tile, far));
    }
}
