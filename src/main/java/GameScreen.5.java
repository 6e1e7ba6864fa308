import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean flagO = false;
    private static short mode = 0;
    private static int[] pathBuffer;
    private static int turnCounter;
    private static int currentIndex;
    private static int difficultyLevel;
    private static int comboCount;
    private static int highThreshold;
    private static int edgeThreshold;
    private static int mutationChance;
    private static int pendingRow;
    private static short[] maxValues;
    private static int[] counts;
    private static byte[][] patternData;
    private static int attemptCount;
    private static byte[][] animFrames;
    private static boolean flagY = false;
    private static short[] levelThresholds = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] levelThresholds2 = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] stepTable = {100, 200, 300, 400, 500, 600, 700};
    private static boolean flagZ2;
    public static Tile[][] tileGrid;
    private static short[][] pendingEvents;
    private static Tile bestMove;
    private static Tile[] tileList;
    private static ObjectList unitList = new ObjectList();
    public static Image[] images = new Image[35];
    private static boolean flagC = false;
    private static boolean flagD = false;
    public static int[] cellCoords = new int[4];
    public static int mapHeight;
    public static int gridHeight2;
    public static int playerId;
    public static int difficulty2;
    private static byte[] dirtySides = new byte[27];
    private static boolean flagE;
    private static boolean flagF = false;
    private static long demoStartTime;
    private static boolean[] visited = new boolean[55];
    private static StringBuffer logBuffer;
    private static short[] setA;
    public static Panel activeSound;
    private static ObjectList[] slotLists;
    private static short[] rawData;
    private static int[] healthValues;
    private static int[] ammoValues;
    private static byte[] bucketZero;
    private static boolean finished;
    private static Tile[] neighborTiles;
    public static ObjectList openList;
    private static ObjectList baseSet;
    private static ObjectList candidateSet;
    public static short[][] boardState;
    public static short[] bonusValues;
    private static short[] bonusFlags;

    private static final void loadTileData(byte[] data) {
        beginRead(data);
        try {
            int count = readShort();
            tileList = new Tile[count];
            for (int i = 0; i < count; i++) {
                int typeIdx = readShort();
                int primaryId = readShort();
                if (primaryId == 65535) {
                    primaryId = -1;
                }
                byte level = readByte();
                byte tileFlag = readByte();
                boolean special = readByte() == 1;
                int baseId = readShort();
                int altId = readShort();
                if (altId == 65535) {
                    altId = -1;
                }
                int secondaryId = readShort();
                if (secondaryId == 65535) {
                    secondaryId = -1;
                }
                byte kind = readByte();
                byte variantA = readByte();
                byte variantC = readByte();
                byte variantB = readByte();
                boolean solid = readByte() == 1;
                short extra = (short) readShort();
                byte edgeA = readByte();
                byte edgeB = readByte();
                byte edgeC = readByte();
                byte overlay = readByte();
                byte colorIndex = readByte();
                byte shapeIndex = readByte();
                byte edgeUp = readByte();
                byte edgeDown = readByte();
                byte edgeRight = readByte();
                byte edgeLeft = readByte();
                byte edgeFlags = readByte();
                Tile tile = new Tile();
                tile.solid = solid;
                tile.edgeUp = edgeUp;
                tile.edgeDown = edgeDown;
                tile.edgeRight = edgeRight;
                tile.edgeLeft = edgeLeft;
                tile.edgeFlags = edgeFlags;
                tile.shapeIndex = shapeIndex;
                tile.colorIndex = colorIndex;
                tile.overlay = overlay;
                tile.kind = kind;
                tile.secondaryId = secondaryId;
                tile.primaryId = primaryId;
                tile.variantB = variantB;
                tile.variantA = variantA;
                tile.variantC = variantC;
                tile.extra = extra;
                tile.row = 0;
                tile.col = 0;
                tile.level = level;
                tile.setEdgeA(edgeA);
                tile.setEdgeB(edgeB);
                tile.setEdgeC(edgeC);
                tile.tileFlag = tileFlag;
                tile.altId = altId;
                tile.baseId = baseId;
                tile.special = special;
                tile.typeIndex = typeIdx;
                tileList[i] = tile;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        bucketZero = null;
    }

    public static final int getCurrentStepValue() {
        return maxValues[currentIndex];
    }

    private static byte[][] generateNoiseGrid() {
        byte[][] noise = new byte[gridHeight2][mapHeight];
        for (int row = 0; row < noise.length; row++) {
            for (int col = 0; col < noise[row].length; col++) {
                noise[row][col] = (byte) MathUtil.random(0, 127);
            }
        }
        int minVal = Integer.MAX_VALUE;
        int maxVal = Integer.MIN_VALUE;
        // smooth each cell with its six neighbours
        for (int r = 0; r < gridHeight2; r++) {
            for (int c = 0; c < mapHeight; c++) {
                int sum = noise[r][c];
                int samples = 1;
                for (int dir = 0; dir < 6; dir++) {
                    decodeDirection(r, dir, cellCoords);
                    int nr = r + cellCoords[0];
                    int nc = c + cellCoords[1];
                    if (isInBounds(nr, nc)) {
                        sum += noise[nr][nc];
                        samples++;
                    }
                }
                int avg = sum / samples;
                minVal = MathUtil.min(minVal, avg);
                maxVal = MathUtil.max(maxVal, avg);
                noise[r][c] = (byte) avg;
            }
        }
        // stretch the values below and above 63 to the full range
        for (int r = 0; r < gridHeight2; r++) {
            for (int c = 0; c < mapHeight; c++) {
                int v = noise[r][c];
                if (v < 63) {
                    v = (v - minVal) * 63 / (63 - minVal);
                } else if (v >= 63) {
                    v = 63 + (v - 63) * 63 / (maxVal - 63);
                }
                noise[r][c] = (byte) v;
            }
        }
        return noise;
    }

    private static Tile[][] buildTileGrid(byte[][] noise) {
        Tile[][] grid = new Tile[gridHeight2][mapHeight];
        for (int row = 0; row < gridHeight2; row++) {
            for (int col = 0; col < mapHeight; col++) {
                byte n = noise[row][col];
                Tile tile;
                if (n <= comboCount) {
                    int band = row * 127 / gridHeight2;
                    if (band < edgeThreshold) {
                        int roll = MathUtil.random(0, 3);
                        if (roll == 0) {
                            tile = createTile(40, true);
                        } else {
                            tile = createTile(43, true);
                        }
                    } else {
                        tile = createTile(43, true);
                    }
                } else if (n <= highThreshold) {
                    tile = createTile(41, true);
                } else {
                    tile = createTile(42, true);
                }
                tile.row = row;
                tile.col = col;
                grid[row][col] = tile;
                if (isBorderTile(row, col)) {
                    tile.level = -1;
                    tile.setLayer(1);
                } else if (row == 1 && col == 1
                        || row == 1 && col == mapHeight - 1 - 1
                        || row == gridHeight2 - 1 - 1 && col == 1
                        || row == gridHeight2 - 1 - 1 && col == mapHeight - 1 - 1) {
                    // the cells next to the corners always get type 42
                    tile = createTile(42, true);
                    tile.row = row;
                    tile.col = col;
                    grid[row][col] = tile;
                }
                markResource("/6", tile.baseId, 12, -1);
                if (tile.altId != -1) {
                    markResource("/6", tile.altId, 12, -1);
                }
                if (tile.secondaryId != -1) {
                    markResource("/6", tile.secondaryId, 12, -1);
                }
            }
        }
        return grid;
    }

    private static void placeSpecialTiles(Tile[][] grid) {
        for (int row = 0; row < gridHeight2; row++) {
            for (int col = 0; col < mapHeight; col++) {
                Tile tile = grid[row][col];
                switch (tile.typeIndex) {
                    case 41:
                        setTile(row, col, createTile(40, true));
                        break;
                }
            }
        }
    }

    private static void markBestCells(int[][] scores, int maxCount, int startRow, int startCol, int height, int width) {
        int placed = 0;
        int area = height * width;
        int tried = 0;
        while (placed < maxCount && tried < area) {
            int best = 0;
            int bestRow = startRow;
            int bestCol = startCol;
            for (int r = startRow; r < startRow + width; r++) {
                for (int c = startCol; c < startCol + height; c++) {
                    if (scores[r][c] > best) {
                        best = scores[r][c];
                        bestRow = r;
                        bestCol = c;
                    }
                }
            }
            Tile tile = getTile(bestRow, bestCol);
            tried++;
            if (inBounds(bestRow, bestCol) && tile.isFree() && !isOwnedTile(tile, false)) {
                tile.captured = true;
                placed++;
                scores[bestRow][bestCol] = -1;
                for (int dir = 0; dir < 6; dir++) {
                    decodeDirection(bestRow, dir, cellCoords);
                    int nr = bestRow + cellCoords[0];
                    int nc = bestCol + cellCoords[1];
                    if (isInBounds(nr, nc)) {
                        scores[nr][nc] = -1;
                    }
                }
            }
        }
    }

    private static void assignTileTypes() {
        for (int row = 0; row < gridHeight2; row++) {
            for (int col = 0; col < mapHeight; col++) {
                int roll = MathUtil.random(0, 100);
                Tile tile = tileGrid[row][col];
                if (roll < mutationChance) {
                    if (tile.primaryId == 0) {
                        setTile(row, col, createTile(tile.primaryId, true));
                    }
                }
            }
        }
        if (difficultyLevel == 2) {
            difficultyLevel = 1;
        }
        for (int step = 0; step < 8; step++) {
            byte limit = animFrames[difficultyLevel][step];
            int stepIdx = step;
            openList.clear();
            for (int r = 0; r < gridHeight2; r++) {
                for (int c = 0; c < mapHeight; c++) {
                    Tile tile = tileGrid[r][c];
                    if (r > 2 && r < gridHeight2 - 2 && c > 2 && c < mapHeight - 2 && findMatchingTile(tile, stepIdx) != null) {
                        openList.add(tile);
                    }
                }
            }
            if (openList.size == 0) {
                continue;
            }
            int placed = 0;
            int tried = 0;
            while (openList.size != 0) {
                int pick = MathUtil.random(0, openList.size);
                Tile tile = (Tile) openList.items[pick];
                tried++;
                int mx = tile.row;
                int my = tile.col;
                collectNearby(mx, my, baseSet, 1);
                boolean blocked = false;
                for (int k = 0; k < candidateSet.size; k++) {
                    Tile ct;
                    if ((ct = (Tile) candidateSet.items[k]) != null && isOwnedTile(ct, false) && !ct.isOccupied()) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    setTile(tile.row, tile.col, findMatchingTile(tile, stepIdx));
                    openList.removeAt(pick);
                    placed++;
                }
                if (placed >= limit || tried > limit) {
                    break;
                }
            }
            if (placed < limit) {
                do {
                    if (openList.size == 0) {
                        break;
                    }
                    int pick = MathUtil.random(0, openList.size);
                    Tile tile = (Tile) openList.items[pick];
                    setTile(tile.row, tile.col, findMatchingTile(tile, stepIdx));
                    openList.removeAt(pick);
                } while (++placed < limit);
            }
        }
        int[][] scores = new int[gridHeight2][mapHeight];
        for (int row = 0; row < gridHeight2; row++) {
            for (int col = 0; col < mapHeight; col++) {
                Tile tile = getTile(row, col);
                if (inBounds(row, col) && tile.isFree() && !isOwnedTile(tile, false)) {
                    int c = col;
                    int r = row;
                    int sum = 0;
                    collectNearby(r, c, openList, 1);
                    for (int k = 0; k < openList.size; k++) {
                        Tile nt = (Tile) openList.items[k];
                        int v = 0 + (nt.getFoodYield() * 5 + nt.getProductionYield() * 7 + nt.getTradeYield() * 10);
                        if (isOwnedTile(nt, true)) {
                            v += 30;
                        } else if (isOwnedTile(nt, false)) {
                            v += 10;
                        }
                        sum += v;
                    }
                    scores[row][col] = sum;
                }
            }
        }
        int third = mapHeight / 3;
        int half = gridHeight2 / 2;
        int total = mapHeight * gridHeight2 / 19;
        int quota = total / 6;
        markBestCells(scores, quota, 0, 0, third, half);
        markBestCells(scores, quota, 0, third, third, half);
        markBestCells(scores, quota, 0, third * 2, third, half);
        markBestCells(scores, quota, half, 0, third, half);
        markBestCells(scores, quota, half, third, third, half);
        markBestCells(scores, quota, half, third * 2, third, half);
    }

    private static Tile findMatchingTile(Tile tile, int kind) {
        for (int i = 0; i < tileList.length; i++) {
            Tile candidate = tileList[i];
            if (candidate.overlay == kind && tile.baseId == candidate.baseId && candidate.primaryId == -1) {
                return candidate.copyTile();
            }
        }
        return null;
    }

    public static Tile getDefaultTile(Tile tile) {
        switch (tile.typeIndex) {
            case 0:
                return createTile(40, true);
        }
        return null;
    }

    private static void fillPathTiles() {
        counts = new int[pendingRow << 1];
        int pathIdx = 0;
        outer:
        while (pathIdx < pendingRow) {
            int ownerId = pathIdx + 21;
            byte[] pattern = patternData[difficulty2];
            int total = 0;
            for (int k = 0; k < pattern.length; k += 2) {
                total += pattern[k + 1];
            }
            int seed = MathUtil.max(1, total / 3);
            ObjectList ol1 = openList;
            attemptCount = 0;
            while (true) {
                int sr = MathUtil.random(seed + 1, gridHeight2 - 1 - seed);
                int sc = MathUtil.random(seed + 1, mapHeight - 1 - seed);
                attemptCount++;
                if (getTile(sr, sc).level >= 0) {
                    // the spot must be far from every stored position and reachable from it
                    boolean ok = true;
                    for (int ci = 0; ci < counts.length; ci += 2) {
                        int cr = counts[ci];
                        int cc = counts[ci + 1];
                        if (cr == 0 || cc == 0 || manhattanDistance(sr, sc, cr, cc) > 9
                                && (findPath(baseSet, cr, cc, sr, sc, -1, 0, false, 0, false) || attemptCount >= 100)) {
                            continue;
                        }
                        ok = false;
                        break;
                    }
                    if (!ok) {
                        continue;
                    }
                    int pr = sc;
                    int pc = sr;
                    for (int k = 0; k < counts.length; k += 2) {
                        int vr = counts[k];
                        int vc = counts[k + 1];
                        if (vr == 0 && vc == 0) {
                            counts[k] = pc;
                            counts[k + 1] = pr;
                            break;
                        }
                    }
                    collectNearby(sr, sc, ol1, seed);
                    int q = 0;
                    Tile tq;
                    while (q < ol1.size) {
                        if ((tq = (Tile) ol1.items[q]).level < 0 || isBorderTile(tq.row, tq.col)) {
                            ol1.removeAt(q);
                            q--;
                        }
                        q++;
                    }
                    for (int k = 0; k < pattern.length; k += 2) {
                        byte pb = pattern[k];
                        int pn = pattern[k + 1];
                        MapUnit unit = createUnit(1, 4, pb, false);
                        while (pn > 0 && openList.size > 0) {
                            int pickIdx = MathUtil.random(0, openList.size);
                            Tile lt = (Tile) openList.items[pickIdx];
                            boolean place;
                            if (!unit.isSiege() || hasOwnedUnit(lt)) {
                                place = false;
                                if (unit.isStanding()) {
                                    // place only where no non-siege unit stands yet
                                    boolean found = false;
                                    MapUnit cur = lt.getUnit();
                                    while (true) {
                                        if (cur != null && !cur.isSiege()) {
                                            found = true;
                                            break;
                                        }
                                        if ((cur = lt.getNextUnit()) == null) {
                                            break;
                                        }
                                    }
                                    place = !found;
                                }
                            } else {
                                place = true;
                            }
                            if (place) {
                                int tx = lt.row;
                                int ty = lt.col;
                                int px = tx;
                                MapUnit placed;
                                (placed = createUnit(1, 4, pb, true)).setStat(0, ownerId);
                                placed.posX = px;
                                placed.posY = ty;
                                detachUnit(placed);
                                pn--;
                            }
                            if (lt.getUnitCount() == 2) {
                                openList.removeAt(pickIdx);
                            }
                        }
                    }
                    addKey(ownerId);
                    pathIdx++;
                    continue outer;
                }
            }
        }
    }

    private static void remapTileIndexes() {
        int val;
        for (int i = 21; i < 27; i++) {
            while ((val = MathUtil.random(0, 21)) == 4 || hasKey(val)) {
            }
            if (i == 21) {
                val = playerId;
            }
            int newVal = val;
            int oldVal = i;
            int k;
            for (k = 0; k < dirtySides.length; k++) {
                if (dirtySides[k] == oldVal) {
                    dirtySides[k] = (byte) newVal;
                    break;
                }
            }
            MapUnit unit;
            for (k = 0; k < unitList.size; k++) {
                if ((unit = (MapUnit) unitList.items[k]).getStat(0) == i) {
                    unit.setStat(0, val);
                }
            }
            if (pendingEvents != null) {
                for (k = 0; k < pendingEvents.length; k++) {
                    int nv = val;
                    int ov = i;
                    short[] ev = pendingEvents[k];
                    int pos = 1;
                    for (int g = 0; g < 2; g++) {
                        short cnt = ev[pos++];
                        for (int e = pos; e < pos + (cnt << 1); e += 2) {
                            if (ev[e] == 2 && ev[e + 1] == ov) {
                                ev[e + 1] = (short) nv;
                            }
                        }
                        pos += cnt * 2 + 1;
                    }
                }
            }
            bonusValues[val] = bonusValues[i];
            bonusFlags[val] = bonusFlags[i];
        }
        addKey(4);
        boardState = new short[27][];
        for (int i = 0; i < boardState.length; i++) {
            if (hasKey(i)) {
                boardState[i] = new short[24];
            }
        }
        MapUnit unit;
        for (int i = 0; i < unitList.size; i++) {
            if ((unit = (MapUnit) unitList.items[i]).category == 0 && unit.isFortified()) {
                unit.setStat(7, computeStep(unit.getStat(0)));
                unit.setSelected(true);
            }
        }
        for (int i = 0; i < unitList.size; i++) {
            if ((unit = (MapUnit) unitList.items[i]).category == 0 && !unit.isFortified()) {
                unit.setStat(7, computeStep(unit.getStat(0)));
                unit.setSelected(false);
            }
        }
    }

    private static final void finalizeGrid() {
        for (int row = 0; row < gridHeight2; row++) {
            for (int col = 0; col < mapHeight; col++) {
                if (tileGrid[row][col] != null) {
                    fillNeighbors(row, col, neighborTiles);
                    Tile tile;
                    (tile = tileGrid[row][col]).updateNeighbors(neighborTiles);
                    tile.refresh();
                    if (isBorderTile(row, col)) {
                        tile.level = -1;
                        tile.setLayer(1);
                    }
                }
            }
        }
        MapUnit unit;
        for (int i = 0; i < unitList.size; i++) {
            unit = (MapUnit) unitList.items[i];
            if (!flagC || flagC && !unit.isStanding() && !unit.isCity()) {
                unit.startTurn(!finished);
                if (isPlayerUnit(unit)) {
                    expandTerritory(unit.posX, unit.posY, unit.getSightRange());
                }
            }
            getTile(unit.posX, unit.posY).setUnit(unit);
        }
        (bestMove = new Tile()).setTerrain(24, 0);
        changeState(3, false);
    }

}
