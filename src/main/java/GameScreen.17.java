public final class GameScreen extends Engine {

    private static boolean initialized = false;
    private static boolean paused;
    private static short mode = 0;
    public static int selectedIndex = -1;
    private static int[] pathBuffer;
    private static boolean flagS;
    private static boolean pendingRefresh;
    private static boolean visible;
    private static boolean waiting = false;
    private static int[] markers;
    private static boolean loaded = false;
    private static short[] gridStepsA = {-4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250, 1700,
            10, 1700, 1905, 5, 1905, 1980, 2, 1980, Short.MAX_VALUE, 1};
    private static short[] gridStepsB = {-4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700,
            10, 1700, 1905, 5, 1905, 1980, 2, 1980, Short.MAX_VALUE, 1};
    private static short[] levelThresholds = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] levelThresholds2 = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900,
            1950, 1998, 2020, 2040};
    private static short[] stepTable = {100, 200, 300, 400, 500, 600, 700};
    private static boolean flagA;
    public static Tile[][] tileGrid;
    private static ObjectList unitList = new ObjectList();
    private static ObjectList buildings = new ObjectList();
    public static int mapHeight;
    public static int gridHeight2;
    public static int playerId;
    public static int currentSide;
    private static int bgOffset;
    public static int accumulated;
    private static int[] keyHashes = {-1711279828, -1711341568, -1727941833};
    private static int[] sideScores;
    private static StringBuffer logBuffer;
    private static boolean panelOpen;
    private static boolean redrawNeeded;
    private static boolean scrolling;
    private static String[] labels;
    private static byte[] cityFlagData;
    private static boolean tutorialShown;
    private static byte[][] animFrames2;
    private static byte[][] actionTable;
    private static byte[] args;
    private static MapUnit activeUnit;
    public static MapUnit focusUnit;
    private static byte[][] aiState;
    private static int cursorRow3;
    private static int chosenCell;
    private static byte[][] mapLayerB;
    private static boolean autoEndTurn;
    private static boolean flagZ;
    private static int modeFlag;
    private static int haltedLine;
    private static int pendingIndex;
    private static MapUnit lastFound;
    private static int foundDist;
    private static short[] rawData;
    private static int readPos;
    private static byte[] bucketZero;
    public static ObjectList openList;
    private static int menuValue;
    private static int dirIndex;
    private static boolean[][] blockedTiles;
    private static int cursorIndex;
    private static byte[] cellRatings;

    static final void runCommand(int line, int row) {
        if (line == -1 || row == -1) {
            return;
        }
        try {
            cursorRow3 = line;
            switch (aiState[cursorRow3][0]) {
                case 0:
                    aiState[cursorRow3][0] = 1;
                case 1:
                    aiState[cursorRow3][1] = (byte) row;
                    break;
                case 2:
                    aiState[cursorRow3][0] = 1;
                    row = aiState[cursorRow3][1];
                    break;
                default:
                    break;
            }
            beginRead(actionTable[cursorRow3]);
            // skip forward to the record for the requested row
            byte prev = readByte();
            for (byte op = readByte(); op != row; op = readByte()) {
                readPos += prev - 2;
                prev = readByte();
            }

            short cmd = (short) readShort();
            byte count = readByte();
            for (int i = 0; i < count; i++) {
                args[i] = readByte();
            }

            byte trueJump2 = readByte();
            byte falseJump = readByte();
            aiState[cursorRow3][2] = trueJump2;
            aiState[cursorRow3][3] = falseJump;

            boolean result;
            dispatch:
            switch (cmd) {
                case 0:
                    result = hasFlag(chosenCell, 0);
                    break;

                case 1: {
                    boolean dmg = args[0] == 1;
                    boolean reinf = args[1] == 1;
                    byte factor = args[2];
                    int localPower = scoreSide(chosenCell, false, true, true, true, true, true, false);
                    int enemyPower = scoreSide(playerId, false, true, true, true, true, true, true);
                    MapUnit unit;
                    if (dmg && (unit = findBestUnit(currentSide)) != null) {
                        localPower += unit.getDamage();
                    }
                    if (reinf && (unit = findBestUnit(playerId)) != null) {
                        enemyPower += unit.getDamage();
                    }
                    result = localPower > enemyPower * factor / 10;
                    break;
                }

                case 2:
                    flagIfEnabled(chosenCell);
                    result = true;
                    break;

                case 3:
                    clearFlag(chosenCell, 1);
                    result = true;
                    break;

                case 4:
                    result = hasFlag(chosenCell, 1);
                    break;

                case 5:
                    clearMarks(chosenCell);
                    result = true;
                    break;

                case 6: {
                    MapUnit best = findCheapest(chosenCell);
                    lastFound = best;
                    if (best != null) {
                        foundDist = pendingIndex;
                    }
                    result = true;
                    break;
                }

                case 7:
                    result = flagZ;
                    break;

                case 8:
                    result = autoEndTurn;
                    break;

                case 9:
                    handleTile(chosenCell);
                    result = true;
                    break;

                case 10:
                    setCell(chosenCell, 0, 10);
                    clearFlag(chosenCell, 0);
                    cursorIndex = chosenCell;
                    modeFlag++;
                    updateEntities();
                    refreshRegion(chosenCell);
                    refreshRegion(playerId);
                    result = true;
                    break;

                case 11:
                    runCommand(8, actionTable[8][1]);
                    result = true;
                    break;

                case 12:
                    runCommand(7, actionTable[7][1]);
                    result = true;
                    break;

                case 13:
                    setFlag(chosenCell, args[0]);
                    result = true;
                    break;

                case 14:
                    clearFlag(chosenCell, args[0]);
                    result = true;
                    break;

                case 15:
                    result = hasFlag(chosenCell, args[0]);
                    break;

                case 16:
                    setCell(chosenCell, args[0], args[1]);
                    result = true;
                    break;

                case 17:
                    result = animFrames2[chosenCell][args[0]] == 0;
                    break;

                case 18: {
                    int stage = args[0] + 23;
                    byte mark = args[1];
                    haltedLine = cursorRow3;
                    if (cursorRow3 != -1) {
                        aiState[cursorRow3][0] = 2;
                    }
                    setupStage(stage, mark, chosenCell);
                    result = true;
                    break;
                }

                case 19:
                    result = hasFlag(chosenCell, 2);
                    break;

                case 20:
                    queueScreen(dirIndex, true, true);
                    result = true;
                    break;

                case 21:
                    accumulated += menuValue;
                    updateStatusPanel(false);
                    result = true;
                    break;

                case 22:
                    if (accumulated >= menuValue) {
                        accumulated -= menuValue;
                        updateStatusPanel(true);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;

                case 23:
                    result = countEntitiesOfKind(chosenCell) >= 10;
                    break;

                case 24:
                    result = activeUnit.transporter != null;
                    break;

                case 25:
                    runCommand(2, actionTable[2][1]);
                    result = true;
                    break;

                case 26:
                    runCommand(3, actionTable[3][1]);
                    result = true;
                    break;

                case 27: {
                    int cost = countUnits(chosenCell);
                    int recv = countArtillery(chosenCell);
                    boolean higher = isFreeForPlayer(bgOffset);
                    result = higher ? recv >= cost * 3 : recv >= cost << 1;
                    break;
                }

                case 28: {
                    if (blockedTiles[1][0]) {
                        result = false;
                        break;
                    } else {
                        int cellType = chosenCell;
                        int slots = 0;

                        for (int i = 0; i < unitList.size; i++) {
                            MapUnit u = (MapUnit) unitList.elements[i];
                            if (u.isTransport() && u.getStat(0) == cellType) {
                                slots++;
                            }
                        }
                        slots += countUnitsWithTarget(cellType, 0, false);
                        if (slots > 0) {
                            result = false;
                            break;
                        } else {
                            int prio = 0;

                            for (int i = 0; i < unitList.size; i++) {
                                MapUnit c = (MapUnit) unitList.elements[i];
                                if (c.isCity() && c.getStat(0) == chosenCell) {
                                    MapUnit city = c;
                                    int needed = city.getStat(1) - city.getStat(27);
                                    int level = city.getStat(27) - 7 + 1;
                                    if (isFreeForEnemy(bgOffset)) {
                                        prio += (level * 10) + (needed << 1);
                                    } else {
                                        prio += (level * 10) + (needed * 5);
                                    }
                                }
                            }
                            result = prio >= 0;
                            break;
                        }
                    }
                }

                case 29: {
                    // Carriers
                    int cellType = chosenCell;
                    int slots = 0;

                    for (int i = 0; i < unitList.size; i++) {
                        MapUnit u = (MapUnit) unitList.elements[i];
                        if (u.isCarrier() && u.getStat(0) == cellType) {
                            slots++;
                        }
                    }

                    slots += countUnitsWithTarget(cellType, 1, false);
                    int total = countTiles(chosenCell);
                    int free = total;
                    int cellType2 = chosenCell;
                    openList.clear();

                    for (int gx = 0; gx < gridHeight2; gx++) {
                        for (int gy = 0; gy < mapHeight; gy++) {
                            Tile tile = tileGrid[gx][gy];
                            if (tile.getOwner() == cellType2 && tile.isEmpty()) {
                                openList.add(tile);
                            }
                        }
                    }

                    free -= openList.size;
                    int weight = (countUnits(cellType2) * 19 - total) / 2;
                    weight += free;

                    int required;
                    if (isFreeForEnemy(bgOffset)) {
                        required = ((weight + 7) / 15);
                    } else {
                        required = ((weight + 5) / 10);
                    }

                    result = slots < required;
                    break;
                }

                case 30:
                    if (activeUnit.isOwnedFlag(0)) {
                        activeUnit.carryNewUnit(1, 0);
                    }
                    result = true;
                    break;

                case 31:
                    if (activeUnit.isOwnedFlag(1)) {
                        activeUnit.carryNewUnit(1, 1);
                    }
                    result = true;
                    break;

                case 32: {
                    MapUnit unitTarget = activeUnit;
                    byte[][] unitRecipes = mapLayerB;
                    byte[][] groups = new byte[unitRecipes.length][];
                    byte[] weights = new byte[7];
                    boolean preferStrong = isFreeForEnemy(bgOffset);
                    weights[0] = (byte) (preferStrong ? 2 : 4);
                    weights[1] = (byte) (preferStrong ? 5 : 2);
                    weights[2] = 3;
                    weights[3] = (byte) (preferStrong ? 4 : 5);
                    weights[4] = 1;
                    weights[5] = 1;
                    weights[6] = -1;
                    byte[] workWeights = weights;

                    // order the recipe groups by descending weight
                    for (int slot = 0; slot < groups.length; slot++) {
                        byte[] arr = workWeights;
                        byte best = workWeights[0];
                        int bestIdx = 0;

                        for (int i = 1; i < arr.length; i++) {
                            if (arr[i] > best) {
                                best = arr[i];
                                bestIdx = i;
                            }
                        }

                        workWeights[bestIdx] = -1;
                        groups[slot] = unitRecipes[bestIdx];
                    }

                    for (int gr = 0; gr < groups.length; gr++) {
                        for (int ur = 0; ur < groups[gr].length; ur++) {
                            if (unitTarget.isUpgradePending(groups[gr][ur])) {
                                unitTarget.carryNewUnit(3, groups[gr][ur]);
                                result = true;
                                break dispatch;
                            }
                        }
                    }
                    result = false;
                    break;
                }

                case 33: {
                    MapUnit upTarget = activeUnit;

                    for (int ur = 0; ur < mapLayerB[6].length; ur++) {
                        byte uId = mapLayerB[6][ur];
                        if (upTarget.isUpgradePending(uId)) {
                            upTarget.carryNewUnit(3, uId);
                            result = true;
                            break dispatch;
                        }
                    }
                    result = false;
                    break;
                }

                case 34:
                    result = false;
                    break;

                case 35:
                    result = canRetreat(chosenCell);
                    break;

                case 36: {
                    MapUnit subject = activeUnit;
                    if (isResearched(20, subject.getOwner() == playerId)) {
                        subject.carryStatus = 2;
                    } else {
                        subject.carryStatus = 0;
                    }
                    result = true;
                    break;
                }

                case 37: {
                    MapUnit caster = activeUnit;
                    int defense = scoreSide(caster.getOwner(), false, false, true, false, false, true, true);
                    int magic = scoreSide(caster.getOwner(), false, true, false, false, false, true, true);
                    result = defense <= magic;
                    break;
                }

                case 38: {
                    MapUnit mytarget = activeUnit;
                    int myPower = scoreSide(mytarget.getOwner(), false, true, false, false, false, true, true);
                    int enemyPower = scoreSide(mytarget.getOwner(), false, false, false, true, false, true, true);
                    boolean checkHigh = isFreeForPlayer(bgOffset);
                    result = checkHigh ? enemyPower < myPower / 4 : enemyPower < myPower / 6;
                    break;
                }

                case 39: {
                    MapUnit tgt = activeUnit;
                    int selfScore = scoreSide(tgt.getOwner(), false, true, false, false, false, true, true);
                    int otherScore = scoreSide(tgt.getOwner(), false, false, false, false, true, true, true);
                    boolean bigMap = isFreeForPlayer(bgOffset);
                    result = bigMap ? otherScore < selfScore / 2 : otherScore < selfScore / 3;
                    break;
                }

                case 40: {
                    MapUnit carrier = activeUnit;
                    MapUnit cargo = findBestTarget(carrier, 1);
                    if (cargo != null) {
                        carrier.startCarrying(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 41: {
                    MapUnit carrier = activeUnit;
                    MapUnit cargo = findBestTarget(carrier, 2);
                    if (cargo != null) {
                        carrier.startCarrying(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 42: {
                    MapUnit carrier = activeUnit;
                    MapUnit cargo = findBestTarget(carrier, 4);
                    if (cargo != null) {
                        carrier.startCarrying(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 43: {
                    MapUnit carrier = activeUnit;
                    MapUnit cargo = findBestTarget(carrier, 3);
                    if (cargo != null) {
                        carrier.startCarrying(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 44: {
                    MapUnit carrier = activeUnit;

                    MapUnit cargo;
                    do {
                        int check = MathUtil.randomInt(1, 7);
                        cargo = findBestTarget(carrier, check);
                    } while (cargo == null);

                    carrier.startCarrying(cargo);
                    result = true;
                    break;
                }

                case 45: {
                    MapUnit unit = activeUnit;
                    result = trySwap(unit, 21);

                    if (!result) {
                        result = trySwap(unit, 22);
                    }
                    break;
                }

                case 46:
                    runCommand(3, actionTable[3][1]);
                    result = true;
                    break;

                case 47:
                    result = tryAdvance(focusUnit, true, true);
                    break;

                case 48:
                    result = tryAdvance(focusUnit, true, false);
                    break;

                case 49:
                    result = tryAdvance(focusUnit, false, false);
                    break;

                case 50:
                    result = tryFlank(focusUnit);
                    break;

                case 51:
                    result = isBlocked(focusUnit);
                    break;

                case 52: {
                    MapUnit unit = focusUnit;
                    unit.orderPending = false;
                    unit.originY = -1;
                    unit.originX = -1;
                    result = true;
                    break;
                }

                case 53: {
                    MapUnit unit = focusUnit;
                    Tile tile = getTile(unit.posX, unit.posY);
                    result = isValidTarget(unit, tile);
                    break;
                }

                case 54:
                    result = canStepOn(focusUnit);
                    break;

                case 55: {
                    MapUnit path = focusUnit;
                    openList.clear();

                    for (int gx = 0; gx < gridHeight2; gx++) {
                        for (int gy = 0; gy < mapHeight; gy++) {
                            Tile tile = getTile(gx, gy);
                            if (tile.isCandidate && !tile.visited) {
                                openList.add(tile);
                            }
                        }
                    }

                    // try the nearest candidate tiles first until a route works
                    while (openList.size > 0) {
                        int bestIdx = -1;
                        int bestDist = Integer.MAX_VALUE;

                        for (int i = 0; i < openList.size; i++) {
                            Tile tile = (Tile) openList.elements[i];
                            int dist = unitDistanceToTile(path, tile);
                            if (dist < bestDist) {
                                bestDist = dist;
                                bestIdx = i;
                            }
                        }

                        Tile chosen = (Tile) openList.elements[bestIdx];

                        if (findPath(path.route, path.posX, path.posY, chosen.x, chosen.y, chosenCell, 0, true, 79, true)
                                && path.resumeMove()) {
                            break;
                        }

                        openList.removeAt(bestIdx);
                    }
                    result = true;
                    break;
                }

                case 56: {
                    MapUnit unit = focusUnit;
                    unit.buildUnit();
                    result = true;
                    break;
                }

                case 57:
                    result = canMove(focusUnit);
                    break;

                case 58:
                    new StringBuffer().append("Unit ").append(focusUnit).append(" skip turn");
                    focusUnit.switchState(4);
                    result = true;
                    break;

                case 59: {
                    MapUnit unit = focusUnit;
                    result = unit.getStat(0) == playerId;
                    break;
                }

                case 60: {
                    MapUnit unit = focusUnit;
                    MapUnit target = findPlayerUnit(unit.posX, unit.posY);
                    if (target == null) {
                        result = false;
                        break;
                    } else if (target.transporter != null) {
                        if (tryBestMove(target.transporter)) {
                            target.transporter.transporter = null;
                            target.transporter = null;
                            unit.tryLoadInto(target, false);
                            result = true;
                            break;
                        } else {
                            result = false;
                            break;
                        }
                    } else {
                        unit.tryLoadInto(target, false);
                        result = true;
                        break;
                    }
                }

                case 61: {
                    MapUnit other = focusUnit;
                    other.startWander();
                    result = true;
                    break;
                }

                case 62: {
                    MapUnit unit = focusUnit;

                    if (!unit.isMoving() && !unit.isGuarding()) {
                        unit.switchState(3);
                    } else {
                        unit.switchState(5);
                    }

                    result = true;
                    break;
                }

                case 63:
                    result = tryPlace(focusUnit);
                    break;

                case 64: {
                    MapUnit unit = focusUnit;
                    MapUnit enemy = findNearestEnemy(unit, playerId, true, false, false);
                    if (enemy == null || !findPath(unit.route, unit.posX, unit.posY, enemy.posX, enemy.posY, unit.getOwner(), 0, true, 63, true)) {
                        result = false;
                        break;
                    } else {
                        unit.resumeMove();
                        result = true;
                        break;
                    }
                }

                case 65: {
                    MapUnit raider = focusUnit;
                    Tile tile = getTile(raider.posX, raider.posY);
                    boolean goOn = raider.getOwner() == 4 ? true : MathUtil.randomInt(0, 3) == 0;

                    if (goOn && raider.movePoints > 0 && tile.isEmpty() && isOpposing(raider.getOwner(), tile.getOwner())) {
                        raider.collectBounty();
                    }

                    result = goOn;
                    break;
                }

                case 66: {
                    MapUnit uc = focusUnit;
                    if (uc.getOwner() == 4) {
                        result = false;
                        break;
                    } else {
                        byte limit = args[0];
                        result = uc.getStat(8) < limit;
                        break;
                    }
                }

                case 67: {
                    MapUnit pusher = focusUnit;
                    MapUnit enemy = findNearestEnemy(pusher, currentSide, true, false, false);
                    if (enemy == null || !findPath(pusher.route, pusher.posX, pusher.posY, enemy.posX, enemy.posY, pusher.getOwner(), 0, true, 127, false)) {
                        result = false;
                        break;
                    } else {
                        pusher.route.removeAt(pusher.route.size - 1);
                        pusher.resumeMove();
                        result = true;
                        break;
                    }
                }

                case 68: {
                    MapUnit unit = focusUnit;
                    Tile tGrid = getTile(unit.posX, unit.posY);
                    result = unit.getOwner() == tGrid.getOwner();
                    break;
                }

                case 69: {
                    MapUnit unit = focusUnit;
                    result = unit.isGuarding() || unit.isRetreating();
                    break;
                }

                case 70:
                    result = tryCapture(focusUnit);
                    break;

                case 71:
                    result = true;
                    break;

                default:
                    throw new Exception(new StringBuffer().append("AI COMMAND IS NOT DEF: ").append(cmd).toString());
            }

            boolean success = result;
            if (aiState[cursorRow3][0] != 2) {
                if (success) {
                    runCommand(line, trueJump2);
                } else {
                    runCommand(line, falseJump);
                }
            }

            bucketZero = null;
        } catch (Exception e) {
            Exception ex = e;
            ex.printStackTrace();
        }
    }
}
