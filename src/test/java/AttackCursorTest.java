import static org.junit.Assert.*;

import org.junit.Test;

public class AttackCursorTest {
    /** Quick play; the player's warrior attacks a rival's warrior next to it: back on the map, the arrows move the cursor. */
    @Test
    public void theCursorMovesAfterAnAttack() throws Exception {
        GameDriver.quickPlay();
        MapUnit mine = GameDriver.warrior(true);
        Tile free = GameDriver.rivalWarriorNextTo(mine);
        GameDriver.attack(mine, free, true);
        int x = (Integer) GameDriver.field("minimapX");
        GameDriver.press(GameDriver.LEFT);
        assertTrue("the cursor moved", (Integer) GameDriver.field("minimapX") < x);
    }
}
