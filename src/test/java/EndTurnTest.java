/*
 * Starts quick play, spends some of one unit's moves, ends the turn with the right soft key and
 * checks that play comes back to the player on turn 2 with the go popup closed, the moves restored
 * and a rival city on the map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndTurnTest {
    @Test
    public void endingTheTurnLetsTheRivalsPlayAndGivesTheMovesBack() throws Exception {
        GameDriver.quickPlay();
        int player = (Integer) GameDriver.field("playerCiv");
        GameDriver.press(GameDriver.RIGHT_SOFT); // next unit
        GameDriver.frames(10);
        MapUnit unit = (MapUnit) GameDriver.field("activeUnit");
        int moves = unit.movePoints;
        GameDriver.moveToANeighbour(unit);
        assertTrue("moves spent", unit.movePoints < moves);
        // the right soft key selects the units left to move, then ends the turn
        for (int i = 0; i < 20 && ((Integer) GameDriver.field("turnCount") < 2 || (Integer) GameDriver.field("turnSide") != player); i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.frames(20);
        }
        assertEquals("the go popup closed", 0, ((int[]) GameDriver.field("windowStates"))[25] & 65535);
        assertEquals("turn 2", 2, GameDriver.field("turnCount"));
        assertEquals("the player's side again", player, GameDriver.field("turnSide"));
        assertEquals("moves back", unit.getStat(32), unit.movePoints);
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        boolean rivalCity = false;
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            // A city counts when its stat 0 differs from the player's index.
            rivalCity |= u.isCity() && u.getStat(0) != player;
        }
        assertTrue("a rival founded a city", rivalCity);
    }
}
