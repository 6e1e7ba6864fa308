import static org.junit.Assert.*;

import org.junit.Test;

public class AttackCursorTest {
    /**
     * Quick play; the player's warrior attacks a rival's warrior next to it: back on the map, the arrows move the cursor.
     * Then, at war, it attacks another from the popup's button, with no dialog after it: the arrows still move the cursor.
     */
    @Test
    public void theCursorMovesAfterAnAttack() throws Exception {
        GameDriver.quickPlay();
        MapUnit mine = GameDriver.warrior(true);
        // The tile holds the rival warrior that attack targets.
        Tile free = GameDriver.rivalWarriorNextTo(mine);
        GameDriver.attack(mine, free, true);
        int x = (Integer) GameDriver.field("cursorScreenX");
        GameDriver.press(GameDriver.LEFT);
        assertTrue("the cursor moved", (Integer) GameDriver.field("cursorScreenX") < x);

        Tile foe = GameDriver.rivalWarriorNextTo(mine);
        foe.firstUnit().setStat(8, 200); // it outlives the attack
        mine.movePoints = mine.getStat(32); // the warrior's moves back
        mine.hasAttacked = false;
        // The right soft key cycles units until the warrior is active again, at most four presses.
        for (int i = 0; i < 4 && GameScreen.activeUnit != mine; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.frames(10);
        }
        int[] p = new int[2];
        GameScreen.tileToScreen(foe.row, foe.col, p);
        GameDriver.cursorTo(p[0], p[1]);
        GameDriver.press(GameDriver.FIRE); // the attack popup
        GameDriver.frames(10);
        // The popup's button is 31 pixels above the target cell's screen point.
        GameDriver.cursorTo(p[0], p[1] - 31); // its button
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(100);
        // Its health drops below 200 only if the attack took place.
        assertTrue("no attack", foe.firstUnit().getStat(8) < 200);
        x = (Integer) GameDriver.field("cursorScreenX");
        GameDriver.press(GameDriver.LEFT);
        assertTrue("the cursor moved after the attack at war", (Integer) GameDriver.field("cursorScreenX") < x);
    }
}
