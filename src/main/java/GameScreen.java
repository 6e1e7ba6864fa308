import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.lcdui.Font;

public final class GameScreen extends Engine {
    private static boolean optionResumed = false;
    private static boolean gameStarted;
    private static int frameCount;
    private static int tickCount;
    private static short repaintMode = 0;
    public static int state = -1;
    private static int previousState = -1;
    public static int nextState = -1;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static boolean frameQueued;
    private static int stateTimer;
    private static int[] stateStack = new int[5];
    private static int[] keyBuffer = new int[20];
    private static byte[] saveData;
    private static int[] paletteColors;
    private static int[] rowOffsets;
    private static int[][] layoutTable;
    private static int layoutWidth;
    private static int layoutHeight;
    private static boolean layoutReady;
    private static boolean layoutDirty;
    private static byte[] priceTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static Panel menuSound;
    private static int menuIndex;
    private static boolean menuOpen;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuScroll;
    private static boolean menuAnimating;
    private static boolean menuClosing = false;
    private static int menuItemCount;
    private static final int[][] menuOrder = {{0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
            {0, 1, 7, 12, 14, 13, 22, 16, 17, 15, 21, 20, 18, 19, 23}};
    private static boolean resourcesLoaded;
    private static Image backgroundImage;
    private static byte[] terrainData;
    private static int terrainSize;
    private static byte[][] terrainLayers;
    private static int terrainLayerCount;
    private static byte[][] riverLayers;
    private static int riverCount;
    private static byte[][] roadLayers;
    private static int roadCount;
    private static byte[] specialData;
    private static int specialCount;
    private static byte[] ownerData;
    private static int mapWidth;
    private static int mapHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static short[] tileIndices;
    private static int[] tileColors;
    private static byte[][] visibility;
    private static int visibilityCount;
    private static Panel musicTrack;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int cursorBlink;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static byte[] civilizationFlags;
    public static short[] cityXs;
    public static short[] cityYs;
    private static byte[][] cityData;
    private static int cityCount = 0;
    private static boolean cityViewOpen = false;
    private static int selectedCity;
    private static Image cityImage;
    private static short[] yearSteps;
    // triples of (from year, to year, years per turn)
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
    private static int turnCounter;
    private static int unitCounter;
    private static int cityCounter;
    private static int eventCounter;
    private static int tradeCount;
    private static int alertCount;
    private static int pendingTarget;
    private static int selectedWonder;
    private static int score;
    private static int eventStep;
    private static int maxSpeed;
    private static boolean warMode;
    private static boolean chainPending;
    private static boolean messagesPending;
    private static boolean paused;
    private static boolean hidden;
    private static int[] scoreTable;
    public static byte[] settings;
    private static int selectedIndex = -1;
    private static int listOffset = 0;
    private static int listSize = 0;
    public static Tile[][] tiles;
    private static short[][] tileCache;
    private static Tile selectedTile;
    private static Tile[] neighbourTiles;
    private static ObjectList pendingUnits = new ObjectList();
    private static ObjectList movedUnits = new ObjectList();
    public static ObjectList playerUnits = new ObjectList();
    public static ObjectList enemyUnits = new ObjectList();
    public static ObjectList playerCities = new ObjectList();
    public static ObjectList enemyCities = new ObjectList();
    public static MapUnit activeUnit = null;
    public static MapUnit targetUnit = null;
    public static Sprite[] unitSprites = new Sprite[34];
    public static Sprite[] iconSprites = new Sprite[35];
    public static Image[] iconImages = new Image[35];
    public static Panel[] soundEffects = new Panel[5];
    private static Sprite[] cursorSprites = new Sprite[2];
    private static boolean musicEnabled = false;
    private static boolean soundEnabled = false;
    private static boolean vibrationEnabled = false;
    public static int[] softKeyLabels = new int[4];
    public static short[] softKeyIcons = new short[4];
    public static int screenWidth;
    public static int screenHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int centerX;
    private static int centerY;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static int tileSize;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    private static int scrollStep;
    private static Tile hoverTile;
    public static MapUnit attackingUnit;
    public static MapUnit defendingUnit;
    private static int combatRound;
    private static int combatTimer;
    public static int attackStrength;
    public static int defenseStrength;
    private static int combatResult;
    private static int combatFrame;
    public static int gold;
    private static int goldIncome;
    private static int scienceIncome;
    private static int taxRate;
    public static int scienceRate;
    private static int luxuryRate;
    public static int research;
    public static int researchCost;
    private static byte[] techProgress = new byte[27];
    private static byte[][] techTree;
    public static int[] knownTechs;
    private static int techLevel = 1;
    private static int techCount = 0;
    private static boolean techChosen;
    private static boolean techScreenOpen = false;
    private static Tile homeTile;
    private static int homeX;
    private static int homeY;
    private static int homeOwner;
    private static int messageCount = 0;
    private static int messageIndex;
    private static byte[][] messages;
    private static int messageTimer;
    private static boolean messagesEnabled = true;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupLines;
    private static int popupScroll;
    private static int popupSelection;
    private static int popupType;
    private static int popupResult;
    private static int rowStart = 0;
    private static int columnFood = 0;
    private static int columnShields = 1;
    private static int columnTrade = 2;
    private static int columnCount = 3;
    private static byte[] columnWidths = new byte[3];
    private static boolean chartVisible;
    private static int[] columnTotals = new int[columnCount];
    private static int chartX;
    private static int chartY;
    private static int chartWidth;
    private static int chartHeight;
    private static int chartMax;
    private static int chartOffset = 0;
    private static int chartSelection = 0;
    private static int dialogX;
    private static int dialogY;
    private static boolean dialogOpen;
    private static int dialogType;
    private static MapUnit dialogUnit;
    private static long lastTickTime;
    private static int frameDelay;
    private static int animationFrame = 0;
    private static int animationX;
    private static int animationY;
    private static int animationTargetX;
    private static int animationTargetY;
    private static int animationStep;
    private static int animationSteps;
    private static int animationType;
    static Image[] flagImages;
    private static int[] overlayColors = {-1711279828, -1711341568, -1727941833};
    private static boolean fullRepaint = true;
    private static short repaintFlags = 0;
    private static int loadProgress = 0;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTimer;
    private static int[][] glyphMetrics;
    private static int lineHeight = 15;
    private static int fontHeight;
    private static int fontWidth;
    private static int textWidth;
    private static int[] textOffsets;
    private static int textLength;
    private static boolean[] tutorialShown = new boolean[55];
    public static int[] wonderTechs = {11, 18, 33, 52, 60, 83, 86};
    public static short[] cursorTile = new short[2];
    private static boolean tutorialActive;
    private static int tutorialIndex;
    private static byte[] tutorialPages;
    private static byte[] tutorialLines;
    private static ObjectList tutorialQueue = new ObjectList();
    private static int tutorialStep = -1;
    private static int hintX;
    private static int hintY;
    private static int[][] hintRects;
    private static short[] hintTexts;
    private static byte[][] advisorFlags = new byte[2][55];
    private static Image advisorImage;
    private static int advisorIndex = -1;
    static boolean advisorEnabled;
    private static boolean showYear;
    private static boolean showHints;
    private static boolean cityMenuEnabled;
    private static boolean tradeEnabled;
    private static boolean taxEnabled;
    private static boolean musicOn;
    private static boolean musicPreference;
    private static boolean justShown;
    private static Graphics bufferGraphics;
    private static short[] bufferRegions;
    private static boolean bufferDirty;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int bufferScale;
    private static long[] timers;
    private static int[] timerDurations;
    private static boolean[] timerActive;
    private static boolean[] timerRepeat;
    private static byte[] channelVolumes;
    private static byte[] channelTracks;
    private static byte[] channelPriorities;
    private static boolean[] channelPlaying;
    private static boolean[] channelLooping;
    private static Panel[] channelSounds;
    private static Panel[] ambientSounds;
    private static byte[] soundQueue;
    private static int soundQueueSize;
    private static boolean soundReady;
    private static boolean soundMuted;
    private static StringBuffer textBuffer;
    private static boolean textWrap;
    private static int textCursor;
    private static final byte[] resourcePairs;
    private static int[][] resourceOffsets;
    private static boolean[] resourceLoaded;
    private static byte[][] resourceData;
    private static boolean resourceError;
    private static boolean resourceBusy;
    private static boolean resourceDone;
    static boolean lowMemory;
    private static int resourceIndex;
    private static int[] unitStringIds;
    private static short[] eventTable;
    private static short[][] eventData;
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
    public static int unitCount;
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
    private static int buildingProgress;
    private static short[] buildingCosts;
    private static byte[][] buildingRequirements;
    private static byte[] buildingFlags;
    private static boolean buildMenuOpen;
    private static boolean buildQueued;
    private static int buildSelection;
    private static byte[][] productionLists;
    private static byte[] productionFlags;
    private static MapUnit builderUnit;
    public static MapUnit settlerUnit;
    private static byte[][] diplomacyStates;
    private static int diplomacyTarget;
    private static int diplomacyOffer;
    private static int diplomacyAnswer;
    private static int diplomacyMood;
    private static int diplomacyTimer;
    private static byte[][] civilizationGroups;
    private static boolean treatyPending;
    private static boolean warDeclared;
    private static int warTarget;
    private static int peaceTimer;
    private static int tributeAmount;
    private static short[][] aiPlans;
    private static int aiLevel;
    private static MapUnit aiUnit;
    private static int aiStep;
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
    private static boolean playerSlotsReady;
    private static boolean aiReady;
    private static boolean aiDone;
    private static boolean aiSkipped;
    private static boolean aiAttacking;
    private static boolean aiDefending;
    private static boolean aiExpanding;
    private static int endTurnTimer;
    private static int endTurnStep;
    private static int endTurnPhase;
    private static int endTurnCity;
    private static int endTurnUnit;
    private static short[][] reportTable;
    private static int[] reportCursor;
    private static boolean reportOpen;
    private static boolean reportDirty;
    private static StringBuffer reportBuffer;
    private static int reportPage;
    private static boolean showGrid;
    private static boolean needsRedraw;
    private static boolean showUnits;
    private static boolean showCities;
    private static boolean showTerrain;
    private static int inputDelay;
    private static int lastKey;
    private static int keyRepeatDelay;
    private static int keyRepeatTimer;
    private static int minimapX;
    private static int minimapY;
    private static int minimapOffset;
    private static int minimapSelection;
    private static int minimapScrollX;
    private static int minimapScrollY;
    private static boolean minimapOpen;
    private static boolean minimapDirty;
    private static int minimapSize;
    private static boolean zoomedOut;
    private static int zoomLevel;
    private static boolean tooltipVisible;
    private static boolean hoverChanged;
    private static boolean centerRequested;
    private static boolean contextMenuOpen;
    private static boolean dragging;
    private static boolean skipClick;
    private static boolean canCommand;
    private static boolean inputEnabled;
    private static boolean returningFromMenu;
    private static boolean windowBlocked;
    private static boolean reloadPending;
    private static boolean needsRepaint;
    private static boolean mapDirty;
    private static boolean hintShown;
    private static boolean hintRequested;
    private static int popupWindow = -1;
    private static int pendingWindow = -1;
    private static int lastShortcut;
    private static ObjectList pendingPath;
    private static byte[] playerStates;
    private static int zoomTileSize;
    private static int[] pathXs;
    private static int[] pathYs;
    private static int[] pathCosts;
    private static short[] pathParents;
    private static short[] pathDepths;
    private static boolean[] pathClosed;
    private static int[][] unitPathCosts;
    private static boolean pathValid;
    private static boolean pathFound;
    private static boolean pathBlocked;
    private static boolean pathByBoat;
    private static boolean pathByAir;
    private static boolean pathRoadOnly;
    private static int goToX;
    private static int goToY;
    public static int targetX;
    public static int targetY;
    private static int goToMode;
    private static int lastTargetX;
    private static int lastTargetY;
    private static int lastTargetUnit;
    private static int moveStep;
    private static int moveFrame;
    private static boolean moving;
    private static int moveDirection;
    private static int readPos;
    private static byte[] directionXs;
    private static byte[] directionYs;
    private static boolean exploring;
    private static byte[] exploreXs;
    private static byte[] exploreYs;
    private static int exploreCount;
    private static int exploreIndex;
    private static boolean sentry;
    private static boolean fortified;
    private static int musicIndex;
    private static boolean musicPlaying;
    private static boolean musicLooping;
    private static boolean musicPending;
    private static Panel[] musicTracks;
    private static int[] musicLengths;
    private static Image[] portraitImages;
    private static String[] leaderNames;
    private static short[] leaderTraits;
    private static short[] leaderColors;
    private static short[] leaderCities;
    private static short[] leaderScores;
    private static short[] leaderPower;
    private static byte[] leaderMoods;
    private static byte[] leaderGovernments;
    private static short[] leaderGold;
    private static boolean[] leaderMet;
    private static boolean leaderScreenOpen;
    private static int leaderIndex;
    private static int leaderCount;
    private static boolean[][] contactMatrix;
    private static boolean[][] warMatrix;
    private static int[][] edgeIndices;
    private static int[][] cornerIndices;
    private static boolean edgesDirty;
    private static boolean coastDrawn;
    private static boolean drawCoast;
    private static boolean drawRivers;
    private static int riverFrame;
    private static int waveFrame;
    private static int waveTimer;
    private static boolean fogEnabled;
    private static boolean fogDirty;
    private static int fogRadius;
    private static Tile[] adjacentTiles;
    public static ObjectList visibleUnits;
    private static ObjectList visibleCities;
    public static ObjectList nearbyUnits;
    private static ObjectList nearbyCities;
    private static ObjectList threatUnits;
    private static ObjectList escortUnits;
    private static ObjectList routeCache;
    private static boolean centerOnUnit;
    private static MapUnit focusedUnit;
    private static int focusX;
    private static int focusY;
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
    private static int titleTimer;
    private static String subtitleText;
    private static int subtitleWidth;
    private static String captionText;
    private static int captionIndex;
    private static int captionX;
    private static int captionY;
    private static boolean captionVisible;
    private static int scrollTextOffset;
    private static int scrollTextSpeed;
    private static boolean scrollTextDone;
    private static boolean confirmOpen;
    private static boolean confirmResult;
    private static int confirmSelection;
    private static boolean saveExists;
    private static boolean saveRequested;
    private static int saveSlot;
    private static String saveName;
    private static int saveProgress;
    private static int saveTimer;
    private static boolean[][] unitAvailable;
    private static boolean[][] buildingAvailable;
    private static boolean availabilityDirty;
    private static boolean availabilityReset;
    private static boolean[] wondersBuilt;
    private static boolean wondersDirty;
    private static boolean wonderAnnounced;
    private static int wonderIndex;
    private static int wonderTimer;
    private static int wonderCity;
    static boolean replayMode;
    public static short[][] replayEvents;
    public static short[] replayYears;
    private static short[] replayScores;
    private static int replayIndex;
    static MapUnit replayUnit;
    static boolean replayFinished;
    private static int historyX;
    private static int historyY;
    private static int historyPage;
    private static int historyCount;
    private static byte[] historyData;
    private static byte[] historyOwners;
    private static byte[] historyTypes;
    private static int victoryType;
    private static int victoryTimer;
    private static int victoryStep;
    private static byte[] victoryFlags;
    private static int spaceshipParts;
    private static int[] spaceshipData;
    private static int spaceshipLaunchYear;
    private static int spaceshipArrivalYear;
    private static int spaceshipOwner;
    private static int spaceshipSpeed;
    private static String[] menuTexts;
    private static int menuTextCount;
    private static int menuTextWidth;
    private static int menuTop;
    private static int menuBottom;
    private static int menuLeft;
    private static int menuRight;
    private static int menuHighlight;
    private static boolean menuWrapped;
    private static int menuFrame;
    private static Sprite menuSprite;
    private static boolean menuArrowUp;
    private static boolean menuArrowDown;
    private static int menuArrowTimer;
    private static boolean keyboardOpen;
    private static boolean keyboardShift;
    private static int keyboardRow;
    private static int keyboardColumn;
    private static int keyboardKey;
    private static int keyboardX;
    private static int keyboardY;
    private static int keyboardWidth;
    private static int keyboardHeight;
    private static int keyboardLength;
    private static int keyboardMax;
    private static int keyboardCursor;
    private static int[][] touchAreas;
    private static int[] touchActions;
    private static int touchCount;
    private static int touchIndex;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchDeltaX;
    private static int touchDeltaY;
    private static int[] touchHistory;

    static {
        (new short[1])[0] = 21;
        justShown = false;
        bufferScale = 1;
        timers = new long[7];
        timerDurations = new int[7];
        timerActive = new boolean[7];
        timerRepeat = new boolean[7];
        channelVolumes = new byte[5];
        channelTracks = new byte[5];
        channelPriorities = new byte[5];
        channelPlaying = new boolean[5];
        channelLooping = new boolean[5];
        channelSounds = new Panel[5];
        soundReady = true;
        textBuffer = new StringBuffer();
        textWrap = true;
        textCursor = -1;
        resourcePairs = new byte[]{0, 0, 7, 14, 6, 12, 5, 10, 12, 24, 11, 22, 10, 20, 13, 36, 9, 18, 8, 16, 2, 4, 4, 8, 14, 26, 3,
                6, 1, 2};
        resourceOffsets = new int[3][];
        resourceLoaded = new boolean[resourcePairs.length / 2];
        resourceIndex = 0;
        unitStringIds = new int[]{55, 23, 24, 25, 26, 56, 27, 28, 29, 30, 57, 31, 32, 33, 34, 58, 35, 36, 37};
        eventTable = new short[]{1213, 1784, 2, 1211, 1783, 2, 1211, 1783, 2, 1214, 1785, 2, 1226, 1786, 2, 1259, 1787, 2,
                1379, 1788, 2, 1380, 1789, 2, 1433, 1791, 2, 1437, 1792, 2, 1444, 1794, 2, 1254, 1798, 3, 1390, 1790, 3,
                1437, 1793, 3, 1444, 1795, 3, 1445, 1796, 3, 1451, 1797, 16, 1451, 1799, 12, 1214, 1801, 6, 1238, 1802,
                6};
        selectedUnitType = -1;
        unitStack = new ObjectList();
        unitPath = new ObjectList();
        clickSound = new Panel();
        byte[] unitOrder = {0, 1, 2, 3, 4, 5, 6, 9};
        civilizationGroups = new byte[][]{{1, 7, 23}, {3, 5, 11, 17}, {19, 22}, {2, 9, 13, 20}, {6, 14, 21}, {10, 15, 18},
                {0, 4, 8, 12, 16}};
        aiLevel = 3;
        aiThinking = false;
        aiExpanding = false;
        reportCursor = new int[2];
        reportBuffer = new StringBuffer();
        showGrid = true;
        showTerrain = true;
        inputDelay = 0;
        lastKey = -1;
        keyRepeatDelay = 4;
        keyRepeatTimer = 0;
        int[] menuSlots = {0, 1, 2, 5, 6, 7, 8};
        minimapX = 95;
        minimapY = 160;
        minimapOffset = 0;
        minimapSelection = -1;
        minimapScrollX = 0;
        minimapScrollY = 0;
        minimapOpen = false;
        minimapDirty = false;
        minimapSize = 19;
        zoomedOut = false;
        zoomLevel = 0;
        zoomTileSize = 8;
        pathXs = new int[64];
        pathYs = new int[64];
        pathCosts = new int[64];
        pathParents = new short[64];
        pathDepths = new short[64];
        pathClosed = new boolean[64];
        unitPathCosts = new int[34][64];
        pathValid = true;
        goToX = -1;
        goToY = -1;
        targetX = -1;
        targetY = -1;
        goToMode = 0;
        lastTargetX = -1;
        lastTargetY = -1;
        lastTargetUnit = -1;
        exploring = false;
        edgeIndices = new int[][]{{4, 5, -1}, {3, -1, 0}, {2, 1, -1}, {-1, 4, 5}, {3, -1, 0}, {-1, 2, 1}};
        cornerIndices = new int[][]{{4, -1, 5}, {3, -1, 0}, {2, -1, 1}};
        drawCoast = true;
        drawRivers = true;
        adjacentTiles = new Tile[6];
        visibleUnits = new ObjectList(20);
        visibleCities = new ObjectList(20);
        nearbyUnits = new ObjectList(20);
        nearbyCities = new ObjectList(20);
        threatUnits = new ObjectList(20);
        escortUnits = new ObjectList(20);
        centerOnUnit = true;
        focusX = -1;
        focusY = -1;
        focusTimer = -1;
        captionIndex = -1;
        unitAvailable = new boolean[2][24];
        buildingAvailable = new boolean[2][26];
        availabilityReset = true;
        wondersBuilt = new boolean[24];
        wondersDirty = true;
        wonderIndex = 0;
        victoryStep = 0;
        spaceshipLaunchYear = -1;
        spaceshipArrivalYear = -1;
        spaceshipOwner = -1;
        spaceshipSpeed = 10;
        keyboardColumn = -1;
        touchStartX = 0;
        touchDeltaX = 0;
        touchDeltaY = 0;
    }

    GameScreen(Object owner, Object context) {
        super(owner, context);
        queueScreen(1, false, true);
        initialize();
    }

    public final void hideNotify() {
        hidden = true;
        Panel.stopAll();
        super.hideNotify();
        if (state == 9) {
            TouchPanel.setPaused(true);
        }
    }

    public final void showNotify() {
        if (isEnabled(61)) {
            optionResumed = true;
            MainLoop.forceRedraw = true;
        }
        repaintMode = 2;
        inputDelay = 1;
        if (subState == 7 || subState == 6 || subState == 9) {
            inputDelay = 0;
        }
        if (state == 4) {
            requestMenu(1, 1);
        }
        super.showNotify();
        if (state == 9) {
            TouchPanel.setPaused(false);
        } else if (state == 8 || state == 32) {
            needsRedraw = true;
        }
        justShown = true;
        fullRepaint = true;
    }

    public static void startGame() {
        gameStarted = true;
        loadTexts();
        loadImages();
        resourcesLoaded = true;
        resetView();
        if (musicEnabled) {
            if (!(state == 3 || state == 32 || state == 19 || state == 33 || state == 12 && subState == 11)) {
                playMusic(musicIndex);
            }
        }
        MainLoop.reset();
    }

    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        if (state == 9) {
            TouchPanel.pointerPressed(x, y);
        }
    }

    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        if (state == 9) {
            TouchPanel.pointerReleased(x, y);
        }
    }

    protected final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        if (state == 9) {
            TouchPanel.pointerDragged(x, y);
        }
    }

    public final void update() {
        if (repaintMode != 0 && --repaintMode == 0 && (state == 8 || state == 32)) {
            needsRedraw = true;
        }
        try {
            int delta = frameCount = MathUtil.frameDelta;
            for (int i = 0; i < 5; ++i) {
                if (soundEffects != null && soundEffects[i] != null) {
                    soundEffects[i].tick(delta);
                }
            }
            if (pathByBoat || pathBlocked) {
                pathByBoat = false;
            }
            for (int fili = 0; fili < pathXs.length; ++fili) {
                if (getLowBits(fili) == 4 && pathValid && !pathFound && pathClosed[fili]) {
                    handleKey(fili);
                }
            }
            if (MathUtil.isPointerPressed()) {
                if (state == 8 || state == 25) {
                    pathFound = !pathByAir;
                }
            }
            if (MathUtil.isPointerReleased()) {
                if (System.currentTimeMillis() < 100L && MathUtil.pointerX > 0 && MathUtil.pointerX < 240 && MathUtil.pointerY > 0 && MathUtil.pointerY < 320) {
                    pathByBoat = true;
                }
                if (pathFound) {
                    pathFound = false;
                }
            }
            if (stateChanged) {
                updateState(state, 0);
                stateChanged = false;
            }
            int n4 = frameCount;
            // count down the active timers of this screen and flag those that ran out
            for (int n6 = 0; n6 < 7; ++n6) {
                timerRepeat[n6] = false;
                if ((timerDurations[n6] == state || timerDurations[n6] == -1) && timerActive[n6] && timers[n6] > 0L) {
                    timers[n6] -= n4;
                    if (timers[n6] <= 0L) {
                        timerRepeat[n6] = true;
                        timers[n6] = 0L;
                    }
                }
            }
            updateState(state, 2);
            updateState(state, 3);
            if (stateLocked) {
                updateState(state, 1);
                stateLocked = false;
            }
            if (pathBlocked) {
                pathBlocked = false;
                pathRoadOnly = false;
                pathValid = true;
            }
            boolean b2 = true;
            for (int n7 = 0; n7 < pathXs.length; ++n7) {
                if (getLowBits(n7) != 0) {
                    Engine.updateChannel(n7);
                    if (Engine.isChannelFinished(n7)) {
                        if (getLowBits(n7) == 3) {
                            setState(n7, 4);
                            pathValid = true;
                        } else if (getLowBits(n7) == 6) {
                            pathBlocked = true;
                            setState(n7, 7);
                        } else if (getLowBits(n7) == 7) {
                            setState(n7, 0);
                        }
                    }
                }
                if (!pathValid && !Engine.isChannelFinished(n7)) {
                    b2 = false;
                }
            }
            if (!pathValid) {
                pathValid = b2;
            }
            for (int n8 = 0; n8 < pathXs.length; ++n8) {
                if (getLowBits(n8) == 4) {
                    Engine.advanceChannel(n8, frameCount);
                }
            }
            if (MathUtil.isPointerReleased()) {
                pathByAir = false;
            }
            // follow the device volume while sound is playing
            if (menuArrowDown && !gameStarted && state != 3 && exploreXs != null && exploreXs[118] != 2) {
                try {
                    final Controllable controllable;
                    if ((controllable = Panel.getControllable(0)) != null) {
                        int level = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel();
                        if (!exploring) {
                            level = 80;
                        }
                        if (level < 1) {
                            level = 1;
                        }
                        if (keyboardRow != level) {
                            keyboardRow = level;
                            if (level > 95) {
                                level = 100;
                            } else if (level < 1) {
                                level = 1;
                            }
                            menuArrowTimer = level;
                            saveSys();
                        }
                    }
                }
                catch (Exception ex) {}
            }
            applyPendingScreen();
            for (int n10 = 0; n10 < keyBuffer.length; ++n10) {
                if (keyBuffer[n10] > 0) {
                    keyBuffer[n10] = 0;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void broadcastEvent(final int n) {
        MapUnit.actionTakenThisTurn = false;
        MapUnit mapUnit = null;
        for (int i = 0; i < pendingUnits.size; ++i) {
            mapUnit = (MapUnit) pendingUnits.items[i];
            mapUnit.tick(n);
        }
        for (int j = 0; j < unitStack.size; ++j) {
            mapUnit = (MapUnit) unitStack.items[j];
            mapUnit.tick(n);
        }
        for (int k = 0; k < unitPath.size; ++k) {
            mapUnit = (MapUnit) unitPath.items[k];
            mapUnit.tick(n);
        }
        if (hasEntry(9) && activeUnit != null) {
            requestScreen(48, 1);
            addEffect(activeUnit.posX, activeUnit.posY, 6, true);
            removeUnit(activeUnit, true, true);
            updateStatusPanel(true);
        }
    }

    static void refreshTotals(final boolean b, final boolean b2) {
        if (b) {
            computeRates();
            gold += scienceIncome - goldIncome;
        }
        if (b2 && spaceshipParts != -1) {
            scienceRate += sumField(scrollY, 19);
        }
        taxRate = MathUtil.min(sumField(scrollY, 23), 999);
        combatResult = computeWeightedScore(scrollY);
        final int sumField = sumField(scrollY, 2);
        final int computeExpenses = computeExpenses();
        final int revenue = sumRevenue(scrollY) - combatFrame;
        attackStrength = sumField + combatResult + tickCount - computeExpenses - revenue;
        gold = MathUtil.min(gold = MathUtil.max(0, gold), 99999);
        final int tier = computeBalanceTier();
        if (tier != defenseStrength) {
            updateStatusPanel(true);
        }
    }

    public static void computeRates() {
        scienceIncome = sumField(scrollY, 15);
        scienceIncome += sumField(scrollY, 16);
        goldIncome = computeRepairCost();
        goldIncome += computeUpkeep();
        goldIncome += computeLevelScore() / 10;
    }

    private static int computeExpenses() {
        int i = 2 * countEntitiesOfKind(scrollY);
        if(isMarked(1)) {
            for(int j = 0; j < pendingUnits.size; j++) {
                MapUnit mapunit = (MapUnit)pendingUnits.items[j];
                if(isPlayerUnit(mapunit) && mapunit.isAlive() && mapunit.isExempt())
                    i--;
            }
        }

        return i;
    }

    private static int sumRevenue(final int n) {
        int n2 = 0;
        for (int i = 0; i < pendingUnits.size; ++i) {
            final MapUnit mapUnit = (MapUnit) pendingUnits.items[i];
            if (mapUnit.isAlive() && mapUnit.getOwner() == n && mapUnit.output != 0) {
                n2 += mapUnit.getRevenue(1);
            }
        }
        int n3 = n2 / 2;
        if (n == scrollY && isMarked(4)) {
            n3 += n3 * -25 / 100;
        }
        return n3;
    }

    private static void updateBalanceTier() {
        defenseStrength = computeBalanceTier();
    }

    private static int computeBalanceTier() {
        int n = 0;
        if (attackStrength >= 11) {
            n = 1;
        } else if (attackStrength >= 0) {
            n = 0;
        } else if (attackStrength > -10) {
            n = 2;
        } else if (attackStrength > -20) {
            n = 3;
        } else {
            n = 4;
        }
        return n;
    }

    private static void applyPendingScreen() {
        if (previousState != -1) {
            // state 0 goes back to the previous screen in the history ring
            if (previousState == 0 && stateTimer > 0) {
                --stateTimer;
                state = stateStack[stateTimer % 5];
            } else {
                stateStack[stateTimer % 5] = state;
                ++stateTimer;
                state = previousState;
            }
            previousState = -1;
            cursorX = 0;
            switch (state) {
                case 1:
                case 2:
                case 4:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                case 23:
                case 27:
                case 33: {
                    cursorX |= 8;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private static void goToScreen(final int n) {
        queueScreen(n, true, true);
    }

    private static void queueScreen(final int previousState, final boolean stateLocked, final boolean stateChanged) {
        GameScreen.nextState = state;
        GameScreen.previousState = previousState;
        if (stateLocked) {
            GameScreen.stateLocked = true;
        }
        if (stateChanged) {
            GameScreen.stateChanged = true;
        }
        justShown = true;
    }

    private static void resetScreen(final boolean b, final boolean b2) {
        queueScreen(0, true, b2);
    }

    // Runs one phase of a screen: 0 enters it, 1 leaves it, 2 updates it, 3 paints it.
    private static void updateState(int screen, int phase) {
        if (phase == 2) {
            frameQueued = false;
            if (textCursor != -1) {
                if (!MathUtil.isSuspended()) {
                    if (MathUtil.canRepaint()) {
                        short[] regions = null;
                        int offset = textCursor << 2;
                        if (!MathUtil.repaintArea(3, regions[offset], regions[offset + 1], regions[offset + 2], regions[offset + 3])) {
                            textCursor = -1;
                        }
                    }
                } else {
                    textCursor = -1;
                }
            }
            if (!soundReady) {
                soundReady = true;
                for (int i = 0; i < ambientSounds.length; i++) {
                    if (ambientSounds[i] != null) {
                        if (!ambientSounds[i].isFinished()) {
                            soundReady = false;
                            ambientSounds[i].update(frameCount);
                        } else {
                            ambientSounds[i] = null;
                        }
                    }
                }
            }
        } else if (phase == 3) {
            if ((cursorX & 0x10) != 0) {
                MathUtil.setColor(0);
                MathUtil.fillRect(0, 0, 240, 320);
            }
            if ((cursorX & 8) != 0) {
                MathUtil.drawImage(MathUtil.graphics, advisorImage, 0, 0, 20, false);
            }
            if ((cursorX & 4) != 0) {
                MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);
            }
            if (state != 4) {
                paintOverlay(MathUtil.graphics, false);
            }
        }

        switch (screen) {
            case 1:
                switch (phase) {
                    case 0:
                        scrollSpeedY = 0;
                        MathUtil.tileSize = 33;
                        layoutTable = new int[12][];
                        layoutTable[0] = new int[0];
                        layoutTable[parseIndex("/1")] = new int[2];
                        layoutTable[parseIndex("/2")] = new int[4];
                        layoutTable[parseIndex("/3")] = new int[18];
                        layoutTable[parseIndex("/4")] = new int[34];
                        layoutTable[parseIndex("/5")] = new int[128];
                        layoutTable[parseIndex("/6")] = new int[35];
                        layoutTable[parseIndex("/7")] = new int[3];
                        layoutTable[parseIndex("/8")] = new int[2];
                        layoutTable[parseIndex("/9")] = new int[15];
                        layoutTable[parseIndex("/10")] = new int[0];
                        layoutTable[parseIndex("/11")] = new int[61];
                        Panel.setScreenSize(240, 320);
                        Panel.createLayer(0, 30, 30, 240, 320, 0);
                        Engine.setBackground(advisorImage = Panel.getLayerImage(0));
                        MathUtil.openPack("/7");
                        backgroundImage = loadImage(1, false);
                        MathUtil.closePack();
                        showScreen(3);
                        for (int i = 0; i < pathYs.length; i++) {
                            pathYs[i] = -1;
                            pathCosts[i] = -1;
                        }
                        loadResources();
                        MathUtil.resetClock();
                        setTimer(0, 4000L, -1);
                        break;
                    case 2:
                        switch (scrollSpeedY) {
                            case 0:
                                if (isTimerExpired(0)) {
                                    MathUtil.openPack("/7");
                                    backgroundImage = loadImage(2, false);
                                    showScreen(3);
                                    backgroundImage = loadImage(0, false);
                                    markLoaded(parseIndex("/7"), 0);
                                    MathUtil.closePack();
                                    scrollSpeedY++;
                                    setTimer(0, 4000L, -1);
                                }
                                break;
                            case 1:
                                initGame();
                                scrollSpeedY++;
                                break;
                            case 2:
                                if (isTimerExpired(0)) {
                                    setLevelData(2, priceTable, false);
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
                        int spritePack = parseIndex("/4");
                        releaseSprite(spritePack, unitSprites, 32, soundEffects, getLoadFlags(spritePack, 32));
                        break;
                    }
                    case 2:
                        if (nextState == 3) {
                            exploreXs[118] = 2;
                            showMessageKey(6, 0, 62);
                            break;
                        }
                        if (MathUtil.getKey() == 5) {
                            goToScreen(4);
                        }
                        break;
                    case 3:
                        if (nextState == 12 && randomChance()) {
                            cursorSprites[0].drawString(MathUtil.graphics, MathUtil.getText(40), 120, 277, 17);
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
                        techCount = 0;
                        techLevel = 1;
                        needsRedraw = true;
                        popupY = 0;
                        popupWidth = 0;
                        popupHeight = 0;
                        popupType = 0;
                        popupX = 0;
                        popupLines = 0;
                        popupScroll = 0;
                        popupSelection = 0;
                        minimapX = 75;
                        minimapY = 160;
                        if (ambientSounds != null) {
                            for (int i = 0; i < ambientSounds.length; i++) {
                                ambientSounds[i] = null;
                            }
                        }
                        soundReady = true;
                        if (menuAnimating = exploreXs != null && exploreXs[118] == 0 && isSoundReady(0)) {
                            menuAnimating = Panel.getLayerState(0) == 31;
                        }
                        if (!menuAnimating) {
                            resetCommand();
                        }
                        switch (menuItemCount) {
                            case 2:
                            case 3:
                                break;
                            case 4:
                                research = 0;
                                break;
                            case 5:
                                research = 0;
                                break;
                            case 6:
                                research = 0;
                                break;
                            case 7:
                                research = 1;
                                break;
                            case 8:
                                research = 2;
                                break;
                            case 9:
                                research = 2;
                                break;
                            case 10:
                                research = 3;
                                break;
                            case 11:
                                research = 3;
                                break;
                            case 12:
                                research = 4;
                                break;
                            case 13:
                                research = 4;
                                break;
                            case 14:
                                research = 4;
                                break;
                            case 15:
                                research = 5;
                                break;
                            case 16:
                                research = 5;
                                break;
                            case 17:
                                research = 5;
                                break;
                            default:
                                research = 0;
                                break;
                        }
                        researchCost = research;
                        int textId = -1;
                        int textCount = 0;
                        switch (layoutHeight) {
                            case 8:
                            case 10:
                                if (!musicLooping) {
                                    if (soundEnabled) {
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
                        int firstText = textCount > 1 ? MathUtil.randomRange(456, 471) : textId;
                        Engine.setItemVisible(45, 8, firstText != -1);
                        Engine.setItemVisible(45, 7, firstText != -1);
                        Engine.setItemTextId(45, 7, firstText);
                        Engine.setItemTextId(45, 8, firstText + textCount);
                        if (musicEnabled) {
                            updateMapScreen(1);
                        }
                        layoutDirty = false;
                        loadBonusSprites();
                        paletteColors = new int[12];
                        rowOffsets = new int[12];
                        if (!menuClosing) {
                            resetGameState();
                        }
                        layoutWidth = -1;
                        if (!soundEnabled) {
                            for (int i = 0; i < techProgress.length; i++) {
                                techProgress[i] = -1;
                            }
                            if (!musicPlaying) {
                                combatRound = 0;
                            }
                        }
                        Engine.setItemVisible(45, 14, true);
                        boolean fullLoad = layoutHeight != 2;
                        if (!fullLoad) {
                            showScreen(14);
                        }
                        Engine.setItemVisible(45, 0, fullLoad);
                        Engine.setItemVisible(45, 3, fullLoad);
                        Engine.setItemVisible(45, 4, fullLoad);
                        Engine.setItemVisible(45, 1, fullLoad);
                        Engine.setItemVisible(45, 2, fullLoad);
                        updateProgress(0);
                        Engine.setItemText(45, 14, MathUtil.getText(892));
                        setStateWith(45, 4);
                        break;
                    }
                    case 2:
                        if (menuClosing) {
                            menuClosing = false;
                            break;
                        }
                        if (menuAnimating) {
                            menuAnimating = isSoundReady(0);
                            break;
                        }
                        if (menuOpen) {
                            menuSound.update(frameCount);
                        }
                        if (layoutDirty) {
                            Engine.setItemTextId(45, 14, 40);
                            Engine.setItemVisible(45, 14, randomChance());
                            Engine.measureItem(45, 12);
                            Engine.setItemWidth(45, 11, Engine.itemWidth);
                            if (MathUtil.getKey() == 5) {
                                goToScreen(layoutHeight);
                            }
                            break;
                        }
                        Engine.setItemText(45, 14, MathUtil.getText(892));
                        Engine.setItemVisible(45, 14, randomChance());
                        if (Engine.isLayoutReady(45)) {
                            long startTime = System.currentTimeMillis();
                            do {
                                if (layoutWidth == -1) {
                                    propagateFlags();
                                    markResource("/4", 26, 12, -1);
                                    markResource("/4", 7, 12, -1);
                                    markResource("/4", 9, 12, -1);
                                    markResource("/2", 0, 12, -1);
                                    markResource("/2", 1, 12, -1);
                                    markResource("/3", 0, 0, 0);
                                    markResource("/3", 1, 0, 0);
                                    markResource("/4", 19, 12, -1);
                                    markResource("/4", 18, 12, -1);
                                    markResource("/4", 30, 12, -1);
                                    markResource("/4", 8, 12, -1);
                                    markResource("/4", 2, 32, -1);
                                    markResource("/4", 4, 12, -1);
                                    markResource("/4", 6, 12, -1);
                                    markResource("/4", 31, 16, -1);
                                    markResource("/4", 23, 12, -1);
                                    markResource("/4", 11, 12, -1);
                                    markResource("/6", 4, 280, -1);
                                    markResource("/6", 16, 280, -1);
                                    markResource("/6", 2, 280, -1);
                                    markResource("/6", 6, 280, -1);
                                    markResource("/6", 13, 280, -1);
                                    markResource("/6", 3, 280, -1);
                                    markResource("/6", 21, 12, -1);
                                    markResource("/6", 18, 128, -1);
                                    markResource("/6", 15, 128, -1);
                                    markResource("/6", 31, 12, -1);
                                    markResource("/6", 26, 136, -1);
                                    markResource("/6", 28, 12, -1);
                                    markResource("/6", 24, 12, -1);
                                    markResource("/6", 19, 12, -1);
                                    markResource("/6", 20, 12, -1);
                                    markResource("/11", 0, 0, 0);
                                    markResource("/11", 31, 0, 0);
                                    processEvents(45);
                                    processEvents(13);
                                    processEvents(15);
                                    markResource("/8", 1, -1, -1);
                                    switch (layoutHeight) {
                                        case 2:
                                            markResource("/4", 32, 0, 0);
                                            markResource("/4", 33, 136, -1);
                                            // falls through
                                        case 4:
                                        case 7:
                                        case 11:
                                            markResource("/7", 0, 0, 0);
                                            processEvents(0);
                                            processEvents(6);
                                            markResource("/4", 0, 4, 1);
                                            processEvents(23);
                                            processEvents(54);
                                            markResource("/11", 1, 0, 0);
                                            markResource("/11", 5, 0, 0);
                                            break;
                                        case 6:
                                            markResource("/6", 25, 12, -1);
                                            processEvents(20);
                                            break;
                                        default:
                                            markResource("/3", menuItemCount, 0, 0);
                                            markResource("/6", 29, 12, -1);
                                            markResource("/6", 30, 16, -1);
                                            markResource("/6", 33, 12, -1);
                                            markResource("/4", 25, 12, -1);
                                            markResource("/4", 10, 12, -1);
                                            markResource("/4", 27, 12, -1);
                                            markResource("/4", 28, 12, -1);
                                            markResource("/4", 20, 128, -1);
                                            markResource("/4", 14, 16, -1);
                                            markResource("/4", 24, 12, -1);
                                            processEvents(10);
                                            processEvents(12);
                                            processEvents(61);
                                            processEvents(41);
                                            processEvents(29);
                                            processEvents(59);
                                            processEvents(60);
                                            processEvents(22);
                                            processEvents(18);
                                            processEvents(26);
                                            processEvents(1);
                                            markResource("/4", 13, 16, -1);
                                            markResource("/4", 15, 128, -1);
                                            markResourceFlags("/4", 16, 16, -1, true);
                                            markResource("/6", 17, 12, -1);
                                            markResource("/6", 32, 12, -1);
                                            for (int i = 0; i < 24; i++) {
                                                if (isAllowed(i, research)) {
                                                    MapUnit template = createUnit(1, 4, i, false);
                                                    if (23 == i) {
                                                        markResource("/6", template.typeId, 12, -1);
                                                    } else {
                                                        markResource("/6", template.typeId, 128, -1);
                                                    }
                                                }
                                            }
                                            if (research < 3) {
                                                markResource("/6", 25, 12, -1);
                                            } else {
                                                markResource("/6", 27, 12, -1);
                                            }
                                            markResource("/9", 0, -1, -1);
                                            markResource("/11", 3, 0, 0);
                                            markResource("/11", 10, 0, 0);
                                            markResource("/11", 4, 0, 0);
                                            markResource("/11", 29, 0, 0);
                                            markResource("/11", 46, 0, 0);
                                            markResource("/11", 32, 0, 0);
                                            markResource("/11", 37, 0, 0);
                                            markResource("/11", 54, 0, 0);
                                            markResource("/11", 35, 0, 0);
                                            markResource("/11", 30, 0, 0);
                                            markResource("/11", 41, 0, 0);
                                            markResource("/11", 28, 0, 0);
                                            markResource("/11", 38, 0, 0);
                                            markResource("/11", 34, 0, 0);
                                            markResource("/11", 36, 0, 0);
                                            markResource("/11", 33, 0, 0);
                                            markResource("/11", 44, 0, 0);
                                            markResource("/11", 43, 0, 0);
                                            markResource("/11", 39, 0, 0);
                                            markResource("/11", 42, 0, 0);
                                            markResource("/11", 40, 0, 0);
                                            markResource("/11", 58, 0, 0);
                                            markResource("/11", 57, 0, 0);
                                            markResource("/11", 60, 0, 0);
                                            markResource("/11", 47, 0, 0);
                                            markResource("/11", 50, 0, 0);
                                            markResource("/11", 51, 0, 0);
                                            markResource("/11", 52, 0, 0);
                                            markResource("/11", 53, 0, 0);
                                            markResource("/11", 48, 0, 0);
                                            markResource("/11", 59, 0, 0);
                                            markResource("/11", 56, 0, 0);
                                            markResource("/11", 55, 0, 0);
                                            markResource("/11", 45, 0, 0);
                                            for (int i = 0; i < 21; i++) {
                                                markResource("/11", i + 6, 0, 0);
                                            }
                                            break;
                                    }
                                    if (menuOpen) {
                                        markResource("/6", menuIndex, 12, -1);
                                    }
                                    // Release whatever is no longer required
                                    for (int pack = 0; pack < layoutTable.length; pack++) {
                                        String name;
                                        if ((name = resourcePath(pack)).equals("/4")) {
                                            updateSprites(parseIndex("/4"), unitSprites, soundEffects);
                                        } else if (name.equals("/6")) {
                                            updateSprites(parseIndex("/6"), iconSprites, null);
                                        } else if (name.equals("/2")) {
                                            updateSprites(parseIndex("/2"), cursorSprites, null);
                                        } else {
                                            if (name.equals("/7")) {
                                                int imagePack = parseIndex("/7");
                                                for (int i = 0; i < layoutTable[imagePack].length; i++) {
                                                    int flags;
                                                    if (((flags = getLoadFlags(imagePack, i)) & 2) != 0 || resourcesLoaded) {
                                                        setFlagBits(imagePack, i, flags & ~4);
                                                        backgroundImage = null;
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            if (name.equals("/3")) {
                                                int levelPack = parseIndex("/3");
                                                for (int i = 0; i < layoutTable[levelPack].length; i++) {
                                                    int flags;
                                                    if (((flags = getLoadFlags(levelPack, i)) & 2) != 0 || resourcesLoaded) {
                                                        setFlagBits(levelPack, i, (flags & ~4) & ~2);
                                                        tiles = null;
                                                        tileCache = null;
                                                        pendingUnits.clear();
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            if (name.equals("/8")) {
                                                int textPack = parseIndex("/8");
                                                for (int i = 0; i < layoutTable[textPack].length; i++) {
                                                    int flags;
                                                    if (((flags = getLoadFlags(textPack, i)) & 2) != 0 || resourcesLoaded) {
                                                        setFlagBits(textPack, i, flags & ~4);
                                                        MathUtil.freeResource(i);
                                                    }
                                                }
                                            } else if (name.equals("/9")) {
                                                productionLists = null;
                                                int aiPack = parseIndex("/9");
                                                for (int i = 0; i < layoutTable[aiPack].length; i++) {
                                                    setFlagBits(aiPack, i, 0);
                                                }
                                            } else if (name.equals("/11")) {
                                                clearSoundFlags();
                                            }
                                        }
                                    }
                                    nearbyUnits.clear();
                                    homeTile = null;
                                    nearbyCities.clear();
                                    visibleUnits.clear();
                                    routeCache = null;
                                    System.gc();
                                } else if (paletteColors[layoutWidth] != 0) {
                                    int pack;
                                    if ((pack = layoutWidth) == parseIndex("/7")) {
                                        int imagePack = parseIndex("/7");
                                        int i = 0;
                                        while (true) {
                                            if (i >= layoutTable[imagePack].length) {
                                                throw new RuntimeException("No sprites for loading!");
                                            }
                                            if ((getLoadFlags(imagePack, i) & 1) != 0) {
                                                new StringBuffer().append("Load image: ").append(i);
                                                markLoaded(imagePack, i);
                                                backgroundImage = loadImage(i, false);
                                                break;
                                            }
                                            i++;
                                        }
                                    } else if (pack == parseIndex("/3")) {
                                        loadResource(pack);
                                    } else if (pack == parseIndex("/4")) {
                                        loadFirstSprite("/4", unitSprites);
                                    } else if (pack == parseIndex("/2")) {
                                        int font = loadFirstSprite("/2", cursorSprites);
                                        cursorSprites[font].setMetrics((short[]) MathUtil.getResource(font + 2));
                                        if ((getLoadFlags(parseIndex("/2"), font) & 0x10) != 0) {
                                            buildMenu(font);
                                        }
                                    } else if (pack == parseIndex("/6")) {
                                        loadFirstSprite("/6", iconSprites);
                                    } else if (pack == parseIndex("/8")) {
                                        loadTextResources();
                                    } else if (pack == parseIndex("/9")) {
                                        loadAiData();
                                    } else if (pack == parseIndex("/11")) {
                                        loadNextSound();
                                    }
                                    rowOffsets[layoutWidth]++;
                                }
                                if (layoutWidth == -1 || rowOffsets[layoutWidth] == paletteColors[layoutWidth]) {
                                    if (++layoutWidth == saveData.length) {
                                        if (layoutReady) {
                                            menuOpen = false;
                                            layoutDirty = true;
                                        } else {
                                            goToScreen(layoutHeight);
                                        }
                                    } else {
                                        if (paletteColors[layoutWidth] > 0) {
                                            new StringBuffer().append("Open pack: ").append(layoutWidth);
                                            MathUtil.openPack(new StringBuffer().append("/").append(layoutWidth).toString());
                                        }
                                        rowOffsets[layoutWidth] = 0;
                                    }
                                    break;
                                }
                            } while (System.currentTimeMillis() - startTime < 30L);
                            int packSize = layoutWidth < saveData.length ? paletteColors[layoutWidth] : 0;
                            menuScroll = packSize > 0 ? rowOffsets[layoutWidth] * saveData[layoutWidth] / packSize : 0;
                            for (int i = 0; i < layoutWidth; i++) {
                                menuScroll += saveData[i];
                            }
                            updateProgress(menuScroll);
                        }
                        break;
                    case 3:
                        if (menuOpen) {
                            int x = lerp(menuX, menuWidth, menuScroll, 100, false);
                            int y = lerp(menuY, menuHeight, menuScroll, 100, false);
                            menuSound.setPosition(x, y);
                            menuSound.draw();
                        }
                        break;
                    case 1:
                        releaseState(45);
                        saveData = null;
                        paletteColors = null;
                        rowOffsets = null;
                        MathUtil.closePack();
                        menuSound = null;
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
                        MathUtil.clearKeys();
                        animationFrame = 0;
                        frameDelay = musicIndex == 1 ? 0 : scrollY;
                        showScreen(musicIndex == 1 ? 0 : 16);
                        drawInfoPanel();
                        holdState(8);
                        break;
                    case 1:
                        resetState(8);
                        break;
                    case 2:
                        animationFrame++;
                        if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) {
                            if (musicIndex == 1) {
                                exploreXs[4] = (byte) frameDelay;
                                saveCiv();
                            } else {
                                scrollY = frameDelay;
                            }
                            requestScreen(31, 1);
                            goToScreen(musicIndex == 1 ? 7 : 24);
                        }
                        if (MathUtil.getKey() == 19 && animationFrame >= 10) {
                            requestScreen(31, 1);
                            goToScreen(musicIndex == 1 ? 4 : 24);
                        }
                        if (MathUtil.getKey() == 3) {
                            if (--frameDelay < 0) {
                                frameDelay = 20;
                            } else if (frameDelay == 4) {
                                frameDelay--;
                            }
                            drawInfoPanel();
                            showScreen(musicIndex == 1 ? 2 : 16);
                            Engine.refreshLayer(8);
                            requestScreen(31, 1);
                            break;
                        }
                        if (MathUtil.getKey() == 4) {
                            if (++frameDelay > 20) {
                                frameDelay = 0;
                            } else if (frameDelay == 4) {
                                frameDelay++;
                            }
                            drawInfoPanel();
                            showScreen(musicIndex == 1 ? 2 : 16);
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
                        MathUtil.setColor(0);
                        MathUtil.fillRect(0, 0, 240, 320);
                        dialogType = 0;
                        dialogUnit = new MapUnit(25, 4, 4, 0);
                        dialogUnit.setActive(true);
                        lastTickTime = System.currentTimeMillis();
                        break;
                    case 2:
                        if (dialogType == 20) {
                            lastTickTime -= System.currentTimeMillis();
                            MathUtil.setColor(0);
                            MathUtil.fillRect(0, 0, 240, 320);
                            MathUtil.setColor(0xffffff);
                            MathUtil.setFont(Font.getFont(0, 0, 0));
                            dialogType = 0;
                            lastTickTime = System.currentTimeMillis();
                        } else {
                            for (int i = 0; i < 200; i++) {
                                dialogUnit.draw(MathUtil.graphics, true);
                            }
                        }
                        dialogType++;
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
                        if (nextState == 3) {
                            updateMapScreen(0);
                            requestMenu(6 + scrollY, 1);
                        }
                        showScreen(4);
                        setAllStatesDone();
                        setStateWith(61, 2);
                        Engine.setItemText(7, 4, formatIntPair(92, 139 + scrollY));
                        Engine.setItemFrame(7, 1, 0 + scrollY);
                        Engine.setItemText(7, 5, formatIntPair(160, 161 + scrollY));
                        Engine.setItemTextId(7, 6, 182 + scrollY);
                        String[] args = new String[2];
                        args[0] = MathUtil.getText(204 + scrollY);
                        args[1] = MathUtil.getText(844 + eventData[scrollY][0]);
                        Engine.setItemText(7, 7, formatKey(203, args));
                        setStateWith(7, 2);
                        break;
                    }
                    case 2:
                        if (consumeActionPress()) {
                            saveStates(state);
                            requestBackIfIdle();
                            goToScreen(14);
                            break;
                        }
                        if (MathUtil.getKey() == 18 || MathUtil.getKey() == 5) {
                            requestScreen(31, 1);
                            goToScreen(8);
                        }
                        if (MathUtil.getKey() == 18) {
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
                updateScrollList(phase);
                break;

            case 12:
                switch (phase) {
                    case 0:
                        if (subState != 23 && subState != 9 && subState != 7 && subState != 6 && subState != 9) {
                            inputDelay = 1;
                        } else {
                            inputDelay = 0;
                        }
                        if (subState == 17 || isEnabled(61) || subState == 30 || subState == 16 || subState == 19 || subState == 20) {
                            Engine.setItemVisible(3, 8, false);
                        }
                        if (subState == 5) {
                            Engine.setItemVisible(3, 7, true);
                        }
                        showScreen(subStateSelection);
                        Engine.setItemText(subStateCount, subStateValue, titleText);
                        if (scrollTextDone) {
                            Engine.setItemFrame(subStateCount, subStateTimer, scrollTextOffset);
                            Engine.setItemActive(subStateCount, subStateTimer, true);
                            if (subStateStep != -1) {
                                Engine.setItemVisible(subStateCount, subStateStep, confirmResult);
                                Engine.setItemFrame(subStateCount, subStateStep, scrollTextSpeed);
                            }
                            if (subStateCount == 35) {
                                Engine.setItemTextId(subStateCount, 2, 1570);
                                if (subState != 21 && subState != 22) {
                                    String title = new StringBuffer().append(MathUtil.getText(161 + titleY)).append(" (")
                                            .append(MathUtil.getText(139 + titleY)).append(")").toString();
                                    Engine.setItemText(subStateCount, 3, title);
                                    Engine.setItemVisible(subStateCount, 3, true);
                                    int doneFrame = isEntryDone(titleY) ? 1 : 0;
                                    Engine.setItemVisible(subStateCount, 5, subState != 23);
                                    Engine.setItemFrame(subStateCount, 5, doneFrame);
                                } else {
                                    Engine.setItemTextId(subStateCount, 2, 530);
                                    Engine.setItemVisible(subStateCount, 3, false);
                                    Engine.setItemVisible(subStateCount, 5, false);
                                }
                                Engine.setItemVisible(subStateCount, 7, confirmOpen);
                                Engine.setItemVisible(subStateCount, 9, confirmOpen);
                                Engine.setItemVisible(subStateCount, 8, confirmOpen);
                                if (confirmOpen) {
                                    Engine.setItemText(subStateCount, 9, String.valueOf(titleX));
                                }
                            }
                        } else {
                            Engine.setItemFrame(9, 4, 41);
                            Engine.setItemVisible(subStateCount, 7, subState == 7);
                            Engine.measureItem(subStateCount, subStateValue);
                            short[] lines = cursorSprites[Engine.itemSprite].wrapText(titleText, Engine.itemWidth, false);
                            int tallFrame = 0;
                            if (lines[0] >= 5) {
                                tallFrame = 1;
                            }
                            Engine.setItemFrame(subStateCount, 1, tallFrame);
                            Engine.measureItem(subStateCount, 1);
                            int buttonY = Engine.itemY + (unitSprites[Engine.itemSprite].getFrameHeight(Engine.itemFrame) >> 1);
                            Engine.setItemY(subStateCount, subStateTimer, buttonY);
                            Engine.setItemY(subStateCount, subStateStep, buttonY);
                        }
                        setAllStatesDone();
                        if (titleVisible) {
                            cancelState(subStateCount);
                            titleVisible = false;
                        }
                        holdState(subStateCount);
                        if (subState > 14) {
                            holdState(61);
                        }
                        if (nextState != 12) {
                            titleTimer = -1;
                        }
                        break;
                    case 2:
                        if (MathUtil.getKey() == 19 && nextState == 4 && subState != 5 && subState != 1) {
                            resetState(subStateCount);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e) {}
                            goToScreen(4);
                        }
                        if (consumeActionPress()) {
                            requestBackIfIdle();
                            captionText = titleText;
                            captionIndex = subState;
                            captionX = subStateSelection;
                            captionVisible = confirmOpen;
                            captionY = titleX;
                            chartX = 12;
                            goToScreen(14);
                            break;
                        }
                        if (goToX == subStateCount) {
                            if (pathBlocked) {
                                resetState(subStateCount);
                            }
                            if (pathFound) {
                                if (subState != 15 || goToY != subStateTimer) {
                                    requestScreen(31, 1);
                                }
                                if (goToY == 7) {
                                    resetScreen(true, true);
                                } else {
                                    int type = subState;
                                    int item = goToY;
                                    if (item == subStateTimer) {
                                        switch (type) {
                                            case 1:
                                            case 10:
                                                quitGame();
                                                break;
                                            case 2:
                                                resetSaves();
                                                setStatusText(MathUtil.getText(44), 15, true, true, 0);
                                                break;
                                            case 5:
                                                musicIndex = 1;
                                                goToScreen(5);
                                                break;
                                            case 6:
                                                exploreXs[118] = 0;
                                                requestMenu(1, 1);
                                                resetScreen(true, false);
                                                break;
                                            case 7: {
                                                musicPlaying = true;
                                                int target = 8;
                                                switch (chartX) {
                                                    case 10:
                                                        target = 10;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                setLevelData(target, priceTable, true);
                                                break;
                                            }
                                            case 8:
                                                menuClosing = true;
                                                showMessageKey(9, 0, 68);
                                                break;
                                            case 9:
                                                saveGame(musicIndex);
                                                loadLevelData(4, priceTable);
                                                break;
                                            case 11:
                                            case 12:
                                                menuClosing = true;
                                                musicLooping = true;
                                                musicPlaying = true;
                                                loadLevel(3, true);
                                                setFlagBits(parseIndex("/3"), menuItemCount, 0);
                                                loadLevelData(8, priceTable);
                                                break;
                                            case 13:
                                                menuClosing = true;
                                                loadLevelData(7, priceTable);
                                                break;
                                            case 15: {
                                                gold -= getUnitCost(activeUnit.carried);
                                                MapUnit cargo = activeUnit.carried;
                                                refreshStatus();
                                                activeUnit.completeCarried();
                                                computeRates();
                                                deselectUnit();
                                                goToScreen(8);
                                                if (cargo.category == 1) {
                                                    if (cargo.isSpecialUnit()) {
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
                                                if (activeUnit.carried.findAbility(35) != -1) {
                                                    activeUnit.carried = null;
                                                    recalcScores(activeUnit.getOwner());
                                                }
                                                refreshMap();
                                                refreshHud();
                                                goToScreen(8);
                                                break;
                                            case 17:
                                                addEntry(9, true);
                                                goToScreen(8);
                                                break;
                                            case 18:
                                                moveUnit(attackingUnit, defendingUnit);
                                                goToScreen(8);
                                                break;
                                            case 19:
                                                selectCurrentItem();
                                                justShown = true;
                                                goToScreen(8);
                                                break;
                                            case 20:
                                                resetTile(scrollStep);
                                                updateEntities();
                                                if (attackingUnit != null) {
                                                    if (hasEntry(21)) {
                                                        beginMove(attackingUnit);
                                                        removeEntry(21);
                                                    } else {
                                                        queueMove(attackingUnit);
                                                    }
                                                } else if (activeUnit != null) {
                                                    if (hasEntry(34)) {
                                                        finishMove(hoverTile);
                                                        removeEntry(34);
                                                    } else {
                                                        resetLastTile();
                                                    }
                                                }
                                                attackingUnit = null;
                                                goToScreen(subtitleWidth);
                                                break;
                                            case 21:
                                                if (research < leaderIndex) {
                                                    research++;
                                                }
                                                spaceshipParts = findBestRate();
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
                                                diplomacyStates[warTarget][1] = diplomacyStates[warTarget][2];
                                                cancelIdleOrder(warTarget);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (item == subStateStep) {
                                        switch (type) {
                                            case 1:
                                            case 2:
                                                resetScreen(true, true);
                                                break;
                                            case 5:
                                                goToScreen(24);
                                                break;
                                            case 6:
                                                exploreXs[118] = 2;
                                                resetScreen(true, false);
                                                break;
                                            case 7:
                                                deleteStore(getDataFileName(musicIndex));
                                                exploreXs[0] = clearBit(exploreXs[0], musicIndex);
                                                if (getSlotValue(4) != 2) {
                                                    exploreXs[3] = 0;
                                                }
                                                saveCiv();
                                                if (musicIndex == 0) {
                                                    goToScreen(24);
                                                    break;
                                                }
                                                if (exploreXs[3] == 0) {
                                                    goToScreen(5);
                                                    break;
                                                }
                                                goToScreen(7);
                                                break;
                                            case 8:
                                            case 10:
                                            case 12:
                                            case 13:
                                                dialogOpen = true;
                                                goToScreen(14);
                                                break;
                                            case 9:
                                                if (getSlotValue(4) != 2) {
                                                    exploreXs[3] = 0;
                                                    saveCiv();
                                                }
                                                loadLevelData(4, priceTable);
                                                break;
                                            case 11:
                                                loadLevelData(4, priceTable);
                                                break;
                                            case 15:
                                            case 16:
                                                goToScreen(18);
                                                break;
                                            case 17:
                                                goToScreen(8);
                                                break;
                                            case 18: {
                                                int value = getSellValue(attackingUnit);
                                                gold += value;
                                                refreshStatus();
                                                removeUnit(attackingUnit);
                                                goToScreen(8);
                                                break;
                                            }
                                            case 19:
                                                goToScreen(20);
                                                break;
                                            case 20:
                                                if (activeUnit != null) {
                                                    activeUnit.route.clear();
                                                    activeUnit.setPartner((MapUnit) null);
                                                }
                                                if (titleTimer != -1) {
                                                    showMenu(titleTimer, 0, subtitleText);
                                                    titleTimer = -1;
                                                } else {
                                                    goToScreen(subtitleWidth);
                                                }
                                                goToScreen(subtitleWidth);
                                                break;
                                            case 23:
                                                scrollStep = titleY;
                                                attackingUnit = null;
                                                titleTimer = 23;
                                                subtitleText = titleText;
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
                                                diplomacyStates[warTarget][1] = diplomacyStates[warTarget][3];
                                                cancelIdleOrder(warTarget);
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
                runHintStage(phase);
                break;

            case 14:
                updateScreen(phase);
                break;

            case 15:
                updateSettingsScreen(phase);
                break;

            case 16:
                updateMenu(phase);
                break;

            case 17:
                drawMenuState(phase);
                break;

            case 18:
                runState(phase);
                break;

            case 19:
                runTutorialStage(phase);
                break;

            case 20:
                handleResearchState(phase);
                break;

            case 21:
                runPanelState(phase);
                break;

            case 22:
                handleItemScreen(phase);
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
                        minimapOpen = false;
                        Engine.setItemVisible(30, 2, true);
                        if (nextState == 8) {
                            animationTargetX = screenWidth * 50 / 100;
                            animationTargetY = screenHeight * 50 / 100;
                            animationStep = 120;
                            animationSteps = 160;
                            animationX = listOffset;
                            animationY = listSize;
                            listOffset = listOffset * 50 / 100;
                            listSize = listSize * 50 / 100;
                            screenWidth = animationTargetX + animationStep / 2 - 120;
                            screenHeight = animationTargetY + animationSteps / 2 - 160;
                            Engine.setItemVisible(30, 0, false);
                            Engine.setItemVisible(30, 1, true);
                            Engine.measureItem(41, 0);
                            animationType = Engine.itemFrame;
                            Engine.itemFrame = 5;
                            Engine.updateItem(41, 0);
                            Engine.setItemActive(41, 0, false);
                            holdState(30);
                            holdState(61);
                            holdState(41);
                            flagImages = new Image[27];
                            Image source = iconImages[2];
                            int width = source.getWidth();
                            int height = source.getHeight();
                            int[] sourcePixels = new int[width * height];
                            int[] tinted = new int[width * height];
                            source.getRGB(sourcePixels, 0, width, 0, 0, width, height);
                            // Build tinted copies of the source image, keeping its alpha mask
                            for (int i = 0; i < 3; i++) {
                                System.arraycopy(sourcePixels, 0, tinted, 0, tinted.length);
                                int tint = overlayColors[i];
                                if (tinted != null) {
                                    for (int row = 0; row < height; row++) {
                                        for (int col = 0; col < width; col++) {
                                            int pixel = tinted[row * width + col];
                                            tinted[row * width + col] = makeColor(getAlpha(pixel) * getAlpha(tint) / 255,
                                                    getRed(tint), getGreen(tint), getBlue(tint));
                                        }
                                    }
                                }
                                flagImages[i] = Image.createRGBImage(tinted, width, height, true);
                            }
                        }
                        break;
                    case 1:
                        if (previousState == 8) {
                            unloadOverlays();
                            Engine.setItemVisible(30, 2, false);
                            Engine.setItemVisible(30, 0, true);
                            Engine.setItemVisible(30, 1, false);
                            Engine.setItemFrame(41, 0, animationType);
                            Engine.setItemActive(41, 0, animationType != 5);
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
                        viewToWorld(minimapX, minimapY, softKeyLabels);
                        int worldX = softKeyLabels[0];
                        int worldY = softKeyLabels[1];
                        animationTargetX = worldX - animationStep / 2;
                        animationTargetY = worldY - animationSteps / 2;
                        animationTargetX = MathUtil.min(animationTargetX, centerX * listOffset - animationStep);
                        animationTargetX = MathUtil.max(animationTargetX, clipWidth * listOffset);
                        animationTargetY = MathUtil.min(animationTargetY, centerY * listSize - animationSteps);
                        animationTargetY = MathUtil.max(animationTargetY, clipHeight * listSize);
                        resetScroll();
                        if (MathUtil.getKey() == 19) {
                            goToScreen(8);
                        }
                        break;
                    }
                    case 3:
                        paintCameraView(MathUtil.graphics);
                        break;
                    default:
                        break;
                }
                break;

            case 26:
                updateStorage(phase);
                break;

            case 27:
                updateTeamMenu(phase);
                break;

            case 28:
                updateStatsMenu(phase);
                break;

            case 29:
                updateLevelMenu(phase);
                break;

            case 30:
                handleTechState(phase);
                break;

            case 31:
                runStep(phase);
                break;

            case 32:
                introScreen(phase);
                break;

            case 33:
                endScreen(phase);
                break;

            default:
                break;
        }
        processFrame(phase);
    }

    public static void addEntry(int id) {
        addEntry(id, false);
    }

    public static void addEntry(int id, boolean negate) {
        if (negate) {
            id = -id;
        }
        for (int i = 0; i < keyBuffer.length; i++) {
            if (keyBuffer[i] == id) {
                return;
            }
        }
        for (int i = 0; i < keyBuffer.length; i++) {
            if (keyBuffer[i] == 0) {
                keyBuffer[i] = id;
                return;
            }
        }
    }

    private static void removeEntry(int id) {
        for (int i = 0; i < keyBuffer.length; i++) {
            if (MathUtil.abs(keyBuffer[i]) == id) {
                keyBuffer[i] = 0;
            }
        }
    }

    public static final boolean hasEntry(int id) {
        for (int i = 0; i < keyBuffer.length; i++) {
            if (MathUtil.abs(keyBuffer[i]) == id) {
                return true;
            }
        }
        return false;
    }

    private static void setLevelData(int x, byte [] raw, boolean flag) {
        layoutReady = flag;
        saveData = raw;
        layoutHeight = x;
        queueScreen(3, true, true);
    }
    private static void loadLevelData(int x, byte [] raw) {
        setLevelData(x, raw, false);
    }
    
    /**
     * Loads the bonus unit sprite for level modes 8 and 10.
     */
    private static final void loadBonusSprites() {
        menuOpen = false;
        if (layoutHeight == 8 || layoutHeight == 10) {
            menuOpen = true;
            int unitLevel;
            if (research < 3) {
                unitLevel = MathUtil.random(3, 12);
            } else {
                unitLevel = MathUtil.random(12, 21);
            }            
            MapUnit u = createUnit(1, 4, unitLevel, false);
            menuIndex = u.typeId;
            MathUtil.loadPack("/6");
            try {
                buildSprite(parseIndex("/6"), iconSprites, menuIndex, 12, -1);
            } catch (Exception ex) {
                // the sprite failed to load: pick another unit
                int retryLevel;
                if (research < 3) {
                    retryLevel = MathUtil.random(3, 12);
                } else {
                    retryLevel = MathUtil.random(12, 21);
                }
                u = createUnit(1, 4, retryLevel, false);
                menuIndex = u.typeId;
            }
            int frame = u.getStat(36);
            menuSound = new Panel();
            menuSound.setSprite(iconSprites[menuIndex]);
            menuSound.setAnimation(frame, -1);
            Engine.lookupRect(45, 5);
            menuX = Engine.rectX;
            menuY = Engine.rectY;
            Engine.lookupRect(45, 6);
            menuWidth = Engine.rectX;
            menuHeight = Engine.rectY;
        }
    } 

    private static void updateProgress(int p) {
        Engine.lookupRect(45, 12);
        Engine.setRectWidth(45, 11,
                 Engine.rectWidth * p / 100);
    }

    private static final boolean isAllowed(int id, int lv) {
        for (int i = 0, j = lv < 3 ? 0: 1; i < menuOrder[j].length; i++) {
            if (menuOrder[j][i] == id) {
                return true;
            }
        }
        return false;
    }
    
    private static void markResource(String parseInt, int id, int y, int x) {
        markResourceFlags(parseInt, id, y, x, false);
    }
    
    private static void markResourceFlags(String s, int c, int r, int dp, boolean force) {
        int q = Integer.parseInt(s.substring(1));
        int b = getLoadFlags(q, c);
        if (force) {
            b = (int) 0;
        }
        if ((b & (int) 1) == 0) {
            if ((b & (int) 4) != 0) {
                b &= ~(int) 2;
                layoutTable[q][c] = b;
            } else {
                layoutTable[q][c] = (r | 1) & 0xfff | (dp & 0xffff) << 16;
                paletteColors[q]++;
            }
        }
    }

    private static void propagateFlags() {
        for (int i = 0; i < layoutTable.length; i++) {
            for (int j = 0; j < layoutTable[i].length; j++) {
                if ((layoutTable[i][j] & (int) 4) != 0) {
                    layoutTable[i][j] |= (int) 2;
                }
            }
        }
    }

    private static int getLoadFlags(int q, int id) {
        int b = layoutTable[q][id] & 0xfff;
        return b;
    }
    private static int setFlagBits(int q, int id, int f) {
        return layoutTable[q][id] = layoutTable[q][id] & ~0xfff | f & 0xfff;
    }

    private static void loadResource(int resType) {
        for (int id = 0; id < layoutTable[resType].length; id++) {
            int b = getLoadFlags(resType, id);
            if ((b & (int) 1) != 0) {
                new StringBuffer().append("Load resource manual: ").append(id);
                int i = id;
                int q = resType;
                if (resourcePath(resType).equals("/3")) {
                    terrainData = MathUtil.readResource(i);
                    if (i == 0) {
                        applyBytes(terrainData);
                    } else if (i == 1) {
                        loadTileData(terrainData);
                    } else if (i == 2) {
                        if (musicLooping) {
                            loadLevel(3, false);
                        }else if( musicPlaying){
                            loadLevel(musicIndex, false);
                        } else {
                            readLevel(terrainData);
                            // 3 means a random choice
                            if (terrainLayerCount == 3) {
                                terrainLayerCount = MathUtil.random(0, 3);
                            }
                            mapPixelWidth = terrainLayers[terrainLayerCount][0];
                            mapPixelHeight = terrainLayers[terrainLayerCount][1];
                            viewHeight = terrainLayers[terrainLayerCount][2];
                            specialCount= 1;
                            if (riverCount == 3) {
                                riverCount = MathUtil.random(0, 3);
                            } 
                            viewX = riverLayers[riverCount][0];
                            mapHeight = riverLayers[riverCount][1];
                            if (roadCount == 3) {
                                roadCount = MathUtil.random(0, 3);
                            }
                            viewY = roadLayers[roadCount][2];
                            mapWidth = 1;
                            viewWidth = ownerData[mapWidth];
                            byte [][] sets;
                            placeSpecialTiles(tiles = buildTileGrid(sets = generateNoiseGrid()));
                            assignTileTypes();
                            fillPathTiles();
                            finalizeGrid();
                        }
                    } else {
                        if (musicLooping) {
                            loadLevel(3, false);
                        } else if(musicPlaying){
                            loadLevel(musicIndex, false);
                        } else {
                            readLevel(terrainData);
                            finalizeGrid();
                        }
                    }
                }
                markLoaded(resType, id);
                return;
            }
        }
    }

    private static int parseIndex(String q) {
        return Integer.parseInt(q.substring(1));
    }

    private static String resourcePath(int z) {
        return new StringBuffer().append("/").append(z).toString();
    }

    private static void loadTextResources() {
        int y = parseIndex("/8");
        for (int id = 0; id < layoutTable[y].length; id++) {
            int b = getLoadFlags(y, id);
            if ((b & (int) 1) != 0) {
                new StringBuffer().append("Load text: ").append(id);
                markLoaded(y, id);
                MathUtil.loadText("/8", id);
            }
        }
    }
    private static void markLoaded(int i, int id) {
        layoutTable[i][id] &= ~((int) 1);
        layoutTable[i][id] |= (int) 4;
    }

    private static int loadFirstSprite(String s, Sprite [] s1) {
        int q = parseIndex(s);
        for (int id = 0; id < layoutTable[q].length; id++) {
            int b = getLoadFlags(q, id);
            if ((b & (int) 1) != 0) {
                buildSprite(q,s1, id, b, layoutTable[q][id] >> 16 & 0xffff);
                new StringBuffer().append("Load sprite: ").append(id);
                return id;
            }
        }
        return -1;
    }

    private static final void buildSprite(int q, Sprite [] s1, int i, int b, int dp) {
        s1[i] = new Sprite();
        s1[i].load(MathUtil.readResource(i), 0);
        if ((b & (int) 4) != 0) {
            if (dp == 0) {
                s1[i].cacheFrames(0, 0, -1, -1);
            } else { // bit mask
                for (int bit = 0, m = s1[i].getLayerCount(); dp >> bit != 0
                        && bit < m; bit++) {
                    if (((dp >> bit) & 1) != 0) {
                        s1[i].cacheFrames(bit, 0, -1, -1);
                    }
                }
            }
        }
        if ((b & (int) 128) != 0) {
            if (dp == 0) {
                s1[i].prepareFrames(0, 0, -1);  
            } else { // bit mask
                for (int bit = 0, m = s1[i].getLayerCount(); dp >> bit != 0
                        && bit < m; bit++) {
                    if (((dp >> bit) & 1) != 0) {
                        s1[i].prepareFrames(bit, 0, -1);
                    }
                }
            }
        }
        if ((b & (int) 256) != 0) {
            // half-size copy of frame 0 with a dark outline
            Sprite p = s1[i];
            Image [] g = iconImages;
            final int r = 50;
            int my = 0;
            int ow = p.getFrameWidth(my);
            int oh = p.getFrameHeight(my);
            int w = ow * r / 100;
            int h = oh * r / 100;
            p.setRgbMode(true);
            p.prepareFrames(my, 0, 0);
            int [] argb1 = p.getRgb(my);
            int [] t = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x1 = 0; x1 < w; x1++) {
                    int oX = y * (100) / r;
                    int oY = x1 * 100 / r;
                    if ((oX < oh) && (oY < ow)) {
                        t[y * w + x1] = argb1[oX * ow + oY];
                    }
                }
            }
            int alpha_t = 240;
            if (t != null) {
                for (int y = 0; y < h; y++) {
                    for (int x1 = 0; x1 < w; x1++) {
                        int a = getAlpha(t[y * w + x1]);
                        if (a > alpha_t) {
                            // count transparent or outside pixels above and to the left
                            int edges = 0;
                            for (int yy = y - 1; yy <= y; yy++) {
                                for (int xx = x1 - 1; xx < x1; xx++) {
                                    if ((yy >= 0 && yy < h) && (xx >= 0 && xx < w)) {
                                        int diag = getAlpha(t[yy * w + xx]);
                                        if (diag < alpha_t) {
                                            edges++;
                                        }
                                    } else {
                                        edges++;
                                    }
                                }
                            }
                            if (edges > 0) {
                                t[y * w + x1] = 0xff000000;
                            }
                        }
                    }
                }
            }
            Image i2 = Image.createRGBImage(t, w, h, true);
            p.releaseRgb();
            p.setRgbMode(false);
            g[i] = i2;            
        }
        if ((b & (int) 16) != 0) {
            Sprite p = s1[i];
            if (q == parseIndex("/4")) {
                switch (i) {
                    case 1:
                        p.cacheFrames(0, 0, -1, -1);
                        p.finish();
                        break;
                    case 6:
                        p.cacheRange(0, 24, 27, -1);
                        p.keepFrame(0, 2);
                        p.keepFrame(0, 0);
                        if(Connection.isSoundEnabled()){
                            p.keepFrame(0, 32);
                        }
                        break;
                    case 11:
                        for (int j = 0; j < 24; j++) {
                            if (isAllowed(j, research)) {
                                p.keepFrame(0, j);
                            }
                        }
                        p.keepFrame(0, 24);
                        p.keepFrame(0, 25);
                        p.keepFrame(0, 26);
                        p.keepFrame(0, 27);
                        p.finish();
                        break;

                    case 31:
                        p.cacheRange(0, 0, p.getFrameCount(), -1);
                        for (int k = 1; k < p.getLayerCount(); k++) {
                            p.keepFrame(k, 0);
                        }
                        p.finish();
                       break;
                    case 13:
                        p.cacheFrames(0, 0, -1, -1);
                        p.finish();
                        break;
                    case 14:
                        for (int j = 0; j < p.getFrameCount(); j++) {
                            if (hasSide(j)) {
                                p.prepareFrames(0, j, j);
                            }
                        }
                        p.finish();
                        break;
                    case 16:
                        for (int j = 0; j < p.layerTotal; j++) {
                            if (hasSide(j)) {
                                for (int k = 0; k < 24; k++) {
                                    if (isAllowed(k, research)) {
                                        p.cacheRange(j, k << 1, (k << 1) + 2, -1);
                                    }
                                }
                            }
                        }
                        p.finish();
                        break;

                    default:
                        break;
                }
            } else if (q == parseIndex("/6")) {
                switch (i) {
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 13:
                    case 16:
                        p.prepareFrames(0, 0, 2);
                        p.cacheRange(0, 3, -1, -1);
                        break;
                    case 30:
                        p.cacheFrames(0, 0, -1, -1);
                        p.cacheFrames(1, 0, -1, -1);
                        p.finish();
                        break;
                    default:
                        break;
                }
            }
        }
        if ((b & (int) 8) != 0) {
            s1[i].finish();
        } else if((b & (int) 32) != 0 && Settings.lowMemory){
            s1[i].setLowMemory(true);
        }
        markLoaded(q, i);
    }

    private static void processEvents(int q) {
        int l = Engine.scriptLength(q);
        for (int id = 0; Engine.scriptPos < l; id++) {
            Engine.seekCommand(id);
            Engine.readArgs(Engine.command);
            switch (Engine.command) {
                case 0:
                case 12:
                    markResource("/4", Engine.argument, 12, -1);
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateSprites(int i, Sprite [] s1, Panel [] b) {
        for (int id = 0; id < layoutTable[i].length && id < s1.length; id++) {
            int b1 = getLoadFlags(i, id);
            if (((b1 & (int) 2) != 0) || resourcesLoaded) {
                if (id != 33) {                    
                    releaseSprite(i, s1, id, b, b1);
                }
            }
        }
    }

    private static void releaseSprite(int i, Sprite [] s1, int id, Panel [] b, int b1) {
        if (s1[id] != null) {
            for (int j = 0; b != null && j < b.length; j++) {
                if ((b[j] != null) && (b[j].getSprite() == s1[id])) {
                    b[j] = null;
                }
            }
            s1[id].dispose();
            s1[id] = null;
        }
        b1 &= ~((int) 4);
        b1 &= ~((int) 2);
        setFlagBits(i, id, b1);
    }

    private static void appendText(Sprite s, String str, int f_i) {
        for (int i = 0; i < str.length(); i++) {
            s.keepFrame(1, s.frameForChar(str.charAt(i)));
        }
    }

    private static Image loadImage(int id, boolean b) {
        byte [] data = null;
        Image h = null;
        try {
            data = MathUtil.readResource(id);
            h = MathUtil.createImage(data, 0, data.length);
        } catch (Throwable tt) {

        }
        return h;
    }

    private static void loadAiData() {
        productionLists = new byte[15][];
        for (int id = 0; id < productionLists.length; id++) {
            new StringBuffer().append("Load ai data: ").append(id);
            productionLists[id] = MathUtil.readResource(id);
        }
    }

    private static void buildMenu(int i) {
        Sprite s = cursorSprites[i];
        switch (i) {
            case 0:
                s.cacheFrames(0, 0, -1, -1);
                s.cacheFrames(1, 0, -1, -1);
                s.cacheFrames(2, 0, -1, -1);
                s.finish();
                         break;
            case 1:
                s.cacheFrames(0, 0, -1, -1);
                if(Connection.isSoundEnabled()) {
                    appendText(s,
                        MathUtil.getText(7),
                        1);
                }
                if(Connection.isVibrationEnabled()) {
                    appendText(s,
                        MathUtil.getText(8),
                        1);
                }
                s.finish();
                break;
            default:
                break;
        }
    }

    private static final void readLevel(byte [] raw) {
        pendingUnits.clear();
        leaderIndex = 0;
        beginRead(raw);
        try {
            mapPixelWidth = readUnsignedByte();
            tiles = new Tile[mapPixelHeight = readUnsignedByte()][mapPixelWidth];
            for (int j = 0; j < mapPixelHeight; j++) {
                for (int i = 0; i < mapPixelWidth; i++) {
                    int kId = readShort();
                    int k = kId;
                    int t = kId;
                    Tile tile = createTile(kId, true);
                    tile.row = j;
                    tile.col = i;
                    markResource("/6", tile.baseId, 12, -1);
                    if (tile.altId != -1) {
                        markResource("/6", tile.altId, 12, -1);
                    }
                    if (tile.secondaryId != -1) {
                        markResource("/6", tile.secondaryId, 12, -1);
                    }
                    tiles[j][i] = tile;
                }
            }
            // units on the map
            int c = readShort();
            for (int i = 0; i < c; i++) {
                int xId = readUnsignedByte();
                int yId = readUnsignedByte();
                int oId = readUnsignedByte();
                int uId = readShort();
                int sc = readUnsignedByte();
                MapUnit u = new MapUnit(uId, xId, yId, oId);
                for(int y = 0;y < sc; y++){
                    u.setStat(readUnsignedByte(), (short) readShort());
                }
                if (u.getStat(8) == 0) {
                    u.setStat(8, u.getStat(9));
                }
                pendingUnits.add(u);
                markResource("/6", uId, 12, -1);
                addSide(u.getStat(0));
            }

            int tc = readShort();
            for (int i = 0; i < tc; i++) {
                Tile gTile = getTile(readUnsignedByte(), readUnsignedByte());
                gTile.marked = true;
            }

            int ec;
            tileCache = new short[ec = readShort()][];
            for (int i = 0; i < ec; i++) {
                byte size = readByte();
                tileCache[i] = new short[size];
                byte trigger = readByte();
                byte conditionCount = readByte();
                int pos = 0;
                tileCache[i][pos++] = (short) trigger;
                tileCache[i][pos++] = (short) conditionCount;
                for (int j = 0; j < conditionCount; j++) {
                    tileCache[i][pos++] = (short) readByte();
                    tileCache[i][pos++] = (short) readShort();
                }
                byte action = readByte();
                byte argCount = readByte();
                tileCache[i][pos++] = (short) action;
                int argStart = pos;
                tileCache[i][pos++] = (short) argCount;
                for (int j = 0; j < argCount; j++) {
                    tileCache[i][pos++] = (short) readByte();
                    tileCache[i][pos++] = (short) readShort();
                }
                if (action == 3) {
                    int arg;
                    if ((arg = getTriggerParam(16, i, argStart)) == 0) {
                        leaderIndex++;
                    }
                } else if (action == 6) {
                    int arg;
                    addSide(arg = getTriggerParam(2, i, argStart));
                    replayYears[arg]++;
                } else if (action == 8) {
                    int arg = getTriggerParam(2, i, argStart);
                    replayScores[arg]++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        exploreYs = null;
    }

    private static final void applyBytes(byte [] raw) {
        beginRead(raw);
        try {
            movedUnits.clear();
            int count_4 = readShort();
            for (int i = 0; i < count_4; i++) {
                int frame = readUnsignedByte();
                int b = readShort();
                int d = readUnsignedByte();
                MapUnit x = new MapUnit(b, 0, 0, frame);
                for(int c = 0;c < d; c++){
                    x.setStat(readUnsignedByte(), (short) readShort());
                }
                 x.setStat(8, x.getStat(9));

                movedUnits.add(x);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        exploreYs = null;
    }

    private static final void loadTileData(byte[] data) {
        beginRead(data);
        try {
            int count = readShort();
            neighbourTiles = new Tile[count];
            for (int i = 0; i < count; i++) {
                int typeIdx = readShort();
                int primaryId = readShort();
                if (primaryId == 65535) {
                    primaryId = -1;
                }
                byte level = readByte();
                byte tileFlag = readByte();
                boolean special = readByte() == 1;
                int baseId = readShort();
                int altId = readShort();
                if (altId == 65535) {
                    altId = -1;
                }
                int secondaryId = readShort();
                if (secondaryId == 65535) {
                    secondaryId = -1;
                }
                byte kind = readByte();
                byte variantA = readByte();
                byte variantC = readByte();
                byte variantB = readByte();
                boolean solid = readByte() == 1;
                short extra = (short) readShort();
                byte edgeA = readByte();
                byte edgeB = readByte();
                byte edgeC = readByte();
                byte overlay = readByte();
                byte colorIndex = readByte();
                byte shapeIndex = readByte();
                byte edgeUp = readByte();
                byte edgeDown = readByte();
                byte edgeRight = readByte();
                byte edgeLeft = readByte();
                byte edgeFlags = readByte();
                Tile tile = new Tile();
                tile.solid = solid;
                tile.edgeUp = edgeUp;
                tile.edgeDown = edgeDown;
                tile.edgeRight = edgeRight;
                tile.edgeLeft = edgeLeft;
                tile.edgeFlags = edgeFlags;
                tile.shapeIndex = shapeIndex;
                tile.colorIndex = colorIndex;
                tile.overlay = overlay;
                tile.kind = kind;
                tile.secondaryId = secondaryId;
                tile.primaryId = primaryId;
                tile.variantB = variantB;
                tile.variantA = variantA;
                tile.variantC = variantC;
                tile.extra = extra;
                tile.row = 0;
                tile.col = 0;
                tile.level = level;
                tile.setEdgeA(edgeA);
                tile.setEdgeB(edgeB);
                tile.setEdgeC(edgeC);
                tile.tileFlag = tileFlag;
                tile.altId = altId;
                tile.baseId = baseId;
                tile.special = special;
                tile.typeIndex = typeIdx;
                neighbourTiles[i] = tile;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        leaderMoods = null;
    }

    public static final int getCurrentStepValue() {
        return tileIndices[terrainSize];
    }

    private static byte[][] generateNoiseGrid() {
        byte[][] noise = new byte[mapPixelHeight][mapPixelWidth];
        for (int row = 0; row < noise.length; row++) {
            for (int col = 0; col < noise[row].length; col++) {
                noise[row][col] = (byte) MathUtil.random(0, 127);
            }
        }
        int minVal = Integer.MAX_VALUE;
        int maxVal = Integer.MIN_VALUE;
        // smooth each cell with its six neighbours
        for (int r = 0; r < mapPixelHeight; r++) {
            for (int c = 0; c < mapPixelWidth; c++) {
                int sum = noise[r][c];
                int samples = 1;
                for (int dir = 0; dir < 6; dir++) {
                    decodeDirection(r, dir, softKeyLabels);
                    int nr = r + softKeyLabels[0];
                    int nc = c + softKeyLabels[1];
                    if (isInBounds(nr, nc)) {
                        sum += noise[nr][nc];
                        samples++;
                    }
                }
                int avg = sum / samples;
                minVal = MathUtil.min(minVal, avg);
                maxVal = MathUtil.max(maxVal, avg);
                noise[r][c] = (byte) avg;
            }
        }
        // stretch the values below and above 63 to the full range
        for (int r = 0; r < mapPixelHeight; r++) {
            for (int c = 0; c < mapPixelWidth; c++) {
                int v = noise[r][c];
                if (v < 63) {
                    v = (v - minVal) * 63 / (63 - minVal);
                } else if (v >= 63) {
                    v = 63 + (v - 63) * 63 / (maxVal - 63);
                }
                noise[r][c] = (byte) v;
            }
        }
        return noise;
    }

    private static Tile[][] buildTileGrid(byte[][] noise) {
        Tile[][] grid = new Tile[mapPixelHeight][mapPixelWidth];
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                byte n = noise[row][col];
                Tile tile;
                if (n <= mapHeight) {
                    int band = row * 127 / mapPixelHeight;
                    if (band < viewY) {
                        int roll = MathUtil.random(0, 3);
                        if (roll == 0) {
                            tile = createTile(40, true);
                        } else {
                            tile = createTile(43, true);
                        }
                    } else {
                        tile = createTile(43, true);
                    }
                } else if (n <= viewX) {
                    tile = createTile(41, true);
                } else {
                    tile = createTile(42, true);
                }
                tile.row = row;
                tile.col = col;
                grid[row][col] = tile;
                if (isBorderTile(row, col)) {
                    tile.level = -1;
                    tile.setLayer(1);
                } else if (row == 1 && col == 1
                        || row == 1 && col == mapPixelWidth - 1 - 1
                        || row == mapPixelHeight - 1 - 1 && col == 1
                        || row == mapPixelHeight - 1 - 1 && col == mapPixelWidth - 1 - 1) {
                    // the cells next to the corners always get type 42
                    tile = createTile(42, true);
                    tile.row = row;
                    tile.col = col;
                    grid[row][col] = tile;
                }
                markResource("/6", tile.baseId, 12, -1);
                if (tile.altId != -1) {
                    markResource("/6", tile.altId, 12, -1);
                }
                if (tile.secondaryId != -1) {
                    markResource("/6", tile.secondaryId, 12, -1);
                }
            }
        }
        return grid;
    }

    private static void placeSpecialTiles(Tile[][] grid) {
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                Tile tile = grid[row][col];
                switch (tile.typeIndex) {
                    case 41:
                        setTile(row, col, createTile(40, true));
                        break;
                }
            }
        }
    }

    private static void markBestCells(int[][] scores, int maxCount, int startRow, int startCol, int height, int width) {
        int placed = 0;
        int area = height * width;
        int tried = 0;
        while (placed < maxCount && tried < area) {
            int best = 0;
            int bestRow = startRow;
            int bestCol = startCol;
            for (int r = startRow; r < startRow + width; r++) {
                for (int c = startCol; c < startCol + height; c++) {
                    if (scores[r][c] > best) {
                        best = scores[r][c];
                        bestRow = r;
                        bestCol = c;
                    }
                }
            }
            Tile tile = getTile(bestRow, bestCol);
            tried++;
            if (inBounds(bestRow, bestCol) && tile.isFree() && !isOwnedTileFlag(tile, false)) {
                tile.marked = true;
                placed++;
                scores[bestRow][bestCol] = -1;
                for (int dir = 0; dir < 6; dir++) {
                    decodeDirection(bestRow, dir, softKeyLabels);
                    int nr = bestRow + softKeyLabels[0];
                    int nc = bestCol + softKeyLabels[1];
                    if (isInBounds(nr, nc)) {
                        scores[nr][nc] = -1;
                    }
                }
            }
        }
    }

    private static void assignTileTypes() {
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                int roll = MathUtil.random(0, 100);
                Tile tile = tiles[row][col];
                if (roll < viewWidth) {
                    if (tile.primaryId == 0) {
                        setTile(row, col, createTile(tile.primaryId, true));
                    }
                }
            }
        }
        if (terrainLayerCount == 2) {
            terrainLayerCount = 1;
        }
        for (int step = 0; step < 8; step++) {
            byte limit = cityData[terrainLayerCount][step];
            int stepIdx = step;
            visibleUnits.clear();
            for (int r = 0; r < mapPixelHeight; r++) {
                for (int c = 0; c < mapPixelWidth; c++) {
                    Tile tile = tiles[r][c];
                    if (r > 2 && r < mapPixelHeight - 2 && c > 2 && c < mapPixelWidth - 2 && findMatchingTile(tile, stepIdx) != null) {
                        visibleUnits.add(tile);
                    }
                }
            }
            if (visibleUnits.size == 0) {
                continue;
            }
            int placed = 0;
            int tried = 0;
            while (visibleUnits.size != 0) {
                int pick = MathUtil.random(0, visibleUnits.size);
                Tile tile = (Tile) visibleUnits.items[pick];
                tried++;
                int mx = tile.row;
                int my = tile.col;
                collectNearby(mx, my, visibleCities, 1);
                boolean blocked = false;
                for (int k = 0; k < nearbyCities.size; k++) {
                    Tile ct;
                    if ((ct = (Tile) nearbyCities.items[k]) != null && isOwnedTileFlag(ct, false) && !ct.isOccupied()) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    setTile(tile.row, tile.col, findMatchingTile(tile, stepIdx));
                    visibleUnits.removeAt(pick);
                    placed++;
                }
                if (placed >= limit || tried > limit) {
                    break;
                }
            }
            if (placed < limit) {
                do {
                    if (visibleUnits.size == 0) {
                        break;
                    }
                    int pick = MathUtil.random(0, visibleUnits.size);
                    Tile tile = (Tile) visibleUnits.items[pick];
                    setTile(tile.row, tile.col, findMatchingTile(tile, stepIdx));
                    visibleUnits.removeAt(pick);
                } while (++placed < limit);
            }
        }
        int[][] scores = new int[mapPixelHeight][mapPixelWidth];
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                Tile tile = getTile(row, col);
                if (inBounds(row, col) && tile.isFree() && !isOwnedTileFlag(tile, false)) {
                    int c = col;
                    int r = row;
                    int sum = 0;
                    collectNearby(r, c, visibleUnits, 1);
                    for (int k = 0; k < visibleUnits.size; k++) {
                        Tile nt = (Tile) visibleUnits.items[k];
                        int v = 0 + (nt.getFood() * 5 + nt.getShields() * 7 + nt.getTrade() * 10);
                        if (isOwnedTileFlag(nt, true)) {
                            v += 30;
                        } else if (isOwnedTileFlag(nt, false)) {
                            v += 10;
                        }
                        sum += v;
                    }
                    scores[row][col] = sum;
                }
            }
        }
        int third = mapPixelWidth / 3;
        int half = mapPixelHeight / 2;
        int total = mapPixelWidth * mapPixelHeight / 19;
        int quota = total / 6;
        markBestCells(scores, quota, 0, 0, third, half);
        markBestCells(scores, quota, 0, third, third, half);
        markBestCells(scores, quota, 0, third * 2, third, half);
        markBestCells(scores, quota, half, 0, third, half);
        markBestCells(scores, quota, half, third, third, half);
        markBestCells(scores, quota, half, third * 2, third, half);
    }

    private static Tile findMatchingTile(Tile tile, int kind) {
        for (int i = 0; i < neighbourTiles.length; i++) {
            Tile candidate = neighbourTiles[i];
            if (candidate.overlay == kind && tile.baseId == candidate.baseId && candidate.primaryId == -1) {
                return candidate.copy();
            }
        }
        return null;
    }

    public static Tile getDefaultTile(Tile tile) {
        switch (tile.typeIndex) {
            case 0:
                return createTile(40, true);
        }
        return null;
    }

    private static void fillPathTiles() {
        tileColors = new int[viewHeight << 1];
        int pathIdx = 0;
        outer:
        while (pathIdx < viewHeight) {
            int ownerId = pathIdx + 21;
            byte[] pattern = visibility[research];
            int total = 0;
            for (int k = 0; k < pattern.length; k += 2) {
                total += pattern[k + 1];
            }
            int seed = MathUtil.max(1, total / 3);
            ObjectList ol1 = visibleUnits;
            visibilityCount = 0;
            while (true) {
                int sr = MathUtil.random(seed + 1, mapPixelHeight - 1 - seed);
                int sc = MathUtil.random(seed + 1, mapPixelWidth - 1 - seed);
                visibilityCount++;
                if (getTile(sr, sc).level >= 0) {
                    // the spot must be far from every stored position and reachable from it
                    boolean ok = true;
                    for (int ci = 0; ci < tileColors.length; ci += 2) {
                        int cr = tileColors[ci];
                        int cc = tileColors[ci + 1];
                        if (cr == 0 || cc == 0 || manhattanDistance(sr, sc, cr, cc) > 9
                                && (findPath(visibleCities, cr, cc, sr, sc, -1, 0, false, 0, false) || visibilityCount >= 100)) {
                            continue;
                        }
                        ok = false;
                        break;
                    }
                    if (!ok) {
                        continue;
                    }
                    int pr = sc;
                    int pc = sr;
                    for (int k = 0; k < tileColors.length; k += 2) {
                        int vr = tileColors[k];
                        int vc = tileColors[k + 1];
                        if (vr == 0 && vc == 0) {
                            tileColors[k] = pc;
                            tileColors[k + 1] = pr;
                            break;
                        }
                    }
                    collectNearby(sr, sc, ol1, seed);
                    int q = 0;
                    Tile tq;
                    while (q < ol1.size) {
                        if ((tq = (Tile) ol1.items[q]).level < 0 || isBorderTile(tq.row, tq.col)) {
                            ol1.removeAt(q);
                            q--;
                        }
                        q++;
                    }
                    for (int k = 0; k < pattern.length; k += 2) {
                        byte pb = pattern[k];
                        int pn = pattern[k + 1];
                        MapUnit unit = createUnit(1, 4, pb, false);
                        while (pn > 0 && visibleUnits.size > 0) {
                            int pickIdx = MathUtil.random(0, visibleUnits.size);
                            Tile lt = (Tile) visibleUnits.items[pickIdx];
                            boolean place;
                            if (!unit.isCombatant() || hasOwnedUnit(lt)) {
                                place = false;
                                if (unit.isStanding()) {
                                    // place only where no non-siege unit stands yet
                                    boolean found = false;
                                    MapUnit cur = lt.getUnit();
                                    while (true) {
                                        if (cur != null && !cur.isCombatant()) {
                                            found = true;
                                            break;
                                        }
                                        if ((cur = lt.nextUnit()) == null) {
                                            break;
                                        }
                                    }
                                    place = !found;
                                }
                            } else {
                                place = true;
                            }
                            if (place) {
                                int tx = lt.row;
                                int ty = lt.col;
                                int px = tx;
                                MapUnit placed;
                                (placed = createUnit(1, 4, pb, true)).setStat(0, ownerId);
                                placed.posX = px;
                                placed.posY = ty;
                                detachUnit(placed);
                                pn--;
                            }
                            if (lt.getUnitCount() == 2) {
                                visibleUnits.removeAt(pickIdx);
                            }
                        }
                    }
                    addKey(ownerId);
                    pathIdx++;
                    continue outer;
                }
            }
        }
    }

    private static void remapTileIndexes() {
        int val;
        for (int i = 21; i < 27; i++) {
            while ((val = MathUtil.random(0, 21)) == 4 || hasKey(val)) {
            }
            if (i == 21) {
                val = scrollY;
            }
            int newVal = val;
            int oldVal = i;
            int k;
            for (k = 0; k < techProgress.length; k++) {
                if (techProgress[k] == oldVal) {
                    techProgress[k] = (byte) newVal;
                    break;
                }
            }
            MapUnit unit;
            for (k = 0; k < pendingUnits.size; k++) {
                if ((unit = (MapUnit) pendingUnits.items[k]).getStat(0) == i) {
                    unit.setStat(0, val);
                }
            }
            if (tileCache != null) {
                for (k = 0; k < tileCache.length; k++) {
                    int nv = val;
                    int ov = i;
                    short[] ev = tileCache[k];
                    int pos = 1;
                    for (int g = 0; g < 2; g++) {
                        short cnt = ev[pos++];
                        for (int e = pos; e < pos + (cnt << 1); e += 2) {
                            if (ev[e] == 2 && ev[e + 1] == ov) {
                                ev[e + 1] = (short) nv;
                            }
                        }
                        pos += cnt * 2 + 1;
                    }
                }
            }
            replayYears[val] = replayYears[i];
            replayScores[val] = replayScores[i];
        }
        addKey(4);
        replayEvents = new short[27][];
        for (int i = 0; i < replayEvents.length; i++) {
            if (hasKey(i)) {
                replayEvents[i] = new short[24];
            }
        }
        MapUnit unit;
        for (int i = 0; i < pendingUnits.size; i++) {
            if ((unit = (MapUnit) pendingUnits.items[i]).category == 0 && unit.isCapital()) {
                unit.setStat(7, computeStep(unit.getStat(0)));
                unit.setCapital(true);
            }
        }
        for (int i = 0; i < pendingUnits.size; i++) {
            if ((unit = (MapUnit) pendingUnits.items[i]).category == 0 && !unit.isCapital()) {
                unit.setStat(7, computeStep(unit.getStat(0)));
                unit.setCapital(false);
            }
        }
    }

    private static final void finalizeGrid() {
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                if (tiles[row][col] != null) {
                    fillNeighbors(row, col, adjacentTiles);
                    Tile tile;
                    (tile = tiles[row][col]).updateNeighbors(adjacentTiles);
                    tile.refresh();
                    if (isBorderTile(row, col)) {
                        tile.level = -1;
                        tile.setLayer(1);
                    }
                }
            }
        }
        MapUnit unit;
        for (int i = 0; i < pendingUnits.size; i++) {
            unit = (MapUnit) pendingUnits.items[i];
            if (!soundEnabled || soundEnabled && !unit.isStanding() && !unit.isCity()) {
                unit.startTurn(!leaderScreenOpen);
                if (isPlayerUnit(unit)) {
                    expandTerritory(unit.posX, unit.posY, unit.getVisionRange());
                }
            }
            getTile(unit.posX, unit.posY).addUnit(unit);
        }
        (selectedTile = new Tile()).setTerrain(24, 0);
        changeState(3, false);
    }

    /**** Flow ****/
    private static void handleState(int prevScreen) {
        boolean redraw;

        switch (prevScreen) {
            case 0: // Game setup menu
                try {
                        Thread.sleep(50L);
                } catch (Exception ex) {}
                MathUtil.clearKeys();
                if (nextState != 5) {
                        scrollY = 0;
                        terrainLayerCount = 0;
                        riverCount = 0;
                        research = 0;
                        terrainSize = 1;
                        roadCount = 1;
                        cursorY = 5;
                }
                menuItemCount = 2;
                cursorY = 5;
                layoutMenu();
                for (int itemIndex = 5; itemIndex <= 9; itemIndex++) {
                    cycleOption(itemIndex, 0, false);
                }
                setStateWith(6, 2);
                Engine.setItemVisible(6, 38, false);
                musicTrack = new Panel(unitSprites[33], 0, 0);
		Engine.findItem(6, 38);
                if (Engine.itemAnim >= 0) {
			musicTrack.setAnim(Engine.itemAnim, -1);
			musicTrack.setPosition(Engine.itemX, Engine.itemY);
                }
                break;
                
            case 1: 
                musicTrack = null;
                break;
                
            case 2:
                if (musicTrack != null) {
			musicTrack.update(MathUtil.frameTime);
                }
                redraw = false;
                
                if (MathUtil.getKey() == 2) { // Next item
			requestScreen(31, 1);
			redraw = true;
                    
                        cursorY++;
                        if (cursorY > 9)
			cursorY = 5;
                } else if (MathUtil.getKey() == 1) { // Previous item
			requestScreen(31, 1);
			redraw = true;
                    
                        cursorY--;
			if (cursorY < 5) {
				cursorY = 9;
                        }
                } else if (MathUtil.getKey() == 3) { // Previous value
			requestScreen(31, 1);
			redraw = true;
			cycleOption(cursorY, -1, true);
                } else if (MathUtil.getKey() == 4) { // Next value
			requestScreen(31, 1);
			redraw = true;
			cycleOption(cursorY, 1, true);
                }
                
                if (redraw) {
			layoutMenu();
			Engine.refreshLayout(6);
                }

                if (MathUtil.getKey() == 19) { 
			requestScreen(31, 1);
			pathBlocked = true;
			resetColumnState(6, false);
			setLevelData(4, priceTable, false);

                } else if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) { // Start the game, replacing random choices
			while (scrollY == 21 || scrollY == 4) {
				scrollY = MathUtil.random(0, 21);
                        }
			if (research == 7) {
				research = MathUtil.random(0, 7);
                        }
			if (terrainSize == 3) {
					terrainSize = MathUtil.random(2, 3);
                        }
			pathByBoat = false;
			requestScreen(31, 1);
			setLevelData(10, priceTable, true);

                } else if (MathUtil.getKey() == 6) { // Randomize all options
			requestScreen(31, 1);
                        int itemIndex = 5;
						
                        do {
				if (itemIndex <= 9) {
                                cycleOption(itemIndex, MathUtil.random(0, 21), false);
					itemIndex++;
                            } else {
					break;
                                }
                        } while (true);
                } else if (MathUtil.getKey() == 16 && scrollY != 21) {
			queueScreen(5, true, true);
		}
                
                if (pathBlocked) {
                        if (goToY == 35) {
                                while (scrollY == 21 || scrollY == 4) {
					scrollY = MathUtil.random(0, 21);
                                }
				if (research == 7) {
					research = MathUtil.random(0, 7);
                                }
					if (terrainSize == 3) {
						terrainSize = MathUtil.random(0, 3);
                                }
					setLevelData(10, priceTable, true);
                            } else {
					queueScreen(4, true, true);
                                }
                }
                break;

            case 3:
                return;

            default:
                break;
        }
    }

    private static void layoutMenu() {
	Engine.findItem(6, cursorY - 5 + 5);
	int top = Engine.itemY - 23;

	Engine.setItemY(6, 3, top);
	Engine.setItemY(6, 4, top);

	Engine.findItem(6, 3);
	int bottom = top + (Engine.itemHeight >> 1);

	Engine.setItemY(6, 32, bottom);
	Engine.setItemY(6, 33, bottom);
    }

    private static void cycleOption(int itemIndex, int delta, boolean wrapAround) {
        int s, i;
        
        int value = 0, itemId1 = 0, itemId2 = 0;
        
        switch (itemIndex) {
            case 5:
                s = 1 + (wrapAround ? 21 : 20);
                i = delta % s;
                scrollY = (s + scrollY + i) % s;
                if (scrollY == 4) {
                        scrollY += (i > 0 ? 1 : -1);
                    }
                boolean isRandom = scrollY == 21;
                value = scrollY;
                itemId1 = (isRandom ? 99 : 139 + scrollY);
                itemId2 = (isRandom ? 99 : 246 + scrollY * 10);
                Engine.setItemVisible(6, 39, !isRandom);
                break;
                
            case 6:
                s = 1 + (wrapAround ? 3 : 2);
                i = delta % s;
                terrainLayerCount = (s + terrainLayerCount + i) % s;
                value = 1 + terrainLayerCount;
                itemId1 = (terrainLayerCount == 3 ? 99 : 101 + terrainLayerCount);
                itemId2 = (terrainLayerCount == 3 ? 99 : 120 + terrainLayerCount);
                break;
                
            case 7:
                s = 1 + (wrapAround ? 3 : 2);
                i = delta % s;
                terrainSize = (s + terrainSize + i) % s;
                value = 21 + terrainSize;
                itemId1 = (terrainSize == 3 ? 99 : 104 + terrainSize);
                itemId2 = (terrainSize == 3 ? 99 : 123 + terrainSize);
                break;
                
            case 8:
                s = 1 + (wrapAround ? 7 : 6);
                i = delta % s;
                research = (s + research + i) % s;
                value = 13 + research;
                itemId1 = (research == 7 ? 99 : 107 + research);
                itemId2 = (research == 7 ? 99 : 126 + research);
                break;
                
            case 9:
                s = 1 + (wrapAround ? 3 : 2);
                i = delta % s;
                riverCount = (s + riverCount + i) % s;
                value = 5 + riverCount;
                itemId1 = (riverCount == 3 ? 99 : 114 + riverCount);
                itemId2 = (riverCount == 3 ? 99 : 133 + riverCount);
                break;

            default:
                break;
        }
        
        int valueIndex = itemIndex - 5;
        Engine.setItemNumber(6, valueIndex + 17, value);
        Engine.setItemString(6, valueIndex + 22, itemId1);
        Engine.setItemString(6, valueIndex + 27, itemId2);
    }

    private static void processFrame(int param) {
        if (gameStarted) {
		return;
        }
        if (param == 2) {
                if (musicEnabled) {
                        for (int itemIndex = 0; itemIndex < tileCache.length; itemIndex++) {
                                if (tileCache[itemIndex] != null) {
                                        short eventX = tileCache[itemIndex][0];
                                        short eventY = tileCache[itemIndex][1];
                                        
                                        boolean conditionMet = checkCondition(itemIndex, eventX);
                                        
                                        if (titleTimer == 0) {
                                                Engine.setItemVisible(62, 5, false);
                                        }
                                        
                                        if ((titleTimer == 71 || titleTimer == 84 || titleTimer == 123) && menuItemCount == 4) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 33 && menuItemCount == 4) {
                                                Engine.setItemVisible(62, 0, false);
                                                Engine.setItemVisible(62, 3, false);
                                        }
                                        
                                        if (titleTimer == 61 && menuItemCount == 4) {
                                                if (lowMemory || isEnabled(30)) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 113 && menuItemCount == 4) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 50 && menuItemCount == 4) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 38 && menuItemCount == 4) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 5, false);
                                                } else {
                                                        Engine.setItemVisible(62, 5, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 98 && menuItemCount == 4) {
                                                if (isEnabled(37)) {
                                                        Engine.setItemVisible(10, 35, false);
                                                } else {
                                                        Engine.setItemVisible(10, 35, true);
                                                }
                                        }
                                        
                                        if ((titleTimer == 63 || titleTimer == 116) && menuItemCount == 4 && MathUtil.getKey() == 18) {
                                                Engine.setItemVisible(62, 4, false);
                                        }
                                        
                                        if ((titleTimer == 38 || titleTimer == 0) && menuItemCount == 4) {
                                                Engine.setItemVisible(41, 0, false);
                                        }
                                        
                                        if ((titleTimer == 45 || titleTimer == 42 || titleTimer == 61) && menuItemCount == 4) {
                                                Engine.setItemVisible(41, 0, true);
                                        }
                                        
                                        if (titleTimer == 118 && menuItemCount == 5 && MathUtil.getKey() == 18) {
                                                Engine.setItemVisible(62, 4, false);
                                        }
                                        
                                        if (titleTimer == 70 && menuItemCount == 5) {
                                                Engine.setItemVisible(41, 0, false);
                                        }
                                        
                                        if (titleTimer == 83 && menuItemCount == 5) {
                                                Engine.setItemVisible(41, 0, true);
                                        }
                                        
                                        if (titleTimer == 116 && menuItemCount == 5) {
                                                if (lowMemory || isEnabled(30)) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 92 && menuItemCount == 5) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (conditionMet) {
                                                int argIndex = 2 + eventY * 2;
                                                short argValue = tileCache[itemIndex][argIndex++];
                                                
                                                StringBuffer sb = new StringBuffer();
                                                sb.append("FFFFFFFFF=").append(itemIndex).append(" ").append(eventX).append(" ").append(argValue);
                                                
                                                executeTrigger(itemIndex, argValue, argIndex);
                                                
                                                titleTimer = itemIndex;
                                                
                                                if (itemIndex == 59 || itemIndex == 76 || itemIndex == 81 || itemIndex == 97 || itemIndex == 71) {
                                                        StringBuffer sb2 = new StringBuffer();
                                                        sb2.append("KKKKKKKK11111111111111KKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKK==").append(itemIndex);
                                                        Engine.setItemVisible(62, 0, false);
                                                }
                                                
                                                if (itemIndex == 84 || itemIndex == 82) {
                                                        Engine.setItemVisible(62, 6, false);
                                                }
                                                
                                                if (itemIndex == 124) {
                                                        minimapX = 89;
                                                        minimapY = 131;
                                                }
                                                
                                                tileCache[itemIndex] = null;
                                                
                                        }
                                }
                        }
                        
                        if (state == 8) {
                                removeEntry(12);
                        }
                        
                        if (exploreXs[118] == 1 && dialogX == -1 && keyboardOpen && !keyboardShift && !isSoundReady(0)) {
                                requestMenu(0, 0);
                        }
                
                }
                
                wonderIndex = -1;

                if (!MathUtil.menuEnabled || state == 3 || exploreXs == null || exploreXs[118] == 2) {
                        return;
                }

                if (keyboardColumn != -1) {
                        requestMenu(keyboardColumn, 0);
                        return;
                }
        }
        else if (param == 3) {
               if (aiDefending || showGrid) {
		paintMap(MathUtil.graphics);
		aiDefending = false;
                }

                if (state != 4 && (!lowMemory || state != 8) && state != 21) {
			drawHud(MathUtil.graphics, true);
                }
                paintFrame();
                
                if (state == 8 || state == 17 || state == 25) {
                        if (state == 17 && techCount != 0 || state == 25 || state == 8) {
				handleCursorKeys();
                        }

                        if (state == 17 && techCount == 0) {
                                return;
                    }

                        if (isEnabled(59) || isEnabled(37) || isEnabled(60) || minimapOpen || !needsRedraw || techCount == 2) {
				return;
                    }

			minimapScrollX = unitSprites[33].getFrameWidth(0);
			minimapScrollY = unitSprites[33].getFrameHeight(0);

                        if (!lowMemory) {
                                if (pathByBoat) {
                                        if (lowMemory && (targetX == 25 || targetX == 26)) {
						unitSprites[33].drawFrame(MathUtil.graphics, 0, minimapX, minimapY, 0);
                                        return;
                                    }
					unitSprites[33].drawFrame(MathUtil.graphics, 47, minimapX, minimapY, 0);
                                    return;
				}
				if (!lowMemory || targetX == -1) {
				unitSprites[33].drawFrame(MathUtil.graphics, 0, minimapX, minimapY, 0);
                                    return;
                                }
                        } else if (targetX != 39) {
				unitSprites[33].drawFrame(MathUtil.graphics, 0, minimapX, minimapY, 0);
                        return;
                    }

			unitSprites[33].drawFrame(MathUtil.graphics, 47, minimapX, minimapY, 0);
                }
        }

    }

    private static boolean hitTest(short[] bounds) {
        if (minimapX > bounds[0] && 
            minimapX < bounds[0] + bounds[2] && 
            minimapY > bounds[1] && 
                minimapY < bounds[1] + bounds[3]) {
            return true;
        }
        return false;
    }

    private static void saveClip() {
	cursorTargetX = MathUtil.getClipX();
	cursorTargetY = MathUtil.getClipY();
	cursorBlink = MathUtil.getClipWidth();
	scrollSpeedX = MathUtil.getClipHeight();
    }

    private static void restoreClip() {
	MathUtil.setClip(MathUtil.graphics, cursorTargetX, cursorTargetY, cursorBlink, scrollSpeedX);
    }

    private static void initGame() {
        short[] eventTable;
        MathUtil.startLoading();
        
        loadResources();
        
        MathUtil.resetLoader();
        MathUtil.openPack("/2");
        buildSprite(parseIndex("/2"), cursorSprites, 0, 0, -1);
        eventTable = (short[])MathUtil.getResource(2);
        cursorSprites[0].setFrameData(eventTable);
        buildMenu(0);
        MathUtil.closePack();
        Engine.layoutSprites = unitSprites;
        Engine.layoutPanelSprites = cursorSprites;
        Engine.initLayouts();
        soundMuted = false;
        soundReady = true;
        soundQueueSize = 0;
        ambientSounds = new Panel[3];
        soundQueue = new byte[3];
        try {
                MathUtil.loadText("/1", 1, 0);
        } catch (Exception ex4) {}
        
        MathUtil.openStore("/8", 0);
        byte[] sysBytes = MathUtil.readRecord("sys");
        if (sysBytes == null || sysBytes.length != 2) {
                directionYs = new byte[2];
                directionYs[0] = 80;
        } else {
                directionYs = sysBytes;
                exploring = true;
            }
        menuArrowTimer = directionYs[0];
        keyboardRow = menuArrowTimer;
        
        byte[] fileBytes = MathUtil.readRecord("civ");
        if (fileBytes == null || fileBytes.length != 137) {
                exploreXs = new byte[137];
                resetSaves();
        } else {
                exploreXs = fileBytes;
            }
        
        MathUtil.openPack("/10");
        
        cityXs = (short[])MathUtil.getResource(21);
        cityYs = (short[])MathUtil.getResource(0);
        hintTexts = (short[])MathUtil.getResource(1);
        hintRects = (int[][])MathUtil.getResource(2);
        spaceshipData = (int[])MathUtil.getResource(10);
        
        scoreTable = (int[])MathUtil.getResource(11);
        settings = (byte[])MathUtil.getResource(12);
        cityData = (byte[][])MathUtil.getResource(9);
        tileIndices = (short[])MathUtil.getResource(13);
        terrainLayers = (byte[][])MathUtil.getResource(3);
        
        riverLayers = (byte[][])MathUtil.getResource(4);
        specialData = (byte[])MathUtil.getResource(7);
        roadLayers = (byte[][])MathUtil.getResource(6);
        ownerData = (byte[])MathUtil.getResource(5);
        tutorialPages = (byte[])MathUtil.getResource(8);
        
        tutorialLines = new byte[tutorialPages.length];
        visibility = (byte[][])MathUtil.getResource(14);
        eventData = (short[][])MathUtil.getResource(15);
        touchHistory = (int[])MathUtil.getResource(16);
        aiPlans = (short[][])MathUtil.getResource(17);
        
        resourceData = (byte[][])MathUtil.getResource(18);
        civilizationFlags = (byte[])MathUtil.getResource(19);
        glyphMetrics = (int[][])MathUtil.getResource(20);
        
        MathUtil.closePack();
        
        byte rows = terrainLayers[2][0];
        byte cols = terrainLayers[2][1];
        
        contactMatrix = new boolean[cols][rows];
        warMatrix = new boolean[cols][rows];

        MathUtil.openPack("/4");
        buildSprite(parseIndex("/4"), unitSprites, 18, 12, -1);
        buildSprite(parseIndex("/4"), unitSprites, 32, 0, -1);
        MathUtil.closePack();
        
        replayYears = new short[81 / 3];
        replayScores = new short[81 / 3];
        
        Viewport.init(GloftCIVI.display, GloftCIVI.instance, 240, 320);
    }

    private static boolean randomChance() { 
         if((MathUtil.frameCounter>>8)%5>1 )
             return true;
         else
             return false;
    }

	private static void handleStep(int step) {
        switch (step) {
            case 0:
                touchStartX = 0;
                cityCount = 0;
                boolean hasWeapon = Connection.isOnline();
                setItemEnabled(0, 3, hasWeapon);
                setItemEnabled(0, 12, hasWeapon);
                boolean hasArmor = Connection.isDownloadEnabled();
                setItemEnabled(0, 4, hasArmor);
                setItemEnabled(0, 13, hasArmor);
                setItemValue(0, 9, hasSlot(exploreXs[0], 2) ? 9 : 1);
                if (nextState == 3 || nextState == 7 || nextState == 9) {
                    requestMenu(1, 1);
                }
                if (nextState == 12 || (nextState == 9 && menuArrowUp)) {
                    cancelState(0);
                }
                setStateWith(0, 4);
                showScreen(2);
                MathUtil.graphics.setClip(0, 0, 240, 320);
                break;

            case 2:
                if (pathByBoat) {
                    requestScreen(31, 1);
                    if (goToY == 8) {
                        setState(0, 8);
                        showMessageKey(1, 2, 66);
                    } else {
                        resetColumnState(0, false);
                    }
                }
                if (pathBlocked) {
                    switch (goToY) {
                        case 0:
                            musicIndex = 2;
                            if (loadLevel(2, true)) {
                                leaderScreenOpen = true;
                                setLevelData(8, priceTable, true);
                            } else {
                                menuItemCount = 2;
                                do {
                                    scrollY = MathUtil.random(0, 21);
                                } while (scrollY == 4);
                                terrainLayerCount = 0;
                                terrainSize = 0;
                                research = 0;
                                riverCount = 0;
                                roadCount = 1;
                                setLevelData(8, priceTable, true);
                            }
                            break;
                        case 1:
                            musicIndex = 1;
                            if (loadLevel(1, true)) {
                                showMenu(7, 2, MathUtil.getText(69) + "\n(" + MathUtil.getText(139 + scrollY) + ", " + MathUtil.getText(488 + menuItemCount - 4) + ")");
                            } else if (exploreXs[3] == 0) {
                                queueScreen(5, true, true);
                            } else {
                                queueScreen(7, true, true);
                            }
                            break;
                        case 2:
                            musicIndex = 0;
                            if (loadLevel(0, true)) {
                                showMenu(7, 2, MathUtil.getText(69) + "\n(" + MathUtil.getText(139 + scrollY) + ", " + MathUtil.getText(107 + research) + ")");
                            } else if (exploreXs[1] == 0) {
                                exploreXs[1] = 1;
                                saveCiv();
                                showMessageKey(5, 2, 63);
                            } else {
                                queueScreen(24, true, true);
                            }
                            break;
                        case 3:
                        case 4:
                            menuArrowUp = (goToY == 4);
                            queueScreen(9, true, true);
                            break;
                        case 5:
                            queueScreen(15, true, true);
                            break;
                        case 6:
                            queueScreen(27, true, true);
                            break;
                        case 7:
                            queueScreen(11, true, true);
                            break;
                    }
                }
                break;

            case 3:
                int weaponCount = 0;
                if (cityCount > 3) {
                    if (!Connection.isOnline()) {
                        weaponCount++;
                    }
                    if (!Connection.isDownloadEnabled()) {
                        weaponCount++;
                    }
                }
                int rows = min(4, 9 - weaponCount);
                int itemOffset = weaponCount;
                cityViewOpen = false;
                for (int i = 0; i < rows; i++) {
                    loadItem(0, i);
                    int leftX = itemX;
                    int topY = itemY + 90;
                    loadItem(0, i + 9);
                    int rightX = itemX;
                    int rightY = itemY + 90;

                    // Skip hidden entries until the next visible one
                    for (; itemOffset < max(9, rows); itemOffset++) {
                        loadItem(0, itemOffset + cityCount);
                        if (itemVisible) break;
                    }
                    loadItem(0, itemOffset + cityCount);
                    if (itemOffset + cityCount == 3) {
                        cityViewOpen = true;
                        setItemY(0, 35, topY);
                    }
                    labelFonts[itemFont].drawString(MathUtil.graphics, itemLabel, leftX, topY, 0);
                    loadItem(0, itemOffset + 9 + cityCount);
                    if (itemValueId != -1) {
                        if (itemValueId == 7 || itemValueId == 8) {
                            valueFonts[itemFont].setPalette(1);
                        } else {
                            valueFonts[itemFont].setPalette(0);
                        }
                        valueFonts[itemFont].drawString(MathUtil.graphics, MathUtil.getText(itemValueId), rightX, rightY, itemAlignH | itemAlignV);
                    }
                    itemOffset++;
                }

                loadItem(0, 36);
                labelFonts[itemFont].drawString(MathUtil.graphics, itemLabel, itemX, itemY, 0);
                if (cityCount != 0) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 30, 137, 100, 17);
                }
                if (keyRepeatTimer < 8) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 31, 137, 291, 17);
                }

                if (pathValid && Connection.isOnline()) {
                    if (directionYs[1] == 0) {
                        if (randomChance() && cityViewOpen) {
                            loadItem(0, 35);
                            int baseY = itemY;
                            int frameIndex = unitSprites[6].frameAt(32, 0);
                            int topY = baseY - (unitSprites[6].boundsHeight(frameIndex) >> 1);
                            itemX -= unitSprites[6].boundsWidth(frameIndex) >> 1;
                            unitSprites[6].paintFrame(MathUtil.graphics, frameIndex, itemX, topY, 0);
                        }
                    }
                }
                break;
        }
    }

	private static int max(int a, int b) {
        return a > b ? a : b;
    }

	private static int min(int a, int b) {
        return a < b ? a : b;
    }

	private static void setSlotValue(int index, int value) {
        exploreXs[index + 119] = (byte) value;
    }

	private static int getSlotValue(int index) {
        return exploreXs[index + 119];
    }

	private static void handleInput(int action) {
        switch (action) {
            case 0:
                terrainSize = 1;
                setStateWith(23, 4);
                menuItemCount = 4;
                selectedCity = 4;
                scrollY = exploreXs[4];

                // Scan upward from slot 4 while the slot value is 2 or 1,
                // updating current and high indices.
                for (int i = 4; i < 18; i++) {
                    int slotValue = getSlotValue(i);
                    if (slotValue != 2 && slotValue != 1) {
                        break;
                    }
                    menuItemCount = selectedCity = MathUtil.min(18, i);
                }

                setItemEnabled(23, 6, selectedCity != 4);
                setItemEnabled(23, 7, selectedCity != 4);
                buildPreview();
                requestMenu(5, 1);
                break;
            case 1:
                resetStates(true);
                cityImage = null;
                break;
            case 2:
                if (MathUtil.getAction() == 4) {
                    requestScreen(31, 1);
                    if (++menuItemCount > selectedCity) {
                        menuItemCount = 4;
                    }
                    buildPreview();
                } else if (MathUtil.getAction() == 3) {
                    requestScreen(31, 1);
                    if (--menuItemCount < 4) {
                        menuItemCount = selectedCity;
                    }
                    buildPreview();
                } else if (MathUtil.getAction() == 5 || MathUtil.getAction() == 18) {
                    requestScreen(31, 1);
                    setLevelData(8, priceTable, true);
                } else if (MathUtil.getAction() == 19) {
                    requestScreen(31, 1);
                    setLevelData(4, priceTable, false);
                }
                break;
            case 3:
                loadItem(23, 1);
                int baseX = itemX;
                int baseY = itemY;

                for (int i = 4; i <= selectedCity; i++) {
					int index = i + 1 - 4;
					unitSprites[0].setPalette(0);
					unitSprites[0].drawFrame(MathUtil.graphics, index, baseX, baseY, 0);
				}

				int cursorIndex = 1 + menuItemCount - 4;
				unitSprites[0].getFramePosition(softKeyLabels, cursorIndex, baseX, baseY, 0);
				int drawX = softKeyLabels[0] - 6;
				int drawY = softKeyLabels[1] - 6;
				MathUtil.drawImage(MathUtil.graphics, cityImage, drawX, drawY, 20, false);

                unitSprites[0].setPalette(0);
                unitSprites[0].drawFrame(MathUtil.graphics, cursorIndex, baseX, baseY, 0);
                int highlightIndex = 16 + selectedCity - 4;
                unitSprites[0].drawFrame(MathUtil.graphics, highlightIndex, baseX, baseY, 0);
                break;
        }
    }

	private static void buildPreview() {
        int spriteIndex = menuItemCount - 4;
        setItemValue(23, 8, spriteIndex + 488);
        setItemValue(23, 9, spriteIndex + 502);
        setItemValue(23, 10, spriteIndex + 516);
        Sprite mapSprite = unitSprites[0];
        mapSprite.setKeepPixels(true);
        int frameId = spriteIndex + 1;
        mapSprite.loadFrames(0, frameId, frameId);
        int[] pixels = mapSprite.getPixels(frameId);
        int width = mapSprite.frameWidth(frameId);
        int height = mapSprite.frameHeight(frameId);
        mapSprite.releaseFrames();
        mapSprite.setKeepPixels(false);
        Image image = blurImage(pixels, width, height, 3, 16772352, 200);
        cityImage = image;
        // Apply the effect a second time to the first result
        int glowWidth = image.getWidth();
        int glowHeight = image.getHeight();
        int[] glowPixels = new int[glowWidth * glowHeight];
        image.getRGB(glowPixels, 0, glowWidth, 0, 0, glowWidth, glowHeight);
        cityImage = blurImage(glowPixels, glowWidth, glowHeight, 3, 16772352, 200);
    }
}
