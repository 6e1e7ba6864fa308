import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Quick play: the pause menu saves and quits to the main menu; Quick Play then continues the saved game,
 * with its city and units.
 */
public class SaveTest {
    @Test
    public void savedQuickPlayContinuesAsSaved() throws Exception {
        GameDriver.quickPlay();
        // a city in the saved game: the first unit (the player's settler) founds it
        ((MapUnit) ((ObjectList) GameDriver.field("pendingUnits")).items[0]).foundCity();
        GameDriver.frames(20);
        String units = units();
        int civ = (Integer) GameDriver.field("scrollY");

        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(GameDriver.until(14, 100));
        GameDriver.frames(20);
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        yes();
        yes();
        // the way back loads in slices of wall-clock time: these frames run at a phone's pace
        for (int i = 0; i < 600 && GameScreen.state != 4; i++) {
            GameDriver.frames(1);
            Thread.sleep(10);
        }
        assertEquals("back on the main menu", 4, GameScreen.state);
        assertTrue("a quick play save", (((byte[]) GameDriver.field("exploreXs"))[0] & 4) != 0);
        assertNotNull(MathUtil.readRecord("qpl"));
        GameDriver.frames(20);

        GameDriver.pickMenuRow(0);
        GameDriver.toMap();
        assertEquals(civ, ((Integer) GameDriver.field("scrollY")).intValue());
        assertEquals("the saved units", units, units());
        ObjectList list = (ObjectList) GameDriver.field("pendingUnits");
        for (int i = 0; i < list.size; i++) {
            MapUnit u = (MapUnit) list.items[i];
            assertTrue("unit drawn with its sheet", u.category != 1 || u.sprite.getSprite() != null);
        }
        GameDriver.frames(20);
    }

    /** Answers Yes in the open dialog (state 12): the focus to the Yes button, then fire. */
    private static void yes() {
        assertTrue(GameDriver.until(12, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(20);
    }

    private static String units() {
        ObjectList list = (ObjectList) GameDriver.field("pendingUnits");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size; i++) {
            MapUnit u = (MapUnit) list.items[i];
            b.append(u.category).append(':').append(u.typeId).append('@').append(u.posX).append(',').append(u.posY).append(' ');
        }
        return b.toString();
    }
}
