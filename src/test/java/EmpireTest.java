import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The empire panel (window 39, key 0 on the map) opens with the empire's figures, its Goals, Civs and page buttons answer, and it closes. */
public class EmpireTest {
    @Test
    public void theEmpirePanelOpensAndGoesBack() throws Exception {
        GameDriver.quickPlay();
        CityProductionTest.foundCity();
        GameDriver.press(KEY_0);
        GameDriver.frames(10);
        assertTrue("the panel did not open", Engine.isMenuOpen(39));
        assertEquals(Boolean.TRUE, GameDriver.field("empireOpen"));
        // selectItem loads window 39, element 19 into Engine's item fields, so itemLabel reads
        // that element's text.
        Engine.selectItem(39, 19);
        assertEquals("Era: Ancient", Engine.itemLabel);
        // Goals: quick play's goal, the Spaceship, on the goals screen (state 22); the right soft key leads back
        cursorTo(2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("Goals did nothing", GameDriver.until(22, 30));
        GameDriver.frames(10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.until(8, 50));
        // Civs: the civilizations screen (state 26), back to the map with the panel, whose buttons still answer
        cursorTo(3);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("Civs did nothing", GameDriver.until(26, 30));
        GameDriver.frames(10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.until(8, 30));
        GameDriver.frames(10);
        // Element 5 is the next page button; after one press empirePage must read 1.
        cursorTo(5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertEquals("the next page button did nothing", 1, fi("empirePage"));
        GameDriver.frames(10);
        // Key 0 again closes the panel that it opened.
        GameDriver.press(KEY_0);
        GameDriver.frames(10);
        assertFalse("the panel did not close", Engine.isMenuOpen(39));
        assertEquals(Boolean.FALSE, GameDriver.field("empireOpen"));
    }

    private static final int KEY_0 = 48;

    /** Moves the cursor with the arrow keys onto element e of the panel. */
    private static void cursorTo(int e) {
        // The target is the element's position, which selectItem leaves in elementX and elementY.
        Engine.selectItem(39, e);
        int x = Engine.elementX, y = Engine.elementY;
        for (int k = 0; k < 60; k++) {
            int dx = x - fi("cursorScreenX"), dy = y - fi("cursorScreenY");
            // Horizontal first, then vertical. Within 4 pixels on both axes the key is 0 and the
            // cursor counts as there.
            int key = dx > 4 ? GameDriver.RIGHT : dx < -4 ? GameDriver.LEFT : dy > 4 ? GameDriver.DOWN : dy < -4 ? GameDriver.UP : 0;
            if (key == 0) {
                return;
            }
            // At most 60 presses; the method returns without failing if the cursor never arrives.
            GameDriver.press(key);
        }
    }

    private static int fi(String name) {
        // Read through Number, so the field may be any integer type.
        return ((Number) GameDriver.field(name)).intValue();
    }
}
