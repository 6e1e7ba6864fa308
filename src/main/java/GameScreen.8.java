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
    private static byte[] channelPriorities;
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
    private static int unitTypeCount;

    // 0 enters the game screen, 1 leaves it, 2 updates one frame, 3 paints it.
    private static void updateMapScreen(int phase) {
        switch (phase) {
            case 0:
                repaintMode = 0;
                if (!musicEnabled) {
                    if (musicPlaying && !musicLooping) {
                        deleteRecord(getDataFileName(musicIndex));
                        exploreXs[0] = clearBit(exploreXs[0], musicIndex);
                        saveOptions();
                        hidden = true;
                    }
                    chainPending = false;
                    chartSelection = -1;
                    buildSelection = musicIndex == 1 ? 10 : 13;
                    if (!soundEnabled) {
                        if (!musicPlaying) {
                            currentYear = eraMovement[research];
                            difficulty = menuItemCount == 4 ? 4 : (int) eraLevels[research];
                            turnNumber = eraBonuses[research];
                            playerCount = eraCosts[research];
                            turnLog = eraUnits[research];
                            if (musicIndex == 1) {
                                int scenarioIndex = menuItemCount - 4;
                                luxuryRate = milestoneYears[scenarioIndex];
                            } else {
                                luxuryRate = eraStartYears[research];
                            }
                            cursorTile[0] = 0;
                            cursorTile[1] = 0;
                        }
                        scrollStep = -1;
                        int terrain = getTile(0, 0).terrain;
                        listOffset = iconSprites[terrain].getWidth(0);
                        listSize = iconSprites[terrain].getHeight(0) * 3 / 4;
                        tileSize = mapPixelWidth * listOffset;
                        scrollX = mapPixelHeight * listSize;
                        if (!musicPlaying || musicIndex != 1) {
                            for (int side = 0; side < 2; side++) {
                                for (int k = 0; k < 24; k++) {
                                    unitAvailable[side][k] = false;
                                }
                                for (int k = 0; k < 26; k++) {
                                    buildingAvailable[side][k] = false;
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
                    lastUnit = null;
                    selectedIndex = research;
                    leaderNames = new String[20];
                    leaderColors = new short[20];
                    leaderTraits = new short[20];
                    leaderScores = new short[20];
                    leaderCities = new short[20];
                    leaderPower = new short[20];
                    leaderMet = new boolean[20];
                    leaderMoods = new byte[20];
                    leaderGovernments = new byte[20];
                    leaderGold = new short[20];
                    leaderIndex = 0;
                    messagesPending = false;
                    resourceOffsets[0] = new int[6];
                    resourceOffsets[1] = new int[3];
                    resourceOffsets[2] = new int[3];
                    for (int i = 0; i < 3; i++) {
                        for (int k = 0; k < resourceOffsets[i].length; k++) {
                            resourceOffsets[i][k] = -1;
                        }
                    }
                    musicTracks = new Panel[10];
                    musicLengths = new int[130];
                    portraitImages = new Image[10];
                    soundEffects[2] = new Panel();
                    soundEffects[2].setSprite(unitSprites[15]);
                    soundEffects[2].setAnimation(0, -1);
                    soundEffects[3] = new Panel();
                    soundEffects[3].setSprite(unitSprites[15]);
                    soundEffects[3].setAnimation(1, -1);
                    soundEffects[4] = new Panel();
                    soundEffects[4].setSprite(unitSprites[15]);
                    soundEffects[4].setAnimation(2, -1);
                    initSlots();
                    initSlots();
                    if (!playerSlotsReady || aiAttitudes == null) {
                        aiAttitudes = new byte[2];
                        aiAggression = new byte[2];
                        playerSlotsReady = true;
                    }
                    for (int i = 0; i < 2; i++) {
                        aiAttitudes[i] = -1;
                    }
                    holdState(22);
                    holdState(61);
                    setWindowVisible(41, !musicPlaying);
                    setWindowVisible(18, !musicPlaying);
                    holdState(62);
                    holdState(30);
                    setupHud();
                    if (musicIndex == 1) {
                        yearSteps = yearStepsSlow;
                    } else if (terrainSize == 0) {
                        yearSteps = yearStepsFast;
                    } else if (terrainSize == 1) {
                        yearSteps = yearStepsNormal;
                    } else if (terrainSize == 2) {
                        yearSteps = yearStepsSlow;
                    }
                    Engine.setItemEnabled(41, 0, true);
                    if (!musicPlaying) {
                        unitTypeCount = -1;
                        eventTexts = new String[10];
                        unitAttack = new byte[10];
                        unitDefense = new byte[10];
                        unitMoves = new byte[10];
                        unitCosts = new short[10];
                        unitTypes = new byte[10];
                        tutorialStep = -1;
                        boolean initialVisited = musicIndex != 1;
                        for (int i = 0; i < tutorialShown.length; i++) {
                            tutorialShown[i] = initialVisited;
                        }
                        for (int i = 0; i < 55; i++) {
                            advisorFlags[0][i] = 0;
                            advisorFlags[1][i] = 0;
                        }
                        setItemState(0, true, false);
                        setItemState(0, false, false);
                        for (int i = 0; i < 55; i++) {
                            if (getItemLevel(i) < research) {
                                setItemState(i, true, false);
                                setItemState(i, false, false);
                            }
                        }
                        if (research == 3) {
                            setItemState(24, true, false);
                            setItemState(24, false, false);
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
                            nearbyUnits.clear();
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
                                        nearbyUnits.add(unit);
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
                            while (nearbyUnits.size() > 0) {
                                MapUnit unit = (MapUnit) nearbyUnits.get(0);
                                nearbyUnits.removeAt(0);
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
                            riverFrame = 9;
                            waveFrame = 4;
                            resourceError = false;
                            resourceBusy = false;
                            pendingTarget = -1;
                            treatyPending = true;
                            warMode = false;
                            combatRound = 1;
                            tradeCount = 0;
                            diplomacyStates = new byte[15][4];
                            productionFlags = new byte[8];
                            buildingCosts = new short[21];
                            buildingRequirements = new byte[21][3];
                            buildingFlags = new byte[7];
                            selectedCity = -1;
                            for (int i = 0; i < buildingCosts.length; i++) {
                                buildingCosts[i] = 0;
                            }
                            initPlayerSlot(4, 0);
                            initPlayerSlot(4, 1);
                            for (int i = 0; i < buildingFlags.length; i++) {
                                buildingFlags[i] = (byte) MathUtil.random(0, 4);
                            }
                            if (terrainLayerCount == 0) {
                                buildingFlags[1] = 0;
                            }
                            setTaxRates(0, 0);
                            alertCount = 0;
                            victoryFlags = new byte[10];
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
                            drawRivers = true;
                            musicOn = false;
                            selectedWonder = -1;
                            for (int i = 0; i < wondersBuilt.length; i++) {
                                wondersBuilt[i] = true;
                            }
                            showHints = true;
                            reportTable = new short[2][20];
                        }
                        buildCityList();
                        updateFog(true, false);
                        updateBorders(false, false);
                        refreshHud();
                        if (!soundEnabled) {
                            int type = menuItemCount;
                            showYear = true;
                            eventStep = 0;
                            warDeclared = true;
                            coastDrawn = musicIndex != 1;
                            cityMenuEnabled = true;
                            tradeEnabled = true;
                            tickCount = 10;
                            setAiEnabled(true);
                            availabilityReset = true;
                            advisorEnabled = true;
                            taxEnabled = true;
                            maxSpeed = 6;
                            if (musicIndex == 1) {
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
                                    warDeclared = false;
                                    tutorialStep = -2;
                                    availabilityReset = false;
                                    for (int i = 0; i < pendingUnits.size(); i++) {
                                        MapUnit unit;
                                        (unit = (MapUnit) pendingUnits.get(i)).movePoints = unit.getStat(32);
                                    }
                                    break;
                                case 5:
                                    setAiEnabled(false);
                                    warDeclared = false;
                                    availabilityReset = false;
                                    break;
                                case 6:
                                    tradeEnabled = false;
                                    availabilityReset = false;
                                    break;
                                case 7:
                                    riverFrame = 11;
                                    availabilityReset = false;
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
                                    waveFrame = 14;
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
                                    lastUnit = unit;
                                    clickSound.setSprite(iconSprites[17]);
                                    clickSound.setAnimation(24, -1);
                                    if (musicIndex != 1) {
                                        addEntry(35, true);
                                    }
                                }
                                if (unit.needsFocus) {
                                    deselectUnit();
                                    handleTurn(unit);
                                    startRound();
                                    unit.needsFocus = false;
                                }
                                unit.resetAnimation();
                            } else if (unit.isCity()) {
                                unit.switchState(unit.getIdleState());
                                if (unit.needsFocus) {
                                    unit.needsFocus = false;
                                    clearHighlight();
                                    deselectUnit();
                                }
                            }
                        }
                        for (int i = 0; i < unitStack.size(); i++) {
                            MapUnit unit;
                            (unit = (MapUnit) unitStack.get(i)).setMoving(false);
                        }
                        for (int i = 0; i < unitPath.size(); i++) {
                            MapUnit unit;
                            (unit = (MapUnit) unitPath.get(i)).setMoving(false);
                        }
                        for (int i = 0; i < channelPriorities.length; i++) {
                            if (channelPriorities[i] > 0) {
                                initEffect(i, channelPriorities[i]);
                            }
                        }
                        if (sentry) {
                            putSlot(9, (Object) null);
                        }
                        if (fortified) {
                            putSlot(11, (Object) null);
                        }
                        Engine.setItemVisible(62, 1, false);
                        Engine.setItemVisible(62, 2, false);
                        restoreStates();
                        musicOn = musicPreference;
                        if (hasMessages() && getLowBits(unitAttack[0]) != 4) {
                            windowBlocked = true;
                        }
                        if (lowMemory) {
                            closeMenus();
                            bringToFront(39);
                            holdState(39);
                            layoutWindows();
                        }
                        setWindowScroll(39, 0);
                    }
                    updateTitle();
                    if (!musicPlaying) {
                        int panelState = 5;
                        if (isStateActive(41)) {
                            panelState = lowMemory ? 6 : 3;
                        }
                        Engine.setItemValue(41, 0, panelState);
                    }
                    if (musicIndex == 1 && exploreXs[1] == 0) {
                        exploreXs[1] = 1;
                        saveOptions();
                    }
                    updateMap();
                    updateHudValues();
                    playSound(24);
                    updateMenus();
                    if (!musicPlaying && !returningFromMenu && !soundEnabled) {
                        startMusic(3);
                        MathUtil.anyKeyPressed = false;
                        hidden = true;
                    }
                    musicPlaying = false;
                    returningFromMenu = false;
                    soundEnabled = false;
                    refreshHud();
                    if (exploreXs[118] == 1) {
                        showStartHint(0, 0);
                    }
                    musicEnabled = true;
                    if (titleTimer == 42 && menuItemCount == 4) {
                        showMessage(-1, 1206, true);
                    }
                    musicLooping = false;
                    setGameState(8);
                } else {
                    restoreView();
                    if (hasMessages()) {
                        holdState(unitAttack[0]);
                    }
                    if (reloadPending) {
                        hideWindow(37);
                    }
                    if (activeUnit != null && !activeUnit.isCity() && !activeUnit.isInactive() && !hasEntry(9)) {
                        startRound();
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
                        requestScreen(31, 1);
                        queueScreen(14, false, true);
                    } else {
                        if (pathByBoat) {
                            if (goToX == 41 && goToY == 0) {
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
                                    holdState(39);
                                    setInputMode(4);
                                }
                                requestScreen(58, 1);
                                lowMemory = !lowMemory;
                            } else if (goToX == 39) {
                                closePopups();
                                switch (goToY) {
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
                                requestScreen(31, 1);
                            }
                            justShown = true;
                        }
                        if (lowMemory) {
                            Engine.setItemVisible(62, 6, false);
                        } else if (zoomLevel > 0) {
                            bounceZoom(false);
                        }
                    }
                    if ((research >= 3 && selectedIndex < 3 && musicIndex != 1 ? 1 : 0) != 0) {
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
                    if (!hasMessages() && !lowMemory) {
                        scrollToCursor();
                    }
                    Panel.setOrigin(0, screenWidth, screenHeight);
                    Panel.updateLayer(0);
                    int effectDelta = frameCount;
                    for (int i = 0; i < channelPriorities.length; i++) {
                        if (channelPriorities[i] != 0) {
                            channelSounds[i].update(effectDelta);
                            if (channelSounds[i].isFinished()) {
                                removeEffect(i);
                            }
                        }
                    }
                    int textDelta = frameCount;
                    if (leaderNames != null) {
                        for (int i = 0; i < 20; i++) {
                            if (leaderNames[i] != null) {
                                if (leaderGold[i] > 0) {
                                    leaderGold[i] -= textDelta;
                                } else {
                                    leaderScores[i] -= 2;
                                    if (MathUtil.abs(leaderScores[i] - leaderCities[i]) > 50) {
                                        leaderPower[i] -= 8;
                                    }
                                    if (leaderPower[i] <= 0) {
                                        if (leaderMet[i]) {
                                            leaderScores[i] = leaderCities[i];
                                        } else {
                                            int removed = i;
                                            for (int k = i; k < 19; k++) {
                                                leaderNames[k] = leaderNames[k + 1];
                                                leaderColors[k] = leaderColors[k + 1];
                                                leaderTraits[k] = leaderTraits[k + 1];
                                                leaderScores[k] = leaderScores[k + 1];
                                                leaderCities[k] = leaderCities[k + 1];
                                                leaderPower[k] = leaderPower[k + 1];
                                                leaderMet[k] = leaderMet[k + 1];
                                                leaderMoods[k] = leaderMoods[k + 1];
                                                leaderGovernments[k] = leaderGovernments[k + 1];
                                                leaderGold[k] = leaderGold[k + 1];
                                            }
                                            if (--leaderIndex < 0) {
                                                leaderIndex = 19;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if ((!isEnabled(29) && !isEnabled(19) && !isEnabled(59) && !isEnabled(60) && (activeUnit == null || activeUnit.isInactive()) ? 1 : 0) != 0) {
                        hideWindow(30);
                        if (!hintShown && hintsEnabled) {
                            if (hintRequested) {
                                hideWindow(38);
                                hintShown = true;
                            } else {
                                int idleCount;
                                if ((idleCount = countIdleUnits()) > 0) {
                                    holdState(38);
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
                    if (!hasMessages()) {
                        hideWindow(62);
                    }
                    if (scrollLimit != scrollY && hintShown) {
                        setHintVisible(true);
                    }
                    if (!hasMessages() && !lowMemory) {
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
                                    if ((unit = (MapUnit) pendingUnits.get(i)).category == 0 && isPlayerUnit(unit) && unit.flashing) {
                                        int screenX = unit.screenX - screenWidth;
                                        int screenY = unit.screenY - screenHeight;
                                        buildTileFrame(20, 7, softKeyIcons, screenX, screenY);
                                        if (!tooltipVisible || unit == targetUnit) {
                                            if (hitTest(softKeyIcons)) {
                                                if (5 == MathUtil.getKey()) {
                                                    tooltipVisible = false;
                                                    hovered = 1;
                                                    break findHover;
                                                }
                                                targetUnit = unit;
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
                                clearHighlight();
                                deselectUnit();
                                handleTurn(targetUnit);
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
                                                if (isPlayerUnit(unit)) {
                                                    int count = collectUnits(unitX, unitY, nearbyUnits);
                                                    if (activeUnit != null) {
                                                        int sameTile;
                                                        if ((sameTile = unitX == activeUnit.posX && unitY == activeUnit.posY && !activeUnit.isInactive() ? 1 : 0)
                                                                != 0 && (getLowBits(29) == 4 || getLowBits(29) == 0)) {
                                                            deselectUnit();
                                                        }
                                                        break;
                                                    }
                                                    boolean landUnits = hasMultipleUnits(unitX, unitY, true);
                                                    boolean navalUnits = hasMultipleUnits(unitX, unitY, false);
                                                    if (count == 1) {
                                                        activateUnit(unitX, unitY, unit.isLandUnit(), unit.category);
                                                        break;
                                                    }
                                                    if (!landUnits && !navalUnits) {
                                                        for (int k = 0; k < count; k++) {
                                                            MapUnit other;
                                                            if (isPlayerUnit(other = (MapUnit) nearbyUnits.get(k))) {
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
                                                        if (isPlayerUnit(other = (MapUnit) nearbyUnits.get(k)) && (landUnits && other.isLandUnit()
                                                                && !other.isCity() || navalUnits && other.isNaval())) {
                                                            addMenuOption(other.getStat(4), 2);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (unit.isCity() && activeUnit == null && getTile(unit.posX, unit.posY).hasCity()) {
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
                                                if (firePressed && !hasEntry(1)) {
                                                    screenToTile(pointerX, pointerY, softKeyLabels);
                                                    int cellX = softKeyLabels[0];
                                                    int cellY = softKeyLabels[1];
                                                    if (!tileHasIdle(cellX, cellY, true) && !tileHasIdle(cellX, cellY, false)
                                                            || distance(activeUnit.posX, activeUnit.posY, cellX, cellY) > activeUnit.getStat(10) || activeUnit.movePoints <= 0) {
                                                        break;
                                                    }
                                                    targetX = cellX;
                                                    targetY = cellY;
                                                    addMenuOption(9, 1);
                                                }
                                                break;
                                            case 1:
                                                if (firePressed && !hasEntry(1) && !activeUnit.isBusyUnit() && canCommand) {
                                                    screenToTile(pointerX, pointerY, softKeyLabels);
                                                    int cellX = softKeyLabels[0];
                                                    int cellY = softKeyLabels[1];
                                                    Tile tile = getTile(cellX, cellY);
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
                                                    int count = tile.collectUnits(nearbyUnits);
                                                    for (int k = 0; k < count; k++) {
                                                        MapUnit other;
                                                        if (isPlayerUnit(other = (MapUnit) nearbyUnits.get(k)) && count == 1 && (activeUnit.isLandUnit()
                                                                && other.isLandUnit() && !other.isCity() || activeUnit.isNaval() && other.isNaval())) {
                                                            deselectUnit();
                                                            handleTurn(other);
                                                            startRound();
                                                            break;
                                                        }
                                                    }
                                                    if (!hasEntry(1)) {
                                                        int destY = cellY;
                                                        int destX = cellX;
                                                        if (musicIndex == 1 && !wondersBuilt[activeUnit.getStat(4)]) {
                                                            break;
                                                        }
                                                        Tile destination;
                                                        int owner = (destination = getTile(destX, destY)).getOwner();
                                                        boolean reachable = false;
                                                        int attackFlag = activeUnit.isLandUnit() ? 16 : 8;
                                                        if (owner != -1 && owner != scrollY && !isOpposing(scrollY, owner)) {
                                                            if (destination.hasCity() && (reachable = findPath(escortUnits, activeUnit.posX, activeUnit.posY, destX, destY, scrollY,
                                                                    0, true, 7, false)) && !activeUnit.canFollow(escortUnits)) {
                                                                reachable = findPath(escortUnits, activeUnit.posX, activeUnit.posY, destX, destY, scrollY, 0, true,
                                                                        7 | attackFlag, false);
                                                            }
                                                        } else if ((reachable = findPath(escortUnits, activeUnit.posX, activeUnit.posY, destX, destY, scrollY, 0, true,
                                                                71, false)) && !activeUnit.canFollow(escortUnits)) {
                                                            reachable = findPath(escortUnits, activeUnit.posX, activeUnit.posY, destX, destY, scrollY, 0, true, 0x47 | attackFlag,
                                                                    false);
                                                        }
                                                        MapUnit enemy = null;
                                                        int landEnemy = 0;
                                                        int navalEnemy = 0;
                                                        int defeated = 0;
                                                        int occupants = collectUnits(destX, destY, nearbyUnits);
                                                        for (int k = 0; k < occupants; k++) {
                                                            MapUnit other;
                                                            if (isPlayerUnit(other = (MapUnit) nearbyUnits.get(k))) {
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
                                                            } else if (!hasMultipleUnits(activeUnit.posX, activeUnit.posY, true)
                                                                    && !hasMultipleUnits(activeUnit.posX, activeUnit.posY, false) && activeUnit.canAttackAlong(escortUnits)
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
                                                                && activeUnit.movePoints > 0 && landEnemy != 0 && !hasMultipleUnits(activeUnit.posX, activeUnit.posY, true)
                                                                && unitDistance(activeUnit, enemy) <= activeUnit.getStat(10) && !activeUnit.hasAttacked && landEnemy != 0) {
                                                            addMenuOption(9, 1);
                                                            escortUnits.clear();
                                                            reachable = true;
                                                        }
                                                        targetX = destX;
                                                        targetY = destY;
                                                        if (reachable && getMenuCount(1) != 0) {
                                                            break;
                                                        }
                                                        clearHighlight();
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (MathUtil.getKey() == 5) {
                                        clearHighlight();
                                        cancelSelection();
                                    }
                                    if (getMenuCount(1) > 0) {
                                        clearHighlight();
                                        int optionCount;
                                        if ((optionCount = getMenuCount(1)) == 1 && getMenuOption(1, 0) == 0) {
                                            popupWindow = 25;
                                            Tile tile;
                                            int nameId = (tile = getTile(targetX, targetY)).nameId;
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
                                        tileToScreen(targetX, targetY, softKeyLabels);
                                        Engine.setWindowPosition(popupWindow, softKeyLabels[0], softKeyLabels[1]);
                                        holdState(popupWindow);
                                        Engine.setItemText(31, 1, textBuffer.toString());
                                        holdState(31);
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
                                        holdState(19);
                                    }
                                }
                            }
                        }
                        updateCursor();
                        if (drawRivers && (isDialogOpen(18) && !isDialogOpen(59) && !isDialogOpen(60) && MathUtil.getKey() == 19 || pendingWindow == 18 && MathUtil.getKey() == 5)) {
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
                            clearHighlight();
                            Engine.selectItem(18, 0);
                            if (Engine.selectedAction == 4) {
                                MapUnit unit;
                                if ((unit = findSelectableUnit()) != null) {
                                    deselectUnit();
                                    handleTurn(unit);
                                    centerOn(unit, false);
                                }
                                requestScreen(31, 1);
                            } else if (Engine.selectedAction == 6) {
                                openCityList();
                                requestScreen(31, 1);
                            } else if (Engine.selectedAction == 2) {
                                closePopups();
                                queueScreen(20, false, true);
                                requestScreen(31, 1);
                            } else if (Engine.selectedAction == 10) {
                                closePopups();
                                queueScreen(23, false, true);
                                requestScreen(31, 1);
                            } else if (Engine.selectedAction == 8) {
                                finishTurn();
                                advanceTurn();
                                deselectUnit();
                                beginTurn();
                                requestScreen(31, 1);
                            }
                        }
                        int projectileDelta = frameCount;
                        // Each projectile uses 13 ints: start x/y, end x/y, timing, state, position and animation data.
                        for (int i = 0; i < 10; i++) {
                            int base = i * 13;
                            if (musicTracks[i] != null) {
                                switch (musicLengths[base + 7]) {
                                    case 1:
                                        musicTracks[i].update(projectileDelta);
                                        if (musicTracks[i].isFinished()) {
                                            musicLengths[base + 7]++;
                                            musicTracks[i].setAnimation(musicLengths[base + 10] + 1, -1);
                                        }
                                        break;
                                    case 2:
                                        {
                                            musicTracks[i].update(projectileDelta);
                                            musicLengths[base + 8] = lerp(musicLengths[base], musicLengths[base + 2], musicLengths[base + 6] - musicLengths[base + 5],
                                                    musicLengths[base + 6], false);
                                            musicLengths[base + 9] = lerp(musicLengths[base + 1], musicLengths[base + 3], musicLengths[base + 6] - musicLengths[base + 5],
                                                    musicLengths[base + 6], false);
                                            int offset = MathUtil.abs(musicLengths[base + 5] - musicLengths[base + 6] / 2);
                                            int half;
                                            int fromMiddle = MathUtil.abs((half = musicLengths[base + 6] / 2) - offset);
                                            int halfSquared = half * half;
                                            int progress = half - fromMiddle;
                                            int deltaX;
                                            int deltaY;
                                            int arcHeight = MathUtil.sqrt((deltaX = musicLengths[base] - musicLengths[base + 2]) * deltaX
                                                    + (deltaY = musicLengths[base + 1] - musicLengths[base + 3]) * deltaY) / 16;
                                            musicLengths[base + 9] -= arcHeight * (halfSquared - progress * progress) / halfSquared;
                                            musicLengths[base + 5] -= projectileDelta;
                                            if (musicLengths[base + 5] < 0) {
                                                musicLengths[base + 7]++;
                                                musicTracks[i].setAnimation(musicLengths[base + 10] + 2, 1);
                                                musicLengths[base + 8] = musicLengths[base + 2];
                                                musicLengths[base + 9] = musicLengths[base + 3];
                                                int impactSound;
                                                switch (impactSound = musicLengths[base + 12]) {
                                                    case 28:
                                                        requestScreen(28, 1);
                                                        break;
                                                    case 41:
                                                        queueAnimation(iconSprites[17], 0, 26, 0, 0, 1);
                                                        requestScreen(41, 1);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                    case 3:
                                        musicTracks[i].update(projectileDelta);
                                        if (musicTracks[i].isFinished()) {
                                            musicLengths[base + 7] = 0;
                                            portraitImages[i] = null;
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
                        if (goToX == popupWindow && popupWindow != -1 && MathUtil.getKey() == 5 && contextMenuOpen && pendingWindow != -1) {
                            pendingWindow = -1;
                            if (popupWindow == 25) {
                                clearHighlight();
                                if (escortUnits.size() != 0) {
                                    Tile tile;
                                    if ((tile = (Tile) escortUnits.get(escortUnits.size() - 1)).getOwner() != -1 && tile.getOwner() != scrollY && !isOpposing(scrollY, tile.getOwner())) {
                                        scrollStep = tile.getOwner();
                                        attackingUnit = null;
                                        closePopups();
                                        showMessageNoText(20, 4);
                                    } else {
                                        executeMove();
                                    }
                                }
                            } else {
                                Engine.readAction(goToX, goToY);
                                int action = Engine.selectedAction;
                                clearHighlight();
                                if (activeUnit != null || action == 11) {
                                    switch (action) {
                                        case 8:
                                            moveTo(targetX, targetY);
                                            break;
                                        case 9:
                                            chooseMoveTarget(targetX, targetY);
                                            contextMenuOpen = false;
                                            break;
                                        case 10:
                                            unloadAt(targetX, targetY);
                                            break;
                                        case 11:
                                            {
                                                Tile tile;
                                                openDiplomacy((tile = getTile(targetX, targetY)).getOwner());
                                                setDefaultAction(riverFrame, getActionLevel(riverFrame));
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
                        if (hasEntry(12)) {
                            updateCityIcons();
                        }
                        layoutWindows();
                        for (int i = 0; i < 3; i++) {
                            updatePlayerStats(i);
                        }
                        if (paused) {
                            paused = false;
                            showMessageNoText(21, 4);
                            requestScreen(55, 1);
                            return;
                        }
                        if (hasEntry(35)) {
                            queueScreen(32, false, true);
                            return;
                        }
                        break;
                    }
                    redraw(false);
                    if (hasMessages()) {
                        restoreWindow(18);
                    }
                    return;
                }
            case 3:
                if (!lowMemory) {
                    paintGame(MathUtil.graphics);
                }
                if (lowMemory) {
                    if (!Engine.windowsReady) {
                        Engine.drawWindow(MathUtil.graphics, 39, 0, 0);
                    } else if (justShown) {
                        saveClip();
                        Engine.drawWindow(MathUtil.graphics, 39, 0, 0);
                        Engine.drawWindow(MathUtil.graphics, 61, 0, 0);
                        Engine.drawWindow(MathUtil.graphics, 40, 0, 0);
                        restoreClip();
                        justShown = false;
                    }
                    if (Engine.windowsReady && !justShown) {
                        drawOverlay();
                        if (isCursorVisible() && !hasMessages()) {
                            Engine.selectItem(39, 60);
                            if (Engine.cursorFrame >= 0) {
                                int frame = unitSprites[Engine.cursorSprite].getFrame(Engine.cursorFrame, 0);
                                unitSprites[Engine.cursorSprite].draw(MathUtil.graphics, frame, Engine.cursorX, Engine.cursorY, 0);
                                return;
                            }
                            break;
                        }
                        if (hasMessages()) {
                            Engine.drawWindow(MathUtil.graphics, unitAttack[0], 0, 0);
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
