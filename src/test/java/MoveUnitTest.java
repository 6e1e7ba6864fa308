import static org.junit.Assert.*;

import org.junit.Test;

public class MoveUnitTest {
    @Test
    public void aSelectedUnitMovesToTheCellPickedWithTheCursorAndSpendsItsMoves() throws Exception {
        toMap();
        GameDriver.press(GameDriver.RIGHT_SOFT); // next unit
        GameDriver.frames(10);
        MapUnit unit = (MapUnit) GameDriver.field("activeUnit");
        assertNotNull("a unit is selected", unit);
        int x = unit.posX, y = unit.posY, moves = unit.movePoints;
        int[][] neighbours = {{32, 0}, {-32, 0}, {16, 27}, {-16, 27}, {16, -27}, {-16, -27}};
        for (int k = 0; k < neighbours.length && (Integer) GameDriver.field("focusTimer") != 25; k++) {
            cursorTo(unit.screenX - (Integer) GameDriver.field("screenWidth") + neighbours[k][0],
                    unit.screenY - (Integer) GameDriver.field("screenHeight") + neighbours[k][1]);
            GameDriver.press(GameDriver.FIRE); // the cell: the go popup opens over it
            GameDriver.frames(5);
            reselect(unit); // a cell it cannot reach drops the selection
        }
        assertEquals("go popup", 25, GameDriver.field("focusTimer"));
        cursorTo((Integer) GameDriver.field("minimapX"), (Integer) GameDriver.field("minimapY") - 31); // its go button
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(90);
        assertTrue("moved", unit.posX != x || unit.posY != y);
        assertTrue("moves spent", unit.movePoints < moves);
    }

    private static void toMap() throws Exception {
        GameDriver.mainMenu();
        GameDriver.pickMenuRow(0);
        for (int i = 0; i < 60 && GameScreen.state != 8; i++) {
            GameDriver.frames(10);
            if (i % 5 == 4) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        GameDriver.frames(20);
    }

    private static void reselect(MapUnit unit) {
        for (int i = 0; i < 4 && GameDriver.field("activeUnit") != unit; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.frames(10);
        }
    }

    // Moves the map cursor with the arrow keys to the screen point x, y.
    private static void cursorTo(int x, int y) {
        for (int i = 0; i < 100; i++) {
            int dx = x - (Integer) GameDriver.field("minimapX"), dy = y - (Integer) GameDriver.field("minimapY");
            if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
                return;
            }
            GameDriver.press(Math.abs(dx) >= 4 ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP));
        }
    }
}
