import static org.junit.Assert.*;

import org.junit.Test;

public class DiplomacyTest {
    /**
     * Quick play with a rival's warrior placed next to the player's: on the next turn the rival's leader
     * speaks (first contact, window 35); the first answer keeps the peace and brings the map back. The empire
     * panel (key 0) then opens the civilizations list (state 26) with the contacted rival; fire on its row
     * runs the diplomacy script's dialog, answered it goes back to the list, and the right soft key to the map.
     */
    @Test
    public void firstContactThenTheCivilizationsListTalksAndGoesBack() throws Exception {
        GameDriver.quickPlay();
        MapUnit mine = GameDriver.warrior(true), other = GameDriver.warrior(false);
        int side = other.getOwner();
        // At most six turns. The loop stops as soon as the state leaves 8 (the map), which is when
        // the leader's dialog opens.
        for (int turn = 2; turn < 8 && GameScreen.state == 8; turn++) {
            placeNextTo(mine, side); // the rival's units walk away during its turn: one stands there again
            // At most 20 presses per turn. Each press either selects a unit left to move or ends
            // the turn, so the loop stops once turnCount reaches this turn or the map is left.
            for (int i = 0; i < 20 && GameScreen.state == 8 && (Integer) GameDriver.field("turnCount") < turn; i++) {
                GameDriver.press(GameDriver.RIGHT_SOFT); // end of turn
                GameDriver.frames(20);
            }
        }
        GameDriver.frames(20);
        assertEquals("a leader speaks", 12, GameScreen.state);
        assertEquals("first contact", 23, GameDriver.field("dialogType"));
        // The low 16 bits of a window's entry hold its state; 4 is the state these tests read as
        // shown.
        assertEquals("in window 35", 4, ((int[]) GameDriver.field("windowStates"))[35] & 65535);
        assertEquals(35, GameDriver.field("pickedWindow"));
        GameDriver.press(GameDriver.FIRE); // the first answer: peace
        assertTrue(GameDriver.until(8, 60));
        // Value 4 in the rival side's flags is the contact mark this test checks.
        assertTrue("contact", (((short[]) GameDriver.field("sideFlags"))[side] & 4) != 0);
        assertFalse("at peace", GameScreen.isOpposing(GameScreen.playerCiv, side));

        GameDriver.frames(30);
        GameDriver.press(48); // key 0: the empire panel
        GameDriver.frames(20);
        for (int i = 0; i < 100; i++) { // the cursor onto its civilizations button
            // The civilizations button sits at screen point 96, 50; being within 4 pixels on both
            // axes counts as arrived.
            int dx = 96 - (Integer) GameDriver.field("cursorScreenX"), dy = 50 - (Integer) GameDriver.field("cursorScreenY");
            if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
                break;
            }
            // The horizontal distance is closed first, then the vertical, one key per press, for
            // at most 100 presses.
            GameDriver.press(Math.abs(dx) >= 4 ? (dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (dy > 0 ? GameDriver.DOWN : GameDriver.UP));
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("civilizations", GameDriver.until(26, 40));
        GameDriver.frames(10);
        assertEquals("the player and the rival", 2, GameDriver.field("civListCount"));
        // The list holds two rows and the rival is the one below the first, so one step down
        // reaches it.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE); // talk to the rival
        assertTrue("its answer", GameDriver.until(12, 40));
        GameDriver.frames(10);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("back to the list", GameDriver.until(26, 60));
        GameDriver.frames(10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("back to the map", GameDriver.until(8, 60));
    }

    // Places a warrior of the side on a free land cell next to the unit.
    private static void placeNextTo(MapUnit mine, int side) throws Exception {
        Tile t = GameDriver.freeCellNextTo(mine);
        // With no free neighbour cell nothing is placed, and the turn just ends.
        if (t != null) {
            GameScreen.placeUnit(GameScreen.createUnit(1, 4, 2, true), side, t.row, t.col);
        }
    }
}
