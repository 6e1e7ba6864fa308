public final class GameScreen extends Engine {
    private static int frameTime;
    private static short screenFlags = 0;
    public static int timerTarget = -1;
    private static int lastIndex = -1;
    private static boolean firstToggle;
    private static boolean secondToggle;
    private static int storedValue;
    private static int storedCount;
    private static boolean busy;
    private static byte[] gameOverData = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static boolean waiting;
    private static int pendingAction;
    private static int pendingTarget;
    private static int[] indexTable;
    private static int turnValue;
    private static int stepValue;
    private static short[] yearTable;
    private static short[] yearStepsNormal = {-4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    private static short[] yearStepsFast = {-4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraCosts = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static byte[] eraBonus = {0, 6, 10, 20, 30, 40, 50};
    private static byte[] eraLimits = {2, 2, 2, 2, 4, 6, 8};
    private static boolean panelVisible;
    private static boolean highlightChanged;
    private static Tile focusTile;
    private static ObjectList allUnits = new ObjectList();
    public static Unit selectedUnit = null;
    public static Sprite[] sprites = new Sprite[35];
    private static Sprite[] fonts = new Sprite[2];
    private static boolean loaded = false;
    public static int[] neighbourOffset = new int[4];
    public static short[] unitBounds = new short[4];
    public static int viewX;
    public static int viewY;
    public static int mapHeight;
    public static int mapWidth;
    public static int currentPlayer;
    public static int activePlayers;
    private static int contactPlayer;
    private static Tile contactTile;
    public static Unit contactUnit;
    public static int[] casualties;
    private static boolean firstRun = true;
    static boolean mapDirty;
    private static boolean endReached;
    private static boolean endShown;
    private static boolean[] panelEnabled;
    private static boolean hasMessage;
    private static StringBuffer textBuffer;
    private static String[] messageTexts;
    private static byte[] messagePlayers;
    private static byte[] messageParams;
    private static byte[] messageSources;
    private static short[] messageValues;
    private static byte[] messageTypes;
    private static int messageCount;
    private static int currentMessageValue;
    private static boolean messagePending;
    private static boolean messageButtonAdjusted;
    private static ObjectList ownUnits;
    private static ObjectList enemyUnits;
    private static boolean highlightActive;
    private static Unit introUnit;
    public static Animation mainAnimation;
    private static int introStep;
    private static int highlightedStar;
    private static short[] stars;
    private static Animation starAnimation;
    private static int endStep;
    private static int promptX;
    private static int promptY;
    private static String endText;
    private static String promptText;
    private static short[] endTextLines;
    private static int pendingX;
    private static int pendingY;
    private static byte[] slotStates;
    private static boolean loading;
    private static boolean saving;
    private static byte[] specialSlots;
    private static byte[] specialTimers;
    private static boolean specialActed;
    private static boolean regularActed;
    private static boolean actionsChecked;
    private static boolean introStarted;
    private static boolean waitForPlayer;
    private static int waitingPlayer;
    private static byte[] progressFlags;
    private static int gameMode;
    public static ObjectList tileList;
    public static ObjectList unitList;
    private static int nextScreen;
    private static int blastCount;
    public static short[][] mapData;
    private static boolean endConfirmed;

    private static void updateMessages() {
        if (gameMode != 1) {
            return;
        }
        if (hasMessages()) {
            if (messagePending) {
                startTimer(2, 8000L, timerTarget);
                showMessage(messageTexts[0], messagePlayers[0], messageTypes[0], messageParams[0]);
                focusPlayer(messagePlayers[0], 2);
                panelEnabled[1] = false;
                startTrack(60, 1, false);
                Engine.layoutItem(41, 0);
                messageButtonAdjusted = Engine.itemKind == 3 || Engine.itemKind == 6;
                if (messageButtonAdjusted) {
                    Engine.setItemEnabled(41, 0, false);
                    Engine.setItemKind(41, 0, Engine.itemKind + 2);
                }
                messagePending = false;
                return;
            }
            if (waitForPlayer && waitingPlayer == messagePlayers[0]) {
                currentMessageValue = messageValues[0];
                if (--messageCount >= 0) {
                    byte oldPlayer = messagePlayers[0];
                    byte oldFocus = messagePlayers[0];
                    // drop the shown message from the front of the queue
                    for (int k = 0; k < messageTexts.length - 1; k++) {
                        messageTexts[k] = messageTexts[k + 1];
                        messagePlayers[k] = messagePlayers[k + 1];
                        messageParams[k] = messageParams[k + 1];
                        messageSources[k] = messageSources[k + 1];
                        messageValues[k] = messageValues[k + 1];
                        messageTypes[k] = messageTypes[k + 1];
                    }
                    showMessage(messageTexts[0], messagePlayers[0], messageTypes[0], messageParams[0]);
                    if (oldPlayer != messageSources[0]) {
                        if (oldFocus == messagePlayers[0]) {
                            endPlayerTurn(oldFocus);
                        }
                        startPlayerTurn(oldFocus, false);
                        focusPlayer(messagePlayers[0], 2);
                        playTrack(60, 1);
                    }
                    startTimer(2, 8000L, timerTarget);
                    return;
                }
                startPlayerTurn(messagePlayers[0], false);
                panelEnabled[1] = true;
                playJingle(62);
                if (messageButtonAdjusted) {
                    Engine.setItemEnabled(41, 0, true);
                    Engine.setItemKind(41, 0, Engine.itemKind - 2);
                }
            }
        }
    }

    private static boolean hasMessages() {
        if (gameMode == 1 && (messageCount >= 0 || !Engine.isDialogOpen(59))) {
            return true;
        }
        return false;
    }

    private static void highlightReachableTiles(Unit unit, boolean dimOthers) {
        long startTime = System.currentTimeMillis();
        highlightActive = true;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                Tile tile = getTile(x, y);
                tile.dimmed = tile.dimmed || dimOthers;
                tile.reachable = false;
            }
        }
        int range = unit.get(10);
        for (int k = 0; k < allUnits.size; k++) {
            Unit city = (Unit) allUnits.items[k];
            if (city.isCity() && isSameSide(city, unit)) {
                collectTilesInRange(city.col, city.row, tileList, range, true);
                for (int t = 0; t < tileList.size; t++) {
                    Tile tile = (Tile) tileList.items[t];
                    tile.reachable = true;
                    tile.dimmed = false;
                }
            }
        }
        new StringBuffer().append("Highlight tiles ").append(System.currentTimeMillis() - startTime);
        highlightChanged = true;
        mapDirty = true;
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
                getNeighbourOffset(col, direction % 6, neighbourOffset);
                col += neighbourOffset[0];
                y += neighbourOffset[1];
                if (!isOutsideMap(col, y)) {
                    list.add(getTile(col, y));
                }
            }
            direction++;
        }
    }

    private static void clearHighlight() {
        highlightActive = false;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                Tile tile = getTile(x, y);
                tile.reachable = true;
            }
        }
    }

    private static boolean isTileSelectable(Tile tile) {
        if (!tile.isExplored() || isOutsideMap(tile.col, tile.row)) {
            return false;
        }
        return tile.reachable;
    }

    private static void tryEnterTile(int col, int row) {
        Tile tile = getTile(col, row);
        tile.collectUnits(unitList);
        int owner = -1;
        for (int k = 0; k < unitList.size; k++) {
            Unit unit = (Unit) unitList.items[k];
            int unitOwner = unit.getOwner();
            if (unitOwner != currentPlayer && !isAllied(currentPlayer, unitOwner)) {
                owner = unitOwner;
                break;
            }
        }
        if (owner == -1) {
            owner = tile.getOwner();
        }
        if (owner != -1 && owner != currentPlayer && !isAllied(currentPlayer, owner)) {
            contactPlayer = owner;
            contactTile = tile;
            contactUnit = null;
            insertId(34, true);
            showDialog(20, 4, (String) null);
            return;
        }
        enterTile(tile);
    }

    private static void enterTile(Tile tile) {
        boolean special = selectedUnit.get(4) == 21;
        int slot = special ? 1 : 0;
        for (int k = 0; k < 2; k++) {
            if (specialSlots[k] == slot) {
                specialSlots[k] = -1;
                specialTimers[k] = 0;
                k = 1;
            }
        }
        refreshSlots();
        for (int k = 0; k < 1; k++) {
            if (specialSlots[0] == -1 && specialSlots[1] != -1) {
                Engine.setItemFlag(38, 3, false);
            }
        }
        if (special) {
            specialActed = true;
        } else {
            regularActed = true;
        }
        selectedUnit.moveTo(tile);
        endUnitMove();
    }

    public static void attackTile(Tile tile, Unit attacker) {
        boolean blast = attacker.get(4) == 21;
        if (blast) {
            // area attack: the target tile and its neighbours
            getTilesInRange(tile.col, tile.row, tileList, 1);
            for (int k = 0; k < tileList.size; k++) {
                Tile hit = (Tile) tileList.items[k];
                damageCity(hit, false);
                Tile target = getTile(hit.col, hit.row);
                target.scorched = true;
                refreshTile(hit.col, hit.row);
            }
            refreshMap();
            Unit source = attacker;
            getTilesInRange(tile.col, tile.row, tileList, 1);
            for (int k = 0; k < tileList.size; k++) {
                Tile hit = (Tile) tileList.items[k];
                hit.collectUnits(unitList);
                for (int u = 0; u < unitList.size; u++) {
                    Unit victim = (Unit) unitList.items[u];
                    int damage;
                    if (victim.isCity()) {
                        int oldSize = victim.get(1);
                        int halfHealth = victim.get(8) / 2;
                        damage = MainCanvas.max(halfHealth, 2);
                        victim.add(1, -damage);
                        victim.set(24, 0);
                        if (victim.get(1) < 1) {
                            victim.set(1, 1);
                        }
                        victim.set(25, victim.computeYield());
                        insertId(33, false);
                        int lost = oldSize - victim.get(1);
                        int side = isPlayerUnit(victim) ? 0 : 1;
                        casualties[side] += lost;
                    } else {
                        damage = computeDamage(source, victim);
                    }
                    int remaining = victim.get(8) - damage;
                    victim.set(8, MainCanvas.max(remaining, 0));
                    if (remaining > 0) {
                        victim.getBounds(unitBounds, victim.screenX, victim.screenY);
                        String text = new StringBuffer().append("-").append(damage).toString();
                        showFloatingText(text, victim.screenX, victim.screenY - unitBounds[3], 3, 255, 1, 0, false);
                    } else if (victim.kind == 0) {
                        removeUnit(victim);
                    }
                    if (isPlayerUnit(victim)) {
                        if (victim.kind == 1) {
                            if (remaining <= 0) {
                                showUnitEffect(4, victim);
                            }
                        } else if (victim.kind == 0) {
                            showUnitEffect(3, victim);
                            insertId(19, false);
                        }
                    } else {
                        insertId(29, false);
                    }
                }
            }
            if (!isPlayerUnit(source)) {
                insertId(32, false);
                return;
            }
            insertId(31, false);
            blastCount++;
        } else {
            attackUnitsOnTile(tile, attacker);
            if (tile.hasCity()) {
                damageCity(tile, true);
            }
        }
    }

    private static void attackUnitsOnTile(Tile tile, Unit attacker) {
        tile.collectUnits(unitList);
        for (int k = 0; k < unitList.size; k++) {
            Unit defender = (Unit) unitList.items[k];
            if (defender.kind != 1 || !isImmune(defender)) {
                int damage = computeDamage(attacker, defender);
                int remaining = defender.get(8) - damage;
                defender.set(8, MainCanvas.max(remaining, 0));
                if (remaining > 0) {
                    defender.getBounds(unitBounds, defender.screenX, defender.screenY);
                    String text = new StringBuffer().append("-").append(damage).toString();
                    showFloatingText(text, defender.screenX, defender.screenY - unitBounds[3], 3, 255, 1, 0, false);
                } else if (defender.kind == 0) {
                    remaining = 1;
                    defender.set(8, 1);
                }
                if (isPlayerUnit(defender)) {
                    if (defender.kind == 1) {
                        if (remaining <= 0) {
                            showUnitEffect(4, defender);
                        }
                    } else if (defender.kind == 0) {
                        showUnitEffect(3, defender);
                        insertId(19, false);
                    }
                } else {
                    insertId(29, false);
                }
            }
        }
    }

    public static void addUnit(Unit unit) {
        boolean own = unit.get(0) == currentPlayer;
        if (own) {
            ownUnits.addLast(unit);
        } else {
            enemyUnits.addLast(unit);
        }
        refreshPlayer(unit.getOwner());
    }

    private static void checkIdleUnits() {
        actionsChecked = false;
        for (int k = 0; k < ownUnits.size; k++) {
            Unit unit = (Unit) ownUnits.items[k];
            if (unit.orderState == 0) {
                if (unit.get(4) == 21) {
                    if (!specialActed) {
                        addPending(1);
                    }
                } else if (!regularActed) {
                    addPending(0);
                }
            }
        }
    }

    private static void introScreen(int phase) {
        switch (phase) {
            case 0:
                resetView();
                positionUnit(introUnit, 120, 270, false, true);
                startTimer(1, 1800L, 32);
                setFullRedraw(true);
                introStarted = true;
                introStep = 0;
                return;
            case 1:
                clearEvent(35);
                return;
            case 2:
                switch (introStep) {
                    case 0:
                        updateIntro();
                        if (isIntroDone()) {
                            introStep = 1;
                            startTimer(6, 3000L, -1);
                        }
                        break;
                    case 1:
                        if (isTimerDone(6)) {
                            mainAnimation.play(25, 1);
                            introStep = 2;
                            introUnit.startFortify();
                            playTrack(45, 1);
                        }
                        break;
                    case 2:
                        if (isEventTriggered(36)) {
                            clearEvent(36);
                            nextScreen = 1;
                            switchScreen(19, true, true);
                        }
                        break;
                    default:
                        break;
                }
                Animation.setLayerOrigin(0, viewX, viewY);
                Animation.flushLayer(0);
                setFullRedraw(false);
                updateScroll(frameTime);
                mainAnimation.update(frameTime);
                return;
            case 3:
                drawMap(MainCanvas.graphics);
                return;
            default:
                return;
        }
    }

    private static void endScreen(int phase) {
        switch (phase) {
            case 0:
                prepareScreen(19);
                stars = new short[96];
                for (int k = 0; k < 32; k++) {
                    int starX = MainCanvas.random(0, 240);
                    int starY = MainCanvas.random(0, 320);
                    int starFrame = MainCanvas.random(0, 2);
                    stars[k * 3] = (short) starX;
                    stars[(k * 3) + 1] = (short) starY;
                    stars[(k * 3) + 2] = (short) starFrame;
                }
                starAnimation = new Animation();
                starAnimation.setSprite(sprites[29]);
                starAnimation.play(4, 1);
                introUnit.resetAnimation();
                highlightedStar = 0;
                Engine.layoutItem(45, 14);
                promptX = Engine.layoutX;
                promptY = Engine.layoutY;
                promptText = MainCanvas.getText(40);
                endText = MainCanvas.getText(1781);
                endTextLines = fonts[1].wrapText(endText, 240, false);
                endStep = 0;
                startCountdown(3, 1);
                return;
            case 1:
                progressFlags[2] = 1;
                saveCiv();
                deleteStore(getDataFileName(gameMode));
                return;
            case 2:
                starAnimation.update(frameTime);
                introUnit.tick(frameTime);
                mainAnimation.update(frameTime);
                if (starAnimation.isFinished()) {
                    starAnimation.play(4, 1);
                    highlightedStar = (highlightedStar + 1) % 32;
                }
                // stars drift down and wrap around to the top
                for (int k = 0; k < 32; k++) {
                    int starY = stars[(k * 3) + 1] + 1;
                    if (starY > 330) {
                        starY = -10;
                    }
                    stars[(k * 3) + 1] = (short) starY;
                }
                switch (endStep) {
                    case 0:
                        if (isEventTriggered(37)) {
                            endStep = 1;
                            return;
                        }
                        return;
                    case 1:
                        if (MainCanvas.getKey() == 5) {
                            endConfirmed = true;
                            finishGame(11, gameOverData, false);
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
                        if (k != highlightedStar) {
                            short starX = stars[k * 3];
                            short starY = stars[(k * 3) + 1];
                            short starFrame = stars[(k * 3) + 2];
                            sprites[29].setFrame(starFrame);
                            sprites[29].drawFrame(MainCanvas.graphics, 103, starX, starY, 0);
                        }
                        next = k + 1;
                    } else {
                        short starX = stars[highlightedStar * 3];
                        short starY = stars[(highlightedStar * 3) + 1];
                        short starFrame = stars[(highlightedStar * 3) + 2];
                        starAnimation.setFrame(starFrame);
                        starAnimation.setPosition(starX, starY);
                        starAnimation.draw();
                        switch (endStep) {
                            case 0:
                                introUnit.draw(MainCanvas.graphics, false);
                                return;
                            case 1:
                                fonts[1].drawWrappedText(MainCanvas.graphics, endText, endTextLines, 120, 160, 0, -1, 3);
                                if (isBlinkOn()) {
                                    fonts[0].drawText(MainCanvas.graphics, promptText, promptX, promptY, 3);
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
        if (slotStates[slot] != 0 && slotStates[slot] != 2) {
            return false;
        }
        return true;
    }

    private static boolean canSaveSlot(int slot) {
        if (slotStates[slot] != 0 && slotStates[slot] != 1) {
            return false;
        }
        return true;
    }

    private static void setPending(int x, int y) {
        pendingX = x;
        pendingY = y;
    }

    public static void clearTileMarks(int col, int row, int radius) {
        getTilesInRange(col, row, tileList, radius);
        for (int k = 0; k < tileList.size; k++) {
            Tile tile = (Tile) tileList.items[k];
            if (tile.marked) {
                tile.marked = false;
            }
        }
    }

    private static void selectState(int state) {
        changeState(state, 2);
    }
}
