import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

    private static boolean optionResumed = false;
    private static boolean gameStarted;
    private static short repaintMode = 0;
    private static int previousState = -1;
    private static byte[] saveData;
    private static int[] paletteColors;
    private static boolean layoutReady;
    private static int[] tileColors;

    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static boolean paused;
    private static int listSize = 0;

    public static Tile[][] tiles;
    private static Tile selectedTile;
    private static Tile[] neighbourTiles;

    private static ObjectList pendingUnits = new ObjectList();
    private static ObjectList movedUnits = new ObjectList();
    public static ObjectList playerUnits = new ObjectList();

    public static MapUnit activeUnit = null;

    public static Sprite[] unitSprites = new Sprite[34];
    public static Image[] iconImages = new Image[35];

    private static boolean musicEnabled = false;

    public static int[] softKeyLabels = new int[4];
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollY;
    public static int researchCost;
    private static boolean techChosen;
    private static boolean[] tutorialShown = new boolean[55];

    private static short[] hintTexts;

    private static byte[] channelVolumes;
    private static byte[] channelTracks;
    private static StringBuffer textBuffer;
    private static byte[] resourcePairs;

    private static ObjectList unitStack;
    private static ObjectList unitPath;

    private static byte[][] diplomacyStates;
    private static byte[][] civilizationGroups;
    private static int[] reportCursor;
    private static boolean[][] contactMatrix;
    private static boolean[][] warMatrix;
    private static int[][] edgeIndices;
    private static int[][] cornerIndices;
    public static ObjectList visibleUnits;
    public static ObjectList nearbyUnits;

    public static short[][] replayEvents;
    private static byte[] historyData;
    private static byte[] historyOwners;

    private static Sprite menuSprite;

    public static void moveUnit(MapUnit unit, MapUnit target) {
        int prevOwner = unit.getOwner();
        unit.prevIndex = prevOwner;
        if (isPlayerUnit(unit)) {
            putSlot(2, unit);
        }
        releaseUnitTile(unit);
        unit.setStat(0, target.getOwner());
        unit.setStat(8, unit.getStat(9) >> 1);
        if (isPlayerUnit(unit)) {
            expandTerritory(unit.posX, unit.posY, unit.getVisionRange());
        }
        if (unit.isCapital()) {
            unit.setCapital(false);
            selectUnitById(prevOwner);
        }
        int totalUnits;
        if ((totalUnits = countEntitiesOfKind(unit.getOwner())) == 1) {
            unit.setCapital(true);
        }
        unit.switchState(0);
        addEntry(12, true);
        refreshDirtyMaps();
        markVisible(unit.posX, unit.posY, 2);
        if (isPlayerUnit(unit)) {
            unit.updateCityStats(false);
            refreshTotals(true, true);
            updateStatusPanel(true);
        }
    }

    public static void removeUnit(MapUnit unit) {
        for (int y = 0; y < mapPixelHeight; y++) {
            for (int x = 0; x < mapPixelWidth; x++) {
                Tile tile;
                if ((tile = getTile(y, x)).occupant == unit) {
                    tile.occupant = null;
                }
            }
        }
        Tile tile;
        updateTile(tile = getTile(unit.posX, unit.posY), true);
        getTile(unit.posX, unit.posY).ownerId = -1;
        getTile(unit.posX, unit.posY).impassable = true;
        markTile(unit.posX, unit.posY);
        unit.state = 0;
        unit.nextState = 0;
        releaseUnitTile(unit);
        removeUnit(unit, false, true);
        addEntry(12, true);
        refreshDirtyMaps();
        if (unit.isCapital()) {
            int ownerId;
            selectUnitById(ownerId = unit.getOwner());
        }
        addEffect(unit.posX, unit.posY, 7, true);
        requestScreen(30, 1);
    }

    private static void selectUnitById(int ownerId) {
        int selectedOwner = ownerId;
        MapUnit bestUnit = null;
        int highestCombatPower = 0;
        ObjectList unitListCopy;
        for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
            MapUnit unit;
            if ((unit = (MapUnit) pendingUnits.items[i]).category == 0 && unit.getStat(0) == selectedOwner) {
                int combatPower = unit.getStat(1) + unit.getStat(14) + unit.getStat(23) + unit.getStat(27);
                if (combatPower > highestCombatPower) {
                    bestUnit = unit;
                    highestCombatPower = combatPower;
                }
            }
        }
        MapUnit finalUnit = bestUnit;
        if (bestUnit != null) {
            finalUnit.setCapital(true);
        }
    }

    private static MapUnit findBestUnit(int owner) {
        MapUnit bestUnit = null;
        int maxDamage = 0;
        ObjectList unitListCopy;
        for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) unitListCopy.items[i]).category == 0 && thisUnit.getStat(0) == owner) {
                int damage;
                if ((damage = thisUnit.getDamage()) > maxDamage) {
                    bestUnit = thisUnit;
                    maxDamage = damage;
                }
            }
        }
        return bestUnit;
    }

    private static void releaseUnitTile(MapUnit unit) {
        int tileOwner = unit.getStat(0);
        if (unit.carried != null) {
            unit.carried = null;
            unit.carryStatus = -2;
        }
        if (unit.transporter != null) {
            int id = 17;
            addEntry(17, false);
            replayEvents[unit.transporter.getOwner()][unit.transporter.getStat(4)]++;
            removeUnit(unit.transporter, false, false);
            unit.transporter = null;
        }
        fillCellList(unit.posX, unit.posY, nearbyUnits);
        ObjectList tempList;
        for (int i$ = 0; i$ < (tempList = nearbyUnits).size; i$++) {
            MapUnit tempUnit;
            if ((tempUnit = (MapUnit) tempList.items[i$]) != unit && tempUnit.getOwner() == tileOwner) {
                int id = 17;
                addEntry(17, false);
                replayEvents[tempUnit.getOwner()][tempUnit.getStat(4)]++;
                removeUnit(tempUnit, false, false);
            }
        }
        refreshDirtyMaps();
    }

    public static final int ceilDiv(int a, int b) {
        return a / b + (a % b == 0 ? 0 : 1);
    }

    private static MapUnit findReadyUnit(int owner) {
        ObjectList unitListCopy;
        for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) pendingUnits.items[i]).isCity() && thisUnit.isCapital()) {
                if (thisUnit.getStat(0) == owner) {
                    return thisUnit;
                }
            }
        }
        return null;
    }

    private static void collectUnits(int tileType, ObjectList list) {
        list.clear();
        ObjectList unitListCopy;
        for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) pendingUnits.items[i]).isCity() && thisUnit.getOwner() == tileType) {
                list.add(thisUnit);
            }
        }
    }

    private static int countTiles(int type) {
        visibleUnits.clear();
        for (int x = 0; x < mapPixelHeight; x++) {
            for (int y = 0; y < mapPixelWidth; y++) {
                Tile tile;
                if ((tile = tiles[x][y]).getType() == type) {
                    visibleUnits.add(tile);
                }
            }
        }
        ObjectList tempList;
        return (tempList = visibleUnits).size;
    }

    public static boolean sameSide(MapUnit unit1, MapUnit unit2) {
        if (unit1 == null || unit2 == null) {
            return false;
        }
        if (unit1.getStat(0) == unit2.getStat(0)) {
            return true;
        }
        return false;
    }

    private static boolean isTileOwnedBy(Tile tile, MapUnit unit) {
        if (tile == null || tile.occupant == null || unit == null) {
            return false;
        }
        if (tile.occupant.getStat(0) == unit.getStat(0)) {
            return true;
        }
        return false;
    }

    public static boolean sameTile(MapUnit unit1, MapUnit unit2) {
        if (unit1 == null || unit2 == null) {
            return false;
        }
        return isOpposing(unit1.getOwner(), unit2.getOwner());
    }

    static final String getText(int index) {
        return MathUtil.getString(index + 139);
    }

    private static int scoreSide(int side, boolean startMoving, boolean includeReady, boolean includeEnroute, boolean includeNaval, boolean includeAir, boolean includeCarried, boolean includeLocal) {

        int damageTotal = 0;
        ObjectList unitListCopy;
        for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
            MapUnit unit;
            if ((unit = (MapUnit) pendingUnits.items[i]).getStat(0) == side) {
                if (unit.category == 0 && startMoving) {
                    damageTotal += unit.getDamage();
                } else {
                    int include;
                    if (unit.category == 1 && (unit.isMoving() && includeEnroute || unit.isGuarding() && includeReady || unit.isRetreating() && includeNaval || unit.isPatrolling() && includeAir)
                            && (include = includeLocal ? 1 : unit.transporter == null ? 1 : 0) != 0) {
                        damageTotal += unit.getDamage();
                    }
                }
            }
        }
        int carriedScore = 0;
        boolean airPatrolFlag = includeAir;
        boolean naturalRestFlag = includeNaval;
        boolean enemyGuardFlag = includeEnroute;
        boolean enemyMoveFlag = includeReady;
        int carrierSide = side;
        for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
            MapUnit unit;
            MapUnit carried;
            if ((unit = (MapUnit) pendingUnits.items[i]).category == 0 && unit.getStat(0) == carrierSide && unit.carried != null
                    && (carried = unit.carried).category == 1
                    && (carried.isMoving() && enemyGuardFlag || carried.isGuarding() && enemyMoveFlag || carried.isRetreating() && naturalRestFlag || carried.isPatrolling() && airPatrolFlag)) {
                carriedScore += carried.getDamage() * unit.getCarriedPercent() / 100;
            }
        }
        return damageTotal + carriedScore;
    }

    private static boolean hasCommander(int owner) {
        ObjectList tempList = owner == scrollY ? unitStack : unitPath;
        for (int i$ = 0; i$ < tempList.size; i$++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) tempList.items[i$]).state == 14) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMovedUnit(int owner) {
        ObjectList unitListCopy;
        for (int i$ = 0; i$ < (unitListCopy = pendingUnits).size; i$++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) unitListCopy.items[i$]).getStat(0) == owner) {
                if (thisUnit.needsUpdate()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int signum(int value) {
        if (value == 0) {
            return value;
        }
        if (value > 0) {
            return 1;
        }
        return -1;
    }

    public static int computeStep(int selectedUnitId) {

        int baseId = 246 + (selectedUnitId) * 10;

        for (int offset = 0; offset < 10; offset++) {
            int candidateId = baseId + offset;
            boolean isAvailable = true;
            ObjectList unitListCopy;
            for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
                MapUnit unit;
                if ((unit = (MapUnit) pendingUnits.items[i]).getStat(7) == candidateId) {
                    isAvailable = false;
                    break;
                }
            }
            if (isAvailable) {
                return baseId + offset;
            }
        }

        return 0; // all ids taken
    }

    private static boolean hasSlot(int value, int index) {
        if ((value >> index & 1) == 1) {
            return true;
        }
        return false;
    }

    private static byte clearBit(byte flags, int bit) {
        byte updated;
        return updated = (byte) (flags & ~(1 << bit));
    }

    private static void markVisited(Tile tile, boolean[][] grid) {
        grid[tile.row][tile.col] = true;
    }

    private static boolean isVisited(boolean[][] grid, Tile tile) {
        return grid[tile.row][tile.col];
    }

    private static void clearFlags(boolean[][] array) {
        for (int y = 0; y < array.length; y++) {
            for (int x = 0; x < array[y].length; x++) {
                array[y][x] = false;
            }
        }
    }

    static boolean findPath(ObjectList pathBuffer, int startX, int startY, int goalX, int goalY, int unitId, int mode, boolean useTerrainCost, int moveType, boolean strictGoal) {

        boolean goalReachable;
        Tile goalTile;
        pathBuffer.clear();

        // flood fill to check that the goal can be reached at all
        label1:
        {
            if (startX == goalX && startY == goalY) {
                goalReachable = false;
                break label1;
            }

            clearFlags(contactMatrix);
            clearFlags(warMatrix);
            contactMatrix[startX][startY] = true;

            int direction;
            int neighborX;
            int neighborY;

            do {
                direction = 0;

                for (int x = 0; x < mapPixelHeight; x++) {
                    for (int y = 0; y < mapPixelWidth; y++) {
                        if (contactMatrix[x][y]) {
                            for (int d = 0; d < 6; d++) {
                                getNeighborOffset(x, y, d, softKeyLabels);
                                neighborX = softKeyLabels[0];
                                neighborY = softKeyLabels[1];

                                if (!isBorderTile(neighborX, neighborY)) {
                                    goalTile = tiles[neighborX][neighborY];
                                    boolean isGoal = neighborX == goalX && neighborY == goalY;
                                    boolean canMove = canMoveTo(goalTile, moveType, unitId) || isGoal && !strictGoal;

                                    boolean costMet = canMove && goalTile.moveCost >= mode;

                                    if (costMet && !isVisited(contactMatrix, goalTile) && !isVisited(warMatrix, goalTile)) {
                                        markVisited(goalTile, contactMatrix);
                                        direction = 1;
                                    }

                                    if (isGoal) {
                                        goalReachable = costMet;
                                        break label1;
                                    }
                                }
                            }

                            warMatrix[x][y] = true;
                            contactMatrix[x][y] = false;
                        }
                    }
                }
            } while (direction != 0);

            goalReachable = false;
        }

        if (!goalReachable) {
            return false;
        }

        for (int y = 0; y < mapPixelHeight; y++) {
            for (int x = 0; x < mapPixelWidth; x++) {
                tiles[y][x].weight = useTerrainCost ? tiles[y][x].moveCost : 10;
            }
        }

        clearFlags(contactMatrix);
        clearFlags(warMatrix);

        // best-first search from the start towards the goal
        Tile currentTile = tiles[startX][startY];
        currentTile.pathMark = null;
        currentTile.pathCost = 0;

        Tile targetTile = tiles[goalX][goalY];
        int direction;
        do {
            markVisited(currentTile, warMatrix);

            int baseX = currentTile.row;
            int baseY = currentTile.col;

            for (direction = 0; direction < 6; direction++) {
                decodeDirection(baseX, direction, softKeyLabels);
                int adjX = baseX + softKeyLabels[0];
                int adjY = baseY + softKeyLabels[1];

                if (isBorderTile(adjX, adjY)) {
                    continue;
                }

                Tile neighborTile = tiles[adjX][adjY];
                boolean isTarget = neighborTile.row == goalX && neighborTile.col == goalY;

                if (neighborTile.moveCost < mode) {
                    continue;
                }

                if (isVisited(contactMatrix, neighborTile) || isVisited(warMatrix, neighborTile)) {
                    continue;
                }

                boolean passable = canMoveTo(neighborTile, moveType, unitId) || isTarget && !strictGoal;

                if (!passable) {
                    continue;
                }

                neighborTile.pathMark = tiles[baseX][baseY];
                markVisited(neighborTile, contactMatrix);
            }

            Tile bestTile = null;
            int minMetric = Integer.MAX_VALUE;

            for (int x = 0; x < mapPixelHeight; x++) {
                for (int y = 0; y < mapPixelWidth; y++) {
                    if (!contactMatrix[x][y]) {
                        continue;
                    }
                    Tile tile = tiles[x][y];
                    int metric = MathUtil.abs(tile.col - goalY)
                            + MathUtil.abs(tile.row - goalX)
                            + tile.pathMark.pathCost;

                    metric += tile.weight;

                    if (metric < minMetric) {
                        minMetric = metric;
                        bestTile = tile;
                    }
                }
            }

            if (bestTile == null) {
                return false;
            }

            bestTile.pathCost = bestTile.pathMark.pathCost + (useTerrainCost ? bestTile.moveCost : 10);

            contactMatrix[bestTile.row][bestTile.col] = false;
            currentTile = bestTile;

        } while (currentTile != targetTile);

        // walk back from the target, inserting each tile at the front of the path
        Tile walker = targetTile;
        do {
            if (pathBuffer.size < 0) {
                throw new ArrayIndexOutOfBoundsException();
            }
            pathBuffer.ensureCapacity(pathBuffer.size + 1);
            System.arraycopy(pathBuffer.items, 0, pathBuffer.items, 1, pathBuffer.size);
            pathBuffer.items[0] = walker;
            pathBuffer.size++;
        } while ((walker = walker.pathMark) != null);
        pathBuffer.setCursor(0);

        return true;
    }

    private static void expandReach(Tile origin, ObjectList results) {
        Tile neighbor;
        for (int d = 0; d < 6; d++) {
            getNeighborOffset(origin.row, origin.col, d, softKeyLabels);
            if (isInBounds(softKeyLabels[0], softKeyLabels[1])) {
                if ((neighbor = tiles[softKeyLabels[0]][softKeyLabels[1]]).moveCost > 0) {
                    if (!results.contains(neighbor)) {
                        neighbor.pathCost = Integer.MIN_VALUE;
                        for (int d2 = 0; d2 < 6; d2++) {
                            getNeighborOffset(neighbor.row, neighbor.col, d2, softKeyLabels);
                            if (isInBounds(softKeyLabels[0], softKeyLabels[1])) {
                                Tile neighborNeighbor;
                                if (results.contains(neighborNeighbor = tiles[softKeyLabels[0]][softKeyLabels[1]])) {
                                    int remaining;
                                    if ((remaining = neighborNeighbor.pathCost - neighbor.moveCost) > neighbor.pathCost) {
                                        neighbor.pathCost = remaining;
                                    }
                                }
                            }
                        }
                        results.add(neighbor);
                        if (neighbor.pathCost > 0) {
                            expandReach(neighbor, results);
                        }
                    }
                }
            }
        }
    }

    public static int distance(int startX, int startY, int goalX, int goalY) {
        int diffX = goalX - startX;
        int diffY = goalY - startY;
        if (MathUtil.abs(startX - goalX) > 1) {
            diffX = signum(diffX);
        }
        if (MathUtil.abs(startY - goalY) > 1) {
            diffY = signum(diffY);
        }
        int result;
        if ((result = edgeIndices[startX % 2 * 3 + diffX + 1][diffY + 1]) == -1) {
            int startIndex = tileColumnX(startX, startY);
            int endIndex = tileColumnX(goalX, goalY);
            result = cornerIndices[signum(goalX * listSize - startX * listSize) + 1][signum(endIndex - startIndex) + 1];
        }
        return result;
    }

    private static void decodeDirection(int baseX, int encoded, int[] output) {
        for (int x = (baseX = MathUtil.abs(baseX)) % 2 * 3; x < baseX % 2 * 3 + 3; x++) {
            for (int y = 0; y < 3; y++) {
                if (edgeIndices[x][y] == encoded) {
                    output[0] = x - baseX % 2 * 3 - 1;
                    output[1] = y - 1;
                }
            }
        }
    }

    public static int countUnits(int owner) {
        int count = 0;
        ObjectList unitListCopy;
        for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) pendingUnits.items[i]).category == 0) {
                if (thisUnit.getStat(0) == owner) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countArtillery(int owner) {
        int count = 0;
        ObjectList unitListCopy;
        for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) pendingUnits.items[i]).isCombatant() && thisUnit.category == 1) {
                if (thisUnit.getStat(0) == owner) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countUnitsWithTarget(int owner, int target, boolean flag) {
        int count = 0;
        ObjectList unitListCopy;
        for (int i = 0; i < (unitListCopy = pendingUnits).size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) pendingUnits.items[i]).getStat(0) == owner) {
                if (thisUnit.category == 0 && thisUnit.carried != null) {
                    if (thisUnit.carried.category == 1) {
                        if (thisUnit.carried.getStat(4) == target) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    private static MapUnit findNearestEnemy(MapUnit unit, int owner, boolean b1, boolean b2, boolean b3) {
        int minDistance = Integer.MAX_VALUE;
        MapUnit nearestUnit = null;
        ObjectList unitListCopy;
        for (int i$ = 0; i$ < (unitListCopy = pendingUnits).size; i$++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) unitListCopy.items[i$]).isCity() && thisUnit.getStat(0) == owner) {
                int notSame = 0;
                if ((notSame = !thisUnit.matches(unit) ? 1 : 0) != 0) {
                    int distance;
                    if ((distance = unitDistance(unit, thisUnit)) < minDistance) {
                        minDistance = distance;
                        nearestUnit = thisUnit;
                    }
                }
            }
        }
        return nearestUnit;
    }

    private static boolean hasUnitAt(int x, int y) {
        return getTile(x, y).isOccupied();
    }

    private static boolean tileHasIdle(int x, int y, boolean hasTech) {
        getTile(x, y).collectUnits(nearbyUnits);
        ObjectList tempList;
        for (int i$ = 0; i$ < (tempList = nearbyUnits).size; i$++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) tempList.items[i$]).category == 1) {
                if (hasTech && thisUnit.isCombatant() || !hasTech && !thisUnit.isCombatant()) {
                    if (!isPlayerUnit(thisUnit)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasAdjacentEnemy(Tile tile, MapUnit unit) {
        MapUnit self = unit;
        int requiredKind = 1;
        int requiredCategory = 1;
        Tile source = tile;
        for (MapUnit other = tile.getUnit(); other != null; other = source.nextUnit()) {
            if (other.category == requiredCategory && (requiredKind == -1 || other.getStat(4) == requiredKind) && other != self) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTileBusy(int x, int y) {
        Tile tile;
        return (tile = getTile(x, y)).isBusy();
    }

    public static boolean isBusy(Tile tile) {
        return tile.isBusy();
    }

    public static final MapUnit createUnit(int category, int baseId,
            int tileId, boolean selected) {

        ObjectList buildingsCopy;
        for (int i = 0; i < (buildingsCopy = movedUnits).size; i++) {

            MapUnit building;
            if ((building = (MapUnit) movedUnits.items[i]).category == category) {

                if (building.getStat(4) == tileId) {
                    if (selected) {
                        return building.copy();
                    }
                    return building;
                }
            }
        }
        return null;
    }

    private static int sumField(int owner, int field) {
        int total = 0;
        for (int i = 0; i < pendingUnits.size; i++) {
            MapUnit u;
            if ((u = (MapUnit) pendingUnits.items[i]).getStat(0) == owner) {
                total += u.getStat(field);
            }
        }
        return total;
    }

}
