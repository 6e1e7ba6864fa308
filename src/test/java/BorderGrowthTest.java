import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class BorderGrowthTest {
    /**
     * Quick play; once a rival has a city, the player's warriors stand on the free land around it and its
     * culture is at its border's next growth: the turn ends with no exception (the frame loop prints what
     * it catches) and the border has grown over a cell with a player's warrior.
     */
    @Test
    public void aRivalsBorderGrowsUnderThePlayersUnits() throws Exception {
        GameDriver.quickPlay();
        // Plays until the player's second turn; with no rival city by then, city stays null and
        // the search below throws.
        for (int i = 0; i < 20 && ((Integer) GameDriver.field("turnCount") < 2 || GameScreen.turnSide != GameScreen.playerCiv); i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT); // the units left to move, then end of turn
            GameDriver.frames(20);
        }
        MapUnit city = null;
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            // The last rival city in the list is the one kept.
            city = u.isCity() && u.getOwner() != GameScreen.playerCiv ? u : city;
        }
        ObjectList mine = new ObjectList();
        for (int row = 0; row < GameScreen.mapRows; row++) {
            for (int col = 0; col < GameScreen.mapCols; col++) {
                Tile t = GameScreen.tiles[row][col];
                Class[] ints = {int.class, int.class, int.class, int.class};
                // Only free, unblocked, empty cells outside every border and within two cells of
                // the city, so growth can only cover these.
                if (t.ownerCity == null && t.isFree() && !t.blocked && t.firstUnit() == null
                        && (Integer) GameDriver.call("hexDistance", ints, city.posX, city.posY, row, col) <= 2) {
                    MapUnit warrior = GameScreen.createUnit(1, 4, 2, true);
                    GameScreen.placeUnit(warrior, GameScreen.playerCiv, row, col);
                    warrior.movePoints = 0;
                    mine.add(t);
                }
            }
        }
        // Culture (stat 20) set to the growth threshold, so the border grows when this turn ends.
        city.setStat(20, city.getUpgradeThreshold());
        int turn = (Integer) GameDriver.field("turnCount");
        PrintStream err = System.err;
        ByteArrayOutputStream caught = new ByteArrayOutputStream();
        System.setErr(new PrintStream(caught, true));
        try {
            // Up to 40 presses to get through the rivals' play to the next turn.
            for (int i = 0; i < 40 && (Integer) GameDriver.field("turnCount") < turn + 1; i++) {
                GameDriver.press(GameDriver.RIGHT_SOFT);
                GameDriver.frames(20);
            }
        } finally {
            System.setErr(err);
        }
        assertEquals("no exception", "", caught.toString());
        boolean grown = false;
        for (int i = 0; i < mine.size; i++) {
            // One covered cell is enough.
            grown |= ((Tile) mine.items[i]).ownerCity == city;
        }
        assertTrue("grown over a player's unit", grown);
    }
}
