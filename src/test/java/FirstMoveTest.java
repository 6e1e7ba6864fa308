/*
 * Picks the player's warrior with the map cursor rather than the next-unit key, moves it one cell
 * and checks that its position changed and that the go popup no longer shows state 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FirstMoveTest {
    @Test
    public void aUnitPickedWithTheCursorOnTheFirstTurnMovesAndTheGoPopupCloses() throws Exception {
        GameDriver.quickPlay();
        MapUnit warrior = GameDriver.warrior(true);
        // The unit's map position minus the camera offset gives the screen point the cursor must
        // reach.
        GameDriver.cursorTo(warrior.screenX - (Integer) GameDriver.field("cameraX"), warrior.screenY - (Integer) GameDriver.field("cameraY"));
        GameDriver.press(GameDriver.FIRE); // no right soft key before: 5 opens the chooser of the stack
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE); // and 5 picks its first unit
        GameDriver.frames(10);
        MapUnit unit = (MapUnit) GameDriver.field("activeUnit");
        assertNotNull("picked", unit);
        int x = unit.posX, y = unit.posY;
        GameDriver.moveToANeighbour(unit);
        assertTrue("moved", unit.posX != x || unit.posY != y);
        assertTrue("go popup (window 25) closed", (((int[]) GameDriver.field("windowStates"))[25] & 65535) != 4);
    }
}
