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
        ((MapUnit) ((ObjectList) GameDriver.field("allUnits")).items[0]).foundCity();
        GameDriver.frames(20);
        // Category, type and position of every unit, taken before saving and compared after
        // loading.
        String units = units();
        int civ = (Integer) GameDriver.field("playerCiv");

        GameDriver.saveAndQuit();
        // Saving quick play sets bit value 4 of profile byte 0 and writes the record qpl.
        assertTrue("a quick play save", (((byte[]) GameDriver.field("civProfile"))[0] & 4) != 0);
        assertNotNull(MathUtil.readRecord("qpl"));
        GameDriver.frames(20);

        // Row 0 continues the saved game.
        GameDriver.pickMenuRow(0);
        GameDriver.toMap();
        assertEquals(civ, ((Integer) GameDriver.field("playerCiv")).intValue());
        assertEquals("the saved units", units, units());
        ObjectList list = (ObjectList) GameDriver.field("allUnits");
        for (int i = 0; i < list.size; i++) {
            MapUnit u = (MapUnit) list.items[i];
            // Units of category 1 must have their sprite sheet loaded again after the load.
            assertTrue("unit drawn with its sheet", u.category != 1 || u.sprite.getSprite() != null);
        }
        GameDriver.frames(20);
    }

    private static String units() {
        ObjectList list = (ObjectList) GameDriver.field("allUnits");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size; i++) {
            MapUnit u = (MapUnit) list.items[i];
            b.append(u.category).append(':').append(u.typeId).append('@').append(u.posX).append(',').append(u.posY).append(' ');
        }
        return b.toString();
    }
}
