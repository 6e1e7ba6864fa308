import static org.junit.Assert.*;

import org.junit.Test;

public class DefeatTest {
    /** A quick play game whose player disbands every unit is lost: the mission result says defeat, then the restart question, whose Yes goes back to the start of the last turn. */
    @Test
    public void aRandomGameWithoutUnitsEndsInDefeat() throws Exception {
        GameDriver.quickPlay();
        // Up to 10 presses to reach turn 2, the turn the restart goes back to.
        for (int i = 0; i < 10 && (Integer) GameDriver.field("turnCount") < 2; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT); // next unit, then the end of the turn
            GameDriver.frames(20);
        }
        assertTrue("the player's second turn", GameDriver.until(8, 300));
        GameDriver.frames(30);
        // At most four disbands; stops when the map screen closes or no units are left.
        for (int i = 0; i < 4 && GameScreen.state == 8 && GameDriver.playersUnits() > 0; i++) {
            // Right soft key until a unit is active, at most six presses.
            for (int k = 0; k < 6 && GameDriver.field("activeUnit") == null; k++) {
                GameDriver.press(GameDriver.RIGHT_SOFT); // next unit
                GameDriver.frames(10);
            }
            GameDriver.disband();
        }
        assertTrue("the mission result", GameDriver.until(19, 100));
        assertEquals("defeat", 2, GameDriver.field("gameResult"));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the restart question", GameDriver.until(12, 60));
        // Dialog type 11 is the restart question.
        assertEquals(11, GameDriver.field("dialogType"));
        GameDriver.frames(20);
        // Left moves to Yes before fire.
        GameDriver.press(GameDriver.LEFT); // yes
        GameDriver.press(GameDriver.FIRE);
        GameDriver.toMap();
        assertEquals("back at the start of the last turn", 2, GameDriver.field("turnCount"));
        // Two units again, those the player had when the turn began.
        assertEquals("with its units", 2, GameDriver.playersUnits());
    }
}
