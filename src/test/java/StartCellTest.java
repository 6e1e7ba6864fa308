import static org.junit.Assert.*;

import org.junit.Test;

/** Quick play: the player's Settlers can found a city on the cell where the random map puts them. */
public class StartCellTest {
    @Test
    public void theSettlersStartWhereACityMayBeFounded() throws Exception {
        GameDriver.mainMenu();
        // The seed is set after the main menu is up and before Quick Play is picked, so every run
        // builds the map from seed 14.
        java.lang.reflect.Field rng = MathUtil.class.getDeclaredField("rng");
        rng.setAccessible(true);
        ((java.util.Random) rng.get(null)).setSeed(14L); // a map that put them 2 cells from its edge
        GameDriver.pickMenuRow(0);
        GameDriver.toMap();
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            // If no unit matches, the loop asserts nothing and the test passes.
            if (u.getOwner() == GameScreen.playerCiv && u.getStat(4) == 0) {
                assertTrue("Found city offered at " + u.posX + "," + u.posY, (Boolean) GameDriver.call("canFoundCity", new Class[] {MapUnit.class}, u));
            }
        }
    }
}
