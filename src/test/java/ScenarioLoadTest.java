/*
 * Plays every campaign level from 17 down to 4 through the campaign map, failing if a level misses
 * its map, has no units or objectives, or writes an exception to System.err; zeroing
 * objectivesLeft wins each level.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ScenarioLoadTest {
    /** From the campaign map (state 7), plays level L: its map (state 8). */
    private static void playLevel(int level) {
        // Moves the selection left until currentLevel matches, with at most 20 presses, so that
        // the assertion below reports a level that could not be reached.
        for (int i = 0; i < 20 && (Integer) GameDriver.field("currentLevel") != level; i++) {
            GameDriver.press(GameDriver.LEFT);
            GameDriver.frames(2);
        }
        assertEquals(level, GameDriver.field("currentLevel"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("no loading screen", GameDriver.until(3, 100));
        // FIRE is pressed again while state 3 lasts, up to 100 rounds of 20 frames each.
        for (int n = 0; n < 100 && GameScreen.state == 3; n++) {
            GameDriver.frames(20);
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.frames(20);
    }

    /** Every campaign level 17..4 loads (/3 through readLevel) and reaches its map without an exception. */
    @Test
    public void everyCampaignLevelLoads() throws Exception {
        GameDriver.mainMenu();
        byte[] profile = (byte[]) GameDriver.field("civProfile");
        // One profile byte per level: levels 4 to 17 set indices 123 through 136.
        for (int level = 4; level <= 17; level++) {
            profile[119 + level] = 1;
        }
        profile[2] = 1; // the ending was seen: a won level 17 goes back to the main menu
        GameDriver.pickMenuRow(1);
        assertTrue(GameDriver.until(5, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log is never cleared, so an exception from an earlier level also fails the checks of
        // every later level.
        System.setErr(new PrintStream(log, true));
        try {
            for (int level = 17; level >= 4; level--) {
                assertTrue("campaign map before level " + level, GameDriver.until(7, 200));
                GameDriver.frames(20);
                playLevel(level);
                assertEquals("level " + level + " map", 8, GameScreen.state);
                assertFalse("level " + level + ": " + log, log.toString().contains("Exception"));
                assertTrue("level " + level + " units", ((ObjectList) GameDriver.field("allUnits")).size > 0);
                assertTrue("level " + level + " objectives", (Integer) GameDriver.field("objectivesLeft") > 0);
                // With no objectives left, state 19 must follow, and its FIRE press leads back to
                // the campaign map.
                GameDriver.setField("objectivesLeft", 0);
                assertTrue(GameDriver.until(19, 100));
                GameDriver.frames(20);
                GameDriver.press(GameDriver.FIRE);
                if (level == 17) {
                    assertTrue(GameDriver.until(4, 200));
                    GameDriver.frames(20);
                    GameDriver.pickMenuRow(1);
                }
            }
        } finally {
            // Restored even when an assertion fails, so that later code writes to the real error
            // stream.
            System.setErr(err);
        }
    }
}
