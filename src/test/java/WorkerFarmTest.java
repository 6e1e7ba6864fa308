/*
 * Drives a quick game through founding a city, ordering a worker onto one of the city's grassland
 * or plains cells to build a farm, and ending turns until the farm is on the map. Each step waits
 * on a game state or a frame count through GameDriver before the next input, so each key press
 * reaches the intended screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorkerFarmTest {
    @Test
    public void aWorkersFarmOnACellOfANewCityIsBuiltAfterItsTurns() throws Exception {
        GameDriver.quickPlay();
        MapUnit city = null;
        // At most four next-unit presses; the settler is the active unit whose stat 4 is 0, and
        // the loop stops once it has founded a city.
        for (int i = 0; i < 4 && city == null; i++) {
            GameDriver.press(GameDriver.RIGHT_SOFT); // next unit: the settler founds a city
            GameDriver.frames(10);
            MapUnit unit = (MapUnit) GameDriver.field("activeUnit");
            if (unit != null && unit.getStat(4) == 0) {
                city = unit.foundCity();
            }
        }
        assertNotNull("a city", city);
        GameDriver.frames(10);
        GameDriver.press(GameDriver.RIGHT_SOFT); // a research first, then the city's build
        GameDriver.until(20, 50);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.until(8, 50);
        GameDriver.frames(10);
        CityProductionTest.chooseBuild(city);
        // a grassland or plains cell the city claimed; a worker stands there as a city's build does
        Tile cell = null;
        int[] xy = new int[2];
        // Tries neighbour directions 0 to 5; getNeighborOffset writes each cell's coordinates into
        // xy, and the first empty matching cell is kept.
        for (int d = 0; d < 6 && cell == null; d++) {
            GameDriver.call("getNeighborOffset", new Class[] {int.class, int.class, int.class, int[].class}, city.posX, city.posY, d, xy);
            Tile t = GameScreen.getTile(xy[0], xy[1]);
            if (t != null && (t.typeIndex == 40 || t.typeIndex == 42) && t.firstUnit() == null) {
                cell = t;
            }
        }
        assertNotNull("a grassland or plains cell by the city", cell);
        assertSame("the city claimed it", city, cell.ownerCity);
        MapUnit worker = GameScreen.createUnit(1, 4, 1, true);
        GameScreen.placeUnit(worker, city.getOwner(), cell.row, cell.col);
        // With no active unit, the tap on the worker picks it instead of leaving the earlier unit
        // selected.
        GameDriver.setField("activeUnit", null);
        GameDriver.frames(5);
        // The cursor takes screen coordinates, so the camera offset is subtracted from the
        // worker's map pixel position.
        GameDriver.cursorTo(worker.screenX - (Integer) GameDriver.field("cameraX"), worker.screenY - (Integer) GameDriver.field("cameraY"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(10);
        assertSame("the worker picked", worker, GameDriver.field("activeUnit"));
        GameDriver.press('*'); // its orders
        GameDriver.frames(5);
        // Moves down the orders list, at most six entries, until the focused item's frame is the
        // farm order.
        for (int k = 0; k < 6; k++) {
            Engine.selectItem(29, (Integer) GameDriver.field("pickedItem"));
            if (Engine.elementFrame == 10) { // Build farm
                break;
            }
            GameDriver.press(GameDriver.DOWN);
            GameDriver.frames(2);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(20);
        int turn = (Integer) GameDriver.field("turnCount");
        // Waits five turns, capped at 40 end-turn rounds so a stalled game ends the loop instead
        // of hanging.
        for (int i = 0; i < 40 && (Integer) GameDriver.field("turnCount") < turn + 5; i++) {
            MapUnit idle = (MapUnit) GameDriver.field("activeUnit");
            if (idle != null && !idle.isCity() && idle != worker) {
                idle.sleep(); // the city's new Settlers waits
            } else if (idle == city && city.currentBuild == null) { // and the city takes the first build again
                CityProductionTest.cursorTo(city);
                GameDriver.press(GameDriver.FIRE);
                GameDriver.until(18, 30);
                GameDriver.frames(10);
                GameDriver.press(GameDriver.FIRE);
                GameDriver.until(8, 30);
            }
            CityProductionTest.endTurn(true);
        }
        Tile farm = GameScreen.getTile(cell.row, cell.col);
        assertTrue("a farm on the cell, type " + farm.typeIndex, farm.typeIndex == 10 || farm.typeIndex == 11);
    }
}
