/*
 * Selects a unit with the next-unit soft key, moves it to a neighbouring cell through GameDriver,
 * and checks that its position changed and its move points dropped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoveUnitTest {
    @Test
    public void aSelectedUnitMovesToTheCellPickedWithTheCursorAndSpendsItsMoves() throws Exception {
        GameDriver.quickPlay();
        GameDriver.press(GameDriver.RIGHT_SOFT); // next unit
        GameDriver.frames(10);
        MapUnit unit = (MapUnit) GameDriver.field("activeUnit");
        assertNotNull("a unit is selected", unit);
        int x = unit.posX, y = unit.posY, moves = unit.movePoints;
        GameDriver.moveToANeighbour(unit);
        assertTrue("moved", unit.posX != x || unit.posY != y);
        assertTrue("moves spent", unit.movePoints < moves);
    }
}
