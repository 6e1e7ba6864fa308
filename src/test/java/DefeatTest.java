import static org.junit.Assert.*;

import org.junit.Test;

public class DefeatTest {
    /** A quick play game whose player disbands every unit is lost: the mission result says defeat, then the restart question. */
    @Test
    public void aRandomGameWithoutUnitsEndsInDefeat() throws Exception {
        GameDriver.quickPlay();
        for (int i = 0; i < 4 && GameScreen.state == 8 && GameDriver.playersUnits() > 0; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT); // next unit
            GameDriver.frames(10);
            GameDriver.disband();
        }
        assertTrue("the mission result", GameDriver.until(19, 100));
        assertEquals("defeat", 2, GameDriver.field("saveProgress"));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the restart question", GameDriver.until(12, 60));
        assertEquals(11, GameDriver.field("subState"));
    }
}
