import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play: the settler founds a city, the city is given a build, and after some turns it stands on the map; the city grows. */
public class CityProductionTest {
    @Test
    public void aChosenBuildCompletesIntoAUnit() throws Exception {
        GameDriver.quickPlay();
        foundCity();
        MapUnit city = city();
        assertNotNull("the settler founded no city", city);
        // Type 0 count before the build; the end check expects exactly one more of the built type.
        int settlers = countOwn(0);
        int size = city.getStat(1);
        // the smart button asks for a research first (state 20): the first one is taken
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.until(20, 50));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(8, 50));
        GameDriver.frames(10);
        chooseBuild(city);
        assertNotNull("nothing in production", city.currentBuild);
        int type = city.currentBuild.getStat(4);
        // Up to 40 turns; currentBuild goes back to null once the unit is done.
        for (int t = 0; t < 40 && city.currentBuild != null; t++) {
            endTurn(true);
        }
        assertNull("the build never completed", city.currentBuild);
        assertEquals(settlers + 1, countOwn(type));
        // meanwhile its food (stat 24) reached its growth target (stat 25) and the city grew
        assertTrue("the city never grew", city.getStat(1) > size);
    }

    /**
     * Key code 42 is '*'.
     */
    private static final int KEY_STAR = 42;

    /**
     * Read as a Number, so fields of any integral type convert.
     */
    private static int fi(String name) {
        return ((Number) GameDriver.field(name)).intValue();
    }

    /**
     * The smart button selects the city that builds nothing and opens its production screen, fire
     * there takes the first build.
     */
    static void chooseBuild(MapUnit city) {
        // Checking the active unit catches a smart button that picked something other than the
        // city.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.frames(10);
        assertEquals(city, GameDriver.field("activeUnit"));
        assertTrue("no production screen", GameDriver.until(18, 30));
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(8, 30));
    }

    /** The smart button selects the settler, * opens its command bar: Found City (order 8). */
    static void foundCity() {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.frames(10);
        GameDriver.press(KEY_STAR);
        GameDriver.frames(5);
        command(8);
    }

    private static void command(int order) {
        // selectItem on window 29 at the picked row puts that row's order in elementFrame; after
        // six rows with no match, fire takes the row reached.
        for (int k = 0; k < 6; k++) {
            Engine.selectItem(29, fi("pickedItem"));
            if (Engine.elementFrame == order) {
                break;
            }
            GameDriver.press(GameDriver.DOWN);
            GameDriver.frames(2);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(20);
    }

    static MapUnit city() {
        ObjectList all = (ObjectList) GameDriver.field("allUnits");
        for (int i = 0; i < all.size; i++) {
            MapUnit u = (MapUnit) all.get(i);
            // Category 0 owned by the player (stat 0): the first such unit is returned, null if
            // there is none.
            if (u.category == 0 && u.getStat(0) == fi("playerCiv")) {
                return u;
            }
        }
        return null;
    }

    private static int countOwn(int type) {
        int n = 0;
        ObjectList all = (ObjectList) GameDriver.field("allUnits");
        for (int i = 0; i < all.size; i++) {
            MapUnit u = (MapUnit) all.get(i);
            // Counts only category 1 units of the player with the given type.
            n += u.category == 1 && u.getStat(0) == fi("playerCiv") && u.getStat(4) == type ? 1 : 0;
        }
        return n;
    }

    /** Moves the map cursor with the arrow keys onto the unit. */
    static void cursorTo(MapUnit u) {
        short[] r = new short[4];
        // At most 80 presses; stops once the cursor is within 4 pixels of the unit's rectangle
        // centre on both axes.
        for (int i = 0; i < 80; i++) {
            u.getScreenRect(r, u.screenX - fi("cameraX"), u.screenY - fi("cameraY"));
            int dx = r[0] + r[2] / 2 - fi("cursorScreenX"), dy = r[1] + r[3] / 2 - fi("cursorScreenY");
            // Horizontal distance is closed first, then vertical.
            int key = dx > 4 ? GameDriver.RIGHT : dx < -4 ? GameDriver.LEFT : dy > 4 ? GameDriver.DOWN : dy < -4 ? GameDriver.UP : 0;
            if (key == 0) {
                return;
            }
            GameDriver.press(key);
        }
    }

    /** Ends the turn with the smart button; an idle unit is put to sleep (order 2), a research is picked if asked. */
    static void endTurn(boolean pickResearch) {
        // The smart button's frame is read before the press; on frame 6 the unit it then selects
        // is put to sleep.
        Engine.selectItem(18, 0);
        int smart = Engine.elementFrame;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.frames(5);
        if (smart == 6) {
            GameDriver.press(KEY_STAR);
            GameDriver.frames(5);
            command(2);
        } else if (GameScreen.state == 20 && pickResearch) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.until(8, 50);
        }
        GameDriver.frames(25);
    }
}
