import static org.junit.Assert.*;

import org.junit.Test;

/** The status bar's gold and income (window 40, element 2) once a city is founded. */
public class FoundCityIncomeTest {
    @Test
    public void foundingACityCountsTheIncomeAtOnce() throws Exception {
        GameDriver.quickPlay();
        for (int i = 0; i < 4 && (GameScreen.activeUnit == null || GameScreen.activeUnit.getStat(4) != 0); i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT); // next unit, up to the Settler
            GameDriver.frames(10);
        }
        GameDriver.press(42); // * : Found city
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(30);
        String shown = bar();
        // Recomputes the figures the way the map's start does and redraws the bar. If founding had
        // already counted the income, the text stays the same.
        GameDriver.call("updateHudValues", new Class[0]); // as the map's start counts them
        GameDriver.call("updateStatusPanel", new Class[] {boolean.class}, true);
        assertEquals(bar(), shown);
    }

    private static String bar() throws Exception {
        // Engine.text is private; reflection reads row 40, element 2, the bar's gold and income.
        java.lang.reflect.Field text = Engine.class.getDeclaredField("text");
        text.setAccessible(true);
        return ((String[][]) text.get(null))[40][2];
    }
}
