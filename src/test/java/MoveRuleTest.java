/*
 * Checks the path finder's land rule on a quick play map: for the player's first non-city unit,
 * findPath must refuse every sea cell off the border and must find a one-step path to each free
 * land neighbour.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoveRuleTest {
    @Test
    public void aLandUnitFindsAWayToALandCellButNeverOntoTheSea() throws Exception {
        GameDriver.quickPlay();
        int player = (Integer) GameDriver.field("playerCiv");
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        MapUnit unit = null;
        // The loop stops at the first match, because unit is set back to null for every unit that
        // does not qualify.
        for (int i = 0; i < units.size && unit == null; i++) {
            MapUnit u = (MapUnit) units.items[i];
            unit = u.getStat(0) == player && !u.isCity() ? u : null;
        }
        ObjectList path = new ObjectList();
        int land = 0, sea = 0;
        for (int x = 0; x < GameScreen.mapRows; x++) {
            for (int y = 0; y < GameScreen.mapCols; y++) {
                Tile t = GameScreen.getTile(x, y);
                // Border cells are left out of both checks; a negative level is what the test
                // treats as sea.
                if (t.level < 0 && !GameScreen.isBorderTile(x, y)) {
                    assertFalse("no way onto the sea at " + x + "," + y,
                            GameScreen.findPath(path, unit.posX, unit.posY, x, y, player, 0, true, 71, false));
                    sea++;
                }
            }
        }
        for (int dir = 0; dir < 6; dir++) {
            Tile t = GameScreen.getNeighborAt(unit.posX, unit.posY, dir);
            if (t.level >= 0 && t.firstUnit() == null && !GameScreen.isBorderTile(t.row, t.col)) {
                assertTrue("a way to the land next to it at " + t.row + "," + t.col,
                        GameScreen.findPath(path, unit.posX, unit.posY, t.row, t.col, player, 0, true, 71, false));
                assertEquals("one step", 1, path.size);
                land++;
            }
        }
        // Fails a run that tried nothing, for example a unit with no free, non-border land cell
        // among its six neighbours.
        assertTrue("sea and land cells tried", sea > 0 && land > 0);
    }
}
