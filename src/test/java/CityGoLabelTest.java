import static org.junit.Assert.*;

import org.junit.Test;

/** A unit sent onto one of the player's cities: the go popup's button (window 31, element 1) names the city. */
public class CityGoLabelTest {
    @Test
    public void theGoButtonOnACityCellNamesTheCity() throws Exception {
        GameDriver.quickPlay();
        CityProductionTest.foundCity();
        MapUnit city = CityProductionTest.city();
        GameScreen.removeUnit(GameDriver.warrior(true), false, false); // the warrior founded on: the city's cell to the city alone
        Tile free = GameDriver.freeCellNextTo(city);
        MapUnit warrior = GameScreen.createUnit(1, 4, 2, true);
        GameScreen.placeUnit(warrior, GameScreen.playerCiv, free.row, free.col);
        GameDriver.frames(5);
        // Unit screen coordinates are in map space; subtracting the camera gives cursor positions.
        int dx = (Integer) GameDriver.field("cameraX"), dy = (Integer) GameDriver.field("cameraY");
        GameDriver.cursorTo(warrior.screenX - dx, warrior.screenY - dy);
        GameDriver.press(GameDriver.FIRE); // selects it
        GameDriver.frames(10);
        GameDriver.cursorTo(city.screenX - dx, city.screenY - dy);
        GameDriver.press(GameDriver.FIRE); // the go popup over the city
        GameDriver.frames(5);
        // The window's state is in its low 16 bits; 4 there is the go popup.
        assertEquals("go popup", 4, ((int[]) GameDriver.field("windowStates"))[25] & 65535);
        // The engine's text table is private and static, read by reflection; [31][1] is window
        // 31's element 1.
        java.lang.reflect.Field text = Engine.class.getDeclaredField("text");
        text.setAccessible(true);
        // The expected label is the text whose id is the city's stat 7.
        assertEquals(MathUtil.getText(city.getStat(7)), ((String[][]) text.get(null))[31][1]);
    }
}
