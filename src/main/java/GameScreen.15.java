public final class GameScreen extends Engine {
    private static int frameCount;
    private static short repaintMode = 0;
    public static int state = -1;
    private static int previousState = -1;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static int stateTimer;
    private static int layoutWidth;
    private static boolean layoutReady;
    private static byte[] priceTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static boolean menuOpen;
    private static int menuX;
    private static int menuY;
    private static int[] tileColors;
    private static int cityCount;
    private static int selectedCity;
    private static short[] yearSteps;
    private static short[] yearStepsNormal = {-4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    private static short[] yearStepsFast = {-4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static byte[] eraBonuses = {0, 6, 10, 20, 30, 40, 50};
    private static byte[] eraMovement = {2, 2, 2, 2, 4, 6, 8};
    private static boolean paused;
    private static boolean hidden;
    private static Tile selectedTile;
    private static ObjectList pendingUnits = new ObjectList();
    public static MapUnit activeUnit = null;
    public static Sprite[] iconSprites = new Sprite[35];
    private static Sprite[] cursorSprites = new Sprite[2];
    private static boolean musicEnabled = false;
    public static int[] softKeyLabels = new int[4];
    public static short[] softKeyIcons = new short[4];
    public static int screenWidth;
    public static int screenHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollY;
    public static int scrollLimit;
    private static int scrollStep;
    private static Tile hoverTile;
    public static MapUnit attackingUnit;
    public static int[] knownTechs;
    private static boolean messagesEnabled = true;
    static boolean advisorEnabled;
    private static boolean justShown;
    private static boolean bufferDirty;
    private static boolean[] timerActive;
    private static boolean soundMuted;
    private static StringBuffer textBuffer;
    private static String[] eventTexts;
    private static byte[] unitAttack;
    private static byte[] unitDefense;
    private static byte[] unitMoves;
    private static short[] unitCosts;
    private static byte[] unitTypes;
    private static int unitTypeCount;
    private static int selectedUnitType;
    private static boolean unitListOpen;
    private static boolean unitListDirty;
    private static ObjectList unitStack;
    private static ObjectList unitPath;
    private static boolean fortifyPending;
    private static MapUnit lastUnit;
    public static Panel clickSound;
    private static int pathLength;
    private static int pathIndex;
    private static short[] pathSteps;
    private static Panel battleSound;
    private static int battleX;
    private static int battleY;
    private static int battleFrame;
    private static String playerName;
    private static String leaderName;
    private static short[] improvementCosts;
    private static int improvementCount;
    private static int buildingIndex;
    private static byte[] buildingFlags;
    private static boolean buildMenuOpen;
    private static boolean buildQueued;
    private static byte[] aiAttitudes;
    private static byte[] aiAggression;
    private static boolean aiReady;
    private static boolean aiDone;
    private static boolean aiSkipped;
    private static boolean aiAttacking;
    private static boolean pathFound;
    private static int goToX;
    private static byte[] exploreXs;
    private static int musicIndex;
    public static ObjectList visibleUnits;
    public static ObjectList nearbyUnits;
    private static int saveProgress;
    private static int wonderTimer;
    public static short[][] replayEvents;
    private static boolean menuArrowUp;

    private static void updateMessages() {
        if (musicIndex != 1) {
            return;
        }
        if (hasMessages()) {
            if (unitListOpen) {
                setTimer(2, 8000L, state);
                drawLabel(eventTexts[0], unitAttack[0], unitTypes[0], unitDefense[0]);
                setStateWith(unitAttack[0], 2);
                timerActive[1] = false;
                requestScreenQuiet(60, 1, false);
                Engine.layoutItem(41, 0);
                unitListDirty = Engine.itemKind == 3 || Engine.itemKind == 6;
                if (unitListDirty) {
                    Engine.setItemEnabled(41, 0, false);
                    Engine.setItemKind(41, 0, Engine.itemKind + 2);
                }
                unitListOpen = false;
                return;
            }
            if (pathFound && goToX == unitAttack[0]) {
                selectedUnitType = unitCosts[0];
                if (--unitTypeCount >= 0) {
                    byte oldPlayer = unitAttack[0];
                    byte oldFocus = unitAttack[0];
                    // drop the shown message from the front of the queue
                    for (int k = 0; k < eventTexts.length - 1; k++) {
                        eventTexts[k] = eventTexts[k + 1];
                        unitAttack[k] = unitAttack[k + 1];
                        unitDefense[k] = unitDefense[k + 1];
                        unitMoves[k] = unitMoves[k + 1];
                        unitCosts[k] = unitCosts[k + 1];
                        unitTypes[k] = unitTypes[k + 1];
                    }
                    drawLabel(eventTexts[0], unitAttack[0], unitTypes[0], unitDefense[0]);
                    if (oldPlayer != unitMoves[0]) {
                        if (oldFocus == unitAttack[0]) {
                            endPlayerTurn(oldFocus);
                        }
                        resetColumnState(oldFocus, false);
                        setStateWith(unitAttack[0], 2);
                        requestScreen(60, 1);
                    }
                    setTimer(2, 8000L, state);
                    return;
                }
                resetColumnState(unitAttack[0], false);
                timerActive[1] = true;
                playJingle(62);
                if (unitListDirty) {
                    Engine.setItemEnabled(41, 0, true);
                    Engine.setItemKind(41, 0, Engine.itemKind - 2);
                }
            }
        }
    }

    private static boolean hasMessages() {
        if (musicIndex == 1 && (unitTypeCount >= 0 || !Engine.isDialogOpen(59))) {
            return true;
        }
        return false;
    }

    private static void highlightReachableTiles(MapUnit unit, boolean dimOthers) {
        long startTime = System.currentTimeMillis();
        fortifyPending = true;
        for (int x = 0; x < mapPixelHeight; x++) {
            for (int y = 0; y < mapPixelWidth; y++) {
                Tile tile = getTile(x, y);
                tile.dimmed = tile.dimmed || dimOthers;
                tile.reachable = false;
            }
        }
        int range = unit.getStat(10);
        for (int k = 0; k < pendingUnits.size; k++) {
            MapUnit city = (MapUnit) pendingUnits.items[k];
            if (city.isCity() && sameSide(city, unit)) {
                collectTilesInRange(city.posX, city.posY, visibleUnits, range, true);
                for (int t = 0; t < visibleUnits.size; t++) {
                    Tile tile = (Tile) visibleUnits.items[t];
                    tile.reachable = true;
                    tile.dimmed = false;
                }
            }
        }
        new StringBuffer().append("Highlight tiles ").append(System.currentTimeMillis() - startTime);
        hidden = true;
        advisorEnabled = true;
    }

    public static final void collectTilesInRange(int col, int row, ObjectList list, int radius, boolean highlight) {
        ObjectList target = list;
        list.clear();
        target.add(getTile(col, row));
        for (int ring = 1; ring <= radius; ring++) {
            collectRing(col, row, list, ring);
        }
    }

    // walks the six sides of the hexagonal ring at the given radius
    private static void collectRing(int col, int row, ObjectList list, int radius) {
        int y = row + radius;
        int direction = 2;
        for (int side = 0; side < 6; side++) {
            for (int step = 0; step < radius; step++) {
                decodeDirection(col, direction % 6, softKeyLabels);
                col += softKeyLabels[0];
                y += softKeyLabels[1];
                if (!isOutsideMap(col, y)) {
                    list.add(getTile(col, y));
                }
            }
            direction++;
        }
    }

    private static void clearHighlight() {
        fortifyPending = false;
        for (int x = 0; x < mapPixelHeight; x++) {
            for (int y = 0; y < mapPixelWidth; y++) {
                Tile tile = getTile(x, y);
                tile.reachable = true;
            }
        }
    }

    private static boolean isTileSelectable(Tile tile) {
        if (!tile.isExplored() || isOutsideMap(tile.row, tile.col)) {
            return false;
        }
        return tile.reachable;
    }

    private static void tryEnterTile(int col, int row) {
        Tile tile = getTile(col, row);
        tile.collectUnits(nearbyUnits);
        int owner = -1;
        for (int k = 0; k < nearbyUnits.size; k++) {
            MapUnit unit = (MapUnit) nearbyUnits.items[k];
            int unitOwner = unit.getOwner();
            if (unitOwner != scrollY && !isAllied(scrollY, unitOwner)) {
                owner = unitOwner;
                break;
            }
        }
        if (owner == -1) {
            owner = tile.getOwner();
        }
        if (owner != -1 && owner != scrollY && !isAllied(scrollY, owner)) {
            scrollStep = owner;
            hoverTile = tile;
            attackingUnit = null;
            addEntry(34, true);
            showMenu(20, 4, (String) null);
            return;
        }
        enterTile(tile);
    }

    private static void enterTile(Tile tile) {
        boolean special = activeUnit.getStat(4) == 21;
        int slot = special ? 1 : 0;
        for (int k = 0; k < 2; k++) {
            if (aiAttitudes[k] == slot) {
                aiAttitudes[k] = -1;
                aiAggression[k] = 0;
                k = 1;
            }
        }
        refreshSlots();
        for (int k = 0; k < 1; k++) {
            if (aiAttitudes[0] == -1 && aiAttitudes[1] != -1) {
                Engine.setItemFlag(38, 3, false);
            }
        }
        if (special) {
            aiReady = true;
        } else {
            aiDone = true;
        }
        activeUnit.startAirstrike(tile);
        endUnitMove();
    }

    public static void attackTile(Tile tile, MapUnit attacker) {
        boolean blast = attacker.getStat(4) == 21;
        if (blast) {
            // area attack: the target tile and its neighbours
            collectNearby(tile.row, tile.col, visibleUnits, 1);
            for (int k = 0; k < visibleUnits.size; k++) {
                Tile hit = (Tile) visibleUnits.items[k];
                damageCity(hit, false);
                Tile target = getTile(hit.row, hit.col);
                target.scorched = true;
                markTile(hit.row, hit.col);
            }
            refreshTiles();
            MapUnit source = attacker;
            collectNearby(tile.row, tile.col, visibleUnits, 1);
            for (int k = 0; k < visibleUnits.size; k++) {
                Tile hit = (Tile) visibleUnits.items[k];
                hit.collectUnits(nearbyUnits);
                for (int u = 0; u < nearbyUnits.size; u++) {
                    MapUnit victim = (MapUnit) nearbyUnits.items[u];
                    int damage;
                    if (victim.isCity()) {
                        int oldSize = victim.getStat(1);
                        int halfHealth = victim.getStat(8) / 2;
                        damage = MathUtil.max(halfHealth, 2);
                        victim.addStat(1, -damage);
                        victim.setStat(24, 0);
                        if (victim.getStat(1) < 1) {
                            victim.setStat(1, 1);
                        }
                        victim.setStat(25, victim.computeYield());
                        addEntry(33, false);
                        int lost = oldSize - victim.getStat(1);
                        int side = isPlayerUnit(victim) ? 0 : 1;
                        knownTechs[side] += lost;
                    } else {
                        damage = estimateDamage(source, victim);
                    }
                    int remaining = victim.getStat(8) - damage;
                    victim.setStat(8, MathUtil.max(remaining, 0));
                    if (remaining > 0) {
                        victim.getScreenRect(softKeyIcons, victim.screenX, victim.screenY);
                        String text = new StringBuffer().append("-").append(damage).toString();
                        addMessage(text, victim.screenX, victim.screenY - softKeyIcons[3], 3, 255, 1, 0, false);
                    } else if (victim.category == 0) {
                        removeUnit(victim);
                    }
                    if (isPlayerUnit(victim)) {
                        if (victim.category == 1) {
                            if (remaining <= 0) {
                                putSlot(4, victim);
                            }
                        } else if (victim.category == 0) {
                            putSlot(3, victim);
                            addEntry(19, false);
                        }
                    } else {
                        addEntry(29, false);
                    }
                }
            }
            if (!isPlayerUnit(source)) {
                addEntry(32, false);
                return;
            }
            addEntry(31, false);
            wonderTimer++;
        } else {
            attackUnitsOnTile(tile, attacker);
            if (tile.hasCity()) {
                damageCity(tile, true);
            }
        }
    }

    private static void attackUnitsOnTile(Tile tile, MapUnit attacker) {
        tile.collectUnits(nearbyUnits);
        for (int k = 0; k < nearbyUnits.size; k++) {
            MapUnit defender = (MapUnit) nearbyUnits.items[k];
            if (defender.category != 1 || !isImmune(defender)) {
                int damage = estimateDamage(attacker, defender);
                int remaining = defender.getStat(8) - damage;
                defender.setStat(8, MathUtil.max(remaining, 0));
                if (remaining > 0) {
                    defender.getScreenRect(softKeyIcons, defender.screenX, defender.screenY);
                    String text = new StringBuffer().append("-").append(damage).toString();
                    addMessage(text, defender.screenX, defender.screenY - softKeyIcons[3], 3, 255, 1, 0, false);
                } else if (defender.category == 0) {
                    remaining = 1;
                    defender.setStat(8, 1);
                }
                if (isPlayerUnit(defender)) {
                    if (defender.category == 1) {
                        if (remaining <= 0) {
                            putSlot(4, defender);
                        }
                    } else if (defender.category == 0) {
                        putSlot(3, defender);
                        addEntry(19, false);
                    }
                } else {
                    addEntry(29, false);
                }
            }
        }
    }

    public static void addUnit(MapUnit unit) {
        boolean own = unit.getStat(0) == scrollY;
        if (own) {
            unitStack.add(unit);
        } else {
            unitPath.add(unit);
        }
        refreshPlayer(unit.getOwner());
    }

    private static void checkIdleUnits() {
        aiSkipped = false;
        for (int k = 0; k < unitStack.size; k++) {
            MapUnit unit = (MapUnit) unitStack.items[k];
            if (unit.orderState == 0) {
                if (unit.getStat(4) == 21) {
                    if (!aiReady) {
                        addPending(1);
                    }
                } else if (!aiDone) {
                    addPending(0);
                }
            }
        }
    }

    private static void introScreen(int phase) {
        switch (phase) {
            case 0:
                resetView();
                scrollTo(lastUnit, 120, 270, false, true);
                setTimer(1, 1800L, 32);
                refreshViewport(true);
                aiAttacking = true;
                pathLength = 0;
                return;
            case 1:
                removeEntry(35);
                return;
            case 2:
                switch (pathLength) {
                    case 0:
                        updateScroll();
                        if (isScrollIdle()) {
                            pathLength = 1;
                            setTimer(6, 3000L, -1);
                        }
                        break;
                    case 1:
                        if (isTimerExpired(6)) {
                            clickSound.play(25, 1);
                            pathLength = 2;
                            lastUnit.startFortify();
                            requestScreen(45, 1);
                        }
                        break;
                    case 2:
                        if (hasEntry(36)) {
                            removeEntry(36);
                            saveProgress = 1;
                            queueScreen(19, true, true);
                        }
                        break;
                    default:
                        break;
                }
                Panel.setLayerOrigin(0, screenWidth, screenHeight);
                Panel.flushLayer(0);
                refreshViewport(false);
                updateScroll(frameCount);
                clickSound.update(frameCount);
                return;
            case 3:
                paintGame(MathUtil.graphics);
                return;
            default:
                return;
        }
    }

    private static void endScreen(int phase) {
        switch (phase) {
            case 0:
                showScreen(19);
                pathSteps = new short[96];
                for (int k = 0; k < 32; k++) {
                    int starX = MathUtil.random(0, 240);
                    int starY = MathUtil.random(0, 320);
                    int starFrame = MathUtil.random(0, 2);
                    pathSteps[k * 3] = (short) starX;
                    pathSteps[(k * 3) + 1] = (short) starY;
                    pathSteps[(k * 3) + 2] = (short) starFrame;
                }
                battleSound = new Panel();
                battleSound.setSprite(iconSprites[29]);
                battleSound.play(4, 1);
                lastUnit.resetAnimation();
                pathIndex = 0;
                Engine.layoutItem(45, 14);
                battleY = Engine.layoutX;
                battleFrame = Engine.layoutY;
                leaderName = MathUtil.getText(40);
                playerName = MathUtil.getText(1781);
                improvementCosts = cursorSprites[1].wrapText(playerName, 240, false);
                battleX = 0;
                startCountdown(3, 1);
                return;
            case 1:
                exploreXs[2] = 1;
                saveCiv();
                deleteStore(getDataFileName(musicIndex));
                return;
            case 2:
                battleSound.update(frameCount);
                lastUnit.tick(frameCount);
                clickSound.update(frameCount);
                if (battleSound.isFinished()) {
                    battleSound.play(4, 1);
                    pathIndex = (pathIndex + 1) % 32;
                }
                // stars drift down and wrap around to the top
                for (int k = 0; k < 32; k++) {
                    int starY = pathSteps[(k * 3) + 1] + 1;
                    if (starY > 330) {
                        starY = -10;
                    }
                    pathSteps[(k * 3) + 1] = (short) starY;
                }
                switch (battleX) {
                    case 0:
                        if (hasEntry(37)) {
                            battleX = 1;
                            return;
                        }
                        return;
                    case 1:
                        if (MathUtil.getKey() == 5) {
                            menuArrowUp = true;
                            setLevelData(11, priceTable, false);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                int next = 0;
                while (true) {
                    int k = next;
                    if (k < 32) {
                        if (k != pathIndex) {
                            short starX = pathSteps[k * 3];
                            short starY = pathSteps[(k * 3) + 1];
                            short starFrame = pathSteps[(k * 3) + 2];
                            iconSprites[29].setFrame(starFrame);
                            iconSprites[29].drawFrame(MathUtil.graphics, 103, starX, starY, 0);
                        }
                        next = k + 1;
                    } else {
                        short starX = pathSteps[pathIndex * 3];
                        short starY = pathSteps[(pathIndex * 3) + 1];
                        short starFrame = pathSteps[(pathIndex * 3) + 2];
                        battleSound.setFrame(starFrame);
                        battleSound.setPosition(starX, starY);
                        battleSound.draw();
                        switch (battleX) {
                            case 0:
                                lastUnit.draw(MathUtil.graphics, false);
                                return;
                            case 1:
                                cursorSprites[1].drawWrappedText(MathUtil.graphics, playerName, improvementCosts, 120, 160, 0, -1, 3);
                                if (isBlinkOn()) {
                                    cursorSprites[0].drawText(MathUtil.graphics, leaderName, battleY, battleFrame, 3);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                }
            default:
                return;
        }
    }

    private static boolean canLoadSlot(int slot) {
        if (buildingFlags[slot] != 0 && buildingFlags[slot] != 2) {
            return false;
        }
        return true;
    }

    private static boolean canSaveSlot(int slot) {
        if (buildingFlags[slot] != 0 && buildingFlags[slot] != 1) {
            return false;
        }
        return true;
    }

    private static void setPending(int x, int y) {
        improvementCount = x;
        buildingIndex = y;
    }

    public static void clearTileMarks(int col, int row, int radius) {
        collectNearby(col, row, visibleUnits, radius);
        for (int k = 0; k < visibleUnits.size; k++) {
            Tile tile = (Tile) visibleUnits.items[k];
            if (tile.marked) {
                tile.marked = false;
            }
        }
    }

    private static void selectState(int state) {
        changeState(state, 2);
    }
}
