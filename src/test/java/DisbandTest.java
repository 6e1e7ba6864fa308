import static org.junit.Assert.*;

import org.junit.Test;

public class DisbandTest {
    /** Disband removes the unit it was asked for, and no unit selected after it (quick play). */
    @Test
    public void disbandRemovesOnlyTheDisbandedUnit() throws Exception {
        GameDriver.quickPlay();
        MapUnit warrior = GameDriver.warrior(true);
        // The right soft key cycles through the units; at most four presses, and the assertion
        // below catches a miss.
        for (int i = 0; i < 4 && GameDriver.field("activeUnit") != warrior; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT); // next unit
            GameDriver.frames(10);
        }
        assertSame(warrior, GameDriver.field("activeUnit"));
        int before = GameDriver.playersUnits();
        GameDriver.disband();
        assertEquals("the warrior is gone", before - 1, GameDriver.playersUnits());
        // After disbanding no unit is selected; the right soft key selects the next one, here the
        // settler.
        for (int i = 0; i < 4 && GameDriver.field("activeUnit") == null; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT); // next unit (or end of turn): the settler
            GameDriver.frames(10);
        }
        MapUnit settler = (MapUnit) GameDriver.field("activeUnit");
        assertNotNull("the settler selected", settler);
        // Frames run first, so a unit removed late would already be missing from allUnits.
        GameDriver.frames(30);
        assertTrue("the selected unit stays", ((ObjectList) GameDriver.field("allUnits")).indexOf(settler, 0) != -1);
        assertEquals(8, GameScreen.state);
    }
}
