import static org.junit.Assert.*;

import org.junit.Test;

public class DialogNoTest {
    /**
     * Quick play; the player's warrior is sent at a rival's warrior next to it and the declaration of war is
     * answered No: back on the map, 5 on a free cell next to the warrior still opens its go popup.
     */
    @Test
    public void afterNoTheMapTakesFire() throws Exception {
        GameDriver.quickPlay();
        MapUnit mine = GameDriver.warrior(true);
        Tile free = GameDriver.rivalWarriorNextTo(mine);
        GameDriver.attack(mine, free, false);
        // The move points before the second move; fewer afterwards shows that the No answer left
        // the map still taking 5 on a cell.
        int moves = mine.movePoints;
        GameDriver.moveToANeighbour(mine);
        assertTrue("it moved", mine.movePoints < moves);
    }
}
