import static org.junit.Assert.*;

import org.junit.Test;

/** A research chosen on the research screen after a tap on the map: back on the map, taps pick a unit and its go popup. */
public class ResearchPickTest {
    @Test
    public void mapTapsAnswerAfterAResearchChoice() throws Exception {
        GameDriver.quickPlay();
        CityProductionTest.foundCity();
        Tile free = GameDriver.freeCellNextTo(CityProductionTest.city());
        // A second unit beside the city, to be selected by a tap once the research screen has
        // closed.
        MapUnit warrior = GameScreen.createUnit(1, 4, 2, true);
        GameScreen.placeUnit(warrior, GameScreen.playerCiv, free.row, free.col);
        GameDriver.frames(5);
        // a tap high on the map: the cursor stays there, over the research screen's window 13 (element 10)
        GameDriver.tap(120, 70);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Even after the map tap, the smart button must open the research screen (state 20).
        assertTrue("no research screen", GameDriver.until(20, 50));
        GameDriver.frames(10);
        // FIRE takes the focused research and goes back to the map (state 8).
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(8, 50));
        GameDriver.frames(10);
        // Taps take screen coordinates: the unit's position less the camera offset.
        int dx = (Integer) GameDriver.field("cameraX"), dy = (Integer) GameDriver.field("cameraY");
        GameDriver.tap(warrior.screenX - dx, warrior.screenY - dy); // selects it
        GameDriver.frames(10);
        assertSame("the tap on the warrior", warrior, GameScreen.activeUnit);
        Tile next = GameDriver.freeCellNextTo(warrior);
        int[] p = new int[2];
        GameScreen.tileToScreen(next.row, next.col, p);
        GameDriver.tap(p[0], p[1]);
        GameDriver.frames(5);
        // The low 16 bits of window 25's entry must read 4.
        assertEquals("go popup", 4, ((int[]) GameDriver.field("windowStates"))[25] & 65535);
    }
}
