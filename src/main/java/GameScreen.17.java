public final class GameScreen extends Engine {

    private static boolean optionResumed = false;
    private static boolean gameStarted;
    private static short repaintMode = 0;
    public static int state = -1;
    private static int[] paletteColors;
    private static boolean layoutReady;
    private static boolean layoutDirty;
    private static boolean menuOpen;
    private static boolean menuClosing = false;
    private static int[] tileColors;
    private static boolean cityViewOpen = false;
    private static short[] yearStepsNormal = {-4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250, 1700,
            10, 1700, 1905, 5, 1905, 1980, 2, 1980, Short.MAX_VALUE, 1};
    private static short[] yearStepsFast = {-4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700,
            10, 1700, 1905, 5, 1905, 1980, 2, 1980, Short.MAX_VALUE, 1};
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900,
            1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static boolean hidden;
    public static Tile[][] tiles;
    private static ObjectList pendingUnits = new ObjectList();
    private static ObjectList movedUnits = new ObjectList();
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollY;
    public static int scrollLimit;
    private static int combatRound;
    public static int gold;
    private static int[] overlayColors = {-1711279828, -1711341568, -1727941833};
    private static int[] textOffsets;
    private static StringBuffer textBuffer;
    private static boolean textWrap;
    private static boolean resourceError;
    private static boolean resourceBusy;
    private static String[] eventTexts;
    private static byte[] unitMoves;
    private static boolean unitListOpen;
    private static byte[][] buildingRequirements;
    private static byte[][] productionLists;
    private static byte[] productionFlags;
    private static MapUnit builderUnit;
    public static MapUnit settlerUnit;
    private static byte[][] diplomacyStates;
    private static int diplomacyTarget;
    private static int diplomacyOffer;
    private static byte[][] civilizationGroups;
    private static boolean treatyPending;
    private static boolean warDeclared;
    private static int peaceTimer;
    private static int tributeAmount;
    private static int aiLevel;
    private static MapUnit aiUnit;
    private static int aiStep;
    private static short[] aiScores;
    private static int readPos;
    private static byte[] directionXs;
    public static ObjectList visibleUnits;
    private static int titleX;
    private static int subtitleWidth;
    private static boolean[][] unitAvailable;
    private static int wonderIndex;
    private static byte[] historyTypes;

    static final void runCommand(int line, int row) {
        if (line == -1 || row == -1) {
            return;
        }
        try {
            diplomacyTarget = line;
            switch (diplomacyStates[diplomacyTarget][0]) {
                case 0:
                    diplomacyStates[diplomacyTarget][0] = 1;
                case 1:
                    diplomacyStates[diplomacyTarget][1] = (byte) row;
                    break;
                case 2:
                    diplomacyStates[diplomacyTarget][0] = 1;
                    row = diplomacyStates[diplomacyTarget][1];
                    break;
                default:
                    break;
            }
            beginRead(productionLists[diplomacyTarget]);
            // skip forward to the record for the requested row
            byte prev = readByte();
            for (byte op = readByte(); op != row; op = readByte()) {
                readPos += prev - 2;
                prev = readByte();
            }

            short cmd = (short) readShort();
            byte count = readByte();
            for (int i = 0; i < count; i++) {
                productionFlags[i] = readByte();
            }

            byte trueJump2 = readByte();
            byte falseJump = readByte();
            diplomacyStates[diplomacyTarget][2] = trueJump2;
            diplomacyStates[diplomacyTarget][3] = falseJump;

            boolean result;
            dispatch:
            switch (cmd) {
                case 0:
                    result = hasFlag(diplomacyOffer, 0);
                    break;

                case 1: {
                    boolean dmg = productionFlags[0] == 1;
                    boolean reinf = productionFlags[1] == 1;
                    byte factor = productionFlags[2];
                    int localPower = scoreSide(diplomacyOffer, false, true, true, true, true, true, false);
                    int enemyPower = scoreSide(scrollY, false, true, true, true, true, true, true);
                    MapUnit unit;
                    if (dmg && (unit = findBestUnit(scrollLimit)) != null) {
                        localPower += unit.getDamage();
                    }
                    if (reinf && (unit = findBestUnit(scrollY)) != null) {
                        enemyPower += unit.getDamage();
                    }
                    result = localPower > enemyPower * factor / 10;
                    break;
                }

                case 2:
                    flagIfEnabled(diplomacyOffer);
                    result = true;
                    break;

                case 3:
                    clearFlag(diplomacyOffer, 1);
                    result = true;
                    break;

                case 4:
                    result = hasFlag(diplomacyOffer, 1);
                    break;

                case 5:
                    clearMarks(diplomacyOffer);
                    result = true;
                    break;

                case 6: {
                    MapUnit best = findCheapest(diplomacyOffer);
                    aiUnit = best;
                    if (best != null) {
                        aiStep = aiLevel;
                    }
                    result = true;
                    break;
                }

                case 7:
                    result = warDeclared;
                    break;

                case 8:
                    result = treatyPending;
                    break;

                case 9:
                    handleTile(diplomacyOffer);
                    result = true;
                    break;

                case 10:
                    setCell(diplomacyOffer, 0, 10);
                    clearFlag(diplomacyOffer, 0);
                    wonderIndex = diplomacyOffer;
                    peaceTimer++;
                    updateEntities();
                    refreshRegion(diplomacyOffer);
                    refreshRegion(scrollY);
                    result = true;
                    break;

                case 11:
                    runCommand(8, productionLists[8][1]);
                    result = true;
                    break;

                case 12:
                    runCommand(7, productionLists[7][1]);
                    result = true;
                    break;

                case 13:
                    setFlag(diplomacyOffer, productionFlags[0]);
                    result = true;
                    break;

                case 14:
                    clearFlag(diplomacyOffer, productionFlags[0]);
                    result = true;
                    break;

                case 15:
                    result = hasFlag(diplomacyOffer, productionFlags[0]);
                    break;

                case 16:
                    setCell(diplomacyOffer, productionFlags[0], productionFlags[1]);
                    result = true;
                    break;

                case 17:
                    result = buildingRequirements[diplomacyOffer][productionFlags[0]] == 0;
                    break;

                case 18: {
                    int stage = productionFlags[0] + 23;
                    byte mark = productionFlags[1];
                    tributeAmount = diplomacyTarget;
                    if (diplomacyTarget != -1) {
                        diplomacyStates[diplomacyTarget][0] = 2;
                    }
                    setupStage(stage, mark, diplomacyOffer);
                    result = true;
                    break;
                }

                case 19:
                    result = hasFlag(diplomacyOffer, 2);
                    break;

                case 20:
                    queueScreen(subtitleWidth, true, true);
                    result = true;
                    break;

                case 21:
                    gold += titleX;
                    updateStatusPanel(false);
                    result = true;
                    break;

                case 22:
                    if (gold >= titleX) {
                        gold -= titleX;
                        updateStatusPanel(true);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;

                case 23:
                    result = countEntitiesOfKind(diplomacyOffer) >= 10;
                    break;

                case 24:
                    result = builderUnit.transporter != null;
                    break;

                case 25:
                    runCommand(2, productionLists[2][1]);
                    result = true;
                    break;

                case 26:
                    runCommand(3, productionLists[3][1]);
                    result = true;
                    break;

                case 27: {
                    int cost = countUnits(diplomacyOffer);
                    int recv = countArtillery(diplomacyOffer);
                    boolean higher = isFreeForPlayer(combatRound);
                    result = higher ? recv >= cost * 3 : recv >= cost << 1;
                    break;
                }

                case 28: {
                    if (unitAvailable[1][0]) {
                        result = false;
                        break;
                    } else {
                        int cellType = diplomacyOffer;
                        int slots = 0;

                        for (int i = 0; i < pendingUnits.size; i++) {
                            MapUnit u = (MapUnit) pendingUnits.items[i];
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

                            for (int i = 0; i < pendingUnits.size; i++) {
                                MapUnit c = (MapUnit) pendingUnits.items[i];
                                if (c.isCity() && c.getStat(0) == diplomacyOffer) {
                                    MapUnit city = c;
                                    int needed = city.getStat(1) - city.getStat(27);
                                    int level = city.getStat(27) - 7 + 1;
                                    if (isFreeForEnemy(combatRound)) {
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
                    int cellType = diplomacyOffer;
                    int slots = 0;

                    for (int i = 0; i < pendingUnits.size; i++) {
                        MapUnit u = (MapUnit) pendingUnits.items[i];
                        if (u.isCarrier() && u.getStat(0) == cellType) {
                            slots++;
                        }
                    }

                    slots += countUnitsWithTarget(cellType, 1, false);
                    int total = countTiles(diplomacyOffer);
                    int free = total;
                    int cellType2 = diplomacyOffer;
                    visibleUnits.clear();

                    for (int gx = 0; gx < mapPixelHeight; gx++) {
                        for (int gy = 0; gy < mapPixelWidth; gy++) {
                            Tile tile = tiles[gx][gy];
                            if (tile.getOwner() == cellType2 && tile.isEmpty()) {
                                visibleUnits.add(tile);
                            }
                        }
                    }

                    free -= visibleUnits.size;
                    int weight = (countUnits(cellType2) * 19 - total) / 2;
                    weight += free;

                    int required;
                    if (isFreeForEnemy(combatRound)) {
                        required = ((weight + 7) / 15);
                    } else {
                        required = ((weight + 5) / 10);
                    }

                    result = slots < required;
                    break;
                }

                case 30:
                    if (builderUnit.isOwned(0)) {
                        builderUnit.startProduction(1, 0);
                    }
                    result = true;
                    break;

                case 31:
                    if (builderUnit.isOwned(1)) {
                        builderUnit.startProduction(1, 1);
                    }
                    result = true;
                    break;

                case 32: {
                    MapUnit unitTarget = builderUnit;
                    byte[][] unitRecipes = civilizationGroups;
                    byte[][] groups = new byte[unitRecipes.length][];
                    byte[] weights = new byte[7];
                    boolean preferStrong = isFreeForEnemy(combatRound);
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
                            if (unitTarget.isUpgradeAvailable(groups[gr][ur])) {
                                unitTarget.startProduction(3, groups[gr][ur]);
                                result = true;
                                break dispatch;
                            }
                        }
                    }
                    result = false;
                    break;
                }

                case 33: {
                    MapUnit upTarget = builderUnit;

                    for (int ur = 0; ur < civilizationGroups[6].length; ur++) {
                        byte uId = civilizationGroups[6][ur];
                        if (upTarget.isUpgradeAvailable(uId)) {
                            upTarget.startProduction(3, uId);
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
                    result = canRetreat(diplomacyOffer);
                    break;

                case 36: {
                    MapUnit subject = builderUnit;
                    if (isResearched(20, subject.getOwner() == scrollY)) {
                        subject.carryStatus = 2;
                    } else {
                        subject.carryStatus = 0;
                    }
                    result = true;
                    break;
                }

                case 37: {
                    MapUnit caster = builderUnit;
                    int defense = scoreSide(caster.getOwner(), false, false, true, false, false, true, true);
                    int magic = scoreSide(caster.getOwner(), false, true, false, false, false, true, true);
                    result = defense <= magic;
                    break;
                }

                case 38: {
                    MapUnit mytarget = builderUnit;
                    int myPower = scoreSide(mytarget.getOwner(), false, true, false, false, false, true, true);
                    int enemyPower = scoreSide(mytarget.getOwner(), false, false, false, true, false, true, true);
                    boolean checkHigh = isFreeForPlayer(combatRound);
                    result = checkHigh ? enemyPower < myPower / 4 : enemyPower < myPower / 6;
                    break;
                }

                case 39: {
                    MapUnit tgt = builderUnit;
                    int selfScore = scoreSide(tgt.getOwner(), false, true, false, false, false, true, true);
                    int otherScore = scoreSide(tgt.getOwner(), false, false, false, false, true, true, true);
                    boolean bigMap = isFreeForPlayer(combatRound);
                    result = bigMap ? otherScore < selfScore / 2 : otherScore < selfScore / 3;
                    break;
                }

                case 40: {
                    MapUnit carrier = builderUnit;
                    MapUnit cargo = findBestTarget(carrier, 1);
                    if (cargo != null) {
                        carrier.setCarried(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 41: {
                    MapUnit carrier = builderUnit;
                    MapUnit cargo = findBestTarget(carrier, 2);
                    if (cargo != null) {
                        carrier.setCarried(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 42: {
                    MapUnit carrier = builderUnit;
                    MapUnit cargo = findBestTarget(carrier, 4);
                    if (cargo != null) {
                        carrier.setCarried(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 43: {
                    MapUnit carrier = builderUnit;
                    MapUnit cargo = findBestTarget(carrier, 3);
                    if (cargo != null) {
                        carrier.setCarried(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 44: {
                    MapUnit carrier = builderUnit;

                    MapUnit cargo;
                    do {
                        int check = MathUtil.randomInt(1, 7);
                        cargo = findBestTarget(carrier, check);
                    } while (cargo == null);

                    carrier.setCarried(cargo);
                    result = true;
                    break;
                }

                case 45: {
                    MapUnit unit = builderUnit;
                    result = trySwap(unit, 21);

                    if (!result) {
                        result = trySwap(unit, 22);
                    }
                    break;
                }

                case 46:
                    runCommand(3, productionLists[3][1]);
                    result = true;
                    break;

                case 47:
                    result = tryAdvance(settlerUnit, true, true);
                    break;

                case 48:
                    result = tryAdvance(settlerUnit, true, false);
                    break;

                case 49:
                    result = tryAdvance(settlerUnit, false, false);
                    break;

                case 50:
                    result = tryFlank(settlerUnit);
                    break;

                case 51:
                    result = tryReturnToBase(settlerUnit);
                    break;

                case 52: {
                    MapUnit unit = settlerUnit;
                    unit.orderPending = false;
                    unit.originY = -1;
                    unit.originX = -1;
                    result = true;
                    break;
                }

                case 53: {
                    MapUnit unit = settlerUnit;
                    Tile tile = getTile(unit.posX, unit.posY);
                    result = isValidTarget(unit, tile);
                    break;
                }

                case 54:
                    result = canStepOn(settlerUnit);
                    break;

                case 55: {
                    MapUnit path = settlerUnit;
                    visibleUnits.clear();

                    for (int gx = 0; gx < mapPixelHeight; gx++) {
                        for (int gy = 0; gy < mapPixelWidth; gy++) {
                            Tile tile = getTile(gx, gy);
                            if (tile.isCandidate && !tile.visited) {
                                visibleUnits.add(tile);
                            }
                        }
                    }

                    // try the nearest candidate tiles first until a route works
                    while (visibleUnits.size > 0) {
                        int bestIdx = -1;
                        int bestDist = Integer.MAX_VALUE;

                        for (int i = 0; i < visibleUnits.size; i++) {
                            Tile tile = (Tile) visibleUnits.items[i];
                            int dist = unitDistanceToTile(path, tile);
                            if (dist < bestDist) {
                                bestDist = dist;
                                bestIdx = i;
                            }
                        }

                        Tile chosen = (Tile) visibleUnits.items[bestIdx];

                        if (findPath(path.route, path.posX, path.posY, chosen.row, chosen.col, diplomacyOffer, 0, true, 79, true)
                                && path.resumeMove()) {
                            break;
                        }

                        visibleUnits.removeAt(bestIdx);
                    }
                    result = true;
                    break;
                }

                case 56: {
                    MapUnit unit = settlerUnit;
                    unit.foundCity();
                    result = true;
                    break;
                }

                case 57:
                    result = canMove(settlerUnit);
                    break;

                case 58:
                    new StringBuffer().append("Unit ").append(settlerUnit).append(" skip turn");
                    settlerUnit.switchState(4);
                    result = true;
                    break;

                case 59: {
                    MapUnit unit = settlerUnit;
                    result = unit.getStat(0) == scrollY;
                    break;
                }

                case 60: {
                    MapUnit unit = settlerUnit;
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
                    MapUnit other = settlerUnit;
                    other.startWander();
                    result = true;
                    break;
                }

                case 62: {
                    MapUnit unit = settlerUnit;

                    if (!unit.isMoving() && !unit.isGuarding()) {
                        unit.switchState(3);
                    } else {
                        unit.switchState(5);
                    }

                    result = true;
                    break;
                }

                case 63:
                    result = tryPlace(settlerUnit);
                    break;

                case 64: {
                    MapUnit unit = settlerUnit;
                    MapUnit enemy = findNearestEnemy(unit, scrollY, true, false, false);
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
                    MapUnit raider = settlerUnit;
                    Tile tile = getTile(raider.posX, raider.posY);
                    boolean goOn = raider.getOwner() == 4 ? true : MathUtil.randomInt(0, 3) == 0;

                    if (goOn && raider.movePoints > 0 && tile.isEmpty() && isOpposing(raider.getOwner(), tile.getOwner())) {
                        raider.collectBounty();
                    }

                    result = goOn;
                    break;
                }

                case 66: {
                    MapUnit uc = settlerUnit;
                    if (uc.getOwner() == 4) {
                        result = false;
                        break;
                    } else {
                        byte limit = productionFlags[0];
                        result = uc.getStat(8) < limit;
                        break;
                    }
                }

                case 67: {
                    MapUnit pusher = settlerUnit;
                    MapUnit enemy = findNearestEnemy(pusher, scrollLimit, true, false, false);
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
                    MapUnit unit = settlerUnit;
                    Tile tGrid = getTile(unit.posX, unit.posY);
                    result = unit.getOwner() == tGrid.getOwner();
                    break;
                }

                case 69: {
                    MapUnit unit = settlerUnit;
                    result = unit.isGuarding() || unit.isRetreating();
                    break;
                }

                case 70:
                    result = tryCapture(settlerUnit);
                    break;

                case 71:
                    result = true;
                    break;

                default:
                    throw new Exception(new StringBuffer().append("AI COMMAND IS NOT DEF: ").append(cmd).toString());
            }

            boolean success = result;
            if (diplomacyStates[diplomacyTarget][0] != 2) {
                if (success) {
                    runCommand(line, trueJump2);
                } else {
                    runCommand(line, falseJump);
                }
            }

            directionXs = null;
        } catch (Exception e) {
            Exception ex = e;
            ex.printStackTrace();
        }
    }
}
