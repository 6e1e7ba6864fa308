import static org.junit.Assert.*;

import org.junit.Test;

public class IdleCityTest {
    /** Quick play: the right soft key of a city that builds nothing (frame 4) opens its production screen; once a build is chosen it ends the turn. */
    @Test
    public void theSoftKeyOpensTheIdleCityThenEndsTheTurn() throws Exception {
        GameDriver.quickPlay();
        CityProductionTest.foundCity();
        GameDriver.press(GameDriver.RIGHT_SOFT); // the research to choose first
        assertTrue(GameDriver.until(20, 50));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(8, 50));
        GameDriver.frames(10);
        // Window 18, element 0 is the idle city's soft key; frame 4 is the one shown while a city
        // builds nothing.
        Engine.selectItem(18, 0);
        assertEquals("the idle city's soft key", 4, Engine.elementFrame);
        assertTrue("shown and enabled", Engine.elementVisible && Engine.elementEnabled);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("the city's production screen", GameDriver.until(18, 30));
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE); // the first build
        assertTrue(GameDriver.until(8, 30));
        // Up to 10 presses: the first ones may select units left to move, then one ends the turn.
        for (int i = 0; i < 10 && (Integer) GameDriver.field("turnCount") < 2; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.frames(20);
        }
        assertEquals("turn 2", 2, GameDriver.field("turnCount"));
    }
}
