import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean optionResumed = false;
    private static int frameCount;
    private static short repaintMode = 0;
    public static int state = -1;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static int stateTimer;
    private static boolean layoutDirty;
    private static byte[] priceTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static boolean menuOpen = false;
    private static boolean menuAnimating;
    private static byte[][] terrainLayers;
    private static int[] tileColors;
    private static Panel musicTrack;
    private static boolean cityViewOpen = false;
    private static int selectedCity;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static int selectedIndex = -1;
    private static int listOffset = 0;
    private static int listSize = 0;

    public static Tile[][] tiles;

    private static Tile[] neighbourTiles;

    private static ObjectList pendingUnits = new ObjectList();

    private static ObjectList movedUnits = new ObjectList();

    public static MapUnit activeUnit = null;
    public static Media[] iconSprites = new Media[35];
    public static Image[] iconImages = new Image[35];
    private static boolean musicEnabled = false;
    private static boolean soundEnabled = false;
    private static boolean vibrationEnabled = false;
    public static int[] softKeyLabels = new int[4];
    private static int screenWidth;
    private static int screenHeight;

    public static int mapPixelWidth;

    public static int mapPixelHeight;

    public static int scrollY;
    public static int scrollLimit;
    private static int scrollStep;
    public static MapUnit attackingUnit;

    public static int gold;

    public static int research;
    private static long lastTickTime;
    private static boolean[] tutorialShown = new boolean[55];

    static boolean advisorEnabled;

    private static byte[] tutorialLines;
    private static StringBuffer textBuffer;
    private static boolean resourceDone;

    private static ObjectList unitStack;

    private static ObjectList unitPath;

    private static boolean fortifyPending;
    private static MapUnit lastUnit;
    public static Panel clickSound;
    private static byte[][] civilizationGroups;

    private static ObjectList[] aiGroups;

    private static byte[] aiPriorities;
    private static byte[] aiTargets;
    private static boolean aiReady;
    private static boolean aiDone;
    private static boolean aiSkipped;
    private static boolean aiAttacking;
    private static boolean needsRedraw;
    private static int minimapScrollX;
    private static int[] pathXs;

    private static int[] pathYs;

    private static int[] pathCosts;
    private static boolean pathByBoat;
    private static boolean pathByAir;
    private static boolean pathRoadOnly;
    private static int goToX;
    private static int goToY;
    private static byte[] exploreXs;
    private static int musicIndex;
    private static boolean musicPending;
    public static ObjectList visibleUnits;
    private static ObjectList visibleCities;
    public static ObjectList nearbyUnits;
    private static ObjectList nearbyCities;

    private static boolean centerOnUnit;

    private static MapUnit focusedUnit;

    private static int focusTimer;
    private static int subState;

    private static int subStateTimer;

    private static int subStateStep;
    private static int subStateValue;

    private static int subStateCount;

    private static int subStateSelection;

    private static String titleText;

    private static int titleX;

    private static int titleY;

    private static boolean titleVisible;

    private static int subtitleWidth;

    private static String captionText;

    private static int captionIndex;

    private static int captionX;

    private static int captionY;

    private static boolean captionVisible;

    private static int scrollTextOffset;

    private static boolean scrollTextDone;
    private static boolean confirmOpen;
    private static boolean confirmResult;

    private static int confirmSelection;
    private static boolean saveExists;
    private static boolean saveRequested;
    private static int saveSlot;
    private static String saveName;
    private static int wonderCity;
    private static Media menuSprite;

    public static final void handleTurn(MapUnit unit) {
        activeUnit = unit;
        focusedUnit = unit;
        unit.frameCount++;
        if (isPlayerUnit(activeUnit)) {
            visibleCities.clear();
            addEntry(3, false);
            prepareTurn();
            if (activeUnit.isCombatant()) {
                boolean flag1 = false;
                if (centerOnUnit) {
                    if (!unit.isCity() || unit.isCity() && unit.detected)
                        flag1 = collectTargets(activeUnit, -1, nearbyUnits);
                } else {
                    flag1 = false;
                }
                if (flag1)
                    flagAllDirty(nearbyUnits);
            } else if (activeUnit.isTransport()) {
                advisorEnabled = true;
            }
        }
        addEntry(1, false);
    }

    public static void flagAllDirty(ObjectList pendingUnits) {
        for (int i1 = 0; i1 < pendingUnits.size; i1++) {
            MapUnit mapUnit;
            (mapUnit = (MapUnit)pendingUnits.items[i1]).showIcon = true;
        }
    }

    private static void resetDelay() {
        releaseState(19);
        resetColumnState(19, false);
    }

    private static void handleSelection2() {
        if (wonderCity == 1)
            needsRedraw = true;
        if (goToX == 29 && pathByBoat) {
            if (wonderCity == 1) {
                needsRedraw = false;
                pathByAir = false;
                if (!activeUnit.hasMoved()) {
                    updateUnitActions();
                    int i1 = countPath(0) - 1;
                    Engine.setItemIndex(29, i1 * 3 + 2, false);
                    updateIcon(true);
                    if (i1 >= 0)
                        wonderCity = 2;
                }
            } else if (wonderCity == 2) {
                pathByAir = false;
                needsRedraw = true;
                pathRoadOnly = false;
                if (goToY >= 19 && goToY <= 24) {
                    Engine.selectItem(goToX, goToY);
                    int action = Engine.selectedAction;
                    boolean flag1 = false;
                    switch (action) {
                        case 0:
                            showMessageKey(17, 4, 57);
                            break;
                        case 2:
                            activeUnit.sleep();
                            flag1 = true;
                            break;
                        case 4:
                        case 32:
                        case 30:
                            MapUnit mapUnit = getTile(activeUnit.posX, activeUnit.posY).getOccupant();
                            activeUnit.stopPath();
                            if (mapUnit != null && isPlayerUnit(mapUnit) && mapUnit.transporter == null) {
                                activeUnit.tryLoadInto(mapUnit, false);
                                break;
                            }
                            if (activeUnit.isRetreating() || activeUnit.isPatrolling()) {
                                activeUnit.sleep();
                            } else {
                                activeUnit.switchState(5);
                            }
                            flag1 = true;
                            break;
                        case 6:
                            activeUnit.switchState(4);
                            flag1 = true;
                            break;
                        case 8:
                            activeUnit.foundCity();
                            flag1 = true;
                            break;
                        case 14:
                            activeUnit.orderPending = true;
                            activeUnit.bonusCount = 0;
                            activeUnit.clearTarget();
                            flag1 = true;
                            break;
                        case 18:
                            activeUnit.cancelOrders();
                            flag1 = true;
                            break;
                        case 20:
                            activeUnit.bonusCount = 0;
                            activeUnit.setMoveOrder(activeUnit.posX, activeUnit.posY, activeUnit.posX, activeUnit.posY, 0);
                            flag1 = true;
                            break;
                        case 22:
                            activeUnit.bonusCount = 0;
                            activeUnit.setMoveOrder(activeUnit.posX, activeUnit.posY, activeUnit.posX, activeUnit.posY, 1);
                            flag1 = true;
                            break;
                        case 26:
                            activeUnit.collectBounty();
                            flag1 = true;
                            break;
                        case 40:
                            activeUnit.startDemolish();
                            flag1 = true;
                            break;
                        default:
                            if (activeUnit.isCarrier()) {
                                Tile tile = getTile(activeUnit.posX, activeUnit.posY);
                                Tile tile2 = null;
                                for (int i1 = 0; i1 < neighbourTiles.length; i1++) {
                                    if (neighbourTiles[i1].actionId == action && neighbourTiles[i1].sourceTerrain == tile.terrainType) {
                                        tile2 = neighbourTiles[i1].copy();
                                        break;
                                    }
                                }
                                if (tile2 != null) {
                                    activeUnit.bonusCount = 0;
                                    activeUnit.setAttackTarget(tile2);
                                }
                                flag1 = true;
                            }
                            break;
                    }
                    if (flag1) {
                        commitPending(false);
                        deselectUnit();
                    }
                } else {
                    beginPending();
                }
            }
            requestScreen(43, 1);
            tryDropSelected();
        }
        if (Engine.isMenuOpen(29) && wonderCity == 1 && !pathByAir) {
            Engine.setItemState(29, 4, false);
            updateIcon(false);
        }
    }

    private static void startRound() {
        updateUnitActions();
        if (countPath(0) == 0)
            return;
        Engine.setItemValue(29, 27, activeUnit.getStat(4));
        Engine.setItemValue(29, 28, 33 + activeUnit.getTier());
        updateIcon(false);
        pathYs[29] = 0;
        pathCosts[29] = 1;
        setStateWith(29, 2);
        wonderCity = 1;
    }

    private static void updateIcon(boolean paramBoolean) {
        Engine.setItemValue(29, 26, paramBoolean ? 46 : 42);
    }

    private static void tryDropSelected() {
        if (focusTimer != -1 && isEnabled(focusTimer)) {
            releaseState(focusTimer);
            resetColumnState(focusTimer, false);
            setState(31, 8);
        }
    }

    public static final void removeUnit(MapUnit mapUnit, boolean paramBoolean1, boolean paramBoolean2) {
        if (paramBoolean1) {
            int i1 = 3 * createUnit(1, 4, mapUnit.getStat(4), false).getBuildCost();
            gold += i1 / 10;
        }
        if (mapUnit.transporter != null)
            mapUnit.transporter.transporter = null;
        pendingUnits.remove(mapUnit);
        mapUnit.setStat(8, -1);
        getTile(mapUnit.posX, mapUnit.posY).removeUnit(mapUnit);
        updateEntities();
        if (mapUnit == activeUnit)
            deselectUnit();
        // drop the unit from the slot lists it is queued in
        for (int i1 = 0; i1 < aiPriorities.length; i1++) {
            if (aiPriorities[i1] != -1 && aiPriorities[i1] != 10 && aiPriorities[i1] != 4) {
                ObjectList list = aiGroups[i1];
                for (int i2 = 0; i2 < list.size; i2++) {
                    if (list.items[i2] == mapUnit) {
                        list.removeAt(i2);
                        break;
                    }
                }
                if (list.size == 0)
                    releaseSlot(aiPriorities[i1]);
            }
        }
        if (paramBoolean2)
            recalcScores(mapUnit.getOwner());
    }

    public static final void detachUnit(MapUnit unit) {
        pendingUnits.add(unit);
        getTile(unit.posX, unit.posY).addUnit(unit);
        updateEntities();
    }

    private static MapUnit spawnUnit(int typeId, int owner, int posX, int posY, int facing) {
        return spawnUnitNear(typeId, owner, posX, posY, facing, false);
    }

    private static MapUnit spawnUnitNear(int typeId, int owner, int posX, int posY, int facing, boolean forceSpawn) {
        int protoIndex = createUnit(1, 4, typeId, false).getStat(34);
        boolean placed = false;
        collectNearby(posX, posY, visibleUnits, facing);
        if (forceSpawn)
            visibleUnits.removeAt(0);
        Tile spawnTile = null;
        while (!placed) {
            int idx = MathUtil.random(0, visibleUnits.size);
            spawnTile = (Tile)visibleUnits.items[idx];
            if ((spawnTile.moveCost <= 0 || spawnTile.isBlocked()) && protoIndex != 5) {
                visibleUnits.remove(spawnTile);
                if (visibleUnits.size == 0)
                    return null;
                continue;
            }
            placed = true;
        }
        addSide(owner);
        int targetX = spawnTile.row;
        int targetY = spawnTile.col;
        MapUnit mapUnit;
        placeUnit(mapUnit = createUnit(1, 4, typeId, true), owner, targetX, targetY);
        return mapUnit;
    }

    public static void placeUnit(MapUnit unit, int typeId, int posX, int posY) {
        unit.setStat(0, typeId);
        unit.posX = posX;
        unit.posY = posY;
        unit.startTurn(true);
        if (unit.isAttackMode() && !unit.isSpecialUnit()) {
            boolean placed = (typeId == scrollY);
            if (placed) {
                unitStack.add(unit);
            } else {
                unitPath.add(unit);
            }
        } else {
            detachUnit(unit);
        }
        addEntry(3, false);
    }

    public static void setTarget(MapUnit paramUnit) {
        clickSound.setMedia(iconSprites[17]);
        clickSound.start(24, -1);
        lastUnit = paramUnit;
        if (musicIndex == 1) {
            musicPending = true;
            saveGame(musicIndex);
        } else {
            addEntry(35, true);
        }
    }

    private static MapUnit findBestTarget(MapUnit city, int categoryId) {
        nearbyUnits.clear();
        for (int i1 = 0; i1 < movedUnits.size; i1++) {
            MapUnit candidate;
            if (((candidate = (MapUnit)movedUnits.items[i1]).category == 1 &&
                    (candidate.getStat(34) == categoryId || (categoryId == 6 && candidate.isCombatant()))))
                nearbyUnits.add(candidate);
        }
        MapUnit best = null;
        int bestScore = -1;
        for (int i = 0; i < nearbyUnits.size; i++) {
            MapUnit m = (MapUnit)nearbyUnits.items[i];
            if (city.getOwnedFlag(m) == 1 && m.getDamage() > bestScore) {
                bestScore = m.getDamage();
                best = m;
            }
        }
        return best;
    }

    private static MapUnit findUnitAt(int ownerId, int categoryId) {
        boolean ignoreBusy = (exploreXs[6] == 0);
        for (int i1 = 0; i1 < pendingUnits.size; i1++) {
            MapUnit candidate;
            if (((candidate = (MapUnit)pendingUnits.items[i1]).category == categoryId || categoryId == -1) &&
                    candidate.getStat(0) == ownerId &&
                    !candidate.orderPending &&
                    !candidate.isBusy() &&
                    !candidate.needsUpdate() &&
                    !candidate.isLocked()) {
                if (resourceDone) {
                    if (hasMultipleUnits(candidate.posX, candidate.posY, true) ||
                            hasMultipleUnits(candidate.posX, candidate.posY, false))
                        return candidate;
                } else if ((ignoreBusy && candidate.frameCount == 0) || !ignoreBusy) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public static boolean collectTargets(MapUnit activeUnit, int categoryId, ObjectList targetList) {
        boolean found = false;
        if (targetList != null)
            targetList.clear();
        if (activeUnit.isPatrolling() && activeUnit.fortified)
            return false;
        if (!activeUnit.isMoving() && !activeUnit.isPatrolling()) {
            if (activeUnit.movePoints > 0)
                for (int i3 = 0; i3 < pendingUnits.size; i3++) {
                    MapUnit enemy;
                    if (isOpposing(activeUnit.getStat(0), (enemy = (MapUnit)pendingUnits.items[i3]).getStat(0)) &&
                            manhattanDistance(activeUnit.posX, activeUnit.posY, enemy.posX, enemy.posY) <= activeUnit.getStat(10) &&
                            (categoryId == -1 || enemy.category == categoryId)) {
                        if (enemy.state != 9) {
                            found = true;
                            if (targetList != null)
                                targetList.add(enemy);
                        }
                    }
                }
        } else {
            visibleUnits.clear();
            int i5;
            if ((i5 = activeUnit.movePoints) > 0) {
                Tile tile;
                (tile = getTile(activeUnit.posX, activeUnit.posY)).pathCost = i5;
                visibleUnits.add(tile);
                expandReach(tile, visibleUnits);
            }
            for (int i3 = 0; i3 < visibleUnits.size; i3++) {
                Tile tile;
                for (MapUnit j = (tile = (Tile)visibleUnits.items[i3]).firstUnit(); j != null; j = tile.nextUnit()) {
                    if (isOpposing(activeUnit.getStat(0), j.getStat(0)) && (categoryId == -1 || j.category == categoryId) &&
                            j.state != 9) {
                        found = true;
                        if (targetList != null)
                            targetList.add(j);
                        if (isPlayerUnit(activeUnit) && j.isCombatant() && compareUnitsByDistance(activeUnit, j) == -2147483648)
                            j.flagVisible = true;
                    }
                }
            }
        }
        return found;
    }

    private static int fillCellList(int x, int y, ObjectList cellList) {
        return getTile(x, y).collectUnits(cellList);
    }

    static boolean isPlayerUnit(MapUnit unit) {
        return (unit != null && unit.getStat(0) == scrollY);
    }

    public static final void placeNearUnit(MapUnit target) {
        Tile best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i1 = 0; i1 < mapPixelHeight; i1++) {
            for (int j = 0; j < mapPixelWidth; j++) {
                Tile tile;
                if ((tile = tiles[i1][j]).occupant != null) {
                    if (tile.occupant == target) {
                        for (int n = 0; n < 6; n++) {
                            getNeighborOffset(tile.row, tile.col, n, softKeyLabels);
                            if (isInBounds(softKeyLabels[0], softKeyLabels[1]) &&
                                    !isBorderTile(softKeyLabels[0], softKeyLabels[1]) &&
                                    tiles[softKeyLabels[0]][softKeyLabels[1]].occupant == null) {
                                Tile candidate = tiles[softKeyLabels[0]][softKeyLabels[1]];
                                int range = (target.getStat(18) <= 3) ? 5 : 15;
                                int score = candidate.getFood() * range + candidate.getShields() * 7 + candidate.getTrade() * 10;
                                if (isOwnedTileFlag(candidate, true)) {
                                    score += 30;
                                } else if (isOwnedTileFlag(candidate, false)) {
                                    score += 10;
                                }
                                if (score > bestScore && manhattanDistance(target.posX, target.posY, candidate.row, candidate.col) <= 2) {
                                    bestScore = score;
                                    best = candidate;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (best != null) {
            setTileOwner(best, target);
            moveUnitToCell(best);
            clearTileMarks(best.row, best.col, 1);
            markVisible(best.row, best.col, 1);
            if (target.getStat(0) == scrollY)
                expandTerritory(best.row, best.col, 1);
        }
    }

    // Moves units that may not stay on this tile to a free tile nearby.
    private static void moveUnitToCell(Tile tile) {
        MapUnit existing = tile.firstUnit();
        ObjectList nearby = nearbyCities;
        collectTilesInRange(tile.row, tile.col, nearby, 3, true);
        do {
            if (existing != null && !isTileOwnedBy(tile, existing) && !isOpposing(existing.getStat(0), tile.getOwner())) {
                for (int i1 = 0; i1 < nearby.size; i1++) {
                    Tile candidate;
                    if ((candidate = (Tile)nearby.items[i1]) != null &&
                            (candidate.getOwner() == -1 || isTileOwnedBy(candidate, existing)) &&
                            !candidate.isBlocked() && candidate.moveCost > 0) {
                        tile.removeUnit(existing);
                        existing.posX = candidate.row;
                        existing.posY = candidate.col;
                        candidate.addUnit(existing);
                        existing.stopPath();
                        existing.clearTarget();
                        existing.screenX = tileColumnX(existing.posX, existing.posY);
                        existing.screenY = existing.posX * listSize;
                        break;
                    }
                }
            }
        } while ((existing = tile.nextUnit()) != null);
    }

    private static boolean isBlockedAt(MapUnit unit, boolean flag) {
        Tile tile = getTile(unit.posX, unit.posY);
        int k = unit.getStat(0);
        int l = tile.getOwner();
        if (((l != -1 && isOpposing(k, l)) || (l == k && flag)) &&
                tile.isDefended() && !tile.isBesieged())
            return true;
        return false;
    }

    private static void flushMessage() {
        titleVisible = true;
        showMenu(captionIndex, captionX, captionText);
        captionIndex = -1;
        confirmOpen = captionVisible;
        titleX = captionY;
    }

    private static void showMessage(int choice, int mode, String text) {
        titleY = mode;
        int i1 = 0;
        switch (state) {
            case 8:
                i1 = 4;
                requestMenu(mode + 6, 1);
                break;
            case 12:
                i1 = subStateSelection;
                break;
            case 26:
                i1 = 15;
                break;
        }
        showMenu(choice, i1, text);
    }

    public static final void showMessageNoText(int choice, int mode) {
        showMenu(choice, mode, (String)null);
    }

    private static void showMessageKey(int choice, int mode, int keyId) {
        showMenu(choice, mode, MathUtil.formatKey(keyId));
    }

    private static void showMenu(int choice, int paramInt2, String paramString) {
        subState = choice;
        subStateSelection = paramInt2;
        titleText = paramString;
        saveStates(state);
        boolean flag1 = true;
        scrollTextDone = false;
        confirmOpen = false;
        confirmResult = true;
        if (choice == 15) {
            Engine.setItemState(3, 8, false);
        } else {
            Engine.setItemState(3, 8, true);
        }
        switch (choice) {
            case 17:
            case 5:
                flag1 = false;
                break;
            case 18:
                flag1 = false;
                titleText = formatIntArg(70, "" + getUnitPower(attackingUnit));
                break;
            case 20:
                flag1 = false;
                titleText = formatIntArg(65, getText(scrollStep));
                break;
            case 21:
            case 22:
                flag1 = false;
                confirmResult = false;
                scrollTextDone = true;
                subStateCount = 35;
                subStateTimer = 10;
                subStateStep = 11;
                scrollTextOffset = 40;
                subStateValue = 6;
                if (choice == 21) {
                    titleText = formatIntArg(45, MathUtil.formatKey(107 + research + 1));
                    break;
                }
                titleText = formatIntArg(46, getText(titleY));
                break;
            case 26:
                confirmResult = false;
            case 23:
            case 24:
            case 25:
            case 27:
                minimapScrollX = 1;
            case 28:
                scrollTextDone = true;
                flag1 = false;
                subStateCount = 35;
                subStateTimer = 10;
                subStateStep = 11;
                subStateValue = 6;
                break;
            case 29:
                minimapScrollX = 0;
            case 30:
                scrollTextDone = true;
                flag1 = false;
                subStateCount = 3;
                subStateTimer = 4;
                subStateStep = 5;
                subStateValue = 3;
                break;
            case 31:
                scrollTextDone = true;
                flag1 = false;
                confirmResult = false;
                subStateCount = 9;
                subStateTimer = 4;
                subStateStep = -1;
                subStateValue = 3;
                break;
        }
        if (!scrollTextDone) {
            subStateCount = 3;
            subStateTimer = 4;
            subStateStep = 5;
            subStateValue = 3;
        }
        if (state != 12 && state != 14)
            subtitleWidth = state;
        if (state == 18)
            subtitleWidth = 8;
        queueScreen(12, flag1, true);
    }

    private static int getUnitPower(MapUnit unit) {
        int i = unit.getStat(1) * 10;
        if (scrollLimit == scrollY)
            if (scrollY == 20)
                i += i / 2;
        return i;
    }

    private static void setStatusText(String text, int stat, boolean flag1, boolean flag2, int stepFlags) {
        saveName = text;
        confirmSelection = stat;
        saveExists = true;
        saveRequested = false;
        saveSlot = stepFlags;
        queueScreen(13, flag1, true);
    }

}
