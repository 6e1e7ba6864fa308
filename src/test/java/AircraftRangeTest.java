import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A Bomber chosen from the aircraft panel is offered only the cells within its range of the player's cities,
 * also after an "Air strike" popup has opened (the popup clears the reach marks).
 */
public class AircraftRangeTest {
    /** The camera on the cell, the cursor on it and 5: whether the strike popup (window 26) opens. */
    private static boolean popupOn(Tile cell) throws Exception {
        // Scrolls the camera to the cell first, so the screen point from tileToScreen is the
        // current one.
        GameDriver.call("scrollToPoint", new Class[] {int.class, int.class, int.class, int.class, boolean.class, boolean.class, boolean.class},
                cell.row, cell.col, 120, 160, true, true, true);
        int[] p = new int[2];
        GameScreen.tileToScreen(cell.row, cell.col, p);
        GameDriver.cursorTo(p[0], p[1]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        return (Boolean) GameDriver.call("isStateActive", new Class[] {int.class}, 26);
    }

    @Test
    public void theBomberChosenFromThePanelIsOfferedOnlyItsRange() throws Exception {
        AircraftPanelTest.bomberInACity();
        MapUnit bomber = AircraftPanelTest.bomber;
        MapUnit city = AircraftPanelTest.city;
        // Screen point of the panel's first button; it must follow the panel's layout.
        GameDriver.tap(12, 162); // the panel's first button
        GameDriver.frames(10);
        assertSame("the Bomber chosen", bomber, GameScreen.activeUnit);
        Class[] tile = new Class[] {Tile.class};
        Tile near = GameScreen.getTile(city.posX, city.posY + 2);
        assertTrue("a cell in range", (Boolean) GameDriver.call("isTileSelectable", tile, near));
        Tile far = null;
        // Walks the city's column until the first cell exactly one beyond the Bomber's range (stat
        // 10); there is no other bound.
        for (int y = 4; far == null; y++) {
            Tile t = GameScreen.getTile(city.posX, y);
            if ((Integer) GameDriver.call("unitDistanceToTile", new Class[] {MapUnit.class, Tile.class}, city, t) == bomber.getStat(10) + 1) {
                far = t;
            }
        }
        // Marked explored, so range is what sets it apart from the near cell.
        far.explored = true;
        assertFalse("a cell out of range", (Boolean) GameDriver.call("isTileSelectable", tile, far));
        assertTrue("the popup on a cell in range", popupOn(near));
        assertTrue("the popup on another cell in range", popupOn(GameScreen.getTile(city.posX, city.posY - 2)));
        // Checked last, after two popups have cleared the reach marks.
        assertFalse("no popup on a cell out of range after a popup", popupOn(far));
    }
}
