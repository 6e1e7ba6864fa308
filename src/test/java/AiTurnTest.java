import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * Plays whole turns of the rivals through the real frame loop; the 400-press cap turns a stuck
 * turn into a failed turn assertion rather than a hang.
 */
public class AiTurnTest {
    /**
     * Quick play, ten turns ended with the right soft key: the rivals play theirs without an exception (the
     * frame loop prints what it catches), each founds a city, their cities build units and their units move.
     */
    @Test
    public void tenTurnsTheRivalsFoundBuildAndMove() throws Exception {
        GameDriver.quickPlay();
        int player = GameScreen.playerCiv;
        // The same list object is read again after the turns, so units founded or built meanwhile
        // are counted from it.
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        ObjectList warriors = new ObjectList();
        StringBuffer start = new StringBuffer();
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            // Only the rivals' type 2 units are tracked; their positions become one string to
            // compare after the turns.
            if (u.getOwner() != player && u.getStat(4) == 2) {
                warriors.add(u);
                start.append(u.posX).append(',').append(u.posY).append(' ');
            }
        }
        PrintStream err = System.err;
        ByteArrayOutputStream caught = new ByteArrayOutputStream();
        // Whatever the frame loop prints to standard error lands here; any text at all fails the
        // test.
        System.setErr(new PrintStream(caught, true));
        try {
            for (int i = 0; i < 400 && ((Integer) GameDriver.field("turnCount") < 11 || (Integer) GameDriver.field("turnSide") != player); i++) {
                GameDriver.press(GameDriver.RIGHT_SOFT); // the units left to move, then end of turn
                GameDriver.frames(20);
            }
        } finally {
            // Restored in finally so a failing press leaves standard error as it was for later
            // tests.
            System.setErr(err);
        }
        assertEquals("no exception", "", caught.toString());
        assertEquals("turn 11", 11, GameDriver.field("turnCount"));
        assertEquals(8, GameScreen.state);
        int cities = 0, built = 0;
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            if (u.getOwner() != player && u.isCity()) {
                cities++;
            } else if (u.getOwner() != player) {
                built++;
            }
        }
        assertTrue("a city each (two rivals)", cities >= 2);
        assertTrue("units built", built > 2);
        StringBuffer now = new StringBuffer();
        for (int i = 0; i < warriors.size; i++) {
            MapUnit u = (MapUnit) warriors.items[i];
            now.append(u.posX).append(',').append(u.posY).append(' ');
        }
        // Compared as one string, so a single warrior that moved is enough.
        assertFalse("their warriors moved", start.toString().equals(now.toString()));
    }
}
