/*
 * The star key opens the world overview from the map, and a second press returns to the map (state
 * 8).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OverviewTest {
    @Test
    public void theStarKeyOpensTheWorldOverviewFromTheMapAndGoesBack() throws Exception {
        GameDriver.quickPlay();
        GameDriver.press('*');
        assertTrue("overview (state 25)", GameDriver.until(25, 100));
        GameDriver.frames(10);
        GameDriver.press('*');
        assertTrue("back on the map", GameDriver.until(8, 100));
    }
}
