public final class GameScreen extends Engine {
    private static boolean initialized;

    private static short mode;
    public static int currentScreen;

    private static byte[] buffer;
    private static int barStartX;
    private static int barStartY;
    private static int barEndX;
    private static int barEndY;
    private static int[] counts;
    private static int actionCount2;
    private static short[] levelThresholds;
    private static short[] levelThresholds2;
    private static short[] stepTable;
    private static byte[] spanTable;
    private static boolean flagZ2;
    private static boolean flagA;

    private static int tileStride;

    private static Tile bestMove;

    private static ObjectList unitList;

    private static ObjectList buildings;

    public static Sprite[] sprites;

    public static Panel[] channels;

    private static int mapWidth;

    public static int playerId;

    public static int currentSide;

    private static boolean enabled;

    private static long[] timers;
    private static int[] slotScreens;

    private static StringBuffer logBuffer;

    private static boolean flagT;

    private static boolean cancelled;

    private static boolean flagV;

    public static Panel activeSound;

    private static boolean autoPlay;
    private static ObjectList[] slotLists;
    private static byte[] sideTypes;
    private static byte[] menuLengths;
    private static short[] rawData;
    private static boolean slotsInitialized;
    private static int toneA;
    private static int toneB;
    private static int toneC;
    private static int toneD;
    private static int toneE;
    private static byte[] choiceValues;
    private static byte[] captureFlags;

    private static boolean flagAe;
    private static boolean pendingChanged;
    private static boolean slotSelected;
    private static int lastKey;

    private static int lastAction2;

    public static int focusedAction;

    private static byte[] bucketZero;
    private static byte[] bucketOne;

    private static byte[] flags;

    private static byte[] bucketThree;
    private static byte[] bucketFour;

    public static ObjectList openList;
    private static ObjectList baseSet;
    public static ObjectList candidates;
    private static ObjectList candidateCost;

    private static MapUnit findBestMatch(MapUnit unit, ObjectList list) {
        MapUnit best = null;
        int bestScore = 0;
        for (int i = 0; i < list.size; i++) {
            int score = 0;
            MapUnit u = (MapUnit) list.items[i];
            collectNearby(u.posX, u.posY, baseSet, 1);
            for (int j = 0; j < baseSet.size; j++) {
                Tile tile = (Tile) baseSet.items[j];
                tile.collectUnitsInto(openList);
                for (int k = 0; k < openList.size; k++) {
                    MapUnit other = (MapUnit) openList.items[k];
                    if (sameSide(unit, other)) {
                        score -= compareUnits(unit, other);
                        continue;
                    }
                    score += compareUnits(unit, other);
                }
            }
            if (score > bestScore && u.isSiege()) {
                bestScore = score;
                best = u;
            }
        }
        return bestScore >= 12 ? best : null;
    }

    private static int compareUnits(MapUnit unit, MapUnit other) {
        int cost;
        if (unit.isHarbor() && other.isCity()) {
            cost = other.getStat(8) / 2;
        } else {
            cost = Util.clampValue(estimateDamage(unit, other), other.getStat(8));
        }
        return cost;
    }

    private static void clearMarks(int owner) {
        for (int i = 0; i < unitList.size; i++) {
            MapUnit u = (MapUnit) unitList.items[i];
            if (u.isCity() && u.getOwner() == owner && u.carryStatus != -1) {
                u.carryStatus = -2;
            }
        }
    }

    private static boolean tryPlace(MapUnit unit) {
        MapUnit target = null;
        if (unit.actionDone) {
            return false;
        }
        int[] distances = new int[unitList.size];
        for (int i = 0; i < unitList.size; i++) {
            MapUnit other = (MapUnit) unitList.items[i];
            if (!isOpposing(unit.getOwner(), other.getOwner()) || !other.isCity() && isPlaceable(other)) {
                distances[i] = -1;
                continue;
            }
            distances[i] = unitDistance(unit, other);
        }
        candidates.removeAll();
        int i = 0;
        int range = unit.getStat(10);
        for (int k = 0; k < distances.length; k++) {
            if (distances[k] <= 0 || distances[k] > range) continue;
            candidates.add(unitList.items[k]);
            ++i;
        }
        if (i == 0) {
            // nothing in range: head for the nearest target that can be reached
            boolean moved = false;
            do {
                int[] distArr = distances;
                int minDist = distances[0];
                int minIdx = 0;
                for (int m = 1; m < distArr.length; ++m) {
                    if (minDist >= 0 && (distArr[m] >= minDist || distArr[m] < 0)) continue;
                    minDist = distArr[m];
                    minIdx = m;
                }
                if (minDist < 0) {
                    minIdx = -1;
                }
                if ((i = minIdx) == -1) break;
                target = (MapUnit) unitList.items[i];
                distances[i] = -1;
                if (target.isStanding()) {
                    hasOwnedUnit(getTile(target.posX, target.posY));
                }
            } while (!findPath(unit.path, unit.posX, unit.posY, target.posX, target.posY, unit.getOwner(), 0, true, 87, false));
            if (i != -1) {
                unit.setPartner(target);
                if (target.isStanding()) {
                    unit.startReturn();
                } else {
                    unit.trimRoute();
                }
                moved = true;
            }
            return moved;
        }
        applyRule(unit);
        if (unit.getOwner() != 4) {
            for (i = 0; i < candidates.size; i++) {
                if (compareUnitsByDistance(unit, (MapUnit) candidates.items[i]) != Integer.MIN_VALUE) continue;
                candidates.removeAt(i);
                --i;
            }
        }
        for (i = 0; i < candidates.size; i++) {
            target = (MapUnit) candidates.items[i];
            if (target.isStanding() && hasOwnedUnit(getTile(target.posX, target.posY))) {
                candidates.removeAt(i);
                --i;
            }
        }
        if (candidates.size < 1) {
            return false;
        }
        i = 0;
        int cost = 0;
        do {
            target = (MapUnit) candidates.items[i++];
            cost = unit.posX == target.posX && unit.posY == target.posY ? 0 : (!findPath(candidateCost, unit.posX, unit.posY, target.posX, target.posY, -1, 0, false, 0, false) ? Integer.MAX_VALUE : candidateCost.size);
        } while (!(cost <= range) && i < candidates.size);
        int ok = cost <= range ? 1 : 0;
        if (ok != 0) {
            if (target.isStanding()) {
                unit.setPartner(target);
                unit.startReturn();
            } else {
                unit.setAttackTarget(target);
            }
            return true;
        }
        return false;
    }

    private static boolean isPlaceable(MapUnit unit) {
        if (unit.transporter != null) {
            return true;
        }
        Tile tile = getTile(unit.posX, unit.posY);
        return tile.isFree();
    }

    // Orders the candidates by the priorities of the unit's category.
    private static void applyRule(MapUnit unit) {
        if (unit.category == 0) {
            partitionCheap(partitionExpensive(partitionFlagged(partitionRest(0))));
        } else if (unit.category == 1) {
            switch (unit.getStat(34)) {
                case 1: {
                    partitionExpensive(partitionCheap(partitionFlagged(partitionRest(partitionZero(0)))));
                    break;
                }
                case 2: {
                    partitionZero(partitionRest(partitionFlagged(partitionCheap(partitionExpensive(0)))));
                    break;
                }
                case 3: {
                    partitionCheap(partitionExpensive(partitionZero(partitionRest(partitionFlagged(0)))));
                    break;
                }
                case 4: {
                    partitionRest(partitionFlagged(partitionCheap(partitionExpensive(partitionZero(0)))));
                }
            }
        }
    }

    private static final int partitionZero(int pi) {
        for (int j = pi + 1; j < candidates.size; ++j) {
            MapUnit u = (MapUnit) candidates.items[j];
            if (j == pi || u.category != 0) continue;
            MapUnit tmp = (MapUnit) candidates.items[pi];
            candidates.setAt(u, pi);
            candidates.setAt(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionFlagged(int pi) {
        for (int j = pi + 1; j < candidates.size; ++j) {
            MapUnit u = (MapUnit) candidates.items[j];
            if (j == pi || u.category != 1 || !u.isGuarding()) continue;
            MapUnit tmp = (MapUnit) candidates.items[pi];
            candidates.setAt(u, pi);
            candidates.setAt(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionCheap(int pi) {
        for (int j = pi + 1; j < candidates.size; ++j) {
            MapUnit u = (MapUnit) candidates.items[j];
            if (j == pi || u.category != 1 || !u.isMoving()) continue;
            MapUnit tmp = (MapUnit) candidates.items[pi];
            candidates.setAt(u, pi);
            candidates.setAt(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionExpensive(int pi) {
        for (int j = pi; j < candidates.size; ++j) {
            MapUnit u = (MapUnit) candidates.items[j];
            if (j == pi || u.category != 1 || !u.isPatrolling()) continue;
            MapUnit tmp = (MapUnit) candidates.items[pi];
            candidates.setAt(u, pi);
            candidates.setAt(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionRest(int pi) {
        for (int j = pi; j < candidates.size; ++j) {
            MapUnit u = (MapUnit) candidates.items[j];
            if (u.category != 1 || !u.isRetreating()) continue;
            MapUnit tmp = (MapUnit) candidates.items[pi];
            candidates.setAt(u, pi);
            candidates.setAt(tmp, j);
            pi++;
        }
        return pi;
    }

    private static MapUnit findCheapest(int unitId) {
        MapUnit ret = null;
        MapUnit active = findReadyUnit(unitId);
        if (active == null) {
            return null;
        }
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < unitList.size; i++) {
            MapUnit u = (MapUnit) unitList.items[i];
            if (!u.isCity() || !isPlayerUnit(u)) continue;
            int dist = unitDistance(active, u);
            if (dist >= bestDist) continue;
            bestDist = dist;
            ret = u;
        }
        return ret;
    }

    private static void initSlots() {
        if (slotsInitialized) {
            resetSlots();
            return;
        }
        sideTypes = new byte[10];
        menuLengths = new byte[10];
        slotLists = new ObjectList[10];
        rawData = new short[8];
        for (int i = 0; i < 10; ++i) {
            slotLists[i] = new ObjectList(5);
            sideTypes[i] = -1;
        }
        for (int i = 0; i < 4; ++i) {
            Engine.selectSlot(22, i + 12);
            rawData[i << 1] = (short) Engine.resultX;
            rawData[(i << 1) + 1] = (short) Engine.resultY;
        }
        Engine.selectSlot(22, 8);
        toneA = Engine.resultX;
        Engine.selectSlot(22, 7);
        toneB = Engine.resultX;
        Engine.selectSlot(22, 9);
        toneC = Engine.resultX;
        Engine.selectSlot(22, 10);
        toneD = Engine.resultX;
        Engine.selectSlot(22, 15);
        toneE = Engine.resultY;
        slotsInitialized = true;
    }

    public static final void putSlot(int type, Object data) {
        int idx = freeSlotIndex(type);
        boolean wasFill = containsSlot(type);
        if (idx == -1) {
            return;
        }
        if (slotLists[idx].indexOf(data, 0) == -1) {
            slotLists[idx].add(data);
        }
        sideTypes[idx] = (byte) type;
        if (type == 9 && !wasFill) {
            int tmp = 0;
            tmp = sideTypes[0];
            sideTypes[0] = sideTypes[idx];
            sideTypes[idx] = (byte) tmp;
            tmp = menuLengths[0];
            menuLengths[0] = menuLengths[idx];
            menuLengths[idx] = (byte) tmp;
            ObjectList ol = slotLists[0];
            slotLists[0] = slotLists[idx];
            slotLists[idx] = ol;
        }
        if (playerId == currentSide) {
            if (type == 9 && !wasFill) {
                for (int i = 0; i < menuLengths.length; ++i) {
                    menuLengths[i] = 0;
                    if (i >= 3) continue;
                    Engine.setFlag(22, i + 12, false);
                    Engine.setFlag(22, i + 4, false);
                    Engine.setFlag(22, i + 1, false);
                }
            }
            refreshSlots();
        }
    }

    private static void refreshSlots() {
        int counter = 0;
        int flag = -1;
        for (int i = 0; i < 3; ++i) {
            boolean occupied = false;
            if (sideTypes[i] != -1) {
                ++counter;
                occupied = true;
                flag = (sideTypes[i] << 1) + 1;
            }
            Engine.setFlag(22, i + 12, occupied);
            if (!occupied) {
                Engine.setFlag(22, i + 4, occupied);
                Engine.setFlag(22, i + 1, occupied);
            }
            Engine.setValue(22, i + 12, flag);
            Engine.setCount(22, i + 4, 1189 + sideTypes[i]);
            if (!occupied || menuLengths[i] != 0) continue;
            menuLengths[i] = 1;
            setTimer(i + 3, 300L, -1);
            Engine.setFlag(22, i + 1, false);
            runSlotAction(i);
        }
        if (counter > 0) {
            requestScreenQuiet(40, 1, false);
        }
    }

    private static final void runSlotAction(int idx) {
        int barFrom = toneA;
        int barTo = toneB;
        int labelFrom = toneC;
        int labelTo = toneD;
        int slideTarget = toneE;
        boolean fade = false;
        boolean slide = false;
        boolean advance = false;
        int timer = (int) timers[idx + 3];
        int duration = 0;
        byte nextState = 0;
        int nextDelay = 0;
        if (menuLengths[idx] == 2) {
            Engine.setFlag(22, idx + 4, false);
            Engine.setFlag(22, idx + 1, false);
            slideTarget = rawData[(idx + 1 << 1) + 1];
            duration = 300;
            nextDelay = -1;
            nextState = 6;
            advance = true;
            slide = true;
        } else if (menuLengths[idx] == 1) {
            slide = true;
            nextState = 3;
            duration = 300;
            nextDelay = 300;
            fade = false;
            advance = true;
        } else if (menuLengths[idx] == 3) {
            Engine.setFlag(22, idx + 4, true);
            Engine.setFlag(22, idx + 1, true);
            duration = 300;
            nextState = 4;
            nextDelay = 3000;
            fade = true;
            advance = true;
        } else if (menuLengths[idx] == 4) {
            duration = 3000;
            nextState = 5;
            nextDelay = 300;
            advance = true;
        } else if (menuLengths[idx] == 5) {
            duration = 300;
            timer = 300 - timer;
            nextState = 6;
            nextDelay = -1;
            fade = true;
            advance = true;
        }
        if (fade) {
            Engine.setAmount(22, idx + 1, lerp(barFrom, barTo, timer, duration, false));
            Engine.setAmount(22, idx + 4, lerp(labelFrom, labelTo, timer, duration, false));
        } else if (slide) {
            Engine.setOffset(22, idx + 12, lerp(rawData[(idx << 1) + 1], slideTarget, timer, duration, false));
        }
        if (!(advance && timer <= 0)) {
            return;
        }
        menuLengths[idx] = nextState;
        setTimer(idx + 3, nextDelay, -1);
    }

    private static void releaseSlot(int releasedType) {
        int sortBound;
        if ((sortBound = indexOfSlot(releasedType)) < 3) {
            menuLengths[sortBound] = 0;
        }
        sideTypes[sortBound] = -1;
        for (int i = 0; i < sideTypes.length; ++i) {
            int idx;
            if (sideTypes[i] == -1) continue;
            if ((idx = freeSlotIndex(-1)) == -1) break;
            int tmp = 0;
            tmp = sideTypes[i];
            sideTypes[i] = sideTypes[idx];
            sideTypes[idx] = (byte) tmp;
            tmp = menuLengths[i];
            menuLengths[i] = menuLengths[idx];
            menuLengths[idx] = (byte) tmp;
            ObjectList ol = slotLists[i];
            slotLists[i] = slotLists[idx];
            slotLists[idx] = ol;
        }
        refreshSlots();
        if (sortBound < menuLengths.length - 1) {
            for (int i = sortBound; i < 3; ++i) {
                if (menuLengths[i] != 0) {
                    menuLengths[i] = 2;
                }
                setTimer(i + 3, 300L, -1);
            }
        }
    }

    private static void tickSlots() {
        if (lastKey == 22 && (slotSelected || Util.getPhase() == 17)) {
            if (Util.getPhase() == 17) {
                lastAction2 = 12;
            }
            requestScreen(31, 1);
            boolean clearsel = false;
            boolean activate = false;
            boolean endTurn = false;
            Engine.selectSlot(lastKey, lastAction2);
            int resultType = Engine.resultType;
            int slotType = (resultType - 1) / 2;
            switch (resultType) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 9:
                case 11:
                case 15:
                case 17:
                case 21:
                case 24:
                    activate = true;
                    break;
                case 13:
                    endTurn = true;
                    activate = true;
                    break;
                case 19:
                    saveStates(currentScreen);
                    queueScreen(22, false, true);
                    releaseSlot(slotType);
                    break;
                default:
                    break;
            }
            if (activate) {
                tryDropSelected();
                int idx = indexOfSlot(slotType);
                int n = slotLists[idx].size;
                if (slotType == 1) {
                    Tile display;
                    if ((display = (Tile) slotLists[idx].items[n - 1]) != null) {
                        scrollToTile(display.tileX, display.tileY, false);
                        slotLists[idx].remove(display);
                        if (n == 1) {
                            clearsel = true;
                        }
                    } else {
                        clearsel = true;
                    }
                } else {
                    MapUnit mu;
                    if ((mu = (MapUnit) slotLists[idx].items[n - 1]) != null) {
                        scrollToPoint(mu.posX, mu.posY, 120, 160, false, true, false);
                        slotLists[idx].remove(mu);
                        if (n == 1) {
                            clearsel = true;
                        }
                        if (endTurn) {
                            deselectUnit();
                            handleTurn(mu);
                            startRound();
                        }
                    } else {
                        clearsel = true;
                    }
                }
            }
            if (clearsel) {
                Engine.selectSlot(lastKey, lastAction2);
                queueAnimation(sprites[29], 0, 1, Engine.resultX, Engine.resultY, 1);
                releaseSlot(slotType);
            }
            focusedAction = -1;
        }
    }

    private static int indexOfSlot(int type) {
        for (int i = 0; i < sideTypes.length; ++i) {
            if (sideTypes[i] != type) continue;
            return i;
        }
        return -1;
    }

    private static int freeSlotIndex(int type) {
        for (int i = 0; i < sideTypes.length; ++i) {
            if (sideTypes[i] != -1 && sideTypes[i] != type) continue;
            return i;
        }
        return -1;
    }

    private static boolean containsSlot(int type) {
        for (int i = 0; i < sideTypes.length; ++i) {
            if (sideTypes[i] != type) continue;
            return true;
        }
        return false;
    }

    private static final void resetSlots() {
        for (int i = 0; i < sideTypes.length; ++i) {
            sideTypes[i] = -1;
            slotLists[i].removeAll();
            menuLengths[i] = 0;
            if (i >= 3) continue;
            Engine.setFlag(22, i + 12, false);
            Engine.setFlag(22, i + 4, false);
            Engine.setFlag(22, i + 1, false);
        }
    }

    private static void addPending(int action) {
        for (int i = 0; i < 2; ++i) {
            if (choiceValues[i] == action) {
                return;
            }
            if (choiceValues[i] != -1) continue;
            choiceValues[i] = (byte) action;
            captureFlags[i] = 0;
            pendingChanged = true;
            return;
        }
    }

    static {
        initialized = false;
        currentScreen = -1;
        levelThresholds = new short[]{-4000, -2000, 250, 1250, 1700, 1905, 1980};
        levelThresholds2 = new short[]{-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
        stepTable = new short[]{100, 200, 300, 400, 500, 600, 700};
        spanTable = new byte[]{2, 2, 2, 2, 4, 6, 8};
        tileStride = 0;
        unitList = new ObjectList();
        buildings = new ObjectList();
        sprites = new Sprite[35];
        channels = new Panel[5];
        enabled = true;
    }
}
