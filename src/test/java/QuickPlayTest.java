/*
 * Starts a quick play game and checks the opening state: turn 1, the player's side to move, and at
 * least two of the player's non-city units, each with move points left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuickPlayTest {
    @Test
    public void quickPlayReachesTheMapOnTurnOneWithThePlayersUnits() throws Exception {
        GameDriver.quickPlay();
        assertEquals("turn counter (the HUD shows it less one)", 1, GameDriver.field("turnCount"));
        int player = (Integer) GameDriver.field("playerCiv");
        assertEquals("the player's side plays", player, GameDriver.field("turnSide"));
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        int mine = 0;
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            // A unit counts as the player's when stat 0 equals playerCiv.
            if (u.getStat(0) == player && !u.isCity()) {
                mine++;
                assertTrue("moves", u.movePoints > 0);
            }
        }
        assertTrue("the player has units", mine >= 2);
    }
}
