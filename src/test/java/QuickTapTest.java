/*
 * Selects the next unit, puts the cursor on it, then taps a free neighbouring cell and checks that
 * the unit stays active, window 25's low 16 bits hold 4, and the focus is that cell.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A quick tap, pressed and let go within one frame, on a cell the selected unit can reach. */
public class QuickTapTest {
    @Test
    public void aQuickTapOnAReachableCellOpensTheGoPopup() throws Exception {
        GameDriver.quickPlay();
        GameDriver.press(GameDriver.RIGHT_SOFT); // next unit
        GameDriver.frames(10);
        final MapUnit unit = (MapUnit) GameDriver.field("activeUnit");
        assertNotNull("a unit is selected", unit);
        // The unit's screen position is its map pixel position less the camera offset.
        GameDriver.cursorTo(unit.screenX - (Integer) GameDriver.field("cameraX"), unit.screenY - (Integer) GameDriver.field("cameraY"));
        Tile cell = GameDriver.freeCellNextTo(unit);
        final int[] xy = new int[2];
        GameScreen.tileToScreen(cell.row, cell.col, xy);
        // Press and release go in one event-thread task, so that no game frame runs between them.
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                ((Engine) MathUtil.screen).pointerPressed(xy[0], xy[1]);
                ((Engine) MathUtil.screen).pointerReleased(xy[0], xy[1]);
            }
        });
        GameDriver.frames(5);
        assertSame("the unit was dropped", unit, GameDriver.field("activeUnit"));
        assertEquals("no go popup", 4, ((int[]) GameDriver.field("windowStates"))[25] & 65535);
        assertEquals("the popup's cell", cell.row + "," + cell.col, GameDriver.field("focusX") + "," + GameDriver.field("focusY"));
    }
}
