import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean optionResumed = false;
    private static short repaintMode = 0;
    private static int[] paletteColors;
    private static int layoutWidth;
    private static int terrainSize;
    private static int terrainLayerCount;
    private static int mapHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static short[] tileIndices;
    private static int[] tileColors;
    private static byte[][] visibility;
    private static int visibilityCount;
    private static byte[][] cityData;
    private static boolean cityViewOpen = false;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static boolean paused;
    public static Tile[][] tiles;
    private static short[][] tileCache;
    private static Tile selectedTile;
    private static Tile[] neighbourTiles;
    private static ObjectList pendingUnits = new ObjectList();
    public static Image[] iconImages = new Image[35];
    private static boolean soundEnabled = false;
    private static boolean vibrationEnabled = false;
    public static int[] softKeyLabels = new int[4];
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollY;
    public static int research;
    private static byte[] techProgress = new byte[27];
    private static boolean techChosen;
    private static boolean techScreenOpen = false;
    private static long lastTickTime;
    private static boolean[] tutorialShown = new boolean[55];
    private static StringBuffer textBuffer;
    private static short[] eventTable;
    public static Panel clickSound;
    private static ObjectList[] aiGroups;
    private static short[] aiScores;
    private static int[] reportCursor;
    private static int[] musicLengths;
    private static byte[] leaderMoods;
    private static boolean leaderScreenOpen;
    private static Tile[] adjacentTiles;
    public static ObjectList visibleUnits;
    private static ObjectList visibleCities;
    private static ObjectList nearbyCities;
    public static short[][] replayEvents;
    public static short[] replayYears;
    private static short[] replayScores;

    private static final void loadTileData(byte[] data) {
        beginRead(data);
        try {
            int count = readShort();
            neighbourTiles = new Tile[count];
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
                neighbourTiles[i] = tile;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        leaderMoods = null;
    }

    public static final int getCurrentStepValue() {
        return tileIndices[terrainSize];
    }

    private static byte[][] generateNoiseGrid() {
        byte[][] noise = new byte[mapPixelHeight][mapPixelWidth];
        for (int row = 0; row < noise.length; row++) {
            for (int col = 0; col < noise[row].length; col++) {
                noise[row][col] = (byte) MathUtil.random(0, 127);
            }
        }
        int minVal = Integer.MAX_VALUE;
        int maxVal = Integer.MIN_VALUE;
        // smooth each cell with its six neighbours
        for (int r = 0; r < mapPixelHeight; r++) {
            for (int c = 0; c < mapPixelWidth; c++) {
                int sum = noise[r][c];
                int samples = 1;
                for (int dir = 0; dir < 6; dir++) {
                    decodeDirection(r, dir, softKeyLabels);
                    int nr = r + softKeyLabels[0];
                    int nc = c + softKeyLabels[1];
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
        for (int r = 0; r < mapPixelHeight; r++) {
            for (int c = 0; c < mapPixelWidth; c++) {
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
        Tile[][] grid = new Tile[mapPixelHeight][mapPixelWidth];
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                byte n = noise[row][col];
                Tile tile;
                if (n <= mapHeight) {
                    int band = row * 127 / mapPixelHeight;
                    if (band < viewY) {
                        int roll = MathUtil.random(0, 3);
                        if (roll == 0) {
                            tile = createTile(40, true);
                        } else {
                            tile = createTile(43, true);
                        }
                    } else {
                        tile = createTile(43, true);
                    }
                } else if (n <= viewX) {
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
                        || row == 1 && col == mapPixelWidth - 1 - 1
                        || row == mapPixelHeight - 1 - 1 && col == 1
                        || row == mapPixelHeight - 1 - 1 && col == mapPixelWidth - 1 - 1) {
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
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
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
            if (inBounds(bestRow, bestCol) && tile.isFree() && !isOwnedTileFlag(tile, false)) {
                tile.marked = true;
                placed++;
                scores[bestRow][bestCol] = -1;
                for (int dir = 0; dir < 6; dir++) {
                    decodeDirection(bestRow, dir, softKeyLabels);
                    int nr = bestRow + softKeyLabels[0];
                    int nc = bestCol + softKeyLabels[1];
                    if (isInBounds(nr, nc)) {
                        scores[nr][nc] = -1;
                    }
                }
            }
        }
    }

    private static void assignTileTypes() {
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                int roll = MathUtil.random(0, 100);
                Tile tile = tiles[row][col];
                if (roll < viewWidth) {
                    if (tile.primaryId == 0) {
                        setTile(row, col, createTile(tile.primaryId, true));
                    }
                }
            }
        }
        if (terrainLayerCount == 2) {
            terrainLayerCount = 1;
        }
        for (int step = 0; step < 8; step++) {
            byte limit = cityData[terrainLayerCount][step];
            int stepIdx = step;
            visibleUnits.clear();
            for (int r = 0; r < mapPixelHeight; r++) {
                for (int c = 0; c < mapPixelWidth; c++) {
                    Tile tile = tiles[r][c];
                    if (r > 2 && r < mapPixelHeight - 2 && c > 2 && c < mapPixelWidth - 2 && findMatchingTile(tile, stepIdx) != null) {
                        visibleUnits.add(tile);
                    }
                }
            }
            if (visibleUnits.size == 0) {
                continue;
            }
            int placed = 0;
            int tried = 0;
            while (visibleUnits.size != 0) {
                int pick = MathUtil.random(0, visibleUnits.size);
                Tile tile = (Tile) visibleUnits.items[pick];
                tried++;
                int mx = tile.row;
                int my = tile.col;
                collectNearby(mx, my, visibleCities, 1);
                boolean blocked = false;
                for (int k = 0; k < nearbyCities.size; k++) {
                    Tile ct;
                    if ((ct = (Tile) nearbyCities.items[k]) != null && isOwnedTileFlag(ct, false) && !ct.isOccupied()) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    setTile(tile.row, tile.col, findMatchingTile(tile, stepIdx));
                    visibleUnits.removeAt(pick);
                    placed++;
                }
                if (placed >= limit || tried > limit) {
                    break;
                }
            }
            if (placed < limit) {
                do {
                    if (visibleUnits.size == 0) {
                        break;
                    }
                    int pick = MathUtil.random(0, visibleUnits.size);
                    Tile tile = (Tile) visibleUnits.items[pick];
                    setTile(tile.row, tile.col, findMatchingTile(tile, stepIdx));
                    visibleUnits.removeAt(pick);
                } while (++placed < limit);
            }
        }
        int[][] scores = new int[mapPixelHeight][mapPixelWidth];
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                Tile tile = getTile(row, col);
                if (inBounds(row, col) && tile.isFree() && !isOwnedTileFlag(tile, false)) {
                    int c = col;
                    int r = row;
                    int sum = 0;
                    collectNearby(r, c, visibleUnits, 1);
                    for (int k = 0; k < visibleUnits.size; k++) {
                        Tile nt = (Tile) visibleUnits.items[k];
                        int v = 0 + (nt.getFood() * 5 + nt.getShields() * 7 + nt.getTrade() * 10);
                        if (isOwnedTileFlag(nt, true)) {
                            v += 30;
                        } else if (isOwnedTileFlag(nt, false)) {
                            v += 10;
                        }
                        sum += v;
                    }
                    scores[row][col] = sum;
                }
            }
        }
        int third = mapPixelWidth / 3;
        int half = mapPixelHeight / 2;
        int total = mapPixelWidth * mapPixelHeight / 19;
        int quota = total / 6;
        markBestCells(scores, quota, 0, 0, third, half);
        markBestCells(scores, quota, 0, third, third, half);
        markBestCells(scores, quota, 0, third * 2, third, half);
        markBestCells(scores, quota, half, 0, third, half);
        markBestCells(scores, quota, half, third, third, half);
        markBestCells(scores, quota, half, third * 2, third, half);
    }

    private static Tile findMatchingTile(Tile tile, int kind) {
        for (int i = 0; i < neighbourTiles.length; i++) {
            Tile candidate = neighbourTiles[i];
            if (candidate.overlay == kind && tile.baseId == candidate.baseId && candidate.primaryId == -1) {
                return candidate.copy();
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
        tileColors = new int[viewHeight << 1];
        int pathIdx = 0;
        outer:
        while (pathIdx < viewHeight) {
            int ownerId = pathIdx + 21;
            byte[] pattern = visibility[research];
            int total = 0;
            for (int k = 0; k < pattern.length; k += 2) {
                total += pattern[k + 1];
            }
            int seed = MathUtil.max(1, total / 3);
            ObjectList ol1 = visibleUnits;
            visibilityCount = 0;
            while (true) {
                int sr = MathUtil.random(seed + 1, mapPixelHeight - 1 - seed);
                int sc = MathUtil.random(seed + 1, mapPixelWidth - 1 - seed);
                visibilityCount++;
                if (getTile(sr, sc).level >= 0) {
                    // the spot must be far from every stored position and reachable from it
                    boolean ok = true;
                    for (int ci = 0; ci < tileColors.length; ci += 2) {
                        int cr = tileColors[ci];
                        int cc = tileColors[ci + 1];
                        if (cr == 0 || cc == 0 || manhattanDistance(sr, sc, cr, cc) > 9
                                && (findPath(visibleCities, cr, cc, sr, sc, -1, 0, false, 0, false) || visibilityCount >= 100)) {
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
                    for (int k = 0; k < tileColors.length; k += 2) {
                        int vr = tileColors[k];
                        int vc = tileColors[k + 1];
                        if (vr == 0 && vc == 0) {
                            tileColors[k] = pc;
                            tileColors[k + 1] = pr;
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
                        while (pn > 0 && visibleUnits.size > 0) {
                            int pickIdx = MathUtil.random(0, visibleUnits.size);
                            Tile lt = (Tile) visibleUnits.items[pickIdx];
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
                                        if ((cur = lt.nextUnit()) == null) {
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
                                visibleUnits.removeAt(pickIdx);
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
                val = scrollY;
            }
            int newVal = val;
            int oldVal = i;
            int k;
            for (k = 0; k < techProgress.length; k++) {
                if (techProgress[k] == oldVal) {
                    techProgress[k] = (byte) newVal;
                    break;
                }
            }
            MapUnit unit;
            for (k = 0; k < pendingUnits.size; k++) {
                if ((unit = (MapUnit) pendingUnits.items[k]).getStat(0) == i) {
                    unit.setStat(0, val);
                }
            }
            if (tileCache != null) {
                for (k = 0; k < tileCache.length; k++) {
                    int nv = val;
                    int ov = i;
                    short[] ev = tileCache[k];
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
            replayYears[val] = replayYears[i];
            replayScores[val] = replayScores[i];
        }
        addKey(4);
        replayEvents = new short[27][];
        for (int i = 0; i < replayEvents.length; i++) {
            if (hasKey(i)) {
                replayEvents[i] = new short[24];
            }
        }
        MapUnit unit;
        for (int i = 0; i < pendingUnits.size; i++) {
            if ((unit = (MapUnit) pendingUnits.items[i]).category == 0 && unit.isCapital()) {
                unit.setStat(7, computeStep(unit.getStat(0)));
                unit.setCapital(true);
            }
        }
        for (int i = 0; i < pendingUnits.size; i++) {
            if ((unit = (MapUnit) pendingUnits.items[i]).category == 0 && !unit.isCapital()) {
                unit.setStat(7, computeStep(unit.getStat(0)));
                unit.setCapital(false);
            }
        }
    }

    private static final void finalizeGrid() {
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                if (tiles[row][col] != null) {
                    fillNeighbors(row, col, adjacentTiles);
                    Tile tile;
                    (tile = tiles[row][col]).updateNeighbors(adjacentTiles);
                    tile.refresh();
                    if (isBorderTile(row, col)) {
                        tile.level = -1;
                        tile.setLayer(1);
                    }
                }
            }
        }
        MapUnit unit;
        for (int i = 0; i < pendingUnits.size; i++) {
            unit = (MapUnit) pendingUnits.items[i];
            if (!soundEnabled || soundEnabled && !unit.isStanding() && !unit.isCity()) {
                unit.startTurn(!leaderScreenOpen);
                if (isPlayerUnit(unit)) {
                    expandTerritory(unit.posX, unit.posY, unit.getVisionRange());
                }
            }
            getTile(unit.posX, unit.posY).addUnit(unit);
        }
        (selectedTile = new Tile()).setTerrain(24, 0);
        changeState(3, false);
    }

}
