/*
 * Selects a Settler with the next-unit key and founds a city through the orders menu. It then
 * checks the city, the Settler's removal and that the main menu's row 4 frame is unchanged, and
 * finally starves the city turn by turn to check that it stops at size 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FoundCityTest {
    @Test
    public void theSettlersFoundCityOrderPutsACityOnTheMap() throws Exception {
        GameDriver.quickPlay();
        MapUnit settler = null;
        // At most four presses are made, and the first selected unit whose stat 4 is 0 is taken.
        for (int i = 0; i < 4 && settler == null; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT); // next unit
            GameDriver.frames(10);
            MapUnit unit = (MapUnit) GameDriver.field("activeUnit");
            if (unit != null && unit.getStat(4) == 0) {
                settler = unit;
            }
        }
        assertNotNull("a Settler is selected", settler);
        Engine.selectItem(0, 4);
        // The frame is read before founding, so the comparison below catches any change that
        // founding the city makes.
        int download = Engine.elementFrame;
        GameDriver.press(42); // * : the unit's orders, Found city first
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(30);
        Tile tile = GameScreen.getTile(settler.posX, settler.posY);
        assertTrue("a city on the Settler's cell", tile.hasCity());
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        boolean city = false;
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            city |= u.isCity() && u.getStat(0) == settler.getStat(0) && u.posX == settler.posX && u.posY == settler.posY;
        }
        assertTrue("the player's city", city);
        assertEquals("the Settler is gone", -1, units.indexOf(settler, 0));
        Engine.selectItem(0, 4);
        assertEquals("the main menu's Download row keeps its text", download, Engine.elementFrame);
        // the new city ends each turn's update with its food stock below 0: it starves down to size 1 and keeps that
        MapUnit town = CityProductionTest.city();
        // The count is read once from the starting size, so a city of size 3 gets three starving
        // turns before the check.
        for (int turn = town.getStat(1); turn > 0; turn--) {
            town.setStat(24, -town.getGrowthRate() - 1);
            town.beginTurn();
        }
        assertEquals("the starving city keeps its one citizen", 1, town.getStat(1));
        assertEquals("its food stock starts again at 0", 0, town.getStat(24));
    }
}
