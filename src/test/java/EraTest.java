import static org.junit.Assert.*;

import org.junit.Test;

/** Quick play: learning the first technology of the next era enters that era, once. */
public class EraTest {
    @Test
    public void aTechnologyOfTheNextEraAdvancesTheEra() throws Exception {
        GameDriver.quickPlay();
        CityProductionTest.foundCity();
        GameDriver.press(GameDriver.RIGHT_SOFT); // the research asked for first
        assertTrue(GameDriver.until(20, 50));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(8, 50));
        GameDriver.frames(10);
        CityProductionTest.chooseBuild(CityProductionTest.city());
        CityProductionTest.endTurn(false);
        assertEquals("Ancient era", 0, GameScreen.playerEra);

        // the research under way is Writing (tech 8, of the Classical era), learnt at the end of this turn
        GameScreen.researchTech = 8;
        // researchLeft is a short field, so the value is boxed as a Short; an Integer would be
        // refused by the reflective set.
        GameDriver.setField("researchLeft", (short) 1);
        CityProductionTest.endTurn(false);
        // The era message arrives as a dialog, state 12, within 100 frames.
        assertTrue("no era message", GameDriver.until(12, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(8, 50));
        assertEquals("Classical era", 1, GameScreen.playerEra);
    }
}
