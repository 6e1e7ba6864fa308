import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static int tickDelta;
    private static int tickTotal;
    private static short mode = 0;
    public static int currentScreen = -1;
    private static int nextScreen = -1;
    public static int previousScreen = -1;
    private static boolean paused;
    private static boolean resumed;
    private static int moveCount;
    private static byte[] packWeights;
    private static int[] packSizes;
    private static int[] packLoaded;
    private static int[][] packFlags;
    private static int loadPackIndex;
    private static int loadTarget;
    private static boolean waitAfterLoad;
    private static boolean loadFinished;
    private static byte[] defaultPackWeights = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static Panel loadingPanel;
    private static int loadingAnimId;
    private static boolean showLoadingAnim;
    private static int loadAnimStartX;
    private static int loadAnimStartY;
    private static int loadAnimEndX;
    private static int loadAnimEndY;
    private static int loadPercent;
    private static boolean introRunning;
    private static boolean skipNextUpdate = false;
    private static int currentLevel;
    private static boolean unloadAll;
    private static Image splashImage;
    private static int offsetX;
    private static int offsetY;
    private static byte[][] tableData;
    private static int selectionX;
    private static int selectionY;
    private static int selectionWidth;
    private static int selectionHeight;
    private static int scrollStep;
    private static int scrollLimit;
    private static int[] directionIndex;
    private static Panel statusPanel;
    private static int backgroundFlags;
    private static int redrawFlags;
    private static int introStep;
    private static int actionCount = 0;
    private static boolean busy = false;
    private static int pendingCount;
    private static short[] frameTable;
    private static short[] levelThresholds = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] levelThresholds2 = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] stepTable = {100, 200, 300, 400, 500, 600, 700};
    private static short[] defenseTable = {0, 0, 100, 250, 450, 700, 999};
    private static boolean mapDirty;
    private static boolean mapReady;
    private static int cellScaleX = 0;
    private static int tileStride = 0;
    public static Tile[][] tileMap;
    private static short[][] tileData;
    private static ObjectList tileCache = new ObjectList();
    public static MapUnit selectedUnit = null;
    public static Sprite[] spriteFrames = new Sprite[34];
    public static Sprite[] sprites = new Sprite[35];
    public static Image[] images = new Image[35];
    public static Panel[] channels = new Panel[5];
    private static Sprite[] panels = new Sprite[2];
    private static boolean restoreView = false;
    private static boolean resumeGame = false;
    private static boolean debugMode = false;
    public static int[] cellCoords = new int[4];
    public static int cameraX;
    public static int cameraY;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int levelWidth;
    public static int goldValue;
    public static int playerId;
    private static int lastDialogId;
    private static Tile selectedTile;
    public static MapUnit targetUnit;
    public static MapUnit secondaryUnit;
    private static int turnCounter;
    public static int activeUnitCount;
    public static int gold;
    public static int era;
    public static int startEra;
    private static byte[] choiceSlots = new byte[27];
    private static int frameStep = 1;
    private static int pendingAction = 0;
    private static boolean soundOn;
    private static boolean vibrationOn = false;
    private static Tile hoverTile;
    private static boolean firstRun = true;
    private static int scoreUnits;
    private static int scoreCities;
    private static int scoreTech;
    private static int scoreGold;
    private static int scoreWars;
    private static int scoreWonders;
    private static int scoreTurns;
    private static int scoreBonus;
    private static byte[] pickedIds = new byte[3];
    private static int returnScreen;
    private static boolean confirmed;
    private static int demoFrame;
    private static MapUnit demoSprite;
    private static long demoStartTime;
    private static int menuSelection;
    private static int holdCount = 0;
    private static int savedCellScaleX;
    private static int savedTileStride;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int savedItemFrame;
    static Image[] overlayImages;
    private static int[] tintColors = {-1711279828, -1711341568, -1727941833};
    private static boolean drawEnabled = true;
    private static Image backgroundImage;
    private static boolean selectionMade;
    private static boolean attackReady;
    private static byte[] dirtyFlags;
    private static Panel[] activeEffects;
    private static boolean effectsDone;
    private static boolean attacked;
    private static int pendingRegion;
    private static boolean inputLocked;
    private static boolean refreshPending;
    private static boolean allyNearby;
    private static short[][] armyData;
    private static byte[] cityOwnerData;
    private static byte[] cityLevelData;
    private static short[] cityCosts;
    private static boolean cancelled;
    public static int cooldown;
    private static boolean animationOn;
    private static boolean autoPlay;
    private static boolean illuminated;
    private static byte[][] actionTable;
    private static byte[][] aiState;
    private static boolean autoEndTurn;
    private static boolean fogEnabled;
    private static int orderIndex;
    private static boolean autoFire;
    private static boolean confirmMoves;
    private static boolean showGrid;
    private static boolean actionDone;
    private static int dialogStyle;
    private static int mapCursorX;
    private static int mapCursorY;
    private static boolean blocked;
    private static int[] slotIndices;
    private static int[] slotValues;
    private static boolean menuSelected;
    private static boolean menuClosed;
    private static int activeMenuId;
    private static int selectedItem;
    private static byte[] saveData;
    private static int difficulty;
    private static boolean keepProgress;
    private static boolean forcedBattle;
    private static short[] messageOffsets;
    private static int maxEra;
    public static ObjectList unitList;
    public static ObjectList cityList;
    private static ObjectList effectList;
    private static int dialogType;
    private static int yesItem;
    private static int noItem;
    private static int textItem;
    private static int dialogScreen;
    private static int dialogLayout;
    private static String dialogText;
    private static int dialogValue;
    private static int dialogEntry;
    private static boolean dialogReset;
    private static int returnDialog;
    private static String returnText;
    private static int dialogReturnScreen;
    private static String savedDialogText;
    private static int savedDialogType;
    private static int savedDialogLayout;
    private static int savedDialogValue;
    private static int bestRate;

    // Runs one phase of a screen: 0 enters it, 1 leaves it, 2 updates it, 3 paints it.
    private static void updateState(int state, int phase) {
        if (phase == 2) {
            frameQueued = false;
            if (pendingRegion != -1) {
                if (!Core.isSuspended()) {
                    if (Core.canRepaint()) {
                        short[] regions = null;
                        int offset = pendingRegion << 2;
                        if (!Core.repaintArea(3, regions[offset], regions[offset + 1], regions[offset + 2], regions[offset + 3])) {
                            pendingRegion = -1;
                        }
                    }
                } else {
                    pendingRegion = -1;
                }
            }
            if (!effectsDone) {
                effectsDone = true;
                for (int i = 0; i < activeEffects.length; i++) {
                    if (activeEffects[i] != null) {
                        if (!activeEffects[i].isFinished()) {
                            effectsDone = false;
                            activeEffects[i].update(tickDelta);
                        } else {
                            activeEffects[i] = null;
                        }
                    }
                }
            }
        } else if (phase == 3) {
            if ((backgroundFlags & 0x10) != 0) {
                Core.setColor(0);
                Core.fillRect(0, 0, 240, 320);
            }
            if ((backgroundFlags & 8) != 0) {
                Core.drawImage(Core.graphics, backgroundImage, 0, 0, 20, false);
            }
            if ((backgroundFlags & 4) != 0) {
                Core.drawImage(Core.graphics, splashImage, 0, 0, 20, false);
            }
            if (currentScreen != 4) {
                paintOverlay(Core.graphics, false);
            }
        }

        switch (state) {
            case 1:
                switch (phase) {
                    case 0:
                        introStep = 0;
                        Core.tileSize = 33;
                        packFlags = new int[12][];
                        packFlags[0] = new int[0];
                        packFlags[packIndex("/1")] = new int[2];
                        packFlags[packIndex("/2")] = new int[4];
                        packFlags[packIndex("/3")] = new int[18];
                        packFlags[packIndex("/4")] = new int[34];
                        packFlags[packIndex("/5")] = new int[128];
                        packFlags[packIndex("/6")] = new int[35];
                        packFlags[packIndex("/7")] = new int[3];
                        packFlags[packIndex("/8")] = new int[2];
                        packFlags[packIndex("/9")] = new int[15];
                        packFlags[packIndex("/10")] = new int[0];
                        packFlags[packIndex("/11")] = new int[61];
                        Panel.setScreenSize(240, 320);
                        Panel.createLayer(0, 30, 30, 240, 320, 0);
                        Engine.setBackground(backgroundImage = Panel.getLayerImage(0));
                        Core.openPack("/7");
                        splashImage = loadImage(1, false);
                        Core.closePack();
                        showScreen(3);
                        for (int i = 0; i < slotIndices.length; i++) {
                            slotIndices[i] = -1;
                            slotValues[i] = -1;
                        }
                        loadResources();
                        Core.resetClock();
                        setTimer(0, 4000L, -1);
                        break;
                    case 2:
                        switch (introStep) {
                            case 0:
                                if (isTimerExpired(0)) {
                                    Core.openPack("/7");
                                    splashImage = loadImage(2, false);
                                    showScreen(3);
                                    splashImage = loadImage(0, false);
                                    markLoaded(packIndex("/7"), 0);
                                    Core.closePack();
                                    introStep++;
                                    setTimer(0, 4000L, -1);
                                }
                                break;
                            case 1:
                                initGame();
                                introStep++;
                                break;
                            case 2:
                                if (isTimerExpired(0)) {
                                    setLevelData(2, defaultPackWeights, false);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                switch (phase) {
                    case 0: {
                        showScreen(14);
                        int spritePack = packIndex("/4");
                        bindSprites(spritePack, spriteFrames, 32, channels, getLoadFlags(spritePack, 32));
                        break;
                    }
                    case 2:
                        if (previousScreen == 3) {
                            saveData[118] = 2;
                            showMessageKey(6, 0, 62);
                            break;
                        }
                        if (Core.getKey() == 5) {
                            goToScreen(4);
                        }
                        break;
                    case 3:
                        if (previousScreen == 12 && randomChance()) {
                            panels[0].drawString(Core.graphics, Core.getText(40), 120, 277, 17);
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 3:
                switch (phase) {
                    case 0: {
                        Engine.setItemVisible(41, 0, true);
                        Engine.setItemVisible(30, 2, false);
                        Engine.setItemVisible(30, 0, true);
                        Engine.setItemVisible(30, 1, false);
                        pendingAction = 0;
                        frameStep = 1;
                        actionDone = true;
                        scoreCities = 0;
                        scoreTech = 0;
                        scoreGold = 0;
                        scoreBonus = 0;
                        scoreUnits = 0;
                        scoreWars = 0;
                        scoreWonders = 0;
                        scoreTurns = 0;
                        mapCursorX = 75;
                        mapCursorY = 160;
                        if (activeEffects != null) {
                            for (int i = 0; i < activeEffects.length; i++) {
                                activeEffects[i] = null;
                            }
                        }
                        effectsDone = true;
                        if (introRunning = saveData != null && saveData[118] == 0 && isIntroRunning(0)) {
                            introRunning = Panel.getLayerState(0) == 31;
                        }
                        if (!introRunning) {
                            resetCommand();
                        }
                        switch (currentLevel) {
                            case 2:
                            case 3:
                                break;
                            case 4:
                                era = 0;
                                break;
                            case 5:
                                era = 0;
                                break;
                            case 6:
                                era = 0;
                                break;
                            case 7:
                                era = 1;
                                break;
                            case 8:
                                era = 2;
                                break;
                            case 9:
                                era = 2;
                                break;
                            case 10:
                                era = 3;
                                break;
                            case 11:
                                era = 3;
                                break;
                            case 12:
                                era = 4;
                                break;
                            case 13:
                                era = 4;
                                break;
                            case 14:
                                era = 4;
                                break;
                            case 15:
                                era = 5;
                                break;
                            case 16:
                                era = 5;
                                break;
                            case 17:
                                era = 5;
                                break;
                            default:
                                era = 0;
                                break;
                        }
                        startEra = era;
                        int textId = -1;
                        int textCount = 0;
                        switch (loadTarget) {
                            case 8:
                            case 10:
                                if (!forcedBattle) {
                                    if (resumeGame) {
                                        textId = 486;
                                        textCount = 1;
                                        break;
                                    }
                                    textCount = 15;
                                }
                                break;
                            default:
                                break;
                        }
                        int firstText = textCount > 1 ? Core.randomRange(456, 471) : textId;
                        Engine.setItemVisible(45, 8, firstText != -1);
                        Engine.setItemVisible(45, 7, firstText != -1);
                        Engine.setItemTextId(45, 7, firstText);
                        Engine.setItemTextId(45, 8, firstText + textCount);
                        if (restoreView) {
                            updateMapScreen(1);
                        }
                        loadFinished = false;
                        clearSelection();
                        packSizes = new int[12];
                        packLoaded = new int[12];
                        if (!skipNextUpdate) {
                            resetGameState();
                        }
                        loadPackIndex = -1;
                        if (!resumeGame) {
                            for (int i = 0; i < choiceSlots.length; i++) {
                                choiceSlots[i] = -1;
                            }
                            if (!keepProgress) {
                                turnCounter = 0;
                            }
                        }
                        Engine.setItemVisible(45, 14, true);
                        boolean fullLoad = loadTarget != 2;
                        if (!fullLoad) {
                            showScreen(14);
                        }
                        Engine.setItemVisible(45, 0, fullLoad);
                        Engine.setItemVisible(45, 3, fullLoad);
                        Engine.setItemVisible(45, 4, fullLoad);
                        Engine.setItemVisible(45, 1, fullLoad);
                        Engine.setItemVisible(45, 2, fullLoad);
                        updateProgress(0);
                        Engine.setItemText(45, 14, Core.getText(892));
                        setStateWith(45, 4);
                        break;
                    }
                    case 2:
                        if (skipNextUpdate) {
                            skipNextUpdate = false;
                            break;
                        }
                        if (introRunning) {
                            introRunning = isIntroRunning(0);
                            break;
                        }
                        if (showLoadingAnim) {
                            loadingPanel.update(tickDelta);
                        }
                        if (loadFinished) {
                            Engine.setItemTextId(45, 14, 40);
                            Engine.setItemVisible(45, 14, randomChance());
                            Engine.measureItem(45, 12);
                            Engine.setItemWidth(45, 11, Engine.itemWidth);
                            if (Core.getKey() == 5) {
                                goToScreen(loadTarget);
                            }
                            break;
                        }
                        Engine.setItemText(45, 14, Core.getText(892));
                        Engine.setItemVisible(45, 14, randomChance());
                        if (Engine.isLayoutReady(45)) {
                            long startTime = System.currentTimeMillis();
                            do {
                                if (loadPackIndex == -1) {
                                    prepareUnload();
                                    requireResource("/4", 26, 12, -1);
                                    requireResource("/4", 7, 12, -1);
                                    requireResource("/4", 9, 12, -1);
                                    requireResource("/2", 0, 12, -1);
                                    requireResource("/2", 1, 12, -1);
                                    requireResource("/3", 0, 0, 0);
                                    requireResource("/3", 1, 0, 0);
                                    requireResource("/4", 19, 12, -1);
                                    requireResource("/4", 18, 12, -1);
                                    requireResource("/4", 30, 12, -1);
                                    requireResource("/4", 8, 12, -1);
                                    requireResource("/4", 2, 32, -1);
                                    requireResource("/4", 4, 12, -1);
                                    requireResource("/4", 6, 12, -1);
                                    requireResource("/4", 31, 16, -1);
                                    requireResource("/4", 23, 12, -1);
                                    requireResource("/4", 11, 12, -1);
                                    requireResource("/6", 4, 280, -1);
                                    requireResource("/6", 16, 280, -1);
                                    requireResource("/6", 2, 280, -1);
                                    requireResource("/6", 6, 280, -1);
                                    requireResource("/6", 13, 280, -1);
                                    requireResource("/6", 3, 280, -1);
                                    requireResource("/6", 21, 12, -1);
                                    requireResource("/6", 18, 128, -1);
                                    requireResource("/6", 15, 128, -1);
                                    requireResource("/6", 31, 12, -1);
                                    requireResource("/6", 26, 136, -1);
                                    requireResource("/6", 28, 12, -1);
                                    requireResource("/6", 24, 12, -1);
                                    requireResource("/6", 19, 12, -1);
                                    requireResource("/6", 20, 12, -1);
                                    requireResource("/11", 0, 0, 0);
                                    requireResource("/11", 31, 0, 0);
                                    requireSound(45);
                                    requireSound(13);
                                    requireSound(15);
                                    requireResource("/8", 1, -1, -1);
                                    switch (loadTarget) {
                                        case 2:
                                            requireResource("/4", 32, 0, 0);
                                            requireResource("/4", 33, 136, -1);
                                            // falls through
                                        case 4:
                                        case 7:
                                        case 11:
                                            requireResource("/7", 0, 0, 0);
                                            requireSound(0);
                                            requireSound(6);
                                            requireResource("/4", 0, 4, 1);
                                            requireSound(23);
                                            requireSound(54);
                                            requireResource("/11", 1, 0, 0);
                                            requireResource("/11", 5, 0, 0);
                                            break;
                                        case 6:
                                            requireResource("/6", 25, 12, -1);
                                            requireSound(20);
                                            break;
                                        default:
                                            requireResource("/3", currentLevel, 0, 0);
                                            requireResource("/6", 29, 12, -1);
                                            requireResource("/6", 30, 16, -1);
                                            requireResource("/6", 33, 12, -1);
                                            requireResource("/4", 25, 12, -1);
                                            requireResource("/4", 10, 12, -1);
                                            requireResource("/4", 27, 12, -1);
                                            requireResource("/4", 28, 12, -1);
                                            requireResource("/4", 20, 128, -1);
                                            requireResource("/4", 14, 16, -1);
                                            requireResource("/4", 24, 12, -1);
                                            requireSound(10);
                                            requireSound(12);
                                            requireSound(61);
                                            requireSound(41);
                                            requireSound(29);
                                            requireSound(59);
                                            requireSound(60);
                                            requireSound(22);
                                            requireSound(18);
                                            requireSound(26);
                                            requireSound(1);
                                            requireResource("/4", 13, 16, -1);
                                            requireResource("/4", 15, 128, -1);
                                            requireResourceFlagged("/4", 16, 16, -1, true);
                                            requireResource("/6", 17, 12, -1);
                                            requireResource("/6", 32, 12, -1);
                                            for (int i = 0; i < 24; i++) {
                                                if (isAvailableInEra(i, era)) {
                                                    MapUnit template = createUnitTemplate(1, 4, i, false);
                                                    if (23 == i) {
                                                        requireResource("/6", template.spriteId, 12, -1);
                                                    } else {
                                                        requireResource("/6", template.spriteId, 128, -1);
                                                    }
                                                }
                                            }
                                            if (era < 3) {
                                                requireResource("/6", 25, 12, -1);
                                            } else {
                                                requireResource("/6", 27, 12, -1);
                                            }
                                            requireResource("/9", 0, -1, -1);
                                            requireResource("/11", 3, 0, 0);
                                            requireResource("/11", 10, 0, 0);
                                            requireResource("/11", 4, 0, 0);
                                            requireResource("/11", 29, 0, 0);
                                            requireResource("/11", 46, 0, 0);
                                            requireResource("/11", 32, 0, 0);
                                            requireResource("/11", 37, 0, 0);
                                            requireResource("/11", 54, 0, 0);
                                            requireResource("/11", 35, 0, 0);
                                            requireResource("/11", 30, 0, 0);
                                            requireResource("/11", 41, 0, 0);
                                            requireResource("/11", 28, 0, 0);
                                            requireResource("/11", 38, 0, 0);
                                            requireResource("/11", 34, 0, 0);
                                            requireResource("/11", 36, 0, 0);
                                            requireResource("/11", 33, 0, 0);
                                            requireResource("/11", 44, 0, 0);
                                            requireResource("/11", 43, 0, 0);
                                            requireResource("/11", 39, 0, 0);
                                            requireResource("/11", 42, 0, 0);
                                            requireResource("/11", 40, 0, 0);
                                            requireResource("/11", 58, 0, 0);
                                            requireResource("/11", 57, 0, 0);
                                            requireResource("/11", 60, 0, 0);
                                            requireResource("/11", 47, 0, 0);
                                            requireResource("/11", 50, 0, 0);
                                            requireResource("/11", 51, 0, 0);
                                            requireResource("/11", 52, 0, 0);
                                            requireResource("/11", 53, 0, 0);
                                            requireResource("/11", 48, 0, 0);
                                            requireResource("/11", 59, 0, 0);
                                            requireResource("/11", 56, 0, 0);
                                            requireResource("/11", 55, 0, 0);
                                            requireResource("/11", 45, 0, 0);
                                            for (int i = 0; i < 21; i++) {
                                                requireResource("/11", i + 6, 0, 0);
                                            }
                                            break;
                                    }
                                    if (showLoadingAnim) {
                                        requireResource("/6", loadingAnimId, 12, -1);
                                    }
                                    // Release whatever is no longer required
                                    for (int pack = 0; pack < packFlags.length; pack++) {
                                        String name;
                                        if ((name = packName(pack)).equals("/4")) {
                                            unloadSprites(packIndex("/4"), spriteFrames, channels);
                                        } else if (name.equals("/6")) {
                                            unloadSprites(packIndex("/6"), sprites, null);
                                        } else if (name.equals("/2")) {
                                            unloadSprites(packIndex("/2"), panels, null);
                                        } else {
                                            if (name.equals("/7")) {
                                                int imagePack = packIndex("/7");
                                                for (int i = 0; i < packFlags[imagePack].length; i++) {
                                                    int flags;
                                                    if (((flags = getLoadFlags(imagePack, i)) & 2) != 0 || unloadAll) {
                                                        setLoadFlags(imagePack, i, flags & ~4);
                                                        splashImage = null;
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            if (name.equals("/3")) {
                                                int levelPack = packIndex("/3");
                                                for (int i = 0; i < packFlags[levelPack].length; i++) {
                                                    int flags;
                                                    if (((flags = getLoadFlags(levelPack, i)) & 2) != 0 || unloadAll) {
                                                        setLoadFlags(levelPack, i, (flags & ~4) & ~2);
                                                        tileMap = null;
                                                        tileData = null;
                                                        tileCache.clear();
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            if (name.equals("/8")) {
                                                int textPack = packIndex("/8");
                                                for (int i = 0; i < packFlags[textPack].length; i++) {
                                                    int flags;
                                                    if (((flags = getLoadFlags(textPack, i)) & 2) != 0 || unloadAll) {
                                                        setLoadFlags(textPack, i, flags & ~4);
                                                        Core.freeResource(i);
                                                    }
                                                }
                                            } else if (name.equals("/9")) {
                                                actionTable = null;
                                                int aiPack = packIndex("/9");
                                                for (int i = 0; i < packFlags[aiPack].length; i++) {
                                                    setLoadFlags(aiPack, i, 0);
                                                }
                                            } else if (name.equals("/11")) {
                                                unloadSounds();
                                            }
                                        }
                                    }
                                    cityList.clear();
                                    hoverTile = null;
                                    effectList.clear();
                                    unitList.clear();
                                    routeCache = null;
                                    System.gc();
                                } else if (packSizes[loadPackIndex] != 0) {
                                    int pack;
                                    if ((pack = loadPackIndex) == packIndex("/7")) {
                                        int imagePack = packIndex("/7");
                                        int i = 0;
                                        while (true) {
                                            if (i >= packFlags[imagePack].length) {
                                                throw new RuntimeException("No sprites for loading!");
                                            }
                                            if ((getLoadFlags(imagePack, i) & 1) != 0) {
                                                new StringBuffer().append("Load image: ").append(i);
                                                markLoaded(imagePack, i);
                                                splashImage = loadImage(i, false);
                                                break;
                                            }
                                            i++;
                                        }
                                    } else if (pack == packIndex("/3")) {
                                        loadLevelPart(pack);
                                    } else if (pack == packIndex("/4")) {
                                        loadNextSprite("/4", spriteFrames);
                                    } else if (pack == packIndex("/2")) {
                                        int font = loadNextSprite("/2", panels);
                                        panels[font].setMetrics((short[]) Core.getResource(font + 2));
                                        if ((getLoadFlags(packIndex("/2"), font) & 0x10) != 0) {
                                            buildMenu(font);
                                        }
                                    } else if (pack == packIndex("/6")) {
                                        loadNextSprite("/6", sprites);
                                    } else if (pack == packIndex("/8")) {
                                        loadTextResources();
                                    } else if (pack == packIndex("/9")) {
                                        loadAiData();
                                    } else if (pack == packIndex("/11")) {
                                        loadNextSound();
                                    }
                                    packLoaded[loadPackIndex]++;
                                }
                                if (loadPackIndex == -1 || packLoaded[loadPackIndex] == packSizes[loadPackIndex]) {
                                    if (++loadPackIndex == packWeights.length) {
                                        if (waitAfterLoad) {
                                            showLoadingAnim = false;
                                            loadFinished = true;
                                        } else {
                                            goToScreen(loadTarget);
                                        }
                                    } else {
                                        if (packSizes[loadPackIndex] > 0) {
                                            new StringBuffer().append("Open pack: ").append(loadPackIndex);
                                            Core.openPack(new StringBuffer().append("/").append(loadPackIndex).toString());
                                        }
                                        packLoaded[loadPackIndex] = 0;
                                    }
                                    break;
                                }
                            } while (System.currentTimeMillis() - startTime < 30L);
                            int packSize = loadPackIndex < packWeights.length ? packSizes[loadPackIndex] : 0;
                            loadPercent = packSize > 0 ? packLoaded[loadPackIndex] * packWeights[loadPackIndex] / packSize : 0;
                            for (int i = 0; i < loadPackIndex; i++) {
                                loadPercent += packWeights[i];
                            }
                            updateProgress(loadPercent);
                        }
                        break;
                    case 3:
                        if (showLoadingAnim) {
                            int x = interpolate(loadAnimStartX, loadAnimEndX, loadPercent, 100, false);
                            int y = interpolate(loadAnimStartY, loadAnimEndY, loadPercent, 100, false);
                            loadingPanel.setPosition(x, y);
                            loadingPanel.draw();
                        }
                        break;
                    case 1:
                        releaseLayer(45);
                        packWeights = null;
                        packSizes = null;
                        packLoaded = null;
                        Core.closePack();
                        loadingPanel = null;
                        break;
                    default:
                        break;
                }
                break;

            case 4:
                handleStep(phase);
                break;

            case 5:
                switch (phase) {
                    case 0:
                        Core.clearKeys();
                        holdCount = 0;
                        menuSelection = difficulty == 1 ? 0 : playerId;
                        showScreen(difficulty == 1 ? 0 : 16);
                        drawInfoPanel();
                        holdState(8);
                        break;
                    case 1:
                        resetState(8);
                        break;
                    case 2:
                        holdCount++;
                        if (Core.getKey() == 5 || Core.getKey() == 18) {
                            if (difficulty == 1) {
                                saveData[4] = (byte) menuSelection;
                                saveCiv();
                            } else {
                                playerId = menuSelection;
                            }
                            requestScreen(31, 1);
                            goToScreen(difficulty == 1 ? 7 : 24);
                        }
                        if (Core.getKey() == 19 && holdCount >= 10) {
                            requestScreen(31, 1);
                            goToScreen(difficulty == 1 ? 4 : 24);
                        }
                        if (Core.getKey() == 3) {
                            if (--menuSelection < 0) {
                                menuSelection = 20;
                            } else if (menuSelection == 4) {
                                menuSelection--;
                            }
                            drawInfoPanel();
                            showScreen(difficulty == 1 ? 2 : 16);
                            Engine.refreshLayer(8);
                            requestScreen(31, 1);
                            break;
                        }
                        if (Core.getKey() == 4) {
                            if (++menuSelection > 20) {
                                menuSelection = 0;
                            } else if (menuSelection == 4) {
                                menuSelection++;
                            }
                            drawInfoPanel();
                            showScreen(difficulty == 1 ? 2 : 16);
                            Engine.refreshLayer(8);
                            requestScreen(31, 1);
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 6:
                switch (phase) {
                    case 0:
                        System.out.println("--------- 0-100 ----------------");
                        Core.setColor(0);
                        Core.fillRect(0, 0, 240, 320);
                        demoFrame = 0;
                        demoSprite = new MapUnit(25, 4, 4, 0);
                        demoSprite.setActive(true);
                        demoStartTime = System.currentTimeMillis();
                        break;
                    case 2:
                        if (demoFrame == 20) {
                            demoStartTime -= System.currentTimeMillis();
                            Core.setColor(0);
                            Core.fillRect(0, 0, 240, 320);
                            Core.setColor(0xffffff);
                            Core.setFont(Font.getFont(0, 0, 0));
                            demoFrame = 0;
                            demoStartTime = System.currentTimeMillis();
                        } else {
                            for (int i = 0; i < 200; i++) {
                                demoSprite.draw(Core.graphics, true);
                            }
                        }
                        demoFrame++;
                        break;
                    default:
                        break;
                }
                break;

            case 7:
                handleInput(phase);
                break;

            case 8:
                updateMapScreen(phase);
                break;

            case 9:
                handleMainMenu(phase);
                break;

            case 10:
                switch (phase) {
                    case 0: {
                        if (previousScreen == 3) {
                            updateMapScreen(0);
                            requestMenu(6 + playerId, 1);
                        }
                        showScreen(4);
                        setAllStatesDone();
                        setStateWith(61, 2);
                        Engine.setItemText(7, 4, formatIntPair(92, 139 + playerId));
                        Engine.setItemFrame(7, 1, 0 + playerId);
                        Engine.setItemText(7, 5, formatIntPair(160, 161 + playerId));
                        Engine.setItemTextId(7, 6, 182 + playerId);
                        String[] args = new String[2];
                        args[0] = Core.getText(204 + playerId);
                        args[1] = Core.getText(844 + armyData[playerId][0]);
                        Engine.setItemText(7, 7, format(203, args));
                        setStateWith(7, 2);
                        break;
                    }
                    case 2:
                        if (consumeActionPress()) {
                            saveStates(currentScreen);
                            requestBackIfIdle();
                            goToScreen(14);
                            break;
                        }
                        if (Core.getKey() == 18 || Core.getKey() == 5) {
                            requestScreen(31, 1);
                            goToScreen(8);
                        }
                        if (Core.getKey() == 18) {
                            saveCurrentStates();
                            setAllStatesDone();
                            requestScreen(31, 1);
                            goToScreen(14);
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 11:
                processFrame(phase);
                break;

            case 12:
                switch (phase) {
                    case 0:
                        if (dialogType != 23 && dialogType != 9 && dialogType != 7 && dialogType != 6 && dialogType != 9) {
                            dialogStyle = 1;
                        } else {
                            dialogStyle = 0;
                        }
                        if (dialogType == 17 || isLayerOpen(61) || dialogType == 30 || dialogType == 16 || dialogType == 19 || dialogType == 20) {
                            Engine.setItemVisible(3, 8, false);
                        }
                        if (dialogType == 5) {
                            Engine.setItemVisible(3, 7, true);
                        }
                        showScreen(dialogLayout);
                        Engine.setItemText(dialogScreen, textItem, dialogText);
                        if (dialogHasChoice) {
                            Engine.setItemFrame(dialogScreen, yesItem, yesItemFrame);
                            Engine.setItemActive(dialogScreen, yesItem, true);
                            if (noItem != -1) {
                                Engine.setItemVisible(dialogScreen, noItem, noItemVisible);
                                Engine.setItemFrame(dialogScreen, noItem, noItemFrame);
                            }
                            if (dialogScreen == 35) {
                                Engine.setItemTextId(dialogScreen, 2, 1570);
                                if (dialogType != 21 && dialogType != 22) {
                                    String title = new StringBuffer().append(Core.getText(161 + dialogEntry)).append(" (")
                                            .append(Core.getText(139 + dialogEntry)).append(")").toString();
                                    Engine.setItemText(dialogScreen, 3, title);
                                    Engine.setItemVisible(dialogScreen, 3, true);
                                    int doneFrame = isEntryDone(dialogEntry) ? 1 : 0;
                                    Engine.setItemVisible(dialogScreen, 5, dialogType != 23);
                                    Engine.setItemFrame(dialogScreen, 5, doneFrame);
                                } else {
                                    Engine.setItemTextId(dialogScreen, 2, 530);
                                    Engine.setItemVisible(dialogScreen, 3, false);
                                    Engine.setItemVisible(dialogScreen, 5, false);
                                }
                                Engine.setItemVisible(dialogScreen, 7, dialogShowsValue);
                                Engine.setItemVisible(dialogScreen, 9, dialogShowsValue);
                                Engine.setItemVisible(dialogScreen, 8, dialogShowsValue);
                                if (dialogShowsValue) {
                                    Engine.setItemText(dialogScreen, 9, String.valueOf(dialogValue));
                                }
                            }
                        } else {
                            Engine.setItemFrame(9, 4, 41);
                            Engine.setItemVisible(dialogScreen, 7, dialogType == 7);
                            Engine.measureItem(dialogScreen, textItem);
                            short[] lines = panels[Engine.itemSprite].wrapText(dialogText, Engine.itemWidth, false);
                            int tallFrame = 0;
                            if (lines[0] >= 5) {
                                tallFrame = 1;
                            }
                            Engine.setItemFrame(dialogScreen, 1, tallFrame);
                            Engine.measureItem(dialogScreen, 1);
                            int buttonY = Engine.itemY + (spriteFrames[Engine.itemSprite].getFrameHeight(Engine.itemFrame) >> 1);
                            Engine.setItemY(dialogScreen, yesItem, buttonY);
                            Engine.setItemY(dialogScreen, noItem, buttonY);
                        }
                        setAllStatesDone();
                        if (dialogReset) {
                            cancelState(dialogScreen);
                            dialogReset = false;
                        }
                        holdState(dialogScreen);
                        if (dialogType > 14) {
                            holdState(61);
                        }
                        if (previousScreen != 12) {
                            returnDialog = -1;
                        }
                        break;
                    case 2:
                        if (Core.getKey() == 19 && previousScreen == 4 && dialogType != 5 && dialogType != 1) {
                            resetState(dialogScreen);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e) {}
                            goToScreen(4);
                        }
                        if (consumeActionPress()) {
                            requestBackIfIdle();
                            savedDialogText = dialogText;
                            savedDialogType = dialogType;
                            savedDialogLayout = dialogLayout;
                            savedDialogShowsValue = dialogShowsValue;
                            savedDialogValue = dialogValue;
                            returnScreen = 12;
                            goToScreen(14);
                            break;
                        }
                        if (activeMenuId == dialogScreen) {
                            if (menuClosed) {
                                resetState(dialogScreen);
                            }
                            if (menuSelected) {
                                if (dialogType != 15 || selectedItem != yesItem) {
                                    requestScreen(31, 1);
                                }
                                if (selectedItem == 7) {
                                    resetScreen(true, true);
                                } else {
                                    int type = dialogType;
                                    int item = selectedItem;
                                    if (item == yesItem) {
                                        switch (type) {
                                            case 1:
                                            case 10:
                                                quitGame();
                                                break;
                                            case 2:
                                                resetSaves();
                                                setStatusText(Core.getText(44), 15, true, true, 0);
                                                break;
                                            case 5:
                                                difficulty = 1;
                                                goToScreen(5);
                                                break;
                                            case 6:
                                                saveData[118] = 0;
                                                requestMenu(1, 1);
                                                resetScreen(true, false);
                                                break;
                                            case 7: {
                                                keepProgress = true;
                                                int target = 8;
                                                switch (returnScreen) {
                                                    case 10:
                                                        target = 10;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                setLevelData(target, defaultPackWeights, true);
                                                break;
                                            }
                                            case 8:
                                                skipNextUpdate = true;
                                                showMessageKey(9, 0, 68);
                                                break;
                                            case 9:
                                                saveGame(difficulty);
                                                beginLevelLoad(4, defaultPackWeights);
                                                break;
                                            case 11:
                                            case 12:
                                                skipNextUpdate = true;
                                                forcedBattle = true;
                                                keepProgress = true;
                                                loadLevel(3, true);
                                                setLoadFlags(packIndex("/3"), currentLevel, 0);
                                                beginLevelLoad(8, defaultPackWeights);
                                                break;
                                            case 13:
                                                skipNextUpdate = true;
                                                beginLevelLoad(7, defaultPackWeights);
                                                break;
                                            case 15: {
                                                gold -= getUnitCost(selectedUnit.cargo);
                                                MapUnit cargo = selectedUnit.cargo;
                                                refreshStatus();
                                                selectedUnit.dropCargo();
                                                computeRates();
                                                deselectUnit();
                                                goToScreen(8);
                                                if (cargo.kind == 1) {
                                                    if (cargo.isSpecial()) {
                                                        resetSelection();
                                                        refreshUnits();
                                                    } else {
                                                        handleTurn(cargo);
                                                    }
                                                    requestScreen(59, 1);
                                                }
                                                break;
                                            }
                                            case 16:
                                                if (selectedUnit.cargo.findAbility(35) != -1) {
                                                    selectedUnit.cargo = null;
                                                    recalcScores(selectedUnit.getPosition());
                                                }
                                                refreshMap();
                                                refreshHud();
                                                goToScreen(8);
                                                break;
                                            case 17:
                                                queueScreen(9, true);
                                                goToScreen(8);
                                                break;
                                            case 18:
                                                moveUnit(targetUnit, secondaryUnit);
                                                goToScreen(8);
                                                break;
                                            case 19:
                                                selectCurrentItem();
                                                selectionMade = true;
                                                goToScreen(8);
                                                break;
                                            case 20:
                                                resetTile(lastDialogId);
                                                updateEntities();
                                                if (targetUnit != null) {
                                                    if (containsId(21)) {
                                                        beginMove(targetUnit);
                                                        removeId(21);
                                                    } else {
                                                        queueMove(targetUnit);
                                                    }
                                                } else if (selectedUnit != null) {
                                                    if (containsId(34)) {
                                                        finishMove(selectedTile);
                                                        removeId(34);
                                                    } else {
                                                        resetLastTile();
                                                    }
                                                }
                                                targetUnit = null;
                                                goToScreen(dialogReturnScreen);
                                                break;
                                            case 21:
                                                if (era < maxEra) {
                                                    era++;
                                                }
                                                bestRate = findBestRate();
                                                updateEra(true);
                                                goToScreen(8);
                                                break;
                                            case 22:
                                            case 23:
                                                goToScreen(8);
                                                break;
                                            case 24:
                                            case 25:
                                            case 26:
                                            case 27:
                                            case 28:
                                            case 29:
                                            case 30:
                                            case 31:
                                                aiState[orderIndex][1] = aiState[orderIndex][2];
                                                cancelIdleOrder(orderIndex);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (item == noItem) {
                                        switch (type) {
                                            case 1:
                                            case 2:
                                                resetScreen(true, true);
                                                break;
                                            case 5:
                                                goToScreen(24);
                                                break;
                                            case 6:
                                                saveData[118] = 2;
                                                resetScreen(true, false);
                                                break;
                                            case 7:
                                                deleteStore(getDataFileName(difficulty));
                                                saveData[0] = clearBit(saveData[0], difficulty);
                                                if (getSlotValue(4) != 2) {
                                                    saveData[3] = 0;
                                                }
                                                saveCiv();
                                                if (difficulty == 0) {
                                                    goToScreen(24);
                                                    break;
                                                }
                                                if (saveData[3] == 0) {
                                                    goToScreen(5);
                                                    break;
                                                }
                                                goToScreen(7);
                                                break;
                                            case 8:
                                            case 10:
                                            case 12:
                                            case 13:
                                                confirmed = true;
                                                goToScreen(14);
                                                break;
                                            case 9:
                                                if (getSlotValue(4) != 2) {
                                                    saveData[3] = 0;
                                                    saveCiv();
                                                }
                                                beginLevelLoad(4, defaultPackWeights);
                                                break;
                                            case 11:
                                                beginLevelLoad(4, defaultPackWeights);
                                                break;
                                            case 15:
                                            case 16:
                                                goToScreen(18);
                                                break;
                                            case 17:
                                                goToScreen(8);
                                                break;
                                            case 18: {
                                                int value = getSellValue(targetUnit);
                                                gold += value;
                                                refreshStatus();
                                                removeUnit(targetUnit);
                                                goToScreen(8);
                                                break;
                                            }
                                            case 19:
                                                goToScreen(20);
                                                break;
                                            case 20:
                                                if (selectedUnit != null) {
                                                    selectedUnit.path.clear();
                                                    selectedUnit.setTarget((MapUnit) null);
                                                }
                                                if (returnDialog != -1) {
                                                    showMenu(returnDialog, 0, returnText);
                                                    returnDialog = -1;
                                                } else {
                                                    goToScreen(dialogReturnScreen);
                                                }
                                                goToScreen(dialogReturnScreen);
                                                break;
                                            case 23:
                                                lastDialogId = dialogEntry;
                                                targetUnit = null;
                                                returnDialog = 23;
                                                returnText = dialogText;
                                                showMessageNoText(20, 0);
                                                break;
                                            case 24:
                                            case 25:
                                            case 26:
                                            case 27:
                                            case 28:
                                            case 29:
                                            case 30:
                                            case 31:
                                                aiState[orderIndex][1] = aiState[orderIndex][3];
                                                cancelIdleOrder(orderIndex);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 13:
                updateScreen(phase);
                break;

            case 14:
                updateSettingsScreen(phase);
                break;

            case 15:
                updateHelpScreen(phase);
                break;

            case 16:
                updateMenu(phase);
                break;

            case 17:
                updateDiplomacy(phase);
                break;

            case 18:
                runState(phase);
                break;

            case 19:
                runTutorialStage(phase);
                break;

            case 20:
                handleCityState(phase);
                break;

            case 21:
                runPanelState(phase);
                break;

            case 22:
                handleMenuAction(phase);
                break;

            case 23:
                updateLevelSelect(phase);
                break;

            case 24:
                handleState(phase);
                break;

            case 25:
                switch (phase) {
                    case 0:
                        restoreStates();
                        setRedrawPending();
                        blocked = false;
                        Engine.setItemVisible(30, 2, true);
                        if (previousScreen == 8) {
                            viewX = cameraX * 50 / 100;
                            viewY = cameraY * 50 / 100;
                            viewWidth = 120;
                            viewHeight = 160;
                            savedCellScaleX = cellScaleX;
                            savedTileStride = tileStride;
                            cellScaleX = cellScaleX * 50 / 100;
                            tileStride = tileStride * 50 / 100;
                            cameraX = viewX + viewWidth / 2 - 120;
                            cameraY = viewY + viewHeight / 2 - 160;
                            Engine.setItemVisible(30, 0, false);
                            Engine.setItemVisible(30, 1, true);
                            Engine.measureItem(41, 0);
                            savedItemFrame = Engine.itemFrame;
                            Engine.itemFrame = 5;
                            Engine.updateItem(41, 0);
                            Engine.setItemActive(41, 0, false);
                            holdState(30);
                            holdState(61);
                            holdState(41);
                            overlayImages = new Image[27];
                            Image source = images[2];
                            int width = source.getWidth();
                            int height = source.getHeight();
                            int[] sourcePixels = new int[width * height];
                            int[] tinted = new int[width * height];
                            source.getRGB(sourcePixels, 0, width, 0, 0, width, height);
                            // Build tinted copies of the source image, keeping its alpha mask
                            for (int i = 0; i < 3; i++) {
                                System.arraycopy(sourcePixels, 0, tinted, 0, tinted.length);
                                int tint = tintColors[i];
                                if (tinted != null) {
                                    for (int row = 0; row < height; row++) {
                                        for (int col = 0; col < width; col++) {
                                            int pixel = tinted[row * width + col];
                                            tinted[row * width + col] = makeColor(alphaOf(pixel) * alphaOf(tint) / 255,
                                                    redOf(tint), greenOf(tint), blueOf(tint));
                                        }
                                    }
                                }
                                overlayImages[i] = Image.createRGBImage(tinted, width, height, true);
                            }
                        }
                        break;
                    case 1:
                        if (nextScreen == 8) {
                            unloadOverlays2();
                            Engine.setItemVisible(30, 2, false);
                            Engine.setItemVisible(30, 0, true);
                            Engine.setItemVisible(30, 1, false);
                            Engine.setItemFrame(41, 0, savedItemFrame);
                            Engine.setItemActive(41, 0, savedItemFrame != 5);
                        }
                        break;
                    case 2: {
                        if (consumeActionPress()) {
                            saveCurrentStates();
                            requestBackIfIdle();
                            goToScreen(14);
                            break;
                        }
                        updateCursor(false);
                        updateScroll();
                        handleBackKey();
                        viewToWorld(mapCursorX, mapCursorY, cellCoords);
                        int worldX = cellCoords[0];
                        int worldY = cellCoords[1];
                        viewX = worldX - viewWidth / 2;
                        viewY = worldY - viewHeight / 2;
                        viewX = Core.min(viewX, boundRight * cellScaleX - viewWidth);
                        viewX = Core.max(viewX, boundLeft * cellScaleX);
                        viewY = Core.min(viewY, boundBottom * tileStride - viewHeight);
                        viewY = Core.max(viewY, boundTop * tileStride);
                        resetScroll();
                        if (Core.getKey() == 19) {
                            goToScreen(8);
                        }
                        break;
                    }
                    case 3:
                        paintCameraView(Core.graphics);
                        break;
                    default:
                        break;
                }
                break;

            case 26:
                handleTechState(phase);
                break;

            case 27:
                updateUnitSelection(phase);
                break;

            case 28:
                updateStatsMenu(phase);
                break;

            case 29:
                updateLevelMenu(phase);
                break;

            case 30:
                handleTechState2(phase);
                break;

            case 31:
                runStep(phase);
                break;

            case 32:
                stepIntro(phase);
                break;

            case 33:
                stepTitle(phase);
                break;

            default:
                break;
        }
        onStateChange(phase);
    }
}
