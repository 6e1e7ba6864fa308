/*
 * Plays the campaign path: main menu row 1, the civilization choice (state 5), then the campaign
 * map (state 7), where only level 4 is open. One objective is met by founding a city, and the rest
 * are cleared by setting objectivesLeft to 0. The test then checks the mission result (state 19)
 * and the civProfile bytes at offset 119 plus the level number. After that it plays level 5 and
 * checks that the level does not end at once and that every category-1 unit has a sprite.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CampaignTest {
    /** Picks the scenario under the cursor on the campaign map (state 7) and plays it: the map (state 8). */
    private static void playScenario() {
        GameDriver.press(GameDriver.FIRE);
        // Waits up to 100 steps for the loading screen, state 3.
        assertTrue("no loading screen", GameDriver.until(3, 100));
        // While state 3 holds, it runs 20 frames and presses FIRE, at most 100 times, until the
        // scenario's map takes over.
        for (int n = 0; n < 100 && GameScreen.state == 3; n++) {
            GameDriver.frames(20);
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals("the scenario's map", 8, GameScreen.state);
    }

    @Test
    public void winningAScenarioMarksItDoneAndOpensTheNext() throws Exception {
        GameDriver.mainMenu();
        GameDriver.pickMenuRow(1);
        assertTrue("choose a civilization", GameDriver.until(5, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the campaign map", GameDriver.until(7, 100));
        GameDriver.frames(20);
        // maxLevel starts at 4, which is the first campaign level's number.
        assertEquals("only the first scenario is open", 4, GameDriver.field("maxLevel"));
        playScenario();
        assertEquals(4, GameDriver.field("currentLevel"));
        int objectives = (Integer) GameDriver.field("objectivesLeft");
        assertTrue("the level's objectives", objectives > 0);

        // the first objective, Found a city: its trigger (event 14) marks it met
        ObjectList placed = (ObjectList) GameDriver.field("allUnits");
        for (int i = 0; i < placed.size; i++) {
            // Only the first category-1 unit with stat 4 equal to 0 founds a city; the break keeps
            // it to one.
            if (((MapUnit) placed.items[i]).getStat(4) == 0 && ((MapUnit) placed.items[i]).category == 1) {
                ((MapUnit) placed.items[i]).foundCity();
                break;
            }
        }
        GameDriver.frames(20);
        assertEquals("one objective met", objectives - 1, GameDriver.field("objectivesLeft"));

        // every objective met: the game's own check (checkGameOver) ends the level won
        GameDriver.setField("objectivesLeft", 0);
        assertTrue("the mission result", GameDriver.until(19, 100));
        GameDriver.frames(20);
        byte[] profile = (byte[]) GameDriver.field("civProfile");
        // With offset 119, level 4's byte is civProfile[123], which must read 2; level 5's is
        // civProfile[124], which must read 1.
        assertEquals("level 4 done", 2, profile[119 + 4]);
        assertEquals("level 5 open", 1, profile[119 + 5]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("back on the campaign map", GameDriver.until(7, 100));
        GameDriver.frames(20);
        assertEquals("the cursor on the opened level", 5, GameDriver.field("currentLevel"));

        // the next level plays on its own objectives, its units drawn
        playScenario();
        GameDriver.frames(30);
        // Thirty frames after the map opens, state 8 must still hold, so level 5 was not ended as
        // won or lost on arrival.
        assertEquals("level 5 not ended at once", 8, GameScreen.state);
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            if (u.category == 1) {
                // Every category-1 unit on the new level must have a loaded sprite frame.
                assertNotNull("unit sprite " + u.typeId, u.sprite.getSprite());
            }
        }
    }
}
