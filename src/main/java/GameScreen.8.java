import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean optionResumed = false;
    private static boolean gameStarted;
    private static int frameCount;
    private static int tickCount;
    private static short repaintMode = 0;
    public static int state = -1;
    private static int previousState = -1;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static int stateTimer;
    private static byte[] saveData;
    private static int[] paletteColors;
    private static int layoutWidth;
    private static int layoutHeight;
    private static boolean layoutReady;
    private static boolean layoutDirty;
    private static byte[] priceTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static int menuIndex;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static boolean menuClosing = false;
    private static int menuItemCount;
    private static boolean resourcesLoaded;
    private static int terrainSize;
    private static int terrainLayerCount;
    private static int riverCount;
    private static byte[][] roadLayers;
    private static int mapWidth;
    private static int mapHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int[] tileColors;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTargetX;
    private static int cityCount = 0;
    private static boolean cityViewOpen = false;
    private static short[] yearSteps;
    private static short[] yearStepsNormal = {-4000, -2000, 50, -2000, 250, 45, 250, 1250, 15, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    private static short[] yearStepsFast = {-4000, -2000, 80, -2000, 250, 50, 250, 1250, 25, 1250, 1700, 10, 1700, 1905, 5, 1905,
            1980, 2, 1980, 32767, 1};
    private static short[] yearStepsSlow = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
            32767, 1};
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static byte[] eraBonuses = {0, 6, 10, 20, 30, 40, 50};
    private static byte[] eraMovement = {2, 2, 2, 2, 4, 6, 8};
    private static byte[] eraLevels = {1, 1, 1, 2, 3, 4, 5};
    private static short[] eraCosts = {3, 4, 20, 50, 90, 120, 130};
    private static short[][] eraUnits = {new short[0], new short[0], {3}, {3, 1}, {3, 5, 1, 2, 6, 4, 10},
            {3, 5, 1, 2, 6, 4, 10}, {3, 5, 1, 2, 6, 4, 10, 15}};
    static short[] turnLog;
    static int turnNumber;
    static int currentYear;
    static int difficulty;
    static int playerCount;
    private static boolean paused;
    private static boolean hidden;
    // Triplets of era, unit type and the type that unit is replaced by.
    private static int[] scoreTable;
    private static int selectedIndex = -1;
    private static int listOffset = 0;
    private static int listSize = 0;
    public static Tile[][] tiles;
    private static Tile[] neighbourTiles;
    private static ObjectList pendingUnits = new ObjectList();
    public static ObjectList playerUnits = new ObjectList();
    public static ObjectList enemyUnits = new ObjectList();
    public static ObjectList playerCities = new ObjectList();
    public static ObjectList enemyCities = new ObjectList();
    public static MapUnit activeUnit = null;
    public static Sprite[] unitSprites = new Sprite[34];
    public static Sprite[] iconSprites = new Sprite[35];
    public static Image[] iconImages = new Image[35];
    public static Panel[] soundEffects = new Panel[5];
    private static boolean musicEnabled = false;
    private static boolean soundEnabled = false;
    public static int[] softKeyLabels = new int[4];
    public static short[] softKeyIcons = new short[4];
    public static int screenWidth;
    public static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static int tileSize;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    private static int scrollStep;
    public static MapUnit attackingUnit;
    private static int combatRound;
    public static int attackStrength;
    public static int defenseStrength;
    private static int combatResult;
    private static int combatFrame;
    public static int gold;
    private static int goldIncome;
    public static int scienceRate;
    private static int luxuryRate;
    public static int research;
    public static int researchCost;
    private static byte[] techProgress = new byte[27];
    private static byte[][] techTree;
    public static int[] knownTechs;
    private static boolean techChosen;
    private static boolean techScreenOpen = false;
    private static boolean messagesEnabled = true;
    private static boolean chartVisible;
    private static int chartSelection;
    private static long lastTickTime;
    private static boolean fullRepaint = true;
    private static boolean[] tutorialShown = new boolean[55];
    public static short[] cursorTile = new short[2];
    private static boolean tutorialActive;
    private static byte[] tutorialPages;
    private static byte[] tutorialLines;
    private static ObjectList tutorialQueue = new ObjectList();
    private static int tutorialStep = -1;
    private static int hintX;
    private static int hintY;
    private static byte[][] advisorFlags = new byte[2][55];
    private static boolean justShown;
    private static boolean bufferDirty;
    private static byte[] channelVolumes;
    private static byte[] channelTracks;
    private static Panel[] channelSounds;
    private static boolean soundReady;
    private static StringBuffer textBuffer;
    private static boolean textWrap;
    private static int[][] resourceOffsets;
    private static boolean resourceError;
    private static boolean resourceBusy;
    static boolean lowMemory;
    private static int zoomLevel;
    private static int[] touchActions;
    private static int touchIndex;

    // 0 enters the game screen, 1 leaves it, 2 updates one frame, 3 paints it.
    private static void updateMapScreen(int phase) {
        switch (phase) {
            case 0:
                repaintMode = 0;
                if (!musicEnabled) {
                    if (loadingSave && !keepSave) {
                        deleteRecord(getDataFileName(gameMode));
                        options[0] = clearBit(options[0], gameMode);
                        saveOptions();
                        hidden = true;
                    }
                    chainPending = false;
                    chartSelection = -1;
                    buildSelection = gameMode == 1 ? 10 : 13;
                    if (!soundEnabled) {
                        if (!loadingSave) {
                            currentYear = eraMovement[research];
                            difficulty = menuItemCount == 4 ? 4 : (int) eraLevels[research];
                            turnNumber = eraBonuses[research];
                            playerCount = eraCosts[research];
                            turnLog = eraUnits[research];
                            if (gameMode == 1) {
                                int scenarioIndex = menuItemCount - 4;
                                luxuryRate = milestoneYears[scenarioIndex];
                            } else {
                                luxuryRate = eraStartYears[research];
                            }
                            cursorTile[0] = 0;
                            cursorTile[1] = 0;
                        }
                        scrollStep = -1;
                        int terrain = tileAt(0, 0).terrain;
                        listOffset = iconSprites[terrain].getWidth(0);
                        listSize = iconSprites[terrain].getHeight(0) * 3 / 4;
                        tileSize = mapPixelWidth * listOffset;
                        scrollX = mapPixelHeight * listSize;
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
                            chartVisible = true;
                            tutorialActive = true;
                            techChosen = true;
                        }
                        techTree = new byte[27][16];
                    }
                    focusedUnit = null;
                    selectedIndex = research;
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
                    resourceOffsets[0] = new int[6];
                    resourceOffsets[1] = new int[3];
                    resourceOffsets[2] = new int[3];
                    for (int i = 0; i < 3; i++) {
                        for (int k = 0; k < resourceOffsets[i].length; k++) {
                            resourceOffsets[i][k] = -1;
                        }
                    }
                    projectileAnims = new Panel[10];
                    projectileData = new int[130];
                    projectileImages = new Image[10];
                    soundEffects[2] = new Panel();
                    soundEffects[2].setSprite(unitSprites[15]);
                    soundEffects[2].setAnimation(0, -1);
                    soundEffects[3] = new Panel();
                    soundEffects[3].setSprite(unitSprites[15]);
                    soundEffects[3].setAnimation(1, -1);
                    soundEffects[4] = new Panel();
                    soundEffects[4].setSprite(unitSprites[15]);
                    soundEffects[4].setAnimation(2, -1);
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
                        yearSteps = yearStepsSlow;
                    } else if (terrainSize == 0) {
                        yearSteps = yearStepsFast;
                    } else if (terrainSize == 1) {
                        yearSteps = yearStepsNormal;
                    } else if (terrainSize == 2) {
                        yearSteps = yearStepsSlow;
                    }
                    Engine.setItemEnabled(41, 0, true);
                    if (!loadingSave) {
                        touchIndex = -1;
                        messageTexts = new String[10];
                        windowStack = new byte[10];
                        windowArgs = new byte[10];
                        windowFlags = new byte[10];
                        windowValues = new short[10];
                        windowTypes = new byte[10];
                        tutorialStep = -1;
                        boolean initialVisited = gameMode != 1;
                        for (int i = 0; i < tutorialShown.length; i++) {
                            tutorialShown[i] = initialVisited;
                        }
                        for (int i = 0; i < 55; i++) {
                            advisorFlags[0][i] = 0;
                            advisorFlags[1][i] = 0;
                        }
                        setDiscovered(0, true, false);
                        setDiscovered(0, false, false);
                        for (int i = 0; i < 55; i++) {
                            if (getItemEra(i) < research) {
                                setDiscovered(i, true, false);
                                setDiscovered(i, false, false);
                            }
                        }
                        if (research == 3) {
                            setDiscovered(24, true, false);
                            setDiscovered(24, false, false);
                        }
                        if (!soundEnabled) {
                            System.arraycopy(tutorialPages, 0, tutorialLines, 0, tutorialPages.length);
                        }
                        for (int row = 0; row < mapPixelHeight; row++) {
                            for (int col = 0; col < mapPixelWidth; col++) {
                                Tile tile;
                                int civ;
                                if (isCityTile(tile = tiles[row][col], true) && (civ = getCivIndex(tile.ownerId)) >= 0 && !isActiveCiv(civ, true)) {
                                    byte[] entry;
                                    (entry = new byte[3])[0] = (byte) tile.cityId;
                                    entry[1] = (byte) row;
                                    entry[2] = (byte) col;
                                    tutorialQueue.add(entry);
                                    int tileRow = row;
                                    int tileCol = col;
                                    Tile source = tile;
                                    int t = 0;
                                    while (true) {
                                        Tile replacement;
                                        if (t < neighbourTiles.length) {
                                            Tile candidate = neighbourTiles[t];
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
                        if (soundEnabled) {
                            tempList.clear();
                            for (int i = 0; i < pendingUnits.size(); i++) {
                                MapUnit unit;
                                if ((unit = (MapUnit) pendingUnits.get(i)).isCity()) {
                                    if (unit.carried != null && unit.carried.category == 1 && isObsolete(research, unit.carried.getStat(4))) {
                                        unit.carried = null;
                                        unit.carryStatus = -2;
                                        unit.switchState(0);
                                    }
                                } else if (isObsolete(research, unit.getStat(4))) {
                                    int currentEra = research;
                                    int type = unit.getStat(4);
                                    int eraKey = currentEra;
                                    int k = 0;
                                    int upgrade;
                                    while (true) {
                                        if (k >= scoreTable.length) {
                                            upgrade = -1;
                                            break;
                                        }
                                        if (scoreTable[k] == eraKey && scoreTable[k + 1] == type) {
                                            upgrade = scoreTable[k + 2];
                                            break;
                                        }
                                        k += 3;
                                    }
                                    int newType = upgrade;
                                    if (upgrade == -1) {
                                        tempList.add(unit);
                                        if (unit.transporter != null) {
                                            unit.transporter.transporter = null;
                                            unit.transporter = null;
                                        }
                                    } else {
                                        MapUnit replacement;
                                        (replacement = createUnit(1, 4, newType, true)).setStat(0, unit.getStat(0));
                                        int health = unit.getStat(8) * 100 / unit.getStat(9);
                                        replacement.setStat(8, replacement.getStat(9) * health / 100);
                                        replacement.posX = unit.posX;
                                        replacement.posY = unit.posY;
                                        replacement.setStat(38, unit.getStat(38));
                                        if (unit.transporter != null) {
                                            unit.transporter.transporter = null;
                                            replacement.tryLoadInto(unit.transporter, false);
                                        }
                                        pendingUnits.set(replacement, i);
                                    }
                                }
                            }
                            while (tempList.size() > 0) {
                                MapUnit unit = (MapUnit) tempList.get(0);
                                tempList.removeAt(0);
                                pendingUnits.remove(unit);
                            }
                            updateVisibility(true);
                            updateVisibility(false);
                        } else {
                            turnCounter = 0;
                            unitCounter = 0;
                            cityCounter = 0;
                            combatFrame = 0;
                            eventCounter = 0;
                            defaultAction = 9;
                            defaultTab = 4;
                            resourceError = false;
                            resourceBusy = false;
                            pendingTarget = -1;
                            treatyPending = true;
                            warMode = false;
                            combatRound = 1;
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
                                attitudes[i] = (byte) MathUtil.random(0, 4);
                            }
                            if (terrainLayerCount == 0) {
                                attitudes[1] = 0;
                            }
                            setTaxRates(0, 0);
                            alertCount = 0;
                            alertTypes = new byte[10];
                            knownTechs = new int[2];
                            while ((scrollLimit = nextSide()) != scrollY) {}
                            screenWidth = 0;
                            screenHeight = 0;
                            attackStrength = 0;
                            combatResult = 0;
                            gold = eraScores[research];
                            goldIncome = 0;
                            scienceRate = eraThresholds[research] * 100 / getCurrentStepValue();
                            lowMemory = false;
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
                        if (!soundEnabled) {
                            int type = menuItemCount;
                            showYear = true;
                            eventStep = 0;
                            diplomacyEnabled = true;
                            researchEnabled = gameMode != 1;
                            cityMenuEnabled = true;
                            tradeEnabled = true;
                            tickCount = 10;
                            setAiEnabled(true);
                            unitsEnabled = true;
                            advisorEnabled = true;
                            taxEnabled = true;
                            maxSpeed = 6;
                            if (gameMode == 1) {
                                for (int i = 0; i < techProgress.length; i++) {
                                    if (techProgress[i] != -1) {
                                        revealCity(techProgress[i]);
                                    }
                                }
                            }
                            switch (type) {
                                case 2:
                                    switch (terrainLayerCount) {
                                        case 0:
                                            tickCount = 10;
                                            break;
                                        case 1:
                                            tickCount = 15;
                                            break;
                                        case 2:
                                            tickCount = 20;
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
                                    for (int i = 0; i < pendingUnits.size(); i++) {
                                        MapUnit unit;
                                        (unit = (MapUnit) pendingUnits.get(i)).movePoints = unit.getStat(32);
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
                                    tickCount = 0;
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
                            fireTriggers(64, (int[]) null);
                        }
                        score = calculateScore();
                        for (int i = 0; i < pendingUnits.size(); i++) {
                            MapUnit unit;
                            if ((unit = (MapUnit) pendingUnits.get(i)).isCity()) {
                                unit.refreshCity(false);
                            }
                        }
                        updateBorders(true, true);
                        updateCityIcons();
                        int unusedCounter = 1;
                        for (int i = 0; i < playerStates.length; i++) {
                            updatePlayer(i, true);
                        }
                        hintY = 10;
                        hintX = 0;
                        inputDelay = 0;
                        tooltipVisible = false;
                    } else {
                        if (!returningFromMenu && state == 8) {
                            restoreView();
                        }
                        buildCityList();
                        for (int i = 0; i < pendingUnits.size(); i++) {
                            MapUnit unit;
                            if ((unit = (MapUnit) pendingUnits.get(i)).category == 1) {
                                if (unit.isActive()) {
                                    focusedUnit = unit;
                                    focusAnim.setSprite(iconSprites[17]);
                                    focusAnim.setAnimation(24, -1);
                                    if (gameMode != 1) {
                                        setFlag(35, true);
                                    }
                                }
                                if (unit.needsFocus) {
                                    deselectUnit();
                                    select(unit);
                                    focusSelected();
                                    unit.needsFocus = false;
                                }
                                unit.resetAnimation();
                            } else if (unit.isCity()) {
                                unit.switchState(unit.getIdleState());
                                if (unit.needsFocus) {
                                    unit.needsFocus = false;
                                    clearHighlights();
                                    deselectUnit();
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
                        for (int i = 0; i < channelTracks.length; i++) {
                            if (channelTracks[i] > 0) {
                                startEffect(i, channelTracks[i]);
                            }
                        }
                        if (warPending) {
                            putSlot(9, (Object) null);
                        }
                        if (peacePending) {
                            putSlot(11, (Object) null);
                        }
                        Engine.setItemVisible(62, 1, false);
                        Engine.setItemVisible(62, 2, false);
                        restoreWindows();
                        musicOn = musicPreference;
                        if (hasOpenWindow() && getWindowState(windowStack[0]) != 4) {
                            windowBlocked = true;
                        }
                        if (lowMemory) {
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
                            panelState = lowMemory ? 6 : 3;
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
                    if (!loadingSave && !returningFromMenu && !soundEnabled) {
                        startMusic(3);
                        MathUtil.anyKeyPressed = false;
                        hidden = true;
                    }
                    loadingSave = false;
                    returningFromMenu = false;
                    soundEnabled = false;
                    refreshHud();
                    if (options[118] == 1) {
                        showStartHint(0, 0);
                    }
                    musicEnabled = true;
                    if (scenarioId == 42 && menuItemCount == 4) {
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
                    if (activeUnit != null && !activeUnit.isCity() && !activeUnit.isInactive() && !isBusy(9)) {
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
                activeUnit = null;
                musicEnabled = false;
                releaseResources();
                if (!soundEnabled) {
                    releaseMapResources();
                }
                break;
            case 2:
                {
                    if (hidden && (MathUtil.anyKeyPressed || MathUtil.isPointerPressed())) {
                        hidden = false;
                        MathUtil.anyKeyPressed = false;
                    }
                    if (isPausePressed()) {
                        closePopups();
                        playEffect(31, 1);
                        queueScreen(14, false, true);
                    } else {
                        if (actionSelected) {
                            if (activeWindow == 41 && activeItem == 0) {
                                if (lowMemory) {
                                    Engine.setItemValue(41, 0, 3);
                                    hideWindow(62);
                                    focusWindow(39);
                                    Panel.clearLayer(0);
                                    mapDirty = true;
                                } else {
                                    Engine.setItemValue(41, 0, 6);
                                    Engine.selectItem(62, 6);
                                    Engine.setItemText(39, 62, MathUtil.getText(1803));
                                    if (!Engine.touchMode) {
                                        restoreWindow(62);
                                    }
                                    closeMenus();
                                    showWindow(39);
                                    setInputMode(4);
                                }
                                playEffect(58, 1);
                                lowMemory = !lowMemory;
                            } else if (activeWindow == 39) {
                                closePopups();
                                switch (activeItem) {
                                    case 2:
                                        {
                                            int unitCount;
                                            if ((unitCount = countUnits()) != 0) {
                                                queueScreen(22, false, true);
                                                break;
                                            }
                                            showAlert(MathUtil.getText(1782), 8, false, true, 0);
                                            break;
                                        }
                                    case 3:
                                        queueScreen(26, false, true);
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
                                        queueScreen(20, false, true);
                                        break;
                                    default:
                                        break;
                                }
                                playEffect(31, 1);
                            }
                            justShown = true;
                        }
                        if (lowMemory) {
                            Engine.setItemVisible(62, 6, false);
                        } else if (zoomLevel > 0) {
                            bounceZoom(false);
                        }
                    }
                    if ((research >= 3 && selectedIndex < 3 && gameMode != 1 ? 1 : 0) != 0) {
                        deselectUnit();
                        setLevelData(8, priceTable, true);
                        musicEnabled = false;
                        soundEnabled = true;
                    }
                    if (playerUnits.size > 0) {
                        playerUnits.clear();
                    }
                    if (enemyUnits.size > 0) {
                        enemyUnits.clear();
                    }
                    if (playerCities.size > 0) {
                        playerCities.clear();
                    }
                    if (enemyCities.size > 0) {
                        enemyCities.clear();
                    }
                    if (!musicEnabled) {
                        return;
                    }
                    updateCamera();
                    if (!hasOpenWindow() && !lowMemory) {
                        scrollToCursor();
                    }
                    Panel.setOrigin(0, screenWidth, screenHeight);
                    Panel.updateLayer(0);
                    int effectDelta = frameCount;
                    for (int i = 0; i < channelTracks.length; i++) {
                        if (channelTracks[i] != 0) {
                            channelSounds[i].update(effectDelta);
                            if (channelSounds[i].isFinished()) {
                                endEffect(i);
                            }
                        }
                    }
                    int textDelta = frameCount;
                    if (floatTexts != null) {
                        for (int i = 0; i < 20; i++) {
                            if (floatTexts[i] != null) {
                                if (floatTextDelay[i] > 0) {
                                    floatTextDelay[i] -= textDelta;
                                } else {
                                    floatTextY[i] -= 2;
                                    if (MathUtil.abs(floatTextY[i] - floatTextStartY[i]) > 50) {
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
                    if ((!isWindowShown(29) && !isWindowShown(19) && !isWindowShown(59) && !isWindowShown(60) && (activeUnit == null || activeUnit.isInactive()) ? 1 : 0) != 0) {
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
                    if (scrollLimit != scrollY && hintShown) {
                        setHintVisible(true);
                    }
                    if (!hasOpenWindow() && !lowMemory) {
                        if (centerRequested && isCursorOnSelection()) {
                            if (activeUnit != null && activeUnit.category == 0 && activeUnit.getStat(0) == scrollY && !activeUnit.hasMoved()) {
                                closePopups();
                                queueScreen(18, false, true);
                            }
                            centerRequested = false;
                        }
                        int hovered;
                        findHover: {
                            if (scrollLimit == scrollY && !contextMenuOpen) {
                                for (int i = 0; i < pendingUnits.size(); i++) {
                                    MapUnit unit;
                                    if ((unit = (MapUnit) pendingUnits.get(i)).category == 0 && isFriendly(unit) && unit.flashing) {
                                        int screenX = unit.screenX - screenWidth;
                                        int screenY = unit.screenY - screenHeight;
                                        buildTileFrame(20, 7, softKeyIcons, screenX, screenY);
                                        if (!tooltipVisible || unit == hoveredUnit) {
                                            if (hitTest(softKeyIcons)) {
                                                if (5 == MathUtil.getKey()) {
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
                                deselectUnit();
                                select(hoveredUnit);
                            }
                        } else if (!isDialogOpen(59)) {
                            if (!isDialogOpen(27) && !isDialogOpen(26) && !isDialogOpen(28)) {
                                dragging = false;
                            }
                            if (!dragging && !contextMenuOpen) {
                                if (skipClick) {
                                    skipClick = false;
                                } else if (scrollLimit == scrollY) {
                                    if (inputEnabled && inputDelay <= 0) {
                                        for (int i = 0; i < pendingUnits.size(); i++) {
                                            MapUnit unit;
                                            (unit = (MapUnit) pendingUnits.get(i)).getScreenRect(softKeyIcons, unit.screenX - screenWidth, unit.screenY - screenHeight);
                                            if (hitTest(softKeyIcons) && MathUtil.getKey() == 5) {
                                                int unitX = unit.posX;
                                                int unitY;
                                                targetY = unitY = unit.posY;
                                                targetX = unitX;
                                                if (isFriendly(unit)) {
                                                    int count = collectUnits(unitX, unitY, tempList);
                                                    if (activeUnit != null) {
                                                        int sameTile;
                                                        if ((sameTile = unitX == activeUnit.posX && unitY == activeUnit.posY && !activeUnit.isInactive() ? 1 : 0)
                                                                != 0 && (getWindowState(29) == 4 || getWindowState(29) == 0)) {
                                                            deselectUnit();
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
                                                                    addMenuOption(other.getStat(4), 2);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    for (int k = 0; k < count; k++) {
                                                        MapUnit other;
                                                        if (isFriendly(other = (MapUnit) tempList.get(k)) && (landUnits && other.isLandUnit()
                                                                && !other.isCity() || navalUnits && other.isNaval())) {
                                                            addMenuOption(other.getStat(4), 2);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (unit.isCity() && activeUnit == null && tileAt(unit.posX, unit.posY).hasCity()) {
                                                    if (cityMenuEnabled) {
                                                        addMenuOption(11, 1);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (activeUnit != null && inputDelay == 0) {
                                        boolean firePressed = MathUtil.isKeyDown(5);
                                        switch (activeUnit.category) {
                                            case 0:
                                                if (firePressed && !isBusy(1)) {
                                                    cursorToCell(pointerX, pointerY, softKeyLabels);
                                                    int cellX = softKeyLabels[0];
                                                    int cellY = softKeyLabels[1];
                                                    if (!isEnemyAt(cellX, cellY, true) && !isEnemyAt(cellX, cellY, false)
                                                            || distance(activeUnit.posX, activeUnit.posY, cellX, cellY) > activeUnit.getStat(10) || activeUnit.movePoints <= 0) {
                                                        break;
                                                    }
                                                    targetX = cellX;
                                                    targetY = cellY;
                                                    addMenuOption(9, 1);
                                                }
                                                break;
                                            case 1:
                                                if (firePressed && !isBusy(1) && !activeUnit.isBusyUnit() && canCommand) {
                                                    cursorToCell(pointerX, pointerY, softKeyLabels);
                                                    int cellX = softKeyLabels[0];
                                                    int cellY = softKeyLabels[1];
                                                    Tile tile = tileAt(cellX, cellY);
                                                    if (activeUnit.isInactive()) {
                                                        if (canUnload(tile)) {
                                                            addMenuOption(activeUnit.isCarrier() ? 12 : 10, 1);
                                                            targetX = cellX;
                                                            targetY = cellY;
                                                        }
                                                        break;
                                                    }
                                                    if (activeUnit.posX == cellX && activeUnit.posY == cellY) {
                                                        break;
                                                    }
                                                    int count = tile.collectUnits(tempList);
                                                    for (int k = 0; k < count; k++) {
                                                        MapUnit other;
                                                        if (isFriendly(other = (MapUnit) tempList.get(k)) && count == 1 && (activeUnit.isLandUnit()
                                                                && other.isLandUnit() && !other.isCity() || activeUnit.isNaval() && other.isNaval())) {
                                                            deselectUnit();
                                                            select(other);
                                                            focusSelected();
                                                            break;
                                                        }
                                                    }
                                                    if (!isBusy(1)) {
                                                        int destY = cellY;
                                                        int destX = cellX;
                                                        if (gameMode == 1 && !unitTypeAllowed[activeUnit.getStat(4)]) {
                                                            break;
                                                        }
                                                        Tile destination;
                                                        int owner = (destination = tileAt(destX, destY)).getOwner();
                                                        boolean reachable = false;
                                                        int attackFlag = activeUnit.isLandUnit() ? 16 : 8;
                                                        if (owner != -1 && owner != scrollY && !isAllied(scrollY, owner)) {
                                                            if (destination.hasCity() && (reachable = findPath(path, activeUnit.posX, activeUnit.posY, destX, destY, scrollY,
                                                                    0, true, 7, false)) && !activeUnit.canFollow(path)) {
                                                                reachable = findPath(path, activeUnit.posX, activeUnit.posY, destX, destY, scrollY, 0, true,
                                                                        7 | attackFlag, false);
                                                            }
                                                        } else if ((reachable = findPath(path, activeUnit.posX, activeUnit.posY, destX, destY, scrollY, 0, true,
                                                                71, false)) && !activeUnit.canFollow(path)) {
                                                            reachable = findPath(path, activeUnit.posX, activeUnit.posY, destX, destY, scrollY, 0, true, 0x47 | attackFlag,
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
                                                                if (!other.isCity() && (other.isLandUnit() && activeUnit.isLandUnit()
                                                                        || other.isNaval() && activeUnit.isNaval())) {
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
                                                                if (other.getStat(8) <= 0) {
                                                                    defeated = 1;
                                                                }
                                                            }
                                                        }
                                                        if (reachable) {
                                                            if (landEnemy == 0 && navalEnemy == 0) {
                                                                addMenuOption(0, 1);
                                                            } else if (!hasUnitsAt(activeUnit.posX, activeUnit.posY, true)
                                                                    && !hasUnitsAt(activeUnit.posX, activeUnit.posY, false) && activeUnit.canAttackAlong(path)
                                                                    && activeUnit.isLandUnit() && !activeUnit.hasAttacked && defeated == 0) {
                                                                if (navalEnemy != 0 && landEnemy == 0) {
                                                                    addMenuOption(8, 1);
                                                                }
                                                                if (!activeUnit.isArtillery() && !activeUnit.isBomber() && landEnemy != 0) {
                                                                    addMenuOption(9, 1);
                                                                }
                                                            }
                                                        }
                                                        if (destination.hasCity() && defeated == 0 && (activeUnit.isArtillery() || activeUnit.isBomber())
                                                                && activeUnit.movePoints > 0 && landEnemy != 0 && !hasUnitsAt(activeUnit.posX, activeUnit.posY, true)
                                                                && unitDistance(activeUnit, enemy) <= activeUnit.getStat(10) && !activeUnit.hasAttacked && landEnemy != 0) {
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
                                    if (MathUtil.getKey() == 5) {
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
                                            textBuffer.append(MathUtil.getText(nameId));
                                        } else {
                                            popupWindow = optionCount + 26 - 1;
                                            textBuffer.setLength(0);
                                            for (int k = 0; k < optionCount; k++) {
                                                Engine.setItemValue(popupWindow, optionCount + k + 1, getMenuOption(1, k));
                                                textBuffer.append(MathUtil.getText(1485 + getMenuOption(1, optionCount - 1 - k)));
                                                if (k < optionCount - 1) {
                                                    textBuffer.append("/");
                                                }
                                            }
                                        }
                                        sortMenu(1);
                                        cellToScreen(targetX, targetY, softKeyLabels);
                                        Engine.setWindowPosition(popupWindow, softKeyLabels[0], softKeyLabels[1]);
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
                                                    label = MathUtil.getText(1491).toUpperCase();
                                                } else {
                                                    label = MathUtil.getText(getNameId(1, option, true)).toUpperCase();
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
                        if (menuEnabled && (isDialogOpen(18) && !isDialogOpen(59) && !isDialogOpen(60) && MathUtil.getKey() == 19 || pendingWindow == 18 && MathUtil.getKey() == 5)) {
                            canCommand = true;
                            if (pendingWindow != 18 || MathUtil.getKey() != 5) {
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
                                    deselectUnit();
                                    select(unit);
                                    centerOn(unit, false);
                                }
                                playEffect(31, 1);
                            } else if (Engine.selectedAction == 6) {
                                openCityList();
                                playEffect(31, 1);
                            } else if (Engine.selectedAction == 2) {
                                closePopups();
                                queueScreen(20, false, true);
                                playEffect(31, 1);
                            } else if (Engine.selectedAction == 10) {
                                closePopups();
                                queueScreen(23, false, true);
                                playEffect(31, 1);
                            } else if (Engine.selectedAction == 8) {
                                finishTurn();
                                advanceTurn();
                                deselectUnit();
                                beginTurn();
                                playEffect(31, 1);
                            }
                        }
                        int projectileDelta = frameCount;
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
                                            int offset = MathUtil.abs(projectileData[base + 5] - projectileData[base + 6] / 2);
                                            int half;
                                            int fromMiddle = MathUtil.abs((half = projectileData[base + 6] / 2) - offset);
                                            int halfSquared = half * half;
                                            int progress = half - fromMiddle;
                                            int deltaX;
                                            int deltaY;
                                            int arcHeight = MathUtil.sqrt((deltaX = projectileData[base] - projectileData[base + 2]) * deltaX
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
                                                        queueAnimation(iconSprites[17], 0, 26, 0, 0, 1);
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
                        updateAnimations(frameCount);
                        if (activeWindow == popupWindow && popupWindow != -1 && MathUtil.getKey() == 5 && contextMenuOpen && pendingWindow != -1) {
                            pendingWindow = -1;
                            if (popupWindow == 25) {
                                clearHighlights();
                                if (path.size() != 0) {
                                    Tile tile;
                                    if ((tile = (Tile) path.get(path.size() - 1)).getOwner() != -1 && tile.getOwner() != scrollY && !isAllied(scrollY, tile.getOwner())) {
                                        scrollStep = tile.getOwner();
                                        attackingUnit = null;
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
                                if (activeUnit != null || action == 11) {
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
                        idleOrderInterface2();
                        updateOverlays();
                        if (textWrap) {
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
                        if (paused) {
                            paused = false;
                            openDialog(21, 4);
                            playEffect(55, 1);
                            return;
                        }
                        if (isBusy(35)) {
                            queueScreen(32, false, true);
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
                if (!lowMemory) {
                    drawMap(MathUtil.graphics);
                }
                if (lowMemory) {
                    if (!Engine.windowsReady) {
                        Engine.drawWindow(MathUtil.graphics, 39, 0, 0);
                    } else if (justShown) {
                        beginClip();
                        Engine.drawWindow(MathUtil.graphics, 39, 0, 0);
                        Engine.drawWindow(MathUtil.graphics, 61, 0, 0);
                        Engine.drawWindow(MathUtil.graphics, 40, 0, 0);
                        endClip();
                        justShown = false;
                    }
                    if (Engine.windowsReady && !justShown) {
                        drawOverlay();
                        if (isCursorVisible() && !hasOpenWindow()) {
                            Engine.selectItem(39, 60);
                            if (Engine.cursorFrame >= 0) {
                                int frame = unitSprites[Engine.cursorSprite].getFrame(Engine.cursorFrame, 0);
                                unitSprites[Engine.cursorSprite].draw(MathUtil.graphics, frame, Engine.cursorX, Engine.cursorY, 0);
                                return;
                            }
                            break;
                        }
                        if (hasOpenWindow()) {
                            Engine.drawWindow(MathUtil.graphics, windowStack[0], 0, 0);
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
