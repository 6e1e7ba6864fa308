import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play: a technology chosen on the research screen is learnt after its turns, and a new choice is offered. */
public class ResearchTest {
    @Test
    public void aChosenTechnologyIsLearnt() throws Exception {
        GameDriver.quickPlay();
        CityProductionTest.foundCity();
        // with a city and nothing researched, the smart button opens the research screen
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("no research screen", GameDriver.until(20, 50));
        GameDriver.frames(10);
        // RIGHT moves the focus; the test uses whichever technology ends up focused.
        GameDriver.press(GameDriver.RIGHT);
        // techList indexed by techIndex gives the id of the focused technology.
        int tech = ((int[]) GameDriver.field("techList"))[fi("techIndex")];
        assertFalse(GameScreen.isResearched(tech, true));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(8, 50));
        assertEquals(tech, GameScreen.researchTech);
        GameDriver.frames(10);
        // the city builds, so that the smart button ends the turns
        CityProductionTest.chooseBuild(CityProductionTest.city());
        // At most 40 turns; the loop stops once researchTech changes, which after learning is -1.
        for (int t = 0; t < 40 && GameScreen.researchTech == tech; t++) {
            CityProductionTest.endTurn(false);
        }
        assertTrue("the technology was not learnt", GameScreen.isResearched(tech, true));
        assertEquals(-1, GameScreen.researchTech);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("no new choice", GameDriver.until(20, 50));
        // The focused technology of the new choice must not be the one just learnt.
        assertFalse(((int[]) GameDriver.field("techList"))[fi("techIndex")] == tech);
    }

    /**
     * Reads a numeric field as an int, whatever boxed type it has.
     */
    private static int fi(String name) {
        return ((Number) GameDriver.field(name)).intValue();
    }
}
