import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean introShown = false;
    private static boolean inputLocked;
    private static int frameDelta;
    private static int scenarioLimit;
    private static short mode = 0;
    public static int currentScreen = -1;
    private static int currentState = -1;
    private static boolean overlayVisible;
    private static boolean overlayDirty;
    private static int moveCount;
    private static byte[] buffer;
    private static int[] pathBuffer;
    private static int cellCount;
    private static int loadPercent;
    private static boolean scrollLocked;
    private static boolean scrollPending;
    private static byte[] eraAdvanceParams = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static int queueHead;
    private static int animFrame;
    private static int animTimer;
    private static int animStep;
    private static boolean waitingInput = false;
    private static int scenarioType;
    private static boolean dragActive;
    private static int difficulty;
    private static int aggression;
    private static int selectionIndex;
    private static byte[][] mapLayers;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int viewCenterX;
    private static int viewCenterY;
    private static int[] unitCounts;
    private static int popupTimer;
    private static int eventIndex;
    private static int eventTimer;
    private static int eventCount = 0;
    private static boolean tutorialActive = false;
    private static short[] yearSteps;
    private static short[] yearStepsMedium = {-4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    private static short[] yearStepsShort = {-4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    private static short[] yearStepsLong = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
            32767, 1};
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] scenarioStartYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraResearchBase = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraUpkeepBase = {0, 0, 100, 250, 450, 700, 999};
    private static byte[] eraBonus = {0, 6, 10, 20, 30, 40, 50};
    private static byte[] eraMoves = {2, 2, 2, 2, 4, 6, 8};
    private static byte[] eraRange = {1, 1, 1, 2, 3, 4, 5};
    private static short[] eraLimit = {3, 4, 20, 50, 90, 120, 130};
    private static short[][] eraUnlockTable = {new short[0], new short[0], {3}, {3, 1}, {3, 5, 1, 2, 6, 4, 10},
            {3, 5, 1, 2, 6, 4, 10}, {3, 5, 1, 2, 6, 4, 10, 15}};
    static short[] eraUnlocks;
    static int eraBonusValue;
    static int eraMoveValue;
    static int eraRangeValue;
    static int eraLimitValue;
    private static boolean pendingNotice;
    private static boolean awaitingKeyRelease;
    // Triplets of era, unit type and the type that unit is replaced by.
    private static int[] upgradeTable;
    private static int lastEra = -1;
    private static int tileWidth = 0;
    private static int tileRowHeight = 0;
    public static Tile[][] tiles;
    private static Tile[] tileList;
    private static ObjectList units = new ObjectList();
    public static ObjectList moveQueue = new ObjectList();
    public static ObjectList attackQueue = new ObjectList();
    public static ObjectList buildQueue = new ObjectList();
    public static ObjectList messageQueue = new ObjectList();
    public static MapUnit selectedUnit = null;
    public static Sprite[] spriteFrames = new Sprite[34];
    public static Sprite[] sprites = new Sprite[35];
    public static Image[] images = new Image[35];
    public static Panel[] channels = new Panel[5];
    private static boolean gameStarted = false;
    private static boolean eraRestart = false;
    public static int[] cellCoords = new int[4];
    public static short[] dragRect = new short[4];
    public static int scrollX;
    public static int scrollY;
    private static int hoverTimer;
    private static int promptX;
    private static int promptY;
    public static int mapWidth;
    public static int mapHeight;
    private static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int humanPlayer;
    public static int currentPlayer;
    private static int targetPlayer;
    public static MapUnit targetUnit;
    private static int turn;
    public static int gold;
    public static int science;
    private static int income;
    private static int expenses;
    public static int researchCost;
    private static int researchProgress;
    public static int upkeepRate;
    private static int currentYear;
    public static int era;
    public static int enemyId;
    private static byte[] cityFlags = new byte[27];
    private static byte[][] sideScores;
    public static int[] captureCounts;
    private static boolean refreshMap;
    private static boolean suspended = false;
    private static boolean soundOn = true;
    private static boolean refreshUnits;
    private static int cursorRange;
    private static long demoStartTime;
    private static boolean firstFrame = true;
    private static boolean[] visited = new boolean[55];
    public static short[] counters = new short[2];
    private static boolean refreshCities;
    private static byte[] saveData;
    private static byte[] savedBackup;
    private static ObjectList capturedCities = new ObjectList();
    private static int tutorialStep = -1;
    private static int tipIndex;
    private static int tipDelay;
    private static byte[][] itemStates = new byte[2][55];
    private static boolean menuDirty;
    private static boolean menuVisible;
    private static byte[] actorIds;
    private static byte[] effectStates;
    private static Panel[] effectAnims;
    private static boolean animPaused;
    private static StringBuffer textBuffer;
    private static boolean redrawPending;
    private static int[][] slotTable;
    private static boolean alertShown;
    private static boolean alertQueued;
    static boolean panelOpen;
    private static int zoomLevel;
    private static int[] dialogStack;
    private static int lastMessage;

    // 0 enters the game screen, 1 leaves it, 2 updates one frame, 3 paints it.
    private static void handleState(int state) {
        switch (state) {
            case 0:
                mode = 0;
                if (!gameStarted) {
                    if (loadingSave && !keepSave) {
                        deleteRecord(getSaveName(gameMode));
                        options[0] = clearFlag(options[0], gameMode);
                        saveOptions();
                        awaitingKeyRelease = true;
                    }
                    chainPending = false;
                    cursorRange = -1;
                    defaultOrder = gameMode == 1 ? 10 : 13;
                    if (!eraRestart) {
                        if (!loadingSave) {
                            eraMoveValue = eraMoves[era];
                            eraRangeValue = scenarioType == 4 ? 4 : (int) eraRange[era];
                            eraBonusValue = eraBonus[era];
                            eraLimitValue = eraLimit[era];
                            eraUnlocks = eraUnlockTable[era];
                            if (gameMode == 1) {
                                int scenarioIndex = scenarioType - 4;
                                currentYear = scenarioStartYears[scenarioIndex];
                            } else {
                                currentYear = eraStartYears[era];
                            }
                            counters[0] = 0;
                            counters[1] = 0;
                        }
                        targetPlayer = -1;
                        int terrain = tileAt(0, 0).terrain;
                        tileWidth = sprites[terrain].getWidth(0);
                        tileRowHeight = sprites[terrain].getHeight(0) * 3 / 4;
                        mapPixelWidth = mapWidth * tileWidth;
                        mapPixelHeight = mapHeight * tileRowHeight;
                        if (!loadingSave || gameMode != 1) {
                            for (int side = 0; side < 2; side++) {
                                for (int k = 0; k < 24; k++) {
                                    techFlags[side][k] = false;
                                }
                                for (int k = 0; k < 26; k++) {
                                    wonderFlags[side][k] = false;
                                }
                            }
                            for (int i = 0; i < Engine.getItemCount(62); i++) {
                                Engine.setItemVisible(62, i, false);
                            }
                            refreshUnits = true;
                            refreshCities = true;
                            refreshMap = true;
                        }
                        sideScores = new byte[27][16];
                    }
                    focusedUnit = null;
                    lastEra = era;
                    floatTexts = new String[20];
                    floatTextColor = new short[20];
                    floatTextX = new short[20];
                    floatTextY = new short[20];
                    floatTextStartY = new short[20];
                    floatTextAlpha = new short[20];
                    floatTextSticky = new boolean[20];
                    floatTextFont = new byte[20];
                    floatTextStyle = new byte[20];
                    floatTextDelay = new short[20];
                    floatTextCount = 0;
                    messagesPending = false;
                    slotTable[0] = new int[6];
                    slotTable[1] = new int[3];
                    slotTable[2] = new int[3];
                    for (int i = 0; i < 3; i++) {
                        for (int k = 0; k < slotTable[i].length; k++) {
                            slotTable[i][k] = -1;
                        }
                    }
                    projectileAnims = new Panel[10];
                    projectileData = new int[130];
                    projectileImages = new Image[10];
                    channels[2] = new Panel();
                    channels[2].setSprite(spriteFrames[15]);
                    channels[2].setAnimation(0, -1);
                    channels[3] = new Panel();
                    channels[3].setSprite(spriteFrames[15]);
                    channels[3].setAnimation(1, -1);
                    channels[4] = new Panel();
                    channels[4].setSprite(spriteFrames[15]);
                    channels[4].setAnimation(2, -1);
                    resetQueue();
                    resetQueue();
                    if (!playerSlotsReady || playerSlots == null) {
                        playerSlots = new byte[2];
                        playerSlotStates = new byte[2];
                        playerSlotsReady = true;
                    }
                    for (int i = 0; i < 2; i++) {
                        playerSlots[i] = -1;
                    }
                    showWindow(22);
                    showWindow(61);
                    setWindowVisible(41, !loadingSave);
                    setWindowVisible(18, !loadingSave);
                    showWindow(62);
                    showWindow(30);
                    setupHud();
                    if (gameMode == 1) {
                        yearSteps = yearStepsLong;
                    } else if (difficulty == 0) {
                        yearSteps = yearStepsShort;
                    } else if (difficulty == 1) {
                        yearSteps = yearStepsMedium;
                    } else if (difficulty == 2) {
                        yearSteps = yearStepsLong;
                    }
                    Engine.setItemEnabled(41, 0, true);
                    if (!loadingSave) {
                        lastMessage = -1;
                        messageTexts = new String[10];
                        windowStack = new byte[10];
                        windowArgs = new byte[10];
                        windowFlags = new byte[10];
                        windowValues = new short[10];
                        windowTypes = new byte[10];
                        tutorialStep = -1;
                        boolean initialVisited = gameMode != 1;
                        for (int i = 0; i < visited.length; i++) {
                            visited[i] = initialVisited;
                        }
                        for (int i = 0; i < 55; i++) {
                            itemStates[0][i] = 0;
                            itemStates[1][i] = 0;
                        }
                        setDiscovered(0, true, false);
                        setDiscovered(0, false, false);
                        for (int i = 0; i < 55; i++) {
                            if (getItemEra(i) < era) {
                                setDiscovered(i, true, false);
                                setDiscovered(i, false, false);
                            }
                        }
                        if (era == 3) {
                            setDiscovered(24, true, false);
                            setDiscovered(24, false, false);
                        }
                        if (!eraRestart) {
                            System.arraycopy(saveData, 0, savedBackup, 0, saveData.length);
                        }
                        for (int row = 0; row < mapHeight; row++) {
                            for (int col = 0; col < mapWidth; col++) {
                                Tile tile;
                                int civ;
                                if (isCityTile(tile = tiles[row][col], true) && (civ = getCivIndex(tile.ownerId)) >= 0 && !isActiveCiv(civ, true)) {
                                    byte[] entry;
                                    (entry = new byte[3])[0] = (byte) tile.cityId;
                                    entry[1] = (byte) row;
                                    entry[2] = (byte) col;
                                    capturedCities.add(entry);
                                    int tileRow = row;
                                    int tileCol = col;
                                    Tile source = tile;
                                    int t = 0;
                                    while (true) {
                                        Tile replacement;
                                        if (t < tileList.length) {
                                            Tile candidate = tileList[t];
                                            if (source.terrain != candidate.terrain || candidate.ownerId != -1 || candidate.improvement != -1 && !candidate.isRuin()) {
                                                t++;
                                                continue;
                                            }
                                            replacement = candidate.copy();
                                        } else {
                                            replacement = null;
                                        }
                                        setTile(tileRow, tileCol, replacement);
                                        break;
                                    }
                                }
                            }
                        }
                        initCities(true);
                        initCities(false);
                        if (eraRestart) {
                            tempList.clear();
                            for (int i = 0; i < units.size(); i++) {
                                MapUnit unit;
                                if ((unit = (MapUnit) units.get(i)).isCity()) {
                                    if (unit.carriedUnit != null && unit.carriedUnit.category == 1 && isObsolete(era, unit.carriedUnit.getValue(4))) {
                                        unit.carriedUnit = null;
                                        unit.order = -2;
                                        unit.setState(0);
                                    }
                                } else if (isObsolete(era, unit.getValue(4))) {
                                    int currentEra = era;
                                    int type = unit.getValue(4);
                                    int eraKey = currentEra;
                                    int k = 0;
                                    int upgrade;
                                    while (true) {
                                        if (k >= upgradeTable.length) {
                                            upgrade = -1;
                                            break;
                                        }
                                        if (upgradeTable[k] == eraKey && upgradeTable[k + 1] == type) {
                                            upgrade = upgradeTable[k + 2];
                                            break;
                                        }
                                        k += 3;
                                    }
                                    int newType = upgrade;
                                    if (upgrade == -1) {
                                        tempList.add(unit);
                                        if (unit.linkedUnit != null) {
                                            unit.linkedUnit.linkedUnit = null;
                                            unit.linkedUnit = null;
                                        }
                                    } else {
                                        MapUnit replacement;
                                        (replacement = createUnit(1, 4, newType, true)).setValue(0, unit.getValue(0));
                                        int health = unit.getValue(8) * 100 / unit.getValue(9);
                                        replacement.setValue(8, replacement.getValue(9) * health / 100);
                                        replacement.posX = unit.posX;
                                        replacement.posY = unit.posY;
                                        replacement.setValue(38, unit.getValue(38));
                                        if (unit.linkedUnit != null) {
                                            unit.linkedUnit.linkedUnit = null;
                                            replacement.attach(unit.linkedUnit, false);
                                        }
                                        units.set(replacement, i);
                                    }
                                }
                            }
                            while (tempList.size() > 0) {
                                MapUnit unit = (MapUnit) tempList.get(0);
                                tempList.removeAt(0);
                                units.remove(unit);
                            }
                            updateVisibility(true);
                            updateVisibility(false);
                        } else {
                            turnCounter = 0;
                            unitCounter = 0;
                            cityCounter = 0;
                            expenses = 0;
                            eventCounter = 0;
                            defaultAction = 9;
                            defaultTab = 4;
                            alertShown = false;
                            alertQueued = false;
                            pendingTarget = -1;
                            autoEndTurn = true;
                            warMode = false;
                            turn = 1;
                            tradeCount = 0;
                            treaties = new byte[15][4];
                            advisorLevels = new byte[8];
                            resourceStock = new short[21];
                            resourceFlags = new byte[21][3];
                            attitudes = new byte[7];
                            selectedCity = -1;
                            for (int i = 0; i < resourceStock.length; i++) {
                                resourceStock[i] = 0;
                            }
                            initPlayerSlot(4, 0);
                            initPlayerSlot(4, 1);
                            for (int i = 0; i < attitudes.length; i++) {
                                attitudes[i] = (byte) GameMIDlet.random(0, 4);
                            }
                            if (aggression == 0) {
                                attitudes[1] = 0;
                            }
                            setTaxRates(0, 0);
                            alertCount = 0;
                            alertTypes = new byte[10];
                            captureCounts = new int[2];
                            while ((currentPlayer = nextPlayer()) != humanPlayer) {}
                            scrollX = 0;
                            scrollY = 0;
                            gold = 0;
                            income = 0;
                            researchCost = eraResearchBase[era];
                            researchProgress = 0;
                            upkeepRate = eraUpkeepBase[era] * 100 / getDifficultyFactor();
                            panelOpen = false;
                            menuEnabled = true;
                            musicOn = false;
                            selectedWonder = -1;
                            for (int i = 0; i < unitTypeAllowed.length; i++) {
                                unitTypeAllowed[i] = true;
                            }
                            showHints = true;
                            history = new short[2][20];
                        }
                        buildCityList();
                        updateFog(true, false);
                        updateBorders(false, false);
                        refreshHud();
                        if (!eraRestart) {
                            int type = scenarioType;
                            showYear = true;
                            eventStep = 0;
                            diplomacyEnabled = true;
                            researchEnabled = gameMode != 1;
                            cityMenuEnabled = true;
                            tradeEnabled = true;
                            scenarioLimit = 10;
                            setAiEnabled(true);
                            unitsEnabled = true;
                            advisorEnabled = true;
                            taxEnabled = true;
                            maxSpeed = 6;
                            if (gameMode == 1) {
                                for (int i = 0; i < cityFlags.length; i++) {
                                    if (cityFlags[i] != -1) {
                                        revealCity(cityFlags[i]);
                                    }
                                }
                            }
                            switch (type) {
                                case 2:
                                    switch (aggression) {
                                        case 0:
                                            scenarioLimit = 10;
                                            break;
                                        case 1:
                                            scenarioLimit = 15;
                                            break;
                                        case 2:
                                            scenarioLimit = 20;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    applyScenarioRules();
                                    advisorEnabled = false;
                                    break;
                                case 4:
                                    setAiEnabled(false);
                                    diplomacyEnabled = false;
                                    tutorialStep = -2;
                                    unitsEnabled = false;
                                    for (int i = 0; i < units.size(); i++) {
                                        MapUnit unit;
                                        (unit = (MapUnit) units.get(i)).movesLeft = unit.getValue(32);
                                    }
                                    break;
                                case 5:
                                    setAiEnabled(false);
                                    diplomacyEnabled = false;
                                    unitsEnabled = false;
                                    break;
                                case 6:
                                    tradeEnabled = false;
                                    unitsEnabled = false;
                                    break;
                                case 7:
                                    defaultAction = 11;
                                    unitsEnabled = false;
                                    taxEnabled = false;
                                    break;
                                case 8:
                                    tradeEnabled = false;
                                    scenarioLimit = 0;
                                    break;
                                case 9:
                                    maxSpeed = 2;
                                    tradeEnabled = false;
                                    break;
                                case 12:
                                    defaultTab = 14;
                                    advisorEnabled = false;
                                    break;
                                case 14:
                                    applyScenarioRules();
                                    cityMenuEnabled = false;
                                    break;
                                case 16:
                                    applyScenarioRules();
                                    cityMenuEnabled = false;
                                    advisorEnabled = false;
                                    break;
                                default:
                                    setAiEnabled(true);
                                    break;
                            }
                            sendEvent(64, (int[]) null);
                        }
                        score = calculateScore();
                        for (int i = 0; i < units.size(); i++) {
                            MapUnit unit;
                            if ((unit = (MapUnit) units.get(i)).isCity()) {
                                unit.refreshCity(false);
                            }
                        }
                        updateBorders(true, true);
                        updateCityIcons();
                        int unusedCounter = 1;
                        for (int i = 0; i < playerStates.length; i++) {
                            updatePlayer(i, true);
                        }
                        tipDelay = 10;
                        tipIndex = 0;
                        inputDelay = 0;
                        tooltipVisible = false;
                    } else {
                        if (!returningFromMenu && currentScreen == 8) {
                            restoreView();
                        }
                        buildCityList();
                        for (int i = 0; i < units.size(); i++) {
                            MapUnit unit;
                            if ((unit = (MapUnit) units.get(i)).category == 1) {
                                if (unit.isActive()) {
                                    focusedUnit = unit;
                                    focusAnim.setSprite(sprites[17]);
                                    focusAnim.setAnimation(24, -1);
                                    if (gameMode != 1) {
                                        setFlag(35, true);
                                    }
                                }
                                if (unit.needsFocus) {
                                    deselect();
                                    select(unit);
                                    focusSelected();
                                    unit.needsFocus = false;
                                }
                                unit.resetAnimation();
                            } else if (unit.isCity()) {
                                unit.setState(unit.getIdleState());
                                if (unit.needsFocus) {
                                    unit.needsFocus = false;
                                    clearHighlights();
                                    deselect();
                                }
                            }
                        }
                        for (int i = 0; i < shipList.size(); i++) {
                            MapUnit unit;
                            (unit = (MapUnit) shipList.get(i)).setMoving(false);
                        }
                        for (int i = 0; i < caravanList.size(); i++) {
                            MapUnit unit;
                            (unit = (MapUnit) caravanList.get(i)).setMoving(false);
                        }
                        for (int i = 0; i < effectStates.length; i++) {
                            if (effectStates[i] > 0) {
                                startEffect(i, effectStates[i]);
                            }
                        }
                        if (warPending) {
                            postEvent(9, (Object) null);
                        }
                        if (peacePending) {
                            postEvent(11, (Object) null);
                        }
                        Engine.setItemVisible(62, 1, false);
                        Engine.setItemVisible(62, 2, false);
                        restoreWindows();
                        musicOn = musicPreference;
                        if (hasOpenWindow() && getWindowState(windowStack[0]) != 4) {
                            windowBlocked = true;
                        }
                        if (panelOpen) {
                            closeMenus();
                            bringToFront(39);
                            showWindow(39);
                            layoutWindows();
                        }
                        setWindowScroll(39, 0);
                    }
                    updateTitle();
                    if (!loadingSave) {
                        int panelState = 5;
                        if (isWindowActive(41)) {
                            panelState = panelOpen ? 6 : 3;
                        }
                        Engine.setItemValue(41, 0, panelState);
                    }
                    if (gameMode == 1 && options[1] == 0) {
                        options[1] = 1;
                        saveOptions();
                    }
                    updateMap();
                    updateHudValues();
                    playSound(24);
                    updateMenus();
                    if (!loadingSave && !returningFromMenu && !eraRestart) {
                        startMusic(3);
                        GameMIDlet.anyKeyPressed = false;
                        awaitingKeyRelease = true;
                    }
                    loadingSave = false;
                    returningFromMenu = false;
                    eraRestart = false;
                    refreshHud();
                    if (options[118] == 1) {
                        showStartHint(0, 0);
                    }
                    gameStarted = true;
                    if (scenarioId == 42 && scenarioType == 4) {
                        showMessage(-1, 1206, true);
                    }
                    keepSave = false;
                    setGameState(8);
                } else {
                    restoreView();
                    if (hasOpenWindow()) {
                        showWindow(windowStack[0]);
                    }
                    if (reloadPending) {
                        hideWindow(37);
                    }
                    if (selectedUnit != null && !selectedUnit.isCity() && !selectedUnit.isInactive() && !isBusy(9)) {
                        focusSelected();
                    }
                }
                updateScroll();
                updateOverlays();
                redraw(true);
                needsRepaint = true;
                return;
            case 1:
                inputEnabled = true;
                pendingPath = null;
                reloadPending = false;
                selectedUnit = null;
                gameStarted = false;
                releaseResources();
                if (!eraRestart) {
                    releaseMapResources();
                }
                break;
            case 2:
                {
                    if (awaitingKeyRelease && (GameMIDlet.anyKeyPressed || GameMIDlet.isPointerPressed())) {
                        awaitingKeyRelease = false;
                        GameMIDlet.anyKeyPressed = false;
                    }
                    if (isPausePressed()) {
                        closePopups();
                        playEffect(31, 1);
                        openScreen(14, false, true);
                    } else {
                        if (actionSelected) {
                            if (activeWindow == 41 && activeItem == 0) {
                                if (panelOpen) {
                                    Engine.setItemValue(41, 0, 3);
                                    hideWindow(62);
                                    focusWindow(39);
                                    Panel.clearLayer(0);
                                    mapDirty = true;
                                } else {
                                    Engine.setItemValue(41, 0, 6);
                                    Engine.selectItem(62, 6);
                                    Engine.setItemText(39, 62, GameMIDlet.getText(1803));
                                    if (!Engine.touchMode) {
                                        restoreWindow(62);
                                    }
                                    closeMenus();
                                    showWindow(39);
                                    setInputMode(4);
                                }
                                playEffect(58, 1);
                                panelOpen = !panelOpen;
                            } else if (activeWindow == 39) {
                                closePopups();
                                switch (activeItem) {
                                    case 2:
                                        {
                                            int unitCount;
                                            if ((unitCount = countUnits()) != 0) {
                                                openScreen(22, false, true);
                                                break;
                                            }
                                            showAlert(GameMIDlet.getText(1782), 8, false, true, 0);
                                            break;
                                        }
                                    case 3:
                                        openScreen(26, false, true);
                                        break;
                                    case 4:
                                        if (--zoomLevel < 0) {
                                            zoomLevel = 0;
                                            bounceZoom(true);
                                            break;
                                        }
                                        applyZoom(true);
                                        break;
                                    case 5:
                                        if (++zoomLevel > 3) {
                                            zoomLevel = 3;
                                            bounceZoom(false);
                                            break;
                                        }
                                        applyZoom(false);
                                        break;
                                    case 53:
                                        openScreen(20, false, true);
                                        break;
                                    default:
                                        break;
                                }
                                playEffect(31, 1);
                            }
                            menuDirty = true;
                        }
                        if (panelOpen) {
                            Engine.setItemVisible(62, 6, false);
                        } else if (zoomLevel > 0) {
                            bounceZoom(false);
                        }
                    }
                    if ((era >= 3 && lastEra < 3 && gameMode != 1 ? 1 : 0) != 0) {
                        deselect();
                        startTransition(8, eraAdvanceParams, true);
                        gameStarted = false;
                        eraRestart = true;
                    }
                    if (moveQueue.count > 0) {
                        moveQueue.clear();
                    }
                    if (attackQueue.count > 0) {
                        attackQueue.clear();
                    }
                    if (buildQueue.count > 0) {
                        buildQueue.clear();
                    }
                    if (messageQueue.count > 0) {
                        messageQueue.clear();
                    }
                    if (!gameStarted) {
                        return;
                    }
                    updateCamera();
                    if (!hasOpenWindow() && !panelOpen) {
                        scrollToCursor();
                    }
                    Panel.setOrigin(0, scrollX, scrollY);
                    Panel.updateLayer(0);
                    int effectDelta = frameDelta;
                    for (int i = 0; i < effectStates.length; i++) {
                        if (effectStates[i] != 0) {
                            effectAnims[i].update(effectDelta);
                            if (effectAnims[i].isFinished()) {
                                endEffect(i);
                            }
                        }
                    }
                    int textDelta = frameDelta;
                    if (floatTexts != null) {
                        for (int i = 0; i < 20; i++) {
                            if (floatTexts[i] != null) {
                                if (floatTextDelay[i] > 0) {
                                    floatTextDelay[i] -= textDelta;
                                } else {
                                    floatTextY[i] -= 2;
                                    if (GameMIDlet.abs(floatTextY[i] - floatTextStartY[i]) > 50) {
                                        floatTextAlpha[i] -= 8;
                                    }
                                    if (floatTextAlpha[i] <= 0) {
                                        if (floatTextSticky[i]) {
                                            floatTextY[i] = floatTextStartY[i];
                                        } else {
                                            int removed = i;
                                            for (int k = i; k < 19; k++) {
                                                floatTexts[k] = floatTexts[k + 1];
                                                floatTextColor[k] = floatTextColor[k + 1];
                                                floatTextX[k] = floatTextX[k + 1];
                                                floatTextY[k] = floatTextY[k + 1];
                                                floatTextStartY[k] = floatTextStartY[k + 1];
                                                floatTextAlpha[k] = floatTextAlpha[k + 1];
                                                floatTextSticky[k] = floatTextSticky[k + 1];
                                                floatTextFont[k] = floatTextFont[k + 1];
                                                floatTextStyle[k] = floatTextStyle[k + 1];
                                                floatTextDelay[k] = floatTextDelay[k + 1];
                                            }
                                            if (--floatTextCount < 0) {
                                                floatTextCount = 19;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if ((!isWindowShown(29) && !isWindowShown(19) && !isWindowShown(59) && !isWindowShown(60) && (selectedUnit == null || selectedUnit.isInactive()) ? 1 : 0) != 0) {
                        hideWindow(30);
                        if (!hintShown && hintsEnabled) {
                            if (hintRequested) {
                                hideWindow(38);
                                hintShown = true;
                            } else {
                                int idleCount;
                                if ((idleCount = countIdleUnits()) > 0) {
                                    showWindow(38);
                                    hintShown = true;
                                }
                            }
                        }
                    } else {
                        restoreWindow(30);
                        setHintVisible(false);
                    }
                    hideWindow(18);
                    hideWindow(22);
                    if (!hasOpenWindow()) {
                        hideWindow(62);
                    }
                    if (currentPlayer != humanPlayer && hintShown) {
                        setHintVisible(true);
                    }
                    if (!hasOpenWindow() && !panelOpen) {
                        if (centerRequested && isCursorOnSelection()) {
                            if (selectedUnit != null && selectedUnit.category == 0 && selectedUnit.getValue(0) == humanPlayer && !selectedUnit.hasMoved()) {
                                closePopups();
                                openScreen(18, false, true);
                            }
                            centerRequested = false;
                        }
                        int hovered;
                        findHover: {
                            if (currentPlayer == humanPlayer && !contextMenuOpen) {
                                for (int i = 0; i < units.size(); i++) {
                                    MapUnit unit;
                                    if ((unit = (MapUnit) units.get(i)).category == 0 && isFriendly(unit) && unit.flashing) {
                                        int screenX = unit.pixelX - scrollX;
                                        int screenY = unit.pixelY - scrollY;
                                        setRect(20, 7, dragRect, screenX, screenY);
                                        if (!tooltipVisible || unit == hoveredUnit) {
                                            if (isPointerIn(dragRect)) {
                                                if (5 == GameMIDlet.getKey()) {
                                                    tooltipVisible = false;
                                                    hovered = 1;
                                                    break findHover;
                                                }
                                                hoveredUnit = unit;
                                                tooltipVisible = true;
                                                hoverChanged = true;
                                                hovered = 1;
                                                break findHover;
                                            }
                                            tooltipVisible = false;
                                        }
                                    }
                                }
                                hovered = 0;
                            } else {
                                hovered = 0;
                            }
                        }
                        int hoverResult = hovered;
                        if (hovered != 0) {
                            if (!tooltipVisible) {
                                playSound(38);
                                clearHighlights();
                                deselect();
                                select(hoveredUnit);
                            }
                        } else if (!isDialogOpen(59)) {
                            if (!isDialogOpen(27) && !isDialogOpen(26) && !isDialogOpen(28)) {
                                dragging = false;
                            }
                            if (!dragging && !contextMenuOpen) {
                                if (skipClick) {
                                    skipClick = false;
                                } else if (currentPlayer == humanPlayer) {
                                    if (inputEnabled && inputDelay <= 0) {
                                        for (int i = 0; i < units.size(); i++) {
                                            MapUnit unit;
                                            (unit = (MapUnit) units.get(i)).getBounds(dragRect, unit.pixelX - scrollX, unit.pixelY - scrollY);
                                            if (isPointerIn(dragRect) && GameMIDlet.getKey() == 5) {
                                                int unitX = unit.posX;
                                                int unitY;
                                                targetY = unitY = unit.posY;
                                                targetX = unitX;
                                                if (isFriendly(unit)) {
                                                    int count = collectUnits(unitX, unitY, tempList);
                                                    if (selectedUnit != null) {
                                                        int sameTile;
                                                        if ((sameTile = unitX == selectedUnit.posX && unitY == selectedUnit.posY && !selectedUnit.isInactive() ? 1 : 0)
                                                                != 0 && (getWindowState(29) == 4 || getWindowState(29) == 0)) {
                                                            deselect();
                                                        }
                                                        break;
                                                    }
                                                    boolean landUnits = hasUnitsAt(unitX, unitY, true);
                                                    boolean navalUnits = hasUnitsAt(unitX, unitY, false);
                                                    if (count == 1) {
                                                        selectAt(unitX, unitY, unit.isLandUnit(), unit.category);
                                                        break;
                                                    }
                                                    if (!landUnits && !navalUnits) {
                                                        for (int k = 0; k < count; k++) {
                                                            MapUnit other;
                                                            if (isFriendly(other = (MapUnit) tempList.get(k))) {
                                                                if (other.isCity()) {
                                                                    addMenuOption(24, 2);
                                                                } else {
                                                                    addMenuOption(other.getValue(4), 2);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    for (int k = 0; k < count; k++) {
                                                        MapUnit other;
                                                        if (isFriendly(other = (MapUnit) tempList.get(k)) && (landUnits && other.isLandUnit()
                                                                && !other.isCity() || navalUnits && other.isNaval())) {
                                                            addMenuOption(other.getValue(4), 2);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (unit.isCity() && selectedUnit == null && tileAt(unit.posX, unit.posY).hasCity()) {
                                                    if (cityMenuEnabled) {
                                                        addMenuOption(11, 1);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (selectedUnit != null && inputDelay == 0) {
                                        boolean firePressed = GameMIDlet.isKeyDown(5);
                                        switch (selectedUnit.category) {
                                            case 0:
                                                if (firePressed && !isBusy(1)) {
                                                    cursorToCell(pointerX, pointerY, cellCoords);
                                                    int cellX = cellCoords[0];
                                                    int cellY = cellCoords[1];
                                                    if (!isEnemyAt(cellX, cellY, true) && !isEnemyAt(cellX, cellY, false)
                                                            || distance(selectedUnit.posX, selectedUnit.posY, cellX, cellY) > selectedUnit.getValue(10) || selectedUnit.movesLeft <= 0) {
                                                        break;
                                                    }
                                                    targetX = cellX;
                                                    targetY = cellY;
                                                    addMenuOption(9, 1);
                                                }
                                                break;
                                            case 1:
                                                if (firePressed && !isBusy(1) && !selectedUnit.isBusyUnit() && canCommand) {
                                                    cursorToCell(pointerX, pointerY, cellCoords);
                                                    int cellX = cellCoords[0];
                                                    int cellY = cellCoords[1];
                                                    Tile tile = tileAt(cellX, cellY);
                                                    if (selectedUnit.isInactive()) {
                                                        if (canUnload(tile)) {
                                                            addMenuOption(selectedUnit.isCarrier() ? 12 : 10, 1);
                                                            targetX = cellX;
                                                            targetY = cellY;
                                                        }
                                                        break;
                                                    }
                                                    if (selectedUnit.posX == cellX && selectedUnit.posY == cellY) {
                                                        break;
                                                    }
                                                    int count = tile.collectUnits(tempList);
                                                    for (int k = 0; k < count; k++) {
                                                        MapUnit other;
                                                        if (isFriendly(other = (MapUnit) tempList.get(k)) && count == 1 && (selectedUnit.isLandUnit()
                                                                && other.isLandUnit() && !other.isCity() || selectedUnit.isNaval() && other.isNaval())) {
                                                            deselect();
                                                            select(other);
                                                            focusSelected();
                                                            break;
                                                        }
                                                    }
                                                    if (!isBusy(1)) {
                                                        int destY = cellY;
                                                        int destX = cellX;
                                                        if (gameMode == 1 && !unitTypeAllowed[selectedUnit.getValue(4)]) {
                                                            break;
                                                        }
                                                        Tile destination;
                                                        int owner = (destination = tileAt(destX, destY)).getOwner();
                                                        boolean reachable = false;
                                                        int attackFlag = selectedUnit.isLandUnit() ? 16 : 8;
                                                        if (owner != -1 && owner != humanPlayer && !isAllied(humanPlayer, owner)) {
                                                            if (destination.hasCity() && (reachable = findPath(path, selectedUnit.posX, selectedUnit.posY, destX, destY, humanPlayer,
                                                                    0, true, 7, false)) && !selectedUnit.canFollow(path)) {
                                                                reachable = findPath(path, selectedUnit.posX, selectedUnit.posY, destX, destY, humanPlayer, 0, true,
                                                                        7 | attackFlag, false);
                                                            }
                                                        } else if ((reachable = findPath(path, selectedUnit.posX, selectedUnit.posY, destX, destY, humanPlayer, 0, true,
                                                                71, false)) && !selectedUnit.canFollow(path)) {
                                                            reachable = findPath(path, selectedUnit.posX, selectedUnit.posY, destX, destY, humanPlayer, 0, true, 0x47 | attackFlag,
                                                                    false);
                                                        }
                                                        MapUnit enemy = null;
                                                        int landEnemy = 0;
                                                        int navalEnemy = 0;
                                                        int defeated = 0;
                                                        int occupants = collectUnits(destX, destY, tempList);
                                                        for (int k = 0; k < occupants; k++) {
                                                            MapUnit other;
                                                            if (isFriendly(other = (MapUnit) tempList.get(k))) {
                                                                if (!other.isCity() && (other.isLandUnit() && selectedUnit.isLandUnit()
                                                                        || other.isNaval() && selectedUnit.isNaval())) {
                                                                    reachable = false;
                                                                }
                                                            } else {
                                                                if (other.isLandUnit()) {
                                                                    enemy = other;
                                                                    landEnemy = 1;
                                                                } else {
                                                                    enemy = other;
                                                                    navalEnemy = 1;
                                                                }
                                                                if (other.getValue(8) <= 0) {
                                                                    defeated = 1;
                                                                }
                                                            }
                                                        }
                                                        if (reachable) {
                                                            if (landEnemy == 0 && navalEnemy == 0) {
                                                                addMenuOption(0, 1);
                                                            } else if (!hasUnitsAt(selectedUnit.posX, selectedUnit.posY, true)
                                                                    && !hasUnitsAt(selectedUnit.posX, selectedUnit.posY, false) && selectedUnit.canAttackAlong(path)
                                                                    && selectedUnit.isLandUnit() && !selectedUnit.hasAttacked && defeated == 0) {
                                                                if (navalEnemy != 0 && landEnemy == 0) {
                                                                    addMenuOption(8, 1);
                                                                }
                                                                if (!selectedUnit.isArtillery() && !selectedUnit.isBomber() && landEnemy != 0) {
                                                                    addMenuOption(9, 1);
                                                                }
                                                            }
                                                        }
                                                        if (destination.hasCity() && defeated == 0 && (selectedUnit.isArtillery() || selectedUnit.isBomber())
                                                                && selectedUnit.movesLeft > 0 && landEnemy != 0 && !hasUnitsAt(selectedUnit.posX, selectedUnit.posY, true)
                                                                && unitDistance(selectedUnit, enemy) <= selectedUnit.getValue(10) && !selectedUnit.hasAttacked && landEnemy != 0) {
                                                            addMenuOption(9, 1);
                                                            path.clear();
                                                            reachable = true;
                                                        }
                                                        targetX = destX;
                                                        targetY = destY;
                                                        if (reachable && getMenuCount(1) != 0) {
                                                            break;
                                                        }
                                                        clearHighlights();
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (GameMIDlet.getKey() == 5) {
                                        clearHighlights();
                                        cancelSelection();
                                    }
                                    if (getMenuCount(1) > 0) {
                                        clearHighlights();
                                        int optionCount;
                                        if ((optionCount = getMenuCount(1)) == 1 && getMenuOption(1, 0) == 0) {
                                            popupWindow = 25;
                                            Tile tile;
                                            int nameId = (tile = tileAt(targetX, targetY)).nameId;
                                            if (!tile.hasCity()) {
                                                nameId = 1760;
                                            }
                                            textBuffer.setLength(0);
                                            textBuffer.append(GameMIDlet.getText(nameId));
                                        } else {
                                            popupWindow = optionCount + 26 - 1;
                                            textBuffer.setLength(0);
                                            for (int k = 0; k < optionCount; k++) {
                                                Engine.setItemValue(popupWindow, optionCount + k + 1, getMenuOption(1, k));
                                                textBuffer.append(GameMIDlet.getText(1485 + getMenuOption(1, optionCount - 1 - k)));
                                                if (k < optionCount - 1) {
                                                    textBuffer.append("/");
                                                }
                                            }
                                        }
                                        sortMenu(1);
                                        cellToScreen(targetX, targetY, cellCoords);
                                        Engine.setWindowPosition(popupWindow, cellCoords[0], cellCoords[1]);
                                        showWindow(popupWindow);
                                        Engine.setItemText(31, 1, textBuffer.toString());
                                        showWindow(31);
                                    }
                                    if (getMenuCount(2) > 0) {
                                        hideTooltip();
                                        int optionCount = getMenuCount(2);
                                        for (int k = 0; k < 3; k++) {
                                            if (k < optionCount) {
                                                Engine.setItemVisible(19, k + 11, true);
                                                Engine.setItemVisible(19, k + 8, true);
                                                Engine.setItemVisible(19, k + 1, true);
                                                Engine.setItemVisible(19, k + 4, true);
                                                int option;
                                                String label;
                                                if ((option = getMenuOption(2, k)) == 24) {
                                                    label = GameMIDlet.getText(1491).toUpperCase();
                                                } else {
                                                    label = GameMIDlet.getText(getNameId(1, option, true)).toUpperCase();
                                                }
                                                Engine.setItemValue(19, k + 11, option);
                                                Engine.setItemText(19, k + 4, label);
                                            } else {
                                                Engine.setItemVisible(19, k + 11, false);
                                                Engine.setItemVisible(19, k + 8, false);
                                                Engine.setItemVisible(19, k + 1, false);
                                                Engine.setItemVisible(19, k + 4, false);
                                            }
                                        }
                                        sortMenu(2);
                                        showWindow(19);
                                    }
                                }
                            }
                        }
                        updateCursor();
                        if (menuEnabled && (isDialogOpen(18) && !isDialogOpen(59) && !isDialogOpen(60) && GameMIDlet.getKey() == 19 || pendingWindow == 18 && GameMIDlet.getKey() == 5)) {
                            canCommand = true;
                            if (pendingWindow != 18 || GameMIDlet.getKey() != 5) {
                                lastShortcut = 19;
                                openWindowAt(29, lastShortcut, true);
                            }
                            Engine.selectItem(25, 1);
                            Engine.selectedAction = 21;
                            Engine.highlightItem(25, 1);
                            contextMenuOpen = false;
                            pendingWindow = -1;
                            hideTooltip();
                            clearHighlights();
                            Engine.selectItem(18, 0);
                            if (Engine.selectedAction == 4) {
                                MapUnit unit;
                                if ((unit = nextIdleUnit()) != null) {
                                    deselect();
                                    select(unit);
                                    centerOn(unit, false);
                                }
                                playEffect(31, 1);
                            } else if (Engine.selectedAction == 6) {
                                openCityList();
                                playEffect(31, 1);
                            } else if (Engine.selectedAction == 2) {
                                closePopups();
                                openScreen(20, false, true);
                                playEffect(31, 1);
                            } else if (Engine.selectedAction == 10) {
                                closePopups();
                                openScreen(23, false, true);
                                playEffect(31, 1);
                            } else if (Engine.selectedAction == 8) {
                                finishTurn();
                                advanceTurn();
                                deselect();
                                beginTurn();
                                playEffect(31, 1);
                            }
                        }
                        int projectileDelta = frameDelta;
                        // Each projectile uses 13 ints: start x/y, end x/y, timing, state, position and animation data.
                        for (int i = 0; i < 10; i++) {
                            int base = i * 13;
                            if (projectileAnims[i] != null) {
                                switch (projectileData[base + 7]) {
                                    case 1:
                                        projectileAnims[i].update(projectileDelta);
                                        if (projectileAnims[i].isFinished()) {
                                            projectileData[base + 7]++;
                                            projectileAnims[i].setAnimation(projectileData[base + 10] + 1, -1);
                                        }
                                        break;
                                    case 2:
                                        {
                                            projectileAnims[i].update(projectileDelta);
                                            projectileData[base + 8] = interpolate(projectileData[base], projectileData[base + 2], projectileData[base + 6] - projectileData[base + 5],
                                                    projectileData[base + 6], false);
                                            projectileData[base + 9] = interpolate(projectileData[base + 1], projectileData[base + 3], projectileData[base + 6] - projectileData[base + 5],
                                                    projectileData[base + 6], false);
                                            int offset = GameMIDlet.abs(projectileData[base + 5] - projectileData[base + 6] / 2);
                                            int half;
                                            int fromMiddle = GameMIDlet.abs((half = projectileData[base + 6] / 2) - offset);
                                            int halfSquared = half * half;
                                            int progress = half - fromMiddle;
                                            int deltaX;
                                            int deltaY;
                                            int arcHeight = GameMIDlet.sqrt((deltaX = projectileData[base] - projectileData[base + 2]) * deltaX
                                                    + (deltaY = projectileData[base + 1] - projectileData[base + 3]) * deltaY) / 16;
                                            projectileData[base + 9] -= arcHeight * (halfSquared - progress * progress) / halfSquared;
                                            projectileData[base + 5] -= projectileDelta;
                                            if (projectileData[base + 5] < 0) {
                                                projectileData[base + 7]++;
                                                projectileAnims[i].setAnimation(projectileData[base + 10] + 2, 1);
                                                projectileData[base + 8] = projectileData[base + 2];
                                                projectileData[base + 9] = projectileData[base + 3];
                                                int impactSound;
                                                switch (impactSound = projectileData[base + 12]) {
                                                    case 28:
                                                        playEffect(28, 1);
                                                        break;
                                                    case 41:
                                                        spawnEffect(sprites[17], 0, 26, 0, 0, 1);
                                                        playEffect(41, 1);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                    case 3:
                                        projectileAnims[i].update(projectileDelta);
                                        if (projectileAnims[i].isFinished()) {
                                            projectileData[base + 7] = 0;
                                            projectileImages[i] = null;
                                            playSound(22);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        updateUnits();
                        updateAnimations(frameDelta);
                        if (activeWindow == popupWindow && popupWindow != -1 && GameMIDlet.getKey() == 5 && contextMenuOpen && pendingWindow != -1) {
                            pendingWindow = -1;
                            if (popupWindow == 25) {
                                clearHighlights();
                                if (path.size() != 0) {
                                    Tile tile;
                                    if ((tile = (Tile) path.get(path.size() - 1)).getOwner() != -1 && tile.getOwner() != humanPlayer && !isAllied(humanPlayer, tile.getOwner())) {
                                        targetPlayer = tile.getOwner();
                                        targetUnit = null;
                                        closePopups();
                                        openDialog(20, 4);
                                    } else {
                                        executeMove();
                                    }
                                }
                            } else {
                                Engine.readAction(activeWindow, activeItem);
                                int action = Engine.selectedAction;
                                clearHighlights();
                                if (selectedUnit != null || action == 11) {
                                    switch (action) {
                                        case 8:
                                            moveTo(targetX, targetY);
                                            break;
                                        case 9:
                                            attackAt(targetX, targetY);
                                            contextMenuOpen = false;
                                            break;
                                        case 10:
                                            unloadAt(targetX, targetY);
                                            break;
                                        case 11:
                                            {
                                                Tile tile;
                                                openDiplomacy((tile = tileAt(targetX, targetY)).getOwner());
                                                setDefaultAction(defaultAction, getActionLevel(defaultAction));
                                                playSound(27);
                                                break;
                                            }
                                        case 12:
                                            unloadAt(targetX, targetY);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        updateEvents();
                        updateStatus();
                        updateTrade();
                        updateNotifications();
                        updateAi();
                        updateOverlays();
                        if (redrawPending) {
                            redraw(false);
                        }
                        updateAdvisor();
                        updateTimers();
                        if (isBusy(12)) {
                            updateCityIcons();
                        }
                        layoutWindows();
                        for (int i = 0; i < 3; i++) {
                            updatePlayerStats(i);
                        }
                        if (pendingNotice) {
                            pendingNotice = false;
                            openDialog(21, 4);
                            playEffect(55, 1);
                            return;
                        }
                        if (isBusy(35)) {
                            openScreen(32, false, true);
                            return;
                        }
                        break;
                    }
                    redraw(false);
                    if (hasOpenWindow()) {
                        restoreWindow(18);
                    }
                    return;
                }
            case 3:
                if (!panelOpen) {
                    drawMap(GameMIDlet.graphics);
                }
                if (panelOpen) {
                    if (!Engine.windowsReady) {
                        Engine.drawWindow(GameMIDlet.graphics, 39, 0, 0);
                    } else if (menuDirty) {
                        beginClip();
                        Engine.drawWindow(GameMIDlet.graphics, 39, 0, 0);
                        Engine.drawWindow(GameMIDlet.graphics, 61, 0, 0);
                        Engine.drawWindow(GameMIDlet.graphics, 40, 0, 0);
                        endClip();
                        menuDirty = false;
                    }
                    if (Engine.windowsReady && !menuDirty) {
                        drawOverlay();
                        if (isCursorVisible() && !hasOpenWindow()) {
                            Engine.selectItem(39, 60);
                            if (Engine.cursorFrame >= 0) {
                                int frame = spriteFrames[Engine.cursorSprite].getFrame(Engine.cursorFrame, 0);
                                spriteFrames[Engine.cursorSprite].draw(GameMIDlet.graphics, frame, Engine.cursorX, Engine.cursorY, 0);
                                return;
                            }
                            break;
                        }
                        if (hasOpenWindow()) {
                            Engine.drawWindow(GameMIDlet.graphics, windowStack[0], 0, 0);
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
