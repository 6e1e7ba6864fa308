import static org.junit.Assert.*;

import org.junit.Test;

public class SleepTest {
    /** A settler put to Sleep is passed over by the right soft key, and Cancel orders in its orders wakes it. */
    @Test
    public void aSleepingSettlerIsPassedOverAndWokenByItsOrders() throws Exception {
        GameDriver.quickPlay();
        MapUnit warrior = GameDriver.warrior(true);
        // The warrior shares the settler's cell; moving it away leaves the cursor pick below only
        // the settler.
        selectWithNextUnit(warrior);
        GameDriver.moveToANeighbour(warrior); // the settler alone on its cell
        selectWithNextUnit(null);
        MapUnit settler = (MapUnit) GameDriver.field("activeUnit");
        order(2); // Sleep
        assertEquals("asleep", 3, settler.state);
        // Four presses, and none may select the sleeping settler again.
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.frames(20);
            assertNotSame("passed over", settler, GameDriver.field("activeUnit"));
        }
        GameDriver.frames(30);
        // deselectUnit is called by reflection, so that FIRE on the settler's cell selects it
        // through the cursor.
        GameDriver.call("deselectUnit", new Class[0]);
        GameDriver.cursorTo(settler.screenX - (Integer) GameDriver.field("cameraX"), settler.screenY - (Integer) GameDriver.field("cameraY"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertSame("picked with the cursor", settler, GameDriver.field("activeUnit"));
        order(18); // Cancel orders
        assertEquals("awake", 0, settler.state);
    }

    /** The right soft key (next unit) until the unit is selected; null: the settler (unit type 0). */
    private static void selectWithNextUnit(MapUnit unit) {
        // At most six presses; a unit not reached by then fails the test.
        for (int i = 0; i < 6; i++) {
            MapUnit a = (MapUnit) GameDriver.field("activeUnit");
            // null accepts any selected unit whose stat 4 is 0.
            if (a != null && (a == unit || unit == null && a.getStat(4) == 0)) {
                return;
            }
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.frames(10);
        }
        fail("not selected");
    }

    /** Opens the selected unit's orders with * and picks the order with the code, which must be there. */
    private static void order(int code) {
        GameDriver.frames(30);
        GameDriver.press(42);
        GameDriver.frames(10);
        // Five UPs move the focus to the top of the orders; up to six rows are then checked going
        // down.
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.UP);
        }
        for (int i = 0; i < 6; i++) {
            // After selectItem on window 29 with the focused item, elementFrame holds the code
            // compared.
            Engine.selectItem(29, (Integer) GameDriver.field("pickedItem"));
            if (Engine.elementFrame == code) {
                GameDriver.press(GameDriver.FIRE);
                GameDriver.frames(20);
                return;
            }
            GameDriver.press(GameDriver.DOWN);
        }
        fail("no order " + code);
    }
}
