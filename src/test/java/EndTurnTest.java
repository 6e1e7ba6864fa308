import static org.junit.Assert.*;

import org.junit.Test;

public class EndTurnTest {
    @Test
    public void endingTheTurnLetsTheRivalsPlayAndGivesTheMovesBack() throws Exception {
        GameDriver.mainMenu();
        GameDriver.pickMenuRow(0);
        for (int i = 0; i < 60 && GameScreen.state != 8; i++) {
            GameDriver.frames(10);
            if (i % 5 == 4) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        GameDriver.frames(20);
        int player = (Integer) GameDriver.field("scrollY");
        GameDriver.press(GameDriver.RIGHT_SOFT); // next unit
        GameDriver.frames(10);
        MapUnit unit = (MapUnit) GameDriver.field("activeUnit");
        int moves = unit.movePoints;
        moveToANeighbour(unit);
        assertTrue("moves spent", unit.movePoints < moves);
        // the right soft key selects the units left to move, then ends the turn
        for (int i = 0; i < 20 && ((Integer) GameDriver.field("combatTimer") < 2 || (Integer) GameDriver.field("scrollLimit") != player); i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.frames(20);
        }
        assertEquals("the go popup closed", 0, ((int[]) GameDriver.field("pathXs"))[25] & 65535);
        assertEquals("turn 2", 2, GameDriver.field("combatTimer"));
        assertEquals("the player's side again", player, GameDriver.field("scrollLimit"));
        assertEquals("moves back", unit.getStat(32), unit.movePoints);
        ObjectList units = (ObjectList) GameDriver.field("pendingUnits");
        boolean rivalCity = false;
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            rivalCity |= u.isCity() && u.getStat(0) != player;
        }
        assertTrue("a rival founded a city", rivalCity);
    }

    // Picks a neighbour cell with the cursor and 5, then the go popup's button.
    private static void moveToANeighbour(MapUnit unit) {
        int[][] neighbours = {{32, 0}, {-32, 0}, {16, 27}, {-16, 27}, {16, -27}, {-16, -27}};
        for (int k = 0; k < neighbours.length && (Integer) GameDriver.field("focusTimer") != 25; k++) {
            cursorTo(unit.screenX - (Integer) GameDriver.field("screenWidth") + neighbours[k][0],
                    unit.screenY - (Integer) GameDriver.field("screenHeight") + neighbours[k][1]);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(5);
            reselect(unit); // a cell it cannot reach drops the selection
        }
        cursorTo((Integer) GameDriver.field("minimapX"), (Integer) GameDriver.field("minimapY") - 31);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(90);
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
