public final class GameScreen extends Engine {
    private static boolean optionResumed;

    private static short repaintMode;
    public static int state;

    private static byte[] saveData;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int[] tileColors;
    private static int selectedCity;
    private static short[] eraStartYears;
    private static short[] milestoneYears;
    private static short[] eraScores;
    private static byte[] eraMovement;
    private static boolean paused;
    private static boolean hidden;

    private static int listSize;

    private static Tile selectedTile;

    private static ObjectList pendingUnits;

    private static ObjectList movedUnits;

    public static Sprite[] iconSprites;

    public static Panel[] soundEffects;

    private static int mapPixelWidth;

    public static int scrollY;

    public static int scrollLimit;

    private static boolean messagesEnabled;

    private static long[] timers;
    private static int[] timerDurations;

    private static StringBuffer textBuffer;

    private static boolean resourceBusy;

    private static boolean unitListOpen;

    private static boolean fortifyPending;

    public static Panel clickSound;

    private static boolean buildMenuOpen;
    private static ObjectList[] aiGroups;
    private static byte[] aiPriorities;
    private static byte[] aiTargets;
    private static short[] aiScores;
    private static boolean aiThinking;
    private static int aiCityIndex;
    private static int aiUnitIndex;
    private static int aiTimer;
    private static int aiBudget;
    private static int aiGoal;
    private static byte[] aiAttitudes;
    private static byte[] aiAggression;

    private static boolean aiAttacking;
    private static boolean aiDefending;
    private static boolean pathByBoat;
    private static int goToX;

    private static int goToY;

    public static int targetX;

    private static byte[] directionXs;
    private static byte[] directionYs;

    private static byte[] exploreXs;

    private static byte[] exploreYs;
    private static byte[] leaderMoods;

    public static ObjectList visibleUnits;
    private static ObjectList visibleCities;
    public static ObjectList nearbyUnits;
    private static ObjectList threatUnits;

    private static MapUnit findBestMatch(MapUnit unit, ObjectList list) {
        MapUnit best = null;
        int bestScore = 0;
        for (int i = 0; i < list.size; i++) {
            int score = 0;
            MapUnit u = (MapUnit) list.items[i];
            collectNearby(u.posX, u.posY, visibleCities, 1);
            for (int j = 0; j < visibleCities.size; j++) {
                Tile tile = (Tile) visibleCities.items[j];
                tile.collectUnits(visibleUnits);
                for (int k = 0; k < visibleUnits.size; k++) {
                    MapUnit other = (MapUnit) visibleUnits.items[k];
                    if (sameSide(unit, other)) {
                        score -= compareUnits(unit, other);
                        continue;
                    }
                    score += compareUnits(unit, other);
                }
            }
            if (score > bestScore && u.isCombatant()) {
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
            cost = MathUtil.clampValue(estimateDamage(unit, other), other.getStat(8));
        }
        return cost;
    }

    private static void clearMarks(int owner) {
        for (int i = 0; i < pendingUnits.size; i++) {
            MapUnit u = (MapUnit) pendingUnits.items[i];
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
        int[] distances = new int[pendingUnits.size];
        for (int i = 0; i < pendingUnits.size; i++) {
            MapUnit other = (MapUnit) pendingUnits.items[i];
            if (!isOpposing(unit.getOwner(), other.getOwner()) || !other.isCity() && isPlaceable(other)) {
                distances[i] = -1;
                continue;
            }
            distances[i] = unitDistance(unit, other);
        }
        nearbyUnits.clear();
        int i = 0;
        int range = unit.getStat(10);
        for (int k = 0; k < distances.length; k++) {
            if (distances[k] <= 0 || distances[k] > range) continue;
            nearbyUnits.add(pendingUnits.items[k]);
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
                target = (MapUnit) pendingUnits.items[i];
                distances[i] = -1;
                if (target.isStanding()) {
                    hasOwnedUnit(getTile(target.posX, target.posY));
                }
            } while (!findPath(unit.route, unit.posX, unit.posY, target.posX, target.posY, unit.getOwner(), 0, true, 87, false));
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
            for (i = 0; i < nearbyUnits.size; i++) {
                if (compareUnitsByDistance(unit, (MapUnit) nearbyUnits.items[i]) != Integer.MIN_VALUE) continue;
                nearbyUnits.removeAt(i);
                --i;
            }
        }
        for (i = 0; i < nearbyUnits.size; i++) {
            target = (MapUnit) nearbyUnits.items[i];
            if (target.isStanding() && hasOwnedUnit(getTile(target.posX, target.posY))) {
                nearbyUnits.removeAt(i);
                --i;
            }
        }
        if (nearbyUnits.size < 1) {
            return false;
        }
        i = 0;
        int cost = 0;
        do {
            target = (MapUnit) nearbyUnits.items[i++];
            cost = unit.posX == target.posX && unit.posY == target.posY ? 0 : (!findPath(threatUnits, unit.posX, unit.posY, target.posX, target.posY, -1, 0, false, 0, false) ? Integer.MAX_VALUE : threatUnits.size);
        } while (!(cost <= range) && i < nearbyUnits.size);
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
        for (int j = pi + 1; j < nearbyUnits.size; ++j) {
            MapUnit u = (MapUnit) nearbyUnits.items[j];
            if (j == pi || u.category != 0) continue;
            MapUnit tmp = (MapUnit) nearbyUnits.items[pi];
            nearbyUnits.set(u, pi);
            nearbyUnits.set(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionFlagged(int pi) {
        for (int j = pi + 1; j < nearbyUnits.size; ++j) {
            MapUnit u = (MapUnit) nearbyUnits.items[j];
            if (j == pi || u.category != 1 || !u.isGuarding()) continue;
            MapUnit tmp = (MapUnit) nearbyUnits.items[pi];
            nearbyUnits.set(u, pi);
            nearbyUnits.set(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionCheap(int pi) {
        for (int j = pi + 1; j < nearbyUnits.size; ++j) {
            MapUnit u = (MapUnit) nearbyUnits.items[j];
            if (j == pi || u.category != 1 || !u.isMoving()) continue;
            MapUnit tmp = (MapUnit) nearbyUnits.items[pi];
            nearbyUnits.set(u, pi);
            nearbyUnits.set(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionExpensive(int pi) {
        for (int j = pi; j < nearbyUnits.size; ++j) {
            MapUnit u = (MapUnit) nearbyUnits.items[j];
            if (j == pi || u.category != 1 || !u.isPatrolling()) continue;
            MapUnit tmp = (MapUnit) nearbyUnits.items[pi];
            nearbyUnits.set(u, pi);
            nearbyUnits.set(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionRest(int pi) {
        for (int j = pi; j < nearbyUnits.size; ++j) {
            MapUnit u = (MapUnit) nearbyUnits.items[j];
            if (u.category != 1 || !u.isRetreating()) continue;
            MapUnit tmp = (MapUnit) nearbyUnits.items[pi];
            nearbyUnits.set(u, pi);
            nearbyUnits.set(tmp, j);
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
        for (int i = 0; i < pendingUnits.size; i++) {
            MapUnit u = (MapUnit) pendingUnits.items[i];
            if (!u.isCity() || !isPlayerUnit(u)) continue;
            int dist = unitDistance(active, u);
            if (dist >= bestDist) continue;
            bestDist = dist;
            ret = u;
        }
        return ret;
    }

    private static void initSlots() {
        if (aiThinking) {
            resetNoticeSlots();
            return;
        }
        aiPriorities = new byte[10];
        aiTargets = new byte[10];
        aiGroups = new ObjectList[10];
        aiScores = new short[8];
        for (int i = 0; i < 10; ++i) {
            aiGroups[i] = new ObjectList(5);
            aiPriorities[i] = -1;
        }
        for (int i = 0; i < 4; ++i) {
            Engine.selectSlot(22, i + 12);
            aiScores[i << 1] = (short) Engine.resultX;
            aiScores[(i << 1) + 1] = (short) Engine.resultY;
        }
        Engine.selectSlot(22, 8);
        aiCityIndex = Engine.resultX;
        Engine.selectSlot(22, 7);
        aiUnitIndex = Engine.resultX;
        Engine.selectSlot(22, 9);
        aiTimer = Engine.resultX;
        Engine.selectSlot(22, 10);
        aiBudget = Engine.resultX;
        Engine.selectSlot(22, 15);
        aiGoal = Engine.resultY;
        aiThinking = true;
    }

    public static final void putSlot(int type, Object data) {
        int idx = freeSlotIndex(type);
        boolean wasFill = containsSlot(type);
        if (idx == -1) {
            return;
        }
        if (aiGroups[idx].indexOf(data, 0) == -1) {
            aiGroups[idx].add(data);
        }
        aiPriorities[idx] = (byte) type;
        if (type == 9 && !wasFill) {
            int tmp = 0;
            tmp = aiPriorities[0];
            aiPriorities[0] = aiPriorities[idx];
            aiPriorities[idx] = (byte) tmp;
            tmp = aiTargets[0];
            aiTargets[0] = aiTargets[idx];
            aiTargets[idx] = (byte) tmp;
            ObjectList ol = aiGroups[0];
            aiGroups[0] = aiGroups[idx];
            aiGroups[idx] = ol;
        }
        if (scrollY == scrollLimit) {
            if (type == 9 && !wasFill) {
                for (int i = 0; i < aiTargets.length; ++i) {
                    aiTargets[i] = 0;
                    if (i >= 3) continue;
                    Engine.setFlag(22, i + 12, false);
                    Engine.setFlag(22, i + 4, false);
                    Engine.setFlag(22, i + 1, false);
                }
            }
            refreshNoticeSlots();
        }
    }

    private static void refreshNoticeSlots() {
        int counter = 0;
        int flag = -1;
        for (int i = 0; i < 3; ++i) {
            boolean occupied = false;
            if (aiPriorities[i] != -1) {
                ++counter;
                occupied = true;
                flag = (aiPriorities[i] << 1) + 1;
            }
            Engine.setFlag(22, i + 12, occupied);
            if (!occupied) {
                Engine.setFlag(22, i + 4, occupied);
                Engine.setFlag(22, i + 1, occupied);
            }
            Engine.setValue(22, i + 12, flag);
            Engine.setCount(22, i + 4, 1189 + aiPriorities[i]);
            if (!occupied || aiTargets[i] != 0) continue;
            aiTargets[i] = 1;
            setTimer(i + 3, 300L, -1);
            Engine.setFlag(22, i + 1, false);
            runSlotAction(i);
        }
        if (counter > 0) {
            requestScreenQuiet(40, 1, false);
        }
    }

    private static final void runSlotAction(int idx) {
        int barFrom = aiCityIndex;
        int barTo = aiUnitIndex;
        int labelFrom = aiTimer;
        int labelTo = aiBudget;
        int slideTarget = aiGoal;
        boolean fade = false;
        boolean slide = false;
        boolean advance = false;
        int timer = (int) timers[idx + 3];
        int duration = 0;
        byte nextState = 0;
        int nextDelay = 0;
        if (aiTargets[idx] == 2) {
            Engine.setFlag(22, idx + 4, false);
            Engine.setFlag(22, idx + 1, false);
            slideTarget = aiScores[(idx + 1 << 1) + 1];
            duration = 300;
            nextDelay = -1;
            nextState = 6;
            advance = true;
            slide = true;
        } else if (aiTargets[idx] == 1) {
            slide = true;
            nextState = 3;
            duration = 300;
            nextDelay = 300;
            fade = false;
            advance = true;
        } else if (aiTargets[idx] == 3) {
            Engine.setFlag(22, idx + 4, true);
            Engine.setFlag(22, idx + 1, true);
            duration = 300;
            nextState = 4;
            nextDelay = 3000;
            fade = true;
            advance = true;
        } else if (aiTargets[idx] == 4) {
            duration = 3000;
            nextState = 5;
            nextDelay = 300;
            advance = true;
        } else if (aiTargets[idx] == 5) {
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
            Engine.setOffset(22, idx + 12, lerp(aiScores[(idx << 1) + 1], slideTarget, timer, duration, false));
        }
        if (!(advance && timer <= 0)) {
            return;
        }
        aiTargets[idx] = nextState;
        setTimer(idx + 3, nextDelay, -1);
    }

    private static void releaseSlot(int releasedType) {
        int sortBound;
        if ((sortBound = indexOfSlot(releasedType)) < 3) {
            aiTargets[sortBound] = 0;
        }
        aiPriorities[sortBound] = -1;
        for (int i = 0; i < aiPriorities.length; ++i) {
            int idx;
            if (aiPriorities[i] == -1) continue;
            if ((idx = freeSlotIndex(-1)) == -1) break;
            int tmp = 0;
            tmp = aiPriorities[i];
            aiPriorities[i] = aiPriorities[idx];
            aiPriorities[idx] = (byte) tmp;
            tmp = aiTargets[i];
            aiTargets[i] = aiTargets[idx];
            aiTargets[idx] = (byte) tmp;
            ObjectList ol = aiGroups[i];
            aiGroups[i] = aiGroups[idx];
            aiGroups[idx] = ol;
        }
        refreshNoticeSlots();
        if (sortBound < aiTargets.length - 1) {
            for (int i = sortBound; i < 3; ++i) {
                if (aiTargets[i] != 0) {
                    aiTargets[i] = 2;
                }
                setTimer(i + 3, 300L, -1);
            }
        }
    }

    private static void tickSlots() {
        if (goToX == 22 && (pathByBoat || MathUtil.getPhase() == 17)) {
            if (MathUtil.getPhase() == 17) {
                goToY = 12;
            }
            requestScreen(31, 1);
            boolean clearsel = false;
            boolean activate = false;
            boolean endTurn = false;
            Engine.selectSlot(goToX, goToY);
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
                    saveStates(state);
                    queueScreen(22, false, true);
                    releaseSlot(slotType);
                    break;
                default:
                    break;
            }
            if (activate) {
                tryDropSelected();
                int idx = indexOfSlot(slotType);
                int n = aiGroups[idx].size;
                if (slotType == 1) {
                    Tile display;
                    if ((display = (Tile) aiGroups[idx].items[n - 1]) != null) {
                        scrollToTile(display.row, display.col, false);
                        aiGroups[idx].remove(display);
                        if (n == 1) {
                            clearsel = true;
                        }
                    } else {
                        clearsel = true;
                    }
                } else {
                    MapUnit mu;
                    if ((mu = (MapUnit) aiGroups[idx].items[n - 1]) != null) {
                        scrollToPoint(mu.posX, mu.posY, 120, 160, false, true, false);
                        aiGroups[idx].remove(mu);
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
                Engine.selectSlot(goToX, goToY);
                queueAnimation(iconSprites[29], 0, 1, Engine.resultX, Engine.resultY, 1);
                releaseSlot(slotType);
            }
            targetX = -1;
        }
    }

    private static int indexOfSlot(int type) {
        for (int i = 0; i < aiPriorities.length; ++i) {
            if (aiPriorities[i] != type) continue;
            return i;
        }
        return -1;
    }

    private static int freeSlotIndex(int type) {
        for (int i = 0; i < aiPriorities.length; ++i) {
            if (aiPriorities[i] != -1 && aiPriorities[i] != type) continue;
            return i;
        }
        return -1;
    }

    private static boolean containsSlot(int type) {
        for (int i = 0; i < aiPriorities.length; ++i) {
            if (aiPriorities[i] != type) continue;
            return true;
        }
        return false;
    }

    private static final void resetNoticeSlots() {
        for (int i = 0; i < aiPriorities.length; ++i) {
            aiPriorities[i] = -1;
            aiGroups[i].clear();
            aiTargets[i] = 0;
            if (i >= 3) continue;
            Engine.setFlag(22, i + 12, false);
            Engine.setFlag(22, i + 4, false);
            Engine.setFlag(22, i + 1, false);
        }
    }

    private static void addPending(int action) {
        for (int i = 0; i < 2; ++i) {
            if (aiAttitudes[i] == action) {
                return;
            }
            if (aiAttitudes[i] != -1) continue;
            aiAttitudes[i] = (byte) action;
            aiAggression[i] = 0;
            aiDefending = true;
            return;
        }
    }

    static {
        optionResumed = false;
        state = -1;
        eraStartYears = new short[]{-4000, -2000, 250, 1250, 1700, 1905, 1980};
        milestoneYears = new short[]{-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
        eraScores = new short[]{100, 200, 300, 400, 500, 600, 700};
        eraMovement = new byte[]{2, 2, 2, 2, 4, 6, 8};
        listSize = 0;
        pendingUnits = new ObjectList();
        movedUnits = new ObjectList();
        iconSprites = new Sprite[35];
        soundEffects = new Panel[5];
        messagesEnabled = true;
    }
}
