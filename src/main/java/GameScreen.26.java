import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean initialized = false;
    private static int menuDelay;
    private static short bias = 0;
    public static int currentScreen = -1;
    private static boolean showGrid;
    private static boolean needsRedraw;
    private static int scrollOffset;
    private static boolean scrolling;
    private static byte[] bonusTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static boolean helpShown = false;
    private static boolean cursorVisible;
    private static byte[][] actionTable;
    private static int[] ammoValues;
    private static Panel aiPlanner;
    private static boolean gameOver = false;
    private static int turnNumber;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] yearSteps = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] scoreSteps = {100, 200, 300, 400, 500, 600, 700};
    private static int lastChoice = -1;
    private static int scrollX = 0;
    private static int mapWidth = 0;

    public static Tile[][] tileGrid;

    private static Tile[] tileList;

    private static ObjectList unitList = new ObjectList();

    private static ObjectList buildings = new ObjectList();

    public static MapUnit selectedUnit = null;
    public static Media[] images = new Media[35];
    public static Image[] pictures = new Image[35];
    private static boolean menuLocked = false;
    private static boolean inputBlocked = false;
    private static boolean fastMode = false;
    public static int[] cellCoords = new int[4];
    private static int cursorX;
    private static int cursorY;

    public static int mapHeight;

    public static int gridHeight2;

    public static int playerId;
    public static int currentSide;
    private static int textIndex;
    public static MapUnit inspectedUnit;

    public static int accumulated;

    public static int difficulty2;
    private static long lastTime;
    private static boolean[] unlockedItems = new boolean[55];

    static boolean allResearched;

    private static byte[] menuFlags;
    private static StringBuffer textBuffer;
    private static boolean allyNearby;

    private static ObjectList cityList2;

    private static ObjectList enemyList;

    private static boolean victory;
    private static MapUnit pendingTarget2;
    public static Panel activeSound;
    private static byte[][] mapData;

    private static ObjectList[] slotLists;

    private static byte[] slotTypes;
    private static byte[] pathData;
    private static boolean autoEndTurn;
    private static boolean showHints;
    private static boolean confirmMoves;
    private static boolean animations;
    private static boolean actionDone;
    private static int menuVariant;
    private static int[] rowOffsets;

    private static int[] categoryIds;

    private static int[] directionIndex;
    private static boolean menuActive;
    private static boolean awaitingInput;
    private static boolean submenuOpen;
    private static int lastKey;
    private static int lastAction2;
    private static byte[] gameOptions;
    private static int difficulty;
    private static boolean saveRequested;
    public static ObjectList openList;
    private static ObjectList turnList;
    public static ObjectList candidates;
    private static ObjectList areaList;

    private static boolean autoTarget;

    private static MapUnit capitalCity;

    private static int dropColumn;
    private static int menuType;

    private static int menuControlId;

    private static int menuSecondaryId;
    private static int menuMode;

    private static int menuControlSet;

    private static int menuParam;

    private static String menuTitle;

    private static int savedValue;

    private static int entryIndex;

    private static boolean messageShown;

    private static int dirIndex;

    private static String hintText;

    private static int choiceState;

    private static int savedMode;

    private static int entryCount;

    private static boolean savedPersist;

    private static int menuRow;

    private static boolean customControls;
    private static boolean menuPersist;
    private static boolean menuClosable;

    private static int pendingTarget;
    private static boolean statusActive;
    private static boolean statusConfirmed;
    private static int pendingFlags;
    private static String statusText;
    private static int actionStep;
    private static Media currentMedia;

    public static final void handleTurn(MapUnit unit) {
        selectedUnit = unit;
        capitalCity = unit;
        unit.frameCount++;
        if (isPlayerUnit(selectedUnit)) {
            turnList.clear();
            insertId(3, false);
            prepareTurn();
            if (selectedUnit.isSiege()) {
                boolean flag1 = false;
                if (autoTarget) {
                    if (!unit.isCity() || unit.isCity() && unit.detected)
                        flag1 = collectTargets(selectedUnit, -1, candidates);
                } else {
                    flag1 = false;
                }
                if (flag1)
                    flagAllDirty(candidates);
            } else if (selectedUnit.isTransport()) {
                allResearched = true;
            }
        }
        insertId(1, false);
    }

    public static void flagAllDirty(ObjectList unitList) {
        for (int i1 = 0; i1 < unitList.size; i1++) {
            MapUnit mapUnit;
            (mapUnit = (MapUnit)unitList.items[i1]).showIcon = true;
        }
    }

    private static void resetDelay() {
        releaseState(19);
        resetColumnState(19, false);
    }

    private static void handleSelection2() {
        if (actionStep == 1)
            actionDone = true;
        if (lastKey == 29 && menuActive) {
            if (actionStep == 1) {
                actionDone = false;
                awaitingInput = false;
                if (!selectedUnit.hasMoved()) {
                    updateUnitActions();
                    int i1 = countPath(0) - 1;
                    Engine.setItemIndex(29, i1 * 3 + 2, false);
                    updateIcon(true);
                    if (i1 >= 0)
                        actionStep = 2;
                }
            } else if (actionStep == 2) {
                awaitingInput = false;
                actionDone = true;
                submenuOpen = false;
                if (lastAction2 >= 19 && lastAction2 <= 24) {
                    Engine.selectItem(lastKey, lastAction2);
                    int action = Engine.selectedAction;
                    boolean flag1 = false;
                    switch (action) {
                        case 0:
                            showMessageKey(17, 4, 57);
                            break;
                        case 2:
                            selectedUnit.sleep();
                            flag1 = true;
                            break;
                        case 4:
                        case 32:
                        case 30:
                            MapUnit mapUnit = getTile(selectedUnit.posX, selectedUnit.posY).getOccupant();
                            selectedUnit.stopPath();
                            if (mapUnit != null && isPlayerUnit(mapUnit) && mapUnit.transporter == null) {
                                selectedUnit.setPartner(mapUnit, false);
                                break;
                            }
                            if (selectedUnit.isRetreating() || selectedUnit.isPatrolling()) {
                                selectedUnit.sleep();
                            } else {
                                selectedUnit.switchState(5);
                            }
                            flag1 = true;
                            break;
                        case 6:
                            selectedUnit.switchState(4);
                            flag1 = true;
                            break;
                        case 8:
                            selectedUnit.buildUnit();
                            flag1 = true;
                            break;
                        case 14:
                            selectedUnit.orderPending = true;
                            selectedUnit.bonusCount = 0;
                            selectedUnit.clearTarget();
                            flag1 = true;
                            break;
                        case 18:
                            selectedUnit.reset();
                            flag1 = true;
                            break;
                        case 20:
                            selectedUnit.bonusCount = 0;
                            selectedUnit.setMoveOrder(selectedUnit.posX, selectedUnit.posY, selectedUnit.posX, selectedUnit.posY, 0);
                            flag1 = true;
                            break;
                        case 22:
                            selectedUnit.bonusCount = 0;
                            selectedUnit.setMoveOrder(selectedUnit.posX, selectedUnit.posY, selectedUnit.posX, selectedUnit.posY, 1);
                            flag1 = true;
                            break;
                        case 26:
                            selectedUnit.collectBounty();
                            flag1 = true;
                            break;
                        case 40:
                            selectedUnit.startDemolish();
                            flag1 = true;
                            break;
                        default:
                            if (selectedUnit.isCarrier()) {
                                Tile tile = getTile(selectedUnit.posX, selectedUnit.posY);
                                Tile tile2 = null;
                                for (int i1 = 0; i1 < tileList.length; i1++) {
                                    if (tileList[i1].actionId == action && tileList[i1].sourceTerrain == tile.terrainType) {
                                        tile2 = tileList[i1].copy();
                                        break;
                                    }
                                }
                                if (tile2 != null) {
                                    selectedUnit.bonusCount = 0;
                                    selectedUnit.startCapture(tile2);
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
        if (Engine.isMenuOpen(29) && actionStep == 1 && !awaitingInput) {
            Engine.setItemState(29, 4, false);
            updateIcon(false);
        }
    }

    private static void startRound() {
        updateUnitActions();
        if (countPath(0) == 0)
            return;
        Engine.setItemValue(29, 27, selectedUnit.getStat(4));
        Engine.setItemValue(29, 28, 33 + selectedUnit.getTier());
        updateIcon(false);
        categoryIds[29] = 0;
        directionIndex[29] = 1;
        setStateWith(29, 2);
        actionStep = 1;
    }

    private static void updateIcon(boolean paramBoolean) {
        Engine.setItemValue(29, 26, paramBoolean ? 46 : 42);
    }

    private static void tryDropSelected() {
        if (dropColumn != -1 && isEnabled(dropColumn)) {
            releaseState(dropColumn);
            resetColumnState(dropColumn, false);
            setState(31, 8);
        }
    }

    public static final void removeUnit(MapUnit mapUnit, boolean paramBoolean1, boolean paramBoolean2) {
        if (paramBoolean1) {
            int i1 = 3 * createUnit(1, 4, mapUnit.getStat(4), false).getUnitCost();
            accumulated += i1 / 10;
        }
        if (mapUnit.transporter != null)
            mapUnit.transporter.transporter = null;
        unitList.remove(mapUnit);
        mapUnit.setStat(8, -1);
        getTile(mapUnit.posX, mapUnit.posY).removeUnit(mapUnit);
        updateEntities();
        if (mapUnit == selectedUnit)
            deselectUnit();
        // drop the unit from the slot lists it is queued in
        for (int i1 = 0; i1 < slotTypes.length; i1++) {
            if (slotTypes[i1] != -1 && slotTypes[i1] != 10 && slotTypes[i1] != 4) {
                ObjectList list = slotLists[i1];
                for (int i2 = 0; i2 < list.size; i2++) {
                    if (list.items[i2] == mapUnit) {
                        list.removeAt(i2);
                        break;
                    }
                }
                if (list.size == 0)
                    clearSlot(slotTypes[i1]);
            }
        }
        if (paramBoolean2)
            recalcScores(mapUnit.getOwner());
    }

    public static final void detachUnit(MapUnit unit) {
        unitList.add(unit);
        getTile(unit.posX, unit.posY).addUnit(unit);
        updateEntities();
    }

    private static MapUnit spawnUnit(int typeId, int owner, int posX, int posY, int facing) {
        return spawnUnitNear(typeId, owner, posX, posY, facing, false);
    }

    private static MapUnit spawnUnitNear(int typeId, int owner, int posX, int posY, int facing, boolean forceSpawn) {
        int protoIndex = createUnit(1, 4, typeId, false).getStat(34);
        boolean placed = false;
        collectNearby(posX, posY, openList, facing);
        if (forceSpawn)
            openList.removeAt(0);
        Tile spawnTile = null;
        while (!placed) {
            int idx = Util.random(0, openList.size);
            spawnTile = (Tile)openList.items[idx];
            if ((spawnTile.moveCost <= 0 || spawnTile.isBlocked()) && protoIndex != 5) {
                openList.remove(spawnTile);
                if (openList.size == 0)
                    return null;
                continue;
            }
            placed = true;
        }
        addKey(owner);
        int targetX = spawnTile.col;
        int targetY = spawnTile.row;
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
            boolean placed = (typeId == playerId);
            if (placed) {
                cityList2.add(unit);
            } else {
                enemyList.add(unit);
            }
        } else {
            detachUnit(unit);
        }
        insertId(3, false);
    }

    public static void setTarget(MapUnit paramUnit) {
        activeSound.setMedia(images[17]);
        activeSound.start(24, -1);
        pendingTarget2 = paramUnit;
        if (difficulty == 1) {
            saveRequested = true;
            saveGame(difficulty);
        } else {
            insertId(35, true);
        }
    }

    private static MapUnit findBestTarget(MapUnit city, int categoryId) {
        candidates.clear();
        for (int i1 = 0; i1 < buildings.size; i1++) {
            MapUnit candidate;
            if (((candidate = (MapUnit)buildings.items[i1]).category == 1 &&
                    (candidate.getStat(34) == categoryId || (categoryId == 6 && candidate.isSiege()))))
                candidates.add(candidate);
        }
        MapUnit best = null;
        int bestScore = -1;
        for (int i = 0; i < candidates.size; i++) {
            MapUnit m = (MapUnit)candidates.items[i];
            if (city.getOwnedFor(m) == 1 && m.getDamage() > bestScore) {
                bestScore = m.getDamage();
                best = m;
            }
        }
        return best;
    }

    private static MapUnit findUnitAt(int ownerId, int categoryId) {
        boolean ignoreBusy = (gameOptions[6] == 0);
        for (int i1 = 0; i1 < unitList.size; i1++) {
            MapUnit candidate;
            if (((candidate = (MapUnit)unitList.items[i1]).category == categoryId || categoryId == -1) &&
                    candidate.getStat(0) == ownerId &&
                    !candidate.orderPending &&
                    !candidate.isBusy() &&
                    !candidate.needsUpdate() &&
                    !candidate.isLocked()) {
                if (allyNearby) {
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

    public static boolean collectTargets(MapUnit selectedUnit, int categoryId, ObjectList targetList) {
        boolean found = false;
        if (targetList != null)
            targetList.clear();
        if (selectedUnit.isPatrolling() && selectedUnit.fortified)
            return false;
        if (!selectedUnit.isMoving() && !selectedUnit.isPatrolling()) {
            if (selectedUnit.movePoints > 0)
                for (int i3 = 0; i3 < unitList.size; i3++) {
                    MapUnit enemy;
                    if (isOpposing(selectedUnit.getStat(0), (enemy = (MapUnit)unitList.items[i3]).getStat(0)) &&
                            manhattanDistance(selectedUnit.posX, selectedUnit.posY, enemy.posX, enemy.posY) <= selectedUnit.getStat(10) &&
                            (categoryId == -1 || enemy.category == categoryId)) {
                        if (enemy.state != 9) {
                            found = true;
                            if (targetList != null)
                                targetList.add(enemy);
                        }
                    }
                }
        } else {
            openList.clear();
            int i5;
            if ((i5 = selectedUnit.movePoints) > 0) {
                Tile tile;
                (tile = getTile(selectedUnit.posX, selectedUnit.posY)).reach = i5;
                openList.add(tile);
                expandReach(tile, openList);
            }
            for (int i3 = 0; i3 < openList.size; i3++) {
                Tile tile;
                for (MapUnit j = (tile = (Tile)openList.items[i3]).firstUnit(); j != null; j = tile.nextUnit()) {
                    if (isOpposing(selectedUnit.getStat(0), j.getStat(0)) && (categoryId == -1 || j.category == categoryId) &&
                            j.state != 9) {
                        found = true;
                        if (targetList != null)
                            targetList.add(j);
                        if (isPlayerUnit(selectedUnit) && j.isSiege() && compareUnitsByDistance(selectedUnit, j) == -2147483648)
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
        return (unit != null && unit.getStat(0) == playerId);
    }

    public static final void placeNearUnit(MapUnit target) {
        Tile best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i1 = 0; i1 < gridHeight2; i1++) {
            for (int j = 0; j < mapHeight; j++) {
                Tile tile;
                if ((tile = tileGrid[i1][j]).owner != null) {
                    if (tile.owner == target) {
                        for (int n = 0; n < 6; n++) {
                            getNeighborOffset(tile.col, tile.row, n, cellCoords);
                            if (isInBounds(cellCoords[0], cellCoords[1]) &&
                                    !isBorderTile(cellCoords[0], cellCoords[1]) &&
                                    tileGrid[cellCoords[0]][cellCoords[1]].owner == null) {
                                Tile candidate = tileGrid[cellCoords[0]][cellCoords[1]];
                                int range = (target.getStat(18) <= 3) ? 5 : 15;
                                int score = candidate.getFood() * range + candidate.getShields() * 7 + candidate.getTrade() * 10;
                                if (isOwnedTile(candidate, true)) {
                                    score += 30;
                                } else if (isOwnedTile(candidate, false)) {
                                    score += 10;
                                }
                                if (score > bestScore && manhattanDistance(target.posX, target.posY, candidate.col, candidate.row) <= 2) {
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
            resetPending(best.col, best.row, 1);
            markVisible(best.col, best.row, 1);
            if (target.getStat(0) == playerId)
                expandTerritory(best.col, best.row, 1);
        }
    }

    // Moves units that may not stay on this tile to a free tile nearby.
    private static void moveUnitToCell(Tile tile) {
        MapUnit existing = tile.firstUnit();
        ObjectList nearby = areaList;
        collectArea(tile.col, tile.row, nearby, 3, true);
        do {
            if (existing != null && !isTileOwnedBy(tile, existing) && !isOpposing(existing.getStat(0), tile.ownerId())) {
                for (int i1 = 0; i1 < nearby.size; i1++) {
                    Tile candidate;
                    if ((candidate = (Tile)nearby.items[i1]) != null &&
                            (candidate.ownerId() == -1 || isTileOwnedBy(candidate, existing)) &&
                            !candidate.isBlocked() && candidate.moveCost > 0) {
                        tile.removeUnit(existing);
                        existing.posX = candidate.col;
                        existing.posY = candidate.row;
                        candidate.addUnit(existing);
                        existing.stopPath();
                        existing.clearTarget();
                        existing.screenX = tileColumnX(existing.posX, existing.posY);
                        existing.screenY = existing.posX * mapWidth;
                        break;
                    }
                }
            }
        } while ((existing = tile.nextUnit()) != null);
    }

    private static boolean isBlockedAt(MapUnit unit, boolean flag) {
        Tile tile = getTile(unit.posX, unit.posY);
        int k = unit.getStat(0);
        int l = tile.ownerId();
        if (((l != -1 && isOpposing(k, l)) || (l == k && flag)) &&
                tile.isDefended() && !tile.isBesieged())
            return true;
        return false;
    }

    private static void flushMessage() {
        messageShown = true;
        showMenu(choiceState, savedMode, hintText);
        choiceState = -1;
        menuPersist = savedPersist;
        savedValue = entryCount;
    }

    private static void showMessage(int choice, int mode, String text) {
        entryIndex = mode;
        int i1 = 0;
        switch (currentScreen) {
            case 8:
                i1 = 4;
                requestMenu(mode + 6, 1);
                break;
            case 12:
                i1 = menuParam;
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
        showMenu(choice, mode, Util.formatKey(keyId));
    }

    private static void showMenu(int choice, int paramInt2, String paramString) {
        menuType = choice;
        menuParam = paramInt2;
        menuTitle = paramString;
        saveStates(currentScreen);
        boolean flag1 = true;
        customControls = false;
        menuPersist = false;
        menuClosable = true;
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
                menuTitle = formatIntArg(70, "" + getUnitPower(inspectedUnit));
                break;
            case 20:
                flag1 = false;
                menuTitle = formatIntArg(65, getText(textIndex));
                break;
            case 21:
            case 22:
                flag1 = false;
                menuClosable = false;
                customControls = true;
                menuControlSet = 35;
                menuControlId = 10;
                menuSecondaryId = 11;
                menuRow = 40;
                menuMode = 6;
                if (choice == 21) {
                    menuTitle = formatIntArg(45, Util.formatKey(107 + difficulty2 + 1));
                    break;
                }
                menuTitle = formatIntArg(46, getText(entryIndex));
                break;
            case 26:
                menuClosable = false;
            case 23:
            case 24:
            case 25:
            case 27:
                menuVariant = 1;
            case 28:
                customControls = true;
                flag1 = false;
                menuControlSet = 35;
                menuControlId = 10;
                menuSecondaryId = 11;
                menuMode = 6;
                break;
            case 29:
                menuVariant = 0;
            case 30:
                customControls = true;
                flag1 = false;
                menuControlSet = 3;
                menuControlId = 4;
                menuSecondaryId = 5;
                menuMode = 3;
                break;
            case 31:
                customControls = true;
                flag1 = false;
                menuClosable = false;
                menuControlSet = 9;
                menuControlId = 4;
                menuSecondaryId = -1;
                menuMode = 3;
                break;
        }
        if (!customControls) {
            menuControlSet = 3;
            menuControlId = 4;
            menuSecondaryId = 5;
            menuMode = 3;
        }
        if (currentScreen != 12 && currentScreen != 14)
            dirIndex = currentScreen;
        if (currentScreen == 18)
            dirIndex = 8;
        queueScreen(12, flag1, true);
    }

    private static int getUnitPower(MapUnit unit) {
        int i = unit.getStat(1) * 10;
        if (currentSide == playerId)
            if (playerId == 20)
                i += i / 2;
        return i;
    }

    private static void setStatusText(String text, int stat, boolean flag1, boolean flag2, int stepFlags) {
        statusText = text;
        pendingTarget = stat;
        statusActive = true;
        statusConfirmed = false;
        pendingFlags = stepFlags;
        queueScreen(13, flag1, true);
    }

}
