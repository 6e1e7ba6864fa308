import static org.junit.Assert.*;

import org.junit.Test;

/** Quick play: a city that builds something is given another build; Yes to "Change production?" starts it. */
public class ChangeProductionTest {
    @Test
    public void yesToChangeProductionStartsTheNewBuild() throws Exception {
        GameDriver.quickPlay();
        CityProductionTest.foundCity();
        MapUnit city = CityProductionTest.city();
        // The research is asked first and taken before any build, as in CityProductionTest.
        GameDriver.press(GameDriver.RIGHT_SOFT); // the research asked for first
        assertTrue(GameDriver.until(20, 50));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(8, 50));
        GameDriver.frames(10);
        CityProductionTest.chooseBuild(city);
        MapUnit first = city.currentBuild;

        CityProductionTest.cursorTo(city);
        GameDriver.press(GameDriver.FIRE); // the chooser of the cell: the warrior founded on, the city
        GameDriver.frames(10);
        // Down moves to the city, the second entry in the cell's chooser.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // the city's screen
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE); // its production screen
        assertTrue(GameDriver.until(18, 30));
        GameDriver.frames(10);
        GameDriver.press(GameDriver.DOWN); // the row of units
        GameDriver.press(GameDriver.RIGHT); // the next one
        GameDriver.press(GameDriver.FIRE);
        // Yes to "Change production?".
        GameDriver.yes();
        assertTrue(GameDriver.until(8, 30));
        assertNotNull("nothing in production", city.currentBuild);
        // Compared by type (stat 4): the new build must differ from the first.
        assertNotEquals("the old build stays", first.getStat(4), city.currentBuild.getStat(4));
    }
}
